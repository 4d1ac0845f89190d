/*
 * Defines the SQLite schema, SQL statements, projections and sort clauses for news items, and maps
 * rows between Cursor and ContentValues for the provider at CONTENT_URI. Rows are read either
 * through init(Cursor), which looks each column up by name, or through FilterCursor, which
 * resolves column indexes once and can refill one reused Item per row. Writes go through
 * toContentValues, or through updateContent, which brackets a single-column update with begin,
 * success and end queries on ReaderProvider URIs. getItemBy fetches the first matching row through
 * a CursorLoader or the ContentResolver and always closes the cursor. Static helpers build the
 * ORDER BY clause from Prefs and list the ALTER statements for older databases.
 */
package com.lorvivio.android.newsplus.news.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.reader.provider.ReaderProvider;
import com.lorvivio.android.reader.api.provider.IItem;
import com.lorvivio.android.reader.api.provider.IMedia;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Fields such as id, uid, title, content and the media strings are inherited from IItem, and
 * BaseColumns supplies the _ID column name used as the primary key.
 */
public class Item extends IItem implements Serializable, BaseColumns {

	private static final long		serialVersionUID	= 1L;

	public static final String	TABLE_NAME				= "item";
	public static final String	CONTENT_TYPE			= "vnd.android.cursor.dir/vnd.com.lorvivio.android.newsplus.provider.news.item";
	public static final String	CONTENT_ITEM_TYPE		= "vnd.android.cursor.item/vnd.com.lorvivio.android.newsplus.provider.news.item";
	public static final Uri		CONTENT_URI				= Uri.parse("content://com.lorvivio.android.newsplus.provider.news/item");

	public static final String	_UID						= "uid";
	public static final String	_TAG_UID					= "tag_uid";
	public static final String	_TITLE							= "title";
	public static final String	_CONTENT						= "content";
	public static final String	_AUTHOR							= "author";
	public static final String	_LINK								= "link";
	public static final String	_IMAGE							= "image";
	public static final String	_VIDEO							= "video";
	public static final String	_AUDIO							= "audio";
	public static final String	_SHARER							= "sharer";
	public static final String	_PUBLISHED_TIME				= "published_time";
	public static final String	_UPDATED_TIME				= "updated_time";
	public static final String	_STARRED						= "starred";
	public static final String	_CACHED							= "cached";
	public static final String	_READ						= "read";
	public static final String	_READ_TIME					= "read_time";
	public static final String	_SYNC_TIME					= "sync_time";

	public static final int			ORDER_BY_NEWER				= 1;
	public static final int			ORDER_BY_OLDER				= 2;
	public static final int			ORDER_BY_SUBSCRIPTION	= 3;

	/**
	 * uid, tag_uid and title are NOT NULL; toContentValues substitutes "" or "(No title)" for null
	 * values so rows built from it satisfy these constraints.
	 */
	public static final String SQL_CREATE_TABLE = 
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + 
					_ID + " INTEGER PRIMARY KEY, " + 
					_UID + " TEXT NOT NULL," + 
					_TAG_UID + " TEXT NOT NULL," + 
					_TITLE + " TEXT NOT NULL," + 
					_CONTENT + " TEXT," + 
					_AUTHOR + " TEXT," + 
					_LINK + " TEXT," + 
					_IMAGE + " TEXT," + 
					_VIDEO + " TEXT," + 
					_AUDIO + " TEXT," + 
					_SHARER + " TEXT," + 
					_PUBLISHED_TIME + " INTEGER NOT NULL DEFAULT 0," + 
					_UPDATED_TIME + " INTEGER NOT NULL DEFAULT 0," + 
					_STARRED + " INTEGER NOT NULL DEFAULT 0," + 
					_CACHED + " INTEGER NOT NULL DEFAULT 0," + 
					_READ + " INTEGER NOT NULL DEFAULT 0," + 
					_READ_TIME + " INTEGER NOT NULL DEFAULT 0," + 
					_SYNC_TIME + " INTEGER NOT NULL DEFAULT 0)"; 
	 
