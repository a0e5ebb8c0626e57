/*
 * A started service that runs the receiver link for the whole app. onCreate publishes the instance
 * in ClientApplication and starts three daemon threads: a UDP receive loop, a tick loop for
 * discovery probes, stale-device removal and heartbeats, and a sender that drains mouseQueue.
 * Outgoing commands are built by pack, then sendCmd picks the TCP link or a datagram from linkIp.
 * Replies enter handleCmdData, which turns them into MessageDispatcher codes, LiveDataBus values
 * and AppStatusManager states. A connect goes prepareConnect, then openTcpSocketAndTryConnect2 or
 * the legacy datagram, then reply 103 to onConnected. The single worker thread runs the blocking
 * connect and mirror-socket steps one at a time.
 */
package com.torsavel.mobile.component.net;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.AppDataInfo;
import com.torsavel.mobile.bean.CommandInfo;
import com.torsavel.mobile.bean.TransferStats;
import com.torsavel.mobile.common.ActivityTracker;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.AppStatusManager.EnumAppStatus;
import com.torsavel.mobile.common.PacketPool;
import com.torsavel.mobile.component.play.ServerScreenPlayer;
import com.torsavel.mobile.component.play.VideoRecordThread;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import app.bus.LiveDataBus;

/**
 * The SDK's engine: UDP discovery, the connect handshake and PIN check, the command (TCP 7889) and
 * heartbeat (TCP 7890) links to the connected receiver, every command the app sends, and the
 * dispatch of the receiver's replies to the UI (MessageDispatcher codes and LiveDataBus channels).
 * <p>
 * Every command is the 13-byte header followed by its body, little endian: [0] 0xFF, [1..2]
 * selector, [3..4] command id, [5..6] index, [7..10] body length, [11] result, [12] flag. Over TCP
 * it travels in the 12-byte frame that TcpConnectManager and HeartbeatTcpClient write; over UDP
 * (discovery and the legacy connect, receiver port UDP_PORT) one datagram holds one command. A
 * reply carries its request's id + 1 and its result in [11].
 */
public class UdpService extends Service {

    private static final String TAG = "UdpService";

    /**
     * The receiver's port for every datagram; the phone's socket binds any free local port, and
     * replies come back to it.
     */
    public static final int UDP_PORT = 7888;

    public static final int CMD_DISCOVER = 100;        // reply 101: device info body
    public static final int CMD_CONNECT = 102;         // reply 103: 1 ok (+ device info), 2 PIN needed, 3 PIN wrong, 4 refused
    public static final int CMD_CHECK_PIN = 104;       // reply 105: 1 ok, 3 wrong
    public static final int CMD_DISCONNECT = 106;
    public static final int CMD_GET_DEVICE_INFO = 108; // reply 101
    public static final int CMD_STOP_ALL = 110;
    public static final int CMD_HEARTBEAT = 112;       // echoed as 113 on 7890
    public static final int CMD_MIRROR_PLAY = 120;     // reply 121: 1 started (+ stream port u16), 2 rejected, 5 lock mode, 6 master busy
    public static final int CMD_MIRROR_STOP = 122;     // reply 123; 124 = the receiver stopped it
    public static final int CMD_MOVIE_PLAY = 130;      // reply 131: 1 started, 4 name too long, else failed
    public static final int CMD_MOVIE_PAUSE = 132;     // reply 133
    public static final int CMD_MOVIE_RESUME = 134;    // reply 135
    public static final int CMD_MOVIE_STOP = 136;      // reply 137; the receiver sends 137 itself at the end
    public static final int CMD_MOVIE_POS = 138;
    public static final int CMD_MOVIE_VOL = 140;       // flag 1 up, 0 down
    public static final int CMD_SET_ROTATION = 142;    // the shown photo's turn in degrees
    public static final int CMD_MOVIE_PROGRESS = 144;  // receiver -> phone, body int ms
    public static final int CMD_DOC_PLAY = 150;        // reply 151: 1 ok, 2 no viewer, 3 parse failed, 4 create error
    public static final int CMD_SMALLBALL_EVENT = 160;
    public static final int CMD_SMALLBALL_SYNC = 162;  // receiver -> phone, selector in [1..2]
    public static final int CMD_PULL_PLAY = 170;       // receiver -> phone: result 1 request, 4 withdrawn; phone answers 171
    public static final int CMD_MIRROR_AUTH = 172;     // reply 173: result = the wait-dialog code 2..7
    public static final int CMD_CAMERA_PHOTO_PLAY = 180;
    public static final int CMD_CAMERA_PHOTO_STOP = 182;
    public static final int CMD_CAMERA_STATUS = 184;   // reply 185: 1 accepted
    public static final int CMD_MIC_STATUS = 186;      // reply 187: the receiver plays the microphone
    public static final int CMD_SCREEN_PLAY = 190;     // reply 191: 1 + port u16 + segment id u16, 2 too many viewers
    public static final int CMD_SCREEN_STOP = 192;     // 193 = stopped
    public static final int CMD_SCREEN_REMOTE = 194;
    public static final int CMD_TOUCH = 196;
    public static final int CMD_SENSOR = 198;         // 199 = the receiver's zoom: x, y, zoom floats
    public static final int CMD_MOUSE = 200;
    public static final int CMD_SNAPSHOT = 210;        // reply 211: 2 not allowed
    public static final int CMD_GET_APPS = 220;        // reply 221: count u16, then per app len u8 + name, len u8 + package, len u32 + icon
    public static final int CMD_START_APP = 222;
    public static final int CMD_INPUT_TEXT = 224;   // text typed on the phone, for the receiver's input field
    public static final int CMD_REMOTE_START = 226;    // reply 227: power off, max and current volume u8, screen width and height u16
    public static final int CMD_EXIT = 230;            // receiver -> phone: the receiver dropped this phone
    public static final int CMD_TEXT = 232;            // receiver -> phone: text message

