/*
 * Tests the host list screen against rows written straight through the content provider. It covers
 * which hosts are shown, the connect-settings, rename and delete items of the long-press menu, and
 * the pruning done on ACTION_BOOT_COMPLETED. Each test starts from Phone.ready, so static state is
 * cleared, Wi-Fi reports Phone.BSSID and the guide is skipped. Assertions read the screen through
 * Phone.rows and the tables through the column helper.
 */
package com.huawei.hwshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.hwshare.model.Shares;
import com.huawei.hwshare.ui.HostListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The stored hosts, their context menu and the boot prune. */
@RunWith(RobolectricTestRunner.class)
public class HostListTest {
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        Phone.ready();
        mResolver = Phone.app().getContentResolver();
    }

    /**
     * Inserts a host whose host_name is "NAME-" plus its ip, on port 445, and returns its row URI
     * so later queries and updates can target just that host.
     */
    static Uri host(String alias, String ip, String bssid, int visible, String username) {
        ContentValues v = new ContentValues();
        v.put("host_name", "NAME-" + ip);
        v.put("alias_name", alias);
        v.put("ip", ip);
        v.put("port", 445);
        v.put("bssid", bssid);
        v.put("visible", visible);
        v.put("username", username);
        return Phone.app().getContentResolver().insert(Shares.ConnectHost.CONTENT_URI, v);
    }

    /**
     * Reads one column ordered by _id; with a row URI the provider limits the result to that row.
     * Values come back as strings, so integer columns compare as e.g. "0".
     */
    private List<String> column(Uri uri, String column, String where) {
        List<String> values = new ArrayList<String>();
        try (Cursor c = mResolver.query(uri, new String[] {column}, where, null, "_id")) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /** Long-presses a row and picks an item of its context menu. */
    private void contextMenu(HostListActivity activity, int row, int item) {
        // Called only for its layout pass; without it the list has no child views to long-press.
        Phone.rows(activity);
        ListView list = activity.getListView();
        list.showContextMenuForChild(list.getChildAt(row));
        shadowOf((AlertDialog) Phone.dialog()).clickOnItem(item);
    }

    @Test
    public void listsVisibleHostsOfCurrentNetworkOrEmptyTip() throws Exception {
        // With no hosts stored, the empty tip is visible with the no-host text.
        HostListActivity empty = Robolectric.buildActivity(HostListActivity.class).setup().get();
        TextView tip = empty.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(empty.getString(R.string.no_share_host_found), tip.getText().toString());

        host("nas", "127.0.0.1", Phone.BSSID, 1, null);
        host("", "127.0.0.9", Phone.BSSID, 1, null);
        host("away", "127.0.0.5", "02:00:00:00:00:99", 1, null);
        host("gone", "127.0.0.6", Phone.BSSID, 0, null);
        HostListActivity list = Robolectric.buildActivity(HostListActivity.class).setup().get();
        assertEquals(Arrays.asList("nas|127.0.0.1", "NAME-127.0.0.9|127.0.0.9"), Phone.rows(list));
    }

    @Test
    public void connectSettingsStoreDomainUserAndPassword() throws Exception {
        Uri uri = host("nas", "127.0.0.1", Phone.BSSID, 1, null);
        HostListActivity activity = Robolectric.buildActivity(HostListActivity.class).setup().get();
        contextMenu(activity, 0, 0);
        AlertDialog dialog = (AlertDialog) Phone.dialog();
        dialog.findViewById(R.id.domain_check).performClick();
        ((EditText) dialog.findViewById(R.id.domain_edit)).setText("WORKGROUP");
        EditText user = dialog.findViewById(R.id.username_edit);
        user.requestFocus();
        user.setText("ad");
        // The text typed into the focused user field reads back as the default user name string,
        // and the password field drops the space and comma ("pa ss,1" becomes "pass1") with a
        // toast; after OK the row holds WORKGROUP, administrator and pass1.
        assertEquals(activity.getString(R.string.default_usename), user.getText().toString());
        EditText password = dialog.findViewById(R.id.password_edit);
        password.requestFocus();
        password.setText("pa ss,1");
        assertEquals("pass1", password.getText().toString());
        assertEquals(activity.getString(R.string.unspport_password), ShadowToast.getTextOfLatestToast());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();

        assertEquals(Arrays.asList("WORKGROUP"), column(uri, "domain", null));
        assertEquals(Arrays.asList("administrator"), column(uri, "username", null));
        assertEquals(Arrays.asList("pass1"), column(uri, "password", null));
    }

    private void rename(HostListActivity activity, int row, String name) {
        contextMenu(activity, row, 1);
        AlertDialog dialog = (AlertDialog) Phone.dialog();
        ((EditText) dialog.findViewById(R.id.share_host_rename_edit)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
    }

    @Test
    public void renameShowsNewNameAndRefusesEmptyOrUsedNames() throws Exception {
        host("nas", "127.0.0.1", Phone.BSSID, 1, null);
        host("box", "127.0.0.9", Phone.BSSID, 1, null);
        HostListActivity activity = Robolectric.buildActivity(HostListActivity.class).setup().get();

        // A blank name is refused with a toast, and names equal to the other host's ip, host_name
        // or alias are each refused too, leaving row 0 as "nas"; only the unused "media" is
        // applied.
        rename(activity, 0, "  ");
        assertEquals(activity.getString(R.string.host_name_no_empty), ShadowToast.getTextOfLatestToast());
        rename(activity, 0, "127.0.0.9");
        rename(activity, 0, "NAME-127.0.0.9");
        rename(activity, 0, "box");
        assertEquals(Arrays.asList("nas|127.0.0.1", "box|127.0.0.9"), Phone.rows(activity));

        rename(activity, 0, "media");
        assertEquals(Arrays.asList("media|127.0.0.1", "box|127.0.0.9"), Phone.rows(activity));
    }

    @Test
    public void deleteRemovesHostAndItsShares() throws Exception {
        host("nas", "127.0.0.1", Phone.BSSID, 1, null);
        Uri box = host("box", "127.0.0.9", Phone.BSSID, 1, null);
        ContentValues dir = new ContentValues();
        dir.put("host_id", box.getLastPathSegment());
        dir.put("sharedir", "public");
        mResolver.insert(Shares.SharedInfo.CONTENT_URI, dir);
        HostListActivity activity = Robolectric.buildActivity(HostListActivity.class).setup().get();

        // Item 2 on row 1 deletes "box" together with its shared_info row; the list updates only
        // later, so the test waits until one row is left.
        contextMenu(activity, 1, 2);
        Phone.waitFor(() -> Phone.rows(activity).size() == 1);
        assertEquals(Arrays.asList("nas|127.0.0.1"), Phone.rows(activity));
        assertEquals(Arrays.asList("nas"), column(Shares.ConnectHost.CONTENT_URI, "alias_name", null));
        assertTrue(column(Shares.SharedInfo.CONTENT_URI, "_id", null).isEmpty());
    }

    @Test
    public void bootPrunesHostsAndShares() throws Exception {
        // On boot, the host with an empty username is removed. The "bob" host is kept, but its
        // check_time 2 and its visible flag drop to 0. The share whose host_id 999 has no host is
        // dropped, and the kept share's localdir and state are cleared.
        host("anonymous", "127.0.0.1", Phone.BSSID, 1, "");
        Uri kept = host("user", "127.0.0.9", Phone.BSSID, 1, "bob");
        ContentValues v = new ContentValues();
        v.put("check_time", 2);
        mResolver.update(kept, v, null, null);
        ContentValues dir = new ContentValues();
        dir.put("host_id", kept.getLastPathSegment());
        dir.put("sharedir", "public");
        dir.put("localdir", "/data/local_neighbour/127.0.0.9/public");
        dir.put("state", 1);
        mResolver.insert(Shares.SharedInfo.CONTENT_URI, dir);
        dir.put("host_id", 999);
        mResolver.insert(Shares.SharedInfo.CONTENT_URI, dir);

        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.idle();

        assertEquals(Arrays.asList("user"), column(Shares.ConnectHost.CONTENT_URI, "alias_name", null));
        assertEquals(Arrays.asList("0"), column(kept, "check_time", null));
        assertEquals(Arrays.asList("0"), column(kept, "visible", null));
        assertEquals(Arrays.asList(kept.getLastPathSegment()), column(Shares.SharedInfo.CONTENT_URI, "host_id", null));
        assertEquals(Arrays.asList(""), column(Shares.SharedInfo.CONTENT_URI, "localdir", null));
        assertEquals(Arrays.asList("0"), column(Shares.SharedInfo.CONTENT_URI, "state", null));
    }

    @Test
    public void bootKeepsTheThousandNewestHosts() throws Exception {
        // last_connect_time falls by one per index from 5000, so boot keeps the 1000 newest hosts:
        // h1000 (4000) and h1001 (3999) go, and h999 (4001) stays.
        for (int i = 0; i < 1002; i++) {
            ContentValues v = new ContentValues();
            v.put("username", "bob");
            v.put("alias_name", "h" + i);
            v.put("last_connect_time", 5000 - i);
            mResolver.insert(Shares.ConnectHost.CONTENT_URI, v);
        }
        Phone.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.idle();
        List<String> left = column(Shares.ConnectHost.CONTENT_URI, "alias_name", null);
        assertEquals(1000, left.size());
        assertTrue(!left.contains("h1001") && !left.contains("h1000") && left.contains("h999"));
    }
}
