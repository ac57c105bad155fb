/*
 * Opens hwshare.db through one process-wide SQLiteOpenHelper and defines its two tables.
 * connect_host holds one row per remote host with its address, login and connection statistics.
 * shared_info holds one row per shared directory, and its host_id refers to a connect_host row.
 * Any version change runs onUpgrade, which drops both tables and recreates them empty.
 */
package com.huawei.hwshare.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ShareDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "HwShare/DBHelper";

    static final String DATABASE_NAME = "hwshare.db";

    /**
     * Changing this number makes SQLiteOpenHelper call onUpgrade on existing databases, which
     * discards all stored hosts and shares.
     */
    static final int DATABASE_VERSION = 1000;
    private static ShareDatabaseHelper sInstance = null;

    private ShareDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    static synchronized ShareDatabaseHelper getInstance(Context context) {
        // Lazy singleton under the class lock. Only the first caller's context builds the helper,
        // and later contexts are ignored.
        if (sInstance == null) {
            sInstance = new ShareDatabaseHelper(context);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createShareTables(db);
    }

    private void createShareTables(SQLiteDatabase db) {
        Log.v(TAG, "create new tables of " + DATABASE_NAME);

        String sql;
        // Column order lines up with the indexes ShareHostInfo reads, from 0 for _id to 16 for
        // visible; port and check_time are not read there. state defaults to 4, the same value
        // ShareHostInfo.fillToEmpty uses.
        sql = "CREATE TABLE connect_host (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "host_name TEXT, "
                + "alias_name TEXT, " + "ip TEXT, " + "port INTEGER, " + "mac TEXT, "
                + "domain TEXT, " + "username TEXT, " + "password TEXT, "
                + "enable_anonymous INTEGER DEFAULT 0, "
                + "state INTEGER DEFAULT 4, "
                + "ssid TEXT, " + "bssid TEXT, "
                + "check_time INTEGER DEFAULT 0, "
                + "connect_count INTEGER DEFAULT 0, "
                + "last_connect_time INTEGER DEFAULT 0, "
                + "visible INTEGER DEFAULT 0 " + ");";
        Log.v(TAG, "create new table connect_host");
        Log.v(TAG, "sql:" + sql);
        db.execSQL(sql);

        // Column order lines up with the indexes 0 to 6 that ShareDirInfo.fillFromCursor reads.
        sql = "CREATE TABLE shared_info (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "host_id INTEGER, "
                + "sharedir TEXT, "
                + "localdir TEXT, "
                + "state INTEGER DEFAULT 0, "
                + "last_access_time INTEGER DEFAULT 0, "
                + "visible INTEGER DEFAULT 0 " + ");";
        Log.v(TAG, "create new table shared_info");
        Log.v(TAG, "sql:" + sql);
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + '.');
        Log.e(TAG, "Destroying all old data.");
        // The drop must come first because the CREATE TABLE statements have no IF NOT EXISTS and
        // would fail on existing tables.
        dropAll(db);
        onCreate(db);
    }

    private void dropAll(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS connect_host");
        db.execSQL("DROP TABLE IF EXISTS shared_info");
    }
}
