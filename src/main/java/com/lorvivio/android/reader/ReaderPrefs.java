/*
 * Typed getters and setters over the app's default SharedPreferences, one pair per reader setting,
 * each naming its Prefs key and default in one place. Every call fetches the preferences again, so
 * nothing is cached here and a value written by the settings screen is seen by the next get.
 * Numeric settings go through getInt and putInt, which accept a stored Integer as well as the
 * string form. Boolean and string settings use the store's own typed calls. Setters write with
 * apply, so a change is visible in memory at once and reaches disk later.
 */
package com.lorvivio.android.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorvivio.android.newsplus.Prefs;

/**
 * Preferences of the reader screens (item list, article view, offline loading, Readability,
 * translation), in the app's default shared preferences. The keys are the Prefs.KEY_* constants,
 * so the settings screen and Prefs read and write the same values. Numbers are stored as strings,
 * the way list preferences keep them.
 */
public class ReaderPrefs {

	/**
	 * Single access point, so every getter and setter here works on the same preference file.
	 */
	static SharedPreferences getPrefs(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	public static int getInt(Context c, String key, int defValue) {
		SharedPreferences sp = getPrefs(c);
		// Reads through the untyped map rather than SharedPreferences.getInt, because a value
		// stored as a String would make getInt throw ClassCastException; here the stored type
		// decides how it is read.
		Object value = sp.getAll().get(key);
		// A value already stored as an Integer is returned unchanged.
		if (value instanceof Integer) return (Integer) value;
		if (value instanceof String) {
			try {
				// A stored "3" gives 3, while "abc" falls to defValue; a missing key or any other
				// stored type, such as Boolean or Long, also returns defValue below.
				return Integer.parseInt((String) value);
			} catch (NumberFormatException e) {
				return defValue;
			}
		}
		return defValue;
	}

	public static void putInt(Context c, String key, int value) {
		// Stored as a string, e.g. 2 becomes "2", matching what list preferences save, so getInt
		// reads it back either way.
		getPrefs(c).edit().putString(key, String.valueOf(value)).apply();
	}

	public static boolean getBoolean(Context c, String key, boolean defValue) {
		// Unlike getInt there is no fallback: a non-boolean value under the key makes
		// SharedPreferences throw ClassCastException.
		return getPrefs(c).getBoolean(key, defValue);
	}

	public static void putBoolean(Context c, String key, boolean value) {
		getPrefs(c).edit().putBoolean(key, value).apply();
	}

	public static String getString(Context c, String key, String defValue) {
		// As with getBoolean, a non-string value under the key throws ClassCastException;
		// defValue, which may be null, is returned only when the key is absent.
		return getPrefs(c).getString(key, defValue);
	}

	/**
	 * Package-private, so raw string writes stay inside this package; the typed setters are the
	 * public way in.
	 */
	static void putString(Context c, String key, String value) {
		getPrefs(c).edit().putString(key, value).apply();
	}

	// ////////////////////////////////////////////////////////////////////
	// application

	/**
	 * 0 default, 1 dark, 2 black, 3 sepia, 5 green.
	 */
	public static int getApplicationTheme(Context c) {
		// A missing or unparseable value gives THEME_DEFAULT, which is also the style ThemeManager
		// falls back to for any number it has no style for.
		return getInt(c, Prefs.KEY_APPLICATION_THEME, ThemeManager.THEME_DEFAULT);
	}

	/**
	 * "" means the device language.
	 */
	public static String getApplicationLanguage(Context a) {
		return getString(a, Prefs.KEY_APPLICATION_LANGUAGE, "");
	}

	public static boolean usePhoneUI(Context c) {
		return getBoolean(c, Prefs.KEY_USE_PHONE_UI, false);
	}

	public static boolean isFullscreen(Context c) {
		return getBoolean(c, Prefs.KEY_FULLSCREEN, false);
	}

	public static boolean isHomeLandscapeDualPane(Context c) {
		return getBoolean(c, Prefs.KEY_HOME_LANDSCAPE_DUAL_PANE, true);
	}

	public static boolean isHomeHideArticleList(Context c) {
		return getBoolean(c, Prefs.KEY_HOME_HIDE_ARTICLE_LIST, false);
	}

	public static int getFabPosition(Context c) {
		return getInt(c, Prefs.KEY_FAB_POSITION, ReaderConst.PREF_FAB_POSITION_RIGHT);
	}

	/**
	 * 0 off, 1 on (speaks the text of the list), 2 on with the full text of the article.
	 */
	public static int getTTS(Context c) {
		return getInt(c, Prefs.KEY_TTS, ReaderConst.PREF_TTS_CURRENT_PAGE);
	}

	// ////////////////////////////////////////////////////////////////////
	// item list

	public static boolean isFeedOnly(Context c) {
		return getBoolean(c, Prefs.KEY_FEED_ONLY, false);
	}

	public static void setFeedOnly(Context c, boolean value) {
		putBoolean(c, Prefs.KEY_FEED_ONLY, value);
	}

	/**
	 * 0 list, 1 grid, 2 cards.
	 */
	public static int getItemListView(Context c) {
		// An unknown number is returned as it is stored; only a missing or unparseable value gives
		// LIST_VIEW_LINEAR, so callers must cope with values outside the documented three.
		return getInt(c, Prefs.KEY_ITEM_LIST_VIEW, ReaderConst.LIST_VIEW_LINEAR);
	}

	public static boolean isShowRichArticleList(Context c) {
		return getBoolean(c, Prefs.KEY_RICH_ARTICLE_LIST, true);
	}

	public static boolean isViewUnreadOnly(Context c) {
		return getBoolean(c, Prefs.KEY_VIEW_UNREAD_ONLY, false);
	}

	public static void setViewUnreadOnly(Context c, boolean value) {
		putBoolean(c, Prefs.KEY_VIEW_UNREAD_ONLY, value);
	}

	/**
	 * Position in the feed sort list: 0 is the user's own order.
	 */
	public static int getFeedSortType(Context c) {
		return getInt(c, Prefs.KEY_FEED_SORT_TYPE, ReaderConst.ORDER_FEED_BY_CUSTOM);
	}

	public static void setFeedSortType(Context c, int type) {
		// Goes through putInt, so the sort lands as a string just like one chosen in the settings
		// screen, and getFeedSortType reads either form.
		putInt(c, Prefs.KEY_FEED_SORT_TYPE, type);
	}

	/**
	 * 1 newest first, 2 oldest first.
	 */
	public static int getItemSortType(Context c) {
		return getInt(c, Prefs.KEY_ITEM_SORT_TYPE, ReaderConst.ORDER_ITEM_BY_NEWER);
	}

	public static void setItemSortType(Context c, int type) {
		putInt(c, Prefs.KEY_ITEM_SORT_TYPE, type);
	}

	public static boolean isItemGroupByFeed(Context c) {
		return getBoolean(c, Prefs.KEY_ITEM_GROUP_BY_FEED, false);
	}

	public static void setItemGroupByFeed(Context c, boolean value) {
		putBoolean(c, Prefs.KEY_ITEM_GROUP_BY_FEED, value);
	}

	public static boolean isShowFeedListAfterMarkAll(Context c) {
		return getBoolean(c, Prefs.KEY_SHOW_FEED_LIST_AFTER_MARK_ALL, false);
	}

	public static int getItemListVolumeKeyAction(Context c) {
		return getInt(c, Prefs.KEY_ITEM_LIST_VOLUME_KEY_ACTION, ReaderConst.PREF_ITEM_LIST_VOLUME_NONE);
	}

	/**
	 * Quick-button actions (ReaderConst.PREF_ACTION_*).
	 */
	public static int getItemListLeftAction(Context c) {
		return getInt(c, Prefs.KEY_ITEM_LIST_LEFT_ACTION, ReaderConst.PREF_ACTION_NONE);
	}

	public static int getItemListRightAction(Context c) {
		return getInt(c, Prefs.KEY_ITEM_LIST_RIGHT_ACTION, ReaderConst.PREF_ACTION_NONE);
	}

	/**
	 * Swipe actions (ReaderConst.PREF_ACTION_*): left to right, and right to left.
	 */
	public static int getItemListSwipeActionLtr(Context c) {
		return getInt(c, Prefs.KEY_ITEM_LIST_SWIPE_ACTION_LTR, ReaderConst.PREF_ACTION_NONE);
	}

	public static int getItemListSwipeActionRtl(Context c) {
		return getInt(c, Prefs.KEY_ITEM_LIST_SWIPE_ACTION_RTL, ReaderConst.PREF_ACTION_NONE);
	}

	public static boolean isSavePageOnStar(Context c) {
		return getBoolean(c, Prefs.KEY_SAVE_PAGE_ON_STAR, false);
	}

	// ////////////////////////////////////////////////////////////////////
	// article view

	public static boolean isItemViewInverse(Context c) {
		return getBoolean(c, Prefs.KEY_ITEM_VIEW_INVERSE, false);
	}

	/**
	 * 0 never, 1 always, 2 on wifi only.
	 */
	public static int getItemLoadImages(Context c) {
		// Default 1, so images load on any network until the user chooses otherwise.
		return getInt(c, Prefs.KEY_ITEM_LOAD_IMAGES, 1);
	}

	/**
	 * ReaderConst.FONT_TYPE_*.
	 */
	public static int getItemFontType(Context c) {
		return getInt(c, Prefs.KEY_ITEM_FONT_TYPE, ReaderConst.FONT_TYPE_ARIAL);
	}

	/**
	 * One font size per screen class: 1 phone, 2 7" tablet, 3 10" tablet.
	 */
	public static int getItemFontSize(Context c, int screenSize) {
		// The key is KEY_ITEM_FONT_SIZE with screenSize appended, so each screen class keeps its
		// own size. For example, SCREEN_SIZE_TABLET_7 reads that key plus its number and defaults
		// to 18, and SCREEN_SIZE_TABLET_10 defaults to 20. Any other value, the phone's included,
		// defaults to 16.
		return getInt(c, Prefs.KEY_ITEM_FONT_SIZE + screenSize, screenSize == ReaderConst.SCREEN_SIZE_TABLET_10 ? 20 : screenSize == ReaderConst.SCREEN_SIZE_TABLET_7 ? 18 : 16);
	}

	/**
	 * 1 left, 2 right, 3 justified.
	 */
	public static int getItemTextAlign(Context c) {
		return getInt(c, Prefs.KEY_ITEM_TEXT_ALIGN, ReaderConst.TEXT_ALIGN_LEFT);
	}

	public static int getItemLoadLink(Context c) {
		return getInt(c, Prefs.KEY_ITEM_LOAD_LINK, 0);
	}

	public static boolean isAutoReadingMode(Context c) {
		return getBoolean(c, Prefs.KEY_AUTO_READING_MODE, false);
	}

	public static boolean isAutoLoadLink(Context c) {
		return getBoolean(c, Prefs.KEY_AUTO_LOAD_LINK, false);
	}

	public static int getOfflineAutoLoadReadingMode(Context c) {
		return getInt(c, Prefs.KEY_OFFLINE_AUTO_LOAD_READING_MODE, 0);
	}

	public static boolean isAutoLoadCache(Context c) {
		return getBoolean(c, Prefs.KEY_AUTO_LOAD_CACHE, true);
	}

	/**
	 * 0 the WebView's own, otherwise a desktop or mobile browser's.
	 */
	public static int getUserAgent(Context c) {
		return getInt(c, Prefs.KEY_USER_AGENT, 0);
	}

	public static boolean isEnableComment(Context c) {
		return getBoolean(c, Prefs.KEY_ENABLE_COMMENT, true);
	}

	public static boolean isInappYoutube(Context c) {
		return getBoolean(c, Prefs.KEY_INAPP_YOUTUBE, true);
	}

	public static int getItemPluginState(Context c) {
		return getInt(c, Prefs.KEY_ITEM_PLUGIN_STATE, 0);
	}

	public static boolean isPinchZoom(Context c) {
		return getBoolean(c, Prefs.KEY_PINCH_ZOOM, false);
	}

	public static int getItemNavigationGesture(Context c) {
		return getInt(c, Prefs.KEY_ITEM_NAVIGATION_GESTURE, ReaderConst.PREF_NAVIGATION_GESTURE_PREV_NEXT);
	}

	public static int getItemVolumeKeyAction(Context c) {
		return getInt(c, Prefs.KEY_ITEM_VOLUME_KEY_ACTION, ReaderConst.PREF_ITEM_VOLUME_NONE);
	}

	public static int getDoubleTapAction(Context c) {
		// Defaults to PREF_ACTION_READABILITY, while the list's quick-button and swipe actions
		// default to PREF_ACTION_NONE.
		return getInt(c, Prefs.KEY_DOUBLE_TAP_ACTION, ReaderConst.PREF_ACTION_READABILITY);
	}

	public static boolean isShowItemBar(Context c) {
		return getBoolean(c, Prefs.KEY_SHOW_ITEM_BAR, true);
	}

	public static boolean isShowNavigationBar(Context c) {
		return getBoolean(c, Prefs.KEY_SHOW_NAVIGATION_BAR, true);
	}

	public static boolean isShowZoomButton(Context c) {
		return getBoolean(c, Prefs.KEY_SHOW_ZOOM_BUTTON, true);
	}

	public static boolean isAutoHideItemControls(Context c) {
		return getBoolean(c, Prefs.KEY_AUTO_HIDE_ITEM_CONTROLS, true);
	}

	public static boolean isHarwareAccelerated(Context c) {
		return getBoolean(c, Prefs.KEY_HARDWARE_ACCELERATED, false);
	}

	// ////////////////////////////////////////////////////////////////////
	// offline

	public static boolean isOfflineLoadFullContent(Context c) {
		return getBoolean(c, Prefs.KEY_OFFLINE_LOAD_FULL_CONTENT, true);
	}

	public static boolean isOfflineLoadImages(Context c) {
		return getBoolean(c, Prefs.KEY_OFFLINE_LOAD_IMAGES, true);
	}

	public static boolean isOfflineLoadAudio(Context c) {
		return getBoolean(c, Prefs.KEY_OFFLINE_LOAD_AUDIO, true);
	}

	public static boolean isOfflineLoadVideo(Context c) {
		return getBoolean(c, Prefs.KEY_OFFLINE_LOAD_VIDEO, true);
	}

	/**
	 * Download only over wifi.
	 */
	public static boolean isOfflineSaveTraffic(Context c) {
		// Defaults to true, so offline downloads are limited to wifi until the user turns this
		// off.
		return getBoolean(c, Prefs.KEY_OFFLINE_SAVE_TRAFFIC, true);
	}

	// ////////////////////////////////////////////////////////////////////
	// services

	public static String getReadabilityAccessToken(Context c) {
		// Both Readability tokens read as null when nothing is stored; removeReadabilityTokens
		// returns them to that state.
		return getString(c, Prefs.KEY_READABILITY_ACCESS_TOKEN, null);
	}

	public static void setReadabilityAccessToken(Context c, String token) {
		putString(c, Prefs.KEY_READABILITY_ACCESS_TOKEN, token);
	}

	public static String getReadabilitySecretToken(Context c) {
		return getString(c, Prefs.KEY_READABILITY_SECRET_TOKEN, null);
	}

	public static void setReadabilitySecretToken(Context c, String token) {
		putString(c, Prefs.KEY_READABILITY_SECRET_TOKEN, token);
	}

	public static void removeReadabilityTokens(Context c) {
		// Both keys are removed in one editor with one apply, so the two removals take effect
		// together.
		getPrefs(c).edit().remove(Prefs.KEY_READABILITY_ACCESS_TOKEN).remove(Prefs.KEY_READABILITY_SECRET_TOKEN).apply();
	}

	/**
	 * Target language of the last translation, e.g. "en"; "" before the first one.
	 */
	public static String getTranslationLanguage(Context c) {
		return getString(c, Prefs.KEY_TRANSLATION_LANGUAGE, "");
	}

	public static void setTranslationLanguage(Context c, String language) {
		// Saved with apply, so the next getTranslationLanguage call in this process already
		// returns the new value.
		putString(c, Prefs.KEY_TRANSLATION_LANGUAGE, language);
	}
}
