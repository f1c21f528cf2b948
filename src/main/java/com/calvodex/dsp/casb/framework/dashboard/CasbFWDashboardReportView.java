/*
 * Represents one report view and turns it into graph data. The constructor rejects a view row with
 * no RETURN_TYPE and loads the linked graph row; the data and column methods accept only
 * GRAPH_VIEW. Request JSON becomes a criteria map, gets default limits, is adjusted by GraphObject
 * and is then queried. The result is returned as raw JSON, which rawDataToEmberGraph can later
 * reshape into chart JSON. userID stays null until setUserID is called, and whatever it holds is
 * what GraphObject receives.
 */
package com.calvodex.dsp.casb.framework.dashboard;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.component.dashboard.CasbDashUtil;
import com.calvodex.dsp.casb.framework.objects.datatable.query.sql.CasbSqlQuery;
import com.calvodex.dsp.casb.framework.reports.ReportAndViewUtil;
import com.calvodex.dsp.casb.utils.CasbJsonUtils;
import com.calvodex.dsp.casb.utils.CasbZCrunchUtil;
import com.calvodex.dsp.framework.constants.ReportViewConstants;
import com.calvodex.dsp.framework.objects.graph.GraphObject;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterI18NBase;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CasbFWDashboardReportView {
	
	private final CasbFWDashboardReport report;
	private final Long viewID;
	private final Row reportViewRow;
	/**
	 * May be null when the view has no graph row; getGraphID then returns null.
	 */
	private Row graphViewRow;
	private Long userID;


	public CasbFWDashboardReportView(Row reportViewRow,CasbFWDashboardReport report)throws Exception{
		this.report = report;
		this.reportViewRow =reportViewRow;
		this.viewID = (Long)reportViewRow.get("REPORT_VIEW_ID");
		// RETURN_TYPE is checked here so a view without one fails at construction. The data
		// methods check it again.
		Long returnType = (Long)reportViewRow.get("RETURN_TYPE");
		if(returnType==null){
			throw new Exception("Return type is Empty");
		}
		Map<String,Object> allViewRelatedRow = ReportAndViewUtil.getallViewRelatedRow(this.viewID);
		this.graphViewRow = (Row)allViewRelatedRow.get("GRAPH_VIEW_ROW");
	}
	
	protected final CasbFWDashboardReport report(){
		return this.report;
	}
	
	private final Row reportViewRow(){
		return this.reportViewRow;
	}
	
	private final Row graphViewRow(){
		return this.graphViewRow;
	}
	
	public Long getViewID() {
		return viewID;
	}
	
	private Boolean getIsCustomView(){
		return (Boolean)reportViewRow().get("IS_CUSTOM_VIEW");
	}
	
	private Long getViewReturnType(){
		return (Long)reportViewRow().get("RETURN_TYPE");
	}
	
	private Long getCvID(){
		return (Long)reportViewRow().get("CV_ID");
	}
	
	protected String getViewName(){
		return (String)reportViewRow().get("REPORT_VIEW_NAME");
	}
	
	private String getViewDisplayName(){
		return (String)reportViewRow().get("REPORT_VIEW_DISPLAY_NAME");
	}
	
	public Long getViewSize(){
		// Defaults to 2 when the row has no VIEW_SIZE.
		return reportViewRow().get("VIEW_SIZE") == null ? 2l : (Long)reportViewRow().get("VIEW_SIZE");
	}
	
	
	public Long getGraphID(){
		return graphViewRow() == null ? null:(Long)graphViewRow().get("GRAPH_ID");
	}
	
	public CasbSqlQuery getQueryManager()throws Exception{
		// Creates a new query object on each call, built from the view's CV_ID.
		return new CasbSqlQuery(getCvID());
	}
	
	public void setUserID(Long userID){
		this.userID = userID;
	}
	
	private Long getUserID(){
		return this.userID;
	}
	
	public final JSONObject getViewDataAsRawFormat(JSONObject jsonData) throws Exception {
			return getViewDataAsRawFormat(jsonData,getViewReturnType());
	}

	/**
	 * Only GRAPH_VIEW is handled, and any other return type throws. Passing TRUE makes
	 * getGraphData return raw data instead of chart JSON.
	 */
	private final JSONObject getViewDataAsRawFormat(JSONObject jsonData, Long returnType) throws Exception {
		JSONObject responseData = new JSONObject();
		if(returnType == null){
			throw new Exception("Return type for getViewData is Empty");
		}
		if(returnType.equals(ReportViewConstants.ReturnType.GRAPH_VIEW)){
			responseData = getGraphData(jsonData,Boolean.TRUE);
		}else{
			throw new Exception("Return type for getViewData is Invalid ->"+returnType);
		}
		return responseData;
	}
	
	public HashMap<String,Object> getReportGraph(HashMap<String,Object> customCriteria,GraphObject graphObject)throws Exception{
		HashMap<String, Object> returnHashMap = new HashMap<String, Object>();
        // The graph's column names become the alias maps that getChartData takes. The result is
        // stored under graphData, the key that constructEmberGraphDetails reads back.
        returnHashMap.put("graphData",getQueryManager().getChartData(customCriteria, getColumeNameList(graphObject.getColumnList().toArray(new String[0]))));
		return returnHashMap;		
	}
	
	/**
	 * Wraps each name in a map with a single COLUMNALIAS entry and keeps the array order. A null
	 * array gives an empty list.
	 */
	private ArrayList<HashMap<String,Object>> getColumeNameList(final String[] columnList)
    {
        ArrayList<HashMap<String,Object>> columnNamesMapList = new ArrayList<HashMap<String,Object>>();
        if (columnList != null)
        {
            for (String name:columnList)
            {
                HashMap<String,Object> columnMap = new HashMap<String,Object>();
                columnMap.put("COLUMNALIAS", name);
                columnNamesMapList.add(columnMap);
            }
        }
        return columnNamesMapList;
    }
 
	/**
	 * Only GRAPH_VIEW views have columns. A null return type throws first, and any other type
	 * throws after it.
	 */
	public final List<String> getGraphColumns()throws Exception{
		List<String> columns = new ArrayList<String>();
		if(getViewReturnType()==null){
			throw new Exception("Return type for getViewData is Empty");
		}
		if(getViewReturnType().equals(ReportViewConstants.ReturnType.GRAPH_VIEW)){
			GraphObject graphObject = new GraphObject(getGraphID(),getUserID());
			columns = graphObject.getColumnList();
		}else{
			throw new Exception("Return type for getViewData is Invalid ->"+getViewReturnType());
		}
		return columns;
		
	}
	
	/**
	 * Order matters here. The request's time criteria are set first, default limits then fill only
	 * the gaps, and GraphObject may return a replacement map before CasbZCrunchUtil runs the
	 * query.
	 */
	private JSONObject getGraphData(JSONObject jsonData,Boolean isRaw) throws Exception {
		JSONObject responseData = new JSONObject();
			HashMap<String, Object> customCriteria = constructCriteriaFromJSON(jsonData);
			customCriteria = constructCriteriaForGraph(customCriteria);
			GraphObject graphObject = new GraphObject(getGraphID(),getUserID());
			customCriteria = graphObject.setGraphCriteria(customCriteria);	
			Map<String, Object> reportInfo = CasbZCrunchUtil.getReportGraph(this, customCriteria, graphObject);
			if(isRaw){
				responseData = CasbJsonUtils.mapToJson(reportInfo);
			}else{
				responseData = constructEmberGraphDetails(jsonData,reportInfo,graphObject);
			}
		return responseData;
	}
	
	/**
	 * Rebuilds chart JSON from data returned earlier by getViewDataAsRawFormat. It passes null
	 * request JSON, which constructEmberGraphDetails never reads.
	 */
	public JSONObject rawDataToEmberGraph(JSONObject rawData) throws Exception {
		Map<String, Object> reportInfo = CasbJsonUtils.jsonToMap(rawData);
		GraphObject graphObject = new GraphObject(getGraphID(),userID);
		return constructEmberGraphDetails(null,reportInfo,graphObject);
	}

	private  JSONObject constructEmberGraphDetails(JSONObject jsonData, Map<String, Object> reportInfo,
			GraphObject graphObject) throws Exception {
		JSONObject emberGraphDetailsHashMap = new JSONObject();
		// The graph object is loaded with the graphData rows first. generateHighChartGraph then
		// builds the base JSON, and the labels, view id, popup flag and size are added to it.
		graphObject.convertDataToHighChartFormat((ArrayList)reportInfo.get("graphData"));
		emberGraphDetailsHashMap = graphObject.generateHighChartGraph();
		emberGraphDetailsHashMap.put("XLABEL", graphObject.getxLable());
		emberGraphDetailsHashMap.put("YLABEL", graphObject.getyLable());
		emberGraphDetailsHashMap.put("REPORT_VIEW_ID", getViewID());
		emberGraphDetailsHashMap.put("hasPopupView", false);
		emberGraphDetailsHashMap.put("viewSize",getViewSize());
		return emberGraphDetailsHashMap;
	}

	@SuppressWarnings("static-access")
	protected HashMap<String, Object> constructCriteriaFromJSON(JSONObject jsonData) throws Exception {
		HashMap<String, Object> customQueryHashMap = new HashMap<String, Object>();
		
		// Without REPORT_INPUT the map stays empty, and later only the default limits are added.
		if (jsonData.has("REPORT_INPUT")) {
		setInputValue(jsonData, customQueryHashMap);
		}
		return  customQueryHashMap;
	}
	
	private void setInputValue(JSONObject jsonData, HashMap<String, Object> customQueryHashMap) {
        // Only TIME_PERIOD is read from REPORT_INPUT; other inputs are ignored.
        JSONObject inputObject=(JSONObject)jsonData.get("REPORT_INPUT");
        
        if(inputObject.has("TIME_PERIOD")) {
            setInputValue(inputObject.get("TIME_PERIOD"), (Map)customQueryHashMap);
        }
    }
	
	/**
	 * Resolves ALIAS_NAME into a time-period map and stores it under two keys. If ALIAS_NAME is
	 * missing or the value is not a JSONObject, the exception is caught and printed, nothing is
	 * stored, and the caller carries on.
	 */
	private void setInputValue(final Object object, final Map<String, Object> reportInputMap) {
        try {
        	JSONObject timeObject = (JSONObject)object;
        	Map<String,Long> timePeriodMap = new HashMap<String, Long>();
        	if(timeObject.has("ALIAS_NAME")){
        		 timePeriodMap = CasbDashUtil.getTimePeriod((String)timeObject.get("ALIAS_NAME"));
        	}else{
        		throw new Exception("failed to handle this case");
        	}
            reportInputMap.put("${TIME_GENERATED}",timePeriodMap);
            reportInputMap.put("TIME_PERIOD_MAP",timePeriodMap);        
         }
        catch (final Exception ex) {
           ex.printStackTrace();
        }
    }
	
	private HashMap<String,Object> constructCriteriaForGraph(HashMap<String,Object> customCriteria)throws Exception{
        // Both limit keys share one map: page size 20 starting at row 1, stored as strings. If the
        // request already has a LIMIT, it is kept and INNERLIMIT is not added.
        if(customCriteria.get("${LIMIT}")==null){
        	HashMap<String,Object> limitMap = new HashMap<String,Object>();
        	limitMap.put("pageSize","20");
        	limitMap.put("rowNumber","1");
        	customCriteria.put("${LIMIT}",limitMap);
        	customCriteria.put("${INNERLIMIT}",limitMap);
        }
        return customCriteria;
	}
	
	public JSONObject getViewNameAsJSONObj()throws Exception{
		AdapterI18NBase rb = I18NUtils.getInstance();
		JSONObject returnData = new JSONObject();
		returnData.put("OBJECT_ID",getViewID());
		// The display name is used as a resource key and resolved through I18NUtils.
		returnData.put("OBJECT_NAME",rb.getString(getViewDisplayName()));
		// IS_DEFAULT_VIEW carries the value of the IS_CUSTOM_VIEW column.
		returnData.put("IS_DEFAULT_VIEW",getIsCustomView());
		returnData.put("RETURN_TYPE",getViewReturnType());
		return returnData;
	}
}
