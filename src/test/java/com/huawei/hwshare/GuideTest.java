/*
 * Tests the first-run guide, the help entry that reopens it, and the settings screen, each
 * starting from a reset phone on Wi-Fi. Screens are reached as a user would reach them: menu items
 * are clicked by id on HostListActivity. The activity that was started is then built with
 * Phone.follow, which fails if a different activity was requested.
 */
package com.huawei.hwshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.huawei.hwshare.ui.GuideActivity;
import com.huawei.hwshare.ui.HostListActivity;
import com.huawei.hwshare.ui.HwShareActivity;
import com.huawei.hwshare.ui.SharePreferenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Launch, guide, help and settings. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    /**
     * Unlike the other suites, setUp does not mark the guide as seen, so launching HwShareActivity
     * here leads to the guide.
     */
    @Before
    public void setUp() throws Exception {
        Phone.reset();
        Phone.wifi(true);
    }

    @Test
    public void firstLaunchShowsGuideWhoseLastButtonOpensHostList() throws Exception {
        Robolectric.buildActivity(HwShareActivity.class).setup();
        GuideActivity guide = Phone.follow(GuideActivity.class);

        ViewPager pager = guide.findViewById(com.huawei.hwshare.R.id.guide_pages);
        ViewGroup dots = guide.findViewById(com.huawei.hwshare.R.id.cycle_points_group);
        // The pager and the row of dots both have three entries; after jumping to the last page
        // without animation and idling the looper, the third dot shows its current-page drawable
        // and the first is back to normal.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        pager.setCurrentItem(2, false);
        Phone.idle();
        assertEquals(com.huawei.hwshare.R.drawable.icon_navi_current_3,
                shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());
        assertEquals(com.huawei.hwshare.R.drawable.icon_navi_normal,
                shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());

        View start = pager.findViewById(com.huawei.hwshare.R.id.btn_start_app);
        assertEquals(View.VISIBLE, start.getVisibility());
        // Start finishes the guide and opens the host list; a second launch then goes straight to
        // the host list, which shows the guide was recorded as seen.
        start.performClick();
        assertTrue(guide.isFinishing());
        Phone.follow(HostListActivity.class);

        Robolectric.buildActivity(HwShareActivity.class).setup();
        Phone.follow(HostListActivity.class);
    }

    @Test
    public void helpOpensGuideWithoutStartButtonAndUpClosesIt() throws Exception {
        // Marks the guide as seen so HostListActivity opens directly; opened from help (item 4),
        // the guide's last page keeps the start button INVISIBLE, and the home item finishes it.
        Phone.guided();
        HostListActivity hosts = Robolectric.buildActivity(HostListActivity.class).setup().get();
        shadowOf(hosts).clickMenuItem(4);
        GuideActivity guide = Phone.follow(GuideActivity.class);
        ViewPager pager = guide.findViewById(com.huawei.hwshare.R.id.guide_pages);
        pager.setCurrentItem(2, false);
        Phone.idle();
        assertEquals(View.INVISIBLE, pager.findViewById(com.huawei.hwshare.R.id.btn_start_app).getVisibility());
        shadowOf(guide).clickMenuItem(android.R.id.home);
        assertTrue(guide.isFinishing());
    }

    @Test
    public void settingsStoreAutoScan() throws Exception {
        Phone.guided();
        HostListActivity hosts = Robolectric.buildActivity(HostListActivity.class).setup().get();
        shadowOf(hosts).clickMenuItem(3);
        SharePreferenceActivity prefs = Phone.follow(SharePreferenceActivity.class);
        ListView list = prefs.getListView();
        // The preference list has no window in the test, so it is measured and laid out by hand to
        // create its row views; the getBoolean default is true, so reading false proves the click
        // stored the switched-off value.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(prefs)
                .getBoolean("pref_key_enable_auto_scan", true));
    }
}
