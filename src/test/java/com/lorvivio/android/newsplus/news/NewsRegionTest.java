/*
 * Robolectric tests of region choice on the home screen. They pick a region from the menu dialog,
 * let the automatic region follow a simulated network location that StubGeocoder maps to a country
 * code, and check the regions and topics a fresh database holds. A chosen region is stored as
 * Prefs' current region, and a following sync stores only that region's stories.
 */
package com.lorvivio.android.newsplus.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.news.provider.Item;
import com.lorvivio.android.newsplus.news.provider.NewsManager;
import com.lorvivio.android.newsplus.news.provider.Region;
import com.lorvivio.android.newsplus.news.provider.Topic;
import com.lorvivio.android.newsplus.ui.HomeActivity;
import com.lorvivio.android.newsplus.ui.HomeTabletActivity;
import com.lorvivio.stubs.location.StubGeocoder;
import com.lorvivio.stubs.news.NewsRss;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewsRegionTest extends NewsTestBase {

	@Test
	public void pickedRegionIsStoredAndSynced() {
		NewsRss.put("uk", "h", "k1", "Rain again", "UK Post", "http://articles.example/rain", "wet");
		NewsRss.put("us", "h", "s1", "Heat wave", "US Daily", "http://articles.example/heat", "hot");
		HomeActivity home = home();

		shadowOf(home).clickMenuItem(R.id.menu_select_region);
		List<Region> regions = NewsManager.getRegions(app);
		// The dialog position is found by title in NewsManager.getRegions, so the dialog must list
		// regions in that order; if U.K. is missing, get runs past the end and throws.
		int uk = 0;
		while (!regions.get(uk).title.equals("U.K."))
			uk++;
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(uk);
		runStartedSync();

		assertEquals("uk", Prefs.getCurrentRegion(app));
		// The uk story is stored under uk/h, and the us story is not fetched.
		assertEquals("uk/h", item("k1").tagUid);
		assertNull(item("s1"));
	}

	/** Chooses the automatic region and lets the network provider report a fix at latitude/longitude. */
	private LocationManager fix(Activity home, double latitude, double longitude) {
		// Each call starts the automatic choice again from the menu before sending one network
		// fix.
		shadowOf(home).clickMenuItem(R.id.menu_auto_region);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(fix);
		await(() -> true);
		// Returned so callers can check whether location listeners were removed.
		return lm;
	}

	@Test
	@Config(shadows = StubGeocoder.class)
	public void networkFixInGermanyChoosesGermanNewsAndOpensTheList() {
		// Coarse location is granted before the menu click that starts the location request.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// The stub maps these coordinates to DE, and 48.21/16.37 to AT.
		StubGeocoder.put(52.52, 13.40, "DE");
		StubGeocoder.put(48.21, 16.37, "AT");
		HomeActivity home = home();

		LocationManager lm = fix(home, 52.52, 13.40);
		assertEquals("de", Prefs.getCurrentRegion(app));
		// No topic is selected in the filter after the region changes.
		assertNull(NewsHelper.itemFilter.topic);
		// No listeners remain, so the request stops after one fix.
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

		// Austria's region is the one whose code ends with AT
		fix(home, 48.21, 16.37);
		assertEquals("de_at", Prefs.getCurrentRegion(app));
	}

	@Test
	@Config(shadows = StubGeocoder.class, qualifiers = "sw600dp")
	public void tabletSkipsAnAddressWithoutCountryThenFindsAustria() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// These coordinates give an address with a null country code.
		StubGeocoder.put(0, -30, null);
		StubGeocoder.put(48.21, 16.37, "AT");
		// The sw600dp qualifier makes the tablet home activity the one under test.
		HomeTabletActivity home = Robolectric.buildActivity(HomeTabletActivity.class).setup().get();

		LocationManager lm = fix(home, 0, -30);
		// The address without a country leaves no dialog showing, and the listener is still
		// removed, so the next fix goes through the menu again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		fix(home, 48.21, 16.37);
		assertEquals("de_at", Prefs.getCurrentRegion(app));
	}

	@Test
	public void freshDatabaseHoldsRegionsAndTheirTopics() {
		Region us = Region.getRegionByNed(app, "us");
		assertNotNull(us);
		assertEquals("en", us.language);
		assertEquals("U.S.", us.title);
		// The topic count equals the number of topic init statements, and no items exist yet.
		assertEquals(Topic.SQL_INIT_STMTS.length, count(Topic.CONTENT_URI, null));
		assertEquals(0, count(Item.CONTENT_URI, null));
	}
}
