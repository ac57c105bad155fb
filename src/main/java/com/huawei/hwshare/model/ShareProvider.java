/*
 * Serves the two share tables through a content provider. Each query, insert, update and delete
 * call first resolves the table from the URI's first path segment. For a row URI ending in a
 * number, the call also adds "_id = ?" to the caller's selection and puts that number first among
 * the arguments. A URI the matcher does not accept throws IllegalArgumentException before the
 * database is touched.
 */
package com.huawei.hwshare.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves connect_host and shared_info of ShareDatabaseHelper on Shares' URIs; a row URI
 * (CONTENT_URI/_id) narrows the caller's selection to that row.
 */
public class ShareProvider extends ContentProvider {
    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int TABLE = 0;
    private static final int ROW = 1;

    static {
        // For each table, the bare path maps to TABLE and the path plus a numeric segment maps to
        // ROW; any other path yields NO_MATCH.
        for (String table : new String[] {"connect_host", "shared_info"}) {
            sMatcher.addURI(Shares.AUTHORITY, table, TABLE);
            sMatcher.addURI(Shares.AUTHORITY, table + "/#", ROW);
        }
    }

    private ShareDatabaseHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = ShareDatabaseHelper.getInstance(getContext());
        return true;
    }

    private static String table(Uri uri) {
        if (sMatcher.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return uri.getPathSegments().get(0);
    }

    private static String where(Uri uri, String selection) {
        if (sMatcher.match(uri) != ROW) {
            return selection;
        }
        // The id clause comes first and the caller's selection is parenthesised, so "a OR b"
        // becomes "_id = ? AND (a OR b)" instead of letting OR escape the id filter; a null or
        // empty selection leaves just "_id = ?".
        return "_id = ?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (sMatcher.match(uri) != ROW) {
            return selectionArgs;
        }
        // The id takes index 0 to line up with the leading "_id = ?", and the caller's arguments
        // shift right by one, e.g. .../connect_host/7 with {"x"} gives {"7", "x"}.
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        // A row URI also passes table(), but its id is ignored here; the returned URI is rebuilt
        // from the table name and the new row id, and a negative id (insert failed) gives null.
        long id = mHelper.getWritableDatabase().insert(table, null, values);
        return id < 0 ? null
                : ContentUris.withAppendedId(Uri.parse("content://" + Shares.AUTHORITY + "/" + table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), where(uri, selection),
                whereArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
