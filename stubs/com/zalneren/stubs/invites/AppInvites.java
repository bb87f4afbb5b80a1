/*
 * Stand-in for the app-invites service (sending invitations, and the deep link an invitation
 * carries when the app is opened from it), which can't be had here. An invitation is a plain share intent;
 * a deep link is the data Uri of the VIEW intent that opened the app, handed on as a local broadcast.
 */
package com.zalneren.stubs.invites;

import android.content.Intent;
import android.net.Uri;

public class AppInvites {

	public static final String ACTION_DEEP_LINK = "com.zalneren.stubs.invites.DEEP_LINK";
	public static final String EXTRA_DEEP_LINK = "deep_link";

	public static Intent createInviteIntent(String title, String message) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, message);
		return Intent.createChooser(send, title);
	}

	/** The invitation's deep link in the intent that opened the app or in a deep-link broadcast, or null. */
	public static Uri getInvitationDeepLink(Intent intent) {
		if (intent != null && ACTION_DEEP_LINK.equals(intent.getAction())) {
			return Uri.parse(intent.getStringExtra(EXTRA_DEEP_LINK));
		}
		return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : null;
	}
}