	/**
	 * The fifteen placeholders must be bound in exactly this column order, which differs from
	 * DEFAULT_SELECT; read and read_time are not listed, so new rows take their default of 0.
	 */
	public static final String SQL_INSERT = 
			"INSERT INTO " + TABLE_NAME + " (" + 
					_UID + ", " + 
					_TAG_UID + ", " + 
					_TITLE + ", " + 
					_CONTENT + ", " + 
					_AUTHOR + ", " + 
					_LINK + ", " + 
					_IMAGE + ", " + 
					_VIDEO + ", " + 
					_AUDIO + ", " + 
					_SHARER + ", " + 
					_PUBLISHED_TIME + ", " + 
					_STARRED + ", " + 
					_CACHED + ", " + 
					_SYNC_TIME + ", " + 
					_UPDATED_TIME + 
					") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";

	/**
	 * Clears the read flag only when the row was synced after it was last read: with read_time 100
	 * and sync_time 200 read becomes 0, while read_time 300 leaves it unchanged.
	 */
	public static final String SQL_UPDATE_UNREAD = 
			"UPDATE " + TABLE_NAME + " SET " + _READ + " = 0 " +  
			"WHERE " + _UID + " = ? AND " + _READ_TIME + " < " + _SYNC_TIME;

	public static final String[] DEFAULT_SELECT = {
		_ID, _UID, _TAG_UID, _TITLE, _CONTENT, _AUTHOR, _LINK, _IMAGE, _VIDEO, _AUDIO, 
		_SHARER, _PUBLISHED_TIME, 
		_READ, _READ_TIME, _STARRED, _CACHED, _SYNC_TIME, _UPDATED_TIME
	};

	/**
	 * Filled by the static block below at the same indexes as DEFAULT_SELECT, with every column
	 * prefixed by the table name so joins stay unambiguous.
	 */
	public static final String[] PREFIX_SELECT 					= new String[DEFAULT_SELECT.length];
	public static final String[] PREFIX_SELECT_NO_CONTENT	= new String[DEFAULT_SELECT.length];
	public static final String[] PREFIX_SELECT_SHORT_CONTENT	= new String[DEFAULT_SELECT.length];

	static {
		for (int i = 0; i < PREFIX_SELECT.length; i++) {
			String col = DEFAULT_SELECT[i];
			PREFIX_SELECT[i] = TABLE_NAME + "." + col;

			// The no-content projection puts a literal NULL in place of content, and the short
			// projection truncates content to at most 600 characters and aliases it back to
			// content, so lookups by that name still find it.
			if (col.equals(_CONTENT)) {
				PREFIX_SELECT_NO_CONTENT[i] = "NULL";
				PREFIX_SELECT_SHORT_CONTENT[i] = "SUBSTR(" + TABLE_NAME + "." + _CONTENT + ",0,600) AS " + _CONTENT;
			}
			else {
				PREFIX_SELECT_NO_CONTENT[i] = PREFIX_SELECT[i];
				PREFIX_SELECT_SHORT_CONTENT[i] = PREFIX_SELECT[i];
			}
		}
	}

	public static final String[]	SELECT_ID				= { TABLE_NAME + "." + _ID };
	public static final String[]	SELECT_UID				= { TABLE_NAME + "." + _UID };

	public static final String[]	SELECT_COUNT			= { "COUNT(" + _ID + ")" };
	/**
	 * Returns the extreme id together with the row count in one row; a count of 0 means the MAX or
	 * MIN column is null.
	 */
	public static final String[]	SELECT_MAX_ID			= { "MAX(" + _ID + ")", "COUNT(" + _ID + ")" };
	public static final String[]	SELECT_MIN_ID			= { "MIN(" + _ID + ")", "COUNT(" + _ID + ")" };
	public static final String[]	SELECT_UNREAD_COUNT	= { "COUNT(" + _ID + ")" };

	public static final String[][] INDEX_COLUMNS 		= { { _ID }, { _UID }, { _SYNC_TIME } };

	// for UIDs
	public String tagUid			= "";

