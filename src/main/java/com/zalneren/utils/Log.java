/*
 * Wraps android.util.Log so that each message can go to logcat and also be forwarded to a server
 * through ServerRequestService. Static fields hold the debug flags, a tag prefix built from the
 * package name and version, and the settings handler. These are first filled from the application
 * context when the class loads, and init can be called again later to re-derive them. Every level
 * method follows the same path: when IS_DEBUG_ON is set it prefixes the tag and prints, then it
 * passes the tag and message to sendServerLog, which checks the settings and the Wi-Fi preference.
 * IS_LOG is a flag for callers to test and does not gate these methods.
 */
package com.zalneren.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Log {
	/**
	 * Both flags start from a default value and are overwritten by init once a context is
	 * available.
	 */
	public static boolean IS_LOG = UiConst.getIsDebugInitValue();
	public static boolean IS_DEBUG_ON = UiConst.getIsDebugInitValue();
	private static String APP_TAG = CallsAutoresponderApplication.getAppPackageName(CallsAutoresponderApplication
			.getContext())
			+ CallsAutoresponderApplication.getVersion(CallsAutoresponderApplication.getContext());
	private static SettingsHandler _settings = CallsAutoresponderApplication.getSettingsHandler(CallsAutoresponderApplication
			.getContext());

	static {
		init(CallsAutoresponderApplication.getContext());
	}

	public static void init(Context context) {
		if(context != null){
			APP_TAG  = CallsAutoresponderApplication.getAppPackageName(context)
					+ CallsAutoresponderApplication.getVersion(context);
			_settings = SettingsHandler.getInstance(context);
			// IS_LOG is set when either debug output or server upload is enabled, so callers keep
			// producing messages even when only the upload is wanted.
			IS_LOG = UiConst.getIsDebug(context) || UiConst.getSendServerLog(context);
			IS_DEBUG_ON = UiConst.getIsDebug(context);
			// This message goes through i, so it can itself be uploaded.
			i("Log","Init values : IS_LOGGER_ON="+IS_LOG+" IS_DEBUG_ON="+IS_DEBUG_ON);
		}
	}

	public static void i(String tag, String info) {
		if (IS_DEBUG_ON) {
			// The prefix is added only when debug is on, so with debug off the server receives the
			// bare tag, and with debug on a tag "Widget" arrives as APP_TAG + "/Widget".
			if (tag != null) tag = APP_TAG + "/" + tag;
			android.util.Log.i(tag, info);
		}
		// Server forwarding runs whether or not IS_DEBUG_ON is set.
		sendServerLog(tag, info);
	}

	public static void e(String tag, String msg) {
		if (IS_DEBUG_ON) {
			if (tag != null) tag = APP_TAG + "/" + tag;
			android.util.Log.e(tag, msg);
		}
		sendServerLog(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (IS_DEBUG_ON) {
			if (tag != null) tag = APP_TAG + "/" + tag;
			android.util.Log.e(tag, msg, tr);
		}
		// The stack trace is appended straight after the message, with no separator.
		sendServerLog(tag, msg + getStackTraceString(tr));
	}

	public static void d(String tag, String msg) {
		if (IS_DEBUG_ON) {
			if (tag != null) tag = APP_TAG + "/" + tag;
			android.util.Log.d(tag, msg);
		}
		sendServerLog(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (IS_DEBUG_ON) {
			if (tag != null) tag = APP_TAG + "/" + tag;
			android.util.Log.v(tag, msg);
		}
		sendServerLog(tag, msg);

	}

	public static void w(String tag, String msg) {
		if (IS_DEBUG_ON) {
			if (tag != null) tag = APP_TAG + "/" + tag;
			android.util.Log.w(tag, msg);
		}
		sendServerLog(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (IS_DEBUG_ON) {
			if (tag != null) tag = APP_TAG + "/" + tag;
			android.util.Log.w(tag, msg, tr);
		}
		sendServerLog(tag, msg + getStackTraceString(tr));
	}

	private static String getStackTraceString(Throwable tr) {
		StringWriter sw = null;
		PrintWriter pw = null;
		try {
			 sw = new StringWriter();
			 pw = new PrintWriter(sw);
			// A null throwable or any failure while printing is caught below and yields an empty
			// string, so callers never get an exception from here.
			tr.printStackTrace(pw);
			return sw.toString();
		} catch (Exception e) {
			return "";
		} finally {
			if (pw != null) {
				pw.close();
			}
			if (sw != null) {
				try {
					sw.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private static void sendServerLog(String tag, String msg) {
		// The upload setting is read on every call, so changing it takes effect without calling
		// init again.
		if (_settings != null && _settings.getBooleanFromSettings("send_server_log", UiConst.SEND_SERVER_LOG)) {
			Context context = CallsAutoresponderApplication.getContext();
			if (context != null) {
				boolean send_by_wifi = _settings.getBooleanFromSettings("send_log_by_wifi",
						UiConst.SEND_LOG_BY_WIFI);
				String user_name = _settings.getStringFromSettings("debug_user_name", UiConst.USER_NAME_DEFAULT);
				// A message is sent when the Wi-Fi-only preference is off, or when Wi-Fi is
				// connected.
				if (!send_by_wifi || isWifiConnection()) {
					// The payload has the form "tag: msg", for example "Log: Init values : ...".
					ServerRequestService.sendLogToServer(context, user_name, tag + ": " + msg);
				}
			}
		}
	}

	private static boolean isWifiConnection() {
		Context context = CallsAutoresponderApplication.getContext();
		if (context != null) {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return mWifi.isConnected();
		}
		// Without a context this reports a connection, so the Wi-Fi-only preference does not block
		// the upload.
		return true;
	}

}
