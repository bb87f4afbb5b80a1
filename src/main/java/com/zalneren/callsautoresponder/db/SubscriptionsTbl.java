/*
 * Stores subscription definitions in SQLite and turns rows into SubscriptionData. A subscription
 * is created with only a name and later filled by updateSubscription, which rewrites every text
 * field. All reads go through the private query helper and come back ordered by _id.
 * getSubscriptionsByKeyword is a coarse substring prefilter over both keyword columns, and exact
 * keyword matching is left to its caller.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.SubscriptionData;

import java.util.ArrayList;

/**
 * Subscriptions: name, offer text, subscribe and unsubscribe keywords (comma lists) and the reply
 * sent on subscribing.
 */
public class SubscriptionsTbl {

	public static final String TABLE_NAME = "subscriptions";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_SUBSCRIBE_OFFER = "subscribe_offer";
	public static final String COLUMN_SUBSCRIBE_KEYWORDS = "subscribe_keywords";
	public static final String COLUMN_UNSUBSCRIBE_KEYWORDS = "unsubscribe_keywords";
	public static final String COLUMN_SUBSCRIBE_REPLAY = "subscribe_replay";

	/**
	 * The order must match the positions read in query.
	 */
	public static final String[] COLUMNS_ALL = new String[] { COLUMN_ID, COLUMN_NAME, COLUMN_SUBSCRIBE_OFFER,
			COLUMN_SUBSCRIBE_KEYWORDS, COLUMN_UNSUBSCRIBE_KEYWORDS, COLUMN_SUBSCRIBE_REPLAY };

	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(" + //
			COLUMN_ID + " integer primary key autoincrement, " + //
			COLUMN_NAME + " text not null, " + //
			COLUMN_SUBSCRIBE_OFFER + " text default '', " + //
			COLUMN_SUBSCRIBE_KEYWORDS + " text default '', " + //
			COLUMN_UNSUBSCRIBE_KEYWORDS + " text default '', " + //
			COLUMN_SUBSCRIBE_REPLAY + " text default ''" + //
			");";

	private static final String WHERE_ID = COLUMN_ID + "=?";

	private final SQLiteDatabase _database;

	public SubscriptionsTbl(SQLiteDatabase db) {
		_database = db;
	}

	public int createNewSubscription(String name) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, name);
		// The long row id is narrowed to int, and a failed insert gives -1.
		return (int) _database.insert(TABLE_NAME, null, values);
	}

	public void deleteSubscription(int id) {
		_database.delete(TABLE_NAME, WHERE_ID, new String[] { String.valueOf(id) });
	}

	public ArrayList<SubscriptionData> getSubscriptions() {
		// A null selection with null arguments returns every subscription, ordered by _id.
		return query(null, null);
	}

	/**
	 * The subscriptions whose subscribe or unsubscribe keywords contain the text. The caller
	 * matches each keyword exactly.
	 */
	public SubscriptionData[] getSubscriptionsByKeyword(String text) {
		// For example, the text " stop " becomes "%stop%", which also matches a keyword list like
		// "nonstop,end", so the caller's exact check is needed. Null text gives "%%", which
		// matches every row whose keyword column is not null. A % or _ inside the text acts as a
		// LIKE wildcard, and SQLite's LIKE ignores ASCII case by default.
		String like = "%" + (text == null ? "" : text.trim()) + "%";
		// The same pattern is bound twice, once for each ? placeholder.
		ArrayList<SubscriptionData> list = query(COLUMN_SUBSCRIBE_KEYWORDS + " LIKE ? OR "
				+ COLUMN_UNSUBSCRIBE_KEYWORDS + " LIKE ?", new String[] { like, like });
		return list.toArray(new SubscriptionData[list.size()]);
	}

	public void updateSubscription(int id, String name, String offer, String subscribeKeywords,
			String unsubscribeKeywords, String subscribeReplay) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, name);
		values.put(COLUMN_SUBSCRIBE_OFFER, offer);
		values.put(COLUMN_SUBSCRIBE_KEYWORDS, subscribeKeywords);
		values.put(COLUMN_UNSUBSCRIBE_KEYWORDS, unsubscribeKeywords);
		values.put(COLUMN_SUBSCRIBE_REPLAY, subscribeReplay);
		// A null argument is written as SQL NULL and replaces the empty-string default.
		_database.update(TABLE_NAME, values, WHERE_ID, new String[] { String.valueOf(id) });
	}

	private ArrayList<SubscriptionData> query(String selection, String[] selectionArgs) {
		ArrayList<SubscriptionData> list = new ArrayList<SubscriptionData>();
		Cursor c = _database.query(TABLE_NAME, COLUMNS_ALL, selection, selectionArgs, null, null, COLUMN_ID);
		try {
			while (c.moveToNext()) {
				// Columns are read by position in COLUMNS_ALL order.
				list.add(new SubscriptionData(c.getInt(0), c.getString(1), c.getString(2), c.getString(3),
						c.getString(4), c.getString(5)));
			}
		} finally {
			c.close();
		}
		return list;
	}
}
