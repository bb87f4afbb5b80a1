/*
 * Stores and reads the attachment rows of messages in one SQLite table, each linked to its message
 * by message_id. Rows are added one at a time and deleted only for a whole message. Reads return
 * them ordered by _id, which follows insertion order under autoincrement.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.Attachment;

import java.util.ArrayList;

/**
 * The attachments of a message, in insertion order: type 1 video, 2 image, 3 audio, 4 text file.
 */
public class AttachmentsTbl {

	public static final String TABLE_NAME = "attachments";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_MESSAGE_ID = "message_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_FILE_NAME = "file_name";
	public static final String COLUMN_URL = "url";

	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(" + //
			COLUMN_ID + " integer primary key autoincrement, " + //
			COLUMN_MESSAGE_ID + " integer, " + //
			COLUMN_TYPE + " integer, " + //
			COLUMN_FILE_NAME + " text, " + //
			COLUMN_URL + " text" + //
			");";

	private static final String WHERE_MESSAGE_ID = COLUMN_MESSAGE_ID + "=?";

	private final SQLiteDatabase _database;

	public AttachmentsTbl(SQLiteDatabase db) {
		_database = db;
	}

	/**
	 * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long addNewAttachment(int msgId, int type, String fileName, String url) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_MESSAGE_ID, msgId);
		values.put(COLUMN_TYPE, type);
		values.put(COLUMN_FILE_NAME, fileName);
		values.put(COLUMN_URL, url);
		return _database.insert(TABLE_NAME, null, values);
	}

	/**
	 * Removes every attachment of the message; a message id with no rows deletes nothing.
	 */
	public void deleteAllAttachmentsByMessageId(int msgId) {
		_database.delete(TABLE_NAME, WHERE_MESSAGE_ID, new String[] { String.valueOf(msgId) });
	}

	public ArrayList<Attachment> getAttachmentsByMessageId(int msgId) {
		ArrayList<Attachment> list = new ArrayList<Attachment>();
		// The projection order fixes the cursor indexes 0 to 4 read below, so changing the columns
		// here means changing those getters as well.
		Cursor c = _database.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_MESSAGE_ID, COLUMN_TYPE,
				COLUMN_FILE_NAME, COLUMN_URL }, WHERE_MESSAGE_ID, new String[] { String.valueOf(msgId) }, null, null,
				COLUMN_ID);
		try {
			while (c.moveToNext()) {
				list.add(new Attachment(c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4)));
			}
		} finally {
			// Closed in finally so the cursor is released even when reading a row throws.
			c.close();
		}
		return list;
	}
}
