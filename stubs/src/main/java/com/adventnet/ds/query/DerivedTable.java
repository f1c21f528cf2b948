/* Stand-in for the platform's derived table: a sub-query used in FROM under an alias. */
package com.adventnet.ds.query;

public class DerivedTable extends Table {

    private static final long serialVersionUID = 1L;

    private final Query subQuery;

    public DerivedTable(String alias, Query subQuery) {
        super(alias, alias);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }
}
