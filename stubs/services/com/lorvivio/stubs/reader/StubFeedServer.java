package com.lorvivio.stubs.reader;

import com.lorvivio.stubs.web.StubWeb;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands for: the web sites whose RSS and Atom feeds the reader extension reads. Serves, on the loopback
 * server StubWeb (host feeds.example, paths under /reader/), the feeds a test or the start publishes here:
 * each request renders the feed's current entries as RSS 2.0 or Atom 1.0; unknown paths answer 404.
 */
public final class StubFeedServer implements HttpHandler {

	public static final String HOST = "feeds.example";
	public static final String PREFIX = "/reader/";

	/** One feed: its title, site link, format and entries (newest first as published). */
	public static final class Feed {
		public final String title;
		public final String link;
		public final boolean atom;
		public final List<Entry> entries = new ArrayList<Entry>();

		Feed(String title, String link, boolean atom) {
			this.title = title;
			this.link = link;
			this.atom = atom;
		}
	}

	public static final class Entry {
		public final String id, title, link, content;
		public final long time;
		public String enclosureUrl, enclosureType;

		Entry(String id, String title, String link, String content, long time) {
			this.id = id;
			this.title = title;
			this.link = link;
			this.content = content;
			this.time = time;
		}
	}

	private static final Map<String, Feed> feeds = new ConcurrentHashMap<String, Feed>();

	private StubFeedServer() {
	}

	/** Starts the loopback server (once) and routes the feed paths here. */
	public static void start() {
		StubWeb.start();
		StubWeb.route(HOST, PREFIX, new StubFeedServer());
	}

	public static void clear() {
		feeds.clear();
	}

	/** Publishes an empty feed at PREFIX + name and returns its URL. */
	public static String publish(String name, String title, boolean atom) {
		feeds.put(PREFIX + name, new Feed(title, "http://" + HOST + "/site/" + name, atom));
		return url(name);
	}

	public static String url(String name) {
		return "http://" + HOST + PREFIX + name;
	}

	/** Adds an entry (time in ms) to the feed published as name. */
	public static Entry addEntry(String name, String id, String title, String content, long time) {
		Feed feed = feeds.get(PREFIX + name);
		Entry e = new Entry(id, title, feed.link + "/" + id, content, time);
		synchronized (feed) {
			feed.entries.add(0, e);
		}
		return e;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Feed feed = feeds.get(exchange.getRequestURI().getPath());
		byte[] body;
		int status = 200;
		if (feed == null) {
			status = 404;
			body = "not found".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
		} else {
			synchronized (feed) {
				body = (feed.atom ? atom(feed) : rss(feed)).getBytes(StandardCharsets.UTF_8);
			}
			exchange.getResponseHeaders().set("Content-Type", feed.atom ? "application/atom+xml; charset=utf-8" : "application/rss+xml; charset=utf-8");
		}
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String rss(Feed feed) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>");
		// No channel description is written, though RSS 2.0 requires one beside title and link.
		b.append("<title>").append(esc(feed.title)).append("</title><link>").append(esc(feed.link)).append("</link>");
		for (Entry e : feed.entries) {
			b.append("<item><guid>").append(esc(e.id)).append("</guid><title>").append(esc(e.title)).append("</title>")
					.append("<link>").append(esc(e.link)).append("</link><description>").append(esc(e.content)).append("</description>")
					.append("<pubDate>").append(f.format(new Date(e.time))).append("</pubDate>");
			if (e.enclosureUrl != null) {
				// RSS 2.0 makes url, length and type all required on an enclosure, but no length
				// attribute is written here.
				b.append("<enclosure url=\"").append(esc(e.enclosureUrl)).append("\" type=\"").append(esc(e.enclosureType)).append("\"/>");
			}
			b.append("</item>");
		}
		return b.append("</channel></rss>").toString();
	}

	private static String atom(Feed feed) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		// No feed-level id or updated element is written, though RFC 4287 requires both on an Atom
		// feed, and neither the feed nor its entries carry an author.
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed xmlns=\"http://www.w3.org/2005/Atom\">");
		b.append("<title>").append(esc(feed.title)).append("</title><link href=\"").append(esc(feed.link)).append("\"/>");
		for (Entry e : feed.entries) {
			b.append("<entry><id>").append(esc(e.id)).append("</id><title>").append(esc(e.title)).append("</title>")
					.append("<link href=\"").append(esc(e.link)).append("\"/><content type=\"html\">").append(esc(e.content)).append("</content>")
					.append("<updated>").append(f.format(new Date(e.time))).append("</updated></entry>");
		}
		return b.append("</feed>").toString();
	}
}
