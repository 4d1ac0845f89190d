/*
 * Shows feed bundles, parsed from a raw resource on a background task, as a list the user narrows
 * by typing a title prefix. The text watcher stores the query and passes it to FeedsAdapter's
 * filter. The filter matches against a full copy of the bundles and rebuilds the adapter's
 * contents from the result. Text typed before loading ends is applied once the adapter exists.
 * Tapping a row opens SubscribeBrowseBundleFragment for that bundle's uid and title.
 */
package com.lorvivio.android.newsplus.reader.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.reader.ui.dialog.SubscribeBrowseBundleFragment;
import com.lorvivio.android.reader.util.BundleItem;
import com.lorvivio.android.reader.util.BundleUtils;

import java.util.ArrayList;
import java.util.List;

public class SubscribeBrowseFragment extends ListFragment implements View.OnClickListener {

	public FeedsAdapter		mAdapter;
	/**
	 * Storage handed to FeedsAdapter when it is first built.
	 */
	public List<BundleItem>	mFeeds	= new ArrayList<BundleItem>();

	protected ProgressDialog	mBusy;
	public View					mClearButton;
	public EditText				mQueryText;

	/**
	 * Last query applied, reused when the bundles are reloaded.
	 */
	CharSequence					mQuery	= "";

	private final TextWatcher	filterTextWatcher	= new TextWatcher() {

														@Override
														public void onTextChanged(CharSequence s, int start, int before, int count) {

															// Text typed before the bundles have loaded is
															// applied once they have (GetBundleSourcesTask).
															if (mAdapter != null) {
																mQuery = s;
																mAdapter.getFilter().filter(s);

																// The clear button is shown only while a query is
																// present.
																mClearButton.setVisibility(TextUtils.isEmpty(mQuery) ? View.GONE : View.VISIBLE);
															}
														}

														@Override
														public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

														@Override
														public void afterTextChanged(Editable s) {}
													};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.subscribe_browse, container, false);

		mQueryText = (EditText) v.findViewById(R.id.query);
		mQueryText.addTextChangedListener(filterTextWatcher);
		mClearButton = v.findViewById(R.id.clear);
		mClearButton.setOnClickListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle icicle) {
		super.onActivityCreated(icicle);

		getListView().setTextFilterEnabled(true);

		// Parsing runs off the main thread; the loading view is hidden when it finishes.
		new GetBundleSourcesTask().execute();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		try {
			// The item comes from the row's view tag set in getView; any failure is ignored and
			// nothing opens.
			BundleItem item = (BundleItem) v.getTag();
			SubscribeBrowseBundleFragment.start(getFragmentManager(), item.uid, item.title, 0);
		} catch (Exception e) {
		}

	}

	@Override
	public void onDestroy() {
		mQueryText.removeTextChangedListener(filterTextWatcher);
		super.onDestroy();
	}

	public class FeedsAdapter extends ArrayAdapter<BundleItem> {
		public List<BundleItem>	filtered;
		public List<BundleItem>	items;

		public FeedsAdapter(Context context, int textViewResourceId, List<BundleItem> items) {
			super(context, textViewResourceId, items);

			// filtered starts as the storage list, while items is a separate copy of every bundle
			// that each filter pass reads from.
			this.filtered = items;
			this.items = new ArrayList<BundleItem>(items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (getActivity() == null) {
				// A detached fragment returns the recycled view unchanged.
				return convertView;
			}

			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.subscribe_browse_bundle_row, null);
			}

			BundleItem f;
			try {
				f = filtered.get(position);
				if (f != null) {
					((TextView) v.findViewById(R.id.name)).setText(f.title);
					v.setTag(f);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return v;
		}

		private Filter	filter;

		@Override
		public Filter getFilter() {
			if (filter == null) {
				filter = new BundleNameFilter();
			}
			return filter;
		}

		private class BundleNameFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				// Matching is a case-insensitive title prefix: "te" matches "Tech News" but not
				// "Latest".
				constraint = constraint.toString().toLowerCase();

				FilterResults result = new FilterResults();
				if (constraint != null && constraint.toString().length() > 0) {
					List<BundleItem> filt = new ArrayList<BundleItem>();
					List<BundleItem> lItems = new ArrayList<BundleItem>();
					synchronized (this) {
						lItems.addAll(items);
					}

					for (int i = 0, l = lItems.size(); i < l; i++) {
						BundleItem m = lItems.get(i);
						if (m.title.toLowerCase().startsWith(constraint.toString())) {
							filt.add(m);
						}
					}
					result.count = filt.size();
					result.values = filt;
				} else {
					synchronized (this) {
						result.values = items;
						result.count = items.size();
					}
				}
				return result;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// filtered takes the result, then the adapter's contents are rebuilt from it.
				filtered = (List<BundleItem>) results.values;
				notifyDataSetChanged();
				clear();
				for (int i = 0, l = filtered.size(); i < l; i++) {
					add(filtered.get(i));
				}
				notifyDataSetInvalidated();
			}
		}
	}

	private class GetBundleSourcesTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays empty if the fragment is detached before parsing.
		 */
		public List<BundleItem>	newList	= new ArrayList<BundleItem>();

		@Override
		protected Void doInBackground(Void... params) {

			if (getActivity() != null) {
				Context c = getActivity().getApplicationContext();
				newList = BundleUtils.parseBundles(c, R.raw.google_bundles);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			if (getActivity() == null) {
				return;
			}

			if (mAdapter == null) {
				mFeeds = newList;
				mAdapter = new FeedsAdapter(getActivity(), R.layout.extension_row, mFeeds);

				setListAdapter(mAdapter);
				// Replays text typed while the bundles were still loading.
				if (mQueryText.length() > 0) filterTextWatcher.onTextChanged(mQueryText.getText(), 0, 0, 0);
			} else {
				mFeeds.clear();
				for (BundleItem f : newList) {
					mFeeds.add(f);
				}

				// Reapplies the current query to the refreshed bundles.
				mAdapter.getFilter().filter(mQuery);

				mAdapter.notifyDataSetChanged();
			}

			try {
				// The fragment's view may be gone by now, so lookups are guarded and errors
				// ignored.
				View view = getView().findViewById(R.id.loading);
				if (view != null) {
					view.setVisibility(View.GONE);
				}

				view = getView().findViewById(R.id.empty_message);
				if (view != null) {
					view.setVisibility(View.GONE);
				}
			} catch (Exception e) {

			}

			if (mBusy != null && mBusy.isShowing()) {
				mBusy.dismiss();
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear:
			// Clearing the text fires onTextChanged with an empty query, which restores the full
			// list.
			mQueryText.setText("");
			v.setVisibility(View.GONE);
			break;

		}
	}
}
