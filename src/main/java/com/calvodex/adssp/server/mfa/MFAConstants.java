/*
 * Defines the shared names used by the MFA code: session and JSON keys, database table and column
 * names, authenticator identifiers, request parameter names, error codes and dotted message keys.
 * Every field declared directly in the interface is implicitly public, static and final, and the
 * nested types are implicitly public and static. The literal String and int fields are
 * compile-time constants, so callers compile their values into their own code. The two enums give
 * single-bit values that combine into masks, and MFA_BITVALUE is the sum of several of them.
 * MFAAccessModule works out its module ids through MFAUtil the first time that nested class is
 * used.
 */
package com.calvodex.adssp.server.mfa;

import com.calvodex.adssp.server.configuration.mfa.MFAUtil;

import java.util.HashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Interface which contains constants used for MFA.
 *
 **/

public interface MFAConstants
{
    //login session keys
    public static final String LOGIN_ID = "LOGIN_ID";
    public static final String POLICY_ID = "POLICY_ID";
    public static final String DOMAIN_USER_NAME = "DOMAIN_USER_NAME";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String MACHINE_NAME = "MACHINE_NAME";
    public static final String DOMAIN_DISPLAY_NAME = "DOMAIN_DISPLAY_NAME";
    public static final String MFA_PROPS = "MFA_PROPS";
    public static final String MFA_CLIENT_PROPS = "MFA_CLIENT_PROPS";
    public static final String FACTOR_AUTH_FOR = "FACTOR_AUTH_FOR";
    public static final String ANY_AUTH_FACT_VERIFIED = "ANY_AUTH_FACT_VERIFIED";
    public static final String REDIRECT_TO = "REDIRECT_TO";
    public static final String REDIRECT_TO_QUERY_PARAMS = "REDIRECT_TO_QUERY_PARAMS";
    public static final String IS_FORM_SUBMIT = "IS_FORM_SUBMIT";
    public static final String ERROR_API = "ERROR_API";
    public static final String LOCALE = "LOCALE";
    public static final String REDIRECT_ENROLL_URL = "REDIRECT_ENROLL_URL";
    public static final String AUTH_FACTOR_TOKEN = "AUTH_FACTOR_TOKEN";
    public static final String VERIFIED_FACTORS = "VERIFIED_FACTORS";
    public static final String AUTHENTICATOR_ID = "AUTHENTICATOR_ID";
    public static final String AUTHENTICATOR_NAME = "AUTHENTICATOR_NAME";
    public static final String CURR_AUTH_PRIORITY = "CURR_AUTH_PRIORITY";
    public static final String TIME = "TIME";
    public static final String RESET = "RESET";
    public static final String UNLOCK = "UNLOCK";
    /**
     * The value is "TWOFACTOR" with no underscore, unlike the field name, so lookups must go
     * through this constant rather than a retyped string.
     */
    public static final String TWO_FACTOR = "TWOFACTOR";
    /**
     * The VPN mode codes 2 and 1 only need to differ from each other; each is compared as a plain
     * int.
     */
    public static final int VPN_SECURE_LINK = 2;
    public static final int VPN_NATIVE_MODE = 1;
    public static final String SHOW_DOMAIN_INFO = "SHOW_DOMAIN_INFO";
    /**
     * The stored key is "WELCOME_NAME", not the field name.
     */
    public static final String USER_WELCOME_NAME = "WELCOME_NAME";
    //Keys for JSONObjects
    public static final String CONFIG_ID = "CONFIG_ID";
    public static final String MFA = "MFA";
    public static final String ENROLLMENT = "ENROLLMENT";
    public static final String VERIFICATION_CODE_LENGTH = "VERIFICATION_CODE_LENGTH";
    public static final String MAIL = "MAIL";
    public static final String MOBILE = "MOBILE";
    /**
     * Unlike the uppercase keys around it, this value is camel case and must be matched exactly as
     * written.
     */
    public static final String ENROLLMENT_STATUS_UPDATE_SCHEDULER = "EnrollmentStatusUpdateScheduler";
    public static final String DENY_DUPLICATE_EMAILID_ENROLLMENT = "DENY_DUPLICATE_EMAILID_ENROLLMENT";
    public static final String DENY_DUPLICATE_MOBILENO_ENROLLMENT = "DENY_DUPLICATE_MOBILENO_ENROLLMENT";
    /**
     * Uses the same "authenticators/..." path form as the entries of AUTH_COMPONENTS.
     */
    public static final String CHOOSE_AUTH_COMPONENT = "authenticators/choose-authenticator";
    
