/*
 * Holds one action's settings while a rule is built. ruleID and identity are fixed at
 * construction; the other settings are filled in through setters and checked together by isValid.
 * The action type is tested by divisibility against each type code, so one value can carry more
 * than one type. The field translation is kept in both directions, and only
 * setReverseFieldConversion writes it, so the two maps stay in step.
 */
package com.calvodex.ela.server.correlation.core.action;

import com.calvodex.ela.server.correlation.core.constants.ActionType;
import com.calvodex.ela.server.correlation.core.criteria.ActionDelimiter;
import com.calvodex.ela.server.correlation.core.criteria.FieldCriteria;
import com.calvodex.ela.server.correlation.core.criteria.UniqueFieldChain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Configuration of one correlation action.
 */
public class ActionInput {
    private final Long ruleID;
    private final Long identity;
    /**
     * Null until set; isValid fails while it stays null.
     */
    private Long notificationID = null;
    private FieldCriteria fieldCriteria = null;
    private ActionDelimiter actionDelimiter = null;
    private Set<String> indexFields = null;
    private UniqueFieldChain uniqueFieldChain = null;
    private Map<String, List<Map.Entry<Long, String>>> sharedFieldRef = null;
    private int actiontype = ActionType.COMMON.getValue();
    private Map<String, String> fieldConversion = null;
    private Map<String, List<String>> reversefieldConversion = null;

    public ActionInput(Long ruleID, Long identity) {
        this.ruleID = ruleID;
        this.identity = identity;
    }

    public Long getRuleID() {
        return ruleID;
    }

    public Long getIdentity() {
        return identity;
    }

    public ActionDelimiter getActionDelimiter() {
        return actionDelimiter;
    }

    public void setActionDelimiter(ActionDelimiter actionDelimiter) {
        this.actionDelimiter = actionDelimiter;
    }

    /**
     * Rule, identity and notification must be set; a unique action needs its unique field chain
     * and a shared action its shared field references.
     */
    public boolean isValid() {
        if (ruleID == null || identity == null || notificationID == null) {
            return false;
        }
        // For example, with UNIQUE value u, a type of u or any multiple of u needs a unique field
        // chain.
        if (actiontype % ActionType.UNIQUE.getValue() == 0 && uniqueFieldChain == null) {
            return false;
        }
        // An empty shared reference map counts as missing, the same as null.
        return actiontype % ActionType.SHARED.getValue() != 0 || (sharedFieldRef != null && !sharedFieldRef.isEmpty());
    }

    public FieldCriteria getFieldCriteria() {
        return fieldCriteria;
    }

    public void setFieldCriteria(FieldCriteria fieldCriteria) {
        this.fieldCriteria = fieldCriteria;
    }

    public Set<String> getIndexFields() {
        return indexFields;
    }

    public void setIndexFields(Set<String> indexFields) {
        this.indexFields = indexFields;
    }

    public int getActiontype() {
        return actiontype;
    }

    public void setActiontype(int actiontype) {
        this.actiontype = actiontype;
    }

    public UniqueFieldChain getUniqueField() {
        return uniqueFieldChain;
    }

    /**
     * The getter and setter names say UniqueField, but they read and write uniqueFieldChain, the
     * field isValid checks.
     */
    public void setUniqueField(UniqueFieldChain uniqueFields) {
        this.uniqueFieldChain = uniqueFields;
    }

    public Map<String, List<Map.Entry<Long, String>>> getSharedFieldRef() {
        return sharedFieldRef;
    }

    public void setSharedFieldRef(Map<String, List<Map.Entry<Long, String>>> sharedFieldRef) {
        this.sharedFieldRef = sharedFieldRef;
    }

    public Long getNotificationID() {
        return notificationID;
    }

    public void setNotificationID(Long notificationID) {
        this.notificationID = notificationID;
    }

    /**
     * Log field to the field name it is stored under.
     */
    public Map<String, String> getFieldConversion() {
        // Built only by setReverseFieldConversion; it has no setter of its own.
        return fieldConversion;
    }

    /**
     * Stored field name to the log fields that carry it.
     */
    public Map<String, List<String>> getReverseFieldConversion() {
        return reversefieldConversion;
    }

    /**
     * Sets the translation and builds its inverse, e.g. {"a": ["x", "y"]} gives {"x": "a", "y": "a"}.
     */
    public void setReverseFieldConversion(Map<String, List<String>> reversefieldConversion) {
        this.reversefieldConversion = reversefieldConversion;
        // Cleared first, so a null argument leaves no forward map from an earlier call.
        this.fieldConversion = null;
        if (reversefieldConversion != null) {
            Map<String, String> conversion = new HashMap<>();
            // If two keys list the same destination, the key visited last in the argument map's
            // iteration wins. A null list value throws NullPointerException.
            reversefieldConversion.forEach((key, value) -> value.forEach(destination -> conversion.put(destination, key)));
            this.fieldConversion = conversion;
        }
    }

    @Override
    public String toString() {
        // The two field conversion maps are left out of the text.
        return "ActionInput{ruleID=" + ruleID + ", identity=" + identity + ", notificationID=" + notificationID
                + ", fieldCriteria=" + fieldCriteria + ", actionDelimiter=" + actionDelimiter + ", indexFields=" + indexFields
                + ", uniqueFieldChain=" + uniqueFieldChain + ", sharedFieldRef=" + sharedFieldRef + ", actiontype=" + actiontype + '}';
    }
}
