/*
 * Defines the shared string keys and values that self-service password code uses to name request
 * fields, policy settings, verification steps, operations and result states. It also holds UI
 * component paths and numeric page values for the captcha setting. Classes that implement the
 * interface, such as SendSecureLink, use these names without a prefix; SendSecureLink reads a
 * request's user, domain and operation through USER_NAME, DOMAIN_NAME and OPERATION. Because a
 * change to a value changes the key that is actually read or written, both sides of an exchange
 * must use the same constant.
 */
package com.calvodex.adssp.server.selfservice.pss;

/**
 *
 *  Constant keys and values used by the password self service
 */

public interface PasswordSelfServiceConstants
{

    public static final String CAPTCHA = "CAPTCHA";
    public static final String SHOW_DOMAIN = "SHOW_DOMAIN";
    public static final String DOMAIN_LIST = "DOMAIN_LIST";
    public static final String DEFAULT_DOMAIN = "DEFAULT_DOMAIN";
    public static final String IS_GINA = "IS_GINA";
    public static final String OPERATION = "OPERATION";
    /**
     * The constant name and its value differ, so any map filled or read through USER_NAME holds
     * the user under the key "DOMAIN_USER_NAME", not "USER_NAME".
     */
    public static final String USER_NAME = "DOMAIN_USER_NAME";
    public static final String LOGIN_ID = "LOGIN_ID";
    public static final String POLICY_ID = "POLICY_ID";
    public static final String IS_ENCRYPTED = "IS_ENCRYPTED";
    public static final String SHOW_PASSWORD_POLICY = "SHOW_PASSWORD_POLICY";
    /**
     * Each verification method has its own captcha-verified key, so a pass recorded for one method
     * does not mark another method as verified.
     */
    public static final String CAPTCHA_EUL_VERIFIED = "CAPTCHA_EUL_VERIFIED";
    public static final String CAPTCHA_UV_VERIFIED = "CAPTCHA_UV_VERIFIED";
    public static final String CAPTCHA_QA_VERIFIED = "CAPTCHA_QA_VERIFIED";
    public static final String CAPTCHA_RU_VERIFIED = "CAPTCHA_RU_VERIFIED";
    public static final String CAPTCHA_CH_VERIFIED = "CAPTCHA_CH_VERIFIED";
    public static final String CAPTCHA_RSA_VERIFIED = "CAPTCHA_RSA_VERIFIED";
    public static final String CAPTCHA_RADIUS_VERIFIED = "CAPTCHA_RADIUS_VERIFIED";
    public static final String CAPTCHA_TOTP_VERIFIED = "CAPTCHA_TOTP_VERIFIED";
    public static final String ENFORCE_PWD_HIS = "ENFORCE_PWD_HIS";
    public static final String ONLY_PWD_EXPIRED = "ONLY_PWD_EXPIRED";
    public static final String HIDE_OLD_PWD = "HIDE_OLD_PWD";
    public static final String USER_PWD_EXPIRED = "USER_PWD_EXPIRED";
    public static final String USER_CANT_CP = "USER_CANT_CP";
    public static final String PWD_NEVER_EXPIRED = "PWD_NEVER_EXPIRED";
    public static final String MIN_PWD_AGE = "MIN_PWD_AGE";
    public static final String PWD_COMPLEXITY = "PWD_COMPLEXITY";
    public static final String PASSWORD_STRENGTH = "PASSWORD_STRENGTH";
    public static final String FORCED_LEVEL = "FORCED_LEVEL";
    public static final String PREVENT_COPY_PASTE = "PREVENT_COPY_PASTE";
    public static final String PASSWORD_STRENGTHENER = "PASSWORD_STRENGTHENER";
    public static final String MAX_PWD_AGE = "MAX_PWD_AGE";
    public static final String MIN_PWD_LENGTH = "MIN_PWD_LENGTH";
    public static final String PWD_HISTORY_LENGTH = "PWD_HISTORY_LENGTH";
    public static final String DICT_WORDS = "DICT_WORDS";
    public static final String CUSTOM_TEXT = "CUSTOM_TEXT";
    public static final String LOCALE = "LOCALE";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String TYPE = "TYPE";
    public static final String SOURCE = "SOURCE";
    public static final String RESPONSE = "RESPONSE";
    public static final String FORWARD = "FORWARD";
    public static final String PASSWORD_PROPERTIES = "PASSWORD_PROPERTIES";
    public static final String PASSWORD_POLICY = "PASSWORD_POLICY";
    public static final String HOST_LIST = "HOST_LIST";
    /**
     * Unlike most values here, this one contains a space instead of an underscore, so it cannot be
     * built from the constant name by a simple rule.
     */
    public static final String ACTIVE_DIRECTORY = "ACTIVE DIRECTORY";
    public static final String STATUS = "STATUS";
    public static final String NONAD_STATUS = "NONAD_STATUS";
    public static final String DISPLAY_MESSAGE = "DISPLAY_MESSAGE";
    /**
     * The three severity levels are plain strings. They are meant to be stored under the SEVERITY
     * key next to a DISPLAY_MESSAGE and a STATUS such as ERROR or SUCCESS.
     */
    public static final String SEVERITY_HIGH = "SEVERITY_HIGH";
    public static final String SEVERITY_MEDIUM = "SEVERITY_MEDIUM";
    public static final String SEVERITY_LOW = "SEVERITY_LOW";
    public static final String SEVERITY = "SEVERITY";
    public static final String ERROR = "ERROR";
    public static final String SUCCESS = "SUCCESS";
    public static final String OTHER_MOBILE = "OTHER_MOBILE";
    public static final String OTHER_EMAIL = "OTHER_EMAIL";
    public static final String HIDE_LINK_ACCOUNTS = "HIDE_LINK_ACCOUNTS";
    public static final String MAKE_AD_OPTIONAL = "MAKE_AD_OPTIONAL";
    public static final String IS_RETRY_ENABLED = "IS_RETRY_ENABLED";
    public static final String OPERATION_FAILED = "OPERATION_FAILED";
    public static final String ENABLE_MOBILE_AUTH = "ENABLE_MOBILE_AUTH";
    /**
     * From here on the values use mixed case, such as "SecurityQA" and "ResetPassword", so
     * comparisons against these must match that casing exactly.
     */
    public static final String SECURITY_QA = "SecurityQA";
    public static final String CHOOSE_RECIPIENT = "ChooseRecipient";
    public static final String CHOOSE_VERIFYMODE = "ChooseVerifyMode";
    public static final String VERIFY_CODE = "VerifyCode";
    public static final String MOBILE_AUTHCODE = "MobileAuthCode";
    public static final String DUO_WEB = "DuoWeb";
    public static final String RSA = "RSA";
    public static final String RADIUS = "RADIUS";
    public static final String PUSH_NOTIFICATION_AUTH = "PUSH_NOTIFICATION_AUTH";
    public static final String FINGER_PRINT_AUTH = "FINGER_PRINT_AUTH";
    public static final String QR_CODE_AUTH = "QR_CODE_AUTH";
    public static final String TOTP_AUTH = "TOTP_AUTH";
    public static final String SAML_IDP_AUTH = "SAML_IDP_AUTH";
    public static final String CHANGE_PASSWORD = "ChangePassword";
    public static final String RESET_PASSWORD = "ResetPassword";
    public static final String UNLOCK_ACCOUNT = "UnlockAccount";
    public static final String RESULT = "Result";
    public static final String VERIFICATION_CODE_LENGTH = "VerificationCodeLength";
    public static final String HELPDESK_RESET_UNLOCK = "WFResetUnlock";
    /**
     * These four values are lower-case words, which differs from the upper-case key style used
     * above.
     */
    public static final String ENFORCE_HISTORY = "enforceHistory";
    public static final String DENY = "deny";
    public static final String LATER = "later";
    public static final String FAIL = "fail";
    public static final String DISABLE = "disable";