    /**
     * Table names are held here so that queries, inserts and deletes on the same table all use one
     * spelling.
     */
    public static final String SSP_MS_AUTH_TABLE = "SSPMicrosoftAuthenticator";
    public static final String SSP_ZOHO_ONE_AUTH_TABLE = "SSPZohoOneAuthenticator";
    public static final String SSP_CUSTOM_TOTP_AUTH_TABLE = "SSPCustomTOTPEnrollment";
    public static final String SSP_AUTH_CONFIG_VS_POLICIES = "SSPAuthConfigVsPolicies";
    public static final String SSP_CLAIMED_OTP_BUFFER = "SSPClaimedOTPBuffer";
    public static final String SSP_VC_ENROLLMENT_TABLE = "SSPVerificationCodeEnrollment";
    
    public static final String IS_LOCAL_USER_MFA = "IS_LOCAL_USER_MFA";
    public static final String HIDE_CAPTCHA_EUL = "HIDE_CAPTCHA_EUL";
    /**
     * Both captcha values are distinct powers of two (bit 0 and bit 11), so they can be OR-ed into
     * one mask and tested with AND. For example, 1 | 2048 = 2049, and 2049 & 2048 is non-zero.
     */
    public static final Long CHOOSE_VERIFICATION_PAGE_CAPTCHA_BIT = 1l;
    public static final Long BACKUP_CODE_VERIFICATION_PAGE_CAPTCHA_BIT = 2048l;
    public static final String CHOOSE_VERIFICATION_PAGE = "CHOOSE_VERIFICATION_PAGE";
    public static final String SQA_AUTHENTICATOR = "SQA_AUTHENTICATOR";
    /**
     * The field names in this group spell "AUTHENTICATIOR", but their values spell
     * "AUTHENTICATOR". Refer to them by the field names as they stand.
     */
    public static final String VC_AUTHENTICATIOR_PAGE = "VC_AUTHENTICATOR_PAGE";
    public static final String RSA_AUTHENTICATIOR = "RSA_AUTHENTICATOR";
    public static final String RADIUS_AUTHENTICATIOR = "RADIUS_AUTHENTICATOR";
    public static final String TOTP_AUTHENTICATIOR = "TOTP_AUTHENTICATOR";
    public static final String AD_SQA_AUTHENTICATIOR = "ADSQA_AUTHENTICATOR";
    public static final String MICROSOFT_AUTHENTICATIOR = "MICROSOFT_AUTHENTICATOR";
    /**
     * This constant and ZOHOONEAUTH_AUTHENTICATOR below hold different strings
     * ("ZOHO_ONE_AUTH_AUTHENTICATOR" and "ZohoOneAuthenticator"), so they cannot be swapped for
     * each other.
     */
    public static final String ZOHO_ONE_AUTH_AUTHENTICATOR = "ZOHO_ONE_AUTH_AUTHENTICATOR";
    public static final String BACKUP_CODE_VERIFICATION_AUTHENTICATOR = "BACKUP_CODE_VERIFICATION_AUTHENTICATOR";
    public static final String CUSTOM_TOTP_AUTHENTICATIOR = "CUSTOM_TOTP_AUTHENTICATOR";
    public static final String AZURE_NPS_MFA_AUTHENTICATIOR = "AZURE_NPS_MFA_AUTHENTICATOR";
    public static final String ZOHOONEAUTH_AUTHENTICATOR = "ZohoOneAuthenticator";
    public static final String FIDO_AUTHENTICATOR = "FIDO_AUTHENTICATOR";
    public static final String SMARTCARD_AUTHENTICATOR = "SMARTCARD_AUTHENTICATOR";
    public static final String VC_OTP_ATTEMPT_THRESHOLD_REACHED = "VC_OTP_ATTEMPT_THRESHOLD_REACHED";
    public static final int VC_OTP_BAD_ATTEMPTS_THRESHOLD = 100;//fix value

