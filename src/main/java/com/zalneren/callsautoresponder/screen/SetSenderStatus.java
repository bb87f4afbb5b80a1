/*
 * Edits a sender profile with a single date button and a single time button, both editing
 * startTime, and a radio group that picks no repeat, monthly or yearly. The time picker writes the
 * same string into the profile's start and end time. The time button shows getReminingTime's text
 * instead of the clock time. Touching the date button turns the profile into sender type 1. Radio
 * clicks update the monthly and yearly flags and then setRepeatData redraws the group from them,
 * while setRepeatType(2) resets both flags and the group to none.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public class SetSenderStatus extends SetStatus {

	private static String TAG = "SetSenderStatus";

	protected final static int INDEX_SENDER_DATE = 0;
	protected final static int INDEX_SENDER_TIME = 1;

	/**
	 * 10 * 60 * 1000 = 600,000 milliseconds, which is ten minutes.
	 */
	protected final static int SENDER_TIME_INTERVAL_DEFAULT = 10 * 60 * 1000;

	protected View _showSenderTimes;
	protected RadioGroup _repeatGroup;

	@Override
	protected int getLayoutResId() {
		return R.layout.set_sender_status;
	}

	@Override
	protected int getTitleTextResId() {
		return R.string.set_sender_title;
	}

	@Override
	protected int getType() {
		return 2;
	}

	@Override
	protected void initView() {
		super.initView();
		_showSenderTimes = (View) findViewById(R.id.sender_type_data);
		// Two slots, indexed by INDEX_SENDER_DATE and INDEX_SENDER_TIME.
		_time_buttons = new Button[2];
		_time_buttons[INDEX_SENDER_DATE] = (Button) findViewById(R.id.sender_date);
		_time_buttons[INDEX_SENDER_TIME] = (Button) findViewById(R.id.sender_time);
		_repeatGroup = (RadioGroup) findViewById(R.id.repeat_group);
	}

	@Override
	protected void initTimeButtonListeners() {
		// Both pickers edit startTime; this screen has no separate end moment.
		_time_buttons[INDEX_SENDER_DATE].setOnClickListener(new DayClickListener(
				_context, INDEX_SENDER_DATE, startTime));
		_time_buttons[INDEX_SENDER_TIME].setOnClickListener(new TimeClickListener(
				_context, INDEX_SENDER_TIME, startTime));
	}

	@Override
	protected void onTimeClickImpl(int type) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onTimeClickImpl");
		}
		super.onTimeClickImpl(type);
		// Only the date button switches the profile to sender type 1, clearing repeat settings
		// first when the type actually changes.
		if (type == INDEX_SENDER_DATE
				&& (currentProfile.getSenderType() != 1)) {
			cleanRepeating();
			currentProfile.setSenderType(1);
		}
	}

	@Override
	protected boolean cheakBeforeSave(com.zalneren.callsautoresponder.data.Status shownStatus) {
		// Saving needs at least one contact of list kind 3 for the shown status. A null or empty
		// list shows the empty-send-list warning and blocks the save.
		ArrayList<ContactData> contacts = _dbHelper.getContactListsTbl()
				.getContactsByStatus(shownStatus.getId(), 3);
		if (contacts == null || contacts.size() == 0) {
			AlertDialogFragment.newInstance(
					DlgStatic.EMPTY_SEND_LIST_DIALOG, R.string.warning,
					R.string.empty_send_list_message, R.string.btn_edit, 0)
					.show(getSupportFragmentManager(), "alertdialog");
			return false;
		}
		return true;
	}

	@Override
	protected void onTimeSetImpl(int index, int hourOfDay, int minute) {
		// The index is not checked, since there is one time button. Start and end time strings are
		// set equal.
		startTime.set(0, minute, hourOfDay, startTime.monthDay,
				startTime.month, startTime.year);
		String timeStr = Utils.getTimeString(hourOfDay, minute);
		currentProfile.setStartTime(timeStr);
		currentProfile.setEndTime(timeStr);
		showDate();
	}

	@Override
	protected void onDateSetImpl(int index, int year, int monthOfYear,
			int dayOfMonth) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onDateSet : " + year + " " + monthOfYear + " "
					+ dayOfMonth);
		}
		currentProfile.setStartDate(Utils.getDateString(dayOfMonth,
				monthOfYear, year));
		// Keeps the chosen hour and minute and zeroes the seconds.
		startTime.set(0, startTime.minute, startTime.hour, dayOfMonth,
				monthOfYear, year);
		showDate();
	}

	@Override
	protected void setDateForInitStatusDescription(Profile descProfile) {
		if (currentProfile.getSenderType() == 1) {
			descProfile.setStartDate(currentProfile.getStartDate());
			// The end date is cleared in the description because this screen sets only a start
			// date.
			descProfile.setEndDate(null);
		} else {
			super.setDateForInitStatusDescription(descProfile);
		}
	}

	@Override
	protected void showDate() {
		if (Log.IS_LOG) {
			Log.i(TAG, "showDate");
		}
		_time_buttons[INDEX_SENDER_DATE].setText(Utils.getDateStringForDisplay(
				startTime.monthDay, startTime.month, startTime.year));
		// The time button shows getReminingTime's text for startTime's hour and minute.
		String time = getReminingTime(startTime.hour, startTime.minute);
		_time_buttons[INDEX_SENDER_TIME].setText(time);
	}

	@Override
	protected void onEmptyStatusList() {
		_showSenderTimes.setVisibility(View.GONE);
	}

	@Override
	protected void initDuration(com.zalneren.callsautoresponder.data.Status status, Bundle savedInstanceState) {
		// Only slot 1 is initialised, with the start moment's hour and minute.
		initSavedStatusTime(1, startTime.hour, startTime.minute);
		setRepeatData();
		showDate();
	}

	@Override
	protected void setRepeatData() {
		super.setRepeatData();
		// If both flags are set, monthly wins because it is checked first.
		if (currentProfile.getRepeatMonthly()) {
			_repeatGroup.check(R.id.repeat_monthly);
		} else if (currentProfile.getRepeatYearly()) {
			_repeatGroup.check(R.id.repeat_yearly);
		} else {
			_repeatGroup.check(R.id.repeat_none);
		}
	}
	
	// Called when rbuttons are clicked.
	public void onRadioButtonClicked(View view) {
		// Is the button now checked?
		boolean checked = ((RadioButton)view).isChecked();
		if (Log.IS_LOG) {
			Log.i(TAG, "onRadioButtonClicked checked=" + checked);
		}
		// The none button clears both flags without calling setRepeatType. Monthly and yearly
		// first switch the repeat type to 1 and then keep only the clicked flag, set to the
		// button's checked state.
		if (view.getId() == R.id.repeat_none) {
			currentProfile.setRepeatMonthly(false);
			currentProfile.setRepeatYearly(false);
		} else if (view.getId() == R.id.repeat_monthly) {
			setRepeatType(1);
			currentProfile.setRepeatMonthly(checked);
			currentProfile.setRepeatYearly(false);
		} else if (view.getId() == R.id.repeat_yearly) {
			setRepeatType(1);
			currentProfile.setRepeatMonthly(false);
			currentProfile.setRepeatYearly(checked);
		}
		// setRepeatType(1) redrew the radios from the flags as they were before this click.
		setRepeatData();
	}

	@Override
	protected void setRepeatType(int type) {
		if (Log.IS_LOG) {
			Log.i(TAG, "setRepeatType type=" + type);
		}
		super.setRepeatType(type);
		// Type 2 also resets the radio group and the monthly and yearly flags to "none".
		if(type == 2){
			currentProfile.setRepeatMonthly(false);
			currentProfile.setRepeatYearly(false);
			_repeatGroup.check(R.id.repeat_none);
		}
	}
	
	@Override
	protected String getNullDescriptionString(){
		// Supplies the status_run_in_past text as this screen's null-description string.
		return getString(R.string.status_run_in_past);
	}
	
}
