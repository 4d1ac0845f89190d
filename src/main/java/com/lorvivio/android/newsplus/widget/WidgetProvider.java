/*
 * Base provider for the app's widgets. Its static helper lets code that changes the database mark
 * one widget's list as stale, without holding a provider instance.
 */
package com.lorvivio.android.newsplus.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.lorvivio.android.newsplus.R;

/**
 * Helpers shared by the widget providers.
 */
public class WidgetProvider extends AppWidgetProvider {

	/**
	 * Tells the widget's list that the items behind it changed, so its factory reloads them.
	 */
	public static void notifyDatabaseModification(Context c, int appWidgetId) {
		AppWidgetManager.getInstance(c).notifyAppWidgetViewDataChanged(appWidgetId, R.id.list_view);
	}
}
