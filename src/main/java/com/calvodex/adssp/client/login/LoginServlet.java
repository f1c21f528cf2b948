/*
 * Handles a login request: a missing or empty loginName gets a localized error, otherwise the
 * request is parsed into a JSON object and passed to LoginController, and any status keys it
 * returns are turned into localized text. Native-app logins whose status is PASSWORD also get
 * encryption key details from the session. An exception whose message is a redirect marker
 * forwards the request to the MFA or mobile login endpoint. Every exception is logged, and unless
 * a forward happened, the JSON built so far is written as the response.
 */
package com.calvodex.adssp.client.login;

import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.login.LoginController;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.security.SecurityHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LoginServlet {

    private static Logger logger = Logger.getLogger(LoginServlet.class.getName());

    private static volatile LoginServlet instance = null;

    /**
     * Creates one shared instance on first use with double-checked locking; the volatile field
     * lets other threads see it only once it is fully built.
     */
    public static LoginServlet getInstance() {
        if (instance == null) {
            synchronized (LoginServlet.class) {
                if (instance == null) {
                    instance = new LoginServlet();
                }
            }
        }
        return instance;
    }

    public void login(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject responseObject = new JSONObject();
        JSONObject requestObject = new JSONObject();

        try {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
            if (request.getParameter("loginName") == null || request.getParameter("loginName").isEmpty()) {
                responseObject.put("eSTATUS", rb.getString("adssp.login.common.error.enter_valid_input")); // No I18N
            } else {
                CommonUtil.parseRequest(request, requestObject);
                LoginController.login(request, requestObject, responseObject);
                if (responseObject.has("sSTATUS") || responseObject.has("eSTATUS")) {
                    if (responseObject.has("sSTATUS")) {
                        // The controller leaves resource bundle keys in sSTATUS and eSTATUS, and
                        // each is replaced by its text from the request's bundle.
                        responseObject.put("sSTATUS", rb.getString(responseObject.getString("sSTATUS"))); // No I18N
                    }
                    if (responseObject.has("eSTATUS")) {
                        responseObject.put("eSTATUS", rb.getString(responseObject.getString("eSTATUS"))); // No I18N
                    }
                }
                // An absent LOGIN_STATUS does not match, so only an explicit PASSWORD status from
                // a native app adds key details.
                if (MobileUtil.isNativeApp(request) && responseObject.optString("LOGIN_STATUS").equalsIgnoreCase("PASSWORD")) {   // No I18N
                    SecurityHandler.setEncryptionKeyDetails(request.getSession(), responseObject);
                }
            }
            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in LoginServlet login : ", e);  // No  I18N
            // Returning right after the forward skips writing the JSON, because the forwarded
            // endpoint writes the response.
            if (e.getMessage().equalsIgnoreCase("REDIRECT_TO_MFA")) {
                request.setAttribute("init", true);
                request.getRequestDispatcher("/ServletAPI/accounts/mfa").forward(request, response); // No I18N
                return;
            }
            if (e.getMessage().equalsIgnoreCase("REDIRECT_TO_MOBILE_LOGIN")) {
                request.getRequestDispatcher("/RestAPI/AuthenticationAPI?operation=login").forward(request, response); // No I18N
                return;
            }
        }
        // Reached after success, after the loginName check fails, and after any exception other
        // than the two redirect markers, so the client can get a partly filled object.
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }
}
