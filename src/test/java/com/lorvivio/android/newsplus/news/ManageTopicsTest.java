/*
 * Robolectric tests of the topic management screen, built on NewsTestBase's database, home screen
 * and polling helpers. Each test opens ManageTopicsActivity, waits for its ListView through
 * ManageSupport, then works rows by drag, tap, delete or the TopicEditDialog. Results are checked
 * in the Topic table, in NewsHelper.itemFilter, after a later syncAll, or in the home screen's
 * topic drawer. NewsHelper.itemFilter.topic is static state shared with the app, set by hand to
 * choose which topic the news list counts as shown.
 */
package com.lorvivio.android.newsplus.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.news.provider.NewsManager;
import com.lorvivio.android.newsplus.news.provider.Topic;
import com.lorvivio.android.newsplus.news.ui.ManageTopicsActivity;
import com.lorvivio.android.newsplus.news.ui.dialog.TopicEditDialog;
import com.lorvivio.android.newsplus.news.ui.fragment.TopicListFragment;
import com.lorvivio.android.newsplus.reader.ManageSupport;
import com.lorvivio.stubs.news.NewsRss;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManageTopicsTest extends NewsTestBase {

	@Test
	public void thirdTopicDraggedToTheTopIsSavedFirst() {
		ManageTopicsActivity a = Robolectric.buildActivity(ManageTopicsActivity.class).setup().get();
		ListView list = ManageSupport.awaitRows((ListView) a.findViewById(android.R.id.list), -1);

		// Moves the row at position 2 to position 0. The saved order n, h, w below then means the
		// list started as h, w, n.
		ManageSupport.drag(list, 2, 0);
		assertEquals(View.VISIBLE, list.getChildAt(2).getVisibility()); // the dragged row shows again
		// Save finishes the activity; polling isFinishing keeps the stored order from being read
		// before that point.
		a.findViewById(R.id.save).performClick();
		await(a::isFinishing);

		List<Topic> topics = NewsManager.getTopics(app, "us");
		assertEquals("us/n", topics.get(0).uid);
		assertEquals("us/h", topics.get(1).uid);
		assertEquals("us/w", topics.get(2).uid);
		// Exactly one row pairs uid us/n with sort 0, so the new position is written to the sort
		// column.
		assertEquals(1, count(Topic.CONTENT_URI, "uid = ? AND sort = 0", "us/n"));
	}

	@Test
	public void excludedTopicIsLeftOutOfSyncAll() {
		// One story per topic; after World is excluded, only the h story should be stored.
		NewsRss.put("us", "h", "c1", "Mars rover lands", "Space News", "http://articles.example/mars", "rover");
		NewsRss.put("us", "w", "c2", "Summit ends", "World Daily", "http://articles.example/summit", "talks");
		ActivityController<ManageTopicsActivity> screen = Robolectric.buildActivity(ManageTopicsActivity.class).setup();
		ListView list = ManageSupport.awaitRows((ListView) screen.get().findViewById(android.R.id.list), -1);
		NewsHelper.itemFilter.topic = Topic.getTopicByUid(app, "us/w", false); // the list shows World

		ManageSupport.click(list, ManageSupport.row(list, "World"));
		screen.recreate(); // a rotation brings the dialog back
		// After recreate, the dialog is looked up again in the new activity, so the clicks go to
		// the restored instance.
		TopicEditDialog edit = ManageSupport.fragment(screen.get(), TopicEditDialog.class);
		edit.getDialog().findViewById(R.id.sync_excluded).performClick();
		edit.getDialog().findViewById(R.id.ok_button).performClick();
		// Waits until the dialog is dismissed before reading the filter's topic.
		ManageSupport.awaitGone(edit);
		// The topic held by the filter carries the new flag once the dialog closes.
		assertTrue(NewsHelper.itemFilter.topic.syncExcluded);
		syncAll();

		// c1 from the h topic is stored, while c2 from the excluded World topic is absent after
		// syncAll.
		assertEquals("us/h", item("c1").tagUid);
		assertNull(item("c2"));
	}

	@Test
	public void onlySearchTopicsCanBeDeleted() {
		// A uid with # after the region is a search topic, the same form
		// searchBecomesOneTopicThatIsSynced expects, us/#query.
		Topic search = new Topic();
		search.uid = "us/#mars";
		search.title = "mars";
		Topic.insert(app, search);
		ManageTopicsActivity a = Robolectric.buildActivity(ManageTopicsActivity.class).setup().get();
		ListView list = ManageSupport.awaitRows((ListView) a.findViewById(android.R.id.list), -1);
		// The row count is kept so the delete can be awaited as a drop by one.
		int topics = list.getAdapter().getCount();
		// A regular topic such as World renders its delete control GONE.
		assertEquals(View.GONE, list.getAdapter().getView(ManageSupport.row(list, "World"), null, list).findViewById(R.id.delete).getVisibility());

		ManageSupport.delete(list, ManageSupport.row(list, "mars"));
		// Waits until the list has one row fewer, then checks the topic row is gone from the
		// table.
		ManageSupport.awaitRows(list, topics - 1);

		assertNull(Topic.getTopicByUid(app, "us/#mars", false));
	}

	@Test
	public void editedTitleAndHiddenFlagShowInTheTopicLists() {
		ManageTopicsActivity a = Robolectric.buildActivity(ManageTopicsActivity.class).setup().get();
		final ListView list = ManageSupport.awaitRows((ListView) a.findViewById(android.R.id.list), -1);
		NewsHelper.itemFilter.topic = Topic.getTopicByUid(app, "us/h", false); // the list shows another topic

		ManageSupport.click(list, ManageSupport.row(list, "World"));
		TopicEditDialog edit = ManageSupport.fragment(a, TopicEditDialog.class);
		((EditText) edit.getDialog().findViewById(R.id.name)).setText("Planet");
		// Hide is toggled along with the rename; both reach the lists only after OK.
		edit.getDialog().findViewById(R.id.hide).performClick();
		edit.getDialog().findViewById(R.id.ok_button).performClick();
		ManageSupport.awaitGone(edit);
		// Editing World leaves the filter on the topic it already showed, us/h.
		assertEquals("us/h", NewsHelper.itemFilter.topic.uid);

		// The management list reloads asynchronously, so the test polls until the new title
		// appears.
		await(() -> rowTitles(list).contains("Planet"));
		TextView planet = (TextView) list.getAdapter().getView(ManageSupport.row(list, "Planet"), null, list).findViewById(R.id.title);
		// A hidden topic is still listed here, drawn with grey text.
		assertEquals(Color.GRAY, planet.getCurrentTextColor());
		// The drawer's TopicListFragment loads its rows on its own, so the test waits for more
		// than two rows before checking that Planet is left out.
		ListView drawer = fragment(home(), TopicListFragment.class).getView().findViewById(android.R.id.list);
		await(() -> drawer.getAdapter().getCount() > 2);
		assertFalse(rowTitles(drawer).contains("Planet"));
	}

	/**
	 * Builds a view for every adapter position and collects the title text; rows without
	 * R.id.title are skipped.
	 */
	private static List<String> rowTitles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView t = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title);
			if (t != null) titles.add(t.getText().toString());
		}
		return titles;
	}
}
