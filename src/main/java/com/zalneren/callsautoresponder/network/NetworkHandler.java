/*
 * Reads the airplane-mode flag from the system settings, using Settings.Global on API 17 and later
 * and Settings.System before that.
 */
package com.zalneren.callsautoresponder.network;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class NetworkHandler {

	/**
	 * True when the phone is in airplane mode, so no SMS can go out.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isAirplaneMode(Context context) {
		// Settings.Global exists only from API 17, and a missing value counts as 0, which means
		// off.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}
}
