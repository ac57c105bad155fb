/*
 * Shows a three-page swipe guide with a row of dot indicators under the pages. The adapter hands
 * out page views that onCreate inflated once, and the page listener moves the highlighted dot to
 * the selected page. In normal mode the last page's start button records the guide as seen, sets
 * the start mode to the host list, opens HostListActivity and closes the guide. In help mode,
 * chosen by a boolean intent extra, that button is hidden and the action bar's up arrow just
 * closes the guide.
 */
package com.huawei.hwshare.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.huawei.hwshare.HwShare;
import com.huawei.hwshare.R;
import com.huawei.hwshare.model.SharePreference;
import com.huawei.hwshare.utils.HwShareRunningState;

import java.util.ArrayList;

public class GuideActivity extends Activity {
    private Context mContext;

    private ViewPager mViewPager;
    private ArrayList<View> mPageViews;
    private ImageView[] mImageViews;
    private ViewGroup mMainViews;
    private ViewGroup mViewPoints;
    /**
     * Set from the HELP_MENU_EXTRA intent extra. It decides whether the last page offers a start
     * button or the action bar offers an up arrow.
     */
    private boolean mIsHelpMode = false;

    private static final int TOTAL_PAGES_NUM = 3;
    /**
     * Index 2, the page whose layout holds the start button.
     */
    private static final int LAST_PAGE_INDEX = TOTAL_PAGES_NUM - 1;