    public static final String ACTION_TYPE = "ACTION_TYPE";
    public static final String AUTH_CONFIG_ID = "AUTH_CONFIG_ID";
    /**
     * The enroll and dis-enroll codes 1 and 2 only need to stay distinct; they are compared as
     * ints.
     */
    public static final int ENROLL_ACTION = 1;
    public static final int DIS_ENROLL_ACTION = 2;
    /**
     * The parameter names from here on are camel case or lower case, unlike the uppercase keys
     * above, so they must match the incoming names character for character.
     */
    public static final String WIN_TFA_PARAM = "isWinLogTFA";
    public static final String MAC_TFA_PARAM = "isMACLogonTFA";
    public static final String LINUX_TFA_PARAM = "isLinuxLogonTFA";
    public static final String OWA_TFA_PARAM = "isOWALogonTFA";
    public static final String OWA_HOST_NAME = "parent";
    public static final String SYSTEM_MFA_KEY_PARAM = "key";
    public static final String SYSTEM_MFA_USERNAME_PARAM = "userName";
    public static final String SYSTEM_MFA_DOMAIN_PARAM = "domainName";
    public static final String SYSTEM_MFA_USER_HASH_PARAM = "userhash";
    public static final String SYSTEM_MFA_USER_PASSWORD_PARAM = "password";
    public static final String SYSTEM_TYPE_WINDOWS = "Windows";
    public static final String SYSTEM_TYPE_MAC = "macOS";
    public static final String SYSTEM_TYPE_LINUX = "Linux";
    /**
     * The four Windows scenario strings UAC, UNLOCK, RDP and RDP_CLIENT are exactly the constant
     * names of MachineMFAUsageScenario. So MachineMFAUsageScenario.valueOf(SYSTEM_MFA_WINDOWS_RDP)
     * yields RDP with bit value 4.
     */
    public static final String SYSTEM_MFA_WINDOWS_UAC = "UAC";
    /**
     * Holds the same text as UNLOCK above, so the two compare equal with equals().
     */
    public static final String SYSTEM_MFA_WINDOWS_UNLOCK = "UNLOCK";
    public static final String SYSTEM_MFA_WINDOWS_RDP = "RDP";
    public static final String SYSTEM_MFA_WINDOWS_RDP_CLIENT = "RDP_CLIENT";
    public static final String SYSTEM_MFA_TYPE = "SYSTEM_MFA_TYPE";
    public static final String IS_LOGON_AGENT_DEPRECATED_API = "IS_LOGON_AGENT_DEPRECATED_API";
    /**
     * "OWA" is also the value of OWA_ENDPOINT, so the two strings compare equal.
     */
    public static final String SYSTEM_TYPE_OWA = "OWA";
    public static final String IS_SYSTEM_MFA = "IS_SYSTEM_MFA";
    public static final String IS_RADIUS_MFA = "IS_RADIUS_MFA";
    public static final String SYSTEM_MFA_DEFAULT_EXPIRE_TIME = "SYSTEM_MFA_DEFAULT_EXPIRE_TIME";
    public static final String SYSTEM_MFA_MACHINE_NAME = "machineName";
    public static final String SYSTEM_MFA_MACHINE_DOMAIN_NAME = "machineDomainName";
    public static final String SYSTEM_MFA_RESULT = "SYSTEM_MFA_RESULT";
    public static final String SYSTEM_MFA_STATUS = "SYSTEM_MFA_STATUS";
    public static final String SYSTEM_MFA_KEY = "SYSTEM_MFA_KEY";
    /**
     * Not the same string as MACHINE_MFA_USAGE_SCENARIO further down, which ends in "_MASK"; the
     * two cannot be swapped.
     */
    public static final String MFA_USAGE_SCENARIO = "machineMFAUsageScenario";
    public static final String SYSTEM_MFA_ERROR_MSG = "SYSTEM_MFA_ERROR_MSG";
    /**
     * Holds the same text as SUCCESS further down.
     */
    public static final String SYSTEM_MFA_SUCCESS = "SUCCESS";
    public static final String SYSTEM_MFA_FAILURE = "FAILURE";
    public static final String OFFLINE_ENROLLMENT_DATA_ACCESS_TOKEN = "OFFLINE_ENROLLMENT_DATA_ACCESS_TOKEN";
    /**
     * The audit type values are dotted keys rather than display text; each login path has its own
     * key.
     */
    public static final String WINLOGON_AUDIT_KEY = "adssp.reports.audit_report.user_attempts.type_windows_login_text";
    public static final String WIN_UNLOCK_AUDIT_KEY = "adssp.reports.audit_report.user_attempts.type_windows_unlock_text";
    public static final String WIN_UAC_AUDIT_KEY = "adssp.reports.audit_report.user_attempts.type_windows_uac_text";
    public static final String WIN_RDP_AUDIT_KEY = "adssp.reports.audit_report.user_attempts.type_windows_rdp_text";
    public static final String WIN_RDP_CLIENT_AUDIT_KEY = "adssp.reports.audit_report.user_attempts.type_windows_rdp_client_text";
    public static final String MACLOGON_AUDIT_KEY = "adssp.reports.audit_report.user_attempts.type_mac_login_text";
    public static final String LINUXLOGON_AUDIT_KEY = "adssp.reports.audit_report.user_attempts.type_linux_login_text";
    public static final String OWALOGON_AUDIT_KEY = "adssp.reports.audit_report.user_attempts.type_owa_login_text";
    /**
     * This array is aligned with AUTH_PAGES by index, 15 entries each. For example, index 4 pairs
     * "authenticators/microsoft-authenticator" with MicrosoftAuthenticator.jsp. An entry added to
     * one array must be added at the same position in the other, or every later pairing shifts.
     */
    public static final String[] AUTH_COMPONENTS = {"authenticators/sqa-authenticator", "authenticators/mail-authenticator", "authenticators/sms-authenticator", "authenticators/google-authenticator", "authenticators/microsoft-authenticator", "authenticators/zoho-one-auth-authenticator", "authenticators/duo-authenticator", "authenticators/rsa-authenticator", "authenticators/radius-authenticator", "authenticators/verify-qa", "authenticators/yubikey-authenticator", "authenticators/backup-verificationcode-authenticator", "authenticators/custom-totp-auth-authenticator", "authenticators/ad-authenticator", "authenticators/fido-authenticator"};
    /**
     * Indexes 1 and 2 (mail and sms) both point to ChooseRecipient.jsp, and index 9 ("verify-qa")
     * points to ADSecurityQA.jsp. Page names therefore cannot be derived from component names.
     * Since final fixes only the array reference, writing into an element would change it for
     * every user.
     */
    public static final String[] AUTH_PAGES = {"/jsp/mobile/mapp/passwordselfservice/accounts/SecurityQA.jsp", "/jsp/mobile/mapp/passwordselfservice/accounts/ChooseRecipient.jsp", "/jsp/mobile/mapp/passwordselfservice/accounts/ChooseRecipient.jsp", "/jsp/mobile/mapp/passwordselfservice/accounts/MobileAuthCode.jsp", "/jsp/mobile/mapp/passwordselfservice/accounts/MicrosoftAuthenticator.jsp", "/jsp/mobile/mapp/passwordselfservice/accounts/ZohoOneAuthenticator.jsp", "/jsp/mobile/mapp/passwordselfservice/accounts/DuoAuthenticator.jsp", "/jsp/mobile/mapp/passwordselfservice/accounts/RSAAuthenticator.jsp", "/jsp/mobile/mapp/passwordselfservice/accounts/RADIUSAuthenticator.jsp", "/jsp/mobile/mapp/passwordselfservice/accounts/ADSecurityQA.jsp", "/jsp/mobile/mapp/passwordselfservice/accounts/YubikeyAuthenticator.jsp", "/jsp/mobile/mapp/passwordselfservice/accounts/BackupVerificationCode.jsp", "/jsp/mobile/mapp/passwordselfservice/accounts/CustomTOTPAuthenticator.jsp", "/jsp/mobile/mapp/passwordselfservice/accounts/ADAuthenticator.jsp", "/jsp/mobile/mapp/passwordselfservice/accounts/FIDOAuthenticator.jsp"};

