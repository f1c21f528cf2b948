/* Stand-in for the platform's ALTER TABLE query: added, changed and removed columns and a rename. */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {

    public static final int ADD_COLUMN = 1;
    public static final int MODIFY_COLUMN = 2;
    public static final int DELETE_COLUMN = 3;
    public static final int RENAME_TABLE = 4;

    /** One change: the operation, the column name (or new table name) and the definition. */
    public static class Change {
        private final int operation;
        private final String name;
        private final ColumnDefinition definition;

        Change(int operation, String name, ColumnDefinition definition) {
            this.operation = operation;
            this.name = name;
            this.definition = definition;
        }

        public int getOperation() {
            return operation;
        }

        public String getName() {
            return name;
        }

        public ColumnDefinition getDefinition() {
            return definition;
        }
    }

    private final String tableName;
    private final List<Change> changes = new ArrayList<Change>();
    /** The column that the single-column setters below describe, for the (table, operation) form. */
    private ColumnDefinition pending;

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    /** A query of one operation on one column, described through the setters below. */
    public AlterTableQueryImpl(String tableName, int operation) {
        this(tableName);
        pending = new ColumnDefinition();
        pending.setTableName(tableName);
        changes.add(new Change(operation, null, pending));
    }

    public AlterTableQueryImpl(String tableName, String columnName, int operation) {
        this(tableName, operation);
        setColumnName(columnName);
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void addColumn(ColumnDefinition columnDefinition) {
        changes.add(new Change(ADD_COLUMN, columnDefinition.getColumnName(), columnDefinition));
    }

    @Override
    public void modifyColumn(String columnName, ColumnDefinition columnDefinition) {
        changes.add(new Change(MODIFY_COLUMN, columnName, columnDefinition));
    }

    @Override
    public void removeColumn(String columnName) {
        changes.add(new Change(DELETE_COLUMN, columnName, null));
    }

    @Override
    public void renameTable(String newTableName) {
        changes.add(new Change(RENAME_TABLE, newTableName, null));
    }

    @Override
    public List<Change> getChanges() {
        List<Change> result = new ArrayList<Change>();
        for (Change change : changes) {
            String name = change.definition == pending && pending != null ? pending.getColumnName() : change.name;
            result.add(new Change(change.operation, name, change.definition));
        }
        return result;
    }

    public void setColumnName(String columnName) {
        pending.setColumnName(columnName);
    }

    public void setDataType(String dataType) {
        pending.setDataType(dataType);
    }

    public void setMaxLength(int maxLength) {
        pending.setMaxLength(maxLength);
    }

    public void setNullable(boolean nullable) {
        pending.setNullable(nullable);
    }

    public void setDefaultValue(String defaultValue) {
        try {
            pending.setDefaultValue(defaultValue);
        } catch (MetaDataException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
