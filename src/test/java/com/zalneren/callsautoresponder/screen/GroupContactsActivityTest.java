/*
 * Runs the contact group screens end to end against a stub contacts provider: a group is created
 * in the chooser, filled by hand, from the account picker and from a CSV import, exported, and its
 * contacts and the group itself are deleted. setUp registers the stub under the contacts
 * authority, adds one Google account and makes AsyncTasks run inline, so only the list queries on
 * the query handler's thread still need polling. Work sent to AddContactGroupIntentService is not
 * run automatically; runContactsService runs the next queued start by hand and then idles. Group
 * membership is read straight from ContactsHandler, apart from what the screens show.
 */
package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.PhoneTestSupport;
import com.zalneren.callsautoresponder.data.ContactGroupData;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.service.AddContactGroupIntentService;
import com.zalneren.callsautoresponder.service.ProgressListener;
import com.zalneren.callsautoresponder.utils.FileUtils;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GroupContactsActivityTest {

	/** BaseActivity's options menu ids: delete mode, delete, select all. */
	private static final int MENU_DELETE_MODE = 1, MENU_DELETE = 2, MENU_SELECT_ALL = 3;

	private Application app;
	private ContactsHandler contacts;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// The single account is the one a new group is created under, which is why Friends comes
		// back with this account's name.
		shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.com", "com.google"));
		// Running each AsyncTask's work on the calling thread makes those tasks finish before the
		// click that started them returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		contacts = ContactsHandler.getInstance(app);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles first so a dialog posted by the last click exists before the latest one is fetched.
	 */
	private static AlertDialog dialog() {
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps the entry of the dialog's list that reads the string text. */
	private static void choose(Activity screen, int text) {
		AlertDialog dialog = dialog();
		ListView items = dialog.getListView();
		// Every entry whose text equals the string resource is clicked, with its position as the
		// item id; if none matches, nothing is clicked and a later assertion fails instead.
		for (int i = 0; i < items.getCount(); i++) {
			if (screen.getString(text).equals(items.getItemAtPosition(i))) {
				items.performItemClick(null, i, i);
			}
		}
		idle();
	}

	/** Waits for the screen's list query, which runs on the query handler's thread. */
	private static ListView rows(Activity screen, int count) throws InterruptedException {
		ListView rows = (ListView) screen.findViewById(R.id.contact_list);
		// Polls up to 300 times with 10 ms sleeps, about three seconds, idling each round so a
		// result posted back to the main thread gets applied; on timeout the assertion below fails
		// with the last count seen.
		for (int i = 0; i < 300 && rows.getAdapter().getCount() != count; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(count, rows.getAdapter().getCount());
		return rows;
	}

	private void runContactsService() {
		PhoneTestSupport.runNextService(app, AddContactGroupIntentService.class);
		idle();
	}

	/**
	 * Joins column 1 of every member row with a trailing semicolon: one contact gives "Anna Lee,
	 * Jr;" and an empty group gives "". The progress callbacks are ignored.
	 */
	private String members(long groupId) {
		StringBuilder buf = new StringBuilder();
		for (String[] row : contacts.getContactsOfCroup(groupId, new ProgressListener() {
			public void onProgress(int persent) {
			}

			public void onFinish(int errorCode, String msg) {
			}
		})) {
			buf.append(row[1]).append(";");
		}
		return buf.toString();
	}

	@Test
	public void groupIsCreatedFilledExportedReimportedAndDeleted() throws Exception {
		GroupChooser groups = Robolectric.buildActivity(GroupChooser.class).setup().get();
		groups.findViewById(R.id.adds_btn).performClick();
		AlertDialog addGroup = dialog();
		((EditText) addGroup.findViewById(R.id.new_account_name)).setText("Friends");
		addGroup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ArrayList<ContactGroupData> list = contacts.getContactsGroupList(true);
		assertEquals("Friends me@gmail.com", list.get(0).getGroupName() + " " + list.get(0).getAccountName());

		ListView groupList = (ListView) groups.findViewById(R.id.contact_list);
		// The click passes the adapter's id for row 0; the chooser answers by starting the group
		// screen, and that intent is used to build it below.
		groupList.performItemClick(null, 0, groupList.getAdapter().getItemId(0));
		GroupContactsActivity group = Robolectric.buildActivity(GroupContactsActivity.class,
				shadowOf(groups).getNextStartedActivity()).setup().get();
		long groupId = list.get(0).getId();

		// Fill: a contact typed in by hand.
		group.findViewById(R.id.adds_btn).performClick();
		choose(group, R.string.add_type_manual);
		IntentForResult manual = shadowOf(group).getNextStartedActivityForResult();
		AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, manual.intent).setup().get();
		((EditText) add.findViewById(R.id.first_name)).setText("Anna");
		((EditText) add.findViewById(R.id.last_name)).setText("Lee, Jr");
		((EditText) add.findViewById(R.id.mobile_phone)).setText("+12025550123");
		add.findViewById(R.id.btn_save).performClick();
		idle();
		assertTrue(add.isFinishing());
		assertEquals("Anna Lee, Jr;", members(groupId));
		// The add screen's result is handed back as cancelled, yet the group screen is still
		// expected to reload and show the new row.
		shadowOf(group).receiveResult(manual.intent, Activity.RESULT_CANCELED, null);
		rows(group, 1);

		// Export: the service writes the CSV and the screen shows where.
		group.findViewById(R.id.add_group).performClick();
		runContactsService();
		// The export file is named after the group and sits in the application's export/contacts
		// folder.
		File csv = new File(FileUtils.getApplicationFolder("export/contacts", -1), "Friends.csv");
		// A header row comes first and each line ends in a newline; the last name holds a comma,
		// so it is written in quotes.
		assertEquals("First name,Last name,Phone\nAnna,\"Lee, Jr\",+12025550123\n",
				new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
		// The completion dialog's message must include the full path of the written file.
		assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains(csv.getPath()));

		// Delete the contact from the phone, then import the file again.
		shadowOf(group).clickMenuItem(MENU_DELETE_MODE);
		shadowOf(group).clickMenuItem(MENU_SELECT_ALL);
		shadowOf(group).clickMenuItem(MENU_DELETE);
		// Picking delete from the contact list removes the person from the phone as well as from
		// the group, so both the member list and the lookup by number come back empty.
		choose(group, R.string.delete_types_from_contact_list);
		assertEquals("", members(groupId));
		assertEquals(null, contacts.getLookupByPhoneNumber("+12025550123"));

		group.findViewById(R.id.adds_btn).performClick();
		choose(group, R.string.add_type_import);
		IntentForResult open = shadowOf(group).getNextStartedActivityForResult();
		// The import picker's result is a file URI pointing at the CSV exported above; the service
		// started by the screen reads it.
		shadowOf(group).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
		runContactsService();
		assertEquals("Anna Lee, Jr;", members(groupId));
		// The result message is only checked for the digit 1, matching the single contact row in
		// the file.
		assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("1"));

		// Delete the group.
		shadowOf(groups).clickMenuItem(MENU_DELETE_MODE);
		shadowOf(groups).clickMenuItem(MENU_SELECT_ALL);
		shadowOf(groups).clickMenuItem(MENU_DELETE);
		assertEquals(0, contacts.getContactsGroupList(true).size());
		assertEquals(0, groupList.getAdapter().getCount());
	}

	@Test
	public void contactsPickedFromTheAccountJoinTheGroup() throws Exception {
		// The account picker reads the device contacts, so READ_CONTACTS is granted first.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
		contacts.addNewContactGroup("Friends", "com.google", "me@gmail.com");
		contacts.addNewContactGroup("Work", "com.google", "me@gmail.com");
		// Taking ids by index relies on getAllGroupsIds returning the groups in creation order.
		long friends = contacts.getAllGroupsIds(true).get(0), work = contacts.getAllGroupsIds(true).get(1);
		// Ben belongs to Friends, not Work, so the picker opened for Work offers him as its one
		// row.
		contacts.createContactInGroup("Ben", "Roe", "+12025550124", friends, "me@gmail.com");
		GroupContactsActivity group = Robolectric.buildActivity(GroupContactsActivity.class,
				new Intent(app, GroupContactsActivity.class).putExtra("groupId", work).putExtra("groupName", "Work")
						.putExtra("accountName", "me@gmail.com")).setup().get();

		group.findViewById(R.id.adds_btn).performClick();
		choose(group, R.string.add_type_pick);
		IntentForResult pick = shadowOf(group).getNextStartedActivityForResult();
		ContactsPickerActivity picker = Robolectric.buildActivity(ContactsPickerActivity.class, pick.intent).setup()
				.get();
		ListView rows = rows(picker, 1);
		// Ticks the checkbox of the only row before confirming the pick.
		rows.getChildAt(0).findViewById(R.id.check).performClick();
		picker.findViewById(R.id.adds_btn).performClick();
		assertTrue(picker.isFinishing());
		// The picker's own result code and intent are delivered to the group screen as its
		// activity result, which queues the service run that adds Ben to Work.
		shadowOf(group).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		runContactsService();

		assertEquals("Ben Roe;", members(work));
		rows(group, 1);
	}

	/** The add chooser keeps its group through a rotation; a delete the closing screen can't finish drops its progress. */
	@Test
	public void addChooserSurvivesARotationAndAnUnfinishedDeleteDropsItsProgress() throws Exception {
		contacts.addNewContactGroup("Friends", "com.google", "me@gmail.com");
		long friends = contacts.getAllGroupsIds(true).get(0);
		contacts.createContactInGroup("Ben", "Roe", "+12025550124", friends, "me@gmail.com");
		ActivityController<GroupContactsActivity> controller = Robolectric.buildActivity(GroupContactsActivity.class,
				new Intent(app, GroupContactsActivity.class).putExtra("groupId", friends).putExtra("groupName", "Friends")
						.putExtra("accountName", "me@gmail.com")).setup();
		controller.get().findViewById(R.id.adds_btn).performClick();
		idle();
		// recreate destroys and rebuilds the activity as a rotation would, while the add chooser
		// is open.
		controller.recreate();
		GroupContactsActivity group = controller.get();
		choose(group, R.string.add_type_manual);
		// The rebuilt chooser must still pass the group's id on; the default of -1 makes a lost id
		// fail.
		assertEquals(friends, shadowOf(group).getNextStartedActivityForResult().intent.getLongExtra("groupId", -1));

		rows(group, 1);
		shadowOf(group).clickMenuItem(MENU_DELETE_MODE);
		shadowOf(group).clickMenuItem(MENU_SELECT_ALL);
		shadowOf(group).clickMenuItem(MENU_DELETE);
		// Finishing before the delete is chosen means the delete runs on a closing screen;
		// afterwards no fragment tagged progress_dialog may remain.
		group.finish();
		choose(group, R.string.delete_types_from_contact_list);
		assertNull(group.getSupportFragmentManager().findFragmentByTag("progress_dialog"));
	}
}
