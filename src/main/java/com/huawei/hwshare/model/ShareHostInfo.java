/*
 * Holds an in-memory copy of one connect_host row, loaded the same two ways as shared directories.
 * get queries by id through DbAssistant and closes its cursor, while from reads the caller's
 * current cursor row. Both end in fillFromCursor, which maps columns by fixed index and resets to
 * the fillToEmpty defaults on a null cursor or read error. createNew gives a blank host to fill
 * through setters, updateInfoFromDB re-reads the row for the current id, and duplicate copies
 * fields into a new object. isSameHost matches hosts by MAC, getDisplayName picks the label to
 * show, and setters change only memory.
 */
package com.huawei.hwshare.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hwshare.R;

public class ShareHostInfo {
    private static final String TAG = "HwShare/ShareHostInfo";

    /**
     * Sentinel id for a host with no stored row; createNew, failed loads and fillToEmpty all use
     * it.
     */
    public static final int INVALID_HOST_ID = -1;

    /**
     * Kept for the content resolver in loadFromHostId and for the fallback string in
     * getDisplayName.
     */
    private Context mContext;
    private int mID; // host id
    private String mHostName; // host_name
    private String mHostAliasName; // alias_name
    private String mIP; // ip
    private String mMac; // mac
    private String mDomain; // domain
    private String mUsername; // username
    private String mPassword; // password
    private boolean mEnableAnonymous; // enable_anonymous
    private int mState; // state
    private String mSsid; // ssid
    private String mBssid; // bssid
    private int mConnectCount; // connect_count
    private long mLastConnectTime; // last_connect_time
    private boolean mVisible; // visible

    private ShareHostInfo(Context context) {
        mContext = context;
        mID = INVALID_HOST_ID;
    }

    /**
     * Only mID is set. String fields stay null until setters or a fill assign them, so
     * getDisplayName then falls through to the unknown-host string.
     */
    public static ShareHostInfo createNew(Context context) {
        return new ShareHostInfo(context);
    }

    private ShareHostInfo(Context context, int hostId) {
        mContext = context;
        // On failure only mID is reset. The other fields keep their Java defaults, which means
        // null strings.
        if (!loadFromHostId(hostId)) {
            // make it an invalid host.
            mID = INVALID_HOST_ID;
        }
    }

    /**
     * The caller owns the cursor and its position; nothing here moves or closes it.
     */
    private ShareHostInfo(Context context, Cursor cursor) {
        mContext = context;
        fillFromCursor(context, this, cursor);
    }

    public static ShareHostInfo get(Context context, int hostId) {
        ShareHostInfo host = new ShareHostInfo(context, hostId);
        return host;
    }

    public static ShareHostInfo from(Context context, Cursor cursor) {
        ShareHostInfo host = new ShareHostInfo(context, cursor);
        return host;
    }

    /**
     * The boolean result is ignored. If the row is gone, the fields keep their previous values,
     * and an invalid mID simply finds nothing.
     */
    public void updateInfoFromDB() {
        loadFromHostId(mID);
    }

    private boolean loadFromHostId(int hostId) {
        // The id is appended as the last path segment, so host 3 becomes CONTENT_URI/3.
        final Uri uri = ContentUris.withAppendedId(Shares.ConnectHost.CONTENT_URI, hostId);

        Cursor c = DbAssistant.query(mContext, mContext.getContentResolver(), uri,
                Shares.ConnectHost.PROJECTION_ALL, null, null, null);
        boolean result = false;
        if (c == null) {
            Log.e(TAG, "cursor is null, hostId:" + hostId);
        } else {
            try {
                if (c.moveToFirst()) {
                    fillFromCursor(mContext, this, c);
                    // Only logged; the load is still reported as successful, with mID taken from
                    // the cursor.
                    if (hostId != mID) {
                        Log.e(TAG, "loadFromHostId: fillFromCursor returned differnt host_id!"
                                + " hostId=" + hostId + ", mID=" + mID);
                    }
                    result = true;
                } else {
                    Log.e(TAG, "loadFromThreadId: Can't find host ID " + hostId);
                }
            } finally {
                // Closed in finally since this method opened the cursor.
                c.close();
            }
        }

        return result;
    }

