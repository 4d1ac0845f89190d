/*
 * Runs HomeActivity with current app 1 over items synced through ReaderTestBase. setUp adds a feed
 * "Space" whose entry s1 carries an audio enclosure, stars a1, caches a2 and labels a3 "Chips".
 * Tests then tap drawer rows, the title popup, row sheets or the floating GlowPadView. They check
 * the reader item filter, the titles HomeTestSupport.rows reports, item read flags and the
 * shortcut and voice-reading intents. All statics the activity reads are reset before
 * buildActivity.
 */
package com.lorvivio.android.newsplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.article.Rows;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.ReaderTestBase;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.reader.ReaderConst;
import com.lorvivio.stubs.reader.StubFeedServer;
import com.lorvivio.stubs.reader.StubReaderStore;

import net.frakbot.glowpadbackport.GlowPadView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;


/**
 * Jobs 5, 15, 29, 33 and 49 on the phone home screen of the stand-in extension: the drawer's feed,
 * label, starred, saved and podcast lists, a drawer feed's or folder's shortcut and reading aloud,
 * the grid and card views, and the floating button's targets.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeReaderTest extends ReaderTestBase {

	private HomeActivity a;

	@Before
	public void setUp() throws Exception {
		String space = StubFeedServer.publish("space.rss", "Space", false);
		// The audio/mpeg enclosure is what puts s1 in the podcast list that
		// drawerOpensFeedLabelStarredSavedAndPodcastLists opens.
		StubFeedServer.Entry e = StubFeedServer.addEntry("space.rss", "s1", "Moon base", "<p>moon</p>", System.currentTimeMillis() - 2 * HOUR);
		e.enclosureUrl = "http://feeds.example/moon.mp3";
		e.enclosureType = "audio/mpeg";
		StubReaderStore.subscribe(space, null);
		syncAll();
		// Each of these edits puts exactly one item in a drawer list: a1 under starred, a2 under
		// saved and a3 under the "Chips" label.
		rman().editItemStar(item("a1"), true);
		rman().editItemCache(item("a2").id, 1);
		rman().newLabel(item("a3"), "Chips");
		// Switches the stored current app to 1 and resets the static copy, so the activity built
		// below does not reuse the previous test's value.
		Prefs.setCurrentApp(app, 1);
		ReaderVar.mCurrentApp = -1;
		HomeTestSupport.resetOptions();
		NewsHelper.itemFilter.clear();
		// The news and reader filters are both shared statics, so both are cleared.
		ReaderHelper.itemFilter.clear();
		a = Robolectric.buildActivity(HomeActivity.class).setup().get();
		HomeTestSupport.idle();
	}

	/** Taps the drawer row titled title (a header row, a label or a feed). */
	private void open(String title) {
		// Goes over all adapter positions, not only the visible children, building each row with
		// getView. It clicks the first row whose title matches and fails the test if none does.
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.mdMenu).findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView t = (TextView) row.findViewById(R.id.title);
			if (t != null && title.equals(t.getText().toString())) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no drawer row " + title);
	}

	@Test
	public void drawerOpensFeedLabelStarredSavedAndPodcastLists() {
		open("Space");
		// A feed row leaves a Subscription in the filter's sub and lists only that feed's entry.
		assertTrue(ReaderHelper.itemFilter.sub instanceof Subscription);
		assertEquals("[Moon base]", HomeTestSupport.rows(a).toString());
		open("Chips");
		// A label row leaves a tag of type 10 in the filter and lists only the labelled a3.
		assertEquals(10, ReaderHelper.itemFilter.tag.type);
		assertEquals("[New chip]", HomeTestSupport.rows(a).toString());
		open(a.getString(R.string.label_starred));
		assertEquals("[Mars rover lands]", HomeTestSupport.rows(a).toString());
		open(a.getString(R.string.label_saved));
		assertEquals("[Solar power record]", HomeTestSupport.rows(a).toString());
		open(a.getString(R.string.label_podcast));
		assertEquals("[Moon base]", HomeTestSupport.rows(a).toString());
	}

	@Test
	public void itemDeletedFromTheSheetStaysGoneAfterSync() {
		Prefs.setReaderDeletableItem(app, true);
		open("Space");
		assertEquals("[Moon base]", HomeTestSupport.rows(a).toString());
		// With deletable items on, picks entry 7 of the first row's sheet. The following sync must
		// not bring s1 back.
		Rows.pick(((ViewGroup) a.findViewById(R.id.mdContent).findViewById(android.R.id.list)).getChildAt(0), 7);
		syncAll();
		assertNull(item("s1"));
	}

	@Test
	public void gridAndCardViewsShowTheItems() {
		for (int id : new int[] { R.id.item_grid, R.id.item_card }) {
			a.findViewById(R.id.actionbar_title).performClick();
			a.mPopupOptions.getContentView().findViewById(id).performClick();
			// Both the grid and the card layout must list all four items in the same newest-first
			// order.
			assertEquals("[New chip, Moon base, Solar power record, Mars rover lands]", HomeTestSupport.rows(a).toString());
		}
	}

	@Test
	public void cardOfAnItemWithoutContentDropsTheSnippetItShowedBefore() {
		// Adds s2 with empty content. In card view, a card that showed a summary for one item is
		// rebound at Quiet night's position.
		StubFeedServer.addEntry("space.rss", "s2", "Quiet night", "", System.currentTimeMillis() - 3 * HOUR);
		syncAll();
		a.findViewById(R.id.actionbar_title).performClick();
		a.mPopupOptions.getContentView().findViewById(R.id.item_card).performClick();
		int quiet = HomeTestSupport.rows(a).indexOf("Quiet night");
		RecyclerView list = (RecyclerView) a.findViewById(R.id.mdContent).findViewById(android.R.id.list);
		RecyclerView.ViewHolder card = list.getChildViewHolder(list.getChildAt(0));
		View summary = card.itemView.findViewById(R.id.summary);
		assertEquals(View.VISIBLE, summary.getVisibility());
		// Rebinding the same holder must hide the summary view, not keep the earlier item's
		// snippet visible.
		list.getAdapter().bindViewHolder(card, quiet);
		assertEquals(View.GONE, summary.getVisibility());
	}

	/** Drags the floating button's handle onto target and lets go. */
	private void trigger(int target) {
		// Measures and lays out the pad at 400x400 so that getTargetX and getTargetY return usable
		// points. It presses at the centre (200, 200) and releases over the target, and the
		// release point picks the target.
		GlowPadView fab = (GlowPadView) a.findViewById(R.id.fab);
		fab.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		fab.layout(0, 0, 400, 400);
		long t = SystemClock.uptimeMillis();
		fab.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		fab.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, fab.getTargetX(target), fab.getTargetY(target), 0));
		HomeTestSupport.idle();
	}

	/**
	 * Depth-first search for the first AdapterView under v. It is used to find the list inside a
	 * dialog's decor view and returns null when there is none.
	 */
	private static AdapterView<?> adapterView(View v) {
		if (v instanceof AdapterView) return (AdapterView<?>) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			AdapterView<?> r = adapterView(((ViewGroup) v).getChildAt(i));
			if (r != null) return r;
		}
		return null;
	}

	@Test
	public void fabTargetsMarkAllReadOrByAge() {
		// Target 1 opens the mark-read sheet without asking. Its mark_read_1_day entry marks a1
		// and a2 read but leaves a3 unread. await polls until the change is visible.
		trigger(1);
		AdapterView<?> sheet = adapterView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for (int i = 0; i < sheet.getCount(); i++)
			if (((MenuItem) sheet.getItemAtPosition(i)).getItemId() == R.id.mark_read_1_day) sheet.performItemClick(null, i, i);
		await(() -> item("a2").read);
		assertTrue(item("a1").read);
		assertFalse(item("a3").read);

		// Target 0 asks for confirmation first. Its positive button marks everything read,
		// including a3 and s1.
		trigger(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await(() -> item("a3").read && item("s1").read);
	}

	@Test
	public void longPressOnTheToolbarMarkReadButtonOnlyOpensTheByAgeSheet() {
		// FAB position 0 plus invalidateOptionsMenu rebuilds the toolbar so that it holds
		// mark_read_button.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(Prefs.KEY_FAB_POSITION, 0).commit();
		a.invalidateOptionsMenu();
		HomeTestSupport.idle();
		View button = a.findViewById(R.id.mark_read_button);
		long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Advancing the looper by one second between down and up turns the touch into a long
		// press.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		button.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		HomeTestSupport.idle();
		assertNotNull("the sheet, no confirmation", adapterView(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}

	@Test
	public void feedAndFolderRowSheetsCreateAShortcutAndReadAloud() {
		// Each row holds the drawer title, the extra key the shortcut carries, its expected value,
		// then the uids expected in the voice-reading ids in order. Space expects its subscription
		// uid and s1. The Tech folder expects FOLDER and a3, a2, a1.
		String[][] rows = { { "Space", "subUid", rman().getSubById(item("s1").subId, true).uid, "s1" }, { "Tech", "tagUid", FOLDER, "a3", "a2", "a1" } };
		for (String[] row : rows) {
			HomeTestSupport.pickInDrawer(a, row[0], ReaderConst.MENU_CREATE_SHORTCUT);
			Intent install = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
			assertEquals(row[0], install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
			Intent open = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
			// Both shortcuts carry the extension name cnString besides their own key.
			assertEquals(cnString, open.getStringExtra("extension"));
			assertEquals(row[2], open.getStringExtra(row[1]));

			HomeTestSupport.pickInDrawer(a, row[0], ReaderConst.MENU_VOICE_READING);
			long[] ids = shadowOf(a).getNextStartedActivity().getLongArrayExtra("itemIds");
			// row.length - 3 is the number of expected uids, for example 1 for Space and 3 for
			// Tech.
			assertEquals(row.length - 3, ids.length);
			for (int i = 3; i < row.length; i++) assertEquals(item(row[i]).id, ids[i - 3]);
		}
	}
}
