/*
 * Plain stand-in for the receiver device (the TV box or display the app finds, connects to and
 * mirrors to). It is not the real receiver: it speaks the phone's protocol as the app's own code
 * defines it (UdpService, TcpConnectManager, HeartbeatTcpClient), prints every command it gets and
 * does the small real work behind each reply.
 *
 * Run alone:  java stubs/receiver/Receiver.java --name "Living room" [--pin 123456] [--caps 513]
 *                  [--config 255] [--compat 7] [--auth 0] [--timeout 16]
 *                  [--files DIR] [--apps "Name=package,..."] [--members "Name,..."]
 * then type on stdin: push, withdraw, auth <2..7>, host, hide, show, text <message>, offer <file>, exit, quit.
 * Tests start it in-process: new Receiver(args).start().
 * By default it announces every function it serves: protocolConfig (--caps) 513 (bit 9 file
 * transfer), receiverConfig (--config) 255 (receiver screen, documents, microphone, snapshot,
 * remote control, authorisation, level and presenter).
 *
 * Ports, all on 127.0.0.1: UDP 7888 discovery and legacy connect, TCP 7889 commands, TCP 7890
 * heartbeat, TCP 7891 file data, TCP 7892 mirror stream, UDP 10018 camera, UDP 9666 presenter, the
 * receiver screen stream on a free port it announces. One nested handler per port;
 * later parts add theirs beside them.
 */
