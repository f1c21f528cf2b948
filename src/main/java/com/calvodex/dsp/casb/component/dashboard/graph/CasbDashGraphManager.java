/*
 * Builds dashboard graph data, stores it per view, source and time period, and later reads it back
 * for display. fillDashGraphData loads CasbDashGraph rows, either all of them or one, and resolves
 * each row's report view and its two time periods. It then computes graph JSON for source id 0 and
 * for each configured gateway's source, and saves the result through updateDashGraphDataInDB.
 * getDashGraphData reads the stored graphs back, localizes the axis labels and wraps them with tab
 * and title data for a page. transform picks a size unit, and the page methods read CasbDashPages
 * rows with localized names.
 */
package com.calvodex.dsp.casb.component.dashboard.graph;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.config.src.WebGateway;
import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.component.counter.CasbCounter;
import com.calvodex.dsp.casb.component.counter.CasbLocalCounterUtil;
import com.calvodex.dsp.casb.component.dashboard.CasbDashBoardInputManager;
import com.calvodex.dsp.casb.component.dashboard.CasbDashboardReportView;
import com.calvodex.dsp.casb.component.time.CasbDateFormat;
import com.calvodex.dsp.casb.component.time.CasbOrgTimeZone;
import com.calvodex.dsp.casb.framework.dashboard.CasbFWDashboardReport;
import com.calvodex.dsp.casb.utils.CasbCommonUtils;
import com.calvodex.dsp.casb.utils.CasbJsonUtils;
import com.calvodex.dsp.casb.utils.CasbQueryUtil;
import com.calvodex.dsp.casb.utils.CasbTimeUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasbDashGraphManager {

	private static final Logger LOGGER = Logger.getLogger("CPLogger");

	/**
	 * Replaces YLABEL and XLABEL in place with their localized strings, leaving absent keys alone.
	 * When sizeUnit is present it is appended to the Y label, so a key resolving to "Traffic" with
	 * sizeUnit "MB" becomes "Traffic ( MB )". The argument object itself is changed.
	 */
	public static void convertXLabelAndYLabel(JSONObject graphData) {
		AdapterI18NBase rb = I18NUtils.getInstance();
		if (graphData.has("YLABEL")) {
			String yLabel = rb.getString(graphData.getString("YLABEL"));
			if (graphData.has("sizeUnit")) {
				String sizeUnit = graphData.get("sizeUnit").toString();
				yLabel += " ( " + sizeUnit + " )";
			}
			graphData.put("YLABEL", yLabel);
		}
		if (graphData.has("XLABEL")) {
			String xLabel = rb.getString(graphData.getString("XLABEL"));
			graphData.put("XLABEL", xLabel);
		}
	}

	/**
	 * Returns one entry per dash graph configured for the page, user and dashboard, holding the
	 * stored graphs for both of its time periods for the given source. Each entry also carries tab
	 * descriptors, a title and the view size.
	 */
	public static JSONArray getDashGraphData(Long dashPagId, Long dashboardID,Long sourceID, Long userID) throws Exception {
		JSONArray dashGraphData = new JSONArray();
		// One report object is built up front and reused to resolve every view in the loop.
		CasbFWDashboardReport report = new CasbFWDashboardReport(CasbQueryUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:casb_401"));
		ArrayList<HashMap<String, Object>> dashGraphDetails = CasbDashBoardUtil.getDashGraphDetails(dashPagId, userID,dashboardID);
		for (HashMap<String, Object> dashGraphDetail : dashGraphDetails) {
			JSONObject dashboardDataMap = new JSONObject();
			JSONObject graphDataMap = new JSONObject();
			Long viewID = (Long) dashGraphDetail.get("VIEW_ID");
			CasbDashboardReportView  reportView = (CasbDashboardReportView) report.reportView(viewID);
			// The view is given the user and source before any conversion call below uses it.
			reportView.setUserID(userID);
			reportView.setSourceID(sourceID);
			Long timePeriod1 = (Long) dashGraphDetail.get("TIME_PERIOD_ID_1");
			JSONObject graphData1 = CasbDashBoardUtil.getDashGraphDataFromDB(viewID, sourceID, timePeriod1);
			
			// When nothing is stored for this view, source and period, the empty object goes
			// through rawDataToEmberGraph. The map then holds that converter's output for empty
			// input rather than a bare empty object.
			if(graphData1.length() == 0){
				graphData1 = reportView.rawDataToEmberGraph(graphData1);
			}
			convertXLabelAndYLabel(graphData1);
			// Graphs are keyed by the period id as a string, so a period id of 7 is stored under
			// "7".
			graphDataMap.put(timePeriod1.toString(), graphData1);

			Long timePeriod2 = (Long) dashGraphDetail.get("TIME_PERIOD_ID_2");
			JSONObject graphData2 = CasbDashBoardUtil.getDashGraphDataFromDB(viewID, sourceID, timePeriod2);
			if(graphData2.length() == 0){
				graphData2 = reportView.rawDataToEmberGraph(graphData2);
			}
			convertXLabelAndYLabel(graphData2);
			graphDataMap.put(timePeriod2.toString(), graphData2);

			JSONArray graphTitle = new JSONArray();
			graphTitle.put(reportView.getViewNameAsJSONObj());
			
			JSONArray tabs = new JSONArray();
			// Tabs follow the same order as the two periods; the casts require the detail map to
			// hold nested maps under timePeriod1 and timePeriod2.
			tabs.put(convertToTabsObject((HashMap<String, Object>) dashGraphDetail.get("timePeriod1")));
			tabs.put(convertToTabsObject((HashMap<String, Object>) dashGraphDetail.get("timePeriod2")));

			dashboardDataMap.put("DASHBOARD_ID", dashGraphDetail.get("DASH_GRAPH_ID"));
			// The first time period is the default tab.
			dashboardDataMap.put("defaultTabs", dashGraphDetail.get("TIME_PERIOD_ID_1"));
			dashboardDataMap.put("dataMap", graphDataMap);
			dashboardDataMap.put("hasMultiGraph", Boolean.TRUE);
			dashboardDataMap.put("tabs", tabs);
			dashboardDataMap.put("graphTitle", graphTitle);
			dashboardDataMap.put("viewSize", reportView.getViewSize());
			dashGraphData.put(dashboardDataMap);

		}
		return dashGraphData;
	}

	/**
	 * Copies the period's id and display name under both the OBJECT_* keys and the
	 * TIME_PERIOD_ID/DISPLAY_NAME keys, and tags the object as a TIME_PERIOD input. The same shape
	 * serves both as a UI tab and as the report input in fetchDashGraphData. A null map throws.
	 */
	private static JSONObject convertToTabsObject(HashMap<String, Object> timePeriodObj) throws Exception {
		JSONObject tabsObj = new JSONObject();
		tabsObj.put("OBJECT_ID", timePeriodObj.get("TIME_PERIOD_ID"));
		tabsObj.put("OBJECT_NAME", timePeriodObj.get("DISPLAY_NAME"));
		tabsObj.put("TIME_PERIOD_ID", timePeriodObj.get("TIME_PERIOD_ID"));
		tabsObj.put("DISPLAY_NAME", timePeriodObj.get("DISPLAY_NAME"));
		tabsObj.put("ALIAS_NAME", timePeriodObj.get("ALIAS_NAME"));
		tabsObj.put("INPUT_TYPE", "TIME_PERIOD");
		return tabsObj;
	}
	
	/**
	 * Starts a new thread that refreshes one dash graph and returns at once without waiting for
	 * it. Failures are only logged inside the thread; a null id would refresh every graph.
	 */
	private static void runDashBoardSchedule(final Long dashGraphID) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					LOGGER.info("Casb - fillDashGraphData - dashGraphID "+dashGraphID+" started - " + System.currentTimeMillis());
					fillDashGraphData(dashGraphID);
					LOGGER.info("Casb - fillDashGraphData - dashGraphID "+dashGraphID+" Completed - " + System.currentTimeMillis());
				} catch (Exception e) {
					LOGGER.log(Level.INFO, "Casb - fillDashGraphData - Error - dashGraphID " + dashGraphID, e);
				}
			}
		});
		t.start();
	}

	/**
	 * Refreshes every dash graph.
	 */
	public static void fillDashGraphData() throws Exception {
		fillDashGraphData(null);
	}

	/** refresh dash graph data 
	 * if no dash graphId is provided then it will fetch all dashgraphs from database and refresh data
	 */
	public static void fillDashGraphData(Long dashGraphID) throws Exception {
		try{
			// The local counter is created before any query and removed in the finally block, so
			// it is cleared even when a refresh throws.
			CasbLocalCounterUtil.newcachedAutoWaitCounter("Casb - fillDashGraphData - CasbDashGraphData");
			CasbFWDashboardReport report = new CasbFWDashboardReport(CasbQueryUtil.getUVHValues("DspReports", "DspReports:REPORT_ID:casb_401"));
			// With no id given, criteria stays null and every CasbDashGraph row is fetched.
			Criteria criteria = null;
			if (dashGraphID != null) {
				criteria = new Criteria(Column.getColumn("CasbDashGraph", "DASH_GRAPH_ID"), dashGraphID, 0);
			}
			DataObject dObj = DBUtils.getPersistence().get("CasbDashGraph", criteria);
			Iterator<Row> iter = dObj.getRows("CasbDashGraph");
			while (iter.hasNext()) {
				Row row = iter.next();
				// The parameter is reused to hold the current row's id, which the log lines
				// report.
				dashGraphID = (Long) row.get("DASH_GRAPH_ID");
				String dateStr = CasbTimeUtil.formatDate(System.currentTimeMillis(), CasbOrgTimeZone.getFromThreadLocal(), CasbDateFormat.crunch());
				LOGGER.info("Casb - fillDashGraphData - dashGraphID " + dashGraphID+" started - "+dateStr);
				Long viewID = (Long) row.get("VIEW_ID");
				// The row's dashboard time period id is first mapped to a set id. That id's
				// details then supply both period ids and their period maps.
				Long timePeriodId = CasbDashBoardUtil.getTimePeriodSetId((Long) row.get("DASHBOARD_TIMEPERIOD_ID"));
				CasbDashboardReportView reportView = (CasbDashboardReportView) report.reportView(viewID);
				HashMap<String, Object> timePeriodDetails = CasbDashBoardInputManager.getInstance().getDashBoardTimePeriod(timePeriodId);

				// Data is computed once for source id 0 and then once for each configured
				// gateway's source id, giving one stored graph per view, source and period.
				fillDashGraphData(reportView, 0L, timePeriodDetails);

				for (WebGateway gateway : WebGatewayManager.getConfiguredServersList()) {
					Long sourceId = gateway.config().sourceID();
					fillDashGraphData(reportView, sourceId, timePeriodDetails);
				}
				dateStr = CasbTimeUtil.formatDate(System.currentTimeMillis(), CasbOrgTimeZone.getFromThreadLocal(), CasbDateFormat.crunch());
				LOGGER.info("Casb - fillDashGraphData - dashGraphID " + dashGraphID+" completed - "+dateStr);
			}
			// Read after the loop, so the count covers the queries made for every graph processed
			// in this call.
			CasbCounter ZLqueryCounter = CasbLocalCounterUtil.getLocalCounter();
			LOGGER.log(Level.INFO, "Casb - fillDashGraphData : zLogs query Counter : Name - {0} : Count - {1}", new Object[] {ZLqueryCounter.getName(),ZLqueryCounter.getValue() });
		}finally{
			CasbLocalCounterUtil.removeLocalCounter();
		}
		
	}

	/**
	 * The view object is shared across sources for the same row, so the source id must be set on
	 * it before each pair of fetches.
	 */
	private static void fillDashGraphData(CasbDashboardReportView reportView, Long sourceId, HashMap<String, Object> timePeriodDetails) throws Exception {
		Long timePeriodId1 = (Long) timePeriodDetails.get("TIME_PERIOD_ID_1");
		Long timePeriodId2 = (Long) timePeriodDetails.get("TIME_PERIOD_ID_2");
		HashMap<String, Object> timePeriod1 = (HashMap<String, Object>) timePeriodDetails.get("timePeriod1");
		HashMap<String, Object> timePeriod2 = (HashMap<String, Object>) timePeriodDetails.get("timePeriod2");
		reportView.setSourceID(sourceId);
		fetchDashGraphData(reportView, sourceId, timePeriodId1, timePeriod1);
		fetchDashGraphData(reportView, sourceId, timePeriodId2, timePeriod2);
	}

	/**
	 * Tries the largest unit first, which is PB, the last entry in the list. If the transformed
	 * data is a size graph and asks for a reload, it retries with smaller units. The index starts
	 * at 3 and stops before 0, so retries use TB, GB and MB at most. If MB still asks for a
	 * reload, the MB result is kept. Graphs that are not size graphs lose the helper keys.
	 */
	public static JSONObject transform(JSONObject rawData, List<String> columns) throws Exception {
		final List<String> SIZE_LIST = Arrays.asList("KB", "MB", "GB", "TB", "PB");
		Map<String, Object> map = CasbJsonUtils.jsonToMap(rawData);
		rawData = CasbJsonUtils.mapToJson(map);
		rawData.put("sizeUnit", SIZE_LIST.get(SIZE_LIST.size() - 1));
		rawData = CasbDashBoardUtil.transformColumns(rawData, columns);
		boolean isSizeGraph = rawData.has("isSizeGraph") ? rawData.getBoolean("isSizeGraph") : false;
		if (isSizeGraph) {
			// step down to smaller units while the transformed data asks for a reload
			boolean reload = rawData.has("reload") ? rawData.getBoolean("reload") : false;
			int i = SIZE_LIST.size() - 2;
			while (reload && 0 < i) {
				// Each retry rebuilds from the original map, so results of the previous attempt do
				// not carry over.
				rawData = CasbJsonUtils.mapToJson(map);
				rawData.put("sizeUnit", SIZE_LIST.get(i));
				rawData = CasbDashBoardUtil.transformColumns(rawData, columns);
				reload = rawData.has("reload") ? rawData.getBoolean("reload") : false;
				i--;
			}
		} else {
			// The three helper keys are dropped so the graph data carries no unit bookkeeping.
			rawData.remove("sizeUnit");
			rawData.remove("reload");
			rawData.remove("isSizeGraph");
		}
		return rawData;
	}

	/**
	 * Builds a REPORT_INPUT containing the TIME_PERIOD object plus the VIEW_ID, and fetches raw
	 * view data, using an empty object when it is null. It then transforms the data, converts it
	 * to graph JSON and stores it as a string for this view, source and period.
	 */
	public static void fetchDashGraphData(CasbDashboardReportView reportView, Long sourceID, Long timePeriodId, HashMap<String, Object> timePeriod) throws Exception {
		JSONObject timePeriodObj = new JSONObject().put("TIME_PERIOD", convertToTabsObject(timePeriod));
		JSONObject jsonData = new JSONObject().put("REPORT_INPUT", timePeriodObj);
		jsonData.put("VIEW_ID", reportView.getViewID());
		JSONObject rawData = reportView.getViewDataAsRawFormat(jsonData);
		rawData = rawData != null ? rawData : new JSONObject();
		rawData = transform(rawData, reportView.getGraphColumns());
		JSONObject graphData = reportView.rawDataToEmberGraph(rawData);
		// sizeUnit is copied into the stored graph so that convertXLabelAndYLabel can append it to
		// the Y label when the graph is read back.
		if (rawData.has("sizeUnit")) {
			String sizeUnit = rawData.get("sizeUnit").toString();
			graphData.put("sizeUnit", sizeUnit);
		}
		CasbDashBoardUtil.updateDashGraphDataInDB(reportView.getViewID(), sourceID, timePeriodId, graphData.toString());
	}
	
	public static void resetDashGraph(Long userID) throws Exception {
		// A null user id is rejected before anything is reset.
		if(userID == null){
			throw new Exception("user id is empty");
		}
		CasbDashBoardUtil.resetDashGraph(userID);
	}
	
	/**
	 * Lists every dash page with its localized name and display flags. Any exception is logged,
	 * and the entries collected before the failure are still returned, possibly none.
	 */
	public static JSONArray getLeftTree(){
		JSONArray json = new JSONArray();
		DataObject dobj;
		try {
			dobj = DBUtils.getPersistence().get("CasbDashPages", (Criteria) null);
			Iterator rows = dobj.getRows("CasbDashPages");
			AdapterI18NBase rb = I18NUtils.getInstance();
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				JSONObject dashPage = new JSONObject();
				dashPage.put("DASH_PAGE_ID", row.get("DASH_PAGE_ID"));
				dashPage.put("DASH_PAGE_NAME", rb.getString(row.get("DASH_PAGE_NAME").toString()));
				dashPage.put("SHOW_RUN_NOW", row.get("SHOW_RUN_NOW"));
				dashPage.put("SHOW_SERVER_SELECTION", row.get("SHOW_SERVER_SELECTION"));
				json.put(dashPage);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		return json;
	}
	
	/**
	 * Returns one page's fields, with the name both localized and under DASH_PAGE_NAME_ORIG as
	 * stored. Any exception is logged, and the object built so far, possibly empty, is returned.
	 */
	public static JSONObject getDashPageInfo(Long dashPageId){
		JSONObject json = new JSONObject();
		DataObject dobj;
		try {
			AdapterI18NBase rb = I18NUtils.getInstance();
			Criteria crit =  new Criteria(Column.getColumn("CasbDashPages", "DASH_PAGE_ID"), dashPageId, 0);
			dobj = DBUtils.getPersistence().get("CasbDashPages",crit);
			Row row = dobj.getFirstRow("CasbDashPages");
			json.put("DASH_PAGE_ID", row.get("DASH_PAGE_ID"));
			json.put("DASH_PAGE_NAME", rb.getString(row.get("DASH_PAGE_NAME").toString()));
			json.put("SHOW_RUN_NOW", row.get("SHOW_RUN_NOW"));
			json.put("SHOW_SERVER_SELECTION", row.get("SHOW_SERVER_SELECTION"));
			json.put("DASH_PAGE_NAME_ORIG", row.get("DASH_PAGE_NAME").toString());
		} catch (Exception e) {
			LOGGER.log(Level.INFO, CasbCommonUtils.getExLoggerPrefixText(), e);
		}
		return json;
	}
}
