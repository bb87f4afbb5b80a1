/*
 * Shows a share screen built on Links: each of the five images and the primary button send the
 * same plain-text message, built from two strings with the app package name filled in. Both the
 * primary button and cancel store "done_tell_a_thrend", so either one marks the prompt as done.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;

public class TellFrend extends Links{

	private static final String TAG = "TellFrend";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imgs[0].setOnClickListener(new ImageClickListener ());
		imgs[1].setOnClickListener(new ImageClickListener ());
		imgs[2].setOnClickListener(new ImageClickListener ());
		imgs[3].setOnClickListener(new ImageClickListener ());
		imgs[4].setOnClickListener(new ImageClickListener ());
	}

	/**
	 * Holds no state, so all five images, whatever icon they show, trigger the identical share.
	 */
	private class ImageClickListener implements View.OnClickListener {

		public void onClick(View v) {
			share();
		}
	}


	@Override
	protected void initTextsData() {
		initToolBar(R.string.tell_header, R.drawable.ic_home_white, false);
		textTitle.setText(R.string.tell_title);
		textData.setText(R.string.tell_text);

		imgs[0].setImageResource(R.drawable.ic_share_twitter);
		imgs[1].setImageResource(R.drawable.ic_share_facebook);
		imgs[2].setImageResource(R.drawable.ic_share_linkedin);
		imgs[3].setImageResource(R.drawable.ic_share_goole);
		imgs[4].setImageResource(R.drawable.ic_edistatus_plus);

		btnVisit.setText(R.string.tell_btn);
	}

	@Override
	protected void onPrimaryButtonClick() {
		share();
		mSettings.saveInSettings("done_tell_a_thrend", true, true);
		finish();
	}

	/**
	 * Every "%s" in both strings is replaced with the package name, and the two are joined with no
	 * separator, so any space between them must be in the strings themselves. The text goes out as
	 * ACTION_SEND with type text/plain, and the tracking event is sent after startActivity.
	 */
	private void share() {
		String data = getText(R.string.share_string).toString();
		String url = getText(R.string.share_string2).toString();

		data = data.replace("%s", CallsAutoresponderApplication.getAppPackageName(TellFrend.this));

		url = url.replace("%s", CallsAutoresponderApplication.getAppPackageName(TellFrend.this));

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, data + url);
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
		sendTrackEvent("ui_action", "button_press", "share");
	}

	@Override
	protected void onCancelButtonClick() {
		sendTrackEvent("ui_action", "button_press", "share_later");
		mSettings.saveInSettings("done_tell_a_thrend", true, true);
		super.onCancelButtonClick();
	}
}
