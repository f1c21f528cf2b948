/* Stand-in for the platform's ALTER TABLE query. */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

import java.util.List;

public interface AlterTableQuery {

    String getTableName();

    void addColumn(ColumnDefinition columnDefinition);

    void modifyColumn(String columnName, ColumnDefinition columnDefinition);

    void removeColumn(String columnName);

    void renameTable(String newTableName);

    /** The changes collected, in order. */
    List<AlterTableQueryImpl.Change> getChanges();
}
