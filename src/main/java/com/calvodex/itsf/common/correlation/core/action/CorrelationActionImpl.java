/*
 * Gives a base action that wraps a validated ActionInput and a FieldDataContainer. The accessors
 * pass straight through to the input. The lifecycle, execution and commit methods do nothing here,
 * and the interface's process always reports success. The class also offers a field lookup that
 * works on either a Map or a JSONObject, for code that handles both forms of a log entry.
 */
package com.calvodex.itsf.common.correlation.core.action;

import com.calvodex.itsf.common.correlation.core.criteria.ActionDelimiter;
import com.calvodex.itsf.common.correlation.core.criteria.UniqueFieldChain;
import com.calvodex.itsf.common.correlation.core.data.FieldDataContainer;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CorrelationActionImpl implements CorrelationAction {

    private static final Logger LOGGER = java.util.logging.Logger.getLogger(CorrelationActionImpl.class.getName());

    private final ActionInput input;
    private final FieldDataContainer fieldDataContainer;

    /**
     * Both arguments must be non-null, and the input must pass isValid; otherwise an
     * IllegalArgumentException is thrown before the object can be used.
     */
    public CorrelationActionImpl(ActionInput input, FieldDataContainer fieldDataContainer) throws IllegalArgumentException {
        this.input = Objects.requireNonNull(input);
        this.fieldDataContainer = Objects.requireNonNull(fieldDataContainer);
        if (!input.isValid()) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public boolean process(Long processingDate, Object fullLog, String docID) throws JSONException {
        // Always accepts the entry without reading any argument.
        return true;
    }

    @Override
    public void commit() {
    }

    /**
     * Reads one field from an entry held as a Map (plain get) or as a JSONObject (opt, which
     * returns null for a missing key). Any other type, including null, gives null.
     */
    public Object getValue(Object dataObj, String fName) {
        if (dataObj instanceof Map) {
            return ((Map) dataObj).get(fName);
        } else if (dataObj instanceof JSONObject) {
            return ((JSONObject) dataObj).opt(fName);
        }
        return null;
    }

    public ActionInput getInput() {
        return input;
    }

    /**
     * This four-value overload is a separate method from the interface's process and does nothing
     * here.
     */
    public void process(String key, String value, Long processOfDate, String docID, Object dataObj) {
    }

    public FieldDataContainer getFieldDataContainer() {
        return fieldDataContainer;
    }

    @Override
    public void initialize() {

    }

    @Override
    public Long getNotificationID() {
        return input.getNotificationID();
    }

    @Override
    public int getActionType() {
        return input.getActiontype();
    }

    @Override
    public void forceEnqueue() {

    }

    @Override
    public void enableExecution() {

    }

    @Override
    public void disableExecution() {

    }

    @Override
    public ActionDelimiter getActionDelimiter() {
        return this.input.getActionDelimiter();
    }

    @Override
    public UniqueFieldChain getUniqueField() {
        return input.getUniqueField();
    }

    @Override
    public Map<String, List<Map.Entry<Long, String>>> getSharedFieldRef() {
        return input.getSharedFieldRef();
    }

    @Override
    public String toString() {
        return "CorrelationActionImpl{" + "input=" + input + '}';
    }

}
