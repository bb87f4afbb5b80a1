/*
 * Reads the MMS APN (MMSC, proxy, port) stored under three settings keys, writes it back through
 * Apn.saveInSettings, and splits the SIM operator code into mcc and mnc. Each getInstance call
 * wraps the application context, and every read goes to the settings fresh, so no value is cached
 * between calls.
 */
package com.zalneren.callsautoresponder.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.SettingsHandler;

/**
 * The MMS APN the app sends MMS through, kept in the app's settings (filled on the Settings
 * screen or by DynamicMenuService.loadApnData), and the SIM operator's mcc / mnc.
 */
public class APNHelper {

	private static final String MMSC_KEY = "mms_apn_mmsc";
	private static final String PROXY_KEY = "mms_apn_proxy";
	private static final String PORT_KEY = "mms_apn_port";

	/**
	 * Application context, so holding it does not keep an Activity alive.
	 */
	private Context _context;

	private APNHelper(Context context) {
		_context = context.getApplicationContext();
	}

	/**
	 * The helper holds no state of its own, so each call gets one bound to the caller's context.
	 */
	public static APNHelper getInstance(Context context) {
		return new APNHelper(context);
	}

	/**
	 * The stored MMS APN, or null when no MMSC is stored.
	 */
	public Apn getMmsApnFromSettings() {
		SettingsHandler settings = SettingsHandler.getInstance(_context);
		Apn apn = new Apn(settings.getStringFromSettings(MMSC_KEY, ""),
				settings.getStringFromSettings(PROXY_KEY, ""),
				settings.getStringFromSettings(PORT_KEY, ""));
		// The MMSC alone decides emptiness: a stored proxy or port without an MMSC still yields
		// null.
		return apn.isEmpty() ? null : apn;
	}

	/**
	 * The SIM operator as {mcc, mnc}, or null when it is unknown.
	 */
	public String[] getOperatorIdentifyerProperties() {
		TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = (tm != null) ? tm.getSimOperator() : null;
		// The operator string is the 3-digit mcc followed by the mnc, so fewer than 5 characters
		// cannot hold both; e.g. "12345" splits into {"123", "45"}, and a 6-digit code gives a
		// 3-digit mnc.
		if (operator == null || operator.length() < 5) {
			return null;
		}
		return new String[]{operator.substring(0, 3), operator.substring(3)};
	}

	public static class Apn {
		private String mmsc;
		private String proxy;
		private String port;

		public Apn(String mmsc, String proxy, String port) {
			this.mmsc = mmsc;
			this.proxy = proxy;
			this.port = port;
		}

		/**
		 * The same rule getMmsApnFromSettings uses to return null.
		 */
		public boolean isEmpty() {
			return TextUtils.isEmpty(mmsc);
		}

		public String getMMSC() {
			return mmsc;
		}

		public String getMmsProxy() {
			return proxy;
		}

		public String getMmsPort() {
			return port;
		}

		public void saveInSettings(SettingsHandler settings) {
			settings.saveInSettings(MMSC_KEY, mmsc, false);
			settings.saveInSettings(PROXY_KEY, proxy, false);
			settings.saveInSettings(PORT_KEY, port, true);
		}
	}
}
