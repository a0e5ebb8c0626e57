/*
 * Single shared holder of one int: setValue writes it under a lock, and the volatile field lets
 * readers see the latest write without locking.
 */
package com.torsavel.mobile.common;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ConfirmWaiter {

    // 实例
    private static ConfirmWaiter instance = new ConfirmWaiter();

    /** 锁 */
    private Lock lock = new ReentrantLock();

    // 值
    public volatile int value;


    /** 获取ConfirmWaiter实例 */
    public static ConfirmWaiter getInstance() {

        return instance;
    }

    /** 设置值 */
    public void setValue(int newValue) {

        // 加锁
        lock.lock();

        value = newValue;

        // 解锁
        lock.unlock();
    }


}
