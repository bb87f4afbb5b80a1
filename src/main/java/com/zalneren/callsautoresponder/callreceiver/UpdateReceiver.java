/*
 * Runs update work from alarms. setUpdateAlarm schedules a one-shot wake-up broadcast back to this
 * receiver with an "update_type" extra, and onReceive starts the matching menu refresh or app
 * update check. The app update path re-arms its own alarm for a week later each time it fires,
 * while the menu update does not schedule itself again.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponder.service.UpdateService;
import com.zalneren.utils.Log;

public class UpdateReceiver extends BroadcastReceiver {
    private static final String TAG = "UpdateReceiver";

    public static final int DYNAMIC_MENU_UPDATE_TYPE = 1;
    public static final int APP_UPDATE_TYPE = 2;

    /**
     * 7*24*60*60*1000 = 604,800,000 ms, which still fits in int arithmetic before it is widened to
     * long.
     */
    public static final long ONE_WEEK_UPDATE_PERIOD = 7 * 24 * 60 * 60 * 1000;

    @Override
    public void onReceive(Context context, Intent intent) {

        int updateType = intent.getExtras().getInt("update_type");
        if (Log.IS_LOG) Log.i(TAG, " Receive Update broadcast type " + updateType);

        // Any other value, including 0 when the extra is absent from the bundle, does nothing.
        if (updateType == DYNAMIC_MENU_UPDATE_TYPE) {
            DynamicMenuService.updateDynamicMenuData(context, null);
        } else if (updateType == APP_UPDATE_TYPE) {
            UpdateService.checkUpdate(context);
            setUpdateAlarm(context, ONE_WEEK_UPDATE_PERIOD, APP_UPDATE_TYPE);
        }
    }

    //Schedule a one-shot update of the given type after the given delay
    public static void setUpdateAlarm(Context ctxt, long period, int type) {
        // Construct an intent that will execute the UpdateReceiver
        Intent intent = new Intent(ctxt, UpdateReceiver.class);

        // Add extra
        intent.putExtra("update_type", type);

        // Create a PendingIntent to be triggered when the alarm goes off
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(ctxt, getRqCode(type),
                intent, PendingIntent.FLAG_ONE_SHOT);

        final AlarmManager am = (AlarmManager) ctxt
                .getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP counts from wall-clock time and wakes the device when the alarm is due.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period,
                pendingIntent);
        if (Log.IS_LOG)
            Log.i(TAG, "setUpdateAlarm for update type " + type + " in " + period + " millisec");
    }

    /**
     * Distinct request codes keep the menu and app alarms as separate PendingIntents, because
     * PendingIntent matching ignores extras and both types would otherwise share one. Unknown
     * types get -1.
     */
    private static int getRqCode(int type) {

        int rq_code = -1;

        switch (type) {
            case DYNAMIC_MENU_UPDATE_TYPE:
                rq_code = UiConst.ALARM_RQCODE_UPDATE_MENU;
                break;
            case APP_UPDATE_TYPE:
                rq_code = UiConst.ALARM_RQCODE_UPDATE_APP;
                break;
            default:
                break;
        }

        return rq_code;
    }

}
