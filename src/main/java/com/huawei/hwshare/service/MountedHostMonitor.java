/*
 * Checks, on a repeating one-minute alarm, whether each host with mounted shares still accepts a
 * TCP connection on its stored port. The alarm's PendingIntent targets ScanService with
 * ACTION_MONITOR_ONALARM. Whether that PendingIntent exists also serves as the "running" flag:
 * startMonitor skips scheduling when it exists, and stopMonitor cancels both the alarm and the
 * intent. Each miss raises the host's stored check counter. On the third consecutive miss the
 * host's dirs are unmounted, its counter is reset and a broadcast is sent. Once no watched host
 * remains, the alarm stops.
 */
package com.huawei.hwshare.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;

import com.huawei.hwshare.HwShare;
import com.huawei.hwshare.model.DbAssistant;
import com.huawei.hwshare.model.ScanEntry;
import com.huawei.hwshare.model.Shares;
import com.huawei.hwshare.ui.ShareManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Watches the hosts that have mounted shares: a repeating alarm runs ScanService with
 * ACTION_MONITOR_ONALARM, which calls processMonitor to connect to each such host. A host that
 * does not answer MAX_CHECK_TIMES times in a row is unmounted and announced.
 */
public class MountedHostMonitor {
    private static final String TAG = "HwShare/MountedHostMonitor";

    private static final long MONITOR_INTERVAL = 60 * 1000;
    private static final int MAX_CHECK_TIMES = 3;
    private static final int CONNECT_TIMEOUT = 3000;

    private MountedHostMonitor() {
    }

    /**
     * Lookup (FLAG_NO_CREATE) and creation use the same request code 0 and equal intents, so both
     * refer to the same PendingIntent; with FLAG_NO_CREATE the result is null when none exists
     * yet.
     */
    private static PendingIntent getAlarmIntent(Context context, int flags) {
        Intent intent = new Intent(context, ScanService.class);
        intent.setAction(ScanService.ACTION_MONITOR_ONALARM);
        return PendingIntent.getService(context, 0, intent, flags);
    }

    /**
     * Synchronized so two concurrent callers cannot both find no PendingIntent and schedule the
     * alarm twice; the first check fires one interval after the call.
     */
    public static synchronized void startMonitor() {
        Context context = HwShare.getApplication();
        if (getAlarmIntent(context, PendingIntent.FLAG_NO_CREATE) != null) {
            Log.d(TAG, "monitor is already running");
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + MONITOR_INTERVAL, MONITOR_INTERVAL,
                getAlarmIntent(context, 0));
    }

    private static void stopMonitor(Context context) {
        PendingIntent pi = getAlarmIntent(context, PendingIntent.FLAG_NO_CREATE);
        if (pi != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pi);
            // Cancelling the PendingIntent itself, not only the alarm, is what makes the
            // FLAG_NO_CREATE lookup return null again, so a later startMonitor can schedule anew.
            pi.cancel();
        }
    }

    /**
     * @return true while hosts with mounted shares remain to watch
     */
    public static boolean processMonitor() {
        Context context = HwShare.getApplication();
        ShareManager mgr = ShareManager.getDefault();
        ArrayList<ScanEntry> hosts = getMountedHosts(context);
        // Starts at the number of hosts found and drops by one per unmounted host; reachable hosts
        // and hosts still below the limit keep it positive.
        int watched = hosts.size();

        for (ScanEntry host : hosts) {
            if (isReachable(host)) {
                // A successful connect resets the counter to 0, so only consecutive misses lead to
                // an unmount.
                mgr.updateShareHostCheckTimesById(context, host.getmId(), 0);
                continue;
            }
            // The counter is raised on the entry read from the database: with MAX_CHECK_TIMES 3, a
            // stored 0 becomes 1 and a stored 1 becomes 2, both saved, while a stored 2 becomes 3
            // and triggers the unmount branch.
            host.setmCheckTimes(host.getmCheckTimes() + 1);
            Log.d(TAG, "host " + host + " does not answer, times:" + host.getmCheckTimes());
            if (host.getmCheckTimes() < MAX_CHECK_TIMES) {
                mgr.updateShareHostCheckTimesById(context, host.getmId(), host.getmCheckTimes());
            } else {
                mgr.unMountDirsByHostId(context, host.getmId());
                mgr.updateShareHostCheckTimesById(context, host.getmId(), 0);
                Intent intent = new Intent(SystemEventReceiver.OFFLINE_SHAREHOST_UNMOUNTED);
                intent.putExtra(SystemEventReceiver.OFFLINE_SHAREHOST_IP_EXTRA, host.getmIP());
                context.sendBroadcast(intent);
                watched--;
            }
        }

        // An empty host list also leaves watched at 0, so the alarm is stopped as soon as nothing
        // is mounted.
        if (watched <= 0) {
            stopMonitor(context);
            return false;
        }
        return true;
    }

    private static ArrayList<ScanEntry> getMountedHosts(Context context) {
        ArrayList<ScanEntry> hosts = new ArrayList<ScanEntry>();
        // The subquery picks hosts whose _id appears as host_id in a mounted shared_info row, so a
        // host with several mounted dirs is listed once; the column indexes below rely on
        // PROJECTION_ALL's order.
        Cursor c = DbAssistant.query(context, context.getContentResolver(),
                Shares.ConnectHost.CONTENT_URI, Shares.ConnectHost.PROJECTION_ALL,
                "_id IN (SELECT host_id FROM shared_info WHERE "
                        + ShareManager.CONDITION_ALL_MOUNTED_DIRS + ")", null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // _id, ip, port and check_time in PROJECTION_ALL's order
                    hosts.add(new ScanEntry(c.getInt(0), c.getString(3), c.getInt(4), c.getInt(13)));
                }
            } finally {
                c.close();
            }
        }
        return hosts;
    }

    private static boolean isReachable(ScanEntry host) {
        // Any IOException, such as a timeout after CONNECT_TIMEOUT ms or a refused connection,
        // counts as unreachable, and the socket is closed on every path; hosts are checked one
        // after another, so each miss can cost up to three seconds.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host.getmIP(), host.getmPort()), CONNECT_TIMEOUT);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close socket failed, e:" + e);
            }
        }
    }
}
