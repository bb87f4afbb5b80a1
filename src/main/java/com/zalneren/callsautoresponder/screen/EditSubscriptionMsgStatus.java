/*
 * Subclass of EditStatus that reports type 4, turns on the add-signature option and binds its
 * checkbox to the subscription-specific view.
 */
package com.zalneren.callsautoresponder.screen;

import android.widget.CheckBox;

import com.zalneren.callsautoresponderlib.R;

public class EditSubscriptionMsgStatus extends EditStatus {
	
	private static final String TAG = "EditSubscriptionMsgStatus"; //$NON-NLS-1$

	@Override
	protected int getType() {
		return 4;
	}
	

	@Override
	protected boolean hasAddSignature() {
		return true;
	}

	@Override
	protected void initAddSignatureCB() {
		_addSignaruteCB = (CheckBox) findViewById(R.id.add_signature_to_sender_subscription_cb);
		
	}

}
