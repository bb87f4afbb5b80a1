/*
 * Keeps the previous phone state in static fields, so each broadcast can be read as a transition
 * and forwarded to the matching StatusHandler action. This state lasts only as long as the
 * process.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zalneren.utils.Log;

/**
 * Turns the phone state broadcasts into call events: RINGING is a ring, IDLE right after RINGING
 * is a missed call, OFFHOOK after RINGING is an answered call (the ring sound stops) and IDLE
 * after it is the end of that answered call. Outgoing calls (OFFHOOK without RINGING) are ignored.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

	private static final String TAG = "PhoneStateReceiver";

	/**
	 * Starts at IDLE, so the first broadcast after the process starts is read as a change from
	 * idle.
	 */
	private static String lastState = TelephonyManager.EXTRA_STATE_IDLE;
	/**
	 * Set on RINGING and cleared on every IDLE. It tells an answered incoming call from an
	 * outgoing one when OFFHOOK turns to IDLE.
	 */
	private static boolean incoming;

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		// number may be null and is passed on unchanged.
		String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
		if (Log.IS_LOG) {
			Log.i(TAG, "onReceive state=" + state + " lastState=" + lastState + " number=" + number);
		}
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			incoming = true;
			StatusHandler.ringAction(context, number);
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(lastState)) {
				// OFFHOOK straight after RINGING means the call was picked up, so the app's own
				// ring sound is stopped.
				StatusHandler.stopCallingAction(context);
			}
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(lastState)) {
				StatusHandler.missedCallAction(context, number);
			} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(lastState) && incoming) {
				StatusHandler.incomingCallEnded(context, number);
			}
			incoming = false;
		} else {
			// An unknown or missing state returns before lastState is updated, so it does not
			// break the sequence.
			return;
		}
		lastState = state;
	}
}
