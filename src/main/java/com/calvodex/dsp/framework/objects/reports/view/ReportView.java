/*
 * Builds one report view from a JSON description and serves its data in three ways: as a display
 * structure for a table or chart, as raw query results, or as an exported file. The JSON
 * constructor fills the report and view fields, and the stored return type then picks the table,
 * graph or plain path in getViewData, getViewDataAsRawFormat and exportViewData. Each path first
 * turns the request JSON into a map of placeholder keys such as ${LIMIT} and ${ORDER_BY} with
 * constructCriteriaFromJSON. A method for that view type then fills in defaults, and the query
 * object looked up by the custom view ID runs the map. constructCriteriaFromJSON also stores the
 * request in dataMap and, when the request carries SERVER_ID, a rule-values object, so it must run
 * before rule criteria are resolved or export headers are read. These two fields are overwritten
 * on each call, so concurrent requests on one instance share them.
 */
package com.calvodex.dsp.framework.objects.reports.view;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.datatable.query.DataTableQueryManager;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.reports.InputManager;
import com.calvodex.dsp.framework.component.rules.RuleAdditionalValues;
import com.calvodex.dsp.framework.component.rules.RulesManager;
import com.calvodex.dsp.framework.component.technician.TechnicianHandler;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.dsp.framework.objects.datatable.export.DspCsvExporter;
import com.calvodex.dsp.framework.objects.datatable.export.DspExportDynamicColumn;
import com.calvodex.dsp.framework.objects.datatable.export.DspExportInterface;
import com.calvodex.dsp.framework.objects.datatable.export.DspHtmlExporter;
import com.calvodex.dsp.framework.objects.datatable.export.DspPdfExporter;
import com.calvodex.dsp.framework.objects.datatable.export.DspXlsxExporter;
import com.calvodex.dsp.framework.objects.datatable.export.ExportParams;
import com.calvodex.dsp.framework.objects.datatable.query.DataTableQuery;
import com.calvodex.dsp.framework.objects.graph.GraphObject;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.fap.common.server.ServerUtil;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cloneable so a configured view can be copied with clone; the copy shares its JSONArray,
 * JSONObject and rule-values objects with the source, since Object.clone copies only field
 * references.
 */
public class ReportView implements Cloneable {
	
	protected static final Logger LOGGER = Logger.getLogger(ReportView.class.getName());
	
	private Long reportID = null;
	private String reportName = null;
	private String reportDisplayName = null;
	private String reportDescription = null;
	/**
	 * Defaults to TRUE in the JSON constructor when IS_CUSTOM_REPORT is absent.
	 */
	private Boolean isCustomReport = null;

	private Long viewID = null;
	private Long viewReturnType = null;
	/**
	 * Key used by getQueryManager to fetch the query object on every data or export call.
	 */
	private Long cvID = null;
	private String viewName = null;
	private String viewDisplayName = null;
	private String viewDescription = null;
	/**
	 * Defaults to Long.MAX_VALUE when PRIORITY is absent.
	 */
	private Long priority = null;
	private Boolean isCustomView = null;
	
	/**
	 * Starts false and is overwritten during export from DspExportDynamicColumn before being
	 * copied into the ExportParams.
	 */
	private Boolean isUniqueIDVisible = false;
	
	/**
	 * First filled from CV_ID during construction and replaced by RULE_SET_ID when that key is
	 * present; when non-null, rule criteria are resolved from it.
	 */
	private Long ruleSetId	= null;
	private Long tableID = null;
	private Long graphID = null;
	private Long userID = null;
	private Long popupViewID = null;
	/**
	 * Defaults to 2 when VIEW_SIZE is absent; sent back unchanged as viewSize in both table and
	 * graph display output.
	 */
	private Long viewSize = null;
	
	private String groupBy = null;
	private JSONArray tableList = null;
	private JSONArray reportInputList = null;
    
    /**
     * The request JSON most recently passed through constructCriteriaFromJSON; getExportParams
     * reads it to build extra export headers.
     */
    private JSONObject dataMap = null;
    /**
     * Created only when a request carries SERVER_ID; otherwise it keeps the value from an earlier
     * request, or stays null, and is passed as is to RulesManager.
     */
    private RuleAdditionalValues ruleadditionals = null;
    
    /**
     * Leaves every field null, so the single-argument data and export methods throw until a return
     * type is set.
     */
    public ReportView() {}
    
    /**
	 * @return the dataMap
	 */
    protected JSONObject getDataMap() {
        return dataMap;
    }
    
    /**
     * The argument must be non-null, because has is called on it. A request without SERVER_ID
     * leaves the previous rule-values object in place instead of clearing it.
     */
    private void setDataMap(JSONObject dataMap) {
        this.dataMap = dataMap;
        if(dataMap.has("SERVER_ID")) {
        	this.ruleadditionals = new RuleAdditionalValues();
            this.ruleadditionals.setServerID(dataMap.getLong("SERVER_ID"));
        }
    }
	
	/**
	 * @return the reportID
	 */
	public Long getReportID() {
		return reportID;
	}
	/**
	 * @param reportID the reportID to set
	 */
	public void setReportID(Long reportID) {
		this.reportID = reportID;
	}
	/**
	 * @return the reportName
	 */
	public String getReportName() {
		return reportName;
	}
	/**
	 * @param reportName the reportName to set
	 */
	public void setReportName(String reportName) {
		this.reportName = reportName;
	}
	/**
	 * @return the reportDisplayName
	 */
	public String getReportDisplayName() {
		return reportDisplayName;
	}
	/**
	 * @param reportDisplayName the reportDisplayName to set
	 */
	public void setReportDisplayName(String reportDisplayName) {
		this.reportDisplayName = reportDisplayName;
	}
	/**
	 * @return the reportDescription
	 */
	public String getReportDescription() {
		return reportDescription;
	}
	/**
	 * @param reportDescription the reportDescription to set
	 */
	public void setReportDescription(String reportDescription) {
		this.reportDescription = reportDescription;
	}
	/**
	 * @return the isCustomReport
	 */
	public Boolean getIsCustomReport() {
		return isCustomReport;
	}
	/**
	 * @param isCustomReport the isCustomReport to set
	 */
	public void setIsCustomReport(Boolean isCustomReport) {
		this.isCustomReport = isCustomReport;
	}
	/**
	 * @return the isCustomView
	 */
	public Boolean getIsCustomView() {
		return isCustomView;
	}
	/**
	 * @param isCustomView the isCustomView to set
	 */
	public void setIsCustomView(Boolean isCustomView) {
		this.isCustomView = isCustomView;
	}
	/**
	 * @return the viewID
	 */
	public Long getViewID() {
		return viewID;
	}
	/**
	 * @param viewID the viewID to set
	 */
	public void setViewID(Long viewID) {
		this.viewID = viewID;
	}
	
