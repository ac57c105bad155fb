/*
 * Scans IPv4 address and port pairs handed out by a shared Scanner and records each host that
 * accepts a TCP connection. For each entry, run opens a socket with the entry's timeout. If the
 * connection succeeds, it tries a NetBIOS lookup for the MAC and host name, then adds the entry to
 * the scanner's current ScanResult. Only hosts that addRst reports as new are saved and announced
 * through the scanner. Any failure is logged and the worker moves on to the next entry.
 */
package com.huawei.hwshare.service;

import android.text.TextUtils;
import android.util.Log;

import com.huawei.hwshare.model.ScanEntry;
import com.huawei.hwshare.model.ScanResult;
import com.huawei.hwshare.utils.ShareUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import jcifs.netbios.NbtAddress;

/**
 * Worker that takes entries from the shared Scanner until it returns null or stopScanThread is
 * called; several instances can run at once, which is why logs carry the thread id.
 */
public class ScanThreadRunnable implements Runnable {
    /**
     * Shared with the other workers. It supplies both the result set and the next entry, so
     * workers never scan the same entry twice as long as nextScanEntry hands each one out once.
     */
    private Scanner mScanner;
    private static final String TAG = "HwShare/ScanThread";
    /**
     * Volatile so that a stop set from another thread is seen by the loop condition in run.
     */
    private volatile boolean mIsStop = false;

    public ScanThreadRunnable(Scanner scanner) {
        this.mScanner = scanner;
    }

    /**
     * Only checked before the next entry starts, so a connect already in progress still runs until
     * it succeeds or its timeout expires.
     */
    public synchronized void stopScanThread() {
        this.mIsStop = true;
        Log.d(TAG, "scanning set to stop");
    }

    @Override
    public void run() {
        // Fetched once per worker. When it is null, the worker exits without taking any entry from
        // the queue.
        ScanResult sr = this.mScanner.getCurrentScanResult();
        if (sr == null) {
            Log.e(TAG, "No ScanResult.");
            return;
        }
        ScanEntry cur = this.mScanner.nextScanEntry();
        while (cur != null && !this.mIsStop) {
            String result = null;
            Socket socket = null;
            try {
                Log.d(TAG, "Thread:" + Thread.currentThread().getId() + " try to scan " + cur.getmIP() + ":" + cur.getmPort() + ", timeout:" + cur.getmSocketTimeout());
                socket = new Socket();
                // A dotted IP string is parsed without a DNS query. A malformed string raises
                // UnknownHostException, which is caught by the first handler below.
                InetAddress address = Inet4Address.getByName(cur.getmIP());
                // The timeout is in milliseconds. A refusal or timeout throws an IOException,
                // which falls into the generic Exception handler and is logged as closed.
                socket.connect(new InetSocketAddress(address, cur.getmPort()), cur.getmSocketTimeout());
                // Runs before addRst so the stored entry already carries the MAC and host name
                // when the lookup succeeds. Lookup failures are handled inside and never stop the
                // entry from being recorded.
                fillRemoteMacAndHostName(cur);
                // When this returns true, the entry is saved and listeners are notified once. When
                // it returns false, the worker only logs and moves on.
                boolean isNewHost = sr.addRst(cur);
                if (isNewHost) {
                    this.mScanner.saveScanResultForOne(cur);
                    this.mScanner.notifyNewSharedHostFound();
                    result = "Thread:" + Thread.currentThread().getId() + " " + cur.getmIP() + ":" + cur.getmPort() + " is Opened.\n";
                    Log.d(TAG, result + ". mIsStop:" + this.mIsStop);
                    // Every path closes the socket before asking for the next entry, so each
                    // worker holds at most one open connection.
                    if (socket == null) {
                        cur = this.mScanner.nextScanEntry();
                    } else {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            Log.e(TAG, "close socket failed, e:", e);
                            e.printStackTrace();
                        }
                        cur = this.mScanner.nextScanEntry();
                    }
                } else {
                    result = "scanned host:" + cur.getmIP() + " has added to result";
                    Log.d(TAG, result + ". mIsStop:" + this.mIsStop);
                    if (socket == null) {
                        cur = this.mScanner.nextScanEntry();
                    } else {
                        try {
                            socket.close();
                        } catch (IOException e2) {
                            Log.e(TAG, "close socket failed, e:", e2);
                            e2.printStackTrace();
                        }
                        cur = this.mScanner.nextScanEntry();
                    }
                }
            } catch (UnknownHostException e) {
                result = "Thread:" + Thread.currentThread().getId() + " " + cur.getmIP() + " is unknown host.\n";
                Log.e(TAG, "UnknownHostException, e:" + e);
                Log.d(TAG, result + ". mIsStop:" + this.mIsStop);
                if (socket == null) {
                    cur = this.mScanner.nextScanEntry();
                } else {
                    try {
                        socket.close();
                    } catch (IOException closeException) {
                        Log.e(TAG, "close socket failed, e:", closeException);
                        closeException.printStackTrace();
                    }
                    cur = this.mScanner.nextScanEntry();
                }
            } catch (Exception e) {
                // Catches every other failure, including a connect timeout or refusal. The entry
                // is treated as closed and is not added to the result.
                result = "Thread:" + Thread.currentThread().getId() + " " + cur.getmIP() + ":" + cur.getmPort() + " is Closed.\n";
                Log.e(TAG, "IOException, e:" + e);
                Log.d(TAG, result + ". mIsStop:" + this.mIsStop);
                if (socket == null) {
                    cur = this.mScanner.nextScanEntry();
                } else {
                    try {
                        socket.close();
                    } catch (IOException closeException) {
                        Log.e(TAG, "close socket failed, e:", closeException);
                        closeException.printStackTrace();
                    }
                    cur = this.mScanner.nextScanEntry();
                }
            } catch (Throwable th) {
                Log.d(TAG, result + ". mIsStop:" + this.mIsStop);
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException closeException) {
                        Log.e(TAG, "close socket failed, e:", closeException);
                        closeException.printStackTrace();
                    }
                }
                throw th;
            }
        }
        Log.d(TAG, "Thread:" + Thread.currentThread().getId() + " is over");
    }

    /**
     * Queries the host over NetBIOS through jcifs. A null entry or an empty IP is skipped.
     */
    public static void fillRemoteMacAndHostName(ScanEntry entry) {
        if (entry != null && !TextUtils.isEmpty(entry.getmIP())) {
            try {
                String hostIP = entry.getmIP();
                String hostName = null;
                NbtAddress hostNbt = NbtAddress.getByName(hostIP);
                byte[] macBytes = hostNbt.getMacAddress();
                // The MAC is set only when it has exactly MAC_ADDR_LENGTH bytes, and the host name
                // is read only after a valid MAC. Otherwise the entry is left unchanged.
                if (macBytes != null && macBytes.length == ShareUtils.MAC_ADDR_LENGTH) {
                    String remoteMac = ShareUtils.macTransfer(macBytes);
                    entry.setmMac(remoteMac);
                    hostName = hostNbt.getHostName();
                    if (hostName == null) {
                        Log.e(TAG, "get host name failed");
                    } else {
                        entry.setmHostName(hostName);
                    }
                } else {
                    Log.e(TAG, "get mac failed");
                }
            } catch (UnknownHostException e) {
                Log.e(TAG, "try to get mac/hostname failed of host " + entry.getmIP() + ", e:" + e);
                e.printStackTrace();
            }
        }
    }
}
