/*
 * Base for correlation executors that wraps a subclass's analysis in optional locking and supplies
 * shared helpers. execute takes the input's processing lock only when the input asks for it and
 * supplies one, runs startCorrelationAnalysisProcess, and releases the lock in a finally block so
 * a thrown error cannot leave it held. getDefaultRuleSelector builds the selector that yields data
 * combinations, and clean, used after each reported match, records diagnostics, lets the selector
 * drop matched data and trims duplicate containers. Busy state and status go through the
 * StatusHandler, a fresh StatusHandlerImpl unless one is passed in.
 */
package com.calvodex.ela.server.correlation.core.analyzer;

import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ela.server.correlation.callback.CorrelationCallBack;
import com.calvodex.ela.server.correlation.common.data.CommonDataHelper;
import com.calvodex.ela.server.correlation.common.data.PreProcessDataHandler;
import com.calvodex.ela.server.correlation.core.analyzer.selector.CorrelationExecutionHandler;
import com.calvodex.ela.server.correlation.core.analyzer.selector.PreProcessDataSelector;
import com.calvodex.ela.server.correlation.core.analyzer.selector.RuleSelector;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.constants.ExecutorStatus;
import com.calvodex.ela.server.correlation.core.data.ResponseContainer;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;
import com.calvodex.ela.server.correlation.core.diagnostics.CorrelationDiagnosticsDataContainer;
import com.calvodex.ela.server.correlation.core.executors.CorrelationExecutor;
import com.calvodex.ela.server.correlation.core.status.StatusHandler;
import com.calvodex.ela.server.correlation.core.status.StatusHandlerImpl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public abstract class CommonAnalyzer implements CorrelationExecutor
{
    private static final Logger LOGGER = Logger.getLogger(CommonAnalyzer.class.getName());
    private final CorrelationCallBack callBack;
    private final AnalyzerInput input;
    private final StatusHandler statusHandler;
    private final long timeOut;
    /**
     * Wall-clock start in milliseconds, set by subclasses when analysis begins and compared
     * against the timeout.
     */
    protected long startTime;
    /**
     * Read from configuration per instance; subclasses use it as the interval, in loop iterations,
     * between timeout checks.
     */
    protected final long iterationLimit=CorrConfigInfo.getCorr_analyzer_iterator_limit();

    public CommonAnalyzer(AnalyzerInput input, CorrelationCallBack callBack, long timeout) {
        this.callBack = Objects.requireNonNull(callBack);
        this.input=Objects.requireNonNull(input);
        this.statusHandler=new StatusHandlerImpl();
        this.timeOut=timeout;
    }

    public CommonAnalyzer(AnalyzerInput input, CorrelationCallBack callBack,StatusHandler statusHandler,long timeOut){
        this.callBack = Objects.requireNonNull(callBack);
        this.input=Objects.requireNonNull(input);
        this.statusHandler=Objects.requireNonNull(statusHandler);
        this.timeOut=timeOut;
    }

    @Override
    public final void execute(){
        // Local nanosecond timestamp used only for the duration logs; it is separate from the
        // protected startTime field.
        long startTime = System.nanoTime();
        LOGGER.log(Level.FINER,"Correlation Analyzer initiated for : {0}",input.getIdentity());
        if(input.isLockNeeded() && input.getProcessingLock()!=null){
            LOGGER.log(Level.FINER,"Correlation Analyzer entered in lock block : {0}",input.getIdentity());
            input.getProcessingLock().lock();
            try{
                LOGGER.log(Level.FINER,"Correlation Analyzer process started : {0}",input.getIdentity());
                startCorrelationAnalysisProcess();
                LOGGER.log(Level.FINER,"Correlation Analysis process completed Time taken : {0}", System.nanoTime() - startTime);
            }finally {
                input.getProcessingLock().unlock();
            }
        }else{
            LOGGER.log(Level.FINER,"Correlation Analyzer process started : {0}",input.getIdentity());
            startCorrelationAnalysisProcess();
            LOGGER.log(Level.FINER,"Correlation Analysis process completed Time taken : {0}", System.nanoTime() - startTime);
        }
    }

    protected abstract void startCorrelationAnalysisProcess() ;

    @Override
    public void setStatus(ExecutorStatus status) {
        statusHandler.setStatus(status);
    }

    @Override
    public boolean isBusy() {
        return statusHandler.isBusy();
    }

    /**
     * Only actions whose original container is a duplicate container are trimmed. For each
     * selected time and count, the first count entries stored at that time are cleared from the
     * working container; e.g. original list [a,b,c] at time 100 with a selected count of 2 clears
     * [a,b]. Every action in processThis is expected to have a response entry.
     */
    protected final void removeProcessedInfoCacheInCustomContainer(
            Map<Long, SortedContainer> processThis, Map<Long, ResponseContainer> response)
    {
        processThis.forEach((actionID,container)->{
            ResponseContainer responseCon= response.get(actionID);
            SortedContainer originalContainer=responseCon.getOriginalContainer();
            if(originalContainer.isDuplicateContainer()){
                responseCon.getSelectedData().forEach((time,limit)->{
                    List<String> existing=originalContainer.get(time);
                    if(existing!=null){
                        List<String> dataCopy=existing.stream().limit(limit.intValue()).collect(Collectors.toList());
                        container.clearCorrelatedActions(time,dataCopy);
                    }
                });
            }
        });
    }

    protected RuleSelector getDefaultRuleSelector(AnalyzerInput input){
        final PreProcessDataHandler dataHandler= CommonDataHelper.getPreProcessDataHandler(input.getContainer());
        final Map<Long,Map<String,Map<String,Long>>> limitMap= PreProcessDataSelector.getCurrentProcessingLimitMap(dataHandler);
        // The handler is looked up before the check; a null or empty limit map returns null, which
        // the caller treats as nothing to analyse.
        final CorrelationExecutionHandler correlationExecutionHandler=(CorrelationExecutionHandler) ObjectFactory.getImplClassObj("CORRELATION_EXECUTION_HANDLER");
        if(limitMap == null || limitMap.isEmpty()){
            return null;
        }
        return correlationExecutionHandler.createRuleContainerSelector(limitMap,dataHandler);
    }

    protected void clean(RuleSelector selector,Map<Long,SortedContainer> data, Map<Long, ResponseContainer> response)
    {
        // When diagnostics are on, every non-null action id in the response is recorded as removed
        // for this rule.
        if (CorrConfigInfo.getCorrelationDiagnosticsFlag())
        {
            for(final Long actionID : response.keySet())
            {
                if (actionID != null)
                {
                    CorrelationDiagnosticsDataContainer.addEntryToRemovedRuleMap(input.getIdentity(), actionID);
                }
            }
        }
        // The selector is cleaned before the duplicate containers are trimmed.
        selector.clean(response);
        removeProcessedInfoCacheInCustomContainer(data,response);
    }

    public CorrelationCallBack getCallBack() {
        return callBack;
    }

    public AnalyzerInput getAnalyzerInput() {
        return input;
    }

    @Override
    public  Object getIdentity() {
        return input.getIdentity();
    }

    public long getTimeout() {
        return timeOut;
    }

    public StatusHandler getStatusHandler() {
        return statusHandler;
    }
}