	/**
	 * @return the isUniqueIDVisible
	 */
	public Boolean getUniqueIDVisible() {
		return isUniqueIDVisible;
	}
	/**
	 * @param isUniqueIDVisible the isUniqueIDVisible to set
	 */
	public void setUniqueIDVisible(Boolean isUniqueIDVisible) {
		this.isUniqueIDVisible = isUniqueIDVisible;
	}
	
	/**
	 * @return the viewReturnType
	 */
	public Long getViewReturnType() {
		return viewReturnType;
	}
	/**
	 * @param viewReturnType the viewReturnType to set
	 */
	public void setViewReturnType(Long viewReturnType) {
		this.viewReturnType = viewReturnType;
	}
	/**
	 * @return the cvID
	 */
	public Long getCvID() {
		return cvID;
	}
	/**
	 * @param cvID the cvID to set
	 */
	public void setCvID(Long cvID) {
		this.cvID = cvID;
	}
	/**
	 * @return the viewName
	 */
	public String getViewName() {
		return viewName;
	}
	/**
	 * @param viewName the viewName to set
	 */
	public void setViewName(String viewName) {
		this.viewName = viewName;
	}
	/**
	 * @return the viewDisplayName
	 */
	public String getViewDisplayName() {
		return viewDisplayName;
	}
	/**
	 * @param viewDisplayName the viewDisplayName to set
	 */
	public void setViewDisplayName(String viewDisplayName) {
		this.viewDisplayName = viewDisplayName;
	}
	/**
	 * @return the ruleSetId
	 */
	public Long getRuleSetId() {
		return ruleSetId;
	}
	/**
	 * @param ruleSetId the ruleSetId to set
	 */
	public void setRuleSetId(Long ruleSetId) {
		this.ruleSetId = ruleSetId;
	}
	
	
	/**
	 * @return the tableID
	 */
	public Long getTableID() {
		return tableID;
	}
	/**
	 * @param tableID the tableID to set
	 */
	public void setTableID(Long tableID) {
		this.tableID = tableID;
	}
	
	/**
	 * @return the popupViewID
	 */
	public Long getPopupViewID() {
		return popupViewID;
	}
	/**
	 * @param popupTableID the popupViewID to set
	 */
	public void setPopupViewID(Long popupTableID) {
		this.popupViewID = popupTableID;
	}
	
	/**
	 * @return the graphID
	 */
	public Long getGraphID() {
		return graphID;
	}
	/**
	 * @param graphID the graphID to set
	 */
	public void setGraphID(Long graphID) {
		this.graphID = graphID;
	}
	/**
	 * @return the userID
	 */
	public Long getUserID() {
		return userID;
	}
	/**
	 * @param userID the userID to set
	 */
	public void setUserID(Long userID) {
		this.userID = userID;
	}
	/**
	 * @return the viewDescription
	 */
	public String getViewDescription() {
		return viewDescription;
	}
	/**
	 * @param viewDescription the viewDescription to set
	 */
	public void setViewDescription(String viewDescription) {
		this.viewDescription = viewDescription;
	}
	/**
	 * @return the priority
	 */
	public Long getPriority() {
		return priority;
	}
	/**
	 * @param priority the priority to set
	 */
	public void setPriority(Long priority) {
		this.priority = priority;
	}
	
	/**
	 * @return the tableList
	 */
	public JSONArray getTableList() {
		return tableList;
	}
	/**
	 * @param tableList the tableList to set
	 */
	public void setTableList(JSONArray tableList) {
		this.tableList = tableList;
	}
	
