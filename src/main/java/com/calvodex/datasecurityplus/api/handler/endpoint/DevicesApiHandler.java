/*
 * Serves three endpoint-device API calls. Each one reads a JSON payload from the DATA_OBJECT
 * request parameter and answers with a JSON object built from a map. Listing configured endpoints
 * goes through an EmberTable whose definition is looked up by a fixed UVH key. Device operations
 * and configuration saves are handed to EndpointDevicesHandler, with the servlet request placed
 * inside the payload. Failures after parsing are logged and answered with an empty map, but a
 * malformed DATA_OBJECT throws before any response is written.
 */
package com.calvodex.datasecurityplus.api.handler.endpoint;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.constants.LoggerConstants;
import com.calvodex.dsp.framework.objects.embertable.EmberTable;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.api.APIUtil;
import com.calvodex.fap.api.JsonResponse;
import com.managenegine.datasecurityplus.endpoint.configuration.settings.EndpointDevicesHandler;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class DevicesApiHandler {

    private static Logger logger = Logger.getLogger(LoggerConstants.ENDPOINT_LOGGER.getValue());

    /**
     * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
     * constructed handler.
     */
    private static volatile DevicesApiHandler instance = null;

    public static DevicesApiHandler getInstance()
    {
        // The outer check skips the lock once the instance exists, and the inner check stops two
        // threads that both saw null from each building one.
        if (instance == null) {
            synchronized (DevicesApiHandler.class) {
                 if (instance == null) {
                    instance = new DevicesApiHandler();
                }
            }
        }
        return instance;
    }
    private DevicesApiHandler(){ }

    public void getConfiguredEndpoints(HttpServletRequest request,
        HttpServletResponse response) throws Exception {

        // Starts empty so that a failed table build still produces an empty JSON object reply
        // instead of no reply.
        HashMap<Object, Object> responseMap = new HashMap<>();
        // Parsed outside the try, so a missing or malformed DATA_OBJECT propagates to the caller
        // and no response is sent.
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        try {
            // The table definition is resolved on every call from the UVH key, and the whole
            // request JSON is passed on for paging and filtering.
            EmberTable endpointsTable = new EmberTable(
                    DBObjectUtil.getUVHValues("DspEmberTableDetails", "DspEmberTableDetails:EmberTableID:DEP:1"),
                    requestJSON);
            responseMap = endpointsTable.getEmberTableDataFormat();

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "get configured endpoints exception: ", ex);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());

    }

    public void operateOnDevices(HttpServletRequest request,
            HttpServletResponse response) throws Exception{

        HashMap<String, Object> responseMap = new HashMap<>();
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        try {
            // The servlet request object is put into the payload so the delegate can read request
            // details, such as the session, from the JSON alone.
            requestJSON.put("HTTP_REQUEST", request);
            responseMap = EndpointDevicesHandler.getInstance().operateOnDevices(requestJSON);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "operateOnProfiles exception: ", ex);
        }
        // Sent whether or not the delegate succeeded; on failure the reply is the empty map.
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());

    }

    public void saveEndpointConfiguration(HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        HashMap<String, Object> responseMap = new HashMap<>();
        JSONObject requestJSON = new JSONObject(request.getParameter("DATA_OBJECT"));
        ResourceBundleMgr.getInstance().getBundle(request);
        try {
            requestJSON.put("HTTP_REQUEST", request);
            responseMap = EndpointDevicesHandler.getInstance().saveEndpointConfiguration(requestJSON);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "saveEndpointConfiguration exception: ", ex);
        }
        JsonResponse.getInstance().sendResponse(response, APIUtil.getInstance().HashMapToJSONObject(responseMap).toString());
        
    }

}
