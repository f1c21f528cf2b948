/*
 * Handles self-service password change calls. Each method copies the request parameters into a
 * JSON object, adds session and client details, and passes it to a change-password handler. The
 * handler's result JSON is then written back as the response. Password fields arrive encrypted
 * from the client and are swapped for plain text before any handler sees them. Callers share one
 * instance from getInstance, and no request data is kept in fields. Failures are logged and the
 * response is still written, holding whatever the result had gathered.
 */
package com.calvodex.adssp.client.selfservice;

import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.mobile.MobileUtil;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.selfservice.changepassword.ChangePasswordHandler;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangePasswordServlet {

    private static Logger logger = Logger.getLogger(ChangePasswordServlet.class.getName());

    /**
     * Marked volatile so the double-checked creation in getInstance hands other threads a fully
     * built instance.
     */
    private static volatile ChangePasswordServlet self = null;

    private ChangePasswordServlet() {

    }

    /**
     * The outer null check skips locking once the instance exists. The inner check, under the
     * class lock, stops two racing first callers from each creating one.
     */
    public static ChangePasswordServlet getInstance() {

        if (self == null) {
            synchronized (ChangePasswordServlet.class) {
                if (self == null) {
                    self = new ChangePasswordServlet();
                }
            }
        }
        return self;
    }

    /**
     * The result is filled by the handler with the password constraints it derives from the parsed
     * request, including the fields MFAUtil adds.
     */
    public void getChangePasswordProps(HttpServletRequest req, HttpServletResponse res) {

        final JSONObject result = new JSONObject();
        final JSONObject request = new JSONObject();

        try {

            CommonUtil.parseRequest(req, request);
            MFAUtil.parseRequestForMFA(req, request);
            // getSession(false) never creates a session, so SESSION is null when the caller has
            // none.
            request.put("SESSION", req.getSession(false));

            ChangePasswordHandler.getPasswordConstraints(request, result);

        } catch (final Exception ex) {
            logger.log(Level.SEVERE, ":: Exception in getChangePasswordProps ::" + ex.getMessage());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(res, result.toString());
    }

    public void changeDomainUserPassword(final HttpServletRequest req, final HttpServletResponse res) {

        final JSONObject result = new JSONObject();
        final JSONObject request = new JSONObject();

        try {
            CommonUtil.parseRequest(req, request);
            request.put("SESSION", req.getSession(false));
            request.put("IS_NATIVE_APP", MobileUtil.isNativeApp(req));
            request.put("IP_ADDRESS", com.adventnet.sym.adsm.common.server.util.CommonUtil.getIPAddress(req));
            // The null default means an absent field reaches getPlainText as null rather than as
            // an empty string.
            request.put("OLD_PASSWORD", ClientEncryptionHandler.getPlainText(request.optString("OLD_PASSWORD", null)));
            request.put("NEW_PASSWORD", ClientEncryptionHandler.getPlainText(request.optString("NEW_PASSWORD", null)));

            ChangePasswordHandler.changePassword(req, request, result);

        } catch (Exception e) {
            logger.log(Level.SEVERE, ":: Exception in changeDomainUserPassword ::" + e.getMessage());

        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(res, result.toString());

    }

    /**
     * Takes one of two paths. An admin-forced change for an account of the one named domain goes
     * to the admin handler. Any other request is served only if the session marks it as a
     * must-change request. Parsing and session reads here sit outside any try, so their exceptions
     * reach the caller.
     */
    public void userMustChangePassword(final HttpServletRequest req, final HttpServletResponse res) throws Exception {

        JSONObject result = new JSONObject();
        JSONObject request = new JSONObject();
        CommonUtil.parseRequest(req, request);
        HttpSession session = req.getSession(false);

        String loginName = (String) session.getAttribute("LOGIN_NAME");
        String domainName = (String) session.getAttribute("DOMAIN_NAME");
        // A missing flag counts as false, so only an explicit true in the session selects the
        // admin path.
        Boolean isAdminForceChangePassword = session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD") != null ? (Boolean) session.getAttribute("FORCE_LOGIN_CHANGE_PASSWORD") : false;

        // optString without a default turns an absent field into an empty string before
        // decryption.
        request.put("OLD_PASSWORD", ClientEncryptionHandler.getPlainText(request.optString("OLD_PASSWORD")));
        request.put("NEW_PASSWORD", ClientEncryptionHandler.getPlainText(request.optString("NEW_PASSWORD")));

        if (isAdminForceChangePassword && "ADSelfService Plus Authentication".equalsIgnoreCase(domainName)) {
            try {
                com.calvodex.adssp.server.admin.ChangePasswordHandler.doChangePassword(request, result);
                // The admin handler reports failure by putting eSTATUS into result, so its absence
                // means success. The session is then marked done and the force flag is cleared so
                // it does not apply again.
                if (!result.has("eSTATUS")) {
                    session.setAttribute("CHANGE_PASSWORD_SUCCESS", true);
                    session.removeAttribute("FORCE_LOGIN_CHANGE_PASSWORD");
                    JSONObject jsonObj = new JSONObject();
                    JSONArray succeededAccounts = new JSONArray();
                    jsonObj.put("DOMAIN_NAME", domainName);
                    jsonObj.put("DOMAIN_USER_NAME", loginName);
                    jsonObj.put("DISPLAY_MESSAGE", "");
                    // The success entry has the same three keys as the failure entry below, with
                    // an empty message.
                    succeededAccounts.put(jsonObj);
                    result.put("SUCCEEDED_ACCOUNTS", succeededAccounts);
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception Occurred :: ", ex);
                String message = ex.getMessage();

                JSONObject jsonObj = new JSONObject();
                JSONArray failedAccounts = new JSONArray();
                jsonObj.put("DOMAIN_NAME", domainName);
                jsonObj.put("DOMAIN_USER_NAME", loginName);
                jsonObj.put("DISPLAY_MESSAGE", message);
                failedAccounts.put(jsonObj);
                result.put("FAILED_ACCOUNTS", failedAccounts);
                result.put("eSTATUS", message);
            }
        } else {
            try {
                if ((Boolean) session.getAttribute("IS_UMCP_REQUEST")) {
                    request.put("SESSION", req.getSession(false));
                    request.put("IS_NATIVE_APP", MobileUtil.isNativeApp(req));
                    request.put("IP_ADDRESS", com.adventnet.sym.adsm.common.server.util.CommonUtil.getIPAddress(req));
                    request.put("OLD_PASSWORD", ClientEncryptionHandler.getPlainText(request.optString("OLD_PASSWORD", null)));
                    request.put("NEW_PASSWORD", ClientEncryptionHandler.getPlainText(request.optString("NEW_PASSWORD", null)));

                    ChangePasswordHandler.userMustChangePassword(req, request, result);
                } else {
                    // Throwing here sends the message key through the catch below, so the client
                    // receives it as eSTATUS.
                    throw new Exception("adssp.custom.error.text.user_cannot_change_pwd");
                }

            } catch (Exception e) {
                logger.log(Level.SEVERE, ":: Exception in userMustChangePassword ::" + e.getMessage());
                result.put("eSTATUS", e.getMessage());
            }
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(res, result.toString());
    }

}
