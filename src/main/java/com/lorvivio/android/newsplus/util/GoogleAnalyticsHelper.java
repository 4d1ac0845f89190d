/*
 * Sends one screen-view hit to Google Analytics carrying caller-supplied custom dimensions, each
 * keyed by its dimension index.
 */
package com.lorvivio.android.newsplus.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.lorvivio.android.newsplus.R;

import java.util.Map;

public class GoogleAnalyticsHelper {
	
	public static void sendCustomDimension(Context context, String screen, Map<Integer, String> cd) {
		// A new tracker is built from the XML config on each call, so the screen name set below
		// applies to this hit only.
		Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics_global_config);
		tracker.setScreenName(screen);
		HitBuilders.AppViewBuilder builder = new HitBuilders.AppViewBuilder();
		// An empty map still sends a plain screen view.
		for (Map.Entry<Integer, String> e : cd.entrySet()) {
			builder.setCustomDimension(e.getKey(), e.getValue());
		}
		tracker.send(builder.build());
	}

}
