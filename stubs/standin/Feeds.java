/*
 * Part of the stand-in for the guide's servers (see GuideServer): the RSS feeds that uicustom's
 * rssFeeds point at, which can't be had here. A feed is a folder feeds/<name>/ in the stand-in's
 * folder; each <item>.txt in it is one item (line 1 the title, line 2 the link or empty, the
 * rest the description; the file's time is the pubDate). An image <item>.png or <item>.jpg
 * beside it becomes the item's enclosure.
 *
 * GET /feeds/<name>: the folder's items as an RSS 2.0 document, newest first; 404 when there is
 *   no such folder.
 * GET /feeds/<name>/<file>: a file of the folder (the enclosure images).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

final class Feeds {

	private final File feeds;

	Feeds(File root) {
		feeds = new File(root, "feeds");
	}

	void register(HttpServer server) {
		GuideServer.route(server, "/feeds/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath().substring("/feeds/".length());
				if (path.indexOf('/') > 0) {
					GuideServer.serveFile(exchange, feeds, "/feeds/");
				} else {
					feed(exchange, path);
				}
			}
		});
	}

	private void feed(HttpExchange exchange, String name) throws IOException {
		File dir = new File(feeds, name);
		File[] files = dir.listFiles();
		if (name.isEmpty() || name.contains("..") || files == null) {
			GuideServer.sendText(exchange, 404, "no feed " + name);
			return;
		}
		List<File> items = new ArrayList<>();
		for (File f : files) {
			if (f.getName().endsWith(".txt")) {
				items.add(f);
			}
		}
		items.sort(new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/feeds/" + name;
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		rfc822.setTimeZone(TimeZone.getTimeZone("UTC"));

		StringBuilder rss = new StringBuilder();
		rss.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
		rss.append("<title>").append(escape(name)).append("</title>\n");
		rss.append("<link>").append(escape(base)).append("</link>\n");
		rss.append("<description>").append(escape(name)).append(" (").append(items.size()).append(" items)</description>\n");
		for (File item : items) {
			List<String> lines = new ArrayList<>(Arrays.asList(
					new String(Files.readAllBytes(item.toPath()), StandardCharsets.UTF_8).split("\r?\n", -1)));
			String title = lines.remove(0);
			String link = lines.isEmpty() ? "" : lines.remove(0);
			String description = String.join("\n", lines).trim();
			String stem = item.getName().substring(0, item.getName().length() - 4);
			rss.append("<item>\n");
			rss.append("<title>").append(escape(title)).append("</title>\n");
			if (!link.trim().isEmpty()) {
				rss.append("<link>").append(escape(link.trim())).append("</link>\n");
			}
			rss.append("<description>").append(escape(description)).append("</description>\n");
			rss.append("<pubDate>").append(rfc822.format(new Date(item.lastModified()))).append("</pubDate>\n");
			rss.append("<guid isPermaLink=\"false\">").append(escape(name + "/" + stem)).append("</guid>\n");
			for (String ext : new String[]{".png", ".jpg"}) {
				File image = new File(dir, stem + ext);
				if (image.isFile()) {
					rss.append("<enclosure url=\"").append(escape(base + "/" + image.getName())).append("\" length=\"")
							.append(image.length()).append("\" type=\"image/").append(ext.equals(".png") ? "png" : "jpeg").append("\"/>\n");
					break;
				}
			}
			rss.append("</item>\n");
		}
		rss.append("</channel>\n</rss>\n");
		GuideServer.send(exchange, 200, "application/rss+xml; charset=utf-8", rss.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
