/*
 * Static helpers that drive Robolectric's main looper and real background threads together. await
 * is the core: it polls a condition and idles the main looper between polls, so work posted to the
 * main thread runs while background tasks progress. awaitRows must have measured and laid out a
 * list before drag or longPress is called, since both read child views and their coordinates. The
 * other helpers click, confirm or look up fragments, then idle so their effects are visible to the
 * caller.
 */
package com.lorvivio.android.newsplus.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.lorvivio.android.newsplus.R;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** Steps the manage and subscribe tests share: waiting, dragging a row, answering a dialog. */
public final class ManageSupport {

	private ManageSupport() {
	}

	/** Lets the main looper and the background threads run until done is true (10 s at most). */
	public static void await(Callable<Boolean> done) {
		// Deadline of 10000 ms from now.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (!done.call()) {
				// AssertionError is not an Exception, so a timeout passes through the catch below
				// with its message intact.
				assertTrue("timed out", System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idle();
				// The pause gives background threads time to move between polls.
				Thread.sleep(10);
			}
		} catch (Exception e) {
			// Wraps checked exceptions from call() or sleep, such as InterruptedException.
			throw new AssertionError(e);
		}
		// One more idle after the condition holds, so work posted by the last step runs before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the background tasks a test started, so none reaches into the next test. */
	public static void awaitBackgroundTasks() {
		// THREAD_POOL_EXECUTOR is declared as an Executor. The cast gives access to the active
		// count and the queue.
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Done only when no task is running and none is waiting.
		await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
	}

	/** Waits until the list shows count rows (count < 0: any row) and lays it out. */
	public static ListView awaitRows(final ListView list, final int count) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// With count -1, any non-empty adapter will do. With count 2, it must have exactly
				// 2 rows.
				return list.getAdapter() != null && (count < 0 ? list.getAdapter().getCount() > 0 : list.getAdapter().getCount() == count);
			}
		});
		// Measures and lays out at 480 by 2000. Without this the list has no child views, and drag
		// and longPress would find no row.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list;
	}

	/** Row position whose title (R.id.title or R.id.name) reads text. */
	public static int row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is inflated afresh from the adapter, so rows off screen are found too.
			View v = list.getAdapter().getView(i, null, list);
			View t = v.findViewById(R.id.title) != null ? v.findViewById(R.id.title) : v.findViewById(R.id.name);
			// The match ignores case. A row with neither title view is skipped.
			if (t != null && text.equalsIgnoreCase(((android.widget.TextView) t).getText().toString())) return i;
		}
		// A missing row is an assertion failure, never -1.
		throw new AssertionError("no row " + text);
	}

	/** Drags row from by its grabber (the icon) and drops it over row to, as a finger would. */
	public static void drag(ListView list, int from, int to) {
		// getChildAt counts from the first visible row, so the adapter position is shifted by it.
		View row = list.getChildAt(from - list.getFirstVisiblePosition());
		View grabber = row.findViewById(R.id.icon);
		// The grabber's centre in list coordinates: with the row's left at 0, the grabber's left
		// at 8 and its width 32, x is 24.
		int x = row.getLeft() + grabber.getLeft() + grabber.getWidth() / 2;
		int y = row.getTop() + row.getHeight() / 2;
		View target = list.getChildAt(to - list.getFirstVisiblePosition());
		int ty = target.getTop() + target.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		// Down, move and up all use the grabber's x. Only y moves, to the middle of the target
		// row, with 100 ms between events.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, ty, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, ty, 0));
	}

	/** Presses the row's delete button. */
	public static void delete(ListView list, int position) {
		// The button comes from a freshly inflated row, so the click runs whatever listener the
		// adapter set on it.
		list.getAdapter().getView(position, null, list).findViewById(R.id.delete).performClick();
	}

	public static void click(ListView list, int position) {
		// Goes through the list's item-click listener, as a tap on the row would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Holds a finger on the row's title past the long-press time and lifts it, as a user would. */
	public static void longPress(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		View title = row.findViewById(R.id.title);
		int x = row.getLeft() + title.getLeft() + title.getWidth() / 2;
		int y = row.getTop() + row.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advances the clock past the tap and long-press timeouts, so the long press fires before
		// the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void longClick(ListView list, int position) {
		// Unlike longPress, this calls the listener directly, with no touch events or timeouts.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses OK in the alert dialog shown last. */
	public static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles so that the work the button posts runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shown fragment of class type (pages and dialogs). */
	public static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
		// Idles first so that pending fragment commits are applied before the search. The first
		// fragment of the type wins.
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) return type.cast(f);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Waits until the (dialog) fragment has gone. */
	public static void awaitGone(final Fragment f) {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// A dialog fragment stops being added once it has been dismissed.
				return !f.isAdded();
			}
		});
	}
}
