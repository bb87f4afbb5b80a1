/*
 * Maps in-app billing feature names to the settings keys they turn on. seed writes a fixed list of
 * pairs. getAppConstsByIaBilling reads back the keys of one feature in the order they were
 * inserted.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Which settings keys (app constants) an in-app billing feature turns on, one row per key.
 */
public class IaBillingTbl {

	public static final String TABLE_NAME = "ia_billing";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_FEATURE = "feature";
	public static final String COLUMN_APP_CONST = "app_const";

	/**
	 * No column is unique, so running seed twice stores every pair twice, and a lookup then
	 * returns each key twice.
	 */
	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(" + //
			COLUMN_ID + " integer primary key autoincrement, " + //
			COLUMN_FEATURE + " text, " + //
			COLUMN_APP_CONST + " text" + //
			");";

	/**
	 * The features UiConst.getMsgByBillingName names, with the settings key UiConst reads for each.
	 */
	private static final String[][] FEATURES = new String[][] { { "mms", "has_mms" }, { "alarm", "can_set_alarm" },
			{ "default.status", "has_default_status" }, { "tts", "read_sms" }, { "add.group", "can_add_group" },
			{ "remove.ads", "remove_ads" }, { "has.sender", "is_sender" }, { "has.responder", "is_responder" } };

	private final SQLiteDatabase _database;

	public IaBillingTbl(SQLiteDatabase db) {
		_database = db;
	}

	/**
	 * It is static and takes the database directly, so it can fill the table without building an
	 * IaBillingTbl. Each pair becomes one row, with the feature from index 0 and the key from
	 * index 1.
	 */
	static void seed(SQLiteDatabase db) {
		for (String[] next : FEATURES) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_FEATURE, next[0]);
			values.put(COLUMN_APP_CONST, next[1]);
			db.insert(TABLE_NAME, null, values);
		}
	}

	/**
	 * The settings keys of the feature, or null when it has none.
	 */
	public String[] getAppConstsByIaBilling(String feature) {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = _database.query(TABLE_NAME, new String[] { COLUMN_APP_CONST }, COLUMN_FEATURE + "=?",
				new String[] { feature }, null, null, COLUMN_ID);
		try {
			while (c.moveToNext()) {
				list.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		// A feature with no rows gives null, not an empty array, so callers must check for null.
		// After seeding, "mms" gives {"has_mms"}.
		return list.isEmpty() ? null : list.toArray(new String[list.size()]);
	}
}
