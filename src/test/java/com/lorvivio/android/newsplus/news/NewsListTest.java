package com.lorvivio.android.newsplus.news;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SearchView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.article.Rows;
import com.lorvivio.android.newsplus.news.provider.Item;
import com.lorvivio.android.newsplus.news.provider.Topic;
import com.lorvivio.android.newsplus.news.provider.Topic2Item;
import com.lorvivio.android.newsplus.ui.HomeActivity;
import com.lorvivio.stubs.news.NewsRss;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsListTest extends NewsTestBase {

	private void putStories(int n) {
		for (int i = 1; i <= n; i++)
			NewsRss.put("us", "h", "c" + i, "Story " + i, "Src", "http://articles.example/s" + i, "text " + i);
	}

	@Test
	public void topicShowsOnlyItsStories() {
		NewsRss.put("us", "h", "c1", "Mars rover lands", "Space News", "http://articles.example/mars", "rover");
		NewsRss.put("us", "w", "c2", "Summit ends", "World Daily", "http://articles.example/summit", "talks");
		syncAll();
		HomeActivity home = home();

		openTopic(home, "us/h");

		assertTrue(text(rows(home, 1).get(0)).contains("Mars rover lands"));
	}

	@Test
	public void searchBecomesOneTopicThatIsSynced() {
		NewsRss.put("us", "t", "c1", "Solar power record", "Tech", "http://articles.example/solar", "panels");
		NewsRss.put("us", "h", "c2", "Solar eclipse", "Sky", "http://articles.example/eclipse", "moon");
		HomeActivity home = home();
		SearchView search = home.findViewById(R.id.search_view);

		search.setQuery("solar power", true);
		runStartedSync();
		search.setQuery("solar power", true);

		assertEquals(1, count(Topic.CONTENT_URI, "uid = ?", "us/#solar+power"));
		assertEquals("solar+power", NewsRss.requests().get(0).get("q"));
		assertEquals(1, count(Topic2Item.CONTENT_URI, "topic_uid = ?", "us/#solar+power"));
		assertTrue(text(rows(home, 1).get(0)).contains("Solar power record"));
	}

	@Test
	public void readUntilFifthRowMarksTheFirstFive() {
		putStories(6);
		syncAll();
		HomeActivity home = home();
		openTopic(home, "us/h");

		Rows.pick(rows(home, 6).get(4), 6);
		await(() -> count(Item.CONTENT_URI, "read = 1") == 5);

		assertFalse(item("c1").read);
		assertTrue(item("c2").read);
	}

}
