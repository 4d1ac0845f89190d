/*
 * Holds the shared integer and string constants that the reader's activities, dialogs, loaders,
 * preferences and web views agree on, so the code that writes a value and the code that reads it
 * use one field instead of repeating a literal. Every member is a public static final field, and
 * there is no behaviour or mutable state. All of them are compile-time constants, so Java copies
 * their values into each class that reads them, and a changed value only takes effect in code
 * recompiled against it. The integers form small groups whose values mean something only within
 * their own group. The strings are bundle keys, URL prefixes, HTML and CSS fragments and one
 * regular expression.
 */
package com.lorvivio.android.reader;

import android.view.Menu;

/**
 * A plain holder with only the implicit constructor. The only fields that read other fields are
 * the menu ids, which chain from one another and from Menu.FIRST.
 */
public class ReaderConst {
	/////////////////////////////////////////////////////////////////
	// Dialogs
	//
	public static final int DIALOG_LOGOUT = 1;
	/**
	 * Dialog ids are told apart only by value, so each must stay distinct within this group. They
	 * need not differ from loader ids or request codes, which belong to separate Android
	 * mechanisms.
	 */
	public static final int DIALOG_SYNC = 2;
	public static final int DIALOG_MARK_ALL_AS_READ = 3;
	public static final int DIALOG_MARK_ALL_AS_READ_OPTIONS = 4;
	public static final int DIALOG_FEEDBACK = 5;
	public static final int DIALOG_TRANSLATE = 7;
	public static final int DIALOG_ITEM_SORTING = 8;
	public static final int DIALOG_THEME = 9;
	public static final int DIALOG_SELECT_REGION = 10;

	//////////////////////////////////////////////////////////////////
	// Loaders
	//
	public static final int LOADER_SUB_LIST = 1;
	/**
	 * Loader ids are keys within one LoaderManager. Calling initLoader with an id already in use
	 * hands back the existing loader instead of creating a new one, so these four values must stay
	 * distinct wherever they share a manager.
	 */
	public static final int LOADER_TAG_LIST = 2;
	public static final int LOADER_ITEM_LIST = 3;
	public static final int LOADER_TOPIC_LIST = 11;

	//////////////////////////////////////////////////////////////////
	// Intents extras
	//
	public static final String EXTRA_TITLE = "title";
	/**
	 * The bundle key is the string value, not the field name. An extra written under one constant
	 * can be read back only with the same string, so both sides of an Intent should use these
	 * fields.
	 */
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_SYNC_STARTED = "syncStarted";
	public static final String EXTRA_SYNC_FINISHED = "syncFinished";
	/**
	 * The stored key here is "force_recreate", which differs from the field name, so searching for
	 * the field name in dumped extras will not find it.
	 */
	public static final String EXTRA_CLEAR_FILTER = "force_recreate";
	public static final String EXTRA_FACEBOOK_PROMOTION = "facebook_promotion";
	public static final String EXTRA_SERVICE_LOGOUT = "serviceLogout";
	public static final String EXTRA_PROVOKE_SYNCING = "provokeSyncing";
	public static final String EXTRA_READING_TIME = "readingTime";
	public static final String EXTRA_AUTO_LOGIN = "auto_login";
	public static final String EXTRA_PAGE = "page";
	public static final String EXTRA_TAG_UID = "tagUid";
	public static final String EXTRA_SUB_UID = "subUid";
	public static final String EXTRA_SUB_ID = "subId";
	public static final String EXTRA_TOPIC_UID = "topicUid";
	public static final String EXTRA_TOPIC_ID = "topicId";
	public static final String EXTRA_DOWNLOAD_URL = "downloadUrl";
	public static final String EXTRA_COMPONENT_NAME = "component_name";
	/**
	 * EXTRA_ITEM_IDS and EXTRA_ITEM_ID differ only by a trailing s, as do the sub and topic pairs.
	 * Reading with the wrong one finds no such key and returns the getter's default or null rather
	 * than raising an error.
	 */
	public static final String EXTRA_ITEM_IDS = "itemIds";
	public static final String EXTRA_ITEM_ID = "itemId";
	public static final String EXTRA_SUB_IDS = "subIds";
	public static final String EXTRA_TOPIC_UIDS = "topicUids";
	public static final String EXTRA_QUERY = "query";
	/**
	 * "query" and "searchQuery" are distinct keys, so both can sit in one bundle without
	 * overwriting each other.
	 */
	public static final String EXTRA_SEARCH_QUERY = "searchQuery";
	public static final String EXTRA_CURSOR_POSITION = "cursorPosition";
	public static final String EXTRA_PODCAST_ITEMS = "podcastItems";
	public static final String EXTRA_CACHED_ITEMS = "cachedItems";
	public static final String EXTRA_KEEP_UNREAD_IDS = "keepUnreadIds";
	public static final String EXTRA_STARRED_IDS = "starredIds";
	public static final String EXTRA_READ_IDS = "readIds";
	public static final String EXTRA_UNREAD_ONLY = "unreadOnly";
	public static final String EXTRA_EXTENSION = "extension";
	public static final String EXTRA_FULLSCREEN = "fullscreen";
	public static final String EXTRA_STARTUP_SYNC = "startup_sync";

