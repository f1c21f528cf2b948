/*
 * Builds the report list for a dashboard device-summary tab. It picks a report group by host type
 * or subtype, reads that group's reports, and appends one entry per report to the caller's array.
 * Each entry holds a running index, the report id and a localized title, and the array is then set
 * as the response.
 */
package com.calvodex.ela.server.adsreports.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.ResponseBuilder;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardManager {

    public int getDeviceSummaryTab(JSONObject reqJsonObject, ResponseBuilder responseBuilder, JSONArray result) throws JSONException, DataAccessException
    {
        ProductBundle i18n = ProductBundle.getInstance();
        String hostType   = reqJsonObject.optString("HOSTTYPE",null);
        Criteria cric = null;
        // A subtype containing "WKS" wins over HOSTTYPE; for example, HOSTTYPE "Windows" with
        // HOSTSUBTYPE "WKS" selects "Windows Workstation".
        if(reqJsonObject.has("HOSTSUBTYPE") && reqJsonObject.optString("HOSTSUBTYPE",null).contains("WKS"))
        {
            cric = new Criteria(Column.getColumn("DashboardFwReportGroups", "GROUP_NAME"),"Windows Workstation",QueryConstants.EQUAL);
        }
        else
        {
            cric = new Criteria(Column.getColumn("DashboardFwReportGroups", "GROUP_NAME"),hostType,QueryConstants.EQUAL);
        }
        DataObject dobj = DataAccess.get("DashboardFwReportGroups",cric);
        if(dobj != null && !dobj.isEmpty())
        {
            Long groupID = (Long)dobj.getFirstValue("DashboardFwReportGroups","GROUP_ID");
            try{
                Criteria reportCric = new Criteria(Column.getColumn("DashboardFwReports", "GROUP_ID"),groupID,QueryConstants.EQUAL);
                DataObject reportdobj = DataAccess.get("DashboardFwReports", reportCric);
                if(reportdobj != null && !reportdobj.isEmpty()){
                    Iterator<?> itr = reportdobj.getRows("DashboardFwReports");
                    // Index in row order, so entries get ids 0, 1, 2 regardless of their report
                    // ids.
                    int i = 0;
                    while (itr.hasNext()) {
                        Row row = (Row)itr.next();
                        JSONObject obj = new JSONObject();
                        Long report_id = (Long)row.get("REPORT_ID");
                        obj.put("id", i);
                        obj.put("reportID", report_id);
                        Criteria criteria = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), report_id, QueryConstants.EQUAL);
                        DataObject dataObject = DataAccess.get("FwReports", criteria);
                        // A report with no FwReports row is still added, only without a title.
                        if(!dataObject.isEmpty()){
                            String ReportName=(String)dataObject.getFirstValue("FwReports","DISPLAY_NAME");
                            // The display name serves as a key into the product resource bundle.
                            obj.put(("title"),i18n.getString(ReportName));
                        }
                        result.put(obj);
                        i++;
                    }
                }
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }
        // Also runs when no group matches, and the response is then the array as the caller passed
        // it.
        responseBuilder.setResponse(result);
        // Always 0 on a normal return; a failed group lookup or JSON write propagates as an
        // exception.
        return 0;
    }
}
