/*
 * Tests the sent-messages screen in its two modes: a per-run summary when opened with no extras,
 * and a recipient list when given profile_id and run_id. The CSV export behind the summary is
 * tested as well. setUp inserts one message and three queued sends of one run, then moves two of
 * them to other status values, so each test starts with one row in each state. The screen loads
 * its rows asynchronously, so rows() polls until the adapter holds the expected count. Context
 * menu actions are reached by building the menu by hand, and status() reads a row directly from
 * the table to check what resend and delete stored.
 */
package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.zalneren.callsautoresponder.callreceiver.PhoneTestSupport;
import com.zalneren.callsautoresponder.callreceiver.SenderService;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponder.service.ExportLogsIntentService;
import com.zalneren.callsautoresponder.service.ProgressListener;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.stubs.contacts.ContactsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
public class SentListTest {

	private Application app;
	private SendingMessagesTbl tbl;
	/**
	 * Row ids are kept so the tests can check each row in the table directly after an action.
	 */
	private long sentId, failedId, queuedId;

	/** One run (profile 5, run 1) of "Meeting": one sent, one failed, one still queued. */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		DbHandler db = DbHandler.getInstance(app);
		tbl = db.getSendingMessagesTbl();
		int msgId = (int) db.getMessagesTbl().insertMessage(1, "Back at 5", 1);
		// The three rows differ only in phone number and share every other argument, which makes
		// them one run with one recipient each.
		sentId = tbl.addForSending(5, 1, 2, "Meeting", null, 1, "+15550001", msgId);
		failedId = tbl.addForSending(5, 1, 2, "Meeting", null, 1, "+15550002", msgId);
		queuedId = tbl.addForSending(5, 1, 2, "Meeting", null, 1, "+15550003", msgId);
		// Only two rows are updated; the third keeps the status that addForSending gave it.
		tbl.updateMessageStatus((int) sentId, 2, 0);
		tbl.updateMessageStatus((int) failedId, 3, 1);
	}

	private SentList open(Intent intent) {
		return Robolectric.buildActivity(SentList.class, intent).setup().get();
	}

	/** Lets the list's async query deliver until the list holds n rows. */
	private ListView rows(SentList activity, int n) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(R.id.list);
		// Polls up to 300 times with 10 ms sleeps, idling the main looper so a finished background
		// query is delivered; a null adapter means no result has arrived yet.
		for (int i = 0; i < 300 && (list.getAdapter() == null || list.getAdapter().getCount() != n); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// If the wait ran out, this assertion fails and reports the actual row count.
		assertEquals(n, list.getAdapter().getCount());
		return list;
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Opens the row's context menu and selects the item with the given id or title. */
	private boolean contextSelect(SentList activity, ListView list, int position, int itemId, int titleRes) {
		// Builds a fresh row view to use as the target of the menu info.
		View row = list.getAdapter().getView(position, null, list);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, position, 0);
		// setCurrentMenuInfo attaches this info to every item the menu adds, so
		// onContextItemSelected can tell which row was chosen.
		menu.setCurrentMenuInfo(info);
		// Calling onCreateContextMenu directly fills the menu as a long press on the row would.
		activity.onCreateContextMenu(menu, list, info);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// A nonzero itemId matches by id, otherwise a nonzero title resource matches by title
			// text; passing 0 skips that check.
			if ((itemId != 0 && item.getItemId() == itemId)
					|| (titleRes != 0 && item.getTitle().equals(activity.getString(titleRes)))) {
				return activity.onContextItemSelected(item);
			}
		}
		// Returns false when no item matched, which makes the caller's assertTrue fail.
		return false;
	}

	private int status(long id) {
		Cursor c = DbHandler.getInstance(app).getDb().rawQuery(
				"select status, error_type from sending_mms_v2 where _id=?", new String[] { String.valueOf(id) });
		try {
			// Packs the two columns as status * 10 + error_type, so status 2 with error 0 gives
			// 20; -100 means the row no longer exists.
			return c.moveToFirst() ? c.getInt(0) * 10 + c.getInt(1) : -100;
		} finally {
			c.close();
		}
	}

	@Test
	public void summaryShowsTheRunAndItsDetailsShowEachRecipient() throws Exception {
		SentList summary = open(new Intent(app, SentList.class));
		ListView list = rows(summary, 1);
		View run = list.getAdapter().getView(0, null, list);
		assertEquals("Meeting", text(run, R.id.profile_name));
		// With one row in each state, the sending, sent and error counts are each 1.
		assertEquals("1", text(run, R.id.sending_count));
		assertEquals("1", text(run, R.id.sent_count));
		assertEquals("1", text(run, R.id.error_count));

		// Tapping the run opens the same activity with that run's profile_id 5 and run_id 1.
		list.performItemClick(run, 0, 0);
		Intent details = shadowOf(summary).getNextStartedActivity();
		assertEquals(5L, details.getLongExtra("profile_id", -1));
		assertEquals(1, details.getIntExtra("run_id", -1));

		SentList detail = open(details);
		ListView recipients = rows(detail, 3);
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			View row = recipients.getAdapter().getView(i, null, recipients);
			assertEquals("Back at 5", text(row, R.id.text));
			seen.append(text(row, R.id.recipient)).append('=').append(text(row, R.id.state)).append(';');
		}
		// The recipients appear in insertion order, each showing the state text for its row.
		assertEquals("+15550001=" + app.getString(R.string.sent_ok) + ";+15550002=" + app.getString(R.string.sent_err)
				+ ";+15550003=" + app.getString(R.string.sent_process) + ";", seen.toString());
	}

	/** A recycled row of a recipient with no photo drops the photo of the recipient it showed before. */
	@Test
	public void recycledRecipientRowDropsThePreviousPhoto() throws Exception {
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// The contact has only the first recipient's number, so only row 0 has a photo.
		PhoneTestSupport.contact(app, "Ann", "+15550001");
		Cursor raw = app.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, null,
				null, null);
		raw.moveToFirst();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8 by 8 PNG is enough to give the contact a photo.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues photo = new ContentValues();
		photo.put(Data.RAW_CONTACT_ID, raw.getLong(0));
		photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
		photo.put(Photo.PHOTO, png.toByteArray());
		app.getContentResolver().insert(Data.CONTENT_URI, photo);
		raw.close();

		SentList detail = open(new Intent(app, SentList.class).putExtra("profile_id", 5L).putExtra("run_id", 1));
		ListView recipients = rows(detail, 3);
		View row = recipients.getAdapter().getView(0, null, recipients);
		Drawable annPhoto = ((ImageView) row.findViewById(R.id.userpic)).getDrawable();
		// Binding the same view to row 1, whose number belongs to no contact, must replace the
		// drawable left from row 0.
		recipients.getAdapter().getView(1, row, recipients);
		assertNotSame(annPhoto, ((ImageView) row.findViewById(R.id.userpic)).getDrawable());
	}

	@Test
	public void resendOfTheRunRequeuesItsFailedRow() throws Exception {
		SentList summary = open(new Intent(app, SentList.class));
		ListView list = rows(summary, 1);
		// No item id is given, so the resend item is found by its title.
		assertTrue(contextSelect(summary, list, 0, 0, R.string.resend_error_messages));

		// The resend runs through two services in order: StatusHandler receives ACTION_RESEND, and
		// then the next SenderService request runs.
		assertEquals(StatusHandler.ACTION_RESEND, PhoneTestSupport.runNextService(app, StatusHandler.class).getAction());
		PhoneTestSupport.runNextService(app, SenderService.class);

		// 1 * 10 - 1 is 9, the packing of status 1 with error_type -1; the sent row keeps 20.
		assertEquals(1 * 10 - 1, status(failedId));
		assertEquals(2 * 10, status(sentId));
	}

	@Test
	public void deleteRemovesARowInDetailsAndTheWholeRunInTheSummary() throws Exception {
		Intent details = new Intent(app, SentList.class).putExtra("profile_id", 5L).putExtra("run_id", 1);
		SentList detail = open(details);
		ListView recipients = rows(detail, 3);
		// Deleting in the details view removes only the selected row, here the sent one, and
		// leaves two.
		assertTrue(contextSelect(detail, recipients, 0, R.id.delete, 0));
		rows(detail, 2);
		assertEquals(-100, status(sentId));

		SentList summary = open(new Intent(app, SentList.class));
		// Deleting the run in the summary removes the rows still left, so the failed and queued
		// rows are gone as well.
		assertTrue(contextSelect(summary, rows(summary, 1), 0, R.id.delete, 0));
		rows(summary, 0);
		assertEquals(-100, status(failedId));
		assertEquals(-100, status(queuedId));
	}

	@Test
	public void exportWritesTheSummaryToCsv() throws Exception {
		// The export button is expected to be visible with has_keywords set; the flag is stored
		// before the summary is built.
		SettingsHandler.getInstance(app).saveInSettings("has_keywords", true, true);
		ActivityController<SentList> summaryCtrl = Robolectric.buildActivity(SentList.class).setup();
		SentList summary = summaryCtrl.get();
		rows(summary, 1);
		// Back from a run's details: the summary must still receive the export's result.
		ActivityController<SentList> detailCtrl = Robolectric.buildActivity(SentList.class,
				new Intent(app, SentList.class).putExtra("profile_id", 5L).putExtra("run_id", 1)).setup();
		// The summary is paused and resumed while the details activity is torn down, as happens
		// when returning from the details view.
		summaryCtrl.pause().resume();
		detailCtrl.pause().stop().destroy();
		View export = summary.findViewById(R.id.export_btn);
		assertEquals(View.VISIBLE, export.getVisibility());
		export.performClick();
		AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) nameDialog.findViewById(999888777)).setText("report_1");
		nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the positive button's posted work start the export service.
		shadowOf(Looper.getMainLooper()).idle();

		Intent toExport = shadowOf(app).getNextStartedService();
		assertEquals(ExportLogsIntentService.class.getName(), toExport.getComponent().getClassName());
		// The service is only queued here, so the export still counts as in progress.
		assertTrue(ExportLogsIntentService.isInProgress());
		// Leaving and coming back while the export runs shows the progress again (dialog 23).
		summaryCtrl.pause().resume();
		Dialog progress = shadowOf(summary).getDialogById(23);
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		PhoneTestSupport.runIntentService(toExport);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ExportLogsIntentService.isInProgress());
		// removeDialog dismisses it on a device; Robolectric's shadow only forgets the id.
		assertNull(shadowOf(summary).getDialogById(23));
		// When the export finishes, its result is shown as an alert fragment.
		assertNotNull(summary.getSupportFragmentManager().findFragmentByTag("alertdialog"));

		File csv = new File(Environment.getExternalStorageDirectory(), UiConst.APP_FOLDER_NAME + "/export/stat/report_1.csv");
		List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
		// The file holds the header line plus one line for the single run.
		assertEquals(2, lines.size());
		assertEquals(app.getString(R.string.title_status) + "," + app.getString(R.string.title_start_date) + ","
				+ app.getString(R.string.title_end_date) + "," + app.getString(R.string.title_sent) + ","
				+ app.getString(R.string.title_error) + "," + app.getString(R.string.title_sending), lines.get(0));
		assertTrue(lines.get(1), lines.get(1).startsWith("Meeting,"));
		// The last three columns follow the header order sent, error and sending, so they read 1,
		// 1 and 1.
		assertTrue(lines.get(1), lines.get(1).endsWith(",1,1,1"));
	}

	@Test
	public void exportRejectsBadAndDuplicateFileNames() throws Exception {
		// A one-element array lets the anonymous listener store its result where the test can read
		// it.
		final String[] result = new String[1];
		ProgressListener listener = new ProgressListener() {
			public void onProgress(int progress) {
			}

			public void onFinish(int code, String msg) {
				// The result is stored as code:msg, for example "2:" plus the message for a
				// rejected name and "1:null" on success.
				result[0] = code + ":" + msg;
			}
		};
		String notValid = "2:" + app.getString(R.string.export_logs_not_valid_file_name);
		// An empty name, a name with a space and a name with a slash are each rejected as not
		// valid.
		tbl.exportSentLogs("", true, 5, 1, listener);
		assertEquals(notValid, result[0]);
		tbl.exportSentLogs("a b", true, 5, 1, listener);
		assertEquals(notValid, result[0]);
		tbl.exportSentLogs("a/b", true, 5, 1, listener);
		assertEquals(notValid, result[0]);

		// A keyword with a comma and a quote stays one column.
		int msgId = (int) DbHandler.getInstance(app).getMessagesTbl().insertMessage(1, "Back at 5", 1);
		// The extra last argument gives this row a keyword containing a comma and quotes.
		tbl.addForSending(5, 1, 2, "Meeting", null, 1, "+15550004", msgId, "stop, \"now\"");
		tbl.exportSentLogs("run-5.d", true, 5, 1, listener);
		assertEquals("1:null", result[0]);
		List<String> lines = Files.readAllLines(new File(Environment.getExternalStorageDirectory(),
				UiConst.APP_FOLDER_NAME + "/export/stat/run-5.d.csv").toPath(), StandardCharsets.UTF_8);
		assertTrue(lines.get(4), lines.get(4).endsWith(",+15550004,\"stop, \"\"now\"\"\"," + app.getString(R.string.sent_process)));
		// Exporting with the same name again fails as a duplicate, because the file already
		// exists.
		tbl.exportSentLogs("run-5.d", true, 5, 1, listener);
		assertEquals("2:" + app.getString(R.string.export_logs_file_name_duplicate), result[0]);
	}
}
