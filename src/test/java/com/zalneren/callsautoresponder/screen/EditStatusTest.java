/*
 * Tests the four status editors, picked by type through SCREENS (type 1 responder, 2 sender, 3
 * keyword responder, 4 subscription message). The tests cover creating, editing, reopening and
 * deleting statuses, name checks, the checks and limits on attachments, sending a test message,
 * switching between statuses and the screens started from the editor, and choosing a subscription
 * offer. The helpers click, press and open all idle the main looper for 400 ms afterwards, so
 * delayed posts such as the save task's result have run before the next assertion. Dialogs are
 * always reached as the latest one shown.
 */
package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.LifecycleTestSupport;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.ui.AttachmentImageSpan;
import com.zalneren.callsautoresponder.utils.APNHelper;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EditStatusTest {

	private static final Class<?>[] SCREENS = { EditResponderStatus.class, EditSenderStatus.class,
			EditKeywordResponderStatus.class, EditSubscriptionMsgStatus.class };

	private final Application app = RuntimeEnvironment.getApplication();
	private DbHandler db;
	private SettingsHandler settings;

	@Before
	public void setUp() {
		db = DbHandler.getInstance(app);
		settings = SettingsHandler.getInstance(app);
		// The save task's background part runs at once; its result is posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@SuppressWarnings("unchecked")
	private EditStatus open(int type, Intent extras) {
		// Types are 1-based and SCREENS is 0-based, so type 1 opens EditResponderStatus.
		Class<? extends EditStatus> screenClass = (Class<? extends EditStatus>) SCREENS[type - 1];
		EditStatus screen = Robolectric.buildActivity(screenClass, new Intent(app, screenClass).putExtras(extras))
				.setup().get();
		idle();
		return screen;
	}

	private static void idle() {
		// idleFor moves the looper clock forward, so tasks posted with delays of up to 400 ms run
		// as well.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String dialogMessage() {
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	private static EditText edit(Activity screen, int id) {
		return (EditText) screen.findViewById(id);
	}

	private static EditText findEditText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		// A depth-first search that returns the first EditText found, or null; it is used for the
		// test-number dialog, whose field has no id known here.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = findEditText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private int alertMessageRes(BaseActivity screen) {
		// Reads the message resource id from the arguments of the fragment tagged "alertdialog";
		// if no such alert is showing, this throws instead of returning a value.
		return screen.getSupportFragmentManager().findFragmentByTag("alertdialog").getArguments().getInt("msg_res");
	}

	private void addStatusInDialog(String name) {
		((EditText) dialog().findViewById(R.id.new_status_name)).setText(name);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	private Status status(String name, int type) {
		// Looks a status up by exact name among the statuses of the given type; null if none
		// matches.
		for (Status status : db.getStatusesTbl().getStatusData(type)) {
			if (status.getName().equals(name)) {
				return status;
			}
		}
		return null;
	}

	private String messageText(int statusId) {
		return db.getMessagesTbl().getMessageById(db.getStatusesTbl().getStatus(statusId).getMsgId()).getMessageText();
	}

	private static int spans(EditStatus editor) {
		CharSequence text = edit(editor, R.id.assign_msg).getText();
		// Counts attachment image spans in the message field; this is how the tests see how many
		// attachments the text holds.
		return ((android.text.Spanned) text).getSpans(0, text.length(), AttachmentImageSpan.class).length;
	}

	private void enableMms() {
		// Mobile data, a saved APN and storage permission are the three checks that
		// attachmentChecksAndLimits shows blocking the add-attachment button.
		shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(true);
		new APNHelper.Apn("http://mmsc.example", "", "").saveInSettings(settings);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private Uri file(String name, int bytes) throws Exception {
		File file = new File(app.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		// A positive size writes that many zero bytes, which are not a valid image; zero writes a
		// 40x40 PNG instead.
		if (bytes > 0) {
			out.write(new byte[bytes]);
		} else {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		out.close();
		return Uri.fromFile(file);
	}

	/**
	 * The add-attachment button opens AttachmentsChooser, which returns what the picker gave it.
	 */
	private Intent pickAttachment(EditStatus editor, int buttonId, Uri picked) {
		click(editor, R.id.add_attachment);
		// Each request is handed on by hand: the editor's request starts the chooser, the
		// chooser's picker is answered with picked, and the chooser's result is passed back to the
		// editor. The chooser must finish once it gets the pick.
		Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
		assertEquals(AttachmentsChooser.class.getName(), request.getComponent().getClassName());
		AttachmentsChooser chooser = Robolectric.buildActivity(AttachmentsChooser.class, new Intent(request)).setup().get();
		click(chooser, buttonId);
		Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
		shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(chooser.isFinishing());
		shadowOf(editor).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		idle();
		return shadowOf(chooser).getResultIntent();
	}

	/**
	 * Each type: create, a message with a tag (and keywords for type 3, an image for types 1/2),
	 * save, rename, reopen with its data, delete.
	 */
	@Test
	public void eachTypeIsCreatedEditedReopenedAndDeleted() throws Exception {
		enableMms();
		// This setting is on before the loop, so the attachment flow below goes straight to the
		// chooser without the one-time MMS note.
		settings.saveInSettings("apn_clarification", true, true);
		for (int type = 1; type <= 4; type++) {
			// open_add shows the add dialog as soon as the screen opens; the name typed there is
			// the name the new status is saved under.
			EditStatus editor = open(type, new Intent().putExtra("open_add", true));
			String name = "Status " + type;
			addStatusInDialog(name);
			Status created = status(name, type);
			assertEquals(name, edit(editor, R.id.set_name).getText().toString());

			edit(editor, R.id.assign_msg).setText("Hi ");
			// The cursor is put after "Hi ", and the first tag in the list is inserted there.
			edit(editor, R.id.assign_msg).setSelection(3);
			click(editor, R.id.add_tag);
			dialog().getListView().performItemClick(null, 0, 0);
			assertEquals("Hi [NAME]", edit(editor, R.id.assign_msg).getText().toString());
			if (type == 3) {
				edit(editor, R.id.keywords).setText("ping");
			}
			click(editor, R.id.btn_save);
			Status saved = db.getStatusesTbl().getStatus(created.getId());
			assertEquals("Hi [NAME]", db.getMessagesTbl().getMessageById(saved.getMsgId()).getMessageText());
			// Keywords are saved only by type 3; the other types keep an empty string.
			assertEquals(type == 3 ? "ping" : "", saved.getKeyWords());

			if (type <= 2) {
				Intent result = pickAttachment(editor, R.id.image_att, file("pic" + type + ".png", 0));
				// Choosing an image in the chooser gives content type 2, and saving turns the
				// message into type 2 with an image row.
				assertEquals(2, result.getIntExtra(AttachmentsChooser.CONTENT_TYPE, 0));
				assertEquals(1, spans(editor));
				click(editor, R.id.btn_save);
				Message msg = db.getMessagesTbl().getMessageById(saved.getMsgId());
				assertEquals(2, msg.getType());
				Attachment image = null;
				for (Attachment att : db.getAttachmentsTbl().getAttachmentsByMessageId(msg.getId())) {
					image = att.getType() == 2 ? att : image;
				}
				// The stored URL points to a file under an attachments folder, and that file must
				// exist.
				assertTrue(image.getUrl(), image.getUrl().contains("/attachments/msg_"));
				assertTrue(new File(Uri.parse(image.getUrl()).getPath()).isFile());

				// A second picture put before the first: the rows follow the text's order.
				edit(editor, R.id.assign_msg).setSelection(0);
				pickAttachment(editor, R.id.image_att, file("first" + type + ".png", 0));
				click(editor, R.id.btn_save);
				StringBuilder types = new StringBuilder();
				for (Attachment att : db.getAttachmentsTbl().getAttachmentsByMessageId(msg.getId())) {
					types.append(att.getType());
				}
				// The rows are read in text order: the new picture comes first, with each
				// picture's type-2 row followed by a type-4 row.
				assertEquals("2424", types.toString());
			}

			edit(editor, R.id.set_name).setText(name + " renamed");
			click(editor, R.id.btn_save);
			assertEquals(name + " renamed", db.getStatusesTbl().getStatus(created.getId()).getName());
			// Renaming also updates the entry shown in the status spinner.
			assertEquals(name + " renamed", ((Spinner) editor.findViewById(R.id.statuses)).getSelectedItem().toString());

			EditStatus reopened = open(type, new Intent().putExtra("status_id", created.getId()));
			assertEquals(name + " renamed", edit(reopened, R.id.set_name).getText().toString());
			// The image spans are at the start of the text, so only the end of the reloaded text
			// is compared; image types get both pictures back.
			assertTrue(edit(reopened, R.id.assign_msg).getText().toString().endsWith("Hi [NAME]"));
			assertEquals(type <= 2 ? 2 : 0, spans(reopened));
			assertEquals(type == 3 ? "ping" : "", edit(reopened, R.id.keywords).getText().toString());

			click(reopened, R.id.delete_status);
			assertTrue(dialogMessage().contains(name + " renamed"));
			// Confirming the delete removes the status row, so looking it up by id returns null.
			press(DialogInterface.BUTTON_POSITIVE);
			assertNull(db.getStatusesTbl().getStatus(created.getId()));
		}
	}

	@Test
	public void emptyAndDuplicateNamesAreRefusedAndAnActiveStatusIsNotDeleted() {
		// Opened without an id or open_add, the editor for a type with no statuses shows the add
		// dialog by itself, and the first addStatusInDialog call fills that dialog.
		EditStatus editor = open(2, new Intent());
		addStatusInDialog("");
		assertEquals(R.string.edit_status_no_empty_name, alertMessageRes(editor));
		click(editor, R.id.add_status);
		// The seeded status has the type-1 default name, yet a type-2 status with that name is
		// refused, so names are checked across all types.
		addStatusInDialog(app.getString(R.string.default_status_name));
		assertEquals(R.string.edit_status_duplicate_name, alertMessageRes(editor));
		assertTrue(db.getStatusesTbl().getStatusData(2).isEmpty());
		click(editor, R.id.add_status);
		// Cancelling the add dialog while the type has no status closes the editor.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(editor.isFinishing());

		// The seeded status runs the default profile.
		EditStatus responder = open(1, new Intent());
		click(responder, R.id.delete_status);
		// The seeded responder status belongs to the default profile, so deleting it is refused
		// with this message and it stays in the table.
		assertEquals(app.getString(R.string.delete_active_status), dialogMessage());
		assertEquals(1, db.getStatusesTbl().getStatusData(1).size());
	}

	/**
	 * Data off, then the one-time MMS note and a missing APN, stop the chain; then the size and
	 * count limits.
	 */
	@Test
	public void attachmentChecksAndLimits() throws Exception {
		EditStatus editor = open(1, new Intent());
		click(editor, R.id.add_attachment);
		// The checks run one after another: no mobile data stops at the first dialog; with data,
		// the one-time MMS note comes next, and accepting it shows the missing-APN message. No
		// chooser is started in any of these cases.
		assertEquals(app.getString(R.string.no_data_enabled), dialogMessage());
		shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(true);
		click(editor, R.id.add_attachment);
		assertEquals(app.getString(R.string.mms_first_clarification), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.apn_config_miss), dialogMessage());
		assertNull(shadowOf(editor).getNextStartedActivityForResult());

		// With an APN but no storage permission the button asks for the one the manifest declares;
		// Allow opens the chooser.
		new APNHelper.Apn("http://mmsc.example", "", "").saveInSettings(settings);
		click(editor, R.id.add_attachment);
		ShadowActivity.PermissionsRequest asked = shadowOf(editor).getLastRequestedPermission();
		String[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		// The permission the button asks for must be declared in the manifest; once it is granted
		// and the result is reported, the chooser starts.
		assertTrue(Arrays.asList(declared).containsAll(Arrays.asList(asked.requestedPermissions)));
		shadowOf(app).grantPermissions(asked.requestedPermissions);
		editor.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(AttachmentsChooser.class.getName(),
				shadowOf(editor).getNextStartedActivityForResult().intent.getComponent().getClassName());

		enableMms();
		edit(editor, R.id.assign_msg).setText("");
		// A 700 KB audio file is refused with this alert, and no span is added to the empty
		// message.
		pickAttachment(editor, R.id.audio_att, file("long.mp3", 700 * 1024));
		assertEquals(R.string.toast_attachment_max_count_reached, alertMessageRes(editor));
		assertEquals(0, spans(editor));
		for (int i = 0; i < 6; i++) {
			pickAttachment(editor, R.id.image_att, file("pic" + i + ".png", 0));
		}
		// Six pictures are picked, but only five spans remain, so the editor stops adding at five
		// attachments.
		assertEquals(5, spans(editor));
	}

	@Test
	public void sendTestQueuesATestMessage() throws Exception {
		EditStatus editor = open(1, new Intent());
		int statusId = db.getStatusesTbl().getStatusData(1).get(0).getId();
		click(editor, R.id.btn_send_test);
		// Confirming with no number shows the empty-number error; the second press closes that
		// error, and the number is typed into the dialog's field before the third press.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.empty_test_number_error), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		findEditText(dialog().getWindow().getDecorView()).setText("5551234");
		press(DialogInterface.BUTTON_POSITIVE);

		Intent sent = LifecycleTestSupport.runStatusHandler(app);
		assertEquals(StatusHandler.ACTION_SEND_TEST, sent.getAction());
		assertEquals(statusId, sent.getIntExtra("status_id", -1));
		// The queued row is found by its phone number, and its is_test_message column must be 1.
		Cursor row = db.getDb().query("sending_mms_v2", new String[] { "is_test_message" }, "phone_number=?",
				new String[] { "5551234" }, null, null, null);
		assertTrue(row.moveToFirst());
		assertEquals(1, row.getInt(0));
		row.close();
	}

	/**
	 * Switching saves the current status first; the list rows, Set time, Cancel and Back.
	 */
	@Test
	public void switchListsSetTimeCancelAndBack() {
		Status meeting = db.getStatusesTbl().getStatusData(1).get(0);
		int second = (int) db.getStatusesTbl().createNewStatus("Second", 1);
		EditStatus editor = open(1, new Intent().putExtra("status_id", second));
		edit(editor, R.id.assign_msg).setText("Edited");
		((Spinner) editor.findViewById(R.id.statuses)).setSelection(0);
		idle();
		assertEquals("Edited", messageText(second));
		assertEquals(meeting.getName(), edit(editor, R.id.set_name).getText().toString());

		// Each pair is a button id and the list_type expected in the intent it starts; 0 stands
		// for the block list, which gets no list_type extra and so falls back to 0.
		int[][] rows = { { R.id.emergency, 1 }, { R.id.personalized, 2 }, { R.id.block, 0 } };
		for (int[] row : rows) {
			click(editor, row[0]);
			Intent list = shadowOf(editor).getNextStartedActivityForResult().intent;
			assertEquals((row[1] == 0 ? BlockList.class : PersonalizedContactList.class).getName(),
					list.getComponent().getClassName());
			assertEquals(meeting.getId(), list.getIntExtra("status_id", -1));
			assertEquals(row[1], list.getIntExtra("list_type", 0));
		}
		edit(editor, R.id.assign_msg).setText("Back text");
		// Back saves the status shown before the editor finishes.
		editor.onBackPressed();
		idle();
		assertTrue(editor.isFinishing());
		assertEquals("Back text", messageText(meeting.getId()));

		EditStatus timed = open(1, new Intent().putExtra("status_id", second));
		// Set time starts SetResponderStatus with the status id and closes the editor.
		click(timed, R.id.btn_set_time);
		Intent set = shadowOf(timed).getNextStartedActivity();
		assertEquals(SetResponderStatus.class.getName(), set.getComponent().getClassName());
		assertEquals(second, set.getIntExtra("status_id", -1));
		assertTrue(timed.isFinishing());

		int sender = (int) db.getStatusesTbl().createNewStatus("Sender", 2);
		// Opened without an id, the sender editor shows the only type-2 status, the one just
		// created, so its id comes back in the result.
		EditStatus senderEditor = open(2, new Intent());
		click(senderEditor, R.id.sender_edit);
		Intent list = shadowOf(senderEditor).getNextStartedActivityForResult().intent;
		assertEquals(PersonalizedContactList.class.getName(), list.getComponent().getClassName());
		assertEquals(3, list.getIntExtra("list_type", 0));
		edit(senderEditor, R.id.assign_msg).setText("To all");
		// Cancel still saves the edited text and returns RESULT_OK with the status id.
		click(senderEditor, R.id.btn_cancel);
		assertTrue(senderEditor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(senderEditor).getResultCode());
		assertEquals(sender, shadowOf(senderEditor).getResultIntent().getIntExtra("status_id", -1));
		assertEquals("To all", messageText(sender));
	}

	@Test
	public void theChosenSubscriptionOfferIsSavedByItsId() {
		// The offer spinner depends on the has_subscription setting, which is turned on first.
		settings.saveInSettings("has_subscription", true, true);
		db.getSubscriptionsTbl().createNewSubscription("A");
		int offerB = db.getSubscriptionsTbl().createNewSubscription("B");
		int sender = (int) db.getStatusesTbl().createNewStatus("Sender", 2);
		EditStatus editor = open(2, new Intent());
		edit(editor, R.id.assign_msg).setText("Offer");
		click(editor, R.id.send_opt_in_cb);
		((Spinner) editor.findViewById(R.id.subscription_offers)).setSelection(1);
		idle();
		click(editor, R.id.btn_save);
		Status saved = db.getStatusesTbl().getStatus(sender);
		assertTrue(saved.isSendOptIn());
		// Position 1 is offer B, and the status stores B's id rather than its spinner position;
		// reopening turns that id back into position 1.
		assertEquals(offerB, saved.getSubscrId());
		EditStatus reopened = open(2, new Intent());
		assertEquals(1, ((Spinner) reopened.findViewById(R.id.subscription_offers)).getSelectedItemPosition());
	}
}
