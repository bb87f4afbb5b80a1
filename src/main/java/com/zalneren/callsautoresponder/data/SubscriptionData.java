/*
 * Immutable holder of one subscription row. The keyword fields are kept as the stored comma lists;
 * splitting and matching are left to callers. descString gives a one-line dump of all fields for
 * logging, while toString gives only the name.
 */
package com.zalneren.callsautoresponder.data;

/**
 * A subscription: its name, the offer text, the subscribe and unsubscribe keywords (comma lists)
 * and the reply sent on subscribing. toString() is the name (spinner rows).
 */
public class SubscriptionData {

	private int id;
	private String name;
	private String subscribeOffer;
	private String subscribeKeywords;
	private String unsubscribeKeywords;
	private String subscribeReplay;

	/**
	 * Values are stored exactly as passed, nulls included, and no field changes afterward.
	 */
	public SubscriptionData(int id, String name, String subscribeOffer, String subscribeKeywords,
			String unsubscribeKeywords, String subscribeReplay) {
		this.id = id;
		this.name = name;
		this.subscribeOffer = subscribeOffer;
		this.subscribeKeywords = subscribeKeywords;
		this.unsubscribeKeywords = unsubscribeKeywords;
		this.subscribeReplay = subscribeReplay;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getSubscribeOffer() {
		return subscribeOffer;
	}

	public String getSubscribeKeywords() {
		return subscribeKeywords;
	}

	public String getUnsubscribeKeywords() {
		return unsubscribeKeywords;
	}

	public String getSubscribeReplay() {
		return subscribeReplay;
	}

	public String descString() {
		return "SubscriptionData id=" + id
				+ " name=" + name
				+ " offer=" + subscribeOffer
				+ " subscribeKeywords=" + subscribeKeywords
				+ " unsubscribeKeywords=" + unsubscribeKeywords
				+ " subscribeReplay=" + subscribeReplay;
	}

	@Override
	public String toString() {
		return name;
	}
}
