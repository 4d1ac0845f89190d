/*
 * Static helpers for the home-screen tests. resetOptions nulls two ReaderVar caches by reflection.
 * idle alternates main-looper runs with short sleeps so work from other threads can land. rows
 * idles, forces a layout and reads the listed titles. pickInDrawer waits for the drawer list and
 * picks an entry from one row's sheet. The private constructor means the class is never
 * instantiated.
 */
package com.lorvivio.android.newsplus.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.article.Rows;
import com.lorvivio.android.newsplus.reader.ManageSupport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The app caches its options in statics built from the first Application; each Robolectric test has a new one. */
final class HomeTestSupport {

	private HomeTestSupport() {
	}

	static void resetOptions() {
		try {
			// Nulls the private statics sReaderOptions and sReadingOptions so that the next read
			// rebuilds them. A missing field raises AssertionError instead of letting the test run
			// on stale options.
			for (String name : new String[] { "sReaderOptions", "sReadingOptions" }) {
				Field f = ReaderVar.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the main looper and the background loaders run for about a second. */
	static void idle() {
		// 50 rounds of idle plus a 20 ms sleep take about one second. The sleep lets other threads
		// post results that the next idle then runs.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Titles of the item rows the home screen shows, top down. */
	static List<String> rows(Activity a) {
		idle();
		RecyclerView list = (RecyclerView) a.findViewById(R.id.mdContent).findViewById(android.R.id.list);
		// A fixed 480x2000 layout makes the RecyclerView create child views. Only rows that fit in
		// 2000 px are reported.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// Rows without a title view fall back to the summary. Only the text before " - " is
			// kept, so "Mars rover lands - x" gives "Mars rover lands".
			TextView t = (TextView) (row.findViewById(R.id.title) != null ? row.findViewById(R.id.title) : row.findViewById(R.id.summary));
			if (t != null) r.add(t.getText().toString().split(" - ")[0]);
		}
		return r;
	}

	/** Long-presses the drawer row titled title and picks the entry id of its sheet. */
	static void pickInDrawer(Activity a, String title, int id) {
		ListView list = ManageSupport.awaitRows((ListView) a.findViewById(R.id.mdMenu).findViewById(android.R.id.list), -1);
		// ManageSupport.row gives an adapter position, and subtracting the first visible position
		// turns it into a child index.
		Rows.pick(list.getChildAt(ManageSupport.row(list, title) - list.getFirstVisiblePosition()), id);
	}
}
