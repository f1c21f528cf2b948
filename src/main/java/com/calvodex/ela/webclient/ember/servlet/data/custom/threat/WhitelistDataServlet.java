/*
 * Handles whitelist requests from the web client, each sent as a JSON string in the "request"
 * parameter whose OPERATION field selects the work, and delegates that work to the
 * WhitelistDataHandler singleton. POST covers CSV import, source deletion, description update,
 * alert source lookup and whitelisting, while GET only serves page info. Each method collects its
 * result or failure in one ResponseBuilder and writes it once at the end, after resolving the
 * status message for the client's locale. The static WhitelistDataHandler.errorSourceValue is
 * shared state: every operation except IMPORT_CSV clears it before calling the handler, and the
 * BaseStatusCode branch reads it to name the offending source in the message.
 */
package com.calvodex.ela.webclient.ember.servlet.data.custom.threat;

import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.la.util.ProductBundle;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ela.server.threat.constants.ThreatFeedType;
import com.calvodex.ela.server.threat.constants.ThreatSourceValue;
import com.calvodex.ela.server.threat.data.WhitelistDataHandler;
import com.calvodex.ela.webclient.ember.common.request.handlers.ClientRequestHandler;

import java.io.IOException;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhitelistDataServlet extends HttpServlet {

    /**
     * Used where a localized text must be joined with a source value; plain message keys are
     * handed to the ResponseBuilder instead.
     */
    ProductBundle i18n = ProductBundle.getInstance();

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        ClientRequestHandler elaRequestHandler = new ClientRequestHandler(req, resp);
        // JSON is the default response type; only IMPORT_CSV switches it.
        elaRequestHandler.setContentType(ResponseType.APPLICATIONJSON);

        String requestString = elaRequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();

        // Stays empty for UPDATE_DESCRIPTION and GET_ALERT_SOURCES_FROM_LOG, so the check after
        // the switch sets no custom message for them.
        String statusMessage = "";
        if (requestString != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(requestString);
                String operation = reqJsonObject.optString("OPERATION", null);

                // In demo mode every operation except GET_ALERT_SOURCES_FROM_LOG is refused with
                // status 7426 before the switch runs.
                if(!operation.equals("GET_ALERT_SOURCES_FROM_LOG") && CommonUtil.isDemo()){
                    throw BaseStatusCode.getBaseStatusCode(7426);
                }

                switch (operation) {
                    case "IMPORT_CSV":
                        elaRequestHandler.setContentType(ResponseType.PLAINORHTML);
                        // The upload is read from the multipart field "whitelistDataFile"; without
                        // it the response carries status 4097 and the localized empty-file text.
                        UploadedFileItem fileItem = CommonUtil.getFileItemFromRequest(req,"whitelistDataFile");
                        if(fileItem == null){
                            throw BaseStatusCode.getBaseStatusCode(4097,i18n.getString("ela.whitelist.empty.csv.file"));
                        } else {
                            // Validation runs first, so a file that fails it throws before any row
                            // is processed; the import is recorded under the caller's login name.
                            WhitelistDataHandler.getInstance().validateCSVFile(fileItem);
                            WhitelistDataHandler.getInstance().processCSVFile(fileItem, elaRequestHandler.getCredential().getLoginName());
                            statusMessage = "ember.ela.csv.import.successfully";
                        }
                        break;
                    case "DELETE_SOURCES":
                        // Cleared so a source value left by an earlier request can't leak into
                        // this response's error text.
                        WhitelistDataHandler.errorSourceValue = null;
                        // SOURCEID holds a JSON array encoded as a string and is parsed here; a
                        // missing key throws JSONException and yields status 7427.
                        WhitelistDataHandler.getInstance().deleteWhitelistedSource(new JSONArray(reqJsonObject.getString("SOURCEID")));
                        statusMessage = "ember.ela.whitelisted.sources_removed";
                        break;
                    case "UPDATE_DESCRIPTION":
                        WhitelistDataHandler.errorSourceValue = null;
                        WhitelistDataHandler.getInstance().updateDescription(reqJsonObject.optString("SOURCEID",null) , reqJsonObject.optString("DESC",null));
                        break;
                    case "GET_ALERT_SOURCES_FROM_LOG":
                        WhitelistDataHandler.errorSourceValue = null;
                        // ALERTID must be a JSON array; the handler's result becomes the response
                        // body.
                        responseBuilder.setResponse(WhitelistDataHandler.getInstance().getAlertSources(reqJsonObject.getJSONArray("ALERTID")));
                        break;
                    case "WHITELIST_SOURCE":
                        WhitelistDataHandler.errorSourceValue = null;
                        // Two modes: a list under ALERTSOURCES is whitelisted in bulk, otherwise a
                        // single SOURCE with its SOURCE_TYPE is checked and added.
                        if(reqJsonObject.has("ALERTSOURCES")){
                            JSONArray alertSource = reqJsonObject.getJSONArray("ALERTSOURCES");
                            for(int i = 0 ; i < alertSource.length() ; i++){
                                String source = (String)alertSource.get(i).toString();
                                // The handler splits each raw source into feed_type and data; a
                                // feed_type that names no ThreatFeedType constant makes valueOf
                                // throw, which ends in the generic Exception branch with status
                                // 0xFFFF.
                                JSONObject json = WhitelistDataHandler.getInstance().getIpUrlCIDRDomainFromSource(source);
                                try{
                                    WhitelistDataHandler.getInstance().validateAndAddToWhitelistedSource(new ThreatSourceValue(ThreatFeedType.valueOf(json.optString("feed_type",null)), json.optString("data",null)) ,"-", elaRequestHandler.getCredential().getLoginName(),false);
                                }catch (BaseStatusCode baseStatusCode){
                                    // Sources that are already whitelisted are skipped
                                    if(!baseStatusCode.equals(BaseStatusCode.getBaseStatusCode(7938))){
                                        // Any other status stops the loop at this source, but
                                        // sources added in earlier iterations stay whitelisted.
                                        throw baseStatusCode;
                                    }
                                }
                            }
                            statusMessage = "ember.ela.whitelisted.successfully";
                        }
                        else{
                            // The format result is always returned as VALIDATE_RESULT, and the
                            // message defaults to the incorrect-values key unless the add
                            // succeeds.
                            boolean isSourceFormatValid = WhitelistDataHandler.isSourceFormatValid(new ThreatSourceValue(ThreatFeedType.valueOf(reqJsonObject.optString("SOURCE_TYPE",null)), reqJsonObject.optString("SOURCE", null)));
                            responseBuilder.addKeyPair("VALIDATE_RESULT", isSourceFormatValid);
                            statusMessage = "ember.ela.incorrect.source.values";
                            if(isSourceFormatValid) {
                                WhitelistDataHandler.getInstance().validateAndAddToWhitelistedSource(new ThreatSourceValue(ThreatFeedType.valueOf(reqJsonObject.optString("SOURCE_TYPE", null)), reqJsonObject.optString("SOURCE", null)), reqJsonObject.optString("DESC", null), elaRequestHandler.getCredential().getLoginName(), false);
                                statusMessage = "ember.ela.whitelisted.successfully";
                            }
                        }
                        break;
                    default:
                        // Unknown operations get status 7427, the same as a missing parameter or
                        // unparsable JSON.
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
                if(!statusMessage.isEmpty()){
                    responseBuilder.setCustomStatusMsg(statusMessage);
                }
            } catch (JSONException e) {
                WhitelistDataHandler.LOGGER.log(Level.SEVERE, "Exception: ", e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (BaseStatusCode baseStatusCode) {
                responseBuilder.setStatus(baseStatusCode);
                try {
                    if(baseStatusCode.equals(BaseStatusCode.getBaseStatusCode(12033))){
                        if(WhitelistDataHandler.errorSourceValue != null) {
                            responseBuilder.setCustomStatusMsg(i18n.getString("ember.ela.threat.whitelist.invalidFormat") + " " + WhitelistDataHandler.errorSourceValue);
                        }
                        else{
                            responseBuilder.setCustomStatusMsg("ember.ela.incorrect.source.values");
                        }
                    }
                    else if(baseStatusCode.equals(BaseStatusCode.getBaseStatusCode(7938))){
                        if(WhitelistDataHandler.errorSourceValue != null) {
                            responseBuilder.setCustomStatusMsg(i18n.getString("ember.ela.threat.whitelist.duplicateEntry") + " " + WhitelistDataHandler.errorSourceValue);
                        }
                        else{
                            responseBuilder.setCustomStatusMsg("ember.ela.duplicate.source.values");
                        }
                    }
                    else if(baseStatusCode.equals(BaseStatusCode.getBaseStatusCode(7429)) && WhitelistDataHandler.errorSourceValue != null){
                        responseBuilder.setCustomStatusMsg(i18n.getString("ember.ela.threat.whitelist.importError") + " " + WhitelistDataHandler.errorSourceValue);
                    }
                } catch (JSONException e) {
                    WhitelistDataHandler.LOGGER.log(Level.SEVERE, "Exception: ", e);
                }
            } catch (Exception e) {
                // Any other failure, including a bad feed type, maps to status 0xFFFF without
                // logging.
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0xFFFF));
            }
        }else{
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        // Single write point, reached on success and on every handled failure.
        elaRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elaRequestHandler.getLocale()).getResponse());
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        ClientRequestHandler elaRequestHandler = new ClientRequestHandler(req, resp);
        elaRequestHandler.setContentType(ResponseType.APPLICATIONJSON);

        String requestString = elaRequestHandler.getRequestParameter("request");
        ResponseBuilder responseBuilder = new ResponseBuilder();

        if (requestString != null) {
            try {
                JSONObject reqJsonObject = new JSONObject(requestString);
                String operation = reqJsonObject.optString("OPERATION", null);
                // GET supports only WHITELIST_PAGE_INFO; any other operation gets status 7427.
                switch (operation) {
                    case "WHITELIST_PAGE_INFO":
                        WhitelistDataHandler.errorSourceValue = null;
                        responseBuilder.setResponse(WhitelistDataHandler.getInstance().getPageInfo());
                        break;
                    default:
                        throw BaseStatusCode.getBaseStatusCode(7427);
                }
            } catch (JSONException e) {
                WhitelistDataHandler.LOGGER.log(Level.SEVERE, "Exception: ", e);
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
            } catch (Exception e) {
                responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(0xFFFF));
            }
        }else{
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(7427));
        }
        elaRequestHandler.writeResponse(responseBuilder.resolveStatusMsg(elaRequestHandler.getLocale()).getResponse());
    }
}
