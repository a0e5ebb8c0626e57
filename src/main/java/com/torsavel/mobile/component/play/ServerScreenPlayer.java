/*
 * Receives a server's screen over a TCP connection and shows it in one of two ways. H.264 frames
 * go to a hardware decoder that draws into a SurfaceView or TextureView. Still images are decoded
 * into an image view. Local touches and paint commands go back through the application's
 * udpService. The caller attaches a layout, chooses the data format, opens the socket with
 * openSocket2, and then calls startThreads; stopThreads ends the session. A read thread parses
 * framed packets from a locked snapshot of the connection and hands them either to picQueue for a
 * refresh thread or to the decoder's frame queue, while a timeout thread watches lastFrameTime.
 */
package com.torsavel.mobile.component.play;

import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.resource.IdRes;

import com.torsavel.mobile.base.MessageDispatcher;
import com.torsavel.mobile.bean.PacketBuffer;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.common.PacketPool;
import com.torsavel.mobile.component.mark.Paintview;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.component.photo.TouchRemoteImageView;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.HardVideoPlay;
import com.torsavel.mobile.utils.Logger;
import com.torsavel.mobile.utils.SpsParser;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Views are looked up by attachToLayout, and most methods that touch the display dereference the
 * fields it sets, so it has to run first.
 */
public class ServerScreenPlayer {
    // 播放显示相关
    private TouchRemoteImageView remoteImageView;
    private SurfaceView serverSurfaceView;
    private RelativeLayout rootLayout;
    private TextureView serverTextureView;
    private Paintview paintView;

    /**
     * Size of the current stream, 1920x1080 until the read thread sees a frame on which analyzeSps
     * returns 7. The fields are static, so every instance shares and overwrites the same values.
     */
    private static int videoWidth = 1920;
    private static int videoHeight = 1080;

    // 线程变量
    ReadScreenDataThread readDataThread;
    RefreshSurfaceThread refreshSurfaceThread;
    TimeoutCheckThread timeoutThread;
    StreamInfo streamInfo;

    // 解码器
    HardVideoPlay hardVideoPlay;
    String logTag = "ScreenPicThread";
    // 运行
    private int readRunning = 1;
    private int refreshRunning = 1;
    private int timeoutRunning = 1;

    // 帧队列
    BlockingQueue<PacketBuffer> picQueue = new ArrayBlockingQueue<PacketBuffer>(10);
    // 数据格式：1为H264，0为图片
    private int dataFormat = 1;

    // 最后接收帧的时间
    public long lastFrameTime = -1;

    // 显示尺寸
    private int displayWidth = 0;
    /**
     * displayWidth and displayHeight hold the size last applied to the views by
     * adjustSurfaceLayout. disconnect zeros them, so the first size of the next stream is always
     * applied.
     */
    private int displayHeight = 0;

    // Socket 状态
    private SocketState socketState = new SocketState();
    /**
     * Every read or write of socketState goes through socketLock. The read thread works on a copy,
     * so its blocking reads never hold the lock.
     */
    private Lock socketLock = new ReentrantLock();
    // 解码器写锁是否仍由本类持有
    private boolean surfaceLockHeld = false;

    // 触屏开关
    private boolean touchActive = false;
    // 上一次发送的Move时间
    private long lastTouchMoveTime = 0;

    /**
     * Values written to AppConfig.paintMode, which handleTouch reads to decide whether a touch is
     * drawn locally and which it also copies into each touch packet.
     */
    private final int modeOff = 0x00;
    private final int modeOn = 0x01;
    private final int defaultPenColor = 0xffff0000;
    private final int defaultPenWidth = 3;
    // 数据包
    private byte[] touchPacket = new byte[64 + 8];
    /**
     * Guards the shared 72-byte touchPacket. Byte 0 is 0x2, and bytes 1 to 60 hold six bytes per
     * pointer for up to ten pointers. Byte 61 is the finger count and byte 62 the paint mode.
     * Bytes 63 to 66 hold the raw action and bytes 67 to 70 the pen color, both little-endian, and
     * byte 71 the pen width.
     */
    private Lock touchLock = new ReentrantLock();
    /**
     * Pen settings carried by every touch packet and paint command. attachToLayout resets them to
     * the defaults and setPenColorAndWidth changes them.
     */
    private int penWidth = 3;
    private int penColor = 0xffff0000;
    /**
     * Pixel size of the area touches are measured in. Touch coordinates are scaled from it to the
     * receiver size, and the local pen width is scaled by 1920 divided by its width.
     * attachToLayout and adjustSurfaceLayout replace the 1280x720 start values.
     */
    private int screenWidth = 1280;
    private int screenHeight = 720;
    /**
     * Set by play mode 2, which hides the paint view and hands touches to the image view; modes 0
     * and 1 clear it and undo that switch.
     */
    private boolean paintSuspended = false;
    /**
     * Size of the current H.264 stream as read from the parser's head array. The read thread
     * creates it on the first frame for which analyzeSps returns 7. disconnect sets it to null, so
     * a new stream waits for such a frame again.
     */
    private class StreamInfo {
        String serverIp = null;

        int senderPort = 0;
        int segmentId = 0;
        int senderWidth = 0;
        int senderHeight = 0;
        int frameWidth = 0;
        int frameHeight = 0;
        int decoderWidth = 0;
        int decoderHeight = 0;

        Surface surface = null;

        long timestamp = 0;
        int frameSeq = 0;

