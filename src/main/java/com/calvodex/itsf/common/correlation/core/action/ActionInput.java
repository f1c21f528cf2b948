/*
 * Holds the settings one correlation action is built from: rule and identity ids, a notification
 * id, the field criteria, the delimiter, the index and unique-field settings, the shared-field
 * references and an action-type code. The rule and identity ids are fixed at construction. The
 * other values are set through setters before the object is checked with isValid. The action type
 * is tested by divisibility against the UNIQUE and SHARED values, so one int can ask for both
 * kinds of index data. Setting the reverse field conversion also rebuilds the forward conversion
 * map from it.
 */
package com.calvodex.itsf.common.correlation.core.action;

import com.calvodex.itsf.common.correlation.core.constants.ActionType;
import com.calvodex.itsf.common.correlation.core.criteria.ActionDelimiter;
import com.calvodex.itsf.common.correlation.core.criteria.UniqueFieldChain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActionInput {
    private Long ruleID = null;
    private Long identity = null;
    private Long notificationID = null;
    private String fieldCriteria = null;
    private ActionDelimiter actionDelimiter = null;
    private Set<String> indexFields = null;
    private UniqueFieldChain uniqueFieldChain = null;
    private Map<String, List<Map.Entry<Long, String>>> sharedFieldRef = null;
    /**
     * Defaults to the COMMON value, so an input whose type is never set is judged only by its ids.
     */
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

    public void setActionDelimiter(ActionDelimiter actionRelation) {
        this.actionDelimiter = actionRelation;
    }

    /**
     * An input passes only when the rule, identity and notification ids are all non-null and
     * indexFieldverification finds no missing index data; constructors of actions reject any input
     * that fails this.
     */
    public boolean isValid() {
        if (this.ruleID == null || this.identity == null || this.notificationID == null || indexFieldverification()) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when data is missing. A type that is a multiple of the UNIQUE value needs a
     * non-null unique-field chain. A type that is a multiple of the SHARED value needs a non-empty
     * shared-field map. A type that is a multiple of both must satisfy both checks.
     */
    private boolean indexFieldverification() {
        return (((actiontype % ActionType.UNIQUE.getValue()) == 0) && (uniqueFieldChain == null)) || (((actiontype % ActionType.SHARED.getValue()) == 0) && ((sharedFieldRef == null) || sharedFieldRef.isEmpty()));
    }

    public String getFieldCriteria() {
        return fieldCriteria;
    }

    public void setFieldCriteria(String fieldCriteria) {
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

    public Map<String, String> getFieldConversion() {
        return fieldConversion;
    }

    public Map<String, List<String>> getReverseFieldConversion() {
        return reversefieldConversion;
    }

    /**
     * Inverts the source-to-destinations map into destination-to-source, for example
     * {"a":["x","y"]} becomes {"x":"a","y":"a"}. If two sources list the same destination, the one
     * visited last wins. Passing null keeps the previous forward map as it was.
     */
    public void setReverseFieldConversion(Map<String, List<String>> reversefieldConversion) {
        this.reversefieldConversion = reversefieldConversion;
        if (this.reversefieldConversion != null) {
            this.fieldConversion = new HashMap<>();
            this.reversefieldConversion.forEach((key, value) -> {
                value.forEach(destination -> {
                    this.fieldConversion.put(destination, key);
                });
            });
        }
    }

    @Override
    public String toString() {
        return "ActionInput{" + "ruleID=" + ruleID + ", identity=" + identity + ", notificationID=" + notificationID + ", fieldCriteria=" + fieldCriteria + ", actionDelimiter=" + actionDelimiter + ", indexFields=" + indexFields + ", uniqueFieldChain=" + uniqueFieldChain + ", sharedFieldRef=" + sharedFieldRef + ", actiontype=" + actiontype + ", fieldConversion=" + fieldConversion + ", reversefieldConversion=" + reversefieldConversion + '}';
    }
}
