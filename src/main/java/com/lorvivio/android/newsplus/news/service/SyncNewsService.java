/*
 * Runs news syncs on the IntentService worker thread, one intent at a time. An intent naming a
 * topic by id or uid syncs only that topic; any other intent runs a full sync when it is manual or
 * auto-update is enabled. Progress and outcome are reported through local broadcasts, an optional
 * system notification and toasts, and a finally block always clears NewsHelper.isSyncing and sends
 * ACTION_SYNC_FINSHED. After the sync, offline contents may be downloaded depending on the intent
 * and preferences. A context-registered receiver lets other code stop the service, and bound
 * clients reach the instance through ServiceBinder.
 */
package com.lorvivio.android.newsplus.news.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvivio.android.newsplus.BootstrapActivity;
import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.provider.NewsManager;
import com.lorvivio.android.newsplus.news.provider.Topic;
import com.lorvivio.android.reader.api.ReaderException;
import com.lorvivio.android.util.AndroidUtils;

import java.io.IOException;

public class SyncNewsService extends IntentService {
	public static final String	ACTION_SYNC_FINSHED				= "com.lorvivio.android.newsplus.action.SYNC_FINISHED";			
	public static final String	ACTION_SYNC_SUBS_FINISHED		= "com.lorvivio.android.newsplus.action.SYNC_SUBS_FINISHED";	
	public static final String	ACTION_REFRESH_ITEM_LIST		= "com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST";		
													
	public static final String	ACTION_STOP_SYNC				= "com.lorvivio.android.newsplus.action.STOP_SYNC";
	public static final String	ACTION_STOP_SYNC_RESULT			= "com.lorvivio.android.newsplus.action.STOP_SYNC_RESULT";
	public static final String	ACTION_START_SYNC_RESULT		= "com.lorvivio.android.newsplus.action.START_SYNC_RESULT";		
	public static final String	ACTION_SYNC_ERROR				= "com.lorvivio.android.newsplus.action.STOP_SYNC_ERROR";
	public static final String	ACTION_SYNC_ERROR_LOGIN			= "com.lorvivio.android.newsplus.action.STOP_SYNC_ERROR_LOGIN";
	public static final String	ACTION_START_MARK_AS_READ		= "com.lorvivio.android.newsplus.action.START_MARK_AS_READ";	
	public static final String	ACTION_START_MARK_AS_READ_RESULT= "com.lorvivio.android.newsplus.action.START_MARK_AS_READ_RESULT";
	public static final String	ACTION_UNREAD_MODIFIED			= "com.lorvivio.android.newsplus.action.UNREAD_MODIFIED";		
	public static final String	EXTRA_SYNC_OFFLINE				= "sync_offline";
	public static final String	EXTRA_MANUAL_SYNC				= "manual_sync";

	/**
	 * Registered through the Context in onCreate, not through LocalBroadcastManager, so
	 * ACTION_STOP_SYNC has to be sent with Context.sendBroadcast to reach it; it stays registered
	 * from onCreate until onDestroy.
	 */
	private final BroadcastReceiver	receiver						= new BroadcastReceiver() {
	                                                                @Override
	                                                                public void onReceive(Context c, Intent intent) {
	                                                                	String action = intent.getAction();

	                                                                	if (action.equals(ACTION_STOP_SYNC)) {
	                                                                		stopSync();
	                                                                	}
	                                                                }
	                                                            };

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public SyncNewsService() {
		super("SyncNewsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context c = getApplicationContext();
		Topic topic = null;

		// A positive topicId wins over topicUid. getLongExtra defaults to 0, so an intent carrying
		// neither extra leaves topic null and takes the full-sync branch.
		long topicId = intent.getLongExtra("topicId", 0);
		String topicUid = intent.getStringExtra("topicUid");
		if (topicId > 0) {
			topic = Topic.getTopicById(c, topicId, true);
		} else if (topicUid != null) {
			topic = Topic.getTopicByUid(c, topicUid, true);
		}
		intent.getBooleanExtra("unreadOnly", true);

		// Stays 0 when no sync ran or the sync threw, which also rules out the limited offline
		// download below.
		int downloaded = 0;
		NewsManager newsManager = ReaderVar.getSharedNewsManager(c);
		// The same timestamp is handed to the sync call and, later, to downloadOfflineContents.
		final long syncTime = System.currentTimeMillis();

		try {
			if (topic != null) {
				downloaded = newsManager.syncTopicItems(topic, syncTime);
				// A topic sync sends only ACTION_SYNC_SUBS_FINISHED; it never sets
				// NewsHelper.isSyncing and sends neither start nor finish result broadcasts.
				notifySubSyncFinished();
			} else {
				boolean manual = intent.getBooleanExtra(EXTRA_MANUAL_SYNC, false);
				// An automatic run is skipped entirely when the auto-update preference is off,
				// while a manual run ignores that preference.
				if (manual || (!manual && Prefs.isAutoUpdate(this))) {
					NewsHelper.isSyncing = true;
					notifySyncStarted();
					downloaded = newsManager.sync(syncTime);
					notifySyncFinished(downloaded);
				}
			}
		} catch (ReaderException.ReaderParseException e) {
			// Parse failures are only logged, with no error broadcast or toast, although the
			// finally block still sends ACTION_SYNC_FINSHED.
			e.printStackTrace();
		} catch (ReaderException.ReaderLoginException e) {
			notifyLoginError(e);
			e.printStackTrace();
		} catch (IOException e) {
			// Overload resolution picks notifyError(IOException) here, which toasts only while the
			// device is connected; the Throwable catch below uses the other overload, which always
			// toasts.
			notifyError(e);
			e.printStackTrace();
		} catch (Throwable e) {
			notifyError(e);
			e.printStackTrace();
		} finally {
			// Runs after success, failure or a skipped sync, so listeners always get
			// ACTION_SYNC_FINSHED, and the flag is reset even after topic syncs that never set it.
			NewsHelper.isSyncing = false;
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SYNC_FINSHED));
		}

