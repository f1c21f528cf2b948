/*
 * Sits in front of a CommonQueue and admits a request only when its isBusy is false. It first sets
 * the status to QUEUED and resets it to IDLE if the queue throws. Each add and put runs under one
 * fair lock. With busy-state handling on, busy requests are kept in a concurrent map. A single
 * scheduled thread retries them every configured period under the same lock and drops each one
 * from the map once it is queued. With handling off, busy requests are simply not queued.
 */
package com.calvodex.ela.server.correlation.core.executors;

import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.constants.ExecutorStatus;
import com.calvodex.itsf.common.executors.queue.CommonQueue;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessInflowManager<T extends CorrelationExecutor> implements CommonQueue<T> {

    /**
     * The lock is fair, so waiting submitters get it in arrival order. The retry task also holds
     * it, so a retry pass never interleaves with new submissions on the busy map.
     */
    private final Lock inflowLock = new ReentrantLock(true);
    private final CommonQueue<T> queue;
    private static final Logger LOGGER = Logger.getLogger(ProcessInflowManager.class.getName());
    /**
     * The busy map and scheduler are created only in initBsyStateHandlers and stay null when
     * handling is off. Requests are keyed by their own equals and hashCode, so equal requests
     * collapse into one parked entry.
     */
    private ConcurrentHashMap<T, Boolean> bsy_state_request = null;
    private ScheduledExecutorService bsy_status_request_handler = null;
    private boolean bsyStateHandling = false;

    /**
     * Creates an inflow manager over the given queue; busy requests are
     * retried periodically when busy state handling is enabled.
     *
     * @param queue
     */
    public ProcessInflowManager(final CommonQueue<T> queue, boolean handleBsyState) {
        this.queue = Objects.requireNonNull(queue);
        bsyStateHandling = handleBsyState;
        if (bsyStateHandling) {
            initBsyStateHandlers();
        }
    }

    private void initBsyStateHandlers() {
        bsy_state_request = new ConcurrentHashMap<>();
        bsy_status_request_handler = new ScheduledThreadPoolExecutor(1) {
            @Override
            protected void beforeExecute(Thread paramThread, Runnable paramRunnable) {
                paramThread.setName("correlation[inflow][busy]");
                super.beforeExecute(paramThread, paramRunnable);
            }
        };
        // With fixed delay, the first pass runs one period after construction and each later pass
        // starts one period after the previous one ends. For example, a 500 ms setting gives
        // passes about 500 ms apart, however long each pass takes.
        bsy_status_request_handler.scheduleWithFixedDelay(() -> {
            inflowLock.lock();
            try {
                LOGGER.log(Level.FINER, "Busy request processor initiator : {0} ", bsy_state_request);
                // Retries always use the add path, even for requests first submitted with put.
                // ConcurrentHashMap's key-set iteration tolerates the removals addWithBsyHandling
                // makes during the loop.
                bsy_state_request.keySet().forEach(request -> addWithBsyHandling(request, false));
            } finally {
                inflowLock.unlock();
            }
        }, CorrConfigInfo.getDefaultProcessorBsyRequestPrsPeriod(),
                CorrConfigInfo.getDefaultProcessorBsyRequestPrsPeriod(),
                TimeUnit.MILLISECONDS);
    }

    @Override
    public void add(final T data) {
        inflowLock.lock();
        try {
            if (bsyStateHandling) {
                addWithBsyHandling(data, true);
            } else {
                directAdd(data);
            }
        } finally {
            inflowLock.unlock();
        }
    }

    @Override
    public void put(final T data) {
        inflowLock.lock();
        try {
            if (bsyStateHandling) {
                putWithBsyHandling(data, true);
            } else {
                directPut(data);
            }
        } finally {
            inflowLock.unlock();
        }
    }

    private void directAdd(final T data) {
        // A busy request is dropped silently here because nothing records it for a retry.
        if (!data.isBusy()) {
            data.setStatus(ExecutorStatus.QUEUED);
            try {
                queue.add(data);
            } catch (Exception exp) {
                data.setStatus(ExecutorStatus.IDLE);
            }
        }
    }

    private void directPut(final T data) {
        if (!data.isBusy()) {
            data.setStatus(ExecutorStatus.QUEUED);
            try {
                queue.put(data);
            } catch (Exception exp) {
                data.setStatus(ExecutorStatus.IDLE);
            }
        }
    }

    private void addWithBsyHandling(final T request, boolean update) {
        // The membership check is made before the busy check. When the request is no longer busy,
        // its parked entry is removed before it is queued, so the retry task will not queue it a
        // second time.
        boolean isAlreadyExists = bsy_state_request.containsKey(request);
        if (!request.isBusy()) {
            if (isAlreadyExists) {
                bsy_state_request.remove(request);
            }
            request.setStatus(ExecutorStatus.QUEUED);
            try {
                queue.add(request);
            } catch (Exception exp) {
                request.setStatus(ExecutorStatus.IDLE);
            }
        } else {
            // A new submission (update true) always re-parks the request and logs. A retry pass
            // (update false) leaves an already parked request untouched.
            if (!isAlreadyExists || update) {
                LOGGER.log(Level.FINER, "Correlation already running updating BSY_STATE_REQUEST Queue : {0}", request);
                bsy_state_request.put(request, Boolean.TRUE);
            }
        }
    }

    private void putWithBsyHandling(final T request, boolean update) {
        // This mirrors addWithBsyHandling and shares the same busy map. The only difference is
        // that a request that is not busy goes to the queue through put.
        boolean isAlreadyExists = bsy_state_request.containsKey(request);
        if (!request.isBusy()) {
            if (isAlreadyExists) {
                bsy_state_request.remove(request);
            }
            request.setStatus(ExecutorStatus.QUEUED);
            try {
                queue.put(request);
            } catch (Exception exp) {
                request.setStatus(ExecutorStatus.IDLE);
            }
        } else {
            if (!isAlreadyExists || update) {
                LOGGER.log(Level.FINER, "Correlation already running updating BSY_STATE_REQUEST Queue : {0}", request);
                bsy_state_request.put(request, Boolean.TRUE);
            }
        }
    }
}
