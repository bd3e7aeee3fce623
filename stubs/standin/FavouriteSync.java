/*
 * Part of the stand-in for the guide's servers (see GuideServer): the favourites sync server,
 * which can't be had here, in its two variants.
 *
 * Accounts: accounts.properties in the stand-in's folder, one "<user>=<password>" a line.
 * What it holds for a user: sync/<user>.json, written back after each sync. It may also hold,
 * put there by hand, "Appointments" ([{Id, BelongsToId, Date, Subject, Status, Text}]), "Press"
 * (true) and "Token", which go back with every answer.
 *
 * Credential variant (AppConfig.baseUrl, the urlconfig key favsync_url):
 *   POST /favsync/sync, Basic auth from the URL's user info (user and password URL-encoded),
 *   JSON body {Exhibitors:[{Id, ModifiedDate, IsCompleted?, IsDeleted?}], Events, Products,
 *   Brands, Pressinfos, Categories, Jobs, Licenses, ExhibitorNotes:[{Text, ModifiedDate,
 *   BelongsToId}], EventNotes, ProductNotes, BrandNotes, PressinfoNotes, CategoryNotes, JobNotes,
 *   Time}. Unknown user 404, empty password 204 (the password is "mailed" to mail/<user>.txt),
 *   wrong password 401. Otherwise each entry sent replaces the one held when its ModifiedDate is
 *   not older; deleted favourites are kept as deleted. Answer 200: the same keys with what it
 *   holds for the user (deleted ones left out), plus the held Appointments, Press, Token.
 *
 * OAuth variant (urlconfig oauth_auth_url, vmp_sync_url):
 *   GET /oauth/authorize?response_type=token&client_id&redirect_uri?&scope&state: a sign-in form.
 *   POST /oauth/authorize (form user, password and the fields above): 401 and the form again on
 *   wrong credentials, else 302 to redirect_uri (or /oauth/done) with
 *   #access_token=<token>&token_type=bearer&expires_in=3600&scope=..&state=.. (tokens live while
 *   the stand-in runs).
 *   PATCH /vmp/sync (or POST with X-HTTP-Method-Override: PATCH) with "Authorization: Bearer
 *   <token>" (or ?access_token=): a JSON:API document
 *   {"jsonapi":{"version":"1.0"},"data":[{"type":"bookmark","id":..,"attributes":{"item":{"type",
 *   "id"},"note","appointment":{},"entryProperties":{"createdAt","updatedAt"|"deletedAt"}}}]}.
 *   Each bookmark replaces the one held for the same item when it is not older; 401 without a
 *   known token. Answer 200: the same form with every bookmark held for the user that is not
 *   deleted.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class FavouriteSync {

	/** The favourite keys of the credential sync and, where the type has notes, their note keys. */
	private static final String[][] KEYS = {
			{"Exhibitors", "ExhibitorNotes"}, {"Events", "EventNotes"}, {"Products", "ProductNotes"},
			{"Brands", "BrandNotes"}, {"Pressinfos", "PressinfoNotes"}, {"Categories", "CategoryNotes"},
			{"Jobs", "JobNotes"}, {"Licenses", null}};

	private final File root;
	private final Map<String, String> tokens = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	FavouriteSync(File root) {
		this.root = root;
	}

	void register(HttpServer server) {
		GuideServer.route(server, "/favsync/sync", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				credentialSync(exchange);
			}
		});
		GuideServer.route(server, "/oauth/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				authorize(exchange);
			}
		});
		GuideServer.route(server, "/vmp/sync", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				jsonApiSync(exchange);
			}
		});
	}

	private Properties accounts() throws IOException {
		Properties accounts = new Properties();
		File file = new File(root, "accounts.properties");
		if (file.isFile()) {
			InputStream in = new FileInputStream(file);
			accounts.load(in);
			in.close();
		}
		return accounts;
	}

	private File userFile(String user) {
		return new File(new File(root, "sync"), Uploads.safeName(user) + ".json");
	}

	private void credentialSync(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			GuideServer.sendText(exchange, 405, "POST the favourites");
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String user = null;
		String password = null;
		if (auth != null && auth.startsWith("Basic ")) {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			if (colon >= 0) {
				user = URLDecoder.decode(pair.substring(0, colon), "UTF-8");
				password = URLDecoder.decode(pair.substring(colon + 1), "UTF-8");
			}
		}
		String held = user == null ? null : accounts().getProperty(user);
		if (held == null) {
			GuideServer.sendText(exchange, 404, "unknown user " + user);
			return;
		}
		if (password.isEmpty()) {
			File mail = new File(new File(root, "mail"), Uploads.safeName(user) + ".txt");
			mail.getParentFile().mkdirs();
			Files.write(mail.toPath(), ("To: " + user + "\nYour password for the favourites sync: " + held + "\n").getBytes(StandardCharsets.UTF_8));
			GuideServer.send(exchange, 204, "text/plain", new byte[0]);
			return;
		}
		if (!held.equals(password)) {
			GuideServer.sendText(exchange, 401, "wrong password for " + user);
			return;
		}

		Map<String, Object> sent = Json.object(Json.parse(new String(GuideServer.body(exchange), StandardCharsets.UTF_8)));
		if (sent == null) {
			GuideServer.sendText(exchange, 400, "a JSON object expected");
			return;
		}
		File file = userFile(user);
		Map<String, Object> store = Json.read(file);
		Map<String, Object> answer = new LinkedHashMap<>();
		for (String[] key : KEYS) {
			answer.put(key[0], merge(store, key[0], "Id", Json.array(sent.get(key[0])), true));
			if (key[1] != null) {
				answer.put(key[1], merge(store, key[1], "BelongsToId", Json.array(sent.get(key[1])), false));
			}
		}
		store.put("Time", sent.get("Time"));
		for (String extra : new String[]{"Press", "Token", "Appointments"}) {
			if (store.get(extra) != null) {
				answer.put(extra, store.get(extra));
			}
		}
		Json.write(file, store);
		GuideServer.sendJson(exchange, 200, answer);
	}

	/**
	 * Merges the entries sent under a key into those held (by idKey; the newer ModifiedDate wins,
	 * a tie goes to the one sent) and returns what is held afterwards, deleted favourites left out.
	 */
	private static List<Object> merge(Map<String, Object> store, String key, String idKey, List<Object> sent, boolean favourites) {
		Map<String, Object> held = new LinkedHashMap<>();
		List<Object> heldList = Json.array(store.get(key));
		if (heldList != null) {
			for (Object o : heldList) {
				held.put(Json.string(Json.object(o), idKey), o);
			}
		}
		if (sent != null) {
			for (Object o : sent) {
				Map<String, Object> entry = Json.object(o);
				String id = Json.string(entry, idKey);
				if (id == null || id.isEmpty()) {
					continue;
				}
				Map<String, Object> old = Json.object(held.get(id));
				if (old == null || compareDates(Json.string(entry, "ModifiedDate"), Json.string(old, "ModifiedDate")) >= 0) {
					held.put(id, entry);
				}
			}
		}
		store.put(key, new ArrayList<>(held.values()));
		List<Object> result = new ArrayList<>();
		for (Object o : held.values()) {
			Map<String, Object> entry = Json.object(o);
			if (favourites && Boolean.TRUE.equals(entry.get("IsDeleted"))) {
				continue;
			}
			Map<String, Object> copy = new LinkedHashMap<>(entry);
			copy.remove("IsDeleted");
			result.add(copy);
		}
		return result;
	}

	/** Dates as the app writes them ("yyyy-MM-dd HH:mm:ss", or with T and Z) compare as text. */
	private static int compareDates(String a, String b) {
		a = a == null ? "" : a.replace('T', ' ').replace("Z", "");
		b = b == null ? "" : b.replace('T', ' ').replace("Z", "");
		return a.compareTo(b);
	}

	private void authorize(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/oauth/done")) {
			GuideServer.send(exchange, 200, "text/html; charset=utf-8",
					"<html><body><p>Signed in.</p></body></html>".getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (!path.equals("/oauth/authorize")) {
			GuideServer.sendText(exchange, 404, "no page " + path);
			return;
		}
		Map<String, String> params;
		if ("POST".equals(exchange.getRequestMethod())) {
			params = GuideServer.query(new String(GuideServer.body(exchange), StandardCharsets.UTF_8));
		} else {
			params = GuideServer.query(exchange.getRequestURI().getRawQuery());
		}
		if (!"token".equals(params.get("response_type"))) {
			GuideServer.sendText(exchange, 400, "response_type=token expected");
			return;
		}
		String user = params.get("user");
		if (user != null && params.get("password") != null && params.get("password").equals(accounts().getProperty(user))) {
			byte[] bytes = new byte[16];
			random.nextBytes(bytes);
			StringBuilder token = new StringBuilder();
			for (byte b : bytes) {
				token.append(String.format("%02x", b));
			}
			tokens.put(token.toString(), user);
			String target = params.get("redirect_uri");
			if (target == null || target.isEmpty()) {
				target = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/oauth/done";
			}
			StringBuilder fragment = new StringBuilder("#access_token=").append(token).append("&token_type=bearer&expires_in=3600");
			if (params.get("scope") != null) {
				fragment.append("&scope=").append(URLEncoder.encode(params.get("scope"), "UTF-8"));
			}
			if (params.get("state") != null) {
				fragment.append("&state=").append(URLEncoder.encode(params.get("state"), "UTF-8"));
			}
			exchange.getResponseHeaders().set("Location", target + fragment);
			GuideServer.sendText(exchange, 302, "signed in as " + user);
			return;
		}
		StringBuilder form = new StringBuilder("<html><body><form method=\"post\" action=\"/oauth/authorize\">");
		if (user != null) {
			form.append("<p>Wrong user or password.</p>");
		}
		for (String field : new String[]{"response_type", "client_id", "redirect_uri", "scope", "state"}) {
			if (params.get(field) != null) {
				form.append("<input type=\"hidden\" name=\"").append(field).append("\" value=\"")
						.append(params.get(field).replace("&", "&amp;").replace("\"", "&quot;")).append("\"/>");
			}
		}
		form.append("<p>User <input name=\"user\"/></p><p>Password <input name=\"password\" type=\"password\"/></p>")
				.append("<p><input type=\"submit\" value=\"Sign in\"/></p></form></body></html>");
		GuideServer.send(exchange, user != null ? 401 : 200, "text/html; charset=utf-8", form.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void jsonApiSync(HttpExchange exchange) throws IOException {
		// the JDK's HttpURLConnection can't send PATCH: a POST may name it in X-HTTP-Method-Override
		String method = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
		if (!"PATCH".equals(method != null ? method : exchange.getRequestMethod())) {
			GuideServer.sendText(exchange, 405, "PATCH the bookmarks");
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim()
				: GuideServer.query(exchange.getRequestURI().getRawQuery()).get("access_token");
		String user = token == null ? null : tokens.get(token);
		if (user == null) {
			GuideServer.sendText(exchange, 401, "no valid access token");
			return;
		}
		Map<String, Object> sent = Json.object(Json.parse(new String(GuideServer.body(exchange), StandardCharsets.UTF_8)));
		List<Object> data = sent == null ? null : Json.array(sent.get("data"));
		if (data == null) {
			GuideServer.sendText(exchange, 400, "a JSON:API document with data expected");
			return;
		}
		File file = userFile(user);
		Map<String, Object> store = Json.read(file);
		Map<String, Object> held = new LinkedHashMap<>();
		List<Object> heldList = Json.array(store.get("bookmarks"));
		if (heldList != null) {
			for (Object o : heldList) {
				held.put(itemKey(Json.object(o)), o);
			}
		}
		for (Object o : data) {
			Map<String, Object> attributes = Json.object(Json.object(o).get("attributes"));
			Map<String, Object> item = Json.object(attributes.get("item"));
			if (item == null || Json.string(item, "type") == null || Json.string(item, "id") == null) {
				GuideServer.sendText(exchange, 400, "a bookmark needs attributes.item.type and id");
				return;
			}
			Map<String, Object> old = Json.object(held.get(itemKey(attributes)));
			if (old == null || compareDates(changed(attributes), changed(old)) >= 0) {
				held.put(itemKey(attributes), attributes);
			}
		}
		store.put("bookmarks", new ArrayList<>(held.values()));
		Json.write(file, store);

		List<Object> answerData = new ArrayList<>();
		int id = 1;
		for (Object o : held.values()) {
			Map<String, Object> attributes = Json.object(o);
			Map<String, Object> properties = Json.object(attributes.get("entryProperties"));
			if (properties != null && properties.get("deletedAt") != null) {
				continue;
			}
			Map<String, Object> bookmark = new LinkedHashMap<>();
			bookmark.put("type", "bookmark");
			bookmark.put("id", Integer.toString(id++));
			bookmark.put("attributes", attributes);
			answerData.add(bookmark);
		}
		Map<String, Object> version = new LinkedHashMap<>();
		version.put("version", "1.0");
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("jsonapi", version);
		answer.put("data", answerData);
		GuideServer.send(exchange, 200, "application/vnd.api+json", Json.write(answer).getBytes(StandardCharsets.UTF_8));
	}

	private static String itemKey(Map<String, Object> attributes) {
		Map<String, Object> item = Json.object(attributes.get("item"));
		return Json.string(item, "type") + "/" + Json.string(item, "id");
	}

	/** When a bookmark last changed: deletedAt, else updatedAt, else createdAt. */
	private static String changed(Map<String, Object> attributes) {
		Map<String, Object> properties = Json.object(attributes.get("entryProperties"));
		for (String key : new String[]{"deletedAt", "updatedAt", "createdAt"}) {
			String value = Json.string(properties, key);
			if (value != null) {
				return value;
			}
		}
		return null;
	}
}
