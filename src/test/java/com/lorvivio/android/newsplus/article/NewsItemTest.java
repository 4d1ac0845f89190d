/*
 * Tests a news item in NewsItemActivity and the sheet, swipe, quick-button and send-to actions on
 * its row in the home list. Rows are inserted straight through the content provider with put.
 * home(), rows(), await(), item() and runService come from NewsTestBase, and Rows drives the list
 * views. Preferences are written as strings and applied through ReaderVar.initReaderOptions. The
 * static options are cleared after each test so one test's buttons and swipes do not carry over.
 */
package com.lorvivio.android.newsplus.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.NewsTestBase;
import com.lorvivio.android.newsplus.news.provider.Item;
import com.lorvivio.android.newsplus.news.service.NewsService;
import com.lorvivio.android.newsplus.news.ui.NewsItemActivity;
import com.lorvivio.android.newsplus.ui.HomeActivity;
import com.lorvivio.android.reader.ui.FacebookActivity;
import com.lorvivio.stubs.article.ArticleSite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Jobs 25-26: a news item in NewsItemActivity, and the actions on a row of the news list. */
@RunWith(RobolectricTestRunner.class)
public class NewsItemTest extends NewsTestBase {

	/**
	 * Every row shares tag "us/h" and sharer "Daily", and its content is the title wrapped in a
	 * paragraph. The provider's returned URI gives the row id, so a URI ending in /5 gives 5.
	 */
	private long put(String uid, String title, String link) {
		ContentValues v = new ContentValues();
		v.put(Item._UID, uid);
		v.put(Item._TAG_UID, "us/h");
		v.put(Item._TITLE, title);
		v.put(Item._CONTENT, "<p>" + title + " text.</p>");
		v.put(Item._LINK, link);
		v.put(Item._SHARER, "Daily");
		return ContentUris.parseId(app.getContentResolver().insert(Item.CONTENT_URI, v));
	}

	@After
	public void resetOptions() {
		ReflectionHelpers.setStaticField(ReaderVar.class, "sReaderOptions", null);
	}

