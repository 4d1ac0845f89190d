/*
 * Configuration screen for the medium widget. It checks premium access, leaves the source choice
 * to WidgetConfigure, and stores the result in createWidget.
 */
package com.lorvivio.android.newsplus.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.util.AndroidUtils;

public class WidgetMediumConfigure extends WidgetConfigure {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// finish() only schedules the close, so without premium access the rest of onCreate still
		// runs.
		if (!Prefs.hasPremiumAccess(this)) {
			AndroidUtils.showToast(this, getText(R.string.limit_widget).toString());
			finish();
		}
		
		// Set before super.onCreate, so the type is already in place while the base class sets up.
		mAppWidgetType = WidgetService.WIDGET_TYPE_MEDIUM;
		
		super.onCreate(savedInstanceState);
		
		// header
		setTitle(R.string.widget_label_medium);
	}
	
	@Override
	public void createWidget(int appWidgetId, String extension, String selection, String label) {
		WidgetPreferences prefs = new WidgetPreferences(getBaseContext());
		prefs.setWidgetType(appWidgetId, WidgetService.WIDGET_TYPE_MEDIUM);
		prefs.setPosition(appWidgetId, 0);
		prefs.setExtension(appWidgetId, extension);
		// extension tag
		if (extension != null && selection == null) {
			selection = "all";
			label = getString(R.string.label_all);
		}
		prefs.setTag(appWidgetId, selection);
		prefs.setTitle(appWidgetId, label);
		
		WidgetMediumProvider.doBuildUpdate(getBaseContext(), appWidgetId, true);
		
		// A widget configure activity must return RESULT_OK with EXTRA_APPWIDGET_ID for the host
		// to keep the widget; the data URI carries the id as well.
		Intent resultValue = new Intent();
		Uri newUri = Uri.withAppendedPath(Uri.parse("newsplus://widget/id/"), String.valueOf(appWidgetId));
		resultValue.setData(newUri);
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}
	
}