	/**
	 * Derived from the cached column as any value above 0, while cachedFormat keeps the raw value,
	 * and only cachedFormat is written back by toContentValues.
	 */
	public boolean cached;
	public int cachedFormat;
	
	public String sharer;
	public long syncTime;

	public Item() {}

	public Item(Cursor csr) {
		init(csr);
	}

	/**
	 * The cursor must already be positioned on a row, and every column read here is looked up by
	 * name on each call. starred and read are true only for the value 1, whereas cached is true
	 * for any positive value.
	 */
	public void init(Cursor csr) {
		id = csr.getLong(csr.getColumnIndex(_ID));
		uid = csr.getString(csr.getColumnIndex(_UID));
		tagUid = csr.getString(csr.getColumnIndex(_TAG_UID));
		title = csr.getString(csr.getColumnIndex(_TITLE));
		content = csr.getString(csr.getColumnIndex(_CONTENT));
		author = csr.getString(csr.getColumnIndex(_AUTHOR));
		link = csr.getString(csr.getColumnIndex(_LINK));
		image = csr.getString(csr.getColumnIndex(_IMAGE));
		video = csr.getString(csr.getColumnIndex(_VIDEO));
		audio = csr.getString(csr.getColumnIndex(_AUDIO));
		sharer = csr.getString(csr.getColumnIndex(_SHARER));
		publishedTime = csr.getLong(csr.getColumnIndex(_PUBLISHED_TIME));
		updatedTime = csr.getLong(csr.getColumnIndex(_UPDATED_TIME));
		starred = csr.getInt(csr.getColumnIndex(_STARRED)) == 1;
		cached = csr.getInt(csr.getColumnIndex(_CACHED)) > 0;
		cachedFormat = csr.getInt(csr.getColumnIndex(_CACHED));
		read = csr.getInt(csr.getColumnIndex(_READ)) == 1;
		readTime = csr.getLong(csr.getColumnIndex(_READ_TIME));
		syncTime = csr.getLong(csr.getColumnIndex(_SYNC_TIME));
	}

	/**
	 * True when either a video or an audio string is non-empty; images do not count as media.
	 */
	public boolean hasMedia() {
		if (TextUtils.isEmpty(video)) {
			if (TextUtils.isEmpty(audio)) {
				return false;
			}
		}
		return true;
	}
	
	public boolean hasImage() {
		return !TextUtils.isEmpty(image);
	}
	
	public boolean hasAudio() {
		return !TextUtils.isEmpty(audio);
	}
	
	/**
	 * Returns null for an empty audio string, otherwise the first entry of getAudios() inherited
	 * from IItem; getFirstVideo does the same for video.
	 */
	public IMedia getFirstAudio() {
		return TextUtils.isEmpty(audio)? null : getAudios().get(0);
	}
	
	public boolean hasVideo() {
		return !TextUtils.isEmpty(video);
	}
	
	public IMedia getFirstVideo() {
		return TextUtils.isEmpty(video) ? null : getVideos().get(0);
	}

	/**
	 * _ID is put only when positive, so an item with id 0 lets the database assign the key. read
	 * and read_time are never written, so an update with these values leaves them as stored.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		
		if (id > 0) {
			values.put(_ID, id);
		}
		
		values.put(_UID, uid == null ? "" : uid);
		values.put(_TAG_UID, tagUid == null ? "" : tagUid);
		values.put(_TITLE, title == null ? "(No title)" : title);
		values.put(_CONTENT, content == null ? "" : content);
		values.put(_AUTHOR, author == null ? "" : author);
		values.put(_LINK, link == null ? "" : link);
		values.put(_IMAGE, image == null ? "" : image);
		values.put(_VIDEO, video == null ? "" : video);
		values.put(_AUDIO, audio == null ? "" : audio);
		values.put(_SHARER, sharer == null ? "" : sharer);
		values.put(_PUBLISHED_TIME, publishedTime);
		values.put(_STARRED, starred ? 1 : 0);
		values.put(_CACHED, cachedFormat);
		values.put(_SYNC_TIME, syncTime);
		values.put(_UPDATED_TIME, updatedTime);
		
		return values;
	}

	/**
	 * Only the content column of the row whose _ID equals this.id is changed. The success query
	 * runs only after update returns, so an exception skips it while the end query in finally
	 * still runs.
	 */
	public void updateContent(Context c) {  
		ContentResolver cr = c.getContentResolver();

		String w = _ID + " = ?";
		String[] wa = new String[] { String.valueOf(this.id) };

		// transaction is opened manually and always ended in the finally block
		cr.query(ReaderProvider.URI_TXN_BEGIN, null, null, null, null);

		try {
			ContentValues values = new ContentValues();
			values.put(_CONTENT, this.content == null ? "" : this.content);
			cr.update(CONTENT_URI, values, w, wa);
			cr.query(ReaderProvider.URI_TXN_SUCCESS, null, null, null, null);
		}
		finally {
			cr.query(ReaderProvider.URI_TXN_END, null, null, null, null);
		}
	}

