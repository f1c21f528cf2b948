/*
 * Holds one audit record. The three identifying fields are fixed at construction, and the outcome
 * fields are set afterwards. toJSON turns the record into the object that
 * TechnicianAuditHandler.getAuditLog passes on for indexing. TechnicianAuditFilter fills the
 * record from the matched operation and the request.
 */
package com.calvodex.ads.fw.common.technicianaudit;

import org.json.JSONObject;

/**
 * One technician audit record: the module, the operation done and its kind of action (Addition,
 * Modification, Deletion...), with the outcome, a message key and the values before and after.
 */
public class TechnicianAuditLog {

    private final String module;
    private final String operation;
    private final String actionType;
    /**
     * The optional fields start as null. Setting them again simply replaces the value.
     */
    private String status = null;
    private String message = null;
    private String oldValue = null;
    private String newValue = null;
    private String resourceName = null;

    public TechnicianAuditLog(String module, String operation, String actionType) {
        this.module = module;
        this.operation = operation;
        this.actionType = actionType;
    }

    public String getModule() {
        return module;
    }

    public String getOperation() {
        return operation;
    }

    public String getActionType() {
        return actionType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    /** The record as the audit index stores it (module, operation, action, status, ...). */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // These three values are put directly, and org.json drops a key whose value is null, so a
        // null constructor argument leaves its key out.
        json.put("module", module);
        json.put("operation", operation);
        json.put("action", actionType);
        // JSONObject.NULL keeps the key present with a JSON null, so these four keys appear in
        // every record whether set or not.
        json.put("status", status == null ? JSONObject.NULL : status);
        json.put("message", message == null ? JSONObject.NULL : message);
        json.put("oldvalue", oldValue == null ? JSONObject.NULL : oldValue);
        json.put("newvalue", newValue == null ? JSONObject.NULL : newValue);
        // RESOURCE_NAME, upper-case unlike the other keys, is written only when it was set, so
        // records without it carry no such key.
        if (resourceName != null) {
            json.put("RESOURCE_NAME", resourceName);
        }
        return json;
    }
}
