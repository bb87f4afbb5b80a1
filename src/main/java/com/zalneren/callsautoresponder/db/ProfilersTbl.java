/*
 * Persists the schedules of statuses and answers the scheduler's questions about them. Profiles
 * are written whole through toContentValues and read whole through fromCursor. Single flags such
 * as active, working and run id are changed in place by id. Listing queries share the query
 * helper, which reads matching rows in id order and, when asked, has DbHandler load each profile's
 * Status after the cursor is closed. Listing queries add NOT_TEMPORARY, so temporary rows are seen
 * only through the id lookup, hasWorkingNow, the default-profile methods and the deletes.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * Profiles: the schedule of a status (Profile). Profiles read as lists carry their loaded Status.
 * Temporary profiles (test sends) are never listed.
 */
public class ProfilersTbl {
	private static final String TAG = "ProfilersTbl";

	public static final String TABLE_NAME = "profiles";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_STATUS_ID = "status_id";
	public static final String COLUMN_STATUS_TYPE = "status_type";
	public static final String COLUMN_START_TIME = "start_time";
	public static final String COLUMN_END_TIME = "end_time";
	public static final String COLUMN_START_DATE = "start_date";
	public static final String COLUMN_END_DATE = "end_date";
	public static final String COLUMN_IS_ACTIVE = "is_active";
	public static final String COLUMN_HAS_ALARM = "has_alarm";
	public static final String COLUMN_REPEAT_WEEKLY = "repeat_weekly";
	/**
	 * This is a prefix, not a column. The schema builds repeat_on_0 to repeat_on_6 from it, and
	 * toContentValues and fromCursor append 0 up to Profile.REPEAT_ON_COUNT - 1, so that count has
	 * to stay within the seven columns created here.
	 */
	public static final String COLUMN_REPEAT_ON = "repeat_on_";
	public static final String COLUMN_REPEAT_MONTHLY = "repeat_monthly";
	public static final String COLUMN_REPEAT_YEARLY = "repeat_yearly";
	public static final String COLUMN_SENDER_TYPE = "sender_type";
	public static final String COLUMN_IS_DEFAULT = "is_default";
	public static final String COLUMN_IS_WORKING = "is_working";
	public static final String COLUMN_HAS_SENT_ERROR = "has_sent_error";
	public static final String COLUMN_RUN_ID = "run_id";
	public static final String COLUMN_IS_TEMPORARY = "is_temporary";

