/*
 * Tests the reader's read-aloud queue in TTSService. readAloud opens TTSActivity for a
 * subscription, registers a built TTSService for binding and delivers the playlist intent. The
 * engine is left uninitialised there, so later append, play-next and playlist edits land before
 * anything is spoken. spoken then reports the engine ready, waits until the service stops itself
 * and returns the texts in spoken order. The reset destroys the service and clears the reader
 * manager and ReaderVar.componentName, which one test sets.
 */
package com.lorvivio.android.newsplus.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.StartedServices;
import com.lorvivio.android.newsplus.reader.ManageSupport;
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
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.List;

/** Job 49: the queue is read aloud item after item; the playlist reorders and removes items. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * These are kept in fields so that reset can destroy the service and the tests can reach the
	 * screen after readAloud.
	 */
	private TTSService service;
	private TTSActivity screen;

	@After
	public void reset() {
		if (service != null) service.onDestroy(); // as the system does once it has stopped
		ReaderVar.resetReaderManager(ReaderRows.CN);
		ReaderVar.componentName = null;
	}

	/** Reads the subscription aloud from the article screen a; the engine is not ready yet. */
	private void readAloud(ItemActivity a, long sub) {
		Prefs.setCurrentApp(app, 1); // the extension's screens
		ReaderHelper.read(a, ReaderRows.CN, sub, null);
		Intent open = shadowOf(a).getNextStartedActivity();
		service = Robolectric.buildService(TTSService.class).create().get();
		// The binder is registered before the screen is built, so TTSActivity binds to this
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TTSService.class), service.onBind(null));
		screen = Robolectric.buildActivity(TTSActivity.class, open).setup().get();
		// The first TTSService intent with extras and no action is the one carrying the playlist.
		service.onStartCommand(next(null), 0, 1);
	}

	private Intent next(String action) {
		Intent i;
		do {
			i = StartedServices.next();
		} while (!TTSService.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName())
				|| i.getExtras() == null || (action == null ? i.getAction() != null : !action.equals(i.getAction())));
		return i;
	}

	/** Lets the engine speak to the end of the playlist and returns what it said. */
	private List<String> spoken() throws Exception {
		// onInit is called directly, and nothing is spoken until the engine reports SUCCESS.
		service.onInit(TextToSpeech.SUCCESS);
		ManageSupport.await(() -> shadowOf(service).isStoppedBySelf());
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	@Test
	public void anAppendedItemIsSpokenAfterTheQueueAndPlayNextBeforeIt() throws Exception {
		long sub = ReaderRows.sub(app, "Tech");
		ReaderRows.item(app, sub, "t1", "One", "http://articles.example/1", null);
		ReaderRows.item(app, sub, "t2", "Two", "http://articles.example/2", null);
		long extra = ReaderRows.item(app, ReaderRows.sub(app, "Other"), "t3", "Three", "http://articles.example/3", null);
		ItemActivity a = Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("itemId", extra)).setup().get();
		readAloud(a, sub);

		ReaderHelper.showTTSDialog(a, ReaderRows.CN, extra, null, "Three");
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0); // append
		// Each dialog choice queues a TTSService intent with its own action. The intents are
		// delivered here with rising start ids.
		service.onStartCommand(next(TTSService.ACTION_APPEND), 0, 2);
		ReaderHelper.showTTSDialog(a, ReaderRows.CN, extra, null, "Three");
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2); // play next
		service.onStartCommand(next(TTSService.ACTION_PLAY_NEXT), 0, 3);

		// played next (nothing is read yet), the feed newest first, then the appended item
		assertEquals(Arrays.asList("Three.\nThree", "Two.\nTwo", "One.\nOne", "Three.\nThree"), spoken());
	}

	@Test
	public void aLabelIsReadAloudForAnExtensionThatIsNotTheCurrentOne() throws Exception {
		long sub = ReaderRows.sub(app, "Tech");
		long id = ReaderRows.item(app, sub, "t1", "One", "http://articles.example/1", null);
		long shown = ReaderRows.item(app, sub, "t2", "Two", "http://articles.example/2", null);
		String label = ReaderRows.label(app, "Later", "t1");
		ItemActivity a = Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("itemId", shown)).setup().get();
		// With a different extension set as the component name, read sends the label's items as an
		// itemIds array in the started activity's intent. t1 is the only labelled item, so the
		// array is just its id.
		ReaderVar.componentName = "com.example.other/.Ext";

		// Subscription 0 with a label reads the label's items instead of a subscription.
		ReaderHelper.read(a, ReaderRows.CN, 0, label);
		assertArrayEquals(new long[] { id }, shadowOf(a).getNextStartedActivity().getLongArrayExtra("itemIds"));
	}

	@Test
	public void thePlaylistReordersAndRemovesItems() throws Exception {
		long sub = ReaderRows.sub(app, "Tech");
		for (String title : new String[] { "One", "Two", "Three" })
			ReaderRows.item(app, sub, title, title, "http://articles.example/" + title, null);
		long other = ReaderRows.item(app, ReaderRows.sub(app, "Other"), "o", "Other", "http://articles.example/o", null);
		readAloud(Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("itemId", other)).setup().get(), sub);
		// Idling lets the screen bind and load the playlist before the button is pressed.
		shadowOf(Looper.getMainLooper()).idle();

		screen.findViewById(R.id.playlist_button).performClick();
		Dialog playlist = ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = playlist.findViewById(android.R.id.list);
		// Three, Two, One (newest first): Three dragged to the end, then Two removed
		ManageSupport.drag(list, 0, 2);
		// After the drag the order is Two, One, Three, so row 0 is Two when its delete button is
		// pressed.
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(0).findViewById(R.id.delete).performClick();

		assertEquals(Arrays.asList("One.\nOne", "Three.\nThree"), spoken());
	}
}
