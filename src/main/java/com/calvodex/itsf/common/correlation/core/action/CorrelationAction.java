/*
 * Declares the operations the correlation engine uses on one action: lifecycle hooks, execution
 * toggles, accessors for the action's index settings, and process, which takes a single log entry
 * with its processing time and document id, followed by commit.
 */
package com.calvodex.itsf.common.correlation.core.action;

import com.calvodex.itsf.common.correlation.core.criteria.ActionDelimiter;
import com.calvodex.itsf.common.correlation.core.criteria.UniqueFieldChain;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public interface CorrelationAction {

    public void initialize();

    public Long getNotificationID();

    public int getActionType();

    public void forceEnqueue();

    public void enableExecution();

    public void disableExecution();

    public ActionDelimiter getActionDelimiter();

    public UniqueFieldChain getUniqueField();

    public Map<String, List<Map.Entry<Long, String>>> getSharedFieldRef();

    /**
     * Returns whether the entry was accepted; parsing an entry given as JSON may throw
     * JSONException.
     */
    public boolean process(Long processingDate, Object fullLog, String docID) throws JSONException;

    public void commit();

}
