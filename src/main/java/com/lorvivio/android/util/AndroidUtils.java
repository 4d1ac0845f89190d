/*
 * Small platform helpers: API level checks, toasts, unit conversion and screen facts from the
 * resources, network state from the connectivity service, window fullscreen flags and the soft
 * keyboard. Every value is read at call time, and nothing is cached between calls.
 */
package com.lorvivio.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class AndroidUtils {
	/** No network. */
	public static final int CONNECTION_NONE = 0;
	/** A connected network other than wifi (mobile, ethernet, ...). */
	public static final int CONNECTION_MOBILE = 1;
	/** A connected wifi network. */
	public static final int CONNECTION_WIFI = 2;

	/**
	 * Each version check compares the running API level with a fixed code: 8 here, and 11 and 16
	 * in the two below.
	 */
	public static boolean isFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	public static boolean isHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static boolean isJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static void showToast(Context context, CharSequence text) {
		// Toast needs a looper, so call this from the UI thread.
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Density-independent pixels to pixels of this screen, rounded to the nearest pixel.
	 */
	public static int dipToPixel(Context context, float dip) {
		// e.g. 10.5 dip at density 1.5 gives 15.75, which rounds to 16 pixels.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()));
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The width in the current orientation, so it changes when the screen rotates.
		return dm.widthPixels;
	}

	public static boolean isOrientationPortrait(Context context) {
		// Any orientation other than landscape, the undefined one included, counts as portrait.
		return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * 0 (CONNECTION_NONE) when no network is connected, 2 (CONNECTION_WIFI) on wifi, 1
	 * (CONNECTION_MOBILE) on any other connected network.
	 */
	public static int getConnectionType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service is treated the same as no network.
		if (cm == null) return CONNECTION_NONE;
		NetworkInfo info = cm.getActiveNetworkInfo();
		// An active network that is not yet connected also counts as none.
		if (info == null || !info.isConnected()) return CONNECTION_NONE;
		return (info.getType() == ConnectivityManager.TYPE_WIFI) ? CONNECTION_WIFI : CONNECTION_MOBILE;
	}

	public static boolean isConnected(Context context) {
		// True for any connected network, wifi or not.
		return getConnectionType(context) != CONNECTION_NONE;
	}

	public static void onError(String tag, String message) {
		Log.e(tag, message);
	}

	public static void setFullscreen(Activity activity, boolean fullscreen) {
		if (fullscreen) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Shows the soft keyboard for the view (and gives it the focus), or hides it.
	 */
	public static void showKeyboard(Context context, View view, boolean show) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null) return;
		if (show) {
			// Focus comes first, because the input method shows the keyboard only for the focused
			// view.
			view.requestFocus();
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		} else {
			// Hiding works through the view's window token, so the view must be attached to a
			// window.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
