/*
 * Connects the reader UI to two stores: the database of one extension, reached through
 * ContentResolverEx with a database name derived from the component, and the extension service,
 * reached through a shared ExtensionHost. Local edits write the database first. They then either
 * call the extension directly or queue History rows, which pushHistory later sends in row order.
 * Syncs pull lists, items and read state inside resolver transactions and recount unread numbers
 * through updateUnreads. Methods that change visible data call AppHelper.refreshUI afterwards.
 */
package com.lorvivio.android.newsplus.reader.provider;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.extension.ExtensionHost;
import com.lorvivio.android.newsplus.extension.ExtensionManager;
import com.lorvivio.android.newsplus.reader.util.Counter;
import com.lorvivio.android.reader.ReaderOptions;
import com.lorvivio.android.reader.api.ReaderException;
import com.lorvivio.android.reader.api.internal.IReaderExtension;
import com.lorvivio.android.reader.api.provider.IItem;
import com.lorvivio.android.reader.api.provider.ISubscription;
import com.lorvivio.android.reader.api.provider.ITag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reader data of one extension: queries and loaders over its database (ReaderProvider) and the
 * edits and syncs that go through the extension service (ExtensionHost). Calls that reach the
 * extension block and must not run on the main thread.
 */
public class ReaderManager {

	/**
	 * getItemLoader multiplies this by page + 1.
	 */
	public static final int PAGE_SIZE = 50;

	private final Context mContext;
	private final ComponentName mComponentName;
	private final String mDb;
	private final ContentResolverEx mResolver;

	/**
	 * componentName is the extension's service in flattenToShortString form; null gives a manager
	 * of no extension, which only reaches the current reader database.
	 */
	public static ReaderManager newInstance(Context context, String componentName) {
		return new ReaderManager(context, componentName == null ? null : ComponentName.unflattenFromString(componentName));
	}

	private ReaderManager(Context context, ComponentName componentName) {
		mContext = context.getApplicationContext();
		mComponentName = componentName;
		mDb = ExtensionManager.generateDbName(componentName);
		// Every query, update and transaction of this manager goes through this resolver, which is
		// bound to mDb.
		mResolver = new ContentResolverEx(mContext, mDb);
	}

	public String getPackageName() {
		return mComponentName == null ? null : mComponentName.getPackageName();
	}

	public String getComponentNameString() {
		return mComponentName == null ? null : mComponentName.flattenToShortString();
	}

	// //////////////////////////////////////////////////////////////////////
	// == Extension ==
	// //////////////////////////////////////////////////////////////////////

	/**
	 * Binds the extension service if it is not bound yet and waits for it.
	 */
	public void initExtensionHost() throws IOException, RemoteException {
		// Calling this ahead of time on a background thread lets later calls find the service
		// already bound.
		getExtension();
	}

	/**
	 * A host that lost its service counts as a dead extension.
	 */
	private IReaderExtension getExtension() throws IOException, RemoteException {
		// The host is shared by every manager of the same component. init binds it and waits, so
		// this blocks.
		ExtensionHost host = ExtensionManager.getSharedExtensionHost(mContext, mComponentName);
		if (host == null) {
			throw new IOException("No reader extension");
		}
		host.init();
		IReaderExtension ext = host.mClientService;
		if (ext == null) {
			throw new DeadObjectException("Reader extension not connected");
		}
		return ext;
	}

	/**
	 * Unbinds the extension and closes the database, e.g. before it is deleted.
	 */
	public void reset() {
		// Unbinds first, then makes the provider reconnect its database.
		ExtensionManager.destroyExtensionHost(mContext, mComponentName);
		reconnectDb();
	}

	public void reconnectDb() {
		try {
			// A query on this URI works as a command to the provider. Any failure is swallowed, so
			// reset and reconnectDb never throw.
			mResolver.query(ReaderProvider.URI_DB_RECONNECT, null, null, null, null);
			AppHelper.refreshUI(mContext);
		} catch (Exception e) {
		}
	}

	// //////////////////////////////////////////////////////////////////////
	// == Subscriptions ==
	// //////////////////////////////////////////////////////////////////////

	/**
	 * The order the manage screen's sort choice gives: manual (by the column manual), by title, or
	 * by newest article; the full list keeps its manual order in sort2, folders theirs in sort.
	 */
	private String getSubOrderBy(String manual, String title) {
		ReaderOptions options = ReaderVar.getReaderOptions(mContext);
		int order = options != null ? options.getFeedOrder() : 0;
		// Feed order 1 gives "title COLLATE NOCASE" and 2 puts the newest item time DESC first.
		// Any other value, including 0 when there are no options, puts the manual column first,
		// for example "sort2, title COLLATE NOCASE".
		return (order == 1 ? "" : order == 2 ? Subscription._NEWEST_ITEM_TIME + " DESC, " : manual + ", ") + title + " COLLATE NOCASE";
	}

	private Subscription querySub(String w, String[] wa, String order) {
		Cursor csr = mResolver.query(Subscription.CONTENT_URI, Subscription.DEFAULT_SELECT, w, wa, order);
		// A null cursor is treated like no matching row.
		if (csr == null) return null;
		try {
			// Only the first matching row is used.
			return csr.moveToFirst() ? new Subscription(csr) : null;
		} finally {
			csr.close();
		}
	}

	/**
	 * The column name goes into the SQL text, the value is bound.
	 */
	public Subscription getSubBy(String column, String value, boolean useLoader) {
		return querySub(column + " = ?", new String[] { value }, null);
	}

	public Subscription getSubById(long id, boolean useLoader) {
		return getSubBy(Subscription._ID, String.valueOf(id), useLoader);
	}

	public Subscription getSubByUid(String uid, boolean useLoader) {
		return getSubBy(Subscription._UID, uid, useLoader);
	}

	/**
	 * The subscription added last (highest row id).
	 */
	public Subscription getLastSubscription() {
		// The order text carries the limit because ORDER BY is the last clause of the query.
		return querySub(null, null, Subscription._ID + " DESC limit 1");
	}

	public List<Subscription> getSubList() {
		List<Subscription> list = new ArrayList<Subscription>();
		// The full list uses sort2 as its manual order.
		Cursor csr = mResolver.query(Subscription.CONTENT_URI, Subscription.DEFAULT_SELECT, null, null, getSubOrderBy(Subscription._SORT2, Subscription._TITLE));
		if (csr != null) {
			try {
				while (csr.moveToNext()) {
					list.add(new Subscription(csr));
				}
			} finally {
				csr.close();
			}
		}
		return list;
	}

	private static String subSelection(boolean unreadOnly, boolean showHidden) {
		StringBuilder w = new StringBuilder();
		if (unreadOnly) w.append(Subscription._UNREAD_COUNT).append(" > 0");
		// unreadOnly true with showHidden false gives the unread-count and hidden conditions
		// joined by AND. unreadOnly false with showHidden true gives null, which means no filter.
		if (!showHidden) w.append(w.length() > 0 ? " AND " : "").append(Subscription._HIDDEN).append(" = 0");
		return w.length() > 0 ? w.toString() : null;
	}

	public CursorLoader getSubListLoader(boolean unreadOnly, boolean showHidden) {
		return ContentResolverEx.getLoader(mContext, mDb, Subscription.CONTENT_URI, Subscription.DEFAULT_SELECT, subSelection(unreadOnly, showHidden), null, getSubOrderBy(Subscription._SORT2, Subscription._TITLE));
	}