	/**
	 * @return the groupBy
	 */
	public String getGroupBy() {
		return groupBy;
	}
	/**
	 * @param groupBy the groupBy to set
	 */
	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}
	
	/**
	 * No caching: each call asks DataTableQueryManager again for the query tied to the current
	 * cvID, so changing cvID takes effect on the next call.
	 */
	public DataTableQuery getQueryManager(){
		return DataTableQueryManager.getInstance().getCustomQuery(this.getCvID());
	}
	/**
	 * @return the reportInputList
	 */
	public JSONArray getReportInputList() {
		return reportInputList;
	}
	/**
	 * @param reportInputList the reportInputList to set
	 */
	public void setReportInputList(JSONArray reportInputList) {
		this.reportInputList = reportInputList;
	}
	/**
	 * @return the viewSize
	 */
	public Long getViewSize() {
		return viewSize;
	}
	/**
	 * @param viewSize the viewSize to set
	 */
	public void setViewSize(Long viewSize) {
		this.viewSize = viewSize;
	}
	@Override
	public ReportView clone() throws CloneNotSupportedException {
		// Shallow copy; tableList, reportInputList and dataMap stay shared between the two
		// instances.
		return ((ReportView) super.clone());
	}
	
    /**
     * Report fields are read before view fields, and USER_ID and TABLE_LIST are optional. Any
     * JSONException or the missing-return-type exception from the helpers aborts construction.
     */
    public ReportView(JSONObject dataMap) throws Exception {
		initializeReportDetails(dataMap);
		initializeViewDetails(dataMap);
		if(dataMap.has("USER_ID")) { this.setUserID(dataMap.getLong("USER_ID")); }
		if(dataMap.has("TABLE_LIST")) { this.setTableList(dataMap.getJSONArray("TABLE_LIST")); }
	}
	
	/**
	 * REPORT_ID, REPORT_NAME and REPORT_DISPLAY_NAME are required, because org.json get and
	 * getLong throw JSONException when a key is missing.
	 */
	private void initializeReportDetails(JSONObject reportViewData) throws Exception{
		
		this.setReportID(reportViewData.getLong("REPORT_ID"));
		this.setReportName(reportViewData.get("REPORT_NAME").toString());
		this.setReportDisplayName(reportViewData.get("REPORT_DISPLAY_NAME").toString());
		
		// The same DESCRIPTION key also fills the view description in initializeViewDetails.
		if(reportViewData.has("DESCRIPTION")) { this.setReportDescription(reportViewData.get("DESCRIPTION").toString()); }
		if(reportViewData.has("IS_CUSTOM_REPORT")) { this.setIsCustomReport(reportViewData.getBoolean("IS_CUSTOM_REPORT")); } else { this.setIsCustomReport(Boolean.TRUE); }
	}
	
	private void initializeViewDetails(JSONObject reportViewData) throws Exception{
		
		// REPORT_VIEW_ID, REPORT_VIEW_NAME, REPORT_VIEW_DISPLAY_NAME and CV_ID are required and
		// throw JSONException when absent.
		this.setViewID(reportViewData.getLong("REPORT_VIEW_ID"));
		this.setViewName(reportViewData.get("REPORT_VIEW_NAME").toString());
		this.setViewDisplayName(reportViewData.get("REPORT_VIEW_DISPLAY_NAME").toString());
		// CV_ID gives the default rule set ID. RULE_SET_ID below replaces it when present, and
		// CV_ID is also stored as cvID further down.
		this.setRuleSetId(reportViewData.getLong("CV_ID"));
		
		if(reportViewData.has("VIEW_SIZE")) { this.setViewSize(reportViewData.getLong("VIEW_SIZE")); } else { this.setViewSize(2L); }
		if(reportViewData.has("RULE_SET_ID")) { this.setRuleSetId(reportViewData.getLong("RULE_SET_ID")); }
		if(reportViewData.has("CV_ID")) { this.setCvID(reportViewData.getLong("CV_ID")); }
		if(reportViewData.has("DESCRIPTION")) { this.setViewDescription(reportViewData.get("DESCRIPTION").toString()); }
		if(reportViewData.has("GROUP_BY")) { this.setGroupBy(reportViewData.get("GROUP_BY").toString()); }
		if(reportViewData.has("REPORT_INPUT_LIST")) { this.setReportInputList(reportViewData.getJSONArray("REPORT_INPUT_LIST")); }
		
		if(reportViewData.has("IS_CUSTOM_VIEW")) { this.setIsCustomView(reportViewData.getBoolean("IS_CUSTOM_VIEW")); } else { this.setIsCustomView(Boolean.TRUE); }
		if(reportViewData.has("PRIORITY")) { this.setPriority(reportViewData.getLong("PRIORITY")); } else { this.setPriority(Long.MAX_VALUE); }
		if(reportViewData.has("POPUP_VIEW_ID")) { this.setPopupViewID(reportViewData.getLong("POPUP_VIEW_ID")); }
		
		// The return type decides which ID must be present: table, popup and plain views require
		// TABLE_ID, and graph views require GRAPH_ID. Any other value stores the type but sets
		// neither ID, and the data methods later reject it.
		if(reportViewData.has("RETURN_TYPE")) {
		
			this.setViewReturnType(reportViewData.getLong("RETURN_TYPE"));
			
			if(this.getViewReturnType().equals(ReportViewConstants.ReturnType.TABLE_VIEW)) {
				this.setTableID(reportViewData.getLong("TABLE_ID"));
			}
			else if(this.getViewReturnType().equals(ReportViewConstants.ReturnType.GRAPH_VIEW)) {
				this.setGraphID(reportViewData.getLong("GRAPH_ID"));
			}
			else if(this.getViewReturnType().equals(ReportViewConstants.ReturnType.POPUP_VIEW)) {
				this.setTableID(reportViewData.getLong("TABLE_ID"));			
			}
			else if(this.getViewReturnType().equals(ReportViewConstants.ReturnType.PLAIN_VIEW)) {
				this.setTableID(reportViewData.getLong("TABLE_ID"));			
			}
		}
		else {
			// A view without RETURN_TYPE cannot be built, because every data and export path
			// dispatches on it.
			throw new Exception("Return type is Empty");
		}
	}
	
    /**
     * Uses the return type stored at construction; getViewData(jsonData, returnType) lets a caller
     * render the same view in another form.
     */
    public final JSONObject getViewData(JSONObject jsonData) throws Exception
    {
    	return getViewData(jsonData, getViewReturnType());
    }
    
    /**
     * Display variant: each branch passes isRaw = FALSE, so table and popup views get the full
     * table structure and graph views get chart output. A null or unknown type throws.
     */
    public final JSONObject getViewData(JSONObject jsonData, Long returnType)  throws Exception
    {
    	JSONObject responseData = new JSONObject();
    	
    	if(returnType == null){
    		throw new Exception("Return type for getViewData is Empty"); //No I18N
    	}
    	
    	if(returnType.equals(ReportViewConstants.ReturnType.TABLE_VIEW)) {
    		
    		responseData = getTableData(jsonData, Boolean.FALSE);
    	}
    	else if(returnType.equals(ReportViewConstants.ReturnType.GRAPH_VIEW)) {
    		
    		responseData = getGraphData(jsonData, Boolean.FALSE);
    	}
    	else if(returnType.equals(ReportViewConstants.ReturnType.PLAIN_VIEW)) {
			
    		responseData = getPlainData(jsonData, Boolean.FALSE);
		}
    	else if(returnType.equals(ReportViewConstants.ReturnType.POPUP_VIEW)) {
			
    		responseData = getTableData(jsonData, Boolean.FALSE);
		}
    	else  {
    		throw new Exception("Return type for getViewData is Invalid ->" + returnType); //No I18N
    	}
    	
    	return responseData;
    }
    
    /**
     * Raw variant of getViewData: same dispatch, but the branch methods return query results
     * without display formatting.
     */
    public final JSONObject getViewDataAsRawFormat(JSONObject jsonData) throws Exception
    {
    	return getViewDataAsRawFormat(jsonData, getViewReturnType());
    }
    
    public final JSONObject getViewDataAsRawFormat(JSONObject jsonData, Long returnType) throws Exception
    {
    	JSONObject responseData = new JSONObject();
    	
    	if(returnType == null){
    		throw new Exception("Return type for getViewData is Empty"); //No I18N
    	}
    	
    	if(returnType.equals(ReportViewConstants.ReturnType.TABLE_VIEW)) {
    		
    		responseData = getTableData(jsonData, Boolean.TRUE);
    	}
    	else if(returnType.equals(ReportViewConstants.ReturnType.GRAPH_VIEW)) {
    		
    		responseData = getGraphData(jsonData, Boolean.TRUE);
    	}
    	else if(returnType.equals(ReportViewConstants.ReturnType.PLAIN_VIEW)) {
			
    		responseData = getPlainData(jsonData, Boolean.TRUE);
		}
    	else if(returnType.equals(ReportViewConstants.ReturnType.POPUP_VIEW)) {
			
    		responseData = getTableData(jsonData, Boolean.TRUE);
		}
    	else  {
    		throw new Exception("Return type for getViewData is Invalid ->" + returnType); //No I18N
    	}
    	
    	return responseData;
    }
    
    /**
     * Combines query results with table metadata (columns, navigation, actions, column config and
     * popup flags) into one JSON object. reportInfo must be the map from getReportData, holding
     * TotalCount and reportList.
     */
    protected JSONObject constructEmberTableDetails(JSONObject jsonData, HashMap<String, Object> reportInfo) throws Exception {
    	
		HashMap<Object, Object> emberTableDetailsHashMap = new HashMap<Object, Object>();
		ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(this.getTableID(), this.getUserID());
		Row tableRow = FrameworkTableUtil.getTableInfo(this.getTableID());
		Properties navigationProp = null;
		int count = 0;
		
		// Missing TotalCount leaves count at 0, which marks the table as empty below. A
		// non-numeric value makes parseInt throw.
		if (reportInfo.get("TotalCount")!=null)	{
			count = Integer.parseInt(reportInfo.get("TotalCount").toString());
		}
		
		// Navigation properties start from the table's stored settings and the row count; the
		// request's sort and page values then override them.
		navigationProp = FrameworkTableUtil.getNavigationInfo(this.getTableID(), null, count);
		FrameworkTableUtil.getNavigationActionInfo(this.getTableID(), navigationProp);
		
		if(jsonData.has("SORT_DATA")) {
			JSONObject sortData = jsonData.getJSONObject("SORT_DATA");
			
			navigationProp.put("sort_column", sortData.get("SORT_COLUMN").toString()); //No I18N
			// A true SORT_ORDER maps to ASC and false maps to DESC; SORT_COLUMN and SORT_ORDER are
			// both required inside SORT_DATA.
			navigationProp.put("sort_order", sortData.getBoolean("SORT_ORDER") ? "ASC" : "DESC"); //No I18N
		}
		
		if(jsonData.has("PAGE_CRITERIA")) {
			
			JSONObject pageData = jsonData.getJSONObject("PAGE_CRITERIA");
            
            navigationProp.put("start_range_value", pageData.getLong("rangeValue")); //No I18N
            
            // With no rows the start is forced to 0, for example startValue 41 with a count of 0
            // gives start_value 0, so navigation doesn't point past an empty result.
            if(count > 0)
            	navigationProp.put("start_value", pageData.getLong("startValue")); //No I18N
            else
            	navigationProp.put("start_value", 0); //No I18N
        }
		
		if(jsonData.has("SEARCH_DATA")) {
			
        	JSONObject searchData = jsonData.getJSONObject("SEARCH_DATA");
            FrameworkTableUtil.getSearchMap(searchData, tableConfigList);
            // This flag only records that search input was present; the search criteria used by
            // the query were set earlier in constructCriteriaFromJSON.
            emberTableDetailsHashMap.put("tableSearchObject", Boolean.TRUE); //No I18N
        }
        
		// When there are no rows, tableDataList is left out entirely, so readers must check
		// tableNoData first.
		if(count < 1) {
			emberTableDetailsHashMap.put("tableNoData", Boolean.TRUE); //No I18N
		}
		else {
       	 
			emberTableDetailsHashMap.put("tableNoData", Boolean.FALSE); //No I18N
			// Shapes the raw rows in reportList to the configured columns. The table row's
			// SELECTCOLUMN must be non-null, or toString throws.
			emberTableDetailsHashMap.put("tableDataList", FrameworkTableUtil.getConfiguredDataList(tableConfigList, (ArrayList) reportInfo.get("reportList"), tableRow.get("SELECTCOLUMN").toString())); //No I18N
		}
       
		emberTableDetailsHashMap.put("table_id", this.getTableID()); //No I18N
		emberTableDetailsHashMap.put("tableHeadingList", tableConfigList); //No I18N
		emberTableDetailsHashMap.put("navigationObject", navigationProp); //No I18N
		emberTableDetailsHashMap.put("tableActionList", FrameworkTableUtil.getDataActionsList(this.getTableID())); //No I18N
		emberTableDetailsHashMap.put("tableMethod", FrameworkTableUtil.getActionsMethodList(this.getTableID())); //No I18N
		
		emberTableDetailsHashMap.put("columnConfig", FrameworkTableUtil.getConfiguredColumnList(this.getTableID(), this.getUserID())); //No I18N
		
		// hasPopupView is always written so the client can branch on it; popupViewID appears only
		// when it is true.
		if(this.getPopupViewID() != null)
		{
			emberTableDetailsHashMap.put("popupViewID", this.getPopupViewID()); //No I18N
			emberTableDetailsHashMap.put("hasPopupView", Boolean.TRUE); //No I18N
		}
		else {
			emberTableDetailsHashMap.put("hasPopupView", Boolean.FALSE); //No I18N
		}
		
		if(this.getReportInputList()!=null) { emberTableDetailsHashMap.put("report_input_list", this.getReportInputList()); }
		emberTableDetailsHashMap.put("viewSize", this.getViewSize()); //No I18N
       
    		return ServerUtil.getInstance().mapToJSONObject(emberTableDetailsHashMap);
    }
    
    /**
     * The criteria map is built from the request, then filled with table defaults in place, then
     * run. Raw mode returns the query map as JSON, and display mode wraps it with
     * constructEmberTableDetails.
     */
    protected JSONObject getTableData(JSONObject jsonData, Boolean isRaw) throws Exception {
    	
    	JSONObject responseData = new JSONObject();
    	HashMap<String, Object> customCriteria = constructCriteriaFromJSON(jsonData);
    	
    	constructCriteriaForTable(customCriteria);
    	
    	if(isRaw)
    	{
    		responseData = ServerUtil.getInstance().HashMapToJSONObject(getReportData(customCriteria));
    	}
    	else
    	{
    		responseData = constructEmberTableDetails(jsonData, getReportData(customCriteria));
    	}
    	
    	return responseData;
    }
    
    /**
     * Runs the view's query with the criteria and the column list taken from ${COLUMNS}, and
     * returns rows together with the total count that constructEmberTableDetails reads as
     * TotalCount and reportList.
     */
    protected HashMap<String, Object> getReportData(HashMap<String, Object> customCriteria) throws Exception {
		
		HashMap<String, Object> returnHashMap = getQueryManager().getTableDataWithCount(
													customCriteria,
													FrameworkTableUtil.getColumeNameList(getColumnNameAsList(customCriteria))
												);
		return returnHashMap;
    }
    
    /**
     * Splits the comma-separated ${COLUMNS} value without trimming, so "A,B" gives ["A","B"] and
     * "A, B" gives ["A"," B"]. Returns null when the key is absent.
     */
    protected String[] getColumnNameAsList(HashMap<String, Object> customCriteria) {
    	
		String[] coluArray = null;
		
		if(customCriteria.containsKey("${COLUMNS}")){
			
			String column = (String) customCriteria.get("${COLUMNS}");
			coluArray = column.split(","); //No I18N
		}
		
		return coluArray;
	}
    
    /**
     * Only a positive LIMIT is applied to the graph; 0 or a negative value leaves the graph's own
     * limit. The graph object then adjusts the criteria, and the map it returns replaces the local
     * one.
     */
    protected JSONObject getGraphData(JSONObject jsonData, Boolean isRaw) throws Exception {
    	
    	JSONObject responseData = new JSONObject();
    	GraphObject graphObject = new GraphObject(getGraphID(), getUserID());
    	
        if(jsonData.has("LIMIT") && jsonData.getLong("LIMIT")>0) {
            graphObject.setLimit(jsonData.getLong("LIMIT"));
        }
        
        HashMap<String, Object> customCriteria = constructCriteriaFromJSON(jsonData);
    	
    	constructCriteriaForGraph(customCriteria);
    	customCriteria = graphObject.setGraphCriteria(customCriteria);
    	
    	if(isRaw)
    	{
			responseData = ServerUtil.getInstance().mapToJSONObject(getReportGraph(customCriteria, graphObject));
    	}
    	else
    	{
    		// Runs the chart query once and hands the result to constructEmberGraphDetails
    		// together with the same graph object, which holds the limit and columns.
    		responseData = constructEmberGraphDetails(jsonData, getReportGraph(customCriteria, graphObject), graphObject);
    	}
    	
    	return responseData;
    }
    
    /**
     * reportInfo must contain graphData from getReportGraph. The graph object converts those rows,
     * and the JSON it generates becomes the response that the view ID, popup flags, inputs and
     * size are added to.
     */
    protected JSONObject constructEmberGraphDetails(JSONObject jsonData, HashMap<Object, Object> reportInfo, GraphObject graphObject) throws Exception {
   	
		JSONObject emberGraphDetailsHashMap = new JSONObject();
        // Must run before generateHighChartGraph, which builds its output from the converted data
        // held in graphObject.
        graphObject.convertDataToHighChartFormat((ArrayList) reportInfo.get("graphData")); //No I18N
        emberGraphDetailsHashMap = graphObject.generateHighChartGraph();
        emberGraphDetailsHashMap.put("REPORT_VIEW_ID", this.getViewID()); //No I18N
        
        if(this.getPopupViewID() != null)
        {
        	emberGraphDetailsHashMap.put("popupViewID", this.getPopupViewID()); //No I18N
        	emberGraphDetailsHashMap.put("hasPopupView", Boolean.TRUE); //No I18N
        }
		else {
			emberGraphDetailsHashMap.put("hasPopupView", Boolean.FALSE); //No I18N
		}
        
        if(this.getReportInputList()!=null) { emberGraphDetailsHashMap.put("report_input_list", this.getReportInputList()); }
        emberGraphDetailsHashMap.put("viewSize", this.getViewSize()); //No I18N
        
        return emberGraphDetailsHashMap;
   }
    
    protected HashMap<Object, Object> getReportGraph(HashMap<String, Object> customCriteria, GraphObject graphObject) throws Exception {
    	
		HashMap<Object, Object> returnHashMap = new HashMap<Object, Object>();
		
		// Queries only the columns listed by the graph object and stores the rows under graphData,
		// the key constructEmberGraphDetails reads.
		returnHashMap.put("graphData", getQueryManager().getChartData(customCriteria, FrameworkTableUtil.getColumeNameList(graphObject.getColumnList().toArray(new String[0])))); //No I18N
		return returnHashMap;
    }
    
    protected JSONObject getPlainData(JSONObject jsonData, Boolean isRaw) throws Exception {
    	
    	JSONObject responseData = new JSONObject();
    	HashMap<String, Object> customCriteria = constructCriteriaFromJSON(jsonData);
    	
    	constructCriteriaForPlain(customCriteria);
    	
    	return responseData;
    }
    
    /**
     * Converts request keys into placeholder criteria; each key is optional and absent keys add
     * nothing. As a side effect it replaces dataMap and possibly the rule-values object, so it
     * must run before the rule lookup below and before export headers are built.
     */
    protected HashMap<String, Object> constructCriteriaFromJSON(JSONObject jsonData) throws Exception{
		
    	setDataMap(jsonData);
		HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
		
		if(jsonData.has("SEARCH_DATA")) {
			
			JSONObject searchData = jsonData.getJSONObject("SEARCH_DATA"); //No I18N
			// Search input is kept as a plain map, while filter inputs go through
			// FrameworkTableUtil.getFilterMap.
			customQueryHashMap.put("${searchCriteria}", (HashMap) ServerUtil.getInstance().jsonToMap(searchData)); //No I18N
        }
	    if(jsonData.has("FILTER_DATA")) {
	    	
	    	JSONObject filterData = jsonData.getJSONObject("FILTER_DATA"); //No I18N
	    	customQueryHashMap.put("${filterCriteria}", FrameworkTableUtil.getFilterMap(filterData)); //No I18N
	    }
	    if(jsonData.has("EQUALITY_FILTER_DATA")) {
	    	
	    	JSONObject filterData = jsonData.getJSONObject("EQUALITY_FILTER_DATA"); //No I18N
	    	customQueryHashMap.put("${equalityFilterCriteria}", FrameworkTableUtil.getFilterMap(filterData)); //No I18N
	    }
	    if(jsonData.has("TABLE_FILTER_DATA")) {
	    	
	    	JSONArray tableFilterData = jsonData.getJSONArray("TABLE_FILTER_DATA"); //No I18N
	    	// Table filters are passed on as the raw JSONArray, unconverted.
	    	customQueryHashMap.put("${reportFilterCriteria}", tableFilterData); //No I18N
	    }
	    // Single-column sorting wins: SORT_MULTICOLUMN_DATA is read only when SORT_DATA is absent.
	    // Both are stored under the same ${ORDER_BY} key.
	    if(jsonData.has("SORT_DATA")) {
	    	JSONObject sortData = jsonData.getJSONObject("SORT_DATA"); //No I18N
	    	HashMap<String, String> sortCriteria = FrameworkTableUtil.getOrderbyCriteriaMap(sortData);
	    	customQueryHashMap.put("${ORDER_BY}", sortCriteria); //No I18N
	    }
	    else if(jsonData.has("SORT_MULTICOLUMN_DATA")) {
	    	JSONObject sortData = jsonData.getJSONObject("SORT_MULTICOLUMN_DATA"); //No I18N
	    	HashMap<String, String> sortCriteria = FrameworkTableUtil.getMultiOrderbyCriteriaMap(sortData);
	    	customQueryHashMap.put("${ORDER_BY}", sortCriteria); //No I18N
	    }
	    // PAGE_CRITERIA must hold rangeValue, startValue and totalCount, or get throws. The same
	    // map object is stored under ${LIMIT} and ${INNERLIMIT}, so changing one changes both.
	    if(jsonData.has("PAGE_CRITERIA")) {
	    	JSONObject pageData = jsonData.getJSONObject("PAGE_CRITERIA"); //No I18N
		    HashMap limitMap = new HashMap();
		    limitMap.put("pageSize", pageData.get("rangeValue").toString()); //No I18N
		    limitMap.put("rowNumber", pageData.get("startValue").toString()); //No I18N
		    limitMap.put("totalCount", pageData.get("totalCount").toString()); //No I18N
		    customQueryHashMap.put("${LIMIT}", limitMap); //No I18N
		    customQueryHashMap.put("${INNERLIMIT}", limitMap); //No I18N
		}
		
		// Rule criteria are added only when a rule set ID exists, using whatever rule-values
		// object setDataMap left in place.
		if(this.getRuleSetId() != null) {
			customQueryHashMap.put("${tableFilterCriteria}", RulesManager.getInstance().getCriteriaFromRuleSetId(this.getRuleSetId(), ruleadditionals));
		}
		
		if(jsonData.has("REPORT_INPUT")) {
			
			// REPORT_INPUT values are applied by InputManager directly into the criteria map.
			InputManager.setInputValue(jsonData, customQueryHashMap);
		}
		
		// SEARCH_AFTER and the two placeholder-named keys below are copied unchanged from the
		// request into the criteria.
		if(jsonData.has("SEARCH_AFTER")) {
			
			customQueryHashMap.put("SEARCH_AFTER", jsonData.get("SEARCH_AFTER" )); //No I18N
		}
		
		if(jsonData.has("${SUM_REPLACE_CRITERIA}")) {
			
			customQueryHashMap.put("${SUM_REPLACE_CRITERIA}", jsonData.get("${SUM_REPLACE_CRITERIA}" )); //No I18N
		}
		if(jsonData.has("${STAT_COL_CRITERIA}")) {
			
			customQueryHashMap.put("${STAT_COL_CRITERIA}", jsonData.get("${STAT_COL_CRITERIA}" )); //No I18N
		}
		return customQueryHashMap;
	}
    
    /**
     * Fills table defaults only for keys the request left empty, and mutates and returns the same
     * map. Table metadata is read by this.tableID, so the view must have a TABLE_ID.
     */
    protected HashMap<String, Object> constructCriteriaForTable(HashMap<String, Object> customCriteria) throws Exception {

		Row tableRow = FrameworkTableUtil.getTableInfo(this.tableID);
		ArrayList<HashMap<String, Object>> tableConfigList = FrameworkTableUtil.getTableColumn(this.tableID);
		String columnNameList = FrameworkTableUtil.getColumnString(tableConfigList);

		if(customCriteria.get("${COLUMNS}") == null)
		{
			// Defaults to every configured column, so getColumnNameAsList never returns null on
			// the table path.
			customCriteria.put("${COLUMNS}", columnNameList); //No I18N
		}
		
		if(customCriteria.get("${LIMIT}") == null){

		    HashMap<String, Object> limitMap = new HashMap<String, Object>();
		    // Default paging starts at row "1" with the table's PAGELENGTH as page size; unlike
		    // request paging it has no totalCount entry.
		    limitMap.put("pageSize", tableRow.get("PAGELENGTH").toString()); //No I18N
		    limitMap.put("rowNumber", "1"); //No I18N
		    customCriteria.put("${LIMIT}", limitMap); //No I18N
		    customCriteria.put("${INNERLIMIT}", limitMap); //No I18N
		}
	    
		if(customCriteria.get("${ORDER_BY}") == null){

		    HashMap<String, Object> orderByMap = new HashMap<String, Object>();
		    // SORTCOLUMN and SORTORDER must be set on the table row, or toString throws.
		    String sortColumn = tableRow.get("SORTCOLUMN").toString(); //No I18N
		    String sortOrder = tableRow.get("SORTORDER").toString(); //No I18N
		    orderByMap.put("sortColumn", sortColumn);
		    orderByMap.put("sortOrder", sortOrder);

		    customCriteria.put("${ORDER_BY}", orderByMap);
		}
	    
	    // One groupBy value sets both the grouping and the selected column.
	    if(this.getGroupBy() != null){
	    	customCriteria.put("${GROUP_BY}", this.getGroupBy()); //No I18N
	    	customCriteria.put("${SELECT_COLUMN}", this.getGroupBy()); //No I18N
	    }

	    // The column return types are looked up for the view's user, or for user ID 1 when no user
	    // is set.
	    customCriteria.put("columnReturnTypeMap", FrameworkTableUtil.getTableColumnReturnTypeMap(this.getTableID(), Long.valueOf(this.getUserID() != null ? this.getUserID() : 1L), null));
		return customCriteria;
    }
    
    /**
     * Graph default paging is 20 rows from row 1. Unlike constructCriteriaFromJSON, the rule
     * lookup here runs even when ruleSetId is null, and it replaces any ${tableFilterCriteria}
     * already present.
     */
    protected HashMap<String, Object> constructCriteriaForGraph(HashMap<String, Object> customCriteria) throws Exception {
	    
		if(customCriteria.get("${LIMIT}") == null){
		    HashMap<String, Object> limitMap = new HashMap<String, Object>();
		    limitMap.put("pageSize", "20");
		    limitMap.put("rowNumber", "1");
		    customCriteria.put("${LIMIT}", limitMap);
		    customCriteria.put("${INNERLIMIT}", limitMap);
		}
	    
		customCriteria.put("${tableFilterCriteria}", RulesManager.getInstance().getCriteriaFromRuleSetId(this.getRuleSetId(), ruleadditionals));
		return customCriteria;
    }
    
    protected HashMap<String, Object> constructCriteriaForPlain(HashMap<String, Object> customCriteria) throws Exception {
	    
		// Always overrides ${COLUMNS}, so plain views select every column regardless of the
		// request.
		customCriteria.put("${COLUMNS}", "*"); //No I18N
	    
		// Plain views default to 25 rows from row 1 when the request gives no paging.
		if(customCriteria.get("${LIMIT}") == null){
		    HashMap<String, Object> limitMap = new HashMap<String, Object>();
		    limitMap.put("pageSize", "25");
		    limitMap.put("rowNumber", "1");
		    customCriteria.put("${LIMIT}", limitMap);
		    customCriteria.put("${INNERLIMIT}", limitMap);
		}
	    
		customCriteria.put("${tableFilterCriteria}", RulesManager.getInstance().getCriteriaFromRuleSetId(this.getRuleSetId(), ruleadditionals));
		return customCriteria;
    }
    
    public Long exportScheduleReport(JSONObject reportObj) throws Exception {
        // Runs the export with no servlet request or response, so the export params receive a null
        // response; a STORAGE_PATH in reportObj is set as the export file path.
        this.exportViewData(null,null, reportObj);
        return null;
    }
    
    public final void exportViewData(HttpServletRequest request, HttpServletResponse response, JSONObject jsonData) throws Exception
    {
    	exportViewData(request, response, jsonData, getViewReturnType());	
    }
    
    /**
     * Only table and popup views can be exported; graph and plain views throw with the view name,
     * and a null or unknown type throws as in getViewData.
     */
    public final void exportViewData(HttpServletRequest request, HttpServletResponse response, JSONObject jsonData, Long returnType) throws Exception
    {

    	JSONObject responseData = new JSONObject();
    	
    	if(returnType == null){
    		throw new Exception("Return type for getViewData is Empty"); //No I18N
    	}
    	
    	if(returnType.equals(ReportViewConstants.ReturnType.TABLE_VIEW)) {
    		
    		exportTableData(response, jsonData);
    	}
    	else if(returnType.equals(ReportViewConstants.ReturnType.GRAPH_VIEW)) {
    		
    		throw new Exception("Export not supported for graph view ->" + getViewName()); //No I18N
    	}
    	else if(returnType.equals(ReportViewConstants.ReturnType.PLAIN_VIEW)) {
			
    		throw new Exception("Export not supported for plain view ->" + getViewName()); //No I18N
		}
    	else if(returnType.equals(ReportViewConstants.ReturnType.POPUP_VIEW)) {
			
    		exportTableData(response, jsonData);
		}
    	else  {
    		throw new Exception("Return type for getViewData is Invalid ->" + returnType); //No I18N
    	}
    }
    
    /**
     * Resolves the user, builds and validates the criteria, creates ExportParams, picks an
     * exporter from the file format, and lets the query stream rows into it through the
     * ExportInterface map entry.
     */
    protected void exportTableData(HttpServletResponse response, JSONObject jsonData) throws Exception
    {
    	// User resolution order: 1 as a fallback, then the view's userID, then the logged-in
    	// credential's user ID, which wins when present.
    	Long userID = 1L;
        if(this.getUserID()!=null){
                userID = this.getUserID();
        }
    	if(AuthUtil.getUserCredential()!= null){
			Credential credential = AuthUtil.getUserCredential();
			if(credential.getUserId()!=null){
				userID = credential.getUserId();
			}
		}
		
		// This call also replaces dataMap, which getExportParams reads for extra headers a few
		// lines later, so the order matters.
		HashMap<String, Object> exportParamsMap = constructCriteriaFromJSON(jsonData);
		
		exportParamsMap = setExportParamsMap(exportParamsMap, jsonData, userID);
		
		exportParamsMap.put("currentDataMap", jsonData);
		ExportParams exportParams = getExportParams(exportParamsMap, userID);
		
		if( jsonData.has( "STORAGE_PATH" ) ) {
            exportParams.setExportAbsFilePath( jsonData.get( "STORAGE_PATH" ).toString() );
        }
		
		exportParams.setResponse(response);
		
		DspExportInterface exporter	= null;
		
		// Formats are matched by substring of the lowercased value in the order pdf, csv, xlsx,
		// html. "xls" was already mapped to "xlsx" in getExportParams.
		if( exportParams.getExportFormat() .toLowerCase() .contains("pdf")) {
			exporter	= new DspPdfExporter(exportParams);
		}
		else if( exportParams.getExportFormat() .toLowerCase().contains("csv")) {
			exporter		= new DspCsvExporter(exportParams);
		}
		else if( exportParams.getExportFormat().toLowerCase().contains("xlsx")) {
			exporter		= new DspXlsxExporter(exportParams);
		}
		else if( exportParams.getExportFormat().toLowerCase() .contains("html")) {
			exporter		= new DspHtmlExporter(exportParams);
		}
		exportParamsMap.put("ExportInterface", exporter);
		
		// Holds the visible-column string set by setExportParamsMap, not the full column list used
		// for display queries.
		String columnNameList = (String)exportParamsMap.get("${COLUMNS}");
		
		getQueryManager().getExportData(exportParamsMap, FrameworkTableUtil.getColumeNameList(columnNameList.split(","))); //No I18N
    }
    
    /**
     * Takes column config from TABLE_CONFIG_LIST when the map has it, or else from the export
     * column setup for the user. constructCriteriaForTable returns the same map it receives, so
     * criteriaHM and exportParamsMap are one object, and ${COLUMNS} is removed and then set to the
     * visible columns only.
     */
    protected HashMap<String, Object> setExportParamsMap(HashMap<String, Object> exportParamsMap, JSONObject jsonData, long userID) throws Exception {
		
    	ArrayList<HashMap<String, Object>> tableConfigList  =  new ArrayList<HashMap<String,Object>>();
    	
    	if(exportParamsMap.containsKey("TABLE_CONFIG_LIST")){
    		tableConfigList = (ArrayList<HashMap<String, Object>>) exportParamsMap.get("TABLE_CONFIG_LIST");
    	}
    	else{
    		tableConfigList = FrameworkTableUtil.getExportTableColumn(this.getTableID(), userID, null);
    	}
    	
		HashMap<String, Object> criteriaHM = constructCriteriaForTable(exportParamsMap);
		validateCriteria(criteriaHM, userID);
		String columnNameList = (String) criteriaHM.remove("${COLUMNS}");
		
		// A view ID identifies the export when set; otherwise the report ID is stored under
		// REPORT_TAB_ID.
		if(this.getViewID() != null) {
			exportParamsMap.put("VIEW_ID", this.getViewID());
		}
		else {
			exportParamsMap.put("REPORT_TAB_ID", this.getReportID());
		}
		
		exportParamsMap.put("VIEW_NAME", this.getViewName());
		exportParamsMap.put("${COLUMNS}", FrameworkTableUtil.getVisibleColumnString(tableConfigList));
		
		// The flag is copied from the shared DspExportDynamicColumn instance so getExportParams
		// can pass it on.
		this.setUniqueIDVisible(DspExportDynamicColumn.getInstance().uniqueIDVisible);
		
		// FILE_FORMAT is required in the request, or get throws.
		exportParamsMap.put("FILE_FORMAT", jsonData.get("FILE_FORMAT").toString());
		exportParamsMap.put ("ANNOTATION", getViewDescription());
		
		return exportParamsMap;
	}
    
    /**
     * Drops ${ORDER_BY} when its sort column matches a configured column that is neither visible
     * nor mandatory, so a hidden, optional column that would otherwise be the default sort is not
     * used for sorting. Config keys are the lowercase forms, such as column_value, and a matching
     * column must carry both flags as Booleans.
     */
    protected void validateCriteria(HashMap<String, Object> criteriaHM, long userID) throws Exception {
    	
		if(criteriaHM.get("${ORDER_BY}")!=null){
		    HashMap orderByMap = (HashMap)criteriaHM.get("${ORDER_BY}");
		    String sortColumn = (String)orderByMap.get("sortColumn");
		    
		    ArrayList<HashMap<String,Object>> tableConfigList = FrameworkTableUtil.getTableColumn(this.getTableID(), userID);
		    
		    for(HashMap<String, Object> tableConfig : tableConfigList) {
		    	
		    	if((tableConfig.get("COLUMN_VALUE".toLowerCase())!=null) && (((String)tableConfig.get("COLUMN_VALUE".toLowerCase())).equalsIgnoreCase(sortColumn))){
		    		
		    		if(!((Boolean)tableConfig.get("IS_VISIBLE".toLowerCase())) && (!((Boolean)tableConfig.get("IS_MANDATORY".toLowerCase())))){
		    			criteriaHM.remove("${ORDER_BY}");
		    		}
		    		
		    		// Stops at the first column whose value matches the sort column, ignoring
		    		// case.
		    		break;
		    	}
		    }
		}
    }
    
	/**
	 * Uses user ID 1 when no user is given.
	 */
	protected ExportParams getExportParams(HashMap<String, Object> exportParamsMap) throws Exception {
		return getExportParams(exportParamsMap, 1L);	
	}
    
	/**
	 * Fills ExportParams from the view fields and the map's FILE_FORMAT, which must be present.
	 * Names, annotation and password come from the resource bundle, formatString and
	 * TechnicianHandler, and extra headers come from dataMap.
	 */
	protected ExportParams getExportParams(HashMap<String, Object> exportParamsMap, Long userID) throws Exception {
		

		AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
		
		String fileFormat = (String)exportParamsMap.get("FILE_FORMAT");
		
		if(fileFormat.toLowerCase().equalsIgnoreCase("xls")) {
		    fileFormat = "xlsx";
		}
		// The report display name is used as a resource key, so the localized text becomes the
		// export name.
		String reportName = RB.getString(this.getReportDisplayName());
		reportName = new String(reportName.getBytes(), Charset.forName("UTF-8"));
		ExportParams exportParams = new ExportParams();
		
		exportParams .setExportFormat(fileFormat);
		exportParams .setExportReportName(reportName);
		exportParams .setTableID(this.getTableID());
		exportParams .setUserID(userID);
		exportParams .setViewID(this.getViewID());
		exportParams .setUniqueIDVisible(this.getUniqueIDVisible());
		
		exportParams.setExportAnnotation(RB.getString(this.getReportDescription()==null ? "": this.getViewDescription())); //No I18N
		
		// The file name is the formatted report name plus the lowercased format, for example
		// "Sales Report" with csv gives "Sales_Report.csv".
		exportParams .setExportFileName(formatString(reportName)+"."+fileFormat.toLowerCase()); //No I18N
		exportParams .setExport_formatted_file_name(formatString(reportName));
		
		exportParams.setPassword(TechnicianHandler.getExportFilePassword(userID));
		
		// Reads the request stored by the most recent constructCriteriaFromJSON call.
		HashMap<String,Object> additionalHeader = InputManager.setExportHeader(getDataMap());
		
		exportParams .setAdditionalHeaders(additionalHeader);
		
		return exportParams;

	}
	
	/**
	 * Replaces spaces, and then each of : \ / * ? " | < > #, with an underscore. For example, "Q1:
	 * A/B #2" becomes "Q1:_A/B_#2" and then "Q1__A_B__2". A null input throws
	 * NullPointerException.
	 */
	public String formatString( String unformattedString ) throws Exception
    {
        String formattedString = unformattedString.replaceAll(" ","_");
        return formattedString.replaceAll("[:\\\\/*?\\\"|<>#]","_"); //No I18N
    }
}
