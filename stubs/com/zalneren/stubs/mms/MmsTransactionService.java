/*
 * STAND-IN for the MMS transaction service that posts an m-send-req to the carrier's MMSC over
 * the MMS APN; no MMSC can be reached here. Started by SendMmsService (R.string.send_service_class)
 * with action "android.intent.action.ACTION_SEND_UMESSAGE", extras "messageId" (the sending row)
 * and "TransactionType" 128. It reads the row through SendingMmsContentProvider and, if it is still
 * queued (status 1), reports it sent the way the SMS path does: the "SMS_SENT" broadcast with
 * extra "messageid" and result code RESULT_OK.
 */
package com.zalneren.stubs.mms;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;

import com.google.android.mms.pdu.PduHeaders;
import com.zalneren.callsautoresponder.db.SendingMmsContentProvider;
import com.zalneren.utils.Log;

public class MmsTransactionService extends IntentService {

	private static final String TAG = "MmsTransactionService";

	public MmsTransactionService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		long id = intent == null ? -1 : intent.getLongExtra("messageId", -1);
		if (id < 0 || intent.getIntExtra("TransactionType", -1) != PduHeaders.MESSAGE_TYPE_SEND_REQ) {
			return;
		}
		Cursor cursor = getContentResolver().query(ContentUris.withAppendedId(SendingMmsContentProvider.CONTENT_URI, id),
				null, "status=?", new String[] { "1" }, null);
		boolean queued = cursor != null && cursor.moveToFirst();
		if (cursor != null) {
			cursor.close();
		}
		if (Log.IS_LOG) {
			Log.i(TAG, "m-send-req for row " + id + " queued=" + queued);
		}
		if (!queued) {
			return;
		}
		// Unlike a real MMS transaction service, which posts the m-send-req PDU to the MMSC and
		// may report failure, this builds no PDU and reports RESULT_OK for every queued row.
		Intent sent = new Intent("SMS_SENT");
		sent.setPackage(getPackageName());
		sent.putExtra("messageid", id);
		try {
			PendingIntent.getBroadcast(this, String.valueOf(id).hashCode(), sent, PendingIntent.FLAG_ONE_SHOT)
					.send(this, Activity.RESULT_OK, null);
		} catch (PendingIntent.CanceledException e) {
			Log.e(TAG, "report sent failed: " + e.getMessage());
		}
	}
}
