/*
 * Holds one general subscription text row and finds rows in a loaded list by type. Both lookups
 * scan the list in order and return the first match, so when a list holds two rows of one type
 * only the earlier row is ever used. A null list and a missing type both give null.
 */
package com.zalneren.callsautoresponder.data;

import java.util.ArrayList;

/**
 * A general subscription text, one per (type, subscrId); subscrId -1 is the general one. Types: 1
 * opt-out message, 2 opt-out reply, 3 opt-in, 4 legal text, 5 signature, 6 help reply, 7 privacy
 * policy (keywords holds the link).
 */
public class GeneralSubscriptionData {

	/**
	 * -1 when the entry is built by the two shorter constructors, which pass -1 through to the
	 * full one.
	 */
	private int id;
	private int type;
	private int subscrId;
	private String keywords;
	private String message;

	public GeneralSubscriptionData(int type, int subscrId, String message) {
		// Keywords become an empty string rather than null, so getKeywordByType on such an entry
		// returns "" and not null.
		this(-1, type, subscrId, "", message);
	}

	public GeneralSubscriptionData(int type, int subscrId, String keywords, String message) {
		this(-1, type, subscrId, keywords, message);
	}

	public GeneralSubscriptionData(int id, int type, int subscrId, String keywords, String message) {
		this.id = id;
		this.type = type;
		this.subscrId = subscrId;
		this.keywords = keywords;
		this.message = message;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public int getSubscrId() {
		return subscrId;
	}

	public String getKeywords() {
		return keywords;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * The message of the first entry of that type; null when the list is null or has none.
	 */
	public static String getMessageByType(ArrayList<GeneralSubscriptionData> list, int type) {
		GeneralSubscriptionData data = getByType(list, type);
		return data == null ? null : data.message;
	}

	/**
	 * The keywords of the first entry of that type; null when the list is null or has none.
	 */
	public static String getKeywordByType(ArrayList<GeneralSubscriptionData> list, int type) {
		GeneralSubscriptionData data = getByType(list, type);
		return data == null ? null : data.keywords;
	}

	/**
	 * Shared linear scan behind both public lookups. Example: for a list holding types [5, 1, 1]
	 * and type 1, the entry at index 1 is returned and the one at index 2 is never reached.
	 */
	private static GeneralSubscriptionData getByType(ArrayList<GeneralSubscriptionData> list, int type) {
		if (list != null) {
			for (GeneralSubscriptionData next : list) {
				if (next.type == type) {
					return next;
				}
			}
		}
		return null;
	}
}
