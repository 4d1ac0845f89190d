/*
 * Tests the small, medium and large widget providers. They run over the reader items synced in
 * setUpWidgets and over topic "us/h" served by NewsRss. ShadowAppWidgetManager creates each
 * widget, and the test configures it by tapping the WidgetConfigure activity's dialog fragments in
 * order: extension list, then tag or source list. The result is read through getViewFor or the
 * large widget's RemoteViewsFactory. buyPremium must run before configuring, or configuration
 * closes at once. Provider statics are reset before each test, and the store grant is cleared
 * after it.
 */
package com.lorvivio.android.newsplus.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StoreStandIn;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.service.SyncNewsService;
import com.lorvivio.android.newsplus.news.ui.NewsItemActivity;
import com.lorvivio.android.newsplus.news.provider.Topic;
import com.lorvivio.android.newsplus.reader.service.SyncService;
import com.lorvivio.android.newsplus.reader.ui.ItemActivity;
import com.lorvivio.android.newsplus.premium.LicenseUtils;
import com.lorvivio.android.newsplus.reader.ReaderTestBase;
import com.lorvivio.android.newsplus.ui.HomeActivity;
import com.lorvivio.android.newsplus.ui.UpgradeActivity;
import com.lorvivio.stubs.news.NewsRss;
import com.lorvivio.stubs.web.StubWeb;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The widgets over the stand-in reader extension (three synced items, newest "New chip").
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends ReaderTestBase {

	private ShadowAppWidgetManager widgets;

	@Before
	public void setUpWidgets() {
		// The providers keep their settings object in static fields.
		WidgetSmallProvider.mPreferences = null;
		// The item id maps are cleared too. previousOnTheFirstStoryAfterARestartJumpsToTheLast
		// clears them mid-test to mimic a restart.
		WidgetSmallProvider.mItemIdMap.clear();
		WidgetMediumProvider.mPreferences = null;
		WidgetMediumProvider.mItemIdMap.clear();
		WidgetLargeProvider.preferences = null;
		ListRemoteViewsFactory.preferences = null;
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		// syncAll brings in the three reader items the tests count on, newest first: New chip,
		// Solar power record, Mars rover lands.
		syncAll();
	}

	@After
	public void clearStore() {
		StoreStandIn.clear();
	}

	private void buyPremium() {
		// Grants the SKU, then builds UpgradeActivity so that its purchase query turns premium on,
		// and idles so the answer is handled.
		StoreStandIn.grant(app.getPackageName(), BillingClient.SkuType.INAPP, LicenseUtils.SKU_PREMIUM);
		Robolectric.buildActivity(UpgradeActivity.class).setup();
		idle();
	}

	/**
	 * A single looper run with no sleep; work on other threads is waited for with await instead.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private FragmentActivity configure(Class<? extends WidgetConfigure> cls, int widgetId) {
		Intent i = new Intent(app, cls).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		FragmentActivity a = Robolectric.buildActivity(cls, i).setup().get();
		idle();
		return a;
	}

	/** Taps row position of the list in the dialog shown under fragmentTag. */
	private static void pick(FragmentActivity a, String fragmentTag, int position) {
		// Builds the row at position through the adapter and clicks it, then idles so the dialog's
		// handler runs.
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(fragmentTag);
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
	}

	/** Taps the first row of the source dialog whose tag starts with prefix, once its list is loaded. */
	private static void pickSource(FragmentActivity a, final String prefix) {
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("fragment_tag_list");
		final ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		// Waits until the source list has more than one row, or for a topic prefix at least one.
		// It then clicks the first row whose String tag starts with prefix, so "_topic/" matches
		// any topic and "_topic/us/h" matches that topic only.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() > 1 || (prefix.equals("_topic/") && list.getAdapter().getCount() > 0);
			}
		});
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row.getTag() instanceof String && ((String) row.getTag()).startsWith(prefix)) {
				list.performItemClick(row, i, list.getAdapter().getItemId(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no " + prefix + " row");
	}

	/** A small widget configured for all articles of the extension. */
	private int smallWidget() {
		buyPremium();
		int id = widgets.createWidget(WidgetSmallProvider.class, R.layout.widget_ticker_small);
		FragmentActivity a = configure(WidgetSmallConfigure.class, id);
		// Extension position 1 is the reader extension, and tag row 0 is "ALL".
		pick(a, "fragment_extension_list", 1);
		pick(a, "fragment_tag_list", 0);
		return id;
	}

	/** A small widget on the news topic us/h after a news sync of two stories, "Summit ends" the newer. */
	private int newsWidget() {
		NewsHelper.itemFilter.clear();
		ReaderVar.mCurrentApp = -1;
		ReaderVar.mCurrentRegion = null;
		// Resets the filter, the current app and region, and the cached sNewsManager, so the news
		// sync works on this test's Application.
		ReflectionHelpers.setStaticField(ReaderVar.class, "sNewsManager", null);
		NewsRss.start();
		NewsRss.put("us", "h", "c1", "Mars rover lands", "Space News", "http://articles.example/mars", "rover");
		NewsRss.put("us", "h", "c2", "Summit ends", "World Daily", "http://articles.example/summit", "talks");
		// Clears the started services so that StartedServices.next returns the start made by
		// startSyncAll. That service is then built from its intent and run until it stops itself.
		shadowOf(app).clearStartedServices();
		NewsHelper.startSyncAll(app, false);
		final SyncNewsService sync = Robolectric.buildService(SyncNewsService.class, StartedServices.next()).create().startCommand(0, 1).get();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(sync).isStoppedBySelf();
			}
		});
		buyPremium();
		return newsWidget(WidgetSmallProvider.class, R.layout.widget_ticker_small, WidgetSmallConfigure.class);
	}

	/** One more widget of provider on the news topic us/h, after newsWidget(). */
	private int newsWidget(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends WidgetConfigure> configure) {
		int id = widgets.createWidget(provider, layout);
		FragmentActivity a = configure(configure, id);
		// Extension position 0 is the news source, and the row tagged "_topic/us/h" is picked.
		pick(a, "fragment_extension_list", 0);
		pickSource(a, "_topic/us/h");
		return id;
	}

	private void tap(int widgetId, int viewId) {
		widgets.getViewFor(widgetId).findViewById(viewId).performClick();
		idle();
	}

	/** The next start of service cls, skipping starts of other services. */
	private Intent started(Class<?> cls) {
		Intent i;
		// Drains the started-service queue until a start of cls turns up. The skipped intents are
		// consumed, so a later call cannot see them. It fails when none is left.
		do {
			i = shadowOf(app).getNextStartedService();
		} while (i != null && !cls.getName().equals(i.getComponent().getClassName()));
		assertTrue(cls.getName() + " not started", i != null);
		return i;
	}

	private String text(int widgetId, int viewId) {
		return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
	}

	@Test
	public void smallWidgetConfiguredForAllArticlesShowsTheNewest() {
		buyPremium();
		int id = widgets.createWidget(WidgetSmallProvider.class, R.layout.widget_ticker_small);

		FragmentActivity a = configure(WidgetSmallConfigure.class, id);
		pick(a, "fragment_extension_list", 1); // the extension
		pick(a, "fragment_tag_list", 0); // "ALL"

		// Configuring finishes with RESULT_OK, and the widget shows the newest of three items at
		// "1/3".
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("New chip", text(id, R.id.title));
		assertEquals("1/3", text(id, R.id.position));
	}

	@Test
	public void sourceDialogsBackAfterARotationIgnoreATapAndTheChoiceStartsAgain() {
		buyPremium();
		int id = widgets.createWidget(WidgetSmallProvider.class, R.layout.widget_ticker_small);
		Intent i = new Intent(app, WidgetSmallConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		ActivityController<WidgetSmallConfigure> screen = Robolectric.buildActivity(WidgetSmallConfigure.class, i).setup();
		idle();
		// Source 0 opens the news topics, source 1 the extension's sources. After recreate, a tap
		// in the restored dialog must store no tag. A normal extension and ALL pick afterwards
		// still configures the widget.
		for (int source = 0; source < 2; source++) { // news topics, then the extension's sources
			pick(screen.get(), "fragment_extension_list", source);
			screen.recreate();
			idle();
			pickSource(screen.get(), source == 0 ? "_topic/" : "_folder/"); // the restored dialog
			assertNull(new WidgetPreferences(app).getTag(id));
		}

		pick(screen.get(), "fragment_extension_list", 1);
		pick(screen.get(), "fragment_tag_list", 0);
		assertEquals("New chip", text(id, R.id.title));
	}

	@Test
	public void configureWithoutPremiumShowsTheLimitAndCloses() {
		int id = widgets.createWidget(WidgetMediumProvider.class, R.layout.widget_ticker_medium);

		FragmentActivity a = configure(WidgetMediumConfigure.class, id);

		// Without premium the activity finishes at once with the limit toast, shows no extension
		// dialog and stores no tag.
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.limit_widget), ShadowToast.getTextOfLatestToast());
		assertNull(a.getSupportFragmentManager().findFragmentByTag("fragment_extension_list"));
		assertNull(new WidgetPreferences(app).getTag(id));
	}

	@Test
	public void nextWrapsToTheFirstArticleAfterTheLast() {
		int id = smallWidget();

		// Next steps 1/3 to 2/3 (Solar). Two more taps wrap 3/3 back to 1/3, and previous from 1/3
		// wraps to 3/3.
		tap(id, R.id.next);
		assertEquals("2/3", text(id, R.id.position));
		assertEquals("Solar power record", text(id, R.id.title));
		tap(id, R.id.next);
		tap(id, R.id.next);
		assertEquals("1/3", text(id, R.id.position));
		tap(id, R.id.previous);
		assertEquals("3/3", text(id, R.id.position));
	}

	@Test
	public void refreshOfAMediumWidgetOnAFolderSyncsThatFolder() {
		buyPremium();
		int id = widgets.createWidget(WidgetMediumProvider.class, R.layout.widget_ticker_medium);
		FragmentActivity a = configure(WidgetMediumConfigure.class, id);
		pick(a, "fragment_extension_list", 1);
		pickSource(a, "_folder/");
		// The medium layout shows the title in title_no_image.
		assertEquals("New chip", text(id, R.id.title_no_image));

		tap(id, R.id.refresh);

		Intent sync = started(SyncService.class);
		// Refresh starts SyncService with tagUid equal to the stored tag minus its "_folder/"
		// prefix, so "_folder/x" gives "x". It also shows the sync-started toast.
		assertEquals(new WidgetPreferences(app).getTag(id).replaceFirst("_folder/", ""), sync.getStringExtra("tagUid"));
		assertEquals(app.getString(R.string.msg_sync_started), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingTheArticleOpensIt() {
		int id = smallWidget();

		tap(id, R.id.main);

		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ItemActivity.class.getName(), open.getComponent().getClassName());
		// The opened itemId is the first of getItemIdsBy("all", 20, false), the same newest-first
		// order the widget shows.
		assertEquals(rman().getItemIdsBy("all", 20, false)[0], open.getLongExtra("itemId", 0));
	}

	@Test
	public void largeWidgetListsTheArticlesAndOpensTheTappedOne() {
		buyPremium();
		int id = widgets.createWidget(WidgetLargeProvider.class, R.layout.widget_large_v11);
		FragmentActivity a = configure(WidgetLargeConfigure.class, id);
		pick(a, "fragment_extension_list", 1);
		pick(a, "fragment_tag_list", 0);
		// A widget on ALL shows label_all as its channel.
		assertEquals(a.getString(R.string.label_all), text(id, R.id.widget_channel));

		Intent list = new Intent(app, WidgetLargeV11Service.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		// Builds the service and asks it for the row factory as the launcher would.
		// onDataSetChanged must load the rows before getCount and getViewAt are used.
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetLargeV11Service.class).onGetViewFactory(list);
		rows.onDataSetChanged();
		assertEquals(3, rows.getCount());
		RemoteViews row = rows.getViewAt(1);
		View v = row.apply(app, null);
		assertEquals("Solar power record", ((TextView) v.findViewById(R.id.title)).getText().toString());

		// Sends the broadcast a row click would send. The provider must start ItemActivity with
		// the same cursor position and item id.
		app.sendBroadcast(new Intent("com.lorvivio.android.newsplus.action.WIDGET_ITEM_CLICK").setClass(app, WidgetLargeProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("cursorPosition", 1).putExtra("itemId", rman().getItemIdsBy("all", 20, false)[1]));
		idle();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(ItemActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("cursorPosition", -1));
		assertEquals(rman().getItemIdsBy("all", 20, false)[1], open.getLongExtra("itemId", 0));
	}

	@Test
	public void deletedArticleLeavesTheWidgetThroughTheWidgetServiceAndDeletingTheWidgetClearsIt() {
		int id = smallWidget();
		long newest = rman().getItemIdsBy("all", 20, false)[0];

		// Deleting the newest item starts WidgetService. Run from that intent until it stops
		// itself, it moves the widget to the next item at "1/2".
		rman().deleteItem(rman().getItemById(newest, false).uid);
		idle();
		Intent update = started(WidgetService.class);
		final WidgetService service = Robolectric.buildService(WidgetService.class, update).create().startCommand(0, 1).get();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
		assertEquals("Solar power record", text(id, R.id.title));
		assertEquals("1/2", text(id, R.id.position));

		// The deleted broadcast must remove the widget's stored tag.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, WidgetSmallProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		idle();
		assertNull(new WidgetPreferences(app).getTag(id));
	}

	@Test
	public void newsTopicWidgetShowsItsStoriesNewestFirstAndOpensTheArticle() {
		int id = newsWidget();
		assertEquals("Summit ends", text(id, R.id.title));
		assertEquals("1/2", text(id, R.id.position));
		// The channel text starts with the topic's title followed by " / ".
		assertTrue(text(id, R.id.channel).startsWith(Topic.getTopicByUid(app, "us/h", false).title + " / "));

		tap(id, R.id.main);

		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(NewsItemActivity.class.getName(), open.getComponent().getClassName());
		// A news story opens in NewsItemActivity with c2's row id.
		assertEquals(com.lorvivio.android.newsplus.news.provider.Item.getItemBy(app, "uid", "c2", false).id, open.getLongExtra("itemId", 0));
	}

	@Test
	public void tappingTheChannelOpensHomeOnTheTopicAndSyncs() {
		int id = newsWidget();

		tap(id, R.id.channel);

		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		// Clears the started services before building Home from the channel's intent, so that
		// started finds the sync that Home starts.
		shadowOf(app).clearStartedServices();
		Robolectric.buildActivity(HomeActivity.class, home).setup();
		idle();
		assertEquals("us/h", NewsHelper.itemFilter.topic.uid);
		started(SyncNewsService.class);
	}

	@Test
	public void previousOnTheFirstStoryAfterARestartJumpsToTheLast() {
		int id = newsWidget();
		int medium = newsWidget(WidgetMediumProvider.class, R.layout.widget_ticker_medium, WidgetMediumConfigure.class);
		// With the maps cleared, neither widget knows its position. Previous then jumps to the
		// last story, "2/2" Mars, on both sizes.
		WidgetSmallProvider.mItemIdMap.clear(); // the process was restarted
		WidgetMediumProvider.mItemIdMap.clear();

		tap(id, R.id.previous);
		tap(medium, R.id.previous);

		assertEquals("2/2", text(id, R.id.position));
		assertEquals("Mars rover lands", text(id, R.id.title));
		assertEquals("Mars rover lands", text(medium, R.id.title_no_image));
	}

	/** Gives the news story uid the picture at url (to be fetched from images.example). */
	private void picture(String uid, String url) {
		ContentValues v = new ContentValues();
		v.put("image", url);
		app.getContentResolver().update(com.lorvivio.android.newsplus.news.provider.Item.CONTENT_URI, v, "uid = ?", new String[] { uid });
	}

	@Test
	public void aThumbnailLoadedAfterNextLeavesTheWidgetOnTheNextStory() {
		int small = newsWidget();
		int medium = newsWidget(WidgetMediumProvider.class, R.layout.widget_ticker_medium, WidgetMediumConfigure.class);
		picture("c2", "http://images.example/summit.png");
		// in the memory cache, so the load the build posts ends on that turn of the main looper
		ImageLoader.getInstance().getMemoryCache().put("http://images.example/summit.png_200x200", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

		// Builds both widgets at story 1, then sends next. idle runs the image load the build
		// posted, and the widgets must stay on story 2: "2/2" on the small one, a channel starting
		// "2 - " on the medium one.
		WidgetSmallProvider.doBuildUpdate(app, small, false);
		WidgetMediumProvider.doBuildUpdate(app, medium, false);
		new WidgetSmallProvider().onReceive(app, new Intent(WidgetSmallProvider.ACTION_WIDGET_NEXT).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, small));
		new WidgetMediumProvider().onReceive(app, new Intent(WidgetMediumProvider.ACTION_WIDGET_NEXT).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, medium));
		idle();

		assertEquals("2/2", text(small, R.id.position));
		assertTrue(text(medium, R.id.channel).startsWith("2 - "));
	}

	@Test
	public void largeWidgetRowsFetchEachTheirOwnThumbnail() {
		final List<String> fetched = new CopyOnWriteArrayList<String>();
		// Records each requested image path on images.example and answers 404.
		StubWeb.route("images.example", "/", ex -> {
			fetched.add(ex.getRequestURI().getPath());
			StubWeb.send(ex, 404, "none");
		});
		newsWidget();
		int id = newsWidget(WidgetLargeProvider.class, R.layout.widget_large_v11, WidgetLargeConfigure.class);
		picture("c1", "http://images.example/mars.png");
		picture("c2", "http://images.example/summit.png");

		Intent list = new Intent(app, WidgetLargeV11Service.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WidgetLargeV11Service.class).onGetViewFactory(list);
		rows.onDataSetChanged();
		// Asking for rows 0 and 1 must start one fetch for each row's own picture. A set compare
		// is used because the order of the fetches is not fixed.
		rows.getViewAt(0);
		rows.getViewAt(1);
		await(() -> fetched.size() == 2);

		assertEquals(new HashSet<String>(Arrays.asList("/mars.png", "/summit.png")), new HashSet<String>(fetched));
	}

	@Test
	public void scrollSpeedSetsAnAlarmThatAdvancesTheWidget() {
		int id = smallWidget();
		// Sets scroll speed 5 for this widget. The next tap schedules an ELAPSED_REALTIME alarm
		// 5000 ms ahead. Firing it advances from 2/3 to 3/3, Mars.
		app.getSharedPreferences("widgets", 0).edit().putInt("scroll_speed_" + id, 5).commit();

		tap(id, R.id.next);

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
		assertEquals(SystemClock.elapsedRealtime() + 5000, alarm.triggerAtTime);
		alarms.fireAlarm(alarm);
		idle();
		assertEquals("3/3", text(id, R.id.position));
		assertEquals("Mars rover lands", text(id, R.id.title));
	}
}
