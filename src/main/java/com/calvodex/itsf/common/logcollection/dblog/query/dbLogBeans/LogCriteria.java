/*
 * Describes one criteria of a log query: the table and column it applies to, the relation and
 * value used to compare, and whether it acts as an incrementer or a parameter value.
 * AS400QueryGenerator reads the column, relation and value to build its WHERE, GROUP BY and ORDER
 * BY text, and GROUPBY and ORDERBY relations use only the column.
 */
package com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans;

import com.calvodex.itsf.common.logcollection.dblog.constants.SQLConstants;

public class LogCriteria {

    private Long criteriaID;
    private String column;
    private String table;
    private String value;
    private String alias;
    private Boolean isIncrementer;
    private SQLConstants.CriteriaRelation criteriaRelation;
    private Integer incrementerType;
    private boolean isParamValue;

    /**
     * Arguments come in a different order from the fields: table before column and alias before
     * value, all strings, so a swapped call still compiles. isParamValue is unboxed into a
     * primitive, so passing null throws NullPointerException.
     */
    public LogCriteria(
        Long criteriaID, String table, String column, String alias, String value,
        SQLConstants.CriteriaRelation criteriaRelation, Boolean isIncrementer, Integer incrementerType, Boolean isParamValue) {
        this.criteriaID = criteriaID;
        this.table = table;
        this.column = column;
        this.value = value;
        this.alias = alias;
        this.criteriaRelation = criteriaRelation;
        this.isIncrementer = isIncrementer;
        this.incrementerType = incrementerType;
        this.isParamValue = isParamValue;
    }

    public Integer getIncrementerType() {
        return incrementerType;
    }

    public void setIncrementerType(Integer incrementerType) {
        this.incrementerType = incrementerType;
    }

    public Boolean getIsIncrementer() {
        return isIncrementer;
    }

    public void setIsIncrementer(Boolean isIncrementer) {
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public Long getCriteriaID() {
        return criteriaID;
    }

    public void setCriteriaID(Long criteriaID) {
        this.criteriaID = criteriaID;
    }

    /**
     * Joins table and column with a dot, e.g. table LOGS and column MSG give LOGS.MSG; the query
     * generator builds its conditions from the bare column instead.
     */
    public String getQualifiedColumnName() {
        return table + '.' + column;
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String logColumn) {
        this.column = logColumn;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public SQLConstants.CriteriaRelation getCriteriaRelation() {
        return criteriaRelation;
    }

    public void setCriteriaRelation(SQLConstants.CriteriaRelation criteriaRelation) {
        this.criteriaRelation = criteriaRelation;
    }
}
