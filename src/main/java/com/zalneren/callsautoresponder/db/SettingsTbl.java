/*
 * Stores one row of responder settings per profile id. save writes every column of a
 * SettingsHandler.Data with replace, and getData reads them back by position. CREATE_TABLE,
 * COLUMNS_ALL, the constructor call in getData and save must therefore list the columns in the
 * same order.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.SettingsHandler;

/**
 * The responder settings of each profile, one row per profile id. Row -10 is shared by every
 * profile that has no row of its own.
 */
public class SettingsTbl {

	public static final String TABLE_NAME = "settings";

	public static final String COLUMN_PROFILE_ID = "profile_id";

	/**
	 * The position in this array is the cursor index in getData and the index save uses: 0 is
	 * only_contacts and 17 is replay_from_number. profile_id is not in the list, so it takes no
	 * index.
	 */
	public static final String[] COLUMNS_ALL = new String[] { "only_contacts", "only_non_contacts", "only_once",
			"once_in_min", "only_calls", "only_sms", "only_personalized", "even_answered", "not_replay_emergency",
			"need_silent", "need_vibrate_off", "need_silent_keyword", "shorter_digits", "longer_digits", "need_tts",
			"speech_rate", "dual_sim", "replay_from_number" };

	public static final String CREATE_TABLE = "create table " + TABLE_NAME + "(" + //
			COLUMN_PROFILE_ID + " integer primary key, " + //
			"only_contacts integer, " + //
			"only_non_contacts integer, " + //
			"only_once integer, " + //
			"once_in_min integer, " + //
			"only_calls integer, " + //
			"only_sms integer, " + //
			"only_personalized integer, " + //
			"even_answered integer, " + //
			"not_replay_emergency integer, " + //
			"need_silent integer, " + //
			"need_vibrate_off integer, " + //
			"need_silent_keyword integer, " + //
			"shorter_digits integer, " + //
			"longer_digits integer, " + //
			"need_tts integer, " + //
			"speech_rate real, " + //
			"dual_sim integer, " + //
			"replay_from_number text" + //
			");";

	private static final String WHERE_PROFILE_ID = COLUMN_PROFILE_ID + "=?";

	private final SQLiteDatabase _database;

	public SettingsTbl(SQLiteDatabase db) {
		_database = db;
	}

	/**
	 * The settings row of the profile, or null when it has none.
	 */
	public SettingsHandler.Data getData(long profileId) {
		Cursor c = _database.query(TABLE_NAME, COLUMNS_ALL, WHERE_PROFILE_ID,
				new String[] { String.valueOf(profileId) }, null, null, null);
		try {
			if (c.moveToFirst()) {
				// Indexes 3, 12 and 13 are read as plain integers, 15 as a float for the real
				// speech_rate column, and 17 as text; every other column is a flag that is true
				// when nonzero.
				return new SettingsHandler.Data(c.getInt(0) != 0, c.getInt(1) != 0, c.getInt(2) != 0, c.getInt(3),
						c.getInt(4) != 0, c.getInt(5) != 0, c.getInt(6) != 0, c.getInt(7) != 0, c.getInt(8) != 0,
						c.getInt(9) != 0, c.getInt(10) != 0, c.getInt(11) != 0, c.getInt(12), c.getInt(13),
						c.getInt(14) != 0, c.getFloat(15), c.getInt(16) != 0, c.getString(17));
			}
		} finally {
			c.close();
		}
		return null;
	}

	public boolean isExist(int profileId) {
		// Reads the whole row only to test that it exists, so a profile without its own row
		// reports false even when row -10 exists.
		return getData(profileId) != null;
	}

	/**
	 * Inserts or replaces the profile's row.
	 */
	public void save(int profileId, SettingsHandler.Data data) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_PROFILE_ID, profileId);
		values.put(COLUMNS_ALL[0], data.onlyContacts);
		values.put(COLUMNS_ALL[1], data.onlyNonContacts);
		values.put(COLUMNS_ALL[2], data.onlyOnce);
		values.put(COLUMNS_ALL[3], data.onceInMin);
		values.put(COLUMNS_ALL[4], data.onlyCalls);
		values.put(COLUMNS_ALL[5], data.onlySms);
		values.put(COLUMNS_ALL[6], data.onlyPersonilized);
		values.put(COLUMNS_ALL[7], data.evenAnswered);
		values.put(COLUMNS_ALL[8], data.notReplayEmergency);
		values.put(COLUMNS_ALL[9], data.needSilent);
		values.put(COLUMNS_ALL[10], data.needVibrateOff);
		values.put(COLUMNS_ALL[11], data.needSilentKeyword);
		values.put(COLUMNS_ALL[12], data.shorterDigits);
		values.put(COLUMNS_ALL[13], data.longerDigits);
		values.put(COLUMNS_ALL[14], data.needTextToSpeech);
		values.put(COLUMNS_ALL[15], data.speechRate);
		values.put(COLUMNS_ALL[16], data.dualSimModeOn);
		values.put(COLUMNS_ALL[17], data.replayFromNumber);
		// replace drops any row with the same profile_id and inserts this one, so a first save
		// inserts and a later save overwrites every column. Every column is put above, so none is
		// left NULL.
		_database.replace(TABLE_NAME, null, values);
	}
}
