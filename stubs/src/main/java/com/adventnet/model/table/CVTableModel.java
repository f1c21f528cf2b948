/* Stand-in for the platform's table model of a custom view: the query's columns and its rows. */
package com.adventnet.model.table;

import com.adventnet.ds.query.Column;

import java.util.List;

public class CVTableModel {

    private final Column[] columns;
    private final List<Object[]> rows;

    public CVTableModel(Column[] columns, List<Object[]> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    public Object getValueAt(int row, int column) {
        return rows.get(row)[column];
    }

    public Column[] getColumns() {
        return columns;
    }
}
