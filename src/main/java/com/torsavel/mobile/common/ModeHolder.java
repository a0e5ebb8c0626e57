/*
 * Single shared instance holding a mode int; setMode writes it under the instance lock, and
 * readers see changes through the volatile field.
 */
package com.torsavel.mobile.common;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ModeHolder {
    private static ModeHolder instance = new ModeHolder();
    private Lock lock = new ReentrantLock();
    public volatile int mode;

    public static ModeHolder getInstance() {
        return instance;
    }

    /**
     * Only this writer takes the lock; reads of mode do not.
     */
    public void setMode(int mode) {
        this.lock.lock();
        this.mode = mode;
        this.lock.unlock();
    }
}
