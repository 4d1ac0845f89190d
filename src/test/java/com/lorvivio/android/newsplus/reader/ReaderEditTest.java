/*
 * Tests the reader's edit actions (marking read, the label and folder dialogs, saving a search) on
 * a plain FragmentActivity against synced data. setUp syncs first so the feed, FOLDER and items a1
 * to a3 exist locally, and clears the static itemFilter so no filter left by another test narrows
 * these. Each test checks the local database through rman() and the extension's side through
 * StubReaderStore. Some tests rotate while a dialog is open or stop the activity during a save.
 * One holds the StubReaderStore class lock to force label creation and saving to overlap.
 */
package com.lorvivio.android.newsplus.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.reader.provider.Item;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.newsplus.reader.provider.Tag;
import com.lorvivio.android.newsplus.reader.ui.dialog.ChangeFolderFragment;
import com.lorvivio.android.newsplus.reader.ui.dialog.EditTagFragment;
import com.lorvivio.android.newsplus.reader.ui.dialog.SearchFilterDialog;
import com.lorvivio.stubs.reader.StubReaderStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ReaderEditTest extends ReaderTestBase {

	private ActivityController<FragmentActivity> controller;
	private FragmentActivity activity;

	@Before
	public void setUp() {
		syncAll();
		ReaderHelper.itemFilter.clear();
		controller = Robolectric.buildActivity(FragmentActivity.class).setup();
		activity = controller.get();
	}

	/** Rotates the screen and returns the dialog the new activity shows under tag. */
	private DialogFragment rotate(String tag) {
		// Recreates the activity and idles, so restored fragments are attached before the lookup.
		// It returns null when no fragment has the tag.
		activity = controller.recreate().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private void runTask(final AsyncTask<Void, Void, Void> task) {
		// Runs the task on AsyncTask's default executor. The await idles the main looper, so its
		// main-thread steps run and the status can reach FINISHED.
		task.execute();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return task.getStatus() == AsyncTask.Status.FINISHED;
			}
		});
	}

	private boolean read(String uid) {
		return item(uid).read;
	}

	/** Types name into the shown NewFolderDialog and presses OK. */
	private void enterNewName(String name) {
		// The dialog shown most recently must be the name dialog, or the cast fails.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Waits for the dialog's list to show count rows and returns its checkbox at row. */
	private CheckBox row(final DialogFragment f, final int count, int row) {
		// Waits on every call, so a checkbox is only taken once the list has reloaded to the
		// expected size.
		await(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) f.getView().findViewById(android.R.id.list);
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		// The checkbox comes from a freshly inflated row of the adapter.
		return (CheckBox) list.getAdapter().getView(row, null, list).findViewById(R.id.tag_checkbox);
	}

	/** Waits as await does, but leaves the main looper alone. */
	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Never idles the main looper, so main-thread work stays queued until the test idles it
		// itself.
		for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10))
			assertTrue("timed out", System.currentTimeMillis() < end);
	}

	/** Whether a thread runs name, waiting for a lock if blocked (the test holds the stand-in store's). */
	private static boolean running(String name, boolean blocked) {
		// Looks through every thread's stack for a frame whose text contains name. With blocked
		// set, only threads waiting on a monitor count.
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			if ((!blocked || t.getKey().getState() == Thread.State.BLOCKED) && Arrays.toString(t.getValue()).contains(name)) return true;
		return false;
	}

	private void awaitDismissed(final DialogFragment f) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return !f.isAdded();
			}
		});
	}

	@Test
	public void markAllReadByAgeMarksOnlyOlderItems() {
		// The cutoff is 24 hours back: a1 and a2 are older and get marked, a3 is newer and stays
		// unread, leaving the feed 1 unread.
		runTask(new ReaderHelper.MarkReadTask(activity, System.currentTimeMillis() - 24 * HOUR));
		assertTrue(read("a1"));
		assertTrue(read("a2"));
		assertFalse(read("a3"));
		assertTrue(StubReaderStore.isRead("a1"));
		assertFalse(StubReaderStore.isRead("a3"));
		assertEquals(1, rman().getSubByUid(feedUid, false).unreadCount);
	}

	@Test
	public void markAllReadOfSubscriptionMarksAll() {
		// With the filter on the feed and no cutoff, every item of that feed is marked.
		ReaderHelper.itemFilter.sub = rman().getSubByUid(feedUid, false);
		runTask(new ReaderHelper.MarkReadTask(activity));
		assertTrue(read("a3"));
		assertTrue(StubReaderStore.isRead("a3"));
		assertEquals(0, rman().getSubByUid(feedUid, false).unreadCount);
	}

	@Test
	public void labelsOnItemReachExtensionAndDatabase() {
		Item item = item("a2");
		EditTagFragment.show(activity.getSupportFragmentManager(), item.id);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Rotated before any change, so the dialog works on the recreated activity.
		final DialogFragment f = rotate("fragment_edit_tag");
		row(f, 0, 0);

		f.getView().findViewById(R.id.add).performClick();
		enterNewName("Later");
		String label = StubReaderStore.LABEL_PREFIX + "Later";
		// The new label appears as the only row, already ticked and linked both locally and in the
		// store.
		CheckBox box = row(f, 1, 0);
		assertTrue(box.isChecked());
		assertEquals(Arrays.asList(label), rman().getTagsByItemUid("a2"));
		assertTrue(StubReaderStore.getLabels("a2").contains(label));
		assertEquals(10, rman().getTagByUid(label, false).type);

		box.setChecked(false);
		f.getView().findViewById(R.id.done).performClick();
		// Stopped while the save runs, to show the unticking is saved anyway.
		controller.pause().stop(); // the user leaves while it saves
		awaitDismissed(f);
		assertTrue(rman().getTagsByItemUid("a2").isEmpty());
		assertFalse(StubReaderStore.getLabels("a2").contains(label));
	}

	@Test
	public void labelsTickedWhileANewLabelIsMadeAreSaved() throws Exception {
		// Gives a2's dialog two existing labels, A and B, to tick.
		rman().newLabel(item("a1"), "A");
		rman().newLabel(item("a1"), "B");
		EditTagFragment.show(activity.getSupportFragmentManager(), item("a2").id);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_edit_tag");
		row(f, 2, 0).setChecked(true);
		row(f, 2, 1).setChecked(true);
		f.getView().findViewById(R.id.add).performClick();
		enterNewName("C");
		// Holding the store's lock lets the new label's task start while its work in the store
		// waits.
		synchronized (StubReaderStore.class) {
			shadowOf(android.os.Looper.getMainLooper()).idle(); // the new label's task starts, its refresh waits for the looper
		}
		// Continues once label C exists locally and CreateLabelTask is on no thread's stack.
		waitFor(() -> rman().getTagByUid(StubReaderStore.LABEL_PREFIX + "C", false) != null && !running("CreateLabelTask", false));
		synchronized (StubReaderStore.class) {
			// The save starts under the lock, and the test waits until it is blocked in
			// processLabel.
			f.getView().findViewById(R.id.done).performClick();
			waitFor(() -> running("processLabel", true));
			// The new label's list refresh now runs in the middle of the save. The final check
			// shows ticks A and B still reach the store.
			shadowOf(android.os.Looper.getMainLooper()).idle(); // the new label's refresh while the save runs
		}
		awaitDismissed(f);
		assertTrue(StubReaderStore.getLabels("a2").containsAll(Arrays.asList(StubReaderStore.LABEL_PREFIX + "A", StubReaderStore.LABEL_PREFIX + "B")));
	}

	@Test
	public void changeFoldersReachExtensionAndDatabase() {
		Subscription sub = rman().getSubByUid(feedUid, false);
		ChangeFolderFragment.show(activity.getSupportFragmentManager(), sub.id);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DialogFragment f = rotate("fragment_change_folder");
		// Before any change, the one row, Tech, is ticked, because the feed is in that folder.
		assertTrue(row(f, 1, 0).isChecked());

		f.getView().findViewById(R.id.add).performClick();
		// A folder made here reaches the store and the local database with type 11 and is linked
		// to the feed.
		enterNewName("News");
		String news = StubReaderStore.LABEL_PREFIX + "News";
		row(f, 2, 0);
		assertTrue(StubReaderStore.getFolders(feedUid).contains(news));
		assertEquals(11, rman().getTagByUid(news, false).type);
		assertTrue(rman().getTagsBySubId(sub.id).contains(news));

		// untick Tech (the older folder, listed first) and save
		row(f, 2, 0).setChecked(false);
		f.getView().findViewById(R.id.done).performClick();
		controller.pause().stop(); // the user leaves while it saves
		awaitDismissed(f);
		// Only News is left locally, and the store no longer has the feed in Tech.
		assertEquals(Arrays.asList(news), rman().getTagsBySubId(sub.id));
		assertFalse(StubReaderStore.getFolders(feedUid).contains(FOLDER));
	}

	@Test
	public void savedSearchBecomesFilterTagThatReopensIt() {
		ReaderHelper.itemFilter.sub = rman().getSubByUid(feedUid, false);
		ReaderHelper.itemFilter.query = "rover";
		// Saves the current filter, the feed plus the query "rover", as a filter tag.
		new SearchFilterDialog().show(activity.getSupportFragmentManager(), "fragment_search_save");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// The filter tag's uid is the feed uid, "@" and the query. Its label is the query.
		Tag filter = rman().getTagByUid(feedUid + "@rover", false);
		assertEquals(Tag.TYPE_TAG_FILTER, filter.type);
		assertEquals("rover", filter.label);
		// Cleared first, so the values checked below can only come from the tag.
		ReaderHelper.itemFilter.clear();
		ReaderHelper.initSearchFilter(app, filter);
		assertEquals(feedUid, ReaderHelper.itemFilter.sub.uid);
		assertEquals("rover", ReaderHelper.itemFilter.query);
	}
}
