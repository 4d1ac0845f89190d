/*
 * Static getters and setters over one SharedPreferences store, where each getter supplies the
 * default used while its key is absent. Writes made directly here use apply(), so the new value is
 * visible in memory at once. Some values are read straight from the store and others through
 * ReaderPrefs helpers, so both sides must agree on keys and defaults. Per-extension values share a
 * prefix with the app-wide key, and clearLastSyncTime relies on that when it sweeps by prefix.
 * isOnUpgrade has a side effect: it reports true only on the first call after the version code
 * changes.
 */
package com.lorvivio.android.newsplus;

import static com.lorvivio.android.reader.ReaderPrefs.getBoolean;
import static com.lorvivio.android.reader.ReaderPrefs.getInt;
import static com.lorvivio.android.reader.ReaderPrefs.getString;
import static com.lorvivio.android.reader.ReaderPrefs.putBoolean;
import static com.lorvivio.android.reader.ReaderPrefs.putInt;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.lorvivio.android.reader.ReaderConst;
import com.lorvivio.android.reader.ReaderPrefs;

/**
 * The app's preferences, kept in the default shared preferences. Every key the app uses is a
 * KEY_* constant here; the settings screen uses the same keys. Reader options (item list, article
 * view, offline loading) are read through ReaderPrefs with these keys, so a value written here is
 * what ReaderOptions, ReadingOptions and OfflineOptions load. Numbers chosen in the settings are
 * stored as strings, the way list preferences keep them. Values kept per extension use the key
 * followed by "_" and the extension's component name.
 */
public class Prefs {

	// application
	public static final String KEY_APPLICATION_THEME = "application_theme";
	public static final String KEY_APPLICATION_LANGUAGE = "application_language";
	public static final String KEY_USE_PHONE_UI = "use_phone_ui";
	public static final String KEY_FULLSCREEN = "fullscreen";
	public static final String KEY_HOME_LANDSCAPE_DUAL_PANE = "home_landscape_dual_pane";
	public static final String KEY_HOME_HIDE_ARTICLE_LIST = "home_hide_article_list";
	/**
	 * Read and written only as a boolean, with a default of true.
	 */
	public static final String KEY_SHOW_ITEM_LIST = "show_item_list";
	public static final String KEY_FAB_POSITION = "fab_position";
	/**
	 * Fab position, style and opacity are copied by ReaderVar.saveCurrentPrefs, so the values from
	 * before the settings screen opened can be compared with the new ones.
	 */
	public static final String KEY_FAB_STYLE = "fab_style";
	public static final String KEY_FAB_OPACITY = "fab_opacity";
	public static final String KEY_TTS = "tts";
	/**
	 * ReaderVar.getCurrentApp reads this key once into mCurrentApp and uses that field from then
	 * on.
	 */
	public static final String KEY_CURRENT_APP = "current_app";
	/**
	 * ReaderVar.getCurrentRegion reads this key once into mCurrentRegion, so a change here reaches
	 * ReaderVar only if that field is updated too.
	 */
	public static final String KEY_CURRENT_REGION = "current_region";
	/**
	 * Holds the versionCode stored by the last isOnUpgrade call that returned true.
	 */
	public static final String KEY_LAST_VERSION = "last_version";
	public static final String KEY_PREMIUM_ACCESS = "premium_access";

