/*
 * Holds one log entry's rule id, action id, field key and value, time and document id as fixed
 * values. The log payload is the only field that can change after construction.
 */
package com.calvodex.itsf.common.correlation.core.data;

public class LogData {

    private final Long ruleId;
    private final Long actionId;
    private final String key;
    private final String value;
    private final Long time;
    private final String docId;
    private Object log;

    public Long getRuleId() {
        return ruleId;
    }

    public Long getActionId() {
        return actionId;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Long getTime() {
        return time;
    }

    public String getDocId() {
        return docId;
    }

    public LogData(Long ruleId, Long actionId, String key, String value, Long time, String docId) {
        this.ruleId = ruleId;
        this.actionId = actionId;
        this.key = key;
        this.value = value;
        this.time = time;
        this.docId = docId;
    }

    public Object getLog() {
        return log;
    }

    public void setLog(Object log) {
        this.log = log;
    }

    /**
     * Static factory with the same result as calling the constructor.
     */
    public static LogData getLogData(Long ruleId, Long actionId, String key, String value, Long time, String docId) {
        return new LogData(ruleId, actionId, key, value, time, docId);
    }

    /**
     * Only key and value are checked, so the ids, time and document id may be null on a valid
     * entry.
     */
    public boolean isValid() {
        return key != null && value != null;
    }
}
