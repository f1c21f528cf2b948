/*
 * Answers device and device-group lookups for reports. The JSON in the "request" parameter names
 * an OPERATION, the optional REPORT_ID and GROUP_ID values are parsed to Long, and
 * ReportsDeviceHandler supplies the result. Each exception type maps to a status code, and one
 * JSON response is always written in the request locale.
 */
package com.calvodex.ela.webclient.ember.servlet.adsreports;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.adsreports.devices.ReportsDeviceHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportsDevicesServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(ReportsDevicesServlet.class.getName());

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Create the ClientRequestHandler for this request
        ClientRequestHandler reqResHandler = new ClientRequestHandler(req, resp);
        // Create a ResponseBuilder instance
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // Set Response Type as APPLICATION/JSON type
        reqResHandler.setContentType(ResponseType.APPLICATIONJSON);
        // Get request attribute JSON String
        String request = reqResHandler.getRequestParameter("request");
        // Make sure request is not null
        if (request != null) {
            // JSON errors give 7427, data access errors 7429, thrown status codes are returned as
            // they are, and anything else, including a non-numeric ID, gives 65535.
            try{
                // Initialize JSON Object
                JSONObject requestJSON = new JSONObject(request);
                // Get Operation Type
                String operation = requestJSON.getString("OPERATION");
                // Read for every operation and may be absent, giving null. toString followed by
                // parseLong accepts a number or a numeric string, so 42 and "42" both yield 42L,
                // while "abc" throws NumberFormatException.
                Object temp = requestJSON.opt("REPORT_ID");
                Long reportId = temp == null ? null : Long.parseLong(temp.toString());

                switch(operation){
                    case "GET_DEVICE_GROUPS":
                        responseBuilder.setResponse(ReportsDeviceHandler.getAllDeviceGroups(reportId));
                        break;
                    case "GET_DEVICES":
                        // Parsed the same way, and only for GET_DEVICES; when absent, null is
                        // passed to the handler.
                        temp = requestJSON.opt("GROUP_ID");
                        Long groupId = temp == null ? null : Long.parseLong(temp.toString());
                        responseBuilder.setResponse(ReportsDeviceHandler.getAllDevices(reportId,groupId));
                        break;
                    case "GET_DEVICES_DISPLAY_NAME":
                        // Both arrays are required: getJSONArray throws JSONException when either
                        // key is missing or not an array, which answers 7427.
                        JSONArray selectedGroups = requestJSON.getJSONArray("ELEMENT_GROUPS");
                        JSONArray selectedDevices = requestJSON.getJSONArray("ELEMENTS");
                        responseBuilder.setResponse(ReportsDeviceHandler.getDevicesDisplayName(selectedGroups,selectedDevices));
                        break;
                    default:
                        // Unknown operations answer 65535 here, unlike the 7427 used for the same
                        // case in the custom reports and license handlers.
                        throw BaseStatusCode.getBaseStatusCode(65535);

                }
                // Reached only when the handler call returned without throwing.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0));
            }
            catch (JSONException e){
                LOGGER.log(Level.SEVERE,e.getMessage(),e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            }
            catch (DataAccessException e){
                LOGGER.log(Level.SEVERE,e.getMessage(),e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7429));
            }catch (BaseStatusCode e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(e);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            }
        }
        else{
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));

        }
        reqResHandler.writeResponse(responseBuilder.resolveStatusMsg(reqResHandler.getLocale()).getResponse());
    }
}
