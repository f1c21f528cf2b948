/*
 * Runs correlation rules on a static worker pool that reads from an unbounded LinkedBlockingQueue.
 * Requests enter through an inflow manager with busy-state handling on, so a request that is busy
 * when submitted is parked and retried later. For a registered rule id, each worker runs the rule
 * on its own single-thread executor and waits at most RULE_TIMEOUT milliseconds. The Future is
 * recorded per rule id in RULE_FUTURE_MAP, so unloadRule can cancel the rule's tasks and
 * removeCompletedFutureEntries can prune the finished ones.
 */
package com.calvodex.ela.server.correlation.core.executors;

import com.calvodex.ela.server.correlation.core.CorrelationRuleContainer;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.constants.ExecutorStatus;
import com.calvodex.itsf.common.executors.processor.CommonQueueProcessor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutor;
import com.calvodex.itsf.common.executors.processor.ProcessorPoolExecutorImpl;
import com.calvodex.itsf.common.executors.queue.CommonQueueImpl;
import com.calvodex.itsf.common.executors.queue.ConcurrentQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CorrelationRuleExecutor extends CommonQueueProcessor<CorrelationExecutor> {

    private static final Logger LOGGER = Logger.getLogger(CorrelationRuleExecutor.class.getName());

    private static final ConcurrentQueue<CorrelationExecutor> QUEUE = new CommonQueueImpl<>(new LinkedBlockingQueue<>());

    private static final ProcessorPoolExecutor EXECUTOR;

    private static final ProcessInflowManager<CorrelationExecutor> INFLOW_HANDLER;

    private static final long RULE_TIMEOUT = CorrConfigInfo.getRule_processor_timeout();

    /**
     * Maps a rule identity to the Futures of every execution submitted for it. A list grows by one
     * entry per run until it is pruned or removed.
     */
    private static final Map<Object, List<Future<?>>> RULE_FUTURE_MAP = new ConcurrentHashMap<>();

    static {
        final CorrelationRuleExecutor RULE_PROCESSOR = new CorrelationRuleExecutor(QUEUE);
        int maxThreads = CorrConfigInfo.getDefault_max_rule_processors();
        EXECUTOR = new ProcessorPoolExecutorImpl(RULE_PROCESSOR, "correlation[rule][processor]", maxThreads);
        // Passing true turns on busy-state parking and periodic retry in the inflow manager.
        INFLOW_HANDLER = new ProcessInflowManager<>(QUEUE, true);
        for (int index = 0; index < maxThreads; index++) {
            try {
                EXECUTOR.addProcessor();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Enhanced Rule Processor
     *
     * @param queue
     * @throws IllegalArgumentException
     */
    private CorrelationRuleExecutor(final ConcurrentQueue<CorrelationExecutor> queue) throws IllegalArgumentException {
        super(queue);
    }

    @Override
    protected CorrelationExecutor getData() throws InterruptedException {
        return QUEUE.get();
    }

    @Override
    public void process(final CorrelationExecutor data) throws Exception {
        data.setStatus(ExecutorStatus.STARTED);
        try {
            // The identity is cast to Long. A non-Long identity throws ClassCastException, which
            // the generic catch logs. An unregistered rule runs nothing but is still marked
            // COMPLETED.
            if (CorrelationRuleContainer.isRuleRegistered((Long) data.getIdentity())) {
                // Running the rule on a separate thread lets this worker bound its wait with a
                // timeout. A timed-out task is not cancelled here; it keeps running on its own
                // thread until it ends or unloadRule cancels it.
                ExecutorService ruleTaskExecutor = Executors.newSingleThreadExecutor();
                Future<?> futureTask = ruleTaskExecutor.submit(data::execute);
                // Let the worker thread end once the submitted rule task finishes
                ruleTaskExecutor.shutdown();
                // For example, rule 7 run three times holds three Futures. If two are done,
                // removeCompletedFutureEntries(7) leaves one.
                List<Future<?>> futureTaskList = RULE_FUTURE_MAP.computeIfAbsent(data.getIdentity(),k -> new ArrayList<>());
                futureTaskList.add(futureTask);
                futureTask.get(RULE_TIMEOUT, TimeUnit.MILLISECONDS);
            }
        } catch (ExecutionException | TimeoutException exp) {
            // An ExecutionException wraps whatever execute threw. A TimeoutException follows
            // RULE_TIMEOUT milliseconds without a result. Both are logged with only the rule id.
            LOGGER.log(Level.FINER, "Rule process intrupted rule id- {0}", data.getIdentity());
        } catch (Exception exp ) {
            LOGGER.log(Level.FINER,"Unable to process rule",exp);
        } finally {
            // The status becomes COMPLETED on every path, including when the rule was skipped or
            // failed.
            data.setStatus(ExecutorStatus.COMPLETED);
        }
    }

    /**
     * Add a correlation request to the inflow
     * of queue.
     *
     * @param request
     */
    public static void add(final CorrelationExecutor request) {
        INFLOW_HANDLER.add(request);
    }

    public static void unloadRule(final Long ruleId) {
        // Removing the whole entry and calling cancel(true) interrupts any task still running for
        // the rule. A rule with no entry is a no-op.
        List<Future<?>> futureList = RULE_FUTURE_MAP.remove(ruleId);
        if (futureList != null) {
            futureList.forEach(future -> {
                if (future != null) {
                    future.cancel(true);
                }
            });
        }
    }

    public static ConcurrentQueue<CorrelationExecutor> getQueue() {
        return QUEUE;
    }

    public static void removeCompletedFutureEntries(Long ruleId) {
        try {
            List<Future<?>> futureList = RULE_FUTURE_MAP.get(ruleId);
            if (futureList != null) {
                LOGGER.log(Level.INFO,"Removing older futureList entries for ruleID : {0} || Initial count : {1} ",new Object[]{ruleId,futureList.size()});
                // isDone is true for completed, failed and cancelled tasks alike, so all three are
                // dropped. The map entry stays, even if it is left empty.
                futureList.removeIf(future -> future!=null && future.isDone());
                LOGGER.log(Level.INFO,"FutureList entries for ruleID : {0} || Final count : {1} ",new Object[]{ruleId,futureList.size()});
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
