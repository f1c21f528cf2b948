package com.calvodex.ela.server.correlation.callback;

import com.calvodex.ela.server.correlation.core.data.ResponseContainer;

import java.util.Map;

/**
 * Receives the matched rule and the data selected for each of its actions once a correlation
 * analysis finds a match.
 */
public interface CorrelationCallBack {

    /**
     * @param ruleID ID of the rule that matched.
     * @param links  action ID as key and the data selected for that action as value.
     */
    void callBack(Long ruleID, Map<Long, ResponseContainer> links) throws Exception;
}
