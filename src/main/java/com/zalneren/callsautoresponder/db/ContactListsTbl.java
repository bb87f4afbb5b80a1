/*
 * Stores the contacts added to each status list in SQLite and reads them back with their
 * personalized message text through a left join on the messages table. Bulk inserts run in one
 * transaction, skip lookups already in the same list of the status, and report progress for each
 * input row. Row ids from getContactIdsList are passed to deleteContacts and assignMessage, and
 * getMessageId reads an assignment back.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.service.ProgressListener;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * The contacts of the status lists: list type 1 emergency, 2 personalized, 3 sender recipients. A
 * contact is kept by its lookup key; message_id is its personalized message (-1 none).
 */
public class ContactListsTbl {
	private static final String TAG = "ContactListsTbl";

	public static final String TABLE_NAME = "contact_lists";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_STATUS_ID = "status_id";
	public static final String COLUMN_LIST_TYPE = "list_type";
	public static final String COLUMN_LOOKUP = "lookup";
	public static final String COLUMN_DISPLAY_NAME = "display_name";
	public static final String COLUMN_MESSAGE_ID = "message_id";

	/**
	 * message_id defaults to -1, so a newly inserted contact has no personalized message until
	 * assignMessage sets one.
	 */
	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(" + //
			COLUMN_ID + " integer primary key autoincrement, " + //
			COLUMN_STATUS_ID + " integer, " + //
			COLUMN_LIST_TYPE + " integer, " + //
			COLUMN_LOOKUP + " text, " + //
			COLUMN_DISPLAY_NAME + " text, " + //
			COLUMN_MESSAGE_ID + " integer default -1" + //
			");";

	private static final String WHERE_ID = COLUMN_ID + "=?";
	private static final String WHERE_STATUS_AND_LIST = COLUMN_STATUS_ID + "=? AND " + COLUMN_LIST_TYPE + "=?";

	/**
	 * The left join keeps contacts that have no matching message; their text column comes back
	 * null. Rows are ordered by _id.
	 */
	private static final String SELECT_CONTACTS = "select c." + COLUMN_ID + ", c." + COLUMN_STATUS_ID + ", c."
			+ COLUMN_LIST_TYPE + ", c." + COLUMN_LOOKUP + ", c." + COLUMN_DISPLAY_NAME + ", c." + COLUMN_MESSAGE_ID
			+ ", m." + MessagesTbl.COLUMN_TEXT + " from " + TABLE_NAME + " c left join " + MessagesTbl.TABLE_NAME
			+ " m on m." + MessagesTbl.COLUMN_ID + " = c." + COLUMN_MESSAGE_ID + " where c." + COLUMN_STATUS_ID
			+ "=? and c." + COLUMN_LIST_TYPE + "=? order by c." + COLUMN_ID;

	private final Context _context;
	private final SQLiteDatabase _database;

	public ContactListsTbl(Context context, SQLiteDatabase db) {
		_context = context;
		_database = db;
	}

	/**
	 * Turns numeric arguments into the string array that SQLite binding takes; int arguments widen
	 * to long at the call.
	 */
	private static String[] args(long... values) {
		String[] result = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = String.valueOf(values[i]);
		}
		return result;
	}