	/**
	 * Subscriptions filed in the folder tagUid.
	 */
	public CursorLoader getSubByTagUidLoader(String tagUid, boolean unreadOnly, boolean showHidden) {
		String w = subSelection(unreadOnly, showHidden);
		// Folder membership goes through tag2sub, with tagUid bound as the only argument. Folder
		// contents use the sort column as their manual order.
		w = (w == null ? "" : w + " AND ") + Subscription._ID + " IN (SELECT sub_id FROM tag2sub WHERE tag_uid = ?)";
		return ContentResolverEx.getLoader(mContext, mDb, Subscription.CONTENT_URI, Subscription.DEFAULT_SELECT, w, new String[] { tagUid }, getSubOrderBy(Subscription._SORT, Subscription._TITLE));
	}

	/**
	 * Titles of the subscriptions that notify of new items, by row id.
	 */
	public Map<Integer, String> getNotifiedSubscripionTitles() {
		Map<Integer, String> titles = new HashMap<Integer, String>();
		Cursor csr = mResolver.query(Subscription.CONTENT_URI, new String[] { Subscription._ID, Subscription._TITLE }, Subscription._NOTIFICATION + " = 1", null, null);
		if (csr != null) {
			try {
				while (csr.moveToNext()) {
					// Keyed by the row id read as an int, as syncEx stores it in a SparseIntArray.
					titles.put(csr.getInt(0), csr.getString(1));
				}
			} finally {
				csr.close();
			}
		}
		return titles;
	}

	public List<String> getTagsBySubId(long subId) {
		return queryStrings(Tag2Sub.CONTENT_URI, Tag2Sub._TAG_UID, Tag2Sub._SUB_ID + " = ?", new String[] { String.valueOf(subId) });
	}

	/**
	 * Stores the local settings of newSub on sub; a changed title also goes to the extension.
	 */
	public void editSubscription(Subscription sub, Subscription newSub) throws IOException, RemoteException {
		// An empty or unchanged title skips the extension call.
		boolean renamed = !TextUtils.isEmpty(newSub.title) && !newSub.title.equals(sub.title);
		if (renamed) {
			// The rename goes to the extension first; if it throws, nothing local changes. This
			// passes action 0, against 1 in subscribeFeedEx and 2 in unsubscribeFeedEx.
			getExtension().editSubscription(sub.uid, newSub.title, sub.htmlUrl, null, null, 0);
			sub.title = newSub.title;
		}
		sub.offlineContent = newSub.offlineContent;
		sub.displayContent = newSub.displayContent;
		sub.linkFormat = newSub.linkFormat;
		sub.autoReadability = newSub.autoReadability;
		sub.userAgent = newSub.userAgent;
		sub.syncExcluded = newSub.syncExcluded;
		sub.hidden = newSub.hidden;
		sub.notification = newSub.notification;
		sub.imageFit = newSub.imageFit;
		sub.javascript = newSub.javascript;

		ContentValues cv = new ContentValues();
		// The title is written even when it did not change.
		cv.put(Subscription._TITLE, sub.title);
		cv.put(Subscription._OFFLINE_CONTENT, sub.offlineContent);
		cv.put(Subscription._DISPLAY_CONTENT, sub.displayContent);
		cv.put(Subscription._LINK_FORMAT, sub.linkFormat);
		cv.put(Subscription._AUTO_READABILITY, sub.autoReadability);
		cv.put(Subscription._USER_AGENT, sub.userAgent);
		cv.put(Subscription._SYNC_EXLUDED, sub.syncExcluded ? 1 : 0);
		cv.put(Subscription._HIDDEN, sub.hidden ? 1 : 0);
		cv.put(Subscription._NOTIFICATION, sub.notification ? 1 : 0);
		cv.put(Subscription._IMAGE_FIT, sub.imageFit ? 1 : 0);
		cv.put(Subscription._JAVASCRIPT, sub.javascript ? 1 : 0);
		mResolver.update(Subscription.CONTENT_URI, cv, Subscription._ID + " = ?", new String[] { String.valueOf(sub.id) });
		AppHelper.refreshUI(mContext);
	}

	public void subscribeFeedEx(String title, String url) throws IOException, RemoteException {
		// The uid is built as "feed/" plus the url. Nothing is stored locally; the feed appears
		// after the next syncReaderListsEx.
		getExtension().editSubscription("feed/" + url, title, url, null, null, 1);
	}

	/**
	 * Unsubscribes the feed at the extension and drops it here, with its folder links and items.
	 */
	public void unsubscribeFeedEx(Subscription sub) throws IOException, RemoteException {
		// The extension call comes first; if it throws, the local rows stay. Folder links and
		// items are deleted before the subscription row itself.
		getExtension().editSubscription(sub.uid, sub.title, sub.htmlUrl, null, null, 2);
		String[] wa = new String[] { String.valueOf(sub.id) };
		mResolver.delete(Tag2Sub.CONTENT_URI, Tag2Sub._SUB_ID + " = ?", wa);
		mResolver.delete(Item.CONTENT_URI, Item._SUB_ID + " = ?", wa);
		mResolver.delete(Subscription.CONTENT_URI, Subscription._ID + " = ?", wa);
		AppHelper.refreshUI(mContext);
	}

	/**
	 * Files the subscription in the folders (tag uids), at the extension and here.
	 */
	public void addFolders(Subscription sub, String[] tagUids) throws IOException, RemoteException {
		getExtension().editSubscription(sub.uid, sub.title, sub.htmlUrl, tagUids, null, 0);
		for (String tagUid : tagUids) {
			ContentValues cv = new ContentValues();
			cv.put(Tag2Sub._TAG_UID, tagUid);
			cv.put(Tag2Sub._SUB_ID, sub.id);
			mResolver.insert(Tag2Sub.CONTENT_URI, cv);
		}
		// Folder unread counts depend on the tag2sub rows just inserted.
		updateUnreads();
	}

	public void removeFolders(Subscription sub, String[] tagUids) throws IOException, RemoteException {
		getExtension().editSubscription(sub.uid, sub.title, sub.htmlUrl, null, tagUids, 0);
		for (String tagUid : tagUids) {
			mResolver.delete(Tag2Sub.CONTENT_URI, Tag2Sub._TAG_UID + " = ? AND " + Tag2Sub._SUB_ID + " = ?", new String[] { tagUid, String.valueOf(sub.id) });
		}
		updateUnreads();
	}

	/**
	 * Makes a folder named label (uid "user/-/label/<label>") and files the subscription in it;
	 * syncReaderListsEx brings it into the database.
	 */
	public void newFolder(Subscription sub, String label) throws IOException, RemoteException {
		// Nothing is written locally here.
		getExtension().editSubscription(sub.uid, sub.title, sub.htmlUrl, new String[] { "user/-/label/" + label }, null, 0);
	}

	// //////////////////////////////////////////////////////////////////////
	// == Tags ==
	// //////////////////////////////////////////////////////////////////////

	private Tag queryTag(String w, String[] wa) {
		Cursor csr = mResolver.query(Tag.CONTENT_URI, Tag.DEFAULT_SELECT, w, wa, null);
		if (csr == null) return null;
		try {
			return csr.moveToFirst() ? new Tag(csr) : null;
		} finally {
			csr.close();
		}
	}

	public Tag getTagBy(String column, String value, boolean useLoader) {
		return queryTag(column + " = ?", new String[] { value });
	}

	public Tag getTagByUid(String uid, boolean useLoader) {
		return getTagBy(Tag._UID, uid, useLoader);
	}

	/**
	 * Groups tags by type first, then by manual order, then by label ignoring letter case.
	 */
	private static final String TAG_ORDER = "type, sort, label COLLATE NOCASE";

