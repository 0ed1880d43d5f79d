/*
 * Stand-in for the survey server (and the image hosts) that the SDK talks to, run in-process by
 * the tests and the start command. It listens on 127.0.0.1, port 443 with TLS and port 80 without
 * (the host names in stubs/hosts point there; the key store that the build makes, and that the
 * tests' JVM trusts, holds its certificate), and answers over TLS only the SDK's REST protocol:
 * POST /a/api/<objectPath>?apiKey=..&uuid=..
 * with a JSON body, wrapped as {"status":{"code","message","method"},"response":{...}}. Panel
 * members and surveys come from stubs/surveys.json; each member's available surveys and history
 * are kept here and change with each submit. Every API request is recorded for the tests. Any
 * other GET serves a file from stubs/media by its path, except the two barcode lookups that
 * BarcodeQuestion calls (also over TLS only), which resolve codes from the data file's "products".
 */
package com.norvabex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SurveyServer {
	private static SurveyServer running;

	/** One API request as received: the object path, the query's api key and the JSON body. */
	public static class Request {
		public final String objectPath;
		public final String apiKey;
		public final JSONObject body;

		Request(String objectPath, String apiKey, JSONObject body) {
			this.objectPath = objectPath;
			this.apiKey = apiKey;
			this.body = body;
		}
	}

	private static class Member {
		String apiKey;
		List<Long> available = new ArrayList<Long>();
		Map<Long, String> history = new LinkedHashMap<Long, String>();
	}

	private final File dataFile = new File(System.getProperty("stub.data", "stubs/surveys.json"));
	private final File mediaDir = new File(System.getProperty("stub.media", "stubs/media"));
	private final HttpServer http;
	private final Map<Long, JSONObject> surveys = new HashMap<Long, JSONObject>();
	private final Map<Long, Member> members = new LinkedHashMap<Long, Member>();
	private JSONObject products = new JSONObject();
	private final List<Request> requests = new ArrayList<Request>();
	private final List<String> fileRequests = new ArrayList<String>();
	private volatile boolean available = true;

	/** Starts the server once per class loader, or reloads the data of the running one. */
	public static synchronized SurveyServer start() throws IOException {
		if (running == null)
			running = new SurveyServer();
		running.reset();
		return running;
	}

	private SurveyServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", this::handle);
		http.start();
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		https.createContext("/", this::handle);
		https.start();
	}

	private static SSLContext tls() throws IOException {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	/** Loads the data file again, dropping all that was recorded. */
	public synchronized void reset() throws IOException {
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
			surveys.clear();
			members.clear();
			requests.clear();
			fileRequests.clear();
			available = true;
			products = data.optJSONObject("products");
			JSONArray list = data.getJSONArray("surveys");
			for (int i = 0; i < list.length(); i++)
				surveys.put(list.getJSONObject(i).getLong("id"), list.getJSONObject(i));
			list = data.getJSONArray("members");
			for (int i = 0; i < list.length(); i++) {
				JSONObject m = list.getJSONObject(i);
				Member member = new Member();
				member.apiKey = m.getString("apiKey");
				JSONArray ids = m.getJSONArray("surveys");
				for (int j = 0; j < ids.length(); j++)
					member.available.add(ids.getLong(j));
				JSONArray done = m.optJSONArray("history");
				for (int j = 0; done != null && j < done.length(); j++)
					member.history.put(done.getJSONObject(j).getLong("id"), done.getJSONObject(j).getString("completeTimestamp"));
				members.put(m.getLong("id"), member);
			}
		} catch (JSONException e) {
			throw new IOException("bad data file " + dataFile, e);
		}
	}

	/** While false, every API call gets HTTP 503, as from a server that is down. */
	public void setAvailable(boolean available) {
		this.available = available;
	}

	/** The first member of the data file, with its api key: the start command's default. */
	public synchronized long firstMemberID() {
		return members.keySet().iterator().next();
	}

	public synchronized String apiKey(long memberID) {
		return members.get(memberID).apiKey;
	}

	public synchronized List<Request> requests(String objectPath) {
		List<Request> found = new ArrayList<Request>();
		for (Request r : requests)
			if (r.objectPath.equals(objectPath))
				found.add(r);
		return found;
	}

	/** The paths of the files (images, media) asked for. */
	public synchronized List<String> fileRequests() {
		return new ArrayList<String>(fileRequests);
	}

	public synchronized List<Long> available(long memberID) {
		return new ArrayList<Long>(members.get(memberID).available);
	}

	public synchronized List<Long> history(long memberID) {
		return new ArrayList<Long>(members.get(memberID).history.keySet());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			boolean tls = ex instanceof HttpsExchange;
			if (tls && path.startsWith("/a/api/") && !available)
				reply(ex, 503, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
			else if (tls && path.startsWith("/a/api/") && "POST".equals(ex.getRequestMethod()))
				reply(ex, 200, "application/json", api(ex, path.substring("/a/api/".length())).getBytes(StandardCharsets.UTF_8));
			else if (tls && (path.equals("/a/api/barcodelookup.lookup") || path.startsWith("/api/json/")))
				reply(ex, 200, "application/json", lookup(ex, path).getBytes(StandardCharsets.UTF_8));
			else
				serveFile(ex, path);
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized String api(HttpExchange ex, String objectPath) throws IOException, JSONException {
		String apiKey = query(ex.getRequestURI().getRawQuery()).get("apiKey");
		String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
		requests.add(new Request(objectPath, apiKey, body));

		long memberID = body.optLong("panelMemberID", -1);
		Member member = members.get(memberID);
		if (member == null || !member.apiKey.equals(apiKey))
			return wrap(401, "Unknown panel member or wrong api key", objectPath, new JSONObject());

		switch (objectPath) {
		case "norvabex.surveyswipe.surveys": {
			JSONArray available = new JSONArray();
			for (long id : member.available)
				available.put(surveys.get(id));
			JSONArray history = new JSONArray();
			for (Map.Entry<Long, String> done : member.history.entrySet())
				history.put(new JSONObject(surveys.get(done.getKey()).toString()).put("completeTimestamp", done.getValue()));
			return wrap(200, "", objectPath, new JSONObject().put("surveys", available).put("history", history));
		}
		case "norvabex.surveyswipe.getSurveyByID": {
			long id = body.optLong("surveyID", -1);
			if (!member.available.contains(id))
				return wrap(404, "No such survey for this panel member", objectPath, new JSONObject());
			return wrap(200, "", objectPath, surveys.get(id));
		}
		case "norvabex.surveyswipe.submit": {
			long id = body.optLong("surveyID", -1);
			if (!member.available.remove(id))
				return wrap(404, "No such survey for this panel member", objectPath, new JSONObject());
			SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm");
			format.setTimeZone(TimeZone.getTimeZone("GMT-8"));
			member.history.put(id, format.format(new Date()));
			return wrap(200, "", objectPath, new JSONObject());
		}
		case "norvabex.surveyswipe.submitPartial":
			return wrap(200, "", objectPath, new JSONObject());
		default:
			return wrap(404, "Unknown method", objectPath, new JSONObject());
		}
	}

	/**
	 * The barcode lookups: GET /a/api/barcodelookup.lookup?apiKey=..&barcode=.. answers
	 * {"response":{"result":"Success",...product}} or another result; GET
	 * /api/json/<apiKey>/<barcode> answers {"valid":true,"number",...} or {"valid":false}. Both need a
	 * panel member's api key.
	 */
	private synchronized String lookup(HttpExchange ex, String path) throws IOException, JSONException {
		boolean upc = path.startsWith("/api/json/");
		String apiKey, code;
		if (upc) {
			String[] parts = path.substring("/api/json/".length()).split("/");
			apiKey = parts[0];
			code = parts.length > 1 ? parts[1] : "";
		} else {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			apiKey = q.get("apiKey");
			code = q.get("barcode");
		}
		boolean known = false;
		for (Member m : members.values())
			known |= m.apiKey.equals(apiKey);
		JSONObject product = known && products != null ? products.optJSONObject(code) : null;
		if (upc) {
			if (product == null)
				return new JSONObject().put("valid", false).put("reason", known ? "Code not found" : "Invalid key").toString();
			return new JSONObject().put("valid", true).put("number", code).put("itemname", product.getString("name"))
					.put("description", product.getString("description")).put("price", product.getString("price"))
					.put("ratingsup", product.optInt("ratingsup")).put("ratingsdown", product.optInt("ratingsdown")).toString();
		}
		JSONObject response = product == null ? new JSONObject().put("result", known ? "NotFound" : "Unauthorized")
				: new JSONObject().put("result", "Success").put("barcode", code).put("product", product.getString("name"));
		return new JSONObject().put("response", response).toString();
	}

	private static String wrap(int code, String message, String method, JSONObject response) throws JSONException {
		JSONObject status = new JSONObject().put("code", code).put("message", message).put("method", method);
		return new JSONObject().put("status", status).put("response", response).toString();
	}

	private void serveFile(HttpExchange ex, String path) throws IOException {
		synchronized (this) {
			fileRequests.add(path);
		}
		File file = new File(mediaDir, new File(path).getName());
		if (file.isFile())
			reply(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		else
			reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return values;
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream os = ex.getResponseBody();
		os.write(data);
		os.close();
	}
}
