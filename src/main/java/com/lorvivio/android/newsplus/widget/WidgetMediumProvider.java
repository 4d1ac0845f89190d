/*
 * Drives a home-screen ticker widget that shows one item at a time out of a list of item ids
 * cached per widget id in a static map, with the shown index stored as a position in
 * WidgetPreferences. System updates and resizes go through init, which drops the cached ids and
 * rebuilds the widget. Broadcasts built by this class (sync, next, previous, first, last) come
 * back to onReceive, which changes the stored position and rebuilds through doBuildUpdate.
 * updateAppWidget loads ids from NewsManager when no extension is set, or from the extension's
 * shared reader manager otherwise, then fills RemoteViews, arms an alarm for auto-scroll and wires
 * every button to a pending intent. A thumbnail is loaded later on the main looper and pushed as a
 * second update once the bitmap arrives.
 */
package com.lorvivio.android.newsplus.widget;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.news.provider.NewsManager;
import com.lorvivio.android.newsplus.news.ui.NewsItemActivity;
import com.lorvivio.android.newsplus.reader.provider.Item;
import com.lorvivio.android.newsplus.reader.ui.ItemActivity;
import com.lorvivio.android.newsplus.ui.HomeActivity;
import com.lorvivio.android.newsplus.ui.HomeTabletActivity;
import com.lorvivio.android.reader.ThemeManager;
import com.lorvivio.android.reader.widget.WidgetUtils;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.HtmlUtils;
import com.lorvivio.android.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class WidgetMediumProvider extends AppWidgetProvider {

	/**
	 * Item ids per widget id, shared by all widgets in the process; the stored position is an
	 * index into this array. init removes an entry, and updateAppWidget refills it when it is
	 * missing, empty or an update is forced.
	 */
	public static SparseArray<long[]> mItemIdMap = new SparseArray<long[]>();

	/**
	 * Built lazily by getPreferences from the context of the first call; contexts passed in later
	 * calls are ignored.
	 */
	public static WidgetPreferences mPreferences = null;

	/**
	 * Actions carried by the broadcast pending intents this class builds, which onReceive then
	 * dispatches.
	 */
	public static final String ACTION_WIDGET_SYNC = "com.lorvivio.android.newsplus.action.ACTION_WIDGET_SYNC";
	public static final String ACTION_WIDGET_NEXT = "com.lorvivio.android.newsplus.action.ACTION_WIDGET_NEXT";
	public static final String ACTION_WIDGET_PREV = "com.lorvivio.android.newsplus.action.ACTION_WIDGET_PREV";
	public static final String ACTION_WIDGET_LAST = "com.lorvivio.android.newsplus.action.ACTION_WIDGET_LAST";
	public static final String ACTION_WIDGET_FIRST = "com.lorvivio.android.newsplus.action.ACTION_WIDGET_FIRST";

	/**
	 * A minimum widget height below this, in dp, switches the layout to its one-row sizes.
	 */
	public static final int MAX_HEIGHT_VIEW_1_ROW = 120; //dp

	public static WidgetPreferences getPreferences(Context c) {
		if (mPreferences == null) mPreferences = new WidgetPreferences(c);
		return mPreferences;
	}

	@Override
	public void onUpdate(Context c, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Each widget is rebuilt with the application context, and its cached ids are dropped
		// first.
		for (int wId : appWidgetIds) {
			init(c.getApplicationContext(), wId);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
		// A resize changes the minimum height, which sets the one-row flag and the summary line
		// count, so the widget is rebuilt.
		init(context.getApplicationContext(), appWidgetId);
	}

	public static void init(Context c, int widgetId) {
		// Removing the cached ids makes updateAppWidget fetch them again instead of reusing a
		// stale list.
		mItemIdMap.remove(widgetId);
		doBuildUpdate(c, widgetId, false);
	}

	public static void doBuildUpdate(Context c, int widgetId, boolean update) {
		String tag = getPreferences(c).getTag(widgetId);
		// A widget with no stored tag gets no update. Passing true for update forces the id list
		// to be fetched again even when it is cached.
		if (tag != null) {
			final RemoteViews views = updateAppWidget(c, widgetId, update);

			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);

			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}

	/**
	 * Returns the complete RemoteViews for one widget, or null when the id list could not be
	 * loaded or the item at the stored position was not found.
	 */
	public static RemoteViews updateAppWidget(final Context c, int widgetId, boolean update) {
		RemoteViews views = new RemoteViews(c.getPackageName(), R.layout.widget_ticker_medium);

		// The background colour is mixed with the stored opacity only where AndroidUtils.isFroyo
		// holds; otherwise the layout's own background stays.
		if (AndroidUtils.isFroyo()) {
			int opacity = getPreferences(c).getBackgroundOpacity(widgetId);

			views.setInt(R.id.widget, "setBackgroundColor", WidgetUtils.getBackgroundColor(getPreferences(c).getBackgroundColor(widgetId), opacity));
		}
		views.setImageViewResource(R.id.icon, R.drawable.widget_icon);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);
		boolean is1Row = false;
		int row = 2;
		// Example: a minHeight of 110 dp gives is1Row true (110 < 120) and row 110/80+1 = 2; 250
		// dp gives is1Row false and row 3+1 = 4. Where isJellyBean is false, the defaults of two
		// rows and not one-row are kept.
		if (AndroidUtils.isJellyBean()) {
			Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
			int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT); //dp

			is1Row = (minHeight < MAX_HEIGHT_VIEW_1_ROW);
			row = (minHeight / 80) + 1;
		}

		final String extension = getPreferences(c).getExtension(widgetId);
		String tag = getPreferences(c).getTag(widgetId);
		boolean unreadOnly = getPreferences(c).getUnreadOnly(widgetId);

		long[] items = null;
		try {
			items = mItemIdMap.get(widgetId);
			// Reusing the cached list keeps position indices stable while the user steps through
			// it; a fresh query could reorder or drop items.
			if (items == null || items.length == 0 || update) {
				if (extension == null) {
					items = NewsManager.getItemIdsBy(c, tag, getPreferences(c).getItemLimit(widgetId), unreadOnly);
				} else {
					items = ReaderVar.getSharedReaderManager(c, extension).getItemIdsBy(tag, getPreferences(c).getItemLimit(widgetId), unreadOnly);
				}

				mItemIdMap.put(widgetId, items);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

		if (items == null) {
			views = null; // should repair widget here
		} else {
			String topicUid = null;
			String subUid = null;
			String tagUid = null;

			// Example: "_topic/abc" gives topicUid "abc", "_folder/x" gives tagUid "x", and
			// "_feed/f1" gives subUid "f1". Both prefixes are stripped in the tag branch, so
			// "_tag/_folder/x" also gives "x".
			if (tag != null && tag.startsWith("_topic/")) {
				topicUid = tag.replaceFirst("_topic/", "");
			} else if (tag != null && (tag.startsWith("_tag/") || tag.startsWith("_folder/"))) {
				tagUid = tag.replaceFirst("_tag/", "");
				tagUid = tagUid.replaceFirst("_folder/", "");
			} else if (tag != null && tag.startsWith("_feed/")) {
				subUid = tag.replaceFirst("_feed/", "");
			}

			int position = getPreferences(c).getPosition(widgetId);
			String channel = getPreferences(c).getTitle(widgetId);
			int showThumbnail = getPreferences(c).getShowThumbnail(widgetId);
			boolean showSummary = getPreferences(c).isShowSummary(widgetId);

			int cType = AndroidUtils.getConnectionType(c);
			// true when thumbnails may be downloaded over the current connection
			boolean allowNetworkLoad = false;
			// With showThumbnail 2, loading is only allowed on wifi. A showThumbnail of 0 or no
			// connection always turns it off.
			if (showThumbnail != 0 && cType != AndroidUtils.CONNECTION_NONE && !(showThumbnail == 2 && cType != AndroidUtils.CONNECTION_WIFI)) {
				allowNetworkLoad = true;
			}

			// The home screen class follows the tablet or phone interface choice, and the item
			// screen depends on whether the widget shows built-in news or an extension's items.
			Class<?> hcls = HomeActivity.class;
			if (ThemeManager.useTabletInterface(c, Prefs.usePhoneUI(c))) {
				hcls = HomeTabletActivity.class;
			}
			Class<?> icls = (extension == null) ? NewsItemActivity.class : ItemActivity.class;

			// config
			final Uri widgetUri = Uri.withAppendedPath(Uri.parse("newsplus://widget/id/"), String.valueOf(widgetId));

			views.setViewVisibility(R.id.image, View.GONE);

			int count = (items == null ? 0 : items.length);
			// no items
			if (count == 0) {
				// With no items, the widget shows a no-items message and a tap anywhere opens the
				// home screen with startup_sync set, while both arrows are hidden.
				views.setTextViewText(R.id.channel, channel);
				views.setTextViewText(R.id.title, c.getText(R.string.widget_no_items));

				// open main app
				Intent homeIntent = new Intent(c, hcls);
				// The per-widget data URI makes this intent distinct for each widget.
				// PendingIntents are matched on action, data and component, not extras, so without
				// it one widget's FLAG_UPDATE_CURRENT intent would overwrite another's extras
				// under the shared request code 0.
				homeIntent.setData(widgetUri);
				homeIntent.putExtra("extension", extension);
				if (topicUid != null) {
					homeIntent.putExtra("topicUid", topicUid);
				}
				if (subUid != null) {
					homeIntent.putExtra("subUid", subUid);
				}
				if (tagUid != null) {
					homeIntent.putExtra("tagUid", tagUid);
				}
				homeIntent.putExtra("force_recreate", true);
				homeIntent.putExtra("startup_sync", true);
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				views.setOnClickPendingIntent(R.id.main, pendingIntent);

				views.setViewVisibility(R.id.next, View.INVISIBLE);
				views.setViewVisibility(R.id.previous, View.INVISIBLE);
				views.setViewVisibility(R.id.title, View.VISIBLE);
				views.setViewVisibility(R.id.image, View.GONE);
				views.setViewVisibility(R.id.gradient, View.GONE);
				views.setViewVisibility(R.id.no_image, View.GONE);
			}
			// has items
			else {

				// clamp to the last item
				if (position + 1 > count) {
					// Example: with 3 items and a stored position of 5, position becomes 2 and is
					// saved, so the next step starts from the item actually shown.
					position = count - 1;
					getPreferences(c).setPosition(widgetId, position);
				}

				final Item item = getItem(c, extension, items[position]);
				// item not found
				if (item == null) {
					// The views are discarded and null is returned, so doBuildUpdate hands null to
					// AppWidgetManager.
					return null; // should repair widget here
				} else {
					// Example: position 0 on channel "News" reads "1 - News / " followed by the
					// age. updatedTime is multiplied by 1000 before formatting, so it is taken to
					// be in seconds.
					views.setTextViewText(R.id.channel, (position + 1) + " - " + channel + " / " + Utils.formatTimeAgo(c, item.updatedTime * 1000L));
					views.setInt(R.id.title, "setMaxLines", (is1Row) ? 1 : 2);
					views.setInt(R.id.title_no_image, "setMaxLines", (is1Row) ? 2 : 4);

					// In the image layout the image view stays hidden at first; the views are sent
					// without a bitmap, and the loader callback sends them again once one arrives.
					if (showThumbnail != 0 && item.hasImage()) {
						views.setViewVisibility(R.id.title, View.VISIBLE);

						WidgetUtils.setTextSize(views, R.id.title, (is1Row) ? 16 : 18);
						views.setTextViewText(R.id.title, Html.fromHtml(item.title));
						views.setViewVisibility(R.id.no_image, View.GONE);
						views.setViewVisibility(R.id.image, View.GONE);
						views.setViewVisibility(R.id.gradient, View.VISIBLE);

						// Locals are copied into finals so the anonymous classes can capture them.
						// The callback changes the same RemoteViews object that is returned from
						// this method.
						Handler mainHandler = new Handler(Looper.getMainLooper());
						final boolean allowNetworkLoadCopy = allowNetworkLoad;
						final RemoteViews viewsCopy = views;
						final int positionCopy = position;

						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								// The bitmap is requested at about 200 by 200 px, whatever the
								// widget's size.
								ImageSize targetSize = new ImageSize(200, 200);
								ImageLoader imageLoader = ImageLoader.getInstance();
								// The flag is inverted because allowNetworkLoadCopy is true when
								// downloads are allowed. The setting applies to the shared
								// ImageLoader instance, not only to this request.
								imageLoader.denyNetworkDownloads(!allowNetworkLoadCopy);

								// The visual image is preferred, and the thumbnail is the
								// fallback.
								String image = item.getVisualImage();
								if (image == null) {
									image = item.getThumbnail();
								}

								imageLoader.loadImage(image, targetSize, null, new SimpleImageLoadingListener() {
									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										// Bitmaps 50 px wide or narrower are ignored, and the
										// layout stays image-less. A widget moved on to another
										// item meanwhile keeps its views.
										if (loadedImage != null && loadedImage.getWidth() > 50 && getPreferences(c).getPosition(widgetId) == positionCopy) {
											viewsCopy.setImageViewBitmap(R.id.image, loadedImage);
											viewsCopy.setViewVisibility(R.id.image, View.VISIBLE);

											AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);
											appWidgetManager.updateAppWidget(widgetId, viewsCopy);
										}
									}
								});
							}
						});
					} else {
						views.setViewVisibility(R.id.image, View.GONE);
						views.setViewVisibility(R.id.gradient, View.GONE);
						views.setViewVisibility(R.id.title, View.GONE);
						views.setViewVisibility(R.id.no_image, View.VISIBLE);

						// Longer titles get smaller text: a 45-character title gives offsetSize 2,
						// so 14 sp in one-row mode and 20 sp otherwise.
						int offsetSize = item.title.length() / 20;
						WidgetUtils.setTextSize(views, R.id.title_no_image, (is1Row) ? 16 - offsetSize : 22 - offsetSize);
						views.setTextViewText(R.id.title_no_image, Html.fromHtml(item.title));

						// The summary shows only when the widget is taller than one row and the
						// summary preference is on.
						views.setViewVisibility(R.id.summary, (!is1Row && showSummary) ? View.VISIBLE : View.GONE);
						views.setTextViewText(R.id.summary, HtmlUtils.stripTags(item.content));
						// Example: row 4 allows (4-2)*4+2 = 10 summary lines; row 2 or less keeps
						// 2 lines.
						if (row > 2) {
							views.setInt(R.id.summary, "setMaxLines", ((row - 2) * 4) + 2);
						} else {
							views.setInt(R.id.summary, "setMaxLines", 2);
						}
					}

					// next
					int interval = getPreferences(c).getScrollSpeed(widgetId);
					// The scroll speed is in seconds, and 0 or less turns auto-scroll off. Each
					// alarm fires one broadcast (NEXT, or FIRST after the last item to wrap), and
					// every rebuild sets the next alarm, which keeps the ticker running.
					if (interval > 0) {
						Intent scrollIntent = new Intent(c, WidgetMediumProvider.class);
						scrollIntent.setData(widgetUri);
						if (count > position + 1) {
							scrollIntent.setAction(ACTION_WIDGET_NEXT);
						} else {
							scrollIntent.setAction(ACTION_WIDGET_FIRST);
						}
						scrollIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

						PendingIntent pi = PendingIntent.getBroadcast(c, 0, scrollIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						AlarmManager alarm = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
						// The pending intent has the same action, data and request code on every
						// rebuild, so AlarmManager.set replaces the pending alarm instead of
						// adding one. ELAPSED_REALTIME does not wake a sleeping device.
						alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval * 1000, pi);

					}

					// prev

					Intent stepIntent = new Intent(c, WidgetMediumProvider.class);
					stepIntent.setData(widgetUri);

					// Previous wraps around: at position 0 it sends LAST instead of PREV.
					if (position - 1 >= 0) {
						stepIntent.setAction(ACTION_WIDGET_PREV);
					} else {
						stepIntent.setAction(ACTION_WIDGET_LAST);
					}
					stepIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

					// This intent and the next one differ by action, which keeps them separate
					// PendingIntents even though data and request code match.
					PendingIntent stepPendingIntent = PendingIntent.getBroadcast(c, 0, stepIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.previous, stepPendingIntent);
					// Both arrows are hidden but still take space when only one item exists.
					views.setViewVisibility(R.id.previous, (count > 1) ? View.VISIBLE : View.INVISIBLE);

					// next

					stepIntent = new Intent(c, WidgetMediumProvider.class);
					stepIntent.setData(widgetUri);

					if (position + 1 < count) {
						stepIntent.setAction(ACTION_WIDGET_NEXT);
					} else {
						stepIntent.setAction(ACTION_WIDGET_FIRST);
					}
					stepIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

					stepPendingIntent = PendingIntent.getBroadcast(c, 0, stepIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.next, stepPendingIntent);
					views.setViewVisibility(R.id.next, (count > 1) ? View.VISIBLE : View.INVISIBLE);

					// open item
					Intent clickIntent = new Intent(c, icls);
					clickIntent.setData(widgetUri);
					clickIntent.putExtra("extension", extension);
					if (topicUid != null) {
						clickIntent.putExtra("topicUid", topicUid);
					}
					if (subUid != null) {
						clickIntent.putExtra("subUid", subUid);
					}
					if (tagUid != null) {
						clickIntent.putExtra("tagUid", tagUid);
					}
					clickIntent.putExtra("itemId", item.id);
					clickIntent.putExtra("cursorPosition", position);
					clickIntent.putExtra("unreadOnly", unreadOnly);
					clickIntent.putExtra("force_recreate", true);
					clickIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

					PendingIntent clickPendingIntent = PendingIntent.getActivity(c, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(R.id.main, clickPendingIntent);
				}
			}

			// buttons
			// open main app
			Intent homeIntent = new Intent(c, hcls);
			homeIntent.setData(widgetUri);
			homeIntent.putExtra("extension", extension);
			if (topicUid != null) {
				homeIntent.putExtra("topicUid", topicUid);
			}
			if (subUid != null) {
				homeIntent.putExtra("subUid", subUid);
			}
			if (tagUid != null) {
				homeIntent.putExtra("tagUid", tagUid);
			}
			homeIntent.putExtra("force_recreate", true);
			homeIntent.putExtra("startup_sync", true);
			homeIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(c, 0, homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.channel, pendingIntent);

			// sync
			Intent syncIntent = new Intent(c, WidgetMediumProvider.class);
			syncIntent.setData(widgetUri);
			syncIntent.setAction(ACTION_WIDGET_SYNC);
			syncIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

			PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(c, 0, syncIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.refresh, refreshPendingIntent);

			// configuration
			Intent configureIntent = new Intent(c, WidgetMediumConfigure.class);
			configureIntent.setData(widgetUri);
			configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			configureIntent.putExtra("app_widget_extension", extension);
			configureIntent.putExtra("app_widget_type", WidgetService.WIDGET_TYPE_MEDIUM);
			configureIntent.putExtra("app_widget_tag", tag);
			configureIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

			PendingIntent configurePendingIntent = PendingIntent.getActivity(c, 0, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.settings, configurePendingIntent);
		}

		return views;
	}

	/**
	 * Built-in news items are copied field by field into a reader Item, and publishedTime becomes
	 * updatedTime. Items from an extension come directly from its shared reader manager.
	 */
	public static Item getItem(Context c, String extension, long itemId) {
		Item item = null;

		if (extension == null) {
			com.lorvivio.android.newsplus.news.provider.Item newsItem = com.lorvivio.android.newsplus.news.provider.Item.getItemById(c, itemId, false);

			item = new Item();
			item.id = newsItem.id;
			item.uid = newsItem.uid;
			item.title = newsItem.title;
			item.content = newsItem.content;
			item.image = newsItem.image;
			item.updatedTime = newsItem.publishedTime;
		} else {
			item = ReaderVar.getSharedReaderManager(c, extension).getItemById(itemId, false);
		}
		return item;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Context c = context.getApplicationContext();
			// A missing extra yields INVALID_APPWIDGET_ID, so the branch below skips it.
			int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			String action = intent.getAction();

			// The general update action is passed to WidgetService, tagged with the medium widget
			// type.
			if (action.equals("com.lorvivio.android.newsplus.action.WIDGET_UPDATE")) {
				Intent serviceIntent = new Intent(c, WidgetService.class);
				serviceIntent.putExtra("app_widget_type", WidgetService.WIDGET_TYPE_MEDIUM);
				serviceIntent.setAction("com.lorvivio.android.newsplus.action.WIDGET_UPDATE");
				c.startService(serviceIntent);

			} else if (action.equals(ACTION_WIDGET_SYNC) || action.equals(ACTION_WIDGET_NEXT) || action.equals(ACTION_WIDGET_PREV) || action.equals(ACTION_WIDGET_LAST) || action.equals(ACTION_WIDGET_FIRST)) {
				if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					WidgetPreferences preferences = getPreferences(c);

					String extension = preferences.getExtension(widgetId);
					int position = preferences.getPosition(widgetId);
					if (action.equals(ACTION_WIDGET_SYNC)) {
						AppHelper.startSyncFromWidget(c, preferences.getExtension(widgetId), preferences.getTag(widgetId));

					} else if (action.equals(ACTION_WIDGET_NEXT)) {
						preferences.setPosition(widgetId, ++position);
						doBuildUpdate(c, widgetId, false);

					} else if (action.equals(ACTION_WIDGET_PREV)) {
						preferences.setPosition(widgetId, --position);
						doBuildUpdate(c, widgetId, false);

					} else if (action.equals(ACTION_WIDGET_LAST)) {
						// LAST needs the list length, so the ids are fetched and cached if no list
						// is held yet. Example: 8 ids set position 7.
						long[] items = mItemIdMap.get(widgetId);
						if (items == null) {
							items = extension == null ? NewsManager.getItemIdsBy(c, preferences.getTag(widgetId), preferences.getItemLimit(widgetId), preferences.getUnreadOnly(widgetId))
									: ReaderVar.getSharedReaderManager(c, extension).getItemIdsBy(preferences.getTag(widgetId), preferences.getItemLimit(widgetId), preferences.getUnreadOnly(widgetId));
							mItemIdMap.put(widgetId, items);
						}
						preferences.setPosition(widgetId, (items.length - 1));
						doBuildUpdate(c, widgetId, false);
					} else if (action.equals(ACTION_WIDGET_FIRST)) {
						preferences.setPosition(widgetId, 0);
						doBuildUpdate(c, widgetId, false);
					}
				}
			} else {
				// System widget broadcasts go to AppWidgetProvider, which dispatches them to
				// onUpdate, onAppWidgetOptionsChanged and onDeleted.
				super.onReceive(context, intent);
			}
		} catch (Throwable t) {
			// Any failure while handling a broadcast is printed and swallowed, so one bad intent
			// leaves the widget as it is.
			t.printStackTrace();
		}
	}

	@Override
	public void onDeleted(Context c, int[] appWidgetIds) {
		// Stored settings are cleared for each removed widget id.
		WidgetPreferences prefs = getPreferences(c);
		for (int appWidgetId : appWidgetIds) {
			prefs.clear(appWidgetId);
		}
		super.onDeleted(c, appWidgetIds);
	}


}
