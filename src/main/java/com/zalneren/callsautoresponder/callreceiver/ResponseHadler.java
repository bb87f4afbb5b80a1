/*
 * Routes outgoing message rows to the sending services and decides when a sender run is complete.
 * Rows are identified by their id in the sending-messages table. sendResponse picks SMS or MMS by
 * message type. The resend methods reload rows and send only those still waiting. The result
 * receivers call finishSending after they write a row's final status.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.Context;
import android.database.Cursor;

import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponder.response.SendMmsService;
import com.zalneren.callsautoresponder.response.SendSmsService;
import com.zalneren.callsautoresponder.screen.SentList;
import com.zalneren.utils.Log;

import java.util.ArrayList;

/**
 * Hands queued sending rows to the SMS or MMS sending service and closes a sender run when its
 * last row is finished. priority is the PriorityIntentService order: 1 for replies, 3 for the
 * bulk sender.
 */
public class ResponseHadler {

	private static final String TAG = "ResponseHadler";

	/**
	 * msgType 1 is a text message, sent as SMS; 2 is a message with attachments, sent as MMS.
	 */
	public static void sendResponse(Context context, int priority, int msgType, long sendingId, String fromNumber) {
		if (Log.IS_LOG) {
			Log.i(TAG, "sendResponse priority=" + priority + " msgType=" + msgType + " sendingId=" + sendingId);
		}
		// A negative id is skipped; this is how the -1 entries in an id list are passed over.
		if (sendingId < 0) {
			return;
		}
		// Any type other than 2 is sent as SMS, and fromNumber is used only on the SMS path.
		if (msgType == 2) {
			SendMmsService.sendMms(context, priority, sendingId);
		} else {
			SendSmsService.sendSms(context, priority, sendingId, fromNumber);
		}
	}

	/**
	 * Ids of -1 stand for contacts without a phone number, for which no row was added.
	 */
	public static void sendResponse(Context context, int priority, int msgType, ArrayList<Long> sendingIds,
			String fromNumber) {
		for (Long next : sendingIds) {
			sendResponse(context, priority, msgType, next.longValue(), fromNumber);
		}
	}

	/**
	 * Resends the rows of this profile run that setResendErrorMessages has put back in the queue.
	 */
	public static void resend(Context context, long profileId, int runId, String fromNumber) {
		DbHandler dbHandler = DbHandler.getInstance(context);
		ArrayList<Long> ids = new ArrayList<Long>();
		// All ids are collected and the cursor is closed before any send is queued.
		Cursor cursor = dbHandler.getSendingMessagesTbl().getSendingMessages(SendingMessagesTbl.COLUMNS_ID_AND_TYPE,
				profileId, runId);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ids.add(cursor.getLong(0));
			}
			cursor.close();
		}
		for (Long id : ids) {
			// Bulk resends use priority 3, the sender order; the single-row resend below uses 1.
			resendOne(context, dbHandler, 3, id.longValue(), fromNumber);
		}
	}

	public static void resend(Context context, int sentId, String fromNumber) {
		// The int sentId is widened to the long sending id.
		resendOne(context, DbHandler.getInstance(context), 1, sentId, fromNumber);
	}

	private static void resendOne(Context context, DbHandler dbHandler, int priority, long sendingId,
			String fromNumber) {
		SendingMmsMessage row = dbHandler.getSendingMessagesTbl().getSendingMmsMessageById(sendingId);
		// Only rows still at STATUS_INSERTED are sent again, so a resend of a row that has since
		// been sent or has failed does nothing.
		if (row == null || row.getStatus() != SendingMmsMessage.STATUS_INSERTED) {
			return;
		}
		Message msg = dbHandler.getMessagesTbl().getMessageById(row.getMessageId());
		// When the message no longer exists, the row is sent as type 1, that is, as SMS.
		sendResponse(context, priority, msg == null ? 1 : msg.getType(), sendingId, fromNumber);
	}

	/**
	 * Called once a row is sent or has failed. When it was the last open row of a sender run, the
	 * sender profile is finished.
	 */
	public static void finishSending(Context context, SendingMmsMessage row) {
		// The sent list is refreshed for every finished row, test rows included, before the early
		// return.
		SentList.refreshScreen();
		if (row == null || row.getIsTest()) {
			return;
		}
		int statusType = row.getStatusType();
		// Only status types 2 and 4 can end a run here, and the table decides whether this row
		// closed it.
		if ((statusType == 2 || statusType == 4) && DbHandler.getInstance(context).getSendingMessagesTbl()
				.ifSenderProfileWorkingFinish(row.getProfileId(), row.getRunId())) {
			if (Log.IS_LOG) {
				Log.i(TAG, "sender run finished profileId=" + row.getProfileId() + " runId=" + row.getRunId());
			}
			// The profile is finished with status type 2 even when the row carried 4.
			StatusHandler.finishWorkingProfile(context, row.getProfileId(), 2);
		}
	}
}
