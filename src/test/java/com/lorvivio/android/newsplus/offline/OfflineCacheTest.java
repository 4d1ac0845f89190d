/*
 * Tests two reader cache jobs. DownloadOfflineTask runs in the background and queues FeedService
 * with the unread item's id. Running that service stores the article HTML in the reader cache and
 * marks the item cached. CleanService is started with the screen off. It trims the image cache to
 * the configured count, keeping the newest files by modification time, and removes the article
 * cache directory that has no saved item. The clean log file appearing ends the wait.
 */
package com.lorvivio.android.newsplus.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.android.newsplus.reader.ManageSupport;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.service.CleanService;
import com.lorvivio.android.newsplus.reader.service.FeedService;
import com.lorvivio.stubs.article.ArticleSite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** Job 32 (reader offline download) and job 53 (nightly cache clean). */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void reset() {
		ReaderVar.resetReaderManager(ReaderRows.CN);
	}

	@Test
	public void downloadUnreadSavesThePagesForOfflineReading() throws Exception {
		ArticleSite.start();
		String link = ArticleSite.put("/mars", "Mars rover lands", "Ann", "<p>The rover touched down.</p>");
		long sub = ReaderRows.sub(app, "Tech");
		final long id = ReaderRows.item(app, sub, "a1", "Mars rover lands", link, null);

		// The task starts its service from the background, so the test waits until a service start
		// has been recorded.
		new ReaderHelper.DownloadOfflineTask(app, 0).execute();
		ManageSupport.await(() -> shadowOf(app).peekNextStartedService() != null);
		Intent intent = StartedServices.next();
		assertEquals(FeedService.class.getName(), intent.getComponent().getClassName());
		// With a single item, item_ids is just that id written as a string.
		assertEquals(String.valueOf(id), intent.getStringExtra("item_ids"));

		final FeedService service = Robolectric.buildService(FeedService.class, intent).create().startCommand(0, 1).get();
		ManageSupport.await(() -> shadowOf(service).isStoppedBySelf());

		// The HTML is read back by the name com.example.reader and the item uid a1.
		String html = ReaderHelper.getCacheContent(null, "com.example.reader", "a1");
		assertTrue(html, html.contains("The rover touched down."));
		assertTrue(ReaderVar.getSharedReaderManager(app, ReaderRows.CN).getItemById(id, false).cached);
	}

	@Test
	public void nightlyCleanKeepsTheNewestImagesAndTheSavedArticles() throws Exception {
		Context c = app;
		// The limit keeps 10 images. Fifteen are made below, so five should be removed.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putInt("cache_auto_cleanup_images", 10).commit();
		File images = new File(Environment.getExternalStorageDirectory(), "NewsPlus/.image-cache");
		images.mkdirs();
		for (int i = 0; i < 15; i++) {
			File f = new File(images, "img" + i);
			f.createNewFile();
			// Modification times rise with i in steps of 1000000 ms, so img0 to img4 are the
			// oldest and the ones expected to go.
			f.setLastModified(1000000L * (i + 1));
		}
		long sub = ReaderRows.sub(c, "Tech");
		long saved = ReaderRows.item(c, sub, "kept", "Kept", "http://articles.example/k", null);
		// Only "kept" is marked cached. The article directories are named by the hash of the uid,
		// so the directory for "gone" belongs to no saved item.
		ReaderVar.getSharedReaderManager(c, ReaderRows.CN).editItemCache(saved, 1);
		File cache = new File(Environment.getExternalStorageDirectory(), "NewsPlus/.cache/com.example.reader");
		File kept = new File(cache, String.valueOf("kept".hashCode()));
		File orphan = new File(cache, String.valueOf("gone".hashCode()));
		kept.mkdirs();
		orphan.mkdirs();
		shadowOf((PowerManager) c.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);

		Robolectric.buildService(CleanService.class, new Intent(c, CleanService.class)).create().startCommand(0, 1);
		final File log = new File(Environment.getExternalStorageDirectory(), "NewsPlus/.log/clean.log");
		ManageSupport.await(() -> log.exists());

		String[] left = images.list();
		// The names are sorted by the number after "img", so the order is numeric rather than
		// putting img10 before img5.
		Arrays.sort(left, (a, b) -> Integer.parseInt(a.substring(3)) - Integer.parseInt(b.substring(3)));
		assertArrayEquals(new String[] { "img5", "img6", "img7", "img8", "img9", "img10", "img11", "img12", "img13", "img14" }, left);
		assertTrue(kept.exists());
		assertFalse(orphan.exists());
	}
}
