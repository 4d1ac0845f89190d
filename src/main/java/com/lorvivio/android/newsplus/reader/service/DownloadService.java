/*
 * Holds a set of file downloads in memory and exposes them to clients through a DSInterface AIDL
 * binder. Each download is keyed by the hashCode of its URL, and clients pass that int key to
 * later calls. Started intents and the binder's add method both create a Download, hand it this
 * service's Messenger and start it. When a download sends MSG_DOWNLOAD_FINISHED, the handler
 * checks all entries and cancels the download notification once none is still active. The service
 * stops itself when remove empties the list or when clearDownloadlist runs.
 */
package com.lorvivio.android.newsplus.reader.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.reader.util.Download;
import com.lorvivio.android.util.AndroidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadService extends Service {
    public static final int    MSG_DOWNLOAD_FINISHED  = 1;

    public static final String EXTRA_DOWNLOAD_LOCAL   = "download_local";
    public static final String EXTRA_DOWNLOAD_MESSENGER = "download_messenger";
    public static final String EXTRA_DOWNLOAD_TYPE    = "download_type";


    /**
     * Keyed by url.hashCode(), so two URLs with the same hash share one slot, and the second one
     * is never added.
     */
    private SparseArray<Download>   downloadList = new SparseArray<Download>();
    /**
     * Given to each Download so it can post MSG_DOWNLOAD_FINISHED back. The handler is created
     * with the Looper of the thread that builds the service, which is the main thread.
     */
    public Messenger messenger = new Messenger(new IncomingHandler());
    
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DOWNLOAD_FINISHED:
                    onDownloadFinished();
                    break;

                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Runs after any download reports that it finished. The notification is cancelled only once no
     * entry is still at status PAUSED or lower; an empty list counts as all finished.
     */
    private void onDownloadFinished() {
        boolean finished = true;
        // check if all download finishes
        for (int i=0; i<downloadList.size(); i++) {
            int key = downloadList.keyAt(i);
            Download download = downloadList.get(key);
            // a status of PAUSED or lower counts as not finished
            if (download.getStatus() <= Download.PAUSED) {
                finished = false;
            }
        }
        if (finished) {
            AppHelper.cancelNotification(this, R.id.notification_download_media);
        }
        
    }
    
    private final DSInterface.Stub mBinder = new DSInterface.Stub() {

        @Override
        public void add(String url, String local, String type) throws RemoteException {
            try {
                // A negative index means no entry for this key yet; an existing key is ignored, so
                // adding the same URL twice does not restart it.
                int index = downloadList.indexOfKey(url.hashCode());
                if (index < 0) {
                    Download d = new Download(getBaseContext(), url, local, type);
                    d.messenger = messenger;
                    downloadList.put(url.hashCode(), d);
                    // Starting goes through download(), which calls resume on the new entry.
                    download(url.hashCode());
                }
            } catch (Exception e) {
                // Failures in these calls are shown to the user as a toast and are not passed back
                // to the caller as RemoteException.
                AndroidUtils.showToast(getApplicationContext(), e.getLocalizedMessage());
            }
        }

        @Override
        public void download(int key) throws RemoteException {
            try {
                Download download = downloadList.get(key);
                download.resume();
            } catch (Exception e) {
                AndroidUtils.showToast(getApplicationContext(), e.getLocalizedMessage());
            }
        }
        
        @Override
        public void remove(int key) throws RemoteException {
            try {
                Download download = downloadList.get(key);
                download.cancel();
                // Unlike cancel(), the entry is also taken out of the list, and the service stops
                // once the list is empty.
                downloadList.remove(key);
                if (downloadList.size() == 0) {
                    stopSelf();
                }
            } catch (Exception e) {
                AndroidUtils.showToast(getApplicationContext(), e.getLocalizedMessage());
            }
        }

        @Override
        public void cancel(int key) throws RemoteException {
            try {
                Download download = downloadList.get(key);
                // The cancelled entry stays in the list, so its key still answers status and
                // detail queries.
                download.cancel();
            } catch (Exception e) {
                AndroidUtils.showToast(getApplicationContext(), e.getLocalizedMessage());
            }
        }

        @Override
        public void clearDownloadlist() throws RemoteException {
            for (int i = 0; i < downloadList.size(); i++) {
                int key = downloadList.keyAt(i);
                Download download = downloadList.get(key);
                download.cancel();
            }
            // Every entry is cancelled before the list is cleared, and the service stops even if
            // it was already empty.
            downloadList.clear();
            stopSelf();
        }

        @Override
        public void pause(int key) throws RemoteException {
            // Unlike add, remove and cancel, pause and resume have no try block, so an exception
            // here reaches the caller.
            Download download = downloadList.get(key);
            download.pause();
        }

        @Override
        public void resume(int key) throws RemoteException {
            Download download = downloadList.get(key);
            download.resume();
        }

        @Override
        public String getDownloadLocal(int key) throws RemoteException {
            Download download = downloadList.get(key);
            return download.fileLocal;
        }

        @Override
        public int getDownloadStatus(int key) throws RemoteException {
            Download download = downloadList.get(key);
            return download.getStatus();
        }

        @Override
        public int getDownloadlistSize() throws RemoteException {
            return downloadList.size();
        }

        @Override
        public int getDownloadProgress(int key) throws RemoteException {
            Download download = downloadList.get(key);
            // The progress value is cast to int before it is returned over the binder.
            return (int) download.getProgress();
        }

        @Override
        public String getDownloadFilename(int key) throws RemoteException {
            Download download = downloadList.get(key);
            return download.getFileName();
        }

        @Override
        public String getDownloadFileType(int key) throws RemoteException {
            Download download = downloadList.get(key);
            return download.fileType;
        }

        @Override
        public String getDownloadElapsedTime(int key) throws RemoteException {
            Download download = downloadList.get(key);
            return download.getElapsedTime();
        }

        @Override
        public String getDownloadRemainingTime(int key) throws RemoteException {
            Download download = downloadList.get(key);
            return download.getRemainingTime();
        }

        @Override
        public float getDownloadSpeed(int key) throws RemoteException {
            Download download = downloadList.get(key);
            return download.getSpeed();
        }

        @Override
        public long getDownloadLaunchTime(int key) throws RemoteException {
            Download download = downloadList.get(key);
            return download.getLaunchTime();
        }

        @Override
        public String getDownloadUrl(int key) throws RemoteException {
            Download download = downloadList.get(key);
            return download.getUrl();
        }
        
        @Override
        public List<String> getDownloadlist() throws RemoteException {
            List<String> list = new ArrayList<String>();
            for (int i = 0; i < downloadList.size(); i++) {
                // Keys are returned as decimal strings; clients parse them back to int for the
                // per-key calls.
                list.add(String.valueOf(downloadList.keyAt(i)));
            }
            return list;
        }
    };

    @Override
    public void onStart(Intent intent, int startId) {

        try {
            // The intent's data URI is the remote address, and EXTRA_DOWNLOAD_LOCAL gives the
            // target file path.
            Uri url = intent.getData(); // the url of the file

            if (url != null) {
                String local = intent.getStringExtra(EXTRA_DOWNLOAD_LOCAL);
                String type = intent.getStringExtra(EXTRA_DOWNLOAD_TYPE);

                File output = new File(local);
                // The target file's parent folders are created first, so the Download can write to
                // that path.
                new File(output.getParent()).mkdirs();
                // Goes through the same add path as binder clients, so a URL already in the list
                // is not queued again. Any exception while starting, such as a missing local
                // extra, is ignored.
                mBinder.add(url.toString(), local, type);

            }

        } catch (Exception e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same stub, so all bound clients see one shared download list.
        return mBinder;
    }
}
