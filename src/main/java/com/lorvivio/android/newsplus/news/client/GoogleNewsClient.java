/*
 * Fetches Google News RSS for a topic or search and streams it through a SAX handler that turns
 * each `<item>` into an `Item`. `handleItemList` builds the URL in `readStreamContents`, opens it
 * with OkHttp in `doGetInputStream`, and parses it with `XmlItemListHandler`. That handler passes
 * items to the caller's `ItemListHandler` in batches: each time the list size reaches a multiple
 * of 100, and once more at the end of each channel. Along the way it strips the source name from
 * titles, unwraps redirect links, takes the first image and rewrites the summary HTML into
 * div-based markup.
 */
package com.lorvivio.android.newsplus.news.client;

import android.content.Context;

import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.provider.Item;
import com.lorvivio.android.reader.api.ReaderException;
import com.lorvivio.android.util.HtmlUtils;
import com.lorvivio.android.util.UrlUtils;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

public class GoogleNewsClient extends NewsClient {

	public static final String		TAG					= "GoogleNewsClient";
	public static final String		URL_NEWS_BASE		= "https://news.google.com/news";
	public static final String		URL_NEWS_RSS_		= URL_NEWS_BASE + "?output=rss";
	public static final String		URL_NEWS_FEEDS		= URL_NEWS_BASE + "/feeds?output=rss";
	public static final String		URL_API_FEED_PARSER	= "http://www.google.com/uds/Gfeeds?callback=parser&context=0&num=100&hl=en&output=json&v=1.0&nocache=0&q=";

	/**
	 * Built once in the constructor and reused by every `handleItemList` call on this instance.
	 */
	private SAXParser				parser;