	//////////////////////////////////////////////////////////////
	// Requests
	//
	public static final int REQUEST_PREFS = 1;
	/**
	 * A request code comes back unchanged in onActivityResult, where the caller tells results
	 * apart by it. The values 1 to 9 are distinct and fit well inside the lower 16 bits that
	 * fragment-started requests are limited to.
	 */
	public static final int REQUEST_WELCOME = 2;
	public static final int REQUEST_CLEAR_CACHE = 3;
	public static final int REQUEST_EDIT_SUB = 4;
	public static final int REQUEST_EDIT_TAG = 5;
	public static final int REQUEST_EDIT_TAG_ITEM = 6;
	public static final int REQUEST_ITEM_ACTIVITY = 7;
	public static final int REQUEST_LOGIN = 8;
	public static final int REQUEST_UPDATED_CONTENT = 9;

	//////////////////////////////////////////////////////////////
	// Saved instance
	//
	public static final String STATE_CHECKED_POSITION = "checkedPosition";
	/**
	 * These keys go into the Bundle kept across activity recreation. A key renamed between saving
	 * and restoring makes the restored screen fall back to its defaults.
	 */
	public static final String STATE_SCROLL_INDEX = "scrollIndex";
	public static final String STATE_SCROLL_TOP = "scrollTop";
	public static final String STATE_SAVED_INSTANCE = "savedInstance";

	//////////////////////////////////////////////////////////////
	// Schemes
	//
	public static final String SCHEME_FEED = "feed:";
	/**
	 * Each scheme keeps its trailing colon, so a startsWith check matches only the scheme. For
	 * example, "feed:" matches "feed:http..." but not "feedback".
	 */
	public static final String SCHEME_COMMENT = "comment:";
	public static final String SCHEME_READABILITY = "readability:";
	public static final String SCHEME_FILE = "file:";

	//////////////////////////////////////////////////////////////////////////
	// Sorting option items
	//
	public static final int ORDER_INVALID = -1;
	/**
	 * ORDER_INVALID is -1, which lies outside the feed orders 0 to 4, so it can mark an unset or
	 * unrecognised order without being mistaken for the custom order 0.
	 */
	public static final int ORDER_FEED_BY_CUSTOM = 0;
	public static final int ORDER_FEED_BY_NAME_AZ = 1;
	public static final int ORDER_FEED_BY_NAME_ZA = 2;
	public static final int ORDER_FEED_BY_DATE_OLDEST = 3;
	public static final int ORDER_FEED_BY_DATE_NEWEST = 4;

	/**
	 * Item orders reuse 1 and 2, which are also the feed orders for name A to Z and Z to A. An
	 * order value therefore has no meaning until it is known whether it applies to feeds or to
	 * items.
	 */
	public static final int ORDER_ITEM_BY_NEWER = 1;
	public static final int ORDER_ITEM_BY_OLDEST = 2;

	//////////////////////////////////////////////////////////////////////////
	// Display mode option items
	//
	public static final int MODE_VIEW_FEED = 0;
	/**
	 * Display modes run from 0 to 2. The first two have the same values as PREF_DISPLAY_FEED and
	 * PREF_DISPLAY_WEB below, and the cache mode, 2, has no counterpart there.
	 */
	public static final int MODE_VIEW_WEB = 1;
	public static final int MODE_VIEW_CACHE = 2;

	//////////////////////////////////////////////////////////////////////////
	// List view option items
	//
	public static final int LIST_VIEW_LINEAR = 0;
	/**
	 * List layouts run from 0 to 2 without gaps.
	 */
	public static final int LIST_VIEW_GRID = 1;
	public static final int LIST_VIEW_CARD = 2;

