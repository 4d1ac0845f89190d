/*
 * Shared base of the main activities. It sets the theme ahead of super.onCreate, routes navigation
 * through an overridable method, and turns intents into fragment arguments so one intent can feed
 * either an activity or a fragment.
 */
package com.lorvivio.android.reader.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorvivio.android.reader.ThemeManager;

/**
 * Base of the main screens: they get the app's theme, and they open lists and items through
 * openActivityOrFragment, which a screen with panes overrides to show them in a fragment.
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeManager.setActivityTheme(this, false);
		super.onCreate(savedInstanceState);
	}

	/**
	 * Starts the activity the intent names.
	 */
	public void openActivityOrFragment(Intent intent) {
		startActivity(intent);
	}

	/**
	 * The intent's data URI (under "_uri") and its extras, as a fragment's arguments.
	 */
	public static Bundle intentToFragmentArguments(Intent intent) {
		Bundle arguments = new Bundle();
		// A null intent yields an empty bundle rather than null.
		if (intent == null)
			return arguments;

		Uri data = intent.getData();
		if (data != null)
			arguments.putParcelable("_uri", data);

		Bundle extras = intent.getExtras();
		if (extras != null)
			arguments.putAll(extras);

		return arguments;
	}
}
