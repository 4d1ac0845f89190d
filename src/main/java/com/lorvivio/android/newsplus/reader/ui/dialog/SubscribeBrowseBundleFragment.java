/*
 * Shows the feeds of one bundle in a dialog and lets the user subscribe to each of them. The feeds
 * come from a raw resource when mBundleRaw is positive; otherwise they come from a remote feed
 * search by bundle name. onActivityCreated first gathers the uids of existing subscriptions into
 * mLinkedFeeds and then starts GetSubscriptionsTask, which fills a new list in the background and
 * attaches a fresh adapter on the UI thread. Each row checks "feed/" plus its url against
 * mLinkedFeeds. A tap on add runs SubscribeTask, which subscribes and syncs in the background,
 * then records the feed as linked and redraws the rows.
 */
package com.lorvivio.android.newsplus.reader.ui.dialog;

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
import com.lorvivio.android.reader.util.BundleItem;
import com.lorvivio.android.reader.util.BundleUtils;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.Http;
import com.lorvivio.android.util.UrlUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscribeBrowseBundleFragment extends DialogFragment {

	/**
	 * onPostExecute replaces this list object instead of filling it, so any adapter has to be
	 * rebuilt around the new reference.
	 */
	private List<BundleItem.Subscription> mFeeds = new ArrayList<BundleItem.Subscription>();
	private FeedsAdapter mAdapter;
	private ListView mListView;
	/**
	 * Created together with the fragment, so it posts to that thread's looper; SubscribeTask uses
	 * it to show toasts from its background thread.
	 */
	final Handler mHandler = new Handler();

	private String mBundleId;
	private String mBundleName;
	/**
	 * A positive raw resource id means the bundle is parsed from that resource; otherwise it is
	 * searched by name.
	 */
	private int mBundleRaw;
	/**
	 * Shown while a subscription runs and dismissed in SubscribeTask.onPostExecute.
	 */
	protected ProgressDialog mBusy;
	/**
	 * Subscription uids; rows look up "feed/" plus their feed url here to decide whether they show
	 * as subscribed.
	 */
	private final HashSet<String> mLinkedFeeds = new HashSet<String>();

	public SubscribeBrowseBundleFragment() {

	}

	/**
	 * Values are kept in the arguments too, so an instance built through the no-arg constructor,
	 * as Android does when it recreates fragments, reads them back in onCreate.
	 */
	public SubscribeBrowseBundleFragment(String id, String name, int raw) {
		mBundleId = id;
		mBundleName = name;
		mBundleRaw = raw;
		Bundle args = new Bundle();
		args.putString("bundleId", id);
		args.putString("bundleName", name);
		args.putInt("bundleRaw", raw);
		setArguments(args);
	}

	/**
	 * The dialog is added without a back stack entry and committed allowing state loss, so it can
	 * open after state is saved; if anything throws, no dialog appears.
	 */
	public static void start(FragmentManager fm, String id, String name, int raw) {
		try {
			DialogFragment newFragment = new SubscribeBrowseBundleFragment(id,
					name, raw);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(newFragment, "fragment_subscribe_bundle");
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments override the fields, so a recreated instance gets the same values as one
		// built through the three-argument constructor.
		if (getArguments() != null) {
			mBundleId = getArguments().getString("bundleId");
			mBundleName = getArguments().getString("bundleName");
			mBundleRaw = getArguments().getInt("bundleRaw");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.subscribe_browse_bundle, container);

		mListView = (ListView) v.findViewById(android.R.id.list);
		// The empty view stays visible while the adapter has no rows, and that includes the time
		// before loading ends.
		mListView.setEmptyView(v.findViewById(android.R.id.empty));

		return v;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The id becomes the title when the name is null or empty.
		getDialog().setTitle(
				TextUtils.isEmpty(mBundleName) ? mBundleId : mBundleName);

		Context c = getActivity().getApplicationContext();

		mAdapter = new FeedsAdapter(getActivity(),
				R.layout.subscribe_search_list_row, mFeeds);

		// This is a snapshot; afterwards only subscriptions made through this dialog are added to
		// it.
		List<Subscription> subList = ReaderVar.getSharedReaderManager(c)
				.getSubList();
		for (Subscription sub : subList) {
			mLinkedFeeds.add(sub.uid);
		}

		// Loading starts only after mLinkedFeeds is filled, so the first rows already show the
		// correct subscribed state.
		new GetSubscriptionsTask().execute();
	}

	public class FeedsAdapter extends ArrayAdapter<BundleItem.Subscription> {
		public List<BundleItem.Subscription> items;

		public FeedsAdapter(Context c, int textViewResourceId,
				List<BundleItem.Subscription> items) {
			super(c, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows keep their old button state and listener, so both branches below reset
			// them on every bind.
			if (v == null) {
				LayoutInflater li = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(
						R.layout.subscribe_browse_feed_row,
						null);
			}

			final BundleItem.Subscription f = items.get(position);
			if (f != null) {
				((TextView) v.findViewById(R.id.name)).setText(f.title);

				DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.ic_feed_default)
				.showImageOnLoading(R.drawable.ic_feed_default)
				.showImageForEmptyUri(R.drawable.ic_feed_default)
				.resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

				ImageView icon = (ImageView) v.findViewById(R.id.icon);
				// For the R.raw.google_news bundle every row gets one fixed icon; otherwise the
				// row uses its image url, then a favicon looked up by feed url, then the generic
				// bundle icon.
				if (mBundleRaw == R.raw.google_news)
					icon.setImageResource(R.drawable.ic_google_news);
				else if (f.image != null)
					ImageLoader.getInstance().displayImage(f.image, icon,
							options);
				else if (f.url != null)
					ImageLoader.getInstance().displayImage(
							"https://plus.google.com/_/favicon?domain="
									+ f.url, icon, options);
				else
					icon.setImageResource(R.drawable.ic_bundle);

				final ImageView button = (ImageView) v.findViewById(R.id.add);
				if (mLinkedFeeds.contains("feed/" + f.url)) {
					button.setImageResource(R.drawable.ic_confirm);
					button.setEnabled(false);
				} else {
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The icon changes at once. Because SubscribeTask always calls
							// notifyDataSetChanged, a failed subscribe rebinds the row and shows
							// btn_subscribe again.
							button.setImageResource(R.drawable.ic_confirm);
							subscribeFeed(f.title, f.url);
						}
					});
					button.setImageResource(R.drawable.btn_subscribe);
					button.setEnabled(true);
				}
			}
			return v;
		}
	}

	private void subscribeFeed(String title, final String url) {
		new SubscribeTask(title, url).execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private class GetSubscriptionsTask extends AsyncTask<Void, Void, Void> {

		/**
		 * This is filled in the background and handed over to mFeeds only on the UI thread.
		 */
		public List<BundleItem.Subscription> newList = new ArrayList<BundleItem.Subscription>();

		@Override
		protected void onPreExecute() {
			mFeeds.clear();

		}

		@Override
		protected Void doInBackground(Void... params) {
			// When the activity is gone, newList stays empty and onPostExecute returns early as
			// well.
			if (getActivity() == null)
				return null;
			Context c = getActivity().getApplicationContext();
			try {
				if (mBundleRaw > 0) {
					// bundle from raw
					newList = BundleUtils.parseSubscription(c, mBundleRaw,
							mBundleId);
				} else {
					// bundle from search by name
					String url = "http://feedly.com/v3/search/feeds?q=%23{0}&n=30&organic=true";

					// The URL-encoded bundle name replaces the {0} placeholder of the search URL.
					MessageFormat searchUrlFormat = new MessageFormat(url);
					Object[] objects = new Object[] { UrlUtils
							.encode(mBundleName) };
					String searchUrl = searchUrlFormat.format(objects);

					Http http = new Http(searchUrl);
					String content = http.getHtml();

					JSONObject jo = new JSONObject(content);

					// A response without "results" leaves the list empty, and the failure message
					// is shown.
					if (jo.has("results")) {
						JSONArray ja = jo.getJSONArray("results");
						for (int i = 0; i < ja.length(); i++) {
							JSONObject feed = ja.getJSONObject(i);
							BundleItem.Subscription sub = new BundleItem.Subscription();
							if (feed.has("title"))
								sub.title = feed.getString("title");
							// Only the first "feed/" prefix is removed, and rows add it back when
							// they match against mLinkedFeeds. Entries that lack a title or feedId
							// are still added with null fields.
							if (feed.has("feedId"))
								sub.url = feed.getString("feedId").replaceFirst(
										"feed/", "");
							newList.add(sub);
						}
					}
				}
			} catch (Exception e) {
				// Entries parsed before the exception stay in newList, which is what gets shown.
				mFeeds.clear();
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			if (getActivity() == null)
				return;

			mAdapter = null;
			if (mAdapter == null) {
				// mFeeds now points to the loaded list, which the new adapter reads.
				mFeeds = newList;
				mAdapter = new FeedsAdapter(getActivity(),
						R.layout.subscribe_search_list_row, mFeeds);
				mListView.setAdapter(mAdapter);
			}

			// The loading indicator is hidden whether loading succeeded or not.
			getView().findViewById(R.id.loading).setVisibility(View.GONE);

			// Both a failed load and a search with no matches show the load-failed message.
			if (mFeeds.size() == 0)
				((TextView) getView().findViewById(R.id.empty_message))
						.setText(R.string.msg_load_items_failed);
		}

	}

	private class SubscribeTask extends AsyncTask<Void, Void, Boolean> {
		String mTitle;
		String mUrl;

		public SubscribeTask(String title, String url) {
			mTitle = title;
			mUrl = url;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog is indeterminate and cancelable; cancelling it only hides it,
			// and the task keeps running.
			mBusy = ProgressDialog.show(getActivity(), null,
					getText(R.string.msg_subscribe_feed_running), true, true);
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			if (getActivity() == null)
				return null;

			Context c = getActivity().getApplicationContext();
			try {
				// One timestamp is taken before subscribing and passed to both sync calls.
				long lastSync = System.currentTimeMillis();

				ReaderManager rman = ReaderVar.getSharedReaderManager(c);
				// The extension host is set up before any of the Ex calls below.
				rman.initExtensionHost();

				rman.subscribeFeedEx(mTitle, mUrl);
				rman.syncReaderListsEx(lastSync);
				// new subscription hold
				Subscription sub = rman.getLastSubscription();

				rman.syncSubItemsEx(sub, lastSync, false, 100);

				// notify refreshing
				AppHelper.refreshUI(c, true);

				return true;
			} catch (final Exception e) {
				// shown on the UI thread
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AndroidUtils.showToast(c, e.getLocalizedMessage());
					}
				});
				return false;
			}
		}

		protected void onPostExecute(Boolean result) {
			if (getActivity() == null)
				return;

			Context c = getActivity().getApplicationContext();

			try {
				// A null result, from an activity lost during the background work, is treated like
				// false.
				if (result != null && result) {
					// Lets the row render as subscribed after notifyDataSetChanged below.
					mLinkedFeeds.add("feed/" + mUrl);
					Subscription sub = ReaderVar.getSharedReaderManager(c)
							.getSubBy("uid", "feed/" + mUrl,
									true);
					if (sub != null)
						ReaderHelper
								.startSyncSubId(getActivity(),
										null, sub.id);
				}
			} catch (Exception e) {

			}

			// This runs on success and on failure, so every row rebinds from mLinkedFeeds.
			mAdapter.notifyDataSetChanged();

			try {
				// The user may already have cancelled the progress dialog, and dismissing it after
				// its window is gone can throw; both cases are ignored.
				if (mBusy != null && mBusy.isShowing())
					mBusy.dismiss();
			} catch (Exception e) {
			}
		};
	}

}
