/*
 * Stand-in for the guide's servers, which can't be had here: one small HTTP server on this
 * machine. It answers the content-update check from the packs it holds and serves those packs.
 * The shipped urlconfig.plist points the app at it (127.0.0.1:8765).
 *
 * Packs are plain zip files in its folder, named <package>_<version>.zip (package data, pics or
 * web, version a number). Files under files/ are served as they are (resource downloads and
 * remote images). The other servers live beside it: Uploads (crash reports, feedback, reviews),
 * FavouriteSync (favourites sync, credential and OAuth variants), Matchmaking and Feeds (RSS).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class GuideServer {

	public static final int PORT = 8765;
	private static final String[] PACKAGES = {"data", "pics", "web"};

	private final File root;
	private HttpServer server;

	public GuideServer(File root) {
		this.root = root;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File root = new File(args.length > 1 ? args[1] : ".");
		new GuideServer(root).start(port);
		System.out.println("guide server on port " + port + ", packs in " + root.getAbsolutePath());
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/check", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				check(exchange);
			}
		});
		server.createContext("/packs/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				download(exchange);
			}
		});
		route(server, "/files/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serveFile(exchange, new File(root, "files"), "/files/");
			}
		});
		new Uploads(root).register(server);
		new FavouriteSync(root).register(server);
		new Matchmaking(root).register(server);
		new Feeds(root).register(server);
		server.start();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** The newest version of a package that the folder holds, or -1. */
	long newestVersion(String pack) {
		long newest = -1;
		File[] files = root.listFiles();
		if (files != null) {
			for (File f : files) {
				String name = f.getName();
				if (name.startsWith(pack + "_") && name.endsWith(".zip")) {
					try {
						newest = Math.max(newest, Long.parseLong(name.substring(pack.length() + 1, name.length() - 4)));
					} catch (NumberFormatException e) {
						// not a pack
					}
				}
			}
		}
		return newest;
	}

	/** GET /check?data=&pics=&web=: the packs newer than the versions sent, 404 when none is. */
	private void check(HttpExchange exchange) throws IOException {
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		StringBuilder list = new StringBuilder();
		StringBuilder text = new StringBuilder();
		for (String pack : PACKAGES) {
			long installed = parse(query.get(pack));
			long newest = newestVersion(pack);
			if (newest > installed) {
				File zip = new File(root, pack + "_" + newest + ".zip");
				if (list.length() > 0) {
					list.append(',');
					text.append(", ");
				}
				list.append("{\"package\":\"").append(pack).append("\",\"version\":\"").append(newest)
						.append("\",\"size\":").append(zip.length()).append('}');
				text.append(pack).append(' ').append(newest);
			}
		}
		if (list.length() == 0) {
			// a body, or the app's HttpHelper finds no error stream to read
			sendText(exchange, 404, "no newer pack");
		} else {
			String body = "{\"text\":\"New content is available (" + text + "). Load it now?\",\"packagelist\":[" + list + "]}";
			send(exchange, 200, "application/json", body.getBytes("UTF-8"));
		}
	}

	/** GET /packs/<app>/<version>/<app>_<package>_<current>_<version>.zip */
	private void download(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		String[] parts = name.endsWith(".zip") ? name.substring(0, name.length() - 4).split("_") : new String[0];
		File zip = parts.length >= 4 ? new File(root, parts[parts.length - 3] + "_" + parts[parts.length - 1] + ".zip") : null;
		if (zip == null || !zip.isFile()) {
			sendText(exchange, 404, "no pack " + name);
		} else {
			send(exchange, 200, "application/zip", Files.readAllBytes(zip.toPath()));
		}
	}

	/** GET <prefix><path>: the file at that path under dir (the query is ignored), 404 when none is. */
	static void serveFile(HttpExchange exchange, File dir, String prefix) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(prefix.length());
		File file = new File(dir, path);
		if (path.isEmpty() || path.contains("..") || !file.isFile()) {
			send(exchange, 404, "text/plain", ("no file " + path).getBytes("UTF-8"));
		} else {
			String type = Files.probeContentType(file.toPath());
			send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
		}
	}

	/**
	 * Adds a context whose handler answers 400 with the message when what it was sent can't be
	 * read (bad JSON, a missing field).
	 */
	static void route(HttpServer server, String path, final HttpHandler handler) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					handler.handle(exchange);
				} catch (RuntimeException e) {
					send(exchange, 400, "text/plain", String.valueOf(e).getBytes("UTF-8"));
				}
			}
		});
	}

	static byte[] body(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	static void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
		send(exchange, status, "application/json", Json.write(value).getBytes("UTF-8"));
	}

	static void sendText(HttpExchange exchange, int status, String text) throws IOException {
		send(exchange, status, "text/plain; charset=utf-8", text.getBytes("UTF-8"));
	}

	private static long parse(String version) {
		try {
			return version == null ? 0 : Long.parseLong(version);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static Map<String, String> query(String raw) throws IOException {
		Map<String, String> result = new LinkedHashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return result;
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
