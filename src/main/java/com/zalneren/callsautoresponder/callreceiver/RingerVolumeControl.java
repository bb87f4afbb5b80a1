/*
 * Keeps saved volumes in SettingsHandler, so they outlive the process, while the player and the
 * raised stream are held in memory. A profile calls getVolumeAndSave, then setSilenceVolume, and
 * later restoreVolume, which sets the saved value back to -1 after applying it. playNotification
 * and stopNotification form a pair: play may raise a silent stream so it can be heard, and stop
 * returns that stream to 0. Every method that touches the player or the saved values is
 * synchronized or goes through one that is.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.utils.Log;

/**
 * Process-wide singleton. Saves the ring (2) and notification (5) stream volumes before a profile
 * silences them, and puts them back when it ends. It also plays the app's own sounds: the ring of
 * an emergency contact through MediaService, and the end-of-profile alarm of AlarmDialog.
 * A saved volume lives under "saved_volume_" + stream; -1 means nothing to restore.
 */
public class RingerVolumeControl {

	private static final String TAG = "RingerVolumeControl";

	private static final String KEY_SAVED_VOLUME = "saved_volume_";

	private static RingerVolumeControl _instance;

	private Context _context;
	private SettingsHandler settingsHandler;
	private MediaPlayer player;
	/**
	 * This field and raisedStream are set only while playNotification has raised a stream from 0;
	 * raisedStream -1 means there is nothing to lower.
	 */
	private AudioManager raisedAudioManager;
	private int raisedStream = -1;

	private RingerVolumeControl(Context context) {
		_context = context;
		settingsHandler = SettingsHandler.getInstance(context);
	}

	/**
	 * The control of the application's context (a new application gets a new control).
	 */
	public static synchronized RingerVolumeControl getInstance(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (_instance == null || _instance._context != appContext) {
			_instance = new RingerVolumeControl(appContext);
		}
		return _instance;
	}

	private AudioManager getAudioManager(Context context) {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public synchronized void saveVolume(Context context, int stream, int volume) {
		if (Log.IS_LOG) Log.i(TAG, "saveVolume stream=" + stream + " volume=" + volume);
		settingsHandler.saveInSettings(KEY_SAVED_VOLUME + stream, volume, true);
	}

	public synchronized int getSavedVolume(int stream) {
		// With the -1 default, a stream that was never saved reads as nothing to restore.
		return settingsHandler.getIntFromSettings(KEY_SAVED_VOLUME + stream, -1);
	}

	/**
	 * Reads the live volume of the stream, saves it for restoreVolume and returns it.
	 */
	public synchronized int getVolumeAndSave(Context context, int stream) {
		// Call this before setSilenceVolume. Called afterwards, it would save 0, and restoreVolume
		// would then restore 0.
		int volume = getAudioManager(context).getStreamVolume(stream);
		saveVolume(context, stream, volume);
		return volume;
	}

	/**
	 * Silences the stream. savedVolume is the value saved for it and is only logged.
	 */
	public synchronized void setSilenceVolume(Context context, int stream, int savedVolume) {
		if (Log.IS_LOG) Log.i(TAG, "setSilenceVolume stream=" + stream + " saved=" + savedVolume);
		try {
			// Flags 0 change the volume without showing the volume UI.
			getAudioManager(context).setStreamVolume(stream, 0, 0);
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "setSilenceVolume : " + e.getMessage(), e);
		}
	}

	/**
	 * Puts back the saved volume and forgets it, so a later restore cannot set an old value.
	 */
	public synchronized void restoreVolume(Context context, int stream) {
		int volume = getSavedVolume(stream);
		if (Log.IS_LOG) Log.i(TAG, "restoreVolume stream=" + stream + " volume=" + volume);
		if (volume < 0) {
			return;
		}
		try {
			getAudioManager(context).setStreamVolume(stream, volume, 0);
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "restoreVolume : " + e.getMessage(), e);
		}
		// The saved value is cleared even when setting the volume threw, so a failed restore is
		// not tried again.
		saveVolume(context, stream, -1);
	}

	/**
	 * True while the app's own player sounds.
	 */
	public synchronized boolean isRinging() {
		return player != null;
	}

	/**
	 * Plays the default sound of the ringtone type on the stream (the alarm stream while the ringer
	 * mode is not normal). A stream at volume 0 is raised to its saved volume (or half its maximum)
	 * until stopNotification.
	 */
	public synchronized void playNotification(Context context, int stream, int ringtoneType,
			boolean loop) {
		// Stopping first also lowers any stream raised for the previous sound, so only one player
		// exists at a time.
		stopNotification(false);
		AudioManager am = getAudioManager(context);
		// A silent or vibrate ringer mode mutes the ring and notification streams at any volume.
		if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			stream = AudioManager.STREAM_ALARM;
		}
		int volume = am.getStreamVolume(stream);
		if (volume == 0) {
			int saved = getSavedVolume(stream);
			raisedAudioManager = am;
			raisedStream = stream;
			// Example: a stream with maximum 7 and nothing saved (-1) is set to 7 / 2 = 3, and a
			// saved 5 is used as is. A saved 0 also counts as nothing and gives half the maximum.
			am.setStreamVolume(stream, saved > 0 ? saved : am.getStreamMaxVolume(stream) / 2, 0);
		}
		Uri uri = RingtoneManager.getDefaultUri(ringtoneType);
		player = new MediaPlayer();
		try {
			player.setAudioStreamType(stream);
			player.setDataSource(context, uri);
			player.setLooping(loop);
			player.prepare();
			player.start();
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "playNotification : " + e.getMessage(), e);
		}
		// A looping sound plays until stopNotification is called. A single play stops itself on
		// completion, which also lowers a raised stream.
		if (!loop) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopNotification(false);
				}
			});
		}
	}

	public void notifyAlarm(Context context) {
		// Loops on the alarm stream, so it sounds until stopNotification is called.
		playNotification(context, AudioManager.STREAM_ALARM, RingtoneManager.TYPE_ALARM, true);
	}

	/**
	 * Stops the player and silences again a stream raised for it. With stopVibration the
	 * vibration started by MediaService stops as well.
	 */
	public synchronized void stopNotification(boolean stopVibration) {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
				if (Log.IS_LOG) Log.e(TAG, "stopNotification : " + e.getMessage(), e);
			}
			player.release();
			player = null;
		}
		if (raisedStream != -1) {
			// The raised stream goes back to 0, the level it had before playNotification raised
			// it.
			raisedAudioManager.setStreamVolume(raisedStream, 0, 0);
			raisedStream = -1;
			raisedAudioManager = null;
		}
		if (stopVibration) {
			// Uses the application context that this control holds, not the caller's.
			VibrationControl.getInstance(_context).stopVibration();
		}
	}
}
