/*
 * Extends ListView with touch-driven reordering and removal. A press on a row's grabber is
 * intercepted, the row is copied into a bitmap and hidden, and the bitmap is drawn over the list
 * at the finger while the row under it is enlarged to show where the row would land. Moves update
 * the target and scroll near the edges. A release or a sideways fling reports a drop or a removal
 * to the listeners, and stopDragging restores every row. A non-null mDragBitmap marks a running
 * drag, and stopDragging resets all the drag fields together.
 */
package com.lorvivio.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.lorvivio.android.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A ListView whose rows can be dragged to another place by their grabber view (attribute
 * grabber: the id of a view in each row) and, depending on remove_mode, removed by sliding or
 * flinging them sideways. A drag reports drop(from, to) to the DropListener: "from" is the
 * dragged row's position, "to" the position of the row it was released over. A removal reports
 * remove(which) to the RemoveListener. The listeners change the adapter; this view only reports.
 *
 * Attributes (styleable TouchListView): normal_height: height of a row (0: its own height);
 * expanded_height: height of the row under the dragged one, which opens a gap (0: twice the
 * dragged row's height); dragndrop_background: colour behind the dragged row's image;
 * remove_mode: none, fling, slide/slideRight (released in the right quarter) or slideLeft
 * (released in the left quarter).
 */
public class TouchListView extends ListView {
	/**
	 * mRemoveMode is read straight from the remove_mode attribute and compared with these
	 * constants.
	 */
	public static final int REMOVE_NONE = -1;
	public static final int REMOVE_FLING = 0;
	public static final int REMOVE_SLIDE = 1;
	public static final int REMOVE_SLIDE_RIGHT = 2;
	public static final int REMOVE_SLIDE_LEFT = 3;

	/**
	 * In pixels per second, as GestureDetector reports velocity, e.g. 1200 px/s sideways with 300
	 * px/s vertical counts as a removal.
	 */
	private static final int FLING_MIN_VELOCITY = 1000;

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;

	private int mItemHeightNormal;
	private int mItemHeightExpanded;
	private int mGrabberId;
	private int mDragndropBackgroundColor;
	private int mRemoveMode;

	private GestureDetector mGestureDetector;
	/**
	 * The platform touch slop scaled to the screen; doubled, it is the step of each edge scroll.
	 */
	private final int mTouchSlop;

	/** Adapter position of the dragged row, or -1 when no drag is running. */
	private int mDragPos = -1;
	/** Position of the row the dragged one is over. */
	private int mTargetPos = -1;
	private Bitmap mDragBitmap;
	/**
	 * mDragX and mDragY hold the latest touch point and mStartX the x where the drag began, so
	 * their difference is the sideways offset of the drawn image.
	 */
	private int mDragX;
	private int mStartX;
	private int mDragY;
	/** Distance from the touch point to the top of the dragged row. */
	private int mDragPointOffset;
	/**
	 * Height of the dragged row when the drag began, the base of the default expanded height.
	 */
	private int mDraggedHeight;
	/**
	 * Set by a fling removal, so the rest of that gesture is consumed without a drop.
	 */
	private boolean mRemoved;
	/** Top paddings of rows that were given a gap above their content. */
	private final Map<View, Integer> mPaddingTops = new WeakHashMap<View, Integer>();

	public TouchListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public TouchListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Read once, and used only by scrollNearEdges.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.TouchListView, 0, 0);
			// Zero means "not set" for both heights and for the grabber id; a zero grabber id
			// disables dragging entirely.
			mItemHeightNormal = a.getDimensionPixelSize(R.styleable.TouchListView_normal_height, 0);
			mItemHeightExpanded = a.getDimensionPixelSize(R.styleable.TouchListView_expanded_height, 0);
			mGrabberId = a.getResourceId(R.styleable.TouchListView_grabber, 0);
			mDragndropBackgroundColor = a.getColor(R.styleable.TouchListView_dragndrop_background, Color.TRANSPARENT);
			mRemoveMode = a.getInt(R.styleable.TouchListView_remove_mode, REMOVE_NONE);
			a.recycle();
		} else {
			// Without attributes there is no grabber, so no drag can start.
			mRemoveMode = REMOVE_NONE;
		}

		// a row leaving the screen during a drag gets its normal height back before it is reused
		setRecyclerListener(new RecyclerListener() {
			@Override
			public void onMovedToScrapHeap(View view) {
				resetRow(view);
			}
		});
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only a press can start a drag, and only when a listener is set; every other event goes
		// to the normal ListView handling.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && (mDropListener != null || mRemoveListener != null)) {
			// Created lazily on the first press, once, and only for fling removal with a remove
			// listener; it is then kept for later gestures.
			if (mRemoveListener != null && mRemoveMode == REMOVE_FLING && mGestureDetector == null) {
				mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
						// The fling must be mostly sideways and fast enough. The mDragBitmap test
						// ignores a fling that arrives after the drag has already ended.
						if (mDragBitmap != null && Math.abs(velocityX) > FLING_MIN_VELOCITY && Math.abs(velocityX) > Math.abs(velocityY)) {
							mRemoved = true;
							// Saved before stopDragging resets mDragPos to -1.
							int which = mDragPos;
							stopDragging();
							mRemoveListener.remove(which);
							return true;
						}
						return false;
					}
				});
			}
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int itemnum = pointToPosition(x, y);
			if (itemnum != INVALID_POSITION && isOnGrabber(itemnum, x, y)) {
				startDragging(itemnum, x, y);
				// Returning true makes this view take the gesture, so this same press and every
				// later event reach onTouchEvent.
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private boolean isOnGrabber(int position, int x, int y) {
		if (mGrabberId == 0) return false;
		// An adapter position becomes a child index by subtracting the first visible position.
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row == null) return false;
		View grabber = row.findViewById(mGrabberId);
		if (grabber == null || grabber.getVisibility() != View.VISIBLE) return false;
		Rect r = new Rect();
		grabber.getDrawingRect(r);
		// Turns the grabber's own rectangle into list coordinates, the same space as the touch
		// point.
		offsetDescendantRectToMyCoords(grabber, r);
		return r.contains(x, y);
	}

	private void startDragging(int position, int x, int y) {
		View row = getChildAt(position - getFirstVisiblePosition());
		mDragPos = position;
		mTargetPos = position;
		mDragX = x;
		mStartX = x;
		mDragY = y;
		// Keeps the grip point fixed within the image, e.g. a press 30 px below the row's top
		// draws the image 30 px above the finger.
		mDragPointOffset = y - row.getTop();
		mDraggedHeight = row.getHeight();
		mRemoved = false;

		// createBitmap rejects a zero width or height, so a row not yet laid out still gets a 1x1
		// image.
		int w = Math.max(row.getWidth(), 1);
		int h = Math.max(row.getHeight(), 1);
		mDragBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mDragBitmap);
		// Filled first, so transparent parts of the row show the drag-and-drop colour instead of
		// the list behind.
		canvas.drawColor(mDragndropBackgroundColor);
		row.draw(canvas);

		expandRows();
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// No drag is running: normal list scrolling and clicks.
		if (mDragBitmap == null) {
			return super.onTouchEvent(ev);
		}
		// Every event goes to the detector first. If the detector removed the row, the event is
		// consumed without a move or a drop.
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(ev);
			if (mRemoved) return true;
		}
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				mDragX = x;
				mDragY = y;
				int target = getTargetPosition(y);
				// Rows are laid out again only when the target changes, not on every move.
				if (target != mTargetPos) {
					mTargetPos = target;
					expandRows();
				}
				scrollNearEdges(y);
				invalidate();
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Copied before stopDragging resets both to -1.
				int from = mDragPos;
				int to = mTargetPos;
				boolean cancelled = ev.getAction() == MotionEvent.ACTION_CANCEL;
				stopDragging();
				// A cancelled gesture restores the rows and reports nothing.
				if (cancelled) break;
				// Removal wins over a drop. A release over the row's own position with no removal
				// reports nothing.
				if (mRemoveListener != null && isSlidOut(x)) {
					mRemoveListener.remove(from);
				} else if (mDropListener != null && to >= 0 && to != from) {
					mDropListener.drop(from, to);
				}
				break;
		}
		return true;
	}

	private boolean isSlidOut(int x) {
		int width = getWidth();
		switch (mRemoveMode) {
			case REMOVE_SLIDE:
			case REMOVE_SLIDE_RIGHT:
				// e.g. at width 800, slide right needs x > 600 and slide left needs x < 200; fling
				// and none never count here.
				return x > width * 3 / 4;
			case REMOVE_SLIDE_LEFT:
				return x < width / 4;
			default:
				return false;
		}
	}

	/**
	 * Position of the row under y (the hidden dragged row included); above the first row the
	 * first one, below the last row the last one.
	 */
	private int getTargetPosition(int y) {
		int childCount = getChildCount();
		// With nothing laid out, the current target stays.
		if (getCount() == 0 || childCount == 0) return mTargetPos;
		int first = getFirstVisiblePosition();
		if (y < getChildAt(0).getTop()) return first;
		for (int i = 0; i < childCount; i++) {
			// Bottoms are compared in order, e.g. with first visible 10 and row bottoms 100, 200
			// and 300, y = 150 gives 11.
			if (y < getChildAt(i).getBottom()) return first + i;
		}
		// Below the last laid-out row the target is the last visible row, never past the adapter's
		// last position.
		return Math.min(first + childCount - 1, getCount() - 1);
	}

	private void scrollNearEdges(int y) {
		int height = getHeight();
		// e.g. a height of 1200 gives 200 px bands at top and bottom. Each move inside a band
		// scrolls 2 x touch slop over 30 ms, unless the list is already at that end.
		int edge = height / 6;
		if (y < edge && getFirstVisiblePosition() > 0) {
			smoothScrollBy(-mTouchSlop * 2, 30);
		} else if (y > height - edge && getLastVisiblePosition() < getCount() - 1) {
			smoothScrollBy(mTouchSlop * 2, 30);
		}
	}

	private void stopDragging() {
		if (mDragBitmap != null) {
			// Frees the bitmap at once; a null mDragBitmap ends the drag for onTouchEvent and
			// dispatchDraw.
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		mDragPos = -1;
		mTargetPos = -1;
		for (int i = 0; i < getChildCount(); i++) {
			// Resets only attached rows; rows already in the scrap heap were reset by the recycler
			// listener.
			resetRow(getChildAt(i));
		}
		invalidate();
	}

	/**
	 * The dragged row is hidden (its image follows the finger) and the row it is over grows to
	 * the expanded height, opening a gap where the dragged row will land: below that row when
	 * dragging down, above it when dragging up.
	 */
	private void expandRows() {
		int first = getFirstVisiblePosition();
		// e.g. a 60 px dragged row with no expanded_height gives 120 px.
		int expanded = mItemHeightExpanded > 0 ? mItemHeightExpanded : mDraggedHeight * 2;
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			int position = first + i;
			if (position == mDragPos) {
				// Every row is reset before it changes, so padding is never added twice and a row
				// that stops being the target loses its gap.
				resetRow(row);
				row.setVisibility(View.INVISIBLE);
			} else if (position == mTargetPos) {
				resetRow(row);
				// Extra height over the row's normal height, e.g. 120 - 60 = 60 px.
				int gap = expanded - (mItemHeightNormal > 0 ? mItemHeightNormal : row.getHeight());
				if (mTargetPos < mDragPos && gap > 0) {
					// The original top padding is saved for resetRow. Pushing the content down by
					// the gap puts the empty space above it when dragging up; without padding, the
					// space stays below.
					mPaddingTops.put(row, row.getPaddingTop());
					row.setPadding(row.getPaddingLeft(), row.getPaddingTop() + gap, row.getPaddingRight(), row.getPaddingBottom());
				}
				setRowHeight(row, expanded);
			} else {
				resetRow(row);
			}
		}
	}

	private int normalHeight() {
		// WRAP_CONTENT lets each row take its own height when normal_height is unset.
		return mItemHeightNormal > 0 ? mItemHeightNormal : ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	private void resetRow(View row) {
		row.setVisibility(View.VISIBLE);
		// Only rows that were given a gap have a stored padding, and the weak map does not keep
		// discarded rows alive.
		Integer paddingTop = mPaddingTops.remove(row);
		if (paddingTop != null) {
			row.setPadding(row.getPaddingLeft(), paddingTop, row.getPaddingRight(), row.getPaddingBottom());
		}
		setRowHeight(row, normalHeight());
	}

	private void setRowHeight(View row, int height) {
		ViewGroup.LayoutParams lp = row.getLayoutParams();
		// A row without params gets AbsListView params, the type a ListView expects.
		if (lp == null) {
			lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		} else if (lp.height == height) {
			// Skipping an unchanged height avoids a new layout request for every row on every
			// target change.
			return;
		}
		lp.height = height;
		row.setLayoutParams(lp);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children, so the image floats over the list.
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			// with a remove mode the image also follows the finger sideways
			int left = (mRemoveMode == REMOVE_NONE) ? 0 : mDragX - mStartX;
			canvas.drawBitmap(mDragBitmap, left, mDragY - mDragPointOffset, null);
		}
	}
}
