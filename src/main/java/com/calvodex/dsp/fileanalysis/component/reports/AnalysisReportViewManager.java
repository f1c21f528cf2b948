/*
 * Builds and caches the view objects behind file analysis reports, and assembles report metadata
 * for the client. On first use, the singleton loads every view definition row, keyed by
 * REPORT_VIEW_ID. getReportView then creates the class named in CLASS_NAME by reflection once per
 * server and view, keeps it in a per-server map, and returns a clone so callers can set a user id
 * without changing the cached instance. getAnalysisReportDetails groups a report's views into
 * graph, table and plain lists with their inputs and filters, and caches the result per report and
 * locale. The other public methods resolve a view from request JSON and hand data retrieval or
 * export to it.
 */
package com.calvodex.dsp.fileanalysis.component.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.objects.reports.AnalysisReportView;
import com.calvodex.dsp.framework.api.i18n.LocaleSettings;
import com.calvodex.dsp.framework.component.reports.InputManager;
import com.calvodex.dsp.framework.objects.reports.view.UndefinedViewException;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalysisReportViewManager {

    /**
     * Declared volatile so the double-checked lock in getInstance publishes the constructed
     * instance to other threads.
     */
    private static volatile AnalysisReportViewManager instance = null;

    /**
     * View definition JSON keyed by view id; each run of loadAllFileAnalysisViews replaces it with
     * a fresh map.
     */
    private HashMap<Long, JSONObject> allViewsClassMap = null;

    /**
     * The outer key is the server id, with 0 used when no server is given, and the inner key is
     * the view id; the values are the prototypes that getReportView clones.
     */
    private ConcurrentHashMap<Long, ConcurrentHashMap<Long, AnalysisReportView>> allServerViewsObjectMap = new ConcurrentHashMap<Long, ConcurrentHashMap<Long, AnalysisReportView>>();

    /**
     * Keyed by report id and locale id joined with an underscore, so report 12 in locale 3 gives
     * "12_3"; nothing here removes entries.
     */
    private static final HashMap<String, JSONObject> FAN_REPORT_VIEW_CACHE = new HashMap<String, JSONObject>();
    private static final Object FAN_REPORT_VIEW_CACHE_LOCK = new Object();

    private Logger logger = Logger.getLogger("FileAnalysisLogger");

    public static AnalysisReportViewManager getInstance() {
	if (instance == null) {
	    synchronized (AnalysisReportViewManager.class) {
		if (instance == null) {
		    instance = new AnalysisReportViewManager();
		    // Views are loaded once here; a later lookup of an unknown view id in getReportView
		    // triggers another full load.
		    instance.loadAllFileAnalysisViews();
		}
	    }
	}
	return instance;
    }

    private AnalysisReportViewManager() {
    }

    private void loadAllFileAnalysisViews() {
	try {
	    allViewsClassMap = new HashMap<Long, JSONObject>();
	    JSONArray viewList = AnalysisReportViewUtil.getAllViewDetails();
	    if (viewList != null) {
		int len = viewList.length();
		for (int index = 0; index < len; index++) {
		    // Starts at -1 so the log message still has a value when a row fails before its id is
		    // read.
		    Long viewId = -1l;
		    try {
			JSONObject viewObject = viewList.getJSONObject(index);
			viewId = viewObject.getLong("REPORT_VIEW_ID");
			allViewsClassMap.put(viewId, viewObject);
		    } catch (Exception e) {
			logger.log(Level.SEVERE, "Error while initializing the view map" + viewId + " ->", e);
		    }

		}
	    }
	} catch (Exception e) {
	    logger.log(Level.SEVERE, "Error while initializing the view ->", e);
	}
    }

    /**
     * Takes the first public constructor, which must accept the single JSONObject; any reflection,
     * cast or constructor failure yields null instead of an exception.
     */
    private static AnalysisReportView loadReportViewClass(String className, JSONObject dataMap) {
	try {
	    Class cl = Class.forName(className);
	    Constructor c = cl.getConstructors()[0];
	    return (AnalysisReportView) c.newInstance(dataMap);

	} catch (Exception ex) {
	    ex.printStackTrace();
	}
	return null;
    }

    public AnalysisReportView getReportView(Long viewID, Long serverID) throws JSONException {
	AnalysisReportView analysisReportView = null;
	// An id missing from the map causes a full reload, so a view defined after the map was built
	// can still be found.
	if (viewID != null && !allViewsClassMap.containsKey(viewID)) {
	    loadAllFileAnalysisViews();
	}
	JSONObject classMapTemplate = allViewsClassMap.get(viewID);
	// Copies the template's top-level keys so that adding SERVER_ID below leaves the shared
	// definition unchanged.
	JSONObject classMap = new JSONObject(classMapTemplate, JSONObject.getNames(classMapTemplate));
	// A null server id is stored under 0, and in that case SERVER_ID is not added to the
	// constructor data.
	if (serverID == null) {
	    serverID = 0l;
	} else {
	    classMap.put("SERVER_ID", serverID);
	}
	if (!allServerViewsObjectMap.containsKey(serverID)) {
	    ConcurrentHashMap<Long, AnalysisReportView> viewObjectsMap = new ConcurrentHashMap<Long, AnalysisReportView>();
	    viewObjectsMap.put(viewID, loadReportViewClass(classMap.get("CLASS_NAME").toString(), classMap));
	    allServerViewsObjectMap.put(serverID, viewObjectsMap);
	} else {
	    ConcurrentHashMap<Long, AnalysisReportView> viewObjectsMap = allServerViewsObjectMap.get(serverID);
	    // Together with the branch above, this builds the prototype for a server and view pair
	    // only when none is stored yet.
	    if (!viewObjectsMap.containsKey(viewID)) {
		viewObjectsMap.put(viewID, loadReportViewClass(classMap.get("CLASS_NAME").toString(), classMap));
		allServerViewsObjectMap.put(serverID, viewObjectsMap);
	    }
	}
	try {
	    // Cloning keeps per-call state, such as the user id that callers set, off the cached
	    // prototype.
	    analysisReportView = allServerViewsObjectMap.get(serverID).get(viewID).clone();
	} catch (CloneNotSupportedException cloneNotSupportedException) {
	    cloneNotSupportedException.printStackTrace();
	}
	return analysisReportView;
    }

    /**
     * VIEW_ID is required, while SERVER_ID and USER_ID are optional and passed on as null when
     * absent.
     */
    public AnalysisReportView getReportview(JSONObject jsonData) throws Exception {

	Long viewID = jsonData.getLong("VIEW_ID");
	Long serverID = null;
	Long userId = null;
	if (jsonData.has("SERVER_ID")) {
	    serverID = jsonData.getLong("SERVER_ID");
	}
	if (jsonData.has("USER_ID")) {
	    userId = jsonData.getLong("USER_ID");
	}
	AnalysisReportView reportView = getReportView(viewID, userId, serverID);
	return reportView;
    }

    /**
     * Turns a null view into an UndefinedViewException, so callers of this overload never receive
     * null.
     */
    public AnalysisReportView getReportView(Long viewID, Long userID, Long serverID) throws Exception {
	AnalysisReportView reportView = getReportView(viewID, serverID);
	if (reportView != null) {
	    reportView.setUserID(userID);
	    return reportView;
	} else {
	    throw new UndefinedViewException("Report view not found for view Id " + viewID);
	}
    }
    
    public JSONObject getAnalysisReportDetails(Long reportID, Long serverID) throws Exception {
	JSONObject auditReportInfo = new JSONObject();
	JSONObject viewIDsDetail = null;
	// The locale part keeps a separate cached result for each selected locale.
	String key = reportID+"_"+LocaleSettings.getInstance().getSelectedLocaleId();
	if (FAN_REPORT_VIEW_CACHE.containsKey(key)) {
	    auditReportInfo = FAN_REPORT_VIEW_CACHE.get(key);
	} else {
	    // When this returns null, the result holds only FILTER, if any, and is cached all the
	    // same.
	    viewIDsDetail = AnalysisReportViewUtil.getViewIdForReports(reportID);
	    if (viewIDsDetail != null) {
		JSONArray viewArray = null;
		viewArray = viewIDsDetail.getJSONArray("graphViewIDs");
		auditReportInfo.put("GRAPH_VIEW", getViewDetails(viewArray, serverID));
		viewArray = viewIDsDetail.getJSONArray("tableViewIDs");
		auditReportInfo.put("TABLE_VIEW", getViewDetails(viewArray, serverID));
		viewArray = viewIDsDetail.getJSONArray("plainViewIDs");
		auditReportInfo.put("PLAIN_VIEW", getViewDetails(viewArray, serverID));
		viewArray = viewIDsDetail.getJSONArray("allViewIDs");
		// Maps each view id, as a string, to its input list from InputManager.
		auditReportInfo.put("REPORT_INPUT_MAP", getViewInputs(viewArray));
	    }

	    HashMap filterDetails = AnalysisReportViewUtil.getFilterDetailsForReport(reportID);

	    if (filterDetails != null) {
		auditReportInfo.put("FILTER", filterDetails);
	    }
           synchronized (FAN_REPORT_VIEW_CACHE_LOCK) {
            FAN_REPORT_VIEW_CACHE.put(key, auditReportInfo);
          }
	}
	return auditReportInfo;
    }

    private JSONObject getViewInputs(JSONArray viewArray) throws JSONException, Exception {
	JSONObject viewInputdetails = new JSONObject();
	if (viewArray != null) {
	    for (int index = 0; index < viewArray.length(); index++) {
		viewInputdetails.put(viewArray.get(index).toString(), InputManager.getReportInputListMap(viewArray.getLong(index),null));
	    }
	}
	return viewInputdetails;
    }

    /**
     * Each entry carries the view's id, name and return type; the IS_DEFAULT_VIEW key carries the
     * value of getIsCustomView.
     */
    private JSONArray getViewDetails(JSONArray viewIDs, Long serverID) throws JSONException, UndefinedViewException {
	JSONArray viewDetailsArray = new JSONArray();
	if (viewIDs != null) {
	    for (int index = 0; index < viewIDs.length(); index++) {
		AnalysisReportView reportView = getReportView(viewIDs.getLong(index), serverID);
		if (reportView == null) {
		    // A single missing view aborts the whole list rather than being skipped.
		    throw new UndefinedViewException("View Id " + viewIDs.getLong(index) + " not found in Analysis View Details");
		}
		JSONObject viewDetail = new JSONObject();
		viewDetail.put("OBJECT_ID", reportView.getViewID());
		viewDetail.put("OBJECT_NAME", reportView.getViewName());
		viewDetail.put("RETURN_TYPE", reportView.getViewReturnType());
		viewDetail.put("IS_DEFAULT_VIEW", reportView.getIsCustomView());
		viewDetailsArray.put(viewDetail);
	    }
	}
	return viewDetailsArray;
    }

    /**
     * Combines the tab's report list, its default report and the time period map into one object.
     */
    public JSONObject getCatgoriesDetail(Long tabID, Long serverID, Long machineType) throws Exception {
	JSONObject auditReportDetais = new JSONObject();
	auditReportDetais.put("REPORT_LIST", AnalysisReportViewUtil.getCategoriesList(tabID, serverID, machineType));
	auditReportDetais.put("DEFAULT_REPORT", AnalysisReportViewUtil.getSubTabsDefaultReport(tabID));
	auditReportDetais.put("TIME_PERIOD_MAP", InputManager.getTimePeriodMap());
	return auditReportDetais;
    }

    public JSONObject getCategoryDetail(String subTabName, Long serverID, Long machineType) throws Exception {
	Long tabId=null;
	// this is for getting tab id from the sub tab name; comparison 0 is equality
	Criteria criteria = new Criteria(Column.getColumn("DspTotalSubTabs", "SUB_TAB_NAME"), subTabName, 0);
	Column column = Column.getColumn(null, "*");
	SelectQuery sq = new SelectQueryImpl(new Table("DspTotalSubTabs"));
	sq.addSelectColumn(column);
	sq.setCriteria(criteria);
	DataObject dObj = CommonUtil.getPersistence().get(sq);
	// If no sub tab matches, tabId stays null and is passed on as is; if several match, only the
	// first row is used.
	if (!dObj.isEmpty()) {
	    Row row = dObj.getFirstRow("DspTotalSubTabs");
	    tabId = row.getLong("SUB_TAB_ID");
	}
	return getCatgoriesDetail(tabId, serverID, machineType);

    }

    public JSONObject getViewResult(JSONObject jsonData) throws Exception {
	JSONObject viewResult = new JSONObject();
	// Unlike getReportview, SERVER_ID and VIEW_ID are both required here.
	Long serverID = jsonData.getLong("SERVER_ID");
	Long viewID = jsonData.getLong("VIEW_ID");
	Long returnType = null;
	if (jsonData.has("RETURN_TYPE")) {
	    returnType = jsonData.getLong("RETURN_TYPE");
	}
	Long userId = null;
	if (jsonData.has("USER_ID")) {
	    userId = jsonData.getLong("USER_ID");
	}
	AnalysisReportView reportView = getReportView(viewID, userId, serverID);
	// The presence of RETURN_TYPE selects which getViewData overload is called.
	if (returnType != null) {
	    viewResult = reportView.getViewData(jsonData, returnType);
	} else {
	    viewResult = reportView.getViewData(jsonData);
	}
	return viewResult;
    }

    public void exportView(HttpServletRequest request, HttpServletResponse response, JSONObject jsonData) throws Exception {
	Long serverID = jsonData.getLong("SERVER_ID");
	Long viewID = jsonData.getLong("VIEW_ID");
	// Export requires USER_ID, whereas data retrieval treats it as optional.
	Long userId = jsonData.getLong("USER_ID");
	// When the requested id equals the value stored under key FAN_27, the export is served by the
	// view stored under FAN_76; all other ids pass through unchanged.
	if(viewID.equals(DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_27"))){
	    viewID=DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:FAN_76");
	}
	AnalysisReportView reportView = getReportView(viewID, userId, serverID);
	reportView.exportViewData(request, response, jsonData);
    }

}
