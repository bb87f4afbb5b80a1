/*
 * An activity that lists the user's status profiles in swipeable tabs, with one ProfileFragment
 * per enabled status type, and that activates, deactivates, edits and deletes the profile held in
 * selectedProfile. initialization chooses the starting tab and may hand off to the help screen on
 * first run. Otherwise it builds the pager and shows at most one start-up prompt: a
 * conflicting-apps warning, an update notice, or one of the counter-driven share and remove-ads
 * prompts. Activation checks SMS and phone-state permissions, corrects the profile's start and end
 * days, saves the profile, and then either runs it now, schedules it or asks the user through a
 * dialog. Dialog buttons come back through doPositiveClick and doNegativeClick, keyed by dialog
 * id. selectedProfile must be set before turnProfile, activateProfile or openSetScreen run.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.screen.dialog.SetStatusDialog;
import com.zalneren.callsautoresponder.utils.MarketHandler;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Also receives status messages as a StatusHandler.ShowInfoInterface, but only between onStart and
 * onStop, while it is registered.
 */
public class SetProfile extends BaseActivity implements AdapterView.OnItemSelectedListener, StatusHandler.ShowInfoInterface {
	private static final String TAG = "SetProfile";
	
	/**
	 * Request code set on RemoveAddsDialog as its target request. onActivityResult uses it to tell
	 * that dialog's result apart from those of editor screens.
	 */
	public static final int REQUEST_CODE_REMOVE_ADDS_DIALOG = 11;
	/**
	 * Matches the permission request made in activateProfile with its answer in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST = 10;
	/**
	 * Intent extra that selects the tab to open. The codes used in this class are 1 to 4, the same
	 * codes openAddProfileScreen and getSetStatusScreenClass map to editor screens.
	 */
	public static final String STATUS_TYPE = "status_type";
	
	private DbHandler _dbHelper;

	private CheckBox _useAsHome;
	private View _useAsHomeView;

	protected Profile selectedProfile;

	/**
	 * Points at the live instance from initialization until onDestroy, so that the static
	 * refreshScreen can reach it. openAddProfileScreen starts its screen through this reference
	 * and does nothing while it is null.
	 */
	protected static SetProfile _activity;
	/**
	 * True when initialization finished the activity to show the help screen and never built the
	 * layout.
	 */
	protected boolean stopInitialization;
	/**
	 * Stays -1 until initialization reads the STATUS_TYPE extra.
	 */
	private int currentType = -1;
	/**
	 * In-memory copy of the "use_profiles_list_as_home" setting. It picks the toolbar icon and
	 * decides whether the home button finishes this screen.
	 */
	protected boolean useAsHome;

	/**
	 * Conflicting package names joined by ';'. onStart reports them while the string is non-empty,
	 * which happens only in an instance that showed the warning.
	 */
	private StringBuilder pkgsNames = new StringBuilder();
	private ViewPagerAdapter adapter;
	private ViewPager viewPager;

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	protected int getLayoutResId() {
		return R.layout.set_profile;
	}

	protected int getTitleStringRes() {
		return R.string.profiles_title;
	}

