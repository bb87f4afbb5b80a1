/*
 * Drives the app widgets through Robolectric's widget manager and main looper. The first test
 * activates a profile that started 10 minutes ago and ends in 50, and sets the reply counter to 3.
 * It then creates a CallsAutoresponderWidget, taps it, builds ShortStatus from the started intent
 * and turns the responder off there. Finally it checks the status handler, the database and the
 * widget text. The second test taps a OneStatusWidget twice to turn the default status on and then
 * off. Each tap idles the main looper, so work posted by the click runs before the checks.
 */
package com.zalneren.callsautoresponder.widget;

import static com.zalneren.callsautoresponder.callreceiver.LifecycleTestSupport.minutesFromNow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalneren.callsautoresponder.callreceiver.LifecycleTestSupport;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.screen.ShortStatus;
import com.zalneren.callsautoresponderlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class CallsAutoresponderWidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	private String widgetText(int widgetId) {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.textView)).getText().toString();
	}

	private void tap(int widgetId) {
		widgets.getViewFor(widgetId).findViewById(R.id.imageButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The widget shows the running responder's reply count and opens ShortStatus, which shows the
	 * status and turns it off; the widget then shows none.
	 */
	@Test
	public void widgetAndShortStatusShowTheResponderAndTurnItOff() throws Exception {
		DbHandler db = DbHandler.getInstance(app);
		Profile profile = LifecycleTestSupport.profile(app, db.getProfilersTbl().getDefaultProfileStatusId(), 1,
				minutesFromNow(-10), minutesFromNow(50));
		db.getProfilersTbl().setActive(profile.getId(), true);
		StatusHandler.activateProfile(app, profile.getId());
		// Runs the status handler on what activateProfile started, so the profile is current
		// before the widget is made.
		LifecycleTestSupport.runStatusHandler(app);
		SettingsHandler.getInstance(app).saveInSettings("respond_counter", 3, true);

		int widgetId = widgets.createWidget(CallsAutoresponderWidget.class, R.layout.widget_layout);
		assertEquals("3", widgetText(widgetId));
		tap(widgetId);
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(ShortStatus.class.getName(), opened.getComponent().getClassName());

		ShortStatus shortStatus = Robolectric.buildActivity(ShortStatus.class, opened).setup().get();
		// The expected text puts the name in place of %s in the raw resource string, so it matches
		// only while that resource has one plain %s.
		assertEquals(app.getString(R.string.widget_status).replace("%s", db.getProfile(profile.getId(), false).getStatus().getName()),
				((TextView) shortStatus.findViewById(R.id.status_name)).getText().toString());
		assertEquals(app.getString(R.string.sent_messages_count_txt).replace("%s", "3"),
				((TextView) shortStatus.findViewById(R.id.messages_count)).getText().toString());
		// Only non-empty is checked, because the duration depends on the clock.
		assertFalse(((TextView) shortStatus.findViewById(R.id.time_duration)).getText().toString().isEmpty());
		shortStatus.findViewById(R.id.btn_off).performClick();
		assertTrue(shortStatus.isFinishing());
		// runStatusHandler returns the intent it ran. The current profile and the active flag are
		// checked only after this call.
		assertEquals(StatusHandler.ACTION_OFF, LifecycleTestSupport.runStatusHandler(app).getAction());
		assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
		assertFalse(db.getProfile(profile.getId(), false).getIsActive());
		// Idling lets the posted widget update run; with no responder on, the text is "x".
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("x", widgetText(widgetId));
	}

	/**
	 * The one-status widget's tap turns the default status on, and then off.
	 */
	@Test
	public void oneStatusWidgetTurnsTheDefaultStatusOnAndOff() throws Exception {
		int widgetId = widgets.createWidget(OneStatusWidget.class, R.layout.widget_layout);
		tap(widgetId);
		assertEquals(StatusHandler.ACTION_DEFAULT_ON, LifecycleTestSupport.runStatusHandler(app).getAction());
		int defaultId = DbHandler.getInstance(app).getProfilersTbl().getDefaultProfileId();
		assertEquals(defaultId, StatusHandler.getCurrentRespProfileId(app));
		// Lets the first tap's posted work finish before the second tap, which then sends
		// ACTION_DEFAULT_OFF.
		shadowOf(Looper.getMainLooper()).idle();
		tap(widgetId);
		assertEquals(StatusHandler.ACTION_DEFAULT_OFF, LifecycleTestSupport.runStatusHandler(app).getAction());
		assertEquals(-1, StatusHandler.getCurrentRespProfileId(app));
	}
}
