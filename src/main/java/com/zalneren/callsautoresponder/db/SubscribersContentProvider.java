/*
 * Exposes the subscribers table for reading only. Every URI runs the same table query, passing
 * through the caller's projection, selection, arguments and sort order, and the resulting cursor
 * watches the requested URI for change notifications. There is no URI matching, so paths and ids
 * in the URI are ignored, and getType always reports a directory type.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.zalneren.utils.Log;

public class SubscribersContentProvider extends ContentProvider {
    private static final String TAG = "SubscribersContentProvider";
    private static final String contentProviderURL = "content://com.zalneren.meeting.pro.subscribers";
    private static final String authorities = "com.zalneren.meeting.pro.subscribers";

    public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);

    @Override
    public boolean onCreate() {
        DbHandler.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        if (Log.IS_LOG) {
            Log.i(TAG, "start query uri=" + uri.toString());
        }

        // A null sortOrder leaves the row order to SQLite, and a null selection returns every row.
        Cursor c = DbHandler.getInstance(getContext()).getDb().query("subscribers",
                projection, selection, selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert, delete and update all throw, so no change can be made through this provider.
        throw new SQLException("Read-only access is allowed");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new SQLException("Read-only access is allowed");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new SQLException("Read-only access is allowed");
    }

    @Override
    public String getType(Uri url) {

        return "vnd.android.cursor.dir/com.zalneren.meeting.pro.subscribers";
    }
}
