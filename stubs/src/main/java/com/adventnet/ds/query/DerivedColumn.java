/* Stand-in for the platform's derived column: a scalar sub-query used as a column or a criteria value. */
package com.adventnet.ds.query;

public class DerivedColumn extends Column {

    private static final long serialVersionUID = 1L;

    private final Query subQuery;

    public DerivedColumn(String alias, Query subQuery) {
        super(null, alias, alias);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }

    @Override
    public String toString() {
        return "(" + subQuery + ")";
    }
}
