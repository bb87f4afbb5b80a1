/*
 * Drives the status screens end to end under Robolectric. A responder status gets a time range
 * through its time pickers and is saved, the profiles screen that opens next activates the new
 * profile, and StatusHandler then runs it with an alarm at the range's end. A second test follows
 * an empty status list into the editor. Each step reads its outcome from what the framework
 * recorded, such as the next started activity or service, the latest dialog and the scheduled
 * alarms, so the order of clicks and looper idles matters.
 */
package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.LifecycleTestSupport;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.utils.Utils;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SetResponderStatusTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Opens the time picker behind the button, sets only the hour and minute of the given time and
	 * confirms; the date part of the time never reaches the screen.
	 */
	private void pickTime(SetStatus screen, int buttonId, Calendar time) {
		screen.findViewById(buttonId).performClick();
		TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Wraps the epoch millis from minutesFromNow in a Calendar, so at(-60) is one hour ago and
	 * at(120) is two hours ahead.
	 */
	private static Calendar at(int minutes) {
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(LifecycleTestSupport.minutesFromNow(minutes));
		return time;
	}

	/**
	 * The seeded responder status gets the range now-1h to now+2h and is saved; the profiles screen
	 * opens on the new profile, whose switch (after the silence reminder) activates it, and
	 * StatusHandler makes it the running responder until its end alarm.
	 */
	@Test
	public void timeRangeIsSavedAndTheProfileActivated() throws Exception {
		SettingsHandler.getInstance(app).saveInSettings("first_run", false, true);
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
		SetResponderStatus editor = Robolectric.buildActivity(SetResponderStatus.class).setup().get();
		// Runs work posted up to 300 ms after setup before the pickers are used.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

		Calendar from = at(-60);
		Calendar to = at(120);
		pickTime(editor, R.id.from_time, from);
		pickTime(editor, R.id.to_time, to);
		// A range that began an hour ago reads as running now.
		assertEquals(app.getString(R.string.status_run_now),
				((TextView) editor.findViewById(R.id.start_time_description)).getText().toString());
		editor.findViewById(R.id.btn_save).performClick();

		// Saving starts SetProfile, whose profile_id extra names the profile just created; the
		// fallback of -1 makes the later lookups fail if the extra is missing.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(SetProfile.class.getName(), opened.getComponent().getClassName());
		int profileId = opened.getIntExtra("profile_id", -1);
		DbHandler db = DbHandler.getInstance(app);
		// The saved status gets its own profile rather than the default one.
		assertNotEquals(db.getProfilersTbl().getDefaultProfileId(), profileId);
		Profile saved = db.getProfile(profileId, false);
		// Times are stored as strings built from hour and minute only, the same fields that
		// pickTime set.
		assertEquals(Utils.getTimeString(from.get(Calendar.HOUR_OF_DAY), from.get(Calendar.MINUTE)),
				saved.getStartTimeStr());
		assertEquals(Utils.getTimeString(to.get(Calendar.HOUR_OF_DAY), to.get(Calendar.MINUTE)),
				saved.getEndTimeStr());
		// The save also starts StatusHandler with ACTION_REFRESH for the new profile.
		Intent refresh = shadowOf(app).getNextStartedService();
		assertEquals(StatusHandler.ACTION_REFRESH, refresh.getAction());
		assertEquals(profileId, refresh.getIntExtra("profile_id", -1));

		ActivityController<SetProfile> controller = Robolectric.buildActivity(SetProfile.class, opened).setup();
		SetProfile profiles = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) profiles.findViewById(R.id.profiles_list);
		// The new profile's row position is not fixed, so the loop walks the adapter until the
		// item id matches.
		int row = 0;
		while (list.getAdapter().getItemId(row) != profileId) {
			row++;
		}
		// Tapping the row's switch first shows the reminder dialog, which is found below by its
		// fragment tag; the profile is active only after that dialog's positive button is clicked.
		list.getAdapter().getView(row, null, list).findViewById(R.id.profile_on).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment reminder = (DialogFragment) profiles.getSupportFragmentManager()
				.findFragmentByTag("setstatusdialog");
		AlertDialog dialog = (AlertDialog) reminder.getDialog();
		((CheckBox) dialog.findViewById(R.id.dont_show_again)).setChecked(true);
		// With dont_show_again checked, confirming stores the flag that is read back below.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(SettingsHandler.getInstance(app).getBooleanFromSettings("dont_show_set_status_reminder", false));
		assertTrue(db.getProfile(profileId, false).getIsActive());
		// Runs the queued StatusHandler work, after which the activated profile must be the
		// current responder.
		LifecycleTestSupport.runStatusHandler(app);
		assertEquals(profileId, StatusHandler.getCurrentRespProfileId(app));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE));
		// The end alarm counts only if it triggers at exactly the millis of to; any other
		// scheduled alarm leaves the flag false.
		boolean endAlarm = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			endAlarm |= alarm.getTriggerAtMs() == to.getTimeInMillis();
		}
		assertTrue(endAlarm);
		// Drives SetProfile through the rest of its lifecycle so it does not outlive the test.
		controller.pause().stop().destroy();
	}

	/**
	 * With no status of its type the screen asks to add one: the tap on the empty list shows the
	 * dialog, whose button opens the status editor for a new status.
	 */
	@Test
	public void emptyStatusListLeadsToTheEditor() {
		SetSenderStatus screen = Robolectric.buildActivity(SetSenderStatus.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		// The sender type section starts hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.sender_type_data).getVisibility());
		screen.findViewById(R.id.statuses).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent editor = shadowOf(app).getNextStartedActivity();
		assertEquals(CallsAutoresponderApplication.getEditStatusClass(2).getName(),
				editor.getComponent().getClassName());
		// status_id -1 asks the editor for a new status; both lookup defaults differ from the
		// expected values, so a missing extra fails the check.
		assertEquals(-1, editor.getIntExtra("status_id", 0));
		assertEquals(2, editor.getIntExtra("status_type", 0));
	}
}