	/**
	 * PREF_DEFAULT is -1, outside the list layouts 0 to 2 and the display modes, so it cannot
	 * collide with a real choice in either group.
	 */
	public static final int PREF_DEFAULT = -1;

	//////////////////////////////////////////////////////////////////////////
	// Preferences cache location options
	//
	public static final String PREF_CACHE_LOCATION_SDCARD = "sdcard";
	/**
	 * These are string values, so comparisons must use equals. Two equal strings from different
	 * sources are not guaranteed to be the same object, so == can fail on them.
	 */
	public static final String PREF_CACHE_LOCATION_PHONE = "local";

	//////////////////////////////////////////////////////////////////////////
	// Preferences volume keys
	//
	public static final int PREF_ITEM_LIST_VOLUME_NONE = 0;
	/**
	 * The list-volume and item-volume groups share the values 0 to 2 but not their meanings. In
	 * this group, 2 scrolls and also marks items read.
	 */
	public static final int PREF_ITEM_LIST_VOLUME_SCROLL = 1;
	public static final int PREF_ITEM_LIST_VOLUME_SCROLL_MARK_READ = 2;

	/**
	 * In this group, 2 means plain scrolling and 1 means navigation. Compare the list group above,
	 * where 1 is scrolling.
	 */
	public static final int PREF_ITEM_VOLUME_NONE = 0;
	public static final int PREF_ITEM_VOLUME_NAVIGATION = 1; //next item
	public static final int PREF_ITEM_VOLUME_SCROLL = 2;

	//////////////////////////////////////////////////////////////////////////
	// Preferences general options
	//
	public static final int PREF_DISPLAY_FEED = 0;
	/**
	 * Feed is 0 and web is 1, matching MODE_VIEW_FEED and MODE_VIEW_WEB, so a stored display
	 * preference can be compared directly with those mode values.
	 */
	public static final int PREF_DISPLAY_WEB = 1;

	//////////////////////////////////////////////////////////////////////////
	// Preferences read options
	//
	public static final int PREF_UA_DESKTOP = 1;

	/**
	 * Gesture navigation is a two-state choice where 0 turns it off.
	 */
	public static final int PREF_NAVIGATION_GESTURE_DISABLE = 0;
	public static final int PREF_NAVIGATION_GESTURE_PREV_NEXT = 1;

	/**
	 * The navigation bar uses the same 0, 1, 2 pattern (off, left, right) as the floating button
	 * position further down.
	 */
	public static final int PREF_ITEM_NAV_BAR_DISABLE = 0;
	public static final int PREF_ITEM_NAV_BAR_LEFT = 1;
	public static final int PREF_ITEM_NAV_BAR_RIGHT = 2;

	public static final int PREF_LINK_ORIGINAL = 0;
	public static final int PREF_LINK_GOOGLE = 1;
	public static final int PREF_LINK_INSTAPAPER = 2;


	/**
	 * Offline modes come in pairs: 1 and 2 are the normal form with and without images, and 3 and
	 * 4 are the simplified form. Of the nonzero values, the even ones, 2 and 4, are those without
	 * images.
	 */
	public static final int PREF_OFFLINE_NONE = 0;
	public static final int PREF_OFFLINE_NORMAL = 1;
	public static final int PREF_OFFLINE_NORMAL_WITHOUT_IMAGES = 2;
	public static final int PREF_OFFLINE_SIMPLIFIED = 3;
	public static final int PREF_OFFLINE_SIMPLIFIED_WITHOUT_IMAGES = 4;

	//////////////////////////////////////////////////////////////////////////
	// Preferences send link options
	//
	public static final int PREF_SEND_LINK = 1;
	/**
	 * The names list the parts in the order they appear in the shared text. Value 4 puts the
	 * summary last, and 5 puts the link last. There is no 0, so 0 is not a valid send format.
	 */
	public static final int PREF_SEND_TITLE_LINK = 2;
	public static final int PREF_SEND_LINK_SUMMARY = 3;
	public static final int PREF_SEND_TITLE_LINK_SUMMARY = 4;
	public static final int PREF_SEND_TITLE_SUMMARY_LINK = 5;

	//////////////////////////////////////////////////////////////////////////
	// Preferences tts options
	//
	public static final int PREF_TTS_DISABLED = 0;
	/**
	 * Speech output runs from 0 for disabled to 2 for the full content.
	 */
	public static final int PREF_TTS_CURRENT_PAGE = 1;
	public static final int PREF_TTS_FULL_CONTENT = 2;