	private void setPref(String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, String.valueOf(value)).commit();
		ReaderVar.initReaderOptions(app); // as the settings screen does
	}

	/** The one row of the list, once a reload under way has reached it. */
	private View shown(HomeActivity home) throws Exception {
		return rows(home, 1).get(0);
	}

	private NewsItemActivity open(long id) {
		return Robolectric.buildActivity(NewsItemActivity.class, new Intent().putExtra("itemId", id)).setup().get();
	}

	@Test
	public void newsItemShowsItsSummaryAndWebLoadsTheLink() throws Exception {
		final long id = put("cluster1", "Storm hits coast", "http://news.example/storm");

		NewsItemActivity a = open(id);
		ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.article));
		// The summary page embeds the stored content, and the action bar shows the sharer as its
		// title.
		assertTrue(Rows.page(a).contains("<p>Storm hits coast text.</p>"));
		assertEquals("Daily", a.getSupportActionBar().getTitle());
		// Opening marks the item read asynchronously, hence the wait.
		await(() -> Item.getItemById(app, id, false).read);

		// The web button switches from the summary to loading the item's link.
		a.findViewById(R.id.web_view).performClick();
		assertEquals("http://news.example/storm", web.getLastLoadedUrl());
	}

	@Test
	public void nextAndPreviousMoveThroughTheListsItems() {
		put("c1", "One", "http://articles.example/1");
		put("c2", "Two", "http://articles.example/2");
		put("c3", "Three", "http://articles.example/3");
		HomeActivity home = home();
		// With newest first, position 0 is "Three", the last row inserted. The opened item is
		// therefore 1/3, and next moves to "Two" at 2/3.
		rows(home, 3).get(0).performClick(); // newest first
		// The row click only records an activity start, so the test builds NewsItemActivity from
		// that intent.
		NewsItemActivity a = Robolectric.buildActivity(NewsItemActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		await(() -> "1/3".equals(String.valueOf(a.getSupportActionBar().getSubtitle())));
		assertTrue(Rows.page(a).contains("Three text."));

		a.findViewById(R.id.next_button).performClick();
		assertTrue(Rows.page(a).contains("Two text."));
		assertEquals("2/3", a.getSupportActionBar().getSubtitle());
		a.findViewById(R.id.previous_button).performClick();
		assertTrue(Rows.page(a).contains("Three text."));
	}

	@Test
	public void savedArticleShowsFromTheCacheAndUnsaveDeletesItsFolder() {
		ArticleSite.start();
		// put receives the URL returned by ArticleSite.put, so saving fetches the page from the
		// stub site.
		long id = put("c1", "Storm", ArticleSite.put("/storm", "Storm", "Ann", "<p>Saved storm.</p>"));
		shadowOf(open(id)).clickMenuItem(R.id.menu_download);
		Intent save;
		// Other services can start first, so intents are read until NewsService's save request
		// appears, and runService then handles it inside the test.
		do {
			save = StartedServices.next();
		} while (!save.getComponent().getClassName().equals(NewsService.class.getName()));
		runService(NewsService.class, save);

		NewsItemActivity a = open(id);
		a.findViewById(R.id.cache_view).performClick();
		assertTrue(Rows.page(a).contains("Saved storm."));

		// The cache folder is named by the item's uid, c1.
		File dir = new File(NewsHelper.getCachePath(null, "c1"));
		assertTrue(dir.exists());
		// The sheet choice removes the saved copy. The test waits for the cached flag to clear,
		// then checks that the folder is gone.
		Rows.pick(rows(home(), 1).get(0), 15);
		await(() -> !item("c1").cached);
		assertFalse(dir.exists());
	}

	@Test
	public void sheetAndSwipesMarkReadUnreadAndStar() throws Exception {
		put("c1", "Storm", "http://articles.example/storm");
		setPref(Prefs.KEY_ITEM_LIST_SWIPE_ACTION_LTR, 3);
		setPref(Prefs.KEY_ITEM_LIST_SWIPE_ACTION_RTL, 1);
		HomeActivity home = home();

		Rows.pick(shown(home), 4);
		await(() -> item("c1").read);
		Rows.pick(shown(home), 5);
		await(() -> !item("c1").read);
		Rows.pick(shown(home), 11);
		await(() -> item("c1").starred);

		// The two swipes go in opposite directions, one for each swipe preference set above.
		Rows.swipe(shown(home), 300);
		await(() -> !item("c1").starred);
		Rows.swipe(shown(home), -300);
		await(() -> item("c1").read);
	}

	@Test
	public void quickButtonsOpenTheBrowserAndTheSocialApps() {
		put("c1", "Storm", "http://articles.example/storm");
		setPref(Prefs.KEY_ITEM_LIST_LEFT_ACTION, 5);
		setPref(Prefs.KEY_ITEM_LIST_RIGHT_ACTION, 6);
		HomeActivity home = home();
		View row = rows(home, 1).get(0);

		// The left button opens the link as an ACTION_VIEW intent and marks the item read. The
		// right one starts FacebookActivity with the link in the url extra.
		row.findViewById(R.id.left_action).performClick();
		Intent browse = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://articles.example/storm", browse.getDataString());
		await(() -> item("c1").read);
		row.findViewById(R.id.right_action).performClick();
		Intent fb = shadowOf(home).getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), fb.getComponent().getClassName());
		assertEquals("http://articles.example/storm", fb.getStringExtra("url"));

		// Registers an app for the twitter package so that the next left button finds a target.
		// Its text joins the title and the link with " - ".
		Rows.installSharer(app, "com.twitter.android", "Tweet");
		setPref(Prefs.KEY_ITEM_LIST_LEFT_ACTION, 7);
		setPref(Prefs.KEY_ITEM_LIST_RIGHT_ACTION, 8);
		// The same row view is reused, and the new actions take effect without the list being
		// rebuilt.
		row.findViewById(R.id.left_action).performClick();
		Intent tweet = shadowOf(home).getNextStartedActivity();
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals("Storm - http://articles.example/storm", tweet.getStringExtra(Intent.EXTRA_TEXT));
		row.findViewById(R.id.right_action).performClick(); // Google+ is not installed
		assertEquals(app.getString(R.string.service_google_plus_no_activity), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sendToSharesTheChosenTextFormat() {
		// The stored title holds an HTML entity, which the shared text carries decoded as '&'.
		put("c1", "Storm &amp; rain", "http://articles.example/storm");
		Rows.installSharer(app, null, "Mail");
		setPref(Prefs.KEY_ITEM_LIST_LEFT_ACTION, 14);
		setPref(Prefs.KEY_ITEM_SEND_TO, 4);
		HomeActivity home = home();

		rows(home, 1).get(0).findViewById(R.id.left_action).performClick();
		// The send-to button shows a chooser dialog. Its list fills asynchronously and must hold
		// only the one installed Mail app before the first entry is picked.
		ListView apps = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		await(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 1);
		apps.performItemClick(null, 0, 0);
		Intent sent = shadowOf(home).getNextStartedActivity();
		assertEquals("Mail", sent.getComponent().getClassName());
		// The expected text is the title, the link, the content as plain text, then a "-- " line
		// with the app name, separated by blank lines.
		assertEquals("Storm & rain\n\nhttp://articles.example/storm\n\nStorm & rain text.\n\n-- " + app.getString(R.string.app_name),
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
