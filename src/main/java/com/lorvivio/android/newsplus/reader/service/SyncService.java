/*
 * A started service that runs a reader sync for one reader extension each time it gets a start
 * request, or falls back to a news sync when no reader component is set. Each request is wrapped
 * in a Connection and run inside that component's ExtensionHost. doSync then picks one scope from
 * the intent: a single subscription, a tag, or a full sync. Progress, completion and errors go out
 * as local broadcasts, toasts and notifications. Component names in mActiveConnections keep the
 * service alive until the last running sync has closed.
 */
package com.lorvivio.android.newsplus.reader.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvivio.android.newsplus.BootstrapActivity;
import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.extension.ExtensionHost;
import com.lorvivio.android.newsplus.extension.ExtensionManager;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.newsplus.reader.provider.Tag;
import com.lorvivio.android.newsplus.reader.util.Counter;
import com.lorvivio.android.reader.api.ReaderException;
import com.lorvivio.android.reader.api.internal.IReaderExtension;
import com.lorvivio.android.util.AndroidUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SyncService extends Service {
	/**
	 * Component-name strings of syncs that have begun in doSync; closeSync removes one and stops
	 * the service once the set is empty.
	 */
	private final Set<String> mActiveConnections = new HashSet<String>();

	public static final String	ACTION_STOP_SYNC			= "com.lorvivio.android.newsplus.action.STOP_SYNC";
	/**
	 * Broadcast from doSync's finally block after every attempt, whatever the scope and whether it
	 * succeeded or failed.
	 */
	public static final String	ACTION_SYNC_FINSHED			= "com.lorvivio.android.newsplus.action.SYNC_FINISHED";
	public static final String	ACTION_SYNC_SUBS_FINISHED	= "com.lorvivio.android.newsplus.action.SYNC_SUBS_FINISHED";
	public static final String	ACTION_SYNC_ERROR			= "com.lorvivio.android.newsplus.action.STOP_SYNC_ERROR";
	public static final String	ACTION_SYNC_ERROR_LOGIN		= "com.lorvivio.android.newsplus.action.STOP_SYNC_ERROR_LOGIN";

	public static final String	ACTION_START_SYNC_RESULT	= "com.lorvivio.android.newsplus.action.START_SYNC_RESULT";

	/**
	 * Boolean extras: a manual sync runs even when auto update is off; offline sync forces the
	 * offline download step.
	 */
	public static final String	EXTRA_MANUAL_SYNC	= "manual_sync";
	public static final String	EXTRA_SYNC_OFFLINE	= "sync_offline";

	/**
	 * Flattened ComponentName string for the extension to sync; when absent, the stored reader
	 * component from Prefs is used.
	 */
	public static final String	EXTRA_COMPONENT_NAME		= "component_name";
	public static final String	EXTRA_STOP_SYNC				= "stop_sync";


	@Override
	public void onStart(final Intent intent, final int startId) {
		// The intent may be null on this path, which handleIntent tolerates.
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// With no intent there is nothing to sync, so the service stops and asks not to be
		// restarted; otherwise START_STICKY lets the system restart it.
		if (intent == null) {
			stopSelf();
			return Service.START_NOT_STICKY;
		}
		handleIntent(intent);
		return Service.START_STICKY;
	}


	public void handleIntent(Intent intent) {
		Context context = getApplicationContext();

		// read sync
		String cnString = null;
		if (intent != null) {
			cnString = intent.getStringExtra(EXTRA_COMPONENT_NAME);
		}
		// Resolution order is the intent extra, then the saved reader component, then a news-only
		// sync when neither exists.
		if (cnString == null) {
			cnString = Prefs.getReaderComponentName(context);
		}
		if (cnString == null) {
			startNewsSync();
		}
		else {
			// An empty Intent stands in for a null one, so doSync can read extras without null
			// checks.
			Connection conn = new Connection(this, ComponentName.unflattenFromString(cnString), intent == null ? new Intent() : intent);
			startSync(conn);
		}
	}


	public void startSync(final Connection conn) {
		// doSync runs as an operation on the component's extension host, and closeSync in the
		// finally block releases the connection even when doSync throws.
		conn.extensionHost.execute(new ExtensionHost.Operation() {
			@Override
			public void run(IReaderExtension ext) throws RemoteException {
				try {
					doSync(conn);
				}
				finally {
					closeSync(conn);
				}
			}
		});
	}

	private void closeSync(Connection conn)  {
		String name = conn.getComponentNameString();
		if (this.mActiveConnections.contains(name)) {
			this.mActiveConnections.remove(name);
		}
		// Stops the service only when no other component is mid-sync. A sync that returned early
		// was never added, so closing it can still stop the service.
		if (this.mActiveConnections.size() == 0) {
			this.stopSelf();
		}
	}

	private void doSync(Connection conn) {

		// The early return skips registration in mActiveConnections, but startSync's finally block
		// still calls closeSync.
		if (conn == null || conn.extensionHost == null) return;

		String cnString = conn.getComponentNameString();
		this.mActiveConnections.add(cnString);

		Context context = getApplicationContext();
		ComponentName componentName = conn.extensionHost.getComponentName();
		ReaderManager manager = ReaderVar.getSharedReaderManager(context, componentName);

		Subscription sub = null;

		// is it for sub?
		long subId = conn.intent.getLongExtra("subId", 0);
		String subUid = conn.intent.getStringExtra("subUid");
		// A positive subId wins over subUid. A tag is looked up only when no subscription was
		// found, so the order of precedence is subscription, then tag, then full sync.
		if (subId > 0) {
			sub = manager.getSubById(subId, false);
		}
		else if (subUid != null) {
			sub = manager.getSubByUid(subUid, false);
		}
		Tag tag = null;
		if (sub == null) {
			String tagUid = conn.intent.getStringExtra("tagUid");
			if (tagUid != null) {
				tag = manager.getTagBy("uid", tagUid, false);
			}
		}


		int syncCount = 0;
		long syncTime = System.currentTimeMillis();

		try {
			// verify extension
			manager.initExtensionHost();

			// sync news
			if (sub != null) {
				// Adding 1 makes a zero-item result count as positive, so the offline step below
				// still downloads from syncTime.
				syncCount = manager.syncSubItemsEx(sub, syncTime, false, Prefs.getSyncItemLimit(context)) + 1;
				notifySubSyncFinished();
			}
			else if (tag != null) {
				syncCount = manager.syncTagItemsEx(tag.uid, tag.isStarred(), syncTime, false, Prefs.getSyncItemLimit(context), tag.isStarred()) + 1;
				notifySubSyncFinished();
			}
			else {
				boolean manualSync = conn.intent.getBooleanExtra(EXTRA_MANUAL_SYNC, false);
				// This is equivalent to manual or auto-update enabled. Only the full-sync branch
				// sets ReaderVar.isSyncing and posts the started and finished results and
				// notifications.
				if (manualSync || !manualSync && Prefs.isAutoUpdate(context)) {

					ReaderVar.isSyncing = true;
					notifySyncStarted();

					Counter counter = manager.syncEx(syncTime);
					// A null counter is treated as zero items, so notifySyncFinished still
					// receives a non-null Counter.
					if (counter == null) counter = new Counter();
					syncCount = counter.count;

					manager.clearHistory();
					manager.removeLocalReads();

					// setLastSyncTime
					if (syncCount > 0) {
						Prefs.setLastSyncTime(context, syncTime);
						Prefs.setLastSyncTime(context, conn.getComponentNameString(), syncTime);
					}
					notifySyncFinished(counter, conn.getComponentNameString());
				}
			}
		}
		catch (ReaderException.ReaderParseException e) {
			// Parse failures are only logged, with no error broadcast or toast.
			e.printStackTrace();
		}
		catch (ReaderException.ReaderLoginException e) {
			notifyLoginError(e);
			e.printStackTrace();
		}
		catch (IOException e) {
			notifyError(e);
			e.printStackTrace();
		}
		catch (ReaderException e) {
			notifyError(e);
			e.printStackTrace();
		}
		catch (DeadObjectException e) {
			// A dead remote extension process makes ExtensionManager destroy this component's host
			// instead of reporting an error to the user.
			ExtensionManager.destroyExtensionHost(context, componentName);
			e.printStackTrace();
		}
		catch (Throwable e) {
			notifyError(e);
			e.printStackTrace();
		}
		finally {
			// Runs for every outcome, so isSyncing is cleared even after a thrown error and
			// listeners always get ACTION_SYNC_FINSHED.
			ReaderVar.isSyncing = false;
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SYNC_FINSHED));
		}

		// sync offline news
		boolean syncOffline = conn.intent.getBooleanExtra(EXTRA_SYNC_OFFLINE, false);
		// This runs after the try block, so offline downloads are attempted even after a failed
		// sync. A limit of -1 passes 0 and ignores syncCount; otherwise content is fetched from
		// syncTime only when something was synced.
		if (syncOffline || Prefs.isOfflineUsage(context)) {
			if (Prefs.getOfflineLimitPerFeed(context) == -1) {
				ReaderHelper.downloadOfflineContents(context, cnString, 0);
			}
			else {
				if (syncCount > 0) {
					ReaderHelper.downloadOfflineContents(context, cnString, syncTime);
				}
			}
		}
	}

	public void startNewsSync() {
		// The news sync is delegated to NewsHelper, and the service stops right away since it
		// tracks no connection for it.
		NewsHelper.startSync(getApplicationContext(), false, true);
		stopSelf();
	}

	////////////////////////////////////////////////////////////////////////////

	public static SyncService getService(IBinder service) {
		// The cast succeeds only for the binder returned by onBind; any other IBinder throws
		// ClassCastException.
		return ((SyncService.ServiceBinder) service).getService();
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
		// Each bind gets a new binder that exposes this service instance to the in-process caller.
		return new ServiceBinder();
	}

	@Override
	public void onRebind(Intent intent) {

	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, not onBind, when clients bind again.
		return true;
	}

	/**
	 * Pairs the start intent, which carries the sync scope and flags, with the shared extension
	 * host for the target component.
	 */
	private static class Connection {

		Intent intent;

		ExtensionHost extensionHost;

		public Connection(Context context, ComponentName componentName, Intent intent) {
			this.intent = intent;
			this.extensionHost = ExtensionManager.getSharedExtensionHost(context, componentName);
		}

		public String getPackageName() {
			return extensionHost == null ? null : extensionHost.getPackageName();
		}

		/**
		 * Returns null when no host was obtained; doSync uses this string as the active-connection
		 * key and the per-component preference key.
		 */
		public String getComponentNameString() {
			return extensionHost == null ? null : extensionHost.getComponentNameString();
		}
	}

	public class ServiceBinder extends Binder {
		public SyncService getService() {
			return SyncService.this;
		}
	}

	///////////////////////////////////////////////////////////////////////

	private void notifySyncStarted() {
		// Started and finished states share one action and are told apart by the boolean extras
		// "syncStarted" and "syncFinished".
		Intent resultIntent = new Intent(ACTION_START_SYNC_RESULT);
		resultIntent.putExtra("syncStarted", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	private void notifySyncFinished(final Counter counter, final String componentName) {
		// Both notifications are attempted, and each one checks its own preference and counts.
		showSyncNotification(counter.count, componentName);
		showCustomSyncNotification(counter, componentName);

		Intent resultIntent = new Intent(ACTION_START_SYNC_RESULT);
		resultIntent.putExtra("syncFinished", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	private void showCustomSyncNotification(final Counter counter, final String componentName) {
		Context context = getApplicationContext();
		// Skipped when custom notifications are off, nothing was synced, or there is no per-feed
		// breakdown.
		if (!Prefs.isSyncNotifiableCustom(context) || counter.count <= 0 || counter.feedCount == null || counter.feedCount.size() == 0) return;

		// The PendingIntent to launch our activity if the user selects this notification
		Intent intent = new Intent(context, BootstrapActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

		int icon = R.drawable.icon_s;
		long when = System.currentTimeMillis();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(icon).setWhen(when).setAutoCancel(true).setContentIntent(contentIntent);

		////////////////////////////////////////////////////////////////////////
		// handle sound and vibrate
		int defaults = 0;

		boolean sound = Prefs.isSyncNotifyCustomSound(context);
		boolean vibrate = Prefs.isSyncNotifyCustomVibrate(context);
		boolean led = Prefs.isSyncNotifyCustomLed(context);

		if (vibrate) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (sound) {
			String ringtone = Prefs.getSyncNotifyCustomSoundRingtone(context);
			// A null ringtone or the system default notification URI uses the DEFAULT_SOUND flag;
			// any other URI is set as an explicit sound.
			if (ringtone == null || ringtone.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())) {
				defaults |= Notification.DEFAULT_SOUND;
			}
			else {
				builder.setSound(Uri.parse(ringtone));
			}
		}
		if (led) {
			// The LED blinks 500 ms on and 2000 ms off.
			builder.setLights(0xff00ff00, 500, 2000);
		}

		builder.setDefaults(defaults);

		////////////////////////////////////////////////////////////////////////
		// fill notification content
		NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle();

		StringBuilder bigText = new StringBuilder();

		// total sums every feed's count, but only feeds with a notified title are listed. For
		// example, with counts 3 and 2 and only the first feed titled, the title shows 5 and the
		// text lists "Title (3)".
		int total = 0;
		Map<Integer, String> subsTitle = ReaderVar.getSharedReaderManager(context, componentName).getNotifiedSubscripionTitles();
		for (int i = 0; i < counter.feedCount.size(); i++) {
			int id = counter.feedCount.keyAt(i);
			int count = counter.feedCount.get(id);

			total += count;
			// Because total is a running sum, a feed is listed only once the sum so far is
			// positive.
			if (total > 0 && subsTitle.containsKey(id)) {
				bigText.append(bigText.length() == 0 ? "" : ", ").append(StringUtils.abbreviate(subsTitle.get(id), 20)).append(" (").append(count).append(")");
			}
		}

		// No notification is posted when the feed counts add up to zero.
		if (total == 0) return;

		MessageFormat newArticlesFormat = new MessageFormat(getText(R.string.msg_sync_new_articles).toString());
		// The message pattern gets the total as argument {0}.
		String msg = newArticlesFormat.format(new Integer[] { total });

		builder.setContentTitle(msg).setTicker(msg).setNumber(total);

		bts.bigText(bigText).setSummaryText(Prefs.getReaderTitle(context, componentName)).setBuilder(builder);

		NotificationManager nman = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A separate notification id keeps this one from replacing the standard sync notification.
		nman.notify(R.id.notification_sync_custom_notify, bts.build());
	}
	private void showSyncNotification(int count, String componentName) {

		Context context = getApplicationContext();
		// Posted only when notifications are enabled and the count is positive.
		if (!Prefs.isSyncNotifiable(context) || count <= 0) return;

		int unreads = Prefs.getUnreadCount(getApplicationContext(), componentName);

		MessageFormat syncFinishedFormat = new MessageFormat(getText(R.string.msg_sync_finished).toString());
		// Argument {0} is the number of synced items and {1} is the stored unread count for this
		// component; the badge number shows unreads, not the synced count.
		String msg = syncFinishedFormat.format(new Integer[] { count, unreads });

		// The PendingIntent to launch our activity if the user selects this notification
		Intent intent = new Intent(context, BootstrapActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

		CharSequence contentTitle = Prefs.getReaderTitle(context, componentName);
		CharSequence contentText = msg;

		int icon = R.drawable.icon_s;
		CharSequence tickerText = msg;
		long when = System.currentTimeMillis();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(contentTitle).setContentText(contentText).setTicker(tickerText).setNumber(unreads).setSmallIcon(icon).setWhen(when).setAutoCancel(true)
				.setContentIntent(contentIntent);

		////////////////////////////////////////////////////////////////////////
		// handle sound and vibrate
		int defaults = 0;

		boolean sound = Prefs.isSyncNotifySound(context);
		boolean vibrate = Prefs.isSyncNotifyVibrate(context);
		boolean led = Prefs.isSyncNotifyLed(context);

		if (vibrate) {
			defaults |= Notification.DEFAULT_VIBRATE;
		}
		if (sound) {
			String ringtone = Prefs.getSyncNotifySoundRingtone(context);
			if (ringtone == null || ringtone.equals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString())) {
				defaults |= Notification.DEFAULT_SOUND;
			}
			else {
				builder.setSound(Uri.parse(ringtone));
			}
		}
		if (led) {
			builder.setLights(0xff00ff00, 500, 2000);
		}

		// build notify
		builder.setDefaults(defaults);

		NotificationManager nman = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id means each sync replaces the previous sync notification.
		nman.notify(R.id.notification_sync_notify, builder.build());
	}

	private void notifySubSyncFinished() {
		// Sent after a single subscription or tag sync, which skip the full-sync broadcasts and
		// notifications.
		Intent resultIntent = new Intent(ACTION_SYNC_SUBS_FINISHED);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
	}

	private void notifyLoginError(ReaderException.ReaderLoginException e) {
		// Login failures get their own action so listeners can react to them apart from general
		// errors.
		Intent resultIntent = new Intent(ACTION_SYNC_ERROR_LOGIN);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);

		AndroidUtils.showToast(getApplicationContext(), e.getLocalizedMessage());
	}
	private void notifyError(IOException e) {
		Intent resultIntent = new Intent(ACTION_SYNC_ERROR);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);

		Context context = getApplicationContext();

		// The I/O toast is shown only while the device has a network connection; the error
		// broadcast is always sent.
		if (AndroidUtils.isConnected(context)) {
			AndroidUtils.showToast(getApplicationContext(), getText(R.string.err_io) + " (" + e.getLocalizedMessage() + ")");
		}
	}

	private void notifyError(Throwable e) {
		Intent resultIntent = new Intent(ACTION_SYNC_ERROR);
		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);

		// The broadcast is always sent; the toast needs a non-null exception and shows its
		// localized message.
		if (e != null) AndroidUtils.showToast(getApplicationContext(), e.getLocalizedMessage());
	}

}
