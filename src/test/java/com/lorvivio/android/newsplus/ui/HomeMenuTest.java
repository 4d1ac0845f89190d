/*
 * Exercises the phone HomeActivity's overflow menu: the theme sheet, settings and the sync
 * interval, clearing the cache, the feedback screen and the premium entry. Each test starts from a
 * fresh HomeActivity with static options and the news item filter reset. menu() finds a toolbar
 * entry and asserts it is visible before a test selects it, so a hidden entry fails the test.
 * Dialog contents are reached through ShadowDialog.getLatestDialog(). Asynchronous work is drained
 * with HomeTestSupport.idle(), in some places in a loop bounded at 10 seconds.
 */
package com.lorvivio.android.newsplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.provider.Item;
import com.lorvivio.android.newsplus.reader.service.SyncService;
import com.lorvivio.android.newsplus.ui.fragment.AboutFragment;
import com.lorvivio.android.reader.ReaderPrefs;
import com.lorvivio.android.reader.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

/** Jobs 9 (each theme), 10, 12, 13, 14: the overflow menu of the phone home screen (theme, settings, clear cache, feedback, premium). */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

	private Application app;
	private HomeActivity a;

	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		HomeTestSupport.resetOptions();
		NewsHelper.itemFilter.clear();
		a = Robolectric.buildActivity(HomeActivity.class).setup().get();
		HomeTestSupport.idle();
	}

	private MenuItem menu(int id) {
		MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
		assertTrue(item.isVisible());
		return item;
	}

	/**
	 * Depth-first search that returns the first AdapterView in the view tree, or null; the theme
	 * sheet's grid is found this way since no id is used.
	 */
	private static AdapterView<?> adapterView(View v) {
		if (v instanceof AdapterView) return (AdapterView<?>) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> r = adapterView(((ViewGroup) v).getChildAt(i));
				if (r != null) return r;
			}
		return null;
	}

	@Test
	public void themeSheetStoresEachThemeAndNewScreensWearIt() {
		// Each row holds the menu item id, the stored theme value and the style a new HomeActivity
		// must use; values 1 and 2 are the dark ones.
		int[][] themes = { { R.id.theme_dark, 1, R.style.Theme_NewsPlus_Dark }, { R.id.theme_black, 2, R.style.Theme_NewsPlus_Black },
				{ R.id.theme_sepia, 3, R.style.Theme_NewsPlus_Sepia }, { R.id.theme_green, 5, R.style.Theme_NewsPlus_Green },
				{ R.id.theme_default, 0, R.style.Theme_NewsPlus } };
		for (int[] t : themes) {
			a.onOptionsItemSelected(menu(R.id.menu_theme));
			AdapterView<?> grid = adapterView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
			for (int i = 0; i < grid.getCount(); i++) {
				Object o = grid.getItemAtPosition(i);
				// Grid items are MenuItems; only the one whose id matches the row's item is
				// clicked.
				if (o instanceof MenuItem && ((MenuItem) o).getItemId() == t[0]) grid.performItemClick(null, i, i);
			}
			HomeTestSupport.idle();
			assertEquals(t[1], ReaderPrefs.getApplicationTheme(app));
			assertEquals(t[1] == 1 || t[1] == 2, ThemeManager.isDarkTheme());
			// A fresh activity built after the choice must report the row's style from its private
			// getThemeResId, called by reflection.
			a = Robolectric.buildActivity(HomeActivity.class).setup().get();
			assertEquals(t[2], (int) ReflectionHelpers.<Integer>callInstanceMethod(a, "getThemeResId"));
		}
	}

	@Test
	public void settingsShowDefaultsOnFreshInstallAndIntervalChangeArmsSyncAlarm() {
		a.onOptionsItemSelected(menu(R.id.menu_prefs));
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(PrefActivity.class.getName(), i.getComponent().getClassName());

		PrefActivity prefs = Robolectric.buildActivity(PrefActivity.class, i).setup().get();
		// A fresh install shows auto update checked and the interval summary "Manual".
		assertTrue(((CheckBoxPreference) prefs.findPreference(Prefs.KEY_AUTO_UPDATE)).isChecked());
		assertEquals("Manual", prefs.findPreference(Prefs.KEY_SYNC_INTERVAL).getSummary());
		((ListPreference) prefs.findPreference(Prefs.KEY_SYNC_INTERVAL)).setValue("60");
		prefs.finish();
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);

		ShadowAlarmManager sam = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		long interval = -1;
		for (ShadowAlarmManager.ScheduledAlarm al : sam.getScheduledAlarms())
			if (SyncService.class.getName().equals(shadowOf(al.operation).getSavedIntent().getComponent().getClassName())) interval = al.interval;
		assertEquals(60 * 60000L, interval);
	}

	@Test
	public void clearAllDeletesNewsDataAndLastSync() {
		// Seeds one news item and a last sync time of 1000, so the clear can be seen in both.
		ContentValues v = new ContentValues();
		v.put(Item._UID, "n1");
		v.put(Item._TAG_UID, "us/h");
		v.put(Item._TITLE, "Mars rover lands");
		app.getContentResolver().insert(Item.CONTENT_URI, v);
		Prefs.setLastSyncTime(app, 1000);

		a.onOptionsItemSelected(menu(R.id.menu_clear_cache));
		HomeTestSupport.idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = d.getListView();
		list.performItemClick(list.getChildAt(3), 3, 3);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		long end = System.currentTimeMillis() + 10000;
		while (Prefs.getLastSyncTime(app) != 0 && System.currentTimeMillis() < end) HomeTestSupport.idle();

		assertEquals(0, Prefs.getLastSyncTime(app));
		Cursor c = app.getContentResolver().query(Item.CONTENT_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void feedbackOpensAboutWithAssetFallbackAndSendLog() throws Exception {
		a.onOptionsItemSelected(menu(R.id.menu_feedback));
		Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class, i).setup().get();
		HomeTestSupport.idle();
		WebView web = (WebView) w.findViewById(R.id.body);
		assertEquals(AboutFragment.ABOUT_URL, shadowOf(web).getLastLoadedUrl());
		// A load error reported for ABOUT_URL must make the client load ABOUT_FILE instead.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", AboutFragment.ABOUT_URL);
		assertEquals(AboutFragment.ABOUT_FILE, shadowOf(web).getLastLoadedUrl());
		// open throws if the asset is missing, so this confirms the file behind the fallback is
		// packaged.
		InputStream in = app.getAssets().open("html/about.html");
		in.close();

		w.findViewById(R.id.feedback_button).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		HomeTestSupport.idle();
		// The feedback dialog's third entry must start SendLogActivity.
		d.getListView().performItemClick(d.getListView().getChildAt(2), 2, 2);
		assertEquals(SendLogActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void premiumEntryShownWhileUnpaidOpensUpgrade() {
		// A fresh install has no premium access, which is the state in which the entry must be
		// shown.
		assertFalse(Prefs.hasPremiumAccess(app));
		a.onOptionsItemSelected(menu(R.id.menu_premium)); // menu() asserts the entry is visible
		assertEquals(UpgradeActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