	/**
	 * Folders (type 11) only, labels (type 10) only, or all tags.
	 */
	public List<Tag> getTagList(boolean foldersOnly, boolean labelsOnly, boolean showHidden) {
		StringBuilder w = new StringBuilder();
		if (foldersOnly) w.append("type = 11");
		else if (labelsOnly) w.append("type = 10");
		// foldersOnly wins over labelsOnly. For example, foldersOnly with showHidden false gives
		// "type = 11 AND hidden = 0".
		if (!showHidden) w.append(w.length() > 0 ? " AND " : "").append("hidden = 0");

		List<Tag> list = new ArrayList<Tag>();
		Cursor csr = mResolver.query(Tag.CONTENT_URI, Tag.DEFAULT_SELECT, w.length() > 0 ? w.toString() : null, null, TAG_ORDER);
		if (csr != null) {
			try {
				while (csr.moveToNext()) {
					list.add(new Tag(csr));
				}
			} finally {
				csr.close();
			}
		}
		return list;
	}

	/**
	 * One list of tags and subscriptions (Tag2Sub.FilterCursor rows): the tags (only folders with
	 * foldersOnly), then with withSubs the subscriptions outside every folder (type 100).
	 */
	public Loader<Cursor> getTagListLoader(boolean unreadOnly, boolean foldersOnly, boolean withSubs, boolean showHidden) {
		StringBuilder sql = new StringBuilder();
		// grp 0 orders every tag ahead of the subscriptions, which get grp 1.
		sql.append("SELECT * FROM (SELECT ").append(TextUtils.join(", ", Tag2Sub.TAG_SELECT)).append(", 0 AS grp FROM tag");
		List<String> w = new ArrayList<String>();
		if (foldersOnly) w.add("type = 11");
		// Tags of type 1 and 9 stay listed even with no unread items.
		if (unreadOnly) w.add("(unread_count > 0 OR type = 1 OR type = 9)");
		if (!showHidden) w.add("hidden = 0");
		if (w.size() > 0) sql.append(" WHERE ").append(TextUtils.join(" AND ", w));
		if (withSubs) {
			sql.append(" UNION ALL SELECT ").append(TextUtils.join(", ", Tag2Sub.SUB_SELECT)).append(", 1 AS grp FROM subscription")
					.append(" WHERE _id NOT IN (SELECT sub_id FROM tag2sub)");
			if (unreadOnly) sql.append(" AND unread_count > 0");
			if (!showHidden) sql.append(" AND hidden = 0");
		}
		// The UNION relies on TAG_SELECT and SUB_SELECT giving the same number and names of
		// columns, because sort, type and label are ordered over both parts. With feed order 1
		// this ends in "ORDER BY grp, label COLLATE NOCASE".
		sql.append(") ORDER BY grp, ").append(getSubOrderBy("sort, type", "label"));
		// The raw SQL travels as the selection of URI_RAW_QUERY, with no arguments.
		return ContentResolverEx.getLoader(mContext, mDb, ReaderProvider.URI_RAW_QUERY, null, sql.toString(), null, null);
	}

	public List<String> getTagsByItemUid(String itemUid) {
		// Links whose action is ACTION_REMOVE are left out.
		return queryStrings(Tag2Item.CONTENT_URI, Tag2Item._TAG_UID, Tag2Item._ITEM_UID + " = ? AND " + Tag2Item._ACTION + " <> " + Tag2Item.ACTION_REMOVE, new String[] { itemUid });
	}

	/**
	 * Renames the tag (also at the extension) and stores its sync and hidden flags.
	 */
	public void editTag(Tag tag, String label, boolean syncExcluded, boolean hidden) throws IOException, RemoteException {
		if (!TextUtils.isEmpty(label) && !label.equals(tag.label)) {
			// The extension rename comes first, so a failure leaves the local label unchanged.
			getExtension().renameTag(tag.uid, tag.label, label);
			tag.label = label;
		}
		tag.syncExcluded = syncExcluded;
		tag.hidden = hidden;

		ContentValues cv = new ContentValues();
		cv.put(Tag._LABEL, tag.label);
		cv.put(Tag._SYNC_EXLUDED, syncExcluded ? 1 : 0);
		cv.put(Tag._HIDDEN, hidden ? 1 : 0);
		mResolver.update(Tag.CONTENT_URI, cv, Tag._ID + " = ?", new String[] { String.valueOf(tag.id) });
		AppHelper.refreshUI(mContext);
	}

	/**
	 * Removes the tag at the extension and here, with its links.
	 */
	public void disableTag(Tag tag) throws IOException, RemoteException {
		getExtension().disableTag(tag.uid, tag.label);
		String[] wa = new String[] { tag.uid };
		mResolver.delete(Tag2Sub.CONTENT_URI, Tag2Sub._TAG_UID + " = ?", wa);
		mResolver.delete(Tag2Item.CONTENT_URI, Tag2Item._TAG_UID + " = ?", wa);
		mResolver.delete(Tag.CONTENT_URI, Tag._UID + " = ?", wa);
		AppHelper.refreshUI(mContext);
	}

	/**
	 * Stores a tag known only by its uid (and maybe label): a uid with "@" is a saved search (type
	 * 9), others a label (type 10).
	 */
	public void syncTag(Tag tag, long syncTime) {
		// Type 0 means the type is not known yet.
		if (tag.type == 0) tag.type = tag.uid.contains("@") ? Tag.TYPE_TAG_FILTER : 10;
		if (TextUtils.isEmpty(tag.label)) {
			int pos = Math.max(tag.uid.lastIndexOf('/'), tag.uid.lastIndexOf('@'));
			// Takes the text after the last '/' or '@'. For example, "user/-/label/News" gives
			// "News" and "x@y" gives "y"; with neither character, pos is -1 and the whole uid is
			// kept.
			tag.label = tag.uid.substring(pos + 1);
		}
		tag.syncTime = syncTime;
		ContentValues cv = Tag.toContentValues(tag);
		// _ID is removed so the update does not overwrite the row id and the insert gets a new
		// one.
		cv.remove(Tag._ID);
		cv.put(Tag._SYNC_TIME, syncTime);
		// Updates by uid and inserts only when no row matched. The stored id is then read back
		// into tag.
		if (mResolver.update(Tag.CONTENT_URI, cv, Tag._UID + " = ?", new String[] { tag.uid }) == 0) {
			mResolver.insert(Tag.CONTENT_URI, cv);
		}
		Tag stored = getTagByUid(tag.uid, false);
		if (stored != null) tag.id = stored.id;
	}

	/**
	 * Puts the label tagUid on the item, at the extension and here.
	 */
	public void addTag(Item item, String label, String tagUid) throws IOException, RemoteException {
		// The subscription uid comes from a lookup and is null when the subscription row is
		// missing.
		getExtension().editItemTag(new String[] { item.uid }, new String[] { getSubUid(item.subId) }, new String[] { tagUid }, null);
		String[] wa = new String[] { tagUid, item.uid };
		// Deleting first leaves exactly one link for the pair and replaces any earlier row, such
		// as one with the remove action.
		mResolver.delete(Tag2Item.CONTENT_URI, Tag2Item._TAG_UID + " = ? AND " + Tag2Item._ITEM_UID + " = ?", wa);
		ContentValues cv = new ContentValues();
		cv.put(Tag2Item._TAG_UID, tagUid);
		cv.put(Tag2Item._ITEM_UID, item.uid);
		cv.put(Tag2Item._SYNC_TIME, System.currentTimeMillis());
		mResolver.insert(Tag2Item.CONTENT_URI, cv);
		// A null label skips creating the tag row even when no row exists.
		if (label != null && getTagByUid(tagUid, false) == null) {
			Tag tag = new Tag();
			tag.uid = tagUid;
			tag.label = label;
			syncTag(tag, System.currentTimeMillis());
		}
		updateUnreads();
	}

	public void removeTag(Item item, String tagUid) throws IOException, RemoteException {
		getExtension().editItemTag(new String[] { item.uid }, new String[] { getSubUid(item.subId) }, null, new String[] { tagUid });
		mResolver.delete(Tag2Item.CONTENT_URI, Tag2Item._TAG_UID + " = ? AND " + Tag2Item._ITEM_UID + " = ?", new String[] { tagUid, item.uid });
		updateUnreads();
	}

