/*
 * Holds an in-memory copy of one shared_info row. get queries the row by id through DbAssistant on
 * the shared-info content URI and closes the cursor itself, while from reads whatever row the
 * caller's cursor is positioned on. Both paths end in fillFromCursor, which maps columns by fixed
 * index and falls back to fillToEmpty on a null cursor or any read error. Setters change only this
 * object; nothing here writes back to the database.
 */
package com.huawei.hwshare.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class ShareDirInfo {
    private static final String TAG = "HwShare/ShareDirInfo";

    /**
     * Sentinel id meaning the object does not correspond to a stored row.
     */
    public static final int INVALID_SHARE_DIR_ID = -1;

    private Context mContext;
    private int mID;// shareDirId
    private int mHostID; // host id
    private String mSharePath; // sharedir
    private String mLocalPath; // localdir
    private int mState; // state
    private long mLastAccessTime; // last_access_time
    private boolean mVisible; // visible

    private ShareDirInfo(Context context) {
        mContext = context;
        mID = INVALID_SHARE_DIR_ID;
    }

    private ShareDirInfo(Context context, int shareDirId) {
        mContext = context;
        // On a failed load only mID is reset. If no row was found, the path fields stay null
        // rather than "".
        if (!loadFromShareDirId(shareDirId)) {
            // make it an invalid share dir.
            mID = INVALID_SHARE_DIR_ID;
        }
    }

    /**
     * The caller owns the cursor and must already have moved it to a row; it is neither moved nor
     * closed here.
     */
    private ShareDirInfo(Context context, Cursor cursor) {
        mContext = context;
        fillFromCursor(context, this, cursor);
    }

    public static ShareDirInfo get(Context context, int shareDirId) {
        ShareDirInfo dir = new ShareDirInfo(context, shareDirId);
        return dir;
    }

    public static ShareDirInfo from(Context context, Cursor cursor) {
        ShareDirInfo dir = new ShareDirInfo(context, cursor);
        return dir;
    }

    private boolean loadFromShareDirId(int shareDirId) {
        // Appends the id as the last path segment, so id 7 gives CONTENT_URI/7.
        final Uri uri = ContentUris.withAppendedId(Shares.SharedInfo.CONTENT_URI, shareDirId);
        Cursor c = DbAssistant.query(mContext, mContext.getContentResolver(), uri,
                Shares.SharedInfo.PROJECTION_ALL, null, null, null);
        boolean result = false;
        if (c == null) {
            Log.e(TAG, "cursor is null, shareDirId:" + shareDirId);
        } else {
            try {
                if (c.moveToFirst()) {
                    fillFromCursor(mContext, this, c);
                    // A mismatch is only logged. The load still counts as successful, and mID
                    // keeps the cursor's value.
                    if (shareDirId != mID) {
                        Log.e(TAG, "loadFromHostId: fillFromCursor returned differnt host_id!"
                                + " hostId=" + shareDirId + ", mID=" + mID);
                    }
                    result = true;
                } else {
                    Log.e(TAG, "loadFromThreadId: Can't find host ID " + shareDirId);
                }
            } finally {
                // Closed in finally since this method opened the cursor.
                c.close();
            }
        }

        return result;
    }

    private static void fillFromCursor(Context context, ShareDirInfo dir, Cursor c) {
        // Locks on the target object so two fills of the same instance cannot interleave their
        // field writes.
        synchronized (dir) {
            if (c == null) {
                fillToEmpty(dir);
            } else {
                try {
                    // column indexes follow the order of Shares.SharedInfo.PROJECTION_ALL
                    String sharePath = c.getString(2);
                    String localPath = c.getString(3);
                    dir.mID = c.getInt(0);
                    dir.mHostID = c.getInt(1);

                    // Null or empty paths are stored as "", so the path getters return non-null
                    // after a successful fill.
                    if (!TextUtils.isEmpty(sharePath)) {
                        dir.mSharePath = sharePath;
                    } else {
                        dir.mSharePath = "";
                    }
                    if (!TextUtils.isEmpty(localPath)) {
                        dir.mLocalPath = localPath;
                    } else {
                        dir.mLocalPath = "";
                    }
                    dir.mState = c.getInt(4);
                    dir.mLastAccessTime = c.getLong(5);
                    // Only the value 1 counts as visible; 0 or any other number gives false.
                    dir.mVisible = c.getInt(6) == 1;
                } catch (Exception e) {
                    Log.e(TAG, "fillFromCursor failed, e", e);
                    // Any failure, such as a wrong column type or index, resets every field
                    // instead of leaving a half-filled object.
                    fillToEmpty(dir);
                }
            }
        }
    }

    private static void fillToEmpty(ShareDirInfo dir) {
        dir.mID = INVALID_SHARE_DIR_ID;
        dir.mHostID = ShareHostInfo.INVALID_HOST_ID;
        dir.mSharePath = "";
        dir.mLocalPath = "";
        dir.mState = 0;
        dir.mLastAccessTime = 0;
        dir.mVisible = false;
        return;
    }

    // getters and setters
    public int getmID() {
        return mID;
    }

    public int getmHostID() {
        return mHostID;
    }

    public void setmHostID(int mHostID) {
        this.mHostID = mHostID;
    }

    public String getmSharePath() {
        return mSharePath;
    }

    public void setmSharePath(String mSharePath) {
        this.mSharePath = mSharePath;
    }

    public String getmLocalPath() {
        return mLocalPath;
    }

    public void setmLocalPath(String mLocalPath) {
        this.mLocalPath = mLocalPath;
    }

    public int getmState() {
        return mState;
    }

    public void setmState(int mState) {
        this.mState = mState;
    }

    public long getmLastAccessTime() {
        return mLastAccessTime;
    }

    public void setmLastAccessTime(long mLastAccessTime) {
        this.mLastAccessTime = mLastAccessTime;
    }

    public boolean ismVisible() {
        return mVisible;
    }

    public void setmVisible(boolean mVisible) {
        this.mVisible = mVisible;
    }

}