	//////////////////////////////////////////////////////////////////////////
	// Preferences user interface options
	//
	// fixed values
	public static final int SWIPE_LAYOUT_TIMEOUT = 2500; // in ms
	/**
	 * Like the 2.5-second timeout above, this is a fixed number, not a user preference, even
	 * though it sits under the preferences heading.
	 */
	public static final int SWIPE_LAYOUT_DISTANCE = 180;

	/**
	 * Screen sizes start at 1. The stylesheets below give #main matching variants named phone,
	 * tablet7 and tablet10, with the margins growing from 50px 15px to 70px 40px for the largest.
	 */
	public static final int SCREEN_SIZE_PHONE = 1;
	public static final int SCREEN_SIZE_TABLET_7 = 2;
	public static final int SCREEN_SIZE_TABLET_10 = 3;

	/**
	 * The values 0 to 2 line up with the body classes ft0, ft1 and ft2 in the reader CSS
	 * (sans-serif, monospace and serif), so a class built from "ft" plus the value selects the
	 * matching family.
	 */
	public static final int FONT_TYPE_ARIAL = 0;
	public static final int FONT_TYPE_COURIER = 1;
	public static final int FONT_TYPE_TIMES = 2;

	/**
	 * The values 1 to 3 line up with the CSS classes ta1 to ta3. Note that ta1 and ta2 align the
	 * whole body, while ta3 justifies only #item_content.
	 */
	public static final int TEXT_ALIGN_LEFT = 1;
	public static final int TEXT_ALIGN_RIGHT = 2;
	public static final int TEXT_ALIGN_JUSTIFY = 3;

	//////////////////////////////////////////////////////////////////////////
	// Services
	//
	public static final int SERVICE_TRANSLATE = 1;
	/**
	 * Service ids run from 1 to 11 without gaps, with the three mobilizer variants placed last at
	 * 9 to 11.
	 */
	public static final int SERVICE_EVERCLIP = 2;
	public static final int SERVICE_FACEBOOK = 3;
	public static final int SERVICE_TWITTER = 4;
	public static final int SERVICE_GOOGLEPLUS = 5;
	public static final int SERVICE_POCKET = 6;
	public static final int SERVICE_READABILITY = 7;
	public static final int SERVICE_INSTAPAPER = 8;
	public static final int SERVICE_MOBILIZER_GOOGLE = 9;
	public static final int SERVICE_MOBILIZER_INSTAPAPER = 10;
	public static final int SERVICE_MOBILIZER_READABILITY = 11;

	/**
	 * Ends at the path with no query string, so any request parameters must be appended after a
	 * question mark.
	 */
	public static final String READABILITY_PARSER_URL = "http://readability.com/api/content/v1/parser";

	//////////////////////////////////////////////////////////////////////////
	// Menu items
	//
	public static final int MENU_VIEW = Menu.FIRST + 40;
	/**
	 * Menu.FIRST is 1, so MENU_VIEW is 41, MENU_OPEN is 43, MENU_OPEN_IN_BROWSER is 44, and
	 * MENU_COPY follows at 45.
	 */
	public static final int MENU_OPEN = Menu.FIRST + 42;
	public static final int MENU_OPEN_IN_BROWSER = Menu.FIRST + 43;
	public static final int MENU_COPY = MENU_OPEN_IN_BROWSER + 1;
	/**
	 * This chain runs from 1 (MENU_SHARE) to 7 (MENU_DELETE), and MENU_CAPTION is 7 + 39 = 46.
	 * Inserting a member into the chain shifts every later id, including MENU_CAPTION.
	 */
	public static final int MENU_SHARE = 1;
	public static final int MENU_SHARE_LINK = MENU_SHARE + 1;
	public static final int MENU_KEEP_UNREAD = MENU_SHARE_LINK + 1;
	public static final int MENU_MARK_READ = MENU_KEEP_UNREAD + 1;
	public static final int MENU_MARK_UNREAD = MENU_MARK_READ + 1;
	public static final int MENU_MARK_UNTIL = MENU_MARK_UNREAD + 1;
	public static final int MENU_DELETE = MENU_MARK_UNTIL + 1;
	public static final int MENU_CAPTION = MENU_DELETE + 39;

