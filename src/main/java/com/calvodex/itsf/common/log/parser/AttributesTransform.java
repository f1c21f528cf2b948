package com.calvodex.itsf.common.log.parser;

import java.io.Serializable;

/**
 * A field a parser rule sets after matching: the key, its value or value template, and the type
 * (OPEN, DERIVED, DERIVED-APPEND) that says how the value is applied.
 */
public class AttributesTransform implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String groupKey;
    private final String groupValue;
    private String groupType = null;

    public AttributesTransform(String groupKey, String groupValue) {
        this.groupKey = groupKey;
        this.groupValue = groupValue;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getGroupValue() {
        return groupValue;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }
}