package receiver;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Receiver {

    static final String HOST = "127.0.0.1";
    static final int UDP_PORT = 7888, CMD_PORT = 7889, HEARTBEAT_PORT = 7890;

    static final int DISCOVER = 100, CONNECT = 102, CHECK_PIN = 104, DISCONNECT = 106, GET_DEVICE_INFO = 108,
            HEARTBEAT = 112, MIRROR_PLAY = 120, MIRROR_STOP = 122, SMALLBALL_EVENT = 160, SMALLBALL_SYNC = 162, PULL_PLAY = 170, MIRROR_AUTH = 172,
            EXIT = 230, TEXT = 232;

    final String name;
    final String pin;
    final int protocolConfig, receiverConfig, compatibleId, isSupportAuth, timeout;
    /** Every command received, as "id:result:flag", in order. */
    public final List<String> received = new ArrayList<>();

    static FileChannel lockChannel;
    volatile boolean off;
    final Discovery discovery = new Discovery();
    final CommandLink commands = new CommandLink();
    final Heartbeat heartbeat = new Heartbeat();
    public final FileTransfer files = new FileTransfer();
    public final Remote remote = new Remote();
    public final Mirror mirror = new Mirror();
    public final Screen screen = new Screen();
    public final Panel panel = new Panel();
    public final Media media = new Media();

    public Receiver(String... args) {
        String n = "Receiver", p = "";
        int caps = 513, config = 255, compat = 7, auth = 0, t = 16;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--name": n = v; break;
                case "--pin": p = v; break;
                case "--caps": caps = Integer.parseInt(v); break;
                case "--config": config = Integer.parseInt(v); break;
                case "--compat": compat = Integer.parseInt(v); break;
                case "--auth": auth = Integer.parseInt(v); break;
                case "--timeout": t = Integer.parseInt(v); break;
                case "--files": files.dir = new File(v); break;
                case "--apps": remote.apps = v.split(","); break;
                case "--members": panel.others = v.split(","); break;
                case "--length": media.length = Integer.parseInt(v); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        name = n;
        pin = p;
        protocolConfig = caps;
        receiverConfig = config;
        compatibleId = compat;
        isSupportAuth = auth;
        timeout = t;
    }

    public Receiver start() throws Exception {
        // The ports are fixed, so receivers from several checkouts on one machine take turns.
        FileChannel ch = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "receiver-stand-in.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            for (int i = 0; ch.tryLock() == null; i++) {
                if (i > 3000) {
                    throw new IllegalStateException("receiver ports busy");
                }
                Thread.sleep(200);
            }
            lockChannel = ch;
        } catch (OverlappingFileLockException heldByThisRun) {
            ch.close();
        }
        discovery.open();
        commands.open(CMD_PORT);
        heartbeat.open(HEARTBEAT_PORT);
        files.open(FileTransfer.PORT);
        mirror.open(Mirror.PORT);
        remote.open();
        System.out.println("receiver '" + name + "' on " + HOST + " udp " + UDP_PORT + ", tcp " + CMD_PORT + "/" + HEARTBEAT_PORT
                + (pin.isEmpty() ? "" : ", pin " + pin));
        return this;
    }

    public void stop() {
        discovery.close();
        commands.close();
        heartbeat.close();
        files.close();
        mirror.close();
        remote.close();
        screen.stop();
        try {
            if (lockChannel != null) {
                lockChannel.close();
                lockChannel = null;
            }
        } catch (Exception ignored) {
        }
    }

    /** The box drops off the network: its links close and nothing is answered; the ports stay taken. */
    public void powerOff() throws Exception {
        off = true;
        for (TcpPort port : new TcpPort[]{commands, heartbeat}) {
            if (port.phone != null) {
                port.phone.close();
            }
        }
    }

    /** Waits up to ms for a command with this id to arrive; true when it has. */
    public boolean await(int cmd, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (received) {
            while (true) {
                for (String r : received) {
                    if (r.startsWith(cmd + ":")) {
                        return true;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                received.wait(left);
            }
        }
    }

    /** The result byte of the last command with this id, or -1. */
    public int lastResult(int cmd) {
        synchronized (received) {
            for (int i = received.size() - 1; i >= 0; i--) {
                String[] f = received.get(i).split(":");
                if (f[0].equals("" + cmd)) {
                    return Integer.parseInt(f[1]);
                }
            }
        }
        return -1;
    }

    void log(int cmd, int result, int flag, byte[] body, String from) {
        System.out.println("receiver <- " + from + " cmd=" + cmd + " result=" + result + " flag=" + flag
                + " body=" + body.length + "B" + (body.length > 0 && body.length <= 64 ? " " + Arrays.toString(body) : ""));
        synchronized (received) {
            received.add(cmd + ":" + result + ":" + flag);
            received.notifyAll();
        }
    }

    /* ---------- wire: 13-byte header, little endian ---------- */

    static byte[] pack(int cmd, int result, int flag, int selector, byte[] body) {
        byte[] d = new byte[13 + body.length];
        d[0] = (byte) 0xFF;
        d[1] = (byte) selector;
        d[2] = (byte) (selector >> 8);
        d[3] = (byte) cmd;
        d[4] = (byte) (cmd >> 8);
        putInt(d, 7, body.length);
        d[11] = (byte) result;
        d[12] = (byte) flag;
        System.arraycopy(body, 0, d, 13, body.length);
        return d;
    }

    static void putInt(byte[] d, int off, int v) {
        for (int i = 0; i < 4; i++) {
            d[off + i] = (byte) (v >> (8 * i));
        }
    }

    static int u16(byte[] d, int off) {
        return (d[off] & 0xFF) | (d[off + 1] & 0xFF) << 8;
    }

    static byte[] pinBytes(String s) {
        return Arrays.copyOf(s.getBytes(), 8);
    }

    /** Name, address and capabilities, as the phone's discovery reply parser reads them. */
    byte[] deviceInfo() {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        byte[] b = new byte[19 + n.length];
        b[0] = (byte) (pin.isEmpty() ? 0 : 1);
        b[1] = (byte) receiverConfig;
        b[2] = 0;
        b[3] = (byte) compatibleId;
        b[4] = (byte) timeout;
        putInt(b, 5, protocolConfig);
        System.arraycopy(pinBytes(pin), 0, b, 9, 8);
        b[17] = (byte) isSupportAuth;
        b[18] = (byte) n.length;
        System.arraycopy(n, 0, b, 19, n.length);
        return b;
    }

    /** 1 accepted, 2 PIN needed, 3 PIN wrong. */
    int checkPin(byte[] given) {
        if (pin.isEmpty()) {
            return 1;
        }
        if (given.length < 8 || given[0] == 0) {
            return 2;
        }
        return Arrays.equals(Arrays.copyOf(given, 8), pinBytes(pin)) ? 1 : 3;
    }

    /* ---------- UDP 7888: discovery and the legacy connect ---------- */

    class Discovery implements Runnable {
        DatagramSocket socket;

        void open() throws Exception {
            socket = new DatagramSocket(null);
            bindRetry(() -> socket.bind(new InetSocketAddress(HOST, UDP_PORT)));
            daemon(this, "rx-udp");
        }

        void close() {
            socket.close();
        }

        public void run() {
            byte[] buf = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    if (p.getLength() < 13 || off) {
                        continue;
                    }
                    byte[] d = Arrays.copyOf(buf, p.getLength());
                    int cmd = u16(d, 3);
                    byte[] body = Arrays.copyOfRange(d, 13, d.length);
                    log(cmd, d[11] & 0xFF, d[12] & 0xFF, body, "udp " + p.getAddress().getHostAddress());
                    byte[] reply = null;
                    if (cmd == DISCOVER || cmd == GET_DEVICE_INFO) {
                        reply = pack(DISCOVER + 1, 1, 0, 0, deviceInfo());
                    } else if (cmd == CONNECT || cmd == CHECK_PIN) {
                        // An older receiver (--compat below 6) connects and checks the PIN here, as on 7889.
                        int r = checkPin(body);
                        commands.connected = r == 1;
                        reply = pack(cmd + 1, cmd == CHECK_PIN && r == 2 ? 3 : r, 0, 0, r == 1 ? deviceInfo() : new byte[0]);
                    }
                    if (reply != null) {
                        socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                    }
                } catch (Exception e) {
                    if (!socket.isClosed()) {
                        System.out.println("receiver udp: " + e);
                    }
                }
            }
        }
    }

    /* ---------- TCP: 12-byte frame, 00 00 00 00 00 01 + length LE32 + 00 00 ---------- */

    abstract class TcpPort implements Runnable {
        ServerSocket server;
        volatile Socket phone;
        /** The command index (bytes 5-6) of the command being handled, echoed in its reply. */
        volatile int index;

        void open(int port) throws Exception {
            server = new ServerSocket();
            server.setReuseAddress(true);
            bindRetry(() -> server.bind(new InetSocketAddress(HOST, port)));
            daemon(this, "rx-tcp-" + port);
        }

        void close() {
            try {
                server.close();
                if (phone != null) {
                    phone.close();
                }
            } catch (Exception ignored) {
            }
        }

        public void run() {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    if (off) {
                        s.close();
                        continue;
                    }
                    phone = s;
                    daemon(() -> read(s), "rx-read-" + server.getLocalPort());
                } catch (Exception e) {
                    if (!server.isClosed()) {
                        System.out.println("receiver accept: " + e);
                    }
                }
            }
        }

        void read(Socket s) {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] head = new byte[12];
                while (true) {
                    in.readFully(head);
                    int len = (head[6] & 0xFF) | (head[7] & 0xFF) << 8 | (head[8] & 0xFF) << 16 | (head[9] & 0xFF) << 24;
                    byte[] d = new byte[len];
                    in.readFully(d);
                    if (len >= 13) {
                        int cmd = u16(d, 3);
                        byte[] body = Arrays.copyOfRange(d, 13, d.length);
                        if (cmd != HEARTBEAT) {
                            log(cmd, d[11] & 0xFF, d[12] & 0xFF, body, "tcp " + server.getLocalPort());
                        }
                        index = u16(d, 5);
                        handle(s, cmd, d[11] & 0xFF, d[12] & 0xFF, body);
                    }
                }
            } catch (Exception e) {
                System.out.println("receiver: phone left port " + server.getLocalPort());
            }
        }

        abstract void handle(Socket s, int cmd, int result, int flag, byte[] body) throws Exception;

        void send(Socket s, byte[] cmd) throws Exception {
            if (s == null) {
                System.out.println("receiver: no phone connected");
                return;
            }
            byte[] frame = new byte[12 + cmd.length];
            frame[5] = 1;
            putInt(frame, 6, cmd.length);
            System.arraycopy(cmd, 0, frame, 12, cmd.length);
            synchronized (this) {
                OutputStream out = s.getOutputStream();
                out.write(frame);
                out.flush();
            }
        }
    }

    /** TCP 7889: the connect handshake, PIN check, disconnect, push and host-role messages. */
    class CommandLink extends TcpPort {
        volatile String phoneName = "";
        volatile boolean connected;
        volatile boolean authPending;

        void handle(Socket s, int cmd, int result, int flag, byte[] body) throws Exception {
            switch (cmd) {
                case CONNECT: {
                    int r = checkPin(body);
                    phoneName = new String(body, 8, body.length - 8, StandardCharsets.UTF_8).trim();
                    connected = r == 1;
                    send(s, pack(CONNECT + 1, r, 0, 0, r == 1 ? deviceInfo() : new byte[0]));
                    System.out.println("receiver: connect from '" + phoneName + "' -> " + (r == 1 ? "accepted" : r == 2 ? "PIN asked" : "PIN wrong"));
                    break;
                }
                case CHECK_PIN: {
                    int r = checkPin(body);
                    connected = r == 1;
                    send(s, pack(CHECK_PIN + 1, r == 2 ? 3 : r, 0, 0, r == 1 ? deviceInfo() : new byte[0]));
                    System.out.println("receiver: PIN " + (r == 1 ? "right" : "wrong"));
                    break;
                }
                case DISCONNECT:
                    connected = false;
                    System.out.println("receiver: '" + phoneName + "' disconnected");
                    break;
                case PULL_PLAY + 1:
                    // The same answer ends the phone's own authorisation wait: 3 cancelled, 4 timed out.
                    if (authPending && result >= 3) {
                        authPending = false;
                        System.out.println("receiver: authorisation request " + (result == 3 ? "cancelled" : "timed out"));
                    } else {
                        System.out.println("receiver: push " + (result == 1 ? "accepted" : "refused (" + result + ")"));
                    }
                    break;
                case MIRROR_AUTH:
                    // The receiver's user decides later (stdin "auth 7" grants, "auth 2" refuses); until then the phone waits.
                    authPending = true;
                    send(s, pack(MIRROR_AUTH + 1, 6, 0, 0, new byte[0]));
                    break;
                case MIRROR_PLAY:
                case MIRROR_STOP:
                    mirror.control(s, cmd, body);
                    break;
                case SMALLBALL_EVENT:
                    panel.event(flag, body);
                    break;
                default:
                    if (cmd >= 300 && cmd <= 309) {
                        files.control(s, cmd, result, index, body);
                    }
                    remote.control(s, cmd, flag, body);
                    screen.control(s, cmd, flag, body);
                    media.control(s, cmd, flag, body);
                    break;
            }
        }
    }

    /**
     * The central-control session shown in the phone's floating panel: the phone and the members
     * named by --members. It sends the refresh frames (selector 0 clears the list, 1 is one member,
     * 2 the bottom bar) and applies the control codes the panel's rows send.
     */
    public class Panel {
        String[] others = new String[0];
        /** Per member, in list order: ip3, ip4, play, lock, host, look state, look mode. */
        final List<int[]> members = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        /** Every control code received, as "code a,b,c,d,e,f". */
        public final List<String> codes = new ArrayList<>();

        synchronized void join() {
            if (!members.isEmpty()) {
                return;
            }
            byte[] ip = commands.phone.getInetAddress().getAddress();
            members.add(new int[]{ip[2] & 0xFF, ip[3] & 0xFF, 0, 0, 1, 0, 0});
            names.add(commands.phoneName);
            for (int i = 0; i < others.length; i++) {
                members.add(new int[]{0, 10 + i, 0, 0, 0, 0, 0});
                names.add(others[i]);
            }
        }

        /** Codes: 1 play this member, 2 lock, 3 give up or take the host role, 17 look, 18 look mode, 21 drop it. */
        void event(int code, byte[] body) throws Exception {
            int[] a = new int[6];
            for (int i = 0; i < 6 && i * 4 + 3 < body.length; i++) {
                a[i] = (body[i * 4] & 0xFF) | (body[i * 4 + 1] & 0xFF) << 8 | (body[i * 4 + 2] & 0xFF) << 16 | body[i * 4 + 3] << 24;
            }
            String line = code + " " + a[0] + "," + a[1] + "," + a[2] + "," + a[3] + "," + a[4] + "," + a[5];
            System.out.println("receiver: panel code " + line);
            join();
            boolean clear = false;
            synchronized (this) {
                codes.add(line);
                notifyAll();
                for (int i = 0; i < members.size(); i++) {
                    int[] m = members.get(i);
                    boolean it = m[0] == a[0] && m[1] == a[1];
                    if (code == 1) {
                        m[2] = it && m[2] == 0 ? 1 : 0;
                    } else if (code == 3) {
                        m[4] = it && a[3] == 0 ? 1 : 0;
                    } else if (it && code == 2) {
                        m[3] = a[2] == 0 ? 1 : 0;
                    } else if (it && code == 17) {
                        m[5] = a[4] == 0 ? 1 : 0;
                    } else if (it && code == 18) {
                        m[6] = a[4] == 0 ? 1 : 0;
                    } else if (it && code == 21) {
                        members.remove(i);
                        names.remove(i);
                        clear = true;
                        break;
                    }
                }
            }
            if (clear) {
                commands.send(commands.phone, pack(SMALLBALL_SYNC, 0, 0, 0, new byte[0]));
            }
            sync();
        }

        /** Waits up to ms for n control codes; the codes received so far. */
        public synchronized List<String> await(int n, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            while (codes.size() < n && System.currentTimeMillis() < end) {
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(codes);
        }

        /** One member record per member (name from 16, states from 96), then the bottom bar. */
        public void sync() throws Exception {
            join();
            List<byte[]> frames = new ArrayList<>();
            synchronized (this) {
                for (int i = 0; i < members.size(); i++) {
                    int[] m = members.get(i);
                    byte[] b = new byte[109];
                    b[0] = (byte) m[0];
                    b[1] = (byte) m[1];
                    byte[] n = names.get(i).getBytes(StandardCharsets.UTF_8);
                    b[2] = (byte) Math.min(n.length, 80);
                    System.arraycopy(n, 0, b, 3, b[2]);
                    b[84] = (byte) m[2];    // 97 play
                    b[85] = (byte) m[3];    // 98 lock
                    b[86] = (byte) m[4];    // 99 host
                    b[87] = (byte) i;       // 100 list index
                    b[104] = 1;             // 117 look shown
                    b[105] = (byte) m[5];   // 118 look state
                    b[106] = (byte) m[6];   // 119 look mode
                    b[108] = 1;             // 121 disconnect shown
                    frames.add(pack(SMALLBALL_SYNC, 0, 0, 1, b));
                }
            }
            byte[] bar = new byte[108];
            bar[93] = 1;                    // 106 preview shown
            frames.add(pack(SMALLBALL_SYNC, 0, 0, 2, bar));
            for (byte[] f : frames) {
                commands.send(commands.phone, f);
            }
        }
    }

    /** TCP 7890: echoes each heartbeat. */
    class Heartbeat extends TcpPort {
        void handle(Socket s, int cmd, int result, int flag, byte[] body) throws Exception {
            if (cmd == HEARTBEAT) {
                send(s, pack(HEARTBEAT + 1, 1, 0, 0, new byte[0]));
            }
        }
    }

    /*
     * Mirroring: a start (120, body width and height) from a connected phone is answered 121 result
     * 1 with the stream port (u16), else 2. The phone's screen then comes on that port, one frame
     * each: 14-byte header (5 zero bytes, 1, length LE32, 4 unused), an 8-byte sub-header counted in
     * the length, and H.264 Annex-B data. Each header and start code is checked, frames and bytes are
     * counted. A stop (122) is answered 123 and ends the stream.
     */
    public class Mirror extends TcpPort {
        static final int PORT = 7892;
        public volatile int frames, bytes, badFrames;
        public volatile boolean playing;
        /** The size the last start asked for, "WxH". */
        public volatile String size = "";

        void control(Socket s, int cmd, byte[] body) throws Exception {
            if (cmd == MIRROR_PLAY) {
                playing = commands.connected;
                frames = bytes = badFrames = 0;
                size = le(body, 0) + "x" + le(body, 4);
                commands.send(s, pack(MIRROR_PLAY + 1, playing ? 1 : 2, 0, 0, playing ? new byte[]{(byte) PORT, (byte) (PORT >> 8)} : new byte[0]));
                System.out.println("receiver: mirror " + (playing ? size + " started, stream on " + PORT : "refused, phone not connected"));
            } else {
                playing = false;
                commands.send(s, pack(MIRROR_STOP + 1, 1, 0, 0, new byte[0]));
                if (phone != null) {
                    phone.close();
                }
                System.out.println("receiver: mirror stopped after " + frames + " frames, " + bytes + " bytes");
            }
        }

        @Override
        void read(Socket s) {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] head = new byte[14];
                while (true) {
                    in.readFully(head);
                    int len = le(head, 6);
                    if (head[0] != 0 || head[1] != 0 || head[2] != 0 || head[3] != 0 || head[4] != 0 || head[5] != 1
                            || len <= 8 || len > 2048000) {
                        badFrames++;
                        System.out.println("receiver: bad mirror frame header " + hex(head) + ", stream dropped");
                        s.close();
                        return;
                    }
                    byte[] d = new byte[len];
                    in.readFully(d);
                    boolean annexB = d[8] == 0 && d[9] == 0 && (d[10] == 1 || d[10] == 0 && len > 11 && d[11] == 1);
                    if (!annexB) {
                        badFrames++;
                        continue;
                    }
                    frames++;
                    bytes += len - 8;
                    if (frames == 1) {
                        System.out.println("receiver: first mirror frame, " + (len - 8) + " bytes");
                    }
                }
            } catch (Exception e) {
                System.out.println("receiver: mirror stream ended, " + frames + " frames, " + bytes + " bytes");
            }
        }

        void handle(Socket s, int cmd, int result, int flag, byte[] body) {
        }
    }

    /*
     * TCP 7891 and commands 300-309 (file transfer). A file list (300) on 7889 is accepted (301);
     * each file then comes on 7891 as its name and MD5 (306, answered 307) and 1 MiB chunks (308,
     * each answered 309), is stored in dir, checked against its MD5 and reported done on 7889 (302
     * state 2, or 3 on a mismatch). The phone's own sender puts 32 '0's in place of an MD5, which
     * leaves nothing to check against. A 302 state 0 from the phone cancels: the part is deleted.
     * offer() sends a file to the phone the same way.
     */
    public class FileTransfer extends TcpPort {
        static final int PORT = 7891;
        public File dir = new File(System.getProperty("java.io.tmpdir"), "receiver-files");
        final Map<Integer, Incoming> incoming = new ConcurrentHashMap<>();
        final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
        int nextIndex = 1, nextFileId = 1;

        class Incoming {
            String name, md5;
            long length, written;
            FileOutputStream out;
            MessageDigest digest;
        }

        /** True once the phone has opened its file link. */
        public boolean linked() {
            return phone != null;
        }

        /** cmd with this index in bytes 5-6, for replies and for the receiver's own requests. */
        byte[] indexed(int cmd, int result, int idx, byte[] body) {
            byte[] d = pack(cmd, result, 0, 0, body);
            d[5] = (byte) idx;
            d[6] = (byte) (idx >> 8);
            return d;
        }

        /** 7891: the phone's 306 and 308, and its 307 and 309 replies. */
        void handle(Socket s, int cmd, int result, int flag, byte[] body) throws Exception {
            if (cmd == 306) {
                int r = startFile(u16(body, 0), new String(body, 2, 32, StandardCharsets.US_ASCII).trim());
                send(s, indexed(307, r, index, new byte[0]));
            } else if (cmd == 308) {
                int id = u16(body, 0);
                send(s, indexed(309, writeChunk(id, body), index, new byte[0]));
                finishIfDone(id);
            } else {
                replies.add(indexed(cmd, result, index, body));
            }
        }

        /** 7889: the phone's file list (300) and state reports (302), and its 301 and 303 replies. */
        void control(Socket s, int cmd, int result, int idx, byte[] body) throws Exception {
            if (cmd == 300) {
                for (int i = 0, n = u16(body, 0), pos = 2; i < n; i++) {
                    Incoming f = new Incoming();
                    int id = u16(body, pos), nameLen = u16(body, pos + 10);
                    for (int b = 0; b < 8; b++) {
                        f.length |= (body[pos + 2 + b] & 0xFFL) << (8 * b);
                    }
                    f.name = new File(new String(body, pos + 14, nameLen, StandardCharsets.UTF_8)).getName();
                    pos += 14 + nameLen;
                    incoming.put(id, f);
                    System.out.println("receiver: file " + id + " '" + f.name + "' " + f.length + " bytes offered");
                }
                commands.send(s, indexed(301, 1, idx, new byte[0]));
            } else if (cmd == 302) {
                int id = u16(body, 1);
                System.out.println("receiver: file " + id + " state " + body[0]);
                if (body[0] == 0 || body[0] == 6) {
                    for (Integer key : incoming.keySet()) {
                        if (id == 0 || id == key) {
                            drop(key);
                        }
                    }
                }
                commands.send(s, indexed(303, 1, idx, new byte[0]));
            } else {
                replies.add(indexed(cmd, result, idx, body));
            }
        }

        /** 1 ready, 100 not in an accepted list. */
        int startFile(int id, String md5) throws Exception {
            Incoming f = incoming.get(id);
            if (f == null) {
                return 100;
            }
            dir.mkdirs();
            f.md5 = md5;
            f.out = new FileOutputStream(new File(dir, f.name));
            f.digest = MessageDigest.getInstance("MD5");
            return 1;
        }

        /** 1 written, 103 unknown or not started, 105 past the announced length. */
        int writeChunk(int id, byte[] body) throws Exception {
            Incoming f = incoming.get(id);
            if (f == null || f.out == null) {
                return 103;
            }
            int len = body.length - 2;
            if (f.written + len > f.length) {
                drop(id);
                return 105;
            }
            f.out.write(body, 2, len);
            f.digest.update(body, 2, len);
            f.written += len;
            return 1;
        }

        void finishIfDone(int id) throws Exception {
            Incoming f = incoming.get(id);
            if (f == null || f.out == null || f.written < f.length) {
                return;
            }
            incoming.remove(id);
            f.out.close();
            String md5 = hex(f.digest.digest());
            boolean ok = f.md5.matches("0*") || f.md5.equalsIgnoreCase(md5);
            System.out.println("receiver: file " + id + " '" + f.name + "' received, md5 " + md5 + (ok ? "" : " MISMATCH"));
            if (!ok) {
                new File(dir, f.name).delete();
            }
            commands.send(commands.phone, indexed(302, 0, nextIndex++, new byte[]{(byte) (ok ? 2 : 3), (byte) id, (byte) (id >> 8)}));
        }

        void drop(int id) throws Exception {
            Incoming f = incoming.remove(id);
            if (f != null && f.out != null) {
                f.out.close();
                new File(dir, f.name).delete();
                System.out.println("receiver: file " + id + " '" + f.name + "' cancelled after " + f.written + " bytes");
            }
        }

        /** Sends a request and returns its reply's result byte (-1 after 6 s without one). */
        synchronized int request(TcpPort port, Socket s, int cmd, byte[] body) throws Exception {
            int idx = nextIndex++ & 0xFFFF;
            port.send(s, indexed(cmd, 0, idx, body));
            for (long end = System.currentTimeMillis() + 6000; ; ) {
                byte[] r = replies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (r == null) {
                    return -1;
                }
                if (u16(r, 3) == cmd + 1 && u16(r, 5) == idx) {
                    return r[11] & 0xFF;
                }
            }
        }

        /** Offers a file to the phone and sends it; true when every step was answered 1. */
        public boolean offer(File file) throws Exception {
            byte[] data = Files.readAllBytes(file.toPath());
            byte[] name = file.getName().getBytes(StandardCharsets.UTF_8);
            int id = nextFileId++;
            byte[] list = new byte[16 + name.length];
            list[0] = 1;
            list[2] = (byte) id;
            list[3] = (byte) (id >> 8);
            for (int b = 0; b < 8; b++) {
                list[4 + b] = (byte) ((long) data.length >> (8 * b));
            }
            putInt(list, 12, name.length);
            System.arraycopy(name, 0, list, 16, name.length);
            if (request(commands, commands.phone, 300, list) != 1) {
                return false;
            }
            byte[] head = Arrays.copyOf(new byte[]{(byte) id, (byte) (id >> 8)}, 34);
            System.arraycopy(hex(MessageDigest.getInstance("MD5").digest(data)).getBytes(StandardCharsets.US_ASCII), 0, head, 2, 32);
            if (request(this, phone, 306, head) != 1) {
                return false;
            }
            int pos = 0;
            do {
                int n = Math.min(1048576, data.length - pos);
                byte[] chunk = new byte[2 + n];
                chunk[0] = (byte) id;
                chunk[1] = (byte) (id >> 8);
                System.arraycopy(data, pos, chunk, 2, n);
                if (request(this, phone, 308, chunk) != 1) {
                    return false;
                }
                pos += n;
            } while (pos < data.length);
            System.out.println("receiver: file " + id + " '" + file.getName() + "' sent");
            return true;
        }
    }

    /*
     * The remote-control part: keys (194), touch packets (196), mouse samples (200), the remote
     * session's capabilities (226 -> 227), the app list (220 -> 221) and launch (222), the camera
     * status (184), photo (180/182, fetched from the phone's file server on 6898) and microphone
     * (186 -> 187), the camera datagrams on UDP 10018 and the presenter's text on UDP 9666. Each is
     * printed decoded and kept in events.
     */
    public class Remote {
        static final int CAMERA_PORT = 10018, PRESENTER_PORT = 9666;
        String[] apps = new String[0];
        public final List<String> events = new ArrayList<>();
        DatagramSocket camera, presenter;
        final Map<Long, Integer> frameBytes = new ConcurrentHashMap<>();
        public volatile int heartbeats;
        long lastHeartbeatLine, audioBytes, lastAudioLine;

        void open() throws Exception {
            camera = udp(CAMERA_PORT, "rx-camera", this::cameraDatagram);
            presenter = udp(PRESENTER_PORT, "rx-presenter", this::presenterText);
        }

        void close() {
            camera.close();
            presenter.close();
        }

        DatagramSocket udp(int port, String name, Datagram handler) throws Exception {
            DatagramSocket socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            bindRetry(() -> socket.bind(new InetSocketAddress(HOST, port)));
            daemon(() -> {
                byte[] buf = new byte[2048];
                while (!socket.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        socket.receive(p);
                        handler.take(buf, p.getLength());
                    } catch (Exception e) {
                        if (!socket.isClosed()) {
                            System.out.println("receiver " + name + ": " + e);
                        }
                    }
                }
            }, name);
            return socket;
        }

        void event(String e) {
            System.out.println("receiver: " + e);
            synchronized (events) {
                events.add(e);
                events.notifyAll();
            }
        }

        /** Waits up to ms for an event starting with prefix; true when it has come. */
        public boolean await(String prefix, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            synchronized (events) {
                while (events.stream().noneMatch(e -> e.startsWith(prefix))) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        return false;
                    }
                    events.wait(left);
                }
                return true;
            }
        }

        void control(Socket s, int cmd, int flag, byte[] body) throws Exception {
            switch (cmd) {
                case 194: event("key " + le(body, 0)); break;
                case 224: event("text " + new String(body, StandardCharsets.UTF_8)); break;
                case 196: event(touch(body)); break;
                case 200: event("mouse action " + flag + " at " + Float.intBitsToFloat(le(body, 0)) + "," + Float.intBitsToFloat(le(body, 4))); break;
                case 226:
                    // support_poweroff, max and current volume, screen width and height (u16)
                    event("remote session started");
                    commands.send(s, pack(227, 1, 0, 0, new byte[]{1, 15, 7, (byte) 0x80, 7, 0x38, 4}));
                    break;
                case 220: commands.send(s, pack(221, 1, 0, 0, appList())); event("app list sent: " + apps.length); break;
                case 222: {
                    String pkg = new String(body, StandardCharsets.UTF_8);
                    boolean known = Arrays.stream(apps).anyMatch(a -> a.endsWith("=" + pkg));
                    event((known ? "launch " : "unknown app ") + pkg);
                    break;
                }
                case 184: event("camera status " + flag); break;
                case 186:
                    event("microphone " + flag);
                    commands.send(s, pack(187, 1, flag, 0, new byte[0]));
                    break;
                case 180: {
                    String file = new String(body, StandardCharsets.UTF_8);
                    String url = "http://" + s.getInetAddress().getHostAddress() + ":6898/" + java.net.URLEncoder.encode(file, "UTF-8");
                    try (java.io.InputStream in = new java.net.URL(url).openStream()) {
                        int n = 0;
                        for (int r; (r = in.read(new byte[8192])) > 0; ) {
                            n += r;
                        }
                        event("photo shown " + file + " " + n + " bytes");
                    } catch (Exception e) {
                        event("photo failed " + file + ": " + e);
                    }
                    break;
                }
                case 182: event("photo closed"); break;
                default: break;
            }
        }

        /** count u16, then per app: name and package (length u8 + UTF-8), icon (length u32 + PNG); the
         * phone reads a command into 1024 bytes, so the icons are small. */
        byte[] appList() throws Exception {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            out.write(apps.length);
            out.write(apps.length >> 8);
            for (int i = 0; i < apps.length; i++) {
                String[] f = apps[i].split("=", 2);
                for (String t : f) {
                    byte[] b = t.getBytes(StandardCharsets.UTF_8);
                    out.write(b.length);
                    out.write(b);
                }
                java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(24, 24, java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(java.awt.Color.getHSBColor(i * 0.3f, 0.7f, 0.9f));
                g.fillRect(0, 0, 24, 24);
                java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
                javax.imageio.ImageIO.write(img, "png", png);
                byte[] len = new byte[4];
                putInt(len, 0, png.size());
                out.write(len);
                png.writeTo(out);
            }
            return out.toByteArray();
        }

        /** The 72-byte touch packet: kind, pointers {action, index, x, y}, count, mode, action. */
        String touch(byte[] b) {
            StringBuilder sb = new StringBuilder("touch kind " + b[0] + " mode " + b[62] + " action " + le(b, 63) + " pointers " + b[61]);
            for (int i = 0; i < b[61] && i < 10; i++) {
                sb.append(" (").append(u16(b, i * 6 + 3)).append(",").append(u16(b, i * 6 + 5)).append(")");
            }
            return sb.toString();
        }

        /** 44-byte big-endian header, then the chunk; a JPEG is counted when its last chunk comes. */
        void cameraDatagram(byte[] d, int len) {
            java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(d, 0, len);
            int type = h.getInt(4), total = h.getInt(16), chunk = h.getInt(20), last = h.getInt(24), size = h.getInt(36);
            long frame = h.getLong(8);
            if (type == 1) {
                // counted, and told at most once a second
                if (audioBytes == 0 || System.currentTimeMillis() - lastAudioLine >= 1000) {
                    lastAudioLine = System.currentTimeMillis();
                    event("microphone audio " + (audioBytes + size) + " bytes");
                }
                audioBytes += size;
                return;
            }
            int got = frameBytes.merge(frame, size, Integer::sum);
            if (chunk == last) {
                frameBytes.remove(frame);
                boolean jpeg = chunk > 0 || (d[44] & 0xFF) == 0xFF && (d[45] & 0xFF) == 0xD8;
                event("camera frame " + frame + " " + total + " bytes in " + (last + 1) + " datagrams of " + len
                        + (got == total ? "" : " (" + got + " arrived)") + ", rotation " + h.getInt(40) + (jpeg ? ", jpeg" : ""));
            }
        }

        /** ASCII fields ended by 'a': 0 gyro x y z, 5 mode, 6 heartbeat, 7 mode off, 8 click x y z, 9 exit. */
        void presenterText(byte[] d, int len) {
            String[] f = new String(d, 0, len, StandardCharsets.US_ASCII).split("a");
            String[] modes = {"spotlight", "light", "zoom", "mouse"};
            switch (f[0]) {
                case "0": event("gyro " + f[1] + " " + f[2] + " " + f[3]); break;
                case "5": event("mode " + modes[Integer.parseInt(f[1])]); break;
                case "6":
                    // one line a second at most; a test host's clock can run the phone's heartbeat fast
                    if (heartbeats++ == 0 || System.currentTimeMillis() - lastHeartbeatLine >= 1000) {
                        lastHeartbeatLine = System.currentTimeMillis();
                        System.out.println("receiver: presenter heartbeat " + heartbeats);
                    }
                    break;
                case "7": event("mode off"); break;
                case "8": event("click " + f[1] + " " + f[2] + " " + f[3]); break;
                case "9": event("presenter exit"); break;
                default: event("presenter ? " + String.join("a", f)); break;
            }
        }
    }

    /*
     * The receiver's own screen: a picture it renders (a clock-like counter over colour bars). On
     * 190 it listens on a free loopback port, answers 191 with that port and a segment id, and
     * streams the picture H.264-encoded (jcodec) to whoever connects: each frame a 14-byte header
     * (five 0s, 1, length u32 LE, 4 unused), an 8-byte sub-header counted in the length, then the
     * Annex-B NAL units, SPS and PPS before each key frame. 192 stops it (193). The screen-remote
     * commands (194: 3 touch, 4 pen on, 5 clear, 6 pen width and colour) are printed. On 210 it
     * POSTs the picture as PNG, hex in "byteStart..byteEnd" then "snapId<n>", to the phone's 6896.
     */
    public class Screen {
        public int width = 320, height = 240;
        volatile ServerSocket stream;
        int frames, segment;

        void control(Socket s, int cmd, int flag, byte[] body) throws Exception {
            switch (cmd) {
                case 190: {
                    stop();
                    ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(HOST));
                    stream = server;
                    segment++;
                    daemon(() -> serve(server), "rx-screen");
                    byte[] b = new byte[4];
                    b[0] = (byte) server.getLocalPort();
                    b[1] = (byte) (server.getLocalPort() >> 8);
                    b[2] = (byte) segment;
                    remote.event("screen stream on port " + server.getLocalPort());
                    commands.send(s, pack(191, 1, 0, 0, b));
                    break;
                }
                case 192:
                    stop();
                    remote.event("screen stream stopped after " + frames + " frames");
                    commands.send(s, pack(193, 1, 0, 0, new byte[0]));
                    break;
                case 194: {
                    String[] what = {"", "home", "back", "touch mode", "pen on", "clear marks", "pen"};
                    int c = le(body, 0);
                    if (c >= 3 && c <= 6) {
                        remote.event(what[c] + " width " + le(body, 4) + " colour " + Integer.toHexString(le(body, 8)));
                    }
                    break;
                }
                case 210: {
                    String url = "http://" + s.getInetAddress().getHostAddress() + ":6896/";
                    daemon(() -> snapshot(url, flag), "rx-snapshot");
                    break;
                }
                default: break;
            }
        }

        void stop() {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ignored) {
            }
        }

        java.awt.image.BufferedImage render(int n) {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            for (int i = 0; i < 6; i++) {
                g.setColor(java.awt.Color.getHSBColor(i / 6f, 0.8f, 0.9f));
                g.fillRect(i * width / 6, 0, width / 6 + 1, height);
            }
            g.setColor(java.awt.Color.BLACK);
            g.fillRect(0, height - height / 4, width * (n % 50) / 50, height / 4);
            g.setColor(java.awt.Color.WHITE);
            g.drawString(name + " " + n, 8, 20);
            return img;
        }

        void serve(ServerSocket server) {
            try (ServerSocket ss = server; Socket phone = ss.accept()) {
                remote.event("screen viewer connected");
                org.jcodec.codecs.h264.H264Encoder encoder = org.jcodec.codecs.h264.H264Encoder.createH264Encoder();
                encoder.setKeyInterval(25);
                OutputStream out = phone.getOutputStream();
                java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(width * height * 3);
                for (frames = 0; !ss.isClosed(); frames++) {
                    buf.clear();
                    java.nio.ByteBuffer nal = encoder.encodeFrame(yuv(render(frames)), buf).getData();
                    byte[] head = new byte[14 + 8];
                    head[5] = 1;
                    putInt(head, 6, 8 + nal.remaining());
                    putInt(head, 14, frames);
                    out.write(head);
                    out.write(nal.array(), nal.position(), nal.remaining());
                    out.flush();
                    Thread.sleep(40);
                }
            } catch (Exception e) {
                if (!server.isClosed()) {
                    System.out.println("receiver screen: " + e);
                }
            }
        }

        /** RGB to jcodec's YUV 4:2:0 (full range, samples stored less 128). */
        org.jcodec.common.model.Picture yuv(java.awt.image.BufferedImage img) {
            org.jcodec.common.model.Picture p = org.jcodec.common.model.Picture.create(width, height, org.jcodec.common.model.ColorSpace.YUV420J);
            byte[][] d = p.getData();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int c = img.getRGB(x, y), r = c >> 16 & 0xFF, gr = c >> 8 & 0xFF, b = c & 0xFF;
                    d[0][y * width + x] = (byte) ((77 * r + 150 * gr + 29 * b >> 8) - 128);
                    if (x % 2 == 0 && y % 2 == 0) {
                        int i = y / 2 * (width / 2) + x / 2;
                        d[1][i] = (byte) Math.max(-128, Math.min(127, -43 * r - 85 * gr + 128 * b >> 8));
                        d[2][i] = (byte) Math.max(-128, Math.min(127, 128 * r - 107 * gr - 21 * b >> 8));
                    }
                }
            }
            return p;
        }

        void snapshot(String url, int resolution) {
            try {
                java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
                javax.imageio.ImageIO.write(render(frames), "png", png);
                byte[] body = ("byteStart" + hex(png.toByteArray()) + "byteEnd snapId" + resolution).getBytes(StandardCharsets.US_ASCII);
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("sessionid", "respone_snap");
                c.setRequestProperty("Content-Type", "text/plain");
                c.getOutputStream().write(body);
                remote.event("snapshot " + resolution + " posted, " + png.size() + " bytes png: " + c.getResponseCode());
            } catch (Exception e) {
                remote.event("snapshot failed: " + e);
            }
        }
    }

    /*
     * Casting: told to play (130, flag 1 video, 2 music, 3 photo; body the file name) or to show a
     * document (150, body the range the phone gives as two u32, then the name), it fetches the file from the
     * phone's server on 6898, checks its size against Content-Length and its first bytes against
     * the kind asked for, and answers 131 / 151 (1 started, 2 failed). A video or music item then
     * "plays" for length ms of its clock: 144 with the position every 200 ms, 137 at the end.
     * Pause 132 -> 133, resume 134 -> 135, stop 136 -> 137, seek 138, volume 140, photo rotation
     * 142 and zoom 198 are obeyed and kept in events.
     */
    public class Media {
        public int length = 3000;
        volatile int position, volume = 7, rotation;
        volatile boolean paused;
        volatile Thread player;
        volatile String current;

        void event(String e) {
            remote.event(e);
        }

        void control(Socket s, int cmd, int flag, byte[] body) throws Exception {
            switch (cmd) {
                case 130: {
                    String file = new String(body, StandardCharsets.UTF_8);
                    String kind = fetch(s, file, flag == 3 ? "image" : flag == 2 ? "audio" : "video");
                    current = kind == null ? null : file;
                    commands.send(s, pack(131, kind == null ? 2 : 1, 0, 0, new byte[0]));
                    if (kind != null && flag != 3) {
                        play(s);
                    }
                    break;
                }
                case 150: {
                    String file = new String(body, 8, body.length - 8, StandardCharsets.UTF_8);
                    String kind = fetch(s, file, "document");
                    if (kind != null) {
                        event("range " + le(body, 0) + "-" + le(body, 4));
                    }
                    commands.send(s, pack(151, kind == null ? 3 : 1, 0, 0, new byte[0]));
                    break;
                }
                case 132: paused = true; event("paused at " + position); commands.send(s, pack(133, 1, 0, 0, new byte[0])); break;
                case 134: paused = false; event("resumed at " + position); commands.send(s, pack(135, 1, 0, 0, new byte[0])); break;
                case 136:
                    // Only what plays is stopped and answered; a stop with nothing playing is not.
                    player = null;
                    if (current != null) {
                        event("stopped " + current);
                        current = null;
                        commands.send(s, pack(137, 1, 0, 0, new byte[0]));
                    }
                    break;
                case 138: position = le(body, 0); event("seek " + position); break;
                case 140: volume += flag == 1 ? 1 : -1; event("volume " + volume); break;
                case 142: rotation = le(body, 0); event("rotation " + rotation); break;
                case 198:
                    event("zoom " + Float.intBitsToFloat(le(body, 8)) + " at " + Float.intBitsToFloat(le(body, 0)) + "," + Float.intBitsToFloat(le(body, 4)));
                    break;
                default: break;
            }
        }

        /** Fetches the file; its kind ("image/jpeg", ...) when it came whole and is what was asked for, else null. */
        String fetch(Socket s, String file, String asked) {
            try {
                String url = "http://" + s.getInetAddress().getHostAddress() + ":6898/" + java.net.URLEncoder.encode(file, "UTF-8").replace("+", "%20");
                java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                byte[] data;
                try (java.io.InputStream in = c.getInputStream()) {
                    data = in.readAllBytes();
                }
                String kind = kind(data);
                boolean whole = data.length > 0 && data.length == c.getContentLengthLong();
                boolean ok = whole && kind.startsWith(asked.equals("document") ? "" : asked) && !kind.equals("unknown");
                event((ok ? "playing " : "refused ") + file + " " + data.length + " bytes " + kind);
                return ok ? kind : null;
            } catch (Exception e) {
                event("refused " + file + ": " + e);
                return null;
            }
        }

        String kind(byte[] d) {
            String head = new String(d, 0, Math.min(d.length, 12), StandardCharsets.ISO_8859_1);
            if (head.startsWith("\u00FF\u00D8")) return "image/jpeg";
            if (head.startsWith("\u0089PNG")) return "image/png";
            if (head.startsWith("GIF8")) return "image/gif";
            if (head.startsWith("ftyp", 4)) return "video/mp4";
            if (head.startsWith("ID3") || d.length > 1 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xE0) == 0xE0) return "audio/mpeg";
            if (head.startsWith("%PDF")) return "application/pdf";
            if (head.startsWith("PK")) return "application/zip";
            boolean text = d.length > 0;
            for (byte b : d) {
                text &= b >= 9 || b < 0;
            }
            return text ? "text/plain" : "unknown";
        }

        /** The play clock: the position every 200 ms while not paused, then 137 at the end. */
        void play(Socket s) {
            position = 0;
            paused = false;
            Thread t = new Thread(() -> {
                try {
                    while (player == Thread.currentThread() && position < length) {
                        Thread.sleep(200);
                        if (!paused && player == Thread.currentThread()) {
                            position = Math.min(length, position + 200);
                            byte[] b = new byte[4];
                            putInt(b, 0, position);
                            commands.send(s, pack(144, 0, 0, 0, b));
                        }
                    }
                    if (player == Thread.currentThread()) {
                        player = null;
                        event("finished " + current);
                        current = null;
                        commands.send(s, pack(137, 1, 0, 0, new byte[0]));
                    }
                } catch (Exception e) {
                    System.out.println("receiver media: " + e);
                }
            }, "rx-media");
            t.setDaemon(true);
            player = t;
            t.start();
        }
    }

    /** The receiver's user zooms the shown photo: x, y (fractions) and the zoom, to the phone (199). */
    public void zoom(float x, float y, float z) throws Exception {
        byte[] b = new byte[12];
        putInt(b, 0, Float.floatToIntBits(x));
        putInt(b, 4, Float.floatToIntBits(y));
        putInt(b, 8, Float.floatToIntBits(z));
        commands.send(commands.phone, pack(199, 0, 0, 0, b));
    }

    interface Datagram {
        void take(byte[] d, int len) throws Exception;
    }

    static int le(byte[] d, int off) {
        return (d[off] & 0xFF) | (d[off + 1] & 0xFF) << 8 | (d[off + 2] & 0xFF) << 16 | (d[off + 3] & 0xFF) << 24;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /* ---------- what the receiver's own user does ---------- */

    /** Asks the connected phone to mirror to this receiver (result 1), or withdraws the ask (4). */
    public void push(int result) throws Exception {
        commands.send(commands.phone, pack(PULL_PLAY, result, 0, 0, new byte[0]));
    }

    /** Answers the phone's pending authorisation: 7 granted, 2 or 3 rejected, 4 timed out. */
    public void auth(int code) throws Exception {
        commands.authPending = false;
        commands.send(commands.phone, pack(MIRROR_AUTH + 1, code, 0, 0, new byte[0]));
    }

    /** The host-role panel: the phone's member record, then show (4) or hide (3) the ball. */
    public void panel(int selector) throws Exception {
        if (selector == 1) {
            panel.sync();
        } else {
            commands.send(commands.phone, pack(SMALLBALL_SYNC, 0, 0, selector, new byte[0]));
        }
    }

    public void exit() throws Exception {
        commands.send(commands.phone, pack(EXIT, 0, 0, 0, new byte[0]));
    }

    public void text(String msg) throws Exception {
        commands.send(commands.phone, pack(TEXT, 0, 0, 0, msg.getBytes(StandardCharsets.UTF_8)));
    }

    /* ---------- plumbing ---------- */

    interface Bind {
        void run() throws Exception;
    }

    /** Another run may still hold the port for a moment; retry for up to 30 s. */
    static void bindRetry(Bind b) throws Exception {
        for (int i = 0; ; i++) {
            try {
                b.run();
                return;
            } catch (java.net.BindException e) {
                if (i >= 150) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        Receiver rx = new Receiver(args).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ", 2);
            try {
                switch (w[0]) {
                    case "push": rx.push(1); break;
                    case "withdraw": rx.push(4); break;
                    case "auth": rx.auth(Integer.parseInt(w[1])); break;
                    case "host": rx.panel(1); break;
                    case "show": rx.panel(4); break;
                    case "hide": rx.panel(3); break;
                    case "text": rx.text(w.length > 1 ? w[1] : ""); break;
                    case "offer": rx.files.offer(new File(w[1])); break;
                    case "exit": rx.exit(); break;
                    case "quit": rx.stop(); return;
                    default: System.out.println("commands: push, withdraw, auth <code>, host, show, hide, text <msg>, exit, quit");
                }
            } catch (Exception e) {
                System.out.println("receiver: " + e);
            }
        }
        // Without a console (stdin closed) it keeps serving until killed.
        Thread.currentThread().join();
    }
}
