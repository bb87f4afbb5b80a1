/*
 * Drives the information screens reached from the home screen's toolbar menu: about with its
 * hidden debug dialog, feature and bug requests, the rating screen, tell a friend and remove ads.
 * Messages meant for the server are found as service starts with the action send_message in the
 * application's queue of started services, while started activities are read from the same queue
 * kept for activities and rebuilt with Robolectric. setUp stores first_run and send_server_log as
 * false and re-initialises Log so it reads the new setting; tearDown resets logging the same way,
 * since the debug test turns it on.
 */
package com.zalneren.callsautoresponder.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private SettingsHandler settings;

	@Before
	public void setUp() {
		settings = SettingsHandler.getInstance(app);
		settings.saveInSettings("first_run", false, false);
		settings.saveInSettings("send_server_log", false, true);
		Log.init(app);
	}

	@After
	public void tearDown() {
		settings.saveInSettings("send_server_log", false, true);
		Log.init(app);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the home screen and picks its options menu item with that title. */
	private MainActivity fromMenu(String title) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// Items are matched by title in the toolbar's menu and passed straight to
		// onOptionsItemSelected; if none matches the test fails, and the return after fail is
		// never reached.
		Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (title.contentEquals(menu.getItem(i).getTitle())) {
				main.onOptionsItemSelected(menu.getItem(i));
				idle();
				return main;
			}
		}
		fail("no menu item " + title);
		return null;
	}

	/** Opens the activity the last screen started, checking its class. */
	private <T extends Activity> T next(Class<T> cls) {
		// The application's queue holds starts from every activity in the test, in order, and each
		// call takes one off it.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static AlertDialog shownDialog(AppCompatActivity activity) {
		idle();
		// These screens show their alerts as a DialogFragment tagged alertdialog; assertNotNull
		// fails if no such fragment is showing.
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alertdialog");
		assertNotNull(dialog);
		return (AlertDialog) dialog.getDialog();
	}

	private static String shownMessage(AppCompatActivity activity) {
		return ((TextView) shownDialog(activity).findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void aboutDebugModeTurnsServerLoggingOn() {
		fromMenu(app.getString(R.string.menu_about));
		About about = next(About.class);
		// Seven taps on the version number open the debug dialog.
		for (int i = 0; i < 7; i++) {
			about.findViewById(R.id.about_version_number).performClick();
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming with the fields still empty gives the missing-data error and leaves server
		// logging off.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(app.getString(R.string.missing_debug_data), shownMessage(about));
		assertFalse(UiConst.getSendServerLog(app));

		// Closing the error opens the debug dialog again.
		shownDialog(about).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.debug_user_name)).setText("ann");
		((EditText) dialog.findViewById(R.id.debug_user_email)).setText("ann@example.com");
		((EditText) dialog.findViewById(R.id.bug_description)).setText("replies late");
		// With all three fields filled in, confirming turns on both the stored setting and
		// Log.IS_LOG and queues a bug report whose text holds the description.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(UiConst.getSendServerLog(app));
		assertTrue(Log.IS_LOG);
		Intent report = nextMessageToServer();
		assertEquals("bug", report.getStringExtra("type"));
		assertTrue(report.getStringExtra("msg").contains("bugDescription=replies late"));
	}

	private Intent nextMessageToServer() {
		Intent intent;
		// Drains started services, skipping any with another action, until a send_message one
		// turns up; returns null when the queue runs dry, and the skipped intents are gone for
		// later calls.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if ("send_message".equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void featureRequestAndBugReportReachTheServer() {
		int[] titles = { R.string.request_feature_title, R.string.bug_report_title };
		Class<?>[] screens = { FeatureRequest.class, BugReport.class };
		String[] types = { "feature", "bug" };
		for (int i = 0; i < titles.length; i++) {
			fromMenu(app.getString(titles[i]));
			// asSubclass gives a class typed as a Request subclass, which next needs to build the
			// screen.
			Request request = (Request) next(screens[i].asSubclass(Request.class));
			((EditText) request.findViewById(R.id.user_msg)).setText("please add " + i);
			request.findViewById(R.id.btn_send).performClick();
			Intent sent = nextMessageToServer();
			assertEquals(types[i], sent.getStringExtra("type"));
			assertTrue(sent.getStringExtra("msg").endsWith("please add " + i));
			assertTrue(request.isFinishing());
		}
	}

	@Test
	public void emptyRequestSendsNothing() {
		// A bug report with nothing typed must queue no message but still close.
		Request request = Robolectric.buildActivity(BugReport.class).setup().get();
		request.findViewById(R.id.btn_send).performClick();
		assertNull(nextMessageToServer());
		assertTrue(request.isFinishing());
	}

	@Test
	public void supportUsRatings() {
		// Resets the shared flag so each rating case starts from not shared.
		settings.saveInSettings("done_share_us", false, true);
		SupportUs noStar = Robolectric.buildActivity(SupportUs.class).setup().get();
		noStar.findViewById(R.id.btn_visit_web).performClick();
		// Tapping visit with no star chosen only shows a prompt to rate first.
		assertEquals(app.getString(R.string.rate_us_before_text), shownMessage(noStar));

		SupportUs twoStars = Robolectric.buildActivity(SupportUs.class).setup().get();
		twoStars.findViewById(R.id.img_2).performClick();
		twoStars.findViewById(R.id.btn_visit_web).performClick();
		// Two stars then visit leads to the bad-rating screen and leaves the flag unset.
		next(SendBadRaiting.class);
		assertFalse(settings.getBooleanFromSettings("done_share_us", false));

		SupportUs fiveStars = Robolectric.buildActivity(SupportUs.class).setup().get();
		// Five stars alone opens the market details page for this package at once, sets the flag
		// and closes the screen.
		fiveStars.findViewById(R.id.img_5).performClick();
		Intent market = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
		assertTrue(settings.getBooleanFromSettings("done_share_us", false));
		assertTrue(fiveStars.isFinishing());
	}

	@Test
	public void tellAFriendSharesTheAppLink() {
		fromMenu(app.getString(R.string.tell_header));
		TellFrend tell = next(TellFrend.class);
		tell.findViewById(R.id.btn_visit_web).performClick();
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
		// Sharing also stores done_tell_a_thrend as true.
		assertTrue(settings.getBooleanFromSettings("done_tell_a_thrend", false));
	}

	@Test
	public void removeAdsRunsBillingAndShowsNotBought() {
		// Saving a single menu row makes the home menu offer a Remove ads item.
		DbHandler.getInstance(app).getMenuTbl()
				.saveMenu(Arrays.asList(new MenuData(1, "remove.ads", "Remove ads", "remove.ads")));
		MainActivity main = fromMenu("Remove ads");
		// The billing flow ends in the not-bought message, and the stored ads-removed flag stays
		// false.
		assertEquals(app.getString(R.string.billing_removeads_failed), shownMessage(main));
		assertFalse(UiConst.getIsAdsRemoved(app));
	}
}
