/*
 * Holds the process-wide application object and context in static fields set in onCreate, so the
 * static helpers below can reach them; they stay null until onCreate has run. onCreate also arms
 * the menu and app update alarms, each only if no matching alarm intent is already pending. The
 * rest maps the enabled status types to their edit and set screen classes and picks the first
 * screen from a saved setting. It also provides phone helpers: E.164 formatting with a country
 * taken from the SIM, then the network, then the default locale; a parser for push data; and a
 * scan for conflicting installed packages.
 */
package com.zalneren.meetingdonotdisturbpro;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.mms.pdu.PduParser;
import com.zalneren.callsautoresponder.callreceiver.UpdateReceiver;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.screen.EditKeywordResponderStatus;
import com.zalneren.callsautoresponder.screen.EditResponderStatus;
import com.zalneren.callsautoresponder.screen.EditSenderStatus;
import com.zalneren.callsautoresponder.screen.EditSubscriptionMsgStatus;
import com.zalneren.callsautoresponder.screen.MainActivity;
import com.zalneren.callsautoresponder.screen.SetKeywordResponderStatus;
import com.zalneren.callsautoresponder.screen.SetProfile;
import com.zalneren.callsautoresponder.screen.SetResponderStatus;
import com.zalneren.callsautoresponder.screen.SetSenderStatus;
import com.zalneren.callsautoresponder.screen.SetSubscriptionMessage;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The application: keeps the app context and tells the library code this app's identity and the
 * screen classes of each status type (1 responder, 2 sender, 3 keyword responder, 4 subscription).
 */
public class CallsAutoresponderApplication extends Application {
	private static final String TAG = "CallsAutoresponderApplication";

	/**
	 * Set only in onCreate; geIntarnationalFormattedPhoneNumber returns its input unformatted
	 * while this is still null.
	 */
	private static Context _context;
	private static CallsAutoresponderApplication _application;

	@Override
	public void onCreate() {
		super.onCreate();
		_application = this;
		_context = getApplicationContext();
		Log.init(_context);
		// Armed once; after firing, the update services re-arm them at their own intervals.
		armUpdateAlarm(UiConst.ALARM_RQCODE_UPDATE_MENU, 0, UpdateReceiver.DYNAMIC_MENU_UPDATE_TYPE);
		// The menu alarm passes a period of 0 and the app alarm the update interval; how each
		// period is used is up to UpdateReceiver.setUpdateAlarm.
		armUpdateAlarm(UiConst.ALARM_RQCODE_UPDATE_APP, UiConst.GET_UPDATE_INTERVAL, UpdateReceiver.APP_UPDATE_TYPE);
	}

	/**
	 * FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent, so a new alarm
	 * is set only when none is pending, and a process restart does not stack a second one. Request
	 * code and an Intent.filterEquals match decide whether the lookup finds the alarm's
	 * PendingIntent; type is not part of the probe, so the request code is what tells the two
	 * alarms apart.
	 */
	private void armUpdateAlarm(int rqCode, long period, int type) {
		Intent intent = new Intent(_context, UpdateReceiver.class);
		if (PendingIntent.getBroadcast(_context, rqCode, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE) == null) {
			UpdateReceiver.setUpdateAlarm(_context, period, type);
		}
	}

	public static Context getContext() {
		return _context;
	}

	public static CallsAutoresponderApplication getApplication() {
		return _application;
	}

	/**
	 * A speech engine for the context, or null when the device has none.
	 */
	public TextToSpeech getTextToSpeech(Context context, TextToSpeech.OnInitListener listener) {
		// Asks the package manager for any service that handles the speech engine action; with
		// none installed, callers get null and must handle it, otherwise the listener hears when
		// the engine finishes init.
		Intent engines = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
		if (context.getPackageManager().queryIntentServices(engines, 0).isEmpty()) {
			return null;
		}
		return new TextToSpeech(context, listener);
	}

	public static Locale getLocale() {
		return Locale.getDefault();
	}

	public static String getAppPackageName(Context context) {
		// A null context falls back to the package name constant in UiConst.
		return context == null ? UiConst.APP_PACKAGE_NAME : context.getPackageName();
	}

	public static String getVersion(Context context) {
		if (context == null) {
			return UiConst.VERSION_NAME;
		}
		try {
			// versionName of the installed package; a failed lookup falls back to the same UiConst
			// constant as a null context.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return UiConst.VERSION_NAME;
		}
	}

	public static SettingsHandler getSettingsHandler(Context context) {
		// A null context yields null rather than a handler, so callers must check the result.
		return context == null ? null : SettingsHandler.getInstance(context);
	}

	/**
	 * The number in E.164 form for the phone's country, or the number as given when it can't be
	 * formatted.
	 */
	public static String geIntarnationalFormattedPhoneNumber(String phoneNumber) {
		// Empty input is returned as it is, and so is any number while _context is null, because
		// the country lookup needs the telephony service.
		if (TextUtils.isEmpty(phoneNumber) || _context == null) {
			return phoneNumber;
		}
		// formatNumberToE164 returns null when the number can't be read for that country, and then
		// the raw input is kept; for example, a national number with country US gains a +1 prefix.
		String formatted = PhoneNumberUtils.formatNumberToE164(phoneNumber, getCountryIso());
		return formatted == null ? phoneNumber : formatted;
	}

