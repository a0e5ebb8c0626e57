/*
 * Draws freehand lines into an offscreen bitmap the size of the view. Input comes through
 * handleTouch as a coordinate pair and a MotionEvent action, not through the view's own touch
 * handling. A down moves the path start, moves add quadratic curves through midpoints, and an up
 * draws the path into the bitmap; onDraw paints the bitmap and then the live path on top. In
 * normal mode the path is emptied after each stroke, so the bitmap keeps every line. In pro mode,
 * read from a shared preference, strokes pile up in the path and the whole drawing is wiped 1.5
 * seconds after the last lift.
 */
package com.torsavel.mobile.component.mark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 画板
 */
public class Paintview extends View {
    private float penWidth = 4;
    private int penColor = Color.RED;

    /**
     * These stay at 1 until onSizeChanged supplies the real size, since Bitmap.createBitmap needs
     * positive dimensions.
     */
    private int bitmapWidth = 1;
    private int bitmapHeight = 1;

    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    private Paint bitmapPaint;
    private Path path;
    private boolean eraser = false;
    private float lastX, lastY;
    private boolean proMode;
    private long lastTouchTime;
    private boolean drawing;

    public Paintview(Context context) {
        super(context);
        init(context);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        bitmapWidth = width;
        bitmapHeight = height;
        clear();
    }

    public Paintview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Paintview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        paint = new Paint();
        bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(penColor);
        paint.setStrokeWidth(penWidth);

        // The assignment sets proMode from the "device_feature_pro" preference, default false;
        // touchUp and handleTouch branch on it.
        if (proMode = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("device_feature_pro", false)) {
            paint.setColor(penColor);
        }

        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        // The bitmap is 1x1 here; onSizeChanged replaces it through clear once the view has a
        // size.
        bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(0);
        path = new Path();
    }

    //画点
    private void moveStart(float x, float y) {
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    //保存点
    private void touchMove(float x, float y) {
        // Only an exactly repeated point is skipped. Any other sample adds a curve from the
        // previous midpoint, controlled by the last point, to the new midpoint. For example, last
        // point (0,0) and sample (10,4) add a curve ending at (5,2).
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx > 0 || dy > 0) {
            //下次路径的开始点即lastX, lastY
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }

    }

    //连线
    private void touchUp(float x, float y) {
        // In pro mode the path is not reset here. The next stroke appends to it, and each lift
        // draws every stroke since the last reset into the bitmap again.
        path.lineTo(x, y);
        canvas.drawPath(path, paint);
        if (!proMode) {
            invalidate();
            path.reset();
            lastX = 0;
            lastY = 0;
        }
    }

    /**
     * Swaps in an empty bitmap at the current size and empties the path, discarding everything
     * drawn so far.
     */
    private void resetBitmap() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        path.reset();
        path.addCircle(0,0,0,Path.Direction.CCW);
        invalidate();
    }

    public void clear() {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        path.reset();
        invalidate();
    }

    public void reset() {
        resetBitmap();
    }

    /**
     * Every action returns true; actions other than move, down and up are ignored.
     */
    public boolean handleTouch(float x ,float y ,int type) {
        switch (type) {
            case MotionEvent.ACTION_MOVE:
                touchMove(x, y);
                invalidate(); //in process
                break;
            case MotionEvent.ACTION_DOWN:
                drawing = true;
                moveStart(x, y);
                break;
            case MotionEvent.ACTION_UP:
                touchUp(x, y);
                if (!proMode) {
                    invalidate();//in process
                } else {
                    // Every lift posts its own timer. A timer only clears when no stroke is in
                    // progress and no later lift has happened since it was posted.
                    lastTouchTime = System.currentTimeMillis();
                    // Copied into a final local so the delayed task can compare it with
                    // lastTouchTime when it runs.
                    final long upTime = lastTouchTime;
                    drawing = false;
                    // clear the finished stroke after a delay
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Example: lifts at 0 ms and 1000 ms post two timers. The first fires
                            // at 1500 ms, finds lastTouchTime at 1000 and does nothing. The second
                            // clears at 2500 ms, unless a down has set drawing again and no lift
                            // has followed.
                            if (!drawing && upTime == lastTouchTime) {
                                resetBitmap();
                            }
                        }
                    }, 1500);
                }
                break;
        }
        return true;
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, paint);
    }

    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    public void setEraser(boolean eraser) {
        this.eraser = eraser;
        if (eraser) {
            // CLEAR mode turns the pixels under the stroke transparent, with a fixed width of 30.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setStrokeWidth(30);
        } else {
            paint.setXfermode(null);
            // Restores penWidth, so a width set only through setLine is lost once the eraser is
            // turned off.
            paint.setStrokeWidth(penWidth);
        }
    }

    public void setLine(int line) {
        paint.setStrokeWidth(line);
    }

    public void setPenColor(int color) {
        penColor = color;
        paint.setColor(penColor);
    }

    public void setPenWidth(float width) {
        penWidth = width;
        paint.setStrokeWidth(width);
    }

}
