/*
 * Single shared instance holding an int value that threads read and write directly through the
 * volatile field.
 */
package com.torsavel.mobile.common;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConfigHolder {
    private static ConfigHolder instance = new ConfigHolder();
    private Lock lock = new ReentrantLock();
    public volatile int value = 0;

    public static ConfigHolder getInstance() {
        return instance;
    }
}
