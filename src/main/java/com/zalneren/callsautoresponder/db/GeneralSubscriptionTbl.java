/*
 * Stores keyword and message texts keyed by a type and a subscription id, a pair the schema makes
 * unique. Reads return every type of one subscription id as GeneralSubscriptionData. Writes upsert
 * single rows, one at a time or a whole list in one transaction.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.GeneralSubscriptionData;

import java.util.ArrayList;

/**
 * The subscription texts, one row per (type, subscription id); subscription id -1 holds the
 * general texts.
 */
public class GeneralSubscriptionTbl {

	public static final String TABLE_NAME = "general_subscription";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_SUBSCRIPTION_ID = "subscription_id";
	public static final String COLUMN_KEYWORDS = "keywords";
	public static final String COLUMN_MESSAGE = "message";

	/**
	 * The unique pair allows at most one row per type and subscription id, so the update in
	 * saveSubscriptionData touches zero or one row, and zero means no row exists yet.
	 */
	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(" + //
			COLUMN_ID + " integer primary key autoincrement, " + //
			COLUMN_TYPE + " integer, " + //
			COLUMN_SUBSCRIPTION_ID + " integer, " + //
			COLUMN_KEYWORDS + " text default '', " + //
			COLUMN_MESSAGE + " text default '', " + //
			"unique (" + COLUMN_TYPE + ", " + COLUMN_SUBSCRIPTION_ID + ")" + //
			");";

	private static final String WHERE_TYPE_AND_SUBSCRIPTION_ID = COLUMN_TYPE + "=? AND " + COLUMN_SUBSCRIPTION_ID
			+ "=?";

	private final SQLiteDatabase _database;

	public GeneralSubscriptionTbl(SQLiteDatabase db) {
		_database = db;
	}

	public ArrayList<GeneralSubscriptionData> getSubscriptions(int subscriptionId) {
		ArrayList<GeneralSubscriptionData> list = new ArrayList<GeneralSubscriptionData>();
		// The projection order fixes the indexes read below: 0 id, 1 type, 2 subscription id, 3
		// keywords, 4 message. Rows come sorted by type, and an id with no rows gives an empty
		// list.
		Cursor c = _database.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_TYPE, COLUMN_SUBSCRIPTION_ID,
				COLUMN_KEYWORDS, COLUMN_MESSAGE }, COLUMN_SUBSCRIPTION_ID + "=?",
				new String[] { String.valueOf(subscriptionId) }, null, null, COLUMN_TYPE);
		try {
			while (c.moveToNext()) {
				list.add(new GeneralSubscriptionData(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3),
						c.getString(4)));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Inserts or replaces the row of the data's type and subscription id.
	 */
	public void saveSubscriptionData(GeneralSubscriptionData data) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_KEYWORDS, data.getKeywords());
		values.put(COLUMN_MESSAGE, data.getMessage());
		String[] args = new String[] { String.valueOf(data.getType()), String.valueOf(data.getSubscrId()) };
		// Only keywords and message are updated, because the WHERE already fixes type and
		// subscription id. A first save of type 1 under id -1 updates 0 rows, so the key columns
		// are added and the row is inserted. A second save updates that one row and inserts
		// nothing.
		if (_database.update(TABLE_NAME, values, WHERE_TYPE_AND_SUBSCRIPTION_ID, args) == 0) {
			values.put(COLUMN_TYPE, data.getType());
			values.put(COLUMN_SUBSCRIPTION_ID, data.getSubscrId());
			_database.insert(TABLE_NAME, null, values);
		}
	}

	public void saveSubscriptions(ArrayList<GeneralSubscriptionData> list) {
		_database.beginTransaction();
		try {
			for (GeneralSubscriptionData next : list) {
				saveSubscriptionData(next);
			}
			// If any save throws, this line is skipped and endTransaction rolls back every row
			// written so far.
			_database.setTransactionSuccessful();
		} finally {
			_database.endTransaction();
		}
	}
}
