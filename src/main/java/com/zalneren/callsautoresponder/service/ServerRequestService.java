/*
 * Two static starters, sendLogToServer and sendMessageToServer, pack a message into an intent.
 * onHandleIntent wraps it in a JSON object with the package name and version name and posts it to
 * "log" or "report". The static request method does the HTTP work; DynamicMenuService and
 * UpdateService also call it directly from their own worker threads. getServerUrl joins the
 * configured base URL to each path. Failures in onHandleIntent are written to the platform log and
 * dropped.
 */
package com.zalneren.callsautoresponder.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponderlib.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends log lines and bug / feature reports to the app's server, one request per intent on the
 * IntentService worker thread. The server's base URL is the setting "server_url", with the
 * resource R.string.server_url as default.
 * Nothing here logs through com.zalneren.utils.Log: Log calls sendLogToServer, so that would loop.
 */
public class ServerRequestService extends IntentService {
	private static final String TAG = "ServerRequestService";

	private static final String ACTION_SEND_LOG = "send_log";
	private static final String ACTION_SEND_MESSAGE = "send_message";

	private static final String USER_NAME = "user_name";
	private static final String MSG = "msg";
	private static final String TYPE = "type";

	/**
	 * 15 seconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 15 * 1000;

	public ServerRequestService() {
		super(TAG);
	}

	//send one log line of the debug user to the server
	public static void sendLogToServer(Context context, String userName, String msg) {
		Intent intent = new Intent(context, ServerRequestService.class);
		intent.setAction(ACTION_SEND_LOG);
		intent.putExtra(USER_NAME, userName);
		intent.putExtra(MSG, msg);
		context.startService(intent);
	}

	//send a report ("bug" or "feature") to the server
	public static void sendMessageToServer(Context context, String type, String text) {
		Intent intent = new Intent(context, ServerRequestService.class);
		intent.setAction(ACTION_SEND_MESSAGE);
		intent.putExtra(TYPE, type);
		intent.putExtra(MSG, text);
		context.startService(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent sends nothing.
		if (intent == null) return;
		try {
			JSONObject json = new JSONObject();
			json.put("app", getPackageName());
			// The installed version name of this package goes with every request.
			json.put("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			json.put("msg", intent.getStringExtra(MSG));
			// An unknown action builds the JSON but sends nothing.
			if (ACTION_SEND_LOG.equals(intent.getAction())) {
				json.put("user", intent.getStringExtra(USER_NAME));
				request(this, "log", null, json.toString());
			} else if (ACTION_SEND_MESSAGE.equals(intent.getAction())) {
				json.put("type", intent.getStringExtra(TYPE));
				request(this, "report", null, json.toString());
			}
		} catch (Exception e) {
			// Any failure, whether network, JSON or package lookup, ends the request with no
			// retry.
			android.util.Log.w(TAG, "send to server failed: " + e);
		}
	}

	/**
	 * The server's base URL, always ending with "/".
	 */
	public static String getServerUrl(Context context) {
		String url = SettingsHandler.getInstance(context).getStringFromSettings("server_url",
				context.getString(R.string.server_url));
		// A base ending in "api" gets "/" added, while one already ending in "/" is kept, so the
		// path joins without a doubled or missing slash.
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * Calls the server: GET when body is null, else POST of the JSON body. The query holds name,
	 * value pairs. Returns the answer's text, or null when the server answers with an error.
	 * Throws on a network failure.
	 */
	public static String request(Context context, String path, String[] query, String body) throws Exception {
		// The path is appended directly after the base and its trailing slash.
		StringBuilder url = new StringBuilder(getServerUrl(context)).append(path);
		// Steps through the query in name, value pairs; a trailing name without a value is
		// dropped. Only values are URL-encoded, and a null or empty value becomes empty. For
		// example, {"app","x","country",null} gives "?app=x&country=".
		for (int i = 0; query != null && i + 1 < query.length; i += 2) {
			url.append(i == 0 ? "?" : "&").append(query[i]).append("=")
					.append(URLEncoder.encode(TextUtils.isEmpty(query[i + 1]) ? "" : query[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Only a request with a body becomes a POST; without one the connection keeps its
			// default method.
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				// The body stream is closed before the response code is asked for.
				out.close();
			}
			// Any status other than 200, including other 2xx codes, returns null rather than
			// throwing.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// Reads until read returns -1; the body is gathered in memory in 4096-byte chunks.
			for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
			in.close();
			// The body is decoded as UTF-8 whatever the response headers say.
			return buf.toString("UTF-8");
		} finally {
			// Runs even when a step throws, so the connection is always released.
			conn.disconnect();
		}
	}
}
