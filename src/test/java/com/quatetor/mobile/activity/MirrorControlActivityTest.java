/*
 * Runs the mirror-control screen against a Receiver listening on loopback and checks that its
 * input reaches that Receiver. The static connect() starts UdpService from the intent the
 * application records and drives discovery and connection until AppConfig.currentSelectedIp equals
 * the loopback address. The Receiver must already be running when connect() is called. The test
 * then opens the screen and hands its SurfaceView a created surface. It waits for the picture to
 * connect and take a 4:3 size, then sends a touch, pen on, a pen width and the home key, awaiting
 * each as a Receiver event. tearDown releases the screen, the service and the Receiver in reverse
 * order of creation.
 */
package com.quatetor.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.quatetor.mobile.R;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.ui.ClientApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import app.resource.IdRes;
import receiver.Receiver;

/** The receiver's screen on the phone, against the receiver stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MirrorControlActivityTest {

    /**
     * Loopback address shared by the Receiver and the app, so no network outside the JVM is used.
     */
    private static final String IP = "127.0.0.1";
    /**
     * Left null until the test creates it, so tearDown skips anything a failed test never reached.
     */
    private Receiver rx;
    private ServiceController<UdpService> service;
    private ActivityController<MirrorControlActivity> screen;

    /** The stand-in, the app's UdpService and a connection, as the home screen leaves them. */
    static ServiceController<UdpService> connect() throws Exception {
        // Clearing the selected address first means the loop below can only end on a selection
        // made by this connection, not one left by an earlier test.
        AppConfig.pendingUdpTarget = IP;
        AppConfig.setCurrentSelectedIp("");
        // Under Robolectric, starting a service only records the intent, so the test takes that
        // intent and builds and starts the service itself with flags 0 and start id 1.
        ClientApplication.getInstance().startUdpService();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<UdpService> service = Robolectric.buildService(UdpService.class, started).create().startCommand(0, 1);
        UdpService udp = service.get();
        udp.sendDiscoveryProbe();
        udp.prepareConnect("", IP);
        udp.openTcpSocketAndTryConnect2(IP, 1, "");
        // Polls at most 250 times with 20 ms sleeps, about 5 s, idling the main looper each round
        // so results posted from the network run; the assertion after it fails if the address
        // never arrived.
        for (int i = 0; i < 250 && !IP.equals(AppConfig.currentSelectedIp); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(IP, AppConfig.currentSelectedIp);
        return service;
    }

    @After
    public void tearDown() {
        if (screen != null) {
            // The activity is stopped before the service it talks to is destroyed.
            screen.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        if (rx != null) {
            rx.stop();
        }
        // currentSelectedIp is static, so it is cleared to keep the next test from starting
        // already connected.
        AppConfig.setCurrentSelectedIp("");
    }

    @Test
    public void showsTheReceiverScreenAndSendsTouchAndPen() throws Exception {
        rx = new Receiver().start();
        service = connect();
        screen = Robolectric.buildActivity(MirrorControlActivity.class).setup();
        MirrorControlActivity activity = screen.get();
        // The device creates the picture's surface; Robolectric's SurfaceView only keeps the callback.
        SurfaceView surface = activity.findViewById(IdRes.surface_server_screen);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }

        // The player connects to the announced port and sizes the picture by the stream's SPS (4:3).
        assertTrue(rx.remote.await("screen viewer connected", 5000));
        // Ends when width × 3 equals height × 4, that is width:height = 4:3; for example 640 × 480
        // gives 1920 = 1920. It gives up after about 5 s.
        for (int i = 0; i < 250 && surface.getLayoutParams().width * 3 != surface.getLayoutParams().height * 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A 0 × 0 size also satisfies the ratio check, so a positive height is asserted first.
        assertTrue(surface.getLayoutParams().height > 0);
        assertEquals(surface.getLayoutParams().width * 3, surface.getLayoutParams().height * 4);

        // Touch on the picture, then the pen and its width.
        View paint = activity.findViewById(IdRes.my_paint_view);
        // The same uptime serves as both down time and event time of this single ACTION_DOWN.
        long t = SystemClock.uptimeMillis();
        paint.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(rx.remote.await("touch kind 2", 3000));
        activity.findViewById(R.id.btn_mark).performClick();
        assertTrue(rx.remote.await("pen on", 3000));
        // Lets 600 ms of main-looper time pass, running what is posted, before the next button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        activity.findViewById(R.id.btn_large_width).performClick();
        assertTrue(rx.remote.await("pen width 9", 3000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        activity.findViewById(R.id.btn_key_home).performClick();
        assertTrue(rx.remote.await("key 1", 3000));
    }
}
