/*
 * Application subclass that publishes its instance through a static accessor and uses the current
 * and stored version numbers from SharePreference to choose a start mode and to switch auto scan
 * on after an upgrade. Only initStartMode writes the stored version, so the check in onCreate
 * keeps seeing the older value until initStartMode has run.
 */
package com.huawei.hwshare;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.huawei.hwshare.model.SharePreference;

public class HwShare extends Application {
    public static final String TAG = "HwShare";

    /*
     * define start mode
     */
    public static final int START_FROM_GUIDE = 1;
    public static final int START_FROM_SHARE_HOST_ACTIVITY = 2;

    private static HwShare sHwShare = null;

    /**
     * Stays START_FROM_SHARE_HOST_ACTIVITY until initStartMode or setStartMode changes it.
     */
    private static int startMode = START_FROM_SHARE_HOST_ACTIVITY;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.v(TAG, "HwShare started");
        if (sHwShare == null) {
            sHwShare = this;
        }
        initDefaultPreference();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        if (sHwShare != null) {
            sHwShare = null;
        }
    }

    public static int getStartMode() {
    	return HwShare.startMode;
    }

    public static void setStartMode(int mode) {
    	HwShare.startMode = mode;
    }

    public static synchronized HwShare getApplication() {
        return sHwShare;
    }

    /**
     * check start mode
     */
    public static void initStartMode(Context context) {
        int currentVersion = SharePreference.getCurrentVersion(context);
        int lastVersion = SharePreference.getMyVersion(context);
        Log.d(TAG, "initStartMode, currentVersion:" + currentVersion +
                ", lastVersion:" + lastVersion);
        // E.g. current 3, stored 2: guide mode is chosen and 3 is stored, so the next call
        // compares 3 with 3 and picks the host activity.
        if (currentVersion > lastVersion) {
            startMode = START_FROM_GUIDE;
            SharePreference.setMyVersion(context, currentVersion);
        } else {
            startMode = START_FROM_SHARE_HOST_ACTIVITY;
        }
    }


    private void initDefaultPreference() {
        int currentVersion = SharePreference.getCurrentVersion(getApplicationContext());
        int lastVersion = SharePreference.getMyVersion(getApplicationContext());
        // Only turns auto scan on and leaves the stored version untouched, so it repeats at each
        // start until initStartMode records the new version.
        if (currentVersion > lastVersion) {
            Log.d(TAG, "set default Preference, currentVersion:" + currentVersion +
                    ", lastVersion:" + lastVersion);
            SharePreference.setAutoScanPref(getApplicationContext(), true);
        }
    }
}