		// offline
		boolean offline = intent.getBooleanExtra(EXTRA_SYNC_OFFLINE, false);
		if (offline || Prefs.isOfflineUsage(c)) {
			// A per-feed limit of -1 downloads with 0 no matter how many items arrived. Otherwise
			// the download runs only when this sync fetched items, and it is given syncTime.
			if (Prefs.getOfflineLimitPerFeed(c) == -1)
				NewsHelper.downloadOfflineContents(c, 0);
			else if (downloaded > 0) {
				NewsHelper.downloadOfflineContents(c, syncTime);
			}
		}
	}

	public static SyncNewsService getService(IBinder binder) {
		// Only a binder returned by this service's onBind may be passed; any other IBinder throws
		// ClassCastException.
		ServiceBinder bb = (ServiceBinder) binder;
		return bb.getService();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_STOP_SYNC);
		registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder tied to this instance.
		return new ServiceBinder();
	}

	@Override
	public void onRebind(Intent intent) {}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, which does nothing, when clients bind
		// again.
		return true;
	}

	public void stopSync() {
		stopSelf();
	}

	private void notifySyncStarted() {
		// notifySyncStarted and notifySyncFinished share ACTION_START_SYNC_RESULT, and receivers
		// tell them apart by the boolean extra syncStarted or syncFinished.
		Intent res = new Intent(ACTION_START_SYNC_RESULT);
		res.putExtra("syncStarted", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(res);
	}

	private void notifySyncFinished(int downloaded) {
		Context c = getApplicationContext();

		// The system notification needs both the preference and at least one new item, while the
		// result broadcast at the end is sent either way. With downloaded 5, the text is "5 "
		// followed by msg_sync_synchronized, and the badge number is 5.
		if (Prefs.isSyncNotifiable(c) && downloaded > 0) {
			String s = downloaded + " " + getString(R.string.msg_sync_synchronized);

			int icon = R.drawable.icon_s;
			Intent intent = new Intent(c, BootstrapActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			// Tapping the notification launches BootstrapActivity with ACTION_MAIN, and
			// setAutoCancel removes the notification on that tap.
			PendingIntent contentIntent = PendingIntent.getActivity(c, 0, intent, 0);
			CharSequence title = c.getText(R.string.extension_google_news_title);
			CharSequence message = s;
			long when = System.currentTimeMillis();

			NotificationCompat.Builder builder = new NotificationCompat.Builder(c);

			builder.setContentTitle(title).setContentText(message).setTicker(message).setNumber(downloaded).setSmallIcon(icon).setWhen(when).setAutoCancel(true).setContentIntent(contentIntent);

			boolean notifySound = Prefs.isSyncNotifySound(c);
			boolean notifyVibrate = Prefs.isSyncNotifyVibrate(c);
			boolean notifyLed = Prefs.isSyncNotifyLed(c);

			// Vibration and sound are OR-ed into one defaults mask, which setDefaults applies once
			// below.
			int defaults = 0;
			if (notifyVibrate)
				defaults |= Notification.DEFAULT_VIBRATE;
			if (notifySound) {
				// custom ringtone unless the system default is chosen
				String customSound = Prefs.getSyncNotifySoundRingtone(c);
				// A missing ringtone, or one equal to the system default notification URI, falls
				// back to the DEFAULT_SOUND flag instead of an explicit sound URI.
				if (customSound != null && !customSound.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())) {
					builder.setSound(Uri.parse(customSound));
				} else {
					defaults |= Notification.DEFAULT_SOUND;
				}
			}
			if (notifyLed) {
				// Green light, 500 ms on and 2000 ms off.
				builder.setLights(Color.GREEN, 500, 2000);
			}
			builder.setDefaults(defaults);
			NotificationManager nman = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
			// The id is fixed, so each new sync notification replaces the previous one.
			nman.notify(R.id.notification_sync_notify, builder.build());
		}

		Intent res = new Intent(ACTION_START_SYNC_RESULT);
		res.putExtra("syncFinished", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(res);
	}

	private void notifySubSyncFinished() {
		Intent res = new Intent(ACTION_SYNC_SUBS_FINISHED);
		LocalBroadcastManager.getInstance(this).sendBroadcast(res);
	}

	private void notifyLoginError(ReaderException.ReaderLoginException e) {
		Intent res = new Intent(ACTION_SYNC_ERROR_LOGIN);
		LocalBroadcastManager.getInstance(this).sendBroadcast(res);

		// The login message is shown as a toast whatever the connectivity.
		AndroidUtils.showToast(getApplicationContext(), e.getLocalizedMessage());
	}

	private void notifyError(IOException e) {
		Intent res = new Intent(ACTION_SYNC_ERROR);
		LocalBroadcastManager.getInstance(this).sendBroadcast(res);

		Context c = getApplicationContext();
		if (AndroidUtils.isConnected(c))
			AndroidUtils.showToast(getApplicationContext(), getText(R.string.err_io) + " (" + e.getLocalizedMessage() + ")");
	}

	private void notifyError(Throwable e) {
		Intent res = new Intent(ACTION_SYNC_ERROR);
		LocalBroadcastManager.getInstance(this).sendBroadcast(res);

		AndroidUtils.showToast(getApplicationContext(), e.getLocalizedMessage());
	}

	public class ServiceBinder extends Binder {
		public SyncNewsService getService() {
			return SyncNewsService.this;
		}
	}
}
