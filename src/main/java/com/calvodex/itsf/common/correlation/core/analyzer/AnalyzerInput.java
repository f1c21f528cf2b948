/*
 * Carries what an analyzer run needs for one rule: the rule container, its cross-action chain, the
 * rule id, and whether the container's lock must be held during analysis. The chain and id are
 * copied from the container at construction, and the chain can be replaced afterwards.
 */
package com.calvodex.itsf.common.correlation.core.analyzer;

import com.calvodex.itsf.common.correlation.core.criteria.CrossActionChain;
import com.calvodex.itsf.common.correlation.core.data.RuleContainer;

import java.util.concurrent.locks.Lock;

public class AnalyzerInput {

    private final RuleContainer container;
    /**
     * Defaults to true, so analysis is locked unless a caller turns it off.
     */
    private boolean isLockNeeded = true;
    private CrossActionChain crossActionChain;
    private Long ruleID = null;

    public AnalyzerInput(RuleContainer container) {
        setCrossActionChain(container.getCrossActionChain());
        this.ruleID = container.getRuleID();
        this.container = container;
    }

    public boolean isLockNeeded() {
        return isLockNeeded;
    }

    public void setLockNeeded(boolean isLockNeeded) {
        this.isLockNeeded = isLockNeeded;
    }

    public RuleContainer getContainer() {
        return container;
    }

    /**
     * Returns the rule id read from the container at construction, not a separate identity.
     */
    public Long getIdentity() {
        return this.ruleID;
    }

    /**
     * Read from the container on each call, so it may be null, in which case execute runs
     * unlocked.
     */
    public Lock getProcessingLock() {
        return this.container.getLock();
    }

    public CrossActionChain getCrossActionChain() {
        return crossActionChain;
    }

    public void setCrossActionChain(CrossActionChain crossActionChain) {
        this.crossActionChain = crossActionChain;
    }
}
