/*
 * Serves report-page requests: each public method reads a JSON payload from the DATA_OBJECT
 * request parameter when it needs one, reads stored data or builds an EmberTable, and writes the
 * result as JSON through JsonResponse. The class has one shared instance, created lazily by
 * getInstance, and keeps no request state, so its methods can be called in any order. Exceptions
 * are caught inside every method. In getReportSubTabs, getDomainServers and setColumnConfiguration
 * a failure means no response body is written. getServerReports still sends its map after a
 * failure.
 */
package com.calvodex.fap.api.handler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsAPIHandler {
	private static Logger logger = Logger.getLogger(ReportsAPIHandler.class.getName());
	/**
	 * Set once by getInstance. It is volatile so that the unsynchronized first null check sees a
	 * fully constructed instance once another thread has created it inside the lock.
	 */
	private static volatile ReportsAPIHandler instance = null;
	public static ReportsAPIHandler  getInstance() {
		if (instance == null) {
			synchronized(ReportsAPIHandler.class) {
				if (instance == null) {
					instance = new ReportsAPIHandler();
				}
			}
		}
		return instance;
	}
	protected ReportsAPIHandler(){}
	/**
	 * Lists the sub-tabs of one tab as a JSON array of maps, with keys renamed for the client. A
	 * request without DATA_OBJECT still gets a response: an empty array.
	 */
	public void getReportSubTabs(HttpServletRequest request, HttpServletResponse response) {
		try {
			ResourceBundleMgr.getInstance().getBundle();

			ArrayList<HashMap<String, Object>> returnListMap;
			returnListMap	 = new ArrayList<HashMap<String, Object>>();
			Long tabId = null;
			if (request.getParameterMap().containsKey("DATA_OBJECT")) {
				JSONObject data = new JSONObject(request.getParameter("DATA_OBJECT"));
				// When the payload has no tabId, tabId stays null and the criteria below is built
				// with that null value.
				if (data != null && data.has("tabId")) {
					tabId = data.getLong("tabId");
				}

				Criteria criteria = new Criteria(Column.getColumn("DspTotalSubTabs", "TAB_ID"), tabId, QueryConstants.EQUAL);
				DataObject dobj = CommonUtil.getPersistence().get("DspTotalSubTabs", criteria);
				// The rows are sorted in memory on the fetched DataObject, so the iterator below,
				// and therefore the response list, follows PRIORITY_ID order.
				dobj.sortRows("DspTotalSubTabs", new SortColumn[] { new SortColumn(new Column("DspTotalSubTabs","PRIORITY_ID"), true) });
				Iterator iterator = dobj.getRows("DspTotalSubTabs");

				while (iterator.hasNext()) {
					Row row = (Row) iterator.next();
					HashMap<String, Object> subTabMap = new HashMap<String, Object>();
					// The database column names are mapped to the lowercase keys the client reads,
					// for example SUB_TAB_URL becomes route_path.
					subTabMap.put("sub_tab_id", row.get("SUB_TAB_ID"));
					subTabMap.put("sub_tab_name", row.get("SUB_TAB_NAME"));
					subTabMap.put("display_name", row.get("SUB_TAB_DISPLAY_NAME"));
					subTabMap.put("route_path", row.get("SUB_TAB_URL"));
					subTabMap.put("priority_id", row.get("PRIORITY_ID"));
					returnListMap.add(subTabMap);

				}
			} else {
				logger.log(Level.INFO,"Request does not contains the parametes");
			}
			logger.log(Level.INFO,"subtab names{0}",returnListMap.toString());
			 JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().listToJSON(returnListMap));
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
	}
	/**
	 * Builds EmberTable data for a server list. The table definition is chosen from the payload's
	 * module and chooseType values, and the whole payload is passed to EmberTable.
	 */
	public void getDomainServers(HttpServletRequest request, HttpServletResponse response) throws Exception {

		try{
			JSONObject jsonData	= new JSONObject(request.getParameter("DATA_OBJECT"));
			Object tableID = null;
			String module ="";
			if(jsonData.has("module"))
			{
				module =jsonData.get("module").toString();
			}
			// A missing module leaves the empty string, which falls through to the default pair of
			// tables. "fileAnalysis" and "riskAnalysis" must match exactly, with the same case.
			if(module.equals("fileAnalysis"))
			{
				tableID= DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:FAN_13");
				// A chooseType of "radio", in any letter case, swaps in the alternate table for
				// this module. riskAnalysis has no alternate and ignores chooseType.
				if(jsonData.has("chooseType") && jsonData.get("chooseType").toString().equalsIgnoreCase("radio")){
					tableID= DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:FAN_14");
				}
			}
			else if(module.equals("riskAnalysis"))
			{
				tableID= DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:RA_15");
			}
			else{
				tableID= DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:11");
				if(jsonData.has("chooseType") && jsonData.get("chooseType").toString().equalsIgnoreCase("radio")){
					tableID= DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:13");
				}
			}
			// The looked-up value must be a Long for this cast. Any other type throws here and
			// ends in the catch below without a response.
			EmberTable embertable = new EmberTable((Long)tableID,jsonData);
	    	HashMap<Object,Object> returnList =embertable.getEmberTableDataFormat();
	
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnList));
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Get Config server Error",e);
		}
	}
	/**
	 * Saves the current user's column layout for a table. It replies with either a success flag
	 * and message or a failure flag and message, depending on what FrameworkTableUtil reports. If
	 * COLUMN_CONFIGURATION or tableID is missing, org.json throws and only a log entry results.
	 */
	public void setColumnConfiguration(HttpServletRequest request, HttpServletResponse response) {
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			JSONArray configuredColumnList = jsonData.getJSONArray("COLUMN_CONFIGURATION");
			Object tableID = jsonData.getLong("tableID");
			Long userID = AuthUtil.getUserCredential().getUserId();
			boolean check = FrameworkTableUtil.setConfiguredColumnList(tableID,userID,configuredColumnList);
			HashMap<String, Object> returnListMap = new HashMap<String, Object>();
			if(check) {
				returnListMap.put("success", true);
				// The message values are sent as these key strings, not as resolved text.
				returnListMap.put("successMsg", "fap.common.alert.configurecolumn.success");
			}
			else {
				returnListMap.put("failure", true);
				returnListMap.put("failureMsg", "fap.common.alert.configurecolumn.failure");
			}
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(new HashMap<Object,Object>(returnListMap)));
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"set column config API handler Error",e);

		}
	}
	/**
	 * Returns every report category, ordered by CATEGORY_ID, each carrying a REPORTS list of its
	 * server reports, all fetched with a single joined query.
	 */
	public void getServerReports(HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "Inside getServerReports");
		HashMap<Object,Object> returnListMap = new HashMap<Object,Object>();
		try {

			Table baseTable = Table.getTable("FapReportCategory");
			Table joinTable = Table.getTable("FapServerReports");
			SelectQuery sq = new SelectQueryImpl(baseTable);
			// The left join keeps categories that have no reports, so those categories still
			// appear with an empty REPORTS list.
			Join serverReportsJoin = new Join(baseTable, joinTable, new String[] {"CATEGORY_ID"}, new String[] {"CATEGORY_ID"}, Join.LEFT_JOIN);
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.addJoin(serverReportsJoin);
			sq.addSortColumn(new SortColumn("FapReportCategory", "CATEGORY_ID", true));
			DataObject dataObj = CommonUtil.getPersistence().get(sq);
			logger.log(Level.INFO, "getServerReports -> " + dataObj);

			// An empty result adds no reportCategories key, so the client receives an empty JSON
			// object.
			if (!dataObj.isEmpty()) {
				ArrayList<HashMap<String, Object>> reportCategories = new ArrayList<HashMap<String,Object>>();
				Iterator<Row> reportCategoryItr = dataObj.getRows("FapReportCategory");
				while (reportCategoryItr.hasNext()) {
					Row reportCategory = (Row) reportCategoryItr.next();
					logger.log(Level.INFO, "Row -> " + reportCategory);
					HashMap<String, Object> reportCategoryProps = new HashMap<String, Object>();
					reportCategoryProps.put("CATEGORY_ID", reportCategory.get("CATEGORY_ID"));
					reportCategoryProps.put("CATEGORY_NAME", reportCategory.get("CATEGORY_NAME"));

					ArrayList<HashMap<String, Object>> reports = new ArrayList<HashMap<String, Object>>();

					// This picks the current category's report rows out of the DataObject already
					// fetched above instead of issuing another query. For example, category 2 gets
					// only the FapServerReports rows whose CATEGORY_ID is 2.
					Criteria categoryCrit = new Criteria(Column.getColumn("FapServerReports", "CATEGORY_ID"), reportCategory.get("CATEGORY_ID"), QueryConstants.EQUAL);
					Iterator<Row> reportsItr = dataObj.getRows("FapServerReports", categoryCrit);
					while (reportsItr.hasNext()) {
						Row report = (Row) reportsItr.next();
						HashMap<String, Object> reportProps = new HashMap<String, Object>();
						reportProps.put("MAPPING_ID", report.get("MAPPING_ID"));
						reportProps.put("REPORT_ID", report.get("REPORT_ID"));
						reportProps.put("DISPLAY_NAME", report.get("DISPLAY_NAME"));
						reportProps.put("ROUTE_PATH", report.get("ROUTE_PATH"));
						reports.add(reportProps);
					}

					reportCategoryProps.put("REPORTS", reports);
					reportCategories.add(reportCategoryProps);
				}
				returnListMap.put("reportCategories", reportCategories);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// This call sits outside the try, so a failed query still sends a response: the map is
		// empty, because reportCategories is only added after the loop finishes.
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
	}
}
