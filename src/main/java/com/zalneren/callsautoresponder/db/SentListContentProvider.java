package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import com.zalneren.utils.Log;

public class SentListContentProvider extends ContentProvider {
    private static final String TAG = "SentListContentProvider";

    private static final String contentProviderURL = "content://com.zalneren.meeting.pro.sentlist";
    private static final String contentDetailsProviderURL = "content://com.zalneren.meeting.pro.sentlist/details";

    private static final String authorities = "com.zalneren.meeting.pro.sentlist";

    public static final int CODE_GENERAL = 1;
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

    public static final String GENERAL_SQL = "select s." + "_id" + " as _id" +
            ", s." + "profile_id" + ", s." + "status_name" +
            ", s." + "run_id" + ", s." + "sending_time" +
            ", ( select count(s1." + "status" + ") from " + "sending_mms_v2" + " s1 " +
            "where s1." + "status" + "=" + 1 + " and s1." + "profile_id" + " = s." + "profile_id" +
            " and s1." + "run_id" + " = s." + "run_id" +
            " group by s1." + "profile_id" + ", s1." + "run_id" + ", s1." + "status" + " ) as count_1" +
            ", ( select count(s2." + "status" + ") from " + "sending_mms_v2" + " s2 " +
            "where s2." + "status" + "=" + 2 + " and s2." + "profile_id" + " = s." + "profile_id" +
            " and s2." + "run_id" + " = s." + "run_id" +
            " group by s2." + "profile_id" + ", s2." + "run_id" + ", s2." + "status" + " ) as count_2" +
            ", ( select count(s3." + "status" + ") from " + "sending_mms_v2" + " s3 " +
            "where s3." + "status" + "=" + 3 + " and s3." + "profile_id" + " = s." + "profile_id" +
            " and s3." + "run_id" + " = s." + "run_id" +
            " group by s3." + "profile_id" + ", s3." + "run_id" + ", s3." + "status" + " ) as count_3 " +
            "from " + "sending_mms_v2" + " s ";
    public static final String GENERAL_SQL2 = " group by s." + "profile_id" + ", s." + "run_id" + " order by s." + "sending_time" + " desc";

    public static final String GENERAL_LOG_SQL = "select s." + "_id" + " as _id" +
            ", s." + "profile_id" + ", s." + "status_name" +
            ", s." + "run_id" + ", s." + "sending_time" +
            ", ( select count(s1." + "status" + ") from " + "sending_mms_v2" + " s1 " +
            "where s1." + "status" + "=" + 1 + " and s1." + "profile_id" + " = s." + "profile_id" +
            " and s1." + "run_id" + " = s." + "run_id" +
            " group by s1." + "profile_id" + ", s1." + "run_id" + ", s1." + "status" + " ) as count_1" +
            ", ( select count(s2." + "status" + ") from " + "sending_mms_v2" + " s2 " +
            "where s2." + "status" + "=" + 2 + " and s2." + "profile_id" + " = s." + "profile_id" +
            " and s2." + "run_id" + " = s." + "run_id" +
            " group by s2." + "profile_id" + ", s2." + "run_id" + ", s2." + "status" + " ) as count_2" +
            ", ( select count(s3." + "status" + ") from " + "sending_mms_v2" + " s3 " +
            "where s3." + "status" + "=" + 3 + " and s3." + "profile_id" + " = s." + "profile_id" +
            " and s3." + "run_id" + " = s." + "run_id" +
            " group by s3." + "profile_id" + ", s3." + "run_id" + ", s3." + "status" + " ) as count_3, " +
            "min(s." + "sending_time" + ") as start_time, " +
            "max(s." + "sending_time" + ") as end_time " +
            "from " + "sending_mms_v2" + " s " +
            " group by s." + "profile_id" + ", s." + "run_id" + " order by s." + "sending_time" + " desc";

    public static final String DETAILS_SQL = "select " +
            "_id" + ", " +
            "profile_id" + ", " +
            "run_id" + ", " +
            "sending_time" + ", " +
            "status" + ", " +
            "lookup" + ", " +
            "phone_number" + ", " +
            "message" + ", " +
            "keywords" + " from " +
            "sending_mms_v2" + " where " +
            "profile_id" + "=? AND " +
            "run_id" + "=?";

    public static final Uri CONTENT_URI = Uri.parse(contentProviderURL);
    public static final Uri CONTENT_DETAILS_URI = Uri.parse(contentDetailsProviderURL);

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(authorities, "", CODE_GENERAL);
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

        if (sUriMatcher.match(uri) == CODE_DETAILS) {
            if (Log.IS_LOG) {
                Log.i(TAG, "start DETAILS_SQL query SQL=" + DETAILS_SQL);
            }
            c = DbHandler.getInstance(getContext()).getDb().rawQuery(DETAILS_SQL, selectionArgs);
        } else {
            StringBuilder SQL = new StringBuilder(GENERAL_SQL);

            if (!TextUtils.isEmpty(selection)) {
                SQL.append("where ").append(selection);
            }
            SQL.append(GENERAL_SQL2);

            if (Log.IS_LOG) {
                Log.i(TAG, "start CODE_GENERAL query SQL=" + SQL);
            }
            c = DbHandler.getInstance(getContext()).getDb().rawQuery(SQL.toString(), selectionArgs);
        }

        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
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
        return result;
    }
}
