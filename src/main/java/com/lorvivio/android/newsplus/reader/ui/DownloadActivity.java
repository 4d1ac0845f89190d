/*
 * Shows the downloads that DownloadService holds and lets the user pause, resume, remove or open
 * each one. The activity binds the service in onCreate and releases it in onDestroy. Once the
 * binding is live, refresh copies the service's download keys into mKeys, and DownloadsAdapter
 * reads that same list to draw each row. It asks the service for the row's status, name, progress
 * and speed through DSInterface. A Handler message loop repeats refresh every second while the
 * screen is in front. Row buttons, list taps and the clear button all call the service and then
 * refresh.
 */
package com.lorvivio.android.newsplus.reader.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.service.DSInterface;
import com.lorvivio.android.newsplus.reader.service.DownloadService;
import com.lorvivio.android.newsplus.reader.util.Download;
import com.lorvivio.android.reader.ui.AbstractDialogActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The media download list, bound to DownloadService. Each row shows a download's file, progress
 * and state, with pause/resume and remove; a finished download opens on a tap. The list is polled
 * once per second while the screen is in front.
 */
public class DownloadActivity extends AbstractDialogActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * What of the only message mHandler acts on; each handled one schedules the next.
	 */
	private static final int	REFRESH		= 1;

	/**
	 * Null until onServiceConnected and again after a disconnect; every service call first checks
	 * it, and rows are left unfilled while it is null.
	 */
	private DSInterface			dsInterface	= null;
	/**
	 * Gates the one-second refresh loop: set in onResume, cleared in onPause.
	 */
	private boolean				isInFront	= false;
	/**
	 * Download keys as strings, parsed to int ids when used; the adapter is built on this very
	 * list, so refresh changes it in place and notifies.
	 */
	private final List<String>	mKeys		= new ArrayList<String>();
	private DownloadsAdapter	mAdapter;

	private ServiceConnection	mConnection	= new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			dsInterface = DSInterface.Stub.asInterface(service);
			// Fills the list at once instead of waiting up to a second for the next polled
			// refresh.
			refresh();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			dsInterface = null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(R.string.download_title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		ListView list = (ListView) findViewById(android.R.id.list);
		list.setEmptyView(findViewById(android.R.id.empty));
		mAdapter = new DownloadsAdapter(this);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
		findViewById(R.id.clear_button).setOnClickListener(this);

		// BIND_AUTO_CREATE starts the service if needed; the connection stays open until
		// onDestroy.
		bindService(new Intent(this, DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onResume() {
		super.onResume();
		isInFront = true;
		// Starts the polling chain; handleMessage keeps it going.
		mHandler.sendMessage(mHandler.obtainMessage(REFRESH));
	}

	@Override
	public void onPause() {
		super.onPause();
		isInFront = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the bindService call in onCreate.
		unbindService(mConnection);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's up arrow acts like the back key.
				onBackPressed();
				break;
		}
		return false;
	}

	protected Handler	mHandler	= new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// When the screen is paused the pending message finds isInFront false and is dropped,
			// which ends the chain until onResume starts a new one.
			if (msg.what == REFRESH && isInFront) {
				refresh();
				sendMessageDelayed(obtainMessage(REFRESH), 1000);
			}
		}
	};

	private void refresh() {
		// Cleared even when unbound, so without a service the list is empty and the empty view
		// shows.
		mKeys.clear();
		if (dsInterface != null) {
			try {
				mKeys.addAll(dsInterface.getDownloadlist());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.clear_button && dsInterface != null) {
			try {
				// Clears the service's list, then refresh shows what is left.
				dsInterface.clearDownloadlist();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			refresh();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (dsInterface == null) return;
		try {
			int key = Integer.parseInt(mKeys.get(position));
			// Only a COMPLETE download opens; taps on other states do nothing.
			if (dsInterface.getDownloadStatus(key) == Download.COMPLETE) {
				ReaderHelper.openFile(this, new File(dsInterface.getDownloadLocal(key)), dsInterface.getDownloadFileType(key));
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private class DownloadsAdapter extends ArrayAdapter<String> {

		private DownloadsAdapter(Context c) {
			super(c, R.layout.download_row, mKeys);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(getContext()).inflate(R.layout.download_row, parent, false);
			}
			final int key = Integer.parseInt(mKeys.get(position));
			TextView name = (TextView) v.findViewById(R.id.name);
			TextView status = (TextView) v.findViewById(R.id.status);
			ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
			Button pauseButton = (Button) v.findViewById(R.id.pause_button);
			Button removeButton = (Button) v.findViewById(R.id.remove_button);

			if (dsInterface == null) return v;
			try {
				final int state = dsInterface.getDownloadStatus(key);
				name.setText(ReaderHelper.getMediaName(dsInterface.getDownloadFilename(key)));
				// A finished download always shows full; otherwise a negative progress is clamped,
				// so -1 shows as 0.
				progress.setProgress(state == Download.COMPLETE ? 100 : Math.max(0, dsInterface.getDownloadProgress(key)));

				StringBuilder buff = new StringBuilder();
				// A negative state shows no status word; otherwise the state indexes
				// Download.STATUSES.
				buff.append(state >= 0 ? Download.STATUSES[state] : "");
				// Speed and remaining time are added only while downloading with progress above 0,
				// giving for example "<status> · 12.5 KB/s · <remaining>".
				if (state == Download.DOWNLOADING && dsInterface.getDownloadProgress(key) > 0) {
					buff.append(" · ").append(String.format("%.1f KB/s", dsInterface.getDownloadSpeed(key)));
					buff.append(" · ").append(dsInterface.getDownloadRemainingTime(key));
				}
				status.setText(buff);

				// The button shows only for downloads that can be paused or resumed.
				pauseButton.setVisibility(state == Download.DOWNLOADING || state == Download.PAUSED ? View.VISIBLE : View.GONE);
				pauseButton.setText(state == Download.PAUSED ? R.string.download_resume : R.string.download_pause);
				// The listener captures the state read during this bind; the one-second rebind
				// replaces it, so a tap acts on a state at most about a second old.
				pauseButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							if (state == Download.PAUSED) dsInterface.resume(key);
							else dsInterface.pause(key);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						refresh();
					}
				});
				removeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						try {
							dsInterface.remove(key);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						refresh();
					}
				});
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			return v;
		}
	}
}
