package com.lorvivio.android.newsplus.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StoreStandIn;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.premium.LicenseUtils;
import com.lorvivio.android.newsplus.reader.ReaderTestBase;
import com.lorvivio.android.newsplus.ui.UpgradeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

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
		WidgetSmallProvider.mItemIdMap.clear();
		WidgetMediumProvider.mPreferences = null;
		WidgetMediumProvider.mItemIdMap.clear();
		WidgetLargeProvider.preferences = null;
		ListRemoteViewsFactory.preferences = null;
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		syncAll();
	}

	@After
	public void clearStore() {
		StoreStandIn.clear();
	}

	private void buyPremium() {
		StoreStandIn.grant(app.getPackageName(), BillingClient.SkuType.INAPP, LicenseUtils.SKU_PREMIUM);
		Robolectric.buildActivity(UpgradeActivity.class).setup();
		idle();
	}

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
		DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(fragmentTag);
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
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

		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("New chip", text(id, R.id.title));
		assertEquals("1/3", text(id, R.id.position));
	}
}
