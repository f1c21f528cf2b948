/*
 * Serves the Log360 logon settings as JSON through a single shared instance. The read handler
 * combines captcha and block-user settings into one object under CAPTCHA_SETTINGS and
 * BLOCKUSER_SETTINGS. The update handler takes the same shape from the logonDetails parameter,
 * applies both parts, and reports a success, error or warning status. Both handlers set the
 * response text through CommonUtil first, then write the ResponseBuilder output resolved for the
 * request locale.
 */
package com.calvodex.ela.server.settings;

import com.adventnet.la.util.ProductBundle;
import com.calvodex.ads.fw.authentication.AuthConfigHandler;
import com.calvodex.ads.fw.captcha.CaptchaHandler;
import com.calvodex.ads.fw.common.client.request.handler.ClientRequestHandler;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.common.response.ResponseType;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * This class is used for the logon settings in LOG360
 */
public class LogonSettings {

    private static final Logger LOGGER = Logger.getLogger(LogonSettings.class.getName());

    private static LogonSettings instance = null;

    /**
     * The private constructor means instances come only from getInstance().
     */
    private LogonSettings() {
    }

    /**
     * This method is used create Singleton instance
     * 
     * @return object of this class
     */
    public static LogonSettings getInstance() {
        if (instance == null) {
            synchronized (LogonSettings.class) {
                instance = new LogonSettings();
            }
        }
        return instance;
    }

    /**
     * This method is used to display logon settings in LOG360
     * 
     * @param request
     * @param response
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    public void getLogonSettings(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The JSON content type is set before any body is written.
        ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
        clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            JSONObject logonSettings = new JSONObject();
            // These key names are the ones updateLogonSettings reads, so the returned object has
            // the shape the update expects.
            logonSettings.put("CAPTCHA_SETTINGS", CaptchaHandler.getLogonCaptchaSettings());
            logonSettings.put("BLOCKUSER_SETTINGS", AuthConfigHandler.getBlockUserSettings());
            CommonUtil.setResponseText(response, logonSettings.toString());
        } catch (Exception e) {
            // On failure the body carries only an error key, with neither settings object
            // included.
            CommonUtil.setResponseText(response, "{\"eSTATUS\":\"ads.admin.logonsettings.get.error\"}");
            LOGGER.log(Level.INFO, "Exception while getting logon settings", e);
        }
        clientRequestHandler.writeResponse(responseBuilder
                .resolveStatusMsg(clientRequestHandler.getLocale())
                .getResponse());
    }

    /**
     * This method is used for update the logon settings in LOG360
     * 
     * @param request
     * @param response
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    public void updateLogonSettings(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        ClientRequestHandler clientRequestHandler = new ClientRequestHandler(request, response);
        ProductBundle.getInstance().getBundle();
        clientRequestHandler.setContentType(ResponseType.APPLICATIONJSON);
        ResponseBuilder responseBuilder = new ResponseBuilder();
        try {
            // A missing parameter becomes "{}", which skips the update below and returns an empty
            // status object "{}".
            String logonDetails = (request.getParameter("logonDetails") != null) ? request.getParameter("logonDetails") : "{}";
            JSONObject logonSettings = new JSONObject(logonDetails);
            JSONObject status = new JSONObject();
            if (logonSettings.length() != 0) {
                // Both keys are required when the object is non-empty. getJSONObject throws if
                // either is absent, which sends control to the catch block.
                JSONObject captchaResponse = CaptchaHandler.updateLogonCaptchaSettings(logonSettings.getJSONObject("CAPTCHA_SETTINGS"));
                JSONObject blockUserResponse = AuthConfigHandler.updateBlockUserSettings(logonSettings.getJSONObject("BLOCKUSER_SETTINGS"));
                // Each handler signals success by including sSTATUS. Both succeeding gives
                // sSTATUS, neither gives eSTATUS, and exactly one gives wSTATUS. For example,
                // captcha saved but block-user failed produces the warning.
                if (captchaResponse.has("sSTATUS") && blockUserResponse.has("sSTATUS")) {
                    status.put("sSTATUS", "ads.admin.logonsettings.success");
                } else if (!captchaResponse.has("sSTATUS") && !blockUserResponse.has("sSTATUS")) {
                    status.put("eSTATUS", "ads.admin.logonsettings.error");
                } else {
                    status.put("wSTATUS", "ads.admin.logonsettings.warning");
                }
            }
            CommonUtil.setResponseText(response, status.toString());
        } catch (Exception e) {
            // Unlike the read handler, no error text is set here, so only the builder's response
            // is written afterwards.
            LOGGER.log(Level.INFO, "Exception while updating logon details", e);
        }
        clientRequestHandler.writeResponse(responseBuilder
                .resolveStatusMsg(clientRequestHandler.getLocale())
                .getResponse());
    }

}
