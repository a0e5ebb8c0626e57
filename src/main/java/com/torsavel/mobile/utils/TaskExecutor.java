/*
 * Shares one fixed thread pool: getInstance returns a singleton built by the holder, and execute
 * queues each Runnable on a pool of twice the processor count plus one threads.
 */
package com.torsavel.mobile.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {

    private ExecutorService executor;
    /**
     * Four cores give nine threads.
     */
    private int threadCount = Runtime.getRuntime().availableProcessors() * 2 + 1;

    private interface TaskExecutorHolder {
        TaskExecutor INSTANCE = new TaskExecutor();
    }

    public static TaskExecutor getInstance() {
        return TaskExecutorHolder.INSTANCE;
    }

    public void execute(Runnable r) {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(threadCount);
        }
        executor.execute(r);
    }

    private TaskExecutor() {
        executor = Executors.newFixedThreadPool(threadCount);
    }
}
