/*
 * Defines the tag2sub table, which links a tag uid to a subscription row id, along with its
 * content URI, columns, create statement and indexes. It also holds two projections that let tags
 * and subscriptions be read as a single list. TAG_SELECT and SUB_SELECT name the same twelve
 * columns in the same order; tag rows fill the subscription-only columns with NULL or 0 literals.
 * FilterCursor reads one row of such a list by column name, so a cursor over either projection
 * fills it.
 */
package com.lorvivio.android.newsplus.reader.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lorvivio.android.newsplus.R;

import java.io.Serializable;

/**
 * Links folders (tags) to subscriptions: tag_uid to the subscription's row id.
 */
public class Tag2Sub implements Serializable, BaseColumns {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "tag2sub";
	public static final Uri CONTENT_URI = Uri.parse("content://com.lorvivio.android.newsplus.provider.reader/" + TABLE_NAME);

	public static final String _TAG_UID = "tag_uid";
	public static final String _SUB_ID = "sub_id";

	/**
	 * Each row pairs one tag uid with one subscription id, and nothing in this schema keeps a pair
	 * from being stored twice.
	 */
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " +
			TABLE_NAME + " (" +
			_ID			+ " INTEGER PRIMARY KEY, " +
			_TAG_UID	+ " TEXT NOT NULL," +
			_SUB_ID		+ " INTEGER NOT NULL" +
			")";

	/**
	 * Each inner array lists the columns of one index, so tag uid and subscription id each get a
	 * one-column index.
	 */
	public static final String[][] INDEX_COLUMNS = {
		{ _TAG_UID }
		, { _SUB_ID }
	};

	/**
	 * Columns of one row of the mixed tag/subscription list: tags keep their type, subscriptions
	 * have type 100 (Tag.TYPE_OTHER) and their title as label.
	 */
	public static final String[] TAG_SELECT = { "_id", "uid", "type", "label", "NULL AS html_url", "NULL AS icon", "unread_count", "0 AS newest_item_time", "sync_time", "sync_excluded", "hidden", "sort" };
	/**
	 * The type column is the constant Tag.TYPE_OTHER, so every subscription row shares a single
	 * type value in the mixed list.
	 */
	public static final String[] SUB_SELECT = { "_id", "uid", Tag.TYPE_OTHER + " AS type", "title AS label", "html_url", "icon", "unread_count", "newest_item_time", "sync_time", "sync_excluded", "hidden", "sort" };

	/**
	 * One row of the mixed tag/subscription list, read into fields.
	 */
	public static class FilterCursor {

		public long id;
		public String uid;
		public int type;
		public String label;
		public String htmlUrl;
		public String icon;
		public int unreadCount;
		public long newestItemTime;
		public long syncTime;
		public boolean syncExcluded;
		public boolean hidden;

		/**
		 * Reads the cursor's current row, so the caller positions the cursor first. Every column
		 * of the projections must be present, because each is looked up by name.
		 */
		public FilterCursor(Cursor csr) {
			id = csr.getLong(csr.getColumnIndex("_id"));
			uid = csr.getString(csr.getColumnIndex("uid"));
			type = csr.getInt(csr.getColumnIndex("type"));
			label = csr.getString(csr.getColumnIndex("label"));
			htmlUrl = csr.getString(csr.getColumnIndex("html_url"));
			icon = csr.getString(csr.getColumnIndex("icon"));
			unreadCount = csr.getInt(csr.getColumnIndex("unread_count"));
			newestItemTime = csr.getLong(csr.getColumnIndex("newest_item_time"));
			syncTime = csr.getLong(csr.getColumnIndex("sync_time"));
			// The flags are stored as integers, and only 1 reads as true; any other value, such as
			// 0 or 2, reads as false.
			syncExcluded = csr.getInt(csr.getColumnIndex("sync_excluded")) == 1;
			hidden = csr.getInt(csr.getColumnIndex("hidden")) == 1;
		}

		/**
		 * The starred tag shows a localized name; every other row its label.
		 */
		public CharSequence toLabel(Context context) {
			if (type == 1) {
				return context.getText(R.string.label_starred);
			}
			return label;
		}
	}
}
