/*
 * Subclasses choose the theme by which onCreate they call. Both paths set it through ThemeManager
 * before AppCompatActivity builds anything.
 */
package com.lorvivio.android.reader.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorvivio.android.reader.ThemeManager;

/**
 * Base of the secondary screens. onCreate(Bundle) gives the app's theme (the screen sets its own
 * toolbar); onCreate(Bundle, DIALOG_WHEN_LARGE) gives a theme with an action bar that shows the
 * screen as a dialog on large screens.
 */
public abstract class AbstractDialogActivity extends AppCompatActivity {

	public static final int DEFAULT = 0;
	public static final int DIALOG_WHEN_LARGE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		onCreate(savedInstanceState, DEFAULT);
	}

	protected void onCreate(Bundle savedInstanceState, int mode) {
		// Must run before super.onCreate so the window is created with the chosen theme. Any mode
		// other than DIALOG_WHEN_LARGE acts as DEFAULT.
		ThemeManager.setActivityTheme(this, mode == DIALOG_WHEN_LARGE);
		super.onCreate(savedInstanceState);
	}
}
