/*
 * Builds the property sets that drive the login multi-factor step and handles several related
 * login tasks. The two construct methods take an EnrollmentToken, request values and policy
 * configuration values and produce one JSONObject for the MFA page. That object holds the redirect
 * target, notification IDs, trust-browser options, the mandatory and optional authenticator lists
 * and the factor count. getLoginEnrollmentToken builds the token those methods consume, and
 * authenticate binds against the directory and reports STATUS and MESSAGE into a caller-supplied
 * object. The remaining methods read the policy's password-authentication blocking module, enroll
 * a user into blocking after a failed primary login, and remove authentication-critical attributes
 * from the current HTTP session.
 */
package com.calvodex.adssp.server.login.util;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADAuthHandler;
import com.adventnet.sym.adsm.common.server.admin.authentication.ADMPADAuthenticator;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.license.LicenseUtil;
import com.calvodex.adssp.server.login.validators.ADAccountValidator;
import com.calvodex.adssp.server.login.validators.AccountValidator;
import com.calvodex.adssp.server.mfa.MFAConstants;
import com.calvodex.adssp.server.mfa.authenticators.SSPMobileAppAuthenticator;
import com.calvodex.adssp.server.selfservice.enrollment.EnrollmentToken;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.idmf.fw.util.IDMThreadLocal;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginUtil
{

    /**
     * Fixed set of message resource keys; each constant wraps one key, and has() answers whether a
     * given key belongs to the set.
     */
    public static  enum ALLOWED_ALERT_MSGS{
        ACCOUNT_DISABLED("adssp.login.common.error.acc_has_disabled"),
        ACCOUNT_RESTRICTED("adssp.login.common.error.permission_denied_restrict"),
        ACCOUNT_RESTRICTED_COMMON_ERROR("adssp.common.error.permission_denied_restrict"),
        ACCOUNT_EXPIRED("adssp.login.common.error.acc_has_expired"),
        ACCOUNT_NOT_CONFIGURED_MFA("adssp.login.tfa.tfa_not_configured"),
        ALREADY_ACTIVE_SESSION("adssp.login.common.error.user_already_loggedin"),
        PRODUCT_ACCESS_RESTRICTION("adssp.login.page.complete_admin_security_actions"),
        ADMIN_ACCESS_RESTRICTION("adssp.login.restricted"),
        PERMISSION_DENIED("adssp.login.common.error.permission_denied"),
        LICENSE_EXCEED("adssp.exception.java.license.license_exceeded_contact_admin"),
        ACCOUNT_TIME_RESTRICTED("adssp.login.common.error.acc_has_restricted");

        private String key;

        /**
         * Stores the resource key the constant stands for.
         */
        ALLOWED_ALERT_MSGS(String errorMsg) {
            this.key = errorMsg;
        }

        String getValue() {
            return key;
        }
        /**
         * Compares case-insensitively against every constant, so "ADSSP.LOGIN.RESTRICTED" matches
         * ADMIN_ACCESS_RESTRICTION; a null argument matches nothing and yields false.
         */
        public static Boolean has(String errorMsg) {
            for (ALLOWED_ALERT_MSGS error : ALLOWED_ALERT_MSGS.values()) {
                if (error.getValue().equalsIgnoreCase(errorMsg))
                    return true;
            }
            return false;
        }

    }

    /**
     * A second, larger set of message resource keys with the same lookup; it repeats several keys
     * of the set above and adds others such as invalid login and lockout.
     */
    public static  enum RESTRICTED_ALERT_MSGS{
        USER_NOT_FOUND("adssp.login.common.error.no_such_account_for_choosen_domain"),
        INVALID_LOGIN("adssp.login.common.error.invalid_login"),
        ACCOUNT_LOCKED_OUT("adssp.login.common.error.acc_has_locked"),
        ACCOUNT_EXPIRED("adssp.login.common.error.acc_has_expired"),
        ACCOUNT_DISABLED("adssp.login.common.error.acc_has_disabled"),
        ACCOUNT_TIME_RESTRICTED("adssp.login.common.error.acc_has_restricted"),
        ACCOUNT_PWD_EXPIRED("adssp.login.common.error.pwd_expired"),
        ACCOUNT_MULTI_MATCH("adssp.login.common.error.multiple_accounts_matched"),
        SERVICE_ACCOUNT_EXPIRED("adssp.custom.error.text_service_acc_expired"),
        ACCOUNT_RESTRICTED("adssp.login.common.error.permission_denied_restrict"),
        NO_PASSWORD_CONFIGURED("adssp.login.common.error.no_password_configured"),
        ACCOUNT_RESTRICTED_COMMON_ERROR("adssp.common.error.permission_denied_restrict"),
        ACCOUNT_NOT_CONFIGURED_MFA("adssp.login.tfa.tfa_not_configured"),
        ALREADY_ACTIVE_SESSION("adssp.login.common.error.user_already_loggedin"),
        PERMISSION_DENIED("adssp.login.common.error.permission_denied"),
        LICENSE_EXCEED("adssp.exception.java.license.license_exceeded_contact_admin"),
        PRODUCT_ACCESS_RESTRICTION("adssp.login.page.complete_admin_security_actions"),
        ADMIN_ACCESS_RESTRICTION("adssp.login.restricted");

        private String key;

        RESTRICTED_ALERT_MSGS(String errorMsg) {
            this.key = errorMsg;
        }

        String getValue() {
            return key;
        }
        /**
         * Same case-insensitive scan as the other enum's has(); an unknown or null key returns
         * false.
         */
        public static Boolean has(String errorMsg) {
            for (RESTRICTED_ALERT_MSGS error : RESTRICTED_ALERT_MSGS.values()) {
                if (error.getValue().equalsIgnoreCase(errorMsg))
                    return true;
            }
            return false;
        }

    }
    public static final String LOGIN_STATUS = "LOGIN_STATUS";
    public static final String PASSWORDLESS = "PASSWORDLESS";
    public static final String PASSWORD     ="PASSWORD";
    /**
     * Authenticator IDs excluded from enrollment on a non-mobile login; getLoginEnrollmentToken
     * passes this list as UNSUPPORTED_ENROLL_METHODS.
     */
    public static final Long[] UNSUPPORTED_LOGIN_MFA_ENROLL_METHODS = {MFAConfigurationHandler.AD_SQA_VERIFICATION_ID};
    /**
     * Wider exclusion list that getLoginEnrollmentToken uses instead when the request is flagged
     * IS_MOBILE.
     */
    public static final Long[] UNSUPPORTED_MOBILESITE_LOGIN_MFA_ENROLL_METHODS = { MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID, MFAConfigurationHandler.QR_CODE_VERIFICATION_ID, MFAConfigurationHandler.TOTP_VERIFICATION_ID, MFAConfigurationHandler.PN_VERIFICATION_ID, MFAConfigurationHandler.AD_SQA_VERIFICATION_ID, MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID };
    /**
     * Session attribute names that clearAuthnCriticalSessionData removes, one by one.
     */
    public static final String[] AUTHN_CRITICAL_SESSION_PARAMS = {"IS_TFA_SKIPPED_USER","PWD_EXPIRED","POLICY_ID","ENROLLMENT_TOKEN"};

    private static Logger logger = Logger.getLogger(LoginUtil.class.getName());

     /**
      * Maps a trust period unit to the two display keys for the trust-browser option. Switching on
      * a String throws NullPointerException for null, so callers pass a default of "DAYS" through
      * optString; any other unit falls through every case and leaves mfaProps untouched.
      */
     public static void getTrustExpiryPeriodProps(JSONObject mfaProps,String trustExpiryPeriodType) throws Exception {
         switch (trustExpiryPeriodType) {
             case "HOURS": {
                 mfaProps.put("TRUST_PERIOD_TYPE", "adssp.common.text.hours");
                 mfaProps.put("TRUST_VALIDITY_TYPE", "adssp.login.tfa.trust_browser_no_hours");
                 break;
             }
             case "MINUTES": {
                 mfaProps.put("TRUST_PERIOD_TYPE", "adssp.common.text.minutes");
                 mfaProps.put("TRUST_VALIDITY_TYPE", "adssp.login.tfa.trust_browser_no_minutes");
                 break;
             }
             case "DAYS": {
                 mfaProps.put("TRUST_PERIOD_TYPE", "adssp.common.text.day_s");
                 mfaProps.put("TRUST_VALIDITY_TYPE", "adssp.login.tfa.trust_browser_no_days");
                 break;
             }
         }
     }
    /**
     * Assembles the MFA page properties for a web portal login. The request supplies context path,
     * error API, factor count, policy and device flags, the policy values supply trust and
     * session-expiry settings, and the token supplies the user's identity and enrolled
     * authenticators. The trust option is offered only for an enrolled user, and the authenticator
     * lists are filtered for the client type before the factor count is capped.
     */
    public static JSONObject constructLoginMFAProps(EnrollmentToken enrollmentToken, JSONObject requestObject,JSONObject policyConfigValues) throws Exception {
        JSONObject mfaProps = new JSONObject();

        int noOfFactors = requestObject.optInt("MFA_NO_OF_FACTORS");
        Long policyId = requestObject.optLong("POLICY_ID");
        String isTrustEnabled = policyConfigValues.optString("TFA_COOKIE_VALIDITY");
        // getBoolean throws if SHOW_TRUST is missing or not boolean, so the caller must always set
        // it.
        Boolean showTrust= requestObject.getBoolean("SHOW_TRUST");
        // get throws when PRODUCT_MFA_SESSION_EXPIRY is absent; when it equals "1", the configured
        // time must be stored as a String for the cast, otherwise "-1" is sent.
        String sessionExpiryTime = policyConfigValues.get("PRODUCT_MFA_SESSION_EXPIRY").equals("1") ? (String)policyConfigValues.get("PRODUCT_MFA_SESSION_EXPIRY_TIME"):"-1";
        mfaProps.put("OPERATION", "TWOFACTOR");
        mfaProps.put("IS_GINA",requestObject.optString("IS_GINA").equalsIgnoreCase("true"));
        mfaProps.put("IS_REDIRECT", true);
        mfaProps.put("ERROR_API", requestObject.getString("CONTEXT_PATH") + requestObject.getString("ERROR_API"));
        // Native app clients get no form submit; they are pointed at the mobile callback API with
        // the needed values carried in REDIRECT_URI_PARAMS.
        if(requestObject.optBoolean("IS_NATIVE_APP")) {
            mfaProps.put("IS_REDIRECT", false);
            mfaProps.put("REDIRECT_TO", "/RestAPI/AuthenticationAPI?operation=mobileLoginCallBack");

            String urlParams = "";
            ArrayList<String> paramName = new ArrayList<>(Arrays.asList ("oldAppToken", "newAppToken", "appBundleId", "DEVICE_MODEL", "OS_VERSION", "DEVICE_UNIQUE_ID", "REDIRECT_MOBILE_URI"));
            // Each name is appended as name=value&; a missing value becomes an empty string via
            // optString, so the string holds "oldAppToken=&..." and always ends with "&".
            for(int i = 0; i < paramName.size(); i++) {
                String val = requestObject.optString(paramName.get(i));
                urlParams = urlParams.concat(paramName.get(i) + "=" + val + "&");
            }
            mfaProps.put("REDIRECT_MOBILE_URI", requestObject.optString("REDIRECT_MOBILE_URI"));
            urlParams = urlParams.concat("userName=" + URLEncoder.encode(enrollmentToken.getLoginName(), "UTF-8")+ "&");
            urlParams = urlParams.concat("password=" + URLEncoder.encode(enrollmentToken.getDomainName(), "UTF-8")+ "&");
            urlParams = urlParams.concat("domainName=" + URLEncoder.encode(enrollmentToken.getDomainName(), "UTF-8")+ "&");
            urlParams = urlParams.concat("AUTHRULE_NAME=RSAAuthenticator&");

            mfaProps.put("REDIRECT_URI_PARAMS", urlParams);

        } else {
            // URLEncoder turns a space into "+", which is then rewritten to "%20", so a login name
            // of "John Smith" is sent as "John%20Smith".
            mfaProps.put("REDIRECT_TO", requestObject.getString("CONTEXT_PATH") + "/j_security_check?j_username=" +
                    URLEncoder.encode(enrollmentToken.getLoginName(), "UTF-8").replace("+", "%20") + "&j_password=" +
                    URLEncoder.encode(enrollmentToken.getDomainName(), "UTF-8").replace("+", "%20") + "&domainName=" +
                    URLEncoder.encode(enrollmentToken.getDomainName(), "UTF-8").replace("+", "%20") + "&AUTHRULE_NAME=RSAAuthenticator");
            mfaProps.put("IS_FORM_SUBMIT", true);
        }

        mfaProps.put("VC_MAIL_NOTIFICATION_ID", 22L);
        mfaProps.put("VC_SMS_NOTIFICATION_ID", 23L);
        // The trust mode and the two notification IDs set here differ from those in
        // constructSSOAppsLoginMFAProps, which separates the web portal flow from the SSO apps
        // flow.
        mfaProps.put("MFA_TRUST_MODE_ID", MFAUtil.TRUST_MODE_WEBPORTAL_LOGIN);
        mfaProps.put("SESSION_EXPIRY_TIME",sessionExpiryTime);
        mfaProps.put("HIDE_CAPTCHA",policyConfigValues.get("HIDE_CAPTCHA"));
        String showAudCap = ADSSPPersUtil.getSyMParameter("audioCaptcha");
        // Audio captcha is on only when the server parameter exists and equals "true" ignoring
        // case; null or any other value gives false.
        mfaProps.put("ENABLE_AUDIO_CAPTCHA", (showAudCap != null && showAudCap.equalsIgnoreCase("true")));
        // The trust checkbox needs three things: a policy trust validity other than "0",
        // SHOW_TRUST from the request, and a fully enrolled user.
        mfaProps.put("SHOW_TFA", !isTrustEnabled.equals("0") && showTrust && enrollmentToken.isEnrolled());
        mfaProps.put("IS_FROM_TFA",true);
        mfaProps.put("SKIP_CHOOSE_RECIPIENT", policyConfigValues.optBoolean("SKIP_CHOOSE_RECIPIENT", false));

        if(mfaProps.optBoolean("SHOW_TFA")) {
            JSONArray columns=new JSONArray();
            columns.put("TFA_COOKIE_VALIDITY").put("TFA_TRUST_CHECKED").put("TFA_COOKIE_VALIDITY_TYPE");
            // Reads the trust columns for the policy from the SSPSecurity group; TFA_TRUST_CHECKED
            // becomes true only for the stored value "1".
            JSONObject values=MFAUtil.getRequiredPCValues(policyId,columns,"SSPSecurity");
            mfaProps.put("TFA_COOKIE_VALIDITY", values.optString("TFA_COOKIE_VALIDITY"));
            mfaProps.put("TFA_TRUST_CHECKED", values.optString("TFA_TRUST_CHECKED").equals("1"));
            mfaProps.put("TRUST_TYPE", "adssp.login.tfa.trust_browser");
            getTrustExpiryPeriodProps(mfaProps,values.optString("TFA_COOKIE_VALIDITY_TYPE","DAYS"));
        }

        List<Long> mandatoryAuths = enrollmentToken.getMandatoryEnrolledAuths();
        List<Long> optionalAuths = enrollmentToken.getOptionalEnrolledAuths();
        // Disabled authenticators are computed before any client filtering, so the mobile and
        // native removals below also prune this list to keep both lists consistent.
        List<Long> userDisabledAuths = MFAUtil.getDisableAuthsForMFA("DISABLED_TFA_ENROLLMENTS",mandatoryAuths,optionalAuths,enrollmentToken.getLoginId(),noOfFactors);
        if(requestObject.optBoolean("isMobile")) {
            // Drops the methods the mobile site cannot run from both the optional list and the
            // disabled list.
            optionalAuths.removeAll(new ArrayList<>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_MOBILE_METHODS)));
            userDisabledAuths.removeAll(new ArrayList<>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_MOBILE_METHODS)));
        }
        if(requestObject.optBoolean("IS_NATIVE_APP")) {
            optionalAuths.removeAll(new ArrayList<>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_NATIVE_MOBILE_METHODS)));
            userDisabledAuths.removeAll(new ArrayList<>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_NATIVE_MOBILE_METHODS)));

            // Push notification is dropped when the request comes from the device that holds the registered token
            List<String> tokenList = SSPMobileAppAuthenticator.getUniqueTokenList(64L, enrollmentToken.getLoginId());
            if(tokenList != null && !tokenList.equals("") && requestObject.optString("ONE_AUTH_UNIQUE_TOKEN") != null) {
                String oneAuthToken = requestObject.optString("ONE_AUTH_UNIQUE_TOKEN");
                if(tokenList.contains(oneAuthToken)) {
                    optionalAuths.remove(MFAConfigurationHandler.PN_VERIFICATION_ID);
                    userDisabledAuths.remove(MFAConfigurationHandler.PN_VERIFICATION_ID);
                }
            }
        }
        // User-disabled methods leave the optional list, but if that empties it, those disabled
        // ones the user has enrolled in are put back. Example: optional [A, B] with disabled [B]
        // leaves [A]; optional [A] with disabled [A] and A enrolled empties the list, then
        // restores [A].
        if(userDisabledAuths.size() > 0){
            optionalAuths.removeAll(userDisabledAuths);
            if(optionalAuths.isEmpty()){
                Set<Long> enrolledAuths = enrollmentToken.getEnrolledAuths();
                for(int i=0;i<userDisabledAuths.size();i++){
                    if(enrolledAuths.contains(userDisabledAuths.get(i))){
                        optionalAuths.add(userDisabledAuths.get(i));
                    }
                }
            }
        }

        mfaProps.put("MANDATORY_AUTHS", mandatoryAuths);
        mfaProps.put("OPTIONAL_AUTHS", optionalAuths);
        
        // For a user not yet fully enrolled, an empty token falls back to the partially enrolled
        // methods, and the factor count is capped at what is available. Example: 1 mandatory plus
        // 1 optional with 3 factors requested gives 2.
        if (!enrollmentToken.isEnrolled()) {
            if (enrollmentToken.getOptionalEnrolledAuths().size() == 0 && enrollmentToken.getMandatoryEnrolledAuths().size() == 0) {
                mfaProps.put("OPTIONAL_AUTHS", enrollmentToken.getPartiallyEnrolledAuths());
            }
            int enrolledFactors = enrollmentToken.getMandatoryEnrolledAuths().size() + mfaProps.getJSONArray("OPTIONAL_AUTHS").length();
            noOfFactors = enrolledFactors < noOfFactors ? enrolledFactors : noOfFactors;
        }
        mfaProps.put("MFA_NO_OF_FACTORS", noOfFactors);
        mfaProps.put("MFA_ACCESS_MODULE_NAME", "LOGIN");
        return mfaProps;
    }

    /**
     * SSO apps version of constructLoginMFAProps. It reads the SSO_APPS_* policy keys, disabled
     * list and trust mode, uses its own notification IDs, always redirects through
     * j_security_check, and does not apply the native app branch.
     */
    public static JSONObject constructSSOAppsLoginMFAProps(EnrollmentToken enrollmentToken, JSONObject requestObject,JSONObject policyConfigValues) throws Exception {
        JSONObject mfaProps = new JSONObject();

        int noOfFactors = requestObject.optInt("MFA_NO_OF_FACTORS");
        Long policyId = requestObject.optLong("POLICY_ID");
        String isTrustEnabled = policyConfigValues.optString("SSO_APPS_MFA_TRUST_VALIDITY");
        Boolean showTrust = requestObject.getBoolean("SHOW_TRUST");
        // Unlike the login variant, the expiry switch is read with optBoolean, so a missing flag
        // means no expiry ("-1") instead of an exception.
        String sessionExpiryTime = policyConfigValues.optBoolean("ENABLE_SSO_APPS_MFA_SESSION_EXPIRY") ? (String)policyConfigValues.get("SSO_APPS_MFA_SESSION_EXPIRY_TIME"):"-1";
        mfaProps.put("OPERATION", "TWOFACTOR");
        mfaProps.put("IS_GINA",requestObject.optString("IS_GINA").equalsIgnoreCase("true"));

        mfaProps.put("IS_REDIRECT", true);
        mfaProps.put("ERROR_API", requestObject.getString("CONTEXT_PATH") + requestObject.getString("ERROR_API"));

        // Same "+" to "%20" rewriting as the web login redirect, so spaces in names survive the
        // query string.
        mfaProps.put("REDIRECT_TO", requestObject.getString("CONTEXT_PATH") + "/j_security_check?j_username=" +
                URLEncoder.encode(enrollmentToken.getLoginName(), "UTF-8").replace("+", "%20") + "&j_password=" +
                URLEncoder.encode(enrollmentToken.getDomainName(), "UTF-8").replace("+", "%20") + "&domainName=" +
                URLEncoder.encode(enrollmentToken.getDomainName(), "UTF-8").replace("+", "%20") + "&AUTHRULE_NAME=RSAAuthenticator");
        mfaProps.put("IS_FORM_SUBMIT", true);

        mfaProps.put("VC_MAIL_NOTIFICATION_ID", 26L);
        mfaProps.put("VC_SMS_NOTIFICATION_ID", 27L);
        mfaProps.put("MFA_TRUST_MODE_ID", MFAUtil.TRUST_MODE_SSO_APPS_MFA);
        mfaProps.put("SESSION_EXPIRY_TIME", sessionExpiryTime);
        mfaProps.put("HIDE_CAPTCHA", policyConfigValues.get("HIDE_CAPTCHA"));
        String showAudCap = ADSSPPersUtil.getSyMParameter("audioCaptcha");
        mfaProps.put("ENABLE_AUDIO_CAPTCHA", (showAudCap != null && showAudCap.equalsIgnoreCase("true")));
        // Trust is offered only when the SSO trust validity is not "0", the request allows it and
        // the user is enrolled.
        mfaProps.put("SHOW_TFA", !isTrustEnabled.equals("0") && showTrust && enrollmentToken.isEnrolled());
        mfaProps.put("IS_FROM_TFA",true);
        mfaProps.put("SKIP_CHOOSE_RECIPIENT", policyConfigValues.optBoolean("SKIP_CHOOSE_RECIPIENT", false));
        if(mfaProps.optBoolean("SHOW_TFA")) {
            JSONArray columns=new JSONArray();
            columns.put("SSO_APPS_MFA_TRUST_VALIDITY").put("SSO_APPS_MFA_TRUST_CHECKED").put("SSO_APPS_MFA_TRUST_VALIDITY_TYPE");
            JSONObject values=MFAUtil.getRequiredPCValues(policyId,columns,"SSPSecurity");
            mfaProps.put("TFA_COOKIE_VALIDITY", values.optString("SSO_APPS_MFA_TRUST_VALIDITY"));
            mfaProps.put("TFA_TRUST_CHECKED", values.optString("SSO_APPS_MFA_TRUST_CHECKED").equals("1"));
            mfaProps.put("TRUST_TYPE", "adssp.login.tfa.trust_browser");
            getTrustExpiryPeriodProps(mfaProps,values.optString("SSO_APPS_MFA_TRUST_VALIDITY_TYPE","DAYS"));
        }

        List<Long> mandatoryAuths = enrollmentToken.getMandatoryEnrolledAuths();
        List<Long> optionalAuths = enrollmentToken.getOptionalEnrolledAuths();
        List<Long> userDisabledAuths = MFAUtil.getDisableAuthsForMFA("DISABLED_SSO_APPS_MFA_ENROLLMENTS",mandatoryAuths,optionalAuths,enrollmentToken.getLoginId(),noOfFactors);
        // Only the mobile-site filter applies here; there is no native app or push-token pruning
        // step.
        if(requestObject.optBoolean("isMobile")) {
            optionalAuths.removeAll(new ArrayList<>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_MOBILE_METHODS)));
            userDisabledAuths.removeAll(new ArrayList<>(Arrays.asList(MFAConfigurationHandler.UNSUPPORTED_MOBILE_METHODS)));
        }

        // Same refill rule as the login variant: if removing the disabled methods empties the
        // optional list, the ones the user has enrolled in come back.
        if(userDisabledAuths.size() > 0) {
            optionalAuths.removeAll(userDisabledAuths);
            if(optionalAuths.isEmpty()){
                Set<Long> enrolledAuths = enrollmentToken.getEnrolledAuths();
                for(int i=0;i<userDisabledAuths.size();i++){
                    if(enrolledAuths.contains(userDisabledAuths.get(i))){
                        optionalAuths.add(userDisabledAuths.get(i));
                    }
                }
            }
        }

        mfaProps.put("MANDATORY_AUTHS", mandatoryAuths);
        mfaProps.put("OPTIONAL_AUTHS", optionalAuths);
        
        // Caps the factor count by the enrolled mandatory methods plus the final optional list
        // when enrollment is incomplete.
        if (!enrollmentToken.isEnrolled()) {
            if (enrollmentToken.getOptionalEnrolledAuths().size() == 0 && enrollmentToken.getMandatoryEnrolledAuths().size() == 0) {
                mfaProps.put("OPTIONAL_AUTHS", enrollmentToken.getPartiallyEnrolledAuths());
            }
            int enrolledFactors = enrollmentToken.getMandatoryEnrolledAuths().size() + mfaProps.getJSONArray("OPTIONAL_AUTHS").length();
            noOfFactors = enrolledFactors < noOfFactors ? enrolledFactors : noOfFactors;
        }
        mfaProps.put("MFA_NO_OF_FACTORS", noOfFactors);
        mfaProps.put("MFA_ACCESS_MODULE_NAME", "LOGIN");
        return mfaProps;
    }

    /**
     * Packs one enrollment module (factor count, module ID, authenticator details) into the
     * request, picks the unsupported-method list by IS_MOBILE and sets the response API. It then
     * builds the token from them, so requestObject is changed in place and the caller sees these
     * keys afterwards.
     */
    public static EnrollmentToken getLoginEnrollmentToken(Long loginId, Long policyId, JSONArray authDetails, int moduleId, int noOfFactors, JSONObject requestObject) throws Exception {
        JSONArray enrollmentModules = new JSONArray();
        JSONObject enrollmodule = new JSONObject();
        enrollmodule.put("NO_OF_FACTORS", noOfFactors);
        enrollmodule.put("MODULE_ID", moduleId);
        enrollmodule.put("AUTH_DETAILS", authDetails);
        enrollmentModules.put(enrollmodule);
        requestObject.put("ENROLL_MODULES", enrollmentModules);
        if(requestObject.optBoolean("IS_MOBILE")) {
            requestObject.put("UNSUPPORTED_ENROLL_METHODS", Arrays.asList(LoginUtil.UNSUPPORTED_MOBILESITE_LOGIN_MFA_ENROLL_METHODS));
        } else {
            requestObject.put("UNSUPPORTED_ENROLL_METHODS", Arrays.asList(LoginUtil.UNSUPPORTED_LOGIN_MFA_ENROLL_METHODS));
        }
        requestObject.put("RESPONSE_API", "/ServletAPI/selfservice/getListViewData");
        EnrollmentToken enrollmentToken = new EnrollmentToken(loginId, policyId, requestObject);
        return enrollmentToken;
    }
    /**
     * Binds the user against the domain's server and always writes STATUS and MESSAGE into result.
     * Any exception is printed and leaves the defaults FAILURE and the unexpected-error key.
     */
    public static void authenticate(String loginName, String domainName, String password, JSONObject result) throws Exception {
        String authStatus = "FAILURE";
        String message = "adssp.common.text.unexpected_error";
        try {
            String serverName = ADAuthHandler.getDomainDetails(domainName, "DOMAIN_NAME").getProperty("SERVER_NAME");
            Properties statusProp = ADHandler.DomainUserADAuth(serverName, domainName, loginName, password, ADSMPersUtil.checkLDAPSSL());
            String auth = statusProp.getProperty("IsAuthenticated");
            String status = statusProp.getProperty("Status");
            // With no Status property, the bind error text is used as the status.
            if(status == null) {
                status = statusProp.getProperty("Bind_Error");
            }
            // Authentication counts as successful whenever IsAuthenticated is present and is not
            // "false", so "true" or any other value passes.
            Boolean isAuthenticated = auth != null && !auth.equalsIgnoreCase("false");
            if (isAuthenticated) {
                authStatus = "SUCCESS";
                message = (status != null) ? status : "";
            } else {
                // With no status at all, a generic failure key is returned; otherwise the status
                // is turned into a message key by the authenticator.
                message = (status == null) ? "adssp.login.ad.error.authentication_failed" : ADMPADAuthenticator.getLoginStatusMsg(status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        result.put("STATUS", authStatus);
        result.put("MESSAGE", message);
    }

    /**
     * Uses the request held by SecurityUtil, or the thread-local one when that is null;
     * getSession() creates a session if none exists, and removing an attribute that is not set
     * does nothing.
     */
    public static void clearAuthnCriticalSessionData() {
        HttpServletRequest request = (SecurityUtil.getCurrentRequest() != null) ? SecurityUtil.getCurrentRequest() : IDMThreadLocal.getCurrentRequest();
        HttpSession session = request.getSession();
        for (String attribute : AUTHN_CRITICAL_SESSION_PARAMS) {
            session.removeAttribute(attribute);
        }
    }

    /**
     * Decides which policy applies to the user, then checks its password-authentication blocking
     * bit; any exception is logged and reported as disabled.
     */
    public static boolean isBlockingModuleEnabled(String loginName, String domainName) {
        Boolean isModuleEnabled = false;
        try {
            Long loginId = ADSSPUserHandler.getLoginId(loginName, domainName);
            Long policyId;
            // A known product user gets the technician policy; an unknown login is resolved by
            // domain and name; other known users by their login ID.
            if(loginId != null && ADSSPRoleHandler.isADSSPUser(loginId)) {
                policyId = PolicyHandler.getTechnicianPolicyID();
            } else if(loginId == null){
                policyId = PolicyHandler.getPolicyId(domainName, loginName);
            } else {
                 policyId = PolicyHandler.getPolicyId(loginId);
            }
            isModuleEnabled = MFAUtil.isModuleEnabled(policyId, MFAConstants.BlockingModule.PASSWORD_AUTHENTICATION.getBitValue());
        } catch(Exception e) {
            logger.log(Level.INFO, "Not able to get module enabled status - "+ e.getMessage());
        }
        return isModuleEnabled;
    }

    /**
     * Returns a message key after a failed primary login: the blocked key only when blocking
     * enrollment reports the account blocked, the invalid-login key in every other case. Any
     * exception, including the LoginException raised for a failed account validation, is caught
     * and also turned into the invalid-login key.
     */
    public static String enrollPrimaryFailure(String loginName, String domainName, HttpServletRequest request) throws LoginException {
        HttpSession session = request.getSession();
        try {
            // Outside the free tool module blocking is always allowed; inside it, only for that
            // one named domain. A null domainName then throws, and the catch turns it into invalid
            // login.
            Boolean blockingAllowed = !LicenseUtil.isFreeToolModule() ? true : domainName.equals("ADSelfService Plus Authentication");
            // The session flag must be present and Boolean true, set earlier in the login flow, or
            // no blocking is attempted.
            if(session.getAttribute("IS_MODULE_BLOCKING_ENABLED") == null || ((Boolean)session.getAttribute("IS_MODULE_BLOCKING_ENABLED")) == false || !blockingAllowed) {
                return "adssp.login.common.error.invalid_login";
            }
            Long loginId = ADSSPUserHandler.getLoginId(loginName, domainName);
            // An unknown user with both names given is checked against the directory and added as
            // a product user only when there is no error message and the account is valid and
            // allowed to log in.
            if(loginId == null && loginName!=null && domainName!=null) {
                AccountValidator validator = new ADAccountValidator(loginName,domainName);
                validator.validate();
                if (StringUtil.isEmpty(validator.getErrorMessage()) && validator.isAccountValid()&&validator.isLoginAllowed()) {
                    loginId = ADSSPUserHandler.addDomainUser(loginName, domainName);
                }else{
                    throw new LoginException(validator.getErrorMessage());
                }

            }
            if(loginId == null) {
                return "adssp.login.common.error.invalid_login";
            }
            Long policyId = PolicyHandler.getPolicyId(loginId);
            // A user who is both a technician and a product user is governed by the technician
            // policy instead of their own.
            if(ADSSPRoleHandler.isTechnician(loginId) && ADSSPRoleHandler.isADSSPUser(loginId)) {
                policyId = PolicyHandler.getTechnicianPolicyID();
            }
            JSONObject requestObject = new JSONObject();
            // BLOCKING_MODULE_TYPE is set only for the duration of enrollBlocking and removed
            // right after it, together with the blocking flag, so a later failure does not repeat
            // the enrollment.
            session.setAttribute("BLOCKING_MODULE_TYPE",MFAConstants.BlockingModule.PASSWORD_AUTHENTICATION.getBitValue());
            CommonUtil.parseRequest(request,requestObject);
            MFAUtil.parseRequestForMFA(request,requestObject);
            JSONObject blockDetails = MFAUtil.enrollBlocking(loginId, policyId, false, requestObject);
            session.removeAttribute("BLOCKING_MODULE_TYPE");
            session.removeAttribute("IS_MODULE_BLOCKING_ENABLED");
            // Only an exact match on the blocked status key reports the block; any other outcome
            // still looks like an ordinary invalid login.
            if(!blockDetails.optString("statusMsg").equals("adssp.security.que.rp.ua.page.account.blocked")) {
                return "adssp.login.common.error.invalid_login";
            }
            return "adssp.security.que.rp.ua.page.account.blocked";
        } catch(Exception e) {
            logger.log(Level.INFO, "enrollPrimaryFailure : Not able to create user account Message - "+ e.getMessage());
            return "adssp.login.common.error.invalid_login";
        }
    }


}
