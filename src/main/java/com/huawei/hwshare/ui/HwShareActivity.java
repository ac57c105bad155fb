/*
 * A launcher activity with no screen of its own. It resets the running-state record and lets
 * HwShare choose the start mode. It also records a screen scale factor that other screens read.
 * Then it starts either GuideActivity or HostListActivity and finishes itself.
 */
package com.huawei.hwshare.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.huawei.hwshare.HwShare;
import com.huawei.hwshare.utils.HwShareRunningState;

/**
 * Entry activity that starts the guide or the host list according to the start mode.
 */
public class HwShareActivity extends Activity {
    private static final String TAG = "HwShare/MainActivity";
    /**
     * Read by other screens of this package through getShowRate; it stays 1.0 until setShowRate
     * runs.
     */
    private static float ShowRate = 1.0f;
    
    static float getShowRate() {
		return ShowRate;
	}
    
	/**
	 * For example, 1920 pixels gives 1.5 and 960 gives 0.75. Dividing the int by a float literal
	 * keeps the fraction.
	 */
	static void setShowRate(int heightPixels) {
		// scale factor relative to a 1280 pixel high screen
		ShowRate = heightPixels / 1280.0f;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, getClass().getName() + " onCreate");
        super.onCreate(savedInstanceState);
        
        HwShareRunningState.resetRunningState(getClass().getSimpleName());
        
        HwShare.initStartMode(this);

        startRightActivity();
    }

    private void startRightActivity() {
        int startMode = HwShare.getStartMode();
        Log.d(TAG, "startRightActivity startMode:" + startMode);
        
        DisplayMetrics dm = new DisplayMetrics();      
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Set before any next screen starts, so GuideActivity sizes its dots with the real rate.
        setShowRate(dm.heightPixels);
        
        Intent intent = null;
        if(startMode == HwShare.START_FROM_GUIDE){
            intent = new Intent(this, GuideActivity.class);
        }else if(startMode == HwShare.START_FROM_SHARE_HOST_ACTIVITY){
            intent = new Intent(this, HostListActivity.class);
        }else{
            Log.w(TAG, "Unknown start Mode:"+startMode);
        }
        
        if(intent != null){
            // The folder stack is cleared for each known start mode before the new screen opens.
            ShareManager.clearFolderStack();
            // Clear top of tasks.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // Finishes even for an unknown mode, where no activity was started.
        finish();
    }

}
