/*
 * Builds the settings screen in code. onCreate makes an empty preference screen, attaches it to
 * the activity, then fills it category by category through small helpers. Each helper makes one
 * preference, gives it a key, title and default, and adds it to the current group, so the order of
 * the calls is the order on screen. Check boxes store booleans, lists store the chosen value
 * string, ringtone entries store the picked sound, and the offline storage entry stores nothing
 * and only opens another screen. onResume refreshes that entry's summary every time the screen
 * comes back into view.
 */
package com.lorvivio.android.newsplus.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;

/**
 * The settings screen: one preference for each setting of Prefs that the user chooses here, under
 * Prefs' own keys, plus the entry that opens the offline storage screen. Settings with a control
 * of their own elsewhere (list view, sorting, unread only, fonts, sharing default...) are not
 * repeated here. Values of choice lists are stored as strings, as Prefs reads them.
 */
public class PrefActivity extends PreferenceActivity {

	/**
	 * The preference calls made on PreferenceActivity itself (getPreferenceManager,
	 * setPreferenceScreen, findPreference) are deprecated on the platform, so the warning is
	 * suppressed here and again on onResume.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// createPreferenceScreen ties the new screen to this activity's preference manager, which
		// every preference below reaches through its group to read and persist its value.
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);

		// group always holds the most recent category, and each block below starts with
		// addCategory. Moving a call from one block to another moves that setting under another
		// heading.
		PreferenceGroup group;
		group = addCategory(screen, R.string.home_pref_cat_application);
		// Each list default is a string that should equal one entry of its values array. If it
		// matches none, the list shows no checked item and its %s summary stays empty until the
		// user picks a value.
		addList(group, Prefs.KEY_APPLICATION_THEME, R.string.home_pref_application_theme, R.array.home_pref_theme_labels, R.array.home_pref_theme_values, "0");
		addList(group, Prefs.KEY_APPLICATION_LANGUAGE, R.string.home_pref_application_language, R.array.home_pref_language_labels, R.array.home_pref_language_values, "");
		addCheckBox(group, Prefs.KEY_USE_PHONE_UI, R.string.home_pref_use_phone_ui, false);
		addCheckBox(group, Prefs.KEY_HOME_LANDSCAPE_DUAL_PANE, R.string.home_pref_home_landscape_dual_pane, true);
		addCheckBox(group, Prefs.KEY_HOME_HIDE_ARTICLE_LIST, R.string.home_pref_home_hide_article_list, false);
		addList(group, Prefs.KEY_FAB_POSITION, R.string.home_pref_fab_position, R.array.home_pref_fab_position_labels, R.array.home_pref_fab_position_values, "2");
		addList(group, Prefs.KEY_FAB_STYLE, R.string.home_pref_fab_style, R.array.home_pref_fab_style_labels, R.array.home_pref_fab_style_values, "2");
		addList(group, Prefs.KEY_FAB_OPACITY, R.string.home_pref_fab_opacity, R.array.home_pref_percent_labels, R.array.home_pref_percent_values, "100");
		addList(group, Prefs.KEY_ITEM_NAV_BAR, R.string.home_pref_item_nav_bar, R.array.home_pref_nav_bar_labels, R.array.home_pref_nav_bar_values, "1");
		addList(group, Prefs.KEY_TTS, R.string.home_pref_tts, R.array.home_pref_tts_labels, R.array.home_pref_tts_values, "1");
		group = addCategory(screen, R.string.home_pref_cat_list);
		addCheckBox(group, Prefs.KEY_RICH_SNIPPET, R.string.home_pref_rich_snippet, true);
		// Thumbnails use a list over on/off values rather than a check box, so the key holds a
		// string such as "1", not a boolean, and must be read back as a string. The same holds for
		// the reading mode entry in the article category.
		addList(group, Prefs.KEY_RICH_THUMBNAIL, R.string.home_pref_rich_thumbnail, R.array.home_pref_on_off_labels, R.array.home_pref_on_off_values, "1");
		addList(group, Prefs.KEY_ITEM_LIST_FONT_SIZE, R.string.home_pref_item_list_font_size, R.array.home_pref_font_size_labels, R.array.home_pref_font_size_values, "16");
		addList(group, Prefs.KEY_ITEM_LIST_VOLUME_KEY_ACTION, R.string.home_pref_item_list_volume_key_action, R.array.home_pref_list_volume_labels, R.array.home_pref_list_volume_values, "0");
		// The four list gestures and the double tap entry share one pair of action arrays. Adding
		// or reordering actions there changes every one of these lists, and stored choices keep
		// their meaning only while the value strings do.
		addList(group, Prefs.KEY_ITEM_LIST_LEFT_ACTION, R.string.home_pref_item_list_left_action, R.array.home_pref_actions_labels, R.array.home_pref_actions_values, "0");
		addList(group, Prefs.KEY_ITEM_LIST_RIGHT_ACTION, R.string.home_pref_item_list_right_action, R.array.home_pref_actions_labels, R.array.home_pref_actions_values, "0");
		addList(group, Prefs.KEY_ITEM_LIST_SWIPE_ACTION_LTR, R.string.home_pref_item_list_swipe_action_ltr, R.array.home_pref_actions_labels, R.array.home_pref_actions_values, "0");
		addList(group, Prefs.KEY_ITEM_LIST_SWIPE_ACTION_RTL, R.string.home_pref_item_list_swipe_action_rtl, R.array.home_pref_actions_labels, R.array.home_pref_actions_values, "0");
		addCheckBox(group, Prefs.KEY_SHOW_FEED_LIST_AFTER_MARK_ALL, R.string.home_pref_show_feed_list_after_mark_all, false);
		addCheckBox(group, Prefs.KEY_CONFIRM_MARK_AS_READ_ALL, R.string.home_pref_confirm_mark_as_read_all, true);
		addCheckBox(group, Prefs.KEY_CONFIRM_MARK_AS_READ_SUB, R.string.home_pref_confirm_mark_as_read_sub, false);
		addCheckBox(group, Prefs.KEY_SAVE_PAGE_ON_STAR, R.string.home_pref_save_page_on_star, false);
		addList(group, Prefs.KEY_ITEM_SEND_TO, R.string.home_pref_item_send_to, R.array.home_pref_send_to_labels, R.array.home_pref_send_to_values, "2");
		group = addCategory(screen, R.string.home_pref_cat_article);
		addCheckBox(group, Prefs.KEY_ITEM_VIEW_INVERSE, R.string.home_pref_item_view_inverse, false);
		addList(group, Prefs.KEY_ITEM_LOAD_IMAGES, R.string.home_pref_item_load_images, R.array.home_pref_load_images_labels, R.array.home_pref_load_images_values, "1");
		addList(group, Prefs.KEY_ITEM_LOAD_LINK, R.string.home_pref_item_load_link, R.array.home_pref_load_link_labels, R.array.home_pref_load_link_values, "0");
		addCheckBox(group, Prefs.KEY_AUTO_READING_MODE, R.string.home_pref_auto_reading_mode, false);
		addCheckBox(group, Prefs.KEY_AUTO_LOAD_LINK, R.string.home_pref_auto_load_link, false);
		addList(group, Prefs.KEY_OFFLINE_AUTO_LOAD_READING_MODE, R.string.home_pref_offline_auto_load_reading_mode, R.array.home_pref_on_off_labels, R.array.home_pref_on_off_values, "0");
		addCheckBox(group, Prefs.KEY_AUTO_LOAD_CACHE, R.string.home_pref_auto_load_cache, true);
		addList(group, Prefs.KEY_USER_AGENT, R.string.home_pref_user_agent, R.array.home_pref_user_agent_labels, R.array.home_pref_user_agent_values, "0");
		addCheckBox(group, Prefs.KEY_ENABLE_COMMENT, R.string.home_pref_enable_comment, true);
		addCheckBox(group, Prefs.KEY_INAPP_YOUTUBE, R.string.home_pref_inapp_youtube, true);
		addList(group, Prefs.KEY_ITEM_PLUGIN_STATE, R.string.home_pref_item_plugin_state, R.array.home_pref_plugins_labels, R.array.home_pref_plugins_values, "0");
		addCheckBox(group, Prefs.KEY_PINCH_ZOOM, R.string.home_pref_pinch_zoom, false);
		addList(group, Prefs.KEY_ITEM_NAVIGATION_GESTURE, R.string.home_pref_item_navigation_gesture, R.array.home_pref_gesture_labels, R.array.home_pref_gesture_values, "1");
		addList(group, Prefs.KEY_ITEM_VOLUME_KEY_ACTION, R.string.home_pref_item_volume_key_action, R.array.home_pref_item_volume_labels, R.array.home_pref_item_volume_values, "0");
		// Same action arrays as the list gestures, but with a different default value.
		addList(group, Prefs.KEY_DOUBLE_TAP_ACTION, R.string.home_pref_double_tap_action, R.array.home_pref_actions_labels, R.array.home_pref_actions_values, "9");
		addCheckBox(group, Prefs.KEY_SHOW_ITEM_BAR, R.string.home_pref_show_item_bar, true);
		addCheckBox(group, Prefs.KEY_SHOW_NAVIGATION_BAR, R.string.home_pref_show_navigation_bar, true);
		addCheckBox(group, Prefs.KEY_SHOW_ZOOM_BUTTON, R.string.home_pref_show_zoom_button, true);
		addCheckBox(group, Prefs.KEY_AUTO_HIDE_ITEM_CONTROLS, R.string.home_pref_auto_hide_item_controls, true);
		addCheckBox(group, Prefs.KEY_HARDWARE_ACCELERATED, R.string.home_pref_hardware_accelerated, false);
		group = addCategory(screen, R.string.home_pref_cat_sync);
		addList(group, Prefs.KEY_SYNC_INTERVAL, R.string.home_pref_sync_interval, R.array.home_pref_sync_interval_labels, R.array.home_pref_sync_interval_values, "0");
		addList(group, Prefs.KEY_SYNC_ITEM_LIMIT, R.string.home_pref_sync_item_limit, R.array.home_pref_sync_limit_labels, R.array.home_pref_sync_limit_values, "100");
		addCheckBox(group, Prefs.KEY_SYNC_ON_STARTUP, R.string.home_pref_sync_on_startup, false);
		addCheckBox(group, Prefs.KEY_AUTO_UPDATE, R.string.home_pref_auto_update, true);
		addCheckBox(group, Prefs.KEY_SYNC_NOTIFIABLE, R.string.home_pref_sync_notifiable, false);
		addCheckBox(group, Prefs.KEY_SYNC_NOTIFY_SOUND, R.string.home_pref_sync_notify_sound, false);
		// A ringtone entry has no default, so its key stays unset until the user picks a sound. It
		// is shown and can be picked whether or not the sound check box above is on.
		addRingtone(group, Prefs.KEY_SYNC_NOTIFY_SOUND_RINGTONE, R.string.home_pref_sync_notify_sound_ringtone);
		addCheckBox(group, Prefs.KEY_SYNC_NOTIFY_VIBRATE, R.string.home_pref_sync_notify_vibrate, false);
		addCheckBox(group, Prefs.KEY_SYNC_NOTIFY_LED, R.string.home_pref_sync_notify_led, false);
		addCheckBox(group, Prefs.KEY_SYNC_NOTIFIABLE_CUSTOM, R.string.home_pref_sync_notifiable_custom, false);
		addCheckBox(group, Prefs.KEY_SYNC_NOTIFY_CUSTOM_SOUND, R.string.home_pref_sync_notify_custom_sound, false);
		addRingtone(group, Prefs.KEY_SYNC_NOTIFY_CUSTOM_SOUND_RINGTONE, R.string.home_pref_sync_notify_custom_sound_ringtone);
		addCheckBox(group, Prefs.KEY_SYNC_NOTIFY_CUSTOM_VIBRATE, R.string.home_pref_sync_notify_custom_vibrate, false);
		addCheckBox(group, Prefs.KEY_SYNC_NOTIFY_CUSTOM_LED, R.string.home_pref_sync_notify_custom_led, false);
		group = addCategory(screen, R.string.home_pref_cat_offline);
		addCheckBox(group, Prefs.KEY_OFFLINE_USAGE, R.string.home_pref_offline_usage, false);
		addList(group, Prefs.KEY_OFFLINE_LIMIT_PER_FEED, R.string.home_pref_offline_limit_per_feed, R.array.home_pref_offline_limit_labels, R.array.home_pref_offline_limit_values, "20");
		addCheckBox(group, Prefs.KEY_OFFLINE_LOAD_FULL_CONTENT, R.string.home_pref_offline_load_full_content, true);
		addCheckBox(group, Prefs.KEY_OFFLINE_LOAD_IMAGES, R.string.home_pref_offline_load_images, true);
		addCheckBox(group, Prefs.KEY_OFFLINE_LOAD_AUDIO, R.string.home_pref_offline_load_audio, true);
		addCheckBox(group, Prefs.KEY_OFFLINE_LOAD_VIDEO, R.string.home_pref_offline_load_video, true);
		addCheckBox(group, Prefs.KEY_OFFLINE_SAVE_TRAFFIC, R.string.home_pref_offline_save_traffic, true);
		// Sits among the offline settings but writes nothing itself; see addOfflineStorage.
		addOfflineStorage(group, Prefs.KEY_OFFLINE_CACHE_LOCATION, R.string.home_pref_offline_cache_location);
		// Unlike the numeric defaults around it, this default is a word, so the values array for
		// the database location holds text values.
		addList(group, Prefs.KEY_DB_CACHE_LOCATION, R.string.home_pref_db_cache_location, R.array.home_pref_db_location_labels, R.array.home_pref_db_location_values, "internal");
		addList(group, Prefs.KEY_CACHE_AUTO_CLEANUP_IMAGES, R.string.home_pref_cache_auto_cleanup_images, R.array.home_pref_image_cleanup_labels, R.array.home_pref_image_cleanup_values, "500");
	}

	/**
	 * Also runs right after onCreate, so the storage summary is filled on first display as well as
	 * on return from the storage screen.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// the offline storage screen may have changed the location
		Preference storage = findPreference(Prefs.KEY_OFFLINE_CACHE_LOCATION);
		// findPreference gives null when no preference has this key, so this guard keeps a missing
		// entry from breaking the refresh.
		if (storage != null) {
			String location = Prefs.getOfflineCacheLocation(this);
			// A null location from Prefs shows the auto label instead of a path.
			storage.setSummary(location != null ? location : getString(R.string.home_offline_storage_auto));
		}
	}

	/**
	 * The category joins the screen before it is returned, so it is already attached to the
	 * preference manager when the helpers add children to it and the children can reach their
	 * stored values.
	 */
	private PreferenceGroup addCategory(PreferenceScreen screen, int title) {
		PreferenceCategory category = new PreferenceCategory(this);
		category.setTitle(title);
		screen.addPreference(category);
		return category;
	}

