/*
 * Checks the schedule arithmetic in Utils against fixed times around Wednesday 12 June 2024, in
 * the default time zone. getProfileNextRunTime gives a profile's next start and end in
 * milliseconds. getStartInString returns -1, 0 or 1 for ended, running or upcoming, and writes the
 * wait into a builder. responder builds a profile for one date or, with an empty date, a repeating
 * one, which the tests then adjust. The last test shows that SettingsHandler keeps values saved
 * with false staged until the next save with true writes them all.
 */
package com.zalneren.callsautoresponder.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.preference.PreferenceManager;

import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Wednesday 12 June 2024 at the given time (day offset from that Wednesday). */
	private static long at(int dayOffset, int hour, int minute) {
		Calendar cal = Calendar.getInstance();
		// Without clear, the current time's milliseconds would stay in the Calendar and break
		// equality with the expected times.
		cal.clear();
		// Calendar is lenient by default, so a day past 30 would roll into July; the offsets used
		// here reach only 21 June.
		cal.set(2024, Calendar.JUNE, 12 + dayOffset, hour, minute, 0);
		return cal.getTimeInMillis();
	}

	private static Profile responder(String start, String end, String date) {
		Profile p = new Profile(1, 1, 1, start, end, date, date, true, false, false, false);
		p.setSenderType(date.isEmpty() ? 2 : 1);
		return p;
	}

	@Test
	public void startInStringTellsPastNowAndFuture() {
		long now = at(0, 10, 30);
		StringBuilder in = new StringBuilder();
		// Dates are day:month:year with the month counted from 0, so 12:5:2024 is 12 June. At
		// 10:30 the 08:00-09:00 run has ended, 09:00-12:00 is on and 13:00-14:00 is ahead. The
		// shared builder ends up holding only the last wait: 13:00 - 10:30 = 2 h 30 min.
		assertEquals(-1, Utils.getStartInString(app, in, responder("08:00", "09:00", "12:5:2024"), false, now));
		assertEquals(0, Utils.getStartInString(app, in, responder("09:00", "12:00", "12:5:2024"), false, now));
		assertEquals(1, Utils.getStartInString(app, in, responder("13:00", "14:00", "12:5:2024"), false, now));
		assertEquals("2 h 30 min", in.toString());
		// a sender runs at its start minute only
		Profile sender = responder("10:30", "10:30", "12:5:2024");
		sender.setStatusType(2);
		// 20 s into the 10:30 minute the sender counts as running; at 10:31 it has ended, although
		// its start and end are the same.
		assertEquals(0, Utils.getStartInString(app, new StringBuilder(), sender, false, now + 20000));
		assertEquals(-1, Utils.getStartInString(app, new StringBuilder(), sender, false, now + 60000));
	}

	@Test
	public void weeklyProfileRunsNextOnItsNextDay() {
		// Monday and Friday 09:00-10:00; Wednesday 10:30 -> Friday, after Friday's run -> Monday
		Profile p = responder("09:00", "10:00", "");
		p.setRepeatByDay(1, true);
		p.setRepeatByDay(5, true);
		// From Wednesday 10:30 the next chosen day is Friday 14 June, at(2, ...). One minute after
		// Friday's 10:00 end, it is Monday 17 June, at(5, ...).
		assertArrayEquals(new long[] { at(2, 9, 0), at(2, 10, 0) }, Utils.getProfileNextRunTime(p, at(0, 10, 30)));
		assertArrayEquals(new long[] { at(5, 9, 0), at(5, 10, 0) },
				Utils.getProfileNextRunTime(p, at(2, 10, 0) + 60000));
		// weekly from its start date: the same weekday a week on
		Profile weekly = responder("09:00", "10:00", "12:5:2024");
		weekly.setIsRepeateWeekly(true);
		// At 11:00 the first day's run is over, so the next run falls on 19 June.
		assertArrayEquals(new long[] { at(7, 9, 0), at(7, 10, 0) }, Utils.getProfileNextRunTime(weekly, at(0, 11, 0)));
	}

	@Test
	public void oneOffDateKeepsItsWindowAndEndsOver() {
		Profile p = responder("09:00", "10:00", "20:5:2024");
		long[] run = { at(8, 9, 0), at(8, 10, 0) };
		assertArrayEquals(run, Utils.getProfileNextRunTime(p, at(0, 10, 30)));
		// From 21 June 00:00, after the run, the same window still comes back, and
		// getStartInString reports it as ended.
		assertArrayEquals(run, Utils.getProfileNextRunTime(p, at(9, 0, 0)));
		assertEquals(-1, Utils.getStartInString(app, new StringBuilder(), p, true, at(9, 0, 0)));
	}

	@Test
	public void rangeCrossingMidnightEndsNextDay() {
		Profile p = responder("22:00", "02:00", "");
		assertArrayEquals(new long[] { at(0, 22, 0), at(1, 2, 0) }, Utils.getProfileNextRunTime(p, at(0, 10, 30)));
		// at 01:00 the run started yesterday is still on
		assertArrayEquals(new long[] { at(0, 22, 0), at(1, 2, 0) }, Utils.getProfileNextRunTime(p, at(1, 1, 0)));
		// a fixed date with no end date: correctEndDay puts the end on the next day
		Profile fixed = responder("22:00", "02:00", "12:5:2024");
		fixed.setEndDate(null);
		assertEquals(true, Utils.correctEndDay(fixed));
		assertEquals("13:5:2024", fixed.getEndDate());
		// At 01:00 on 13 June, inside 22:00-02:00, the corrected profile counts as on.
		assertEquals(0, Utils.getStartInString(app, new StringBuilder(), fixed, false, at(1, 1, 0)));
	}

	@Test
	public void stagedSettingsAreReadAndCommittedTogether() {
		SettingsHandler settings = SettingsHandler.getInstance(app);
		settings.saveInSettings("current_profile_id", 7, false);
		settings.saveInSettings("responder_end_time", 5L, false);
		assertEquals(7, settings.getIntFromSettings("current_profile_id", -1));
		// Staged values are read back through SettingsHandler but are not yet in the default
		// shared preferences.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("current_profile_id"));
		settings.saveInSettings("respond_counter", 0, true);
		assertEquals(7, PreferenceManager.getDefaultSharedPreferences(app).getInt("current_profile_id", -1));
		assertEquals(5L, PreferenceManager.getDefaultSharedPreferences(app).getLong("responder_end_time", -1));
	}
}
