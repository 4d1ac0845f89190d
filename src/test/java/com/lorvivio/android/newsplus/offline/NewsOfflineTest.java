/*
 * Tests for offline news and read-aloud. With the offline preference on, a sync is followed by a
 * queued NewsService. Running that service saves the synced item's article and its image under the
 * cache directory for c1, and the saved HTML points its image source at the local file name. The
 * article screen then loads that HTML with a file base URL. The second test syncs two items, reads
 * their topic aloud through TTSService and TTSActivity, and checks the playlist order and the
 * spoken text.
 */
package com.lorvivio.android.newsplus.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.NewsTestBase;
import com.lorvivio.android.newsplus.news.provider.Topic;
import com.lorvivio.android.newsplus.news.service.NewsService;
import com.lorvivio.android.newsplus.news.ui.NewsItemActivity;
import com.lorvivio.android.newsplus.reader.ManageSupport;
import com.lorvivio.android.newsplus.reader.service.TTSService;
import com.lorvivio.android.newsplus.reader.ui.TTSActivity;
import com.lorvivio.android.newsplus.ui.HomeActivity;
import com.lorvivio.stubs.article.ArticleSite;
import com.lorvivio.stubs.media.MediaFiles;
import com.lorvivio.stubs.news.NewsRss;
import com.lorvivio.stubs.web.StubWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 28: the news items of the last sync saved for offline use with their images, then read from the cache. */
@RunWith(RobolectricTestRunner.class)
public class NewsOfflineTest extends NewsTestBase {

	@Test
	public void lastSyncedItemsAreSavedWithTheirImagesAndOpenFromTheCache() throws Exception {
		// The image bytes are only copied and compared, never decoded.
		byte[] picture = "not really a png".getBytes(StandardCharsets.UTF_8);
		File root = Files.createTempDirectory("media").toFile();
		Files.write(new File(root, "rover.png").toPath(), picture);
		StubWeb.route("media.example", "/", new MediaFiles(root, "/"));
		ArticleSite.start();
		String link = ArticleSite.put("/mars", "Mars rover lands", "Ann",
				"<p>The rover landed.</p><img src=\"http://media.example/rover.png\">");
		// The id c1 is what getCachePath and getCacheContent are asked for below.
		NewsRss.put("us", "h", "c1", "Mars rover lands", "Space News", link, "rover");
		// limit per feed left as it is: only what this sync brought is saved
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Prefs.KEY_OFFLINE_USAGE, true).commit();

		syncAll();
		// After the sync, NewsService is the next queued start, and running it does the offline
		// save.
		Intent save = StartedServices.next();
		assertEquals(NewsService.class.getName(), save.getComponent().getClassName());
		runService(NewsService.class, save);

		File dir = new File(NewsHelper.getCachePath(null, "c1"));
		// The saved image's name is not fixed, so the directory is searched for a single .png
		// file. The HTML must then refer to that file by its bare name.
		File[] images = dir.listFiles((d, name) -> name.endsWith(".png"));
		assertEquals(1, images.length);
		assertArrayEquals(picture, Files.readAllBytes(images[0].toPath()));
		assertTrue(NewsHelper.getCacheContent(null, "c1").contains("src=\"" + images[0].getName() + "\""));

		HomeActivity home = home();
		openTopic(home, "us/h");
		rows(home, 1).get(0).performClick();
		// Clicking the row only records the NewsItemActivity intent, so the activity is built from
		// that intent here.
		NewsItemActivity article = Robolectric.buildActivity(NewsItemActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) article.findViewById(R.id.article)).getLastLoadDataWithBaseURL();
		assertEquals("file://" + dir + "/", page.baseUrl);
		assertTrue(page.data.contains("The rover landed."));
	}

	@Test
	public void aNewsTopicReadAloudListsItsHeadlinesAndIsSpokenNewestFirst() throws Exception {
		NewsRss.put("us", "h", "c1", "Mars rover lands", "Space News", "http://articles.example/mars", "rover");
		NewsRss.put("us", "h", "c2", "Summit ends", "World Daily", "http://articles.example/summit", "talks");
		syncAll();
		HomeActivity home = home();
		// This records the TTSActivity start. The service is built and registered for binding
		// before the screen is created, so the screen binds to this instance.
		NewsHelper.read(home, Topic.getTopicByUid(app, "us/h", false).id);
		TTSService service = Robolectric.buildService(TTSService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TTSService.class), service.onBind(null));
		TTSActivity screen = Robolectric.buildActivity(TTSActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		Intent start;
		do {
			start = StartedServices.next();
		} while (!TTSService.class.getName().equals(start.getComponent().getClassName()) || start.getExtras() == null);
		service.onStartCommand(start, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();

		screen.findViewById(R.id.playlist_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		// c2, put after c1, is listed first, which matches newest first.
		assertEquals("Summit ends", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

		// The engine reports ready only here. The service then speaks each item's title, a full
		// stop, a line break and its text, and stops itself after the last item.
		service.onInit(TextToSpeech.SUCCESS);
		ManageSupport.await(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(Arrays.asList("Summit ends.\ntalks", "Mars rover lands.\nrover"),
				shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
		service.onDestroy();
	}
}
