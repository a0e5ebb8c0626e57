package com.torsavel.mobile.component.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its picture, zooms it with two fingers (1x to 4x) and pans it with one.
 */
public class TouchImageView extends ImageView {

    public interface OnTouchImageViewListener {
        void onZoomStateChanged();
    }

    private static final float MAX_ZOOM = 4f;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private OnTouchImageViewListener listener;
    private float currentZoom = 1f;
    /** With super-min a pinch may go below 1x; the picture springs back when the fingers lift. */
    private boolean superMin;
    private final PointF last = new PointF();

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float min = superMin ? 0.75f : 1f;
                float zoom = Math.max(min, Math.min(MAX_ZOOM, currentZoom * detector.getScaleFactor()));
                float factor = zoom / currentZoom;
                currentZoom = zoom;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        this.listener = listener;
    }

    public void setEnableSuperMin(boolean enable) {
        superMin = enable;
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    /**
     * The picture point at the centre of the view, as fractions of the picture's width and height.
     */
    public PointF getScrollPosition() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return new PointF(0.5f, 0.5f);
        }
        float[] p = toImagePoint(getWidth() / 2f, getHeight() / 2f);
        return new PointF(p[0] / d.getIntrinsicWidth(), p[1] / d.getIntrinsicHeight());
    }

    public void resetZoom() {
        currentZoom = 1f;
        fitImage();
    }

    /** Maps a view point to picture pixels through the current zoom and pan. */
    protected float[] toImagePoint(float x, float y) {
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        float[] p = {x, y};
        inverse.mapPoints(p);
        return p;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && currentZoom > 1f) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    applyMatrix();
                }
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentZoom < 1f) {
                    resetZoom();
                }
                break;
        }
        return true;
    }

    private void fitImage() {
        Drawable d = getDrawable();
        matrix.reset();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            float scale = Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
            matrix.postScale(scale, scale);
            matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2f,
                    (getHeight() - d.getIntrinsicHeight() * scale) / 2f);
        }
        applyMatrix();
    }

    /** Keeps a zoomed picture over the view (no gap at an edge), then shows it. */
    private void applyMatrix() {
        Drawable d = getDrawable();
        if (d != null && currentZoom >= 1f) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(r);
            float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2f - r.left
                    : Math.min(0, -r.left) + Math.max(0, getWidth() - r.right);
            float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2f - r.top
                    : Math.min(0, -r.top) + Math.max(0, getHeight() - r.bottom);
            matrix.postTranslate(dx, dy);
        }
        setImageMatrix(matrix);
        if (listener != null) {
            listener.onZoomStateChanged();
        }
    }
}
