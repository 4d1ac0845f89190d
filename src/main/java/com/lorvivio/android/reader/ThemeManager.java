/*
 * Keeps the chosen theme in one static field that activities and helpers read. setActivityTheme
 * loads it from ReaderPrefs and applies a style before the window is built, and changeToTheme
 * recreates an activity when the preference has changed. The resource getters use isDarkTheme to
 * pick light or dark drawables, colours and shadows. Because the field is process-wide, the
 * getters follow the theme most recently applied.
 */
package com.lorvivio.android.reader;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * The app's theme and the resources that depend on it, and the choice between the phone and the
 * tablet screens. Themes: 0 default, 1 dark, 2 black, 3 sepia, 5 green (ReaderPrefs'
 * application theme).
 */
public class ThemeManager {

	public static final int THEME_DEFAULT = 0;
	public static final int THEME_DARK = 1;
	public static final int THEME_BLACK = 2;
	public static final int THEME_SEPIA = 3;
	public static final int THEME_GREEN = 5;

	/**
	 * The theme the activities are built with; set from the preference when an activity is created.
	 */
	public static int mCurrentTheme = THEME_DEFAULT;

	/**
	 * Light and dark placeholder sets of equal length, chosen between by getBackgroundResource.
	 */
	private static final int[] BACKGROUNDS_LIGHT = {
		R.drawable.thumb_bg_light_1, R.drawable.thumb_bg_light_2, R.drawable.thumb_bg_light_3, R.drawable.thumb_bg_light_4
	};
	private static final int[] BACKGROUNDS_DARK = {
		R.drawable.thumb_bg_dark_1, R.drawable.thumb_bg_dark_2, R.drawable.thumb_bg_dark_3, R.drawable.thumb_bg_dark_4
	};

	/**
	 * Called before an activity's super.onCreate: reads the theme preference and applies it. With
	 * dialogWhenLarge the activity gets a theme with its own action bar that shows as a dialog on
	 * large screens.
	 */
	public static void setActivityTheme(Activity a, boolean dialogWhenLarge) {
		mCurrentTheme = ReaderPrefs.getApplicationTheme(a);
		if (dialogWhenLarge) {
			// The dialog styles come only in light and dark: black maps to the dark one, and sepia
			// and green to the light one.
			a.setTheme(isDarkTheme() ? R.style.Theme_NewsPlus_DialogWhenLarge_Dark : R.style.Theme_NewsPlus_DialogWhenLarge);
		} else {
			a.setTheme(getThemeResource(mCurrentTheme));
		}
	}

	private static int getThemeResource(int theme) {
		switch (theme) {
			case THEME_DARK:
				return R.style.Theme_NewsPlus_Dark;
			case THEME_BLACK:
				return R.style.Theme_NewsPlus_Black;
			case THEME_SEPIA:
				return R.style.Theme_NewsPlus_Sepia;
			case THEME_GREEN:
				return R.style.Theme_NewsPlus_Green;
			default:
				// Reached for THEME_DEFAULT and for any number without a style, including 4, so an
				// odd stored value still gives a usable theme.
				return R.style.Theme_NewsPlus;
		}
	}

	/**
	 * Applies the theme preference: when it differs from the current theme the activity is built
	 * again with the new one.
	 */
	public static void changeToTheme(Activity a) {
		int theme = ReaderPrefs.getApplicationTheme(a);
		if (theme != mCurrentTheme) {
			mCurrentTheme = theme;
			// The field is updated before recreate so that resources chosen through isDarkTheme
			// already match the new theme; the rebuilt activity's onCreate then reads the same
			// preference again.
			a.recreate();
		}
	}

	/**
	 * Dark and black are the dark themes.
	 */
	public static boolean isDarkTheme() {
		// Sepia and green count as light, so they get the light placeholders, colours and icons.
		return mCurrentTheme == THEME_DARK || mCurrentTheme == THEME_BLACK;
	}

	/**
	 * The resource a theme attribute (e.g. R.attr.actionbarTextHighlight) points to in the
	 * activity's theme, 0 if the theme does not set it.
	 */
	public static int getAttributeResourceId(Activity a, int attr) {
		TypedValue value = new TypedValue();
		if (!a.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	/**
	 * Placeholder background of a thumbnail; the colour changes with the row's position.
	 */
	public static int getBackgroundResource(int position) {
		int[] backgrounds = isDarkTheme() ? BACKGROUNDS_DARK : BACKGROUNDS_LIGHT;
		// Positions wrap around the four drawables. For example, position 5 gives 5 % 4 = 1 (the
		// second drawable), position 7 gives 3 and -2 gives 2, so neighbouring rows differ.
		return backgrounds[Math.abs(position) % backgrounds.length];
	}

	/**
	 * Colour of an item's title in the list, as "#rrggbb": read items are greyed.
	 */
	public static String getColorItemListFont(boolean read) {
		if (isDarkTheme())
			return read ? "#777777" : "#eeeeee";
		return read ? "#999999" : "#222222";
	}

	/**
	 * Colour resource of the pull-to-refresh circle.
	 */
	public static int getColorProgressBackground() {
		return isDarkTheme() ? R.color.progress_background_dark : R.color.progress_background_light;
	}

	public static int getMenuDrawerShadow() {
		return isDarkTheme() ? R.drawable.menu_drawer_shadow_dark : R.drawable.menu_drawer_shadow_light;
	}

	/**
	 * The toolbar's navigation icon that opens the drawer.
	 */
	public static int getMenuHomeResource() {
		return isDarkTheme() ? R.drawable.ic_menu_home_dark : R.drawable.ic_menu_home_light;
	}

	/**
	 * Tablet screens unless the phone screens are chosen in the settings: a screen whose smallest
	 * width is 600dp or more (resources qualified sw600dp / sw720dp) is a tablet.
	 */
	public static boolean useTabletInterface(Context c, boolean usePhoneUI) {
		if (usePhoneUI)
			return false;
		Resources res = c.getResources();
		// Either size flag being true is enough; both false, as on phones, gives the phone
		// screens.
		return res.getBoolean(R.bool.isTablet7Inch) || res.getBoolean(R.bool.isTablet10Inch);
	}
}
