/*
 * Keeps a static list of correlation executors and shuts them all down from one JVM shutdown hook.
 * The hook is registered when the class is initialised. Registration only appends to a
 * copy-on-write list, so it can happen from any thread, even while the hook iterates.
 */
package com.calvodex.ela.server.correlation.common.handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Executors of the correlation engine that are shut down when the server stops.
 */
public class ExecutorServiceHandler {

    private static final Logger LOGGER = Logger.getLogger(ExecutorServiceHandler.class.getName());
    private static final List<ExecutorService> EXECUTORS = new CopyOnWriteArrayList<>();

    static {
        // The hook exists only once the class is initialised, which happens at the first
        // registerExecutorForShutdown call at the latest.
        Runtime.getRuntime().addShutdownHook(new Thread(ExecutorServiceHandler::shutdownAll, "correlation[executor][shutdown]"));
    }

    private ExecutorServiceHandler() {
    }

    public static void registerExecutorForShutdown(ExecutorService executor) {
        EXECUTORS.add(executor);
    }

    /**
     * Stops taking tasks, waits up to five seconds for running ones, then interrupts them.
     */
    static void shutdownAll() {
        // All executors receive shutdown first so they drain at the same time. The waits then run
        // one after another, up to five seconds each; for example, three stuck executors take
        // about fifteen seconds at most.
        for (ExecutorService executor : EXECUTORS) {
            executor.shutdown();
        }
        for (ExecutorService executor : EXECUTORS) {
            try {
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException exp) {
                // Forces the stop, then restores the interrupt flag that the exception cleared.
                executor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        LOGGER.log(Level.INFO, "Correlation executors stopped : {0}", EXECUTORS.size());
    }
}
