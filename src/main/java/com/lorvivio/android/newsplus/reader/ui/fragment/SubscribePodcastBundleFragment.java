/*
 * A dialog lists podcasts found by a search query or a tag, marks the ones already subscribed, and
 * lets the user subscribe to each with one tap. onActivityCreated seeds mLinkedFeeds with the uids
 * of existing subscriptions, then runs GetSubscriptionsTask, which fetches up to 50 search results
 * or 100 tag results off the main thread and attaches a new adapter. Tapping a row's add button
 * runs SubscribeTask, which subscribes and syncs in the background, records the feed in
 * mLinkedFeeds, then starts a sync for it and redraws the list. The query takes precedence over
 * the tag throughout.
 */
package com.lorvivio.android.newsplus.reader.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.reader.util.gpoddernet.GpodnetService;
import com.lorvivio.android.reader.util.gpoddernet.GpodnetServiceException;
import com.lorvivio.android.reader.util.gpoddernet.model.GpodnetPodcast;
import com.lorvivio.android.reader.util.gpoddernet.model.GpodnetTag;
import com.lorvivio.android.util.AndroidUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SubscribePodcastBundleFragment extends DialogFragment {
	private ListView mListView;
	private FeedsAdapter mAdapter;
	/**
	 * Replaced, not refilled, when results arrive, so the adapter built in onActivityCreated keeps
	 * pointing at the old list.
	 */
	private List<GpodnetPodcast> mFeeds = new ArrayList<GpodnetPodcast>();
	final Handler mHandler = new Handler();
	protected ProgressDialog mBusy;
	/**
	 * Holds subscription uids of the form "feed/" plus the feed url; synchronized because
	 * SubscribeTask adds to it on a background thread while getView reads it on the main thread.
	 */
	private final Set<String> mLinkedFeeds = Collections.synchronizedSet(new HashSet<String>());
	private String mQuery;
	private GpodnetTag mTag;
	
	public SubscribePodcastBundleFragment() {
		super();
	}
	
	/**
	 * Only this constructor sets the query and tag, and they are not saved to arguments, so an
	 * instance the framework recreates through the no-arg constructor has neither and dismisses
	 * itself in onCreate.
	 */
	public SubscribePodcastBundleFragment(String query, GpodnetTag tag) {
		super();
		mQuery = query;
		mTag = tag;
	}

	/**
	 * Any exception while adding is swallowed; commitAllowingStateLoss lets the add go through
	 * even after the activity has saved its state.
	 */
	public static void start(FragmentManager fm, String query, GpodnetTag tag) {
		try {
			FragmentTransaction ft = fm.beginTransaction();
			
			// Get an instance of the Fragment
			DialogFragment frag = new SubscribePodcastBundleFragment(query, tag);
			// Add the fragment to the activity.
			ft.add(frag, "fragment_subscribe_bundle");
			ft.commitAllowingStateLoss();
		} catch (Exception e) {}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With neither a query nor a tag there is nothing to fetch.
		if (TextUtils.isEmpty(mQuery) && mTag == null) {
			dismissAllowingStateLoss();
		}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.subscribe_browse_bundle, container);
		
		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setEmptyView(view.findViewById(android.R.id.empty));
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Title precedence: the query, then the tag name, then the generic subscribe string.
		getDialog().setTitle(!TextUtils.isEmpty(mQuery) ? mQuery : (mTag != null) ? mTag.getName() : getText(R.string.subscribe_podcast));
		// This adapter is never attached to mListView; the list gets its adapter only when the
		// fetch completes.
		mAdapter = new FeedsAdapter(getActivity(), R.layout.subscribe_list_row, mFeeds);
		
		// Filled before the fetch starts so the rows can render their subscribed state on first
		// display.
		ReaderManager rman = ReaderVar.getSharedReaderManager(getActivity());
		List<Subscription> subList = rman.getSubList();
		for (Subscription sub : subList) {
			mLinkedFeeds.add(sub.uid);
		}

		new GetSubscriptionsTask().execute();
	}
	
	public class FeedsAdapter extends ArrayAdapter<GpodnetPodcast> {
		public List<GpodnetPodcast> items;


		public FeedsAdapter(Context c, int textViewResourceId, List<GpodnetPodcast> items) {
			super(c, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.subscribe_podcast_feed_row, null);
			}

			final GpodnetPodcast f = items.get(position);
			if (f != null) {
				((TextView) v.findViewById(R.id.name)).setText(f.getTitle());
				
				DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showImageOnFail(R.drawable.ic_feed_default)
		            .showImageOnLoading(R.drawable.ic_feed_default)
		            .showImageForEmptyUri(R.drawable.ic_feed_default)
		            .resetViewBeforeLoading(true)
		            .cacheInMemory(true)
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
		            .build();

				String imageUrl = f.getLogoUrl();
				ImageView icon = (ImageView) v.findViewById(R.id.icon);
				if (!TextUtils.isEmpty(imageUrl)) {
					ImageLoader.getInstance().displayImage(imageUrl, icon, options);
				} else {
					icon.setImageResource(R.drawable.ic_bundle);
				}
				
				final ImageView button = (ImageView) v.findViewById(R.id.add);
				// A podcast counts as subscribed when "feed/" plus its url matches a stored uid,
				// e.g. url U matches uid "feed/U". Because row views are recycled, both branches
				// set the image and enabled state.
				if (mLinkedFeeds.contains("feed/" + f.getUrl())) {
					button.setImageResource(R.drawable.btn_add_ok);
					button.setEnabled(false);
				} else {
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The icon switches at once, before the subscription runs;
							// mLinkedFeeds is only updated if it succeeds.
							button.setImageResource(R.drawable.btn_add_ok);
							subscribeFeed(f.getTitle(), f.getUrl());
						}
					});
					button.setImageResource(R.drawable.btn_add);
					button.setEnabled(true);
				}
			}
			return v;
		}
	}

	private class GetSubscriptionsTask extends AsyncTask<Void, Void, Void> {
		public List<GpodnetPodcast> newList = new ArrayList<GpodnetPodcast>();

		protected void onPreExecute() {
			mFeeds.clear();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Skipped once detached. A service failure is only printed, leaving newList empty.
			if (getActivity() != null) {
				if (!TextUtils.isEmpty(mQuery)) {
					try {
						GpodnetService service = new GpodnetService();
						newList = service.searchPodcasts(mQuery, 50);
					} catch (GpodnetServiceException e) {
						e.printStackTrace();
					}
				} else if (mTag != null){
					try {
						GpodnetService service = new GpodnetService();
						newList = service.getPodcastsForTag(mTag, 100);
					} catch (GpodnetServiceException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (getActivity() != null) {
				mAdapter = null;
				
				if (mAdapter == null) {
					// Swaps in the fetched list and binds a fresh adapter to it.
					mFeeds = newList;
					mAdapter = new FeedsAdapter(getActivity(), R.layout.subscribe_list_row, mFeeds);
					mListView.setAdapter(mAdapter);
				}
				
				getView().findViewById(R.id.loading).setVisibility(View.GONE);
				// An empty list, whether from a failure or no matches, shows the load-failed
				// message.
				if (mFeeds.size() == 0) {
					((TextView) getView().findViewById(R.id.empty_message)).setText(R.string.msg_load_items_failed);
				}
			}
		}
	}
	
	private void subscribeFeed(String title, String url) {
		new SubscribeTask(title, url).execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class SubscribeTask extends AsyncTask<Void, Void, Boolean> {
		String mTitle;
		String mUrl;

		public SubscribeTask(String title, String url) {
			mTitle = title;
			mUrl = url;
		}

		/**
		 * Indeterminate, cancelable progress dialog, dismissed in onPostExecute.
		 */
		protected void onPreExecute() {
			mBusy = ProgressDialog.show(getActivity(), null, getText(R.string.msg_subscribe_feed_running), true, true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Returns null when detached; onPostExecute treats null the same as false.
			if (getActivity() == null) return null;
			
			final Context c = getActivity().getApplicationContext();
			try {
				// One timestamp is shared by the list sync and the item sync.
				long time = System.currentTimeMillis();

				ReaderManager rman = ReaderVar.getSharedReaderManager(c);
				rman.initExtensionHost();
				rman.subscribeFeedEx(mTitle, mUrl);
				rman.syncReaderListsEx(time);
				 
				// Takes the most recent subscription to be the one just added and syncs up to 100
				// of its items.
				Subscription sub = rman.getLastSubscription();
				rman.syncSubItemsEx(sub, time, false, 100);
				
				AppHelper.refreshUI(c, true);
				mLinkedFeeds.add("feed/" + mUrl);
				
				return true;
			} catch (Exception e) {
				// The error message is shown as a toast and false is returned.
				AndroidUtils.showToast(c, e.getLocalizedMessage());
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (getActivity() != null) {
				final Context c = getActivity().getApplicationContext();
				
				try {
					// Only on success: look the subscription up by its "feed/" uid and start a
					// sync by its id.
					if (result != null && result != false) {
						ReaderManager rman = ReaderVar.getSharedReaderManager(c);
						Subscription sub = rman.getSubBy("uid", "feed/" + mUrl, true);
						if (sub != null)
							ReaderHelper.startSyncSubId(getActivity(), null, sub.id);
					}
				} catch (Exception e) {}
	
				// Redraws so the row shows the subscribed icon and a disabled button from
				// mLinkedFeeds.
				mAdapter.notifyDataSetChanged();
				
				try {
					if (mBusy != null && mBusy.isShowing())
						mBusy.dismiss();
				} catch (Exception e) {}
			}
		}
	}
}
