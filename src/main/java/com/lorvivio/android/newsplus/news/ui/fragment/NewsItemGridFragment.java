/*
 * Shows news items in a grid from a loader-backed cursor, with pull-to-refresh that starts a sync,
 * page-by-page loading in steps of 50 rows as the user nears the end, and a context menu to send
 * an item or save or unsave its page offline. Local broadcasts drive reloading: refresh() restarts
 * loader 3 while the fragment is resumed or when forced, and otherwise sets mDataChanged so
 * onResume reloads later. onLoadFinished swaps the cursor into ItemsAdapter, decides whether
 * another page may be appended, and applies one-shot scroll requests held in mScrollToTop and
 * mCurrPosition. The shared NewsHelper.itemFilter supplies the page number, unread flag and
 * readingTime that the loader queries with. onActivityCreated must run before any reload that
 * touches mGridView or mAdapter, because it creates both.
 */
package com.lorvivio.android.newsplus.news.ui.fragment;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.GridFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.provider.Item;
import com.lorvivio.android.newsplus.news.provider.NewsManager;
import com.lorvivio.android.newsplus.ui.HomeActivity;
import com.lorvivio.android.reader.ThemeManager;
import com.lorvivio.android.reader.ui.BaseActivity;
import com.lorvivio.android.reader.ui.view.CheckableItemGridLayout;
import com.lorvivio.android.reader.ui.widget.AbsDefaultHeaderTransformer;
import com.lorvivio.android.reader.ui.widget.PullToRefreshLayout;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.IOUtilities;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.AbsListViewDelegate;