    public static final String SSP_PARENT_AUTH_TABLE = "SSPAuthenticators";
    public static final String SSP_ENROLLMENT_TABLE = "SSPEnrollmentSettings";
    public static final String SSP_TFA_TABLE = "SSPTFAVerificationsSettings";
    public static final String SSP_MFA_TABLE = "SSPMFASettings";
    public static final String WIN_TFA_TABLE = "SSPWinTFAVerificationsSettings";
    public static final String OWA_MFA_TABLE = "SSPOWAMFAVerificationsSettings";
    public static final String SSO_APPS_MFA_TABLE = "SSPSSOAppsMFAVerificationsSettings";
    public static final String OFFLINE_MACHINE_MFA_TABLE = "SSPOfflineMFAVerificationsSettings";

    /**
     * These identifier values follow no single naming style, and several are close to the
     * *_AUTHENTICATIOR constants above but differ. For example, RSA_AUTHENTICATOR is "RSA" while
     * RSA_AUTHENTICATIOR is "RSA_AUTHENTICATOR", so pick the field by its exact name.
     */
    public static final String QA_AUTHENTICATOR = "SecurityQA";
    public static final String MAIL_AUTHENTICATOR = "Mail Authentication";
    public static final String GOOGLE_AUTHENTICATOR = "Mobile Authenticator";
    public static final String DUO_AUTHENTICATOR = "Duo Authenticator";
    public static final String RSA_AUTHENTICATOR = "RSA";
    /**
     * The two RSA integration kinds are told apart by the ints 1 and 2.
     */
    public static final int RSA_SDK_INTEGRATION = 1;
    public static final int RSA_API_INTEGRATION = 2;
    public static final String RADIUS_AUTHENTICATOR = "RADIUS";
    public static final String PUSH_AUTHENTICATOR = "PUSH_NOTIFICATION_AUTH";
    public static final String FINGERPRINT_AUTHENTICATOR = "FINGER_PRINT_AUTH";
    public static final String QR_AUTHENTICATOR = "QR_CODE_AUTH";
    public static final String TOTP_AUTHENTICATOR = "TOTP_AUTH";
    public static final String SAML_AUTHENTICATOR = "SAML_IDP_AUTH";
    public static final String AD_SQA_AUTHENTICATOR = "ADSecurityQA";
    public static final String SMS_AUTHENTICATOR = "VerifyCodeSMS";
    public static final String MS_AUTHENTICATOR = "MSAuthenticator";
    public static final String YUBIKEY_AUTHENTICATOR = "YUBIKEY_AUTHENTICATOR";
    public static final String CUSTOM_TOTP_AUTHENTICATOR = "CustomTOTPAuthenticator";
    public static final String AZURE_NPS_MFA_AUTHENTICATOR = "AzureNPSMFA";


