/*
 * Stand-in for the analytics service (event tracking: category, action, label), which can't be
 * had here. Events are written to the Android log only.
 */
package com.zalneren.stubs.analytics;

public class Tracker {

	public static void sendEvent(String category, String action, String label) {
		android.util.Log.i("Tracker", category + "/" + action + "/" + label);
	}
}
