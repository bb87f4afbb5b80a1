/*
 * Silences the phone and later restores its sound and vibration state, keeping the old values in
 * app settings between the two steps. A caller stores the current ringer mode with
 * saveModeBeforeChanges or saveForceModeBeforeChanges. setVibrationOff then switches to silent and
 * turns off ringer and notification vibration, saving each vibration setting it changes, and
 * restoreVibration later reapplies and clears what was saved. For every key, -1 means nothing is
 * saved. All state lives in static fields filled by the first getInstance call, and most methods
 * are synchronized on the single instance.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.utils.Log;

public class VibrationControl {
	
	private static final String TAG = "VibrationControl";
	
	private static Context _context;
    private static SettingsHandler settingsHandler;	
	private static VibrationControl _instance;
	
	private static AudioManager am;
	private static Vibrator vibrator;

    /**
     * Android reads this as alternating off and on durations in ms: start at once, buzz 200, pause
     * 100, buzz 300, pause 400.
     */
    private static long[] pattern = {0,200,100,300,400};
    private static long VIBRATE_DEF = 600;
	
	private VibrationControl(Context context) {
		_context = context;
		am = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
		settingsHandler = SettingsHandler.getInstance(context);
		vibrator = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/**
	 * Only the first call's context is kept; contexts passed in later calls are ignored.
	 */
	public static synchronized VibrationControl getInstance(Context _context) {
		if (_instance == null) {
			_instance = new VibrationControl(_context);
		}

		return _instance;
	}
	
	public synchronized int getSavedRingerMode() {
	
		int ringerMode = settingsHandler.getIntFromSettings("vibrate_mode", -1);

		return ringerMode;
	}

    //return current ringer mode; it is saved only when not silent
	public synchronized int saveModeBeforeChanges() {
		
		int ringerMode = am.getRingerMode();

        if (Log.IS_LOG) Log.i(TAG, "---- saveRingerModeBeforeChanges ringerMode=" + ringerMode);

        // If the phone is already silent, a mode saved earlier stays in place, so restoring does
        // not bring back silent.
        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
            settingsHandler.saveInSettings("vibrate_mode", ringerMode, true);
        }

		return ringerMode;
	}

    /**
     * Saves the given mode even when it is silent, unlike saveModeBeforeChanges.
     */
    public synchronized void saveForceModeBeforeChanges(int ringerMode) {

        if (Log.IS_LOG) Log.i(TAG, "---- saveRingerModeBeforeChanges 2 ringerMode=" + ringerMode);

        settingsHandler.saveInSettings("vibrate_mode", ringerMode, true);
    }
	
	/**
	 * The context argument is only passed down; the work itself uses the stored AudioManager and
	 * settings handler.
	 */
	public synchronized void setVibrationOff(Context _context) {
		int ringerMode = am.getRingerMode();

        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
            if (Log.IS_LOG) Log.i(TAG, "---- setVibrationOff change ringerMode to RINGER_MODE_SILENT");
            am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }
						
		//save call vibration setting and switch it off	
        setVibrationOffMode(_context, AudioManager.VIBRATE_TYPE_RINGER);
		
		//save sms vibration setting and switch it off		
        setVibrationOffMode(_context, AudioManager.VIBRATE_TYPE_NOTIFICATION);
	}
	
	private synchronized void setVibrationOffMode(Context _context, int vibrateType) {

        if (Log.IS_LOG) Log.i(TAG, "---- setVibrationOffMode");

		int vibrSettType = am.getVibrateSetting(vibrateType);

        if (Log.IS_LOG) Log.i(TAG, "---- get Vibration Settings type "+vibrSettType);

		// Only an on or only-in-silent setting is saved and switched off; a setting that is
		// already off stores nothing, so restore skips it. The save comes before the try, so the
		// old value stays stored even if setVibrateSetting throws.
		if(vibrSettType == AudioManager.VIBRATE_SETTING_ON || vibrSettType == AudioManager.VIBRATE_SETTING_ONLY_SILENT){
			saveVibration(_context, vibrateType, vibrSettType);
            try {
			    am.setVibrateSetting(vibrateType, AudioManager.VIBRATE_SETTING_OFF);
            } catch (Exception e) {
                if (Log.IS_LOG) Log.e(TAG, "---- setVibrationOffMode exception : " + e.getMessage(), e);
            }
		}		
	}
	
	void saveVibration(Context mContext, int vibrateType, int vibrate) {
        if (Log.IS_LOG) Log.i(TAG, "saveVibration : " + vibrate + " for type " + vibrateType);
    	String setingsKey = getSettingsKey(vibrateType);

    	// getSettingsKey returns null for types other than ringer and notification, so those types
    	// are never stored.
    	if (!TextUtils.isEmpty(setingsKey)) {
    		settingsHandler.saveInSettings(setingsKey, vibrate, true);
		}
	}
	
	public synchronized void restoreVibration(Context context) {
        int ringerMode = settingsHandler.getIntFromSettings("vibrate_mode", -1);

        if (Log.IS_LOG) Log.i(TAG, "---- restoreVibration to ringerMode=" + ringerMode);

        // -1 means no mode was saved. The saved mode is cleared, so a later restore cannot set an
        // old mode again.
        if (ringerMode != -1) {
            am.setRingerMode(ringerMode);
            settingsHandler.saveInSettings("vibrate_mode", -1, true);
            if (Log.IS_LOG) Log.i(TAG, "---- setRingerMode ringerMode=" + ringerMode);
        }

        restoreVibration(context, AudioManager.VIBRATE_TYPE_RINGER);
        restoreVibration(context, AudioManager.VIBRATE_TYPE_NOTIFICATION);
	}

    /**
     * Unlike restoreVibration, this keeps the saved mode, so it can be applied again and a later
     * restoreVibration still finds it.
     */
    public synchronized void restoreRingerMode(Context context) {
        int ringerMode = settingsHandler.getIntFromSettings("vibrate_mode", -1);

        if (ringerMode != -1) {
            am.setRingerMode(ringerMode);
            if (Log.IS_LOG) Log.i(TAG, "---- restoreRingerMode ringerMode=" + ringerMode);
        }
    }
	
	private synchronized void restoreVibration(Context context, int vibrateType) {
		int vibrate = getSavedVibrate(_context, vibrateType);

        if (Log.IS_LOG) Log.i(TAG, "---- restoreVibration saved vibrate=" + vibrate + " for type " + vibrateType);

		// Only the two values that setVibrationOffMode saves lead to a restore; -1 or any other
		// stored value is ignored. The saved value is cleared even if setVibrateSetting throws.
		if (vibrate == AudioManager.VIBRATE_SETTING_ON || vibrate == AudioManager.VIBRATE_SETTING_ONLY_SILENT) {
            try {
			    am.setVibrateSetting(vibrateType, vibrate);
            } catch (Exception e) {
                if (Log.IS_LOG) Log.e(TAG, "setVibrationOffMode exception : " + e.getMessage(), e);
            }
			saveVibration(_context, vibrateType, -1);

            if (Log.IS_LOG) Log.i(TAG, "restoreVibration " + vibrate + " for type " + vibrateType);
		}
	}	
	
	/**
	 * Returns -1 when the type has no key or nothing was saved under it.
	 */
	int getSavedVibrate(Context mContext, int vibrateType) {
		int vibrate = -1;
		
		String setingsKey = getSettingsKey(vibrateType);
		if (!TextUtils.isEmpty(setingsKey)) {
			vibrate =  settingsHandler.getIntFromSettings(setingsKey, -1);

            if (Log.IS_LOG) Log.i(TAG, "getSavedVibrate : " + vibrate + " for type " + vibrateType);
		}
		
		return vibrate;
	}

    synchronized void vibrate(Context context, boolean longVibro) {

        if (Log.IS_LOG) Log.i(TAG, "start vibrate loop=" + longVibro);

        if (longVibro) {
            // Repeat index 0 loops the pattern until stopVibration cancels it; otherwise the phone
            // gives one 600 ms buzz.
            vibrator.vibrate(pattern, 0);
        } else {
            vibrator.vibrate(VIBRATE_DEF);
        }
    }

    void stopVibration() {
        vibrator.cancel();
    }
	
	private String getSettingsKey(int streamType) {
		String key = null;
		switch (streamType) {
	        case AudioManager.VIBRATE_TYPE_RINGER:
	            key = "ringer_vibrate";
	            break;
	        case AudioManager.VIBRATE_TYPE_NOTIFICATION:
	            key = "sms_vibrate";
	            break;              
	    	}
		
		return key;
	}

}
