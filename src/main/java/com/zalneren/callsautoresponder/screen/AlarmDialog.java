/*
 * Shows a full-screen alarm that wakes the device, appears over the lock screen, shows the current
 * time and plays an alarm notification through RingerVolumeControl. The screen closes by the Close
 * button, the back key or a delayed handler message after one minute. Each of these paths goes
 * through closeAlarmDialog, which stops the notification and removes the pending close message
 * before finishing. The wake lock taken at start is released when the activity pauses.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.RingerVolumeControl;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class AlarmDialog extends BaseActivity {
	private static final String TAG = "AlarmDialog";

	private RingerVolumeControl ringerVolumeControl;

	private WakeLock wakeLock;

	private Handler mHandler;

	/**
	 * The what code of the delayed message that closes the screen.
	 */
	private final static int CLOSE_MSG = 10;

	// max time in milliseconds to show alarm dialog screen
	private final static int CLOSE_DELAY = 60 * 1000;

	@SuppressWarnings("deprecation")
	@Override
	protected void initialization(Bundle savedInstanceState) {
		if (Log.IS_LOG) {
			Log.i(TAG, "AlarmDialog initialization");
		}
		PowerManager pMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on at full brightness; it is deprecated, hence the
		// SuppressWarnings on this method.
		wakeLock = pMgr.newWakeLock(
                                    PowerManager.FULL_WAKE_LOCK, "Flashlight");
		wakeLock.acquire();

		// The mask equals the flags, so these four flags are set and all other window flags stay
		// unchanged.
		getWindow().setFlags(
                             WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.alarm_dialog);
		boolean is24Format = DateFormat.is24HourFormat(_context);

		TextView time = (TextView) findViewById(R.id.alarm_time);

		// show current time
		Time nowTime = Utils.getNowTime();
		// is24Format picks 24-hour or 12-hour rendering of the current hour and minute.
		String timeStr = Utils.getShowTimeString(nowTime.hour, nowTime.minute, is24Format);

		time.setText(timeStr);

		Button closeBtn = (Button) findViewById(R.id.btn_close);

		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeAlarmDialog();
			}
		});

		ringerVolumeControl = RingerVolumeControl.getInstance(_context);
		ringerVolumeControl.notifyAlarm(_context);

		// Created here on the main thread, so the close message is handled on the main thread too.
		mHandler = new CloseHandler();

		// schedule close alarm dialog screen after delay
		mHandler.sendEmptyMessageDelayed(CLOSE_MSG, CLOSE_DELAY);
	}

	/**
	 * method to close screen
	 */
	private void closeAlarmDialog() {
		ringerVolumeControl.stopNotification(false);
		// Removing the pending message keeps the one-minute timer from closing the screen a second
		// time after a manual close.
		mHandler.removeMessages(CLOSE_MSG);
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// release is only called while the lock is still held.
		if ((wakeLock != null) && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	@Override
	public void onBackPressed() {
		// closeAlarmDialog stops the notification first; the default back handling then runs as
		// well.
		closeAlarmDialog();
		super.onBackPressed();
	}

	/**
	 * Handler for alarm screen close message.
	 */
	class CloseHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Messages with any other what code are ignored.
			if (msg.what == CLOSE_MSG) {
				if (Log.IS_LOG) {
					Log.i(TAG, "CLOSE_MSG received");
				}
				closeAlarmDialog();
			}
		}
	}
}
