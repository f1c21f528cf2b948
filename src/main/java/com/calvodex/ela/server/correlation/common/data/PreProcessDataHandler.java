package com.calvodex.ela.server.correlation.common.data;

import com.calvodex.ela.server.correlation.core.criteria.ActionDelimiter;
import com.calvodex.ela.server.correlation.core.criteria.UniqueFieldChain;
import com.calvodex.ela.server.correlation.core.data.FieldDataContainer;

import java.util.List;
import java.util.Map;

/**
 * What the selection of a rule's data needs: the data container of each action, and each
 * action's type, shared field references, unique field chain and delimiter.
 */
public interface PreProcessDataHandler {

    Map<Long, FieldDataContainer> getOriginalContainer();

    Map<String, List<Map.Entry<Long, String>>> getSharedFieldData(Long actionID);

    UniqueFieldChain getUniqueFieldChain(Long actionID);

    ActionDelimiter getActionDelimiter(Long actionID);

    List<Long> getActionList();

    int getActionType(Long actionID);
}
