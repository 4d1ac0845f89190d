/*
 * Static helpers behind the reader screens. They open the item list, open or stream media,
 * register downloaded files with the media store, start the sync and offline-download services,
 * locate offline cache files, mark items as read, show the podcast and text-to-speech dialogs,
 * delete a component's database or cache, and parse an article JSON object. The shared state is
 * the static itemFilter. Each startItemActivity method clears and refills it before opening the
 * list. startSyncSelected and the MarkReadTask constructor later read it, so they act on whatever
 * list was opened last.
 */
package com.lorvivio.android.newsplus.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.extension.ExtensionManager;
import com.lorvivio.android.newsplus.reader.media.MusicActivity;
import com.lorvivio.android.newsplus.reader.provider.Item;
import com.lorvivio.android.newsplus.reader.provider.ItemFilter;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.newsplus.reader.provider.Tag;
import com.lorvivio.android.newsplus.reader.service.FeedService;
import com.lorvivio.android.newsplus.reader.service.SyncService;
import com.lorvivio.android.newsplus.reader.service.TTSService;
import com.lorvivio.android.newsplus.reader.ui.TTSActivity;
import com.lorvivio.android.reader.api.provider.IMedia;
import com.lorvivio.android.reader.ui.BaseActivity;
import com.lorvivio.android.util.ActivityUtils;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.IOUtilities;
import com.lorvivio.android.util.UrlUtils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderHelper {
    /**
     * Set to true by MarkReadTask when it marks a whole subscription or tag without a given time.
     * Nothing in this class sets it back to false.
     */
    public static boolean   markAll  = false;
    /**
     * One filter for the whole process, not one per screen. Each startItemActivity method clears
     * it first, so only the latest selection is kept. MarkReadTask copies its sub, tag and query
     * when the task is constructed.
     */
    public static ItemFilter itemFilter = new ItemFilter();

    /**
     * The activity must be a BaseActivity, because it is cast before the list is opened. The
     * filter holds the subscription object, while the intent carries only its id.
     */
    public static void startItemActivityBySub(Activity activity, Subscription sub)
    {
        itemFilter.clear();
        itemFilter.sub = sub;
        Intent intent = new Intent("com.lorvivio.android.newsplus.action.READER_ITEM_LIST");
        intent.putExtra("subId", sub.id);
        ((BaseActivity)activity).openActivityOrFragment(intent);
    }

    /**
     * Looks up the tag whose type column is "1", which initSubTitleView shows as starred. If no
     * such tag exists, a toast appears and no list opens.
     */
    public static void startItemActivityByStarred(Activity activity)
    {
        Context context = activity.getApplicationContext();
        Tag tag = ReaderVar.getSharedReaderManager(context).getTagBy("type", String.valueOf(1), false);
        if (tag == null) {
            AndroidUtils.showToast(activity, activity.getText(R.string.tag_not_found));
        } else {
            startItemActivityByTag(activity, tag);
        }
    }

    /**
     * An unknown uid does not stop the list from opening. A new Tag carrying only the uid is
     * passed to syncTag with the current time, unread counts are updated, and that Tag object is
     * then used to open the list.
     */
    public static void startItemActivityByTagUid(Activity activity, String uid)
    {
        Context context = activity.getApplicationContext();
        Tag tag = ReaderVar.getSharedReaderManager(context).getTagBy("uid", uid, false);
        if (tag == null) {
            tag = new Tag();
            tag.uid = uid;
            ReaderManager readerManager = ReaderVar.getSharedReaderManager(activity);
            readerManager.syncTag(tag, System.currentTimeMillis());
            readerManager.updateUnreads();
        }

        startItemActivityByTag(activity, tag);
    }

    /**
     * Splits a filter tag uid of the form scope@query at its first '@'. For example,
     * "feed/x@linux" gives the query "linux" and looks up the subscription "feed/x". A uid with no
     * '@' leaves the filter unchanged. This method never clears the filter itself, so callers
     * clear it first.
     */
    public static void initSearchFilter(Context context, Tag tag)
    {
        int pos = tag.uid.indexOf("@");
        if (pos > -1)
        {
            // If '@' is the last character, the query becomes an empty string.
            itemFilter.query = tag.uid.substring(pos+1, tag.uid.length());
            String uid = tag.uid.substring(0, pos);
            if (uid.startsWith("feed/")) {
                itemFilter.sub = ReaderVar.getSharedReaderManager(context).getSubByUid(uid, true);
            } else if (uid.startsWith("user/")) {
                itemFilter.tag = ReaderVar.getSharedReaderManager(context).getTagByUid(uid, true);
            } else if (uid.startsWith("cached")) {
                // This is a prefix match, so any scope starting with "cached" selects saved items.
                itemFilter.cached = true;
            } else if (uid.startsWith("podcast")) {
                itemFilter.podcast = true;
            } else {
                // An unrecognised scope drops any sub and tag but keeps the query that was just
                // set, so the search runs over all items.
                itemFilter.clearSubTag();
            }
        }
    }

    public static void startItemActivityByTag(Activity activity, Tag tag)
    {
        itemFilter.clear();
        // Search filter tags carry a search in their uid, so they go through initSearchFilter
        // instead of being used as a plain tag filter.
        if (tag.type == Tag.TYPE_TAG_FILTER) {
            initSearchFilter(activity, tag);
        } else {
            itemFilter.tag = tag;
        }

        Intent intent = new Intent("com.lorvivio.android.newsplus.action.READER_ITEM_LIST");
        // The full uid is sent, including any "@query" part of a filter tag.
        intent.putExtra("tagUid", tag.uid);
        ((BaseActivity)activity).openActivityOrFragment(intent);
    }

    public static void startItemActivityByCached(Activity activity)
    {
        itemFilter.clear();
        itemFilter.cached = true;
        Intent intent = new Intent("com.lorvivio.android.newsplus.action.READER_ITEM_LIST");
        intent.putExtra("cachedItems", true);
        ((BaseActivity)activity).openActivityOrFragment(intent);
    }

    public static void startItemActivityByPodcast(Activity activity)
    {
        itemFilter.clear();
        itemFilter.podcast = true;
        Intent intent = new Intent("com.lorvivio.android.newsplus.action.READER_ITEM_LIST");
        intent.putExtra("podcastItems", true);
        ((BaseActivity)activity).openActivityOrFragment(intent);
    }

    public static void startItemActivity(Activity activity)
    {
        itemFilter.clear();
        Intent intent = new Intent("com.lorvivio.android.newsplus.action.READER_ITEM_LIST");
        ((BaseActivity)activity).openActivityOrFragment(intent);
    }

    /**
     * Picks the first matching case in this order: subscription, tag, saved items, podcasts, all.
     * The filter is a parameter, so any filter can be shown, not only the shared one. A tag type
     * other than 1, 10 or 11 leaves the icon unchanged and the title empty.
     */
    public static void initSubTitleView(Context context, ItemFilter itemFilter, TextView subTitleView, ImageView iconView)
    {
        StringBuilder buff = new StringBuilder(128);

        if (itemFilter.sub != null) {
            buff.append(itemFilter.sub.title);
            iconView.setImageResource(R.drawable.ic_feed);
        } else if (itemFilter.tag != null) {
            switch (itemFilter.tag.type) {
                case 1:
                    iconView.setImageResource(R.drawable.ic_tag_star);
                    buff.append(context.getText(R.string.label_starred));
                    break;
                case 10:
                    iconView.setImageResource(R.drawable.ic_tag_label);
                    buff.append(itemFilter.tag.label);
                    break;
                case 11:
                    iconView.setImageResource(R.drawable.ic_tag_folder);
                    buff.append(itemFilter.tag.label);
                    break;
            }
        } else if (itemFilter.cached) {
            buff.append(context.getText(R.string.label_saved));
            iconView.setImageResource(R.drawable.ic_download);
        } else if (itemFilter.podcast) {
            buff.append(context.getText(R.string.label_podcast));
            iconView.setImageResource(R.drawable.ic_podcast);
        } else {
            iconView.setImageResource(R.drawable.ic_tag_all);
            buff.append(context.getText(R.string.label_all));
        }

        subTitleView.setText(buff);
    }

    public static void sendTo(Activity activity, Item item, boolean withDefault)
    {
        // A null item does nothing. Otherwise its title, link and content are passed on.
        if (item != null)
            AppHelper.sendTo(activity, item.title, item.link, item.content, withDefault);
    }

    /**
     * Takes the MIME type from the text after the last dot. For example, "ep.mp3" splits into
     * ["ep","mp3"], giving "mp3". A name with no dot uses the whole name as the extension, and an
     * unknown extension gives a null type. A missing file shows a toast and opens nothing.
     */
    public static void openFile(Activity activity, File file)
    {
        if (file.exists()) {
            try {
                // split drops trailing empty strings, so "ep." gives ["ep"] and the extension
                // becomes "ep".
                String[] filenameArray = file.getName().split("\\.");
                String ext = filenameArray[filenameArray.length-1];
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                String mimeType = mime.getMimeTypeFromExtension(ext);
                openFile(activity, file, mimeType);
            } catch (Exception e) {
                AndroidUtils.showToast(activity, e.getLocalizedMessage());
            }
        } else {
            AndroidUtils.showToast(activity, activity.getText(R.string.download_not_found));
        }
    }

    /**
     * Audio goes to this app's own player, not to an outside viewer. Every other type, including
     * null, goes to ACTION_VIEW, and an error from it, such as no app able to handle the intent,
     * is shown as a toast.
     */
    public static void openFile(Activity activity, File file, String type)
    {
        if (type != null && type.startsWith("audio")) {
            Intent intent = new Intent("com.lorvivio.android.newsplus.action.PATH");
            // setPackage keeps this implicit service intent inside this app.
            intent.setPackage(activity.getPackageName());
            intent.setData(Uri.fromFile(file));
            // The service gets the file first, then the player screen is opened.
            activity.startService(intent);
            activity.startActivity(new Intent(activity, MusicActivity.class));
        }
        else {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type));
            } catch (Exception e) {
                AndroidUtils.showToast(activity, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Chooses one of three routes: audio goes to the in-app player; a video on youtube.com or
     * vimeo.com goes to those routes; everything else goes to ACTION_VIEW with the given type. A
     * null type always takes the last route.
     */
    public static void openStream(Activity activity, String url, String type)
    {
        if (type != null && type.startsWith("audio")) {
            Intent intent = new Intent("com.lorvivio.android.newsplus.action.URL");
            intent.setPackage(activity.getPackageName());
            intent.setData(Uri.parse(url));
            activity.startService(intent);
            activity.startActivity(new Intent(activity, MusicActivity.class));
        } else if (type != null && type.startsWith("video") &&
                   (url.contains("youtube.com") || url.contains("vimeo.com"))) {
            // A URL containing both domains takes the YouTube route.
            if (url.contains("youtube.com")) {
                // The id markers are searched for in the decoded URL.
                url = UrlUtils.decode(url);
                String arg = null;
                int posStart, posEnd;

                if (url.contains("youtube.com/get_video_info")) {
                    try {
                        // For example, "...get_video_info?video_id=abc&el=x" gives "abc". If no
                        // '&' follows, the id runs to the end of the URL.
                        posStart = url.indexOf("video_id=") + "video_id=".length();
                        posEnd   = url.indexOf("&", posStart);
                        if (posEnd == -1) arg = url.substring(posStart);
                        else arg = url.substring(posStart, posEnd);
                    } catch (Exception e) {}
                } else if (url.contains("watch?v=")) {
                    try {
                        posStart = url.indexOf("watch?v=") + "watch?v=".length();
                        posEnd   = url.indexOf("&", posStart);
                        if (posEnd == -1) arg = url.substring(posStart);
                        else arg = url.substring(posStart, posEnd);
                    } catch (Exception e) {}
                } else if (url.contains("/v/")) {
                    // www.youtube.com/v/<id>
                    try {
                        // For example, "youtube.com/v/abc123" has no '&', so the id is everything
                        // after "/v/", which is "abc123".
                        posStart = url.indexOf("/v/") + "/v/".length();
                        posEnd   = url.indexOf("&", posStart);
                        if (posEnd == -1) arg = url.substring(posStart);
                        else arg = url.substring(posStart, posEnd);
                    } catch (Exception e) {}
                }
                // If no pattern matched, or an extraction threw an exception, arg stays null and
                // nothing plays, with no message shown.
                if (arg != null) {
                    ActivityUtils.playYoutubeVideo(activity, "YOUR_YOUTUBE_API_KEY", arg, 0, true, true);
                }
            } else if (url.contains("vimeo.com")) {
                try {
                    // Vimeo links are opened with ACTION_VIEW and the URL alone, without the MIME
                    // type.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    AndroidUtils.showToast(activity, e.getLocalizedMessage());
                }
            }
        } else {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), type));
            } catch (Exception e) {
                AndroidUtils.showToast(activity, e.getLocalizedMessage());
            }
        }
    }

    /**
     * type must not be null. Types other than image, video or audio insert nothing and send no
     * broadcast. On API 29+ the media scanner registers the file, whatever its type.
     */
    public static void saveToMedia(Context context, File file, String type)
    {
        // The media provider refuses _data from API 29 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, new String[] { type }, null);
            return;
        }
        // This path runs only below API 29. The file must have a parent directory, because its
        // path is used as the bucket key.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, type);
        File parent = file.getParentFile();
        // The folder path is lowercased before hashing, so "/sdcard/Music" and "/sdcard/music"
        // give the same BUCKET_ID. All files in one folder are therefore grouped into one bucket.
        String path = parent.toString().toLowerCase();
        // A fixed name used as the bucket display name for images and video, and as the album and
        // artist for audio.
        String name = "News+";
        // The image DATA column constant is used for every type, because all three tables store
        // the file path in the _data column.
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.ImageColumns.SIZE,file.length());
        Uri uri = null;

        if (type.startsWith("image")) {
            values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
            values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,name);
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else if (type.startsWith("video")) {
            values.put(MediaStore.Video.VideoColumns.BUCKET_ID, path.hashCode());
            values.put(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,name);
            uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } else if (type.startsWith("audio")) {
            // Audio has no bucket columns. Album and artist get the fixed name, and the file is
            // flagged as music only, not as a ringtone, notification or alarm sound.
            values.put(MediaStore.Audio.AudioColumns.ALBUM,name);
            values.put(MediaStore.Audio.AudioColumns.ARTIST,name);

            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, true);

            // Picks the internal or external audio table from the file path, not a fixed external
            // URI.
            Uri newUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            uri = context.getContentResolver().insert(newUri, values);
        }

        // The scan broadcast goes out only when the insert returned a row Uri.
        if (uri != null) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }
    }

    public static String getMediaName(String name)
    {
        // Removes a prefix of "id", 16 more characters and an underscore at index 18. For example,
        // an 18-character id followed by "_talk.mp3" becomes "talk.mp3". Any other name is
        // returned unchanged.
        if (name.startsWith("id") && name.indexOf("_") == 18)
            return name.substring(19);
        return name;
    }

    public static void startSync(Context context, String componentName, boolean wakeLock, boolean isSync)
    {
        // The isSync flag chooses between syncing every feed and syncing only the current filter.
        if (isSync) {
            startSyncAll(context, componentName, wakeLock);
        } else {
            startSyncSelected(context, componentName, wakeLock);
        }
    }

    public static void startSyncAll(Context context, String componentName, boolean wakeLock)
    {
        // The schedule is removed first and set again at the end. This happens even when no
        // component name is found and no service starts.
        AppHelper.removeScheduleSync(context);
        // A null name falls back to the stored reader component. If that is also null, no sync
        // starts.
        if (componentName == null)
            componentName = Prefs.getReaderComponentName(context);
        if (componentName != null) {
            Intent intent = new Intent(context, SyncService.class);
            intent.putExtra("component_name", componentName);
            intent.putExtra("manual_sync", true);
            // wakeLock is passed on as the sync_offline extra.
            if (wakeLock) intent.putExtra("sync_offline", true);
            context.startService(intent);
        }
        AppHelper.scheduleSync(context);
    }

    /**
     * Manual sync of one subscription, chosen by its id. It does not change the schedule.
     */
    public static void startSyncSubId(Context context, String componentName, long subId)
    {
        if (componentName == null)
            componentName = Prefs.getReaderComponentName(context);
        if (componentName != null) {
            Intent intent = new Intent(context, SyncService.class);
            intent.putExtra("component_name", componentName);
            intent.putExtra("manual_sync", true);
            intent.putExtra("subId", subId);
            context.startService(intent);
        }
    }

    /**
     * Same as startSyncSubId, but the subscription is chosen by its uid.
     */
    public static void startSyncBySubUid(Context context, String componentName, String subUid)
    {
        if (componentName == null)
            componentName = Prefs.getReaderComponentName(context);
        if (componentName != null) {
            Intent intent = new Intent(context, SyncService.class);
            intent.putExtra("component_name", componentName);
            intent.putExtra("manual_sync", true);
            intent.putExtra("subUid", subUid);
            context.startService(intent);
        }
    }

    /**
     * Same pattern as the other targeted syncs, but restricted to one tag uid.
     */
    public static void startSyncByTagUid(Context context, String componentName, String tagUid)
    {
        if (componentName == null)
            componentName = Prefs.getReaderComponentName(context);
        if (componentName != null) {
            Intent intent = new Intent(context, SyncService.class);
            intent.putExtra("component_name", componentName);
            intent.putExtra("manual_sync", true);
            intent.putExtra("tagUid", tagUid);
            context.startService(intent);
        }
    }

    /**
     * Reads the shared itemFilter, so it syncs whatever list was opened last. A subscription takes
     * precedence over a tag. Saved, podcast or search-only filters have neither, so they fall into
     * the full-sync branch.
     */
    public static void startSyncSelected(Context context, String componentName, boolean wakeLock)
    {
        if (componentName == null)
            componentName = Prefs.getReaderComponentName(context);
        if (componentName != null) {
            Intent intent = new Intent(context, SyncService.class);
            intent.putExtra("component_name", componentName);

            if (itemFilter.sub != null)
                intent.putExtra("subId", itemFilter.sub.id);
            else if (itemFilter.tag != null) {
                intent.putExtra("tagUid", itemFilter.tag.uid);
            } else {
                // Only the unfiltered case resets the schedule and marks the sync as manual.
                AppHelper.removeScheduleSync(context);
                AppHelper.scheduleSync(context);
                intent.putExtra("manual_sync", true);
            }

            if (wakeLock) intent.putExtra("sync_offline", true);
            context.startService(intent);
        }
    }

    /**
     * stopService finds SyncService by its class and stops it.
     */
    public static void stopSync(Context context)
    {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("stop_sync", true);
        context.stopService(intent);
    }

    /**
     * Builds the ids to fetch from five offline preferences and the items synced at syncTime. A
     * null or empty id string does nothing.
     */
    public static void downloadOfflineContents(Context context, String componentName, long syncTime)
    {
        boolean loadContent = Prefs.isOfflineLoadFullContent(context);
        boolean loadImages = Prefs.isOfflineLoadImages(context);
        boolean loadAudio = Prefs.isOfflineLoadAudio(context);
        boolean loadVideo = Prefs.isOfflineLoadVideo(context);
        boolean saveTraffic = Prefs.isOfflineSaveTraffic(context);
        String ids = ReaderVar.getSharedReaderManager(context, componentName).getItemIdsPerSub(syncTime, loadContent, loadImages, loadAudio, loadVideo, saveTraffic);

        if (ids == null || ids.length() == 0) return;

        // A running FeedService gets the ids through a local broadcast, so a second start is
        // avoided. Otherwise the service is started with the same two extras.
        if (FeedService.isInstanceCreated()) {
            Intent res = new Intent("com.lorvivio.android.newsplus.action.START_START_DOWNLOADING");
            res.putExtra("component_name", componentName);
            res.putExtra("item_ids", ids);
            LocalBroadcastManager.getInstance(context).sendBroadcast(res);
        } else {
            Intent service = new Intent(context, FeedService.class);
            service.putExtra("component_name", componentName);
            service.putExtra("item_ids", ids);
            context.startService(service);
        }
    }

    /**
     * Uses the same routing as downloadOfflineContents, plus the save_page flag. Unlike that
     * method, it sends even when ids is null or empty. component stays null if no stored name
     * exists either.
     */
    public static void savePage(Context context, String component, String ids) {
        if (component == null)
            component = Prefs.getReaderComponentName(context);

        if (FeedService.isInstanceCreated()) {
            Intent res = new Intent("com.lorvivio.android.newsplus.action.START_START_DOWNLOADING");
            res.putExtra("component_name", component);
            res.putExtra("item_ids", ids);
            res.putExtra("save_page", true);
            LocalBroadcastManager.getInstance(context).sendBroadcast(res);
        } else {
            Intent service = new Intent(context, FeedService.class);
            service.putExtra("component_name", component);
            service.putExtra("item_ids", ids);
            service.putExtra("save_page", true);
            context.startService(service);
        }

    }

    /**
     * Gives a path relative to a storage root, with the uid replaced by its String hash. For
     * example, uid "abc" hashes to 96354, giving "/NewsPlus/.cache/<package>/96354". A negative
     * hash puts a '-' in the path.
     */
    public static String getCacheDirectory(String packageName, String uid)
    {
        return "/NewsPlus/.cache/" + packageName + "/" + uid.hashCode();
    }

    public static String getCachePath(String cacheLocation, String packageName, String uid)
    {
        String cachePath;
        // A null location falls back to the root of external storage.
        if (cacheLocation == null)
            cachePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        else
            cachePath = cacheLocation;
        cachePath += getCacheDirectory(packageName, uid);
        return cachePath;
    }

    /**
     * Returns the cached content.html as a string. It returns null when the file is missing or
     * cannot be read.
     */
    public static String getCacheContent(String cacheLocation, String packageName, String uid)
    {
        File file = new File(getCachePath(cacheLocation, packageName, uid) + "/content.html");
        if (file.exists()) {
            try {
                return IOUtilities.readFile(file);
            } catch (IOException e) {
            }
        }
        return null;
    }

    /**
     * Marks items as read on a background thread. The scope is fixed from itemFilter when the task
     * is constructed, so later filter changes do not affect a task already built. The fields sub,
     * tag and query are copied; all stays true only with no query and no explicit time.
     */
    public static class MarkReadTask extends AsyncTask<Void, Void, Void>
    {
        private Activity activity;
        private long     time = 0;
        private final Subscription sub;
        private final Tag        tag;
        private final String     query;
        private boolean all = true;
        private ProgressDialog progress;

        public MarkReadTask(Activity activity) {
            this.activity = activity;
            sub = itemFilter.sub;
            tag = itemFilter.tag;
            query = itemFilter.query;
            // A non-empty query always runs a search-wide mark, so all is turned off.
            if (!TextUtils.isEmpty(query)) all = false;
        }

        public MarkReadTask(Activity activity, long time) {
            this(activity);
            this.time = time;
            // With an explicit time, only items up to that time are meant, so all is turned off.
            all = false;
        }

        @Override
        protected void onPreExecute() {
            // Shows no dialog when a whole subscription or tag is marked. Every other case shows
            // an indeterminate progress dialog that the user can cancel.
            if (sub != null || tag != null) {
                if (all) return;
            }
            progress = ProgressDialog.show(activity, null, activity.getText(R.string.msg_mark_as_read_running),
                        true, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ReaderManager readerManager = ReaderVar.getSharedReaderManager(activity);
            // The query is checked first, so a search is marked even when a sub or tag is also
            // set.
            if (!TextUtils.isEmpty(query)) {
                readerManager.syncMarkAllAsRead(query, System.currentTimeMillis());
            } else if (sub != null) {
                if (time == 0) {
                    ReaderHelper.markAll = true;
                    // With no time given, the subscription's last sync time is used, or the
                    // current time if it never synced. markAll is also set.
                    time = (sub.syncTime > 0) ? sub.syncTime : System.currentTimeMillis();
                }
                readerManager.syncMarkAllAsRead(sub, time, all);
            } else if (tag != null) {
                if (time == 0) {
                    ReaderHelper.markAll = true;
                    time = (tag.syncTime > 0) ? tag.syncTime : System.currentTimeMillis();
                }
                readerManager.syncMarkAllAsRead(tag, time, all);
            } else {
                if (time == 0) {
                    // The global case uses the last sync time, or now, and does not set markAll.
                    time = (Prefs.getLastSyncTime(activity) > 0) ? Prefs.getLastSyncTime(activity) : System.currentTimeMillis();
                }
                readerManager.syncMarkAllAsRead(time, all);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog exists only when onPreExecute created it.
            if (progress != null && progress.isShowing())
                progress.dismiss();
            // Clears the activity reference once the task ends.
            activity = null;
        }
    }

    /**
     * Runs downloadOfflineContents off the main thread. The component name is read from
     * preferences when the task runs, not when it is built.
     */
    public static class DownloadOfflineTask extends AsyncTask<Void, Void, Void>
    {
        Context context;
        long time = 0;

        public DownloadOfflineTask(Context context, long time) {
            this.context = context;
            this.time = time;
        }

        @Override
        protected Void doInBackground(Void... args) {
            String componentName = Prefs.getReaderComponentName(context);
            downloadOfflineContents(context, componentName, time);
            return null;
        }
    }

    /**
     * Offers the item's first audio enclosure. Only when there is no audio does it offer the first
     * video. A null activity, an unknown item id, or an item with neither audio nor video shows
     * nothing.
     */
    public static void showPodcastDialog(final Activity activity, long itemId)
    {
        if (activity == null)
            return;

        Context context = activity.getApplicationContext();

        final Item item = ReaderVar.getSharedReaderManager(context).getItemById(itemId, false);
        if (item == null)
            return;

        IMedia audio = item.getFirstAudio();
        if (audio != null) {
            File file = new File(AppHelper.getDownloadMediaFileName(audio.source, item.uid));
            final IMedia theAudio = audio;

            // The button reads Play or Download depending on whether the file exists when the
            // dialog is built. The click checks again, because a download may finish while the
            // dialog is open.
            String title = activity.getText(file.exists() ? R.string.media_play : R.string.txt_download ).toString();
            final Dialog alert = new AlertDialog.Builder(activity).
                    setTitle(activity.getText(R.string.download_podcast)).
                    setMessage(theAudio.source).setPositiveButton(title,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (item != null && theAudio.source != null) {
                                File file = new File(AppHelper.getDownloadMediaFileName(theAudio.source, item.uid));
                                if (file.exists()) {
                                    ReaderHelper.openFile(activity, file);
                                } else {
                                    // Downloading needs premium access. Without it, a toast is
                                    // shown. Opening an already downloaded file is always allowed.
                                    if (!Prefs.hasPremiumAccess(activity)) {
                                        AndroidUtils.showToast(activity, activity.getText(R.string.limit_podcast_download));
                                    } else {
                                        AppHelper.downloaMedia(activity, theAudio.source, AppHelper.getDownloadMediaFileName(theAudio.source, item.uid), theAudio.mimeType);
                                    }
                                }
                            }
                        }
                    }).setNeutralButton(activity.getText(R.string.download_stream),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (item != null && theAudio.source != null) {
                                try {
                                    ReaderHelper.openStream(activity, theAudio.source, theAudio.mimeType);
                                } catch (Exception e) {
                                    AndroidUtils.showToast(activity, e.getLocalizedMessage());
                                }
                            }
                        }
                    }).setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create();
            alert.show();
        } else {
            IMedia video = item.getFirstVideo();
            if (video != null) {
                final IMedia theVideo = video;

                // YouTube and Vimeo videos offer only streaming, so the Play/Download button is
                // not added.
                boolean streamOnly = false;
                if (video.source.contains("youtube.com") || video.source.contains("vimeo.com"))
                    streamOnly = true;

                File file = new File(AppHelper.getDownloadMediaFileName(video.source, item.uid));

                String title = activity.getText(file.exists() ? R.string.media_play : R.string.txt_download ).toString();
                AlertDialog.Builder builder = new AlertDialog.Builder(activity).
                        setTitle(activity.getText(R.string.download_podcast)).
                        setMessage(theVideo.source);
                if (!streamOnly) {
                    builder.setPositiveButton(title,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (item != null && theVideo.source != null) {
                                File file = new File(AppHelper.getDownloadMediaFileName(theVideo.source, item.uid));
                                if (file.exists()) {
                                    ReaderHelper.openFile(activity, file);
                                } else {
                                    if (!Prefs.hasPremiumAccess(activity)) {
                                        AndroidUtils.showToast(activity, activity.getText(R.string.limit_podcast_download));
                                    } else {
                                        AppHelper.downloaMedia(activity, theVideo.source, AppHelper.getDownloadMediaFileName(theVideo.source, item.uid), theVideo.mimeType);
                                    }
                                }
                            }
                        }
                    });
                }
                builder.setNeutralButton(activity.getText(R.string.download_stream),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (item != null && theVideo.source != null) {
                                    try {
                                        ReaderHelper.openStream(activity, theVideo.source, theVideo.mimeType);
                                    } catch (Exception e) {
                                        AndroidUtils.showToast(activity, e.getLocalizedMessage());
                                    }
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    public static void showTTSDialog(final Activity activity, final String extension, final long itemId, final String url, final String title)
    {
        // When the text-to-speech service is running, the user chooses how to queue the item.
        // Otherwise the player screen opens directly, and only this path passes the title.
        if (TTSService.hasInstance()) {
            CharSequence[] items = activity.getResources().getStringArray(R.array.tts_labels);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getText(R.string.tts_new_item));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The indexes 0, 1 and 2 map to append, play now and play next. They must
                    // match the order of R.array.tts_labels.
                    switch (item) {
                        case 0:
                            startTTS(activity, extension, "com.lorvivio.android.newsplus.action.ACTION_APPEND", itemId, url, null);
                            break;
                        case 1:
                            startTTS(activity, extension, "com.lorvivio.android.newsplus.action.ACTION_PlAY_NOW", itemId, url, null);
                            break;
                        case 2:
                            startTTS(activity, extension, "com.lorvivio.android.newsplus.action.ACTION_PlAY_NEXT", itemId, url, null);
                            break;
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            startTTS(activity, extension, null, itemId, url, title);
        }
    }

    /**
     * The item goes to the running service only when both the instance and an action exist.
     * Otherwise the player screen opens and its voices are initialised. The title is sent only on
     * that path.
     */
    private static void startTTS(Activity activity, String extension, String action, long itemId, String url, String title)
    {
        if (TTSService.hasInstance() && action != null) {
            Intent intent = new Intent(activity, TTSService.class);
            intent.setAction(action);
            intent.putExtra("extension", extension);
            intent.putExtra("itemId", itemId);
            intent.putExtra("ttsUrl", url);
            activity.startService(intent);
        } else {
            Intent intent = new Intent(activity, TTSActivity.class);
            intent.putExtra("ttsInitVoices", true);
            intent.putExtra("extension", extension);
            intent.putExtra("itemId", itemId);
            intent.putExtra("ttsUrl", url);
            intent.putExtra("ttsTitle", title);
            activity.startActivity(intent);
        }
    }

    /**
     * Turns a subscription id or tag uid into a scope uid for the private read. For example, subId
     * 5 gives "_feed/" plus that subscription's uid, and a tag of type 11 gives "_folder/". subId
     * takes precedence. An unknown subscription or tag reads nothing, and neither given reads all
     * items.
     */
    public static void read(Activity activity, String extension, long subId, String tagUid)
    {
        if (activity == null) return;
        Context context = activity.getApplicationContext();

        if (subId > 0) {
            Subscription sub = ReaderVar.getSharedReaderManager(context, extension).getSubById(subId, true);
            if (sub != null) {
                ReaderHelper.read(activity, extension, "_feed/"+sub.uid);
            }
        } else if (tagUid != null) {
            Tag tag = ReaderVar.getSharedReaderManager(context, extension).getTagByUid(tagUid, true);
            if (tag != null) {
                if (tag.type == 11)
                    ReaderHelper.read(activity, extension, "_folder/"+tagUid);
                else
                    ReaderHelper.read(activity, extension, "_tag/"+tagUid);
            }
        } else {
            ReaderHelper.read(activity, extension, null);
        }
    }

    private static void read(Activity activity, String extension, String uid)
    {
        if (activity == null) return;

        // A null or empty uid becomes "all".
        if (TextUtils.isEmpty(uid) || uid == null)
            uid = "all";
        Context context = activity.getApplicationContext();
        // The 1000 and true arguments go to getItemIdsBy unchanged. No ids means nothing is
        // queued.
        long itemIds[] = ReaderVar.getSharedReaderManager(context, extension).getItemIdsBy(uid, 1000, true);

        if (itemIds != null && itemIds.length != 0) {
            // A running service gets the whole id array appended. Otherwise the player screen
            // opens with it.
            if (TTSService.hasInstance()) {
                Intent intent = new Intent(activity, TTSService.class);
                intent.setAction("com.lorvivio.android.newsplus.action.ACTION_APPEND");
                intent.putExtra("extension", extension);
                intent.putExtra("itemIds", itemIds);
                activity.startService(intent);
            } else {
                Intent intent = new Intent(activity, TTSActivity.class);
                intent.putExtra("ttsInitVoices", true);
                intent.putExtra("extension", extension);
                intent.putExtra("itemIds", itemIds);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Deletes the component's database file from the app database folder. It also deletes the copy
     * under external NewsPlus/db, but only when external storage is mounted.
     */
    public static void deleteDatabase(Context context, String componentName)
    {
        String name = ExtensionManager.generateDbName(componentName);
        File dbFile = new File(context.getDatabasePath(name).toString());
        if (dbFile.exists())
            dbFile.delete();

        String path2 = "/NewsPlus/db/" + name;
        File dbFile2 = new File(Environment.getExternalStorageDirectory(), path2);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && dbFile2.exists())
            dbFile2.delete();

        // This runs after both deletions. It then resets the stored last sync time and unread
        // count to 0 and clears the cached subscriptions.
        ReaderVar.getSharedReaderManager(context, componentName).reconnectDb();
        Prefs.setLastSyncTime(context, componentName, 0L);
        Prefs.setUnreadCount(context, componentName, 0);
        ReaderVar.clearCachedSubs();
    }

    /**
     * Deletes the package's whole cache folder, which removes the cached files of every uid at
     * once. It uses the same layout as getCacheDirectory and the same external-storage fallback as
     * getCachePath.
     */
    public static void deleteOfflineCache(Context context, String packageName)
    {
        String cacheLocation = Prefs.getOfflineCacheLocation(context);
        if (cacheLocation == null)
            cacheLocation = Environment.getExternalStorageDirectory().getAbsolutePath();

        File cacheDir = new File(cacheLocation + "/NewsPlus/.cache/" + packageName);
        if (cacheDir.exists())
            IOUtilities.deleteDirectory(cacheDir);
    }

    /**
     * Returns null when "error" is true. Missing fields become empty strings. Invalid JSON, or an
     * "error" value that is not a boolean, throws JSONException.
     */
    public static Item parseReadability(String json) throws JSONException
    {
        JSONObject jo = new JSONObject(json);
        if (jo.has("error") && jo.getBoolean("error"))
            return null;

        Item item = new Item();
        item.title   = jo.has("title") ? jo.getString("title") : "";
        item.content = jo.has("content") ? jo.getString("content") : "";
        item.link    = jo.has("url") ? jo.getString("url") : "";
        item.author  = jo.has("author") ? jo.getString("author") : "";
        // org.json's getString returns the text "null" for a JSON null, so that text is turned
        // back into a real null author.
        if (item.author != null && item.author.equals("null")) item.author = null;
        return item;
    }
}