	/**
	 * Makes a label named label (uid "user/-/label/<label>") and puts it on the item.
	 */
	public void newLabel(Item item, String label) throws IOException, RemoteException {
		addTag(item, label, "user/-/label/" + label);
	}

	// //////////////////////////////////////////////////////////////////////
	// == Items ==
	// //////////////////////////////////////////////////////////////////////

	private String getSubUid(long subId) {
		Subscription sub = getSubById(subId, false);
		return sub == null ? null : sub.uid;
	}

	public Item getItemById(long id, boolean useLoader) {
		// A null projection takes the provider's default columns. The id is qualified as item._id,
		// like the other item selections here.
		Cursor csr = mResolver.query(Item.CONTENT_URI, null, Item.TABLE_NAME + "." + Item._ID + " = ?", new String[] { String.valueOf(id) }, null);
		if (csr == null) return null;
		try {
			return csr.moveToFirst() ? new Item(csr) : null;
		} finally {
			csr.close();
		}
	}

	private String getItemOrderBy() {
		ReaderOptions options = ReaderVar.getReaderOptions(mContext);
		// Item order 2 gives ascending; anything else descending, for example "item.updated_time
		// DESC, item._id DESC". The id breaks ties between equal times.
		String dir = options != null && options.getItemOrder() == 2 ? " ASC" : " DESC";
		return "item." + Item._UPDATED_TIME + dir + ", item." + Item._ID + dir;
	}

	/**
	 * Adds the selection of items in a subscription, folder, label or the starred tag; uid is
	 * "_feed/…", "_folder/…", "_tag/…" or a bare tag uid, anything else selects all items.
	 */
	private void appendUidSelection(String uid, List<String> w, List<String> wa) {
		if (uid == null || uid.equals("all")) return;
		if (uid.startsWith(AppHelper.TYPE_PREFIX_FEED)) {
			w.add("item.sub_id IN (SELECT _id FROM subscription WHERE uid = ?)");
			// After the feed prefix comes a subscription uid; the folder and tag prefixes both
			// reduce to a tag uid.
			wa.add(uid.substring(AppHelper.TYPE_PREFIX_FEED.length()));
			return;
		}
		String tagUid = uid.startsWith(AppHelper.TYPE_PREFIX_FOLDER) ? uid.substring(AppHelper.TYPE_PREFIX_FOLDER.length())
				: uid.startsWith(AppHelper.TYPE_PREFIX_TAG) ? uid.substring(AppHelper.TYPE_PREFIX_TAG.length()) : uid;
		Tag tag = getTagByUid(tagUid, false);
		// A tag uid with no row is handled as a label (type 10), which selects through tag2item.
		appendTagSelection(tag != null ? tag : tagOf(tagUid), w, wa);
	}

	private static Tag tagOf(String uid) {
		Tag tag = new Tag();
		tag.uid = uid;
		tag.type = 10;
		return tag;
	}

	private static void appendTagSelection(Tag tag, List<String> w, List<String> wa) {
		// Type 1 selects starred items and type 11 goes through the folder's subscriptions in
		// tag2sub. Every other type goes through tag2item, leaving out links whose action is -1.
		if (tag.type == 1) {
			w.add("item.starred = 1");
		} else if (tag.type == 11) {
			w.add("item.sub_id IN (SELECT sub_id FROM tag2sub WHERE tag_uid = ?)");
			wa.add(tag.uid);
		} else {
			w.add("item.uid IN (SELECT item_uid FROM tag2item WHERE tag_uid = ? AND action <> -1)");
			wa.add(tag.uid);
		}
	}

	private static void appendUnreadSelection(long readingTime, List<String> w, List<String> wa) {
		// readingTime -1 or 0 keeps strictly unread items. For example, with readingTime 1000 an
		// item read at read_time 1500 still passes.
		if (readingTime > 0) {
			w.add("(item.read = 0 OR item.read_time > ?)");
			wa.add(String.valueOf(readingTime));
		} else {
			w.add("item.read = 0");
		}
	}

	private static void appendQuerySelection(String query, List<String> w, List<String> wa) {
		// A query that is blank after trimming adds nothing. The same pattern is bound twice, and
		// % or _ typed in the query act as LIKE wildcards.
		if (!TextUtils.isEmpty(query) && query.trim().length() > 0) {
			w.add("(item.title LIKE ? OR item.content LIKE ?)");
			String like = "%" + query.trim() + "%";
			wa.add(like);
			wa.add(like);
		}
	}

	/**
	 * Items of the filter, (page + 1) * 50 at most.
	 */
	public Loader<Cursor> getItemLoader(ItemFilter filter) {
		List<String> w = new ArrayList<String>();
		List<String> wa = new ArrayList<String>();
		if (filter.sub != null) {
			w.add("item.sub_id = ?");
			wa.add(String.valueOf(filter.sub.id));
		} else if (filter.tag != null) {
			appendTagSelection(filter.tag, w, wa);
		} else if (filter.cached) {
			w.add("item.cached > 0");
		} else if (filter.podcast) {
			// Empty text does not count as media, and NULL <> '' is not true in SQL, so NULL
			// columns do not match either.
			w.add("(item.audio <> '' OR item.video <> '')");
		}
		if (filter.unread) appendUnreadSelection(filter.readingTime, w, wa);
		appendQuerySelection(filter.query, w, wa);

		String order = getItemOrderBy();
		ReaderOptions options = ReaderVar.getReaderOptions(mContext);
		// Grouping by feed applies only across several subscriptions. It sorts by the sub_title
		// alias that Item.JOIN_SELECT supplies.
		if (filter.sub == null && options != null && options.itemGroupByFeed) {
			order = Item._SUB_TITLE + ", " + order;
		}
		// The limit rides on the order text. For example, page 1 gives "limit 100", so each new
		// page reloads all earlier rows as well.
		order += " limit " + ((filter.page + 1) * PAGE_SIZE);
		return ContentResolverEx.getLoader(mContext, mDb, Item.CONTENT_URI, null, w.size() > 0 ? TextUtils.join(" AND ", w) : null,
				wa.toArray(new String[wa.size()]), order);
	}

	/**
	 * Items of a subscription or tag uid (see appendUidSelection) matching query.
	 */
	public Cursor getItemCursorByUid(String uid, String query, boolean unread, String orderBy) {
		List<String> w = new ArrayList<String>();
		List<String> wa = new ArrayList<String>();
		appendUidSelection(uid, w, wa);
		// -1 keeps strictly unread items.
		if (unread) appendUnreadSelection(-1, w, wa);
		appendQuerySelection(query, w, wa);
		return mResolver.query(Item.CONTENT_URI, null, w.size() > 0 ? TextUtils.join(" AND ", w) : null, wa.toArray(new String[wa.size()]), orderBy);
	}

	/**
	 * Ids of the newest count items of uid, or null when there are none.
	 */
	public long[] getItemIdsBy(String uid, int count, boolean unread) {
		Cursor csr = getItemCursorByUid(uid, null, unread, getItemOrderBy() + " limit " + count);
		if (csr == null) return null;
		try {
			if (!csr.moveToFirst()) return null;
			// The array is sized from the cursor's row count, which the limit caps at count.
			long[] ids = new long[csr.getCount()];
			int col = csr.getColumnIndex(Item._ID);
			int i = 0;
			do {
				ids[i++] = csr.getLong(col);
			} while (csr.moveToNext());
			return ids;
		} finally {
			csr.close();
		}
	}

