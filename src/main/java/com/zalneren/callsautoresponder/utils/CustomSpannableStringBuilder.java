/*
 * A SpannableStringBuilder whose text constructor turns a null text into an empty builder rather
 * than passing null to the superclass.
 */
package com.zalneren.callsautoresponder.utils;

import android.text.SpannableStringBuilder;

/**
 * A SpannableStringBuilder that keeps the spans of the text it copies and takes a null text as
 * empty (an editor that is not there yet).
 */
public class CustomSpannableStringBuilder extends SpannableStringBuilder {

	public CustomSpannableStringBuilder() {
		super();
	}

	public CustomSpannableStringBuilder(CharSequence text) {
		super(text == null ? "" : text);
	}
}
