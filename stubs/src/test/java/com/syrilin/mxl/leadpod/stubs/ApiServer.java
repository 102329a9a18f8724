/*
 * Stand-in for the show's web API: a small working replacement of it, for the tests and the start
 * command. An HTTP server on 127.0.0.1 answering the app's form posts (SignIn,
 * GetAvailableActionCodes, GetCustomerData, PushData, checkUnitIn) at any path. Every reply is
 * computed from the data file beside it (api-data.json: exhibitors with their earlier leads, the
 * show's registrations and action codes) and the leads pushed since, which it holds in memory.
 */
package com.syrilin.mxl.leadpod.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

	/** The keys of a record, as the app reads and pushes them. */
	private static final String[] RECORD_KEYS = { "badgeNumber", "firstName", "lastName", "title", "company",
			"actionCodes", "address1", "address2", "city", "postalCode", "state", "workPhoneExt", "workPhone",
			"mobilePhone", "faxNumber", "webURL", "emailAddress", "note", "nation", "dateCreated", "dateModified",
			"local_reg_key", "reg_key", "regType", "active" };
	/** Dates as the server sends them, and as the app pushes them. */
	private static final String SERVER_DATE = "MMMM, dd yyyy HH:mm:ss";
	private static final String APP_DATE = "M/d/yyyy hh:mm:ss a";

	private final HttpServer server;
	private final JSONObject data;
	/** userName -> exhibitor of the data */
	private final Map<String, JSONObject> exhibitors = new HashMap<String, JSONObject>();
	/** auth token -> userName */
	private final Map<String, String> tokens = new HashMap<String, String>();
	/** userName -> (badge number -> lead record) */
	private final Map<String, Map<String, JSONObject>> leads = new HashMap<String, Map<String, JSONObject>>();

	private ApiServer(int port) throws IOException, JSONException {
		data = new JSONObject(read(ApiServer.class.getResourceAsStream("api-data.json")));
		JSONArray array = data.getJSONArray("exhibitors");
		for (int i = 0; i < array.length(); i++) {
			JSONObject exhibitor = array.getJSONObject(i);
			String userName = exhibitor.getString("userName");
			exhibitors.put(userName, exhibitor);
			Map<String, JSONObject> held = new LinkedHashMap<String, JSONObject>();
			JSONArray earlier = exhibitor.getJSONArray("leads");
			for (int j = 0; j < earlier.length(); j++) {
				JSONObject lead = earlier.getJSONObject(j);
				JSONObject record = registrationRecord(lead.getString("badgeNumber"));
				if (record == null) {
					record = record(new JSONObject());
				}
				copyInto(record, lead);
				held.put(record.getString("badgeNumber"), record);
			}
			leads.put(userName, held);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String reply;
				try {
					reply = answer(form(read(exchange.getRequestBody())));
				} catch (Exception e) {
					reply = error(e.toString());
				}
				byte[] body = reply.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	/** Starts a server on 127.0.0.1; port 0 takes any free port. */
	public static ApiServer start(int port) throws IOException {
		try {
			return new ApiServer(port);
		} catch (JSONException e) {
			throw new IOException("api-data.json: " + e.getMessage(), e);
		}
	}

	/** The address to give the app as the system property api.url. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/api.cfc/";
	}

	public void stop() {
		server.stop(0);
	}

	/** SignIn: a new auth token for a known user name and password, else null. */
	public synchronized String signIn(String userName, String password) throws JSONException {
		JSONObject exhibitor = exhibitors.get(userName);
		if (exhibitor == null || !exhibitor.getString("password").equals(password)) {
			return null;
		}
		String token = UUID.randomUUID().toString();
		tokens.put(token, userName);
		return token;
	}

	/** A copy of the leads held for the exhibitor (earlier and pushed), by badge number. */
	public synchronized Map<String, JSONObject> leads(String userName) {
		return new LinkedHashMap<String, JSONObject>(leads.get(userName));
	}

	/** The exhibitor's leads not marked deleted (TOTALLEADS). */
	public synchronized int activeLeads(String userName) throws JSONException {
		int count = 0;
		for (JSONObject lead : leads.get(userName).values()) {
			if (lead.getString("active").equals("1")) {
				count++;
			}
		}
		return count;
	}

	private synchronized String answer(Map<String, String> params) throws JSONException {
		String method = params.containsKey("method") ? params.get("method") : "";
		if (method.equals("SignIn")) {
			String token = signIn(params.get("userName"), params.get("password"));
			if (token == null) {
				return error("Invalid user name or password.");
			}
			JSONObject exhibitor = exhibitors.get(params.get("userName"));
			JSONObject reply = new JSONObject();
			reply.put("SUCCESS", 1);
			reply.put("authToken", token);
			reply.put("company", exhibitor.getString("company"));
			reply.put("show", exhibitor.getString("show"));
			reply.put("scanEnd", exhibitor.getLong("scanEnd"));
			return reply.toString();
		}
		String userName = tokens.get(params.get("authToken"));
		if (userName == null) {
			if (method.equals("checkUnitIn")) {
				return new JSONArray().put(new JSONObject().put("SUCCESS", false).put("MESSAGE", "Invalid authToken.")).toString();
			}
			return error("Invalid authToken.");
		}
		Map<String, JSONObject> held = leads.get(userName);
		if (method.equals("GetAvailableActionCodes")) {
			return data.getJSONArray("actionCodes").toString();
		} else if (method.equals("GetCustomerData")) {
			JSONArray reply = new JSONArray();
			if ("yes".equals(params.get("pullAllRecords"))) {
				for (JSONObject lead : held.values()) {
					reply.put(lead);
				}
			} else {
				String badge = params.get("badgeNumber");
				JSONObject record = held.containsKey(badge) ? held.get(badge) : registrationRecord(badge);
				if (record != null) {
					reply.put(record);
				}
			}
			return reply.toString();
		} else if (method.equals("PushData")) {
			JSONArray pushArray = new JSONArray(params.get("pushArray"));
			int stored = 0;
			for (int i = 0; i < pushArray.length(); i++) {
				JSONObject record = record(pushArray.getJSONObject(i));
				String badge = record.getString("badgeNumber");
				if (!badge.equals("")) {
					held.put(badge, record);
					stored++;
				}
			}
			JSONObject reply = new JSONObject();
			reply.put("NUMBERSUCCESSFUL", stored);
			reply.put("TOTALLEADS", activeLeads(userName));
			return reply.toString();
		} else if (method.equals("checkUnitIn")) {
			return "true";
		}
		return error("Unknown method " + method + ".");
	}

	/** The show's registration of the badge as a record (not yet a lead), or null when unknown. */
	private JSONObject registrationRecord(String badge) throws JSONException {
		JSONArray registrations = data.getJSONArray("registrations");
		for (int i = 0; i < registrations.length(); i++) {
			JSONObject registration = registrations.getJSONObject(i);
			if (registration.getString("badgeNumber").equals(badge)) {
				return record(registration);
			}
		}
		return null;
	}

	/** A record with every key: the given values (dates in the server's format), "" for missing ones, active "1" by default. */
	private static JSONObject record(JSONObject values) throws JSONException {
		JSONObject record = new JSONObject();
		for (String key : RECORD_KEYS) {
			record.put(key, key.equals("active") ? "1" : "");
		}
		copyInto(record, values);
		return record;
	}

	private static void copyInto(JSONObject record, JSONObject values) throws JSONException {
		Iterator<String> keys = values.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (record.has(key) && !values.isNull(key)) {
				String value = values.get(key).toString();
				if (key.equals("dateCreated") || key.equals("dateModified")) {
					value = serverDate(value);
				}
				record.put(key, value);
			}
		}
	}

	/** A date the app pushed ("M/d/yyyy hh:mm:ss a") in the server's format; any other value unchanged. */
	private static String serverDate(String value) {
		try {
			return new SimpleDateFormat(SERVER_DATE, Locale.US).format(new SimpleDateFormat(APP_DATE, Locale.US).parse(value));
		} catch (ParseException e) {
			return value;
		}
	}

	private static String error(String message) {
		try {
			return new JSONObject().put("SUCCESS", 0).put("MESSAGE", message).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The start command: serves on the port given (default 0 = any free one) until the process ends. */
	public static void main(String[] args) throws IOException {
		ApiServer apiServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("api.url=" + apiServer.url());
	}
}
