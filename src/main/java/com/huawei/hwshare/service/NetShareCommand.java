package com.huawei.hwshare.service;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.huawei.hwshare.utils.HwShareException;
import com.huawei.hwshare.utils.ShareUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.channels.IllegalBlockingModeException;

/**
 * Singleton client for the netshare daemon's local socket. Only one command may use the socket at
 * a time, guarded by mIsProcessing. A failed write or read closes the connection, and the next
 * command reconnects.
 */
public class NetShareCommand {
    private static final String TAG = "HwShare/NetShareCmd";

    /**
     * local socket address to connect.
     */
    public static final String SOCKET_ADDRESS = "/dev/socket/netshare";

    /**
     * try to connect to socket for Max 3 times.
     */
    private static final int TRY_CONNECT_MAXTIMES = 3;

    /**
     * read timeout value in ms.
     */
    private static final int SOCKET_READ_TIMEOUT = 20000;

    /**
     * write timeout value in ms.
     */
    private static final int SOCKET_WRITE_TIMEOUT = 20000;

    /**
     * retry connecting socket interval in ms.
     */
    private static final int RETRY_CONNECT_INTERVAL = 1000;

    /**
     * Responses must be shorter than this to be returned. A read that fills all 50 bytes yields
     * null from processCommand.
     */
    private static final int RECEIVE_BUF_LENGTH = 50;

    private boolean mIsInitialized;

    /**
     * Set when destroy() is called during a command, so that processCommand finishes the teardown
     * once the command is done.
     */
    private boolean mWaitToDestroy;

    /**
     * a net share command handler.
     */
    private static NetShareCommand mNSC;

    /**
     * is connected with the daemon.
     */
    private boolean mIsConnected;

    /**
     * to connect to the daemon.
     */
    private LocalSocketAddress mSocketAddr;

    /**
     * receiver to get the data from the daemon.
     */
    private InputStream mReceiver;

    /**
     * sender to send cmd to daemon.
     */
    private OutputStream mSender;

    private LocalSocket mLocalSocket;

    /**
     * is will process a command, for a command the whole process will add a lock.
     */
    private boolean mIsProcessing;

    private Runnable mProcessReadTimeout;

    private Handler mHandler;

    private HandlerThread mHandlerThread;

    /**
     * The handler thread is created here but only started lazily by initHandler(). That keeps a
     * created-but-unused instance from owning a running thread.
     */
    private NetShareCommand() {
        mIsInitialized = false;
        mWaitToDestroy = false;
        mIsConnected = false;
        mSocketAddr = new LocalSocketAddress(SOCKET_ADDRESS, LocalSocketAddress.Namespace.FILESYSTEM);
        mLocalSocket = new LocalSocket();
        mIsProcessing = false;
        mHandlerThread = new HandlerThread("NetShareCommand");
        mProcessReadTimeout = new TimeoutRunnable();
    }

    private void initHandler() {
        Log.d(TAG, "initHandler mIsInitialized:" + mIsInitialized);
        // Runs on every command. The flag keeps the HandlerThread from being started twice, since
        // Thread.start() on an already started thread throws IllegalThreadStateException.
        if (!mIsInitialized) {
            mHandlerThread.start();
            mHandler = new Handler(mHandlerThread.getLooper());
            mIsInitialized = true;
        }
    }

    /**
     * get the instance of NetShareCommand.
     * @return mNSC
     */
    public static synchronized NetShareCommand getInstance() {
        if (mNSC == null) {
            mNSC = new NetShareCommand();
        }
        return mNSC;
    }

