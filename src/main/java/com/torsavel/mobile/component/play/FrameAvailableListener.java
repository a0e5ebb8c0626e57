/*
 * Receives SurfaceTexture new-frame callbacks and ignores them, since the handler body is empty.
 */
package com.torsavel.mobile.component.play;

import android.graphics.SurfaceTexture;

public class FrameAvailableListener implements SurfaceTexture.OnFrameAvailableListener {

    @Override
    public void onFrameAvailable(SurfaceTexture surface) {
    }
}
