/*
 * Exposes the sending_mms_v2 table through a content provider that only reads. query turns the URI
 * and the caller's selection into a WHERE clause and a sort order, then runs them on the database
 * held by DbHandler; insert, delete and update always throw. Two URI shapes are recognized: the
 * bare authority for all rows, and the authority followed by a number for one row. getType maps
 * these two shapes to MIME types and rejects anything else.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.zalneren.utils.Log;

public class SendingMmsContentProvider extends ContentProvider {


    private static final String contentProviderURL = "content://com.zalneren.meeting.pro.sending.mms";
    public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);

    private static final int ALL_ROWS = 1;
    private static final int SINGLE_ROW = 2;

    private static final String authorities = "com.zalneren.meeting.pro.sending.mms";
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The empty path matches CONTENT_URI itself and "#" matches one numeric segment such as
        // .../5, so a non-numeric path matches neither.
        uriMatcher.addURI(authorities, "", ALL_ROWS);
        uriMatcher.addURI(authorities, "#", SINGLE_ROW);
    }

    @Override
    public boolean onCreate() {
        // Returning true tells the platform the provider loaded; query fetches the DbHandler again
        // on every call.
        DbHandler.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        if (Log.IS_LOG) {
            Log.i("SendingMmsContentProvider.query()", "performing a query against the SendingMms table");
        }
        String where = "";
        // For a single row the id segment is ANDed with the caller's selection: selection
        // "status=1" on .../5 gives "(status=1) AND _id = 5", and no selection gives "_id = 5".
        // Any other URI, even one that matches nothing, queries with the selection as given.
        if (uriMatcher.match(uri) == SINGLE_ROW) {
            where = new StringBuilder(TextUtils.isEmpty(selection) ? "" : "(" + selection + ")").
                    append(TextUtils.isEmpty(selection) ? "" : " AND ").
                    append("_id").
                    append(" = ").
                    append(uri.getPathSegments().get(0)).
                    toString();
        } else {
            where = new StringBuilder(TextUtils.isEmpty(selection) ? "" : selection).toString();
        }
        // Without a sort order, rows come back by _id ascending.
        String sort = TextUtils.isEmpty(sortOrder) ? "_id" : sortOrder;

        SQLiteDatabase db = DbHandler.getInstance(getContext()).getDb();
        Cursor c = db.query("sending_mms_v2", projection, where, selectionArgs, null, null, sort);
        // The cursor is registered on the requested URI so a notifyChange on it prompts observers
        // to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ALL_ROWS:
                return "vnd.android.cursor.dir/com.zalneren.uinbox";
            case SINGLE_ROW:
                return "vnd.android.cursor.item/messages";
            default:
                // Unmatched URIs fail here instead of returning null.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
}
