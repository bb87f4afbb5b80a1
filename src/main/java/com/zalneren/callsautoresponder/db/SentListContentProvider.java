/*
 * Serves a read-only history of message sending runs from SendingMessagesTbl, built with raw SQL
 * instead of table queries. The bare authority returns one summary row per profile and run, with
 * counts of rows in each status; the /details URI returns the individual rows of one run. The SQL
 * strings are composed once in static fields, so the INDEX_ constants must keep step with their
 * column order. query picks the string from the URI match and appends the caller's selection,
 * while insert, delete and update always throw.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.utils.Log;

public class SentListContentProvider extends ContentProvider {
    private static final String TAG = "SentListContentProvider";

    private static final String contentProviderURL = "content://com.zalneren.meeting.pro.sentlist";
    private static final String contentDetailsProviderURL = "content://com.zalneren.meeting.pro.sentlist/details";

    private static final String authorities = "com.zalneren.meeting.pro.sentlist";

    public static final int CODE_GENERAL = 1;
    /**
     * These follow the select order of RUN_AND_COUNTS_SQL and then GENERAL_LOG_SQL. Indices 8 and
     * 9 exist only in GENERAL_LOG_SQL, since the summary built by query ends after count_3 at
     * index 7.
     */
    public static final int INDEX_ID = 0;
    public static final int INDEX_PROFILE_ID = 1;
    public static final int INDEX_PROFILE_NAME = 2;
    public static final int INDEX_RUN_ID = 3;
    public static final int INDEX_SENDING_TIME = 4;
    public static final int INDEX_SENDING_COUNT = 5;
    public static final int INDEX_SENT_COUNT = 6;
    public static final int INDEX_ERROR_COUNT = 7;
    public static final int INDEX_START_TIME = 8;
    public static final int INDEX_END_TIME = 9;

    public static final int CODE_DETAILS = 2;
    /**
     * These follow the column order of DETAILS_SQL, from the id at 0 to the keywords at 8.
     */
    public static final int INDEX_DETAILS_ID = 0;
    public static final int INDEX_DETAILS_PROFILE_ID = 1;
    public static final int INDEX_DETAILS_RUN_ID = 2;
    public static final int INDEX_DETAILS_SENDING_TIME = 3;
    public static final int INDEX_DETAILS_STATUS = 4;
    public static final int INDEX_DETAILS_CONT_LOOKUP = 5;
    public static final int INDEX_DETAILS_CONT_NUMBER = 6;
    public static final int INDEX_DETAILS_MESSAGE_ID = 7;
    public static final int INDEX_DETAILS_KEYWORDS = 8;

    private static final UriMatcher sUriMatcher;

    /**
     * The run columns and the counts of its rows by status (1 sending, 2 sent, 3 error), shared by
     * the screen's summary and the exported one.
     */
    private static final String RUN_AND_COUNTS_SQL = "select s." + SendingMessagesTbl.COLUMN_ID + " as _id" +
            ", s." + SendingMessagesTbl.COLUMN_PROFILE_ID + ", s." + SendingMessagesTbl.COLUMN_STATUS_NAME +
            ", s." + SendingMessagesTbl.COLUMN_RUN_ID + ", s." + SendingMessagesTbl.COLUMN_SENDING_TIME +
            ", ( select count(s1." + SendingMessagesTbl.COLUMN_STATUS + ") from " +
            SendingMessagesTbl.TABLE_NAME + " s1 " +
            "where s1." + SendingMessagesTbl.COLUMN_STATUS + "=" + SendingMmsMessage.STATUS_INSERTED +
            " and s1." + SendingMessagesTbl.COLUMN_PROFILE_ID + " = s." +
            SendingMessagesTbl.COLUMN_PROFILE_ID +
            " and s1." + SendingMessagesTbl.COLUMN_RUN_ID + " = s." + SendingMessagesTbl.COLUMN_RUN_ID +
            " group by s1." + SendingMessagesTbl.COLUMN_PROFILE_ID + ", s1." +
            SendingMessagesTbl.COLUMN_RUN_ID + ", s1." + SendingMessagesTbl.COLUMN_STATUS +
            " ) as count_1" +
            ", ( select count(s2." + SendingMessagesTbl.COLUMN_STATUS + ") from " +
            SendingMessagesTbl.TABLE_NAME + " s2 " +
            "where s2." + SendingMessagesTbl.COLUMN_STATUS + "=" + SendingMmsMessage.STATUS_SUCESSFULL +
            " and s2." + SendingMessagesTbl.COLUMN_PROFILE_ID + " = s." +
            SendingMessagesTbl.COLUMN_PROFILE_ID +
            " and s2." + SendingMessagesTbl.COLUMN_RUN_ID + " = s." + SendingMessagesTbl.COLUMN_RUN_ID +
            " group by s2." + SendingMessagesTbl.COLUMN_PROFILE_ID + ", s2." +
            SendingMessagesTbl.COLUMN_RUN_ID + ", s2." + SendingMessagesTbl.COLUMN_STATUS +
            " ) as count_2" +
            ", ( select count(s3." + SendingMessagesTbl.COLUMN_STATUS + ") from " +
            SendingMessagesTbl.TABLE_NAME + " s3 " +
            "where s3." + SendingMessagesTbl.COLUMN_STATUS + "=" + SendingMmsMessage.STATUS_ERROR +
            " and s3." + SendingMessagesTbl.COLUMN_PROFILE_ID + " = s." +
            SendingMessagesTbl.COLUMN_PROFILE_ID +
            " and s3." + SendingMessagesTbl.COLUMN_RUN_ID + " = s." + SendingMessagesTbl.COLUMN_RUN_ID +
            " group by s3." + SendingMessagesTbl.COLUMN_PROFILE_ID + ", s3." +
            SendingMessagesTbl.COLUMN_RUN_ID + ", s3." + SendingMessagesTbl.COLUMN_STATUS +
            " ) as count_3";

    /**
     * Ends with the alias and a space so query can append "where" and a selection directly before
     * GENERAL_SQL_GROUP_AND_ORDER.
     */
    public static final String GENERAL_SQL = RUN_AND_COUNTS_SQL +
            " from " + SendingMessagesTbl.TABLE_NAME + " s ";
    /**
     * Grouping by profile and run collapses each run into one row, with the newest first. Columns
     * outside the aggregates, such as _id, come from a row that SQLite picks within the group.
     */
    public static final String GENERAL_SQL_GROUP_AND_ORDER = " group by s." +
            SendingMessagesTbl.COLUMN_PROFILE_ID + ", s." + SendingMessagesTbl.COLUMN_RUN_ID + " order by s." +
            SendingMessagesTbl.COLUMN_SENDING_TIME + " desc";

    /**
     * Adds the first and last sending time of each run, and always covers every run because no
     * WHERE clause goes before the grouping.
     */
    public static final String GENERAL_LOG_SQL = RUN_AND_COUNTS_SQL + ", " +
            "min(s." + SendingMessagesTbl.COLUMN_SENDING_TIME + ") as start_time, " +
            "max(s." + SendingMessagesTbl.COLUMN_SENDING_TIME + ") as end_time " +
            "from " + SendingMessagesTbl.TABLE_NAME + " s " + GENERAL_SQL_GROUP_AND_ORDER;

    /**
     * Both placeholders must be bound: selectionArgs holds the profile id, then the run id, e.g.
     * {"3", "7"} for run 7 of profile 3.
     */
    public static final String DETAILS_SQL = "select " +
            SendingMessagesTbl.COLUMN_ID + ", " +
            SendingMessagesTbl.COLUMN_PROFILE_ID + ", " +
            SendingMessagesTbl.COLUMN_RUN_ID + ", " +
            SendingMessagesTbl.COLUMN_SENDING_TIME + ", " +
            SendingMessagesTbl.COLUMN_STATUS + ", " +
            SendingMessagesTbl.COLUMN_CONTACT_LOOKUP + ", " +
            SendingMessagesTbl.COLUMN_CONTACT_NUMBER + ", " +
            SendingMessagesTbl.COLUMN_MESSAGE_ID + ", " +
            SendingMessagesTbl.COLUMN_KEYWORDS + " from " +
            SendingMessagesTbl.TABLE_NAME + " where " +
            SendingMessagesTbl.COLUMN_PROFILE_ID + "=? AND " +
            SendingMessagesTbl.COLUMN_RUN_ID + "=?";

    public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);
    public static final Uri CONTENT_DETAILS_URI = Uri.parse(contentDetailsProviderURL);

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(authorities, "", CODE_GENERAL);
        // Only the bare authority and the exact path "details" match, and CONTENT_DETAILS_URI is
        // the second.
        sUriMatcher.addURI(authorities, "details", CODE_DETAILS);
    }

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
        Cursor c;

        // Any URI other than details, including unmatched ones, falls to the summary branch.
        if (sUriMatcher.match(uri) == CODE_DETAILS) {
            if (Log.IS_LOG) {
                Log.i(TAG, "start DETAILS_SQL query SQL=" + DETAILS_SQL);
            }
            // This branch ignores projection, selection and sortOrder and uses only selectionArgs.
            c = DbHandler.getInstance(getContext()).getDb().rawQuery(DETAILS_SQL, selectionArgs);
        } else {
            StringBuilder SQL = new StringBuilder(GENERAL_SQL);

            if (!TextUtils.isEmpty(selection)) {
                // With a selection, the text reads "... from <table> s where <selection> group by
                // ...", so the selection may use the alias s and its ? marks bind from
                // selectionArgs. Projection and sortOrder are ignored, so the order is always the
                // grouped one.
                SQL.append("where ").append(selection);
            }
            SQL.append(GENERAL_SQL_GROUP_AND_ORDER);

            if (Log.IS_LOG) {
                Log.i(TAG, "start CODE_GENERAL query SQL=" + SQL);
            }
            c = DbHandler.getInstance(getContext()).getDb().rawQuery(SQL.toString(), selectionArgs);
        }

        // Cursors from both branches are registered on the requested URI so a notifyChange on it
        // prompts observers to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are refused on every URI.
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
        int match = sUriMatcher.match(url);
        String result = null;
        switch (match) {
            case CODE_GENERAL:
                result = "vnd.android.cursor.dir/com.zalneren.sentlist";
                break;
            case CODE_DETAILS:
                result = "vnd.android.cursor.item/com.zalneren.sentlist/details";
                break;
        }
        // Returns null when the URI matches neither path.
        return result;
    }
}
