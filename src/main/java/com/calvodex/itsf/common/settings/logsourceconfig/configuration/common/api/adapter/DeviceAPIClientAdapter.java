/*
 * Adapts device and log-format configuration calls for callers that build a ResponseBuilder. The
 * add methods send the request to DeviceAPI, copy its FORCE_RELOAD_TABLE flag into the response,
 * and then let the category's config handler finalize the response. The update methods skip
 * DeviceAPI and go straight to a handler's updateSingleSource. Overloads without an access
 * resource build one from a user ID or from the default admin user.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter;

import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.itsf.common.delegation.info.UserAccessResource;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.DeviceAPI;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.DeviceCategory;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.constants.LogFormats;

import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceAPIClientAdapter {

    private static final Logger LOGGER = Logger.getLogger(DeviceAPIClientAdapter.class.getName());
    
    /**
     * Returns true only when DeviceAPI reports success and the handler's finalizeResponse also
     * returns true. The non-short-circuit & makes finalizeResponse run even when success is false,
     * so failed requests are still finalized. A missing "success" key makes getBoolean throw
     * JSONException.
     */
    public static boolean addNewDevices(JSONObject request,ResponseBuilder response,DeviceCategory category,UserAccessResource accessResource) throws BaseStatusCode, JSONException {        
        JSONObject deviceApiResponse = DeviceAPI.configure(request, category,accessResource);
        // A missing FORCE_RELOAD_TABLE key counts as false, so the response always carries the
        // flag.
        response.addKeyPair("FORCE_RELOAD_TABLE", deviceApiResponse.optBoolean("FORCE_RELOAD_TABLE", Boolean.FALSE));
        return (deviceApiResponse.getBoolean("success") & finalizeResponse(response,deviceApiResponse,category));
    }
    
    /**
     * Follows the same flow as addNewDevices, except that DeviceAPI.configure also receives the
     * format string.
     */
    public static boolean addNewFormat(JSONObject request,ResponseBuilder response,DeviceCategory category,UserAccessResource accessResource,String format) throws BaseStatusCode, JSONException {        
        JSONObject deviceApiResponse = DeviceAPI.configure(request, category,accessResource,format);
        response.addKeyPair("FORCE_RELOAD_TABLE", deviceApiResponse.optBoolean("FORCE_RELOAD_TABLE", Boolean.FALSE));
        return (deviceApiResponse.getBoolean("success") & finalizeResponse(response,deviceApiResponse,category));
    }
    
    public static boolean addNewDevices(JSONObject deviceINfo, ResponseBuilder response, DeviceCategory category, Long userID) throws BaseStatusCode, JSONException {
        return addNewDevices(deviceINfo, response, category, UserAccessResource.getUserAccessResource(userID));
    }

    /**
     * Falls back to the default admin user's access resource when no user is given.
     */
    public static boolean addNewDevices(JSONObject deviceINfo, ResponseBuilder response, DeviceCategory category) throws BaseStatusCode, JSONException {
        return addNewDevices(deviceINfo, response, category, UserAccessResource.getUserAccessResource(ImplProvider.getUserAccessImpl().getDefaultAdminUserID()));
    }

    public static boolean addNewFormatConfig(JSONObject request, ResponseBuilder response, DeviceCategory category, String format, Long userID) throws BaseStatusCode, JSONException {
        // Writes the format into the caller's own request object before configuring, so the caller
        // sees this change afterwards.
        request.put("LOG_FORMAT", format);
        JSONObject deviceApiResponse = DeviceAPI.addformatConfigure(request, category, UserAccessResource.getUserAccessResource(userID), format);
        response.addKeyPair("FORCE_RELOAD_TABLE", deviceApiResponse.optBoolean("FORCE_RELOAD_TABLE", Boolean.FALSE));
        return (deviceApiResponse.getBoolean("success") & finalizeResponse(response, deviceApiResponse, category));
    }

    public static boolean updateFormatConfig(JSONObject deviceINfo, ResponseBuilder response, DeviceCategory category, String format) throws BaseStatusCode, JSONException {
    	// Picks the handler from the format rather than the category, and unlike the add methods
    	// sets no FORCE_RELOAD_TABLE flag.
    	return DeviceAPI.getFormatConfigHandler(LogFormats.getFormat(format)).updateSingleSource(deviceINfo, response, category);
    }

    public static boolean updateDevice(JSONObject deviceINfo, ResponseBuilder response, DeviceCategory category) throws BaseStatusCode, JSONException {
        return category.getDeviceConfigHandler().updateSingleSource(deviceINfo, response, category);
    }
    
    private static boolean finalizeResponse(ResponseBuilder response,JSONObject json, DeviceCategory category) throws BaseStatusCode {
        return category.getDeviceConfigHandler().finalizeResponse(response,json);
    }
}
