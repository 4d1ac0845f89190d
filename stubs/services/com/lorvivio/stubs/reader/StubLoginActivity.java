package com.lorvivio.stubs.reader;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stands for: the login screen of the reader extension app (its meta-data loginActivity). A plain start
 * logs the account in and answers 2 (logged in, sync now); the action
 * com.lorvivio.android.reader.api.action.LOGOUT logs it out and answers 3.
 */
public class StubLoginActivity extends Activity {

	public static final String ACTION_LOGOUT = "com.lorvivio.android.reader.api.action.LOGOUT";
	public static final String EXTRA_ACCOUNT = "account";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ACTION_LOGOUT.equals(getIntent().getAction())) {
			StubReaderStore.logout();
			setResult(3);
		} else {
			String account = getIntent().getStringExtra(EXTRA_ACCOUNT);
			StubReaderStore.login(account != null ? account : "reader@feeds.example");
			setResult(2);
		}
		finish();
	}
}
