/*
 * Tests the screen that edits one status's contact lists, which it gets as status_id and list_type
 * extras, and the lists editor that opens it. setUp installs a stub contacts provider under the
 * real contacts authority and takes the database and contacts singletons, so contacts created
 * through ContactsHandler are the ones the screen's pickers and lookups read. A pick is simulated
 * by catching the intent started for a result and feeding a result back to it. Group and picker
 * imports are queued as a service request, which runContactsService runs by hand. Results are
 * checked by reading the stored list back as a name string.
 */
package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.PhoneTestSupport;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.service.AddContactGroupIntentService;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.stubs.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;


@RunWith(RobolectricTestRunner.class)
public class PersonalizedContactListTest {

	/**
	 * Every test reads and writes the lists of this one status id, so the intent extra and the
	 * database queries must use the same value.
	 */
	private static final int STATUS = 7;
	private Application app;
	private DbHandler db;
	private ContactsHandler contacts;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Routes every ContactsContract query and insert in these tests to the stub provider.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		db = DbHandler.getInstance(app);
		contacts = ContactsHandler.getInstance(app);
	}

	/** A phone contact, as the system contact picker returns it. */
	private Uri phoneContact(String first, String phone) {
		// Every contact gets the last name Lee, so display names read, for example, Anna Lee; the
		// null group and account arguments add it to no group.
		contacts.createContactInGroup(first, "Lee", phone, null, null);
		// Builds the lookup URI a picker would return, using the lookup key found through the
		// phone number.
		return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, contacts.getLookupByPhoneNumber(phone));
	}

	private PersonalizedContactList open(int listType) {
		Intent intent = new Intent(app, PersonalizedContactList.class).putExtra("status_id", STATUS).putExtra(
				"list_type", listType);
		return Robolectric.buildActivity(PersonalizedContactList.class, intent).setup().get();
	}

	private void pick(PersonalizedContactList screen, Uri contact) {
		screen.findViewById(R.id.adds_btn).performClick();
		// The add button must start ACTION_PICK for a result; that same intent is later passed
		// back to identify which request the result answers.
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
		// The picked contact is handled on the main looper, so it must be idled before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String names(int listType) {
		StringBuilder buf = new StringBuilder();
		// Each entry is written as the name, then ":message" when a personalized message is set,
		// then ";"; for example, Ben with a message gives "Ben Lee:Back at 5, Ben;".
		for (ContactData next : db.getContactsDataByStatus(STATUS, listType)) {
			buf.append(next.getDisplayName()).append(next.get_personilizedMessage() == null ? "" : ":"
					+ next.get_personilizedMessage()).append(";");
		}
		return buf.toString();
	}

	private boolean warningShown(PersonalizedContactList screen) {
		// The screen's warnings are shown as a fragment under this tag, so a non-null lookup means
		// a warning is on screen.
		return screen.getSupportFragmentManager().findFragmentByTag("alertdialog") != null;
	}

	@Test
	public void pickedContactJoinsEmergencyListOnce() {
		Uri anna = phoneContact("Anna", "+12025550123");
		// Creates a raw contact that has only a structured name and no phone number.
		Uri raw = app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
		ContentValues name = new ContentValues();
		name.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(raw));
		name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.GIVEN_NAME, "NoPhone");
		app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, name);
		// The first column of the contacts row is read as its id to build a plain contact URI,
		// unlike the lookup URI used for Anna.
		Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, "display_name='NoPhone'",
				null, null);
		c.moveToFirst();
		Uri noPhone = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0));
		c.close();
		// List type 1 is the one the editor's emergency button opens, as
		// listsEditorCountsTheListsAndOpensThem checks.
		PersonalizedContactList screen = open(1);

		pick(screen, anna);
		assertEquals("Anna Lee;", names(1));
		assertEquals(1, ((ListView) screen.findViewById(R.id.contact_list)).getAdapter().getCount());

		// Picking Anna again shows a warning instead of adding a duplicate, and picking the
		// contact with no phone adds nothing, so the list still reads "Anna Lee;".
		pick(screen, anna);
		assertTrue(warningShown(screen));
		pick(screen, noPhone);
		assertEquals("Anna Lee;", names(1));
	}

	@Test
	public void personalizedContactGetsItsMessageAndBackWaitsForOne() {
		PersonalizedContactList screen = open(2);
		pick(screen, phoneContact("Ben", "+12025550124"));

		EditText message = (EditText) screen.findViewById(R.id.message_title);
		// After a pick, the message field is enabled so a personalized text can be typed for that
		// contact.
		assertTrue(message.isEnabled());
		message.setText("Back at 5, Ben");
		screen.findViewById(R.id.assign_btn).performClick();
		assertEquals("Ben Lee:Back at 5, Ben;", names(2));

		// Carl is picked but gets no message, so pressing back shows a warning and the screen
		// stays open.
		pick(screen, phoneContact("Carl", "+12025550125"));
		screen.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(warningShown(screen));
		assertFalse(screen.isFinishing());
	}

	@Test
	public void groupContactsJoinSenderList() throws Exception {
		contacts.addNewContactGroup("Team", "com.google", "me@gmail.com");
		long groupId = contacts.getAllGroupsIds(true).get(0);
		contacts.createContactInGroup("Dan", "Roe", "+12025550126", groupId, "me@gmail.com");
		contacts.createContactInGroup("Eve", "Roe", "+12025550127", groupId, "me@gmail.com");
		// The controller is kept so the activity can be recreated after the group result arrives.
		ActivityController<PersonalizedContactList> controller = Robolectric.buildActivity(PersonalizedContactList.class,
				new Intent(app, PersonalizedContactList.class).putExtra("status_id", STATUS).putExtra("list_type", 3)).setup();
		PersonalizedContactList screen = controller.get();

		screen.findViewById(R.id.add_group).performClick();
		IntentForResult choose = shadowOf(screen).getNextStartedActivityForResult();
		GroupChooser chooser = Robolectric.buildActivity(GroupChooser.class, choose.intent).setup().get();
		ListView groups = (ListView) chooser.findViewById(R.id.contact_list);
		// Selects the first group by position, with the adapter's own id for that row; no row view
		// is passed.
		groups.performItemClick(null, 0, groups.getAdapter().getItemId(0));
		chooser.findViewById(R.id.adds_btn).performClick();
		assertTrue(chooser.isFinishing());
		// Hands the chooser's result code and intent back to the list screen as the answer to its
		// request.
		shadowOf(screen).receiveResult(choose.intent, shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
		// A rotation before the contacts service has started leaves no progress that nothing dismisses.
		controller.recreate();
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("progress_dialog"));

		// The group's two contacts are stored only after the queued service runs, and they come
		// back in the order Dan, Eve.
		runContactsService();
		assertEquals("Dan Roe;Eve Roe;", names(3));
		assertEquals(2, ((ListView) screen.findViewById(R.id.contact_list)).getAdapter().getCount());
	}

	@Test
	public void withoutASystemPickerTheAppsPickerAddsToTheList() throws Exception {
		// With checkActivities on, starting an activity that nothing resolves fails, so the system
		// picker is unavailable and the screen's own picker is started instead.
		shadowOf(app).checkActivities(true);
		// The app's picker reads contacts, so the permission is granted before it opens.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
		phoneContact("Fay", "+12025550128");
		PersonalizedContactList screen = open(1);

		screen.findViewById(R.id.adds_btn).performClick();
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		ContactsPickerActivity picker = Robolectric.buildActivity(ContactsPickerActivity.class, pick.intent).setup()
				.get();
		ListView rows = (ListView) picker.findViewById(R.id.contact_list);
		// Waits up to 300 rounds of 10 ms, about 3 seconds, for the picker's background load to
		// fill the list; the sleep gives the worker time and the idle delivers its result.
		for (int i = 0; i < 300 && rows.getChildCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Ticks the check box of the only row, Fay's contact.
		rows.getChildAt(0).findViewById(R.id.check).performClick();
		picker.findViewById(R.id.adds_btn).performClick();
		shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

		runContactsService();
		assertEquals("Fay Lee;", names(1));
	}

	@Test
	public void listsEditorCountsTheListsAndOpensThem() {
		// One emergency entry and one block entry, so the counters must read 1, 0 and 1 for
		// emergency, personalized and block.
		db.getContactListsTbl().insertContactToList(STATUS, 1, "lk1", "Gil");
		db.getBlockListTbl().insertDataToBlockList(STATUS, "+12025550129");
		ReplayStatusListsEditor editor = Robolectric.buildActivity(ReplayStatusListsEditor.class,
				new Intent(app, ReplayStatusListsEditor.class).putExtra("status_id", STATUS)).setup().get();
		assertEquals("1 0 1", ((TextView) editor.findViewById(R.id.emergency_count)).getText() + " "
				+ ((TextView) editor.findViewById(R.id.personilized_count)).getText() + " "
				+ ((TextView) editor.findViewById(R.id.block_count)).getText());

		editor.findViewById(R.id.emergency).performClick();
		Intent list = shadowOf(editor).getNextStartedActivity();
		assertEquals(PersonalizedContactList.class.getName(), list.getComponent().getClassName());
		// The emergency row opens the list screen with list_type 1.
		assertEquals(1, list.getIntExtra("list_type", 0));
	}

	/** Runs the contacts service's next queued request, as the worker thread would. */
	private void runContactsService() {
		Intent intent;
		// Skips other queued services until the contacts service comes up; assertNotNull fails the
		// test if the queue runs out first.
		do {
			intent = shadowOf(app).getNextStartedService();
			assertNotNull(intent);
		} while (!intent.getComponent().getClassName().equals(AddContactGroupIntentService.class.getName()));
		// Runs the request on the test thread, and the idle afterwards delivers whatever it posted
		// to the main looper.
		PhoneTestSupport.runIntentService(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
