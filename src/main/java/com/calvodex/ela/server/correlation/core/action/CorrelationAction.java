package com.calvodex.ela.server.correlation.core.action;

import com.calvodex.ela.server.correlation.core.criteria.ActionDelimiter;
import com.calvodex.ela.server.correlation.core.criteria.UniqueFieldChain;

import java.util.List;
import java.util.Map;

/**
 * An action of a correlation rule: its configuration and the processing of the logs of the
 * notification it listens to.
 */
public interface CorrelationAction {

    Long getNotificationID();

    int getActionType();

    void forceEnqueue();

    void enableExecution();

    void disableExecution();

    ActionDelimiter getActionDelimiter();

    UniqueFieldChain getUniqueField();

    Map<String, List<Map.Entry<Long, String>>> getSharedFieldRef();

    /**
     * Stores the log when it meets the action's criteria; true when it was stored.
     */
    boolean process(Long time, Map<?, ?> log, String docID);
}
