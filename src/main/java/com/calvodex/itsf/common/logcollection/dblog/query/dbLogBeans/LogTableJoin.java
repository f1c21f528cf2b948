/*
 * Holds one join condition: a table and column on each side, plus the join type. Everything is set
 * once in the constructor, since the class has no setters.
 */
package com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans;

import com.calvodex.itsf.common.logcollection.dblog.constants.SQLConstants;

/**
 * A join between two tables of a log collection query.
 */
public class LogTableJoin {

    private String leftTable;
    private String leftColumn;
    private String rightTable;
    private String rightColumn;
    private SQLConstants.JoinType joinType;

    /**
     * Nothing is checked, so null tables, columns or join types are stored as given. Any check has
     * to happen in the code that builds the query from this object.
     */
    public LogTableJoin(String leftTable, String leftColumn, String rightTable, String rightColumn, SQLConstants.JoinType joinType) {
        this.leftTable = leftTable;
        this.leftColumn = leftColumn;
        this.rightTable = rightTable;
        this.rightColumn = rightColumn;
        this.joinType = joinType;
    }

    public String getLeftTable() {
        return leftTable;
    }

    public String getLeftColumn() {
        return leftColumn;
    }

    public String getRightTable() {
        return rightTable;
    }

    public SQLConstants.JoinType getJoinType() {
        return joinType;
    }
}
