/*
 * Serves subscriptions, tags, items, their link tables, item_sync and history from SQLite through
 * the content-provider interface, and keeps one open helper per database name in a map guarded by
 * the provider's lock. Each call first resolves its database from the URI. A UriMatcher code then
 * picks either a table or a special action: query also drives transactions, reconnects and raw
 * SQL, while delete goes through the same private update path as update. Batched work must call
 * begin_txn, success_txn and end_txn in that order against the same database name.
 */
package com.lorvivio.android.newsplus.reader.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.extension.ExtensionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Content provider over the reader databases, one database per extension package
 * ("<package>.db"). The database of a call is named by the "db" query parameter that getUri adds;
 * without it the database of the current reader extension is used.
 */
public class ReaderProvider extends ContentProvider {
	/**
	 * Every URI below and every uriMatcher entry hangs off this authority, so it must equal the
	 * authority the provider is registered under.
	 */
	private static final String AUTHORITY = "com.lorvivio.android.newsplus.provider.reader";
	public static final String URI_PREFIX = "content://" + AUTHORITY;

	/**
	 * Read by getDbName; insert strips it from the row URI it returns.
	 */
	public static final String PARAM_DB = "db";

	public static final String DATABASE_DIRECTORY = "NewsPlus/db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions the next
	 * time each database is opened.
	 */
	private static final int DATABASE_VERSION = 22;

	/**
	 * A query on this URI closes the helper of the URI's database so that the next access builds a
	 * new one.
	 */
	public static final String RECONNECT_DB_URI_NAME = URI_PREFIX + "/reconnect_db";
	public static final Uri URI_DB_RECONNECT = Uri.parse(RECONNECT_DB_URI_NAME);

	public static final String RAW_QUERY_URI_NAME = URI_PREFIX + "/raw_query";
	public static final Uri URI_RAW_QUERY = Uri.parse(RAW_QUERY_URI_NAME);

	/**
	 * These three are sent through query and act on the database the URI resolves to; each returns
	 * a null cursor.
	 */
	public static final String BEGIN_TXN_URI_NAME = URI_PREFIX + "/begin_txn";
	public static final Uri URI_TXN_BEGIN = Uri.parse(BEGIN_TXN_URI_NAME);

	public static final String SUCCESS_TXN_URI_NAME = URI_PREFIX + "/success_txn";
	public static final Uri URI_TXN_SUCCESS = Uri.parse(SUCCESS_TXN_URI_NAME);

	public static final String END_TXN_URI_NAME = URI_PREFIX + "/end_txn";
	public static final Uri URI_TXN_END = Uri.parse(END_TXN_URI_NAME);

	/**
	 * These are sent through update or delete, run fixed SQL and return 0.
	 */
	public static final String UPDATE_UNREADS_URI_NAME = URI_PREFIX + "/update_unreads";
	public static final Uri URI_UPDATE_UNREADS = Uri.parse(UPDATE_UNREADS_URI_NAME);

	public static final String UPDATE_READS_URI_NAME = URI_PREFIX + "/update_reads";
	public static final Uri URI_UPDATE_READS = Uri.parse(UPDATE_READS_URI_NAME);

	public static final String UPDATE_MARK_TAG_URI_NAME = URI_PREFIX + "/update_mark_tag";
	public static final Uri URI_UPDATE_MARK_TAG = Uri.parse(UPDATE_MARK_TAG_URI_NAME);

	/**
	 * Codes below 10 are control actions that query handles before any table lookup.
	 */
	private static final int UM_BEGIN_TXN = 1;
	private static final int UM_SUCCESS_TXN = 2;
	private static final int UM_END_TXN = 3;
	private static final int UM_RECONNECT_DB = 4;
	private static final int UM_RAW_QUERY = 5;