    public static final String BACKUP_CODE_TFA_AUDIT_TYPE = "adssp.reports.audit_report.user_attempts.type_backup_code_login_text";
    public static final String SUPRESS_MFA_BACKUP_FAILURE_AUDIT = "SUPRESS_MFA_BACKUP_FAILURE_AUDIT";

    public static final String REMOVE = "REMOVE";
    public static final String SUCCESS = "SUCCESS";
    public static final String MACHINE_MFA_USAGE_SCENARIO = "MACHINE_MFA_USAGE_SCENARIO_MASK";
    public static final String MACHINE_MFA_ENFORCE_ACTION = "MFA ENFORCE";
    public static final String MACHINE_MFA_EXEMPT_ACTION = "MFA EXEMPT";
    public static final String IS_MFA_ENFORCED = "IS_MFA_ENFORCED";

    /**
     * These status strings are the keys that MFA_ERROR_CODES_MAP turns into numbered codes.
     */
    public static final String MFA_INSUFFICIENT_PRODUCT_LICENSE = "INSUFFICIENT_PRODUCT_LICENSE";
    public static final String MFA_INSUFFICIENT_USER_LICENSE = "INSUFFICIENT_USER_LICENSE";
    public static final String MFA_NOT_CONFIGURED = "MFA_NOT_CONFIGURED";
    /**
     * Has no entry in MFA_ERROR_CODES_MAP, so a lookup with it returns null; the same holds for
     * ACCOUNT_BLOCKED, EMFA_LICENSE_LIMIT_EXCEEDED and EMFA_ADDON_NOT_PURCHASED.
     */
    public static final String MFA_NOT_ENABLED_FOR_USAGE_SCENARIO = "MFA_NOT_ENABLED_FOR_USAGE_SCENARIO";
    public static final String MFA_ACCOUNT_RESTRICTED = "ACCOUNT_RESTRICTED";
    /**
     * Unlike its neighbours, this value and ACCOUNT_BLOCKED_STATE_MSG are dotted message keys
     * rather than status codes, and ACCOUNT_BLOCKED just below is a separate plain string.
     */
    public static final String MFA_ACCOUNT_BLOCKED = "adssp.security.que.rp.ua.page.account.blocked";
    public static final String ACCOUNT_BLOCKED_STATE_MSG = "adssp.security.que.rp.ua.page.account.blocked_state";
    public static final String ACCOUNT_BLOCKED = "ACCOUNT_BLOCKED";
    public static final String MFA_AD_UNREACHABLE = "AD_UNREACHABLE";
    public static final String MFA_MACHINE_TRUSTED = "MACHINE_TRUSTED";
    public static final String MFA_UNEXPECTED_ERROR = "UNEXPECTED_ERROR";
    public static final String MFA_OFFLINE_DATA_ACCESS_TOKEN_EXPIRED = "DATA_ACCESS_TOKEN_EXPIRED";
    public static final String EMFA_LICENSE_LIMIT_EXCEEDED = "EMFA_LICENSE_LIMIT_EXCEEDED";
    public static final String EMFA_ADDON_NOT_PURCHASED = "EMFA_ADDON_NOT_PURCHASED";
    public static final String EMFA_SCENARIO_INSUFFICIENT_LICENSE = "EMFA_SCENARIO_INSUFFICIENT_LICENSE";
    public static final String IS_DEPRECATED_LOGON_AGENT = "isDeprecatedLogonAgent";
    public static final String ERROR_TYPE_PARAM = "errorType";
    public static final String MFA_TYPE_PARAM = "mfaType";


