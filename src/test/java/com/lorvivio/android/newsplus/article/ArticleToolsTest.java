package com.lorvivio.android.newsplus.article;

import static org.junit.Assert.assertEquals;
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
import com.lorvivio.android.newsplus.reader.ui.ItemActivity;
import com.lorvivio.android.reader.ReaderPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 50: fonts and translation of an article. */
@RunWith(RobolectricTestRunner.class)
public class ArticleToolsTest {

	private static final String LINK = "http://articles.example/a?x=1&y=2";
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void reset() {
		ReaderVar.resetReaderManager(ReaderRows.CN);
	}

	private ItemActivity open() {
		long id = ReaderRows.item(app, ReaderRows.sub(app, "Tech"), "a1", "Article", LINK, null);
		return Robolectric.buildActivity(ItemActivity.class, new Intent().putExtra("itemId", id)).setup().get();
	}

	private static View dialog(FragmentManager fm, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment) fm.findFragmentByTag(tag)).getView();
	}

	@Test
	public void translateLoadsTheTranslatorAndFontsChangeThePage() {
		ItemActivity a = open();
		FragmentManager fm = a.getSupportFragmentManager();

		shadowOf(a).clickMenuItem(R.id.menu_fonts);
		View d = dialog(fm, "fragment_reading");
		int size = ((WebView) a.findViewById(R.id.article)).getSettings().getDefaultFontSize();
		d.findViewById(R.id.font_size_up).performClick();
		d.findViewById(R.id.text_align_justify).performClick();
		assertEquals(size + 1, ((WebView) a.findViewById(R.id.article)).getSettings().getDefaultFontSize());
		assertTrue(shadowOf((WebView) a.findViewById(R.id.article)).getLastLoadDataWithBaseURL().data.contains(" ta3"));

		a.findViewById(R.id.translate_button).performClick();
		d = dialog(fm, "fragment_translate");
		((Spinner) d.findViewById(R.id.offline_spinner)).setSelection(1); // de
		d.findViewById(R.id.ok).performClick();
		assertEquals("http://translate.google.com/translate?sl=auto&tl=de&u=http%3A%2F%2Farticles.example%2Fa%3Fx%3D1%26y%3D2",
				shadowOf((WebView) a.findViewById(R.id.article)).getLastLoadedUrl());
		assertEquals("de", ReaderPrefs.getTranslationLanguage(app));
	}
}
