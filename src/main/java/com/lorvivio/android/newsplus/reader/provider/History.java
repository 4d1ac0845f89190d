/*
 * Defines the history table of the reader provider: its URI, column names, projections, schema and
 * upgrade SQL. The class also serves as a row object. A History instance holds one row's fields,
 * converts them to ContentValues for insert or update, and builds its row URI from its id. The
 * TYPE constants are the values stored in the type column.
 */
package com.lorvivio.android.newsplus.reader.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.Serializable;

public class History implements Serializable, BaseColumns {

	public static final String	TABLE_NAME						= "history";
	public static final Uri		CONTENT_URI						= Uri.parse("content://com.lorvivio.android.newsplus.provider.reader/" + TABLE_NAME);

	public static final String	_TYPE							= "type";
	public static final String	_PARAMS							= "params";
	public static final String	_SYNC_TIME						= "sync_time";
	public static final String	_DONE							= "done";

	public static final String[]	DEFAULT_SELECT					= new String[] {
																		_ID,
																		_TYPE, _PARAMS, _SYNC_TIME, _DONE
																	};
	/**
	 * Filled in the static block with table-qualified names, e.g. "history.type", in the same
	 * order as DEFAULT_SELECT.
	 */
	public static final String[]	PREFIX_SELECT					= new String[DEFAULT_SELECT.length];
	public static final String[]	SELECT_ID						= new String[] {
																		_ID
																	};

	public static final String[]	SQL_UPGRADE;
	static {
		for (int i = 0; i < PREFIX_SELECT.length; i++) {
			PREFIX_SELECT[i] = TABLE_NAME + "." + DEFAULT_SELECT[i];
		}
		// SQL_CREATE_TABLE is declared further down, but it is a compile-time constant, so its
		// text is already in place when this block runs.
		SQL_UPGRADE = new String[] {
				"DROP TABLE IF EXISTS " + History.TABLE_NAME,
				History.SQL_CREATE_TABLE
		};
	}

	public static final String	SQL_DROP_TABLE					= "DROP TABLE IF EXISTS " + History.TABLE_NAME;
	public static final String	SQL_CREATE_TABLE				=
																"CREATE TABLE IF NOT EXISTS " + History.TABLE_NAME + " ("
																		+ _ID + " INTEGER PRIMARY KEY, "
																		+ _TYPE + " INTEGER NOT NULL,"
																		+ _PARAMS + " TEXT NOT NULL,"
																		+ _SYNC_TIME + " INTEGER NOT NULL DEFAULT 0,"
																		+ _DONE + " integer not null default 0"
																		+ ")";

	/**
	 * One single-column entry each for _id, type, sync_time and done.
	 */
	public static final String[][]	INDEX_COLUMNS					= new String[][] {
																		{
																			_ID
																		},
																		{
																			_TYPE
																		},
																		{
																			_SYNC_TIME
																		},
																		{
																			_DONE
																		},
																	};

	private static final long		serialVersionUID				= 1L;

	public static final int			TYPE_MARK_ALL					= 1;
	public static final int			TYPE_MARK_ALL_TAG				= 2;
	public static final int			TYPE_MARK_ALL_SUB				= 3;
	public static final int			TYPE_SYNC_ITEM					= 4;
	public static final int			TYPE_EDIT_SUB					= 5;
	public static final int			TYPE_RENAME_TAG					= 6;
	public static final int			TYPE_DISABLE_TAG				= 7;
	public static final int			TYPE_SYNC_TAG_ITEM				= 8;
	public static final int			TYPE_MARK_UNREAD				= 9;
	public static final int			TYPE_DELETE_ITEM				= 10;

	/**
	 * Both versions are ignored: every upgrade drops the table and creates it again, so stored
	 * history rows do not survive.
	 */
	public static String[] sqlForUpgrade(int oldVersion, int newVersion) {
		return SQL_UPGRADE;
	}

	public long		id;
	public int		type;
	public String	params;
	public long		syncTime;
	public boolean	done;

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// An id of 0 or less is left out, so on insert the database assigns the INTEGER PRIMARY
		// KEY.
		if (id > 0) {
			values.put(_ID, id);
		}
		values.put(_TYPE, type);
		// params is NOT NULL in the schema, so a null value is stored as an empty string.
		values.put(_PARAMS, params == null ? "" : params);
		values.put(_SYNC_TIME, syncTime);
		// The boolean is stored as 1 or 0 in the integer done column.
		values.put(_DONE, done ? 1 : 0);
		return values;
	}

	public Uri getContentUri() {
		// For example, id 42 gives the table URI with /42 appended.
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}
	
	/**
	 * Resets every field to its default so the object can be reused, and returns this for
	 * chaining.
	 */
	public History clear() {
		id = 0;
		type = 0;
		params = null;
		syncTime = 0;
		done = false;
		return this;
	}
	
	public boolean equals(Object o) {
		// Equal when it is the same object, or another History with the same id; no other fields
		// are compared.
		return (o != this) ? ((o instanceof History) ? (((History) o).id == id) : false) : true;
	}

	/**
	 * Lists only id, type and params.
	 */
	public String toString() {
		StringBuilder buff = new StringBuilder(64);
		buff.append("History{");
		buff.append("id=").append(id);
		buff.append(",type=").append(type);
		buff.append(",params=").append(params);
		buff.append("}");
		return new String(buff);
	}

}
