/*
 * Runs a cache cleanup for each intent the IntentService queue hands it, on its worker thread, but
 * only while the screen is off. First the image cache folder is cut down to a file count set in
 * preferences, by deleting the files that sort first by last-modified. Then the offline cache of
 * either the news source or the stored reader component is handled: each file whose name is not
 * among the manager's cached uids is deleted. A timestamped header is built in mLog and written to
 * a log file on external storage. Bound clients get the running instance through ServiceBinder.
 */
package com.lorvivio.android.newsplus.reader.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.reader.util.FileLastModifiedComparator;
import com.lorvivio.android.util.IOUtilities;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CleanService extends IntentService {

    private static final String LOG_FILENAME     = "clean.log";

    /**
     * Rebuilt at the start of each cleanup and only read by cleanCache, so its content is not kept
     * from one run to the next.
     */
    private StringBuilder       mLog;

    public CleanService() {
        super("CleanService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        cleanCache();
    }

    /**
     * The IBinder must be the ServiceBinder returned by onBind in this process; any other binder
     * makes the cast throw ClassCastException.
     */
    public static CleanService getService(IBinder service) {
        return ((CleanService.ServiceBinder) service).getService();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    @Override
	public void onRebind(Intent intent) {

	}

	@Override
	public boolean onUnbind(Intent intent) {

        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true; // true - rebind
    }

    public class ServiceBinder extends Binder {

        public CleanService getService() {
            return CleanService.this;
        }
    }

    private void cleanCache() {
        
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();

        // With the screen on, nothing is deleted or logged.
        if (!isScreenOn) { // clean cache when screen is off

            Calendar c = Calendar.getInstance();
            // The month name comes from the device's default locale.
            SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
            String formattedDateTime = df.format(c.getTime());

            mLog = new StringBuilder();
            mLog.append("*** ").append(formattedDateTime).append(" ***\n");

            // clean image cache
            cleanImageCache();

            // clean item offline cache
            cleanOfflineCache();

            try {
                // The log folder is always under primary external storage, even when a custom
                // offline cache location is set.
                IOUtilities.writeContent(Environment.getExternalStorageDirectory() + "/NewsPlus/.log/", LOG_FILENAME, mLog.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void cleanImageCache() {

        Context c = getApplicationContext();
        int limit = Prefs.getCacheAutoCleanupImages(c);
        // A negative limit turns image cleanup off; a limit of 0 deletes every file in the folder.
        if (limit < 0) return;

        String path = Prefs.getOfflineCacheLocation(c);
        // With no configured location, the cache falls back to primary external storage.
        if (path == null) path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File cacheFolder = new File(path + "/NewsPlus/.image-cache/");

        if (!cacheFolder.exists()) return;

        // get list of files in the cache folder
        File[] files = cacheFolder.listFiles();
        if (files == null) { // maybe permission denied
            return;
        }

        // cache is still within the limit
        int numberOfFiles = files.length;
        if (numberOfFiles <= limit) return;

        // sort the files array according to last modified
        FileLastModifiedComparator[] compArray = new FileLastModifiedComparator[files.length];
        for (int i = 0; i < files.length; i++) {
            compArray[i] = new FileLastModifiedComparator(files[i]);
        }
        Arrays.sort(compArray);

        // populate the list of files to be deleted
        int len = numberOfFiles - limit;
        String[] paths = new String[len];

        for (int i = 0; i < len; i++) {
            paths[i] = compArray[i].file.getAbsolutePath();
        }
        IOUtilities.deteteFiles(paths);
    }

    private void cleanOfflineCache() {
        Context c = getApplicationContext();
        // A null component name means the built-in news source is used; otherwise the string names
        // a reader component.
        String cnString = Prefs.getReaderComponentName(c);
        if (cnString == null) { // news
            cleanNewsOfflineCache();
        } else {
            cleanReaderOfflineCache(cnString);
        }
    }

    private void cleanNewsOfflineCache() {
        Context c = getApplicationContext();

        String path = Prefs.getOfflineCacheLocation(c);
        if (path == null) path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String packageName = "news";
        File cacheFolder = new File(path + "/NewsPlus/.cache/" + packageName);

        if (!cacheFolder.exists()) return;
        
        File[] files = cacheFolder.listFiles();
        if (files == null || files.length == 0) return;

        int numberOfFiles = files.length;

        Set<String> cachedUids = ReaderVar.getSharedNewsManager(c).getCachedUids();
        // When the manager reports no cached uids, the whole cache for this package is deleted
        // instead of being compared file by file.
        if (cachedUids == null || cachedUids.size() == 0) {
            ReaderHelper.deleteOfflineCache(c, packageName);
            return;
        }
        
        // Orphans are looked for only when there are more files than uids. Example: 12 files and
        // 10 uids go on to the comparison, while 10 files and 10 uids stop here.
        if (numberOfFiles > cachedUids.size()) {

            Set<String> fileNames = new HashSet<String>();
            for (File file : files) {
                fileNames.add(file.getName());
            }

            // After removeAll, only file names that match no cached uid remain; these are the
            // orphans deleted below.
            fileNames.removeAll(cachedUids);
            // clean orphan files
            
            String folder = cacheFolder.getAbsolutePath();
            List<String> paths = new ArrayList<String>();
            for (String f : fileNames) {
                paths.add(folder + "/" + f);
            }

            if (paths.size() > 0) {
                IOUtilities.deteteFiles(paths.toArray(new String[paths.size()]));
            }
        }

    }

    private void cleanReaderOfflineCache(String cnString) {
        Context c = getApplicationContext();
        // The string is parsed as "package/class"; only the package name is used, as the cache
        // subfolder name.
        ComponentName cn = ComponentName.unflattenFromString(cnString);

        String path = Prefs.getOfflineCacheLocation(c);
        if (path == null) path = Environment.getExternalStorageDirectory().getAbsolutePath();
        String packageName = cn.getPackageName();
        File cacheFolder = new File(path + "/NewsPlus/.cache/" + packageName);

        if (!cacheFolder.exists()) return;
        
        File[] files = cacheFolder.listFiles();
        if (files == null || files.length == 0) return;

        int numberOfFiles = files.length;

        // Same orphan logic as the news cache, but the uids come from the manager for this
        // component.
        Set<String> cachedUids = ReaderVar.getSharedReaderManager(c, cn).getCachedUids();
        if (cachedUids == null || cachedUids.size() == 0) {
            ReaderHelper.deleteOfflineCache(c, packageName);
            return;
        }
        
        if (numberOfFiles > cachedUids.size()) {

            Set<String> fileNames = new HashSet<String>();
            for (File file : files) {
                fileNames.add(file.getName());
            }

            fileNames.removeAll(cachedUids);
            // clean orphan files
            
            String folder = cacheFolder.getAbsolutePath();
            List<String> paths = new ArrayList<String>();
            for (String f : fileNames) {
                paths.add(folder + "/" + f);
            }

            if (paths.size() > 0) {
                IOUtilities.deteteFiles(paths.toArray(new String[paths.size()]));
            }
        }
    }
}
