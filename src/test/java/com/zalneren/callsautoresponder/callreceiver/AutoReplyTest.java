/*
 * Checks the auto-reply path end to end. setUp saves a responder status with one text message,
 * makes an active and working profile for it the current profile, and writes default settings for
 * that profile. Each test feeds a phone-state broadcast, an SMS or MMS broadcast, or a direct
 * StatusHandler call. runServices then drains the started services, so replies reach the shadow
 * SmsManager and are collected in sent. reportSent plays the radio's answer back through the sent
 * PendingIntent, after which the tests check the database rows and the respond counter. Settings
 * are changed on the shared object and written with saveSettings before the action under test
 * runs.
 */
package com.zalneren.callsautoresponder.callreceiver;

import static com.zalneren.callsautoresponder.callreceiver.PhoneTestSupport.contact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.response.SendSmsService;
import com.zalneren.stubs.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The auto-reply from the phone's broadcast to the SMS sent: the app's own receivers and services
 * run as the system would run them (the started service intents are handed to the services).
 */
@RunWith(RobolectricTestRunner.class)
public class AutoReplyTest {

	private Application app;
	private DbHandler db;
	/**
	 * The responder status made in setUp; the block list, contact lists and message changes below
	 * all attach to it.
	 */
	private int statusId;
	private int profileId;
	/**
	 * The settings row that saveSettings writes for profileId.
	 */
	private SettingsHandler.Data settings;
	/** Each SMS the app sent: destination, text and its sent PendingIntent. */
	private final List<ShadowSmsManager.TextSmsParams> sent = new ArrayList<ShadowSmsManager.TextSmsParams>();

