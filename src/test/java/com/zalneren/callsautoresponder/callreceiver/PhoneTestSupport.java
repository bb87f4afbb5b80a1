/*
 * Fakes the phone side that the app's tests need and runs started services in place of the system.
 * installSmsService registers a proxy ISms binder, and contact writes through the app's
 * ContactsHandler. runServices drains the shadow application's started-service queue:
 * IntentServices run on the test thread, while the services in ASYNC_SERVICES start their own work
 * and are polled until they stop themselves. Each SMS they leave on the shadow SmsManager is
 * collected. queuedReply runs StatusHandler alone and reads back the text of the reply it queued,
 * without sending it.
 */
package com.zalneren.callsautoresponder.callreceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.response.SendMmsService;
import com.zalneren.callsautoresponder.response.SendSmsService;
import com.zalneren.stubs.mms.MmsTransactionService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

/**
 * What the tests of the app's work on the phone share: the phone's SMS service and contacts, and
 * the app's started services run as the system would run them.
 */
public final class PhoneTestSupport {

	/** Services that work on their own thread and stop themselves when done. */
	private static final List<String> ASYNC_SERVICES = Arrays.asList(SendSmsService.class.getName(),
			SendMmsService.class.getName(), MmsTransactionService.class.getName());

	private PhoneTestSupport() {
	}

	/**
	 * Installs the phone's SMS service, which Robolectric lacks: the default SIM is subscription 1.
	 * It has no binder to watch, so it is looked up on each use rather than cached.
	 */
	public static void installSmsService() {
		// Every int method answers 1 and every boolean method false; all others return null.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> method.getReturnType() == int.class ? (Object) 1
						: method.getReturnType() == boolean.class ? (Object) false : null));
		TelephonyManager.disableServiceHandleCaching();
		// Clears any SMS left from an earlier test, so collection starts empty.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
	}

	/** Adds a contact to the phone; returns its lookup key. */
	public static String contact(Application app, String name, String phone) {
		ContactsHandler contacts = ContactsHandler.getInstance(app);
		contacts.createContactInGroup(name, "", phone, null, null);
		// The lookup key is what the tests store in contact-list entries.
		return contacts.getLookupByPhoneNumber(phone);
	}

	/** Hands a started intent to a new instance of the IntentService it names, on this thread. */
	public static void runIntentService(Intent intent) {
		// asSubclass throws ClassCastException if the named class is not an IntentService.
		Class<? extends IntentService> type = ReflectionHelpers.loadClass(PhoneTestSupport.class.getClassLoader(),
				intent.getComponent().getClassName()).asSubclass(IntentService.class);
		// handleIntent calls onHandleIntent on the calling thread, so its work is done before this
		// returns.
		Robolectric.buildIntentService(type, intent).create().handleIntent();
	}

	/** Runs the next started service, which must be one of type; returns its intent. */
	public static Intent runNextService(Application app, Class<? extends IntentService> type) {
		Intent intent = shadowOf(app).getNextStartedService();
		// Fails the test if the next started service is of another type.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		runIntentService(intent);
		return intent;
	}

	/**
	 * Runs the started services until none is left, adding each SMS they send to sent; returns the
	 * last StatusHandler ACTION_FINISHED seen, if any (it is not run).
	 */
	public static Intent runServices(Application app, List<ShadowSmsManager.TextSmsParams> sent) throws Exception {
		Intent next;
		Intent finished = null;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			String name = next.getComponent().getClassName();
			if (name.equals(StatusHandler.class.getName()) && StatusHandler.ACTION_FINISHED.equals(next.getAction())) {
				// Kept instead of run, so the caller can check it; if several come up, the last
				// one wins.
				finished = next;
			} else if (name.equals(StatusHandler.class.getName()) || name.equals(SenderService.class.getName())) {
				runIntentService(next);
			} else if (ASYNC_SERVICES.contains(name)) {
				ServiceController<? extends Service> service = Robolectric
						.buildService(ReflectionHelpers.loadClass(PhoneTestSupport.class.getClassLoader(), name)
								.asSubclass(Service.class), next).create().startCommand(0, 1);
				// Checks every 50 ms, up to 300 times or about 15 seconds, for stopSelf; destroy
				// follows either way.
				for (int i = 0; i < 300 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
					Thread.sleep(50);
				}
				service.destroy();
				// Idling delivers whatever the service posted to the main looper before the SMS is
				// read.
				shadowOf(Looper.getMainLooper()).idle();
				ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
				// Only the last text message is kept per service run, and multipart messages are
				// not collected here.
				if (sms.getLastSentTextMessageParams() != null) {
					sent.add(sms.getLastSentTextMessageParams());
					sms.clearLastSentTextMessageParams();
				}
			}
		}
		return finished;
	}

	/**
	 * StatusHandler handles one call or SMS; returns the text of the reply it queued, or null. The
	 * reply itself is not sent here.
	 */
	public static String queuedReply(Application app, String action, String number) {
		// Discards services already started, so only those started by this call are read below.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		runIntentService(new Intent(app, StatusHandler.class).setAction(action).putExtra("phone_number", number)
				.putExtra("message_text", "hello"));
		DbHandler db = DbHandler.getInstance(app);
		String text = null;
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			// Each SendSmsService intent names a sending row, and the reply text comes from that
			// row's message; if there are several, the last wins, and other started services are
			// dropped.
			if (next.getComponent().getClassName().equals(SendSmsService.class.getName())) {
				SendingMmsMessage row = db.getSendingMessagesTbl()
						.getSendingMmsMessageById(next.getLongExtra("sending_id", -1));
				text = db.getMessagesTbl().getMessageById(row.getMessageId()).getMessageText();
			}
		}
		return text;
	}
}
