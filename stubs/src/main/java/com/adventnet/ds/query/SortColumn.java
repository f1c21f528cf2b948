/* Stand-in for the platform's sort column: a column with its order. */
package com.adventnet.ds.query;

import java.io.Serializable;

public class SortColumn implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Column column;
    private final boolean ascending;
    private final boolean caseSensitive;
    private final Boolean nullsFirst;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
        this.caseSensitive = true;
        this.nullsFirst = null;
    }

    public SortColumn(Column column, boolean ascending, boolean caseSensitive) {
        this.column = column;
        this.ascending = ascending;
        this.caseSensitive = caseSensitive;
        this.nullsFirst = null;
    }

    public SortColumn(Column column, boolean ascending, boolean caseSensitive, boolean nullsFirst) {
        this.column = column;
        this.ascending = ascending;
        this.caseSensitive = caseSensitive;
        this.nullsFirst = nullsFirst;
    }

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(Column.getColumn(tableAlias, columnName), ascending);
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /** Whether nulls sort first; null when the caller left it to the database. */
    public Boolean getNullsFirst() {
        return nullsFirst;
    }

    @Override
    public String toString() {
        return column + (ascending ? " ASC" : " DESC");
    }
}
