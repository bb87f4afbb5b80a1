/*
 * Presentation helpers for profile screens. An instance keeps a Context and an accent color
 * resolved once in the constructor. It uses them to paint week-day labels bold, underlined and
 * accented when a day repeats, or plain black when it does not. Static helpers format a time and
 * date relative to a reference time, build a date stamp for file names, turn an MMS sending status
 * into text, and map speech rates to and from a progress index 0 to 4.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UiUtils {
	
	private static final String TAG = "UiUtils";
	
	private static final String formatDate = "dd MMM";
	private static final String formatDateYear = "dd MMM yy";
	private final static String formatTime12h = "h:mmaa";
	private final static String formatTime24h = "HH:mm";
	private static final String formatFileExt = "dd_MMM_yy";
	
	/**
	 * Until the constructor runs this holds a resource id, not a color. The constructor replaces
	 * it with the resolved accent color, or black when the accent cannot be resolved.
	 */
	int coosedWeekDayColor = R.color.black;
	Context _context;
	
	public UiUtils(final Context context){
		//Store context for later using
		_context = context;
	
		
		try {
			//Get application resources
			Resources r = _context.getResources();
			
			//Get color for chosen week days
			coosedWeekDayColor = r.getColor(R.color.apptheme_color_accent);
			
		} catch (Resources.NotFoundException e) {
			coosedWeekDayColor = _context.getResources().getColor(R.color.black);
		}	
	
	
	}
	
	
	
	
	/**
	 * weekly may be null and is then skipped. daysOfWeeks must hold at least
	 * Profile.REPEAT_ON_COUNT labels, and label i shows status.getRepeatByDay(i).
	 */
	public void initStatusRepeat(final Profile status, final CheckBox weekly,
			final TextView[] daysOfWeeks, boolean isWorking){
		if(weekly != null) weekly.setChecked(status.getRepeateWeekly());
		
		for(int i=0; i < Profile.REPEAT_ON_COUNT; i++){
			setDayOfWeekRepeated(daysOfWeeks, i, status.getRepeatByDay(i), isWorking);
		}
	}
	
	public void setDayOfWeekRepeated(final TextView[] daysOfWeeks, final int day, 
			final boolean repeateWeekly, boolean isWorking){
		// The black used for unselected days is looked up on each call; only the accent is cached.
		int resColorId = repeateWeekly ? coosedWeekDayColor : _context.getResources().getColor(R.color.black);
		
		daysOfWeeks[day].setTextColor(resColorId);
		if(repeateWeekly){
			daysOfWeeks[day].setTypeface(Typeface.DEFAULT_BOLD);
			// Selecting adds the underline bit and deselecting clears it; the other flags stay.
			daysOfWeeks[day].setPaintFlags(daysOfWeeks[day].getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} else {
			daysOfWeeks[day].setTypeface(Typeface.DEFAULT);
			daysOfWeeks[day].setPaintFlags(daysOfWeeks[day].getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		}
	}
	
	/**
	 * Passes false for every day, so all REPEAT_ON_COUNT labels get black, normal weight and no
	 * underline.
	 */
	public void cleanDayOfWeekRepeated(final TextView[] daysOfWeeks){
		for(int i = 0; i < Profile.REPEAT_ON_COUNT; i++){
			setDayOfWeekRepeated(daysOfWeeks, i, false, false);
		}
		
	}
	
	/**
	 * Zero-pads to two digits: 7 gives "07", 12 gives "12".
	 */
	public static String pad(int c) {
	    if (c >= 10)
	        return String.valueOf(c);
	    else
	        return "0" + String.valueOf(c);
	}
	
	/**
	 * Compares day of month, month and year through the Date getters, in the default time zone. A
	 * null time gives false, and currentTime must not be null.
	 */
	public static boolean isToday(Date time, Date currentTime){
		if(Log.IS_LOG) Log.i(TAG, "isToday " + time);

		return time != null && (time.getDate() == currentTime.getDate())
						&& (time.getMonth() == currentTime.getMonth())
						&& (time.getYear() == currentTime.getYear());
	}
	
	public static boolean isThisYear(Date time, Date currentTime) {
		return (time != null) && (time.getYear() == currentTime.getYear());
	}
	
	public static String getDateStringPresentation(final long time, 
			Date currentTime, final boolean is24Format){
		StringBuilder buf = new StringBuilder();
		Date date = new Date(time);
		
		boolean is_today = isToday(date, currentTime);
		
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// callers.
		SimpleDateFormat timeFmt = new SimpleDateFormat(is24Format ? formatTime24h :formatTime12h);
		// The trailing space is kept even for today, when nothing follows it.
		buf.append(timeFmt.format(date)).append(UiConst.SPACE_STR);
		// For another day the "dd MMM" date is added, or "dd MMM yy" when the year also differs.
		// For example, in 24-hour mode the result follows the pattern "HH:mm dd MMM yy".
		if(!is_today){
			buf.append(DateFormat.format( isThisYear(date, currentTime) ? formatDate : formatDateYear, 
					date));
		}

		return buf.toString();
	}
	
	/**
	 * Underscores instead of spaces in "dd_MMM_yy" keep the stamp usable inside a file name.
	 */
	public static CharSequence getNowFileExtDate(){
		Date date = new Date(System.currentTimeMillis());
		
		return DateFormat.format(formatFileExt, date);
	}
	
	
	
	//status 3 - error, 1 - in process, other - sent
	public static void setStatusText(final TextView statusTxtView, final int status){
		// Any status other than error or inserted falls through to the sent text.
		int strId = R.string.sent_ok;
		if(status == SendingMmsMessage.STATUS_ERROR){
			strId = R.string.sent_err;
		} else if(status == SendingMmsMessage.STATUS_INSERTED){
			strId = R.string.sent_process;
		}
		
		statusTxtView.setText(strId);
	}
	
	public static String getSendingStatusText(Context context, final int status){
		int strId = R.string.sent_ok;
		if(status == SendingMmsMessage.STATUS_ERROR){
			strId = R.string.sent_err;
		} else if(status == SendingMmsMessage.STATUS_INSERTED){
			strId = R.string.sent_process;
		}
		
		return context.getResources().getString(strId);
	}
	
	public static int speechRateToProgress(final float speechRate) {
		int res;
		
		// Exact float compare: only the literal rates produced by progressToSpeechRate reach a
		// branch. For example 1.5f falls to 4, which maps back to 3f, so a rate that is not on the
		// list does not round-trip.
		if(speechRate == 0.2f){
			res = 0;
		} else if(speechRate == 0.5f){
			res = 1;
		} else if(speechRate == 1f){
			res = 2;
		} else if(speechRate == 2f){
			res = 3;
		} else {
			res = 4;
		}
		if(Log.IS_LOG) Log.i(TAG, "speechRateToProgress rate=" + speechRate + " to progress=" + res);
		return res;
	}


	public static float progressToSpeechRate(final int progress) {
		float res;
		// Any progress outside 0 to 3, including negative values, gives 3f.
		if(progress == 0) {
			res = 0.2f;
		} else if(progress == 1){
			res = 0.5f;
		} else if(progress == 2){
			res = 1f;
		} else if(progress == 3){
			res = 2f;
		} else {
			res = 3f;
		}
		if(Log.IS_LOG) Log.i(TAG, "progressToSpeechRate progress=" + progress + " to rate=" + res);
		return res;
	}
}