    private static void fillFromCursor(Context context, ShareHostInfo host, Cursor c) {
        // Locks on the target host so concurrent fills of one instance cannot mix field values.
        synchronized (host) {
            if (c == null) {
                fillToEmpty(host);
            } else {
                try {
                    // column indexes follow the order of Shares.ConnectHost.PROJECTION_ALL
                    String hostName = c.getString(1);
                    String hostAliasName = c.getString(2);
                    String ip = c.getString(3);
                    String mac = c.getString(5);
                    String domain = c.getString(6);
                    String userName = c.getString(7);
                    String password = c.getString(8);
                    String ssid = c.getString(11);
                    String bssid = c.getString(12);
                    host.mID = c.getInt(0);

                    // Each nullable text column becomes "", so after a successful fill every
                    // string getter returns non-null.
                    if (hostName == null) {
                        hostName = "";
                    }
                    host.mHostName = hostName;
                    if (hostAliasName == null) {
                        hostAliasName = "";
                    }
                    host.mHostAliasName = hostAliasName;
                    if (ip == null) {
                        ip = "";
                    }
                    host.mIP = ip;
                    if (mac == null) {
                        mac = "";
                    }
                    host.mMac = mac;
                    if (domain == null) {
                        domain = "";
                    }
                    host.mDomain = domain;
                    if (userName == null) {
                        userName = "";
                    }
                    host.mUsername = userName;
                    if (password == null) {
                        password = "";
                    }
                    host.mPassword = password;
                    // Only 1 counts as true for the flag columns; any other stored number reads as
                    // false.
                    host.mEnableAnonymous = c.getInt(9) == 1;
                    host.mState = c.getInt(10);
                    if (ssid == null) {
                        ssid = "";
                    }
                    host.mSsid = ssid;
                    if (bssid == null) {
                        bssid = "";
                    }
                    host.mBssid = bssid;
                    host.mConnectCount = c.getInt(14);
                    host.mLastConnectTime = c.getLong(15);

                    host.mVisible = c.getInt(16) == 1;
                } catch (Exception e) {
                    Log.e(TAG, "fillFromCursor failed, e", e);
                    // Any read failure resets the whole host instead of leaving some fields from
                    // this row and some from before.
                    fillToEmpty(host);
                }
            }
        }
    }

    private static void fillToEmpty(ShareHostInfo host) {
        host.mID = INVALID_HOST_ID;
        host.mHostName = "";
        host.mHostAliasName = "";
        host.mIP = "";
        host.mMac = "";
        host.mDomain = "";
        host.mUsername = "";
        host.mPassword = "";
        host.mEnableAnonymous = false;
        // State 4 matches the column default in connect_host, so an empty host reads like a
        // freshly inserted row.
        host.mState = 4;
        host.mSsid = "";
        host.mBssid = "";
        host.mConnectCount = 0;
        host.mLastConnectTime = 0;
        host.mVisible = false;
    }

    /**
     * Two hosts match only by MAC. Because fills turn a missing MAC into "", two filled hosts
     * without a MAC compare as the same. newHost must be non-null.
     */
    public boolean isSameHost(ShareHostInfo newHost) {
        boolean isSameHost = false;
        if (this.mMac != null && newHost.mMac != null) {
            isSameHost = this.mMac.equals(newHost.mMac);
        }
        return isSameHost;
    }

