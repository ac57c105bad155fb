/*
 * Drives the share screens under Robolectric, with NetShareDaemon bound anew before each test and
 * closed after it. shares() stores one host row in the ConnectHost provider, builds
 * HostListActivity and opens its first row through SmbHostTest.open, which gives a
 * DirectoryListActivity. click() and SmbHostTest.listed() then act on rows of the form "name|…".
 * Results are read from the SharedInfo provider through shareColumn(), from toasts, from started
 * intents and from the folder the daemon copies a share into.
 */
package com.huawei.hwshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.huawei.hwshare.model.Shares;
import com.huawei.hwshare.ui.DirectoryListActivity;
import com.huawei.hwshare.ui.HostListActivity;

import netshare.NetShareDaemon;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Mount, browse, play and refresh inside a share, and the unmounts, through the netshare stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    static final File PUBLIC = new File("/data/local_neighbour/127.0.0.1/public");

    @BeforeClass
    public static void samba() throws Exception {
        Phone.sambaMain();
    }

    @Before
    public void setUp() throws Exception {
        Phone.ready();
        // start() deletes any socket file left at SOCKET before binding, and stop() in tearDown
        // closes the server and every client connection, so each test talks to a fresh daemon.
        NetShareDaemon.start();
    }

    @After
    public void tearDown() throws Exception {
        NetShareDaemon.stop();
    }

    /** The host list with one host, and its share list opened by a click. */
    static DirectoryListActivity shares(String ip, String user, String password) throws Exception {
        ContentValues v = new ContentValues();
        v.put("ip", ip);
        v.put("port", 445);
        v.put("bssid", Phone.BSSID);
        v.put("visible", 1);
        v.put("enable_anonymous", user == null ? 1 : 0);
        v.put("username", user);
        v.put("password", password);
        Phone.app().getContentResolver().insert(Shares.ConnectHost.CONTENT_URI, v);
        HostListActivity hosts = Robolectric.buildActivity(HostListActivity.class).setup().get();
        // Row 0 is the only host stored here; open() returns null when a ConnectConfigDialog shows
        // instead of a started activity.
        return SmbHostTest.open(hosts, 0);
    }

    /** Clicks the row with this name and waits for the screen to settle. */
    static void click(DirectoryListActivity dirs, String name) throws Exception {
        List<String> rows = Phone.rows(dirs);
        ListView list = dirs.getListView();
        for (int i = 0; i < rows.size(); i++) {
            // Matching on name plus "|" keeps "movie" from matching a "movies|…" row; the row
            // index serves as both position and id.
            if (rows.get(i).startsWith(name + "|")) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        // No row matched; the message lists the rows that were on screen.
        throw new AssertionError(name + " not in " + rows);
    }

    static String shareColumn(String share, String column) {
        // Every column comes back as a string, so state is compared with "1" or "0"; a row for the
        // share must exist before the first moveToFirst() and getString() are reached.
        try (Cursor c = Phone.app().getContentResolver().query(Shares.SharedInfo.CONTENT_URI,
                new String[] {column}, "sharedir = ?", new String[] {share}, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    /**
     * Opens the anonymous host, waits for its two shares, enters "public" and waits for its three
     * entries, so callers start at the top of the mounted share.
     */
    static DirectoryListActivity mountedPublic() throws Exception {
        DirectoryListActivity dirs = shares("127.0.0.1", null, null);
        SmbHostTest.listed(dirs, "private", "public");
        click(dirs, "public");
        SmbHostTest.listed(dirs, "movies", "clip.mp4", "film.avi");
        return dirs;
    }

    @Test
    public void openBrowsePlayAndRefreshAShare() throws Exception {
        DirectoryListActivity dirs = mountedPublic();
        assertEquals("/public", dirs.getTitle().toString());
        // A mounted share has state "1", localdir equal to PUBLIC and a last_access_time above
        // zero.
        assertEquals("1", shareColumn("public", "state"));
        assertEquals(PUBLIC.getPath(), shareColumn("public", "localdir"));
        assertTrue(Long.parseLong(shareColumn("public", "last_access_time")) > 0);

        click(dirs, "movies");
        shadowOf(dirs).clickMenuItem(android.R.id.home); // ignored while the listing runs
        SmbHostTest.listed(dirs, "series.mkv");
        assertEquals("/public/movies", dirs.getTitle().toString());
        dirs.onBackPressed();
        SmbHostTest.listed(dirs, "movies", "clip.mp4", "film.avi");

        click(dirs, "clip.mp4");
        Intent play = shadowOf((Application) Phone.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(Uri.fromFile(new File(PUBLIC, "clip.mp4")), play.getData());
        assertEquals("video/mp4", play.getType());
        // From here Robolectric only starts activities that some registered activity resolves, so
        // the film.avi click has no viewer to start and the test expects the open_movie_fail
        // toast.
        shadowOf((Application) Phone.app()).checkActivities(true);
        click(dirs, "film.avi");
        assertEquals(dirs.getString(R.string.open_movie_fail), ShadowToast.getTextOfLatestToast());

        // Writes a one-byte file straight into the mounted folder; after menu item 0 the listing
        // holds it between "movies" and "clip.mp4".
        Files.write(new File(PUBLIC, "added.mp4").toPath(), new byte[] {1});
        shadowOf(dirs).clickMenuItem(0);
        SmbHostTest.listed(dirs, "movies", "added.mp4", "clip.mp4", "film.avi");
        assertEquals(dirs.getString(R.string.refresh_success), ShadowToast.getTextOfLatestToast());

        // At the top of the share, home goes back up to the host's share list, and back from there
        // finishes the activity.
        shadowOf(dirs).clickMenuItem(android.R.id.home);
        SmbHostTest.listed(dirs, "private", "public");
        dirs.onBackPressed();
        assertTrue(dirs.isFinishing());
    }

    @Test
    public void privateShareAsksForUserUntilItMounts() throws Exception {
        DirectoryListActivity dirs = shares("127.0.0.1", null, null);
        SmbHostTest.listed(dirs, "private", "public");
        click(dirs, "private");
        // Opening "private" anonymously makes the app show a dialog and the
        // error_username_password toast.
        Phone.waitFor(() -> Phone.dialog() != null && Phone.dialog().isShowing());
        assertEquals(dirs.getString(R.string.error_username_password), ShadowToast.getTextOfLatestToast());

        // a comma in the user name adds no mount option
        SmbHostTest.credentials("hwuser,x", "hwpass1");
        // NetShareDaemon splits mount options on commas; the test expects this user name to end in
        // mount_service_error, with the share's state still "0".
        Phone.waitFor(() -> dirs.getString(R.string.mount_service_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", shareColumn("private", "state"));
        ContentValues noUser = new ContentValues();
        noUser.putNull("username");
        // Clears the username of every stored host, so the next click on "private" asks for a user
        // again.
        Phone.app().getContentResolver().update(Shares.ConnectHost.CONTENT_URI, noUser, null, null);
        click(dirs, "private");
        Phone.waitFor(() -> dirs.getString(R.string.error_username_password).equals(ShadowToast.getTextOfLatestToast()));

        android.app.AlertDialog asked = Phone.dialog();
        // The toast is reset so that the later check sees only the toast caused by the wrong
        // password.
        ShadowToast.reset();
        SmbHostTest.credentials("hwuser", "wrong");
        // The wrong password ends once a dialog other than the one captured before is current.
        Phone.waitFor(() -> Phone.dialog() != asked);
        assertEquals(dirs.getString(R.string.error_username_password), ShadowToast.getTextOfLatestToast());

        SmbHostTest.credentials("hwuser", "hwpass1");
        SmbHostTest.listed(dirs, "secret.mp4");
    }

    @Test
    public void withoutDaemonMountToastsTheService() throws Exception {
        DirectoryListActivity dirs = shares("127.0.0.1", null, null);
        SmbHostTest.listed(dirs, "private", "public");
        // The daemon stops after the share list was read, so only the mount fails, and PUBLIC is
        // never created.
        NetShareDaemon.stop();
        click(dirs, "public");
        Phone.waitFor(() -> dirs.getString(R.string.mount_service_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PUBLIC.exists());
    }

    @Test
    public void deleteAndRescanUnmount() throws Exception {
        mountedPublic().finish();
        HostListActivity hosts = Robolectric.buildActivity(HostListActivity.class).setup().get();
        // Menu item 5 on the host list, with a share mounted, removes the copy: state goes back to
        // "0" and localdir to "".
        shadowOf(hosts).clickMenuItem(5);
        Phone.waitFor(() -> !PUBLIC.exists());
        assertEquals("0", shareColumn("public", "state"));
        assertEquals("", shareColumn("public", "localdir"));

        Phone.reset();
        // Clears every stored host so that mountedPublic() again finds a single host at row 0.
        Phone.app().getContentResolver().delete(Shares.ConnectHost.CONTENT_URI, null, null);
        mountedPublic().finish();
        hosts = Robolectric.buildActivity(HostListActivity.class).setup().get();
        ListView list = hosts.getListView();
        Phone.rows(hosts);
        list.showContextMenuForChild(list.getChildAt(0));
        // Item 2 of the host row's context menu also unmounts "public".
        shadowOf(Phone.dialog()).clickOnItem(2);
        Phone.waitFor(() -> !PUBLIC.exists());
    }
}
