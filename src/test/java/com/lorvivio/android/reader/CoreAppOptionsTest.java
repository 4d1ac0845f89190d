package com.lorvivio.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.lorvivio.android.newsplus.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Values saved through Prefs (or by the settings screen) are what the reader options load, and
 * the options' setters save back where Prefs reads.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreAppOptionsTest {

	private final Context c = RuntimeEnvironment.getApplication();

	@Test
	public void optionsLoadWhatPrefsSaved() {
		ReaderOptions defaults = ReaderOptions.createFromPreferences(c);
		assertTrue(defaults.itemRichList);
		assertEquals(0, defaults.itemListView);

		Prefs.setRichArticleList(c, false);
		Prefs.setItemListView(c, 2);
		// a list preference of the settings screen stores its value as a string
		PreferenceManager.getDefaultSharedPreferences(c).edit()
				.putString(Prefs.KEY_ITEM_LIST_SWIPE_ACTION_LTR, String.valueOf(ReaderConst.PREF_ACTION_STAR)).commit();

		ReaderOptions options = ReaderOptions.createFromPreferences(c);
		assertFalse(options.itemRichList);
		assertEquals(2, options.itemListView);
		assertEquals(ReaderConst.PREF_ACTION_STAR, options.itemListSwipeActionLeft);
		assertTrue(options.hasSwipeAction());

		// the old options differ from the saved value until init reloads them
		defaults.init(c);
		assertEquals(Prefs.getItemListSwipeActionLtr(c), defaults.itemListSwipeActionLeft);
	}

	@Test
	public void sortOrderSetInOptionsIsSaved() {
		ReaderOptions options = ReaderOptions.createFromPreferences(c);
		assertEquals(1, options.getItemOrder());

		options.setItemOrder(2);
		assertEquals(2, Prefs.getItemSortType(c));
		options.clearItemOrder();
		assertEquals(2, options.getItemOrder());
	}

	@Test
	public void offlineOptionsFollowSettings() {
		assertTrue(OfflineOptions.createFromPreferences(c).loadImages);
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(Prefs.KEY_OFFLINE_LOAD_IMAGES, false).commit();
		assertFalse(OfflineOptions.createFromPreferences(c).loadImages);
		assertFalse(Prefs.isOfflineLoadImages(c));
	}
}
