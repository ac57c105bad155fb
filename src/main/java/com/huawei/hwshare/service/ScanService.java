/*
 * Runs Wi-Fi-driven background scanning for shared hosts and alarm-driven mount monitoring, doing
 * all of its event work on one worker handler thread. onStartCommand hands each intent, with its
 * start id, to that handler; processNewIntent then routes alarm intents to the mount monitor and
 * Wi-Fi extras to the connect or disconnect paths. A connect schedules EVENT_START_SCAN 30 seconds
 * later, and the scan then runs on its own thread and reports back through the same handler. The
 * static waiting flag links that delayed message to cancelWaitingAutoScan, which other code can
 * call to cancel the pending scan. onDestroy releases the command and scanner singletons and then
 * queues EVENT_QUIT to end the worker looper.
 */
package com.huawei.hwshare.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hwshare.model.ScanResult;
import com.huawei.hwshare.model.SharePreference;
import com.huawei.hwshare.ui.ShareManager;
import com.huawei.hwshare.utils.HwShareRunningState;
import com.huawei.hwshare.utils.HwShareScannerException;
import com.huawei.hwshare.utils.ShareUtils;

public class ScanService extends Service {
    private static final String TAG = "HwShare/ScanService";

    /**
     * delay time to scan in milliseconds.
     */
    private static final int START_SCAN_DELAY_TIME = 30 * 1000;

    /**
     * Intents with this action take the monitor path whatever Wi-Fi extra they carry.
     */
    public static final String ACTION_MONITOR_ONALARM = "android.intent.action.ACTION_MONITOR_ONALARM";

    /**
     * EVENT_NEW_INTENT carries the intent in obj and the start id in arg1; EVENT_START_SCAN
     * carries only the start id in arg1.
     */
    private static final int EVENT_NEW_INTENT = 1;
    private static final int EVENT_QUIT = 2;
    private static final int EVENT_START_SCAN = 3;

    /**
     * set while an automatic scan is scheduled, cleared to cancel it.
     */
    private static boolean mIsWaitingAutoScan = false;

    /**
     * handles the service events on a worker thread.
     */
    private ServiceHandler mServiceHandler;

    /**
     * Every message, both the service's own and those posted by the scanner thread, is handled one
     * at a time on the "ScanService" looper.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // The scanner's events come from other threads; their values must stay distinct
                // from this service's own EVENT_ constants.
                case Scanner.EVENT_NEW_SHARED_HOST:
                    Intent intent = new Intent(SystemEventReceiver.NEW_SHARED_HOST_FOUND);
                    getApplicationContext().sendBroadcast(intent);
                    break;
                case Scanner.EVENT_SCAN_FINISH:
                    processScanFinish(msg);
                    break;
                case Scanner.EVENT_SCAN_FAILED:
                    processScanfail(msg);
                    break;
                case EVENT_START_SCAN:
                    Log.d(TAG, "receive EVENT_START_SCAN event mIsWaitingAutoScan:" + isWaitingAutoScan());
                    // The flag is rechecked because cancelWaitingAutoScan may have cleared it
                    // during the 30 second delay; either failed check stops the service with
                    // stopSelf(), not with the start id.
                    if (ShareManager.getCanAutoScan() && isWaitingAutoScan()) {
                        Log.d(TAG, "Start auto scan in background.");
                        startScanAsync(msg.arg1);
                        break;
                    }

                    Log.d(TAG, "AutoScan canceled.");
                    stopSelf();
                    break;
                case EVENT_QUIT:
                    // Quitting ends the worker thread; messages still queued for a later time,
                    // such as a pending delayed scan, are dropped.
                    getLooper().quit();
                    break;
                case EVENT_NEW_INTENT:
                    processNewIntent((Intent) msg.obj, msg.arg1);
                    break;
                default:
                    Log.d(TAG, "handleMessage : unknown event:" + msg.what);
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "Creating ScanService");
        HandlerThread thread = new HandlerThread("ScanService");
        thread.start();

        // The handler is bound to the new thread's looper, so work posted from onStartCommand
        // leaves the main thread.
        mServiceHandler = new ServiceHandler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        Log.d(TAG, "Start ScanService, intent:" + intent);

        // A null intent posts nothing and still returns START_NOT_STICKY.
        if (intent != null) {
            Message msg = mServiceHandler.obtainMessage(EVENT_NEW_INTENT);
            msg.arg1 = startID;
            msg.obj = intent;
            mServiceHandler.sendMessage(msg);
        }

        /**
         * the service is not recreated after the process is killed by system.
         */
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Destroy ScanService");

