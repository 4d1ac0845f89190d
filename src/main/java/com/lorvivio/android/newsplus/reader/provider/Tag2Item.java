/*
 * Describes the "tag2item" link table, which pairs tag uids with item uids. Links use uids rather
 * than row ids, and the action column records a pending add (1), remove (-1) or none (0).
 * SQL_UPDATE_TAG2ITEM deletes links whose item uid has no row in item, found through a left outer
 * join where item._id is NULL.
 */
package com.lorvivio.android.newsplus.reader.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.io.Serializable;

public class Tag2Item implements Serializable, BaseColumns {
	
	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "tag2item";
	public static final Uri CONTENT_URI = Uri.parse("content://com.lorvivio.android.newsplus.provider.reader/" + TABLE_NAME);

	public static final String _TAG_UID = "tag_uid";
	public static final String _ITEM_UID = "item_uid";
	public static final String _ACTION = "action";
	public static final String _SYNC_TIME = "sync_time";

	/**
	 * These values match the ones listed in the action column comment of SQL_CREATE_TABLE.
	 */
	public static final int ACTION_NONE = 0;
	public static final int ACTION_ADD = 1;
	public static final int ACTION_REMOVE = -1;
	
	// select columns for a cursor
	public static final String[] SELECT_ID = { _ID };

	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + 
			TABLE_NAME + " (" +
			_ID			+ " INTEGER PRIMARY KEY, " + 
			_TAG_UID		+ " TEXT NOT NULL," +
			_ITEM_UID		+ " TEXT NOT NULL," +
			_ACTION		+ " INTEGER NOT NULL DEFAULT 0," + 	// 1 = add, -1 = remove, 0 = none
			_SYNC_TIME	+ " INTEGER NOT NULL DEFAULT 0" +
			")";
	
	// removes links to items that no longer exist
	public static final String SQL_UPDATE_TAG2ITEM = 
			"DELETE FROM " + TABLE_NAME +
			" WHERE " + _ITEM_UID + " IN" +
			" ( SELECT " +
			TABLE_NAME + "." + _ITEM_UID +
			" FROM " + TABLE_NAME + " LEFT OUTER JOIN " + 
			"item" + " ON " + TABLE_NAME + "." + _ITEM_UID + " = " + "item.uid" + 
			" WHERE " + "item._id" + " IS NULL" +
			" )";
	
	/**
	 * No upgrade steps exist, so this always returns an empty array.
	 */
	public static String[] sqlForUpgrade(int oldVersion, int newVersion) {
		return new String[0];
	}

	/**
	 * Indexes tag_uid and item_uid separately, which serves lookups by either side of the link.
	 */
	public static final String[][] INDEX_COLUMNS = {
		{ _ID }
		, { _TAG_UID }
		, { _ITEM_UID }
	};

}
