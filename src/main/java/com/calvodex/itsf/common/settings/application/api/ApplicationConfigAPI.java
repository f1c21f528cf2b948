/*
 * Handles servlet requests that add, update and remove application log sources through one lazily
 * created instance. Each handler parses the JSON in the "request" parameter, hands the work to
 * ApplicationConfigHandler and related handlers, and records the outcome on a ResponseBuilder.
 * Exceptions become status codes, so a JSON response is written on each path and every handler
 * returns null.
 */
package com.calvodex.itsf.common.settings.application.api;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;
import com.calvodex.itsf.common.provider.ImplProvider;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.ITSFLogCollectorUtil;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.constants.LCPlatforms;
import com.calvodex.itsf.common.settings.agentadministration.agentsync.sync.LCModifiedCategory;
import com.calvodex.itsf.common.settings.application.handler.ApplicationConfigHandler;
import com.calvodex.itsf.common.settings.logsourceconfig.configuration.common.api.adapter.DeviceAPIClientAdapter;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ApplicationConfigAPI {

    private ApplicationConfigAPI() {

    }

    /**
     * The JVM initializes this holder, and so builds INSTANCE, only on the first getInstance call,
     * and class initialization ensures a single instance without explicit locking.
     */
    private static final class InstanceHolder {

        private static final ApplicationConfigAPI INSTANCE = new ApplicationConfigAPI();
    }

    private static final Logger LOGGER = Logger.getLogger(ApplicationConfigAPI.class.getName());

    public static ApplicationConfigAPI getInstance() {
        return ApplicationConfigAPI.InstanceHolder.INSTANCE;
    }

    /**
     * Configures the devices named in the request for the current user, then adds the format
     * config for the APPTYPE format under the category ApplicationConfigHandler derives from the
     * request.
     */
    public String addApplication(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        try {
            String request = req.getParameter("request");
            JSONObject reqJsonObject = new JSONObject(request);
            requestHandler.resolveDefaultEncytdFields(reqJsonObject);
            Long userID = requestHandler.getUserID();
            // The flag is written before the object reaches configureDevices and
            // addNewFormatConfig, overriding any value the client sent.
            reqJsonObject.put("PRE_DNS_VERIFICATION", false);
            ApplicationConfigHandler.configureDevices(reqJsonObject, userID);
            String formatName = reqJsonObject.getString("APPTYPE");
            boolean addApplicationStatus = DeviceAPIClientAdapter.addNewFormatConfig(reqJsonObject, responseBuilder, ApplicationConfigHandler.getDeviceCategory(reqJsonObject), formatName, userID);
            // An UNKNOW_DEVICE key left in the builder by addNewFormatConfig takes precedence over
            // the add result and yields status 1100003.
            if (responseBuilder.hasKey("UNKNOW_DEVICE")) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1100003));
            }
            else if (!addApplicationStatus && responseBuilder.hasKey("STATUS_CODE") && responseBuilder.getResponseJson().getString("STATUS_CODE").equalsIgnoreCase("0")) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(1100004));
            }
        }
        catch (BaseStatusCode statusCode) {
            responseBuilder.setStatus(statusCode);
        }
        catch (Exception exp) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7431));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Updates a device's application settings, moving it and notifying agents when its collector
     * changes, then updating its credentials.
     */
    public String updateApplication(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        responseBuilder.setCustomStatusMsg("Success");
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        try {
            String request = req.getParameter("request");
            JSONObject reqJsonObject = new JSONObject(request);
            requestHandler.resolveDefaultEncytdFields(reqJsonObject);
            // The current collector is read before handleCollector runs and is stored as
            // OLD_COLLECTOR_ID, so the handler sees it and notifyAgents can receive it alongside
            // the new COLLECTOR_ID.
            Long oldColId = ITSFLogCollectorUtil.getAssociatedRLCID(reqJsonObject.getLong("DEVICE_ID"));
            reqJsonObject.put("OLD_COLLECTOR_ID", oldColId);
            // Only a true result from handleCollector triggers the change, and
            // handleCollectorChange runs before notifyAgents.
            if (ApplicationConfigHandler.handleCollector(reqJsonObject)) {
                Long newColId = reqJsonObject.getLong("COLLECTOR_ID");
                ImplProvider.getApplicationUtilAdapter().handleCollectorChange(newColId, reqJsonObject.getLong("DEVICE_ID"), LCPlatforms.getPlatform((String) reqJsonObject.get("DEVICE_CATEGORY")));
                ImplProvider.getApplicationUtilAdapter().notifyAgents(reqJsonObject.getLong("DEVICE_ID"), oldColId, newColId);
            }
            // Runs whether or not the collector changed, but is skipped when any earlier step
            // throws.
            ApplicationConfigHandler.updateDeviceCredential(reqJsonObject, reqJsonObject.getLong("DEVICE_ID"));
        }
        catch (BaseStatusCode statusCode) {
            responseBuilder.setStatus(statusCode);
        }
        catch (Exception exp) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7432));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Deletes the format config of each configured source the handler returns; an empty result
     * deletes nothing.
     */
    public String removeApplication(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ResponseBuilder responseBuilder = new ResponseBuilder();
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        try {
            String request = req.getParameter("request");
            JSONObject reqJsonObject = new JSONObject(request);
            Iterator<Row> iterator = ApplicationConfigHandler.getConfiguredSources(reqJsonObject);
            while (iterator.hasNext()) {
                Row row = iterator.next();
                // CATEGORY_TYPE is read only inside the loop, so a missing key fails only when at
                // least one source exists; "GENERAL_APP" maps to APPLICATION and any other value
                // to ADDON.
                LCModifiedCategory modifiedCategory = (reqJsonObject.getString("CATEGORY_TYPE").equals("GENERAL_APP")) ? LCModifiedCategory.APPLICATION : LCModifiedCategory.ADDON;
                LogFormatHandler.deleteFormatConfig((Long) row.get("DEVICE_ID"), (Long) row.get("FORMAT_ID"), modifiedCategory);
            }
        }
        catch (BaseStatusCode statusCode) {
            responseBuilder.setStatus(statusCode);
        }
        catch (Exception exp) {
            // A failing row stops the loop, so rows before it stay deleted while later rows are
            // left in place.
            LOGGER.log(Level.WARNING, "Error while removing application {0}", new Object[]{exp.getMessage()});
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7433));
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

}
