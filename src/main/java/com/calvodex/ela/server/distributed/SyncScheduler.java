/*
 * Runs DeviceManagementSynchronizer periodically on one lazily created single-thread executor. By
 * default the first run comes after 60 seconds, then 120 seconds after each run ends. Starting
 * again has no effect while a schedule is live, and a shut-down executor is replaced on the next
 * start.
 */
package com.calvodex.ela.server.distributed;

import com.calvodex.ela.server.distributed.device.DeviceManagementSynchronizer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncScheduler {

    private static final long INITIAL_DELAY = 60, FIXED_DELAY = 120;
    private static SyncScheduler scheduler = null;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> scheduledFuture = null;
    private static final Logger LOGGER = Logger.getLogger(SyncScheduler.class.getName());

    public static synchronized SyncScheduler getInstance() {
        if (scheduler == null) {
            scheduler = new SyncScheduler();
        }
        return scheduler;
    }

    private SyncScheduler() {
        startExecutor();
    }

    public synchronized void startScheduler(Long initialDelay) {
        LOGGER.log(Level.INFO,"Starting schedule with initial delay:"+initialDelay);
        startExecutor();
        // A new schedule is made only when none exists or the last one was cancelled or finished.
        // Calling again while one is live keeps the old timing, and a different initialDelay is
        // ignored.
        if (scheduledFuture == null || scheduledFuture.isCancelled() || scheduledFuture.isDone()) {
            scheduledFuture = executor.scheduleWithFixedDelay(new DeviceManagementSynchronizer(), initialDelay, FIXED_DELAY, TimeUnit.SECONDS);
        }
    }

    public void startScheduler() {
        startScheduler(INITIAL_DELAY);
    }

    public void startSchedulerNow() {
        startScheduler(0L);
    }

    private void startExecutor() {
        if (executor==null || executor.isShutdown()) {
            LOGGER.log(Level.INFO,"Starting executor");
            executor = Executors.newSingleThreadScheduledExecutor();
        }
    }

    public void closeScheduler() {
        executor.shutdownNow();
        LOGGER.log(Level.INFO,"Executor shutdown");
    }

    /**
     * scheduledFuture stays null until startScheduler has scheduled once, so both cancel methods
     * need a prior start.
     */
    public boolean cancelScheduledTask() {
        return scheduledFuture.cancel(false);
    }

    public boolean cancelScheduledTask(boolean mayInterruptIfRunning) {
        LOGGER.log(Level.INFO,"Canceling scheduled task mayInterruptIfRunning:"+mayInterruptIfRunning);
        return scheduledFuture.cancel(mayInterruptIfRunning);
    }
}
