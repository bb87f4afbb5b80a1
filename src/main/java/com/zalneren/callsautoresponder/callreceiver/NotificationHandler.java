/*
 * Builds and posts the app's two status bar notifications through NotificationManager, each under
 * its own fixed id, so a new post replaces the previous one. Both public show methods prepare an
 * activity intent and pass it to show. show fills the status name into a string resource and wraps
 * the intent in a PendingIntent. Only the responder notification is ongoing and must be removed
 * with removeResponderNotification; the sender notification clears itself when tapped.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.screen.ShortStatus;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

/**
 * Status bar notifications: an ongoing one while a responder runs (its tap opens ShortStatus) and
 * one when a sender status starts sending (its tap opens the profiles screen).
 */
public class NotificationHandler {

	private static final String TAG = "NotificationHandler";

	private static NotificationHandler _instance;

	private Context _context;

	private NotificationHandler(Context context) {
		_context = context;
	}

	/**
	 * The handler of the application's context (a new application gets a new handler).
	 */
	public static synchronized NotificationHandler getInstance(Context context) {
		// When no application context is returned, the given context is kept instead.
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// The contexts are compared by identity, so a different application context replaces the
		// cached handler.
		if (_instance == null || _instance._context != appContext) {
			_instance = new NotificationHandler(appContext);
		}
		return _instance;
	}

	private NotificationManager getManager() {
		return (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public void showResponderNotification(String statusName) {
		if (Log.IS_LOG) Log.i(TAG, "showResponderNotification " + statusName);
		Intent intent = new Intent(_context, ShortStatus.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		show(UiConst.NOTIFICATION_RESPONDER_ID, R.string.widget_status, statusName, intent, true);
	}

	public void removeResponderNotification() {
		getManager().cancel(UiConst.NOTIFICATION_RESPONDER_ID);
	}

	public void showSenderNotification(String statusName) {
		if (Log.IS_LOG) Log.i(TAG, "showSenderNotification " + statusName);
		Intent intent = new Intent(_context,
				CallsAutoresponderApplication.getActivateProfileClass(_context));
		// status_type 2 travels as an extra to the activity that the tap opens.
		intent.putExtra("status_type", 2);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		show(UiConst.NOTIFICATION_SENDER_ID, R.string.sender_notification_text, statusName, intent,
				false);
	}

	private void show(int id, int textRes, String statusName, Intent intent, boolean ongoing) {
		// String.replace is used instead of String.format, so other % signs stay literal, and a
		// null name becomes empty. Example: "Sending %s" with "Work" gives "Sending Work". A
		// resource without %s never shows the name.
		String text = _context.getString(textRes).replace("%s", statusName == null ? "" : statusName);
		// The notification id is also the request code, so each notification gets its own
		// PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of one that already exists.
		PendingIntent contentIntent = PendingIntent.getActivity(_context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(_context)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(_context.getString(R.string.app_label))
				.setContentText(text)
				.setContentIntent(contentIntent)
				.setOngoing(ongoing)
				.setAutoCancel(!ongoing);
		getManager().notify(id, builder.build());
	}
}
