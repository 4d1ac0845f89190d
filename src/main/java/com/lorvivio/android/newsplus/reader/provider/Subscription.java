/*
 * Maps a feed subscription between a Java object and the "subscription" table behind the reader
 * content provider. The static column names, CREATE TABLE statement, index list and upgrade
 * statements describe that table to whatever builds the database. toContentValues turns any
 * ISubscription into a row for insert or update, and init or the constructors read a row back into
 * an object. The cursor passed to init must contain every column in DEFAULT_SELECT. Two instances
 * count as equal when their row ids match.
 */
package com.lorvivio.android.newsplus.reader.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lorvivio.android.reader.api.provider.ISubscription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Subscription extends ISubscription implements Serializable, BaseColumns {
	private static final long serialVersionUID = 1L;
	
	public boolean imageFit;
	public boolean javascript;
	/**
	 * These int display settings are stored with a default of -1 in the table, and clear() also
	 * resets them to -1.
	 */
	public int offlineContent;
	public int displayContent;
	public int linkFormat;
	public int autoReadability;
	public int userAgent;
	/**
	 * Read from the sync_time column and reset to 0 by clear().
	 */
	public long syncTime;
	public boolean syncExcluded;
	public boolean hidden;
	public boolean notification;
	
	public static final String TABLE_NAME = "subscription";
	/**
	 * Row-specific URIs are built from this base by getContentUri, which appends the row id.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.lorvivio.android.newsplus.provider.reader/" + TABLE_NAME);
	
	public static final String _UID = "uid";
	public static final String _TITLE = "title";
	public static final String _HTML_URL = "html_url";
	public static final String _ICON = "icon";
	public static final String _SORTID = "sortid";
	public static final String _SORT = "sort";
	public static final String _SORT2 = "sort2";
	public static final String _UNREAD_COUNT = "unread_count";
	public static final String _NEWEST_ITEM_TIME = "newest_item_time";
	public static final String _SYNC_TIME = "sync_time";
	public static final String _SYNC_EXLUDED = "sync_excluded";
	public static final String _IMAGE_FIT = "image_fit";
	public static final String _JAVASCRIPT = "javascript";
	public static final String _OFFLINE_CONTENT = "offline_content";
	public static final String _DISPLAY_CONTENT = "display_content";
	public static final String _LINK_FORMAT = "link_format";
	public static final String _AUTO_READABILITY = "auto_readability";
	public static final String _USER_AGENT = "user_agent";
	public static final String _NOTIFICATION = "notification";
	public static final String _HIDDEN = "hidden";
	
	public static final String COLUMN_UID = "sub_uid";
	public static final String COLUMN_ID = "sub_id";
	public static final String COLUMN_SORT = "sub_sort";
	public static final String COLUMN_SORT2 = "sub_sort2";
	
	public static final String COLUMN_TITLE = "sub_title";
	
	/**
	 * Holds exactly the 18 columns that init reads, so a cursor queried with this projection can
	 * be passed to init.
	 */
	public static final String[] DEFAULT_SELECT = { _ID, _UID, _TITLE, _HTML_URL, _ICON, _UNREAD_COUNT, _NEWEST_ITEM_TIME, _SYNC_TIME, _SYNC_EXLUDED, _HIDDEN, _NOTIFICATION, _IMAGE_FIT, _JAVASCRIPT, _OFFLINE_CONTENT, _DISPLAY_CONTENT, _LINK_FORMAT, _AUTO_READABILITY, _USER_AGENT };
	public static final String[] PREFIX_SELECT;
	static 
	{
		// Qualifies each column with the table name, so "uid" becomes "subscription.uid". This
		// keeps names unambiguous when a query joins other tables that use the same column names,
		// such as _id or uid.
		PREFIX_SELECT = new String[DEFAULT_SELECT.length];
		for (int i = 0; i < PREFIX_SELECT.length; i++) {
			PREFIX_SELECT[i] = TABLE_NAME + "." + DEFAULT_SELECT[i];
		}
	}
	
	/**
	 * IF NOT EXISTS lets this statement run again without error. Flags are stored as INTEGER, and
	 * init treats only the value 1 as true. image_fit and javascript default to on (1), while the
	 * other settings default to -1.
	 */
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + 
			TABLE_NAME + " (" +
			_ID					+ " INTEGER PRIMARY KEY, " + 
			_UID				+ " TEXT NOT NULL," +
			_TITLE				+ " TEXT NOT NULL," +
			_HTML_URL			+ " TEXT," +
			_ICON				+ " TEXT," +
			_SORTID				+ " TEXT," +
			_SORT				+ " INTEGER NOT NULL DEFAULT 0," +
			_SORT2				+ " INTEGER NOT NULL DEFAULT 0," +
			_UNREAD_COUNT		+ " INTEGER NOT NULL DEFAULT 0," + 	// unread count
			_NEWEST_ITEM_TIME	+ " INTEGER NOT NULL DEFAULT 0," +
			_SYNC_TIME			+ " INTEGER NOT NULL DEFAULT 0," + 	// last synchronization time
			_SYNC_EXLUDED		+ " INTEGER NOT NULL DEFAULT 0," + 	// excluded from synchronization 
			_IMAGE_FIT          + " INTEGER NOT NULL DEFAULT 1," +
			_JAVASCRIPT         + " INTEGER NOT NULL DEFAULT 1," +
			_OFFLINE_CONTENT    + " INTEGER NOT NULL DEFAULT -1," +
			_DISPLAY_CONTENT	+ " INTEGER NOT NULL DEFAULT -1," +
			_LINK_FORMAT 		+ " INTEGER NOT NULL DEFAULT -1," +
			_AUTO_READABILITY	+ " INTEGER NOT NULL DEFAULT -1," +
			_USER_AGENT			+ " INTEGER NOT NULL DEFAULT -1," +
			_NOTIFICATION		+ " INTEGER NOT NULL DEFAULT 0," +
			_HIDDEN				+ " INTEGER NOT NULL DEFAULT 0" +
			")";
	
	/**
	 * Adds one ALTER for each schema step the old database lacks, and newVersion is not consulted.
	 * For example, oldVersion 20 yields both statements, 21 yields only the notification column,
	 * and 22 or higher yields an empty array. A column added here must also appear in
	 * SQL_CREATE_TABLE with the same default, because fresh installs get only the CREATE
	 * statement.
	 */
	public static String[] sqlForUpgrade(int oldVersion, int newVersion) {
		List<String> sql = new ArrayList<String>();
		
		if (oldVersion < 21) sql.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + _USER_AGENT + " INTEGER NOT NULL DEFAULT -1;");
		if (oldVersion < 22) sql.add("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + _NOTIFICATION + " INTEGER NOT NULL DEFAULT 0;");
		
		return sql.toArray(new String[sql.size()]);
	}
	
	// select columns for a cursor
	public static final String[] SELECT_ID = { _ID };
	public static final String[] SELECT_UID = { _UID };
	public static final String[] SELECT_ICON = { _ICON };
	/**
	 * Yields a single-row, single-column cursor holding the number of rows matched.
	 */
	public static final String[] SELECT_COUNT = { "COUNT(" + _ID + ")" };

	// index columns that get created
	public static final String[][] INDEX_COLUMNS = {
		{ _ID }
		, { _UID }
		, { _NEWEST_ITEM_TIME }
		, { _SORT }
		, { _SORT2 }
		, { _UNREAD_COUNT }
		, { _HIDDEN }
	};
	
	/**
	 * _id is written only when positive, so an id of 0 leaves the database to assign one. A null
	 * uid becomes "" and a null title becomes "(No Title)" to satisfy the NOT NULL columns.
	 * htmlUrl is written even when null. The per-subscription settings and counts are not
	 * included, so an update with these values leaves them as stored.
	 */
	public static ContentValues toContentValues(ISubscription sub) {
		ContentValues values = new ContentValues();
		
		if (sub.id > 0) values.put(_ID, sub.id);
		values.put(_UID, sub.uid != null ? sub.uid : "");
		values.put(_TITLE, sub.title != null ? sub.title : "(No Title)");
		values.put(_HTML_URL, sub.htmlUrl);
		if (sub.sortid != null) values.put(_SORTID, sub.sortid); // don't overwrite if no sortid given
		if (sub.newestItemTime > 0) values.put(_NEWEST_ITEM_TIME, sub.newestItemTime);
		
		return values;
	}
	
	public Subscription() {}
	
	public Subscription(Cursor csr) {
		init(csr);
	}
	
	/**
	 * Reads the cursor's current row, so the cursor must already be positioned on one.
	 */
	public void init(Cursor csr) {
		this.id = csr.getLong(csr.getColumnIndex(_ID));
		this.uid = csr.getString(csr.getColumnIndex(_UID));
		this.title = csr.getString(csr.getColumnIndex(_TITLE));
		this.htmlUrl = csr.getString(csr.getColumnIndex(_HTML_URL));
		this.icon = csr.getString(csr.getColumnIndex(_ICON));
		this.unreadCount = csr.getInt(csr.getColumnIndex(_UNREAD_COUNT));
		this.newestItemTime = csr.getLong(csr.getColumnIndex(_NEWEST_ITEM_TIME));
		this.syncTime = csr.getLong(csr.getColumnIndex(_SYNC_TIME));
		this.syncExcluded = csr.getInt(csr.getColumnIndex(_SYNC_EXLUDED)) == 1;
		this.hidden = csr.getInt(csr.getColumnIndex(_HIDDEN)) == 1;
		this.notification = csr.getInt(csr.getColumnIndex(_NOTIFICATION)) == 1;
		this.imageFit = csr.getInt(csr.getColumnIndex(_IMAGE_FIT)) == 1;
		this.javascript = csr.getInt(csr.getColumnIndex(_JAVASCRIPT)) == 1;
		this.offlineContent = csr.getInt(csr.getColumnIndex(_OFFLINE_CONTENT));
		this.displayContent = csr.getInt(csr.getColumnIndex(_DISPLAY_CONTENT));
		this.linkFormat = csr.getInt(csr.getColumnIndex(_LINK_FORMAT));
		this.autoReadability = csr.getInt(csr.getColumnIndex(_AUTO_READABILITY));
		this.userAgent = csr.getInt(csr.getColumnIndex(_USER_AGENT));
	}
	
	/**
	 * Copies the filter cursor's label into title. The display settings and notification keep
	 * their Java defaults (false or 0), not the table defaults.
	 */
	public Subscription(Tag2Sub.FilterCursor csr) {
		this.id = csr.id;
		this.uid = csr.uid;
		this.title = csr.label;
		this.htmlUrl = csr.htmlUrl;
		this.unreadCount = csr.unreadCount;
		this.newestItemTime = csr.newestItemTime;
		this.syncTime = csr.syncTime;
		this.syncExcluded = csr.syncExcluded;
		this.hidden = csr.hidden;
		this.icon = csr.icon;
	}
	
	/**
	 * For example, id 42 gives the base CONTENT_URI followed by "/42".
	 */
	public Uri getContentUri() {
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}
	
	/**
	 * Resets the object for reuse and returns it for chaining. The int settings go back to -1 as
	 * in the table, but imageFit and javascript become false even though their column default is
	 * 1. It also calls clearTags inherited from ISubscription.
	 */
	public Subscription clear() {
		this.id = 0;
		this.uid = null;
		this.sortid = null;
		this.title = null;
		this.htmlUrl = null;
		this.unreadCount = 0;
		this.newestItemTime = 0;
		this.syncTime = 0;
		this.syncExcluded = false;
		this.hidden = false;
		this.notification = false;
		this.imageFit = false;
		this.javascript = false;
		this.offlineContent = -1;
		this.displayContent = -1;
		this.linkFormat = -1;
		this.autoReadability = -1;
		this.userAgent = -1;
		clearTags();
		
		return this;
	}

	@Override
	public boolean equals(Object o) {
		// Compares only row ids, so two unsaved instances with id 0 are equal.
		return o == this || o instanceof Subscription && ((Subscription) o).id == this.id;
	}
	
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder(64);
		buff.append("Subscription{id=").append(id);
		buff.append(",uid=").append(uid);
		buff.append(",title=").append(title).append("}");
		return new String(buff);
	}

}
