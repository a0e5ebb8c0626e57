/*
 * Turns touch events into brush strokes drawn through a PanelManager. A down starts a BrushStroke
 * in a pointer slot and records it as pending. Each move extends the stroke, paints only its
 * newest segment onto the manager's surface canvas and queues that segment's bounds. An up closes
 * the stroke, hands every pending stroke to the manager and repaints their merged area. Moves and
 * ups that come before any down are ignored, since only ACTION_DOWN sets drawing.
 */
package com.torsavel.mobile.component.mark;

import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Iterator;

public class BaseBrushState {
    /**
     * Static, so one monitor guards pendingStrokes for every instance.
     */
    private static final Object lock = new Object();
    String tag = "BaseBrushState";

    private PanelManager manager;

    protected int color = Color.RED;
    protected float strokeWidth = 2;
    protected BrushStroke[] pointStrokes;
    protected ArrayList<BrushStroke> pendingStrokes;

    protected float lastX;
    protected float lastY;
    protected float pressure;

    //for multi-touch

    protected boolean drawing = false;

    /**
     * Per-pointer flag that startStroke clears and the first accepted move sets; filterMove drops
     * samples only for pointers that are already active.
     */
    private boolean[] pointActive = new boolean[20];
    protected int activePointer = 0;

    private float[] pointX = new float[20];
    private float[] pointY = new float[20];

    public BaseBrushState(PanelManager manager) {
        this.manager = manager;
        pointStrokes = new BrushStroke[10];
        pendingStrokes = new ArrayList<BrushStroke>();
    }

    protected boolean isMultiTouch() {
        return true;
    }

    /**
     * The stored position is replaced before the test, so each sample is measured against the
     * previous one even if that one was dropped. With distance d, a sample is dropped when d - 2 <
     * 0 and |d - 2| > 1.6, that is d < 0.4. A 0.3 px move gives -1.7 and is dropped; a 1 px move
     * gives -1 and is kept.
     */
    private void filterMove(int pointer, float x, float y) {
        float deltaX = x - pointX[pointer];
        float deltaY = y - pointY[pointer];
        pointX[pointer] = x;
        pointY[pointer] = y;
        float diffPX = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
        float ds = diffPX - 2f;

        if (pointActive[pointer]
                && ds < 0
                && Math.abs(ds) > Math.abs(2) * 0.8) {
            // discard the current move since its too close.
            return;
        }
        pointActive[pointer] = true;
        extendStroke(pointer, x, y);
    }

    private void createStroke(int pointer) {
        pointStrokes[pointer] = new BrushStroke(color, strokeWidth);
    }

    private void moveActive(float x, float y) {
        filterMove(activePointer, x, y);
    }

    /**
     * Only the newest segment is painted onto the shared surface bitmap. Its padded bounds go to
     * the redraw queue and are also returned.
     */
    protected Rect extendStroke(int pointer, float x, float y) {
        Rect dirty = pointStrokes[pointer].addPoint(x, y);
        pointStrokes[pointer].drawCurrentPath(manager.getSurfaceCanvas());
        manager.requestRedraw(dirty);
        return dirty;
    }

    /**
     * Marking the stroke finished lets pointerUp skip it on a later up. No redraw is queued here;
     * commitStrokes does that.
     */
    protected Rect endStroke(int pointer, float x, float y) {
        if (isMultiTouch()) {
            if (pointActive[pointer]) {
                pointActive[pointer] = false;
            }
        }
        Rect dirty = pointStrokes[pointer].lineToPoint(x, y);
        pointStrokes[pointer].drawCurrentPath(manager.getSurfaceCanvas());
        pointStrokes[pointer].finish();
        return dirty;
    }

    /**
     * Coordinates are truncated to whole pixels, and only the pointer at the action index is read.
     * ACTION_POINTER_DOWN and other actions change nothing, and every event is reported as
     * handled.
     */
    public boolean handleMotionEvent(MotionEvent event) {
        int idx = event.getActionIndex();
        int x = (int) event.getX(idx);
        int y = (int) event.getY(idx);
        pressure = event.getPressure(idx);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    pointerMove(x, y);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                drawing = true;
                pointerDown( x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    pointerUp(x, y);
                }
                drawing = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (drawing) {
                }
                break;
        }
        return true;
    }

    /**
     * With nothing pending, the whole surface is rebuilt from the cache and the committed strokes.
     * Otherwise the bounds of all pending strokes are unioned, e.g. (0,0,10,10) and (20,5,40,30)
     * give (0,0,40,30). The strokes then move to the manager, only that area is repainted, and a
     * full-screen copy is queued.
     */
    protected void commitStrokes() {
        Rect mergedBounds = new Rect();
        synchronized (lock) {
            if (pendingStrokes.isEmpty()) {
                manager.redraw(null, true);
            }else {
                for (BrushStroke stroke : pendingStrokes) {
                    Rect fullBounds = stroke.getFullBounds();
                    mergedBounds.union(fullBounds);
                }
                Iterator<BrushStroke> iterator = pendingStrokes.iterator();
                while (iterator.hasNext()) {
                    manager.addStroke(iterator.next());
                }
                pendingStrokes.clear();

                manager.redraw(mergedBounds, true);
            }
        }
    }

    public void setColor(int pColor) {
        color = pColor;
    }

    public void setStrokeWidth(float pStrokeWidth) {
        this.strokeWidth = pStrokeWidth;
    }

    /**
     * Start a stroke at the specified point.
     */
    protected void startStroke(int pointer, float x, float y) {
        // The stroke is registered as pending before any point is added, so commitStrokes takes it
        // even if no move arrives.
        createStroke(pointer);
        pointStrokes[pointer].start(x,y);

        synchronized (lock) {
            pendingStrokes.add(pointStrokes[pointer]);
        }

        if (isMultiTouch()) {
            pointX[pointer] = x;
            pointY[pointer] = y;
            pointActive[pointer] = false;
        }

    }

    protected void pointerDown(float x, float y) {
        lastX = x;
        lastY = y;

        startStroke(activePointer, x, y);
    }

    /**
     * Starts a fresh stroke when slot 0 has never held one.
     */
    protected void pointerMove(float x, float y) {
        if (pointStrokes != null && pointStrokes[0] != null) {
            moveActive(x,y);
        } else {
            pointerDown(x, y);
        }
    }

    protected void pointerUp(float x, float y) {
        lastX = x;
        lastY = y;

        // The finished check keeps a repeated up from ending and committing the same stroke twice.
        if (pointStrokes[activePointer] != null && !pointStrokes[activePointer].isFinished()) {
            endStroke(activePointer, lastX, lastY);
            commitStrokes();
        }
    }

}
