package com.calvodex.o365.server.management.task.operation.suboperation;

import com.calvodex.o365.server.management.TaskStatus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One operation of a management task on an object: its parameters, the rule its input must
 * satisfy, and the result written into the operation's status object (STATUS_LEVEL, STATUS).
 */
public abstract class SubOperationImpl {

    /** What the operation does to the object. */
    public enum Type {
        ADD,
        REMOVE,
        UPDATE;

        public static Type get(String type) {
            for (Type value : values()) {
                if (value.name().equalsIgnoreCase(type)) {
                    return value;
                }
            }
            return null;
        }
    }

    /** The input does not satisfy the operation's rule; the message is a JSON array of keys. */
    public static class TaskRuleValidationException extends Exception {
        private final int errorCode;

        public TaskRuleValidationException(String message, int errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return this.errorCode;
        }
    }

    /** The input values the operation needs: {MANDATORY: [names], ERROR_MSG: key or absent}. */
    public static class AvailabilityRule {
        private final JSONArray mandatory;
        private final String errorMsg;

        public AvailabilityRule(JSONObject rule) {
            this.mandatory = rule == null ? new JSONArray() : rule.optJSONArray("MANDATORY") == null ? new JSONArray() : rule.getJSONArray("MANDATORY");
            this.errorMsg = rule == null ? null : rule.optString("ERROR_MSG", null);
        }

        /**
         * True when every mandatory value is given and not empty; the missing ones are added to
         * errors.
         */
        public boolean validate(JSONObject input, List<String> errors) {
            boolean valid = true;
            for (int i = 0; i < this.mandatory.length(); i++) {
                String name = this.mandatory.getString(i);
                if (!input.has(name) || input.get(name).toString().trim().isEmpty()) {
                    errors.add(name);
                    valid = false;
                }
            }
            return valid;
        }

        public String getErrorMsg() {
            return this.errorMsg;
        }
    }

    protected final Long executionId;
    private final List<Parameter> parameters = new ArrayList<Parameter>();
    private AvailabilityRule availabilityRule = new AvailabilityRule(null);
    private String subOperationType;
    private JSONObject inputProperties = new JSONObject();

    protected SubOperationImpl(Long executionId) {
        this.executionId = executionId;
    }

    /**
     * Takes the operation's definition: PARAMETERS, AVAILABILITY_RULE, SUB_OPERATION_TYPE and the
     * task's INPUT_PROPERTIES.
     */
    protected void define(JSONObject definition) {
        JSONArray parameterList = definition.optJSONArray("PARAMETERS");
        for (int i = 0; parameterList != null && i < parameterList.length(); i++) {
            this.parameters.add(new Parameter(parameterList.getJSONObject(i)));
        }
        this.availabilityRule = new AvailabilityRule(definition.optJSONObject("AVAILABILITY_RULE"));
        this.subOperationType = definition.optString("SUB_OPERATION_TYPE", Type.UPDATE.name());
        this.inputProperties = definition.optJSONObject("INPUT_PROPERTIES") == null ? new JSONObject() : definition.getJSONObject("INPUT_PROPERTIES");
    }

    public List<Parameter> getParameterList() {
        return this.parameters;
    }

    public AvailabilityRule getAvailabilityRule() {
        return this.availabilityRule;
    }

    public String getSubOperationType() {
        return this.subOperationType;
    }

    public JSONObject getInputProperties() {
        return this.inputProperties;
    }

    /**
     * Runs the operation on one object and returns its status object.
     */
    public abstract JSONObject executeOperation(JSONObject inputObj, JSONObject opInfoStatus) throws Exception;

    /**
     * Writes the outcome: STATUS_LEVEL and STATUS {MESSAGE, MESSAGE_TYPE}.
     */
    protected void updateResult(JSONObject opInfoStatus, Object message, TaskStatus level, int messageType) {
        opInfoStatus.put("STATUS_LEVEL", level);
        opInfoStatus.put("STATUS", new JSONObject().put("MESSAGE", message).put("MESSAGE_TYPE", messageType));
    }
}
