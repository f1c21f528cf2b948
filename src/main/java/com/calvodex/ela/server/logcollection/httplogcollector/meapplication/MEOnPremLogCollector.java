/*
 * Registers and unregisters an ME application as a log source, and holds the shared pre- and
 * post-steps for subclasses. Integration runs preIntegrate to resolve the device and format, then
 * adds the application, falling back to an update when the device already exists, and passes the
 * status code to postIntegrate. Disintegration runs preDisIntegrate to look up the application by
 * key, updates or deletes it, and passes the code to postDisIntegrate. The request JSONObject is
 * the shared state: each pre-step adds keys that later steps read, and results reach the caller as
 * a thrown BaseStatusCode, including status 0 on success.
 */
package com.calvodex.ela.server.logcollection.httplogcollector.meapplication;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ela.server.application.meapplication.handler.MEApplicationHandler;
import com.calvodex.ela.server.application.others.ApplicationMgmtUtils;
import com.calvodex.ela.server.common.config.technician.TechnicianUtil;
import com.calvodex.ela.server.common.integration.MeApplicationIntegHandler;
import com.calvodex.ela.server.logcollection.httplogcollector.OnPremLogCollectorUtil;
import com.calvodex.itsf.common.logcollection.httplogcollector.meapplication.MELogCollector;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.base.config.LogSourceConfigUtil;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.device.util.DeviceUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses such as UEMMEOnPremLogCollector supply process; integration and disintegration are
 * implemented here.
 */
public abstract class MEOnPremLogCollector implements MELogCollector {

    private static final Logger LOGGER = Logger.getLogger(MEOnPremLogCollector.class.getName());

    @Override
    public void integrate(JSONObject request, JSONObject response) throws BaseStatusCode {

        // Must run first: it sets deviceName, formatId, formatName and, when the device is known,
        // hostId, all of which are read below.
        preIntegrate(request, response);

        JSONObject remoteDevice = new JSONObject();
        remoteDevice.put("DEVICE_NAME", request.getString("deviceName"));
        // hostId is present only when preIntegrate found an existing device, so a new device is
        // added by name alone.
        if (request.has("hostId")) {
            remoteDevice.put("DEVICE_ID", request.get("hostId"));
        }

        JSONObject commonParams = new JSONObject();
        commonParams.put("FORMAT_ID", request.getLong("formatId"));
        commonParams.put("FORMAT_NAME", request.getString("formatName"));

        JSONObject accessParams = new JSONObject();
        accessParams.put("REMOTE_DEVICE", remoteDevice);

        JSONObject reqJSONObject = new JSONObject();
        reqJSONObject.put("ACCESS_PARAMS", accessParams);
        reqJSONObject.put("COMMON_PARAMS", commonParams);
        // The application is registered under the default admin user ID, with HTTP log forwarding
        // switched on.
        reqJSONObject.put("USERID", TechnicianUtil.getDefaultAdminUserID());
        reqJSONObject.put("IS_HTTP_LOG_FORWARD_ENABLED", true);

        // Stays 7431 if addApplication, or the fallback update, fails with anything other than a
        // BaseStatusCode, so postIntegrate then throws that code.
        long statusCode = 7431L;
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            statusCode = MEApplicationHandler.addApplication(reqJSONObject, null, responseBuilder, null);

            // The new device's ID is copied into the request because postIntegrate needs hostId to
            // find the application; for example a response DEVICE_ID of [42] sets hostId to 42.
            if(responseBuilder.getResponseJson().has("DEVICE_ID")) {
                request.put("hostId", responseBuilder.getResponseJson().getJSONArray("DEVICE_ID").getLong(0));
            }
        } catch (BaseStatusCode bsc) {
            // A duplicate device is not treated as a failure: the existing application for this
            // device and format is found and updated instead of added.
            if(bsc.getDisplayText().equals("itsf.statuscode.displaytext.duplicatedevice")){
                LOGGER.log(Level.FINE, "Duplicate device exception occurred during MEApplication integration", bsc);
                long applicationId = ApplicationMgmtUtils.getAppid(new JSONObject()
                        .put("DEVICE_ID", remoteDevice.get("DEVICE_ID"))
                        .put("FORMAT_ID", commonParams.get("FORMAT_ID")));
                try {
                    // JSONObject.put returns the same object, so the update reuses the add request
                    // with FORMAT_CONFIG_ID set to a one-element array holding the found
                    // application ID.
                    statusCode = MEApplicationHandler.updateMEApplication(reqJSONObject.put("FORMAT_CONFIG_ID", new JSONArray().put(applicationId)), null, responseBuilder, null);
                } catch (BaseStatusCode baseStatusCode) {
                    statusCode = baseStatusCode.getOrgStatusCode();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception occurred during MEApplication integration", e);
                }
            } else {
                // Any other BaseStatusCode is not rethrown here; its original code is handed to
                // postIntegrate, which throws it.
                statusCode = bsc.getOrgStatusCode();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred during MEApplication integration", e);
        }

        postIntegrate(request, response, statusCode);
    }

