/*
 * Holds one log query's definition, loaded by query ID in the constructor through five DBLogUtil
 * lookups: the base table, selected columns, joins, criteria and parameter values. The getters
 * return the stored lists themselves, so callers see and can change the same objects.
 */
package com.calvodex.itsf.common.logcollection.dblog.mapper;

import com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans.LogCriteria;
import com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans.LogTableJoin;
import com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans.ParamValues;
import com.calvodex.itsf.common.logcollection.dblog.query.dbLogBeans.SelectColumn;
import com.calvodex.itsf.common.logcollection.dblog.utils.DBLogUtil;

import java.util.ArrayList;

public class DBQuery {
    private ArrayList<SelectColumn> selectColumns;
    private ArrayList<LogTableJoin> joins;
    private ArrayList<LogCriteria> criterias;
    private ArrayList<ParamValues> paramValues;
    private String  baseTable;

    /**
     * Everything is fetched eagerly here and no getter reloads it, so a DBQuery reflects the
     * stored definition as it was at construction.
     */
    public DBQuery(Long queryID){
        this.selectColumns = DBLogUtil.getSelectColumns(queryID);
        this.joins = DBLogUtil.getLogTableJoins(queryID);
        this.criterias = DBLogUtil.getLogCriterias(queryID);
        this.paramValues = DBLogUtil.getParamValues(queryID);
        this.baseTable = DBLogUtil.getBaseTableName(queryID);
    }
    public String getBaseTable(){
        return this.baseTable;
    }

    public ArrayList<ParamValues> getParamValues() {
        return this.paramValues;
    }

    public ArrayList<SelectColumn> getSelectColumns() {
        return this.selectColumns;
    }

    public ArrayList<LogTableJoin> getJoins() {
        return this.joins;
    }

    public ArrayList<LogCriteria> getCriterias() {
        return this.criterias;
    }
}
