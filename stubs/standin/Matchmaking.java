/*
 * Part of the stand-in for the guide's servers (see GuideServer): the matchmaking server, which
 * can't be had here. Base address: urlconfig matchmaking_url = http://127.0.0.1:8765/matchmaking/
 * $(APP_NAME_BASE)/, to which the app adds the endpoint. Users are held as
 * matchmaking/<app>/<id>.json in the stand-in's folder (ids 1, 2, 3 ...); mails it would send
 * (confirmation links, contact requests) are appended to mail/<address>.txt.
 *
 * POST register (multipart: me?, lang, device, deviceToken, themes (JSON), vcf (me.vcf,
 *   text/vcard)): updates user "me" when it is held for that device (403 for another device);
 *   else takes over the user with the vCard's email or makes a new one, unconfirmed, and mails
 *   the confirmation link. Answer: the user {id, title, firstName, lastName, fullName, position,
 *   organization, tel, email, web, photo, lastChanged, themes, confirmed}, or {"error":{code,
 *   message}} when the vCard has no email.
 * GET confirm?me=&code=: the link of the confirmation mail; confirms the user.
 * GET user?me=&device=&lastChanged=: {"confirmed":false} for an unknown user; else {confirmed}
 *   and, when confirmed and changed after lastChanged, "user".
 * POST matches?me=&device= (JSON {themes:{<themeId>:[values] or {offer|search:[values]}},
 *   withPhoto?, confirmedOnly?, search?}): the other users whose themes share a value with each
 *   theme sent (same category; a plain array against any), whose name, organization or position
 *   contains the search, as a JSON array of users with match_requested (me asked them) and
 *   match_confirmed (both asked).
 * POST resend?me=&device=: mails the confirmation link again.
 * POST contact?me=&device=&contact=<id> (form message): records the request, mails the message
 *   to the contact; {"contact", "match_requested", "match_confirmed"} or {"error":{...}}.
 * GET user/delete?me=&device=: deletes the user; answer the number of devices it was held for.
 * Unknown user or another device: 403 (for matches and contact also while unconfirmed).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Matchmaking {

	private static final String[] PROFILE = {"id", "title", "firstName", "lastName", "fullName", "position",
			"organization", "tel", "email", "web", "photo", "lastChanged", "themes"};

	private final File root;
	private final SecureRandom random = new SecureRandom();

	Matchmaking(File root) {
		this.root = root;
	}

	void register(HttpServer server) {
		GuideServer.route(server, "/matchmaking/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath().substring("/matchmaking/".length());
				int slash = path.indexOf('/');
				if (slash <= 0) {
					GuideServer.sendText(exchange, 404, "no endpoint " + path);
					return;
				}
				dispatch(exchange, new File(new File(root, "matchmaking"), Uploads.safeName(path.substring(0, slash))),
						path.substring(slash + 1));
			}
		});
	}

	private void dispatch(HttpExchange exchange, File users, String endpoint) throws IOException {
		Map<String, String> query = GuideServer.query(exchange.getRequestURI().getRawQuery());
		if (endpoint.equals("register")) {
			register(exchange, users);
			return;
		}
		if (endpoint.equals("confirm")) {
			Map<String, Object> user = load(users, query.get("me"));
			if (user == null || query.get("code") == null || !query.get("code").equals(user.get("code"))) {
				GuideServer.sendText(exchange, 404, "no such confirmation");
				return;
			}
			user.put("confirmed", true);
			user.put("lastChanged", System.currentTimeMillis());
			save(users, user);
			GuideServer.sendText(exchange, 200, "confirmed " + user.get("email"));
			return;
		}
		Map<String, Object> me = load(users, query.get("me"));
		if (endpoint.equals("user") && me == null) {
			Map<String, Object> answer = new LinkedHashMap<>();
			answer.put("confirmed", false);
			GuideServer.sendJson(exchange, 200, answer);
			return;
		}
		if (me == null || !String.valueOf(query.get("device")).equals(me.get("device"))) {
			GuideServer.sendText(exchange, 403, "unknown user or device");
			return;
		}
		boolean confirmed = Boolean.TRUE.equals(me.get("confirmed"));
		if (endpoint.equals("user")) {
			Map<String, Object> answer = new LinkedHashMap<>();
			answer.put("confirmed", confirmed);
			long sentChanged = query.get("lastChanged") != null ? Long.parseLong(query.get("lastChanged")) : 0;
			if (confirmed && ((Number) me.get("lastChanged")).longValue() > sentChanged) {
				answer.put("user", profile(me));
			}
			GuideServer.sendJson(exchange, 200, answer);
		} else if (endpoint.equals("resend")) {
			if (!confirmed) {
				mailConfirmation(exchange, users, me);
			}
			Map<String, Object> answer = new LinkedHashMap<>();
			answer.put("id", me.get("id"));
			answer.put("confirmed", confirmed);
			answer.put("email", me.get("email"));
			GuideServer.sendJson(exchange, 200, answer);
		} else if (endpoint.equals("user/delete")) {
			for (Map<String, Object> other : all(users)) {
				List<Object> requests = Json.array(other.get("requests"));
				if (requests != null && requests.remove(me.get("id"))) {
					save(users, other);
				}
			}
			new File(users, me.get("id") + ".json").delete();
			GuideServer.sendText(exchange, 200, me.get("device") != null ? "1" : "0");
		} else if (!confirmed) {
			GuideServer.sendText(exchange, 403, "not confirmed");
		} else if (endpoint.equals("matches")) {
			matches(exchange, users, me);
		} else if (endpoint.equals("contact")) {
			contact(exchange, users, me, query.get("contact"));
		} else {
			GuideServer.sendText(exchange, 404, "no endpoint " + endpoint);
		}
	}

	private void register(HttpExchange exchange, File users) throws IOException {
		Map<String, String> form = multipart(exchange);
		Map<String, String> card = vCard(form.get("vcf"));
		if (card.get("email") == null) {
			Map<String, Object> error = new LinkedHashMap<>();
			error.put("code", 400);
			error.put("message", "The vCard has no email address.");
			Map<String, Object> answer = new LinkedHashMap<>();
			answer.put("error", error);
			GuideServer.sendJson(exchange, 200, answer);
			return;
		}
		String device = form.get("device");
		Map<String, Object> user = load(users, form.get("me"));
		if (user != null && !String.valueOf(device).equals(user.get("device"))) {
			GuideServer.sendText(exchange, 403, "user " + form.get("me") + " is held for another device");
			return;
		}
		boolean mail = false;
		if (user == null) {
			for (Map<String, Object> other : all(users)) {
				if (card.get("email").equalsIgnoreCase(String.valueOf(other.get("email")))) {
					user = other;
				}
			}
			if (user == null) {
				long id = 1;
				for (Map<String, Object> other : all(users)) {
					id = Math.max(id, Long.parseLong(String.valueOf(other.get("id"))) + 1);
				}
				user = new LinkedHashMap<>();
				user.put("id", Long.toString(id));
				user.put("requests", new ArrayList<>());
			}
			user.put("device", device);
			user.put("confirmed", false);
			mail = true;
		}
		user.putAll(card);
		for (String key : new String[]{"title", "firstName", "lastName", "fullName", "position", "organization", "tel", "web", "photo"}) {
			if (!card.containsKey(key)) {
				user.remove(key);
			}
		}
		user.put("lang", form.get("lang"));
		user.put("deviceToken", form.get("deviceToken"));
		Object themes = form.get("themes") != null ? Json.parse(form.get("themes")) : null;
		user.put("themes", themes instanceof Map ? themes : new LinkedHashMap<>());
		user.put("lastChanged", System.currentTimeMillis());
		save(users, user);
		if (mail) {
			mailConfirmation(exchange, users, user);
		}
		Map<String, Object> answer = profile(user);
		answer.put("confirmed", user.get("confirmed"));
		GuideServer.sendJson(exchange, 200, answer);
	}

	private void matches(HttpExchange exchange, File users, Map<String, Object> me) throws IOException {
		Map<String, Object> sent = Json.object(Json.parse(new String(GuideServer.body(exchange), StandardCharsets.UTF_8)));
		if (sent == null) {
			GuideServer.sendText(exchange, 400, "a JSON object expected");
			return;
		}
		Map<String, Object> themes = Json.object(sent.get("themes"));
		String search = Json.string(sent, "search");
		List<Object> answer = new ArrayList<>();
		for (Map<String, Object> other : all(users)) {
			if (other.get("id").equals(me.get("id"))
					|| (Boolean.TRUE.equals(sent.get("confirmedOnly")) && !Boolean.TRUE.equals(other.get("confirmed")))
					|| (Boolean.TRUE.equals(sent.get("withPhoto")) && other.get("photo") == null)
					|| !matchesThemes(themes, Json.object(other.get("themes")))
					|| !matchesSearch(search, other)) {
				continue;
			}
			Map<String, Object> partner = profile(other);
			boolean requested = contains(me.get("requests"), other.get("id"));
			partner.put("match_requested", requested);
			partner.put("match_confirmed", requested && contains(other.get("requests"), me.get("id")));
			answer.add(partner);
		}
		GuideServer.sendJson(exchange, 200, answer);
	}

	private void contact(HttpExchange exchange, File users, Map<String, Object> me, String contactId) throws IOException {
		String message = GuideServer.query(new String(GuideServer.body(exchange), StandardCharsets.UTF_8)).get("message");
		Map<String, Object> other = load(users, contactId);
		Map<String, Object> answer = new LinkedHashMap<>();
		if (other == null || other.get("id").equals(me.get("id"))) {
			Map<String, Object> error = new LinkedHashMap<>();
			error.put("code", 404);
			error.put("message", other == null ? "There is no participant " + contactId + "." : "You can't contact yourself.");
			answer.put("error", error);
			GuideServer.sendJson(exchange, 200, answer);
			return;
		}
		List<Object> requests = Json.array(me.get("requests"));
		if (requests == null) {
			requests = new ArrayList<>();
			me.put("requests", requests);
		}
		if (!requests.contains(other.get("id"))) {
			requests.add(other.get("id"));
			save(users, me);
		}
		mail(String.valueOf(other.get("email")), "Contact request from " + me.get("fullName") + " <" + me.get("email") + ">\n"
				+ (message == null ? "" : message) + "\n");
		answer.put("contact", other.get("id"));
		answer.put("match_requested", true);
		answer.put("match_confirmed", contains(other.get("requests"), me.get("id")));
		GuideServer.sendJson(exchange, 200, answer);
	}

	/** Each theme sent with values must share one of them with the user's values of that theme. */
	private static boolean matchesThemes(Map<String, Object> wanted, Map<String, Object> held) {
		if (wanted == null) {
			return true;
		}
		for (Map.Entry<String, Object> theme : wanted.entrySet()) {
			Object heldTheme = held == null ? null : held.get(theme.getKey());
			List<Object> values = Json.array(theme.getValue());
			if (values != null) {
				if (!values.isEmpty() && !shares(values, allValues(heldTheme))) {
					return false;
				}
				continue;
			}
			Map<String, Object> byCategory = Json.object(theme.getValue());
			if (byCategory == null) {
				continue;
			}
			for (Map.Entry<String, Object> category : byCategory.entrySet()) {
				List<Object> wantedValues = Json.array(category.getValue());
				Map<String, Object> heldCategories = Json.object(heldTheme);
				List<Object> heldValues = heldCategories != null ? Json.array(heldCategories.get(category.getKey())) : null;
				if (wantedValues != null && !wantedValues.isEmpty() && !shares(wantedValues, heldValues)) {
					return false;
				}
			}
		}
		return true;
	}

	private static List<Object> allValues(Object theme) {
		List<Object> values = Json.array(theme);
		if (values != null) {
			return values;
		}
		values = new ArrayList<>();
		Map<String, Object> byCategory = Json.object(theme);
		if (byCategory != null) {
			for (Object v : byCategory.values()) {
				if (Json.array(v) != null) {
					values.addAll(Json.array(v));
				}
			}
		}
		return values;
	}

	private static boolean shares(Collection<Object> a, Collection<Object> b) {
		if (b == null) {
			return false;
		}
		for (Object o : a) {
			if (b.contains(o)) {
				return true;
			}
		}
		return false;
	}

	private static boolean matchesSearch(String search, Map<String, Object> user) {
		if (search == null || search.trim().isEmpty()) {
			return true;
		}
		String needle = search.trim().toLowerCase(Locale.ROOT);
		for (String key : new String[]{"fullName", "firstName", "lastName", "organization", "position"}) {
			if (user.get(key) != null && user.get(key).toString().toLowerCase(Locale.ROOT).contains(needle)) {
				return true;
			}
		}
		return false;
	}

	private static boolean contains(Object list, Object id) {
		return Json.array(list) != null && Json.array(list).contains(id);
	}

	private static Map<String, Object> profile(Map<String, Object> user) {
		Map<String, Object> profile = new LinkedHashMap<>();
		for (String key : PROFILE) {
			if (user.get(key) != null) {
				profile.put(key, user.get(key));
			}
		}
		return profile;
	}

	private void mailConfirmation(HttpExchange exchange, File users, Map<String, Object> user) throws IOException {
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			code.append((char) ('a' + random.nextInt(26)));
		}
		user.put("code", code.toString());
		save(users, user);
		String base = exchange.getRequestURI().getPath();
		base = base.substring(0, base.lastIndexOf('/') + 1);
		mail(String.valueOf(user.get("email")), "Confirm your matchmaking profile: http://" + exchange.getRequestHeaders().getFirst("Host")
				+ base + "confirm?me=" + user.get("id") + "&code=" + code + "\n");
	}

	private void mail(String address, String text) throws IOException {
		File file = new File(new File(root, "mail"), Uploads.safeName(address) + ".txt");
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file, true);
		out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	private static Map<String, Object> load(File users, String id) throws IOException {
		if (id == null || !id.matches("[0-9]+")) {
			return null;
		}
		File file = new File(users, id + ".json");
		return file.isFile() ? Json.read(file) : null;
	}

	private static void save(File users, Map<String, Object> user) throws IOException {
		Json.write(new File(users, user.get("id") + ".json"), user);
	}

	private static List<Map<String, Object>> all(File users) throws IOException {
		List<Map<String, Object>> result = new ArrayList<>();
		File[] files = users.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().endsWith(".json")) {
					result.add(Json.read(f));
				}
			}
		}
		result.sort(new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Long.compare(Long.parseLong(String.valueOf(a.get("id"))), Long.parseLong(String.valueOf(b.get("id"))));
			}
		});
		return result;
	}

	/** The fields of a multipart/form-data body, by name (text, UTF-8). */
	private static Map<String, String> multipart(HttpExchange exchange) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		if (!type.startsWith("multipart/form-data") || at < 0) {
			throw new IllegalArgumentException("multipart/form-data expected");
		}
		String boundary = "--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
		String body = new String(GuideServer.body(exchange), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new LinkedHashMap<>();
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String content = part.substring(headerEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			int name = headers.indexOf("name=\"");
			if (name >= 0) {
				String fieldName = headers.substring(name + 6, headers.indexOf('"', name + 6));
				fields.put(fieldName, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	/** The profile fields of a vCard (N, FN, ORG, TITLE, EMAIL, TEL, URL, PHOTO). */
	private static Map<String, String> vCard(String text) {
		Map<String, String> card = new LinkedHashMap<>();
		if (text == null) {
			return card;
		}
		String unfolded = text.replaceAll("\r?\n[ \t]", "");
		for (String line : unfolded.split("\r?\n")) {
			int colon = line.indexOf(':');
			if (colon <= 0) {
				continue;
			}
			String head = line.substring(0, colon);
			String name = head.split(";")[0].toUpperCase(Locale.ROOT);
			name = name.substring(name.lastIndexOf('.') + 1);
			String value = line.substring(colon + 1);
			if (name.equals("N")) {
				String[] parts = value.split("(?<!\\\\);", -1);
				put(card, "lastName", parts[0]);
				put(card, "firstName", parts.length > 1 ? parts[1] : null);
				put(card, "title", parts.length > 3 ? parts[3] : null);
			} else if (name.equals("FN")) {
				put(card, "fullName", value);
			} else if (name.equals("ORG")) {
				put(card, "organization", value.split("(?<!\\\\);")[0]);
			} else if (name.equals("TITLE")) {
				put(card, "position", value);
			} else if (name.equals("EMAIL")) {
				put(card, "email", value);
			} else if (name.equals("TEL")) {
				put(card, "tel", value.startsWith("tel:") ? value.substring(4) : value);
			} else if (name.equals("URL")) {
				put(card, "web", value);
			} else if (name.equals("PHOTO")) {
				int base64 = value.indexOf("base64,");
				put(card, "photo", base64 >= 0 ? value.substring(base64 + 7) : value);
			}
		}
		return card;
	}

	private static void put(Map<String, String> card, String key, String value) {
		if (value == null) {
			return;
		}
		value = value.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\").trim();
		if (!value.isEmpty() && !card.containsKey(key)) {
			card.put(key, value);
		}
	}
}
