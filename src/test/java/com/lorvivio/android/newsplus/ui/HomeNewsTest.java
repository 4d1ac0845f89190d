/*
 * Drives HomeActivity through Robolectric against news items inserted straight into the content
 * provider. Each test first runs start, which resets static caches, writes preferences, inserts
 * three items and builds the activity. The test then works the toolbar action view, the title
 * popup, drawer rows or key events. It checks the listed titles, stored preferences, toasts,
 * started or stopped services, broadcasts and started activities. HomeTestSupport.rows idles
 * before it reads the list, so list checks see loader results without a separate wait.
 */
package com.lorvivio.android.newsplus.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.android.newsplus.news.service.SyncNewsService;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.provider.Item;
import com.lorvivio.android.newsplus.news.provider.Topic2Item;
import com.lorvivio.android.newsplus.reader.ui.TTSActivity;
import com.lorvivio.android.reader.ReaderConst;
import com.lorvivio.android.reader.ReaderPrefs;


import net.simonvt.menudrawer.MenuDrawer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;


/** Jobs 5-8, 15, 16 and 30 on the phone home screen with Google News items: list options, unread switch, search, fullscreen, volume keys, a drawer topic's shortcut and reading aloud. */
@RunWith(RobolectricTestRunner.class)
public class HomeNewsTest {

	private Application app;
	private HomeActivity a;

