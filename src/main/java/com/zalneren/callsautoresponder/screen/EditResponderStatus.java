/*
 * EditStatus variant that gives its base class status type 1 and reports that it has no
 * add-signature option.
 */
package com.zalneren.callsautoresponder.screen;

/**
 * Status editor for the responder statuses (type 1).
 */
public class EditResponderStatus extends EditStatus {

	@Override
	protected int getType() {
		return 1;
	}

	@Override
	protected boolean hasAddSignature() {
		return false;
	}
}
