/*
 * Shows the news items matching the shared NewsHelper.itemFilter in a RecyclerView, styled as a
 * list, cards or a grid, and applies read, star, save, share and delete actions to them. refresh
 * restarts the item loader, and onLoadFinished hands the cursor to ItemsAdapter, which binds each
 * row into one of three holder types; HeaderViewRecyclerAdapter appends a footer row after the
 * items. Paging works by moving the filter to its next page when scrolling nears the end and then
 * reloading. Local broadcasts, pull-to-refresh and lifecycle callbacks also trigger reloads, and a
 * reload asked for while the fragment is paused is put off until onResume through mDataChanged.
 * The holders read fragment state directly: mCheckedId, mUiChanged, the shared StringBuilder and
 * date format, and the preference fields read once in onCreate.
 */
package com.lorvivio.android.newsplus.news.ui.fragment;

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
import android.support.v4.content.CursorLoader;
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
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.provider.Item;
import com.lorvivio.android.newsplus.news.provider.NewsManager;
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
 * Is its own loader callback for the item cursor, its own click listener for the quick action
 * buttons and the footer, and its own refresh listener for both swipe layouts.
 */
public class NewsItemListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * The grid has 6 spans and each item takes 6 divided by the column count. With 2 columns an
     * item takes 3 spans, and with 3 columns it takes 2.
     */
    public static final int GRID_MAX_SPAN = 6;
    /**
     * This pixel distance is the swipe distance that shows an action label and that triggers the
     * action on release. It is also used as the footer height.
     */
    public static final int SWIPE_ACTION_DISTANCE = 180;

    /**
     * The shared manager from ReaderVar. It receives the star, cache, delete and read edits made
     * from this list.
     */
    private NewsManager mNewsManager;
    private ItemsAdapter mAdapter;
    /**
     * Wraps mAdapter and adds the footer row. This fragment adds only a footer, so item positions
     * are the same in both adapters.
     */
    private HeaderViewRecyclerAdapter mHeaderAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Replaced by initLayoutManager each time the list style changes; LayoutManagerHelper reads
     * the visible positions through it.
     */
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Shown instead of the RecyclerView when the adapter has no rows. The same view is also cast
     * to a SwipeRefreshLayout.
     */
    private View mEmptyView;
    private ProgressBar mLoadingBar;
    private TextView mEmptyMessage;

    /**
     * The two refresh layouts, one around the list and one around the empty view, both report to
     * onRefresh.
     */
    private FixedSwipeRefreshLayout mListSwipeLayout;
    private SwipeRefreshLayout mEmptySwipeLayout;

    protected ProgressDialog mBusy;

    // preferences
    private int mFontSize;

    /**
     * The raw thumbnail preference. Any value above 0 turns thumbnails on, and 2 also blocks
     * network image loads when the device is not on Wi-Fi (see ItemsAdapter.init).
     */
    private int mDisplayRichArticleThumbnail;
    private boolean mShowRichArticleSnippet;
    private boolean mShowRichArticleThumbnail;
    
    /**
     * A scroll target asked for by broadcast that was out of range for the current cursor.
     * onLoadFinished applies it after the next load and sets it back to -1, which means nothing is
     * pending.
     */
    private int mCurrPosition = -1;
    
    // state
    public boolean mIsInFront = true;
    /**
     * Set when a refresh is skipped because mIsInFront is false. onResume reloads when it is true,
     * and onLoadFinished clears it; it starts true so the first resume can load.
     */
    public boolean mDataChanged = true;

    /**
     * Computed in onCreate. It turns on first-id/count tracking in onLoadFinished and the
     * 400-character snippet limit.
     */
    public boolean mIsHoneyCombTablet = false;

    /**
     * The first row id and row count of the last load, tracked only on the tablet interface. A
     * difference from the new load sets ReaderVar.dataSetChanged.
     */
    public long mSavedFirstId = -1;
    public long mSavedCount = -1;
    
    /**
     * Listens on the local broadcast manager for the four actions registered in onCreate. Only
     * FORCE_REFRESH_UI and REFRESH_ITEM_LIST_POSITION return early; every other action ends at
     * refresh(false).
     */
    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // Asks for the next load to scroll to the top, then falls through to the plain refresh
            // at the end. UNREAD_MODIFIED matches no branch and reaches the same refresh.
            if (intent.getAction().equals("com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST")) {
                mScrollToTop = true;
                
            } else if (intent.getAction().equals("com.lorvivio.android.newsplus.action.FORCE_REFRESH_UI")) {
                // Forced, so it reloads even while the fragment is paused.
                refresh(true);
                return;
                
            } else if (intent.getAction().equals("com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST_POSITION")) {
                if (mRecyclerView != null) {
                    int position = intent.getIntExtra("cursorPosition", -1);
                    // A position inside the current cursor is scrolled to and checked at once.
                    // Otherwise it is kept in mCurrPosition so the next onLoadFinished can scroll
                    // to it.
                    if (position > -1 && position < mAdapter.getCount()) {
                    	LayoutManagerHelper.scrollToPosition(mLayoutManager, position);
                        mAdapter.setItemCheckedByPosition(position);
                        // This scroll came from code rather than from a touch, so it must not
                        // count toward mark-read-on-scroll.
                        mOnUserScroll = false;
                    } else {
                        mCurrPosition = position;
                    }
                    
                    // The item id extra defaults to 0 and is then ignored. When it is present,
                    // checking by id replaces the check set by position.
                    long checkedId = intent.getLongExtra("itemId", 0);
                    if (checkedId > 0) {
                        mAdapter.setItemCheckedById(checkedId);
                    }
                }
                // Only the scroll and check state change here, so no reload is started.
                return;
            }
            
            refresh(false);
        }
    };
    
    /**
     * The mark-read-on-scroll preference. It is read in onCreate and can be changed through
     * setMarkReadOnScroll.
     */
    private boolean mMarkReadOnScroll = false;
    /**
     * Set by the touch listener and cleared when a scroll settles. Without a touch,
     * onScrollStateChanged marks nothing.
     */
    private boolean mOnUserScroll = false;
    /**
     * The first visible position when the last forward scroll settled. The rows from it up to the
     * new first position are the ones scrolled past.
     */
    private int mLastFirstPosition = 0;
    
    /**
     * Loaded with a 100 ms duration in onActivityCreated and shared by every holder's swipe
     * listener.
     */
    public Animation mSwipeLeftAnimShow, mSwipeLeftAnimHide, mSwipeRightAnimShow, mSwipeRightAnimHide;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context c = getActivity().getApplicationContext();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lorvivio.android.newsplus.action.UNREAD_MODIFIED");
        intentFilter.addAction("com.lorvivio.android.newsplus.action.FORCE_REFRESH_UI");
        intentFilter.addAction("com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST");
        intentFilter.addAction("com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST_POSITION");
        // Registered on the activity's local broadcast manager and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshReceiver, intentFilter);
        
        mNewsManager = ReaderVar.getSharedNewsManager(c);

        mIsHoneyCombTablet = ThemeManager.useTabletInterface(c, Prefs.usePhoneUI(c));

        // preferences
        mShowRichArticleSnippet = Prefs.isShowRichSnippet(c);
        mDisplayRichArticleThumbnail = Prefs.getShowRichThumbnail(c);
        // Any value above 0 counts as thumbnails on. The raw value stays in
        // mDisplayRichArticleThumbnail for the Wi-Fi rule.
        mShowRichArticleThumbnail = mDisplayRichArticleThumbnail > 0;

        mMarkReadOnScroll = Prefs.isItemListMarkReadOnScroll(c);
        
        mFontSize = Prefs.getItemListFontSize(c);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_list_fragment, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        // Item size changes do not change the RecyclerView's own size, so adapter updates need not
        // re-measure it.
        mRecyclerView.setHasFixedSize(true);
        Context c = getActivity().getApplicationContext();
        // Starts in the style saved in the reader options: grid, card or list.
        initLayoutManager(ReaderVar.getReaderOptions(c).itemListView);
        
        mEmptyView = view.findViewById(android.R.id.empty);
        mLoadingBar = (ProgressBar) view.findViewById(R.id.loading);
        mEmptyMessage = (TextView) view.findViewById(R.id.empty_message);
        
        mListSwipeLayout = (FixedSwipeRefreshLayout) view.findViewById(R.id.swipe_layout);
        ReaderUtils.setupSwipeRefreshLayout(mListSwipeLayout);
        mListSwipeLayout.setOnRefreshListener(this);
        // The empty view is itself a SwipeRefreshLayout, so pull-to-refresh also works when there
        // are no rows. The cast depends on android.R.id.empty being one in the layout.
        mEmptySwipeLayout = (SwipeRefreshLayout) mEmptyView;
        ReaderUtils.setupSwipeRefreshLayout(mEmptySwipeLayout);
        mEmptySwipeLayout.setOnRefreshListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Wires the adapter, animations, reading time and listeners, then starts the first load.
        // It runs after onCreateView, so mRecyclerView is already set.
        super.onActivityCreated(savedInstanceState);
        Context c = getActivity().getApplicationContext();

        initRecyclerView();
        mSwipeLeftAnimShow = AnimationUtils.loadAnimation(c, R.anim.left_slide_in);
        mSwipeLeftAnimShow.setDuration(100);
        mSwipeLeftAnimHide = AnimationUtils.loadAnimation(c, R.anim.left_slide_out);
        mSwipeLeftAnimHide.setDuration(100);
        mSwipeRightAnimShow = AnimationUtils.loadAnimation(c, R.anim.right_slide_in);
        mSwipeRightAnimShow.setDuration(100);
        mSwipeRightAnimHide = AnimationUtils.loadAnimation(c, R.anim.right_slide_out);
        mSwipeRightAnimHide.setDuration(100);

        if (savedInstanceState != null) {
            // The reading time saved by onSaveInstanceState comes back after a restore. A fresh
            // start uses the current time.
            NewsHelper.itemFilter.readingTime = savedInstanceState.getLong("readingTime", System.currentTimeMillis());
        } else {
            NewsHelper.itemFilter.readingTime = System.currentTimeMillis();
        }
        
        // The touch listener is installed only when mark-read-on-scroll is on. The scroll listener
        // is always installed because it also handles paging.
        initTouchListener(mMarkReadOnScroll);
        initScrollListener();
        
        refresh(false);
    }
    
    @Override
    public void onRefresh() {
        if (getActivity() != null) {
            NewsHelper.startSync(getActivity(), false, false);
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
     * Resets the scroll tracking, so mark-read-on-scroll counts again from position 0 and any
     * pending scroll target is dropped. ItemsAdapter.init then recomputes the image network rule
     * and the holder counter.
     */
    public void initFragment(boolean scrollToTop) {
    	mScrollToTop = scrollToTop;
        mOnUserScroll = false;
        mLastFirstPosition = 0;
        mCurrPosition = -1;
        
        if (mAdapter != null)
            mAdapter.init();
    }
    
    public void initRecyclerView() {
        // Creates the cursor adapter with no cursor; onLoadFinished swaps the cursor in later. The
        // adapter is then wrapped with the footer and attached to the list.
        Context c = getActivity().getApplicationContext();
        mAdapter = new ItemsAdapter(c, null);
        // A full data change toggles between the empty view and the list. It watches the inner
        // adapter, so the footer does not count as a row.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                
                int count = mAdapter.getItemCount();
                mEmptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
                mRecyclerView.setVisibility(count != 0 ? View.VISIBLE : View.GONE);
            }
        });
        // footer
        View footer = LayoutInflater.from(getActivity()).inflate(R.layout.item_list_footer, null);
        // The footer is SWIPE_ACTION_DISTANCE pixels tall. A click on it reaches onClick, whose
        // footer case marks all items read.
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SWIPE_ACTION_DISTANCE);
        footer.setLayoutParams(headerParams);
        footer.setOnClickListener(this);
        mHeaderAdapter = new HeaderViewRecyclerAdapter(mAdapter);
        mHeaderAdapter.addFooterView(footer);

        mRecyclerView.setAdapter(mHeaderAdapter);
    }
    
    /**
     * Resets the scroll tracking before switching, so enabling the option does not mark rows
     * scrolled past earlier.
     */
    public void setMarkReadOnScroll(boolean enabled) {
        mMarkReadOnScroll = enabled;
        initFragment(false);
        initTouchListener(enabled);
    }
    
    public void initTouchListener(boolean enabled) {
        // The touch only records that the user is scrolling. It returns false so the RecyclerView
        // still gets the event.
        if (enabled) {
            mRecyclerView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mOnUserScroll = true;
                    return false;
                }
            });
        } else {
            mRecyclerView.setOnTouchListener(null);
        }
    }
 
    public void initScrollListener() {
        // One listener handles both features: onScrollStateChanged marks rows read and onScrolled
        // loads the next page.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView view, int scrollState) {
                // Both guards are needed: the option must be on and the scroll must have begun
                // with a touch.
                if (!mMarkReadOnScroll)
                    return;
                
                if (!mOnUserScroll) 
                    return;

                // Only a scroll that has settled counts. While it is still moving, only the first
                // position is read.
                int firstPosition = LayoutManagerHelper.getFirstVisiblePosition(mLayoutManager);

                if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                    mOnUserScroll = false;
                    
                    // A backward scroll marks nothing and keeps mLastFirstPosition, so rows are
                    // counted from the furthest point already reached.
                    if (mLastFirstPosition > firstPosition) {
                        // scrolled back to previous list items
                        return;
                    }

                    // The rows that left the top of the screen. Settling first at 0 and then at 5
                    // gives num 5, for positions 0 to 4.
                    int num = firstPosition - mLastFirstPosition;
                    // check if footer is reached
                    View lastView = view.getChildAt(view.getChildCount() - 1);
                    if (lastView != null) {
                        View footerView = null;
                        // check for footer view
                        if (lastView.getTag() == null) {
                            footerView = lastView;
                            lastView = view.getChildAt(view.getChildCount() - 1 - mHeaderAdapter.getFooterCount());
                        }

                        long lastViewId = ((ItemViewHolder)lastView.getTag()).itemId;
                        long lastId = mAdapter.getItemId(mAdapter.getCount() - 1);

                        // At the very end nothing more can scroll off. When the last item is bound
                        // and the footer is fully on screen, the visible rows are counted too.
                        // With first at 45, the footer at 50 and one footer, last is 49 and num
                        // grows by 5.
                        if (lastViewId == lastId && footerView != null) {
                            if (footerView.getBottom() <= view.getMeasuredHeight()) {
                                int last = LayoutManagerHelper.getLastVisiblePosition(mLayoutManager) - mHeaderAdapter.getFooterCount();
                                num += last - firstPosition + 1;
                            }
                        }

                        // markAsRead starts at the old first position and keeps only rows that are
                        // still unread.
                        if (num > 0) {
                            markAsRead(mLastFirstPosition, num);
                        }
                    }
                    
                    mLastFirstPosition = firstPosition;
                    
                }
            }
            
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int firstVisibleItem = LayoutManagerHelper.getFirstVisiblePosition(mLayoutManager);
                int visibleItemCount = recyclerView.getChildCount();

                int totalItemCount = mAdapter.getItemCount();

                int lastInScreen = firstVisibleItem + visibleItemCount;

                // With 51 items, first visible at 42 and 8 children, 42 + 8 = 50 >= 50, so the
                // next page is requested.
                if (lastInScreen >= totalItemCount -1) { // -1 refers to new footer
                    if (mAdapter.keepOnAppending.get()) {
                        NewsHelper.itemFilter.nextPage();
                        // Cleared before reloading so further scroll events do not move the page
                        // forward again. onLoadFinished sets it again only if the new cursor
                        // filled every page.
                        mAdapter.stopAppending();
                        NewsItemListFragment.this.refresh();
                    }
                }
            }
        });
    }
    
    /**
     * Non-forced refresh, so while paused it only marks the data as changed.
     */
    public void refresh() {
        refresh(false);
    }

    public void refresh(boolean force) {
    	refresh(force, false);
    }
    
    /**
     * Restarts the item loader, or only sets mDataChanged when the fragment is not in front and
     * force is false. Nothing happens without an activity.
     */
    public void refresh(boolean force, boolean uiChanged) {
        if (getActivity() != null) {
            if (!mIsInFront && (!force)) {
                mDataChanged = true;
            } else {
                // LOADER_ITEM_LIST is the only loader this fragment uses; restarting it re-runs the
                // query with the current NewsHelper.itemFilter.
                getLoaderManager().restartLoader(ReaderConst.LOADER_ITEM_LIST, null, this);
            }
            // Stored even when the reload is put off. While it is true the holders redo their full
            // binding even for an unchanged item.
            mUiChanged = uiChanged;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (getActivity() == null)
            return null;
        
        Context c = getActivity().getApplicationContext();
        
        return NewsManager.getItemLoader(c, NewsHelper.itemFilter);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor csr) {
        if (getActivity() == null) return;
        if (csr == null)    return;

        mDataChanged = false;

        int count = csr.getCount();

        if (mIsHoneyCombTablet) {
            // moveToFirst on an empty cursor finds no row, so the id is read only when count is
            // above 0 and is 0 otherwise.
            csr.moveToFirst();

            long id = (count == 0) ? (0) : csr.getLong(csr.getColumnIndex("_id"));

            if (id != mSavedFirstId || count != mSavedCount) {
                ReaderVar.dataSetChanged = true;
            }

            mSavedFirstId = id;
            mSavedCount = count;
        }
        
        // Pages hold 50 rows. On page 0 a count of 50 means more may exist, so appending stays on;
        // on page 1 a count of 80 is below 100, so it stops.
        if (count > 0 && count >= ((NewsHelper.itemFilter.page + 1) * 50)) {
            mAdapter.restartAppending();
        } else {
            mAdapter.stopAppending();
        }
        
        // The swap comes before the scroll below, so the scroll targets the rows of the new
        // cursor.
        mAdapter.swapCursor(csr);
        mLoadingBar.setVisibility(View.GONE);
        
        // The unread flag on the filter chooses between the two empty messages.
        if (count == 0) {
            if (NewsHelper.itemFilter.unread) {
                mEmptyMessage.setText(getText(R.string.msg_no_item_unread));
            } else {
                mEmptyMessage.setText(getText(R.string.msg_no_item));
            }
        }
        
        // Scrolling to the top wins over a pending position target. Each flag is applied at most
        // once.
        if (mScrollToTop) {
        	LayoutManagerHelper.scrollToPosition(mLayoutManager, 0);
        	mScrollToTop = false;
        } else if (mCurrPosition > -1) {
            LayoutManagerHelper.scrollToPosition(mLayoutManager, mCurrPosition);
            mCurrPosition = -1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    // context menu

    private void createContextMenu(View v) {
    	// Builds a bottom sheet of actions for the item whose holder is the tag of v. It returns
    	// without a menu for an unbound holder (id 0) or for an id no longer found in the
    	// database.
    	if (getActivity() == null)	return;
    	
    	final Context c = getActivity().getApplicationContext();
    	
        ItemViewHolder holder = (ItemViewHolder) v.getTag();
        final long itemId = holder.itemId;
        if (itemId == 0) return;

        // Reloads the item from the database by id instead of reading the cursor, so the read,
        // starred and cached flags used for the labels are fresh.
        final Item item = Item.getItemById(c, itemId, true);
        if (item == null) return;
        
        BottomSheet.Builder builder = new BottomSheet.Builder(getActivity());
        
        builder.title(item.title);
        // Each pair offers the opposite of the item's current state. Both star labels share
        // MENU_STARRED, and toggleItemStar decides the direction.
        if (item.read)	builder.sheet(ReaderConst.MENU_MARK_UNREAD, getText(R.string.menu_mark_unread));
        else			builder.sheet(ReaderConst.MENU_MARK_READ, getText(R.string.menu_mark_read));
        if (Prefs.isReaderDeletableItem(c)) {
            builder.sheet(ReaderConst.MENU_DELETE, getText(R.string.txt_delete));
        }
        builder.sheet(ReaderConst.MENU_MARK_UNTIL, getText(R.string.menu_mark_read_until));        
        builder.sheet(ReaderConst.MENU_SHARE, getText(R.string.txt_share));        
        if (item.cached)	builder.sheet(ReaderConst.MENU_UNSAVE, getText(R.string.menu_unsave_page));
        else				builder.sheet(ReaderConst.MENU_SAVE, getText(R.string.menu_save_page));
        // The save-until or unsave-until choice follows the filter's cached flag, not the item's
        // own state.
        if (NewsHelper.itemFilter.cached) builder.sheet(ReaderConst.MENU_UNSAVE_UNTIL, getText(R.string.menu_unsave_pages_until));
        else builder.sheet(ReaderConst.MENU_SAVE_UNTIL, getText(R.string.menu_save_pages_until));
        if (item.hasMedia()) 		builder.sheet(ReaderConst.MENU_PODCAST, getText(R.string.download_podcast));
        if (item.starred)	builder.sheet(ReaderConst.MENU_STARRED, getText(R.string.menu_remove_star));
        else				builder.sheet(ReaderConst.MENU_STARRED, getText(R.string.menu_add_star));
        
        // which is the id passed to sheet(), so each case matches one of the entries added above.
        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	switch (which) {
                case ReaderConst.MENU_SHARE:
                    NewsHelper.sendTo(getActivity(), item, true);
                    break;
                case ReaderConst.MENU_MARK_READ:
                    markAsRead(new long[] { itemId }, null, null);
                    break;
                case ReaderConst.MENU_MARK_UNREAD:
                    markAsRead(null, new long[] { itemId }, null);
                    break;
                case ReaderConst.MENU_MARK_UNTIL:
                	markReadUntil(itemId);
                    break;
                case ReaderConst.MENU_STARRED:
                	toggleItemStar(item);
                    break;
                case ReaderConst.MENU_SAVE:
                    NewsHelper.savePage(c, String.valueOf(itemId));
                    break;
                case ReaderConst.MENU_SAVE_UNTIL:
                    savePageUntil(itemId);
                    break;
                case ReaderConst.MENU_UNSAVE:
                	unsavePage(itemId);
                	// Only the single unsave reloads the list directly after its edit.
                	refresh(false);
                	break;
                case ReaderConst.MENU_UNSAVE_UNTIL:
                	unsavePageUntil(itemId);
                	break;
                case ReaderConst.MENU_DELETE:
                    mNewsManager.deleteItem(itemId);
                    break;
            	}
            }
        }).show();
    }

    // item action

    public void markAsRead(long[] readIds, long[] unreadIds, String[] topicUids) {
    	// Passes the ids to a fresh NewsManager's markAsReadTask. Any of the three arrays may be
    	// null, as the callers here pass, and nothing happens once the fragment is detached.
    	if (getActivity() == null)	return;
    	Context c = getActivity().getApplicationContext();
    	
        NewsManager.newInstance(c).markAsReadTask(readIds, unreadIds, topicUids);
    }

    /**
     * Marks the rows at positions pos to pos + num - 1 as read, taking only the rows whose read
     * column is 0.
     */
    private void markAsRead(int pos, int num) {
        List<Long> itemIds = new ArrayList<>();
        Set<String> channelUids = new HashSet<>();

        // pos 3 and num 2 read rows 3 and 4. Each row is read from the cursor at that position
        // through mAdapter.getItem.
        for (int i = 0; i < num; i++) {
            Cursor cursor = mAdapter.getItem(pos + i);
            int _id = cursor.getColumnIndex("_id");
            int read = cursor.getColumnIndex("read");
            int tag_uid = cursor.getColumnIndex("tag_uid");
            // Collects the ids of unread rows and their tag_uid values. The set keeps each tag uid
            // once, even when many rows share it.
            if (cursor.getInt(read) == 0) {
                itemIds.add(cursor.getLong(_id));
                channelUids.add(cursor.getString(tag_uid));
            }
        }
        // When every row was already read, no task is started.
        if (itemIds.size() > 0) {
            markAsRead(Utils.convertLongs(itemIds), null, channelUids.toArray(new String[channelUids.size()]));
        }
    }

    private void toggleItemRead(Item item) {
        // Marks a read item unread and an unread item read, by id only, with no topic uids. A null
        // item does nothing.
        if (item != null) {
            long[] ids = new long[] { item.id };
            String[] subIds = null;
            
            if (item.read) {
            	markAsRead(null, ids, subIds);
            } else {
            	markAsRead(ids, null, subIds);
            }
        }
    }
    
    private void toggleItemStar(Item item) {
    	// Flips the star through NewsManager. When the save-on-star option is on, it may also save
    	// the page.
    	if (getActivity() == null || item == null)	return;
    	
        Context c = getActivity().getApplicationContext();

        if (item.starred) {
        	mNewsManager.editItemStar(item, false);
        } else {
        	mNewsManager.editItemStar(item, true);
        }
        
        // The page is saved only when item.starred is still false after the edit call, the item
        // has no cached page and the savePageOnStar option is on.
        if (!item.starred && !item.cached && ReaderVar.getReaderOptions(c).savePageOnStar) {
            NewsHelper.savePage(getActivity(), String.valueOf(item.id));
        }
    }
    
    private void toggleItemSave(Item item) {
    	// A cached item has its saved page deleted, and any other item gets its page saved through
    	// NewsHelper.
    	if (item == null || getActivity() == null)	return;
    	
        if (item.cached) {
            unsavePage(item);
        } else {
            NewsHelper.savePage(getActivity(), String.valueOf(item.id));
        }
    }
    
    public void toggleListView(int view) {
    	// Switches the list style: it updates the in-memory options, saves the choice in Prefs and
    	// installs the matching layout manager.
    	if (getActivity() == null)	return;
    	Context c = getActivity().getApplicationContext();
    	
    	ReaderVar.getReaderOptions(c).itemListView = view;
        Prefs.setItemListView(c, view);
        initLayoutManager(view);
        // Holders are inflated with a style-specific layout but share one view type, so the pool
        // is replaced to keep old-style holders from being reused.
        mRecyclerView.setRecycledViewPool(null);
    }
    
    private void initLayoutManager(int view) {
    	// Grid uses a 6-span GridLayoutManager, card a StaggeredGridLayoutManager with the
    	// resource column count, and anything else a vertical LinearLayoutManager.
    	if (getActivity() == null)	return;
    	
    	Context c = getActivity().getApplicationContext();

        if (view == ReaderConst.LIST_VIEW_GRID) {
            // grid
            final int spanSize = c.getResources().getDimensionPixelSize(R.dimen.item_grid_span_size);
        	mLayoutManager = new GridLayoutManager(getActivity(), GRID_MAX_SPAN);
            ((GridLayoutManager)mLayoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    // Columns are the measured width divided by the span size resource, with at
                    // least 1. A width of 720 with a span size of 360 gives 2 columns of 3 spans
                    // each. Before measurement the width is 0, which gives 1 column of 6 spans.
                    return GRID_MAX_SPAN / Math.max(mRecyclerView.getMeasuredWidth() / spanSize, 1);
                }
            });
        } else if (view == ReaderConst.LIST_VIEW_CARD) {
            // cards
            final int spanCount = c.getResources().getInteger(R.integer.item_card_span_count);
        	// The column count comes from a resource, so it can differ by configuration.
        	// onConfigurationChanged can later force a single column.
        	mLayoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        } else {
        	mLayoutManager = new LinearLayoutManager(getActivity());
        }
        
        mRecyclerView.setLayoutManager(mLayoutManager);
    }
    
    public void onConfigurationChanged(boolean singleSpan) {
        // only necessary for staggered-layout
    	if (getActivity() == null)	return;
        if (!(mLayoutManager instanceof StaggeredGridLayoutManager)) return;
        
        Context c = getActivity().getApplicationContext();
        int spanCount = singleSpan ? 1 : c.getResources().getInteger(R.integer.item_card_span_count);

        ((StaggeredGridLayoutManager)mLayoutManager).setSpanCount(spanCount);
    }
    
    // scrolling
    
    public boolean onKeyUp(int keyCode) {
        // Scrolls on a volume key release when the volume-key option asks for it. It returns true
        // only when the key was used.
        boolean consumed = false;
        
        if (getActivity() == null)	return consumed;        
        Context c = getActivity().getApplicationContext();
        
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            switch (ReaderVar.getReaderOptions(c).itemListVolumeKey) {
            case ReaderConst.PREF_ITEM_LIST_VOLUME_SCROLL:
            case ReaderConst.PREF_ITEM_LIST_VOLUME_SCROLL_MARK_READ:
            	// Volume up only pages up; the mark-read variant is treated the same as plain
            	// scrolling here.
            	pageUp();
                consumed = true;
                break;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            switch (ReaderVar.getReaderOptions(c).itemListVolumeKey) {
            case ReaderConst.PREF_ITEM_LIST_VOLUME_SCROLL:
            	pageDown(false);
                consumed = true;
                break;
            case ReaderConst.PREF_ITEM_LIST_VOLUME_SCROLL_MARK_READ:
            	pageDown(true);
                consumed = true;
                break;
            }
        }
        
        return consumed;
    }

    public boolean onKeyDown(int keyCode) {
        // Pairs with onKeyUp. Claiming both volume key presses when the option is above 0 keeps
        // the keys from also changing the volume.
        boolean consumed = false;
        
        if (getActivity() == null)	return consumed;        
        Context c = getActivity().getApplicationContext();
        
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            if (ReaderVar.getReaderOptions(c).itemListVolumeKey > 0) {
                consumed = true;
            }
        }
        
        return consumed;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void pageUp() {
        int firstPos = LayoutManagerHelper.getFirstVisiblePosition(mLayoutManager);
        int lastPos = LayoutManagerHelper.getLastVisiblePosition(mLayoutManager);
        
        // With first 10 and last 16, one screen is 6 rows, so the target is 4. From first 3 the
        // target would be negative and becomes 0.
        int selection = firstPos - (lastPos - firstPos);
        mRecyclerView.smoothScrollToPosition(selection < 0 ? 0 : selection);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void pageDown(boolean markAsRead) {
        int lastPos = LayoutManagerHelper.getLastVisiblePosition(mLayoutManager);
        if (markAsRead) {
            int firstPos = LayoutManagerHelper.getFirstVisiblePosition(mLayoutManager);
            // Marks from the first visible row for lastPos - firstPos rows. With first 10 and last
            // 16 that marks rows 10 to 15.
            int num = lastPos - firstPos;
            
            if (lastPos + 1 >= mAdapter.getCount()) {
                // the footer may be the last visible row: count up to the final item only
                num = mAdapter.getCount() - firstPos;
            }
            markAsRead(firstPos, num);
        }
        
        LayoutManagerHelper.scrollToPosition(mLayoutManager, lastPos);
        
        // if last position is last item or footer -> go back to Menu
        View lastView = mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1);
        // Uses the same footer detection as the scroll listener. When the last item is bound and
        // the footer fully fits on screen, the menu opens.
        if (lastView != null) {
            View footerView = null;
            // check for footer view
            if (lastView.getTag() == null) {
                footerView = lastView;
                lastView = mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1 - mHeaderAdapter.getFooterCount());
            }

            long lastViewId = ((ItemViewHolder) lastView.getTag()).itemId;
            long lastId = mAdapter.getItemId(mAdapter.getCount() - 1);

            if (lastViewId == lastId && footerView != null) {
                if (footerView.getBottom() <= mRecyclerView.getMeasuredHeight()) {
                    HomeActivity.openMenu(getActivity());
                }
            }
        } else {
            // An empty list has no children, so the menu opens at once.
            HomeActivity.openMenu(getActivity());
        }
    }

    // swipe actions
    
    public String getSwipeActionText(Item item, int action) {
    	// Gives the label for a swipe action, which names what the swipe would do in the item's
    	// current state. For example, a read item shows the mark-unread text. Other actions return
    	// null.
    	String text = null;
    	
    	switch (action) {
		case ReaderConst.PREF_ACTION_READ:
			text = getString(item.read ? R.string.menu_mark_unread : R.string.menu_mark_read);
			break;
			
		case ReaderConst.PREF_ACTION_STAR:
			text = getString(item.starred ? R.string.menu_remove_star : R.string.menu_add_star);
			break;
			
		case ReaderConst.PREF_ACTION_SAVE:
			text = getString(item.cached ? R.string.menu_unsave_page : R.string.menu_save_page);
			break;
		}
		
		return text;
    }
    
    public void doSwipeAction(Item item, int action) {
		// Runs the read, star or save toggle for the item. It does nothing when detached, for a
		// null item or for PREF_ACTION_NONE.
		if (getActivity() == null || item == null || action == ReaderConst.PREF_ACTION_NONE)	return;
		
    	switch (action) {
		case ReaderConst.PREF_ACTION_READ:
			toggleItemRead(item);
			break;
			
		case ReaderConst.PREF_ACTION_STAR:
			toggleItemStar(item);
			break;
			
		case ReaderConst.PREF_ACTION_SAVE:
			toggleItemSave(item);
			break;
		}
	}

    // onclick

    @Override
    public void onClick(View v) {
        // The quick action buttons share this listener and carry the item id as their tag. Their
        // id tells left from right. The footer marks all items read through whichever home
        // activity hosts the fragment.
        if (getActivity() == null) return;
        Context c = getActivity().getApplicationContext();

        switch (v.getId()) {
        
        case R.id.left_action:
        case R.id.right_action:
        	ReaderOptions options = ReaderVar.getReaderOptions(c);
            // The tag is set to the item id in the holders' bind methods, which unboxes as a Long
            // here.
            long itemId = (Long) v.getTag();
            int action = v.getId() == R.id.left_action ? options.itemListLeftAction : options.itemListRightAction;
            doQuickAction(itemId, action, v);
            break;
        
        case R.id.footer:
            // Only the two home activities shown are handled; any other host ignores the footer
            // click.
            if (getActivity() instanceof HomeActivity)  ((HomeActivity) getActivity()).markAllRead();
            else if (getActivity() instanceof HomeTabletActivity) ((HomeTabletActivity) getActivity()).markAllRead();
            break;

        }
    }
    
    // quick action

    public void doQuickAction(long itemId, int action, View v) {
    	// Runs a quick action on the item, reloaded from the database by id. It returns early when
    	// detached or when the id no longer exists.
    	if (getActivity() == null)	return;
        
        Context c = getActivity().getApplicationContext();
        
        final Item item = Item.getItemById(c, itemId, true);
        if (item == null)	return;
        
        switch (action) {

        case ReaderConst.PREF_ACTION_READ: {
            // mark read
            if (v.isSelected()) {
                markAsRead(null, new long[] { item.id }, null);
            } else {
                markAsRead(new long[] { item.id }, null, null);
            }
            v.setSelected(v.isSelected() ? false : true);
            break;
        }

        case ReaderConst.PREF_ACTION_STAR: 
            // star
            if (v.isSelected()) {
            	// Like the read case, selected here means starred.
            	mNewsManager.editItemStar(item, false);
            } else {
            	mNewsManager.editItemStar(item, true);
            }
            v.setSelected(v.isSelected() ? false : true);
            break;

        case ReaderConst.PREF_ACTION_SAVE: {
            toggleItemSave(item);
            break;
        }

        case ReaderConst.PREF_ACTION_OPEN_IN_BROWSER: {
            // Opening in the browser also marks an unread item read.
            ActivityUtils.openInBrowser(getActivity(), item.link);
            if (!item.read) markAsRead(new long[] { item.id }, null, null);
            break;
        }

        case ReaderConst.PREF_ACTION_FACEBOOK: {
            ReaderUtils.sendToFacebook(getActivity(), item.title, item.link);
            break;
        }

        case ReaderConst.PREF_ACTION_TWITTER: {
            String text = item.title + " - " + item.link;
            ActivityUtils.sendToTwitter(getActivity(), text);
            break;
        }

        case ReaderConst.PREF_ACTION_GOOGLE_PLUS: {
            String text = item.title + " - " + item.link;
            ActivityUtils.sendToGooglePlus(getActivity(), text);
            break;
        }

        case ReaderConst.PREF_ACTION_READABILITY: {
            // Shares through the Readability dialog and shows any error as a toast. A 401 status
            // clears the stored Readability tokens.
            ReadabilityDialog.share(getFragmentManager(), item.link, "YOUR_READABILITY_CONSUMER_KEY", "YOUR_READABILITY_CONSUMER_SECRET", new ReadabilityDialog.OnFinishedListener() {
                @Override
                public void onFinished(int statusCode, String error) {
                    if (getActivity() == null)  return;
                    Context c = getActivity().getApplicationContext();
                    if (error != null)  AndroidUtils.showToast(c, error);

                    if (statusCode == 401) {
                        Prefs.removeReadabilityTokens(c);
                    }
                }
            });
            break;
        }

        case ReaderConst.PREF_ACTION_POCKET: {
            // Pocket follows the same pattern as Readability. A 401 status clears the stored
            // Pocket data.
            PocketDialog.share(getFragmentManager(), "YOUR_POCKET_CONSUMER_KEY", item.title, item.link, "News+", new PocketDialog.OnFinishedListener() {
                @Override
                public void onFinished(int statusCode, String error) {
                    if (getActivity() == null)  return;
                    Context c = getActivity().getApplicationContext();
                    if (error != null)  AndroidUtils.showToast(c, error);

                    if (statusCode == 401) {
                        Prefs.removePocketDataV2(c);
                    }
                }
            });
            break;
        }

        case ReaderConst.PREF_ACTION_INSTAPAPER: {
            // Instapaper follows the same pattern. A 401 status clears the stored Instapaper data.
            InstapaperDialog.share(getFragmentManager(), item.title, item.link, "News+", new InstapaperDialog.OnFinishedListener() {
                @Override
                public void onFinished(int statusCode, String error) {
                    if (getActivity() == null)  return;
                    Context c = getActivity().getApplicationContext();
                    if (error != null)  AndroidUtils.showToast(c, error);

                    if (statusCode == 401) {
                        Prefs.removeInstapaperData(c);
                    }
                }
            });
            break;
        }

        case ReaderConst.PREF_ACTION_SHARE: {
            NewsHelper.sendTo(getActivity(), item, true);
            break;
        }

        }

    }

    public void initQuickActionImage(Item item, int action, ImageView v) {
        
        // Picks the icon for the dark or light theme. Only the read and star actions also show
        // state, through the selected flag that doQuickAction reads back.
        switch (action) {
        
        case ReaderConst.PREF_ACTION_READ: {
            v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_read_selector_dark : R.drawable.ic_qa_read_selector);
            // Selected means read; the star case below uses selected to mean starred.
            v.setSelected(item.read);
            break;
        }

        case ReaderConst.PREF_ACTION_STAR: {
            v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_star_selector_dark : R.drawable.ic_qa_star_selector);
            v.setSelected(item.starred);
            break;
        }

        case ReaderConst.PREF_ACTION_SAVE: {
            v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_save_dark : R.drawable.ic_qa_save_light);
            break;
        }

        case ReaderConst.PREF_ACTION_SHARE: {
            v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_share_dark : R.drawable.ic_qa_share_light);
            break;
        }

        case ReaderConst.PREF_ACTION_OPEN_IN_BROWSER: {
            v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_web_dark : R.drawable.ic_qa_web_light);
            break;
        }
        
        case ReaderConst.PREF_ACTION_FACEBOOK: {
            v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_facebook_dark : R.drawable.ic_qa_facebook_light);
            break;
        }

        case ReaderConst.PREF_ACTION_TWITTER: {
            v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_twitter_dark : R.drawable.ic_qa_twitter_light);
            break;
        }

        case ReaderConst.PREF_ACTION_GOOGLE_PLUS: {
            v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_googleplus_dark : R.drawable.ic_qa_googleplus_light);
            break;
        }

        case ReaderConst.PREF_ACTION_READABILITY: {
            v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_readability_dark : R.drawable.ic_qa_readability_light);
            break;
        }

        case ReaderConst.PREF_ACTION_POCKET: {
            v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_pocket_dark : R.drawable.ic_qa_pocket_light);
            break;
        }

        case ReaderConst.PREF_ACTION_INSTAPAPER: {
            v.setImageResource(ThemeManager.isDarkTheme() ? R.drawable.ic_qa_instapaper_dark : R.drawable.ic_qa_instapaper_light);
            break;
        }

        }
        
    }

    // mark read until

    public void markReadUntil(long itemId) {
        // Uses AsyncTask.execute, unlike the save and unsave tasks, which use the parallel helper.
        new MarkReadUntilTask().execute(itemId);
    }

    /**
     * Marks every unread row from the top of the current filter's results down to the given item,
     * inclusive, on a background thread, then reloads the list.
     */
    private class MarkReadUntilTask extends AsyncTask<Long, Void, Void> {
        // The rows are walked in a cursor of their own, made by a loader built here on the UI
        // thread: the adapter's cursor is moved by the binding on the UI thread meanwhile.
        private final CursorLoader mLoader = NewsManager.getItemLoader(getActivity().getApplicationContext(), NewsHelper.itemFilter);

        @Override
        protected Void doInBackground(Long... params) {
            final Cursor cursor = mLoader.loadInBackground();

            try {
                // Sets the shared filter's reading time to -1 before the marking happens.
                NewsHelper.itemFilter.readingTime = -1;
                // With the unread filter set, the reload after marking scrolls to the top.
                if (NewsHelper.itemFilter.unread) mScrollToTop = true;

                long untilItemId = params[0];
                int count = 0;
                List<Long> readItemIds = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    int _id = cursor.getColumnIndex("_id");
                    int read = cursor.getColumnIndex("read");

                    long itemId;

                    // The target row is handled before the loop checks for it. For rows A, B, C
                    // with C as the target, all three are visited. If the target is not found, the
                    // whole cursor is walked.
                    do {
                        itemId = cursor.getLong(_id);
                        if (cursor.getInt(read) == 0) {
                            readItemIds.add(itemId);
                            count++;
                        }
                    } while (cursor.moveToNext() && itemId != untilItemId);
                }

                if (readItemIds.size() > 0) {
                    try {
                        // A failure here is swallowed, and count still reports the rows found
                        // unread.
                        mNewsManager.markAsRead(Utils.convertLongs(readItemIds), null, null);
                    } catch (Exception e) {
                    	
                    }
                }

                // Passes the shared filter the number of rows this task found unread.
                NewsHelper.itemFilter.refreshUnreadCount(count);

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor belongs to this task, so it is closed here whether or not the walk
                // failed.
                if (cursor != null) cursor.close();
            }

            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() == null) return;
            // Reloads so the marked rows show their new state, unless the fragment has been
            // detached.
            refresh(false);
        }
        
    }

    // save page until

    public void savePageUntil(long itemId) {
        // Runs through AsyncTaskExecutionHelper.executeParallel.
        AsyncTaskExecutionHelper.executeParallel(new SavePageUntilTask(), itemId);
    }

    /**
     * Collects the ids from the top of the current results down to the given item, inclusive, and
     * saves their pages in one NewsHelper.savePage call on the UI thread.
     */
    private class SavePageUntilTask extends AsyncTask<Long, Void, String> {
        // a cursor of its own, as in MarkReadUntilTask
        private final CursorLoader mLoader = NewsManager.getItemLoader(getActivity().getApplicationContext(), NewsHelper.itemFilter);

        @Override
        protected String doInBackground(Long... params) {
            if (getActivity() == null) return null;

            StringBuilder idBuilder = null;

            Cursor cursor = mLoader.loadInBackground();

            try {
                long untilItemId = params[0];

                if (cursor.moveToFirst()) {

                    int _id = cursor.getColumnIndex("_id");

                    long itemId;

                    // Ids are joined with "&": rows 12, 15 and 18 give "12&15&18", the same form
                    // as the single id that savePage receives elsewhere.
                    do {
                        itemId = cursor.getLong(_id);

                        if (idBuilder == null) {
                            idBuilder = new StringBuilder(String.valueOf(itemId));
                        } else {
                            idBuilder.append("&").append(itemId);
                        }

                    } while (cursor.moveToNext() && itemId != untilItemId);
                }

                // An empty cursor builds nothing and returns null, so onPostExecute skips saving.
                if (idBuilder == null) return null;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                if (cursor != null) cursor.close();
            }

            return idBuilder.toString();
        }

        @Override
        protected void onPostExecute(String itemIds) {
            // Also covers the error and detached cases, which return null from doInBackground.
            if (itemIds == null || itemIds.length() == 0) return;
            if (getActivity() == null) return;

            NewsHelper.savePage(getActivity(), itemIds);
        }
        
    }

    // unsave page until

    public void unsavePageUntil(long itemId) {
        // Runs through AsyncTaskExecutionHelper.executeParallel, like savePageUntil.
        AsyncTaskExecutionHelper.executeParallel(new UnsavePageUntilTask(), itemId);
    }

    /**
     * Clears the cached flag and deletes the saved page folders of every row from the top down to
     * the given item, inclusive, regardless of each row's current cached state.
     */
    private class UnsavePageUntilTask extends AsyncTask<Long, Void, Void> {
        // a cursor of its own, as in MarkReadUntilTask
        private final CursorLoader mLoader = NewsManager.getItemLoader(getActivity().getApplicationContext(), NewsHelper.itemFilter);

        @Override
        protected Void doInBackground(Long... params) {
            if (getActivity() == null) return null;

            Context c = getActivity().getApplicationContext();

            Cursor cursor = mLoader.loadInBackground();

            try {
                long untilItemId = params[0];

                if (cursor.moveToFirst()) {

                    int _id = cursor.getColumnIndex("_id");
                    int uid = cursor.getColumnIndex("uid");

                    List<Long> itemIds = new ArrayList<>();
                    List<String> itemUids = new ArrayList<>();
                    long itemId;

                    // Every visited row is included, with the same inclusive stop as the other
                    // until-tasks.
                    do {
                        itemId = cursor.getLong(_id);
                        
                        itemIds.add(itemId);
                        itemUids.add(cursor.getString(uid));

                    } while (cursor.moveToNext() && itemId != untilItemId);
                    
                    // The database flag is cleared for all rows first, then each row's folder
                    // under the offline cache location is deleted if it exists.
                    if (itemIds.size() > 0) {
                        mNewsManager.editItemCache(Utils.convertLongs(itemIds), 0);
                        String path = Prefs.getOfflineCacheLocation(c);
                        for (String itemUid : itemUids) {
                            File f = new File(NewsHelper.getCachePath(path, itemUid));
                            if (f.exists()) {
                                IOUtilities.deleteDirectory(f);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }

            return null;
        }
        
    }

    // page delete

    private void unsavePage(long itemId) {
    	// Reloads the item by id and passes it to the Item overload. A missing item becomes null
    	// and is ignored there.
    	if (getActivity() == null)	return;
    	
    	Item item = Item.getItemById(getActivity().getApplicationContext(), itemId, false);
        unsavePage(item);
    }
    
    private void unsavePage(Item item) {
    	// Deletes the item's saved page folder, then clears its cached flag. It does nothing for
    	// an item that is not marked cached.
    	if (getActivity() == null || item == null || !item.cached)	return;
    	
    	Context c = getActivity().getApplicationContext();
        try {
            String path = Prefs.getOfflineCacheLocation(c);
            File f = new File(NewsHelper.getCachePath(path, item.uid));
            if (f.exists()) {
                IOUtilities.deleteDirectory(f);
            }
            
            // Runs after the folder delete, so if deleting throws, the flag stays set and the
            // error is shown as a toast.
            mNewsManager.editItemCache(item.id, 0);
            
        } catch (Exception e) {
        	AndroidUtils.showToast(getActivity(), e.getLocalizedMessage());
        }
    }
    
    // list

    private class ItemsAdapter extends CursorAdapter<ItemViewHolder> {
        /**
         * One Item is reused for every bind and refilled from the cursor each time, so holders
         * must not keep a reference to it.
         */
        Item item = null;
        /**
         * True while more pages may exist. onScrolled reads it, and onLoadFinished and onScrolled
         * change it.
         */
        AtomicBoolean keepOnAppending = new AtomicBoolean(false);
        
        /**
         * Counts the card and grid holders created. Each holder's number is passed to
         * ThemeManager.getBackgroundResource for its thumbnail background. init resets it.
         */
        int vhCreated = 0;

        private ItemsAdapter(Context c, Cursor csr) {
            // Constructed with FLAG_REGISTER_CONTENT_OBSERVER. Tablet mode raises the snippet
            // limit from 200 to 400 characters.
            super(c, csr, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
            init();
            if (mIsHoneyCombTablet) {
                mMaxChars = 400;
            }
        }

        public void init() {
            Context c = getContext();
            int connectionType = AndroidUtils.getConnectionType(c);
            // Network image loads are blocked when thumbnails are off, when there is no
            // connection, or when the setting is 2 and the connection is not Wi-Fi. The rule is
            // computed here and by initFragment, not on every bind.
            mDenyNetworkLoad = !mShowRichArticleThumbnail || connectionType == AndroidUtils.CONNECTION_NONE ||
                    (mDisplayRichArticleThumbnail == 2 && connectionType != AndroidUtils.CONNECTION_WIFI);
            
            vhCreated = 0;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context c = parent.getContext();
            boolean hasSwipeAction = ReaderVar.getReaderOptions(c).hasSwipeAction();
            ItemViewHolder vh;
            
            if (ReaderVar.getReaderOptions(c).itemListView == ReaderConst.LIST_VIEW_GRID) {
                View v = LayoutInflater.from(c).inflate(hasSwipeAction ? R.layout.item_grid_swipe_row : R.layout.item_grid_row, parent, false);
                vh = new GridViewHolder(c, v, vhCreated++);
            } else if (ReaderVar.getReaderOptions(c).itemListView == ReaderConst.LIST_VIEW_CARD) {
                View v = LayoutInflater.from(c).inflate(hasSwipeAction ? R.layout.item_card_swipe_row : R.layout.item_card_row, parent, false);
                vh = new CardViewHolder(c, v, vhCreated++);
            } else {
                View v = LayoutInflater.from(c).inflate(hasSwipeAction ? R.layout.item_list_swipe_row : R.layout.item_list_row, parent, false);
                vh = new ListViewHolder(c, v);
            }
            
            return vh;
        }

        @Override
        public void onBindViewHolder(Context c, ItemViewHolder vh, Cursor csr) {
        	if (item == null) {
                item = new Item(csr);
            } else {
                item.init(csr);
            }
        	
            if (vh instanceof ListViewHolder) {
                ((ListViewHolder)vh).onBindViewHolder(c, csr, item);
            } else if (vh instanceof CardViewHolder) {
                ((CardViewHolder)vh).onBindViewHolder(c, item);
            } else if (vh instanceof GridViewHolder) {
                ((GridViewHolder)vh).onBindViewHolder(c, item);
            }
            
            // Set only after the holder's own bind, so during binding itemId still holds the
            // previously bound id. The holders compare the two ids to skip the costly part when
            // the same item is bound again.
            vh.itemId = item.id;
            // The cursor position, which the swipe listener later uses to read the row back from
            // the adapter.
            vh.position = csr.getPosition();
        }
        
        @Override
        protected void onContentChanged() {
            
        }

        public void stopAppending() {
            keepOnAppending.set(false);
        }

        public void restartAppending() {
            keepOnAppending.set(true);
        }
        
        // checked
        
        public void setItemCheckedByPosition(int position) {
            // Checking by position looks up the id there. Both setters rebind every row so the row
            // checked before is cleared.
            mCheckedId = getItemId(position);
            notifyDataSetChanged();
        }
        
        public void setItemCheckedById(long id) {
        	mCheckedId = id;
            notifyDataSetChanged();
        }
        
    }
    
    /**
     * The base holder. Subclasses set row and may add swipe labels. A click opens the item and
     * checks its row.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Checkable row;
        
        public TextView swipeActionLeft;
        public TextView swipeActionRight;
        
        /**
         * 0 means not bound yet, and a click then does nothing. After a bind it keeps the last id
         * so the next bind can compare.
         */
        public long itemId = 0;
        public int position = -1;
        
        public Context context;
        
        public ItemViewHolder(Context c, View v) {
            super(v);
            context = c;
            
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Opens the item view with its id and list position through the hosting BaseActivity,
            // then makes it the checked item.
            if (itemId > 0) {
                Intent intent = new Intent("com.lorvivio.android.newsplus.action.NEWS_ITEM_VIEW");
                intent.putExtra("itemId", itemId);
                intent.putExtra("cursorPosition", getPosition());
                ((BaseActivity)getActivity()).openActivityOrFragment(intent);
                
                mCheckedId = itemId;
                row.setChecked(true);
            }
        }
        
        /**
         * Turns on drag edges for the configured swipe actions and removes the bottom panel of an
         * edge that has no action. When neither side is set, the edges are left as they are.
         */
        public void setupSwipeLayout(View v, SwipeLayout swipeLayout) {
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
            
            swipeActionLeft = (TextView)v.findViewById(R.id.swipe_action_left);
            swipeActionRight = (TextView)v.findViewById(R.id.swipe_action_right);

            // Shows each side's label with its animation once the drag passes the threshold. The
            // animation runs only on a change of visibility, not on every update.
            swipeLayout.addSwipeListener(new SimpleSwipeListener() {
                @Override
                public void onUpdate(SwipeLayout swipeLayout, int x, int y) {
                    // prevent the refresh layout from intercepting the swipe
                    mListSwipeLayout.disallowInterceptTouchEvent(true);

                    if (swipeActionLeft != null) {
                        int currentLeftVisibility = swipeActionLeft.getVisibility();
                        // A positive x is a drag to the right, which uncovers the left panel: at x
                        // 200 the left label shows, and at 150 it hides.
                        if (x > SWIPE_ACTION_DISTANCE) {
                            swipeActionLeft.setVisibility(View.VISIBLE);
                            if (currentLeftVisibility == View.INVISIBLE) {
                                swipeActionLeft.startAnimation(mSwipeLeftAnimShow);
                            }
                        } else {
                            swipeActionLeft.setVisibility(View.INVISIBLE);
                            if (currentLeftVisibility == View.VISIBLE) {
                                swipeActionLeft.startAnimation(mSwipeLeftAnimHide);
                            }
                        }
                    }
                    if (swipeActionRight != null) {
                        int currentRightVisibility = swipeActionRight.getVisibility();
                        if (x < -SWIPE_ACTION_DISTANCE) {
                            swipeActionRight.setVisibility(View.VISIBLE);
                            if (currentRightVisibility == View.INVISIBLE) {
                                swipeActionRight.startAnimation(mSwipeRightAnimShow);
                            }
                        } else {
                            swipeActionRight.setVisibility(View.INVISIBLE);
                            if (currentRightVisibility == View.VISIBLE) {
                                swipeActionRight.startAnimation(mSwipeRightAnimHide);
                            }
                        }
                    }
                }
                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                    // reenable touch events
                    mListSwipeLayout.disallowInterceptTouchEvent(false);
                    
                    if (swipeActionLeft != null)  swipeActionLeft.setVisibility(View.INVISIBLE);
                    if (swipeActionRight != null) swipeActionRight.setVisibility(View.INVISIBLE);
                    
                    // perform swipe action
                    if (layout.getSurfaceView().getLeft() > SWIPE_ACTION_DISTANCE) {
                        if (ReaderVar.getReaderOptions(context).itemListSwipeActionLeft > 0) {
                            // Builds a fresh Item from the adapter row at the stored position
                            // rather than using the shared Item.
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
     * The card row: it binds the title, snippet or thumbnail, state icons and quick action
     * buttons, and opens the context menu on a long click.
     */
    public class CardViewHolder extends ItemViewHolder implements View.OnLongClickListener {
        public TextView separator;
        public TextView time;
        public TextView channel;
        public TextView title;
        public TextView summary;
        public ImageView iconUnread;
        public ImageView iconStarred;
        public ImageView iconCached;
        public ImageView iconPodcast;
        public ImageView thumbnail;
        public ImageView leftAction;
        public View leftFiller;
        public ImageView rightAction;
        public View rightFiller;
        
        public CardViewHolder(Context c, View v, int pos) {
            super(c, v);
            row = (CheckableItemCardLayout) v.findViewById(R.id.row); 
            separator = (TextView) v.findViewById(R.id.separator);
            time = (TextView) v.findViewById(R.id.time);
            channel = (TextView) v.findViewById(R.id.channel);
            title = (TextView) v.findViewById(R.id.title);
            // Text size is the list font preference plus a resource offset for cards.
            int plusFontSize = getResources().getInteger(R.integer.item_card_font_size_plus);
            title.setTextSize(mFontSize + plusFontSize);
            summary = (TextView) v.findViewById(R.id.summary);
            summary.setTextSize(mFontSize + plusFontSize);
            iconUnread = (ImageView) v.findViewById(R.id.icon_unread);
            iconStarred = (ImageView) v.findViewById(R.id.icon_starred);
            iconCached = (ImageView) v.findViewById(R.id.icon_cached);
            iconPodcast = (ImageView) v.findViewById(R.id.icon_podcast);
            thumbnail = (ImageView) v.findViewById(R.id.thumb);

            leftAction = (ImageView) v.findViewById(R.id.left_action);
            leftFiller = v.findViewById(R.id.left_filler);
            rightAction = (ImageView) v.findViewById(R.id.right_action);
            rightFiller = v.findViewById(R.id.right_filler);
            
            ReaderOptions options = ReaderVar.getReaderOptions(c);
            // With no action on a side, the button is hidden and a filler 10 dp wide takes its
            // place against the parent edge. Otherwise the filler has no size and the button gets
            // this fragment as its click listener.
            if (options.itemListLeftAction == ReaderConst.PREF_ACTION_NONE) {
                leftAction.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        AndroidUtils.dipToPixel(c, 10), 0);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.left_action);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                leftFiller.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        0, 0);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.left_action);
                leftFiller.setLayoutParams(params);
                leftAction.setVisibility(View.VISIBLE);
                leftAction.setOnClickListener(NewsItemListFragment.this);
            }
            
            if (options.itemListRightAction == ReaderConst.PREF_ACTION_NONE) {
                rightAction.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        AndroidUtils.dipToPixel(c, 10), 0);
                params.addRule(RelativeLayout.LEFT_OF, R.id.right_action);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rightFiller.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        0, 0);
                params.addRule(RelativeLayout.LEFT_OF, R.id.right_action);
                rightFiller.setLayoutParams(params);
                rightAction.setVisibility(View.VISIBLE);
                rightAction.setOnClickListener(NewsItemListFragment.this);
            }

            thumbnail.setBackgroundResource(ThemeManager.getBackgroundResource(pos));
            
            // Swipe layouts get the long-click listener themselves; plain rows get it on the root
            // view.
            SwipeLayout swipeLayout = (SwipeLayout)v.findViewById(R.id.swipe_layout);
            if (swipeLayout != null) {
                swipeLayout.setOnLongClickListener(this);
                setupSwipeLayout(v, swipeLayout);
            } else {
                v.setOnLongClickListener(this);
            }
            // The root view carries this holder as its tag. Long clicks, the footer detection and
            // createContextMenu rely on it.
            v.setTag(this);
        }

        @Override
        public boolean onLongClick(View v) {
            Object o = v.getTag();
            if (o != null) {
                createContextMenu(v);
            } else {
                createContextMenu((View)v.getParent());
            }
            
            return true;
        }
        
        public void onBindViewHolder(Context c, Item item) {
            // The cheap state (action icons, labels, state icons, title color, checked state) is
            // set on every bind. Text and images are set only for a new item or while mUiChanged
            // is set.
            ReaderOptions options = ReaderVar.getReaderOptions(c);

            // When a quick action is star, its button already shows the star state, so the
            // separate star icon is hidden.
            boolean hasStarAction = false;
            if (options.itemListLeftAction == ReaderConst.PREF_ACTION_STAR ||
            		options.itemListRightAction == ReaderConst.PREF_ACTION_STAR) {
                hasStarAction = true;
            }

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
            }
            
            iconStarred.setVisibility(!item.starred || hasStarAction ? View.GONE : View.VISIBLE);
            iconCached.setVisibility(!item.cached ? View.GONE : View.VISIBLE);
            if (item.hasMedia()) {
                iconPodcast.setImageResource(R.drawable.ic_podcast);
                iconPodcast.setVisibility(View.VISIBLE);
            } else {
                iconPodcast.setVisibility(View.GONE);
            }
            
            // The title color is set on every bind because the read state can change without the
            // item changing.
            title.setTextColor(Color.parseColor(ThemeManager.getColorItemListFont(item.read)));

            if (itemId != item.id || mUiChanged) {
                // time
                time.setText(Utils.formatTimeAgo(c, item.publishedTime * 1000L));

                // channel
                String s = item.sharer;
                if (TextUtils.isEmpty(s)) {
                    try {
                        URL url = new URL(item.link);
                        s = url.getHost().replace("www.", "");
                    } catch (MalformedURLException e) {

                    }
                }
                channel.setText(s);

                // title
                title.setText(HtmlUtils.stripTags(item.title));

                if (options.itemRichList) {
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    // A recycled holder may still have a load running for its previous item, so it
                    // is cancelled and the image cleared first.
                    imageLoader.cancelDisplayTask(thumbnail);
                    thumbnail.setImageDrawable(null);

                    // A card shows either a thumbnail or a snippet, never both. Thumbnails are
                    // skipped while a sync is running.
                    if (item.hasImage() && mShowRichArticleThumbnail && !ReaderVar.isSyncing) {
                        summary.setVisibility(View.GONE);
                        thumbnail.setVisibility(View.VISIBLE);
                        imageLoader.denyNetworkDownloads(mDenyNetworkLoad);
                        imageLoader.displayImage(item.getThumbnail(), thumbnail);
                    } else {
                        thumbnail.setVisibility(View.GONE);
                        // shown again below when this item has a snippet
                        summary.setVisibility(View.GONE);

                        // snippet
                        if (mShowRichArticleSnippet && !TextUtils.isEmpty(item.content)) {
                            // Only the first 500 characters are stripped. A cut inside a tag
                            // leaves a partial tag, which the regex removes from its "<" to the
                            // end.
                            s = HtmlUtils.stripTags(item.content.length() > 500 ? item.content.substring(0, 500) : item.content, true);
                            if (s.length() > 0) {
                                if (s.contains("<")) {
                                    s = s.replaceAll("<.*?$", "");
                                }
                                // The snippet is then cut to mMaxChars: 200 by default, or 400 on
                                // the tablet interface.
                                if (s.length() > mMaxChars) {
                                    s = s.substring(0, mMaxChars);
                                }

                                summary.setText(s);
                                summary.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    // A plain list style hides both the thumbnail and the summary.
                    thumbnail.setVisibility(View.GONE);
                    thumbnail.setImageDrawable(null);
                    summary.setVisibility(View.GONE);
                }
            }
            // Only the row whose id equals mCheckedId is checked; every other row is unchecked
            // here.
            row.setChecked(mCheckedId == item.id);
        }
    }
    
    /**
     * The grid tile: a title over a thumbnail with state icons, using the same long-click and
     * swipe setup as the card.
     */
    class GridViewHolder extends ItemViewHolder implements View.OnLongClickListener {
        public TextView title;
        public ImageView thumbnail;
        public View iconStarred;
        public View iconCached;
        public View iconPodcast;
        
        public GridViewHolder(Context c, View v, int pos) {
            super(c, v);
            row = (CheckableItemGridLayout) v.findViewById(R.id.row);
            title = (TextView) v.findViewById(R.id.title);
            int plusFontSize = getResources().getInteger(R.integer.item_grid_font_size_plus);
            title.setTextSize(mFontSize + plusFontSize);
            thumbnail = (ImageView) v.findViewById(R.id.thumb);
            iconStarred = v.findViewById(R.id.icon_starred);
            iconCached = v.findViewById(R.id.icon_cached);
            iconPodcast = v.findViewById(R.id.icon_podcast);
            
            thumbnail.setBackgroundResource(ThemeManager.getBackgroundResource(pos));

            SwipeLayout swipeLayout = (SwipeLayout)v.findViewById(R.id.swipe_layout);
            if (swipeLayout != null) {
                swipeLayout.setOnLongClickListener(this);
                setupSwipeLayout(v, swipeLayout);
            } else {
                v.setOnLongClickListener(this);
            }
            v.setTag(this);
        }

        @Override
        public boolean onLongClick(View v) {
            Object o = v.getTag();
            if (o != null) {
                createContextMenu(v);
            } else {
                createContextMenu((View)v.getParent());
            }
            
            return true;
        }

        public void onBindViewHolder(Context c, Item item) {
            // The grid always shows the star icon, since it has no quick action buttons.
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
            
            // Read items get a light gray title and unread items a white one.
            title.setTextColor(item.read ? Color.LTGRAY : Color.WHITE);
            
            // The title and image are rebuilt only for a new item or while mUiChanged is set. A
            // thumbnail is loaded only when one exists, thumbnails are on and no sync is running.
            if (itemId != item.id || mUiChanged) {
                title.setText(Html.fromHtml(item.title));
                
                ImageLoader imageLoader = ImageLoader.getInstance();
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
     * The list row: one summary text that holds the title and snippet, a day separator, and the
     * same quick action and swipe setup as the card.
     */
    public class ListViewHolder extends ItemViewHolder implements View.OnLongClickListener {
        public TextView separator;
        public TextView time;
        public TextView channel;
        public TextView summary;
        public ImageView iconUnread;
        public ImageView iconStarred;
        public ImageView iconCached;
        public ImageView iconPodcast;
        public ImageView thumbnail;
        public ImageView leftAction;
        public View leftFiller;
        public ImageView rightAction;
        public View rightFiller;
        
        public ListViewHolder(Context c, View v) {
            super(c, v);
            // The checkable row here is the content view, not a view with the row id.
            row = (CheckableItemCardLayout) v.findViewById(R.id.content); 
            separator = (TextView) v.findViewById(R.id.separator);
            time = (TextView) v.findViewById(R.id.time);
            channel = (TextView) v.findViewById(R.id.channel);
            summary = (TextView) v.findViewById(R.id.summary);
            int plusFontSize = getResources().getInteger(R.integer.item_list_font_size_plus);
            // Only the summary is resized, because it also carries the title.
            summary.setTextSize(mFontSize + plusFontSize);
            iconUnread = (ImageView) v.findViewById(R.id.icon_unread);
            iconStarred = (ImageView) v.findViewById(R.id.icon_starred);
            iconCached = (ImageView) v.findViewById(R.id.icon_cached);
            iconPodcast = (ImageView) v.findViewById(R.id.icon_podcast);
            thumbnail = (ImageView) v.findViewById(R.id.thumb);
            
            leftAction = (ImageView) v.findViewById(R.id.left_action);
            leftFiller = v.findViewById(R.id.left_filler);
            rightAction = (ImageView) v.findViewById(R.id.right_action);
            rightFiller = v.findViewById(R.id.right_filler);
                    
            ReaderOptions options = ReaderVar.getReaderOptions(c);
            if (options.itemListLeftAction == ReaderConst.PREF_ACTION_NONE) {
                leftAction.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        AndroidUtils.dipToPixel(c, 10), 0);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.left_action);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                leftFiller.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        0, 0);
                params.addRule(RelativeLayout.RIGHT_OF, R.id.left_action);
                leftFiller.setLayoutParams(params);
                leftAction.setVisibility(View.VISIBLE);
                leftAction.setOnClickListener(NewsItemListFragment.this);
            }
            if (options.itemListRightAction == ReaderConst.PREF_ACTION_NONE) {
                rightAction.setVisibility(View.GONE);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        AndroidUtils.dipToPixel(c, 10), 0);
                params.addRule(RelativeLayout.LEFT_OF, R.id.right_action);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rightFiller.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        0, 0);
                params.addRule(RelativeLayout.LEFT_OF, R.id.right_action);
                rightFiller.setLayoutParams(params);
                rightAction.setVisibility(View.VISIBLE);
                rightAction.setOnClickListener(NewsItemListFragment.this);
            }
            
            SwipeLayout swipeLayout = (SwipeLayout)v.findViewById(R.id.swipe_layout);
            if (swipeLayout != null) {
                swipeLayout.setOnLongClickListener(this);
                setupSwipeLayout(v, swipeLayout);
            } else {
                v.setOnLongClickListener(this);
            }
            v.setTag(this);
        }
        
        @Override
        public boolean onLongClick(View v) {
            Object o = v.getTag();
            if (o != null) {
                createContextMenu(v);
            } else {
                createContextMenu((View)v.getParent());
            }
            
            return true;
        }

        public void onBindViewHolder(Context c, Cursor csr, Item item) {
            // It takes the cursor as well as the item, because the day separator needs the
            // previous row.
            ReaderOptions options = ReaderVar.getReaderOptions(c);

            boolean hasStarAction = false;
            if (options.itemListLeftAction == ReaderConst.PREF_ACTION_STAR ||
                    options.itemListRightAction == ReaderConst.PREF_ACTION_STAR) {
                hasStarAction = true;
            }

            if (options.itemListLeftAction != ReaderConst.PREF_ACTION_NONE) {
                initQuickActionImage(item, options.itemListLeftAction, leftAction);
                leftAction.setTag(item.id);
            }

            if (options.itemListRightAction != ReaderConst.PREF_ACTION_NONE) {
                initQuickActionImage(item, options.itemListRightAction, rightAction);
                rightAction.setTag(item.id);
            }

            if (item.read) {
                iconUnread.setVisibility(View.GONE);
            } else {
                iconUnread.setVisibility(View.VISIBLE);
            }

            iconStarred.setVisibility(!item.starred || hasStarAction ? View.GONE : View.VISIBLE);
            iconCached.setVisibility(!item.cached ? View.GONE : View.VISIBLE);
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

            // One builder is shared by all list holders. It is emptied first, which is only sound
            // because binding happens on one thread.
            mBuilder.setLength(0);
            // The title is wrapped in bold font tags with the theme's read or unread color, then
            // rendered by Html.fromHtml below.
            mBuilder.append("<b><font color='").append(ThemeManager.getColorItemListFont(item.read)).append("'>")
                    .append(HtmlUtils.stripTags(item.title))
                    .append("</font></b>");

            if (options.itemRichList) {

                // snippet
                if (mShowRichArticleSnippet && !TextUtils.isEmpty(item.content)) {
                    // The list cuts at 1500 characters before stripping, then at mMaxChars, and
                    // appends the snippet after " - ".
                    String s = HtmlUtils.stripTags(item.content.length() > 1500 ? item.content.substring(0, 1500) : item.content, true);
                    if (s.length() > 0) {
                        if (s.contains("<")) {
                            s = s.replaceAll("<.*?$", "");
                        }
                        if (s.length() > mMaxChars) {
                            s = s.substring(0, mMaxChars);
                        }

                        mBuilder.append(" - ").append(s);
                    }
                }

                // thumb
                if (itemId != item.id || mUiChanged) {
                    // The thumbnail starts hidden and is made visible only when the image finishes
                    // loading, so rows without an image leave no empty gap.
                    ImageLoader imageLoader = ImageLoader.getInstance();
                    imageLoader.cancelDisplayTask(thumbnail);

                    thumbnail.setVisibility(View.GONE);

                    if (item.hasImage() && mShowRichArticleThumbnail && !ReaderVar.isSyncing) {
                        imageLoader.denyNetworkDownloads(mDenyNetworkLoad);
                        imageLoader.displayImage(item.getThumbnail(), thumbnail, new SimpleImageLoadingListener() {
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
            // Set on every bind, so read-state color changes and snippets show even when the item
            // has not changed.
            summary.setText(Html.fromHtml(mBuilder.toString()));
            
            if (itemId != item.id || mUiChanged) {
                time.setText(Utils.formatTimeAgo(c, item.publishedTime * 1000L));
                
                // channel
                String s = item.sharer;
                if (TextUtils.isEmpty(s)) {
                    try {
                        URL url = new URL(item.link);
                        s = url.getHost().replace("www.", "");
                    } catch (MalformedURLException e) {

                    }
                }
                channel.setText(s);

                // The separator shows the full weekday, day, month and year of the item and
                // appears on the first row or when the previous row falls on another day.
                s = mDateFormat.format(new Date(item.publishedTime * 1000L));
                boolean showSeparator = false;
                int oldIndex = csr.getPosition();

                if (oldIndex == 0) {
                    showSeparator = true;
                } else {
                    // Moving the cursor to the previous row changes the position the adapter is
                    // using, so it is moved back right after the compare.
                    csr.moveToPosition(oldIndex - 1);
                    long prevPublished = csr.getLong(csr.getColumnIndex("published_time"));
                    String prevDay = mDateFormat.format(new Date(prevPublished * 1000L));
                    if (prevDay != null && !prevDay.equals(s)) {
                        showSeparator = true;
                    }
                    csr.moveToPosition(oldIndex); // restore cursor position
                }

                if (showSeparator) {
                    separator.setText(s);
                    separator.setVisibility(View.VISIBLE);
                } else {
                    separator.setVisibility(View.GONE);
                }
            }
            row.setChecked(mCheckedId == item.id);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        mIsInFront = true;
        if (mDataChanged) refresh();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // From now on, non-forced refreshes only set mDataChanged.
        mIsInFront = false;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the filter's reading time in the bundle, which onActivityCreated reads back under
        // "readingTime".
        super.onSaveInstanceState(NewsHelper.itemFilter.saveReadingTime(outState));
    }
    
    @Override
    public void onDestroy() {
        // Undoes the registration from onCreate before the fragment is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshReceiver);
        mRefreshReceiver = null;
        super.onDestroy();
    }

	/**
	 * Set by broadcasts, callers and MarkReadUntilTask, and cleared once onLoadFinished scrolls to
	 * the top.
	 */
	public boolean mScrollToTop = false;
    /**
     * Set on every refresh call and read by the holders to force a full rebind.
     */
    boolean mUiChanged = false;
	/**
	 * The id of the checked item, or 0 for none. It is set by clicks and broadcasts and compared
	 * in every bind.
	 */
	long mCheckedId = 0;
	/**
	 * Reused by ListViewHolder for building the summary HTML.
	 */
	StringBuilder mBuilder = new StringBuilder();
	/**
	 * Formats the day shown on the list separators.
	 */
	SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE, dd. MMMM yyyy");
	/**
	 * The snippet length limit, raised to 400 by the adapter on the tablet interface.
	 */
	int mMaxChars = 200;
	/**
	 * Computed by ItemsAdapter.init and passed to the image loader before each thumbnail load.
	 */
	boolean mDenyNetworkLoad = false;
}
