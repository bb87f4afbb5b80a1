package com.zalneren.callsautoresponder.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.zalneren.callsautoresponder.callreceiver.LifeTestSupport;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.response.SendSmsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionHandlerTest {

	/** A keyword reply from a status that sends its subscription's offer with the legal text. */
	@Test
	public void replyOfStatusWithOptInCarriesTheOfferAndChosenTexts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The phone's SMS service, which Robolectric lacks: the default SIM is subscription 1. It has
		// no binder to watch, so it is looked up on each use rather than cached.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? (Object) 1
						: method.getReturnType() == boolean.class ? (Object) false : null));
		TelephonyManager.disableServiceHandleCaching();
		SettingsHandler.getInstance(app).saveInSettings("has_keywords", true, true);
		DbHandler db = DbHandler.getInstance(app);
		int news = db.getSubscriptionsTbl().createNewSubscription("News");
		db.getSubscriptionsTbl().updateSubscription(news, "News", "Reply JOIN for news", "JOIN", "STOP", "");
		ArrayList<GeneralSubscriptionData> general = new ArrayList<GeneralSubscriptionData>();
		general.add(new GeneralSubscriptionData(1, -1, "Reply STOP to end"));
		general.add(new GeneralSubscriptionData(4, -1, "Rates may apply"));
		general.add(new GeneralSubscriptionData(5, -1, "Shop Ltd"));
		db.getGeneralSubscriptionTbl().saveSubscriptions(general);

		int status = (int) db.getStatusesTbl().createNewStatus("Prices", 3);
		int msgId = (int) db.getMessagesTbl().insertMessage(1, "Prices: see site", status);
		db.getStatusesTbl().updateStatus(status, "Prices", msgId, "PRICE", news, true, true, false, false, true);
		Profile profile = new Profile();
		profile.setStatusId(status);
		profile.setStatusType(3);
		int profileId = (int) db.getProfilersTbl().createNewProfile(app, profile);
		db.getProfilersTbl().setActive(profileId, true);
		db.getProfilersTbl().setWorking(profileId, true);
		db.getSettingsTbl().save(profileId, new SettingsHandler.Data());

		StatusHandler.smsAction(app, "+12025550104", "price");
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			if (next.getComponent().getClassName().equals(StatusHandler.class.getName())) {
				LifeTestSupport.handle(next);
			} else if (next.getComponent().getClassName().equals(SendSmsService.class.getName())) {
				ServiceController<SendSmsService> sender = Robolectric.buildService(SendSmsService.class, next).create()
						.startCommand(0, 1);
				for (int i = 0; i < 300 && !shadowOf(sender.get()).isStoppedBySelf(); i++) {
					Thread.sleep(50);
				}
				sender.destroy();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}

		// The signature is not chosen for this status; opt-out is.
		assertEquals("Prices: see site\nReply JOIN for news\nRates may apply\nReply STOP to end",
				shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}
}
