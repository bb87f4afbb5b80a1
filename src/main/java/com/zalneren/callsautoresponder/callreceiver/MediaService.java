/*
 * Wraps RingerVolumeControl and VibrationControl in a started service, so the app's sound and
 * vibration are held by a running service and not by the caller. Callers use the static starters,
 * which pack their arguments into an action intent. onStartCommand unpacks that intent and
 * delegates. Play and vibrate requests leave the service running; a stop request ends the sound
 * and the vibration and then the service itself.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.IBinder;

import com.zalneren.utils.Log;

/**
 * Sounds through a silenced phone: the ring or SMS sound and the vibration that StatusHandler asks
 * for when an emergency contact calls or writes, or when vibration-off made the ringer silent. It
 * runs while the sound plays and stops with stopMediaPlayer.
 */
public class MediaService extends Service {

	private static final String TAG = "MediaService";

	private static final String ACTION_PLAY = "com.zalneren.callsautoresponder.MEDIA_PLAY";
	private static final String ACTION_VIBRATE = "com.zalneren.callsautoresponder.MEDIA_VIBRATE";
	private static final String ACTION_STOP = "com.zalneren.callsautoresponder.MEDIA_STOP";

	/**
	 * stream is an AudioManager stream (2 ring, 5 notification), ringtoneType a RingtoneManager
	 * type (1 ringtone, 2 notification).
	 */
	public static void startMediaPlayer(Context context, int stream, int ringtoneType, boolean loop) {
		Intent intent = new Intent(context, MediaService.class);
		intent.setAction(ACTION_PLAY);
		intent.putExtra("stream", stream);
		intent.putExtra("ringtone_type", ringtoneType);
		intent.putExtra("loop", loop);
		context.startService(intent);
	}

	/**
	 * Vibrates without any sound; loop is passed on to VibrationControl.vibrate.
	 */
	public static void startVibrate(Context context, boolean loop) {
		Intent intent = new Intent(context, MediaService.class);
		intent.setAction(ACTION_VIBRATE);
		intent.putExtra("loop", loop);
		context.startService(intent);
	}

	public static void stopMediaPlayer(Context context) {
		Intent intent = new Intent(context, MediaService.class);
		intent.setAction(ACTION_STOP);
		context.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unrecognized action falls through to the stop branch below.
		String action = intent != null ? intent.getAction() : null;
		if (Log.IS_LOG) Log.i(TAG, "onStartCommand action=" + action);
		if (ACTION_PLAY.equals(action)) {
			RingerVolumeControl.getInstance(this).playNotification(this,
					intent.getIntExtra("stream", AudioManager.STREAM_RING),
					intent.getIntExtra("ringtone_type", RingtoneManager.TYPE_RINGTONE),
					intent.getBooleanExtra("loop", false));
		} else if (ACTION_VIBRATE.equals(action)) {
			VibrationControl.getInstance(this).vibrate(this, intent.getBooleanExtra("loop", false));
		} else {
			// true also stops the vibration, so one stop request ends both.
			RingerVolumeControl.getInstance(this).stopNotification(true);
			stopSelf();
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// just to resume an interrupted sound.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
