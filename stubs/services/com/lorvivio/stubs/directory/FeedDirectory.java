/*
 * start() registers one Handler per service, numbered 0 for feedly, 1 for iTunes and 2 for
 * gpodder, and all of them read the shared entries list under its lock; the failing flag is
 * checked first on every request. Searches take entries in insertion order, keep either feeds or
 * podcasts, and stop adding once the limit is reached.
 */
package com.lorvivio.stubs.directory;

import com.lorvivio.stubs.article.Forms;
import com.lorvivio.stubs.web.StubWeb;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands for: the feed search (feedly.com /v3/search/feeds), the podcast search (itunes.apple.com /search) and
 * the podcast directory (gpodder.net /api/2/tags, /api/2/tag, /search.json) that the subscribe screens call.
 * One catalogue of feeds and podcasts, filled by the test; each request searches it by the words it carries
 * (title words and tags) and answers in the JSON form of that service. setFailing(true) makes all three
 * answer HTTP 500.
 */
public final class FeedDirectory {

	/** A feed or podcast of the catalogue. */
	public static final class Entry {
		public final String			title;
		public final String			url;
		public final String			image;
		public final boolean		podcast;
		public final List<String>	tags;

		Entry(String title, String url, String image, boolean podcast, String... tags) {
			this.title = title;
			this.url = url;
			this.image = image;
			this.podcast = podcast;
			this.tags = Arrays.asList(tags);
		}

		/**
		 * A word matches only a whole title word or an equal tag, ignoring case; for example
		 * "news" matches "Daily News" but not "Newsroom".
		 */
		boolean matches(String word) {
			String w = word.toLowerCase(Locale.ROOT).trim();
			if (w.length() == 0)
				return false;
			if (tags.contains(w))
				return true;
			for (String t : title.toLowerCase(Locale.ROOT).split("\\W+"))
				if (t.equals(w))
					return true;
			return false;
		}
	}

	private static final List<Entry>	entries	= new ArrayList<Entry>();
	private static volatile boolean		failing;

	private FeedDirectory() {
	}

	/** Starts the web server and routes the three services' hosts here; empties the catalogue. */
	public static void start() {
		StubWeb.start();
		synchronized (entries) {
			entries.clear();
		}
		failing = false;
		StubWeb.route("feedly.com", "/v3/search/feeds", new Handler(0));
		StubWeb.route("itunes.apple.com", "/search", new Handler(1));
		StubWeb.route("gpodder.net", "/", new Handler(2));
	}

	public static void addFeed(String title, String url, String... tags) {
		synchronized (entries) {
			entries.add(new Entry(title, url, null, false, tags));
		}
	}

	public static void addPodcast(String title, String url, String image, String... tags) {
		synchronized (entries) {
			entries.add(new Entry(title, url, image, true, tags));
		}
	}

	public static void setFailing(boolean value) {
		failing = value;
	}

	private static List<Entry> search(boolean podcast, String word, String tag, int limit) {
		List<Entry> found = new ArrayList<Entry>();
		synchronized (entries) {
			for (Entry e : entries) {
				if (e.podcast != podcast || found.size() >= limit)
					continue;
				if (tag != null ? e.tags.contains(tag) : e.matches(word))
					found.add(e);
			}
		}
		return found;
	}

	private static final class Handler implements HttpHandler {
		private final int	service;

		Handler(int service) {
			this.service = service;
		}

		@Override
		public void handle(HttpExchange ex) throws IOException {
			try {
				answer(ex);
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private void answer(HttpExchange ex) throws IOException, JSONException {
			if (failing) {
				StubWeb.send(ex, 500, "service unavailable");
				return;
			}
			Map<String, String> q = Forms.parse(ex.getRequestURI().getRawQuery());
			String path = ex.getRequestURI().getPath();
			Object answer;
			if (service == 0) {
				// q=#word (the bundle title), n=count
				String word = q.getOrDefault("q", "").replaceFirst("^#", "");
				JSONArray results = new JSONArray();
				for (Entry e : search(false, word, null, intOf(q.get("n"), 20)))
					results.put(new JSONObject().put("feedId", "feed/" + e.url).put("title", e.title).put("website",
							e.url));
				answer = new JSONObject().put("results", results).put("hint", word);
			} else if (service == 1) {
				// term=words, media=podcast
				List<Entry> found = new ArrayList<Entry>();
				// Each space-separated term is searched on its own and the results are merged
				// without duplicates, so the limit applies per term: with limit 2 and two terms,
				// up to four podcasts come back.
				for (String word : q.getOrDefault("term", "").split("\\s+"))
					for (Entry e : search(true, word, null, intOf(q.get("limit"), 50)))
						if (!found.contains(e))
							found.add(e);
				JSONArray results = new JSONArray();
				for (Entry e : found) {
					JSONObject jo = new JSONObject().put("kind", "podcast").put("collectionName", e.title)
							.put("feedUrl", e.url);
					if (e.image != null)
						jo.put("artworkUrl100", e.image);
					results.put(jo);
				}
				answer = new JSONObject().put("resultCount", results.length()).put("results", results);
			} else if (path.startsWith("/api/2/tags/")) {
				// the most used tags: [{title, tag, usage}]
				int count = intOf(path.substring("/api/2/tags/".length()).replace(".json", ""), 10);
				Map<String, Integer> usage = new LinkedHashMap<String, Integer>();
				synchronized (entries) {
					for (Entry e : entries)
						if (e.podcast)
							for (String t : e.tags)
								usage.put(t, usage.getOrDefault(t, 0) + 1);
				}
				List<Map.Entry<String, Integer>> sorted = new ArrayList<Map.Entry<String, Integer>>(usage.entrySet());
				sorted.sort((a, b) -> b.getValue() - a.getValue());
				JSONArray tags = new JSONArray();
				for (Map.Entry<String, Integer> t : sorted.subList(0, Math.min(count, sorted.size())))
					tags.put(new JSONObject().put("title", Character.toUpperCase(t.getKey().charAt(0))
							+ t.getKey().substring(1)).put("tag", t.getKey()).put("usage", t.getValue()));
				answer = tags;
			} else if (path.startsWith("/api/2/tag/")) {
				// /api/2/tag/<tag>/<count>.json
				String[] parts = path.substring("/api/2/tag/".length()).split("/");
				answer = podcasts(search(true, null, Forms.decode(parts[0]), intOf(parts[1].replace(".json", ""), 10)));
			} else if (path.equals("/search.json")) {
				answer = podcasts(search(true, q.getOrDefault("q", ""), null, Integer.MAX_VALUE));
			} else {
				StubWeb.send(ex, 404, "not found");
				return;
			}
			StubWeb.send(ex, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static JSONArray podcasts(List<Entry> found) throws JSONException {
		JSONArray ja = new JSONArray();
		for (Entry e : found)
			ja.put(new JSONObject().put("url", e.url).put("title", e.title).put("logo_url",
					e.image == null ? JSONObject.NULL : e.image).put("description", "").put("subscribers", 0));
		return ja;
	}

	private static int intOf(String s, int dflt) {
		try {
			return Integer.parseInt(s);
		} catch (RuntimeException e) {
			return dflt;
		}
	}
}
