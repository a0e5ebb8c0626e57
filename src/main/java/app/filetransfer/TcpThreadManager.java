/*
 * Connects to AppConfig.currentSelectedIp and runs a reader thread and a sender thread on that
 * connection, keyed by the IP. A timer calls FileCommandProc.removeTimedOut every second after a
 * 3-second delay. Both directions use frames made of a 12-byte header followed by a body whose
 * length sits in header bytes 6 to 9. The reader parses frames and hands each body to
 * FileCommandProc.dispatchCommand, while callers queue outgoing TransferSession tasks through
 * sendCmd and the sender writes them out in order. init must run before sendCmd can find a thread,
 * and exit cancels the timer, stops both threads and closes the channel.
 */
package app.filetransfer;

import android.os.SystemClock;
import android.util.Log;

import app.net.FileTransferManager;
import app.transfer.model.TransferSession;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one TCP link to AppConfig.currentSelectedIp on port 7891, with a read thread and a send thread per
 * remote IP. Both threads use the same channel.
 */
public class TcpThreadManager {
    private String tag = "DataTcpThreadMgr";
    /**
     * Maps remote IP to its thread pair. startCmdThreads fills it, releaseAllCmdThreads empties it
     * and sendCmd reads it.
     */
    private Map<String, CmdThreadPair> threadsByIp = new ConcurrentHashMap<>();
    /**
     * Null until a connect succeeds, and set to null again if a later connect attempt fails. init
     * reconnects only when this is null or not connected.
     */
    private SocketChannel tcpChannel = null;
    /**
     * Created as a daemon timer, so its thread does not keep the process alive.
     */
    private final Timer keepAliveTimer = new Timer("TCPKeepingService", true);