	// item list
	public static final String KEY_FEED_ONLY = "feed_only";
	public static final String KEY_ITEM_LIST_VIEW = "item_list_view";
	public static final String KEY_RICH_ARTICLE_LIST = "rich_article_list";
	public static final String KEY_RICH_SNIPPET = "rich_snippet";
	public static final String KEY_RICH_THUMBNAIL = "rich_thumbnail";
	public static final String KEY_ITEM_LIST_FONT_SIZE = "item_list_font_size";
	public static final String KEY_VIEW_UNREAD_ONLY = "view_unread_only";
	public static final String KEY_FEED_SORT_TYPE = "feed_sort_type";
	public static final String KEY_ITEM_SORT_TYPE = "item_sort_type";
	public static final String KEY_ITEM_GROUP_BY_FEED = "item_group_by_feed";
	public static final String KEY_SHOW_FEED_LIST_AFTER_MARK_ALL = "show_feed_list_after_mark_all";
	public static final String KEY_ITEM_LIST_VOLUME_KEY_ACTION = "item_list_volume_key_action";
	public static final String KEY_ITEM_LIST_LEFT_ACTION = "item_list_left_action";
	public static final String KEY_ITEM_LIST_RIGHT_ACTION = "item_list_right_action";
	public static final String KEY_ITEM_LIST_SWIPE_ACTION_LTR = "item_list_swipe_action_ltr";
	public static final String KEY_ITEM_LIST_SWIPE_ACTION_RTL = "item_list_swipe_action_rtl";
	public static final String KEY_ITEM_LIST_MARK_READ_ON_SCROLL = "item_list_mark_read_on_scroll";
	public static final String KEY_CONFIRM_MARK_AS_READ_ALL = "confirm_mark_as_read_all";
	public static final String KEY_CONFIRM_MARK_AS_READ_SUB = "confirm_mark_as_read_sub";
	public static final String KEY_SAVE_PAGE_ON_STAR = "save_page_on_star";
	public static final String KEY_ITEM_SEND_TO = "item_send_to";
	public static final String KEY_SHARE_DEFAULT = "share_default";

	// article view
	public static final String KEY_ITEM_VIEW_INVERSE = "item_view_inverse";
	public static final String KEY_ITEM_LOAD_IMAGES = "item_load_images";
	public static final String KEY_ITEM_FONT_TYPE = "item_font_type";
	/** Followed by the screen class: 1 phone, 2 7" tablet, 3 10" tablet. */
	public static final String KEY_ITEM_FONT_SIZE = "item_font_size_";
	public static final String KEY_ITEM_TEXT_ALIGN = "item_text_align";
	public static final String KEY_ITEM_LOAD_LINK = "item_load_link";
	public static final String KEY_AUTO_READING_MODE = "auto_reading_mode";
	public static final String KEY_AUTO_LOAD_LINK = "auto_load_link";
	public static final String KEY_OFFLINE_AUTO_LOAD_READING_MODE = "offline_auto_load_reading_mode";
	public static final String KEY_AUTO_LOAD_CACHE = "auto_load_cache";
	public static final String KEY_USER_AGENT = "user_agent";
	public static final String KEY_ENABLE_COMMENT = "enable_comment";
	public static final String KEY_INAPP_YOUTUBE = "inapp_youtube";
	public static final String KEY_ITEM_PLUGIN_STATE = "item_plugin_state";
	public static final String KEY_PINCH_ZOOM = "pinch_zoom";
	public static final String KEY_ITEM_NAVIGATION_GESTURE = "item_navigation_gesture";
	public static final String KEY_ITEM_VOLUME_KEY_ACTION = "item_volume_key_action";
	public static final String KEY_DOUBLE_TAP_ACTION = "double_tap_action";
	public static final String KEY_SHOW_ITEM_BAR = "show_item_bar";
	public static final String KEY_SHOW_NAVIGATION_BAR = "show_navigation_bar";
	public static final String KEY_SHOW_ZOOM_BUTTON = "show_zoom_button";
	public static final String KEY_AUTO_HIDE_ITEM_CONTROLS = "auto_hide_item_controls";
	public static final String KEY_HARDWARE_ACCELERATED = "hardware_accelerated";
	public static final String KEY_ITEM_NAV_BAR = "item_nav_bar";

	// sync
	public static final String KEY_SYNC_INTERVAL = "sync_interval";
	public static final String KEY_SYNC_ITEM_LIMIT = "sync_item_limit";
	public static final String KEY_SYNC_ON_STARTUP = "sync_on_startup";
	public static final String KEY_AUTO_UPDATE = "auto_update";
	/**
	 * Used alone for the app's own sync, and followed by "_" and a component name for each
	 * extension; clearLastSyncTime removes both forms.
	 */
	public static final String KEY_LAST_SYNC_TIME = "last_sync_time";
	/**
	 * Same pattern: the plain key holds the app's count, and a suffixed key holds each extension's
	 * count.
	 */
	public static final String KEY_UNREAD_COUNT = "unread_count";
	public static final String KEY_SYNC_NOTIFIABLE = "sync_notifiable";
	public static final String KEY_SYNC_NOTIFY_SOUND = "sync_notify_sound";
	public static final String KEY_SYNC_NOTIFY_SOUND_RINGTONE = "sync_notify_sound_ringtone";
	public static final String KEY_SYNC_NOTIFY_VIBRATE = "sync_notify_vibrate";
	public static final String KEY_SYNC_NOTIFY_LED = "sync_notify_led";
	public static final String KEY_SYNC_NOTIFIABLE_CUSTOM = "sync_notifiable_custom";
	public static final String KEY_SYNC_NOTIFY_CUSTOM_SOUND = "sync_notify_custom_sound";
	public static final String KEY_SYNC_NOTIFY_CUSTOM_SOUND_RINGTONE = "sync_notify_custom_sound_ringtone";
	public static final String KEY_SYNC_NOTIFY_CUSTOM_VIBRATE = "sync_notify_custom_vibrate";
	public static final String KEY_SYNC_NOTIFY_CUSTOM_LED = "sync_notify_custom_led";

