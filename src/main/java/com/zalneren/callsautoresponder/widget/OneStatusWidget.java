/*
 * Renders every instance of this widget from the current responder state. The default profile id
 * from the database is compared with the running profile id: a match shows a green bullet with the
 * responder counter, anything else a red bullet with a placeholder. The button's pending intent
 * sends the opposite action to StatusHandler as a service, so each tap toggles the state.
 * updateWidget broadcasts an update request for all instances, which comes back into onUpdate.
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
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

/**
 * Home-screen switch for the default status: green while the default profile is the running
 * responder, red otherwise. A tap turns it off or on through StatusHandler.
 */
public class OneStatusWidget extends AppWidgetProvider {
	private static final String TAG = "OneStatusWidget";
	private static final String NO_TEXT = "x";
	private static final String METHOD_SET_BACKGROUND_RESOURCE = "setBackgroundResource";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (Log.IS_LOG) {
			Log.i(TAG, "onUpdate");
		}
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		int defaultProfileId = DbHandler.getInstance(context).getProfilersTbl().getDefaultProfileId();
		int currentProfileId = StatusHandler.getCurrentRespProfileId(context);
		// The -1 check keeps "no running profile" from matching a default id that is also -1.
		boolean defaultOn = currentProfileId != -1 && currentProfileId == defaultProfileId;

		Intent intent = new Intent(context, StatusHandler.class);
		if (defaultOn) {
			updateViews.setInt(R.id.textView, METHOD_SET_BACKGROUND_RESOURCE, R.drawable.bullet_green);
			updateViews.setTextViewText(R.id.textView,
					String.valueOf(StatusHandler.getRespondCounter(context)));
			intent.setAction(StatusHandler.ACTION_DEFAULT_OFF);
		} else {
			updateViews.setInt(R.id.textView, METHOD_SET_BACKGROUND_RESOURCE, R.drawable.bullet_red);
			updateViews.setTextViewText(R.id.textView, NO_TEXT);
			intent.setAction(StatusHandler.ACTION_DEFAULT_ON);
		}
		// FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent; the
		// action set above decides which toggle the tap sends.
		updateViews.setOnClickPendingIntent(R.id.imageButton,
				PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		// All ids are fetched again instead of using appWidgetIds, so every placed widget gets the
		// same views even when only some were asked to update.
		int[] allWidgetIds = appWidgetManager.getAppWidgetIds(
				new ComponentName(context, OneStatusWidget.class));
		appWidgetManager.updateAppWidget(allWidgetIds, updateViews);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	public static void updateWidget(Context context) {
		AppWidgetManager appWM = AppWidgetManager.getInstance(context);
		int[] ids = appWM.getAppWidgetIds(new ComponentName(context, OneStatusWidget.class));
		Intent intent = new Intent(context, OneStatusWidget.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		context.sendBroadcast(intent);
	}
}
