/*
 * Reads, saves and operates on endpoint audit profiles by passing this table's name to the shared
 * profile helpers of EndPointCommonUtil, which do the persistence work. Reading adds the list of
 * profile types. Saving turns a null result from the helper into false. Bulk operations are
 * followed by a technician audit-log entry.
 */
package com.managenegine.datasecurityplus.endpoint.configuration.settings;

import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.managenegine.datasecurityplus.endpoint.cache.EndpointCacheHandler;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointActionType;
import com.managenegine.datasecurityplus.endpoint.modules.internalauditing.EndpointInternalAuditingUtil;
import com.managenegine.datasecurityplus.endpoint.utils.EndPointCommonUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Audit profiles of the endpoints (DspEndpointAuditProfiles): what an endpoint agent audits, of
 * one profile type. The request's ProfileName, description and ProfileTypeId are columns; its
 * configuration object is kept as the profile's settings.
 */
public class EndpointAuditConfigurationHandler {

    private static final Logger LOGGER = Logger.getLogger(EndpointAuditConfigurationHandler.class.getName());
    /**
     * Package-private, so other handlers in this package can name the same table.
     */
    static final String TABLE = "DspEndpointAuditProfiles";
    private static volatile EndpointAuditConfigurationHandler instance;

    public static EndpointAuditConfigurationHandler getInstance() {
        if (instance == null) {
            synchronized (EndpointAuditConfigurationHandler.class) {
                if (instance == null) {
                    instance = new EndpointAuditConfigurationHandler();
                }
            }
        }
        return instance;
    }

    /** The profile (none for id 0) with the endpoint profile types to choose from. */
    public HashMap<String, Object> getAuditConfiguration(long profileId, AdventNetResourceBundle rb) throws Exception {
        // Id 0 is turned into null before the helper call, so 0 stands for no chosen profile.
        HashMap<String, Object> configuration = EndPointCommonUtil.getProfile(TABLE, profileId == 0L ? null : profileId);
        configuration.put("profileTypesList", EndpointCacheHandler.getProfileTypesList());
        return configuration;
    }

    /** Adds (profileId null) or changes a profile; false also when the name is taken. */
    public Boolean saveAuditConfiguration(Long profileId, JSONObject request) {
        try {
            // A missing ProfileTypeId is passed as null. A missing ProfileName throws and ends in
            // false through the catch below.
            Long typeId = request.has("ProfileTypeId") ? request.getLong("ProfileTypeId") : null;
            Long saved = EndPointCommonUtil.saveProfile(TABLE, profileId, request.getString("ProfileName"), request.optString("description", null),
                    typeId, request.optJSONObject("configuration"));
            // The helper returns an id or null; only null is treated as failure.
            return saved != null;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "ENDPOINT :: audit profile not saved", ex);
            return false;
        }
    }

    public HashMap<String, Object> OperateOnProfiles(JSONObject request) {
        HashMap<String, Object> result = EndPointCommonUtil.operateOnProfiles(TABLE, "AUDIT", request);
        // The log records success only when the result's status equals the string "true". It lists
        // the selected ids joined by commas, e.g. [4,7] gives "4,7", or an empty string when
        // selectionList is absent.
        EndpointInternalAuditingUtil.handleEndpointTechnicianLog(EndpointActionType.AUDIT, EndpointInternalAuditingUtil.getActionForOperation(request.optString("operation")),
                "true".equals(result.get("status")), false, (HttpServletRequest) request.opt("HTTP_REQUEST"), request.optJSONArray("selectionList") == null ? "" : request.getJSONArray("selectionList").join(","));
        return result;
    }
}
