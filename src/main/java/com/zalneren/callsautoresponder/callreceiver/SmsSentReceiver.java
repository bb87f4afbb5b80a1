/*
 * Turns the per-part send results into one final status for each row of SendingMessagesTbl. The
 * row is then handed to ResponseHadler.finishSending, and a success is counted. The status check
 * lets the first final result win.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.utils.Log;

/**
 * Receives the "SMS_SENT" results that SendSmsService asks for (extra "messageid", and
 * "messagePartId" for each part of a multipart SMS). A row is sent once all its parts are sent,
 * and failed on the first part that fails; later results for a finished row are ignored.
 * "SMS_DELIVERED" reports are only logged.
 */
public class SmsSentReceiver extends BroadcastReceiver {

	private static final String TAG = "SmsSentReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Defaults to -1 when the extra is missing. Such results, and all delivery reports, return
		// below after logging.
		long id = intent.getLongExtra("messageid", -1);
		int part = intent.getIntExtra("messagePartId", -1);
		// Any code other than RESULT_OK counts as a failure of the whole row.
		boolean ok = getResultCode() == Activity.RESULT_OK;
		if (Log.IS_LOG) {
			Log.i(TAG, intent.getAction() + " messageid=" + id + " part=" + part + " ok=" + ok);
		}
		if (id < 0 || !"SMS_SENT".equals(intent.getAction())) {
			return;
		}
		SendingMessagesTbl tbl = DbHandler.getInstance(context).getSendingMessagesTbl();
		SendingMmsMessage row = tbl.getSendingMmsMessageById(id);
		if (row == null || row.getStatus() != SendingMmsMessage.STATUS_INSERTED) {
			return;
		}
		// A successful part is marked, and the row stays open until isSentAllParts is true. A
		// failed part finishes the row at once. Example: in a 3-part SMS, if part 1 fails the row
		// becomes an error even when parts 0 and 2 succeed. A success without a part number (-1)
		// finishes the row as sent.
		if (ok && part >= 0) {
			tbl.markAsSentMessagePart((int) id, part);
			if (!tbl.isSentAllParts((int) id)) {
				return;
			}
		}
		tbl.updateMessageStatus((int) id, ok ? SendingMmsMessage.STATUS_SUCESSFULL : SendingMmsMessage.STATUS_ERROR,
				ok ? SendingMmsMessage.MESSAGE_ERROR_NO_ERROR : SendingMmsMessage.MESSAGE_ERROR_SEND_FAILED);
		// row was loaded before the update; finishSending reads only its profile, run, status type
		// and test flag.
		ResponseHadler.finishSending(context, row);
		if (ok) {
			StatusHandler.incrementAndUpdateWidget(context, id);
		}
	}
}
