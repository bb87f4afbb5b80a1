/*
 * Turns a fired profile alarm into a profile change. The intent names the profile and says whether
 * it begins or ends, and StatusHandler does the work. An end alarm first reloads the profile, so
 * finishing can be given its status type.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.utils.Log;

import java.util.Date;

/**
 * Receives the alarms StatusHandler sets for a profile: turn_on starts the profile, otherwise its
 * end has come and it is finished.
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// -1 is the default when the extra is missing, and such an intent is dropped below before
		// any work.
		int profileId = intent.getIntExtra("profile_id", -1);
		boolean turnOn = intent.getBooleanExtra("turn_on", false);
		// time is only used in the log line; without the extra it logs one millisecond before the
		// epoch.
		long time = intent.getLongExtra("time", -1);
		if (Log.IS_LOG) Log.i(TAG, "onReceive profileId=" + profileId + " turnOn=" + turnOn
				+ " time=" + new Date(time).toString());
		if (profileId == -1) {
			return;
		}
		if (turnOn) {
			StatusHandler.activateProfile(context, profileId);
		} else {
			Profile profile = DbHandler.getInstance(context).getProfile(profileId, false);
			// A profile deleted since the alarm was set has nothing to finish.
			if (profile != null) {
				StatusHandler.finishWorkingProfile(context, profileId, profile.getStatusType());
			}
		}
	}
}
