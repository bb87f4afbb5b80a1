/*
 * Tests the Settings screen against the storage and behaviour that read its rules. Each test opens
 * the screen either for the shared rules or for one profile, changes widgets, saves or cancels,
 * and then checks the settings table, the APN settings, the StatusHandler intent started by the
 * save, and the replies that PhoneTestSupport gets back. setUp builds the running responder that
 * every reply check depends on. The helpers drain activities and services started earlier, so each
 * assertion sees only what the step under test started. Shared rules are read back under id -10L,
 * and profile rules under the profile's id.
 */
package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.LifecycleTestSupport;
import com.zalneren.callsautoresponder.callreceiver.PhoneTestSupport;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponder.utils.APNHelper;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.stubs.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** The Settings screen: its rules saved per profile and read by the auto-reply, TTS, dual SIM and APN. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private DbHandler db;
	private SettingsHandler settings;
	/**
	 * Id of the responder profile built in setUp; it has no settings row until a test saves one
	 * for it.
	 */
	private int profileId;

	/** A working responder "In a meeting" with no settings row of its own. */
	@Before
	public void setUp() {
		db = DbHandler.getInstance(app);
		settings = SettingsHandler.getInstance(app);
		settings.saveInSettings("first_run", false, true);
		// Status of type 1 whose message is linked to it by updateStatus; that message is the
		// reply text the tests expect.
		int statusId = (int) db.getStatusesTbl().createNewStatus("Meeting", 1);
		int msgId = (int) db.getMessagesTbl().insertMessage(1, "In a meeting", statusId);
		db.getStatusesTbl().updateStatus(statusId, "Meeting", msgId, "", -1, false, false, false, false, false);
		// The profile runs from ten minutes ago to fifty minutes ahead, so it is inside its time
		// range while a test runs.
		profileId = LifecycleTestSupport.profile(app, statusId, 1, LifecycleTestSupport.minutesFromNow(-10),
				LifecycleTestSupport.minutesFromNow(50)).getId();
		// Marked active and working and stored as current_profile_id directly, without going
		// through the screens.
		db.getProfilersTbl().setActive(profileId, true);
		db.getProfilersTbl().setWorking(profileId, true);
		settings.saveInSettings("current_profile_id", profileId, true);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A null profile leaves out the profile_id extra, which opens the shared rules.
	 */
	private Settings open(Integer profile) {
		Intent intent = new Intent(app, Settings.class);
		if (profile != null) intent.putExtra("profile_id", profile);
		Settings screen = Robolectric.buildActivity(Settings.class, intent).setup().get();
		idle();
		// Drains activities started during setup, so later getNextStartedActivity calls see only
		// what the test step starts.
		while (shadowOf(screen).getNextStartedActivity() != null) { }
		return screen;
	}

	private static void click(Settings screen, int... ids) {
		for (int id : ids) screen.findViewById(id).performClick();
	}

	/**
	 * Empties the started-service queue, so the next getNextStartedService call returns what the
	 * following step starts.
	 */
	private static void clearStartedServices(Application app) {
		while (shadowOf(app).getNextStartedService() != null) { }
	}

	/** StatusHandler handles one call or SMS; returns the text of the reply it queued, or null. */
	private String reply(String action, String number) {
		return PhoneTestSupport.queuedReply(app, action, number);
	}

	@Test
	public void optionsMenuOpensSharedRulesWithSectionsThatOpenAndClose() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			// Finds the settings item by its title rather than by its position.
			if (app.getString(R.string.settings_title).contentEquals(menu.getItem(i).getTitle())) {
				main.onOptionsItemSelected(menu.getItem(i));
			}
		}
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Settings.class.getName(), opened.getComponent().getClassName());
		// There is no profile_id extra, so the screen edits the shared rules.
		assertFalse(opened.hasExtra("profile_id"));

		Settings screen = Robolectric.buildActivity(Settings.class, opened).setup().get();
		// Without a profile, the profile section is hidden and the screen asks for
		// READ_PHONE_STATE when it opens.
		assertEquals(View.GONE, screen.findViewById(R.id.profile_data).getVisibility());
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		View body = screen.findViewById(R.id.replay_rules_settings);
		assertEquals(View.GONE, body.getVisibility());
		// The section opens from its title and closes again from its expand button.
		click(screen, R.id.replay_rules_settings_title);
		assertEquals(View.VISIBLE, body.getVisibility());
		click(screen, R.id.expand_replay_rules_settings);
		assertEquals(View.GONE, body.getVisibility());
	}

	@Test
	public void savedSharedRulesAreReadByTheAutoReplyAndReapplySilence() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Ring volume starts at 5, so a drop to 0 shows that silence was applied.
		audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		Settings screen = open(null);
		EditText onceIn = (EditText) screen.findViewById(R.id.answer_once_time_min);
		// Masking with TYPE_MASK_CLASS compares only the input class and ignores any flag bits.
		assertEquals(InputType.TYPE_CLASS_NUMBER, onceIn.getInputType() & InputType.TYPE_MASK_CLASS);
		onceIn.setText("10");
		// Each click turns an option on; replay_sms limits replies to SMS, and the two ignore
		// options take the default digit counts 5 and 13 that are checked below.
		click(screen, R.id.replay_sms, R.id.ignore_shorter, R.id.ignore_longer, R.id.silent_mode,
				R.id.replay_even_answered, R.id.not_replay_emergency, R.id.keyword_silent_mode);
		// Services started while the screen opened are dropped, so the next one is the update
		// started by the save.
		clearStartedServices(app);
		click(screen, R.id.btn_save);

		SettingsHandler.Data saved = db.getSettingsTbl().getData(-10L);
		assertEquals("onlySms, 10 min, shorter 5, longer 13", (saved.onlySms ? "onlySms" : "") + ", "
				+ saved.onceInMin + " min, shorter " + saved.shorterDigits + ", longer " + saved.longerDigits);
		assertTrue(saved.needSilent && saved.evenAnswered && saved.notReplayEmergency && saved.needSilentKeyword);
		assertFalse(saved.onlyCalls || saved.onlyContacts || saved.needVibrateOff);
		// Saving the shared rules leaves the running profile without a row of its own.
		assertNull(db.getSettingsTbl().getData(profileId));

		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(StatusHandler.ACTION_UPDATE_SETTINGS, update.getAction());
		// The extra holds false although silent mode was just switched on, yet handling the intent
		// still brings the ring volume from 5 to 0.
		assertFalse(update.getBooleanExtra("need_silent", true));
		LifecycleTestSupport.handle(update);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));

		// Worked cases: a missed call gets no reply because only SMS are answered; a 4-digit
		// sender is shorter than 5 digits and a 14-digit sender is longer than 13, so both are
		// ignored; only the ordinary number gets the status message.
		assertNull(reply(StatusHandler.ACTION_ON_MISSED_CALL, "+12025550140"));
		assertNull(reply(StatusHandler.ACTION_ON_SMS, "1234"));
		assertNull(reply(StatusHandler.ACTION_ON_SMS, "+49151123456789"));
		assertEquals("In a meeting", reply(StatusHandler.ACTION_ON_SMS, "+12025550140"));
	}

	/** With no stored row yet (the settings came from the older ones), a first save still hands on the old flags. */
	@Test
	public void firstSaveWithNoStoredRowHandsOnTheOlderSettings() {
		// Removes every settings row, so the screen opens with nothing stored.
		db.getDb().delete("settings", null, null);
		Settings screen = open(null);
		clearStartedServices(app);
		click(screen, R.id.btn_save);
		// Even with no stored row, the save starts an ACTION_UPDATE_SETTINGS service.
		assertEquals(StatusHandler.ACTION_UPDATE_SETTINGS, shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void profileRulesOverrideSharedOnesAndKeepTheStoredApn() {
		// An APN is stored first, so the test can show that the profile save leaves it unchanged.
		new APNHelper.Apn("http://kept/mms", "", "").saveInSettings(settings);
		Settings screen = open(profileId);
		// The profile name shown is the status name, and with a profile the APN section is hidden.
		assertEquals("Meeting", ((TextView) screen.findViewById(R.id.profile_name)).getText().toString());
		assertEquals(View.GONE, screen.findViewById(R.id.apn_settings).getVisibility());
		click(screen, R.id.replay_calls, R.id.btn_save);

		// replay_calls goes into the profile's own row, while the shared row keeps onlyCalls
		// false.
		assertTrue(db.getSettingsTbl().getData(profileId).onlyCalls);
		assertFalse(db.getSettingsTbl().getData(-10L).onlyCalls);
		assertEquals("http://kept/mms", APNHelper.getInstance(app).getMmsApnFromSettings().getMMSC());
		// For this profile its own row wins over the shared one: SMS now get no reply, while
		// missed calls still do.
		assertNull(reply(StatusHandler.ACTION_ON_SMS, "+12025550140"));
		assertEquals("In a meeting", reply(StatusHandler.ACTION_ON_MISSED_CALL, "+12025550140"));
	}

	@Test
	public void cancelSavesNothingWhileTheDefaultStatusIsWrittenAtOnce() {
		// can_add_delete_statuses is switched on before the screen opens; the test then picks the
		// last entry of the statuses spinner.
		settings.saveInSettings("can_add_delete_statuses", true, true);
		Settings screen = open(null);
		Spinner statuses = (Spinner) screen.findViewById(R.id.statuses);
		int last = statuses.getCount() - 1;
		statuses.setSelection(last);
		idle();
		// Choosing a status writes the default profile's status id right away, before any save or
		// cancel.
		int chosen = ((com.zalneren.callsautoresponder.data.Status) statuses.getItemAtPosition(last)).getId();
		assertEquals(chosen, db.getProfilersTbl().getDefaultProfileStatusId());

		// Cancel finishes the screen and drops the replay_calls change.
		click(screen, R.id.replay_calls, R.id.btn_cancel);
		assertTrue(screen.isFinishing());
		assertFalse(db.getSettingsTbl().getData(-10L).onlyCalls);
	}

	@Test
	public void emptyDayFieldsGetTheirDefaultsBack() {
		Settings screen = open(null);
		EditText shorter = (EditText) screen.findViewById(R.id.shorter_days);
		EditText longer = (EditText) screen.findViewById(R.id.longer_days);
		// Focus moves drive the defaults: leaving the emptied shorter field restores 5, the longer
		// field reads empty while it holds focus, and leaving it shows 13.
		shorter.requestFocus();
		shorter.setText("");
		longer.requestFocus();
		assertEquals("5", shorter.getText().toString());
		assertEquals("", longer.getText().toString());
		shorter.requestFocus();
		assertEquals("13", longer.getText().toString());
	}

	@Test
	public void ttsCheckFailureShowsTheMissingDataDialogWithItsActions() {
		Settings screen = open(null);
		// Ticking TTS first starts the engine's data check, whose result the test feeds back by
		// hand.
		click(screen, R.id.text_to_speech);
		Intent check = shadowOf(screen).getNextStartedActivity();
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());

		// A failed check shows the missing data dialog, and its positive Add button starts the
		// install activity.
		shadowOf(screen).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.missing_tts_text_dlg),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		assertEquals(app.getString(R.string.btn_add), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(screen).getNextStartedActivity().getAction());

		// A second failure is answered with the negative button, which leaves TTS unchecked.
		shadowOf(screen).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(((android.widget.CheckBox) screen.findViewById(R.id.text_to_speech)).isChecked());
	}

	@Test
	public void replyFromSpinnerListsTheActiveSimsAndSavesTheChoice() {
		// Two active subscriptions are set up after READ_PHONE_STATE is granted and before the
		// screen opens.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
				SubscriptionInfoBuilder.newBuilder().setId(1).setNumber("+12025550001").buildSubscriptionInfo(),
				SubscriptionInfoBuilder.newBuilder().setId(2).setNumber("+12025550002").buildSubscriptionInfo());
		Settings screen = open(null);
		Spinner sims = (Spinner) screen.findViewById(R.id.dual_sim_response_spinner);
		// There are three entries: reply from the receiving SIM comes first, then one entry per
		// subscription, so index 2 is the second SIM.
		assertEquals(3, sims.getCount());
		assertEquals(app.getString(R.string.settings_dual_sim_response_from_receiver), sims.getItemAtPosition(0));
		sims.setSelection(2);
		click(screen, R.id.btn_save);

		SettingsHandler.Data saved = db.getSettingsTbl().getData(-10L);
		// Picking a SIM turns dual SIM mode on and stores that SIM's number.
		assertTrue(saved.dualSimModeOn);
		assertEquals("+12025550002", saved.replayFromNumber);
	}

	@Test
	public void apnSearchFillsTheFieldsFromTheServerAndSaveStoresThem() throws Exception {
		// The server serves its default data directory, its URL is stored as server_url, and the
		// SIM operator is set before the screen opens.
		StandInServer server = StandInServer.start(StandInServer.DEFAULT_DATA_DIR, null);
		try {
			settings.saveInSettings("server_url", server.getUrl(), true);
			shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("00101");
			Settings screen = open(null);
			// btn_apn_show opens the system APN settings.
			click(screen, R.id.btn_apn_show);
			assertEquals("android.settings.APN_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());

			clearStartedServices(app);
			// The search shows the gauge and starts DynamicMenuService, which the test runs by
			// hand; when it finishes, the gauge hides and the fields hold the server's values.
			click(screen, R.id.btn_apn_search);
			idle();
			assertEquals(View.VISIBLE, screen.findViewById(R.id.apnSearchGauge).getVisibility());
			PhoneTestSupport.runNextService(app, DynamicMenuService.class);
			idle();

			assertEquals(View.GONE, screen.findViewById(R.id.apnSearchGauge).getVisibility());
			EditText mmsc = (EditText) screen.findViewById(R.id.apn_settings_apn);
			assertEquals("http://mmsc.test-operator.example.net/mms", mmsc.getText().toString());
			assertEquals("8080", ((EditText) screen.findViewById(R.id.apn_settings_port)).getText().toString());
			// The save stores the edited MMSC, not the value the search filled in.
			mmsc.setText("http://mmsc.edited/mms");
			click(screen, R.id.btn_save);
			assertEquals("http://mmsc.edited/mms", APNHelper.getInstance(app).getMmsApnFromSettings().getMMSC());
		} finally {
			// The server stops even when an assertion fails.
			server.stop();
		}
	}
}
