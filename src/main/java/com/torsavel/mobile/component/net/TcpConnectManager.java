/*
 * Keeps one TCP command link to a server on port 7889. createTcpConnect tears down any current
 * link and dials on a helper thread bounded by a timeout. On success it starts a sender thread and
 * a reader thread that share one SocketChannel. The sender drains the static cmdQueue, which
 * sendCmd fills from any thread, and frames each command behind a 12-byte header; the reader
 * parses the same framing and dispatches each payload by command code. The socket, server IP and
 * connect counter live in ConnectionState under its lock. disconnect closes the socket first,
 * which ends the reader's blocked read, and then stops the sender.
 */
package com.torsavel.mobile.component.net;

import android.os.SystemClock;
import android.text.TextUtils;

import com.torsavel.mobile.bean.CommandInfo;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.common.PacketPool;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.Logger;

import app.net.FileTransferManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * @describe TCP连接管理
 */
public class TcpConnectManager {

    private static String LOG_TAG = "ClientCmdTcpThreadMgr";
    /**
     * Static and bounded at 128, so every instance and every sender share one queue. Commands
     * offered while no sender runs wait here until the next sender takes them or a sender's
     * stopThread discards them.
     */
    private static BlockingQueue<CommandInfo> cmdQueue = new ArrayBlockingQueue<>(128);
    /**
     * Set to 1 after a successful createTcpConnect and to 0 after disconnect; because it is
     * static, it reflects whichever instance changed it last.
     */
    private static int connectState = 0;
    ConnectionState state = new ConnectionState();
    /**
     * Upper bound for connectCount: the increment that reaches 10001 resets the count to 1.
     */
    int maxCycle = 10000;
    /**
     * Reader thread of the current link; null while disconnected.
     */
    private ReadCmdThread snapshotServer;
    private SendCmdThread sendThread;
    private BlockingQueue<String> ipQueue = new ArrayBlockingQueue<>(4);
    private String connectedIp = null;
    /**
     * Monitor that the dial helper thread notifies once openClientSocket returns, waking
     * openClientSocketWithTimeout.
     */
    private Object connectLock = new Object();
    private Thread connectThread = null;
    /**
     * Holds 0 while openClientSocket is blocked in connect and 1 after connect returns;
     * ConnectTimeoutThread polls it. If connect throws, the value stays 0 and the watchdog runs
     * its full wait.
     */
    private int connectDone = 0;

    public static int getConnectState() {
        return connectState;
    }

    /**
     * Ownership of item passes here in both cases: the sender frees a queued item after writing
     * it, and an item the full queue refuses is freed at once.
     */
    public static void sendCmd(CommandInfo item) {
        boolean bRst = cmdQueue.offer(item);
        if (!bRst) {
            Logger.logError(LOG_TAG, "sendCmd() call BasicSendTcpCmd_queue.offer(cmd) failed, bSuccess=" + bRst);
            PacketPool.freeCmdInfo(item);
        }
    }

    /**
     * 新建连接
     *
     * @param strServerIp
     * @return 0：成功  1：非法ip   2：打开 clientsocket 失败
     * 3:新建了 clientsocket 链接失败
     */
    public int connect(String strServerIp) {
        return createTcpConnect(strServerIp, AppConfig.connectTimeoutMs);
    }

