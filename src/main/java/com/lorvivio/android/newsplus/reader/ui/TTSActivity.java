/*
 * Controls read-aloud playback in TTSService. A first launch carrying ttsInitVoices forwards its
 * extras in a startService call, and the activity then binds the service for direct method calls.
 * updateViews shows the current title and a play or pause icon from the bound service. It runs on
 * connection, after each button press and on every ACTION_NEW_ITEM local broadcast. The receiver
 * and the binding are set up in onCreate and released in onDestroy.
 */
package com.lorvivio.android.newsplus.reader.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.reader.service.TTSService;
import com.lorvivio.android.newsplus.reader.ui.dialog.TTSPlayListDialog;
import com.lorvivio.android.reader.ui.AbstractDialogActivity;

import java.util.ArrayList;

/**
 * The read-aloud player. Opened with ttsInitVoices it hands the given items (itemIds, or itemId
 * with ttsUrl) to TTSService as a new playlist; it then binds the service for play/pause,
 * previous, next, stop and the playlist dialog.
 */
public class TTSActivity extends AbstractDialogActivity implements View.OnClickListener {

	/**
	 * Null until bound and after a disconnect; every use checks it first.
	 */
	private TTSService		mService;
	private TextView		mTitle;
	private ImageView		mPlayButton;
	private ImageView		mNextButton;
	private ImageView		mPreviousButton;
	private ImageView		mPlayListButton;

	private ServiceConnection	mConnection	= new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to TTSService.ServiceBinder, which exposes the service object
			// itself for direct calls.
			mService = ((TTSService.ServiceBinder) service).getService();
			updateViews();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	/**
	 * Fired by the service on ACTION_NEW_ITEM so the title and icon follow the new item.
	 */
	private BroadcastReceiver	mNewItemReceiver	= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateViews();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tts_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(R.string.tts_title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mTitle = (TextView) findViewById(R.id.media_title);
		mPlayButton = (ImageView) findViewById(R.id.play_button);
		mNextButton = (ImageView) findViewById(R.id.forward_button);
		mPreviousButton = (ImageView) findViewById(R.id.rewind_button);
		mPlayListButton = (ImageView) findViewById(R.id.playlist_button);
		mPlayButton.setOnClickListener(this);
		mNextButton.setOnClickListener(this);
		mPreviousButton.setOnClickListener(this);
		mPlayListButton.setOnClickListener(this);
		findViewById(R.id.stop_button).setOnClickListener(this);
		findViewById(R.id.close_button).setOnClickListener(this);

		Intent intent = getIntent();
		// Skipped on recreation so a rotation does not restart the playlist; the flag is removed
		// before forwarding, so only the item extras reach the service.
		if (savedInstanceState == null && intent.getBooleanExtra("ttsInitVoices", false)) {
			Intent service = new Intent(this, TTSService.class);
			service.putExtras(intent);
			service.removeExtra("ttsInitVoices");
			startService(service);
			// Shown until the service reports a title of its own.
			mTitle.setText(intent.getStringExtra("ttsTitle"));
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(mNewItemReceiver, new IntentFilter(TTSService.ACTION_NEW_ITEM));
		bindService(new Intent(this, TTSService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mNewItemReceiver);
		unbindService(mConnection);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
		}
		return false;
	}

	private void updateViews() {
		if (mService == null) return;
		// An empty service title leaves the title set from the intent in place.
		if (mService.getCurrentTitle().length() > 0) mTitle.setText(mService.getCurrentTitle());
		mPlayButton.setImageResource(mService.isSpeaking() ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Stop ends playback and closes; close leaves playback running. Both work without a
			// bound service.
			case R.id.stop_button:
				if (mService != null) mService.stop();
				finish();
				return;
			case R.id.close_button:
				finish();
				return;
		}
		if (mService == null) return;

		if (v == mPlayButton) {
			mService.playPause();
		} else if (v == mNextButton) {
			mService.next();
		} else if (v == mPreviousButton) {
			mService.previous();
		} else if (v == mPlayListButton) {
			showPlayList();
		}
		updateViews();
	}

	/**
	 * The dialog edits its own copy of the playlist and reports each change, which the service
	 * then makes to the real one.
	 */
	private void showPlayList() {
		// Only reached after onClick's null check; the callbacks check again because the service
		// may disconnect while the dialog is open.
		new TTSPlayListDialog(this, new ArrayList<String>(mService.getItems()), mService.getCurrentItemId(), new TTSPlayListDialog.ReadyListener() {
			@Override
			public void play(int pos) {
				if (mService != null) mService.play(pos);
			}

			@Override
			public void playPause() {
				if (mService != null) mService.playPause();
				updateViews();
			}

			@Override
			public void remove(int pos) {
				if (mService != null) mService.remove(pos);
			}

			@Override
			public void drop(int from, int to) {
				if (mService != null) mService.drop(from, to);
			}
		}).show();
	}
}
