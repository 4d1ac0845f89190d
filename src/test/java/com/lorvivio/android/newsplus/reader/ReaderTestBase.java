/*
 * Gives reader tests a shared fixture. Before each test it installs StubExtension, publishes one
 * feed with three dated entries on StubFeedServer, subscribes it in StubReaderStore under FOLDER
 * and makes the extension the current reader in Prefs. After each test it waits for background
 * work, then drops the shared ReaderManager and the cached reader options so the next test starts
 * fresh. Subclasses read state through rman() and item(). They drive syncs through syncAll(),
 * which starts the sync the way the app does and then runs the captured service intent until the
 * service stops itself.
 */
package com.lorvivio.android.newsplus.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.extension.ExtensionManager;
import com.lorvivio.android.newsplus.reader.provider.ContentResolverEx;
import com.lorvivio.android.newsplus.reader.provider.Item;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.service.SyncService;
import com.lorvivio.stubs.reader.StubExtension;
import com.lorvivio.stubs.reader.StubFeedServer;
import com.lorvivio.stubs.reader.StubReaderStore;


import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/**
 * Installs the stand-in extension with one subscribed feed ("Tech", in folder Tech) of three items
 * published 3 days, 2 days and 1 hour ago, and makes it the current reader.
 */
public abstract class ReaderTestBase {

	protected static final String FOLDER = StubReaderStore.LABEL_PREFIX + "Tech";
	/**
	 * One hour in milliseconds; entry ages are multiples of it, e.g. 72 * HOUR = 259,200,000 ms,
	 * three days.
	 */
	protected static final long HOUR = 3600 * 1000L;

	protected Application app;
	protected ComponentName cn;
	/**
	 * This string keys the shared ReaderManager and is stored as the current reader, so setup,
	 * rman() and teardown must all use this same value.
	 */
	protected String cnString;
	protected String feedUid;

	@Before
	public void setUpReader() {
		app = RuntimeEnvironment.getApplication();
		cn = StubExtension.install(app);
		cnString = cn.flattenToShortString();
		String url = StubFeedServer.publish("tech.rss", "Tech", false);
		// One reading of the clock for all three entries keeps their ages exactly 72 h, 48 h and 1
		// h apart, however long setup takes.
		long now = System.currentTimeMillis();
		StubFeedServer.addEntry("tech.rss", "a1", "Mars rover lands", "<p>rover</p>", now - 72 * HOUR);
		StubFeedServer.addEntry("tech.rss", "a2", "Solar power record", "<p>solar</p>", now - 48 * HOUR);
		StubFeedServer.addEntry("tech.rss", "a3", "New chip", "<p>chip</p>", now - HOUR);
		feedUid = StubReaderStore.subscribe(url, null, FOLDER);
		Prefs.setReaderComponentName(app, cnString);
	}

	@After
	public void tearDownReader() {
		// Waits first so no background task is still using the reader manager when it is reset
		// below.
		ManageSupport.awaitBackgroundTasks();
		// Resets the shared manager's state, removes it from ReaderVar's cache, and clears the
		// static sReaderOptions by reflection, so the next test's setup builds both anew.
		ReaderVar.getSharedReaderManager(app, cnString).reset();
		ReaderVar.resetReaderManager(cnString);
		ReflectionHelpers.setStaticField(ReaderVar.class, "sReaderOptions", null);
	}

	protected ReaderManager rman() {
		return ReaderVar.getSharedReaderManager(app, cnString);
	}

	protected Item item(String uid) {
		// Queries the extension's own database, named from cn, by uid; returns null when no row
		// matches, and the finally block closes the cursor in every case.
		Cursor csr = new ContentResolverEx(app, ExtensionManager.generateDbName(cn)).query(Item.CONTENT_URI, null, "uid = ?", new String[] { uid }, null);
		try {
			return csr.moveToFirst() ? new Item(csr) : null;
		} finally {
			csr.close();
		}
	}

	protected void setPref(String key, boolean value) {
		// commit() writes synchronously, so code run straight after sees the new value.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
	}

	/** Runs SyncService as the system would for intent and waits until its sync has finished. */
	protected void runSync(Intent intent) {
		// Creates the service and delivers one start command with startId 1, then polls until the
		// service has stopped itself, which marks the sync as finished.
		final SyncService service = Robolectric.buildService(SyncService.class, intent).create().startCommand(0, 1).get();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
	}

	/** A full manual sync, started the way the sync button starts it. */
	protected void syncAll() {
		// Clears earlier started-service records so the intent taken next is the one startSyncAll
		// sends, not one left over from setup.
		shadowOf(app).clearStartedServices();
		ReaderHelper.startSyncAll(app, cnString, false);
		runSync(StartedServices.next());
	}

	/** Lets the main looper and the background threads run until done is true (10 s at most). */
	protected static void await(Callable<Boolean> done) {
		ManageSupport.await(done);
	}
}
