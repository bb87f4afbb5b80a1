/*
 * Drives the subscription editing screen through Robolectric by typing into its fields and tapping
 * its buttons, then checks both the dialogs it shows and the rows the subscriptions table holds.
 * Every click is followed by idling the main looper, so handlers and dialogs the click posts have
 * run before anything is asserted. The database handler is a singleton fetched in setUp, so the
 * test reads back the same tables the screen writes. One test walks a full create, edit, list and
 * delete cycle; the other checks how the add prompt validates names.
 */
package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.SubscriptionData;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.SubscriptionsTbl;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EditSubscriptionMessageTest {

	private DbHandler db;
	private SubscriptionsTbl subscriptions;
	private EditSubscriptionMessage screen;

	@Before
	public void setUp() {
		db = DbHandler.getInstance(RuntimeEnvironment.getApplication());
		subscriptions = db.getSubscriptionsTbl();
	}

	/**
	 * Builds the activity through its whole lifecycle, then idles so that any dialog the screen
	 * posts on opening is already showing when the caller looks for it.
	 */
	private void open() {
		screen = Robolectric.buildActivity(EditSubscriptionMessage.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the name into the open add prompt and saves it. */
	private void addInPrompt(String name) {
		// Takes whatever dialog was shown last, so this must run right after the prompt opened; a
		// later dialog would fail the cast or lack the name field.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) prompt.findViewById(R.id.new_status_name)).setText(name);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String latestMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only dialogs built with a plain message have this view; for any other dialog
		// findViewById returns null and the call throws.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Only sets the text; nothing reaches the table until a save or a change of selection.
	 */
	private void type(int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void subscriptionIsCreatedEditedListedAndDeleted() {
		open();
		// No subscription yet: the add prompt opens by itself.
		addInPrompt("News");
		type(R.id.subscription_offer, "Reply JOIN for news");
		type(R.id.subscribe_keywords, "JOIN, START");
		type(R.id.unsubscribe_keywords, "STOP");
		type(R.id.subscribe_offer_replay, "Welcome");
		click(R.id.btn_save);

		assertEquals(screen.getString(R.string.settings_changes_saved), latestMessage());
		// Index 0 is the one subscription created so far.
		SubscriptionData news = subscriptions.getSubscriptions().get(0);
		// The five fields are joined with single spaces, so one assertion checks them all; a field
		// that came back empty would show up as a doubled space.
		assertEquals("News Reply JOIN for news JOIN, START STOP Welcome", news.getName() + " "
				+ news.getSubscribeOffer() + " " + news.getSubscribeKeywords() + " " + news.getUnsubscribeKeywords()
				+ " " + news.getSubscribeReplay());

		// An edit not yet saved is kept when another subscription is added.
		type(R.id.subscribe_offer_replay, "Welcome aboard");
		click(R.id.add_subscription);
		addInPrompt("Deals");
		Spinner spinner = (Spinner) screen.findViewById(R.id.subscriptions);
		assertEquals(2, spinner.getCount());
		assertEquals("Deals", spinner.getSelectedItem().toString());
		// The offer field is blank after the switch to Deals, which shows the form was reloaded
		// for the new selection rather than keeping News's text.
		assertEquals("", ((EditText) screen.findViewById(R.id.subscription_offer)).getText().toString());
		// Deals was added second, so taking index 1 relies on getSubscriptions listing rows in
		// creation order.
		int dealsId = subscriptions.getSubscriptions().get(1).getId();

		click(R.id.subscribers_edit);
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(SubscribersListActivity.class.getName(), started.getComponent().getClassName());
		// A default of -1 makes a missing extra fail the assertion instead of passing by chance.
		assertEquals(dealsId, started.getIntExtra("subscription_id", -1));

		// The spinner still shows Deals, so confirming the delete removes Deals and leaves only
		// News.
		click(R.id.delete_subscriptinon);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<SubscriptionData> left = subscriptions.getSubscriptions();
		assertEquals(1, left.size());
		assertEquals("News", left.get(0).getName());
		assertEquals("Reply JOIN for news", left.get(0).getSubscribeOffer());
		// This text was typed but never saved with btn_save, so finding it in the table shows the
		// pending edit was stored when Deals was added.
		assertEquals("Welcome aboard", left.get(0).getSubscribeReplay());
	}

	/** An empty name and a subscription's name are refused; a status's name is free for a subscription. */
	@Test
	public void emptyAndDuplicateNamesAreRefused() {
		// Creates a status, not a subscription, named Offers, so the last step can show that
		// status names don't count as duplicates.
		db.getStatusesTbl().createNewStatus("Offers", 1);
		subscriptions.createNewSubscription("News");
		open();

		click(R.id.add_subscription);
		addInPrompt("");
		assertEquals(screen.getString(R.string.create_subscription_empty_name), latestMessage());

		click(R.id.add_subscription);
		addInPrompt("News");
		assertEquals(screen.getString(R.string.create_subscription_duplicate_name), latestMessage());
		// The count is still 1, so the refused duplicate was never written.
		assertEquals(1, subscriptions.getSubscriptions().size());

		click(R.id.add_subscription);
		addInPrompt("Offers");
		assertEquals(2, subscriptions.getSubscriptions().size());
		assertEquals("Offers", ((Spinner) screen.findViewById(R.id.subscriptions)).getSelectedItem().toString());
	}
}
