/*
 * Serves the file copy profile screens: listing profiles in a paged table, running bulk operations
 * on them, and loading and saving a single profile's configuration. Each method reads DATA_OBJECT
 * as JSON, calls FileCopyProtectionHandler or an EmberTable, and always converts a HashMap reply
 * to JSON for JsonResponse. Failures inside the try blocks are logged and an empty or partial map
 * is still sent, so clients get a reply even on error. Saves also write a technician audit entry,
 * and bulk operations push the devices configuration to the affected endpoints.
 */
package com.calvodex.datasecurityplus.api.handler.endpoint;

import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.dsp.framework.zcp.impl.utils.I18NUtils;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.FileCopyProtectionHandler;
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

public class FileCopyProfilesApiHandler {

    private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    /**
     * Volatile makes the double-checked locking in getInstance publish a fully built instance
     * across threads.
     */
    private static volatile FileCopyProfilesApiHandler instance = null;

    public static FileCopyProfilesApiHandler getInstance() {

        if (instance == null) {
            synchronized (FileCopyProfilesApiHandler.class) {
                if (instance == null) {
                    instance = new FileCopyProfilesApiHandler();
                }
            }
        }
        return instance;

    }

    private FileCopyProfilesApiHandler() {
    }

    /**
     * This method is used to send the file copy policies list.
     *
     * @param request HttpServletRequest object from request
     * @param response HttpServletResponse object for sending response
     * @throws Exception if any error occurs
     */
    public void getFileCopyProfilesList(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        final JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));

        // Starts empty so that if the table lookup fails, the client still gets a valid, empty
        // JSON object.
        HashMap<Object, Object> responseMap = new HashMap<>();
        try {
            // The table definition is found by a fixed key through getUVHValues; the request JSON
            // carries the table's paging, sorting or filter state into the EmberTable.
            EmberTable fileCopyPoliciesTable = new EmberTable(DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:DEP:27"),
                    requestJSON);
            responseMap = fileCopyPoliciesTable.getEmberTableDataFormat();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "get configured incidents exception: ", ex);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());

    }

    /**
     * This method is used to perform an operation on the selected file copy
     * policies.
     *
     * @param request HttpServletRequest object from request
     * @param response HttpServletResponse object for sending response
     * @throws Exception if any error occurs
     */
    public void operateOnFileCopyProfiles(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // The reply holds only STATUS; when the handler throws, the map stays empty and the client
        // gets no STATUS key at all.
        final HashMap<String, Object> responseMap = new HashMap<>();
        try {
            final JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
            // The servlet request is handed down inside the JSON so the handler can reach request
            // details during the operation.
            requestJSON.put("HTTP_REQUEST", request);
            final HashMap<String, Object> returnMap = FileCopyProtectionHandler.getInstance().operateOnFileCopyProfiles(requestJSON);
            responseMap.put("STATUS", returnMap.get("status"));
            // Endpoints touched by the operation are told to refresh their DEVICES configuration;
            // if the handler returns no such set, no endpoint is updated.
            if (returnMap.containsKey("endpointIDList")) {
                final HashSet<Long> endpointIdList = (HashSet) returnMap.get("endpointIDList");
                EndpointManager.getInstance().updateConfigurationInEndpoint(endpointIdList, ConfigurationType.DEVICES);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception ", ex);
        }

        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());

    }

    /**
     * This method is used to send the configuration details of a particular
     * file copy policy.
     *
     * @param request HttpServletRequest object from request
     * @param response HttpServletResponse object for sending response
     * @throws Exception if any error occurs
     */
    public void getFileCopyProfileConfiguration(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        HashMap<String, Object> responseMap = new HashMap<>();
        final JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        // Without isNew the reply is an empty object; isNew true loads defaults by passing a null
        // id, otherwise fileCopyProfile_Id must be present and numeric.
        if (requestJSON.has("isNew")) {
            if (requestJSON.getBoolean("isNew")) {
                responseMap = FileCopyProtectionHandler.getInstance().getFileCopyProfileConfiguration(null);
            } else {
                responseMap = FileCopyProtectionHandler.getInstance().getFileCopyProfileConfiguration(requestJSON.getLong("fileCopyProfile_Id"));
            }
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());
    }

    /**
     * This method is used to save file copy policy.
     *
     * @param request HttpServletRequest object from request
     * @param response HttpServletResponse object for sending response
     * @throws Exception if any error occurs
     */
    public void saveFileCopyProfileConfiguration(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        HashMap<String, Object> responseMap = new HashMap<>();
        final JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        try {
            // A missing fileCopyProfile_Id stays null, and the save handler is given a null id, as
            // for a new profile.
            Long fileCopyPolicyId = null;
            if (requestJSON.has("fileCopyProfile_Id")) {
                fileCopyPolicyId = requestJSON.getLong("fileCopyProfile_Id");
            }
            responseMap = FileCopyProtectionHandler.getInstance().saveFileCopyPolicyConfiguration(fileCopyPolicyId,
                    requestJSON);
            // The audit entry is written only when the save result carries a status; its isNew,
            // ProfileName and status values decide whether a create or update, success or failure
            // is logged.
            if (responseMap.containsKey("status")) {
                // If isNew or ProfileName is missing, the exception is caught below after the save
                // has already run, so the save result is still sent but no audit entry is written.
                final boolean isNew = requestJSON.getBoolean("isNew");
                final boolean isSuccess = (Boolean) responseMap.get("status");
                final String profileName = requestJSON.getString("ProfileName");
                final String profileTypeName = I18NUtils.getInstance().getString("dsp.endpoint.prevention_policy.clipboard_control");
                EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.FILE_COPY,
                        isNew ? EndpointTechnicianAction.CREATE : EndpointTechnicianAction.UPDATE, isSuccess, false, request, new String[]{profileName, profileTypeName});
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "savePolicyConfiguration exception", ex);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());
    }

}
