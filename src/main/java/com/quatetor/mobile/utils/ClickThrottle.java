package com.quatetor.mobile.utils;

import android.os.SystemClock;

/**
 * Refuses a click that comes less than the given time after the last accepted one.
 */
public class ClickThrottle {
    private final long interval;
    private long lastTime = 0;

    public ClickThrottle(long interval) {
        this.interval = interval;
    }

    public boolean isTooFrequent() {
        long now = SystemClock.uptimeMillis();
        if (lastTime != 0 && now - lastTime < interval) {
            return true;
        }
        lastTime = now;
        return false;
    }
}
