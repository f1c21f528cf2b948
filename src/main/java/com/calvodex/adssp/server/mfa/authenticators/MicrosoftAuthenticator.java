/*
 * Adds the Microsoft Authenticator app as a TOTP second factor: users enroll by scanning a
 * generated secret, then sign in with six-digit codes, and admins set how the account label is
 * built. Enrollment needs two calls in order: a first doEnrollmentAction call without a code runs
 * load, which makes a secret and keeps it in the session under MS_AUTH_SECRET_KEY; a later call
 * with MS_AUTH_CODE checks the code against that secret and saves it. doAuthenticate instead reads
 * the saved key by login ID. Outcomes are written to audit logs, failures can lead to enrollment
 * blocking, and some successes are reported by throwing ADSSPException.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.CommonUtil;

import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class MicrosoftAuthenticator implements MultiFactAuthenticatorInterface {
    private static Logger logger = Logger.getLogger(MicrosoftAuthenticator.class.getName());

    /**
     * Makes a new TOTP secret for the user and puts the QR code string, the secret and the account
     * label into responseObject. The same secret goes into the session, where doEnrollmentAction
     * later reads it, so each call replaces any secret shown before. All exceptions are caught and
     * printed; only the Duo username error message is turned into eSTATUS, and any other failure
     * leaves the response with no secret.
     */
    public void load(HttpSession session, Long policyId, String loginName, String domainName, String objectGUID, ADSSPResourceBundle rb, JSONObject responseObject) {
        JSONObject configDetails;
        String accountName;

        try {
            configDetails = TOTPUtil.getConfigurationDetails(policyId, MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID);

            // Non-ADSSP domains build the label from the policy's ACCOUNT_NAME template (null when
            // unset). Local ADSSP accounts always get a fixed form, for example login "jdoe" gives
            // "jdoe@ADSelfServicePlus".
            if (!CommonUtil.isADSSPDomain(domainName)) {
                accountName = TOTPUtil.getAccountName(configDetails.optString("ACCOUNT_NAME", null), domainName, loginName);
            } else {
                accountName = new StringBuilder().append(loginName).append("@").append("ADSelfServicePlus").toString();
            }

            // TOTPUtil.getKey is handed the label through configDetails, so it must be set before
            // the key is made.
            configDetails.put("ISSUER_ACCOUNT_NAME", accountName);
            JSONObject jObject = TOTPUtil.getKey(loginName, domainName, configDetails, rb);
            String secret = TOTPUtil.parseSecretKey((String) jObject.get("AUTH_SECRET_KEY"));

            responseObject.put("AUTH_QR_CODE_STRING", jObject.optString("AUTH_QR_CODE_STRING", null));
            session.setAttribute("MS_AUTH_SECRET_KEY", secret);
            responseObject.put("MS_AUTH_SECRET_KEY", secret);
            responseObject.put("ISSUER_ACCOUNT_NAME", accountName);
        } catch (Exception ex) {
            ex.printStackTrace();
            if ("adssp.login.tfa.duoweb_username_error".equals(ex.getMessage())) {
                responseObject.put("eSTATUS", "adssp.login.tfa.duoweb_username_error");
            }
        }

    }

    /**
     * Enrollment means a row for loginId exists in SSPMicrosoftAuthenticator; the answer is the
     * string "TRUE" or "FALSE", not a boolean.
     */
    public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject) {
        return DBUtil.isRowExist(new String[]{"LOGIN_ID"}, new Long[]{loginId}, new int[]{0}, new boolean[]{true}, "SSPMicrosoftAuthenticator") ? "TRUE" : "FALSE";
    }

    /**
     * Removes the enrollment rows for the given users in one call, then writes one audit entry for
     * each user that passes the bit test. On success each entry gets status 1 and the success key.
     */
    public void disEnroll(String domainName, String[] users, boolean isIN, Long loginId, Long enrollmentTypeId, JSONObject disEnrollData) throws Exception {
        int i;
        JSONObject usersEnrollmentType = disEnrollData.optJSONObject("USERS_VS_ENROLLMENT_TYPE");

        try {
            TOTPUtil.removeEnrollment(domainName, users, isIN, loginId, "SSPMicrosoftAuthenticator", "LOGIN_ID", MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID);
            // audit only users whose enrollment type has the 0x4000 bit set
            for (i = 0; i < users.length; i++)
                if ((0x4000L & usersEnrollmentType.optLong(users[i])) == 0x4000L)
                    MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollData.optString("INITIATED_BY"), disEnrollData.optString("INITIATER_DOMAIN_NAME"), disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), disEnrollData.optString("IP_ADDRESS"), disEnrollData.optString("HOST"), disEnrollData.optString("USER_AGENT"), 1, "adssp.common.text.success");
            logger.log(Level.INFO, "MicrosoftAuthenticator DisEnrolled Users ::: " + Arrays.toString(users));
        } catch (Exception e) {
            // On failure the same users are audited with status 3 and the exception message, and
            // the exception is thrown again so the caller still sees it.
            for (i = 0; i < users.length; i++)
                if ((0x4000L & usersEnrollmentType.optLong(users[i])) == 0x4000L)
                    MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollData.optString("INITIATED_BY"), disEnrollData.optString("INITIATER_DOMAIN_NAME"), disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), disEnrollData.optString("IP_ADDRESS"), disEnrollData.optString("HOST"), disEnrollData.optString("USER_AGENT"), 3, e.getMessage());
            throw e;
        }

    }

    /**
     * Handles both self-enrollment and self-removal for the user in the session's
     * ENROLLMENT_TOKEN. It reports success by throwing ADSSPException ("REGISTRATION_SUCCESS" or
     * "SUCCESS"), so callers must treat those exceptions as normal results and not as errors.
     */
    public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        String attributeAction = requestObject.optString("ACTION");
        boolean isEdit = requestObject.optBoolean("IS_EDIT");
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
        // Removal happens only when all three hold: ACTION is REMOVE, IS_EDIT is true, and the
        // user is not a not-yet-enrolled user who still has enrollable authenticators. Any other
        // mix, such as REMOVE with IS_EDIT false, goes to the enroll path.
        if (((!enrollmentToken.isEnrolled() && enrollmentToken.containsEnrollableAuths()) || !isEdit) || !attributeAction.equalsIgnoreCase("REMOVE")) {
            // A code is checked only if load has already put a secret in the session. Without one,
            // or without the code and time fields, the request is treated as a first visit and a
            // fresh secret is made.
            if (requestObject.has("MS_AUTH_CODE") && requestObject.has("time") && session.getAttribute("MS_AUTH_SECRET_KEY") != null) {
                JSONObject result = new JSONObject();

                // validateTOTP reads LOGIN_ID, AUTH_CODE and AUTH_ID from requestObject, so they
                // are copied in first. The code under test is the pending secret from the session,
                // not a stored key.
                requestObject.put("LOGIN_ID", enrollmentToken.getLoginId());
                requestObject.put("AUTH_CODE", requestObject.optString("MS_AUTH_CODE"));
                requestObject.put("AUTH_ID", MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID);
                TOTPUtil.validateTOTP((String) session.getAttribute("MS_AUTH_SECRET_KEY"), requestObject, result, enrollmentToken.getPolicyId());
                String status = result.optString("STATUS", null);

                if (status.equalsIgnoreCase("SUCCESS")) {
                    responseObject.put("sSTATUS", "SUCCESS");
                    // The secret is saved only after a code made from it has been checked, so a
                    // stored key is known to match the user's app.
                    TOTPUtil.addEnrollment(enrollmentToken.getLoginId(), (String) session.getAttribute("MS_AUTH_SECRET_KEY"), "SSPMicrosoftAuthenticator", MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID);
                    MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_ENROLLMENT", "Enroll", MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, 1, "adssp.common.text.success");
                    throw new ADSSPException("REGISTRATION_SUCCESS");
                } else {
                    Boolean isModuleEnabled;
                    // Blocking counts as enabled when the session holds no flag. The flag picks
                    // the audit status passed: 2 when enabled, 6 when not.
                    if (session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null) {
                        isModuleEnabled = ((Boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED")).booleanValue();
                    } else {
                        isModuleEnabled = Boolean.TRUE;
                    }
                    MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_ENROLLMENT", "Enroll", MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, isModuleEnabled.booleanValue() ? 2 : 6, result.optString("MESSAGE", "adssp.common.text.failure"));
                    if (isModuleEnabled) {
                        // Records a failed try; when the returned statusMsg says the account is
                        // now blocked, the call is cut short with that key as an exception in
                        // place of the normal error message.
                        JSONObject blockDetails = MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), false, requestObject);

                        if (blockDetails.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked")) {
                            throw new ADSSPException("adssp.security.que.rp.ua.page.account.blocked");
                        }
                    }

                    responseObject.put("eSTATUS", rb.getString(result.optString("MESSAGE", null)));
                }

            } else {
                // First-visit path: returns the enroll UI component, icon and display name from
                // the authenticator details, then calls load to add a new secret and QR code.
                responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)).optString("VERIFICATION_ENROLL_COMPONENT", null));
                responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS", null));
                responseObject.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME", null));
                this.load(session, enrollmentToken.getPolicyId(), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), enrollmentToken.getObjectGUID(), rb, responseObject);
            }
        } else if (TOTPUtil.removeEnrollment(enrollmentToken.getLoginId(), "SSPMicrosoftAuthenticator", MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)) {
            responseObject.put("sSTATUS", "Success");
            MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_DISENROLLMENT", "DisEnroll", MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, 1, "adssp.common.text.success");
            throw new ADSSPException("SUCCESS");
        } else {
            MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_DISENROLLMENT", "DisEnroll", MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, 3, "adssp.common.text.failure");
            responseObject.put("eSTATUS", "Failure");
        }

    }

    /**
     * Checks a sign-in code against the key saved at enrollment for the token's login ID, after a
     * captcha check unless MFA_PROPS hides captcha for this authenticator. LOGIN_ID comes from
     * MFA_PROPS and not from the token.
     */
    public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        Long captchaBitValueForMS = MFAUtil.getDefaultCaptchaBitValues().getLong("MICROSOFT_AUTHENTICATOR");
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
        requestObject.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));
        if (requestObject.has("MS_AUTH_CODE") && requestObject.has("time")) {
            // Captcha is skipped when HIDE_CAPTCHA shares any bit with this authenticator's
            // captcha bit. For example, if that bit were 4, HIDE_CAPTCHA 6 gives 6 & 4 = 4 and
            // skips it, while HIDE_CAPTCHA 2 gives 0 and requires a valid captcha. When the
            // captcha fails, no code is checked.
            if ((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForMS) != 0L || SelfServiceUtil.validateCaptcha(requestObject, responseObject)) {
                JSONObject result = new JSONObject();
                requestObject.put("AUTH_CODE", requestObject.optString("MS_AUTH_CODE"));
                requestObject.put("AUTH_ID", MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID);
                String AuthSecKey = TOTPUtil.getRegisteredKey(enrollmentToken.getLoginId(), "SSPMicrosoftAuthenticator");
                TOTPUtil.validateTOTP(AuthSecKey, requestObject, result, enrollmentToken.getPolicyId());
                String status = result.optString("STATUS", null);
                if (status.equalsIgnoreCase("SUCCESS")) {
                    responseObject.put("sSTATUS", rb.getString(result.optString("MESSAGE", null)));
                    MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, "adssp.domain_user.enrollment.ms_auth.heading", 1, "adssp.common.text.success");
                    // In this branch the status is SUCCESS, so enrollBlocking is always called
                    // with true here. The method then ends by throwing "VERIFICATION_SUCCESS", so
                    // the CAPTCHA flag at the end is never set on success.
                    MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), result.optString("STATUS", null).equalsIgnoreCase("SUCCESS"), requestObject);
                    throw new ADSSPException("VERIFICATION_SUCCESS");
                } else {
                    String tfaAuditStatus = result.optString("MESSAGE", null);
                    // Four message keys for a wrong or missing code are folded into one audit key.
                    // Only that key is audited with status 2 or 6 (by the blocking flag) and can
                    // lead to blocking; any other failure is audited with status 3.
                    if (tfaAuditStatus.equalsIgnoreCase("adssp.domain_user.enrollment.totp_auth.hardware_totp.invalid_code") || tfaAuditStatus.equalsIgnoreCase("adssp.domain_user.enrollment.totp_auth.invalid_code") || "adssp.domain_user.enrollment.auth.invalid_numb".equals(tfaAuditStatus) || "adssp.mfa.domain_user.mobile_app_authenticator.enter_code_here".equals(tfaAuditStatus)) {
                        tfaAuditStatus = "adssp.login.tfa.audit_invalid_verification_code";
                    }
                    Boolean isModuleEnabled;
                    if (session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null) {
                        isModuleEnabled = ((Boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED")).booleanValue();
                    } else {
                        isModuleEnabled = Boolean.TRUE;
                    }
                    Boolean isVPNBackupVCEnabled = MFAUtil.isBackupVerificationEnabledForVPN(session, mfaProps.optBoolean("IS_BACKUP_VC_CONFIGURED"), requestObject.optString("mfa_code"));
                    MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, "adssp.domain_user.enrollment.ms_auth.heading", tfaAuditStatus.equalsIgnoreCase("adssp.login.tfa.audit_invalid_verification_code") ? (isModuleEnabled.booleanValue() ? 2 : 6) : 3, tfaAuditStatus);
                    // A failed try counts toward blocking only for a wrong code, with blocking
                    // enabled and no VPN backup-code path in use for this request.
                    if (isModuleEnabled && !isVPNBackupVCEnabled && tfaAuditStatus.equalsIgnoreCase("adssp.login.tfa.audit_invalid_verification_code")) {
                        MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), result.optString("STATUS", null).equalsIgnoreCase("SUCCESS"), requestObject);
                    }

                    // The user still sees the first MESSAGE from validation, not the folded audit
                    // key.
                    responseObject.put("eSTATUS", rb.getString(result.optString("MESSAGE", null)));
                }
            }
        } else {
            responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)).optString("VERIFICATION_AUTH_COMPONENT", null));
            responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS", null));
        }

        // Tells the page whether to show a captcha, using the same bit test as above; this runs on
        // every path that does not throw, including a failed captcha.
        responseObject.put("CAPTCHA", (mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForMS) == 0L);
    }

    /**
     * Returns the policy's TOTP settings along with the token and label lists the admin page uses
     * to build the account-name template. SystemPolicy gets nothing.
     */
    public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
        String policyName = PolicyHandler.getPolicyName(policyId);
        if (!policyName.equals("SystemPolicy")) {
            JSONObject configDetails = TOTPUtil.getConfigurationDetails(policyId, MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID);
            Boolean isLocalUserPolicy = PolicyHandler.isLocalUserPolicyID(policyId);
            // With no saved template, defaults are picked by index: prefix "%userName%", then
            // infix "%%" (no separator) and suffix "%%" for local-user policies, or infix "%@%"
            // and suffix "%domainFlatName%" otherwise.
            if ("".equals(configDetails.optString("ACCOUNT_NAME"))) {
                configDetails.put("TOTP_PREFIX", new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]").get(2));
                configDetails.put("TOTP_INFIX", isLocalUserPolicy.booleanValue() ? new JSONArray("[\"%\\\\%\",\"%@%\",\"%%\"]").get(2) : new JSONArray("[\"%\\\\%\",\"%@%\",\"%%\"]").get(1));
                configDetails.put("TOTP_SUFIX", isLocalUserPolicy.booleanValue() ? new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]").get(6) : new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]").get(1));
            } else {
                String accountName = configDetails.optString("ACCOUNT_NAME");
                String preFix;
                String inFix;
                String suFix;
                // A saved template is read as up to three %...% tokens in order, each found by a
                // lazy match from where the last one ended. For "%userName%%@%%domainDNSName%",
                // the matches are "%userName%", then "%@%", then "%domainDNSName%". A missing
                // token falls back to "%domainFlatName%", "%\%" or "%userName%".
                Pattern pattern = Pattern.compile("%(.*?)%");
                Matcher match = pattern.matcher(accountName);
                preFix = match.find() ? match.group(0) : "%domainFlatName%";
                configDetails.put("TOTP_PREFIX", preFix);
                // The token is stored raw as TOTP_PREFIX, then the variable is swapped for a label
                // picked from the parallel label list at the index that
                // CustomTOTPAuthenticator.getUserNamePrefixSufixIndex returns for the token among
                // the token list.
                preFix = new JSONArray("[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\",\"userPrincipalName\"]").get(CustomTOTPAuthenticator.getUserNamePrefixSufixIndex(preFix, new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]"))).toString();
                inFix = match.find() ? match.group(0) : "%\\%";
                configDetails.put("TOTP_INFIX", inFix);
                inFix = new JSONArray("[\"\\\\\",\"@\",\"EMPTY\"]").get(CustomTOTPAuthenticator.getUserNamePrefixSufixIndex(inFix, new JSONArray("[\"%\\\\%\",\"%@%\",\"%%\"]"))).toString();
                suFix = match.find() ? match.group(0) : "%userName%";
                configDetails.put("TOTP_SUFIX", suFix);
                suFix = new JSONArray("[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\",\"userPrincipalName\"]").get(CustomTOTPAuthenticator.getUserNamePrefixSufixIndex(suFix, new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]"))).toString();
                // ACCOUNT_NAME is sent back as the joined labels with every "EMPTY" label removed.
                // For example, labels "user_name", "EMPTY" and "EMPTY" give "user_name".
                configDetails.put("ACCOUNT_NAME", (preFix + inFix + suFix).replaceAll("EMPTY", ""));
            }
            responseObject.put("TOTP_PROPS", configDetails);
            responseObject.put("TOTP_USER_PREFIX_SUFIX", new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]"));
            responseObject.put("TOTP_USER_PREFIX_SUFIX_LABEL", new JSONArray("[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\",\"userPrincipalName\"]"));
            responseObject.put("TOTP_USER_INFIX", new JSONArray("[\"%\\\\%\",\"%@%\",\"%%\"]"));
            responseObject.put("TOTP_USER_INFIX_LABEL", new JSONArray("[\"\\\\\",\"@\",\"EMPTY\"]"));
        }
    }

    /**
     * Adds ENROLLED_TIME, this authenticator's enrollment time for the session user, formatted for
     * the LOCALE object in the request.
     */
    public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        responseObject.put("ENROLLED_TIME", EnrollmentHandler.getFormattedEnrolledTime(enrollmentToken.getLoginId(), (Locale) requestObject.get("LOCALE"), EnrollmentHandler.getEnrolledTime(enrollmentToken.getLoginId(), MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID)));
    }

    /**
     * Checks and saves the account-name settings for a non-system policy; SystemPolicy is left
     * unchanged and true is returned. Invalid input returns false with an error message before the
     * try block, so the policy reassignment in finally runs only past that point.
     */
    public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
        String policyName = PolicyHandler.getPolicyName(policyId);
        if (!policyName.equals("SystemPolicy")) {
            // getBoolean throws when the flag is missing or not boolean, so callers must always
            // send isTOTPAuthValuesChanged.
            Boolean isTOTPAuthValuesChanged = requestObject.getBoolean("isTOTPAuthValuesChanged");
            Long configId = requestObject.has("CONFIG_ID") ? Long.valueOf(requestObject.getLong("CONFIG_ID")) : null;
            Boolean isConfigurationValid = TOTPUtil.isConfigurationValid(requestObject, MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID);
            if (!isConfigurationValid) {
                responseObject.put("statusMessage", "adssp.reports.invalid_vals");
                responseObject.put("messageType", "error");
                return false;
            }
            requestObject.put("AUTHENTICATOR_NAME", "microsoft authenticator");
            requestObject.put("ACCOUNT_NAME", requestObject.optString("ACCOUNT_NAME", null));

            try {
                // With nothing changed, true is returned without saving, though the finally block
                // still reassigns unmapped policies.
                if (!isTOTPAuthValuesChanged) {
                    return true;
                } else {
                    // A CONFIG_ID of 0 is turned into null so saveConfiguration treats it as a new
                    // configuration.
                    if (configId != null && configId.longValue() == 0L) {
                        configId = null;
                    }

                    // The hash, period and digit count are fixed at SHA1, 30 and 6 for every
                    // policy, whatever the request holds, so any saved setup matches what the app
                    // makes.
                    requestObject.put("ALGORITHM_TYPE", "SHA1");
                    requestObject.put("EXPIRY_TIME", 30);
                    requestObject.put("DIGITS", 6);
                    requestObject.put("AUTH_LOGO", "");

                    Boolean configStatus = saveConfiguration(policyId, configId, requestObject);
                    return configStatus;
                }
            } catch (Exception e) {
                // Save errors become an error message in the response and a false return, not an
                // exception.
                responseObject.put("statusMessage", e.getMessage());
                responseObject.put("messageType", "error");
                return false;
            } finally {
                MFAConfigurationHandler.assignUnMappedPolicies();
            }
        }
        return true;
    }

    @Override
    public void removeConfiguration(Long configId, Long authId) throws Exception {
        // Deletes this config's row from the shared custom-TOTP table before the interface's
        // default removal runs.
        DBUtil.delete("SSPCustomTOTPConfiguration", "CONFIG_ID", configId, 0);
        MultiFactAuthenticatorInterface.super.removeConfiguration(configId, authId);
    }

    /**
     * Saves the request's TOTP fields for this authenticator in SSPCustomTOTPConfiguration through
     * MFAConfigurationHandler.setServerDetails and returns its result. SystemPolicy is refused
     * with an "INVALID_AUTH_ID" exception.
     */
    public static boolean saveConfiguration(Long policyId, Long configId, JSONObject requestObject) throws Exception {
        String policyName = PolicyHandler.getPolicyName(policyId);
        if (!policyName.equals("SystemPolicy")) {
            return MFAConfigurationHandler.setServerDetails(MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, policyId, configId, "SSPCustomTOTPConfiguration", requestObject);
        }
        throw new Exception("INVALID_AUTH_ID");
    }
}
