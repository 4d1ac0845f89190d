/*
 * Shows a playlist of item ids for reading aloud, marks the item that is playing, and lets the
 * user play, pause, reorder and remove entries. The adapter is an ArrayAdapter backed by mItems,
 * so changes made through the adapter and direct removals from mItems edit the same list; each
 * change is then passed by position to the ReadyListener. A local broadcast of the new-item action
 * updates mCurrId and redraws the rows. The receiver is registered in onCreate and unregistered in
 * onStop.
 */
package com.lorvivio.android.newsplus.reader.ui.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.reader.api.provider.IItem;
import com.lorvivio.android.widget.TouchListView;

import java.util.ArrayList;

public class TTSPlayListDialog extends Dialog implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Positions are list indexes. drop and remove are called after the dialog's own list has
	 * already changed.
	 */
	public interface ReadyListener {
		void play(int pos);

		void playPause();

		void remove(int pos);

		void drop(int from, int to);
	}

	private ArrayList<String> mItems;
	/**
	 * Id of the item that is playing. Rows only compare positive ids with it, so 0 marks no row.
	 */
	private long mCurrId = 0;
	private ItemsAdapter mAdapter;
	private TouchListView mListView;
	private ReadyListener readyListener;
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals("com.lorvivio.android.newsplus.action.ACTION_NEW_ITEM")) {
				mCurrId = intent.getLongExtra("itemId", 0);
				refresh();
			}
		}
	};

	private TouchListView.DropListener onDrop = new TouchListView.DropListener() {

		@Override
		public void drop(int from, int to) {
			// The move is a remove followed by an insert at the target. For example, moving from 0
			// to 2 in [a,b,c,d] gives [b,c,d] and then [b,c,a,d]. The listener gets the same two
			// indexes, so it must apply the same steps.
			String item = mAdapter.getItem(from);

			mAdapter.remove(item);
			mAdapter.insert(item, to);

			readyListener.drop(from, to);
		}
	};

	private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which) {
			String item = mAdapter.getItem(which);

			mAdapter.remove(item);

			// which is the index from before the removal.
			readyListener.remove(which);
		}
	};

	public TTSPlayListDialog(Context context, ArrayList<String> items,
			long currId, ReadyListener listener) {
		super(context);

		mItems = items;
		mCurrId = currId;

		readyListener = listener;
	}

	/**
	 * ****************************************************************************************
	 * *********************************** LIFECYCLES ****************************************
	 * ****************************************************************************************
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature has to be requested before setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// register for ACTION_NEW_ITEM
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorvivio.android.newsplus.action.ACTION_NEW_ITEM");

		LocalBroadcastManager.getInstance(getContext()).registerReceiver(
				refreshReceiver, filter);

		setContentView(R.layout.tts_playlist_dialog);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(R.string.tts_play_list);
			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		mListView = (TouchListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);

		mListView.setDropListener(onDrop);
		mListView.setRemoveListener(onRemove);

		mAdapter = new ItemsAdapter(getContext());
		mListView.setAdapter(mAdapter);

		findViewById(R.id.ok_button).setOnClickListener(this);
	}

	@Override
	public void onStop() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
				refreshReceiver);

		super.onStop();
	}

	private void refresh() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * ****************************************************************************************
	 * ************************************ ADAPTER ****************************************
	 * ****************************************************************************************
	 */
	private class ItemsAdapter extends ArrayAdapter<String> {

		private ItemsAdapter(Context c) {
			super(c, R.layout.tts_playlist_row, mItems);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.tts_playlist_row, null);
			}

			// Each entry must parse as a long. Rows whose id is not positive get no tag, so
			// onItemClick ignores them.
			long itemId = Long.parseLong(mItems.get(position));
			if (itemId > 0) {
				// the news source (app 0) reads its own items
				IItem item = ReaderVar.getCurrentApp(getContext()) == 0 ? com.lorvivio.android.newsplus.news.provider.Item.getItemById(getContext(), itemId, true)
						: ReaderVar.getSharedReaderManager(getContext()).getItemById(itemId, true);
				if (item != null) {
					((TextView) v.findViewById(R.id.title)).setText(item.title);

					ImageView icon = (ImageView) v.findViewById(R.id.icon);
					// The play icon marks the current item; every other row gets the playlist
					// icon.
					if (itemId == mCurrId)
						icon.setImageResource(R.drawable.ic_media_play);
					else
						icon.setImageResource(R.drawable.ic_media_playlist);

					v.findViewById(R.id.delete).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// position was captured when the row was bound. The list is
									// edited directly, not through the adapter, so refresh is
									// needed to redraw it.
									mItems.remove(position);
									readyListener.remove(position);
									refresh();
								}
							});
				}
				// The tag is set even when the item was not found, so the row still responds to
				// taps.
				v.setTag(itemId);
			}

			return v;
		}

	}

	/**
	 * ******************************************************************************************
	 * ********************************** CLICK LISTENERS ***************************************
	 * ******************************************************************************************
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Object tag = view.getTag();
		// Only rows tagged with a boxed Long id respond to taps.
		if (tag instanceof Long) {
			long itemId = (long) tag;

			// Tapping the current item toggles playback. Tapping any other row plays it and marks
			// it current right away, without waiting for a broadcast.
			if (mCurrId == itemId)
				readyListener.playPause();
			else {
				readyListener.play(position);
				mCurrId = itemId;
				refresh();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok_button:
			dismiss();
			break;
		}
	}
}
