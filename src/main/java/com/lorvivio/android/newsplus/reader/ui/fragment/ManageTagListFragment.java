/*
 * Shows the reader's tags and subscriptions as one list that the user can reorder by dragging,
 * then either saves that order or keeps a chosen automatic sort. Rows come from the shared reader
 * manager's loader, are copied into FilterCursor items and held in TagsAdapter; refresh() restarts
 * that loader, and it is called after dialog saves, on a local REFRESH broadcast, on a user pick
 * in the sort spinner and on one activity result. Dragging a row forces the spinner to position 0,
 * guarded by the userAction flag so that no reload undoes the move. On save, position 0 makes
 * SaveTask write each row's index into the "sort" column of the tag or subscription table before
 * closing the activity. Any other position only stores the setting and closes.
 */
package com.lorvivio.android.newsplus.reader.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.reader.provider.ContentResolverEx;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.newsplus.reader.provider.Tag;
import com.lorvivio.android.newsplus.reader.provider.Tag2Sub.FilterCursor;
import com.lorvivio.android.newsplus.reader.ui.ManageSourcesActivity;
import com.lorvivio.android.newsplus.reader.ui.dialog.ChangeFolderFragment;
import com.lorvivio.android.newsplus.reader.ui.dialog.SubEditDialog;
import com.lorvivio.android.newsplus.reader.ui.dialog.TagEditDialog;
import com.lorvivio.android.reader.ThemeManager;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.widget.TouchListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ManageTagListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * Holds the rows in display order. It is built on the first non-empty load and refilled in
	 * place afterwards, so drag changes live only here until SaveTask writes them.
	 */
	private TagsAdapter mAdapter;

	/**
	 * Progress dialog shown by SaveTask while orders are written; onDestroy clears it.
	 */
	protected ProgressDialog mBusy;

	private Spinner mSortSpinner;

	/**
	 * Set to false just before the code itself moves the spinner to another position, so that the
	 * next onItemSelected callback changes no setting and does not reload. The callback always sets
	 * it back to true. A spinner already at that position reports nothing, so it is left alone.
	 */
	private boolean userAction = true;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so reloads only happen while the
	 * fragment exists.
	 */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refresh();
		}
	};

	/**
	 * Moves the dragged row inside the adapter. A hand-made order only counts as sort position 0,
	 * so the spinner is moved there with userAction cleared, and feedOrder is set to 0. For
	 * example, dragging row 3 to the top while position 2 is selected leaves the spinner at 0 and
	 * keeps the new order without a reload.
	 */
	private final TouchListView.DropListener onDrop = new TouchListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			FilterCursor item = mAdapter.getItem(from);
			mAdapter.remove(item);
			mAdapter.insert(item, to);

			if (mSortSpinner.getSelectedItemPosition() != 0) {
				userAction = false;
				mSortSpinner.setSelection(0);
			}
			ReaderVar.getReaderOptions(getActivity()).feedOrder = 0;
		}
	};
	/**
	 * Removes the row from the adapter only; nothing is deleted from storage here.
	 */
	private final TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
		@Override
		public void remove(int which) {
			mAdapter.remove(mAdapter.getItem(which));
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorvivio.android.newsplus.action.REFRESH");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.manage_list_fragment, container, false);

		view.findViewById(R.id.save).setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);

		mSortSpinner = (Spinner) view.findViewById(R.id.sort_spinner);
		// Spinner positions index feed_sort_type_labels and are stored directly as feedOrder.
		ArrayAdapter<?> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.feed_sort_type_labels, R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSortSpinner.setAdapter(adapter);
		// Cleared so the initial selection below is not treated as a user choice.
		userAction = false;
		mSortSpinner.setSelection(ReaderVar.getReaderOptions(getActivity()).feedOrder);
		mSortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// A user pick assigns feedOrder and reloads; save() later calls setFeedOrder and
				// cancel calls clearFeedOrder.
				if (userAction) {
					ReaderVar.getReaderOptions(getActivity()).feedOrder = position;
					refresh();
				}
				userAction = true;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

			}

		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The layout's list must be a TouchListView for this cast to work; the listeners are
		// attached before the first load.
		TouchListView tlv = (TouchListView) getListView();

		tlv.setOnItemLongClickListener(this);
		tlv.setDropListener(onDrop);
		tlv.setRemoveListener(onRemove);

		refresh();
	}

	@Override
	public void onResume() {
		super.onResume();
		Context c = getActivity().getApplicationContext();
		// Re-syncs the spinner if feedOrder changed while paused. Clearing userAction stops that
		// selection from reloading the list.
		if (mSortSpinner.getSelectedItemPosition() != ReaderVar.getReaderOptions(c).feedOrder) {
			userAction = false;
			mSortSpinner.setSelection(ReaderVar.getReaderOptions(c).feedOrder);
		}
	}

	public void refresh() {
		// Restarting loader 0 drops the previous cursor, so onLoadFinished runs again with fresh
		// rows.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// No loader is created while the fragment is detached.
		return getActivity() == null ? null : ReaderVar.getSharedReaderManager(getActivity()).getTagListLoader(false, false, true, true);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor csr) {
		// A detached fragment, or a null or empty cursor, leaves the current rows as they are.
		if (getActivity() == null || csr == null || csr.getCount() == 0)
			return;

		// Each row is copied into a FilterCursor before the cursor is closed, so the adapter holds
		// no open cursor and its items can be moved freely.
		ArrayList<FilterCursor> array = new ArrayList<FilterCursor>();
		try {
			csr.moveToFirst();
			do {
				array.add(new FilterCursor(csr));
			} while (csr.moveToNext());
		} finally {
			csr.close();
		}

		// The adapter is created once; later loads refill the same instance.
		if (mAdapter == null) {
			mAdapter = new TagsAdapter(array);
			setListAdapter(mAdapter);
		} else {
			mAdapter.clear();
			for (FilterCursor item : array) {
				mAdapter.add(item);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (mAdapter != null)
			mAdapter.clear();
	}

	public void save() {
		if (getActivity() == null)
			return;
		Context c = getActivity().getApplicationContext();
		ReaderVar.getReaderOptions(c).setFeedOrder(mSortSpinner.getSelectedItemPosition());

		// Only position 0 is a hand-made order, so only then are row positions written.
		if (mSortSpinner.getSelectedItemPosition() == 0) {
			new SaveTask().execute();
		} else {
			((ManageSourcesActivity) getActivity()).close();
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		FilterCursor tag = mAdapter.getItem(position);
		// Type 11 rows open in the activity, search-filter tags open TagEditDialog and
		// subscriptions open SubEditDialog, each reloading after a save; any other type does
		// nothing on a tap.
		if (tag.type == 11) {
			if (getActivity() instanceof ManageSourcesActivity) {
				((ManageSourcesActivity) getActivity()).openTag(tag.uid);
			}
		} else if (tag.type == Tag.TYPE_TAG_FILTER) {
			TagEditDialog.start(getFragmentManager(), tag.uid, new TagEditDialog.OnSaveListener() {
				@Override
				public void onSave() {
					refresh();
				}
			});
		} else if (tag.type == Tag.TYPE_OTHER) {
			SubEditDialog.start(getFragmentManager(), tag.id, new SubEditDialog.OnSaveListener() {
				@Override
				public void onSave() {
					refresh();
				}
			});
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		FilterCursor tag = mAdapter.getItem(position);
		// Subscriptions get the folder picker, and every other row gets TagEditDialog. Returning
		// true consumes the long press.
		if (tag.type == Tag.TYPE_OTHER) {
			ChangeFolderFragment.show(getFragmentManager(), tag.id);
		} else {
			TagEditDialog.start(getFragmentManager(), tag.uid, new TagEditDialog.OnSaveListener() {
				@Override
				public void onSave() {
					refresh();
				}
			});
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			if (getActivity() != null) {
				// Cancel drops the chosen sort via clearFeedOrder before closing; drag changes
				// that were never saved go with the fragment.
				ReaderVar.getReaderOptions(getActivity()).clearFeedOrder();
				((ManageSourcesActivity) getActivity()).close();
			}
			break;
		case R.id.save:
			save();
			break;

		case R.id.delete:
			delete(v.getTag());
			break;

		}
	}

	public void delete(Object tag) {
		// The row's delete button carries the value set in getView: a String uid deletes a tag,
		// and a Long id unsubscribes. Any other value is ignored.
		if (tag != null && getActivity() != null && getActivity() instanceof ManageSourcesActivity) {
			if (tag instanceof String) {
				((ManageSourcesActivity) getActivity()).deleteTag(String.valueOf(tag));
			} else if (tag instanceof Long) {
				((ManageSourcesActivity) getActivity()).unsubscribe((Long) tag);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 4 with RESULT_OK triggers a reload.
		if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
			refresh();
		}
	}

	@Override
	public void onDestroy() {
		mBusy = null;
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}

	// //////////////////////////////////////////////////////////////////////
	//
	// adapter
	//
	// //////////////////////////////////////////////////////////////////////

	class TagsAdapter extends ArrayAdapter<FilterCursor> {

		TagsAdapter(ArrayList<FilterCursor> array) {
			// The given list becomes the adapter's storage.
			super(getActivity(), R.layout.manage_list_row, array);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (getActivity() == null)
				return null;

			View view = convertView;
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.manage_list_row, parent, false);
			}
			FilterCursor tag = getItem(position);

			ImageView iconView = (ImageView) view.findViewById(R.id.icon);
			View delete = view.findViewById(R.id.delete);

			// Types below TYPE_OTHER are tags keyed by uid, and the rest are subscriptions keyed
			// by id; SaveTask splits rows the same way to choose the table.
			if (tag.type < Tag.TYPE_OTHER) { // tag
				TextView textView = (TextView) view.findViewById(R.id.title);
				textView.setText(tag.toLabel(getActivity()).toString().toUpperCase());
				if (ThemeManager.isDarkTheme()) {
					textView.setTextColor(tag.hidden ? Color.GRAY : Color.WHITE);
				} else {
					textView.setTextColor(tag.hidden ? Color.GRAY : Color.DKGRAY);
				}
				// Hidden by default; only the folder-icon type 11 and label-icon type 10 show a
				// delete button.
				delete.setVisibility(View.INVISIBLE);

				switch (tag.type) {
				case 1:
					iconView.setImageResource(R.drawable.ic_tag_star);
					break;
				case 11:
					iconView.setImageResource(R.drawable.ic_tag_folder);
					delete.setVisibility(View.VISIBLE);
					break;
				case 10:
					iconView.setImageResource(R.drawable.ic_tag_label);
					delete.setVisibility(View.VISIBLE);
					break;
				case Tag.TYPE_TAG_FILTER:
					iconView.setImageResource(R.drawable.ic_tag_search);
					break;
				}
				// A String here makes delete() call deleteTag.
				delete.setTag(tag.uid);

				view.setTag(tag.uid);

			} else { // sub
				if (tag.htmlUrl != null) {
					// A subscription with a site address gets an icon fetched by ImageLoader;
					// otherwise it shows the generic feed icon.
					ImageLoader.getInstance().displayImage("https://plus.google.com/_/favicon?domain=" + tag.htmlUrl, iconView);
				} else {
					iconView.setImageResource(R.drawable.ic_feed);
				}

				TextView textView = (TextView) view.findViewById(R.id.title);
				textView.setText(tag.label);
				if (ThemeManager.isDarkTheme()) {
					textView.setTextColor(tag.hidden ? Color.GRAY : Color.WHITE);
				} else {
					textView.setTextColor(tag.hidden ? Color.GRAY : Color.DKGRAY);
				}
				delete.setVisibility(View.VISIBLE);
				// A Long here makes delete() unsubscribe.
				delete.setTag(tag.id);

				view.setTag(tag.id);
			}
			// Set on every bind so recycled rows also route delete clicks to onClick.
			delete.setOnClickListener(ManageTagListFragment.this);

			return view;
		}
	}

	// //////////////////////////////////////////////////////////////////////
	//
	// save order
	//
	// //////////////////////////////////////////////////////////////////////

	private class SaveTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			// Indeterminate and cancelable; it is dismissed in onPostExecute.
			mBusy = ProgressDialog.show(getActivity(), null, getText(R.string.msg_saving), true, true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (getActivity() != null) {
				try {
					ContentResolverEx cr = new ContentResolverEx(getActivity());

					// The row index becomes the sort value: the first row gets 0, the second 1,
					// and so on, each matched by _id in the Tag or Subscription table.
					for (int i = 0; i < mAdapter.getCount(); i++) {
						FilterCursor tag = mAdapter.getItem(i);

						if (tag.type < Tag.TYPE_OTHER) {

							String w = "_id = ?";
							String[] wa = new String[] { String.valueOf(tag.id) };

							ContentValues values = new ContentValues();
							values.put("sort", i);

							cr.update(Tag.CONTENT_URI, values, w, wa);

						} else {

							String w = "_id = ?";
							String[] wa = new String[] { String.valueOf(tag.id) };

							ContentValues values = new ContentValues();
							values.put("sort", i);

							cr.update(Subscription.CONTENT_URI, values, w, wa);
						}
					}
				} catch (Exception e) {
					// A failure ends the loop; rows already written keep their new sort values.
					AndroidUtils.showToast(getActivity(), e.getLocalizedMessage());
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Checked because the dialog may already be gone or cleared by onDestroy.
			if (mBusy != null && mBusy.isShowing()) {
				mBusy.dismiss();
			}

			if (getActivity() != null)
				((ManageSourcesActivity) getActivity()).close();
		}
	}

}
