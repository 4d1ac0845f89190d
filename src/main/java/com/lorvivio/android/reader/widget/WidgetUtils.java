/*
 * Static helpers for app widgets that turn stored colour and size settings into values RemoteViews
 * accepts.
 */
package com.lorvivio.android.reader.widget;

import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RemoteViews;

/**
 * RemoteViews helpers shared by the widget providers.
 */
public class WidgetUtils {

	/**
	 * The stored colour with the stored opacity (0-100 %) as its alpha.
	 */
	public static int getBackgroundColor(int color, int opacity) {
		// opacity is expected in 0-100, and the integer division rounds down, e.g. 50 gives
		// 50*255/100 = 127. The colour's own alpha is discarded.
		return Color.argb(opacity * 255 / 100, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Sets a text view's size in sp.
	 */
	public static void setTextSize(RemoteViews views, int viewId, int size) {
		views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, size);
	}
}
