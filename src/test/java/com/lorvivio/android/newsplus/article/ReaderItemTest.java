package com.lorvivio.android.newsplus.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.android.newsplus.offline.ReaderRows;
import com.lorvivio.android.newsplus.reader.provider.Item;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.service.FeedService;
import com.lorvivio.android.newsplus.reader.ui.ItemActivity;
import com.lorvivio.stubs.article.ArticleSite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

/** Jobs 35-36: a reader article in ItemActivity, and its save and keep-unread paths. */
@RunWith(RobolectricTestRunner.class)
public class ReaderItemTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void reset() {
		ReaderVar.resetReaderManager(ReaderRows.CN);
	}

	private static void await(Callable<Boolean> done) throws Exception {
		ReaderRows.await(done);
	}

	private ItemActivity open(long id) {
		Intent i = new Intent(app, ItemActivity.class).putExtra("itemId", id).putExtra("cursorPosition", 0);
		return Robolectric.buildActivity(ItemActivity.class, i).setup().get();
	}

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
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<p>New chip</p>"));
		await(() -> item(id).read);

		a.findViewById(R.id.web_view).performClick();
		assertEquals(link, web.getLastLoadedUrl());

		shadowOf(a).clickMenuItem(R.id.menu_download);
		Intent save;
		do {
			save = StartedServices.next(); // the extension is bound first, to send the read
		} while (!save.getComponent().getClassName().equals(FeedService.class.getName()));
		assertTrue(save.getBooleanExtra("save_page", false));
		final FeedService s = Robolectric.buildService(FeedService.class, save).create().startCommand(0, 1).get();
		await(() -> shadowOf(s).isStoppedBySelf());
		assertTrue(item(id).cached);

		a = open(id);
		a.findViewById(R.id.cache_view).performClick();
		assertTrue(shadowOf((WebView) a.findViewById(R.id.article)).getLastLoadDataWithBaseURL().data.contains("Faster chip."));
	}

	@Test
	public void anItemKeptUnreadStaysUnreadWhenOpened() throws Exception {
		long sub = ReaderRows.sub(app, "Tech");
		final long id = ReaderRows.item(app, sub, "k1", "Kept", "http://articles.example/k", null);
		final ReaderManager rm = ReaderVar.getSharedReaderManager(app, ReaderRows.CN);
		rm.markAsRead(null, new long[] { id }, new long[] { sub }, true, true);

		open(id);
		Thread.sleep(200);
		assertFalse(item(id).read);
		assertTrue(item(id).keep_unread);
	}
}