public class NewsItemGridFragment extends GridFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private GridView                     mGridView;
    private ProgressBar                  mLoadingBar;
    private TextView                     mEmptyMessage;
    protected ProgressDialog             mBusy;
    private ItemsAdapter                 mAdapter;
    private PullToRefreshLayout          mPullToRefreshLayout;
    private int                          mFontSize;
    private boolean                      mShowRichArticleThumbnail;
    private int                          mDisplayRichArticleThumbnail;
    /**
     * Id of the row drawn as checked; 0 marks none. It is set by the position broadcast and
     * compared in bindView and the receiver's child loop.
     */
    private long                         mCheckedId           = 0;
    /**
     * Grid position to select after the next load, kept when a requested position was outside the
     * loaded rows; -1 means nothing is pending.
     */
    private int                          mCurrPosition        = -1;
    /**
     * True from onResume until onPause; while false, refresh() defers instead of reloading unless
     * forced.
     */
    public boolean                       mIsInFront           = true;
    /**
     * Cleared in onLoadFinished; while it is true, onResume calls refresh(), so deferred updates
     * are picked up on return.
     */
    public boolean                       mDataChanged         = true;
    public boolean                       mIsHoneyCombTablet   = false;
    /**
     * First row id and row count of the previous load, tracked on the tablet layout; a change in
     * either sets ReaderVar.dataSetChanged.
     */
    public long                          mSavedFirstId        = -1;
    public long                          mSavedCount          = -1;
    public boolean                       mScrollToTop         = false;

    /**
     * UNREAD_MODIFIED and REFRESH_ITEM_LIST fall through to a normal refresh, the latter also
     * asking for a scroll to top; FORCE_REFRESH_UI reloads even while paused; the position action
     * scrolls and highlights without reloading.
     */
    private BroadcastReceiver            refreshReceiver      = new BroadcastReceiver() {
        @TargetApi(11)
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST")) {
                mScrollToTop = true;
            } else if (intent.getAction().equals("com.lorvivio.android.newsplus.action.FORCE_REFRESH_UI")) {
                refresh(true);
                return;
            } else if (intent.getAction().equals("com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST_POSITION")) {
                if (mGridView != null) {
                    int position = intent.getIntExtra("cursorPosition", -1);
                    // A position inside the loaded rows is scrolled to now; otherwise it waits in
                    // mCurrPosition for onLoadFinished, e.g. position 120 with 100 rows loaded is
                    // stored. A missing extra gives -1, which is the same as nothing pending.
                    if (position > -1 && position < mAdapter.getCount()) {
                        // ** scroll to position
                        mOnUserScroll = false;
                        // mOnUserScroll was cleared just above so the scroll listener treats this
                        // move as programmatic. The tablet marks the row checked and
                        // smooth-scrolls it to the top, while phones jump there with setSelection.
                        if (mIsHoneyCombTablet) {
                            mGridView.setItemChecked(position, true);
                            mGridView.smoothScrollToPositionFromTop(position, 0);
                        } else {
                            mGridView.setSelection(position);
                        }
                    } else {
                        mCurrPosition = position;
                    }
                    // ** highlight item
                    mCheckedId = intent.getLongExtra("itemId", 0);
                    // Visible children are re-marked directly because bindView only sets the mark
                    // when a view is rebound; an itemId of 0 leaves the current marks as they are.
                    if (mCheckedId > 0) {
                        final int count = mGridView.getChildCount();
                        for (int i = 0; i < count; i++) {
                            // Grid children are item_grid_row views, cast the same way at the end
                            // of bindView; a child with no holder yet is skipped.
                            final CheckableItemGridLayout view = (CheckableItemGridLayout) mGridView.getChildAt(i);
                            ItemViewHolder holder = (ItemViewHolder) view.getTag();
                            if (holder != null) {
                                final long id = holder.itemId;
                                view.setChecked(id == mCheckedId);
                            }
                        }
                    }
                }
                return;
            }

            refresh();
        }
    };

    // ///////////////////
    // Fragment callback
    // //////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for preference and theme lookups, so these reads don't
        // depend on the hosting activity.
        Context c = getActivity().getApplicationContext();

        // ---------------------------------------
        // Register Receiver for UI updates
        // ---------------------------------------
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorvivio.android.newsplus.action.UNREAD_MODIFIED");
        filter.addAction("com.lorvivio.android.newsplus.action.FORCE_REFRESH_UI");
        filter.addAction("com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST");
        filter.addAction("com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST_POSITION");
        // The receiver is registered here and unregistered in onDestroy, so broadcasts also arrive
        // while paused; refresh() then only records mDataChanged.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, filter);

        mIsHoneyCombTablet = ThemeManager.useTabletInterface(c, Prefs.usePhoneUI(c));

        mDisplayRichArticleThumbnail = Prefs.getShowRichThumbnail(c);
        // Any setting above 0 turns thumbnails on; the value 2 also limits network image loads to
        // wifi in ItemsAdapter.init.
        mShowRichArticleThumbnail = mDisplayRichArticleThumbnail > 0;
        mMarkReadOnScroll = Prefs.isItemListMarkReadOnScroll(c);
        mFontSize = Prefs.getItemListFontSize(c);
        int extraFontSize = getResources().getInteger(R.integer.font_size_plus_item_grid);
        // The grid's title size is the list font preference plus a per-layout resource offset,
        // applied to each new row view in newView.
        mFontSize += extraFontSize;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.item_grid_fragment, container, false);
        mLoadingBar = (ProgressBar) v.findViewById(R.id.loading);
        mEmptyMessage = (TextView) v.findViewById(R.id.empty_message);

        mPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.ptr_layout);
        // Pulling any child starts NewsHelper.startSyncSelected; the indicator is stopped from
        // outside through setPullToRefreshComplete, which initFragment calls.
        ActionBarPullToRefresh.from(getActivity()).options(Options.create().scrollDistance(.4f).headerTransformer(new AbsDefaultHeaderTransformer()).build()).allChildrenArePullable()
                .listener(new OnRefreshListener() {
                    @Override
                    public void onRefreshStarted(View view) {
                        // The pull listener can fire after the fragment leaves its activity, so it
                        // checks for one before starting a sync.
                        if (getActivity() != null) {
                            NewsHelper.startSyncSelected(getActivity(), false);
                        }
                    }
                }).useViewDelegate(ListView.class, new AbsListViewDelegate()).setup(mPullToRefreshLayout);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mGridView = getGridView();
        // Long presses on the grid give an AdapterContextMenuInfo carrying the row id, which both
        // context-menu methods read.
        registerForContextMenu(mGridView);

        // The adapter starts without a cursor; onLoadFinished supplies one.
        mAdapter = new ItemsAdapter(getActivity(), null);
        mGridView.setAdapter(mAdapter);

        // The reading time is restored from the "readingTime" value saved by onSaveInstanceState,
        // so a recreated fragment keeps the same reference time; a fresh start uses the current
        // time.
        if (savedInstanceState != null)
            NewsHelper.itemFilter.readingTime = savedInstanceState.getLong("readingTime", System.currentTimeMillis());
        else
            NewsHelper.itemFilter.readingTime = System.currentTimeMillis();

        // Both listeners are attached to mGridView, so they must follow getGridView above;
        // refresh() then starts the first load.
        initTouchListener(mMarkReadOnScroll);
        initScrollListener();
        refresh();
    }

    // ///////////////////
    // More
    // //////////////////
    public void setMarkReadOnScroll(boolean mark) {
        mMarkReadOnScroll = mark;
        // Switching modes resets the scroll bookkeeping so a stale mOnUserScroll or
        // mLastFirstPosition from the old mode is not used, without requesting a scroll to top.
        initFragment(false);
        initTouchListener(mMarkReadOnScroll);
    }

    private boolean mMarkReadOnScroll = false;

    /**
     * Resets scroll tracking and any pending position, recomputes the adapter's network policy and
     * ends the pull indicator; the scrollToTop flag takes effect on the next onLoadFinished.
     */
    public void initFragment(boolean scrollToTop) {
        mScrollToTop = scrollToTop;
        mOnUserScroll = false;
        mLastFirstPosition = 0;
        mCurrPosition = -1;
        if (mAdapter != null) {
            mAdapter.init();
        }
        setPullToRefreshComplete();
    }

    public void setPullToRefreshComplete() {
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshComplete();
        }
    }

    // ////////////////////////////////
    // Scroll handling
    // ///////////////////////////////

    private boolean mOnUserScroll = false;

    public void initTouchListener(boolean markReadOnScroll) {
        if (markReadOnScroll) {
            // With marking enabled, every touch sets mOnUserScroll so the next scroll is known to
            // come from the user; returning false lets the grid still handle the event.
            mGridView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mOnUserScroll = true;
                    return false;
                }
            });
        } else {
            mGridView.setOnTouchListener(null);
        }
    }

    /**
     * First visible position recorded when the last downward user scroll came to rest.
     */
    private int mLastFirstPosition = 0;

    public void initScrollListener() {
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scrolls that no touch started, and all scrolls while marking is off, are
                // ignored.
                if (!mMarkReadOnScroll || !mOnUserScroll) {
                    return;
                }

                // stop scrolling, record first position and mOnUserScroll
                int firstPosition = view.getFirstVisiblePosition();
                if (scrollState == SCROLL_STATE_IDLE) {
                    mOnUserScroll = false;

                    // stop scrolling, and only for scroll down
                    if (mLastFirstPosition <= firstPosition) {
                        // Coming to rest at or below the last recorded first position counts as a
                        // downward scroll; num is the rows moved past, e.g. from 10 to 22 gives
                        // 12.
                        int num = firstPosition - mLastFirstPosition;

                        // The last child is compared with the adapter's final row; a match whose
                        // bottom fits within the grid's height means the end of the list is fully
                        // on screen.
                        View lastView = view.getChildAt(view.getChildCount() - 1);
                        if (lastView != null) {
                            long lastViewId = ((ItemViewHolder) lastView.getTag()).itemId;
                            long lastId = mAdapter.getItemId(mAdapter.getCount() - 1);
                            if ((lastViewId == lastId) && (lastView.getBottom() <= view.getMeasuredHeight())) {
                                int lastPosition = view.getLastVisiblePosition();
                                int total = (num + (lastPosition - firstPosition + 1));
                            }
                        }
                        // An upward scroll leaves the recorded position unchanged, so the next
                        // downward count starts from the furthest point reached.
                        mLastFirstPosition = firstPosition;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // lastInScreen is one past the last visible row, so loading starts once the
                // second-to-last row shows, e.g. first 40 plus 9 visible gives 49, which is at
                // least 49 for 50 rows.
                if (lastInScreen >= totalItemCount - 1) {
                    // keepOnAppending is turned off before refresh so repeated onScroll calls
                    // during the load don't advance the page again; onLoadFinished re-enables it
                    // when the new result fills every page.
                    if (mAdapter.keepOnAppending.get()) {
                        NewsHelper.itemFilter.nextPage();
                        mAdapter.stopAppending();// prevent requery
                        refresh();
                    }
                }
            }
        });
    }

    @Override
    public void onGridItemClick(GridView gridView, View v, int position, long id) {
        // The tag is the holder set in newView; an itemId of 0 means the view was never bound, so
        // the click is ignored.
        Object tag = v.getTag();
        if (tag instanceof ItemViewHolder) {
            long itemId = ((ItemViewHolder) tag).itemId;
            if (itemId > 0) {
                // The viewer gets both the item id and its grid position.
                Intent intent = new Intent("com.lorvivio.android.newsplus.action.NEWS_ITEM_VIEW");
                intent.putExtra("itemId", itemId);
                intent.putExtra("cursorPosition", position);
                ((BaseActivity) getActivity()).openActivityOrFragment(intent);
            }
        }
    }

    // ///////////////////////
    //
    // Loader callback
    //
    // //////////////////////

    public void refresh() {
        refresh(false);
    }

    public void refresh(boolean force) {
        if (getActivity() != null) {
            if (!mIsInFront && !force) {
                mDataChanged = true;
            } else {
                // restartLoader drops the running load so the new query uses the filter's current
                // page and reading time.
                getLoaderManager().restartLoader(3, null, this);
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A detached fragment returns no loader.
        if (getActivity() == null) {
            return null;
        }
        Context c = getActivity().getApplicationContext();
        // The loader reads the shared itemFilter, so nextPage and readingTime changes alter the
        // query it builds.
        return NewsManager.getItemLoader(c, NewsHelper.itemFilter);
    }

    @Override
    @TargetApi(11)
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (getActivity() == null) {
            return;
        }
        // A null cursor leaves the adapter, loading bar and dirty flag as they were.
        if (cursor == null) {
            return;
        }
        mDataChanged = false;
        int count = cursor.getCount();

        if (mIsHoneyCombTablet) {
            cursor.moveToFirst();
            // moveToFirst positions the cursor before getLong; an empty result uses id 0, e.g.
            // first id 500 with count going from 50 to 100 after paging still sets dataSetChanged.
            final long id = (count == 0) ? 0L : cursor.getLong(cursor.getColumnIndex("_id"));
            if (id != mSavedFirstId || count != mSavedCount) {
                ReaderVar.dataSetChanged = true;
            }
            mSavedFirstId = id;
            mSavedCount = count;
        }

        // check if it needs to load more (pages of 50 items)
        if (count > 0 && count >= (NewsHelper.itemFilter.page + 1) * 50) {
            mAdapter.restartAppending();
        } else {
            mAdapter.stopAppending();
        }

        // The new cursor replaces the old one in the adapter; the grid rebinds visible rows from
        // it.
        mAdapter.swapCursor(cursor);

        mLoadingBar.setVisibility(View.GONE);
        // The empty text depends on whether the filter shows only unread items.
        if (count == 0) {
            if (NewsHelper.itemFilter.unread) {
                mEmptyMessage.setText(getText(R.string.msg_no_item_unread));
            } else {
                mEmptyMessage.setText(getText(R.string.msg_no_item));
            }
        }

        // A scroll to top takes priority over a pending position; each request is cleared once
        // used.
        if (mScrollToTop) {
            if (AndroidUtils.isHoneycomb()) {
                mGridView.smoothScrollToPositionFromTop(0, 0);
            } else {
                mGridView.setSelection(0);
            }
            mScrollToTop = false;
        } else if (mCurrPosition > -1) {
            mGridView.setSelection(mCurrPosition);
            mCurrPosition = -1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of the cursor the loader is about to release.
        mAdapter.swapCursor(null);
    }

    /**
     * Binds cursor rows into item_grid_row views, reusing one Item object that is refilled for
     * each row.
     */
    private class ItemsAdapter extends ResourceCursorAdapter {
        private Item    item = null;
        /**
         * Computed in init from the thumbnail setting and current connection, then passed to the
         * image loader on each thumbnail request.
         */
        public boolean  denyNetworkLoad = false;
        /**
         * Tells the scroll listener whether another page may be requested; set from onLoadFinished
         * and cleared before each page request.
         */
        AtomicBoolean   keepOnAppending = new AtomicBoolean(false);

        private ItemsAdapter(Context c, Cursor cursor) {
            // The content observer flag makes the adapter react when the cursor's data changes.
            super(c, R.layout.item_grid_row, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
            init();
        }

        public void init() {
            if (getActivity() != null) {
                Context c = getActivity().getApplicationContext();
                // E.g. setting 2 on a connection type other than 2 denies network loads, setting 1
                // on a mobile connection allows them, and no connection denies them under any
                // setting.
                int connectionType = AndroidUtils.getConnectionType(c);
                // connection type 0: none, 2: wifi; thumbnail setting 2: only on wifi
                denyNetworkLoad = !mShowRichArticleThumbnail || (connectionType == 0)
                        || (mDisplayRichArticleThumbnail == 2 && connectionType != 2);
            }
        }

        public void stopAppending() {
            keepOnAppending.set(false);
        }

        public void restartAppending() {
            keepOnAppending.set(true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The holder caches subview lookups; the font size is applied once here, so a changed
            // mFontSize only reaches newly created views.
            View view = super.newView(context, cursor, parent);

            ItemViewHolder holder = new ItemViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.title.setTextSize(mFontSize);
            holder.thumbnail = (ImageView) view.findViewById(R.id.thumb);
            holder.iconStarred = view.findViewById(R.id.icon_starred);
            holder.iconCached = view.findViewById(R.id.icon_cached);
            holder.iconPodcast = view.findViewById(R.id.icon_podcast);

            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View v, Context c, Cursor cursor) {

            // The single Item is overwritten on each bind, so the holder copies item.id instead of
            // keeping the object.
            if (item == null) {
                item = new Item(cursor);
            } else {
                item.init(cursor);
            }

            ItemViewHolder holder = (ItemViewHolder) v.getTag();
            // Icons and title color are reset on every bind because a recycled view still shows
            // the previous row's state.
            holder.iconStarred.setVisibility(item.starred ? View.VISIBLE : View.GONE);
            holder.iconCached.setVisibility(item.cached ? View.VISIBLE : View.GONE);
            holder.iconPodcast.setVisibility(item.hasMedia() ? View.VISIBLE : View.GONE);

            holder.title.setText(item.title);
            holder.title.setTextColor(item.read ? Color.LTGRAY : Color.WHITE);

            // A recycled view that already shows this id keeps its thumbnail; the state above
            // and the checked mark are drawn on every bind.
            if (holder.itemId != item.id) {
                holder.itemId = item.id;

                // The thumbnail stays hidden until the loader reports completion, so a denied or
                // failed load leaves no empty image; while ReaderVar.isSyncing no image is
                // requested.
                holder.thumbnail.setVisibility(View.GONE);
                if (item.hasImage() && mShowRichArticleThumbnail && !ReaderVar.isSyncing) {
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    // The policy is applied to the shared ImageLoader instance just before each
                    // request, so it matches this adapter's latest init().
                    imageLoader.denyNetworkDownloads(denyNetworkLoad);
                    imageLoader.displayImage(item.getThumbnail(), holder.thumbnail, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            view.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
            ((CheckableItemGridLayout) v).setChecked(mCheckedId == item.id);
        }
    }

    class ItemViewHolder {
        public TextView  title;
        public ImageView thumbnail;
        public View      iconStarred;
        public View      iconCached;
        public View      iconPodcast;
        /**
         * 0 until the first bind; compared with item.id to decide whether the thumbnail must be
         * reloaded.
         */
        public long      itemId = 0;
    }

    // ///////////
    // Context menu
    // /////////////////

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // If menuInfo is not an AdapterContextMenuInfo or the lookup throws, item stays null and
        // no entries are added.
        Item item = null;
        try {
            Context c = getActivity().getApplicationContext();
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            item = Item.getItemById(c, info.id, true);
        } catch (Exception e) {
        }
        if (item != null) {
            // Ids 1, 13 and 15 are matched in onContextItemSelected; save or unsave is offered by
            // the item's cached flag.
            menu.add(0, 1, 0, getText(R.string.txt_send_to));

            if (item.cached) {
                menu.add(0, 15, 0, getText(R.string.menu_unsave_page));
            } else {
                menu.add(0, 13, 0, getText(R.string.menu_save_page));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem mItem) {
        if (getActivity() == null) {
            return false;
        }
        boolean ret = false;
        Context c = getActivity().getApplicationContext();

        // A failed menuInfo read leaves the id at 0, so nothing is handled and false is returned.
        long itemId = 0;
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) mItem.getMenuInfo();
            itemId = info.id;
        } catch (Exception e) {
        }
        if (itemId != 0) {
            Item item = Item.getItemById(c, itemId, true);
            if (item != null) {
                switch (mItem.getItemId()) {
                case 1:
                    NewsHelper.sendTo(getActivity(), item, true);
                    ret = true;
                    break;
                // /////////////////
                // Offline
                // ////////////////
                case 13:
                    NewsHelper.savePage(c, String.valueOf(itemId));
                    ret = true;
                    break;
                case 15:
                    unsavePage(itemId);
                    ret = true;
                    break;
                default:
                    // Unknown ids go to the superclass to decide.
                    ret = super.onContextItemSelected(mItem);
                }
            }
        }
        return ret;
    }

    @TargetApi(11)
    public void pageUp() {
        // E.g. first 20, last 31 and 4 columns give 20 − 11 + 4 = 13, a page up that keeps one row
        // of the current page; negative targets clamp to 0.
        int lastPos = mGridView.getLastVisiblePosition();
        int firstPos = mGridView.getFirstVisiblePosition();

        int numColumns;
        // From API 11 the grid reports its columns; before that they come from grid width over
        // item size, e.g. 720 / 240 = 3.
        if (AndroidUtils.isHoneycomb()) {
            numColumns = mGridView.getNumColumns();
        } else {
            if (getActivity() == null) {
                return;
            }
            int gridWidth = mGridView.getWidth();
            int gridSize = getActivity().getResources().getDimensionPixelSize(R.dimen.item_grid_size);
            numColumns = (int) (gridWidth / gridSize);
        }
        // keep one row of the current page visible
        int selection = firstPos - (lastPos - firstPos) + numColumns;
        if (AndroidUtils.isHoneycomb()) {
            mGridView.smoothScrollToPositionFromTop(selection >= 0 ? selection : 0, 0);
        } else {
            mGridView.setSelection(selection >= 0 ? selection : 0);
        }
    }

    @TargetApi(11)
    public void pageDown(boolean pagerMarkAsRead) {
        // scroll to bottom
        int lastPos = mGridView.getLastVisiblePosition();
        // The last visible row is moved to the top, advancing by one page less the shared row.
        if (AndroidUtils.isHoneycomb()) {
            mGridView.smoothScrollToPositionFromTop(lastPos, 0);
        } else {
            mGridView.setSelection(lastPos);
        }

        // When the final row is fully visible or the grid has no children, paging down opens the
        // home menu instead.
        View lastView = mGridView.getChildAt(mGridView.getChildCount() - 1);
        if (lastView != null) {
            long lastViewId = ((ItemViewHolder) lastView.getTag()).itemId;
            long lastId = mAdapter.getItemId(mAdapter.getCount() - 1);
            if ((lastViewId == lastId) && (lastView.getBottom() <= mGridView.getMeasuredHeight())) {
                // open menu
                HomeActivity.openMenu(getActivity());
            }
        }
        // lastView == null
        else {
            // open menu
            HomeActivity.openMenu(getActivity());
        }

    }

    @TargetApi(11)
    private int getNumColumns() {
        int numColumns;
        // Same column calculation as pageUp; returns 0 when detached on older releases.
        if (AndroidUtils.isHoneycomb()) {
            numColumns = mGridView.getNumColumns();
        } else {
            if (getActivity() == null) {
                return 0;
            }
            int gridWidth = mGridView.getWidth();
            int gridSize = getActivity().getResources().getDimensionPixelSize(R.dimen.item_grid_size);
            numColumns = (int) (gridWidth / gridSize);
        }
        return numColumns;
    }

    // ////////////////////////////////
    // Offline read - Save page
    // ////////////////////////////////

    private void unsavePage(long itemId) {
        // Reloads the item by id before deleting, so the cached flag is current.
        Item item = Item.getItemById(getActivity(), itemId, false);
        unsavePage(item);
    }

    private void unsavePage(Item item) {
        if (getActivity() == null) {
            return;
        }
        // Items that are missing or not cached need no work.
        if (item == null || !item.cached) {
            return;
        }

        Context c = getActivity().getApplicationContext();
        try {
            // delete folder
            String base = Prefs.getOfflineCacheLocation(c);
            // The cache folder comes from the offline location preference and the item's uid; it
            // is deleted recursively if present, then the database cache flag is set to 0.
            File d = new File(NewsHelper.getCachePath(base, item.uid));
            if (d.exists()) {
                IOUtilities.deleteDirectory(d);
            }

            // update db
            NewsManager.newInstance(c).editItemCache(item.id, 0);
        } catch (Exception e) {
            // Any failure, including during deletion, skips the database update and shows the
            // error text.
            AndroidUtils.showToast(getActivity(), e.getLocalizedMessage());
        }
    }

    // ///////////////////////
    // Lifecycle
    // /////////////////////

    @Override
    public void onResume() {
        super.onResume();
        mIsInFront = true;

        // Reloads when a refresh was deferred while paused, or when no load has finished yet.
        if (mDataChanged) {
            refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The filter writes its reading time into the bundle, which onActivityCreated reads back.
        super.onSaveInstanceState(NewsHelper.itemFilter.saveReadingTime(outState));
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsInFront = false;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        // The receiver is cleared after unregistering, so it cannot be registered again by this
        // instance.
        refreshReceiver = null;
        super.onDestroy();
    }
}
