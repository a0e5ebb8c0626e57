/*
 * Owns the drawing surface behind PanelView: strokes draw into an offscreen surface bitmap, and a
 * background RedrawThread copies dirty parts of that bitmap to the SurfaceHolder. Callers queue
 * dirty rectangles through requestRedraw or requestFullRedraw; the thread takes one, merges any
 * others already waiting and copies the merged area. redraw rebuilds the surface bitmap from the
 * cache bitmap and every committed stroke. initSurface must run before drawing and runs again on
 * each surface change, and stopRedrawThread ends the thread when the surface is destroyed. The
 * static drawLock keeps writes to the surface bitmap from overlapping with copies of it to the
 * screen.
 */
package com.torsavel.mobile.component.mark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PanelManager {
    /**
     * Static, so one lock is shared by every manager instance.
     */
    private static Lock drawLock = new ReentrantLock();

    protected Rect screenRect;
    String tag = "PanelManager";

    private Paint drawPaint;

    private Canvas surfaceCanvas = null;
    private Canvas cacheCanvas = null;
    private Bitmap surfaceBitmap;
    private Bitmap cacheBitmap;

    private Context context = null;
    private SurfaceHolder surfaceHolder = null;

    private int backgroundColor = Color.TRANSPARENT;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    public boolean ready = false;

    /**
     * Static, so the value is shared by all managers; initSurface passes it to each new brush
     * state.
     */
    private static int brushColor = Color.RED;

    /**
     * Synchronized because the touch path adds strokes while redraw copies the list.
     */
    List<BrushStroke> strokes = Collections.synchronizedList(new ArrayList<BrushStroke>());
    private BaseBrushState brushState;

    float strokeWidth = 2;

    /**
     * Capacity 60; offer drops a rectangle when the queue is full instead of blocking the caller.
     */
    protected BlockingQueue<Rect> dirtyQueue = new ArrayBlockingQueue<Rect>(60);
    protected RedrawThread redrawThread;

    public PanelManager(Context context) {
        this.context = context;
        brushState = new BaseBrushState(this);
    }

    private void startRedrawThread() {
        // Keeps a single redraw thread while it runs, even though initSurface runs on every
        // surfaceChanged.
        if (redrawThread == null || !redrawThread.isAlive() || !redrawThread.running) {
            redrawThread = new RedrawThread();
            redrawThread.start();
        }
    }

    /** The surface is gone: the redraw thread ends, and initSurface starts a new one. */
    public void stopRedrawThread() {
        if (redrawThread != null) {
            redrawThread.running = false;
            redrawThread.interrupt();
        }
        // Drops rectangles that were queued for the old surface.
        dirtyQueue.clear();
    }

    private class RedrawThread extends  Thread {
        private volatile boolean running = true;

        @Override
        public void run() {
            super.run();
            Rect target = new Rect();
            while (running) {
                Rect dirty = null;
                try {
                    // take blocks until a rectangle arrives. An interrupt from stopRedrawThread
                    // leaves dirty null, which ends the loop just below.
                    dirty = dirtyQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (dirty != null) {
                    target.set(dirty);
                }else{
                    //request quit
                    break;
                }
                // Drains only the rectangles already waiting, so one copy covers a burst of
                // requests: (0,0,10,10) and (20,20,30,30) are painted as (0,0,30,30).
                int s = dirtyQueue.size();
                if (s > 0) {
                    for (int i = 0 ; i < s ;i++) {
                        try {
                            dirty = dirtyQueue.take();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (dirty != null) {
                            target.union(dirty);
                        }
                    }
                }
                redrawArea(target);
            }
        }

        private void redrawArea(Rect r) {
            if (surfaceBitmap != null && !surfaceBitmap.isRecycled() && r != null) {
                drawLock.lock();
                try {
                // lockCanvas limits drawing to the dirty region, so drawing the whole bitmap at
                // the origin updates just that area.
                Canvas canvas = surfaceHolder.lockCanvas(r);
                if (canvas == null) {
                    Log.d(tag, "redrawDirtyArea --- canvas is null!!");
                    // When the surface gives no canvas, a full-screen redraw is queued to try
                    // again while the surface lasts.
                    if (running) {
                        dirtyQueue.offer(screenRect);
                    }
                } else {
                    // drawPaint uses SRC mode, so the bitmap's pixels, transparent ones included,
                    // replace what is on screen instead of blending with it.
                    canvas.drawBitmap(surfaceBitmap, 0, 0, drawPaint);
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
                } finally {
                    drawLock.unlock();
                }
            }
        }
    }

    public void addStroke(BrushStroke stroke) {
        getStrokes().add(stroke);
    }

    public Canvas getSurfaceCanvas() {
        // The lock guards only the read of the field; callers draw on the returned canvas without
        // holding it.
        drawLock.lock();
        Canvas canvas = surfaceCanvas;
        drawLock.unlock();
        return canvas;
    }

    public List<BrushStroke> getStrokes() {
        if (strokes == null) {
            strokes = new ArrayList<BrushStroke>();
        }
        return strokes;
    }

    /**
     * Initialise the surface, the bitmaps and the brush state for drawing.
     */
    public void initSurface(SurfaceHolder holder, int pWidth, int pHeight) {
        // screenRect is set before the thread starts, because requestFullRedraw queues it.
        screenRect = new Rect(0,0, pWidth, pHeight);
        startRedrawThread();
        drawPaint = new Paint();
        drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        this.surfaceHolder = holder;

        surfaceCanvas = new Canvas();
        PaintFlagsDrawFilter paintFlagsDrawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        surfaceCanvas.setDrawFilter(paintFlagsDrawFilter);
        surfaceWidth = pWidth;
        surfaceHeight = pHeight;
        this.surfaceBitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);

        surfaceCanvas.setBitmap(this.surfaceBitmap);
        // The new bitmap is blank, so this first copy in SRC mode clears whatever the surface
        // showed.
        Canvas canvas = holder.lockCanvas();
        if (canvas != null) {
            canvas.drawBitmap(this.surfaceBitmap, 0, 0, drawPaint);
            holder.unlockCanvasAndPost(canvas);
        }
        // A new brush state replaces the old one and drops any stroke in progress; it takes the
        // static colour and this manager's width.
        brushState = new BaseBrushState(this);
        brushState.setColor(brushColor);
        brushState.setStrokeWidth(strokeWidth);
        cacheCanvas = new Canvas();

        this.cacheBitmap = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
        cacheCanvas.setBitmap(this.cacheBitmap);
        // setBackground only paints once cacheCanvas exists, so it is called after the cache is
        // set up.
        setBackground(backgroundColor, false);

        this.ready = true;
        Log.d(tag, "init finish !");
    }

    /**
     * Handle a 'touch'
     */
    public boolean handleTouch(MotionEvent touch) {
        brushState.handleMotionEvent(touch);
        return true;
    }

    /**
     * Redraw the bitmap
     */
    public void redraw(Rect area, boolean flushQueue) {
        // An empty or inverted area, such as (5,5,5,20) with no width, draws nothing; a null area
        // redraws the whole bitmap. The cache is copied in first, then every committed stroke is
        // drawn on top under drawLock. The loop runs over a copy of the list, so strokes added
        // meanwhile do not disturb it. With flushQueue, the whole screen is queued, not just the
        // area.
        if (surfaceBitmap != null && !surfaceBitmap.isRecycled()) {
            if (area != null) {
                if (area.left >= area.right || area.top >= area.bottom)
                {
                    if (flushQueue) {
                        requestFullRedraw();
                    }
                    return;
                }

                surfaceCanvas.save();
                surfaceCanvas.clipRect(area);
            }
            drawLock.lock();
            if (area != null) {
                surfaceCanvas.drawBitmap(cacheBitmap, area, area, null);
            }else{
                surfaceCanvas.drawBitmap(cacheBitmap, 0, 0, null);
            }
            List<BrushStroke> tmp = new ArrayList<BrushStroke>(getStrokes());
            for (BrushStroke stroke : tmp) {
                stroke.drawFullPath(surfaceCanvas);
            }
            drawLock.unlock();
            if (area != null) {
                surfaceCanvas.restore();
            }

            if (flushQueue) {
                requestFullRedraw();
            }
        }
    }

    public void requestFullRedraw() {
        dirtyQueue.offer(screenRect);
    }

    public void requestRedraw(Rect rect) {
        dirtyQueue.offer(rect);
    }

    /**
     * Set the background colour
     */
    public int setBackground(int pColor, boolean flushQueue) {
        // Before initSurface only the colour is stored, and initSurface applies it later. The
        // colour is painted into the surface bitmap, not the cache.
        backgroundColor = pColor;
        if (cacheCanvas != null) {
            surfaceCanvas.drawColor(pColor);
            requestFullRedraw();
        }
        return 0;
    }
}
