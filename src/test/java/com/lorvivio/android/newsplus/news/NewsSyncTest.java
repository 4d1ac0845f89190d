package com.lorvivio.android.newsplus.news;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.news.provider.Item;
import com.lorvivio.android.newsplus.news.provider.Topic2Item;
import com.lorvivio.stubs.news.NewsRss;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsSyncTest extends NewsTestBase {

	@Test
	public void syncButtonStoresEachStoryOnce() {
		NewsRss.put("us", "h", "c1", "Mars rover lands", "Space News", "http://articles.example/mars", "rover");
		NewsRss.put("us", "w", "c2", "Summit ends", "World Daily", "http://articles.example/summit", "talks");
		NewsRss.put("uk", "h", "c3", "Rain again", "UK Post", "http://articles.example/rain", "wet");

		home().findViewById(R.id.sync_button).performClick();
		runStartedSync();
		home().findViewById(R.id.sync_button).performClick();
		runStartedSync();

		assertEquals(2, count(Item.CONTENT_URI, null));
		Item mars = item("c1");
		assertEquals("Mars rover lands", mars.title);
		assertEquals("Space News", mars.sharer);
		assertEquals("us/h", mars.tagUid);
		assertEquals("http://articles.example/mars", mars.link);
		assertEquals(2, count(Topic2Item.CONTENT_URI, "topic_uid LIKE 'us/%'"));
	}
}