    /**
     * Static so any screen can queue samples without holding the service; mouseThread takes them
     * one by one and returns each to PacketPool.
     */
    public static BlockingQueue<TransferStats> mouseQueue = new LinkedBlockingQueue<>();

    public TcpConnectManager tcpManager = new TcpConnectManager();
    private HeartbeatTcpClient heartbeatClient = new HeartbeatTcpClient();
    private ServerScreenPlayer player;
    private DatagramSocket udpSocket;
    private ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile boolean running;
    /**
     * When set, discovery probes go only to this ip instead of being broadcast.
     */
    private volatile String target;
    /**
     * The ip whose connect and PIN replies are accepted before it becomes the current selection.
     */
    private volatile String connectingIp = "";
    /**
     * The ip that both TCP links are open to; sendCmd uses TCP only for this ip.
     */
    private volatile String linkIp = "";
    /**
     * Time of the last heartbeat, 0 before the first, used to measure the gap between heartbeats.
     */
    private volatile long lastHeartbeat;
    private SocketChannel mirrorSocket;
    private VideoRecordThread recordThread;
    private Thread tickThread;
    private Thread mouseThread;
    /**
     * The reply id that the pending timeout waits for; 0 means none. A new expectReply replaces
     * the previous one, so only one timeout is live at a time.
     */
    private volatile int awaitedReply;
    /**
     * The type sent by the last sendMoviePlay2, read again when reply 131 picks the played status.
     */
    private volatile int mediaType;

