/*
 * Verifies users through an Azure NPS server reached over RADIUS, using server settings stored per
 * policy, and manages those settings. doAuthenticate is the entry point during login: its first
 * call runs load, which derives the RADIUS user name and stores it in the session's MFA_PROPS;
 * later calls pass the captcha check and then run validate. validate sends the RADIUS request and
 * keeps any challenge state in MFA_PROPS for the next round. The session attributes MFA_PROPS and
 * ENROLLMENT_TOKEN are the shared state, so load must have run before validate can find a user
 * name. The configuration methods save and remove server settings through RADIUSConfigHandler.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.mfa.RADIUSConfigHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.util.RADIUSUtil;
import com.calvodex.adssp.server.security.ClientEncryptionHandler;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;

import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class AzureNPSMFAuthenticator implements MultiFactAuthenticatorInterface {
    private static Logger logger = Logger.getLogger(AzureNPSMFAuthenticator.class.getName());

    /**
     * Maps generic RADIUS error message keys to Azure NPS specific keys. validate uses it to
     * rewrite exception messages, and setServerProps receives it for the same purpose. A key that
     * is not in the map passes through unchanged.
     */
    private static HashMap<String, String> authBasedErrHandling = new HashMap<String, String>() {
        {
            put("adssp.login.radius.error.authentication_failed_no_respone", "adssp.login.azure_nps_mfa.error.authentication_failed_no_respone");
            put("adssp.login.radius.error.unknown_host", "adssp.login.azure_nps_mfa.error.unknown_host");
            put("adssp.login.radius.error.authentication_failed", "adssp.login.azure_nps_mfa.error.authentication_failed");
            put("adssp.login.radius.error.access_reject", "adssp.login.azure_nps_mfa.error.access_reject");
            put("adssp.admin.tfa.radius_server_invalid", "adssp.login.azure_nps_mfa.error.nps_server_invalid");
            put("adssp.admin.configuration.mfa.radius.error.unknown_host", "adssp.admin.configuration.mfa.azure_nps_mfa.error.unknown_host");
            put("adssp.admin.configuration.mfa.radius.error.no_response", "adssp.admin.configuration.mfa.azure_nps_mfa.error.no_response");
        }
    };

    /**
     * Derives the RADIUS user name from the policy's server settings and the user's domain and
     * login name, then writes it both to MFA_PROPS and to the response. Every exception is logged
     * and swallowed. If the session has no MFA_PROPS, the put throws a NullPointerException, the
     * response then lacks RADIUS_USER_NAME, and azureNpsUserName stays unset.
     */
    public void load(HttpSession session, Long policyId, String domainName, String loginName, JSONObject responseObject) throws Exception {
        try {
            String azureNpsUserName = "";
            JSONObject radiusServerProps = RADIUSConfigHandler.getServerProps(policyId, MFAConfigurationHandler.AZURE_NPS_MFA_VERIFICATION_ID);
            // The empty string initialised above is only the starting value; the handler's return
            // value replaces it.
            azureNpsUserName = RADIUSConfigHandler.getRadiusUserName(azureNpsUserName, radiusServerProps, domainName, loginName, responseObject);
            JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
            mfaProps.put("azureNpsUserName", azureNpsUserName);
            responseObject.put("RADIUS_USER_NAME", azureNpsUserName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "AzureNPSMFAuthenticator :: load :: Exception - ", e);
        }
    }

    /**
     * Runs one RADIUS round and writes STATUS and MESSAGE into responseObject. With no stored
     * challenge state, the request carries the fixed placeholder password and no state. Once a
     * state is stored, the user's radiusChallenge answer is sent together with that state.
     */
    public void validate(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
        String state = null;
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        String status;
        String message;
        try {
            String userName = mfaProps.optString("azureNpsUserName");
            String radiusPassword = "dummy_pwd";
            // The null default makes an absent key mean that no challenge is pending.
            state = mfaProps.optString("AZURE_NPS_MFA_STATE", null);
            if (state != null) {
                radiusPassword = requestObject.optString("radiusChallenge");
            }
            // This check only fails for a blank challenge answer, because the placeholder is never
            // blank. The thrown key has no entry in authBasedErrHandling, so it reaches the
            // response as it is.
            if (radiusPassword == null || "".equals(radiusPassword.trim())) {
                throw new Exception("adssp.common.error.empty_input_field");
            }
            JSONObject radiusServerProps = RADIUSConfigHandler.getServerProps(policyId, MFAConfigurationHandler.AZURE_NPS_MFA_VERIFICATION_ID);
            JSONObject radiusResponse = RADIUSUtil.sendRequest(userName, radiusPassword, state, radiusServerProps, false);
            status = radiusResponse.optString("STATUS", null);
            message = radiusResponse.optString("MESSAGE", null);
            logger.log(Level.FINE, "validate radiusResponse : " + radiusResponse.toString());
            // On a challenge, the server's reply text is returned and also saved as the prompt.
            // The new RADIUS_STATE replaces the stored one so the answer is tied to this
            // challenge. If the reply has no RADIUS_STATE, any earlier state stays.
            if ("radius_challenge".equalsIgnoreCase(status)) {
                responseObject.put("IS_CHALLENGE", true);
                responseObject.put("RADIUS_REPLY_MESSAGE", radiusResponse.getString("RADIUS_REPLY_MESSAGE"));
                mfaProps.put("AZURE_NPS_MFA_PROMPT_TEXT", radiusResponse.getString("RADIUS_REPLY_MESSAGE"));
                if (radiusResponse.has("RADIUS_STATE")) {
                    mfaProps.put("AZURE_NPS_MFA_STATE", radiusResponse.getString("RADIUS_STATE"));
                }
            }
        } catch (Exception e) {
            status = "error";
            // The exception message is translated through the map. For example,
            // "adssp.login.radius.error.access_reject" becomes
            // "adssp.login.azure_nps_mfa.error.access_reject", and an unmapped message, including
            // null, is kept.
            message = authBasedErrHandling.get(e.getMessage()) != null ? authBasedErrHandling.get(e.getMessage()) : e.getMessage();
            e.printStackTrace();
        }
        // Clears the stored state after any finished round that was not a challenge (success,
        // reject or error), so the next attempt starts again with the placeholder password. A
        // blank answer keeps the state, so the user can retry the same challenge.
        if (!"radius_challenge".equalsIgnoreCase(status) && state != null && !"adssp.common.error.empty_input_field".equals(message)) {
            mfaProps.remove("AZURE_NPS_MFA_STATE");
        }
        responseObject.put("STATUS", status);
        responseObject.put("MESSAGE", message);
    }

    /**
     * This authenticator has no per-user enrollment, so every user is reported as enrolled.
     */
    @Override
    public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject) {
        return "TRUE";
    }

    @Override
    public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception {
    }

    @Override
    public void disEnroll(String domainName, String[] users, boolean isIN, Long loginId, Long enrollmentTypeID, JSONObject disEnrollData) throws Exception {

    }

    /**
     * Decides between verifying and loading. Verification runs only when a user name has been
     * loaded, the request comes from the auth component, and either no challenge is pending or the
     * request carries an answer. A request without an answer while a challenge is pending goes to
     * the load branch instead, which shows the challenge again.
     */
    @Override
    public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        // This authenticator's bit within the captcha mask. HIDE_CAPTCHA is ANDed with it below.
        Long captchaBitValueForAzure = MFAUtil.getDefaultCaptchaBitValues().getLong("AZURE_NPS_MFA_AUTHENTICATOR");
        if (mfaProps.has("azureNpsUserName") && requestObject.has("isAuthComponent")
                && (!mfaProps.has("AZURE_NPS_MFA_STATE") || (mfaProps.has("AZURE_NPS_MFA_STATE") && requestObject.has("radiusChallenge")))) {
            // The captcha is skipped when this authenticator's bit is set in HIDE_CAPTCHA. If
            // validateCaptcha fails, no verification happens and only the common fields set at the
            // end are added.
            if ((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForAzure) != 0 || SelfServiceUtil.validateCaptcha(requestObject, responseObject)) {
                JSONObject result = new JSONObject();
                validate(enrollmentToken.getPolicyId(), requestObject, result);
                // Success is signalled by throwing VERIFICATION_SUCCESS after auditing and
                // recording the successful attempt through enrollBlocking. Because of the throw,
                // none of the common response fields at the end are set on success.
                if (result.optString("STATUS", null).equalsIgnoreCase("SUCCESS")) {
                    MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.AZURE_NPS_MFA_VERIFICATION_ID, "adssp.domain.enrollment.azure_nps_mfa.heading", 1, "adssp.common.text.success");
                    MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), true, requestObject);
                    responseObject.put("sSTATUS", result.optString("MESSAGE", null));
                    throw new ADSSPException("VERIFICATION_SUCCESS");
                } else {
                    // A blank answer only sets eSTATUS and does not throw, so the page is shown
                    // again with the pending challenge kept.
                    if ("error".equals(result.optString("STATUS", null)) && "adssp.common.error.empty_input_field".equals(result.optString("MESSAGE"))) {
                        responseObject.put("eSTATUS", result.optString("MESSAGE", null));
                    } else {
                        // Blocking is on by default when the session attribute is absent. The
                        // audit code is 2 when blocking is on and 6 when it is off. If recording
                        // this failure blocks the account, the NPS entries are cleared from
                        // MFA_PROPS, so the next call goes back to the load branch.
                        if ("adssp.login.azure_nps_mfa.error.access_reject".equals(result.optString("MESSAGE"))) {
                            Boolean isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null ? (Boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;
                            MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.AZURE_NPS_MFA_VERIFICATION_ID, "adssp.domain.enrollment.azure_nps_mfa.heading", isModuleEnabled ? 2 : 6, result.optString("MESSAGE", "adssp.common.text.failure"));
                            if (isModuleEnabled) {
                                JSONObject prop = MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), result.optString("STATUS", null).equalsIgnoreCase("SUCCESS"), requestObject);
                                if (prop.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked")) {
                                    mfaProps.remove("azureNpsUserName");
                                    mfaProps.remove("AZURE_NPS_MFA_STATE");
                                    mfaProps.remove("AZURE_NPS_MFA_PROMPT_TEXT");
                                }
                            }
                        } else if (result.optBoolean("IS_CHALLENGE", false)) {
                            responseObject.put("IS_CHALLENGE", true);
                            responseObject.put("CHALLENGE_PROMPT_TEXT", result.getString("RADIUS_REPLY_MESSAGE"));
                        }
                        // Every failure that is not a challenge ends in an exception. eSTATUS
                        // holds the mapped message first and is replaced by the server's reply
                        // text when one is present. Only a no-response error gets audit code 3.
                        if (!result.optBoolean("IS_CHALLENGE", false)) {
                            responseObject.put("eSTATUS", result.optString("MESSAGE", null));
                            if ("error".equals(result.optString("STATUS", null)) && ("adssp.login.azure_nps_mfa.error.authentication_failed_no_respone").equals(result.optString("MESSAGE"))) {
                                MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.AZURE_NPS_MFA_VERIFICATION_ID, "adssp.domain.enrollment.azure_nps_mfa.heading", 3, result.optString("MESSAGE", "adssp.common.text.failure"));
                            }
                            if (result.has("RADIUS_REPLY_MESSAGE")) {
                                responseObject.put("eSTATUS", result.getString("RADIUS_REPLY_MESSAGE"));
                            }
                            // When the user may choose another verification method, CHOOSE_VERIFY
                            // is thrown instead of the message. An access reject always throws its
                            // own message.
                            if (mfaProps.optBoolean("CHOOSE_VERIFICATION") && !"adssp.login.azure_nps_mfa.error.access_reject".equals(result.optString("MESSAGE"))) {
                                throw new ADSSPException("CHOOSE_VERIFY");
                            }
                            throw new ADSSPException(result.optString("MESSAGE"));
                        }
                    }
                }
            }
        } else {
            // The load branch also returns the UI component and the icon class listed for this
            // authenticator in the authenticator details.
            load(session, enrollmentToken.getPolicyId(), enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), responseObject);
            responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AZURE_NPS_MFA_VERIFICATION_ID)).optString("VERIFICATION_AUTH_COMPONENT", null));
            responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AZURE_NPS_MFA_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS", null));
        }
        // While a challenge is pending, the generic challenge heading key is put into
        // CHALLENGE_PROMPT_TEXT. This replaces any reply text set above in the same call.
        if (mfaProps.has("AZURE_NPS_MFA_STATE")) {
            responseObject.put("IS_CHALLENGE", true);
            responseObject.put("CHALLENGE_PROMPT_TEXT", "adssp.login.radius.verification.access_challenge.heading");
        }
        responseObject.put("IS_PASSWORD_VERIFICATION_REQUIRED", false);
        responseObject.put("UI_TEXT_PROPS", getUITextProps(requestObject.optBoolean("IS_MOBILE", false)));
        responseObject.put("RADIUS_USER_NAME", mfaProps.optString("azureNpsUserName", ""));
        // The captcha is shown exactly when this authenticator's bit is clear in HIDE_CAPTCHA.
        responseObject.put("CAPTCHA", ((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForAzure) == 0));
    }

    /**
     * Fills the shared RADIUS configuration form with Azure NPS specific labels and error keys,
     * and returns the stored server settings for the given auth id and policy.
     */
    @Override
    public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
        JSONObject uiTextProps = new JSONObject();
        uiTextProps.put("HEADING_SERVER_NAME", "adssp.configuration.mfa.azure_nps_mfa.server_name.heading");
        uiTextProps.put("HEADING_SERVER_PORT", "adssp.configuration.mfa.azure_nps_mfa.server_port.heading");
        uiTextProps.put("HEADING_SERVER_PROTOCOL", "adssp.configuration.mfa.azure_nps_mfa.server_protocol.heading");
        uiTextProps.put("HEADING_SERVER_SECRET", "adssp.configuration.mfa.azure_nps_mfa.server_secret.heading");
        uiTextProps.put("HEADING_USERNAME", "adssp.configuration.mfa.azure_nps_mfa.user_name.heading");
        uiTextProps.put("HEADING_TIMEOUT", "adssp.configuration.mfa.azure_nps_mfa.time_out_heading");
        uiTextProps.put("UI_ID_PREFIX", "AZURE_NPS_MFA");
        uiTextProps.put("BUTTON_SAVE", "adssp.configuration.azure_nps_mfa.button.save");
        uiTextProps.put("ERROR_INVALID_PORT", "adssp.configuration.mfa.azure_nps_mfa.error.invalid_port");
        uiTextProps.put("ERROR_INVALID_SERVER", "adssp.configuration.mfa.azure_nps_mfa.error.invalid_server");
        uiTextProps.put("ERROR_INVALID_PATTERN", "adssp.configuration.mfa.azure_nps_mfa.error.invalid_pattern");
        uiTextProps.put("ERROR_INVALID_PATTERN_TWICE", "adssp_login_tfa_alert_username_twice_in_radius_pattern");
        uiTextProps.put("AUTH_CONFIG_NAME", "adssp.domain.enrollment.azure_nps_mfa.heading");
        responseObject.put("UI_TEXT_PROPS", uiTextProps);
        responseObject.put("RADIUS_PROPS", RADIUSConfigHandler.getConfiguration(authId, policyId));
    }

    /**
     * Gives the list view the enrolled time and the RADIUS user name, derived the same way as in
     * load. Exceptions are logged and swallowed, so some fields may be missing.
     */
    @Override
    public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception {
        try {
            HttpSession session = (HttpSession) requestObject.opt("SESSION");
            EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
            String radiusUserName = "";
            responseObject.put("ENROLLED_TIME", EnrollmentHandler.getFormattedEnrolledTime(enrollmentToken.getLoginId(), (Locale) requestObject.get("LOCALE"), EnrollmentHandler.getEnrolledTime(enrollmentToken.getLoginId(), MFAConfigurationHandler.AZURE_NPS_MFA_VERIFICATION_ID)));
            JSONObject radiusServerPorps = RADIUSConfigHandler.getServerProps(enrollmentToken.getPolicyId(), MFAConfigurationHandler.AZURE_NPS_MFA_VERIFICATION_ID);
            radiusUserName = RADIUSConfigHandler.getRadiusUserName(radiusUserName, radiusServerPorps, enrollmentToken.getDomainName(), enrollmentToken.getLoginName(), responseObject);
            responseObject.put("RADIUS_USER_NAME", radiusUserName);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "AzureNPSMFAuthenticator :: loadListViewData :: Exception - ", e);
        }
    }

    /**
     * Saves the NPS server settings through RADIUSConfigHandler. Password verification is always
     * forced off and the retry count always set to one, whatever the request contained.
     */
    @Override
    public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
        try {
            Long configId = requestObject.has("CONFIG_ID") ? requestObject.getLong("CONFIG_ID") : null;
            requestObject.put("IS_PASSWORD_VERIFICATION_REQUIRED", false);
            requestObject.put("AUTH_RETRIES", 1);
            // The secret arrives encrypted from the client and is turned into plain text before it
            // is stored.
            requestObject.put("SERVER_SECRET", ClientEncryptionHandler.getPlainText(requestObject.optString("SERVER_SECRET", null)));
            // A CONFIG_ID of 0 is treated like a missing one, so the handler receives null for it.
            if (configId != null && configId == 0) {
                configId = null;
            }
            return RADIUSConfigHandler.setServerProps(MFAConfigurationHandler.AZURE_NPS_MFA_VERIFICATION_ID, policyId, configId, requestObject, authBasedErrHandling);
        } finally {
            MFAConfigurationHandler.assignUnMappedPolicies();
        }
    }

    /**
     * Deletes this configuration's row from SSPRadiusConfiguration before running the default
     * removal from the interface.
     */
    @Override
    public void removeConfiguration(Long configId, Long authId) throws Exception {
        DBUtil.delete("SSPRadiusConfiguration", "CONFIG_ID", configId, 0);
        MultiFactAuthenticatorInterface.super.removeConfiguration(configId, authId);
    }

    /**
     * Text keys for the verification page. Only the heading differs between mobile and web.
     */
    private static JSONObject getUITextProps(Boolean isMobile) {
        JSONObject uiTextProps = new JSONObject();
        uiTextProps.put("AUTH_HEADING", isMobile ? "adssp.mobile.enrollment.azure_nps_mfa.heading" : "adssp.login.azure_nps_mfa.verification.heading");
        uiTextProps.put("PASSWORD_FIELD_DISABLED", "adssp.login.azure_nps_mfa.verification.click_continue");
        uiTextProps.put("PASSWORD_FIELD_DISABLED_TOOLTIP", "adssp.login.azure_nps_mfa.verification.click_continue.help_note");
        uiTextProps.put("CHALLENGE_TOOLTIP", "adssp.login.azure_nps_mfa.verification.challenge.help_note");
        return uiTextProps;
    }
}
