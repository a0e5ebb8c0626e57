/*
 * Runs the mark overlay service through one mirroring session under Robolectric with native
 * drawing. The test registers and selects a loopback device, starts the service, and then drives
 * it only through the MIRROR_STATUS_CHANGE channel and touches on its overlay windows, which it
 * reads back from the shadow window manager. It checks that mirroring mutes music and later
 * restores it, that the start button opens the canvas and that a stroke leaves pixels. It also
 * checks that destroying the service removes every window and clears the app's reference to it.
 */
package com.quatetor.mobile.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.quatetor.mobile.ClientApp;
import com.torsavel.mobile.R;
import com.torsavel.mobile.common.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import app.bus.LiveDataBus;

/** The mark overlay over the phone screen while mirroring, under the app's own ClientApp. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkServiceTest {

    /**
     * Dispatches one synthetic touch at (x, y) with down time and event time both set to now, then
     * recycles the event. A DOWN call followed by an UP call makes a tap.
     */
    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Looks for the id in each overlay root in turn and returns the first match, or null when no
     * window holds it.
     */
    private static View find(List<View> windows, int id) {
        for (View w : windows) {
            View v = w.findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void marksDrawOverTheScreenWhileMirroringAndNothingStaysAfterStop() {
        // Overlay permission is granted before the service starts, since three overlay windows are
        // expected right after it starts.
        ShadowSettings.setCanDrawOverlays(true);
        byte[] pin = new byte[8];
        AppConfig.addDevice("Hall", "127.0.0.1", System.currentTimeMillis(), (byte) 0, (byte) 0, (byte) 0, (byte) 7,
                (byte) 16, 1, pin, 0);
        AppConfig.setCurrentSelectedIp("127.0.0.1");
        // The service is reached through ClientApp's markService field rather than through the
        // controller.
        ServiceController<MarkService> controller = Robolectric.buildService(MarkService.class).create().startCommand(0, 1);
        MarkService mark = ClientApp.getInstance().markService;
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // getViews lists each view added to the window manager, so its size is the window count.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        assertEquals(3, windows.size());

        // Mirroring started (twice, as a restart without a stop does): the phone is muted, its volume kept once.
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 is the value to restore. Had the second status 1 saved the already muted level,
        // the later status 0 would bring back 0 instead of 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        LiveDataBus.getInstance().getChannel("MIRROR_STATUS_CHANGE", Integer.class).setValue(1);
        LiveDataBus.getInstance().getChannel("MIRROR_STATUS_CHANGE", Integer.class).setValue(1);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The connected screen shows the buttons; a tap on the start button opens the canvas.
        mark.setButtonsVisibility(View.VISIBLE);
        View start = find(windows, R.id.btn_start_mark);
        assertTrue(start.isShown());
        touch(start, MotionEvent.ACTION_DOWN, 5, 5);
        touch(start, MotionEvent.ACTION_UP, 5, 5);
        View paint = find(windows, R.id.panel_view);
        assertEquals(View.VISIBLE, paint.getVisibility());

        // A stroke lands in the drawing.
        paint.layout(0, 0, 200, 200);
        touch(paint, MotionEvent.ACTION_DOWN, 20, 20);
        touch(paint, MotionEvent.ACTION_MOVE, 100, 100);
        touch(paint, MotionEvent.ACTION_UP, 180, 180);
        // The stroke runs from (20,20) through (100,100), so a drawn line covers that pixel and a
        // nonzero value shows drawing happened. Native graphics mode makes the bitmap hold real
        // rendered pixels.
        Bitmap shot = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        paint.draw(new Canvas(shot));
        assertNotEquals(0, shot.getPixel(100, 100));

        // Mirroring ended: the volume comes back, buttons and canvas go; stopping the service leaves no window behind.
        LiveDataBus.getInstance().getChannel("MIRROR_STATUS_CHANGE", Integer.class).setValue(0);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(start.isShown());
        assertEquals(View.GONE, paint.getVisibility());
        controller.destroy();
        // Running the main looper after destroy lets any posted window removals finish before the
        // window count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size());
        assertNull(ClientApp.getInstance().markService);
    }
}
