/*
 * EditStatus variant that gives its base class status type 2 and reports that it has no
 * add-signature option.
 */
package com.zalneren.callsautoresponder.screen;

/**
 * Status editor for the sender statuses (type 2).
 */
public class EditSenderStatus extends EditStatus {

	@Override
	protected int getType() {
		return 2;
	}

	@Override
	protected boolean hasAddSignature() {
		return false;
	}
}
