/*
 * Keeps one TCP link to a server on port 7890, sending queued commands and passing received frames
 * to the application's UDP service. connect tears down any previous link, opens the channel on a
 * helper thread bounded by a timeout and records it in socketState under its lock. It then starts
 * a SendCmdThread that drains the static sendQueue and a ReadCmdThread that reads frames. Both
 * directions use a 12-byte header whose bytes 6 to 9 carry the payload length. CommandInfo objects
 * come from PacketPool, and whoever holds one last returns it with freeCmdInfo.
 */
package com.torsavel.mobile.component.net;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.torsavel.mobile.bean.CommandInfo;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.common.PacketPool;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HeartbeatTcpClient {

    private static String TAG="heartbeat_tcp";

    /**
     * Static, so every instance and the static sendCmd share one queue of at most 128 commands;
     * commands queued while no SendCmdThread runs wait here for the next one.
     */
    private static BlockingQueue<CommandInfo> sendQueue = new ArrayBlockingQueue<>(128);

    /**
     * Set to 1 by a successful connect and to 0 by disconnect or by a failure in the current
     * threads; read through isConnected.
     */
    private static int connected= 0;

    private SendCmdThread sendThread;

    private ReadCmdThread readThread;

    /**
     * Takes commands from sendQueue one at a time and writes the header and then the payload to
     * its channel, until it takes the stop marker or running is cleared.
     */
    class SendCmdThread extends Thread {

        String remoteIp = "";

        SocketChannel socketChannel = null;

        SendCmdThread(String remoteIp, SocketChannel socketChannel) {
            this.remoteIp = remoteIp;
            this.socketChannel = socketChannel;
        }

        /**
         * The loop runs while this is 1; stopThread sets it to 0.
         */
        int running = 1;

        /**
         * Every command still queued, including ones added by sendCmd, is returned to the pool and
         * never sent.
         */
        private void clearQueue() {
            Logger.error(TAG,"SendCmdThread.clearQueue() enter,ip=" + remoteIp);
            while (sendQueue.size() > 0) {
                CommandInfo cmd = sendQueue.poll();
                if (null != cmd) {
                    PacketPool.freeCmdInfo(cmd);
                }
            }
        }

        /**
         * Queues a CommandInfo with stopTag 1, and run breaks its loop when it takes that entry.
         * If the pool is empty or the queue is full, no marker is queued, and only running and the
         * interrupt stop the thread.
         */
        private void sendStopData() {
            CommandInfo cmdInfo = PacketPool.allocateCmdInfo();
            Logger.error(TAG,"SendCmdThread.sendStopData() enter,ip=" + remoteIp);
            if (null == cmdInfo) {
                Logger.error(TAG,
                        "SendCmdThread.sendStopData() call allocateGeneralCmdInfoObj() failed,ip="
                                + remoteIp);
                return;
            }
            cmdInfo.stopTag = 1;
            boolean rst = sendQueue.offer(cmdInfo);
            if (!rst) {
                Logger.error(TAG,"SendCmdThread.sendStopData() call generalTcpCmd_queue.offer() error");
                PacketPool.freeCmdInfo(cmdInfo);
            }
        }

        private void stopThread() {
            Logger.error(TAG,"SendCmdThread.stopThread() enter");
            this.running = 0;
            sendStopData();
            // The short sleep gives run a chance to take the stop marker before clearQueue removes
            // whatever is left.
            SystemClock.sleep(50);
            clearQueue();
            // clearQueue may drop the stop marker before this thread has taken it; the interrupt
            // still ends its wait, so it cannot take the next connection's first command.
            interrupt();
        }

        public void exit2() {
            Logger.error(TAG,"SendCmdThread.exit() enter");
            stopThread();
        }

        public void run() {
            // The header buffer is reused for every command; only bytes 6 to 9 change from one
            // send to the next.
            ByteBuffer cmd_head_data = ByteBuffer.wrap(new byte[] { 0x00, 0x00, 0x00, 0x00,
                    0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 });
            // A 1024-byte staging buffer; packLen bytes of each command are copied into it before
            // writing.
            ByteBuffer cmd_data = ByteBuffer.allocate(1024);

            Logger.error(TAG,"SendCmdThread() enter loop.");

            while (1 == this.running) {

                CommandInfo cmdInfo = null;
                try {
                    cmdInfo = sendQueue.take();
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                    // An interrupt during take goes back to the loop test, which ends the loop
                    // once stopThread has cleared running.
                    continue;
                }
                if (null == cmdInfo) {
                    continue;
                }
                if (1 == cmdInfo.stopTag) {
                    Logger.error(TAG,"SendThread.run() exit,for accept stop_tag,remote_ip=" + remoteIp);
                    PacketPool.freeCmdInfo(cmdInfo);
                    break;
                }
                if (null == socketChannel) {
                    Logger.error(TAG,"SendThread.run() exit, client_socket == null,remote_ip=" + remoteIp);
                    PacketPool.freeCmdInfo(cmdInfo);
                    continue;
                }

                // 12-byte header: five zero bytes, 0x01, then the payload length (little endian)
                byte[] pack_len_byte = ByteUtils.intToBytesLE(cmdInfo.packLen);
                byte[] head_bytes = cmd_head_data.array();
                System.arraycopy(pack_len_byte, 0, head_bytes, 6, 4);
                // write advances the position, so position and limit are reset each time to send
                // exactly 12 bytes.
                cmd_head_data.position(0);
                cmd_head_data.limit(12);

                try {
                    socketChannel.write(cmd_head_data);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    Logger.error(TAG,"SendCmdThread_1() write  cmd_data_head  ERROR,ip=" + remoteIp);
                    PacketPool.freeCmdInfo(cmdInfo);
                    Logger.error(TAG,"SendCmdThread_1() to checkAndReconnectTcp()");
                    // Only the thread of the current connection clears connected, so a failed
                    // write from a replaced thread leaves a newer link's state alone. The loop
                    // then keeps taking commands instead of exiting.
                    if (sendThread == this) {
                        connected = 0;
                    }

                    continue;
                }

                byte[] buffer_data = cmd_data.array();
                System.arraycopy(cmdInfo.buffer, 0, buffer_data, 0, cmdInfo.packLen);
                cmd_data.position(0);
                cmd_data.limit(cmdInfo.packLen);
                // A failed payload write is only logged; the command is still freed below and
                // connected is unchanged.
                try {
                    socketChannel.write(cmd_data);
                } catch(Exception e5) {
                    e5.printStackTrace();
                    Logger.error(TAG,"SendCmdThread_2() write  cmd_data  ERROR,ip=" + remoteIp);
                }

                PacketPool.freeCmdInfo(cmdInfo);

            }
            Logger.error(TAG,"SendCmdThread() exit.");

        }

    }

    /**
     * Reads frames from its channel, each a 12-byte header followed by the payload it announces,
     * and passes each payload to udpService.onHeartbeatData.
     */
    class ReadCmdThread extends Thread {

        String remoteIp = "";

        SocketChannel socketChannel = null;

        ReadCmdThread(String remoteIp, SocketChannel socketChannel) {
            this.remoteIp = remoteIp;
            this.socketChannel = socketChannel;
        }

        int running = 1;

        /**
         * This only clears the flag. A read already blocked on the channel fails once disconnect
         * closes the channel, and that failure ends the loop through the error path.
         */
        public void exit3() {
            Logger.error(TAG,"ReadCmdThread() call exit(),ip=" + remoteIp);
            this.running = 0;
        }

        public void run() {

            ByteBuffer break_frame_tag_data = ByteBuffer.allocate(12);
            ByteBuffer heart_beat_data = ByteBuffer.allocate(1024);

            boolean error = false;
            boolean invalid = false;

            int pic_data_len = 0;

            Logger.error(TAG,"ReadCmdThread() enter loop,client_socket=" + socketChannel + ",break_frame_tag_data="+break_frame_tag_data);

            Buffer buffer;
            while (1 == running) {
                error = false;
                invalid = false;
                // clear already sets position 0 and limit 12. The loop below keeps reading until
                // all 12 header bytes have arrived, because one read may return fewer.
                break_frame_tag_data.clear();
                break_frame_tag_data.position(0);
                break_frame_tag_data.limit(12);
                int totalLen = 12;
                while (totalLen > 0) {
                    int readBytes = -1;
                    try {
                        readBytes = socketChannel.read(break_frame_tag_data);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.error(TAG,"ReadCmdThread()_1 call m_client_socket.read(break_frame_tag_data) failed,ip=" + remoteIp);
                        error = true;
                        break;
                    }
                    // A result of -1 means the peer closed the stream.
                    if (-1 == readBytes) {
                        Logger.error(TAG,"ReadCmdThread()_1 call m_client_socket.read(break_frame_tag_data),-1 == readBytes,ip=" + remoteIp);
                        error = true;
                        break;
                    }
                    totalLen -= readBytes;
                }
                if (error) {
                    Logger.error(TAG,"ReadCmdThread()_1 is error,break loop,1 == tag_read_err,ip=" + remoteIp);
                    break;
                }
                buffer = break_frame_tag_data;
                buffer.flip();
                byte[] cmdData = break_frame_tag_data.array();
                int data_index = 0;
                // Bytes 0 to 5 must be five zeros followed by 1; anything else marks the header
                // invalid.
                if (cmdData[data_index++] == 0x00 && cmdData[data_index++] == 0x00 && cmdData[data_index++] == 0x00 && cmdData[data_index++] == 0x00 && cmdData[data_index++] == 0x00 && 1 == cmdData[data_index++]) {
                    // int is 4 bytes.
                    pic_data_len = (cmdData[9]& 0xFF) << 24 | (cmdData[8]& 0xFF) << 16 | (cmdData[7]& 0xFF) << 8 | cmdData[6]& 0xFF;
                    // The length is rebuilt from bytes 6 to 9 with byte 6 lowest, so 0x10 0x00
                    // 0x00 0x00 gives 16. It must be at least 1 and fit the 1024-byte buffer,
                    // which makes 1024 the effective upper limit.
                    if (0 >= pic_data_len || pic_data_len > 2*1024*1000 || pic_data_len > heart_beat_data.capacity()) {
                        invalid = true;
                        Logger.error(TAG,"ReadCmdThread()_1 error,0 < pic_data_len = " + pic_data_len);
                    }
                } else {
                    invalid = true;
                }

                // An invalid header is dropped, and the next 12 bytes are read as a new header; no
                // bytes are skipped to find where the next frame starts.
                if (invalid) {
                    continue;
                }

                heart_beat_data.clear();
                heart_beat_data.position(0);

                // Limiting the buffer to pic_data_len keeps the reads from consuming bytes of the
                // next frame's header.
                heart_beat_data.limit(pic_data_len);
                totalLen = pic_data_len;
                while (totalLen > 0) {
                    int readBytes = -1;
                    try {
                        readBytes = socketChannel.read(heart_beat_data);
                    } catch(IOException e1) {
                        Logger.error(TAG,"ReadCmdThread()_2-->call m_client_socket.read(heart_beat_data) caught IOException,ex_name="+e1.toString()+",ex_Message=" + e1.getMessage());
                        e1.printStackTrace();
                        error = true;
                        break;
                    }
                    if (-1 == readBytes) {
                        Logger.error(TAG,"ReadCmdThread()_2-->call m_client_socket.read(heart_beat_data),-1 == readBytes,ip=" + remoteIp);
                        error = true;
                        break;
                    }
                    totalLen -= readBytes;
                }
                if (error) {
                    Logger.error(TAG,"ReadCmdThread()_2 is error,break loop,1 == tag_read_err,ip=" + remoteIp);
                    break;
                }

                // The listener receives the whole 1024-byte backing array. Only its first
                // pic_data_len bytes belong to this frame, and the next frame overwrites them.
                if (null != ClientApplication.getInstance().udpService) {
                    ClientApplication.getInstance().udpService.onHeartbeatData(heart_beat_data.array(),remoteIp);
                }

            }
            // A loop ended by clearing running leaves connected as it is; only a read error on the
            // current reader clears it.
            if (error && readThread == this) {
                connected = 0;
            }
            Logger.error(TAG,"ReadCmdThread() exit run,ip=" + remoteIp);
        }

    }

    /**
     * Holds the open channel, its server IP and a connection counter; openSocketChannel,
     * copyConnectionState and closeClientSocket2 touch it only while holding its lock.
     */
    SocketState socketState = new SocketState();


    /**
     * cycleCount wraps back to 1 once it passes this value.
     */
    int maxCycle=10000;

    private BlockingQueue<String> pendingIpQueue = new ArrayBlockingQueue<>(4);

    private String connectedIp=null;

    /**
     * The monitor the connect worker notifies when openSocketChannel returns, waking the waiting
     * openSocketInThread.
     */
    private Object waitLock=new Object();

    private Thread connectThread=null;

    /**
     * Set to 0 before the blocking connect and to 1 after it; ConnectTimeoutThread polls it.
     */
    private int connectDone=0;

    /**
     * Closing the channel also makes pending reads or writes on it fail, which is what ends
     * ReadCmdThread during disconnect.
     */
    private void closeClientSocket2() {
        Log.e(TAG, "closeClientSocket() enter called by who="+ Logger.getCallerLocation(2));

        socketState.lock.lock();

        if(null!=socketState.channel){
            try {
                socketState.channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        socketState.channel =null;
        socketState.connectedIp="";
        socketState.lock.unlock();

        Log.e(TAG, "closeClientSocket() exit.");
    }

    /**
     * Runs openSocketChannel on a new thread and waits up to waitMilSeconds. It returns 0 when the
     * worker had reported success by the end of the wait, 1 when the worker failed or had not
     * finished, and 2 when the waiting thread was interrupted.
     */
    private int openSocketInThread(final String ip, final int port, final int waitMilSeconds) {
        Logger.logError(TAG, "createThreadToOpenClientSocket() enter. server_ip=" + ip);
        // An array so the anonymous Runnable can write the result; it stays 1 until the worker
        // stores its code.
        final int[] callCode = {1};

        if (null != connectThread) {
            connectThread.interrupt();
            connectThread=null;
        }
        connectThread = new Thread(

                new Runnable() {
                    @Override
                    public void run() {

                        Logger.error(TAG,"createThreadToOpenClientSocket() before call openClientSocket()");
                        callCode[0] = openSocketChannel(ip, port);
                        Logger.error(TAG,"createThreadToOpenClientSocket() after call openClientSocket() callCode[0]=" + callCode[0]);
                        synchronized (waitLock){
                            waitLock.notifyAll();
                        }

                    }
                }
        );
        connectThread.start();

        int rstCode=1;
        synchronized (waitLock){
            try {
                // If the worker notifies before this wait begins, the notify is missed and the
                // wait runs the full timeout. callCode[0] is still checked afterwards, so a
                // connect that has finished by then still counts as success.
                waitLock.wait(waitMilSeconds);
                if (0 == callCode[0]) {
                    rstCode = 0;
                }
            } catch (InterruptedException e) {
                rstCode=2;
                e.printStackTrace();
            }
        }

        /* interrupt the connect thread */
        if(null!=connectThread){
            // The worker is interrupted and its reference dropped whether or not it has finished.
            connectThread.interrupt();
            connectThread=null;
        }

        Logger.error(TAG,"createThreadToOpenClientSocket() exit. rstCode=" + rstCode);
        return rstCode;
    }



    /**
     * A snapshot of socketState taken by copyConnectionState, so connect can use the channel after
     * the lock is released.
     */
    private class ConnectResult {

        private SocketChannel channel = null;
        int cycleCount = -1;
        String connectedIp = "";

    }

    private void copyConnectionState(ConnectResult result) {

        // Reset first, so when no channel is open the caller sees channel null and cycleCount 0.
        result.channel = null;
        result.cycleCount = 0;
        result.connectedIp = "";

        socketState.lock.lock();

        if (null != socketState.channel) {
            result.channel = socketState.channel;
            result.cycleCount = socketState.cycleCount;
            result.connectedIp = socketState.connectedIp;
        }

        socketState.lock.unlock();

    }

    private class SocketState {
        private SocketChannel channel = null;
        int cycleCount = 0;
        String connectedIp = "";
        private Lock lock = new ReentrantLock();
    }


    /**
     * A watchdog started for each connect attempt: it checks connectDone once a second and calls
     * finishConnect on the channel if the connect is still pending.
     */
    private class ConnectTimeoutThread extends Thread{

        private SocketChannel socketChannel;

        public ConnectTimeoutThread(SocketChannel socketChannel) {
            this.socketChannel = socketChannel;
        }

        public void finishConnect2() {
            if(null!=socketChannel){
                try {
                    socketChannel.finishConnect();
                    Logger.error(TAG,"ConnectTimeoutThread call socketChannel.finishConnect()");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            int repeat=0;
            while (connectDone != 1) {
                SystemClock.sleep(1000);
                // repeat reaches 5 after five sleeps, so this test passes on the sixth check,
                // about six seconds after the thread starts.
                if (repeat>4) {
                    finishConnect2();
                    Logger.error(TAG,"ConnectTimeoutThread call socketChannel.connect() timeout and call finishConnect()");
                    break;
                }
                repeat++;
            }

        }
    }

    /**
     * Returns 0 when connected, 1 when connect returned false and 2 on any exception. The lock is
     * held for the whole connect, so copyConnectionState and closeClientSocket2 wait until it
     * finishes.
     */
    private int openSocketChannel(String server_ip, int server_port) {
        int rstCode = 0;
        InetSocketAddress endPoint = new InetSocketAddress(server_ip, server_port);
        Logger.logError("server_ip=" + server_ip + ",port=" + server_port);

        socketState.lock.lock();

        try {

            SocketChannel channel = SocketChannel.open();
            channel.socket().setReuseAddress(true);
            channel.socket().setTcpNoDelay(true);
            channel.socket().setTrafficClass(0x04);
            connectDone = 0;
            (new ConnectTimeoutThread(channel)).start();
            // The channel is still in blocking mode as opened, so connect returns true or throws.
            boolean isSuccessful = channel.connect(endPoint);
            connectDone = 1;
            if (isSuccessful) {
                socketState.channel = channel;
                socketState.connectedIp = server_ip;

                // With maxCycle at 10000 the counter runs 1, 2 and so on up to 10000, and the next
                // success sets it back to 1.
                socketState.cycleCount += 1;
                if(maxCycle < socketState.cycleCount){
                    socketState.cycleCount = 1;
                }

            } else {
                rstCode = 1;
            }

        } catch (Exception e) {
            e.printStackTrace();
            rstCode = 2;
            Logger.logError("openClientSocket() failed, e="+e.toString());
        }finally {
            socketState.lock.unlock();
        }
        return rstCode;
    }

    /**
     * Ownership passes to the queue; when all 128 slots are taken, the command is returned to the
     * pool and dropped.
     */
    public static void sendCmd(CommandInfo cmdInfo) {
        boolean rst = sendQueue.offer(cmdInfo);
        if (!rst) {
            PacketPool.freeCmdInfo(cmdInfo);
        }
    }

    public static int isConnected(){
        return connected;
    }

    public int connect(String ip) {
        return connect(ip,AppConfig.connectTimeoutMs);
    }


    /**
     * Return codes are 0 for connected, 1 for a rejected IP, 2 when the channel could not be
     * opened within the timeout, and 3 when no channel was recorded after a reported success.
     */
    public int connect(String ip, int timeoutMilSeconds) {

        Logger.error(TAG,"openClientSocket() start -- who = " + Logger.getCallerLocation(2));

        if (null == ip || ip.isEmpty() || ip.equals("0.0.0.0")) {
            Logger.error(TAG,"openClientSocket() failed, server_ip=" + ip + ",rstCode=1");
            return 1;
        }

        // Any previous link is closed and its threads stopped first; the short sleep gives them
        // time to wind down before the new channel opens.
        disconnect();
        SystemClock.sleep(80);
        ConnectResult con_rst=new ConnectResult();

        int callCode = openSocketInThread(ip, 7890, timeoutMilSeconds);
        if (0 != callCode) {
            int rstCode=2;
            Logger.error(TAG,"createTcpConnect() failed,server_ip=" + ip + ",callCode=" + callCode + ",rstCode="+rstCode);
            return rstCode;
        }

        copyConnectionState(con_rst);
        if (null == con_rst.channel) {
            int rstCode=3;
            Logger.error(TAG,"createTcpConnect() failed,server_ip=" + ip + ",callCode=" + callCode+",rstCode="+rstCode);
            return rstCode;
        }


        // New threads start only when disconnect has cleared the old ones; both new threads share
        // the freshly opened channel.
        if(null==sendThread) {
            sendThread = new SendCmdThread(ip, con_rst.channel);
            sendThread.start();
        }
        if(null==readThread) {
            readThread = new ReadCmdThread(ip, con_rst.channel);
            readThread.start();
        }

        connected=1;
        this.connectedIp=ip;

        Logger.logError(TAG, "createTcpConnect() server_ip=" + ip+",tag_connected="+ connected);

        return 0;

    }

    public void disconnect() {
        Logger.error(TAG,"exit() connected_ip="+connectedIp);
        disconnect(connectedIp);
    }

    /**
     * Acts only when ip equals the currently connected IP; any other value, including null or
     * empty, is just logged.
     */
    public void disconnect(String ip) {

        Logger.error(TAG,"exit() enter, ip="+ip);

        if(!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(connectedIp) && connectedIp.equals(ip)){
            Logger.error(TAG,"exit() call closeClientSocket().");
            // The channel is closed before the threads are signalled, so a ReadCmdThread blocked
            // in read is woken by the close.
            closeClientSocket2();
            if (null != sendThread) {
                sendThread.exit2();
                sendThread = null;
            }
            if (null != readThread) {
                readThread.exit3();
                readThread = null;
            }
            connected=0;
            // Clearing connectedIp makes a second disconnect call do nothing but log.
            connectedIp=null;

            Logger.error(TAG,"exit() exit.");
        }else {
            Logger.error(TAG,"exit() failed, ip="+ip+", connected_ip="+connectedIp);
        }

    }

    public void init3() {
        Logger.error(TAG,"init() enter.");
    }


}
