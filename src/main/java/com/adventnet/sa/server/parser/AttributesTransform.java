package com.adventnet.sa.server.parser;

/**
 * A field a parser rule sets once it matched: its key, its value and how the value is used
 * (the type, e.g. OPEN for a fixed value).
 */
public class AttributesTransform {

    private final String groupKey;
    private final String groupValue;
    private String groupType;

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
