/*
 * A swipe-to-refresh container with a switch that makes it decline to intercept touch events, so
 * child views receive the whole gesture. When the switch is off, interception falls back to the
 * parent class.
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FixedSwipeRefreshLayout extends SwipeRefreshLayout {

	private static final String LOG_TAG = FixedSwipeRefreshLayout.class
			.getSimpleName();

	/**
	 * Stays set until disallowInterceptTouchEvent(false) is called, because nothing resets it
	 * between gestures.
	 */
	boolean mDisallowInterceptTouchEvent = false;

	public FixedSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FixedSwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public void disallowInterceptTouchEvent(boolean disallowIntercept) {
		mDisallowInterceptTouchEvent = disallowIntercept;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		if (mDisallowInterceptTouchEvent) {
			return false;
		} else {
			return super.onInterceptTouchEvent(ev);
		}

	}
}
