/*
 * Tests DbHandler and its tables against the stub contacts provider. The tests check the rows
 * seeded when the database is created, the round trip of a status (message, keywords, flags,
 * contact lists, block list) through a saved profile, and the rows SenderService queues for a
 * sender list. Tables are reached through DbHandler's getters. The results are read back either as
 * model objects or, for sent messages, with the SQL the sent list screen uses.
 */
package com.zalneren.callsautoresponder.db;

import static com.zalneren.callsautoresponder.callreceiver.PhoneTestSupport.contact;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.zalneren.callsautoresponder.callreceiver.PhoneTestSupport;
import com.zalneren.callsautoresponder.callreceiver.SenderService;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.data.SentData;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.stubs.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHandlerTest {

	private Application app;
	private DbHandler db;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		db = DbHandler.getInstance(app);
	}

	@Test
	public void creationSeedsSharedSettingsAndDefaultResponderProfile() {
		// The database is created with a settings row under id -10, and with a default responder
		// profile (type 1) whose status has a non-empty message.
		assertNotNull(db.getSettingsTbl().getData(-10L));
		int defaultId = db.getProfilersTbl().getDefaultProfileId();
		Profile profile = db.getProfile(defaultId, false);
		assertTrue(profile.getIsDefault());
		assertEquals(profile.getStatusId(), db.getProfilersTbl().getDefaultProfileStatusId());
		assertEquals(1, profile.getStatus().getType());
		assertFalse(profile.getStatus().getMessage().getMessageText().isEmpty());
	}

	@Test
	public void statusWithMessageListsAndBlockListRoundTripsThroughSavedProfile() {
		int statusId = (int) db.getStatusesTbl().createNewStatus("Work", 1);
		int msgId = (int) db.getMessagesTbl().insertMessage(1, "busy", statusId);
		// The status gets message msgId and keywords "a,b", with no subscription (-1); the boolean
		// flags stored here come back below as opt-in and opt-out set and signature not set.
		db.getStatusesTbl().updateStatus(statusId, "Work", msgId, "a,b", -1, true, false, false, false, true);
		// The arguments are status, list type, lookup and display name. Bob goes into list 2 and
		// gets a personal message through the row id that the insert returned.
		db.getContactListsTbl().insertContactToList(statusId, 1, "L1", "Ann");
		long bob = db.getContactListsTbl().insertContactToList(statusId, 2, "L2", "Bob");
		db.getContactListsTbl().assignMessage(bob, (int) db.getMessagesTbl().insertMessage(1, "hi Bob", statusId));
		db.getBlockListTbl().insertDataToBlockList(statusId, "+100");
		// The three-argument form stores a range; the two-argument form stores a single number.
		// The range is read back as the second entry.
		db.getBlockListTbl().insertDataToBlockList(statusId, "+200", "+299");

		Profile profile = new Profile();
		profile.setStatus(db.getStatusesTbl().getStatus(statusId));
		profile.setStartTime("10:00");
		profile.setRepeatByDay(3, true);
		profile.setRepeatMonthly(true);
		// The first save creates the profile and gives it an id. The second save, after the active
		// flag changes, must update the same row instead of adding a new one.
		db.getProfilersTbl().save(app, profile);
		int id = profile.getId();
		assertTrue(id > 0);
		profile.setIsActive(true);
		db.getProfilersTbl().save(app, profile);
		assertEquals(id, profile.getId());

		Profile loaded = db.getProfile(id, false);
		assertTrue(loaded.getIsActive());
		assertEquals(1, loaded.getStatusType());
		assertEquals("10:00", loaded.getStartTimeStr());
		assertTrue(loaded.getRepeatByDay(3));
		assertTrue(loaded.getRepeatMonthly());
		// A copy to edit keeps the repeats and has its own days.
		Profile copy = new Profile(loaded);
		copy.setRepeatByDay(3, false);
		assertTrue(loaded.getRepeatByDay(3));
		assertTrue(copy.getRepeatMonthly());
		Status status = loaded.getStatus();
		assertEquals("Work", status.getName());
		assertEquals("busy", status.getMessage().getMessageText());
		assertEquals("a,b", status.getKeyWords());
		assertTrue(status.isSendOptIn() && status.isAddOptOut() && !status.isAddSignature());
		assertEquals("L1", status.getList(1).get(0).getLookup());
		assertEquals("hi Bob", status.getList(2).get(0).get_personilizedMessage());
		// List type 3 was never filled, so it comes back empty rather than null.
		assertEquals(0, status.getList(3).size());
		assertEquals(2, status.getBlockList().size());
		assertEquals("+299", status.getBlockList().get(1).getEndRange());

		// Once the personal message is removed, Bob becomes the name reported for list 2 as having
		// no message.
		db.removeAssignedMessage((int) bob);
		assertEquals("Bob", db.getContactListsTbl().noMessageContactName(statusId, 2));
	}

	@Test
	public void senderServiceQueuesOneRowPerSenderListContact() {
		int statusId = (int) db.getStatusesTbl().createNewStatus("News", 2);
		int msgId = (int) db.getMessagesTbl().insertMessage(1, "sale", statusId);
		db.getStatusesTbl().updateStatus(statusId, "News", msgId, "", -1, false, false, false, false, false);
		// Ann and Bob go into list 3, which is the sender list. Cat goes into list 1 and must not
		// be queued, which is why exactly two rows are expected.
		db.getContactListsTbl().insertContactToList(statusId, 3, contact(app, "Ann", "+12025550101"), "Ann");
		String bob = contact(app, "Bob", "+12025550102");
		db.getContactListsTbl().insertContactToList(statusId, 3, bob, "Bob");
		db.getContactListsTbl().insertContactToList(statusId, 1, contact(app, "Cat", "+12025550103"), "Cat");
		Profile profile = new Profile();
		profile.setStatus(db.getStatus(statusId, false));
		// Run id 4 is stored on the profile and, as "4", used as a query parameter, so only this
		// run's rows are counted.
		profile.setRunId(4);
		int profileId = (int) db.getProfilersTbl().createNewProfile(app, profile);

		// The call only queues the service; runNextService then runs it so that the rows exist
		// before the query.
		SenderService.startSending(app, profileId, 0, "");
		PhoneTestSupport.runNextService(app, SenderService.class);

		// the sent list's details rows, as SentList reads them
		Cursor c = db.getDb().rawQuery(SentListContentProvider.DETAILS_SQL,
				new String[] { String.valueOf(profileId), "4" });
		assertEquals(2, c.getCount());
		// The last row is Bob's, the second sender-list contact inserted.
		assertTrue(c.moveToLast());
		SentData data = db.getSentData(c, true);
		c.close();
		assertEquals("+12025550102", data.getPhoneNumber());
		assertEquals(bob, data.getContactLookup());
		assertEquals("sale", data.getSentText());
		assertEquals(1, data.getStatus());
		assertEquals(4, data.getRunId());
		SendingMmsMessage row = db.getSendingMessagesTbl().getSendingMmsMessageById(data.getId());
		assertEquals(2, row.getSentType());
		// The queued message's id leads back to its profile through the sending table.
		assertEquals(profileId, db.getProfileIdBySendingMessageId(data.getId()));
	}
}
