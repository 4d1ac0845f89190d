/*
 * Tests a reader item in ItemActivity and the sheet, swipe, quick-button and share actions on its
 * row, using rows inserted with ReaderRows for the ReaderRows.CN component. rows(int) makes
 * extension 1 current, clears shared state with reset() and opens HomeActivity, keeping it in home
 * for later intent checks. FeedService intents are run inside the test by runFeedService. reset()
 * also runs after each test, and it first waits for background tasks so that none is still running
 * when the state is cleared.
 */
package com.lorvivio.android.newsplus.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.reader.ManageSupport;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.android.newsplus.offline.ReaderRows;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.provider.Item;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.service.FeedService;
import com.lorvivio.android.newsplus.reader.ui.ItemActivity;
import com.lorvivio.android.newsplus.ui.HomeActivity;
import com.lorvivio.stubs.article.ArticleSite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import java.util.concurrent.Callable;

/** Jobs 35-36: a reader article in ItemActivity, and the actions on a row of the reader list. */
@RunWith(RobolectricTestRunner.class)
public class ReaderItemTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set only by rows(int). The static rows overload and the tests that read started activities
	 * use it afterwards.
	 */
	private HomeActivity home;

	@After
	public void reset() {
		ManageSupport.awaitBackgroundTasks();
		ReaderVar.resetReaderManager(ReaderRows.CN);
		// -1 and null leave no extension current for the next test.
		ReaderVar.mCurrentApp = -1;
		ReaderVar.componentName = null;
		ReflectionHelpers.setStaticField(ReaderVar.class, "sReaderOptions", null);
	}

	private void setPref(String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, String.valueOf(value)).commit();
	}

	/** The home screen with the extension current; its list's item rows once it shows count of them. */
	private List<View> rows(int count) throws Exception {
		// Calling reset() here, after setting the current app, clears the options and manager that
		// earlier steps of the same test may have built. HomeActivity then starts from the
		// preferences written just before.
		Prefs.setCurrentApp(app, 1);
		reset();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		return rows(home, count);
	}

	/**
	 * Finds the ListView inside the fragment in R.id.mdContent and waits, through Rows.shown,
	 * until it shows count rows.
	 */
	private static List<View> rows(HomeActivity home, int count) throws Exception {
		return Rows.shown(home.getSupportFragmentManager().findFragmentById(R.id.mdContent).getView().findViewById(android.R.id.list), count);
	}

	private static void await(Callable<Boolean> done) throws Exception {
		ManageSupport.await(done);
	}

	private ItemActivity open(long id) {
		Intent i = new Intent(app, ItemActivity.class).putExtra("itemId", id).putExtra("cursorPosition", 0);
		return Robolectric.buildActivity(ItemActivity.class, i).setup().get();
	}

	/** Runs FeedService for intent until it has stopped itself, then lets it go as the system would. */
	private static void runFeedService(Intent intent) throws Exception {
		// startCommand(0, 1) delivers the intent with no flags and start id 1. The service works
		// asynchronously, so the test waits for stopSelf before destroying it.
		ServiceController<FeedService> s = Robolectric.buildService(FeedService.class, intent).create().startCommand(0, 1);
		await(() -> shadowOf(s.get()).isStoppedBySelf());
		s.destroy();
	}

	/**
	 * Reads through the shared manager for ReaderRows.CN. After a delete it gives null, as the
	 * delete test expects.
	 */
	private Item item(long id) {
		return ReaderVar.getSharedReaderManager(app, ReaderRows.CN).getItemById(id, false);
	}

	@Test
	public void openingShowsAndReadsTheArticleAndSavingKeepsItOffline() throws Exception {
		ArticleSite.start();
		String link = ArticleSite.put("/chip", "New chip", "Bo", "<p>Faster chip.</p>");
		long sub = ReaderRows.sub(app, "Tech");
		final long id = ReaderRows.item(app, sub, "c1", "New chip", link, null);

		ItemActivity a = open(id);
		final ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.article));
		// The first page is the summary, headed by the title; the stub's body only appears after
		// saving.
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<p>New chip</p>"));
		await(() -> item(id).read);

		a.findViewById(R.id.web_view).performClick();
		assertEquals(link, web.getLastLoadedUrl());

		shadowOf(a).clickMenuItem(R.id.menu_download);
		Intent save;
		do {
			save = StartedServices.next(); // the extension is bound first, to send the read
		} while (!save.getComponent().getClassName().equals(FeedService.class.getName()));
		// The save request is marked with save_page, and running it sets the item's cached flag.
		assertTrue(save.getBooleanExtra("save_page", false));
		runFeedService(save);
		assertTrue(item(id).cached);

		// A fresh activity is opened so that its cache button finds the saved copy.
		a = open(id);
		a.findViewById(R.id.cache_view).performClick();
		assertTrue(shadowOf((WebView) a.findViewById(R.id.article)).getLastLoadDataWithBaseURL().data.contains("Faster chip."));
	}

	@Test
	public void anItemKeptUnreadStaysUnreadWhenOpened() throws Exception {
		long sub = ReaderRows.sub(app, "Tech");
		final long id = ReaderRows.item(app, sub, "k1", "Kept", "http://articles.example/k", null);
		final ReaderManager rm = ReaderVar.getSharedReaderManager(app, ReaderRows.CN);
		// The item is marked before it is opened. The assertions below show that the call leaves
		// it unread and keep_unread.
		rm.markAsRead(null, new long[] { id }, new long[] { sub }, true, true);

		open(id);
		// There is no event to await for "not read", so a fixed 200 ms pause gives any
		// asynchronous marking time to land.
		Thread.sleep(200);
		assertFalse(item(id).read);
		assertTrue(item(id).keep_unread);
	}

	@Test
	public void nextAndPreviousMoveThroughTheListsItems() throws Exception {
		long sub = ReaderRows.sub(app, "Tech");
		for (int i = 1; i <= 3; i++)
			ReaderRows.item(app, sub, "n" + i, "Item " + i, "http://articles.example/" + i, null);
		// rows(3) waits for all three rows. The click records the start of ItemActivity, which is
		// then built from that intent.
		rows(3).get(0).performClick();
		ItemActivity a = Robolectric.buildActivity(ItemActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		await(() -> "1/3".equals(String.valueOf(a.getSupportActionBar().getSubtitle())));
		String first = Rows.page(a);

		a.findViewById(R.id.next_button).performClick();
		assertEquals("2/3", a.getSupportActionBar().getSubtitle());
		// Only page contents are compared, because the order of the three items is not asserted.
		assertFalse(Rows.page(a).equals(first));
		a.findViewById(R.id.previous_button).performClick();
		assertEquals("1/3", a.getSupportActionBar().getSubtitle());
		assertEquals(first, Rows.page(a));
	}

	@Test
	public void sheetAndSwipeKeepUnreadStarAndDeleteWhereAllowed() throws Exception {
		// Deletable items are turned on, and the left-to-right swipe preference is set, before
		// rows(1) builds the list.
		final long id = ReaderRows.item(app, ReaderRows.sub(app, "Tech"), "d1", "Gone", "http://articles.example/d", null);
		setPref(Prefs.KEY_ITEM_LIST_SWIPE_ACTION_LTR, 2);
		Prefs.setReaderDeletableItem(app, true);
		View row = rows(1).get(0);

		Rows.pick(row, 3);
		await(() -> item(id).keep_unread);
		Rows.pick(row, 11);
		await(() -> item(id).starred);
		// The row is looked up again after the two changes instead of reusing row.
		Rows.swipe(rows(home, 1).get(0), 300);
		await(() -> !item(id).keep_unread);
		Rows.pick(rows(home, 1).get(0), 7);
		// The delete is checked at once, without a wait: item(id) must already be null.
		assertNull(item(id));
	}

	@Test
	public void quickSaveKeepsThePageAndPressedAgainDeletesItsFolder() throws Exception {
		ArticleSite.start();
		String link = ArticleSite.put("/chip", "New chip", "Bo", "<p>Faster chip.</p>");
		final long id = ReaderRows.item(app, ReaderRows.sub(app, "Tech"), "c1", "New chip", link, null);
		// The left quick button saves the page. Its first press is followed by reading the next
		// recorded start as the FeedService request.
		setPref(Prefs.KEY_ITEM_LIST_LEFT_ACTION, 4);
		View save = rows(1).get(0).findViewById(R.id.left_action);

		save.performClick();
		runFeedService(StartedServices.next());
		// The cache folder is built from the offline cache location, the extension's package and
		// the item's uid.
		File dir = new File(ReaderHelper.getCachePath(Prefs.getOfflineCacheLocation(app), "com.example.reader", "c1"));
		assertTrue(item(id).cached);
		assertTrue(dir.exists());
		// The second press removes the copy at once, since both checks follow with no wait.
		save.performClick();
		assertFalse(item(id).cached);
		assertFalse(dir.exists());
	}

	@Test
	public void shareSendsTheChosenFormatToTheRememberedApp() throws Exception {
		ReaderRows.item(app, ReaderRows.sub(app, "Tech"), "s1", "Shared", "http://articles.example/s", null);
		// The Mail sharer is registered and remembered as the default, and send-to format 1 is
		// chosen. The sheet's share choice then starts a chooser whose wrapped intent targets
		// com.example.share and carries only the link.
		Rows.installSharer(app, null, "Mail");
		Prefs.setShareDefault(app, "Mail");
		setPref(Prefs.KEY_ITEM_SEND_TO, 1);

		Rows.pick(rows(1).get(0), 1);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.example.share", sent.getPackage());
		assertEquals("http://articles.example/s", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
