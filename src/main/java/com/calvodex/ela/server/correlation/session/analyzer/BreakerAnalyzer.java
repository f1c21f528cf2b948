/*
 * Matches initiator events against breaker events for one activity provider. For each breaker
 * occurrence it gathers every initiator entry at or before the breaker's time and reports the pair
 * through the success listener. Analysis builds a rule selector over two field containers: the
 * initiator's comes from the analyzer input and the breaker's from the constructor. It then walks
 * the selector's combinations. Each combination goes to process, which builds response containers,
 * invokes the callback with the init-breaker rule type, and then cleans the consumed data through
 * the parent class.
 */
package com.calvodex.ela.server.correlation.session.analyzer;

import com.google.common.collect.ImmutableMap;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ela.server.correlation.common.data.PreProcessDataHandler;
import com.calvodex.ela.server.correlation.core.analyzer.AnalyzerInput;
import com.calvodex.ela.server.correlation.core.analyzer.CommonAnalyzer;
import com.calvodex.ela.server.correlation.core.analyzer.selector.CorrelationExecutionHandler;
import com.calvodex.ela.server.correlation.core.analyzer.selector.PreProcessDataSelector;
import com.calvodex.ela.server.correlation.core.analyzer.selector.RuleSelector;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.core.data.FieldDataContainer;
import com.calvodex.ela.server.correlation.core.data.ResponseContainer;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;
import com.calvodex.ela.server.correlation.session.constants.ActivityRuleType;
import com.calvodex.ela.server.correlation.session.data.ActPreProcessDataHandler;
import com.calvodex.ela.server.correlation.session.data.ActivityDataHelper;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.listener.ActivitySuccessListener;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BreakerAnalyzer extends CommonAnalyzer {

    private static final Logger LOGGER = Logger.getLogger(BreakerAnalyzer.class.getName());
    /**
     * Holds breaker events supplied by the caller; the initiator's events are read from the
     * analyzer input instead.
     */
    FieldDataContainer breakerContainer;
    ActivityProviderInfo providerInfo;

    public BreakerAnalyzer(AnalyzerInput input, ActivitySuccessListener callBack, FieldDataContainer breakerContainer, ActivityProviderInfo providerInfo) {
        // Shares the status handler of the provider's executor, which must be a CommonAnalyzer or
        // the cast throws, and uses the configured executor timeout.
        super(input, callBack, ((CommonAnalyzer) providerInfo.getExecutor()).getStatusHandler(), CorrConfigInfo.getCorrelationExecutorTimeout());
        this.breakerContainer = breakerContainer;
        this.providerInfo = providerInfo;
    }

    @Override
    protected void startCorrelationAnalysisProcess() {
        LOGGER.log(Level.FINE, "Invoked activity breaker analyzer.");
        AnalyzerInput input = super.getAnalyzerInput();
        RuleSelector selector = this.getDefaultRuleSelector(input);
        if (selector == null) {
            LOGGER.log(Level.FINER, "RuleSelector is null. Aborted");
            return;
        }
        long initRuleID = providerInfo.getInitiator().getRuleID();
        
        selector.attachDependentFields(initRuleID, ActivityDataHelper.prepareDependentFieldSelectors(providerInfo, initRuleID));
        int combinations = 0;
        // The do-while calls next() once before checking hasNext(). A null or empty result is
        // skipped by continue, which jumps to the hasNext() check, and is not counted as a
        // combination.
        do {
            Map<Long, SortedContainer> processThis = selector.next();
            if (processThis == null || processThis.isEmpty()) {
                continue;
            }
            combinations++;
            LOGGER.log(Level.FINER, "Selector moved to next point : {0}", new Object[]{processThis});
            process(selector, processThis);
        } while (selector.hasNext());
        LOGGER.log(Level.FINER, "Breaker analyzer process completed for rule : {0},  combinations {1}", new Object[]{input.getIdentity(), combinations});

    }

    @Override
    protected final RuleSelector getDefaultRuleSelector(AnalyzerInput input) {
        Long initRuleID = providerInfo.getInitiator().getRuleID();
        Long breakerID = providerInfo.getBreaker().getRuleID();
        CorrelationExecutionHandler correlationExecutionHandler = (CorrelationExecutionHandler) ObjectFactory.getImplClassObj("CORRELATION_EXECUTION_HANDLER");
        // Keys are the initiator and breaker rule IDs; ImmutableMap.of throws if the two IDs are
        // equal or any key or value is null.
        Map<Long, FieldDataContainer> containerMap = ImmutableMap.of(initRuleID, input.getContainer().getFieldDataContainer(initRuleID), breakerID, breakerContainer);
        PreProcessDataHandler dataHandler = new ActPreProcessDataHandler(providerInfo.getRuleID(), containerMap.keySet(), containerMap, ActivityRuleType.INIT_BREAKER_RULE);
        Map<Long, Map<String, Map<String, Long>>> limitMap = PreProcessDataSelector.getCurrentProcessingLimitMap(dataHandler);
        // With no processing limits there is nothing to analyse, so null is returned and the
        // caller aborts.
        if (limitMap == null || limitMap.isEmpty()) {
            return null;
        }
        return correlationExecutionHandler.createRuleContainerSelector(limitMap, dataHandler);
    }

    protected void process(RuleSelector selector, Map<Long, SortedContainer> data) {
        try {
            Long initiatorID = providerInfo.getInitiator().getRuleID();
            Long breakerID = providerInfo.getBreaker().getRuleID();

            SortedContainer initiatorContainer = data.get(initiatorID);
            SortedContainer breakerContainer = data.get(breakerID);

            // Each breaker entry maps a timestamp to the documents at that time; the inner loop
            // runs once per document, so each one produces its own callback.
            for (Map.Entry<Long, List<String>> breakerEntry : breakerContainer.getDirectMap().entrySet()) {
                List<String> termDocList = breakerEntry.getValue();
                Long breakerTime = breakerEntry.getKey();
                ResponseContainer breakerResponse = new ResponseContainer(breakerContainer);
                for (int i = 0; i < termDocList.size(); i++) {
                    // A fresh initiator response is built on each pass. The scan stops at the
                    // first key later than the breaker time, so it relies on ascending keys. For
                    // example, initiator times 10, 20 and 30 with breaker time 25 select 10 and
                    // 20, each with all of its documents.
                    ResponseContainer initiatorResponse = new ResponseContainer(initiatorContainer);
                    for (Map.Entry<Long, List<String>> initiatorEntry : initiatorContainer.getDirectMap().entrySet()) {
                        if (initiatorEntry.getKey() > breakerTime) {
                            break;
                        }
                        initiatorResponse.setLimit(initiatorEntry.getKey(), initiatorEntry.getValue().size());
                    }
                    // If no initiator precedes this breaker time, break leaves only the
                    // per-document loop, and the next breaker time is still tried.
                    if (initiatorResponse.getSelectedData().isEmpty()) {
                        break;
                    }
                    // Every pass sets a limit of one at the breaker time on the same breaker
                    // response created for this timestamp.
                    breakerResponse.setLimit(breakerTime, 1);
                    Map<Long, ResponseContainer> responseMap = ImmutableMap.of(initiatorID, initiatorResponse, breakerID, breakerResponse);
                    ((ActivitySuccessListener) super.getCallBack()).callBack(responseMap, providerInfo, ActivityRuleType.INIT_BREAKER_RULE);
                    // Cleaning runs after the callback, passing the whole combination together
                    // with the responses just reported.
                    super.clean(selector, data, responseMap);
                }
            }
        } catch (Exception exp) {
            // The exception is swallowed here, so the analyzer loop goes on to the next
            // combination.
            LOGGER.log(Level.INFO, "Error occurred during activity processing {0}", exp.getMessage());
        }
    }
}
