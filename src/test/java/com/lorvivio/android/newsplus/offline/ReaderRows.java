/*
 * Writes reader rows into the extension's database through ContentResolverEx, the way a sync
 * would, so offline tests can read them back. Call sub first: it makes CN the current reader in
 * the preferences and marks that component unbindable, so any bind the code under test tries
 * fails. item takes the id that sub returns. label links a label to an item by uid, not by row id.
 * No state is held between calls; each helper opens a fresh ContentResolverEx on the same database
 * name.
 */
package com.lorvivio.android.newsplus.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.reader.provider.ContentResolverEx;
import com.lorvivio.android.newsplus.reader.provider.Item;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.newsplus.reader.provider.Tag;
import com.lorvivio.android.newsplus.reader.provider.Tag2Item;
import com.lorvivio.android.reader.api.provider.IItem;

/**
 * Reader rows stored the way a sync stores them (ReaderProvider through ContentResolverEx), for an
 * extension made current in the preferences; no extension service is reached.
 */
public final class ReaderRows {

	/**
	 * Flattened component name. sub stores it as the current reader and unflattens it for the
	 * shadow application.
	 */
	public static final String CN = "com.example.reader/.Ext";

	private ReaderRows() {}

	private static ContentResolverEx cr(Context c) {
		// Every helper uses this one database name, so rows written by sub, item and label all
		// land in the same database.
		return new ContentResolverEx(c, "com.example.reader.db");
	}

	/** Makes the extension current and stores one subscription; returns its id. */
	public static long sub(Context c, String title) {
		Prefs.setReaderComponentName(c, CN);
		// not installed: a bind fails, as on a device
		shadowOf((Application) c.getApplicationContext()).declareComponentUnbindable(ComponentName.unflattenFromString(CN));
		Subscription sub = new Subscription();
		// The uid is built from the title alone, so two calls with the same title give the same
		// uid.
		sub.uid = "feed/http://feeds.example/" + title;
		sub.title = title;
		// parseId reads the new row's id from the last path segment of the Uri that insert
		// returns.
		return ContentUris.parseId(cr(c).insert(Subscription.CONTENT_URI, Subscription.toContentValues(sub)));
	}

	/** Stores an unread item of the subscription; returns its id. */
	public static long item(Context c, long subId, String uid, String title, String link, String audio) {
		IItem i = new IItem();
		i.uid = uid;
		i.title = title;
		// The content is the title wrapped in a paragraph, so a test that looks for the title in
		// the body finds it.
		i.content = "<p>" + title + "</p>";
		i.link = link;
		i.audio = audio;
		// Stored in seconds: 5000 ms since the epoch becomes 5.
		i.updatedTime = System.currentTimeMillis() / 1000;
		return ContentUris.parseId(cr(c).insert(Item.CONTENT_URI, Item.toContentValues(i, subId, 0)));
	}

	/** Stores the label and puts it on the item itemUid; returns the label's uid. */
	public static String label(Context c, String label, String itemUid) {
		Tag tag = new Tag();
		// The same label text always gives the same uid under this prefix.
		tag.uid = "user/-/label/" + label;
		tag.label = label;
		// This is the type value that ReaderEditTest expects of a label made through the edit
		// dialog.
		tag.type = 10;
		// The tag row is inserted before the link that names it.
		cr(c).insert(Tag.CONTENT_URI, Tag.toContentValues(tag));
		// The link refers to both rows by uid strings, so itemUid must be the uid given to item,
		// not the id it returned.
		ContentValues link = new ContentValues();
		link.put(Tag2Item._TAG_UID, tag.uid);
		link.put(Tag2Item._ITEM_UID, itemUid);
		cr(c).insert(Tag2Item.CONTENT_URI, link);
		return tag.uid;
	}
}
