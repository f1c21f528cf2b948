/*
 * Exposes endpoint report operations to HTTP clients: each public method parses the JSON in the
 * DATA_OBJECT request parameter, adds request-derived values, hands it to a report or USB manager
 * singleton, and writes the returned JSON through JsonResponse. Report requests are prepared in a
 * shared way: the caller's user id is attached as USER_ID, and workstation GUIDs become endpoint
 * ids when not all workstations are chosen. The class keeps no per-request state, so one lazily
 * created instance serves all calls.
 */
package com.calvodex.datasecurityplus.api.handler.endpoint;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.component.rules.RulesManager;
import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.JsonResponse;
import com.calvodex.fap.common.server.ServerUtil;
import com.managenegine.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.managenegine.datasecurityplus.endpoint.modules.reports.EndpointReportViewManager;
import com.managenegine.datasecurityplus.endpoint.modules.reports.EndpointReportViewUtil;
import com.managenegine.datasecurityplus.endpoint.response.USBResponseManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class EndpointReportViewHandler {

	protected static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());
	/**
	 * Declared volatile so that the double-checked locking in getInstance never hands another
	 * thread a reference to a partly constructed handler.
	 */
	private static volatile EndpointReportViewHandler instance = null;

	public static EndpointReportViewHandler getInstance() {
		if (instance == null) {
			synchronized (EndpointReportViewHandler.class) {
				if (instance == null) {
					instance = new EndpointReportViewHandler();
				}
			}
		}
		return instance;
	}

	private EndpointReportViewHandler() {

	}

	/**
	 * Builds the report query from DATA_OBJECT, may flip the USB unblock response flag, then
	 * returns the view result as JSON.
	 */
	public void getReports(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long userID = AuthUtil.getUserCredential().getUserId();
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		if (jsonData.has("ENDPOINT_OBJECT")) {
			JSONObject endpointObject = (JSONObject) jsonData.get("ENDPOINT_OBJECT");
			// Only an explicit false for isAllWorkstations triggers the GUID-to-id lookup; if the
			// flag is absent or true, no endpointIDList is added and the full workstation set is
			// implied.
			if (endpointObject.has("isAllWorkstations") && !endpointObject.getBoolean("isAllWorkstations")) {
				jsonData.put("endpointIDList", EndpointManager.getInstance().getIdListFromGuidList(endpointObject.getJSONArray("workstationsList")));
			}
		}
		jsonData.put("USER_ID", userID);
		// Errors here, such as a missing or non-numeric VIEW_ID, are only logged, so the report is
		// still produced and only the flag setting is skipped.
		try
		{
			if(jsonData.has("USBPrevention"))
			{
				USBResponseManager.setUSBUnblockResponse(jsonData.getBoolean("USBPrevention"));
			}
			// This check runs after the USBPrevention one, so for this view id the flag ends up
			// true even when USBPrevention was false.
			if(jsonData.getLong("VIEW_ID") == DBObjectUtil.getUVHValues("DspReportViews", "DspReportViews:REPORT_VIEW_ID:DEP_20"))
			{
				USBResponseManager.setUSBUnblockResponse(true);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception : "+e);
		}
		// The raw request object travels inside the JSON so the manager can read request details;
		// do this after all other puts, as the object itself is not JSON data.
		jsonData.put("HTTP_REQUEST", request);
		JSONObject returnJsonObject = EndpointReportViewManager.getInstance().getViewResult(jsonData);
		JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
	}

	/**
	 * Only JSONException is caught; in that case nothing is written to the response, and any other
	 * exception propagates to the caller.
	 */
	public void sendUSBUnBlockResponse(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try {
			JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
			JSONObject returnJsonObject = USBResponseManager.getInstance().sendUSBUnBlockResponse(jsonData, AuthUtil.getUserCredential().getLoginName());
			JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
		}
		catch(JSONException e) {
			logger.log(Level.SEVERE,"Exception from sendUSBUnBlockResponse() : "+e);	
		}
	}
	
	/**
	 * Streams the request body unread to the USB response manager; an IOException is logged and
	 * the response is left empty.
	 */
	public void endpointAgentUSBResponseHandler(HttpServletRequest request, HttpServletResponse response) {
		try {
			InputStream in = request.getInputStream();
			USBResponseManager.getInstance().endpointAgentUSBResponseHandler(in);
		}
		catch(IOException e) {
			logger.log(Level.SEVERE,"Exception from endpointAgentUSBResponseHandler() : "+e);
		}
	}

	/**
	 * Starts from the report details and adds the matching profiles, the profile type id and the
	 * rule sets under NETWORK_AUDIT_TABLE_FILTER before sending.
	 */
	public void getReportViewObject(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		JSONObject returnJsonObject = EndpointReportViewManager.getInstance().getReportDetails(jsonData);
		returnJsonObject.put("profileObject", ServerUtil.getInstance().listToJSONArray(EndpointReportViewUtil.getInstance().getProfilesBasedOnReportId(jsonData, returnJsonObject)));
		returnJsonObject.put("ProfileTypeId", EndpointReportViewUtil.getInstance().getProfileTypeIdFromJson(jsonData));
		returnJsonObject.put("FILTER", ServerUtil.getInstance().mapToJSONObject(RulesManager.getInstance().getRuleSets(null, "NETWORK_AUDIT_TABLE_FILTER")));
		JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
	}

	public void getViewInputData(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long userID = AuthUtil.getUserCredential().getUserId();
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		// The resource bundle is chosen from the request so that the view input data can carry
		// labels for the caller's locale.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		jsonData.put("USER_ID", userID);
		JSONObject returnJsonObject = EndpointReportViewManager.getInstance().getViewInputData(jsonData, rb);
		JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
	}

	/**
	 * Unlike getReports, no workstation GUIDs are translated and no HTTP_REQUEST is attached; the
	 * JSON goes to getViewResult as sent, plus USER_ID.
	 */
	public void getAttachmentDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long userID = AuthUtil.getUserCredential().getUserId();
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		jsonData.put("USER_ID", userID);
		JSONObject returnJsonObject = EndpointReportViewManager.getInstance().getViewResult(jsonData);
		JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
	}

	public void getGraph(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long userID = AuthUtil.getUserCredential().getUserId();
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		jsonData.put("USER_ID", userID);
		JSONObject returnJsonObject = EndpointReportViewManager.getInstance().getViewResult(jsonData);
		JsonResponse.getInstance().sendResponse(response, returnJsonObject.toString());
	}
	
	/**
	 * Performs the same preparation as getReports (endpoint id list and USER_ID) without the USB
	 * flag handling or HTTP_REQUEST, for use by export.
	 */
	private JSONObject getReportJsonData(HttpServletRequest request) {
		Long userID = AuthUtil.getUserCredential().getUserId();
		JSONObject jsonData = new JSONObject(request.getParameter("DATA_OBJECT"));
		if(jsonData.has("ENDPOINT_OBJECT")) {
			JSONObject endpointObject = (JSONObject)jsonData.get("ENDPOINT_OBJECT");
			if(endpointObject.has("isAllWorkstations") && !endpointObject.getBoolean("isAllWorkstations")) {
				jsonData.put("endpointIDList", EndpointManager.getInstance().getIdListFromGuidList(endpointObject.getJSONArray("workstationsList")));
			}
		}
		jsonData.put("USER_ID", userID);
		return jsonData;
	}
	
	/**
	 * The manager receives the response as well as the JSON, so it writes the export output itself
	 * instead of going through JsonResponse.
	 */
	public void exportEnpAuditReport(HttpServletRequest request, HttpServletResponse response) throws Exception{
		final JSONObject jsonData = getReportJsonData(request);
		EndpointReportViewManager.getInstance().exportView(request, response, jsonData);
	}
}
