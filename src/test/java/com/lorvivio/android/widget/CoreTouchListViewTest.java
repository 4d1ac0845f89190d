/*
 * Drives TouchListView with synthetic touch events and records its drop and remove callbacks as
 * strings in events. createList builds the list from attributes that name the row icon as grabber
 * and set a remove mode. It fills the list with four rows, each with a 48 by 48 icon at the left,
 * attaches it to a resumed activity and lays it out at 320 by 480. touch sends a single event and
 * lays the list out again. The tests check the recorded strings.
 */
package com.lorvivio.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvivio.android.newsplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Rows are 48 px high; the grabber is the row's 48 px icon at its left. The list is 320 px wide. */
@RunWith(RobolectricTestRunner.class)
public class CoreTouchListViewTest {
	private Activity activity;
	/**
	 * JUnit makes a new instance for each test, so this starts empty; a test that builds a second
	 * list clears it first.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private TouchListView createList(String removeMode) {
		// The remove mode string is passed exactly as given ("none" or "slideRight"); the grabber
		// points at the id that getView gives each row's icon.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.grabber, "@id/icon")
				.addAttribute(R.attr.remove_mode, removeMode)
				.build();
		TouchListView list = new TouchListView(activity, attrs);
		// getView is overridden, so the layout resource 0 is never inflated; convertView is
		// ignored and every row is built anew.
		list.setAdapter(new ArrayAdapter<String>(activity, 0, new String[] { "a", "b", "c", "d" }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout row = new LinearLayout(activity);
				ImageView icon = new ImageView(activity);
				// This id must match the @id/icon named as grabber, or the list finds no grabber
				// in the row.
				icon.setId(R.id.icon);
				// The icon's 48 px height sets the row height that the y coordinates below rely
				// on.
				row.addView(icon, new LinearLayout.LayoutParams(48, 48));
				TextView title = new TextView(activity);
				title.setText(getItem(position));
				row.addView(title);
				return row;
			}
		});
		list.setDropListener(new TouchListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				events.add("drop " + from + " " + to);
			}
		});
		list.setRemoveListener(new TouchListView.RemoveListener() {
			@Override
			public void remove(int which) {
				events.add("remove " + which);
			}
		});
		activity.setContentView(list);
		layout(list);
		return list;
	}

	private static void layout(View list) {
		// Exact measure specs fix the geometry: row n spans y 48n to 48n+48, so y 24 + 48 is the
		// middle of row 1.
		list.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 480);
	}

	/** Sends the event and lays the list out again, as the next frame would. */
	private static void touch(TouchListView list, int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		list.dispatchTouchEvent(ev);
		ev.recycle();
		layout(list);
	}

	@Test
	public void touchOutsideTheGrabberMovesNothing() {
		TouchListView list = createList("none");
		// x 200 is far right of the 48 px grabber, so dragging two rows down from the middle of
		// row 0 must start no drag.
		touch(list, MotionEvent.ACTION_DOWN, 200, 24);
		touch(list, MotionEvent.ACTION_MOVE, 200, 24 + 48 * 2);
		touch(list, MotionEvent.ACTION_UP, 200, 24 + 48 * 2);
		assertTrue(events.toString(), events.isEmpty());
	}

	@Test
	public void slidingOutRemovesTheRowOnlyWhenTheModeAllowsIt() {
		TouchListView list = createList("slideRight");
		// x 24 is inside row 1's grabber. Sliding to x 300, near the right edge of the 320 px
		// list, in slideRight mode must report remove for position 1.
		touch(list, MotionEvent.ACTION_DOWN, 24, 24 + 48);
		touch(list, MotionEvent.ACTION_MOVE, 300, 24 + 48);
		touch(list, MotionEvent.ACTION_UP, 300, 24 + 48);
		assertEquals("[remove 1]", events.toString());

		events.clear();
		// The same gesture with mode "none" must report nothing at all, not even a drop, because
		// the row never changed position vertically.
		list = createList("none");
		touch(list, MotionEvent.ACTION_DOWN, 24, 24 + 48);
		touch(list, MotionEvent.ACTION_MOVE, 300, 24 + 48);
		touch(list, MotionEvent.ACTION_UP, 300, 24 + 48);
		assertTrue(events.toString(), events.isEmpty());
	}
}
