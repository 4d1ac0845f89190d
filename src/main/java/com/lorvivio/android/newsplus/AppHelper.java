/*
 * Static helpers shared by the screens, services and widgets of the app: navigating to the home or
 * login screen, broadcasting refresh signals, starting and stopping syncs, and scheduling a
 * repeating sync alarm plus a daily clean-up alarm. Several paths depend on
 * ReaderVar.getCurrentApp or on a null extension component name to choose between the news side
 * (NewsHelper) and the reader side (ReaderHelper). Other helpers queue media downloads, register
 * saved files with the media store, delete databases and caches, share an item's text, and install
 * launcher shortcuts. Most settings are read from and written back to Prefs, so for example
 * deleteAllDatabases resets the last sync time that scheduleSync later reads.
 */
package com.lorvivio.android.newsplus;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;

import com.lorvivio.android.newsplus.extension.ExtensionManager;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.provider.Topic;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.newsplus.reader.provider.Tag;
import com.lorvivio.android.newsplus.reader.service.CleanService;
import com.lorvivio.android.newsplus.reader.service.DownloadService;
import com.lorvivio.android.newsplus.reader.service.SyncService;
import com.lorvivio.android.newsplus.reader.ui.DownloadActivity;
import com.lorvivio.android.newsplus.ui.HomeActivity;
import com.lorvivio.android.newsplus.ui.HomeTabletActivity;
import com.lorvivio.android.newsplus.ui.SendLogActivity;
import com.lorvivio.android.reader.ReaderConst;
import com.lorvivio.android.reader.ThemeManager;
import com.lorvivio.android.util.ActivityUtils;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.HtmlUtils;
import com.lorvivio.android.util.IOUtilities;
import com.lorvivio.android.util.UrlUtils;
import com.lorvivio.android.view.IntentChooserDialog;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;

public class AppHelper {
    /**
     * Intent actions for lists, item views, widget clicks and fullscreen changes; toggleFullscreen
     * broadcasts ACTION_FULLSCREEN.
     */
    public static final String ACTION_READER_ITEM_LIST        = "com.lorvivio.android.newsplus.action.READER_ITEM_LIST";
    public static final String ACTION_NEWS_ITEM_LIST          = "com.lorvivio.android.newsplus.action.NEWS_ITEM_LIST";
    public static final String ACTION_READER_ITEM_VIEW        = "com.lorvivio.android.newsplus.action.READER_ITEM_VIEW";
    public static final String ACTION_NEWS_ITEM_VIEW          = "com.lorvivio.android.newsplus.action.NEWS_ITEM_VIEW";
    public static final String ACTION_WIDGET_ITEM_CLICK       = "com.lorvivio.android.newsplus.action.WIDGET_ITEM_CLICK";
    public static final String ACTION_FULLSCREEN              = "com.lorvivio.android.newsplus.action.FULLSCREEN";

    /**
     * Refresh signals sent by the refreshUI overloads: the unread and force-refresh actions go
     * through LocalBroadcastManager, so only receivers in this process see them.
     */
    public static final String ACTION_UNREAD_MODIFIED         = "com.lorvivio.android.newsplus.action.UNREAD_MODIFIED";
    public static final String ACTION_FORCE_REFRESH_UI        = "com.lorvivio.android.newsplus.action.FORCE_REFRESH_UI";
    public static final String ACTION_REFRESH_ITEM_POSITION   = "com.lorvivio.android.newsplus.action.REFRESH_ITEM_POSITION";
    public static final String ACTION_REFRESH_ITEM_LIST       = "com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST";
    public static final String ACTION_REFRESH_ITEM_LIST_POSITION = "com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST_POSITION";
    
    /**
     * Sent with context.sendBroadcast rather than locally, so receivers registered with the
     * system, such as widget providers, also get it.
     */
    public static final String ACTION_WIDGET_UPDATE           = "com.lorvivio.android.newsplus.action.WIDGET_UPDATE";
    
    /**
     * Values compared against ReaderVar.getCurrentApp to choose between the news and reader code
     * paths.
     */
    public static final int APP_NEWS                          = 0;
    public static final int APP_READER                        = 1;

    /**
     * Prefixes on the widget item type string; startSyncFromWidget strips them to get the uid to
     * sync.
     */
    public static final String TYPE_PREFIX_TAG                = "_tag/";
    public static final String TYPE_PREFIX_FOLDER             = "_folder/";
    public static final String TYPE_PREFIX_FEED               = "_feed/";
    public static final String TYPE_PREFIX_TOPIC              = "_topic/";
    
