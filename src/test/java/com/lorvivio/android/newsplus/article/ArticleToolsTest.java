/*
 * Drives an ItemActivity that shows one reader item. The fonts dialog changes the article
 * WebView's settings and page, the translate dialog loads a translator URL and stores the
 * language, and reading mode loads the article as parsed from a local stub site. Dialogs are found
 * by their fragment tag after the main looper has been idled. The shared reader manager is reset
 * after each test.
 */
package com.lorvivio.android.newsplus.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.offline.ReaderRows;
import com.lorvivio.android.newsplus.reader.ManageSupport;
import com.lorvivio.android.newsplus.reader.ui.ItemActivity;
import com.lorvivio.android.reader.ReaderPrefs;
import com.lorvivio.stubs.article.ArticleSite;
import com.lorvivio.stubs.article.ReadabilityStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 50: fonts, translation and reading mode of an article. */
@RunWith(RobolectricTestRunner.class)
public class ArticleToolsTest {

	/**
	 * The query's ':', '/', '?', '=' and '&' show the encoding in the translate URL below: each
	 * one appears percent-encoded in the u parameter, for example '&' as %26.
	 */
	private static final String LINK = "http://articles.example/a?x=1&y=2";
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs after each test so the next one does not reuse this test's shared reader manager for
	 * ReaderRows.CN.
	 */
	@After
	public void reset() {
		ReaderVar.resetReaderManager(ReaderRows.CN);
	}

	/**
	 * Inserts a subscription and one item that points at LINK, then starts and sets up
	 * ItemActivity with that item's id in the itemId extra.
	 */
	private ActivityController<ItemActivity> open() {
		long id = ReaderRows.item(app, ReaderRows.sub(app, "Tech"), "a1", "Article", LINK, null);
		return Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("itemId", id)).setup();
	}

	/**
	 * Idling the main looper first lets the pending dialog show commit, so the fragment can be
	 * found by its tag. The result is the dialog's content view.
	 */
	private static View dialog(FragmentManager fm, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment) fm.findFragmentByTag(tag)).getView();
	}

	@Test
	public void translateLoadsTheTranslatorFontsChangeThePageAndReadingModeShowsTheParsedArticle() {
		ReadabilityStub.start();
		ArticleSite.start();
		// The path matches LINK's, so reading mode fetches this page from the stub site.
		ArticleSite.put("/a?x=1&y=2", "Article", "Ann", "<p>the whole story</p>");
		ItemActivity a = open().get();
		FragmentManager fm = a.getSupportFragmentManager();

		shadowOf(a).clickMenuItem(R.id.menu_fonts);
		View d = dialog(fm, "fragment_reading");
		// The size is read before the press, so the assertion can expect exactly one more.
		int size = ((WebView) a.findViewById(R.id.article)).getSettings().getDefaultFontSize();
		d.findViewById(R.id.font_size_up).performClick();
		d.findViewById(R.id.text_align_justify).performClick();
		assertEquals(size + 1, ((WebView) a.findViewById(R.id.article)).getSettings().getDefaultFontSize());
		// The justify press rebuilds the page data itself, and the last loaded data shows this.
		assertTrue(shadowOf((WebView) a.findViewById(R.id.article)).getLastLoadDataWithBaseURL().data.contains(" ta3"));

		a.findViewById(R.id.translate_button).performClick();
		d = dialog(fm, "fragment_translate");
		((Spinner) d.findViewById(R.id.offline_spinner)).setSelection(1); // de
		d.findViewById(R.id.ok).performClick();
		assertEquals("http://translate.google.com/translate?sl=auto&tl=de&u=http%3A%2F%2Farticles.example%2Fa%3Fx%3D1%26y%3D2",
				shadowOf((WebView) a.findViewById(R.id.article)).getLastLoadedUrl());
		// The chosen language is also kept in the preferences, not just used for this one load.
		assertEquals("de", ReaderPrefs.getTranslationLanguage(app));

		a.findViewById(R.id.reading_mode_button).performClick();
		// Reading mode finishes asynchronously, so the test polls until the parsed body reaches
		// the page.
		ManageSupport.await(() -> shadowOf((WebView) a.findViewById(R.id.article)).getLastLoadDataWithBaseURL().data.contains("the whole story"));
	}

	@Test
	public void fontsAndTranslateDialogsRebuiltAfterTheScreenTurnsClose() {
		ActivityController<ItemActivity> c = open();
		shadowOf(c.get()).clickMenuItem(R.id.menu_fonts);
		c.get().findViewById(R.id.translate_button).performClick();
		assertNotNull(dialog(c.get().getSupportFragmentManager(), "fragment_translate"));
		FragmentManager fm = c.recreate().get().getSupportFragmentManager();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(fm.findFragmentByTag("fragment_reading"));
		assertNull(fm.findFragmentByTag("fragment_translate"));
	}
}
