/*
 * Keeps a static queue of app widget ids that onStart fills from the widget type in the incoming
 * intent, then drains it on a background thread that builds RemoteViews for each id from its saved
 * type and pushes them to AppWidgetManager. sLock guards the queue, the running flag and both
 * start ids. onStart records the latest startId and starts a thread only when none is marked
 * running. When the worker finds the queue empty, it clears that flag and copies sStartId into
 * sStopId in one locked step, then passes that id to stopSelf, so a start that arrives later keeps
 * the service alive and gets its own thread.
 */
package com.lorvivio.android.newsplus.widget;

import android.annotation.TargetApi;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.util.AndroidUtils;

import java.util.LinkedList;
import java.util.Queue;

/**
 * run() is the worker body; onStart starts it on a new Thread.
 */
public class WidgetService extends Service implements Runnable {
	public static final int		WIDGET_TYPE_INVALID	= 0;
	public static final int		WIDGET_TYPE_ICON	= 1;
	public static final int		WIDGET_TYPE_SMALL	= 2;
	public static final int		WIDGET_TYPE_MEDIUM	= 3;
	public static final int		WIDGET_TYPE_LARGE	= 4;

	public static final String	EXTRA_APPWIDGET_TYPE			= "app_widget_type";
	public static final String	EXTRA_APPWIDGET_EXTENSION		= "app_widget_extension";
	public static final String	EXTRA_APPWIDGET_TAG					= "app_widget_tag";

	/**
	 * Ids waiting to be redrawn, in arrival order; an id queued twice is drawn twice.
	 */
	private static Queue<Integer> sAppWidgetIds		= new LinkedList<Integer>();
	/**
	 * Set in onStart and cleared in hasMoreUpdates, so a new thread starts only when no worker is
	 * draining the queue.
	 */
	private static boolean        sThreadRunning	= false;
	private static final Object   sLock				= new Object();
	/**
	 * Overwritten by the worker for each id it draws.
	 */
	private static int			sType				= WIDGET_TYPE_ICON;
	/** the newest start, and the one seen when the worker found the queue empty */
	private static int			sStartId			= 0;
	private static int			sStopId				= 0;

	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * An empty array queues nothing.
	 */
	public static void updateAppWidgetIds(int[] appWidgetIds) {
		synchronized (sLock) {
			for (int appWidgetId : appWidgetIds)
				sAppWidgetIds.add(appWidgetId);
		}
	}

	public static int getNextWidgetId() {
		int id = 0;
		synchronized(sLock) {
			// The queue is checked with peek first because unboxing the null that poll returns on
			// an empty queue would throw, so an empty queue yields 0.
			id = sAppWidgetIds.peek()==null ? 0 : sAppWidgetIds.poll();
		}		
		return id;
	}
	
	/**
	 * Clearing the flag and recording sStopId in the same locked step as the empty check means an
	 * onStart that gets the lock afterwards sees no running thread and starts another.
	 */
	private static boolean hasMoreUpdates() {
		boolean	hasMore = false;
		
		synchronized (sLock) {
			hasMore = !sAppWidgetIds.isEmpty();
			if (!hasMore) {
				sThreadRunning = false;
				sStopId = sStartId;
			}
		}
		return hasMore;
	}
	
	
	@Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// A null intent or another action queues nothing but still reaches the thread start below,
		// where the worker finds an empty queue and stops the service.
		if (intent != null && "com.lorvivio.android.newsplus.action.WIDGET_UPDATE".equals(intent.getAction())) {
			// a local: the worker thread rewrites sType meanwhile
			int type = intent.getIntExtra(EXTRA_APPWIDGET_TYPE, WIDGET_TYPE_ICON);
			
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
			int[] widgetIds;
			int widgetId;
			// Any other type, including the ICON default, queues nothing.
			switch (type) {
				case WidgetService.WIDGET_TYPE_SMALL:
					updateAppWidgetIds(widgetManager.getAppWidgetIds(new ComponentName(this, WidgetSmallProvider.class)));
					break;
					
				case WidgetService.WIDGET_TYPE_MEDIUM:
					updateAppWidgetIds(widgetManager.getAppWidgetIds(new ComponentName(this, WidgetMediumProvider.class)));
					break;
					
				case WidgetService.WIDGET_TYPE_LARGE:
					// INVALID_APPWIDGET_ID is 0, so a missing id fails the check and every
					// large-provider id is queued instead of only the given one.
					widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
					if (widgetId > 0) {
						widgetIds = new int[1];
						widgetIds[0] = widgetId;
					}
					else {
						widgetIds = widgetManager.getAppWidgetIds(new ComponentName(this, WidgetLargeProvider.class));
					}
					updateAppWidgetIds(widgetIds);

					if (AndroidUtils.isHoneycomb()) {
						// refresh the collection data shown in the large widgets' list
						AppWidgetManager mgr = AppWidgetManager.getInstance(this);
						ComponentName cn = new ComponentName(this, WidgetLargeProvider.class);
						mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.list_view);						
					}
					break;
			}
		}

		synchronized (sLock) {
			// Set on every start, before the running check, so stopSelf later gets the newest id.
			sStartId = startId;
			if (!sThreadRunning) {
				sThreadRunning = true;
				
				new Thread(this).start();
			}
		}		
	}

	@Override
	public void run() {
		RemoteViews updateViews = null;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

		WidgetPreferences	prefs = new WidgetPreferences(getBaseContext());
		int widgetId;
		while (hasMoreUpdates()) {
			widgetId = getNextWidgetId();
			updateViews = null;

			// The type is read from saved preferences per id, not taken from the intent.
			sType = prefs.getWidgetType(widgetId);
			switch (sType) {
				case WidgetService.WIDGET_TYPE_SMALL:
					updateViews = WidgetSmallProvider.updateAppWidget(this, widgetId, true);
					break;
				
				case WidgetService.WIDGET_TYPE_MEDIUM:
					updateViews = WidgetMediumProvider.updateAppWidget(this, widgetId, true);
					break;
				
				case WidgetService.WIDGET_TYPE_LARGE:
					updateViews = WidgetLargeProvider.updateAppWidget(this, widgetId, true);
					break;
			}			
			// Stored types with no case leave updateViews null, so that widget is left as it is.
			if (updateViews != null)
				appWidgetManager.updateAppWidget(widgetId, updateViews);
		}

		// The service stops only once the queue is empty, and not when a start came after that.
		stopSelf(sStopId);
	}
}
