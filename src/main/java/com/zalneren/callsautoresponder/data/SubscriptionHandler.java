/*
 * Builds the final outgoing text from a status's flags and the stored subscription texts, reading
 * the general texts and the subscriptions from DbHandler on each call.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.db.DbHandler;

import java.util.ArrayList;

/**
 * Adds the subscription texts a status asks for to the message, each on its own line: the offer
 * of the status's subscription (opt-in) with the legal text and the privacy policy that go with
 * it, the opt-out message and the signature. The general texts are the rows of
 * GeneralSubscriptionTbl by type (1 opt-out, 4 legal, 5 signature, 7 privacy message and link).
 */
public class SubscriptionHandler {

	public static String insertSubscription(Context context, Status status, String text) {
		// Returns the text unchanged, even when it is null, if none of the three top-level flags
		// is set. The legal text and privacy flags alone do nothing because they only apply under
		// sendOptIn.
		if (status == null || !(status.isSendOptIn() || status.isAddOptOut() || status.isAddSignature())) {
			return text;
		}
		DbHandler dbHandler = DbHandler.getInstance(context);
		ArrayList<GeneralSubscriptionData> general = dbHandler.getGeneralSubscriptionTbl().getSubscriptions(-1);
		StringBuilder buf = new StringBuilder(text == null ? "" : text);
		if (status.isSendOptIn()) {
			// Every subscription whose id equals the status's subscrId adds its offer. When no id
			// matches, the legal text and privacy policy below are still added if their flags are
			// set.
			for (SubscriptionData next : dbHandler.getSubscriptionsTbl().getSubscriptions()) {
				if (next.getId() == status.getSubscrId()) {
					append(buf, next.getSubscribeOffer());
				}
			}
			if (status.isAddLegalText()) {
				append(buf, GeneralSubscriptionData.getMessageByType(general, 4));
			}
			if (status.isAddProvacyPolicy()) {
				String msg = GeneralSubscriptionData.getMessageByType(general, 7);
				String link = GeneralSubscriptionData.getKeywordByType(general, 7);
				// Example: a message "Privacy" with link "x" gives "Privacy x"; when only one of
				// the two is non-empty, that one alone is used; when both are empty, append skips
				// the part.
				append(buf, TextUtils.isEmpty(link) ? msg : (TextUtils.isEmpty(msg) ? link : msg + " " + link));
			}
		}
		if (status.isAddOptOut()) {
			append(buf, GeneralSubscriptionData.getMessageByType(general, 1));
		}
		if (status.isAddSignature()) {
			append(buf, GeneralSubscriptionData.getMessageByType(general, 5));
		}
		return buf.toString();
	}

	/**
	 * Skips null and empty parts and puts a newline only between parts, so an empty starting text
	 * gets no leading newline. Example: "" followed by "A" and then "B" gives "A\nB".
	 */
	private static void append(StringBuilder buf, String part) {
		if (!TextUtils.isEmpty(part)) {
			if (buf.length() > 0) {
				buf.append('\n');
			}
			buf.append(part);
		}
	}
}
