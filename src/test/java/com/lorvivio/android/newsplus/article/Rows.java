/*
 * Test helpers that work list rows the way a finger would. pick long-presses a row, then clicks
 * the sheet entry whose menu id matches, found in the newest dialog's grid. swipe sends a
 * synthetic drag through the row's swipe layout. shown waits until a RecyclerView has laid out the
 * expected number of item rows. installSharer registers a fake share target with Robolectric's
 * package manager, and page reads back the HTML last handed to the article WebView. swipe and
 * shown idle the main looper, so they must run on the test thread.
 */
package com.lorvivio.android.newsplus.article;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.reader.ManageSupport;
import com.lorvivio.android.newsplus.offline.ReaderRows;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** What a finger does to a row of the news or reader list: long-press sheet entries and swipes. */
public final class Rows {
	/**
	 * Only static helpers live here, so no instances are made.
	 */
	private Rows() {
	}

	/** Long-presses row and picks the entry id of the sheet that opens. */
	public static void pick(View row, int id) {
		(row.findViewById(R.id.swipe_layout) != null ? row.findViewById(R.id.swipe_layout) : row).performLongClick();
		// The sheet is the newest dialog, and its entries sit in a GridView held in the dialog's
		// field named list, which is read by reflection.
		GridView grid = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "list");
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Object entry = grid.getAdapter().getItem(i);
			// Entries that are not MenuItems are skipped, so only menu entries can match the id.
			if (entry instanceof MenuItem && ((MenuItem) entry).getItemId() == id) {
				// A freshly built view, its position and the adapter id go through the grid's
				// item-click listener the same way a tap would.
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, grid.getAdapter().getItemId(i));
				return;
			}
		}
		// Fails the test when no entry in the sheet carries the id.
		throw new AssertionError("no sheet entry " + id);
	}

	/** Drags the row dx pixels sideways and lets go. */
	static void swipe(View row, int dx) {
		// Touches go to swipe_layout, not the row itself; a row without one leaves s null and the
		// first dispatch throws.
		View s = row.findViewById(R.id.swipe_layout);
		long t = SystemClock.uptimeMillis();
		// All events share down time t and y=20 and start at x=240. With dx=-200, the ten moves
		// step x by -20 each, to 220, 200 and so on down to 40, 20ms apart. The release also lands
		// at 40, at t+400.
		s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 20, 0));
		for (int i = 1; i <= 10; i++)
			s.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 240 + dx * i / 10, 20, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 240 + dx, 20, 0));
		// Runs whatever the release posted to the main thread before the caller checks the
		// outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The item rows the list shows, once it shows count of them (laid out after the last change). */
	public static List<View> shown(RecyclerView list, int count) throws Exception {
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < 10; i++) { // a reload under way (loader thread, then main thread) ends first
			// Ten rounds of idle plus a 20ms sleep give a loader thread about 200ms to post its
			// results to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		ManageSupport.await(() -> {
			// Each pass forces an exact 480x2000 measure and layout, so holders for the first
			// count positions are bound without a window.
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 2000);
			// Clearing on every pass keeps views from a failed pass out of the list the lambda
			// fills and the method returns.
			rows.clear();
			for (int i = 0; i < count; i++) {
				RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(i);
				// Positions not laid out give a null holder, and views without R.id.summary (such
				// as a footer) are not counted as item rows.
				if (vh != null && vh.itemView.findViewById(R.id.summary) != null)
					rows.add(vh.itemView);
			}
			// Exactly count rows must match, so an adapter with fewer item rows never satisfies
			// the check.
			return rows.size() == count;
		});
		return rows;
	}

	/** Lets an app answer text shares (in package pkg, or any when null). */
	static void installSharer(Context app, String pkg, String name) {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		// A null pkg puts the placeholder package into the info but leaves the intent's package
		// null, so an ACTION_SEND text/plain query with no package resolves to this sharer.
		ri.activityInfo.packageName = pkg == null ? "com.example.share" : pkg;
		ri.activityInfo.name = name;
		ri.activityInfo.applicationInfo = new ApplicationInfo();
		ri.activityInfo.applicationInfo.packageName = ri.activityInfo.packageName;
		ri.nonLocalizedLabel = name;
		// The intent this info is registered for is built with setPackage(pkg), so with a non-null
		// pkg only queries aimed at that package match.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(pkg), ri);
	}

	/** The HTML the article view was given last. */
	static String page(Activity a) {
		// Needs an activity whose R.id.article is a WebView that has received loadDataWithBaseURL;
		// data is the HTML string it was given.
		return shadowOf((WebView) a.findViewById(R.id.article)).getLastLoadDataWithBaseURL().data;
	}
}
