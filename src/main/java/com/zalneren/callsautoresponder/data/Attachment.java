/*
 * Immutable value for one attachment, linked to its message by messageId. The file name is what
 * lists display through toString, while url is where the content is found.
 */
package com.zalneren.callsautoresponder.data;

/**
 * A message attachment: type 1 video, 2 image, 3 audio, 4 text segment stored as a file. url is a
 * file path or a URI string.
 */
public class Attachment {

	private int id;
	private int messageId;
	private int type;
	private String fileName;
	private String url;

	public Attachment(int id, int messageId, int type, String fileName, String url) {
		this.id = id;
		this.messageId = messageId;
		this.type = type;
		this.fileName = fileName;
		this.url = url;
	}

	public int getId() {
		return id;
	}

	public int getMessageId() {
		return messageId;
	}

	public int getType() {
		return type;
	}

	public String getFileName() {
		return fileName;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return fileName;
	}
}