	// offline and storage
	public static final String KEY_OFFLINE_USAGE = "offline_usage";
	public static final String KEY_OFFLINE_LIMIT_PER_FEED = "offline_limit_per_feed";
	public static final String KEY_OFFLINE_LOAD_FULL_CONTENT = "offline_load_full_content";
	public static final String KEY_OFFLINE_LOAD_IMAGES = "offline_load_images";
	public static final String KEY_OFFLINE_LOAD_AUDIO = "offline_load_audio";
	public static final String KEY_OFFLINE_LOAD_VIDEO = "offline_load_video";
	public static final String KEY_OFFLINE_SAVE_TRAFFIC = "offline_save_traffic";
	public static final String KEY_OFFLINE_CACHE_LOCATION = "offline_cache_location";
	/**
	 * The value is DB_LOCATION_INTERNAL or DB_LOCATION_SDCARD, and ReaderVar.saveCurrentPrefs
	 * keeps a copy so a change made in settings can be detected.
	 */
	public static final String KEY_DB_CACHE_LOCATION = "db_cache_location";
	public static final String KEY_CACHE_AUTO_CLEANUP_IMAGES = "cache_auto_cleanup_images";

	// reader extension
	public static final String KEY_READER_COMPONENT_NAME = "reader_component_name";
	/**
	 * The plain key holds the current extension's title, and the suffixed form keeps one title per
	 * extension.
	 */
	public static final String KEY_READER_TITLE = "reader_title";
	public static final String KEY_READER_LOGIN = "reader_login";
	public static final String KEY_READER_DELETABLE_ITEM = "reader_deletable_item";

	// services
	public static final String KEY_READABILITY_ACCESS_TOKEN = "readability_access_token";
	public static final String KEY_READABILITY_SECRET_TOKEN = "readability_secret_token";
	public static final String KEY_TRANSLATION_LANGUAGE = "translation_language";
	/**
	 * Removed together with the access token by removePocketDataV2.
	 */
	public static final String KEY_POCKET_USERNAME = "pocket_username";
	public static final String KEY_POCKET_ACCESS_TOKEN = "pocket_access_token";
	/**
	 * Removed together with the password by removeInstapaperData.
	 */
	public static final String KEY_INSTAPAPER_USERNAME = "instapaper_username";
	public static final String KEY_INSTAPAPER_PASSWORD = "instapaper_password";

	/** Database location: the app's own storage. */
	public static final String DB_LOCATION_INTERNAL = "internal";
	/** Database location: /NewsPlus/db/ on the external storage. */
	public static final String DB_LOCATION_SDCARD = "sdcard";

	private static SharedPreferences getPrefs(Context c) {
		// Every method here reads and writes the package's default shared preferences.
		return PreferenceManager.getDefaultSharedPreferences(c);
	}

	/**
	 * A null value removes the key, so the default applies again.
	 */
	private static void putString(Context c, String key, String value) {
		// Removing the key instead of storing null lets each getter's default apply again; for
		// example, setCurrentRegion(c, null) makes getCurrentRegion return "us".
		if (value == null)
			getPrefs(c).edit().remove(key).apply();
		else
			getPrefs(c).edit().putString(key, value).apply();
	}

	// ////////////////////////////////////////////////////////////////////
	// application

	public static void setApplicationTheme(Context a, int theme) {
		putInt(a, KEY_APPLICATION_THEME, theme);
	}

	public static boolean usePhoneUI(Context c) {
		return ReaderPrefs.usePhoneUI(c);
	}

