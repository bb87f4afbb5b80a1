/*
 * Stand-in for the in-app billing service (the store's purchase flow), which can't be had here.
 * It answers every purchase as not bought. A purchase can be recorded only by a test's own call to
 * setPurchased; nothing in the app calls it.
 */
package com.zalneren.stubs.billing;

import java.util.HashSet;
import java.util.Set;

public class BillingStandIn {

	public interface PurchaseListener {
		void onPurchaseFinished(String productName, boolean purchased);
	}

	private static final Set<String> purchased = new HashSet<String>();

	/** For tests only: records (or drops) a purchase of the product. */
	public static synchronized void setPurchased(String productName, boolean isPurchased) {
		if (isPurchased) {
			purchased.add(productName);
		} else {
			purchased.remove(productName);
		}
	}

	public static synchronized boolean isPurchased(String productName) {
		return productName != null && purchased.contains(productName);
	}

	/** Runs the purchase flow for the product and reports whether it is bought. */
	public static void launchPurchaseFlow(String productName, PurchaseListener listener) {
		listener.onPurchaseFinished(productName, isPurchased(productName));
	}
}
