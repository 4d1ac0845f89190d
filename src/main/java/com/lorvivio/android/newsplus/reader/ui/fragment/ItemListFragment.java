/*
 * Shows the reader's items in a RecyclerView laid out as a list, a card grid or a plain grid, with
 * rows loaded by a cursor loader built from the shared ReaderHelper.itemFilter. refresh restarts
 * that loader, and onLoadFinished swaps the cursor into ItemsAdapter, decides whether scrolling
 * near the end should ask for another page, and applies any pending scroll. Local broadcasts,
 * volume keys, swipe gestures, quick-action buttons and a long-press bottom sheet change item
 * state through ReaderManager, and a later reload shows the result. The lifecycle callbacks, the
 * adapter and the three holder types share fields such as mIsInFront, mDataChanged, mCheckedId and
 * mUiChanged.
 */
package com.lorvivio.android.newsplus.reader.ui.fragment;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.suport.v7.widget.CursorAdapter;
import android.suport.v7.widget.HeaderViewRecyclerAdapter;
import android.suport.v7.widget.LayoutManagerHelper;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.FixedSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.provider.Item;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.ui.dialog.EditTagFragment;
import com.lorvivio.android.newsplus.ui.HomeActivity;
import com.lorvivio.android.newsplus.ui.HomeTabletActivity;
import com.lorvivio.android.reader.ReaderConst;
import com.lorvivio.android.reader.ReaderOptions;
import com.lorvivio.android.reader.ReaderUtils;
import com.lorvivio.android.reader.ThemeManager;
import com.lorvivio.android.reader.ui.BaseActivity;
import com.lorvivio.android.reader.ui.dialog.InstapaperDialog;
import com.lorvivio.android.reader.ui.dialog.PocketDialog;
import com.lorvivio.android.reader.ui.dialog.ReadabilityDialog;
import com.lorvivio.android.reader.ui.view.CheckableItemCardLayout;
import com.lorvivio.android.reader.ui.view.CheckableItemGridLayout;
import com.lorvivio.android.util.ActivityUtils;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.HtmlUtils;
import com.lorvivio.android.util.IOUtilities;
import com.lorvivio.android.util.Utils;
import com.lorvivio.android.util.compat.AsyncTaskExecutionHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serves as its own loader callbacks, as the click listener for the footer and the quick-action
 * buttons, and as the refresh listener for both swipe-refresh layouts, so all of these read and
 * write the fields below.
 */
