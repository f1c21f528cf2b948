/*
 * Implements the custom time-based one-time-password authenticator for multi-factor login: admin
 * configuration, self-enrollment, code verification at login, list-view details and disenrollment.
 * Enrollment depends on session state: load generates a secret and stores it under
 * CUSTOM_TOTP_AUTH_SECRET_KEY, and a later doEnrollmentAction call checks the submitted code
 * against that session secret before saving it to SSPCustomTOTPEnrollment. Authentication instead
 * checks codes against the key stored for the login. Several paths report success by throwing
 * ADSSPException with a status key rather than by returning. When a configuration is changed or
 * removed, existing enrollments are first copied into SSPUserEnrollmentUpdateBuffer, and a sync
 * thread is then started with the affected config ids and domains.
 */
package com.calvodex.adssp.server.mfa.authenticators;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.exception.ADSSPException;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.util.EnrollmentSyncUpdate;
import com.calvodex.adssp.server.mfa.util.TOTPUtil;
import com.calvodex.adssp.server.selfservice.SelfServiceUtil;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentHandler;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.StringUtil;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every authenticator id, table name and config lookup in this class uses
 * CUSTOM_TOTP_AUTH_VERIFICATION_ID, so all reads and writes stay scoped to this one authenticator.
 */
public class CustomTOTPAuthenticator implements MultiFactAuthenticatorInterface {

    private static Logger logger = Logger.getLogger(CustomTOTPAuthenticator.class.getName());
    /**
     * Name of the configuration table. removeConfiguration deletes from it, and the domain-list
     * lookups use it when building an enrollment sync.
     */
    public static final String SSP_CUSTOM_TOTP_CONFIG_TABLE = "SSPCustomTOTPConfiguration";

    /**
     * Fills the algorithm dropdown in getConfiguration and is the allow-list that
     * isConfigurationValid checks ALGORITHM_TYPE against, so a value added here is both offered
     * and accepted.
     */
    public static final String[] ALGORITHMS = {"SHA1", "SHA256", "SHA512"};
    /**
     * Used only to validate DIGITS in isConfigurationValid. The comparison is an exact string
     * match, so "6" passes but "06" does not.
     */
    public static final String[] DIGITS = {"6","7","8"};
    /**
     * Serves as both the EXPIRY_TIME_OPTION dropdown values and the allow-list for EXPIRY_TIME.
     * Values are compared as exact strings, so "30" is accepted and "30.0" is not.
     */
    public static String timeSteps[] = {"10","15","20","25","30","35","40","45","50","55","60"};

    /**
     * Raw JSON text of the placeholder tokens. Positions matter: getConfiguration uses index 2
     * (%userName%) as the default prefix, and index 1 or index 6 (%%) as the default suffix.
     * isConfigurationValid tests tokens with String.contains against this raw text, not against
     * the parsed array.
     */
    public static final String CUSTOM_TOTP_USER_PREFIX_SUFIX = "[\"%domainDNSName%\",\"%domainFlatName%\",\"%userName%\",\"%capsDomainDNSName%\",\"%capsDomainFlatName%\",\"%capsUserName%\",\"%%\",\"%userPrincipalName%\"]";
    /**
     * Display labels that line up index-for-index with the token array above.
     * getUserNamePrefixSufixIndex finds a token's index and the same index selects the label here,
     * so both arrays must be reordered together.
     */
    public static final String CUSTOM_TOTP_USER_PREFIX_SUFIX_LABEL = "[\"domain_dns_name\",\"domain_flat_name\",\"user_name\",\"DOMAIN_DNS_NAME\",\"DOMAIN_FLAT_NAME\",\"USER_NAME\",\"EMPTY\",\"userPrincipalName\"]";

    /**
     * As Java text this becomes ["%\\%","%@%","%%"], which parses to the tokens %\%, %@% and %%.
     * isConfigurationValid builds %\\% for a backslash infix so that it matches the raw text, then
     * stores %\%.
     */
    public static final String CUSTOM_TOTP_USER_INFIX = "[\"%\\\\%\",\"%@%\",\"%%\"]";
    /**
     * Labels parallel to the infix tokens. They parse to a backslash, @ and EMPTY;
     * getConfiguration strips EMPTY when it builds the readable account name.
     */
    public static final String CUSTOM_TOTP_USER_INFIX_LABEL = "[\"\\\\\",\"@\",\"EMPTY\"]";


