/*
 * Defines the dashboard data contract, which covers graph, table, raw, count and count-widget JSON
 * built from a request JSON, together with a static factory that picks the implementation. The
 * factory turns an integer type code into a SqlType and returns the matching handler's shared
 * instance. Callers get a GetDashboardData from getInstance(int) and then call the data methods on
 * it.
 */
package com.calvodex.ela.server.dashboard.data;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.dashboard.constants.SqlType;
import com.calvodex.ela.server.dashboard.data.handlers.db.GetDBDashBoardData;
import com.calvodex.ela.server.dashboard.data.handlers.es.GetESDashBoardData;
import com.calvodex.ela.server.dashboard.data.handlers.es.GetESDashBoardDataWithAggregation;
import com.calvodex.ela.server.dashboard.data.handlers.es.GetESDashBoardDataWithoutReport;

import org.json.JSONObject;

public interface GetDashboardData {

   public JSONObject getGraphData ( JSONObject reqJson ) throws Exception;

   public JSONObject getTableData ( JSONObject reqJson )throws Exception;

   public JSONObject getRawData ( JSONObject reqJson )throws Exception;

   /**
    * fetch the total number of hits for a given query.
    */
   public Long getCount ( JSONObject requestJson, Long referenceId ) throws Exception;

   /**
    * used for generating the count widget and its comparison values.
    */
   public JSONObject getCountJson ( JSONObject requestJson, Long referenceId ) throws Exception;

   /**
    * Takes the request JSON plus a persisted DataObject and its reference row and returns the JSON
    * to use; the DB implementation returns its input untouched.
    */
   public JSONObject getRequestJson ( JSONObject requestJson, DataObject dataEntity, Row referenceRow ) throws Exception;

   public static GetDashboardData getInstance(int sqlType){
      // Each SqlType case returns that handler's own getInstance() result, so repeated calls with
      // the same code give the same shared object.
      switch (SqlType.getSqlType(sqlType)){
         case DB:
            return GetDBDashBoardData.getInstance();
         case ES:
            return GetESDashBoardData.getInstance();
         case ESWITHOUTREPORT:
            return GetESDashBoardDataWithoutReport.getInstance();
         case ESREPORTWITHAGGREGATION:
            return GetESDashBoardDataWithAggregation.getInstance();
         default:
            // Reached when the mapped SqlType is none of the four handled constants; no fallback
            // handler is chosen.
            throw new IllegalArgumentException("Invalid sql type");
      }
   }
}
