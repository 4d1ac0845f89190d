/*
 * Maps a label or folder between a Java object and the "tag" table of the reader provider,
 * following the same pattern of column constants, schema SQL and row conversion. sqlMarkTag builds
 * the UPDATE statements that mark every unread item under a tag as read. Items can fall under a
 * tag in two ways: through their subscription in tag2sub, or directly through tag2item. A type of
 * 1 is handled as the starred label, both for detection and for display text.
 */
package com.lorvivio.android.newsplus.reader.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.reader.api.provider.ITag;

import java.io.Serializable;
import java.util.ArrayList;

public class Tag extends ITag implements Serializable, BaseColumns {
	
	private static final long serialVersionUID = 1L;
	
	public long syncTime;
	public boolean syncExcluded;
	public boolean hidden;
	
	public static final String TABLE_NAME = "tag";
	public static final Uri CONTENT_URI = Uri.parse("content://com.lorvivio.android.newsplus.provider.reader/" + TABLE_NAME);
	
	public static final int TYPE_OTHER = 100;
	public static final int TYPE_TAG_FILTER = 9;
	
	public static final String _UID = "uid";
	public static final String _TYPE = "type";
	public static final String _LABEL = "label";
	public static final String _SORTID = "sortid";
	public static final String _SORT = "sort";
	public static final String _UNREAD_COUNT = "unread_count";
	public static final String _SYNC_TIME = "sync_time";
	public static final String _SYNC_EXLUDED = "sync_excluded";
	public static final String _HIDDEN = "hidden";
	
	/**
	 * Matches the columns read by the Tag(Cursor) constructor.
	 */
	public static final String[] DEFAULT_SELECT = { _ID, _UID, _TYPE, _LABEL, _UNREAD_COUNT, _SYNC_TIME, _SYNC_EXLUDED, _HIDDEN };
	
	/**
	 * type is NOT NULL with no default, so an insert must supply it. toContentValues omits type
	 * when it is 0, so inserting a tag needs a nonzero type.
	 */
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + 
			TABLE_NAME + " (" +
			_ID					+ " INTEGER PRIMARY KEY, " + 
			_UID				+ " TEXT NOT NULL," +
			_TYPE				+ " INTEGER NOT NULL," +
			_LABEL				+ " TEXT NOT NULL," +
			_SORTID				+ " TEXT," +
			_SORT				+ " INTEGER NOT NULL DEFAULT 0," +
			_UNREAD_COUNT		+ " INTEGER NOT NULL DEFAULT 0," + 	// unread count with tag
			_SYNC_TIME			+ " INTEGER NOT NULL DEFAULT 0," + 	// last synchronization time
			_SYNC_EXLUDED		+ " INTEGER NOT NULL DEFAULT 0," + 	// excluded from synchronization 
			_HIDDEN				+ " INTEGER NOT NULL DEFAULT 0" +
			")";
	
	/**
	 * No upgrade steps exist yet, so this always returns an empty array.
	 */
	public static String[] sqlForUpgrade(int oldVersion, int newVersion) {
		ArrayList<String> sql = new ArrayList<String>();
		
		return sql.toArray(new String[sql.size()]);
	}
	
