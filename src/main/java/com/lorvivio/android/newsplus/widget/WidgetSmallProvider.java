/*
 * Runs a small home-screen ticker widget that shows one news item at a time from a cached list of
 * item ids, with previous, next, sync, home and settings buttons. onUpdate and size changes call
 * init, which drops the cached ids and rebuilds through doBuildUpdate and updateAppWidget. Button
 * taps come back as broadcasts to onReceive, which moves the stored position in the widget
 * preferences and rebuilds. The static mItemIdMap and the lazily created preferences object are
 * shared by every widget of this provider in the process. When auto-scroll is on, each rebuild
 * arms a one-shot alarm that sends the next or first action back, so scrolling continues from one
 * rebuild to the next.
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
import com.lorvivio.android.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class WidgetSmallProvider extends AppWidgetProvider {
    /**
     * Height threshold in dp for the layout choice: a reported minimum height of 110 selects the
     * one-row layout, while 120 or more selects the two-row layout.
     */
    public static final int                 MAX_HEIGHT_VIEW_1_ROW   = 120;

    /**
     * Private actions that the widget's own PendingIntents broadcast back to this provider;
     * onReceive handles each one and passes any other action to the base class.
     */
    public static final String              ACTION_WIDGET_FIRST     = "com.lorvivio.android.newsplus.action.ACTION_WIDGET_FIRST";
    public static final String              ACTION_WIDGET_LAST      = "com.lorvivio.android.newsplus.action.ACTION_WIDGET_LAST";
    public static final String              ACTION_WIDGET_NEXT      = "com.lorvivio.android.newsplus.action.ACTION_WIDGET_NEXT";
    public static final String              ACTION_WIDGET_PREV      = "com.lorvivio.android.newsplus.action.ACTION_WIDGET_PREV";
    public static final String              ACTION_WIDGET_SYNC      = "com.lorvivio.android.newsplus.action.ACTION_WIDGET_SYNC";

    /**
     * Item id lists cached per widget id, indexed by the position stored in the preferences.
     * Entries are filled by updateAppWidget and by the LAST action, and init removes them.
     */
    public static SparseArray<long[]>       mItemIdMap              = new SparseArray<long[]>();
    public static WidgetPreferences         mPreferences            = null;

    /**
     * Created on the first call with whatever context is passed then, and reused for every later
     * call and every widget.
     */
    public static WidgetPreferences getPreferences(Context context) {
        if (mPreferences == null) {
            mPreferences = new WidgetPreferences(context);
        }
        return mPreferences;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget is rebuilt from scratch, so its id list is reloaded rather than taken from
        // the cache.
        for (int wId : appWidgetIds) {
            init(context.getApplicationContext(), wId);
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // A resize can cross MAX_HEIGHT_VIEW_1_ROW, so the widget is rebuilt to pick the matching
        // layout and reload its items.
        init(context.getApplicationContext(), appWidgetId);
    }

    public static void init(Context c, int widgetId) {
        // Removing the cached list makes updateAppWidget reload the ids even though update is
        // passed as false.
        mItemIdMap.remove(widgetId);
        doBuildUpdate(c, widgetId, false);
    }

    public static void doBuildUpdate(Context c, int widgetId, boolean update) {
        // Nothing is pushed to the widget when no tag is stored for its id.
        String tag = getPreferences(c).getTag(widgetId);
        if (tag != null) {
            RemoteViews view = updateAppWidget(c, widgetId, update);
            AppWidgetManager manager = AppWidgetManager.getInstance(c);
            manager.updateAppWidget(widgetId, view);
        }
    }

    /**
     * Builds the complete RemoteViews for one widget: layout, background, item text, thumbnail,
     * button intents and the auto-scroll alarm. Passing update as true forces the id list to be
     * reloaded. The method returns null when the item at the stored position cannot be loaded.
     */
    public static RemoteViews updateAppWidget(final Context c, final int widgetId, boolean update) {
        AppWidgetManager manager = AppWidgetManager.getInstance(c);

        boolean currentlyOneRow = true;
        // Size options exist only from Jelly Bean on, so older devices always get the one-row
        // layout.
        if (AndroidUtils.isJellyBean()) {
            Bundle options = manager.getAppWidgetOptions(widgetId);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
            currentlyOneRow = minHeight < MAX_HEIGHT_VIEW_1_ROW;
        }

        final RemoteViews views = new RemoteViews(c.getPackageName(), currentlyOneRow ? R.layout.widget_ticker_small : R.layout.widget_ticker_small_2row);

        // Android 2.2+ background, set color
        if (AndroidUtils.isFroyo()) {
            // The stored colour and opacity are combined by WidgetUtils into the single colour set
            // on the root view.
            int backgroundOpacity = getPreferences(c).getBackgroundOpacity(widgetId);
            views.setInt(R.id.widget, "setBackgroundColor", WidgetUtils.getBackgroundColor(getPreferences(c).getBackgroundColor(widgetId), backgroundOpacity));
        }

        final String extension = getPreferences(c).getExtension(widgetId);
        final String tag = getPreferences(c).getTag(widgetId);
        final boolean unreadOnly = getPreferences(c).getUnreadOnly(widgetId);

        long[] ids = null;
        try {
            // The list is reloaded when the cache has no entry, when the entry is empty, or when
            // update is true. If loading throws, the error is only printed, and ids stays null or
            // keeps the old cached list.
            ids = mItemIdMap.get(widgetId);

            if (ids == null || ids.length == 0 || update) {
                if (extension == null) {
                    ids = NewsManager.getItemIdsBy(c, tag, getPreferences(c).getItemLimit(widgetId), unreadOnly);
                } else {
                    ids = ReaderVar.getSharedReaderManager(c, extension).getItemIdsBy(tag, getPreferences(c).getItemLimit(widgetId), unreadOnly);
                }
                mItemIdMap.put(widgetId, ids);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        String subUid = null;
        String topicUid = null;
        String tagUid = null;
        // The tag prefix decides which extra the intents carry. For example "_topic/abc" gives
        // topicUid "abc", "_folder/x" gives tagUid "x", and "_feed/y" gives subUid "y". Other tags
        // set none of the three.
        if (tag != null && tag.startsWith("_topic/")) {
            topicUid = tag.replaceFirst("_topic/", "");
        } else if (tag != null && (tag.startsWith("_tag/") || tag.startsWith("_folder/"))) {
            tagUid = tag.replaceFirst("_tag/", "").replaceFirst("_folder/", "");
        } else if (tag != null && tag.startsWith("_feed/")) {
            subUid = tag.replaceFirst("_feed/", "");
        }

        int cursorPosition = getPreferences(c).getPosition(widgetId);
        String subTitle = getPreferences(c).getTitle(widgetId);
        int showThumbnail = getPreferences(c).getShowThumbnail(widgetId);
        boolean allowNetworkDownloads = true;
        final int connectionType = AndroidUtils.getConnectionType(c);
        // The flag starts true. It is cleared when thumbnails are 0, there is no connection, or
        // thumbnails are 2 and the connection is not wifi. The runnable below passes its
        // negation to the image loader.
        if (showThumbnail == 0 || connectionType == AndroidUtils.CONNECTION_NONE || (showThumbnail == 2 && connectionType != AndroidUtils.CONNECTION_WIFI)) {
            allowNetworkDownloads = false;
        }

        // on tablet use activity
        Class<?> homeActivityClass = HomeActivity.class;
        // Tablets that are not forced to the phone UI open the tablet home activity from the
        // widget.
        if (ThemeManager.useTabletInterface(c, Prefs.usePhoneUI(c))) {
            homeActivityClass = HomeTabletActivity.class;
        }

        // Gives each widget its own data URI. PendingIntents are compared by action and data, not
        // by extras, so widgets that all use request code 0 would otherwise share and overwrite
        // one another's intents.
        Uri appWidgetUri = Uri.withAppendedPath(Uri.parse("newsplus://widget/id/"), String.valueOf(widgetId));

        // The image stays hidden until the asynchronous load below succeeds.
        views.setViewVisibility(R.id.image, View.GONE);
        // Empty state: the title shows the no-items text, and tapping the body opens the home
        // screen with startup_sync set.
        if ((ids == null ? 0 : ids.length) == 0) {
            views.setTextViewText(R.id.channel, subTitle);
            views.setTextViewText(R.id.title, c.getText(R.string.widget_no_items));

            Intent intent = new Intent(c, homeActivityClass);
            intent.setData(appWidgetUri);
            intent.putExtra("extension", extension);
            if (topicUid != null) {
                intent.putExtra("topicUid", topicUid);
            }
            if (subUid != null) {
                intent.putExtra("subUid", subUid);
            }
            if (tagUid != null) {
                intent.putExtra("tagUid", tagUid);
            }
            intent.putExtra("force_recreate", true);
            intent.putExtra("startup_sync", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            PendingIntent pending = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.main, pending);

            // The arrows are made invisible, so they keep their space, while the position counter
            // is removed from the layout.
            views.setViewVisibility(R.id.next, View.INVISIBLE);
            views.setViewVisibility(R.id.previous, View.INVISIBLE);
            views.setViewVisibility(R.id.position, View.GONE);

            views.setViewVisibility(R.id.title, View.VISIBLE);
            views.setViewVisibility(R.id.image, View.GONE);
        }
        // start reading
        else {
            int count = (ids == null ? 0 : ids.length);
            // Only the upper bound is clamped here. For example, a stored position of 7 with 5 ids
            // becomes 4 and is saved. The lower bound is kept by the previous button, which sends
            // LAST rather than PREV at position 0.
            if (cursorPosition + 1 > count) {
                cursorPosition = count - 1;
                getPreferences(c).setPosition(widgetId, cursorPosition);
            }

            // A failed lookup makes the whole method return null instead of a half-filled view.
            final Item item = getItem(c, extension, ids[cursorPosition]);
            if (item == null) {
                return null;
            }

            views.setTextViewText(R.id.title, Html.fromHtml(item.title));
            // updatedTime is in seconds. The long literal keeps the multiplication by 1000 in long
            // arithmetic.
            views.setTextViewText(R.id.channel, subTitle + " / " + Utils.formatTimeAgo(c, item.updatedTime * 1000L));
            // Shown as one-based, so index 2 of 10 items reads "3/10".
            views.setTextViewText(R.id.position, (cursorPosition + 1) + "/" + count);
            views.setViewVisibility(R.id.position, View.VISIBLE);

            // Title line limit by layout: 2 for one row, 5 for two rows.
            views.setInt(R.id.title, "setMaxLines", currentlyOneRow ? 2 : 5);
            if (showThumbnail != 0 && item.hasImage()) {
                views.setViewVisibility(R.id.title, View.VISIBLE);
                WidgetUtils.setTextSize(views, R.id.title, currentlyOneRow ? 16 : 18);

                views.setViewVisibility(R.id.image, View.GONE);

                // The image load is posted to the main looper, so this method returns the views
                // without a bitmap. The listener later sets the bitmap on the same RemoteViews
                // object and pushes it again, but only if the widget's stored position still
                // equals the captured one.
                Handler handler = new Handler(Looper.getMainLooper());
                final boolean allowLoad = allowNetworkDownloads;
                final int position = cursorPosition;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // check if has downloaded the image
                        ImageSize targetSize = new ImageSize(200, 200);
                        // The loader is a shared singleton, so this setting also applies to any
                        // other load made through it afterwards.
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        imageLoader.denyNetworkDownloads(!allowLoad);
                        // The visual image is preferred, and the thumbnail is the fallback when it
                        // is null.
                        String uri = item.getVisualImage();
                        if (uri == null) {
                            uri = item.getThumbnail();
                        }
                        imageLoader.loadImage(uri, targetSize, null, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
                                // Bitmaps 50 px wide or narrower are ignored and the image stays
                                // hidden. A widget moved on to another item meanwhile keeps its
                                // views.
                                if (loadedBitmap != null && loadedBitmap.getWidth() > 50 && getPreferences(c).getPosition(widgetId) == position) {
                                    views.setImageViewBitmap(R.id.image, loadedBitmap);
                                    views.setViewVisibility(R.id.image, View.VISIBLE);

                                    // Tell the AppWidgetManager to perform an update on the current app widget
                                    AppWidgetManager manager = AppWidgetManager.getInstance(c);
                                    manager.updateAppWidget(widgetId, views);
                                }
                            }
                        });
                    }
                });
            }

            // The scroll speed is in seconds. For example, 5 arms an alarm 5000 ms ahead.
            // ELAPSED_REALTIME does not wake the device, and setting an alarm with an equal
            // PendingIntent replaces the pending one.
            int scrollSpeed = getPreferences(c).getScrollSpeed(widgetId);
            if (scrollSpeed > 0) {
                Intent intent = new Intent(c, WidgetSmallProvider.class);
                intent.setData(appWidgetUri);
                // On the last item the alarm sends FIRST, so auto-scroll wraps around to the
                // start.
                if (count > cursorPosition + 1) {
                    intent.setAction(ACTION_WIDGET_NEXT);
                } else {
                    intent.setAction(ACTION_WIDGET_FIRST);
                }
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                PendingIntent pi = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
                am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + scrollSpeed * 1000, pi);
            }

            // previous
            Intent intent = new Intent(c, WidgetSmallProvider.class);
            intent.setData(appWidgetUri);
            // On the first item the previous button sends LAST, which onReceive turns into the
            // last index of the id list.
            if (cursorPosition - 1 >= 0) {
                intent.setAction(ACTION_WIDGET_PREV);
            } else {
                intent.setAction(ACTION_WIDGET_LAST);
            }
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            PendingIntent pi = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.previous, pi);
            // With a single item both arrows are hidden, though they keep their space.
            views.setViewVisibility(R.id.previous, count > 1 ? View.VISIBLE : View.INVISIBLE);

            // next
            intent = new Intent(c, WidgetSmallProvider.class);
            intent.setData(appWidgetUri);
            if (cursorPosition + 1 < count) {
                intent.setAction(ACTION_WIDGET_NEXT);
            } else {
                intent.setAction(ACTION_WIDGET_FIRST);
            }
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            pi = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.next, pi);
            views.setViewVisibility(R.id.next, count > 1 ? View.VISIBLE : View.INVISIBLE);

            // item
            final Intent itemIntent = new Intent(c, extension == null ? NewsItemActivity.class : ItemActivity.class);
            itemIntent.setData(appWidgetUri);
            itemIntent.putExtra("extension", extension);
            if (topicUid != null) {
                itemIntent.putExtra("topicUid", topicUid);
            }
            if (subUid != null) {
                itemIntent.putExtra("subUid", subUid);
            }
            if (tagUid != null) {
                itemIntent.putExtra("tagUid", tagUid);
            }
            // The item id, position and unread filter are passed so that the activity can show the
            // same item within the same list.
            itemIntent.putExtra("itemId", item.id);
            itemIntent.putExtra("cursorPosition", cursorPosition);
            itemIntent.putExtra("unreadOnly", unreadOnly);
            itemIntent.putExtra("force_recreate", true);
            itemIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            pi = PendingIntent.getActivity(c, 0, itemIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.main, pi);
        }

        // home
        Intent intent = new Intent(c, homeActivityClass);
        intent.setData(appWidgetUri);
        intent.putExtra("extension", extension);
        if (topicUid != null) {
            intent.putExtra("topicUid", topicUid);
        }
        if (subUid != null) {
            intent.putExtra("subUid", subUid);
        }
        if (tagUid != null) {
            intent.putExtra("tagUid", tagUid);
        }
        intent.putExtra("force_recreate", true);
        intent.putExtra("startup_sync", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        PendingIntent pi = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.channel, pi);

        // sync button
        intent = new Intent(c, WidgetSmallProvider.class);
        intent.setData(appWidgetUri);
        intent.setAction(ACTION_WIDGET_SYNC);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        pi = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.refresh, pi);

        // configure button
        intent = new Intent(c, WidgetSmallConfigure.class);
        intent.setData(appWidgetUri);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("app_widget_extension", extension);
        // The same type value is sent to WidgetService in onReceive.
        intent.putExtra("app_widget_type", WidgetService.WIDGET_TYPE_SMALL);
        intent.putExtra("app_widget_tag", tag);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        pi = PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.settings, pi);

        return views;
    }

    /**
     * Loads one item as the reader Item type. For the built-in news source, the news item's fields
     * are copied into a new Item, with publishedTime used as updatedTime. Reader extensions return
     * their own Item directly.
     */
    public static Item getItem(Context c, String extension, long itemId) {
        Item item = null;

        if (extension == null) {
            com.lorvivio.android.newsplus.news.provider.Item oldItem = com.lorvivio.android.newsplus.news.provider.Item.getItemById(c, itemId, false);
            item = new Item();
            item.id = oldItem.id;
            item.uid = oldItem.uid;
            item.title = oldItem.title;
            item.content = oldItem.content;
            item.image = oldItem.image;
            item.updatedTime = oldItem.publishedTime;
        } else {
            item = ReaderVar.getSharedReaderManager(c, extension).getItemById(itemId, false);
        }

        return item;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every branch runs inside this try, so any failure is printed and the broadcast ends
        // without rethrowing.
        try {
            Context c = context.getApplicationContext();
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            String action = intent.getAction();

            if (action.equals("com.lorvivio.android.newsplus.action.WIDGET_UPDATE")) {
                // The general update broadcast is handed to WidgetService, tagged with the
                // small-widget type.
                Intent it = new Intent(c, WidgetService.class);
                it.putExtra("app_widget_type", WidgetService.WIDGET_TYPE_SMALL);
                it.setAction("com.lorvivio.android.newsplus.action.WIDGET_UPDATE");
                c.startService(it);
            }

            else if (    (!action.equals(ACTION_WIDGET_SYNC))
                      && (!action.equals(ACTION_WIDGET_NEXT))
                      && (!action.equals(ACTION_WIDGET_PREV))
                      && (!action.equals(ACTION_WIDGET_LAST))
                      && (!action.equals(ACTION_WIDGET_FIRST)))
            {
                // Standard widget broadcasts go to the base class, which dispatches them to
                // onUpdate, onDeleted and the other callbacks.
                super.onReceive(context, intent);
            }

            else if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                // The widget's own actions are ignored when they arrive without a widget id.
                return;
            }

            else {
                WidgetPreferences p = getPreferences(c);
                String extension = p.getExtension(widgetId);
                int cursorPosition = p.getPosition(widgetId);

                if (action.equals(ACTION_WIDGET_SYNC)) {
                    AppHelper.startSyncFromWidget(c, p.getExtension(widgetId), p.getTag(widgetId));
                }

                else if (action.equals(ACTION_WIDGET_NEXT)) {
                    // The position is incremented with no bound check. The next button sends NEXT
                    // only when another item exists, and the clamp in updateAppWidget handles any
                    // overshoot.
                    p.setPosition(widgetId, ++cursorPosition);
                    doBuildUpdate(c, widgetId, false);
                }

                else if (action.equals(ACTION_WIDGET_PREV)) {
                    // PREV is only wired when the position is above zero, so the decrement does
                    // not normally go negative.
                    p.setPosition(widgetId, --cursorPosition);
                    doBuildUpdate(c, widgetId, false);
                }

                else if (action.equals(ACTION_WIDGET_LAST)) {
                    // LAST needs the list length, so the ids are loaded and cached when missing.
                    // For example, 12 ids set the position to 11.
                    long[] ids = mItemIdMap.get(widgetId);
                    if (ids == null) {
                        ids = extension == null ? NewsManager.getItemIdsBy(c, p.getTag(widgetId), p.getItemLimit(widgetId), p.getUnreadOnly(widgetId))
                                : ReaderVar.getSharedReaderManager(c, extension).getItemIdsBy(p.getTag(widgetId), p.getItemLimit(widgetId), p.getUnreadOnly(widgetId));
                        mItemIdMap.put(widgetId, ids);
                    }

                    p.setPosition(widgetId, ids.length - 1);
                    doBuildUpdate(c, widgetId, false);
                }

                else if (action.equals(ACTION_WIDGET_FIRST)) {
                    // FIRST resets the position to zero and reuses the cached list.
                    p.setPosition(widgetId, 0);
                    doBuildUpdate(c, widgetId, false);
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Clears the stored settings of every deleted widget before the base class handles the
        // deletion.
        WidgetPreferences p = getPreferences(context);
        for (int appWidgetId : appWidgetIds) {
            p.clear(appWidgetId);
        }

        super.onDeleted(context, appWidgetIds);
    }
}
