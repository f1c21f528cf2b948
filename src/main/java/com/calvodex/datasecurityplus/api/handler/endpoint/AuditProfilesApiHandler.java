/*
 * Serves servlet requests for endpoint audit profiles: listing them through an EmberTable, loading
 * one profile's configuration, saving it and running bulk operations. Each method reads its input
 * from the DATA_OBJECT JSON parameter and replies with a JSON string through JsonResponse.
 * Configuration reads and writes go to EndpointAuditConfigurationHandler. A save is followed by a
 * technician audit log entry, and bulk operations forward the returned endpoint IDs to
 * EndpointManager. The class is a lazily built double-checked singleton.
 */
package com.calvodex.datasecurityplus.api.handler.endpoint;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.EndpointAuditConfigurationHandler;
import com.managenegine.datasecurityplus.endpoint.constants.ConfigurationType;
import com.managenegine.datasecurityplus.endpoint.modules.endpoint.EndpointManager;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointActionType;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointInternalAuditingUtil;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointTechnicianAction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class AuditProfilesApiHandler {
	
	private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue()); // No I18N
	/**
	 * Volatile, as the double-checked locking in getInstance requires for safe publication.
	 */
	private static volatile AuditProfilesApiHandler instance=null;

	public static AuditProfilesApiHandler getInstance() {	
		if (instance == null) {
			synchronized (AuditProfilesApiHandler.class) {
				if (instance == null) {
					instance = new AuditProfilesApiHandler();
				}
			}
		}
		return instance;
	}
	
	private AuditProfilesApiHandler() {		
	}
	
	/**
	 * AUDIT PROFILE
	 * function is used to get a list of configured audit profiles for endpoint
	 */
	public void getProfilesList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Table data comes from a stored table definition combined with the request JSON. Any
		// failure is logged, and an empty JSON object is sent instead.
		EmberTable auditProfilesTable;
		HashMap<Object, Object> responseMap = new HashMap<>();
		JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT")); // No I18N
		
		try {
			auditProfilesTable = new EmberTable(DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:DEP:2"), requestJSON); // No I18N
			responseMap = auditProfilesTable.getEmberTableDataFormat();
			responseMap.put("profileTypesList", auditProfilesTable.getClientInput().get("profileTypesList")); // No I18N
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "get configured profiles exception: ", ex); // No I18N
		}
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());
	}
	
	/**
	 * AUDIT PROFILE
	 * function is used to get audit profile configuration
	 */
	public void getAuditConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The resource bundle resolved from this request is passed to the configuration handler
		// together with the profile ID.
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		JSONObject requestJSON =  new JSONObject(request.getParameter("DATA_OBJECT")); // No I18N
		HashMap<String, Object> responseMap = new HashMap<>();
		try {
			// Without isNew, or with isNew false and no PROFILE_ID, the response stays an empty
			// object. A new profile is requested with ID 0. PROFILE_ID goes through toString
			// before parsing, so both 12 and "12" give 12.
			if (requestJSON.has("isNew")) { // NO I18N
				if (requestJSON.getBoolean("isNew")) {
					responseMap = EndpointAuditConfigurationHandler.getInstance().getAuditConfiguration(0l, rb);
				} else {
					if(requestJSON.has("PROFILE_ID")) {
						long profileId = Long.parseLong(requestJSON.get("PROFILE_ID").toString()); // No I18N
						responseMap = EndpointAuditConfigurationHandler.getInstance().getAuditConfiguration(profileId, rb);
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "getAuditConfiguration exception: ", ex); // No I18N
		}
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());
	}
	
	/**
	 * AUDIT PROFILE
	 * function is used to save/update audit profile configuration.
	 */
	public void saveAuditConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Nothing here is caught. A missing isNew, or a missing profile_Id on an update, makes a
		// JSON getter throw before the save. ProfileName and ProfileTypeName are read only after
		// the save, so if either is missing the exception comes after the change is stored.
		HashMap<String, Object> responseMap = new HashMap<>();
		JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
		boolean isNew = requestJSON.getBoolean("isNew"); // No I18N
		if(isNew) {
			responseMap.put("Success", EndpointAuditConfigurationHandler.getInstance().saveAuditConfiguration(null, requestJSON)); // No I18N
		} else {
			responseMap.put("Success", EndpointAuditConfigurationHandler.getInstance().saveAuditConfiguration(requestJSON.getLong("profile_Id"), requestJSON)); // No I18N
		}
		
		// The save handler's result, stored under Success, is unboxed as the audit entry's success
		// flag.
		boolean isSuccess = (Boolean) responseMap.get("Success");
		String profileName = requestJSON.getString("ProfileName");
		String profileTypeName = requestJSON.getString("ProfileTypeName");
		EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.AUDIT, isNew ? EndpointTechnicianAction.CREATE : EndpointTechnicianAction.UPDATE, isSuccess, false, request, new String[] {profileName, profileTypeName});
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());
	}
	
	/**
	 * AUDIT PROFILE
	 * function is used to perform an operation on the profiles in the given request.
	 */
	public void operateOnProfiles(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HashMap<String, Object> responseMap = new HashMap<>();
		JSONObject requestJSON =  new JSONObject(request.getParameter("DATA_OBJECT")); // No I18N
		
		try {
			// The HttpServletRequest object itself is put into the JSON for the configuration
			// handler.
			requestJSON.put("HTTP_REQUEST", request);
			HashMap<String, Object> returnMap=EndpointAuditConfigurationHandler.getInstance().OperateOnProfiles(requestJSON); 
			// The handler's lowercase status key is republished to the client as STATUS.
			responseMap.put("STATUS", returnMap.get("status"));
			if(returnMap.containsKey("endpointIDList")) {
				// IDs returned under endpointIDList are passed to EndpointManager with the DEVICES
				// configuration type.
				HashSet<Long> profileIdList  = (HashSet<Long>) returnMap.get("endpointIDList");
				EndpointManager.getInstance().updateConfigurationInEndpoint(profileIdList,ConfigurationType.DEVICES);
			}
			
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "operateOnProfiles exception: ", ex); // No I18N
		}
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());
	}
}
