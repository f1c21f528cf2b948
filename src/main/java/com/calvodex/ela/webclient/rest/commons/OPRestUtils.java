/*
 * Static helpers for REST error responses and retention settings. Error codes go through
 * OPRestAPIErrorHandler, so the SR search codes resolve, and then through the parent's
 * generateErrorResponse. The archive period is read once when the class loads, while the database
 * retention is read on every call.
 */
package com.calvodex.ela.webclient.rest.commons;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.itsf.common.rest.commons.RestUtils;

import org.json.JSONObject;

public class OPRestUtils extends RestUtils {
    /**
     * Set only in the static block, and stays 0 when the archiveTime row is missing, not numeric
     * or the lookup throws.
     */
    private static long archiveDays;
    public static JSONObject newErrorResponse(String code){
        return new OPRestAPIErrorHandler().getErrorResponse(code);
    }
    public static JSONObject generateErrorResponse(String errorCode,int status,Throwable e,String context){
        return new RestUtils().generateErrorResponse(newErrorResponse(errorCode),status,e,context);
    }
    public static long getArchiveDays() {
        return archiveDays;
    }

    public static long getDBretentionDays() {
        String dataManagementTable = "DataManagementTiming";
        // Returns 0 when the SYS_DATA_WINDOW row is missing, its TIMESTAMP is not a numeric
        // string, or the lookup throws, since every exception is ignored.
        long dbRetentionDays = 0L;
        try {
            DataObject dataObject = DataAccess.get(dataManagementTable, new Criteria(new Column(dataManagementTable,"TIMER_NAME"), "SYS_DATA_WINDOW", 0));
            dbRetentionDays = Long.parseLong((String) dataObject.getFirstRow(dataManagementTable).get("TIMESTAMP"));
        } catch (Exception e) {
        }
        return dbRetentionDays;
    }

    static {
        String indexConfTable = "IndexConfigurations";
        try {
            DataObject dataObject = DataAccess.get(indexConfTable, new Criteria(new Column(indexConfTable,"CONF_NAME"), "archiveTime", 0));
            archiveDays = Long.parseLong((String)dataObject.getFirstRow(indexConfTable).get("CONF_VALUE"));
        } catch (Exception ex) {
        }
    }
}