        /* relese the net share command resource-NetShareCommand */
        NetShareCommand.destroy();

        /* release the resource of Scanner */
        Scanner.destroy();

        // EVENT_QUIT is queued after any messages already due, so those still run before the
        // looper quits.
        mServiceHandler.sendEmptyMessage(EVENT_QUIT);
    }

    public void processNewIntent(Intent intent, int startID) {
        // A missing extra counts as a disconnect; any value other than the two switches is ignored
        // without calling stopSelf.
        int wifiSwitch = intent.getIntExtra(SystemEventReceiver.WIFI_CONNECT_EXTRA,
                SystemEventReceiver.SYS_WIFI_CHANGE_JUST_DISCONNECT);
        String action = intent.getAction();

        // The alarm action is checked first, so an alarm intent never reaches the Wi-Fi branches.
        if (!TextUtils.isEmpty(action) && action.equals(ACTION_MONITOR_ONALARM)) {
            processStartMonitor(startID);
        } else if (wifiSwitch == SystemEventReceiver.SYS_WIFI_CHANGE_JUST_CONNECT) {
            ShareManager.getDefault().unMountAllDisconnectedDirs(getApplicationContext());

            // For example, with the preference off and equal versions the start id is stopped here
            // and no scan is scheduled.
            if (!canStartAutoScan(getApplicationContext())) {
                Log.v(TAG, "auto-scan is closed, don't start automatic scanning");
                stopSelf(startID);
                return;
            }

            // The flag is set before the message is posted so the handler sees it as true unless
            // it is cancelled in between.
            setWaitingAutoScan(true);

            Message msg = mServiceHandler.obtainMessage(EVENT_START_SCAN);
            msg.arg1 = startID;
            // The start id travels with the delayed message so later steps can call
            // stopSelf(startID).
            mServiceHandler.sendMessageDelayed(msg, START_SCAN_DELAY_TIME);

            Log.d(TAG, "will start scan after " + START_SCAN_DELAY_TIME + "ms");
        } else if (wifiSwitch == SystemEventReceiver.SYS_WIFI_CHANGE_JUST_DISCONNECT) {
            processWifiDisConnect(startID);
        }
    }

    /**
     * whether can auto scan in background.
     *
     * @param context context
     * @return true means can auto scan
     */
    private boolean canStartAutoScan(Context context) {
        boolean canAutoScan = false;

        int currentVersion = SharePreference.getCurrentVersion(context);
        int lastVersion = SharePreference.getMyVersion(context);

        boolean autoScanPref = SharePreference.getAutoScanPref(context);
        Log.d(TAG, "autoScanPref:" + autoScanPref + ", currentVersion:" + currentVersion + ", lastVersion:" + lastVersion);
        /*
         * when:1. after upgrade app, curent version biger than last version, so auto scan.
         * 2. switch Wifi on, but Auto-scan switch off, so not auto scan.
         * 3. switch Wifi on, Auto-scan switch on, auto scan.
         * 4. after upgrade, if Auto-scan switch on, auto scan.
         */
        if (autoScanPref || currentVersion > lastVersion) {
            canAutoScan = true;
        }

        return canAutoScan;
    }

    /**
     * execute scanning in a work thread.
     *
     * @param startID Start id
     */
    private void startScanAsync(final int startID) {
        Log.d(TAG, "will start automatic scanning");

        // The scan gets its own thread so the handler thread stays free to receive the scanner's
        // events posted to mServiceHandler.
        Thread scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Scanner scanner = Scanner.getInstance();
                try {
                    boolean rst = scanner.setScanParamsBySys(getApplicationContext(), mServiceHandler);
                    if (!rst) {
                        Log.e(TAG, "setScanParams by system failed");
                        // EVENT_SCAN_FAILED routes to processScanfail, which stops the service.
                        ShareUtils.sendScanFailedMessage(mServiceHandler, Scanner.EVENT_SCAN_FAILED,
                                ShareUtils.SCAN_ERROR_FAIL_TO_INIT_PARAMS);
                    } else {
                        // processScanFinish takes the start id it stops from arg1 of the finish
                        // message.
                        scanner.scan(startID);
                    }
                } catch (HwShareScannerException e) {
                    ShareUtils.sendScanFailedMessage(mServiceHandler, Scanner.EVENT_SCAN_FAILED, e);
                    Log.e(TAG, "Scan failed, e:" + e);
                    e.printStackTrace();
                }
            }
        }, "ScanMainThread");

        scanThread.start();
    }

    private void processScanFinish(Message msg) {
        int startID = msg.arg1;

        Log.d(TAG, "Scan over in service for automaticlly, startID:" + startID);

        // A notification is made only when no activity is showing and the scan result is non-null
        // and non-empty.
        if (!HwShareRunningState.isAnyActivityShowed()) {
            Scanner scanner = Scanner.getInstance();
            ScanResult scanResult = scanner.getCurrentScanResult();
            if ((scanResult == null) || (scanResult.isEmpty())) {
                Log.v(TAG, "No shared hosts discovered, Ignore to notice user");
            } else {
                ShareNotification.makeNewNotification(getApplicationContext());
            }
        } else {
            Log.v(TAG, "Now user is in the application, no need to notify");
        }

        // This broadcast is sent whether or not a notification was made.
        Intent intent = new Intent(SystemEventReceiver.SHAREHOST_SCAN_FINISH);
        getApplicationContext().sendBroadcast(intent);

        // With a start id, stopSelf only stops the service if this id is its most recent start
        // request.
        stopSelf(startID);
    }

    private void processScanfail(Message msg) {
        Log.d(TAG, "Fail to scan share hosts");

        // No start id is passed, so the service stops even if newer start requests arrived.
        stopSelf();
    }

    private void processWifiDisConnect(int startID) {
        boolean stopFromScanning = false;

        Scanner scanner = Scanner.getInstance();
        // The busy state is read before stopCurScan so the broadcast extra tells whether a running
        // scan was interrupted.
        if (scanner.isScannerBusy()) {
            stopFromScanning = true;
        }

        ShareNotification.cancelNotification(getApplicationContext(),
                ShareNotification.SHARE_FOUND_NOTIFICATION_ID);

        // This drops a delayed auto-scan still waiting from an earlier connect.
        mServiceHandler.removeMessages(EVENT_START_SCAN);
        Log.d(TAG, "stop current scanning");
        scanner.stopCurScan();

        Intent intent = new Intent(SystemEventReceiver.WIFI_JUST_DISCONNECT);
        intent.putExtra(SystemEventReceiver.STOP_FROM_SCANNING_EXTRA, stopFromScanning);
        getApplicationContext().sendBroadcast(intent);

        ShareManager.getDefault().unMountAllDirs(getApplicationContext());

        stopSelf(startID);
    }

    public static void cancelWaitingAutoScan() {
        setWaitingAutoScan(false);
    }

    /**
     * Both accessors are static synchronized, so reads on the handler thread and writes from other
     * callers lock the same class monitor.
     */
    private synchronized static void setWaitingAutoScan(boolean val) {
        mIsWaitingAutoScan = val;
    }

    private synchronized static boolean isWaitingAutoScan() {
        return mIsWaitingAutoScan;
    }

    private void processStartMonitor(int startID) {
        Log.d(TAG, "will processStartMonitor");

        // When processMonitor returns true this start id is left open rather than stopped here.
        boolean processed = MountedHostMonitor.processMonitor();

        if (!processed) {
            stopSelf(startID);
        }
    }
}
