/*
 * Decodes an H.264 ("video/avc") stream with the platform MediaCodec and renders it straight to a
 * Surface. init() starts a DecodeThread that takes PacketBuffer frames from frameQueue, copies
 * each into a codec input buffer, renders the output buffers that are ready, and returns the frame
 * to PacketPool. playMirror() goes through procPlay2 to install the surface and (re)start the
 * codec for the sender's size. exit() ends the thread, empties the queue and releases the codec.
 * The static codecLock guards codec replacement: feeding input holds the read lock, while start,
 * stop and surface swaps take the write lock.
 */
package com.torsavel.mobile.utils;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodec.CodecException;
import android.media.MediaCodec.CryptoException;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.torsavel.mobile.bean.PacketBuffer;
import com.torsavel.mobile.common.AppConfig;
import com.torsavel.mobile.common.PacketPool;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class HardVideoPlay extends ScreenPicWorker {

    private MediaFormat format;
    private MediaCodec decoder;
    /**
     * The decoder moves between stoped and started: startDecoder2 refuses to run unless it is
     * stoped, and stopCodec acts only when it is started.
     */
    private EnumMediaCodecStatus decoderStatus = EnumMediaCodecStatus.stoped;
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private DecodeThread decodeThread;
    /**
     * Counts codec starts made with rotateVersion 0. It begins at -1 so the first start makes it
     * 0, and startDecoder2 wraps it back to 0 once it passes 10000.
     */
    private int frameCounter = -1;
    /**
     * Loop flag for DecodeThread: 1 keeps it taking frames and release() sets 0. The thread only
     * sees the change after its current take() returns or is interrupted.
     */
    private int running2 = 1;
    static int defaultFlag = MediaCodec.BUFFER_FLAG_KEY_FRAME;
    static int pollTimeoutMs = 1000;
    /**
     * Bounded hand-off of at most 16 frames to the decode thread. Each frame taken is returned to
     * PacketPool by that thread, and frames still queued at exit go back through
     * recycleQueuedFrames.
     */
    public BlockingQueue<PacketBuffer> frameQueue = new ArrayBlockingQueue<PacketBuffer>(16);
    /**
     * Being static, this single lock is shared by every HardVideoPlay instance, so a start or stop
     * in one instance also waits for feeding in another.
     */
    public static ReentrantReadWriteLock codecLock = new ReentrantReadWriteLock();

    public static enum EnumMediaCodecStatus {
        stoped,
        stoping,
        started,
        starting
    }

    public HardVideoPlay(int screenOrientation, String tag, int flags) {
        super(screenOrientation, tag, flags,0);
        Logger.error(tag, tag + ", VideoPlay()");
    }

    /**
     * Returns 0 when the codec started and 2 when startDecoder2 refused or failed; on failure the
     * running flag and timestamp are left untouched. The surface is stored before the restart
     * because startDecoder2 configures the codec against this.surface and rejects a null or
     * invalid one.
     */
    private int procPlay2(Surface surface, int senderWidth, int senderHeight, int screenOrientation) {
        int rstCode = 0;
        boolean isSuccess = false;

        Logger.error(threadName, "====procPlay():before MediaCodec_lock.writeLock.lock()====");
        // Swapping the surface under the write lock keeps it from changing while another thread is
        // inside startDecoder2 or a locked stop.
        codecLock.writeLock().lock();
        Logger.error(threadName, "====procPlay():after MediaCodec_lock.writeLock.lock()====");

        this.surface = surface;

        Logger.error(threadName, "====procPlay():before MediaCodec_lock.writeLock.unlock()====");
        codecLock.writeLock().unlock();
        Logger.error(threadName, "====procPlay():after MediaCodec_lock.writeLock.unlock()====");

        serverAddress = AppConfig.currentSelectedIp;

        // A running codec is stopped with val 1 so the surface just stored survives; val 0 would
        // null it and make the start below fail its surface check.
        if (decoderStatus != EnumMediaCodecStatus.stoped) {
            stopDecoder3(1);
        }

        isSuccess = startDecoder2(senderWidth, senderHeight, 0);
        if (!isSuccess)//start mediacodec failed
        {
            Logger.error(threadName, "procPlay() call startDecoder() failed, rstCode=" + 2);
            rstCode = 2;
            return rstCode;
        }

        Logger.error(threadName, "procPlay() before call setIsFirstInvalidate()");

        // Only reached after a successful start: the worker is marked running and the current
        // uptime in milliseconds is handed to setTimestamp.
        setRunning(true);

        Logger.error(threadName, "procPlay() before call setPre_data_time()");
        long currentTime = SystemClock.uptimeMillis();
        Logger.error(threadName, "procPlay() after call setPre_data_time(),m_pre_data_time = " + currentTime);
        setTimestamp(currentTime);

        Logger.error(threadName, "procPlay() exit");

        return rstCode;
    }

    class DecodeThread extends Thread {

        private long lastTimestamp = 0;

        public void run() {

            PacketBuffer frame = null;

            // take() blocks while the queue is empty. release() interrupts it, the catch
            // continues, and the loop test then sees running2 == 0 and ends the thread.
            while (1 == running2) {
                try {
                    frame = frameQueue.take();
                    if (frame == null) {
                        continue;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }

                // a frame marked 1 ends the decode loop
                if (1 == frame.length) {
                    // The marker frame is freed before the break so it also goes back to the pool.
                    PacketPool.freePicDataInfo(frame);
                    break;
                }

                // With decoding turned off in AppConfig, frames are still taken and returned to
                // the pool, so the queue keeps draining.
                if (AppConfig.decodeEnabled == 0) {
                    PacketPool.freePicDataInfo(frame);
                    continue;
                }

                // Feeding and rendering run back to back on this thread: the frame is queued to
                // the codec first, then ready output is rendered. The frame's buffer is given back
                // only afterwards, because setFrameToDecode copies from it.
                setFrameToDecode(frame);
                renderFrame();
                PacketPool.freePicDataInfo(frame);
            }
        }
    }

    /**
     * Renders every output buffer the codec has ready. Each dequeue waits up to 10000 microseconds
     * (10 ms), and a negative index (such as try-again-later or a format or buffers change) or any
     * exception ends the drain. Returns 0 when nothing was released and 1 once a buffer has been
     * released. For example, two ready buffers give two renders, then a third dequeue that times
     * out, and a return of 1.
     */
    private int renderFrame() {

        int rstCode = 0;
        int index = -1;
        BufferInfo bufferInfo = new BufferInfo();

        try {
            index = decoder.dequeueOutputBuffer(bufferInfo, 10000);
        } catch (IllegalStateException e) {
            // CodecException exists only from API 21, so the instanceof check sits behind the SDK
            // test to keep older devices from touching that class.
            if (Build.VERSION.SDK_INT >= 21) {
                if (e instanceof CodecException) {
                    CodecException ce = (CodecException) e;
                    Logger.error("HardVideoPlay", "renderFrameToScreen() 1313 call mDecoder.dequeueOutputBuffer() caurht MediaCodec.CodecException,ex.name=" + ce.toString() + ",ex_Message=" + ce.getMessage());
                    ce.printStackTrace();
                } else {
                    Logger.error("HardVideoPlay", "renderFrameToScreen() 1414 call mDecoder.dequeueOutputBuffer() caurht IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                Logger.error("HardVideoPlay", "renderFrameToScreen() sdk < 21 1515 call mDecoder.dequeueOutputBuffer() caurht IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
                e.printStackTrace();
            }
            // Any failure becomes index -1, so the drain loop below is skipped instead of the
            // exception reaching the decode thread.
            index = -1;
        } catch (Exception e) {
            Log.d("HardVideoPlay", "renderFrameToScreen() 1616 call mDecoder.dequeueOutputBuffer caught Exception,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
            e.printStackTrace();
            index = -1;
        }

        while (index >= 0) {

            try {
                // The true flag sends this buffer's frame to the configured surface; releasing
                // also hands the buffer back to the codec for reuse.
                decoder.releaseOutputBuffer(index, true);
            } catch (IllegalStateException e) {
                if (Build.VERSION.SDK_INT >= 21) {
                    if (e instanceof CodecException) {
                        CodecException ce = (CodecException) e;
                        Logger.error("HardVideoPlay", "renderFrameToScreen() 1717 call mDecoder.releaseOutputBuffer() caught MediaCodec.CodecException,ex.name=" + e.toString() + ",ex_Message=" + ce.getMessage());
                        ce.printStackTrace();
                    } else {
                        Logger.error("HardVideoPlay", "renderFrameToScreen() 1818 call mDecoder.releaseOutputBuffer() caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    Logger.error("HardVideoPlay", "renderFrameToScreen() 1919 call mDecoder.releaseOutputBuffer() caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
                    e.printStackTrace();
                }
                break;
            } catch (Exception e) {
                Logger.error("HardVideoPlay", "renderFrameToScreen() 2020 call mDecoder.releaseOutputBuffer() caught Exception,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
                e.printStackTrace();
                break;
            }

            try {
                index = decoder.dequeueOutputBuffer(bufferInfo, 10000);
                rstCode = 1;
            } catch (IllegalStateException e) {
                if (Build.VERSION.SDK_INT >= 21) {
                    if (e instanceof CodecException) {
                        CodecException ce = (CodecException) e;
                        Logger.error("HardVideoPlay", "renderFrameToScreen() 2121 call mDecoder.dequeueOutputBuffer() caught MediaCodec.CodecException,ex.name=" + ce.toString() + ",ex_Message=" + ce.getMessage());
                        ce.printStackTrace();
                    } else {
                        Logger.error("HardVideoPlay", "renderFrameToScreen() 2323 call mDecoder.dequeueOutputBuffer() caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    Logger.error("HardVideoPlay", "renderFrameToScreen() 2424 call mDecoder.dequeueOutputBuffer() caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
                    e.printStackTrace();
                }
                Logger.error("HardVideoPlay", "renderFrameToScreen() 2525 call mDecoder.dequeueOutputBuffer() caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
                e.printStackTrace();
                rstCode = 1;
                break;
            } catch (Exception e) {
                Logger.error("HardVideoPlay", "renderFrameToScreen() 2626 call mDecoder.dequeueOutputBuffer() caught Exception,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
                e.printStackTrace();
                rstCode = 1;
                break;
            }
        }

        return rstCode;
    }

    /**
     * Copies one frame into a codec input buffer under the read lock, so a stop that obtains the
     * write lock waits for the copy to finish. dequeueInputBuffer(-1) waits with no timeout until
     * an input buffer frees up. The copy takes markPos bytes starting at writePos of the backing
     * array: writePos 4 and markPos 1000 copy array bytes 4..1003 and queue 1000 bytes at offset
     * 0, with time 0 and no flags. On any error the frame is logged and dropped.
     */
    private void setFrameToDecode(PacketBuffer frame) {
        int index = 0;
        codecLock.readLock().lock();
        try {
            index = this.decoder.dequeueInputBuffer(-1);
        } catch (IllegalStateException e) {

            if (Build.VERSION.SDK_INT >= 21) {
                if (e instanceof CodecException) {
                    CodecException ce = (CodecException) e;
                    Logger.error(threadName, "setFrameToDeode() 1111 call mDecoder.dequeueInputBuffer(-1) caught MediaCodec.CodecException,ex.name=" + ce.toString() + ",ex_Message=" + ce.getMessage() + "; inIndex=-1");
                    ce.printStackTrace();
                } else {
                    Log.d(threadName, "setFrameToDeode() 2222 call mDecoder.dequeueInputBuffer(-1) caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage() + "; inIndex=-1");
                    e.printStackTrace();
                }
            } else {
                Log.d(threadName, "setFrameToDeode() sdk < 21 1111 call mDecoder.dequeueInputBuffer(-1) caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage() + "; inIndex=-1");
                e.printStackTrace();
            }
            index = -1;
        } catch (Exception e) {
            Log.d(threadName, "setFrameToDeode() 3333 call mDecoder.dequeueInputBuffer(-1) caught Exception,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage() + "; inIndex=-1");
            e.printStackTrace();
            index = -1;
        }
        if (index >= 0) {
            try {
                ByteBuffer inputBuffer;
                // getInputBuffer(int) exists only from API 21; older devices index into the array
                // from getInputBuffers().
                if (Build.VERSION.SDK_INT < 21) {
                    inputBuffer = decoder.getInputBuffers()[index];
                } else
                    inputBuffer = decoder.getInputBuffer(index);
                ((Buffer) inputBuffer).clear();
                // The clear() just before resets position to 0 and limit to capacity, so this put
                // writes from the buffer's start. A markPos larger than the buffer's capacity
                // throws BufferOverflowException, and writePos + markPos past the array's end
                // throws IndexOutOfBoundsException.
                inputBuffer.put(frame.buffer.array(), frame.writePos, frame.markPos);
                this.decoder.queueInputBuffer(index, 0, frame.markPos, 0, 0);
            } catch (IllegalStateException e) {
                if (Build.VERSION.SDK_INT >= 21) {
                    if (e instanceof CodecException) {
                        CodecException ce = (CodecException) e;
                        Log.d(threadName, "setFrameToDeode() 4444 caught MediaCodec.CodecException,ex.name=" + ce.toString() + ",ex_Message=" + ce.getMessage());
                        ce.printStackTrace();
                    } else {
                        Log.d(threadName, "setFrameToDeode() 5555 caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    Log.d(threadName, "setFrameToDeode() 6666 caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
                    e.printStackTrace();
                }
            } catch (BufferOverflowException e) {
                Logger.error(threadName, "setFrameToDeode() 7777 caught BufferOverflowException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
                e.printStackTrace();
            } catch (IndexOutOfBoundsException e) {
                Logger.error(threadName, "setFrameToDeode() 8888 caught IndexOutOfBoundsException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
                e.printStackTrace();
            } catch (ReadOnlyBufferException e) {
                Logger.error(threadName, "setFrameToDeode() 9999 caught ReadOnlyBufferException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
                e.printStackTrace();
            } catch (CryptoException e) {
                Logger.error(threadName, "setFrameToDeode() 1010 caurht MediaCodec.CryptoException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
                e.printStackTrace();
            } catch (Exception e) {
                Logger.error(threadName, "setFrameToDeode() 1212 caurht Exception,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
                e.printStackTrace();
            }
        }
        // Reached after both success and failure, since each catch above swallows its exception.
        codecLock.readLock().unlock();
    }

    /**
     * Preconditions are non-zero width and height, status stoped, and a valid surface. Each early
     * exit releases the write lock itself. An existing codec instance is reused, and a new one is
     * created only after stopCodec or a failed start nulled it. Returns true only after start()
     * succeeds; on any exception the status stays stoped and the codec is released.
     */
    private boolean startDecoder2(int width, int height, int rotateVersion) {

        boolean isSuccess = true;

        codecLock.writeLock().lock();

        Logger.error(threadName, "====startDecoder():after MediaCodec_lock.writeLock.lock()====");

        if (width == 0 || height == 0) {
            Logger.error(threadName, "startDecoder() failed, width=" + width + ",height=" + height);
            isSuccess = false;

            Logger.error(threadName, "====startDecoder():before MediaCodec_lock.writeLock.unlock()====1");
            codecLock.writeLock().unlock();
            Logger.error(threadName, "====startDecoder():after MediaCodec_lock.writeLock.unlock()====1");
            return isSuccess;
        }

        if (this.decoderStatus != EnumMediaCodecStatus.stoped) {
            Logger.error(threadName, "====startDecoder():before MediaCodec_lock.writeLock.unlock()====2");
            isSuccess = false;
            codecLock.writeLock().unlock();
            Logger.error(threadName, "====startDecoder():before MediaCodec_lock.writeLock.unlock()====2");
            return isSuccess;
        }

        if (surface == null || !surface.isValid()) {
            Logger.error(threadName, "startDecoder() error -->(mSurface == null || !mSurface.isValid()), mSurface = " + surface);
            isSuccess = false;

            Logger.error(threadName, "====startDecoder():before MediaCodec_lock.writeLock.unlock()====3");
            codecLock.writeLock().unlock();
            Logger.error(threadName, "====startDecoder():after MediaCodec_lock.writeLock.unlock()====3");
            return isSuccess;
        }

        // The try begins after the three checks, so the finally's unlock runs only for calls that
        // got this far and never repeats an early exit's unlock.
        try {

            Logger.error(threadName, "startDecoder()-->tag_MediaCodec_status=" + this.decoderStatus);

            if (this.decoder == null) {
                this.decoder = MediaCodec.createDecoderByType("video/avc");
            }

            this.format = MediaFormat.createVideoFormat("video/avc", width, height);

            this.format.setInteger("low-latency", 1);

            Logger.error(threadName, "startDecoder() call mDecoder.configure() mSurface=" + surface);
            // With an output surface given, decoded frames are rendered through
            // releaseOutputBuffer rather than read back; a null crypto and flags 0 select a plain
            // decoder.
            this.decoder.configure(this.format, surface, null, 0);

            // Set once configure has given the codec its output surface, so decoded frames are
            // scaled to fit that surface.
            this.decoder.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);

            Logger.error(threadName, "====startDecoder() call mDecoder.start()");
            this.decoder.start();

            this.decoderStatus = EnumMediaCodecStatus.started;

            unusedTimestamp = SystemClock.uptimeMillis();
            // The counter wraps once it exceeds 10000: from 10000, the increment gives 10001,
            // which is reset to 0, so after each start it lies between 0 and 10000.
            if (rotateVersion == 0) {
                this.frameCounter++;
                if (10000 < this.frameCounter)
                    this.frameCounter = 0;
            }

            Logger.error(threadName, "====startDecoder():ok====");

        } catch (IOException e) {
            Logger.error(threadName, "startDecoder() caught IOException:" + e);
            e.printStackTrace();
            isSuccess = false;
        } catch (IllegalArgumentException e) {
            Logger.error(threadName, "startDecoder() caught IllegalArgumentException:" + e);
            e.printStackTrace();
            isSuccess = false;
        } catch (NullPointerException ne) {
            Logger.error(threadName, "startDecoder() caught NullPointerException:" + ne);
            ne.printStackTrace();
            isSuccess = false;
        } catch (IllegalStateException ie) {

            if (Build.VERSION.SDK_INT >= 21) {
                if (ie instanceof CodecException) {
                    CodecException ce = (CodecException) ie;
                    Logger.error(threadName, "startDecoder() caught MediaCodec.CodecException:" + ie);
                    ce.printStackTrace();
                }
            }

            Logger.error(threadName, "startDecoder() caught IllegalStateException:" + ie);
            ie.printStackTrace();
            isSuccess = false;
        } catch (Exception ee) {
            Logger.error(threadName, "startDecoder() caught Exception:" + ee);
            ee.printStackTrace();
            isSuccess = false;
        } finally {
            // A failed start must not leave a half-configured codec behind, so it is released here
            // and nulled, forcing the next start to create a fresh instance.
            if (!isSuccess && this.decoder != null) {
                this.decoder.release();
                this.decoder = null;
            }
            Logger.error(threadName, "====startDecoder():before MediaCodec_lock.writeLock.unlock()====5");
            codecLock.writeLock().unlock();
            Logger.error(threadName, "====startDecoder():after MediaCodec_lock.writeLock.unlock()====5");
        }
        Logger.error(threadName, "====startDecoder():exit====");
        return isSuccess;
    }

    private void startThread() {
        decodeThread = new DecodeThread();
        decodeThread.start();
        Logger.error(threadName, threadName + ", startThread ...");
    }

    /**
     * The loop flag is cleared first and the decode thread woken from its wait so it ends, then
     * queued frames go back to the pool. The codec is stopped with val 0, which also drops the
     * surface.
     */
    private void release() {
        running2 = 0;
        if (decodeThread != null) {
            decodeThread.interrupt();
        }
        recycleQueuedFrames();
        stopDecoder3(0);
    }

    /**
     * poll() can return null if the decode thread takes the last frame between the size check and
     * the poll, hence the null check.
     */
    void recycleQueuedFrames() {
        PacketBuffer frame = null;
        while (frameQueue.size() > 0) {
            frame = frameQueue.poll();
            if (frame != null) {
                PacketPool.freePicDataInfo(frame);
            }
        }
    }

    public void exit() {
        Logger.error(threadName, "HardVideoPlay.exit() enter.");
        this.release();
        Logger.error(threadName, "HardVideoPlay.exit() exit.");
    }

    /**
     * Must run before frames are queued, since only the thread started here drains frameQueue;
     * always returns 0.
     */
    public int init() {
        Logger.error(threadName, "HardVideoPlay.init() enter.");
        this.startThread();

        return 0;
    }

    /**
     * Returns 0 on success and 2 on any failure from procPlay2.
     */
    public int playMirror(Surface senderSurface, int senderWidth, int senderHeight, int remotePort, int screenOrientation) {
        Logger.error(threadName, "start procPlayMirrorCmd() : senderWidth=" + senderWidth + ", senderHeight=" + senderHeight);

        int rstCode = procPlay2(senderSurface, senderWidth, senderHeight, screenOrientation);

        if (rstCode != 0) {
            Logger.error(threadName, threadName + " procPlayMirrorCmd() call procPlay(context) failed, rstCode=" + 2);
            rstCode = 2;
            return rstCode;
        }

        return rstCode;
    }

    /**
     * Waits at most 2 seconds for the write lock, which the decode thread's read lock can hold
     * indefinitely while dequeueInputBuffer(-1) blocks. With the lock, stopCodec runs under it and
     * any exception is logged. On timeout or interrupt, stopCodec runs without the lock so the
     * stop still happens. val 0 also clears the surface, and val 1 keeps it for a restart.
     */
    public void stopDecoder3(int val) {

        Logger.error(threadName, "====stopDecoder():enter====");

        try {
            Logger.error(threadName, "====stopDecoder():tryLock(2, TimeUnit.SECONDS)====");
            boolean lockSuc = codecLock.writeLock().tryLock(2, TimeUnit.SECONDS);
            if (lockSuc) {
                try {
                    Logger.error(threadName, "====stopDecoder():before call_1 stopDecoder_v2()====");
                    stopCodec(val);
                    Logger.error(threadName, "====stopDecoder():after call_1 stopDecoder_v2()====");
                } catch (Exception e) {
                    Logger.error(threadName, "====stopDecoder():stopDecoder_v2 exception,e=" + e.toString());
                    e.printStackTrace();
                } finally {
                    codecLock.writeLock().unlock();
                    Logger.error(threadName, "====stopDecoder():MediaCodec_lock.writeLock().unlock()====");
                }
            } else {
                Logger.error(threadName, "====stopDecoder():before call_2 stopDecoder_v2()====");
                stopCodec(val);
                Logger.error(threadName, "====stopDecoder():after call_2 stopDecoder_v2()====");
            }
        } catch (InterruptedException ie) {
            Logger.error(threadName, "====stopDecoder():before call_3 stopDecoder_v2()====,e=" + ie.toString());
            stopCodec(val);
            Logger.error(threadName, "====stopDecoder():after call_3 stopDecoder_v2()====");
        } catch (Exception e) {
            Logger.error(threadName, "====stopDecoder():e=" + e.toString());
            e.printStackTrace();
        }
        Logger.error(threadName, "====stopDecoder():exit====");
    }

    /**
     * A codec whose status is not started is returned from early and kept. Once stop() is tried,
     * the finally releases the codec, nulls it and marks it stoped even if stop() threw, so the
     * next startDecoder2 creates a new instance.
     */
    public void stopCodec(int val) {
        Logger.error(threadName, "====stopDecoder_v2():enter====");
        // The surface is cleared before the codec checks, so val 0 drops it even when there is no
        // codec to stop.
        if (val == 0)
            surface = null;
        if (decoder == null) {
            Logger.error(threadName, "====stopDecoder_v2():(mDecoder == null)");
            return;
        }

        if (decoderStatus != EnumMediaCodecStatus.started) {
            Logger.error(threadName, "====stopDecoder_v2():tag_MediaCodec_status != EnumMediaCodecStatus.started,tag_MediaCodec_status=" + decoderStatus);
            return;
        }
        try {
            Logger.error(threadName, "stopDecoder_v2()-->tag_MediaCodec_status=" + decoderStatus);

            Logger.error(threadName, "stopDecoder_v2()-->call mDecoder.stop()");
            decoder.stop();
            decoderStatus = EnumMediaCodecStatus.stoped;
            Logger.error(threadName, "====stopDecoder_v2() ok====");
        } catch (IllegalStateException e) {
            Logger.error(threadName, "stopDecoder_v2() call mDecoder.stop() caught IllegalStateException,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Logger.error(threadName, "stopDecoder_v2() mDecoder.stop() caught Exception,ex.name=" + e.toString() + ",ex_Message=" + e.getMessage());
            e.printStackTrace();
        } finally {
            decoder.release();
            decoder = null;
            decoderStatus = EnumMediaCodecStatus.stoped;
            Logger.error(threadName, "====stopDecoder_v2():exit====");
        }
    }
}
