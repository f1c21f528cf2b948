package com.calvodex.itsf.common.util;

import com.adventnet.persistence.Row;

/**
 * Reads the columns of a row as text.
 */
public class RowHelper {

    private final Row row;

    public RowHelper(Row row) {
        this.row = row;
    }

    /**
     * The column value as text, or null when the column has no value.
     */
    public String getString(String columnName) {
        Object value = row.get(columnName);
        return value == null ? null : value.toString();
    }
}
