/*
 * Routes user actions from the news screens into services and activities, and holds the shared
 * static state (`itemFilter`, `isSyncing`, `markAll`) that links them. Opening an item list resets
 * `itemFilter`; `startSyncSelected` and `MarkReadTask` later read its topic to choose between one
 * topic and everything. Sync requests go to `SyncNewsService` as intent extras. Offline downloads
 * and saved pages go to `NewsService`, by local broadcast if it is already running or by starting
 * it otherwise. The rest builds offline cache paths, deletes the database or cache, starts
 * text-to-speech for a topic and turns Readability JSON into an `Item`.
 */
package com.lorvivio.android.newsplus.news;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.news.provider.Item;
import com.lorvivio.android.newsplus.news.provider.ItemFilter;
import com.lorvivio.android.newsplus.news.provider.NewsManager;
import com.lorvivio.android.newsplus.news.provider.Topic;
import com.lorvivio.android.newsplus.news.service.NewsService;
import com.lorvivio.android.newsplus.news.service.SyncNewsService;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.service.TTSService;
import com.lorvivio.android.newsplus.reader.ui.TTSActivity;
import com.lorvivio.android.reader.ui.BaseActivity;
import com.lorvivio.android.util.IOUtilities;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsHelper {

	public static boolean				isSyncing	= false;
	public static ItemFilter			itemFilter	= new ItemFilter();
	public static boolean				markAll		= false;

	public static void startItemActivity(Activity activity) {
		// Clearing drops any topic left from an earlier list, so later topic-aware calls treat
		// this list as all topics.
		itemFilter.clear();
		Intent intent = new Intent("com.lorvivio.android.newsplus.action.NEWS_ITEM_LIST");
		((BaseActivity) activity).openActivityOrFragment(intent);

	}

	public static void startItemActivityByTopic(Activity activity, Topic topic) {
		// Clear first so no other filter field from a previous list survives; only the topic is
		// set afresh.
		itemFilter.clear();
		itemFilter.topic = topic;
		Intent intent = new Intent("com.lorvivio.android.newsplus.action.NEWS_ITEM_LIST");
		intent.putExtra("topicUid", topic.uid);
		((BaseActivity) activity).openActivityOrFragment(intent);
	}

	public static void startSync(Context context, boolean isOffline, boolean syncAll) {
		if (syncAll) {
			startSyncAll(context, isOffline);
		} else {
			startSyncSelected(context, isOffline);
		}
	}

	/**
	 * `manual_sync` is always set here; `sync_offline` is added only when asked for, so the
	 * service sees it as absent rather than false.
	 */
	public static void startSyncAll(Context context, boolean isOffline) {
		Intent i = new Intent(context, SyncNewsService.class);
		i.putExtra("manual_sync", true);
		if (isOffline)
			i.putExtra("sync_offline", true);
		context.startService(i);
	}

	public static void startSyncByTopicId(Context context, long id) {
		Intent i = new Intent(context, SyncNewsService.class);
		i.putExtra("topicId", id);
		i.putExtra("manual_sync", true);
		context.startService(i);
	}

	public static void startSyncByTopicUid(Context context, String uid) {
		Intent i = new Intent(context, SyncNewsService.class);
		i.putExtra("topicUid", uid);
		i.putExtra("manual_sync", true);
		context.startService(i);
	}

	/**
	 * it there was a selected topic, sync the topic else sync all
	 * 
	 * @param context
	 */
	public static void startSyncSelected(Context context, boolean isOffline) {
		Intent i = new Intent(context, SyncNewsService.class);
		if (itemFilter.topic != null) {
			i.putExtra("topicId", itemFilter.topic.id);
		} else {
			i.putExtra("manual_sync", true);
		}
		if (isOffline)
			i.putExtra("sync_offline", true);
		context.startService(i);
	}

	public static void stopSync(Activity activity) {
		Intent i = new Intent(activity, SyncNewsService.class);
		activity.stopService(i);
	}

	/**
	 * A null uid gives "". Otherwise only the first cluster prefix is removed, e.g.
	 * "tag:news.google.com,2005:cluster=abc" becomes "abc".
	 */
	public static String stripItemUId(String _uid) {
		if (_uid == null)
			return "";
		return _uid.replaceFirst("tag:news.google.com,2005:cluster=", "");
	}

	public static void sendTo(Activity activity, Item item, boolean from) {
		if (item != null)
			AppHelper.sendTo(activity, item.title, item.link, item.content, from);
	}

	/**
	 * Marks items as read off the UI thread, either for the filter's current topic or for all
	 * items.
	 */
	public static class MarkReadTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog	progress;
		private Activity		activity;
		private final Topic		topic;

		public MarkReadTask(Activity context) {
			super();
			this.activity = context;
			// The topic is captured when the task is built, so a later change to `itemFilter` does
			// not alter which items are marked.
			this.topic = NewsHelper.itemFilter.topic;
		}

		protected void onPreExecute() {
			// The cancelable progress dialog is shown only for the mark-everything case.
			if (topic == null)
				progress = ProgressDialog.show(activity, null, activity.getText(R.string.msg_mark_as_read_running), true, true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// One timestamp is taken before the work starts and passed on as the mark time.
			long markTime = System.currentTimeMillis();
			NewsManager manager = NewsManager.newInstance(activity);
			if (topic != null) {
				// The flag is set only on the per-topic path, and is set before the manager call.
				NewsHelper.markAll = true;
				manager.syncMarkAllAsRead(topic, markTime);
			} else {
				manager.syncMarkAllAsRead(markTime);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (progress != null && progress.isShowing()) {
				progress.dismiss();
			}
			// The activity reference is dropped so the finished task does not keep it alive.
			activity = null;
		}
	}

	public static void downloadOfflineContents(Context context, long markedTime) {
		// The five offline preferences decide which item ids `NewsManager` returns for download. A
		// null or empty id string ends the method without starting anything.
		boolean fullContent = Prefs.isOfflineLoadFullContent(context);
		boolean image = Prefs.isOfflineLoadImages(context);
		boolean audio = Prefs.isOfflineLoadAudio(context);
		boolean video = Prefs.isOfflineLoadVideo(context);
		boolean saveTraffic = Prefs.isOfflineSaveTraffic(context);

		String itemIDs = NewsManager.getItemIdsPerTopic(context, markedTime, fullContent, image, audio, video, saveTraffic);
		if (itemIDs == null || itemIDs.length() == 0) {
			return;
		}

		// A running service gets the ids by local broadcast, since starting it again is not
		// needed. Otherwise the service is started with the same `item_ids` extra.
		if (NewsService.isInstanceCreated()) {
			Intent downloadIntent = new Intent("com.lorvivio.android.newsplus.action.START_START_DOWNLOADING");
			downloadIntent.putExtra("item_ids", itemIDs);
			LocalBroadcastManager.getInstance(context).sendBroadcast(downloadIntent);
		} else {
			Intent i = new Intent(context, NewsService.class);
			i.putExtra("item_ids", itemIDs);
			context.startService(i);
		}
	}

	public static String getCacheDirectory(String uid) {
		// The folder name is the uid's `hashCode`, which can be negative, e.g.
		// "/NewsPlus/.cache/news/-12345". Equal uids always map to the same folder.
		return "/NewsPlus/.cache/news/" + uid.hashCode();
	}

	public static String getCachePath(String cacheDir, String uid) {
		// A null root falls back to external storage, the same rule `deleteOfflineCache` uses, so
		// both resolve the same tree.
		if (cacheDir == null) {
			cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return cacheDir + getCacheDirectory(uid);
	}

	public static String getCacheContent(String cacheDir, String uid) {
		// A missing file or a read error both give null, so callers cannot tell the two apart.
		File f = new File(getCachePath(cacheDir, uid) + "/content.html");
		if (f.exists()) {
			try {
				return IOUtilities.readFile(f);
			} catch (IOException e) {
			}
		}
		return null;
	}

	public static void savePage(Context context, String itemID) {
		if (NewsService.isInstanceCreated()) {
			Intent downloadIntent = new Intent("com.lorvivio.android.newsplus.action.START_START_DOWNLOADING");
			downloadIntent.putExtra("item_ids", itemID);
			downloadIntent.putExtra("save_page", true);
			LocalBroadcastManager.getInstance(context).sendBroadcast(downloadIntent);
		} else {
			Intent i = new Intent(context, NewsService.class);
			i.putExtra("item_ids", itemID);
			i.putExtra("save_page", true);
			context.startService(i);
		}
	}

	public static void deleteDatabase(Context context) {
		// Removes both the internal database file and its copy on external storage (only while
		// that storage is mounted). It then reconnects so the manager opens a fresh database.
		File f = new File(context.getDatabasePath("com.lorvivio.android.newsplus.db").toString());
		if (f.exists()) {
			f.delete();
		}
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			f = new File(Environment.getExternalStorageDirectory(), "/NewsPlus/db/com.lorvivio.android.newsplus.db");
			if (f.exists()) {
				f.delete();
			}
		}
		NewsManager.newInstance(context).reconnectDb();
	}

	public static void deleteOfflineCache(Context context) {
		String root = Prefs.getOfflineCacheLocation(context);
		if (root == null) {
			root = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		// This folder is the parent of every path from `getCacheDirectory`, so deleting it clears
		// the cached content of all items.
		File folder = new File(root + "/NewsPlus/.cache/news");
		if (folder.exists()) {
			IOUtilities.deleteDirectory(folder);
		}
	}

	public static void showTTSDialog(final Activity activity, long itemId, String url, String title) {
		ReaderHelper.showTTSDialog(activity, null, itemId, url, title);
	}

	/**
	 * Returns without action for a null activity, an id of 0 or less, an unknown topic or a topic
	 * with no item ids. At most 1000 ids are sent.
	 */
	public static void read(Activity activity, long topicID) {
		if (activity == null)
			return;

		Context context = activity.getApplicationContext();
		Topic topic = null;
		if (topicID > 0)
			topic = Topic.getTopicById(context, topicID, true);

		if (topic == null)
			return;

		final long[] ids = NewsManager.getItemIdsBy(context, topic.uid, 1000, true);
		if (ids == null || ids.length == 0) {
			return;
		}

		// A running TTS service gets the ids appended to its queue. Otherwise `TTSActivity` is
		// opened and asked to initialise voices first.
		if (TTSService.hasInstance()) {
			Intent intent = new Intent(activity, TTSService.class);
			intent.setAction("com.lorvivio.android.newsplus.action.ACTION_APPEND");
			intent.putExtra("itemIds", ids);
			activity.startService(intent);
		} else {
			Intent intent = new Intent(activity, TTSActivity.class);
			intent.putExtra("ttsInitVoices", true);
			intent.putExtra("itemIds", ids);
			activity.startActivity(intent);
		}
	}

	public static Item parseReadability(String json) throws JSONException {
		JSONObject jitem = new JSONObject(json);
		Item item;

		boolean error = false;
		// An "error" flag of true gives a null item. Each missing field becomes "", and an author
		// of the literal text "null" becomes null.
		if (jitem.has("error") && jitem.getBoolean("error")) {
			error = true;
		}
		if (error) {
			item = null;
		} else {
			item = new Item();

			item.title = jitem.has("title") ? jitem.getString("title") : "";
			item.content = jitem.has("content") ? jitem.getString("content") : "";
			item.link = jitem.has("url") ? jitem.getString("url") : "";
			item.author = jitem.has("author") ? jitem.getString("author") : "";
			item.author = (item.author != null && item.author.equals("null")) ? null : item.author;
			item.sharer = jitem.has("domain") ? jitem.getString("domain") : "";
		}
		return item;
	}
}