	/**
	 * Each table code pairs a list URI with its /# id URI, which has the next number.
	 */
	private static final int UM_SUBS = 10;
	private static final int UM_SUB_ID = 11;
	private static final int UM_TAGS = 20;
	private static final int UM_TAG_ID = 21;
	private static final int UM_ITEMS = 40;
	private static final int UM_ITEM_ID = 41;
	private static final int UM_TAG2ITEMS = 50;
	private static final int UM_TAG2SUBS = 51;
	private static final int UM_ITEM_SYNC = 60;
	private static final int UM_HISTORY = 70;
	private static final int UM_HISTORY_ID = 71;

	private static final int UM_UPDATE_UNREADS = 90;
	private static final int UM_UPDATE_READS = 91;
	private static final int UM_UPDATE_MARK_TAG = 94;

	/**
	 * After a full sync item_sync holds the uids the extension reports unread: local items missing
	 * there are read elsewhere, listed ones read here before that sync are unread again.
	 */
	private static final String[] SQL_UPDATE_READS = new String[] {
			"UPDATE item SET read = 1 WHERE uid IN ( SELECT item.uid FROM item"
					+ " LEFT JOIN item_sync ON item.uid = item_sync.uid WHERE item_sync.uid IS NULL AND item.read = 0 AND item.keep_unread = 0)",
			"UPDATE item SET read = 0 WHERE uid IN ( SELECT item.uid FROM item"
					+ " LEFT JOIN item_sync ON item.uid = item_sync.uid WHERE item_sync.uid IS NOT NULL AND item.read = 1 AND item.read_time < item.sync_time)", };

	/**
	 * Recomputes the cached unread counts from item.read. A subscription counts its own unread
	 * items. A tag counts unread items of subscriptions linked in tag2sub plus unread items linked
	 * in tag2item whose action is not -1. An item reached both ways counts once, because COUNT
	 * runs over a single scan of item.
	 */
	private static final String[] SQL_UPDATE_UNREADS = new String[] {
			"UPDATE subscription SET unread_count = (SELECT COUNT(i._id) FROM item i WHERE i.sub_id = subscription._id AND i.read = 0)",
			"UPDATE tag SET unread_count = (SELECT COUNT(i._id) FROM item i WHERE i.read = 0 AND ("
					+ " i.sub_id IN (SELECT t2s.sub_id FROM tag2sub t2s WHERE t2s.tag_uid = tag.uid)"
					+ " OR i.uid IN (SELECT t2i.item_uid FROM tag2item t2i WHERE t2i.tag_uid = tag.uid AND t2i.action <> -1)))", };

	private static final UriMatcher uriMatcher;

	public static final int LIMIT_ITEM_LIST = 50;

	static {
		// Any unlisted path yields NO_MATCH, which query, insert, update and getType turn into an
		// exception.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI(AUTHORITY, "begin_txn", UM_BEGIN_TXN);
		uriMatcher.addURI(AUTHORITY, "success_txn", UM_SUCCESS_TXN);
		uriMatcher.addURI(AUTHORITY, "end_txn", UM_END_TXN);
		uriMatcher.addURI(AUTHORITY, "reconnect_db", UM_RECONNECT_DB);
		uriMatcher.addURI(AUTHORITY, "raw_query", UM_RAW_QUERY);

		uriMatcher.addURI(AUTHORITY, "subscription", UM_SUBS);
		uriMatcher.addURI(AUTHORITY, "subscription/#", UM_SUB_ID);
		uriMatcher.addURI(AUTHORITY, "tag", UM_TAGS);
		uriMatcher.addURI(AUTHORITY, "tag/#", UM_TAG_ID);
		uriMatcher.addURI(AUTHORITY, "item", UM_ITEMS);
		uriMatcher.addURI(AUTHORITY, "item/#", UM_ITEM_ID);
		uriMatcher.addURI(AUTHORITY, "tag2item", UM_TAG2ITEMS);
		uriMatcher.addURI(AUTHORITY, "tag2sub", UM_TAG2SUBS);
		uriMatcher.addURI(AUTHORITY, "item_sync", UM_ITEM_SYNC);
		uriMatcher.addURI(AUTHORITY, "history", UM_HISTORY);
		uriMatcher.addURI(AUTHORITY, "history/#", UM_HISTORY_ID);

		uriMatcher.addURI(AUTHORITY, "update_unreads", UM_UPDATE_UNREADS);
		uriMatcher.addURI(AUTHORITY, "update_reads", UM_UPDATE_READS);
		uriMatcher.addURI(AUTHORITY, "update_mark_tag", UM_UPDATE_MARK_TAG);
	}

