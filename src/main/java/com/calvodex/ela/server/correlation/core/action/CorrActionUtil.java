package com.calvodex.ela.server.correlation.core.action;

import com.calvodex.ela.server.correlation.core.CorrelationRuleContainer;

import java.util.Map;

/**
 * Helpers over the loaded actions of a rule.
 */
public class CorrActionUtil {

    private CorrActionUtil() {
    }

    /**
     * Puts every loaded action of the rule back into the executing state, queueing any action
     * that received logs while its execution was disabled.
     */
    public static void resetAllActionStatus(Long ruleID) {
        Map<Long, CorrelationAction> actions = CorrelationRuleContainer.getActionContainer(ruleID);
        if (actions != null) {
            actions.values().forEach(CorrelationAction::enableExecution);
        }
    }
}
