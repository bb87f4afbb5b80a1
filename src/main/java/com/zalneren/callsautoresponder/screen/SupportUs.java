/*
 * Shows a five-star rating screen built on Links. Tapping a star sets setRating and redraws the
 * stars, and a rating of MIN_GOOD_RATING or more opens the market at once. The primary button
 * routes by rating: with none it asks for one, a low rating opens SendBadRaiting, and a high one
 * opens the market. Both the successful market path and cancel store "done_share_us".
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.zalneren.callsautoresponder.data.DlgStatic;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.utils.MarketHandler;
import com.zalneren.callsautoresponderlib.R;
import com.zalneren.utils.Log;

public class SupportUs extends Links{
	
	private static final String TAG = "SupportUs";
	private static final int MIN_GOOD_RATING = 4;
	
	/**
	 * 0 means no star tapped yet; otherwise 1 to 5, set by ImageClickListener.
	 */
	private int setRating = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imgs[0].setOnClickListener(new ImageClickListener(0));
		imgs[1].setOnClickListener(new ImageClickListener(1));
		imgs[2].setOnClickListener(new ImageClickListener(2));
		imgs[3].setOnClickListener(new ImageClickListener(3));
		imgs[4].setOnClickListener(new ImageClickListener(4));
	}

	/**
	 * Star index is zero-based and the rating one-based, and imgs must hold at least five images.
	 * Tapping index 2 gives rating 3: stars 0 to 2 turn full, 3 and 4 turn empty, and since 3 is
	 * below 4 nothing else happens. Tapping index 3 gives 4, which opens the market and finishes
	 * mActivity.
	 */
	private class ImageClickListener implements View.OnClickListener {
		
		private int index;

		ImageClickListener(int index) {
			this.index = index;
		}

		public void onClick(View v) {
			if (Log.IS_LOG) {
				Log.i(TAG, "onClick index=" + index);
			}
			setRating = index + 1;
			for (int i = 0; i <= index; i++) {
				imgs[i].setImageResource(R.drawable.ic_rate_star);
			}
		     for (int i = index + 1; i < 5; i++) {
		    	 imgs[i].setImageResource(R.drawable.ic_star_empty);
		     }
		     if (setRating >= MIN_GOOD_RATING) {
		    	 openMarket();
		    	 mActivity.finish();
		     }
		}
	}

	@Override
	protected void initTextsData() {
		initToolBar(R.string.support_header, R.drawable.ic_home_white, false );
		textTitle.setText(R.string.support_title);
		textData.setText(R.string.support_text);

		// Every star starts empty, matching the initial setRating of 0.
		imgs[0].setImageResource(R.drawable.ic_star_empty);
		imgs[1].setImageResource(R.drawable.ic_star_empty);
		imgs[2].setImageResource(R.drawable.ic_star_empty);
		imgs[3].setImageResource(R.drawable.ic_star_empty);
		imgs[4].setImageResource(R.drawable.ic_star_empty);

		btnVisit.setText(R.string.support_btn);
	}

	/**
	 * With no rating a warning dialog is shown and the screen stays open; ratings 1 to 3 start
	 * SendBadRaiting, 4 and 5 open the market, and both of those finish this screen.
	 */
	@Override
	protected void onPrimaryButtonClick() {
		if (setRating == 0) {
			AlertDialogFragment dialog = AlertDialogFragment.newInstance(DlgStatic.SET_RAITING_DIALOG, R.string.warning, R.string.rate_us_before_text, R.string.btn_ok, 0);
			dialog.show(getSupportFragmentManager(), "alertdialog");
		} else if (setRating < MIN_GOOD_RATING) {
			Intent intent = new Intent( _context, SendBadRaiting.class);
			startActivity(intent);
			finish();
		} else {
			openMarket();
			finish();
		}
	}

	/**
	 * "done_share_us" is saved only if opening the market throws nothing; on failure a toast is
	 * shown instead. The tracking event is sent in both cases.
	 */
	private void openMarket() {
		try {
			MarketHandler marketHandler = new MarketHandler(_context);
			marketHandler.openMarket();
			SettingsHandler.getInstance(_context).saveInSettings("done_share_us", true, true);
		} catch (Exception e) {
			if (Log.IS_LOG) {
				Log.e(TAG, "open Market error : " + e.getMessage(), e);
			}
			// A toast, since the screen closes right after this.
			String toastStr = getString(R.string.no_market);
			Toast.makeText(getApplicationContext(), toastStr, Toast.LENGTH_SHORT).show();
		}
		sendTrackEvent("ui_action", "button_press", "rate");
	}

	@Override
	protected void onCancelButtonClick() {
		sendTrackEvent("ui_action", "button_press", "rate_later");
		// Cancel marks the prompt done too, even though no rating was given.
		mSettings.saveInSettings("done_share_us", true, true);
		super.onCancelButtonClick();
	}

}
