package com.huawei.hwshare.model;

import android.net.Uri;

/**
 * Contract of the two tables served by ShareProvider. PROJECTION_ALL lists the columns in
 * ShareDatabaseHelper's order, since callers read them by fixed index.
 */
public final class Shares {
    public static final String AUTHORITY = "com.huawei.hwshare";

    private Shares() {
    }

    public static final class ConnectHost {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/connect_host");

        public static final String[] PROJECTION_ALL = {
                "_id", "host_name", "alias_name", "ip", "port", "mac", "domain", "username",
                "password", "enable_anonymous", "state", "ssid", "bssid", "check_time",
                "connect_count", "last_connect_time", "visible"
        };
    }

    public static final class SharedInfo {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/shared_info");

        public static final String[] PROJECTION_ALL = {
                "_id", "host_id", "sharedir", "localdir", "state", "last_access_time", "visible"
        };
    }
}
