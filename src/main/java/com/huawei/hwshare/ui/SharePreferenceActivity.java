/*
 * Shows the preference screen built from R.xml.share_preference, with an action-bar up arrow that
 * closes it. onStart and onStop raise and lower the shared HwShareRunningState count, so the two
 * calls must stay paired for isAnyActivityShowed to be right.
 */
package com.huawei.hwshare.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;

import com.huawei.hwshare.R;
import com.huawei.hwshare.utils.HwShareRunningState;

public class SharePreferenceActivity extends PreferenceActivity {

    private static final String TAG = "HwShare/Preference";

    @Override
    protected void onCreate(Bundle icicle) {
        Log.v(TAG, getClass().getName() + " onCreate");
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.share_preference);
        // Turns on the home arrow; onOptionsItemSelected handles its click.
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onStart() {
        Log.v(TAG, getClass().getName() + " onStart");
        super.onStart();
        // The count is raised in onStart, not onCreate, so that it tracks visibility and matches
        // the decrement in onStop.
        HwShareRunningState.setRunningState(this.getClass().getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.v(TAG, getClass().getName() + " onStop");
        super.onStop();
        HwShareRunningState.unsetRunningState(this.getClass().getSimpleName());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = false;
        switch (item.getItemId()) {
        // The home id finishes the activity and reports the item as consumed. Any other id returns
        // false so that default handling still runs.
        case android.R.id.home:
            finish();
            toReturn = true;
            break;
        default:
            toReturn = false;
            break;
        }

        return toReturn;
    }
}
