/*
 * Declares what an SQL-backed dashboard data handler must provide: a count, a count JSON, graph
 * data or table data, each built from a JSON request. getInstance looks up the implementation for
 * an integer query type in DashboardWidgetsCache.
 */
package com.calvodex.itsf.common.dashboard.data.sql;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.itsf.common.dashboard.cache.DashboardWidgetsCache;

import java.io.Serializable;

import org.json.JSONObject;

public interface GetDashboardData extends Serializable
{
    Long getCount(JSONObject requestJson,Long nodeID) throws Exception;
    JSONObject getCountJson(JSONObject requestJson,Long nodeID) throws Exception;
    JSONObject getRequestJson(JSONObject requestJson,DataObject toGetString,Row row) throws Exception;
    JSONObject getGraphData(JSONObject requestJSON) throws Exception;
    JSONObject getTableData(JSONObject requestJSON) throws Exception;
    /**
     * Returns null unless an implementation overrides it, so callers must allow for a null
     * aggregation.
     */
    default JSONObject getAggregation(JSONObject requestJSON, String aggregationTimeInterval)throws Exception
    {
        return null;
    }

    static GetDashboardData getInstance(int sqlQueryType) throws BaseStatusCode
    {
        return DashboardWidgetsCache.getSQLHandlerInstance(sqlQueryType);
    }
}
