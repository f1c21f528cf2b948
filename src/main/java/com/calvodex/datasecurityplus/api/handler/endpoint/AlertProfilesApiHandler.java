/*
 * Serves servlet requests for incident (alert) profiles. Each public method parses the JSON in the
 * DATA_OBJECT request parameter and hands the work to DspIncidentsHandler or an EmberTable. It
 * then writes the result back as a JSON string through JsonResponse. Saving a profile refreshes
 * the incident caches, and an update also goes to EndpointManager, before a technician audit entry
 * is logged. Bulk operations forward the device ID list returned by the incidents handler to
 * EndpointManager. The class is a lazily built singleton whose only fields are static, so one
 * instance serves all requests.
 */
package com.calvodex.datasecurityplus.api.handler.endpoint;

import com.calvodex.dsp.framework.component.incidents.DspIncidentsHandler;
import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.InputValidation;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.managenegine.datasecurityplus.endpoint.cache.EndpointCacheHandler;
import com.managenegine.datasecurityplus.endpoint.cache.IncidentProfileCacheHandler;
import com.managenegine.datasecurityplus.endpoint.constants.ConfigurationType;
import com.managenegine.datasecurityplus.endpoint.constants.EndpointConstants;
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

public class AlertProfilesApiHandler {
	
	private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue()); // No I18N
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile AlertProfilesApiHandler instance=null;

	/**
	 * The unsynchronized null test avoids locking once the instance exists. The second test inside
	 * the lock stops two threads that both saw null from each building an instance.
	 */
	public static AlertProfilesApiHandler getInstance() {	
		if (instance == null) {
			synchronized (AlertProfilesApiHandler.class) {
				if (instance == null) {
					instance = new AlertProfilesApiHandler();
				}
			}
		}
		return instance;
	}
	
	private AlertProfilesApiHandler() {		
	}
	
	/**
	 * A null incident ID asks the incidents handler for a new profile's defaults; otherwise
	 * incident_Id selects an existing profile. A missing isNew, or a missing incident_Id when
	 * isNew is false, makes the JSON getter throw, and nothing here catches it.
	 */
	public void getIncidentConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT")); // No I18N
		HashMap<String, Object> responseMap = null;
		// Falls back to the endpoint module when the request names none.
		Long moduleId = EndpointConstants.MODULE_ID;
		if(requestJSON.has("moduleId")) {
			moduleId = requestJSON.getLong("moduleId");
		}
		if(requestJSON.getBoolean("isNew")) { // No I18N
			responseMap = DspIncidentsHandler.getInstance().getIncidentConfiguration(null, moduleId);
		} else {
			responseMap = DspIncidentsHandler.getInstance().getIncidentConfiguration(requestJSON.getLong("incident_Id"), moduleId); // No I18N
		}
		
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());
	}

	/**
	 * INCIDENT
	 * function is used to get a list of configured incidents for endpoint
	 */
	private HashMap<Object, Object> getIncidentsListForEndpoint(JSONObject requestJSON) {
		EmberTable incidentProfilesTable;
		HashMap<Object, Object> responseMap = new HashMap<>();
		try {
			// The table is built from a stored table definition plus the client's request JSON. On
			// any failure the error is logged and the empty map is returned, so the caller still
			// sends a valid, empty JSON object.
			incidentProfilesTable = new EmberTable(DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:DEP:4"), requestJSON); // No I18N
			responseMap = incidentProfilesTable.getEmberTableDataFormat();
			// profileTypesList is read back from the table's client input and copied into the
			// response beside the table data.
			responseMap.put("profileTypesList", incidentProfilesTable.getClientInput().get("profileTypesList")); // No I18N
			

		} catch (Exception ex) {
			logger.log(Level.SEVERE, "get configured incidents exception: ", ex); // No I18N
		}
		return responseMap;
	}
	/**
	 * Dispatches on moduleId: the endpoint module uses the local EmberTable listing, and any other
	 * module goes to DspIncidentsHandler. Without moduleId, or after any caught exception, an
	 * empty JSON object is sent.
	 */
	public void getIncidentsList(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HashMap<Object, Object> responseMap = new HashMap<>();
		JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
		try{
			if(requestJSON.has("moduleId")) {
			Long moduleId= requestJSON.getLong("moduleId");
				if(moduleId.equals(EndpointConstants.MODULE_ID)) {
					responseMap = getIncidentsListForEndpoint(requestJSON);
				} else {
					IncidentProfileCacheHandler.getInstance();
					responseMap = DspIncidentsHandler.getInstance().getIncidentTableData(requestJSON);
				}
			}
			
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "get incident table exception: ", ex); // No I18N
		}
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());
	}

	/**
	 * ALERT PROFILE
	 * function is used to save/update alert profile configuration.
	 */
	public void saveIncidentConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject responseJSON = new JSONObject();
		JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));

		// moveOrDelete is compared as text, so both 1 and "1" match. In that case destinationPath
		// must pass UNC path validation. A failure sets status false and an i18n message key, and
		// that status then skips the save below.
		if(requestJSON.has("moveDelete") && requestJSON.getJSONObject("moveDelete").get("moveOrDelete").toString().equalsIgnoreCase("1") ) {
			String uncPath = requestJSON.getJSONObject("moveDelete").get("destinationPath").toString();
			if(!InputValidation.getInstance().validateUNCPath(uncPath)){
				responseJSON.put("status", false);
				responseJSON.put("message", "fap.input_selection.notification.invalidUNCPath");
			}
		}
		// Proceeds only when validation has not already set a status.
		if(!responseJSON.has("status")) {
			boolean isNew = requestJSON.getBoolean("isNew");
			if(isNew) {
				responseJSON = DspIncidentsHandler.getInstance().saveIncidentConfiguration(null, requestJSON);
				// Caches are refreshed only when the save result carries incidentId. Unlike the
				// update branch, no call to EndpointManager is made for a newly created profile.
				if(responseJSON.has("incidentId")){
					EndpointCacheHandler.updateIncidentToProfileTypeObjectMap();
					HashSet<Long> incidentIdList = new HashSet<Long>();
					incidentIdList.add(responseJSON.getLong("incidentId"));
					IncidentProfileCacheHandler.updateIncidentProfileCache(incidentIdList);
				}
			} else {
				responseJSON = DspIncidentsHandler.getInstance().saveIncidentConfiguration(requestJSON.getLong("incident_Id"), requestJSON); // No I18N
				HashSet<Long> incidentIdList = new HashSet<Long>();
				if(responseJSON.has("incidentId")){
					incidentIdList.add(responseJSON.getLong("incidentId"));
					EndpointCacheHandler.updateIncidentToProfileTypeObjectMap();
					IncidentProfileCacheHandler.updateIncidentProfileCache(incidentIdList);
					// Sends the saved incident's ID to EndpointManager with the INCIDENT
					// configuration type, after both caches have been refreshed.
					EndpointManager.getInstance().updateConfigurationInEndpoint(incidentIdList, ConfigurationType.INCIDENT);
				}
			}

			// The audit entry is written only when the save result has a status. incidentName and
			// ProfileTypeName must be present, or getString throws after the save has already
			// happened.
			if (responseJSON.has("status")) {
				boolean isSuccess = responseJSON.getBoolean("status");
				String incidentName = requestJSON.getString("incidentName");
				String profileTypeName = requestJSON.getString("ProfileTypeName");
				EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.INCIDENT, isNew ? EndpointTechnicianAction.CREATE : EndpointTechnicianAction.UPDATE, isSuccess, false, request, new String[] { incidentName, profileTypeName });
			}
		}
		JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
	}
	
	/**
	 * Call the required function to perform given action on incidents present in the given request.
	 * @throws Exception
	 */
	public void operateOnIncidents(HttpServletRequest request, HttpServletResponse response) throws Exception {
		HashMap<Object, Object> responseMap = new HashMap<>();
		
		try {
			JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
			requestJSON.put("moduleId", 4);
			requestJSON.put("HTTP_REQUEST", request);
			HashMap<String, Object> returnMap = DspIncidentsHandler.getInstance().operateOnIncidents(requestJSON);
			responseMap.put("STATUS", returnMap.get("STATUS"));
			// When the handler returns endpointIDList, those IDs are passed to EndpointManager
			// under the DEVICES configuration type.
			if(returnMap.containsKey("endpointIDList")) {
				HashSet<Long> endpointIdList  = (HashSet<Long>) returnMap.get("endpointIDList");
				EndpointManager.getInstance().updateConfigurationInEndpoint(endpointIdList, ConfigurationType.DEVICES);
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception operateOnIncidents", ex);
		}
		JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseMap));
	}
}
