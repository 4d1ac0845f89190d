/*
 * Exposes the app's news SQLite database (regions, topics, items and topic-to-item links) as a
 * content provider. A static UriMatcher maps each URI to a code, and query, insert, bulkInsert,
 * update and delete switch on that code to pick a table or run fixed SQL. Every operation gets its
 * database from the nested ReaderOpenHelper, which can keep the file on external storage and then
 * opens, creates and upgrades it itself. The one helper instance is shared by all calls, so
 * transaction URIs issued through query act on the same database that later updates use, and the
 * reconnect URI swaps that instance out.
 */
package com.lorvivio.android.newsplus.news.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.util.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class NewsProvider extends ContentProvider {
	/**
	 * Every URI constant below and every UriMatcher pattern is built on this authority string.
	 */
	private static final String AUTHORITY = "com.lorvivio.android.newsplus.provider.news";
	public static final String URI_PREFIX = "content://" + AUTHORITY;

	public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd." + AUTHORITY;
	public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd." + AUTHORITY;

	public static final String DATABASE_DIRECTORY = "NewsPlus/db";
	public static final String DATABASE_NAME = "com.lorvivio.android.newsplus.db";
	public static final String DATABASE_PATH_EXTERNAL = "/NewsPlus/db/" + DATABASE_NAME;
	/**
	 * An existing file whose stored version differs from this value is upgraded through onUpgrade
	 * on the next writable open, and a file at version 0 is built by onCreate.
	 */
	private static final int DATABASE_VERSION = 3;

	public static final String RECONNECT_DB_URI_NAME = URI_PREFIX + "/reconnect_db";
	public static final Uri URI_DB_RECONNECT = Uri.parse(RECONNECT_DB_URI_NAME);

	public static final String RAW_QUERY_URI_NAME = URI_PREFIX + "/raw_query";
	public static final Uri URI_RAW_QUERY = Uri.parse(RAW_QUERY_URI_NAME);

	public static final String SUB_CONTENT_URI_NAME = URI_PREFIX + "/topic";
	/**
	 * Used when a selection names columns of both tables, so item rows can be filtered by their
	 * topic links.
	 */
	public static final String TABLE_TOPIC2ITEM_ITEM_JOIN = "topic2item LEFT JOIN item ON topic2item.item_uid = item.uid";

	public static final String ITEM_CONTENT_URI_NAME = URI_PREFIX + "/item";

	public static final String REGION_CONTENT_URI_NAME = URI_PREFIX + "/region";

	public static final String BEGIN_TXN_URI_NAME = URI_PREFIX + "/begin_txn";
	public static final Uri URI_TXN_BEGIN = Uri.parse(BEGIN_TXN_URI_NAME);

	public static final String SUCCESS_TXN_URI_NAME = URI_PREFIX + "/success_txn";
	public static final Uri URI_TXN_SUCCESS = Uri.parse(SUCCESS_TXN_URI_NAME);

	public static final String END_TXN_URI_NAME = URI_PREFIX + "/end_txn";
	public static final Uri URI_TXN_END = Uri.parse(END_TXN_URI_NAME);

	public static final String ITEMS_INSERT_URI_NAME = URI_PREFIX + "/items_insert";
	public static final Uri URI_ITEMS_INSERT = Uri.parse(ITEMS_INSERT_URI_NAME);

	public static final String TOPIC2ITEM_CONTENT_URI_NAME = URI_PREFIX + "/topic2item";

	public static final String UPDATE_MARK_TOPIC_URI_NAME = URI_PREFIX + "/update_mark_topic";
	public static final Uri URI_UPDATE_MARK_TOPIC = Uri.parse(UPDATE_MARK_TOPIC_URI_NAME);

	public static final String VALUE_TOPIC_UIDS = "topicUids";
	public static final String UPDATE_UNREADS_CONTENT_URI_NAME = URI_PREFIX + "/update_unreads";
	public static final Uri URI_UPDATE_UNREADS = Uri.parse(UPDATE_UNREADS_CONTENT_URI_NAME);

	/**
	 * Replaced by a new instance on the reconnect URI, so code must not keep a reference to an old
	 * helper.
	 */
	private ReaderOpenHelper openHelper;

	private static final int UM_RECONNECT_DB = 4;
	private static final int UM_RAW_QUERY = 5;

	private static final int UM_TOPICS = 12;
	private static final int UM_TOPIC_ID = 13;

	private static final int UM_TAGS_TOPICS = 34;

	private static final int UM_ITEM_ID = 40;
	private static final int UM_ITEMS = 41;
	private static final int UM_ITEMS_UPDATE_UNREAD = 42;
	private static final int UM_ITEMS_INSERT = 43;

	private static final int UM_TOPIC2ITEMS = 53;

	private static final int UM_REGION_ID = 70;
	private static final int UM_REGION = 71;

	private static final int UM_BEGIN_TXN = 1;
	private static final int UM_SUCCESS_TXN = 2;
	private static final int UM_END_TXN = 3;

	private static final int UM_UPDATE_UNREADS = 90;
	private static final int UM_UPDATE_READS = 91;
	private static final int UM_UPDATE_STARRED = 93;

	private static final int UM_UPDATE_MARK_TOPIC = 94;

	/**
	 * The first statement marks read every unread item that has no row in item_sync. The second
	 * marks unread the read items that do have a row there, but only when they were read before
	 * their last sync time.
	 */
	private static final String[] SQL_UPDATE_READS = new String[] {
			"UPDATE item SET read = 1 WHERE uid IN ( SELECT item.uid FROM item"
					+ " LEFT JOIN item_sync ON item.uid = item_sync.uid WHERE item_sync.uid IS NULL AND item.read = 0)",
			"UPDATE item SET read = 0 WHERE uid IN ( SELECT item.uid FROM item"
					+ " LEFT JOIN item_sync ON item.uid = item_sync.uid WHERE item_sync.uid IS NOT NULL AND item.read = 1 AND item.read_time < item.sync_time)", };

	/**
	 * Makes starred match item_sync: items missing from it are unstarred and lose their tag2item
	 * rows, and items present in it are starred.
	 */
	private static final String[] SQL_UPDATE_STARRED = new String[] {
			"UPDATE item SET starred = 0 WHERE uid IN ( SELECT item.uid FROM item"
					+ " LEFT JOIN item_sync ON item.uid = item_sync.uid WHERE item_sync.uid IS NULL AND item.starred = 1)",
			"UPDATE item SET starred = 1 WHERE uid IN ( SELECT item.uid FROM item"
					+ " LEFT JOIN item_sync ON item.uid = item_sync.uid WHERE item_sync.uid IS NOT NULL AND item.starred = 0)",
			"DELETE FROM tag2item WHERE item_uid IN ( SELECT item.uid FROM item LEFT JOIN"
					+ " item_sync ON item.uid = item_sync.uid WHERE item_sync.uid IS NULL)", };

	/**
	 * Recounts topic.unread_count as the number of unread items linked through topic2item with an
	 * action other than -1. A null or empty subIds updates every topic; otherwise subIds goes
	 * straight into an IN list, so it must already be a valid SQL list, for example 'a','b'.
	 */
	private String[] getSqlUpdateUnreads(String subIds) {
		String where = TextUtils.isEmpty(subIds) ? "" : "WHERE topic.uid IN (" + subIds + ")";

		// With no matching rows, COUNT returns a single row whose i._id is null, so the CASE
		// yields 0 for that topic.
		return (new String[] { "UPDATE topic SET unread_count = (SELECT CASE WHEN i._id IS NULL THEN 0 ELSE COUNT(i._id) END"
				+ " FROM item i, topic2item t2i WHERE i.uid = t2i.item_uid AND topic.uid = t2i.topic_uid AND t2i.action <> -1"
				+ " AND i.read = 0)" + where, });
	}

	private static final UriMatcher uriMatcher;

	/**
	 * Item list queries with no limit default to five times this value, that is 250 rows.
	 */
	public static final int LIMIT_ITEM_LIST = 50;

	// URI patterns handled by this provider
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI(AUTHORITY, "reconnect_db", UM_RECONNECT_DB);
		uriMatcher.addURI(AUTHORITY, "raw_query", UM_RAW_QUERY);

		uriMatcher.addURI(AUTHORITY, "begin_txn", UM_BEGIN_TXN);
		uriMatcher.addURI(AUTHORITY, "success_txn", UM_SUCCESS_TXN);
		uriMatcher.addURI(AUTHORITY, "end_txn", UM_END_TXN);

		uriMatcher.addURI(AUTHORITY, "topic", UM_TOPICS);
		uriMatcher.addURI(AUTHORITY, "topic/#", UM_TOPIC_ID);

		uriMatcher.addURI(AUTHORITY, "tags_topics", UM_TAGS_TOPICS);

		uriMatcher.addURI(AUTHORITY, "item/#", UM_ITEM_ID);
		uriMatcher.addURI(AUTHORITY, "item", UM_ITEMS);
		uriMatcher.addURI(AUTHORITY, "items_update_unread", UM_ITEMS_UPDATE_UNREAD);
		uriMatcher.addURI(AUTHORITY, "items_insert", UM_ITEMS_INSERT);

		uriMatcher.addURI(AUTHORITY, "topic2item", UM_TOPIC2ITEMS);

		uriMatcher.addURI(AUTHORITY, "region/#", UM_REGION_ID);
		uriMatcher.addURI(AUTHORITY, "region", UM_REGION);

		uriMatcher.addURI(AUTHORITY, "update_unreads", UM_UPDATE_UNREADS);
		uriMatcher.addURI(AUTHORITY, "update_reads", UM_UPDATE_READS);
		uriMatcher.addURI(AUTHORITY, "update_starred", UM_UPDATE_STARRED);

		uriMatcher.addURI(AUTHORITY, "update_mark_topic", UM_UPDATE_MARK_TOPIC);
	}

	/**
	 * Opens the database either at the default app path, through SQLiteOpenHelper, or at a file on
	 * external storage. In the second case the overrides below manage the file themselves, because
	 * the superclass would only open it at the default path.
	 */
	public class ReaderOpenHelper extends SQLiteOpenHelper {
		private static final String TAG = "ReaderOpenHelper";

		/**
		 * Chosen once in the constructor, and it decides which branch every get and close below
		 * takes.
		 */
		private boolean mUseLocalStorage = true;
		private String mDbPathToUse = null;
		/**
		 * Only used in external mode, where it holds the open database that the get methods reuse.
		 */
		private SQLiteDatabase mDatabase = null;

		/**
		 * Set while a database is being opened, so that a nested call from onCreate, onUpgrade or
		 * onOpen fails instead of opening the file a second time.
		 */
		private boolean mIsInitializing = false;

		public ReaderOpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

			mDbPathToUse = context.getDatabasePath(DATABASE_NAME).toString();
			// External storage is used only when the preference is "sdcard" and the card is
			// mounted; otherwise the default internal path set above stays in place.
			if (Prefs.getDbCacheLocation(context).equals("sdcard") && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File dbDir = new File(Environment.getExternalStorageDirectory(), DATABASE_DIRECTORY);
				if (!dbDir.exists()) {
					dbDir.mkdirs();
				}

				// If the directory cannot be created or written, this falls back to internal
				// storage rather than failing later on open.
				if (dbDir.exists() && dbDir.canWrite()) {
					mUseLocalStorage = false;
					File dbFile = new File(dbDir, DATABASE_NAME);
					mDbPathToUse = dbFile.getAbsolutePath();
				} else {
					mUseLocalStorage = true;
					mDbPathToUse = context.getDatabasePath(DATABASE_NAME).toString();
				}
			}
		}

		/**
		 * In external mode, returns the cached database if it is open, even a read-only one.
		 * Otherwise it first tries a writable open, which also creates or upgrades the file, and
		 * only if that fails opens the file read-only.
		 */
		@Override
		public synchronized SQLiteDatabase getReadableDatabase() {
			if (mUseLocalStorage) {
				return super.getReadableDatabase();
			}

			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				throw new SQLiteDiskIOException("Cannot access external storage: not mounted");
			}

			SQLiteDatabase db = null;
			if (mDatabase != null && mDatabase.isOpen()) {
				return mDatabase;
			}

			if (mIsInitializing) {
				throw new IllegalStateException("getReadableDatabase called recursively");
			}

			try {
				return getWritableDatabase();
			} catch (SQLiteException e) {
				e.printStackTrace();
				AndroidUtils.onError(TAG, "Couldn't open " + DATABASE_NAME + " for writing (will try read-only):" + e.getLocalizedMessage());
			}

			try {
				mIsInitializing = true;
				db = SQLiteDatabase.openDatabase(mDbPathToUse, null, SQLiteDatabase.OPEN_READONLY);
				// A read-only file cannot be created or upgraded, so a version mismatch is turned
				// into an error instead of returning an old schema.
				if (db.getVersion() != DATABASE_VERSION) {
					throw new SQLiteException("Can't upgrade read-only database from version " + db.getVersion() + " to " + DATABASE_VERSION + ": " + mDbPathToUse);
				}
				onOpen(db);
				mDatabase = db;
			} catch (Exception e) {
				throw new SQLiteException(e.getLocalizedMessage());
			} finally {
				mIsInitializing = false;
				// Closes the read-only handle whenever an error kept it from being stored in
				// mDatabase.
				if (db != null && db != mDatabase) {
					db.close();
				}
			}
			return mDatabase;
		}

		/**
		 * In external mode, opens or creates the file, then runs onCreate for version 0 or
		 * onUpgrade for any other stale version. That schema work and setVersion happen in one
		 * transaction, so a failure leaves the old version in place. Any exception is rethrown as
		 * SQLiteException with only its message.
		 */
		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {
			if (mUseLocalStorage) {
				return super.getWritableDatabase();
			}

			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				throw new SQLiteDiskIOException("Cannot access external storage: not mounted");
			}

			// A cached read-only handle is not reused here; it is replaced by a newly opened
			// writable one.
			if (mDatabase != null && mDatabase.isOpen() && !mDatabase.isReadOnly()) {
				return mDatabase;
			}

			if (mIsInitializing) {
				throw new IllegalStateException("getWritableDatabase called recursively");
			}

			boolean success = false;
			SQLiteDatabase db = null;

			try {
				mIsInitializing = true;
				db = SQLiteDatabase.openOrCreateDatabase(mDbPathToUse, null);
				int version = db.getVersion();

				if (version != DATABASE_VERSION) {
					db.beginTransaction();
					try {
						if (version == 0) {
							onCreate(db);
						} else {
							onUpgrade(db, version, DATABASE_VERSION);
						}
						db.setVersion(DATABASE_VERSION);
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}
				}
				onOpen(db);
				success = true;
				return db;

			} catch (Exception e) {
				throw new SQLiteException(e.getLocalizedMessage());
			} finally {
				mIsInitializing = false;
				// Only after a successful open is the previous handle closed and replaced; a
				// failed open closes the new handle and leaves mDatabase untouched.
				if (success) {
					if (mDatabase != null) {
						try {
							mDatabase.close();
						} catch (Exception ignored) {}
					}
					mDatabase = db;

				} else {
					if (db != null)
						db.close();
				}
			}
		}

		/**
		 * The superclass close covers internal mode, and the extra step releases the handle this
		 * class opened itself in external mode.
		 */
		@Override
		public synchronized void close() {
			super.close();
			if (!mUseLocalStorage && mDatabase != null && mDatabase.isOpen()) {
				mDatabase.close();
				mDatabase = null;
			}
		}

		/**
		 * Creates the four tables, and each table's indexes are created right after the table
		 * exists. The region and topic tables also run their class's initial statements before
		 * their indexes.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL("CREATE TABLE IF NOT EXISTS region (_id INTEGER PRIMARY KEY, ned TEXT NOT NULL,language TEXT NOT NULL,name TEXT NOT NULL)");
			for (String stmt : Region.SQL_INIT_STMTS) {
				db.execSQL(stmt);
			}
			for (String[] columns : Region.INDEX_COLUMNS) {
				db.execSQL(sqlCreateIndex("region", columns, true));
			}

			db.execSQL("CREATE TABLE IF NOT EXISTS topic (_id INTEGER PRIMARY KEY, uid TEXT NOT NULL,title TEXT NOT NULL,unread_count INTEGER NOT NULL DEFAULT 0,"
					+ "sort INTEGER NOT NULL DEFAULT 100,sync_excluded INTEGER NOT NULL DEFAULT 0,image_fit INTEGER NOT NULL DEFAULT 1,javascript INTEGER NOT NULL DEFAULT 0,"
					+ "offline_content INTEGER NOT NULL DEFAULT -1,display_content INTEGER NOT NULL DEFAULT -1,link_format INTEGER NOT NULL DEFAULT -1,"
					+ "auto_readability INTEGER NOT NULL DEFAULT -1,user_agent INTEGER NOT NULL DEFAULT -1,hidden INTEGER NOT NULL DEFAULT 0)");
			for (String stmt : Topic.SQL_INIT_STMTS) {
				db.execSQL(stmt);
			}
			for (String[] columns : Topic.INDEX_COLUMNS) {
				db.execSQL(sqlCreateIndex("topic", columns, true));
			}

			db.execSQL("CREATE TABLE IF NOT EXISTS item (_id INTEGER PRIMARY KEY, uid TEXT NOT NULL,tag_uid TEXT NOT NULL,title TEXT NOT NULL,content TEXT,author TEXT,"
					+ "link TEXT,image TEXT,video TEXT,audio TEXT,sharer TEXT,published_time INTEGER NOT NULL DEFAULT 0,updated_time INTEGER NOT NULL DEFAULT 0,"
					+ "starred INTEGER NOT NULL DEFAULT 0,cached INTEGER NOT NULL DEFAULT 0,read INTEGER NOT NULL DEFAULT 0,read_time INTEGER NOT NULL DEFAULT 0,"
					+ "sync_time INTEGER NOT NULL DEFAULT 0)");
			for (String[] columns : Item.INDEX_COLUMNS) {
				db.execSQL(sqlCreateIndex("item", columns, true));
			}

			db.execSQL("CREATE TABLE IF NOT EXISTS topic2item (_id INTEGER PRIMARY KEY, topic_uid TEXT NOT NULL,item_uid TEXT NOT NULL,"
					+ "action INTEGER NOT NULL DEFAULT 0,sync_time INTEGER NOT NULL DEFAULT 0)");
			for (String[] columns : Topic2Item.INDEX_COLUMNS) {
				db.execSQL(sqlCreateIndex("topic2item", columns, true));
			}

		}

		/**
		 * Runs each class's upgrade statements for the version range in a fixed order: region,
		 * topic2item, topic, item. An exception stops the remaining statements and is only
		 * printed, so the caller still goes on to set the new version.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
			try {
				for (String stmt : Region.sqlForUpgrade(oldVer, newVer)) {
					db.execSQL(stmt);
				}

				for (String stmt : Topic2Item.sqlForUpgrade(oldVer, newVer)) {
					db.execSQL(stmt);
				}

				for (String stmt : Topic.sqlForUpgrade(oldVer, newVer)) {
					db.execSQL(stmt);
				}

				for (String stmt : Item.sqlForUpgrade(oldVer, newVer)) {
					db.execSQL(stmt);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds an index statement whose name joins the table and its columns. For example, "item"
	 * with {"uid", "read"} gives "CREATE INDEX idx_item_uid_read on item(uid, read)"; the flag
	 * only switches the leading keyword to DROP.
	 */
	static String sqlCreateIndex(String table, String[] columns, boolean create) {
		StringBuilder buff = new StringBuilder(128);

		if (create) {
			buff.append("CREATE INDEX idx_");
		} else {
			buff.append("DROP INDEX idx_");
		}
		buff.append(table);
		for (String col : columns) {
			buff.append("_");
			buff.append(col);
		}

		buff.append(" on ");
		buff.append(table);
		buff.append("(");

		for (int i = 0; i < columns.length; ++i) {
			if (i > 0) {
				buff.append(", ");
			}
			buff.append(columns[i]);
		}
		buff.append(")");

		return new String(buff);
	}

	/**
	 * Produces "_id = ?" and, when a caller selection is given, appends it with AND. The id itself
	 * is not put into the text; it travels as the first argument from sqlIdWhereArgs.
	 */
	private static String sqlIdWhere(String id_s, String where_s) {
		StringBuilder buff = new StringBuilder(128);

		buff.append(BaseColumns._ID);
		buff.append(" = ?");

		if (!TextUtils.isEmpty(where_s)) {
			buff.append(" AND ");
			buff.append(where_s);
		}

		return new String(buff);
	}

	/**
	 * Example: id "7" with args {"0"} gives {"7", "0"}, which matches "_id = ? AND hidden = ?".
	 * With null or empty args the result is just {"7"}.
	 */
	private static String[] sqlIdWhereArgs(String id_s, String[] whereArgs_sa) {
		String[] id_sa;

		ArrayList<String> args_list = new ArrayList<String>();
		if (whereArgs_sa != null && whereArgs_sa.length > 0) {
			// the id placeholder comes first in the where clause
			args_list.add(id_s);
			Collections.addAll(args_list, whereArgs_sa);
			id_sa = args_list.toArray(new String[args_list.size()]);
		} else {
			id_sa = new String[] { id_s };
		}

		return id_sa;
	}

	/**
	 * Only builds the helper; the database file is not opened until the first query or write asks
	 * for it.
	 */
	@Override
	public boolean onCreate() {
		Context context = getContext();

		openHelper = new ReaderOpenHelper(context);

		return true;
	}

	/**
	 * Only the item list and item id URIs have a MIME type; every other URI, including those query
	 * accepts, throws.
	 */
	@Override
	public String getType(Uri uri) {
		String type = null;

		// support the 'list' / 'item' pattern
		int match = uriMatcher.match(uri);
		switch (match) {
			case UM_ITEMS :
				type = "vnd.android.cursor.dir/vnd.com.lorvivio.android.newsplus.provider.news.item";
				break;
			case UM_ITEM_ID :
				type = "vnd.android.cursor.item/vnd.com.lorvivio.android.newsplus.provider.news.item";
				break;
			default :
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return type;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;

		// Opening may create or upgrade the database, since getReadableDatabase tries a writable
		// open first.
		SQLiteDatabase db = openHelper.getReadableDatabase();
		if (db == null) {
			return cursor;
		}

		int uriType = uriMatcher.match(uri);

		// For this URI the selection argument is itself the whole SQL statement, run as-is with
		// selectionArgs. It returns before the limit parsing below, so no default limit applies.
		if (uriType == UM_RAW_QUERY) {
			cursor = db.rawQuery(selection, selectionArgs);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
		}
		// a " limit " suffix in sortOrder is split off into the limit clause
		String limit = null;
		String groupBy = null;
		String having = null;

		if (sortOrder != null) {
			// Example: "published_time DESC limit 20" gives the limit "20" and the order
			// "published_time DESC". " limit 20" alone leaves an empty order, which becomes null
			// so the table default is used.
			int limitOff = sortOrder.indexOf(" limit ");
			if (limitOff != -1) {
				limit = sortOrder.substring(" limit ".length() + limitOff);
				sortOrder = sortOrder.substring(0, limitOff);
				if (sortOrder.length() == 0) {
					sortOrder = null;
				}
			}
		}

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		int match = uriMatcher.match(uri);
		switch (match) {
			// These three URIs drive a transaction on the shared database, so the calls must come
			// as begin, then success, then end. They return a null cursor instead of data.
			case UM_BEGIN_TXN :
				db.beginTransaction();
				return null;
			case UM_SUCCESS_TXN :
				db.setTransactionSuccessful();
				return null;
			case UM_END_TXN :
				db.endTransaction();
				return null;

			// Closes the current database and builds a new helper, which reads the storage
			// preference again; the file is reopened on the next call.
			case UM_RECONNECT_DB :
				openHelper.close();
				openHelper = new ReaderOpenHelper(getContext());
				return null;

			case UM_TOPICS :
				if (projection == null) {
					projection = Topic.DEFAULT_SELECT;
				}
				qb.setTables("topic");
				sortOrder = sortOrder == null ? Topic.getDefaultOrderBy(getContext()) : sortOrder;
				break;

			case UM_ITEM_ID :
				qb.setTables("item");
				// The "#" pattern only matches a numeric segment, so the id can be put straight
				// into the where clause here.
				qb.appendWhere(BaseColumns._ID + " = " + uri.getPathSegments().get(1));
				break;
			case UM_ITEMS :

				// A selection that names topic2item columns switches to the join table and to the
				// prefixed default projection, so that column names in both tables can be told
				// apart.
				if (selection != null && selection.contains("topic2item.")) {
					if (projection == null) {
						projection = Item.PREFIX_SELECT;
					}

					qb.setTables(TABLE_TOPIC2ITEM_ITEM_JOIN);
				} else {
					if (projection == null) {
						projection = Item.DEFAULT_SELECT;
					}

					qb.setTables("item");
				}
				sortOrder = sortOrder == null ? Item.getDefaultOrderBy(getContext()) : sortOrder;
				// Item lists are never unlimited: with no " limit " suffix in sortOrder they are
				// capped at 250 rows.
				limit = limit == null ? String.valueOf(LIMIT_ITEM_LIST * 5) : limit;
				break;

			case UM_TOPIC2ITEMS :
				// The "item." test also matches a selection such as "topic2item.action = 0",
				// because "topic2item." ends with "item.", so those selections use the join as
				// well.
				if ((selection != null && selection.contains("topic."))) {
					qb.setTables(TABLE_TOPIC2ITEM_ITEM_JOIN);
				} else if ((selection != null && selection.contains("item."))) {
					qb.setTables(TABLE_TOPIC2ITEM_ITEM_JOIN);
				} else {
					qb.setTables("topic2item");
				}
				break;

			case UM_REGION_ID :
				qb.setTables("region");
				qb.appendWhere(BaseColumns._ID + " = " + uri.getPathSegments().get(1));
				break;
			case UM_REGION :
				if (projection == null) {
					projection = Region.DEFAULT_SELECT;
				}
				qb.setTables("region");
				break;
			default :
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// The notification URI is set so that observers of this URI get refreshed when insert or
		// update calls notifyChange on it.
		cursor = qb.query(db, projection, selection, selectionArgs, groupBy, having, sortOrder, limit);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	/**
	 * Only the topic, item and topic2item list URIs accept inserts. On success, the returned URI
	 * and the change notice point at the new row's id under the table's CONTENT_URI.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		String table_name = null;
		Uri url = null;

		switch (uriMatcher.match(uri)) {
			case UM_TOPICS :
				table_name = "topic";
				url = Topic.CONTENT_URI;
				break;
			case UM_ITEMS :
				table_name = "item";
				url = Item.CONTENT_URI;
				break;
			case UM_TOPIC2ITEMS :
				table_name = "topic2item";
				url = Topic2Item.CONTENT_URI;
				break;

			default :
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = openHelper.getWritableDatabase();

		long rowID = db.insert(table_name, table_name, values);

		// db.insert returns -1 on failure, so any id that is not positive is reported as an
		// SQLException.
		if (rowID > 0) {
			Uri ruri = ContentUris.withAppendedId(url, rowID);
			getContext().getContentResolver().notifyChange(ruri, null);
			return ruri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Reuses one compiled statement for all values, which is quicker than one insert call per row.
	 * The count is the number of non-null entries that ran, not the number of rows changed, and no
	 * change notice is sent.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int count = 0;
		SQLiteDatabase db = openHelper.getWritableDatabase();
		SQLiteStatement s = null;

		try {
			switch (uriMatcher.match(uri)) {
				case UM_ITEMS_UPDATE_UNREAD :

					// mark the given items unread again unless they were read after the last sync
					s = db.compileStatement("UPDATE item SET read = 0 WHERE uid = ? AND read_time < sync_time");
					for (ContentValues v : values) {
						if (v != null) {
							s.bindString(1, v.getAsString("uid"));
							s.execute();
							count++;
						}
					}
					break;

				// Columns such as read, read_time and _id are not bound, so they take their table
				// defaults.
				case UM_ITEMS_INSERT :
					s = db.compileStatement("INSERT INTO item (uid, tag_uid, title, content, author, link, image, video, audio, sharer, published_time, "
							+ "starred, cached, sync_time, updated_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
					for (ContentValues v : values) {
						if (v != null) {
							s.bindString(1, v.getAsString("uid"));
							s.bindString(2, v.getAsString("tag_uid"));
							s.bindString(3, v.getAsString("title"));
							DatabaseUtils.bindObjectToProgram(s, 4, v.getAsString("content"));
							DatabaseUtils.bindObjectToProgram(s, 5, v.getAsString("author"));
							DatabaseUtils.bindObjectToProgram(s, 6, v.getAsString("link"));
							DatabaseUtils.bindObjectToProgram(s, 7, v.getAsString("image"));
							DatabaseUtils.bindObjectToProgram(s, 8, v.getAsString("video"));
							DatabaseUtils.bindObjectToProgram(s, 9, v.getAsString("audio"));
							DatabaseUtils.bindObjectToProgram(s, 10, v.getAsString("sharer"));
							// getAsLong and getAsInteger give null for a missing key, and unboxing
							// that null throws, so these five keys must be present in every entry.
							s.bindLong(11, v.getAsLong("published_time"));
							s.bindLong(12, v.getAsInteger("starred"));
							s.bindLong(13, v.getAsInteger("cached"));
							s.bindLong(14, v.getAsLong("sync_time"));
							s.bindLong(15, v.getAsLong("updated_time"));
							s.execute();
							count++;
						}
					}
					break;

				default :
					throw new UnsupportedOperationException("unsupported uri: " + uri);
			}
		} finally {
			// closed whatever the loop throws
			if (s != null) {
				s.close();
			}
		}

		return count;
	}

	/**
	 * Delete goes through the same URI switch as update, and only the final step picks delete over
	 * update.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		return update(uri, null, where, whereArgs, false);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return update(uri, values, selection, selectionArgs, true);
	}

	/**
	 * The table URIs end in a single update or delete with a change notice. The special URIs run
	 * fixed SQL, return 0 and send no notice.
	 */
	private int update(Uri uri, ContentValues values, String where, String[] whereArgs, boolean updateNotDelete) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		String table_name = null;
		int rows_updated = 0;

		switch (uriMatcher.match(uri)) {
			case UM_TOPIC_ID :
				table_name = "topic";
				where = sqlIdWhere(uri.getPathSegments().get(1), where);
				whereArgs = sqlIdWhereArgs(uri.getPathSegments().get(1), whereArgs);
				break;

			case UM_TOPICS :
				table_name = "topic";
				break;

			case UM_ITEM_ID :
				table_name = "item";
				where = sqlIdWhere(uri.getPathSegments().get(1), where);
				whereArgs = sqlIdWhereArgs(uri.getPathSegments().get(1), whereArgs);
				break;
			case UM_ITEMS :
				table_name = "item";
				break;

			case UM_TOPIC2ITEMS :
				table_name = "topic2item";
				break;

			// The topicUids value is a ready-made SQL list of topic uids. Without values, every
			// topic is recounted.
			case UM_UPDATE_UNREADS :
				if (values != null) {
					for (String sql : getSqlUpdateUnreads(values.getAsString(VALUE_TOPIC_UIDS))) {
						db.execSQL(sql);
					}
				} else { // all topics
					for (String sql : getSqlUpdateUnreads(null)) {
						db.execSQL(sql);
					}
				}
				return 0;

			case UM_UPDATE_READS :
				for (String sql : SQL_UPDATE_READS) {
					db.execSQL(sql);
				}
				return 0;

			case UM_UPDATE_STARRED :
				for (String sql : SQL_UPDATE_STARRED) {
					db.execSQL(sql);
				}
				return 0;

			// Both "topic_uid" and "sync_time" must be in values; the statement itself comes from
			// Topic.sqlMarkTopic.
			case UM_UPDATE_MARK_TOPIC :
				String uids = values.getAsString("topic_uid");
				long sync_time = values.getAsLong("sync_time");
				db.execSQL(Topic.sqlMarkTopic(uids, sync_time));
				return 0;

			default :
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		if (updateNotDelete) {
			rows_updated = db.update(table_name, values, where, whereArgs);
		} else {
			rows_updated = db.delete(table_name, where, whereArgs);
		}

		// Notifies the URI the caller passed in, including the id form, so cursors registered on
		// that same URI are refreshed.
		getContext().getContentResolver().notifyChange(uri, null);
		return rows_updated;
	}

}