    /**
     * Returns null for null input. Otherwise it returns a new object sharing the source context,
     * with null strings replaced by "".
     */
    public static ShareHostInfo duplicate(ShareHostInfo srcHost) {
        if (srcHost == null) {
            return null;
        }

        final ShareHostInfo destinationHost = createNew(srcHost.mContext);

        // The id is copied too, so the duplicate still refers to the same stored row.
        destinationHost.mID = srcHost.mID;
        destinationHost.mHostName = srcHost.mHostName != null ? srcHost.mHostName : "";
        destinationHost.mHostAliasName = srcHost.mHostAliasName != null ? srcHost.mHostAliasName
                : "";
        destinationHost.mIP = srcHost.mIP != null ? srcHost.mIP : "";
        destinationHost.mMac = srcHost.mMac != null ? srcHost.mMac : "";
        destinationHost.mDomain = srcHost.mDomain != null ? srcHost.mDomain : "";
        destinationHost.mUsername = srcHost.mUsername != null ? srcHost.mUsername : "";
        destinationHost.mPassword = srcHost.mPassword != null ? srcHost.mPassword : "";
        destinationHost.mEnableAnonymous = srcHost.mEnableAnonymous;
        destinationHost.mState = srcHost.mState;
        destinationHost.mSsid = srcHost.mSsid != null ? srcHost.mSsid : "";
        destinationHost.mBssid = srcHost.mBssid != null ? srcHost.mBssid : "";
        destinationHost.mConnectCount = srcHost.mConnectCount;
        destinationHost.mVisible = srcHost.mVisible;

        return destinationHost;
    }

    /**
     * Picks the first non-empty value of alias, host name and IP; an empty alias with host name
     * "office-pc" gives "office-pc". If all three are empty it loads the unknown_host string,
     * which needs mContext.
     */
    public String getDisplayName() {
        String displayName;
        if (!TextUtils.isEmpty(mHostAliasName)) {
            displayName = mHostAliasName;
        } else if (!TextUtils.isEmpty(mHostName)) {
            displayName = mHostName;
        } else if (!TextUtils.isEmpty(mIP)) {
            displayName = mIP;
        } else {
            displayName = mContext.getString(R.string.unknown_host);
        }

        return displayName;
    }

    // getters and setters
    public int getmID() {
        return mID;
    }

    public String getmHostName() {
        return mHostName;
    }

    public void setmHostName(String mHostName) {
        this.mHostName = mHostName;
    }

    public String getmHostAliasName() {
        return mHostAliasName;
    }

    public void setmHostAliasName(String mHostAliasName) {
        this.mHostAliasName = mHostAliasName;
    }

    public String getmIP() {
        return mIP;
    }

    public void setmIP(String mIP) {
        this.mIP = mIP;
    }

    public String getmMac() {
        return mMac;
    }

    public void setmMac(String mMac) {
        this.mMac = mMac;
    }

    public String getmDomain() {
        return mDomain;
    }

    public void setmDomain(String mDomain) {
        this.mDomain = mDomain;
    }

    public String getmUsername() {
        return mUsername;
    }

    public void setmUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public String getmPassword() {
        return mPassword;
    }

    public void setmPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public boolean ismEnableAnonymous() {
        return mEnableAnonymous;
    }

    public void setmEnableAnonymous(boolean mEnableAnonymous) {
        this.mEnableAnonymous = mEnableAnonymous;
    }

    public int getmState() {
        return mState;
    }

    public void setmState(int mState) {
        this.mState = mState;
    }

    public String getmSsid() {
        return mSsid;
    }

    public void setmSsid(String mSsid) {
        this.mSsid = mSsid;
    }

    public String getmBssid() {
        return mBssid;
    }

    public void setmBssid(String mBssid) {
        this.mBssid = mBssid;
    }

    public int getmConnectCount() {
        return mConnectCount;
    }

    public void setmConnectCount(int mConnectCount) {
        this.mConnectCount = mConnectCount;
    }

    public long getmLastConnectTime() {
        return mLastConnectTime;
    }

    public void setmLastConnectTime(long mLastConnectTime) {
        this.mLastConnectTime = mLastConnectTime;
    }

    public boolean ismVisible() {
        return mVisible;
    }

    public void setmVisible(boolean mVisible) {
        this.mVisible = mVisible;
    }

}
