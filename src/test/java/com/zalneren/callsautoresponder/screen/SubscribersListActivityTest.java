/*
 * Checks that keyword SMS handled by StatusHandler add and remove subscribers of one subscription,
 * as listed by SubscribersListActivity. Contacts are written to the ContactsProvider registered
 * for the contacts authority. Messages are queued with smsAction and then processed, and each list
 * is opened afresh so it reflects the table at that point.
 */
package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.LifecycleTestSupport;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.SubscribersTbl;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.stubs.contacts.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscribersListActivityTest {

	/** Opens the subscribers of the subscription and lets its query deliver. */
	private ListView subscribers(Application app, int subscriptionId) throws InterruptedException {
		Intent intent = new Intent(app, SubscribersListActivity.class).putExtra("subscription_id", subscriptionId);
		ListView list = (ListView) Robolectric.buildActivity(SubscribersListActivity.class, intent).setup().get()
				.findViewById(R.id.contact_list);
		// The list's cursor arrives later, so the loop idles the main looper and sleeps 10 ms up
		// to 300 times, about three seconds, until the adapter holds a cursor; the list is
		// returned either way.
		for (int i = 0; i < 300 && ((CursorAdapter) list.getAdapter()).getCursor() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return list;
	}

	private static void sms(Application app, String number, String text) throws Exception {
		// Queues the SMS and then runs StatusHandler, so the message is handled before the method
		// returns.
		StatusHandler.smsAction(app, number, text);
		LifecycleTestSupport.runStatusHandler(app);
	}

	/** No keyword profile runs: the subscription's keywords alone subscribe and unsubscribe. */
	@Test
	public void subscribeKeywordSmsListsTheSubscriberAndUnsubscribeRemovesIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Contact writes and lookups go to this provider, registered under the contacts authority.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		ContactsHandler.getInstance(app).createContactInGroup("Ann", "", "+12025550111", null, null);
		SettingsHandler.getInstance(app).saveInSettings("has_subscription", true, true);
		DbHandler db = DbHandler.getInstance(app);
		int news = db.getSubscriptionsTbl().createNewSubscription("News");
		// News gets the opt-in keywords JOIN and START and the opt-out keyword STOP; Deals keeps
		// only its name.
		db.getSubscriptionsTbl().updateSubscription(news, "News", "Reply JOIN for news", "JOIN, START", "STOP", "");
		int other = db.getSubscriptionsTbl().createNewSubscription("Deals");

		// Lowercase join still subscribes, while a message without a keyword from another number
		// subscribes nobody.
		sms(app, "+12025550111", "join");
		sms(app, "+12025550122", "Hello");

		ListView list = subscribers(app, news);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// The row shows the contact's name together with the number.
		assertEquals("Ann", ((TextView) row.findViewById(R.id.text1)).getText().toString());
		assertEquals("+12025550111", ((TextView) row.findViewById(R.id.text2)).getText().toString());
		// The subscriber table holds a single row here, so its first id must equal the list's item
		// id.
		Cursor c = db.getDb().query(SubscribersTbl.TABLE_NAME, new String[] { SubscribersTbl.COLUMN_ID }, null, null,
				null, null, null);
		c.moveToFirst();
		assertEquals(c.getLong(0), list.getAdapter().getItemId(0));
		c.close();
		// The other subscription gets no subscriber.
		assertEquals(0, subscribers(app, other).getAdapter().getCount());

		// STOP removes the subscriber, and the reopened list shows none.
		sms(app, "+12025550111", "STOP");
		assertEquals(0, subscribers(app, news).getAdapter().getCount());
	}
}