	/**
	 * Unread, not yet saved items to download for offline reading, at most the per-feed limit of
	 * each subscription whose offline setting asks for it (a setting of -1 follows loadContent);
	 * without loadContent only items carrying the wanted media. Ids joined by "&", or null.
	 */
	public String getItemIdsPerSub(long syncTime, boolean loadContent, boolean loadImages, boolean loadAudio, boolean loadVideo, boolean saveTraffic) {
		List<String> media = new ArrayList<String>();
		// Images count as wanted media only when saveTraffic is set.
		if (loadImages && saveTraffic) media.add("i.image <> ''");
		if (loadAudio) media.add("i.audio <> ''");
		if (loadVideo) media.add("i.video <> ''");

		// One SQL text is reused for every subscription, with the subscription id always bound
		// first.
		StringBuilder sql = new StringBuilder("SELECT i._id FROM item i INNER JOIN subscription s ON i.sub_id = s._id WHERE i.cached = 0 AND i.read = 0 AND s._id = ?");
		List<String> args = new ArrayList<String>();
		// A positive syncTime keeps only items stored by that sync run.
		if (syncTime > 0) {
			sql.append(" AND i.sync_time = ?");
			args.add(String.valueOf(syncTime));
		}
		// With loadContent, every unread item not yet saved qualifies; otherwise only items
		// carrying a wanted medium do.
		if (!loadContent && media.size() > 0) {
			sql.append(" AND (").append(TextUtils.join(" OR ", media)).append(")");
		}
		sql.append(" ORDER BY i.updated_time DESC, i._id");
		int limit = Prefs.getOfflineLimitPerFeed(mContext);
		// The limit applies per subscription because the query runs once for each; a value of 0 or
		// less means no limit.
		if (limit > 0) sql.append(" LIMIT ").append(limit);

		List<String> ids = new ArrayList<String>();
		for (Subscription sub : getSubList()) {
			// For example, offlineContent 0 with loadContent true skips the subscription, and -1
			// with loadContent includes it. Without loadContent but with wanted media, every
			// subscription is included.
			boolean offline = sub.offlineContent > 0 || (sub.offlineContent == -1 && loadContent) || (!loadContent && media.size() > 0);
			if (!offline) continue;
			List<String> a = new ArrayList<String>();
			a.add(String.valueOf(sub.id));
			a.addAll(args);
			Cursor csr = mResolver.query(ReaderProvider.URI_RAW_QUERY, null, sql.toString(), a.toArray(new String[a.size()]), null);
			if (csr == null) continue;
			try {
				while (csr.moveToNext()) {
					ids.add(String.valueOf(csr.getLong(0)));
				}
			} finally {
				csr.close();
			}
		}
		// For example, ids 12, 15 and 40 give "12&15&40".
		return ids.size() == 0 ? null : TextUtils.join("&", ids);
	}

	/**
	 * Hash codes (as text) of the uids of saved items, as the offline cache names its folders.
	 */
	public Set<String> getCachedUids() {
		Set<String> uids = new HashSet<String>();
		for (String uid : queryStrings(Item.CONTENT_URI, Item._UID, "item.cached > 0", null)) {
			// String.hashCode turns each uid into the same text the cache folder names use, so the
			// two sets can be compared.
			uids.add(String.valueOf(uid.hashCode()));
		}
		return uids;
	}

	public void editItemCache(long itemId, int cachingState) {
		editItemCache(new long[] { itemId }, cachingState);
	}

	public void editItemCache(long[] itemIds, int cachingState) {
		// A null or empty array does nothing, which also keeps idIn from being called with 0.
		if (itemIds == null || itemIds.length == 0) return;
		ContentValues cv = new ContentValues();
		cv.put(Item._CACHED, cachingState);
		mResolver.update(Item.CONTENT_URI, cv, idIn(itemIds.length), idArgs(itemIds));
		AppHelper.refreshUI(mContext, true, false);
	}

	/**
	 * Stars or unstars the item here and, in the background, at the extension (the starred tag).
	 */
	public void editItemStar(final Item item, final boolean star) {
		ContentValues cv = new ContentValues();
		cv.put(Item._STARRED, star ? 1 : 0);
		// The local change comes first, so the UI shows the star at once.
		mResolver.update(Item.CONTENT_URI, cv, Item._ID + " = ?", new String[] { String.valueOf(item.id) });
		item.starred = star;
		AppHelper.refreshUI(mContext);

		// The starred tag is found by type 1. With no such tag, only the local flag changes. The
		// subscription uid is looked up on the calling thread, before the task starts.
		final Tag starTag = getTagBy(Tag._TYPE, "1", false);
		final String subUid = getSubUid(item.subId);
		if (starTag == null) return;
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String[] tags = new String[] { starTag.uid };
					// A failure is only printed; the local star stays set.
					getExtension().editItemTag(new String[] { item.uid }, new String[] { subUid }, star ? tags : null, star ? null : tags);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Deletes the item here and queues its uid for the extension (one with deletable items), which
	 * drops it when the queue is sent: at once in the background, or else at the next sync.
	 */
	public void deleteItem(String uid) {
		String[] wa = new String[] { uid };
		mResolver.delete(Tag2Item.CONTENT_URI, Tag2Item._ITEM_UID + " = ?", wa);
		mResolver.delete(Item.CONTENT_URI, Item._UID + " = ?", wa);
		// The history row carries the item uid as its params.
		queueHistory(History.TYPE_DELETE_ITEM, uid, System.currentTimeMillis());
		updateUnreads();
		AppHelper.refreshUI(mContext);
		// This sends every queued row, this deletion included. pushHistory is synchronized, so it
		// does not overlap with another send.
		syncLocalReadsTask();
	}

	// //////////////////////////////////////////////////////////////////////
	// == Reading ==
	// //////////////////////////////////////////////////////////////////////

	/** "_id IN (?,...)" with one parameter for each of count ids. */
	private static String idIn(int count) {
		// For example, count 3 gives "_id IN (?,?,?)". Callers here check for empty arrays first.
		StringBuilder b = new StringBuilder(Item._ID).append(" IN (");
		for (int i = 0; i < count; i++) {
			b.append(i > 0 ? ",?" : "?");
		}
		return b.append(")").toString();
	}

	private static String[] idArgs(long[] ids) {
		String[] args = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			args[i] = String.valueOf(ids[i]);
		}
		return args;
	}

	/**
	 * The id arrays arrive as the task's varargs in the order read, unread, subIds.
	 */
	private class MarkAsReadTask extends AsyncTask<long[], Void, Void> {
		private final boolean temp;
		private final boolean keepUnread;

		MarkAsReadTask(boolean temp, boolean keepUnread) {
			this.temp = temp;
			this.keepUnread = keepUnread;
		}

