/*
 * Tests ScanService as Android would start it. A Wi-Fi broadcast reaches the app's receiver, and
 * the service intent it starts is captured from the shadow application. That intent is run through
 * Robolectric's service controller, and the service's handler thread is drained by idling its
 * looper. A samba main server is started once for the class, and a NetShareDaemon runs around each
 * test. The cases cover a delayed scan that stores a host and notifies, auto scan switched off,
 * Wi-Fi loss stopping a scan and unmounting, and the monitor alarm unmounting an unreachable
 * server after three misses.
 */
package com.huawei.hwshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hwshare.model.SharePreference;
import com.huawei.hwshare.model.Shares;
import com.huawei.hwshare.service.MountedHostMonitor;
import com.huawei.hwshare.service.ScanService;
import com.huawei.hwshare.service.Scanner;
import com.huawei.hwshare.ui.DirectoryListActivity;
import com.huawei.hwshare.ui.HostListActivity;
import com.huawei.hwshare.ui.HwShareActivity;

import netshare.NetShareDaemon;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

/** ScanService started by Wi-Fi changes and by the monitor's alarm. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    @BeforeClass
    public static void samba() throws Exception {
        Phone.sambaMain();
    }

    @Before
    public void setUp() throws Exception {
        Phone.ready();
        NetShareDaemon.start();
    }

    @After
    public void tearDown() throws Exception {
        NetShareDaemon.stop();
    }

    private static Application app() {
        return (Application) Phone.app();
    }

    /** Android's part: the Wi-Fi broadcast reaches the receiver, which may start ScanService. */
    private static Intent wifiChanged(boolean connected) {
        Phone.wifi(connected);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, Phone.networkInfo(connected));
        app().sendBroadcast(intent);
        Phone.idle();
        // Returns the service intent the receiver started, or null if none; getNextStartedService
        // consumes it, so each call sees only new starts.
        return shadowOf(app()).getNextStartedService();
    }

    /** Runs ScanService with the intent and waits until its worker thread is idle. */
    private static Service run(Intent intent) throws Exception {
        // Delivers the intent with start id 1, then idles the service's own looper, read by
        // reflection from mServiceHandler, and afterwards the main looper.
        Service service = Robolectric.buildService(ScanService.class, intent).create().startCommand(0, 1).get();
        shadowOf(looper(service)).idle();
        Phone.idle();
        return service;
    }

    private static Looper looper(Service service) throws Exception {
        Field f = ScanService.class.getDeclaredField("mServiceHandler");
        f.setAccessible(true);
        return ((Handler) f.get(service)).getLooper();
    }

    private static int hosts() {
        try (Cursor c = Phone.app().getContentResolver().query(Shares.ConnectHost.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void wifiOnScansLaterAndNotifies() throws Exception {
        Intent start = wifiChanged(true);
        // The first connect starts the service with WifiConnectSwitch 1, while a second identical
        // connect broadcast starts nothing.
        assertEquals(1, start.getIntExtra("WifiConnectSwitch", 0));
        assertNull(wifiChanged(true));
        Looper service = looper(run(start));
        assertEquals(0, hosts());

        // The scan waits: hosts stays 0 until the clock moves 30 s, after which the service looper
        // is idled each round until one host is stored and one notification is posted.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Phone.waitFor(() -> {
            shadowOf(service).idle();
            return hosts() == 1 && shadowOf(nm).getAllNotifications().size() == 1;
        });
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HwShareActivity.class.getName(), tap.getComponent().getClassName());

        // Tapping the notification leads through HwShareActivity to the host list, which shows the
        // main server's name, and the notification is cleared.
        Robolectric.buildActivity(HwShareActivity.class, tap).setup();
        HostListActivity list = Phone.follow(HostListActivity.class);
        assertEquals(Arrays.asList("HWSHARE-MAIN|127.0.0.1"), Phone.rows(list));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void wifiOnWithAutoScanOffDoesNotScan() throws Exception {
        SharePreference.setAutoScanPref(Phone.app(), false);
        Service service = run(wifiChanged(true));
        // With auto scan off the service stops itself, and even after 31 s plus a real 500 ms no
        // scan is running and no host is stored.
        assertTrue(shadowOf(service).isStoppedBySelf());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        shadowOf(looper(service)).idle();
        Thread.sleep(500);
        assertTrue(!Scanner.getInstance().isScannerBusy() && hosts() == 0);
    }

    @Test
    public void wifiOffStopsScanAndClosesShares() throws Exception {
        wifiChanged(true);
        // a /16 keeps the scan running long enough to be stopped
        Phone.netmask(0x0000ffff);
        HostListActivity hosts = Robolectric.buildActivity(HostListActivity.class).setup().get();
        // Menu item 5 starts a scan from the host list, as in AppStart.
        shadowOf(hosts).clickMenuItem(5);
        Phone.waitFor(() -> Scanner.getInstance().isScannerBusy());
        Intent stop = wifiChanged(false);
        // The disconnect start carries WifiConnectSwitch 2, and running it ends the scan with the
        // wifi_disconnect toast.
        assertEquals(2, stop.getIntExtra("WifiConnectSwitch", 0));
        run(stop);
        Phone.waitFor(() -> hosts.getString(R.string.wifi_disconnect).equals(ShadowToast.getTextOfLatestToast()));

        Phone.wifi(true);
        DirectoryListActivity dirs = ShareTest.mountedPublic();
        // A second disconnect while a share is mounted closes the directory screen, removes the
        // mount directory and clears the share's localdir.
        run(wifiChanged(false));
        assertTrue(dirs.isFinishing());
        Phone.waitFor(() -> !ShareTest.PUBLIC.exists());
        assertEquals("", ShareTest.shareColumn("public", "localdir"));
    }

    @Test
    public void monitorUnmountsAServerThatWentAway() throws Exception {
        Phone.samba("start", "strict");
        try {
            DirectoryListActivity dirs = ShareTest.shares("127.0.0.3", "hwuser", "hwpass1");
            SmbHostTest.listed(dirs, "public");
            ShareTest.click(dirs, "public");
            SmbHostTest.listed(dirs, "movies", "clip.mp4", "film.avi");
            MountedHostMonitor.startMonitor();
            AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
            // Exactly one alarm is scheduled; its saved intent is the monitor intent for
            // ScanService, run directly instead of waiting a minute.
            assertEquals(1, shadowOf(am).getScheduledAlarms().size());
            Intent alarm = shadowOf(shadowOf(am).peekNextScheduledAlarm().operation).getSavedIntent();

            // Three checks while the strict server answers leave the share mounted, state "1".
            run(alarm);
            run(alarm);
            run(alarm);
            assertEquals("1", ShareTest.shareColumn("public", "state"));

            Phone.samba("stop", "strict");
            // With strict stopped, two misses keep the share mounted. The third reaches the limit
            // and sets state to "0". It also removes the mount point, closes the directory screen
            // with the offline toast and cancels the alarm, since no mounted host remains.
            run(alarm);
            run(alarm);
            assertEquals("1", ShareTest.shareColumn("public", "state"));
            run(alarm);
            assertEquals("0", ShareTest.shareColumn("public", "state"));
            assertTrue(!new File("/data/local_neighbour/127.0.0.3/public").exists());
            assertTrue(dirs.isFinishing());
            assertEquals(dirs.getString(R.string.sharehost_offline), ShadowToast.getTextOfLatestToast());
            assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        } finally {
            // Stops strict again so a failed assertion does not leave it running for later tests.
            Phone.samba("stop", "strict");
        }
    }
}
