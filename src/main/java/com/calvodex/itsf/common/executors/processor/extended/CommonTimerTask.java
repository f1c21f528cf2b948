package com.calvodex.itsf.common.executors.processor.extended;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a task on its own thread and waits for it at most the given number of seconds.
 */
public final class CommonTimerTask {

    private static final ThreadFactory FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "CommonTimerTask"); //No I18N
            thread.setDaemon(true);
            return thread;
        }
    };

    private CommonTimerTask() {
    }

    /**
     * Returns the task's result. A failure inside the task comes back as ExecutionException; when
     * the time runs out the task is interrupted and TimeoutException is thrown.
     */
    public static <T> T execute(Callable<T> task, long timeOutInSeconds) throws InterruptedException, ExecutionException, TimeoutException {
        ExecutorService executor = Executors.newSingleThreadExecutor(FACTORY);
        try {
            Future<T> future = executor.submit(task);
            try {
                return future.get(timeOutInSeconds, TimeUnit.SECONDS);
            } catch (TimeoutException | InterruptedException exp) {
                future.cancel(true);
                throw exp;
            }
        } finally {
            executor.shutdownNow();
        }
    }
}
