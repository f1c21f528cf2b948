/*
 * Serves the HTTP requests behind the incident configuration screens: it reads DATA_OBJECT where
 * needed, passes the work to IncidentsConfigManager, and sends the JSON result through
 * JsonResponse. The class is a singleton created lazily with double-checked locking and has no
 * other state. No method catches exceptions, so JSON parsing and manager errors go up to the
 * caller with no response written.
 */
package com.calvodex.dsp.client.api.handler.reports;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.config.incidentsconfig.IncidentsConfigManager;
import com.calvodex.dsp.framework.component.rules.RulesManager;
import com.calvodex.dsp.framework.utils.FrameworkTableUtil;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class IncidentsConfigHandler{

	private static volatile IncidentsConfigHandler instance = null;
	
	   public static IncidentsConfigHandler getInstance() {
	        if (instance == null) {
	            synchronized (IncidentsConfigHandler.class) {
	                if (instance == null) {
	                    instance = new IncidentsConfigHandler();
	                }
	            }
	        }
	        return instance;
	    }
	
	/**
	 * If isEdit is true, the stored values for incidentId are loaded. Otherwise a blank profile is
	 * built in which the include and exclude choices are both filled from the FILE_ANALYSIS rule
	 * sets, fetched once for each. getBoolean throws if isEdit is missing.
	 */
	public void getIncidentValues(HttpServletRequest request, HttpServletResponse response) throws Exception{
		HashMap responseJSON = new HashMap();
		JSONObject  requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
		if(requestJSON.getBoolean("isEdit")){
			responseJSON = IncidentsConfigManager.getInstance().incidentValues(requestJSON.get("incidentId"));
		}else{
			JSONObject temp = new JSONObject();
			temp.put("includeRuleVariables", ServerUtil.getInstance().mapToJSONObject(RulesManager.getInstance().getRuleSets(null,"FILE_ANALYSIS")));
			temp.put("excludeRuleVariables", ServerUtil.getInstance().mapToJSONObject(RulesManager.getInstance().getRuleSets(null,"FILE_ANALYSIS")));
			responseJSON.put("PROFILE_INFO",temp);
		}
		JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(responseJSON));
	}
	public void deleteIncidentValue(HttpServletRequest request, HttpServletResponse response) throws JSONException{
		JSONObject  requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
		// The JSON built by the manager is sent as it is, with no extra wrapping.
		JSONObject responseJSON = IncidentsConfigManager.getInstance().deleteIncident(requestJSON.get("incidentId"));
		JsonResponse.getInstance().sendResponse(response,responseJSON.toString());
	}
	
	public void setIncidentValues(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		// Converting REPORT_INPUT to a string and parsing it again works whether it arrived as a
		// nested object or as a JSON string.
		JSONObject requestJSON = new JSONObject(jsonData.get("REPORT_INPUT").toString());
		// The returned instance is discarded, because setIncident below is called statically.
		IncidentsConfigManager.getInstance();
		JSONObject responseJSON = IncidentsConfigManager.setIncident(requestJSON);
		JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
	}
	
	public void incidentsTable(HttpServletRequest request, HttpServletResponse response) throws Exception{
		HashMap  responseJSON = new HashMap();
		// The whole incident list is loaded at once. Its size serves as the total count for
		// paging, and null is passed in place of request paging info.
		ArrayList arr = IncidentsConfigManager.getInstance().incidentDetails();
		Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:ANI_2");
		Row tableRow = FrameworkTableUtil.getTableInfo(tableID);
		Properties navigationProp = FrameworkTableUtil.getNavigationInfo(tableID, null,arr.size());
	    // Columns are looked up by table id only, with no user id, unlike the schedule list.
	    ArrayList<HashMap<String,Object>> tableConfigList = FrameworkTableUtil.getTableColumn(tableID);
	
			responseJSON.put("TABLE_CONFIG_LIST",tableConfigList);
			responseJSON.put("TABLE_METHOD",FrameworkTableUtil.getActionsMethodList(tableID));
			responseJSON.put("NavigationObject", navigationProp);
			responseJSON.put("TABLE_ACTIONS_LIST",FrameworkTableUtil.getDataActionsList(tableID));
			responseJSON.put("TABLE_DATA_LIST",FrameworkTableUtil.getConfiguredDataList(tableConfigList,arr,tableRow.get("SELECTCOLUMN").toString()));
		JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(responseJSON));
    }	
	
}
