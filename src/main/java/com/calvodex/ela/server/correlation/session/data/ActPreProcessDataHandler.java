/*
 * PreProcessDataHandler for the rule of an activity provider. The constructor copies each action's
 * field container from the direct map, in the order of the action set. It then builds the
 * shared-field map that pairs the initiator rule with either the breaker rule or the terminator
 * rule. Every action reports the SHARED type, and no action has a unique-field chain or a
 * delimiter.
 */
package com.calvodex.ela.server.correlation.session.data;

import com.calvodex.ela.server.correlation.common.data.PreProcessDataHandler;
import com.calvodex.ela.server.correlation.core.constants.ActionType;
import com.calvodex.ela.server.correlation.core.criteria.ActionDelimiter;
import com.calvodex.ela.server.correlation.core.criteria.UniqueFieldChain;
import com.calvodex.ela.server.correlation.core.data.FieldDataContainer;
import com.calvodex.ela.server.correlation.session.constants.ActivityRuleType;
import com.calvodex.ela.server.correlation.session.info.ActivityProviderInfo;
import com.calvodex.ela.server.correlation.session.util.ActivityUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pre-process data of an activity provider. Its two actions are the initiator rule and the
 * terminator (or breaker) rule; both are shared-field actions linked through the provider's
 * linked fields (or breaker fields), with no unique fields or delimiter.
 */
public class ActPreProcessDataHandler implements PreProcessDataHandler {

    /**
     * LinkedHashMap keeps the iteration order of the actions set, and getActionList returns that
     * order.
     */
    private final Map<Long, FieldDataContainer> originalContainer = new LinkedHashMap<>();
    private final Map<Long, Map<String, List<Map.Entry<Long, String>>>> sharedFields;

    public ActPreProcessDataHandler(Long ruleID, Set<Long> actions, Map<Long, FieldDataContainer> directMap, ActivityRuleType ruleType) {
        for (Long action : actions) {
            // An action that is missing from directMap is stored with a null container.
            originalContainer.put(action, directMap.get(action));
        }
        // A provider must be loaded for this rule, since its initiator is read right away.
        ActivityProviderInfo providerInfo = ActivityUtil.getProviderInfoByRuleID(ruleID);
        Long initiatorID = providerInfo.getInitiator().getRuleID();
        // Only INIT_BREAKER_RULE uses the breaker fields with the breaker rule; every other rule
        // type uses the linked fields with the terminator rule.
        if (ruleType == ActivityRuleType.INIT_BREAKER_RULE) {
            sharedFields = ActivityDataHelper.prepareSharedFieldMap(providerInfo.getBreaker().getBreakerFields(), initiatorID, providerInfo.getBreaker().getRuleID());
        } else {
            sharedFields = ActivityDataHelper.prepareSharedFieldMap(providerInfo.getLinkedFields(), initiatorID, providerInfo.getTerminator().getRuleID());
        }
    }

    @Override
    public Map<Long, FieldDataContainer> getOriginalContainer() {
        return originalContainer;
    }

    @Override
    public Map<String, List<Map.Entry<Long, String>>> getSharedFieldData(Long actionID) {
        // Returns whatever prepareSharedFieldMap stored under the action ID.
        return sharedFields.get(actionID);
    }

    @Override
    public UniqueFieldChain getUniqueFieldChain(Long actionID) {
        return null;
    }

    @Override
    public ActionDelimiter getActionDelimiter(Long actionID) {
        return null;
    }

    @Override
    public List<Long> getActionList() {
        // A fresh list, so a caller that changes it does not change the stored actions.
        return new ArrayList<>(originalContainer.keySet());
    }

    @Override
    public int getActionType(Long actionID) {
        return ActionType.SHARED.getValue();
    }
}