    /** The mirror switch (4099, obj 0 = off) and a refused overlay (4110) both end the mirror. */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // equals fails for a null or non-Integer obj, so only an explicit 0 with 4099 stops
            // the mirror.
            if ((msg.what == 4099 && Integer.valueOf(0).equals(msg.obj)) || msg.what == 4110) {
                stopMirror();
            }
        }
    };

    public static void dispatchMessage(Message msg) {
        MessageDispatcher.getInstance().sendMessage(msg);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started, not bound; no binder is offered.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before the threads start so other code reaches this instance at once.
        ClientApplication.getInstance().udpService = this;
        MessageDispatcher.getInstance().register(UdpService.class.hashCode(), uiHandler);
        setTarget(AppConfig.pendingUdpTarget);
        running = true;
        try {
            udpSocket = new DatagramSocket();
            udpSocket.setBroadcast(true);
        } catch (Exception e) {
            Logger.error(TAG, "onCreate() open udp socket failed, e=" + e);
        }
        // Not kept; it ends when running is false or the closed socket makes receive throw.
        startThread("udp_recv", new Runnable() {
            @Override
            public void run() {
                receiveUdp();
            }
        });
        tickThread = startThread("udp_tick", new Runnable() {
            @Override
            public void run() {
                tick();
            }
        });
        mouseThread = startThread("mouse_send", new Runnable() {
            @Override
            public void run() {
                sendMouseSamples();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cleared first so the loops stop and errors caused by closing the socket are not logged.
        running = false;
        MessageDispatcher.getInstance().unregister(uiHandler);
        uiHandler.removeCallbacksAndMessages(null);
        // An empty newIp closes both links, clears the selection and sets the status free.
        prepareConnect(AppConfig.currentSelectedIp, "");
        if (udpSocket != null) {
            // Closing unblocks the pending receive in the receive thread.
            udpSocket.close();
        }
        // The interrupt breaks the sleep in tick and the take in sendMouseSamples; both return.
        tickThread.interrupt();
        mouseThread.interrupt();
        // Interrupts a running connect task and drops queued ones.
        worker.shutdownNow();
        // Cleared only while it still points here, so a newer instance keeps its place.
        if (ClientApplication.getInstance().udpService == this) {
            ClientApplication.getInstance().udpService = null;
        }
        super.onDestroy();
    }

    private Thread startThread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        // Daemon threads do not keep the process alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /* ---------------- wire ---------------- */

    static byte[] pack(int cmd, int result, int flag, byte[] body) {
        // A null body gives a header-only command of 13 bytes.
        int len = body == null ? 0 : body.length;
        byte[] data = new byte[13 + len];
        data[0] = (byte) 0xFF;
        // The selector bytes [1..2] are left 0 for every command built here.
        data[3] = (byte) cmd;
        data[4] = (byte) (cmd >> 8);
        // Only the low 16 bits of the AppConfig counter fit in [5..6].
        int index = AppConfig.nextQueueIndex();
        data[5] = (byte) index;
        data[6] = (byte) (index >> 8);
        // For example, pack(104, 0, 0, an 8-byte PIN) gives 21 bytes: FF 00 00 68 00, the two
        // index bytes, 08 00 00 00, 00 00, then the PIN.
        System.arraycopy(ByteUtils.intToBytesLE(len), 0, data, 7, 4);
        data[11] = (byte) result;
        data[12] = (byte) flag;
        if (len > 0) {
            System.arraycopy(body, 0, data, 13, len);
        }
        return data;
    }

    /** Packs a PIN as the receiver compares it: its bytes, cut or zero-padded to 8. */
    static byte[] packPin(String pin) {
        // "1234" gives 31 32 33 34 followed by four zero bytes; a PIN longer than 8 bytes keeps
        // only its first 8. getBytes uses the platform's default charset.
        byte[] out = new byte[8];
        if (pin != null) {
            byte[] b = pin.getBytes();
            System.arraycopy(b, 0, out, 0, Math.min(8, b.length));
        }
        return out;
    }

    private static byte[] text(String s) {
        // A null string gives an empty body, so pack sends the header alone.
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] ints(int... values) {
        // Each value takes 4 little-endian bytes: ints(1280, 720) gives 00 05 00 00 D0 02 00 00.
        byte[] out = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            System.arraycopy(ByteUtils.intToBytesLE(values[i]), 0, out, i * 4, 4);
        }
        return out;
    }

    private static byte[] join(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static CommandInfo toCmdInfo(byte[] data) {
        // From the shared pool; a null here means the command is not sent.
        CommandInfo cmd = PacketPool.allocateCmdInfo();
        if (cmd == null) {
            return null;
        }
        // A frame longer than the pooled buffer is cut to its size; dataLen counts the bytes after
        // the 13-byte header.
        int len = Math.min(data.length, cmd.buffer.length);
        System.arraycopy(data, 0, cmd.buffer, 0, len);
        cmd.cmdId = (short) ByteUtils.readUnsignedLE(data, 3, 2);
        cmd.packLen = len;
        cmd.dataLen = len - 13;
        return cmd;
    }

    /** Sends over the command link when it is up to ip, otherwise as one datagram. */
    private void sendCmd(String ip, int cmd, int result, int flag, byte[] body) {
        byte[] data = pack(cmd, result, flag, body);
        Logger.debug(TAG, "sendCmd() cmd=" + cmd + ",ip=" + ip + ",result=" + result + ",flag=" + flag);
        if (!TextUtils.isEmpty(ip) && ip.equals(linkIp) && TcpConnectManager.getConnectState() == 1) {
            CommandInfo info = toCmdInfo(data);
            if (info != null) {
                TcpConnectManager.sendCmd(info);
            }
        } else if (!TextUtils.isEmpty(ip) && !"0.0.0.0".equals(ip)) {
            sendUdp(ip, data);
        }
    }

    private void sendCmd(int cmd, int result, int flag, byte[] body) {
        sendCmd(AppConfig.currentSelectedIp, cmd, result, flag, body);
    }

    /**
     * A request the receiver must answer: without its reply in time the screens get 4098, or 4240
     * (connect failed) for a connect request or PIN check.
     */
    private void expectReply(final int cmd) {
        // Set before the timer so the timer can tell whether the reply came.
        awaitedReply = cmd + 1;
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The reply either arrived, which zeroes the field in handleCmdData, or a later
                // request replaced it; either way the screens hear nothing.
                if (awaitedReply == cmd + 1) {
                    awaitedReply = 0;
                    if (cmd == CMD_MIRROR_PLAY) {
                        // Undoes the playing_mirror status that sendMirrorPlay2 set before
                        // sending.
                        AppStatusManager.setStatusAndAddress(EnumAppStatus.free, "0.0.0.0");
                    }
                    MessageDispatcher.getInstance().sendEmptyMessage(cmd == CMD_CONNECT || cmd == CMD_CHECK_PIN ? 4240 : 4098);
                }
            }
        }, AppConfig.getMaxTimeout());
    }

    private void sendUdp(String ip, byte[] data) {
        try {
            // One command per datagram, always to UDP_PORT.
            udpSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), UDP_PORT));
        } catch (Exception e) {
            Logger.error(TAG, "sendUdp() failed, ip=" + ip + ", e=" + e);
        }
    }

    private void receiveUdp() {
        // The buffer is reused, so each accepted datagram is copied out before it is handled;
        // anything longer than 2048 bytes is cut.
        byte[] buf = new byte[2048];
        while (running && udpSocket != null) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udpSocket.receive(p);
                // Needs at least a full header and the 0xFF marker; other datagrams are dropped.
                if (p.getLength() >= 13 && (buf[0] & 0xFF) == 0xFF) {
                    byte[] data = new byte[p.getLength()];
                    System.arraycopy(buf, 0, data, 0, data.length);
                    // The sender's address stands for the receiver in the device table and in
                    // reply checks.
                    handleCmdData(data, data.length, p.getAddress().getHostAddress());
                }
            } catch (Exception e) {
                if (running) {
                    Logger.error(TAG, "receiveUdp() e=" + e);
                }
            }
        }
    }

    /** Every ping interval: probe for receivers, drop the silent ones, keep the heartbeat. */
    private void tick() {
        while (running) {
            sendDiscoveryProbe();
            // A return of 1 from removeOldDevices is handled as the selected receiver going
            // silent.
            if (1 == AppConfig.removeOldDevices()) {
                onDisconnected(AppConfig.currentSelectedIp);
            }
            // Heartbeats travel only on the heartbeat link, never by UDP.
            if (HeartbeatTcpClient.isConnected() == 1) {
                CommandInfo info = toCmdInfo(pack(CMD_HEARTBEAT, 0, 0, null));
                if (info != null) {
                    HeartbeatTcpClient.sendCmd(info);
                }
            }
            try {
                Thread.sleep(AppConfig.pingIntervalMs);
            } catch (InterruptedException e) {
                // The interrupt from onDestroy ends the loop.
                return;
            }
        }
    }

    private void sendMouseSamples() {
        while (running) {
            try {
                // Blocks until a sample is queued.
                TransferStats ms = mouseQueue.take();
                if (running && !TextUtils.isEmpty(AppConfig.currentSelectedIp)) {
                    // Action in the flag byte; x and y as float bits make an 8-byte body.
                    sendCmd(CMD_MOUSE, 0, ms.action, ints(Float.floatToIntBits(ms.x), Float.floatToIntBits(ms.y)));
                }
                // Returned to the pool even when nothing was sent.
                PacketPool.freeMouseTouchInfo(ms);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /* ---------------- discovery and connection ---------------- */

    public void setTarget(String ip) {
        // An empty ip clears the target, so probes go back to broadcast.
        target = TextUtils.isEmpty(ip) ? null : ip;
        Logger.error(TAG, "setTarget() target=" + target);
    }

    /** Discovery probe: to the target when one is set, else to each local network's broadcast address. */
    public void sendDiscoveryProbe() {
        // The probe body carries the phone's name.
        byte[] probe = pack(CMD_DISCOVER, 0, 0, text(AppConfig.getMobileDeviceName()));
        if (target != null) {
            sendUdp(target, probe);
            return;
        }
        List<String> ips = ActivityTracker.getLocalIpList();
        if (ips == null || ips.isEmpty()) {
            sendUdp("255.255.255.255", probe);
        } else {
            for (String ip : ips) {
                sendUdp(ActivityTracker.getBroadcastAddress(ip), probe);
            }
        }
    }

    /**
     * Device info body: isUsePinCode, receiverConfig, receiverType, compatibleId, connectTimeOut
     * (bytes), protocolConfig (int), pincode (8 bytes), isSupportAuth (byte), name length (byte), name.
     */
    static void addDevice(byte[] data, int off, String ip) {
        // Offsets are relative to off: with off 13 as callers pass, the name length is datagram
        // byte 31 and the name starts at 32. The fixed part before the name is 19 bytes, which is
        // what the connect reply checks.
        int nameLen = data[off + 18] & 0xFF;
        String name = new String(data, off + 19, nameLen, StandardCharsets.UTF_8);
        byte[] pin = new byte[8];
        // PIN bytes 9..16; protocolConfig is 5..8 and isSupportAuth is 17.
        System.arraycopy(data, off + 9, pin, 0, 8);
        AppConfig.addDevice(name, ip, System.currentTimeMillis(), data[off], data[off + 1], data[off + 2], data[off + 3],
                data[off + 4], ByteUtils.readUnsignedLE(data, off + 5, 4), pin, data[off + 17]);
    }

    public void sendGetDeviceInfoCmd(String ip) {
        if (!TextUtils.isEmpty(ip)) {
            // Always a datagram, even when the TCP link to ip is up.
            sendUdp(ip, pack(CMD_GET_DEVICE_INFO, 0, 0, null));
        }
    }

    /** Leaves oldIp (closing both links) and makes newIp the one being connected; "" means none. */
    public void prepareConnect(String oldIp, String newIp) {
        Logger.error(TAG, "prepareConnect() oldIp=" + oldIp + ",newIp=" + newIp);
        // Both links to oldIp close first; a different linkIp then closes too, while a linkIp
        // equal to newIp stays open.
        if (!TextUtils.isEmpty(oldIp)) {
            tcpManager.disconnect(oldIp);
            heartbeatClient.disconnect(oldIp);
        }
        if (!TextUtils.isEmpty(linkIp) && !linkIp.equals(newIp)) {
            tcpManager.disconnect(linkIp);
            heartbeatClient.disconnect(linkIp);
            linkIp = "";
        }
        // A null newIp is stored as "".
        connectingIp = newIp == null ? "" : newIp;
        if (TextUtils.isEmpty(newIp)) {
            // With no new target, the selection and the app status are reset.
            AppConfig.setCurrentSelectedIp("");
            AppStatusManager.setStatusAndAddress(EnumAppStatus.free, "0.0.0.0");
        }
    }

    /** Opens the command and heartbeat links to ip, then sends the connect request with the PIN. */
    public void openTcpSocketAndTryConnect2(final String ip, final int needReply, final String pinText) {
        // 10021 goes to the screens at once, before the blocking work on the worker.
        MessageDispatcher.getInstance().sendEmptyMessage(10021);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // A result other than 0 from connect is a failure and is reported as 4240 straight
                // away, with no timeout.
                if (TextUtils.isEmpty(ip) || 0 != tcpManager.connect(ip)) {
                    Logger.error(TAG, "openTcpSocketAndTryConnect2() connect failed, ip=" + ip);
                    MessageDispatcher.getInstance().sendEmptyMessage(4240);
                    return;
                }
                // The heartbeat link's result is not checked; the command link alone decides.
                heartbeatClient.connect(ip);
                // Set before sending so sendCmd below takes the TCP path.
                linkIp = ip;
                // The timer starts before the send so that even a fast reply finds the field set.
                expectReply(CMD_CONNECT);
                sendCmd(ip, CMD_CONNECT, 0, needReply, connectBody(pinText));
            }
        });
    }

    /** Connect body: PIN (8 bytes), then the phone's name. */
    private static byte[] connectBody(String pinText) {
        // The name follows directly after the 8 PIN bytes, with no length field.
        return join(packPin(pinText), text(AppConfig.getMobileDeviceName()));
    }

    /** Legacy connect (compatibleId below 6) as one datagram; the reply arrives like the TCP one. */
    public void sendMobieDevConnectNeedReply2(String ip, int needReply) {
        MessageDispatcher.getInstance().sendEmptyMessage(10021);
        expectReply(CMD_CONNECT);
        // The legacy request carries an empty PIN; a PIN needed here comes back as result 2 and
        // goes through sendCheckPincodeCmd.
        sendUdp(ip, pack(CMD_CONNECT, 0, needReply, connectBody("")));
    }

    public void sendCheckPincodeCmd(String ip, String pincode) {
        // Goes over TCP when the link to ip is up, otherwise as a datagram.
        expectReply(CMD_CHECK_PIN);
        sendCmd(ip, CMD_CHECK_PIN, 0, 0, packPin(pincode));
    }

    /** The disconnect notice to the current receiver. */
    public void sendDisconnect(String ip) {
        if (!TextUtils.isEmpty(ip)) {
            sendCmd(ip, CMD_DISCONNECT, 0, 0, null);
        }
    }

    public void sendStopAllNotify2(String address) {
        sendCmd(address, CMD_STOP_ALL, 0, 0, null);
        // The status frees at once without waiting for reply 111.
        AppStatusManager.setStatusAndAddress(EnumAppStatus.free, "0.0.0.0");
    }

    private void onConnected(final String ip) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // The legacy (UDP) handshake opens the links once the receiver has accepted.
                if (!ip.equals(linkIp) && 0 == tcpManager.connect(ip)) {
                    // For the TCP handshake, linkIp already equals ip, so no link is reopened.
                    heartbeatClient.connect(ip);
                    linkIp = ip;
                }
                // The selection is made only after the links are open.
                AppConfig.setCurrentSelectedIp(ip);
                AppConfig.updateResponseTime(ip, System.currentTimeMillis());
                // Reset so the first heartbeat gap counts from the connect.
                lastHeartbeat = System.currentTimeMillis();
                // 4239 carries the ip as obj.
                MessageDispatcher.getInstance().sendMessage(4239, ip);
            }
        });
    }

    private void onDisconnected(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return;
        }
        // Closes the links, clears the selection and frees the status before the screens hear
        // 4255.
        prepareConnect(ip, "");
        MessageDispatcher.getInstance().sendMessage(4255, ip);
    }

    public void onHeartbeatData(byte[] data, String ip) {
        long now = System.currentTimeMillis();
        AppConfig.updateResponseTime(ip, now);
        // The first heartbeat gives 0; heartbeats at 1000 and 4000 ms give 3000.
        long gap = lastHeartbeat == 0 ? 0 : now - lastHeartbeat;
        lastHeartbeat = now;
        // postValue can be called from any thread; values posted in quick succession may reach
        // observers as just the last one.
        LiveDataBus.getInstance().getChannel("SMALLBALLUI_TIMEOUT", Long.class).postValue(gap);
    }

    /* ---------------- replies and receiver requests ---------------- */

    private static void post(int what, int arg1, Object obj) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.obj = obj;
        MessageDispatcher.getInstance().sendMessage(msg);
    }

    private static String readText(byte[] data, int off, int len) {
        // The length is clamped to the bytes present: with 20 bytes, off 13 and len 10, 7 bytes
        // are read. trim drops surrounding spaces and padding.
        return new String(data, off, Math.max(0, Math.min(len, data.length - off)), StandardCharsets.UTF_8).trim();
    }

    public void handleCmdData(byte[] data, int len, String ip) {
        // The command id is read little endian from [3..4].
        int cmd = ByteUtils.readUnsignedLE(data, 3, 2);
        int result = data[11] & 0xFF;
        // Body length assumes a full header, as receiveUdp checks before calling.
        int bodyLen = len - 13;
        Logger.debug(TAG, "handleCmdData() cmd=" + cmd + ",result=" + result + ",ip=" + ip);
        // Any command with the awaited id cancels the timeout, whatever its result or sender.
        if (cmd == awaitedReply) {
            awaitedReply = 0;
        }
        switch (cmd) {
            case CMD_DISCOVER + 1:
                // Only a new or renamed receiver refreshes the screens.
                String oldName = AppConfig.getDeviceInfo(ip) == null ? null : "" + AppConfig.getDeviceInfo(ip).devname;
                addDevice(data, 13, ip);
                // "" + devname turns a null name into "null"; a first sighting has a null oldName,
                // so it always refreshes.
                if (!("" + AppConfig.getDeviceInfo(ip).devname).equals(oldName)) {
                    MessageDispatcher.getInstance().sendEmptyMessage(4208);
                }
                break;
            case CMD_CONNECT + 1:
            case CMD_CHECK_PIN + 1:
                // Replies from receivers other than the one being connected or the current one are
                // ignored.
                if (!ip.equals(connectingIp) && !ip.equals(AppConfig.currentSelectedIp)) {
                    break;
                }
                if (result == 1) {
                    // 19 bytes is the fixed device-info part; a shorter body keeps the stored
                    // info.
                    if (bodyLen >= 19) {
                        addDevice(data, 13, ip);
                    }
                    onConnected(ip);
                } else if (result == 2) {
                    post(4252, 0, ip);
                } else {
                    // arg1 is 2 for a wrong PIN and 0 for other refusals.
                    post(4240, result == 3 ? 2 : 0, ip);
                }
                break;
            case CMD_STOP_ALL + 1:
                AppStatusManager.setStatusAndAddress(EnumAppStatus.free, "0.0.0.0");
                break;
            case CMD_MIRROR_PLAY + 1:
                if (result == 1) {
                    // The stream port is the first two body bytes.
                    openMirrorSocket(ip, ByteUtils.readUnsignedLE(data, 13, 2));
                } else {
                    AppStatusManager.setStatusAndAddress(EnumAppStatus.free, "0.0.0.0");
                    // Result 2 gives 4118; other failures such as 5 or 6 give 4206, with the
                    // result in arg1.
                    post(result == 2 ? 4118 : 4206, result, null);
                }
                break;
            case CMD_MIRROR_STOP + 1:
            case CMD_MIRROR_STOP + 2:
                // 123 answers our stop and 124 is the receiver's own stop; both are handled alike.
                stopVideoRecord();
                AppStatusManager.setStatusAndAddress(EnumAppStatus.free, "0.0.0.0");
                post(4206, result, null);
                LiveDataBus.getInstance().getChannel("MIRROR_STATUS_CHANGE", Integer.class).postValue(0);
                break;
            case CMD_MOVIE_PLAY + 1:
                // The reply says the requested kind now plays, or that nothing does; the media screens
                // take a refusal as the stop (4298), its result in arg1.
                if (result == 1) {
                    AppStatusManager.setStatusAndAddress(mediaType == 2 ? EnumAppStatus.played_music
                            : mediaType == 3 ? EnumAppStatus.played_photo : EnumAppStatus.played_video, ip);
                } else {
                    AppStatusManager.setStatusAndAddress(EnumAppStatus.free, "0.0.0.0");
                }
                // Result 4 (name too long) gives 4301; arg1 keeps the raw result.
                post(result == 1 ? 4297 : result == 4 ? 4301 : 4298, result, null);
                break;
            case CMD_MOVIE_PAUSE + 1:
                // obj is a Boolean that is true only for result 1.
                MessageDispatcher.getInstance().sendMessage(4300, result == 1);
                break;
            case CMD_MOVIE_RESUME + 1:
                MessageDispatcher.getInstance().sendMessage(4299, result == 1);
                break;
            case CMD_MOVIE_STOP + 1:
                AppStatusManager.setStatusAndAddress(EnumAppStatus.free, "0.0.0.0");
                MessageDispatcher.getInstance().sendEmptyMessage(4298);
                break;
            case CMD_MOVIE_PROGRESS:
                // The position in ms, read as four unsigned little-endian bytes.
                MessageDispatcher.getInstance().sendMessage(4107, ByteUtils.readUnsignedLE(data, 13, 4));
                break;
            case CMD_SENSOR + 1:
                // Three floats x, y and zoom, at body offsets 0, 4 and 8.
                MessageDispatcher.getInstance().sendMessage(4108, new float[]{Float.intBitsToFloat(ByteUtils.readUnsignedLE(data, 13, 4)),
                        Float.intBitsToFloat(ByteUtils.readUnsignedLE(data, 17, 4)), Float.intBitsToFloat(ByteUtils.readUnsignedLE(data, 21, 4))});
                break;
            case CMD_DOC_PLAY + 1:
                // Results 1, 2 and 3 map to their own codes; any other result gives 4233.
                MessageDispatcher.getInstance().sendEmptyMessage(result == 1 ? 4215 : result == 2 ? 4216 : result == 3 ? 4228 : 4233);
                break;
            case CMD_SMALLBALL_SYNC:
                handleSmallBallSync(data, len, ip);
                break;
            case CMD_PULL_PLAY:
                if (result == 4) {
                    // A withdrawn request goes to AppConfig.uiHandler rather than through the
                    // dispatcher.
                    AppConfig.uiHandler.sendEmptyMessage(4257);
                } else if (AppConfig.isAcceptPullPlay()) {
                    LiveDataBus.getInstance().getChannel("PULL_PLAY_CMD", Integer.class).postValue(1);
                } else {
                    // With pull-play not accepted, the phone refuses by itself with code 2.
                    refusePullPlay(2);
                }
                break;
            case CMD_MIRROR_AUTH + 1:
                // The raw result is passed on for the wait dialog to interpret.
                LiveDataBus.getInstance().getChannel("CMD_PULLPLAY_DIALOG", Integer.class).postValue(result);
                break;
            case CMD_CAMERA_STATUS + 1:
                MessageDispatcher.getInstance().sendMessage(4227, result == 1);
                break;
            case CMD_SCREEN_PLAY + 1:
                if (result == 1) {
                    // Port at body offset 0 and segment id at offset 2; a return other than 0 from
                    // openSocket2 sends nothing to the screens.
                    if (getPlayer().openSocket2(ip, ByteUtils.readUnsignedLE(data, 13, 2), ByteUtils.readUnsignedLE(data, 15, 2)) == 0) {
                        // the flag byte is the receiver's mode_format: 0 allows control, others only show
                        Message msg = Message.obtain();
                        msg.what = 4214;
                        Bundle bundle = new Bundle();
                        // The flag byte is read signed.
                        bundle.putInt("mode_format", data[12]);
                        msg.setData(bundle);
                        dispatchMessage(msg);
                    }
                } else {
                    // Any result other than 1 gives 4226.
                    MessageDispatcher.getInstance().sendEmptyMessage(4226);
                }
                break;
            case CMD_SCREEN_STOP + 1:
                MessageDispatcher.getInstance().sendEmptyMessage(4224);
                break;
            case CMD_SNAPSHOT + 1:
                if (result == 2) {
                    MessageDispatcher.getInstance().sendEmptyMessage(4225);
                }
                break;
            case CMD_GET_APPS + 1:
                List<AppDataInfo> apps = new ArrayList<>();
                int count = ByteUtils.readUnsignedLE(data, 13, 2);
                // off < len only guards the start of each entry. For example, a name length of 3
                // at byte 15 moves off to 19, a package length of 5 there moves it to 25, and the
                // icon length at 25..28 puts the icon at 29.
                for (int i = 0, off = 15; i < count && off < len; i++) {
                    AppDataInfo app = new AppDataInfo();
                    app.appName = readText(data, off + 1, data[off] & 0xFF);
                    off += 1 + (data[off] & 0xFF);
                    app.pkgName = readText(data, off + 1, data[off] & 0xFF);
                    off += 1 + (data[off] & 0xFF);
                    int iconLen = ByteUtils.readUnsignedLE(data, off, 4);
                    app.iconBytes = Arrays.copyOfRange(data, off + 4, off + 4 + iconLen);
                    off += 4 + iconLen;
                    apps.add(app);
                }
                if (apps.isEmpty()) {
                    // An empty or zero-count list gives 4259 instead of 4260.
                    MessageDispatcher.getInstance().sendEmptyMessage(4259);
                } else {
                    MessageDispatcher.getInstance().sendMessage(4260, apps);
                }
                break;
            case CMD_REMOTE_START + 1: {
                Message msg = Message.obtain();
                msg.what = 4219;
                // 7 bytes are three u8 values plus two u16 values; a shorter body still sends
                // 4219, but with no bundle and no change to AppConfig.
                if (bodyLen >= 7) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("support_poweroff", data[13] & 0xFF);
                    bundle.putInt("max_vol_value", data[14] & 0xFF);
                    bundle.putInt("cur_vol_value", data[15] & 0xFF);
                    bundle.putInt("screen_width", ByteUtils.readUnsignedLE(data, 16, 2));
                    bundle.putInt("screen_height", ByteUtils.readUnsignedLE(data, 18, 2));
                    msg.setData(bundle);
                    // Kept so later screens can check power-off support without asking again.
                    AppConfig.powerOff = data[13] & 0xFF;
                    // a receiver that answers the remote session with its capabilities is the TV box itself
                    AppConfig.receiverAtv = 1;
                }
                dispatchMessage(msg);
                break;
            }
            case CMD_MIC_STATUS + 1:
                MessageDispatcher.getInstance().sendEmptyMessage(4250);
                break;
            case CMD_EXIT:
                // A drop by the receiver is handled like a silent receiver: the links close and
                // 4255 is sent.
                onDisconnected(ip);
                break;
            case CMD_TEXT:
                // The whole body is read as one text.
                MessageDispatcher.getInstance().sendMessage(4256, readText(data, 13, bodyLen));
                break;
            default:
                break;
        }
    }

    /** The central-control panel sync: handed to the floating ball as a copy of the frame. */
    public void handleSmallBallSync(byte[] data, int len, String ip) {
        // A new object per frame instead of a pooled one, so every posted value is its own
        // instance.
        CommandInfo info = new CommandInfo();
        int n = Math.min(len, info.buffer.length);
        System.arraycopy(data, 0, info.buffer, 0, n);
        info.cmdId = (short) CMD_SMALLBALL_SYNC;
        info.packLen = n;
        info.dstIp.append(ip);
        // One frame per member arrives in a burst; postValue would keep only the last of them.
        uiHandler.post(() -> LiveDataBus.getInstance().getChannel("CMD_SMALLBALLUI_REFRESH", CommandInfo.class).setValue(info));
    }

    /* ---------------- push / pull-play, authorisation, host role ---------------- */

    public void acceptPullPlay() {
        // Result 1 in the 171 answer means accepted.
        sendCmd(CMD_PULL_PLAY + 1, 1, 0, null);
    }

    public void refusePullPlay(int code) {
        // Sent as result code to the receiver, as for sendPullplayDialog2.
        sendPullplayDialog2(code);
    }

    /** Answers the receiver's push request: 1 accept, 2 refuse, 3 cancel, 4 timeout. */
    public void sendPullplayDialog2(int code) {
        // The code goes in the result byte, not in the body.
        sendCmd(CMD_PULL_PLAY + 1, code, 0, null);
    }

    public void requestMirrorAuth(int what) {
        // The request goes in the flag byte; reply 173 comes back on CMD_PULLPLAY_DIALOG.
        sendCmd(CMD_MIRROR_AUTH, 0, what, null);
    }

    public void sendRoutingMessage(byte code, int ip3, int ip4, int zkLock, int zkHost) {
        // The look state and look mode go out as 0.
        sendSmallBallUiEventWithExtras(code, ip3, ip4, zkLock, zkHost, 0, 0);
    }

    /** Central-control action: code in [12], then six ints (ip3, ip4, lock, host, look state, look mode). */
    public void sendSmallBallUiEventWithExtras(byte code, int ip3, int ip4, int lock, int host, int lookState, int lookMode) {
        // Six little-endian ints make a 24-byte body.
        sendCmd(CMD_SMALLBALL_EVENT, 0, code, ints(ip3, ip4, lock, host, lookState, lookMode));
    }

    /* ---------------- mirror ---------------- */

    public void sendMirrorPlay2(String ip) {
        // The size asked for, and made by VideoRecordThread, follows the resolution setting and orientation.
        ClientApplication.getInstance().applyResolutionSet();
        // The status is set before sending so the mirror timeout in expectReply has something to
        // undo.
        AppStatusManager.setStatusAndAddress(EnumAppStatus.playing_mirror, ip);
        expectReply(CMD_MIRROR_PLAY);
        // The body is the record width then height, as set by applyResolutionSet just above.
        sendCmd(ip, CMD_MIRROR_PLAY, 0, 0, ints(AppConfig.recordWidth, AppConfig.recordHeight));
    }

    public void sendMirrorStop2() {
        // stoping_mirror lasts until reply 123 or 124 frees the status.
        AppStatusManager.setStatusAndAddress(EnumAppStatus.stoping_mirror, AppConfig.currentSelectedIp);
        // Goes to the current receiver, not to a given ip.
        sendCmd(CMD_MIRROR_STOP, 0, 0, null);
    }

    /** The receiver accepted: the stream goes to the port it gave, then the screens hear 4205. */
    private void openMirrorSocket(final String ip, final int port) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A blocking channel; the connect blocks the worker, not the caller.
                    SocketChannel socket = SocketChannel.open();
                    // TCP_NODELAY sends each encoder write at once instead of waiting to coalesce
                    // small packets.
                    socket.socket().setTcpNoDelay(true);
                    socket.connect(new InetSocketAddress(ip, port));
                    // The encoder starts before the socket is published in AppConfig.SOCKET.
                    attachMirrorSocket(socket);
                    AppConfig.SOCKET = socket;
                } catch (Exception e) {
                    Logger.error(TAG, "openMirrorSocket() failed, ip=" + ip + ",port=" + port + ",e=" + e);
                    // On failure, stopMirror tells the receiver if the mirror status is still
                    // active and reports 4206.
                    stopMirror();
                    return;
                }
                // Only a connected socket reaches this point, giving played_mirror, 4205 and
                // status 1.
                AppStatusManager.setStatusAndAddress(EnumAppStatus.played_mirror, ip);
                MessageDispatcher.getInstance().sendEmptyMessage(4205);
                LiveDataBus.getInstance().getChannel("MIRROR_STATUS_CHANGE", Integer.class).postValue(1);
            }
        });
    }

    /** Stops feeding the mirror stream: the encoder ends and its socket is closed. */
    public synchronized void stopVideoRecord() {
        if (recordThread != null) {
            // The encoder stops before its socket closes.
            recordThread.exit();
            recordThread = null;
        }
        if (mirrorSocket != null) {
            try {
                mirrorSocket.close();
            } catch (Exception ignored) {
            }
            mirrorSocket = null;
        }
        // Clears the shared reference together with the field.
        AppConfig.SOCKET = null;
    }

    /** Hands the mirror data socket to the encoder once the projection consent exists. */
    public synchronized void attachMirrorSocket(SocketChannel socket) {
        // Attaching the same socket twice does not restart the encoder.
        if (socket == mirrorSocket) {
            return;
        }
        // Any previous encoder and socket stop first; both methods are synchronized, so attach and
        // stop don't interleave.
        stopVideoRecord();
        mirrorSocket = socket;
        recordThread = new VideoRecordThread(socket);
        recordThread.start();
    }

    /** The projection ended: tell the receiver and report the mirror stopped. */
    public void stopMirror() {
        stopVideoRecord();
        // The receiver hears the stop only while the mirror is starting or playing.
        if (AppStatusManager.isPlayedMirror() || AppStatusManager.isPlayingMirror()) {
            sendMirrorStop2();
        }
        // Overrides the stoping_mirror status that sendMirrorStop2 just set.
        AppStatusManager.setStatusAndAddress(EnumAppStatus.free, "0.0.0.0");
        MessageDispatcher.getInstance().sendEmptyMessage(4206);
        LiveDataBus.getInstance().getChannel("MIRROR_STATUS_CHANGE", Integer.class).postValue(0);
    }

    public void stopRecordAndPlay() {
        stopVideoRecord();
        // The stop-all goes to the address of whatever is active, and only when something is.
        if (!AppStatusManager.isFree()) {
            sendStopAllNotify2(AppStatusManager.getAddress());
        }
    }

    /* ---------------- media, documents, camera ---------------- */

    public void sendMoviePlay2(int mediaType, String ip, String fileName) {
        // Remembered so reply 131 picks the matching played status.
        this.mediaType = mediaType;
        AppStatusManager.setStatusAndAddress(mediaType == 2 ? EnumAppStatus.playing_music
                : mediaType == 3 ? EnumAppStatus.playing_photo : EnumAppStatus.playing_video, ip);
        // The type goes in the flag byte: 2 is music, 3 is photo, and any other value is handled
        // as video; the body is the UTF-8 file name.
        sendCmd(ip, CMD_MOVIE_PLAY, 0, mediaType, text(fileName));
    }

    public void sendMoviePause2() {
        sendCmd(CMD_MOVIE_PAUSE, 0, 0, null);
    }

    public void sendMovieResume2() {
        sendCmd(CMD_MOVIE_RESUME, 0, 0, null);
    }

    public void sendMovieStop2() {
        sendCmd(CMD_MOVIE_STOP, 0, 0, null);
    }

    public void sendMoviePos2(int progress) {
        sendCmd(CMD_MOVIE_POS, 0, 0, ints(progress));
    }

    public void sendMovieVolAdd(int unused) {
        // The argument is not sent; flag 1 means up.
        sendCmd(CMD_MOVIE_VOL, 0, 1, null);
    }

    public void sendMovieVolSub() {
        sendCmd(CMD_MOVIE_VOL, 0, 0, null);
    }

    public void sendPhotoRotation(String ip, int degrees) {
        sendCmd(ip, CMD_SET_ROTATION, 0, 0, ints(degrees));
    }

    public void sendDocumentPlay2(String ip, String fileName, long start, long end) {
        // start and end are cut to int and precede the name in the body.
        sendCmd(ip, CMD_DOC_PLAY, 0, 0, join(ints((int) start, (int) end), text(fileName)));
    }

    public void sendCameraPhotoPlay2(String ip, String fileName) {
        sendCmd(ip, CMD_CAMERA_PHOTO_PLAY, 0, 0, text(fileName));
    }

    public void sendCameraPhotoStop2(String ip) {
        sendCmd(ip, CMD_CAMERA_PHOTO_STOP, 0, 0, null);
    }

    public void sendCameraStatusChange2(String ip, int status) {
        // The status value travels in the flag byte; reply 185 reports whether it was accepted.
        sendCmd(ip, CMD_CAMERA_STATUS, 0, status, null);
    }

    public void sendMicrophoneStatus2(String ip, int status) {
        // The status goes in the flag byte; reply 187 raises 4250.
        sendCmd(ip, CMD_MIC_STATUS, 0, status, null);
    }

    public void updateDataTime() {
        // Refreshes the current receiver's response time so removeOldDevices measures its silence
        // from now.
        AppConfig.updateResponseTime(AppConfig.currentSelectedIp, System.currentTimeMillis());
    }

    /* ---------------- receiver screen, remote control ---------------- */

    public ServerScreenPlayer getPlayer() {
        // Created lazily, and one instance is kept for the life of the service.
        if (player == null) {
            player = new ServerScreenPlayer();
        }
        return player;
    }

    public void sendServerScreenPlay2(String ip) {
        sendCmd(ip, CMD_SCREEN_PLAY, 0, 0, null);
    }

    public void sendServerScreenStop2(String ip) {
        sendCmd(ip, CMD_SCREEN_STOP, 0, 0, null);
    }

    public void sendServerScreenRemoteCmd2(String ip, int cmd, int a, int b) {
        // Three ints make a 12-byte body.
        sendCmd(ip, CMD_SCREEN_REMOTE, 0, 0, ints(cmd, a, b));
    }

    public void sendBufferCmd(String ip, int flag, byte[] packet) {
        // The caller's prepared packet is the body as it stands, with its flag.
        sendCmd(ip, CMD_TOUCH, 0, flag, packet);
    }

    public void send(int cmd, int flag, byte[] payload) {
        // Always goes to the current receiver.
        sendCmd(cmd, 0, flag, payload);
    }

    public void sendPhotoTouch(float x, float y, float z) {
        // Three floats sent as their bit patterns.
        sendCmd(CMD_SENSOR, 0, 0, ints(Float.floatToIntBits(x), Float.floatToIntBits(y), Float.floatToIntBits(z)));
    }

    public void sendSnapshotCmd2(String ip, int resolution) {
        // The resolution goes in the flag byte; result 2 in reply 211 raises 4225.
        sendCmd(ip, CMD_SNAPSHOT, 0, resolution, null);
    }

    public void sendGetApps2(String ip) {
        sendCmd(ip, CMD_GET_APPS, 0, 0, null);
    }

    public void sendStartApp2(String ip, String packageName) {
        sendCmd(ip, CMD_START_APP, 0, 0, text(packageName));
    }

    public void sendInputCmd2(String ip, String text) {
        sendCmd(ip, CMD_INPUT_TEXT, 0, 0, text(text));
    }

    public void sendRemoteControlStart2(String ip, int mode) {
        // The mode goes in the flag byte; reply 227 is parsed into the 4219 bundle.
        sendCmd(ip, CMD_REMOTE_START, 0, mode, null);
    }
}
