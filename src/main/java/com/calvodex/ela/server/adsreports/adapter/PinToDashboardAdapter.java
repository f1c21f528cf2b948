/*
 * Handles pin-to-dashboard requests for one report by dispatching on the request's OPERATION. The
 * details operation fetches the user's dashboard tabs and runs one joined query over the report,
 * its views, view types, view rows and report type. It turns each visible, enabled view into an
 * entry with its row count. The pin operation passes the whole request to DashboardUtils. All
 * results are written into the passed-in result object, which is then returned.
 */
package com.calvodex.ela.server.adsreports.adapter;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.xss.IAMEncoder;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.reports.adapter.ReportsResponseAdapter;
import com.calvodex.ads.fw.common.reports.util.ReportsUtil;
import com.calvodex.ela.server.dashboard.DashboardUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PinToDashboardAdapter implements ReportsResponseAdapter {
    @Override
    public JSONObject getModifiedResponse(JSONObject reqJSONObject, JSONObject result) throws Exception {
        // getString throws when OPERATION is absent. Operations other than the two below return
        // the result untouched.
        String operation=reqJSONObject.getString("OPERATION");
        if(operation.equals("GET_PIN_TO_DASHBOARD_DETAILS")) {
            long reportId=reqJSONObject.getLong("REPORT_ID");
            JSONArray tabs= DashboardUtils.getDashBoardTabDetails(reqJSONObject.getLong("USER_ID"));
            result.put("TABS",tabs);
            updateReportDetailsForPinToDashboard(reportId,result);
        }else if(operation.equals("PIN_TO_DASHBOARD")) {
           // Nothing is added to the result for the pin operation.
           DashboardUtils.pinReportToDashboard(reqJSONObject);
        }
        return result;
    }

    @Override
    public JSONObject getModifiedResponse(JSONObject reqJSONObject, DataObject dataObject, JSONObject result) throws Exception {
        // Requests that carry a DataObject pass through unchanged.
        return result;
    }
    /**
     * Display names are translated with the bundle of the authenticated user from AuthUtil, not a
     * USER_ID taken from the request.
     */
    public static void updateReportDetailsForPinToDashboard(Long reportId,JSONObject result) throws Exception{
        
        ADSResourceBundle i18n = I18N.getInstance().getBundle(AuthUtil.getUserCredential().getUserId());
        JSONArray viewsList = new JSONArray();

        SelectQuery query = new SelectQueryImpl(Table.getTable("FwReports"));
        // The joins load views, view types, view rows and the report type into the same
        // DataObject, so the loop below can follow rows without more queries.
        query.addJoin(new Join("FwReports", "FwReportsViews", new String[] {"REPORT_ID"}, new String[] {"REPORT_ID"}, 1));
        query.addJoin(new Join( "FwReportsViews", "FwReportsViewsTypes", new String[] {"VIEW_TYPE_ID"}, new String[] {"VIEW_TYPE_ID"}, 1));
        query.addJoin(new Join("FwReportsViews", "FwReportsViewsRows", new String[] {"VIEW_ID"}, new String[] {"VIEW_ID"}, 1));
        query.addJoin(new Join("FwReports","FwReportsTypes",new String[]{"REPORT_TYPE_ID"},new String[]{"REPORT_TYPE_ID"},2));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("FwReportsViews", "PRIORITY"), true));

        Criteria criteria = new Criteria(Column.getColumn("FwReports", "REPORT_ID"), reportId, 0);
        // The query keeps only visible views. The loop below also requires IS_ENABLED, so a view
        // must be both visible and enabled to be listed.
        criteria=criteria.and(new Criteria(Column.getColumn("FwReportsViews", "IS_VISIBLE"), true, 0));

        query.setCriteria(criteria);

        DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
        
        Row row;
        Row viewType;
        JSONObject viewDetails;

        Iterator viewRowsIterator;
        int count;
        Iterator<?> it=dobj.getRows("FwReportsViews");
        while (it.hasNext())
        {
            row = (Row)it.next();

            if((boolean) row.get("IS_ENABLED")) {

                // Passing the view row makes getRow and getRows follow the join to that view's own
                // type row and view rows.
                viewType = dobj.getRow("FwReportsViewsTypes", row);
                viewRowsIterator = dobj.getRows("FwReportsViewsRows", row);
                count = 0;
                // ROW_COUNT is the number of FwReportsViewsRows joined to this view. It is 0 when
                // there are none.
                while (viewRowsIterator.hasNext()) {
                    viewRowsIterator.next(); // to get the number of rows in view
                    count++;
                }

                viewDetails = new JSONObject();
                viewDetails.put("ID", row.get("VIEW_ID"));
                viewDetails.put("NAME", IAMEncoder.encodeHTML((String) row.get("VIEW_NAME")));
                // Predefined views get a translated, HTML-encoded title. Other views use
                // DISPLAY_NAME, fall back to the encoded NAME, and are flagged so the client skips
                // translation.
                if ((Boolean) row.get("IS_PREDEFINED")) {
                    viewDetails.put("TITLE", IAMEncoder.encodeHTML((String) ReportsUtil.getDisplayName(row,"VIEW_NAME", i18n)));
                } else {
                    String displayName = (String) row.get("DISPLAY_NAME");
                    if (displayName == null) {
                        displayName = viewDetails.getString("NAME");
                    }
                    viewDetails.put("TITLE", displayName);
                    viewDetails.put("IGNORE_TRANSLATION", true);
                }
                viewDetails.put("IS_PREDEFINED", row.get("IS_PREDEFINED"));
                viewDetails.put("VIEW_TYPE", viewType.get("VIEW_TYPE"));
                viewDetails.put("ROW_COUNT", count);
                viewsList.put(viewDetails);
            }
        }

        result.put("VIEW_DATA", viewsList);

        // The report-level fields come from the first FwReportsTypes and FwReports rows in the
        // query result.
        Row reportTypeRow = dobj.getRow("FwReportsTypes");
        result.put("REPORT_TYPE", reportTypeRow.get("REPORT_TYPE"));
        Row reportRow=dobj.getRow("FwReports");
        result.put("REPORT_NAME",reportRow.get("REPORT_NAME"));
        result.put("DISPLAY_NAME",ReportsUtil.getDisplayName(reportRow,"REPORT_NAME",i18n));
    }
}
