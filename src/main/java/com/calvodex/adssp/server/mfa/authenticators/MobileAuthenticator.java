/*
 * Implements the authenticator-app TOTP method behind MultiFactAuthenticatorInterface, covering
 * self-enrollment, sign-in verification, admin removal and per-policy account-name configuration.
 * During enrollment, load asks TOTPUtil for a key and QR string and keeps the parsed secret in the
 * HTTP session under SECRET_KEY. A later doEnrollmentAction call with AUTH_CODE and time validates
 * a code against that session secret and then stores it in SSPMobileAuthenticator keyed by
 * LOGIN_ID. doAuthenticate checks codes against the stored key instead. Outcomes travel back
 * through responseObject keys or through thrown ADSSPException messages, and each attempt is
 * written to MFAAudit.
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

public class MobileAuthenticator implements MultiFactAuthenticatorInterface
{
    /**
     * Table holding one enrollment row per LOGIN_ID. isEnrolled, disEnroll, doEnrollmentAction and
     * doAuthenticate all read or write it through DBUtil or TOTPUtil.
     */
    public static final String SSP_MOBILE_AUTH_TABLE = "SSPMobileAuthenticator";
    private static Logger logger = Logger.getLogger(MobileAuthenticator.class.getName());

    /**
     * Builds the issuer account name, then fetches a key and QR string from TOTPUtil for it. The
     * parsed secret goes into both the session and the response, so doEnrollmentAction must later
     * run in the same session to validate and persist it. Any exception is printed and swallowed.
     * Only the duoweb_username_error message leaves an eSTATUS for the caller, so other failures
     * return a response with no QR or secret.
     */
    public void load(HttpSession session, Long policyId, String loginName, String domainName, ADSSPResourceBundle rb, JSONObject responseObject)
    {
        try
        {
            JSONObject configDetails = TOTPUtil.getConfigurationDetails(policyId, MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID);
            // For non-ADSSP domains the name comes from the policy's ACCOUNT_NAME template through
            // TOTPUtil.getAccountName. ADSSP-domain users get their login name followed by "@" and
            // a fixed suffix.
            String accountName;
            if (!CommonUtil.isADSSPDomain(domainName))
            {
                accountName = TOTPUtil.getAccountName(configDetails.optString("ACCOUNT_NAME", null), domainName, loginName);
            }
            else
            {
                accountName = loginName + "@" + "ADSelfServicePlus";
            }
            // Set on configDetails before getKey receives it, so the key request sees the same
            // name that is returned to the client.
            configDetails.put("ISSUER_ACCOUNT_NAME", accountName);
            JSONObject jObject = TOTPUtil.getKey(loginName, domainName, configDetails, rb);
            String secret = TOTPUtil.parseSecretKey((String) jObject.get("AUTH_SECRET_KEY"));
            responseObject.put("AUTH_QR_CODE_STRING", jObject.optString("AUTH_QR_CODE_STRING", null));
            session.setAttribute("SECRET_KEY", secret);
            responseObject.put("SECRET_KEY", secret);
            responseObject.put("ISSUER_ACCOUNT_NAME", accountName);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if ("adssp.login.tfa.duoweb_username_error".equals(ex.getMessage()))
            {
                responseObject.put("eSTATUS", "adssp.login.tfa.duoweb_username_error");
            }
        }
    }

    @Override
    public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject)
    {
        // Answers with the strings "TRUE" or "FALSE", not a boolean. The answer depends only on
        // whether a row exists for loginId in the enrollment table.
        return DBUtil.isRowExist(new String[]    {        "LOGIN_ID"    }, new Long[]{ loginId }, new int[] { 0 }, new boolean[] { true }, SSP_MOBILE_AUTH_TABLE) ? "TRUE" : "FALSE";
    }

    @Override
    public void disEnroll(String domainName, String[] users, boolean isIN, Long loginId, Long enrollmentTypeId, JSONObject disEnrollData) throws Exception
    {
        // Maps each user name to an enrollment-type bit mask. Below, only users whose mask has bit
        // 0x10 set get an audit entry.
        JSONObject usersEnrollmentType = disEnrollData.optJSONObject("USERS_VS_ENROLLMENT_TYPE");
        try
        {
            // All users are removed in one call before any auditing happens. If this call throws,
            // the catch block still audits every flagged user, this time with status 3 and the
            // exception message.
            TOTPUtil.removeEnrollment(domainName, users, isIN, loginId, SSP_MOBILE_AUTH_TABLE,"LOGIN_ID",MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID);
            for(int i=0;i<users.length;i++){
                if ((usersEnrollmentType.optLong(users[i]) & 0x10L) == 0x10L)
                {
                    MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollData.optString("INITIATED_BY"), disEnrollData.optString("INITIATER_DOMAIN_NAME"), disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"),
                        disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID, 
                        MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(),
                        disEnrollData.optString("IP_ADDRESS"), disEnrollData.optString("HOST"), disEnrollData.optString("USER_AGENT"), 1, "adssp.common.text.success");
                }
            }
            logger.log(Level.INFO, "MobileAuthenticator DisEnrolled Users ::: "+Arrays.toString(users));
        }
        catch (Exception e)
        {
            for(int i=0;i<users.length;i++){
                if ((usersEnrollmentType.optLong(users[i]) & 0x10L) == 0x10L)
                {
                    MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollData.optString("INITIATED_BY"), disEnrollData.optString("INITIATER_DOMAIN_NAME"), disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"),
                        disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID, 
                        MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(),
                        disEnrollData.optString("IP_ADDRESS"), disEnrollData.optString("HOST"), disEnrollData.optString("USER_AGENT"), 3, e.getMessage());
                }
            }
            // Rethrown after auditing so the caller still sees the failure.
            throw e;
        }
    }

    @Override
    public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        // Expects the session and an EnrollmentToken already stored in it under ENROLLMENT_TOKEN.
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        String attributeAction = requestObject.optString("ACTION");
        boolean isEdit = requestObject.optBoolean("IS_EDIT");
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
        // Operator precedence groups this as (not enrolled AND has enrollable auths) OR not edit
        // OR action is not REMOVE. The removal branch therefore runs only for an edit whose ACTION
        // is REMOVE, when the user is already enrolled or has no enrollable auths.
        if(!enrollmentToken.isEnrolled() && enrollmentToken.containsEnrollableAuths() || !isEdit || !attributeAction.equalsIgnoreCase("REMOVE"))
        {
            // A code is checked only when a secret from an earlier load call sits in the session.
            // Without one, the else branch calls load to issue a secret and QR.
            if (requestObject.has("AUTH_CODE") && requestObject.has("time") && session.getAttribute("SECRET_KEY") != null)
            {
                JSONObject result = new JSONObject();
                requestObject.put("LOGIN_ID",enrollmentToken.getLoginId());
                requestObject.put("AUTH_ID",MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID);
                // Validates against the unsaved session secret, not a stored key. TOTPUtil fills
                // result with STATUS and MESSAGE.
                TOTPUtil.validateTOTP((String) session.getAttribute("SECRET_KEY"), requestObject, result, enrollmentToken.getPolicyId());
                String status = result.optString("STATUS", null);
                if (status.equalsIgnoreCase("SUCCESS"))
                {
                    responseObject.put("sSTATUS", "SUCCESS");
                    // The secret is persisted only after a correct code proves the app was set up
                    // with it.
                    TOTPUtil.addEnrollment(enrollmentToken.getLoginId(),(String)session.getAttribute("SECRET_KEY"), SSP_MOBILE_AUTH_TABLE, MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID);
                    MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_ENROLLMENT", "Enroll", MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID, 1, "adssp.common.text.success");
                    // Success is signalled to the caller by throwing REGISTRATION_SUCCESS, after
                    // the response and audit are written.
                    throw new ADSSPException("REGISTRATION_SUCCESS");
                }
                else
                {
                    // Module blocking counts as enabled when the session attribute is absent.
                    Boolean isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null ? (Boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;
                    // The audit status is 2 when blocking is enabled and 6 otherwise, with
                    // TOTPUtil's message or a generic failure key.
                    MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_ENROLLMENT", "Enroll", MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID, (isModuleEnabled) ? 2 : 6, result.optString("MESSAGE", "adssp.common.text.failure"));
                    if(isModuleEnabled)
                    {
                        // Records the failed attempt with a false success flag. When MFAUtil
                        // reports the account blocked, the attempt ends with an exception rather
                        // than an error message.
                        JSONObject blockDetails=MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), false, requestObject);
                        if(blockDetails.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked") ){
                            throw new ADSSPException("adssp.security.que.rp.ua.page.account.blocked");
                        }
                    }
                    // The MESSAGE key from validation is localized through the request's resource
                    // bundle.
                    responseObject.put("eSTATUS", rb.getString(result.optString("MESSAGE", null)));
                }
            }
            else
            {
                // First visit: return the enrollment UI component, icon and display name from the
                // authenticator details, then generate a fresh secret.
                responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID)).optString("VERIFICATION_ENROLL_COMPONENT", null));
                responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS", null));
                responseObject.put("AUTH_DISPLAY_NAME", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME", null));
                load(session,enrollmentToken.getPolicyId(),enrollmentToken.getLoginName(),enrollmentToken.getDomainName(),rb, responseObject);
            }
        }
        else
        {
            // Self-removal of this user's enrollment. Success is signalled by throwing SUCCESS,
            // and a false result is audited with status 3 and answered with eSTATUS Failure.
            if (TOTPUtil.removeEnrollment(enrollmentToken.getLoginId(), SSP_MOBILE_AUTH_TABLE, MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID))
            {
                responseObject.put("sSTATUS", "Success");
                MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_DISENROLLMENT", "DisEnroll", MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID, 1, "adssp.common.text.success");
                throw new ADSSPException("SUCCESS");
            }
            MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_DISENROLLMENT", "DisEnroll", MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID, 3, "adssp.common.text.failure");
            responseObject.put("eSTATUS", "Failure");
        }
    }
    
    @Override
    public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception {
        // Expects ENROLLMENT_TOKEN and MFA_PROPS in the session. LOGIN_ID is copied from MFA_PROPS
        // into the request for the helpers called below.
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        // HIDE_CAPTCHA in MFA_PROPS is a bit mask. When it shares a bit with this value, the
        // captcha is skipped here and reported as hidden at the end.
        Long captchaBitValueForVC = MFAUtil.getDefaultCaptchaBitValues().getLong("VC_AUTHENTICATOR_PAGE");
        requestObject.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
        // Without a submitted code, only the verification UI component and icon are returned.
        if (requestObject.has("AUTH_CODE") && requestObject.has("time"))
        {
            if (((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForVC) != 0L) || SelfServiceUtil.validateCaptcha(requestObject, responseObject))
            {
                JSONObject result = new JSONObject();
                requestObject.put("AUTH_ID", MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID);
                // Validates against the key registered in the enrollment table, unlike enrollment,
                // which validates against the session secret.
                TOTPUtil.validateTOTP(TOTPUtil.getRegisteredKey(enrollmentToken.getLoginId(), SSP_MOBILE_AUTH_TABLE), requestObject, result, enrollmentToken.getPolicyId());
                if (result.optString("STATUS", null).equalsIgnoreCase("SUCCESS"))
                {
                    responseObject.put("sSTATUS", rb.getString(result.optString("MESSAGE", null)));
                    MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID, "adssp.domain_user.enrollment.auth.heading", 1, "adssp.common.text.success");
                    // Passing true here tells MFAUtil the attempt succeeded. Success is then
                    // signalled by throwing VERIFICATION_SUCCESS.
                    MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), result.optString("STATUS", null).equalsIgnoreCase("SUCCESS"), requestObject);
                    throw new ADSSPException("VERIFICATION_SUCCESS");
                }
                String tfaAuditStatus = result.optString("MESSAGE", null);
                // Four separate wrong-code message keys collapse into one audit key. This lets the
                // audit status and the blocking check below treat them alike.
                if (tfaAuditStatus.equalsIgnoreCase("adssp.domain_user.enrollment.totp_auth.hardware_totp.invalid_code") || tfaAuditStatus.equalsIgnoreCase("adssp.domain_user.enrollment.totp_auth.invalid_code") || "adssp.domain_user.enrollment.auth.invalid_numb".equals(tfaAuditStatus) || "adssp.mfa.domain_user.mobile_app_authenticator.enter_code_here".equals(tfaAuditStatus))
                {
                    tfaAuditStatus = "adssp.login.tfa.audit_invalid_verification_code";
                }
                Boolean isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null ? (Boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true;
                Boolean isVPNBackupVCEnabled = MFAUtil.isBackupVerificationEnabledForVPN(session, mfaProps.optBoolean("IS_BACKUP_VC_CONFIGURED"), requestObject.optString("mfa_code"));
                // The audit status is 2 or 6 for a wrong code, chosen by module blocking as during
                // enrollment, and 3 for any other failure.
                MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID, "adssp.domain_user.enrollment.auth.heading",(tfaAuditStatus.equalsIgnoreCase("adssp.login.tfa.audit_invalid_verification_code"))? (isModuleEnabled)? 2 : 6: 3, tfaAuditStatus);
                // A failed attempt counts toward blocking only for a wrong code, with module
                // blocking enabled, and when MFAUtil does not report backup verification enabled
                // for VPN with the submitted mfa_code.
                if(isModuleEnabled && !isVPNBackupVCEnabled && tfaAuditStatus.equalsIgnoreCase("adssp.login.tfa.audit_invalid_verification_code"))
                {
                    MFAUtil.enrollBlocking(enrollmentToken.getLoginId(), enrollmentToken.getPolicyId(), result.optString("STATUS", null).equalsIgnoreCase("SUCCESS"), requestObject);
                }
                // The user still sees the original localized MESSAGE, not the collapsed audit key.
                responseObject.put("eSTATUS", rb.getString(result.optString("MESSAGE", null)));
            }
        }
        else
        {
            responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID)).optString("VERIFICATION_AUTH_COMPONENT", null));
            responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS", null));
        }
        // Written on every path that returns normally: true means the client must show a captcha.
        responseObject.put("CAPTCHA", ((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValueForVC)==0));
    }

    /**
     * Gives the admin UI the policy's TOTP settings, splitting ACCOUNT_NAME into prefix, infix and
     * suffix tokens. It also returns the token arrays and the label arrays at matching positions.
     * SystemPolicy gets nothing.
     */
    @Override
    public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        String policyName = PolicyHandler.getPolicyName(policyId);
        if (!policyName.equals("SystemPolicy"))
        {
            JSONObject configDetails = TOTPUtil.getConfigurationDetails(policyId, MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID);
            Boolean isLocalUserPolicy = PolicyHandler.isLocalUserPolicyID(policyId);
            // With no stored template, the defaults are index 2 "%userName%" as prefix. Non-local
            // policies get "%@%" and "%domainFlatName%", giving userName@domainFlatName.
            // Local-user policies get "%%" twice, leaving the user name alone.
            if("".equals(configDetails.optString("ACCOUNT_NAME"))){
                configDetails.put("TOTP_PREFIX", new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]").get(2));
                configDetails.put("TOTP_INFIX", isLocalUserPolicy ? new JSONArray("[\"%\\\\%\",\"%@%\",\"%%\"]").get(2) : new JSONArray("[\"%\\\\%\",\"%@%\",\"%%\"]").get(1));
                configDetails.put("TOTP_SUFIX", isLocalUserPolicy ? new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]").get(6) : new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]").get(1));
            }
            else{
                String accountName = configDetails.optString("ACCOUNT_NAME");
                // Lazy match, so each find yields the next %...% token with its percent signs,
                // scanning left to right. Three successive finds give prefix, infix and suffix.
                Pattern pattern = Pattern.compile("%(.*?)%");
                Matcher match = pattern.matcher(accountName);
                String preFix =  match.find()? match.group(0) : "%domainFlatName%";
                configDetails.put("TOTP_PREFIX", preFix);
                // The index that CustomTOTPAuthenticator.getUserNamePrefixSufixIndex returns for
                // the token in the token array picks the label at the same position. For example
                // "%domainFlatName%" gives index 1, which maps to "domain_flat_name".
                preFix = new JSONArray("[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\",\"userPrincipalName\"]").get(CustomTOTPAuthenticator.getUserNamePrefixSufixIndex(match.group(0), new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]"))).toString();
                String inFix =  match.find()? match.group(0) : "%\\%";
                configDetails.put("TOTP_INFIX", inFix);
                // The infix uses the shorter separator arrays. "%\\%" maps to a backslash label,
                // "%@%" to "@" and "%%" to EMPTY.
                inFix =  new JSONArray("[\"\\\\\",\"@\",\"EMPTY\"]").get(CustomTOTPAuthenticator.getUserNamePrefixSufixIndex(match.group(0), new JSONArray("[\"%\\\\%\",\"%@%\",\"%%\"]"))).toString();
                String suFix =  match.find()? match.group(0) : "%userName%";
                configDetails.put("TOTP_SUFIX", suFix);
                suFix = new JSONArray("[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\",\"userPrincipalName\"]").get(CustomTOTPAuthenticator.getUserNamePrefixSufixIndex(match.group(0), new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]"))).toString();
                configDetails.put("ACCOUNT_NAME", (preFix + inFix + suFix).replaceAll("EMPTY", ""));
            }
            responseObject.put("TOTP_PROPS", configDetails);
            responseObject.put("TOTP_USER_PREFIX_SUFIX", new JSONArray("[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]"));
            responseObject.put("TOTP_USER_PREFIX_SUFIX_LABEL", new JSONArray("[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\",\"userPrincipalName\"]"));
            responseObject.put("TOTP_USER_INFIX", new JSONArray("[\"%\\\\%\",\"%@%\",\"%%\"]"));
            responseObject.put("TOTP_USER_INFIX_LABEL", new JSONArray("[\"\\\\\",\"@\",\"EMPTY\"]"));
        }
    }

    @Override
    public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception
    {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        // The enrolled time for this login and authenticator is formatted with the request's
        // LOCALE object.
        responseObject.put("ENROLLED_TIME", EnrollmentHandler.getFormattedEnrolledTime(enrollmentToken.getLoginId(), ((Locale) requestObject.get("LOCALE")), EnrollmentHandler.getEnrolledTime(enrollmentToken.getLoginId(), MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID)));
    }

    @Override
    public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception{
        String policyName = PolicyHandler.getPolicyName(policyId);
        if (!policyName.equals("SystemPolicy"))
        {
            Boolean   isTOTPAuthValuesChanged      =      requestObject.getBoolean("isTOTPAuthValuesChanged");
            Long   configId      =      requestObject.has("CONFIG_ID")?  requestObject.getLong("CONFIG_ID") : null;
            Boolean isConfigurationValid = TOTPUtil.isConfigurationValid(requestObject, MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID);
            // Invalid input returns before the try block, so assignUnMappedPolicies does not run
            // on this path.
            if(! isConfigurationValid)
            {
                responseObject.put("statusMessage", "adssp.reports.invalid_vals");
                responseObject.put("messageType", "error");
                return false;
            }
            requestObject.put("AUTHENTICATOR_NAME", "google authenticator");
            requestObject.put("ACCOUNT_NAME", requestObject.optString("ACCOUNT_NAME", null));
            try{
                // Unchanged values are reported as saved without touching storage. Even so, the
                // finally block still calls assignUnMappedPolicies.
                if(!isTOTPAuthValuesChanged){
                    return true;
                }
                else{
                    // A CONFIG_ID of 0 is treated like a missing one and passed on as null.
                    configId = (configId == null || configId == 0) ? null : configId;
                    // Algorithm, period, digits and logo are fixed, so client-supplied values for
                    // these keys are overwritten: SHA1, 30 seconds, 6 digits and an empty logo.
                    requestObject.put("ALGORITHM_TYPE", "SHA1");
                    requestObject.put("EXPIRY_TIME", 30);
                    requestObject.put("DIGITS", 6);
                    requestObject.put("AUTH_LOGO", "");
                    Boolean setConfigDetailStatus = saveConfiguration(policyId,configId, requestObject);
                    return setConfigDetailStatus;
                }
            }catch(Exception e){
                responseObject.put("statusMessage", e.getMessage());
                responseObject.put("messageType", "error");
                return false;
            }finally{
                // Runs after every return or exception inside the try.
                MFAConfigurationHandler.assignUnMappedPolicies();
            }
        }
        return true;
    }
    @Override
    public void removeConfiguration(Long configId, Long authId) throws Exception
    {
         // Deletes this method's row from the shared custom TOTP configuration table first, then
         // hands over to the interface's default removal.
         DBUtil.delete("SSPCustomTOTPConfiguration", "CONFIG_ID", configId, 0);
         MultiFactAuthenticatorInterface.super.removeConfiguration(configId, authId);
    }
    /**
     * Refuses SystemPolicy by throwing INVALID_AUTH_ID, so a direct caller bypassing
     * setConfiguration's own check still cannot write to it. Otherwise it returns
     * MFAConfigurationHandler.setServerDetails's result for the custom TOTP configuration table.
     */
    public static boolean saveConfiguration(Long policyId,Long configId, JSONObject requestObject) throws Exception {
    	String policyName = PolicyHandler.getPolicyName(policyId);
    	if (!policyName.equals("SystemPolicy")) {
    		return MFAConfigurationHandler.setServerDetails(MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID, policyId, configId,"SSPCustomTOTPConfiguration",requestObject);
    	} else {
    		throw new Exception("INVALID_AUTH_ID");
    	}
    }
}
