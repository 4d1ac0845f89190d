package com.lorvivio.stubs.reader;

import com.lorvivio.android.reader.api.provider.IItem;
import com.lorvivio.android.reader.api.provider.ISubscription;
import com.lorvivio.android.reader.api.provider.ITag;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands for: the account data of the reader extension app (its server side). Keeps the account's
 * subscriptions, folders, labels and items; items come from the subscribed RSS/Atom feeds, fetched over
 * HTTP when the app asks for the items of a feed, of its folder or of all. Every edit the app sends is
 * applied here.
 */
public final class StubReaderStore {

	public static final String STARRED = "user/-/state/com.google/starred";
	public static final String LABEL_PREFIX = "user/-/label/";

	static final class Sub {
		String uid, title, url, htmlUrl;
		final Set<String> folders = new LinkedHashSet<String>();
	}

	static final class Tag {
		String uid, label;
		int type;
	}

	static final class Entry {
		String uid, subUid, title, link, content, author, audio, video;
		long updated;
		boolean read, starred, keepUnread;
		final Set<String> labels = new LinkedHashSet<String>();
	}

	static final Map<String, Sub> subs = new LinkedHashMap<String, Sub>();
	static final Map<String, Tag> tags = new LinkedHashMap<String, Tag>();
	static final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
	/** Uids of the items the app deleted; their feeds' later fetches leave them out. */
	static final Set<String> deleted = new LinkedHashSet<String>();
	static String account;
	/** While set, every call fails as a binder call to a dead process does. */
	public static volatile boolean dead;

	private StubReaderStore() {
	}

	public static synchronized void reset() {
		subs.clear();
		tags.clear();
		entries.clear();
		deleted.clear();
		account = null;
		dead = false;
		Tag starred = new Tag();
		starred.uid = STARRED;
		starred.label = "starred";
		starred.type = 1;
		tags.put(STARRED, starred);
	}

	public static synchronized String getAccount() {
		return account;
	}

	static synchronized void login(String name) {
		account = name;
	}

	/** Logging out forgets the account and everything it held. */
	static synchronized void logout() {
		reset();
	}

	/** Subscribes the account to the feed at url (title from the feed when null); returns its uid. */
	public static synchronized String subscribe(String url, String title, String... folders) {
		String uid = "feed/" + url;
		Sub sub = subs.get(uid);
		if (sub == null) {
			sub = new Sub();
			sub.uid = uid;
			sub.url = url;
			subs.put(uid, sub);
		}
		if (title != null) sub.title = title;
		for (String folder : folders) {
			addFolder(sub, folder);
		}
		if (sub.title == null) fetch(sub);
		return uid;
	}

	static Tag tag(String uid, int type) {
		Tag tag = tags.get(uid);
		if (tag == null) {
			tag = new Tag();
			tag.uid = uid;
			tag.label = uid.startsWith(LABEL_PREFIX) ? uid.substring(LABEL_PREFIX.length()) : uid;
			tag.type = type;
			tags.put(uid, tag);
		}
		return tag;
	}

	static void addFolder(Sub sub, String folderUid) {
		tag(folderUid, 11);
		sub.folders.add(folderUid);
	}

	public static synchronized Set<String> getFolders(String subUid) {
		return new LinkedHashSet<String>(subs.get(subUid).folders);
	}

	public static synchronized String getTitle(String subUid) {
		return subs.get(subUid).title;
	}

	public static synchronized String getTagLabel(String tagUid) {
		Tag t = tags.get(tagUid);
		return t == null ? null : t.label;
	}

	public static synchronized Set<String> getLabels(String itemUid) {
		return new LinkedHashSet<String>(entries.get(itemUid).labels);
	}

	/** The account reads the item on another device. */
	public static synchronized void readElsewhere(String itemUid) {
		entries.get(itemUid).read = true;
	}

	public static synchronized boolean isRead(String itemUid) {
		return entries.get(itemUid).read;
	}

