/*
 * EditStatus variant that gives its base class status type 3 and reports that it has no
 * add-signature option.
 */
package com.zalneren.callsautoresponder.screen;

/**
 * Status editor for the keyword responder statuses (type 3).
 */
public class EditKeywordResponderStatus extends EditStatus {

	@Override
	protected int getType() {
		return 3;
	}

	@Override
	protected boolean hasAddSignature() {
		return false;
	}
}
