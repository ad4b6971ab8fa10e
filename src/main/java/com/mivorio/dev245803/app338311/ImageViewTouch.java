/*
 * Image view driven by touch: each event goes to a ScaleDetector and, unless a pinch is in
 * progress, to a GestureDetector. Pinches scale around their focus point, double taps step the
 * zoom toward the maximum and then back to 1, drags and flings move the image, and taps and long
 * presses become clicks. currentScale is the zoom the next pinch or double tap builds on. It
 * follows zoom changes only outside a pinch, while onScale updates it during one. Lifting a finger
 * snaps the zoom back into the range 1 to getMaxZoom.
 */
package com.mivorio.dev245803.app338311;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ImageViewTouch extends ImageViewTouchBase {

    protected ScaleListener scaleListener;
    protected GestureDetector gestureDetector;
    protected GestureListener gestureListener;
    protected boolean scaling;
    protected float bounceStep = 1f;
    protected float currentScale;
    protected int bounceDirection;
    protected int touchSlop;
    private ScaleDetector scaleDetector;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void initialize() {
        super.initialize();
        this.touchSlop = ViewConfiguration.getTouchSlop();
        gestureListener = new GestureListener();
        scaleListener = new ScaleListener();
        // Build.VERSION.SDK is the API level as a string and is parsed to compare with version
        // codes.
        int version = Integer.parseInt(Build.VERSION.SDK);
        Context context = getContext();
        ScaleDetector detector;
        // Multi-touch scaling support differs before API level 8
        if (version < Build.VERSION_CODES.FROYO) {
            detector = new ScaleDetector.EclairDetector(context);
        } else {
            detector = new ScaleDetector.FroyoDetector(context);
        }
        detector.listener = scaleListener;
        scaleDetector = detector;
        if (version < Build.VERSION_CODES.FROYO) {
            gestureDetector = new GestureDetector(getContext(), gestureListener);
        } else {
            // The four-argument constructor with true tells the gesture detector to ignore
            // multitouch, so pinches are not read as scrolls or taps.
            gestureDetector = new GestureDetector(getContext(), gestureListener, null, true);
        }
        currentScale = 1.0f;
        bounceDirection = 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        final int action = event.getAction();
        // ACTION_MASK strips the pointer index so secondary pointer events match the cases below.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Each new press clears the flag, so a long press is honoured only if no pinch
                // happened since that press.
                scaling = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Pinching may undershoot to 0.9, so on lift the zoom is restored to 1 or pulled
                // back from above the maximum.
                if (getScale() < 1f) {
                    zoomTo(1f, 50);
                }
                if (getScale() > getMaxZoom()) {
                    zoomTo(getMaxZoom(), 500);
                }
                break;
        }
        // Always consumed so this view keeps receiving the rest of each gesture.
        return true;
    }

    @Override
    protected final void onZoomChanged(float scale) {
        super.onZoomChanged(scale);
        if (!scaleDetector.isInProgress()) {
            currentScale = scale;
        }
    }

    /**
     * Steps the zoom upward by bounceStep and then resets to 1. With bounceStep 1, targetZoom 4
     * and zoom 1: 1+2<=4 gives 2, then 2+2<=4 gives 3. At 3, 3+2>4 flips the direction and returns
     * 4. The next call returns 1 and flips back, so the cycle is 2, 3, 4, 1.
     */
    protected final float computeBounceZoom(float currentZoom, float targetZoom) {
        float result = targetZoom;
        if (bounceDirection == 1) {
            if (currentZoom + bounceStep * 2 <= targetZoom) {
                result = currentZoom + bounceStep;
            } else {
                bounceDirection = -1;
            }
        } else {
            bounceDirection = 1;
            result = 1;
        }
        return result;
    }

    private final class ScaleListener implements ScaleDetector.OnScaleListener {

        @Override
        public final boolean onScale(float scaleFactor, float focusX, float focusY) {
            scaling = true;
            float targetZoom = currentScale * scaleFactor;
            final float min = 0.9f;
            // Clamped to the range 0.9 to getMaxZoom; the dip below 1 is undone on finger lift.
            targetZoom = Math.min(getMaxZoom(), Math.max(targetZoom, min));
            zoomTo(targetZoom, focusX, focusY);
            currentScale = Math.min(getMaxZoom(), Math.max(targetZoom, min));
            // After a pinch, the next double tap steps upward again.
            bounceDirection = 1;
            invalidate();
            return true;
        }
    }

    final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public final boolean onSingleTapConfirmed(MotionEvent e) {
            return performClick() || super.onSingleTapConfirmed(e);
        }

        @Override
        public final boolean onDoubleTap(MotionEvent e) {
            float scale = getScale();
            float targetScale = scale;
            targetScale = computeBounceZoom(targetScale, getMaxZoom());
            final float min = 0.9f;
            targetScale = Math.min(getMaxZoom(), Math.max(targetScale, min));
            currentScale = targetScale;
            zoomTo(currentScale, e.getX(), e.getY(), 200);
            invalidate();
            return super.onDoubleTap(e);
        }

        @Override
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                      float distanceY) {
            if (e1 == null || e2 == null) return false;
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
            if (scaleDetector.isInProgress()) return false;
            // At exactly scale 1 the image is not dragged.
            if (getScale() == 1f) return false;
            // GestureDetector reports the distance as the previous position minus the new one, so
            // it is negated here.
            scrollBy(-distanceX, -distanceY);
            invalidate();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                     float velocityY) {
            // As in onScroll, the first event can be null, so the fling is dropped.
            if (e1 == null) return false;
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) return false;
            if (scaleDetector.isInProgress()) return false;
            // Velocity is divided by three, so flings travel less than the raw gesture speed.
            fling(velocityX / 3f, velocityY / 3f);
            invalidate();
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public final void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            // Suppressed when the press turned into a pinch.
            if (!scaling) {
                performLongClick();
                onLongPressFinished();
            }
        }
    }
}