    /**
     * Replaces the current screen with BootstrapActivity; the finally block finishes the caller
     * even if the start fails and only a toast is shown.
     */
    public static void startLogin(Activity activity) {
        Intent intent = new Intent(activity, BootstrapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            AndroidUtils.showToast(activity, e.getLocalizedMessage());
        } finally {
            activity.finish();
        }
    }
    
    /**
     * Chooses the tablet or phone home activity with the same test BootstrapActivity uses, then
     * finishes the caller; unlike startLogin, a failed start is not caught.
     */
    public static void goHome(Activity activity) {
        Intent intent;
        if (ThemeManager.useTabletInterface(activity, Prefs.usePhoneUI(activity))) {
            // Tablet UI
            intent = new Intent(activity, HomeTabletActivity.class);
        } else {
            // Phone UI
            intent = new Intent(activity, HomeActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
    
    /**
     * Sends both the local unread-modified signal and the global widget update.
     */
    public static void refreshUI(Context context) {
        refreshUI(context, true, true);
    }
    
    /**
     * Either broadcast can be left out, e.g. refreshUI(ctx, true, false) updates open screens but
     * not widgets.
     */
    public static void refreshUI(Context context, boolean intent_unread_modified, boolean intent_widget_update) {
        if (intent_unread_modified) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_UNREAD_MODIFIED));
        }
        
        if (intent_widget_update) {
            context.sendBroadcast(new Intent(ACTION_WIDGET_UPDATE));
        }
    }

    /**
     * Always updates widgets; hard sends the force-refresh action instead of the unread-modified
     * one, never both.
     */
    public static void refreshUI(Context context, boolean hard) {
        Intent intent;
        if (hard) {
            intent = new Intent(ACTION_FORCE_REFRESH_UI);
        } else {
            intent = new Intent(ACTION_UNREAD_MODIFIED);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        context.sendBroadcast(new Intent(ACTION_WIDGET_UPDATE));
    }

    /**
     * The reader sync is started with a null extension component name, leaving the choice of
     * extension to ReaderHelper.
     */
    public static void startSync(Activity activity) {
        if (ReaderVar.getCurrentApp(activity) == APP_NEWS) {
            NewsHelper.startSync(activity, false, true);
        } else {
            ReaderHelper.startSync(activity, null, false, true);
        }
    }

    public static void stopSync(Activity activity) {
        if (ReaderVar.getCurrentApp(activity) == APP_NEWS) {
            NewsHelper.stopSync(activity);
        } else {
            ReaderHelper.stopSync(activity);
        }
    }

    /**
     * A null cn means the widget shows news; otherwise cn names the reader extension, and itemType
     * narrows the sync, e.g. "_feed/abc" syncs subscription "abc" only, while a null or unprefixed
     * type syncs everything.
     */
    public static void startSyncFromWidget(Context context, String cn, String itemType) {
        String itemUid;
        if (cn == null) {
            // sync news
            if (itemType != null && itemType.startsWith(TYPE_PREFIX_TOPIC)) {
                // sync this news topic only
                itemUid = itemType.replaceFirst(TYPE_PREFIX_TOPIC, "");
                NewsHelper.startSyncByTopicUid(context, itemUid);
            } else {
                // sync all
                NewsHelper.startSync(context, Prefs.isOfflineUsage(context), true);
            }
        } else {
            // sync reader
            if (itemType != null && (itemType.startsWith(TYPE_PREFIX_TAG) || itemType.startsWith(TYPE_PREFIX_FOLDER))) {
                // sync this tag/folder only
                itemUid = itemType.replaceFirst(TYPE_PREFIX_TAG, "").replaceFirst(TYPE_PREFIX_FOLDER, "");
                ReaderHelper.startSyncByTagUid(context, cn, itemUid);
            } else if (itemType != null && itemType.startsWith(TYPE_PREFIX_FEED)) {
                itemUid = itemType.replaceFirst(TYPE_PREFIX_FEED, "");
                ReaderHelper.startSyncBySubUid(context, cn, itemUid);
            } else {
                // sync all
                ReaderHelper.startSync(context, cn, Prefs.isOfflineUsage(context), true);
            }
        }
        
        // The toast is shown whichever sync path was taken.
        AndroidUtils.showToast(context, context.getText(R.string.msg_sync_started));
    }
    
    public static void cancelNotification(Context context, int notificationId) {
        NotificationManager nman = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nman.cancel(notificationId);
    }
    
    /**
     * Installs both alarms; OnBootCompletedReceiver calls this after a reboot because alarms do
     * not survive one.
     */
    public static void schedule(Context context) {
        scheduleSync(context);
        scheduleClean(context);
    }
    
    public static void removeSchedule(Context context) {
        removeScheduleSync(context);
        removeScheduleClean(context);
    }

    public static void startStrictMode() {
    }

    /**
     * Rebuilt on every call; AlarmManager.cancel matches it against the scheduled alarm because
     * the intent targets the same service.
     */
    private static PendingIntent getSyncSender(Context context) {
        return PendingIntent.getService(context, 0, new Intent(context, SyncService.class), 0);
    }

    /**
     * Sets a repeating wake-up alarm whose first run lines up with the last sync, e.g. interval
     * 60, lastSync 100, now 250: mod = 150 / 60 + 1 = 3, first delay = 3 * 60 + 100 - 250 = 30, so
     * it fires at 280, three intervals after the last sync. With no recorded sync the first run is
     * one full interval away; a zero or negative interval removes the alarm instead.
     */
    public static void scheduleSync(Context context) {
        long firstInterval;
        long interval = Prefs.getSyncInterval(context);
        
        if (interval > 0) {
            long now = System.currentTimeMillis();
            long lastSync = Prefs.getLastSyncTime(context);
            if (lastSync <= 0) {
                firstInterval = interval; 
            } else {
                // align the first run to the schedule of the last sync
                long mod = (now - lastSync) / interval + 1;
                firstInterval = mod * interval + lastSync - now;
            }
    
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The delay is measured on the wall clock but added to elapsed realtime, the clock
            // this alarm type uses.
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + firstInterval, interval, getSyncSender(context));
        } else {
            removeScheduleSync(context);
        }
    }

