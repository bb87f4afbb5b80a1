package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.MenuData;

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
		Cursor c = _database.query(TABLE_NAME, new String[] { COLUMN_ID, COLUMN_NAME, COLUMN_TITLE,
				COLUMN_IA_BILLING_NAME }, COLUMN_NAME + "=?", new String[] { name }, null, null, COLUMN_ID);
		try {
			if (c.moveToFirst()) {
				return new MenuData(c.getInt(0), c.getString(1), c.getString(2), c.getString(3));
			}
		} finally {
			c.close();
		}
		return null;
	}

	/**
	 * Replaces all stored items with the list.
	 */
	public void saveMenu(List<MenuData> items) {
		_database.beginTransaction();
		try {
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
