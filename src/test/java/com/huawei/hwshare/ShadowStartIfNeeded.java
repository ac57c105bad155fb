package com.huawei.hwshare;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part: Robolectric leaves Activity.startActivityIfNeeded unrecorded, while a phone
 * starts the activity; this starts it the way startActivity does.
 */
@Implements(Activity.class)
public class ShadowStartIfNeeded extends ShadowActivity {
    @RealObject
    private Activity mActivity;

    @Implementation
    protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
        mActivity.startActivity(intent);
        return true;
    }
}
