/*
 * Fills the drawer's ExpandableListView. Fixed header and footer rows are created in onCreateView,
 * and a TagsAdapter set in onActivityCreated binds the tag-list loader's cursor. Clicks are sorted
 * by view tag: fixed rows carry string tags and reach onItemClick, while cursor rows carry Tag or
 * Subscription objects and reach openRow through the group and child listeners. Unread and sync
 * broadcasts call refresh(false). While the fragment is paused, that only sets mDataChanged, and
 * onResume does the reload. Manage mode is a loader parameter, so each switch restarts the loader.
 */
package com.lorvivio.android.newsplus.reader.ui.fragment;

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
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.newsplus.reader.provider.Tag;
import com.lorvivio.android.newsplus.reader.provider.Tag2Sub;
import com.lorvivio.android.newsplus.reader.ui.ManageSourcesActivity;
import com.lorvivio.android.reader.ReaderConst;

/**
 * Drawer list of the extension's sources: rows for all, starred, saved and podcast items, then the
 * tags, search filters, folders (their feeds as children, opened with the arrow) and the feeds
 * outside folders, and at the end the manage entry. A long-press on a tag, folder or feed offers a
 * launcher shortcut to it and reading it aloud. The manage entry first switches the list into
 * manage mode, which also shows hidden sources, and from there opens the source management;
 * handleManageList leaves manage mode.
 */
