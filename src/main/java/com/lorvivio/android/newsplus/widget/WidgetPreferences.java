/*
 * Wraps the "widgets" SharedPreferences file. Each setting is stored under its name plus "_" plus
 * the widget id, so any number of widgets share the file without clashing. Getters return fixed
 * defaults for keys never written, setters write one key each with apply, and clear removes every
 * listed key of one widget.
 */
package com.lorvivio.android.newsplus.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

/**
 * Settings of each placed widget, kept in one preferences file with the widget id in every key.
 */
public class WidgetPreferences {

	private static final String PREFS_NAME = "widgets";

	private static final String KEY_WIDGET_TYPE = "type";
	private static final String KEY_EXTENSION = "extension";
	private static final String KEY_TAG = "tag";
	private static final String KEY_TITLE = "title";
	private static final String KEY_POSITION = "position";
	private static final String KEY_ITEM_LIMIT = "item_limit";
	private static final String KEY_UNREAD_ONLY = "unread_only";
	private static final String KEY_SHOW_THUMBNAIL = "show_thumbnail";
	private static final String KEY_SHOW_SUMMARY = "show_summary";
	private static final String KEY_SCROLL_SPEED = "scroll_speed";
	private static final String KEY_TEXT_SIZE = "text_size";
	private static final String KEY_BACKGROUND_COLOR = "background_color";
	private static final String KEY_BACKGROUND_OPACITY = "background_opacity";

	/**
	 * clear removes exactly these names, so every per-widget setting key must be listed here to be
	 * removed.
	 */
	private static final String[] KEYS = { KEY_WIDGET_TYPE, KEY_EXTENSION, KEY_TAG, KEY_TITLE, KEY_POSITION, KEY_ITEM_LIMIT, KEY_UNREAD_ONLY,
			KEY_SHOW_THUMBNAIL, KEY_SHOW_SUMMARY, KEY_SCROLL_SPEED, KEY_TEXT_SIZE, KEY_BACKGROUND_COLOR, KEY_BACKGROUND_OPACITY };

	private final SharedPreferences mPrefs;

	public WidgetPreferences(Context context) {
		// Holds the application context, so an instance does not keep an activity alive.
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static String key(String name, int appWidgetId) {
		// Example: "tag" and widget 42 give "tag_42".
		return name + "_" + appWidgetId;
	}

	public void clear(int appWidgetId) {
		SharedPreferences.Editor editor = mPrefs.edit();
		for (String name : KEYS) {
			editor.remove(key(name, appWidgetId));
		}
		// apply updates the in-memory values at once and writes the file in the background.
		editor.apply();
	}

	public int getWidgetType(int appWidgetId) {
		// A widget that was never configured reports the invalid type.
		return mPrefs.getInt(key(KEY_WIDGET_TYPE, appWidgetId), WidgetService.WIDGET_TYPE_INVALID);
	}

	public void setWidgetType(int appWidgetId, int type) {
		mPrefs.edit().putInt(key(KEY_WIDGET_TYPE, appWidgetId), type).apply();
	}

	/** Component name of the reader extension, null for the news source. */
	public String getExtension(int appWidgetId) {
		return mPrefs.getString(key(KEY_EXTENSION, appWidgetId), null);
	}

	public void setExtension(int appWidgetId, String extension) {
		mPrefs.edit().putString(key(KEY_EXTENSION, appWidgetId), extension).apply();
	}

	/** "all" or a prefixed uid: "_topic/", "_tag/", "_folder/" or "_feed/". */
	public String getTag(int appWidgetId) {
		return mPrefs.getString(key(KEY_TAG, appWidgetId), null);
	}

	public void setTag(int appWidgetId, String tag) {
		mPrefs.edit().putString(key(KEY_TAG, appWidgetId), tag).apply();
	}

	public String getTitle(int appWidgetId) {
		return mPrefs.getString(key(KEY_TITLE, appWidgetId), null);
	}

	public void setTitle(int appWidgetId, String title) {
		mPrefs.edit().putString(key(KEY_TITLE, appWidgetId), title).apply();
	}

	public int getPosition(int appWidgetId) {
		// 0 for a widget with no saved position.
		return mPrefs.getInt(key(KEY_POSITION, appWidgetId), 0);
	}

	public void setPosition(int appWidgetId, int position) {
		mPrefs.edit().putInt(key(KEY_POSITION, appWidgetId), position).apply();
	}

	public int getItemLimit(int appWidgetId) {
		// 20 when not set; this class has no setter for it.
		return mPrefs.getInt(key(KEY_ITEM_LIMIT, appWidgetId), 20);
	}

	public boolean getUnreadOnly(int appWidgetId) {
		return mPrefs.getBoolean(key(KEY_UNREAD_ONLY, appWidgetId), false);
	}

	/** 0 never, 1 always, 2 on wifi only. */
	public int getShowThumbnail(int appWidgetId) {
		// Defaults to 1, always.
		return mPrefs.getInt(key(KEY_SHOW_THUMBNAIL, appWidgetId), 1);
	}

	public boolean isShowSummary(int appWidgetId) {
		// Summaries are shown unless turned off.
		return mPrefs.getBoolean(key(KEY_SHOW_SUMMARY, appWidgetId), true);
	}

	/** Seconds between automatic moves to the next item, 0 for none. */
	public int getScrollSpeed(int appWidgetId) {
		// Defaults to 0, no automatic moves.
		return mPrefs.getInt(key(KEY_SCROLL_SPEED, appWidgetId), 0);
	}

	/** Title size in sp of the list rows. */
	public int getTextSize(int appWidgetId) {
		// 14 sp by default.
		return mPrefs.getInt(key(KEY_TEXT_SIZE, appWidgetId), 14);
	}

	public int getBackgroundColor(int appWidgetId) {
		// Black by default; the opacity is stored separately.
		return mPrefs.getInt(key(KEY_BACKGROUND_COLOR, appWidgetId), Color.BLACK);
	}

	/** 0-100 %. */
	public int getBackgroundOpacity(int appWidgetId) {
		// 60 % by default.
		return mPrefs.getInt(key(KEY_BACKGROUND_OPACITY, appWidgetId), 60);
	}
}
