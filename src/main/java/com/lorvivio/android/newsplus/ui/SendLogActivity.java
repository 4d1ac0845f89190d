/*
 * Builds a feedback message and hands it to a share chooser. onCreate writes the app name, version
 * and device line, appends every log file found by appendLogs when asked to, then starts the
 * chooser and finishes in every case. The log folder is looked up under the offline storage
 * location, or under the external storage root when none is set.
 */
package com.lorvivio.android.newsplus.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.util.IOUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Writes a feedback mail: app version and device in the text, and with the SEND_LOG extra also the
 * app's log files (/NewsPlus/.log/ on the offline storage). The user picks the mail app and the
 * recipient; this screen closes at once.
 */
public class SendLogActivity extends Activity {

	public static final String EXTRA_SEND_LOG = "com.lorvivio.android.newsplus.extra.SEND_LOG";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context c = getApplicationContext();
		StringBuilder text = new StringBuilder();
		text.append(getString(R.string.app_name)).append(' ').append(getVersionName(c)).append('\n');
		text.append("Android ").append(Build.VERSION.RELEASE).append(", ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append("\n\n");

		// The extra defaults to false, so a caller that doesn't set it sends only the version and
		// device lines.
		if (getIntent().getBooleanExtra(EXTRA_SEND_LOG, false)) {
			appendLogs(c, text);
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getVersionName(c));
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());
		try {
			// If no activity can take the intent, nothing is sent. finally closes this screen
			// either way.
			startActivity(Intent.createChooser(intent, getText(R.string.home_feedback_send_log)));
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} finally {
			finish();
		}
	}

	/**
	 * Returns an empty string if the package manager can't find this app's own package, so the
	 * subject and text are still built.
	 */
	private static String getVersionName(Context c) {
		try {
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Adds each log file under its name, in name order.
	 */
	private static void appendLogs(Context c, StringBuilder text) {
		String root = Prefs.getOfflineCacheLocation(c);
		// No configured location means the default one on external storage.
		if (root == null) {
			root = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		File[] files = new File(root + "/NewsPlus/.log/").listFiles();
		// listFiles gives null when the folder is missing or can't be read, and then nothing is
		// added.
		if (files == null)
			return;

		// File compares by path, and all entries share one folder, so this sorts them by name.
		Arrays.sort(files);
		for (File f : files) {
			if (!f.isFile())
				continue;
			try {
				// Each file is read whole into the message text. A file that fails to read is
				// skipped and the rest are still added.
				text.append("--- ").append(f.getName()).append(" ---\n").append(IOUtilities.readFile(f)).append('\n');
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
