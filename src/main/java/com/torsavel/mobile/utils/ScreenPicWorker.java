package com.torsavel.mobile.utils;

import android.view.Surface;

/**
 * Base of the receiver-screen players: the thread tag used in logs, the output surface, the
 * address being played and the running state with the time of the last frame.
 */
public class ScreenPicWorker {

    protected String threadName;
    protected Surface surface;
    protected String serverAddress;
    protected volatile boolean running;
    protected volatile long timestamp;
    protected long unusedTimestamp;

    public ScreenPicWorker(int screenOrientation, String tag, int flags, int unused) {
        this.threadName = tag;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
