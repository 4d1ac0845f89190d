/*
 * Configuration screen for the small widget: it sets the small type before the base class's setup
 * runs. createWidget saves the widget's type, position, extension, tag and title, draws it once,
 * and returns RESULT_OK with the widget id.
 */
package com.lorvivio.android.newsplus.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.util.AndroidUtils;

public class WidgetSmallConfigure extends WidgetConfigure {

	@Override
	public void onCreate(Bundle icicle) {
		if (!Prefs.hasPremiumAccess(this)) {
			AndroidUtils.showToast(this, getText(R.string.limit_widget).toString());
			finish();
		}

		// Assigned before super.onCreate so the type is already set during the base setup.
		mAppWidgetType = WidgetService.WIDGET_TYPE_SMALL;
		super.onCreate(icicle);
		
		setTitle(R.string.widget_label_small);

	}

	@Override
	public void createWidget(int appWidgetId, String extension, String tag, String title) {
		WidgetPreferences prefs = new WidgetPreferences(getBaseContext());
		prefs.setWidgetType(appWidgetId, WidgetService.WIDGET_TYPE_SMALL);
		prefs.setPosition(appWidgetId, 0);
		prefs.setExtension(appWidgetId, extension);
		// An extension with no tag falls back to the "all" tag and its label. With no extension,
		// tag and title are saved as given.
		if (extension != null && tag == null) {
			tag = "all";
			title = getString(R.string.label_all);
		}
		prefs.setTag(appWidgetId, tag);
		prefs.setTitle(appWidgetId, title);
		
		WidgetSmallProvider.doBuildUpdate(getBaseContext(), appWidgetId, true);

		Intent resultValue = new Intent();
		// The id is put in the data URI, so result intents for different widgets differ in their
		// data.
		Uri data = Uri.withAppendedPath(Uri.parse("newsplus://widget/id/"), String.valueOf(appWidgetId));
		resultValue.setData(data);
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}
	
	
}
