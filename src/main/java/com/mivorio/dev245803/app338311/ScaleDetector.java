/*
 * Turns touch events into pinch callbacks: callers pass each MotionEvent to onTouchEvent, and the
 * listener's onScale receives the new finger spread divided by the previous one, plus the pinch's
 * midpoint. One subclass measures the spread between the first two pointers itself; the other
 * hands the events to the platform's ScaleGestureDetector. Both read the public listener field
 * when an event arrives, so it can be set or replaced after construction.
 */
package com.mivorio.dev245803.app338311;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Detects pinches in touch events and tells its listener the change of scale and the pinch's
 * centre.
 */
public abstract class ScaleDetector {

    public interface OnScaleListener {
        boolean onScale(float scaleFactor, float focusX, float focusY);
    }

    public OnScaleListener listener;

    public abstract boolean onTouchEvent(MotionEvent event);

    public abstract boolean isInProgress();

    /** Measures the distance between the first two pointers itself. */
    public static class EclairDetector extends ScaleDetector {
        private boolean inProgress;
        private float lastSpan;

        public EclairDetector(Context context) {
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A pinch starts only when the second finger lands; a zero span (both fingers at
                // one point) leaves it inactive, so lastSpan is never zero when it is used as a
                // divisor.
                if (event.getPointerCount() == 2) {
                    lastSpan = span(event);
                    inProgress = lastSpan > 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inProgress && event.getPointerCount() >= 2) {
                    float span = span(event);
                    if (span > 0 && listener != null) {
                        // Ratio of successive spans: a span of 150 after 100 gives 1.5, a spread;
                        // the focus is the midpoint of pointers 0 and 1.
                        listener.onScale(span / lastSpan, (event.getX(0) + event.getX(1)) / 2,
                                (event.getY(0) + event.getY(1)) / 2);
                    }
                    // Updated even when there is no listener, so each ratio is relative to the
                    // previous move and not to the start of the pinch.
                    lastSpan = span;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any finger ends the pinch; it starts again only when a pointer-down
                // leaves exactly two pointers.
                inProgress = false;
                break;
            }
            return true;
        }

        private static float span(MotionEvent event) {
            float dx = event.getX(0) - event.getX(1), dy = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(dx * dx + dy * dy);
        }

        @Override
        public boolean isInProgress() {
            return inProgress;
        }
    }

    /** Hands the events to the platform's ScaleGestureDetector. */
    public static class FroyoDetector extends ScaleDetector {
        private final ScaleGestureDetector detector;

        public FroyoDetector(Context context) {
            detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Returning true makes the platform detector measure the next factor from this
                    // event; a listener that returns false lets the change build up until it
                    // accepts one.
                    return listener == null
                            || listener.onScale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return detector.onTouchEvent(event);
        }

        @Override
        public boolean isInProgress() {
            return detector.isInProgress();
        }
    }
}
