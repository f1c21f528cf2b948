package com.calvodex.o365.server.db;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table of the product's data as rows of column values, keyed by the table's key columns.
 */
public class DBTable {

    /** One row: column name to value. */
    public static class DBTableRow {
        private final Map<String, Object> values = new LinkedHashMap<String, Object>();

        public Object get(String column) {
            return this.values.get(column);
        }

        public void set(String column, Object value) {
            this.values.put(column, value);
        }

        public Map<String, Object> getValues() {
            return this.values;
        }
    }

    private final String tableName;
    private final String[] keyColumns;

    public DBTable(String tableName, String... keyColumns) {
        this.tableName = tableName;
        this.keyColumns = keyColumns;
    }

    public String getTableName() {
        return this.tableName;
    }

    public String[] getKeyColumns() {
        return this.keyColumns;
    }
}
