/*
 * onKeyPreIme sees keys before the input method does, so the listener hears about back even while
 * the soft keyboard is open.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * EditText that reports the back key to its OnBackKeyListener before the keyboard handles it.
 */
public class CustomEditText extends EditText {

	private OnBackKeyListener onBackKeyListener;

	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnBackKeyListener(OnBackKeyListener listener) {
		onBackKeyListener = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key-up event counts, so one press calls the listener once even though both down
		// and up arrive.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onBackKeyListener != null) {
			onBackKeyListener.onBackPressed(this);
		}
		// Returns the base result unchanged, so the listener cannot consume the key; the keyboard
		// still closes as usual.
		return super.onKeyPreIme(keyCode, event);
	}

	public interface OnBackKeyListener {
		void onBackPressed(View v);
	}
}