    /**
     * The endpoint names here, together with the module names below, form the (module, endpoint)
     * pairs passed to MFAUtil.getMFAAccessModuleId in MFAAccessModule.
     */
    public static final String PRODUCT_ENDPOINT = "PRODUCT";
    public static final String MACHINE_ENDPOINT = "MACHINE";
    public static final String VPN_ENDPOINT = "VPN";
    public static final String OWA_ENDPOINT = "OWA";
    public static final String SSO_APPLICATIONS = "SSO_APPLICATIONS";
    public static final String DEFAULT_MODULE = "DEFAULT_MODULE";
    
    public static final String RESET_PASSWORD = "RESET_PASSWORD";
    public static final String UNLOCK_ACCOUNT = "UNLOCK_ACCOUNT";
    public static final String LOGIN = "LOGIN";
    public static final String LOGON = "LOGON";
    public static final String OFFLINE_LOGIN = "OFFLINE_LOGIN";

    /**
     * The failure values are dotted keys, one for each stage named: primary password, enrollment
     * and MFA.
     */
    public static final String PASSWORD_FAILURE = "adssp.configuration.mfa.endpoint.vpn_mfa.arch_diag.label.primary_auth";
    public static final String ENROLLMENT_FAILURE = "adssp.configuration.module.enrollment";
    public static final String MFA_FAILURE = "adssp.general.mfa_failure";

    /**
     * Since every BlockingModule value is a distinct bit, this sum equals their OR:
     * 1+2+4+8+16+32+64 = 127. It leaves out NONE, PASSWORD_AUTHENTICATION (128) and ENROLLMENT
     * (256), so mask & MFA_BITVALUE keeps only the MFA modules; for example, 385 & 127 = 1. It is
     * computed when the interface is initialized, which first initializes BlockingModule.
     */
    public static final Integer MFA_BITVALUE = BlockingModule.RP_MFA.getBitValue() + BlockingModule.UA_MFA.getBitValue() + BlockingModule.PORTAL_LOGIN_MFA.getBitValue() + BlockingModule.CLOUD_APPLICATION_MFA.getBitValue() + BlockingModule.EPMACHINE_MFA.getBitValue() + BlockingModule.EPVPN_MFA.getBitValue() + BlockingModule.EPOWA_MFA.getBitValue();

