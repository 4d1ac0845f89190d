/*
 * Fills the navigation drawer with topic rows from a cursor loader for the current region, placed
 * between a fixed header row for all items and a footer row for topic management. Rows are told
 * apart by their view tag, either the ROW_ALL or ROW_MANAGE string or the Topic bound to the row,
 * which the click handlers read back. Local broadcasts about unread counts and syncs call refresh,
 * which restarts the loader at once while the fragment is in front and otherwise defers it to
 * onResume. Each finished load gives the adapter its cursor and sets the header to the sum of all
 * topic unread counts.
 */
package com.lorvivio.android.newsplus.news.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.provider.NewsManager;
import com.lorvivio.android.newsplus.news.provider.Topic;
import com.lorvivio.android.newsplus.news.ui.ManageTopicsActivity;
import com.lorvivio.android.reader.ReaderConst;

/**
 * Drawer list of the current region's topics, headed by an "all" row and followed by the entry
 * that opens the topic management. A tap opens the topic's items through NewsHelper, a long-press
 * offers a launcher shortcut to the topic and reading it aloud; pulling the list down syncs all
 * topics.
 */
public class TopicListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code of the topic management; the home activities refresh their lists on its
     * return.
     */
    public static final int REQUEST_MANAGE = 9;

    /**
     * Tags of the header and footer rows, matched with equals in the click handlers; topic rows
     * carry a Topic instead.
     */
    private static final String ROW_ALL = "all";
    private static final String ROW_MANAGE = "manage";

    private ListView mListView;
    private SwipeRefreshLayout mSwipeLayout;
    private TopicsAdapter mAdapter;
    /**
     * Unread view of the header row, written in onLoadFinished.
     */
    private TextView mAllCount;

    /**
     * Goes false in onPause and true in onResume; together with mDataChanged it lets a refresh
     * that arrives in the background be replayed once on return.
     */
    private boolean mIsInFront = true;
    private boolean mDataChanged = false;

    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // unread counts changed
            refresh(false);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lorvivio.android.newsplus.action.UNREAD_MODIFIED");
        intentFilter.addAction("com.lorvivio.android.newsplus.action.SYNC_FINISHED");
        intentFilter.addAction("com.lorvivio.android.newsplus.action.SYNC_SUBS_FINISHED");
        // Registered here and unregistered in onDestroy, so broadcasts still arrive while paused
        // and become deferred reloads through refresh.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.drawer_topic_list, container, false);

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        mSwipeLayout.setOnRefreshListener(this);

        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // Header and footer reuse the topic row layout so they look like topics; only their string
        // tags set them apart.
        View header = inflater.inflate(R.layout.drawer_list_row, mListView, false);
        ((ImageView) header.findViewById(R.id.icon)).setImageResource(R.drawable.ic_google_news);
        ((TextView) header.findViewById(R.id.title)).setText(R.string.label_all);
        mAllCount = (TextView) header.findViewById(R.id.unread_count);
        header.setTag(ROW_ALL);
        // The header takes list position 0 and shifts the topic rows by one, which is why the
        // handlers go by the row's tag rather than its position.
        mListView.addHeaderView(header);

        View footer = inflater.inflate(R.layout.drawer_list_row, mListView, false);
        ((ImageView) footer.findViewById(R.id.icon)).setImageResource(R.drawable.ic_extensions);
        ((TextView) footer.findViewById(R.id.title)).setText(R.string.home_drawer_manage_topics);
        footer.setTag(ROW_MANAGE);
        mListView.addFooterView(footer);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new TopicsAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        // Forced, because the adapter has no cursor yet.
        refresh(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsInFront = true;
        // A reload skipped while in the background runs once here and the flag is cleared.
        if (mDataChanged) {
            mDataChanged = false;
            refresh(true);
        }
    }

    @Override
    public void onPause() {
        mIsInFront = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshReceiver);
        super.onDestroy();
    }

    /**
     * Reloads the topics. Unless forced, a fragment in the background only remembers that its
     * data changed and reloads when it comes to the front.
     */
    public void refresh(boolean force) {
        // Without an activity the loader manager and context are out of reach, so the call is
        // dropped.
        if (getActivity() == null)
            return;

        if (!mIsInFront && !force) {
            mDataChanged = true;
        } else {
            // restartLoader discards the previous load so a fresh query runs every time; id 1 is
            // the only loader used here.
            getLoaderManager().restartLoader(1, null, this);
        }
    }

    public void setRefreshing(boolean refreshing) {
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(refreshing);
        }
    }

    @Override
    public void onRefresh() {
        if (getActivity() != null) {
            // This only starts the sync; it does not stop the spinner, which setRefreshing(false)
            // does.
            NewsHelper.startSync(getActivity(), false, true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context c = getActivity().getApplicationContext();
        return NewsManager.getTopicListLoader(c, ReaderVar.getCurrentRegion(c), false, false);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor csr) {
        // changeCursor also closes the previous cursor.
        mAdapter.changeCursor(csr);

        int unread = 0;
        // Sums the unread count of every row for the header, e.g. topics with 3, 0 and 5 give 8; a
        // null or empty cursor gives 0. The adapter positions the cursor itself when binding, so
        // leaving it at the end is harmless.
        if (csr != null && csr.moveToFirst()) {
            int col = csr.getColumnIndex(Topic._UNREAD_COUNT);
            do {
                unread += csr.getInt(col);
            } while (csr.moveToNext());
        }
        // Zero shows as an empty label, the same as topic rows in bindView.
        mAllCount.setText(unread > 0 ? String.valueOf(unread) : "");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (getActivity() == null)
            return;

        Object tag = view.getTag();
        // A row whose tag matches none of these does nothing but still triggers the redraw below.
        if (ROW_ALL.equals(tag)) {
            NewsHelper.startItemActivity(getActivity());
        } else if (ROW_MANAGE.equals(tag)) {
            // Started through the activity so its onActivityResult sees REQUEST_MANAGE.
            getActivity().startActivityForResult(new Intent(getActivity(), ManageTopicsActivity.class), REQUEST_MANAGE);
        } else if (tag instanceof Topic) {
            NewsHelper.startItemActivityByTopic(getActivity(), (Topic) tag);
        }
        // Rebinds all rows, so the highlight in bindView is recomputed from NewsHelper.itemFilter.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Header and footer carry string tags, so a long press on them returns false and is not
        // consumed.
        if (getActivity() == null || !(view.getTag() instanceof Topic))
            return false;

        final Topic topic = (Topic) view.getTag();
        BottomSheet.Builder builder = new BottomSheet.Builder(getActivity());
        builder.title(topic.title);
        builder.sheet(ReaderConst.MENU_CREATE_SHORTCUT, getText(R.string.home_drawer_create_shortcut));
        builder.sheet(ReaderConst.MENU_VOICE_READING, getText(R.string.tts_title));
        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case ReaderConst.MENU_CREATE_SHORTCUT:
                        // The shortcut is built from the topic id alone; the other arguments are
                        // null or 0.
                        AppHelper.createShortCut(getActivity(), null, 0, null, topic.id);
                        break;
                    case ReaderConst.MENU_VOICE_READING:
                        NewsHelper.read(getActivity(), topic.id);
                        break;
                }
            }
        }).show();
        return true;
    }

    private class TopicsAdapter extends ResourceCursorAdapter {

        TopicsAdapter(Context context) {
            // Starts without a cursor and with flags 0, so there is no auto-requery and no content
            // observer; new data only arrives through changeCursor.
            super(context, R.layout.drawer_list_row, null, 0);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // A new Topic is built on each bind and stored as the tag that the click handlers
            // read.
            Topic topic = new Topic(cursor);
            view.setTag(topic);

            ((ImageView) view.findViewById(R.id.icon)).setImageResource(topic.getIcon());
            ((TextView) view.findViewById(R.id.title)).setText(topic.title);
            ((TextView) view.findViewById(R.id.unread_count)).setText(topic.unreadCount > 0 ? String.valueOf(topic.unreadCount) : "");

            // the open topic is highlighted
            boolean selected = NewsHelper.itemFilter.topic != null && NewsHelper.itemFilter.topic.id == topic.id;
            // Background 0 removes the highlight, needed because a recycled row may still carry it
            // from another topic.
            view.findViewById(R.id.row).setBackgroundResource(selected ? R.color.home_drawer_selected : 0);
        }
    }
}