	/**
	 * Maps a provider URI to the given database, for example ".../item" with "p.db" gives
	 * ".../item?db=p.db". A null database leaves the URI as it is.
	 */
	public static Uri getUri(String uri, String db) {
		Uri u = Uri.parse(uri);
		if (TextUtils.isEmpty(db)) {
			return u;
		}
		// Building on the parsed URI keeps its path and any existing query, and appends db last.
		return u.buildUpon().appendQueryParameter(PARAM_DB, db).build();
	}

	/**
	 * Keyed by database name and touched only under the provider's monitor, in getHelper and in
	 * the reconnect branch of query; an entry lives until reconnect_db removes it.
	 */
	private final Map<String, ReaderOpenHelper> openHelpers = new HashMap<String, ReaderOpenHelper>();

	public class ReaderOpenHelper extends SQLiteOpenHelper {

		/**
		 * With the "sdcard" database location and a writable external directory the file lives in
		 * /NewsPlus/db/ there, else in the app's database folder.
		 */
		public ReaderOpenHelper(Context context, String name) {
			// The path is resolved once here, so a changed location preference takes effect only
			// when a new helper is built after reconnect_db.
			super(context, getDatabasePath(context, name), null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only for a new database file; each table is created before its indexes.
			db.execSQL(Subscription.SQL_CREATE_TABLE);
			for (String[] columns : Subscription.INDEX_COLUMNS) {
				db.execSQL(sqlCreateIndex(Subscription.TABLE_NAME, columns));
			}
			db.execSQL(Tag.SQL_CREATE_TABLE);
			for (String[] columns : Tag.INDEX_COLUMNS) {
				db.execSQL(sqlCreateIndex(Tag.TABLE_NAME, columns));
			}
			db.execSQL(Item.SQL_CREATE_TABLE);
			for (String[] columns : Item.INDEX_COLUMNS) {
				db.execSQL(sqlCreateIndex(Item.TABLE_NAME, columns));
			}
			db.execSQL(Tag2Item.SQL_CREATE_TABLE);
			for (String[] columns : Tag2Item.INDEX_COLUMNS) {
				db.execSQL(sqlCreateIndex(Tag2Item.TABLE_NAME, columns));
			}
			db.execSQL(Tag2Sub.SQL_CREATE_TABLE);
			for (String[] columns : Tag2Sub.INDEX_COLUMNS) {
				db.execSQL(sqlCreateIndex(Tag2Sub.TABLE_NAME, columns));
			}
			db.execSQL(ItemSync.SQL_CREATE_TABLE);
			for (String[] columns : ItemSync.INDEX_COLUMNS) {
				db.execSQL(sqlCreateIndex(ItemSync.TABLE_NAME, columns));
			}
			db.execSQL(History.SQL_CREATE_TABLE);
			for (String[] columns : History.INDEX_COLUMNS) {
				db.execSQL(sqlCreateIndex(History.TABLE_NAME, columns));
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
			// Each table class returns the statements for the step from oldVer to newVer, possibly
			// none, and they run in this fixed order inside the helper's upgrade transaction.
			for (String stmt : Subscription.sqlForUpgrade(oldVer, newVer)) {
				db.execSQL(stmt);
			}
			for (String stmt : Tag.sqlForUpgrade(oldVer, newVer)) {
				db.execSQL(stmt);
			}
			for (String stmt : Tag2Item.sqlForUpgrade(oldVer, newVer)) {
				db.execSQL(stmt);
			}
			for (String stmt : ItemSync.sqlForUpgrade(oldVer, newVer)) {
				db.execSQL(stmt);
			}
			for (String stmt : History.sqlForUpgrade(oldVer, newVer)) {
				db.execSQL(stmt);
			}
		}
	}

	static String getDatabasePath(Context context, String name) {
		// The external branch is taken only when the preference is "sdcard" and storage is
		// mounted; if mkdirs fails or the folder is read-only, the app's own path is used instead.
		if ("sdcard".equals(Prefs.getDbCacheLocation(context)) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File dbDir = new File(Environment.getExternalStorageDirectory(), DATABASE_DIRECTORY);
			if (!dbDir.exists()) {
				dbDir.mkdirs();
			}
			if (dbDir.exists() && dbDir.canWrite()) {
				return new File(dbDir, name).getAbsolutePath();
			}
		}
		return context.getDatabasePath(name).getAbsolutePath();
	}

	/**
	 * Example: table item with columns {sub_id, read} gives "CREATE INDEX IF NOT EXISTS
	 * idx_item_sub_id_read on item(sub_id, read)".
	 */
	static String sqlCreateIndex(String table, String[] columns) {
		StringBuilder buff = new StringBuilder(128);
		buff.append("CREATE INDEX IF NOT EXISTS idx_").append(table);
		for (String col : columns) {
			buff.append("_").append(col);
		}
		buff.append(" on ").append(table).append("(").append(TextUtils.join(", ", columns)).append(")");
		return new String(buff);
	}

	private static String sqlIdWhere(String where_s) {
		// Example: "read = 0" gives "_id = ? AND read = 0". The id placeholder comes first so that
		// it binds to the first value from sqlIdWhereArgs.
		return TextUtils.isEmpty(where_s) ? BaseColumns._ID + " = ?" : BaseColumns._ID + " = ? AND " + where_s;
	}

	private static String[] sqlIdWhereArgs(String id_s, String[] whereArgs_sa) {
		// Example: id "7" with args {"1"} gives {"7", "1"}; null args give just {"7"}.
		ArrayList<String> args_list = new ArrayList<String>();
		args_list.add(id_s);
		if (whereArgs_sa != null) {
			Collections.addAll(args_list, whereArgs_sa);
		}
		return args_list.toArray(new String[args_list.size()]);
	}

	/**
	 * The database named by the URI, else the one of the current reader extension; null when
	 * there is neither.
	 */
	private String getDbName(Uri uri) {
		String db = uri.getQueryParameter(PARAM_DB);
		if (TextUtils.isEmpty(db)) {
			db = ExtensionManager.generateDbName(Prefs.getReaderComponentName(getContext()));
		}
		return db;
	}

	/**
	 * Synchronized so that two threads asking for the same new name build only one helper; the
	 * file itself opens on the first getWritableDatabase call.
	 */
	private synchronized ReaderOpenHelper getHelper(String db) {
		ReaderOpenHelper helper = openHelpers.get(db);
		if (helper == null) {
			helper = new ReaderOpenHelper(getContext(), db);
			openHelpers.put(db, helper);
		}
		return helper;
	}

	private SQLiteDatabase getDatabase(Uri uri) {
		String db = getDbName(uri);
		// Fails here rather than build a helper with a null name.
		if (db == null) {
			throw new IllegalArgumentException("No reader database for " + uri);
		}
		// Reads also use the writable database, so one connection serves queries, writes and the
		// transactions started by begin_txn.
		return getHelper(db).getWritableDatabase();
	}

	@Override
	public boolean onCreate() {
		// No database is opened here; helpers are built on first use in getHelper.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Only item URIs have a MIME type; any other URI, including the control ones, throws.
		switch (uriMatcher.match(uri)) {
			case UM_ITEMS :
				return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".item";
			case UM_ITEM_ID :
				return "vnd.android.cursor.item/vnd." + AUTHORITY + ".item";
			default :
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = uriMatcher.match(uri);

		switch (match) {
			case UM_RECONNECT_DB : {
				String db = getDbName(uri);
				synchronized (this) {
					// The helper is removed under the same lock as getHelper before it is closed,
					// so the next access builds a new one; a name with no open helper is a no-op.
					ReaderOpenHelper helper = db == null ? null : openHelpers.remove(db);
					if (helper != null) {
						helper.close();
					}
				}
				return null;
			}
			case UM_BEGIN_TXN :
			case UM_SUCCESS_TXN :
			case UM_END_TXN : {
				// without any reader database there is no transaction to drive
				if (getDbName(uri) == null) {
					return null;
				}
				// Android binds a SQLite transaction to the calling thread, so begin, success and
				// end must come from one thread for one db name; end without success rolls the
				// work back.
				SQLiteDatabase db = getDatabase(uri);
				if (match == UM_BEGIN_TXN) {
					db.beginTransaction();
				} else if (match == UM_SUCCESS_TXN) {
					db.setTransactionSuccessful();
				} else {
					db.endTransaction();
				}
				return null;
			}
		}

		SQLiteDatabase db = getDatabase(uri);
		Cursor cursor;

		if (match == UM_RAW_QUERY) {
			// The selection string is the whole SQL statement and selectionArgs are its bind
			// values; projection and sortOrder are ignored.
			cursor = db.rawQuery(selection, selectionArgs);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
		}

		// a " limit " suffix in sortOrder is split off into the limit clause
		String limit = null;
		if (sortOrder != null) {
			// Example: "pub_date desc limit 50" gives sortOrder "pub_date desc" and limit "50",
			// while " limit 20" leaves an empty sortOrder, which becomes null. The match is
			// case-sensitive and needs a space on both sides.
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
		switch (match) {
			case UM_SUBS :
				qb.setTables(Subscription.TABLE_NAME);
				if (projection == null) {
					projection = Subscription.DEFAULT_SELECT;
				}
				break;
			// Unlike the list case, a null projection here selects every column.
			case UM_SUB_ID :
				qb.setTables(Subscription.TABLE_NAME);
				// appendWhere puts the id test ahead of the caller's selection, which is why
				// sqlIdWhereArgs puts the id first in selectionArgs.
				qb.appendWhere(BaseColumns._ID + " = ?");
				selectionArgs = sqlIdWhereArgs(String.valueOf(ContentUris.parseId(uri)), selectionArgs);
				break;
			case UM_TAGS :
				qb.setTables(Tag.TABLE_NAME);
				if (projection == null) {
					projection = Tag.DEFAULT_SELECT;
				}
				break;
			case UM_TAG_ID :
				qb.setTables(Tag.TABLE_NAME);
				qb.appendWhere(BaseColumns._ID + " = ?");
				selectionArgs = sqlIdWhereArgs(String.valueOf(ContentUris.parseId(uri)), selectionArgs);
				break;
			case UM_ITEMS :
				// item rows carry the title of their subscription as sub_title
				qb.setTables(Item.TABLE_NAME);
				if (projection == null) {
					projection = Item.JOIN_SELECT;
				}
				break;
			case UM_ITEM_ID :
				qb.setTables(Item.TABLE_NAME);
				qb.appendWhere(BaseColumns._ID + " = ?");
				selectionArgs = sqlIdWhereArgs(String.valueOf(ContentUris.parseId(uri)), selectionArgs);
				if (projection == null) {
					projection = Item.JOIN_SELECT;
				}
				break;
			case UM_TAG2ITEMS :
				qb.setTables(Tag2Item.TABLE_NAME);
				break;
			case UM_TAG2SUBS :
				qb.setTables(Tag2Sub.TABLE_NAME);
				break;
			case UM_ITEM_SYNC :
				qb.setTables(ItemSync.TABLE_NAME);
				break;
			case UM_HISTORY :
				qb.setTables(History.TABLE_NAME);
				if (projection == null) {
					projection = History.DEFAULT_SELECT;
				}
				break;
			case UM_HISTORY_ID :
				qb.setTables(History.TABLE_NAME);
				qb.appendWhere(BaseColumns._ID + " = ?");
				selectionArgs = sqlIdWhereArgs(String.valueOf(ContentUris.parseId(uri)), selectionArgs);
				break;
			default :
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// No group or having clause is used; limit is the part split off sortOrder, or null.
		cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
		// Lets the cursor's owner hear about later writes through this provider that call
		// notifyChange.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Shared by insert, bulkInsert and update; null marks control and special URIs, which those
	 * callers reject.
	 */
	private static String getTable(int match) {
		switch (match) {
			case UM_SUBS :
			case UM_SUB_ID :
				return Subscription.TABLE_NAME;
			case UM_TAGS :
			case UM_TAG_ID :
				return Tag.TABLE_NAME;
			case UM_ITEMS :
			case UM_ITEM_ID :
				return Item.TABLE_NAME;
			case UM_TAG2ITEMS :
				return Tag2Item.TABLE_NAME;
			case UM_TAG2SUBS :
				return Tag2Sub.TABLE_NAME;
			case UM_ITEM_SYNC :
				return ItemSync.TABLE_NAME;
			case UM_HISTORY :
			case UM_HISTORY_ID :
				return History.TABLE_NAME;
			default :
				return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = uriMatcher.match(uri);
		String table = getTable(match);
		if (table == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = getDatabase(uri);
		// SQLiteDatabase.insert returns -1 on failure, hence the > 0 test. The row URI drops the
		// query, so ".../item?db=p.db" with row 12 gives ".../item/12".
		long rowID = db.insert(table, null, values);
		if (rowID > 0) {
			Uri ruri = ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), rowID);
			// Observers are told about the URI as given, not the row URI.
			getContext().getContentResolver().notifyChange(uri, null);
			return ruri;
		}
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int match = uriMatcher.match(uri);
		String table = getTable(match);
		if (table == null) {
			throw new UnsupportedOperationException("unsupported uri: " + uri);
		}
		SQLiteDatabase db = getDatabase(uri);
		int count = 0;
		// One transaction for the whole batch is rolled back if an exception escapes; a row that
		// fails to insert makes insert return -1, so it is skipped and not counted, as are null
		// entries.
		db.beginTransaction();
		try {
			for (ContentValues v : values) {
				if (v != null && db.insert(table, null, v) > 0) {
					count++;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// Notifies even when nothing was inserted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		// Null values and false send delete through the shared path, so delete on a special URI
		// such as update_unreads also runs its SQL and returns 0.
		return update(uri, null, where, whereArgs, false);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return update(uri, values, selection, selectionArgs, true);
	}

	private int update(Uri uri, ContentValues values, String where, String[] whereArgs, boolean updateNotDelete) {
		// The database is resolved before matching, so a call with no reader database fails here
		// even when the URI is unknown.
		SQLiteDatabase db = getDatabase(uri);
		int match = uriMatcher.match(uri);

		switch (match) {
			case UM_UPDATE_UNREADS :
				for (String sql : SQL_UPDATE_UNREADS) {
					db.execSQL(sql);
				}
				// Special actions return 0 whatever rows changed, and they send no change
				// notification.
				return 0;
			case UM_UPDATE_READS :
				for (String sql : SQL_UPDATE_READS) {
					db.execSQL(sql);
				}
				return 0;
			case UM_UPDATE_MARK_TAG :
				// Reads tag_uid, sync_time and all from values, and runs each statement that
				// Tag.sqlMarkTag builds from them.
				for (String sql : Tag.sqlMarkTag(values.getAsString("tag_uid"), values.getAsLong("sync_time"), values.getAsBoolean("all"))) {
					db.execSQL(sql);
				}
				return 0;
			case UM_SUB_ID :
			case UM_TAG_ID :
			case UM_ITEM_ID :
			case UM_HISTORY_ID :
				where = sqlIdWhere(where);
				whereArgs = sqlIdWhereArgs(String.valueOf(ContentUris.parseId(uri)), whereArgs);
				break;
		}

		String table = getTable(match);
		if (table == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		int rows;
		if (updateNotDelete) {
			rows = db.update(table, values, where, whereArgs);
		} else {
			// Reached only from delete, with values null.
			rows = db.delete(table, where, whereArgs);
		}
		// Returns the affected row count even when it is 0, after notifying observers of the URI.
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}
}