	/**
	 * This chain runs from 11 to 17, and MENU_SAVE_IMAGE is 17 + 30 = 47. Together the menu ids
	 * occupy 1 to 7, 11 to 17, 21 to 26, 41 and 43 to 47 without collisions. Items in one menu are
	 * identified only by their id, so this must be kept.
	 */
	public static final int MENU_STARRED = 11;
	public static final int MENU_TAG = MENU_STARRED + 1;
	public static final int MENU_SAVE = MENU_TAG + 1;
	public static final int MENU_SAVE_UNTIL = MENU_SAVE + 1;
	public static final int MENU_UNSAVE = MENU_SAVE_UNTIL + 1;
	public static final int MENU_UNSAVE_UNTIL = MENU_UNSAVE + 1;
	public static final int MENU_PODCAST = MENU_UNSAVE_UNTIL + 1;
	public static final int MENU_SAVE_IMAGE = MENU_PODCAST + 30;
	/**
	 * The preference chain runs from 21 (MENU_PREFERENCE) to 26 (MENU_VOICE_READING), ending
	 * before the 41-and-up block.
	 */
	public static final int MENU_PREFERENCE = 21;
	public static final int MENU_CREATE_SHORTCUT = MENU_PREFERENCE + 1;
	public static final int MENU_CHANGE_FOLDERS = MENU_CREATE_SHORTCUT + 1;
	public static final int MENU_UNSUBSCRIBE = MENU_CHANGE_FOLDERS + 1;
	public static final int MENU_REMOVE = MENU_UNSUBSCRIBE + 1;
	public static final int MENU_VOICE_READING = MENU_REMOVE + 1;

	//////////////////////////////////////////////////////////////////////////
	// Actions
	//
	public static final int PREF_ACTION_NONE = 0;
	/**
	 * Action values run from 0 to 14 without gaps, so a lookup table indexed by action needs 15
	 * entries, with entry 0 for no action.
	 */
	public static final int PREF_ACTION_READ = 1;
	public static final int PREF_ACTION_KEEP_UNREAD = 2;
	public static final int PREF_ACTION_STAR = 3;
	public static final int PREF_ACTION_SAVE = 4;
	public static final int PREF_ACTION_OPEN_IN_BROWSER = 5;
	public static final int PREF_ACTION_FACEBOOK = 6;
	public static final int PREF_ACTION_TWITTER = 7;
	public static final int PREF_ACTION_GOOGLE_PLUS = 8;
	public static final int PREF_ACTION_READABILITY = 9;
	public static final int PREF_ACTION_POCKET = 10;
	public static final int PREF_ACTION_INSTAPAPER = 11;
	public static final int PREF_ACTION_TTS = 12;
	public static final int PREF_ACTION_BACK_TO_LIST = 13;
	public static final int PREF_ACTION_SHARE = 14;

	/**
	 * A three-state flag: -1 means the action has no on/off state, while 0 and 1 are off and on.
	 */
	public static final int PREF_ACTION_STATUS_OFF = 0;
	public static final int PREF_ACTION_STATUS_ON = 1;
	public static final int PREF_ACTION_STATUS_NONE = -1;

	/**
	 * Position 0 means no floating button is shown, and 1 and 2 place it on the left or right.
	 */
	public static final int PREF_FAB_POSITION_NONE = 0;
	public static final int PREF_FAB_POSITION_LEFT = 1;
	public static final int PREF_FAB_POSITION_RIGHT = 2;

	/**
	 * Styles start at 1, so 0 is not a valid style here, unlike the position group above.
	 */
	public static final int PREF_FAB_STYLE_SIMPLE = 1;
	public static final int PREF_FAB_STYLE_MATERIAL = 2;

	//////////////////////////////////////////////////////////////////////////
	// Others
	//
	public static final String SEARCH_DIVIDER = "/#";
	/**
	 * If registered on a WebView, this string is the global name that page scripts use to reach
	 * the Java object.
	 */
	public static final String JS_INTERFACE_NAME = "backdoor";
	/**
	 * Leaves a style element open. It must be followed by CSS text and then HTML_HEAD_END; the
	 * viewport and UTF-8 charset are declared in the markup itself.
	 */
	public static final String HTML_HEAD_START = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><style type=\"text/css\">";

	/**
	 * Closes only the style and head elements. The body and the closing html tag are left to
	 * whatever is appended after it.
	 */
	public static final String HTML_HEAD_END = "</style></head>";

	/**
	 * With about:blank as the base, the page has no server origin, so relative links and images in
	 * the markup have nothing to resolve against.
	 */
	public static final String BASE_URL = "about:blank";