	public static boolean isFullscreen(Context a) {
		return ReaderPrefs.isFullscreen(a);
	}

	public static void setFullscreen(Context a, boolean value) {
		putBoolean(a, KEY_FULLSCREEN, value);
	}

	public static boolean isHomeLandscapeDualPane(Context c) {
		return ReaderPrefs.isHomeLandscapeDualPane(c);
	}

	public static boolean isHomeHideArticleList(Context c) {
		return ReaderPrefs.isHomeHideArticleList(c);
	}

	/**
	 * Tablet home: whether the item list pane is shown.
	 */
	public static boolean isShowItemList(Context c) {
		// Defaults to true, so the pane shows until it is hidden.
		return getBoolean(c, KEY_SHOW_ITEM_LIST, true);
	}

	public static void setShowItemList(Context c, boolean value) {
		putBoolean(c, KEY_SHOW_ITEM_LIST, value);
	}

	public static int getFabPosition(Context c) {
		return ReaderPrefs.getFabPosition(c);
	}

	/**
	 * ReaderConst.PREF_FAB_STYLE_*.
	 */
	public static int getFabStyle(Context c) {
		// The material style applies while nothing is stored.
		return getInt(c, KEY_FAB_STYLE, ReaderConst.PREF_FAB_STYLE_MATERIAL);
	}

	/**
	 * Opacity of the button in percent.
	 */
	public static int getFabOpacity(Context c) {
		// A value of 100, the default, means fully opaque.
		return getInt(c, KEY_FAB_OPACITY, 100);
	}

	public static int getTTS(Context c) {
		return ReaderPrefs.getTTS(c);
	}

	/**
	 * 0 the news service, 1 a reader extension.
	 */
	public static int getCurrentApp(Context c) {
		// Defaults to the news service until a source is chosen.
		return getInt(c, KEY_CURRENT_APP, AppHelper.APP_NEWS);
	}

	public static void setCurrentApp(Context c, int app) {
		// ReaderVar caches the first read of this key, so a switch written only here is not seen
		// by ReaderVar.getCurrentApp unless its mCurrentApp is set as well.
		putInt(c, KEY_CURRENT_APP, app);
	}

	/**
	 * The news region's code (its ned value), "us" until one is chosen.
	 */
	public static String getCurrentRegion(Context c) {
		return getString(c, KEY_CURRENT_REGION, "us");
	}

	public static void setCurrentRegion(Context c, String region) {
		putString(c, KEY_CURRENT_REGION, region);
	}

	/**
	 * True once after each install or update: the version code of the app differs from the one
	 * seen last time, which is then remembered.
	 */
	public static boolean isOnUpgrade(Context c) {
		int version;
		try {
			// Flags 0 asks only for the basic package info, which includes versionCode.
			version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Nothing is stored in this case, so a later call can still report the upgrade.
			return false;
		}
		// With 41 stored and 42 installed, the method stores 42 and returns true, and the next
		// call sees 42 == 42 and returns false. With nothing stored, the -1 default makes the
		// first run count as an upgrade.
		if (getInt(c, KEY_LAST_VERSION, -1) == version)
			return false;
		// The value is written before returning, so only the first caller after an update sees
		// true.
		putInt(c, KEY_LAST_VERSION, version);
		return true;
	}

	/**
	 * Whether the premium purchase is confirmed; false until the licence check says so.
	 */
	public static boolean hasPremiumAccess(Context c) {
		// Defaults to false, so every premium check fails until a true value has been stored.
		return getBoolean(c, KEY_PREMIUM_ACCESS, false);
	}

	public static void setPremiumAccess(Context c, boolean value) {
		putBoolean(c, KEY_PREMIUM_ACCESS, value);
	}

	// ////////////////////////////////////////////////////////////////////
	// item list

	public static void setItemListView(Context c, int view) {
		putInt(c, KEY_ITEM_LIST_VIEW, view);
	}

	public static boolean isShowRichArticleList(Context c) {
		return ReaderPrefs.isShowRichArticleList(c);
	}

	public static void setRichArticleList(Context c, boolean value) {
		putBoolean(c, KEY_RICH_ARTICLE_LIST, value);
	}

	public static boolean isShowRichSnippet(Context c) {
		return getBoolean(c, KEY_RICH_SNIPPET, true);
	}

