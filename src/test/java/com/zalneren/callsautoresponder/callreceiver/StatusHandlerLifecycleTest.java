/*
 * Tests StatusHandler's life cycle: the start and end alarms of a timed responder, the restart
 * after boot, the stop when another responder app starts, the teardown of the service's threads
 * and the scheduling of a sender profile. Each test changes the shared DbHandler, then queues work
 * with a StatusHandler call or a broadcast. It then lets LifecycleTestSupport.runStatusHandler run
 * the queued intent before it checks the result. setUp sets the ring and notification volumes to 5
 * and 4, so the tests can tell a silenced phone (0) from one whose volumes were given back. Alarms
 * are found by their exact trigger time, so a test looks one up with the same value it saved on
 * the profile.
 */
package com.zalneren.callsautoresponder.callreceiver;

import static com.zalneren.callsautoresponder.callreceiver.LifecycleTestSupport.minutesFromNow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.screen.AlarmDialog;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StatusHandlerLifecycleTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private DbHandler db;
	private AudioManager audio;
	private ShadowAlarmManager alarms;
	private int statusId;

	@Before
	public void setUp() {
		// Every responder test builds its profile on the default profile's status, read once per
		// test.
		db = DbHandler.getInstance(app);
		statusId = db.getProfilersTbl().getDefaultProfileStatusId();
		audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// The two streams get different volumes, so a restore that swapped them or set both to one
		// value would fail the later checks.
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Returns the first scheduled alarm whose trigger time equals time exactly, or null if there
	 * is none; no tolerance is allowed.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarmAt(long time) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (alarm.getTriggerAtMs() == time) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * The order matters: the fired PendingIntent only reaches its receiver when the main looper is
	 * idled, and only then has the receiver queued the StatusHandler intent that runStatusHandler
	 * executes.
	 */
	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		LifecycleTestSupport.runStatusHandler(app);
	}

	/**
	 * A responder set for later gets its start and end alarms. Its start alarm makes it the running
	 * responder with the phone silenced; its end alarm turns it off, gives the volumes back and shows
	 * the alarm it asked for.
	 */
	@Test
	public void alarmsTurnTheResponderOnAndOffAndTheRingerFollows() throws Exception {
		// The end time is kept so that both the saved window and the later alarm lookup use the
		// same millisecond value.
		long end = minutesFromNow(120);
		Profile profile = LifecycleTestSupport.profile(app, statusId, 1, minutesFromNow(60), end);
		// The alarm flag is the reason the end of the window starts AlarmDialog; needSilent, saved
		// under the profile's id, is the reason the start mutes the phone.
		profile.setHasAlarm(true);
		profile.setIsActive(true);
		db.getProfilersTbl().save(app, profile);
		SettingsHandler.Data settings = new SettingsHandler.Data();
		settings.needSilent = true;
		db.getSettingsTbl().save(profile.getId(), settings);

		// The window opens 60 minutes from now, so activation only schedules the two alarms: no
		// profile is current yet (-1) and the ring volume stays at 5.
		StatusHandler.activateProfile(app, profile.getId());
		LifecycleTestSupport.runStatusHandler(app);
		ShadowAlarmManager.ScheduledAlarm on = alarmAt(minutesFromNow(60));
		ShadowAlarmManager.ScheduledAlarm off = alarmAt(end);
		// The fallback values are the opposite of the expected ones, so an intent without a
		// turn_on extra fails both checks.
		assertTrue(shadowOf(on.operation).getSavedIntent().getBooleanExtra("turn_on", false));
		assertFalse(shadowOf(off.operation).getSavedIntent().getBooleanExtra("turn_on", true));
		assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));

		// the start has come: the profile's window now holds the present
		LifecycleTestSupport.setWindow(profile, minutesFromNow(0), end);
		// The window is saved before the alarm fires, so that the handler finds the profile due
		// when the alarm runs.
		db.getProfilersTbl().save(app, profile);
		fire(on);
		assertEquals(profile.getId(), StatusHandler.getCurrentRespProfileId(app));
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// While the responder runs, notification 1 is shown; it is gone again after the end alarm.
		assertNotNull(shadowOf(notifications).getNotification(1));

		fire(alarmAt(end));
		assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
		// The end alarm also clears the active flag in the database, so the profile does not start
		// again on its own.
		assertFalse(db.getProfile(profile.getId(), false).getIsActive());
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
		assertNull(shadowOf(notifications).getNotification(1));
		// Building the dialog from the started intent starts the ringer; its close button stops
		// the ringer and finishes the dialog.
		Intent alarm = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmDialog.class.getName(), alarm.getComponent().getClassName());
		AlarmDialog dialog = Robolectric.buildActivity(AlarmDialog.class, alarm).setup().get();
		assertTrue(RingerVolumeControl.getInstance(app).isRinging());
		dialog.findViewById(R.id.btn_close).performClick();
		assertFalse(RingerVolumeControl.getInstance(app).isRinging());
		assertTrue(dialog.isFinishing());
	}

	/**
	 * After a reboot (or a clock change) an active responder whose time has come is started again.
	 */
	@Test
	public void bootStartsTheActiveResponderAgain() throws Exception {
		// The window started 10 minutes ago and ends 50 minutes from now. setActive only sets the
		// flag, so nothing is running or scheduled until the boot broadcast arrives.
		Profile profile = LifecycleTestSupport.profile(app, statusId, 1, minutesFromNow(-10), minutesFromNow(50));
		db.getProfilersTbl().setActive(profile.getId(), true);

		// The broadcast is limited to the app's package so that it reaches the app's own receiver.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// runStatusHandler returns the intent it ran, so this checks that boot was mapped to a
		// full refresh; the refresh also schedules the end alarm.
		assertEquals(StatusHandler.ACTION_REFRESH_ALL, LifecycleTestSupport.runStatusHandler(app).getAction());
		assertEquals(profile.getId(), StatusHandler.getCurrentRespProfileId(app));
		assertNotNull(alarmAt(minutesFromNow(50)));
	}

	/**
	 * Another responder app starting stops this one without giving the ringer back (that app does);
	 * an update of a current profile that can no longer be loaded is let be.
	 */
	@Test
	public void anotherResponderStartingStopsThisOneAndLeavesTheRinger() throws Exception {
		Profile profile = LifecycleTestSupport.profile(app, statusId, 1, minutesFromNow(-10), minutesFromNow(50));
		db.getProfilersTbl().setActive(profile.getId(), true);
		SettingsHandler.Data settings = new SettingsHandler.Data();
		settings.needSilent = true;
		db.getSettingsTbl().save(profile.getId(), settings);
		// Activating a profile whose window is already open makes it current at once and, with
		// needSilent, mutes the ringer.
		StatusHandler.activateProfile(app, profile.getId());
		LifecycleTestSupport.runStatusHandler(app);
		assertEquals(profile.getId(), StatusHandler.getCurrentRespProfileId(app));

		// The broadcast names another package and a type, and the receiver turns it into a stop
		// request.
		app.sendBroadcast(new Intent("com.zalneren.responder.concurrent")
				.putExtra(UiConst.CONCURRENT_PACKAGE, "com.example.other").putExtra(UiConst.CONCURRENT_TYPE, 10));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(StatusHandler.ACTION_STOP_WORKING_NO_RING_ACT, LifecycleTestSupport.runStatusHandler(app).getAction());
		assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
		// The ring volume stays at 0 because this stop leaves the ringer alone instead of
		// restoring it to 5.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));

		// The stored current id points at a profile that does not exist. The test passes as long
		// as updating that profile and running the handler throws nothing; it makes no assertion.
		SettingsHandler.getInstance(app).saveInSettings("current_profile_id", 999, true);
		StatusHandler.updateProfile(app, 999);
		LifecycleTestSupport.runStatusHandler(app);
	}

	/** The service's own threads end with it. */
	@Test
	public void theServiceThreadsEndWithIt() throws Exception {
		// Threads running before create() are taken away from those running after it, which leaves
		// only the threads the service started. Each one must have stopped within 2 s of
		// destroy(), and its name is shown in the failure message.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		IntentServiceController<StatusHandler> service = Robolectric.buildIntentService(StatusHandler.class).create();
		Set<Thread> started = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		service.destroy();
		for (Thread thread : started) {
			thread.join(2000);
			assertFalse(thread.getName(), thread.isAlive());
		}
	}

	/**
	 * A sender profile set for a later date is scheduled for it; its alarm starts the profile.
	 */
	@Test
	public void senderIsScheduledForItsDate() throws Exception {
		// Type 2 is the sender type, the one EditStatusTest opens with EditSenderStatus. The start
		// lies three days ahead, and start and end are the same moment.
		int senderStatus = (int) db.getStatusesTbl().createNewStatus("Invite", 2);
		long start = minutesFromNow(3 * 24 * 60);
		Profile profile = LifecycleTestSupport.profile(app, senderStatus, 2, start, start);
		db.getProfilersTbl().setActive(profile.getId(), true);

		// Only one alarm is expected, at the start, carrying the profile id and turn_on=true;
		// until it fires the profile is not working.
		StatusHandler.activateProfile(app, profile.getId());
		LifecycleTestSupport.runStatusHandler(app);
		ShadowAlarmManager.ScheduledAlarm alarm = alarmAt(start);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(profile.getId(), fired.getIntExtra("profile_id", -1));
		assertTrue(fired.getBooleanExtra("turn_on", false));
		assertFalse(db.getProfile(profile.getId(), false).isWorkingNow());

		// A sender's alarm starts StatusHandler with ACTION_ON and the profile id instead of
		// handling the profile in the receiver, so the test reads the started service intent
		// rather than running it.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent on = shadowOf(app).getNextStartedService();
		assertEquals(StatusHandler.ACTION_ON, on.getAction());
		assertEquals(profile.getId(), on.getIntExtra("profile_id", -1));
	}
}
