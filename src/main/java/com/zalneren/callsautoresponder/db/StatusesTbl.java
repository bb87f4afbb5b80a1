/*
 * Stores response statuses in a SQLite table and turns its rows into Status objects. A row is
 * created with only a name and type, then filled through updateStatus; until then the column
 * defaults apply, which are -1 in both id columns, empty keywords and 0 in every flag. Every read
 * goes through the private query helper, which selects COLUMNS_ALL and sorts by _id, so the lowest
 * id of a type comes first. The class only holds the database handle passed in, and opening or
 * closing it is left to the caller.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.Status;

import java.util.ArrayList;

/**
 * Statuses: name, type (1 responder, 2 sender, 3 keyword responder, 4 subscription message), the
 * message id, keywords and subscription options. Rows are read without message and lists
 * (DbHandler.getStatus loads those).
 */
public class StatusesTbl {

	public static final String TABLE_NAME = "statuses";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_MESSAGE_ID = "message_id";
	public static final String COLUMN_KEYWORDS = "keywords";
	public static final String COLUMN_SUBSCRIPTION_ID = "subscription_id";
	public static final String COLUMN_SEND_OPT_IN = "send_opt_in";
	public static final String COLUMN_ADD_LEGAL_TEXT = "add_legal_text";
	public static final String COLUMN_ADD_PRIVACY_POLICY = "add_privacy_policy";
	public static final String COLUMN_ADD_SIGNATURE = "add_signature";
	public static final String COLUMN_ADD_OPT_OUT = "add_opt_out";

	/**
	 * The order must match the positions read in query: index 0 is _id and index 10 is
	 * add_opt_out. A new column must be appended here and read at its new index there.
	 */
	public static final String[] COLUMNS_ALL = new String[] { COLUMN_ID, COLUMN_NAME, COLUMN_TYPE, COLUMN_MESSAGE_ID,
			COLUMN_KEYWORDS, COLUMN_SUBSCRIPTION_ID, COLUMN_SEND_OPT_IN, COLUMN_ADD_LEGAL_TEXT,
			COLUMN_ADD_PRIVACY_POLICY, COLUMN_ADD_SIGNATURE, COLUMN_ADD_OPT_OUT };

	/**
	 * Boolean options are kept as integers 0 or 1, and the type column has no default, so
	 * createNewStatus always supplies it.
	 */
	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(" + //
			COLUMN_ID + " integer primary key autoincrement, " + //
			COLUMN_NAME + " text not null, " + //
			COLUMN_TYPE + " integer, " + //
			COLUMN_MESSAGE_ID + " integer default -1, " + //
			COLUMN_KEYWORDS + " text default '', " + //
			COLUMN_SUBSCRIPTION_ID + " integer default -1, " + //
			COLUMN_SEND_OPT_IN + " integer default 0, " + //
			COLUMN_ADD_LEGAL_TEXT + " integer default 0, " + //
			COLUMN_ADD_PRIVACY_POLICY + " integer default 0, " + //
			COLUMN_ADD_SIGNATURE + " integer default 0, " + //
			COLUMN_ADD_OPT_OUT + " integer default 0" + //
			");";

	static final String WHERE_ID = COLUMN_ID + "=?";

	private final SQLiteDatabase _database;

	public StatusesTbl(SQLiteDatabase db) {
		_database = db;
	}

	/**
	 * Returns the new row id, or -1 when the insert fails; a null name fails because the name
	 * column is not null.
	 */
	public long createNewStatus(String name, int type) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, name);
		values.put(COLUMN_TYPE, type);
		return _database.insert(TABLE_NAME, null, values);
	}

	public void deleteStatus(int id) {
		_database.delete(TABLE_NAME, WHERE_ID, new String[] { String.valueOf(id) });
	}

	/**
	 * Only whether a matching row exists matters, so only _id is fetched. The SQL = comparison
	 * matches the name exactly and is case-sensitive. The finally block closes the cursor even if
	 * moveToFirst throws.
	 */
	public boolean existStatusName(String name) {
		Cursor cursor = _database.query(TABLE_NAME, new String[] { COLUMN_ID }, COLUMN_NAME + "=?",
				new String[] { name }, null, null, null);
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * The oldest status of the type, or null.
	 */
	public Status getFirstStatus(int type) {
		// query orders by _id, so index 0 is the lowest id of the type, although every row of that
		// type is still loaded to find it.
		ArrayList<Status> list = query(COLUMN_TYPE + "=?", String.valueOf(type));
		return list.isEmpty() ? null : list.get(0);
	}

	public Status getStatus(int id) {
		ArrayList<Status> list = query(WHERE_ID, String.valueOf(id));
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Returns an empty list, never null, when no status has the type.
	 */
	public ArrayList<Status> getStatusData(int type) {
		return query(COLUMN_TYPE + "=?", String.valueOf(type));
	}

	public void updateStatus(int id, String name, int msgId, String keywords, int subscrId, boolean sendOptIn,
			boolean addLegalText, boolean addPrivacyPolicy, boolean addSignature, boolean addOptOut) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, name);
		values.put(COLUMN_MESSAGE_ID, msgId);
		values.put(COLUMN_KEYWORDS, keywords);
		values.put(COLUMN_SUBSCRIPTION_ID, subscrId);
		// Booleans go in through ContentValues and are stored as 1 and 0, which query turns back
		// into booleans with != 0.
		values.put(COLUMN_SEND_OPT_IN, sendOptIn);
		values.put(COLUMN_ADD_LEGAL_TEXT, addLegalText);
		values.put(COLUMN_ADD_PRIVACY_POLICY, addPrivacyPolicy);
		values.put(COLUMN_ADD_SIGNATURE, addSignature);
		values.put(COLUMN_ADD_OPT_OUT, addOptOut);
		// The type column is not written, so a status keeps the type it was created with.
		_database.update(TABLE_NAME, values, WHERE_ID, new String[] { String.valueOf(id) });
	}

	/**
	 * Binds exactly one selection argument, so every caller's selection must contain exactly one
	 * ?.
	 */
	private ArrayList<Status> query(String selection, String arg) {
		ArrayList<Status> list = new ArrayList<Status>();
		Cursor c = _database.query(TABLE_NAME, COLUMNS_ALL, selection, new String[] { arg }, null, null, COLUMN_ID);
		try {
			while (c.moveToNext()) {
				// Columns are read by position in COLUMNS_ALL order, and any nonzero flag value
				// becomes true.
				list.add(new Status(c.getInt(0), c.getString(1), c.getInt(2), c.getInt(3), c.getString(4), c.getInt(5),
						c.getInt(6) != 0, c.getInt(7) != 0, c.getInt(8) != 0, c.getInt(9) != 0, c.getInt(10) != 0));
			}
		} finally {
			c.close();
		}
		return list;
	}
}