    /**
     * @describe 断开连接
     */
    private void closeClientSocket() {

        Logger.error(LOG_TAG, "closeClientSocket() called by who=" + Logger.getCallerLocation(2));

        // Holding state.lock keeps this from running while openClientSocket is dialing and storing
        // a socket. Closing the channel also makes a ReadCmdThread blocked in read fail with an
        // IOException, which ends its loop.
        state.lock.lock();
        if (state.socket != null) {
            try {
                state.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        state.socket = null;
        state.serverIp = "";
        state.lock.unlock();

        Logger.error(LOG_TAG, "closeClientSocket() exit.");
    }

    /**
     * Copies the fields under the lock so the caller sees one consistent set; with no open socket
     * the copy is null, 0 and an empty IP.
     */
    private void copyClientState(ConnectResult outState) {
        outState.socket = null;
        outState.connectCount = 0;
        outState.serverIp = "";

        state.lock.lock();
        if (state.socket != null) {
            outState.socket = state.socket;
            outState.connectCount = state.connectCount;
            outState.serverIp = state.serverIp;
        }
        state.lock.unlock();
    }

    /**
     * Runs openClientSocket on a separate thread and waits on connectLock for at most timeout ms;
     * 0 means no limit, as with Object.wait. Returns 0 only if the helper has already stored 0
     * when the wait ends. Returns 1 on a failed dial or a timeout, because callCode starts at 1,
     * and 2 if this thread is interrupted while waiting.
     */
    private int openClientSocketWithTimeout(final String serverIp, final int port, int timeout) {

        int rstCode = 1;
        // A one-element array lets the anonymous Runnable write its result back.
        final int[] callCode = {1};

        Logger.error(LOG_TAG, "createThreadToOpenClientSocket() enter. server_ip=" + serverIp);

        // A helper left over from an earlier call is interrupted before a new one starts.
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }

        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.error(LOG_TAG, "createThreadToOpenClientSocket() before call openClientSocket(),connect_count=" + 1);
                callCode[0] = openClientSocket(serverIp, port);
                Logger.error(LOG_TAG, "createThreadToOpenClientSocket() after call openClientSocket() callCode[0]=" + callCode[0] + ",connect_count=" + 1);
                synchronized (connectLock) {
                    connectLock.notifyAll();
                }
            }
        });

        connectThread.start();

        synchronized (connectLock) {
            try {
                connectLock.wait(timeout);
                rstCode = 0 == callCode[0] ? 0 : 1;
            } catch (InterruptedException e) {
                rstCode = 2;
                e.printStackTrace();
            }
        }

        // If the helper is still blocked in connect, the interrupt closes its channel, because
        // SocketChannel is interruptible, and the helper then records 2. A helper that has already
        // finished is unaffected.
        if (connectThread != null) {
            connectThread.interrupt();
            connectThread = null;
        }

        Logger.error(LOG_TAG, "createThreadToOpenClientSocket() exit. rstCode=" + rstCode);

        return rstCode;
    }

    /**
     * Closes any previous socket, then opens a blocking SocketChannel and connects while holding
     * state.lock, so callers of copyClientState and closeClientSocket wait until the dial ends.
     * Returns 0 with the socket stored in state, 1 if connect returns false, or 2 on any
     * exception, such as a refused, unresolved or interrupted dial.
     */
    private int openClientSocket(String serverIp, int port) {

        closeClientSocket();

        SocketChannel sc = null;
        boolean connectResult = false;

        InetSocketAddress endPoint = new InetSocketAddress(serverIp, port);
        int callCode = 0;

        Logger.logError("server_ip=" + serverIp + ",port=" + port);

        state.lock.lock();

        try {

            sc = SocketChannel.open();
            sc.socket().setReuseAddress(true);
            // TCP_NODELAY sends small command frames without Nagle batching. The traffic-class
            // call only sets the IP type-of-service byte.
            sc.socket().setTcpNoDelay(true);
            sc.socket().setTrafficClass(0x04);

            // Reset before the watchdog starts; otherwise a 1 left from the previous dial would
            // end its loop at its first check.
            connectDone = 0;
            ConnectTimeoutThread thdCheckConnectFinish = new ConnectTimeoutThread(sc);
            thdCheckConnectFinish.start();

            // In blocking mode, connect returns true once the link is up or else throws, so
            // failures normally arrive through the catch as code 2.
            connectResult = sc.connect(endPoint);

            connectDone = 1;

            if (connectResult) {
                state.socket = sc;
                state.serverIp = serverIp;
                ++state.connectCount;

                if (maxCycle < state.connectCount) {
                    state.connectCount = 1;
                }

                callCode = 0;
            } else {
                callCode = 1;
            }

        } catch (Exception e) {
            e.printStackTrace();
            callCode = 2;
            Logger.error(LOG_TAG, "openClientSocket() catch Exception. e=" + e.getMessage());
        } finally {
            state.lock.unlock();
        }

        return callCode;
    }

    /**
     * 连接
     */
    public int createTcpConnect(String strIp, int timeout) {

        int callCode, rstCode = 0;
        if (null == strIp || strIp.isEmpty() || strIp.equals("0.0.0.0")) {
            rstCode = 1;
            Logger.logError(LOG_TAG, "openClientSocket() failed, server_ip=" + strIp + ",rstCode=" + rstCode);
        } else {

            // Tears down the current link, if one is recorded, so that its sender and reader stop
            // before new ones start on a new socket.
            exit();

            SystemClock.sleep(80);

            // Any non-zero dial result, a timeout included, is reported as 2.
            callCode = openClientSocketWithTimeout(strIp, 7889, timeout);
            if (0 != callCode) {
                rstCode = 2;
                Logger.logError(LOG_TAG, "createTcpConnect() failed,server_ip=" + strIp + ",callCode=" + callCode + ",rstCode=" + rstCode);
            } else {
                ConnectResult connectResult = new ConnectResult();
                copyClientState(connectResult);
                // The dial succeeded, but the socket was gone from state by the time it was
                // copied, for example because closeClientSocket ran in between; this is reported
                // as 3.
                if (null == connectResult.socket) {
                    rstCode = 3;
                    Logger.logError(LOG_TAG, "createTcpConnect() failed,server_ip=" + strIp + ",callCode=" + callCode + ",rstCode=" + rstCode);
                } else {
                    // Both threads hold the same channel: the sender only writes to it and the
                    // reader only reads from it.
                    sendThread = new SendCmdThread(strIp, connectResult.socket);
                    sendThread.start();

                    snapshotServer = new ReadCmdThread(strIp, connectResult.socket);
                    snapshotServer.start();

                    // Recorded only after both threads have started; disconnect later compares its
                    // argument against connectedIp.
                    connectState = 1;
                    connectedIp = strIp;
                    Logger.logError(LOG_TAG, "createTcpConnect() server_ip=" + strIp + ",tag_connected=1");
                }
            }
        }
        return rstCode;
    }

    public void exit() {
        Logger.error(LOG_TAG, "exit() connected_ip=" + connectedIp);
        // Only logs when no link is recorded, because disconnect needs a non-empty connectedIp.
        disconnect(connectedIp);
    }

    public void disconnect(String ip) {
        // Acts only when ip equals the recorded connectedIp, so a stale IP cannot close a newer
        // link.
        if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(connectedIp)
                && connectedIp.equals(ip)) {
            // The socket is closed first so that the reader's blocked read fails and its loop
            // ends; the reader's exit() alone only changes a flag checked between frames.
            closeClientSocket();

            if (sendThread != null) {
                sendThread.exit();
                sendThread = null;
            }

            if (snapshotServer != null) {
                snapshotServer.exit();
                snapshotServer = null;
            }
            connectState = 0;
            connectedIp = null;
        } else {
            Logger.error(LOG_TAG, "exit() failed, ip=" + ip + ", connected_ip=" + connectedIp);
        }
    }

    /**
     * Only logs; no setup is done here.
     */
    public void init() {
        Logger.logError(LOG_TAG, "init() enter.");
    }

    /**
     * connect 超过约5秒仍未完成时调用 SocketChannel.finishConnect()
     */
    private class ConnectTimeoutThread extends Thread {

        private SocketChannel socketChannel;

        public ConnectTimeoutThread(SocketChannel sc) {
            socketChannel = sc;
        }

        public void checkConnectFinish() {
            if (socketChannel != null) {
                try {
                    // The result and any IOException are only logged; the dialing thread is not
                    // signalled.
                    boolean finishConnect = socketChannel.finishConnect();
                    Logger.error(LOG_TAG, "ConnectTimeoutThread call socketChannel.finishConnect(). bool_result=" + finishConnect);
                } catch (IOException e) {
                    e.printStackTrace();
                    Logger.error(LOG_TAG, "ConnectTimeoutThread call socketChannel.finishConnect() error. Exception=" + e.getMessage());
                }
            }
        }

        @Override
        public void run() {
            int i = 0;

            while (connectDone != 1) {
                SystemClock.sleep(1000);
                if (i > 4) {
                    checkConnectFinish();
                    Logger.error(LOG_TAG, "ConnectTimeoutThread call socketChannel.connect() timeout and call finishConnect()");
                    break;
                }
                i++;
            }
        }
    }

    /**
     * Reads header-then-payload frames until exit() clears flag, a read fails, or the stream ends,
     * and hands each payload to a handler chosen by its command code. flag is checked only between
     * frames, so a thread blocked in read stops only once the socket is closed.
     */
    class ReadCmdThread extends Thread {

        String m_Ip = "";
        SocketChannel m_client_socket = null;
        int flag = 1;

        ReadCmdThread(String Ip, SocketChannel clientSocket) {
            this.m_Ip = Ip;
            this.m_client_socket = clientSocket;
        }

        public void exit() {
            Logger.error(LOG_TAG, "ReadCmdThread() call exit(),ip=" + this.m_Ip);
            this.flag = 0;
        }

        @Override
        public void run() {

            int bRead_len = 0, tag_read_err = 0, pic_data_len = 0;
            int bRead = 12;

            ByteBuffer break_frame_tag_data = ByteBuffer.allocate(12);
            // Payload buffer: it starts at 1024 bytes and only ever grows, to the size of the
            // largest frame seen.
            ByteBuffer heart_beat_data = ByteBuffer.allocate(1024);

            Logger.error(LOG_TAG, "ReadCmdThread() enter loop,client_socket=" + this.m_client_socket + ",break_frame_tag_data=" + break_frame_tag_data);

            while (1 == this.flag) {

                break_frame_tag_data.clear();
                break_frame_tag_data.position(0);
                break_frame_tag_data.limit(12);

                bRead = 12;
                tag_read_err = 0;

                // A read may return fewer bytes than asked for, so this loops until all 12 header
                // bytes are in; end of stream or an IOException ends the whole thread.
                while (bRead > 0) {
                    try {
                        bRead_len = this.m_client_socket.read(break_frame_tag_data);
                        if (-1 != bRead_len) {
                            bRead -= bRead_len;
                        } else {
                            tag_read_err = 1;
                            Logger.error(LOG_TAG, "ReadCmdThread()_1 call m_client_socket.read(break_frame_tag_data),-1 == readBytes,ip=" + this.m_Ip);
                            break;
                        }
                    } catch (IOException e) {
                        tag_read_err = 1;
                        e.printStackTrace();
                        Logger.error(LOG_TAG, "ReadCmdThread()_1 call m_client_socket.read(break_frame_tag_data) failed,ip=" + this.m_Ip);
                        break;
                    }
                }

                if (1 == tag_read_err) {
                    Logger.error(LOG_TAG, "ReadCmdThread()_1 is error,break loop,1 == tag_read_err,ip=" + this.m_Ip);
                    break;
                }

                break_frame_tag_data.flip();
                byte[] sz_break_flag = break_frame_tag_data.array();

                pic_data_len = 0;
                // Preset to 1 so that any header without the marker, or with a bad length, is
                // skipped.
                tag_read_err = 1;

                // 帧头: 00 00 00 00 00 01 + 4字节小端长度
                if (0 == sz_break_flag[0] && 0 == sz_break_flag[1] && 0 == sz_break_flag[2] && 0 == sz_break_flag[3]
                        && 0 == sz_break_flag[4] && 1 == sz_break_flag[5]) {
                    // Example: bytes 6 to 9 of 10 27 00 00 give 0x2710, which is 10000 bytes;
                    // bytes 10 and 11 are not used.
                    pic_data_len =
                            (((int)(sz_break_flag[6]) & 0x000000FF) <<0) |
                            (((int)(sz_break_flag[7]) & 0x000000FF) <<8) |
                            (((int)(sz_break_flag[8]) & 0x000000FF) <<16) |
                            (((int)(sz_break_flag[9]) & 0x000000FF) <<24);
                    // Lengths from 1 to 2048000 are accepted; a larger value, or one made negative
                    // by the top bit of byte 9, is rejected.
                    if (0 < pic_data_len && pic_data_len <= 2048000) {
                        tag_read_err = 0;
                    } else {
                        Logger.error(LOG_TAG, "ReadCmdThread()_1 error,0 < pic_data_len = " + pic_data_len);
                    }
                }

                if (1 == tag_read_err) {
                    // The 12 bytes of a rejected header are dropped and the next 12 are read as a
                    // new header; the stream is not scanned byte by byte for the marker.
                    continue;
                }

                // Frames longer than the buffer (an app list, say) get a buffer of their own size.
                if (pic_data_len > heart_beat_data.capacity()) {
                    heart_beat_data = ByteBuffer.allocate(pic_data_len);
                }
                heart_beat_data.clear();
                heart_beat_data.position(0);
                heart_beat_data.limit(pic_data_len);

                tag_read_err = 0;
                bRead = pic_data_len;

                while (bRead > 0) {
                    try {
                        bRead_len = this.m_client_socket.read(heart_beat_data);
                        if (-1 != bRead_len) {
                            bRead -= bRead_len;
                        } else {
                            tag_read_err = 1;
                            Logger.error(LOG_TAG, "ReadCmdThread()_2-->call m_client_socket.read(heart_beat_data),-1 == readBytes,ip=" + this.m_Ip);
                            break;
                        }
                    } catch (IOException e) {
                        tag_read_err = 1;
                        Logger.error(LOG_TAG, "ReadCmdThread()_2-->call m_client_socket.read(heart_beat_data) caught IOException,ex_name=" + e.toString() + ",ex_Message=" + e.getMessage());
                        e.printStackTrace();
                        break;
                    }
                }

                if (1 == tag_read_err) {
                    Logger.error(LOG_TAG, "ReadCmdThread()_2 is error,break loop,1 == tag_read_err,ip=" + this.m_Ip);
                    break;
                }

                // The command code comes from the payload bytes starting at index 3, read through
                // ByteUtils.readUnsignedLE.
                int cmdCode = ByteUtils.readUnsignedLE(heart_beat_data.array(), 3, 2);
                // Frames are dropped when the application has no udpService. Handlers get the
                // buffer's backing array itself, which the next frame overwrites, and its capacity
                // may exceed pic_data_len; the file-transfer branch is passed no length.
                if (ClientApplication.getInstance().udpService != null) {
                    if (UdpService.CMD_SMALLBALL_SYNC == cmdCode) {
                        ClientApplication.getInstance().udpService.handleSmallBallSync(heart_beat_data.array(), pic_data_len,
                                this.m_Ip);
                    } else if (cmdCode >= 300 && cmdCode <= 309) {
                        // Codes 300 to 309 inclusive go to FileTransferManager.
                        FileTransferManager.getInstance().dispatchCommand(cmdCode, heart_beat_data.array(), this.m_Ip);
                    } else {
                        ClientApplication.getInstance().udpService.handleCmdData(heart_beat_data.array(), pic_data_len,
                                this.m_Ip);
                    }
                }
            }

            Logger.error(LOG_TAG, "ReadCmdThread() exit run,ip=" + this.m_Ip);
        }
    }

    /**
     * Takes commands from the shared cmdQueue and writes each one as a 12-byte header followed by
     * packLen payload bytes. It stops when it takes a stop marker, or when flag is 0 at the next
     * loop check.
     */
    class SendCmdThread extends Thread {

        String m_Ip = "";
        SocketChannel m_client_socket = null;
        int flag = 1;

        SendCmdThread(String Ip, SocketChannel clientSocket) {
            this.m_Ip = Ip;
            this.m_client_socket = clientSocket;
        }

        /**
         * Returns every queued command to PacketPool; commands still waiting are dropped unsent,
         * whoever queued them.
         */
        private void clearQueue() {

            Logger.logError(LOG_TAG, "SendCmdThread.clearQueue() enter,ip=" + this.m_Ip);

            while (cmdQueue.size() > 0) {
                CommandInfo item = cmdQueue.poll();
                if (item != null)
                    PacketPool.freeCmdInfo(item);
            }
        }

        /**
         * Queues a marker command with stopTag 1, which makes run leave its loop when taken; if
         * the pool gives no command or the queue is full, nothing is queued.
         */
        private void sendStopData() {

            CommandInfo cmd = PacketPool.allocateCmdInfo();

            Logger.logError(LOG_TAG, "SendCmdThread.sendStopData() enter,ip=" + this.m_Ip);

            if (null == cmd) {
                Logger.logError(LOG_TAG, "SendCmdThread.sendStopData() call allocateGeneralCmdInfoObj() failed,ip=" + this.m_Ip);
            } else {
                cmd.stopTag = 1;

                if (!cmdQueue.offer(cmd)) {
                    Logger.logError(LOG_TAG, "SendCmdThread.sendStopData() call generalTcpCmd_queue.offer() error");
                    PacketPool.freeCmdInfo(cmd);
                }
            }
        }

        private void stopThread() {

            Logger.logError(LOG_TAG, "SendCmdThread.stopThread() enter");

            // flag is cleared first, so whatever wakes the sender, the marker or an interrupt, it
            // ends instead of taking another command.
            this.flag = 0;
            sendStopData();
            // Gives the sender 50 ms to take the marker before the queue is emptied.
            SystemClock.sleep(50);
            clearQueue();
            // clearQueue may drop the stop marker before this thread has taken it; the interrupt
            // still ends its wait, so it cannot take the next connection's first command.
            if (Thread.currentThread() != this) {
                interrupt();
            }
        }

        public void exit() {
            Logger.logError(LOG_TAG, "SendCmdThread.exit() enter");
            stopThread();
        }

        @Override
        public void run() {

            // Header template: bytes 0 to 5 hold the same marker the reader checks, and bytes 10
            // and 11 stay zero.
            byte[] sz_cmd_data_head = {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
            ByteBuffer BasicSend_cmd_data_head = ByteBuffer.wrap(sz_cmd_data_head);
            ByteBuffer BasicSend_cmd_data = ByteBuffer.allocate(1024);

            Logger.error(LOG_TAG, "SendCmdThread() enter loop.");

            cmdReciver:
            while (1 == this.flag) {

                CommandInfo cmd = null;

                try {

                    // Blocks until a command is queued; because the queue is shared, whichever
                    // sender is running takes it.
                    cmd = cmdQueue.take();
                    if (null == cmd) {
                        continue;
                    }

                    if (1 == cmd.stopTag) {
                        Logger.logError(LOG_TAG, "SendThread.run() exit,for accept stop_tag,remote_ip=" + this.m_Ip);
                        PacketPool.freeCmdInfo(cmd);
                        break cmdReciver;
                    }

                    if (m_client_socket == null) {
                        Logger.logError(LOG_TAG, "SendThread.run() exit, client_socket == null,remote_ip=" + this.m_Ip);
                        PacketPool.freeCmdInfo(cmd);
                        cmd = null;
                        continue;
                    }

                } catch (InterruptedException e1) {
                    // An interrupt from stopThread lands here; flag is already 0 by then, so the
                    // loop condition ends the thread.
                    e1.printStackTrace();
                    continue;
                }

                // 帧头第6~9字节写入数据长度
                sz_cmd_data_head = BasicSend_cmd_data_head.array();
                // Only bytes 6 to 9 change per command; the array is the one wrapped by the header
                // buffer, so the write below sends the new length.
                System.arraycopy(ByteUtils.intToBytesLE(cmd.packLen), 0, sz_cmd_data_head, 6, 4);

                // position and limit are reset because the previous write left position at 12.
                BasicSend_cmd_data_head.position(0);
                BasicSend_cmd_data_head.limit(12);

                try {

                    m_client_socket.write(BasicSend_cmd_data_head);

                } catch (Exception e) {

                    e.printStackTrace();

                    Logger.logError(LOG_TAG, "SendCmdThread_1() write  cmd_data_head  ERROR,ip=" + this.m_Ip);

                    PacketPool.freeCmdInfo(cmd);
                    cmd = null;

                    // Only the link to the currently selected IP is redialled. connect runs on
                    // this thread, and its teardown calls exit() on this sender, which clears flag
                    // without interrupting itself. The continue below therefore ends this loop,
                    // and the new link gets its own sender.
                    if (this.m_Ip.equals(AppConfig.currentSelectedIp)) {
                        Logger.error(LOG_TAG, "SendCmdThread_1() call createTcpConnect() m_Ip=" + this.m_Ip);
                        connect(this.m_Ip);
                    }

                    continue;
                }

                // Requires packLen to be at most 1024 and at most the length of cmd.buffer;
                // otherwise arraycopy throws IndexOutOfBoundsException outside the try blocks and
                // the thread ends.
                System.arraycopy(cmd.buffer, 0, BasicSend_cmd_data.array(), 0, cmd.packLen);
                BasicSend_cmd_data.position(0);
                BasicSend_cmd_data.limit(cmd.packLen);

                try {

                    m_client_socket.write(BasicSend_cmd_data);

                } catch (Exception e) {

                    e.printStackTrace();

                    Logger.logError(LOG_TAG, "SendCmdThread_2() write  cmd_data  ERROR,ip=" + this.m_Ip);

                    // A failed payload write drops the command without a redial, and the loop goes
                    // on to the next command.
                    PacketPool.freeCmdInfo(cmd);
                    cmd = null;

                    continue;
                }


                PacketPool.freeCmdInfo(cmd);
                cmd = null;
            }

            Logger.error(LOG_TAG, "SendCmdThread() exit.");
        }
    }

    /**
     * Guarded by lock: openClientSocket, closeClientSocket and copyClientState each hold it while
     * reading or changing these fields.
     */
    private class ConnectionState {
        private SocketChannel socket = null;
        int connectCount = 0;
        String serverIp = "";
        private Lock lock = new ReentrantLock();
    }

    /**
     * Unlocked copy filled by copyClientState; its -1 default is always overwritten with 0 or the
     * live count.
     */
    private class ConnectResult {
        private SocketChannel socket = null;
        int connectCount = -1;
        String serverIp = "";
    }
}