    /**
     * try to connect to the socket server for Max 3 times.
     * it will block the thread by sleep for 1 seconds to wait for the daemon
     * started, if the daemon started just in time by others.
     * @return true if it already connected to the server
     */
    private boolean tryToConnect() {
        if (mIsConnected) {
            Log.d(TAG, "the Socket is connected");
            return true;
        }

        int retry = TRY_CONNECT_MAXTIMES;
        // Makes at most 3 attempts. retry is decremented before the body runs, so the logs show 2,
        // 1, 0 attempts left.
        while (retry-- > 0) {
            try {
                /* if the socket is closed and retrying to connect to it,
                   we need to create a new socket. */
                if (mLocalSocket == null) {
                    // close() sets mLocalSocket to null, and a closed socket cannot be
                    // reconnected. A fresh one is needed after any failure.
                    mLocalSocket = new LocalSocket();
                }

                /*
                 * if mIsConnected is set to true, we believe it's connected,
                 * and this true will be cleared finally in close().
                 */
                mLocalSocket.connect(mSocketAddr);
                mIsConnected = true;
                break;
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "try to connect socket:" + SOCKET_ADDRESS +
                           " IllegalArgumentException." + retry + " times left to retry. err:" + e);
            } catch (SocketTimeoutException e) {
                Log.e(TAG, "try to connect socket:" + SOCKET_ADDRESS +
                           " SocketTimeoutException." + retry + " times left to retry. err:" + e);
            } catch (IllegalBlockingModeException e) {
                Log.e(TAG, "try to connect socket:" + SOCKET_ADDRESS +
                           " IllegalBlockingModeException." + retry + " times left to retry. err:" + e);
            } catch (IOException e) {
                Log.e(TAG, "try to connect socket:" + SOCKET_ADDRESS +
                           " IOException." + retry + " times left to retry. err:" + e);
            } finally {
                /* waits while attempts are left, also after a successful connect */
                if (retry > 0) {
                    try {
                        // The finally block also runs after a successful connect on the first or
                        // second attempt. Success can therefore still cost a 1 s sleep, while the
                        // last attempt never sleeps.
                        Thread.sleep(RETRY_CONNECT_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }

        return mIsConnected;
    }

    /**
     * @param timeout timeout value.
     */
    private void setTimerForRead(long timeout) {
        // This watchdog closes the socket if read() has not returned by the deadline. Closing is
        // meant to unblock the reader, with the failure then taken as an IOException.
        mHandler.postDelayed(mProcessReadTimeout, timeout);
    }

    /**
     * cancel the timer.
     */
    private void cancelTimerForRead() {
        mHandler.removeCallbacks(mProcessReadTimeout);
    }

    /**
     * process a command without hiding any password in the log.
     * @param cmd command.
     * @return the return value of processCommand()
     * @throws HwShareException
     */
    public byte[] processCommandDebug(String cmd) throws HwShareException {
        return processCommand(cmd, null);
    }

    /**
     * send the cmd to the socket server of daemon and read its response.
     * synchronous IO, will block the calling thread, make sure do not block UI thread.
     * the connection is closed if the write or read fails. if destroy() was called while
     * the command was processing, it is done after the command finished.
     * @param cmd command string.
     * @param pwd password which will not be printed in the log
     * @return the response bytes, or null if there is no valid response
     * @throws HwShareException
     */
    public synchronized byte[] processCommand(String cmd, String pwd) throws HwShareException {
        // len stays 0 if the write fails, and then no bytes are returned.
        int len = 0;
        byte[] response = new byte[RECEIVE_BUF_LENGTH];
        byte[] rst = null;

        initHandler();

        // Commands run one at a time on this instance; the flag refuses one while close() runs.
        if (mIsProcessing) {
            throw new HwShareException("NetShare Command channel busy");
        }
        boolean isConnect = tryToConnect();
        if (!isConnect) {
            Log.e(TAG, "fail to connect socket:" + SOCKET_ADDRESS);
            return rst;
        }

        /* lock for it's processing a cmd, it will be unlocked after finished a cmd process.
         * ensure only one cmd can operate the LocalSocket
         */
        try {
            mIsProcessing = true;

            mSender = mLocalSocket.getOutputStream();

            mReceiver = mLocalSocket.getInputStream();

            // The socket read timeout and the handler timer both use 20 s, so either one may end a
            // stalled read first.
            mLocalSocket.setSoTimeout(SOCKET_READ_TIMEOUT);

            // Sends the platform-default encoding of cmd with no terminator or length prefix. The
            // daemon has to delimit the command on its own.
            mSender.write(cmd.getBytes(), 0, cmd.getBytes().length);
            // pwd is passed only so the logged command has the password masked.
            // processCommandDebug passes null.
            Log.d(TAG, "cmd:" + ShareUtils.debugStrWithoutPwd(cmd, pwd) + ", already send to server");

            setTimerForRead(SOCKET_READ_TIMEOUT);
            /* blocks until the server responds or the read timeout fires. */
            len = mReceiver.read(response);
            Log.d(TAG, "readBytes response:" + len);

            if (len == 0 || len == -1) {
                Log.v(TAG, "Nothing received from server");
            } else if (0 == response[0]) {
                Log.v(TAG, "Empty response from server");
            } else {
                Log.v(TAG, "response from server:" + new String(response, 0, len));
            }
        } catch (IOException e) {
            /* the I/O operation failed, so close the connection. */
            Log.e(TAG, "write/read failed e:" + e);
            // After close(), mIsConnected is false, so the next command tries to reconnect.
            this.close();
            return rst;
        } finally {
            // Runs on success and on failure, so a stale timeout cannot close a later command's
            // connection.
            cancelTimerForRead();

            mIsProcessing = false;
        }

        /* if need to destroy the class, we will close the process and destroy the class. */
        if (mWaitToDestroy) {
            Log.d(TAG, "Cause need to destory, so onDestroy() here");
            // The teardown of this instance, which destroy() already dropped as the singleton.
            onDestroy();
        }

        // Valid lengths are 1 to 49. For example, a 12-byte read returns a 12-byte copy, a 50-byte
        // read falls through to "Invalid response", and the "too long" branch can never be reached
        // because read() caps len at 50.
        if (len > 0 && len < RECEIVE_BUF_LENGTH) {
            rst = new byte[len];
            for (int i = 0; i < len; i++) {
                rst[i] = response[i];
            }
        } else if (len > RECEIVE_BUF_LENGTH) {
            Log.d(TAG, "response is too long, " + len + " > " + RECEIVE_BUF_LENGTH);
        } else {
            Log.d(TAG, "Invalid response, the length of reponse:" + len);
        }

        return rst;
    }

    /**
     * close the connection to the daemon.
     */
    private void close() {
        Log.v(TAG, "NetShareCommand close");
        try {
            mIsConnected = false;
            // The busy flag is held during shutdown so that a concurrent processCommand is refused
            // instead of using a socket that is half closed.
            mIsProcessing = true;

            if (mLocalSocket != null) {
                try {
                    mLocalSocket.shutdownInput();
                    mLocalSocket.shutdownOutput();
                } finally {
                    // closed and dropped even when a shutdown fails, e.g. after the daemon left
                    mLocalSocket.close();
                    mLocalSocket = null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Also clears a flag set by a command in progress when the timeout runs close() on the
            // handler thread.
            mIsProcessing = false;
        }
    }

    /**
     * when it's in process and will wait it finish, then call onDestroy() to release other resource.
     */
    private void onDestroy() {
        Log.v(TAG, "NetShareCommand destory, mIsProcessing:" + mIsProcessing + ", mWaitToDestroy:" + mWaitToDestroy);
        // Closing a socket that a command is still using is avoided here; processCommand calls
        // onDestroy() again once the command finishes.
        if (mIsProcessing) {
            mWaitToDestroy = true;
        } else {
            close();
            if (mHandler != null && mHandler.getLooper() != null) {
                // Quitting the looper ends the HandlerThread. A Thread cannot be restarted, so
                // later use of this instance would fail in initHandler. destroy() drops the
                // singleton so a new one is created instead.
                mHandler.getLooper().quit();
            }
            mIsInitialized = false;
        }
    }

    /**
     * release the instance and its resources.
     */
    public synchronized static void destroy() {
        if (mNSC != null) {
            mNSC.onDestroy();
            // mNSC is cleared even when teardown was deferred. The in-flight command keeps its
            // reference and finishes through the deferred path.
            mNSC = null;
        }
    }

    class TimeoutRunnable implements Runnable  {

        @Override
        public void run() {
            // Closes the instance whose command stalled, even after destroy() dropped it.
            close();
            mHandler.removeCallbacks(this);
        }

    };
}
