/*
 * Runs one version check per intent on the worker thread: it requests "version" with the app's
 * package name and compares the first row's versionCode with the installed versionCode. Nothing
 * here clears need_update; it is only ever set to true.
 */
package com.zalneren.callsautoresponder.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import org.json.JSONArray;

/**
 * Asks the server for the newest version of this app ("version" under the server's base URL)
 * and sets "need_update" when it is newer than the installed one; SetProfile then offers the
 * update.
 */
public class UpdateService extends IntentService {
	private static final String TAG = "UpdateService";

	public UpdateService() {
		super(TAG);
	}

	public static void checkUpdate(Context context) {
		if (Log.IS_LOG) Log.i(TAG, "checkUpdate");
		context.startService(new Intent(context, UpdateService.class));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			String pkg = CallsAutoresponderApplication.getAppPackageName(this);
			String answer = ServerRequestService.request(this, "version", new String[]{"app", pkg}, null);
			// A null answer (a non-200 reply) or an empty array leaves the setting untouched.
			JSONArray rows = (answer != null) ? new JSONArray(answer) : null;
			if (rows != null && rows.length() > 0) {
				int newest = rows.getJSONObject(0).getInt("versionCode");
				int installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				if (Log.IS_LOG) Log.i(TAG, "newest version " + newest + " installed " + installed);
				// Newest 42 with installed 41 sets the flag; an equal or lower versionCode changes
				// nothing.
				if (newest > installed) {
					SettingsHandler.getInstance(this).saveInSettings("need_update", true, true);
				}
			}
		} catch (Exception e) {
			// Any failure, including a row without versionCode, is logged, and need_update stays
			// as it was.
			Log.e(TAG, "Error check update : " + e.getMessage(), e);
		}
	}
}
