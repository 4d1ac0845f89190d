/*
 * Starts other apps from this one: opening URLs, playing a video in a dedicated app with a browser
 * fallback, sharing text with one fixed package, and showing the system app-info screen. Each
 * launcher checks for or catches a missing handler and falls back to a toast or the browser, so
 * the launch does not fail.
 */
package com.lorvivio.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;

import com.lorvivio.android.R;

public class ActivityUtils {
	/**
	 * Package names used to aim view and share intents at one app.
	 */
	public static final String PACKAGE_TWITTER = "com.twitter.android";
	public static final String PACKAGE_GOOGLE_PLUS = "com.google.android.apps.plus";
	public static final String PACKAGE_YOUTUBE = "com.google.android.youtube";

	/**
	 * Opens the URL in the browser (or the app that handles it).
	 */
	public static void openInBrowser(Activity activity, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Shows the exception's own message, since no string resource is passed in.
			AndroidUtils.showToast(activity, e.getLocalizedMessage());
		}
	}

	/**
	 * Plays the YouTube video from startTimeMillis in the YouTube app, or opens its page in the
	 * browser when that app is missing. The app plays at once; developerKey, autoplay and
	 * lightboxMode only matter to an embedded player, which this app does not have.
	 */
	public static void playYoutubeVideo(Activity activity, String developerKey, String videoId, int startTimeMillis, boolean autoplay, boolean lightboxMode) {
		// The offset is converted to whole seconds, e.g. 95500 ms gives "&t=95s"; 0 or less adds
		// no offset.
		String url = "https://www.youtube.com/watch?v=" + videoId + (startTimeMillis > 0 ? "&t=" + (startTimeMillis / 1000) + "s" : "");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.setPackage(PACKAGE_YOUTUBE);
		// Resolving first handles a missing app without catching ActivityNotFoundException; the
		// same URL then goes to whatever else handles it.
		if (intent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivity(intent);
		} else {
			openInBrowser(activity, url);
		}
	}

	public static void sendToTwitter(FragmentActivity activity, String text) {
		sendToApp(activity, PACKAGE_TWITTER, text, R.string.service_twitter_no_activity);
	}

	public static void sendToGooglePlus(FragmentActivity activity, String text) {
		sendToApp(activity, PACKAGE_GOOGLE_PLUS, text, R.string.service_google_plus_no_activity);
	}

	/**
	 * Shares the text with the app of the package; when it is not installed, the message noActivity
	 * is shown instead.
	 */
	private static void sendToApp(Activity activity, String packageName, String text, int noActivity) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		intent.setPackage(packageName);
		// Checked before starting, so the missing-app message does not depend on the exception.
		// The catch below still covers a handler that disappears between the query and the start.
		if (activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
			AndroidUtils.showToast(activity, activity.getText(noActivity));
			return;
		}
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AndroidUtils.showToast(activity, activity.getText(noActivity));
		}
	}

	/**
	 * Opens the system's "app info" screen of the package.
	 */
	public static void showInstalledAppDetails(Context context, String packageName) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
		// Needed because the context need not be an Activity, and starting an activity from
		// another kind of context without a new task fails.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
