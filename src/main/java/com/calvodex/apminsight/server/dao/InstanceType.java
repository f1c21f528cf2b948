package com.calvodex.apminsight.server.dao;

/**
 * The agent kinds an instance reports from.
 */
public enum InstanceType {
    JAVA,
    DOTNET,
    NODEJS,
    PYTHON,
    PHP,
    RUBY,
    GO;

    /** The type of the given name, ignoring case, or null for an unknown or missing name. */
    public static InstanceType fromName(String name) {
        for (InstanceType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