	/**
	 * Each source is tried only when the one before gave an empty value; a missing
	 * TelephonyManager skips straight to the default locale.
	 */
	private static String getCountryIso() {
		TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		String iso = tm == null ? null : tm.getSimCountryIso();
		if (TextUtils.isEmpty(iso) && tm != null) {
			iso = tm.getNetworkCountryIso();
		}
		if (TextUtils.isEmpty(iso)) {
			iso = Locale.getDefault().getCountry();
		}
		// Upper-casing with Locale.US keeps the result from depending on the device locale's case
		// rules; if all three sources are empty, this is the empty locale country.
		return iso.toUpperCase(Locale.US);
	}

	public static PduParser getPduParser(byte[] pushData) {
		return new PduParser(pushData, true);
	}

	/**
	 * Indexes into R.array.hamper_app_pkgs / hamper_app_msgs of the conflicting apps installed.
	 */
	public static ArrayList<Integer> checkInstalledApps(Context context) {
		// Positions match hamper_app_pkgs, so a caller can read the matching hamper_app_msgs entry
		// by the same index; an empty array gives an empty list.
		ArrayList<Integer> result = new ArrayList<Integer>();
		String[] pkgs = context.getResources().getStringArray(R.array.hamper_app_pkgs);
		PackageManager pm = context.getPackageManager();
		for (int i = 0; i < pkgs.length; i++) {
			try {
				// getPackageInfo throws NameNotFoundException for a package that is not installed,
				// so only successful lookups reach the add.
				pm.getPackageInfo(pkgs[i], 0);
				result.add(i);
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		return result;
	}

	/**
	 * The enabled status types, in the order responder, keywords, sender, subscription.
	 */
	private static ArrayList<Integer> getEnabledTypes(Context context) {
		// The order decides getOneType's pick: type 3 is added before type 2. With only keywords
		// enabled the list is [3], so isOneStatusTypeApp is true and getOneType returns 3.
		ArrayList<Integer> types = new ArrayList<Integer>();
		if (UiConst.getIsResponder(context)) types.add(1);
		if (UiConst.getHasKeywords(context)) types.add(3);
		if (UiConst.getIsSender(context)) types.add(2);
		if (UiConst.getHasSubscription(context)) types.add(4);
		return types;
	}

	public static boolean isOneStatusTypeApp(Context context) {
		return getEnabledTypes(context).size() == 1;
	}

	public static int getOneType(Context context) {
		ArrayList<Integer> types = getEnabledTypes(context);
		// With nothing enabled this returns UiConst.NO_VALUE; with several enabled it returns the
		// first in the order above, e.g. responder and sender both on gives 1.
		return types.isEmpty() ? UiConst.NO_VALUE : types.get(0);
	}

	/**
	 * An unknown type gives null, which callers must not pass on as the target class of an Intent.
	 */
	public static Class<?> getEditStatusClass(int type) {
		switch (type) {
			case 1: return EditResponderStatus.class;
			case 2: return EditSenderStatus.class;
			case 3: return EditKeywordResponderStatus.class;
			case 4: return EditSubscriptionMsgStatus.class;
			default: return null;
		}
	}

	/**
	 * Dispatches to the per-type getters, which take a context but don't use it; unknown types
	 * give null.
	 */
	public static Class<?> getSetStatusTimeClass(Context context, int type) {
		switch (type) {
			case 1: return getSetResponderStatusClass(context);
			case 2: return getSetSenderStatusClass(context);
			case 3: return getSetKeywordResponderStatusClass(context);
			case 4: return getSetSubscriptionMessageClass(context);
			default: return null;
		}
	}

	public static Class<?> getSetResponderStatusClass(Context context) {
		return SetResponderStatus.class;
	}

	public static Class<?> getSetSenderStatusClass(Context context) {
		return SetSenderStatus.class;
	}

	public static Class<?> getSetKeywordResponderStatusClass(Context context) {
		return SetKeywordResponderStatus.class;
	}

	public static Class<?> getSetSubscriptionMessageClass(Context context) {
		return SetSubscriptionMessage.class;
	}

	public static Class<?> getActivateProfileClass(Context context) {
		return SetProfile.class;
	}

	public static Class<?> getFirstAppActivityClass(Context context) {
		// The setting defaults to false, so MainActivity is the home screen until
		// use_profiles_list_as_home has been saved as true.
		return SettingsHandler.getInstance(context).getBooleanFromSettings("use_profiles_list_as_home", false)
				? getActivateProfileClass(context) : MainActivity.class;
	}

	public static void openFirstAppScreen(Context context) {
		openScreen(context, getFirstAppActivityClass(context));
	}

	public static void openProfilesListScreen(Context context) {
		openScreen(context, getActivateProfileClass(context));
	}

	private static void openScreen(Context context, Class<?> screen) {
		Intent intent = new Intent(context, screen);
		// Starting an activity from a non-Activity context such as the application, a service or a
		// receiver requires FLAG_ACTIVITY_NEW_TASK; an Activity context opens the screen in its
		// own task.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
