/*
 * Hands the large widget's list a new ListRemoteViewsFactory built from the widget's service
 * intent and the application context.
 */
package com.lorvivio.android.newsplus.widget;

import android.annotation.TargetApi;
import android.content.Intent;
import android.widget.RemoteViewsService;

@TargetApi(11)
public class WidgetLargeV11Service extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ListRemoteViewsFactory(getApplicationContext(), intent);
	}

}