	/**
	 * 0 no thumbnails in the rich list, above 0 thumbnails shown.
	 */
	public static int getShowRichThumbnail(Context c) {
		// Defaults to 1, so thumbnails show until they are turned off.
		return getInt(c, KEY_RICH_THUMBNAIL, 1);
	}

	/**
	 * Text size of the list's titles in sp.
	 */
	public static int getItemListFontSize(Context c) {
		// 16 sp while unset.
		return getInt(c, KEY_ITEM_LIST_FONT_SIZE, 16);
	}

	public static int getItemSortType(Context c) {
		return ReaderPrefs.getItemSortType(c);
	}

	public static int getItemListSwipeActionLtr(Context c) {
		return ReaderPrefs.getItemListSwipeActionLtr(c);
	}

	public static int getItemListSwipeActionRtl(Context c) {
		return ReaderPrefs.getItemListSwipeActionRtl(c);
	}

	public static boolean isItemListMarkReadOnScroll(Context c) {
		return getBoolean(c, KEY_ITEM_LIST_MARK_READ_ON_SCROLL, false);
	}

	public static void setItemListMarkReadOnScroll(Context c, boolean value) {
		putBoolean(c, KEY_ITEM_LIST_MARK_READ_ON_SCROLL, value);
	}

	public static boolean isConfirmMarkAsReadAll(Context c) {
		// Confirmation before marking everything as read is on by default, while confirmation for
		// a single subscription defaults to off.
		return getBoolean(c, KEY_CONFIRM_MARK_AS_READ_ALL, true);
	}

	public static boolean isConfirmMarkAsReadSub(Context c) {
		return getBoolean(c, KEY_CONFIRM_MARK_AS_READ_SUB, false);
	}

	/**
	 * What "send to" shares: 1 the link, 2 title and link, and so on up to 5.
	 */
	public static int getItemSendTo(Context a) {
		// Defaults to title and link.
		return getInt(a, KEY_ITEM_SEND_TO, ReaderConst.PREF_SEND_TITLE_LINK);
	}

	/**
	 * The share target remembered as default (a component name), or null.
	 */
	public static String getShareDefault(Context a) {
		// The default is null, meaning no target is remembered, so callers must handle null.
		return getString(a, KEY_SHARE_DEFAULT, null);
	}

	public static void setShareDefault(Context c, String componentName) {
		// Passing null clears the remembered target.
		putString(c, KEY_SHARE_DEFAULT, componentName);
	}

	// ////////////////////////////////////////////////////////////////////
	// article view

	/**
	 * Tablet article pane: 0 no navigation bar, 1 on the left, 2 on the right.
	 */
	public static int getItemNavBar(Context c) {
		// Defaults to the left side.
		return getInt(c, KEY_ITEM_NAV_BAR, ReaderConst.PREF_ITEM_NAV_BAR_LEFT);
	}

	// ////////////////////////////////////////////////////////////////////
	// sync

	/**
	 * Interval of the automatic sync in milliseconds (stored in minutes); 0 means off.
	 */
	public static long getSyncInterval(Context c) {
		// A stored value of 15 gives 15 * 60000 = 900000 ms. The long literal widens the product
		// before multiplying, so large minute counts such as 40000 do not overflow int.
		return getInt(c, KEY_SYNC_INTERVAL, 0) * 60000L;
	}

	/**
	 * Most items fetched per feed or topic in one sync.
	 */
	public static int getSyncItemLimit(Context c) {
		// 100 items while unset.
		return getInt(c, KEY_SYNC_ITEM_LIMIT, 100);
	}

	public static boolean isSyncOnStartup(Context c) {
		return getBoolean(c, KEY_SYNC_ON_STARTUP, false);
	}

	/**
	 * Whether scheduled syncs run at all.
	 */
	public static boolean isAutoUpdate(Context c) {
		return getBoolean(c, KEY_AUTO_UPDATE, true);
	}

	/**
	 * Time of the last finished sync in milliseconds, 0 if none.
	 */
	public static long getLastSyncTime(Context c) {
		// The value is read with getLong because it is written with putLong. SharedPreferences
		// throws ClassCastException when a value is read as a different type than it was stored.
		return getPrefs(c).getLong(KEY_LAST_SYNC_TIME, 0);
	}

