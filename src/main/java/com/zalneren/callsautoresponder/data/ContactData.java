/*
 * Value object that ties a contact, by lookup key and name, to a status and an optional personal
 * message. The row id and the display name are kept in SelectedData.
 */
package com.zalneren.callsautoresponder.data;

/**
 * A contact of a status list. id is the contact-list row id; the contact is known by its lookup
 * key, which getContactId() returns for ContactsHandler.isContactHasNumber. messageId is the
 * personalized message assigned to the contact (-1 none), personilizedMessage its text.
 */
public class ContactData extends SelectedData {

	private int statusId;
	private int listType;
	private String lookup;
	private int messageId;
	private String personilizedMessage;

	public ContactData(long id, int statusId, int listType, String lookup, String displayName, int messageId,
			String personilizedMessage) {
		super(id, displayName);
		this.statusId = statusId;
		// listType has no getter and is read only by contactDataToString.
		this.listType = listType;
		this.lookup = lookup;
		this.messageId = messageId;
		this.personilizedMessage = personilizedMessage;
	}

	public int getStatusId() {
		return statusId;
	}

	public String getLookup() {
		return lookup;
	}

	public String getContactId() {
		return lookup;
	}

	public String getDisplayName() {
		return name;
	}

	public int getMessageId() {
		return messageId;
	}

	public String get_personilizedMessage() {
		return personilizedMessage;
	}

	/**
	 * Debug text of every field, including the personal message text.
	 */
	public String contactDataToString() {
		return "ContactData id=" + id
				+ " statusId=" + statusId
				+ " listType=" + listType
				+ " lookup=" + lookup
				+ " name=" + name
				+ " messageId=" + messageId
				+ " message=" + personilizedMessage;
	}
}
