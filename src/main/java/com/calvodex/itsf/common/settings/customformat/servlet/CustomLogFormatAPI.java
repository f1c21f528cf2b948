package com.calvodex.itsf.common.settings.customformat.servlet;

import static com.calvodex.itsf.common.settings.customformat.constants.CustomFormatConstants.FORMAT_TYPE_FILE_IMPORT;

import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.itsf.common.logformats.handler.LogFormatHandler;
import com.calvodex.itsf.common.logformats.util.LogFormatUtil;
import com.calvodex.itsf.common.settings.customparser.handler.ClpHandler;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Singleton entry point for adding, editing and deleting log formats. Each method writes a JSON
 * status response itself and returns null.
 */
public class CustomLogFormatAPI {

    @SuppressWarnings("squid:Squid:S1192")
    private static final Logger LOGGER = Logger.getLogger(CustomLogFormatAPI.class.getName());

    private static final CustomLogFormatAPI CUSTOM_LOG_FORMAT_API = new CustomLogFormatAPI();

    private CustomLogFormatAPI() {}

    /**
     * Method for getting instance
     * @return CustomLogFormatAPI object
     * */
    public static CustomLogFormatAPI getInstance() {
        return CUSTOM_LOG_FORMAT_API;
    }

    /**
     * Handles the add edit request
     * @param req the HttpServletRequest object that contains the request the client has made of the servlet
     * @param resp the HttpServletResponse object that contains the response the servlet sends to the client
     * @param isAdd true if request is add, false if edit
     * @return null; the Json response is written to the client
     * @throws IOException if the response cannot be written
     */
    private static String handleAddEditRequest(HttpServletRequest req, HttpServletResponse resp, boolean isAdd) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = requestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();
        // A missing "request" parameter skips all work, but the builder's default status is still
        // written.
        if (request != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(request);
                String formatDisplayName = reqJsonObject.getString("formatDisplayName");
                String type = reqJsonObject.getString("type");
                // Only an exact "File import" type maps to APPLICATION, group 4 and file import
                // support. Every other type, including unknown ones, maps to SYSLOG and group 2.
                String categoryName = type.equals(FORMAT_TYPE_FILE_IMPORT) ? "APPLICATION" : "SYSLOG";

                JSONObject otherDetails = new JSONObject();
                otherDetails.put("GROUP_ID", type.equals(FORMAT_TYPE_FILE_IMPORT) ? 4 : 2);
                otherDetails.put("IS_FILE_IMPORT_SUPPORTED", type.equals(FORMAT_TYPE_FILE_IMPORT));

                // This is absent on add, where optString yields an empty string. On edit it names
                // the existing format to update.
                String formatName = reqJsonObject.optString("formatName");

                // xmlNodeNameForFormat is called here only to validate the name. Any exception
                // from it, or a raw name longer than 43 characters, becomes status 4097 with the
                // localized invalid-name message.
                try {
                    LogFormatUtil.xmlNodeNameForFormat(formatDisplayName);
                    if (formatDisplayName.length() > 43) {
                        throw new Exception("Format name length exceeded");
                    }
                } catch (Exception exception) {
                    ADSResourceBundle bundle = I18N.getInstance().getBundle(requestHandler.getLocale());
                    throw BaseStatusCode.getBaseStatusCode(4097, bundle.handleGetObject("its.clp.invalidFormatName").toString());
                }

                // Normalize before the duplicate check so that the converted name is what gets
                // compared. The 43-character limit above applies to the name before this
                // conversion.
                formatDisplayName = LogFormatUtil.changeToCustomFormatConvention(formatDisplayName);
                // formatName is passed along with the new name; on add it is the empty string.
                if (LogFormatUtil.isFormatDisplayNamePresent(formatDisplayName, formatName)) {
                    throw BaseStatusCode.getBaseStatusCode(1005004);
                }

                // Validation and the duplicate check run before this point, so an add or update
                // never starts with an invalid or duplicate name.
                if (isAdd) {
                    LogFormatHandler.addCustomFormat(formatDisplayName, categoryName, otherDetails);
                } else {
                    LogFormatHandler.updateFormat(formatName, formatDisplayName, categoryName, otherDetails);
                }

            } catch (BaseStatusCode statusCode) {
                responseBuilder.setStatus(statusCode);
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }

        // This runs on every path, including a null request and any caught failure.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }

    /**
     * Edit the log format
     * @param req the HttpServletRequest object that contains the request the client has made of the servlet
     * @param resp the HttpServletResponse object that contains the response the servlet sends to the client
     * @return null; the Json response is written to the client
     * @throws IOException if the response cannot be written
     */
    public String editLogFormat(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        return handleAddEditRequest(req, resp, false);
    }

    /**
     * Add the log format
     * @param req the HttpServletRequest object that contains the request the client has made of the servlet
     * @param resp the HttpServletResponse object that contains the response the servlet sends to the client
     * @return null; the Json response is written to the client
     * @throws IOException if the response cannot be written
     */
    public String addLogFormat(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        return handleAddEditRequest(req, resp, true);
    }


    /**
     * Delete a log format
     * @param req the HttpServletRequest object that contains the request the client has made of the servlet
     * @param resp the HttpServletResponse object that contains the response the servlet sends to the client
     * @return null; the Json response is written to the client
     * @throws IOException if the response cannot be written
     */
    public String deleteLogFormat(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        ClientRequestHandler requestHandler = new ClientRequestHandler(req, resp);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        String request = requestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();

        if (request != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(request);
                // ACTION and formatName are required for every delete; a missing key ends in
                // status 7427.
                String action = reqJsonObject.getString("ACTION");
                String formatName = reqJsonObject.getString("formatName");

                // Predefined formats keep their definition; only their custom rules are removed.
                if ("DELETE_PREDEFINED_FORMAT".equals(action)) {
                    new ClpHandler(requestHandler).deleteAllCustomRules(formatName);
                } else if ("DELETE_CUSTOM_FORMAT".equals(action) && LogFormatUtil.isCustomFormat(formatName)) {
                    String type = reqJsonObject.getString("type");
                    // The steps run in this order: reset to default, drop the rules, delete the
                    // format. If one throws, the later steps are skipped and the earlier ones are
                    // not undone.
                    LogFormatHandler.resetToDefaultFormat(formatName, type, responseBuilder);
                    new ClpHandler(requestHandler).deleteAllRulesOfCustomFormat(formatName);
                    LogFormatHandler.deleteFormat(formatName);
                }

            } catch (BaseStatusCode statusCode) {
                responseBuilder.setStatus(statusCode);
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }

        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
        return null;
    }
}