	public static void setLastSyncTime(Context c, long time) {
		// This is the app-wide entry, kept apart from the per-extension entries written by the
		// overload below.
		getPrefs(c).edit().putLong(KEY_LAST_SYNC_TIME, time).apply();
	}

	public static void setLastSyncTime(Context c, String componentName, long time) {
		// The key is last_sync_time_ followed by the component name exactly as passed, so reads
		// must use the same form of the name.
		getPrefs(c).edit().putLong(KEY_LAST_SYNC_TIME + "_" + componentName, time).apply();
	}

	/**
	 * Forgets every last sync time, the app's and each extension's.
	 */
	public static void clearLastSyncTime(Context c) {
		SharedPreferences sp = getPrefs(c);
		SharedPreferences.Editor editor = sp.edit();
		// Removals go through the editor, not through the map getAll returns, which must not be
		// modified; all removals take effect in the single apply below.
		for (String key : sp.getAll().keySet()) {
			// This matches "last_sync_time" itself and every "last_sync_time_<component>" key; the
			// "_" in the prefix leaves other keys that only start with the same letters.
			if (key.equals(KEY_LAST_SYNC_TIME) || key.startsWith(KEY_LAST_SYNC_TIME + "_"))
				editor.remove(key);
		}
		editor.apply();
	}

	public static void setUnreadCount(Context c, int count) {
		// Writes the app-wide count under the plain key; per-extension counts use the overload
		// that takes a component name.
		putInt(c, KEY_UNREAD_COUNT, count);
	}

	public static int getUnreadCount(Context c, String componentName) {
		// Returns 0 until a count has been stored for that component.
		return getInt(c, KEY_UNREAD_COUNT + "_" + componentName, 0);
	}

	public static void setUnreadCount(Context c, String componentName, int count) {
		putInt(c, KEY_UNREAD_COUNT + "_" + componentName, count);
	}

	public static boolean isSyncNotifiable(Context c) {
		return getBoolean(c, KEY_SYNC_NOTIFIABLE, false);
	}

	public static boolean isSyncNotifySound(Context c) {
		// Sound, vibration and LED for the sync notification each default to off.
		return getBoolean(c, KEY_SYNC_NOTIFY_SOUND, false);
	}

	/**
	 * The ringtone's URI, or null for the default notification sound.
	 */
	public static String getSyncNotifySoundRingtone(Context c) {
		return getString(c, KEY_SYNC_NOTIFY_SOUND_RINGTONE, null);
	}

	public static boolean isSyncNotifyVibrate(Context c) {
		return getBoolean(c, KEY_SYNC_NOTIFY_VIBRATE, false);
	}

	public static boolean isSyncNotifyLed(Context c) {
		return getBoolean(c, KEY_SYNC_NOTIFY_LED, false);
	}

	/**
	 * Notification for the feeds marked to notify.
	 */
	public static boolean isSyncNotifiableCustom(Context c) {
		return getBoolean(c, KEY_SYNC_NOTIFIABLE_CUSTOM, false);
	}

	public static boolean isSyncNotifyCustomSound(Context c) {
		// The custom notification has its own sound, vibration and LED switches, all off by
		// default.
		return getBoolean(c, KEY_SYNC_NOTIFY_CUSTOM_SOUND, false);
	}

	public static String getSyncNotifyCustomSoundRingtone(Context c) {
		// Uses the same null default as the main notification's ringtone.
		return getString(c, KEY_SYNC_NOTIFY_CUSTOM_SOUND_RINGTONE, null);
	}

	public static boolean isSyncNotifyCustomVibrate(Context c) {
		return getBoolean(c, KEY_SYNC_NOTIFY_CUSTOM_VIBRATE, false);
	}

	public static boolean isSyncNotifyCustomLed(Context c) {
		return getBoolean(c, KEY_SYNC_NOTIFY_CUSTOM_LED, false);
	}

	// ////////////////////////////////////////////////////////////////////
	// offline and storage

	/**
	 * Whether each sync also downloads the contents for offline reading.
	 */
	public static boolean isOfflineUsage(Context c) {
		// Defaults to false, so syncs download no offline content until this is turned on.
		return getBoolean(c, KEY_OFFLINE_USAGE, false);
	}

	/**
	 * Most items per feed downloaded for offline reading; -1 means every item of the feed.
	 */
	public static int getOfflineLimitPerFeed(Context c) {
		// 20 items while unset.
		return getInt(c, KEY_OFFLINE_LIMIT_PER_FEED, 20);
	}

