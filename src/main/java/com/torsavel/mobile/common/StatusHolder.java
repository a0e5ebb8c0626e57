/*
 * Single shared instance holding a level int; setLevel writes it under the instance lock, and
 * readers see changes through the volatile field.
 */
package com.torsavel.mobile.common;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class StatusHolder {
    private static StatusHolder instance = new StatusHolder();
    private Lock lock = new ReentrantLock();
    public volatile int level;

    public static StatusHolder getInstance() {
        return instance;
    }

    /**
     * Only this writer takes the lock; reads of level do not.
     */
    public void setLevel(int level) {
        this.lock.lock();
        this.level = level;
        this.lock.unlock();
    }
}
