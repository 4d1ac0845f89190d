/*
 * Downloads news items for offline reading on one background thread and keeps the service alive
 * while any batch is queued. Each start intent or matching local broadcast becomes a batch in
 * enqueue, which counts it in mPending and hands it to a single-thread executor. download then
 * loads each item row, fetches its page into the item's cache folder and marks the item cached in
 * the store. When a batch ends the count is lowered on the main thread, and at zero the service
 * stops itself.
 */
package com.lorvivio.android.newsplus.news.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.provider.Item;
import com.lorvivio.android.reader.ReaderConst;
import com.lorvivio.android.reader.ReaderPrefs;
import com.lorvivio.android.reader.util.FeedDownloaderImpl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saves news items for offline reading: each page (and its images) goes to the item's folder
 * under the offline cache (NewsHelper.getCachePath). Started with the extras item_ids
 * ("&"-separated ids) and save_page; while it runs, more work arrives by the local broadcast
 * START_START_DOWNLOADING with the same extras. It stops when the queue is empty.
 */
public class NewsService extends Service {

	public static final String	ACTION_START_DOWNLOADING	= "com.lorvivio.android.newsplus.action.START_START_DOWNLOADING";

	/**
	 * Set in onCreate and cleared in onDestroy, so isInstanceCreated tells whether the service
	 * exists right now.
	 */
	private static NewsService	sInstance;

	private ExecutorService		mExecutor;
	private Handler				mHandler;
	/**
	 * Batches queued or running; read and changed only on the main thread (onStartCommand, the
	 * local receiver and the posted decrement), so no lock is used.
	 */
	private int					mPending;

	public static boolean isInstanceCreated() {
		return sInstance != null;
	}

	private BroadcastReceiver	mReceiver	= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The reader's broadcasts carry component_name: they are FeedService's.
			if (!intent.hasExtra(ReaderConst.EXTRA_COMPONENT_NAME)) enqueue(intent);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// One thread runs the batches one after another, so two batches never download at the same
		// time.
		mExecutor = Executors.newSingleThreadExecutor();
		mHandler = new Handler(Looper.getMainLooper());
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(ACTION_START_DOWNLOADING));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) enqueue(intent);
		// An intent without item_ids queues nothing, so with no other batch pending the service
		// ends at once instead of staying up idle.
		if (mPending == 0) stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		mExecutor.shutdown();
		sInstance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void enqueue(Intent intent) {
		final String ids = intent.getStringExtra("item_ids");
		// A missing or empty id list returns before mPending is raised, so the count stays
		// balanced.
		if (TextUtils.isEmpty(ids)) return;

		mPending++;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					download(ids);
				} finally {
					// Posted from the finally block, so the count drops even when download throws
					// and the service can still stop.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (--mPending == 0) stopSelf();
						}
					});
				}
			}
		});
	}

	private void download(String ids) {
		final Context c = getApplicationContext();
		String cacheLocation = Prefs.getOfflineCacheLocation(c);
		// The image setting is read once per batch, so a change applies from the next batch on.
		final int format = Prefs.isOfflineLoadImages(c) ? ReaderConst.PREF_OFFLINE_NORMAL : ReaderConst.PREF_OFFLINE_NORMAL_WITHOUT_IMAGES;

		for (String id : ids.split("&")) {
			final Item item;
			Cursor cursor = c.getContentResolver().query(Item.CONTENT_URI, null, "_id = ?", new String[] { id.trim() }, null);
			try {
				// An id with no matching row is skipped; the cursor is closed either way by the
				// finally block.
				if (cursor == null || !cursor.moveToFirst()) continue;
				item = new Item(cursor);
			} finally {
				if (cursor != null) cursor.close();
			}
			if (TextUtils.isEmpty(item.link)) continue;

			final FeedDownloaderImpl.Options options = new FeedDownloaderImpl.Options();
			options.cachePath = NewsHelper.getCachePath(cacheLocation, item.uid);
			try {
				// init is called from the instance initializer, so it runs as the object is built;
				// the object itself is not kept afterwards.
				new FeedDownloaderImpl() {
					{
						init(item.link, format, ReaderPrefs.getUserAgent(c) == ReaderConst.PREF_UA_DESKTOP, options);
					}

					@Override
					public String createSimplifiedContent(String raw) {
						// Passes the item's uid, title, link, author, sharer and time to the base
						// class's longer overload along with the raw page.
						return createSimplifiedContent(item.uid, item.title, item.link, raw, item.author, item.sharer, item.updatedTime);
					}
				};
				// Reached only when the downloader was built without throwing; the item is then
				// marked cached with the chosen format.
				ReaderVar.getSharedNewsManager(c).editItemCache(item.id, format);
			} catch (Exception e) {
				// the item stays unsaved; the next run tries again
				e.printStackTrace();
			}
		}
	}
}
