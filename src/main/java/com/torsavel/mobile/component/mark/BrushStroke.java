/*
 * Holds one stroke as two Android paths. path keeps only the latest segment, for incremental
 * drawing; fullPath accumulates every segment, for full redraws. Each new point adds a curve that
 * runs from the previous midpoint to the midpoint between the last and the new point, with the
 * last point as the control point. start must be called before addPoint or lineToPoint, because
 * only start creates fullPath.
 */
package com.torsavel.mobile.component.mark;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torsavel.mobile.utils.Logger;

public class BrushStroke {
    protected boolean finished = false;
    public int color = Color.RED;
    public float width = 2.0f;

    protected transient float lastX;
    protected transient float lastY;
    protected transient float prevMidX;
    protected transient float prevMidY;

    protected transient Path path;
    protected transient Path fullPath;
    protected transient Paint paint;
    private Rect dirtyRect = new Rect();
    /**
     * Static, so all strokes share this scratch rectangle.
     */
    private static RectF tempRect = new RectF();

    public BrushStroke(int color, float width) {
        this.color = color;
        this.width = width;
        initPaint();
    }

    public Rect addPoint(float x, float y) {
        addCubic(x, y);
        return getPathBounds();
    }

    public void drawFullPath(Canvas canvas) {
        canvas.drawPath(fullPath, paint);
    }

    public void drawCurrentPath(Canvas pCanvas) {
        if(pCanvas == null) {
            Logger.error("drawCurrentPath", "pCanvas  is  null !!!");
            return;
        }
        if (path == null)return;
        pCanvas.drawPath(path, paint);
    }

    /**
     * When the lift point equals the last recorded point, x is shifted by 0.1. A straight segment
     * from the previous midpoint to the lift point is then added to both paths.
     */
    public Rect lineToPoint(float x , float y) {
        if (lastX == x && lastY == y){
            x+=0.1f;
        }
        path.reset();
        path.moveTo(prevMidX, prevMidY);
        path.lineTo(x , y);

        fullPath.moveTo(prevMidX, prevMidY);
        fullPath.lineTo(x , y);

        return getFullBounds();
    }

    public Rect getFullBounds() {
        RectF bounds = tempRect;
        this.fullPath.computeBounds(bounds, false);
        // Padding is the stroke width plus one, truncated: width 2 gives 3 pixels on every side,
        // so the bounds cover the line's thickness. A copy is returned, which leaves dirtyRect
        // free for the next call.
        int padding = (int)(this.width + 1.0F);
        this.dirtyRect.set((int)(bounds.left - (float)padding), (int)(bounds.top - (float)padding), (int)(bounds.right + (float)padding), (int)(bounds.bottom + (float)padding));
        return new Rect(this.dirtyRect);
    }


    protected Rect getPathBounds() {
        RectF bounds = tempRect;
        this.path.computeBounds(bounds, false);
        int padding = (int)(this.width + 1.0F);
        this.dirtyRect.set((int)(bounds.left - (float)padding), (int)(bounds.top - (float)padding), (int)(bounds.right + (float)padding), (int)(bounds.bottom + (float)padding));
        return new Rect(this.dirtyRect);
    }

    protected void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND); // This creates smoother line joins
        paint.setStrokeCap(Paint.Cap.ROUND);

    }

    public boolean isFinished() {
        return finished;
    }

    public void finish() {
        finished = true;
    }

    public void start(float x , float y) {
        lastX = x;
        lastY = y;
        prevMidX = lastX;
        prevMidY = lastY;
        path = new Path();
        fullPath = new Path();
        fullPath.moveTo(x, y);
    }

    /**
     * Example: after start(0,0), adding (10,0) curves from (0,0) to (5,0). Adding (10,10) next
     * curves from (5,0), with control point (10,0), to (10,5). path is reset each time, so it only
     * ever holds the last curve.
     */
    protected void addCubic(float x, float y) {
        float midX = (lastX + x) / 2;
        float midY = (lastY + y) / 2;
        if (path == null) {
            path = new Path();
        }

        path.reset();
        path.moveTo(prevMidX, prevMidY);
        path.cubicTo(prevMidX, prevMidY, lastX, lastY, midX, midY);

        fullPath.moveTo(prevMidX, prevMidY);
        fullPath.cubicTo(prevMidX, prevMidY, lastX, lastY, midX, midY);

        lastX = x;
        lastY = y;
        prevMidX = midX;
        prevMidY = midY;

    }



}
