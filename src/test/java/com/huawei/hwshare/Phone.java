/*
 * Gathers the environment the app tests share. It resets static state by reflection, fakes a Wi-Fi
 * connection in Robolectric's shadows and runs the samba script as a child process. It also has
 * helpers that drive the main looper and read screens. Tests call reset or ready first, then build
 * activities, following each start with follow. They idle the main looper with idle or waitFor so
 * that posted work runs.
 */
package com.huawei.hwshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.huawei.hwshare.model.SharePreference;
import com.huawei.hwshare.service.NetShareCommand;
import com.huawei.hwshare.service.Scanner;
import com.huawei.hwshare.service.SystemEventReceiver;
import com.huawei.hwshare.ui.ShareManager;
import com.huawei.hwshare.utils.HwShareRunningState;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part of the tests: the phone's Wi-Fi, Samba and the loopers. */
public final class Phone {
    /**
     * Hosts stored with this BSSID are the ones the host list treats as on the current network.
     */
    public static final String BSSID = "02:00:00:00:00:01";

    private Phone() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the app's static state that would otherwise live on between tests. */
    public static void reset() throws Exception {
        // The helper class is reached by name and its private singleton nulled so a database
        // helper is not carried over into the next test's application.
        setStatic(Class.forName("com.huawei.hwshare.model.ShareDatabaseHelper"), "sInstance", null);
        setStatic(SystemEventReceiver.class, "mWifiConnected", false);
        setStatic(SystemEventReceiver.class, "mWifiStateNeverSet", true);
        Scanner.destroy();
        NetShareCommand.destroy();
        ShareManager.clearFolderStack();
        ShareManager.setCanAutoScan(true);
        HwShareRunningState.resetRunningState("test");
    }

    /** A user's phone on Wi-Fi, past the guide. */
    public static void ready() throws Exception {
        reset();
        wifi(true);
        guided();
    }

    /** Samba's main server, alone on loopback. */
    public static void sambaMain() throws Exception {
        samba("stop", "strict");
        samba("start", "main");
    }

    /** Marks the guide as seen, as its start button does. */
    public static void guided() {
        SharePreference.setMyVersion(app(), SharePreference.getCurrentVersion(app()));
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        // setAccessible lets these private static fields be written from outside their classes.
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Wi-Fi as the phone reports it: 127.0.0.2/24, gateway 127.0.0.254. */
    public static void wifi(boolean connected) {
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo d = new DhcpInfo();
        // The ints are the DhcpInfo forms of the addresses named in the comment above; netmask()
        // later replaces only the mask on this DhcpInfo.
        d.ipAddress = 0x0200007f;
        d.gateway = 0xfe00007f;
        d.netmask = 0x00ffffff;
        shadowOf(wm).setDhcpInfo(d);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setSSID("home");
        shadowOf(wm).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the TYPE_WIFI entry is replaced, and connected selects both the detailed and the
        // coarse state of the NetworkInfo built below.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(connected));
    }

    /** The Wi-Fi's subnet mask, as the DHCP server gave it. */
    public static void netmask(int netmask) {
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // Reads back the DhcpInfo that wifi() stored, so the addresses are kept and only the mask
        // changes; ServiceTest uses this to widen the scanned range.
        DhcpInfo d = wm.getDhcpInfo();
        d.netmask = netmask;
        shadowOf(wm).setDhcpInfo(d);
    }

    public static NetworkInfo networkInfo(boolean connected) {
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    public static void samba(String action, String name) throws Exception {
        // inheritIO sends the script's output to the test console; a non-zero exit status is
        // turned into an exception for the caller.
        Process p = new ProcessBuilder("bash", "samba/samba.sh", action, name).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("samba " + action + " " + name + " failed");
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; worker threads run meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 60 s of wall-clock time; the 50 ms sleep between rounds lets worker
        // threads progress while the main looper is idled each round.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** The dialog shown last. */
    public static android.app.AlertDialog dialog() {
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Starts the activity the app asked for last, as Android does. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Class<T> expected) throws Exception {
        // getNextStartedActivity consumes the intent, so each start can be followed once; a null
        // intent or another class fails with the intent in the message.
        Intent intent = shadowOf((android.app.Application) app()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + ", started " + intent);
        }
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The rows a list screen shows, as "title|info". */
    public static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.ViewGroup row = (android.view.ViewGroup) list.getChildAt(i);
            rows.add(((TextView) row.getChildAt(1)).getText() + "|" + ((TextView) row.getChildAt(2)).getText());
        }
        return rows;
    }
}
