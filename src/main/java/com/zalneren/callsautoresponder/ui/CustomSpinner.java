/*
 * A Spinner that, when it has no adapter or an empty one and a listener is set, sends the click to
 * that listener instead; otherwise the normal drop-down opens.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

/**
 * Spinner that reports a tap on an empty list to its OnEmptyClickListener instead of opening an
 * empty drop-down.
 */
public class CustomSpinner extends Spinner {

	private OnEmptyClickListener onEmptyClickListener;

	public CustomSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnEmptyClickListener(OnEmptyClickListener listener) {
		onEmptyClickListener = listener;
	}

	@Override
	public boolean performClick() {
		// Both conditions are needed: with no listener set, an empty spinner falls through to the
		// standard click behaviour.
		if ((getAdapter() == null || getAdapter().isEmpty()) && onEmptyClickListener != null) {
			onEmptyClickListener.onEmptyClick(this);
			return true;
		}
		return super.performClick();
	}

	public interface OnEmptyClickListener {
		void onEmptyClick(View v);
	}
}
