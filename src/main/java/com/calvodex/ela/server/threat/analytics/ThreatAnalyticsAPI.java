/*
 * Servlet-facing entry points for threat analytics. Every request method wraps the servlet pair in
 * a ClientRequestHandler, fills a ResponseBuilder and always writes a JSON response resolved for
 * the caller's locale. Provider methods parse a JSON parameter, require THREAT_PROVIDER, add the
 * client's time zone and dispatch through getActionHandler to a per-provider handler. Most methods
 * first check that the plugin is available and licensed; if it is not, they write a response with
 * no data. A thrown BaseStatusCode becomes the response status as is, while any other exception is
 * logged and mapped to status 65535.
 */
package com.calvodex.ela.server.threat.analytics;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.la.util.Mailer;
import com.adventnet.sa.server.util.CommonUtil;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.common.util.PersonalizeUtil;
import com.calvodex.ads.fw.common.util.TimeUtil;
import com.calvodex.ela.server.incident.workbench.data.constants.AnalysisESDataConstants;
import com.calvodex.ela.server.incident.workbench.data.util.AnalysisESDataUtil;
import com.calvodex.ela.server.threat.analytics.breach.handler.ThreatBreachActionHandler;
import com.calvodex.ela.server.threat.analytics.l3cthreatanalytics.handler.L3CThreatAnalyticsActionHandler;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDBDataHandler;
import com.calvodex.itsf.common.incident.workbench.handler.AnalysisDataHandler;
import com.calvodex.itsf.common.threat.analytics.ThreatAnalyticsActionInterface;
import com.calvodex.itsf.common.threat.analytics.breach.data.ThreatBreachDataHandler;
import com.calvodex.itsf.common.threat.analytics.virustotal.action.VirusTotalActionHandler;
import com.calvodex.itsf.common.threat.util.ITSFThreatUtil;

import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A singleton with no instance fields, so one object serves all concurrent requests; per-request
 * state lives only in locals.
 */
public class ThreatAnalyticsAPI {

    private static final Logger LOGGER = Logger.getLogger(ThreatAnalyticsAPI.class.getName());
    /**
     * The volatile modifier makes the double-checked locking in getInstance work, so a thread
     * never sees a partly constructed instance.
     */
    private static volatile ThreatAnalyticsAPI instance = null;

    /**
     * Private so that instances come only from getInstance.
     */
    private ThreatAnalyticsAPI() {
    }

