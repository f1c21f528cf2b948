/*
 * Exposes a map from action id to CorrelationActionImpl through the PreProcessDataHandler
 * interface. Each per-action getter looks the id up in that map and returns one part of the
 * matching action: shared field references, unique field chain, delimiter or action type.
 */
package com.calvodex.itsf.common.correlation.core.analyzer.selector;

import com.calvodex.itsf.common.correlation.core.action.CorrelationActionImpl;
import com.calvodex.itsf.common.correlation.core.criteria.ActionDelimiter;
import com.calvodex.itsf.common.correlation.core.criteria.UniqueFieldChain;
import com.calvodex.itsf.common.correlation.data.PreProcessDataHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Pre processed data is shared through the PreProcessDataHandler interface.
 */
public class CorrPreProcessDataHandler implements PreProcessDataHandler {

    private final Map<Long, CorrelationActionImpl> originalContainer;


    public CorrPreProcessDataHandler(Map<Long, CorrelationActionImpl> originalContainer) {
        this.originalContainer = originalContainer;
    }

    public Map<Long, CorrelationActionImpl> getOriginalContainer() {
        return this.originalContainer;
    }

    /**
     * Map.get gives null for an id with no entry, so this getter and the ones below throw
     * NullPointerException on such an id rather than returning null.
     */
    public Map<String, List<Map.Entry<Long, String>>> getSharedFieldData(Long actionID) {
        return originalContainer.get(actionID).getSharedFieldRef();
    }

    public UniqueFieldChain getUniqueFieldChain(Long actionID) {
        return originalContainer.get(actionID).getUniqueField();
    }

    public ActionDelimiter getActionDelimiter(Long actionID) {
        return originalContainer.get(actionID).getActionDelimiter();
    }

    public List<Long> getActionList() {

        // Copies the keys into a new list, so a caller that edits the list does not change the
        // map.
        return new ArrayList<>(originalContainer.keySet());
    }
    public Integer getActionType(Long actionID){
        return originalContainer.get(actionID).getActionType();
    }


}
