/*
 * Mirrors log messages to logcat and, once init succeeds, to a log file in the app's files
 * directory through a background thread. Each level method writes to logcat when the static level
 * threshold allows it (debug and verbose also accept Log.isLoggable for the tag). It then passes a
 * line to appendLine, which fills a pooled entry with a timestamp and queues it. One WriterThread
 * drains that queue in batches, writes and flushes through the BufferedWriter, returns entries to
 * the pool, and rotates the file into a single backup at 10 MiB. Lines logged before init succeeds
 * never reach the file.
 */
package com.torsavel.mobile.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class Logger {

    /**
     * Tag for the logger's own diagnostics on logcat, such as pool exhaustion and writer open or
     * close messages.
     */
    private static final String TAG = "class";
    /**
     * Tag of the calls below that take no tag of their own.
     */
    private static final String DEFAULT_TAG = "Logger2";

    /**
     * Shared by every logging thread, so timestamp() locks on it: SimpleDateFormat keeps mutable
     * state while formatting.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    /**
     * False until initFile starts the writer; while false, appendLine drops every line, so only
     * logcat gets output.
     */
    private static boolean enabled = false;
    /**
     * Compared with android.util.Log priorities (2 VERBOSE up to 6 ERROR); a message reaches
     * logcat when its priority is at or above this value, so the default WARN hides info, and
     * hides debug unless the tag is loggable.
     */
    private static int level = Log.WARN;

    private String logPath = null;
    private String backupPath = null;
    private File logFile = null;
    private FileWriter fileWriter = null;
    private BufferedWriter bufferedWriter = null;
    /**
     * The writer loop repeats while this is 1.
     */
    private int running = 1;
    private Logger.WriterThread writerThread;

    /**
     * Shared by all producers and the single writer thread; it caps live entries at 512, which
     * bounds memory held by pending lines.
     */
    private static Logger.LogObjectPool pool = new LogObjectPool();

    /**
     * Levels outside 2..6 are ignored. When all 512 entries are queued or being written, obtain
     * returns null and the line is lost; when the entry queue is full, enqueue blocks the logging
     * thread until the writer takes one. A line ends up as timestamp, then the " X/tag: msg" text,
     * then a newline.
     */
    private static void appendLine(int level, String line) {
        if(enabled) {
            if(level >= 2 && level <= 6) {
                Logger.LogEntry entry = pool.obtain();
                if(entry == null) {
                    return;
                }

                entry.buffer.append(timestamp());
                int length = line.length();
                entry.buffer.append(line, 0, length);
                entry.buffer.append("\n");
                // The writer writes exactly this many characters from the buffer.
                entry.length = entry.buffer.length();
                pool.enqueue(entry);
            }
        }
    }

    /**
     * Only the first successful call has an effect, because enabled then stays true; a null files
     * directory leaves logFile null, startWriter returns 1, and file logging stays off so a later
     * call can retry.
     */
    private void initFile(Context context) {
        if(context != null) {
            if(!enabled) {
                File filesDir = context.getFilesDir();
                if(filesDir != null) {
                    logPath = filesDir.getAbsolutePath() + "/transcreenmobile.log";
                    backupPath = filesDir.getAbsolutePath() + "/transcreenmobile.log.back";
                    logFile = ensureFile(logPath);
                }
                enabled = startWriter() == 0;
            }
        }
    }

    /**
     * Index 0 is this method, 1 its caller, 2 the caller's caller; from error() that is the method
     * that called error. There is no bounds check, so an index past the trace throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String callerLocation(int softLevel) {
        StackTraceElement element = (new Throwable()).getStackTrace()[softLevel];
        return "(" + element.getFileName() + ":" + element.getLineNumber() + ")";
    }

    /**
     * The buffered writer is closed first so its pending characters reach the FileWriter before
     * that is closed; nulling both makes the writer thread skip writes until openWriters runs
     * again.
     */
    private void closeWriters() {
        try {
            Log.i(TAG, "before closeIO bufferedWriter=" + bufferedWriter + ", fileWriter=" + fileWriter);
            if(bufferedWriter != null) {
                bufferedWriter.close();
                bufferedWriter = null;
            }

            if(fileWriter != null) {
                fileWriter.close();
                fileWriter = null;
            }

            Log.i(TAG, "after closeIO bufferedWriter=" + bufferedWriter + ", fileWriter=" + fileWriter);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates missing parent directories and the file; failures are only printed, and the File
     * object is returned either way.
     */
    private File ensureFile(String path) {
        File file = new File(path);
        if(!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return file;
    }

    /**
     * Logcat needs the threshold at DEBUG or below, or the tag loggable at DEBUG; the file line is
     * appended regardless of the threshold.
     */
    public static void debug(String tag, String msg) {
        if(level <= 3 || Log.isLoggable(tag, 3)) {
            Log.d(tag, msg);
        }

        appendLine(3, " D/" + tag + ": " + msg);
    }

    /**
     * Only the logcat message gets the caller's location; the file line holds the bare message.
     */
    public static void error(String tag, String msg) {
        if(level <= 6) {
            Log.e(tag, msg + callerLocation(2));
        }

        appendLine(6, " E/" + tag + ": " + msg);
    }

    /**
     * Formatted time, a space, then process id and thread id joined by a dash.
     */
    private static String timestamp() {
        synchronized (dateFormat) {
            return dateFormat.format(Long.valueOf(System.currentTimeMillis())) + " " + android.os.Process.myPid() + "-" + android.os.Process.myTid();
        }
    }

    /**
     * LoggerHolder builds the instance on first access through class initialization, so no
     * explicit locking is needed.
     */
    private static Logger instance() {
        return Logger.LoggerHolder.INSTANCE;
    }

    public static void info(String tag, String msg) {
        if(level <= 4) {
            Log.i(tag, msg);
        }

        appendLine(4, " I/" + tag + ": " + msg);
    }

    public static void init(Context context) {
        Log.i(TAG, "init() ...");
        instance().initFile(context);
    }

    /**
     * Append mode keeps earlier content, so a restarted process continues the same file; if
     * opening fails the writers stay null and the writer thread recycles entries without writing
     * them.
     */
    private void openWriters() {
        try {
            if(logFile != null) {
                fileWriter = new FileWriter(logFile, true);
                bufferedWriter = new BufferedWriter(fileWriter);
            } else {
                Log.e(TAG, "init writer buffer error, cause file is null.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps one backup: the old backup is deleted, the current log is renamed over it, and an
     * empty file is created at the original path. It runs between closeWriters and openWriters, so
     * no stream points at the renamed file.
     */
    private void rotateFile() {
        File back = new File(backupPath);
        if(back.exists()) {
            back.delete();
        }

        logFile.renameTo(back);
        logFile = null;
        logFile = new File(logPath);

        try {
            logFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Values outside 1..7 are ignored and the old threshold stays; 2 lets every level reach
     * logcat, while 7 blocks all of them because ERROR is 6.
     */
    public static void setLevel(int newLevel) {
        if(newLevel < 1 || newLevel > 7) {
            return;
        }

        level = newLevel;
    }

    /**
     * Returns 1 without a file and 0 after opening the writers and starting the thread; the thread
     * object is created only when none exists.
     */
    private int startWriter() {
        if(logFile == null) {
            return 1;
        }

        openWriters();
        if(writerThread == null) {
            running = 1;
            writerThread = new WriterThread();
        }

        writerThread.start();
        return 0;
    }

    /**
     * The file copy needs its own switch: the tag with "2F" appended must be loggable at VERBOSE,
     * e.g. tag "Net" checks "Net2F".
     */
    public static void verbose(String tag, String msg) {
        if(level <= 2 || Log.isLoggable(tag, 2)) {
            Log.v(tag, msg);
        }

        if(Log.isLoggable(tag + "2F", 2)) {
            appendLine(2, " V/" + tag + ": " + msg);
        }
    }

    public static void warn(String tag, String msg) {
        if(level <= 5) {
            Log.w(tag, msg);
        }

        appendLine(5, " W/" + tag + ": " + msg);
    }

    // Shorter calls: a default tag, and the caller's location added where the name says so.

    /**
     * Index 0 is this method, 1 its caller, 2 that caller's caller.
     */
    public static String getCallerLocation(int depth) {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // A depth past the end of the trace gives an empty string instead of throwing.
        if (depth >= trace.length) {
            return "";
        }
        return "(" + trace[depth].getFileName() + ":" + trace[depth].getLineNumber() + ")";
    }

    public static void logWithCaller(String msg) {
        // Depth 2 is the caller of logWithCaller; error then appends its own callerLocation(2),
        // which resolves to logWithCaller itself, so the logcat line carries two locations.
        error(DEFAULT_TAG, msg + getCallerLocation(2));
    }

    public static void logCaller() {
        // Depth 3 skips this method and its direct caller, so the location shown is the frame that
        // called the caller.
        error(DEFAULT_TAG, "called from " + getCallerLocation(3));
    }

    public static void logFormatted(String fmt, Object... args) {
        // The message is formatted before debug decides whether logcat shows it.
        debug(DEFAULT_TAG, String.format(fmt, args));
    }

    public static void logFormatted(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logError(String msg) {
        error(DEFAULT_TAG, msg);
    }

    public static void logError(String tag, String msg) {
        error(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        info(tag, msg);
    }

    public static void e(String msg) {
        error(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void setLogLevel(int level) {
        setLevel(level);
    }

    private Logger() {
        logPath = null;
        backupPath = null;
        logFile = null;
        fileWriter = null;
        bufferedWriter = null;
        running = 1;
    }

    /**
     * The only consumer of the entry queue, so file writes, flushes and rotation all happen on
     * this thread and never interleave.
     */
    private class WriterThread extends Thread {
        private WriterThread() {}

        public void run() {
            int maxBufferSize = 256;
            int written = 0;
            ArrayBlockingQueue arrayBlockingQueue = new ArrayBlockingQueue(maxBufferSize);

            Thread.currentThread().setName("WriteLogThread");

            while (Logger.this.running == 1) {
                int count = 0;
                Logger.LogEntry entry;
                int i;
                // collect a batch while more entries are waiting
                do {
                    // take() blocks until a line is queued, so the thread idles without spinning;
                    // null means the take was interrupted, and the batch ends.
                    entry = Logger.pool.dequeue();
                    if(entry == null) {
                        break;
                    }

                    try {
                        // The batch continues while more than one entry waits and fewer than 256
                        // are held; with three waiting, two are taken in this pass and the third
                        // in the next.
                        arrayBlockingQueue.put(entry);
                        ++count;
                    } catch (InterruptedException e) {
                    }
                } while(Logger.pool.entryQueue.size() > 1 && count < maxBufferSize);

                for(i = 0; i < count; ++i) {
                    entry = (Logger.LogEntry)arrayBlockingQueue.poll();
                    if(entry != null) {
                        if(bufferedWriter != null) {
                            try {
                                bufferedWriter.write(entry.buffer.toString(), 0, entry.length);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // Each entry goes back to the pool right after its write, so producers can
                        // reuse it.
                        Logger.pool.recycle(entry);
                        ++written;
                    }
                }

                // One flush per batch rather than per line.
                if(count > 0 && bufferedWriter != null) {
                    try {
                        bufferedWriter.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The file size is read once per 512 written lines; 10485760 bytes is 10 MiB.
                if(written >= 512) {
                    if(logFile.length() >= 10485760L) {
                        closeWriters();
                        rotateFile();
                        openWriters();
                    }

                    written = 0;
                }
            }

        }
    }

    /**
     * Holds one formatted line; the StringBuilder is kept between uses so its capacity is reused.
     */
    private static class LogEntry {
        public StringBuilder buffer;
        public int length;

        public LogEntry() {
            this.buffer = new StringBuilder();
            this.length = 0;
        }

        public void reset() {
            if(this.buffer == null) {
                this.buffer = new StringBuilder();
            } else {
                this.buffer.delete(0, this.buffer.length());
            }

            this.length = 0;
        }
    }

    /**
     * freePool holds entries ready for reuse and entryQueue holds filled entries waiting for the
     * writer. Both hold 512, the allocation cap, so recycle's offer has room while no more than
     * 512 entries exist.
     */
    private static class LogObjectPool {
        final int maxCount;
        int curCount;
        BlockingQueue<LogEntry> freePool;
        BlockingQueue<LogEntry> entryQueue;
        Lock lock;

        private LogObjectPool() {
            this.maxCount = 512;
            this.curCount = 0;
            this.freePool = new ArrayBlockingQueue(512);
            this.entryQueue = new ArrayBlockingQueue(512);
            this.lock = new ReentrantLock();
        }

        public LogEntry obtain() {
            // The lock makes polling the free pool and allocating a new entry one step against
            // curCount, so the 512 cap holds across threads.
            this.lock.lock();
            LogEntry entry = freePool.poll();
            if(entry == null && curCount < 512) {
                entry = new Logger.LogEntry();
                curCount++;
            }

            if(entry != null) {
                entry.reset();
            } else {
                Log.e(TAG, "allocateObj() failed, cause by: (obj == null), max_count=512, cur_count=" + curCount);
            }

            this.lock.unlock();
            return entry;
        }

        public void recycle(LogEntry obj) {
            if(obj == null) {
                return;
            }

            this.lock.lock();
            if(!this.freePool.offer(obj)) {
                Log.e(TAG, "freeObj() failed, cause by: objPool.offer(obj) is false, max_count=512, objPool.size()=" + this.freePool.size());
            }

            this.lock.unlock();
        }

        /**
         * Returns 1 only for null; if the put is interrupted, the entry returns to the free pool
         * and 0 is still returned.
         */
        public int enqueue(LogEntry obj) {
            if(obj == null) {
                return 1;
            }

            try {
                this.entryQueue.put(obj);
            } catch (InterruptedException e) {
                Log.e(TAG, "putObj() failed, cause by: objQueue.put(obj) exception, e=" + e.toString() + ", objQueue.size()=" + this.entryQueue.size());
                this.recycle(obj);
            }

            return 0;
        }

        /**
         * Blocks until an entry is queued; returns null if the waiting thread is interrupted.
         */
        public LogEntry dequeue() {
            LogEntry obj = null;

            try {
                obj = this.entryQueue.take();
            } catch (InterruptedException e) {
                Log.e(TAG, "takeObj() failed, cause by: objQueue.take() exception, e=" + e.toString());
            }

            return obj;
        }
    }

    private interface LoggerHolder {
        /**
         * Interface fields are implicitly static final; INSTANCE is created when the holder is
         * first touched.
         */
        Logger INSTANCE = new Logger();
    }
}