        @Override
        public String toString() {
            return "{" +
                    "ip='" + serverIp + "'" +
                    ", senderWidth=" + senderWidth +
                    ", senderHeight=" + senderHeight +
                    ", frameWidth=" + frameWidth +
                    ", frameHeight=" + frameHeight +
                    ", decoderWidth=" + decoderWidth +
                    ", decoderHeight=" + decoderHeight +
                    "}";
        }
    }
    /**
     * Draws the touch locally when paint mode is on, then sends the event with up to ten pointers
     * scaled to the receiver's resolution to the selected IP. Example: with receiverWidth 1920 and
     * screenWidth 1280, a pointer at x 640 maps to rx 960, written as low byte 0xC0 and then high
     * byte 0x03.
     */
    private void handleTouch(MotionEvent event) {
        int action       = event.getAction();
        int actionMasked = event.getActionMasked();
        int fingerCount = event.getPointerCount();
        // touchActive stays true for every event except up and cancel, which turn it off.
        touchActive = true;
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            touchActive = false;
        }
        // A move within 10 ms of the last accepted move is dropped completely, neither drawn nor
        // sent, which keeps moves under 100 per second.
        if (action == MotionEvent.ACTION_MOVE) {
            if (SystemClock.uptimeMillis() - lastTouchMoveTime <= 10)
                return;
            lastTouchMoveTime = SystemClock.uptimeMillis();
        }
        // With paint mode 0 the local canvas is kept empty; otherwise the stroke is drawn locally
        // before the packet goes out, and any move marks touchMoved.
        if (AppConfig.paintMode == 0) {
            paintView.reset();
        } else {
            paintView.handleTouch(event.getX(), event.getY(), event.getAction());
            if(event.getAction()== MotionEvent.ACTION_MOVE){
                touchMoved =true;
            }
        }
        // The packet is filled in place and shared by every call, so building and sending it must
        // not interleave.
        touchLock.lock();
        touchPacket[0] = 0x2;
        touchPacket[61] = (byte) fingerCount;
        touchPacket[62] = (byte) AppConfig.paintMode;
        System.arraycopy(ByteUtils.intToBytesLE(action), 0, touchPacket, 63, 4);
        System.arraycopy(ByteUtils.intToBytesLE(penColor), 0, touchPacket, 67, 4);
        touchPacket[71] = (byte) penWidth;
        // Ten pointers at six bytes each end at byte 60, just before the finger count. Further
        // pointers are left out, although byte 61 still carries the full pointer count.
        for (int i = 0; i < fingerCount && i < 10; i++) {
            int index = i * 6;
            touchPacket[index + 1] = (byte)actionMasked;// pointer action
            touchPacket[index+ 2] = (byte)i;
            // Coordinates are truncated to whole pixels and clamped to 1 through size minus 1, so
            // the scaled value stays below the receiver width or height.
            float x = (int)event.getX(i);
            float y = (int)event.getY(i);
            if (x <= 0) x = 1;
            if (x >= screenWidth) {
                x = (screenWidth - 1);
            }
            if (y <= 0) y = 1;
            if (y >= screenHeight) {
                y = (screenHeight - 1);
            }
            // Each scaled coordinate is written as a 16-bit little-endian pair, low byte first.
            int rx = (int)((float) AppConfig.receiverWidth * x / (float)screenWidth);
            touchPacket[index + 3] = (byte)(rx & 0xff);//lo
            touchPacket[index + 4] = (byte)((rx >> 8) & 0xff);//hi
            int ry = (int) ((float)AppConfig.receiverHeight * y / (float)screenHeight);
            touchPacket[index + 5] = (byte)(ry & 0xff);//lo
            touchPacket[index + 6] = (byte)((ry >> 8) & 0xff);//hi
        }
        // The whole 72-byte buffer is sent each time, so bytes left over from earlier events with
        // more pointers are sent along with it.
        ClientApplication.getInstance().udpService.sendBufferCmd(AppConfig.currentSelectedIp, 0, touchPacket);
        touchLock.unlock();

    }


    private boolean touchMoved = false;
    /**
     * Returns true, so the paint view consumes every touch event itself.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            handleTouch(event);
            return true;
        }
    };


    /**
     * Sends a numbered paint command with the current pen width and color, and does nothing while
     * no IP is selected.
     */
    private void sendPaintCommand(int command) {
        String ip = AppConfig.currentSelectedIp;
        if (TextUtils.isEmpty(ip)) return;
        ClientApplication.getInstance().udpService.sendServerScreenRemoteCmd2(ip, command, penWidth, penColor);

    }


    /**
     * Runs through post on the UI thread, since the read thread calls it. It fits the video size
     * into the root layout. When the result differs from the last applied size, it resizes and
     * centers the surface, texture and paint views and makes that size the touch scaling area.
     */
    private void adjustSurfaceLayout() {
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                int[] displaySize = calculateDisplaySize(videoWidth, videoHeight, rootLayout.getWidth(), rootLayout.getHeight());
                if (displayWidth == displaySize[0] && displayHeight == displaySize[1]) {
                    return;
                }
                displayWidth = displaySize[0];
                displayHeight = displaySize[1];
                screenWidth = displayWidth;
                screenHeight = displayHeight;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayWidth, displayHeight);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);


                Logger.error(logTag, "adjustSurface : displayW=" + displayWidth + ", displayH=" + displayHeight);
                System.out.println(logTag + "adjustSurface : displayW=" + displayWidth + ", displayH=" + displayHeight);

                serverSurfaceView.setLayoutParams(params);
                serverTextureView.setLayoutParams(params);
                paintView.setLayoutParams(params);


            }
        });
    }

    /**
     * Returns the largest size with the video's aspect ratio that fits the view: a relatively
     * wider video fills the width, a taller one fills the height. Example: 1920x1080 (ratio 1.78)
     * in a 2000x1200 view (ratio 1.67) gives width 2000 and height 2000 / 1.78 = 1125.
     */
    private int[] calculateDisplaySize(int videoW, int videoH,
                                       int receiver_view_w,
                                       int receiver_view_h) {
        int[] tmpWH = new int[2];
        float sender_wh_ratio = videoW * 1.0f / videoH;
        float receiver_wh_ratio = receiver_view_w * 1.0f
                / receiver_view_h;

        Logger.error(logTag, "calculationImageViewWHSize+videoWidth=" + videoW + ", videoHeight=" + videoH
                + ",mSurfaceViewWidth=" + receiver_view_w + ",mSurfaceViewHeight=" + receiver_view_h
                + ", sender_wh_ratio=" + sender_wh_ratio
                + ", receiver_wh_ratio=" + receiver_wh_ratio);

        if (sender_wh_ratio > receiver_wh_ratio) {
            tmpWH[0] = receiver_view_w;
            tmpWH[1] = (int) (receiver_view_w / sender_wh_ratio);
        } else if (sender_wh_ratio < receiver_wh_ratio) {
            tmpWH[0] = (int) (receiver_view_h * sender_wh_ratio);
            tmpWH[1] = receiver_view_h;
        } else {
            tmpWH[0] = receiver_view_w;
            tmpWH[1] = receiver_view_h;
        }
        return tmpWH;
    }

    /**
     * Clears the drawing 20 ms later on the UI thread, and only when the paint view exists and is
     * currently shown.
     */
    public void scheduleClearPaint() {
        if (paintView != null && paintView.isShown()) {
            paintView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    paintView.reset();
                }
            }, 20);
        }
    }

    /**
     * 超时检测线程
     */
    class TimeoutCheckThread extends Thread {
        @Override
        public void run() {
            List<Message> sleep_waitting_msg_list = new ArrayList<>();
            Logger.error(logTag, logTag + "ScreenPicThread.CheckTimeOutThread() enter loop.");
            while (1 == timeoutRunning) {
                // No check runs while timeouts are disabled or no stream is active. lastFrameTime
                // is -1 before a connection succeeds and after disconnect.
                if (0 == AppConfig.timeoutEnabled || lastFrameTime < 0) {
                    SystemClock.sleep(1000);
                    continue;
                }
                long currentTime = System.currentTimeMillis();

                // After 10 seconds without a frame it dispatches message 4303, and it repeats the
                // message every second until a frame arrives or lastFrameTime is reset.
                if (currentTime - lastFrameTime >= 10000) {
                    Logger.error(logTag, "ScreenPicThread.CheckTimeOutThread() proc timeout , stop ServerScreenActivity !!");
                    Message msg3 = Message.obtain();
                    msg3.what = 4303;
                    msg3.arg1 = 0;
                    UdpService.dispatchMessage(msg3);
                }
                SystemClock.sleep(1000);
            }
            Logger.error(logTag, logTag + ", SendThreadMgr.CheckTimeOutThread() exit.");
        }
    }

    // 清空队列
    void drainPicQueue() {
        // Polls one entry ahead so that each polled PacketBuffer returns to the pool, including
        // the last one polled when the loop finds the queue empty.
        PacketBuffer pic = picQueue.poll();
        while (picQueue.size() > 0) {
            if(pic!=null)
                PacketPool.freePicDataInfo(pic);
            pic = picQueue.poll();
        }
        if(pic!=null)
            PacketPool.freePicDataInfo(pic);
    }

    /**
     * 断开链接，清空队列
     */
    public void disconnect(){
        // Resetting lastFrameTime first keeps the timeout thread from firing while the connection
        // is torn down.
        lastFrameTime = -1;
        socketLock.lock();
        // Closing the channel also ends a read the read thread may be blocked in. That thread then
        // reports the failure and drops its copy.
        if (socketState.channel != null) {
            try {
                socketState.channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        socketState.channel = null;
        socketState.serverIp = "";
        socketState.serverPort = 0;
        socketLock.unlock();
        // After the decoder exits and streamInfo is cleared, the next stream waits for a frame on
        // which analyzeSps returns 7 before frames reach the decoder.
        if (hardVideoPlay != null)
            hardVideoPlay.exit();
        streamInfo = null;
        displayWidth = 0;
        displayHeight = 0;
        return;
    }

    /**
     * Must run before openSocket2, setDataFormat and setPlayMode, which use the views found here.
     * It takes the decoder's write lock and keeps it until the chosen surface reports ready. It
     * then sets the touch area to the display size, and later to the measured layout size, with
     * width as the larger side.
     */
    public void attachToLayout(RelativeLayout rl) {
        this.rootLayout = rl;
        serverSurfaceView = (SurfaceView) rl.findViewById(IdRes.surface_server_screen);
        serverTextureView = (TextureView) rl.findViewById(IdRes.texture_server_screen);
        remoteImageView = (TouchRemoteImageView)rl.findViewById(IdRes.image_server_screen);
        paintView = (Paintview) rl.findViewById(IdRes.my_paint_view);
        paintView.setOnTouchListener(touchListener);
        penWidth = defaultPenWidth;
        penColor = defaultPenColor;
        // AppConfig.videoViewType 0 shows the SurfaceView and 1 shows the TextureView; the same
        // choice decides which surface the decoder is given.
        serverSurfaceView.setVisibility(AppConfig.videoViewType == 0 ? View.VISIBLE : View.GONE);
        serverTextureView.setVisibility(AppConfig.videoViewType == 1 ? View.VISIBLE : View.GONE);
        // 显示表面就绪后才释放解码器锁
        HardVideoPlay.codecLock.writeLock().lock();
        surfaceLockHeld = true;
        if(AppConfig.videoViewType == 0) {
            serverSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            serverSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    // Only the first surfaceCreated after attaching releases the lock; a later
                    // recreation of the surface finds the flag cleared and returns.
                    if (!surfaceLockHeld) {
                        return;
                    }
                    surfaceLockHeld = false;
                    HardVideoPlay.codecLock.writeLock().unlock();
                    Logger.error(logTag, "surfaceCreated --- MediaCodec_lock.writeLock().unlock() ");
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            });
        } else {
            serverTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    // Releases the write lock once the texture exists. openSocket2 and the read
                    // thread wrap its SurfaceTexture in a new Surface for the decoder.
                    HardVideoPlay.codecLock.writeLock().unlock();
                    Logger.error(logTag, "onSurfaceTextureAvailable --- MediaCodec_lock.writeLock().unlock() ");
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                    Logger.debug(logTag, "onSurfaceTextureSizeChanged---- width = " + width + ", height = " + height);
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    Logger.debug(logTag, "onSurfaceTextureDestroyed---- ");
                    return false;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                }
            });
        }

        // The display size is a first value, replaced by the measured layout size once the posted
        // runnable runs after layout. Both paths swap the values so width is the larger side.
        screenWidth = 1280;
        screenHeight = 720;
        WindowManager wm = (WindowManager) ClientApplication.getInstance().getApplicationContext().getSystemService("window");
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // The measured size is known only after layout, so it is read in a posted runnable; until
        // that runs, touches are scaled against the display size.
        rl.post(new Runnable() {
            @Override
            public void run() {
                screenWidth = rl.getMeasuredWidth();
                screenHeight = rl.getMeasuredHeight();
                Logger.error(logTag, "m_subview.post() screenWidth = " + screenWidth + " , screenHeight = " + screenHeight);
                if(screenWidth < screenHeight){
                    int tmp = screenHeight;
                    screenHeight = screenWidth;
                    screenWidth = tmp;
                    Logger.error(logTag, "m_subview.post() after switch : screenWidth = " + screenWidth + " , screenHeight = " + screenHeight);

                }
            }
        });

        if(screenWidth < screenHeight){
            int tmp = screenHeight;
            screenHeight = screenWidth;
            screenWidth = tmp;
        }
    }

    /**
     * Socket 状态
     */
    class SocketState {
        /**
         * A null channel means no connection, and copySocketState then leaves every copied field
         * at its reset value.
         */
        SocketChannel channel = null;
        String serverIp = "";
        int serverPort = 0;
        int segmentId = 0;
    }

    /**
     * Takes a snapshot under socketLock so the read thread can block on the channel without
     * holding the lock. The target's fields are reset first, so with no channel the caller sees
     * null, an empty IP and zeros.
     */
    void copySocketState(SocketState target) {

        target.channel = null;
        target.serverIp = "";
        target.serverPort = 0;
        target.segmentId = 0;
        socketLock.lock();
        if (socketState.channel != null) {
            target.channel = socketState.channel;
            target.serverIp = socketState.serverIp;
            target.serverPort = socketState.serverPort;
            target.segmentId = socketState.segmentId;
        }
        socketLock.unlock();
    }

    /**
     * Opens a blocking TCP connection. In H.264 mode it also opens a fresh decoder started at
     * 1920x1080 on the current surface, so setDataFormat must already have run. Returns 0 on
     * success, 1 if connect returns false and 2 on any exception. A nonzero result sends message
     * 4235 with seg_id; success stamps lastFrameTime so the timeout check starts counting.
     */
    public int openSocket2(String server_ip, int port, int seg_id) {
        int rstResult = 0;
        if (dataFormat == 1) {
            hardVideoPlay = new HardVideoPlay(port,"MirrorControl", 0);
            hardVideoPlay.init();
            if(AppConfig.videoViewType == 0)
            {
            hardVideoPlay.playMirror(serverSurfaceView.getHolder().getSurface(), 1920, 1080, 0, 0);
            }
            else
            {
                hardVideoPlay.playMirror(new Surface(serverTextureView.getSurfaceTexture()), 1920, 1080, 0, 0);
            }
        }
        // The lock is held through the blocking connect, so the read thread's next snapshot waits
        // until the new channel or the failure is settled. Any previous channel is closed first.
        socketLock.lock();
        if (socketState.channel != null) {
            try {
                socketState.channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        socketState.channel = null;

        InetSocketAddress serverAddress = new InetSocketAddress(server_ip, port);
        Logger.error(logTag, "server_ip=" + server_ip + ",port=" + port);
        try {
            SocketChannel accept_client_socket = SocketChannel.open();
            accept_client_socket.socket().setReuseAddress(true);
            accept_client_socket.socket().setTcpNoDelay(true);
            // Traffic class 0x10 is the low-delay type-of-service bit. The receive buffer size is
            // requested before connecting, at 64 KB.
            accept_client_socket.socket().setTrafficClass(0x10);
            accept_client_socket.configureBlocking(true);
            accept_client_socket.socket().setReceiveBufferSize(64*1024);
            boolean res = accept_client_socket.connect(serverAddress);

            if (res) {
                rstResult = 0;
                socketState.channel = accept_client_socket;
                socketState.serverIp = server_ip;
                socketState.serverPort = port;
                socketState.segmentId = seg_id;
                Logger.error(logTag, "openSocket call connect() success,rstResult=" + rstResult);

            } else {
                rstResult = 1;
                Logger.error(logTag, "openSocket call connect() failed,rstResult=" + rstResult);


            }
        } catch (Exception e) {
            rstResult = 2;
            e.printStackTrace();
            Logger.error(logTag, "openSocket call connect() cause Exception,rstResult=" + rstResult);
        }
        socketLock.unlock();
        if (0 != rstResult) {
            Message exitMsg = Message.obtain();
            exitMsg.what = 4235;
            exitMsg.arg1 = seg_id;
            MessageDispatcher.getInstance().sendMessage(exitMsg);
            Logger.error(logTag, "openSocket() failed," + "after send exit msg to screen activity,segId = " + seg_id);
        } else {
            lastFrameTime = System.currentTimeMillis();
        }

        return rstResult;
    }

    /**
     * Each call starts three new threads. The read thread idles, checking every 500 ms, until
     * openSocket2 has stored a channel.
     */
    public void startThreads() {
        Logger.error(logTag, logTag + ", startThread() enter...");
        readRunning = 1;
        refreshRunning = 1;
        timeoutRunning = 1;
        readDataThread = new ReadScreenDataThread();
        readDataThread.start();

        refreshSurfaceThread = new RefreshSurfaceThread();
        refreshSurfaceThread.start();

        timeoutThread = new TimeoutCheckThread();
        timeoutThread.start();

        Logger.error(logTag, logTag + ", startThread() exit...");
    }

    /**
     * Clearing the flags alone cannot stop threads blocked in I/O, so the order matters.
     * disconnect closes the channel to end the reader's blocking read. sendExitMessage queues a
     * sentinel to wake the refresh thread from take. The drain then returns leftover frames to the
     * pool.
     */
    public void stopThreads() {
        Logger.error(logTag, logTag + ", stopThread() enter...");

        readRunning = 0;
        refreshRunning = 0;
        timeoutRunning = 0;

        disconnect();
        sendExitMessage();
        drainPicQueue();

        Logger.error(logTag, logTag + ", stopThread() exit...");
    }

    // 发送退出消息
    void sendExitMessage() {
        // A buffer with length 1 is the sentinel the refresh thread exits on. The 200 ms sleep
        // gives that thread time to take it before stopThreads drains the queue, which would
        // otherwise free the sentinel too.
        PacketBuffer pic = PacketPool.allocatePicDataInfo();
        if (pic == null) {
            Logger.error(logTag, "sendExitMsgToPicQ call ObjectManager.allocatePicDataInfoObj() is null.");
            return;
        }
        pic.length = 1;
        picQueue.offer(pic);
        SystemClock.sleep(200);
    }

    /**
     * Any value other than 1 selects image mode (0). The matching view is shown on the UI thread.
     * openSocket2 reads dataFormat to decide whether to create a decoder, so this call must come
     * before it.
     */
    public void setDataFormat(int data_format) {
        Logger.error(logTag, "setData_format dataFormat = " + data_format);
        if (data_format == 1)
            dataFormat = 1;
        else
            dataFormat = 0;
        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                if(dataFormat == 1) {
                    remoteImageView.setVisibility(View.GONE);
                    serverSurfaceView.setVisibility(AppConfig.videoViewType == 0 ? View.VISIBLE : View.GONE);
                    serverTextureView.setVisibility(AppConfig.videoViewType == 1 ? View.VISIBLE : View.GONE);
                } else {
                    remoteImageView.setVisibility(View.VISIBLE);
                    serverSurfaceView.setVisibility(View.GONE);
                    serverTextureView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Stores the pen settings, scales the local pen width by 1920 / screenWidth and sends command
     * 6. Example: width 3 on a 1280-pixel-wide area draws at 3 × 1920 / 1280 = 4.5. Nothing
     * changes while no paint view is attached.
     */
    public void setPenColorAndWidth(int width, int color) {
        if (paintView != null) {
            penColor = color;
            penWidth = width;
            paintView.setPenColor(color);
            paintView.setPenWidth(width * 1920.0f / (float) screenWidth);
            sendPaintCommand(6);
        }
    }

    /**
     * Switches paint behavior and sends a matching command. -1 shows a cleared canvas with touch
     * input detached (command 5), 0 turns painting off (3), and 1 turns it on with the current pen
     * (4). 2 hides the canvas and gives touches to the image view (3). 3 and 6 clear the canvas,
     * with 3 also sending 5, and 4 and 5 send commands 1 and 2. Any other value only reattaches
     * the touch listener.
     */
    public void setPlayMode(int playMode) {
        Logger.error(logTag, "setServerScreenPlayMode() mode = " + playMode);
        if (playMode == -1)
        {
            paintView.reset();
            paintView.setVisibility(View.VISIBLE);
            paintView.setOnTouchListener(null);
            sendPaintCommand(5);
            return;
        }
        else
            paintView.setOnTouchListener(touchListener);
        if (playMode == 0) {
            AppConfig.paintMode = modeOff;
            // Coming back from mode 2, the canvas is shown again and the image view is reset and
            // stops handling touches.
            if(paintSuspended) {
                paintSuspended = false;
                if(paintView!=null) {
                    paintView.reset();
                    paintView.setVisibility(View.VISIBLE);
                }
                if(remoteImageView!=null){
                    remoteImageView.resetView();
                    remoteImageView.disableTouchControl();
                }
            }
            if(paintView!=null) {
                paintView.reset();
                paintView.setVisibility(View.VISIBLE);
            }
            sendPaintCommand(3);
        } else if (playMode == 1) {
            // The same restore from mode 2 as in mode 0, done before painting is turned on.
            if (paintSuspended) {
                paintSuspended = false;
                if (paintView != null) {
                    paintView.reset();
                    paintView.setVisibility(View.VISIBLE);
                }
                if(remoteImageView!=null){
                    remoteImageView.resetView();
                    remoteImageView.disableTouchControl();
                }
            }
            AppConfig.paintMode = modeOn;
            if(paintView!=null) {
                paintView.setVisibility(View.VISIBLE);
                paintView.setPenColor(penColor);
                // The pen width uses the same 1920 / screenWidth scaling as setPenColorAndWidth.
                paintView.setPenWidth(penWidth * 1920.0f / (float) screenWidth);
            }
            sendPaintCommand(4);
        } else if (playMode == 2) {
            AppConfig.paintMode = modeOff;;
            paintSuspended = true;
            if(paintView!=null) {
                paintView.reset();
                paintView.setVisibility(View.GONE);
                sendPaintCommand(3);
            }
            if(remoteImageView!=null) {
                remoteImageView.enableTouchControl();
            }
        } else if (playMode == 3 || playMode == 6) {
            if (paintView != null) {
                paintView.reset();
            }
            if(playMode == 3){
                sendPaintCommand(5);
            }
        } else if (playMode == 4) {
            sendPaintCommand(1);

        }else if (playMode == 5) {
            sendPaintCommand(2);
        }

        // touchMoved ends false after modes 0, 2 and 3, true after mode 1, and keeps its value for
        // every other mode.
        if (playMode == 0
                || playMode == 2
                || playMode == 3) {
            touchMoved = false;
        } else if (playMode == 1) {
            touchMoved = true;
        }
    }

    /**
     * 刷新界面线程 -- 获取解析后的一帧图像数据，刷新surface
     */
    class RefreshSurfaceThread extends Thread {
        @Override
        public void run() {
            super.run();
            Logger.error(logTag, "RefreshSurfaceThread() enter run.");
            // Shows only the newest image. Each frame taken from the ten-slot picQueue goes back
            // to the pool, and a frame is skipped whenever another is already queued behind it.
            while (1 == refreshRunning) {
                PacketBuffer pic = null;
                try {
                    pic = picQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // An interrupted take leaves pic null, so the loop goes back and checks
                // refreshRunning.
                if (pic == null) continue;
                // A length of 1 marks the sentinel queued by sendExitMessage.
                if (1 == pic.length) {
                    PacketPool.freePicDataInfo(pic);
                    Logger.error(logTag, logTag + ", RefreshSurfaceThread() accept exit_tag msg...");
                    break;
                }
                if (picQueue.size() > 0) {
                    PacketPool.freePicDataInfo(pic);
                    continue;
                }
                // While AppConfig.timeoutEnabled is 0, image frames are freed without being shown.
                if (0 == AppConfig.timeoutEnabled) {
                    PacketPool.freePicDataInfo(pic);
                    continue;
                }
                // Decodes the first markPos bytes, the frame size the read thread recorded, into
                // AppConfig.screenshot. A frame that does not decode gives null and is only freed.
                AppConfig.screenshot = BitmapFactory.decodeByteArray(pic.buffer.array(), 0,
                        pic.markPos);
                if (AppConfig.screenshot != null) {
                    // Without an image view, message 4234 is sent instead. Otherwise the bitmap,
                    // its size and the receiver's size are applied on the view's UI thread.
                    if (remoteImageView == null) {
                        MessageDispatcher.getInstance().sendEmptyMessage(4234);
                    }  else {
                        try {
                            remoteImageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    remoteImageView.setImageBitmap(AppConfig.screenshot);
                                    remoteImageView.setImageSize(AppConfig.screenshot.getWidth(), AppConfig.screenshot.getHeight());
                                    remoteImageView.setRemoteScreenSize(AppConfig.receiverWidth, AppConfig.receiverHeight);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                PacketPool.freePicDataInfo(pic);

            }
            Logger.error(logTag, "RefreshSurfaceThread() exit.");
        }
    }

    /**
     * A channel that failed a read is closed and cleared if it is still the current one, so the
     * read thread waits for the next openSocket2 instead of failing on it again at once.
     */
    void dropChannel(SocketChannel channel) {
        socketLock.lock();
        // Comparing identity keeps a channel installed by a newer openSocket2 from being cleared
        // by a failure on an older one.
        if (socketState.channel == channel) {
            socketState.channel = null;
        }
        socketLock.unlock();
        try {
            channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 丢弃超长帧的数据
    void skipBytes(SocketChannel channel, int count) {
        // Reads and discards count bytes in chunks of at most 64 KB, stopping early at end of
        // stream or on an IOException; a count of zero or less reads nothing. Example: 3,000,000
        // bytes take 45 full chunks (2,949,120 bytes) and then 50,880, when each read fills its
        // chunk.
        ByteBuffer skip = ByteBuffer.allocate(64 * 1024);
        try {
            while (count > 0) {
                skip.clear();
                skip.limit(Math.min(count, skip.capacity()));
                int readBytes = channel.read(skip);
                if (readBytes < 0) {
                    return;
                }
                count -= readBytes;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取数据线程
     */
    class ReadScreenDataThread extends Thread {

        @Override
        public void run() {
            boolean tag_read_err = false;
            int frame_size = 0;
            // This flag stays false when a frame is dropped or not handed off, so the same pooled
            // buffer is reused for the next frame instead of taking another.
            boolean bNeedAlocktNewObj = true;
            PacketBuffer pic = null;
            // Output arrays for SpsParser; the code reads head[0] and head[1] as frame width and
            // height.
            int[] head = new int[2];
            int[] crop = new int[4];
            int[] sps = new int[5];
            ByteBuffer h264Buf = ByteBuffer.allocate(8);
            ByteBuffer header = ByteBuffer.allocate(14);
            SocketState socketChannelDataInfo = new SocketState();
            Logger.error(logTag, "ReadScreenDataThread-->enter run.");
            while (1 == readRunning) {
                // Reads run on a snapshot, without socketLock. With no channel the thread retries
                // every 500 ms.
                copySocketState(socketChannelDataInfo);
                if (socketChannelDataInfo.channel == null) {
                    SystemClock.sleep(500);
                    continue;
                }

                // Each frame starts with a 14-byte header. A channel read may return fewer bytes
                // than asked, so each read loop runs until its buffer is full.
                int length = 14;

                tag_read_err = false;

                header.clear();
                header.position(0);
                header.limit(14);

                long begin_time_stamp = System.currentTimeMillis();

                while (length > 0) {
                    int readBytes = 0;
                    try {
                        readBytes = socketChannelDataInfo.channel.read(header);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Logger.error(logTag, "ReadScreenDataThread-->call socketChannelDataInfo.cur_client_socket.read(break_frame_tag_data) failed");

                        tag_read_err = true;
                        break;
                    }
                    if (-1 == readBytes) {
                        Logger.error(logTag, "ReadScreenDataThread-->call socketChannelDataInfo.cur_client_socket.read(break_frame_tag_data),-1 == readBytes");

                        tag_read_err = true;
                        break;
                    }

                    length -= readBytes;

                }
                // On a read failure the segment's exit message 4235 is sent and the channel is
                // dropped, so the next pass waits for a new connection; the other two reads are
                // handled the same way.
                if (tag_read_err) {

                    Message exitMsg = Message.obtain();
                    exitMsg.what = 4235;
                    exitMsg.arg1 = socketChannelDataInfo.segmentId;
                    MessageDispatcher.getInstance().sendMessage(exitMsg);
                    dropChannel(socketChannelDataInfo.channel);
                    Logger.error(logTag, "ReadScreenDataThread()" + " failed_1,socket read error,1 == tag_read_err,after send exit msg to screen activity,segId = " + socketChannelDataInfo.segmentId);
                    continue;
                }

                header.flip();
                byte[] breaks = header.array();
                // 帧头：5个0字节加1，随后4字节小端帧长
                if (breaks[0] != 0 || breaks[1] != 0 || breaks[2] != 0 || breaks[3] != 0 || breaks[4] != 0 ||
                        1 != breaks[5]) {
                    // A header without the marker is discarded whole, and the next 14 bytes are
                    // read as a new header.
                    continue;
                } else {
                    // Bytes 6 to 9 hold the little-endian frame length; bytes 10 to 13 are read
                    // but not used. Example: bytes 00 10 00 00 give 0x1000 = 4096.
                    frame_size = (breaks[9] & 0xFF) << 24 | ((breaks[8] & 0xFF) << 16) | (breaks[7] & 0xFF) << 8 | (breaks[6] & 0xFF);
                    // Lengths must be between 1 and 2,048,000 bytes. A longer frame is read past
                    // and dropped, so the next header is read where it starts.
                    if (frame_size <= 0 || frame_size > 2048 * 1000) {
                        // A length of zero or below makes skipBytes return at once, so only
                        // oversized lengths consume stream bytes here.
                        skipBytes(socketChannelDataInfo.channel, frame_size);
                        continue;
                    }

                }

                if(dataFormat == 1)// 剔除H264数据包的头部
                {
                    // In H.264 mode, eight more bytes follow the header. They are read and
                    // discarded, and frame_size drops by 8 to the payload that remains.
                    h264Buf.clear();
                    h264Buf.position(0);
                    h264Buf.limit(8);
                    length = 8;
                    while (length > 0) {
                        int readBytes = 0;

                        try {

                            readBytes = socketChannelDataInfo.channel.read(h264Buf);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Logger.error(logTag, "ReadScreenDataThread-->call socketChannelDataInfo.cur_client_socket.read(break_frame_tag_data) failed");
                            tag_read_err = true;
                            break;
                        }

                        if (-1 == readBytes) {
                            Logger.error(logTag, "ReadScreenDataThread-->call socketChannelDataInfo.cur_client_socket.read(break_frame_tag_data),-1 == readBytes");
                            tag_read_err = true;
                            break;
                        }

                        length -= readBytes;


                    }
                    if (tag_read_err) {
                        Message exitMsg = Message.obtain();
                        exitMsg.what = 4235;
                        exitMsg.arg1 = socketChannelDataInfo.segmentId;
                        MessageDispatcher.getInstance().sendMessage(exitMsg);
                        dropChannel(socketChannelDataInfo.channel);
                        Logger.error(logTag, "ReadScreenDataThread()" + " failed_1,socket read error,1 == tag_read_err,after send exit msg to screen activity,segId = " + socketChannelDataInfo.segmentId);
                        continue;
                    }
                    frame_size = frame_size - 8;
                }

                // A fresh buffer is taken only after the previous one was handed off; when the
                // pool has none, this pass ends there.
                if (bNeedAlocktNewObj) {
                    pic = PacketPool.allocatePicDataInfo();
                    if (pic == null) {
                        Logger.error(logTag, "ReadScreenDataThread-->ObjectManager.allocatePicDataInfoObj is null" );
                        continue;
                    }
                    pic.buffer.clear();
                    bNeedAlocktNewObj = false;

                }
                // The limit makes the read loop fill exactly frame_size bytes.
                pic.buffer.clear();
                pic.buffer.position(0);
                pic.buffer.limit(frame_size);

                length = frame_size;

                tag_read_err = false;

                long begin_time_stamp2 = System.currentTimeMillis();


                while (length > 0) {
                    int readBytes = 0;
                    try {
                        readBytes = socketChannelDataInfo.channel.read(pic.buffer);
                    } catch (IOException e) {
                        Logger.error(logTag, "ReadScreenDataThread（）-->call socketChannelDataInfo.cur_client_socket.read(mPicDataInfo.picData) caught IOException,ex_name=" + e.toString() + ",ex_Message=" + e.getMessage());

                        e.printStackTrace();

                        tag_read_err = true;
                        break;
                    }

                    if (-1 == readBytes) {

                        Logger.error(logTag, "ReadScreenDataThread-->call socketChannelDataInfo.cur_client_socket.read(mPicDataInfo.picData.data),-1 == readBytes");

                        tag_read_err = true;
                        break;
                    }

                    length -= readBytes;


                }
                if (tag_read_err) {
                    Message exitMsg = Message.obtain();
                    exitMsg.what = 4235;
                    exitMsg.arg1 = socketChannelDataInfo.segmentId;
                    MessageDispatcher.getInstance().sendMessage(exitMsg);
                    dropChannel(socketChannelDataInfo.channel);
                    Logger.error(logTag, "ReadScreenDataThread()" + " failed_2,socket read error,1 == tag_read_err,after send exit msg to screen activity,segId = " + socketChannelDataInfo.segmentId);
                    continue;
                }
                // Every complete frame refreshes lastFrameTime, the value the timeout thread
                // measures silence from.
                lastFrameTime = System.currentTimeMillis();

                pic.writePos = 0;
                // markPos records the payload size for the refresh thread's decode, and flip
                // exposes bytes 0 to frame_size for reading.
                pic.markPos = frame_size;
                pic.state = 1;
                pic.type =  1;
                pic.text.append(socketChannelDataInfo.serverIp);
                pic.buffer.flip();

                pic.timestamp = System.currentTimeMillis();
                // Image frames go to picQueue, whose put blocks while all 10 slots are full. Once
                // queued, the buffer belongs to the refresh thread, so the next pass takes a new
                // one. On interrupt the buffer is kept for reuse.
                if (dataFormat == 0) {
                    try {
                        picQueue.put(pic);
                        bNeedAlocktNewObj = true;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Logger.error(logTag, "ReadScreenDataThread-->call decode_h264_data_msg_queue.put(mPicDataInfo) failed.");
                        pic.buffer.clear();
                        bNeedAlocktNewObj = false;
                        continue;
                    }
                } else if (dataFormat == 1) {
                    // When analyzeSps returns 7, the frame is checked for a size change. A new
                    // size updates streamInfo and the shared video size, lays out the views again,
                    // and restarts the decoder on the current surface before the frame is queued.
                    if (SpsParser.analyzeSps(pic.buffer.array(), head, crop, sps) == 7) {
                        if(streamInfo == null){
                            streamInfo = new StreamInfo();
                            streamInfo.frameWidth = 0;
                            streamInfo.frameHeight = 0;
                        }
                        if(head[0] != streamInfo.frameWidth || head[1] != streamInfo.frameHeight){
                            Logger.logFormatted(logTag, "DecodeH264DataThread frame before changed: " + streamInfo.toString());
                            streamInfo.frameWidth = head[0];
                            streamInfo.frameHeight = head[1];
                            streamInfo.decoderWidth = head[0];
                            streamInfo.decoderHeight = head[1];
                            Logger.logFormatted(logTag, "DecodeH264DataThread frame after changed: " + streamInfo.toString());
                            videoWidth = head[0];
                            videoHeight = head[1];
                            adjustSurfaceLayout();
                            int ret;



                            {
                                if(AppConfig.videoViewType == 0)
                                {
                                    ret = hardVideoPlay.playMirror(serverSurfaceView.getHolder().getSurface(), videoWidth, videoHeight, 0, 0);
                                }
                                else
                                {
                                    ret = hardVideoPlay.playMirror(new Surface(serverTextureView.getSurfaceTexture()), videoWidth, videoHeight, 0, 0);
                                }
                            }
                            // If the decoder cannot start at the new size, the frame is dropped
                            // and its buffer reused.
                            if(ret !=0){
                                Logger.error(logTag, "hardVideoPlay.procPlayMirrorCmd ERROR ,code = " + ret);
                                pic.buffer.clear();
                                bNeedAlocktNewObj = false;
                                continue;
                            }

                            try {
                                // After put, the decoder's queue owns the buffer, so a fresh one
                                // is taken for the next frame.
                                hardVideoPlay.frameQueue.put(pic);
                                bNeedAlocktNewObj = true;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Logger.error(logTag, "ReadScreenDataThread-->call decode_h264_data_msg_queue.put(mPicDataInfo) failed.");
                                pic.buffer.clear();
                                bNeedAlocktNewObj = false;
                                continue;
                            }
                        }else {

                            try {
                                hardVideoPlay.frameQueue.put(pic);
                                bNeedAlocktNewObj = true;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Logger.error(logTag, "ReadScreenDataThread-->call decode_h264_data_msg_queue.put(mPicDataInfo) failed.");
                                pic.buffer.clear();
                                bNeedAlocktNewObj = false;
                                continue;
                            }
                        }
                    } else {
                        // Other frames are dropped until a size has been seen on this connection,
                        // because streamInfo stays null until then.
                        if (streamInfo == null) {
                            pic.buffer.clear();
                            bNeedAlocktNewObj = false;
                            continue;
                        }
                        try {
                            hardVideoPlay.frameQueue.put(pic);
                            bNeedAlocktNewObj = true;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Logger.error(logTag, "ReadScreenDataThread-->call decode_h264_data_msg_queue.put(mPicDataInfo) failed.");
                            pic.buffer.clear();
                            bNeedAlocktNewObj = false;
                            continue;
                        }
                    }
                }
            }

            Logger.error(logTag, "ReadScreenDataThread-->exit run.");

        }
    }


}
