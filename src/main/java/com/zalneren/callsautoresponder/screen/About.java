package com.zalneren.callsautoresponder.screen;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

/**
 * About app screen.
 */
public class About extends BaseActivity {
	/**
	 * Tapping the version number seven times turns on debug mode, which sends logs to the server.
	 * After the third tap a snackbar counts down the remaining taps.
	 */
	private static final String TAG = "About";

	/**
	 * Number of taps on the version number that opens the start debug mode dialog.
	 */
	static final int TAPS_TO_START_DEBUG = 7;

	/**
	 * Time in milliseconds after the last tap on the version number when the tap countdown is reset.
	 */
	static final long TAP_WAIT_TIME = 4000;

	private TextView versionNumber;

	private String aboutUrl = null;
	private Button btn_cancel;
	private Button btn_visit_web;

	private Handler handler;
	private int mDevHitCountdown;
	private long mDevHitLastTime;

	private Snackbar mDevHitSnackbar;

	/**
	 * Init About view in layout file.
	 * 
	 * @param savedInstanceState - previous state
	 * 
	 */
	@Override
	protected void initialization(Bundle savedInstanceState) {
		handler = new Handler();
		// The countdown is set here, so each new instance of the screen starts from the full tap
		// count.
		mDevHitCountdown = TAPS_TO_START_DEBUG;
		setContentView(R.layout.about);
		if (Log.IS_LOG) {
			Log.i(TAG, "initialization About");
		}
		initToolBar(R.string.app_label, R.drawable.ic_home_white, false);

		versionNumber = (TextView) findViewById(R.id.about_version_number);
		versionNumber.setText(CallsAutoresponderApplication.getVersion(this));

		aboutUrl = getResources().getString(R.string.about_url);

		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_visit_web = (Button) findViewById(R.id.btn_visit_web);

		// The web link button is hidden entirely when links are turned off. Its listener is still
		// attached but can never fire.
		if (!UiConst.getShowLinks(_context)) {
			btn_visit_web.setVisibility(View.GONE);
		}

		initStartDebugListener();
		initButtonListeners();
	}

	private void initStartDebugListener() {
		versionNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			/**
			 * Counts taps on the version number and shows the start debug mode dialog after TAPS_TO_START_DEBUG taps.
			 * The countdown is reset if no tap follows within TAP_WAIT_TIME.
			 *
			 */
			public void onClick(View v) {
				// Once server logging is on, taps only show the "already on" message and leave the
				// countdown untouched.
				if (UiConst.getSendServerLog(_context)) {
					showAlreadyDebugToast();
					return;
				}
				if (Log.IS_LOG) {
					Log.i(TAG, "click on version number mDevHitCountdown=" + mDevHitCountdown);
				}
				// Decrement countdown
				if (mDevHitCountdown > 0) {
					mDevHitCountdown--;

					// At zero the dialog opens and the countdown stays at zero, so further taps do
					// nothing until a pending delayed check resets it.
					if (mDevHitCountdown == 0) {
						if (mDevHitSnackbar != null) {
							mDevHitSnackbar.dismiss();
						}
						showStartDebugModeDialog();
					} else if (mDevHitCountdown > 0 && mDevHitCountdown < 5) {
						// Count down partial timeout first time
						mDevHitLastTime = System.currentTimeMillis();

						// Taps 1 and 2 (countdown 6 and 5) show nothing and post no timeout. Taps
						// 3 to 6 (countdown 4 down to 1) each post a check. The check resets the
						// count only if no later tap has moved mDevHitLastTime within
						// TAP_WAIT_TIME.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (System.currentTimeMillis() > mDevHitLastTime + TAP_WAIT_TIME) {
									// 7 matches TAPS_TO_START_DEBUG, so the whole tap sequence has
									// to be repeated.
									mDevHitCountdown = 7;
									if (mDevHitSnackbar != null) {
										mDevHitSnackbar.dismiss();
									}

									// Secret code timeout!
									if (Log.IS_LOG) {
										Log.i(TAG, "Break turn debug On process.");
									}
								}
							}
						}, TAP_WAIT_TIME);

