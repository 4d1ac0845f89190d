/*
 * Stand-in for net.frakbot.glowpadbackport.GlowPadView of the GlowPadBackport widget library,
 * which no registry serves. A small working view with the members the app calls: it draws a
 * round handle; pressing the handle shows the targets (the drawables of the array given to
 * setTargetResources) on a ring around it, and releasing the finger on a target calls the
 * listener's onTrigger(view, index of that target).
 */
package net.frakbot.glowpadbackport;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GlowPadView extends View {

    public interface OnTriggerListener {
        int NO_HANDLE = 0;
        int CENTER_HANDLE = 1;

        void onGrabbed(View v, int handle);

        void onReleased(View v, int handle);

        void onTrigger(View v, int target);

        void onGrabbedStateChange(View v, int handle);

        void onFinishFinalAnimation();
    }

    private final List<Drawable> mTargets = new ArrayList<Drawable>();
    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTriggerListener mListener;
    private int mGravity = Gravity.CENTER;
    private boolean mGrabbed;
    private int mActiveTarget = -1;

    public GlowPadView(Context context) {
        this(context, null);
    }

    /**
     * Here attrs reach only the View superclass; the library's GlowPadView reads its targets,
     * handle drawable and radii from these attributes.
     */
    public GlowPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandlePaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        mRingPaint.setColor(Color.GRAY);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /**
     * Loads the targets from an array resource of drawables; entries that are no drawable leave
     * an empty place on the ring.
     */
    public void setTargetResources(int resourceId) {
        mTargets.clear();
        Resources res = getResources();
        TypedArray array = res.obtainTypedArray(resourceId);
        try {
            for (int i = 0; i < array.length(); i++) {
                int id = array.getResourceId(i, 0);
                mTargets.add(id != 0 ? res.getDrawable(id) : null);
            }
        } finally {
            array.recycle();
        }
        invalidate();
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        mListener = listener;
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
        invalidate();
    }

    public int getGravity() {
        return mGravity;
    }

    /**
     * style 0 draws a filled handle, any other style an outlined one; opacity is in percent.
     */
    public void setHandleStyle(int style, int opacity) {
        mHandlePaint.setStyle(style == 0 ? Paint.Style.FILL : Paint.Style.STROKE);
        mHandlePaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        mHandlePaint.setAlpha(Math.max(0, Math.min(100, opacity)) * 255 / 100);
        invalidate();
    }

    /**
     * Hides the targets and returns to the idle handle.
     */
    public void reset(boolean animate) {
        // animate is ignored and the state changes at once, whereas the library's reset(true)
        // animates the targets and handle back to idle.
        mGrabbed = false;
        mActiveTarget = -1;
        invalidate();
    }

    public int getTargetCount() {
        return mTargets.size();
    }

    private float handleRadius() {
        return Math.min(getWidth(), getHeight()) / 8f;
    }

    private float ringRadius() {
        return Math.min(getWidth(), getHeight()) / 2f - handleRadius();
    }

    /**
     * Target i sits on the ring at an angle of 360 * i / count degrees clockwise from the top.
     */
    public float getTargetX(int index) {
        return getWidth() / 2f + ringRadius() * (float) Math.sin(2 * Math.PI * index / mTargets.size());
    }

    public float getTargetY(int index) {
        return getHeight() / 2f - ringRadius() * (float) Math.cos(2 * Math.PI * index / mTargets.size());
    }

    private int targetAt(float x, float y) {
        float r = handleRadius();
        for (int i = 0; i < mTargets.size(); i++) {
            float dx = x - getTargetX(i);
            float dy = y - getTargetY(i);
            if (dx * dx + dy * dy <= r * r) return i;
        }
        return -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // only a touch on the handle grabs it; other touches pass to the views below
                if (dx * dx + dy * dy > handleRadius() * handleRadius()) return false;
                mGrabbed = true;
                if (mListener != null) {
                    mListener.onGrabbed(this, OnTriggerListener.CENTER_HANDLE);
                    mListener.onGrabbedStateChange(this, OnTriggerListener.CENTER_HANDLE);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mGrabbed) {
                    mActiveTarget = targetAt(event.getX(), event.getY());
                    invalidate();
                }
                return mGrabbed;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mGrabbed) return false;
                int target = event.getActionMasked() == MotionEvent.ACTION_UP ? targetAt(event.getX(), event.getY()) : -1;
                mGrabbed = false;
                mActiveTarget = -1;
                if (mListener != null) {
                    mListener.onReleased(this, OnTriggerListener.CENTER_HANDLE);
                    if (target >= 0 && mTargets.get(target) != null) mListener.onTrigger(this, target);
                    mListener.onGrabbedStateChange(this, OnTriggerListener.NO_HANDLE);
                    // Called at once in this stub; the library calls it when the release animation
                    // has finished.
                    mListener.onFinishFinalAnimation();
                }
                invalidate();
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only plain circles and the target drawables are drawn; the library's glow, wave and
        // target animations are absent here.
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = handleRadius();
        if (mGrabbed) {
            canvas.drawCircle(cx, cy, ringRadius(), mRingPaint);
            for (int i = 0; i < mTargets.size(); i++) {
                Drawable d = mTargets.get(i);
                if (d == null) continue;
                int x = (int) getTargetX(i);
                int y = (int) getTargetY(i);
                d.setBounds(x - (int) r, y - (int) r, x + (int) r, y + (int) r);
                d.setAlpha(i == mActiveTarget ? 255 : 160);
                d.draw(canvas);
            }
        }
        canvas.drawCircle(cx, cy, r, mHandlePaint);
    }
}