	/**
	 * Returns two UPDATE statements, and both set read to 1 and read_time and sync_time to
	 * readTime. Both skip items that are already read or flagged keep_unread. tagUid is escaped
	 * with sqlEscapeString, and String.valueOf turns a null uid into the text "null".
	 */
	public static String[] sqlMarkTag(String tagUid, long readTime, boolean all) {
		ArrayList<String> sql = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		String quotedUid = DatabaseUtils.sqlEscapeString(String.valueOf(tagUid));
		
		sb.append("UPDATE item")
		.append(" SET ")
		.append("read").append(" = 1, ")
		.append("read_time").append(" = ").append(readTime).append(", ")
		.append("sync_time").append(" = ").append(readTime)
		.append(" WHERE ").append("_id").append(" IN")
		.append(" ( SELECT ").append("item._id").append(" FROM ").append("item")
		.append(" LEFT JOIN ").append("tag2sub").append(" ON ").append("item.sub_id").append(" = ").append("tag2sub.sub_id")
		.append(" WHERE ").append("item.read").append(" = 0 AND ").append("item.keep_unread").append(" = 0 AND ")
		.append("tag2sub.tag_uid").append(" = ").append(quotedUid)
		.append(")");
		// Appended after the subquery's closing parenthesis, so the filter applies to the outer
		// item rows. The condition compares against readTime / 1000. For example, readTime 5000
		// marks only items whose updated_time is below 5. When all is true, every matching item is
		// marked.
		if (!all) sb.append(" AND ").append("updated_time").append(" < ").append(readTime / 1000);
		sql.add(sb.toString());
		// Empties the builder so the second statement starts fresh.
		sb.setLength(0);
		
		// Second path: items linked directly to the tag through tag2item, matched on item uid
		// rather than row id.
		sb.append("UPDATE item")
		.append(" SET ")
		.append("read").append(" = 1, ")
		.append("read_time").append(" = ").append(readTime).append(", ")
		.append("sync_time").append(" = ").append(readTime)
		.append(" WHERE ").append("read").append(" = 0 AND ").append("keep_unread").append(" = 0")
		.append(" AND ").append("uid").append(" IN")
		.append(" (").append(" SELECT ").append("tag2item.item_uid").append(" FROM ").append("tag2item")
		.append(" WHERE ").append("tag2item.tag_uid").append(" = ").append(quotedUid)
		.append(")");
		if (!all) sb.append(" AND ").append("updated_time").append(" < ").append(readTime / 1000);
		sql.add(sb.toString());
		
		return sql.toArray(new String[sql.size()]);
	}
	
	/**
	 * Appends the session as one more path segment after the tag table URI.
	 */
	public static Uri buildSessionUri(String session) {
		return CONTENT_URI.buildUpon().appendPath(session).build();
	}
	
	/**
	 * _id is written only when positive, type only when nonzero, and sortid only when non-null, so
	 * an update leaves those columns unchanged. uid and label are always written, and both columns
	 * are NOT NULL.
	 */
	public static ContentValues toContentValues(ITag tag) {
		ContentValues values = new ContentValues();
		
		if (tag.id > 0) values.put(_ID, tag.id);
		values.put(_UID, tag.uid);
		if (tag.type != 0) values.put(_TYPE, tag.type);
		if (tag.sortid != null) values.put(_SORTID, tag.sortid); // don't overwrite if no sortid given
		values.put(_LABEL, tag.label);
		
		return values;
	}
	
	// select columns for a cursor
	public static final String[] SELECT_ID = { _ID };

	// index columns that get created
	public static final String[][] INDEX_COLUMNS = {
		{ _ID }
		, { _UID }
		, { _SORT }
		, { _UNREAD_COUNT }
		, { _HIDDEN }
	};

	public Tag() {}
	
	/**
	 * Reads the cursor's current row, so the cursor must already be positioned on one.
	 */
	public Tag(Cursor csr) {
		this.id = csr.getLong(csr.getColumnIndex(_ID));
		this.uid = csr.getString(csr.getColumnIndex(_UID));
		this.type = csr.getInt(csr.getColumnIndex(_TYPE));
		this.label = csr.getString(csr.getColumnIndex(_LABEL));
		this.unreadCount = csr.getInt(csr.getColumnIndex(_UNREAD_COUNT));
		this.syncTime = csr.getLong(csr.getColumnIndex(_SYNC_TIME));
		this.syncExcluded = csr.getInt(csr.getColumnIndex(_SYNC_EXLUDED)) == 1;
		this.hidden = csr.getInt(csr.getColumnIndex(_HIDDEN)) == 1;
	}
	
	/**
	 * Copies the fields other than sortid from the filter cursor.
	 */
	public Tag(Tag2Sub.FilterCursor csr) {
		this.id = csr.id;
		this.uid = csr.uid;
		this.type = csr.type;
		this.label = csr.label;
		this.unreadCount = csr.unreadCount;
		
		this.syncTime = csr.syncTime;
		this.syncExcluded = csr.syncExcluded;
		this.hidden = csr.hidden;
	}
	
	// type 1 is the starred label
	public boolean isSystemLabel() {
		return type == 1;
	}
	
	public boolean isStarred() {
		return type == 1;
	}
	
	/**
	 * For type 1, returns the localized starred text instead of the stored label. All other types
	 * return label as stored.
	 */
	public CharSequence toLabel(Context context) {
		switch (type) {
		case 1:
			return context.getText(R.string.label_starred);
		default:
			break;
		}
		return this.label;
	}
	
}
