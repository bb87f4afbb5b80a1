/*
 * Treats every broadcast it is registered for the same way: it hands all rescheduling to
 * StatusHandler.refreshAllProfiles and only logs the action.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalneren.utils.Log;

/**
 * Alarms are lost on reboot and fire at the wrong moment after the clock or time zone changes, so
 * every active profile is evaluated and scheduled again.
 */
public class BootReceiver extends BroadcastReceiver {

	private static final String TAG = "BootReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Log.IS_LOG) Log.i(TAG, "onReceive " + intent.getAction());
		StatusHandler.refreshAllProfiles(context);
	}
}
