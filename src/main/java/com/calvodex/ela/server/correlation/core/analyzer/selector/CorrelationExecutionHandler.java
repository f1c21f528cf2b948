/*
 * Pluggable steps for advancing, resetting and rotating action and field selectors, and for
 * building the rule selector from per-action field data. ActionSelector and FeildSelectorImpl
 * obtain an implementation from ObjectFactory under one key.
 */
package com.calvodex.ela.server.correlation.core.analyzer.selector;

import com.calvodex.ela.server.correlation.common.data.PreProcessDataHandler;
import com.calvodex.ela.server.correlation.core.data.SortedContainer;

import java.util.Map;

public interface CorrelationExecutionHandler {
    boolean actionSelectorReset(ActionSelector actionSelector);
    void actionSelectorResetAllRightAfter(int currentFieldIndex, ActionSelector actionSelector);
    boolean actionSelectorHasNext(ActionSelector actionSelector);
    SortedContainer fieldSelectorNext(FieldSelector selector);
    /**
     * Returning false makes ActionSelector.next return null.
     */
    boolean actionSelectorPerformRotation(int actionSelectorIterateIndex ,ActionSelector selectorContainer);
    RuleSelector createRuleContainerSelector(Map<Long,Map<String,Map<String,Long>>> actionsContainer, PreProcessDataHandler preProcessDataHandler);
}
