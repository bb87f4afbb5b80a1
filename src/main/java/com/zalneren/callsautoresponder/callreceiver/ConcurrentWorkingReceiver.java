/*
 * Coordinates this app with sibling responder apps over one shared broadcast. It answers their
 * queries about the ringer state it saved, and it stands down when another app takes over. Replies
 * go back through the result extras of the ordered broadcast, which this receiver fills in.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

/**
 * Receives "com.zalneren.responder.concurrent" from the sibling responder apps (this app's own
 * broadcasts are ignored). Type 30 asks for the volumes and ringer mode this app saved before it
 * silenced the phone: they are answered as result extras while something is saved, so the other
 * app restores the user's values and not the silenced ones. Type 10 says another app started
 * working: this app stops without giving the ringer back, since the other app now restores it.
 */
public class ConcurrentWorkingReceiver extends BroadcastReceiver {

	private static final String TAG = "ConcurrentWorkingReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String fromPackage = intent.getStringExtra(UiConst.CONCURRENT_PACKAGE);
		int type = intent.getIntExtra(UiConst.CONCURRENT_TYPE, -1);
		if (Log.IS_LOG) {
			Log.i(TAG, "onReceive package=" + fromPackage + " type=" + type);
		}
		// A missing package, or one equal to this app's own, means the broadcast is not from a
		// sibling, so neither branch runs.
		if (fromPackage == null || fromPackage.equals(CallsAutoresponderApplication.getAppPackageName(context))) {
			return;
		}
		if (type == 30) {
			RingerVolumeControl ringerVolumeControl = RingerVolumeControl.getInstance(context);
			int ringVolume = ringerVolumeControl.getSavedVolume(AudioManager.STREAM_RING);
			int notifVolume = ringerVolumeControl.getSavedVolume(AudioManager.STREAM_NOTIFICATION);
			// getSavedVolume returns -1 for a stream with nothing saved. When both are -1 no
			// extras are written, so the asker finds no ring_volume key and keeps its own values.
			// If only one stream is saved, the other is still sent as -1, and the ringer mode goes
			// along in either case.
			if (ringVolume >= 0 || notifVolume >= 0) {
				Bundle result = getResultExtras(true);
				result.putInt("ring_volume", ringVolume);
				result.putInt("notif_volume", notifVolume);
				result.putInt("ringer_mode", VibrationControl.getInstance(context).getSavedRingerMode());
			}
		} else if (type == 10) {
			// Any other type, including the -1 default, is ignored.
			StatusHandler.stopWorkingNotReturnRinger(context);
		}
	}
}
