/*
 * A lazily created shared instance owns a fixed thread pool with one worker per available
 * processor. addTask wraps each zip name and password in a DataProcessor and queues it, so several
 * archives are processed in parallel and extra ones wait. After shutdown, addTask throws
 * RejectedExecutionException.
 */
package com.adventnet.sa.server.agent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Logger;

/**
 * Singleton class with the queue to process the zip files
 *
 */
public class DataQueueHandler {

    private final int cpus = Runtime.getRuntime().availableProcessors();
    /**
     * The size is fixed when the instance is built; on 8 processors, 8 zips run at once and the
     * rest wait in the queue.
     */
    private final ExecutorService exec = Executors.newFixedThreadPool(cpus);
    private static DataQueueHandler instance = null;
    private static final Logger LOGGER = Logger.getLogger(DataQueueHandler.class.getName());

    private DataQueueHandler() {
    }

    /**
     * Synchronization makes concurrent first calls share a single instance.
     */
    public static synchronized DataQueueHandler getInstance() {
        if (instance == null) {
            instance = new DataQueueHandler();
        }
        return instance;
    }

    public void addTask(String zipName, String password) {
        if (!this.exec.isShutdown()) {
            LOGGER.info("Adding task with zip name : " + zipName);
            this.exec.submit(new DataProcessor(zipName, password));
        } else {
            throw new RejectedExecutionException("executor service is shutting down");
        }
    }

    /**
     * Stops all zip processing
     */
    public void shutdown() {
        LOGGER.info("Shutting down DataQueueHandler");
        // Already queued tasks still run; the call neither waits for them nor interrupts them.
        this.exec.shutdown();
    }

}
