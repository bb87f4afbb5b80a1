/*
 * Decodes the PDUs of an incoming SMS broadcast and forwards each sender's text to
 * StatusHandler.smsAction exactly once. A LinkedHashMap keyed by originating address keeps the
 * senders in arrival order, and each sender's parts are appended in PDU order.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.zalneren.utils.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands each received SMS to StatusHandler.smsAction. The parts of a long SMS come in one
 * broadcast and are joined into one text per sender.
 */
public class SmsReceiver extends BroadcastReceiver {

	private static final String TAG = "SmsReceiver";

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		// Without extras or a pdus array, the broadcast carries no message.
		Object[] pdus = extras == null ? null : (Object[]) extras.get("pdus");
		if (pdus == null) {
			return;
		}
		String format = extras.getString("format");
		LinkedHashMap<String, StringBuilder> texts = new LinkedHashMap<String, StringBuilder>();
		for (Object pdu : pdus) {
			// From Android M on, the two-argument createFromPdu is used with the broadcast's
			// format; older releases have only the one-argument form.
			SmsMessage sms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? SmsMessage.createFromPdu((byte[]) pdu, format)
					: SmsMessage.createFromPdu((byte[]) pdu);
			// A PDU that cannot be parsed is skipped, and the remaining parts still go through.
			if (sms == null) {
				continue;
			}
			String from = sms.getOriginatingAddress();
			if (!texts.containsKey(from)) {
				texts.put(from, new StringBuilder());
			}
			// A null body adds nothing, so a sender whose parts all lack a body still gets one
			// call, with empty text.
			texts.get(from).append(sms.getMessageBody() == null ? "" : sms.getMessageBody());
		}
		for (Map.Entry<String, StringBuilder> next : texts.entrySet()) {
			if (Log.IS_LOG) {
				Log.i(TAG, "SMS from " + next.getKey());
			}
			StatusHandler.smsAction(context, next.getKey(), next.getValue().toString());
		}
	}
}
