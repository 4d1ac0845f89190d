/*
 * Robolectric tests for three things: ThemeManager's choice of the tablet interface for a 720dp
 * screen, whether an AbstractDialogActivity subclass ends up with a support action bar depending
 * on the mode passed to its onCreate, and whether ThemeManager.changeToTheme recreates an activity
 * with dark resources. Each activity test builds its own instance through
 * Robolectric.buildActivity(...).setup(), which takes it through create, start and resume. The
 * theme test reads static ThemeManager state (mCurrentTheme, isDarkTheme), so it depends on that
 * state starting at the default theme.
 */
package com.lorvivio.android.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.reader.ui.AbstractDialogActivity;
import com.lorvivio.android.reader.ui.BaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Phone or tablet screens from the screen and the phone-UI setting; theme switching.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreAppThemeTest {

	/**
	 * Application context from Robolectric, used only by the tablet test; it holds whatever
	 * preferences a fresh app has, so Prefs.usePhoneUI reads the default setting.
	 */
	private final Context c = RuntimeEnvironment.getApplication();

	/**
	 * The sw720dp qualifier makes the configuration report a smallest width of 720dp, and the test
	 * expects ReadingOptions to derive screenSize 3 from it.
	 */
	@Test
	@Config(qualifiers = "sw720dp")
	public void tenInchTablet() {
		assertTrue(ThemeManager.useTabletInterface(c, Prefs.usePhoneUI(c)));
		assertEquals(3, ReadingOptions.createFromPreferences(c).screenSize);
	}

	/**
	 * These subclasses add nothing to their bases, so Robolectric can build activities that run
	 * only the setup those base classes do.
	 */
	public static class ThemedActivity extends BaseActivity {
	}

	public static class ToolbarScreen extends AbstractDialogActivity {
	}

	/**
	 * Only this screen calls the two-argument onCreate with DIALOG_WHEN_LARGE, while ToolbarScreen
	 * keeps the inherited onCreate; the next test relies on exactly this difference.
	 */
	public static class DialogScreen extends AbstractDialogActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState, DIALOG_WHEN_LARGE);
		}
	}

	@Test
	public void dialogWhenLargeScreensGetAnActionBarOthersSetTheirToolbar() {
		// The assertions require no support action bar after setup without the dialog mode, and
		// one with it.
		assertNull(Robolectric.buildActivity(ToolbarScreen.class).setup().get().getSupportActionBar());
		assertNotNull(Robolectric.buildActivity(DialogScreen.class).setup().get().getSupportActionBar());
	}

	@Test
	public void changeToThemeRecreatesActivityWithChosenTheme() {
		// The activity is driven to resumed so that changeToTheme has a live activity to recreate.
		ActivityController<ThemedActivity> controller = Robolectric.buildActivity(ThemedActivity.class).setup();
		ThemedActivity activity = controller.get();
		assertFalse(ThemeManager.isDarkTheme());
		assertEquals(R.color.actionbar_text_highlight_light, ThemeManager.getAttributeResourceId(activity, R.attr.actionbarTextHighlight));

		// unchanged preference: nothing happens
		ThemeManager.changeToTheme(activity);
		// The preference still holds the default, so mCurrentTheme must stay THEME_DEFAULT.
		assertEquals(ThemeManager.THEME_DEFAULT, ThemeManager.mCurrentTheme);

		Prefs.setApplicationTheme(activity, ThemeManager.THEME_DARK);
		ThemeManager.changeToTheme(activity);
		// Runs the work queued on the main looper, so the recreated instance is in place before
		// the controller is read again.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		// The controller now hands out the new instance, which is why the old reference is kept
		// for assertNotSame.
		ThemedActivity recreated = controller.get();

		assertNotSame(activity, recreated);
		assertTrue(ThemeManager.isDarkTheme());
		assertEquals(R.color.actionbar_text_highlight_dark, ThemeManager.getAttributeResourceId(recreated, R.attr.actionbarTextHighlight));
		assertEquals(R.drawable.ic_menu_home_dark, ThemeManager.getMenuHomeResource());
	}
}
