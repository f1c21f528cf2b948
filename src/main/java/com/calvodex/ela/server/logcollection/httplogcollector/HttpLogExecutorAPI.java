/*
 * Lazily created singleton that owns the queue of HttpLogProcessor jobs and the pool of workers
 * draining it. The first getInstance call builds the deque-backed queue, reads the thread limit
 * from system configuration and starts that many processors; add then only enqueues work for them.
 */
package com.calvodex.ela.server.logcollection.httplogcollector;

import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HttpLogExecutorAPI {
    private static final Logger LOGGER = Logger.getLogger(HttpLogExecutorAPI.class.getName());

    private final ConcurrentQueue<HttpLogProcessor> queue;

    private static HttpLogExecutorAPI executorAPI = null;

    private static ProcessorPoolExecutor processorPoolExecutor;

    private HttpLogExecutorAPI() {
        queue = new CommonQueueImpl<>(new LinkedBlockingDeque<>());
        // The limit defaults to "5" when unset; a non-numeric value throws NumberFormatException
        // out of the constructor.
        int maxThreads = Integer.parseInt((String) CommonUtil.getSysConfigurations("HTTP_LOG_THREAD_LIMIT").getOrDefault("HTTP_LOG_THREAD_LIMIT","5"));
        processorPoolExecutor = new ProcessorPoolExecutorImpl(new HttpLogExecutor(queue),maxThreads);
        // A processor that fails to start is logged and skipped, so fewer than maxThreads workers
        // may run.
        for (int threads = 0; threads < maxThreads; threads++) {
            try {
                processorPoolExecutor.addProcessor();
            } catch (IllegalAccessException exception) {
                LOGGER.log(Level.SEVERE, exception.getLocalizedMessage(),exception);
            }
        }
    }

    public static HttpLogExecutorAPI getInstance() {
        if (executorAPI == null) {
            executorAPI = new HttpLogExecutorAPI();
        }
        return executorAPI;
    }

    public void add(HttpLogProcessor jsonObject) throws Exception {
        this.queue.add(jsonObject);
    }
}
