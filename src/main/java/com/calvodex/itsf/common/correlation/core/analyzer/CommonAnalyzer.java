/*
 * Provides the shared run logic for correlation analyzers. execute optionally holds the rule
 * container's lock around the abstract startCorrelationAnalysisProcess, which subclasses
 * implement. Status calls go to a StatusHandler, which is either passed in or loaded by key from
 * ObjectFactory. Helpers build a RuleSelector from the pre-processing limit map and, after a run,
 * clean the selector and remove consumed entries from duplicate containers. The iteration limit is
 * read from the correlation configuration in both constructors.
 */
package com.calvodex.itsf.common.correlation.core.analyzer;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.itsf.common.correlation.core.analyzer.selector.CorrelationExecutionHandler;
import com.calvodex.itsf.common.correlation.core.analyzer.selector.PreProcessDataSelector;
import com.calvodex.itsf.common.correlation.core.analyzer.selector.RuleSelector;
import com.calvodex.itsf.common.correlation.core.callback.CorrelationCallBack;
import com.calvodex.itsf.common.correlation.core.constants.ExecutorStatus;
import com.calvodex.itsf.common.correlation.core.data.ResponseContainer;
import com.calvodex.itsf.common.correlation.core.data.SortedContainer;
import com.calvodex.itsf.common.correlation.core.executors.CorrelationExecutor;
import com.calvodex.itsf.common.correlation.core.status.StatusHandler;
import com.calvodex.itsf.common.correlation.data.PreProcessDataHandler;
import com.calvodex.itsf.common.correlation.data.ProcessDataHandlerFactory;
import com.calvodex.itsf.common.correlation.util.CorrelationFactory;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public abstract class CommonAnalyzer implements CorrelationExecutor {

    private final static Logger LOGGER = java.util.logging.Logger.getLogger(CommonAnalyzer.class.getName());

    private final StatusHandler statusHandler;
    private final CorrelationCallBack callBack;
    private final AnalyzerInput input;
    private final long timeout;

    /**
     * execute declares a local variable of the same name, so it never sets this field.
     */
    protected long startTime;
    protected long iterationLimit;

    public CommonAnalyzer(
            final AnalyzerInput input,
            final CorrelationCallBack callBack,
            long timeout
    ) throws Exception {
        this.callBack = Objects.requireNonNull(callBack);
        this.input = Objects.requireNonNull(input);
        // Loaded by the configured key and cast, so a missing or mismatched implementation fails
        // here and the analyzer is never constructed.
        this.statusHandler = (StatusHandler) ObjectFactory.getInstance().getImpl("CORRELATION_STATUS_HANDLER_IMPL_CLASS");
        this.timeout = timeout;
        this.iterationLimit = CorrelationFactory.getCorrelationCoreConfigAdapter().getCorrelationAnalyzerIteratorLimit();
    }

    public CommonAnalyzer(AnalyzerInput input, CorrelationCallBack callBack, StatusHandler statusHandler, long timeOut) throws Exception {
        this.callBack = Objects.requireNonNull(callBack);
        this.input = Objects.requireNonNull(input);
        this.statusHandler = Objects.requireNonNull(statusHandler);
        this.timeout = timeOut;
        this.iterationLimit = CorrelationFactory.getCorrelationCoreConfigAdapter().getCorrelationAnalyzerIteratorLimit();
    }

    @Override
    public final void execute() {
        long startTime = System.nanoTime();
        LOGGER.log(Level.FINER, "Correlation Analyzer initiated for : {0}", input.getIdentity());
        // The lock is fetched again for both lock and unlock. Unlock runs in finally, so the lock
        // is released even when the analysis throws.
        if (input.isLockNeeded() == true && input.getProcessingLock() != null) {
            LOGGER.log(Level.FINER, "Correlation Analyzer entered in lock block : {0}", input.getIdentity());
            input.getProcessingLock().lock();
            try {
                LOGGER.log(Level.FINER, "Correlation Analyzer process started : {0}", input.getIdentity());
                startCorrelationAnalysisProcess();
                LOGGER.log(Level.FINER, "Correlation Analysis process completed Time taken : {0}", (System.nanoTime() - startTime));
            } finally {
                input.getProcessingLock().unlock();
            }
        } else {
            LOGGER.log(Level.FINER, "Correlation Analyzer process started : {0}", input.getIdentity());
            startCorrelationAnalysisProcess();
            LOGGER.log(Level.FINER, "Correlation Analysis process completed Time taken : {0}", (System.nanoTime() - startTime));
        }

    }

    protected abstract void startCorrelationAnalysisProcess();

    @Override
    public void setStatus(ExecutorStatus status) {
        statusHandler.setStatus(status);
    }

    @Override
    public boolean isBusy() {
        return statusHandler.isBusy();
    }

    /**
     * Both maps are keyed by action id, and each action in processThis needs a response entry.
     * Only duplicate-type original containers are cleaned. For each selected time, the first
     * `limit` stored values are cleared, so a time holding [a,b,c] with limit 2 clears [a,b].
     * Times no longer stored are skipped.
     */
    protected final void removeProcessedInfoCacheInCustomContainer(Map<Long, SortedContainer> processThis, Map<Long, ResponseContainer> response) {
        processThis.forEach(
                (actionID, container) -> {
                    ResponseContainer responseCon = response.get(actionID);
                    SortedContainer originalContainer = responseCon.getOriginalContainer();
                    if (originalContainer.isDuplicateContainer()) {
                        responseCon.getSelectedData().forEach((time, limit) -> {
                            List<String> existing = originalContainer.get(time);
                            if (existing != null) {
                                List<String> dataCopy = existing.stream().limit(limit).collect(Collectors.toList());
                                container.clearCorrelatedActions(time, dataCopy);
                            }
                        });
                    }
                });
    }

    /**
     * Returns null when the limit map is null or empty, and also when building the handler or the
     * selector throws, so callers must expect null.
     */
    protected RuleSelector getDefaultRuleSelector(AnalyzerInput input) {
        final PreProcessDataHandler dataHandler = ProcessDataHandlerFactory.getPreProcessDataHandler(input.getContainer());
        Map<Long, Map<String, Map<String, Long>>> limitMap = PreProcessDataSelector.getCurrentProcessingLimitMap(dataHandler);
        if (limitMap != null && !limitMap.isEmpty()) {
            try {
                CorrelationExecutionHandler correlationExecutionHandler = CorrelationFactory.getCorrelationCoreConfigAdapter().getCorrelationExecutorHandlerClass();
                return correlationExecutionHandler.createRuleContainerSelector(limitMap, dataHandler);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The selector is cleaned with the response before the consumed entries are removed from the
     * data containers.
     */
    protected void clean(RuleSelector selector, Map<Long, SortedContainer> data, Map<Long, ResponseContainer> response) {
        selector.clean(response);
        removeProcessedInfoCacheInCustomContainer(data, response);
    }

    public CorrelationCallBack getCallBack() {
        return callBack;
    }

    public AnalyzerInput getAnalyzerInput() {
        return input;
    }

    @Override
    public Object getIdentity() {
        return input.getIdentity();
    }

    public long getTimeout() {
        return timeout;
    }

    public StatusHandler getStatusHandler() {
        return statusHandler;
    }

}
