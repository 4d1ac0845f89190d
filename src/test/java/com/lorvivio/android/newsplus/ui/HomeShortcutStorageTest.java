/*
 * Two separate flows, each test building what it needs with no shared setup. The first calls
 * AppHelper.createShortCut for topic "us/h", takes the install broadcast and launches HomeActivity
 * with the intent inside it. The second registers a mounted volume on a TemporaryFolder and drives
 * PrefOfflineStorageActivity until the cache folders have moved there.
 */
package com.lorvivio.android.newsplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.provider.Topic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/** Job 15 (launcher shortcut to a topic) and job 11 (moving the offline storage to another mount). */
@RunWith(RobolectricTestRunner.class)
public class HomeShortcutStorageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void topicShortcutIsInstalledAndOpensTheTopic() {
		// The shortcut test resets the option caches and the news filter itself, because the
		// activity it launches reads them.
		HomeTestSupport.resetOptions();
		NewsHelper.itemFilter.clear();
		Topic topic = Topic.getTopicByUid(app, "us/h", true);

		// Only the topic id is given; the other arguments are null or 0.
		AppHelper.createShortCut(app, null, 0, null, topic.id);
		Intent install = null;
		// Keeps the last launcher install broadcast among all the broadcasts sent. If none was
		// sent, install stays null and the next line fails.
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) install = i;
		assertEquals(topic.title, install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent open = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());

		// Launching with the shortcut's intent must select the topic in the shared news filter and
		// show the filter's label as the title.
		HomeActivity a = Robolectric.buildActivity(HomeActivity.class, open).setup().get();
		HomeTestSupport.idle();
		assertEquals("us/h", NewsHelper.itemFilter.topic.uid);
		assertEquals(NewsHelper.itemFilter.getLabel(app), ((TextView) a.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void offlineStorageMovesCachesToTheChosenMount() throws Exception {
		File card = tmp.newFolder("sdcard1");
		StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
		// Registers the temporary folder as a mounted volume, so the storage spinner offers its
		// path.
		shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", card, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
		File from = Environment.getExternalStorageDirectory();
		// Seeds the news cache and the image cache under the current external root. mkdirs returns
		// true only when it creates them, which proves they did not already exist.
		assertTrue(new File(from, "NewsPlus/.cache/news/1").mkdirs());
		assertTrue(new File(from, "NewsPlus/.image-cache/a").mkdirs());

		PrefOfflineStorageActivity a = Robolectric.buildActivity(PrefOfflineStorageActivity.class).setup().get();
		RadioButton manual = (RadioButton) a.findViewById(R.id.radio_manual);
		// The manual choice enables the spinner. The item whose text equals the card's absolute
		// path is selected.
		manual.performClick();
		Spinner storages = (Spinner) a.findViewById(R.id.storages);
		for (int i = 0; i < storages.getCount(); i++)
			if (card.getAbsolutePath().equals(storages.getItemAtPosition(i))) storages.setSelection(i);
		a.findViewById(R.id.ok).performClick();
		// The move finishes the activity when it ends, so the loop idles until that happens or 10
		// seconds pass.
		long end = System.currentTimeMillis() + 10000;
		while (!a.isFinishing() && System.currentTimeMillis() < end) HomeTestSupport.idle();

		// Afterwards the preference holds the card's path, both trees exist under the card and
		// .cache is gone from the old root.
		assertEquals(card.getAbsolutePath(), Prefs.getOfflineCacheLocation(app));
		assertTrue(new File(card, "NewsPlus/.cache/news/1").isDirectory());
		assertTrue(new File(card, "NewsPlus/.image-cache/a").isDirectory());
		assertFalse(new File(from, "NewsPlus/.cache").exists());
	}
}