	// general
	public static final String GENERAL_CSS = "li:empty, a[href*=\"da.feedsportal.com/r\"]{display: none;}";

	// reader
	public static final String READER_CSS = "li:empty, a[href*=\"da.feedsportal.com/r\"]{display: none;}body {margin:0;padding:0;line-height:1.6em;color:#464646;background:#f9f9f9;}body.dark {color:#eee;background:#1f1f1f;}body.black {color:#f9f9f9;background:#000;}body.sepia {color:#444;background:#d4cfca;}body.ft0 {font-family:Arial, Helvetica, sans-serif}body.ft1 {font-family:Courier, monospace}body.ft2 {font-family:Times, serif}body.ta1 {text-align:left}body.ta2 {text-align:right}body.ta3 #item_content {text-align:justify}body.if img {max-width:100%;height:auto}h1 {display:block;width:100%;margin:0px;padding: 0 0 5px 0;font-size:1.2em;line-height:1.1em;}br {clear:both}blockquote {margin:0px;padding:10px;border-width:1px;border-color:#D4E4E4;}ul {list-style-position:inside;}table {max-width:88%;}video {max-width:100%}embed {max-width:100%;background:#E4E4E4;}a {color:#1E83CB;text-decoration:none; }body.dark a, body.black a {color:#58b0ff !important;}a img{border:0}body h1 > a.title {color:#464646 !important;}body.dark h1 > a.title, body.black h1 > a.title {color:#f9f9f9 !important;}#main {margin:50px 15px}#main.tablet10 {margin:70px 40px}#main.tablet7 {margin:50px 25px}#main.phone iframe{width:100% !important}#item_head {border-bottom:1px solid #999;color:#7B8285;}#item_head .author {font-size:.8em;color:#7B8285;}#item_sub {display:block;margin: 5px 0 20px 0;font-size:.8em;color:#7B8285;line-height:1em;}#item_sub .favicon {padding-left:20px;background-position:0 center;background-repeat:no-repeat}#item_sub .subscription {color:#1E83CB;float:left;}body.dark #item_sub .subscription, body.black #item_sub .subscription {color:#58b0ff !important;}#item_sub .time {float:right;}#item_content {padding-top:5px; display:block;clear:both;}#item_content img {float:left;margin-top:7px;margin-right:10px;;margin-right:10px;}.visual {margin-bottom:10px;clear:both}.visual img {width:100%}#nav_bar {margin: 20px 0;text-align:center;clear:both;display:inline-table;width:100%}#nav_bar > .item {padding:10px;margin:0 5px;background:#eee;}body.dark #nav_bar > .item {background:#333}body.black #nav_bar > .item {background:#1f1f1f}body.sepia #nav_bar > .item {background:#c4bfbb}";

	/**
	 * Spells out HTML_HEAD_START, the reader stylesheet and HTML_HEAD_END as one literal rather
	 * than concatenating those fields. An edit to READER_CSS or GENERAL_CSS therefore does not
	 * reach it, and the copies have to be changed together. The rules are keyed on body classes:
	 * dark, black and sepia for the theme, ft0 to ft2 for the font, ta1 to ta3 for alignment, and
	 * if for fitting images to the width.
	 */
	public static final String READER_TEMPLATE_HEAD = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><style type=\"text/css\">li:empty, a[href*=\"da.feedsportal.com/r\"]{display: none;}body {margin:0;padding:0;line-height:1.6em;color:#464646;background:#f9f9f9;}body.dark {color:#eee;background:#1f1f1f;}body.black {color:#f9f9f9;background:#000;}body.sepia {color:#444;background:#d4cfca;}body.ft0 {font-family:Arial, Helvetica, sans-serif}body.ft1 {font-family:Courier, monospace}body.ft2 {font-family:Times, serif}body.ta1 {text-align:left}body.ta2 {text-align:right}body.ta3 #item_content {text-align:justify}body.if img {max-width:100%;height:auto}h1 {display:block;width:100%;margin:0px;padding: 0 0 5px 0;font-size:1.2em;line-height:1.1em;}br {clear:both}blockquote {margin:0px;padding:10px;border-width:1px;border-color:#D4E4E4;}ul {list-style-position:inside;}table {max-width:88%;}video {max-width:100%}embed {max-width:100%;background:#E4E4E4;}a {color:#1E83CB;text-decoration:none; }body.dark a, body.black a {color:#58b0ff !important;}a img{border:0}body h1 > a.title {color:#464646 !important;}body.dark h1 > a.title, body.black h1 > a.title {color:#f9f9f9 !important;}#main {margin:50px 15px}#main.tablet10 {margin:70px 40px}#main.tablet7 {margin:50px 25px}#main.phone iframe{width:100% !important}#item_head {border-bottom:1px solid #999;color:#7B8285;}#item_head .author {font-size:.8em;color:#7B8285;}#item_sub {display:block;margin: 5px 0 20px 0;font-size:.8em;color:#7B8285;line-height:1em;}#item_sub .favicon {padding-left:20px;background-position:0 center;background-repeat:no-repeat}#item_sub .subscription {color:#1E83CB;float:left;}body.dark #item_sub .subscription, body.black #item_sub .subscription {color:#58b0ff !important;}#item_sub .time {float:right;}#item_content {padding-top:5px; display:block;clear:both;}#item_content img {float:left;margin-top:7px;margin-right:10px;;margin-right:10px;}.visual {margin-bottom:10px;clear:both}.visual img {width:100%}#nav_bar {margin: 20px 0;text-align:center;clear:both;display:inline-table;width:100%}#nav_bar > .item {padding:10px;margin:0 5px;background:#eee;}body.dark #nav_bar > .item {background:#333}body.black #nav_bar > .item {background:#1f1f1f}body.sepia #nav_bar > .item {background:#c4bfbb}</style></head>";

