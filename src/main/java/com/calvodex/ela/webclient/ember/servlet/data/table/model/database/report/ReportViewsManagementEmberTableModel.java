/*
 * Filters a table of report views to those of a single report, matching ReportsViews.IMPID against
 * the REPORTID field of the JSON in the "request" parameter. For request={"REPORTID":42} the
 * filter is IMPID = 42.
 */
package com.calvodex.ela.webclient.ember.servlet.data.table.model.database.report;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.EmberTableRequestHandler;
import com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel;

import org.json.JSONObject;

/**
* Table model listing the views of a report.
*/
public class ReportViewsManagementEmberTableModel extends BaseClientDBTableModel
{

   
    @Override
    protected Criteria getDefaultCriteria(final ClientRequestHandler elarequestHandler, final EmberTableRequestHandler requestHandler) throws BaseStatusCode
    {
    
        // Stays 0 when the parameter is missing or is not valid JSON, so the filter then becomes
        // IMPID = 0.
        Long reportID = 0l;
     
      
        try {
            JSONObject requestJson = new JSONObject(elarequestHandler.getRequestParameter("request"));
            // optLong gives 0 when the JSON has no REPORTID key.
            reportID = requestJson.optLong("REPORTID");
       
        } catch (Exception e) {
            e.printStackTrace();
        }
       
    	Criteria cri = new Criteria(Column.getColumn("ReportsViews", "IMPID"),reportID,QueryConstants.EQUAL);
		
			return cri;
			
    }
}
