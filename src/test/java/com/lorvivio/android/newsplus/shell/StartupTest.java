/*
 * Checks the app's start-up paths. These are BootstrapActivity forwarding to the phone or tablet
 * home, one sync started on startup, and alarms armed for SyncService and CleanService at launch
 * and on boot. They also include SyncService handing over to news sync when no extension is set,
 * and the local and widget broadcasts of AppHelper.refreshUI. Preferences are written with
 * commit() before the code under test runs. Alarms are read back from ShadowAlarmManager and
 * matched by the component of each alarm's saved intent.
 */
package com.lorvivio.android.newsplus.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.BootstrapActivity;
import com.lorvivio.android.newsplus.OnBootCompletedReceiver;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.android.newsplus.news.service.SyncNewsService;
import com.lorvivio.android.newsplus.reader.service.CleanService;
import com.lorvivio.android.newsplus.reader.service.SyncService;
import com.lorvivio.android.newsplus.ui.HomeActivity;
import com.lorvivio.android.newsplus.ui.HomeTabletActivity;
import com.lorvivio.android.newsplus.ui.WelcomeActivity;
import com.lorvivio.android.newsplus.ui.fragment.ChangeLogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** Jobs 1, 51, 52, 56: start, boot, scheduled sync, refresh broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void prefs(String key, Object value) {
		// Only Boolean and String values are handled; any other type fails the String cast.
		if (value instanceof Boolean) PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
		else PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
	}

	/**
	 * BootstrapActivity must finish right away; the activity it started is the home screen to
	 * open.
	 */
	private Intent launch() {
		ActivityController<BootstrapActivity> b = Robolectric.buildActivity(BootstrapActivity.class).setup();
		assertTrue(b.get().isFinishing());
		return shadowOf(b.get()).getNextStartedActivity();
	}

	/** Alarms for the given service, as (interval) values. */
	private List<Long> alarms(Class<?> service) {
		// Collects repeat intervals in milliseconds for alarms whose saved intent targets the
		// given service class; the list is empty when there are none.
		List<Long> r = new ArrayList<>();
		ShadowAlarmManager sam = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : sam.getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getComponent().getClassName().equals(service.getName())) r.add(a.interval);
		}
		return r;
	}

	@Test
	public void launcherOpensPhoneHomeSchedulesAndSyncsOnceOnStartup() {
		prefs("sync_on_startup", true);
		// The interval is stored as a string of minutes: "30" becomes 30 * 60000 = 1,800,000 ms,
		// as asserted below.
		prefs("sync_interval", "30");
		Intent home = launch();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

		ActivityController<HomeActivity> ctl = Robolectric.buildActivity(HomeActivity.class, home).setup();
		// Runs the work posted to the main looper during startup before anything is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SyncNewsService.class.getName(), StartedServices.next().getComponent().getClassName());
		assertEquals(1, alarms(SyncService.class).size());
		assertEquals(30 * 60000L, (long) alarms(SyncService.class).get(0));
		// The clean alarm repeats once a day, independent of the sync interval.
		assertEquals(AlarmManager.INTERVAL_DAY, (long) alarms(CleanService.class).get(0));
		Intent welcome = shadowOf(ctl.get()).getNextStartedActivity();
		assertTrue("first start shows the change log", welcome.getBooleanExtra("startChangeLog", false));
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
		assertTrue(w.getSupportFragmentManager().findFragmentById(R.id.welcome_content) instanceof ChangeLogFragment);

		// Recreating the activity as a rotation does must start no second sync and no second
		// change log, so startup work runs once per launch.
		ctl.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("no second sync on rotation", StartedServices.next());
		assertNull("no second change log", shadowOf(ctl.get()).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletOpensTabletHomeWithItsMenuUnlessPhoneUiIsChosen() {
		prefs("sync_on_startup", true);
		Intent home = launch();
		assertEquals(HomeTabletActivity.class.getName(), home.getComponent().getClassName());
		HomeTabletActivity a = Robolectric.buildActivity(HomeTabletActivity.class, home).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SyncNewsService.class.getName(), StartedServices.next().getComponent().getClassName());
		Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.menu_home_more).isVisible());
		assertFalse(menu.findItem(R.id.menu_item_more).isVisible());
		assertTrue(menu.findItem(R.id.menu_premium).isVisible());

		// The use_phone_ui preference overrides the screen size and sends the next launch to
		// HomeActivity.
		prefs("use_phone_ui", true);
		assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void bootReArmsAlarmsAndNoIntervalMeansNoSyncAlarm() {
		prefs("sync_interval", "30");
		new OnBootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(30 * 60000L, (long) alarms(SyncService.class).get(0));
		// Receiving the boot broadcast a second time below leaves the clean alarm count at one.
		assertEquals(1, alarms(CleanService.class).size());

		// An interval of "0" removes the sync alarm entirely while the daily clean alarm stays.
		prefs("sync_interval", "0");
		new OnBootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(0, alarms(SyncService.class).size());
		assertEquals(1, alarms(CleanService.class).size());
	}

	@Test
	public void scheduledSyncWithoutExtensionSyncsNews() {
		// With no reader extension set, SyncService starts SyncNewsService and marks it with
		// manual_sync true.
		prefs("auto_update", false);
		Robolectric.buildService(SyncService.class, new Intent(app, SyncService.class)).create().startCommand(0, 1);
		Intent i = StartedServices.next();
		assertEquals(SyncNewsService.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("manual_sync", false));
	}

	@Test
	public void refreshUiBroadcastsLocallyAndToWidgets() {
		final List<String> local = new ArrayList<>();
		IntentFilter f = new IntentFilter(AppHelper.ACTION_UNREAD_MODIFIED);
		f.addAction(AppHelper.ACTION_FORCE_REFRESH_UI);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				local.add(i.getAction());
			}
		}, f);

		// The plain call must produce ACTION_UNREAD_MODIFIED and the call with true
		// ACTION_FORCE_REFRESH_UI; each also sends one widget update broadcast, giving two.
		AppHelper.refreshUI(app);
		AppHelper.refreshUI(app, true);
		// Local broadcasts are delivered through the main looper, so it is idled before counting.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, local.size());
		assertEquals(AppHelper.ACTION_UNREAD_MODIFIED, local.get(0));
		assertEquals(AppHelper.ACTION_FORCE_REFRESH_UI, local.get(1));
		int widget = 0;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (AppHelper.ACTION_WIDGET_UPDATE.equals(i.getAction())) widget++;
		assertEquals(2, widget);
	}
}
