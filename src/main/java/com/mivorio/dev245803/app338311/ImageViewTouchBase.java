package com.mivorio.dev245803.app338311;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that zooms and pans its image with a matrix: the base matrix fits the image into
 * the view, and the listener's zoom and pan are kept on top of it. The image never leaves a gap
 * at an edge it could cover, and is centred where it is smaller than the view.
 */
public class ImageViewTouchBase extends ImageView {

    static final float MAX_ZOOM = 3f;

    protected final Matrix baseMatrix = new Matrix();
    protected final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    protected void initialize() {
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's own constructor may set a drawable before this class's fields exist.
        if (suppMatrix != null) {
            suppMatrix.reset();
            fit();
            onZoomChanged(getScale());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fit();
    }

    /** Fits the image into the view, centred, and shows it with the current zoom. */
    private void fit() {
        Drawable drawable = getDrawable();
        baseMatrix.reset();
        if (drawable != null && getWidth() > 0 && getHeight() > 0) {
            float width = drawable.getIntrinsicWidth(), height = drawable.getIntrinsicHeight();
            float scale = Math.min(getWidth() / width, getHeight() / height);
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
        }
        setImageMatrix(getImageViewMatrix());
    }

    public Matrix getImageViewMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        return displayMatrix;
    }

    /** The zoom on top of the fitted image: 1 shows it fitted. */
    public float getScale() {
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    /** Zooms about the view's centre over the given milliseconds. */
    public void zoomTo(float scale, float durationMs) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
    }

    public void zoomTo(float scale, float centerX, float centerY) {
        float delta = scale / getScale();
        suppMatrix.postScale(delta, delta, centerX, centerY);
        keepInView();
        onZoomChanged(getScale());
    }

    public void zoomTo(final float scale, final float centerX, final float centerY, final float durationMs) {
        final float startScale = getScale();
        final long startTime = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                float t = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / durationMs);
                zoomTo(startScale + (scale - startScale) * t, centerX, centerY);
                if (t < 1f) handler.postDelayed(this, 16);
            }
        });
    }

    /** Moves the image by the given distance, as far as its edges allow. */
    public void scrollBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        keepInView();
    }

    /** Slides the image on at the given velocity (pixels a second), slowing to a stop. */
    public void fling(final float velocityX, final float velocityY) {
        final float durationMs = 250f;
        final long startTime = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            private float done;

            @Override
            public void run() {
                float t = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / durationMs);
                float eased = 1 - (1 - t) * (1 - t);
                float step = eased - done;
                done = eased;
                scrollBy(velocityX * durationMs / 2000f * step, velocityY * durationMs / 2000f * step);
                if (t < 1f) handler.postDelayed(this, 16);
            }
        });
    }

    /** Told after each change of zoom. */
    protected void onZoomChanged(float scale) {
        invalidate();
    }

    /** Told when a long press has been handled; the image is put back within the view. */
    protected void onLongPressFinished() {
        keepInView();
    }

    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            getImageViewMatrix().mapRect(rect);
            suppMatrix.postTranslate(offset(rect.left, rect.right, getWidth()), offset(rect.top, rect.bottom, getHeight()));
        }
        setImageMatrix(getImageViewMatrix());
    }

    /** The shift that centres a span smaller than the view, or closes a gap at an edge. */
    private static float offset(float start, float end, int size) {
        if (end - start < size) return (size - (end - start)) / 2 - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
