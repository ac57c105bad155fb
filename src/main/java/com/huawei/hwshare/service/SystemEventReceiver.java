/*
 * Reacts to system broadcasts. Network-state changes are reduced to a connected flag kept in
 * static fields, and only a change of that flag, or a first report that is already disconnected,
 * starts ScanService with an extra saying whether Wi-Fi just connected or just disconnected. On
 * boot, unless the stored current version is greater than the stored last version, it prunes the
 * host table and then the shared-directory table. Both prunes use the same host count helper and
 * delete by oldest last_connect_time.
 */
package com.huawei.hwshare.service;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.huawei.hwshare.model.DbAssistant;
import com.huawei.hwshare.model.SharePreference;
import com.huawei.hwshare.model.Shares;
import com.huawei.hwshare.ui.ShareManager;
import com.huawei.hwshare.utils.ShareUtils;

public class SystemEventReceiver extends BroadcastReceiver {
    private static final String TAG = "HwShare/SystemEventReceiver";

    public static final String OFFLINE_SHAREHOST_IP_EXTRA = "OfflineSharehostIP";
    public static final String OFFLINE_SHAREHOST_UNMOUNTED =
            "com.huawei.HwShare.OFFLINE_SHAREHOST_UNMOUNTED";

    public static final String NEW_SHARED_HOST_FOUND = "com.huawei.HwShare.NEW_SHARED_HOST_FOUND";
    public static final String SHAREHOST_SCAN_FINISH = "com.huawei.HwShare.SHAREHOST_SCAN_FINISH";
    public static final String STOP_FROM_SCANNING_EXTRA = "StopFromScanning";

    public static final String WIFI_CONNECT_EXTRA = "WifiConnectSwitch";

    public static final int SYS_WIFI_CHANGE_JUST_CONNECT = 1;
    public static final int SYS_WIFI_CHANGE_JUST_DISCONNECT = 2;

    public static final boolean SYS_WIFI_SWITCH_ENABLED = true;
    public static final boolean SYS_WIFI_SWITCH_DISABLE = false;

    public static final String WIFI_JUST_DISCONNECT =
            "com.huawei.HwShare.WIFI_JUST_DISCONNECT";

    /**
     * Static, so the last seen state carries over between broadcasts even when each one reaches a
     * new receiver object; mWifiStateNeverSet stays true only until the first network-state event
     * has been handled.
     */
    private static boolean mWifiConnected = false;
    private static boolean mWifiStateNeverSet = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Intent received: " + intent);
        String action = intent.getAction();

        // Wi-Fi on/off changes are only logged; no service is started for them.
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            Log.d(TAG, "WIFI_STATE_CHANGED_ACTION received");
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            Log.d(TAG, "NETWORK_STATE_CHANGED_ACTION received");
            checkAndStartService(context, intent);

        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            Log.d(TAG, "ACTION_BOOT_COMPLETED received");

            int currentVersion = SharePreference.getCurrentVersion(context);
            int myVersion = SharePreference.getMyVersion(context);

