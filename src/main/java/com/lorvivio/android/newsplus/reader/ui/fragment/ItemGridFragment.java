/*
 * Shows the articles selected by the shared ReaderHelper.itemFilter as a grid of titles with
 * optional thumbnails, loading them from the shared ReaderManager through loader 3 and requesting
 * the next page as the user scrolls near the end. Local broadcasts, lifecycle callbacks and the
 * public refresh methods all lead to refresh. refresh restarts the loader only while the fragment
 * is resumed or when forced; otherwise it sets mDataChanged so that onResume reloads.
 * onLoadFinished swaps the cursor into ItemsAdapter, decides whether another page may be
 * requested, and applies any pending scroll or position request. Context-menu actions, page down,
 * mark-read-on-scroll and the background "until" tasks read rows from the adapter's cursor and
 * pass the collected ids to ReaderManager.
 */
package com.lorvivio.android.newsplus.reader.ui.fragment;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.GridFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Html;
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
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.provider.Item;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.ui.dialog.EditTagFragment;
import com.lorvivio.android.newsplus.ui.HomeActivity;
import com.lorvivio.android.reader.ThemeManager;
import com.lorvivio.android.reader.ui.BaseActivity;
import com.lorvivio.android.reader.ui.view.CheckableItemGridLayout;
import com.lorvivio.android.reader.ui.widget.AbsDefaultHeaderTransformer;
import com.lorvivio.android.reader.ui.widget.PullToRefreshLayout;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.IOUtilities;
import com.lorvivio.android.util.Utils;
import com.lorvivio.android.util.compat.AsyncTaskExecutionHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.Options;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.AbsListViewDelegate;

/**
 * The host activity must be a BaseActivity, because item clicks cast to it. Each grid row's root
 * view must be a CheckableItemGridLayout, because bindView and the position broadcast cast to it.
 */
