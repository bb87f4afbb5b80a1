/*
 * Puts the app's package name in place of %s in a store-link string resource and starts a view
 * intent for it. When no activity handles that link, the same is done with the web link.
 */
package com.zalneren.callsautoresponder.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zalneren.callsautoresponderlib.R;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;

/**
 * Opens this app's store page: the market:// link, or the store's web page when no store app
 * handles it. Throws ActivityNotFoundException when neither can be opened.
 */
public class MarketHandler {

	private Context _context;

	public MarketHandler(Context context) {
		_context = context;
	}

	public void openMarket() {
		String pkg = CallsAutoresponderApplication.getAppPackageName(_context);
		try {
			startView(_context.getString(R.string.market_url).replace("%s", pkg));
		} catch (ActivityNotFoundException e) {
			startView(_context.getString(R.string.market_web_url).replace("%s", pkg));
		}
	}

	private void startView(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets the intent start from a non-Activity context, such as an application or
		// service context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_context.startActivity(intent);
	}
}
