/* Stand-in for the platform's INSERT ... SELECT query. */
package com.adventnet.ds.query;

public class InsertQueryImpl {

    /** What to do with a row whose primary key is already present. */
    public enum Condition {
        ON_DUPLICATE_PK_IGNORE
    }

    private final String tableName;
    private final String[] columns;
    private final SelectQuery selectQuery;
    private final Condition condition;

    public InsertQueryImpl(String tableName, String[] columns, SelectQuery selectQuery, Condition condition) {
        this.tableName = tableName;
        this.columns = columns;
        this.selectQuery = selectQuery;
        this.condition = condition;
    }

    public String getTableName() {
        return tableName;
    }

    public String[] getColumns() {
        return columns;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }

    public Condition getCondition() {
        return condition;
    }
}
