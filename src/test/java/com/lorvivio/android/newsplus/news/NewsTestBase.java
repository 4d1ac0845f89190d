/*
 * Shared setup and helpers for Robolectric tests of the news side of the app. Before each test the
 * item filter is cleared, the ReaderVar statics are reset and NewsRss is started. The test then
 * drives the app through HomeActivity and through the intents queued in StartedServices. syncAll
 * asks NewsHelper to sync and then runs the SyncNewsService intent, which must be the next one in
 * that queue. The view helpers find fragments in the activity's support fragment manager and wait
 * for their lists through await.
 */
package com.lorvivio.android.newsplus.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.android.newsplus.article.Rows;
import com.lorvivio.android.newsplus.news.provider.Item;
import com.lorvivio.android.newsplus.news.provider.Topic;
import com.lorvivio.android.newsplus.news.service.SyncNewsService;
import com.lorvivio.android.newsplus.reader.ManageSupport;
import com.lorvivio.android.newsplus.news.ui.fragment.NewsItemListFragment;
import com.lorvivio.android.newsplus.news.ui.fragment.TopicListFragment;
import com.lorvivio.android.newsplus.ui.HomeActivity;
import com.lorvivio.stubs.news.NewsRss;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** News stand-in started empty; helpers to run the sync service and read rows. */
public abstract class NewsTestBase {

	protected Application app;

	@Before
	public void setUpNews() {
		app = RuntimeEnvironment.getApplication();
		// The filter is a static on NewsHelper, so entries left by an earlier test would otherwise
		// carry over into this one.
		NewsHelper.itemFilter.clear();
		// The app keeps these for its process; a test is a fresh process.
		ReaderVar.mCurrentApp = -1;
		ReaderVar.mCurrentRegion = null;
		// These two fields are set through reflection rather than by assignment, unlike the two
		// above. Setting them to null clears whatever an earlier test left in them.
		ReflectionHelpers.setStaticField(ReaderVar.class, "sNewsManager", null);
		ReflectionHelpers.setStaticField(ReaderVar.class, "sReaderOptions", null);
		// NewsRss is started before each test so that syncs made in the test have feeds to read.
		NewsRss.start();
	}

	protected HomeActivity home() {
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// setup() runs the activity through create, start and resume. Idling the main looper
		// afterwards lets work posted during those callbacks run before the test reads any views.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** Runs the next started service, which must be SyncNewsService, until it has stopped itself. */
	protected Intent runStartedSync() {
		// A different service at the head of the queue fails the assertion here; it is not
		// skipped.
		Intent i = StartedServices.next();
		assertEquals(SyncNewsService.class.getName(), i.getComponent().getClassName());
		runService(SyncNewsService.class, i);
		return i;
	}

	protected <T extends Service> T runService(Class<T> cls, Intent intent) {
		// This drives onCreate and then onStartCommand with flags 0 and start id 1. It returns
		// only after the service has called stopSelf, or after await stops waiting.
		final T service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
		await(() -> shadowOf(service).isStoppedBySelf());
		return service;
	}

	protected int count(Uri uri, String where, String... args) {
		// A null projection asks for all columns. The cursor is closed in finally, so it is
		// released even when getCount throws.
		Cursor c = app.getContentResolver().query(uri, null, where, args, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	protected Item item(String uid) {
		return Item.getItemBy(app, "uid", uid, false);
	}

	/** Syncs every topic of the current region, as the sync button does. */
	protected void syncAll() {
		// Under Robolectric, startService only records the intent, so runStartedSync has to build
		// and run the service itself.
		NewsHelper.startSyncAll(app, false);
		runStartedSync();
	}

	/** Taps the drawer row of the topic with uid. */
	protected void openTopic(HomeActivity home, String uid) {
		ListView list = fragment(home, TopicListFragment.class).getView().findViewById(android.R.id.list);
		// The adapter must hold more than two rows before the search starts. Rows whose tag is not
		// a Topic are skipped.
		await(() -> list.getAdapter().getCount() > 2);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row view is built fresh from the adapter rather than taken from the laid-out
			// list, so rows outside the visible area are found too.
			View row = list.getAdapter().getView(i, null, list);
			if (row.getTag() instanceof Topic && ((Topic) row.getTag()).uid.equals(uid)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				// the drawer slides shut
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
				return;
			}
		}
		throw new AssertionError("no topic row " + uid);
	}

	/** The item rows the list shows, once it shows count of them (laid out after the last change). */
	protected List<View> rows(HomeActivity home, int count) {
		try {
			// Any exception from Rows.shown is rethrown as an AssertionError, so callers need no
			// throws clause.
			return Rows.shown(fragment(home, NewsItemListFragment.class).getView().findViewById(android.R.id.list), count);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	protected static String text(View row) {
		return ((TextView) row.findViewById(R.id.summary)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	protected static <T extends Fragment> T fragment(HomeActivity home, Class<T> cls) {
		// Only the fragments the support manager lists are searched, and the first one of the
		// class is returned.
		for (Fragment f : home.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f))
				return (T) f;
		throw new AssertionError("no " + cls.getSimpleName());
	}

	/** Lets the main looper and the background threads run until done is true (10 s at most). */
	protected static void await(Callable<Boolean> done) {
		ManageSupport.await(done);
	}
}