    /**
     * Prepares a new secret for enrollment. It reads the policy's config, resolves the issuer
     * account name for the user, gets a key and QR code from TOTPUtil, and stores the parsed
     * secret in the session. doEnrollmentAction later validates against that secret and saves it.
     * Each call replaces the session secret, so a submitted code must match the most recently
     * shown QR. Exceptions are printed and swallowed, so the response may be only partly filled.
     */
    public void load(HttpSession session, Long policyId, String loginName, String domainName, ADSSPResourceBundle rb, JSONObject responseObject, Long loginId) throws Exception{
        try {
            JSONObject configDetails = TOTPUtil.getConfigurationDetails(policyId, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
            configDetails.put("ISSUER_ACCOUNT_NAME", TOTPUtil.getAccountName(configDetails.optString("ACCOUNT_NAME",null),domainName,loginName));
            JSONObject jObject = TOTPUtil.getKey(loginName, domainName, configDetails, rb);
            String secret = TOTPUtil.parseSecretKey((String) jObject.get("AUTH_SECRET_KEY"));
            session.setAttribute("CUSTOM_TOTP_AUTH_SECRET_KEY", secret);
            responseObject.put("CUSTOM_TOTP_AUTH_SECRET_KEY", secret);
            responseObject.put("AUTH_QR_CODE_STRING",jObject.optString("AUTH_QR_CODE_STRING", null));
            responseObject.put("AUTH_LOGO", configDetails.optString("AUTH_LOGO", null));
            responseObject.put("CONFIG_DETAILS", configDetails);
            // optBoolean yields false when IS_HARDWARE_TOKEN is missing, so the serial number is
            // added only for configs explicitly marked as hardware tokens.
            Boolean isHardwareToken = configDetails.optBoolean("IS_HARDWARE_TOKEN");
            responseObject.put("IS_HARDWARE_TOKEN", isHardwareToken);
            if (isHardwareToken) {
                responseObject.put("HARDWARE_TOKEN_SERIAL_NUMBER", TOTPUtil.getHardwareTokenSerialNumber(loginId));
            }
        }catch (Exception ex){
            ex.printStackTrace();
            // Only this one message key is passed back as eSTATUS. Any other failure leaves no
            // error field in the response.
            if("adssp.login.tfa.duoweb_username_error".equals(ex.getMessage())){
                responseObject.put("eSTATUS","adssp.login.tfa.duoweb_username_error");
            }

        }
    }

    @Override
    public String isEnrolled(Long authId, Long loginId, Long policyId, String loginName, String domainName, JSONObject requestObject) {
        Long configId = MFAConfigurationHandler.getConfigId(authId,policyId);
        return DBUtil.isRowExist(new String[]{"CONFIG_ID", "LOGIN_ID"},new Long[]{configId, loginId},new int[]{0,0},new boolean[]{true}, "SSPCustomTOTPEnrollment")
                    ? "TRUE" : "FALSE";
    }

    @Override
    public void disEnroll(String domainName, String[] users, boolean isIN, Long loginId,Long enrollmentTypeId,JSONObject disEnrollData) throws Exception {
        JSONObject usersEnrollmentType = disEnrollData.optJSONObject("USERS_VS_ENROLLMENT_TYPE");
        try {
            TOTPUtil.removeEnrollment(domainName, users, isIN, loginId, "SSPCustomTOTPEnrollment", "LOGIN_ID", MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
            for (int i = 0; i < users.length; i++) {
                // Worked example: a mask of 0x40001 ANDed with 0x40000 gives 0x40000, so the user
                // is audited. A mask of 0x1 gives 0 and is skipped. A user missing from the map
                // reads as optLong 0 and is skipped.
                if ((0x40000L & usersEnrollmentType.optLong(users[i])) == 0x40000L) {
                    MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollData.optString("INITIATED_BY"), disEnrollData.optString("INITIATER_DOMAIN_NAME"), disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"),
                            disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID,
                            MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), disEnrollData.optString("IP_ADDRESS"), disEnrollData.optString("HOST"),
                            disEnrollData.optString("USER_AGENT"), 1, "adssp.common.text.success");
                }

            }
            logger.log(Level.INFO, "CustomTOTP DisEnrolled Users ::: " + Arrays.toString(users));
        } catch (Exception e) {
            for (int i = 0; i < users.length; i++) {
                if ((0x40000L & usersEnrollmentType.optLong(users[i])) == 0x40000L) {
                    MFAAudit.addMFAEnrollmentAudit(users[i], domainName, disEnrollData.optString("INITIATED_BY"), disEnrollData.optString("INITIATER_DOMAIN_NAME"), disEnrollData.optInt("MFA_ENROLLMENT_AUDIT_TYPE_ID"),
                            disEnrollData.optInt("MFA_ENROLLMENT_MODULE_ID"), disEnrollData.optInt("MFA_ENROLLMENT_ACCESS_MODE_ID"), MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID,
                            MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_DISPLAY_NAME"), System.currentTimeMillis(), disEnrollData.optString("IP_ADDRESS"), disEnrollData.optString("HOST"),
                            disEnrollData.optString("USER_AGENT"), 3, e.getMessage());
                }
            }
            // Rethrown after the failure audits so the caller still sees the disenrollment error.
            throw e;
        }
    }

    @Override
    public void doEnrollmentAction(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        String attributeAction = requestObject.optString("ACTION");
        boolean isEdit = requestObject.optBoolean("IS_EDIT");
        Boolean isHardwareToken = TOTPUtil.isHardwareToken(enrollmentToken.getPolicyId());
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);

