/*
 * Drives the analyzer both on a schedule and on demand. A static block starts a single-thread
 * dispatcher that runs at startup and then ten seconds after each run ends. When the analyzer's
 * queue is not empty, the dispatcher hands the analyzer to ActivityRequestExecutor; the dispatcher
 * is also registered for shutdown. enqueueDoc adds a document and forces a hand-off when the queue
 * passes ten entries. ADDTOQUEUE gates hand-offs, and PENDINGPROCESS records a refused hand-off so
 * that enableExecution can replay it.
 */
package com.calvodex.ela.server.correlation.session.analyzer;

import com.calvodex.ela.server.correlation.common.handler.ExecutorServiceHandler;
import com.calvodex.ela.server.correlation.session.data.ActivityDocData;
import com.calvodex.ela.server.correlation.session.processor.ActivityRequestExecutor;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WinActivityInitiatorReqHandler {
    private static final Logger LOGGER = Logger.getLogger(WinActivityInitiatorReqHandler.class.getName());

    private static final ScheduledExecutorService DISPATCHER;
    private static final WinActivityInitiatorReqHandler INSTANCE;
    /**
     * While true, hand-offs go through; while false, a requested hand-off only sets
     * PENDINGPROCESS.
     */
    private static final AtomicBoolean ADDTOQUEUE = new AtomicBoolean(true);
    private static final AtomicBoolean PENDINGPROCESS = new AtomicBoolean(false);

    static {
        INSTANCE = new WinActivityInitiatorReqHandler();
        // beforeExecute names the pool thread before each run.
        DISPATCHER = new ScheduledThreadPoolExecutor(1) {
            @Override
            protected void beforeExecute(Thread paramThread, Runnable paramRunnable) {
                paramThread.setName("correlation[session][init][dispatcher]");
                super.beforeExecute(paramThread, paramRunnable);
            }
        };
        // Fixed delay: the next run starts ten seconds after the previous one finishes.
        DISPATCHER.scheduleWithFixedDelay(() -> {
            try {
                handleRequests();
            } catch (Throwable throwable) {
                LOGGER.log(Level.WARNING, "Error occurred during windows activity processing {0}", throwable);
            }
        }, 0, 10L * 1000, TimeUnit.MILLISECONDS);
        ExecutorServiceHandler.registerExecutorForShutdown(DISPATCHER);
    }

    public static WinActivityInitiatorReqHandler getInstance() {
        return INSTANCE;
    }

    /**
     * For example, the eleventh distinct queued document gives a size of 11 and forces a hand-off
     * before the timer fires.
     */
    public static void enqueueDoc(ActivityDocData docData, Map map) {
        final int size = WinActivityInitiatorAnalyzer.getInstance().enqueue(docData);
        if (size > 10) {
            processRequests();
            LOGGER.log(Level.FINER, "Activity initiator queue size limit exceeded. Doing force process. Size = {0}", size);
        }
        LOGGER.log(Level.FINER, "Queued doc for win-session analysis {0} Current queue size {1}", new Object[]{docData.getDocID(), size});
    }

    /**
     * Shared by the timer path and the size trigger in enqueueDoc.
     */
    private static void processRequests() {
        try {
            if (ADDTOQUEUE.get()) {
                ActivityRequestExecutor.add(WinActivityInitiatorAnalyzer.getInstance());
            } else {
                PENDINGPROCESS.set(true);
            }
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Error occurred during windows activity initiator processing {0}", exp.getMessage());
        }
    }

    private static void handleRequests() {
        if (WinActivityInitiatorAnalyzer.getInstance().getQueueSize() > 0) {
            LOGGER.log(Level.FINE, "Invoking windows initiator analyzer");
            processRequests();
        }
    }

    /**
     * Replays a refused hand-off directly, without going through the ADDTOQUEUE check.
     */
    public static void enableExecution() {
        ADDTOQUEUE.set(true);
        if (PENDINGPROCESS.get()) {
            forceEnqueue();
        }
    }

    public static void disableExecution() {
        ADDTOQUEUE.set(false);
    }

    private static void forceEnqueue() {
        try {
            ActivityRequestExecutor.add(WinActivityInitiatorAnalyzer.getInstance());
        } catch (Exception exp) {
            LOGGER.log(Level.WARNING, "Error occurred during windows activity initiator processing {0}", exp.getMessage());
        }
    }
}
