/*
 * Covers the Subscription screen, which edits the general texts of subscriptions. Text typed into
 * its fields is saved under subscription -1 as seven typed rows and loaded back into the same
 * fields. The restore button writes the default legal text at once, and the privacy link is
 * validated before a browser opens it. open starts the screen with an OPEN_TYPE extra that chooses
 * which section starts expanded.
 */
package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.GeneralSubscriptionData;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

	/** The fields of the seven general texts, in type order (type 7's link is its keywords). */
	private static final int[] FIELDS = { R.id.opt_out_msg, R.id.opt_out_replay_keywords, R.id.opt_out_replay_msg,
			R.id.opt_in_keywords, R.id.opt_in_msg, R.id.legal_msg, R.id.signature_msg, R.id.help_replay_keywords,
			R.id.help_replay_msg, R.id.privacy_link, R.id.privacy_msg };

	private Subscription open(int openType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Subscription.class)
				.putExtra(Subscription.OPEN_TYPE, openType);
		return Robolectric.buildActivity(Subscription.class, intent).setup().get();
	}

	private static EditText field(Subscription screen, int id) {
		return (EditText) screen.findViewById(id);
	}

	@Test
	public void generalTextsAreSavedAndReloaded() {
		Subscription screen = open(-1);
		for (int i = 0; i < FIELDS.length; i++) {
			// Field i gets t followed by i, so the privacy link at index 9 and the privacy text at
			// index 10 become type 7's keyword t9 and message t10.
			field(screen, FIELDS[i]).setText("t" + i);
		}
		screen.findViewById(R.id.btn_save).performClick();
		// Saving finishes the screen.
		assertTrue(screen.isFinishing());

		ArrayList<GeneralSubscriptionData> rows = DbHandler.getInstance(screen).getGeneralSubscriptionTbl()
				.getSubscriptions(-1);
		// Eleven fields collapse into seven rows, one per type.
		assertEquals(7, rows.size());
		assertEquals("t9", GeneralSubscriptionData.getKeywordByType(rows, 7));
		assertEquals("t10", GeneralSubscriptionData.getMessageByType(rows, 7));

		// Reopened with open type 4, every field shows its saved text again.
		screen = open(4);
		for (int i = 0; i < FIELDS.length; i++) {
			assertEquals("t" + i, field(screen, FIELDS[i]).getText().toString());
		}
		// open_type 4 opens the legal section only.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.legal_settings).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.privacy_settings).getVisibility());
		// Other sections still expand from their titles.
		screen.findViewById(R.id.privacy_title).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.privacy_settings).getVisibility());
	}

	@Test
	public void legalDefaultIsRestoredAndPrivacyLinkValidated() {
		Subscription screen = open(-1);
		// Restore fills the legal field with the default text and stores it as type 4 at once,
		// without a save.
		screen.findViewById(R.id.btn_restore).performClick();
		String legal = screen.getString(R.string.legal_msg_default);
		assertEquals(legal, field(screen, R.id.legal_msg).getText().toString());
		assertEquals(legal, GeneralSubscriptionData.getMessageByType(
				DbHandler.getInstance(screen).getGeneralSubscriptionTbl().getSubscriptions(-1), 4));

		// An empty link and a link without a scheme each show their own dialog; the second also
		// resets the field to the scheme prefix alone.
		validate(screen, "");
		assertEquals(screen.getString(R.string.empty_pp_link), dialogMessage());
		validate(screen, "www.example.com/privacy");
		assertEquals(screen.getString(R.string.wrong_pp_link), dialogMessage());
		assertEquals("http://", field(screen, R.id.privacy_link).getText().toString());
		// Links starting with http or https pass and open in an ACTION_VIEW activity that has the
		// link as its data.
		validate(screen, "http://example.com/privacy");
		Intent browser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/privacy", browser.getDataString());
		validate(screen, "https://example.com/privacy");
		assertEquals("https://example.com/privacy", shadowOf(screen).getNextStartedActivity().getDataString());
	}

	/**
	 * Sets the link, taps validate and idles the main looper, so any dialog or started activity is
	 * recorded.
	 */
	private void validate(Subscription screen, String link) {
		field(screen, R.id.privacy_link).setText(link);
		screen.findViewById(R.id.btn_validate).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the message text of the most recently shown dialog.
	 */
	private String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}
}
