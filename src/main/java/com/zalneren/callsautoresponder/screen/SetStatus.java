/*
 * Runs an abstract screen that picks a status for a profile, sets when it runs (by time of day, on
 * dates, or on chosen weekdays), shows a live "starts in" line and saves the profile.
 * initialization reads the profile_id and status_id extras and builds startTime and endTime from
 * the clock before loading or creating the profile. It then builds the views, picks the repeat
 * mode from the sender type, fills the status spinner, and 200 ms later applies the chosen status.
 * Listeners change the shared currentProfile, startTime and endTime, and then recompute the
 * description. Subclasses supply the layout, title, type, time buttons, duration display, save
 * check and picker handlers.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.ui.CustomSpinner;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import java.util.ArrayList;

public abstract class SetStatus extends BaseActivity //
implements //
AdapterView.OnItemSelectedListener, CustomSpinner.OnEmptyClickListener {

	private static String TAG = "SetStatus";

	protected static final int IN_TIME_MIN_DIF = 0;
	protected static final int IN_TIME_HOUR_DIF = 2;

	/**
	 * Column indexes into each row of hour_min: column 0 holds the hour, column 1 the minute.
	 */
	protected static final int INDEX_HOUR = 0;
	protected static final int INDEX_MIN = 1;

	/**
	 * Modes for changeRepeatByVisibility. They differ from the sender types passed to
	 * setRepeatType: REPEAT_BY_TIME and REPEAT_BY_WEEK_DAYS both map to sender type 2, and
	 * REPEAT_BY_DATE maps to 1.
	 */
	private static final int REPEAT_BY_TIME = 1;
	private static final int REPEAT_BY_DATE = 2;
	private static final int REPEAT_BY_WEEK_DAYS = 3;

	/**
	 * 2 * 60 * 60 * 1000 = 7,200,000 ms, two hours. initCurrentProfile adds it to the default end
	 * time when getType() is 1.
	 */
	protected static final int TO_TIME_DIFF_MSEC = 2 * 60 * 60 * 1000;

	/**
	 * A time label longer than 9 characters has its spaces replaced by line breaks in
	 * initTimeDurationByTipe.
	 */
	protected static final int MAX_FULL_FORMAT_STRING_LENGTH = 9;

	/**
	 * The message code RefreshHandler handles. runFirstStartTimeShow starts the chain and each
	 * handled message reposts itself.
	 */
	protected static final int REFRESH_START_TIME = 1;

	/**
	 * Holds a RefreshHandler, which also runs the delayed initCurrentState Runnables; onDestroy
	 * sets it to null.
	 */
	protected Handler mHandler;

	/**
	 * Rebuilt on each initStatuses call. getPosition, getStatusById, initCurrentState and
	 * onItemSelected all read statuses from it, not from the database.
	 */
	protected ArrayAdapter<Status> _statusDataAdapter;
	/**
	 * Set to the current moment in initCurrentProfile, then overwritten by any time and date
	 * stored in the profile. Used for date strings and for the description.
	 */
	protected Time startTime;
	protected Time endTime;

	protected DbHandler _dbHelper;
	protected Profile currentProfile;

	/**
	 * True from initialization until the first onPause. onResume reloads the spinner only when it
	 * is false, so the first resume after creation does not repeat the load that initialization
	 * already scheduled.
	 */
	protected boolean wasCreated;

	protected CheckBox _repeatWeekly;
	/**
	 * Indexed by the Time weekday constants, Sunday through Saturday. setRepeatData and the day
	 * listeners use the same 0..6 index as the profile's per-day repeat flags.
	 */
	protected TextView[] _weekDays;
	protected Button _set_button;
	protected Button _cancel_button;

	protected CustomSpinner _statuses;
	protected Button[] _time_buttons;
	protected boolean turnStatusChecked;

	protected UiUtils uiUtils;
	protected TextView _startTimeDescription;

	/**
	 * True when the "from" and "to" strings are more than 8 characters together. It then forces
	 * every time-button label onto several lines.
	 */
	protected boolean longFromToString;

	protected boolean is24Format;

	/**
	 * Three rows of [hour, minute]. The row is the button index, so _time_buttons[i] shows
	 * hour_min[i].
	 */
	protected int[][] hour_min = new int[3][2];

	/**
	 * Stays false until initCurrentState finishes, on either its empty-list branch or its normal
	 * branch.
	 */
	protected boolean _initFinished;

	protected ImageView _add_button;
	protected ImageView _edit_button;

	private static final int EDIT_STATUS_REQUEST_CODE = 10;

	/**
	 * Set in onResume and cleared in onPause. RefreshHandler stops rescheduling once it is false.
	 */
	protected boolean inForeground = false;

	/**
	 * Id of the status last chosen in the spinner, set in setStatusToCurrentProfile.
	 */
	protected int lastStatusId = 0;

	protected RadioButton _choose_repeat_by_time;
	protected RadioButton _choose_repeat_by_date;
	protected RadioButton _choose_repeat_by_week_days;
	protected View _send_date_data;
	protected View _send_repeat_data;

	protected boolean stopInitialization;

	@Override
	protected void initialization(Bundle savedInstanceState) {
		this._initFinished = false;

		this.wasCreated = true;

		this.stopInitialization = false;

		// Read once here. The time pickers and the time-button labels use this device setting for
		// 12- or 24-hour display.
		this.is24Format = DateFormat.is24HourFormat(_context);
		if (Log.IS_LOG) {
			Log.i(TAG, "is 24 format : " + is24Format);
		}
		_dbHelper = DbHandler.getInstance(_context);

		mHandler = new RefreshHandler();

		this.uiUtils = new UiUtils(_context);

		Intent intent = getIntent();
		// Both ids default to -1 when the extra is missing. initCurrentProfile treats -1 as "none"
		// for each of them.
		int profileId = intent.getIntExtra("profile_id", -1);
		int statusId = intent.getIntExtra("status_id", -1);

		if (Log.IS_LOG) {
			Log.i(TAG, "initialization profileId=" + profileId + " statusId="
					+ statusId + " type=" + getType());
		}

		// The profile must exist before init(), and init() must build the views before the
		// repeat-mode switch below, because changeRepeatByVisibility reads and writes both the
		// profile and the views.
		initCurrentProfile(profileId, statusId);

		init();

		// For example, "From" and "To" total 6 characters, which is not above 8, so the flag stays
		// false.
		longFromToString = (getString(R.string.from).length() + getString(
				R.string.to).length() > 8);

		// Hides both panels first. changeRepeatByVisibility then shows at most one of them.
		_send_repeat_data.setVisibility(View.GONE);
		_send_date_data.setVisibility(View.GONE);

		// Sender type 2 with neither weekly repeat nor any repeat day opens time mode, and type 2
		// with either opens weekday mode. Type 1 opens date mode and any other value opens time
		// mode. Each branch also writes the sender type back through setRepeatType, so an unknown
		// value becomes 2. Date mode also rewrites the profile dates from startTime and endTime
		// and clears the repeat flags.
		if (this.currentProfile.getSenderType() == 2) {
			if (!currentProfile.hasRepeat() && !currentProfile.hasRepeatByDays()) {
				changeRepeatByVisibility(REPEAT_BY_TIME);
			} else {
				changeRepeatByVisibility(REPEAT_BY_WEEK_DAYS);
			}
		} else if (this.currentProfile.getSenderType() == 1) {
			changeRepeatByVisibility(REPEAT_BY_DATE);
		} else {
			changeRepeatByVisibility(REPEAT_BY_TIME);
		}

		if (Log.IS_LOG) {
			Log.i(TAG, "initialization shown_status_id "
					+ currentProfile.getStatusId());
		}
		if (currentProfile != null) {
			// Fills the spinner now. The Runnable below calls initCurrentState 200 ms later
			// through mHandler, by which time _statusDataAdapter is set.
			initSavedData(currentProfile.getStatusId(), savedInstanceState);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (Log.IS_LOG) {
						Log.i(TAG, "run from onCreate activated_status_id "
								+ currentProfile.getStatusId());
					}
					initCurrentState(currentProfile.getStatusId(),
							savedInstanceState);
				}
			}, 200);
		}
	}

	protected void initCurrentProfile(int profileId, int statusId) {
		if (Log.IS_LOG) {
			Log.i(TAG, "initCurrentProfile profileId=" + profileId
					+ " statusId=" + statusId);
		}
		// Both ends default to now. For type 1 the end moves two hours on: 14:30 becomes 16:30,
		// and 23:00 becomes 01:00 on the next day, because it is set from milliseconds.
		long now = System.currentTimeMillis();
		Time today = new Time();
		today.set(now);

		startTime = new Time(today);
		if (getType() == 1) {
			today.set(System.currentTimeMillis() + TO_TIME_DIFF_MSEC);
		}
		endTime = new Time(today);

		// Only a non-negative id is looked up. A missing id or a null result from the database
		// gives a fresh profile, seeded with the screen type and the default start and end times.
		if (profileId >= 0) {
			currentProfile = _dbHelper.getProfile(profileId, false);
		}

		if (profileId < 0 || currentProfile == null) {
			currentProfile = new Profile();
			currentProfile.setStatusType(getType());
			currentProfile.setStartTime(Utils.getTimeString(startTime.hour,
					startTime.minute));
			currentProfile.setEndTime(Utils.getTimeString(endTime.hour,
					endTime.minute));
		}
		// Stored arrays override the defaults field by field: time arrays are [hour, minute] and
		// date arrays are [monthDay, month, year]. A null array keeps the default.
		int[] sTime = currentProfile.getStartTimeArr();
		if (sTime != null) {
			startTime.hour = sTime[0];
			startTime.minute = sTime[1];
		}

		int[] sDate = currentProfile.getStartDateArr();
		if (sDate != null) {
			startTime.monthDay = sDate[0];
			startTime.month = sDate[1];
			startTime.year = sDate[2];
		}

		int[] eTime = currentProfile.getEndTimeArr();
		if (eTime != null) {
			endTime.hour = eTime[0];
			endTime.minute = eTime[1];
		}

		int[] eDate = currentProfile.getEndDateArr();
		if (eDate != null) {
			endTime.monthDay = eDate[0];
			endTime.month = eDate[1];
			endTime.year = eDate[2];
		}

		if (Log.IS_LOG) {
			Log.i(TAG, "initCurrentProfile startTime=" + startTime.format2445()
					+ " endTime=" + endTime.format2445());
		}
		// An explicit status id wins, and the profile takes that status's type. Otherwise the
		// first status of this screen's type is used. If there is none, the profile's status id
		// and status stay as loaded or built.
		if (statusId > -1) {
			// init by passed status_id
			Status status = _dbHelper.getStatusesTbl().getStatus(statusId);
			currentProfile.setStatusId(statusId);
			currentProfile.setStatusType(status.getType());
			currentProfile.setStatus(status);
		} else {
			Status firstStatus = _dbHelper.getStatusesTbl().getFirstStatus(
					getType());
			if (firstStatus != null) {
				currentProfile.setStatusId(firstStatus.getId());
				currentProfile.setStatusType(firstStatus.getType());
				currentProfile.setStatus(firstStatus);
			}
		}
	}

	protected void setDefaultValues() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.inForeground = true;
		// After a pause, such as a return from the edit-status screen, this reloads the list with
		// the profile's status id, which onActivityResult may just have changed. No bundle is
		// passed.
		if (!wasCreated) {
			final int status_id = currentProfile.getStatusId();
			initSavedData(status_id, null);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (Log.IS_LOG) {
						Log.i(TAG, "run from onResume status_id " + status_id);
					}
					initCurrentState(status_id, null);
				}
			}, 200);
		}
		// Called on every resume, so the description refresh restarts each time the screen comes
		// back.
		runFirstStartTimeShow();
	}

	/**
	 * Aims the first refresh at the start of the next minute. refreshTime copies the date, hour
	 * and minute, leaves seconds at zero and adds one minute. For 10:15:42.3 that is 10:16:00, a
	 * delay of about 17,700 ms. RefreshHandler then repeats every minute.
	 */
	protected void runFirstStartTimeShow() {
		long now = System.currentTimeMillis();
		Time time = new Time();
		time.set(now);
		Time refreshTime = new Time();
		refreshTime.year = time.year;
		refreshTime.month = time.month;
		refreshTime.monthDay = time.monthDay;
		refreshTime.hour = time.hour;
		refreshTime.minute = time.minute + 1;
		if (Log.IS_LOG) {
			Log.i(TAG, "runFirstStartTimeShow now " + now + " refresh on "
					+ refreshTime.toMillis(true));
		}
		long delayMillis = refreshTime.toMillis(true) - now;
		mHandler.sendEmptyMessageDelayed(REFRESH_START_TIME, delayMillis);
	}

	@Override
	protected void onPause() {
		// Clearing both flags stops the refresh chain at its next tick and makes the next onResume
		// reload the status list.
		this.wasCreated = false;
		this.inForeground = false;
		super.onPause();
	}

	protected abstract int getTitleTextResId();

	protected abstract int getLayoutResId();

	protected abstract int getType();

	protected void init() {
		// Views must be found before any listener is attached to them.
		initView();
		initTimeButtonListeners();

		initButtonListeners();

		initRepeetListeners();
	}

	protected void initView() {
		setContentView(getLayoutResId());
		initToolBar(getTitleTextResId(), R.drawable.ic_home_white, false);

		this._statuses = (CustomSpinner) findViewById(R.id.statuses);

		// Filled by weekday constant, so the array position equals the day number the profile's
		// repeat flags use.
		_weekDays = new TextView[7];
		_weekDays[Time.SUNDAY] = (TextView) findViewById(R.id.w0_sunday);
		_weekDays[Time.MONDAY] = (TextView) findViewById(R.id.w1_monday);
		_weekDays[Time.TUESDAY] = (TextView) findViewById(R.id.w2_tuesday);
		_weekDays[Time.WEDNESDAY] = (TextView) findViewById(R.id.w3_wednesday);
		_weekDays[Time.THURSDAY] = (TextView) findViewById(R.id.w4_thursday);
		_weekDays[Time.FRIDAY] = (TextView) findViewById(R.id.w5_friday);
		_weekDays[Time.SATURDAY] = (TextView) findViewById(R.id.w6_saturday);

		_repeatWeekly = (CheckBox) findViewById(R.id.repeat_weekly);

		_add_button = (ImageView) findViewById(R.id.add_status);
		_edit_button = (ImageView) findViewById(R.id.edit_status);
		_set_button = (Button) findViewById(R.id.btn_save);
		_cancel_button = (Button) findViewById(R.id.btn_cancel);

		_startTimeDescription = (TextView) findViewById(R.id.start_time_description);

		_choose_repeat_by_time = (RadioButton) findViewById(R.id.choose_run_by_time);
		_choose_repeat_by_date = (RadioButton) findViewById(R.id.choose_run_by_date);
		_choose_repeat_by_week_days = (RadioButton) findViewById(R.id.choose_run_by_weekdays);

		_send_date_data = findViewById(R.id.send_date);
		_send_repeat_data = findViewById(R.id.repeat_data);

		// When UiConst does not allow adding and deleting statuses, the add and edit buttons are
		// hidden.
		if (!UiConst.getCanAddDeleteStatuses(_context)) {
			_add_button.setVisibility(View.GONE);
			_edit_button.setVisibility(View.GONE);
		}

		// Comes last because the listeners use the radio buttons found just above.
		initRadioListeners();
	}

	protected void initRadioListeners() {
		_choose_repeat_by_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) {
					Log.i(TAG, "onClick repeat by date");
				}
				// Time mode sets sender type 2, which clears both dates, then clears the weekly
				// flag and every day flag. changeRepeatByVisibility sets type 2 again.
				setRepeatType(2);
				cleanRepeating();
				changeRepeatByVisibility(REPEAT_BY_TIME);
			}
		});

		_choose_repeat_by_date.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) {
					Log.i(TAG, "onClick repeat by date");
				}
				// setRepeatType(1) writes the dates from startTime and endTime and clears all
				// repeating.
				setRepeatType(1);
				changeRepeatByVisibility(REPEAT_BY_DATE);
			}
		});

		_choose_repeat_by_week_days.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Log.IS_LOG) {
					Log.i(TAG, "onClick repeat by week");
				}
				// Weekday mode also sets sender type 2 but keeps the day flags already chosen.
				setRepeatType(2);
				changeRepeatByVisibility(REPEAT_BY_WEEK_DAYS);
			}
		});
	}

	protected void changeRepeatByVisibility(int type) {
		if (Log.IS_LOG) {
			Log.i(TAG, "setRepeatByVisibility type=" + type);
		}
		// Checks exactly one radio for each known mode and writes the matching sender type. Any
		// other value changes no view and no sender type, but the description is still recomputed.
		if (type == REPEAT_BY_TIME) {
			_send_date_data.setVisibility(View.GONE);
			_send_repeat_data.setVisibility(View.GONE);
			_choose_repeat_by_time.setChecked(true);
			_choose_repeat_by_date.setChecked(false);
			_choose_repeat_by_week_days.setChecked(false);

			setRepeatType(2);
		} else if (type == REPEAT_BY_DATE) {
			_send_date_data.setVisibility(View.VISIBLE);
			_send_repeat_data.setVisibility(View.GONE);
			_choose_repeat_by_time.setChecked(false);
			_choose_repeat_by_date.setChecked(true);
			_choose_repeat_by_week_days.setChecked(false);

			setRepeatType(1);
		} else if (type == REPEAT_BY_WEEK_DAYS) {
			_send_date_data.setVisibility(View.GONE);
			_send_repeat_data.setVisibility(View.VISIBLE);
			_choose_repeat_by_time.setChecked(false);
			_choose_repeat_by_date.setChecked(false);
			_choose_repeat_by_week_days.setChecked(true);

			setRepeatType(2);
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "changeRepeatByVisibility profile="
					+ currentProfile.descString());
		}
		initStartStatusDescription();
	}

	protected void initRepeetListeners() {
		// Each day view toggles only its own index in the profile.
		_weekDays[Time.SUNDAY].setOnClickListener(new DayRepeatClickListener(
				Time.SUNDAY));
		_weekDays[Time.MONDAY].setOnClickListener(new DayRepeatClickListener(
				Time.MONDAY));
		_weekDays[Time.TUESDAY].setOnClickListener(new DayRepeatClickListener(
				Time.TUESDAY));
		_weekDays[Time.WEDNESDAY]
				.setOnClickListener(new DayRepeatClickListener(
						Time.WEDNESDAY));
		_weekDays[Time.THURSDAY].setOnClickListener(new DayRepeatClickListener(
				Time.THURSDAY));
		_weekDays[Time.FRIDAY].setOnClickListener(new DayRepeatClickListener(
				Time.FRIDAY));
		_weekDays[Time.SATURDAY].setOnClickListener(new DayRepeatClickListener(
				Time.SATURDAY));

		// Writes the weekly flag straight to the profile. setRepeatData's setChecked call also
		// fires this listener when the state changes, writing back the same value.
		_repeatWeekly
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						currentProfile.setIsRepeateWeekly(isChecked);
					}
				});
	}

	protected void setRepeatType(int type) {
		if (Log.IS_LOG) {
			Log.i(TAG, "setRepeatType type=" + type);
		}
		// Type 2 clears both dates. Type 1 stores them from startTime and endTime through
		// Utils.getDateString(monthDay, month, year) and clears repeating. Any other value is
		// ignored.
		if (type == 2) {
			currentProfile.setSenderType(2);
			currentProfile.setStartDate(null);
			currentProfile.setEndDate(null);
		} else if (type == 1) {
			currentProfile.setSenderType(1);
			currentProfile.setStartDate(Utils.getDateString(startTime.monthDay,
					startTime.month, startTime.year));
			currentProfile.setEndDate(Utils.getDateString(endTime.monthDay,
					endTime.month, endTime.year));
			cleanRepeating();
		}
	}

	protected void cleanRepeating() {
		// Resets the weekly flag and all seven day flags, then calls setRepeatData so the day
		// views and checkbox match the profile again.
		currentProfile.setIsRepeateWeekly(false);
		currentProfile.setRepeatByDays(false, false, false, false, false,
				false, false);
		setRepeatData();
	}

	protected abstract void initTimeButtonListeners();

	protected void onTimeClickImpl(int index) {
	}

	protected void initButtonListeners() {
		// Each view is null-checked, so a layout without one of these ids gets no listener for it.
		if (_add_button != null) {
			_add_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openEditStatusScreen(-1, true);
				}
			});
		}

		if (_edit_button != null) {
			_edit_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openEditStatusScreen(currentProfile.getStatusId(), false);
				}
			});
		}

		if (_set_button != null) {
			_set_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only after a successful save does this start the activate-profile screen
					// with the profile id and status type. The two flags replace the current task
					// with it, and this screen then finishes.
					if (set()) {
						Class<?> activateClass = CallsAutoresponderApplication
								.getActivateProfileClass(_context);
						Intent intent = new Intent(_context, activateClass);
						intent.putExtra("profile_id", currentProfile.getId());

						intent.putExtra("status_type", currentProfile
								.getStatus().getType());

						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
						finish();
					}
				}
			});
		}

		if (_cancel_button != null) {
			_cancel_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SetStatus.this.finish();
				}
			});
		}
	}

	protected void openEditStatusScreen(int statusId, boolean openAddDialog) {
		Class<?> editStatusClass = CallsAutoresponderApplication
				.getEditStatusClass(getType());
		Intent intent = new Intent(_context, editStatusClass);
		// The result comes back to onActivityResult under EDIT_STATUS_REQUEST_CODE. The add button
		// passes id -1 with open_add set to true.
		intent.putExtra("open_add", openAddDialog);

		intent.putExtra("status_id", statusId);
		intent.putExtra("status_type", getType());
		if (Log.IS_LOG) {
			Log.i(TAG, "open edit status for status id " + statusId);
		}
		startActivityForResult(intent, EDIT_STATUS_REQUEST_CODE);
	}

	/**
	 * Returns true only when the profile was saved. The selection must be valid, and the message
	 * must have text or attachments unless the type is 4. The subclass check must also pass.
	 * Its empty-status-list and empty-message dialogs are handled in doPositiveClick.
	 */
	protected boolean set() {
		boolean result = false;
		int selectedPosition;
		// Without a spinner the selection counts as position 0, so the check below passes.
		if (_statuses == null) {
			selectedPosition = 0;
		} else {
			selectedPosition = _statuses.getSelectedItemPosition();
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "## set " + "selectedPosition " + selectedPosition);
		}

		// A negative position means the spinner has nothing selected. The warning dialog is
		// skipped while the activity is finishing.
		if (selectedPosition < 0) {
			if (!mActivity.isFinishing()) {
				AlertDialogFragment.newInstance(DlgStatic.EMPTY_STATUS_LIST_DIALOG,
						R.string.warning, R.string.no_status_error_msg,
						R.string.btn_go_add_status, 0).show(
						getSupportFragmentManager(), "alertdialog");
			}
		} else {
			// Uses the status held in the profile, not the spinner item. The message and its
			// attachments are looked up by that status's message id.
			Status shownStatus = currentProfile.getStatus();

			if (Log.IS_LOG) {
				Log.i(TAG, "## set " + "shown_status_id "
						+ shownStatus.getId());
			}
			boolean messageOK;
			Message message = _dbHelper.getMessagesTbl().getMessageById(
					shownStatus.getMsgId());
			ArrayList<Attachment> atts = _dbHelper
					.getAttachmentsTbl()
					.getAttachmentsByMessageId(shownStatus.getMsgId());

			// Type 4 skips the message check. Otherwise the message must exist and have text or at
			// least one attachment: empty text with one attachment passes, while empty text with a
			// null or empty list fails.
			if (getType() == 4) {
				messageOK = true;
			} else {
				if (message == null) {
					messageOK = false;
				} else if (TextUtils.isEmpty(message.getMessageText())
						&& (atts == null || atts.isEmpty())) {
					messageOK = false;
				} else {
					messageOK = true;
				}
			}

			if (!messageOK) {
				if (!mActivity.isFinishing()) {
					AlertDialogFragment
							.newInstance(DlgStatic.EMPTY_MESSAGE_DIALOG,
									R.string.warning,
									R.string.set_status_empty_message,
									R.string.btn_edit, 0).show(
											getSupportFragmentManager(),
											"alertdialog");
				}
			} else {
				// The subclass check can still block the save. It then returns false without a
				// dialog from this method.
				if (cheakBeforeSave(shownStatus)) {
					sendTrackEvent("ui_action",
							"button_press", "set_status");
					saveProfile();

					result = true;
				}
			}
		}

		return result;
	}

	protected abstract boolean cheakBeforeSave(Status shownStatus);

	protected void saveProfile() {
		Status shownStatus = currentProfile.getStatus();
		// Nothing is saved while the profile has no status.
		if (shownStatus != null) {
			if (Log.IS_LOG) {
				Log.i(TAG, "saveProfile " + shownStatus.getName() + " type "
						+ shownStatus.getType());
			}
			// For any sender type other than 2, the start date is rewritten from startTime just
			// before the save. refreshProfile is then called with the profile's id.
			if (currentProfile.getSenderType() != 2) {
				currentProfile.setStartDate(Utils.getDateString(
						startTime.monthDay, startTime.month, startTime.year));
			}
			_dbHelper.getProfilersTbl().save(_context, currentProfile);
			StatusHandler.refreshProfile(_context, currentProfile.getId());
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onSaveInstanceState status_id "
					+ currentProfile.getStatusId() + " turn on "
					+ turnStatusChecked);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Bundle keys. initStatuses reads KEY_CURRENT_STATUS_ID from a saved bundle.
	 */
	protected static final String KEY_TIME_TYPE = "time_type";
	protected static final String KEY_CURRENT_STATUS_ID = "current_state";
	protected static final String KEY_CURRENT_TYPE = "current_type";
	protected static final String KEY_FROM_TIME = "from_time";
	protected static final String KEY_TO_TIME = "to_time";

	protected void showDate() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onActivityResult " + " requestCode=" + requestCode
					+ " resultCode=" + resultCode + " data=" + data);
		}
		// Any result code is accepted as long as data is present, and a missing status_id extra
		// keeps the current id. The spinner is not rebuilt here: onResume reloads it with this id,
		// because launching the edit screen paused this one and cleared wasCreated.
		if (requestCode == EDIT_STATUS_REQUEST_CODE && data != null) {
			int returnedStatusId = data.getIntExtra(
					"status_id", currentProfile.getStatusId());
			currentProfile.setStatusId(returnedStatusId);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void doPositiveClick(int id) {
		if (Log.IS_LOG) {
			Log.i(TAG, "doPositiveClick id=" + id);
		}
		// An empty status list opens the add-status screen; an empty message or send list edits the
		// current status.
		switch (id) {
		case DlgStatic.EMPTY_STATUS_LIST_DIALOG:
			openEditStatusForAdd();
			break;
		case DlgStatic.EMPTY_MESSAGE_DIALOG:
			openEditStatusScreen(currentProfile.getStatusId(), false);
			break;
		case DlgStatic.EMPTY_SEND_LIST_DIALOG:
			openEditStatusScreen(currentProfile.getStatusId(), false);
			break;
		default:
			super.doPositiveClick(id);
			break;
		}
	}

	/**
	 * Works like openEditStatusScreen(-1, ...) but sends no open_add extra, and does nothing when
	 * no edit class exists for this type.
	 */
	protected void openEditStatusForAdd() {
		Class<?> editStatusClass = CallsAutoresponderApplication
				.getEditStatusClass(getType());
		if (editStatusClass != null) {
			Intent intent = new Intent(_context, editStatusClass);
			intent.putExtra("status_id", -1);
			intent.putExtra("status_type", getType());

			startActivityForResult(intent, EDIT_STATUS_REQUEST_CODE);
		}
	}

	protected void initSavedData(int status_id, Bundle savedInstanceState) {
		if (Log.IS_LOG) {
			Log.i(TAG, "initSavedData status_id=" + status_id);
		}
		// Builds the spinner first so getStatusById can search the new adapter. A status id not in
		// the list passes null to initDuration. The id returned by initStatuses is not used here.
		initStatuses(status_id, savedInstanceState);
		Status status = getStatusById(status_id);
		initDuration(status, savedInstanceState);
	}

	protected int initStatuses(int status_id, Bundle savedInstanceState) {
		if (Log.IS_LOG) {
			Log.i(TAG, "initStatuses status_id " + status_id + " type="
					+ getType());
		}

		// Goes through initStatusListData so a subclass can supply a different list.
		ArrayList<Status> statusesList = initStatusListData();

		_statusDataAdapter = new ArrayAdapter<Status>(this,
				android.R.layout.simple_spinner_item, statusesList);
		// Specify the layout to use when the list of choices appears
		_statusDataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// The adapter is created even without a spinner, so later lookups by position and id still
		// work.
		if (_statuses == null) {
			// nothing to show here
			if (Log.IS_LOG) {
				Log.e(TAG, "initStatuses for NULL Custom Spinner.");
			}
		} else {
			_statuses.setAdapter(_statusDataAdapter);
			// Set a custom listener that is invoked when a spinner item is
			// selected.
			_statuses.setOnItemSelectedListener(SetStatus.this);
			_statuses.setOnEmptyClickListener(SetStatus.this);

			// An id missing from the list selects the first entry, because getPositionById falls
			// back to 0.
			int selectedPosition = getPositionById(statusesList, status_id);
			if (Log.IS_LOG) {
				Log.i(TAG, "## selectedPosition " + selectedPosition);
			}
			_statuses.setSelection(selectedPosition);
			// Notify the Spinner's adapter that data have changed.
			_statusDataAdapter.notifyDataSetChanged();

			// A saved bundle changes only the returned id, defaulting to 0 when the key is absent,
			// not the selection made above.
			if (savedInstanceState != null) {
				status_id = savedInstanceState.getInt(KEY_CURRENT_STATUS_ID, 0);
			}
		}

		return status_id;
	}

	protected ArrayList<Status> initStatusListData() {
		return _dbHelper.getStatusesTbl()
				.getStatusData(getType());
	}

	/**
	 * Linear scan that returns the first match. Unlike getPosition it falls back to 0, also for an
	 * empty list.
	 */
	protected int getPositionById(ArrayList<Status> statusesList,
			int status_id) {
		int position = 0;

		for (int i = 0; i < statusesList.size(); i++) {
			Status next = statusesList.get(i);
			if (next.getId() == status_id) {
				position = i;
				break;
			}
		}

		return position;
	}

	protected void initCurrentState(int status_id, Bundle savedInstanceState) {
		if (Log.IS_LOG) {
			Log.i(TAG, "initCurrentState status_id " + status_id);
		}
		// With no statuses it marks setup finished, lets the subclass react and offers to add a
		// status.
		if (_statusDataAdapter.isEmpty()) {
			_initFinished = true;
			onEmptyStatusList();
			AlertDialogFragment.newInstance(DlgStatic.EMPTY_STATUS_LIST_DIALOG,
					R.string.warning, R.string.no_status_error_msg,
					R.string.btn_go_add_status, 0).show(
							getSupportFragmentManager(), "alertdialog");
		} else {
			// A status id not in the adapter leaves the current selection unchanged.
			setCurrentStatusSelection(status_id);
			int selectedPosition = 0;
			if (_statuses != null) {
				selectedPosition = _statuses.getSelectedItemPosition();
				if (selectedPosition < 0) {
					selectedPosition = 0;
				}
			}

			// A negative spinner position is treated as 0, and a null item falls back to the first
			// one, so the profile ends up holding a status from the list.
			currentProfile.setStatus(_statusDataAdapter.getItem(selectedPosition));
			if (currentProfile.getStatus() == null) {
				currentProfile.setStatus(_statusDataAdapter.getItem(0));
			}
			_initFinished = true;
		}
	}

	protected void setCurrentStatusSelection(int status_id) {
		if (Log.IS_LOG) {
			Log.i(TAG, "setCurrentStatusSelection for status_id" + ""
					+ status_id);
		}
		// getPosition returns -1 when the id is absent, so the selection is left alone in that
		// case.
		int selectedPosition = getPosition(status_id);
		if (_statuses == null || selectedPosition < 0) {
			return;
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "## setCurrentStatusSelection selectedPosition "
					+ selectedPosition);
		}
		_statuses.setSelection(selectedPosition);
	}

	/**
	 * Returns -1 when no status has the id. It reads the adapter without a null check, so
	 * initStatuses must have run first.
	 */
	protected int getPosition(int status_id) {
		int position = -1;

		for (int i = 0; i < _statusDataAdapter.getCount(); i++) {
			Status status = _statusDataAdapter.getItem(i);
			int nextId = status.getId();
			if (nextId == status_id) {
				position = i;
				if (Log.IS_LOG) {
					Log.i(TAG, "getPosition return " + i + " for status id "
							+ status_id);
				}
				break;
			}
		}

		return position;
	}

	/**
	 * Returns null when the adapter has not been built yet or no status has the id.
	 */
	protected Status getStatusById(int status_id) {
		Status result = null;
		if (_statusDataAdapter == null) {
			return result;
		}
		for (int i = 0; i < _statusDataAdapter.getCount(); i++) {
			Status status = _statusDataAdapter.getItem(i);
			int nextId = status.getId();
			if (nextId == status_id) {
				result = status;
				if (Log.IS_LOG) {
					Log.i(TAG, "getPosition return " + i + " for status id "
							+ status_id);
				}
				break;
			}
		}

		return result;
	}

	protected abstract void onEmptyStatusList();

	/**
	 * Spinners also call this after setAdapter and setSelection, so initStatuses triggers it too.
	 * Any exception is only logged, and the profile keeps whatever was set before the throw.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			if (Log.IS_LOG) {
				Log.i(TAG, "SetStatus.onItemSelected " + "position " + position
						+ " id " + id + " was current_status_id "
						+ currentProfile.getStatusId());
			}

			Status newSelected = _statusDataAdapter.getItem(position);
			setStatusToCurrentProfile(newSelected);
			if (Log.IS_LOG) {
				Log.i(TAG, "SetStatus.onItemSelected " + "set status_id "
						+ lastStatusId);
			}

		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG,
						"SetStatus.onItemSelected " + "exception=" + e.getMessage(),
						e);
			}
		}

	}

	private void setStatusToCurrentProfile(Status newSelected) {
		// Order matters: the subclass duration and the description both read the status just
		// stored.
		currentProfile.setStatus(newSelected);
		initDuration(newSelected, null);
		initStartStatusDescription();
		lastStatusId = newSelected.getId();
	}

	protected void initStartStatusDescription() {
		String description = null;

		// The start and end values, dates and days below are written to descProfile, not to
		// currentProfile. With status id -1 the text already shown is left as it is.
		Profile descProfile = new Profile(currentProfile);
		if (currentProfile.getStatusId() != -1) {
			descProfile.setStartTimeAndDate(startTime);
			descProfile.setEndTimeAndDate(endTime);

			setDateForInitStatusDescription(descProfile);

			if (Log.IS_LOG) {
				Log.i(TAG, "initStartStatusDescription for "
						+ descProfile.descString());
			}
			long now = System.currentTimeMillis();

			refreshStartEndDaysForDescription(now, descProfile);

			StringBuilder durationBuf = new StringBuilder();
			int startIn = Utils.getStartInString(this, durationBuf,
					descProfile, true, now);
			// -1: in the past, 0: running now, 1: starts in the future
			switch (startIn) {
			case -1:
				description = getString(R.string.status_run_in_past);
				break;
			case 0:
				description = getString(R.string.status_run_now);
				break;
			case 1:
				description = getString(R.string.status_will_run_in);
				// Replaces every "%s" in the string with the computed duration. Any other return
				// value leaves the description null, and setText(null) then shows empty text in a
				// visible view.
				description = description.replace("%s", durationBuf.toString());
				break;
			default:
				break;
			}

			if (Log.IS_LOG) {
				Log.i(TAG, "initStartStatusDescription " + "description="
						+ description);
			}
			_startTimeDescription.setText(description);
			_startTimeDescription.setVisibility(View.VISIBLE);
		}
	}

	protected void refreshStartEndDaysForDescription(long now,
			Profile descProfile) {
		// Only non-date modes let Utils work out the actual start and end day relative to now;
		// date mode keeps its explicit dates.
		if (currentProfile.getSenderType() != 1) {
			long[] startEndDays = Utils.getCorrectStartAndEndStatusDay(
					descProfile, now);

			Utils.setStartEndDaysToProfile(descProfile, startEndDays);
		}
	}

	protected String getNullDescriptionString() {
		return getString(R.string.status_run_now);
	}

	/**
	 * The default clears both dates on the copy so time and weekday modes are described without
	 * them. Subclasses may override this.
	 */
	protected void setDateForInitStatusDescription(Profile descProfile) {
		descProfile.setStartDate(null);
		descProfile.setEndDate(null);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (Log.IS_LOG) {
			Log.i(TAG, "SetStatus.onNothingSelected ");
		}
	}

	@Override
	public void onEmptyClick(View v) {
		// Tapping the spinner with nothing in it opens the same empty-list dialog id that set()
		// uses.
		showDialog(DlgStatic.EMPTY_STATUS_LIST_DIALOG);
	}

	@Override
	protected void onDestroy() {
		if (Log.IS_LOG) {
			Log.i(TAG, "onDestroy");
		}
		mHandler = null;
		super.onDestroy();
	}

	protected class TimeClickListener implements View.OnClickListener {

		protected int index;
		protected Time mInitTime;
		protected TimePickerDialog timePickerDialog;
		protected Context mContext;

		public TimeClickListener(Context context, int ind, Time initTime) {
			this.mContext = context;
			this.index = ind;
			this.mInitTime = initTime;
		}

		@Override
		public void onClick(View v) {
			onTimeClickImpl(index);
			timePickerDialog = new TimePickerDialog(mContext,
					new CustomTimePickerListener(index), mInitTime.hour,
					mInitTime.minute, is24Format);
			timePickerDialog.show();
		}
	}

	protected class DayClickListener implements View.OnClickListener {

		protected int index;
		protected Time mInitTime;
		protected DatePickerDialog datePickerDialog;
		protected Context mContext;

		public DayClickListener(Context context, int ind, Time initTime) {
			this.mContext = context;
			this.index = ind;
			this.mInitTime = initTime;
		}

		@Override
		public void onClick(View v) {
			onTimeClickImpl(index);
			datePickerDialog = new DatePickerDialog(mContext,
					new CustomDatePickerListener(index), mInitTime.year,
					mInitTime.month, mInitTime.monthDay);
			datePickerDialog.show();
		}
	}

	protected class RefreshHandler extends Handler {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case REFRESH_START_TIME:
				if (inForeground) {
					initStartStatusDescription();
					mHandler.sendEmptyMessageDelayed(REFRESH_START_TIME,
							DateUtils.MINUTE_IN_MILLIS);
				}
				break;
			default:
				break;
			}
		}
	}

	protected class DayRepeatClickListener implements View.OnClickListener {

		protected int _index;

		DayRepeatClickListener(int index) {
			_index = index;
		}

		@Override
		public void onClick(View v) {
			if (Log.IS_LOG) {
				Log.i(TAG, "Click on day " + _index);
			}
			boolean current = currentProfile.getRepeatByDay(_index);
			currentProfile.setRepeatByDay(_index, !current);

			if (!currentProfile.hasRepeatByDays()) {
				setRepeatType(1);
			} else {
				setRepeatType(2);
			}

			uiUtils.setDayOfWeekRepeated(_weekDays, _index, !current, false);

			initStartStatusDescription();
		}
	}

	protected abstract void initDuration(Status status,
			Bundle savedInstanceState);

	public class CustomTimePickerListener implements TimePickerDialog.OnTimeSetListener {
		protected int _index;

		public CustomTimePickerListener(int index) {
			super();
			this._index = index;
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			if (Log.IS_LOG) {
				Log.i(TAG, "onTimeSet index=" + _index + " hourOfDay "
						+ hourOfDay + " minute " + minute);
			}
			onTimeSetImpl(_index, hourOfDay, minute);
			initStartStatusDescription();
		}

	}

	protected class CustomDatePickerListener implements DatePickerDialog.OnDateSetListener {
		protected int _index;

		public CustomDatePickerListener(int index) {
			super();
			this._index = index;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			onDateSetImpl(_index, year, monthOfYear, dayOfMonth);
			initStartStatusDescription();
		}
	}

	protected abstract void onTimeSetImpl(int _index, int hourOfDay, int minute);

	protected abstract void onDateSetImpl(int _index, int year, int monthOfYear,
			int dayOfMonth);

	/**
	 * The index must be 0 to 2, because hour_min has three rows. The matching button is redrawn
	 * right away.
	 */
	protected void initSavedStatusTime(int ind, int hour, int min) {
		hour_min[ind][INDEX_HOUR] = hour;
		hour_min[ind][INDEX_MIN] = min;

		initTimeDurationByTipe(ind);
	}

	protected void setRepeatData() {
		// Redraws all seven day views and the weekly checkbox from the profile flags.
		for (int i = 0; i < 7; i++) {
			boolean repeated = currentProfile.getRepeatByDay(i);
			uiUtils.setDayOfWeekRepeated(_weekDays, i, repeated, false);
		}
		_repeatWeekly.setChecked(currentProfile.getRepeateWeekly());
	}

	/**
	 * Labels with long "from" and "to" text, or labels over 9 characters, are split at each space:
	 * 8 characters stay on one line unless longFromToString is set, while 10 characters are always
	 * split.
	 */
	protected void initTimeDurationByTipe(int type) {
		String s = getReminingTime(hour_min[type][INDEX_HOUR],
				hour_min[type][INDEX_MIN]);
		if (longFromToString || s.length() > MAX_FULL_FORMAT_STRING_LENGTH) {
			s = s.replace(" ", UiConst.NEW_LINE);
		}
		_time_buttons[type].setText(s);
	}

	protected String getReminingTime(int hour, int min) {
		return Utils.getShowTimeString(hour, min, is24Format);
	}

	/**
	 * Shows hour and minute joined by a colon, each passed through UiUtils.pad, without the
	 * 12/24-hour formatting that initTimeDurationByTipe applies.
	 */
	protected void initInDuration(int type) {
		_time_buttons[type].setText(UiUtils.pad(hour_min[type][INDEX_HOUR])
				+ ":" + UiUtils.pad(hour_min[type][INDEX_MIN]));
	}

}
