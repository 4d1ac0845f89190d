/*
 * Tests subscribing from ManageSourcesActivity's pager pages: the browse bundles, the podcast
 * search and the podcast tag directory. It also checks how the bundle and search screens end when
 * FeedDirectory fails or finds nothing. Setup publishes gadget, garden, radio and cooking feeds on
 * StubFeedServer, lists them in FeedDirectory, runs one full sync and only then builds the
 * activity. Each positive test reaches a list, checks that the wanted row is first, and calls
 * subscribe(). That helper presses the row's add button, waits for the sync intent carrying subId,
 * and checks that the new subscription holds exactly one item.
 */
package com.lorvivio.android.newsplus.reader;

import static com.lorvivio.android.newsplus.reader.ManageSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.newsplus.reader.ui.ManageSourcesActivity;
import com.lorvivio.android.newsplus.reader.ui.dialog.SubscribeBrowseBundleFragment;
import com.lorvivio.android.newsplus.reader.ui.fragment.SubscribeBrowseFragment;
import com.lorvivio.android.newsplus.reader.ui.fragment.SubscribePodcastBundleFragment;
import com.lorvivio.android.newsplus.reader.ui.fragment.SubscribePodcastFragment;
import com.lorvivio.stubs.directory.FeedDirectory;
import com.lorvivio.stubs.reader.StubFeedServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Jobs 43-45: subscribing from the manage screen's pages to feeds of the feed search, the podcast
 * search and the podcast directory (FeedDirectory), synced through the stand-in extension.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeTest extends ReaderTestBase {

	private ActivityController<ManageSourcesActivity> controller;
	/**
	 * Reassigned after controller.recreate(), because the earlier instance is destroyed by the
	 * recreation.
	 */
	private ManageSourcesActivity activity;
	private String gadgets;
	private String radio;

	@Before
	public void setUp() {
		FeedDirectory.start();
		gadgets = StubFeedServer.publish("gadgets.rss", "Gadget Daily", false);
		StubFeedServer.addEntry("gadgets.rss", "g1", "New phone", "<p>phone</p>", System.currentTimeMillis() - HOUR);
		FeedDirectory.addFeed("Gadget Daily", gadgets, "technology");
		FeedDirectory.addFeed("Garden Weekly", StubFeedServer.publish("garden.rss", "Garden Weekly", false), "garden");
		radio = StubFeedServer.publish("radio.rss", "Science Radio", false);
		StubFeedServer.addEntry("radio.rss", "r1", "Episode 1", "<p>ep</p>", System.currentTimeMillis() - HOUR);
		FeedDirectory.addPodcast("Science Radio", radio, null, "science");
		FeedDirectory.addPodcast("Cooking Hour", StubFeedServer.publish("cook.rss", "Cooking Hour", false), null, "cooking");
		syncAll();
		controller = Robolectric.buildActivity(ManageSourcesActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Switches the pager without smooth scrolling (false), so the page becomes current at once.
	 */
	private void page(int i) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(i, false);
	}

	/** Presses the add button (id) of row 0 and waits until url is subscribed, synced and its sync started. */
	private void subscribe(ListView list, int buttonId, final String url) {
		// Clears earlier records so the loop below only sees services started by this click.
		shadowOf(app).clearStartedServices();
		list.getAdapter().getView(0, null, list).findViewById(buttonId).performClick();
		// A one-element array lets the anonymous Callable keep the found intent across polls,
		// since it can only capture a final variable.
		final Intent[] sync = new Intent[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Takes started intents one by one until one carries subId; the others are
				// skipped, and a match found in an earlier poll stops further reading.
				for (Intent i = StartedServices.next(); i != null && sync[0] == null; i = StartedServices.next())
					if (i.hasExtra("subId")) sync[0] = i;
				return sync[0] != null;
			}
		});
		// The subscription uid is "feed/" plus the url, and item lookup uses "_feed/" before that
		// uid with a limit of 10; exactly one item is expected because each feed published in
		// setUp has a single entry.
		Subscription sub = rman().getSubByUid("feed/" + url, false);
		assertEquals(sub.id, sync[0].getLongExtra("subId", 0));
		assertEquals(1, rman().getItemIdsBy("_feed/feed/" + url, 10, false).length);
	}

	@Test
	public void browseBundleFindsFeedsByItsWordAndSubscribes() {
		page(1);
		ListView bundles = awaitRows(fragment(activity, SubscribeBrowseFragment.class).getListView(), 8);
		((EditText) activity.findViewById(R.id.query)).setText("tech");
		// Typing into the query filters the bundle list down to one row.
		awaitRows(bundles, 1);
		click(bundles, 0);
		// The bundle fragment is looked up again in the recreated activity, which shows it
		// survives the rotation.
		activity = controller.recreate().get(); // rotated while the bundle is shown
		SubscribeBrowseBundleFragment d = fragment(activity, SubscribeBrowseBundleFragment.class);
		ListView feeds = awaitRows((ListView) d.getView().findViewById(android.R.id.list), 1);
		assertEquals(0, row(feeds, "Gadget Daily"));
		subscribe(feeds, R.id.add, gadgets);
	}

	@Test
	public void podcastSearchListsShowsAndSubscribes() {
		page(2);
		SubscribePodcastFragment f = fragment(activity, SubscribePodcastFragment.class);
		((EditText) f.getView().findViewById(R.id.query)).setText("radio");
		f.getView().findViewById(R.id.search_button).performClick();
		ListView shows = awaitRows(f.getListView(), 1);
		// The first show's url view must carry the radio feed's url.
		assertEquals(radio, ((TextView) shows.getAdapter().getView(0, null, shows).findViewById(R.id.url)).getText().toString());
		// A second search empties the list at once (count 0) before its results arrive, then the
		// test waits for the row to come back.
		f.getView().findViewById(R.id.search_button).performClick();
		assertEquals(0, shows.getCount());
		awaitRows(shows, 1);
		subscribe(shows, R.id.add_button, radio);
	}

	@Test
	public void podcastDirectoryByTagSubscribes() {
		page(3);
		ListView tags = awaitRows(fragment(activity, ManageSourcesActivity.PodcastTagsFragment.class).getListView(), 2);
		// Tag order isn't assumed; the loop finds the row whose text is "Science" among the two
		// tags.
		int science = -1;
		for (int i = 0; i < 2; i++)
			if ("Science".equals(tags.getAdapter().getItem(i).toString())) science = i;
		click(tags, science);
		SubscribePodcastBundleFragment d = fragment(activity, SubscribePodcastBundleFragment.class);
		ListView shows = awaitRows((ListView) d.getView().findViewById(android.R.id.list), 1);
		assertEquals(0, row(shows, "Science Radio"));
		subscribe(shows, R.id.add, radio);
	}

	@Test
	public void failedOrEmptySearchEndsInMessage() {
		// With the directory failing, the bundle dialog must stop loading and show the load-failed
		// message.
		FeedDirectory.setFailing(true);
		SubscribeBrowseBundleFragment.start(activity.getSupportFragmentManager(), "tech", "Technology", 0);
		final SubscribeBrowseBundleFragment d = fragment(activity, SubscribeBrowseBundleFragment.class);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return d.getView().findViewById(R.id.loading).getVisibility() != android.view.View.VISIBLE;
			}
		});
		assertEquals(activity.getString(R.string.msg_load_items_failed), ((TextView) d.getView().findViewById(R.id.empty_message)).getText().toString());

		FeedDirectory.setFailing(false);
		// With failing off, "opera" matches no podcast, yet the same message is expected, so an
		// empty result and a failure end alike here.
		SubscribePodcastBundleFragment.start(activity.getSupportFragmentManager(), "opera", null);
		final SubscribePodcastBundleFragment p = fragment(activity, SubscribePodcastBundleFragment.class);
		await(new Callable<Boolean>() {
			public Boolean call() {
				return p.getView().findViewById(R.id.loading).getVisibility() != android.view.View.VISIBLE;
			}
		});
		assertEquals(activity.getString(R.string.msg_load_items_failed), ((TextView) p.getView().findViewById(R.id.empty_message)).getText().toString());

		// The search page instead ends with an adapter of zero rows; the test waits until the
		// adapter is set.
		page(2);
		final SubscribePodcastFragment f = fragment(activity, SubscribePodcastFragment.class);
		((EditText) f.getView().findViewById(R.id.query)).setText("opera");
		f.getView().findViewById(R.id.search_button).performClick();
		await(new Callable<Boolean>() {
			public Boolean call() {
				return f.getListAdapter() != null;
			}
		});
		assertEquals(0, f.getListAdapter().getCount());
	}
}