    public static ThreatAnalyticsAPI getInstance() {
        // The first check skips locking once the instance exists; the second check inside the lock
        // stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (ThreatAnalyticsAPI.class) {
                if (instance == null) {
                    instance = new ThreatAnalyticsAPI();
                }
            }
        }
        return instance;
    }


    /**
     * Maps a provider name, matched case-insensitively, to a new handler instance on every call;
     * unknown names throw status 7427. The name must be non-null because toUpperCase is called on
     * it directly.
     */
    private static ThreatAnalyticsActionInterface getActionHandler(String threatProvider) throws BaseStatusCode {
        switch (threatProvider.toUpperCase()) {
            case "L3C_THREAT_ANALYTICS":
                return new L3CThreatAnalyticsActionHandler();
            case "VIRUSTOTAL":
                return new VirusTotalActionHandler();
            case "CONSTELLA":
                return new ThreatBreachActionHandler();
            default:
                throw BaseStatusCode.getBaseStatusCode(7427);
        }
    }

    /**
     * Fetches provider analysis data. Unlike the other provider methods, it reads the "request"
     * parameter through decryptRequestParameter and treats a missing value as an error instead of
     * writing an empty response.
     */
    public void getThreatAnalysisData(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);

        ResponseBuilder responseBuilder = new ResponseBuilder();

        try {
            if (ThreatIntegrationDataHandler.isPluginAvailableAndLicenseRegistered()) {

                String reqParam = requestHandler.decryptRequestParameter("request");
                if (reqParam == null) {
                    LOGGER.log(Level.SEVERE, "ThreatAnalyticsAPI.getThreatAnalysisData() :: request param not found");
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }

                JSONObject reqJsonObject = new JSONObject(reqParam);
                if (reqJsonObject.has("THREAT_PROVIDER") == false) {
                    throw BaseStatusCode.getBaseStatusCode(7427);
                }

                // has() already guarantees the key is present, so the null fallback is returned
                // only when the value is JSON null; getActionHandler then throws on toUpperCase
                // and the generic catch answers with 65535.
                String threatProvider = reqJsonObject.optString("THREAT_PROVIDER", null);

                // Added after parsing so the provider handler can render times in the caller's
                // zone; put overwrites any CLIENT_TIMEZONE the client sent.
                reqJsonObject.put("CLIENT_TIMEZONE", requestHandler.getTimeZone());
                JSONObject responseJson = getActionHandler(threatProvider).getThreatAnalysisData(reqJsonObject);

                responseBuilder.setResponse(responseJson);
            }
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        // These keys are added outside the try, so the redirect path and the help-document path
        // appear in every response, including when the plugin check fails or an error status was
        // set.
        responseBuilder.addKeyPair("REDIRECT_URL",
            "/event/index2.do?url=emberapp#/settings/threatmanagement/advanced-threat-analytics");
        String threatConfigHelpDoc = "/help/StandaloneManagedServer-UserGuide/Configurations/threat-management-config.html";
        responseBuilder.addKeyPair("HELP_DOC_LINK" , threatConfigHelpDoc);
        // resolveStatusMsg turns the stored status into a message for the handler's locale before
        // the JSON is written.
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }

    /**
     * Saves provider settings from the plain "params" parameter. Demo mode is refused before the
     * license check. A missing parameter leaves the builder with neither a response nor an error
     * status.
     */
    public void configureThreatAnalyticsServer(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);

        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            if (CommonUtil.isDemo()) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }

            if (ThreatIntegrationDataHandler.isPluginAvailableAndLicenseRegistered()) {
                String reqParam = requestHandler.getRequestParameter("params");
                if (reqParam != null) {
                    JSONObject reqJsonObject = new JSONObject(reqParam);
                    // Applied to the whole object before THREAT_PROVIDER is read, so every field
                    // it rewrites, the provider name included, is used in its resolved form.
                    requestHandler.resolveDefaultEncytdFields(reqJsonObject);
                    if (reqJsonObject.has("THREAT_PROVIDER") == false) {
                        throw BaseStatusCode.getBaseStatusCode(7427);
                    }

                    String threatProvider = reqJsonObject.optString("THREAT_PROVIDER", null);
                    
                    reqJsonObject.put("CLIENT_TIMEZONE", requestHandler.getTimeZone());
                    JSONObject responseJson = getActionHandler(threatProvider).configureThreatAnalyticsServer(reqJsonObject);

                    responseBuilder.setResponse(responseJson);
                }
            }
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }

    /**
     * Modifying takes exactly the configure path, with the same demo, license and parameter
     * checks.
     */
    public void modifyThreatAnalyticsServer(HttpServletRequest request, HttpServletResponse response) throws Exception {
        configureThreatAnalyticsServer(request, response);
    }

    /**
     * Reads stored provider settings from the plain "request" parameter; as with configure, a
     * missing parameter yields an empty success response.
     */
    public void getThreatAnalyticsServerConfigData(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);

        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            if (ThreatIntegrationDataHandler.isPluginAvailableAndLicenseRegistered()) {
                String reqParam = requestHandler.getRequestParameter("request");
                if (reqParam != null) {
                    JSONObject reqJsonObject = new JSONObject(reqParam);
                    requestHandler.resolveDefaultEncytdFields(reqJsonObject);

                    if (reqJsonObject.has("THREAT_PROVIDER") == false) {
                        throw BaseStatusCode.getBaseStatusCode(7427);
                    }

                    String threatProvider = reqJsonObject.optString("THREAT_PROVIDER", null);

                    reqJsonObject.put("CLIENT_TIMEZONE", requestHandler.getTimeZone());
                    JSONObject responseJson = getActionHandler(threatProvider).getThreatAnalyticsServerConfigData(reqJsonObject);
                    // The response is set before the check below, so the provider's data is
                    // already in the builder when status 1111005 is raised.
                    responseBuilder.setResponse(responseJson);

                    // equalsIgnoreCase matches getActionHandler's case-insensitive lookup;
                    // optBoolean gives false when invalidAccessKey is absent, so only an explicit
                    // true raises the error.
                    if (threatProvider.equalsIgnoreCase("L3C_THREAT_ANALYTICS") && responseJson.optBoolean("invalidAccessKey")) {
                        throw BaseStatusCode.getBaseStatusCode(1111005);
                    }
                }
            }
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }

    /**
     * Returns the vendor list from getTPIVendors and takes no request parameters.
     */
    public void getThreatTPIProducts(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);

        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            if (ThreatIntegrationDataHandler.isPluginAvailableAndLicenseRegistered()) {
                responseBuilder.setResponse(ThreatIntegrationDataHandler.getTPIVendors());
            }
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }

    /**
     * Unlike the provider methods, this one skips the plugin and license check, so the reports
     * info is returned even when that check would fail.
     */
    public void getThreatAnalyticsReportsInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);

        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            responseBuilder.setResponse(ThreatIntegrationDataHandler.getThreatAnalyticsReportsInfo());
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }

    /**
     * Demo mode is refused first, and a missing "params" value is an error (7427), not an empty
     * response.
     */
    public void toggleWhitelistSource(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);

        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            if (CommonUtil.isDemo()) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }

            String reqParam = requestHandler.getRequestParameter("params");
            if (reqParam == null) {
                LOGGER.log(Level.SEVERE, "ThreatAnalyticsAPI.toggleWhitelistSource() :: request param not found");
                throw BaseStatusCode.getBaseStatusCode(7427);
            }

            JSONObject reqJsonObject = new JSONObject(reqParam);
            // The login name comes from the server-side credential; because put replaces, it
            // overrides any LOGIN_NAME in the client JSON.
            reqJsonObject.put("LOGIN_NAME", AuthUtil.getUserCredential().getLoginName());
            
            String statusMessage = WhitelistActionHandler.toggleWhitelistSource(reqJsonObject);
            // The text returned by the handler becomes the custom status message the client
            // receives on success.
            responseBuilder.setCustomStatusMsg(statusMessage);
        } catch (BaseStatusCode baseStatusCode) {
            responseBuilder.setStatus(baseStatusCode);
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            LOGGER.log(Level.SEVERE, "Exception occurred while performing the operation. Info: ", e);
        }
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
    
    /**
     * Sends a breach-alert mail to the EMAIL address in the first THREAT_BREACH_DATA search hit
     * for the given criteria, but only for email analyses the user may view.
     */
    public void sendAlertMailToUser(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ClientRequestHandler requestHandler = new ClientRequestHandler(request, response);
        requestHandler.setContentType(ResponseType.APPLICATIONJSON);
        
        ResponseBuilder responseBuilder = new ResponseBuilder();
    
        // The bundle is built from the servlet request's locale, whereas resolveStatusMsg below
        // uses requestHandler.getLocale(); the local variable shadows the class name
        // ADSResourceBundle.
        ADSResourceBundle ADSResourceBundle = I18N.getInstance().getBundle(request.getLocale());
        
        try {
            String params = requestHandler.getRequestParameter("params");
            // A missing params value makes this constructor throw, and a missing ANALYSIS_ID makes
            // getLong throw; the generic catch maps both to 65535.
            JSONObject requestDetails = new JSONObject(params);
            JSONObject responseJSON = new JSONObject();
            Long analysisID = requestDetails.getLong("ANALYSIS_ID");
            
            // Demo mode and lack of view access to this analysis share status 7426; access is
            // checked for the requesting user's ID.
            if (CommonUtil.isDemo() || !AnalysisDataHandler.checkAnalysisViewAccess(requestHandler.getUserID(), analysisID)) {
                throw BaseStatusCode.getBaseStatusCode(7426);
            }
            
            JSONObject criteria = requestDetails.optJSONObject("ANALYSIS_CRITERIA");
            String analysisName = AnalysisDBDataHandler.getAnalysisName(analysisID);
            String analysisType = ITSFThreatUtil.getAnalysisTypeForIndicator(analysisName);
            
            // Only analyses whose name resolves to EMAIL_ANALYSIS are accepted; any other type
            // gets 7427.
            if (!"EMAIL_ANALYSIS".equals(analysisType)) {
                throw BaseStatusCode.getBaseStatusCode(7427);
            }
            
            // optJSONObject returns null when ANALYSIS_CRITERIA is absent, and that null is passed
            // to the search unchanged.
            JSONObject data = AnalysisESDataUtil.getESData(false,
                AnalysisESDataConstants.ESCriteria.THREAT_BREACH_DATA, criteria, null);
            
            // A missing hits array counts as empty, so no array and zero hits both end in 1113009.
            JSONArray hits = data.optJSONArray("hits", new JSONArray());
            
            if (hits.length() <= 0) {
                LOGGER.log(Level.INFO,"log not found in darkweb index based on criteria : {0}", criteria);
                throw BaseStatusCode.getBaseStatusCode(1113009);
            }
            
            // Only the first hit is used; getString throws if its source lacks EMAIL, which lands
            // in the generic catch.
            JSONObject doc = hits.getJSONObject(0).getJSONObject("source");
            
            String mailAddress = doc.getString("EMAIL");
            String subject = ADSResourceBundle.getString("its.analysis.tabs.dark_web_insights.mail.subject");
            String content = ThreatBreachDataHandler.getThreatBreachMailContent(doc, ADSResourceBundle, true);
            // Uses the user's TIME_FORMAT preference, falling back to HH:mm:ss dd-MM-yyyy,
            // together with the client zone, so SENT_TIME reads in the user's own format and zone.
            SimpleDateFormat sdf =
                TimeUtil.getUserLocaleDateFormatter(PersonalizeUtil.getDateTimeFormat(requestHandler.getUserID()).optString("TIME_FORMAT", "HH:mm:ss dd-MM-yyyy"));
            sdf.setTimeZone(requestHandler.getTimeZone());
            
            Mailer mailer = new Mailer(mailAddress, subject, content, true);
            // The boolean result decides the outcome: true records the send and returns SENT_TIME,
            // false raises 1113009.
            boolean result = mailer.sendMail();
            
            if (result) {
                // The sent record is updated only after a successful send and is keyed by the
                // recipient address.
                ThreatBreachDataHandler.updateMailSentDetails(mailAddress);
                responseJSON.put("SENT_TIME", sdf.format(System.currentTimeMillis()));
                responseJSON.put("STATUS_MSG",
                    ADSResourceBundle.getString("its.analysis.tabs.dark_web_insights.mail.sent_successfully"));
                responseBuilder.setCustomResponse(responseJSON);
            } else {
                LOGGER.log(Level.SEVERE, "Failed to send email OTP");
                throw BaseStatusCode.getBaseStatusCode(1113009);
            }
        } catch (BaseStatusCode baseStatusCode) {
            // Both catch paths set the generic mail-failure message alongside the status, so a
            // 7426 or 1113009 error carries the same text as a failed send.
            responseBuilder.setStatus(baseStatusCode);
            responseBuilder.setCustomStatusMsg(ADSResourceBundle.getString("its.common.mail.sending_failed"));
        } catch (Exception e) {
            responseBuilder.setStatus(BaseStatusCode.getBaseStatusCode(65535));
            responseBuilder.setCustomStatusMsg(ADSResourceBundle.getString("its.common.mail.sending_failed"));
            LOGGER.log(Level.SEVERE, "Exception occurred while sending alert mail : ", e);
        }
        
        requestHandler.writeResponse(responseBuilder.resolveStatusMsg(requestHandler.getLocale()).getResponse());
    }
}