	@Override
	protected void initialization(Bundle savedInstanceState) {
		if (Log.IS_LOG) Log.i(TAG, "initialization");
		
		respondToInvitation(savedInstanceState);
		
		_activity = this;
		stopInitialization = false;
		_dbHelper = DbHandler.getInstance(this);
		
		// The default tab is the first enabled type in the order 1, 3, 2, 4, the same order in
		// which ViewPagerAdapter adds its pages. So with no extra the pager opens on its first
		// page. For example, with only sender and subscription enabled, defaultType is 2, which is
		// position 0. If no type is enabled it stays -1.
		int defaultType = -1;
		if (UiConst.getIsResponder(_context)) {
			defaultType = 1;
		} else if (UiConst.getHasKeywords(_context)) {
			defaultType = 3;
		} else if (UiConst.getIsSender(_context)) {
			defaultType = 2;
		}  else if (UiConst.getHasSubscription(_context)) {
			defaultType = 4;
		} 
		
		Intent intent = getIntent();
		currentType = intent.getIntExtra(STATUS_TYPE, defaultType);

		if (Log.IS_LOG) Log.i(TAG, "initialization currentType=" + currentType);
		
		// Runs at most once, because "first_run" is saved as false right away. The layout is never
		// set on this path, so viewPager stays null, and refresh skips its work because of that
		// null check.
		if (UiConst.needShowHelpScreenOnStart(_context) &&
				mSettings.getBooleanFromSettings("first_run", true)) {

			Intent showTutorial = new Intent(_context, Help.class);
			showTutorial.putExtra("first_start", true);
			
			startActivity(showTutorial);
			
			mSettings.saveInSettings("first_run", false, true);
			
			stopInitialization = true;
			finish();
			
		} else {
			setContentView(getLayoutResId());
			
			useAsHome = mSettings.getBooleanFromSettings("use_profiles_list_as_home", false);
			
			// The exit icon marks that home leaves the app's main list. clickOnHomeBtn makes the
			// same choice from useAsHome.
			initToolBar(getTitleStringRes(), useAsHome 
					? R.drawable.ic_exit_white : R.drawable.ic_home_white, true);
			
			TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
			viewPager = (ViewPager) findViewById(R.id.viewpager);
			setupViewPager(viewPager);
			tabLayout.setupWithViewPager(viewPager);
			
		    // When currentType has no page, for example -1 or a disabled type, getPositionByType
		    // falls back to 0.
		    int position = adapter.getPositionByType(currentType);
		    if (Log.IS_LOG) Log.i(TAG, "initialization currentType position=" + position);
		    viewPager.setCurrentItem(position);
			
			_useAsHome = (CheckBox) findViewById(R.id.use_as_home_cb);
			_useAsHomeView = findViewById(R.id.use_as_home_layout);
			
			// The checkbox appears when this screen is not already the app's first activity, or
			// when the setting is already on, so that the user can turn it off again. Each change
			// is saved at once and swaps the toolbar icon.
			if (!screenUsedAsMain() || useAsHome) {
				_useAsHome.setChecked(useAsHome);
				_useAsHome.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						SettingsHandler.getInstance(_context).saveInSettings(
								"use_profiles_list_as_home", isChecked, true);
						useAsHome = isChecked;
						
						changeToolBarHomeBtn(useAsHome ? R.drawable.ic_exit_white : R.drawable.ic_home_white);
					}
				});
			} else {
				_useAsHomeView.setVisibility(View.GONE);
			}
	
			// The conflicting-app check runs once per install, because "hamper_dlg" is saved as
			// true whether or not any apps were found. On that run initDialogs is skipped, so the
			// two start-up paths never both show a dialog.
			boolean appsChecked = mSettings.getBooleanFromSettings("hamper_dlg", false);
	
			if (Log.IS_LOG) Log.i(TAG, "appsChecked " + appsChecked);
	
			if (!appsChecked) {
				ArrayList<Integer> hamperIds = CallsAutoresponderApplication.checkInstalledApps(_context);
	
				// Each id in hamperIds indexes the two parallel resource arrays, pkgs and
				// messages, and must be within range of both.
				if (hamperIds != null && !hamperIds.isEmpty()) {
					Resources res = _context.getResources();
					String[] pkgs = res.getStringArray(R.array.hamper_app_pkgs);
					String[] messages = res.getStringArray(R.array.hamper_app_msgs);
					// Reset so that the packages found on this run are the only ones onStart
					// reports.
					pkgsNames = new StringBuilder();
	
					StringBuilder warningStrBuf = new StringBuilder();
					warningStrBuf.append(getString(R.string.hamper_app_desc));
	
					for (int i = 0; i < hamperIds.size(); i++) {
						if (Log.IS_LOG) Log.i(TAG, "next hamperIds " + appsChecked);
						int index = hamperIds.get(i);
						warningStrBuf.append(messages[index]);
						warningStrBuf.append("\n");
						pkgsNames.append(pkgs[index]);
						pkgsNames.append(";");
					}
	
					AlertDialogFragment.newInstance(DlgStatic.SHOW_WARNING_DLG, R.string.warning, 
							warningStrBuf.toString(), R.string.btn_cancel, 0)
						.show(getSupportFragmentManager(), "alertdialog");
				}
				
				mSettings.saveInSettings("hamper_dlg", true, true);
			} else if (savedInstanceState == null) {
				initDialogs();
			}
		}
	}

	private void setupViewPager(ViewPager viewPager) {
		if (Log.IS_LOG) Log.i(TAG, "setupViewPager");
		adapter = new ViewPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(adapter);
	}

	/**
	 * Compares the classes by their string forms. True means this profile list is the activity the
	 * app opens first.
	 */
	private boolean screenUsedAsMain() {
		String firstClassName = 
				CallsAutoresponderApplication.getFirstAppActivityClass(_context).toString();
		String activateClassName = 
				CallsAutoresponderApplication.getActivateProfileClass(_context).toString();
			
		return firstClassName.equals(activateClassName);
	}

	/**
	 * When this screen acts as home, home finishes it with result code -10 for the caller.
	 * Otherwise the base behaviour applies. Always reports the click as handled.
	 */
	@Override
	protected boolean clickOnHomeBtn() {
		if (screenUsedAsMain() || useAsHome) {
			setResult(-10);
			finish();
		} else {
			super.clickOnHomeBtn();
		}
		
		return true;
	}
	
	@Override
	protected void onResume() {
		if (Log.IS_LOG) Log.i(TAG, "onResume");
		super.onResume();
		// createProcess is inherited and cleared after each resume, so only resumes after the
		// first one refresh the pages.
		if(!createProcess) {
			refresh();
		}
		createProcess = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		registerDeepLinkReceiver();
		StatusHandler.addShowInfoInterface(this);
		
		// Sent on every start while pkgsNames holds packages, not only once.
		if (pkgsNames != null && !pkgsNames.toString().isEmpty()) {
			sendTrackEvent("warning_action", "menu_press", pkgsNames.toString());
		}
	}

	@Override
	protected void onStop() {
		unregisterDeepLinkReceiver();
		// Undoes onStart in reverse order, so showInfo is not called on a stopped activity.
		StatusHandler.removeShowInfoInterface();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if (Log.IS_LOG) Log.i(TAG, "onDestroy");
		selectedProfile = null;
		
		// Clearing the adapter empties and drops its lists. Together with the null viewPager and
		// _activity, this turns refresh and refreshScreen into no-ops afterwards.
		if (adapter != null) {
			adapter.clear();
			adapter = null;
		}
		viewPager = null;
		_activity = null;
		super.onDestroy();
	}

	/**
	 * Shows at most one prompt, in this priority: the pending update notice, which is cleared once
	 * shown, then the what's-new dialog, then the share screen when its counter comes due, then
	 * the remove-ads reminder. The share counter only advances while links are enabled.
	 */
	private void initDialogs() {
		if (mSettings.getBooleanFromSettings("need_update", false)) {
			AlertDialogFragment
					.newInstance(DlgStatic.NEED_UPDATE_DLG, R.string.update_dialog_title,
							R.string.update_dialog_main_message, R.string.btn_update, R.string.btn_later)
					.show(getSupportFragmentManager(), "alertdialog");
			mSettings.saveInSettings("need_update", false, true);
		} else {
			if (!showNewInVersionDlgIfNeed()) {
				if (UiConst.getShowLinks(_context) && initLinksDialogs(
						"count_share_us", 
						"done_share_us", 
						UiConst.COUNT_SHARE_US)) {
					
					startActivity(new Intent(_context, SupportUs.class));
				} else if (!mSettings.getBooleanFromSettings(
								"dont_show_remove_adds_reminder", 
								false)
						&& !UiConst.getIsAdsRemoved(_context)) {
					initRemoveAddsDialog();
				}
			}
		}
	}
	
	/**
	 * The remove-ads dialog has its own counter, so it appears only on some of the calls that
	 * reach it.
	 */
	protected void initRemoveAddsDialog() {
		if (initLinksDialogs("count_tell_a_thrend", 
				"done_tell_a_thrend", 
				UiConst.COUNT_TELL_A_THREND)) {
			
			RemoveAddsDialog dialogFrag = new RemoveAddsDialog();
			// Shown once the pager has added its pages, so that its target fragment is attached.
			// The result carries REQUEST_CODE_REMOVE_ADDS_DIALOG, which onActivityResult routes to
			// onRemoveAddsDialogClicked.
			viewPager.post(new Runnable() {
				@Override
				public void run() {
					dialogFrag.setTargetFragment(getCurrentFragment(), REQUEST_CODE_REMOVE_ADDS_DIALOG);
					dialogFrag.show(getSupportFragmentManager(), "remove_adds_dialog");
				}
			});
		}
	}
	
	/**
	 * Cycles a saved counter and reports true on the call that wraps it to 0. With maxCount 3,
	 * stored values go 1, 2, 3, then 0 with a true result, so one call in every four is true. With
	 * maxCount 0, every call is true. Once doneSetting is true, the method always returns false
	 * and leaves the counter alone.
	 */
	private boolean initLinksDialogs(String setting, String doneSetting, int maxCount) {
		boolean is_done = mSettings.getBooleanFromSettings(doneSetting, false);
		
		if (!is_done) {
			int count = mSettings.getIntFromSettings(setting, 0);
			
			if (Log.IS_LOG) Log.i(TAG, "initLinksDialogs count " + count + " setting " + setting + " maxCount " + maxCount);
			
			int nextCount = count + 1;
			
			if (count >= maxCount) {
				nextCount = 0;
			}
			mSettings.saveInSettings(setting, nextCount, true);
			
			return nextCount == 0;
		}		
		
		return false;
	}
	
	@Override
	public void onContextMenuClosed(Menu menu) {
		if (Log.IS_LOG) Log.i(TAG, "onContextMenuClosed");
		// The context menu belongs to the visible page, so its close is forwarded there before the
		// base handling.
		ProfileFragment profileFragment = getCurrentFragment();
		profileFragment.onContextMenuClosed(menu);
		super.onContextMenuClosed(menu);
	}
	
	/**
	 * Relies on the adapter's list order matching the pager positions, which holds because both
	 * use the same list.
	 */
	protected ProfileFragment getCurrentFragment() {
		int position = viewPager.getCurrentItem();
		return adapter.getItem(position);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (Log.IS_LOG) Log.i(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		
		// The remove-ads result is handled on its own and does not trigger reQuery.
		if (requestCode == REQUEST_CODE_REMOVE_ADDS_DIALOG) {
			onRemoveAddsDialogClicked(data);
		} else {
			// Request 3 comes from openSetScreen. If the editor returned data without
			// "profile_id", refreshProfile receives -1. Request 2, from openAddProfileScreen, only
			// reaches the RESULT_OK reload below.
			if (requestCode == 3 && data != null) {
				int profileId = data.getIntExtra("profile_id", -1);
				StatusHandler.refreshProfile(_context, profileId);
			}
	
			if (resultCode == RESULT_OK) {
				reQuery();
			}
		}
	}
	
	protected void onRemoveAddsDialogClicked(Intent data) {
		// data must be non-null. TYPE_UPGRADE_TO_PRO starts the remove.ads purchase; any other
		// value, including -1 for a missing extra, opens the invite flow.
		int type = data.getIntExtra(RemoveAddsDialog.TYPE, -1);
		if (Log.IS_LOG) Log.i(TAG, "onRemoveAddsDialogClicked type=" + type);
		if (type == RemoveAddsDialog.TYPE_UPGRADE_TO_PRO) {
			MenuData removeAdsData = mMenuTbl.getMenuData("remove.ads");
			runInAppBilling(removeAdsData);
			
		} else {
			onInviteClicked();
		}
	}

	protected void showSetStatusDialog() {
		new SetStatusDialog(_context, this)
				.show(getSupportFragmentManager(), "setstatusdialog");
	}

	/**
	 * Any failure to open the store is logged and swallowed, so the update dialog's button then
	 * does nothing visible.
	 */
	private void showMarket() {
		try {
			MarketHandler handler = new MarketHandler(_context);
			handler.openMarket();
		} catch (Exception e) {
			if (Log.IS_LOG) Log.e(TAG, "Error open market : " + e.getMessage(), e);
		}
	}

	/**
	 * Utils.getStartInString returns a code and fills durationBuf with the time until start. Code
	 * 0 gives the "activated and running" text, and code 1 gives "activated" followed by "will run
	 * in" and the duration. Any other code leaves the text empty, and showActivatedDialog then
	 * shows no dialog. Placeholders are filled by replacing "%s", not by String.format.
	 */
	private String buildActivatedStatusMessage(Profile profile) {
		String statusString = "";

		StringBuilder buf = new StringBuilder();
		StringBuilder durationBuf = new StringBuilder();
		int startIn = Utils.getStartInString(this, durationBuf, profile, false, 0L);
		 
		switch (startIn) {
			case 0:
				String runNowString = getString(R.string.status_activated_and_run);
				statusString = runNowString.replace("%s", selectedProfile.getStatus().getName());
				break;
			case 1:
				String durationStr = getString(R.string.status_will_run_in);
				String activatedStatus = getString(R.string.status_activated);
				buf.append(activatedStatus.replace("%s", profile.getStatus().getName()));
				buf.append(" ");
				buf.append(durationStr.replace("%s", durationBuf.toString()));
				statusString = buf.toString();
				break;
			default:
				break;
		}

		return statusString;
	}

	/**
	 * Refreshes every page, not only the visible one. Does nothing before the layout exists or
	 * after onDestroy.
	 */
	public void refresh() {
		if (viewPager != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				ProfileFragment profileFragment = adapter.getItem(i);
				if (profileFragment != null) {
					profileFragment.refresh();
				}
			}
		}
	}

	@Override
	protected void reQuery() {
		refresh();
	}

	/**
	 * Type codes match getSetStatusScreenClass. The editor is started with request code 2, which
	 * onActivityResult answers with a reload on RESULT_OK.
	 */
	protected void openAddProfileScreen(int type) {
		Class addProfileClass = null;
		switch (type) {
			case 1:
				addProfileClass = CallsAutoresponderApplication.getSetResponderStatusClass(_context);
				break;
			case 2:
				addProfileClass = CallsAutoresponderApplication.getSetSenderStatusClass(_context);
				break;
			case 3:
				addProfileClass = CallsAutoresponderApplication.getSetKeywordResponderStatusClass(_context);
				break;
			case 4:
				addProfileClass = CallsAutoresponderApplication.getSetSubscriptionMessageClass(_context);
				break;
		}

		if (Log.IS_LOG) Log.i(TAG, "openAddProfileScreen addProfileClass=" + addProfileClass.getName());
		
		if (addProfileClass != null && _activity != null) {
			Intent intent = new Intent(_context, addProfileClass);
			_activity.startActivityForResult(intent, 2);
		}
	}

	/**
	 * Lets code without a reference to this activity reload its pages. Does nothing when no
	 * instance is alive.
	 */
	public static void refreshScreen() {
		if (_activity != null) {
			_activity.refresh();
		}
	}

	@Override
	protected boolean isDeleteAvailable() {
		return true;
	}

	@Override
	protected ArrayList<Long> getSelectedAllIds() {
		// The type of the tab shown now.
		return DbHandler.getInstance(_context)
				.getProfilersTbl().getAllNotWorkingProfilersIds(
						getCurrentFragment().getStatusType(), false);
	}

	/**
	 * deleteList is inherited from the base activity and holds the ids chosen in delete mode.
	 */
	@Override
	protected boolean processDelete() {
		if (Log.IS_LOG) Log.i(TAG, "processDelete");
		
		DbHandler.getInstance(_context).getProfilersTbl()
				.deleteProfilesArr(deleteList);

		return true;
	}

	@Override
	protected void checkDeleteItem(int position, boolean isChecked) {
		ProfileFragment profileFragment = getCurrentFragment();
		profileFragment.checkDeleteItem(position, isChecked);
	}

	/**
	 * Hides the use-as-home row while delete mode is on and shows it again when delete mode ends.
	 */
	@Override
	protected void onTurnDeleteMode(boolean toOn) {
		if (toOn) {
			_useAsHomeView.setVisibility(View.GONE);
		} else {
			_useAsHomeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * PERMISSION_REQUEST comes from activateProfile. Both permissions are checked again, because
	 * only the missing ones were requested and grantResults may cover just one. An empty
	 * grantResults, which happens when the request is cancelled, does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (Log.IS_LOG) Log.i(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
		switch (requestCode) {
		case PERMISSION_REQUEST:
			if (grantResults.length > 0) {
				boolean hasPermSMS = ContextCompat
						.checkSelfPermission(_context, Manifest.permission.SEND_SMS)
						== PackageManager.PERMISSION_GRANTED;

				boolean hasPermState = ContextCompat
						.checkSelfPermission(_context,
								Manifest.permission.READ_PHONE_STATE)
						== PackageManager.PERMISSION_GRANTED;

				if (hasPermSMS && hasPermState) {
					new Handler().postDelayed(new Runnable() {
						public void run() {
							activateProfile();
						}
					}, 200);
				} else {
					refresh();
					Snackbar
							.make(findViewById(android.R.id.content),
									R.string.read_contacts_denied,
									Snackbar.LENGTH_SHORT)
							.show();
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
	}

	/**
	 * Returns false when no profile is selected, when permissions had to be requested, or when a
	 * one-time responder's start is already past. It returns true in every other case, including
	 * when the sender past-start dialog still awaits the user. Only the missing permissions are
	 * requested, and onRequestPermissionsResult calls this method again once both are granted.
	 */
	public synchronized boolean activateProfile() {
		if (selectedProfile == null) {
			return false;
		}

		boolean hasPermSMS = ContextCompat
				.checkSelfPermission(_context, Manifest.permission.SEND_SMS)
				== PackageManager.PERMISSION_GRANTED;

		boolean hasPermState = ContextCompat
				.checkSelfPermission(_context,
						Manifest.permission.READ_PHONE_STATE)
				== PackageManager.PERMISSION_GRANTED;

		if (!(hasPermSMS && hasPermState)) {
			String[] permissions = !hasPermSMS && !hasPermState ? new String[] {
					Manifest.permission.SEND_SMS,
					Manifest.permission.READ_PHONE_STATE } : !hasPermSMS ? new String[] { Manifest.permission.SEND_SMS }
					: new String[] { Manifest.permission.READ_PHONE_STATE };
			ActivityCompat.requestPermissions(mActivity, permissions,
					PERMISSION_REQUEST);
			return false;
		}

		if (Log.IS_LOG) Log.i(TAG, "activateProfile id=" + selectedProfile.getId() + " " + selectedProfile.descString());
		
		int[] startTime = selectedProfile.getStartTimeArr();
		int[] startDayArr = selectedProfile.getStartDateArr();

		int statusType = selectedProfile.getStatus().getType();

		// Default profiles skip all date correction and run at once.
		if (selectedProfile.getIsDefault()) {
			_dbHelper.getProfilersTbl().setActive(selectedProfile.getId(), true);
			StatusHandler.activateProfile(_context, selectedProfile.getId());
			showActivatedAndRunDialog();
		} else {
			boolean saveIt = false;
			
			if (Log.IS_LOG) Log.i(TAG, "Looking for correct dates.");

			// The copy has its dates cleared, so the corrected start and end days are computed
			// from the current time rather than from stored dates. selectedProfile itself stays
			// untouched until the steps below.
			Profile tmpProfile = new Profile(selectedProfile);
			
			tmpProfile.setStartDate(null);
			tmpProfile.setEndDate(null);
			
			long[] correctStartEndDays = Utils.getCorrectStartAndEndStatusDay(tmpProfile, System.currentTimeMillis());

			// A missing start day is filled from the computed start and saved at once, so that
			// startDayArr is non-null for getDate below.
			if (startDayArr == null) {
				if (Log.IS_LOG) Log.i(TAG, "startDayArr is null. Set correct Start date.");
				Utils.setStartDayToProfile(selectedProfile, correctStartEndDays[0]);
				_dbHelper.getProfilersTbl().save(_context, selectedProfile);
				startDayArr = selectedProfile.getStartDateArr();
			}

			int[] endTime = selectedProfile.getEndTimeArr();
			// The computed end day is used only when the profile stores none. It is used for the
			// comparison and is not written back here.
			int[] endDayArr = selectedProfile.getEndDateArr() != null ? selectedProfile
					.getEndDateArr() : Utils
					.getDateArr(correctStartEndDays[1]);

			Date startTimeAndDate = Utils.getDate(startTime[0], startTime[1],
					startDayArr[0], startDayArr[1], startDayArr[2]);
			long now = System.currentTimeMillis();

			if (Log.IS_LOG) Log.i(TAG, "startTimeAndDate=" + startTimeAndDate.toString());
			if (Log.IS_LOG) Log.i(TAG, "now=" + new Date(now).toString());
			
			// Sender type 1 lets Utils.correctEndDay adjust the end day. Type 2 takes the computed
			// start day when it is positive, and takes the computed end day only when no repeat of
			// any kind is set.
			if (selectedProfile.getSenderType() == 1) {
				if (Utils.correctEndDay(selectedProfile)) {
					saveIt = true;
				}
			} else if (selectedProfile.getSenderType() == 2) {
				if (Log.IS_LOG) Log.i(TAG, "setStartAndEnd to SENDER_TYPE_REPEAT responder start=" 
						+ new Date(correctStartEndDays[0]).toString() + " end=" + new Date(correctStartEndDays[1]).toString());
				if (correctStartEndDays[0] > 0) {
					Utils.setStartDayToProfile(selectedProfile, correctStartEndDays[0]);
					saveIt = true;
				}
				
				if (!selectedProfile.hasRepeat() && !selectedProfile.getRepeateWeekly() 
						&& !selectedProfile.getRepeatMonthly() && !selectedProfile.getRepeatYearly()) {
					Utils.setEndDayToProfile(selectedProfile, correctStartEndDays[1]);
					saveIt = true;
				}
			}
			
			if (Log.IS_LOG) Log.i(TAG, "saveIt=" + saveIt);
			
			if (saveIt) {
				_dbHelper.getProfilersTbl().save(_context, selectedProfile);
			}
			
			// Sender statuses: a start at the current moment runs at once. A start in the past
			// shows SENDER_TIME_IN_PAST_DIALOG, whose OK activates the profile at once; otherwise it
			// stays inactive. A future start activates it for later.
			if (statusType == 2 || statusType == 4) {
				if (Utils.isNow(selectedProfile.getStartTimeStr(), selectedProfile.getStartTimeMillis(), now)) {
					if (Log.IS_LOG) Log.i(TAG, "sender now = start -> run now");
					_dbHelper.getProfilersTbl().setActive(
							selectedProfile.getId(), true);
					StatusHandler.activateProfile(_context,
							selectedProfile.getId());
					showActivatedAndRunDialog();
				} else if (selectedProfile.getStartTimeMillis() < now) {
					String msg = getString(R.string.sender_status_in_past);
					msg = msg.replace("%s", selectedProfile.getStatus()
							.getName());
					AlertDialogFragment.newInstance(
							DlgStatic.SENDER_TIME_IN_PAST_DIALOG, R.string.warning,
							msg, R.string.btn_ok, R.string.btn_cancel).show(
							getSupportFragmentManager(), "alertdialog");
				} else {
					_dbHelper.getProfilersTbl().setActive(
							selectedProfile.getId(), true);
					StatusHandler.activateProfile(_context,
							selectedProfile.getId());
					showActivatedDialog();
				}
			} else if (statusType == 1
					|| statusType == 3) {
				// Responder types compare the current time with a window. Sender type 1 uses the
				// profile's own start time, and other sender types use the computed start day.
				Date endTimeAndDate = Utils.getDate(endTime[0], endTime[1],
						endDayArr[0], endDayArr[1], endDayArr[2]);
				
				long startMillis;
				
				if (selectedProfile.getSenderType() == 1) {
					startMillis = selectedProfile.getStartTimeMillis();
				} else {
					startMillis = correctStartEndDays[0];
				}

				if (Utils.isRunNow(selectedProfile.getStartTimeStr(),
						selectedProfile.getEndTimeStr(), startMillis,
						endTimeAndDate.getTime(), now)) {
					if (Log.IS_LOG) Log.i(TAG, "responder now = start -> run now");
					_dbHelper.getProfilersTbl().setActive(
							selectedProfile.getId(), true);
					StatusHandler.activateProfile(_context,
							selectedProfile.getId());
					showActivatedAndRunDialog();
				} else if (startTimeAndDate.getTime() < now) {
					if (selectedProfile.getSenderType() == 2) {
						startProfileInFeature(getResponderNextDay());
						showActivatedDialog();
					} else {
						if (selectedProfile != null
								&& selectedProfile.getStatus() != null) {
							AlertDialogFragment.newInstance(
									DlgStatic.STATUS_RESPONDER_IN_PAST_DLG,
									R.string.warning,
									R.string.responder_activated_in_past,
									R.string.btn_ok, R.string.btn_cancel).show(
									getSupportFragmentManager(), "alertdialog");
						}
						return false;
					}
				} else {
					_dbHelper.getProfilersTbl().setActive(
							selectedProfile.getId(), true);
					StatusHandler.activateProfile(_context,
							selectedProfile.getId());
					showActivatedDialog();
				}
			}
		}
		return true;
	}

	@Override
	protected void doPositiveClick(int id) {
		if (Log.IS_LOG) Log.i(TAG, "doPositiveClick id=" + id);
		
		// The past-start warning's positive button opens the editor.
		switch (id) {
			case DlgStatic.STATUS_RESPONDER_IN_PAST_DLG:
				openSetScreen();
				break;
			// Activates without checking the time again, then reloads the pages.
			case DlgStatic.SENDER_TIME_IN_PAST_DIALOG:
				_dbHelper.getProfilersTbl().setActive(selectedProfile.getId(), true);
				StatusHandler.activateProfile(_context, selectedProfile.getId());
				refresh();
				break;
			case DlgStatic.NEED_UPDATE_DLG:
				showMarket();
				break;
			default:
				super.doPositiveClick(id);
				break;
		}
	}

	/**
	 * Reads selectedProfile, which must be non-null here.
	 */
	protected void openSetScreen() {
		if (Log.IS_LOG) Log.i(TAG, "openSetScreen");
		
		int id = selectedProfile.getId();
		Status status = selectedProfile.getStatus();

		openSetScreen(status.getType(), id, status.getId());
	}

	/**
	 * Does nothing for a type with no editor. The editor gets "profile_id" and "status_id" and
	 * answers with request code 3, which onActivityResult uses to refresh that profile.
	 */
	protected void openSetScreen(int type, int id, int statusId) {
		Class setStatusScreen = getSetStatusScreenClass(type);

		if (setStatusScreen != null) {
			if (Log.IS_LOG) Log.i(TAG, "openSetScreen id=" + id);
			Intent intent = new Intent(_context, setStatusScreen);
			intent.putExtra("profile_id", id);
			intent.putExtra("status_id", statusId);

			startActivityForResult(intent, 3);
		}
	}

	/**
	 * Returns null for any type outside 1 to 4.
	 */
	protected Class getSetStatusScreenClass(int type) {
		return type == 1 ? CallsAutoresponderApplication
				.getSetResponderStatusClass(_context)
				: type == 2 ? CallsAutoresponderApplication
						.getSetSenderStatusClass(_context)
						: type == 3 ? CallsAutoresponderApplication
								.getSetKeywordResponderStatusClass(_context)
								: type == 4 ? CallsAutoresponderApplication
										.getSetSubscriptionMessageClass(_context)
										: null;
	}

	@Override
	protected void doNegativeClick(int id) {
		if (Log.IS_LOG) Log.i(TAG, "doNegativeClick id=" + id);
		
		switch (id) {
			// Declining either past-start warning leaves the profile inactive. refresh reloads the
			// pages from stored data.
			case DlgStatic.SENDER_TIME_IN_PAST_DIALOG:
			case DlgStatic.STATUS_RESPONDER_IN_PAST_DLG:
				refresh();
				break;
			default:
				super.doNegativeClick(id);
				break;
		}
	}

	/**
	 * Fills "%s" in the template with the status name by plain replacement.
	 */
	private void showActivatedAndRunDialog() {
		String msg = getString(R.string.status_activated_and_run);
		msg = msg.replace("%s", selectedProfile.getStatus().getName());
		AlertDialogFragment.newInstance(DlgStatic.STATUS_ACTIVATED_AND_RUN_DLG,
				R.string.warning, msg, R.string.btn_ok, 0).show(
				getSupportFragmentManager(), "alertdialog");
	}

	private void showActivatedDialog() {
		String msg = buildActivatedStatusMessage(selectedProfile);

		if (!TextUtils.isEmpty(msg)) {
			AlertDialogFragment.newInstance(DlgStatic.STATUS_ACTIVATED_DLG,
					R.string.warning, msg, R.string.btn_ok, 0).show(
					getSupportFragmentManager(), "alertdialog");
		}
	}

	/**
	 * Does nothing and returns true when the profile is already in the requested state. Turning it
	 * off clears the start date for type-1 statuses and for sender type 2, always clears the end
	 * date, and removes the profile from StatusHandler. Turning it on returns the result of
	 * activateProfile, unless the set-status dialog is shown instead.
	 */
	protected boolean turnProfile(boolean active) {
		if (Log.IS_LOG) Log.i(TAG, "turnProfile active=" + active + " selectedProfile.getIsActive=" + selectedProfile.getIsActive());
		
		if (selectedProfile.getIsActive() != active) {
			if (!active) {
				if (Log.IS_LOG) Log.i(TAG, "turn status OFF id=" + selectedProfile.getId());
				
				if (selectedProfile.getStatus().getType() == 1
						|| selectedProfile.getSenderType() == 2) {
					selectedProfile.setStartDate(null);
				}
				
				selectedProfile.setEndDate(null);

				StatusHandler.removeProfile(_context, selectedProfile.getId());
				
				if (!isFinishing()) {
					String msg = getString(R.string.status_deactivated);
					msg = msg.replace("%s", selectedProfile.getStatus().getName());
					BaseActivity.AlertDialogFragment.newInstance(DlgStatic.STATUS_DEACTIVATED_DIALOG, R.string.warning,
							msg, R.string.btn_close,
							0).show(getSupportFragmentManager(), "alertdialog");
				}
			} else {
				if (Log.IS_LOG) Log.i(TAG, "process turn status ON id=" + selectedProfile.getId());
				
				boolean silentOn = mSettings.getBooleanFromSettings("silent_on_status", 
						true);
				boolean dontRemin = mSettings.getBooleanFromSettings(
						"dont_show_set_status_reminder", 
						false);

				if (Log.IS_LOG) Log.i(TAG, "Show Dialog props : silentOn " + silentOn + " dontRemin " + dontRemin);
				
				// Type-1 statuses show SetStatusDialog first while "silent_on_status" is on, which
				// is the default, and the reminder has not been turned off. In that case this
				// method returns true without activating the profile.
				if (selectedProfile.getStatus().getType() == 1 && silentOn
						&& !dontRemin) {
					if (!isFinishing()) {
						showSetStatusDialog();
					}
				} else {
					return activateProfile();
				}
			}
		}
		return true;
	}

	/**
	 * Only nextTime[0] is stored. nextTime[1] appears only in the log.
	 */
	protected void startProfileInFeature(long[] nextTime) {
		if (Log.IS_LOG) Log.i(TAG, "startProfileInFeature nextTimeStart=" + new Date(nextTime[0]).toString() 
				+ " nextTimeEnd=" + new Date(nextTime[1]).toString());
		
		Utils.setStartDayToProfile(selectedProfile, nextTime[0]);
		
		// The start date is saved before the profile is marked active and handed to StatusHandler,
		// in that order.
		_dbHelper.getProfilersTbl().save(_context, selectedProfile);
		_dbHelper.getProfilersTbl().setActive(selectedProfile.getId(), true);

		StatusHandler.activateProfile(_context, selectedProfile.getId());

		refresh();
	}

	/**
	 * Clears the dates on a copy, as activateProfile does, so the result is the next start and end
	 * days counted from now. Index 0 is the start and index 1 is the end.
	 */
	protected long[] getResponderNextDay() {
		Profile tmpProfile = new Profile(selectedProfile);

		tmpProfile.setStartDate(null);
		tmpProfile.setEndDate(null);
		
		long[] startEndDays = Utils.getCorrectStartAndEndStatusDay(tmpProfile,
				System.currentTimeMillis());

		if (Log.IS_LOG) Log.i(TAG, "getResponderNextDay start=" + new Date(startEndDays[0]).toString() + " end=" + 
				new Date(startEndDays[1]).toString());
		
		return startEndDays;
	}
	
	/**
	 * Keeps three parallel lists where one index describes one page: fragment, title and type
	 * code. Pages are created once in the constructor, so getItem returns the same fragment
	 * instances, and refresh and getCurrentFragment reach the pages the pager shows.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
		private List<ProfileFragment> mFragmentList = new ArrayList<ProfileFragment>();
		private List<String> mFragmentTitleList = new ArrayList<String>();
		private List<Integer> mTypeList = new ArrayList<Integer>();
		
		public ViewPagerAdapter(FragmentManager manager) {
			super(manager);
			
			// Page order is responder (1), keyword (3), sender (2), subscription (4).
			// initialization's default type follows the same order.
			if (UiConst.getIsResponder(_context)) {
				mFragmentList.add(ProfileFragment.getInstance(1, R.string.add_responder_profile));
				mFragmentTitleList.add(getString(R.string.responder_profile));
				mTypeList.add(1);
			}
			
			if (UiConst.getHasKeywords(_context)) {
				mFragmentList.add(ProfileFragment.getInstance(3, R.string.add_keyword_profile));
				mFragmentTitleList.add(getString(R.string.keyword_responder_profile));
				mTypeList.add(3);
			}
			
			if (UiConst.getIsSender(_context)) {
				mFragmentList.add(ProfileFragment.getInstance(2, R.string.add_sender_profile));
				mFragmentTitleList.add(getString(R.string.sender_profile));
				mTypeList.add(2);
			}
			
			if (UiConst.getHasSubscription(_context)) {
				mFragmentList.add(ProfileFragment.getInstance(4, R.string.add_responder_profile));
				mFragmentTitleList.add(getString(R.string.subscription_message_profile));
				mTypeList.add(4);
			}
		}

		@Override
		public ProfileFragment getItem(int position) {
			return mFragmentList != null ? mFragmentList.get(position) : null;
		}

		@Override
		public int getCount() {
			return mFragmentList != null ? mFragmentList.size() : 0;
		}

		public void addFrag(ProfileFragment fragment, String title) {
			if (mFragmentList != null && mFragmentTitleList != null) {
				mFragmentList.add(fragment);
				mFragmentTitleList.add(title);
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mFragmentTitleList != null ? mFragmentTitleList.get(position) : "";
		}
		
		/**
		 * Returns the first page with the given type, or 0 when there is none. Each Integer from
		 * the list is unboxed before the comparison with type.
		 */
		public int getPositionByType(int type) {
			for (int i = 0; mTypeList != null && i < mTypeList.size(); i++) {
				Integer nextType = mTypeList.get(i);
				if (nextType == type) {
					return i;
				}
			}
			
			return 0;
		}

		/**
		 * After this call the lists are null, so getItem returns null and getCount returns 0.
		 */
		public void clear() {
			mFragmentList.clear();
			mFragmentTitleList.clear();
			mFragmentList = null;
			mFragmentTitleList = null;
		}
	}

	/**
	 * Shows text pushed by StatusHandler, which can reach this activity only while it is
	 * registered between onStart and onStop.
	 */
	@Override
	public void showInfo(String info) {
		Snackbar.make(findViewById(android.R.id.content), info,
				Snackbar.LENGTH_SHORT).show();
	}
	

}
