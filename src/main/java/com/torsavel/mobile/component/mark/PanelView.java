/*
 * A SurfaceView that hosts a PanelManager, passes every touch to it and reports touch phases to an
 * optional listener. surfaceChanged initialises the manager with the new size, and
 * surfaceDestroyed stops its redraw thread. surfaceReady records which of these two happened last.
 * The static annotation flag chooses the surface's layering when the view is constructed.
 */
package com.torsavel.mobile.component.mark;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.torsavel.mobile.utils.Logger;

public class PanelView extends SurfaceView implements SurfaceHolder.Callback , View.OnTouchListener {
    String tag = "PanelView";

    private SurfaceHolder holder = null;
    public PanelManager panelManager = null;
    public Surface surface;

    /**
     * init reads this, so it only takes effect when set before a view is constructed.
     */
    private static boolean annotation = false;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_DOWN and ACTION_UP map to onDown and onUp; every other action, including
        // secondary pointers and cancel, goes to onMove. The listener runs before the manager sees
        // the event, and the event is consumed in every case.
        touched = true;
        if (touchListener != null) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchListener.onDown();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                touchListener.onUp();
            } else {
                touchListener.onMove(event);
            }
        }
        panelManager.handleTouch(event);
        return true;
    }

    public interface TouchStatusListener {
        void onUp();
        void onDown();
        void onMove(MotionEvent event);
    }

    private TouchStatusListener touchListener = null;

    public void setPanelTouchStatusListener(TouchStatusListener listener) {
        this.touchListener = listener;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder,
                               int format,
                               int width,
                               int height) {
        surfaceReady = true;
        // Runs on every size or format change and recreates the manager's bitmaps and brush state
        // each time.
        panelManager.initSurface(holder, width, height);
        Logger.error(tag, "surfaceChanged --- width = " + width + " , height = " + height);

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.error(tag, "surfaceCreated --- ");
        surface = getHolder().getSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.error(tag, "surfaceDestroyed --- ");
        surfaceReady = false;
        panelManager.stopRedrawThread();
    }

    public static void setAnnotatoin(boolean on) {
        PanelView.annotation = on;
    }

    public PanelView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        holder = getHolder();
        getHolder().addCallback(this);
        setOnTouchListener(this);

        // Without annotation the surface is placed above the window and above other media
        // surfaces. Both branches use a translucent format, so transparent pixels let the content
        // below show through.
        if (!annotation) {
            setZOrderOnTop(true);
            setZOrderMediaOverlay(true);
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }else{
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        panelManager = new PanelManager(context);
    }

    public boolean surfaceReady = false;
    private Handler handler = new Handler();
    public boolean touched = false;

    public PanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

}
