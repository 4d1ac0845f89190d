/*
 * Compares, one name at a time, the ids in com.lorvivio.android.R with the ids of the same names
 * in the generated R classes. An id that drifts then fails here instead of showing the wrong
 * layout, string or view when the app runs.
 */
package com.lorvivio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The util, view and widget classes reach their resources through the first commit's
 * com.lorvivio.android.R, the rest of the app through the generated R: both must name the same
 * resources.
 */
public class CoreResourceIdsTest {
	@Test
	public void firstCommitIdsAreTheGeneratedOnes() {
		// Each assertion pairs one resource name in both classes. Most are checked against
		// com.lorvivio.android.newsplus.R; the Facebook message and the two highlight colours are
		// checked against com.lorvivio.android.reader.R.
		assertEquals(R.layout.dialog_intent_chooser, com.lorvivio.android.newsplus.R.layout.dialog_intent_chooser);
		assertEquals(R.layout.dialog_intent_chooser_row, com.lorvivio.android.newsplus.R.layout.dialog_intent_chooser_row);
		assertEquals(R.string.txt_send_to, com.lorvivio.android.newsplus.R.string.txt_send_to);
		assertEquals(R.string.time_today, com.lorvivio.android.newsplus.R.string.time_today);
		assertEquals(R.string.time_yesterday, com.lorvivio.android.newsplus.R.string.time_yesterday);
		assertEquals(R.string.service_twitter_no_activity, com.lorvivio.android.newsplus.R.string.service_twitter_no_activity);
		assertEquals(R.string.service_google_plus_no_activity, com.lorvivio.android.newsplus.R.string.service_google_plus_no_activity);
		assertEquals(R.string.service_facebook_no_activity, com.lorvivio.android.reader.R.string.service_facebook_no_activity);
		assertEquals(R.id.icon, com.lorvivio.android.newsplus.R.id.icon);
		assertEquals(R.id.name, com.lorvivio.android.newsplus.R.id.name);
		assertEquals(R.id.loading, com.lorvivio.android.newsplus.R.id.loading);
		assertEquals(R.id.default_check, com.lorvivio.android.newsplus.R.id.default_check);
		assertEquals(R.color.holo_blue_highlight, com.lorvivio.android.reader.R.color.holo_blue_highlight);
		assertEquals(R.color.holo_blue_highlight_dark, com.lorvivio.android.reader.R.color.holo_blue_highlight_dark);
		assertEquals(R.drawable.icon, com.lorvivio.android.newsplus.R.drawable.icon);
		// A styleable is an int array of attribute ids, so it is compared element by element. The
		// two index constants that follow must also match, since they index into that array.
		assertArrayEquals(R.styleable.TouchListView, com.lorvivio.android.newsplus.R.styleable.TouchListView);
		assertEquals(R.styleable.TouchListView_remove_mode, com.lorvivio.android.newsplus.R.styleable.TouchListView_remove_mode);
		assertEquals(R.styleable.TouchListView_grabber, com.lorvivio.android.newsplus.R.styleable.TouchListView_grabber);
	}
}
