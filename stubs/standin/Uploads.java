/*
 * Part of the stand-in for the guide's servers (see GuideServer): the crash-report / feedback
 * upload and the review upload, which can't be had here. Both keep what is posted in the
 * stand-in's folder and answer 200.
 *
 * POST /crash?name=<file name>  (crashreport_url, $(NAME) filled in by the app): the body is kept
 *   as reports/<name>; a name already taken gets .1, .2 ... appended.
 * POST /reviews  (review_url): a JSON array of {EventId, Time, Questions{Q1_Stars...}, Feedback?};
 *   each review is appended as one line to reviews/<EventId>.jsonl.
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
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

final class Uploads {

	private final File reports;
	private final File reviews;

	Uploads(File root) {
		reports = new File(root, "reports");
		reviews = new File(root, "reviews");
	}

	void register(HttpServer server) {
		GuideServer.route(server, "/crash", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				crash(exchange);
			}
		});
		GuideServer.route(server, "/reviews", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				reviews(exchange);
			}
		});
	}

	private void crash(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			GuideServer.sendText(exchange, 405, "POST a report");
			return;
		}
		String name = GuideServer.query(exchange.getRequestURI().getRawQuery()).get("name");
		name = safeName(name == null || name.isEmpty() ? "report" : name);
		byte[] body = GuideServer.body(exchange);
		reports.mkdirs();
		File file = new File(reports, name);
		for (int n = 1; file.exists(); n++) {
			file = new File(reports, name + "." + n);
		}
		Files.write(file.toPath(), body);
		GuideServer.sendText(exchange, 200, "kept " + body.length + " bytes as reports/" + file.getName());
	}

	private void reviews(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			GuideServer.sendText(exchange, 405, "POST reviews");
			return;
		}
		List<Object> posted = Json.array(Json.parse(new String(GuideServer.body(exchange), StandardCharsets.UTF_8)));
		if (posted == null) {
			GuideServer.sendText(exchange, 400, "a JSON array of reviews expected");
			return;
		}
		reviews.mkdirs();
		for (Object item : posted) {
			Map<String, Object> review = Json.object(item);
			String eventId = Json.string(review, "EventId");
			if (eventId == null || review.get("Questions") == null) {
				GuideServer.sendText(exchange, 400, "a review needs EventId and Questions");
				return;
			}
		}
		for (Object item : posted) {
			File file = new File(reviews, safeName(Json.string(Json.object(item), "EventId")) + ".jsonl");
			OutputStream out = new FileOutputStream(file, true);
			out.write((Json.write(item) + "\n").getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		GuideServer.sendText(exchange, 200, "kept " + posted.size() + " reviews");
	}

	static String safeName(String name) {
		return name.replaceAll("[^A-Za-z0-9._@-]", "_").replaceAll("^\\.+", "_");
	}
}
