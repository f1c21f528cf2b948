/*
 * Serves the self-service enrollment pages for multi-factor authenticators. Each public method
 * parses request parameters into a JSON request object, works on the EnrollmentToken kept in the
 * HTTP session under "ENROLLMENT_TOKEN", and writes one JSON response body. getListViewData builds
 * or refreshes that token, then either hands a not-yet-enrolled user to doAction or returns the
 * enrolled and optional authenticators. editEnrollmentData, getEnabledAuths and setDisabledAuths
 * read the token that getListViewData or an earlier step stored. Authenticator outcomes reach
 * editEnrollmentData as ADSSPException messages such as "SUCCESS" and "REGISTRATION_SUCCESS", and
 * the last two methods list and remove offline-access devices for the logged-in user.
 */
package com.calvodex.adssp.client.selfservice;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.PolicyHandler;
import com.adventnet.sym.adsm.common.webclient.api.authentication.AuthHandler;
import com.calvodex.adssp.client.mfa.MFAServlet;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.mfa.endpoint.OfflineMFAHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.license.LicenseComponentUtil;
import com.calvodex.adssp.server.license.LicenseManager;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mfa.MFAController;
import com.calvodex.adssp.server.mfa.RedirectException;
import com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface;
import com.calvodex.adssp.server.mfa.authenticators.VCMailAuthenticator;
import com.calvodex.adssp.server.mfa.authenticators.VCMobileAuthenticator;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.idmf.fw.mfa.backupcode.BackupVerificationCodeHandler;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class implements the servlet methods of an enrollment page.
 */
public class SelfEnrollmentServlet {

    /**
     * Shared logger; each method logs its failures here instead of letting them escape, except
     * getOfflineEnrolledDevices, which has no catch.
     */
    private static final Logger LOGGER = Logger.getLogger(SelfEnrollmentServlet.class.getName());
    /**
     * Volatile so that a thread reading a non-null value in the unlocked check of getInstance sees
     * a fully constructed object.
     */
    private static volatile SelfEnrollmentServlet instance = null;

