package com.lorvivio.stubs.news;

import com.lorvivio.stubs.article.Forms;
import com.lorvivio.stubs.web.StubWeb;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stands for: the news RSS service at news.google.com/news?output=rss (parameters ned = region, topic = topic
 * code, q = search words, num = item count) that the news sync fetches. A test puts stories under a region
 * and topic; a request answers an RSS 2.0 channel with the stories of its region and topic, or, with q,
 * the stories of its region whose title or summary hold every word of q ('+' or spaces between words),
 * newest put first, at most num. Each story's guid is "tag:news.google.com,2005:cluster=<id>", its title
 * "Headline - Source" and its link wrapped in a news.google.com/news/url redirect, as the service sends them.
 * Every request is logged (requests()).
 */
public final class NewsRss {

	public static final String	HOST	= "news.google.com";

	private static final class Story {
		final String	region, topic, cluster, headline, source, link, summary;
		final long		published;

		Story(String region, String topic, String cluster, String headline, String source, String link, String summary) {
			this.region = region;
			this.topic = topic;
			this.cluster = cluster;
			this.headline = headline;
			this.source = source;
			this.link = link;
			this.summary = summary;
			this.published = System.currentTimeMillis();
		}

		boolean hasWords(String query) {
			String text = (headline + " " + summary).toLowerCase(Locale.ROOT);
			for (String w : query.toLowerCase(Locale.ROOT).split("[\\s+]+"))
				if (w.length() > 0 && !text.contains(w))
					return false;
			return true;
		}
	}

	private static final List<Story>		stories		= new ArrayList<Story>();
	private static final List<Map<String, String>>	requests	= new ArrayList<Map<String, String>>();

	private NewsRss() {
	}

	/** Starts the web server and routes news.google.com/news here, with no stories and no requests logged. */
	public static void start() {
		synchronized (stories) {
			stories.clear();
			requests.clear();
		}
		StubWeb.start();
		StubWeb.route(HOST, "/news", NewsRss::answer);
	}

	/** Puts a story on the front of region/topic (e.g. "us", "h"); cluster is its id, link its article URL. */
	public static void put(String region, String topic, String cluster, String headline, String source, String link,
			String summary) {
		synchronized (stories) {
			stories.add(0, new Story(region, topic, cluster, headline, source, link, summary));
		}
	}

	/** The query parameters of each request so far, oldest first. */
	public static List<Map<String, String>> requests() {
		synchronized (stories) {
			return new ArrayList<Map<String, String>>(requests);
		}
	}

	private static void answer(HttpExchange ex) throws IOException {
		Map<String, String> q = Forms.parse(ex.getRequestURI().getRawQuery());
		if (!"/news".equals(ex.getRequestURI().getPath()) || !"rss".equals(q.get("output"))) {
			StubWeb.send(ex, 404, "Not Found");
			return;
		}
		int num = 10;
		try {
			num = Integer.parseInt(q.get("num"));
		} catch (RuntimeException e) {
			// the service's default count
		}
		String region = q.get("ned"), topic = q.get("topic"), words = q.get("q");
		SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		date.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>");
		rss.append("<title>").append(xml(words != null ? words : String.valueOf(topic))).append(" - News</title>");
		// The channel gets a title and a link but no description, which RSS 2.0 lists as a
		// required channel element.
		rss.append("<link>https://news.google.com/news</link>");
		synchronized (stories) {
			requests.add(q);
			for (Story s : stories) {
				if (num <= 0)
					break;
				if (!s.region.equals(region) || (words != null ? !s.hasWords(words) : !s.topic.equals(topic)))
					continue;
				num--;
				rss.append("<item><title>").append(xml(s.headline + " - " + s.source)).append("</title>");
				rss.append("<link>").append(xml("http://news.google.com/news/url?sa=t&fd=R&url=" + s.link)).append("</link>");
				rss.append("<guid isPermaLink=\"false\">tag:news.google.com,2005:cluster=").append(xml(s.cluster)).append("</guid>");
				rss.append("<category>").append(xml(s.topic)).append("</category>");
				rss.append("<pubDate>").append(date.format(new Date(s.published))).append("</pubDate>");
				rss.append("<description>").append(xml("<p>" + s.summary + "</p>")).append("</description></item>");
			}
		}
		rss.append("</channel></rss>");
		StubWeb.send(ex, 200, "application/rss+xml; charset=UTF-8", rss.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