	/**
	 * Ends with an open domain parameter, so a host name is appended directly to form the request.
	 */
	public static final String URL_GOOGLE_FAVICON = "https://plus.google.com/_/favicon?domain=";

	/**
	 * Repeats the reader stylesheet and adds rules for .alternative, .more and .alternative-short
	 * links, each with its own background for the dark, black and sepia themes.
	 */
	public static final String NEWS_CSS = "li:empty, a[href*=\"da.feedsportal.com/r\"]{display: none;}body {margin:0;padding:0;line-height:1.6em;color:#464646;background:#f9f9f9;}body.dark {color:#eee;background:#1f1f1f;}body.black {color:#f9f9f9;background:#000;}body.sepia {color:#444;background:#d4cfca;}body.ft0 {font-family:Arial, Helvetica, sans-serif}body.ft1 {font-family:Courier, monospace}body.ft2 {font-family:Times, serif}body.ta1 {text-align:left}body.ta2 {text-align:right}body.ta3 #item_content {text-align:justify}body.if img {max-width:100%;height:auto}h1 {display:block;width:100%;margin:0px;padding: 0 0 5px 0;font-size:1.2em;line-height:1.1em;}br {clear:both}blockquote {margin:0px;padding:10px;border-width:1px;border-color:#D4E4E4;}ul {list-style-position:inside;}table {max-width:88%;}video {max-width:100%}embed {max-width:100%;background:#E4E4E4;}a {color:#1E83CB;text-decoration:none; }body.dark a, body.black a {color:#58b0ff !important;}a img{border:0}body h1 > a.title {color:#464646 !important;}body.dark h1 > a.title, body.black h1 > a.title {color:#f9f9f9 !important;}#main {margin:50px 15px}#main.tablet10 {margin:70px 40px}#main.tablet7 {margin:50px 25px}#main.phone iframe{width:100% !important}#item_head {border-bottom:1px solid #999;color:#7B8285;}#item_head .author {font-size:.8em;color:#7B8285;}#item_sub {display:block;margin: 5px 0 20px 0;font-size:.8em;color:#7B8285;line-height:1em;}#item_sub .favicon {padding-left:20px;background-position:0 center;background-repeat:no-repeat}#item_sub .subscription {color:#1E83CB;float:left;}body.dark #item_sub .subscription, body.black #item_sub .subscription {color:#58b0ff !important;}#item_sub .time {float:right;}#item_content {padding-top:5px; display:block;clear:both;}#item_content img {float:left;margin-top:7px;margin-right:10px;;margin-right:10px;}.visual {margin-bottom:10px;clear:both}.visual img {width:100%}#nav_bar {margin: 20px 0;text-align:center;clear:both;display:inline-table;width:100%}#nav_bar > .item {padding:10px;margin:0 5px;background:#eee;}body.dark #nav_bar > .item {background:#333}body.black #nav_bar > .item {background:#1f1f1f}body.sepia #nav_bar > .item {background:#c4bfbb}.alternative, .more, .alternative-short a {padding:5px;margin:5px 0; background:#eee;display:inline-block;clear:both;line-height:1.1em;color:#999}.alternative a {margin-right:5px;}body.dark .alternative, body.dark .more, body.dark .alternative-short a {background:#333;}body.black .alternative, body.black .more, body.black .alternative-short a {background:#222;}body.sepia .alternative, body.sepia .more, body.sepia .alternative-short a {background:#c4bfbb;}";

