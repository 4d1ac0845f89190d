package com.lorvivio.android.newsplus.article;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.lorvivio.android.newsplus.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** What a finger does to a row of the news or reader list: long-press sheet entries and swipes. */
final class Rows {
	private Rows() {
	}

	/** Long-presses row and picks the entry id of the sheet that opens. */
	static void pick(View row, int id) {
		(row.findViewById(R.id.swipe_layout) != null ? row.findViewById(R.id.swipe_layout) : row).performLongClick();
		GridView grid = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "list");
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object entry = grid.getAdapter().getItem(i);
			if (entry instanceof MenuItem && ((MenuItem) entry).getItemId() == id) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, grid.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no sheet entry " + id);
	}

	/** Drags the row dx pixels sideways and lets go. */
	static void swipe(View row, int dx) {
		View s = row.findViewById(R.id.swipe_layout);
		long t = SystemClock.uptimeMillis();
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 20, 0));
		for (int i = 1; i <= 10; i++)
			s.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 240 + dx * i / 10, 20, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 240 + dx, 20, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The HTML the article view was given last. */
	static String page(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.article)).getLastLoadDataWithBaseURL().data;
	}
}
