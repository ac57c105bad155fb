/*
 * Wraps the four ContentResolver calls so that a SQLiteException whose message says the database
 * file cannot be opened becomes a short low-memory toast plus a fallback result (null cursor or
 * URI, count -1). Any other SQLiteException is logged and then rethrown to the caller.
 */
package com.huawei.hwshare.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.huawei.hwshare.R;

public final class DbAssistant {
    private static final String TAG = "HwShare/DbAssistant";

    /**
     * Message of a SQLiteException raised when the database file cannot be
     * opened; treated as a low memory condition.
     */
    private static final String SQLITE_EXCEPTION_DETAIL_MESSAGE = "unable to open database file";

    /**
     * Matches the whole message exactly, so a longer or differently worded message counts as some
     * other error.
     */
    private static boolean isLowMemory(SQLiteException e) {
        return SQLITE_EXCEPTION_DETAIL_MESSAGE.equals(e.getMessage());
    }

    /**
     * Needs a context that can show a Toast; for any other message the same exception object is
     * rethrown unchanged.
     */
    public static void checkSQLiteException(Context context, SQLiteException e) {
        if (isLowMemory(e)) {
            Toast.makeText(context, R.string.low_memory, Toast.LENGTH_SHORT).show();
        } else {
            throw e;
        }
    }

    /*
     * Following are methods used for database operation.
     */

    public static Cursor query(Context context, ContentResolver cr, Uri uri,
            String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Stays null when the low-memory case was handled, so callers must check for null before
        // using the cursor.
        Cursor cursor = null;
        try {
            cursor = cr.query(uri, projection, selection, selectionArgs,
                    sortOrder);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException, query: ", e);
            checkSQLiteException(context, e);
        }
        return cursor;
    }

    public static int update(Context context, ContentResolver cr, Uri uri,
            ContentValues values, String where, String[] selectionArgs) {
        // -1 marks the handled low-memory failure, which callers can tell apart from a real count
        // of 0 updated rows.
        int count = -1;
        try {
            count = cr.update(uri, values, where, selectionArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException, update: ", e);
            checkSQLiteException(context, e);
        }
        return count;
    }

    public static int delete(Context context, ContentResolver cr, Uri uri,
            String where, String[] selectionArgs) {
        // Same -1 convention as update.
        int count = -1;
        try {
            count = cr.delete(uri, where, selectionArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException, delete: ", e);
            checkSQLiteException(context, e);
        }
        return count;
    }

    public static Uri insert(Context context, ContentResolver cr, Uri uri,
            ContentValues values) {
        // Null when the low-memory case was handled.
        Uri insertedUri = null;
        try {
            insertedUri = cr.insert(uri, values);
        } catch (SQLiteException e) {
            Log.e(TAG, "Catch a SQLiteException, insert: ", e);
            checkSQLiteException(context, e);
        }
        return insertedUri;
    }
}
