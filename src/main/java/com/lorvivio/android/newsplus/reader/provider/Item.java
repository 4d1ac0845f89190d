/*
 * Maps rows of the reader item table to objects and back. init fills an Item from a cursor row by
 * looking up each column by name, so the column order of the cursor does not matter.
 * toContentValues goes the other way for items that come from an extension. The static strings
 * give the table schema, the column lists that queries use and the indexes to create. The
 * remaining helpers read the media, image and content fields that init or the extension filled in.
 */
package com.lorvivio.android.newsplus.reader.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.lorvivio.android.reader.api.provider.IItem;
import com.lorvivio.android.reader.api.provider.IMedia;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Row model of the reader item table. updated_time and published_time are in seconds, read_time
 * and sync_time in milliseconds.
 */
public class Item extends IItem implements Serializable, BaseColumns {

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "item";
	/**
	 * Every item query and update in ReaderManager goes through this URI on the reader provider
	 * authority.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.lorvivio.android.newsplus.provider.reader/" + TABLE_NAME);

	public static final String _UID = "uid";
	public static final String _SUB_ID = "sub_id";
	public static final String _TITLE = "title";
	public static final String _CONTENT = "content";
	public static final String _AUTHOR = "author";
	public static final String _LINK = "link";
	public static final String _IMAGE = "image";
	public static final String _VIDEO = "video";
	public static final String _AUDIO = "audio";
	public static final String _PUBLISHED_TIME = "published_time";
	public static final String _UPDATED_TIME = "updated_time";
	public static final String _STARRED = "starred";
	public static final String _CACHED = "cached";
	public static final String _READ = "read";
	public static final String _READ_TIME = "read_time";
	public static final String _SYNC_TIME = "sync_time";
	public static final String _KEEP_UNREAD = "keep_unread";
	public static final String _SUB_TITLE = "sub_title";

	/**
	 * uid carries no UNIQUE constraint. Sync code keeps one row per uid by updating by uid first
	 * and inserting only when no row matched. Flags are stored as integers, and cached holds a
	 * format number rather than just 0 or 1.
	 */
	public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			_ID + " INTEGER PRIMARY KEY, " +
			_UID + " TEXT NOT NULL," +
			_SUB_ID + " INTEGER NOT NULL DEFAULT 0," +
			_TITLE + " TEXT NOT NULL," +
			_CONTENT + " TEXT," +
			_AUTHOR + " TEXT," +
			_LINK + " TEXT," +
			_IMAGE + " TEXT," +
			_VIDEO + " TEXT," +
			_AUDIO + " TEXT," +
			_PUBLISHED_TIME + " INTEGER NOT NULL DEFAULT 0," +
			_UPDATED_TIME + " INTEGER NOT NULL DEFAULT 0," +
			_STARRED + " INTEGER NOT NULL DEFAULT 0," +
			_CACHED + " INTEGER NOT NULL DEFAULT 0," +
			_READ + " INTEGER NOT NULL DEFAULT 0," +
			_READ_TIME + " INTEGER NOT NULL DEFAULT 0," +
			_SYNC_TIME + " INTEGER NOT NULL DEFAULT 0," +
			_KEEP_UNREAD + " INTEGER NOT NULL DEFAULT 0)";

	/**
	 * Leaves out sub_title, so an Item built from a cursor with this projection keeps subTitle
	 * null.
	 */
	public static final String[] DEFAULT_SELECT = {
		_ID, _UID, _SUB_ID, _TITLE, _CONTENT, _AUTHOR, _LINK, _IMAGE, _VIDEO, _AUDIO,
		_PUBLISHED_TIME, _UPDATED_TIME, _STARRED, _CACHED, _READ, _READ_TIME, _SYNC_TIME, _KEEP_UNREAD
	};

	/**
	 * DEFAULT_SELECT qualified with the table name, plus the title of the item's subscription as
	 * sub_title.
	 */
	public static final String[] JOIN_SELECT = new String[DEFAULT_SELECT.length + 1];

	static {
		// Qualifies each column with the table name, giving "item._id", "item.uid" and so on, so
		// the names stay unambiguous when the subscription subquery is added.
		for (int i = 0; i < DEFAULT_SELECT.length; i++) {
			JOIN_SELECT[i] = TABLE_NAME + "." + DEFAULT_SELECT[i];
		}
		// The correlated subquery refers to the outer table as "item", so a query with this
		// projection must read the item table under that name, not under an alias.
		JOIN_SELECT[DEFAULT_SELECT.length] = "(SELECT s.title FROM subscription s WHERE s._id = item.sub_id) AS " + _SUB_TITLE;
	}

	public static final String[] SELECT_ID = { TABLE_NAME + "." + _ID };
	public static final String[] SELECT_UID = { TABLE_NAME + "." + _UID };
	public static final String[] SELECT_COUNT = { "COUNT(" + TABLE_NAME + "." + _ID + ")" };

	/**
	 * Each inner array is one index over a single column.
	 */
	public static final String[][] INDEX_COLUMNS = { { _UID }, { _SUB_ID }, { _READ }, { _UPDATED_TIME }, { _SYNC_TIME } };

