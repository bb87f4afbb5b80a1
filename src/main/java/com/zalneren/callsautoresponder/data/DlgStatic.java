/*
 * Holds the integer ids the app uses to tell its dialogs apart, as public static constants with no
 * behaviour of their own. Code that opens a dialog and code that builds it can match on the same
 * id. The values are not declared in numeric order and have gaps, but no two constants share a
 * value.
 */
package com.zalneren.callsautoresponder.data;

public class DlgStatic {
	
	/**
	 * A new constant must take a number not already used here, or two dialogs would share an id.
	 * The values 7, 24, 44 and 54, and those between 9 and 15, are not used by any constant in
	 * this class.
	 */
	public static final int DLG_EMPTY_STATUS_NAME = 4;
	public static final int DLG_DUPLICATE_NAME = 5;
	public static final int DLG_DELETE_CURRENT_STATUS_ERROR = 6;
	public static final int DLG_ATTACHMENT_MAX_REACHED = 8;
	public static final int DLG_SAVED = 3;
	public static final int DLG_SHOW_SEND_ME_TEST = 16;
	public static final int DLG_SHOW_SEND_ME_TEST_ERROR = 17;
	
	public static final int DLG_ADD_SUBSCR_STATUS = 18;
	public static final int DLG_EMPTY_NAME = 19;
	public static final int DLG_DUPLICATE_SUBSCR_NAME = 20;
	public static final int DLG_DELETE_SUBSCRIPTION = 21;
	public static final int DLG_CHOOSE_ADD_CONTACT_TYPE = 22;
	public static final int DLG_SHOW_PROGRESS = 23;
	
	public static final int DLG_IMPORT_FILE_ERROR = 25;
	public static final int DLG_WRONG_FILE_TYPE = 26;
	public static final int DLG_IMPORT_FILE_RESULT = 27;
	public static final int DLG_CHOOSE_DELETE_TYPE = 28;
	public static final int DLG_SHOW_DB_PROCESS = 29;
	public static final int DLG_EXPORT_FINISHED_OK = 30;
	public static final int DLG_EXPORT_FINISHED_ERROR = 31;
	public static final int DLG_ENTER_EXPORT_FILE_NAME = 32;
	/**
	 * Names with and without the DLG_ prefix, such as SHOW_BILLING_FINISH_DLG here, all draw from
	 * the same single number space.
	 */
	public static final int SHOW_BILLING_FINISH_DLG = 33;
	public static final int DLG_SHOW_DEBUG_OVER_TIME = 34;
	public static final int DLG_SHOW_DEBUG_LONG_TIME = 35;
	public static final int SHOW_WARNING_DLG = 36;
	public static final int STATUS_ACTIVATED_DLG = 37;
	public static final int SENDER_TIME_IN_PAST_DIALOG = 38;
	public static final int STATUS_DEACTIVATED_DIALOG = 39;
	public static final int STATUS_ACTIVATED_AND_RUN_DLG = 40;
	public static final int NEED_UPDATE_DLG = 41;
	public static final int STATUS_RESPONDER_IN_PAST_DLG = 42;
	public static final int DLG_MISSING_DATA = 43;
	public static final int DLG_MISSING_NAME = 45;
	public static final int DLG_MISSING_PHONE = 46;
	public static final int DLG_NO_COOSED_CONTACT = 47;
	public static final int GROUP_WITH_NAME_EXIST_DIALOG = 48;
	public static final int GROUP_CREATING_ERROR_DIALOG = 49;
	/**
	 * The number inside this name does not match its value: it holds 50, and 51 belongs to
	 * END_DATE_AFTER_START_DIALOG.
	 */
	public static final int DLG_SHOW_UPDATE_TO_51 = 50;
	public static final int END_DATE_AFTER_START_DIALOG = 51;
	public static final int DLG_EMPTY_LINK = 52;
	public static final int DLG_WRONG_LINK = 53;
	public static final int DLG_EXIT = 55;
	public static final int SET_RAITING_DIALOG = 56;
	public static final int SAVED_DLG = 57;
	public static final int TTS_MISSING = 58;
	public static final int TTS_LANG_MISSING = 59;
	public static final int DLG_CONTACT_EXIST = 60;
	public static final int DLG_PLEASE_ASSING_MESSAGE = 62;
	public static final int EMPTY_STATUS_LIST_DIALOG = 63;
	public static final int EMPTY_MESSAGE_DIALOG = 64;
	public static final int EMPTY_SEND_LIST_DIALOG = 65;
	public static final int DLG_NEW_IN_VERSION = 66;
	/**
	 * It is declared last, but its value 61 falls between DLG_CONTACT_EXIST (60) and
	 * DLG_PLEASE_ASSING_MESSAGE (62).
	 */
	public static final int DLG_NO_PHONE_NUMBER = 61;
}
