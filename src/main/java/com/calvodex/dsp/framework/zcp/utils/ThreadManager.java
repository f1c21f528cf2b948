/*
 * Keeps a process-wide registry of named scheduled thread pools. setupExecutorService creates and
 * registers a pool once per name, and getExecutor looks it up later. Setup must therefore run
 * before a caller fetches the pool.
 */
package com.calvodex.dsp.framework.zcp.utils;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadManager {

    private static final Logger LOGGER = Logger.getLogger(ThreadManager.class.getName());

    /**
     * Shared by both methods; Hashtable rejects null keys, so a null pool name throws
     * NullPointerException.
     */
    static Hashtable<String, ExecutorService> executorList = new Hashtable<String, ExecutorService>();

    public static void setupExecutorService(String threadPoolName, int threadPoolSize) {
        // A name already registered is left untouched, even when threadPoolSize differs from the
        // first call.
        if (!executorList.containsKey(threadPoolName)) {
            // The pool name is used as the Guava name format, so all threads carry that exact name
            // unless it contains a %d placeholder.
            ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat(threadPoolName).build();
            ExecutorService executor = Executors.newScheduledThreadPool(threadPoolSize, threadFactory);
            executorList.put(threadPoolName, executor);
            LOGGER.log(Level.INFO, "New Scheduled ThreadPool Created. ThreadPoolName: {0}, ThreadPoolSize: {1}", new Object[] {threadPoolName, threadPoolSize});
        }
    }

    /**
     * Returns null for a name that was never set up.
     */
    public static ExecutorService getExecutor(String executor_name) {
        return executorList.get(executor_name);
    }

}