	public long subId;
	public String subTitle;
	public boolean cached;
	/**
	 * Raw value of the cached column; cached below is derived from it.
	 */
	public int cachedFormat;
	public boolean keep_unread;
	public long syncTime;

	public Item() {}

	public Item(Cursor csr) {
		init(csr);
	}

	/**
	 * sub_title is read only where the cursor has it.
	 */
	public void init(Cursor csr) {
		id = csr.getLong(csr.getColumnIndex(_ID));
		uid = csr.getString(csr.getColumnIndex(_UID));
		subId = csr.getLong(csr.getColumnIndex(_SUB_ID));
		title = csr.getString(csr.getColumnIndex(_TITLE));
		content = csr.getString(csr.getColumnIndex(_CONTENT));
		author = csr.getString(csr.getColumnIndex(_AUTHOR));
		link = csr.getString(csr.getColumnIndex(_LINK));
		image = csr.getString(csr.getColumnIndex(_IMAGE));
		video = csr.getString(csr.getColumnIndex(_VIDEO));
		audio = csr.getString(csr.getColumnIndex(_AUDIO));
		publishedTime = csr.getLong(csr.getColumnIndex(_PUBLISHED_TIME));
		updatedTime = csr.getLong(csr.getColumnIndex(_UPDATED_TIME));
		// Only a stored 1 reads as true; any other nonzero value reads as false.
		starred = csr.getInt(csr.getColumnIndex(_STARRED)) == 1;
		cachedFormat = csr.getInt(csr.getColumnIndex(_CACHED));
		// For example, a stored cached value of 2 gives cachedFormat 2 and cached true; 0 gives
		// false.
		cached = cachedFormat > 0;
		read = csr.getInt(csr.getColumnIndex(_READ)) == 1;
		readTime = csr.getLong(csr.getColumnIndex(_READ_TIME));
		syncTime = csr.getLong(csr.getColumnIndex(_SYNC_TIME));
		keep_unread = csr.getInt(csr.getColumnIndex(_KEEP_UNREAD)) == 1;
		// getColumnIndex returns -1 when the cursor lacks the column, as it does with
		// DEFAULT_SELECT.
		int col = csr.getColumnIndex(_SUB_TITLE);
		if (col > -1) {
			subTitle = csr.getString(col);
		}
	}

	/**
	 * The values an extension item brings; read state, cache and keep-unread stay local.
	 */
	public static ContentValues toContentValues(IItem item, long subId, long syncTime) {
		ContentValues values = new ContentValues();
		values.put(_UID, item.uid);
		values.put(_SUB_ID, subId);
		// title is NOT NULL in the schema, so a null title becomes "" to keep the insert from
		// failing. content gets the same treatment.
		values.put(_TITLE, item.title == null ? "" : item.title);
		values.put(_CONTENT, item.content == null ? "" : item.content);
		// The remaining text fields may stay null; their columns allow it.
		values.put(_AUTHOR, item.author);
		values.put(_LINK, item.link);
		values.put(_IMAGE, item.image);
		values.put(_VIDEO, item.video);
		values.put(_AUDIO, item.audio);
		values.put(_PUBLISHED_TIME, item.publishedTime);
		values.put(_UPDATED_TIME, item.updatedTime);
		values.put(_STARRED, item.starred ? 1 : 0);
		// read, read_time, cached and keep_unread are left out, so updating an existing row keeps
		// the local state. ReaderManager.syncItems adds read only when it inserts a new row.
		values.put(_SYNC_TIME, syncTime);
		return values;
	}

	public boolean hasMedia() {
		return !TextUtils.isEmpty(video) || !TextUtils.isEmpty(audio);
	}

	public boolean hasImage() {
		return !TextUtils.isEmpty(image);
	}

	public IMedia getFirstAudio() {
		// getAudios comes from IItem and is reached only when the audio text is non-empty. The
		// first entry of that list is returned.
		return TextUtils.isEmpty(audio) ? null : getAudios().get(0);
	}

	public IMedia getFirstVideo() {
		return TextUtils.isEmpty(video) ? null : getVideos().get(0);
	}

	/**
	 * Captures the src value of an img tag, quoted with double or single quotes, in any letter
	 * case. An unquoted src does not match.
	 */
	private static final Pattern IMG_SRC = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

	/**
	 * The first image shown in the content, or null.
	 */
	public String getVisualImage() {
		if (content == null) {
			return null;
		}
		Matcher m = IMG_SRC.matcher(content);
		// Only the first match counts. For example, content "<IMG alt=x src='a.png'>" yields
		// "a.png".
		return m.find() ? m.group(1) : null;
	}

	@Override
	public String toString() {
		// Shows only the identity fields and title; content is left out.
		StringBuilder buff = new StringBuilder(128);
		buff.append("Item{id=").append(id);
		buff.append(",uid=").append(uid);
		buff.append(",subId=").append(subId);
		buff.append(",title=").append(title).append("}");
		return new String(buff);
	}
}