    /**
     * Connects with a timeout and returns the channel, or returns null after logging any
     * exception. The channel stays in the default blocking mode, so the reader's reads and the
     * sender's writes block until data moves.
     */
    private SocketChannel openClientSocket(String remoteHost, int remotePort, int timeoutMillis) {
        Logger.error(this.tag, "openClientSocket before connect : server_ip=" + remoteHost + ",port=" + remotePort);
        InetSocketAddress endpoint = new InetSocketAddress(remoteHost, remotePort);

        try {
            SocketChannel channel = SocketChannel.open();
            channel.socket().setReuseAddress(true);
            channel.socket().setTcpNoDelay(true);
            channel.socket().setTrafficClass(16);
            channel.socket().setSendBufferSize(32 * 1024);
            channel.socket().connect(endpoint, timeoutMillis);
            Logger.error(this.tag, "openClientSocket after connect : bCallResult=" + true);
            return channel;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Synchronized with releaseAllCmdThreads so that starting and releasing threads do not
     * interleave on the map. Both threads get the same channel, so closing it from either side
     * also ends the other thread's I/O.
     */
    private synchronized boolean startCmdThreads(String remoteIp, SocketChannel socket) {
        CmdThreadPair pair = new CmdThreadPair();
        Log.e(this.tag, this.tag + ", DataTcpThreadMgr.createCmdTcpThread() enter,m_ip=" + remoteIp);
        pair.readThread = new ReadCmdThread(remoteIp, socket);
        pair.readThread.start();
        pair.sendThread = new SendCmdThread(remoteIp, socket);
        pair.sendThread.start();
        this.threadsByIp.put(remoteIp, pair);
        return true;
    }

    public void init() {
        Log.i(this.tag, "DataTcpThreadMgr.init() enter.");

        // Everything below runs only when there is no connected channel, so a second init on a
        // live link does nothing.
        if (this.tcpChannel == null || !this.tcpChannel.isConnected()) {
            SocketChannel channel = this.openClientSocket(AppConfig.currentSelectedIp, 7891, 3000);
            this.tcpChannel = channel;

            // Threads start only when the connect succeeded, but the timer is scheduled either
            // way.
            if (channel != null) {
                this.startCmdThreads(AppConfig.currentSelectedIp, channel);
            }

            this.keepAliveTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Throwable is caught because an exception escaping a TimerTask would end the
                    // Timer thread and stop all later sweeps.
                    try {
                        FileCommandProc.removeTimedOut();
                    } catch (Throwable e) {
                        Log.e(TcpThreadManager.this.tag, "scanResponseTable exception", e);
                    }
                }
            }, 3000L, 1000L);
        }
    }

    /**
     * Stops every pair, then clears the map. The read thread's exit closes the shared channel,
     * which wakes any read blocked on it, while the send thread is stopped through its queue.
     */
    private synchronized void releaseAllCmdThreads() {
        Log.e(this.tag, this.tag + ", DataTcpThreadMgr.releaseAllCmdTcpThread() enter.");

        for (String ip : this.threadsByIp.keySet()) {
            CmdThreadPair pair = this.threadsByIp.get(ip);
            if (pair == null) {
                continue;
            }

            if (pair.readThread != null) {
                pair.readThread.exit();
                pair.readThread = null;
            }

            if (pair.sendThread != null) {
                pair.sendThread.exit();
                pair.sendThread = null;
            }
        }

        this.threadsByIp.clear();
    }

    /**
     * The timer is cancelled first so no sweep runs during shutdown. The channel is closed last,
     * after the threads, and closing an already closed channel returns at once.
     */
    public void exit() {
        Log.e(this.tag, "DataTcpThreadMgr.exit() enter.");
        this.keepAliveTimer.cancel();
        this.releaseAllCmdThreads();

        if (this.tcpChannel != null) {
            try {
                this.tcpChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.error(this.tag, "DataTcpThreadMgr.exit() closeClientSocket() ERROR: e = " + e.getMessage());
            }
        }
    }

    /**
     * Routes by sendTask.currentPlayIp and returns false when no send thread exists for that IP
     * or the put is interrupted.
     * The queue put blocks while 100 tasks are pending; this method takes no manager lock, so
     * exit() can still run meanwhile.
     */
    public boolean sendCmd(TransferSession sendTask) {
        boolean accepted = false;

        if (this.threadsByIp == null || sendTask == null) {
            return false;
        }

        // The target comes from the task, not from AppConfig.currentSelectedIp. A null IP, or an
        // IP without a pair, gives false.
        String targetIp = sendTask.currentPlayIp;
        CmdThreadPair pair = null;
        if (targetIp != null) {
            pair = this.threadsByIp.get(targetIp);
        }

        SendCmdThread sender = pair != null ? pair.sendThread : null;
        if (sender != null) {
            accepted = sender.enqueue(sendTask);
        }

        return accepted;
    }

    /**
     * Reads frames until the stream ends, a read fails, or exit clears running. running is checked
     * only once per frame, so exit also closes the socket: a blocked read then fails with an
     * IOException and the loop ends.
     */
    class ReadCmdThread extends Thread {
        String remoteIp = "";
        SocketChannel socket = null;
        int running = 1;

        ReadCmdThread(String remoteIp, SocketChannel socket) {
            this.remoteIp = remoteIp;
            this.socket = socket;
        }

        public void exit() {
            Log.e(TcpThreadManager.this.tag, "DataTcpThreadMgr.ReadCmdThread() call exit(),ip=" + this.remoteIp);
            this.running = 0;

            if (this.socket != null) {
                try {
                    this.socket.close();
                } catch (Exception e) {
                    Log.e(TcpThreadManager.this.tag, "DataTcpThreadMgr.exit() call m_client_socket.close() cause Exception,ip=" + this.remoteIp);
                }
            }
        }

        @Override
        public void run() {
            // Both buffers are allocated once and reused for every frame.
            ByteBuffer headerBuffer = ByteBuffer.allocate(12);
            // The capacity of 1048676 is above the largest body accepted below (1048600), so any
            // accepted body fits.
            ByteBuffer bodyBuffer = ByteBuffer.allocate(1048676);
            int bodyLength = 0;
            // The IP is marked active for the life of this loop and unmarked after it, however the
            // loop ends.
            FileTransferManager.getInstance().addActiveIp(this.remoteIp);
            Log.e(TcpThreadManager.this.tag,
                    "DataTcpThreadMgr.ReadCmdThread() enter loop,client_socket=" + this.socket
                            + ",break_frame_tag_data=" + headerBuffer);

            while (1 == this.running) {
                boolean readError = false;
                ((Buffer) headerBuffer).clear();
                ((Buffer) headerBuffer).position(0);
                ((Buffer) headerBuffer).limit(12);
                // A read may return fewer bytes than asked for, so this loops until all 12 header
                // bytes are in. A return of -1 means the peer closed the stream.
                int remaining = 12;

                while (true) {
                    if (remaining <= 0) {
                        break;
                    }

                    try {
                        int read = this.socket.read(headerBuffer);
                        if (read == -1) {
                            readError = true;
                            Log.e(TcpThreadManager.this.tag,
                                    "DataTcpThreadMgr.ReadCmdThread()_1 call m_client_socket.read(break_frame_tag_data),-1 == readBytes,ip="
                                            + this.remoteIp);
                            break;
                        }
                        remaining -= read;
                    } catch (IOException e) {
                        e.printStackTrace();
                        readError = true;
                        Log.e(TcpThreadManager.this.tag,
                                "DataTcpThreadMgr.ReadCmdThread()_1 call m_client_socket.read(break_frame_tag_data) failed,ip="
                                        + this.remoteIp);
                        break;
                    }
                }

                if (readError) {
                    Log.e(TcpThreadManager.this.tag, "DataTcpThreadMgr.ReadCmdThread()_1 is error,break loop,1 == tag_read_err,ip=" + this.remoteIp);
                    break;
                }

                ((Buffer) headerBuffer).flip();
                byte[] headerBytes = headerBuffer.array();
                // Header: bytes 0..5 are 00 00 00 00 00 01, bytes 6..9 the little-endian body length
                boolean headerError = true;
                if (headerBytes[0] == 0 && headerBytes[1] == 0 && headerBytes[2] == 0 && headerBytes[3] == 0
                        && headerBytes[4] == 0 && 1 == headerBytes[5]) {
                    // Bytes 6 to 9 are read lowest first, so 10 00 00 00 gives 16. Only lengths
                    // from 1 to 1048600 pass, and a length with the top bit set is negative and
                    // fails too. On a failed check no body is read and the loop goes back for the
                    // next 12 bytes.
                    bodyLength = (headerBytes[9] & 255) << 24 | (headerBytes[8] & 255) << 16
                            | (headerBytes[7] & 255) << 8 | headerBytes[6] & 255;
                    if (bodyLength > 0 && bodyLength <= 1048600) {
                        headerError = false;
                    } else {
                        Log.e(TcpThreadManager.this.tag,
                                "DataTcpThreadMgr.ReadCmdThread()_1 error,0 < pic_data_len = " + bodyLength);
                    }
                }

                if (!headerError) {
                    ((Buffer) bodyBuffer).clear();
                    ((Buffer) bodyBuffer).position(0);
                    ((Buffer) bodyBuffer).limit(bodyLength);
                    // The body buffer's limit was set to bodyLength, so reading stops at exactly
                    // that many bytes and the next frame's bytes stay in the socket.
                    remaining = bodyLength;

                    while (true) {
                        if (remaining <= 0) {
                            break;
                        }

                        try {
                            int read = this.socket.read(bodyBuffer);
                            if (read == -1) {
                                readError = true;
                                Log.e(TcpThreadManager.this.tag,
                                        "DataTcpThreadMgr.ReadCmdThread()_2-->call m_client_socket.read(heart_beat_data),-1 == readBytes,ip="
                                                + this.remoteIp);
                                break;
                            }
                            remaining -= read;
                        } catch (IOException e) {
                            Log.e(TcpThreadManager.this.tag,
                                    "DataTcpThreadMgr.ReadCmdThread()_2-->call m_client_socket.read(heart_beat_data) caught IOException"
                                            + ",ex_name=" + e.toString()
                                            + ",ex_Message=" + e.getMessage());
                            e.printStackTrace();
                            readError = true;
                            break;
                        }
                    }

                    if (readError) {
                        Log.e(TcpThreadManager.this.tag, "DataTcpThreadMgr.ReadCmdThread()_2 is error,break loop,1 == tag_read_err,ip=" + this.remoteIp);
                        break;
                    }

                    // Only the first bodyLength bytes of the array belong to this frame. The array
                    // is overwritten by the next frame, which is read only after this call
                    // returns.
                    FileCommandProc.dispatchCommand(bodyBuffer.array(), bodyLength, this.remoteIp, -1);
                }
            }

            // The shared channel is closed here too, so the sender's later writes fail and are
            // logged.
            FileTransferManager.getInstance().removeActiveIp(this.remoteIp);
            try {
                this.socket.close();
            } catch (Exception e) {
                Log.e(TcpThreadManager.this.tag, "DataTcpThreadMgr.ReadCmdThread() call m_client_socket.close() cause Exception,ip=" + this.remoteIp);
            }
            Log.e(TcpThreadManager.this.tag, "DataTcpThreadMgr.ReadCmdThread() exit run,ip=" + this.remoteIp);
        }
    }

    /**
     * Writes queued tasks as frames. The queue holds at most 100 tasks, and enqueue blocks when it
     * is full.
     */
    class SendCmdThread extends Thread {
        String remoteIp = "";
        SocketChannel socket = null;
        public BlockingQueue<TransferSession> cmdQueue = new ArrayBlockingQueue<>(100);
        int running = 1;

        SendCmdThread(String remoteIp, SocketChannel socket) {
            this.remoteIp = remoteIp;
            this.socket = socket;
        }

        /**
         * Discards every task still queued.
         */
        private void clearQueue() {
            Log.e(TcpThreadManager.this.tag, "DataTcpThreadMgr.SendCmdThread.clearQueue() enter,ip=" + this.remoteIp);

            while (this.cmdQueue.size() > 0) {
                TransferSession task = this.cmdQueue.poll();
            }
        }

        /**
         * The stop marker is a task with totalLength 1. offer does not block, so when the queue is
         * full the marker is dropped and only the running flag ends the loop, after the next task
         * is taken.
         */
        private void sendStopData() {
            TransferSession task = new TransferSession();
            Log.e(TcpThreadManager.this.tag, "DataTcpThreadMgr.SendCmdThread.sendStopData() enter,ip=" + this.remoteIp);
            task.totalLength = 1;

            if (!this.cmdQueue.offer(task)) {
                Log.e(TcpThreadManager.this.tag, TcpThreadManager.this.tag + ", DataTcpThreadMgr.SendCmdThread.sendStopData() call generalTcpCmd_queue.offer() error");
            }
        }

        /**
         * The order matters: clear the flag, queue the marker, then wait 50 ms so the thread can
         * take the marker before clearQueue would discard it along with the rest; without the
         * marker, a thread waiting in take would not wake.
         */
        private void stopThread() {
            Log.e(TcpThreadManager.this.tag, "DataTcpThreadMgr.SendCmdThread.stopThread() enter,ip=" + this.remoteIp);
            this.running = 0;
            this.sendStopData();
            SystemClock.sleep(50L);
            this.clearQueue();
        }

        public void exit() {
            Log.e(TcpThreadManager.this.tag, "DataTcpThreadMgr.SendCmdThread.exit() enter,ip=" + this.remoteIp);
            this.stopThread();
        }

        /**
         * put waits for space. On interruption the interrupt status is restored and false is
         * returned, so the task is not queued.
         */
        public boolean enqueue(TransferSession task) {
            try {
                this.cmdQueue.put(task);
                return true;
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return false;
            }
        }

        @Override
        public void run() {
            // Header template: bytes 0 to 5 are the fixed pattern ReadCmdThread checks, bytes 6 to
            // 9 are overwritten with each task's length, and bytes 10 and 11 stay 0.
            byte[] headerArray = new byte[]{0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
            ByteBuffer headerBuffer = ByteBuffer.wrap(headerArray);
            ByteBuffer bodyBuffer = ByteBuffer.allocate(1048676);
            Log.e(TcpThreadManager.this.tag, TcpThreadManager.this.tag + ", DataTcpThreadMgr.SendCmdThread() enter loop.");

            while (1 == this.running) {
                try {
                    TransferSession task = this.cmdQueue.take();
                    if (task == null) {
                        continue;
                    }

                    // Any task with totalLength 1 is taken as the stop marker and ends the thread
                    // without sending anything.
                    if (1 == task.totalLength) {
                        Log.e(TcpThreadManager.this.tag,
                                TcpThreadManager.this.tag
                                        + ", DataTcpThreadMgr.SendThread.run() exit,for accept stop_tag,remote_ip="
                                        + this.remoteIp);
                        break;
                    }

                    if (this.socket == null) {
                        Log.e(TcpThreadManager.this.tag,
                                TcpThreadManager.this.tag
                                        + ", DataTcpThreadMgr.SendThread.run() exit,for ocket == null || outputStream == null,remote_ip="
                                        + this.remoteIp);
                        continue;
                    }

                    // task.offset is the body length. The four bytes from
                    // intToBytesLE(task.offset) go into header bytes 6 to 9, which is where the
                    // reader takes the length from.
                    System.arraycopy(
                            ByteUtils.intToBytesLE(task.offset),
                            0,
                            headerBuffer.array(),
                            6,
                            4);
                    ((Buffer) headerBuffer).position(0);
                    ((Buffer) headerBuffer).limit(12);

                    // In blocking mode one write sends the whole buffer. If the header write fails
                    // the body is skipped, so the peer never sees a body without its header.
                    try {
                        this.socket.write(headerBuffer);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TcpThreadManager.this.tag,
                                "DataTcpThreadMgr.SendCmdThread_1() write  cmd_data_head  ERROR,ip="
                                        + this.remoteIp);
                        continue;
                    }

                    // Copies task.buffer[0, offset) into the send buffer, so offset must not
                    // exceed task.buffer's length or the buffer's 1048676 bytes. The reader
                    // accepts bodies of at most 1048600 bytes.
                    System.arraycopy(task.buffer, 0, bodyBuffer.array(), 0, task.offset);
                    ((Buffer) bodyBuffer).position(0);
                    ((Buffer) bodyBuffer).limit(task.offset);

                    try {
                        this.socket.write(bodyBuffer);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TcpThreadManager.this.tag,
                                "DataTcpThreadMgr.SendCmdThread_2() write  cmd_data  ERROR,ip="
                                        + this.remoteIp);
                    }
                } catch (InterruptedException e) {
                    // An interrupt while waiting is logged, and the loop goes on for as long as
                    // running is 1.
                    e.printStackTrace();
                }
            }

            Log.e(TcpThreadManager.this.tag,
                    TcpThreadManager.this.tag + ", CmdThreadMgr.SendCmdThread.SendCmdThread() exit.");
        }
    }

    /**
     * Holds the two threads started for one remote IP. releaseAllCmdThreads sets both fields to
     * null after stopping them.
     */
    public class CmdThreadPair {
        ReadCmdThread readThread = null;
        SendCmdThread sendThread = null;
    }
}
