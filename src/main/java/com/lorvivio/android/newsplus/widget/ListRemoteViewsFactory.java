/*
 * Supplies the rows of a list widget from a per-widget item cursor, read either from the news
 * provider or from a reader extension named in widget preferences. The widget host calls
 * onDataSetChanged to reread preferences and reopen the cursor, then getCount and getViewAt per
 * row, and onDestroy closes the cursor. getItem maps the current cursor row to one Item shape for
 * either source. Thumbnails come from the image loader's disc cache; when one is missing, a load
 * is posted to the main thread and completing it broadcasts an update for this widget.
 */
package com.lorvivio.android.newsplus.widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.news.provider.NewsManager;
import com.lorvivio.android.newsplus.reader.provider.Item;
import com.lorvivio.android.reader.widget.WidgetUtils;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.net.URL;

class ListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	/**
	 * Taken from the creating intent, or INVALID_APPWIDGET_ID when the extra is absent; it keys
	 * every preference lookup.
	 */
	private final int			 mAppWidgetId;

	private final Context mContext;

	private String		    	mUid;
	/**
	 * Created once, from whichever Context first reaches getPreferences, and shared by every
	 * factory.
	 */
	public static WidgetPreferences preferences = null;
	/**
	 * Null selects the news provider; otherwise it names the reader extension. This choice
	 * switches both the query in onDataSetChanged and the mapping in getItem.
	 */
	private String			    mExtension;
	private Cursor 		        mCursor;
	private int		        	mTextSize;
	/**
	 * 0 hides thumbnails, 2 allows downloads only on Wi-Fi, and other nonzero values allow any
	 * connection.
	 */
	private int		        	mShowThumbnail;
	private boolean 	        mAllowNetworkLoad;
	private Item mItem;

	public ListRemoteViewsFactory(Context context, Intent intent)
	{
		mContext = context;
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		mUid = getPreferences(mContext).getTag(mAppWidgetId);

		init();
	}

	public static WidgetPreferences getPreferences(Context context) {
		if (preferences == null) {
			preferences = new WidgetPreferences(context);
		}
		
		return preferences;
	}
	
	public void init() {
		mTextSize = getPreferences(mContext).getTextSize(mAppWidgetId);
		mAllowNetworkLoad = true;
		mShowThumbnail = getPreferences(mContext).getShowThumbnail(mAppWidgetId);
		int connectionType = AndroidUtils.getConnectionType(mContext);
		// For example, a setting of 2 on a mobile connection blocks downloads, so only thumbnails
		// already in the disc cache can appear.
		if (mShowThumbnail == 0 || connectionType == AndroidUtils.CONNECTION_NONE || (mShowThumbnail == 2 && connectionType != AndroidUtils.CONNECTION_WIFI)) {
			mAllowNetworkLoad = false;
		}
	}
	
	public void onCreate() {
		// In onCreate() you setup any connections / cursors to your data source.
		// Heavy lifting, for example downloading or creating content etc, should
		// be
		// deferred to onDataSetChanged() or getViewAt().
	}
	
	@Override
	public void onDestroy() {
		// The cursor is opened in onDataSetChanged, so it may still be null here.
		if (mCursor != null)
			mCursor.close();
	}
	
	public int getCount() {
		// Zero rows until onDataSetChanged opens a cursor, or when the news source has no tag.
		return mCursor == null ? 0 : mCursor.getCount();
	}
	
	/**
	 * Reads the cursor's current row, so the caller must position the cursor first.
	 */
	public Item getItem() {
		Item v;
		if (mExtension == null) {
			// News rows are copied into a fresh reader Item, with publishedTime used as
			// updatedTime; subTitle is left at its default.
			com.lorvivio.android.newsplus.news.provider.Item item = new com.lorvivio.android.newsplus.news.provider.Item(mCursor);
			v = new Item();
			v.id = item.id;
			v.uid = item.uid;
			v.title = item.title;
			v.link = item.link;
			v.content = item.content;
			v.image = item.image;
			v.updatedTime = item.publishedTime;
		} else {
			// Extension rows reuse one Item reinitialised from the current row, so the returned
			// object changes on the next call.
			if (mItem == null)
				mItem = new Item(mCursor);
			else
				mItem.init(mCursor);
			v = mItem;
		}
		return v;
	}
	
	@TargetApi(11)
	public RemoteViews getViewAt(int position) {
		
		RemoteViews views = null;

		// A closed cursor or an out-of-range position returns null instead of a row.
		if (mCursor != null && !mCursor.isClosed() && mCursor.moveToPosition(position)) {
			this.mItem = getItem();

			// Set extras to allow click on item.
			Intent fillInIntent = new Intent("com.lorvivio.android.newsplus.action.WIDGET_ITEM_CLICK");
			Bundle extras = new Bundle();
			// These extras are merged into the list's click template by setOnClickFillInIntent
			// below.
			extras.putLong("itemId", mItem.id);
			extras.putInt("cursorPosition", position);
			extras.putInt("appWidgetId", mAppWidgetId);
			fillInIntent.putExtras(extras);

			views = new RemoteViews(mContext.getPackageName(), R.layout.widget_large_list_row);

			// Get the data for this position from the content provider
			views.setTextViewText(R.id.title, Html.fromHtml(mItem.title));
			WidgetUtils.setTextSize(views, R.id.title, mTextSize);
			String subTitle = TextUtils.isEmpty(mItem.subTitle) ? "" : mItem.subTitle;
			if (TextUtils.isEmpty(subTitle)) {
				try {
					subTitle = new URL(mItem.link).getHost();
				} catch (Exception e) {
				}
			}
			// updatedTime is in seconds and is scaled to milliseconds, so 60 becomes 60000.
			String updatedTime = Utils.formatTimeAgo(mContext, mItem.updatedTime * 1000L);
			views.setTextViewText(R.id.channel, subTitle + " / " + updatedTime);
			// Hidden unless a cached thumbnail file is found below.
			views.setViewVisibility(R.id.thumb, View.GONE);
			if (mShowThumbnail != 0 && mItem.hasImage()) {
				ImageLoader imageLoader = ImageLoader.getInstance();
				File in = imageLoader.getDiscCache().get(mItem.getThumbnail());
				if (in != null && in.exists()) {
					views.setImageViewUri(R.id.thumb, Uri.fromFile(in));
					views.setViewVisibility(R.id.thumb, View.VISIBLE);
				} else {
					// Load the thumbnail on the main thread and refresh the widget once it is cached;
					// this row's address is kept, since mItem moves on to the next rows meanwhile.
					final String thumbnail = mItem.getThumbnail();
					Handler loadImageHandler = new Handler(Looper.getMainLooper());
					loadImageHandler.post(new Runnable() {
						@Override
						public void run() {
							ImageSize targetSize = new ImageSize(70, 70);
							ImageLoader imageLoader = ImageLoader.getInstance();
							// Applies the network setting from init to the shared loader before
							// this load starts.
							imageLoader.denyNetworkDownloads(!mAllowNetworkLoad);
							imageLoader.loadImage(thumbnail, targetSize, null, new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									// Once the image is cached, a later getViewAt for this row
									// finds the file on disc.
									refresh();
								}
							});
						}
					});
				}
			}
			views.setOnClickFillInIntent(R.id.widget_row, fillInIntent);
		}

		return views;
	}
	
    public void refresh() {
    	// The broadcast names only this widget's id.
    	Intent refreshIntent = new Intent("com.lorvivio.android.newsplus.action.WIDGET_LARGE_UPDATE");
    	refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    	mContext.sendBroadcast(refreshIntent);    	
    }
	
	public RemoteViews getLoadingView() {
		// You can create a custom loading view (for instance when getViewAt()
		// is slow.) If you
		// return null here, you will get the default loading view.
		return null;
	}
	
	public int getViewTypeCount() {
		return 1;
	}
	
	public long getItemId(int position) {
		// Row ids are simply positions, reported as stable.
		return position;
	}
	
	public boolean hasStableIds() {
		return true;
	}

	public void onDataSetChanged() {
		// Re-evaluates thumbnail and network settings, since the connection type can change after
		// construction.
		init();
		
		// Refresh the cursor
		if (mCursor != null)
			mCursor.close();
		// Cleared first, so a news source with no tag leaves the widget with zero rows.
		mCursor = null;

		mExtension = getPreferences(mContext).getExtension(mAppWidgetId);
		mUid = getPreferences(mContext).getTag(mAppWidgetId);
		boolean unreadOnly = getPreferences(mContext).getUnreadOnly(mAppWidgetId);
		if (mExtension == null) {
			if (mUid != null) {
				// Strips the first _topic/ prefix from the tag, so _topic/abc becomes abc.
				String topicUid = mUid.replaceFirst("_topic/", "");
				// Newest first by sync time, with the per-widget limit appended as SQL text; a
				// limit of 20 gives "topic2item.sync_time desc limit 20".
				String orderBy = "topic2item.sync_time desc limit " + getPreferences(mContext).getItemLimit(mAppWidgetId);
				mCursor = NewsManager.getItemCursorByTopicUid(mContext, topicUid, unreadOnly, null, orderBy, -1L);
			}
		} else {
			String orderBy = ReaderVar.getItemOrderBy(mContext) + " limit " + getPreferences(mContext).getItemLimit(mAppWidgetId);
			// The extension path runs its query even when mUid is null.
			mCursor = ReaderVar.getSharedReaderManager(mContext, mExtension).getItemCursorByUid(mUid, null, unreadOnly, orderBy);
		}
	}
}