    public static final String HELP_MENU_EXTRA = "HelpMenuExtra";
    private static final String TAG = "HwShare/Guide";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, getClass().getName() + " onCreate");
        super.onCreate(savedInstanceState);

        mContext = this;

        Intent it = getIntent();
        // A missing intent or a missing extra leaves normal guide mode.
        if (it != null && it.getBooleanExtra(HELP_MENU_EXTRA, false)) {
            mIsHelpMode = true;
        }

        LayoutInflater inflater = getLayoutInflater();
        mPageViews = new ArrayList<View>(TOTAL_PAGES_NUM);
        mPageViews.add(inflater.inflate(R.layout.share_guide_page1, null));
        mPageViews.add(inflater.inflate(R.layout.share_guide_page2, null));
        mPageViews.add(inflater.inflate(R.layout.share_guide_page3, null));
        // One dot per page, so three dots.
        mImageViews = new ImageView[mPageViews.size()];

        mMainViews = (ViewGroup) inflater.inflate(R.layout.share_guide_activity, null);
        mViewPager = (ViewPager) mMainViews.findViewById(R.id.guide_pages);// ViewPager
        mViewPoints = (ViewGroup) mMainViews.findViewById(R.id.cycle_points_group);

        // add cycle points
        for (int i = 0; i < mImageViews.length; i++) {
            ImageView imageView = new ImageView(mContext); // create cycle point
            // set the cycle point layout parameters
            imageView.setLayoutParams(new ViewGroup.LayoutParams((int) (40 * HwShareActivity.getShowRate()),
                    (int) (40 * HwShareActivity.getShowRate())));
            // set the cycle point padding
            imageView.setPadding((int) (40 * HwShareActivity.getShowRate()), 0,
                    (int) (40 * HwShareActivity.getShowRate()), 0);
            // set current view
            if (i == 0) {
                // The first dot starts highlighted because the pager opens on page 0.
                imageView.setBackgroundResource(R.drawable.icon_navi_current_1);
            } else {
                imageView.setBackgroundResource(R.drawable.icon_navi_normal);
            }
            mImageViews[i] = imageView;
            mViewPoints.addView(mImageViews[i]);
        }

        // add guide views to ViewPager
        setContentView(mMainViews);
        mViewPager.setAdapter(new GuidePagerAdapter());
        mViewPager.setOnPageChangeListener(new GuidePageChangeListener());

        if (mIsHelpMode) {
            // The up arrow reaches onOptionsItemSelected as android.R.id.home, which finishes the
            // activity.
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onStart() {
        Log.v(TAG, getClass().getName() + " onStart");
        super.onStart();

        // Marks this screen as running while it is visible; onStop clears the same key.
        HwShareRunningState.setRunningState(getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        Log.v(TAG, getClass().getName() + " onStop");
        super.onStop();

        HwShareRunningState.unsetRunningState(getClass().getSimpleName());
    }

    class GuidePagerAdapter extends PagerAdapter {

        /**
         * Removes the same view that instantiateItem added, so each page view is reused rather
         * than rebuilt.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            // remove the page view from container
            ((ViewPager) container).removeView(mPageViews.get(position));
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public int getCount() {
            return mPageViews.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // add the page view to container
            ((ViewPager) container).addView(mPageViews.get(position));
            // if the page is last page, add button listener
            if (position == LAST_PAGE_INDEX) {
                // The lookup runs on the container after the page has been added, so it finds the
                // button inside the last page's layout.
                Button btn = (Button) (container.findViewById(R.id.btn_start_app));
                if (mIsHelpMode) {
                    // INVISIBLE still keeps the button's space, so the page layout does not shift.
                    btn.setVisibility(View.INVISIBLE);
                } else {
                    btn.setOnClickListener(mStartButtonOnClickListener);
                }
            }
            return mPageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so an identity check is enough.
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved; the pages always come from mPageViews.
            return null;
        }

        @Override
        public void startUpdate(View container) {

        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

    }

    class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int pos) {

        }

        @Override
        public void onPageScrolled(int pos, float postionOffset, int positionOffSetPx) {
            Log.d(TAG, "onPageScrolled position:" + pos + ", positionOffset" + postionOffset
                    + ", positionOffsetPixels" + positionOffSetPx);
        }

        @Override
        //when user slide the active point changed
        public void onPageSelected(int position) {
            // Exactly one dot, the selected one, gets its page-specific highlighted drawable; all
            // others go back to the normal one.
            for (int i = 0; i < mImageViews.length; i++) {
                if (i == position) {
                    mImageViews[i].setBackgroundResource(getNaviIconIdByPosition(position));

                } else {
                    mImageViews[i].setBackgroundResource(R.drawable.icon_navi_normal);
                }
            }
        }

        /**
         * Positions 0, 1 and 2 each map to their own highlighted icon; any other position gets the
         * normal icon.
         */
        private int getNaviIconIdByPosition(int pos) {
            int naviIconId = R.drawable.icon_navi_normal;

            switch (pos) {
                case 0:
                    naviIconId = R.drawable.icon_navi_current_1;
                    break;
                case 1:
                    naviIconId = R.drawable.icon_navi_current_2;
                    break;
                case 2:
                    naviIconId = R.drawable.icon_navi_current_3;
                    break;
                default:
                    break;
            }

            return naviIconId;
        }
    };

    /**
     * Stores the current version only when it is newer than the stored one. For example, current 3
     * and stored 2 stores 3, while equal values write nothing. Either way the start mode becomes
     * the host list.
     */
    private void setGuided() {
        int curVer = SharePreference.getCurrentVersion(getApplicationContext());
        int myVer = SharePreference.getMyVersion(getApplicationContext());

        if (curVer > myVer) {
            Log.d(TAG, "Guide finished, set version from " + myVer + " to " + curVer);
            SharePreference.setMyVersion(getApplicationContext(), curVer);
        }

        HwShare.setStartMode(HwShare.START_FROM_SHARE_HOST_ACTIVITY);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns false for items not handled here, as the Activity menu contract expects.
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                ret = false;
                break;
        }

        return ret;
    }

    private View.OnClickListener mStartButtonOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The guide state is saved before leaving. finish takes the guide off the back stack,
            // so Back from the host list does not return to it.
            setGuided();

            Intent intent = new Intent(mContext, HostListActivity.class);
            startActivity(intent);
            finish();
        }
    };
}