    /**
     * Relative paths of the UI components for each self-service step. They are kept apart from the
     * key names above.
     */
    public static final String ENTER_USER_COMPONENT = "selfservice-components/user-verification";
    public static final String RESET_PASSWORD_COMPONENT = "selfservice-components/reset-password";
    public static final String UNLOCK_ACCOUNT_COMPONENT = "selfservice-components/unlock-account";
    public static final String RESULT_PAGE_COMPONENT = "selfservice-components/result-page";
    public static final String WORKFLOW_VERIFICATION_COMPONENT="selfservice-components/workflow-verification";
    public static final String REDIRECT_HOME_URL = "REDIRECT_HOME_URL";
    
    /**
     * The reset, unlock and change-password values are the distinct powers of two 1, 2 and 4, and
     * RP_UA_CP_CAPTCHA_VALUE is their sum 1+2+4 = 7. A single number can therefore carry any mix
     * of the three pages; for example, 3 would mean the reset and unlock pages only.
     */
    public static final Long RESET_PAGE_CAPTCHA_VALUE = 1L;
    public static final Long UNLOCK_PAGE_CAPTCHA_VALUE = 2L;
    public static final Long CHANGE_PASSWORD_PAGE_CAPTCHA_VALUE = 4L;
    public static final Long RP_UA_CP_CAPTCHA_VALUE = 7L;

}
