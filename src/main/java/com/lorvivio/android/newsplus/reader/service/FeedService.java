/*
 * Saves reader items for offline use on one background thread and stops the service once every
 * queued request has finished. Start intents and local broadcasts both pass through enqueue, which
 * counts the request in mPending and runs download on the single-thread executor. When a run ends,
 * the count falls on the main thread, so mPending is only touched there. For each id, download
 * loads the item, picks a format, saves the page, records the format with editItemCache, and may
 * fetch the item's media.
 */
package com.lorvivio.android.newsplus.reader.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.provider.Item;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.newsplus.reader.util.FeedDownloader;
import com.lorvivio.android.reader.ReaderConst;
import com.lorvivio.android.reader.ReaderPrefs;
import com.lorvivio.android.reader.api.provider.IMedia;
import com.lorvivio.android.reader.util.FeedDownloaderImpl;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saves reader items for offline reading: each page (and its images) goes to the item's folder
 * under the offline cache, through FeedDownloader. Started with the extras component_name,
 * item_ids ("&"-separated ids) and save_page; while it runs, more work arrives by the local
 * broadcast START_START_DOWNLOADING with the same extras. It stops when the queue is empty.
 */
public class FeedService extends Service {

	public static final String	ACTION_START_DOWNLOADING	= "com.lorvivio.android.newsplus.action.START_START_DOWNLOADING";

	/**
	 * Set in onCreate and cleared in onDestroy, so isInstanceCreated tells whether the service is
	 * currently alive.
	 */
	private static FeedService	sInstance;

	private ExecutorService		mExecutor;
	private Handler				mHandler;
	/**
	 * Counts queued runs that have not finished. It is raised in enqueue and lowered by the
	 * runnable posted to the main looper.
	 */
	private int					mPending;

	public static boolean isInstanceCreated() {
		return sInstance != null;
	}

	private BroadcastReceiver	mReceiver	= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The news broadcasts carry no component_name: they are NewsService's.
			if (intent.hasExtra(ReaderConst.EXTRA_COMPONENT_NAME)) enqueue(intent);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// A single thread saves requests one after another, in the order they arrived.
		mExecutor = Executors.newSingleThreadExecutor();
		// The main-looper handler makes completion bookkeeping run on the same thread that raises
		// mPending.
		mHandler = new Handler(Looper.getMainLooper());
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter(ACTION_START_DOWNLOADING));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) enqueue(intent);
		// A start without usable ids leaves mPending at 0, so the service stops at once. A start
		// that arrives while other runs are pending keeps the service running.
		if (mPending == 0) stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		// shutdown lets runs that are already queued finish but accepts no new ones.
		mExecutor.shutdown();
		sInstance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void enqueue(Intent intent) {
		final String componentName = intent.getStringExtra(ReaderConst.EXTRA_COMPONENT_NAME);
		final String ids = intent.getStringExtra("item_ids");
		final boolean savePage = intent.getBooleanExtra("save_page", false);
		// Requests without ids return before they are counted, so they never keep the service
		// open.
		if (TextUtils.isEmpty(ids)) return;

		mPending++;
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					download(componentName, ids, savePage);
				} finally {
					// The decrement is posted in finally, so it happens even when download throws;
					// otherwise mPending would never reach 0 and the service would not stop.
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

	private void download(String componentName, String ids, boolean savePage) {
		Context c = getApplicationContext();
		// A start intent may lack component_name; in that case the default shared manager is used.
		ReaderManager rm = componentName != null ? ReaderVar.getSharedReaderManager(c, componentName) : ReaderVar.getSharedReaderManager(c);
		String cacheLocation = Prefs.getOfflineCacheLocation(c);

		// For example, "12& 15&x" yields 12, then 15 after trimming; "x" and empty pieces fail
		// parseLong and are skipped.
		for (String id : ids.split("&")) {
			Item item;
			try {
				item = rm.getItemById(Long.parseLong(id.trim()), true);
			} catch (NumberFormatException e) {
				continue;
			}
			// Items without a link are skipped entirely, including the media step.
			if (item == null || TextUtils.isEmpty(item.link)) continue;

			Subscription sub = rm.getSubById(item.subId, true);
			int format = getFormat(c, sub, savePage);
			// A format at or below PREF_OFFLINE_NONE saves no page, but the media step below still
			// runs.
			if (format > ReaderConst.PREF_OFFLINE_NONE) {
				FeedDownloaderImpl.Options options = new FeedDownloaderImpl.Options();
				options.cachePath = ReaderHelper.getCachePath(cacheLocation, rm.getPackageName(), item.uid);
				// The subscription's own user agent wins unless it is PREF_DEFAULT, in which case
				// the app-wide preference is used.
				int userAgent = (sub != null && sub.userAgent != ReaderConst.PREF_DEFAULT) ? sub.userAgent : ReaderPrefs.getUserAgent(c);
				try {
					// The downloader instance is not kept. editItemCache runs only when the
					// constructor returns without throwing, so a recorded format marks a completed
					// save.
					new FeedDownloader(item, format, userAgent == ReaderConst.PREF_UA_DESKTOP, options);
					rm.editItemCache(item.id, format);
				} catch (Exception e) {
					// the item stays unsaved; the next run tries again
					e.printStackTrace();
				}
			}

			// Media is fetched only for runs that are not explicit page saves, and only with
			// premium access.
			if (!savePage && Prefs.hasPremiumAccess(c)) downloadMedia(c, item);
		}
	}

	/**
	 * The offline format of the item's subscription; the default (-1) keeps the whole page, with
	 * images when the offline preferences load them. An explicit save of a subscription that is
	 * set to none keeps the default too.
	 */
	private static int getFormat(Context c, Subscription sub, boolean savePage) {
		// For example, a subscription set to PREF_OFFLINE_NONE with savePage false keeps NONE, so
		// download saves no page for it.
		int format = sub != null ? sub.offlineContent : ReaderConst.PREF_DEFAULT;
		if (format == ReaderConst.PREF_DEFAULT || (format == ReaderConst.PREF_OFFLINE_NONE && savePage)) {
			format = Prefs.isOfflineLoadImages(c) ? ReaderConst.PREF_OFFLINE_NORMAL : ReaderConst.PREF_OFFLINE_NORMAL_WITHOUT_IMAGES;
		}
		return format;
	}

	/**
	 * Episodes and videos of the item go to the media download folder when the offline
	 * preferences ask for them.
	 */
	private static void downloadMedia(Context c, Item item) {
		IMedia audio = Prefs.isOfflineLoadAudio(c) ? item.getFirstAudio() : null;
		IMedia video = Prefs.isOfflineLoadVideo(c) ? item.getFirstVideo() : null;
		for (IMedia media : new IMedia[] { audio, video }) {
			// Either entry may be null, because its preference is off or the item has no such
			// media.
			if (media == null || media.source == null) continue;
			String local = AppHelper.getDownloadMediaFileName(media.source, item.uid);
			// A file already at the derived name counts as downloaded, so repeated runs skip it.
			if (!new File(local).exists()) AppHelper.downloaMedia(c, media.source, local, media.mimeType);
		}
	}
}
