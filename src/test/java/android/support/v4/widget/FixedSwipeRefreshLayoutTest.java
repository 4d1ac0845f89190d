/*
 * Checks that FixedSwipeRefreshLayout declines a touch-down once interception has been disallowed,
 * so the gesture stays with the child; the layout is built on a Robolectric activity that is given
 * the app theme first.
 */
package android.support.v4.widget;

import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.lorvivio.android.newsplus.R;

@RunWith(RobolectricTestRunner.class)
public class FixedSwipeRefreshLayoutTest {

    @Test
    public void disallowedInterceptLeavesTheGestureToTheChild() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        activity.setTheme(R.style.Theme_NewsPlus);
        FixedSwipeRefreshLayout layout = new FixedSwipeRefreshLayout(activity);
        layout.disallowInterceptTouchEvent(true);
        long now = SystemClock.uptimeMillis();
        // A down event at (0, 0), with equal down and event times, is enough here: after the
        // disallow call the layout must return false.
        assertFalse(layout.onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0)));
    }
}
