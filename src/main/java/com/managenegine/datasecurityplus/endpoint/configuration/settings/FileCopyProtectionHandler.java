/*
 * Manages file copy profiles in DspEndpointFileCopyProfiles through the profile helpers in
 * EndPointCommonUtil. A save does not push configuration itself. It returns the endpoints that use
 * the profile so the caller can update them. Bulk operations are recorded in the technician log.
 */
package com.managenegine.datasecurityplus.endpoint.configuration.settings;

import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointActionType;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointInternalAuditingUtil;
import com.managenegine.datasecurityplus.endpoint.utils.EndPointCommonUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * File copy (clipboard) control profiles of the endpoints (DspEndpointFileCopyProfiles). The
 * request's ProfileName and description are columns; its configuration object is the profile's
 * settings.
 */
public class FileCopyProtectionHandler {

    private static final Logger LOGGER = Logger.getLogger(FileCopyProtectionHandler.class.getName());
    static final String TABLE = "DspEndpointFileCopyProfiles";
    private static volatile FileCopyProtectionHandler instance;

    public static FileCopyProtectionHandler getInstance() {
        if (instance == null) {
            synchronized (FileCopyProtectionHandler.class) {
                if (instance == null) {
                    instance = new FileCopyProtectionHandler();
                }
            }
        }
        return instance;
    }

    public HashMap<String, Object> getFileCopyProfileConfiguration(Long profileId) throws Exception {
        return EndPointCommonUtil.getProfile(TABLE, profileId);
    }

    /** The result holds status and fileCopyProfile_Id, or only DUPLICATE when the name is taken. */
    public HashMap<String, Object> saveFileCopyPolicyConfiguration(Long profileId, JSONObject request) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        try {
            // The name key is ProfileName, with a capital P. A null result from saveProfile means
            // the name is taken.
            Long saved = EndPointCommonUtil.saveProfile(TABLE, profileId, request.getString("ProfileName"), request.optString("description", null),
                    null, request.optJSONObject("configuration"));
            if (saved == null) {
                result.put("DUPLICATE", true);
                return result;
            }
            result.put("fileCopyProfile_Id", saved);
            HashSet<Long> one = new HashSet<Long>();
            one.add(saved);
            // Lists the endpoints whose policy includes this profile as FILE_COPY. For a profile
            // that no policy uses, the set is empty.
            result.put("endpointIDList", EndPointCommonUtil.getEndpointsForProfiles("FILE_COPY", one));
            result.put("status", true);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ENDPOINT :: file copy profile not saved", ex);
            result.put("status", false);
        }
        return result;
    }

    public HashMap<String, Object> operateOnFileCopyProfiles(JSONObject request) {
        HashMap<String, Object> result = EndPointCommonUtil.operateOnProfiles(TABLE, "FILE_COPY", request);
        // Logged whether the operation succeeded or not. The entry gets the success flag, the
        // servlet request stored under HTTP_REQUEST (null when absent), and the selected ids
        // joined by commas, such as "4,9".
        EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.FILE_COPY, EndpointInternalAuditingUtil.getActionForOperation(request.optString("operation")),
                "true".equals(result.get("status")), false, (HttpServletRequest) request.opt("HTTP_REQUEST"), request.getJSONArray("selectionList").join(","));
        return result;
    }
}
