/*
 * Runs one share-directory fetch for a host on an AsyncTask worker thread and reports the outcome
 * to the given Handler as a ShareManager event code. A timeout message is queued on the same
 * handler before the work starts. When asked, the work first unmounts and deletes the host's
 * stored directories, then fetches. It posts the ANONYMOUS or plain COMPLETE or FAILED code
 * depending on the anonymous flag. The loader field doubles as a busy guard. A user-cancel flag
 * makes a failed fetch post nothing.
 */
package com.huawei.hwshare.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.huawei.hwshare.model.ShareHostInfo;
import com.huawei.hwshare.utils.ShareUtils;

//fetch directories of share host asynchronously
public class FetchShareDirsAsyncTask {
    private Context mContext;
    private Handler mUiHandler;
    /**
     * Set when a fetch starts and set back to null only by cancelAsyncDirsLoader. While it is set,
     * fetchShareDirsAsync refuses to start another fetch.
     */
    private AsyncTask<Void, Void, Void> mAsyncDirsLoader = null;
    /**
     * Reset to false at the start of each fetch, then read by the worker to decide whether a
     * failed fetch is reported.
     */
    private boolean mAsyncDirLoadCancelledByUser = false;
    private static final String TAG = "HwShare/DirsAsyncTask";
    /**
     * One loader per instance; the handler receives ShareManager's EVENT_FETCH_SHARE_DIRS_ codes,
     * the timeout included.
     */
    public FetchShareDirsAsyncTask(Context ctx, Handler handler){
        Log.d(TAG, ctx.getClass().getSimpleName()+" makes new one");
        mContext = ctx;
        mUiHandler = handler;
    }

    /**
     * Returns false and starts nothing while a loader is held. With clearOld set, old directories
     * are removed on the worker thread before fetching, so the UI thread is not blocked by it.
     */
    public boolean fetchShareDirsAsync(final ShareHostInfo host, final boolean anonymous, final boolean defaultDomain, final boolean clearOld){
        if(mAsyncDirsLoader != null){
            Log.e(TAG, "fetching share directories is running now, Can not start another one fetching");
            return false;
        }

        Log.d(TAG, "fetchShareDirsAsync clearOld:"+clearOld);
        // The timeout is queued before the work runs, so the handler receives it after the delay
        // even if the fetch is still going. Only cancelAsyncDirsLoader removes it.
        startAsyncFetchShareDirsTimer();

        mAsyncDirLoadCancelledByUser = false;
        mAsyncDirsLoader = new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                // Unmount runs before delete for the same host id, so the directories are released
                // before their records are removed.
                if(clearOld){
                    ShareManager sm = ShareManager.getDefault();
                    sm.unMountDirsByHostId(mContext, host.getmID());
                    sm.deleteShareDirsByHostId(mContext, host.getmID());    
                }
                if(ShareManager.getDefault().fetchShareDirs(mContext, host, anonymous, defaultDomain)){
                    // success message: anonymous or non-anonymous
                    ShareUtils.sendSimpleMessage(mUiHandler, anonymous
                            ? ShareManager.EVENT_FETCH_SHARE_DIRS_ANONYMOUS_COMPLETE
                            : ShareManager.EVENT_FETCH_SHARE_DIRS_COMPLETE);
                }else{
                    // A failure after the user asked to cancel posts no message, so a cancelled
                    // fetch shows no error.
                    if (mAsyncDirLoadCancelledByUser) {
                        Log.d(TAG, "User cancelled fetchShareDirs opration. don't show anything to user");
                    } else {
                        // failure message: anonymous or non-anonymous
                        ShareUtils.sendSimpleMessage(mUiHandler, anonymous
                                ? ShareManager.EVENT_FETCH_SHARE_DIRS_ANONYMOUS_FAILED
                                : ShareManager.EVENT_FETCH_SHARE_DIRS_FAILED);
                    }
                }
                return null;
            }
        };
        mAsyncDirsLoader.execute();
        return true;
    }

    /*
     * Start a timeout timer for asyncFetchShareDirs.
     */
    private void startAsyncFetchShareDirsTimer() {
        Message msg = mUiHandler.obtainMessage(ShareManager.EVENT_FETCH_SHARE_DIRS_TIMEOUT);
        mUiHandler.sendMessageDelayed(msg, ShareManager.FETCH_SHARE_DIRS_TIMEOUT);
    }

    private void cancelAsyncFetchShareDirsTimer() {
        mUiHandler.removeMessages(ShareManager.EVENT_FETCH_SHARE_DIRS_TIMEOUT);
    }
    
    public void cancelAsyncDirsLoader(){
    	if(mAsyncDirsLoader != null){
    		Log.d(TAG, "cancelAsyncDirsLoader mAsyncDirsLoader cancel");
    		// cancel(true) may interrupt the worker thread. Clearing the field lets the next
    		// fetchShareDirsAsync call start.
    		mAsyncDirsLoader.cancel(true);
    		mAsyncDirsLoader = null;
    	}
    	// Runs even when no loader is held, so any pending timeout message is dropped either way.
    	cancelAsyncFetchShareDirsTimer();
    }

    public void setAsyncDirLoadCancelledByUser(){
    	Log.d(TAG, "setAsyncDirLoadCancelledByUser");
    	mAsyncDirLoadCancelledByUser = true;
    }
}