public class TagListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code of the source management; the home activities refresh their lists on its
     * return.
     */
    public static final int REQUEST_MANAGE = 9;

    /**
     * View tags of the fixed rows; onItemClick matches on them.
     */
    private static final String ROW_ALL = "all";
    private static final String ROW_STARRED = "starred";
    private static final String ROW_SAVED = "saved";
    private static final String ROW_PODCAST = "podcast";
    private static final String ROW_MANAGE = "manage";

    private ExpandableListView mListView;
    private SwipeRefreshLayout mSwipeLayout;
    private TagsAdapter mAdapter;
    /**
     * Title view of the manage footer, relabelled by setManageMode.
     */
    private TextView mManageLabel;

    private boolean mManageMode = false;
    /**
     * Starts true so broadcasts before the first onResume reload at once.
     */
    private boolean mIsInFront = true;
    /**
     * Set by an unforced refresh while paused; read and cleared once in onResume.
     */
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
        // Registered for the fragment's whole life, until onDestroy, so broadcasts arriving while
        // paused are noted through mDataChanged.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.drawer_tag_list, container, false);

        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        mSwipeLayout.setOnRefreshListener(this);

        mListView = (ExpandableListView) view.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnGroupClickListener(this);
        mListView.setOnChildClickListener(this);

        // Header rows are added before onActivityCreated sets the adapter, the order older
        // ListView versions require; the manage row is the only footer.
        addRow(inflater, true, ROW_ALL, R.drawable.ic_tag_all, getText(R.string.label_all));
        addRow(inflater, true, ROW_STARRED, R.drawable.ic_tag_star, getText(R.string.label_starred));
        addRow(inflater, true, ROW_SAVED, R.drawable.ic_download, getText(R.string.label_saved));
        addRow(inflater, true, ROW_PODCAST, R.drawable.ic_podcast, getText(R.string.label_podcast));
        mManageLabel = addRow(inflater, false, ROW_MANAGE, R.drawable.ic_extensions, getText(R.string.home_drawer_manage));

        return view;
    }

    private TextView addRow(LayoutInflater inflater, boolean header, String tag, int icon, CharSequence title) {
        // The list is given as parent only for layout params; the row is attached as a header or
        // footer below.
        View row = inflater.inflate(R.layout.drawer_list_row, mListView, false);
        ((ImageView) row.findViewById(R.id.icon)).setImageResource(icon);
        TextView tv = (TextView) row.findViewById(R.id.title);
        tv.setText(title);
        row.setTag(tag);
        if (header) {
            mListView.addHeaderView(row);
        } else {
            mListView.addFooterView(row);
        }
        return tv;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new TagsAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        // Forced first load.
        refresh(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsInFront = true;
        if (mDataChanged) {
            mDataChanged = false;
            // Cleared before reloading so the pending change is not handled twice.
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
     * Reloads the sources. Unless forced, a fragment in the background only remembers that its
     * data changed and reloads when it comes to the front.
     */
    public void refresh(boolean force) {
        // A detached fragment neither reloads nor flags the change.
        if (getActivity() == null)
            return;

        if (!mIsInFront && !force) {
            mDataChanged = true;
        } else {
            // Restarting drops the old loader, so onCreateLoader runs again with the current
            // manage mode and unread option.
            getLoaderManager().restartLoader(ReaderConst.LOADER_TAG_LIST, null, this);
        }
    }

    public void setRefreshing(boolean refreshing) {
        // Null before onCreateView has run.
        if (mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(refreshing);
        }
    }

    /**
     * Leaves manage mode. Returns false when the list was not in manage mode, so the caller goes
     * on with its own back handling.
     */
    public boolean handleManageList() {
        if (!mManageMode)
            return false;

        setManageMode(false);
        return true;
    }

    private void setManageMode(boolean manageMode) {
        mManageMode = manageMode;
        mManageLabel.setText(manageMode ? R.string.menu_manage_sources : R.string.home_drawer_manage);
        // Forced because the loader query depends on mManageMode.
        refresh(true);
    }

    @Override
    public void onRefresh() {
        if (getActivity() != null) {
            // Starts a sync; this fragment never stops the spinner itself, and setRefreshing is
            // the way to do it.
            ReaderHelper.startSync(getActivity(), null, false, true);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Context c = getActivity().getApplicationContext();
        // The current unreadOnly option and mManageMode are passed to the query on each load.
        return ReaderVar.getSharedReaderManager(c).getTagListLoader(ReaderVar.getReaderOptions(c).unreadOnly, false, true, mManageMode);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor csr) {
        // changeCursor closes the previous cursor.
        mAdapter.changeCursor(csr);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor before the loader releases it.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // reached by the header and footer rows
        if (getActivity() == null)
            return;

        // Only the fixed rows carry these strings; cursor rows have object tags and match none of
        // them.
        Object tag = view.getTag();
        if (ROW_ALL.equals(tag)) {
            ReaderHelper.startItemActivity(getActivity());
        } else if (ROW_STARRED.equals(tag)) {
            ReaderHelper.startItemActivityByStarred(getActivity());
        } else if (ROW_SAVED.equals(tag)) {
            ReaderHelper.startItemActivityByCached(getActivity());
        } else if (ROW_PODCAST.equals(tag)) {
            ReaderHelper.startItemActivityByPodcast(getActivity());
        } else if (ROW_MANAGE.equals(tag)) {
            // Needs two taps: the first enters manage mode, the second opens management. The
            // activity starts it, so the activity receives the REQUEST_MANAGE result.
            if (mManageMode) {
                getActivity().startActivityForResult(new Intent(getActivity(), ManageSourcesActivity.class), REQUEST_MANAGE);
            } else {
                setManageMode(true);
            }
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true skips the list's default expand on a row tap.
        openRow(v.getTag());
        // a folder opens its items; only its arrow expands it
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        openRow(v.getTag());
        return true;
    }

    private void openRow(Object tag) {
        if (getActivity() == null)
            return;

        if (tag instanceof Tag) {
            ReaderHelper.startItemActivityByTag(getActivity(), (Tag) tag);
        } else if (tag instanceof Subscription) {
            ReaderHelper.startItemActivityBySub(getActivity(), (Subscription) tag);
        }
        // Redraws rows, whose highlight is computed from ReaderHelper.itemFilter.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object tag = view.getTag();
        // Fixed rows carry strings, so a long-press on them returns false and is left to the list.
        if (getActivity() == null || !(tag instanceof Tag || tag instanceof Subscription))
            return false;

        // a feed row carries its id, a tag or folder row its uid
        final long subId = tag instanceof Subscription ? ((Subscription) tag).id : 0;
        // Exactly one is set: a feed gives its id with a null tagUid, and a tag gives its uid with
        // subId 0.
        final String tagUid = tag instanceof Tag ? ((Tag) tag).uid : null;
        BottomSheet.Builder builder = new BottomSheet.Builder(getActivity());
        builder.title(tag instanceof Tag ? ((Tag) tag).toLabel(getActivity()) : ((Subscription) tag).title);
        builder.sheet(ReaderConst.MENU_CREATE_SHORTCUT, getText(R.string.home_drawer_create_shortcut));
        builder.sheet(ReaderConst.MENU_VOICE_READING, getText(R.string.tts_title));
        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Looked up when the menu item is chosen, not when the sheet opens.
                String extension = ReaderVar.getComponentName(getActivity());
                switch (which) {
                    case ReaderConst.MENU_CREATE_SHORTCUT:
                        AppHelper.createShortCut(getActivity(), extension, subId, tagUid, 0);
                        break;
                    case ReaderConst.MENU_VOICE_READING:
                        ReaderHelper.read(getActivity(), extension, subId, tagUid);
                        break;
                }
            }
        }).show();
        return true;
    }

    private static String unreadText(int count) {
        // Zero or negative counts show nothing.
        return count > 0 ? String.valueOf(count) : "";
    }

    private class TagsAdapter extends ResourceCursorTreeAdapter {

        TagsAdapter(Context context) {
            // No cursor until the loader delivers; groups and children share the row layout.
            super(context, null, R.layout.drawer_list_row, R.layout.drawer_list_row);
        }

        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            // Reads the row the cursor is on now.
            Tag2Sub.FilterCursor row = new Tag2Sub.FilterCursor(cursor);
            View inner = view.findViewById(R.id.row);
            ImageView imv = (ImageView) view.findViewById(R.id.icon);
            TextView title = (TextView) view.findViewById(R.id.title);
            // views are recycled and only folder rows toggle on their icon
            imv.setOnClickListener(null);

            boolean selected;
            // Rows with a type below Tag.TYPE_OTHER become Tag objects; all other rows become
            // Subscription objects.
            if (row.type < Tag.TYPE_OTHER) {
                Tag tag = new Tag(row);
                view.setTag(tag);
                title.setText(tag.toLabel(context));
                // the starred row heads the list already
                inner.setVisibility(tag.isStarred() ? View.GONE : View.VISIBLE);
                switch (tag.type) {
                    case Tag.TYPE_TAG_FILTER:
                        imv.setImageResource(R.drawable.ic_tag_search);
                        break;
                    case 11:
                        imv.setImageResource(isExpanded ? R.drawable.ic_arrow_down_default : R.drawable.ic_arrow_right_default);
                        // Stores the group position on the icon so the listener toggles the right
                        // group; each cursor row is one group.
                        imv.setTag(Integer.valueOf(cursor.getPosition()));
                        imv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int pos = (Integer) v.getTag();
                                if (mListView.isGroupExpanded(pos)) {
                                    mListView.collapseGroup(pos);
                                } else {
                                    mListView.expandGroup(pos);
                                }
                            }
                        });
                        break;
                    default:
                        imv.setImageResource(R.drawable.ic_tag_label);
                        break;
                }
                // Tags are matched to the current filter by uid, feeds by id.
                selected = ReaderHelper.itemFilter.tag != null && tag.uid.equals(ReaderHelper.itemFilter.tag.uid);
                ((TextView) view.findViewById(R.id.unread_count)).setText(unreadText(tag.unreadCount));
            } else {
                Subscription sub = new Subscription(row);
                view.setTag(sub);
                inner.setVisibility(View.VISIBLE);
                imv.setImageResource(R.drawable.ic_feed);
                title.setText(sub.title);
                selected = ReaderHelper.itemFilter.sub != null && ReaderHelper.itemFilter.sub.id == sub.id;
                ((TextView) view.findViewById(R.id.unread_count)).setText(unreadText(sub.unreadCount));
            }
            // 0 clears any highlight left on a recycled row.
            inner.setBackgroundResource(selected ? R.color.home_drawer_selected : 0);
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            Subscription sub = new Subscription(cursor);
            view.setTag(sub);

            ((ImageView) view.findViewById(R.id.icon)).setImageResource(R.drawable.ic_feed);
            ((TextView) view.findViewById(R.id.title)).setText(sub.title);
            ((TextView) view.findViewById(R.id.unread_count)).setText(unreadText(sub.unreadCount));
            View inner = view.findViewById(R.id.row);
            // The left padding is set from the right each bind, so recycling never adds up: right
            // padding 8 gives left 24.
            inner.setPadding(inner.getPaddingRight() * 3, 0, inner.getPaddingRight(), 0);
            boolean selected = ReaderHelper.itemFilter.sub != null && ReaderHelper.itemFilter.sub.id == sub.id;
            inner.setBackgroundResource(selected ? R.color.home_drawer_selected : 0);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // A detached fragment gives no children.
            if (getActivity() == null)
                return null;

            Tag2Sub.FilterCursor row = new Tag2Sub.FilterCursor(groupCursor);
            // Only type 11 rows get a child cursor, the same rows that show the arrow in
            // bindGroupView; null means no children.
            if (row.type != 11)
                return null;

            // only folders have children: their feeds
            Context c = getActivity().getApplicationContext();
            // loadInBackground is called directly, so the query runs on the calling thread when
            // the group expands.
            return ReaderVar.getSharedReaderManager(c).getSubByTagUidLoader(row.uid, ReaderVar.getReaderOptions(c).unreadOnly, mManageMode).loadInBackground();
        }
    }
}
