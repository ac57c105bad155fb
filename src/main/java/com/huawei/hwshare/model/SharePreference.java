/*
 * Static helpers over the app's default SharedPreferences. They cover an auto-scan flag that
 * defaults to true, a saved version number that defaults to 0, and getCurrentVersion, which reads
 * the installed versionCode for PACKAGE_NAME from PackageManager. No state is kept in the class;
 * each call looks the preferences up again.
 */
package com.huawei.hwshare.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class SharePreference {
    public static final String TAG = "HwShare/Pref";

    /**
     * Package looked up by getCurrentVersion; it must match an installed package or that method
     * returns 0.
     */
    public static final String PACKAGE_NAME = "com.huawei.hwshare";

    public static final String SHARE_KEY_AUTO_SCAN = "pref_key_enable_auto_scan";
    public static final String SHARE_KEY_VERSION = "pref_key_version";


    public static boolean getAutoScanPref(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean result = prefs.getBoolean(SHARE_KEY_AUTO_SCAN, true);
        return result;
    }

    public static void setAutoScanPref(Context context, boolean enable) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARE_KEY_AUTO_SCAN, enable);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // it does not report write failures.
        editor.apply();
    }

    public static int getMyVersion(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final int result = prefs.getInt(SHARE_KEY_VERSION, 0);
        return result;
    }

    public static void setMyVersion(Context context, int version) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SHARE_KEY_VERSION, version);
        // Same asynchronous apply as setAutoScanPref, so a getMyVersion right after sees the new
        // value before it reaches disk.
        editor.apply();
    }

    /**
     * Returns 0 when the package is not found, the same value getMyVersion returns when nothing
     * was saved.
     */
    public static int getCurrentVersion(Context context) {
        int version = 0;
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    PACKAGE_NAME, 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException e:" + e);
        }
        return version;
    }
}
