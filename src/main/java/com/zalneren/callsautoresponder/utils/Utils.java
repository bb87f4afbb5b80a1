/*
 * Converts between the profile's stored "HH:MM" and "d:m:y" strings, Time, Calendar and epoch
 * millis, and builds run windows from them. getWindow gives a profile's first window from its own
 * times and dates. getProfileNextRunTime and getCorrectStartAndEndStatusDay step that window
 * forward by days, weeks, months or years until one has not ended. getStartInString ranks now
 * against a window and formats the time left. Start checks are at minute granularity through
 * isNow, so a start anywhere in the current minute counts as now.
 */
package com.zalneren.callsautoresponder.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.webkit.MimeTypeMap;

import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponderlib.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Time and date helpers of the profiles. A profile keeps its times as "HH:MM" and its dates as
 * "day:month:year" with a 0-based month (android.text.format.Time fields). A run window is a
 * [start, end] pair of epoch millis; an end time before the start time ends on the next day.
 */
public class Utils {

	private static final long MINUTE = 60 * 1000L;
	/** Bound of the repeat search (weeks, months or years). */
	private static final int MAX_REPEAT_STEPS = 10000;

	public static Time getNowTime() {
		Time time = new Time();
		time.setToNow();
		return time;
	}

	/**
	 * The numbers of a delimited string; null for a null or empty string or a part that is not a
	 * number.
	 */
	public static int[] getStringArray(String str, String delim) {
		if (TextUtils.isEmpty(str)) {
			return null;
		}
		// The delimiter is quoted so "." or "|" match literally, not as regex; parts are trimmed,
		// e.g. "8: 30" gives [8, 30] and "8:xx" gives null.
		String[] parts = str.split(Pattern.quote(delim));
		int[] result = new int[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				result[i] = Integer.parseInt(parts[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return result;
	}

	public static String getTimeString(int hour, int minute) {
		return pad(hour) + ":" + pad(minute);
	}

	/**
	 * "monthDay:month:year", month 0-based, as Profile.getStartDateArr reads it back.
	 */
	public static String getDateString(int monthDay, int month, int year) {
		return monthDay + ":" + month + ":" + year;
	}

	public static String getDateStringForDisplay(int monthDay, int month, int year) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(getDate(0, 0, monthDay, month, year));
	}

	public static String getShowTimeString(int hour, int minute, boolean is24) {
		if (is24) {
			return getTimeString(hour, minute);
		}
		String[] amPm = new DateFormatSymbols().getAmPmStrings();
		// 12-hour conversion: hours 0 and 12 both show 12 and 13 shows 1, with index 0 of the
		// locale's strings before noon, so 0:05 shows as 12:05 with the AM string and 13:40 as
		// 1:40 with the PM string.
		int h = hour % 12 == 0 ? 12 : hour % 12;
		return h + ":" + pad(minute) + " " + amPm[hour < 12 ? 0 : 1];
	}

	/**
	 * The time "HH:MM" on the date "d:m:y"; on today when the date is empty. Null when the time is
	 * not a time.
	 */
	public static Time getRunningTime(String time, String date) {
		int[] hm = getStringArray(time, ":");
		if (hm == null || hm.length < 2) {
			return null;
		}
		Time result = getNowTime();
		int[] dmy = getStringArray(date, ":");
		if (dmy != null && dmy.length >= 3) {
			// Time.set takes (second, minute, hour, monthDay, month, year), so hm[1] is the minute
			// and hm[0] the hour; the month stays 0-based as stored.
			result.set(0, hm[1], hm[0], dmy[0], dmy[1], dmy[2]);
		} else {
			// An unparsable or short date falls back to today's date from getNowTime.
			result.set(0, hm[1], hm[0], result.monthDay, result.month, result.year);
		}
		return result;
	}

	public static Date getDate(int hour, int minute, int monthDay, int month, int year) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so equal inputs give equal Dates.
		cal.clear();
		cal.set(year, month, monthDay, hour, minute, 0);
		return cal.getTime();
	}

	/**
	 * [monthDay, month (0-based), year] of the time.
	 */
	public static int[] getDateArr(long time) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		return new int[] { cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR) };
	}

	public static void setStartDayToProfile(Profile profile, long day) {
		int[] dmy = getDateArr(day);
		profile.setStartDate(getDateString(dmy[0], dmy[1], dmy[2]));
	}

	public static void setEndDayToProfile(Profile profile, long day) {
		int[] dmy = getDateArr(day);
		profile.setEndDate(getDateString(dmy[0], dmy[1], dmy[2]));
	}

	public static void setStartEndDaysToProfile(Profile profile, long[] days) {
		setStartDayToProfile(profile, days[0]);
		setEndDayToProfile(profile, days[1]);
	}

	/**
	 * Both times fall in the same clock minute.
	 */
	public static boolean isNow(long time, long now) {
		// Integer division floors to the minute: 10:00:00 and 10:00:59 match, 10:01:00 does not.
		return time / MINUTE == now / MINUTE;
	}

	/**
	 * The start "HH:MM" at millis falls in the current minute.
	 */
	public static boolean isNow(String time, long millis, long now) {
		// A zero or negative millis means no start is set, so it is never now.
		return !TextUtils.isEmpty(time) && millis > 0 && isNow(millis, now);
	}

	/**
	 * The window [startMillis, endMillis) holds now (a start in this minute counts). An end before
	 * the start, with an end time before the start time, ends on the next day.
	 */
	public static boolean isRunNow(String startTime, String endTime, long startMillis, long endMillis, long now) {
		if (startMillis <= 0) {
			return false;
		}
		int[] s = getStringArray(startTime, ":");
		int[] e = getStringArray(endTime, ":");
		// The end moves a day only when it is both before the start in millis and earlier as a
		// clock time, e.g. 22:00 to 06:00 on the same date puts 06:00 on the next morning.
		if (endMillis < startMillis && s != null && e != null && s.length > 1 && e.length > 1
				&& e[0] * 60 + e[1] < s[0] * 60 + s[1]) {
			endMillis = addDays(endMillis, 1);
		}
		// isNow lets a start later in the current minute count, e.g. a start at 10:00:30 with now
		// at 10:00:10.
		return (startMillis <= now || isNow(startMillis, now)) && now < endMillis;
	}

	/**
	 * A fixed-date profile whose end date is missing or before its start gets the end day of its
	 * first window: the start day, or the next day when the end time is before the start time.
	 * Returns true when the end date was changed.
	 */
	public static boolean correctEndDay(Profile profile) {
		long[] window = getWindow(profile);
		if (window == null || profile.getStartDateArr() == null) {
			return false;
		}
		Time end = getRunningTime(profile.getEndTimeStr(), profile.getEndDate());
		// The end date is kept when it parses and its end moment is not before the window start.
		if (profile.getEndDateArr() != null && end != null && end.toMillis(true) >= window[0]) {
			return false;
		}
		String oldEnd = profile.getEndDate();
		setEndDayToProfile(profile, window[1]);
		return !oldEnd.equals(profile.getEndDate());
	}

	/**
	 * The current or next window of the profile's times, ignoring its dates: on the next day of
	 * its repeat days when it has some, else today (when it has not ended) or tomorrow. [-1, -1]
	 * when the profile has no times or no day.
	 */
	public static long[] getCorrectStartAndEndStatusDay(Profile profile, long now) {
		int[] startHm = profile.getStartTimeArr();
		int[] endHm = profile.getEndTimeArr();
		if (startHm == null || startHm.length < 2) {
			return new long[] { -1, -1 };
		}
		if (endHm == null || endHm.length < 2) {
			// With no end time the window collapses to the start moment, which isNotOver treats as
			// one minute long.
			endHm = startHm;
		}
		boolean byDays = profile.hasRepeatByDays();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(now);
		// From yesterday: its window may cross midnight and still be running.
		day.add(Calendar.DAY_OF_MONTH, -1);
		// Nine days cover yesterday, today and the next seven, so every weekday is reached at
		// least once after yesterday.
		for (int i = 0; i < 9; i++) {
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, so the index passed is 0 for Sunday through 6
			// for Saturday.
			if (!byDays || profile.getRepeatByDay(day.get(Calendar.DAY_OF_WEEK) - 1)) {
				long[] window = getDayWindow(day, startHm, endHm);
				if (isNotOver(window, now)) {
					return window;
				}
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return new long[] { -1, -1 };
	}

	/**
	 * The window of the profile's next run that has not ended by now: the next of its repeat days;
	 * the next week, month or year of its start date when it repeats weekly, monthly or yearly; its
	 * own dates when it runs once; without a start date, as getCorrectStartAndEndStatusDay. [-1, -1]
	 * when there is none.
	 */
	public static long[] getProfileNextRunTime(Profile profile, long now) {
		if (profile.hasRepeatByDays() || profile.getStartDateArr() == null) {
			return getCorrectStartAndEndStatusDay(profile, now);
		}
		long[] window = getWindow(profile);
		if (window == null) {
			return new long[] { -1, -1 };
		}
		// When more than one flag is set, yearly wins over monthly and monthly over weekly.
		int field = profile.getRepeatYearly() ? Calendar.YEAR
				: profile.getRepeatMonthly() ? Calendar.MONTH
				: profile.getRepeateWeekly() ? Calendar.WEEK_OF_YEAR : -1;
		if (field == -1) {
			return window;
		}
		// Each repeat keeps the first window's length and moves only its start; Calendar.add
		// clamps the day, so a monthly start on the 31st lands on the last day of a shorter month.
		long duration = window[1] - window[0];
		Calendar start = Calendar.getInstance();
		for (int i = 0; i < MAX_REPEAT_STEPS; i++) {
			// Adding i steps to the original start each time, not to the previous result, keeps a
			// month-end start from drifting to earlier days after a short month.
			start.setTimeInMillis(window[0]);
			start.add(field, i);
			long[] next = new long[] { start.getTimeInMillis(), start.getTimeInMillis() + duration };
			if (isNotOver(next, now)) {
				return next;
			}
		}
		return new long[] { -1, -1 };
	}

	/**
	 * Where the profile's run stands at now (0 = the current time): -1 over, 0 running now, 1 starts
	 * later (durationOut gets the time left to the start). A sender (status type 2 or 4) runs at its
	 * start time only. With nextRun, a repeating profile whose run is over is judged by its next
	 * run. -2 when the profile has no run time.
	 */
	public static int getStartInString(Context context, StringBuilder durationOut, Profile profile, boolean nextRun,
			long now) {
		if (now <= 0) {
			now = System.currentTimeMillis();
		}
		long[] window = getWindow(profile);
		if (window == null) {
			return -2;
		}
		int result = getRunState(profile, window, now);
		// Only repeating profiles are judged again; a one-time profile whose run is over stays -1.
		if (result == -1 && nextRun && (profile.hasRepeat() || profile.hasRepeatByDays())) {
			window = getProfileNextRunTime(profile, now);
			// window[0] is -1 when no later run was found, and the result then stays -1.
			if (window[0] > 0) {
				result = getRunState(profile, window, now);
			}
		}
		if (result == 1) {
			durationOut.append(formatDuration(context, window[0] - now));
		}
		return result;
	}

	/**
	 * The time left until endTime, or null when there is no end time or it has passed.
	 */
	public static String getDurationString(Context context, long endTime) {
		long left = endTime - System.currentTimeMillis();
		if (endTime <= 0 || left <= 0) {
			return null;
		}
		return formatDuration(context, left);
	}

	/**
	 * The extension of the file behind the uri (its display name, else its path, else its mime
	 * type), as written; null when there is none.
	 */
	public static String getFileExtention(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String name = null;
		if ("content".equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME },
						null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					name = cursor.getString(0);
				}
			} catch (Exception e) {
				name = null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		if (name == null) {
			name = uri.getLastPathSegment();
		}
		// The dot must exist and not be last: "a.jpg" gives "jpg", while "a." and "a" fall back to
		// the mime type.
		if (name != null && name.lastIndexOf('.') >= 0 && name.lastIndexOf('.') < name.length() - 1) {
			return name.substring(name.lastIndexOf('.') + 1);
		}
		String type = context.getContentResolver().getType(uri);
		return type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
	}

	/**
	 * Whether mobile data is switched on.
	 */
	public static boolean isMobileDataEnabled(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			return tm != null && tm.isDataEnabled();
		} catch (SecurityException e) {
			// When isDataEnabled is refused for lack of permission, falls back to the global
			// "mobile_data" setting, taken as on when absent.
			return Settings.Global.getInt(context.getContentResolver(), "mobile_data", 1) == 1;
		}
	}

	/**
	 * The first window of the profile's own times and dates: the start date (today when there is
	 * none) at the start time, to the end date (else the start day) at the end time, the next day
	 * when that is before the start. Null when the profile has no start time.
	 */
	private static long[] getWindow(Profile profile) {
		Time start = getRunningTime(profile.getStartTimeStr(), profile.getStartDate());
		if (start == null) {
			return null;
		}
		long startMillis = start.toMillis(true);
		int[] endHm = profile.getEndTimeArr();
		if (endHm == null || endHm.length < 2) {
			// No end time gives a zero-length window at the start.
			return new long[] { startMillis, startMillis };
		}
		if (profile.getEndDateArr() != null) {
			long endMillis = getRunningTime(profile.getEndTimeStr(), profile.getEndDate()).toMillis(true);
			if (endMillis >= startMillis) {
				return new long[] { startMillis, endMillis };
			}
		}
		// Reached with no end date, or one whose end is before the start; the end is then placed
		// on the start's day or the next, as getDayWindow decides.
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(startMillis);
		return getDayWindow(day, profile.getStartTimeArr(), endHm);
	}

	private static long[] getDayWindow(Calendar day, int[] startHm, int[] endHm) {
		// Cloned so the caller's Calendar, which the day loop keeps advancing, is not changed.
		Calendar cal = (Calendar) day.clone();
		cal.set(Calendar.HOUR_OF_DAY, startHm[0]);
		cal.set(Calendar.MINUTE, startHm[1]);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		long start = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, endHm[0]);
		cal.set(Calendar.MINUTE, endHm[1]);
		// An end clock time earlier than the start moves to the next day: 22:00 to 06:00 gives
		// 22:00 today to 06:00 tomorrow, and equal times give a zero-length window.
		if (cal.getTimeInMillis() < start) {
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
		return new long[] { start, cal.getTimeInMillis() };
	}

	/**
	 * The window has not ended; a run at one moment (a sender) counts during its minute.
	 */
	private static boolean isNotOver(long[] window, long now) {
		// A zero-length window still counts during its start minute: with a start at 10:00, now
		// 10:00:40 is not over but 10:01:00 is.
		return window[1] > now || (window[0] == window[1] && isNow(window[0], now));
	}

	private static int getRunState(Profile profile, long[] window, long now) {
		// The loaded status's type wins over the type stored on the profile.
		int type = profile.getStatus() != null ? profile.getStatus().getType() : profile.getStatusType();
		if (type == 2 || type == 4) {
			return isNow(window[0], now) ? 0 : window[0] < now ? -1 : 1;
		}
		// The span is half-open: now equal to the end counts as over.
		if (isNow(window[0], now) || (window[0] <= now && now < window[1])) {
			return 0;
		}
		return window[0] > now ? 1 : -1;
	}

	private static String formatDuration(Context context, long millis) {
		// Rounds up to whole minutes, so 30 seconds left shows as 1 minute, not 0.
		long minutes = (millis + MINUTE - 1) / MINUTE;
		long days = minutes / (24 * 60);
		long hours = (minutes / 60) % 24;
		StringBuilder buf = new StringBuilder();
		if (days > 0) {
			buf.append(context.getString(R.string.duration_days, days));
		}
		if (hours > 0) {
			buf.append(buf.length() > 0 ? " " : "").append(context.getString(R.string.duration_hours, hours));
		}
		// Minutes are added only when there are no days, and only if they are non-zero or there
		// are no hours: 90 gives hours 1 and minutes 30, 120 gives hours 2 alone, and 1530 (1 day,
		// 1 hour, 30 minutes) drops its minutes.
		if (days == 0 && (minutes % 60 > 0 || hours == 0)) {
			buf.append(buf.length() > 0 ? " " : "").append(context.getString(R.string.duration_minutes, minutes % 60));
		}
		return buf.toString();
	}

	private static long addDays(long time, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTimeInMillis();
	}

	private static String pad(int c) {
		return c < 10 ? "0" + c : String.valueOf(c);
	}
}