	/**
	 * Flags are integer 0/1 columns and text columns default to an empty string, so a column not
	 * given on insert reads back as false or empty.
	 */
	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(" + //
			COLUMN_ID + " integer primary key autoincrement, " + //
			COLUMN_STATUS_ID + " integer, " + //
			COLUMN_STATUS_TYPE + " integer, " + //
			COLUMN_START_TIME + " text default '', " + //
			COLUMN_END_TIME + " text default '', " + //
			COLUMN_START_DATE + " text default '', " + //
			COLUMN_END_DATE + " text default '', " + //
			COLUMN_IS_ACTIVE + " integer default 0, " + //
			COLUMN_HAS_ALARM + " integer default 0, " + //
			COLUMN_REPEAT_WEEKLY + " integer default 0, " + //
			COLUMN_REPEAT_ON + "0 integer default 0, " + //
			COLUMN_REPEAT_ON + "1 integer default 0, " + //
			COLUMN_REPEAT_ON + "2 integer default 0, " + //
			COLUMN_REPEAT_ON + "3 integer default 0, " + //
			COLUMN_REPEAT_ON + "4 integer default 0, " + //
			COLUMN_REPEAT_ON + "5 integer default 0, " + //
			COLUMN_REPEAT_ON + "6 integer default 0, " + //
			COLUMN_REPEAT_MONTHLY + " integer default 0, " + //
			COLUMN_REPEAT_YEARLY + " integer default 0, " + //
			COLUMN_SENDER_TYPE + " integer default 0, " + //
			COLUMN_IS_DEFAULT + " integer default 0, " + //
			COLUMN_IS_WORKING + " integer default 0, " + //
			COLUMN_HAS_SENT_ERROR + " integer default 0, " + //
			COLUMN_RUN_ID + " integer default 0, " + //
			COLUMN_IS_TEMPORARY + " integer default 0" + //
			");";

	private static final String WHERE_ID = COLUMN_ID + "=?";
	/**
	 * Added to the listing queries so temporary rows never appear in lists; lookups by id and the
	 * deletes do not use it.
	 */
	private static final String NOT_TEMPORARY = COLUMN_IS_TEMPORARY + "=0";

	/**
	 * Used only by query, to load each listed profile's Status.
	 */
	private final DbHandler _dbHandler;
	private final SQLiteDatabase _database;

	public ProfilersTbl(DbHandler dbHandler, SQLiteDatabase db) {
		_dbHandler = dbHandler;
		_database = db;
	}

	/**
	 * Inserts the profile, writes the new id into it and returns it (-1 on failure).
	 */
	public long createNewProfile(Context context, Profile profile) {
		// A failed insert returns -1; the profile then keeps its old id, so a later save tries to
		// insert it again.
		long id = _database.insert(TABLE_NAME, null, toContentValues(profile));
		if (Log.IS_LOG)
			Log.i(TAG, "createNewProfile id=" + id);
		if (id >= 0) {
			profile.setId((int) id);
		}
		return id;
	}

	/**
	 * Inserts a profile whose id is below 0 (and writes the new id back into it), else updates its
	 * row.
	 */
	public void save(Context context, Profile profile) {
		// An id below 0 marks a profile that was never stored. An update for an id with no row
		// changes nothing and does not insert.
		if (profile.getId() < 0) {
			createNewProfile(context, profile);
		} else {
			_database.update(TABLE_NAME, toContentValues(profile), WHERE_ID, args(profile.getId()));
		}
	}

	private ContentValues toContentValues(Profile p) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS_ID, p.getStatusId());
		// setStatus does not change the profile's status type, so the loaded Status wins
		values.put(COLUMN_STATUS_TYPE, p.getStatus() != null ? p.getStatus().getType() : p.getStatusType());
		values.put(COLUMN_START_TIME, p.getStartTimeStr());
		values.put(COLUMN_END_TIME, p.getEndTimeStr());
		values.put(COLUMN_START_DATE, p.getStartDate());
		values.put(COLUMN_END_DATE, p.getEndDate());
		values.put(COLUMN_IS_ACTIVE, p.getIsActive());
		values.put(COLUMN_HAS_ALARM, p.getHasAlarm());
		values.put(COLUMN_REPEAT_WEEKLY, p.getRepeateWeekly());
		for (int i = 0; i < Profile.REPEAT_ON_COUNT; i++) {
			values.put(COLUMN_REPEAT_ON + i, p.getRepeatByDay(i));
		}
		values.put(COLUMN_REPEAT_MONTHLY, p.getRepeatMonthly());
		values.put(COLUMN_REPEAT_YEARLY, p.getRepeatYearly());
		values.put(COLUMN_SENDER_TYPE, p.getSenderType());
		values.put(COLUMN_IS_DEFAULT, p.getIsDefault());
		values.put(COLUMN_IS_WORKING, p.isWorkingNow());
		values.put(COLUMN_HAS_SENT_ERROR, p.getHasSentError());
		values.put(COLUMN_RUN_ID, p.getRunId());
		values.put(COLUMN_IS_TEMPORARY, p.getIsTemporary());
		return values;
	}

	private Profile fromCursor(Cursor c) {
		// Columns are found by name rather than by position, because query passes a null
		// projection and reads every column. getColumnIndexOrThrow throws if the schema lacks a
		// column. The constructor takes the first fields and the rest are set afterwards.
		Profile p = new Profile(c.getInt(c.getColumnIndexOrThrow(COLUMN_ID)), getInt(c, COLUMN_STATUS_ID),
				getInt(c, COLUMN_STATUS_TYPE), getString(c, COLUMN_START_TIME), getString(c, COLUMN_END_TIME),
				getString(c, COLUMN_START_DATE), getString(c, COLUMN_END_DATE), getBool(c, COLUMN_IS_ACTIVE),
				getBool(c, COLUMN_HAS_ALARM), getBool(c, COLUMN_REPEAT_WEEKLY), getBool(c, COLUMN_IS_DEFAULT));
		for (int i = 0; i < Profile.REPEAT_ON_COUNT; i++) {
			p.setRepeatByDay(i, getBool(c, COLUMN_REPEAT_ON + i));
		}
		p.setRepeatMonthly(getBool(c, COLUMN_REPEAT_MONTHLY));
		p.setRepeatYearly(getBool(c, COLUMN_REPEAT_YEARLY));
		p.setSenderType(getInt(c, COLUMN_SENDER_TYPE));
		p.setWorkingNow(getBool(c, COLUMN_IS_WORKING));
		p.setHasSentError(getBool(c, COLUMN_HAS_SENT_ERROR));
		p.setRunId(getInt(c, COLUMN_RUN_ID));
		p.setIsTemporary(getBool(c, COLUMN_IS_TEMPORARY));
		return p;
	}

	private static int getInt(Cursor c, String column) {
		return c.getInt(c.getColumnIndexOrThrow(column));
	}

	private static boolean getBool(Cursor c, String column) {
		return c.getInt(c.getColumnIndexOrThrow(column)) != 0;
	}

	private static String getString(Cursor c, String column) {
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	/**
	 * Turns ids into the string arguments that selections bind; int ids widen to long, so args(7)
	 * gives {"7"}.
	 */
	private static String[] args(long... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	/**
	 * The profile row without its Status (DbHandler.getProfile loads that), or null.
	 */
	Profile getProfileById(int id) {
		// NOT_TEMPORARY is not applied, so a temporary profile is found by its id too.
		ArrayList<Profile> list = query(WHERE_ID, args(id), false);
		return list.isEmpty() ? null : list.get(0);
	}

	private ArrayList<Profile> query(String selection, String[] selectionArgs, boolean withStatus) {
		ArrayList<Profile> list = new ArrayList<Profile>();
		Cursor cursor = _database.query(TABLE_NAME, null, selection, selectionArgs, null, null, COLUMN_ID);
		try {
			while (cursor.moveToNext()) {
				list.add(fromCursor(cursor));
			}
		} finally {
			cursor.close();
		}
		// The Status is loaded only after the cursor is closed, so each loadStatus runs its own
		// query with no profile cursor still open.
		if (withStatus) {
			for (Profile next : list) {
				_dbHandler.loadStatus(next, false);
			}
		}
		return list;
	}

	/**
	 * For callers that need only existence or ids; rows come back as Long in id order and no other
	 * column is read.
	 */
	private ArrayList<Long> queryIds(String selection, String[] selectionArgs) {
		ArrayList<Long> ids = new ArrayList<Long>();
		Cursor cursor = _database.query(TABLE_NAME, new String[] { COLUMN_ID }, selection, selectionArgs, null, null,
				COLUMN_ID);
		try {
			while (cursor.moveToNext()) {
				ids.add(cursor.getLong(0));
			}
		} finally {
			cursor.close();
		}
		return ids;
	}

	private void updateColumn(int id, String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		_database.update(TABLE_NAME, values, WHERE_ID, args(id));
	}

	public void setActive(int id, boolean active) {
		if (Log.IS_LOG)
			Log.i(TAG, "setActive id=" + id + " active=" + active);
		updateColumn(id, COLUMN_IS_ACTIVE, active ? 1 : 0);
	}

	public void setWorking(int id, boolean working) {
		if (Log.IS_LOG)
			Log.i(TAG, "setWorking id=" + id + " working=" + working);
		updateColumn(id, COLUMN_IS_WORKING, working ? 1 : 0);
	}

	public void incrementRunId(int id) {
		// The increment runs inside SQL, so it starts from the stored run id rather than a value
		// held in a Profile. Run id 4 becomes 5, and an unknown id changes no row.
		_database.execSQL("UPDATE " + TABLE_NAME + " SET " + COLUMN_RUN_ID + "=" + COLUMN_RUN_ID + "+1 WHERE "
				+ WHERE_ID, new Object[] { id });
	}

	/**
	 * Stores millis as the profile's start time and date, in the form Profile keeps them.
	 */
	public void saveStartTime(int id, long millis) {
		Time time = new Time();
		// Time converts millis in the default timezone. time.month is zero-based, as Time keeps
		// it, and is passed to Utils.getDateString unchanged.
		time.set(millis);
		ContentValues values = new ContentValues();
		values.put(COLUMN_START_TIME, Utils.getTimeString(time.hour, time.minute));
		values.put(COLUMN_START_DATE, Utils.getDateString(time.monthDay, time.month, time.year));
		_database.update(TABLE_NAME, values, WHERE_ID, args(id));
	}

	/**
	 * The id of the default profile, or -1 when there is none.
	 */
	public int getDefaultProfileId() {
		// Nothing stops several rows from being default; the one with the lowest id wins.
		// Temporary rows are not filtered here.
		ArrayList<Long> ids = queryIds(COLUMN_IS_DEFAULT + "=1", null);
		return ids.isEmpty() ? -1 : ids.get(0).intValue();
	}

	/**
	 * The status id of the default profile, or -1 when there is none.
	 */
	public int getDefaultProfileStatusId() {
		// Reads the whole row only for its status id; the lowest-id rule of getDefaultProfileId
		// applies here too.
		ArrayList<Profile> list = query(COLUMN_IS_DEFAULT + "=1", null, false);
		return list.isEmpty() ? -1 : list.get(0).getStatusId();
	}

	public void setDefaultProfileStatus(int statusId) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS_ID, statusId);
		// Updates every default row whatever its id; with no default row, nothing changes.
		_database.update(TABLE_NAME, values, COLUMN_IS_DEFAULT + "=1", null);
	}

	public boolean hasWorkingNow(int statusType) {
		// Temporary profiles count too, since NOT_TEMPORARY is not added.
		return !queryIds(COLUMN_IS_WORKING + "=1 AND " + COLUMN_STATUS_TYPE + "=?", args(statusType)).isEmpty();
	}

	public boolean hasActiveOrDefaultProfilersByStatus(Context context, int statusId) {
		// The parentheses matter: AND binds tighter than OR, so without them any default profile
		// of any status would match.
		return !queryIds(COLUMN_STATUS_ID + "=? AND (" + COLUMN_IS_ACTIVE + "=1 OR " + COLUMN_IS_DEFAULT + "=1) AND "
				+ NOT_TEMPORARY, args(statusId)).isEmpty();
	}

	/**
	 * Active profiles of every status type but the sender (2), except excludeId (-1 excludes none).
	 */
	public ArrayList<Profile> getActiveResponderProfilers(int excludeId) {
		// Status type 2 is left out here and asked for in getActiveNotWorkingYetSenderProfilers;
		// each result carries its Status.
		return query(COLUMN_IS_ACTIVE + "=1 AND " + COLUMN_STATUS_TYPE + "<>2 AND " + NOT_TEMPORARY + " AND "
				+ COLUMN_ID + "<>?", args(excludeId), true);
	}

	public ArrayList<Profile> getActiveNotWorkingYetSenderProfilers() {
		// Active sender profiles (type 2) whose working flag is still 0, each with its Status
		// loaded.
		return query(COLUMN_IS_ACTIVE + "=1 AND " + COLUMN_IS_WORKING + "=0 AND " + COLUMN_STATUS_TYPE + "=2 AND "
				+ NOT_TEMPORARY, null, true);
	}

	/**
	 * Working keyword-responder profiles (status type 3) whose status keywords contain the text.
	 * The caller matches each keyword exactly.
	 */
	public ArrayList<Profile> getWorkingProfilersByKeyword(String text) {
		String sql = COLUMN_IS_WORKING + "=1 AND " + COLUMN_STATUS_TYPE + "=3 AND " + NOT_TEMPORARY + " AND "
				+ COLUMN_STATUS_ID + " IN (SELECT " + StatusesTbl.COLUMN_ID + " FROM " + StatusesTbl.TABLE_NAME
				+ " WHERE " + StatusesTbl.COLUMN_KEYWORDS + " LIKE ?)";
		// The text is trimmed and wrapped in %, so "stop " searches "%stop%", which also matches
		// keywords such as "nonstop". Null searches "%%" and matches every status with non-null
		// keywords. The characters % and _ inside the text act as wildcards, and SQLite's LIKE
		// ignores ASCII case.
		return query(sql, new String[] { "%" + (text == null ? "" : text.trim()) + "%" }, true);
	}

	/**
	 * The profiles of this status type with their Status; a profile whose status is gone is left
	 * out.
	 */
	public ArrayList<Profile> getProfilersByType(int statusType) {
		// The filtering happens in Java after the query, because DbHandler loads each profile's
		// Status separately.
		ArrayList<Profile> list = query(COLUMN_STATUS_TYPE + "=? AND " + NOT_TEMPORARY, args(statusType), true);
		ArrayList<Profile> profiles = new ArrayList<Profile>();
		for (Profile next : list) {
			if (next.getStatus() != null) {
				profiles.add(next);
			}
		}
		return profiles;
	}

	/**
	 * Ids of the profiles of this status type that are not working now; the default profile only
	 * with includeDefault.
	 */
	public ArrayList<Long> getAllNotWorkingProfilersIds(int statusType, boolean includeDefault) {
		String sql = COLUMN_STATUS_TYPE + "=? AND " + COLUMN_IS_WORKING + "=0 AND " + NOT_TEMPORARY;
		// For example, (1, false) gives "status_type=? AND is_working=0 AND is_temporary=0 AND
		// is_default=0", bound to "1".
		if (!includeDefault) {
			sql += " AND " + COLUMN_IS_DEFAULT + "=0";
		}
		return queryIds(sql, args(statusType));
	}

	public void deleteProfilesArr(ArrayList<Long> ids) {
		DbHandler.deleteByIds(_database, TABLE_NAME, ids);
	}

	public void deleteProfilersByStatus(int statusId) {
		// Temporary profiles of that status are removed too, since NOT_TEMPORARY is not applied.
		_database.delete(TABLE_NAME, COLUMN_STATUS_ID + "=?", args(statusId));
	}

	/**
	 * Deletes the profiles of a status type: 1 responder, 2 sender.
	 */
	public void removeByType(int statusType) {
		// Temporary profiles, and the default one when it has that type, are removed as well.
		_database.delete(TABLE_NAME, COLUMN_STATUS_TYPE + "=?", args(statusType));
	}
}
