/*
 * Robolectric tests for helpers in this package: the wording of Utils.formatTimeAgo for minutes,
 * today, yesterday and older times; AndroidUtils' connection type and connectivity as read from
 * the shadowed ConnectivityManager; StorageUtils' list of mounted storage roots; and IOUtilities
 * copying and then deleting a nested directory. One test changes the default time zone, and
 * restoreZone puts the old zone back after every test. Files live in a TemporaryFolder that JUnit
 * removes after each test.
 */
package com.lorvivio.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.format.DateFormat;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilsTest {
	/**
	 * Durations in milliseconds, the unit that System.currentTimeMillis and formatTimeAgo work in.
	 */
	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Captured when the test instance is built, before any test changes the zone; JUnit builds a
	 * new instance for each test.
	 */
	private final TimeZone defaultZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(defaultZone);
	}

	@Test
	public void formatTimeAgoNamesTheDay() {
		Context c = RuntimeEnvironment.getApplication();
		long now = System.currentTimeMillis();
		// a zone where it is about noon now, so three hours ago is still today
		long offset = 12 * HOUR - (now % (24 * HOUR));
		if (offset <= -12 * HOUR) offset += 24 * HOUR;
		// Example: if the UTC time of day is 15:00, the offset is 12h - 15h = -3h, so it is noon
		// in this zone; three hours earlier is 09:00 on the same date, and 24 hours earlier falls
		// on the previous date.
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "Noon"));

		// A time less than an hour back is worded in minutes.
		assertEquals("5 minutes ago", Utils.formatTimeAgo(c, now - 5 * MINUTE));
		long earlier = now - 3 * HOUR;
		// The expected text uses the context's own time format, so the check holds whatever 12- or
		// 24-hour format the context gives.
		assertEquals("Today " + DateFormat.getTimeFormat(c).format(earlier), Utils.formatTimeAgo(c, earlier));
		long yesterday = now - 24 * HOUR;
		assertEquals("Yesterday " + DateFormat.getTimeFormat(c).format(yesterday), Utils.formatTimeAgo(c, yesterday));
		long old = now - 3 * 24 * HOUR;
		// Three days back is neither today nor yesterday, so the expected text is the date and the
		// time joined by a space.
		assertEquals(DateFormat.getDateFormat(c).format(old) + " " + DateFormat.getTimeFormat(c).format(old), Utils.formatTimeAgo(c, old));
	}

	@Test
	public void connectionTypeIsNoneMobileOrWifi() {
		Context c = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The expected codes are wifi 2 and mobile 1.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(2, AndroidUtils.getConnectionType(c));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, AndroidUtils.getConnectionType(c));
		assertTrue(AndroidUtils.isConnected(c));
		// A disconnected network gives 0 even though its type is wifi.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals(0, AndroidUtils.getConnectionType(c));
		// With no active network at all, isConnected must return false rather than throw.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(AndroidUtils.isConnected(c));
	}

	@Test
	public void storageDirectoriesAreTheMountedRoots() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The primary external storage is reported as mounted so that it heads the expected list.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File card = tmp.newFolder("card");
		File gone = tmp.newFolder("gone");
		StorageManager sm = (StorageManager) c.getSystemService(Context.STORAGE_SERVICE);
		// Two volumes rooted in the temporary folders are registered, one mounted and one
		// unmounted; only the mounted one is expected in the result.
		shadowOf(sm).addStorageVolume(new StorageVolume("card", card, card, "SD card", false, true, false, true, false, 0, Process.myUserHandle(), null, "1234-5678", Environment.MEDIA_MOUNTED));
		shadowOf(sm).addStorageVolume(new StorageVolume("gone", gone, gone, "USB", false, true, false, true, false, 0, Process.myUserHandle(), null, "9999-0000", Environment.MEDIA_UNMOUNTED));

		// The expected order is the primary external storage first, then the card; "gone" is left
		// out because it is unmounted.
		assertEquals("[" + Environment.getExternalStorageDirectory().getAbsolutePath() + ", " + card.getAbsolutePath() + "]",
				StorageUtils.getStorageDirectories(c).toString());
	}

	@Test
	public void moveOfADirectoryTreeCopiesThenDeletes() throws Exception {
		File from = tmp.newFolder("from");
		// The file lies two folders deep, so the copy has to rebuild nested folders.
		IOUtilities.writeContent(from.getPath() + "/a/b", "c.txt", "content");
		// None of the target's parent folders exist yet, so copyDirectory must create them.
		File to = new File(tmp.getRoot(), "to/NewsPlus/.cache");

		IOUtilities.copyDirectory(from, to);
		// from still holds a non-empty tree here, and from.exists() must be false afterwards, so
		// deleteDirectory has to remove the contents as well as the folder.
		IOUtilities.deleteDirectory(from);

		assertEquals("content", IOUtilities.readFile(new File(to, "a/b/c.txt")));
		assertFalse(from.exists());
	}
}
