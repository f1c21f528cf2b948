/* Stand-in for the platform's worker pool: a fixed thread pool from java.util.concurrent. */
package com.zoho.db.scanner.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class ExecutorPool {

    private final ExecutorService executor;

    private final List<Future<?>> futures = new ArrayList<>();

    public ExecutorPool(int workerCount) {
        this.executor = Executors.newFixedThreadPool(workerCount);
    }

    public synchronized void submitTaskForWorker(Callable<?> task) {
        futures.add(executor.submit(task));
    }

    /** Waits for every submitted task; the first task failure is thrown. */
    public void waitForTaskCompletion() throws InterruptedException, ExecutionException {
        List<Future<?>> submitted;
        synchronized (this) {
            submitted = new ArrayList<>(futures);
        }
        for (Future<?> future : submitted) {
            future.get();
        }
    }

    /** Stops taking tasks, cancels the running ones and waits for the workers to end. */
    public void waitForWorkerPoolShutdown() throws InterruptedException {
        executor.shutdownNow();
        executor.awaitTermination(1, TimeUnit.MINUTES);
    }

    /** Lets running tasks finish and frees the workers. */
    public void close() {
        executor.shutdown();
    }
}
