/*
 * Keeps the block list rows of each status in SQLite. A single-number row fills only phone, a
 * range row fills only start_range and end_range, and the other columns stay null. Reads return
 * rows in _id order, so in insertion order, and ids taken from them are passed to
 * DbHandler.deleteByIds for deletion.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.BlockData;

import java.util.ArrayList;

/**
 * The block list of a status: block type 1 is one number, 2 a range of numbers.
 */
public class BlockListTbl {

	public static final String TABLE_NAME = "block_list";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_STATUS_ID = "status_id";
	public static final String COLUMN_BLOCK_TYPE = "block_type";
	public static final String COLUMN_PHONE = "phone";
	public static final String COLUMN_START_RANGE = "start_range";
	public static final String COLUMN_END_RANGE = "end_range";

	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(" + //
			COLUMN_ID + " integer primary key autoincrement, " + //
			COLUMN_STATUS_ID + " integer, " + //
			COLUMN_BLOCK_TYPE + " integer, " + //
			COLUMN_PHONE + " text, " + //
			COLUMN_START_RANGE + " text, " + //
			COLUMN_END_RANGE + " text" + //
			");";

	/**
	 * A bound placeholder, so the status id is passed as an argument and never built into the SQL
	 * text.
	 */
	private static final String WHERE_STATUS_ID = COLUMN_STATUS_ID + "=?";

	private final SQLiteDatabase _database;

	public BlockListTbl(SQLiteDatabase db) {
		_database = db;
	}

	public ArrayList<BlockData> getBlockListData(int statusId) {
		ArrayList<BlockData> list = new ArrayList<BlockData>();
		// The projection order fixes the cursor indexes 0 to 5 passed to BlockData below.
		Cursor c = _database.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_STATUS_ID, COLUMN_BLOCK_TYPE,
				COLUMN_PHONE, COLUMN_START_RANGE, COLUMN_END_RANGE }, WHERE_STATUS_ID,
				new String[] { String.valueOf(statusId) }, null, null, COLUMN_ID);
		try {
			while (c.moveToNext()) {
				list.add(new BlockData(c.getLong(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4),
						c.getString(5)));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Loads the full rows and keeps only their ids, in the same order as getBlockListData.
	 */
	public ArrayList<Long> getBlockListIds(int statusId) {
		ArrayList<Long> ids = new ArrayList<Long>();
		for (BlockData next : getBlockListData(statusId)) {
			ids.add(next.getId());
		}
		return ids;
	}

	/**
	 * count(*) always returns one row, so the 0 fallback applies only if the cursor has no first
	 * row.
	 */
	public int getCount(int statusId) {
		Cursor c = _database.rawQuery("select count(*) from " + TABLE_NAME + " where " + WHERE_STATUS_ID,
				new String[] { String.valueOf(statusId) });
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Inserts without a duplicate check, so adding the same number twice gives two rows.
	 */
	public void insertDataToBlockList(int statusId, String number) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS_ID, statusId);
		values.put(COLUMN_BLOCK_TYPE, 1);
		values.put(COLUMN_PHONE, number);
		_database.insert(TABLE_NAME, null, values);
	}

	/**
	 * The range bounds are stored as text exactly as given.
	 */
	public void insertDataToBlockList(int statusId, String startRange, String endRange) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_STATUS_ID, statusId);
		values.put(COLUMN_BLOCK_TYPE, 2);
		values.put(COLUMN_START_RANGE, startRange);
		values.put(COLUMN_END_RANGE, endRange);
		_database.insert(TABLE_NAME, null, values);
	}

	public void deleteDataFromBlockList(ArrayList<Long> ids) {
		DbHandler.deleteByIds(_database, TABLE_NAME, ids);
	}
}
