/*
 * Watches incoming WAP push broadcasts for MMS notifications, parses the raw PDU from the "data"
 * extra and passes the sender's address to StatusHandler.mmsAction. Other actions and MIME types
 * are ignored, and a PDU without a sender does nothing.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduParser;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

public class WapPushReceivedBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = WapPushReceivedBroadcastReceiver.class.getSimpleName();	
	
	public final String WAP_PUSH_RECEIVED_ACTION = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	
	@Override
	public void onReceive(Context context, Intent intent) {
        if (Log.IS_LOG) Log.i(TAG, "onReceive with intent = " + intent);

		String action = intent.getAction();

		if (!TextUtils.isEmpty(action) && WAP_PUSH_RECEIVED_ACTION.equals(action) && "application/vnd.wap.mms-message".equals(intent.getType())) {
			// Throwable is caught, so a push that fails to parse is only logged and does not crash
			// the receiver.
			try {
				byte[] pushData = intent.getByteArrayExtra("data");
			
				PduParser parser = CallsAutoresponderApplication.getPduParser(pushData);
			
				GenericPdu pdu = parser.parse();
			
				if (pdu != null) {	
					EncodedStringValue fromValue = pdu.getFrom();
					
					if (fromValue != null) {
						Log.i(TAG, "RECEIVED MMS from " + fromValue.getString());
						StatusHandler.mmsAction(context, fromValue.getString());
					}
				}
			} catch (Throwable th) {
                if (Log.IS_LOG) Log.e(TAG, "onReceive error " + th.getMessage(), th);
			}
		}
	}
}
