/*
 * Keeps the dynamic menu items as rows of name, title and billing feature name. saveMenu swaps the
 * whole set in one transaction. Both lookups go through one query helper that orders rows by id
 * and maps them to MenuData.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.MenuData;

import java.util.ArrayList;
import java.util.List;

/**
 * The dynamic menu items DynamicMenuService stores, looked up by name (e.g. "remove.ads").
 */
public class MenuTbl {

	public static final String TABLE_NAME = "menu";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_IA_BILLING_NAME = "ia_billing_name";

	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(" + //
			COLUMN_ID + " integer primary key autoincrement, " + //
			COLUMN_NAME + " text, " + //
			COLUMN_TITLE + " text, " + //
			COLUMN_IA_BILLING_NAME + " text" + //
			");";

	private final SQLiteDatabase _database;

	public MenuTbl(SQLiteDatabase db) {
		_database = db;
	}

	/**
	 * The item of that name, or null.
	 */
	public MenuData getMenuData(String name) {
		// Names are not unique in the schema; when several rows share a name, the one with the
		// lowest id is returned.
		ArrayList<MenuData> items = query(COLUMN_NAME + "=?", new String[] { name });
		return items.isEmpty() ? null : items.get(0);
	}

	/**
	 * The items that buy an in-app billing feature, in table order.
	 */
	public ArrayList<MenuData> getBillingMenuItems() {
		// Only SQL NULL is left out; an empty billing name still counts as a billing item.
		return query(COLUMN_IA_BILLING_NAME + " is not null", null);
	}

	private ArrayList<MenuData> query(String selection, String[] selectionArgs) {
		ArrayList<MenuData> items = new ArrayList<MenuData>();
		// The projection order fixes the indexes passed to MenuData: 0 id, 1 name, 2 title, 3
		// billing name.
		Cursor c = _database.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_NAME, COLUMN_TITLE,
				COLUMN_IA_BILLING_NAME }, selection, selectionArgs, null, null, COLUMN_ID);
		try {
			while (c.moveToNext()) {
				items.add(new MenuData(c.getInt(0), c.getString(1), c.getString(2), c.getString(3)));
			}
		} finally {
			c.close();
		}
		return items;
	}

	/**
	 * Replaces all stored items with the list.
	 */
	public void saveMenu(List<MenuData> items) {
		_database.beginTransaction();
		try {
			// The delete and the inserts share one transaction, so a failure before
			// setTransactionSuccessful restores the old items. Item ids are not written. With
			// autoincrement the new rows get ids above every deleted one, so ids read before a
			// save no longer match after it.
			_database.delete(TABLE_NAME, null, null);
			for (MenuData next : items) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_NAME, next.getName());
				values.put(COLUMN_TITLE, next.getTitle());
				values.put(COLUMN_IA_BILLING_NAME, next.getIaBillingName());
				_database.insert(TABLE_NAME, null, values);
			}
			_database.setTransactionSuccessful();
		} finally {
			_database.endTransaction();
		}
	}
}
