/*
 * Declares the hooks that selectors hand their stepping to. ActionSelector calls
 * actionSelectorPerformRotation when a rotation is pending and treats false as no next result.
 * ActionSelector and FeildSelectorImpl both call fieldSelectorNext to advance a field selector.
 */
package com.calvodex.itsf.common.correlation.core.analyzer.selector;

import com.calvodex.itsf.common.correlation.core.data.SortedContainer;
import com.calvodex.itsf.common.correlation.data.PreProcessDataHandler;

import java.util.Map;

public interface CorrelationExecutionHandler {

    boolean actionSelectorPerformRotation(int rotateInitiater, ActionSelector actionSelector);
    boolean actionSelectorHasNext(ActionSelector actionSelector);
    void actionSelectorResetAllRightAfter(int rotateInitiater, ActionSelector actionSelector);
    RuleSelector createRuleContainerSelector(Map<Long, Map<String, Map<String,Long>>> dependentFields, PreProcessDataHandler preProcessDataHandler);
    boolean actionSelectorReset(ActionSelector selector);
    SortedContainer fieldSelectorNext(FieldSelector selector);


}
