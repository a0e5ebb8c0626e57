/*
 * Fixed-size pools for commands, picture buffers, audio buffers and touch records, each a queue of
 * free objects with its own lock. Allocating polls the free queue and creates a new object only
 * while the pool's creation count is under its cap. It resets what it hands out and returns null
 * once the cap is reached with nothing free. Freeing offers the object back. Each queue's capacity
 * equals its pool's cap, so every created object fits back. Callers must free what they allocate,
 * or the pool runs dry once the cap is reached.
 */
package com.torsavel.mobile.common;

import android.graphics.YuvImage;

import com.torsavel.mobile.bean.CommandInfo;
import com.torsavel.mobile.bean.PacketBuffer;
import com.torsavel.mobile.bean.ReadBuffer;
import com.torsavel.mobile.bean.TransferStats;
import com.torsavel.mobile.utils.Logger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PacketPool {

  
    public static BlockingQueue<CommandInfo> cmdInfoQueue;
    public static BlockingQueue<PacketBuffer> picDataQueue;
  
    public static BlockingQueue<?> frameQueue;
    public static BlockingQueue<?> picBufferQueue;
    public static BlockingQueue<TransferStats> mouseTouchQueue;
    public static BlockingQueue<YuvImage> yuvQueue;

    private static BlockingQueue<ReadBuffer> audioInfoQueue;

    /**
     * Per-pool creation counts, compared against the caps of 1024, 40, 64 and 200; this code only
     * increments them.
     */
    public static int cmdAllocCount = 0;
    public static int picAllocCount = 0;
    public static int frameAllocCount = 0;

    public static int bufferAllocCount = 0;
    public static int touchAllocCount = 0;
    public static int yuvAllocCount = 0;

    private static int audioAllocCount = 0;

   
    private static Lock cmdLock = new ReentrantLock();   // cmdInfoQueue 专用锁
    private static Lock picLock = new ReentrantLock();   // picDataQueue 专用锁
    private static Lock frameLock = new ReentrantLock();
    private static Lock bufferLock = new ReentrantLock();
    private static Lock touchLock = new ReentrantLock();   // mouseTouchQueue 专用锁
    private static Lock yuvLock = new ReentrantLock();
    private static Lock audioLock = new ReentrantLock();  // audioInfoQueue 专用锁


    private static int cmdRotateCount = 0;
    private static int freeCmdCount;
   
    /* =========================================================
     *  初始化静态资源（类加载时执行一次）
     *  仅执行一次，用于创建所有队列
     */
    static {

        // Capacities match the creation caps in the allocate methods. A free therefore fails only
        // when more objects come back than were created, for example when the same object is freed
        // twice.
        cmdInfoQueue = new ArrayBlockingQueue<>(1024);
        picDataQueue = new ArrayBlockingQueue<>(40);
        frameQueue = new ArrayBlockingQueue<>(1064);
        picBufferQueue = new ArrayBlockingQueue<>(40);
        mouseTouchQueue = new ArrayBlockingQueue<>(64);
        yuvQueue = new ArrayBlockingQueue<>(20);

        audioInfoQueue = new ArrayBlockingQueue<>(200);
    }

    
    public static CommandInfo allocateCmdInfo() {

        cmdLock.lock();
        CommandInfo item;

        // 从队列中获取一个空闲对象
        item = cmdInfoQueue.poll();

        // 如果队列为空，则创建新对象
        if (item == null) {

            // Once 1024 commands exist, exhaustion is logged and null is returned. pendingIndex
            // gets the running creation count, 1 for the first object, before reset() runs.
            if (cmdAllocCount < 1024) {

                item = new CommandInfo();
                item.pendingIndex = ++cmdAllocCount;

            } else {

                Logger.error(
                        "ObjectManager",
                        "allocateCmdInfoObj failed because "
                                + "cmdInfo_allocated_count > CMDINFO_QUEUE_MAX ="
                                + 1024
                );
            }
        }

        if (item != null) {
            item.reset(); // 防止对象污染
        }

        // Counts every allocation call, including those that return null, and wraps to 0 after
        // passing 10000.
        cmdRotateCount++;
        cmdLock.unlock();

        if (cmdRotateCount > 10000) {
            cmdRotateCount = 0;
        }

        return item;
    }

    /* =========================================================
     *  从对象池申请 PicDataInfo 对象
     *  用途：获取一个空闲 PicDataInfo 对象
     *  特点：
     *      1. 支持对象池复用
     *      2. 线程安全
     *      3. 避免频繁 new/GC
     *
     *  返回值：PicDataInfo（可能为 null，如果对象池不足）
     */
    public static PacketBuffer allocatePicDataInfo() {
        Logger.getCallerLocation(2);
        picLock.lock();
        PacketBuffer item = null;

        // 从队列中获取一个空闲对象
        item = picDataQueue.poll();

        // 如果队列为空，则创建新对象
        if ((item == null) && (picAllocCount < 40)) {
            // Each new buffer is built with capacity argument 2048000. At most 40 exist, and an
            // exhausted pool returns null without logging, unlike the command and audio pools.
            item = new PacketBuffer(2048000);
            picAllocCount++;
        }
        if (item != null) {
            item.reset(); // 防止对象污染
        }

        picLock.unlock();
        return item;
    }


    
    public static void freePicDataInfo(PacketBuffer picDataInfo) {

        picLock.lock();

        String who = Logger.getCallerLocation(2);

        // Null is ignored. offer fails only when 40 items are already queued, and the caller
        // location is logged to trace the extra free.
        if (picDataInfo != null && !picDataQueue.offer(picDataInfo)) {

            Logger.error(
                    "ObjectManager",
                    "who=" + who
                            + " called freePicDataInfoQueueObj error "
                            + "picDataInfoQueue.size = "
                            + picDataQueue.size()
            );
        }

        picLock.unlock();
    }


    public static ReadBuffer allocateAudioDataInfo() {
        audioLock.lock();
        ReadBuffer item = null;
        item = audioInfoQueue.poll();
        // Same scheme as the picture pool, with buffers of size 10240 and a cap of 200, but
        // exhaustion is logged.
        if ((null == item) && (audioAllocCount < 200)) {
            item = new ReadBuffer(10240);
            audioAllocCount++;
        } else if (null == item) {
            Logger.error(
                    "ObjectManager",
                    "allocateAudioDataInfoObj() failed, "
                            + "audio_data_info_allocated_count="
                            + audioAllocCount
                            + ",MAX_COUNT_AUDIO_DATA_INFO=200"
            );
        }

        if (item != null) {
            item.reset();
        }

        audioLock.unlock();
        return item;
    }

    /* =========================================================
     *  释放 CmdInfo 对象回对象池
     *  用途：将使用完的 CmdInfo 对象返还到 cmdInfoQueue
     *  特点：
     *      1. 复用对象，减少 GC
     *      2. 线程安全
     *
     *  参数：
     *      item - 需要释放的 CmdInfo 对象
     */
    public static void freeCmdInfo(CommandInfo item) {

        cmdLock.lock();

        // 非空校验 + 放回队列
        if (item != null && !cmdInfoQueue.offer(item)) {

            Logger.error(
                    "ObjectManager",
                    "freeCmdInfoQueueObj error"
            );
        }

        // Counts every call, null arguments included, and wraps to 0 after passing 10000.
        freeCmdCount++;

        if (freeCmdCount > 10000) {
            freeCmdCount = 0;
        }

        cmdLock.unlock();
    }


    /* =========================================================
     *  释放 AudioDataInfo 对象回对象池
     *  用途：
     *      将不再使用的 AudioDataInfo 对象重新放回 audioInfoQueue
     *
     *  特点：
     *      1. 对象复用，减少频繁 new/GC
     *      2. 线程安全（使用 audioLock 保护）
     *
     *  参数：
     *      audioDataInfo - 需要释放的 AudioDataInfo 对象
     */
    public static void freeAudioDataInfo(ReadBuffer audioDataInfo) {

        // Callers must not pass null: the argument goes straight to ArrayBlockingQueue.offer,
        // which throws NullPointerException for it.
        audioLock.lock();

        // 尝试将对象放回队列
        boolean offerResult = audioInfoQueue.offer(audioDataInfo);

        // 如果放回失败（队列已满），记录错误日志
        if (!offerResult) {

            Logger.error(
                    "ObjectManager",
                    "freeAudioDataInfoQueueObj error"
            );
        }

        audioLock.unlock();
    }


    /* =========================================================
     *  释放 MouseTouchInfo 对象回对象池
     *  用途：
     *      将使用完的 MouseTouchInfo 对象重新放回 mouseTouchQueue
     *
     *  特点：
     *      1. 对象复用，减少频繁 new/GC
     *      2. 线程安全（使用 touchLock 保护）
     *
     *  参数：
     *      item - 需要释放的 MouseTouchInfo 对象
     */
    public static void freeMouseTouchInfo(TransferStats item) {

        // Null is ignored. With 64 slots and at most 64 records created, an offer fails only when
        // more records come back than were created.
        touchLock.lock();

        // 对象非空且成功放入队列
        if (item != null && !mouseTouchQueue.offer(item)) {

            // 放入失败，记录错误日志
            Logger.error(
                    "ObjectManager",
                    "freeMouseTouchQueueObj error"
            );
        }

        touchLock.unlock();
    }


    /* =========================================================
     *  从对象池中申请 MouseTouchInfo 对象
     *  用途：
     *      获取一个空闲的 MouseTouchInfo 对象
     *
     *  工作流程：
     *      1. 加锁保证线程安全
     *      2. 从 mouseTouchQueue 中拿一个对象
     *      3. 如果没有可用对象，并且未超过最大数量，则新建对象
     *      4. reset 清理对象数据（防止脏数据）
     *
     *  返回值：
     *      MouseTouchInfo 对象（可能为 null，如果对象池达到上限）
     */
    public static TransferStats allocateMouseTouchInfo() {

        touchLock.lock();

        TransferStats item = null;

        item = mouseTouchQueue.poll();

        // Exhaustion at 64 records returns null without logging.
        if (item == null && touchAllocCount < 64) {

            item = new TransferStats();
            touchAllocCount++;
        }

        if (item != null) {
            item.reset(); // 防止对象污染
        }


        touchLock.unlock();

        return item;
    }

}