	/**
	 * Databases below version 3 receive the three media columns; for example from 2 yields three
	 * ALTER statements, and from 3 or higher yields an empty array.
	 */
	public static String[] sqlForUpgrade(int from, int newVersion) {
		ArrayList<String> sql = new ArrayList<String>();
		
		if (from < 3) {
			sql.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + _IMAGE + " TEXT;");
			sql.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + _VIDEO + " TEXT;");
			sql.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + _AUDIO + " TEXT;");
		}
		
		return sql.toArray(new String[sql.size()]);
	}

	public static Uri buildSessionUri(String sessionId) {
		return CONTENT_URI.buildUpon().appendPath(sessionId).build();
	}

	/**
	 * Only ORDER_BY_NEWER sorts descending; any other stored value, ORDER_BY_SUBSCRIPTION
	 * included, falls through to ascending. _ID breaks ties between items with the same published
	 * time.
	 */
	public static String getDefaultOrderBy(Context c) {
		if (Prefs.getItemSortType(c) == Item.ORDER_BY_NEWER) {
			return TABLE_NAME + "." + _PUBLISHED_TIME + " desc, " + TABLE_NAME + "." + _ID + " desc";
		}
		else {
			return TABLE_NAME + "." + _PUBLISHED_TIME + " asc, " + TABLE_NAME + "." + _ID + " asc";
		}
	}

	/**
	 * Also clears the inherited tags and returns this, which lets FilterCursor.getItem reset and
	 * reuse its shared instance in one expression.
	 */
	public Item clear() {
		// resets all fields so the instance can be reused
		this.id = 0;
		this.uid = null;
		this.tagUid = null;
		this.title = null;
		this.content = null;
		this.author = null;
		this.link = null;
		this.image = null;
		this.video = null;
		this.audio = null;
		this.sharer = null;
		this.publishedTime = 0;
		this.updatedTime = 0;
		this.starred = false;
		this.cached = false;
		this.cachedFormat = 0;
		this.read = false;
		this.readTime = 0;
		this.syncTime = 0;
		this.clearTags();
		return this;
	}

	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder(256);
		buff.append("Item{");
		buff.append("id=").append(id);
		buff.append(",tagId=").append(tagUid);
		buff.append(",uid=").append(uid);
		buff.append(",title=").append(title);
		buff.append(",sharer=").append(sharer);

		return new String(buff);
	}

	/**
	 * column is concatenated into the selection while value is bound as an argument. With
	 * useLoader the query runs synchronously on the calling thread through loadInBackground. Only
	 * the first row is read; the result is null when the cursor is null or empty.
	 */
	public static Item getItemBy(Context c, String column, String value, boolean useLoader) {
		Item item = null;
		String w = column + " = ?";
		String[] wa = new String[] { value };

		Cursor csr = null;
		if (useLoader) {
			CursorLoader loader = new CursorLoader(c, CONTENT_URI, null, w, wa, null);
			csr = loader.loadInBackground();
		}
		else {
			ContentResolver cr = c.getContentResolver();
			csr = cr.query(CONTENT_URI, null, w, wa, null);
		}

		if (csr != null) {
			try {
				while (csr.moveToNext()) {
					item = new Item(csr);
					break;
				}
			}
			finally {
				csr.close();
			}
		}
		return item;
	}

	public static Item getItemById(Context c, long id, boolean useLoader) {
		return getItemBy(c, _ID, String.valueOf(id), useLoader);
	}

	/**
	 * Wraps a cursor and resolves every column index once in the constructor, so per-row reads
	 * avoid repeated name lookups.
	 */
	public static class FilterCursor extends CursorWrapper {

		/**
		 * When non-null, every getItem call clears and refills this same instance, so a caller
		 * that keeps items across rows must copy them first.
		 */
		private final Item	item; // reuse to reduce GC
		private final int		posId;
		private final int		posUid;
		private final int		posTagUid;
		private final int		posTitle;
		private final int		posContent;
		private final int		posAuthor;
		private final int		posLink;
		private final int		posImage;
		private final int		posVideo;
		private final int		posAudio;
		private final int		posSharer;
		private final int		posPublishedTime;
		private final int		posUpdatedTime;
		private final int		posStarred;
		private final int		posCached;
		private final int		posRead;
		private final int		posReadTime;
		private final int		posSyncTime;

		public FilterCursor(Cursor c) {
			this(c, null);
		}

		/**
		 * Indexes are taken from the wrapped cursor's projection at construction; any column it
		 * lacks gets -1.
		 */
		public FilterCursor(Cursor c, Item item) {
			super(c);

			this.item = item;

			posId = getColumnIndex(Item._ID);
			posUid = getColumnIndex(Item._UID);
			posTagUid = getColumnIndex(Item._TAG_UID);
			posTitle = getColumnIndex(Item._TITLE);
			posContent = getColumnIndex(Item._CONTENT);
			posAuthor = getColumnIndex(Item._AUTHOR);
			posLink = getColumnIndex(Item._LINK);
			posImage = getColumnIndex(Item._IMAGE);
			posVideo = getColumnIndex(Item._VIDEO);
			posAudio = getColumnIndex(Item._AUDIO);
			posSharer = getColumnIndex(Item._SHARER);
			posPublishedTime = getColumnIndex(Item._PUBLISHED_TIME);
			posUpdatedTime = getColumnIndex(Item._UPDATED_TIME);
			posStarred = getColumnIndex(Item._STARRED);
			posCached = getColumnIndex(Item._CACHED);
			posRead = getColumnIndex(Item._READ);
			posReadTime = getColumnIndex(Item._READ_TIME);
			posSyncTime = getColumnIndex(Item._SYNC_TIME);
		}

		/**
		 * Reads the current row into a fresh or recycled Item. Only content is guarded against a
		 * missing column, so with the no-content projection content stays null after clear. The
		 * boolean flags reuse the single-field accessors below.
		 */
		public Item getItem() {
			Item item = (this.item == null) ? new Item() : this.item.clear();

			item.id = getLong(posId);
			item.uid = getString(posUid);
			item.tagUid = getString(posTagUid);
			item.title = getString(posTitle);
			if (posContent != -1) {
				item.content = getString(posContent);
			}
			item.author = getString(posAuthor);
			item.link = getString(posLink);
			item.image = getString(posImage);
			item.video = getString(posVideo);
			item.audio = getString(posAudio);
			item.sharer = getString(posSharer);
			item.publishedTime = getLong(posPublishedTime);
			item.updatedTime = getLong(posUpdatedTime);
			item.starred = isStarred();
			item.cached = isCached();
			item.cachedFormat = getInt(posCached);
			item.read = isRead();
			item.readTime = getLong(posReadTime);
			item.syncTime = getLong(posSyncTime);

			return item;
		}
		
		/**
		 * Single-field accessors for when the whole item is not needed.
		 */
		
		public long getId() {
			return getLong(posId);
		}
		
		public boolean isStarred() {
			return getInt(posStarred) == 1;
		}
		
		public boolean isCached() {
			return getInt(posCached) > 0;
		}
		
		public boolean isRead() {
			return getInt(posRead) == 1;
		}
	}
}