	public GoogleNewsClient(Context context) {
		super(context);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace processing is off, so the handler matches raw `qName` values such as
			// "item" and "pubDate". Any setup failure is rethrown as an unchecked
			// `UnexpectedException`.
			factory.setNamespaceAware(false);
			try {
				factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
			} catch (SAXNotRecognizedException se) {
				throw new ReaderException.UnexpectedException(se);
			} catch (SAXNotSupportedException se) {
				throw new ReaderException.UnexpectedException(se);
			}
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException pe) {
			throw new ReaderException.UnexpectedException(pe);
		} catch (SAXException pe) {
			throw new ReaderException.UnexpectedException(pe);
		}
	}

	@Override
	public InputStream doGetInputStream(String url) throws IOException, ReaderException {
		Request.Builder builder = new Request.Builder().url(url);
		// Runs synchronously on the calling thread. A non-success response has its body closed and
		// becomes a `ReaderException` that names the status and URL.
		Response res = client.newCall(builder.build()).execute();

		if (!res.isSuccessful()) {
			int resStatus = res.code();
			if (resStatus != 200) {
				res.body().close();
				throw new ReaderException("Invalid http status " + resStatus + ": " + url);
			}
		}

		ResponseBody resBody = res.body();
		if (resBody == null)
			throw new ReaderException("null response body");

		InputStream in = resBody.byteStream();
		// The returned stream owns the response body; the caller must close it, which
		// `handleItemList` does in its finally block.
		return new FilterInputStream(in) {
			@Override
			public void close() throws IOException {
				super.close();
			}
		};
	}

	/**
	 * Decodes only &amp;, &#39; and &quot;. Null gives "".
	 */
	public static String unEscapeEntities(String text) {
		if (text == null)
			return "";
		// TODO Find a better way to do this.
		return text.replace("&amp;", "&").replace("&#39;", "'").replace("&quot;", "\"");
	}

	/**
	 * A stop request or an error from `handler.items` ends the parse as a `SAXException`, which is
	 * reported here as a `ReaderException`. The reader is closed on every path.
	 */
	public void handleItemList(NewsClient.ItemListHandler handler, long updateTime) throws IOException, ReaderException {

		Reader in = readStreamContents(handler);
		try {
			XmlItemListHandler xmlHandler = new XmlItemListHandler(handler);
			parser.parse(new InputSource(in), xmlHandler);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new ReaderException("xml parse error", e);
		} finally {
			in.close();
		}
	}

	public Reader readStreamContents(NewsClient.ItemListHandler handler) throws IOException, ReaderException {
		StringBuilder buff = new StringBuilder(URL_NEWS_RSS_.length() + 128);
		String topic = handler.getTopic();
		// A leading "#" marks a search. For example, "#mars rover" becomes `&q=` with "mars rover"
		// URL-encoded. Any other topic is sent as `&topic=`. Both forms add region, language,
		// `cf=all` and `num=30`.
		if (topic.startsWith("#")) {
			String query = topic.substring(1);
			buff.append(URL_NEWS_RSS_);
			buff.append("&ned=").append(handler.getRegion());
			buff.append("&hl=").append(handler.getLanguage());
			buff.append("&q=").append(UrlUtils.encode(query));
			buff.append("&cf=all");
			buff.append("&num=30");
		} else {
			buff.append(URL_NEWS_RSS_);
			buff.append("&ned=").append(handler.getRegion());
			buff.append("&topic=").append(handler.getTopic());
			buff.append("&hl=").append(handler.getLanguage());
			buff.append("&cf=all");
			buff.append("&num=30");
		}
		return doGetReader(buff.toString());
	}

	/**
	 * Builds one `Item` at a time in `entry`. Text is collected only inside the five fields it
	 * reads, and every other element, with everything nested in it, is skipped by a depth counter.
	 */
	private class XmlItemListHandler extends DefaultHandler {

		private NewsClient.ItemListHandler	handler;
		private List<Item>		itemList			= new ArrayList<Item>();
		private Item				entry;
		private SimpleDateFormat			dateFormat;
		private StringBuilder				charsAccumulator;

		public XmlItemListHandler(NewsClient.ItemListHandler handler) {
			this.handler = handler;
			// The format is fixed to GMT and `Locale.US`, so English day and month names parse on
			// any device locale.
			dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US); // Fri, 08 Jan 2010 16:32:52 -0000
			dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
		}

		// external entities are never loaded
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			return new InputSource(new StringReader(""));
		}

		public long parseDate(String text) {
			try {
				if (text.endsWith("GMT")) {
					// append missing offset of "+00:00" to fix RFCs
					text += "+00:00";
				}
				return dateFormat.parse(text).getTime() / 1000;
			} catch (Exception e) {
				// A bad date discards the current entry and stops the whole parse.
				entry = null;
				e.printStackTrace();
				throw new ReaderException.UnexpectedException("Error parsing date", e);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text is kept only while a field has been opened; everywhere else it is dropped.
			if (charsAccumulator != null) {
				charsAccumulator.append(ch, start, length);
			}
		}

		/**
		 * The depth of skipped elements. While it is above zero, every start adds one and every
		 * end removes one, so a skipped subtree is consumed exactly.
		 */
		private int	ignoredLevel;

		private void ignoredElementStart() {
			ignoredLevel++;
		}

		private boolean ignoredElementEnd() {
			if (ignoredLevel == 0) {
				return false;
			} else {
				ignoredLevel--;
				return true;
			}
		}

		@Override
		public void startElement(String uri, String name, String qName, Attributes attrs) throws SAXException {
			// Checked at every element start, so a stop takes effect at the next tag.
			if (handler.requestStop()) {
				throw new SAXException();
			}
			if (ignoredLevel > 0) {
				ignoredElementStart();
				return;
			}
			if (entry == null) {
				// not in item
				if (qName.equals("item")) {
					// A new item begins, and later starts are read as its fields.
					entry = new Item();
				} else if (qName.equals("rss")) {
					// element; ignore it, it is the wrapper element, so support searches from root element too
					return;
				} else if (qName.equals("channel")) {
					// accept
					itemList.clear();
				} else {
					ignoredElementStart();
				}
			} else {
				// in item
				if (qName.equals("guid") || qName.equals("pubDate")) {
					charsAccumulator = new StringBuilder();
				} else if (qName.equals("link")) {
					charsAccumulator = new StringBuilder();
				} else if (qName.equals("title")) {
					charsAccumulator = new StringBuilder();
				} else if (qName.equals("summary") || qName.equals("description")) {
					charsAccumulator = new StringBuilder();
				} else {
					ignoredElementStart();
				}
			}
		}

		@Override
		public void endElement(String uri, String name, String qName) throws SAXException {
			// The end of a skipped element is consumed here before any field handling.
			if (ignoredElementEnd()) {
				return;
			}
			String text = null;
			if (charsAccumulator != null) {
				text = charsAccumulator.toString();
			}
			// Reset on every handled end, so text never carries over from one field into the next.
			charsAccumulator = null;
			if (entry == null) {
				// not in entry
				if (qName.equals("channel")) {
					try {
						// The end of a channel flushes the remaining items. An error from the
						// handler ends the parse, and handleItemList reports it.
						handler.items(itemList);
					} catch (ReaderException re) {
						throw new SAXException(re);
					}
					itemList.clear();
				}
			} else {
				// in entry
				if (qName.equals("guid")) {
					entry.uid = NewsHelper.stripItemUId(text);
				} else if (qName.equals("link")) {
					entry.link = unEscapeEntities(text);
					// Removes the redirect prefix up to its first "url=", leaving only the target
					// URL.
					entry.link = entry.link.replaceAll("http://news.google.com/news/url.*?url=", "");

				} else if (qName.equals("title")) {
					entry.title = HtmlUtils.stripTags(unEscapeEntities(text));

				} else if (qName.equals("pubDate")) {
					entry.publishedTime = parseDate(text);

				} else if (qName.equals("summary") || qName.equals("description")) {
					entry.content = unEscapeEntities(text);

				} else if (qName.equals("item")) {
					// remove provider (ie: The Economic Times) in the title
					if (entry.uid.length() > 0) {

						// The last " - " splits off the source. For example, "Rover lands - The
						// Economic Times" gives sharer "The Economic Times" and title "Rover
						// lands". A title that begins with " - " (pos 0) is kept whole.
						int pos = entry.title.lastIndexOf(" - ");
						if (pos > 0) {
							entry.sharer = entry.title.substring(pos + " - ".length());
							entry.title = entry.title.substring(0, pos);
						}

						if (entry.image == null) {
							// Content with no `<img>`, or no content at all, ends in the empty
							// catch and leaves the item without an image. A protocol-relative
							// `src` gets "http:" in front.
							try {
								String media = extractImageSrc(entry.content);
								if (media.startsWith("//")) {
									media = "http:" + media;
								}
								entry.addImage(media, "image/png");
							} catch (Exception e1) {
							}
						}

						// update content (remove extra tables/divs)
						pos = entry.content.indexOf("<div class=\"lh\">");
						// Only content that has the "lh" div, past position 0, is rewritten. The
						// order matters: the first small font becomes the summary before the rest
						// become "alternative", and "</nobr></font>" is removed before the
						// remaining "</font>" become "</div>".
						if (pos > 0) {
							entry.content = entry.content.substring(pos);
							entry.content = entry.content.replaceAll("(</td>)|(</tr>)|(</table>)", "");
							entry.content = entry.content.replaceFirst("<a.*</font></b></font><br>", "");
							entry.content = entry.content.replaceFirst("<font size=\"-1\">", "<div class=\"summary\">").replaceFirst("</font><br />", "</div>");
							entry.content = entry.content.replaceAll("<font size=\"-1\">", "<div class=\"alternative\">");
							entry.content = entry.content.replaceAll("<font class=\"p\" size=\"-1\">", "<div class=\"more\">");
							entry.content = entry.content.replaceAll("<font size=\"-1\" class=\"p\">", "<div class=\"alternative-short\">");
							entry.content = entry.content.replaceAll("</nobr></font>", "");
							entry.content = entry.content.replaceAll("</font>", "</div>");

							entry.content = entry.content.replaceAll("(<br />)|(<nobr>)|(</nobr>)|(<b>)|(</b>)", "");
							entry.content = entry.content.replaceAll("(<font.*?>)|(</font>)", "");

							// take url instead of news url
							entry.content = entry.content.replaceAll("http://news.google.com/news/url.*?url=", "");
						}

						// The fetch time is stored in seconds, the same unit as `publishedTime`.
						entry.updatedTime = System.currentTimeMillis() / 1000;

						itemList.add(entry);
					}
					// Flushes when the size is a multiple of 100, e.g. right after the 100th item
					// is added. A skipped item that ends while the list is empty also hits this
					// test, so the handler then gets an empty list.
					if (itemList.size() % 100 == 0) {
						try {
							handler.items(itemList);
						} catch (ReaderException re) {
							throw new SAXException(re);
						}
						itemList.clear();
					}
					entry = null;
				}
			}
		}

	}

	public String extractImageSrc(String htmlCode) {
		// Returns the `src` of the first `img` tag, matching case-insensitively and in either
		// quote style. Returns null if there is none.
		Pattern IMG_URL_PATTERN = Pattern.compile("<img [^>]*?src=[\"\'](.*?)[\"\']", Pattern.CASE_INSENSITIVE);
		Matcher matcher = IMG_URL_PATTERN.matcher(htmlCode);
		boolean match = matcher.find();
		if (match) {
			String imgSrc = matcher.group(1);
			return imgSrc;
		}
		return null;
	}
}
