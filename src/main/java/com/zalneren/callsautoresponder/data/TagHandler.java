/*
 * Replaces the fixed tags in outgoing text and looks up the contact name only when the text may
 * contain a tag. TAGS and TAGS_DESC are paired by index, so both arrays must keep the same length
 * and order.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.db.ContactsHandler;
import com.zalneren.callsautoresponderlib.R;

/**
 * Tags a message text may hold. Before sending, each tag is replaced with its value for the
 * recipient: the contact name, the first word of it, or the phone number. A name that is not in
 * the contacts becomes "". The editor lists the tags by getTagsDesc, with the same indexes as
 * getInsertText.
 */
public class TagHandler {

	private static final String[] TAGS = { "[NAME]", "[FIRST_NAME]", "[PHONE]" };
	private static final int[] TAGS_DESC = { R.string.tag_desc_name, R.string.tag_desc_first_name,
			R.string.tag_desc_phone };

	public static String insertTags(Context context, String text, String phoneNumber) {
		// Text with no '[' cannot contain any tag, so the contacts lookup is skipped and the text
		// is returned as is, including null.
		if (TextUtils.isEmpty(text) || text.indexOf('[') < 0) {
			return text;
		}
		String name = null;
		if (!TextUtils.isEmpty(phoneNumber)) {
			name = ContactsHandler.getInstance(context).getContactDisplayNameByPhoneNumber(phoneNumber);
		}
		name = name == null ? "" : name.trim();
		int space = name.indexOf(' ');
		// The first name is everything before the first space of the trimmed name. Example: "
		// Alpha Beta " trims to "Alpha Beta", which gives "Alpha"; a name with no space is used
		// whole.
		String firstName = space < 0 ? name : name.substring(0, space);
		// [NAME] is replaced before [FIRST_NAME]. "[NAME]" does not occur inside "[FIRST_NAME]",
		// so this order does not change the result.
		return text.replace(TAGS[0], name).replace(TAGS[1], firstName)
				.replace(TAGS[2], phoneNumber == null ? "" : phoneNumber);
	}

	/**
	 * An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getInsertText(int tagIndex) {
		return TAGS[tagIndex];
	}

	public static CharSequence[] getTagsDesc(Context context) {
		CharSequence[] desc = new CharSequence[TAGS.length];
		for (int i = 0; i < TAGS.length; i++) {
			desc[i] = context.getString(TAGS_DESC[i]) + " " + TAGS[i];
		}
		return desc;
	}
}