	/**
	 * Like the reader template, this is a complete literal of the head markup plus NEWS_CSS, not
	 * built from those fields. A change to NEWS_CSS must be copied here as well.
	 */
	public static final String NEWS_TEMPLATE_HEAD = "<html><head><meta name=\"viewport\" content=\"width=device-width\"><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><style type=\"text/css\">li:empty, a[href*=\"da.feedsportal.com/r\"]{display: none;}body {margin:0;padding:0;line-height:1.6em;color:#464646;background:#f9f9f9;}body.dark {color:#eee;background:#1f1f1f;}body.black {color:#f9f9f9;background:#000;}body.sepia {color:#444;background:#d4cfca;}body.ft0 {font-family:Arial, Helvetica, sans-serif}body.ft1 {font-family:Courier, monospace}body.ft2 {font-family:Times, serif}body.ta1 {text-align:left}body.ta2 {text-align:right}body.ta3 #item_content {text-align:justify}body.if img {max-width:100%;height:auto}h1 {display:block;width:100%;margin:0px;padding: 0 0 5px 0;font-size:1.2em;line-height:1.1em;}br {clear:both}blockquote {margin:0px;padding:10px;border-width:1px;border-color:#D4E4E4;}ul {list-style-position:inside;}table {max-width:88%;}video {max-width:100%}embed {max-width:100%;background:#E4E4E4;}a {color:#1E83CB;text-decoration:none; }body.dark a, body.black a {color:#58b0ff !important;}a img{border:0}body h1 > a.title {color:#464646 !important;}body.dark h1 > a.title, body.black h1 > a.title {color:#f9f9f9 !important;}#main {margin:50px 15px}#main.tablet10 {margin:70px 40px}#main.tablet7 {margin:50px 25px}#main.phone iframe{width:100% !important}#item_head {border-bottom:1px solid #999;color:#7B8285;}#item_head .author {font-size:.8em;color:#7B8285;}#item_sub {display:block;margin: 5px 0 20px 0;font-size:.8em;color:#7B8285;line-height:1em;}#item_sub .favicon {padding-left:20px;background-position:0 center;background-repeat:no-repeat}#item_sub .subscription {color:#1E83CB;float:left;}body.dark #item_sub .subscription, body.black #item_sub .subscription {color:#58b0ff !important;}#item_sub .time {float:right;}#item_content {padding-top:5px; display:block;clear:both;}#item_content img {float:left;margin-top:7px;margin-right:10px;;margin-right:10px;}.visual {margin-bottom:10px;clear:both}.visual img {width:100%}#nav_bar {margin: 20px 0;text-align:center;clear:both;display:inline-table;width:100%}#nav_bar > .item {padding:10px;margin:0 5px;background:#eee;}body.dark #nav_bar > .item {background:#333}body.black #nav_bar > .item {background:#1f1f1f}body.sepia #nav_bar > .item {background:#c4bfbb}.alternative, .more, .alternative-short a {padding:5px;margin:5px 0; background:#eee;display:inline-block;clear:both;line-height:1.1em;color:#999}.alternative a {margin-right:5px;}body.dark .alternative, body.dark .more, body.dark .alternative-short a {background:#333;}body.black .alternative, body.black .more, body.black .alternative-short a {background:#222;}body.sepia .alternative, body.sepia .more, body.sepia .alternative-short a {background:#c4bfbb;}</style></head>";

	/**
	 * The leading and trailing .* let String.matches, which must match the whole input, succeed
	 * when any listed fragment appears anywhere in a URL. Dots in the host names are escaped to
	 * match only a literal dot. Matching is case-sensitive because no flag is given, so an
	 * upper-case host does not match.
	 */
	public static final String REGEX_AD_FILTER = ".*(adserver|adserv|adfarm|smartad|doubleclick|google-analytics\\.com/ga\\.js|google-analytics\\.com/analytics\\.js|ligatus\\.com|adnxs\\.com|intellitxt\\.com|veeseo\\.com|kalooga\\.com|plista\\.com|da\\.feedsportal\\.com.r).*";
}
