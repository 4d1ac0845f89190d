/*
 * Presses a news row's quick button set to Readability, Pocket or Instapaper, fills in the sign-in
 * dialog and checks what the matching local stub server records. pressAndSignIn stores the
 * button's action, inserts one news row, opens HomeActivity, clicks the button and submits the
 * form. first and awaitToast then poll for the asynchronous result. Refused sign-ins must leave no
 * token, no service preference and nothing saved.
 */
package com.lorvivio.android.newsplus.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.reader.ManageSupport;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.news.provider.Item;
import com.lorvivio.android.newsplus.offline.ReaderRows;
import com.lorvivio.android.newsplus.ui.HomeActivity;
import com.lorvivio.android.reader.ReaderPrefs;
import com.lorvivio.stubs.article.InstapaperStub;
import com.lorvivio.stubs.article.PocketStub;
import com.lorvivio.stubs.article.ReadabilityStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Job 26, quick buttons 9-11 of a news row: sign in to the bookmark service, then the row's link is kept there. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkServicesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Shows a news row with quick button action, presses it, and signs in as ann/pw on the dialog tagged tag. */
	private void pressAndSignIn(int action, String tag) {
		pressAndSignIn(action, tag, "ann", "pw");
	}

	private void pressAndSignIn(int action, String tag, String user, String password) {
		pressAndSignIn(action, tag, user, password, false);
	}

	/** As above; turn recreates the screen (a turn of the device) before the form is filled in. */
	private void pressAndSignIn(int action, String tag, String user, String password, boolean turn) {
		// The action number is written as a string preference, and the next line applies it to the
		// shared options.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.KEY_ITEM_LIST_LEFT_ACTION, String.valueOf(action)).commit();
		ReaderVar.initReaderOptions(app); // as the settings screen does
		// One news row, whose link and title are what the stubs later record.
		ContentValues v = new ContentValues();
		v.put(Item._UID, "cluster1");
		v.put(Item._TAG_UID, "us/h");
		v.put(Item._TITLE, "Storm hits coast");
		v.put(Item._LINK, "http://news.example/storm");
		app.getContentResolver().insert(Item.CONTENT_URI, v);

		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
		// The list fills asynchronously, so the test waits until the row's quick button exists
		// before clicking it.
		ManageSupport.await(() -> c.get().findViewById(R.id.left_action) != null);
		c.get().findViewById(R.id.left_action).performClick();
		// Idling lets the sign-in dialog fragment be added before any recreate or lookup.
		shadowOf(Looper.getMainLooper()).idle();
		// With turn, the dialog must survive recreation, because the lookup below goes through the
		// new activity's fragment manager.
		HomeActivity a = turn ? c.recreate().get() : c.get();
		shadowOf(Looper.getMainLooper()).idle();
		View form = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView();
		((EditText) form.findViewById(R.id.username)).setText(user);
		((EditText) form.findViewById(R.id.password)).setText(password);
		form.findViewById(R.id.ok).performClick();
	}

	/**
	 * Polls until the stub has kept an entry, idling the main looper on each try so that posted
	 * callbacks run, then returns the first entry.
	 */
	private static String first(List<String> kept) throws Exception {
		ManageSupport.await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return !kept.isEmpty();
		});
		return kept.get(0);
	}

	@Test
	public void readabilitySignsInByXAuthAndBookmarksTheLinkAfterTheScreenTurns() throws Exception {
		ReadabilityStub.start();
		ReadabilityStub.accounts.put("ann", "pw");
		// turn is true here, so the screen is recreated between the click and filling in the form.
		pressAndSignIn(9, "fragment_readability", "ann", "pw", true);
		// The expected entry is the stub's record of the signed-in user and the row's link.
		assertEquals("ann http://news.example/storm 1", first(ReadabilityStub.bookmarks));
	}

	@Test
	public void pocketSignsInWithCredentialsAndAddsTheLink() throws Exception {
		PocketStub.start();
		PocketStub.accounts.put("ann", "pw");
		pressAndSignIn(10, "fragment_pocket");
		// Pocket and Instapaper records also carry the row's title and a trailing name.
		assertEquals("ann http://news.example/storm Storm hits coast News+", first(PocketStub.items));
	}

	@Test
	public void instapaperChecksTheAccountAndAddsTheLink() throws Exception {
		InstapaperStub.start();
		InstapaperStub.accounts.put("ann", "pw");
		pressAndSignIn(11, "fragment_instapaper");
		assertEquals("ann http://news.example/storm Storm hits coast News+", first(InstapaperStub.pages));
	}

	/** Waits for the message shown last to read text, then forgets it. */
	private static void awaitToast(String text) throws Exception {
		ManageSupport.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		// Clearing the toast keeps the next awaitToast from matching a message left by the
		// previous sign-in. This matters because two calls in a row expect the same text.
		ShadowToast.reset();
	}

	@Test
	public void emptyOrRefusedSignInEndsInTheServicesMessageWithNothingSaved() throws Exception {
		ReadabilityStub.start();
		PocketStub.start();
		InstapaperStub.start();
		// An empty user name gives the app's own sign-in message.
		pressAndSignIn(10, "fragment_pocket", "", "pw");
		awaitToast(app.getString(R.string.service_login_message));

		// Wrong passwords reach the stubs, and each stub's refusal text is shown as given.
		pressAndSignIn(9, "fragment_readability", "ann", "bad");
		awaitToast("Authorization Required: Authentication failed or was not provided.");
		pressAndSignIn(10, "fragment_pocket", "ann", "bad");
		awaitToast("Authorization Required: Authentication failed or was not provided.");
		pressAndSignIn(11, "fragment_instapaper", "ann", "bad");
		awaitToast("Invalid username or password.");

		// After all the refusals nothing may be kept: no Readability token, no preference key
		// starting with pocket or instapaper, and no entry on any stub.
		assertNull(ReaderPrefs.getReadabilityAccessToken(app));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().keySet().stream()
				.noneMatch(k -> k.startsWith("pocket") || k.startsWith("instapaper")));
		assertTrue(ReadabilityStub.bookmarks.isEmpty() && PocketStub.items.isEmpty() && InstapaperStub.pages.isEmpty());
	}
}