            // Cleanup runs when the versions are equal or the current one is lower: current 5 and
            // last 4 skips it, while 5 and 5 runs both prunes.
            if (currentVersion > myVersion) {
                Log.d(TAG, "It's new version, No need clear data, currentVersion:"
                        + currentVersion + ", lastVersion:" + myVersion);
            } else {
                // Hosts go first so that directories of hosts deleted here are left without a host
                // and are removed by the first delete in clearShareDirsData.
                clearShareHostData(context);
                clearShareDirsData(context);
            }
        }
    }

    private void checkAndStartService(Context context, Intent intent) {
        // The previous value is kept so the branches below act on a change of state, not on the
        // state itself.
        boolean lastConnect = mWifiConnected;
        mWifiConnected =
                ShareUtils.getSysWifiState(intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
        Log.d(TAG, "NETWORK_STATE_CHANGED_ACTION lastConnect:"
                + lastConnect + ", mWifiConnected:"
                + mWifiConnected + ", mWifiStateNeverSet:" + mWifiStateNeverSet);

        // False then true sends SYS_WIFI_CHANGE_JUST_CONNECT; further connected events send
        // nothing.
        if (mWifiConnected && !lastConnect) {
            int wifiConnectSwitch = SYS_WIFI_CHANGE_JUST_CONNECT;

            Intent scanIntent = new Intent(context, ScanService.class);
            scanIntent.putExtra(WIFI_CONNECT_EXTRA, wifiConnectSwitch);
            context.startService(scanIntent);
        } else if (!mWifiConnected && (lastConnect || mWifiStateNeverSet)) {
            int wifiConnectSwitch = SYS_WIFI_CHANGE_JUST_DISCONNECT;

            Intent scanIntent = new Intent(context, ScanService.class);
            scanIntent.putExtra(WIFI_CONNECT_EXTRA, wifiConnectSwitch);
            context.startService(scanIntent);
        }
        // Cleared after every event, so the first-event case above can fire only once while these
        // static fields last.
        mWifiStateNeverSet = false;
    }


    /**
     * Only WIFI_STATE_ENABLED gives true; enabling, disabling, disabled and unknown all give
     * false.
     */
    public static boolean getSysWifiSwitch(int sysWifiState) {

        boolean sysWifiConnected = false;

        Log.d(TAG, "getSysWifiState wifi state:" + sysWifiState);

        switch (sysWifiState) {
            case WifiManager.WIFI_STATE_ENABLED:
                sysWifiConnected = true;
                break;
            default:
                sysWifiConnected = false;
        }

        return sysWifiConnected;
    }

    private void clearShareHostData(Context context) {

        // Deletes hosts that have never connected and hold no login: username and password must
        // each be empty or NULL and connect_count must be 0.
        int rows = DbAssistant.delete(
                context,
                context.getContentResolver(),
                Shares.ConnectHost.CONTENT_URI,
                "(username = ? OR username is NULL) AND (password = ? OR password is NULL)"
                        + " AND (connect_count = 0)", new String[] {
                        "", "" });
        Log.d(TAG, rows + " rows cleared");

        int shareHostsNum = getShareHostsNumber(context);
        Log.v(TAG, "share hosts number is:" + shareHostsNum);

        // Caps the table at 1000 rows: with 1250 rows, the 250 with the oldest last_connect_time
        // are removed.
        if (shareHostsNum > 1000) {
            Log.v(TAG, "Share hosts number " + shareHostsNum + " is beyond limit "
                    + 1000);
            int rowDeleted = trimShareHostsData(
                    context, shareHostsNum - 1000);
            Log.v(TAG, "Share hosts number is beyond limit, and "
                    + rowDeleted + " records deleted");
        }

        // No selection is passed, so every remaining host gets check_time and visible set to 0.
        updateShareHostsData(context);
    }

    /**
     * Returns 0 when there is no cursor, no row, or an exception, so callers then skip trimming.
     */
    private int getShareHostsNumber(Context context) {
        int shareHostsNum = 0;

        String[] columns = new String[] {
            "count(*)"
        };
        Cursor cursor = DbAssistant.query(context, context.getContentResolver(),
                    Shares.ConnectHost.CONTENT_URI, columns, null, null, null);
        if (null == cursor) {
            return shareHostsNum;
        }
        try {
            if (cursor.moveToFirst()) {
                shareHostsNum = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        return shareHostsNum;
    }

    private int trimShareHostsData(Context context, int trimedShareHosts) {

        int rows = DbAssistant.delete(
                context,
                context.getContentResolver(),
                Shares.ConnectHost.CONTENT_URI,
                "_id in (select _id from connect_host order by "
                        + "last_connect_time ASC limit " + trimedShareHosts + ")", null);

        return rows;
    }

    private int updateShareHostsData(Context context) {

        ContentValues cv = new ContentValues(2);
        cv.put("check_time", 0);
        cv.put("visible", 0);

        int updated = DbAssistant.update(context, context.getContentResolver(),
                Shares.ConnectHost.CONTENT_URI, cv, null, null);

        return updated;
    }

    private void clearShareDirsData(Context context) {

        // Removes directory rows whose host_id matches no connect_host _id.
        int nums = DbAssistant.delete(
                context, context.getContentResolver(),
                Shares.SharedInfo.CONTENT_URI,
                "host_id"
                        + " NOT in (select _id from connect_host)", null);

        Log.d(TAG, nums + " rows cleared");

        int shareHostsNum = getShareHostsNumber(context);
        Log.v(TAG, "share hosts number is:" + shareHostsNum);

        // Limits directories, not hosts: with 300 hosts, the directory rows of the 45 hosts with
        // the oldest last_connect_time are deleted, and those host rows stay.
        if (shareHostsNum > 255) {
            Log.v(TAG, "Share hosts number " + shareHostsNum
                    + " is beyond shared dir. limit hosts:"
                    + 255);
            int rowDeleted = trimShareDirsData(
                    context,
                    shareHostsNum
                            - 255);
            Log.v(TAG, "Share dirs number is beyond limit, and "
                    + rowDeleted + " records deleted");
        }

        updateShareDirsData(context);
    }

    private int trimShareDirsData(Context context, int trimedShareHosts) {

        String sql = "host_id in (select _id from connect_host order by last_connect_time ASC "
                + "limit " + trimedShareHosts + ")";
        int rows = DbAssistant.delete(
                context, context.getContentResolver(),
                Shares.SharedInfo.CONTENT_URI, sql, null);

        return rows;
    }

    /**
     * Calls ShareManager with null for both remaining arguments and returns its result.
     */
    private int updateShareDirsData(Context context) {
        return ShareManager.getDefault().setSharedDirsUnmounted(context, null, null);
    }
}