    public static void removeScheduleSync(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getSyncSender(context));
    }

    private static PendingIntent getCleanSender(Context context) {
        // Targets CleanService, so it is a separate alarm from the sync one even though both use
        // request code 0.
        return PendingIntent.getService(context, 0, new Intent(context, CleanService.class), 0);
    }

    /**
     * Runs CleanService daily starting at 04:00 local time tomorrow; because a day is always
     * added, calling this at 01:00 delays the first run by about 27 hours, not 3.
     */
    private static void scheduleClean(Context context) {
        
        long firstInterval;
        // One day in milliseconds: 86,400,000.
        long interval = 24 * 3600 * 1000;
        
        // tomorrow at 4:00
        Calendar rightNow = Calendar.getInstance();
        rightNow.setTimeZone(TimeZone.getDefault());
        rightNow.add(Calendar.DAY_OF_MONTH, 1);
        rightNow.set(Calendar.HOUR_OF_DAY, 4);
        rightNow.set(Calendar.MINUTE, 0);
        rightNow.set(Calendar.SECOND, 0);
        rightNow.set(Calendar.MILLISECOND, 0);
        
        long now = System.currentTimeMillis();
        firstInterval = rightNow.getTimeInMillis() - now;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + firstInterval, interval, getCleanSender(context));
    }

    private static void removeScheduleClean(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(getCleanSender(context));
    }

    /**
     * Maps a menu index to an action: indexes 2 and 5 open SendLogActivity, 5 with the send-log
     * extra set to true, the others open a web page, and any other index does nothing.
     */
    public static void doFeedback(Activity activity, int index) {
        switch (index) {
            case 0:
                ActivityUtils.openInBrowser(activity, "http://vendor.example/app");
                break;
            case 1:
                ActivityUtils.openInBrowser(activity, "http://site.example/forum");
                break;
            case 2:
                activity.startActivity(new Intent(activity, SendLogActivity.class));
                break;
            case 3:
                ActivityUtils.openInBrowser(activity, "http://site.example/feedback");
                break;
            case 4:
                ActivityUtils.openInBrowser(activity, "http://crowdin.net/project/greader");
                break;
            case 5:
                Intent intent = new Intent(activity, SendLogActivity.class);
                intent.putExtra("com.lorvivio.android.newsplus.extra.SEND_LOG", true);
                activity.startActivity(intent);
                break;
            case 6:
                ActivityUtils.openInBrowser(activity, "http://vendor.example/app/updates");
                break;
        }
    }
    
    /**
     * Flips the stored fullscreen setting and the window state together, then broadcasts the new
     * state locally as the "fullscreen" extra.
     */
    public static void toggleFullscreen(Activity activity) {
        boolean fullscreen = Prefs.isFullscreen(activity);
        
        if (fullscreen) {
            AndroidUtils.setFullscreen(activity, false);
            Prefs.setFullscreen(activity, false);
        } else {
            AndroidUtils.setFullscreen(activity, true);
            Prefs.setFullscreen(activity, true);
        }
        
        Intent intent = new Intent(ACTION_FULLSCREEN);
        intent.putExtra("fullscreen", !fullscreen);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
    
    /**
     * Sets one window flag and clears the opposite one, so the two are never both set.
     */
    public static void updateFullscreenStatus(Activity activity, boolean fullscreen) {
        if (fullscreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Starts DownloadService with the media URL as data, the local target path and the type as
     * extras, then posts an auto-cancelling notification that opens DownloadActivity with
     * startDownloading set.
     */
    public static void downloaMedia(Context context, String mediaUrl, String offlineUrl, String keyword) {
        // download
        Intent downloadIntent = new Intent(context, DownloadService.class);
        downloadIntent.setData(Uri.parse(mediaUrl));
        downloadIntent.putExtra("download_local", offlineUrl);
        downloadIntent.putExtra("download_type", keyword);
        context.startService(downloadIntent);

        // notification
        int icon = android.R.drawable.stat_sys_download_done;
        CharSequence tickerText = context.getText(R.string.app_name);
        CharSequence contentText = context.getText(R.string.download_downloading_files);
        long when = System.currentTimeMillis();
        CharSequence contentTitle = tickerText;

        Intent notificationIntent = new Intent(context, DownloadActivity.class);
        PendingIntent contentIntent;

        notificationIntent.putExtra("startDownloading", true);
        // Request code 0 and no flags: a matching pending intent that already exists is reused
        // rather than replaced.
        contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentTitle(contentTitle).setContentText(contentText).setTicker(contentText).setSmallIcon(icon).setWhen(when).setAutoCancel(true).setContentIntent(contentIntent);

        NotificationManager nman = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed resource id, so each new download replaces the previous notification, and
        // cancelNotification can remove it with the same id.
        nman.notify(R.id.notification_download_media, builder.build());
    }

    /**
     * Builds the target path under the media download folder, e.g. itemUid "42" gives "id1662_"
     * (the string hash) before the file name taken from the URL; a null URL yields null and an
     * empty uid gives no prefix.
     */
    public static String getDownloadMediaFileName(String sourceUrl, String itemUid) {
        if (sourceUrl == null)
            return null;

        return ReaderAPI.MEDIA_DOWNLOAD_PATH + (TextUtils.isEmpty(itemUid) ? "" : "id" + itemUid.hashCode() + "_") + UrlUtils.getFileName(sourceUrl, true);
    }

    /**
     * Inserts the file into the image, video or audio table chosen by the MIME type prefix, then
     * asks the media scanner to index it; for any other type nothing is inserted and no scan is
     * requested.
     */
    public static void saveToMedia(Context context, File file, String mimeType) {
        ContentValues cv = new ContentValues();
        cv.put(Images.Media.TITLE, file.getName());
        cv.put(Images.Media.DISPLAY_NAME, file.getName());
        cv.put(Images.Media.MIME_TYPE, mimeType);
        File parent = file.getParentFile();
        // Lowercased parent path whose hash is used as the bucket id, so files in one folder share
        // a gallery bucket.
        String path = parent.toString().toLowerCase();
        String name = "News+";
        
        cv.put(Images.Media.DATA, file.getAbsolutePath());
        cv.put(Images.Media.SIZE, file.length());

        Uri newUri = null;
        
        if (mimeType.startsWith("image")) {
            cv.put(Images.Media.BUCKET_ID, path.hashCode());
            cv.put(Images.Media.BUCKET_DISPLAY_NAME, name);
            newUri = context.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, cv);
        } else if (mimeType.startsWith("video")) {
            cv.put(Video.Media.BUCKET_ID, path.hashCode());
            cv.put(Video.Media.BUCKET_DISPLAY_NAME, name);
            newUri = context.getContentResolver().insert(Video.Media.EXTERNAL_CONTENT_URI, cv);
        } else if (mimeType.startsWith("audio")) {
            cv.put(Audio.Media.ALBUM, name);
            cv.put(Audio.Media.ARTIST, name);
            cv.put(Audio.Media.IS_RINGTONE, false);
            cv.put(Audio.Media.IS_NOTIFICATION, false);
            cv.put(Audio.Media.IS_ALARM, false);
            cv.put(Audio.Media.IS_MUSIC, true);
            
            // Audio picks its table from the file path, unlike images and video, which always use
            // the external table.
            Uri baseUri = Audio.Media.getContentUriForPath(file.getAbsolutePath());
            newUri = context.getContentResolver().insert(baseUri, cv);
        }

        // A null URI means the insert failed or the type was unsupported, so the scan request is
        // skipped.
        if (newUri != null)
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /**
     * Removes the named database from app storage and, when external storage is mounted, a copy
     * under NewsPlus/db on it; missing files are skipped and cached subscriptions are always
     * cleared.
     */
    public static void deleteDatabase(Context context, String dbName) {
        File file = new File(context.getDatabasePath(dbName).toString());
        if (file.exists()) {
            file.delete();
        }
        
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String dbLocation = "/NewsPlus/db/" + dbName;
            file = new File(Environment.getExternalStorageDirectory(), dbLocation);
            if (file.exists()) {
                file.delete();
            }
        }
        
        ReaderVar.clearCachedSubs();
    }
    
    /**
     * Deletes the news database and one reader database per available extension, keyed by the
     * extension's short component name.
     */
    public static void deleteAllDatabases(Context context) {
        NewsHelper.deleteDatabase(context);
        ExtensionManager extManager = ExtensionManager.getInstance(context);
        List<ExtensionManager.ExtensionListing> availableExtensions = extManager.getAvailableExtensions();
        for (ExtensionManager.ExtensionListing ext : availableExtensions) {
            String cn = ext.componentName.flattenToShortString();
            ReaderHelper.deleteDatabase(context, cn);
        }
        
        // Both shared managers reconnect after their files were removed.
        ReaderVar.getSharedReaderManager(context).reconnectDb();
        ReaderVar.getSharedNewsManager(context).reconnectDb();
        
        // A zero last sync time makes the next scheduleSync wait a full interval before the first
        // run.
        Prefs.setLastSyncTime(context, 0);
        Prefs.setUnreadCount(context, 0);
        ReaderVar.clearCachedSubs();
    }
    
    /**
     * Uses the configured offline cache location, or the external storage root when none is set,
     * and removes its NewsPlus/.image-cache folder.
     */
    public static void deleteImageCache(Context context) {
        String offlineLocation = Prefs.getOfflineCacheLocation(context);
        if (offlineLocation == null) {
            offlineLocation = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        File file = new File(offlineLocation + "/NewsPlus/.image-cache/");
        if (file.exists()) {
            IOUtilities.deleteDirectory(file);
        }
    }
    
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static PluginState getPluginState(int value) {
        PluginState state;
        switch (value) {
            case 1:
                state = PluginState.ON;
                break;
            case 2:
                state = PluginState.ON_DEMAND;
                break;
            default:
                // 0
                state = PluginState.OFF;
                break;
        }
        return state;
    }
    
    /**
     * Builds plain share text in the format chosen in Prefs and sends it through the remembered
     * default target, or through a chooser dialog when there is none.
     */
    public static void sendTo(Activity activity, String title, String itemUrl, String content, boolean useDefault) {
        title = HtmlUtils.stripTags(title, true);
        // An unknown format setting leaves the text empty.
        String text = "";

        int sendTo = Prefs.getItemSendTo(activity);
        switch (sendTo) {
            case ReaderConst.PREF_SEND_LINK:
                // url
                text = itemUrl;
                break;
                
            case ReaderConst.PREF_SEND_TITLE_LINK:
                // title & url
                text = title + "\n\n" + itemUrl;
                break;
                
            case ReaderConst.PREF_SEND_LINK_SUMMARY:
                // url & summary
                text = itemUrl + "\n\n" + HtmlUtils.stripTags(content, true);
                text += "\n\n" + "-- " + activity.getString(R.string.app_name);
                break;
                
            case ReaderConst.PREF_SEND_TITLE_LINK_SUMMARY:
                // title & url & summary
                text = title + "\n\n" + itemUrl + "\n\n" + HtmlUtils.stripTags(content, true);
                text += "\n\n" + "-- " + activity.getString(R.string.app_name);
                break;
                
            case ReaderConst.PREF_SEND_TITLE_SUMMARY_LINK:
                // title & summary & url
                text = title + "\n\n" + HtmlUtils.stripTags(content, true) + "\n\n" + itemUrl;
                text += "\n\n" + "-- " + activity.getString(R.string.app_name);
                break;
        }

        // HTML entities are unescaped after the text is assembled, so both title and summary are
        // covered.
        text = StringEscapeUtils.unescapeHtml4(text);
        
        boolean started = false;

        if (useDefault) {
            // The stored default is an activity class name, matched against every activity that
            // accepts plain-text sends.
            String share = Prefs.getShareDefault(activity);
        
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
    
            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
            if (!resInfo.isEmpty()) {
                for (ResolveInfo info : resInfo) {
                    String packageName = info.activityInfo.packageName;
                    String name = info.activityInfo.name;
                    if (share != null && name.equals(share)) {
                        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        // Limits the send to the matched package; it is still wrapped in a system
                        // chooser.
                        shareIntent.setPackage(packageName);
                        activity.startActivity(Intent.createChooser(shareIntent, activity.getText(R.string.txt_send_to)));
                        started = true;
                        break;
                    }
                }
            }
        }

        // Reached when useDefault is false, no default is stored, or the stored activity is no
        // longer installed.
        if (!started) {
            IntentChooserDialog dialog = new IntentChooserDialog(activity, title, text, new IntentChooserDialog.ReadyListener() {                
                @Override
                public void ready(Context context, String componentName, boolean remember) {
                    // The dialog reports the chosen component; the default is saved only when the
                    // user asks to remember it and cleared otherwise.
                    if (remember) {
                        Prefs.setShareDefault(context, componentName);
                    } else {
                        Prefs.setShareDefault(context, null);
                    }
                }
            });
            dialog.show();
        }
    }
    
    /**
     * A throwaway WebView is built only to call clearCache, which clears the cache the app's web
     * views share.
     */
    public static void clearWebViewCache(Context context, boolean includeDiskFiles) {
        WebView webview = new WebView(context);
        webview.clearCache(includeDiskFiles);
    }
    
    /**
     * Names the shortcut from the first match among subscription id, tag uid and topic id, falling
     * back to the "all" label; if the chosen item is not found, no shortcut is made.
     */
    public static void createShortCut(Context context, String cn, long subId, String tagUid, long topicId) {
        try {
            String name;
            String subUid = null;
            String topicUid = null;
    
            if (subId > 0) {
                Subscription sub = ReaderVar.getSharedReaderManager(context).getSubById(subId, true);
                if (sub == null) return;
                name = sub.title;
                subUid = sub.uid;
            } else if (tagUid != null) {
                Tag tag = ReaderVar.getSharedReaderManager(context).getTagByUid(tagUid, true);
                if (tag == null) return;
                name = tag.toLabel(context).toString();
            } else if (topicId > 0) {
                Topic topic = Topic.getTopicById(context, topicId, true);
                if (topic == null) return;
                name = topic.title;
                topicUid = topic.uid;
            } else {
                name = context.getString(R.string.label_all);
            }
    
            if (name != null) {
                Class<? extends Activity> target;
                if (ThemeManager.useTabletInterface(context, Prefs.usePhoneUI(context))) {
                    // Tablet UI
                    target = HomeTabletActivity.class;
                } else {
                    // Phone UI
                    target = HomeActivity.class;
                }
                Intent shortcutIntent = new Intent(context, target);
                shortcutIntent.setAction(Intent.ACTION_MAIN);
                shortcutIntent.putExtra("force_recreate", true);
                // tagUid is added whenever it was passed, even if a subscription supplied the
                // name.
                if (cn != null) shortcutIntent.putExtra("extension", cn);
                if (topicUid != null) shortcutIntent.putExtra("topicUid", topicUid);
                if (subUid != null) shortcutIntent.putExtra("subUid", subUid);
                if (tagUid != null) shortcutIntent.putExtra("tagUid", tagUid);
                // NEW_TASK is set because the launcher starts this intent from outside the app.
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, R.drawable.icon);
                // Both an icon resource and a decoded bitmap are supplied.
                intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));
                
                // Asks the launcher to install the shortcut; any failure above is only printed, so
                // callers get no error.
                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