        if (!isHardwareToken) {
            // The removal branch runs only when IS_EDIT is true, ACTION equals REMOVE ignoring
            // case, and the user is not in the state "not enrolled but has enrollable
            // authenticators". For example, IS_EDIT false always takes the enrollment branch,
            // whatever the ACTION.
            if((!enrollmentToken.isEnrolled() && enrollmentToken.containsEnrollableAuths()) || !isEdit || !"REMOVE".equalsIgnoreCase(attributeAction)){
                // Verification needs the code, the time field and a secret that load put in the
                // session earlier. If any is missing, the branch below renders the form and calls
                // load, which creates that secret.
                if (requestObject.has("CUSTOM_TOTP_AUTH_CODE") && requestObject.has("time") && session.getAttribute("CUSTOM_TOTP_AUTH_SECRET_KEY") != null) {
                    JSONObject result = new JSONObject();
                    // These fields go into requestObject, which is passed whole to validateTOTP
                    // and the audit calls below, so they must be set before those calls.
                    requestObject.put("LOGIN_ID", enrollmentToken.getLoginId());
                    requestObject.put("AUTH_CODE",requestObject.optString("CUSTOM_TOTP_AUTH_CODE"));
                    requestObject.put("AUTH_ID", MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
                    TOTPUtil.validateTOTP((String) session.getAttribute("CUSTOM_TOTP_AUTH_SECRET_KEY"), requestObject, result, enrollmentToken.getPolicyId());
                    String status = result.optString("STATUS",null);
                    if ("SUCCESS".equalsIgnoreCase(status)) {
                        responseObject.put("sSTATUS", "SUCCESS");
                        // Saves the session secret under this policy's config id with no hardware
                        // serial. addEnrollment overwrites any existing row for the login.
                        addEnrollment(enrollmentToken.getLoginId(), (String)session.getAttribute("CUSTOM_TOTP_AUTH_SECRET_KEY"), "SSPCustomTOTPEnrollment", MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, MFAConfigurationHandler.getConfigId(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, enrollmentToken.getPolicyId()), null);
                        MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_ENROLLMENT", "Enroll", MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, TOTPUtil.getConfigurationDetails(enrollmentToken.getPolicyId(),
                                MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID).optString("AUTHENTICATOR_NAME", null), 1, "adssp.common.text.success");
                        // Success is reported by throwing this exception, so nothing after it in
                        // the method runs.
                        throw new ADSSPException("REGISTRATION_SUCCESS");
                    } else {
                        // If the session has no IS_MODULE_BLOCKING_ENABLED attribute, blocking is
                        // treated as enabled. The failure audit uses status 2 when blocking is on
                        // and 6 when it is off.
                        Boolean isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null ? (Boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true; //since default is true
                        MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_ENROLLMENT", "Enroll", MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, TOTPUtil.getConfigurationDetails(enrollmentToken.getPolicyId(),
                                MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID).optString("AUTHENTICATOR_NAME", null), (isModuleEnabled)?2:6, result.getString("MESSAGE"));
                        if(isModuleEnabled){
                            // Records a failed attempt (false). If that attempt blocks the
                            // account, the blocked-account key is thrown and the usual eSTATUS is
                            // not set.
                            JSONObject blockDetails = MFAUtil.enrollBlocking(enrollmentToken.getLoginId(),enrollmentToken.getPolicyId(),false,requestObject);
                            if(blockDetails.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked")){
                                throw new ADSSPException("adssp.security.que.rp.ua.page.account.blocked");
                            }
                        }
                        // MESSAGE from validateTOTP is a resource key, translated here for the
                        // user's locale.
                        responseObject.put("eSTATUS", rb.getString(result.optString("MESSAGE",null)));
                    }
                } else {
                    responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID)).optString("VERIFICATION_ENROLL_COMPONENT",null));
                    responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS",null));
                    responseObject.put("AUTH_DISPLAY_NAME", TOTPUtil.getConfigurationDetails(enrollmentToken.getPolicyId(), MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID).optString("AUTHENTICATOR_NAME", null));
                    // Recalled on every form display, which creates a new session secret each time
                    // and makes any previously shown QR code stale.
                    load(session, enrollmentToken.getPolicyId(), enrollmentToken.getLoginName(), enrollmentToken.getDomainName(), rb, responseObject, enrollmentToken.getLoginId());
                }
            } else{
                // TOTPUtil reports removal as a boolean. On success the status "SUCCESS" is thrown
                // as an exception after the audit, matching the enrollment success path.
                if (TOTPUtil.removeEnrollment(enrollmentToken.getLoginId(), "SSPCustomTOTPEnrollment", MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID)) {
                    responseObject.put("sSTATUS", "Success");
                    MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_DISENROLLMENT", "DisEnroll", MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, TOTPUtil.getConfigurationDetails(enrollmentToken.getPolicyId(),
                            MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID).optString("AUTHENTICATOR_NAME", null), 1, "adssp.common.text.success");
                    throw new ADSSPException("SUCCESS");
                } else {
                    MFAAudit.addMFAEnrollmentLog(requestObject, enrollmentToken, "SELF_DISENROLLMENT", "DisEnroll", MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, TOTPUtil.getConfigurationDetails(enrollmentToken.getPolicyId(),
                            MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID).optString("AUTHENTICATOR_NAME", null), 3, "adssp.common.text.failure");
                    responseObject.put("eSTATUS", "Failure");
                }
            }

        } else {
            // Hardware-token configurations cannot be self-enrolled; the user gets the
            // no-permission message instead.
            logger.log(Level.SEVERE, "Only Bulk enrollment is allowed in Hardware Token TOTP");
            responseObject.put("eSTATUS", rb.getString("adssp.selfservice.selfupdate.update.no_permission"));
        }
    }

    @Override
    public void doAuthenticate(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        JSONObject mfaProps = (JSONObject) session.getAttribute("MFA_PROPS");
        // This authenticator's bit in the default captcha masks. If MFA_PROPS HIDE_CAPTCHA has the
        // bit set, the captcha is skipped. For example, HIDE_CAPTCHA 0 ANDed with the bit gives 0,
        // so the captcha must pass and CAPTCHA is sent as true.
        Long captchaBitValue = MFAUtil.getDefaultCaptchaBitValues().getLong("CUSTOM_TOTP_AUTHENTICATOR");
        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(requestObject);
        requestObject.put("LOGIN_ID", mfaProps.optLong("LOGIN_ID"));
        JSONObject configDetails = TOTPUtil.getConfigurationDetails(enrollmentToken.getPolicyId(),MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);

        if (requestObject.has("CUSTOM_TOTP_AUTH_CODE") && requestObject.has("time")) {
            // If the captcha fails, no code is checked. The method still falls through to the
            // common response fields below.
            if(((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValue) != 0L) || SelfServiceUtil.validateCaptcha(requestObject, responseObject)) {
                JSONObject result = new JSONObject();
                requestObject.put("AUTH_CODE",requestObject.optString("CUSTOM_TOTP_AUTH_CODE"));
                requestObject.put("AUTH_ID", MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
                // Unlike enrollment, the code is checked against the key stored for the login in
                // SSPCustomTOTPEnrollment, not against a session value.
                TOTPUtil.validateTOTP(TOTPUtil.getRegisteredKey(enrollmentToken.getLoginId(), "SSPCustomTOTPEnrollment"), requestObject, result, enrollmentToken.getPolicyId());

                if ("SUCCESS".equalsIgnoreCase(result.optString("STATUS",null))) {
                    responseObject.put("sSTATUS", rb.getString(result.optString("MESSAGE", null)));
                    MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, configDetails.optString("AUTHENTICATOR_NAME", null), 1, "adssp.common.text.success");
                    // The status comparison is always true in this branch, so the blocking tracker
                    // is told the attempt succeeded. VERIFICATION_SUCCESS is then thrown, and the
                    // common response fields below are not added on success.
                    MFAUtil.enrollBlocking(enrollmentToken.getLoginId(),enrollmentToken.getPolicyId(),"SUCCESS".equalsIgnoreCase(result.optString("STATUS",null)),requestObject);
                    throw new ADSSPException("VERIFICATION_SUCCESS");
                } else {
                    String tfaAuditStatus = result.optString("MESSAGE",null);
                    // Four different invalid-code message keys are collapsed into one audit key.
                    // The audit status and the blocking decision below test only for that key.
                    if(tfaAuditStatus.equalsIgnoreCase("adssp.domain_user.enrollment.totp_auth.hardware_totp.invalid_code") || "adssp.domain_user.enrollment.totp_auth.invalid_code".equalsIgnoreCase(tfaAuditStatus)
                            || "adssp.domain_user.enrollment.auth.invalid_numb".equals(tfaAuditStatus) || "adssp.mfa.domain_user.mobile_app_authenticator.enter_code_here".equals(tfaAuditStatus)){
                        tfaAuditStatus = "adssp.login.tfa.audit_invalid_verification_code";
                    }
                    Boolean isModuleEnabled = session.getAttribute("IS_MODULE_BLOCKING_ENABLED") != null ? (Boolean) session.getAttribute("IS_MODULE_BLOCKING_ENABLED") : true; //since default is true
                    // When backup verification for VPN applies, a wrong code is audited but does
                    // not count toward blocking.
                    Boolean isVPNBackupVCEnabled = MFAUtil.isBackupVerificationEnabledForVPN(session,mfaProps.optBoolean("IS_BACKUP_VC_CONFIGURED"),requestObject.optString("mfa_code"));
                    // Invalid codes are audited with status 2 when blocking is on and 6 when it is
                    // off. Every other failure message is audited with status 3.
                    MFAAudit.addMFAAccessAuthenticatorAudit(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, configDetails.optString("AUTHENTICATOR_NAME", null), tfaAuditStatus.equalsIgnoreCase("adssp.login.tfa.audit_invalid_verification_code") ? ((isModuleEnabled) ? 2 : 6) : 3, tfaAuditStatus);
                    // Only wrong codes feed the blocking counter; other validation errors never
                    // lock the account.
                    if(isModuleEnabled && !isVPNBackupVCEnabled && tfaAuditStatus.equalsIgnoreCase("adssp.login.tfa.audit_invalid_verification_code")) {
                        MFAUtil.enrollBlocking(enrollmentToken.getLoginId(),enrollmentToken.getPolicyId(),"SUCCESS".equalsIgnoreCase(result.optString("STATUS",null)),requestObject);
                    }
                    responseObject.put("eSTATUS", rb.getString(result.optString("MESSAGE",null)));
                }
            }
        } else {
            responseObject.put("LOAD", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID)).optString("VERIFICATION_AUTH_COMPONENT",null));
            responseObject.put("ICON_CLASS", MFAConfigurationHandler.getAuthenticatorDetails().getJSONObject(Long.toString(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID)).optString("AUTHENTICATOR_ICON_CLASS",null));
        }

        // Reached on the initial load, after a failed code and after a failed captcha, so the form
        // always gets its display settings on those paths.
        responseObject.put("AUTHENTICATOR_NAME", configDetails.optString("AUTHENTICATOR_NAME",null));
        responseObject.put("DIGITS_LENGTH", configDetails.optString("DIGITS",null));
        responseObject.put("CAPTCHA", ((mfaProps.optLong("HIDE_CAPTCHA") & captchaBitValue) == 0L));
        Boolean isHardwareToken = configDetails.optBoolean("IS_HARDWARE_TOKEN");
        responseObject.put("IS_HARDWARE_TOKEN", isHardwareToken);
        if (isHardwareToken) {
            String hardwareSerialNo = TOTPUtil.getHardwareTokenSerialNumber(enrollmentToken.getLoginId());
            // The serial is sent through getMaskedString with start 2 and end length minus 2; a
            // 10-character serial, for example, passes 2 and 8. loadListViewData sends the serial
            // unmasked.
            hardwareSerialNo = StringUtil.getMaskedString(hardwareSerialNo,2,hardwareSerialNo.length()-2);
            responseObject.put("HARDWARE_TOKEN_SERIAL_NUMBER", hardwareSerialNo);
        }
    }

    @Override
    public void getConfiguration(Long authId, Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {
        JSONObject configDetails = TOTPUtil.getConfigurationDetails(policyId, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
        JSONArray algorithmArray = new JSONArray();
        JSONArray timeStepArray = new JSONArray();

        for (int i = 0; i < ALGORITHMS.length; i++){
            algorithmArray.put(new JSONObject().put("CLIENT_VALUE", ALGORITHMS[i]).put("SERVER_VALUE",  ALGORITHMS[i]));
        }
        for (int i = 0; i < timeSteps.length; i++){
            timeStepArray.put(new JSONObject().put("CLIENT_VALUE", timeSteps[i]).put("SERVER_VALUE",  timeSteps[i]));
        }
        Boolean isLocalUserPolicy =PolicyHandler.isLocalUserPolicyID(policyId);
        // With no stored account name the defaults are prefix %userName%, then infix %@% and
        // suffix %domainFlatName% for domain policies, or infix %% and suffix %% for local-user
        // policies.
        if("".equals(configDetails.optString("ACCOUNT_NAME"))){
            configDetails.put("CUSTOM_TOTP_PREFIX", new JSONArray(CUSTOM_TOTP_USER_PREFIX_SUFIX).get(2));
            configDetails.put("CUSTOM_TOTP_INFIX", (isLocalUserPolicy) ? new JSONArray(CUSTOM_TOTP_USER_INFIX).get(2) : new JSONArray(CUSTOM_TOTP_USER_INFIX).get(1));
            configDetails.put("CUSTOM_TOTP_SUFIX", (isLocalUserPolicy) ? new JSONArray(CUSTOM_TOTP_USER_PREFIX_SUFIX).get(6) : new JSONArray(CUSTOM_TOTP_USER_PREFIX_SUFIX).get(1));
        }else {
            String accountName = configDetails.optString("ACCOUNT_NAME");
            // The non-greedy %...% pattern returns tokens in order, and each find continues after
            // the previous match. For %userName%%@%%domainFlatName% the three finds give
            // %userName%, %@% and %domainFlatName%.
            Pattern pattern = Pattern.compile("%(.*?)%");
            Matcher match = pattern.matcher(accountName);
            // If no token is found, a fallback token is stored, but the label lookup on the next
            // line still reads match.group(0).
            String preFix = (match.find()) ? match.group(0) : "%domainFlatName%";
            configDetails.put("CUSTOM_TOTP_PREFIX", preFix);
            // Replaces the token with the label at the same index. A token not found in the array
            // maps to index 0.
            preFix = new JSONArray(CUSTOM_TOTP_USER_PREFIX_SUFIX_LABEL).get(getUserNamePrefixSufixIndex(match.group(0), new JSONArray(CUSTOM_TOTP_USER_PREFIX_SUFIX))).toString();
            String inFix = (match.find()) ? match.group(0) : "%\\%";
            configDetails.put("CUSTOM_TOTP_INFIX", inFix);
            inFix = new JSONArray(CUSTOM_TOTP_USER_INFIX_LABEL).get(getUserNamePrefixSufixIndex(match.group(0), new JSONArray(CUSTOM_TOTP_USER_INFIX))).toString();
            String suFix = (match.find()) ? match.group(0) : "%userName%";
            configDetails.put("CUSTOM_TOTP_SUFIX", suFix);
            suFix = new JSONArray(CUSTOM_TOTP_USER_PREFIX_SUFIX_LABEL).get(getUserNamePrefixSufixIndex(match.group(0), new JSONArray(CUSTOM_TOTP_USER_PREFIX_SUFIX))).toString();
            // Joins the three labels and drops EMPTY. The example above becomes
            // user_name@domain_flat_name, and %userName%%%%% becomes user_name.
            configDetails.put("ACCOUNT_NAME", (preFix + inFix + suFix).replaceAll("EMPTY", ""));
        }
        responseObject.put("CUSTOM_TOTP_PROPS", configDetails);
        responseObject.put("ALGORITHMS",algorithmArray);
        responseObject.put("EXPIRY_TIME_OPTION",timeStepArray);
        responseObject.put("CUSTOM_TOTP_USER_PREFIX_SUFIX", new JSONArray(CUSTOM_TOTP_USER_PREFIX_SUFIX));
        responseObject.put("CUSTOM_TOTP_USER_PREFIX_SUFIX_LABEL", new JSONArray(CUSTOM_TOTP_USER_PREFIX_SUFIX_LABEL));
        responseObject.put("CUSTOM_TOTP_USER_INFIX", new JSONArray(CUSTOM_TOTP_USER_INFIX));
        responseObject.put("CUSTOM_TOTP_USER_INFIX_LABEL", new JSONArray(CUSTOM_TOTP_USER_INFIX_LABEL));
    }


    /**
     * Returns the first index whose element equals the value by equals, for example 2 for
     * %userName% in the prefix/suffix array. It returns 0 both when nothing matches and when the
     * lookup throws, such as for a null value.
     */
    public static int getUserNamePrefixSufixIndex(String value, JSONArray array) {
        try {
            for (int i = 0; i < array.length(); i++) {
                if (value.equals(array.get(i))) {
                    return i;
                }
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    @Override
    public void loadListViewData(JSONObject requestObject, JSONObject responseObject) throws Exception {
        HttpSession session = (HttpSession) requestObject.opt("SESSION");
        EnrollmentToken enrollmentToken = (EnrollmentToken) session.getAttribute("ENROLLMENT_TOKEN");
        responseObject.put("ENROLLED_TIME", EnrollmentHandler.getFormattedEnrolledTime(enrollmentToken.getLoginId(), (Locale) requestObject.get("LOCALE"), EnrollmentHandler.getEnrolledTime(enrollmentToken.getLoginId(), MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID) ));
        JSONObject configDetails = TOTPUtil.getConfigurationDetails(enrollmentToken.getPolicyId(), MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
        responseObject.put("AUTHENTICATOR_NAME", configDetails.optString("AUTHENTICATOR_NAME",null));
        responseObject.put("AUTH_LOGO", configDetails.optString("AUTH_LOGO",null));
        Boolean isHardwareToken = configDetails.optBoolean("IS_HARDWARE_TOKEN");
        responseObject.put("IS_HARDWARE_TOKEN", isHardwareToken);
        if (isHardwareToken) {
            responseObject.put("HARDWARE_TOKEN_SERIAL_NUMBER", TOTPUtil.getHardwareTokenSerialNumber(enrollmentToken.getLoginId()));
        }
    }

    @Override
    public boolean setConfiguration(Long policyId, JSONObject requestObject, JSONObject responseObject) throws Exception {

        ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle((Locale) requestObject.opt("LOCALE"));
        // getBoolean is outside the try, so a missing or non-boolean flag throws straight to the
        // caller and the finally block is skipped.
        Boolean isCustomTOTPAuthValuesChanged =	requestObject.getBoolean("isCustomTOTPAuthValuesChanged");
        Long configId =	(requestObject.has("CONFIG_ID"))? requestObject.getLong("CONFIG_ID"):null;
        Boolean isConfigurationValid = isConfigurationValid(requestObject);
        // Hardware-token status comes from the policy's stored configuration, not from the
        // submitted IS_HARDWARE_TOKEN value.
        Boolean isHardwareToken = TOTPUtil.isHardwareToken(policyId);

        if (!isConfigurationValid) {
            responseObject.put("statusMessage",rb.getString("adssp.reports.invalid_vals"));
            responseObject.put("messageType", "error");
            return false;
        }else{
            // optString with a null default leaves these fields as strings, converting non-string
            // values such as numbers into their text form before saving.
            requestObject.put("AUTHENTICATOR_NAME",requestObject.optString("AUTHENTICATOR_NAME",null));
            requestObject.put("ACCOUNT_NAME",requestObject.optString("ACCOUNT_NAME",null));
        }

        try {
            if(isCustomTOTPAuthValuesChanged) {
                // The technician policy may not be saved while its stored configuration is a
                // hardware token.
                if (policyId.equals(PolicyHandler.getTechnicianPolicyID()) && isHardwareToken) {
                    responseObject.put("statusMessage",rb.getString("adssp.reports.invalid_vals"));
                    responseObject.put("messageType", "error");
                    return false;
                }
                else {
                    // A CONFIG_ID of 0 is treated like an absent one, so saveConfiguration is
                    // called with null.
                    if(configId != null && configId == 0){
                        configId = null;
                    }

                    Boolean configStatus = saveConfiguration(policyId, configId, requestObject);
                    // Runs only for an existing config whose values really changed. Enrolled rows
                    // are copied into the update buffer before the delete, because the copy reads
                    // the very rows that DBUtil.delete removes.
                    if(configStatus && configId != null && !requestObject.optBoolean("VALUES_WITHOUT_CHANGE")) {
                        Criteria criteria = new Criteria(Column.getColumn("SSPCustomTOTPEnrollment", "CONFIG_ID"), configId, QueryConstants.EQUAL);
                        Boolean isEnrollmentExists = DBUtil.isRowExist("SSPCustomTOTPEnrollment",criteria);
                        EnrollmentSyncUpdate enrollmentSyncUpdate = null;
                        if (isEnrollmentExists){
                            enrollmentSyncUpdate = new EnrollmentSyncUpdate(getConfigListAndUpdateTempTableCustomTOTP(configId), PolicyHandler.getDomainListForConfiguration(configId, SSP_CUSTOM_TOTP_CONFIG_TABLE,MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID), MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
                        }
                        DBUtil.delete("SSPCustomTOTPEnrollment", "CONFIG_ID", configId, 0);
                        // The sync update stays null when no enrollments existed.
                        EnrollmentHandler.startEnrollmentSyncThread(enrollmentSyncUpdate);
                    }
                    return configStatus;
                }
            }
            else if(configId != null && policyId.equals(PolicyHandler.getTechnicianPolicyID())) {
                MFAConfigurationHandler.setAuthConfigVsPolicyMapping(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID,policyId,configId);
            }
            return true;
        } catch (Exception e) {
            // The exception message is used as a resource key for the error shown to the admin.
            responseObject.put("statusMessage",rb.getString(e.getMessage()));
            responseObject.put("messageType", "error");
            return false;
        }finally {
            MFAConfigurationHandler.assignUnMappedPolicies();
        }
    }

    @Override
    public void removeConfiguration(Long configId,Long authId) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("SSPCustomTOTPEnrollment", "CONFIG_ID"), configId, QueryConstants.EQUAL);
        Boolean isEnrollmentExists = DBUtil.isRowExist("SSPCustomTOTPEnrollment", criteria);
        EnrollmentSyncUpdate enrollmentSyncUpdate = null;
        if (isEnrollmentExists) {
            enrollmentSyncUpdate = new EnrollmentSyncUpdate(getConfigListAndUpdateTempTableCustomTOTP(configId), PolicyHandler.getDomainListForConfiguration(configId, SSP_CUSTOM_TOTP_CONFIG_TABLE, MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID), MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID);
        }
        DBUtil.delete(SSP_CUSTOM_TOTP_CONFIG_TABLE, "CONFIG_ID", configId, 0);
        MultiFactAuthenticatorInterface.super.removeConfiguration(configId, authId);
        EnrollmentHandler.startEnrollmentSyncThread(enrollmentSyncUpdate);
    }

    public static boolean saveConfiguration(Long policyId, Long configId, JSONObject requestObject) throws  Exception{
        // Delegates to MFAConfigurationHandler with this authenticator's id and config table.
        // setConfiguration passes a null configId when the configuration is new.
        return MFAConfigurationHandler.setServerDetails(MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, policyId, configId,SSP_CUSTOM_TOTP_CONFIG_TABLE, requestObject);

    }

    /**
     * Inserts or updates the enrollment row matched by LOGIN_ID only, so re-enrolling replaces the
     * secret, config id and serial of the existing row. It then registers the enrollment time.
     * Exceptions are printed and not rethrown.
     */
    public static void addEnrollment(Long loginId, String secretKey, String tableName, Long authId, Long configId, String hardwareSerialNo) {
        try {
            Criteria crit = new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            DataObject dobj = DBUtil.getDataObject(tableName, crit);
            if (dobj.isEmpty()) {
                Row r = new Row(tableName);
                r.set("LOGIN_ID", loginId);
                r.set("SECRET_KEY", secretKey);
                r.set("CONFIG_ID", configId);
                r.set("HARDWARE_TOKEN_SERIAL_NUMBER", hardwareSerialNo);
                dobj.addRow(r);
                DBUtil.getPersistenceLite().add(dobj);
            } else {
                Row r = dobj.getFirstRow(tableName);
                r.set("SECRET_KEY", secretKey);
                r.set("CONFIG_ID", configId);
                r.set("HARDWARE_TOKEN_SERIAL_NUMBER", hardwareSerialNo);
                dobj.updateRow(r);
                DBUtil.getPersistenceLite().update(dobj);
            }
            // Registered after the row is saved, on both the insert and the update path.
            EnrollmentHandler.register(loginId, authId, System.currentTimeMillis());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the CONFIG_ID stored for the login. It returns null when there is no row, and also
     * when the read throws, for example because getLong finds no numeric value.
     */
    public static Long getAuthConfigId(Long loginId, String tableName) {
        try {
            JSONObject values = DBUtil.getColumnsValue(tableName, new String[]{"CONFIG_ID"}, new Criteria(Column.getColumn(tableName, "LOGIN_ID"), loginId, QueryConstants.EQUAL));
            if (values == null) {
                return null;
            }
            return values.getLong("CONFIG_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Validates the admin form and rewrites ACCOUNT_NAME in requestObject. The template is split
     * on %, so %userName%%@%%domainFlatName% gives the parts "", userName, "", @, "",
     * domainFlatName, and indexes 1, 3 and 5 become the prefix, infix and suffix tokens.
     */
    private static Boolean isConfigurationValid(JSONObject requestObject){
        String accountName = requestObject.optString("ACCOUNT_NAME");
        String []accName = accountName.split("%");
        try {
            if (accName.length > 0) {
                // A name without % splits into one part, so reading index 1 throws and the catch
                // returns false.
                String customPrefixName = "%" + accName[1] + "%";
                String customInfixName;
                String customSufixName;
                // Trailing empty strings are dropped by split, so a prefix-only template such as
                // %userName% gives two parts and gets empty %% infix and suffix.
                if (accName.length <= 2) {
                    customSufixName = "%%";
                    customInfixName = "%%";

                } else if (accName.length <= 4) {
                    // A backslash infix is built as %\\% so it matches the doubled backslash in
                    // the raw infix JSON text; it is reduced back to %\% before saving.
                    if (accName[3].equals("\\")) {
                        customInfixName = "%" + accName[3] + "\\%";
                    } else {
                        customInfixName = "%" + accName[3] + "%";
                    }
                    customSufixName = "%%";

                } else {
                    customSufixName = "%" + accName[5] + "%";
                    if (accName[3].equals("\\")) {
                        customInfixName = "%" + accName[3] + "\\%";
                    } else {
                        customInfixName = "%" + accName[3] + "%";
                    }
                }
                if(requestObject.optString("AUTHENTICATOR_NAME").isEmpty()){
                    return false;
                }
                else if(Arrays.asList(timeSteps).contains(requestObject.optString("EXPIRY_TIME"))==false)
                {
                    return false;
                }
                else if(Arrays.asList(ALGORITHMS).contains(requestObject.optString("ALGORITHM_TYPE"))==false)
                {
                    return false;
                }
                else if(Arrays.asList(DIGITS).contains(requestObject.optString("DIGITS"))==false)
                {
                    return false;
                }
                else if(CUSTOM_TOTP_USER_PREFIX_SUFIX.contains(customPrefixName)==false)
                {
                   return false;
                }
                else if(CUSTOM_TOTP_USER_PREFIX_SUFIX.contains(customSufixName)==false)
                {
                    return false;
                }
                else if(CUSTOM_TOTP_USER_INFIX.contains(customInfixName)==false)
                {
                    return false;
                }
                // "serName%" matches both %userName% and %capsUserName%, and "serPrincipalName%"
                // matches %userPrincipalName%. At least one side must contain one of these
                // user-specific tokens.
                if (customPrefixName.indexOf("serName%") == (-1) && customPrefixName.indexOf("serPrincipalName%") == (-1) && customSufixName.indexOf("serName%") == (-1) && customSufixName.indexOf("serPrincipalName%") == (-1)) {
                    logger.log(Level.INFO, "isConfigurationValid :: Username prefix and suffix have no unique value");
                    return false;
                } else if (customPrefixName.equals(customSufixName) || (customPrefixName.indexOf("serName%") != (-1)&&customSufixName.indexOf("serName%") != (-1) )) {
                    logger.log(Level.INFO, "isConfigurationValid :: Username prefix and suffix have the same value");
                    return false;
                } else if (requestObject.optString("IS_HARDWARE_TOKEN").isEmpty()) {
                    return false;
                }
                // Stores the single-backslash form, so the saved template reads, for example,
                // %userName%%\%%domainFlatName%, which getConfiguration's pattern splits back into
                // three tokens.
                customInfixName = (accName.length <= 2) ? customInfixName : "%" + accName[3] + "%";
                requestObject.put("ACCOUNT_NAME", customPrefixName + customInfixName + customSufixName);

            } else {
                return false;
            }
        }catch (Exception e){
            logger.log(Level.SEVERE, "isConfigurationValid : Exception - ", e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns true if any scheduled task with ADMIN_STATUS 3 is joined either to an
     * auto-enrollment schedule with bit 256 set in IMPORT_COLUMNS, or to an SSPSQAVerification row
     * with bit 256 set in COLUMN_FLAGS. Any exception is logged and the result is false.
     */
    public static  Boolean isBulkEnrollmentScheduled() {
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            SelectQuery selQueryForScheduler = new SelectQueryImpl(Table.getTable("Scheduled_Task"));
            selQueryForScheduler.addJoin(new Join("Scheduled_Task" , "SSPAutoEnrollmentScheduler", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
            selQueryForScheduler.addSelectColumn(new Column("Scheduled_Task", "SCHEDULE_ID"));
            selQueryForScheduler.addSelectColumn(new Column("Scheduled_Task", "ADMIN_STATUS"));

            // Bitwise AND in SQL. IMPORT_COLUMNS 257 gives 256 and matches; 255 gives 0 and does
            // not.
            Column importType = Column.createFunction("AND_OPERATOR",new Object[]{Column.getColumn("SSPAutoEnrollmentScheduler","IMPORT_COLUMNS"),256L});
            importType.setType(Types.BIGINT);

            // This criterion repeats the inner join condition on SCHEDULE_ID.
            Criteria critForSch = new Criteria(Column.getColumn("SSPAutoEnrollmentScheduler", "SCHEDULE_ID"),  Column.getColumn("Scheduled_Task","SCHEDULE_ID"), QueryConstants.EQUAL);
            critForSch = critForSch.and(new Criteria(Column.getColumn("Scheduled_Task","ADMIN_STATUS"),3,QueryConstants.EQUAL));
            critForSch = critForSch.and(new Criteria(importType,256L,QueryConstants.EQUAL));
            selQueryForScheduler.setCriteria(critForSch);
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selQueryForScheduler,connection);
            if(dataSet.next()){
                // The early return leaves the first result set and connection open for the finally
                // block to close.
                return true;
            }
            // release the first query's resources before running the second one
            com.calvodex.ads.fw.common.db.DBUtil.safeClose(null,dataSet,null,null,connection);
            // The references are cleared so the finally block does not close them a second time if
            // opening the second query fails.
            dataSet = null;
            connection = null;
            SelectQuery selQueryForFetcher = new SelectQueryImpl(Table.getTable("Scheduled_Task"));
            selQueryForFetcher.addJoin(new Join("Scheduled_Task" , "SSPSQAVerification", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"}, Join.INNER_JOIN));
            selQueryForFetcher.addSelectColumn(new Column("Scheduled_Task", "SCHEDULE_ID"));
            selQueryForFetcher.addSelectColumn(new Column("Scheduled_Task", "ADMIN_STATUS"));

            Column columnFlag = Column.createFunction("AND_OPERATOR",new Object[]{Column.getColumn("SSPSQAVerification","COLUMN_FLAGS"),256L});
            importType.setType(Types.BIGINT);

            Criteria critForFetch = new Criteria(Column.getColumn("SSPSQAVerification", "SCHEDULE_ID"),  Column.getColumn("Scheduled_Task","SCHEDULE_ID"), QueryConstants.EQUAL);
            critForFetch = critForFetch.and(new Criteria(Column.getColumn("Scheduled_Task","ADMIN_STATUS"),3,QueryConstants.EQUAL));
            critForFetch = critForFetch.and(new Criteria(columnFlag,256L,QueryConstants.EQUAL));
            selQueryForFetcher.setCriteria(critForFetch);
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selQueryForFetcher,connection);
            if(dataSet.next()){
                return true;
            }

        }catch (Exception e){
            logger.log(Level.INFO, "Exception in isEnrollmentScheduled ::: " + e.getMessage());
        }finally {
            com.calvodex.ads.fw.common.db.DBUtil.safeClose(null,dataSet,null,null,connection);
        }
        return false;
    }

    /**
     * Copies enrolled logins into SSPUserEnrollmentUpdateBuffer with a single INSERT from SELECT.
     * If configId is given, only that config's rows are copied; if it is null, every row is
     * copied. Each row gets this authenticator's id and action type 2, and rows with a duplicate
     * primary key are ignored. It returns the affected config ids, or all config ids in the
     * enrollment table when configId is null.
     */
    public static Set<Long> getConfigListAndUpdateTempTableCustomTOTP(Long configId) {
        Set<Long> confidIdSet = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SSPCustomTOTPEnrollment"));
            if(configId != null){
                confidIdSet = new HashSet<Long>();
                Criteria criteria = new Criteria(Column.getColumn("SSPCustomTOTPEnrollment", "CONFIG_ID"), configId, QueryConstants.EQUAL);
                selectQuery.setCriteria(criteria);
                confidIdSet.add(configId);
            }else {
                confidIdSet = EnrollmentHandler.getAllConfigId("SSPCustomTOTPEnrollment");
            }
            // DUMMY_COL selects a constant as a column, here the authenticator id, typed BIGINT so
            // it fits the insert column.
            Column authenticatorIDColumn = Column.createFunction("DUMMY_COL", new Object[]{MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID});
            authenticatorIDColumn.setType(Types.BIGINT);
            authenticatorIDColumn.setColumnAlias("AUTHENTICATOR_ID");

            Column actionTypeColumn = Column.createFunction("DUMMY_COL", new Object[]{2});
            actionTypeColumn.setType(Types.TINYINT);
            actionTypeColumn.setColumnAlias("ACTION_TYPE");

            selectQuery.addSelectColumn(Column.getColumn("SSPCustomTOTPEnrollment", "LOGIN_ID"));
            selectQuery.addSelectColumn(authenticatorIDColumn);
            selectQuery.addSelectColumn(Column.getColumn("SSPCustomTOTPEnrollment","CONFIG_ID"));
            selectQuery.addSelectColumn(actionTypeColumn);

            // The insert columns pair with the select columns by position: LOGIN_ID, the
            // authenticator constant, CONFIG_ID into AUTH_CONFIG_ID, then the action constant.
            String[] cols = {"LOGIN_ID","AUTHENTICATOR_ID","AUTH_CONFIG_ID","ACTION_TYPE"};
            InsertQueryImpl iq = new InsertQueryImpl("SSPUserEnrollmentUpdateBuffer", cols, selectQuery,  InsertQueryImpl.Condition.ON_DUPLICATE_PK_IGNORE);
            DBUtil.getPersistence().add(iq);
        }catch (Exception exception){
            // Failures are logged and the config id set is still returned, so the sync can proceed
            // without buffered rows.
            logger.log(Level.WARNING, "Exception in CustomTOTPAuthenticator.getConfigListAndUpdateTempTableCustomTOTP() ::: " + exception.getMessage(), exception);
        }
        return confidIdSet;
    }

}
