/*
 * Drives HostListActivity against Samba on loopback: menu item 5 starts a scan, rows of the form
 * "name|ip" list the hosts, and a click on a row opens the host's shares in a
 * DirectoryListActivity. The static helpers scan(), open(), listed() and credentials() are shared
 * with ShareTest. The tests cover duplicate scans, a rotation during a scan, scanning without
 * Wi-Fi or DHCP info, and a host that refuses guests until valid credentials are entered.
 */
package com.huawei.hwshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.huawei.hwshare.model.Shares;
import com.huawei.hwshare.service.Scanner;
import com.huawei.hwshare.ui.ConnectConfigDialog;
import com.huawei.hwshare.ui.DirectoryListActivity;
import com.huawei.hwshare.ui.HostListActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Scan, open a host and refresh its shares, against Samba on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SmbHostTest {
    @BeforeClass
    public static void samba() throws Exception {
        Phone.sambaMain();
    }

    @Before
    public void setUp() throws Exception {
        Phone.ready();
    }

    static HostListActivity scan() throws Exception {
        HostListActivity activity = Robolectric.buildActivity(HostListActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(5);
        // After 600 ms of main-looper time the scan's ProgressDialog must be the current dialog;
        // the wait then ends only when the Scanner is idle and that same dialog is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        ProgressDialog waiting = (ProgressDialog) Phone.dialog();
        assertTrue(waiting != null);
        Phone.waitFor(() -> !Scanner.getInstance().isScannerBusy() && !waiting.isShowing());
        return activity;
    }

    static DirectoryListActivity open(HostListActivity activity, int row) throws Exception {
        Phone.rows(activity);
        ListView list = activity.getListView();
        // Waits for either result of the click: a started activity, followed into a
        // DirectoryListActivity, or a showing ConnectConfigDialog, for which open() returns null.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        Phone.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                || Phone.dialog() instanceof ConnectConfigDialog && Phone.dialog().isShowing());
        return shadowOf(activity).peekNextStartedActivity() == null ? null
                : Phone.follow(DirectoryListActivity.class);
    }

    static void listed(DirectoryListActivity dirs, String... rows) throws Exception {
        // Waits only on the row count, then compares names in order; the name is the text before
        // the first "|", so "public|…" gives "public".
        Phone.waitFor(() -> Phone.rows(dirs).size() == rows.length);
        assertEquals(Arrays.asList(rows), Phone.rows(dirs).stream().map(r -> r.split("\\|")[0]).toList());
    }

    private static int count(Uri uri) {
        // Counts every row the provider returns for the uri, with no selection.
        try (Cursor c = Phone.app().getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void scanFindsSambaOnceAndItsSharesOpenAnonymously() throws Exception {
        HostListActivity activity = scan();
        assertEquals(Arrays.asList("HWSHARE-MAIN|127.0.0.1"), Phone.rows(activity));
        // A second scan of the same network must not add a second ConnectHost row.
        scan();
        assertEquals(1, count(Shares.ConnectHost.CONTENT_URI));

        DirectoryListActivity dirs = open(activity, 0);
        listed(dirs, "private", "public");
        assertEquals("HWSHARE-MAIN", dirs.getTitle().toString());

        // Menu item 0 refreshes the share list; the rows stay the same and the refresh_success
        // toast follows.
        shadowOf(dirs).clickMenuItem(0);
        listed(dirs, "private", "public");
        Phone.waitFor(() -> dirs.getString(R.string.refresh_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(4, count(Shares.SharedInfo.CONTENT_URI));
    }

    @Test
    public void rotatingDuringAScanKeepsTheApp() throws Exception {
        Phone.netmask(0x0000feff); // a /23, so the scan outlasts the rotation
        ActivityController<HostListActivity> controller = Robolectric.buildActivity(HostListActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(5);
        Phone.waitFor(() -> Scanner.getInstance().isScannerBusy());
        // Recreates the activity while the Scanner is still busy; once the scan ends and the
        // looper idles, the new activity must still be running.
        controller.recreate();
        Phone.waitFor(() -> !Scanner.getInstance().isScannerBusy());
        Phone.idle();
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void scanWithoutWifiToastsWhy() throws Exception {
        Phone.wifi(false);
        HostListActivity activity = Robolectric.buildActivity(HostListActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(5);
        Phone.waitFor(() -> activity.getString(R.string.scan_later_wifi_disconnect)
                .equals(ShadowToast.getTextOfLatestToast()));

        // With Wi-Fi still off and the DHCP info cleared, the same menu item gives the
        // scan_later_general toast instead.
        shadowOf((WifiManager) Phone.app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(null);
        shadowOf(activity).clickMenuItem(5);
        Phone.waitFor(() -> activity.getString(R.string.scan_later_general)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    static void credentials(String user, String password) {
        // The current dialog must be a showing AlertDialog holding username_edit and
        // password_edit; the positive button submits them and the looper is idled after it.
        AlertDialog dialog = (AlertDialog) Phone.dialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.username_edit)).setText(user);
        ((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    @Test
    public void hostRefusingGuestsAsksForUser() throws Exception {
        ContentValues v = new ContentValues();
        v.put("ip", "127.0.0.3");
        v.put("port", 445);
        v.put("bssid", Phone.BSSID);
        v.put("visible", 1);
        // The host is stored as anonymous, so the first open tries guest access against Samba
        // started in "strict" mode.
        v.put("enable_anonymous", 1);
        Phone.app().getContentResolver().insert(Shares.ConnectHost.CONTENT_URI, v);
        Phone.samba("start", "strict");
        try {
            HostListActivity activity = Robolectric.buildActivity(HostListActivity.class).setup().get();
            // Guest access is refused, so open() returns null with a ConnectConfigDialog showing
            // and the anonymous_access_fail toast.
            assertEquals(null, open(activity, 0));
            assertEquals(activity.getString(R.string.anonymous_access_fail), ShadowToast.getTextOfLatestToast());

            AlertDialog asked = Phone.dialog();
            credentials("hwuser", "wrong");
            Phone.waitFor(() -> Phone.dialog() != asked);
            assertEquals(activity.getString(R.string.error_username_password), ShadowToast.getTextOfLatestToast());

            credentials("hwuser", "hwpass1");
            Phone.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            listed(Phone.follow(DirectoryListActivity.class), "public");
            assertFalse(activity.isFinishing());
        } finally {
            // Stops the "strict" Samba even when an assertion fails, so later tests do not find it
            // running.
            Phone.samba("stop", "strict");
        }
    }
}
