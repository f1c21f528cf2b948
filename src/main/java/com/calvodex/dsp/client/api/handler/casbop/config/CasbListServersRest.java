/*
 * Serves JSON for three ember tables and a server-logs view: each handler looks up a table ID by a
 * stored key, builds an EmberTable from that ID and the client input, and writes the table data
 * through JsonResponse. The server-logs handler also adds a gateway server drop-down list and
 * Ember input parameters taken from a cached report. Handlers keep no per-request state, and one
 * shared instance is created lazily by getInstance.
 */
package com.calvodex.dsp.client.api.handler.casbop.config;

import com.calvodex.dsp.casb.component.config.src.WebGatewayManager;
import com.calvodex.dsp.casb.utils.CasbClientUtils;
import com.calvodex.dsp.casb.utils.CasbQueryUtil;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.me.dsp.casb.op.component.embertable.listserver.WgServerLogsET;
import com.me.dsp.casb.op.framework.reports.CasbFWReport;
import com.me.dsp.casb.op.framework.reports.CasbFWReportAndViewCache;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class CasbListServersRest
{
	private static final Logger LOGGER = Logger.getLogger("CPLogger");
	/**
	 * Volatile is needed for the double-checked locking below, so that no thread sees a partly
	 * built instance.
	 */
	private static volatile CasbListServersRest instance = null;

	/**
	 * The first null check skips the lock once the instance exists; the second, inside the lock,
	 * stops two threads that both saw null from each creating an instance.
	 */
	public static CasbListServersRest getInstance() {
		if (instance == null) {
			synchronized (CasbListServersRest.class) {
				if (instance == null) {
					instance = new CasbListServersRest();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Sends the list servers ember table data.
	 * @param request
	 * @param response
	 */
	public void getList(HttpServletRequest request, HttpServletResponse response) {
		try
		{
			// getUVHValues returns an Object; the Long cast on the next line throws
			// ClassCastException for any other type, which the catch below handles.
			Object tableID = CasbQueryUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:casb_1");
			// An empty JSONObject means the table is built with no paging or filter criteria from
			// the client.
			EmberTable et = new EmberTable((Long)tableID, new JSONObject());
			HashMap<Object, Object> returnListMap = et.getEmberTableDataFormat();
			
			JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(returnListMap));
			
		} catch (Exception ex) {
			// On failure nothing is written to the response; the error is only logged at INFO.
			LOGGER.log(Level.INFO, "Casb - getList - Exception : ", ex);
		}
	}
	
	public void getServerLogs(HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject clientInput;
		JSONObject resultJson = new JSONObject();
		try
		{
			clientInput = CasbClientUtils.getJson(request);
			// Copies navigationObject under PAGE_CRITERIA; if it is absent, opt gives null and
			// org.json's put with a null value leaves PAGE_CRITERIA unset.
			clientInput.put("PAGE_CRITERIA", clientInput.opt("navigationObject"));
			// optJSONObject gives null when SELECTED_GATEWAY is missing or is not an object, and
			// that null goes as is to the drop-down lookup.
			JSONObject selectedGateway = clientInput.optJSONObject("SELECTED_GATEWAY");
			Object tableID = CasbQueryUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:casb_9"); //select value based on key
			EmberTable et = new EmberTable((Long)tableID, clientInput);
			HashMap<Object, Object> returnListMap = et.getEmberTableDataFormat();
			
			//set the search value on the table data
			WgServerLogsET.setSearchValue(et, returnListMap);
			
			// The map is converted only after setSearchValue has been given it, so anything that
			// call put into the map ends up in tableData.
			resultJson.put("tableData", APIUtil.getInstance().mapToJSONObject(returnListMap));
			resultJson.put("GATEWAY_SERVERS", WebGatewayManager.getServerListForServerLogsDropDown(selectedGateway));
			resultJson.put("input", getInputParams());
			
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, "Casb - getClientKeystoreList - Exception : ", ex);
			// Unlike getList, a failure still yields a response: the failure alert replaces
			// anything already put in resultJson.
			resultJson = CasbClientUtils.getFailureAlertJSON(ex);
		}
		JsonResponse.getInstance().sendResponse(response, resultJson.toString());

	}
	
	/** THis is the function for handling input params for Ember
	 * @throws Exception 
	 * 
	 */
	public JSONObject getInputParams() throws Exception 
	{
		
		// Reads the report ID, fetches the report from CasbFWReportAndViewCache and returns the
		// "input" object of its Ember parameters; getJSONObject throws if "input" is missing, and
		// every exception goes to the caller, which in getServerLogs becomes a failure alert.
		JSONObject emberInput;
		//get report id
		Long tempReportId = (Long) CasbQueryUtil.getUVHValues("DspEmberTableDetails","DspReports:REPORT_ID:casb_101");
		//get CasbFWReport object from cache
		CasbFWReport tempReport = CasbFWReportAndViewCache.getReport(tempReportId);
		//get the ember input params json
		emberInput = tempReport.emberInputParams(null);
		//return its "input" object
		return emberInput.getJSONObject("input");
		
	}
	
	
	/**Get casb source
	 * @param request
	 * @param response
	 */
	public void getCasbSourceList(HttpServletRequest request, HttpServletResponse response) {
		try{
			JSONObject clientInput = CasbClientUtils.getJson(request);
			clientInput.put("PAGE_CRITERIA", clientInput.opt("navigationObject"));
			// The key is "source_type_id" in lower case, and the value 3 overwrites any value the
			// client sent.
			clientInput.put("SOURCE_TYPE_ID".toLowerCase(), 3);

			Object tableID = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:casb_251");
			EmberTable casbSourceTable = new EmberTable((Long) tableID, clientInput);
			// The table data map is wrapped directly in a JSONObject rather than passed through
			// APIUtil as in the other handlers.
			JSONObject resultJson = new JSONObject(casbSourceTable.getEmberTableDataFormat());
			
			JsonResponse.getInstance().sendResponse(response, resultJson.toString());
		} catch (Exception ex) {
			// As in getList, an error is only logged and no response body is sent.
			LOGGER.log(Level.INFO, "Casb - getList - Exception : ", ex);
		}
	}
}
