package com.calvodex.itsf.common.correlation.core.analyzer;

import com.calvodex.itsf.common.correlation.core.analyzer.selector.RuleSelector;
import com.calvodex.itsf.common.correlation.core.callback.CorrelationCallBack;
import com.calvodex.itsf.common.correlation.core.data.SortedContainer;
import com.calvodex.itsf.common.correlation.core.status.StatusHandler;
import com.calvodex.itsf.common.correlation.util.CorrelationFactory;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstract type of RuleContainerSelectorBased Analyzer forms the base for the Single and Multi Action Analyzers.
 */
abstract class DSelectorBAnalyzer extends CommonAnalyzer {

    /**
     * Read once when the analyzer is built. When false, no time limit is ever checked, here or in
     * the subclasses.
     */
    protected boolean executorTimeoutFlag = CorrelationFactory.getCorrelationCoreConfigAdapter().getCorrelationExecutorTimeoutFlag();

    private static final Logger LOGGER = Logger.getLogger(DSelectorBAnalyzer.class.getName());


    public DSelectorBAnalyzer(final AnalyzerInput analyzerInput, final CorrelationCallBack callback,
                             final long timeOut) throws Exception {
        super(analyzerInput, callback, timeOut);
    }

    public DSelectorBAnalyzer(final AnalyzerInput analyzerInput, final CorrelationCallBack callback,
                             final StatusHandler statusHandler, final long timeOut) throws Exception {
        super(analyzerInput, callback, statusHandler, timeOut);
    }

    @Override
    protected final void startCorrelationAnalysisProcess() {
        AnalyzerInput input = super.getAnalyzerInput();
        RuleSelector ruleSelector = super.getDefaultRuleSelector(input);
        // Set before the loop so that every time check, including those inside process, measures
        // from the start of the whole analysis.
        this.startTime = System.currentTimeMillis();
        if(ruleSelector == null) {
            LOGGER.log(Level.FINER, "createRuleContainerSelector returned null");
            return;
        }
        int combinations = 0;
        // next() runs at least once, even if hasNext() is already false. An exception from next()
        // ends all remaining combinations. A null or empty map is skipped without being counted.
        do {
            Map<Long, SortedContainer> processThis;
            try {
                processThis = ruleSelector.next();
            } catch (Exception e) {
                break;
            }
            if(processThis == null || processThis.isEmpty()) {
                continue;
            }
            combinations += 1;
            LOGGER.log(Level.FINER, "Selector moved to next point : {0}", processThis);
            process(ruleSelector, processThis);
            // Checked only after a whole combination finishes, so one long combination can run
            // past the limit.
            if(executorTimeoutFlag && checkAnalyzerTimeLimit()){
                LOGGER.log(Level.FINER, "Correlation Analyzer process Interrupted due to timeout");
                break;
            }
        } while (ruleSelector.hasNext());
        LOGGER.log(Level.FINER, "Correlation analyzer process completed for rule : {0},  combinations {1}",
                new Object[]{input.getIdentity(), combinations});
    }
    protected boolean checkAnalyzerTimeLimit(){
        // Milliseconds. The limit is passed only when strictly exceeded.
        return ((System.currentTimeMillis() - startTime) > getTimeout());
    }
    protected abstract void process(final RuleSelector selector, final Map<Long, SortedContainer> data);

}
