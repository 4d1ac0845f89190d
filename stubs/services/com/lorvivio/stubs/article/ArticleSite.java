package com.lorvivio.stubs.article;

import com.lorvivio.stubs.web.StubWeb;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands for: the web sites articles link to (host articles.example on StubWeb). Serves the pages a
 * test puts in, as plain HTML with title, author and article body; unknown paths give 404.
 */
public final class ArticleSite {
	public static final String HOST = "articles.example";

	/** A page: title, author and body (HTML) */
	public static final class Page {
		public final String title, author, body;

		Page(String title, String author, String body) {
			this.title = title;
			this.author = author;
			this.body = body;
		}

		String html() {
			return "<html><head><title>" + title + "</title><meta name=\"author\" content=\"" + author + "\"></head><body><h1>"
					+ title + "</h1><article>" + body + "</article></body></html>";
		}
	}

	private static final Map<String, Page> pages = new ConcurrentHashMap<String, Page>();

	private ArticleSite() {
	}

	/** Serves the site (again) from this copy of the class, with no pages. */
	public static void start() {
		pages.clear();
		StubWeb.start();
		StubWeb.route(HOST, "/", ex -> {
			Page p = pages.get(ex.getRequestURI().getPath());
			if (p == null) {
				StubWeb.send(ex, 404, "Not Found");
			} else {
				StubWeb.send(ex, 200, "text/html; charset=UTF-8", p.html().getBytes(StandardCharsets.UTF_8));
			}
		});
	}

	/** Puts a page under path and returns its http URL. */
	public static String put(String path, String title, String author, String body) {
		pages.put(path, new Page(title, author, body));
		return "http://" + HOST + path;
	}

	/** The page of a URL on this site, or null. */
	public static Page page(String url) {
		String prefix = "http://" + HOST;
		if (url == null || !url.startsWith(prefix))
			return null;
		return pages.get(url.substring(prefix.length()));
	}
}
