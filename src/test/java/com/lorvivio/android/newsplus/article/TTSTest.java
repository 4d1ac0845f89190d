package com.lorvivio.android.newsplus.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.android.newsplus.offline.ReaderRows;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.service.TTSService;
import com.lorvivio.android.newsplus.reader.ui.ItemActivity;
import com.lorvivio.android.newsplus.reader.ui.TTSActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Job 49: reading a feed aloud, and "play next" for an article while the reading goes on. */
@RunWith(RobolectricTestRunner.class)
public class TTSTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void reset() {
		ReaderVar.resetReaderManager(ReaderRows.CN);
	}

	@Test
	public void playNextGoesRightAfterTheItemBeingRead() throws Exception {
		long sub = ReaderRows.sub(app, "Tech");
		ReaderRows.item(app, sub, "t1", "One", "http://articles.example/1", null);
		ReaderRows.item(app, sub, "t2", "Two", "http://articles.example/2", null);
		long other = ReaderRows.sub(app, "Other");
		long extra = ReaderRows.item(app, other, "t3", "Three", "http://articles.example/3", null);
		ItemActivity a = Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("itemId", extra)).setup().get();

		ReaderHelper.read(a, ReaderRows.CN, sub, null);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(TTSActivity.class.getName(), open.getComponent().getClassName());
		final TTSService service = Robolectric.buildService(TTSService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TTSService.class), service.onBind(null));
		TTSActivity tts = Robolectric.buildActivity(TTSActivity.class, open).create().get();
		Intent start;
		do {
			start = StartedServices.next();
		} while (!TTSService.class.getName().equals(start.getComponent().getClassName()) || start.getExtras() == null);
		service.onStartCommand(start, 0, 1);
		service.onInit(TextToSpeech.SUCCESS); // the engine is ready
		// one main-thread task at a time, so that the stand-in engine does not finish the item at once
		long end = System.currentTimeMillis() + 10000;
		while (service.getCurrentTitle().length() == 0) {
			assertTrue(System.currentTimeMillis() < end);
			if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
			else shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue(service.isSpeaking());
		List<String> items = service.getItems();
		assertEquals(2, items.size());
		long first = service.getCurrentItemId();

		ReaderHelper.showTTSDialog(a, ReaderRows.CN, extra, null, "Three");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(d.getListView()).performItemClick(2); // play next
		Intent next;
		do {
			next = StartedServices.next();
		} while (!TTSService.ACTION_PLAY_NEXT.equals(next.getAction()));
		service.onStartCommand(next, 0, 2);

		assertEquals(3, items.size());
		assertEquals(String.valueOf(extra), items.get(items.indexOf(String.valueOf(first)) + 1));
		tts.findViewById(R.id.forward_button).performClick();
		assertEquals(extra, service.getCurrentItemId());
	}
}
