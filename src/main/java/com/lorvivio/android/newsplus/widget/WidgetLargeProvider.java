/*
 * Builds and drives the large home-screen widget: it turns the per-widget settings stored in
 * WidgetPreferences into a RemoteViews layout, wires the title, refresh and settings buttons to
 * pending intents, and routes incoming broadcasts. Updates flow from onUpdate through init and
 * doBuildUpdate to updateAppWidget, and the result is pushed with AppWidgetManager. On API 11 and
 * later the list rows come from WidgetLargeV11Service, and a tap on a row comes back here as a
 * broadcast that onItemClick turns into an activity launch. Every per-widget value is keyed by the
 * widget id and read through one shared static WidgetPreferences.
 */
package com.lorvivio.android.newsplus.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.news.ui.NewsItemActivity;
import com.lorvivio.android.newsplus.reader.ui.ItemActivity;
import com.lorvivio.android.newsplus.ui.HomeActivity;
import com.lorvivio.android.newsplus.ui.HomeTabletActivity;
import com.lorvivio.android.reader.ThemeManager;
import com.lorvivio.android.reader.widget.WidgetUtils;
import com.lorvivio.android.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class WidgetLargeProvider extends AppWidgetProvider {

	public static final String	ACTION_WIDGET_LARGE_UPDATE	= "com.lorvivio.android.newsplus.action.WIDGET_LARGE_UPDATE";
	public static final String	ACTION_WIDGET_SYNC	= "com.lorvivio.android.newsplus.action.ACTION_WIDGET_SYNC";

	/**
	 * Created lazily on the first getPreferences call and then reused for every widget id and
	 * every caller in the process.
	 */
	public static WidgetPreferences	preferences			= null;

	public static WidgetPreferences getPreferences(Context context) {
		if (preferences == null) {
			preferences = new WidgetPreferences(context);
		}
		
		return preferences;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Each id is rebuilt separately, and the application context is passed so the views and
		// intents are not tied to the short-lived receiver context.
		for (int wId : appWidgetIds) {
			init(context.getApplicationContext(), wId);
		}
	}

	public void init(Context c, int appWidgetId) {
		doBuildUpdate(c, appWidgetId, false);
	}

	/**
	 * A widget with no stored tag is skipped and keeps its current views. WidgetLargeConfigure
	 * stores the tag before it calls this with notify set to true.
	 */
	public static void doBuildUpdate(Context c, int appWidgetId, boolean notify) {
		String tag = getPreferences(c).getTag(appWidgetId);
		if (tag != null) {
			RemoteViews views = updateAppWidget(c, appWidgetId, notify);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
	}

	/**
	 * Build the {@link RemoteViews} of a large widget.
	 */
	@TargetApi(11)
	public static RemoteViews updateAppWidget(final Context context, int appWidgetId, boolean notify) {

		Context c = context.getApplicationContext();
		RemoteViews views = null;

		// With notify set, the list_view of every placed large widget is told to reload, not only
		// the one for appWidgetId, because notifyAppWidgetViewDataChanged receives all of this
		// provider's ids.
		if (notify) {
			WidgetProvider.notifyDatabaseModification(c, appWidgetId);
			if (AndroidUtils.isHoneycomb()) {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);
				ComponentName thisWidget = new ComponentName(c, WidgetLargeProvider.class);
				appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetManager.getAppWidgetIds(thisWidget), R.id.list_view);
			}
		}

		if (AndroidUtils.isHoneycomb()) {
			views = new RemoteViews(c.getPackageName(), R.layout.widget_large_v11);

			Intent service = new Intent(c, WidgetLargeV11Service.class);
			service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Intent equality ignores extras. Turning the intent, extras included, into its data
			// URI makes each widget's service intent distinct, so the framework does not hand one
			// list factory to every widget.
			service.setData(Uri.parse(service.toUri(Intent.URI_INTENT_SCHEME)));
			views.setRemoteAdapter(appWidgetId, R.id.list_view, service);
			
			views.setEmptyView(R.id.list_view, R.id.empty_view);

			Intent onClickIntent = new Intent(c, WidgetLargeProvider.class);
			onClickIntent.setAction("com.lorvivio.android.newsplus.action.WIDGET_ITEM_CLICK");
			onClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The data makes this pending intent unique per widget
			onClickIntent.setData(Uri.parse(onClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
			// Request code 0 is shared by all widgets. The per-widget data keeps one PendingIntent
			// per widget, and FLAG_UPDATE_CURRENT refreshes its extras on every rebuild.
			final PendingIntent onClickPendingIntent = PendingIntent.getBroadcast(c, 0, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// The template carries only the action and the widget id. onItemClick expects each
			// row's fill-in intent to add cursorPosition and may also read itemId from it.
			views.setPendingIntentTemplate(R.id.list_view, onClickPendingIntent);
		} else {
			views = new RemoteViews(c.getPackageName(), R.layout.widget_large);
		}

		// The colour from WidgetUtils combines the stored colour and opacity. Before Froyo this
		// step is skipped, and the layout keeps its own background.
		if (AndroidUtils.isFroyo()) {
			int opacity = getPreferences(c).getBackgroundOpacity(appWidgetId);
			views.setInt(R.id.widget, "setBackgroundColor", WidgetUtils.getBackgroundColor(getPreferences(c).getBackgroundColor(appWidgetId), opacity));
		}

		String extension = null, tag = getPreferences(c).getTag(appWidgetId);

		// icon
		views.setImageViewResource(R.id.icon, R.drawable.widget_icon);

		// title
		extension = getPreferences(c).getExtension(appWidgetId);
		String title = getPreferences(c).getTitle(appWidgetId);
		
		views.setTextViewText(R.id.widget_channel, title);
		
		// The same URI is set as data on the title, refresh and settings intents and is also
		// returned by WidgetLargeConfigure. Pending intents with the same target and request code
		// 0 therefore stay separate per widget instead of replacing each other.
		Uri widgetUri = Uri.withAppendedPath(Uri.parse("newsplus://widget/id/"), String.valueOf(appWidgetId));

		// Split the tag into a topic, tag/folder or feed uid
		String tagUid = null;
		String topicUid = null;
		String feedUid = null;
		// Only the first matching prefix is used. For example, "_folder/abc" passes through the
		// "_tag/" replacement unchanged and then becomes "abc". A tag with none of these prefixes,
		// such as the "all" that WidgetLargeConfigure can store, leaves all three uids null, so
		// only the extension is sent.
		if (tag != null && tag.startsWith("_topic/")) {
			topicUid = tag.replaceFirst("_topic/", "");
		} else if (tag != null && (tag.startsWith("_tag/") || tag.startsWith("_folder/"))) {
			tagUid = tag.replaceFirst("_tag/", "").replaceFirst("_folder/", "");
		} else if (tag != null && tag.startsWith("_feed/")) {
			feedUid = tag.replaceFirst("_feed/", "");
		}
		
		Class<?> cls;
		// The tablet home screen is opened when ThemeManager chooses the tablet interface for the
		// phone-UI preference. Otherwise the phone home screen is opened.
		if (ThemeManager.useTabletInterface(c, Prefs.usePhoneUI(c))) {
			cls = HomeTabletActivity.class;
		} else {
			cls = HomeActivity.class;
		}
		Intent appIntent = new Intent(c, cls);
		appIntent.putExtra("extension", extension);
		if (topicUid != null) appIntent.putExtra("topicUid", topicUid);
		if (feedUid != null) appIntent.putExtra("subUid", feedUid);
		if (tagUid != null) appIntent.putExtra("tagUid", tagUid);
		appIntent.putExtra("force_recreate", true);
		appIntent.putExtra("startup_sync", true);
		appIntent.setData(widgetUri);
		// A tap on the title opens the home screen on the widget's topic, tag or feed, with
		// force_recreate and startup_sync set.
		PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.widget_channel, pendingIntent);

		// SYNCING
		// Refresh button broadcasts a sync request to this provider
		Intent syncIntent = new Intent(c, WidgetLargeProvider.class);
		syncIntent.setData(widgetUri);
		// The refresh button broadcasts to this same provider. onReceive then starts a sync with
		// the stored extension and tag.
		syncIntent.setAction(ACTION_WIDGET_SYNC);
		syncIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		pendingIntent = PendingIntent.getBroadcast(c, 0, syncIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.refresh, pendingIntent);

		// Settings
		Intent settingsIntent = new Intent(c, WidgetLargeConfigure.class);
		// The settings button reopens WidgetLargeConfigure with this widget's extension, type and
		// tag. FLAG_ACTIVITY_MULTIPLE_TASK lets it open in its own task.
		settingsIntent.setData(widgetUri);
		settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		settingsIntent.putExtra("app_widget_extension", extension);
		settingsIntent.putExtra("app_widget_type", WidgetService.WIDGET_TYPE_LARGE);
		settingsIntent.putExtra("app_widget_tag", tag);
		settingsIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		pendingIntent = PendingIntent.getActivity(c, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.settings, pendingIntent);

		return views;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			

			Context c = context.getApplicationContext();
			
			WidgetPreferences preferences = getPreferences(c);

			// The id falls back to INVALID_APPWIDGET_ID when the extra is absent. Only the
			// single-widget update and sync branches read this value.
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			String prefTag = null;

			String action = intent.getAction();
			// Unlike the next branch, no widget id is put on this service request.
			if (action.equals("com.lorvivio.android.newsplus.action.WIDGET_UPDATE")) {
				// update all widget
				Intent i = new Intent(c, WidgetService.class);
				i.putExtra("app_widget_type", WidgetService.WIDGET_TYPE_LARGE);
				i.setAction("com.lorvivio.android.newsplus.action.WIDGET_UPDATE");
				c.startService(i);
			} else if (action.equals(ACTION_WIDGET_LARGE_UPDATE)) {
				// update this appWidget 
				Intent i = new Intent(c, WidgetService.class);
				i.putExtra("app_widget_type", WidgetService.WIDGET_TYPE_LARGE);
				i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
				i.setAction("com.lorvivio.android.newsplus.action.WIDGET_UPDATE");
				c.startService(i);
			} else if (action.equals(ACTION_WIDGET_SYNC)) {
				// sync service
				prefTag = preferences.getTag(appWidgetId);
				AppHelper.startSyncFromWidget(c, preferences.getExtension(appWidgetId), prefTag);
			} else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
				// A deletion is handled here with the single id from the extras, and onDeleted
				// then clears that widget's stored settings.
				final int deletedWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				if (deletedWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					this.onDeleted(c, new int[] { deletedWidgetId });
				}
			} else if (TextUtils.equals(action, "com.lorvivio.android.newsplus.action.WIDGET_ITEM_CLICK")) {

				this.onItemClick(c, intent);

			} else {
				// Any other action, including the standard widget update broadcast, goes to
				// AppWidgetProvider, which dispatches it to callbacks such as onUpdate.
				super.onReceive(context, intent);
			}
			
		} catch (Throwable t) {
			// Any exception or error thrown while handling a broadcast is printed and dropped, so
			// the receiver itself does not crash.
			t.printStackTrace();
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Each removed widget's settings are cleared before the base class is notified.
		WidgetPreferences preferences = getPreferences(context);
		for (int wId : appWidgetIds) {
			preferences.clear(wId);
		}
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * The arrays collected in result are copied into one flat array. With a single component this
	 * is a copy of this provider's ids, and it is empty when no large widget is placed.
	 */
	public static int[] getAllWidgetIds(Context c) {
		AppWidgetManager awm = AppWidgetManager.getInstance(c);

		List<int[]> result = new ArrayList<int[]>();
		ComponentName cn = new ComponentName(c, WidgetLargeProvider.class);
		result.add(awm.getAppWidgetIds(cn));
		
		int len = 0;
		for (int[] r : result) len += r.length;
		int[] res = new int[len];
		int i = 0;
		for (int[] r : result) {
			for (int w : r) {
				res[i++] = w;
			}
		}

		return res;
	}

	private void onItemClick(Context c, Intent intent) {

		// Open the clicked item
		int cursorPosition = intent.getIntExtra("cursorPosition", -1);
		// A missing cursorPosition defaults to -1, which marks a broadcast without a row, and such
		// a broadcast is ignored.
		if (cursorPosition != -1) {
			int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

			Uri widgetUri = Uri.withAppendedPath(Uri.parse("newsplus://widget/id/"), String.valueOf(appWidgetId));
			final String extension = getPreferences(c).getExtension(appWidgetId);
			final String tag = getPreferences(c).getTag(appWidgetId);
			boolean unreadOnly = getPreferences(c).getUnreadOnly(appWidgetId);

			// Split the tag into a topic, tag/folder or feed uid
			String feedUid = null;
			String tagUid = null;
			String topicUid = null;
			if (tag != null && tag.startsWith("_topic/")) {
				topicUid = tag.replaceFirst("_topic/", "");
			} else if (tag != null && (tag.startsWith("_tag/") || tag.startsWith("_folder/"))) {
				tagUid = tag.replaceFirst("_tag/", "").replaceFirst("_folder/", "");
			} else if (tag != null && tag.startsWith("_feed/")) {
				feedUid = tag.replaceFirst("_feed/", "");
			}


			// Widgets without an extension open NewsItemActivity, and widgets with an extension
			// open ItemActivity.
			Intent appIntent = new Intent(c, extension == null ? NewsItemActivity.class : ItemActivity.class);
			
			appIntent.setData(widgetUri);
			appIntent.putExtra("extension", extension);
			if (topicUid != null) appIntent.putExtra("topicUid", topicUid);
			if (feedUid != null) appIntent.putExtra("subUid", feedUid);
			if (tagUid != null) appIntent.putExtra("tagUid", tagUid);
			
			// An itemId of 0, the default when the extra is absent, is not forwarded. Only a
			// positive id is passed on.
			long itemId = intent.getLongExtra("itemId", 0);
			if (itemId > 0) appIntent.putExtra("itemId", itemId);
			appIntent.putExtra("cursorPosition", cursorPosition);
			appIntent.putExtra("unreadOnly", unreadOnly);
			
			appIntent.putExtra("force_recreate", true);
			// FLAG_ACTIVITY_NEW_TASK is required because c is the application context and not an
			// activity.
			appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			c.startActivity(appIntent);
			
		}
	}

}