		@Override
		protected Void doInBackground(long[]... params) {
			try {
				markAsRead(params[0], params[1], params[2], temp, keepUnread);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * markAsRead in the background.
	 */
	public void markAsReadTask(long[] readItemIds, long[] unreadItemIds, long[] subIds, boolean temp, boolean keepUnread) {
		// The arrays are passed by reference and must not be changed while the task runs.
		new MarkAsReadTask(temp, keepUnread).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, readItemIds, unreadItemIds, subIds);
	}

	/**
	 * Marks items read or unread (unread ones kept unread with keepUnread) and queues the change for
	 * the extension; temp leaves it queued until syncLocalReadsTask or the next sync, else it is
	 * sent at once. Subscription and tag unread counts follow.
	 */
	public void markAsRead(long[] readItemIds, long[] unreadItemIds, long[] subIds, boolean temp, boolean keepUnread) {
		boolean toRead = readItemIds != null && readItemIds.length > 0;
		boolean toUnread = unreadItemIds != null && unreadItemIds.length > 0;
		// With nothing to mark, returns before any transaction, refresh or send.
		if (!toRead && !toUnread) return;

		long now = System.currentTimeMillis();
		// One transaction keeps the history rows, the item updates and the recounts together.
		mResolver.beginTransaction();
		try {
			if (toRead) {
				// Queued before the update so the "read = 0" filter still sees these items. Only
				// items that really change state get a history row.
				queueHistory(History.TYPE_SYNC_ITEM, readItemIds, "read = 0", now);
				ContentValues cv = new ContentValues();
				cv.put(Item._READ, 1);
				cv.put(Item._READ_TIME, now);
				cv.put(Item._KEEP_UNREAD, 0);
				// The read = 0 condition keeps the earlier read_time of items that were already
				// read.
				mResolver.update(Item.CONTENT_URI, cv, Item._READ + " = 0 AND " + idIn(readItemIds.length), idArgs(readItemIds));
			}
			// after the read update, so an id in both arrays ends up unread
			if (toUnread) {
				// Unlike reads, unreads are queued for every given id whatever its current state.
				queueHistory(History.TYPE_MARK_UNREAD, unreadItemIds, null, now);
				ContentValues cv = new ContentValues();
				cv.put(Item._READ, 0);
				cv.put(Item._READ_TIME, 0);
				cv.put(Item._KEEP_UNREAD, keepUnread ? 1 : 0);
				mResolver.update(Item.CONTENT_URI, cv, idIn(unreadItemIds.length), idArgs(unreadItemIds));
			}
			updateUnreads();
			mResolver.successTransaction();
		} finally {
			mResolver.endTransaction();
		}
		AppHelper.refreshUI(mContext);

		if (!temp) {
			// Runs pushHistory on the calling thread.
			syncLocalReads();
		}
	}

	/**
	 * One history row per item uid (of the items with the ids matching extra).
	 */
	private void queueHistory(int type, long[] ids, String extra, long now) {
		// For example, ids {4, 9} with extra "read = 0" give "_id IN (?,?) AND read = 0".
		List<String> uids = queryStrings(Item.CONTENT_URI, Item._UID, idIn(ids.length) + (extra != null ? " AND " + extra : ""), idArgs(ids));
		for (String uid : uids) {
			History h = new History();
			h.type = type;
			h.params = uid;
			h.syncTime = now;
			mResolver.insert(History.CONTENT_URI, h.toContentValues());
		}
	}

	private void queueHistory(int type, String params, long syncTime) {
		History h = new History();
		h.type = type;
		// Mark-all of all items passes a null uid, which is stored as "".
		h.params = params == null ? "" : params;
		h.syncTime = syncTime;
		mResolver.insert(History.CONTENT_URI, h.toContentValues());
	}

	/**
	 * Sends the queued reads, unreads, mark-all requests and deletions in the background.
	 */
	public void syncLocalReadsTask() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				syncLocalReads();
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void syncLocalReads() {
		try {
			pushHistory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the open history rows to the extension in order and marks them done. Reads and unreads
	 * go in batches; a failing call leaves its rows open for the next try.
	 */
	private synchronized void pushHistory() throws IOException, RemoteException {
		// Ordering by _id sends rows in the order they were queued.
		Cursor csr = mResolver.query(History.CONTENT_URI, History.DEFAULT_SELECT, History._DONE + " = 0", null, History._ID);
		if (csr == null || csr.getCount() == 0) {
			if (csr != null) csr.close();
			return;
		}
		List<long[]> rows = new ArrayList<long[]>();
		List<String> params = new ArrayList<String>();
		try {
			while (csr.moveToNext()) {
				// Relies on History.DEFAULT_SELECT giving id, type, params and sync time as
				// columns 0 to 3. Each long[] holds id, type and sync time.
				rows.add(new long[] { csr.getLong(0), csr.getInt(1), csr.getLong(3) });
				params.add(csr.getString(2));
			}
		} finally {
			csr.close();
		}

		// The extension is reached only after the rows are read. If it cannot be reached, this
		// throws and every row stays open.
		IReaderExtension ext = getExtension();
		int i = 0;
		while (i < rows.size()) {
			int type = (int) rows.get(i)[1];
			List<String> done = new ArrayList<String>();
			if (type == History.TYPE_SYNC_ITEM || type == History.TYPE_MARK_UNREAD) {
				List<String> uids = new ArrayList<String>();
				// Only consecutive rows of the same type are batched. For example, types read,
				// read, unread, read make three calls, so a read followed by an unread of the same
				// item still ends unread.
				while (i < rows.size() && rows.get(i)[1] == type) {
					uids.add(params.get(i));
					done.add(String.valueOf(rows.get(i)[0]));
					i++;
				}
				String[] itemUids = uids.toArray(new String[uids.size()]);
				// Gives the distinct uids of the subscriptions these items belong to. The array is
				// not parallel to itemUids.
				String[] subUids = getSubUidsOfItems(itemUids);
				if (type == History.TYPE_SYNC_ITEM) {
					ext.markAsRead(itemUids, subUids);
				} else {
					// keep_unread is read from the item rows at send time, not from when the
					// change was queued.
					Set<String> kept = new HashSet<String>(queryStrings(Item.CONTENT_URI, Item._UID, Item._KEEP_UNREAD + " = 1", null));
					List<String> keep = new ArrayList<String>();
					List<String> plain = new ArrayList<String>();
					for (String uid : itemUids) {
						(kept.contains(uid) ? keep : plain).add(uid);
					}
					if (keep.size() > 0) ext.markAsUnread(keep.toArray(new String[keep.size()]), subUids, true);
					if (plain.size() > 0) ext.markAsUnread(plain.toArray(new String[plain.size()]), subUids, false);
				}
			} else {
				String p = params.get(i);
				// For mark-all rows, the history sync time holds seconds (markAll stores time /
				// 1000) and is passed on as the age limit.
				long olderThan = rows.get(i)[2];
				if (type == History.TYPE_MARK_ALL_SUB) {
					ext.markAllAsRead(p, null, olderThan);
				} else if (type == History.TYPE_MARK_ALL_TAG) {
					ext.markAllAsRead(null, p, olderThan);
				} else if (type == History.TYPE_MARK_ALL) {
					ext.markAllAsRead(null, null, olderThan);
				} else if (type == History.TYPE_DELETE_ITEM) {
					ext.deleteItem(p);
				}
				// Rows of any other type are also marked done without a call.
				done.add(String.valueOf(rows.get(i)[0]));
				i++;
			}
			ContentValues cv = new ContentValues();
			cv.put(History._DONE, 1);
			// Marks the batch done only after its call returns. A throwing call leaves that batch
			// and every later one open.
			mResolver.update(History.CONTENT_URI, cv, idIn(done.size()), done.toArray(new String[done.size()]));
		}
	}

	private String[] getSubUidsOfItems(String[] itemUids) {
		// The IN subquery yields each subscription once, however many items share it.
		StringBuilder w = new StringBuilder("_id IN (SELECT sub_id FROM item WHERE uid IN (");
		for (int i = 0; i < itemUids.length; i++) {
			w.append(i > 0 ? ",?" : "?");
		}
		w.append("))");
		List<String> subs = queryStrings(Subscription.CONTENT_URI, Subscription._UID, w.toString(), itemUids);
		return subs.toArray(new String[subs.size()]);
	}

	/**
	 * Drops the history rows already sent.
	 */
	public void clearHistory() {
		mResolver.delete(History.CONTENT_URI, History._DONE + " = 1", null);
	}

	/**
	 * Drops the unread uid list the last sync brought.
	 */
	public void removeLocalReads() {
		mResolver.delete(ItemSync.CONTENT_URI, null, null);
	}

	/**
	 * Marks read the items matching the search query (all items, or the filter's subscription or
	 * tag as ReaderHelper.itemFilter holds it).
	 */
	public void syncMarkAllAsRead(String query, long syncTime) {
		List<String> w = new ArrayList<String>();
		List<String> wa = new ArrayList<String>();
		// Items kept unread are never marked here.
		w.add("item.read = 0 AND item.keep_unread = 0");
		appendQuerySelection(query, w, wa);
		Cursor csr = mResolver.query(Item.CONTENT_URI, Item.SELECT_ID, TextUtils.join(" AND ", w), wa.toArray(new String[wa.size()]), null);
		List<Long> ids = new ArrayList<Long>();
		if (csr != null) {
			try {
				while (csr.moveToNext()) ids.add(csr.getLong(0));
			} finally {
				csr.close();
			}
		}
		long[] a = new long[ids.size()];
		for (int i = 0; i < a.length; i++) a[i] = ids.get(i);
		// temp false sends the change at once; with no matching ids, markAsRead returns early.
		markAsRead(a, null, null, false, false);
	}

	/**
	 * Marks all items read; with all false only those updated before time (ms).
	 */
	public void syncMarkAllAsRead(long time, boolean all) {
		ContentValues cv = new ContentValues();
		cv.put(Item._READ, 1);
		cv.put(Item._READ_TIME, time);
		cv.put(Item._SYNC_TIME, time);
		String w = "read = 0 AND keep_unread = 0";
		String[] wa = null;
		if (!all) {
			w += " AND updated_time < ?";
			// read_time and sync_time take milliseconds, but updated_time is in seconds, hence
			// time / 1000. For example, 5000 ms compares as 5.
			wa = new String[] { String.valueOf(time / 1000) };
		}
		markAll(History.TYPE_MARK_ALL, null, time, cv, w, wa);
	}

	public void syncMarkAllAsRead(Subscription sub, long time, boolean all) {
		ContentValues cv = new ContentValues();
		cv.put(Item._READ, 1);
		cv.put(Item._READ_TIME, time);
		cv.put(Item._SYNC_TIME, time);
		String w = "read = 0 AND keep_unread = 0 AND sub_id = ?";
		String[] wa = new String[] { String.valueOf(sub.id) };
		if (!all) {
			w += " AND updated_time < ?";
			wa = new String[] { String.valueOf(sub.id), String.valueOf(time / 1000) };
		}
		markAll(History.TYPE_MARK_ALL_SUB, sub.uid, time, cv, w, wa);
	}

	public void syncMarkAllAsRead(Tag tag, long time, boolean all) {
		// The starred tag (type 1) becomes a plain item update on the starred flag.
		if (tag.type == 1) {
			ContentValues cv = new ContentValues();
			cv.put(Item._READ, 1);
			cv.put(Item._READ_TIME, time);
			cv.put(Item._SYNC_TIME, time);
			String w = "read = 0 AND keep_unread = 0 AND starred = 1";
			String[] wa = null;
			if (!all) {
				w += " AND updated_time < ?";
				wa = new String[] { String.valueOf(time / 1000) };
			}
			markAll(History.TYPE_MARK_ALL_TAG, tag.uid, time, cv, w, wa);
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("tag_uid", tag.uid);
		cv.put("sync_time", time);
		// Values for the provider's tag statement, not item columns.
		cv.put("all", all);
		markAll(History.TYPE_MARK_ALL_TAG, tag.uid, time, cv, null, null);
	}

	/**
	 * Runs one local mark-all (an item update, or the tag statement when w is null), queues it for
	 * the extension with the age limit in seconds and sends it.
	 */
	private void markAll(int type, String uid, long time, ContentValues cv, String w, String[] wa) {
		mResolver.beginTransaction();
		try {
			// w null selects the provider's tag statement with cv as its parameters.
			if (w == null) {
				mResolver.update(ReaderProvider.URI_UPDATE_MARK_TAG, cv, null, null);
			} else {
				mResolver.update(Item.CONTENT_URI, cv, w, wa);
			}
			// The history row stores seconds, which pushHistory passes to the extension as
			// olderThan.
			queueHistory(type, uid, time / 1000);
			updateUnreads();
			mResolver.successTransaction();
		} finally {
			mResolver.endTransaction();
		}
		AppHelper.refreshUI(mContext, true);
		// Sends at once on the calling thread; errors are swallowed.
		syncLocalReads();
	}

	/**
	 * Recounts unread items of every subscription and tag and stores the total.
	 */
	public void updateUnreads() {
		// The provider recounts per subscription and tag. The total unread items are then counted
		// and stored per component.
		mResolver.update(ReaderProvider.URI_UPDATE_UNREADS, null, null, null);
		Cursor csr = mResolver.query(Item.CONTENT_URI, Item.SELECT_COUNT, "read = 0", null, null);
		int count = 0;
		if (csr != null) {
			try {
				if (csr.moveToFirst()) count = csr.getInt(0);
			} finally {
				csr.close();
			}
		}
		Prefs.setUnreadCount(mContext, getComponentNameString(), count);
	}

	// //////////////////////////////////////////////////////////////////////
	// == Syncing ==
	// //////////////////////////////////////////////////////////////////////

	/**
	 * Full sync: queued changes go out, then subscriptions and tags, the items of every
	 * subscription not excluded from syncing, and the read state of the extension come in.
	 * Counts new items, per notifying subscription too.
	 */
	public Counter syncEx(long syncTime) throws IOException, RemoteException, ReaderException {
		// Local reads and unreads go out before the extension's unread list is fetched. Otherwise
		// URI_UPDATE_READS below would undo changes that were not yet sent.
		pushHistory();
		syncReaderListsEx(syncTime);

		Counter counter = new Counter();
		counter.feedCount = new SparseIntArray();
		// Every notifying subscription starts with a count of 0.
		for (Integer id : getNotifiedSubscripionTitles().keySet()) {
			counter.feedCount.put(id, 0);
		}

		int limit = Prefs.getSyncItemLimit(mContext);
		for (Subscription sub : getSubList()) {
			if (sub.syncExcluded) continue;
			// Each call reaches the extension and may throw, leaving earlier subscriptions already
			// stored.
			syncItems(getExtension().getItemList(sub.uid, limit, 0, false), sub, null, false, syncTime, counter);
		}

		// read state: local unread items the extension no longer lists are read
		List<String> unread = getExtension().getUnreadItemUids(Integer.MAX_VALUE);
		mResolver.beginTransaction();
		try {
			// The uid list is rebuilt from scratch on every sync.
			mResolver.delete(ItemSync.CONTENT_URI, null, null);
			for (String uid : unread) {
				ItemSync is = new ItemSync();
				is.uid = uid;
				mResolver.insert(ItemSync.CONTENT_URI, is.toContentValues());
			}
			mResolver.update(ReaderProvider.URI_UPDATE_READS, null, null, null);
			updateUnreads();
			mResolver.successTransaction();
		} finally {
			mResolver.endTransaction();
		}
		AppHelper.refreshUI(mContext, true);
		return counter;
	}

	/**
	 * Brings subscriptions, tags and the folder links of the extension into the database; what
	 * the extension no longer has goes.
	 */
	public void syncReaderListsEx(long syncTime) throws IOException, RemoteException, ReaderException {
		IReaderExtension ext = getExtension();
		List<ITag> tags = ext.getTagList(syncTime);
		List<ISubscription> subs = ext.getSubscriptionList(syncTime);
		// Missing lists abort the sync before anything changes.
		if (tags == null || subs == null) {
			throw new ReaderException("No lists from the extension");
		}

		mResolver.beginTransaction();
		try {
			Set<String> tagUids = new HashSet<String>();
			int sort = 0;
			for (ITag t : tags) {
				tagUids.add(t.uid);
				ContentValues cv = Tag.toContentValues(t);
				cv.remove(Tag._ID);
				cv.put(Tag._SYNC_TIME, syncTime);
				if (mResolver.update(Tag.CONTENT_URI, cv, Tag._UID + " = ?", new String[] { t.uid }) == 0) {
					// New tags take their position in the extension's list as sort; existing rows
					// keep their manual sort.
					cv.put(Tag._SORT, sort);
					mResolver.insert(Tag.CONTENT_URI, cv);
				}
				sort++;
			}
			for (Tag t : getTagList(false, false, true)) {
				// Saved searches stay even when the extension does not list them; any other tag it
				// dropped is deleted.
				if (!tagUids.contains(t.uid) && t.type != Tag.TYPE_TAG_FILTER) {
					mResolver.delete(Tag.CONTENT_URI, Tag._UID + " = ?", new String[] { t.uid });
				}
			}

			Set<String> subUids = new HashSet<String>();
			// All folder links are dropped and rebuilt from the extension inside this transaction.
			mResolver.delete(Tag2Sub.CONTENT_URI, null, null);
			sort = 0;
			for (ISubscription s : subs) {
				subUids.add(s.uid);
				ContentValues cv = Subscription.toContentValues(s);
				cv.remove(Subscription._ID);
				cv.put(Subscription._ICON, s.icon);
				if (mResolver.update(Subscription.CONTENT_URI, cv, Subscription._UID + " = ?", new String[] { s.uid }) == 0) {
					cv.put(Subscription._SORT, sort);
					// A new subscription gets the same position in both manual orders.
					cv.put(Subscription._SORT2, sort);
					mResolver.insert(Subscription.CONTENT_URI, cv);
				}
				sort++;
				// The row is read back to get its id for the folder links; after the update or
				// insert it exists.
				Subscription stored = getSubByUid(s.uid, false);
				for (String tagUid : s.tags) {
					ContentValues link = new ContentValues();
					link.put(Tag2Sub._TAG_UID, tagUid);
					link.put(Tag2Sub._SUB_ID, stored.id);
					mResolver.insert(Tag2Sub.CONTENT_URI, link);
				}
			}
			for (Subscription s : getSubList()) {
				if (!subUids.contains(s.uid)) {
					String[] wa = new String[] { String.valueOf(s.id) };
					// Items of a dropped subscription are deleted before its row. Its folder links
					// were already rebuilt without it.
					mResolver.delete(Item.CONTENT_URI, Item._SUB_ID + " = ?", wa);
					mResolver.delete(Subscription.CONTENT_URI, Subscription._ID + " = ?", wa);
				}
			}
			// Recounts per subscription and tag only; the stored total is left to updateUnreads.
			mResolver.update(ReaderProvider.URI_UPDATE_UNREADS, null, null, null);
			mResolver.successTransaction();
		} finally {
			mResolver.endTransaction();
		}
		ReaderVar.clearCachedSubs();
		AppHelper.refreshUI(mContext);
	}

	/**
	 * Fetches up to limit items of one subscription; returns the number of new ones.
	 */
	public int syncSubItemsEx(Subscription sub, long syncTime, boolean unreadOnly, int limit) throws IOException, RemoteException {
		Counter counter = new Counter();
		syncItems(getExtension().getItemList(sub.uid, limit, 0, unreadOnly), sub, null, false, syncTime, counter);
		updateUnreads();
		AppHelper.refreshUI(mContext, true);
		return counter.count;
	}

	/**
	 * Fetches up to limit items of one tag; starred items are flagged, items of other tags linked to
	 * it unless noTagLink. Returns the number of new ones.
	 */
	public int syncTagItemsEx(String tagUid, boolean starred, long syncTime, boolean unreadOnly, int limit, boolean noTagLink) throws IOException, RemoteException {
		Counter counter = new Counter();
		// Passing no subscription makes syncItems take each item's subscription from its feed
		// tags.
		syncItems(getExtension().getItemList(tagUid, limit, 0, unreadOnly), null, noTagLink ? null : tagUid, starred, syncTime, counter);
		ContentValues cv = new ContentValues();
		cv.put(Tag._SYNC_TIME, syncTime);
		mResolver.update(Tag.CONTENT_URI, cv, Tag._UID + " = ?", new String[] { tagUid });
		updateUnreads();
		AppHelper.refreshUI(mContext, true);
		return counter.count;
	}

	/**
	 * Stores extension items: known uids are updated, new ones inserted (and counted) with their
	 * read state; their labels (item tags) are linked. sub null takes each item's subscription
	 * from its feed uid ("feed/…" tags), tagUid links every item to that tag.
	 */
	private void syncItems(List<IItem> items, Subscription sub, String tagUid, boolean starred, long syncTime, Counter counter) {
		if (items == null) return;
		Map<String, Long> subIds = new HashMap<String, Long>();
		long newest = 0;
		mResolver.beginTransaction();
		try {
			for (IItem item : items) {
				// Items without a uid cannot be matched by uid and are skipped.
				if (TextUtils.isEmpty(item.uid)) continue;
				long subId = sub != null ? sub.id : 0;
				List<String> labels = new ArrayList<String>();
				for (String t : item.getTags()) {
					if (t.startsWith("feed/")) {
						if (subId == 0) {
							if (!subIds.containsKey(t)) {
								Subscription s = getSubByUid(t, false);
								subIds.put(t, s == null ? 0L : s.id);
							}
							// Each feed uid is looked up once per call and cached in subIds. An
							// unknown feed gives 0.
							subId = subIds.get(t);
						}
					} else {
						labels.add(t);
					}
				}
				if (tagUid != null && !labels.contains(tagUid)) labels.add(tagUid);
				if (starred) item.starred = true;

				ContentValues cv = Item.toContentValues(item, subId, syncTime);
				// subId 0 is removed so an update keeps the row's subscription and an insert takes
				// the column default, 0.
				if (subId == 0) cv.remove(Item._SUB_ID);
				if (mResolver.update(Item.CONTENT_URI, cv, Item._UID + " = ?", new String[] { item.uid }) == 0) {
					// The read state is set only on insert, so the local read state of known items
					// stays.
					cv.put(Item._READ, item.read ? 1 : 0);
					mResolver.insert(Item.CONTENT_URI, cv);
					// Only new unread items count, keyed by subscription id as an int.
					if (!item.read) counter.increment((int) subId);
				}
				// In seconds, as updated_time is stored.
				newest = Math.max(newest, item.updatedTime);

				// All links of the item are replaced by the extension's labels, including ones
				// added locally through addTag.
				mResolver.delete(Tag2Item.CONTENT_URI, Tag2Item._ITEM_UID + " = ?", new String[] { item.uid });
				for (String label : labels) {
					ContentValues link = new ContentValues();
					link.put(Tag2Item._TAG_UID, label);
					link.put(Tag2Item._ITEM_UID, item.uid);
					link.put(Tag2Item._SYNC_TIME, syncTime);
					mResolver.insert(Tag2Item.CONTENT_URI, link);
				}
			}
			if (sub != null) {
				ContentValues cv = new ContentValues();
				cv.put(Subscription._SYNC_TIME, syncTime);
				// The newest item time only ever moves forward.
				if (newest > sub.newestItemTime) cv.put(Subscription._NEWEST_ITEM_TIME, newest);
				mResolver.update(Subscription.CONTENT_URI, cv, Subscription._ID + " = ?", new String[] { String.valueOf(sub.id) });
				sub.syncTime = syncTime;
			}
			mResolver.successTransaction();
		} finally {
			mResolver.endTransaction();
		}
	}

	// //////////////////////////////////////////////////////////////////////

	private List<String> queryStrings(android.net.Uri uri, String column, String w, String[] wa) {
		List<String> list = new ArrayList<String>();
		// Reads the single projected column of every row as text; a null cursor gives an empty
		// list.
		Cursor csr = mResolver.query(uri, new String[] { column }, w, wa, null);
		if (csr != null) {
			try {
				while (csr.moveToNext()) {
					list.add(csr.getString(0));
				}
			} finally {
				csr.close();
			}
		}
		return list;
	}
}
