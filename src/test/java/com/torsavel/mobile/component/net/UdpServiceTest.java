package com.torsavel.mobile.component.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.PreferenceStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.bus.RemoteControl;
import receiver.Receiver;

/**
 * Discovery, and the reply codes and expiry the connected screens rest on, through UdpService
 * as the app starts it and RemoteControl calls it, with the receiver stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UdpServiceTest {

    private static final String IP = "127.0.0.1";
    private final List<Message> messages = new ArrayList<>();
    private Receiver rx;
    private ServiceController<UdpService> service;
    private UdpService udp;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copies the message because the looper recycles the original once handleMessage
            // returns, and await later reads what and arg1 from the copy.
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        // A fresh RemoteControl, as at app start: its connect guard counts 1.5 s from boot.
        java.lang.reflect.Field remote = RemoteControl.class.getDeclaredField("instance");
        remote.setAccessible(true);
        remote.set(null, null);
        // Moves the paused main-looper clock 2 s forward, past the 1.5 s window, so connect2 in a
        // test is not held back by the guard.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        ClientApplication.getInstance().initialize(RuntimeEnvironment.getApplication());
        AppConfig.pendingUdpTarget = IP;
        AppConfig.clearDevices();
        AppConfig.setCurrentSelectedIp("");
        MessageDispatcher.getInstance().register(UdpServiceTest.class.hashCode(), handler);
    }

    @After
    public void tearDown() {
        MessageDispatcher.getInstance().unregister(handler);
        if (service != null) {
            service.destroy();
        }
        if (rx != null) {
            rx.stop();
        }
        // Clears the stored connected-IP list so the next test does not start with this receiver
        // remembered.
        PreferenceStore.setPreference("spkey_connected_ip_list", "");
    }

    /** Starts the stand-in, then the service the way the app does, and waits until it lists the stand-in. */
    private DeviceInfo startAndDiscover(String... rxArgs) throws Exception {
        rx = new Receiver(rxArgs).start();
        Application app = RuntimeEnvironment.getApplication();
        ClientApplication.getInstance().startUdpService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UdpService.class.getName(), started.getComponent().getClassName());
        // Under Robolectric the started intent is only recorded, so the service is built and
        // started by hand from that same intent.
        service = Robolectric.buildService(UdpService.class, started).create().startCommand(0, 1);
        udp = service.get();
        udp.sendDiscoveryProbe();
        for (int i = 0; i < 150 && AppConfig.getDeviceInfo(IP) == null; i++) {
            Thread.sleep(20);
        }
        return AppConfig.getDeviceInfo(IP);
    }

    /**
     * Idles the main looper each round so posts from service threads reach the handler; gives up
     * after 250 × 20 ms = 5 s and returns null, which callers assert against.
     */
    private Message await(int what) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : messages) {
                if (m.what == what) {
                    // Removing the message consumes it, so a later await for the same code needs a
                    // new one; returning at once keeps the loop off the changed list.
                    messages.remove(m);
                    return m;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void discoveryListsTheReceiverWithItsNameAndCapabilities() throws Exception {
        DeviceInfo info = startAndDiscover("--name", "Living room", "--caps", "513");
        assertNotNull(info);
        assertEquals("Living room", info.devname);
        assertEquals(513, info.protocolConfig);
        assertEquals(0, info.isUsePinCode);
    }

    @Test
    public void rules_replyCodesAndExpiry() throws Exception {
        RemoteControl.getInstance().connect2(startAndDiscover("--name", "Den"));
        assertNotNull(await(4239));

        // Reply codes: refused mirror, lock-mode stop, receiver exit.
        udp.handleCmdData(UdpService.pack(UdpService.CMD_MIRROR_PLAY + 1, 2, 0, null), 13, IP);
        assertNotNull(await(4118));
        udp.handleCmdData(UdpService.pack(UdpService.CMD_MIRROR_PLAY + 1, 5, 0, null), 13, IP);
        assertEquals(5, await(4206).arg1);
        byte[] caps = UdpService.pack(UdpService.CMD_REMOTE_START + 1, 1, 0, new byte[]{1, 15, 7, (byte) 0x80, 7, 0x38, 4});
        udp.handleCmdData(caps, caps.length, IP);
        Message capsMsg = await(4219);
        assertEquals(15, capsMsg.getData().getInt("max_vol_value"));
        assertEquals(1920, capsMsg.getData().getInt("screen_width"));
        assertEquals(1080, capsMsg.getData().getInt("screen_height"));

        // Expiry: a silent connected receiver is dropped and reported as disconnected.
        rx.powerOff();
        // powerOff stops further answers, and the backdated time makes the receiver look 60 s
        // silent, so the service's own expiry check drops it.
        AppConfig.updateResponseTime(IP, System.currentTimeMillis() - 60000);
        assertEquals(IP, await(4255).obj);
        assertNull(AppConfig.getDeviceInfo(IP));
        assertEquals("", AppConfig.currentSelectedIp);
    }
}
