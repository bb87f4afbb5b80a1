/*
 * Shows a short summary of the active responder profile: its status name, the time left until the
 * stored responder end time, and the respond counter. Buttons turn the profile off, open the
 * profiles list or close the screen. initialization reads everything once and starts a
 * RefreshHandler that posts itself a REFRESH_TIME message every minute. Each tick redraws the
 * remaining time only while inForeground is set, which onResume sets and onPause clears. onDestroy
 * clears timeHandler so the next tick does not reschedule.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

public class ShortStatus extends BaseActivity {

	private final static String TAG = "ShortStatus";

	/**
	 * The only message code RefreshHandler acts on.
	 */
	protected final static int REFRESH_TIME = 1;

	/**
	 * Stays -1 until read from settings, where -1 is also the default when the value is missing.
	 */
	long endTime = -1;
	private Handler timeHandler;
	private TextView timeDurationView;
	protected boolean inForeground = false;

	@Override
	protected void initialization(Bundle savedInstanceState) {
		if (Log.IS_LOG) {
			Log.i(TAG, "initialization");
		}
		setContentView(R.layout.short_status);
		TextView statusNameView = (TextView) findViewById(R.id.status_name);
		timeDurationView = (TextView) findViewById(R.id.time_duration);
		ImageView durationImgView = (ImageView) findViewById(R.id.duration_img);
		TextView durationTextView = (TextView) findViewById(R.id.duration_text);
		TextView messagesCountView = (TextView) findViewById(R.id.messages_count);
		Button offBtn = (Button) findViewById(R.id.btn_off);
		Button appBtn = (Button) findViewById(R.id.btn_app);
		Button cancelBtn = (Button) findViewById(R.id.btn_cancel);
		final int active_profile_id = StatusHandler
				.getCurrentRespProfileId(_context);
		// -1 means no active profile. The first app screen opens, no refresh is scheduled, the
		// buttons get no listeners and this screen closes.
		if (active_profile_id == -1) {
			CallsAutoresponderApplication.openFirstAppScreen(_context);
			finish();
		} else {
			DbHandler _dbHelper = DbHandler.getInstance(_context);
			// The no-argument Handler binds to the Looper of the thread running initialization.
			timeHandler = new RefreshHandler();
			com.zalneren.callsautoresponder.data.Status status = _dbHelper
					.getProfile(active_profile_id, false).getStatus();
			String widgetStatus = getString(R.string.widget_status);
			// This is a literal replacement of each %s, not String.format; the count string below
			// is built the same way.
			widgetStatus = widgetStatus.replace("%s", status.getName());
			statusNameView.setText(widgetStatus);
			endTime = SettingsHandler.getInstance(_context).getLongFromSettings(
					"responder_end_time", -1);
			// The duration refreshes once a minute.
			timeHandler.sendEmptyMessageDelayed(REFRESH_TIME, UiConst.MIN_TO_MILISEC);
			int count = StatusHandler.getRespondCounter(_context);
			String msgCountStr = getString(R.string.sent_messages_count_txt);
			msgCountStr = msgCountStr.replace("%s", String.valueOf(count));
			messagesCountView.setText(msgCountStr);
			offBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Marks the profile inactive in the database, then removes it from
					// StatusHandler, then closes.
					DbHandler.getInstance(_context).getProfilersTbl()
							.setActive(active_profile_id, false);
					StatusHandler.removeProfile(_context, active_profile_id);
					finish();
				}
			});
			appBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CallsAutoresponderApplication.openProfilesListScreen(_context);
					finish();
				}
			});
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	public void initTimeDescription() {
		String durationText = Utils.getDurationString(this, endTime);
		// A null duration string leaves the previous text in place.
		if (durationText != null) {
			timeDurationView.setText(durationText);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		inForeground = true;
		// Redraws at once, since ticks that arrive while paused skip the redraw.
		initTimeDescription();
	}

	@Override
	protected void onPause() {
		super.onPause();
		inForeground = false;
	}

	@Override
	protected void onDestroy() {
		// A message already queued still arrives, but with timeHandler null it is not sent again,
		// which ends the loop.
		timeHandler = null;
		super.onDestroy();
	}

	protected class RefreshHandler extends Handler {

		public RefreshHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			if (Log.IS_LOG) {
				Log.i(TAG, "handleMessage " + msg.what);
			}
			switch (msg.what) {
			case REFRESH_TIME:
				if (inForeground) {
					initTimeDescription();
				}
				if (timeHandler != null) {
					timeHandler.sendEmptyMessageDelayed(REFRESH_TIME, UiConst.MIN_TO_MILISEC);
				}
				break;
			}
		}
	}

}
