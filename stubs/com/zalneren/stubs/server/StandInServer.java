/*
 * STAND-IN for the app's own server, which can't be had here. A small HTTP server on localhost
 * that takes what the app sends and answers what it asks:
 * - POST /log and POST /report: stores the received body (a log line, a bug / feature report) in
 *   memory (getLogs / getReports) and appends it to log.txt / report.txt in the store folder.
 * - GET /menu, /apn, /version, /country: reads data file <name>.csv in the data folder
 *   (first non-comment line is the header) and answers a JSON array of the rows whose columns
 *   match the query parameters ("*" in a cell matches any value). /country adds the caller's
 *   address as the "ip" parameter.
 * Started by the start launcher (StartApp) and by the tests that need it; the app finds it through
 * the setting "server_url" = getUrl().
 */
package com.zalneren.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

	public static final File DEFAULT_DATA_DIR = new File("stubs/server-data");

	private final HttpServer server;
	private final File dataDir;
	private final File storeDir;
	private final List<String> logs = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Starts on a free localhost port. storeDir may be null: then received data stays in memory.
	 */
	public static StandInServer start(File dataDir, File storeDir) throws IOException {
		return new StandInServer(dataDir, storeDir);
	}

	private StandInServer(File dataDir, File storeDir) throws IOException {
		this.dataDir = dataDir;
		this.storeDir = storeDir;
		if (storeDir != null) storeDir.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public List<String> getLogs() {
		return new ArrayList<String>(logs);
	}

	public List<String> getReports() {
		return new ArrayList<String>(reports);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
		int code = 200;
		String answer;
		try {
			if ("POST".equals(ex.getRequestMethod()) && (name.equals("log") || name.equals("report"))) {
				String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
				(name.equals("log") ? logs : reports).add(body);
				if (storeDir != null) {
					try (FileWriter w = new FileWriter(new File(storeDir, name + ".txt"), true)) {
						w.write(body + "\n");
					}
				}
				answer = "ok";
			} else if ("GET".equals(ex.getRequestMethod()) && name.matches("[a-z]+")
					&& new File(dataDir, name + ".csv").isFile()) {
				Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
				if (name.equals("country") && !query.containsKey("ip")) {
					query.put("ip", ex.getRemoteAddress().getAddress().getHostAddress());
				}
				answer = findRows(new File(dataDir, name + ".csv"), query);
			} else {
				code = 404;
				answer = "not found";
			}
		} catch (Exception e) {
			code = 500;
			answer = String.valueOf(e);
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", answer.startsWith("[") ? "application/json" : "text/plain");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	/**
	 * The rows of a CSV data file matching every query parameter that names a column, as a JSON
	 * array of objects keyed by the header.
	 */
	private static String findRows(File csv, Map<String, String> query) throws IOException {
		String[] header = null;
		StringBuilder json = new StringBuilder("[");
		for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			String[] cells = line.split(",", -1);
			if (header == null) {
				header = cells;
				continue;
			}
			boolean match = true;
			for (int i = 0; i < header.length && i < cells.length; i++) {
				String want = query.get(header[i].trim());
				String cell = cells[i].trim();
				if (want != null && !cell.equals("*") && !cell.equalsIgnoreCase(want)) match = false;
			}
			if (!match) continue;
			json.append(json.length() > 1 ? "," : "").append("{");
			for (int i = 0; i < header.length && i < cells.length; i++) {
				json.append(i > 0 ? "," : "").append(quote(header[i].trim())).append(":")
						.append(quote(cells[i].trim()));
			}
			json.append("}");
		}
		return json.append("]").toString();
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (rawQuery == null) return map;
		for (String pair : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
		return buf.toByteArray();
	}
}
