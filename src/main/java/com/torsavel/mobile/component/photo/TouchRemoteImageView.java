package com.torsavel.mobile.component.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.torsavel.mobile.component.view.TouchPadView;

/**
 * Shows the receiver's screen as a picture. Normally it zooms and pans like TouchImageView; with
 * touch control on, each touch is mapped from the picture to the receiver's screen and sent there
 * as TouchPadView sends its touches.
 */
public class TouchRemoteImageView extends TouchImageView {
    private boolean touchControl;
    private int imageWidth;
    private int imageHeight;
    private int remoteWidth;
    private int remoteHeight;
    private TouchPadView touchPad;

    public TouchRemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resetView() {
        resetZoom();
    }

    public void enableTouchControl() {
        touchControl = true;
    }

    public void disableTouchControl() {
        touchControl = false;
    }

    /**
     * The size in pixels of the bitmap shown.
     */
    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
    }

    public void setRemoteScreenSize(int width, int height) {
        remoteWidth = width;
        remoteHeight = height;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable drawable = getDrawable();
        if (!touchControl || drawable == null || imageWidth <= 0 || remoteWidth <= 0) {
            return super.onTouchEvent(event);
        }
        if (touchPad == null) {
            touchPad = new TouchPadView(getContext());
        }
        // The pad is sized to the receiver's screen, so it sends the coordinates it is given.
        touchPad.layout(0, 0, remoteWidth, remoteHeight);
        Matrix toRemote = new Matrix();
        getImageMatrix().invert(toRemote);
        toRemote.postScale(imageWidth / (float) drawable.getIntrinsicWidth(), imageHeight / (float) drawable.getIntrinsicHeight());
        toRemote.postScale(remoteWidth / (float) imageWidth, remoteHeight / (float) imageHeight);
        MotionEvent remoteEvent = MotionEvent.obtain(event);
        remoteEvent.transform(toRemote);
        touchPad.sendTouchData(remoteEvent);
        remoteEvent.recycle();
        return true;
    }
}
