/*
 * Helpers for the status lifecycle tests. handle runs one StatusHandler intent on its own thread
 * while turning the main looper, and runStatusHandler feeds it every started StatusHandler intent
 * in turn. The profile helpers save a profile either with start and end dates and times, or marked
 * active and working. Dates and times are taken in the default time zone through Calendar.
 */
package com.zalneren.callsautoresponder.callreceiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.utils.Utils;

import org.robolectric.Robolectric;

import java.util.Calendar;

/**
 * What the status lifecycle tests share: StatusHandler run as the system runs it, and profiles
 * with a fixed time window or working now.
 */
public final class LifecycleTestSupport {

	private LifecycleTestSupport() {
	}

	/**
	 * Runs StatusHandler on the intent on a worker thread, as IntentService does, while the main
	 * looper turns: a responder start waits for the ordered broadcast's answer delivered there.
	 */
	public static void handle(final Intent intent) throws Exception {
		// create gives a created service, whose onHandleIntent the worker then calls directly.
		final StatusHandler service = Robolectric.buildIntentService(StatusHandler.class, intent).create().get();
		// A one-slot array lets the worker hand back any throwable; it is rethrown as
		// AssertionError so the test fails on the test thread.
		final Throwable[] failure = new Throwable[1];
		Thread worker = new Thread() {
			@Override
			public void run() {
				try {
					service.onHandleIntent(intent);
				} catch (Throwable t) {
					failure[0] = t;
				}
			}
		};
		worker.start();
		while (worker.isAlive()) {
			// Only while the worker waits: an answer delivered before it waits would be missed.
			Thread.State state = worker.getState();
			if (state == Thread.State.WAITING || state == Thread.State.TIMED_WAITING) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Polls every 10 ms, idling the looper only while the worker waits.
			worker.join(10);
		}
		// One last idle delivers anything the worker posted just before it ended.
		shadowOf(Looper.getMainLooper()).idle();
		if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	/**
	 * Runs the StatusHandler intents started so far; returns the last one.
	 */
	public static Intent runStatusHandler(Application app) throws Exception {
		Intent next;
		Intent last = null;
		// Started intents for other services are consumed and dropped.
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			if (next.getComponent().getClassName().equals(StatusHandler.class.getName())) {
				handle(next);
				last = next;
			}
		}
		return last;
	}

	/**
	 * A saved profile of the status running on fixed dates from start to end (epoch millis).
	 */
	public static Profile profile(Application app, int statusId, int type, long start, long end) {
		Profile profile = new Profile();
		profile.setStatusId(statusId);
		profile.setStatusType(type);
		profile.setSenderType(1);
		// setWindow turns the epoch millis into the time and date strings the profile stores.
		setWindow(profile, start, end);
		DbHandler.getInstance(app).getProfilersTbl().save(app, profile);
		return profile;
	}

	/** A saved profile of the status, active and working now; returns its id. */
	public static int workingProfile(Application app, int statusId, int type) {
		Profile profile = new Profile();
		profile.setStatusId(statusId);
		profile.setStatusType(type);
		DbHandler db = DbHandler.getInstance(app);
		// The flags are set straight in the table, so the profile counts as working without any
		// scheduling.
		int id = (int) db.getProfilersTbl().createNewProfile(app, profile);
		db.getProfilersTbl().setActive(id, true);
		db.getProfilersTbl().setWorking(id, true);
		return id;
	}

	public static void setWindow(Profile profile, long start, long end) {
		Calendar s = Calendar.getInstance();
		s.setTimeInMillis(start);
		Calendar e = Calendar.getInstance();
		e.setTimeInMillis(end);
		profile.setStartTime(Utils.getTimeString(s.get(Calendar.HOUR_OF_DAY), s.get(Calendar.MINUTE)));
		// Calendar.MONTH is zero-based, and it is passed to getDateString as it is.
		profile.setStartDate(Utils.getDateString(s.get(Calendar.DAY_OF_MONTH), s.get(Calendar.MONTH),
				s.get(Calendar.YEAR)));
		profile.setEndTime(Utils.getTimeString(e.get(Calendar.HOUR_OF_DAY), e.get(Calendar.MINUTE)));
		profile.setEndDate(Utils.getDateString(e.get(Calendar.DAY_OF_MONTH), e.get(Calendar.MONTH),
				e.get(Calendar.YEAR)));
	}

	/**
	 * now rounded down to the minute, moved by minutes.
	 */
	public static long minutesFromNow(int minutes) {
		long now = System.currentTimeMillis();
		// For example, with now at 12:34:56.789 and minutes 2 this gives 12:36:00.000; the L makes
		// the product a long, so large minute counts do not overflow int.
		return now - now % 60000 + minutes * 60000L;
	}
}
