/*
 * Walks the combinations a rule selector yields and hands each non-empty one to the subclass's
 * process method. Analysis stops early when the timeout flag is on and elapsed milliseconds exceed
 * the timeout; subclasses reach the same check through checkAnalyzerTimeLimit.
 */
package com.calvodex.ela.server.correlation.core.analyzer;

import com.calvodex.ela.server.correlation.callback.CorrelationCallBack;
import com.calvodex.ela.server.correlation.core.analyzer.selector.RuleSelector;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;
import com.calvodex.ela.server.correlation.core.status.StatusHandler;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class DSelectorBAnalyzer extends CommonAnalyzer
{
    /**
     * Read from configuration per instance; when false no timeout is enforced here or in
     * subclasses that test it.
     */
    protected boolean executorTimeoutFlag = CorrConfigInfo.getCorrelationExecutorTimeoutFlag();

    private static final Logger LOGGER = Logger.getLogger(DSelectorBAnalyzer.class.getName());
    public DSelectorBAnalyzer(AnalyzerInput input, CorrelationCallBack callBack, long timeOut) {
        super(input, callBack, timeOut);
    }

    public DSelectorBAnalyzer(AnalyzerInput input, CorrelationCallBack callBack, StatusHandler handler,long timeOut) {
        super(input, callBack,handler,timeOut);
    }

    @Override
    protected final void startCorrelationAnalysisProcess()
    {
        AnalyzerInput input = super.getAnalyzerInput();
        RuleSelector selector = super.getDefaultRuleSelector(input);
        startTime = System.currentTimeMillis();
        if(selector==null){
            LOGGER.log(Level.FINER,"createRuleContainerSelector returned null");
            return;
        }
        int combinations = 0;
        // A do-while, so next is called once even if the selector has nothing further; null or
        // empty combinations are skipped without being counted.
        do {
            final Map<Long, SortedContainer> processThis = selector.next();
            if(processThis != null && !processThis.isEmpty()) {
                combinations++;
                LOGGER.log(Level.FINER, "Selector moved to next point : {0}", processThis);
                process(selector,processThis);
                if (executorTimeoutFlag && checkAnalyzerTimeLimit())
                {
                    LOGGER.log(Level.FINER,"Correlation analyzer process Interrupted due to timeout");
                    break;
                }
            }
        }while (selector.hasNext());
        LOGGER.log(Level.FINER,"Correlation analyzer process completed for rule : {0},  combinations {1}",new Object[]{input.getIdentity(), combinations});
    }
    /**
     * Example: startTime 1000, now 6001, timeout 5000 gives 5001 > 5000, so true; elapsed time
     * equal to the timeout still counts as in time.
     */
    protected boolean checkAnalyzerTimeLimit()
    {
        return (System.currentTimeMillis() - startTime) > getTimeout();
    }
    protected abstract void process(RuleSelector selector,Map<Long, SortedContainer> data);
}
