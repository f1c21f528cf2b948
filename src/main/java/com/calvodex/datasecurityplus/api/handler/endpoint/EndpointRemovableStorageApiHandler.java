/*
 * Serves the removable-storage control screens: loading and saving storage profiles, listing
 * profiles and blacklisted devices, running operations on either, and adding blacklisted devices.
 * Listings use two EmberTable ids resolved once when the class is initialized. Profile and device
 * work is handed to EndpointRSProfileManager. The StorageControllerTab value in the payload gates
 * the listings and selects which operation runs. Saves and device additions write a technician
 * audit entry unless the manager reports DUPLICATE.
 */
package com.calvodex.datasecurityplus.api.handler.endpoint;

import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.EndpointRSProfileManager;
import com.managenegine.datasecurityplus.endpoint.constants.EndpointConstants;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointActionType;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointInternalAuditingUtil;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointTechnicianAction;
import com.managenegine.datasecurityplus.endpoint.utils.EndPointCommonUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class EndpointRemovableStorageApiHandler {

    private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    private static volatile EndpointRemovableStorageApiHandler instance = null;

    /**
     * Both table ids are resolved once during class initialization, before any getInstance call,
     * and are shared by all requests.
     */
    private static Long removableStorageProfileTableId = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:DEP_30");
    private static Long removableStorageDeviceTableId = DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:DEP_31");
    public static EndpointRemovableStorageApiHandler getInstance()
    {
        if (instance == null) {
            synchronized (EndpointRemovableStorageApiHandler.class) {
                 if (instance == null) {
                    instance = new EndpointRemovableStorageApiHandler();
                }
            }
        }
        return instance;
    }
    private EndpointRemovableStorageApiHandler(){ }

    public void getRemovableStorageConfiguration(HttpServletRequest request,
                HttpServletResponse response) throws Exception{
        JSONObject responseJSON = new JSONObject();
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        // isNew is required. When it is true, null is passed instead of a profile id; otherwise
        // profileId must be present. There is no try here, so any failure propagates with no
        // response.
        if(requestJSON.getBoolean("isNew")){
            responseJSON = EndpointRSProfileManager.getInstance().getRemovableStorageConfiguration(null);
        } else {
            responseJSON = EndpointRSProfileManager.getInstance().getRemovableStorageConfiguration(requestJSON.getLong("profileId")); 
        }
        JsonResponse.getInstance().sendResponse(response, responseJSON.toString());
    }

    public void getRemovableStorageList(HttpServletRequest request, 
            HttpServletResponse response) throws Exception{
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));

        try {
            // Only the key's presence is checked. Without it the method writes nothing to the
            // response.
            if(requestJSON.has("StorageControllerTab")){
                EmberTable emberTable = null;
                emberTable = new EmberTable(removableStorageProfileTableId,requestJSON);

                JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(emberTable.getEmberTableDataFormat()).toString());
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "get removable storage profile table exception: ", ex);
        }
    }

    public void getBlackListedDevicesList(HttpServletRequest request, 
            HttpServletResponse response) throws Exception{
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));

        try {
            // Same gate as the profile list, but it reads the blacklisted-device table.
            if(requestJSON.has("StorageControllerTab")){
                EmberTable emberTable = null;
                emberTable = new EmberTable(removableStorageDeviceTableId,requestJSON);

                JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(emberTable.getEmberTableDataFormat()).toString());
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "get removable storage profile table exception: ", ex);
        }
    }
    
    public void saveRemovableStorageConfiguration(HttpServletRequest request, HttpServletResponse response) throws Exception{
        JSONObject responseJSON = new JSONObject();
        try {
            JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
            // Read before saving, so a payload without isNew throws before the manager is called
            // and no audit entry is written.
            boolean isNew = requestJSON.getBoolean("isNew");
            responseJSON = EndpointRSProfileManager.getInstance().saveRemovableStorageConfiguration(requestJSON);
            String status = responseJSON.getString("status");
            // DUPLICATE skips auditing. Any other status is audited, and it counts as success only
            // if it equals "true", ignoring case. For example, isNew false with status "FALSE"
            // logs an UPDATE marked failed.
            if (!status.equalsIgnoreCase("DUPLICATE")) {
                boolean isSuccess = status.equalsIgnoreCase("true");
                // The profile name is trimmed with trimAdvanced before it goes into the audit
                // entry.
                String profileName = EndPointCommonUtil.trimAdvanced(requestJSON.getString("profileName"));
                EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.EDC_CONFIG, isNew ? EndpointTechnicianAction.CREATE : EndpointTechnicianAction.UPDATE, isSuccess, false, request, profileName);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception operateOnIncidents", ex);
        }

        // If an exception occurred after the save, the reply still holds the manager's result; if
        // it occurred before, the reply is an empty object.
        JsonResponse.getInstance().sendResponse(response, responseJSON.toString());

    }

    public void operateOnRemovableStorageProfiles(HttpServletRequest request, HttpServletResponse response) throws Exception{
        HashMap<Object, Object> responseJSON = new HashMap<>();
        try {
            JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
            // The servlet request object is embedded so the manager can use request details while
            // operating.
            requestJSON.put("HTTP_REQUEST", request);
            // StorageControllerTab is read as a number. The config tab value runs profile
            // operations and the device tab value runs device operations. Any other value leaves
            // STATUS unset, and a missing or non-numeric value throws, is logged and yields an
            // empty reply.
            if(requestJSON.getLong("StorageControllerTab") == EndpointConstants.EDC_TAB_CONFIG){
                responseJSON.put("STATUS",EndpointRSProfileManager.getInstance().operateOnRemovableStorageProfiles(requestJSON));
            }
            if(requestJSON.getLong("StorageControllerTab") == EndpointConstants.EDC_TAB_DEVICE){
                responseJSON.put("STATUS",EndpointRSProfileManager.getInstance().operateOnRemovableStorageDevices(requestJSON));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception operateOnIncidents", ex);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().mapToJSONString(responseJSON));
    }

    public void addBlackListedDevices(HttpServletRequest request, HttpServletResponse response) throws Exception{
        HashMap<Object, Object> responseJSON = new HashMap<>();
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        // No try here, so a missing deviceName or a manager failure propagates with no response.
        String deviceName = requestJSON.getString("deviceName");
        String status = EndpointRSProfileManager.getInstance().addBlackListedDevices(deviceName);
        // Follows the same audit rule as profile saves, always recorded as a CREATE on the device
        // list, with the device name as its subject.
        if (!status.equalsIgnoreCase("DUPLICATE")) {
            boolean isSuccess = status.equalsIgnoreCase("true");
            EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.EDC_DEVICE,EndpointTechnicianAction.CREATE , isSuccess, false, request, deviceName);
        }
        // The manager's raw status is returned in every case, including DUPLICATE.
        responseJSON.put("STATUS",status);
        JsonResponse.getInstance().sendResponse(response,APIUtil.getInstance().mapToJSONString(responseJSON));
    }
}