    public static final String RESET_PASSWORD_MFA = "adssp.selfservice.enrollment.configured_modes.password_reset";
    public static final String UNLOCK_MFA = "adssp.selfservice.enrollment.configured_modes.unlock_account";
    public static final String APPLICATION_LOGIN_MFA = "adssp.configuration.mfa.endpoint.vpn_mfa.arch_diag.label.application_login";
    public static final String SSO_LOGIN_MFA = "adssp.domain_user.link_acc.sso.link";
    public static final String MACHINE_LOGIN_MFA = "adssp.admin.policies.gina_install.module_windows_tfa";
    public static final String VPN_MFA = "adssp.configuration.mfa.endpoint.vpn_mfa.module_name";
    public static final String OWA_MFA = "adssp.configuration.mfa.endpoint.owa_mfa.module_name";
    public static final String MACHINE_PASSWORD_MFA = "adssp.configuration.mfa.endpoint.machine_password.module_name";
    
    public static final String ATTEMPT_REACHED = "ATTEMPT_REACHED";
    public static final String SSPBLOCKING_TABLE = "SSPBlocking";
    public static final String BLOCKING_DURATION = "BLOCKING_DURATION";
    public static final String UNBLOCK_MODE = "UNBLOCK_MODE";
    public static final String BLOCKING_DISABLED_MODULES_BIT_MASK = "BLOCKING_DISABLED_MODULES_BIT_MASK";
    /**
     * Each module other than NONE holds its own power of two, so a set of modules is stored as the
     * sum of their bits; for example, RP_MFA with EPVPN_MFA gives 33. NONE is 0, so a test with &
     * can never detect it. A new module needs an unused power of two, or its bit would overlap an
     * existing one.
     */
    public enum BlockingModule {
       
        NONE(0),
        RP_MFA(1),
        UA_MFA(2),
        PORTAL_LOGIN_MFA(4),
        CLOUD_APPLICATION_MFA(8),
        EPMACHINE_MFA(16),
        EPVPN_MFA(32),
        EPOWA_MFA(64),
        PASSWORD_AUTHENTICATION(128),
        ENROLLMENT(256);

        /**
         * Stored as a boxed Integer, so callers doing arithmetic rely on unboxing, as MFA_BITVALUE
         * does.
         */
        private final Integer bitValue;
        private BlockingModule(Integer moduleBitValue) {
            bitValue = moduleBitValue;
        }
        
        public Integer getBitValue() {
            return bitValue;
        }
    }
    
    /**
     * The two unblock modes, timeout and admin, are distinguished by the Integers 1 and 2.
     */
    public static final Integer TIMEOUT_UNBLOCK = 1;
    public static final Integer ADMIN_UNBLOCK = 2;
    public static final String RESET_ATTEMPTS = "RESET_ATTEMPTS";
    public static final String MAX_ATTEMPTS = "MAX_ATTEMPTS";
    public static final String SSPUSERPROPERTYMAP_TABLE = "SSPUserPropertyMap";
    public static final String BLOCKING_STATUS = "BLOCKING_STATUS";
    public static final String BLOCKED_DURING = "BLOCKED_DURING";

    public static final String INVALID_ANS_TIME = "INVALID_ANS_TIME";
    public static final String INVALID_ANS_COUNT = "INVALID_ANS_COUNT";
    
    /**
     * Each inner pair is {status string, numbered code}. Collectors.toMap collects the pairs, and
     * the result is copied into a HashMap, which has no iteration order. A repeated status key
     * would make toMap throw IllegalStateException while the interface initializes. The map is
     * mutable and shared, so a put or remove is seen by every caller. Unmapped statuses return
     * null from get.
     */
    public static final HashMap<String, String> MFA_ERROR_CODES_MAP = new HashMap<String, String>(Stream.of(
            new String[][]{
                {MFA_INSUFFICIENT_USER_LICENSE, "MFA-011"},
                {MFA_NOT_CONFIGURED, "MFA-012"},
                {MFA_ACCOUNT_RESTRICTED, "MFA-013"},
                {MFA_INSUFFICIENT_PRODUCT_LICENSE, "MFA-021"},
                {MFA_AD_UNREACHABLE, "MFA-022"},
                {MFA_MACHINE_TRUSTED, "MFA-014"},
                {MFA_UNEXPECTED_ERROR, "MFA-015"},
                {MFA_OFFLINE_DATA_ACCESS_TOKEN_EXPIRED, "MFA-016"},
                {EMFA_SCENARIO_INSUFFICIENT_LICENSE, "MFA-023"}
            }
            ).collect(Collectors.toMap(data -> data[0], data -> data[1])));
    
