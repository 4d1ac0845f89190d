/*
 * Walks HomeActivity through switching its source to StubExtension through the title popup, back
 * to the news source, and then through logout. The login screen is run by hand. answerLogin takes
 * the activity Home started for a result, creates StubLoginActivity with it and feeds its result
 * code back between pause and resume. pick opens the title popup and clicks a grid position. The
 * test checks Prefs, the fragment in mdContent, the started sync, the extension's database file
 * and the SyncService alarm count, and then checks that logout clears them.
 */
package com.lorvivio.android.newsplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.android.newsplus.extension.ExtensionManager;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.ui.fragment.NewsItemListFragment;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.service.SyncService;
import com.lorvivio.android.newsplus.reader.ui.fragment.ItemListFragment;
import com.lorvivio.stubs.reader.StubExtension;
import com.lorvivio.stubs.reader.StubLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Jobs 2 and 3: switch to the stand-in extension through the source popup (login), back to Google News, and log out. */
@RunWith(RobolectricTestRunner.class)
public class HomeExtensionTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<HomeActivity> ctl;

	/** Runs the extension's login screen for the intent Home started and hands its answer back. */
	private void answerLogin() {
		// Home starts login for a result, and its component must be StubExtension.LOGIN.
		Intent i = shadowOf(ctl.get()).getNextStartedActivityForResult().intent;
		assertEquals(StubExtension.LOGIN, i.getComponent());
		StubLoginActivity login = Robolectric.buildActivity(StubLoginActivity.class, i).create().get();
		// The result is delivered while paused and followed by resume, matching the order in which
		// a returning result reaches an activity.
		ctl.pause();
		shadowOf(ctl.get()).receiveResult(i, shadowOf(login).getResultCode(), null);
		ctl.resume();
		HomeTestSupport.idle();
	}

	private void pick(int position) {
		HomeActivity a = ctl.get();
		a.findViewById(R.id.actionbar_title).performClick();
		// The title click opens mPopupOptions; its extensions grid lists the sources, and position
		// is passed as both position and id.
		GridView grid = (GridView) a.mPopupOptions.getContentView().findViewById(R.id.extensions);
		grid.performItemClick(null, position, position);
	}

	@Test
	public void loginThroughPopupShowsReaderPanesThenLogoutDeletesItsData() {
		// Options and item filters are static, so they are reset here and values from other tests
		// can't leak in.
		HomeTestSupport.resetOptions();
		NewsHelper.itemFilter.clear();
		ReaderHelper.itemFilter.clear();
		String cn = StubExtension.install(app).flattenToShortString();
		// An interval of "30" makes logging in arm one SyncService alarm, counted later.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.KEY_SYNC_INTERVAL, "30").commit();
		ctl = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeTestSupport.idle();
		HomeActivity a = ctl.get();

		// popup: Google News, the extension, Manage
		pick(1);
		answerLogin();
		// Current app 1 is the extension and 0 the news source, as the asserts after each switch
		// show.
		assertEquals(1, Prefs.getCurrentApp(app));
		assertEquals(cn, Prefs.getReaderComponentName(app));
		assertEquals(StubExtension.TITLE, Prefs.getReaderTitle(app));
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.mdContent) instanceof ItemListFragment);
		Intent sync = StartedServices.next();
		assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
		SyncService service = Robolectric.buildService(SyncService.class, sync).create().startCommand(0, 1).get();
		// Idles for at most 10 seconds of wall time until the sync service stops itself.
		long end = System.currentTimeMillis() + 10000;
		while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) HomeTestSupport.idle();

		// back to Google News keeps the extension's data
		pick(0);
		HomeTestSupport.idle();
		assertEquals(0, Prefs.getCurrentApp(app));
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.mdContent) instanceof NewsItemListFragment);

		// log in again, then log out through the menu
		pick(1);
		answerLogin();
		File db = app.getDatabasePath(ExtensionManager.generateDbName(cn));
		// A lookup through the shared manager, here with uid "x", opens the extension database so
		// its file exists before logout.
		ReaderVar.getSharedReaderManager(app).getTagByUid("x", false);
		assertTrue(db.exists());
		assertEquals(1, syncAlarms());

		// Selecting logout asks for confirmation; pressing the positive button makes Home start
		// the extension's logout action for a result.
		a.onOptionsItemSelected(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_logout));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		HomeTestSupport.idle();
		Intent out = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(StubLoginActivity.ACTION_LOGOUT, out.getAction());
		StubLoginActivity login = Robolectric.buildActivity(StubLoginActivity.class, out).create().get();
		// StubLoginActivity answers the logout intent with result code 3, which is passed back to
		// Home unchanged.
		assertEquals(3, shadowOf(login).getResultCode());
		shadowOf(a).receiveResult(out, 3, null);
		// Logout work finishes asynchronously, so the test idles for at most 10 seconds until the
		// reader component is cleared.
		end = System.currentTimeMillis() + 10000;
		while (Prefs.getReaderComponentName(app) != null && System.currentTimeMillis() < end) HomeTestSupport.idle();

		assertNull(Prefs.getReaderComponentName(app));
		assertFalse(db.exists());
		assertEquals(0, Prefs.getCurrentApp(app));
		assertEquals(0, syncAlarms());
	}

	/**
	 * Counts scheduled alarms whose saved intent targets SyncService.
	 */
	private int syncAlarms() {
		int n = 0;
		for (ShadowAlarmManager.ScheduledAlarm al : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (SyncService.class.getName().equals(shadowOf(al.operation).getSavedIntent().getComponent().getClassName())) n++;
		return n;
	}
}
