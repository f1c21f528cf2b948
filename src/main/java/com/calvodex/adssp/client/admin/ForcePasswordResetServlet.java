/*
 * Handles two admin requests about the default admin password: deciding whether to prompt for a
 * change, and performing the change. The decision combines request flags, session attributes and
 * licence state. It stores SHOW_PASSWORD_ALERT in the session so the free-tool alert path is used
 * only until the password is found changed or the user is not the default admin. The change path
 * decrypts the client-encrypted passwords and delegates to ChangePasswordHandler, reporting
 * success only if that handler set no error.
 */
package com.calvodex.adssp.client.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.license.LicenseHandler;
import com.calvodex.ads.fw.onpremise.resetpassword.ForcePasswordResetHandler;
import com.calvodex.adssp.server.admin.ChangePasswordHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ForcePasswordResetServlet {
    private static Logger logger = Logger.getLogger(ForcePasswordResetServlet.class.getName());
    /**
     * Created lazily through double-checked locking in getInstance; volatile keeps other threads
     * from seeing a partly built instance.
     */
    private static volatile ForcePasswordResetServlet instance = null;

    public static ForcePasswordResetServlet getInstance(){
        if ( instance == null ){
            synchronized( ForcePasswordResetServlet.class )
            {
                if ( instance == null ){
                    instance= new ForcePasswordResetServlet(  );
                }
            }
        }
        return instance;
    }

    public void isDefaultPasswordChanged(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            boolean changePasswordAlert = false;
            HttpSession session = request.getSession();
            CommonUtil.parseRequest(request, requestObject);
            boolean isNotificationCall = requestObject.optBoolean("IS_NOTIFICATION_CALL", false);
            boolean skipLicenseCheck = requestObject.optBoolean("SKIP_LICENSE_CHECK", false);
            // When the attribute is absent the alert is allowed by default.
            boolean showPasswordAlert = session.getAttribute("SHOW_PASSWORD_ALERT") != null ? (Boolean) session.getAttribute("SHOW_PASSWORD_ALERT") : true;
            boolean isLicensePurchased = LicenseHandler.isLicensePurchased();
            boolean isAlertAvailable = ForcePasswordResetHandler.isAlertAvailable() || LicenseManager.getInstance().isFreeTool();
            // String.valueOf of a missing attribute gives "null", which Boolean.valueOf reads as
            // false, so users without this attribute are not skipped.
            boolean isSkipAlert = Boolean.valueOf(String.valueOf(request.getSession().getAttribute("IS_TFA_SKIPPED_USER")));
            // A purchased licence, SKIP_LICENSE_CHECK or a notification call bypasses the session
            // and alert-availability checks entirely.
            if ((showPasswordAlert && isAlertAvailable && !isSkipAlert) || isLicensePurchased || skipLicenseCheck || isNotificationCall) {
                if (ADSSPRoleHandler.isDefaultAdmin() && !ForcePasswordResetHandler.isDefaultAdminPasswordChanged()) {
                    changePasswordAlert = true;
                    responseObject.put("LOGIN_NAME", AuthUtil.getUserCredential().getLoginName());
                    if (isLicensePurchased) {
                        // With a purchased licence the alert is kept on for the session, so it
                        // keeps appearing until the password is changed.
                        session.setAttribute("SHOW_PASSWORD_ALERT", true);
                    }
                } else {
                    // Turns the alert off for the rest of the session, so later unlicensed calls
                    // stop at the first condition.
                    session.setAttribute("SHOW_PASSWORD_ALERT", false);
                }
                responseObject.put("IS_LICENSED_USER", CommonUtil.isRegisteredUser());
            }
            // Sent as the string "true" or "false", and forced to "false" when anything above
            // throws.
            responseObject.put("CHANGE_PASSWORD_ALERT", String.valueOf(changePasswordAlert));
        } catch (Exception e) {
            responseObject.put("CHANGE_PASSWORD_ALERT", "false");
            logger.log(Level.SEVERE, ":: Exception in isDefaultPasswordChanged ::" + e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    public void changeDefaultPassword(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        try {
            CommonUtil.parseRequest(request, requestObject);
            // Both passwords arrive client-encrypted and are replaced by their plain text before
            // the change handler reads them.
            requestObject.put("OLD_PASSWORD", ClientEncryptionHandler.getPlainText(requestObject.optString("OLD_PASSWORD"), false));
            requestObject.put("NEW_PASSWORD", ClientEncryptionHandler.getPlainText(requestObject.optString("NEW_PASSWORD"), false));
            ChangePasswordHandler.doChangePassword(requestObject, responseObject);
            // doChangePassword reports failures through eSTATUS in responseObject, so success is
            // added only when that key is absent.
            if (!responseObject.has("eSTATUS")) {
                responseObject.put("sSTATUS", "adssp.admin.personalize.change_pwd_success");
            }
        } catch (Exception e) {
            String message = e.getMessage();
            responseObject.put("eSTATUS", message);
            logger.log(Level.SEVERE, ":: Exception in changeDefaultPassword ::" + e.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }
}
