package com.lorvivio.android.newsplus.extension;

import static com.lorvivio.android.newsplus.reader.ManageSupport.awaitRows;
import static com.lorvivio.android.newsplus.reader.ManageSupport.click;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ui.UpgradeActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 4: the extensions screen with the catalogue's first extension installed. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsScreenTest {

	private static final String PKG = "com.lorvivio.android.reader.extension.feeds";

	private Application app;

	@Before
	public void installCatalogueExtension() {
		app = RuntimeEnvironment.getApplication();
		// the app's start-up that configures the image loader is not in the source
		if (!ImageLoader.getInstance().isInited()) ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = PKG;
		ServiceInfo si = new ServiceInfo();
		si.packageName = PKG;
		si.name = PKG + ".FeedsExtension";
		si.applicationInfo = ai;
		si.exported = true;
		si.nonLocalizedLabel = "Feeds installed";
		si.metaData = new Bundle();
		si.metaData.putInt("protocolVersion", 1);
		si.metaData.putString("settingsActivity", ".Settings");
		PackageInfo pi = new PackageInfo();
		pi.packageName = PKG;
		pi.applicationInfo = ai;
		shadowOf(app.getPackageManager()).installPackage(pi);
		shadowOf(app.getPackageManager()).addOrUpdateService(si);
		shadowOf(app.getPackageManager()).addIntentFilterForService(new ComponentName(PKG, si.name), new IntentFilter("com.lorvivio.android.reader.api.Extension"));
	}

	private String text(View row, int id) {
		TextView v = (TextView) row.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
	}

	@Test
	public void listsInstalledThenAvailableAndOpensThem() {
		ExtensionsActivity a = Robolectric.buildActivity(ExtensionsActivity.class).setup().get();
		ListView list = awaitRows((ListView) a.findViewById(R.id.available_list), 3);
		View news = list.getAdapter().getView(0, null, list);
		View installed = list.getAdapter().getView(1, null, list);
		View available = list.getAdapter().getView(2, null, list);
		assertEquals(a.getString(R.string.extension_installed), text(news, R.id.separator));
		assertEquals("Feeds installed", text(installed, R.id.name));
		assertEquals(null, text(installed, R.id.separator));
		assertEquals(a.getString(R.string.extension_available), text(available, R.id.separator));
		assertEquals("Podcast Reader", text(available, R.id.name));

		click(list, 1);
		assertEquals(new ComponentName(PKG, PKG + ".Settings"), shadowOf(a).getNextStartedActivity().getComponent());
		click(list, 2);
		Intent browser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://vendor.example/app/extensions/podcasts", browser.getDataString());

		View hint = a.findViewById(R.id.hint);
		assertEquals(View.VISIBLE, hint.getVisibility());
		hint.performClick();
		assertEquals(UpgradeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void upgradeHintHiddenWhenPaid() {
		Prefs.setPremiumAccess(app, true);
		ExtensionsActivity a = Robolectric.buildActivity(ExtensionsActivity.class).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.hint).getVisibility());
	}
}