	public static synchronized boolean isStarred(String itemUid) {
		return entries.get(itemUid).starred;
	}

	// ------------------------------------------------------------------------------------------------
	// feeds

	/** Reads the subscription's feed and merges its entries (new ones unread). */
	static void fetch(Sub sub) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(sub.url).openConnection();
			Document doc;
			InputStream in = conn.getInputStream();
			try {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				doc = f.newDocumentBuilder().parse(in);
			} finally {
				in.close();
			}
			Element root = doc.getDocumentElement();
			boolean atom = "feed".equals(root.getLocalName());
			if (sub.title == null) sub.title = text(atom ? root : first(root, "channel"), "title");
			if (sub.htmlUrl == null) {
				sub.htmlUrl = atom ? attr(first(root, "link"), "href") : text(first(root, "channel"), "link");
			}
			NodeList list = root.getElementsByTagNameNS("*", atom ? "entry" : "item");
			for (int i = 0; i < list.getLength(); i++) {
				Element el = (Element) list.item(i);
				String id = text(el, atom ? "id" : "guid");
				if (id == null) id = text(el, "link");
				if (deleted.contains(id)) continue;
				Entry e = entries.get(id);
				if (e == null) {
					e = new Entry();
					e.uid = id;
					entries.put(id, e);
				}
				e.subUid = sub.uid;
				e.title = text(el, "title");
				if (atom) {
					e.link = attr(first(el, "link"), "href");
					e.content = text(el, "content") != null ? text(el, "content") : text(el, "summary");
					e.updated = parseIso(text(el, "updated"));
				} else {
					e.link = text(el, "link");
					e.content = text(el, "description");
					e.author = text(el, "author");
					e.updated = parseRfc822(text(el, "pubDate"));
					Element enc = first(el, "enclosure");
					if (enc != null) {
						String type = enc.getAttribute("type");
						if (type.startsWith("audio")) e.audio = enc.getAttribute("url");
						else if (type.startsWith("video")) e.video = enc.getAttribute("url");
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static Element first(Element parent, String name) {
		if (parent == null) return null;
		NodeList list = parent.getElementsByTagNameNS("*", name);
		for (int i = 0; i < list.getLength(); i++) {
			Node n = list.item(i);
			// direct children only, so an entry's title is not the feed's
			if (n.getParentNode() == parent) return (Element) n;
		}
		return null;
	}

	private static String text(Element parent, String name) {
		Element e = first(parent, name);
		return e == null ? null : e.getTextContent().trim();
	}

	private static String attr(Element e, String name) {
		return e == null ? null : e.getAttribute(name);
	}

	private static long parseRfc822(String s) {
		try {
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(s).getTime() / 1000;
		} catch (Exception e) {
			return System.currentTimeMillis() / 1000;
		}
	}

	private static long parseIso(String s) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.parse(s).getTime() / 1000;
		} catch (Exception e) {
			return System.currentTimeMillis() / 1000;
		}
	}

	// ------------------------------------------------------------------------------------------------
	// the calls of the extension interface

	static synchronized List<ISubscription> subscriptionList() {
		List<ISubscription> list = new ArrayList<ISubscription>();
		for (Sub s : subs.values()) {
			ISubscription is = new ISubscription();
			is.uid = s.uid;
			is.title = s.title;
			is.htmlUrl = s.htmlUrl;
			is.tags.addAll(s.folders);
			list.add(is);
		}
		return list;
	}

	static synchronized List<ITag> tagList() {
		List<ITag> list = new ArrayList<ITag>();
		for (Tag t : tags.values()) {
			ITag it = new ITag();
			it.uid = t.uid;
			it.label = t.label;
			it.type = t.type;
			list.add(it);
		}
		return list;
	}

	static synchronized List<IItem> itemList(String uid, int max, long newerThan, boolean unreadOnly) {
		for (Sub s : subs.values()) {
			if (uid == null || uid.equals(s.uid) || s.folders.contains(uid)) fetch(s);
		}
		List<Entry> found = new ArrayList<Entry>();
		for (Entry e : entries.values()) {
			boolean match = uid == null || uid.equals(e.subUid) || (STARRED.equals(uid) && e.starred) || e.labels.contains(uid)
					|| (subs.containsKey(e.subUid) && subs.get(e.subUid).folders.contains(uid));
			if (match && (!unreadOnly || !e.read) && e.updated * 1000 > newerThan) found.add(e);
		}
		Collections.sort(found, new Comparator<Entry>() {
			@Override
			public int compare(Entry a, Entry b) {
				return Long.compare(b.updated, a.updated);
			}
		});
		List<IItem> items = new ArrayList<IItem>();
		for (Entry e : found) {
			if (items.size() >= max) break;
			IItem item = new IItem();
			item.uid = e.uid;
			item.title = e.title;
			item.link = e.link;
			item.content = e.content;
			item.author = e.author;
			item.audio = e.audio;
			item.video = e.video;
			item.updatedTime = e.updated;
			item.publishedTime = e.updated;
			item.read = e.read;
			item.starred = e.starred;
			item.getTags().add(e.subUid);
			item.getTags().addAll(e.labels);
			items.add(item);
		}
		return items;
	}

	static synchronized List<String> unreadUids() {
		List<String> uids = new ArrayList<String>();
		for (Entry e : entries.values()) {
			if (!e.read) uids.add(e.uid);
		}
		return uids;
	}

	static synchronized void setRead(String[] uids, boolean read, boolean keepUnread) {
		for (String uid : uids) {
			Entry e = entries.get(uid);
			if (e != null) {
				e.read = read;
				e.keepUnread = !read && keepUnread;
			}
		}
	}

	static synchronized void markAll(String subUid, String tagUid, long olderThan) {
		for (Entry e : entries.values()) {
			boolean match = subUid != null ? subUid.equals(e.subUid)
					: tagUid != null ? (STARRED.equals(tagUid) && e.starred) || e.labels.contains(tagUid) || (subs.containsKey(e.subUid) && subs.get(e.subUid).folders.contains(tagUid))
					: true;
			if (match && e.updated < olderThan && !e.keepUnread) e.read = true;
		}
	}

	static synchronized void editItemTag(String[] itemUids, String[] addTags, String[] removeTags) {
		for (String uid : itemUids) {
			Entry e = entries.get(uid);
			if (e == null) continue;
			if (addTags != null) for (String t : addTags) {
				if (STARRED.equals(t)) e.starred = true;
				else {
					tag(t, 10);
					e.labels.add(t);
				}
			}
			if (removeTags != null) for (String t : removeTags) {
				if (STARRED.equals(t)) e.starred = false;
				else e.labels.remove(t);
			}
		}
	}

	static synchronized void editSubscription(String uid, String title, String url, String[] addTags, String[] removeTags, int action) {
		if (action == 1) {
			subscribe(url, title);
			return;
		}
		Sub sub = subs.get(uid);
		if (sub == null) return;
		if (action == 2) {
			subs.remove(uid);
			return;
		}
		if (title != null) sub.title = title;
		if (addTags != null) for (String t : addTags) addFolder(sub, t);
		if (removeTags != null) for (String t : removeTags) sub.folders.remove(t);
	}

	static synchronized void renameTag(String tagUid, String newLabel) {
		Tag t = tags.get(tagUid);
		if (t != null) t.label = newLabel;
	}

	static synchronized void deleteItem(String uid) {
		entries.remove(uid);
		deleted.add(uid);
	}

	static synchronized void disableTag(String tagUid) {
		tags.remove(tagUid);
		for (Sub s : subs.values()) s.folders.remove(tagUid);
		for (Entry e : entries.values()) e.labels.remove(tagUid);
	}
}
