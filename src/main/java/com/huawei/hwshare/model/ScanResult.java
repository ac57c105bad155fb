/*
 * Collects the outcome of a host scan in two separate forms. One is a free-text log kept in a
 * StringBuilder and changed by updateRst, appendRst and insertRst. The other is a sorted set of
 * ScanEntry records that addRst keeps free of repeated IPs. Every public method is synchronized on
 * the instance, so scanning threads and readers can share one object. The port list is only
 * reported by toString, and isEmpty looks at the entries alone.
 */
package com.huawei.hwshare.model;

import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

public class ScanResult {
    private static final String TAG = "HwShare/ScanResult";

    private StringBuilder mRst = null;
    private int[] mPorts;
    /**
     * TreeSet with no comparator, so iteration order and getRstArray order follow ScanEntry's
     * natural ordering.
     */
    private SortedSet<ScanEntry> mRstSet = new TreeSet<ScanEntry>();

    public ScanResult(int[] ports) {
        // Copied so later changes to the caller's array do not show up in toString.
        this.mPorts = ports != null ? Arrays.copyOf(ports, ports.length) : null;
        this.mRst = new StringBuilder();
    }

    public synchronized String getRst() {
        return mRst.toString();
    }

    /*
     * @return true if add success
     */
    public synchronized boolean addRst(ScanEntry newEntry) {
        boolean ret = true;
        Iterator<ScanEntry> iter = mRstSet.iterator();
        // Linear scan by IP. An entry whose IP is null never matches, so this IP check alone never
        // rejects it.
        while (iter.hasNext()) {
            final ScanEntry se = iter.next();
            String ip = se.getmIP();
            String newIp = newEntry.getmIP();
            if (ip != null && newIp != null && ip.equals(newIp)) {
                ret = false;
                break;
            }
        }
        if (ret) {
            mRstSet.add(newEntry);
        }
        return ret;
    }

    public synchronized ScanEntry[] getRstArray() {
        ScanEntry[] seArray = null;
        // Returns null, not an empty array, when there are no entries, so callers must check for
        // null.
        if (mRstSet != null && mRstSet.size() != 0) {
            seArray = new ScanEntry[mRstSet.size()];
            int cnt = 0;
            Iterator<ScanEntry> iter = mRstSet.iterator();
            while (iter.hasNext()) {
                final ScanEntry se = iter.next();
                seArray[cnt++] = se;
            }
        }
        return seArray;

    }

    public synchronized void updateRst(String rst) {
        if (mRst != null && rst != null) {
            try {
                // Swaps the whole text: a buffer holding "abc" holds "xy" after updateRst("xy").
                mRst.replace(0, mRst.length(), rst);
            } catch (StringIndexOutOfBoundsException e) {
                Log.e(TAG, "StringIndexOutOfBoundsException catched, mRst.length:" + mRst.length());
                e.printStackTrace();
            }
        }
    }

    public synchronized void appendRst(String rst) {
        if (mRst != null && rst != null) {
            mRst.append(rst);
        }
    }

    public synchronized void insertRst(String rst) {
        if (mRst != null && rst != null) {
            mRst.insert(0, rst);
        }
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Target Hosts of port: ").append(Arrays.toString(mPorts));
        sb.append(", scan result:").append("\n");
        sb.append(mRst);
        return sb.toString();
    }

    public synchronized boolean isEmpty() {
        return mRstSet == null || mRstSet.isEmpty();
    }
}
