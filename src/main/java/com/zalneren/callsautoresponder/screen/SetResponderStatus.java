/*
 * Edits a responder profile through four buttons: a from time, a to time, a start date and an end
 * date, plus an alarm checkbox when alarms are allowed. initView finds the views and fills
 * _time_buttons. initTimeButtonListeners binds each button to startTime or endTime. The picker
 * callbacks onTimeSetImpl and onDateSetImpl then write each chosen value into that Time field and
 * into currentProfile as a string. Touching a date button turns the profile into sender type 1,
 * and only under that type does cheakBeforeSave require the start to come before the end.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class SetResponderStatus extends SetStatus {

	protected static String TAG = "SetResponderStatus";

	/**
	 * Each index is both a slot in _time_buttons and the value passed to the click listeners and
	 * back into the picker callbacks, so one number picks the button and the Time field to change.
	 */
	protected final static int INDEX_RESP_FROM_TIME = 0;
	protected final static int INDEX_RESP_TO_TIME = 1;
	protected final static int INDEX_RESP_START_DATE = 2;
	protected final static int INDEX_RESP_END_DATE = 3;

	protected View _showResponderTimes;
	protected View _showSetAlarm;
	protected CheckBox _hasAlarm;

	@Override
	protected int getLayoutResId() {
		return R.layout.set_responder_status;
	}

	@Override
	protected int getTitleTextResId() {
		return R.string.set_responder_title;
	}

	@Override
	protected int getType() {
		return 1;
	}

	@Override
	protected void initView() {
		super.initView();
		_showResponderTimes = (View) findViewById(R.id.responder_type_data);
		_showSetAlarm = (View) findViewById(R.id.alarm_sttings);
		_hasAlarm = (CheckBox) findViewById(R.id.set_alarm);
		// The alarm row is shown and wired only when alarms can be set. Otherwise it is removed
		// from the layout and the checkbox gets no listener, so the profile's alarm flag stays as
		// loaded.
		if (UiConst.getCanSetAlarm(_context)) {
			_showSetAlarm.setVisibility(View.VISIBLE);
			_hasAlarm
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							currentProfile.setHasAlarm(isChecked);
						}
					});
		} else {
			_showSetAlarm.setVisibility(View.GONE);
		}
		// Four slots, one per INDEX_RESP_* constant; showDate writes only the two date slots.
		_time_buttons = new Button[4];
		_time_buttons[INDEX_RESP_FROM_TIME] = (Button) findViewById(R.id.from_time);
		_time_buttons[INDEX_RESP_TO_TIME] = (Button) findViewById(R.id.to_time);
		_time_buttons[INDEX_RESP_START_DATE] = (Button) findViewById(R.id.start_date);
		_time_buttons[INDEX_RESP_END_DATE] = (Button) findViewById(R.id.end_date);
	}

	@Override
	protected void initTimeButtonListeners() {
		// The from-time and start-date pickers share startTime, and the to-time and end-date
		// pickers share endTime, so each side combines a date and a time into one moment.
		_time_buttons[INDEX_RESP_FROM_TIME]
				.setOnClickListener(new TimeClickListener(_context,
						INDEX_RESP_FROM_TIME, startTime));
		_time_buttons[INDEX_RESP_TO_TIME]
				.setOnClickListener(new TimeClickListener(_context,
						INDEX_RESP_TO_TIME, endTime));
		_time_buttons[INDEX_RESP_START_DATE]
				.setOnClickListener(new DayClickListener(_context,
						INDEX_RESP_START_DATE, startTime));
		_time_buttons[INDEX_RESP_END_DATE]
				.setOnClickListener(new DayClickListener(_context,
						INDEX_RESP_END_DATE, endTime));
	}

	@Override
	protected boolean cheakBeforeSave(com.zalneren.callsautoresponder.data.Status shownStatus) {
		// Example: start 10:00 and end 09:00 on the same day gives a larger start in millis, so
		// the error dialog shows and saving is refused. Equal moments are refused too, and other
		// sender types skip the check.
		if ((currentProfile.getSenderType() == 1)
				&& (currentProfile.getStartTimeMillis() >= currentProfile
						.getEndTimeMillis())) {
			AlertDialogFragment.newInstance(DlgStatic.END_DATE_AFTER_START_DIALOG,
					R.string.error, R.string.dialog_end_time_after_start,
					R.string.btn_close, 0).show(getSupportFragmentManager(), "alertdialog");
			return false;
		}
		return true;
	}

	@Override
	protected void onTimeClickImpl(int index) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onTimeClickImpl index=" + index);
		}
		super.onTimeClickImpl(index);
		// Only the date buttons switch the profile to sender type 1, clearing repeat settings
		// first; a profile already of type 1 is left untouched.
		if ((index == INDEX_RESP_START_DATE || index == INDEX_RESP_END_DATE)
				&& (currentProfile.getSenderType() != 1)) {
			cleanRepeating();
			currentProfile.setSenderType(1);
		}
	}

	@Override
	protected void onTimeSetImpl(int index, int hourOfDay, int minute) {
		// A negative index is ignored entirely.
		if (index >= 0) {
			if (Log.IS_LOG) {
				Log.i(TAG, "onTimeSet index=" + index + " time=" + hourOfDay
						+ ":" + minute);
			}
			hour_min[index][0] = hourOfDay;
			hour_min[index][1] = minute;
			if (index == INDEX_RESP_FROM_TIME) {
				// Only hour and minute change: seconds become 0 and the Time keeps its day, month
				// and year.
				startTime.set(0, minute, hourOfDay, startTime.monthDay,
						startTime.month, startTime.year);
				currentProfile.setStartTime(Utils.getTimeString(hourOfDay,
						minute));
			} else if (index == INDEX_RESP_TO_TIME) {
				endTime.set(0, minute, hourOfDay, endTime.monthDay,
						endTime.month, endTime.year);
				currentProfile.setEndTime(Utils.getTimeString(hourOfDay, minute));
			}
			initTimeDurationByTipe(index);
		}
	}

	@Override
	protected void onDateSetImpl(int index, int year, int monthOfYear,
			int dayOfMonth) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onDateSet index=" + index + " : " + year + " "
					+ monthOfYear + " " + dayOfMonth);
		}
		if (index == INDEX_RESP_START_DATE) {
			currentProfile.setStartDate(Utils.getDateString(dayOfMonth,
					monthOfYear, year));
			// The date is replaced while the chosen hour and minute stay, with seconds reset to 0.
			startTime.set(0, startTime.minute, startTime.hour, dayOfMonth,
					monthOfYear, year);
		} else if (index == INDEX_RESP_END_DATE) {
			currentProfile.setEndDate(Utils.getDateString(dayOfMonth,
					monthOfYear, year));
			endTime.set(0, endTime.minute, endTime.hour, dayOfMonth,
					monthOfYear, year);
		}
		showDate();
	}

	@Override
	protected void setDateForInitStatusDescription(Profile descProfile) {
		// Under sender type 1 the description takes the profile's own start and end dates; other
		// types use the base behaviour.
		if (currentProfile.getSenderType() == 1) {
			descProfile.setStartDate(currentProfile.getStartDate());
			descProfile.setEndDate(currentProfile.getEndDate());
		} else {
			super.setDateForInitStatusDescription(descProfile);
		}
	}

	@Override
	protected void onEmptyStatusList() {
		_showResponderTimes.setVisibility(View.GONE);
	}

	@Override
	protected void initDuration(com.zalneren.callsautoresponder.data.Status status, Bundle savedInstanceState) {
		if (Log.IS_LOG) {
			Log.i(TAG, "initDuration startTime hour=" + startTime.hour
					+ " minute=" + startTime.minute + " endTime hour="
					+ endTime.hour + " minute=" + endTime.minute);
		}
		// Slot 0 gets the start moment's hour and minute and slot 1 the end moment's; repeat data
		// and dates are drawn afterwards.
		initSavedStatusTime(0, startTime.hour, startTime.minute);
		initSavedStatusTime(1, endTime.hour, endTime.minute);
		setRepeatData();
		showDate();
	}

	@Override
	protected void showDate() {
		if (Log.IS_LOG) {
			Log.i(TAG, "showDate");
		}
		_time_buttons[INDEX_RESP_START_DATE].setText(Utils
				.getDateStringForDisplay(startTime.monthDay, startTime.month,
						startTime.year));
		_time_buttons[INDEX_RESP_END_DATE].setText(Utils
				.getDateStringForDisplay(endTime.monthDay, endTime.month,
						endTime.year));
	}

	@Override
	protected void initCurrentState(int status_id, Bundle savedInstanceState) {
		super.initCurrentState(status_id, savedInstanceState);
		// Set after the base call so the checkbox reflects currentProfile as it stands then. If
		// the listener is attached and the value changes, setChecked fires it, which writes the
		// same flag back to the profile.
		_hasAlarm.setChecked(currentProfile.getHasAlarm());
	}

}
