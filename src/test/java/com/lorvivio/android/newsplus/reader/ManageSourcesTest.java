/*
 * Drives ManageSourcesActivity under Robolectric against data synced from the extension. setUp
 * publishes a Science feed with one entry, subscribes to it in StubReaderStore, syncs, and opens
 * the screen once the tag list has rows. The tests act as a user would (drag, click, long press,
 * delete, edit dialogs, the sort spinner) and check the result in the screen's rows, in the local
 * database through rman() or sort(), and in StubReaderStore. feeds() replaces activity, controller
 * and list, so the helpers that follow act on the newest screen. Some tests stop or recreate the
 * activity while a save runs, to show the save finishes without it.
 */
package com.lorvivio.android.newsplus.reader;

import static com.lorvivio.android.newsplus.reader.ManageSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.extension.ExtensionManager;
import com.lorvivio.android.newsplus.reader.provider.ContentResolverEx;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.newsplus.reader.provider.Tag;
import com.lorvivio.android.newsplus.reader.ui.ManageSourcesActivity;
import com.lorvivio.android.newsplus.reader.ui.dialog.ChangeFolderFragment;
import com.lorvivio.android.newsplus.reader.ui.dialog.SubEditDialog;
import com.lorvivio.android.newsplus.reader.ui.dialog.TagEditDialog;
import com.lorvivio.android.newsplus.reader.ui.fragment.ManageSubListFragment;
import com.lorvivio.android.newsplus.reader.ui.fragment.ManageTagListFragment;
import com.lorvivio.stubs.reader.StubFeedServer;
import com.lorvivio.stubs.reader.StubReaderStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * Jobs 39-42: the manage screen of the reader's sources, on the stand-in extension's folder Tech (feed
 * Tech) and feed Science outside any folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageSourcesTest extends ReaderTestBase {

	/**
	 * Kept to drive the lifecycle mid-test: pause, stop, recreate and resume.
	 */
	private ActivityController<ManageSourcesActivity> controller;
	private ManageSourcesActivity activity;
	/**
	 * The list the row helpers act on. feeds() reassigns it.
	 */
	private ListView list;
	/**
	 * The uid StubReaderStore returned, used to look the feed up both locally and in the store.
	 */
	private String scienceUid;

	@Before
	public void setUp() {
		String url = StubFeedServer.publish("science.rss", "Science", false);
		// The only entry, dated two hours back.
		StubFeedServer.addEntry("science.rss", "s1", "Comet seen", "<p>comet</p>", System.currentTimeMillis() - 2 * HOUR);
		scienceUid = StubReaderStore.subscribe(url, null);
		// Syncs before the screen opens, so the Tech folder and the Science feed are already in
		// the local database.
		syncAll();
		controller = Robolectric.buildActivity(ManageSourcesActivity.class).setup();
		activity = controller.get();
		// -1 waits for any rows at all, because the tag list's size is not fixed here.
		list = awaitRows(fragment(activity, ManageTagListFragment.class).getListView(), -1);
	}

	private int sort(android.net.Uri uri, String uid) {
		// Reads the sort column straight from the extension's own database, named by
		// generateDbName(cn).
		Cursor csr = new ContentResolverEx(app, ExtensionManager.generateDbName(cn)).query(uri, new String[] { "sort" }, "uid = ?", new String[] { uid }, null);
		try {
			// The result is not checked, so a uid with no row makes getInt throw and the test
			// fails.
			csr.moveToFirst();
			return csr.getInt(0);
		} finally {
			csr.close();
		}
	}

	private void saveAndClose() {
		// Save stores the order and finishes the activity. Waiting for isFinishing means sort()
		// reads the database only after the save.
		activity.findViewById(R.id.save).performClick();
		await(() -> activity.isFinishing());
	}

	/** A new manage screen, showing the feeds alone (feed-only on). */
	private ListView feeds() {
		// Both fields are reassigned, so later saveAndClose and spinner calls reach this new
		// screen.
		activity = (controller = Robolectric.buildActivity(ManageSourcesActivity.class).setup()).get();
		// Exactly 2 rows: with feed-only on, the list shows the feeds Tech and Science instead of
		// the folder.
		return list = awaitRows(fragment(activity, ManageSubListFragment.class).getListView(), 2);
	}

	@Test
	public void reorderAndSaveWritesSortAndCloses() {
		int science = row(list, "Science");
		drag(list, science, 0);
		assertEquals(0, row(list, "Science"));
		// Read after the drop, so the folder's stored sort must equal its new place. Moving
		// Science from 1 to 0 puts Tech at 1.
		int tech = row(list, "Tech");
		saveAndClose();
		assertEquals(0, sort(Subscription.CONTENT_URI, scienceUid));
		assertEquals(tech, sort(Tag.CONTENT_URI, FOLDER));
	}

	@Test
	public void feedOnlyListKeepsItsDraggedOrderAndSortsByNewest() {
		// Set before feeds() so that the new screen opens on the feed list.
		ReaderVar.getReaderOptions(app).setFeedOnly(true);
		// Java evaluates arguments left to right: feeds() reassigns list first, so row(list, ...)
		// reads the new feed list.
		drag(feeds(), row(list, "Science"), 0);
		saveAndClose();
		// A third screen that still shows Science first proves the dragged order was stored.
		assertEquals(0, row(feeds(), "Science"));
		((Spinner) activity.findViewById(R.id.sort_spinner)).setSelection(2);
		// Polled, because the reordered list arrives through a background reload.
		await(() -> row(list, "Tech") == 0);
	}

	@Test
	public void openingFolderListsItsFeeds() {
		click(list, row(list, "Tech"));
		// Clicking the folder only queues an intent. The test then builds the folder's screen from
		// that intent itself.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(FOLDER, next.getStringExtra("tagUid"));
		ManageSourcesActivity folder = Robolectric.buildActivity(ManageSourcesActivity.class, next).setup().get();
		// Inside the folder exactly one feed is listed, and it is Tech.
		ListView feeds = awaitRows(fragment(folder, ManageSubListFragment.class).getListView(), 1);
		assertEquals(0, row(feeds, "Tech"));
	}

	@Test
	public void unsubscribeRemovesFeedForGood() {
		delete(list, row(list, "Science"));
		confirm();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return rman().getSubByUid(scienceUid, false) == null;
			}
		});
		// A second sync would bring the feed back if the unsubscribe had not reached the
		// extension.
		syncAll();
		assertNull(rman().getSubByUid(scienceUid, false));
	}

	@Test
	public void unsubscribeWithTheExtensionUnreachableReportsItAndKeepsTheFeed() {
		// Drops the shared host and makes binding fail, so the unsubscribe cannot reach the
		// extension.
		ExtensionManager.destroyExtensionHost(app, cn);
		shadowOf(app).declareComponentUnbindable(cn);
		delete(list, row(list, "Science"));
		confirm();
		// Lets the failing background task finish before the toast and the row are checked.
		awaitBackgroundTasks();
		assertEquals("Reader extension not connected", ShadowToast.getTextOfLatestToast());
		assertNotNull(rman().getSubByUid(scienceUid, false));
	}

	@Test
	public void deleteFolderRemovesIt() {
		delete(list, row(list, "Tech"));
		confirm();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return rman().getTagByUid(FOLDER, false) == null;
			}
		});
		// Checks the store as well as the local row: the folder's label there is gone too.
		assertNull(StubReaderStore.getTagLabel(FOLDER));
	}

	@Test
	public void editSubscriptionRenamesIt() {
		click(list, row(list, "Science"));
		SubEditDialog d = fragment(activity, SubEditDialog.class);
		((EditText) d.getView().findViewById(R.id.name)).setText("Space");
		d.getView().findViewById(R.id.ok_button).performClick();
		// Stopped before the dialog closes, to show the save does not depend on the activity
		// staying started.
		controller.pause().stop(); // the user leaves while it saves
		awaitGone(d);
		assertEquals("Space", rman().getSubByUid(scienceUid, false).title);
		assertEquals("Space", StubReaderStore.getTitle(scienceUid));
		controller.start().resume();
		// row throws AssertionError until the renamed row appears. The catch turns that into false
		// so the poll keeps waiting.
		await(() -> { // the list reloads in the background
			try {
				return row(list, "Space") >= 0;
			} catch (AssertionError e) {
				return false;
			}
		});
	}

	@Test
	public void aFailedEditClosesWithAMessageAndKeepsTheName() {
		click(list, row(list, "Science"));
		SubEditDialog d = fragment(activity, SubEditDialog.class);
		((EditText) d.getView().findViewById(R.id.name)).setText("Space");
		// Set only after the dialog opened, so only the save meets the failure.
		StubReaderStore.dead = true; // the extension's process has gone
		d.getView().findViewById(R.id.ok_button).performClick();
		awaitGone(d);
		// Exactly one toast, and the local title stays Science.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("Science", rman().getSubByUid(scienceUid, false).title);
	}

	@Test
	public void editFolderRenamesIt() {
		Tag starred = new Tag();
		starred.uid = StubReaderStore.STARRED;
		// The shown filter is set before the rename, so the test can check that the rename leaves
		// the same Tag object in place.
		ReaderHelper.itemFilter.tag = starred; // the items shown are the starred ones
		// Calls the long-click listener directly, with no touch events.
		longClick(list, row(list, "Tech"));
		// Recreated while the dialog is open, so the dialog must come back on the new activity.
		activity = controller.recreate().get(); // rotated while the dialog is open
		TagEditDialog d = fragment(activity, TagEditDialog.class);
		((EditText) d.getView().findViewById(R.id.name)).setText("Gadgets");
		d.getView().findViewById(R.id.ok_button).performClick();
		controller.pause().stop();
		awaitGone(d);
		Tag shown = ReaderHelper.itemFilter.tag;
		// Cleared before asserting, so a failure does not leave the static filter set for the next
		// test.
		ReaderHelper.itemFilter.clear();
		assertSame(starred, shown);
		assertEquals("Gadgets", StubReaderStore.getTagLabel(FOLDER));
		assertEquals("Gadgets", rman().getTagByUid(FOLDER, false).label);
	}

	@Test
	public void longPressOnFeedListsTheFoldersUntickedAndOpensNoEdit() {
		longPress(list, row(list, "Science"));
		// Science belongs to no folder, so the only folder, Tech, is listed unticked.
		ListView folders = awaitRows((ListView) fragment(activity, ChangeFolderFragment.class).getView().findViewById(android.R.id.list), 1);
		assertEquals(0, row(folders, "Tech"));
		assertFalse(((CheckBox) folders.getAdapter().getView(0, null, folders).findViewById(R.id.tag_checkbox)).isChecked());
		// The long press must not also act as a click and open the edit dialog.
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_sub_edit"));
		ReaderVar.getReaderOptions(app).setFeedOnly(true);
		// As above, feeds() runs before row(list, ...), so the press lands on the new feed list.
		longPress(feeds(), row(list, "Science"));
		fragment(activity, ChangeFolderFragment.class);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("fragment_sub_edit"));
	}

	/** Picks order on the sort spinner as a user would; true when the screen takes it. */
	private boolean choose(int order) {
		((Spinner) activity.findViewById(R.id.sort_spinner)).setSelection(order);
		// Idles the looper so the spinner's listener runs before the stored option is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ReaderVar.getReaderOptions(app).feedOrder == order;
	}

	/** A drag with the spinner at manual order, a choice, a pause and resume, a choice. */
	private void chooseAfterDragAndResume() {
		// Drags the second row to the top.
		drag(list, 1, 0);
		// Each choice differs from the one before it, because the real spinner reports only a
		// changed selection.
		assertTrue(choose(1));
		// The pause and resume come between the two choices, so the second choice is made after a
		// resume.
		controller.pause().resume();
		assertTrue(choose(2));
	}

	@Test
	public void sortChosenAfterADragOrAResumeIsTaken() {
		// as on a device: the spinner reports a selection after layout, and only a changed one
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			chooseAfterDragAndResume();
			// Resets the order to 0, so the second round's choices 1 and 2 are again changes.
			ReaderVar.getReaderOptions(app).setFeedOrder(0);
			ReaderVar.getReaderOptions(app).setFeedOnly(true);
			feeds();
			chooseAfterDragAndResume();
		} finally {
			// Cleared in finally so tests that follow in the same JVM get the default spinner
			// behaviour.
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
	}
}
