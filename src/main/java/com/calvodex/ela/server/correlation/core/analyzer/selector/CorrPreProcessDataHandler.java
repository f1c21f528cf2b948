/*
 * Gives pre-processing the per-action data and settings of one correlation rule. The constructor
 * copies, for each requested action, its field data container from the given map. Shared field
 * references, the unique field chain, the delimiter and the action type are not stored here: each
 * call looks them up in the loaded rule container by this handler's rule ID and the action ID.
 */
package com.calvodex.ela.server.correlation.core.analyzer.selector;

import com.calvodex.ela.server.correlation.common.data.PreProcessDataHandler;
import com.calvodex.ela.server.correlation.core.CorrelationRuleContainer;
import com.calvodex.ela.server.correlation.core.criteria.ActionDelimiter;
import com.calvodex.ela.server.correlation.core.criteria.UniqueFieldChain;
import com.calvodex.ela.server.correlation.core.data.FieldDataContainer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pre-process data of a correlation rule; the action configuration is read from the loaded rule.
 */
public class CorrPreProcessDataHandler implements PreProcessDataHandler {

    private final Long ruleID;
    /**
     * Keys keep the iteration order of the action set given to the constructor, and getActionList
     * returns them in that order.
     */
    private final Map<Long, FieldDataContainer> originalContainer = new LinkedHashMap<>();

    public CorrPreProcessDataHandler(Long ruleID, Map<Long, FieldDataContainer> directMap, Set<Long> actions) {
        this.ruleID = ruleID;
        for (Long action : actions) {
            // An action missing from directMap is still kept as a key, mapped to null.
            originalContainer.put(action, directMap.get(action));
        }
    }

    @Override
    public Map<Long, FieldDataContainer> getOriginalContainer() {
        // The map itself is returned, so a caller's changes alter this handler's data.
        return originalContainer;
    }

    @Override
    public Map<String, List<Map.Entry<Long, String>>> getSharedFieldData(Long actionID) {
        return CorrelationRuleContainer.getSharedFieldRef(ruleID, actionID);
    }

    @Override
    public UniqueFieldChain getUniqueFieldChain(Long actionID) {
        return CorrelationRuleContainer.getUniqueFieldCondn(ruleID, actionID);
    }

    @Override
    public ActionDelimiter getActionDelimiter(Long actionID) {
        return CorrelationRuleContainer.getActionDelimiter(ruleID, actionID);
    }

    @Override
    public List<Long> getActionList() {
        // A new list on each call, so callers can change it without touching the handler's keys.
        return new ArrayList<>(originalContainer.keySet());
    }

    @Override
    public int getActionType(Long actionID) {
        return CorrelationRuleContainer.getActionType(ruleID, actionID);
    }
}
