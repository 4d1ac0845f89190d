/*
 * Robolectric tests of news syncing against the NewsRss stub feed. They cover what the sync button
 * fetches and stores, how offline usage queues new items for a NewsService save, how mark-all-read
 * follows the open topic, and that the provider's bulk insert accepts an item with only a few
 * columns. They also check that an HTTP error or a cut-off feed is reported by toast and stores
 * nothing. Stories are keyed by uid and read back with NewsTestBase's item and count helpers.
 */
package com.lorvivio.android.newsplus.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.android.newsplus.news.provider.Item;
import com.lorvivio.android.newsplus.news.provider.NewsProvider;
import com.lorvivio.android.newsplus.news.provider.Topic2Item;
import com.lorvivio.android.newsplus.news.service.NewsService;
import com.lorvivio.android.newsplus.ui.HomeActivity;
import com.lorvivio.stubs.news.NewsRss;
import com.lorvivio.stubs.web.StubWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsSyncTest extends NewsTestBase {

	@Test
	public void syncButtonStoresEachStoryOnce() {
		NewsRss.put("us", "h", "c1", "Mars rover lands", "Space News", "http://articles.example/mars", "rover");
		NewsRss.put("us", "w", "c2", "Summit ends", "World Daily", "http://articles.example/summit", "talks");
		// c3 belongs to the uk region, which is not current, so only the two us stories count.
		NewsRss.put("uk", "h", "c3", "Rain again", "UK Post", "http://articles.example/rain", "wet");

		home().findViewById(R.id.sync_button).performClick();
		runStartedSync();
		// A second sync of the same feed still leaves two items, so a stored uid is not inserted
		// again.
		home().findViewById(R.id.sync_button).performClick();
		runStartedSync();

		assertEquals(2, count(Item.CONTENT_URI, null));
		Item mars = item("c1");
		assertEquals("Mars rover lands", mars.title);
		assertEquals("Space News", mars.sharer);
		assertEquals("us/h", mars.tagUid);
		assertEquals("http://articles.example/mars", mars.link);
		// Each us story is linked to its topic once, giving two links.
		assertEquals(2, count(Topic2Item.CONTENT_URI, "topic_uid LIKE 'us/%'"));
	}

	@Test
	public void syncButtonOnAnOpenTopicFetchesOnlyThatTopic() {
		NewsRss.put("us", "h", "c1", "Mars rover lands", "Space News", "http://articles.example/mars", "rover");
		HomeActivity home = home();
		openTopic(home, "us/h");

		home.findViewById(R.id.sync_button).performClick();
		runStartedSync();

		// With a topic open, the sync makes a single request carrying topic=h.
		assertEquals(1, NewsRss.requests().size());
		assertEquals("h", NewsRss.requests().get(0).get("topic"));
		assertEquals("us/h", item("c1").tagUid);
	}

	@Test
	public void offlineUsageQueuesEveryNewItemForSaving() {
		// Offline usage and a per-feed limit are committed before syncing, so the sync reads both.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Prefs.KEY_OFFLINE_USAGE, true)
				.putInt(Prefs.KEY_OFFLINE_LIMIT_PER_FEED, -1).commit();
		NewsRss.put("us", "h", "c1", "Mars rover lands", "Space News", "http://articles.example/mars", "rover");
		NewsRss.put("us", "w", "c2", "Summit ends", "World Daily", "http://articles.example/summit", "talks");

		syncAll();

		// The next started service intent is the save request for the newly synced items.
		Intent save = StartedServices.next();
		assertEquals(NewsService.class.getName(), save.getComponent().getClassName());
		// item_ids joins ids with &; for example, ids 1 and 2 arrive as 1&2.
		List<String> ids = Arrays.asList(save.getStringExtra("item_ids").split("&"));
		assertEquals(2, ids.size());
		assertTrue(ids.contains(String.valueOf(item("c1").id)));
		assertTrue(ids.contains(String.valueOf(item("c2").id)));
	}

	@Test
	public void markAllReadWithATopicOpenReadsOnlyThatTopic() {
		NewsRss.put("us", "h", "c1", "Mars rover lands", "Space News", "http://articles.example/mars", "rover");
		NewsRss.put("us", "w", "c2", "Summit ends", "World Daily", "http://articles.example/summit", "talks");
		syncAll();
		// the toolbar's mark-read button instead of the floating one
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(Prefs.KEY_FAB_POSITION, 0).commit();
		HomeActivity home = home();
		openTopic(home, "us/h");

		home.findViewById(R.id.mark_read_button).performClick();
		// Marking runs asynchronously, so the test polls until c1 is read.
		await(() -> item("c1").read);

		assertFalse(item("c2").read);
	}

	@Test
	public void bulkInsertStoresAnItemWithoutTextOrMedia() {
		// Only uid, topic, title and the numeric columns below are given, with no text or media
		// columns.
		ContentValues v = new ContentValues();
		v.put("uid", "c1");
		v.put("tag_uid", "us/h");
		v.put("title", "Mars rover lands");
		for (String column : new String[] { "published_time", "starred", "cached", "sync_time", "updated_time" })
			v.put(column, 0);
		// bulkInsert returns 1, meaning the single row went in.
		assertEquals(1, app.getContentResolver().bulkInsert(NewsProvider.URI_ITEMS_INSERT, new ContentValues[] { v }));
		assertEquals("Mars rover lands", item("c1").title);
	}

	@Test
	public void serverErrorOrMalformedFeedStoresNothing() {
		NewsRss.put("us", "h", "c1", "Mars rover lands", "Space News", "http://articles.example/mars", "rover");
		// /news now answers 500, and the toast text starts with that status.
		StubWeb.route(NewsRss.HOST, "/news", ex -> StubWeb.send(ex, 500, "Server Error"));
		syncAll();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Invalid http status 500"));

		StubWeb.route(NewsRss.HOST, "/news", ex -> StubWeb.send(ex, 200, "application/rss+xml",
				"<rss><channel><item><guid>c1</guid><title>Mars - Space News</title>".getBytes()));
		// The second response is 200, but its RSS ends after the first title, so parsing fails
		// with its own toast.
		syncAll();
		assertEquals("xml parse error", ShadowToast.getTextOfLatestToast());
		// Neither failure stores an item, and isSyncing is false again afterwards.
		assertEquals(0, count(Item.CONTENT_URI, null));
		assertFalse(NewsHelper.isSyncing);
	}
}
