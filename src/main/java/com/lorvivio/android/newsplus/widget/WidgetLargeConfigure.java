package com.lorvivio.android.newsplus.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.util.AndroidUtils;

public class WidgetLargeConfigure extends WidgetConfigure {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		/** Is feature purchased? */
		if (Prefs.hasPremiumAccess(this) == false) {
			AndroidUtils.showToast(this, getText(R.string.limit_widget).toString());
			finish();
		}

		// Set before super.onCreate runs, so the type is already in place during the base class's
		// setup. It is the large type, the same value createWidget stores and the provider's
		// settings intent sends.
		mAppWidgetType = WidgetService.WIDGET_TYPE_LARGE; // other than small type
		super.onCreate(savedInstanceState);
		setTitle(R.string.widget_label_large);

	}

	@Override
	public void createWidget(int appWidgetId, String extension, String tagUid, String title) {
		WidgetPreferences p = new WidgetPreferences(getBaseContext());
		p.setWidgetType(appWidgetId, WidgetService.WIDGET_TYPE_LARGE);

		p.setExtension(appWidgetId, extension);
		// An extension with no chosen tag falls back to "all". doBuildUpdate only draws widgets
		// whose stored tag is not null, so this keeps the widget from staying blank.
		if (extension != null && tagUid == null) {
			tagUid = "all";
			title = getString(R.string.label_all);
		}
		p.setTag(appWidgetId, tagUid);
		p.setTitle(appWidgetId, title);

		WidgetLargeProvider.doBuildUpdate(getBaseContext(), appWidgetId, true);

		// Make sure we pass back the original appWidgetId
		Intent appIntent = new Intent();
		Uri widgetUri = Uri.withAppendedPath(Uri.parse("newsplus://widget/id/"), String.valueOf(appWidgetId));
		appIntent.setData(widgetUri);
		appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		setResult(RESULT_OK, appIntent);
		finish();
	}
}