	/** A responder "Meeting" (message "In a meeting") is active and working, with its settings row. */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		PhoneTestSupport.installSmsService();
		db = DbHandler.getInstance(app);
		statusId = newStatus(1, "In a meeting", "");
		profileId = LifecycleTestSupport.workingProfile(app, statusId, 1);
		// Making this profile the current one is what the replies below are checked against.
		SettingsHandler.getInstance(app).saveInSettings("current_profile_id", profileId, true);
		settings = new SettingsHandler.Data();
		saveSettings();
	}

	/**
	 * The status is created first because the message row needs its id, then updated with the
	 * message id, so the two refer to each other; returns the status id.
	 */
	private int newStatus(int type, String text, String keywords) {
		int id = (int) db.getStatusesTbl().createNewStatus("Status " + type, type);
		int msgId = (int) db.getMessagesTbl().insertMessage(1, text, id);
		db.getStatusesTbl().updateStatus(id, "Status " + type, msgId, keywords, -1, false, false, false, false, false);
		return id;
	}

	private void saveSettings() {
		db.getSettingsTbl().save(profileId, settings);
	}

	private void phoneState(String state, String number) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE, state);
		intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		// The receiver is called directly with the same action and extras the system broadcast
		// would carry.
		new PhoneStateReceiver().onReceive(app, intent);
	}

	/**
	 * A ring followed straight by idle, with no off-hook in between, is a call that was not
	 * answered.
	 */
	private void missedCall(String number) throws Exception {
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, number);
		runServices();
	}

	/** Runs the started services until none is left; returns the last ACTION_FINISHED seen, if any. */
	private Intent runServices() throws Exception {
		return PhoneTestSupport.runServices(app, sent);
	}

	/** The radio reports the SMS sent: the app's SMS_SENT receiver gets the result. */
	private long reportSent(ShadowSmsManager.TextSmsParams params) throws Exception {
		PendingIntent sentIntent = params.getSentIntent();
		// RESULT_OK is the code the radio gives for an SMS sent; idling the main looper delivers
		// it to the app's receiver.
		sentIntent.send(app, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		// The row id is read from the intent's messageid extra, and is -1 if the extra is absent.
		return shadowOf(sentIntent).getSavedIntent().getLongExtra("messageid", -1);
	}

	@Test
	public void missedCallGetsStatusMessageOnceInWindowAndSentResultCountsIt() throws Exception {
		// One reply per number within 10 minutes; the second missed call below comes seconds
		// later, inside that window.
		settings.onceInMin = 10;
		saveSettings();

		missedCall("+12025550101");

		assertEquals(1, sent.size());
		assertEquals("+12025550101", sent.get(0).getDestinationAddress());
		assertEquals("In a meeting", sent.get(0).getText());

		long rowId = reportSent(sent.get(0));
		// The sent result starts more service work, which has to run before the row's status is
		// checked.
		runServices();
		assertEquals(SendingMmsMessage.STATUS_SUCESSFULL,
				db.getSendingMessagesTbl().getSendingMmsMessageById(rowId).getStatus());
		assertEquals(1, StatusHandler.getRespondCounter(app));

		missedCall("+12025550101");
		// Still one entry: the second call, inside the window, sent nothing.
		assertEquals(1, sent.size());
	}

	@Test
	public void answeredCallGetsReplyOnlyWithEvenAnswered() throws Exception {
		// Ringing, then off-hook, then idle is a call that was answered.
		String[] states = { TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK,
				TelephonyManager.EXTRA_STATE_IDLE };
		for (String state : states) {
			phoneState(state, "+12025550102");
		}
		runServices();
		// By default an answered call gets no reply.
		assertEquals(0, sent.size());

		settings.evenAnswered = true;
		saveSettings();
		for (String state : states) {
			phoneState(state, "+12025550103");
		}
		runServices();
		assertEquals(1, sent.size());
		assertEquals("+12025550103", sent.get(0).getDestinationAddress());
	}

	/** An SMS from +31641600986, "How are you?", as the radio delivers it. */
	@Test
	public void receivedSmsGetsReply() throws Exception {
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		// The PDU is given as hex and turned into bytes; the sender and text the test expects are
		// those named in the comment above.
		intent.putExtra("pdus", new Object[] { bytes("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07") });
		// 3gpp selects the GSM PDU format for decoding.
		intent.putExtra("format", "3gpp");
		new SmsReceiver().onReceive(app, intent);
		runServices();

		assertEquals(1, sent.size());
		assertEquals("+31641600986", sent.get(0).getDestinationAddress());
		assertEquals("In a meeting", sent.get(0).getText());
	}

	private static byte[] bytes(String s) {
		// Two hex digits per byte, high digit first; an odd trailing digit is dropped by the
		// integer division. For example, "0C" gives 12 and "F0" gives (byte) 240, which is -16.
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/** An MMS notification (m-notification-ind) from "+12025550160/TYPE=PLMN", as the WAP push delivers it. */
	@Test
	public void receivedMmsGetsMmsReplySentThroughTheMmsService() throws Exception {
		int msgId = db.getStatus(statusId, false).getMsgId();
		// With the message changed to kind 2, the checks below expect the reply as an MMS row and
		// no SMS.
		db.getMessagesTbl().updateMessage(msgId, 2, "In a meeting");
		Intent intent = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
		intent.setType("application/vnd.wap.mms-message");
		// The header bytes are written in hex; the sender and URL strings are encoded with hexOf,
		// and each string ends with 00.
		intent.putExtra("data", bytes("8C82" + "98" + "543100" + "8D90" + "8918" + "80" + hexOf("+12025550160/TYPE=PLMN") + "00"
				+ "8A80" + "8E0110" + "880381013C" + "83" + hexOf("http://x/1") + "00"));
		new WapPushReceivedBroadcastReceiver().onReceive(app, intent);
		runServices();

		assertEquals(0, sent.size());
		Cursor row = db.getDb().query("sending_mms_v2", new String[] { "phone_number", "status" }, null, null, null,
				null, null);
		assertTrue(row.moveToFirst());
		// The stored number carries no /TYPE=PLMN suffix, though the push header has one.
		assertEquals("+12025550160", row.getString(0));
		assertEquals(SendingMmsMessage.STATUS_SUCESSFULL, row.getInt(1));
		row.close();
		assertEquals(1, StatusHandler.getRespondCounter(app));
	}

	private static String hexOf(String text) {
		// Each char becomes two uppercase hex digits, for example '+' gives "2B" and '/' gives
		// "2F".
		StringBuilder buf = new StringBuilder();
		for (char c : text.toCharArray()) {
			buf.append(String.format("%02X", (int) c));
		}
		return buf.toString();
	}

	@Test
	public void keywordSmsGetsKeywordReply() throws Exception {
		// The current profile is set to -1 and keywords are turned on before the keyword status
		// and its working profile are made.
		SettingsHandler.getInstance(app).saveInSettings("current_profile_id", -1, true);
		SettingsHandler.getInstance(app).saveInSettings("has_keywords", true, true);
		LifecycleTestSupport.workingProfile(app, newStatus(3, "Prices: see site", "PRICE, info"), 3);

		// The text has surrounding spaces and differs in case from the keyword "info", yet the
		// keyword reply is expected.
		StatusHandler.smsAction(app, "+12025550104", " Info ");
		runServices();

		assertEquals(1, sent.size());
		assertEquals("+12025550104", sent.get(0).getDestinationAddress());
		assertEquals("Prices: see site", sent.get(0).getText());
	}

	@Test
	public void senderSendsOneSmsPerListContactAndFinishesTheRun() throws Exception {
		int senderStatus = newStatus(2, "Party at 8", "");
		// Both contacts go into list kind 3 of the sender status, which is what the run sends to.
		db.getContactListsTbl().insertContactToList(senderStatus, 3, contact(app, "Ann", "+12025550111"), "Ann");
		db.getContactListsTbl().insertContactToList(senderStatus, 3, contact(app, "Bob", "+12025550112"), "Bob");
		int senderProfile = LifecycleTestSupport.workingProfile(app, senderStatus, 2);

		SenderService.startSending(app, senderProfile, System.currentTimeMillis(), "");
		runServices();

		// One SMS per list contact, in the order they were inserted.
		assertEquals(2, sent.size());
		assertEquals("+12025550111", sent.get(0).getDestinationAddress());
		assertEquals("+12025550112", sent.get(1).getDestinationAddress());
		assertEquals("Party at 8", sent.get(1).getText());

		reportSent(sent.get(0));
		reportSent(sent.get(1));
		// The run finishes only after both sent reports; runServices hands back the
		// ACTION_FINISHED intent without running it.
		Intent finished = runServices();
		assertNotNull(finished);
		assertEquals(senderProfile, finished.getIntExtra("profile_id", -1));
	}

	/** A long message goes in parts; the delivery report of each message names its own row. */
	@Test
	public void eachLongMessageHasItsOwnDeliveryReport() throws Exception {
		StringBuilder text = new StringBuilder();
		// Repeats the sentence to at least 200 chars, past the 160 of one GSM SMS, so it is sent
		// as a multipart message.
		while (text.length() < 200) {
			text.append("In a meeting until five. ");
		}
		int msgId = (int) db.getMessagesTbl().insertMessage(1, text.toString(), statusId);
		for (String number : new String[] { "+12025550180", "+12025550181" }) {
			// Each number gets its own sending row for the same message.
			long row = db.getSendingMessagesTbl().addForSending(profileId, 4, 1, "Status 1", null, 1, number, msgId);
			SendSmsService.sendSms(app, 0, row, "");
			runServices();
			ShadowSmsManager.TextMultipartParams parts = shadowOf(SmsManager.getDefault())
					.getLastSentMultipartTextMessageParams();
			assertEquals(number, parts.getDestinationAddress());
			// The first part's delivery intent carries this row's id, so the reports of the two
			// messages can't be mixed up.
			assertEquals(row, shadowOf(parts.getDeliveryIntents().get(0)).getSavedIntent().getLongExtra("messageid", -1));
		}
	}

	/** SentList's "resend": the failed rows of a run go out again. */
	@Test
	public void resendSendsTheFailedRowsOfTheRunAgain() throws Exception {
		int msgId = db.getStatus(statusId, false).getMsgId();
		long failed = db.getSendingMessagesTbl().addForSending(profileId, 4, 1, "Status 1", null, 1, "+12025550170", msgId);
		// The row is given status 3, which resendErrorMessages is expected to pick up for this
		// profile.
		db.getSendingMessagesTbl().updateMessageStatus((int) failed, 3, 1);

		StatusHandler.resendErrorMessages(app, profileId, 4);
		runServices();

		assertEquals(1, sent.size());
		assertEquals("+12025550170", sent.get(0).getDestinationAddress());
	}

	private String call(String number) {
		return PhoneTestSupport.queuedReply(app, StatusHandler.ACTION_ON_MISSED_CALL, number);
	}

	private String sms(String number) {
		return PhoneTestSupport.queuedReply(app, StatusHandler.ACTION_ON_SMS, number);
	}

	@Test
	public void rulesOnNumbersAndKinds() {
		db.getBlockListTbl().insertDataToBlockList(statusId, "+12025550120");
		// A single blocked number and a blocked range from ...130 to ...139.
		db.getBlockListTbl().insertDataToBlockList(statusId, "+12025550130", "+12025550139");
		// Numbers with fewer than 6 or more than 12 digits get no reply: "12345" has 5 digits and
		// "+4915112345678" has 13, while "+12025550140" has 11.
		settings.shorterDigits = 6;
		settings.longerDigits = 12;
		settings.onlySms = true;
		saveSettings();

		assertNull(sms("+12025550120"));
		// ...135 lies inside the blocked range; ...140 lies just past it.
		assertNull(sms("+12025550135"));
		assertEquals("In a meeting", sms("+12025550140"));
		assertNull(sms("12345"));
		assertNull(sms("+4915112345678"));
		// With onlySms set, a call gets no reply.
		assertNull(call("+12025550141"));

		settings.onlySms = false;
		settings.onlyCalls = true;
		saveSettings();
		assertNull(sms("+12025550142"));
		assertEquals("In a meeting", call("+12025550142"));
	}

	@Test
	public void rulesOnContactsAndLists() {
		contact(app, "Ann", "+12025550111");
		// The contact saved first is in no list; this one goes into list kind 1, and the next one
		// into list kind 2 with its own message assigned.
		db.getContactListsTbl().insertContactToList(statusId, 1, contact(app, "Cy", "+12025550113"), "Cy");
		long friend = db.getContactListsTbl().insertContactToList(statusId, 2, contact(app, "Bob", "+12025550112"), "Bob");
		db.getContactListsTbl().assignMessage(friend, (int) db.getMessagesTbl().insertMessage(1, "Hi Bob", statusId));

		settings.onlyContacts = true;
		saveSettings();
		// With onlyContacts set, a number not in the phone's contacts gets nothing; a contact gets
		// the status message, and the contact with an assigned message gets that message.
		assertNull(call("+12025550150"));
		assertEquals("In a meeting", call("+12025550111"));
		assertEquals("Hi Bob", call("+12025550112"));

		settings.onlyContacts = false;
		settings.onlyNonContacts = true;
		saveSettings();
		// onlyNonContacts reverses it: a contact gets nothing and an unknown number gets the
		// status message.
		assertNull(call("+12025550111"));
		assertEquals("In a meeting", call("+12025550151"));

		settings.onlyNonContacts = false;
		settings.onlyPersonilized = true;
		settings.notReplayEmergency = true;
		saveSettings();
		// With onlyPersonilized set, only the contact with its own assigned message gets a reply.
		assertNull(call("+12025550152"));
		assertEquals("Hi Bob", call("+12025550112"));
		settings.onlyPersonilized = false;
		saveSettings();
		// With notReplayEmergency still on, the list kind 1 contact gets no reply.
		assertNull(call("+12025550113"));
	}
}
