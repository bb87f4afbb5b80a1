/*
 * Asks the app's server, through ServerRequestService, for the country of the device's public
 * address and returns the countryCode of the first row of the JSON array it answers. Any failure
 * ends in null, and the call blocks until the request returns.
 */
package com.zalneren.callsautoresponder.offers;

import android.content.Context;

import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.meetingdonotdisturbpro.CallsAutoresponderApplication;
import com.zalneren.utils.Log;

import org.json.JSONArray;

/**
 * The country of the caller's address from the IP-to-country service ("country" under the
 * server's base URL), which answers a list of {countryCode} rows for the address it is called from.
 */
public class IpInfoDBCountryProvider implements IpToCountryInternetProvider {

	private static final String TAG = "IpInfoDBCountryProvider";

	@Override
	public String getCountry() {
		Context context = CallsAutoresponderApplication.getContext();
		if (context == null) {
			return null;
		}
		try {
			String answer = ServerRequestService.request(context, "country", null, null);
			// A null answer, an empty array and malformed JSON all lead to null; parse errors are
			// caught and logged below.
			JSONArray rows = (answer != null) ? new JSONArray(answer) : null;
			if (rows != null && rows.length() > 0) {
				// optString with a null fallback gives null when the first row has no countryCode.
				return rows.getJSONObject(0).optString("countryCode", null);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error get country : " + e.getMessage(), e);
		}
		return null;
	}
}
