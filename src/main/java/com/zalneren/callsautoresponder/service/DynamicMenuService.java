/*
 * A request starts in start, which records the optional listener with its action in the shared
 * static list and then sends an intent to the service. onHandleIntent runs the loader that matches
 * the action, and notifyListeners then hands the result to every listener waiting on that action,
 * whether it succeeded or not. A menu update also schedules the next one through UpdateReceiver,
 * so updates keep chaining. Both loaders catch every exception and report false, so waiting
 * listeners hear back once the intent is handled. unregisterListener lets a listener leave before
 * its answer arrives.
 */
package com.zalneren.callsautoresponder.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponder.callreceiver.UpdateReceiver;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.offers.LocationHandler;
import com.zalneren.callsautoresponder.utils.APNHelper;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads server-fed data on the IntentService worker thread: the dynamic menu (the in-app billing
 * items offered in this country, "menu" under the server's base URL) into the menu table, and the
 * MMS APN of this phone's operator ("apn") into the settings. Each waiting listener is told when
 * its request finishes, on the worker thread.
 */
public class DynamicMenuService extends IntentService {
	private static final String TAG = "DynamicMenuService";

	/**
	 * Each action string serves both as the intent action and as the key that listeners wait on.
	 */
	public static final String ACTION_UPDATE_MENU = "update_menu";
	public static final String ACTION_LOAD_APN = "load_apn";

	public interface DynamicServiceListener {
		/**
		 * is_sucess is false for any failure: no answer, a parse error, or nothing usable to save.
		 */
		void onDynamicServiceFinished(String action, boolean is_sucess);
	}

	/**
	 * Listeners waiting for a request, each with the action it waits for. A listener is told once
	 * and then dropped.
	 */
	private static final ArrayList<Object[]> listeners = new ArrayList<Object[]>();

	public DynamicMenuService() {
		super(TAG);
	}

	public static void updateDynamicMenuData(Context context, DynamicServiceListener listener) {
		start(context, ACTION_UPDATE_MENU, listener);
	}

	public static void loadApnData(Context context, DynamicServiceListener listener) {
		start(context, ACTION_LOAD_APN, listener);
	}

	public static void unregisterListener(DynamicServiceListener listener) {
		synchronized (listeners) {
			// Walks backwards so removals do not shift entries that are still unchecked. Listeners
			// are compared by identity, and every entry of that listener is dropped, whatever its
			// action.
			for (int i = listeners.size() - 1; i >= 0; i--) {
				if (listeners.get(i)[1] == listener) listeners.remove(i);
			}
		}
	}

	private static void start(Context context, String action, DynamicServiceListener listener) {
		if (Log.IS_LOG) Log.i(TAG, "start " + action);
		// With a null listener the request still runs, but nobody is told the result.
		if (listener != null) {
			synchronized (listeners) {
				// The listener is recorded before startService, so even a request that finishes
				// very fast cannot miss it.
				listeners.add(new Object[]{action, listener});
			}
		}
		Intent intent = new Intent(context, DynamicMenuService.class);
		intent.setAction(action);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent gives a null action, which matches neither branch; notifyListeners then
		// finds no entry whose action equals null.
		String action = (intent != null) ? intent.getAction() : null;
		boolean ok = false;
		if (ACTION_UPDATE_MENU.equals(action)) {
			ok = updateMenu();
			// the next update: the regular interval, or soon again after a failure
			UpdateReceiver.setUpdateAlarm(this, ok ? UiConst.DYNAMIC_MENU_UPDATE_INTERVAL
					: UiConst.DYNAMIC_MENU_ERROR_UPDATE_INTERVAL, UpdateReceiver.DYNAMIC_MENU_UPDATE_TYPE);
		} else if (ACTION_LOAD_APN.equals(action)) {
			ok = loadApn();
		}
		notifyListeners(action, ok);
	}

	private boolean updateMenu() {
		try {
			// The country from LocationHandler goes into the query; request sends an empty or null
			// country as an empty value.
			String country = new LocationHandler(this).getLocationCountry();
			String answer = ServerRequestService.request(this, "menu", new String[]{
					"app", CallsAutoresponderApplication.getAppPackageName(this), "country", country}, null);
			// A null answer means the server replied with a status other than 200.
			if (answer == null) return false;
			JSONArray rows = new JSONArray(answer);
			ArrayList<MenuData> menu = new ArrayList<MenuData>();
			for (int i = 0; i < rows.length(); i++) {
				JSONObject row = rows.getJSONObject(i);
				// Ids run from 1 in the answer's order. name is required, and a row without it
				// throws, which ends the update with false. title and iaBillingName come back
				// empty when they are missing.
				menu.add(new MenuData(i + 1, row.getString("name"), row.optString("title"),
						row.optString("iaBillingName")));
			}
			if (Log.IS_LOG) Log.i(TAG, "menu items for country " + country + ": " + menu.size());
			// Reached only after every row has parsed, so a malformed answer leaves the saved menu
			// as it was.
			DbHandler.getInstance(this).getMenuTbl().saveMenu(menu);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Error update menu : " + e.getMessage(), e);
			return false;
		}
	}

	private boolean loadApn() {
		try {
			String[] mccMnc = APNHelper.getInstance(this).getOperatorIdentifyerProperties();
			// Without operator ids no request is made, and the load reports false.
			if (mccMnc == null) return false;
			String answer = ServerRequestService.request(this, "apn",
					new String[]{"mcc", mccMnc[0], "mnc", mccMnc[1]}, null);
			JSONArray rows = (answer != null) ? new JSONArray(answer) : null;
			// A missing answer or an empty array saves nothing; otherwise only the first row is
			// used.
			if (rows == null || rows.length() == 0) return false;
			JSONObject row = rows.getJSONObject(0);
			APNHelper.Apn apn = new APNHelper.Apn(row.optString("mmsc"), row.optString("proxy"),
					row.optString("port"));
			// An APN that isEmpty reports as empty is not saved, and the load reports false.
			if (apn.isEmpty()) return false;
			apn.saveInSettings(SettingsHandler.getInstance(this));
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Error load apn : " + e.getMessage(), e);
			return false;
		}
	}

	private static void notifyListeners(String action, boolean ok) {
		ArrayList<DynamicServiceListener> toTell = new ArrayList<DynamicServiceListener>();
		synchronized (listeners) {
			// Walks backwards so removals are safe. Inserting each match at index 0 puts toTell
			// back in registration order.
			for (int i = listeners.size() - 1; i >= 0; i--) {
				if (listeners.get(i)[0].equals(action)) {
					toTell.add(0, (DynamicServiceListener) listeners.remove(i)[1]);
				}
			}
		}
		// Callbacks run outside the lock, so a slow listener does not hold up start or
		// unregisterListener on other threads.
		for (DynamicServiceListener listener : toTell) {
			listener.onDynamicServiceFinished(action, ok);
		}
	}
}
