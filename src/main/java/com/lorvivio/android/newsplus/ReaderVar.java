/*
 * Caches values and objects in static fields so every screen shares them. The first getter call
 * reads from Prefs or builds the object, and later calls return the cached one until the field is
 * reset. These caches are not tied to the preferences, so code that changes a setting through
 * Prefs must also update or clear the matching field here. Only the manager getters and
 * resetReaderManager are synchronized; the other lazy getters and the cache maps are plain static
 * state.
 */
package com.lorvivio.android.newsplus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;

import com.lorvivio.android.newsplus.news.provider.NewsManager;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.reader.ReaderConst;
import com.lorvivio.android.reader.ReaderOptions;
import com.lorvivio.android.reader.ReaderUtils;
import com.lorvivio.android.reader.ReadingOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide state: the current source (0 the news service, 1 a reader extension) and region,
 * the shared managers, the cached options, and the sync state. The current* fields hold the
 * settings as they were when the settings screen was opened (saveCurrentPrefs), so the home
 * screens can tell what changed there.
 */
public class ReaderVar {

	/**
	 * -1 marks the value as not yet read, and getCurrentApp replaces it on first use.
	 */
	public static int mCurrentApp = -1;
	/**
	 * Null until getCurrentRegion reads it.
	 */
	public static String mCurrentRegion;
	/**
	 * The current extension's component name; null until read from the preferences.
	 */
	public static String componentName;

	public static boolean isSyncing = false;
	/**
	 * Set when the item data changed, so an open item pane is rebuilt instead of moved.
	 */
	public static boolean dataSetChanged = false;

	/**
	 * These copies are made by saveCurrentPrefs and stay 0 or null until it has run once.
	 */
	public static String currentCacheLocation;
	public static long currentSyncInterval;
	public static int currentItemLimit;
	public static int currentFabPosition;
	public static int currentFabStyle;
	public static int currentFabOpacity;

	private static ReaderOptions sReaderOptions;
	private static ReadingOptions sReadingOptions;

	private static NewsManager sNewsManager;
	/** Reader managers by the extension's component name (short flattened form). */
	private static final Map<String, ReaderManager> sReaderManagers = new HashMap<String, ReaderManager>();

	/**
	 * The current source, read from the preferences the first time.
	 */
	public static int getCurrentApp(Context c) {
		// With nothing stored, the first call gets AppHelper.APP_NEWS from Prefs, and later calls
		// return that without touching the preferences, even after Prefs.setCurrentApp.
		if (mCurrentApp == -1)
			mCurrentApp = Prefs.getCurrentApp(c);
		return mCurrentApp;
	}

	public static String getCurrentRegion(Context c) {
		if (mCurrentRegion == null)
			mCurrentRegion = Prefs.getCurrentRegion(c);
		return mCurrentRegion;
	}

	public static String getComponentName(Context c) {
		if (componentName == null)
			componentName = Prefs.getReaderComponentName(c);
		return componentName;
	}

	// ////////////////////////////////////////////////////////////////////
	// options

	public static ReaderOptions getReaderOptions(Context c) {
		if (sReaderOptions == null)
			sReaderOptions = ReaderOptions.createFromPreferences(c.getApplicationContext());
		return sReaderOptions;
	}

	/**
	 * Loads the options again from the preferences.
	 */
	public static void initReaderOptions(Context c) {
		// The same instance is reloaded, so references handed out earlier see the new values.
		getReaderOptions(c).init(c);
	}

	public static ReadingOptions getReadingOptions(Context c) {
		if (sReadingOptions == null)
			sReadingOptions = ReadingOptions.createFromPreferences(c.getApplicationContext());
		return sReadingOptions;
	}

	public static void initReadingOptions(Context c) {
		getReadingOptions(c).init(c);
	}

	/**
	 * ORDER BY of the reader's item list for the current sort type: newest or oldest first.
	 */
	public static String getItemOrderBy(Context c) {
		// Only the oldest-first constant picks ascending order; every other sort value gives
		// newest first. The _id tie-break keeps the order stable for items with equal
		// updated_time.
		if (getReaderOptions(c).getItemOrder() == ReaderConst.ORDER_ITEM_BY_OLDEST)
			return "item.updated_time asc, item._id asc";
		return "item.updated_time desc, item._id desc";
	}

	/**
	 * Remembers the settings that need work when they change, before the settings screen opens.
	 */
	public static void saveCurrentPrefs(Activity a) {
		Context c = a.getApplicationContext();
		currentCacheLocation = Prefs.getDbCacheLocation(c);
		currentSyncInterval = Prefs.getSyncInterval(c);
		currentItemLimit = Prefs.getSyncItemLimit(c);
		currentFabPosition = Prefs.getFabPosition(c);
		currentFabStyle = Prefs.getFabStyle(c);
		currentFabOpacity = Prefs.getFabOpacity(c);
	}

	/**
	 * Restarts the activity when the language setting changed.
	 */
	public static void changeToLanguage(Activity a) {
		ReaderUtils.changeToLanguage(a);
	}

	// ////////////////////////////////////////////////////////////////////
	// shared managers

	public static synchronized NewsManager getSharedNewsManager(Context c) {
		if (sNewsManager == null)
			sNewsManager = NewsManager.newInstance(c.getApplicationContext());
		return sNewsManager;
	}

	/**
	 * The manager of the current extension.
	 */
	public static ReaderManager getSharedReaderManager(Context c) {
		// If no extension is set, the name is null, and the manager is made with a null name and
		// kept under the HashMap's null key.
		return getSharedReaderManager(c, getComponentName(c));
	}

	public static ReaderManager getSharedReaderManager(Context c, ComponentName cn) {
		return getSharedReaderManager(c, cn.flattenToShortString());
	}

	/**
	 * One manager per extension, made on first use.
	 */
	public static synchronized ReaderManager getSharedReaderManager(Context c, String cn) {
		// The name is normalised so both forms share one entry; for example,
		// "com.example.ext/com.example.ext.Sync" and "com.example.ext/.Sync" both become the short
		// form and get the same manager.
		cn = shortName(cn);
		ReaderManager manager = sReaderManagers.get(cn);
		if (manager == null) {
			manager = ReaderManager.newInstance(c.getApplicationContext(), cn);
			sReaderManagers.put(cn, manager);
		}
		return manager;
	}

	/**
	 * Drops the extension's manager, so the next use makes a new one (after a login or logout).
	 */
	public static synchronized void resetReaderManager(String cn) {
		// Uses the same normalisation, so a long name removes the entry stored under its short
		// form.
		sReaderManagers.remove(shortName(cn));
	}

	/**
	 * A component name given in long or short form, as the short form; null stays null.
	 */
	private static String shortName(String cn) {
		// unflattenFromString returns null for a string without "/", and such a string is then
		// returned unchanged.
		ComponentName name = cn == null ? null : ComponentName.unflattenFromString(cn);
		return name == null ? cn : name.flattenToShortString();
	}

	// ////////////////////////////////////////////////////////////////////
	// caches

	private static final Map<String, Object> sCachedSubs = new HashMap<String, Object>();
	/**
	 * Both maps are cleared or trimmed only by the methods below.
	 */
	private static final Map<String, Object> sCachedTopics = new HashMap<String, Object>();

	public static void clearCachedSubs() {
		sCachedSubs.clear();
	}

	public static void removeCachedSub(String cn, long subId) {
		// The key is the component name as passed, then "/", then the id, so a removal matches
		// only an entry stored under exactly the same string.
		sCachedSubs.remove(cn + "/" + subId);
	}

	public static void removeCachedTopic(String uid) {
		sCachedTopics.remove(uid);
	}
}