	/**
	 * Sets the message of one row by _id; an unknown id updates nothing.
	 */
	public void assignMessage(long rowId, int msgId) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_MESSAGE_ID, msgId);
		_database.update(TABLE_NAME, values, WHERE_ID, args(rowId));
	}

	public void deleteContacts(ArrayList<Long> rowIds) {
		DbHandler.deleteByIds(_database, TABLE_NAME, rowIds);
	}

	public ArrayList<Long> getContactIdsList(int statusId, int listType) {
		ArrayList<Long> ids = new ArrayList<Long>();
		Cursor c = _database.query(TABLE_NAME, new String[] { COLUMN_ID }, WHERE_STATUS_AND_LIST,
				args(statusId, listType), null, null, COLUMN_ID);
		try {
			while (c.moveToNext()) {
				ids.add(c.getLong(0));
			}
		} finally {
			c.close();
		}
		return ids;
	}

	/**
	 * The contacts of the list in insertion order, each with its personalized message text.
	 */
	public ArrayList<ContactData> getContactsByStatus(int statusId, int listType) {
		ArrayList<ContactData> list = new ArrayList<ContactData>();
		Cursor c = _database.rawQuery(SELECT_CONTACTS, args(statusId, listType));
		try {
			while (c.moveToNext()) {
				// The cursor indexes follow the SELECT_CONTACTS column order. Index 6 is the
				// joined message text, which is null when the message id matches no message.
				list.add(new ContactData(c.getLong(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4),
						c.getInt(5), c.getString(6)));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public int getContactsCount(int statusId, int listType) {
		Cursor c = _database.rawQuery("select count(*) from " + TABLE_NAME + " where " + WHERE_STATUS_AND_LIST,
				args(statusId, listType));
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * The message assigned to the row, or -1.
	 */
	public int getMessageId(long rowId) {
		Cursor c = _database.query(TABLE_NAME, new String[] { COLUMN_MESSAGE_ID }, WHERE_ID, args(rowId), null, null,
				null);
		try {
			// -1 when no row has that id; a row that was never assigned also gives -1 through the
			// column default.
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	/**
	 * Returns the new row id, or -1 on failure. Unlike the bulk inserts, this method does no
	 * duplicate check.
	 */
	public long insertContactToList(int statusId, int listType, String lookup, String name) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS_ID, statusId);
		values.put(COLUMN_LIST_TYPE, listType);
		values.put(COLUMN_LOOKUP, lookup);
		values.put(COLUMN_DISPLAY_NAME, name);
		return _database.insert(TABLE_NAME, null, values);
	}

	/**
	 * Adds the rows ([0] lookup, [1] display name) not yet in the list. Reports progress only.
	 */
	public void insertContactsToList(Context context, int statusId, int listType, ArrayList<String[]> rows,
			ProgressListener progressListener) {
		if (rows == null || rows.isEmpty()) {
			return;
		}
		// One transaction covers the whole batch. If any row throws, the error is logged and
		// endTransaction runs without setTransactionSuccessful, so every insert of the batch is
		// rolled back.
		_database.beginTransaction();
		try {
			for (int i = 0; i < rows.size(); i++) {
				String[] row = rows.get(i);
				// Checks the same list only. The check sees rows inserted earlier in this
				// transaction, so a lookup repeated in the input is added once.
				if (!isContactExist(row[0], statusId, listType, true)) {
					insertContactToList(statusId, listType, row[0], row[1]);
				}
				// Percent done, using integer division: with 3 rows it reports 33, 66 and 100.
				// Skipped rows are reported too.
				progressListener.onProgress((i + 1) * 100 / rows.size());
			}
			_database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "insertContactsToList exception: " + e.getMessage(), e);
		} finally {
			_database.endTransaction();
		}
	}

	/**
	 * Adds the contacts (by lookup key) not yet in the list, named from the phone's contacts.
	 * Reports progress only.
	 */
	public void insertContactsToList(int statusId, int listType, String[] lookups, ProgressListener progressListener) {
		if (lookups == null || lookups.length == 0) {
			return;
		}
		ArrayList<String[]> rows = new ArrayList<String[]>();
		ContactsHandler contactsHandler = ContactsHandler.getInstance(_context);
		for (String lookup : lookups) {
			// Each display name is fetched once here and stored with its row.
			rows.add(new String[] { lookup, contactsHandler.getContactDisplayNameByLookup(lookup) });
		}
		insertContactsToList(_context, statusId, listType, rows, progressListener);
	}

	/**
	 * Whether the lookup is in this list of the status (sameList) or in any list of the status.
	 */
	public boolean isContactExist(String lookup, int statusId, int listType, boolean sameList) {
		// Only whether a row exists matters. With sameList false, a contact in list 1 counts as
		// existing for list 2 of the same status.
		String selection = COLUMN_LOOKUP + "=? AND " + COLUMN_STATUS_ID + "=?";
		String[] selectionArgs = new String[] { lookup, String.valueOf(statusId) };
		if (sameList) {
			selection += " AND " + COLUMN_LIST_TYPE + "=?";
			selectionArgs = new String[] { lookup, String.valueOf(statusId), String.valueOf(listType) };
		}
		Cursor c = _database.query(TABLE_NAME, new String[] { COLUMN_ID }, selection, selectionArgs, null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	/**
	 * The name of the first contact of the list with no personalized message text, or null.
	 */
	public String noMessageContactName(int statusId, int listType) {
		// Loads the whole list with its joined texts and stops at the first contact, in _id order,
		// whose text is null or empty.
		for (ContactData next : getContactsByStatus(statusId, listType)) {
			String text = next.get_personilizedMessage();
			if (text == null || text.length() == 0) {
				return next.getDisplayName();
			}
		}
		return null;
	}
}
