package com.torsavel.mobile.component.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.ui.ClientApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.bus.RemoteControl;
import receiver.Receiver;

/**
 * Start, pause and stop mirroring through RemoteControl, as the connected screen calls it, with
 * the receiver stand-in on loopback. The projection consent is handed in as the platform would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h800dp-xxhdpi")
public class MirrorTest {

    private static final String IP = "127.0.0.1";
    private final List<Message> messages = new ArrayList<>();
    private Receiver rx;
    private ServiceController<UdpService> service;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        // A fresh RemoteControl, as at app start: its 1.5 s guards hold uptimes of earlier tests' clocks.
        java.lang.reflect.Field remote = RemoteControl.class.getDeclaredField("instance");
        remote.setAccessible(true);
        remote.set(null, null);
        // and a fresh SDK application on this phone's display, not on the one an earlier test's app had
        java.lang.reflect.Field sdk = ClientApplication.class.getDeclaredField("instance");
        sdk.setAccessible(true);
        sdk.set(null, null);
        ClientApplication.getInstance().initialize(RuntimeEnvironment.getApplication());
        AppConfig.pendingUdpTarget = IP;
        AppConfig.clearDevices();
        MessageDispatcher.getInstance().register(MirrorTest.class.hashCode(), handler);
        rx = new Receiver("--name", "Hall").start();
        ClientApplication.getInstance().startUdpService();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service = Robolectric.buildService(UdpService.class, started).create().startCommand(0, 1);
        UdpService udp = service.get();
        udp.prepareConnect(AppConfig.currentSelectedIp, IP);
        udp.openTcpSocketAndTryConnect2(IP, 1, "");
        assertNotNull(await(4239));
    }

    @After
    public void tearDown() {
        MessageDispatcher.getInstance().unregister(handler);
        service.destroy();
        rx.stop();
        VideoRecordThread.recordEnabled = 0;
    }

    private Message await(int what) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : messages) {
                if (m.what == what) {
                    messages.remove(m);
                    return m;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void startPauseStopReachTheReceiverAndItsRepliesSetTheState() throws Exception {
        // The consent result goes to ScreenRecordService, which holds the projection.
        RemoteControl.getInstance().setProjectionResultData2(new Intent().putExtra("code", Activity.RESULT_OK));
        Intent consent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ScreenRecordService.class.getName(), consent.getComponent().getClassName());
        Robolectric.buildService(ScreenRecordService.class, consent).create().startCommand(0, 1);
        assertNotNull(ClientApplication.getInstance().screenRecordService);

        // mirroring starts at most once in 1.5 s from boot time; a 1080x2400 portrait phone set to "High"
        RemoteControl.getInstance().setResolution(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        RemoteControl.getInstance().startMirrorPlay2();
        assertTrue(rx.await(120, 3000));
        assertNotNull(await(4205));
        assertEquals("864x1920", rx.mirror.size);
        assertEquals(480, AppConfig.deviceDpi);
        assertEquals(1, RemoteControl.getInstance().getMirrorStatus2());
        assertTrue(rx.mirror.playing);

        // The stream port the receiver gave is open: a frame in the sender's framing is counted.
        assertNotNull(AppConfig.SOCKET);
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f};
        AppConfig.SOCKET.write(ByteBuffer.wrap(VideoRecordThread.frame(new byte[0], sps, 0)));
        for (int i = 0; i < 100 && rx.mirror.frames == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, rx.mirror.frames);
        assertEquals(sps.length, rx.mirror.bytes);
        assertEquals(0, rx.mirror.badFrames);

        // Pause holds the frames back; stop reaches the receiver and its reply frees the state.
        RemoteControl.getInstance().setVideoRecordEnabled(true);
        assertEquals(1, VideoRecordThread.recordEnabled);
        RemoteControl.getInstance().stopTffMirror2();
        assertTrue(rx.await(122, 3000));
        assertNotNull(await(4206));
        assertEquals(0, RemoteControl.getInstance().getMirrorStatus2());
        assertEquals(null, AppConfig.SOCKET);

        // "Low" asks for, and records at, its own size.
        RemoteControl.getInstance().setResolution(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        RemoteControl.getInstance().startMirrorPlay2();
        assertNotNull(await(4205));
        assertEquals("432x960", rx.mirror.size);
        assertEquals(432, AppConfig.recordWidth);
        assertEquals(960, AppConfig.recordHeight);
    }
}
