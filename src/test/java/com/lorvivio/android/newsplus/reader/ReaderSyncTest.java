/*
 * Tests the sync path from the extension into the local database. It covers finding the extension
 * and its login activity, what a full sync stores (subscriptions, the folder, items, counts, last
 * sync time, a notification) and a second sync applying read state. It also covers a dead
 * extension, two syncs started before the binding connects, alarm-started syncs gated by auto
 * update, and the drawer opening a folder's item list once synced tags exist.
 */
package com.lorvivio.android.newsplus.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.android.newsplus.extension.ExtensionHost;
import com.lorvivio.android.newsplus.extension.ExtensionManager;
import com.lorvivio.android.newsplus.news.service.SyncNewsService;
import com.lorvivio.android.newsplus.reader.provider.Item;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.newsplus.reader.provider.Tag;
import com.lorvivio.android.newsplus.reader.service.SyncService;
import com.lorvivio.android.newsplus.reader.ui.fragment.TagListFragment;
import com.lorvivio.stubs.reader.StubExtension;
import com.lorvivio.stubs.reader.StubReaderStore;

import android.database.Cursor;
import android.widget.ExpandableListView;
import android.support.v4.content.CursorLoader;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.reader.ui.BaseActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ReaderSyncTest extends ReaderTestBase {

	@Test
	public void extensionIsFoundWithItsLoginActivity() {
		// Exactly one extension must be found.
		List<ExtensionManager.ExtensionListing> list = ExtensionManager.getInstance(app).getAvailableExtensions();
		assertEquals(1, list.size());
		ExtensionManager.ExtensionListing listing = list.get(0);
		assertEquals(cn, listing.componentName);
		assertEquals(StubExtension.LOGIN, listing.loginActivity);
		assertTrue(ExtensionHost.supportsProtocolVersion(listing.protocolVersion));
		assertTrue(listing.deletableItem);
		assertEquals(StubExtension.TITLE, ExtensionManager.getInstance(app).getExtensionTitle(cnString));
	}

	@Test
	public void syncBringsSubscriptionsTagsAndItemsAndNotifies() {
		// Turns on sync notifications, so exactly one notification is expected afterwards.
		setPref(Prefs.KEY_SYNC_NOTIFIABLE, true);
		syncAll();

		Subscription sub = rman().getSubByUid(feedUid, false);
		assertEquals("Tech", sub.title);
		// The feed and its folder both count the three synced items as unread.
		assertEquals(3, sub.unreadCount);
		assertEquals(FOLDER, rman().getTagsBySubId(sub.id).get(0));
		Tag folder = rman().getTagByUid(FOLDER, false);
		assertEquals(11, folder.type);
		assertEquals(3, folder.unreadCount);
		assertNotNull(rman().getTagBy("type", "1", false));
		assertEquals(3, rman().getItemIdsBy("_feed/" + feedUid, 10, true).length);
		// The first item of the folder is "New chip", and its subtitle is the feed's title.
		Item item = rman().getItemById(rman().getItemIdsBy("_folder/" + FOLDER, 1, true)[0], false);
		assertEquals("New chip", item.title);
		assertEquals("Tech", item.subTitle);

		assertTrue(Prefs.getLastSyncTime(app) > 0);
		assertEquals(3, Prefs.getUnreadCount(app, cnString));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());

		// a second sync adds nothing new and keeps the read state the extension reports
		StubReaderStore.readElsewhere("a1");
		syncAll();
		assertEquals(2, rman().getSubByUid(feedUid, false).unreadCount);
	}

	@Test
	public void deadExtensionDropsItsHost() {
		ExtensionHost before = ExtensionManager.getSharedExtensionHost(app, cn);
		StubReaderStore.dead = true;
		syncAll();
		// A failed sync replaces the shared host, and the last sync time stays 0.
		assertNotSame(before, ExtensionManager.getSharedExtensionHost(app, cn));
		assertEquals(0, Prefs.getLastSyncTime(app));
	}

	@Test
	public void twoSyncsStartedBeforeTheExtensionConnectsBindItOnce() {
		// A one-element array, so the anonymous receiver can count the finished broadcasts.
		final int[] finished = { 0 };
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				finished[0]++;
			}
		}, new IntentFilter(SyncService.ACTION_SYNC_FINSHED));
		// Cleared so that StartedServices.next() returns the service startSyncAll asked for.
		shadowOf(app).clearStartedServices();
		ReaderHelper.startSyncAll(app, cnString, false);
		Intent sync = StartedServices.next();
		SyncService service = Robolectric.buildService(SyncService.class, sync).create().get();
		// Two starts reach the service before any connection is made. Waiting for two finish
		// broadcasts, then seeing one bound connection, shows both shared a single bind.
		service.onStartCommand(sync, 0, 1);
		service.onStartCommand(sync, 0, 2);
		await(() -> finished[0] == 2);
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void scheduledSyncFollowsAutoUpdate() {
		// the alarm starts SyncService without extras
		setPref(Prefs.KEY_AUTO_UPDATE, false);
		// An intent with no extras, as the alarm sends it. With auto update off, nothing is
		// synced.
		runSync(new Intent(app, SyncService.class));
		assertNull(rman().getSubByUid(feedUid, false));

		setPref(Prefs.KEY_AUTO_UPDATE, true);
		runSync(new Intent(app, SyncService.class));
		assertEquals(3, rman().getSubByUid(feedUid, false).unreadCount);

		// without an extension the news are synced
		Prefs.setReaderComponentName(app, null);
		shadowOf(app).clearStartedServices();
		runSync(new Intent(app, SyncService.class));
		Intent next = StartedServices.next();
		assertEquals(SyncNewsService.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void browsingTagsListsTheirItems() {
		BaseActivity activity = Robolectric.setupActivity(BaseActivity.class);
		TagListFragment drawer = new TagListFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, drawer).commitNow();
		final ExpandableListView list = (ExpandableListView) drawer.getView().findViewById(android.R.id.list);
		// Before any sync, clicking a row shows the tag_not_found toast.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		assertEquals(app.getText(R.string.tag_not_found).toString(), ShadowToast.getTextOfLatestToast());

		syncAll();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return list.getExpandableListAdapter().getGroupCount() > 0;
			}
		});
		// Steps through the groups until it finds the one whose view is tagged with the FOLDER
		// Tag.
		int pos = 0;
		while (!(list.getExpandableListAdapter().getGroupView(pos, false, null, list).getTag() instanceof Tag)
				|| !FOLDER.equals(((Tag) list.getExpandableListAdapter().getGroupView(pos, false, null, list).getTag()).uid)) pos++;
		// performItemClick takes flat positions, so the group index is converted first.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(pos));
		list.performItemClick(list.getAdapter().getView(flat, null, list), flat, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppHelper.ACTION_READER_ITEM_LIST, intent.getAction());
		assertEquals(FOLDER, intent.getStringExtra("tagUid"));

		// With the filter on unread and a1 marked read, the item loader returns two rows.
		ReaderHelper.itemFilter.unread = true;
		rman().markAsRead(new long[] { item("a1").id }, null, null, true, false);
		Cursor csr = ((CursorLoader) rman().getItemLoader(ReaderHelper.itemFilter)).loadInBackground();
		assertEquals(2, csr.getCount());
		csr.close();
		// Resets the static filter so later tests start from a clear one.
		ReaderHelper.itemFilter.unread = false;
		ReaderHelper.itemFilter.clear();
	}
}