						// The previous snackbar is dismissed first so countdown messages replace
						// each other instead of queueing.
						if (mDevHitSnackbar != null) {
							mDevHitSnackbar.dismiss();
						}
						String toastText = _context.getResources().getString(R.string.show_debug_countdown);
						// A literal "%s" in the resource is replaced directly, not through
						// String.format.
						toastText = toastText.replace("%s", String.valueOf(mDevHitCountdown));
						mDevHitSnackbar = Snackbar.make(findViewById(android.R.id.content), toastText,
								Snackbar.LENGTH_SHORT);
						mDevHitSnackbar.show();
					}
				} else if (mDevHitCountdown < 0) {
					showAlreadyDebugToast();
				}
			}
		});
	}

	/**
	 * Init About view buttons listeners.
	 * 
	 */
	private void initButtonListeners() {
		btn_cancel.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				About.this.finish();
			}
		});

		btn_visit_web.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// An empty URL makes the button do nothing. When no app can open the link, the
				// failure is only logged.
				if (!TextUtils.isEmpty(aboutUrl)) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aboutUrl));
						About.this.startActivity(intent);
					} catch (ActivityNotFoundException anfe) {
						if (Log.IS_LOG) {
							Log.e(TAG, "btn_visit_web.onClick ActivityNotFoundException=" + anfe.getMessage(), anfe);
						}
					}
				}
			}
		});
	}

	/**
	 * Shows dialog for start debugging mode.
	 */
	private void showStartDebugModeDialog() {
		LayoutInflater inflater = getLayoutInflater();
		View dialoglayout = inflater.inflate(R.layout.start_debug_mode, null);
		final EditText userNameEdit = (EditText) dialoglayout.findViewById(R.id.debug_user_name);
		final EditText userEmailEdit = (EditText) dialoglayout.findViewById(R.id.debug_user_email);
		final EditText bugDescriptionEdit = (EditText) dialoglayout.findViewById(R.id.bug_description);
		final CheckBox sendByWiFiCB = (CheckBox) dialoglayout.findViewById(R.id.log_on_wifi);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.debug_on_title);
		builder.setView(dialoglayout);
		// Back and outside touches do not close the dialog; only the OK and Cancel buttons do.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String userName = userNameEdit.getText().toString();
				String userEmail = userEmailEdit.getText().toString();
				String bugDescription = bugDescriptionEdit.getText().toString();
				if (Log.IS_LOG) {
					Log.i(TAG, "start Debug Mode userName=" + userName + " userEmail=" + userEmail + " bugDescription="
							+ bugDescription);
				}

				// Name, email and description are all required. Otherwise the missing-data dialog is
				// shown, and closing it reopens this dialog with empty fields because a fresh
				// layout is inflated.
				if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userEmail)
						&& !TextUtils.isEmpty(bugDescription)) {

					// add part of timestamp to name to differentiate
					// users by name
					String time = String.valueOf(System.currentTimeMillis());
					// The last five digits of the current millis are appended. For example, "ann"
					// at 1700000012345 becomes "ann12345". The suffix repeats every 100 seconds.
					time = time.substring(time.length() - 5, time.length());
					userName = userName + time;

					// send reports to server
					mSettings.saveInSettings("send_server_log", true, false);
					// set user name for report to server
					mSettings.saveInSettings("debug_user_name", userName, false);

					mSettings.saveInSettings("hamper_dlg", false, false);
					mSettings.saveInSettings("send_log_by_wifi", sendByWiFiCB.isChecked(), true);
					mSettings.saveInSettings("debug_mode_start_time", System.currentTimeMillis(), true);

					// reinitialize log
					Log.init(About.this);

					// send debug info message
					StringBuilder debugInfo = new StringBuilder();
					debugInfo.append("appVersion=").append(CallsAutoresponderApplication.getVersion(_context))
							.append(" ");
					debugInfo.append("userName=").append(userName).append(" ");
					debugInfo.append("userEmail=").append(userEmail).append(" ");
					debugInfo.append("bugDescription=").append(bugDescription).append(" ");
					Log.i("Start Debug Mode", debugInfo.toString());
					// send bug report
					ServerRequestService.sendMessageToServer(_context, "bug",
							debugInfo.toString());

					if (mDevHitSnackbar != null) {
						mDevHitSnackbar.dismiss();
					}
					mDevHitSnackbar = Snackbar.make(findViewById(android.R.id.content),
							R.string.debug_turned_on, Snackbar.LENGTH_SHORT);
					mDevHitSnackbar.show();
				} else {
					// show error dialog to input data
					AlertDialogFragment.newInstance(DlgStatic.DLG_MISSING_DATA, R.string.error, R.string.missing_debug_data, 0,
							R.string.btn_close).show(getSupportFragmentManager(), "alertdialog");
				}
			}
		});
		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (Log.IS_LOG) {
					Log.i(TAG, "on Button cancel push");
				}
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (Log.IS_LOG) {
					Log.i(TAG, "cancel dialog");
				}
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Shows the start debugging mode dialog again after the missing data error dialog is closed.
	 *
	 * @param id dialog id
	 */
	@Override
	protected void doNegativeClick(int id) {
		// The missing-data error dialog is shown from the OK button of the start debug dialog.
		switch (id) {
		case DlgStatic.DLG_MISSING_DATA:
			showStartDebugModeDialog();
			break;
		default:
			super.doNegativeClick(id);
		}
	}

	/**
	 * Shows message that debugging mode is already on.
	 *
	 */
	private void showAlreadyDebugToast() {
		if (mDevHitSnackbar != null) {
			mDevHitSnackbar.dismiss();
		}
		// Any countdown or status snackbar still showing is replaced by this one.
		mDevHitSnackbar = Snackbar.make(findViewById(android.R.id.content), R.string.show_debug_already,
				Snackbar.LENGTH_SHORT);
		mDevHitSnackbar.show();
	}
}
