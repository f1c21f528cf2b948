/*
 * Chooses the preprocess handler for a rule container.
 */
package com.calvodex.itsf.common.correlation.data;

import com.calvodex.itsf.common.correlation.core.analyzer.selector.CorrPreProcessDataHandler;
import com.calvodex.itsf.common.correlation.core.data.RuleContainer;

public class ProcessDataHandlerFactory {
    public static PreProcessDataHandler getPreProcessDataHandler(RuleContainer ruleContainer) {
        // Only rule type 2 yields null, so callers must check the result; every other type gets a
        // handler built from the container's direct map.
        if(ruleContainer.getRuleType() != 2)
        {
            return new CorrPreProcessDataHandler(ruleContainer.getDirectMap());
        }
        return null;
    }
}
