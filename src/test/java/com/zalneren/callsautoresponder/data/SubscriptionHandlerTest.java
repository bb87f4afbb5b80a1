/*
 * Checks the exact SMS text sent when an incoming message matches a keyword status that has a
 * subscription offer and opt-in turned on. The test stores a subscription with offer text and
 * keywords, three general texts with ids 1, 4 and 5, a type-3 status tied to the subscription, and
 * a working profile for that status. It then feeds in an incoming SMS and runs the queued services
 * while it collects what was sent.
 */
package com.zalneren.callsautoresponder.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.zalneren.callsautoresponder.callreceiver.LifecycleTestSupport;
import com.zalneren.callsautoresponder.callreceiver.PhoneTestSupport;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.db.DbHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionHandlerTest {

	/** A keyword reply from a status that sends its subscription's offer with the legal text. */
	@Test
	public void replyOfStatusWithOptInCarriesTheOfferAndChosenTexts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PhoneTestSupport.installSmsService();
		// The has_keywords setting has to be on before keyword statuses are matched against
		// incoming messages.
		SettingsHandler.getInstance(app).saveInSettings("has_keywords", true, true);
		DbHandler db = DbHandler.getInstance(app);
		int news = db.getSubscriptionsTbl().createNewSubscription("News");
		db.getSubscriptionsTbl().updateSubscription(news, "News", "Reply JOIN for news", "JOIN", "STOP", "");
		ArrayList<GeneralSubscriptionData> general = new ArrayList<GeneralSubscriptionData>();
		// The general texts are stored with ids 1, 4 and 5. Only the texts for 4 and 1 show up in
		// the reply, and in that order, so the reply does not simply follow the order in which
		// they were inserted.
		general.add(new GeneralSubscriptionData(1, -1, "Reply STOP to end"));
		general.add(new GeneralSubscriptionData(4, -1, "Rates may apply"));
		general.add(new GeneralSubscriptionData(5, -1, "Shop Ltd"));
		db.getGeneralSubscriptionTbl().saveSubscriptions(general);

		int status = (int) db.getStatusesTbl().createNewStatus("Prices", 3);
		int msgId = (int) db.getMessagesTbl().insertMessage(1, "Prices: see site", status);
		// The status's keyword is stored in capitals while the incoming text is in lower case, so
		// the match must ignore case for this reply to be sent.
		db.getStatusesTbl().updateStatus(status, "Prices", msgId, "PRICE", news, true, true, false, false, true);
		db.getSettingsTbl().save(LifecycleTestSupport.workingProfile(app, status, 3), new SettingsHandler.Data());

		StatusHandler.smsAction(app, "+12025550104", "price");
		ArrayList<ShadowSmsManager.TextSmsParams> sent = new ArrayList<ShadowSmsManager.TextSmsParams>();
		// Only the last message that was collected is checked.
		PhoneTestSupport.runServices(app, sent);

		// The signature is not chosen for this status; opt-out is.
		assertEquals("Prices: see site\nReply JOIN for news\nRates may apply\nReply STOP to end",
				sent.get(sent.size() - 1).getText());
	}
}
