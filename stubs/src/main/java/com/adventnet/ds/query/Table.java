/* Stand-in for the platform's query table: a table name with an optional alias. */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Table implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Table)) {
            return false;
        }
        Table other = (Table) obj;
        return String.valueOf(tableName).equalsIgnoreCase(String.valueOf(other.tableName))
                && String.valueOf(tableAlias).equalsIgnoreCase(String.valueOf(other.tableAlias));
    }

    @Override
    public int hashCode() {
        return String.valueOf(tableAlias).toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
    }
}
