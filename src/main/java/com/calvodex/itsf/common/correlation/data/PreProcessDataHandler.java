/*
 * Read-only view of preprocessed correlation rule data, keyed by action or rule ID: the action
 * map, shared field values as ID-to-string entries, each rule's UniqueFieldChain, each action's
 * delimiter, the action ID list and action types.
 */
package com.calvodex.itsf.common.correlation.data;

import com.calvodex.itsf.common.correlation.core.action.CorrelationActionImpl;
import com.calvodex.itsf.common.correlation.core.criteria.ActionDelimiter;
import com.calvodex.itsf.common.correlation.core.criteria.UniqueFieldChain;

import java.util.List;
import java.util.Map;

public interface PreProcessDataHandler {

    Map<Long, CorrelationActionImpl> getOriginalContainer();

    Map<String, List<Map.Entry<Long, String>>> getSharedFieldData(Long actionID);

    UniqueFieldChain getUniqueFieldChain(Long ruleID);

    ActionDelimiter getActionDelimiter(Long actionID);

    List<Long> getActionList();

    Integer getActionType(Long actionID);
}
