/*
 * Renders a home-screen widget that shows whether a response profile is active. With no active
 * profile it shows a red bullet with a placeholder mark, and a tap opens the profile-activation
 * screen. With an active profile it shows a green bullet with the response count, and a tap opens
 * the short status screen. onUpdate builds one RemoteViews and pushes it to every placed instance
 * of this provider. updateWidget lets other code request that refresh by broadcasting the standard
 * update action with all current widget ids, which the framework routes to onUpdate.
 */
package com.zalneren.callsautoresponder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.screen.ShortStatus;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

public class CallsAutoresponderWidget extends AppWidgetProvider {
	private static final String TAG = "CallsAutoresponderWidget";
	private static final String ACTION_APPWIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
	private static final String NO_TEXT = "x";
	private static final String METHOD_SET_BACKGROUND_RESOURCE = "setBackgroundResource";
	protected static Context context;

	@Override
	public void onEnabled(Context context) {
		// The widget receives its first broadcast
		super.onEnabled(context);
		if (Log.IS_LOG) {
			Log.i(TAG, "onEnabled");
		}
	};

	@Override
	public void onDisabled(Context context) {
		// The last widget is removed from the user's desktop
		super.onDisabled(context);
		if (Log.IS_LOG) {
			Log.i(TAG, "onDisabled");
		}
	};

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Update
		if (Log.IS_LOG) {
			Log.i(TAG, "CallsAutoresponderWidget.onUpdate");
		}
		RemoteViews updateViews;
		updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		PendingIntent clickIntent;
		// A value of -1 means no profile is active; any other id selects the green branch.
		int active_prof_id = StatusHandler.getCurrentRespProfileId(context);
		if (active_prof_id == -1) {
			updateViews.setInt(R.id.textView, METHOD_SET_BACKGROUND_RESOURCE, R.drawable.bullet_red);
			updateViews.setTextViewText(R.id.textView, NO_TEXT);
			// The activation activity class is resolved at runtime through the application, not
			// fixed here.
			Intent intent = new Intent(context, CallsAutoresponderApplication.getActivateProfileClass(context));
			clickIntent = PendingIntent.getActivity(context, 0, intent, 0);
		} else {
			updateViews.setInt(R.id.textView, METHOD_SET_BACKGROUND_RESOURCE, R.drawable.bullet_green);
			// The counter is shown as plain decimal text, so a count of 3 appears as "3" on the
			// badge.
			int respond_counter = StatusHandler.getRespondCounter(context);
			updateViews.setTextViewText(R.id.textView, String.valueOf(respond_counter));
			Intent intent = new Intent(context, ShortStatus.class);
			clickIntent = PendingIntent.getActivity(context, 0, intent, 0);
		}

		try {
			if (Log.IS_LOG) {
				Log.i(TAG, "appWidgetManager.updateAppWidget");
			}

			// The tap target is the image button, not the text view, and it gets whichever intent
			// the branch above chose.
			updateViews.setOnClickPendingIntent(R.id.imageButton, clickIntent);

			ComponentName thisWidget = new ComponentName(context, CallsAutoresponderWidget.class);
			// Ids are fetched from the manager instead of using the appWidgetIds argument, so
			// every placed instance receives the same views even when the broadcast names only
			// some.
			int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

			appWidgetManager.updateAppWidget(allWidgetIds, updateViews);

		} catch (Exception e) {
			// Failures are only logged, so instances keep whatever they showed before.
			if (Log.IS_LOG) {
				Log.e(TAG, "Error widget update : " + e.getMessage());
			}
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public static void updateWidget(Context context) {
		if (Log.IS_LOG) {
			Log.i(TAG, "sent APPWIDGET_UPDATE Broadcast");
		}

		// An explicit component target means only this provider receives the broadcast.
		Intent intent = new Intent(context, CallsAutoresponderWidget.class);
		intent.setAction(ACTION_APPWIDGET_UPDATE);

		AppWidgetManager appWM = AppWidgetManager.getInstance(context);
		ComponentName compName = new ComponentName(context, CallsAutoresponderWidget.class);
		int[] ids = appWM.getAppWidgetIds(compName);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(intent);
	}

}
