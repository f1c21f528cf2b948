package com.calvodex.ela.server.correlation.core.analyzer;

import com.calvodex.ela.server.correlation.core.criteria.CrossActionChain;
import com.calvodex.ela.server.correlation.core.data.RuleContainer;

import java.util.concurrent.locks.Lock;

/**
 * Input of one analyzer: the rule, its action chain and the container of its data.
 */
public class AnalyzerInput {

    private final Long ruleID;
    private final CrossActionChain crossActionChain;
    private final RuleContainer container;

    public AnalyzerInput(Long ruleID, CrossActionChain crossActionChain, RuleContainer container) {
        this.ruleID = ruleID;
        this.crossActionChain = crossActionChain;
        this.container = container;
    }

    /**
     * The analysis of a rule always runs under the lock of its container.
     */
    public boolean isLockNeeded() {
        return true;
    }

    public RuleContainer getContainer() {
        return container;
    }

    public Long getIdentity() {
        return ruleID;
    }

    public Lock getProcessingLock() {
        return container.getLock();
    }

    public CrossActionChain getCorssChainAction() {
        return crossActionChain;
    }
}
