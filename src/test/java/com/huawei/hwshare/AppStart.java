/*
 * Drives the app's first run end to end under Robolectric against a running NetShareDaemon,
 * printing each screen's title and list rows instead of asserting anything. It resolves the
 * launcher activity from the package manager and follows the started GuideActivity. It then jumps
 * to the guide's last page and clicks start. On HostListActivity it clicks menu item 5 and waits
 * until the scanner is idle with at least one row listed.
 */
package com.huawei.hwshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.huawei.hwshare.service.Scanner;
import com.huawei.hwshare.ui.GuideActivity;
import com.huawei.hwshare.ui.HostListActivity;

import netshare.NetShareDaemon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not a test: Android starts the app from its launcher entry on the
 * emulated Wi-Fi, a new user goes through the guide and scans; each screen is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * For list screens it also prints the rows read by Phone.rows and, when it is visible, the
     * empty tip's text.
     */
    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        if (screen instanceof ListActivity) {
            for (String row : Phone.rows(screen)) {
                System.out.println("   " + row);
            }
            TextView empty = screen.findViewById(R.id.empty);
            if (empty.getVisibility() == View.VISIBLE) {
                System.out.println("   " + empty.getText());
            }
        }
    }

    @Test
    public void start() throws Exception {
        NetShareDaemon.start();
        Phone.wifi(true);
        Intent launch = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
        // The activity class is loaded by the name in the launch intent, so the run starts
        // whatever the manifest declares as the launcher entry.
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
        GuideActivity guide = Phone.follow(GuideActivity.class);
        print(guide);
        android.support.v4.view.ViewPager pages = guide.findViewById(R.id.guide_pages);
        pages.setCurrentItem(2, false);
        Phone.idle();
        pages.findViewById(R.id.btn_start_app).performClick();
        HostListActivity hosts = Phone.follow(HostListActivity.class);
        print(hosts);
        shadowOf(hosts).clickMenuItem(5);
        // Requires both an idle scanner and a non-empty list, so the wait does not end on the
        // empty list shown before any scan result is stored.
        Phone.waitFor(() -> !Scanner.getInstance().isScannerBusy() && Phone.rows(hosts).size() > 0);
        print(hosts);
        NetShareDaemon.stop();
    }
}