	public static boolean isOfflineLoadFullContent(Context c) {
		return ReaderPrefs.isOfflineLoadFullContent(c);
	}

	public static boolean isOfflineLoadImages(Context c) {
		return ReaderPrefs.isOfflineLoadImages(c);
	}

	public static boolean isOfflineLoadAudio(Context c) {
		return ReaderPrefs.isOfflineLoadAudio(c);
	}

	public static boolean isOfflineLoadVideo(Context c) {
		return ReaderPrefs.isOfflineLoadVideo(c);
	}

	public static boolean isOfflineSaveTraffic(Context c) {
		return ReaderPrefs.isOfflineSaveTraffic(c);
	}

	/**
	 * Root folder of the offline cache, or null for the external storage's root.
	 */
	public static String getOfflineCacheLocation(Context c) {
		// Null is both the default and what setOfflineCacheLocation(c, null) restores, because
		// that call removes the key.
		return getString(c, KEY_OFFLINE_CACHE_LOCATION, null);
	}

	public static void setOfflineCacheLocation(Context c, String location) {
		putString(c, KEY_OFFLINE_CACHE_LOCATION, location);
	}

	/**
	 * DB_LOCATION_INTERNAL or DB_LOCATION_SDCARD.
	 */
	public static String getDbCacheLocation(Context c) {
		return getString(c, KEY_DB_CACHE_LOCATION, DB_LOCATION_INTERNAL);
	}

	/**
	 * Most files kept in the image cache; a negative value turns the cleanup off.
	 */
	public static int getCacheAutoCleanupImages(Context c) {
		// 500 files while unset.
		return getInt(c, KEY_CACHE_AUTO_CLEANUP_IMAGES, 500);
	}

	// ////////////////////////////////////////////////////////////////////
	// reader extension

	/**
	 * The current extension's component name (flattened), or null.
	 */
	public static String getReaderComponentName(Context c) {
		// Returns null until an extension is chosen; writing null removes the key.
		return getString(c, KEY_READER_COMPONENT_NAME, null);
	}

	public static void setReaderComponentName(Context c, String componentName) {
		putString(c, KEY_READER_COMPONENT_NAME, componentName);
	}

	public static String getReaderTitle(Context c) {
		// The current extension's title, stored under the plain key.
		return getString(c, KEY_READER_TITLE, null);
	}

	public static void setReaderTitle(Context c, String title) {
		putString(c, KEY_READER_TITLE, title);
	}

	public static String getReaderTitle(Context c, String componentName) {
		// A title kept per extension under reader_title_ plus the component name; null when none
		// is stored.
		return getString(c, KEY_READER_TITLE + "_" + componentName, null);
	}

	public static void setReaderTitle(Context c, String componentName, String title) {
		putString(c, KEY_READER_TITLE + "_" + componentName, title);
	}

	/**
	 * The extension's login activity (a short flattened component name), or null.
	 */
	public static String getReaderLogin(Context c) {
		return getString(c, KEY_READER_LOGIN, null);
	}

	public static void setReaderLogin(Context c, String loginActivity) {
		putString(c, KEY_READER_LOGIN, loginActivity);
	}

	/**
	 * Whether the current extension lets items be deleted.
	 */
	public static boolean isReaderDeletableItem(Context c) {
		// False until the current extension is recorded as allowing deletion.
		return getBoolean(c, KEY_READER_DELETABLE_ITEM, false);
	}

	public static void setReaderDeletableItem(Context c, boolean value) {
		putBoolean(c, KEY_READER_DELETABLE_ITEM, value);
	}

	// ////////////////////////////////////////////////////////////////////
	// services

	public static void removeReadabilityTokens(Context c) {
		ReaderPrefs.removeReadabilityTokens(c);
	}

	public static void removePocketDataV2(Context c) {
		// Both keys are removed in one editor, so they disappear together in one apply.
		getPrefs(c).edit().remove(KEY_POCKET_USERNAME).remove(KEY_POCKET_ACCESS_TOKEN).apply();
	}

	public static void removeInstapaperData(Context c) {
		// Username and password are removed in one apply.
		getPrefs(c).edit().remove(KEY_INSTAPAPER_USERNAME).remove(KEY_INSTAPAPER_PASSWORD).apply();
	}
}
