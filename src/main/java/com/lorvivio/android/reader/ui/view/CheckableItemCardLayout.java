/*
 * Makes a RelativeLayout card item checkable by implementing android.widget.Checkable directly
 * instead of CheckableLayout. It uses the item drawable family, with one checked and one selector
 * variant per theme. setChecked is the only method that changes the background, and toggle
 * delegates to it with the inverted flag. The theme is sampled from ThemeManager.mCurrentTheme on
 * each background change, not stored per view.
 */
package com.lorvivio.android.reader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

import com.lorvivio.android.reader.R;
import com.lorvivio.android.reader.ThemeManager;

public class CheckableItemCardLayout extends RelativeLayout implements Checkable {
	private boolean	mChecked;

	/**
	 * This field forces the first setChecked call to apply a background, even though mChecked
	 * already starts as false.
	 */
	private boolean	mIsInit	= false;

	public CheckableItemCardLayout( Context context ) {
		super(context);
	}

	public CheckableItemCardLayout( Context context, AttributeSet attrs ) {
		super(context, attrs);
	}

	public CheckableItemCardLayout( Context context, AttributeSet attrs, int defStyle ) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setChecked( boolean checked ) {
		// The background changes only on the first call or on a real state change. A theme switch
		// between calls with the same value has no effect.
		if ((!mIsInit) || (mChecked != checked)) {
			mIsInit = true;
			mChecked = checked;

			int drawable = 0;
			switch (ThemeManager.mCurrentTheme) {
				case ThemeManager.THEME_DARK:
					if (checked) {
						drawable = R.drawable.list_bg_item_checked_dark;
					}
					else {
						drawable = R.drawable.list_bg_item_selector_dark;
					}
					break;
				case ThemeManager.THEME_BLACK:
					if (checked) {
						drawable = R.drawable.list_bg_item_checked_black;
					}
					else {
						drawable = R.drawable.list_bg_item_selector_black;
					}
					break;
				case ThemeManager.THEME_SEPIA:
					if (checked) {
						drawable = R.drawable.list_bg_item_checked_sepia;
					}
					else {
						drawable = R.drawable.list_bg_item_selector_sepia;
					}
					break;
				case ThemeManager.THEME_GREEN:
					if (checked) {
						drawable = R.drawable.list_bg_item_checked_blue;
					}
					else {
						drawable = R.drawable.list_bg_item_selector_blue;
					}
					break;
				// Any theme value not listed here falls back to the _default resources.
				default:
					if (checked) {
						drawable = R.drawable.list_bg_item_checked_default;
					}
					else {
						drawable = R.drawable.list_bg_item_selector_default;
					}
					break;
			}
			setBackgroundResource(drawable);
		}
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}
}
