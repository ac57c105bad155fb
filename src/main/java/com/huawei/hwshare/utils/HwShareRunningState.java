/*
 * Keeps one process-wide count of visible activities: setRunningState adds one, unsetRunningState
 * takes one away, and isAnyActivityShowed reports whether the count is nonzero. resetRunningState
 * forces it back to zero. activityName is used only in log lines.
 */
package com.huawei.hwshare.utils;

import android.util.Log;

public class HwShareRunningState {

    private static final String TAG = "HwShare/RunningState";
    private static final boolean Debug = true;

    private static int sActivityNum = 0;

    public static void resetRunningState(String activityName) {
        if (Debug) {
            Log.d(TAG, activityName + " resetRunningState");
        }
        sActivityNum = 0;
    }

    public static void setRunningState(String activityName) {
        sActivityNum++;
        if (Debug) {
            Log.d(TAG, activityName + " setRunningState, activity number:" + sActivityNum);
        }
    }

    public static void unsetRunningState(String activityName) {
        sActivityNum--;
        if (Debug) {
            Log.d(TAG, activityName + " unsetRunningState, activity number:" + sActivityNum);
        }
    }

    public static boolean isAnyActivityShowed() {
        return sActivityNum != 0;
    }
}
