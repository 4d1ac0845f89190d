/*
 * Reads Robolectric's record of the services the test application started and hands them out one
 * at a time.
 */
package com.lorvivio.android.newsplus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

/**
 * The next service the app started, leaving out the widget updates that every data change
 * starts (AppHelper.refreshUI).
 */
public final class StartedServices {

	private StartedServices() {}

	public static Intent next() {
		Intent i;
		// Each skipped WidgetService intent is taken off the queue. The loop ends with null once
		// nothing is left, or with the first other start, including one that has no component.
		do {
			i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (i != null && i.getComponent() != null && i.getComponent().getClassName().endsWith(".widget.WidgetService"));
		return i;
	}
}
