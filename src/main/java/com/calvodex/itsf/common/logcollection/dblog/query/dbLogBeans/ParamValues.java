package com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans;

import com.calvodex.itsf.common.logcollection.dblog.constants.SQLConstants;

/**
 * A parameter handed to a table function of a log collection query, read from a criteria row
 * marked as parameter.
 */
public class ParamValues {

    private Long paramId;
    private String table;
    private String column;
    private String alias;
    private String value;
    private SQLConstants.CriteriaRelation criteriaRelation;
    private Boolean isIncrementer;
    private Integer incrementerType;
    private Boolean isParamValue;

    public ParamValues(Long paramId, String table, String column, String alias, String value,
        SQLConstants.CriteriaRelation criteriaRelation, Boolean isIncrementer, Integer incrementerType, Boolean isParamValue) {
        this.paramId = paramId;
        this.table = table;
        this.column = column;
        this.alias = alias;
        this.value = value;
        this.criteriaRelation = criteriaRelation;
        this.isIncrementer = isIncrementer;
        this.incrementerType = incrementerType;
        this.isParamValue = isParamValue;
    }

    public Long getParamId() {
        return paramId;
    }

    public String getColumn() {
        return column;
    }

    public String getAlias() {
        return alias;
    }

    public String getValue() {
        return value;
    }

    public SQLConstants.CriteriaRelation getCriteriaRelation() {
        return criteriaRelation;
    }

    /**
     * Whether the value moves on with the collected data (for example the last read time).
     */
    public boolean getIncrementer() {
        return Boolean.TRUE.equals(isIncrementer);
    }

    public Integer getIncrementerType() {
        return incrementerType;
    }
}
