/*
 * Wraps the default SharedPreferences with one shared instance and an in-memory staging map. Reads
 * look in the staging map first, then in the stored preferences. They return the caller's default
 * when the key is absent or holds a value of another type. Every save goes into the staging map,
 * and a save with commitNow true writes all staged entries through one editor and then clears the
 * map. getSettingsDataOld reads the older flat keys into a Data profile.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The application settings, kept in the default SharedPreferences. A save with commitNow false is
 * staged: later reads see it, and the next save with commitNow true commits it with the rest of
 * the batch.
 * Never logs through com.zalneren.utils.Log: Log reads its switches from here.
 */
public class SettingsHandler {

	/**
	 * The single shared handler; it is replaced whenever getInstance is called with a different
	 * context object.
	 */
	private static SettingsHandler instance;

	private final Context appContext;
	private final SharedPreferences prefs;
	/**
	 * Values saved but not yet committed, by key; only touched under this object's lock, through
	 * getValue and save. A staged key hides whatever the preferences hold for it until the next
	 * commit.
	 */
	private final Map<String, Object> staged = new HashMap<String, Object>();

	private SettingsHandler(Context context) {
		appContext = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The handler of the application's context (a new application, as each test starts one, gets a
	 * new handler).
	 */
	public static synchronized SettingsHandler getInstance(Context context) {
		// Falls back to the given context when it has no application context. The comparison below
		// is by identity, so only the very same context object reuses the instance.
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.appContext != appContext) {
			instance = new SettingsHandler(appContext);
		}
		return instance;
	}

	/**
	 * Example: saveInSettings("a", 5, false) followed by getIntFromSettings("a", 0) returns 5 from
	 * staging, even though the stored preferences do not hold "a" yet.
	 */
	private synchronized Object getValue(String key) {
		if (staged.containsKey(key)) {
			return staged.get(key);
		}
		return prefs.getAll().get(key);
	}

	public boolean getBooleanFromSettings(String key, boolean defValue) {
		Object value = getValue(key);
		// A value of another type, for example an int stored under a boolean key, gives the
		// default rather than throwing.
		return value instanceof Boolean ? (Boolean) value : defValue;
	}

	public int getIntFromSettings(String key, int defValue) {
		Object value = getValue(key);
		// Any Number is accepted and narrowed. A stored long 5000000000 reads as 705032704, and a
		// float 2.7 reads as 2.
		return value instanceof Number ? ((Number) value).intValue() : defValue;
	}

	public long getLongFromSettings(String key, long defValue) {
		Object value = getValue(key);
		return value instanceof Number ? ((Number) value).longValue() : defValue;
	}

	public float getFloatFromSettings(String key, float defValue) {
		Object value = getValue(key);
		return value instanceof Number ? ((Number) value).floatValue() : defValue;
	}

	public String getStringFromSettings(String key, String defValue) {
		Object value = getValue(key);
		return value instanceof String ? (String) value : defValue;
	}

	public void saveInSettings(String key, boolean value, boolean commitNow) {
		save(key, value, commitNow);
	}

	public void saveInSettings(String key, int value, boolean commitNow) {
		save(key, value, commitNow);
	}

	public void saveInSettings(String key, long value, boolean commitNow) {
		save(key, value, commitNow);
	}

	public void saveInSettings(String key, float value, boolean commitNow) {
		save(key, value, commitNow);
	}

	public void saveInSettings(String key, String value, boolean commitNow) {
		save(key, value, commitNow);
	}

	/**
	 * Every value is staged first, so a commit also writes earlier uncommitted values, and staging
	 * is cleared only after the commit returns. Example: save("x", true, false) then save("y", 3,
	 * true) writes x and y in one commit.
	 */
	private synchronized void save(String key, Object value, boolean commitNow) {
		staged.put(key, value);
		if (commitNow) {
			SharedPreferences.Editor editor = prefs.edit();
			for (Map.Entry<String, Object> entry : staged.entrySet()) {
				Object v = entry.getValue();
				if (v instanceof Boolean) {
					editor.putBoolean(entry.getKey(), (Boolean) v);
				} else if (v instanceof Integer) {
					editor.putInt(entry.getKey(), (Integer) v);
				} else if (v instanceof Long) {
					editor.putLong(entry.getKey(), (Long) v);
				} else if (v instanceof Float) {
					editor.putFloat(entry.getKey(), (Float) v);
				} else {
					editor.putString(entry.getKey(), (String) v);
				}
			}
			// commit writes synchronously while this lock is held, so getValue calls from other
			// threads wait until the write ends.
			editor.commit();
			staged.clear();
		}
	}

	/**
	 * The replay settings as the preferences held them before they moved to the settings table;
	 * Data's defaults for any key never stored.
	 */
	public Data getSettingsDataOld() {
		// def supplies the fallbacks for keys never stored: false, 0, a speech rate of 1.0 and an
		// empty replay number. The keys are read exactly as spelled here.
		Data def = new Data();
		return new Data(getBooleanFromSettings("only_contacts", def.onlyContacts),
				getBooleanFromSettings("only_non_contacts", def.onlyNonContacts),
				getBooleanFromSettings("only_once", def.onlyOnce),
				getIntFromSettings("once_in_min", def.onceInMin),
				getBooleanFromSettings("only_calls", def.onlyCalls),
				getBooleanFromSettings("only_sms", def.onlySms),
				getBooleanFromSettings("only_personilized", def.onlyPersonilized),
				getBooleanFromSettings("even_answered", def.evenAnswered),
				getBooleanFromSettings("not_replay_emergency", def.notReplayEmergency),
				getBooleanFromSettings("need_silent", def.needSilent),
				getBooleanFromSettings("need_vibtare_off", def.needVibrateOff),
				getBooleanFromSettings("need_silent_keyword", def.needSilentKeyword),
				getIntFromSettings("shorter_digits", def.shorterDigits),
				getIntFromSettings("longer_digits", def.longerDigits),
				getBooleanFromSettings("need_text_to_speech", def.needTextToSpeech),
				getFloatFromSettings("speech_rate", def.speechRate),
				getBooleanFromSettings("dual_sim_mode_on", def.dualSimModeOn),
				getStringFromSettings("replay_from_number", def.replayFromNumber));
	}

	/**
	 * The replay rules of one profile (a settings table row). shorterDigits and longerDigits 0
	 * mean off; replayFromNumber "" replies from the SIM that received the call.
	 */
	public static class Data {
		public boolean onlyContacts;
		public boolean onlyNonContacts;
		public boolean onlyOnce;
		public int onceInMin;
		public boolean onlyCalls;
		public boolean onlySms;
		public boolean onlyPersonilized;
		public boolean evenAnswered;
		public boolean notReplayEmergency;
		public boolean needSilent;
		public boolean needVibrateOff;
		public boolean needSilentKeyword;
		public int shorterDigits;
		public int longerDigits;
		public boolean needTextToSpeech;
		/**
		 * 1.0 is kept when the no-argument constructor is used.
		 */
		public float speechRate = 1.0f;
		public boolean dualSimModeOn;
		public String replayFromNumber = "";

		public Data() {
		}

		public Data(boolean onlyContacts, boolean onlyNonContacts, boolean onlyOnce, int onceInMin,
				boolean onlyCalls, boolean onlySms, boolean onlyPersonilized, boolean evenAnswered,
				boolean notReplayEmergency, boolean needSilent, boolean needVibrateOff, boolean needSilentKeyword,
				int shorterDigits, int longerDigits, boolean needTextToSpeech, float speechRate,
				boolean dualSimModeOn, String replayFromNumber) {
			this.onlyContacts = onlyContacts;
			this.onlyNonContacts = onlyNonContacts;
			this.onlyOnce = onlyOnce;
			this.onceInMin = onceInMin;
			this.onlyCalls = onlyCalls;
			this.onlySms = onlySms;
			this.onlyPersonilized = onlyPersonilized;
			this.evenAnswered = evenAnswered;
			this.notReplayEmergency = notReplayEmergency;
			this.needSilent = needSilent;
			this.needVibrateOff = needVibrateOff;
			this.needSilentKeyword = needSilentKeyword;
			this.shorterDigits = shorterDigits;
			this.longerDigits = longerDigits;
			this.needTextToSpeech = needTextToSpeech;
			this.speechRate = speechRate;
			this.dualSimModeOn = dualSimModeOn;
			// A null number is normalized to "", so replayFromNumber is non-null after either
			// constructor.
			this.replayFromNumber = replayFromNumber == null ? "" : replayFromNumber;
		}

		@Override
		public String toString() {
			return "Data onlyContacts=" + onlyContacts + " onlyNonContacts=" + onlyNonContacts
					+ " onlyOnce=" + onlyOnce + " onceInMin=" + onceInMin + " onlyCalls=" + onlyCalls
					+ " onlySms=" + onlySms + " onlyPersonilized=" + onlyPersonilized
					+ " evenAnswered=" + evenAnswered + " notReplayEmergency=" + notReplayEmergency
					+ " needSilent=" + needSilent + " needVibrateOff=" + needVibrateOff
					+ " needSilentKeyword=" + needSilentKeyword + " shorterDigits=" + shorterDigits
					+ " longerDigits=" + longerDigits + " needTextToSpeech=" + needTextToSpeech
					+ " speechRate=" + speechRate + " dualSimModeOn=" + dualSimModeOn
					+ " replayFromNumber=" + replayFromNumber;
		}
	}
}
