/*
 * Immutable holder of one status message row. statusId ties the message to its status, and
 * toString returns the text so list adapters can show the message directly.
 */
package com.zalneren.callsautoresponder.data;

/**
 * A status message: type 1 plain SMS text, type 2 a body built from attachments (MMS).
 */
public class Message {

	private int id;
	private int type;
	private String text;
	private int statusId;

	public Message(int id, int type, String text, int statusId) {
		this.id = id;
		this.type = type;
		this.text = text;
		this.statusId = statusId;
	}

	public int getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getMessageText() {
		return text;
	}

	public int getStatusId() {
		return statusId;
	}

	@Override
	public String toString() {
		return text;
	}
}
