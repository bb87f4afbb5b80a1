/*
 * An ImageSpan, built from a drawable resource or a bitmap, that also carries its attachment's
 * type, uri and file name, so the editor text itself holds what each picture refers to. These
 * fields start unset (0 and null) and are filled only through the setters.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.style.ImageSpan;

/**
 * The picture standing for one attachment in the message editor, with the attachment's type
 * (1 video, 2 image, 3 audio), its uri and, for an image, its file name.
 */
public class AttachmentImageSpan extends ImageSpan {

	/**
	 * One of the type codes in the class comment; 0 until setAttachmentType is called.
	 */
	private int attachmentType;
	private Uri attachmentUri;
	private String attachmentFileName;

	public AttachmentImageSpan(Context context, int drawableRes) {
		super(context, drawableRes);
	}

	public AttachmentImageSpan(Context context, Bitmap bitmap) {
		super(context, bitmap);
	}

	public int getAttachmentType() {
		return attachmentType;
	}

	public void setAttachmentType(int attachmentType) {
		this.attachmentType = attachmentType;
	}

	public Uri getAttachmentUri() {
		return attachmentUri;
	}

	public void setAttachmentUri(Uri attachmentUri) {
		this.attachmentUri = attachmentUri;
	}

	public String getAttachmentFileName() {
		return attachmentFileName;
	}

	public void setAttachmentFileName(String attachmentFileName) {
		this.attachmentFileName = attachmentFileName;
	}

	@Override
	public String toString() {
		// Lists all three attachment fields, for log output.
		return "AttachmentImageSpan type=" + attachmentType + " uri=" + attachmentUri + " fileName=" + attachmentFileName;
	}
}
