/*
 * Keeps one lazily built ThreadPoolExecutor whose core and maximum sizes are equal. getInstance
 * creates it from O365_THREAD_POOL_SIZE on first use, and updateInstance resizes it later under
 * the same class lock. Because its queue has no bound, tasks beyond the pool size wait in the
 * queue instead of being rejected.
 */
package com.calvodex.rmp.office365;

import com.calvodex.rmp.common.LogWriter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The shared pool that runs backups, restores and exports, O365_THREAD_POOL_SIZE at a time.
 * Tasks are queued as given (not wrapped), so the queue can be searched for a task.
 */
public class O365ThreadPool {

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed pool.
     */
    private static volatile O365ThreadPool instance = null;

    private final ThreadPoolExecutor executorService;

    private O365ThreadPool(int poolSize) {
        // Zero keep-alive and core equal to maximum; with the unbounded queue, no thread beyond
        // the core size is ever started.
        this.executorService = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    public static O365ThreadPool getInstance() {
        if (instance == null) {
            synchronized (O365ThreadPool.class) {
                if (instance == null) {
                    instance = new O365ThreadPool(O365Constants.O365_THREAD_POOL_SIZE.get());
                }
            }
        }
        return instance;
    }

    /**
     * Applies a changed pool size to the running pool.
     */
    public static synchronized void updateInstance() {
        if (instance != null) {
            int size = O365Constants.O365_THREAD_POOL_SIZE.get();
            ThreadPoolExecutor executor = instance.executorService;
            // The order avoids setting core above maximum, which ThreadPoolExecutor rejects. When
            // growing from 4 to 8, maximum becomes 8 before core. When shrinking from 8 to 4, core
            // drops to 4 before maximum.
            if (size > executor.getMaximumPoolSize()) {
                executor.setMaximumPoolSize(size);
                executor.setCorePoolSize(size);
            } else {
                executor.setCorePoolSize(size);
                executor.setMaximumPoolSize(size);
            }
        }
    }

    public void runTask(Runnable task) {
        try {
            this.executorService.execute(task);
        } catch (Exception e) {
            LogWriter.office365.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
        }
    }

    public int getQueueSize() {
        return this.executorService.getQueue().size();
    }

    public ExecutorService getExecutorService() {
        return this.executorService;
    }
}
