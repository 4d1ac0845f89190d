/*
 * Runs a two-step choice for one widget and hands the result to the subclass. An extension dialog
 * first picks the source. A null extension then leads to the news dialog, any other to the source
 * dialog, and the selection and its title go to createWidget with the widget id from the launch
 * intent. A placed widget's current extension and tag preselect the dialogs, and mAppWidgetType,
 * which subclasses set, is passed to the selection dialogs.
 */
package com.lorvivio.android.newsplus.widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorvivio.android.newsplus.news.provider.Topic;

/**
 * Base of the widget configuration screens. The launcher (or a widget's settings button) starts it
 * with the widget id; the user picks the source (news or a reader extension) and then a topic, tag
 * or feed, and the subclass stores the choice and builds the widget in createWidget.
 */
public abstract class WidgetConfigure extends AppCompatActivity {

	/**
	 * The base leaves this invalid; subclasses set it for the selection dialogs.
	 */
	protected int mAppWidgetType = WidgetService.WIDGET_TYPE_INVALID;

	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	public abstract void createWidget(int appWidgetId, String extension, String tag, String title);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// A launch without a widget id ends the screen at once in the check below.
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// A subclass has already called finish() when the feature is not purchased.
		if (isFinishing() || mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		// The settings button of a placed widget passes its current source.
		final String tag = intent.getStringExtra(WidgetService.EXTRA_APPWIDGET_TAG);
		WidgetManageExtensionDialog.start(getSupportFragmentManager(), intent.getStringExtra(WidgetService.EXTRA_APPWIDGET_EXTENSION),
				new WidgetManageExtensionDialog.ReadyListener() {
					@Override
					public void ready(String extension) {
						// A null extension means the news source.
						selectSource(extension, tag);
					}
				});
	}

	private void selectSource(final String extension, String tag) {
		if (extension == null) {
			WidgetManageNewsDialog.start(getSupportFragmentManager(), mAppWidgetType, tag, new WidgetManageNewsDialog.ReadyListener() {
				@Override
				public void ready(String selection) {
					String title = null;
					if (selection != null) {
						// Removes the first "_topic/" to get the topic uid, e.g. "_topic/abc"
						// gives "abc". A null selection or an unknown topic leaves the title null.
						Topic topic = Topic.getTopicByUid(getApplicationContext(), selection.replaceFirst("_topic/", ""), false);
						if (topic != null) title = topic.title;
					}
					createWidget(mAppWidgetId, null, selection, title);
				}
			});
		} else {
			WidgetManageSourceDialog.start(getSupportFragmentManager(), mAppWidgetType, extension, tag, new WidgetManageSourceDialog.ReadyListener() {
				@Override
				public void ready(String selection, String label) {
					// The source dialog supplies the label, which becomes the widget title.
					createWidget(mAppWidgetId, extension, selection, label);
				}
			});
		}
	}
}