    @Override
    public void disintegrate(JSONObject request, JSONObject response) throws BaseStatusCode { 
        preDisIntegrate(request, response);
        JSONObject reqJSONObject = new JSONObject();
        JSONArray apiIdArray = new JSONArray();
        apiIdArray.put(request.getLong("formatConfigId"));
        reqJSONObject.put("FORMAT_CONFIG_ID", apiIdArray);
        long errorCode = 7433L;

        try {
            // When data enrichment is available for this application it is kept but updated with
            // HTTP forwarding disabled; otherwise it is deleted outright.
            if(OnPremLogCollectorUtil.isDataEnrichmentAvailable(request.getLong("formatConfigId"))) {
                reqJSONObject.put("COMMON_PARAMS", new JSONObject().put("FORMAT_NAME", request.getString("formatName")));
                reqJSONObject.put("IS_HTTP_LOG_FORWARD_ENABLED", false);
                errorCode = MEApplicationHandler.updateMEApplication(reqJSONObject, null, null, null);
            } else {
                errorCode = MEApplicationHandler.deleteMEApplication(reqJSONObject);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred during MEApplication disintegration", e);
        }
        // errorCode stays 7433 if the update or delete threw, and postDisIntegrate turns it into a
        // thrown status.
        postDisIntegrate(request, response, errorCode);
    }

    public void preIntegrate(JSONObject request, JSONObject response) throws BaseStatusCode {
        // The product name picks the application type, which becomes the format name and, through
        // LogFormats, the format ID.
        String application = request.getString("productName");
        try {
            String formatName = MeApplicationIntegHandler.getAppType(application);
            String deviceName = request.getString("deviceName");
            String resolvedDeviceName = LogSourceConfigUtil.resolveNodeInfo(new JSONObject().put("NAME", deviceName)).getName();
            long hostId = DeviceUtil.getDeviceId(resolvedDeviceName);
            request.put("deviceName", resolvedDeviceName);
            request.put("formatId", LogFormats.getFormat(formatName).getFormatID());
            request.put("formatName", formatName);
            // A device ID of -1 is not stored, leaving hostId unset so integrate sends no
            // DEVICE_ID for the device.
            if (hostId != -1) {
                request.put("hostId", hostId);
            }
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "DataAccessException during while pre-integration", e);
            // Failures are mapped to status 7431, while a BaseStatusCode raised by the calls above
            // passes through unchanged.
            throw BaseStatusCode.getBaseStatusCode(7431);
        } catch (BaseStatusCode bsc) {
            throw bsc;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred during pre-integration", e);
            throw BaseStatusCode.getBaseStatusCode(7431);
        }
    }

