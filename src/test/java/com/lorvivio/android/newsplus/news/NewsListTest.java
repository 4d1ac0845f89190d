/*
 * Robolectric tests of the home screen's story list. Each test puts stories into the NewsRss stub,
 * syncs them through NewsTestBase, opens a topic and works the rows returned by rows(home, n).
 * They cover topic filtering, a search becoming a synced topic, sheet actions on rows, the volume
 * key and rebinding a recycled card.
 */
package com.lorvivio.android.newsplus.news;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.View;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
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

	/**
	 * Adds stories c1 to cn to the us/h topic with titles Story 1 to Story n; for example, n=2
	 * gives c1 and c2.
	 */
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

		// The row's text doubles as the failure message, so a mismatch shows what the row held.
		assertTrue(text(rows(home, 1).get(0)), text(rows(home, 1).get(0)).contains("Mars rover lands"));
	}

	@Test
	public void searchBecomesOneTopicThatIsSynced() {
		NewsRss.put("us", "t", "c1", "Solar power record", "Tech", "http://articles.example/solar", "panels");
		NewsRss.put("us", "h", "c2", "Solar eclipse", "Sky", "http://articles.example/eclipse", "moon");
		HomeActivity home = home();
		SearchView search = home.findViewById(R.id.search_view);

		// The query is submitted twice around runStartedSync; the topic count below shows the
		// second submit does not add another topic row.
		search.setQuery("solar power", true);
		runStartedSync();
		search.setQuery("solar power", true);

		// The search topic uid is the region, then #, then the query with spaces as +, so solar
		// power becomes us/#solar+power. Exactly one item is linked to it.
		assertEquals(1, count(Topic.CONTENT_URI, "uid = ?", "us/#solar+power"));
		// The first request to the stub carries the query in the same + form.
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

		// Picks entry 6 on the fifth row (index 4). The expected flags show five items read but c1
		// untouched, so c1 is the sixth row.
		Rows.pick(rows(home, 6).get(4), 6);
		// Marking runs asynchronously, so the test polls the read count.
		await(() -> count(Item.CONTENT_URI, "read = 1") == 5);

		assertFalse(item("c1").read);
		assertTrue(item("c2").read);
	}

	@Test
	public void deleteInTheRowSheetRemovesTheStory() {
		// The deletable-item preference is switched on before the row's sheet is built.
		Prefs.setReaderDeletableItem(app, true);
		putStories(2);
		syncAll();
		HomeActivity home = home();
		openTopic(home, "us/h");

		// Row 0 is c2, so picking entry 7 there leaves only c1 stored.
		Rows.pick(rows(home, 2).get(0), 7);

		assertNull(item("c2"));
		assertEquals(1, count(Item.CONTENT_URI, null));
	}

	@Test
	public void volumeDownWithTheWholeListShownMarksEveryStoryRead() {
		ReaderVar.getReaderOptions(app).itemListVolumeKey = 2; // page and mark read
		putStories(2);
		syncAll();
		HomeActivity home = home();
		openTopic(home, "us/h");
		rows(home, 2); // the footer shows below the last row

		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Both key down and key up reach the activity; the outcome is polled afterwards.
		home.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down);
		home.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.changeAction(down, KeyEvent.ACTION_UP));

		await(() -> count(Item.CONTENT_URI, "read = 1") == 2);
	}

	@Test
	public void cardOfAStoryWithoutTextHidesTheSnippetItsHolderShowed() {
		ReaderVar.getReaderOptions(app).itemListView = 2; // cards
		NewsRss.put("us", "h", "c1", "Story 1", "Src", "http://articles.example/s1", "text 1");
		NewsRss.put("us", "h", "c2", "Story 2", "Src", "http://articles.example/s2", "");
		syncAll();
		HomeActivity home = home();
		openTopic(home, "us/h");
		// Row 1 holds c1, whose text shows the summary; position 0 holds c2, whose text is empty.
		View card = rows(home, 2).get(1);
		assertEquals(View.VISIBLE, card.findViewById(R.id.summary).getVisibility());

		RecyclerView list = (RecyclerView) card.getParent();
		list.getAdapter().bindViewHolder(list.getChildViewHolder(card), 0); // recycled for the story without text

		// Binding a story without text must set the summary to GONE rather than keep the state
		// from the story bound before.
		assertEquals(View.GONE, card.findViewById(R.id.summary).getVisibility());
	}

}
