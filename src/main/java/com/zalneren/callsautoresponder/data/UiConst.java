/*
 * Holds the app's shared constants (delimiters, export folder and file names, intent extra keys,
 * tracking labels, time spans, alarm request codes, MMS image limits) and a set of feature flags.
 * Each flag getter reads a boolean from SettingsHandler under a fixed key and passes the matching
 * private static field as the default argument. So the private fields supply the value only when
 * that key is asked for and nothing else decides it. updateUiConstByBillingName is the billing
 * write path. On a revoked feature it first deletes the affected profiles through StatusHandler
 * and DbHandler, then writes each app constant linked to the feature into settings, which changes
 * what getters with those keys return afterwards.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.db.DbHandler;
import com.zalneren.callsautoresponderlib.R;

public class UiConst {
	public static final String EMPTY_STRING = "";
	public static final String DELIM = ",";
	/**
	 * DAY_DELIM is an alias of DELIM, so changing DELIM also changes the separator used between
	 * days.
	 */
	public static final String DAY_DELIM = DELIM;
	public static final String TIME_DELIM = ":";

	
	public static final String EXPORT_FILES_DIR = "export";
	/**
	 * Resolves to "export/stat", a folder nested under EXPORT_FILES_DIR.
	 */
	public static final String EXPORT_LOG_FILES_DIR = EXPORT_FILES_DIR + "/" + "stat" ;
	public static final String REPORT_FILE_NAME = "report_";
	public static final String REPORT_DITAILS_FILE_NAME = "_details_";
	public static final String CSV_EXT = "csv";
	
	public static final String SDCARD_DIR = "/mnt/sdcard";
	
	
	
	/**
	 * Private flag defaults. Because they are private, no other class reads them; each is used as
	 * the fallback argument of a getter below. IS_DEBUG also gates logging in this class and is
	 * returned by getIsDebugInitValue.
	 */
	private static boolean IS_DEBUG = false;
	private static boolean SHOW_LINKS = true;
	private static boolean IS_RESPONDER = true;
	private static boolean IS_SENDER = false;
	private static boolean HAS_MMS = true;
	
	private static boolean HAS_TAGS = true;
	
	private static boolean CAN_ADD_DELETE_STATUSES = false;
	
	private static boolean SAVE_SMS_IN_NATIVE = false;
	private static boolean CAN_SET_ALARM = true;
	private static boolean HAS_DEFAULT_STATUS = true;
	private static boolean READ_SMS = true;
	private static boolean CAN_ADD_GROUP = true;
	private static boolean HAS_GROUP_MANAGEMENT = false;
	
	private static boolean HAS_SUBSCRIPTION = false;
	
	private static boolean REMOVE_ADS = false;
	
	//Ads
	public static final int COUNT_SHARE_US = 4;
	public static final int COUNT_TELL_A_THREND = 5;
	public static final int COUNT_INVITATION_FOR_REMOVE_ADS = 5;
	public static final String VERSION_NAME = "9.9.9";
	
	/**
	 * Public and not final, so any class can reassign it, which changes the fallback passed by
	 * getSendServerLog.
	 */
	public static boolean SEND_SERVER_LOG = false;
	public static boolean SEND_LOG_BY_WIFI = true;
	
	/**
	 * public key for in-app billing
	 */
	public static final String BASE64_ENCODED_PUBLIC_KEY = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";

	
	/**
	 * 7 days in milliseconds = 604,800,000, which still fits in an int (max about 2.1 billion). A
	 * span of about 25 days or more written the same way would overflow the int arithmetic.
	 */
	public static final int GET_UPDATE_INTERVAL = 7 * 24 * 60 * 60 *1000;
	
	/**
	 * 5 days = 432,000,000 ms; the error retry span below is 6 hours = 21,600,000 ms.
	 */
	public static final int DYNAMIC_MENU_UPDATE_INTERVAL = 5 * 24 * 60 * 60 *1000;
	public static final int DYNAMIC_MENU_ERROR_UPDATE_INTERVAL = 6 * 60 * 60 *1000;
	
	public static final String DEF_STR = " - ";
	public static final String EMPTY_STR = "";
	public static final String HTTP_STR = "http://";
	public static final String SPACE_STR = " ";
	public static final String DOT = ".";
	public static final String REPL_STR = "%s";
	
	
	public static final String NO_STRING_VALUE = "";
	
	public static final CharSequence NEW_LINE = "\n";
	/**
	 * Derived from NEW_LINE so the char and the CharSequence forms always hold the same '\n'.
	 */
	public static final char NEW_LINE_CHAR = NEW_LINE.charAt(0); 
	
	public static final int ERROR_TOAST_DURATION = 600;
	
	/**
	 * Request codes are spaced 1000 apart so each alarm kind has its own value.
	 */
	public static final int ALARM_RQCODE_START = 1000;
	public static final int ALARM_RQCODE_STOP = 2000;
	public static final int ALARM_RQCODE_UPDATE_MENU = 3000;
	public static final int ALARM_RQCODE_UPDATE_APP = 4000;
	
	public static final int ALARM_RQCODE_RUN = 5000;
	/** 
	 * default speech rate
	 */
	public static final float SPEACH_RATE = 1;
	
	/**
	 * 24 * 3,600,000 = 86,400,000 ms; the smaller units below follow the same scale.
	 */
	public static final int DAY_TO_MILISEC = 24 * 3600000;
	public static final int HOUR_TO_MILISEC = 3600000;
	public static final int MIN_TO_MILISEC = 60000;
	public static final int SEC_TO_MILISEC = 1000;
	
	public static final int SAME_CALL_ACTION_DIFF = 5000;
	
	public static final int IND_TIME_HOUR = 0; 
	public static final int IND_TIME_MIN = 1 ;
	
	public static final int IND_DAY_MONTH_DAY = 0 ;
	public static final int IND_DAY_MONTH = 1 ;
	public static final int IND_DAY_YEAR = 2 ;

	public static final String NOMEDIA_FILE_NAME = "/.nomedia";
	
	public static final long MIN_RESPONSE_MIN_DIFF = 5; 
	
	/**
	 * this code used for image in text
	 */
	public static final CharSequence TAG_IMAGE = "\uFFFD";
	
	/**
	 * 590 * 1024 = 604,160 bytes.
	 */
	public static final int MAX_MMS_SIZE = 590 * 1024; 
	public static final int TAG_IMAGE_LENGTH = 1; 
	public static final int MAX_ATTACHMENTS_COUNT = 5; 
	public static final int BYTES_IN_KILO = 1024; 
	/**
	 * 604,160 / 5 = 120,832 bytes per image, so five images at the maximum size together stay
	 * within MAX_MMS_SIZE.
	 */
	public static final int IMAGE_MAX_SIZE = MAX_MMS_SIZE / MAX_ATTACHMENTS_COUNT; 
	
	public static final int NUMBER_OF_RESIZE_ATTEMPTS = 5;
	
	public static final int IMAGE_COMPRESSION_QUALITY = 95;
	
	public static final int IMAGE_MAX_WIDTH = 720;
	public static final int IMAGE_MAX_HEIGHT = 1280;
	
	public static final int SEND_MMS_MSG_INTERVAL = 2 * 1000;
	
	public static final String APP_FOLDER_NAME = "MeetingDoNotDisturbPro/";
	public static final String APP_ATTACHM_DIR = "attachments";
	public static final String ATTACHMENT_PREFIX_FILE = "attach";
	
	/**
	 * The warning comes after one day (86,400,000 ms) and the over timeout after seven
	 * (604,800,000 ms), both built from DAY_TO_MILISEC.
	 */
	public static final int DEBUG_MODE_WARNING_TIMEOUT = DAY_TO_MILISEC;
	public static final int DEBUG_MODE_OVER_TIMEOUT = 7 * DAY_TO_MILISEC;
	
	public final static String APP_PACKAGE_NAME = "com.zalneren.default";
	
	/**
	 * Sentinel for "no id"; updateUiConstByBillingName compares the current responder profile id
	 * against it before touching profiles.
	 */
	public final static int NO_VALUE = -1;
	public final static long NO_LONG_VALUE = -1;
	
	public final static int NOTIFICATION_RESPONDER_ID = 1;
	public final static int NOTIFICATION_SENDER_ID = 2;
	
	
	/**
	 * These keys share their strings with the EXTRA_ keys below ("profile_id", "run_id",
	 * "status_id", "status_type"), so a value stored under one name is read back under the other.
	 */
	public final static String PROFILE_ID = "profile_id";
	public final static String RUN_ID = "run_id";
	public final static String STATUS_TYPE = "status_type";
	public final static String STATUS_ID = "status_id";
	public final static String TIME = "time";
	public final static String TURN_ON = "turn_on";
	public final static String HELP_INDEX = "help_index";
	
	public final static String EXTRA_PROFILE_ID = "profile_id";
	public final static String EXTRA_RUN_ID = "run_id";
	public final static String EXTRA_STATUS_ID = "status_id";
	public final static String EXTRA_STATUS_TYPE = "status_type";
	public final static String EXTRA_PHONE_NUMBER = "phone_number";
	public final static String EXTRA_FROM_NUMBER = "from_number";
	public final static String EXTRA_MESSAGE_TEXT = "message_text";
	public final static String EXTRA_SENDING_MSG_ID = "sending_msg_id";
	public final static String EXTRA_SENT_ID = "sent_id";
	public final static String EXTRA_TIME_FROM = "time_from";
	public final static String EXTRA_TIME_TO = "time_to";
	public final static String EXTRA_TIME_IN = "time_in";
	public final static String EXTRA_NEED_SILENT_OLD = "need_silent";
	public final static String EXTRA_NEED_VIBRATE_OFF_OLD = "need_vibtare_off";

	
	public static final String PAYLOAD = "payload";
	public static final String SUBSCRIBTION_ID = "subscription_id";
	public static final String LIST_TYPE = "list_type";
	
	public final static String OPEN_ADD_DIALOG = "open_add";
	/**
	 * android version for API Level 22
	 */
	public final static int LOLLIPOP_MR1 = 22; 
	
	
	
	public final static String FIRST_START = "first_start";; 
	
	public final static String USER_NAME_DEFAULT = "Unknown";
	
	public final static String TR_CATEGORY_UI = "ui_action";
	public final static String TR_CATEGORY_INFO = "info_action";
	public final static String TR_CATEGORY_WARNING = "warning_action";
	public final static String TR_CATEGORY_INVITE = "invite_action";
	public final static String TR_CATEGORY_ADS = "ads_action";
	
	public final static String TR_ACTION_SEND_INVITE = "invite_send";
	public final static String TR_ACTION_FIND_HAMPER_APP = "find_hamper_app";
	public final static String TR_ACTION_APN_INFO = "apn_info";
	public final static String TR_ACTION_BUTTON_PRESS = "button_press";
	public final static String TR_ACTION_MENU_PRESS = "menu_press";
	
	
	public final static String TR_LABEL_STATUS_DURATION = "set_status";
	public final static String TR_LABEL_SUCESS = "sucess";
	public final static String TR_LABEL_ERROR = "error";
	public final static String TR_LABEL_APN_NOT_FOUND = "apn_not_found";
	public final static String TR_LABEL_SHARE = "share";
	public final static String TR_LABEL_RATE = "rate";
	public final static String TR_LABEL_SHARE_LATER = "share_later";
	public final static String TR_LABEL_RATE_LATER = "rate_later";
	
	
	public final static String SUPPORT_TYPE = "support_index";
	
	
	
	
	/**
	 * update types
	 */
	public static final String UPDATE_TYPE = "update_type";
	public static final int UPDATE_MENU = 1;
	
	public static final int UPDATE_APPLICATION = 2;
	
	public final static String CONCURRENT_PACKAGE = "concurrent_package";
	public final static String CONCURRENT_TYPE = "concurrent_type";
	
	
	
	/**
	 * Pattern used by every flag getter below: read the key from settings and fall back to the
	 * private default. updateUiConstByBillingName affects a getter whenever a billing app constant
	 * equals its key string.
	 */
	public static boolean getIsResponder(Context _context){
		return SettingsHandler.getInstance(_context).getBooleanFromSettings("is_responder", IS_RESPONDER);
	}
	
	public static boolean getIsSender(Context _context){
		return SettingsHandler.getInstance(_context).getBooleanFromSettings("is_sender", IS_SENDER);
	}
	
	
	public static boolean getHasTags(Context _context){
		return SettingsHandler.getInstance(_context).getBooleanFromSettings("has_tags", HAS_TAGS);
	}
	
	public static boolean getHasMms(Context _context){
		return SettingsHandler.getInstance(_context).getBooleanFromSettings("has_mms", HAS_MMS);
	}
	
	public static boolean getCanAddDeleteStatuses(Context _context){
		return SettingsHandler.getInstance(_context)
				.getBooleanFromSettings("can_add_delete_statuses", CAN_ADD_DELETE_STATUSES);
	}
	
	public static boolean getSaveSmsInNative(Context _context){
		return SettingsHandler.getInstance(_context)
				.getBooleanFromSettings("save_sms_in_native", SAVE_SMS_IN_NATIVE);
	}
	
	public static boolean getCanSetAlarm(Context _context){
		return SettingsHandler.getInstance(_context)
				.getBooleanFromSettings("can_set_alarm", CAN_SET_ALARM);
	}
	
	public static boolean getCanAddGroup(Context _context){
		return SettingsHandler.getInstance(_context)
				.getBooleanFromSettings("can_add_group", CAN_ADD_GROUP);
	}
	
	public static boolean getIsAdsRemoved(Context context) {
		return SettingsHandler.getInstance(context)
				.getBooleanFromSettings("remove_ads", REMOVE_ADS);
	}
	
	/**
	 * Writes the same "remove_ads" key that getIsAdsRemoved reads, so the change shows on the next
	 * read.
	 */
	public static void setIsAdsRemoved(Context context, final boolean isRemove) {
		SettingsHandler.getInstance(context).saveInSettings("remove_ads", isRemove, 
				true);
	}
	
	public static boolean getHasSentInvite(Context context) {
		// SENT_INVITE is declared further down; reading a static field inside a method body is
		// legal whatever the declaration order.
		return SettingsHandler.getInstance(context).getBooleanFromSettings("sent_invite", SENT_INVITE);
	}
	
	
	public static boolean getHasDefaultStatus(Context context){
		return SettingsHandler.getInstance(context).getBooleanFromSettings("has_default_status", 
				HAS_DEFAULT_STATUS);
	}
	
	public static boolean getReadSms(Context context){
		return SettingsHandler.getInstance(context).getBooleanFromSettings("read_sms", 
				READ_SMS);
	}
	
	/**
	 * The fallback 1f equals SPEACH_RATE and maps to progress 2 in UiUtils.speechRateToProgress.
	 */
	public static float getSpeechRate(Context context){
		return SettingsHandler.getInstance(context).getFloatFromSettings("speech_rate", 
				1f);
	}
	
	public static boolean getShowLinks(Context context){
		return SettingsHandler.getInstance(context).getBooleanFromSettings("show_links", 
				SHOW_LINKS);
	}
	
	public static boolean getIsDebug(final Context context){
		return SettingsHandler.getInstance(context)
				.getBooleanFromSettings("is_debug", IS_DEBUG);
	}
	
	public static boolean getSendServerLog(final Context context){
		return SettingsHandler.getInstance(context).getBooleanFromSettings("send_server_log", 
				SEND_SERVER_LOG);
	}
	
	public static boolean getSendLogByWiFi(final Context context){
		return SettingsHandler.getInstance(context).getBooleanFromSettings("send_log_by_wifi", 
				SEND_LOG_BY_WIFI);
	}
	
	
	
	
	public static boolean getHasGroupManagement(final Context context){
		return SettingsHandler.getInstance(context).getBooleanFromSettings("has_group_management", 
				HAS_GROUP_MANAGEMENT);
	}
	
	public static boolean getHasSubscription(final Context context){
		return SettingsHandler.getInstance(context).getBooleanFromSettings("has_subscription", 
				HAS_SUBSCRIPTION);
	}
	
	private static boolean HAS_KEYWORDS = false;
	
	public static boolean getHasKeywords(final Context context){
		return SettingsHandler.getInstance(context).getBooleanFromSettings("has_keywords", 
				HAS_KEYWORDS);
	}
	
	private static boolean HAS_IMPORT_EXPORT = true;
	public static boolean hasImportExport(final Context context){
		return SettingsHandler.getInstance(context).getBooleanFromSettings("has_import_export", 
				HAS_IMPORT_EXPORT);
	}
	
	private static boolean SHOW_HELP_SCREEN_ON_START = true;
	public static boolean needShowHelpScreenOnStart(final Context context){
		return SettingsHandler.getInstance(context).getBooleanFromSettings("show_help_scren_on_start", 
				SHOW_HELP_SCREEN_ON_START);
	}
	
	private static boolean SENT_INVITE = false;
	
	/**
	 * Returns the default of the field, not the stored "is_debug" setting that getIsDebug reads.
	 */
	public static boolean getIsDebugInitValue(){
		return IS_DEBUG;
	}

	/**
	 * Applies a purchased or revoked in-app billing feature: on revoke removes
	 * the affected profiles, then stores the feature's app constants in settings.
	 */
	public static void updateUiConstByBillingName(final Context context, final String iaBillingFeature, 
			final boolean value){
		// Logging here depends on the IS_DEBUG field, not on the stored debug setting.
		if(IS_DEBUG) Log.i("UiConst", "updateUiConst iaBillingFeature=" + iaBillingFeature + " value=" + value);
		// A null or empty feature name returns before any profile removal or settings write.
		if(TextUtils.isEmpty(iaBillingFeature)){
			return;
		}
		if(IS_DEBUG) Log.i("UiConst", "HAS_DEFAULT_STATUS_NAME equals=" + "default.status".equals(iaBillingFeature));
		
		if(!value && "default.status".equals(iaBillingFeature)){
			// Read here, before the loop at the end saves this feature's app constants, so it
			// reflects the state from before the revoke.
			boolean defaultStatusWasEnabled = getHasDefaultStatus(context);
			if(IS_DEBUG) Log.i("UiConst", "defaultStatusWasEnabled=" + defaultStatusWasEnabled);
			if(defaultStatusWasEnabled){
				int currentProfileId = StatusHandler.getCurrentRespProfileId(context);
				if(IS_DEBUG) Log.i("UiConst", "currentWorkingProfileId=" + currentProfileId);
				if(currentProfileId != NO_VALUE){
					Profile currentProfile = DbHandler.getInstance(context).getProfile(currentProfileId, false);
					// getProfile may give null. Only a working profile marked default is removed;
					// a non-default working profile is kept.
					if(currentProfile != null && currentProfile.getIsDefault()){
						if(IS_DEBUG) Log.i("UiConst", "Remove current working default profile.");
						StatusHandler.removeProfile(context, currentProfileId);
					}
				}
			}
		}
		
		if(!value && "has.responder".equals(iaBillingFeature)){
			if(IS_DEBUG) Log.i("UiConst", "Disable responder.");
			// Unlike the default.status branch, this removes the current responder profile
			// whatever its default flag, then deletes every type 1 profile row.
			int currentProfileId = StatusHandler.getCurrentRespProfileId(context);
			if(currentProfileId != NO_VALUE){
				StatusHandler.removeProfile(context, currentProfileId);
			}
			//1 - responder profiles
			DbHandler.getInstance(context).getProfilersTbl().removeByType(1);
		}
		
		// No current-profile lookup here: only the type 2 profile rows are deleted.
		if(!value && "has.sender".equals(iaBillingFeature)){
			if(IS_DEBUG) Log.i("UiConst", "Disable sender.");
			//2 - sender profiles
			DbHandler.getInstance(context).getProfilersTbl().removeByType(2);
		}
		
		// A grant (value true) skips all removals above and only writes settings; a revoke writes
		// false after the removals.
		String[] appConsts = DbHandler.getInstance(context).getIaBillingTbl()
				.getAppConstsByIaBilling(iaBillingFeature);
		// A null result returns, but any profile removals already done stay in place. An empty
		// array writes nothing.
		if(appConsts == null){
			if(IS_DEBUG) Log.i("UiConst", "No app consts. Return.");
			return;
		}
		for(String appConst : appConsts){
			SettingsHandler.getInstance(context).saveInSettings(appConst, value, true);
		}
	}

	/**
	 * Returns 0 for a null, empty or unknown name, so callers must check for 0 before using the
	 * result as a string resource. Example: ("tts", false) gives billing_readsms_failed, while
	 * ("foo", true) gives 0.
	 */
	public static int getMsgByBillingName(final String iaBillingName, final boolean isSucess){
		int msgId = 0;
		if(TextUtils.isEmpty(iaBillingName)){
			return msgId;
		}
		if(iaBillingName.equals("mms")){
			msgId = isSucess ? R.string.billing_mms_sucess : R.string.billing_mms_failed;
		} else if(iaBillingName.equals("alarm")){
			msgId = isSucess ? R.string.billing_alarm_sucess : R.string.billing_alrm_failed;
		} else if(iaBillingName.equals("default.status")){
			msgId = isSucess ? R.string.billing_default_sucess : R.string.billing_defult_failed;
		} else if(iaBillingName.equals("tts")){
			msgId = isSucess ? R.string.billing_readsms_sucess : R.string.billing_readsms_failed;
		} else if(iaBillingName.equals("add.group")){
			msgId = isSucess ? R.string.billing_addgroup_sucess : R.string.billing_addgroup_failed;
		} else if(iaBillingName.equals("remove.ads")){
			msgId = isSucess ? R.string.billing_removeads_sucess : R.string.billing_removeads_failed;
		} else if(iaBillingName.equals("has.sender")){
			msgId = isSucess ? R.string.billing_addsender_sucess : R.string.billing_addender_failed;
		} else if(iaBillingName.equals("has.responder")){
			msgId = isSucess ? R.string.billing_addresponder_sucess : R.string.billing_addresponder_failed;
		}
		return msgId;
	}

}