    /**
     * A nonzero code is thrown as is; on success the application ID is looked up from hostId and
     * formatId, its key is put in the response, the request is cached under that key for later log
     * posts, and status 0 is thrown to end the call.
     */
    public void postIntegrate(JSONObject request, JSONObject response, Long errorCode) throws BaseStatusCode {
        if (errorCode != 0L) {
            throw BaseStatusCode.getBaseStatusCode(errorCode);
        } else {
            try {
                Long hostId = request.getLong("hostId");
                Long applicationId = ApplicationMgmtUtils.getAppid(new JSONObject()
                        .put("DEVICE_ID", hostId)
                        .put("FORMAT_ID", request.getLong("formatId")));
                String applicationKey = OnPremLogCollectorUtil.getApplicationKey(applicationId);
                response.put("applicationKey", applicationKey);
                response.put("message", "Integration success");

                // Storing formatConfigId and hostId in the request before caching it lets lookups
                // by application key read both back.
                request.put("formatConfigId", applicationId);
                request.put("hostId", hostId);
                OnPremLogCollectorUtil.addToApplicationDetailCache(applicationKey, request);
                throw BaseStatusCode.getBaseStatusCode(0);
            } catch (DataAccessException e) {
                // A DataAccessException from the AppResourceUniqueIdentifier table with error code
                // 1001 is reported as status 2000; other database failures become 7431.
                if ("AppResourceUniqueIdentifier".equals(e.getTableName()) && e.getErrorCode() == 1001) {
                    throw BaseStatusCode.getBaseStatusCode(2000);
                }

                LOGGER.log(Level.WARNING, "DataAccessException occurred during post-integration", e);
                throw BaseStatusCode.getBaseStatusCode(7431);
            } catch (JSONException e) {
                LOGGER.log(Level.WARNING, "JSONException occurred during post-integration", e);
                throw BaseStatusCode.getBaseStatusCode(7431);
            } catch (BaseStatusCode bsc) {
                throw bsc;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred during post-integration", e);
                throw BaseStatusCode.getBaseStatusCode(7431);
            }
        }
    }

    /**
     * Turns an application key into the formatConfigId and formatName that disintegrate needs; an
     * unknown key is rejected with status 7427 and the text "Invalid Application Key".
     */
    public void preDisIntegrate(JSONObject request, JSONObject response) throws BaseStatusCode {
        String applicationKey = request.getString("applicationKey");
        try {
            JSONObject appDetail = OnPremLogCollectorUtil.getApplicationDetails(applicationKey);
            if (appDetail == null) {
                LOGGER.log(Level.INFO, "Invalid parameter {0} : {1}", new Object[]{"applicationKey", applicationKey});
                throw BaseStatusCode.getBaseStatusCode(7427, "Invalid Application Key");
            }
            request.put("formatConfigId", appDetail.getLong("formatConfigId"));
            request.put("formatName", appDetail.getString("formatName"));
        } catch (DataAccessException e) {
            LOGGER.log(Level.WARNING, "DataAccessException occurred during pre-disintegration", e);
            throw BaseStatusCode.getBaseStatusCode(7433);
        } catch (JSONException e) {
            LOGGER.log(Level.WARNING, "JSONException occurred during pre-disintegration", e);
            throw BaseStatusCode.getBaseStatusCode(7433);
        } catch (BaseStatusCode bsc) {
            throw bsc;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred during pre-disintegration", e);
            throw BaseStatusCode.getBaseStatusCode(7433);
        }
    }

    /**
     * A nonzero code is thrown unchanged; on success the key is removed from the application
     * detail cache and status 0 is thrown.
     */
    public void postDisIntegrate(JSONObject request, JSONObject response, Long errorCode) throws BaseStatusCode {
        if (errorCode != 0L) {
            throw BaseStatusCode.getBaseStatusCode(errorCode);
        } else {
            try {
                OnPremLogCollectorUtil.removeFromApplicationDetailCache(request.getString("applicationKey"));
                response.put("message", "Dis-Integration success");
                throw BaseStatusCode.getBaseStatusCode(0);
            } catch (JSONException e) {
                LOGGER.log(Level.WARNING, "JSONException occurred during post-disintegration", e);
            } catch (BaseStatusCode bsc) {
                throw bsc;
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Exception occurred during post-disintegration", e);
            }
        }
    }
}
