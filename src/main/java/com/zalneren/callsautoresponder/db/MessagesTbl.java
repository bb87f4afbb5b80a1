/*
 * Creates, reads, updates and deletes single message rows by id; each row carries a type, a text
 * and the id of its status.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.Message;

/**
 * Messages: type (1 text, 2 built from attachments), text and the status they belong to.
 */
public class MessagesTbl {

	public static final String TABLE_NAME = "messages";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_TEXT = "text";
	public static final String COLUMN_STATUS_ID = "status_id";

	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(" + //
			COLUMN_ID + " integer primary key autoincrement, " + //
			COLUMN_TYPE + " integer, " + //
			COLUMN_TEXT + " text, " + //
			COLUMN_STATUS_ID + " integer" + //
			");";

	private static final String WHERE_ID = COLUMN_ID + "=?";

	private final SQLiteDatabase _database;

	public MessagesTbl(SQLiteDatabase db) {
		_database = db;
	}

	/**
	 * Null when there is no such message.
	 */
	public Message getMessageById(int id) {
		// The cursor is closed in finally even when the row is returned from inside try. The
		// indexes follow the projection: 0 id, 1 type, 2 text, 3 status id.
		Cursor c = _database.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_TYPE, COLUMN_TEXT, COLUMN_STATUS_ID },
				WHERE_ID, new String[] { String.valueOf(id) }, null, null, null);
		try {
			if (c.moveToFirst()) {
				return new Message(c.getInt(0), c.getInt(1), c.getString(2), c.getInt(3));
			}
		} finally {
			c.close();
		}
		return null;
	}

	public long insertMessage(int type, String text, int statusId) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TYPE, type);
		values.put(COLUMN_TEXT, text);
		values.put(COLUMN_STATUS_ID, statusId);
		// Returns the new row id, or -1 when the insert fails.
		return _database.insert(TABLE_NAME, null, values);
	}

	/**
	 * status_id is left as it is, and an id with no row updates nothing.
	 */
	public void updateMessage(int id, int type, String text) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TYPE, type);
		values.put(COLUMN_TEXT, text);
		_database.update(TABLE_NAME, values, WHERE_ID, new String[] { String.valueOf(id) });
	}

	public void deleteMessage(int id) {
		// Deleting an id that has no row is a no-op.
		_database.delete(TABLE_NAME, WHERE_ID, new String[] { String.valueOf(id) });
	}
}
