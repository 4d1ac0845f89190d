/*
 * Searches the public iTunes Search API for podcasts matching a typed term, lists the results and
 * subscribes to one chosen from the list through the shared ReaderManager. The search button
 * starts FindChannelsTask. On the UI thread it reads the query and empties the results. In the
 * background it fetches and parses the JSON. Back on the UI thread it merges the items into mFeeds
 * and installs a fresh FeedsAdapter. Each row's add button starts SubscribeTask, which subscribes
 * and syncs in the background, then records the feed in mLinkedFeeds so the row redraws as already
 * subscribed. Both tasks share the single mBusy progress dialog.
 */
package com.lorvivio.android.newsplus.reader.ui.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.reader.api.ReaderException;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.Http;
import com.lorvivio.android.util.ListItem;
import com.lorvivio.android.util.UrlUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribePodcastFragment extends ListFragment implements View.OnClickListener {
    /**
     * MessageFormat replaces {0} with the URL-encoded search term. The pattern holds no single
     * quotes, so MessageFormat's quoting rules leave the rest unchanged.
     */
    private static final String URL_ITUNES_API_FEED_FIND = "https://itunes.apple.com/search?media=podcast&term={0}";

    public FeedsAdapter mAdapter;
    protected ProgressDialog mBusy;

    public EditText mQueryText;

    /**
     * mFeeds is the list the adapter shows, and mUrls holds the URL of every item in it for
     * de-duplication. The two are cleared together at the start of each search and must stay in
     * step.
     */
    public List<ListItem> mFeeds = new ArrayList<ListItem>();
    public Set<String> mUrls = new HashSet<String>();
    public String mQuery = "";
    /**
     * Synchronized because SubscribeTask adds to it on a background thread while getView reads it
     * on the UI thread. Rows compare their entries against "feed/" plus the feed URL.
     */
    private final Set<String> mLinkedFeeds = Collections.synchronizedSet(new HashSet<String>());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.subscribe_podcast, container, false);
        mQueryText = (EditText) v.findViewById(R.id.query);
        v.findViewById(R.id.search_button).setOnClickListener(this);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);

        // The adapter wraps mFeeds, so the notifyDataSetChanged call in
        // FindChannelsTask.onPreExecute has an adapter before the first search has run.
        mAdapter = new FeedsAdapter(getActivity(), R.layout.subscribe_search_list_row, mFeeds);

        ReaderManager rman = ReaderVar.getSharedReaderManager(getActivity());

        // Seeding from existing subscription uids makes rows for feeds already subscribed show as
        // confirmed and disabled.
        List<Subscription> sl = rman.getSubList();
        for (Subscription s : sl) {
            mLinkedFeeds.add(s.uid);
        }
    }


    /**
     * Keeps only the first item for each URL. For example, URLs A, B, A add A and B. HashSet
     * accepts null, so only the first item without a feedUrl gets in.
     */
    private void addFeeds(List<ListItem> list) {
        // remove duplicate
        for (ListItem f : list) {
            if (!mUrls.contains(f.url)) {
                mFeeds.add(f);
                mUrls.add(f.url);
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    /**
     * Returns at once; the subscribe and sync work runs in SubscribeTask.
     */
    private void subscribeFeed(final String title, final String url) {
        new SubscribeTask(title, url).execute();
    }

    /**
     * Blocks on the HTTP request, so it is called from doInBackground. It returns an empty list
     * when the response has no "results" array. An IOException passes straight to the caller, and
     * a JSONException is wrapped in a ReaderException.
     */
    public List<ListItem> handleItunesFeedFinder(String query) throws IOException, ReaderException {
        List<ListItem> feeds = new ArrayList<ListItem>();
        try {
            MessageFormat urlFormat = new MessageFormat(URL_ITUNES_API_FEED_FIND);
            // The String array is passed as MessageFormat's Object array of arguments.
            String url = urlFormat.format(new String[]{UrlUtils.encode(query)});
            Http http = new Http(url);
			String content = http.getHtml();

            JSONObject jo = new JSONObject(content);

            if (jo.has("results")) {
                JSONArray ja = jo.getJSONArray("results");
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject feed = ja.getJSONObject(i);

                    ListItem sub = new ListItem();
                    if (feed.has("collectionName")) {
                        sub.title = feed.getString("collectionName");
                    }
                    if (feed.has("artworkUrl100")) {
                        sub.image = feed.getString("artworkUrl100");
                    }
                    if (feed.has("feedUrl")) {
                        sub.url = feed.getString("feedUrl");
                    }
                    // Each result is added even when a field is missing, so title, image or url
                    // may stay at their defaults.
                    feeds.add(sub);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ReaderException("data parse error", e);
        }

        return feeds;
    }


    private class FindChannelsTask extends AsyncTask<Void, Void, Void> {
        public List<ListItem> newList = new ArrayList<ListItem>();

        @Override
        protected void onPreExecute() {
            mBusy = ProgressDialog.show(getActivity(), null, getText(R.string.msg_finding_feeds), true, true);
            AndroidUtils.showKeyboard(getActivity(), mQueryText, false);

            // The query is read on the UI thread, before the background step needs it. Clearing
            // both collections makes each search replace the previous results; the list showing
            // mFeeds is told at once.
            mQuery = mQueryText.getText().toString();
            mFeeds.clear();
            mUrls.clear();
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Returns early if the fragment has been detached, because getActivity then yields
            // null.
            if (getActivity() == null) {
                return null;
            }

            try {
                newList = handleItunesFeedFinder(mQuery);

            } catch (Exception e) {
                newList.clear();
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() == null) {
                return;
            }

            if (newList != null) {
                try {
                    // always rebuild the adapter with the fresh results
                    mAdapter = null;
                    if (mAdapter == null) {
                        // mUrls was emptied in onPreExecute, so this drops only duplicates within
                        // the current response.
                        addFeeds(newList);
                        mAdapter = new FeedsAdapter(getActivity(), R.layout.subscribe_search_list_row, mFeeds);
                        setListAdapter(mAdapter);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The dialog is also cancelable by the user, so it may already be gone.
            if (mBusy != null && mBusy.isShowing()) {
                mBusy.dismiss();
            }

        }
    }

    /**
     * Holds the same list object it was given, so items added to mFeeds appear after the next
     * notifyDataSetChanged.
     */
    public class FeedsAdapter extends ArrayAdapter<ListItem> {
        private final List<ListItem> feeds;

        public FeedsAdapter(Context c, int textViewResourceId, List<ListItem> items) {
            super(c, textViewResourceId, items);

            feeds = items;
        }

        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            final int pos = position;

            // Recycled rows keep their old state, which is why every branch below sets the icon
            // and the button.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.subscribe_search_list_row, null);
            }

            ListItem f = null;
            // An index outside the list is ignored, and the row is returned without being bound.
            try {
                f = feeds.get(position);
            } catch (Exception e) {

            }
            if (f != null) {
                // Shows the default feed icon while loading, on failure and for an empty URI, and
                // caches images in memory and on disk.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .showImageOnFail(R.drawable.ic_feed_default)
                        .showImageOnLoading(R.drawable.ic_feed_default)
                        .showImageForEmptyUri(R.drawable.ic_feed_default)
                        .resetViewBeforeLoading(true).cacheInMemory(true)
                        .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

                final ImageView icon = (ImageView) v.findViewById(R.id.icon);
                // Prefers the iTunes artwork. If there is none it asks the favicon service for the
                // feed URL, and with neither it shows the bundle icon.
                if (f.image != null) {
                    ImageLoader.getInstance().displayImage(f.image, icon, options);
                } else if (f.url != null) {
                    ImageLoader.getInstance().displayImage("https://plus.google.com/_/favicon?domain=" + f.url, icon, options);
                } else {
                    icon.setImageResource(R.drawable.ic_bundle);
                }

                ((TextView) v.findViewById(R.id.name)).setText(f.title);
                ((TextView) v.findViewById(R.id.url)).setText(f.url);

                final ImageView button = (ImageView) v.findViewById(R.id.add_button);
                // Subscribed rows show the confirm icon and a disabled button. The else branch
                // re-enables the button, which a recycled disabled row needs.
                if (mLinkedFeeds.contains("feed/" + feeds.get(position).url)) {
                    button.setImageResource(R.drawable.ic_confirm);
                    button.setEnabled(false);
                } else {
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The list may have been cleared or shortened by a new search since
                            // this row was bound, so a stale position is ignored.
                            if (feeds.size() == 0) return;
                            if (pos > (feeds.size() - 1)) return;
                            // Gives immediate feedback. After the task finishes,
                            // notifyDataSetChanged rebinds the row, restoring btn_subscribe if the
                            // feed never reached mLinkedFeeds.
                            button.setImageResource(R.drawable.ic_confirm);

                            subscribeFeed(feeds.get(pos).title, feeds.get(pos).url);

                        }
                    });
                    button.setImageResource(R.drawable.btn_subscribe);
                    button.setEnabled(true);
                }
            }
            return v;
        }
    }


    /**
     * Subscribes to one feed, then syncs the lists and that subscription's items, off the UI
     * thread.
     */
    private class SubscribeTask extends AsyncTask<Void, Void, Boolean> {
        String mTitle;
        String mUrl;

        public SubscribeTask(String title, String url) {
            mTitle = title;
            mUrl = url;
        }

        @Override
        protected void onPreExecute() {
            mBusy = ProgressDialog.show(getActivity(), null, getText(R.string.msg_subscribe_feed_running), true, true);

        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            if (getActivity() == null) {
                return false;
            }

            Context c = getActivity().getApplicationContext();

            Boolean b;
            try {
                // A single timestamp, taken before subscribing, is passed to both sync calls.
                long time = System.currentTimeMillis();

                ReaderManager rman = ReaderVar.getSharedReaderManager(c);
                rman.initExtensionHost();

                rman.subscribeFeedEx(mTitle, mUrl);

                rman.syncReaderListsEx(time);

                // The subscription that getLastSubscription returns is the one whose items are
                // synced with the same timestamp.
                Subscription sub = rman.getLastSubscription();
                rman.syncSubItemsEx(sub, time, false, 100);

                AppHelper.refreshUI(c, true);
                // Added only after every earlier step succeeded. Any exception skips it, so the
                // row reverts to the subscribe icon on redraw.
                mLinkedFeeds.add("feed/" + mUrl);
                b = true;
            } catch (Exception e) {
                e.printStackTrace();
                AndroidUtils.showToast(c, e.getLocalizedMessage());
                b = false;
            }
            return b;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (getActivity() == null) {
                return;
            }

            Context c = getActivity().getApplicationContext();
            try {
                // On success the new subscription is looked up by its "feed/" uid and a sync is
                // started for its id. Failures here are ignored.
                if (result != null && result == true && getActivity() != null) {
                    ReaderManager rman = ReaderVar.getSharedReaderManager(c);
                    Subscription sub = rman.getSubBy("uid", "feed/" + mUrl, true);
                    if (sub != null) {
                        ReaderHelper.startSyncSubId(getActivity(), null, sub.id);
                    }
                }
            } catch (Exception e) {

            }
            // Rebinds every row, so the subscribed row shows as confirmed and disabled, or reverts
            // after a failure.
            mAdapter.notifyDataSetChanged();

            try {
                if (mBusy != null && mBusy.isShowing()) {
                    mBusy.dismiss();
                }
            } catch (Exception e) {
            }

        }
    }

    @Override
    public void onClick(View v) {
        // Only the search button is handled; clicks on any other view do nothing.
        switch (v.getId()) {
            case R.id.search_button:
                new FindChannelsTask().execute();
                break;
        }
    }
}
