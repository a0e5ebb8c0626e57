package com.torsavel.mobile.component.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.lifecycle.Observer;
import org.robolectric.RuntimeEnvironment;

import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.CommandInfo;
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

import app.bus.LiveDataBus;
import receiver.Receiver;

/**
 * J2, J3 and J13 through UdpService, called as RemoteControl calls it (RemoteControl and the home and
 * connected screens are not in the build yet), with the receiver stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UdpServiceTest {

    private static final String IP = "127.0.0.1";
    private final List<Message> messages = new ArrayList<>();
    private final List<Object> posted = new ArrayList<>();
    private Receiver rx;
    private ServiceController<UdpService> service;
    private UdpService udp;
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() {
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
        PreferenceStore.setPreference("spkey_connected_ip_list", "");
        PreferenceStore.setPreference("spkey_support_accept_pull_play", 0);
    }

    /** Starts the stand-in, then the service the way the app does, and waits until it lists the stand-in. */
    private DeviceInfo startAndDiscover(String... rxArgs) throws Exception {
        rx = new Receiver(rxArgs).start();
        Application app = RuntimeEnvironment.getApplication();
        ClientApplication.getInstance().startUdpService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UdpService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(UdpService.class, started).create().startCommand(0, 1);
        udp = service.get();
        udp.flushPending();
        for (int i = 0; i < 150 && AppConfig.getDeviceInfo(IP) == null; i++) {
            Thread.sleep(20);
        }
        return AppConfig.getDeviceInfo(IP);
    }

    /** As RemoteControl.connect2 / connectByPinOrIp: leave the current receiver, then the TCP handshake. */
    private void connect(String ip, String pin) {
        udp.prepareConnect(AppConfig.currentSelectedIp, ip);
        udp.openTcpSocketAndTryConnect2(ip, 1, pin);
    }

    /** As RemoteControl.disconnect2: the notice, then leave. */
    private void disconnect() throws InterruptedException {
        udp.sendFileSend(AppConfig.currentSelectedIp);
        Thread.sleep(100);
        udp.prepareConnect(AppConfig.currentSelectedIp, "");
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

    private <T> void observe(String channel, Class<T> type) {
        LiveDataBus.getInstance().getChannel(channel, type).observeForever(new Observer<T>() {
            @Override
            public void onChanged(T value) {
                posted.add(value);
            }
        });
    }

    private Object awaitPosted() throws InterruptedException {
        for (int i = 0; i < 250 && posted.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return posted.isEmpty() ? null : posted.remove(0);
    }

    @Test
    public void j2_discoveryListsTheReceiverWithItsNameAndCapabilities() throws Exception {
        DeviceInfo info = startAndDiscover("--name", "Living room", "--caps", "513");
        assertNotNull(info);
        assertEquals("Living room", info.devname);
        assertEquals(513, info.protocolConfig);
        assertEquals(0, info.isUsePinCode);
    }

    @Test
    public void j3_connectByTapTypedIpAndPin_thenDisconnect() throws Exception {
        DeviceInfo info = startAndDiscover("--name", "Office", "--pin", "123456");
        // Tap: the receiver asks for the PIN; a wrong one fails with the PIN error, the right one connects.
        connect(IP, "");
        assertNotNull(await(4252));
        udp.sendCheckPincodeCmd(IP, "654321");
        assertEquals(2, await(4240).arg1);
        udp.sendCheckPincodeCmd(IP, "123456");
        assertEquals(IP, await(4239).obj);
        assertEquals(IP, AppConfig.currentSelectedIp);

        disconnect();
        assertTrue(rx.await(106, 3000));
        assertEquals("", AppConfig.currentSelectedIp);

        // Typed PIN and typed IP.
        connect(IP, "123456");
        assertEquals(IP, await(4239).obj);
        disconnect();
        connect(IP, "");
        assertNotNull(await(4252));
    }

    @Test
    public void j13_pushRequestAuthorisationWaitAndHostRole() throws Exception {
        startAndDiscover("--name", "Hall", "--auth", "1");
        connect(IP, "");
        assertNotNull(await(4239));

        // The receiver's push opens the pull-play dialog; the phone's answer reaches it.
        PreferenceStore.setPreference("spkey_support_accept_pull_play", 1);
        observe("PULL_PLAY_CMD", Integer.class);
        rx.push(1);
        assertEquals(1, awaitPosted());
        udp.acceptPullPlay();
        assertTrue(rx.await(171, 3000));
        assertEquals(1, rx.lastResult(171));

        // Authorisation: the receiver makes the phone wait (6), then grants (7).
        posted.clear();
        observe("CMD_PULLPLAY_DIALOG", Integer.class);
        assertEquals(1, AppConfig.checkMirrorAuth(1));
        assertEquals(6, awaitPosted());
        rx.auth(7);
        assertEquals(7, awaitPosted());

        // Host role: giving it up reaches the receiver, which syncs the member record back.
        posted.clear();
        observe("CMD_SMALLBALLUI_REFRESH", CommandInfo.class);
        udp.sendRoutingMessage((byte) 3, 0, 1, 0, 1);
        CommandInfo sync = (CommandInfo) awaitPosted();
        assertEquals(1, sync.buffer[1]);
        assertEquals(0, sync.buffer[99]);
    }

    @Test
    public void rules_pinPackingExpiryAndReplyCodes() throws Exception {
        // PIN packing: cut or zero-padded to 8 bytes.
        assertArrayEquals(new byte[]{'1', '2', '3', '4', 0, 0, 0, 0}, UdpService.packPin("1234"));
        assertArrayEquals("ABCDEFGH".getBytes(), UdpService.packPin("ABCDEFGHIJ"));

        startAndDiscover("--name", "Den");
        connect(IP, "");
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
        AppConfig.updateResponseTime(IP, System.currentTimeMillis() - 60000);
        assertEquals(IP, await(4255).obj);
        assertNull(AppConfig.getDeviceInfo(IP));
        assertEquals("", AppConfig.currentSelectedIp);
    }
}
