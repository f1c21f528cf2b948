/* Stand-in for the platform's placeholder for a generated key that is not yet known. */
package com.adventnet.persistence.internal;

import java.io.Serializable;

/**
 * A new Row holds one of these in each column the database generates. Rows that refer to the new
 * row hold the same instance; the value is filled in when the row is added (or by
 * DataAccess.generateValues), and the rows then carry the value itself.
 */
public class UniqueValueHolder implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final String columnName;
    private final String pattern;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName, String pattern) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.pattern = pattern;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The name the value goes by in data files, for example "Table:column:1"; null when none. */
    public String getPattern() {
        return pattern;
    }

    /** The generated value, null until the row is added. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : "UVH@" + tableName + ":" + columnName + (pattern == null ? "" : ":" + pattern);
    }
}
