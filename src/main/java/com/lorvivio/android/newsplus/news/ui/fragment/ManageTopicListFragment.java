/*
 * A screen that lets the user reorder, remove, edit and delete the topics of the current region. A
 * loader reads the topics into an in-memory adapter. Drag and swipe listeners on a TouchListView
 * change only that adapter. Save then writes each row's position back as its sort value and closes
 * the activity. A local REFRESH broadcast, an OK result for request 4 and saves from the edit
 * dialog all restart the loader. A restart rebuilds the adapter from stored data, so unsaved
 * reordering is lost.
 */
package com.lorvivio.android.newsplus.news.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.news.provider.NewsManager;
import com.lorvivio.android.newsplus.news.provider.Topic;
import com.lorvivio.android.newsplus.news.ui.dialog.TopicEditDialog;
import com.lorvivio.android.reader.ThemeManager;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.widget.TouchListView;

import java.util.ArrayList;
import java.util.List;

public class ManageTopicListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    protected ProgressDialog mBusy;

    /**
     * The adapter is created on the first load and then reused. Later loads clear and refill it.
     */
    private TopicsAdapter mAdapter;

    private Spinner mSortSpinner;

    /**
     * The receiver is registered in onCreate and unregistered in onDestroy, so it lives as long as
     * the fragment.
     */
    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorvivio.android.newsplus.action.REFRESH");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.manage_list_fragment, container, false);

        view.findViewById(R.id.save).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);

        mSortSpinner = (Spinner) view.findViewById(R.id.sort_spinner);
        // Topics are ordered by hand here, so the sort choice is hidden.
        mSortSpinner.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The layout must supply a TouchListView as the list, or this cast fails.
        TouchListView tlv = ((TouchListView) getListView());
        tlv.setDropListener(onDrop);
        tlv.setRemoveListener(onRemove);

        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void refresh() {
        if (getActivity() == null) return;

        // Loader id 1 is restarted, not just initialised, so each call runs a new query.
        getLoaderManager().restartLoader(1, null, this);
    }

    // LoaderManager.LoaderCallbacks<Cursor>
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (getActivity() == null) return null;

        Context c = getActivity().getApplicationContext();
        return NewsManager.getTopicListLoader(c, ReaderVar.getCurrentRegion(c), false, true);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor csr) {
        if (getActivity() == null) return;

        // An empty result returns before touching the adapter, so rows from an earlier load stay
        // on screen.
        if (csr == null || csr.getCount() == 0) return;

        List<Topic> array = new ArrayList<Topic>();
        try {
            csr.moveToFirst();
            do {
                array.add(new Topic(csr));
            } while (csr.moveToNext());
        }
        finally {
            csr.close();
        }

        // If the adapter already exists, it is cleared and refilled instead of replaced, so the
        // list keeps the same adapter instance.
        if (mAdapter == null) {
            mAdapter = new TopicsAdapter(array);
            setListAdapter(mAdapter);
        }
        else {
            mAdapter.clear();
            for (Topic topic : array) mAdapter.add(topic);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) mAdapter.clear();
    }

    public void save() {
        if (getActivity() == null) return;

        new SaveTask().execute();
    }

    class TopicsAdapter extends ArrayAdapter<Topic> {
        TopicsAdapter(List<Topic> array) {
            super(getActivity(), R.layout.manage_list_row, array);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) row = getActivity().getLayoutInflater().inflate(R.layout.manage_list_row, parent, false);

            Topic topic = getItem(position);

            int iconId = topic.getIcon();
            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            icon.setImageResource(iconId);

            TextView title = (TextView) row.findViewById(R.id.title);
            title.setText(topic.title);
            // The strike-through flag is set or cleared explicitly because rows are recycled and
            // may still carry it from another topic.
            title.setPaintFlags(topic.syncExcluded ? (title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG) : (title.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG)));

            if (ThemeManager.isDarkTheme()) {
                title.setTextColor(topic.hidden ? Color.GRAY : 0xFFEEEEEE);
            } else {
                title.setTextColor(topic.hidden ? Color.GRAY : Color.DKGRAY);
            }

            View delete = row.findViewById(R.id.delete);
            // Only topics whose uid contains "/#" get a delete button. Its tag holds the boxed
            // topic.id, which delete acts on only when it is a Long.
            if (topic.uid.contains("/#")) {
                delete.setTag(topic.id);
                delete.setOnClickListener(ManageTopicListFragment.this);
                delete.setVisibility(View.VISIBLE);
            } else {
                delete.setVisibility(View.GONE);
            }

            row.setTag(topic.id);

            return row;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final Topic topic = mAdapter.getItem(position);
        if (topic == null) return;

        // After a save in the dialog, the list reloads from storage, replacing any unsaved drag
        // order.
        TopicEditDialog.start(getFragmentManager(), topic.id, new TopicEditDialog.OnSaveListener() {
            @Override
            public void onSave() {
                refresh();
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                if (getActivity() != null) getActivity().finish();
                break;

            case R.id.save:
                save();
                break;

            case R.id.delete:
                delete(v.getTag());
                break;
        }
    }

    /**
     * Unlike a swipe removal, this deletes the stored topic at once and then reloads the list.
     */
    public void delete(Object tag) {
        if (tag == null || getActivity() == null) return;

        if (tag instanceof Long) {
            Topic.delete(getActivity(), (Long) tag);
            refresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 4:
                if (resultCode == Activity.RESULT_OK) refresh();
                break;
        }
    }

    /**
     * Shows a progress dialog, writes every row's current position as its sort value, then
     * dismisses the dialog and closes the activity.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            mBusy = ProgressDialog.show(getActivity(), null, getText(R.string.msg_saving), true, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (getActivity() == null) return null;
            Context c = getActivity().getApplicationContext();

            try {
                ContentResolver cr = c.getContentResolver();
                // Each position becomes the sort value of its topic, matched by _id. For example,
                // the third row gets sort 2. Topics removed by a swipe are no longer in the
                // adapter, so their stored rows are left untouched.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    Topic sub = mAdapter.getItem(i);

                    String w = "_id = ?";
                    String[] wa = new String[] { String.valueOf(sub.id) };
                    ContentValues values = new ContentValues();
                    values.put("sort", i);
                    cr.update(Topic.CONTENT_URI, values, w, wa);
                }
            }
            catch (Exception e) {
                AndroidUtils.showToast(getActivity(), e.getLocalizedMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mBusy != null && mBusy.isShowing()) mBusy.dismiss();
            // The activity is closed after saving even if an update failed.
            if (getActivity() != null) getActivity().finish();
        }
    }

    @Override
    public void onDestroy() {
        // mBusy is cleared here, but the receiver is unregistered only after it, while getActivity
        // is still available.
        mBusy = null;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshReceiver);
        super.onDestroy();
    }

    /**
     * Remove then insert shifts the rows in between. For example, dragging from 0 to 2 in A,B,C,D
     * gives B,C,D and then B,C,A,D.
     */
    private TouchListView.DropListener   onDrop   = new TouchListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            Topic item = mAdapter.getItem(from);
            mAdapter.remove(item);
            mAdapter.insert(item, to);
        }
    };
    /**
     * A swipe removes the topic only from the adapter. The stored row remains, and the next
     * refresh brings it back.
     */
    private TouchListView.RemoveListener onRemove = new TouchListView.RemoveListener() {
        @Override
        public void remove(int which) {
            mAdapter.remove(mAdapter.getItem(which));
        }
    };

}
