/*
 * Builds UpgradeActivity and checks that the premium flag in Prefs and the buy button's visibility
 * follow the purchases StoreStandIn reports for the premium SKU. After each setup the main looper
 * is idled so that billing callbacks posted to it run before the asserts. clearStore runs after
 * every test so that a grant cannot leak into the next one.
 */
package com.lorvivio.android.newsplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StoreStandIn;
import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.premium.LicenseUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The licence check follows the store's answer: unpaid unless the test itself grants the product.
 */
@RunWith(RobolectricTestRunner.class)
public class HomePremiumTest {

	@After
	public void clearStore() {
		StoreStandIn.clear();
	}

	@Test
	public void staleFlagIsClearedWhenTheStoreReportsNoPurchase() {
		Context c = RuntimeEnvironment.getApplication();
		// A premium flag set beforehand is cleared once the store query finds no purchase, and the
		// buy button stays visible.
		Prefs.setPremiumAccess(c, true);
		ActivityController<UpgradeActivity> ctl = Robolectric.buildActivity(UpgradeActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(Prefs.hasPremiumAccess(c));
		assertEquals(View.VISIBLE, ctl.get().findViewById(R.id.buy_button).getVisibility());
	}

	@Test
	public void buyingFromTheStandInStoreLeavesTheAppUnpaid() {
		Context c = RuntimeEnvironment.getApplication();
		UpgradeActivity a = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// With nothing granted, the purchase flow does not complete: premium stays off and the
		// purchase-unavailable toast is shown.
		a.findViewById(R.id.buy_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(Prefs.hasPremiumAccess(c));
		assertEquals(a.getString(R.string.home_msg_purchase_unavailable), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownedProductTurnsPremiumOn() {
		Context c = RuntimeEnvironment.getApplication();
		// Granting the premium in-app SKU for this package before the activity is built lets its
		// purchase query find it. That turns premium on and hides the buy button.
		StoreStandIn.grant(c.getPackageName(), BillingClient.SkuType.INAPP, LicenseUtils.SKU_PREMIUM);
		UpgradeActivity a = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(Prefs.hasPremiumAccess(c));
		assertEquals(View.GONE, a.findViewById(R.id.buy_button).getVisibility());
	}
}