public class ItemGridFragment extends GridFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	private ItemsAdapter			mAdapter;

	private ReaderManager			mReaderManager;

	private GridView				mGridView;

	private ProgressBar				mLoadingBar;

	private TextView				mEmptyMessage;

	/**
	 * Id of the highlighted item. It is set from the position broadcast and compared with each
	 * row's id in bindView; 0 means no item is highlighted.
	 */
	private long					mCheckedId	= 0;

	/**
	 * A position from the position broadcast that was outside the adapter's current range.
	 * onLoadFinished selects it after the next load and then resets it to -1, which means nothing
	 * is pending.
	 */
	private int						mCurrPosition = -1;

	/**
	 * True between onResume and onPause. While it is false, refresh only records that a reload is
	 * owed.
	 */
	public boolean					mIsInFront	= true;

	/**
	 * Set when a refresh was deferred and cleared by onLoadFinished. It starts true, so the first
	 * onResume reloads.
	 */
	public boolean					mDataChanged = true;

	public boolean					mIsHoneyCombTablet = false;
	/**
	 * First row id and row count from the last load in the tablet layout. Both start at -1, so the
	 * first load always sets ReaderVar.dataSetChanged, because a count can never equal -1.
	 */
	public long 					mSavedFirstId = -1;
	public long 					mSavedCount = -1;
	protected ProgressDialog		mBusy;
	
    private PullToRefreshLayout     mPullToRefreshLayout;
	
	/**
	 * Raw thumbnail preference. mShowRichArticleThumbnail is only whether this value is above
	 * zero, while ItemsAdapter.init also compares the raw value with 2.
	 */
	private int 					mDisplayRichArticleThumbnail;
	private boolean 				mShowRichArticleThumbnail;
    /**
     * The item-list font size preference plus a grid-specific resource increment. newView applies
     * it to every title it creates.
     */
    private int                     mFontSize;

	/**
	 * One-shot request that onLoadFinished consumes after the next load. It takes priority over a
	 * pending mCurrPosition.
	 */
	public boolean					mScrollToTop = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context c = getActivity().getApplicationContext();
		mReaderManager = ReaderVar.getSharedReaderManager(c);
		
		// register for local broadcasts
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lorvivio.android.newsplus.action.UNREAD_MODIFIED");
		filter.addAction("com.lorvivio.android.newsplus.action.FORCE_REFRESH_UI");
		filter.addAction("com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST");
		filter.addAction("com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST_POSITION");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshReceiver, filter);
		
		mIsHoneyCombTablet = ThemeManager.useTabletInterface(c, Prefs.usePhoneUI(c));

		mDisplayRichArticleThumbnail = Prefs.getShowRichThumbnail(c);
		mShowRichArticleThumbnail = mDisplayRichArticleThumbnail > 0;

		// Read here because onActivityCreated passes it to initTouchListener.
		mMarkReadOnScroll = Prefs.isItemListMarkReadOnScroll(c);

        mFontSize = Prefs.getItemListFontSize(c);
        // For example, a preference of 14 plus a resource value of 2 gives titles at size 16.
        int extraFontSize = getResources().getInteger(R.integer.font_size_plus_item_grid);
        mFontSize += extraFontSize;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.item_grid_fragment, container, false);
		mLoadingBar = (ProgressBar) v.findViewById(R.id.loading);
		mEmptyMessage = (TextView) v.findViewById(R.id.empty_message);
		
        mPullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.ptr_layout);
        
        // Pulling starts a sync through ReaderHelper.startSyncSelected. The pull header stays
        // visible until setPullToRefreshComplete runs, which initFragment calls.
        ActionBarPullToRefresh.from(getActivity())
                .options(Options.create()
                        .scrollDistance(.4f)
                        .headerTransformer(new AbsDefaultHeaderTransformer())
                        .build())
                // Mark All Children as pullable
                .allChildrenArePullable()
                // Set the OnRefreshListener
                .listener(new OnRefreshListener() {
					@Override
					public void onRefreshStarted(View view) {
						// The listener can fire after the fragment has been detached, and the sync
						// needs an activity.
						if (getActivity() != null)
							ReaderHelper.startSyncSelected(getActivity(), null, false);
					}
				})
                .useViewDelegate(ListView.class, new AbsListViewDelegate())
                // Finally commit the setup to our PullToRefreshLayout
				.setup(mPullToRefreshLayout);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The grid only exists once the view hierarchy is created, which is why this setup lives
		// here and not in onCreate.
		mGridView = getGridView();
		registerForContextMenu(mGridView);

		// The adapter starts without a cursor; the loader started by refresh below supplies it.
		mAdapter = new ItemsAdapter(getActivity(), null);

		mGridView.setAdapter(mAdapter);
		
		// Restores the filter's reading time from saved state, falling back to the current time. A
		// fresh start always stamps the current time.
		if (savedInstanceState != null) {
			ReaderHelper.itemFilter.readingTime = savedInstanceState.getLong("readingTime", System.currentTimeMillis());
		}
		else {
			ReaderHelper.itemFilter.readingTime = System.currentTimeMillis();
		}

		// Both listeners need mGridView, which was assigned above.
		initTouchListener(mMarkReadOnScroll);
		initScrollListener();
		refresh();
	}

	/**
	 * Resets the scroll-tracking state through initFragment(false) before installing or removing
	 * the touch listener, so counting starts fresh from the top.
	 */
	public void setMarkReadOnScroll(boolean enabled) {
		mMarkReadOnScroll = enabled;
		initFragment(false);
		initTouchListener(enabled);
	}

	/**
	 * Reset the list state.
	 * 
	 * @param scrollToTop
	 *            : if true, scroll to the first position
	 */
	public void initFragment(boolean scrollToTop) {
		mScrollToTop = scrollToTop;
		// Clearing the touch flag and the last first position means the next idle scroll counts
		// marked rows from position 0.
		mOnUserScroll = false;
		mLastFirstPosition = 0;
		mCurrPosition = -1;

		// Re-evaluates whether thumbnails may use the network, since the connection may have
		// changed.
		if (mAdapter != null)
			mAdapter.init();

		if (getActivity() != null) {
			mReaderManager.syncLocalReadsTask();
		}
		
		// reset ActionBar pull-to-refresh view
		setPullToRefreshComplete();
	}

	public void setPullToRefreshComplete() {
        if (mPullToRefreshLayout != null) {
            mPullToRefreshLayout.setRefreshComplete();		
        }
	}
	
	/**
	 * The touch listener only records that the user touched the grid and returns false, so the
	 * grid still handles the scroll. onScrollStateChanged marks rows as read only when this flag
	 * is set, so scrolls made in code do not mark items.
	 */
	public void initTouchListener(boolean markReadOnScroll) {
		if (markReadOnScroll) {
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

	public void initScrollListener() {
		mGridView.setOnScrollListener(mOnScrollListener);
	}
	
	@Override
	public void onGridItemClick(GridView g, View v, int position, long id) {
		// The tag is the ItemViewHolder set in newView. An itemId of 0 means the row has never
		// been bound, so it is not opened.
		Object tag = v.getTag();
		
		if (tag instanceof ItemViewHolder) {
			long itemId = ((ItemViewHolder) tag).itemId;
			
            if (itemId > 0) {
                Intent intent = new Intent("com.lorvivio.android.newsplus.action.READER_ITEM_VIEW");
                intent.putExtra("itemId", itemId);
                // The position broadcast handled below reads an extra with the same name.
                intent.putExtra("cursorPosition", position);

                ((BaseActivity) getActivity()).openActivityOrFragment(intent);			
            }
		}
	}

	public void refresh() {
		refresh(false);
	}
	
	/**
	 * Refresh data by restarting the loader.
	 * 
	 * @param forceUpdate
	 *            : if true, reload even when the fragment is not in front
	 */
	public void refresh(boolean forceUpdate) {
		if (getActivity() != null) {
			if (!mIsInFront && !forceUpdate) {
				mDataChanged = true;
			} else {
				// Restarting replaces any running load, so the new query uses the filter as it is
				// now: page, unread flag and reading time.
				getLoaderManager().restartLoader(3, null, this);
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Returning null when detached means no load runs.
		if (getActivity() == null)
			return null;

		// The loader is built from the shared filter, so changes to it take effect only on the
		// next restart.
		return mReaderManager.getItemLoader(ReaderHelper.itemFilter);
	}

	@TargetApi(11)
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor is ignored, and the previous data stays shown.
		if (getActivity() == null || cursor == null) {
			return;
		}

		mDataChanged = false;

		int count = cursor.getCount();

		if (mIsHoneyCombTablet) {
			// On an empty cursor moveToFirst fails and firstId falls back to 0. For example, a
			// first id of 120 with 50 rows, followed by a first id of 120 with 100 rows, sets the
			// flag because the count changed.
			cursor.moveToFirst();
			long firstId = count == 0 ? 0 : cursor.getLong(cursor.getColumnIndex("_id"));
			if (firstId != mSavedFirstId || count != mSavedCount) {
				ReaderVar.dataSetChanged = true;
			}
			mSavedFirstId = firstId;
			mSavedCount = count;
		}

		// load more
		if (count > 0 && count >= (ReaderHelper.itemFilter.page + 1) * 50) {
			mAdapter.restartAppending();
		} else {
			mAdapter.stopAppending();
		}

		// swapCursor does not close the previous cursor; that stays with the loader that delivered
		// it.
		mAdapter.swapCursor(cursor);
		mLoadingBar.setVisibility(View.GONE); // important to show empty
												// message

		if (count == 0) {
			if (ReaderHelper.itemFilter.unread) {
				mEmptyMessage.setText(getText(R.string.msg_no_item_unread));
			} else
				mEmptyMessage.setText(getText(R.string.msg_no_item));
		}

		// Only one of the two requests is applied per load, and each is cleared once it has been
		// used.
		if (mScrollToTop) {
			if (AndroidUtils.isHoneycomb()) {
				mGridView.smoothScrollToPositionFromTop(0, 0);
			}
			else {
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
		// Drops the adapter's reference to a cursor that the loader is releasing.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		Item item = null;
		// A menu info that is not an AdapterContextMenuInfo, or a failed lookup, leaves item null,
		// and then no entries are added.
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			item = mReaderManager.getItemById(info.id, true);
		} catch (Exception e) {
			// no item for this entry
		}

		if (item == null || getActivity() == null)
			return;

		Context c = getActivity().getApplicationContext();

		// The numeric ids are matched in onContextItemSelected. Ids 3 and 11 are shared by both
		// labels of their toggle, because the handlers pick the direction from the item's current
		// state.
		if (item.read) {
			menu.add(0, 5, 0, getText(R.string.menu_mark_unread));
		} else {
			menu.add(0, 4, 0, getText(R.string.menu_mark_read));
		}
		menu.add(0, 6, 0, getText(R.string.menu_mark_read_until));

		if (item.keep_unread) {
			menu.add(0, 3, 0, getText(R.string.menu_remove_keep_unread));
		} else {
			menu.add(0, 3, 0, getText(R.string.menu_keep_unread));
		}

		if (Prefs.isReaderDeletableItem(c)) {
			menu.add(0, 7, 0, getText(R.string.txt_delete));
		}

		menu.add(0, 1, 0, getText(R.string.txt_send_to));

		if (item.cached) {
			menu.add(0, 15, 0, getText(R.string.menu_unsave_page));
		} else {
			menu.add(0, 13, 0, getText(R.string.menu_save_page));
		}

		// The bulk save/unsave choice follows the filter's cached flag, not this item's own cached
		// state.
		if (ReaderHelper.itemFilter.cached) {
			menu.add(0, 16, 0, getText(R.string.menu_unsave_pages_until));
		} else {
			menu.add(0, 14, 0, getText(R.string.menu_save_pages_until));
		}

		if (item.hasMedia()) {
			menu.add(0, 17, 0, getText(R.string.download_podcast));
		}

		if (item.starred) {
			menu.add(0, 11, 0, getText(R.string.menu_remove_star));
		} else {
			menu.add(0, 11, 0, getText(R.string.menu_add_star));
		}

		menu.add(0, 12, 0, getText(R.string.menu_tag));
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		if (getActivity() == null)
			return false;

		Context c = getActivity().getApplicationContext();

		// 0 stands for "no item". It is kept when the menu info is missing or of another type.
		long itemId = 0;
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
			itemId = info.id;
		} catch (Exception e) {
			// no item for this entry
		}

		if (itemId == 0)
			return false;

		// The item is fetched again here, so the toggles act on the state stored at the moment the
		// entry is chosen.
		Item item = mReaderManager.getItemById(itemId, true);
		if (item == null)
			return false;

		switch (menuItem.getItemId()) {
			case 1:
				ReaderHelper.sendTo(getActivity(), item, true);
				return true;
			case 3:
				toggleKeepUnread(item);
				return true;
			case 4:
				// Single-item marks use the three-argument markAsRead, which does not trigger a
				// sync.
				markAsRead(new long[] { itemId }, null, new long[] { item.subId });
				return true;
			case 5:
				markAsRead(null, new long[] { itemId }, new long[] { item.subId });
				return true;
			case 6:
				markReadUntil(itemId);
				return true;
			case 7:
				// Deletion goes by uid, not by row id.
				mReaderManager.deleteItem(item.uid);
				return true;
			case 11:
				toggleItemStar(item);
				return true;
			case 12:
				EditTagFragment.show(getFragmentManager(), itemId);
				return true;
			case 13:
				ReaderHelper.savePage(getActivity(), ReaderVar.getComponentName(c), String.valueOf(itemId));
				return true;
			case 14:
				savePageUntil(itemId);
				return true;
			case 15:
				unsavePage(itemId);
				// unsavePage deletes the cache directory on the calling UI thread. The refresh
				// then reloads the rows so the cached icon updates.
				refresh(false);
				return true;
			case 16:
				unsavePageUntil(itemId);
				return true;
			case 17:
				ReaderHelper.showPodcastDialog(getActivity(), itemId);
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}
	
	/**
	 * Attached to each row view in newView and reused while the view is recycled. itemId starts at
	 * 0, so the first bind of any item with a nonzero id always loads its thumbnail.
	 */
	class ItemViewHolder {
		public long itemId = 0;
		public TextView title;
		public ImageView thumbnail;
		public View iconStarred, iconCached, iconPodcast;
	}

	/**
	 * FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch its cursor for content changes.
	 */
	private class ItemsAdapter extends ResourceCursorAdapter {

		/**
		 * A single Item is reused for every bind. init(cursor) reloads its fields from the current
		 * row, so its values are only valid during one bindView call.
		 */
		private Item			item			= null;

		/**
		 * Computed in init and passed to the shared ImageLoader before each thumbnail display.
		 */
		public boolean	denyNetworkLoad	= false;

		/**
		 * Gate for requesting the next page. onLoadFinished sets it, and the scroll listener
		 * clears it before refreshing, so each load allows at most one page request.
		 */
		AtomicBoolean	keepOnAppending	= new AtomicBoolean(false);

		private ItemsAdapter(Context c, Cursor cursor) {
			super(c, R.layout.item_grid_row, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
			init();
		}

		public void init() {
			// When detached, init keeps the previous denyNetworkLoad value.
			if (getActivity() == null)
				return;
			Context c = getActivity().getApplicationContext();
			int networkType = AndroidUtils.getConnectionType(c);
			
			// 0: no connection, 2: wifi; thumbnail setting 2: load over wifi only
			denyNetworkLoad = !mShowRichArticleThumbnail
					|| networkType == 0
					|| (mDisplayRichArticleThumbnail == 2 && networkType != 2);
		}

		public void stopAppending() {
			keepOnAppending.set(false);
		}

		public void restartAppending() {
			keepOnAppending.set(true);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The holder is built once per created view; bindView later reads it through the
			// view's tag.
			View view = super.newView(context, cursor, parent);

			// cache the views for faster access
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
			// The first bind creates the shared Item; later binds only reload it from the cursor
			// row.
			if (item == null) {
				item = new Item(cursor);
			} else {
				item.init(cursor);
			}

			ItemViewHolder holder = (ItemViewHolder) v.getTag();
			// A view that already shows this item id gets its icons, title and colour again (the
			// item's star, read and cached state may have changed); only a change of id rebinds the
			// thumbnail. The checked state at the end is skipped too for the same id, which is why
			// the position broadcast sets it on the visible children itself.
			boolean sameItem = holder.itemId == item.id;

			holder.itemId = item.id;
			holder.iconStarred.setVisibility(item.starred ? View.VISIBLE : View.GONE);
			
			holder.iconCached.setVisibility(item.cached ? View.VISIBLE : View.GONE);
			holder.iconPodcast.setVisibility(item.hasMedia() ? View.VISIBLE : View.GONE);
			holder.title.setText(Html.fromHtml(item.title));
			holder.title.setTextColor(item.read ? 0xffcccccc : 0xffffffff);

			if (sameItem)
				return;

			ImageLoader thumbnailLoader = ImageLoader.getInstance();
			
			// A recycled view may still have a load running for its previous item, so that load is
			// cancelled and the image hidden first. The listener shows the image only on success,
			// so a failed load leaves it hidden.
			thumbnailLoader.cancelDisplayTask(holder.thumbnail);
			holder.thumbnail.setVisibility(View.GONE);
			
			// No thumbnail is requested while ReaderVar.isSyncing is set, or when the item has no
			// image.
			if (item.hasImage() && mShowRichArticleThumbnail && !ReaderVar.isSyncing) {
				// This setting applies to the whole ImageLoader instance, so it is set again
				// before every display.
				thumbnailLoader.denyNetworkDownloads(denyNetworkLoad);
				thumbnailLoader.displayImage(
						item.getThumbnail(),
						holder.thumbnail,
						new SimpleImageLoadingListener() {
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								view.setVisibility(View.VISIBLE);
							}
						});
			}

			((CheckableItemGridLayout) v).setChecked(mCheckedId == item.id);
		}		
	}

	@TargetApi(11)
	public void pageUp() {
		// Moves back about one screen. For example, with first 12, last 23 and 3 columns: offset
		// 11 and target 12 - 11 + 3 = 4. A negative target is clamped to 0.
		int lastPos = mGridView.getLastVisiblePosition();
		int firstPos = mGridView.getFirstVisiblePosition();
		int numColumns = 0;
		
		if (AndroidUtils.isHoneycomb()) {
            numColumns = mGridView.getNumColumns();
		}
		else {
			// Before Honeycomb the column count is estimated as grid width divided by cell size,
			// for example 720 / 240 = 3. That needs the activity's resources.
			if (getActivity() == null)
				return;
			int gridWidth = mGridView.getWidth();
			int gridSize = getActivity().getResources().getDimensionPixelSize(R.dimen.item_grid_size);
			numColumns = gridWidth / gridSize;
		}
        
		int offset = lastPos - firstPos;
		int pos = firstPos-offset+numColumns;
		if (AndroidUtils.isHoneycomb())
			mGridView.smoothScrollToPositionFromTop(pos < 0 ? 0 : pos, 0);
		else {
			mGridView.setSelection(pos < 0 ? 0 : pos);
		}
	}
	
	@TargetApi(11)
	public void pageDown(boolean markAsRead) {
		// Scrolls so that the last visible position moves to the top, optionally marking the rows
		// being passed as read first.
		int lastPos = mGridView.getLastVisiblePosition();
		
		if (markAsRead) {
			// A column count of 0, when detached or before layout, returns without marking or
			// scrolling.
			int numColumns = getNumColumns();
			if (numColumns == 0)
				return;
			
			int firstPos = mGridView.getFirstVisiblePosition();
			// This counts items, not rows. With first 12, last 23 and 3 columns it gives 9, so
			// positions 12 to 20 are marked and the last visible row is left for the next screen.
			// When the last visible item is the adapter's last item, the last row is added too: 12
			// items.
			int rows = lastPos-firstPos-numColumns+1;
			if (lastPos + 1 >= mAdapter.getCount())
				rows += numColumns;
			markAsRead(firstPos, rows);
		}
		
		if (AndroidUtils.isHoneycomb())
			mGridView.smoothScrollToPositionFromTop(lastPos, 0);
		else {
			mGridView.setSelection(lastPos);
		}
        
		// If the final child shows the adapter's last item and its bottom fits within the grid's
		// height, the end has been reached and the home menu is opened. This also happens when the
		// grid has no children.
		View lastView = mGridView.getChildAt(mGridView.getChildCount()-1);
		if (lastView != null) {
			long lastId = ((ItemViewHolder) lastView.getTag()).itemId;
			long adapterId = mAdapter.getItemId(mAdapter.getCount()-1);
			if (lastId == adapterId && lastView.getBottom() <= mGridView.getMeasuredHeight()) {
				HomeActivity.openMenu(getActivity());
			}
		}
		else {
			HomeActivity.openMenu(getActivity());
		}
        
	}
	
	@TargetApi(11)
	private int getNumColumns() {
		int numColumns = 0;
		if (AndroidUtils.isHoneycomb()) {
            numColumns = mGridView.getNumColumns();
		}
		else {
			if (getActivity() == null)
				return 0;
			
			int gridWidth = mGridView.getWidth();
			int gridSize = getActivity().getResources().getDimensionPixelSize(R.dimen.item_grid_size);
			numColumns = gridWidth / gridSize;
		}
		
		return numColumns;
	}

	/**
	 * Read from preferences in onCreate and changed through setMarkReadOnScroll.
	 */
	private boolean								mMarkReadOnScroll		= false;
	/**
	 * Set by the touch listener; cleared on idle, by initFragment and by the position broadcast.
	 */
	private boolean								mOnUserScroll			= false;
	/**
	 * First visible position at the last mark-on-scroll. It only moves forward, so a scroll back
	 * leaves it in place.
	 */
	private int									mLastFirstPosition		= 0;
	private final AbsListView.OnScrollListener	mOnScrollListener		= new AbsListView.OnScrollListener() {
																			@Override
																			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
																				// load more
																				int position = firstVisibleItem + visibleItemCount;
																				if (position >= totalItemCount - 1 && mAdapter.keepOnAppending.get()) {
																					ReaderHelper.itemFilter.nextPage();
																					mAdapter.stopAppending();
																					refresh();
																				}
																			}

																			@Override
																			public void onScrollStateChanged(AbsListView view, int scrollState) {
																				// mark as read
																				if (mMarkReadOnScroll && mOnUserScroll) {
																					int firstPosition = view.getFirstVisiblePosition();

																					// Rows that left the top since the last mark are
																					// marked. For example, last 0 and now 9 marks
																					// positions 0 to 8. A backward scroll marks nothing.
																					if (scrollState == SCROLL_STATE_IDLE) {
																						mOnUserScroll = false;
																						if (mLastFirstPosition <= firstPosition) {
																							int num = firstPosition - mLastFirstPosition;
																							
																							// if the last item is fully visible, the rest of the visible items are marked as read too
																							View lastView = view.getChildAt(view.getChildCount()-1);
																							if (lastView != null) {
																								long lastId = ((ItemViewHolder) lastView.getTag()).itemId;
																								long adapterId = mAdapter.getItemId(mAdapter.getCount()-1);
																								// At the very end, the visible rows are added too.
																								// With last 0, first 9 and last visible 17: 9 + 9 =
																								// 18 items, positions 0 to 17.
																								if (lastId == adapterId && lastView.getBottom() <= view.getMeasuredHeight()) {
																									int lastPosition = view.getLastVisiblePosition();
																									num += lastPosition - firstPosition + 1;
																								}

																								// Marking happens only when the grid has at least
																								// one child.
																								if (num > 0)
																									markAsRead(mLastFirstPosition, num);
																							}
																							mLastFirstPosition = firstPosition;
																						}
																					}
																				}
																			}
																		};
																		
	/**
	 * Marks numRows items from startPos, skipping rows already read or kept unread. Sub ids go
	 * into a set, so each subscription is passed once. This call triggers a sync.
	 */
	private void markAsRead(int startPos, int numRows) {
		List<Long> readIds = new ArrayList<Long>();
		Set<Long> feedlessSubIds = new HashSet<Long>();

		for (int i = 0; i < numRows; i++) {
			// getItem returns the adapter's cursor moved to that position, so each iteration reads
			// its own row from the same object.
			Cursor cursor = (Cursor) mAdapter.getItem(startPos + i);
			int idColumnIndex = cursor.getColumnIndex("_id");
			int readColumnIndex = cursor.getColumnIndex("read");
			int keepColumnIndex = cursor.getColumnIndex("keep_unread");
			int subIdColumnIndex = cursor.getColumnIndex("sub_id");

			if (cursor.getInt(readColumnIndex) == 0 && cursor.getInt(keepColumnIndex) == 0) {
				readIds.add(cursor.getLong(idColumnIndex));
				feedlessSubIds.add(cursor.getLong(subIdColumnIndex));
			}
		}

		if (readIds.size() > 0) {
			markAsRead(Utils.convertLongs(readIds), null, Utils.convertLongs(feedlessSubIds), true);
		}
	}
	
	/**
	 * REFRESH_ITEM_LIST requests a scroll to top and then falls through to refresh(false).
	 * FORCE_REFRESH_UI reloads even when not in front. The position action never reloads. Any
	 * other registered action only calls refresh(false).
	 */
	private BroadcastReceiver	mRefreshReceiver		= new BroadcastReceiver() {
															@TargetApi(11)
															@Override
															public void onReceive(Context context, Intent intent) {
																if (intent.getAction().equals("com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST")) {
																	mScrollToTop = true;
																}
																else if (intent.getAction().equals("com.lorvivio.android.newsplus.action.FORCE_REFRESH_UI")) {
																	refresh(true);
																	return;
																}
																else if (intent.getAction().equals("com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST_POSITION")) {
																	if (mGridView != null) {
																		int position = intent.getIntExtra("cursorPosition", -1);
																		// An in-range position is shown at once; the tablet
																		// layout also marks it checked. Any other value is
																		// stored for onLoadFinished, where -1 means nothing
																		// is pending.
																		if (position > -1 && position < mAdapter.getCount()) {
																			mOnUserScroll = false;
																			
																			if (mIsHoneyCombTablet) {
																				mGridView.setItemChecked(position, true);
																				mGridView.smoothScrollToPositionFromTop(position, 0);
																			}
                                                                            else
																			    mGridView.setSelection(position);
																		} else {
                                                                            mCurrPosition = position;
																		}
																		
																		// A missing or non-positive itemId returns here.
																		// mCheckedId becomes 0, so later binds show no
																		// highlight, while the visible rows keep their
																		// current state.
																		mCheckedId = intent.getLongExtra("itemId", 0);
																		
																		if (mCheckedId <= 0)
																			return;
																		
																		int childCount = mGridView.getChildCount();
	
																        for (int i=0; i<childCount; i++) {
																        	CheckableItemGridLayout child = (CheckableItemGridLayout) mGridView.getChildAt(i);
																        	ItemViewHolder holder = (ItemViewHolder) child.getTag();
																        	
																        	if (holder != null) {
																        		long itemId = holder.itemId;
																        		child.setChecked(itemId == mCheckedId);
																        	}
																        }
																	}
																	return;
																}
																
																refresh(false);
															}
														};
	
	/**
	 * Runs through AsyncTask.execute, unlike the save and unsave tasks, which use executeParallel.
	 */
	public void markReadUntil(long itemId) {	
		new MarkReadUntilTask().execute(itemId);
	}
   
	/**
	 * Walks the adapter's cursor from the first row down to and including itemId, or through every
	 * row if that id is not found. It collects unread rows that are not kept unread. For example,
	 * ids 30, 25, 18 (read) and 12 with itemId 12 give reads [30, 25, 12] and unreadDec 3.
	 */
	private class MarkReadUntilTask extends AsyncTask<Long, Void, Void> {

		@Override
		protected Void doInBackground(Long... args) {
			Cursor cursor = mAdapter.getCursor();

			int unreadDec = 0;
			try {
				// Sets the filter's reading time to -1 before the next load. In an unread-only
				// view it also asks for a scroll to top.
				ReaderHelper.itemFilter.readingTime = -1;
				
				if (ReaderHelper.itemFilter.unread) {
					mScrollToTop = true;
				}
				
				long itemId = args[0];
				List<Long> readIds = new ArrayList<Long>();
				Set<Long> feedlessSubIds = new HashSet<Long>();

				if (cursor.moveToFirst()) {
					int idColumnIndex = cursor.getColumnIndex("_id");
					int readColumnIndex = cursor.getColumnIndex("read");
					int keepColumnIndex = cursor.getColumnIndex("keep_unread");
					int subIdColumnIndex = cursor.getColumnIndex("sub_id");

					long currId = 0;
					do {
						// read current id every time
						currId = cursor.getLong(idColumnIndex);

						if (cursor.getInt(readColumnIndex) == 0 && cursor.getInt(keepColumnIndex) == 0) {
							readIds.add(cursor.getLong(idColumnIndex));
							unreadDec++;
							feedlessSubIds.add(cursor.getLong(subIdColumnIndex));
						}

						if (currId == itemId) {
							break;
						}

					} while (cursor.moveToNext());
				}

				if (readIds.size() > 0) {
					try {
						// A failure here is swallowed, and the unread count is still lowered by
						// unreadDec.
						mReaderManager.markAsRead(Utils.convertLongs(readIds), null, Utils.convertLongs(feedlessSubIds), true, false);
					}
					catch (Exception e) {
						// nothing to show the toast here
					}
				}
				
				ReaderHelper.itemFilter.refreshUnreadCount(unreadDec);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (getActivity() == null)
				return;
			
			// The reload runs on the UI thread once the marks have been written.
			refresh();
		}
	}

	/**
	 * Passes false for the sync trigger and false for the last flag.
	 */
	public void markAsRead(long[] readIds, long[] unreadIds, long[] feedlessSubIds) {
		mReaderManager.markAsReadTask(readIds, unreadIds, feedlessSubIds, false, false);
	}

	/**
	 * Mark the specified items as read.
	 * @param readIds
	 * @param unreadIds
	 * @param feedlessSubIds
	 * @param triggerSync
	 */
	public void markAsRead(long[] readIds, long[] unreadIds, long[] feedlessSubIds, boolean triggerSync) {
		mReaderManager.markAsReadTask(readIds, unreadIds, feedlessSubIds, triggerSync, false);
	}

	/**
	 * Sends the ids as unread ids with a sync trigger and the last flag set to true; this is the
	 * only caller here that sets that flag.
	 */
	public void keepUnread(long[] itemIds, long[] feedlessSubIds) {
		mReaderManager.markAsReadTask(null, itemIds, feedlessSubIds, true, true);
	}

	/**
	 * The sub id is passed only when positive. An item that is kept unread has its id sent as both
	 * a read id and an unread id, without a sync. Otherwise it goes through keepUnread.
	 */
	private void toggleKeepUnread(Item item) {
		if (item == null)
			return;

		long[] ids = new long[] { item.id };

		long[] subIdIds = null;
		if (item.subId > 0) {
			subIdIds = new long[] { item.subId };
		}

		if (item.keep_unread) {
			markAsRead(ids, ids, subIdIds);
		} else {
			keepUnread(ids, subIdIds);
		}
	}

	private void toggleItemStar(Item item) {
		if (item != null) {
			if (item.starred) {
				mReaderManager.editItemStar(item, false);
			} else {
				mReaderManager.editItemStar(item, true);
			}
		}
	}

	/**
	 * Builds an "&"-joined id string from the first row down to and including itemId; for example,
	 * ids 30, 25 and 12 give "30&25&12". A missing cursor throws inside the try, and the task then
	 * returns null.
	 */
	private class SavePageUntilTask extends AsyncTask<Long, Void, String> {
		@Override
		protected String doInBackground(Long... args) {
			String itemIds = null;

			if (getActivity() == null)
				return itemIds;
			
			Cursor cursor = mAdapter.getCursor();
			StringBuilder sb = null;

			try {
				long itemId = args[0];

				if (cursor.moveToFirst()) {
					int idColumnIndex = cursor.getColumnIndex("_id");

					long currId = 0;
					do {
						// read current id every time
						currId = cursor.getLong(idColumnIndex);

						if (sb == null) {
							sb = new StringBuilder(String.valueOf(currId));
						} else {
							sb.append("&").append(currId);
						}

						if (currId == itemId) {
							break;
						}
					} while (cursor.moveToNext());

				}

				if (sb == null)
					return null;

				itemIds = sb.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return itemIds;
		}

		@Override
		protected void onPostExecute(String itemIds) {
			if (getActivity() == null)
				return;
			
			// Only a non-empty list is passed to savePage, which the single-page action calls with
			// one id.
			if (itemIds != null && itemIds.length() != 0) {
				Context c = getActivity().getApplicationContext();
				ReaderHelper.savePage(getActivity(), ReaderVar.getComponentName(c), itemIds);
			}
		}
	}

	private void unsavePage(long itemId) {
		// Looks the item up with false as the second argument, unlike the context-menu lookups,
		// which pass true.
		Item item = mReaderManager.getItemById(itemId, false);
		unsavePage(item);
	}
	
	private void unsavePage(Item item) {
		// Items that are not cached are left alone. On failure the cache directory may already be
		// gone while the cache flag is unchanged; the error appears as a toast.
		if (getActivity() == null || item == null || !item.cached)
			return;

		Context c = getActivity().getApplicationContext();
		try {
			String offlinePath = Prefs.getOfflineCacheLocation(c);
			File dir = new File(ReaderHelper.getCachePath(offlinePath, mReaderManager.getPackageName(), item.uid));
			if (dir.exists()) {
				IOUtilities.deleteDirectory(dir);
			}

			mReaderManager.editItemCache(item.id, 0);
		} catch (Exception e) {
			AndroidUtils.showToast(getActivity(), e.getLocalizedMessage());
		}
	}

	public void savePageUntil(long itemId) {
		// executeParallel lets this task overlap with other AsyncTasks.
		AsyncTaskExecutionHelper.executeParallel(new SavePageUntilTask(), itemId);
	}

	public void unsavePageUntil(long itemId) {
		AsyncTaskExecutionHelper.executeParallel(new UnsavePageUntilTask(), Long.valueOf(itemId));
	}
	
	/**
	 * Clears the cache flag for every row from the top down to and including itemId, cached or
	 * not, then deletes any cache directories that exist for them. No reload is requested
	 * afterwards.
	 */
	private class UnsavePageUntilTask extends AsyncTask<Long, Void, Void> {
		@Override
		protected Void doInBackground(Long... args) {
			if (getActivity() == null)
				return null;
			
			Context c = getActivity().getApplicationContext();
			Cursor cursor = mAdapter.getCursor();

			try {
				long itemId = args[0];
				if (cursor.moveToFirst()) {
					int idColumnIndex = cursor.getColumnIndex("_id");
					int uidColumnIndex = cursor.getColumnIndex("uid");

					long currId = 0;
					List<Long> savedIds = new ArrayList<Long>();
					List<String> uids = new ArrayList<String>();

					do {
						// read current id every time
						currId = cursor.getLong(idColumnIndex);
						savedIds.add(currId);
						uids.add(cursor.getString(uidColumnIndex));

						if (currId == itemId) {
							break;
						}
					} while (cursor.moveToNext());

					if (savedIds.size() > 0) {
						mReaderManager.editItemCache(Utils.convertLongs(savedIds), 0);

						String offlinePath = Prefs.getOfflineCacheLocation(c);
						for (String uid : uids) {
							File dir = new File(ReaderHelper.getCachePath(offlinePath, mReaderManager.getPackageName(), uid));
							if (dir.exists()) {
								IOUtilities.deleteDirectory(dir);
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsInFront = true;

		// Applies a reload that was deferred while the fragment was not in front.
		if (mDataChanged) {
			refresh();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// saveReadingTime stores into the given bundle and returns it to super.
		super.onSaveInstanceState(ReaderHelper.itemFilter.saveReadingTime(outState));
	}

	@Override
	public void onPause() {
		super.onPause();
		// From here on, broadcast refreshes only set mDataChanged.
		mIsInFront = false;
	}

	@Override
	public void onDestroy() {
		// Unregisters the same receiver registered in onCreate. syncLocalReadsTask then runs only
		// while still attached, and any error from it is ignored.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshReceiver);
		mRefreshReceiver = null;
		
		try {
			if (getActivity() != null)
				mReaderManager.syncLocalReadsTask();
		} catch (Exception e) {
			// nothing
		}
		super.onDestroy();
	}
}