public class ItemListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    protected ProgressDialog mBusy;

    /**
     * Pixel distance with two uses: a row's swipe action triggers once its surface moves past +180
     * or -180, and the list footer is made this tall in initRecyclerView.
     */
    public static final int SWIPE_ACTION_DISTANCE = 180;

    /**
     * Total grid span that getSpanSize divides by the number of cells that fit; 6 divides into 1,
     * 2, 3 or 6 columns.
     */
    public static final int GRID_MAX_SPAN = 6;

    private RecyclerView mRecyclerView;

    private RecyclerView.LayoutManager mLayoutManager;

    private HeaderViewRecyclerAdapter mHeaderAdapter;

    private ItemsAdapter mAdapter;

    /**
     * Adapter position to scroll to when the next load finishes; -1 means none. The position
     * broadcast sets it when the position lies outside the current rows.
     */
    private int mCurrPosition = -1;

    /**
     * False between onPause and onResume. While false, an unforced refresh only sets mDataChanged
     * instead of restarting the loader.
     */
    public boolean mIsInFront = true;

    /**
     * Set when a refresh was skipped in the background and cleared by onLoadFinished. It starts
     * true, so the first onResume also restarts the loader.
     */
    public boolean mDataChanged = true;

    /**
     * Decided once in onCreate. It enables the first-id and count check in onLoadFinished and the
     * longer 400-character snippet limit.
     */
    public boolean mIsHoneyCombTablet = false;

    /**
     * First row id and row count of the last load on tablets. A change in either one sets
     * ReaderVar.dataSetChanged.
     */
    public long mSavedFirstId = -1;

    public long mSavedCount = -1;

    private ReaderManager mReaderManager;

    /**
     * Reacts to the four actions registered in onCreate. The position action only moves the check
     * mark and the scroll, the force action reloads even in the background, and the other two
     * reload through refresh(false) at the end.
     */
    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST")) {
                // After asking the next onLoadFinished to scroll to the top, this case falls
                // through to refresh(false) below.
                mScrollToTop = true;

            } else if (intent.getAction().equals("com.lorvivio.android.newsplus.action.FORCE_REFRESH_UI")) {
                // A forced refresh restarts the loader even while the fragment is paused.
                refresh(true);
                return;

            } else if (intent.getAction().equals("com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST_POSITION")) {
                // The receiver is registered in onCreate, before onCreateView sets mRecyclerView,
                // so a broadcast can arrive while there is no list.
                if (mRecyclerView == null) return;

                int position = intent.getIntExtra("cursorPosition", -1);
                // A position inside the current rows is scrolled to and checked at once. Any other
                // value, including the -1 default, is stored in mCurrPosition, and onLoadFinished
                // applies it only when it is above -1.
                if (position > -1 && position < mAdapter.getCount()) {
                    LayoutManagerHelper.scrollToPosition(mLayoutManager, position);
                    mAdapter.setItemCheckedByPosition(position);
                    // Clears the touch flag so the scroll listener does not treat this
                    // programmatic scroll as a finger scroll that marks rows read.
                    mOnUserScroll = false;

                } else {
                    mCurrPosition = position;
                }

                // An id above 0 checks that row by id, which replaces the check set from the
                // position just above.
                long itemId = intent.getLongExtra("itemId", 0);
                if (itemId > 0) {
                    mAdapter.setItemCheckedById(itemId);
                }

                // Position updates never reload the list.
                return;
            }

            // UNREAD_MODIFIED and REFRESH_ITEM_LIST both reach this reload.
            refresh(false);
        }
    };

    /* user params */
    private boolean mShowRichArticleSnippet;

    /**
     * Derived from mDisplayRichArticleThumbnail being above 0. When false, thumbnails are never
     * requested and ItemsAdapter.init denies network loads.
     */
    private boolean mShowRichArticleThumbnail;

    /**
     * Raw thumbnail setting. A value of 2 limits thumbnail network loads to wifi, as
     * ItemsAdapter.init computes.
     */
    private int mDisplayRichArticleThumbnail;

    /**
     * Whether rows a user scrolls past are marked read. setMarkReadOnScroll changes it and re-arms
     * the touch listener to match.
     */
    private boolean mMarkReadOnScroll = false;

    /**
     * Base text size for rows. Each holder adds a per-layout integer resource to it.
     */
    private int mFontSize;

    /**
     * Set by any touch on the list and cleared when the scroll settles, so programmatic scrolls
     * never mark rows read.
     */
    private boolean mOnUserScroll = false;

    /**
     * First visible position at the previous idle state. Rows from it up to the new first position
     * are the ones scrolled past.
     */
    private int mLastFirstPosition = 0;

    /**
     * Formats the day headers in list rows. Two neighbouring rows whose formatted dates are equal
     * share one header.
     */
    SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy");

    /**
     * Every ListViewHolder bind reuses this builder for the summary HTML and clears it first, so
     * its content never carries over between rows.
     */
    StringBuilder mBuilder = new StringBuilder();

    private SwipeRefreshLayout mEmptySwipeLayout;

    private FixedSwipeRefreshLayout mListSwipeLayout;

    /**
     * Character cap for content snippets: 200, raised to 400 by the adapter constructor on
     * tablets.
     */
    int mMaxChars = 200;

    /**
     * Passed to the image loader before each thumbnail request and recomputed by
     * ItemsAdapter.init.
     */
    boolean mDenyNetworkLoad = false;

    /**
     * When true, holders redo their full bind even for a row that already shows the same item.
     * refresh(force, uiChanged) sets it, and every other refresh clears it.
     */
    boolean mUiChanged = false;

    /**
     * The four slide animations for the swipe labels are loaded in onActivityCreated with a 100 ms
     * duration, and every holder's swipe listener shares them.
     */
    public Animation mSwipeLeftAnimShow;

    public Animation mSwipeLeftAnimHide;

    public Animation mSwipeRightAnimShow;

    public Animation mSwipeRightAnimHide;

    /**
     * Id of the highlighted row, or 0 for none. Each bind checks its row only when the ids match.
     */
    long mCheckedId = 0;

    /**
     * Asks the next onLoadFinished to jump to position 0. It takes priority over mCurrPosition.
     */
    public boolean mScrollToTop = false;

    private View mEmptyView;
    private TextView mEmptyMessage;
    private ProgressBar mLoadingBar;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Context c = getActivity().getApplicationContext();

        // The receiver is registered on the activity's LocalBroadcastManager here and unregistered
        // in onDestroy, so it stays active for the fragment's whole life, including while its view
        // is gone.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorvivio.android.newsplus.action.UNREAD_MODIFIED");
        filter.addAction("com.lorvivio.android.newsplus.action.FORCE_REFRESH_UI");
        filter.addAction("com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST");
        filter.addAction("com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST_POSITION");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshReceiver, filter);

        mReaderManager = ReaderVar.getSharedReaderManager(c);
        mIsHoneyCombTablet = ThemeManager.useTabletInterface(c, Prefs.usePhoneUI(c));

        // These display settings are read only here. Later preference changes reach this fragment
        // only through setMarkReadOnScroll or a newly created fragment.
        mShowRichArticleSnippet = Prefs.isShowRichSnippet(c);
        mDisplayRichArticleThumbnail = Prefs.getShowRichThumbnail(c);
        mShowRichArticleThumbnail = mDisplayRichArticleThumbnail > 0;
        mMarkReadOnScroll = Prefs.isItemListMarkReadOnScroll(c);

        mFontSize = Prefs.getItemListFontSize(c);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_list_fragment, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        // Item rows and their layout manager are set up in onActivityCreated and
        // initLayoutManager; only the views are looked up here.
        mRecyclerView.setHasFixedSize(true); // optimize the recycleview

        Context c = getActivity().getApplicationContext();
        // The layout manager follows the saved list-view option. toggleListView later changes both
        // together.
        initLayoutManager(ReaderVar.getReaderOptions(c).itemListView);

        mEmptyView = view.findViewById(android.R.id.empty);
        mLoadingBar = (ProgressBar) view.findViewById(R.id.loading);
        mEmptyMessage = (TextView) view.findViewById(R.id.empty_message);
        mListSwipeLayout = (FixedSwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        ReaderUtils.setupSwipeRefreshLayout(mListSwipeLayout);
        mListSwipeLayout.setOnRefreshListener(this);

        // The empty view is itself a SwipeRefreshLayout, so pull-to-refresh still works with no
        // rows. Both layouts call onRefresh.
        mEmptySwipeLayout = (SwipeRefreshLayout) mEmptyView;
        ReaderUtils.setupSwipeRefreshLayout(mEmptySwipeLayout);
        mEmptySwipeLayout.setOnRefreshListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context c = getActivity().getApplicationContext();

        // Needs mRecyclerView from onCreateView. The adapter must exist before the scroll listener
        // and the loader callbacks use mAdapter and mHeaderAdapter.
        initRecyclerView();

        // Loaded before any row can be swiped, because the holders' swipe listeners start these
        // animations.
        mSwipeLeftAnimShow = AnimationUtils.loadAnimation(c, R.anim.left_slide_in);
        mSwipeLeftAnimShow.setDuration(100);

        mSwipeLeftAnimHide = AnimationUtils.loadAnimation(c, R.anim.left_slide_out);
        mSwipeLeftAnimHide.setDuration(100);

        mSwipeRightAnimShow = AnimationUtils.loadAnimation(c, R.anim.right_slide_in);
        mSwipeRightAnimShow.setDuration(100);

        mSwipeRightAnimHide = AnimationUtils.loadAnimation(c, R.anim.right_slide_out);
        mSwipeRightAnimHide.setDuration(100);

        // The reading time goes into the shared filter before the first refresh, because
        // onCreateLoader builds its query from ReaderHelper.itemFilter. onSaveInstanceState stores
        // it, and a missing saved value falls back to the current time.
        if (savedInstanceState != null) {
            ReaderHelper.itemFilter.readingTime = savedInstanceState.getLong("readingTime",
                    System.currentTimeMillis());
        } else {
            ReaderHelper.itemFilter.readingTime = System.currentTimeMillis();
        }

        // The touch listener arms mark-on-scroll, and the scroll listener both marks rows and
        // requests further pages.
        initTouchListener(mMarkReadOnScroll);
        initScrollListener();

        refresh(false);
    }

    @Override
    public void onRefresh() {
        if (getActivity() != null) {
            // Starts a sync of the selected source. The delayed task below stops both spinners
            // after ReaderConst.SWIPE_LAYOUT_TIMEOUT in any case; the Handler is created here on
            // the UI thread, so that task runs there too.
            ReaderHelper.startSyncSelected(getActivity(), null, false);

            // worst case to stop the loading
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListSwipeLayout.setRefreshing(false);
                    mEmptySwipeLayout.setRefreshing(false);
                }
            }, ReaderConst.SWIPE_LAYOUT_TIMEOUT);
        }
    }

    /**
     * Resets scroll tracking for a new listing: no pending position, marking counts from position
     * 0 again, and the adapter recomputes its network rule and resets its holder counter. While
     * attached, it also pushes locally recorded reads with syncLocalReadsTask.
     */
    public void initFragment(boolean toTop) {
        mScrollToTop = toTop;
        mOnUserScroll = false;
        mLastFirstPosition = 0;
        mCurrPosition = -1;
        if (mAdapter != null) {
            mAdapter.init();
        }
        if (getActivity() != null) {
            mReaderManager.syncLocalReadsTask();
        }
    }

    public void initRecyclerView() {
        Context c = getActivity().getApplicationContext();

        // Starts with no cursor; onLoadFinished swaps one in.
        mAdapter = new ItemsAdapter(c, null);
        // Whenever the adapter reports a full change, the empty view replaces the list if there
        // are zero items. The count comes from ItemsAdapter, so the footer is not included.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                int count = mAdapter.getItemCount();
                mEmptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
                mRecyclerView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            }
        });

        // The footer row is SWIPE_ACTION_DISTANCE pixels tall and never gets a tag. That missing
        // tag is how the scroll listener and pageDown tell it apart from item rows, whose roots
        // carry their holder.
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.item_list_footer, null);
        LinearLayout.LayoutParams hlayoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, SWIPE_ACTION_DISTANCE);
        footer.setLayoutParams(hlayoutParam);
        // A click on the footer reaches onClick, which dispatches on the view id.
        footer.setOnClickListener(this);

        // The wrapper adds no headers, only the footer after the last item, so layout-manager
        // positions equal item positions up to the footer.
        mHeaderAdapter = new HeaderViewRecyclerAdapter(mAdapter);
        mHeaderAdapter.addFooterView(footer);
        mRecyclerView.setAdapter(mHeaderAdapter);
    }

    /**
     * Calls initFragment(false) so marking starts again from position 0, then adds or removes the
     * touch listener that arms it.
     */
    public void setMarkReadOnScroll(boolean enabled) {
        mMarkReadOnScroll = enabled;
        initFragment(false);
        initTouchListener(enabled);
    }

    /**
     * Without the listener mOnUserScroll never becomes true, so the scroll listener never marks
     * anything.
     */
    public void initTouchListener(boolean set) {
        if (set) {
            mRecyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false leaves the event to RecyclerView, so scrolling still works.
                    mOnUserScroll = true;
                    return false;
                }
            });
        } else {
            mRecyclerView.setOnTouchListener(null);
        }
    }

    public void initScrollListener() {
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                // Only scrolls that began with a touch count. Programmatic ones from
                // scrollToPosition leave the flag false.
                if (mMarkReadOnScroll && mOnUserScroll) {
                    int firstPosition = LayoutManagerHelper.getFirstVisiblePosition(mLayoutManager);

                    if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                        mOnUserScroll = false;

                        // Only forward progress marks rows. After scrolling back up,
                        // mLastFirstPosition keeps its earlier value, so a later forward scroll
                        // still counts from that older mark.
                        if (mLastFirstPosition <= firstPosition) {
                            // Rows above the new first position were scrolled past. Moving from 0
                            // to 12 gives num 12, covering positions 0 to 11.
                            int num = firstPosition - mLastFirstPosition;

                            View lastView = view.getChildAt(view.getChildCount() - 1);
                            if (lastView != null) { // sanity check
                                View footerView = null;
                                // A last child without a tag is the footer, so the last item row
                                // sits footer-count children before it.
                                if (lastView.getTag() == null) {
                                    footerView = lastView; // footer view
                                    lastView = view.getChildAt(
                                            view.getChildCount() - 1 - mHeaderAdapter.getFooterCount());
                                }

                                long lastViewId = ((ItemViewHolder) lastView.getTag()).itemId;
                                long lastId = mAdapter.getItemId(mAdapter.getCount() - 1);
                                // At the real end of the list, when the last item is shown and the
                                // footer is fully inside the view, the rows still on screen are
                                // counted too. Example: first 12 and last visible 20 with one
                                // footer give lastPosition 19, so num becomes 12 + 8 = 20.
                                if (lastViewId == lastId &&
                                        footerView != null &&
                                        footerView.getBottom() <= view.getMeasuredHeight()) {
                                    int lastPosition = LayoutManagerHelper.getLastVisiblePosition(mLayoutManager)
                                            - mHeaderAdapter.getFooterCount();
                                    num += lastPosition - firstPosition + 1;
                                }

                                // markAsRead(int, int) skips rows that are already read or kept
                                // unread, so counting them here does no harm.
                                if (num > 0) {
                                    markAsRead(mLastFirstPosition, num);
                                }
                            }

                            // Set only on forward progress, after any marking.
                            mLastFirstPosition = firstPosition;
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Requests the next page once the screen reaches the second-to-last item or
                // beyond. With first 40, 10 children and 50 items, 50 >= 49 fires. The child count
                // can include the footer.
                int firstVisibleItem = LayoutManagerHelper.getFirstVisiblePosition(mLayoutManager);
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = mAdapter.getItemCount();

                int lastInScreen = firstVisibleItem + visibleItemCount;
                if (lastInScreen >= totalItemCount - 1) {
                    // Because keepOnAppending is cleared before the load, the many scroll
                    // callbacks during one load request only one page. onLoadFinished sets it
                    // again only when a full page came back.
                    if (!mAdapter.keepOnAppending.get()) {
                        // will call refresh after append finished or no more data
                        return;
                    }

                    // nextPage changes the shared filter that onCreateLoader reads, so the restart
                    // below queries with the advanced page.
                    ReaderHelper.itemFilter.nextPage();
                    mAdapter.stopAppending();
                    refresh();
                }
            }
        });
    }

    public void refresh() {
        refresh(false);
    }

    /**
     * An unforced refresh while paused only sets mDataChanged. Either way, this overload clears
     * mUiChanged.
     */
    public void refresh(boolean force) {
        refresh(force, false);
    }

    public void refresh(boolean force, boolean uiChanged) {
        if (getActivity() == null)
            return;

        if (mIsInFront || force) {
            // LOADER_ITEM_LIST is the only loader here. Restarting it runs onCreateLoader again, so
            // the current ReaderHelper.itemFilter is read.
            getLoaderManager().restartLoader(ReaderConst.LOADER_ITEM_LIST, null, this);

        } else {
            // onResume will load item cursor
            mDataChanged = true;
        }

        // Set after the restart call and kept until the next refresh, so every bind until then
        // redoes its full bind.
        mUiChanged = uiChanged;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Returns null when detached. Otherwise the loader is built from the filter as it is at
        // this moment, so filter changes take effect only through restartLoader.
        if (getActivity() == null) return null;
        return mReaderManager.getItemLoader(ReaderHelper.itemFilter);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor csr) {
        // A null cursor is ignored, and the previous rows stay in place.
        if (getActivity() == null || csr == null) return;

        // Clears the flag that onResume would otherwise use to reload again.
        mDataChanged = false;

        int count = csr.getCount();

        if (mIsHoneyCombTablet) {
            // check if data changed
            csr.moveToFirst();
            // moveToFirst above places the cursor so the first row's _id can be read; with no
            // rows, 0 stands for the id. A different first id or count, such as a new item at the
            // top, sets ReaderVar.dataSetChanged.
            long firstId = (count == 0 ? 0 : csr.getLong(csr.getColumnIndex("_id")));
            if (firstId != mSavedFirstId || count != mSavedCount) {
                ReaderVar.dataSetChanged = true;
            }
            mSavedFirstId = firstId;
            mSavedCount = count;
        }

        // if there are more pages when total row is greater than page size
        if (count > 0 && count >= (ReaderHelper.itemFilter.page + 1) * ReaderManager.PAGE_SIZE) {
            // Example with a page size of 20 on page 1: 40 rows keep appending on, while 35 rows
            // mean the last page has arrived and appending stops.
            mAdapter.restartAppending();
        } else {
            mAdapter.stopAppending();
        }

        // Swapping the cursor rebinds the rows, and the empty-view observer reacts to the new
        // count.
        mAdapter.swapCursor(csr);

        // The loading bar is hidden after every load. The empty message uses the unread wording
        // when the filter shows only unread items.
        mLoadingBar.setVisibility(View.GONE);
        if (count == 0) {
            if (ReaderHelper.itemFilter.unread) {
                mEmptyMessage.setText(getText(R.string.msg_no_item_unread));
            } else {
                mEmptyMessage.setText(getText(R.string.msg_no_item));
            }
        }

        // Scrolling to the top wins over a stored position, and each request is used only once.
        if (mScrollToTop) {
            LayoutManagerHelper.scrollToPosition(mLayoutManager, 0);
            mScrollToTop = false;

        } else if (mCurrPosition > -1) {
            LayoutManagerHelper.scrollToPosition(mLayoutManager, mCurrPosition);
            mCurrPosition = -1;
        }
    }

    /**
     * Releases the adapter's hold on the cursor the loader is about to close.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Menu ids map to the cases in the listener below. MENU_KEEP_UNREAD and MENU_STARRED each
     * serve both labels of a toggle, while save and unsave use separate ids (MENU_SAVE/MENU_UNSAVE
     * and MENU_SAVE_UNTIL/MENU_UNSAVE_UNTIL).
     */
    private void createContextMenu(View v) {
        // Does nothing when detached, when the holder has never been bound (itemId 0), or when the
        // item can no longer be loaded.
        if (getActivity() == null) return;
        Context c = getActivity().getApplicationContext();

        // The view tag is the holder each holder constructor sets on its root view.
        ItemViewHolder holder = (ItemViewHolder) v.getTag();
        final long itemId = holder.itemId;

        if (itemId == 0) {
            return;
        }

        // Loads a fresh Item so the menu reflects the stored flags rather than the row's last
        // bind.
        final Item item = mReaderManager.getItemById(itemId, true);
        if (item == null) {
            return;
        }

        BottomSheet.Builder builder = new BottomSheet.Builder(getActivity());
        builder.title(item.title);

        // Each flag offers its opposite action; for example, a read item offers "mark unread".
        if (item.read) {
            builder.sheet(ReaderConst.MENU_MARK_UNREAD, getText(R.string.menu_mark_unread));
        } else {
            builder.sheet(ReaderConst.MENU_MARK_READ, getText(R.string.menu_mark_read));
        }

        // Delete is listed only when the preference allows deleting items.
        if (Prefs.isReaderDeletableItem(c)) {
            builder.sheet(ReaderConst.MENU_DELETE, getText(R.string.txt_delete));
        }

        builder.sheet(ReaderConst.MENU_MARK_UNTIL, getText(R.string.menu_mark_read_until));

        if (item.keep_unread) {
            builder.sheet(ReaderConst.MENU_KEEP_UNREAD, getText(R.string.menu_remove_keep_unread));
        } else {
            builder.sheet(ReaderConst.MENU_KEEP_UNREAD, getText(R.string.menu_keep_unread));
        }

        builder.sheet(ReaderConst.MENU_SHARE, getText(R.string.txt_share));

        if (item.cached) {
            builder.sheet(ReaderConst.MENU_UNSAVE, getText(R.string.menu_unsave_page));
        } else {
            builder.sheet(ReaderConst.MENU_SAVE, getText(R.string.menu_save_page));
        }

        // The range option depends on the current filter, not on the item: a cached-only listing
        // offers unsaving up to this row, any other listing offers saving.
        if (ReaderHelper.itemFilter.cached) {
            builder.sheet(ReaderConst.MENU_UNSAVE_UNTIL, getText(R.string.menu_unsave_pages_until));
        } else {
            builder.sheet(ReaderConst.MENU_SAVE_UNTIL, getText(R.string.menu_save_pages_until));
        }

        if (item.hasMedia()) {
            builder.sheet(ReaderConst.MENU_PODCAST, getText(R.string.download_podcast));
        }

        if (item.starred) {
            builder.sheet(ReaderConst.MENU_STARRED, getText(R.string.menu_remove_star));
        } else {
            builder.sheet(ReaderConst.MENU_STARRED, getText(R.string.menu_add_star));
        }

        builder.sheet(ReaderConst.MENU_TAG, getText(R.string.menu_tag));

        // The chosen id selects the case below. MENU_UNSAVE reloads at once because unsavePage
        // finishes synchronously; the save and range cases do not reload here.
        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case ReaderConst.MENU_MARK_READ:
                        // Sends the item id together with its subscription id.
                        markAsRead(new long[]{itemId}, null, new long[]{item.subId});
                        break;

                    case ReaderConst.MENU_MARK_UNREAD:
                        markAsRead(null, new long[]{itemId}, new long[]{item.subId});
                        break;

                    case ReaderConst.MENU_MARK_UNTIL:
                        // Runs as an AsyncTask that reloads the list when it is done.
                        markReadUntil(itemId);
                        break;

                    case ReaderConst.MENU_STARRED:
                        toggleItemStar(item);
                        break;

                    case ReaderConst.MENU_SHARE:
                        ReaderHelper.sendTo(getActivity(), item, true);
                        break;

                    case ReaderConst.MENU_KEEP_UNREAD:
                        toggleKeepUnread(item);
                        break;

                    case ReaderConst.MENU_SAVE:
                        ReaderHelper.savePage(c, ReaderVar.getComponentName(c), String.valueOf(itemId));
                        break;

                    case ReaderConst.MENU_UNSAVE:
                        unsavePage(itemId);
                        refresh(false);
                        break;

                    case ReaderConst.MENU_SAVE_UNTIL:
                        savePageUntil(itemId);
                        break;

                    case ReaderConst.MENU_UNSAVE_UNTIL:
                        unsavePageUntil(itemId);
                        break;

                    case ReaderConst.MENU_PODCAST:
                        ReaderHelper.showPodcastDialog(getActivity(), itemId);
                        break;

                    case ReaderConst.MENU_TAG:
                        EditTagFragment.show(getFragmentManager(), itemId);
                        break;

                    case ReaderConst.MENU_DELETE:
                        // Deletion is keyed by the item's uid, not its row id.
                        mReaderManager.deleteItem(item.uid);
                        break;
                }
            }
        }).show();
    }

    /**
     * Clears keep-unread by passing the same one-element array as both the read and the unread
     * list, the same call doQuickAction makes for a selected keep-unread button. Otherwise it sets
     * the flag through keepUnread. subIds stays null unless the item has a subscription id above
     * 0.
     */
    private void toggleKeepUnread(Item item) {
        if (item == null) {
            return;
        }

        long[] readIds = null;
        long[] keepUnreadIds = null;
        long[] subIds = null;

        keepUnreadIds = readIds = new long[]{item.id};

        if (item.subId > 0) {
            subIds = new long[]{item.subId};
        }

        if (item.keep_unread) {
            markAsRead(readIds, keepUnreadIds, subIds);
        } else {
            keepUnread(keepUnreadIds, subIds);
        }
    }

    /**
     * The fourth argument of markAsReadTask is the temp flag, as the four-argument markAsRead
     * shows. keepUnread sets it and the fifth to true, while the three-argument markAsRead passes
     * false twice.
     */
    public void keepUnread(long[] keepUnreadIds, long[] subIds) {
        mReaderManager.markAsReadTask(null, keepUnreadIds, subIds, true, true);
    }

    public void markAsRead(long[] readIds, long[] unreadIds, long[] subIds) {
        mReaderManager.markAsReadTask(readIds, unreadIds, subIds, false, false);
    }

    /**
     * Temp marking comes from scrolling and from paging with the volume key.
     */
    public void markAsRead(long[] readIds, long[] unreadIds, long[] subIds, boolean temp) {
        mReaderManager.markAsReadTask(readIds, unreadIds, subIds, temp, false);
    }

    /**
     * Marks num rows starting at start as read, skipping rows already read or kept unread and any
     * position for which getItem returns null. The set removes duplicate subscription ids: three
     * unread rows of one feed give three item ids and one sub id. Nothing is sent when no row
     * qualifies.
     */
    private void markAsRead(int start, int num) {
        List<Long> ids = new ArrayList<Long>();
        Set<Long> subIds = new HashSet<Long>();

        for (int i = 0; i < num; i++) {
            Cursor csr = mAdapter.getItem(start + i);
            if (csr == null)
                continue;

            int idColumnIndex = csr.getColumnIndex("_id");
            int readColumnIndex = csr.getColumnIndex("read");
            int keepUnreadColumnIndex = csr.getColumnIndex("keep_unread");
            int subIdColumnIndex = csr.getColumnIndex("sub_id");
            if (csr.getInt(readColumnIndex) == 0 && csr.getInt(keepUnreadColumnIndex) == 0) {
                ids.add(csr.getLong(idColumnIndex));
                subIds.add(csr.getLong(subIdColumnIndex));
            }
        }

        if (ids.size() > 0) {
            markAsRead(Utils.convertLongs(ids), null, Utils.convertLongs(subIds), true);
        }
    }

    /**
     * Sends the id as unread for a read item and as read otherwise. One array serves both names
     * because only one of them is passed.
     */
    private void toggleItemRead(Item item) {
        if (item == null)
            return;

        long[] readIds = null;
        long[] unreadIds = null;
        long[] subIds = null;

        readIds = unreadIds = new long[]{item.id};

        if (item.subId > 0) {
            subIds = new long[]{item.subId};
        }

        if (item.read) {
            markAsRead(null, unreadIds, subIds);
        } else {
            markAsRead(readIds, null, subIds);
        }
    }

    /**
     * Does nothing when detached or given no item.
     */
    private void toggleItemStar(Item item) {
        if (getActivity() == null || item == null)
            return;
        Context c = getActivity().getApplicationContext();

        if (item.starred) {
            mReaderManager.editItemStar(item, false);
        } else {
            mReaderManager.editItemStar(item, true);
        }

        // save page on star
        if (!item.starred && !item.cached && ReaderVar.getReaderOptions(c).savePageOnStar) {
            // Saving needs all three conditions: item.starred false, item.cached false and the
            // savePageOnStar option set. The id goes to savePage as a string, the same form
            // savePageUntil builds.
            ReaderHelper.savePage(getActivity(), ReaderVar.getComponentName(c), String.valueOf(item.id));
        }
    }

    /**
     * Unsaving deletes the cached files synchronously; saving passes the single id as a string to
     * ReaderHelper.savePage.
     */
    private void toggleItemSave(Item item) {
        if (item == null || getActivity() == null) {
            return;
        }
        Context c = getActivity().getApplicationContext();
        if (item.cached) {
            unsavePage(item);

        } else {
            ReaderHelper.savePage(getActivity(), ReaderVar.getComponentName(c), String.valueOf(item.id));
        }
    }

    /**
     * Stores the choice in the in-memory options as well as in preferences, because
     * onCreateViewHolder reads the options to pick the row layout.
     */
    public void toggleListView(int view) {
        if (getActivity() == null) return;
        Context c = getActivity().getApplicationContext();

        ReaderVar.getReaderOptions(c).itemListView = view;
        Prefs.setItemListView(c, view);

        // Holders from the pool were built for the previous option. onCreateViewHolder picks the
        // layout from the option, not from a view type, so the pool is dropped to keep old holders
        // from being reused.
        initLayoutManager(view);

        // don't use pool when toggling
        mRecyclerView.setRecycledViewPool(null);
    }

    private void initLayoutManager(int view) {
        if (getActivity() == null) return;
        Context c = getActivity().getApplicationContext();

        if (view == ReaderConst.LIST_VIEW_GRID) {
            // Pixel width of one grid cell, taken from a dimension resource.
            final int spanSize = c.getResources().getDimensionPixelSize(R.dimen.item_grid_span_size);
            mLayoutManager = new GridLayoutManager(getActivity(), GRID_MAX_SPAN);
            ((GridLayoutManager) mLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    // Number of cells that fit the measured width, at least 1. A 1080 px list with
                    // 360 px cells gives 3, so each item spans 6 / 3 = 2. Four or five fitting
                    // cells both give span 1, which means 6 columns. While the width is still 0,
                    // each item spans all 6.
                    int maxSpan = mRecyclerView.getMeasuredWidth() / spanSize;
                    return GRID_MAX_SPAN / Math.max(maxSpan, 1);
                }
            });

        } else if (view == ReaderConst.LIST_VIEW_CARD) {
            int spanCount = c.getResources().getInteger(R.integer.item_card_span_count);
            // Cards use a vertical staggered grid whose column count comes from an integer
            // resource.
            mLayoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);

        } else {
            mLayoutManager = new LinearLayoutManager(getActivity());
        }

        // Setting a new manager makes the list lay out again with the new arrangement.
        mRecyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Only the card layout reacts: singleCard forces one column, and otherwise the resource column
     * count is restored. Grid and list managers are left as they are.
     */
    public void onConfigurationChanged(boolean singleCard) {
        if (getActivity() == null) return;

        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            Context c = getActivity().getApplicationContext();
            int spanCount = singleCard ? 1 : c.getResources().getInteger(R.integer.item_card_span_count);
            ((StaggeredGridLayoutManager) mLayoutManager).setSpanCount(spanCount);
        }
    }

    /**
     * Volume up scrolls back a page in both scroll modes without marking anything. Volume down
     * pages forward and marks the visible rows only in the mark-read mode. Returning true consumes
     * the key.
     */
    public boolean onKeyUp(int keyCode) {
        if (getActivity() == null) return false;
        Context c = getActivity().getApplicationContext();

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            switch (ReaderVar.getReaderOptions(c).itemListVolumeKey) {
                case ReaderConst.PREF_ITEM_LIST_VOLUME_SCROLL:
                case ReaderConst.PREF_ITEM_LIST_VOLUME_SCROLL_MARK_READ:
                    pageUp();
                    return true;
            }

        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            switch (ReaderVar.getReaderOptions(c).itemListVolumeKey) {
                case ReaderConst.PREF_ITEM_LIST_VOLUME_SCROLL:
                    pageDown(false);
                    return true;

                case ReaderConst.PREF_ITEM_LIST_VOLUME_SCROLL_MARK_READ:
                    pageDown(true);
                    return true;
            }
        }

        return false;
    }

    /**
     * Consumes the down event of both volume keys whenever a volume option above 0 is set, so the
     * platform does not change the volume. The action itself runs in onKeyUp.
     */
    public boolean onKeyDown(int keyCode) {
        if (getActivity() == null) return false;
        Context c = getActivity().getApplicationContext();

        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                && ReaderVar.getReaderOptions(c).itemListVolumeKey > 0) {
            return true;
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void pageUp() {
        int firstPos = LayoutManagerHelper.getFirstVisiblePosition(mLayoutManager);
        int lastPos = LayoutManagerHelper.getLastVisiblePosition(mLayoutManager);
        int selection = firstPos - (lastPos - firstPos);
        mRecyclerView.smoothScrollToPosition(selection >= 0 ? selection : 0);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void pageDown(boolean markAsRead) {
        int lastPos = LayoutManagerHelper.getLastVisiblePosition(mLayoutManager);

        if (markAsRead) {
            int firstPos = LayoutManagerHelper.getFirstVisiblePosition(mLayoutManager);
            // num counts rows from firstPos up to lastPos - 1. When the last visible row is at or
            // past the final item, as with the footer, it covers firstPos through the final item
            // instead. Example: 30 items, first 25 and last 30 (the footer) give num = 30 - 25 =
            // 5, positions 25 to 29.
            int num = lastPos - firstPos;
            if (lastPos + 1 >= mAdapter.getCount()) {
                // the footer may be the last visible row: count up to the final item only
                num = mAdapter.getCount() - firstPos;
            }

            markAsRead(firstPos, num);
        }

        // Scrolling by this child's top Y brings it to the top of the list, which pages forward by
        // one screen.
        View lastView = mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1);

        if (mAdapter.getCount() > 0 && lastView != null) {
            // smooth scroll to bottom
            int dY = (int) lastView.getY();
            mRecyclerView.smoothScrollBy(0, dY);

            View footerView = null;
            // As in the scroll listener, a last child without a tag is the footer, so the last
            // item row sits before it.
            if (lastView.getTag() == null) {
                footerView = lastView; // footer view
                lastView = mRecyclerView.getChildAt(
                        mRecyclerView.getChildCount() - 1 - mHeaderAdapter.getFooterCount());
            }

            long lastViewId = ((ItemViewHolder) lastView.getTag()).itemId;
            long lastId = mAdapter.getItemId(mAdapter.getCount() - 1);
            // At the real end, with the last item shown and the footer fully visible, volume down
            // opens the home menu instead of scrolling further. An empty list opens it at once.
            if (lastViewId == lastId &&
                    footerView != null &&
                    footerView.getBottom() <= mRecyclerView.getMeasuredHeight()) {
                HomeActivity.openMenu(getActivity());
            }

        } else {
            HomeActivity.openMenu(getActivity());
        }
    }

    /**
     * The label shows what a swipe would do now, the opposite of the current flag. Any other
     * action value, including none, gives null.
     */
    public String getSwipeActionText(Item item, int action) {
        String text = null;
        switch (action) {
            case ReaderConst.PREF_ACTION_READ:
                text = getString(item.read ? R.string.menu_mark_unread : R.string.menu_mark_read);
                break;
            case ReaderConst.PREF_ACTION_KEEP_UNREAD:
                text = getString(item.keep_unread ? R.string.menu_remove_keep_unread : R.string.menu_keep_unread);
                break;
            case ReaderConst.PREF_ACTION_STAR:
                text = getString(item.starred ? R.string.menu_remove_star : R.string.menu_add_star);
                break;
            case ReaderConst.PREF_ACTION_SAVE:
                text = getString(item.cached ? R.string.menu_unsave_page : R.string.menu_save_page);
            default:
                break;
        }

        return text;
    }

    /**
     * Supports only the read, keep-unread, star and save toggles; other action values do nothing.
     */
    public void doSwipeAction(Item item, int action) {
        if (getActivity() == null || item == null || action == ReaderConst.PREF_ACTION_NONE)
            return;

        switch (action) {
            case ReaderConst.PREF_ACTION_READ:
                toggleItemRead(item);
                break;

            case ReaderConst.PREF_ACTION_KEEP_UNREAD:
                toggleKeepUnread(item);
                break;

            case ReaderConst.PREF_ACTION_STAR:
                toggleItemStar(item);
                break;

            case ReaderConst.PREF_ACTION_SAVE:
                toggleItemSave(item);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (getActivity() == null) return;
        Context c = getActivity().getApplicationContext();

        switch (v.getId()) {
            case R.id.left_action:
            case R.id.right_action:
                ReaderOptions options = ReaderVar.getReaderOptions(c);
                // Quick-action buttons carry the item id as a Long tag set during bind, and the
                // button's side chooses the left or right option.
                long id = (Long) v.getTag();
                doQuickAction(id,
                        (v.getId() == R.id.left_action ? options.itemListLeftAction : options.itemListRightAction),
                        v);
                break;

            case R.id.footer:
                // The footer marks all items read through whichever of the two home activities
                // hosts the fragment; any other host does nothing.
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).markAllRead();

                } else if (getActivity() instanceof HomeTabletActivity) {
                    ((HomeTabletActivity) getActivity()).markAllRead();
                }

                break;
        }
    }

    public void doQuickAction(long itemId, int action, View v) {
        if (getActivity() == null) return;

        // Loads the item fresh by id and does nothing if it is gone.
        final Item item = mReaderManager.getItemById(itemId, true);

        if (item == null) {
            return;
        }

        switch (action) {
            case ReaderConst.PREF_ACTION_STAR:
                toggleItemStar(item);
                // The selected state is flipped right away, so the button matches the action until
                // the next bind sets it from the item again.
                v.setSelected(!v.isSelected());
                break;

            case ReaderConst.PREF_ACTION_READ:
                // initQuickActionImage sets the button's selected state from item.read, so
                // selected means read and this click marks the item unread.
                if (v.isSelected()) {
                    markAsRead(null, new long[]{item.id}, new long[]{item.subId});
                } else {
                    markAsRead(new long[]{item.id}, null, new long[]{item.subId});
                }
                v.setSelected(!v.isSelected());
                break;

            case ReaderConst.PREF_ACTION_KEEP_UNREAD:
                if (v.isSelected()) {
                    // Selected means kept unread. Clearing it passes the id as both read and
                    // unread, as toggleKeepUnread does.
                    markAsRead(new long[]{item.id}, new long[]{item.id}, new long[]{item.subId});
                } else {
                    keepUnread(new long[]{item.id}, new long[]{item.subId});
                }

                v.setSelected(!v.isSelected());
                break;

            case ReaderConst.PREF_ACTION_OPEN_IN_BROWSER:
                // Marks the item read after opening its link, but only if it was unread.
                ActivityUtils.openInBrowser(getActivity(), item.link);
                if (!item.read) {
                    markAsRead(new long[]{item.id}, null, new long[]{item.subId});
                }
                break;

            case ReaderConst.PREF_ACTION_SAVE:
                toggleItemSave(item);
                break;

            case ReaderConst.PREF_ACTION_SHARE:
                ReaderHelper.sendTo(getActivity(), item, true);
                break;

            case ReaderConst.PREF_ACTION_FACEBOOK:
                ReaderUtils.sendToFacebook(getActivity(), item.title, item.link);
                break;

            case ReaderConst.PREF_ACTION_TWITTER: {
                // Posts the title and link joined by " - ".
                final String text = item.title + " - " + item.link;
                ActivityUtils.sendToTwitter(getActivity(), text);
            }
            break;

            case ReaderConst.PREF_ACTION_GOOGLE_PLUS: {
                final String text = item.title + " - " + item.link;
                ActivityUtils.sendToGooglePlus(getActivity(), text);
            }
            break;

            case ReaderConst.PREF_ACTION_READABILITY:
                // This dialog and the next two report back through onFinished. Each shows any
                // error message as a toast, and on status 401 removes the stored credentials for
                // that service.
                ReadabilityDialog.share(getFragmentManager(), item.link, "YOUR_READABILITY_USERNAME",
                        "YOUR_READABILITY_TOKEN", new ReadabilityDialog.OnFinishedListener() {
                            @Override
                            public void onFinished(int status, String errorMessage) {
                                // The callback can arrive after the fragment has detached.
                                if (getActivity() == null)
                                    return;
                                Context c = getActivity().getApplicationContext();
                                if (errorMessage != null) {
                                    AndroidUtils.showToast(c, errorMessage);
                                }

                                // unauthorized
                                if (status == 401) {
                                    // Status 401 is HTTP Unauthorized.
                                    Prefs.removeReadabilityTokens(c);
                                }
                            }
                        });
                break;

            case ReaderConst.PREF_ACTION_POCKET:
                PocketDialog.share(getFragmentManager(), "YOUR_POCKET_CONSUMER_KEY", item.title,
                        item.link, "News+", new PocketDialog.OnFinishedListener() {
                            @Override
                            public void onFinished(int status, String errorMessage) {
                                if (getActivity() == null)
                                    return;
                                Context c = getActivity().getApplicationContext();
                                if (errorMessage != null) {
                                    AndroidUtils.showToast(c, errorMessage);
                                }

                                // unauthorized
                                if (status == 401) {
                                    Prefs.removePocketDataV2(c);
                                }
                            }
                        });
                break;

            case ReaderConst.PREF_ACTION_INSTAPAPER:
                InstapaperDialog.share(getFragmentManager(), item.title, item.link, "News+", new InstapaperDialog.OnFinishedListener() {
                    @Override
                    public void onFinished(int status, String errorMessage) {
                        if (getActivity() == null)
                            return;
                        Context c = getActivity().getApplicationContext();
                        if (errorMessage != null) {
                            AndroidUtils.showToast(c, errorMessage);
                        }

                        // unauthorized
                        if (status == 401) {
                            Prefs.removeInstapaperData(c);
                        }
                    }
                });
                break;

            case ReaderConst.PREF_ACTION_TTS:
                // tts chooses the text source from the speech preference.
                tts(item);
                break;

        }
    }

    /**
     * Only read, keep-unread and star set the selected state, which doQuickAction later reads; the
     * other actions only choose an icon. The dark theme chooses the dark drawable in every case.
     */
    public void initQuickActionImage(Item item, int action, ImageView v) {
        switch (action) {
            case ReaderConst.PREF_ACTION_READ:
                v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_read_selector_dark
                        : R.drawable.ic_qa_read_selector);
                v.setSelected(item.read);
                break;

            case ReaderConst.PREF_ACTION_KEEP_UNREAD:
                v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_keep_unread_selector_dark
                        : R.drawable.ic_qa_keep_unread_selector);
                v.setSelected(item.keep_unread);
                break;

            case ReaderConst.PREF_ACTION_STAR:
                v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_star_selector_dark
                        : R.drawable.ic_qa_star_selector);
                v.setSelected(item.starred);
                break;

            case ReaderConst.PREF_ACTION_SAVE:
                v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_save_dark
                        : R.drawable.ic_qa_save_light);
                break;

            case ReaderConst.PREF_ACTION_SHARE:
                v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_share_dark
                        : R.drawable.ic_qa_share_light);
                break;

            case ReaderConst.PREF_ACTION_OPEN_IN_BROWSER:
                v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_web_dark
                        : R.drawable.ic_qa_web_light);
                break;

            case ReaderConst.PREF_ACTION_FACEBOOK:
                v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_facebook_dark
                        : R.drawable.ic_qa_facebook_light);
                break;

            case ReaderConst.PREF_ACTION_TWITTER:
                v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_twitter_dark
                        : R.drawable.ic_qa_twitter_light);
                break;

            case ReaderConst.PREF_ACTION_GOOGLE_PLUS:
                v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_googleplus_dark
                        : R.drawable.ic_qa_googleplus_light);
                break;

            case ReaderConst.PREF_ACTION_READABILITY:
                v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_readability_dark
                        : R.drawable.ic_qa_readability_light);
                break;

            case ReaderConst.PREF_ACTION_POCKET:
                v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_pocket_dark
                        : R.drawable.ic_qa_pocket_light);
                break;

            case ReaderConst.PREF_ACTION_INSTAPAPER:
                v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_instapaper_dark
                        : R.drawable.ic_qa_instapaper_light);
                break;

            case ReaderConst.PREF_ACTION_TTS:
                v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_speaker_dark
                        : R.drawable.ic_qa_speaker_light);
                break;
        }
    }

    public void tts(Item item) {
        if (getActivity() == null) return;
        Context c = getActivity().getApplicationContext();

        String url = null; // full text inputs
        if (Prefs.getTTS(c) == ReaderConst.PREF_TTS_FULL_CONTENT) {
            if (item.cached && item.cachedFormat >= 3) {
                url = "cache://"; // full text from cache directory
            } else {
                url = item.link; // full text from url
            }
        }

        ReaderHelper.showTTSDialog(getActivity(), Prefs.getReaderComponentName(c), item.id, url, item.title);
    }

    /**
     * Runs on AsyncTask.execute, while the save and unsave ranges use executeParallel.
     */
    public void markReadUntil(long until) {
        new MarkReadUntilTask().execute(until);
    }

    /**
     * On a background thread, marks every unread, not kept-unread row from the top down to the row
     * whose id is until, including that row, using the adapter's current cursor. onPostExecute
     * then reloads the list.
     */
    private class MarkReadUntilTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... p) {
            Cursor csr = mAdapter.getCursor();

            try {
                // The filter's readingTime becomes -1 before marking, and the reload in
                // onPostExecute builds its query from this filter.
                ReaderHelper.itemFilter.readingTime = -1;

                // In an unread-only listing, the reload is asked to scroll to the top.
                if (ReaderHelper.itemFilter.unread) {
                    mScrollToTop = true;
                }

                long until = p[0];

                int num = 0;
                List<Long> ids = new ArrayList<Long>();
                Set<Long> subIds = new HashSet<Long>();

                if (csr.moveToFirst()) {

                    int idColumnIndex = csr.getColumnIndex("_id");
                    int readColumnIndex = csr.getColumnIndex("read");
                    int keepUnreadColumnIndex = csr.getColumnIndex("keep_unread");
                    int subIdColumnIndex = csr.getColumnIndex("sub_id");
                    long id = 0;
                    do {
                        // The row with id until is handled before the loop stops: ids 5, 9, 12
                        // with until 9 visit 5 and 9. An id that is not in the cursor walks every
                        // row.
                        id = csr.getLong(idColumnIndex);

                        if (csr.getInt(readColumnIndex) == 0 && csr.getInt(keepUnreadColumnIndex) == 0) {
                            ids.add(id);
                            subIds.add(csr.getLong(subIdColumnIndex));
                            num++;
                        }
                    } while (csr.moveToNext() && id != until);
                }

                if (ids.size() > 0) {
                    try {
                        // Marks with temp true and keep-unread false. A failure here is swallowed,
                        // so the unread-count update below still runs.
                        mReaderManager.markAsRead(Utils.convertLongs(ids), null, Utils.convertLongs(subIds), true, false);
                    } catch (Exception e) {
                    }
                }

                // num counts only the rows that were actually marked.
                ReaderHelper.itemFilter.refreshUnreadCount(num);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() != null) {
                // Reloads the list only while attached.
                refresh(false);
            }
        }
    }

    public void savePageUntil(long until) {
        AsyncTaskExecutionHelper.executeParallel(new SavePageUntilTask(), until);
    }

    /**
     * Joins the ids of all rows from the top through until with "&", whether cached or not: ids 5,
     * 9, 12 with until 9 give "5&9". An empty cursor or any exception gives null, and then nothing
     * is saved.
     */
    private class SavePageUntilTask extends AsyncTask<Long, Void, String> {
        @Override
        protected String doInBackground(Long... p) {
            if (getActivity() == null)
                return null;

            Cursor csr = mAdapter.getCursor();
            try {
                long until = p[0];
                StringBuilder ids = null;

                if (csr.moveToFirst()) {
                    int idColumnIndex = csr.getColumnIndex("_id");
                    long id = 0;
                    do {
                        id = csr.getLong(idColumnIndex);

                        if (ids == null) {
                            ids = new StringBuilder(String.valueOf(id));
                        } else {
                            ids.append("&").append(id);
                        }
                    } while (csr.moveToNext() && id != until);
                }

                if (ids == null) {
                    return null;
                }

                return ids.toString();

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute hands the joined ids to ReaderHelper.savePage on the UI thread.
            if (result == null || result.length() == 0 || getActivity() == null)
                return;

            Context c = getActivity().getApplicationContext();
            ReaderHelper.savePage(getActivity(), ReaderVar.getComponentName(c), result);
        }
    }

    /**
     * Looks the item up and hands it to the overload below, which ignores a null or uncached item.
     */
    private void unsavePage(long itemId) {
        Item item = mReaderManager.getItemById(itemId, false);
        unsavePage(item);
    }

    private void unsavePage(Item item) {
        if (getActivity() == null)
            return;
        if (item == null || !item.cached)
            return;
        Context c = getActivity().getApplicationContext();

        try {
            String cacheRoot = Prefs.getOfflineCacheLocation(c);
            // Deletes the item's cache directory, located from the cache root, the package name
            // and the item uid, and then clears the cache flag. An exception shows its message as
            // a toast; if it happens before editItemCache, the flag stays set.
            File itemDir = new File(ReaderHelper.getCachePath(cacheRoot, mReaderManager.getPackageName(), item.uid));
            if (itemDir.exists()) {
                IOUtilities.deleteDirectory(itemDir);
            }

            mReaderManager.editItemCache(item.id, 0);

        } catch (Exception e) {
            AndroidUtils.showToast(getActivity(), e.getLocalizedMessage());
        }
    }

    public void unsavePageUntil(long until) {
        AsyncTaskExecutionHelper.executeParallel(new UnsavePageUntilTask(), until);
    }

    /**
     * Clears the cache flag for all rows from the top through until in one call, then deletes each
     * row's cache directory by uid. It returns early for an empty cursor, and with no
     * onPostExecute it does not reload the list.
     */
    private class UnsavePageUntilTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... p) {
            if (getActivity() == null)
                return null;
            Context c = getActivity().getApplicationContext();

            Cursor csr = mAdapter.getCursor();
            try {
                long until = p[0];
                List<Long> ids = new ArrayList<Long>();
                List<String> uids = new ArrayList<String>();

                if (csr.moveToFirst()) {
                    int idColumnIndex = csr.getColumnIndex("_id");
                    int uidColumnIndex = csr.getColumnIndex("uid");
                    long id = 0;
                    do {
                        id = csr.getLong(idColumnIndex);
                        ids.add(id);
                        uids.add(csr.getString(uidColumnIndex));
                    } while (csr.moveToNext() && id != until);

                } else {
                    return null;
                }

                if (ids.size() > 0) {
                    mReaderManager.editItemCache(Utils.convertLongs(ids), 0);

                    String cacheRoot = Prefs.getOfflineCacheLocation(c);
                    for (String uid : uids) {
                        File itemDir = new File(ReaderHelper.getCachePath(cacheRoot,
                                mReaderManager.getPackageName(), uid));
                        if (itemDir.exists()) {
                            IOUtilities.deleteDirectory(itemDir);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Reloads only if a refresh was skipped while paused, or on the first resume because
     * mDataChanged starts true.
     */
    @Override
    public void onResume() {
        super.onResume();
        mIsInFront = true;

        if (mDataChanged) {
            refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here on, unforced refreshes only set mDataChanged.
        mIsInFront = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The filter's reading time goes into the bundle that onActivityCreated reads back.
        super.onSaveInstanceState(ReaderHelper.itemFilter.saveReadingTime(outState));
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver that onCreate registered, then pushes locally recorded reads
        // one last time; any error there is ignored so the fragment still finishes destroying.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshReceiver);
        mRefreshReceiver = null;

        try {
            if (getActivity() != null) {
                mReaderManager.syncLocalReadsTask();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Binds cursor rows to the holder chosen by the list-view option and keeps the paging flag
     * that the scroll listener and onLoadFinished share.
     */
    private class ItemsAdapter extends CursorAdapter<ItemViewHolder> {
        /**
         * One Item is reused for every bind and refilled from the cursor, so a holder must not
         * keep it, because the next bind overwrites it.
         */
        Item item = null;
        /**
         * True while another page may exist. onScrolled reads it and clears it before requesting a
         * page, and onLoadFinished sets it from the row count.
         */
        AtomicBoolean keepOnAppending = new AtomicBoolean(false);
        /**
         * Counts the grid and card holders created; the count is passed as pos to choose each
         * thumbnail background, and init resets it.
         */
        int vhCreated = 0;

        private ItemsAdapter(Context context, Cursor c) {
            super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            init();

            // Tablets allow 400-character snippets instead of 200.
            if (mIsHoneyCombTablet) {
                mMaxChars = 400;
            }
        }

        public void init() {
            Context c = getContext();
            int connectionType = AndroidUtils.getConnectionType(c);
            // Network loads of thumbnails are denied when thumbnails are off, when there is no
            // connection, or when the thumbnail setting is 2 and the connection is not wifi. This
            // is recomputed by init(), which initFragment() calls.
            mDenyNetworkLoad = !mShowRichArticleThumbnail
                    || connectionType == AndroidUtils.CONNECTION_NONE ||
                    (mDisplayRichArticleThumbnail == 2 && connectionType != AndroidUtils.CONNECTION_WIFI);
            // Holder numbering starts again from 0 after each init.
            vhCreated = 0;
        }

        /**
         * The layout is chosen when the holder is created, from the current list-view option and
         * whether a swipe action exists. Changing either needs fresh holders, which toggleListView
         * gets by dropping the pool.
         */
        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context c = parent.getContext();
            boolean hasSwipeAction = ReaderVar.getReaderOptions(c).hasSwipeAction();
            ItemViewHolder vh = null;
            if (ReaderVar.getReaderOptions(c).itemListView == ReaderConst.LIST_VIEW_GRID) {
                // grid
                View v = LayoutInflater.from(c)
                        .inflate(hasSwipeAction ? R.layout.item_grid_swipe_row : R.layout.item_grid_row,
                                parent, false);
                // Grid and card holders receive the creation count; list holders do not.
                vh = new GridViewHolder(c, v, vhCreated++);
            } else if (ReaderVar.getReaderOptions(c).itemListView == ReaderConst.LIST_VIEW_CARD) {
                // cards
                View v = LayoutInflater.from(c)
                        .inflate(hasSwipeAction ? R.layout.item_card_swipe_row : R.layout.item_card_row,
                                parent, false);
                vh = new CardViewHolder(c, v, vhCreated++);
            } else {
                // list
                View v = LayoutInflater.from(c)
                        .inflate(hasSwipeAction ? R.layout.item_list_swipe_row : R.layout.item_list_row,
                                parent, false);
                vh = new ListViewHolder(c, v);
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(Context c, ItemViewHolder viewHolder, Cursor csr) {
            if (item == null) {
                item = new Item(csr);
            } else {
                item.init(csr);
            }

            if (viewHolder instanceof ListViewHolder) {
                ListViewHolder vh = (ListViewHolder) viewHolder;
                vh.onBindViewHolder(c, csr, item);

            } else if (viewHolder instanceof CardViewHolder) {
                CardViewHolder vh = (CardViewHolder) viewHolder;
                vh.onBindViewHolder(c, item);

            } else if (viewHolder instanceof GridViewHolder) {
                GridViewHolder vh = (GridViewHolder) viewHolder;
                vh.onBindViewHolder(c, item);
            }

            viewHolder.itemId = item.id;
            viewHolder.position = csr.getPosition();
        }

        /**
         * Empty, so content-observer notices do not requery the cursor; new data arrives only
         * through refresh and the loader.
         */
        @Override
        protected void onContentChanged() {
        }

        public void stopAppending() {
            keepOnAppending.set(false);
        }

        public void restartAppending() {
            keepOnAppending.set(true);
        }

        /**
         * Both setters rebind every row so each row's checked state follows mCheckedId. The full
         * change also reaches the empty-view observer.
         */
        public void setItemCheckedByPosition(int position) {
            mCheckedId = getItemId(position);
            notifyDataSetChanged();
        }

        public void setItemCheckedById(long itemId) {
            mCheckedId = itemId;
            notifyDataSetChanged();
        }
    }

    /**
     * Base of the three row holders. It keeps the bound item id and cursor position, opens the
     * item on click and wires the swipe gestures; subclasses set row and the view tag.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Checked when the row's item id equals mCheckedId.
         */
        public Checkable row;

        /**
         * 0 until the first bind; onClick and createContextMenu ignore 0.
         */
        public long itemId = 0;

        /**
         * Cursor position from the last bind; the swipe release uses it to build an Item.
         */
        public int position = -1;

        public TextView swipeActionLeft, swipeActionRight;

        public Context context;

        public ItemViewHolder(Context c, View view) {
            super(view);

            context = c;
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Sends the item-view intent with the id and the adapter position, then records this
            // item as checked and checks this row.
            if (itemId > 0) {
                Intent intent = new Intent("com.lorvivio.android.newsplus.action.READER_ITEM_VIEW");
                intent.putExtra("itemId", itemId);
                intent.putExtra("cursorPosition", getPosition());
                ((BaseActivity) getActivity()).openActivityOrFragment(intent);

                mCheckedId = itemId;
                row.setChecked(true);
            }
        }

        /**
         * With both swipe actions set, both edges drag. With only one, the other edge's bottom
         * view is removed. With neither, the edges stay as the layout defines them.
         */
        public void setupSwipeLayout(View view, SwipeLayout swipeLayout) {
            ReaderOptions options = ReaderVar.getReaderOptions(context);
            if (options.itemListSwipeActionLeft > 0 && options.itemListSwipeActionRight > 0) {
                swipeLayout.setDragEdges(SwipeLayout.DragEdge.Left, SwipeLayout.DragEdge.Right);

            } else if (options.itemListSwipeActionLeft > 0) {
                swipeLayout.removeView(swipeLayout.findViewById(R.id.swipe_bottom_right));
                swipeLayout.setDragEdge(SwipeLayout.DragEdge.Left);

            } else if (options.itemListSwipeActionRight > 0) {
                swipeLayout.removeView(swipeLayout.findViewById(R.id.swipe_bottom_left));
                swipeLayout.setDragEdge(SwipeLayout.DragEdge.Right);
            }

            swipeActionLeft = (TextView) view.findViewById(R.id.swipe_action_left);
            swipeActionRight = (TextView) view.findViewById(R.id.swipe_action_right);

            swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                    // Stops the pull-to-refresh parent from taking the gesture while a row is
                    // dragged; onHandRelease allows it again.
                    mListSwipeLayout.disallowInterceptTouchEvent(true);

                    if (swipeActionLeft != null) {
                        int curVisLeft = swipeActionLeft.getVisibility();
                        // A label shows only past SWIPE_ACTION_DISTANCE: a 200 px drag to the
                        // right shows the left label, and 150 px hides it. The animation plays
                        // only when the visibility changes, not on every update.
                        if (leftOffset > SWIPE_ACTION_DISTANCE) {
                            swipeActionLeft.setVisibility(View.VISIBLE);
                            if (curVisLeft == View.INVISIBLE) {
                                swipeActionLeft.startAnimation(mSwipeLeftAnimShow);
                            }
                        } else {
                            swipeActionLeft.setVisibility(View.INVISIBLE);
                            if (curVisLeft == View.VISIBLE) {
                                swipeActionLeft.startAnimation(mSwipeLeftAnimHide);
                            }
                        }
                    }

                    if (swipeActionRight != null) {
                        int curVisRight = swipeActionRight.getVisibility();
                        // Negative offsets mean a drag to the left, which reveals the right label.
                        if (leftOffset < -SWIPE_ACTION_DISTANCE) {
                            swipeActionRight.setVisibility(View.VISIBLE);
                            if (curVisRight == View.INVISIBLE) {
                                swipeActionRight.startAnimation(mSwipeRightAnimShow);
                            }
                        } else {
                            swipeActionRight.setVisibility(View.INVISIBLE);
                            if (curVisRight == View.VISIBLE) {
                                swipeActionRight.startAnimation(mSwipeRightAnimHide);
                            }
                        }
                    }
                }

                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                    // Both labels are hidden again when the finger lifts.
                    mListSwipeLayout.disallowInterceptTouchEvent(false);

                    if (swipeActionLeft != null) {
                        swipeActionLeft.setVisibility(View.INVISIBLE);
                    }
                    if (swipeActionRight != null) {
                        swipeActionRight.setVisibility(View.INVISIBLE);
                    }

                    // The action depends on where the surface is at release, using the same
                    // threshold. It runs on a new Item built from the adapter row at the stored
                    // position, not on the shared Item.
                    if (layout.getSurfaceView().getLeft() > SWIPE_ACTION_DISTANCE) {
                        if (ReaderVar.getReaderOptions(context).itemListSwipeActionLeft > 0) {
                            doSwipeAction(new Item(mAdapter.getItem(position)),
                                    ReaderVar.getReaderOptions(context).itemListSwipeActionLeft);
                        }
                    } else if (layout.getSurfaceView().getLeft() < -SWIPE_ACTION_DISTANCE) {
                        if (ReaderVar.getReaderOptions(context).itemListSwipeActionRight > 0) {
                            doSwipeAction(new Item(mAdapter.getItem(position)),
                                    ReaderVar.getReaderOptions(context).itemListSwipeActionRight);
                        }
                    }
                }
            });
        }
    }

    /**
     * Grid tile with a title over a thumbnail and status icons; the full bind runs only when the
     * tile gets a different item.
     */
    class GridViewHolder extends ItemViewHolder implements View.OnLongClickListener {
        public ImageView thumbnail;
        public TextView title;

        public View iconStarred;
        public View iconCached;
        public View iconPodcast;

        public GridViewHolder(Context c, View view, int pos) {
            super(c, view);

            row = (CheckableItemGridLayout) view.findViewById(R.id.row);

            title = (TextView) view.findViewById(R.id.title);
            // Grid titles use the base font size plus a grid-specific resource integer.
            int extra = getResources().getInteger(R.integer.item_grid_font_size_plus);
            title.setTextSize(mFontSize + extra);

            thumbnail = (ImageView) view.findViewById(R.id.thumb);

            iconStarred = view.findViewById(R.id.icon_starred);
            iconCached = view.findViewById(R.id.icon_cached);
            iconPodcast = view.findViewById(R.id.icon_podcast);

            // The creation count chooses the thumbnail's background resource.
            thumbnail.setBackgroundResource(ThemeManager.getBackgroundResource(pos));
            SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
            // When a swipe layout exists, it takes the long press itself; rows without one take it
            // on the root view.
            if (swipeLayout != null) {
                swipeLayout.setOnLongClickListener(this);
                setupSwipeLayout(view, swipeLayout);

            } else {
                view.setOnLongClickListener(this);
            }

            // The tag lets createContextMenu, the scroll listener and pageDown find this holder
            // from its view.
            view.setTag(this);
        }

        @Override
        public boolean onLongClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                createContextMenu(v);

            } else {
                createContextMenu((View) v.getParent());
            }

            return true;
        }

        public void onBindViewHolder(Context c, Item item) {
            iconStarred.setVisibility(item.starred ? View.VISIBLE : View.GONE);
            iconCached.setVisibility(item.cached ? View.VISIBLE : View.GONE);
            iconPodcast.setVisibility(item.hasMedia() ? View.VISIBLE : View.GONE);

            ReaderOptions options = ReaderVar.getReaderOptions(c);

            if (swipeActionLeft != null) {
                swipeActionLeft.setText(getSwipeActionText(item, options.itemListSwipeActionLeft));
            }

            if (swipeActionRight != null) {
                swipeActionRight.setText(getSwipeActionText(item, options.itemListSwipeActionRight));
            }

            // Read items get a light gray title and unread items a white one, on every bind.
            title.setTextColor(item.read ? Color.LTGRAY : Color.WHITE);
            // The title and thumbnail are redone only when the holder shows a new item or
            // mUiChanged is set. Icons, title colour and the check mark are refreshed on every
            // bind.
            if (itemId != item.id || mUiChanged) {
                title.setText(Html.fromHtml(item.title));

                ImageLoader imageLoader = ImageLoader.getInstance();
                // Cancelling the pending load first keeps an image meant for the holder's previous
                // item from landing here, and the tile stays empty until the new image loads. No
                // image is requested while ReaderVar.isSyncing is set.
                imageLoader.cancelDisplayTask(thumbnail);
                thumbnail.setImageDrawable(null);
                if (item.hasImage() && mShowRichArticleThumbnail && !ReaderVar.isSyncing) {
                    imageLoader.denyNetworkDownloads(mDenyNetworkLoad);
                    imageLoader.displayImage(item.getThumbnail(), thumbnail);
                }
            }

            row.setChecked(mCheckedId == item.id);
        }
    }

    /**
     * List row with a summary line, time, channel, day or feed header, status icons and two
     * optional quick-action buttons.
     */
    public class ListViewHolder extends ItemViewHolder implements View.OnLongClickListener {
        public ImageView thumbnail;
        public TextView channel;
        public TextView separator;
        public TextView summary;
        public TextView time;

        // icons
        public ImageView iconUnread;
        public ImageView iconStarred;
        public ImageView iconCached;
        public ImageView iconPodcast;

        // quick action
        public ImageView leftAction;
        public ImageView rightAction;

        // filler
        public View leftFiller;
        public View rightFiller;

        public ListViewHolder(Context c, View view) {
            super(c, view);

            row = (CheckableItemCardLayout) view.findViewById(R.id.content);

            separator = (TextView) view.findViewById(R.id.separator);
            time = (TextView) view.findViewById(R.id.time);
            channel = (TextView) view.findViewById(R.id.channel);

            summary = (TextView) view.findViewById(R.id.summary);
            int extra = getResources().getInteger(R.integer.item_list_font_size_plus);
            // Summary text uses the base font size plus a list-specific resource integer.
            summary.setTextSize(mFontSize + extra);

            // icons
            iconUnread = (ImageView) view.findViewById(R.id.icon_unread);
            iconStarred = (ImageView) view.findViewById(R.id.icon_starred);
            iconCached = (ImageView) view.findViewById(R.id.icon_cached);
            iconPodcast = (ImageView) view.findViewById(R.id.icon_podcast);

            thumbnail = (ImageView) view.findViewById(R.id.thumb);

            // quick action
            leftAction = (ImageView) view.findViewById(R.id.left_action);
            leftFiller = view.findViewById(R.id.left_filler);
            rightAction = (ImageView) view.findViewById(R.id.right_action);
            rightFiller = view.findViewById(R.id.right_filler);

            ReaderOptions options = ReaderVar.getReaderOptions(c);
            // With no left action, the button is hidden and a 10 dp filler aligned to the parent's
            // left keeps the spacing. Otherwise the filler shrinks to zero and the button is shown
            // and sends its clicks to the fragment's onClick.
            if (options.itemListLeftAction == ReaderConst.PREF_ACTION_NONE) {
                leftAction.setVisibility(View.GONE);
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(AndroidUtils.dipToPixel(c, 10), 0);
                llp.addRule(RelativeLayout.RIGHT_OF, R.id.left_action);
                llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                leftFiller.setLayoutParams(llp);

            } else {
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(0, 0);
                llp.addRule(RelativeLayout.RIGHT_OF, R.id.left_action);
                leftFiller.setLayoutParams(llp);

                leftAction.setVisibility(View.VISIBLE);
                leftAction.setOnClickListener(ItemListFragment.this);
            }

            // Mirrors the left side, with the filler aligned to the parent's right.
            if (options.itemListRightAction == ReaderConst.PREF_ACTION_NONE) {
                rightAction.setVisibility(View.GONE);
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(AndroidUtils.dipToPixel(c, 10), 0);
                llp.addRule(RelativeLayout.LEFT_OF, R.id.right_action);
                llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rightFiller.setLayoutParams(llp);

            } else {
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(0, 0);
                llp.addRule(RelativeLayout.LEFT_OF, R.id.right_action);
                rightFiller.setLayoutParams(llp);

                rightAction.setVisibility(View.VISIBLE);
                rightAction.setOnClickListener(ItemListFragment.this);
            }

            SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
            if (swipeLayout != null) {
                swipeLayout.setOnLongClickListener(this);
                setupSwipeLayout(view, swipeLayout);

            } else {
                view.setOnLongClickListener(this);
            }

            view.setTag(this);
        }

        @Override
        public boolean onLongClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                createContextMenu(v);

            } else {
                createContextMenu((View) v.getParent());
            }

            return true;
        }

        public void onBindViewHolder(Context c, Cursor csr, Item item) {
            ReaderOptions options = ReaderVar.getReaderOptions(c);
            // When either quick action is the star, the starred icon is hidden because the button
            // already shows that state.
            boolean hasStarAction = options.itemListLeftAction == ReaderConst.PREF_ACTION_STAR ||
                    options.itemListRightAction == ReaderConst.PREF_ACTION_STAR;

            // init quick actions
            if (options.itemListLeftAction != ReaderConst.PREF_ACTION_NONE) {
                initQuickActionImage(item, options.itemListLeftAction, leftAction);
                leftAction.setTag(item.id);
            }

            if (options.itemListRightAction != ReaderConst.PREF_ACTION_NONE) {
                initQuickActionImage(item, options.itemListRightAction, rightAction);
                rightAction.setTag(item.id);
            }

            // Unread items show an icon, and a kept-unread item gets the keep-unread drawable
            // instead.
            if (item.read) {
                iconUnread.setVisibility(View.GONE);
            } else {
                iconUnread.setVisibility(View.VISIBLE);
                iconUnread.setImageResource(item.keep_unread ? R.drawable.ic_item_keep_unread : R.drawable.ic_item_unread);
            }
            iconStarred.setVisibility(item.starred && !hasStarAction ? View.VISIBLE : View.GONE);
            iconCached.setVisibility(item.cached ? View.VISIBLE : View.GONE);
            if (item.hasMedia()) {
                iconPodcast.setImageResource(R.drawable.ic_podcast);
                iconPodcast.setVisibility(View.VISIBLE);
            } else {
                iconPodcast.setVisibility(View.GONE);
            }

            if (swipeActionLeft != null) {
                swipeActionLeft.setText(getSwipeActionText(item, options.itemListSwipeActionLeft));
            }

            if (swipeActionRight != null) {
                swipeActionRight.setText(getSwipeActionText(item, options.itemListSwipeActionRight));
            }

            // Rebuilds the summary HTML in the shared builder: a bold title coloured by read
            // state, then optionally " - " and a snippet.
            mBuilder.setLength(0);
            mBuilder.append("<b><font color='").append(ThemeManager.getColorItemListFont(item.read)).append("'>")
                    .append(HtmlUtils.stripTags(item.title)).append("</font></b>");

            if (options.itemRichList) {
                // display content snippet
                if (mShowRichArticleSnippet && !TextUtils.isEmpty(item.content)) {
                    // Only the first 1500 characters of content are stripped. A tag left open at
                    // the end, such as "Hello <im", is cut to "Hello ", and the result is capped
                    // at mMaxChars (200, or 400 on tablets).
                    String snippet = HtmlUtils.stripTags((item.content.length() > 1500 ? item.content.substring(0, 1500) : item.content), true);
                    if (snippet.length() > 0) {
                        if (snippet.contains("<")) {
                            snippet = snippet.replaceAll("<.*?$", "");
                        }
                        if (snippet.length() > mMaxChars) {
                            snippet = snippet.substring(0, mMaxChars);
                        }

                        mBuilder.append(" - ").append(snippet);
                    }
                }

                // display thumbnail
                if (itemId != item.id || mUiChanged) {
                    // The thumbnail is redone only for a new item or when mUiChanged is set, like
                    // the time and header below.
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.cancelDisplayTask(thumbnail);

                    // The thumbnail stays hidden until loading completes, so a row without a
                    // loaded image takes no thumbnail space.
                    thumbnail.setVisibility(View.GONE);
                    if (item.hasImage() && mShowRichArticleThumbnail && !ReaderVar.isSyncing) {
                        imageLoader.denyNetworkDownloads(mDenyNetworkLoad);
                        imageLoader.displayImage(item.getThumbnail(), thumbnail,
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        view.setVisibility(View.VISIBLE);
                                    }
                                });
                    }
                }

            } else {
                thumbnail.setVisibility(View.GONE);
            }

            // Set on every bind, because the title colour follows the read state.
            summary.setText(Html.fromHtml(mBuilder.toString()));

            // Time, channel and header change only when the holder gets a new item or mUiChanged
            // is set.
            if (itemId != item.id || mUiChanged) {
                // updatedTime is in seconds, so it is multiplied by 1000 for milliseconds.
                time.setText(Utils.formatTimeAgo(c, item.updatedTime * 1000L));

                String channelName;
                if (TextUtils.isEmpty(item.subTitle)) {
                    channelName = "";
                } else {
                    channelName = item.subTitle;
                }

                // fall back to the host of the link
                if (TextUtils.isEmpty(channelName)) {
                    try {
                        // A malformed link leaves the channel name empty.
                        URL url = new URL(item.link);
                        channelName = url.getHost();
                    } catch (MalformedURLException e) {
                    }
                }

                channel.setText(channelName);

                // separator
                String currSeparator;
                // Headers group by feed name when grouping is on and no single subscription is
                // filtered; otherwise they group by formatted day.
                if (options.itemGroupByFeed && ReaderHelper.itemFilter.sub == null) {
                    currSeparator = channelName;
                } else {
                    currSeparator = mDateFormat.format(new Date(item.updatedTime * 1000L));
                }

                boolean setSeparator = false;
                int currentPosition = csr.getPosition();
                // The first row always gets a header. Any other row shows one only when its value
                // differs from the previous row's value.
                if (currentPosition == 0) {
                    setSeparator = true;

                } else {
                    // Moves the shared cursor back one row to read the neighbour. It must move it
                    // back afterwards, because the adapter keeps using the cursor at this
                    // position.
                    csr.moveToPosition(currentPosition - 1);

                    String prevSeparator;
                    if (options.itemGroupByFeed && ReaderHelper.itemFilter.sub == null) {
                        // A missing sub_title column counts as an empty name.
                        int colid = csr.getColumnIndex("sub_title");
                        if (colid > -1) {
                            prevSeparator = csr.getString(colid);
                        } else {
                            prevSeparator = "";
                        }

                    } else {
                        // The previous row's updated_time is also in seconds, formatted the same
                        // way as the current row.
                        prevSeparator = mDateFormat.format(new Date(csr.getLong(csr.getColumnIndex("updated_time")) * 1000));
                    }

                    // A null previous value never adds a header.
                    if (prevSeparator != null && !prevSeparator.equals(currSeparator)) {
                        setSeparator = true;
                    }

                    csr.moveToPosition(currentPosition);
                }

                if (setSeparator) {
                    separator.setText(currSeparator);
                    separator.setVisibility(View.VISIBLE);
                } else {
                    separator.setVisibility(View.GONE);
                }
            }

            row.setChecked(mCheckedId == item.id);
        }
    }

    /**
     * Card with title, snippet or thumbnail, time, channel, status icons and the same optional
     * quick-action buttons as list rows.
     */
    public class CardViewHolder extends ItemViewHolder implements View.OnLongClickListener {
        public TextView time;
        public TextView channel;
        public TextView separator;
        public TextView title;
        public TextView summary;

        // icons
        public ImageView iconUnread;
        public ImageView iconStarred;
        public ImageView iconCached;
        public ImageView iconPodcast;
        public ImageView thumbnail;

        // quick action
        public ImageView leftAction;
        public ImageView rightAction;

        // filler
        public View leftFiller;
        public View rightFiller;

        public CardViewHolder(Context c, View view, int pos) {
            super(c, view);

            // borders
            row = (CheckableItemCardLayout) view.findViewById(R.id.row);

            separator = (TextView) view.findViewById(R.id.separator);
            time = (TextView) view.findViewById(R.id.time);
            channel = (TextView) view.findViewById(R.id.channel);

            // title
            title = (TextView) view.findViewById(R.id.title);
            int extra = getResources().getInteger(R.integer.item_card_font_size_plus);
            // Title and summary both use the base size plus the card resource integer.
            title.setTextSize(mFontSize + extra);

            // summary
            summary = (TextView) view.findViewById(R.id.summary);
            summary.setTextSize(mFontSize + extra);

            // icons
            iconUnread = (ImageView) view.findViewById(R.id.icon_unread);
            iconStarred = (ImageView) view.findViewById(R.id.icon_starred);
            iconCached = (ImageView) view.findViewById(R.id.icon_cached);
            iconPodcast = (ImageView) view.findViewById(R.id.icon_podcast);

            thumbnail = (ImageView) view.findViewById(R.id.thumb);

            // quick action
            leftAction = (ImageView) view.findViewById(R.id.left_action);
            leftFiller = view.findViewById(R.id.left_filler);
            rightAction = (ImageView) view.findViewById(R.id.right_action);
            rightFiller = view.findViewById(R.id.right_filler);

            ReaderOptions options = ReaderVar.getReaderOptions(c);
            // Same filler and button rules as ListViewHolder.
            if (options.itemListLeftAction == ReaderConst.PREF_ACTION_NONE) {
                leftAction.setVisibility(View.GONE);
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(AndroidUtils.dipToPixel(c, 10), 0);
                llp.addRule(RelativeLayout.RIGHT_OF, R.id.left_action);
                llp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                leftFiller.setLayoutParams(llp);

            } else {
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(0, 0);
                llp.addRule(RelativeLayout.RIGHT_OF, R.id.left_action);
                leftFiller.setLayoutParams(llp);

                leftAction.setVisibility(View.VISIBLE);
                leftAction.setOnClickListener(ItemListFragment.this);
            }

            if (options.itemListRightAction == ReaderConst.PREF_ACTION_NONE) {
                rightAction.setVisibility(View.GONE);
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(AndroidUtils.dipToPixel(c, 10), 0);
                llp.addRule(RelativeLayout.LEFT_OF, R.id.right_action);
                llp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rightFiller.setLayoutParams(llp);

            } else {
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(0, 0);
                llp.addRule(RelativeLayout.LEFT_OF, R.id.right_action);
                rightFiller.setLayoutParams(llp);

                rightAction.setVisibility(View.VISIBLE);
                rightAction.setOnClickListener(ItemListFragment.this);
            }

            // The creation count chooses the thumbnail background, as in grid tiles.
            thumbnail.setBackgroundResource(ThemeManager.getBackgroundResource(pos));

            SwipeLayout swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe_layout);
            if (swipeLayout != null) {
                swipeLayout.setOnLongClickListener(this);
                setupSwipeLayout(view, swipeLayout);

            } else {
                view.setOnLongClickListener(this);
            }

            view.setTag(this);
        }

        @Override
        public boolean onLongClick(View v) {
            Object tag = v.getTag();
            if (tag != null) {
                createContextMenu(v);

            } else {
                createContextMenu((View) v.getParent());
            }

            return true;
        }

        public void onBindViewHolder(Context c, Item item) {
            ReaderOptions options = ReaderVar.getReaderOptions(c);

            // As in list rows, the star icon is hidden when a quick action already shows the star
            // state.
            boolean hasStarAction = options.itemListLeftAction == ReaderConst.PREF_ACTION_STAR ||
                    options.itemListRightAction == ReaderConst.PREF_ACTION_STAR;

            if (options.itemListLeftAction != ReaderConst.PREF_ACTION_NONE) {
                initQuickActionImage(item, options.itemListLeftAction, leftAction);
                leftAction.setTag(item.id);
            }

            if (options.itemListRightAction != ReaderConst.PREF_ACTION_NONE) {
                initQuickActionImage(item, options.itemListRightAction, rightAction);
                rightAction.setTag(item.id);
            }

            if (swipeActionLeft != null) {
                swipeActionLeft.setText(getSwipeActionText(item, options.itemListSwipeActionLeft));
            }

            if (swipeActionRight != null) {
                swipeActionRight.setText(getSwipeActionText(item, options.itemListSwipeActionRight));
            }

            if (item.read) {
                iconUnread.setVisibility(View.GONE);
            } else {
                iconUnread.setVisibility(View.VISIBLE);
                iconUnread.setImageResource(item.keep_unread ? R.drawable.ic_item_keep_unread : R.drawable.ic_item_unread);
            }
            iconStarred.setVisibility(item.starred && !hasStarAction ? View.VISIBLE : View.GONE);
            iconCached.setVisibility(item.cached ? View.VISIBLE : View.GONE);
            if (item.hasMedia()) {
                iconPodcast.setImageResource(R.drawable.ic_podcast);
                iconPodcast.setVisibility(View.VISIBLE);
            } else {
                iconPodcast.setVisibility(View.GONE);
            }
            // The theme gives the title colour as a string, chosen by read state, on every bind.
            title.setTextColor(Color.parseColor(ThemeManager.getColorItemListFont(item.read)));
            // Text, thumbnail and snippet are redone only for a new item or when mUiChanged is
            // set.
            if (itemId != item.id || mUiChanged) {
                time.setText(Utils.formatTimeAgo(c, item.updatedTime * 1000L));

                String channelName;
                if (TextUtils.isEmpty(item.subTitle)) {
                    channelName = "";
                } else {
                    channelName = item.subTitle;
                }

                // fall back to the host of the link
                if (TextUtils.isEmpty(channelName)) {
                    try {
                        URL url = new URL(item.link);
                        channelName = url.getHost();
                    } catch (MalformedURLException e) {
                    }
                }

                channel.setText(channelName);

                // title
                title.setText(HtmlUtils.stripTags(item.title));

                // With an image, cards show the thumbnail and hide the snippet. Without one, they
                // show a snippet from the first 500 characters of content, capped at mMaxChars.
                // Both views are reset first, so nothing from the card's previous item remains.
                if (options.itemRichList) {
                    // display thumbnail
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.cancelDisplayTask(thumbnail);

                    thumbnail.setImageDrawable(null);
                    if (item.hasImage() && mShowRichArticleThumbnail && !ReaderVar.isSyncing) {
                        summary.setVisibility(View.GONE);
                        thumbnail.setVisibility(View.VISIBLE);

                        imageLoader.denyNetworkDownloads(mDenyNetworkLoad);
                        imageLoader.displayImage(item.getThumbnail(), thumbnail);

                    } else {
                        // reset thumbnail and the snippet of the item this card showed before
                        thumbnail.setVisibility(View.GONE);
                        summary.setVisibility(View.GONE);

                        // display content snippet
                        if (mShowRichArticleSnippet && !TextUtils.isEmpty(item.content)) {
                            // A tag left open at the 500-character cut is removed the same way as
                            // in list rows.
                            String snippet = HtmlUtils.stripTags((item.content.length() > 500 ? item.content.substring(0, 500) : item.content), true);
                            if (snippet.length() > 0) {
                                if (snippet.contains("<")) {
                                    snippet = snippet.replaceAll("<.*?$", "");
                                }
                                if (snippet.length() > mMaxChars) {
                                    snippet = snippet.substring(0, mMaxChars);
                                }

                                summary.setText(snippet);
                                summary.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    // reset thumbnail
                    thumbnail.setVisibility(View.GONE);
                    // Outside rich mode, cards show neither thumbnail nor snippet.
                    thumbnail.setImageDrawable(null);

                    summary.setVisibility(View.GONE);
                }
            }

            // Checked only when this card's item is the highlighted one.
            row.setChecked(mCheckedId == item.id);
        }
    }

}