	/**
	 * defaultValue arrives as a boxed Boolean from the literal at each call. Key and default are
	 * set before addPreference because the stored value, or the default when the key has none yet,
	 * is applied when the preference is attached; in the default case it is also written to
	 * storage.
	 */
	private void addCheckBox(PreferenceGroup group, String key, int title, Object defaultValue) {
		CheckBoxPreference p = new CheckBoxPreference(this);
		p.setKey(key);
		p.setTitle(title);
		p.setDefaultValue(defaultValue);
		group.addPreference(p);
	}

	/**
	 * setSummary("%s") makes the summary show the label of the currently chosen value, so each
	 * list shows its setting with no extra code. The dialog reuses the entry's title. As with
	 * check boxes, key and default must be set before addPreference.
	 */
	private void addList(PreferenceGroup group, String key, int title, int labels, int values, Object defaultValue) {
		ListPreference p = new ListPreference(this);
		p.setKey(key);
		p.setTitle(title);
		p.setDialogTitle(title);
		p.setEntries(labels);
		p.setEntryValues(values);
		p.setSummary("%s");
		p.setDefaultValue(defaultValue);
		group.addPreference(p);
	}

	/**
	 * Opens the system ringtone picker and stores the chosen sound as a URI string under key. The
	 * activity's result handling passes the picker's answer back to the preference.
	 */
	private void addRingtone(PreferenceGroup group, String key, int title) {
		RingtonePreference p = new RingtonePreference(this);
		p.setKey(key);
		p.setTitle(title);
		group.addPreference(p);
	}

	/**
	 * The offline storage is moved by its own screen, which also saves the new location.
	 */
	private void addOfflineStorage(PreferenceGroup group, String key, int title) {
		// setPersistent(false) keeps this entry from writing under the key, so only the storage
		// screen sets it. A click starts the intent. The application context only names the target
		// component. The summary is set in onResume, not here.
		Context c = getApplicationContext();
		Preference p = new Preference(this);
		p.setKey(key);
		p.setTitle(title);
		p.setPersistent(false);
		p.setIntent(new Intent(c, PrefOfflineStorageActivity.class));
		group.addPreference(p);
	}
}
