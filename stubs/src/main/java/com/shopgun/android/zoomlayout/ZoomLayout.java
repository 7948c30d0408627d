/*
 * Stand-in for the zoom layout library (com.shopgun.android.zoomlayout), which no registry
 * serves: a FrameLayout whose child the user scales with a pinch, and that reports taps and
 * double taps, with Android's own gesture detectors.
 */
package com.shopgun.android.zoomlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Every touch goes first to the pinch detector, whose scale factor multiplies the stored scale
 * through setScale without animation. Only while no pinch is in progress does the gesture detector
 * see the event; it then calls each registered tap or double-tap listener in turn and reports the
 * gesture handled if any of them returns true. onTouchEvent always returns true, so the layout
 * consumes every touch it receives.
 */
public class ZoomLayout extends FrameLayout {

    public interface OnTapListener {
        boolean onTap(ZoomLayout view, TapInfo info);
    }

    public interface OnDoubleTapListener {
        boolean onDoubleTap(ZoomLayout view, TapInfo info);
    }

    /** Where the tap was, in the layout's coordinates. */
    public static class TapInfo {
        public final float x;
        public final float y;

        TapInfo(MotionEvent event) {
            x = event.getX();
            y = event.getY();
        }
    }

    private final List<OnTapListener> mOnTapListeners = new ArrayList<>();
    private final List<OnDoubleTapListener> mOnDoubleTapListeners = new ArrayList<>();
    private float mMaxScale = 3f;
    private float mScale = 1f;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public ZoomLayout(Context context) {
        super(context);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mScaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        setScale(mScale * detector.getScaleFactor(), false);
                        return true;
                    }
                });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                boolean handled = false;
                for (OnTapListener listener : mOnTapListeners) {
                    handled |= listener.onTap(ZoomLayout.this, new TapInfo(e));
                }
                return handled;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                boolean handled = false;
                for (OnDoubleTapListener listener : mOnDoubleTapListeners) {
                    handled |= listener.onDoubleTap(ZoomLayout.this, new TapInfo(e));
                }
                return handled;
            }
        });
    }

    public void setMaxScale(float maxScale) {
        mMaxScale = maxScale;
    }

    /** Scales the child, kept between 1 and the maximum scale; a mirrored child stays mirrored. */
    public void setScale(float scale, boolean animate) {
        mScale = Math.max(1f, Math.min(scale, mMaxScale));
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final float scaleX = Math.copySign(mScale, child.getScaleX());
            final float scaleY = Math.copySign(mScale, child.getScaleY());
            if (animate) {
                child.animate().scaleX(scaleX).scaleY(scaleY);
            } else {
                child.setScaleX(scaleX);
                child.setScaleY(scaleY);
            }
        }
    }

    public void addOnTapListener(OnTapListener listener) {
        mOnTapListeners.add(listener);
    }

    public void addOnDoubleTapListener(OnDoubleTapListener listener) {
        mOnDoubleTapListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }
}
