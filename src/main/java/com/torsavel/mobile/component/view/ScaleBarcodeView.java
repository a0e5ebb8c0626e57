/*
 * A barcode scanning view that adds camera zoom gestures: a two-finger pinch steps the zoom, and a
 * double tap toggles it. onTouchEvent records the finger distance when a second pointer goes down.
 * On each multi-pointer move it queues a parameter change through the camera instance, and that
 * callback runs pinchZoom on a copy of the event. lastSpan is therefore shared between the touch
 * handler and that callback. Single-finger downs are counted, and a delayed check decides whether
 * they formed a double tap.
 */
package com.torsavel.mobile.component.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraParametersCallback;

public class ScaleBarcodeView extends BarcodeView {

    public ScaleBarcodeView(Context context) {
        super(context);
        this.handler = new Handler();
    }

    public ScaleBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.handler = new Handler();
    }

    public ScaleBarcodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.handler = new Handler();
    }

    /**
     * The finger distance at the last pinch step, the baseline the next move is compared against.
     */
    private volatile float lastSpan = 0;

    /**
     * Window in ms between a single-finger down and the check that counts taps.
     */
    private static int tapTimeout = 300;
    private Handler handler;
    private int tapCount = 0;

    private float pointerDistance(MotionEvent event) {
        final float x = event.getX(0) - event.getX(1);
        final float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Switches between the maximum zoom and zoom level 1.
     */
    private void toggleZoom(Camera.Parameters parameters) {
        final int maxZoom = parameters.getMaxZoom();
        // Integer halving decides the direction. With max 30, zoom 10 jumps to 30 and zoom 20
        // drops to 1; with max 5 the threshold is 2.
        if (parameters.getZoom() < maxZoom / 2) {
            parameters.setZoom(maxZoom);
        } else {
            parameters.setZoom(1);
        }
    }

    /**
     * Steps the zoom by one level as the distance between the two pointers grows or shrinks.
     */
    private void pinchZoom(MotionEvent event, Camera.Parameters parameters) {
        final int maxZoom = parameters.getMaxZoom();
        int currentZoom = parameters.getZoom();
        float span = pointerDistance(event);
        // The zoom moves by exactly one level per move, however far the fingers travel. For
        // example, lastSpan 200 and span 230 at zoom 4 gives 5; the result stays between 0 and
        // maxZoom.
        if (span > lastSpan) {
            if (currentZoom < maxZoom) {
                currentZoom++;
            }
        } else if (span < lastSpan) {
            if (currentZoom > 0) {
                currentZoom--;
            }
        }
        lastSpan = span;
        parameters.setZoom(currentZoom);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        int action = event.getActionMasked();
        if (event.getPointerCount() > 1) {
            // Handle pinch zooming
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // Sets the baseline so that the first move compares against the distance at the
                // moment the second finger landed.
                lastSpan = pointerDistance(event);
            } else if (action == MotionEvent.ACTION_MOVE) {
                CameraInstance cameraInstance = getCameraInstance();
                if(cameraInstance != null){
                    // The framework may recycle the original event after dispatch, and the
                    // callback can run later, so a copy is passed in and recycled in finally even
                    // if pinchZoom throws.
                    final MotionEvent eventCopy = MotionEvent.obtain(event);
                    cameraInstance.changeCameraParameters(new CameraParametersCallback() {
                        @Override
                        public Camera.Parameters changeCameraParameters(Camera.Parameters old) {
                            try {
                                pinchZoom(eventCopy, old);
                            } finally {
                                eventCopy.recycle();
                            }
                            return old;
                        }
                    });
                }
            }
        } else if(event.getPointerCount() == 1) {
            if (action == MotionEvent.ACTION_DOWN) {
                // Double tap toggles the zoom
                tapCount++;
                // Each down posts its own check. Downs at 0 and 100 ms post checks for 300 and 400
                // ms. The 300 ms check sees two taps, toggles the zoom, cancels the 400 ms check
                // and resets the count. A single tap or three taps within the window do not
                // toggle.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(tapCount == 2) {
                            CameraInstance cameraInstance = getCameraInstance();
                            if(cameraInstance != null){
                                cameraInstance.changeCameraParameters(new CameraParametersCallback() {
                                    @Override
                                    public Camera.Parameters changeCameraParameters(Camera.Parameters old) {
                                        toggleZoom(old);
                                        return old;
                                    }
                                });
                            }
                        }
                        // Passing null removes every pending callback on this handler, which drops
                        // the checks posted by later taps.
                        handler.removeCallbacksAndMessages(null);
                        tapCount = 0;
                    }
                }, tapTimeout);
            }
        }
        // Every touch is consumed here without calling super, so BarcodeView's own touch handling
        // never runs.
        return true;
    }

}
