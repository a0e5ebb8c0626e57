package com.torsavel.mobile.component.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that pinches to zoom and drags to pan. The image first fits the view (zoom 1); the
 * state is the zoom and the image point, as fractions of its size, shown at the view's centre.
 */
public class TouchImageView extends AppCompatImageView {

    public interface OnTouchImageViewListener {
        void onZoomStateChanged();
    }

    private static final float MAX_ZOOM = 4f;
    private static final float SUPER_MIN_ZOOM = 0.75f;

    private final Matrix matrix = new Matrix();
    private float zoom = 1f;
    private float centerX = 0.5f;
    private float centerY = 0.5f;
    private boolean enableSuperMin;
    private OnTouchImageViewListener listener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomAround(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Drawable d = getDrawable();
                if (d != null && !scaleDetector.isInProgress()) {
                    centerX += distanceX / (d.getIntrinsicWidth() * fitScale() * zoom);
                    centerY += distanceY / (d.getIntrinsicHeight() * fitScale() * zoom);
                    apply();
                }
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        this.listener = listener;
    }

    /**
     * Lets a pinch go below the fitted size; the image springs back when the finger lifts.
     */
    public void setEnableSuperMin(boolean enable) {
        this.enableSuperMin = enable;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    /**
     * The image point at the view's centre, each coordinate a fraction (0..1) of the image size.
     */
    public PointF getScrollPosition() {
        return new PointF(centerX, centerY);
    }

    public void resetZoom() {
        setZoom(1f, 0.5f, 0.5f);
    }

    public void setZoom(float scale, float focusX, float focusY) {
        zoom = Math.max(1f, Math.min(scale, MAX_ZOOM));
        centerX = focusX;
        centerY = focusY;
        apply();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        apply();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        apply();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && zoom < 1f) {
            resetZoom();
        }
        getParent().requestDisallowInterceptTouchEvent(zoom > 1f || event.getPointerCount() > 1);
        // Only the user's gestures are reported, not setZoom or resetZoom.
        if (listener != null) {
            listener.onZoomStateChanged();
        }
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable d = getDrawable();
        if (d == null || zoom <= 1f) {
            return false;
        }
        float half = getWidth() / (2f * d.getIntrinsicWidth() * fitScale() * zoom);
        return direction < 0 ? centerX - half > 0.001f : centerX + half < 0.999f;
    }

    private float fitScale() {
        Drawable d = getDrawable();
        return Math.min(getWidth() / (float) d.getIntrinsicWidth(), getHeight() / (float) d.getIntrinsicHeight());
    }

    private void zoomAround(float newZoom, float focusX, float focusY) {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        newZoom = Math.max(enableSuperMin ? SUPER_MIN_ZOOM : 1f, Math.min(newZoom, MAX_ZOOM));
        float scale = fitScale();
        // The image point under the focus stays under it.
        float dx = (focusX - getWidth() / 2f) / (d.getIntrinsicWidth() * scale);
        float dy = (focusY - getHeight() / 2f) / (d.getIntrinsicHeight() * scale);
        centerX += dx / zoom - dx / newZoom;
        centerY += dy / zoom - dy / newZoom;
        zoom = newZoom;
        apply();
    }

    private void apply() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float scale = fitScale() * zoom;
        float width = d.getIntrinsicWidth() * scale;
        float height = d.getIntrinsicHeight() * scale;
        centerX = clampCenter(centerX, getWidth(), width);
        centerY = clampCenter(centerY, getHeight(), height);
        matrix.setScale(scale, scale);
        matrix.postTranslate(getWidth() / 2f - centerX * width, getHeight() / 2f - centerY * height);
        setImageMatrix(matrix);
    }

    private static float clampCenter(float center, int viewSize, float imageSize) {
        if (imageSize <= viewSize) {
            return 0.5f;
        }
        float half = viewSize / (2f * imageSize);
        return Math.max(half, Math.min(center, 1f - half));
    }
}
