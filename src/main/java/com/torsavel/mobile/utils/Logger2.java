package com.torsavel.mobile.utils;

/**
 * Second static facade over Logger: a default tag, and the caller's location added where the
 * name says so.
 */
public final class Logger2 {

    private static final String TAG = "Logger2";

    /**
     * Index 0 is this method, 1 its caller, 2 that caller's caller.
     */
    public static String getCallerLocation(int depth) {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (depth >= trace.length) {
            return "";
        }
        return "(" + trace[depth].getFileName() + ":" + trace[depth].getLineNumber() + ")";
    }

    public static void logWithCaller(String msg) {
        Logger.error(TAG, msg + getCallerLocation(2));
    }

    public static void logCaller() {
        Logger.error(TAG, "called from " + getCallerLocation(3));
    }

    public static void logFormatted(String fmt, Object... args) {
        Logger.debug(TAG, String.format(fmt, args));
    }

    public static void logFormatted(String tag, String msg) {
        Logger.debug(tag, msg);
    }

    public static void logError(String msg) {
        Logger.error(TAG, msg);
    }

    public static void logError(String tag, String msg) {
        Logger.error(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Logger.info(tag, msg);
    }

    public static void e(String msg) {
        Logger.error(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Logger.error(tag, msg);
    }

    public static void setLogLevel(int level) {
        Logger.setLevel(level);
    }
}