    /**
     * The usage-scenario bits run 1, 2, 4, 8 and 16, so all five together sum to 31, and any mask
     * is a sum of a subset. This enum uses a primitive int, whereas BlockingModule uses Integer.
     */
    enum MachineMFAUsageScenario {
        LOGON(1),
        UNLOCK(2),
        RDP(4),
        UAC(8),
        RDP_CLIENT(16);
        
        private final int mfaBitValue;
        private MachineMFAUsageScenario(int mfaBitValue) {
            this.mfaBitValue = mfaBitValue;
        }
        
        public int getBitValue() {
            return mfaBitValue;
        }
    }
    
    /**
     * Column names for a policy notifications table, held as constants so every query spells them
     * the same way.
     */
    class PolicyNotificationsTable {

        public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
        public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
        public static final String SUBJECT = "SUBJECT";
        public static final String MAIL_CONTENT = "MAIL_CONTENT";
        public static final String SEND_VIA = "SEND_VIA";
        public static final String ENABLED = "ENABLED";
    }
    
    /**
     * These ids are not compile-time constants because they come from a method call. They are
     * computed once, when this class is first used, and are read at run time rather than copied
     * into callers. If MFAUtil.getMFAAccessModuleId throws during that first use, the class fails
     * to initialize, and later accesses raise NoClassDefFoundError.
     */
    final class MFAAccessModule {
        public static final int RESET_MODULE_ID = MFAUtil.getMFAAccessModuleId(RESET_PASSWORD, PRODUCT_ENDPOINT);
        public static final int UNLOCK_MODULE_ID = MFAUtil.getMFAAccessModuleId(UNLOCK_ACCOUNT, PRODUCT_ENDPOINT);
        public static final int PRODUCT_LOGIN_MODULE_ID = MFAUtil.getMFAAccessModuleId(LOGIN, PRODUCT_ENDPOINT);
        public static final int SSO_LOGIN_MODULE_ID = MFAUtil.getMFAAccessModuleId(LOGIN, SSO_APPLICATIONS);
        /**
         * The machine module is looked up with LOGON, not LOGIN, while OFFLINE_LOGIN is also
         * paired with MACHINE_ENDPOINT, so the two machine ids come from different module names.
         */
        public static final int MACHINE_LOGIN_MODULE_ID = MFAUtil.getMFAAccessModuleId(LOGON, MACHINE_ENDPOINT);
        public static final int OWA_LOGIN_MODULE_ID = MFAUtil.getMFAAccessModuleId(LOGIN, OWA_ENDPOINT);
        public static final int VPN_LOGIN_MODULE_ID = MFAUtil.getMFAAccessModuleId(LOGIN, VPN_ENDPOINT);
        public static final int OFFLINE_LOGIN_MODULE_ID = MFAUtil.getMFAAccessModuleId(OFFLINE_LOGIN, MACHINE_ENDPOINT);
    }
    
    /**
     * Table and column names for the MFA endpoint table; ENDPOINT_ID here has the same spelling as
     * the ENDPOINT_ID column in SSPMFAEndpointModule.
     */
    final class SSPMFAEndpoint {
        public static final String TABLE = "SSPMFAEndpoint";
        
        public static final String ENDPOINT_ID = "ENDPOINT_ID";
        public static final String ENDPOINT_NAME = "ENDPOINT_NAME";
    }

    /**
     * Table and column names for endpoint modules; each row's MODULE_ID sits alongside an
     * ENDPOINT_ID column of the same name as in SSPMFAEndpoint.
     */
    final class SSPMFAEndpointModule {
        public static final String TABLE = "SSPMFAEndpointModule";
        
        public static final String MODULE_ID = "MODULE_ID";
        public static final String MODULE_NAME = "MODULE_NAME";
        public static final String MODULE_DISPLAY_NAME = "MODULE_DISPLAY_NAME";

        public static final String ENDPOINT_ID = "ENDPOINT_ID";
    }

}