	/**
	 * Inserts one item under tag "us/h" whose published and updated times are hoursAgo hours in
	 * the past. For example, hoursAgo 3 gives now minus 10,800,000 ms, so a larger value sorts
	 * lower in newest-first order. The L suffix keeps the multiplication in long arithmetic.
	 */
	private void item(String uid, String title, int hoursAgo, boolean read) {
		ContentValues v = new ContentValues();
		v.put(Item._UID, uid);
		v.put(Item._TAG_UID, "us/h");
		v.put(Item._TITLE, title);
		v.put(Item._PUBLISHED_TIME, System.currentTimeMillis() - hoursAgo * 3600000L);
		v.put(Item._UPDATED_TIME, System.currentTimeMillis() - hoursAgo * 3600000L);
		v.put(Item._READ, read ? 1 : 0);
		app.getContentResolver().insert(Item.CONTENT_URI, v);
	}

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the activity sees these values when it is created. With
		// unread-only on, the read item n3 is hidden in every test until the unread switch is
		// toggled.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(Prefs.KEY_VIEW_UNREAD_ONLY, true).putString(Prefs.KEY_ITEM_LIST_VOLUME_KEY_ACTION, "2").commit();
		// The option caches and the news filter are statics, so they must be cleared before
		// buildActivity or the activity starts with the previous test's settings.
		HomeTestSupport.resetOptions();
		NewsHelper.itemFilter.clear();
		item("n1", "Mars rover lands", 3, false);
		item("n2", "Solar power record", 2, false);
		item("n3", "New chip", 1, true);
		// setup runs the activity through create, start and resume, and idle then lets the item
		// list load.
		a = Robolectric.buildActivity(HomeActivity.class).setup().get();
		HomeTestSupport.idle();
	}

	/**
	 * Finds a control inside the action view of the toolbar's menu_action item, where the unread
	 * switch, search view and sync buttons live.
	 */
	private View action(int id) {
		Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar);
		return toolbar.getMenu().findItem(R.id.menu_action).getActionView().findViewById(id);
	}

	/**
	 * Tapping the title opens the options popup, and the assert stops the test early if it did not
	 * show. A pick closes the popup, so every caller reopens it through this method.
	 */
	private View popup() {
		a.findViewById(R.id.actionbar_title).performClick();
		assertTrue(a.mPopupOptions.isShowing());
		return a.mPopupOptions.getContentView();
	}

	@Test
	public void popupSwitchesToGridThenCardsAndOldestFirstPersisted() {
		// The default order is newest first with n3 hidden: Solar (2 h old) comes above Mars (3 h
		// old).
		assertEquals("[Solar power record, Mars rover lands]", HomeTestSupport.rows(a).toString());
		popup().findViewById(R.id.item_grid).performClick();
		assertEquals("[Solar power record, Mars rover lands]", HomeTestSupport.rows(a).toString());
		popup().findViewById(R.id.item_card).performClick();
		// Picking the card layout closes the popup and stores the value 2 as the item list view.
		assertFalse(a.mPopupOptions.isShowing());
		assertEquals(2, ReaderPrefs.getItemListView(app));

		((RadioGroup) popup().findViewById(R.id.item_sorting)).check(R.id.sorting_oldest);
		assertEquals("[Mars rover lands, Solar power record]", HomeTestSupport.rows(a).toString());
		assertEquals(2, ReaderPrefs.getItemSortType(app));
	}

	@Test
	public void unreadSwitchShowsReadItemsAndSearchFilters() {
		((SwitchCompat) action(R.id.switch_unread)).toggle();
		assertEquals(a.getString(R.string.view_show_all), ShadowToast.getTextOfLatestToast());
		assertEquals(3, HomeTestSupport.rows(a).size());
		assertFalse(ReaderVar.getReaderOptions(app).unreadOnly);

		((android.support.v7.widget.SearchView) action(R.id.search_view)).setQuery("mars", false);
		assertEquals("[Mars rover lands]", HomeTestSupport.rows(a).toString());
	}

	@Test
	public void longPressOnTitleTogglesFullscreen() {
		// A long press on the title must both set the stored fullscreen preference and add
		// FLAG_FULLSCREEN to the window flags.
		a.findViewById(R.id.actionbar_title).performLongClick();
		HomeTestSupport.idle();
		assertTrue(Prefs.isFullscreen(app));
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void syncButtonSyncsNewsAndCancelStopsIt() {
		action(R.id.sync_button).performClick();
		// The first service started after the tap must be SyncNewsService, and the cancel button
		// replaces the sync button while it runs.
		assertEquals(SyncNewsService.class.getName(), StartedServices.next().getComponent().getClassName());
		assertEquals(View.VISIBLE, action(R.id.sync_cancel_button).getVisibility());

		// Cancel brings the sync button back and stops that same service class.
		action(R.id.sync_cancel_button).performClick();
		assertEquals(View.VISIBLE, action(R.id.sync_button).getVisibility());
		assertEquals(SyncNewsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void volumeDownPagesAndMarksSkippedItemsRead() {
		// Adds 30 unread items, m0 to m29, that are 10 to 39 hours old, so they sort below n2 and
		// n1. The broadcast makes the already-built list reload them.
		for (int i = 0; i < 30; i++) item("m" + i, "More " + i, 10 + i, false);
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AppHelper.ACTION_FORCE_REFRESH_UI));
		HomeTestSupport.idle();
		((MenuDrawer) a.findViewById(R.id.drawer)).closeMenu(false);
		HomeTestSupport.idle();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Both the down and the up event must report handled, which keeps the volume key from
		// reaching the system volume control.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
		assertTrue(a.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.changeAction(down, KeyEvent.ACTION_UP)));
		HomeTestSupport.idle();
		// Lists the uids now marked read, newest first, and leaves out n3 because it was read from
		// the start. One page down from the top marks n2, n1 and m0, so the expected string is "n2
		// n1 m0 ".
		Cursor c = app.getContentResolver().query(Item.CONTENT_URI, new String[] { Item._UID }, "read = 1 AND uid <> 'n3'", null, Item._PUBLISHED_TIME + " DESC");
		String read = "";
		while (c.moveToNext()) read += c.getString(0) + " ";
		c.close();
		assertEquals("the rows paged past", "n2 n1 m0 ", read);
	}

	@Test
	public void topicRowSheetCreatesAShortcutAndReadsTheTopicAloud() {
		// Links all three items to topic "us/h" so that the drawer's topic has items to read
		// aloud.
		for (String uid : new String[] { "n1", "n2", "n3" }) {
			ContentValues v = new ContentValues();
			v.put(Topic2Item._TOPIC_UID, "us/h");
			v.put(Topic2Item._ITEM_UID, uid);
			app.getContentResolver().insert(Topic2Item.CONTENT_URI, v);
		}
		HomeTestSupport.pickInDrawer(a, "Top Stories", ReaderConst.MENU_CREATE_SHORTCUT);
		// The install request is the last broadcast sent after the shortcut entry is picked.
		Intent install = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Top Stories", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent open = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
		// The shortcut's inner intent reopens HomeActivity with the topic uid in the extra
		// "topicUid".
		assertEquals("us/h", open.getStringExtra("topicUid"));

		// a topic without items starts nothing; one with items gives TTSActivity its unread items
		shadowOf(a).clearNextStartedActivities();
		HomeTestSupport.pickInDrawer(a, "World", ReaderConst.MENU_VOICE_READING);
		assertNull(shadowOf(a).getNextStartedActivity());
		HomeTestSupport.pickInDrawer(a, "Top Stories", ReaderConst.MENU_VOICE_READING);
		Intent tts = shadowOf(a).getNextStartedActivity();
		assertEquals(TTSActivity.class.getName(), tts.getComponent().getClassName());
		long[] ids = tts.getLongArrayExtra("itemIds");
		// The order of the ids is not checked, so they are sorted first. n3 is read, so only the
		// row ids of n1 and n2 are expected.
		Arrays.sort(ids);
		assertArrayEquals(new long[] { Item.getItemBy(app, "uid", "n1", false).id, Item.getItemBy(app, "uid", "n2", false).id }, ids);
	}
}
