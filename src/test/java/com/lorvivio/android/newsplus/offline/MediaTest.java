/*
 * Robolectric tests for podcast media. They cover downloading an episode from an item's podcast
 * dialog, playing a downloaded or streamed episode through MusicService and MusicActivity, and
 * pausing and resuming DownloadService transfers with HTTP Range requests against a .tmp part
 * file. serve writes the episode bytes under a temp directory and routes media.example to them
 * through StubWeb, so a finished download can be compared byte for byte. Each service is built
 * from the intent the app queued in StartedServices. The player and download services are also
 * registered for binding, so their screens bind to the same instance the test drives. After each
 * test the granted purchases and the reader manager are cleared.
 */
package com.lorvivio.android.newsplus.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StoreStandIn;
import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.reader.ManageSupport;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderAPI;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.android.newsplus.premium.LicenseUtils;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.media.MSInterface;
import com.lorvivio.android.newsplus.reader.media.MusicActivity;
import com.lorvivio.android.newsplus.reader.media.MusicService;
import com.lorvivio.android.newsplus.reader.service.DSInterface;
import com.lorvivio.android.newsplus.reader.service.DownloadService;
import com.lorvivio.android.newsplus.reader.ui.DownloadActivity;
import com.lorvivio.android.newsplus.reader.ui.ItemActivity;
import com.lorvivio.android.newsplus.reader.util.Download;
import com.lorvivio.stubs.media.MediaFiles;
import com.lorvivio.stubs.web.StubWeb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** Jobs 46 (podcast download), 47 (music player) and 48 (downloads screen, Range resume). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Only serve fills this array. Its length of 20000 is what the resume tests compare the
	 * part-file sizes and the final file against.
	 */
	private final byte[] episode = new byte[20000];

	@After
	public void reset() {
		StoreStandIn.clear();
		ReaderVar.resetReaderManager(ReaderRows.CN);
	}

	private MediaFiles serve() throws Exception {
		// A fixed seed gives the same bytes on every run.
		new Random(1).nextBytes(episode);
		File root = Files.createTempDirectory("media").toFile();
		Files.write(new File(root, "ep1.mp3").toPath(), episode);
		MediaFiles files = new MediaFiles(root, "/");
		StubWeb.start();
		StubWeb.route("media.example", "/", files);
		return files;
	}

	private void clickDownload(ItemActivity a, long id) {
		// This opens the podcast dialog and presses its positive button. Idling afterwards records
		// the resulting toast, activity start or service start before the caller checks it.
		ReaderHelper.showPodcastDialog(a, id);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void podcastDownloadIsForPremiumOnly() throws Exception {
		serve();
		long sub = ReaderRows.sub(app, "Pod");
		long id = ReaderRows.item(app, sub, "p1", "Episode 1", "http://articles.example/p1", "http://media.example/ep1.mp3");
		ItemActivity a = Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("itemId", id)).setup().get();

		clickDownload(a, id);
		// Before premium is granted, the press ends in the limit toast.
		assertEquals(a.getString(R.string.limit_podcast_download), ShadowToast.getTextOfLatestToast());

		StoreStandIn.grant(app.getPackageName(), BillingClient.SkuType.INAPP, LicenseUtils.SKU_PREMIUM);
		// The purchase is first granted in StoreStandIn and then checked through LicenseUtils.
		// Idling lets the result reach the app before the second press.
		new LicenseUtils(a).checkPremium();
		shadowOf(Looper.getMainLooper()).idle();
		clickDownload(a, id);

		Intent start;
		// Earlier steps may have started other services, so intents are skipped until the
		// DownloadService one.
		do {
			start = StartedServices.next();
		} while (!DownloadService.class.getName().equals(start.getComponent().getClassName()));
		// The local name joins "id", the hash of the item uid p1 and "_ep1.mp3" under
		// MEDIA_DOWNLOAD_PATH.
		File local = new File(ReaderAPI.MEDIA_DOWNLOAD_PATH + "id" + "p1".hashCode() + "_ep1.mp3");
		assertEquals(local.getPath(), start.getStringExtra("download_local"));
		DSInterface ds = (DSInterface) Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get().onBind(null);
		// The download's key is the hash of its URL string. The wait ends once the status is above
		// PAUSED, and the next line then requires COMPLETE.
		int key = start.getDataString().hashCode();
		ManageSupport.await(() -> ds.getDownloadStatus(key) > Download.PAUSED);
		assertEquals(Download.COMPLETE, ds.getDownloadStatus(key));
		assertArrayEquals(episode, Files.readAllBytes(local.toPath()));
		// The media scan of the saved file can come after completion, so the test waits for its
		// path.
		ManageSupport.await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(local.getAbsolutePath()));
	}

	/**
	 * Intents are skipped until one has the given action. An intent with no action never matches,
	 * because equals returns false on null.
	 */
	private Intent nextService(String action) {
		Intent i;
		do {
			i = StartedServices.next();
		} while (!action.equals(i.getAction()));
		return i;
	}

	/** Runs the player service on start until it is prepared, bound for the player screen. */
	private MusicService player(Intent start) {
		// The service is started from the given intent, and idling lets its preparation run. The
		// binder is then registered, so a MusicActivity built later binds to this instance.
		MusicService service = Robolectric.buildService(MusicService.class, start).create().startCommand(0, 1).get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), service.onBind(null));
		return service;
	}

	@Test
	public void aDownloadedEpisodePlaysSeeksAndStopsInThePlayer() throws Exception {
		long id = ReaderRows.item(app, ReaderRows.sub(app, "Pod"), "p2", "Episode 2", "http://articles.example/p2", "http://media.example/ep2.mp3");
		File file = new File(AppHelper.getDownloadMediaFileName("http://media.example/ep2.mp3", "p2"));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), episode);
		// Robolectric's MediaPlayer needs media info for each data source. Here the track lasts
		// 60000 ms and has no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ItemActivity a = Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("itemId", id)).setup().get();

		clickDownload(a, id); // the button plays a file already downloaded
		assertEquals(MusicActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		Intent path = nextService(MusicService.ACTION_PATH);
		assertEquals(Uri.fromFile(file), path.getData());
		MusicService service = player(path);
		MSInterface ms = (MSInterface) service.onBind(null);
		assertEquals(MusicService.STATUS_PLAYING, ms.getStatus());

		MusicActivity screen = Robolectric.buildActivity(MusicActivity.class).setup().get();
		// One second of looper time lets the screen's posted and delayed work run before the
		// forward click.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		screen.findViewById(R.id.forward_button).performClick();
		// The position is read after the click but before the forward intent is delivered, so the
		// expected change is only the 30000 ms seek within the 60000 ms track.
		int before = ms.getCurrentPosition();
		Intent forward = nextService(MusicService.ACTION_FORWARD);
		assertNotNull(forward.getPackage()); // the system refuses implicit service intents
		service.onStartCommand(forward, 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 30000, ms.getCurrentPosition());
		screen.findViewById(R.id.stop_button).performClick();
		// Stop must leave the status STOPPED, the service stopped by itself and the player screen
		// finishing.
		service.onStartCommand(nextService(MusicService.ACTION_STOP), 0, 3);
		assertEquals(MusicService.STATUS_STOPPED, ms.getStatus());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void streamingPlaysTheEpisodeFromItsAddress() throws Exception {
		String url = "http://media.example/ep1.mp3";
		long id = ReaderRows.item(app, ReaderRows.sub(app, "Pod"), "p3", "Episode 3", "http://articles.example/p3", url);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		ItemActivity a = Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("itemId", id)).setup().get();

		ReaderHelper.showPodcastDialog(a, id);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(MusicActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		Intent stream = nextService(MusicService.ACTION_URL);
		assertEquals(a.getPackageName(), stream.getPackage());
		MSInterface ms = (MSInterface) player(stream).onBind(null);
		assertEquals(MusicService.STATUS_PLAYING, ms.getStatus());
		assertEquals(ReaderHelper.getMediaName("ep1.mp3"), ms.getTitle());
	}

	@Test
	public void downloadsScreenPausesAndResumesFromThePartFile() throws Exception {
		// The throttle keeps the transfer running while the screen opens and the pause is pressed;
		// throttle(0, 0) lifts it for the resume.
		MediaFiles files = serve().throttle(256, 200);
		// The service is built without a start intent, and onStart is called on it directly. Its
		// binder is registered so that DownloadActivity binds to this instance.
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
		File local = new File(ReaderAPI.MEDIA_DOWNLOAD_PATH, "screen.mp3");
		local.getParentFile().mkdirs();
		service.onStart(new Intent().setData(Uri.parse("http://media.example/ep1.mp3")).putExtra("download_local", local.getPath())
				.putExtra("download_type", "audio/mpeg"), 1);
		final File part = new File(local.getPath() + ".tmp");
		// The test waits until the part file holds more than 2048 bytes, so there is data to
		// resume from.
		ManageSupport.await(() -> part.length() > 2048);

		DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// The same pause_button pauses on this press and resumes on the second press. The row view
		// is rebuilt from the adapter each time.
		list.getAdapter().getView(0, null, list).findViewById(R.id.pause_button).performClick();
		// This gives the transfer time to stop writing before the part length is taken as the
		// resume point.
		Thread.sleep(200);
		long paused = part.length();
		assertTrue(paused < episode.length);

		files.throttle(0, 0);
		list.getAdapter().getView(0, null, list).findViewById(R.id.pause_button).performClick();
		ManageSupport.await(() -> local.exists());
		// The resumed request must start at the paused length. For example, if 7000 bytes had been
		// written, the header would be bytes=7000-.
		assertEquals("bytes=" + paused + "-", files.lastRange);
		assertArrayEquals(episode, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void aLeftOverPartFileIsResumedByANewDownload() throws Exception {
		MediaFiles files = serve();
		File local = new File(ReaderAPI.MEDIA_DOWNLOAD_PATH, "left.mp3");
		local.getParentFile().mkdirs();
		// A 5000-byte part file is left in place beforehand. The new download must request
		// bytes=5000- and append the rest to those bytes.
		Files.write(new File(local.getPath() + ".tmp").toPath(), java.util.Arrays.copyOf(episode, 5000));

		DSInterface ds = (DSInterface) Robolectric.buildService(DownloadService.class, new Intent().setData(Uri.parse("http://media.example/ep1.mp3"))
				.putExtra("download_local", local.getPath()).putExtra("download_type", "audio/mpeg")).create().startCommand(0, 1).get().onBind(null);
		ManageSupport.await(() -> local.exists());
		assertEquals("bytes=5000-", files.lastRange);
		assertArrayEquals(episode, Files.readAllBytes(local.toPath()));
		// Progress is keyed by the hash of the URL string, as the status was in the first test.
		assertEquals(100, ds.getDownloadProgress("http://media.example/ep1.mp3".hashCode()));
	}

	@Test
	public void aServerIgnoringTheRangeGivesTheWholeFileBeforeItIsReportedComplete() throws Exception {
		// With ignoreRanges the server sends all 20000 bytes despite the Range header, so the 5000
		// bytes already in the part file must not stay in front of them.
		serve().ignoreRanges();
		File local = new File(ReaderAPI.MEDIA_DOWNLOAD_PATH, "whole.mp3");
		local.getParentFile().mkdirs();
		Files.write(new File(local.getPath() + ".tmp").toPath(), java.util.Arrays.copyOf(episode, 5000));
		Download d = new Download(app, "http://media.example/ep1.mp3", local.getPath(), "audio/mpeg");
		long[] complete = { -1 }; // the file's length when the download reports it complete
		// The observer is called on every change, and it records the length only once the status
		// is COMPLETE. A completion reported before the whole file is in place would therefore
		// record a length below 20000.
		d.addObserver((o, arg) -> {
			if (d.getStatus() == Download.COMPLETE) complete[0] = local.length();
		});
		d.resume();
		ManageSupport.await(() -> complete[0] >= 0);
		assertEquals(episode.length, complete[0]);
		assertArrayEquals(episode, Files.readAllBytes(local.toPath()));
	}

}
