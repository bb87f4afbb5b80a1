/*
 * Shows one settings screen, for either the shared settings or one profile, and saves the user's
 * choices to the database. initialization loads the profile and its stored settings, decides from
 * UiConst flags which sections are visible, wires the expandable sections and the listeners, and
 * then fills every control from settData. saveSettings reads the controls back into a new
 * SettingsHandler.Data and stores it under profileId. If the active profile is affected, it also
 * passes the old silent and vibrate values to StatusHandler. The APN search, the text-to-speech
 * check and the dual-SIM permission request each finish later through a callback: mHandler,
 * onActivityResult and onRequestPermissionsResult.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponder.ui.CustomSpinner;
import com.zalneren.callsautoresponder.utils.APNHelper;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class Settings extends BaseActivity implements DynamicMenuService.DynamicServiceListener, AdapterView.OnItemSelectedListener{
	private final static String TAG = "Settings";

	/**
	 * Intent extra key holding one of the VIEW_ values below, which picks the section that starts
	 * expanded.
	 */
	public static final String OPEN_VIEW = "open_view";
	public static final int VIEW_GENERAL = 1;
	public static final int VIEW_REPLAY_RULES = 2;
	public static final int VIEW_DUAL_REPLAY_RULES = 3;
	public static final int VIEW_IGNORE = 4;
	public static final int VIEW_APN = 5;
	/**
	 * Request code for the READ_PHONE_STATE request, matched again in onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_READ_PHONE_STATE = 10;

	/**
	 * Holds this activity so the anonymous listeners can pass it on, since inside them "this" is
	 * the listener.
	 */
	Settings _instance;
	
	TextView _profileName;
	TextView _profileTime;
	TextView _general_settings_title;
	TextView _replay_rules_settings_title;
	TextView _dual_sim_replay_rules_settings_title;
	TextView _status_depend_settings_title;
	TextView _ignore_settings_title;
	ImageView _expand_general_sett;
	ImageView _expand_replay_rules_sett;
	ImageView _expand_dual_sim_replay_rules_sett;
	ImageView _expand_status_depend_sett;
	ImageView _expand_ignore_sett;
	ImageView _dual_sim_tooltip;
	ImageView _ignore_tooltip;
	ImageView _status_dependent_tooltip;
	ScrollView scrollView;
	View profileDataView;
	CheckBox _cb_replay_contacts;
	CheckBox _cb_replay_non_contacts;
	CheckBox _cb_replay_once;
	EditText _et_answer_once_in;
	CheckBox _cb_replay_calls;
	CheckBox _cb_replay_sms;
	CheckBox _cb_replay_only_personilized;
	CheckBox _cb_replay_even_answered;
	CheckBox _cb_not_replay_emergency;
	CheckBox _cb_silent_mode;
	CheckBox _cb_vibrat_off;
	CheckBox _cb_silent_keyword_mode;
	CheckBox _cb_shorter;
	CheckBox _cb_longer;
	CheckBox _cb_text_to_speech;
	EditText _et_shorter_days;
	EditText _et_longer_days;
	CustomSpinner _statuses;
	CustomSpinner _dual_sim_response_spinner;
	Button _save_btn;
	Button _cancel_btn;
	APNHelper apnHelper;
	
	View _apn_settings_view;
	ImageView _expand_apn_sett;
	TextView _apn_settings_title;
	View _apn_data;
	EditText _apn_settings_apn;
	EditText _apn_settings_proxy;
	EditText _apn_settings_port;
	ProgressBar _progress_bar;
	Button _apn_show_btn;
	Button _apn_search_btn;
	ImageView _apn_tooltip;

	private static final String EMPTY_TEXT = "";
	/**
	 * Message codes for mHandler: MSG_SHOW_GAUGE shows the APN search progress bar and
	 * MSG_STOP_GAUGE hides it and reports the result.
	 */
	private static final int MSG_SHOW_GAUGE = 1;
	private static final int MSG_STOP_GAUGE = 2;
	/**
	 * Values put in Message.arg1 by onDynamicServiceFinished to carry the search result, read back
	 * in handleMessage.
	 */
	private static final int TRUE = 1;
	private static final int FALSE = -1;

	/**
	 * Shared by both ignore-length fields. The first focus gain on either field keeps its text,
	 * and every later focus gain clears it.
	 */
	private boolean first_focus = true;

	DbHandler dbHandler;
	/**
	 * Profile being edited. It stays the shared-settings id when the intent names no profile or an
	 * unknown one.
	 */
	private int profileId = DbHandler.SHARED_SETTINGS_PROFILE_ID;
	SeekBar _tts_spead_bar;
	protected boolean is24Format;
	private static final int CHECK_TTS_CODE = 1111;
	/**
	 * Set only by initDualSimSettings. It decides whether getRespondFrom reads the SIM spinner and
	 * is saved into the settings data.
	 */
	private boolean dualSimModeOn = false;
	ArrayAdapter<Status> _statusDataAdapter;
	/**
	 * Settings currently shown. saveSettings replaces it with the newly saved data.
	 */
	SettingsHandler.Data settData;
	/**
	 * Spinner entries are the receiver label at index 0, then one number per active subscription.
	 */
	ArrayAdapter<String> _respondFromSimAdapter;
	
	@Override
	protected void initialization(Bundle savedInstanceState) {
		if (Log.IS_LOG) Log.i(TAG, "initialization Settings");
		_instance = this;
		dbHandler = DbHandler.getInstance(Settings.this);
		// Used only to format the profile's start and end times in the header.
		is24Format = DateFormat.is24HourFormat(_context);
		
		setContentView(R.layout.settings);
		
		initToolBar(R.string.settings_title, R.drawable.ic_home_white, false);

		Intent intent = getIntent();
		// A missing extra gives 0, which matches none of the VIEW_ constants, so no section is
		// asked to start open.
		int openView = intent.getIntExtra(OPEN_VIEW, 0);
		profileId = intent.getIntExtra("profile_id", DbHandler.SHARED_SETTINGS_PROFILE_ID);
		Profile profile = dbHandler.getProfile(profileId, false);
		// An id with no stored profile falls back to the shared settings, so the rest of setup
		// never handles an unknown profile id.
		if (profile == null) {
			profileId = DbHandler.SHARED_SETTINGS_PROFILE_ID;
			profile = dbHandler.getProfile(profileId, false);
		}
		
		scrollView = (ScrollView) findViewById(R.id.scrl);
		profileDataView = findViewById(R.id.profile_data);
		_statuses = (CustomSpinner) findViewById(R.id.statuses);
		_dual_sim_response_spinner = (CustomSpinner) findViewById(R.id.dual_sim_response_spinner);
		_cb_replay_contacts = (CheckBox) findViewById(R.id.replay_contacts);
		_cb_replay_non_contacts = (CheckBox) findViewById(R.id.replay_non_contacts);
		_cb_replay_once = (CheckBox) findViewById(R.id.replay_once);
		_et_answer_once_in = (EditText) findViewById(R.id.answer_once_time_min);
		_cb_replay_calls = (CheckBox) findViewById(R.id.replay_calls);
		_cb_replay_sms = (CheckBox) findViewById(R.id.replay_sms);
		_cb_replay_only_personilized = (CheckBox) findViewById(R.id.replay_only_personilized);
		_cb_replay_even_answered = (CheckBox) findViewById(R.id.replay_even_answered);
		_cb_not_replay_emergency = (CheckBox) findViewById(R.id.not_replay_emergency);
		_cb_silent_mode = (CheckBox) findViewById(R.id.silent_mode);
		_cb_vibrat_off = (CheckBox) findViewById(R.id.vibration_off);
		_cb_silent_keyword_mode = (CheckBox) findViewById(R.id.keyword_silent_mode);
		_cb_shorter = (CheckBox) findViewById(R.id.ignore_shorter);
		_cb_longer = (CheckBox) findViewById(R.id.ignore_longer);
		_cb_text_to_speech = (CheckBox) findViewById(R.id.text_to_speech);
		_et_shorter_days = (EditText) findViewById(R.id.shorter_days);
		_et_longer_days = (EditText) findViewById(R.id.longer_days);
		_save_btn = (Button) findViewById(R.id.btn_save);
		_cancel_btn = (Button) findViewById(R.id.btn_cancel);
		_dual_sim_tooltip = (ImageView) findViewById(R.id.dual_sim_tooltip);
		_ignore_tooltip = (ImageView) findViewById(R.id.ignore_tooltip);
		_status_dependent_tooltip = (ImageView) findViewById(R.id.status_dependent_tooltip);
		_apn_tooltip = (ImageView) findViewById(R.id.apn_tooltip);
		_general_settings_title = (TextView) findViewById(R.id.general_settings_title);
		_replay_rules_settings_title = (TextView) findViewById(R.id.replay_rules_settings_title);
		_dual_sim_replay_rules_settings_title = (TextView) findViewById(R.id.dual_sim_replay_rules_settings_title);
		_status_depend_settings_title = (TextView) findViewById(R.id.status_dependent_rules_settings_title);
		_ignore_settings_title = (TextView) findViewById(R.id.ignore_settings_title);
		_apn_data = findViewById(R.id.apn_data);
		_apn_settings_view = findViewById(R.id.apn_settings);
		_apn_settings_title = (TextView) findViewById(R.id.apn_settings_title);
		_expand_general_sett = (ImageView) findViewById(R.id.expand_general_settings);
		_expand_replay_rules_sett = (ImageView) findViewById(R.id.expand_replay_rules_settings);
		_expand_dual_sim_replay_rules_sett = (ImageView) findViewById(R.id.expand_dual_sim_replay_rules_settings);
		_expand_status_depend_sett = (ImageView) findViewById(R.id.expand_status_dependent_settings);
		_expand_ignore_sett = (ImageView) findViewById(R.id.expand_ignore_settings);
		_expand_apn_sett = (ImageView) findViewById(R.id.expand_apn_settings);
		_apn_settings_apn = (EditText) findViewById(R.id.apn_settings_apn);
		_apn_settings_proxy = (EditText) findViewById(R.id.apn_settings_proxy);
		_apn_settings_port = (EditText) findViewById(R.id.apn_settings_port);
		_apn_show_btn = (Button) findViewById(R.id.btn_apn_show);
		_apn_search_btn = (Button) findViewById(R.id.btn_apn_search);
		_progress_bar = (ProgressBar) findViewById(R.id.apnSearchGauge);
		_tts_spead_bar = (SeekBar) findViewById(R.id.tts_spead);
		
		View general_title_layout = findViewById(R.id.general_title_layout);
		View general_settings = findViewById(R.id.general_settings);
		View resp_ringer_layout = findViewById(R.id.resp_ringer_layout);
		View resp_vibr_layout = findViewById(R.id.resp_vibration_layout);
		View keyw_ringer_layout = findViewById(R.id.keyword_ringer_layout);
		View ringer_vibrdelim = findViewById(R.id.ringer_vibration_delim);
		View general_delim = findViewById(R.id.general_delim);
		View ignore_settings_layout = findViewById(R.id.ignore_settings_layout);
		View ignore_settings = findViewById(R.id.ignore_settings);
		View ignore_delim = findViewById(R.id.ignore_delim);
		View tts_settings = findViewById(R.id.tts_settings);
		View tts_settings_delim = findViewById(R.id.tts_settings_delim);
		View tts_reading_spead = findViewById(R.id.tts_reading_spead);
		View def_status_settings = findViewById(R.id.default_status_settings);
		View def_delim = findViewById(R.id.default_delim);
		
		// In responder mode the general, ringer, vibration and ignore sections are shown and each
		// collapsible section gets its expand listener.
		if (UiConst.getIsResponder(_context)) {
			general_title_layout.setVisibility(View.VISIBLE);
			general_settings.setVisibility(View.VISIBLE);
			general_delim.setVisibility(View.VISIBLE);
			resp_ringer_layout.setVisibility(View.VISIBLE);
			resp_vibr_layout.setVisibility(View.VISIBLE);

			// The keyword ringer row and its divider appear only when the build has keywords.
			if (UiConst.getHasKeywords(_context)) {
				keyw_ringer_layout.setVisibility(View.VISIBLE);
				ringer_vibrdelim.setVisibility(View.VISIBLE);
			} else {
				keyw_ringer_layout.setVisibility(View.GONE);
				ringer_vibrdelim.setVisibility(View.GONE);
			}

			ignore_settings_layout.setVisibility(View.VISIBLE);
			ignore_settings.setVisibility(View.VISIBLE);
			ignore_delim.setVisibility(View.VISIBLE);

			// Each ExpandListener applies its open or closed state in its constructor, so it must
			// be built after the views are found. The title and the arrow share one instance so
			// their state stays in step.
			ExpandListener generalExpandListener = new ExpandListener(
					_general_settings_title, _expand_general_sett,
					R.id.general_settings, (openView == VIEW_GENERAL));
			ExpandListener replayRulesExpandListener = new ExpandListener(
					_replay_rules_settings_title, _expand_replay_rules_sett,
					R.id.replay_rules_settings, (openView == VIEW_REPLAY_RULES));
			
			ExpandListener dualSimRulesExpandListener = new ExpandListener(
					_dual_sim_replay_rules_settings_title, _expand_dual_sim_replay_rules_sett,
					R.id.dual_sim_replay_rules_settings, (openView == VIEW_DUAL_REPLAY_RULES));
			
			// Opens together with the replay rules section for VIEW_REPLAY_RULES. It also shows
			// its tooltip the first time it is opened, tracked by the stored
			// "show_profile_dependent_tooltip" flag.
			ExpandListener statusDependExpandListener = new ExpandListener(
					_status_depend_settings_title,
					_expand_status_depend_sett,
					R.id.status_dependent_rules_settings,
					(openView == VIEW_REPLAY_RULES),
					"show_profile_dependent_tooltip",
					_status_dependent_tooltip, R.string.status_dependent_desc);
			ExpandListener ignoreExpandListener = new ExpandListener(
					_ignore_settings_title, _expand_ignore_sett,
					R.id.ignore_settings, (openView == VIEW_IGNORE));

			_general_settings_title.setOnClickListener(generalExpandListener);
			_expand_general_sett.setOnClickListener(generalExpandListener);
			_replay_rules_settings_title.setOnClickListener(replayRulesExpandListener);
			_expand_replay_rules_sett.setOnClickListener(replayRulesExpandListener);
			_dual_sim_replay_rules_settings_title.setOnClickListener(dualSimRulesExpandListener);
			_expand_dual_sim_replay_rules_sett.setOnClickListener(dualSimRulesExpandListener);
			_status_depend_settings_title.setOnClickListener(statusDependExpandListener);
			_expand_status_depend_sett.setOnClickListener(statusDependExpandListener);
			_ignore_settings_title.setOnClickListener(ignoreExpandListener);
			_expand_ignore_sett.setOnClickListener(ignoreExpandListener);

		// The default-status picker needs three flags to be set and also a stored default profile
		// status id greater than zero. Otherwise the picker and its divider are hidden.
		if (UiConst.getHasDefaultStatus(_context) && UiConst.getCanAddDeleteStatuses(_context) && UiConst.getIsResponder(_context)) {
				def_status_settings.setVisibility(View.VISIBLE);
				def_delim.setVisibility(View.VISIBLE);
				int defProfileStatusId = dbHandler.getProfilersTbl().getDefaultProfileStatusId();
				if(defProfileStatusId > 0){
					initStatuses(defProfileStatusId);
				} else{
					def_status_settings.setVisibility(View.GONE);
					def_delim.setVisibility(View.GONE);
				}
		} else{
				def_status_settings.setVisibility(View.GONE);
				def_delim.setVisibility(View.GONE);
			}
			
		} else {
			// Without responder mode but with keywords, only the general section remains. Replay
			// rules, status-dependent rules, replay-once, ignore and default-status parts are
			// hidden, and no expand listeners are attached.
			if (UiConst.getHasKeywords(_context)) {
				general_title_layout.setVisibility(View.VISIBLE);
				general_settings.setVisibility(View.VISIBLE);
				if (UiConst.getIsResponder(_context)) {
					resp_ringer_layout.setVisibility(View.VISIBLE);
					resp_vibr_layout.setVisibility(View.VISIBLE);
					keyw_ringer_layout.setVisibility(View.VISIBLE);
					ringer_vibrdelim.setVisibility(View.VISIBLE);
				} else {
					resp_ringer_layout.setVisibility(View.GONE);
					resp_vibr_layout.setVisibility(View.GONE);
					ringer_vibrdelim.setVisibility(View.GONE);
					findAndSetGoneVisibility(R.id.replay_rules_title_layout);
					findAndSetGoneVisibility(R.id.replay_rules_settings);
					findAndSetGoneVisibility(R.id.status_dependent_rules_title_layout);
					findAndSetGoneVisibility(R.id.status_dependent_rules_settings);
					findAndSetGoneVisibility(R.id.status_depend_delim);
					findAndSetGoneVisibility(R.id.replay_once_layout);
					findAndSetGoneVisibility(R.id.replay_once_delim);
				}
				general_delim.setVisibility(View.GONE);
				ignore_settings_layout.setVisibility(View.GONE);
				ignore_settings.setVisibility(View.GONE);
				ignore_delim.setVisibility(View.GONE);
				def_status_settings.setVisibility(View.GONE);
				def_delim.setVisibility(View.GONE);
			} else {
				// With neither responder mode nor keywords, every rule section is hidden,
				// including dual SIM and answer-once. Dual SIM is hidden again later by
				// initDualSimSettings if fewer than two SIMs are found.
				general_title_layout.setVisibility(View.GONE);
				general_settings.setVisibility(View.GONE);
				general_delim.setVisibility(View.GONE);
				ignore_settings_layout.setVisibility(View.GONE);
				ignore_settings.setVisibility(View.GONE);
				ignore_delim.setVisibility(View.GONE);
				def_status_settings.setVisibility(View.GONE);
				def_delim.setVisibility(View.GONE);
				
				findAndSetGoneVisibility(R.id.status_dependent_rules_title_layout);
				findAndSetGoneVisibility(R.id.status_dependent_rules_settings);
				findAndSetGoneVisibility(R.id.dual_sim_replay_rules_title_layout);
				findAndSetGoneVisibility(R.id.dual_sim_replay_rules_settings);
				
				findAndSetGoneVisibility(R.id.answer_once_time_layout);
				findAndSetGoneVisibility(R.id.answer_once_time_delim);
				findAndSetGoneVisibility(R.id.replay_rules_title_layout);
				findAndSetGoneVisibility(R.id.replay_rules_settings);
			}
		}
		
		// The shared settings have no profile header. Only they can show the APN section, and only
		// in builds with MMS.
		if (profileId == DbHandler.SHARED_SETTINGS_PROFILE_ID) {
			profileDataView.setVisibility(View.GONE);
			if (UiConst.getHasMms(_context)) {
				setApnSettingsVisibility(View.VISIBLE);
				// Starts open only when the intent asked for VIEW_APN.
				ExpandListener apnExpandListener = new ExpandListener(_apn_settings_title, _expand_apn_sett, R.id.apn_settings, (openView == VIEW_APN));
				_apn_settings_title.setOnClickListener(apnExpandListener);
				_expand_apn_sett.setOnClickListener(apnExpandListener);
				// If the build is not a responder, the APN section is opened at once by toggling
				// it, unless it was built open already.
				if (!UiConst.getIsResponder(_context) && openView != VIEW_APN) {
					apnExpandListener.click();
				}
			} else {
				setApnSettingsVisibility(View.GONE);
			}

		} else {
			// Per-profile settings replace the APN section with a header showing the profile's
			// status name and, for a non-default profile, its time range.
			setApnSettingsVisibility(View.GONE);
			_profileName = (TextView) findViewById(R.id.profile_name);
			_profileTime = (TextView) findViewById(R.id.time);

			if (profile != null && !profile.getIsDefault()) {
				_profileName.setText(profile.getStatus().getName());
				_profileTime.setVisibility(View.VISIBLE);
				int[] startTimeArr = profile.getStartTimeArr();
				int[] endTimeArr = profile.getEndTimeArr();
				// Formats the first two entries of the start and end arrays into a "start - end"
				// string in the device's 12- or 24-hour style.
				_profileTime.setText(Utils.getShowTimeString(startTimeArr[0], startTimeArr[1], is24Format)
						+ " - " + Utils.getShowTimeString(endTimeArr[0], endTimeArr[1], is24Format));
			} else {
				String statusName = profile.getStatus().getName();
				// Each "%s" in the default-status string is replaced by the profile's status name,
				// and no time range is shown.
				String defaultStatusName = getString(R.string.defaul_status_name).replace("%s", statusName);
				_profileName.setText(defaultStatusName);
				_profileTime.setVisibility(View.GONE);
			}
		}

		// Posted so the scroll runs after the current setup has finished, leaving the screen at
		// its top.
		scrollView.post(new Runnable() {
			@Override
            public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_UP);
	        }
	    });
		
		// Hidden until an APN search starts through MSG_SHOW_GAUGE.
		_progress_bar.setVisibility(View.GONE);

		// Loads settings in the same fallback order saveSettings uses: the profile's own row, then
		// the shared row, then the older settings store.
		settData = dbHandler.getSettingsTbl().getData(profileId);
		if (settData == null && profileId != DbHandler.SHARED_SETTINGS_PROFILE_ID) {
			settData = dbHandler.getSettingsTbl().getData(DbHandler.SHARED_SETTINGS_PROFILE_ID);
		}
		if(settData == null) {
			settData = SettingsHandler.getInstance(Settings.this).getSettingsDataOld();
		}

		apnHelper = APNHelper.getInstance(_context);
		// The APN controls are wired only for the shared settings, the only case where their
		// section can be visible.
		if (profileId == DbHandler.SHARED_SETTINGS_PROFILE_ID) {
			showApnData();
			_apn_show_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the system APN settings screen. Its result arrives with request code
					// 0, which onActivityResult passes straight to super.
					Intent showApnIntent = new Intent("android.settings.APN_SETTINGS");
					startActivityForResult(showApnIntent, 0);
				}
			});
	
			_apn_search_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shows the progress bar before the search starts. The service later reports
					// to onDynamicServiceFinished on this activity.
					mHandler.sendEmptyMessage(MSG_SHOW_GAUGE);
					DynamicMenuService.loadApnData(_context, _instance);
				}
			});

			_apn_tooltip.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTooltip(_apn_tooltip, R.string.apn_tooltip_desc);
				}
			});
		}
		// A tap clears the field so a new number can be typed. An empty field gets its default
		// back when focus leaves.
		_et_shorter_days.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_et_shorter_days.setText(EMPTY_TEXT);
			}
		});

		_et_longer_days.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_et_longer_days.setText(EMPTY_TEXT);
			}
		});


		_et_shorter_days.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasfocus) {
				// Focus gain clears the text except on the very first focus event. Focus loss with
				// empty text puts back the stored value, or 5 if none is stored.
				if (hasfocus && !first_focus) {
					_et_shorter_days.setText(EMPTY_TEXT);
				} else if (!hasfocus) {
					if (TextUtils.isEmpty(_et_shorter_days.getText().toString())) {
						initShorterDayDefValue();
					}
				}
				// Cleared after any focus change on either field, so only the first event is
				// treated differently.
				first_focus = false;
			}
		});
		
		_et_longer_days.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasfocus) {
				if (hasfocus && !first_focus) {
					_et_longer_days.setText(EMPTY_TEXT);
				} else if (!hasfocus) {
					// Same rule as the shorter field, with the stored value or 13 put back on
					// focus loss.
					if (TextUtils.isEmpty(_et_longer_days.getText().toString())) {
						initLongerDayDefValue();
					}
				}
				first_focus = false;
			}
		});

		_save_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves before the confirmation dialog is shown, so the dialog appears only after
				// the database write has returned.
				saveSettings();
				AlertDialogFragment.newInstance(33, R.string.warning, R.string.settings_changes_saved, R.string.btn_ok, 0)
				.show(getSupportFragmentManager(), "alertdialog");
			}
		});
		_cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without saving. The default-status choice is the exception, because
				// onItemSelected writes it as soon as it is picked.
				Settings.this.finish();
			}
		});

		// Must run after settData has been loaded above, since it copies every stored value into
		// the controls.
		initSettings();
		_dual_sim_tooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(_dual_sim_tooltip, R.string.dual_sim_desc);
			}
		});
		_ignore_tooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(_ignore_tooltip, R.string.ignore_desc);
			}
		});

		_status_dependent_tooltip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTooltip(_status_dependent_tooltip, R.string.status_dependent_desc);
			}
		});
		initTextToSpeachSettings(tts_settings, tts_settings_delim, tts_reading_spead);

		// Runs last because it reads settData.replayFromNumber to preselect the SIM.
		initDualSimSettings();
	}

	/**
	 * The text-to-speech controls show only when the build reads SMS. Checking the box starts the
	 * engine data check, and unchecking it does nothing more.
	 */
	private void initTextToSpeachSettings(View tts_settings, View tts_settings_delim, View tts_reading_spead) {
		if (UiConst.getReadSms(_context)) {
			tts_settings.setVisibility(View.VISIBLE);
			tts_settings_delim.setVisibility(View.VISIBLE);
			tts_reading_spead.setVisibility(View.VISIBLE);

			_cb_text_to_speech.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(_cb_text_to_speech.isChecked()) {
						// If no activity can handle the check, the missing-engine dialog is shown
						// at once. Its buttons lead to installTTS or uncheck the box.
						if (!startCheckTTSActivity(_instance)) {
							AlertDialogFragment.newInstance(DlgStatic.TTS_MISSING, R.string.warning, R.string.missing_tts_text_dlg, R.string.btn_add, R.string.btn_cancel)
								.show(getSupportFragmentManager(), "alertdialog");
						}
					}
				}
			});
		} else {
			tts_settings.setVisibility(View.GONE);
			tts_settings_delim.setVisibility(View.GONE);
			tts_reading_spead.setVisibility(View.GONE);
		}
	}

	/**
	 * Without READ_PHONE_STATE this only requests it and falls through to the hiding code below.
	 * The section is built later, when onRequestPermissionsResult calls this method again after a
	 * grant.
	 */
	private void initDualSimSettings() {
		if (Log.IS_LOG) Log.i(TAG, "initDualSimSettings Build.VERSION.SDK_INT=" +  Build.VERSION.SDK_INT);
		if (ContextCompat.checkSelfPermission(_context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_READ_PHONE_STATE);
		} else {
			// SubscriptionManager is only available from API 22, so older devices always reach the
			// hiding code.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					SubscriptionManager manager = SubscriptionManager.from(this);
					List<SubscriptionInfo> siList = manager.getActiveSubscriptionInfoList();  //may require READ_PHONE_STATE permission
					// Two or more active subscriptions count as dual SIM. Null or a single
					// subscription hides the section.
					if (siList != null && siList.size() > 1) {
						if (Log.IS_LOG) Log.i(TAG, "initDualSimSettings List siList size=" + siList.size());
						dualSimModeOn = true;
						findAndSetAvailable(R.id.dual_sim_replay_rules_settings_title);

						_expand_dual_sim_replay_rules_sett.setEnabled(true);
						_dual_sim_replay_rules_settings_title.setEnabled(true);

						try {
							// One slot more than there are subscriptions, so the receiver label
							// fits at index 0. Two SIMs give {label, number1, number2}.
							String[] dataList = new String[siList.size()+1];
							dataList[0] = getResources().getString(R.string.settings_dual_sim_response_from_receiver);

							for (int i = 0; i < siList.size(); i++) {
								SubscriptionInfo infoSim = siList.get(i);
								if (Log.IS_LOG) Log.i(TAG, "SubscriptionInfo i=" + i);
								// A null subscription leaves its slot null.
								if (infoSim != null) {
									dataList[i+1] = infoSim.getNumber();
									if (Log.IS_LOG) Log.i(TAG, "infoSim Number=" + infoSim.getNumber() + " displayName=" + infoSim.getDisplayName() + " : " + infoSim.toString());
								} else {
									if (Log.IS_LOG) Log.i(TAG, "infoSim == NULL");
								}
							}

							_respondFromSimAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, dataList);
							_respondFromSimAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							_dual_sim_response_spinner.setAdapter(_respondFromSimAdapter);

							// getPosition compares the stored number with each entry. No match
							// gives -1, and the spinner then stays on the receiver entry at 0.
							if(!TextUtils.isEmpty(settData.replayFromNumber)) {
								int position = _respondFromSimAdapter.getPosition(settData.replayFromNumber);
								if (position >= 0) {
									_dual_sim_response_spinner.setSelection(position); 
								}
							}
							
							// Returns so the hiding code below runs only when no dual-SIM list
							// could be built.
							return;
						} catch (Exception e) {
							// Any exception while building the list falls through to the hiding
							// code.
							if (Log.IS_LOG) Log.e(TAG, "Dual SIN settings init exception : " +  e.getMessage(), e);
						}
					} else {
						if (Log.IS_LOG) Log.i(TAG, "ActiveSubscriptionInfoList IS NULL OR EMPTY.");
					}
			}
		}

		//hide dual settings
		dualSimModeOn = false;
		if (Log.IS_LOG) Log.i(TAG, "Dual Sim not found - settings will be invisible.");
		// Reached when permission is still pending, on API below 22, with fewer than two
		// subscriptions, or after an exception. The title is greyed, the contents are hidden, and
		// the title and arrow are disabled so the section cannot be expanded.
		findAndSetUnavailable(R.id.dual_sim_replay_rules_settings_title);
		findAndSetGoneVisibility(R.id.dual_sim_replay_rules_settings);
		_expand_dual_sim_replay_rules_sett.setEnabled(false);
		_dual_sim_replay_rules_settings_title.setEnabled(false);
	}

	/**
	 * Gives a section title its normal color. findAndSetUnavailable below greys it out.
	 */
	private void findAndSetAvailable(int titleid) {
		TextView titleTxtv = (TextView) findViewById(titleid);
		//noinspection deprecation
		titleTxtv.setTextColor(getResources().getColor(R.color.title_text));
	}

	private void findAndSetUnavailable(int titleid) {
		TextView titleTxtv = (TextView) findViewById(titleid);
		//noinspection deprecation
		titleTxtv.setTextColor(getResources().getColor(android.R.color.darker_gray));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (Log.IS_LOG) Log.i(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
		switch (requestCode) {
			case PERMISSION_REQUEST_READ_PHONE_STATE: {
				// An empty result array counts as a denial, which only shows a short notice and
				// leaves the dual-SIM section hidden.
				if (grantResults.length > 0	&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					initDualSimSettings();
				} else {
					Snackbar.make(findViewById(android.R.id.content), R.string.dual_sim_settings_denied, Snackbar.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	protected void doPositiveClick(int id) {
		if (Log.IS_LOG) Log.i(TAG, "doPositiveClick id=" + id);
		switch (id) {
			// Both the missing engine or data and the missing language data lead to the TTS data
			// install screen.
			case DlgStatic.TTS_MISSING:
			case DlgStatic.TTS_LANG_MISSING:
				installTTS();
				break;

			default: 	super.doPositiveClick(id);	break;
		}
	}

	@Override
	protected void doNegativeClick(int id) {
		if (Log.IS_LOG) Log.i(TAG, "doNegativeClick id=" + id);
		switch (id) {
			case DlgStatic.TTS_MISSING:
			case DlgStatic.TTS_LANG_MISSING:
				// Declining the install unchecks the box, so text-to-speech is not saved as on
				// without an engine.
				_cb_text_to_speech.setChecked(false);
				break;

			default: 	super.doNegativeClick(id);	break;
		}
	}

	/**
	 * Opens the system screen for installing text-to-speech data. If no activity handles it, the
	 * error is only logged in debug builds.
	 */
	protected void installTTS() {
		try {
			//missing data, install it
			Intent installIntent = new Intent();
			installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			startActivity(installIntent);
		} catch (ActivityNotFoundException anfe) {
			if (UiConst.getIsDebug(_context)) Log.e(TAG, "Add TTS exception : " +  anfe.getMessage());
		}
	}

	private void findAndSetGoneVisibility(int Id) {
		View v = findViewById(Id);
		v.setVisibility(View.GONE);
	}

	private void findAndSetVisible(int id) {
		View v = findViewById(id);
		v.setVisibility(View.VISIBLE);
	}

	/**
	 * Fills the default-status spinner and preselects status_id. The id is returned unchanged, and
	 * the same id is returned when the spinner view is missing.
	 */
	protected int initStatuses(int status_id) {
		if (Log.IS_LOG) Log.i(TAG, "initStatuses status_id " + status_id);
		ArrayList<Status> statusesList = dbHandler.getStatusesTbl().getStatusData(1);
		_statusDataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, statusesList);
		_statusDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if(_statuses == null) {
			if (Log.IS_LOG) Log.e(TAG, "initStatuses for NULL Custom Spinner.");
			return status_id;
		}
			
		_statuses.setAdapter(_statusDataAdapter);
		// This activity is the selection listener, so a pick is written to the database at once
		// through onItemSelected.
		_statuses.setOnItemSelectedListener(this);

		int selectedPosition = getPositionById(statusesList, status_id);
		if (Log.IS_LOG) Log.i(TAG, "## selectedPosition " + selectedPosition);
		_statuses.setSelection(selectedPosition);
		_statusDataAdapter.notifyDataSetChanged();
		return status_id;
	}

	/**
	 * Returns the index of the first status with the given id, or 0 when none matches. For ids [3,
	 * 7, 9] and id 7 it returns 1, and for id 4 it returns 0.
	 */
	protected int getPositionById(ArrayList<Status> statusesList, int status_id) {
		for (int i = 0; i < statusesList.size(); i++) {
			Status next = statusesList.get(i);
			if(next.getId() == status_id) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Sets the same visibility on both the APN data block and its section container. saveSettings
	 * checks the data block's visibility to decide whether to store APN values.
	 */
	private void setApnSettingsVisibility(int status) {
		_apn_data.setVisibility(status);
		_apn_settings_view.setVisibility(status);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the text-to-speech check result is handled here, and every result still goes on to
		// super.
		if (requestCode == CHECK_TTS_CODE) {
			checkTTSResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Copies the MMS APN from the device settings into the three fields. Proxy and port are
	 * written only when non-empty, so earlier text stays otherwise. Runs at setup and again after
	 * each APN search.
	 */
	private void showApnData() {
		APNHelper.Apn apn = apnHelper.getMmsApnFromSettings();
		if (apn != null && !apn.isEmpty()) {
			_apn_settings_apn.setText(apn.getMMSC());
			String proxy = apn.getMmsProxy();
			if (!TextUtils.isEmpty(proxy)) {
				_apn_settings_proxy.setText(proxy);
			}
			String port = apn.getMmsPort();
			if (!TextUtils.isEmpty(port)) {
				_apn_settings_port.setText(port);
			}
		}
	}

	private void initSettings() {
		if (Log.IS_LOG) Log.i(TAG, "initSettings onlyOnce=" + settData.onlyOnce);

		_cb_replay_contacts.setChecked(settData.onlyContacts);
		_cb_replay_non_contacts.setChecked(settData.onlyNonContacts);
		_cb_replay_once.setChecked(settData.onlyOnce);
		_cb_replay_calls.setChecked(settData.onlyCalls);
		_cb_replay_sms.setChecked(settData.onlySms);
		_cb_replay_only_personilized.setChecked(settData.onlyPersonilized);
		_cb_replay_even_answered.setChecked(settData.evenAnswered);
		_cb_not_replay_emergency.setChecked(settData.notReplayEmergency);
		_cb_silent_mode.setChecked(settData.needSilent);
		_cb_vibrat_off.setChecked(settData.needVibrateOff);
		_cb_text_to_speech.setChecked(settData.needTextToSpeech);
		_cb_silent_keyword_mode.setChecked(settData.needSilentKeyword);
		_tts_spead_bar.setProgress(UiUtils.speechRateToProgress(settData.speechRate));

		// A stored value of 0 means the ignore rule is off, so the box is checked for any non-zero
		// value.
		_cb_shorter.setChecked(settData.shorterDigits != 0);
		initShorterDayDefValue();
	    _et_answer_once_in.setText(String.valueOf(settData.onceInMin));

		_cb_longer.setChecked(settData.longerDigits != 0);
		initLongerDayDefValue();
	}

	public void initLongerDayDefValue() {
		// Shows the stored value or 13 when it is 0. longerDigits 0 shows "13", and 20 shows "20".
		_et_longer_days.setText(String.valueOf((settData.longerDigits == 0) ? 13 : settData.longerDigits));
	}

	private void initShorterDayDefValue() {
		// Shows the stored value or 5 when it is 0. shorterDigits 0 shows "5", and 3 shows "3".
		_et_shorter_days.setText(String.valueOf((settData.shorterDigits == 0) ? 5 : settData.shorterDigits));
	}

	/**
	 * Reads every control, saves them as one row for profileId, and tells StatusHandler when the
	 * saved row is the one the active profile uses.
	 */
	private void saveSettings() {
		if (Log.IS_LOG) Log.i(TAG, "saveSettings");
		Editable apnEdt = _apn_settings_apn.getText();
		Editable proxyEdt = _apn_settings_proxy.getText();
		Editable portEdt = _apn_settings_port.getText();
		// Empty or null APN fields are stored as "". The three values are written only where the
		// APN section was shown and filled (the shared settings with MMS).
		String apn = (apnEdt != null && apnEdt.length() > 0) ? apnEdt.toString() : "";
		String proxy = (proxyEdt != null && proxyEdt.length() > 0) ? proxyEdt.toString() : "";
		String port = (portEdt != null && portEdt.length() > 0) ? portEdt.toString() : "";
		// APN values are saved only when the APN section is visible, which happens only for the
		// shared settings with MMS.
		if (_apn_data.getVisibility() == View.VISIBLE) {
			APNHelper.Apn apnData = new APNHelper.Apn(apn, proxy, port);
			apnData.saveInSettings(mSettings);
		}

		boolean replay_contacts = _cb_replay_contacts.isChecked();
		boolean replay_non_contacts = _cb_replay_non_contacts.isChecked();
		boolean replay_only_once = _cb_replay_once.isChecked();
		boolean replay_calls = _cb_replay_calls.isChecked();
		boolean replay_sms = _cb_replay_sms.isChecked();
		boolean silent_mode = _cb_silent_mode.isChecked();
		boolean vibrate_off = _cb_vibrat_off.isChecked();
		boolean ignore_shorter = _cb_shorter.isChecked();
		boolean ignore_longer = _cb_longer.isChecked();
		boolean text_to_speech = _cb_text_to_speech.isChecked();
		boolean replay_only_personilized = _cb_replay_only_personilized.isChecked();
		boolean replay_even_answered = _cb_replay_even_answered.isChecked();
		boolean replay_emergency = _cb_not_replay_emergency.isChecked();
		boolean silent_keyword_mode = _cb_silent_keyword_mode.isChecked();
		Editable onceInMinText = _et_answer_once_in.getText();
		int speechRateProgress = _tts_spead_bar.getProgress();

		// An unchecked ignore box saves 0, which initSettings later reads as off. A checked box
		// with an empty field also saves 0.
		int intIgnoreShorter = 0;
		int intIgnoreLonger = 0;
		int onceInMinInt = 0;
		if (ignore_shorter) {
			Editable shorterDigits = _et_shorter_days.getText();
			if (shorterDigits != null && shorterDigits.length() > 0) {
				intIgnoreShorter = Integer.parseInt(shorterDigits.toString());
			}
		}

		if (ignore_longer) {
			Editable longerDigits = _et_longer_days.getText();
			if (longerDigits != null && longerDigits.length() > 0) {
				intIgnoreLonger = Integer.parseInt(longerDigits.toString());
			}
		}

		// An empty answer-once field saves 0.
		if (onceInMinText != null && onceInMinText.length() > 0) {
			onceInMinInt = Integer.parseInt(onceInMinText.toString());
		}

		// Read the stored row before it is overwritten, because the old silent and vibrate values
		// are needed once the new data has been saved. A profile with no row of its own falls back
		// to the shared -10 row, and with no row at all to the older settings, as on loading.
		SettingsHandler.Data oldData = dbHandler.getSettingsTbl().getData(profileId);
		if (oldData == null) {
			oldData = dbHandler.getSettingsTbl().getData(DbHandler.SHARED_SETTINGS_PROFILE_ID);
		}
		if (oldData == null) {
			oldData = SettingsHandler.getInstance(Settings.this).getSettingsDataOld();
		}

		// An empty string when dual SIM is off or the receiver entry is selected.
		String respondFrom = getRespondFrom();
		if (Log.IS_LOG) Log.i(TAG, "saveSettings dualSimModeOn=" + dualSimModeOn + " respondFrom=" + respondFrom);

		// The emergency value comes from the "not replay emergency" box, matching how initSettings
		// fills that box from notReplayEmergency. The speech rate is converted back from the seek
		// bar position.
		settData = new SettingsHandler.Data(replay_contacts, replay_non_contacts,
				replay_only_once, onceInMinInt, replay_calls, replay_sms,
				replay_only_personilized, replay_even_answered,
				replay_emergency, silent_mode,
				vibrate_off, silent_keyword_mode, intIgnoreShorter,
				intIgnoreLonger, text_to_speech, UiUtils.progressToSpeechRate(speechRateProgress), dualSimModeOn, respondFrom);

		// Saved before the checks below, so this profile's own row already exists when isExist is
		// asked.
		dbHandler.getSettingsTbl().save(profileId, settData);
		int workingProfileId = StatusHandler.getCurrentRespProfileId(_context);
		// Only a non-negative id counts as an active profile. Otherwise nothing beyond the
		// database write happens.
		if (workingProfileId > -1) {
			boolean isAffected = false;
			// Both tests run. Either the edited profile is the active one, or the shared row was
			// saved while the active profile has no row of its own and so uses the shared
			// settings.
			if ((profileId > -1) && profileId == workingProfileId) {
				isAffected = true;
			} if (profileId == DbHandler.SHARED_SETTINGS_PROFILE_ID && !dbHandler.getSettingsTbl().isExist(workingProfileId)) {
				isAffected = true;
			}
			if (Log.IS_LOG) Log.i(TAG, "saveSettings workingProfileId=" + workingProfileId + " isAffected=" + isAffected);
			if (isAffected) {
				// Passes the silent and vibrate values from before the save, read into oldData
				// above.
				StatusHandler.updateSettings(this, oldData.needSilent, oldData.needVibrateOff);
			}
		}
	}
	/**
	 * Returns the SIM number chosen in the spinner, or "" when dual SIM is off or position 0 is
	 * selected. With {label, number1, number2} and position 2 it returns number2.
	 */
	private String getRespondFrom() {
		if (!dualSimModeOn) {
			return "";
		} else {
			int selectedPosition = _dual_sim_response_spinner.getSelectedItemPosition(); //see _respondFromSimAdapter
			if (selectedPosition > 0) { //first position is def value
				return _respondFromSimAdapter.getItem(selectedPosition);
			}
		}
		return "";
	}

	@Override
	public void onDynamicServiceFinished(String action, boolean is_sucess) {
		// The APN search result is handed to mHandler, and all view changes happen in its
		// handleMessage.
		Message msg = mHandler.obtainMessage(MSG_STOP_GAUGE);
		msg.arg1 = (is_sucess) ? TRUE : FALSE;
		mHandler.sendMessage(msg);
	}

	/**
	 * Handles the two APN search messages: MSG_SHOW_GAUGE shows the progress bar. MSG_STOP_GAUGE
	 * reloads the APN fields, hides the bar and shows a found or not-found notice based on arg1.
	 * Other codes are ignored.
	 */
	protected final Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean is_sucess;
			if (Log.IS_LOG) Log.i(TAG, "handleMessage " + msg.what);
			switch (msg.what) {
				case MSG_STOP_GAUGE:
					showApnData();
					_progress_bar.setVisibility(View.GONE);
					is_sucess = (msg.arg1 == TRUE);
					int messResId = (is_sucess) ? R.string.apn_found_toast : R.string.apn_not_found_toast;
					Snackbar.make(findViewById(android.R.id.content), messResId, Snackbar.LENGTH_SHORT).show();
					break;

				case MSG_SHOW_GAUGE:
					_progress_bar.setVisibility(View.VISIBLE);
					break;
			}
			return true;
		}
	});

	@Override
	protected void onDestroy() {
		// Removes this activity as the listener for DynamicMenuService before it is destroyed.
		DynamicMenuService.unregisterListener(_instance);
		super.onDestroy();
	}

	/**
	 * Toggles one collapsible section: the arrow image and the content's visibility follow
	 * is_open. The seven-argument constructor can show the section's tooltip the first time it
	 * opens and then stores false under settingsName so it never shows again. The four-argument
	 * constructor never shows a tooltip.
	 */
	private class ExpandListener implements View.OnClickListener {
		TextView textView;
		ImageView expandImg;
		View expandedView;
		boolean is_open;
		boolean showTooltipOnOpenOnce;
		String settingsName;
		View tooltipView;
		int tooltipResId;

		ExpandListener(TextView txtView, ImageView img, int expandedViewId, boolean open, String setting, View tipView, int tooltipId) {
			textView = txtView;
			expandImg = img;
			expandedView = findViewById(expandedViewId);
			settingsName = setting;
			tooltipView = tipView;
			tooltipResId = tooltipId;
			is_open = open;
			// The stored flag defaults to true, so the tooltip shows on the first opening when
			// nothing has been stored yet.
			showTooltipOnOpenOnce = SettingsHandler.getInstance(_context).getBooleanFromSettings(settingsName, true);
			setOpenStateToViews();
		}

		ExpandListener(TextView txtView, ImageView img, int expandedViewId, boolean open) {
			textView = txtView;
			expandImg = img;
			expandedView = findViewById(expandedViewId);
			is_open = open;
			showTooltipOnOpenOnce = false;
			setOpenStateToViews();
		}

		@Override
		public void onClick(View view) {
			click();
		}

		public void click() {
			// The tooltip is checked only when the section is about to open, and it is cleared in
			// memory and in storage before the toggle.
			if (showTooltipOnOpenOnce && !is_open) {
				showTooltip(tooltipView, tooltipResId);
				showTooltipOnOpenOnce = false;
				SettingsHandler.getInstance(_context).saveInSettings(settingsName, false, true);
			}
			is_open = !is_open;
			setOpenStateToViews();
		}

		/**
		 * When open, the arrow shows the collapse image and the content is visible. When closed,
		 * it shows the expand image and the content is gone.
		 */
		private void setOpenStateToViews() {
			if (is_open) {
				expandImg.setBackgroundResource(R.drawable.expander_close);
				expandedView.setVisibility(View.VISIBLE);
			} else {
				expandImg.setBackgroundResource(R.drawable.expander_open);
				expandedView.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Returns false when no activity handles the check intent. The caller then shows TTS_MISSING.
	 */
	public boolean startCheckTTSActivity(Activity activity) {
		Intent checkIntent = new Intent();
		checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		try {
			activity.startActivityForResult(checkIntent, CHECK_TTS_CODE);
			return true;
		} catch (ActivityNotFoundException e) {
		}
		return false;
	}

	/**
	 * The check result is handled in three ways. A failure shows TTS_MISSING. A pass with a locale
	 * set makes a temporary engine only to query the language and then shuts it down.
	 * LANG_MISSING_DATA shows TTS_LANG_MISSING, and other results show nothing.
	 */
	public void checkTTSResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
			// With no application locale set, a passing check shows nothing.
			if(CallsAutoresponderApplication.getLocale() != null) {
				TextToSpeech mTts = CallsAutoresponderApplication.getApplication().getTextToSpeech(this, null);
				if (mTts == null) {
					//alert
					AlertDialogFragment.newInstance(DlgStatic.TTS_MISSING, R.string.warning, R.string.missing_tts_text_dlg, R.string.btn_add, R.string.btn_cancel)
					.show(getSupportFragmentManager(), "alertdialog");
				} else {
					int isLangAvailable = mTts.isLanguageAvailable(CallsAutoresponderApplication.getLocale());
					// The engine is shut down right after the language query, since it was created
					// only for that query.
					mTts.shutdown();
					if (UiConst.getIsDebug(_context)) Log.i(TAG, "TextToSpeech isLanguageAvailable=" + isLangAvailable);
					if (isLangAvailable == TextToSpeech.LANG_MISSING_DATA) {
						AlertDialogFragment.newInstance(DlgStatic.TTS_LANG_MISSING, R.string.warning,
								R.string.missing_tts_lang_text_dlg, R.string.btn_add, R.string.btn_cancel)
						.show(getSupportFragmentManager(), "alertdialog");
					}
				}
			}
		} else {
			AlertDialogFragment.newInstance(DlgStatic.TTS_MISSING, R.string.warning, R.string.missing_tts_text_dlg, R.string.btn_add, R.string.btn_cancel)
				.show(getSupportFragmentManager(), "alertdialog");
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Writes the chosen status as the default profile status straight away, independent of the
		// Save button.
		Status newSelected =  _statusDataAdapter.getItem(position);
		if(newSelected != null) {
			dbHandler.getProfilersTbl().setDefaultProfileStatus(newSelected.getId());
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		//nothing do
	}


}