    /**
     * This method returns singleton instance of the this class.
     * @return SelfEnrollmentServlet singleton instance
     */
    public static SelfEnrollmentServlet getInstance() {

        // Double-checked locking: this outer check skips the lock once the instance exists, and
        // the inner check stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (SelfEnrollmentServlet.class) {
                if (instance == null) {
                    instance = new SelfEnrollmentServlet();
                }
            }
        }
        return instance;
    }

    /**
     * This method handles the enrollment actions of a user by calling the appropriate handler classes.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception if any error occurs
     */
    public void doAction(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // requestObject collects the parsed parameters. responseObject collects every result and
        // is written once at the end, unless an early return writes something else or nothing.
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();

        // getSession(false) never creates a session, and the code below reads attributes from it,
        // so callers must already hold a session.
        HttpSession session = request.getSession(false);
        try {

            // The common parser runs first and the MFA parser then adds its fields to the same
            // JSON object.
            CommonUtil.parseRequest(request, requestObject);
            MFAServlet.getInstance().parseRequest(request, requestObject);

            // The token is stored by getListViewData, or by editEnrollmentData after a successful
            // action.
            EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");

            // Either an authenticated principal or a token whose isEnrollAllowed is true lets the
            // request through. With neither, a 403 is sent and the return skips the JSON body.
            if (request.getUserPrincipal() == null && !(enrollmentToken != null && enrollmentToken.isEnrollAllowed())) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // EnrollmentHandler performs the enrollment step and fills responseObject. Redirects,
            // blocked accounts and exhausted OTP attempts come back as the exceptions handled
            // below.
            EnrollmentHandler.doAction(requestObject, responseObject);

            // For a system MFA session the response carries the session timeout in seconds and the
            // MFA type from the session. The deprecated-API attribute is set to true and then read
            // back, so the response value here is true.
            if (MFAUtil.hasSystemMFASession(session)) {
                responseObject.put("IS_SYSTEM_MFA", true);
                responseObject.put("SYSTEM_MFA_DEFAULT_EXPIRE_TIME", session.getMaxInactiveInterval());
                responseObject.put("SYSTEM_MFA_TYPE", MFAUtil.getSystemMFATypeFromSession(session));
                session.setAttribute("IS_LOGON_AGENT_DEPRECATED_API", true);
                responseObject.put("IS_LOGON_AGENT_DEPRECATED_API", Boolean.valueOf(String.valueOf(session.getAttribute("IS_LOGON_AGENT_DEPRECATED_API"))));
            } else if (session.getAttribute("mfa_transaction_id") != null) {
                responseObject.put("IS_RADIUS_MFA", true);
                if (responseObject.has("IS_ENROLLED") && responseObject.getBoolean("IS_ENROLLED")) {
                    responseObject.put("REPLACE_LOCATION", "../RadiusMFAResponse.cc");
                    MFAController.setMFAClientResponse("MFA_STATUS", "SUCCESS", "SUCCESS", requestObject, false);
                }
            }

            // Reached only when no exception was thrown, so error responses lack this flag.
            responseObject.put("IS_FROM_ENROLLMENT", true);

        }
        catch (RedirectException e) {
            // RedirectException writes its own redirect, so the return skips the JSON body. The
            // finally block still runs, but its output is never sent.
            e.doRedirect(request, response);
            return;
        }
        catch (ADSSPException e) {
            // When the OTP attempt threshold is reached the whole session is invalidated and
            // status 302 is sent through sendError. The return means no JSON is written.
            if ("VC_OTP_ATTEMPT_THRESHOLD_REACHED".equalsIgnoreCase(e.getMessage())) {
                session.invalidate();
                response.sendError(HttpServletResponse.SC_MOVED_TEMPORARILY);
                return;
            }
            else if (e.getMessage().equalsIgnoreCase("adssp.domain_user.enrollment.status_msg.failure_update_duov4") || e.getMessage().equalsIgnoreCase("adssp.security.que.rp.ua.page.account.blocked")) {
                String url = request.getContextPath();
                // PSS_OPERATION is null when absent, and that keeps the GINA branch from being
                // chosen.
                String pssOperation = session.getAttribute("PSS_OPERATION") != null ? (String) session.getAttribute("PSS_OPERATION") : null;
                if (MFAUtil.hasOWATFASession(session)) {
                    // The stored MFA client properties are dropped before the OWA user is sent
                    // back to the login page with the failure action.
                    session.removeAttribute("MFA_CLIENT_PROPS");
                    url += "/showLogin.cc?action=authenticationFailed&isFromTFA=true";
                } else if (MFAUtil.hasSystemMFASession(session)) {
                    url += "/MachineMFAResponse.cc";
                } else if ((session.getAttribute("IS_GINA") != null) && (((Boolean) session.getAttribute("IS_GINA"))) && pssOperation != null && (pssOperation.equalsIgnoreCase("RESET") || pssOperation.equalsIgnoreCase("UNLOCK"))) {
                    url += "/accounts/authVerify?operation=" + pssOperation + "&isGina=" + true;
                } else {
                    url += "/showLogin.cc?action=authenticationFailed&isFromTFA=true";
                    // Only this default branch logs the user out; the OWA, system MFA and GINA
                    // branches leave the session in place.
                    AuthHandler.logout(request, response);
                }
                responseObject.put("LOAD", "N/A");
                responseObject.put("REPLACE_LOCATION", url);
                // request.getSession() is used here, which creates a session if none exists, and
                // the failure message key is kept under "ENROLLMENT_ERROR".
                request.getSession().setAttribute("ENROLLMENT_ERROR", e.getMessage());
                LOGGER.log(Level.SEVERE, "Error occurred while verifying response from Duo or User is blocked. Logging out the user: ", e);
            }
        } 
        catch (Exception e) {
            // Any other failure is only logged, and the response still goes out with whatever was
            // put into responseObject before the failure.
            LOGGER.log(Level.SEVERE, "Error Occurred While : " + e.getMessage(), e);
        } 
        finally { 
        	// The finally block runs on every path, including the early returns. Only paths that
        	// fall through reach the write below. The operation is sent lowercased, so "RESET"
        	// becomes "reset".
        	if(request.getSession().getAttribute("PSS_OPERATION") != null) {
        		responseObject.put("OPERATION", session.getAttribute("PSS_OPERATION").toString().toLowerCase());
        	}
        }

        // Single write point for the normal and handled-error paths of doAction.
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString()); 
    }

    /**
     * This method returns data to be displayed in the List View of a user.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception if any error occurs
     */
    public void getListViewData(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Same parse-then-respond pattern as doAction, with the MFA fields parsed by MFAUtil
        // instead of MFAServlet.
        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();

        HttpSession session = request.getSession(false);
        try {

            CommonUtil.parseRequest(request, requestObject);
            MFAUtil.parseRequestForMFA(request, requestObject);

            EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
            // An absent IS_TFA_SKIPPED_USER counts as false.
            Boolean isTFASkippedUser = session.getAttribute("IS_TFA_SKIPPED_USER") != null ? (Boolean) request.getSession().getAttribute("IS_TFA_SKIPPED_USER") : false;
            // An existing session token is reused only for a TFA-skipped user who already has one.
            // Otherwise a fresh token is built from the current credential's login id and the
            // session's POLICY_ID.
            if (!isTFASkippedUser || enrollmentToken == null) {
                enrollmentToken = EnrollmentHandler.getProductEnrollmentToken(AuthUtil.getUserCredential().getLoginId(), (Long) session.getAttribute("POLICY_ID"), requestObject);
            }
            // Stored so that doAction, editEnrollmentData, getEnabledAuths and setDisabledAuths
            // work on this token. IS_SUBFRAME_REQUEST is false when the parameter is missing.
            session.setAttribute("ENROLLMENT_TOKEN", enrollmentToken);
            session.setAttribute("IS_SUBFRAME_REQUEST", requestObject.optBoolean("IS_SUBFRAME_REQUEST"));

            // A user who is not yet enrolled but still has authenticators to enroll is passed to
            // doAction, which writes its own response. responseObject stays empty on this path.
            if (!enrollmentToken.isEnrolled() && enrollmentToken.containsEnrollableAuths()) {
                doAction(request, response);
            }
            else {
                // The forced-TFA-enrollment flag is cleared once the user reaches the list view.
                if (request.getSession().getAttribute("FORCE_ENROLL_TFA") != null) {
                    request.getSession().removeAttribute("FORCE_ENROLL_TFA");
                }

                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
                // Enabled authenticator ids for the token's policy in each access module. They are
                // used only to label each enrolled authenticator with the modules it serves.
                List<Long> rpMfaDetails = (List<Long>) MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(), MFAConstants.MFAAccessModule.RESET_MODULE_ID).get("ENABLED_AUTHS");
                List<Long> uaMfaDetails = (List<Long>) MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(), MFAConstants.MFAAccessModule.UNLOCK_MODULE_ID).get("ENABLED_AUTHS");
                List<Long> tfaDetails = (List<Long>) MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(), MFAConstants.MFAAccessModule.PRODUCT_LOGIN_MODULE_ID).get("ENABLED_AUTHS");
                List<Long> ssoMfaDetails = (List<Long>) MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(), MFAConstants.MFAAccessModule.SSO_LOGIN_MODULE_ID).get("ENABLED_AUTHS");
                List<Long> winTFADetails = (List<Long>) MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(), MFAConstants.MFAAccessModule.MACHINE_LOGIN_MODULE_ID).get("ENABLED_AUTHS");
                List<Long> vpnMFADetails = (List<Long>) MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(), MFAConstants.MFAAccessModule.VPN_LOGIN_MODULE_ID).get("ENABLED_AUTHS");
                List<Long> owaMFADetails = (List<Long>) MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(), MFAConstants.MFAAccessModule.OWA_LOGIN_MODULE_ID).get("ENABLED_AUTHS");
                List<Long> offlineMFADetails = (List<Long>) MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(), MFAConstants.MFAAccessModule.OFFLINE_LOGIN_MODULE_ID).get("ENABLED_AUTHS");
                // Localized module names, looked up once so the loop below only appends them.
                String tfaString = rb.getString("adssp.selfservice.enrollment.configured_modes.adssp_login");
                String ssoMfaString = rb.getString("adssp.configuration.mfa.sso_apps_mfa.module_name");
                String winTFAString = rb.getString("adssp.admin.policies.gina_install.module_windows_tfa");
                String rpString = rb.getString("adssp.selfservice.enrollment.configured_modes.reset_password");
                String UAString = rb.getString("adssp.selfservice.enrollment.configured_modes.unlock_account");
                String owaMFAString = rb.getString("adssp.configuration.mfa.endpoint.owa_mfa.module_name");
                String vpnMFAString = rb.getString("adssp.configuration.mfa.endpoint.vpn_mfa.module_name");
                String offlineMFAString = rb.getString("adssp.configuration.mfa.endpoint.offline_mfa.module_name");
                // For each enrolled id, the authenticator class named under AUTHENTICATOR_CLASS in
                // the details keyed by the id string is loaded reflectively. A new instance then
                // fills authData through loadListViewData.
                for (Long authId : enrollmentToken.getEnrolledAuths()) {
                    JSONObject authData = new JSONObject();
                    JSONObject authObject = MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(authId));
                    Class c = Class.forName(authObject.optString("AUTHENTICATOR_CLASS", null));
                    MultiFactAuthenticatorInterface authInstance = (MultiFactAuthenticatorInterface) c.newInstance();
                    authInstance.loadListViewData(requestObject, authData);
                    // Labels are collected in a fixed order: reset password, unlock account,
                    // product login, SSO apps, Windows, VPN, OWA, offline.
                    List<String> enabledMfaModulesTextList = new ArrayList<String>();
                    if (rpMfaDetails.contains(authId)) {
                        enabledMfaModulesTextList.add(rpString);
                    }
                    if (uaMfaDetails.contains(authId)) {
                        enabledMfaModulesTextList.add(UAString);
                    }
                    if (tfaDetails.contains(authId)) {
                        enabledMfaModulesTextList.add(tfaString);
                    }
                    if (ssoMfaDetails.contains(authId)) {
                        enabledMfaModulesTextList.add(ssoMfaString);
                    }
                    if (winTFADetails.contains(authId)) {
                        enabledMfaModulesTextList.add(winTFAString);
                    }
                    if (vpnMFADetails.contains(authId)) {
                        enabledMfaModulesTextList.add(vpnMFAString);
                    }
                    if (owaMFADetails.contains(authId)) {
                        enabledMfaModulesTextList.add(owaMFAString);
                    }
                    if (offlineMFADetails.contains(authId)) {
                        enabledMfaModulesTextList.add(offlineMFAString);
                    }
                    // The sentence is the localized prefix, then the labels joined by ", ", then a
                    // period. Prefix P with labels A and B gives "P A, B.". With no labels,
                    // CONFIGURED_MODE is not set.
                    if (enabledMfaModulesTextList.size() > 0) {
                        StringBuilder enabledMfaModulesText = new StringBuilder(rb.getString("adssp.selfservice.enrollment.common.configured_modes.one"));
                        enabledMfaModulesText.append(" ").append(enabledMfaModulesTextList.get(0));
                        for (int i = 1; i < enabledMfaModulesTextList.size(); i++) {
                            enabledMfaModulesText.append(", ").append(enabledMfaModulesTextList.get(i));
                        }
                        enabledMfaModulesText.append(".");
                        authData.put("CONFIGURED_MODE", enabledMfaModulesText.toString());
                    }
                    // Each authenticator's data is keyed by its id as a string, which is also how
                    // the security-question and FIDO checks below detect an existing entry.
                    responseObject.put(Long.toString(authId), authData);
                }

                // Security questions and FIDO are listed even when not enrolled, as long as the
                // token has them enabled and the enrolled loop has not already added them.
                if (enrollmentToken.getEnabledAuths().contains(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID) && !responseObject.has(Long.toString(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID))) {
                    Class c = Class.forName(MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID)).optString("AUTHENTICATOR_CLASS", null));
                    MultiFactAuthenticatorInterface authInstance = (MultiFactAuthenticatorInterface) c.newInstance();
                    JSONObject authData = new JSONObject();
                    authInstance.loadListViewData(requestObject, authData);
                    responseObject.put(Long.toString(MFAConfigurationHandler.AD_SQA_VERIFICATION_ID), authData);
                }

                if (enrollmentToken.getEnabledAuths().contains(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID) && !responseObject.has(Long.toString(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID))) {
                    Class c = Class.forName(MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_CLASS", null));
                    MultiFactAuthenticatorInterface authInstance = (MultiFactAuthenticatorInterface) c.newInstance();
                    JSONObject authData = new JSONObject();
                    authInstance.loadListViewData(requestObject, authData);
                    responseObject.put(Long.toString(MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID), authData);
                }

                // The manage option counts only the product login, Windows, SSO and OWA modules.
                // Enabled authenticators in reset, unlock, VPN or offline do not turn it on.
                responseObject.put("SHOW_MANAGE", tfaDetails.size() > 0 || winTFADetails.size() > 0 || ssoMfaDetails.size() > 0 || owaMFADetails.size() > 0);

                // Only the policy value "1" enables backup verification codes; any other value,
                // including null, disables them.
                String isBackupVCEnabled = MFAUtil.getRequiredPCValue(enrollmentToken.getPolicyId(), "BACKUP_VERIFICATION_CODE_ENABLED", "SSPSecurity");
                responseObject.put("SHOW_BACKUP_VC_MANAGE", "1".equals(isBackupVCEnabled));

                if ("1".equals(isBackupVCEnabled)) {
                    // The last generation time is added only when one exists.
                    String generatedTime = BackupVerificationCodeHandler.getBackupVerificationCodeGeneratedTime(enrollmentToken.getLoginId(), enrollmentToken.getLoginId(), true);
                    if (generatedTime != null) {
                        responseObject.put("BACKUP_VC_LAST_GENERATED_TIME", generatedTime);
                    }
                }

                // Optional authenticators are the enabled ones minus the enrolled ones, computed
                // on copies so the token's lists are not changed. Example: enabled [1, 3, 7] and
                // enrolled [3] give optional [1, 7].
                List<Long> enrolledAuths = new ArrayList<Long>(enrollmentToken.getEnrolledAuths());
                List<Long> optionalAuths = new ArrayList<Long>(enrollmentToken.getEnabledAuths());
                optionalAuths.removeAll(enrolledAuths);

                Boolean isHardwareToken = TOTPUtil.isHardwareToken(enrollmentToken.getPolicyId());
                // The custom TOTP name and logo are sent only while that authenticator is still
                // optional.
                if(optionalAuths.contains(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID)){
                    JSONObject totpConfigDetails = TOTPUtil.getConfigurationDetails(enrollmentToken.getPolicyId(), MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
                    responseObject.put("CUSTOM_TOTP_AUTH_NAME", totpConfigDetails.optString("AUTHENTICATOR_NAME", null));
                    responseObject.put("CUSTOM_TOTP_AUTH_LOGO", totpConfigDetails.optString("AUTH_LOGO", null));
                }
                responseObject.put("IS_HARDWARE_TOKEN", isHardwareToken);
                responseObject.put("IS_SEC_MAIL_ENROLLMENT_ALLOWED", VCMailAuthenticator.isSecondaryMailEnrollmentAllowed(enrollmentToken.getPolicyId()));
                responseObject.put("IS_SEC_MOBILE_ENROLLMENT_ALLOWED", VCMobileAuthenticator.isSecondaryMobileEnrollmentAllowed(enrollmentToken.getPolicyId()));
                // Both lists are reordered by the handler's default priority before being sent.
                responseObject.put("ENROLLED_AUTHS", EnrollmentHandler.getAuthsByDefaultPriority(enrolledAuths));
                responseObject.put("OPTIONAL_AUTHS", EnrollmentHandler.getAuthsByDefaultPriority(optionalAuths));
                // IS_ENROLLED is true once the token has no enrollable authenticators left.
                responseObject.put("IS_ENROLLED", !enrollmentToken.containsEnrollableAuths());
                responseObject.put("LOAD", "N/A");
                responseObject.put("LOAD_LIST_VIEW", true);

                // The TFA-skipped flag is used once. After this response is built from the old
                // token, the session gets a freshly loaded token, so the next call sees stored
                // state.
                if (session.getAttribute("IS_TFA_SKIPPED_USER") != null) {
                    session.removeAttribute("IS_TFA_SKIPPED_USER");
                    session.setAttribute("ENROLLMENT_TOKEN", EnrollmentHandler.getProductEnrollmentToken(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject));
                }
            }
        }
        catch (Exception e) {
            // Only the message is logged. The "Invalid module params" failure is answered with 401
            // and a Location header, and the JSON write below still follows.
            LOGGER.log(Level.SEVERE, e.getMessage());
            if("Invalid module params".equalsIgnoreCase(e.getMessage())) {
                    response.setHeader("Location", "/Unauthorized.do");
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            }
        } 

        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * This method handles the edit enrollment actions of a user by calling the respective handlers of individual authenticators.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception if any error occurs
     */
    public void editEnrollmentData(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        HttpSession session = request.getSession(false);
        // The token is read before the try, and the finally block reads it again. The method
        // therefore relies on getListViewData having stored one.
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        // REGISTER is the default. It becomes MODIFY when the user's stored enrollment type
        // already has this authenticator's bit, and only the REGISTRATION_SUCCESS acknowledgement
        // uses it.
        String enrollmentAction = "REGISTER";

        try {

            CommonUtil.parseRequest(request, requestObject);
            MFAUtil.parseRequestForMFA(request, requestObject);

            if (!enrollmentToken.isEnrolled() && enrollmentToken.containsEnrollableAuths()) {
                doAction(request, response);
            }
            else {
                // optLong yields 0 when AUTH_ID is missing or not numeric.
                long authId = requestObject.optLong("AUTH_ID");
                Long enrollmentType = EnrollmentHandler.getEnrollmentType((Long) session.getAttribute("ADMP_SESSION_LOGIN_ID"));
                // authIdVsEnrollment maps an authenticator id to its bit in the enrollment-type
                // mask. Example: entry 4 and stored type 6 give 6 & 4 = 4, which is non-zero, so
                // MODIFY.
                if ((enrollmentType & EnrollmentHandler.authIdVsEnrollment[(int) authId]) != 0) {
                    enrollmentAction = "MODIFY";
                }
                // Only ids 1 to 20 reach an authenticator, the same range that getEnabledAuths and
                // setDisabledAuths use. Anything else yields "INVALID AUTH_ID" and hides the
                // overflow.
                if (authId > 0 && authId <= 20) {
                    // Non-REMOVE actions go straight to the authenticator. A REMOVE goes through
                    // only if isAbleToRemove agrees, and that call may itself write status into
                    // responseObject.
                    if (!requestObject.optString("ACTION").equalsIgnoreCase("REMOVE") || EnrollmentHandler.isAbleToRemove(enrollmentToken, authId, enrollmentToken.getPolicyId(), requestObject, responseObject)) {
                        JSONObject authObject = MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(authId));
                        // The enrollment blocking flag and the blocking module type are put in the
                        // session before the authenticator's action runs.
                        Boolean isModuleEnabled = MFAUtil.isModuleEnabled(enrollmentToken.getPolicyId(), MFAConstants.BlockingModule.ENROLLMENT.getBitValue());
                        session.setAttribute("IS_MODULE_BLOCKING_ENABLED", isModuleEnabled);
                        session.setAttribute("BLOCKING_MODULE_TYPE", MFAConstants.BlockingModule.ENROLLMENT.getBitValue());
                        Class c = Class.forName(authObject.optString("AUTHENTICATOR_CLASS", null));
                        MultiFactAuthenticatorInterface authInstance = (MultiFactAuthenticatorInterface) c.newInstance();
                        // REVERT_BACK runs the authenticator's back handling in the ENROLLMENT
                        // context and marks the response as an edit. It still goes on to
                        // doEnrollmentAction.
                        if (requestObject.optBoolean("REVERT_BACK")) {
                            authInstance.handleBack(requestObject, "ENROLLMENT");
                            responseObject.put("iseditEnrollment", true);
                        }
                        // Authenticators report outcomes by throwing ADSSPException. When they do,
                        // the remaining-attempts lookup and isOverflowHidden below are skipped and
                        // the catch block decides the response.
                        authInstance.doEnrollmentAction(requestObject, responseObject);
                        // Remaining attempts are reported only when enrollment blocking is on and
                        // the blocked-details object carries that key.
                        if (isModuleEnabled) {
                            JSONObject userBlockedDetails = MFAUtil.getUserBlockedDetails(enrollmentToken.getPolicyId(), enrollmentToken.getLoginId());
                            if (userBlockedDetails.has("attemptsRemaining")) {
                                responseObject.put("ATTEMPTS_REMAINING", userBlockedDetails.optLong("attemptsRemaining"));
                            }
                        }
                        responseObject.put("isOverflowHidden", false);
                    }
                }
                else {
                    responseObject.put("eSTATUS", "INVALID AUTH_ID");
                    responseObject.put("isOverflowHidden", true);
                }
                // An eSTATUS marks a failure. The session's failure list is reset and this id
                // recorded. Methods outside the unsupported-acknowledgement list turn on
                // notifications for the token, and the failure acknowledgement is then sent as
                // DISENROLLMENT for a REMOVE or as ENROLLMENT_MODIFICATION otherwise.
                if(responseObject.has("eSTATUS")){
                    session.removeAttribute("authListFailure"); 
                    EnrollmentHandler.setAuthListFailure(session, authId);
                    if (!new ArrayList<Long>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_ENROLLMENT_ACKNOWLEDGEMENT_METHODS)).contains(authId)) {
                        // The flag is only ever set to true here, so once set on this token it
                        // stays on for later requests that use the same token.
                        enrollmentToken.setSupportEnrollmentAckNotification(true);
                    } 
                    if(enrollmentToken.isSupportEnrollmentAckNotification()){
                        if (!requestObject.optString("ACTION").equalsIgnoreCase("REMOVE")){
                            EnrollmentHandler.sendEnrollmentFailureAcknowledgment(requestObject, enrollmentToken.getPolicyId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), "ENROLLMENT_MODIFICATION");
                        } else if (requestObject.optString("ACTION").equalsIgnoreCase("REMOVE")){
                            EnrollmentHandler.sendEnrollmentFailureAcknowledgment(requestObject, enrollmentToken.getPolicyId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), "DISENROLLMENT");
                        }
                    } 
                }
            }
        }
        catch (ADSSPException e) {
            // Both success messages add AUTH_ID to the token's enrolled list and rebuild the
            // session's authList. The acknowledgement check reads the token's current auth id, not
            // AUTH_ID.
            if (e.getMessage().equalsIgnoreCase("REGISTRATION_SUCCESS") || e.getMessage().equalsIgnoreCase("SUCCESS")) {
                enrollmentToken.addEnrolledAuths(requestObject.optLong("AUTH_ID"));
                session.removeAttribute("authList");
                Long authId = enrollmentToken.getCurrentAuthId();
                EnrollmentHandler.setAuthList(session, requestObject.optLong("AUTH_ID"));
                if (!new ArrayList<Long>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_ENROLLMENT_ACKNOWLEDGEMENT_METHODS)).contains(authId)) {
                    enrollmentToken.setSupportEnrollmentAckNotification(true);
                }
                // REGISTRATION_SUCCESS sends an enrolment acknowledgement, either
                // ENROLLMENT_MODIFICATION or NEW_USER_ENROLLMENT depending on enrollmentAction.
                // Plain SUCCESS sends DISENROLLMENT.
                if (e.getMessage().equalsIgnoreCase("REGISTRATION_SUCCESS")) {
                    if (enrollmentToken.isSupportEnrollmentAckNotification()) {
                        if (enrollmentAction.equals("MODIFY")) {
                            EnrollmentHandler.sendEnrolledAcknowledgement(requestObject, enrollmentToken.getPolicyId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), "ENROLLMENT_MODIFICATION");
                        }
                        else {
                            EnrollmentHandler.sendEnrolledAcknowledgement(requestObject, enrollmentToken.getPolicyId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), "NEW_USER_ENROLLMENT");
                        }
                    }
                } else if (e.getMessage().equalsIgnoreCase(("SUCCESS")) && enrollmentToken.isSupportEnrollmentAckNotification()) {
                    EnrollmentHandler.sendEnrolledAcknowledgement(requestObject, enrollmentToken.getPolicyId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), "DISENROLLMENT");
                }
                // A REMOVE takes the id back out of the token unless the removal was flagged as
                // not allowed.
                if (requestObject.optString("ACTION").equalsIgnoreCase("REMOVE") && !responseObject.optBoolean("ENROLLMENT_REMOVAL_NOT_ALLOWED")) {
                    enrollmentToken.removeEnrolledAuths(requestObject.optLong("AUTH_ID"));
                }
                // The token is reloaded from storage, and that fresh token, not the one edited
                // above, is stored in the session below.
                enrollmentToken = EnrollmentHandler.getProductEnrollmentToken(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), requestObject);

                // SUCCESS updates the stored enrollment type using the login id and the single
                // AUTH_ID. REGISTRATION_SUCCESS updates it from the whole reloaded token.
                if (e.getMessage().equalsIgnoreCase("SUCCESS")) {
                    authId = requestObject.optLong("AUTH_ID");
                    EnrollmentHandler.updateEnrollmentType(enrollmentToken.getLoginId(), true, authId, true);
                }
                else {
                    EnrollmentHandler.updateEnrollmentType(enrollmentToken, true);
                }
                session.setAttribute("ENROLLMENT_TOKEN", enrollmentToken);
                responseObject.put("LOAD", "N/A");
            }
            else if (e.getMessage().equalsIgnoreCase("adssp.security.que.rp.ua.page.account.blocked")) {
                // A blocked account logs the user out, points the client at the login failure page
                // and reports ATTEMPT_REACHED.
                String url = request.getContextPath();
                url += "/showLogin.cc?action=authenticationFailed&isFromTFA=true";
                responseObject.put("REPLACE_LOCATION", url);
                responseObject.put("eSTATUS", "ATTEMPT_REACHED");
                AuthHandler.logout(request, response);
                request.getSession().setAttribute("ENROLLMENT_ERROR", e.getMessage());
            }
            else if ("VC_OTP_ATTEMPT_THRESHOLD_REACHED".equalsIgnoreCase(e.getMessage())) {
                // An exhausted OTP allowance invalidates the session and sends 302 without a JSON
                // body. The finally block still reads the local token, which stays usable.
                session.invalidate();
                response.sendError(HttpServletResponse.SC_MOVED_TEMPORARILY);
                return;
            }
        } 
        catch (Exception e) {
            // Other failures are only logged, and whatever responseObject holds so far is still
            // sent.
            LOGGER.log(Level.SEVERE, "Error Occurred While : " + e.getMessage(), e);
        } 
        finally {
            // The user and domain names are added on every path, so every written response
            // identifies whose enrollment it describes.
            responseObject.put("DOMAIN_USER_NAME", enrollmentToken.getLoginName());
            responseObject.put("DOMAIN_NAME", enrollmentToken.getDomainName());
        }
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * This method returns the enrolled authenticators' details for each MFA module along with the module settings.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception if any error occurs
     */
    public void getEnabledAuths(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject requestObject = new JSONObject();
        JSONObject responseObject = new JSONObject();
        HttpSession session = request.getSession(false);

        try {

            // Uses the token stored in the session. For the product login, SSO, Windows, OWA and
            // offline modules both enabled and mandatory ids are read; for reset, unlock and VPN
            // only enabled ids are read.
            EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
            CommonUtil.parseRequest(request, requestObject);
            List<Long> rpMfaDetails = (List<Long>) MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(), MFAConstants.MFAAccessModule.RESET_MODULE_ID).get("ENABLED_AUTHS");
            List<Long> uaMfaDetails = (List<Long>) MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(), MFAConstants.MFAAccessModule.UNLOCK_MODULE_ID).get("ENABLED_AUTHS");
            Hashtable<String, List<Long>> tfaDetails = MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(), MFAConstants.MFAAccessModule.PRODUCT_LOGIN_MODULE_ID);
            List<Long> tfaEnabledAuthDetails = tfaDetails.get("ENABLED_AUTHS");
            List<Long> tfaMandatoryAuthDetails = tfaDetails.get("MANDATORY_AUTHS");
            Hashtable<String, List<Long>> ssoMfaDetails = MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(), MFAConstants.MFAAccessModule.SSO_LOGIN_MODULE_ID);
            List<Long> ssoMfaEnabledAuthDetails = ssoMfaDetails.get("ENABLED_AUTHS");
            List<Long> ssoMfaMandatoryAuthDetails = ssoMfaDetails.get("MANDATORY_AUTHS");
            Hashtable<String, List<Long>> winTFADetails = MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(), MFAConstants.MFAAccessModule.MACHINE_LOGIN_MODULE_ID);
            List<Long> winTFAEnabledAuthDetails = winTFADetails.get("ENABLED_AUTHS");
            List<Long> winTFAMandatoryAuthDetails = winTFADetails.get("MANDATORY_AUTHS");
            List<Long> vpnMFADetails = (List<Long>) MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(), MFAConstants.MFAAccessModule.VPN_LOGIN_MODULE_ID).get("ENABLED_AUTHS");
            Hashtable<String, List<Long>> owaMFADetails = MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(), MFAConstants.MFAAccessModule.OWA_LOGIN_MODULE_ID);
            List<Long> owaMFAEnabledAuthDetails = owaMFADetails.get("ENABLED_AUTHS");
            List<Long> owaMFAMandatoryAuthDetails = owaMFADetails.get("MANDATORY_AUTHS");
            Hashtable<String, List<Long>> offlineMFADetails = MFAConfigurationHandler.getAuthDetails(enrollmentToken.getPolicyId(), MFAConstants.MFAAccessModule.OFFLINE_LOGIN_MODULE_ID);
            List<Long> offlineMFAEnabledAuthDetails = offlineMFADetails.get("ENABLED_AUTHS");
            List<Long> offlineMFAMandatoryAuthDetails = offlineMFADetails.get("MANDATORY_AUTHS");
            
            JSONArray authDetails = new JSONArray();
            JSONArray requiredColumns = new JSONArray();
            requiredColumns.put("DISABLED_TFA_ENROLLMENTS").put("DISABLED_WIN_TFA_ENROLLMENTS");

            // All masks start at 0, meaning nothing is disabled, and keep that value when the user
            // has no property row.
            Long tfaDisabledAuths = 0l, winTFADisabledAuths = 0l, owaMFADisabledAuths = 0l, offlineMFADisabledAuths = 0l, ssoMFADisabledAuths = 0l;

            // The first SSPUserPropertyMap row for the token's login id supplies the per-module
            // disabled-enrollment masks.
            Criteria criteria = new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), enrollmentToken.getLoginId(), 0);
            DataObject dataObject = CommonUtil.getPersistence().get("SSPUserPropertyMap", criteria);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("SSPUserPropertyMap");
                tfaDisabledAuths = (Long) row.get("DISABLED_TFA_ENROLLMENTS");
                winTFADisabledAuths = (Long) row.get("DISABLED_WIN_TFA_ENROLLMENTS");
                owaMFADisabledAuths = (Long) row.get("DISABLED_OWA_MFA_ENROLLMENTS");
                offlineMFADisabledAuths = (Long) row.get("DISABLED_OFFLINE_MFA_ENROLLMENTS");
                ssoMFADisabledAuths = (Long) row.get("DISABLED_SSO_APPS_MFA_ENROLLMENTS");
            }

            JSONObject authenticatorDetails = MFAConfigurationHandler.getAuthenticatorDetails();

            boolean isAnyTFAEnabled = false, isAnyWinTFAEnabled = false, isAnyOwaMFAEnabled = false, isAnyOfflineMFAEnabled = false, isAnySSOMFAEnabled = false;
            // Authenticator ids 1 to 20 are scanned in ascending order, so the output array is
            // ordered by id.
            for (long authId = 1; authId <= 20; authId++) {

                boolean rpMfaEnabled = rpMfaDetails.contains(authId);
                boolean uaMfaEnabled = uaMfaDetails.contains(authId);
                boolean tfaEnabled = tfaEnabledAuthDetails.contains(authId);
                boolean winTFAEnabled = winTFAEnabledAuthDetails.contains(authId);
                boolean ssoMFAEnabled = ssoMfaEnabledAuthDetails.contains(authId);
                boolean vpnMFAEnabled = vpnMFADetails.contains(authId);
                boolean owaMFAEnabled = owaMFAEnabledAuthDetails.contains(authId);
                boolean offlineMFAEnabled = offlineMFAEnabledAuthDetails.contains(authId);

                // An authenticator appears only if it is enrolled and enabled in at least one
                // module.
                if ((rpMfaEnabled || uaMfaEnabled || tfaEnabled || winTFAEnabled || ssoMFAEnabled || vpnMFAEnabled || owaMFAEnabled || offlineMFAEnabled) && enrollmentToken.getEnrolledAuths().contains(authId)) {

                    long enrollmentType = EnrollmentHandler.authIdVsEnrollment[(int) authId];
                    JSONObject authDetail = new JSONObject();
                    authDetail.put("IS_TFA_ENABLED", tfaEnabled);
                    // An authenticator counts as disabled for a module only when all of its
                    // enrollment bits are set in that module's mask. Example: bit 8 and mask 13
                    // give 13 & 8 = 8, so it is disabled; mask 5 gives 0, so it is not.
                    authDetail.put("DISABLE_MODE_FOR_TFA", (tfaDisabledAuths & enrollmentType) == enrollmentType);
                    // Once any enrolled, enabled authenticator is found that is not disabled for
                    // the module, the module's "any enabled" flag turns true and stays true.
                    if (tfaEnabled && !isAnyTFAEnabled) {
                        isAnyTFAEnabled = !authDetail.optBoolean("DISABLE_MODE_FOR_TFA");
                    }
                    authDetail.put("IS_SSO_APPS_MFA_ENABLED", ssoMFAEnabled);
                    authDetail.put("DISABLE_MODE_FOR_SSO_APPS_MFA", (ssoMFADisabledAuths & enrollmentType) == enrollmentType);
                     
                    if (ssoMFAEnabled && !isAnySSOMFAEnabled) {
                        isAnySSOMFAEnabled = !authDetail.optBoolean("DISABLE_MODE_FOR_SSO_APPS_MFA");
                    }
                    
                    authDetail.put("IS_WIN_TFA_ENABLED", winTFAEnabled);
                    authDetail.put("DISABLE_MODE_FOR_WIN_TFA", (winTFADisabledAuths & enrollmentType) == enrollmentType);
                    if (winTFAEnabled && !isAnyWinTFAEnabled) {
                        isAnyWinTFAEnabled = !authDetail.optBoolean("DISABLE_MODE_FOR_WIN_TFA");
                    }
                    authDetail.put("IS_RP_MFA_ENABLED", rpMfaEnabled);
                    authDetail.put("IS_UA_MFA_ENABLED", uaMfaEnabled);
                    authDetail.put("IS_VPN_MFA_ENABLED", vpnMFAEnabled);
                    authDetail.put("IS_OWA_MFA_ENABLED", owaMFAEnabled);
                    authDetail.put("DISABLE_MODE_FOR_OWA_MFA", (owaMFADisabledAuths & enrollmentType) == enrollmentType);
                    if (owaMFAEnabled && !isAnyOwaMFAEnabled) {
                        isAnyOwaMFAEnabled = !authDetail.optBoolean("DISABLE_MODE_FOR_OWA_MFA");
                    }
                    authDetail.put("IS_OFFLINE_MFA_ENABLED", offlineMFAEnabled);
                    authDetail.put("DISABLE_MODE_FOR_OFFLINE_MFA", (offlineMFADisabledAuths & enrollmentType) == enrollmentType);
                    if (offlineMFAEnabled && !isAnyOfflineMFAEnabled) {
                        isAnyOfflineMFAEnabled = !authDetail.optBoolean("DISABLE_MODE_FOR_OFFLINE_MFA");
                    }
                    authDetail.put("AUTHENTICATOR_DISPLAY_NAME", authenticatorDetails.getJSONObject(Long.toString(authId)).optString("AUTHENTICATOR_DISPLAY_NAME"));
                    
                    // The custom TOTP authenticator shows the name configured in the policy, not
                    // the generic display name.
                    if (authId == MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID) {
                                authDetail.put("AUTHENTICATOR_DISPLAY_NAME", TOTPUtil.getConfigurationDetails(enrollmentToken.getPolicyId(), MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID).optString("AUTHENTICATOR_NAME", null));
                    }
                    else {
                        authDetail.put("AUTHENTICATOR_DISPLAY_NAME", authenticatorDetails.getJSONObject(Long.toString(authId)).optString("AUTHENTICATOR_DISPLAY_NAME"));
                    }
                    authDetail.put("AUTHENTICATOR_ID", authId);
                    authDetail.put("IS_TFA_MANDATORY", tfaMandatoryAuthDetails.contains(authId));
                    authDetail.put("IS_SSO_APPS_MFA_MANDATORY", ssoMfaMandatoryAuthDetails.contains(authId));
                    authDetail.put("IS_WIN_TFA_MANDATORY", winTFAMandatoryAuthDetails.contains(authId));
                    authDetail.put("IS_OWA_MFA_MANDATORY", owaMFAMandatoryAuthDetails.contains(authId));
                    authDetail.put("IS_OFFLINE_MFA_MANDATORY", offlineMFAMandatoryAuthDetails.contains(authId));
                    authDetails.put(authDetail);
                }
            }
            // When a module has enabled authenticators but every listed one is disabled, the first
            // enabled, enrolled entry is shown as not disabled, so the page shows at least one
            // active authenticator. The same repair is applied to SSO, Windows, OWA and offline
            // below.
            if (tfaEnabledAuthDetails.size() > 0 && !isAnyTFAEnabled) {
                for (int i = 0; i < authDetails.length(); i++) {
                    JSONObject authDetail = authDetails.getJSONObject(i);
                    if (authDetail.optBoolean("IS_TFA_ENABLED") && enrollmentToken.getEnrolledAuths().contains(authDetail.optLong("AUTHENTICATOR_ID"))) {
                        authDetail.put("DISABLE_MODE_FOR_TFA", false);
                        break;
                    }
                }
            }
            if (ssoMfaEnabledAuthDetails.size() > 0 && !isAnySSOMFAEnabled) {
                for (int i = 0; i < authDetails.length(); i++) {
                    JSONObject authDetail = authDetails.getJSONObject(i);
                    if (authDetail.optBoolean("IS_SSO_APPS_MFA_ENABLED") && enrollmentToken.getEnrolledAuths().contains(authDetail.optLong("AUTHENTICATOR_ID"))) {
                        authDetail.put("DISABLE_MODE_FOR_SSO_APPS_MFA", false);
                        break;
                    }
                }
            }
            if (winTFAEnabledAuthDetails.size() > 0 && !isAnyWinTFAEnabled) {
                for (int i = 0; i < authDetails.length(); i++) {
                    JSONObject authDetail = authDetails.getJSONObject(i);
                    if (authDetail.optBoolean("IS_WIN_TFA_ENABLED") && enrollmentToken.getEnrolledAuths().contains(authDetail.optLong("AUTHENTICATOR_ID"))) {
                        authDetail.put("DISABLE_MODE_FOR_WIN_TFA", false);
                        break;
                    }
                }
            }
            if (owaMFADetails.size() > 0 && !isAnyOwaMFAEnabled) {
                for (int i = 0; i < authDetails.length(); i++) {
                    JSONObject authDetail = authDetails.getJSONObject(i);
                    if (authDetail.optBoolean("IS_OWA_MFA_ENABLED") && enrollmentToken.getEnrolledAuths().contains(authDetail.optLong("AUTHENTICATOR_ID"))) {
                        authDetail.put("DISABLE_MODE_FOR_OWA_MFA", false);
                        break;
                    }
                }
            }
            if (offlineMFADetails.size() > 0 && !isAnyOfflineMFAEnabled) {
                for (int i = 0; i < authDetails.length(); i++) {
                    JSONObject authDetail = authDetails.getJSONObject(i);
                    if (authDetail.optBoolean("IS_OFFLINE_MFA_ENABLED") && enrollmentToken.getEnrolledAuths().contains(authDetail.optLong("AUTHENTICATOR_ID"))) {
                        authDetail.put("DISABLE_MODE_FOR_OFFLINE_MFA", false);
                        break;
                    }
                }
            }
            JSONObject advancedAuthDetails = new JSONObject();
            advancedAuthDetails.put("AUTH_DETAILS", authDetails);
            advancedAuthDetails.put("IS_TFA_ENABLED", tfaEnabledAuthDetails.size() > 0);
            // Reset and unlock MFA are reported as enabled only when the policy allows enrollment.
            if(PolicyHandler.isEnrollAllowed(enrollmentToken.getPolicyId()))  {
                advancedAuthDetails.put("IS_RP_MFA_ENABLED", rpMfaDetails.size() > 0);
                advancedAuthDetails.put("IS_UA_MFA_ENABLED", uaMfaDetails.size() > 0);
            }
            else {
                advancedAuthDetails.put("IS_RP_MFA_ENABLED", false);
                advancedAuthDetails.put("IS_UA_MFA_ENABLED", false);
            }

            // Windows, VPN, OWA and offline flags need the ENDPOINT_MFA module licence. VPN, OWA
            // and offline each also need their own feature licence, while SSO apps depends only on
            // its own feature licence.
            LicenseManager licenseMgr = LicenseManager.getInstance();
            Boolean isMFAModLicensed = licenseMgr.isModuleLicensed("ENDPOINT_MFA");
            Boolean isSSOAppsModuleLicensed = LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_SSO_MFA);
            if (isMFAModLicensed) {
                advancedAuthDetails.put("IS_WIN_TFA_ENABLED", winTFAEnabledAuthDetails.size() > 0);
                advancedAuthDetails.put("IS_VPN_MFA_ENABLED", vpnMFADetails.size() > 0 && LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_VPN_MFA));
                advancedAuthDetails.put("IS_OWA_MFA_ENABLED", owaMFAEnabledAuthDetails.size() > 0 && LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_OWA_MFA));
                advancedAuthDetails.put("IS_OFFLINE_MFA_ENABLED", offlineMFAEnabledAuthDetails.size() > 0 && LicenseComponentUtil.isFeatureLicensed(LicenseComponentUtil.LICENSE_FEATURES.ENDPOINT_MACHINE_OFFLINE_MFA));
            } else {
                advancedAuthDetails.put("IS_WIN_TFA_ENABLED", false);
                advancedAuthDetails.put("IS_VPN_MFA_ENABLED", false);
                advancedAuthDetails.put("IS_OWA_MFA_ENABLED", false);
                advancedAuthDetails.put("IS_OFFLINE_MFA_ENABLED", false);
            }
            
            if(isSSOAppsModuleLicensed) {
            	advancedAuthDetails.put("IS_SSO_APPS_MFA_ENABLED", ssoMfaEnabledAuthDetails.size() > 0);
            } else {
            	advancedAuthDetails.put("IS_SSO_APPS_MFA_ENABLED", false);            
            }
            
            JSONArray columns = new JSONArray();
            columns.put("RP_MFA_NO_OF_FACTORS").put("UA_MFA_NO_OF_FACTORS").put("PRODUCT_MFA_NO_OF_FACTORS").put("SYSTEM_MFA_NO_OF_FACTORS").put("VPN_MFA_NO_OF_FACTORS").put("SSO_APPS_MFA_NO_OF_FACTORS").put("OWA_MFA_NO_OF_FACTORS");
            // Each factor count defaults to 1 when the policy value is missing.
            JSONObject values = MFAUtil.getRequiredPCValues(enrollmentToken.getPolicyId(), columns, "SSPSecurity");
            advancedAuthDetails.put("RP_MFA_NO_OF_FACTORS", values.optInt("RP_MFA_NO_OF_FACTORS", 1));
            advancedAuthDetails.put("UA_MFA_NO_OF_FACTORS", values.optInt("UA_MFA_NO_OF_FACTORS", 1));
            advancedAuthDetails.put("PRODUCT_MFA_NO_OF_FACTORS", values.optInt("PRODUCT_MFA_NO_OF_FACTORS", 1));
            advancedAuthDetails.put("SYSTEM_MFA_NO_OF_FACTORS", values.optInt("SYSTEM_MFA_NO_OF_FACTORS", 1));
            advancedAuthDetails.put("VPN_MFA_NO_OF_FACTORS", values.optInt("VPN_MFA_NO_OF_FACTORS", 1));
            advancedAuthDetails.put("OWA_MFA_NO_OF_FACTORS", values.optInt("OWA_MFA_NO_OF_FACTORS", 1));
            advancedAuthDetails.put("SSO_APPS_MFA_NO_OF_FACTORS", values.optInt("SSO_APPS_MFA_NO_OF_FACTORS", 1));
            // The offline factor count comes from a separate settings table. If it is missing or
            // not a number, parseInt throws and the response is sent without ADVANCED_DETAILS.
            int offlineNoOfFactors = Integer.parseInt(MFAUtil.getRequiredPCValue(enrollmentToken.getPolicyId(), "NO_OF_FACTORS", "SSPOfflineMFASettings"));
            advancedAuthDetails.put("OFFLINE_MFA_NO_OF_FACTORS", offlineNoOfFactors);

            responseObject.put("ADVANCED_DETAILS", advancedAuthDetails);
        }
        catch (Exception e) {
            // Any failure in this method results in a response without ADVANCED_DETAILS, because
            // nothing is written into responseObject until the end.
            LOGGER.log(Level.SEVERE, "SelfEnrollmentServlet :: getEnabledAuths : Exception - ", e);
        }

        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * This method updates the authenticators that will have to be disabled for a user.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception if any error occurs
     */
    public void setDisabledAuths(HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONObject requestObject = new JSONObject(), responseObject = new JSONObject();
        HttpSession session = request.getSession(false);

        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        try {

            EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
            CommonUtil.parseRequest(request, requestObject);

            JSONArray columns = new JSONArray();
            columns.put("PRODUCT_MFA_NO_OF_FACTORS").put("SYSTEM_MFA_NO_OF_FACTORS").put("SSO_APPS_MFA_NO_OF_FACTORS").put("OWA_MFA_NO_OF_FACTORS");
            JSONObject values = MFAUtil.getRequiredPCValues(enrollmentToken.getPolicyId(), columns, "SSPSecurity");
            // DISABLED_AUTH_DETAILS arrives URI-encoded and is decoded before being parsed as
            // JSON. Each module's array is optional, and optJSONArray returns null when it is
            // absent.
            JSONObject disabledAuthDetails = new JSONObject(StringUtil.decodeURIComponent(requestObject.optString("DISABLED_AUTH_DETAILS")));
            JSONArray disabledTFAAuths = disabledAuthDetails.optJSONArray("DISABLED_TFA_AUTHS");

            // Every factor-count check runs before anything is written, so a failing check leaves
            // the stored modes unchanged. The thrown text is the localized warning with the
            // required count, followed by " for ", the module heading and " Module", and it is
            // returned as eSTATUS.
            if ((disabledTFAAuths != null) && MFAConfigurationHandler.isNoOfAuthFactorNotSatisfied(enrollmentToken, values.optInt("PRODUCT_MFA_NO_OF_FACTORS"), MFAConstants.MFAAccessModule.PRODUCT_LOGIN_MODULE_ID, disabledTFAAuths)) {
                throw new Exception(MessageFormat.format(rb.getString("adssp.domain_user.enrollment.min_auth.warn_alert"), values.optInt("PRODUCT_MFA_NO_OF_FACTORS")) + " for " + rb.getString("adssp.selfservice.enrollment.manage.heading.adssp_login") + " Module");
            }

            JSONArray disabledSSOMFAAuths = disabledAuthDetails.optJSONArray("DISABLED_SSO_APPS_MFA_AUTHS");

            if ((disabledSSOMFAAuths != null) && MFAConfigurationHandler.isNoOfAuthFactorNotSatisfied(enrollmentToken, values.optInt("SSO_APPS_MFA_NO_OF_FACTORS"), MFAConstants.MFAAccessModule.SSO_LOGIN_MODULE_ID, disabledSSOMFAAuths)) {
                throw new Exception(MessageFormat.format(rb.getString("adssp.domain_user.enrollment.min_auth.warn_alert"), values.optInt("SSO_APPS_MFA_NO_OF_FACTORS")) + " for " + rb.getString("adssp.selfservice.enrollment.manage.heading.cloud_apps") + " Module");
            }

            JSONArray disabledWinTFAAuths = disabledAuthDetails.optJSONArray("DISABLED_WIN_TFA_AUTHS");

            if ((disabledWinTFAAuths != null) && MFAConfigurationHandler.isNoOfAuthFactorNotSatisfied(enrollmentToken, values.optInt("SYSTEM_MFA_NO_OF_FACTORS"), MFAConstants.MFAAccessModule.MACHINE_LOGIN_MODULE_ID, disabledWinTFAAuths)) {
                throw new Exception(MessageFormat.format(rb.getString("adssp.domain_user.enrollment.min_auth.warn_alert"), values.optInt("SYSTEM_MFA_NO_OF_FACTORS")) + " for " + rb.getString("adssp.selfservice.enrollment.manage.heading.endpoint_mfa") + " Module");
            }

            JSONArray disabledOwaMFAAuths = disabledAuthDetails.optJSONArray("DISABLED_OWA_MFA_AUTHS");

            if ((disabledOwaMFAAuths != null) && MFAConfigurationHandler.isNoOfAuthFactorNotSatisfied(enrollmentToken, values.optInt("OWA_MFA_NO_OF_FACTORS"), MFAConstants.MFAAccessModule.OWA_LOGIN_MODULE_ID, disabledOwaMFAAuths)) {
                throw new Exception(MessageFormat.format(rb.getString("adssp.domain_user.enrollment.min_auth.warn_alert"), values.optInt("OWA_MFA_NO_OF_FACTORS")) + " for " + rb.getString("adssp.selfservice.enrollment.manage.heading.owa_mfa") + " Module");
            }
            
            JSONArray disabledOfflineMFAAuths = disabledAuthDetails.optJSONArray("DISABLED_OFFLINE_MFA_AUTHS");
            // A module whose array is absent keeps mask 0 and is stored that way, so nothing is
            // disabled for it.
            Long disabledTFAModes = 0l, disabledWinTFAModes = 0l, disabledOwaMFAModes = 0l, disabledSSOMFAModes = 0l,disabledOfflineMFAModes = 0l;

            // Each authenticator id in range adds its enrollment bit to the module mask. Example:
            // ids [2, 5] with bits 2 and 16 give 18. Ids outside 1 to 20, and non-numbers (which
            // optLong reads as 0), add nothing.
            if (disabledTFAAuths != null) {
                for (int i = 0; i < disabledTFAAuths.length(); i++) {
                    long authId = disabledTFAAuths.optLong(i);
                    if (authId > 0 && authId <= 20) {
                        disabledTFAModes |= EnrollmentHandler.authIdVsEnrollment[(int) authId];
                    }
                }
            }
            
            if (disabledSSOMFAAuths != null) {
                for (int i = 0; i < disabledSSOMFAAuths.length(); i++) {
                    long authId = disabledSSOMFAAuths.optLong(i);
                    if (authId > 0 && authId <= 20) {
                        disabledSSOMFAModes |= EnrollmentHandler.authIdVsEnrollment[(int) authId];
                    }
                }
            }

            if (disabledWinTFAAuths != null) {
                for (int i = 0; i < disabledWinTFAAuths.length(); i++) {
                    long authId = disabledWinTFAAuths.optLong(i);
                    if (authId > 0 && authId <= 20) {
                        disabledWinTFAModes |= EnrollmentHandler.authIdVsEnrollment[(int) authId];
                    }
                }
            }
            
            if (disabledOfflineMFAAuths != null) {
                for (int i = 0; i < disabledOfflineMFAAuths.length(); i++) {
                    long authId = disabledOfflineMFAAuths.optLong(i);
                    if (authId > 0 && authId <= 20) {
                        disabledOfflineMFAModes |= EnrollmentHandler.authIdVsEnrollment[(int) authId];
                    }
                }
            }

            if (disabledOwaMFAAuths != null) {
                for (int i = 0; i < disabledOwaMFAAuths.length(); i++) {
                    long authId = disabledOwaMFAAuths.optLong(i);
                    if (authId > 0 && authId <= 20) {
                        disabledOwaMFAModes |= EnrollmentHandler.authIdVsEnrollment[(int) authId];
                    }
                }
            }

            // All five masks are written in one call. A false result is turned into the "No
            // records matched" error.
            if (EnrollmentHandler.updateDisabledModes(enrollmentToken.getLoginId(), disabledTFAModes, disabledWinTFAModes, disabledSSOMFAModes,disabledOwaMFAModes,disabledOfflineMFAModes)) {
                responseObject.put("sSTATUS", "adssp.domain_user.enrollment.manage.success");
            }
            else {
                throw new Exception("No records matched");
            }
        }
        catch (Exception e) {
            LOGGER.log(Level.SEVERE, "SelfEnrollmentServlet :: setDisabledAuths : Exception - ", e);
            // eSTATUS carries the exception message, which for the factor checks is the localized
            // warning text.
            responseObject.put("eSTATUS", e.getMessage());
        }

        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, responseObject.toString());
    }

    /**
     * Disenrolls the computer's existence from offline access. This is initiated by the user himself.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception if any error occurs
     */
    public void disEnrollOfflineDevice(HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject resultData = new JSONObject();
        try {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            // The agent comes from the AGENT_ID parameter, and the disenrollment is scoped to the
            // current credential's login id.
            String agentId = request.getParameter("AGENT_ID");
            Long loginId = AuthUtil.getUserCredential().getLoginId();

            OfflineMFAHandler.disEnrollUserEnrollment(loginId, agentId);

            // The computer name is looked up after the disenrollment and is used for both the log
            // line and the success message.
            String computerName = (String) DBUtil.getColumnValue("AgentComputerDetails", "COMPUTER_NAME", new Criteria(new Column("AgentComputerDetails", "AGENT_ID"), agentId, 0));
            LOGGER.log(Level.INFO, "SelfEnrollmentServlet :: disEnrollOfflineDevice : Successfully disenrolled offline access for device - " + computerName);
            resultData.put("sSTATUS", MessageFormat.format(rb.getString("adssp.domain_user.enrollment.offline.manage_enrolled_devices.disenroll_success"), computerName));
        } catch (Exception ex) {
            // Every failure is reported with the same generic error key; details go only to the
            // log.
            resultData.put("eSTATUS", "adssp.common.text.unexpected_error");
            LOGGER.log(Level.SEVERE, "SelfEnrollmentServlet :: disEnrollOfflineDevice : Exception - ", ex);
        } finally {
            // The result is written in the finally block, so both the success and the error
            // outcomes produce a JSON body.
            com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, resultData.toString());
        }
        return;
    }

    /**
     * Returns enrolled device details for offline access.
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @throws Exception if any error occurs
     */
    public void getOfflineEnrolledDevices(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // There is no catch here, so failures in the credential, locale or device lookup propagate
        // to the caller and no JSON is written.
        JSONObject resultData = new JSONObject();
        Long loginId = AuthUtil.getUserCredential().getLoginId();
        // The locale comes from the request's resource bundle and is passed on so the device
        // details are localized.
        Locale locale = ResourceBundleMgr.getInstance().getBundle(request).getLocale();

        resultData.put("ENROLLMENT_DETAILS", OfflineMFAHandler.getEnrolledDevices(loginId, locale));
        com.calvodex.ads.fw.util.CommonUtil.setResponseJSON(response, resultData.toString());
    }
}
