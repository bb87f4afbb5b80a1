/*
 * Keeps one row per subscription and phone number, recording whether that number is subscribed.
 * addOrUpdateSubscriber is the only writer here: it looks the pair up, then either changes the
 * subscribed flag on the existing row or inserts a new row with the contact's display name.
 * WHERE_SUBSCRIPTION_ID_AND_SUBSCRIBED is the public filter for reading only the active
 * subscribers of one subscription.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The subscribers of each subscription, read by SubscribersContentProvider. A number that
 * unsubscribes keeps its row with subscribed 0.
 */
public class SubscribersTbl {

	public static final String TABLE_NAME = "subscribers";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_SUBSCRIPTION_ID = "subscription_id";
	public static final String COLUMN_PHONE_NUMBER = "phone_number";
	public static final String COLUMN_DISPLAY_NAME = "display_name";
	public static final String COLUMN_SUBSCRIBED = "subscribed";

	/** phone number at 2 and display name at 3, as SubscribersListActivity reads them */
	public static final String[] ALL_COLUMNS = new String[] { COLUMN_ID, COLUMN_SUBSCRIPTION_ID, COLUMN_PHONE_NUMBER,
			COLUMN_DISPLAY_NAME, COLUMN_SUBSCRIBED };

	/**
	 * The 1 is part of the SQL text, so callers bind only the subscription id.
	 */
	public static final String WHERE_SUBSCRIPTION_ID_AND_SUBSCRIBED = COLUMN_SUBSCRIPTION_ID + "=? AND "
			+ COLUMN_SUBSCRIBED + "=1";

	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(" + //
			COLUMN_ID + " integer primary key autoincrement, " + //
			COLUMN_SUBSCRIPTION_ID + " integer, " + //
			COLUMN_PHONE_NUMBER + " text, " + //
			COLUMN_DISPLAY_NAME + " text default '', " + //
			COLUMN_SUBSCRIBED + " integer default 0" + //
			");";

	private static final String WHERE_SUBSCRIPTION_AND_NUMBER = COLUMN_SUBSCRIPTION_ID + "=? AND "
			+ COLUMN_PHONE_NUMBER + "=?";

	private final Context _context;
	private final SQLiteDatabase _database;

	public SubscribersTbl(Context context, SQLiteDatabase db) {
		_context = context;
		_database = db;
	}

	/**
	 * Sets the number's subscribed state in the subscription, adding the number (with its contact
	 * name) when it is new.
	 */
	public void addOrUpdateSubscriber(int subscriptionId, String number, boolean subscribed) {
		// The same two arguments serve the lookup and the update, so the update touches only rows
		// with this exact subscription and number. Numbers are compared as stored text, so the
		// same phone written two different ways makes two rows.
		String[] args = new String[] { String.valueOf(subscriptionId), number };
		ContentValues values = new ContentValues();
		values.put(COLUMN_SUBSCRIBED, subscribed);
		Cursor c = _database.query(TABLE_NAME, new String[] { COLUMN_ID }, WHERE_SUBSCRIPTION_AND_NUMBER, args, null,
				null, null);
		boolean exists;
		try {
			exists = c.moveToFirst();
		} finally {
			c.close();
		}
		// An existing row gets only its subscribed flag changed, and its display name stays as
		// first stored.
		if (exists) {
			_database.update(TABLE_NAME, values, WHERE_SUBSCRIPTION_AND_NUMBER, args);
		} else {
			// The contact lookup runs only for new rows, and a number with no contact is stored
			// with an empty name rather than null.
			String name = ContactsHandler.getInstance(_context).getContactDisplayNameByPhoneNumber(number);
			values.put(COLUMN_SUBSCRIPTION_ID, subscriptionId);
			values.put(COLUMN_PHONE_NUMBER, number);
			values.put(COLUMN_DISPLAY_NAME, name == null ? "" : name);
			_database.insert(TABLE_NAME, null, values);
		}
	}
}
