/*
 * Keeps one daily schedule per task class on a single daemon thread. registerCleanupTask schedules
 * the task, stores the future under the task's class name and cancels the future it replaced. Each
 * run goes through runTask, which builds a fresh task context stamped with the current time and
 * logs any failure.
 */
package com.calvodex.ela.server.common.database;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the registered data cleanup tasks once a day on one background thread, the first run an
 * hour after registration. Registering a task of the same class again replaces the earlier one.
 */
public class DBCleanupProcessor {

    private static final Logger LOGGER = Logger.getLogger(DBCleanupProcessor.class.getName());
    private static final long FIRST_RUN_DELAY = TimeUnit.HOURS.toMillis(1);
    private static final long RUN_INTERVAL = TimeUnit.DAYS.toMillis(1);

    /**
     * One worker thread, so runs of different tasks never overlap; as a daemon it does not keep
     * the JVM alive at shutdown.
     */
    private static final ScheduledExecutorService CLEANER = new ScheduledThreadPoolExecutor(1, runnable -> {
        Thread thread = new Thread(runnable, "db[cleanup]");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<String, ScheduledFuture<?>> TASKS = new ConcurrentHashMap<>();

    private DBCleanupProcessor() {
    }

    public static void registerCleanupTask(Task task) {
        // With a fixed delay the next run starts a day after the previous one ends, so a long run
        // pushes later runs back.
        ScheduledFuture<?> future = CLEANER.scheduleWithFixedDelay(() -> runTask(task), FIRST_RUN_DELAY, RUN_INTERVAL, TimeUnit.MILLISECONDS);
        ScheduledFuture<?> previous = TASKS.put(task.getClass().getName(), future);
        if (previous != null) {
            // cancel(false) lets a run already in progress finish; only the old task's later runs
            // are dropped.
            previous.cancel(false);
        }
    }

    static void runTask(Task task) {
        try {
            task.executeTask(new TaskContext(null, null, null, System.currentTimeMillis(), "db-cleanup", null, null, null));
        } catch (Throwable exp) {
            LOGGER.log(Level.WARNING, "Cleanup task " + task.getClass().getName() + " failed", exp);
        }
    }
}
