/*
 * Serves the enrollment, non-enrollment and push-device reports, and runs admin disenrollment of
 * users' authenticators. getEnrollmentData dispatches on REPORT_ID and ACTION, and most of its
 * paths reach getUsersData, which merges filter settings kept in the session with paging, sorting
 * and search from the request, then calls the matching query helper. Row selection lives in the
 * session as SELECTED_USERS, REJECTED_USERS and SELECT_ALL. getEnrolledUsersSelectedList turns
 * that selection into a cached candidate list, which disenrollListOfUsers reads back. Enrollment
 * types are single bits in a long mask, and disenrollment runs in 500-user slices on a five-thread
 * pool, one transaction per slice.
 */
package com.calvodex.adssp.server.reports.enrollment;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.tfa.MobileOneAuthHandler;
import com.calvodex.ads.fw.logforward.LogForwarderAPI;
import com.calvodex.ads.fw.mobile.pushnotification.PNEnrollmentHandler;
import com.calvodex.ads.fw.mobile.pushnotification.PushNotificationConstants;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.adssp.server.authentication.ADSSPUserHandler;
import com.calvodex.adssp.server.authorization.ADSSPRoleHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAConfigurationHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.configuration.mfa.endpoint.OfflineMFAHandler;
import com.calvodex.adssp.server.configuration.policy.PolicyHandler;
import com.calvodex.adssp.server.configuration.technician.TechnicianUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.domain.DomainHandler;
import com.calvodex.adssp.server.domain.DomainUtil;
import com.calvodex.adssp.server.helpdesk.TechnicianHandler;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.audit.MFAAudit;
import com.calvodex.adssp.server.mfa.authenticators.MultiFactAuthenticatorInterface;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.reports.ReportUtil;
import com.calvodex.adssp.server.reports.license.LicenseReportHandler;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.OUUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TimeZoneUtil;
import com.calvodex.adssp.server.util.UserAccountControlUtil;
import com.calvodex.adssp.server.util.file.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.transaction.TransactionManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This file contains methods for enrollment report, non enrollment report.
 *
 * It handles the enrollment report, the non enrollment report and the push registered devices report, identified by
 * ENROLL_REPORT_ID, NON_ENROLL_REPORT_ID and PUSH_REG_REPORT_ID
 *
 */
public class EnrollmentReportHandler implements PushNotificationConstants {

    private static Logger logger = Logger.getLogger(EnrollmentReportHandler.class.getName());

    /**
     * Report ids are compared as strings against REPORT_ID. PUSH_REG_REPORT_ID selects the
     * push-device query path in getUsersData and getUsers. Together with ACTION
     * deleteEnrolledDevice, it routes getEnrollmentData to deleteEnrolledDevice instead.
     */
    public static final String PUSH_REG_REPORT_ID = "115";
    public static final String NON_ENROLL_REPORT_ID = "105";
    public static final String OFFLINE_MFA_ENROLL_REPORT_ID = "116";
    public static final String FIDO_ENROLL_REPORT_ID = "117";
    public static final String SECURITY_QA_REPORT_ID = "109";
    public static final String RESTRICTED_USERS_REPORT_ID = "306";
    public static final String LOGON_AGENT_INSTALLATION_REPORT_ID = "401";
    public static final String LICENSE_REPORT = "107";

    /**
     * The PUSH_REG_DEVICE_* arrays are parallel by index: entry i of the id, column, display,
     * type, visible and sortable arrays together describe one column in getServerColumnList. All
     * of them must therefore keep seven entries in the same order.
     */
    public static final int[] PUSH_REG_DEVICE_COLUMNS_ID = {1001, 1002, 1003, 1004, 1005, 1006, 1007};
    /**
     * getPushRegisteredDevicesList reads each of these names from the result set by column name,
     * so every entry must match a column that getDSForPushRegisteredDevices selects.
     */
    public static final String[] PUSH_REG_DEVICE_COLUMNS = {"SAM_ACCOUNT_NAME", "DOMAINNAME", "MAPP_PLATFORM", "DEVICE_MODEL", "DEVICE_OS_VERSION", "MAPP_STATUS", "DEVICE_INSTALLATION_ID"};
    /**
     * Entries are resource-bundle keys used as column headers, except the last, which is the raw
     * column name of a hidden column.
     */
    public static final String[] PUSH_REG_DEVICE_COLUMNS_DISPLAY = {"adssp.reports.common.text.audit_login_name", "adssp.common.text.domain_name", "adssp.reports.audit_report.push_device_platform", "adssp.reports.audit_report.push_device_productName", "adssp.reports.audit_report.push_device_osVersion", "adssp.reports.enroll_report.push_device_status", "DEVICE_INSTALLATION_ID"};

    /**
     * Only the login-name column offers search. getSearchCriteria turns a search on it into a
     * wildcard criterion on the domain's user table.
     */
    public static final String[] PUSH_REG_DEVICE_SEARCH_COLUMNS = {PUSH_REG_DEVICE_COLUMNS[0]};
    /**
     * Indexes 4 and 5 pick DEVICE_OS_VERSION and MAPP_STATUS, which getServerColumnList flags as
     * filter columns.
     */
    public static final String[] PUSH_REG_DEVICE_FILTER_COLUMNS = {PUSH_REG_DEVICE_COLUMNS[4], PUSH_REG_DEVICE_COLUMNS[5]};

    public static final int[] PUSH_REG_DEVICE_FILTER_COLUMNS_TYPES = {1, 1, 1, 1, 1, 1, 1};
    /**
     * DEVICE_INSTALLATION_ID is fetched for every row but is neither shown nor sortable. It is the
     * value deleteEnrolledDevice expects in the request to remove a device.
     */
    public static final boolean[] PUSH_REG_DEVICE_VISIBLE_COLUMNS = {true, true, true, true, true, true, false};
    public static final boolean[] PUSH_REG_DEVICE_SORT_COLUMNS = {true, true, true, true, true, true, false};

    /**
     * Parsed into a JSONArray and returned as PUSH_REG_DEVICE_TYPE_FILTER.
     * getSQForPushRegisteredDevices compares the SERVER_VALUE strings case-insensitively:
     * "Android" and "IOS" narrow the rows by MAPP_ID, and "all" adds no criterion.
     */
    public static final String PUSH_REG_DEVICE_TYPE
            = "[{CLIENT_VALUE:\"adssp.common.text.all\",SERVER_VALUE:\"all\"},"
            + "{CLIENT_VALUE:\"adssp.reports.audit_report.notification.android\",SERVER_VALUE:\"Android\"},"
            + "{CLIENT_VALUE:\"adssp.reports.audit_report.notification.ios\",SERVER_VALUE:\"IOS\"}]";

    // Enrollment report related variables
    public static final String ENROLL_REPORT_ID = "104";

    /**
     * Each enrollment constant is one distinct bit of the ENROLLMENT_TYPE mask that the disenroll
     * code updates in SSPUserPropertyMap; bit 0x01 is not used. A mask of 0x12, for example, holds
     * SQA_ENROLLED and GA_ENROLLED.
     */
    public static final long SQA_ENROLLED = 0x02;
    public static final long VC_SEC_EMAIL_ENROLLED = 0x04;
    public static final long VC_SEC_MOBILE_ENROLLED = 0x08;
    public static final long GA_ENROLLED = 0x10;
    public static final long DUO_ENROLLED = 0x20;
    public static final long RSA_ENROLLED = 0x40;
    public static final long RADIUS_ENROLLED = 0x80;
    public static final long PN_ENROLLED = 0x100;
    public static final long FP_ENROLLED = 0x200;
    public static final long QR_ENROLLED = 0x400;
    public static final long TOTP_ENROLLED = 0x800;
    public static final long SAML_IDP_ENROLLED = 0x1000;
    public static final long AD_QUES_ENROLLED = 0x2000;
    public static final long MS_AUTH_ENROLLED = 0x4000;
    public static final long YK_AUTH_ENROLLED = 0x8000;
    public static final long ZOHO_ONE_AUTH_ENROLLED = 0x10000;
    public static final long SCA_ENROLLED = 0x20000;
    public static final long CUSTOM_TOTP_AUTH_ENROLLED = 0x40000;
    public static final long AZURE_NPS_MFA_ENROLLED = 0x80000;
    public static final long FIDO_AUTH_ENROLLED = 0x100000;

    /**
     * Every term is a distinct single bit, so the sum equals their bitwise OR: bits 0x02 through
     * 0x100000, that is 0x1FFFFE (2097150). The value serves as the "all" choice in filters. It is
     * also the marker that makes disEnrollListOfUsers reset ENROLLMENT_TYPE to 0 rather than clear
     * single bits, so a new enrollment bit must be added here as well.
     */
    public static final long ALL_ENROLLMENT_TYPES = SQA_ENROLLED + VC_SEC_EMAIL_ENROLLED + VC_SEC_MOBILE_ENROLLED + GA_ENROLLED + DUO_ENROLLED + RSA_ENROLLED + RADIUS_ENROLLED + PN_ENROLLED + FP_ENROLLED + QR_ENROLLED + TOTP_ENROLLED + SAML_IDP_ENROLLED + AD_QUES_ENROLLED + MS_AUTH_ENROLLED + YK_AUTH_ENROLLED + ZOHO_ONE_AUTH_ENROLLED + SCA_ENROLLED + CUSTOM_TOTP_AUTH_ENROLLED + AZURE_NPS_MFA_ENROLLED + FIDO_AUTH_ENROLLED;

    /**
     * Index 0 is the "all" entry, and the loop in disEnrollListOfUsers starts at 1. This array is
     * parallel to ENROLLMENT_TYPE_NAMES and ENROLLMENT_AUTHENTICATORS_ID (21 entries each), so
     * entry i in each describes the same authenticator. Adding one means inserting at the same
     * index in all three.
     */
    public static final long[] ENROLLMENT_TYPE_IDS
            = {
                ALL_ENROLLMENT_TYPES,
                SQA_ENROLLED,
                VC_SEC_EMAIL_ENROLLED,
                VC_SEC_MOBILE_ENROLLED,
                GA_ENROLLED,
                MS_AUTH_ENROLLED,
                AZURE_NPS_MFA_ENROLLED,
                ZOHO_ONE_AUTH_ENROLLED,
                YK_AUTH_ENROLLED,
                DUO_ENROLLED,
                RSA_ENROLLED,
                RADIUS_ENROLLED,
                PN_ENROLLED,
                FP_ENROLLED,
                QR_ENROLLED,
                TOTP_ENROLLED,
                SAML_IDP_ENROLLED,
                AD_QUES_ENROLLED,
                SCA_ENROLLED,
                CUSTOM_TOTP_AUTH_ENROLLED,
                FIDO_AUTH_ENROLLED
            };

            /**
             * Resource keys for the filter labels, one for each entry of ENROLLMENT_TYPE_IDS at
             * the same index.
             */
            public static final String[] ENROLLMENT_TYPE_NAMES =
            {
                "adssp.reports.enrolled_rep_all_authenticators",    // All
                "adssp.reports.enrolled_rep.sqa",   // SQA
                "adssp.reports.enrolled_rep.mail_verification_code",    // Verification Email
                "adssp.reports.enrolled_rep.mob_verification_code", // Verification Mobile
                "adssp.domain_user.enrollment.auth.heading",    // Google Authenticator
                "adssp.reports.common.text_ms_auth",    // Microsoft Authenticator
                "adssp.domain.enrollment.azure_nps_mfa.heading",    // Azure MFA NPS Extension Authenticator
                "adssp.reports.common.text_zoho_one_auth",    // Zoho One Authenticator
                "adssp.reports.common.text_yk_auth",    // Yubikey Authenticator
                "adssp.admin.policies.identity_verify.authenticator_duo",   // Duo
                "adssp.login.tfa.rsa_heading",  // RSA
                "adssp.login.tfa.radius_heading",   // Radius
                "adssp.enrollment.push_notification_auth.heading",  // Push notification
                "adssp.enrollment.finger_print_auth.heading",   // Finger Print
                "adssp.enrollment.qr_code_auth.heading",    // QR Code
                "adssp.enrollment.totp_auth.heading",   // TOTP Authenticator
                "adssp.enrollment.saml_idp_auth.heading",   //SAML IDP Authenticator
                "adssp.enrollment.AD_questions",    // AD Security Questions
                "adssp.reports.common.text_sca_auth",    // SCA Authenticator
                "adssp.reports.common.text_custom_totp_auth",   //Custom TOTP Authenticator
                "adssp.enrollment.fido_auth.heading" //FIDO Authenticator
            };

    /**
     * Authenticator ids that disEnrollListOfUsers looks up in
     * MFAConfigurationHandler.getAuthenticatorDetails. Each lookup finds the class that disenrolls
     * the bit at the same index of ENROLLMENT_TYPE_IDS. The 0 at index 0 is never looked up,
     * because that loop skips index 0.
     */
    public static final long[] ENROLLMENT_AUTHENTICATORS_ID
            = {
                0, // ALL
                MFAConfigurationHandler.SQA_VERIFICATION_ID, // SQA
                MFAConfigurationHandler.MAIL_VERIFICATION_ID, // Verification Email
                MFAConfigurationHandler.SMS_VERIFICATION_ID, // Verification Mobile
                MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID,  // Google Authenticator
                MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, // Microsoft Authenticator
                MFAConfigurationHandler.AZURE_NPS_MFA_VERIFICATION_ID, // Azure MFA NPS Extension Authenticator
                MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, // Zoho One Authenticator
                MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID, // Yubikey Authenticator
                MFAConfigurationHandler.DUO_VERIFICATION_ID, // Duo
                MFAConfigurationHandler.RSA_VERIFICATION_ID, // RSA
                MFAConfigurationHandler.RADIUS_VERIFICATION_ID, // Radius
                MFAConfigurationHandler.PN_VERIFICATION_ID, // Push notification
                MFAConfigurationHandler.FINGER_PRINT_VERIFICATION_ID, // Finger Print
                MFAConfigurationHandler.QR_CODE_VERIFICATION_ID, // QR Code
                MFAConfigurationHandler.TOTP_VERIFICATION_ID, // TOTP Authenticator
                MFAConfigurationHandler.SAML_IDP_VERIFICATION_ID, //SAML IDP Authenticator
                MFAConfigurationHandler.AD_SQA_VERIFICATION_ID, //AD Security Questions
                MFAConfigurationHandler.SMART_CARD_VERIFICATION_ID, // SCA Authenticator
                MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, //Custom TOTP Authenticator
                MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID //FIDO Authenticator
            };

    /**
     * Default type selection for a local-user domain when the request names no types. It is also
     * the ALL_ENROLLMENT_TYPES_ARRAY returned for such a domain, and it is parallel to
     * LOCAL_USER_ENROLLMENT_TYPE_NAMES, ten entries each.
     */
    public static final long[] LOCAL_USER_ENROLLMENT_TYPE_IDS
            = {
                ALL_ENROLLMENT_TYPES,
                SQA_ENROLLED,
                VC_SEC_EMAIL_ENROLLED,
                VC_SEC_MOBILE_ENROLLED,
                GA_ENROLLED,
                MS_AUTH_ENROLLED,
                ZOHO_ONE_AUTH_ENROLLED,
                DUO_ENROLLED,
                CUSTOM_TOTP_AUTH_ENROLLED,
                RSA_ENROLLED
            };

            public static final String[] LOCAL_USER_ENROLLMENT_TYPE_NAMES =
            {
                "adssp.reports.enrolled_rep_all_authenticators",    // All
                "adssp.reports.enrolled_rep.sqa",   // SQA
                "adssp.reports.enrolled_rep.mail_verification_code",    // Verification Email
                "adssp.reports.enrolled_rep.mob_verification_code", // Verification Mobile
                "adssp.domain_user.enrollment.auth.heading",    // Google Authenticator
                "adssp.reports.common.text_ms_auth",    // Microsoft Authenticator
                "adssp.reports.common.text_zoho_one_auth",    // Zoho One Authenticator
                "adssp.admin.policies.identity_verify.authenticator_duo",   // Duo
                "adssp.reports.common.text_custom_totp_auth",   //Custom TOTP Authenticator
                "adssp.login.tfa.rsa_heading"  // RSA
            };

            /**
             * Type set for an isADSSPDomain domain. It supplies the default selection and the
             * returned ALL_ENROLLMENT_TYPES_ARRAY, and it lists the bits disEnrollListOfUsers
             * walks for that domain, paired by index with SSP_ENROLLMENT_AUTHENTICATORS_ID (twelve
             * entries each).
             */
            public static final long[] SSP_ENROLLMENT_TYPE_IDS
            = {
                ALL_ENROLLMENT_TYPES,
                SQA_ENROLLED,
                VC_SEC_EMAIL_ENROLLED,
                VC_SEC_MOBILE_ENROLLED,
                GA_ENROLLED,
                MS_AUTH_ENROLLED,
                ZOHO_ONE_AUTH_ENROLLED,
                YK_AUTH_ENROLLED,
                DUO_ENROLLED,
                RSA_ENROLLED,
                CUSTOM_TOTP_AUTH_ENROLLED,
                FIDO_AUTH_ENROLLED
            };

            public static final String[] SSP_ENROLLMENT_TYPE_NAMES =
            {
                "adssp.reports.enrolled_rep_all_authenticators",    // All
                "adssp.reports.enrolled_rep.sqa",   // SQA
                "adssp.reports.enrolled_rep.mail_verification_code",    // Verification Email
                "adssp.reports.enrolled_rep.mob_verification_code", // Verification Mobile
                "adssp.domain_user.enrollment.auth.heading",    // Google Authenticator
                "adssp.reports.common.text_ms_auth",    // Microsoft Authenticator
                "adssp.reports.common.text_zoho_one_auth",    // Zoho One Authenticator
                "adssp.reports.common.text_yk_auth",    // Yubikey Authenticator
                "adssp.admin.policies.identity_verify.authenticator_duo",   // Duo
                "adssp.login.tfa.rsa_heading",   // RSA
                "adssp.reports.common.text_custom_totp_auth",  //Custom TOTP Authenticator
                "adssp.enrollment.fido_auth.heading" //FIDO Authenticator
            };

            /**
             * Must stay aligned with SSP_ENROLLMENT_TYPE_IDS, since disEnrollListOfUsers loads the
             * authenticator found at the index of each matching bit.
             */
            public static final long[] SSP_ENROLLMENT_AUTHENTICATORS_ID
            = {
                0, // ALL
                MFAConfigurationHandler.SQA_VERIFICATION_ID, // SQA
                MFAConfigurationHandler.MAIL_VERIFICATION_ID, // Verification Email
                MFAConfigurationHandler.SMS_VERIFICATION_ID, // Verification Mobile
                MFAConfigurationHandler.AUTHENTICATOR_VERIFICATION_ID,  // Google Authenticator
                MFAConfigurationHandler.MS_AUTH_VERIFICATION_ID, // Microsoft Authenticator
                MFAConfigurationHandler.ZOHO_ONE_AUTH_VERIFICATION_ID, // Zoho One Authenticator
                MFAConfigurationHandler.YUBIKEY_AUTH_VERIFICATION_ID, // Yubikey Authenticator
                MFAConfigurationHandler.DUO_VERIFICATION_ID, // Duo
                MFAConfigurationHandler.RSA_VERIFICATION_ID, // RSA
                MFAConfigurationHandler.CUSTOM_TOTP_AUTH_VERIFICATION_ID, // Custom TOTP Authenticator
                MFAConfigurationHandler.FIDO_AUTH_VERIFICATION_ID //FIDO Authenticator
            };

    /**
     * Declared as boxed Long rather than long so that Arrays.asList yields a List<Long>, whose
     * contains() works on the parsed Long in disenrollListOfUsers. Any of these bits in a
     * disenroll request rejects the whole request as invalid. The same list also builds
     * DISENROLLMENT_TYPE_OPTIONS.
     */
    public static final Long[] AUTO_ENROLLMENT_TYPE_AUTHS
            = {RSA_ENROLLED, //RSA
                RADIUS_ENROLLED, //Radius
                SAML_IDP_ENROLLED, //SAML IDP
                AD_QUES_ENROLLED, //AD Questions
                SCA_ENROLLED, //Smart Card Authentication
                AZURE_NPS_MFA_ENROLLED //Azure MFA NPS Extension Authenticator
            };

            public static final String[] DISENROLL_ATTRIBUTES = {"SAM_ACCOUNT_NAME", "MOBILE_NUMBER", "E_MAIL", "SECONDARY_EMAIL", "SECONDARY_MOBILE"};

    public static JSONObject disenrollSampleData = null;

    public static final String[] USERS_TABLE_COLUMNS = { //Columns to select from the users table

                                                            "SAM_ACCOUNT_NAME", //No I18N

        "DISPLAY_NAME", //No I18N
                "E_MAIL", //No I18N
                "MOBILE_NUMBER", //No I18N
        "OU_NAME", //No I18N

                "ENROLLED_TIME", //No I18N
                "MODIFIED_TIME", //No I18N
                "TOTP_AUTH_NAME", //No I18N
                "REGISTRATION_STATUS", //No I18N
                "DN_STRING", //No I18N
                "CREATION_TIME", //No I18N
                "MODIFIED_TIME", //No I18N
                "MAILBOX_STORE", //No I18N
                "MAILBOX_SERVER", //No I18N
                "MAIL_NICK_NAME", //No I18N
                "NAME", //No I18N
                "PSO_RESULTANT", //No I18N
                "PRIMARY_GROUP_ID", //No I18N
                "USER_ACCOUNT_CONTROL", //No I18N
                "ACCOUNT_EXPIRY_DATE", //No I18N
                "LAST_LOGON_TIMESTAMP", //No I18N
                "SID_STRING", //No I18N
                "OBJECT_GUID" //No I18N
    };

    public static final String[] ENROLL_FILTER_COLUMNS = {"TOTP_AUTH_NAME"};	//No I18N

    public static final String[] TIME_FORMAT_LDAP_VALUES = {"logonHours", "whenCreated", "whenChanged", "lastLogonTimestamp", "pwdLastSet", "lastLogon", "lockoutTime", "lastLogoff", "badPasswordTime", "accountExpires"};	//No I18N

    public static final String[] ADSSP_DISENROLL_ATTRIBUTES = {"NAME", "SECONDARY_EMAIL", "SECONDARY_MOBILE"};	//No I18N

    /**
     * The SSP_ENROLL_* arrays are parallel by index and describe the enrollment report columns for
     * a non-AD domain in getServerColumnList. The id, display, visible and sortable arrays need
     * nine entries that match SSP_ENROLL_COLUMNS.
     */
    public static final String[] SSP_ENROLL_COLUMNS = {"NAME", "ENROLLED_TIME", "MODIFIED_TIME", "TOTP_AUTH_NAME", "REGISTRATION_STATUS", "SECONDARY_EMAIL", "SECONDARY_MOBILE", "ENROLLMENT_TYPE", "MFA_BACKUP_CODE"};	//No I18N
    public static final String[] SSP_ENROLL_COLUMNS_DISPLAY = {"adssp.configuration.tech_name", "adssp.reports.enroll_rep.enroll.head_enrolled_time", "adssp.reports.enroll_rep.enroll.head_modified_time", "adssp.reports.enroll_rep.enroll.totp_auth_name", "adssp.reports.enroll_rep.enroll.registration_status", "adssp.reports.enroll_rep.secondary_mail", "adssp.reports.enroll_rep.secondary_mobile", "addsp.reports.common.text.users_enrolled_authenticators", "adssp.mfa.admin.backupcode.backup_code.generate_btn"};	//No I18N
    public static final int[] SSP_ENROLL_COLUMNS_ID = {1401, 1402, 1403, 1404, 1405, 2052, 2053, 1406, 1407};
    /**
     * Search is offered on NAME and the two secondary contact columns. getSearchCriteria maps
     * SECONDARY_EMAIL and SECONDARY_MOBILE terms onto the SECONDARY_MAIL_TABLE and
     * SECONDARY_MOBILE_TABLE aliases rather than onto the user table.
     */
    public static final String[] SSP_ENROLL_SEARCH_COLUMNS = {SSP_ENROLL_COLUMNS[0], SSP_ENROLL_COLUMNS[5], SSP_ENROLL_COLUMNS[6]};
    public static final String[] SSP_ENROLL_FILTER_COLUMNS = {SSP_ENROLL_COLUMNS[0]};
    public static final int[] SSP_ENROLL_FILTER_COLUMNS_TYPES = {1, 3, 3, 1, 1};
    public static final boolean[] SSP_ENROLL_VISIBLE_COLUMNS = {true, true, true, true, true, true, true, true, true};
    public static final boolean[] SSP_ENROLL_SORT_COLUMNS = {true, true, true, false, true, true, true, false, false};

    /**
     * getSearchCriteria matches these case-insensitively against a USER_ACCOUNT_CONTROL search
     * value. Any other value matches both enabled and disabled users.
     */
    public static final String UAC_ENABLED = "Enabled"; //No I18N
    public static final String UAC_DISABLED = "Disabled"; //No I18N

    /**
     * This method decides which report to be constructed and retrieve the result does Generate report's all the job like adding
     * hidden data, etc.,
     *
     * @param request HttpServletRequest to get the params like reportID, enrolledTime, modifiedTime etc.,
     * @param requestObj containing requested params like report ID
     * @param export boolean value indicates if request is for export
     * @return JSONObject containing result of report to be displayed
     */
    public static JSONObject getEnrollmentData(HttpServletRequest request, JSONObject requestObj, boolean export) {
        HttpSession session = request.getSession();
        JSONObject resultData = new JSONObject();

        try {
            // optString returns an empty string when REPORT_ID is absent, so a missing or unknown
            // id falls through to the plain getUsersData call in the final branch.
            String reportId = requestObj.optString("REPORT_ID");
            String generateAction = requestObj.optString("ACTION", null);

            if (reportId.equals(ENROLL_REPORT_ID)) {

                String isInitialize = requestObj.optString("IS_INITIALIZE", "false");

                Long loginId = ADSSPUserHandler.getUserLoginId(request);
                String defaultDomainName = DomainHandler.getDefaultDomain(loginId);
                Hashtable userHash = ADSSPUserHandler.getUser(loginId);
                String technicianName = (String) userHash.get("NAME");
                // disenrollListOfUsers later reads LOGIN_ID back from requestObj and passes it to
                // processDisEnrollment, so this put has to happen before the disEnroll branch
                // below.
                requestObj.put("LOGIN_ID", loginId);
                // Local-user detection reads the raw DOMAIN_NAME request parameter, while the
                // isADSSPDomain check reads requestObj. Both feed the default type list and the
                // MFA checks below.
                Boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(request.getParameter("DOMAIN_NAME"));
                boolean isADSSPDomain = CommonUtil.isADSSPDomain(requestObj.optString("DOMAIN_NAME"));
                boolean isADSSPUser = ADSSPRoleHandler.isADSSPUser(loginId);

                if (isADSSPUser) {
                    requestObj.put("addSSPDomain", true);
                }

                if (ADSSPRoleHandler.isLocalUserPermissionEnabled((ArrayList) session.getAttribute("ROLES"))) {
                    requestObj.put("addLocalUserDomain", true); //No I18N
                }

                long[] selectedEnrollmentTypeArr;
                // An explicit comma-separated list of type bits wins: "2,16" gives {2, 16}.
                // Otherwise the full type list for the domain kind is used, checking isADSSPDomain
                // first, then local-user, then the general list. A non-numeric entry throws
                // NumberFormatException, which the outer catch prints, and the result returned is
                // empty.
                if (requestObj.has("SELECTED_ENROLLMENT_TYPES_ARRAY") && !requestObj.optString("SELECTED_ENROLLMENT_TYPES_ARRAY", "").equals("")) {
                    String[] selectedEnrollmentTypeStrArr = requestObj.optString("SELECTED_ENROLLMENT_TYPES_ARRAY").split(",");
                    selectedEnrollmentTypeArr = new long[selectedEnrollmentTypeStrArr.length];
                    int i = 0;
                    for (String enrollmentType : selectedEnrollmentTypeStrArr) {
                        selectedEnrollmentTypeArr[i] = Long.parseLong(enrollmentType);
                        i++;
                    }
                } else {
                    if (isADSSPDomain) {
                        selectedEnrollmentTypeArr = SSP_ENROLLMENT_TYPE_IDS;
                    } else if (isLocalUserDomain) {
                        selectedEnrollmentTypeArr = LOCAL_USER_ENROLLMENT_TYPE_IDS;
                    } else {
                        selectedEnrollmentTypeArr = ENROLLMENT_TYPE_IDS;
                    }
                }

                // With no status selection, both partially and fully enrolled users are included.
                String[] selectedEnrollmentStatusArr;
                if (requestObj.has("SELECTED_ENROLLMENT_STATUS_ARRAY") && !requestObj.optString("SELECTED_ENROLLMENT_STATUS_ARRAY", "").equals("")) {
                    selectedEnrollmentStatusArr = requestObj.optString("SELECTED_ENROLLMENT_STATUS_ARRAY").split(",");
                } else {
                    selectedEnrollmentStatusArr = new String[]{"SELECT_PARTIALLY_ENROLLED_USERS", "SELECT_FULLY_ENROLLED_USERS"};
                }

                // EnrolledUsersReportUtil reduces the chosen type ids to one long, stored as
                // SELECTED_ENROLLMENT_TYPES. The status array is handed to
                // setSelectedEnrollmentTypes along with requestObj.
                long selectedEnrollmaentTypes = EnrolledUsersReportUtil.getSelectedEnrollmentTypes(selectedEnrollmentTypeArr);
                EnrolledUsersReportUtil.setSelectedEnrollmentTypes(selectedEnrollmentStatusArr, requestObj);
                requestObj.put("SELECTED_ENROLLMENT_TYPES", selectedEnrollmaentTypes);
                // MFA counts as enabled for technicians or for local users when the
                // identity-details lookup for their policy returns a non-empty result. Only in
                // those cases, or on an ordinary directory domain, is the backup-code option
                // considered.
                boolean isAdminMFAEnabled = MFAConfigurationHandler.getIdentityDetails(PolicyHandler.getTechnicianPolicyID(), new JSONObject(), true, "LOGIN", "PRODUCT", true).length() != 0;
                boolean isLocalUserMFAEnabled = MFAConfigurationHandler.getIdentityDetails(PolicyHandler.getLocalUserPolicyID(), new JSONObject(), true, "LOGON", "MACHINE", true).length() != 0;
                if ((isADSSPDomain && isAdminMFAEnabled) || (isLocalUserDomain && isLocalUserMFAEnabled) || (!isADSSPDomain && !isLocalUserDomain)) {
                    // The backup-code setting is read for the requested domain, or for the
                    // caller's default domain when DOMAIN_NAME is missing or empty.
                    // IS_BACKUP_CODE_ENABLED then reflects whether the caller holds the
                    // generate-backup-code action.
                    if (MFAAdvancedConfigHandler.isBackupVerificationCodeEnabled((request.getParameter("DOMAIN_NAME") != null && !request.getParameter("DOMAIN_NAME").equals("")) ? request.getParameter("DOMAIN_NAME") : defaultDomainName)) {
                        requestObj.put("IS_BACKUP_CODE_ENABLED", ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.GENERATE_BACKUP_CODE_ACTION));
                    }
                }
                // With a search active, getUsersData first runs with export set to true and a
                // throwaway result object, collecting the matching rows into SEARCH_VIEW_OBJECTS.
                // selectOrDeSelectAllUsers and getCurrentViewSelectedObjCount then work on that
                // hit list.
                if (!requestObj.optString("SEARCH_CRITERIA", "").equalsIgnoreCase("")) {
                    ArrayList searchList = getUsersData(request, requestObj, new JSONObject(), true);
                    requestObj.put("SEARCH_VIEW_OBJECTS", searchList); //No I18N
                }
                // IS_INITIALIZE starts a fresh selection: empty selected and rejected lists, with
                // select-all off. Later actions cast these session attributes directly, so an
                // initialize request must have run in the session before them.
                if (isInitialize.equalsIgnoreCase("true")) {

                    session.setAttribute("SELECTED_USERS", new ArrayList());
                    session.setAttribute("REJECTED_USERS", new ArrayList());
                    session.setAttribute("SELECT_ALL", false);
                } else if (generateAction != null && (generateAction.equals("selectAllEnrolledUsers") || generateAction.equals("deselectAllEnrolledUsers"))) {
                    // After a select-all or deselect-all, the technician's own name is removed
                    // from SELECTED_USERS when the report is on their domain. On an isADSSPDomain
                    // domain the default admin is removed too, so neither can stay picked.
                    selectOrDeSelectAllUsers(request, requestObj, generateAction);
                    if (((String) userHash.get("DOMAIN_NAME")).equalsIgnoreCase(requestObj.optString("DOMAIN_NAME"))) {
                        ((ArrayList) session.getAttribute("SELECTED_USERS")).remove(technicianName);
                    }
                    if (isADSSPDomain) {
                        ArrayList users = ((ArrayList) session.getAttribute("SELECTED_USERS"));
                        if (users.contains(TechnicianUtil.getDefaultAdminName())) {
                            ((ArrayList) session.getAttribute("SELECTED_USERS")).remove(TechnicianUtil.getDefaultAdminName());
                        }
                    }
                } else if (generateAction != null && generateAction.equalsIgnoreCase("getEnrolledUsersSelectedList")) {
                    // Resolves the selection into concrete user names for the disenroll dialog and
                    // returns early, skipping the report query.
                    resultData = getEnrolledUsersSelectedList(request, requestObj);
                    resultData.put("SELECTED_USERS_COUNT", ReportUtil.getSelectedObjCount(request, resultData));
                    resultData.put("CURRENT_VIEW_SELECTED_USERS_COUNT", getCurrentViewSelectedObjCount(request, resultData, requestObj));
                    return resultData;
                } else if (generateAction != null && (generateAction.equalsIgnoreCase("disEnroll") || generateAction.equalsIgnoreCase("removeLicenseForEnrolledUsers"))) { // No I18N
                    // Removing licenses requires the delete-user action. Without it, the
                    // access-denied key is returned before anything is changed.
                    if (generateAction.equalsIgnoreCase("removeLicenseForEnrolledUsers") && !ADSSPRoleHandler.isActionIdPresentForUser(request, TechnicianHandler.DELETE_USER_ACTION)) {
                        return resultData.put("eSTATUS", "adssp.common.error.access_denied");
                    }
                    // Select-all is switched off after a disenroll run, so the next view starts
                    // from an explicit selection.
                    resultData = disenrollListOfUsers(request, requestObj);
                    session.setAttribute("SELECT_ALL", false);
                    return resultData;
                } else if (generateAction != null && generateAction.equalsIgnoreCase("getEnrolledUsersFromCsv")) {
                    resultData = getEnrolledUsersFromList(request, requestObj);
                    return resultData;
                } else if (generateAction != null && generateAction.equalsIgnoreCase("getDisEnrolledUsers")) {
                    resultData = getSelectedDisenrollUsersList(request, requestObj);
                    return resultData;
                } else if (generateAction == null || !generateAction.equalsIgnoreCase("disEnroll")) {
                    // For ordinary paging, sorting or searching, the request is handed to
                    // ReportUtil.checkAndSetSelectedObjectGUIDs before the query runs.
                    ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
                }

                getUsersData(request, requestObj, resultData, export);

                // getUsersData sets IS_TECHNICIAN_IN_RESULT. Under select-all, the technician is
                // added to REJECTED_USERS so the blanket selection skips them. "admin" is added in
                // the same way when the caller is not the default admin.
                if ("selectAllEnrolledUsers".equalsIgnoreCase(generateAction) && resultData.optBoolean("IS_TECHNICIAN_IN_RESULT", false)) {
                    ((ArrayList) session.getAttribute("REJECTED_USERS")).add(technicianName);
                }

                if ("selectAllEnrolledUsers".equalsIgnoreCase(generateAction) && resultData.optBoolean("IS_DEFAULT_ADMIN_IN_RESULT", false) && !ADSSPRoleHandler.isDefaultAdmin(loginId)) { // No I18N
                    ((ArrayList) session.getAttribute("REJECTED_USERS")).add("admin"); //No I18N
                }

                // The session's TOTAL_COUNT is refreshed only by an unfiltered view, so it keeps
                // the full count while a search is active.
                if (requestObj.optString("SEARCH_CRITERIA").equals("")) {
                    request.getSession().setAttribute("TOTAL_COUNT", resultData.getInt("TOTALCOUNT"));
                }

                ReportUtil.updateSelectedList(request, resultData);
                resultData.put("ENROLLMENT_TYPE_OPTIONS", EnrolledUsersReportUtil.getEnrollmentFilterOptions(requestObj.optString("DOMAIN_NAME")));
                resultData.put("DISENROLLMENT_TYPE_OPTIONS", EnrolledUsersReportUtil.getEnrollmentFilterOptions(requestObj.optString("DOMAIN_NAME"), AUTO_ENROLLMENT_TYPE_AUTHS));
                resultData.put("SELECTED_ENROLLMENT_TYPES_ARRAY", selectedEnrollmentTypeArr); // No i18n
                // IS_ADSSP_DOMAIN reflects the domain that getUsersData actually resolved, which
                // can differ from requestObj's DOMAIN_NAME after fillDomainDetails.
                resultData.put("ALL_ENROLLMENT_TYPES_ARRAY", resultData.optBoolean("IS_ADSSP_DOMAIN") ? SSP_ENROLLMENT_TYPE_IDS : (isLocalUserDomain ? LOCAL_USER_ENROLLMENT_TYPE_IDS : ENROLLMENT_TYPE_IDS));
                resultData.put("SELECTED_ENROLLMENT_STATUS_ARRAY", selectedEnrollmentStatusArr); // No i18n
                resultData.put("ALL_ENROLLMENT_TYPES", ALL_ENROLLMENT_TYPES); // No i18n
                // SELECTED_USERS_COUNT must be put before getCurrentViewSelectedObjCount runs,
                // because without a search that method returns this value.
                resultData.put("SELECTED_USERS_COUNT", ReportUtil.getSelectedObjCount(request, resultData));
                resultData.put("CURRENT_VIEW_SELECTED_USERS_COUNT", getCurrentViewSelectedObjCount(request, resultData, requestObj));

                int totalCount = resultData.getInt("TOTALCOUNT");
                boolean isTechnicianInResult = resultData.optBoolean("IS_TECHNICIAN_IN_RESULT", false);
                boolean isDefaultAdminInResult = resultData.optBoolean("IS_DEFAULT_ADMIN_IN_RESULT", false);
                // Select-all is offered when at least one row is not the technician. With 5 rows
                // including the technician, selectField is true and SELECT_ALL_COUNT is 4. With a
                // single row that is the technician, selectField is false.
                boolean selectField = totalCount > 0 && (!(totalCount == 1 && isTechnicianInResult));
                // On an isADSSPDomain domain, a caller who is not the default admin cannot select
                // the admin row, so it is dropped from the count. Example: with 2 rows, technician
                // and admin both present, selectField becomes false, totalCount 1 and
                // SELECT_ALL_COUNT 0. With 3 rows, admin present and technician absent,
                // selectField stays true with a count of 2.
                if (isADSSPDomain && totalCount >= 1 && isDefaultAdminInResult && !ADSSPRoleHandler.isDefaultAdmin(loginId)) {
                    selectField = totalCount != 1 && !((totalCount == 2) && isTechnicianInResult && isDefaultAdminInResult); //shouldn't select select all option when only admin user is there
                    totalCount--;
                }
                // The technician row is left out of the count, since select-all puts the
                // technician in REJECTED_USERS.
                resultData.put("SELECT_ALL_COUNT", isTechnicianInResult ? totalCount - 1 : totalCount); // -1 - Not to include Technician himself
                resultData.put("SELECT_ALL_FIELD", selectField);
                resultData.put("SELECT_FIELD", selectField);
                resultData.put("LOGGED_ON_USER_NAME", technicianName); //No I18N

            } else if (reportId.equals(PUSH_REG_REPORT_ID) && generateAction != null && generateAction.equalsIgnoreCase("deleteEnrolledDevice")) { // No I18N
                resultData = deleteEnrolledDevice(requestObj);
                return resultData;
            } else {
                getUsersData(request, requestObj, resultData, export);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultData;
    }

    /**
     * Pages through the disenroll candidates that getEnrolledUsersSelectedList cached in the
     * session, first applying the checkbox changes sent with this request. Both session attributes
     * must exist, so this call has to follow a getEnrolledUsersSelectedList call in the same
     * session.
     */
    public static JSONObject getSelectedDisenrollUsersList(HttpServletRequest request, JSONObject requestObj) {
        JSONObject result = new JSONObject();
        // FROM_INDEX is 1-based: FROM_INDEX 26 with RANGE 25 gives START_INDEX 25 and END_INDEX 50
        // for getDisEnrolledUsers.
        int startIndex = requestObj.optInt("FROM_INDEX", 0) - 1;
        int numOfObjects = requestObj.optInt("RANGE", 25);
        int endIndex = startIndex + numOfObjects;

        ArrayList usersToBeDisEnrolledList = (ArrayList) request.getSession().getAttribute("DISENROLL_USERS_SAM_NAMES");
        JSONObject usersToBeDisEnrolledListProp = (JSONObject) request.getSession().getAttribute("DISENROLL_USERS_OBJECT");

        // USERS and USERS_DISENROLL_SELECTED_STATUS_ARR are parsed as JSON arrays. They are
        // passed, with the session object itself, to setSelectedUsers, and nothing is stored back
        // afterwards.
        if (requestObj.has("USERS") && !requestObj.optString("USERS").isEmpty() && requestObj.has("USERS_DISENROLL_SELECTED_STATUS_ARR") && !requestObj.optString("USERS_DISENROLL_SELECTED_STATUS_ARR").isEmpty()) {
            JSONArray usersList = new JSONArray(requestObj.optString("USERS"));
            JSONArray usersIsSelectedArr = new JSONArray(requestObj.optString("USERS_DISENROLL_SELECTED_STATUS_ARR"));
            EnrolledUsersReportUtil.setSelectedUsers(usersToBeDisEnrolledListProp, usersList, usersIsSelectedArr);
        }

        // A search narrows the names by case-insensitive substring, so "adm" keeps "Admin1".
        // TOTALCOUNT then counts the filtered list, while the cached session list stays whole.
        if (requestObj.has("SEARCH_STRING")&&!StringUtil.isEmpty(requestObj.optString("SEARCH_STRING"))) {
            ArrayList searchStringList = new ArrayList();
            String searchString = requestObj.optString("SEARCH_STRING");

            for (int i = 0; i < usersToBeDisEnrolledList.size(); i++) {
                String userName = (String) usersToBeDisEnrolledList.get(i);

                if (StringUtils.containsIgnoreCase(userName, searchString)) {
                    searchStringList.add(userName);
                }
            }
            usersToBeDisEnrolledList = searchStringList;
        }

        EnrolledUsersReportUtil.getDisEnrolledUsers(usersToBeDisEnrolledList, usersToBeDisEnrolledListProp, result, new JSONObject().put("START_INDEX", startIndex).put("END_INDEX", endIndex));

        result.put("TOTALCOUNT", usersToBeDisEnrolledList.size());
        return result;
    }

    /**
     * This method forms a JSONObject with the request params like DOMAIN_NAME, REPORT_ID, etc., and executes an sql query to
     * retrieve the users and fills resultData with its result
     *
     * @param request HttpServletRequest to get the params like reportID, enrolledTime, modifiedTime etc.,
     * @param requestObj containing requested params like report ID
     * @param resultData to be filled with result and returned to caller
     * @param export boolean value indicates if request is for export
     * @return ArrayList of Users mapped to resultData for display
     */
    public static ArrayList getUsersData(HttpServletRequest request, JSONObject requestObj, JSONObject resultData, boolean export) {
        HttpSession session = request.getSession();
        ArrayList list = new ArrayList();

        try {
            // Device type, show-notified, enrollment types and status flags come from the
            // ENROLLMENT_REPORT_REQUEST_DATA session object. Paging, sorting and search come from
            // requestObj. If the session object is missing, its first read throws, and an empty
            // list returns with resultData untouched.
            JSONObject requestData = (JSONObject) session.getAttribute("ENROLLMENT_REPORT_REQUEST_DATA");
            Long loginId = ADSSPUserHandler.getUserLoginId(request);
            Hashtable userHash = ADSSPUserHandler.getUser(loginId);
            String technicianName = (String) userHash.get("NAME");
            String technicianDomainName = (String) userHash.get("DOMAIN_NAME");

            // A technician from an isADSSPDomain domain is matched by login name further down, so
            // their name is blanked here.
            if (CommonUtil.isADSSPDomain(technicianDomainName)) {
                technicianName = "";
            }

            JSONObject reportDet = new JSONObject();
            String domainName, reportId;

            reportId = requestObj.optString("REPORT_ID");
            reportDet.put("REPORT_ID", reportId);

            domainName = (requestObj.has("DOMAIN_NAME") ? requestObj.optString("DOMAIN_NAME", null) : null);
            Boolean isLocalUserDomain = CommonUtil.isLocalUserDomain(domainName);
            Boolean isNonADDomain = CommonUtil.isNonADDomain(domainName);
            JSONObject domainDetails = new JSONObject();
            // Domain and OU scope come from fillDomainDetails for an empty domain, an AD domain,
            // or a caller who is neither an ADSSP user nor on a local-user domain. Otherwise the
            // requested domain is used as given, and no OU list is set.
            if (StringUtil.isEmpty(domainName) || CommonUtil.isADDomain(domainName) || (!ADSSPRoleHandler.isADSSPUser(loginId) && !isLocalUserDomain)) {
                ReportUtil.fillDomainDetails(requestObj, domainDetails);
                domainName = (String) domainDetails.get("DOMAIN_NAME");
            }
            reportDet.put("DOMAIN_NAME", domainName);
            // getServerColumnList can add SECONDARY_ATTRIBUTES to reportDet for a non-AD
            // enrollment report, so it runs after DOMAIN_NAME is in place.
            JSONArray columnList = getServerColumnList(reportId, reportDet);
            JSONArray ouArray = domainDetails.optJSONArray("OU_LIST");
            ArrayList ouList = new ArrayList();
            boolean inheritChildOus = ReportHandler.isChildOUsInherited(loginId, Long.valueOf(reportId), domainName);

            reportDet.put("INHERIT_CHILD_OUS", inheritChildOus);

            if (ouArray != null && !ouArray.isEmpty()) {
                // With child OUs inherited, the list is reduced by OUUtil.getParentOUs. Otherwise
                // every selected OU is passed unchanged.
                ouList = (inheritChildOus ? OUUtil.getParentOUs(ouArray) : JSONUtil.getArrayListFromJson(ouArray));
            }
            reportDet.put("OU_LIST", ouList);

            reportDet.put("FILTER", requestData.optString("PUSH_REG_DEVICE_TYPE", "all")); // NO I18N

            // The default sort is NAME for non-AD domains and SAM_ACCOUNT_NAME otherwise. A
            // SORT_COLUMN_ATTRIB_ID other than -1 picks the column by id instead. Either way, the
            // column's ATTRIB_COLUMN_NAME becomes the sort column. A non-numeric id throws
            // NumberFormatException.
            String sortColumn = (isNonADDomain ? "NAME" : "SAM_ACCOUNT_NAME");
            JSONObject sortingProp = null;
            if (requestObj.has("SORT_COLUMN_ATTRIB_ID") && Integer.parseInt((String) requestObj.optString("SORT_COLUMN_ATTRIB_ID", null)) != -1) {
                sortColumn = (String) requestObj.optString("SORT_COLUMN_ATTRIB_ID", null);// No I18N 
                sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_ID", sortColumn); // No I18N            
            } else {
                sortingProp = ReportHandler.getSortingProp(columnList, "ATTRIB_COLUMN_NAME", sortColumn);
            }
            sortColumn = sortingProp.optString("ATTRIB_COLUMN_NAME", null);
            String searchString = requestObj.optString("SEARCH_CRITERIA", "");
            // A non-empty search is rewritten against the column list by
            // ReportHandler.convertSearchString. The text as typed is still echoed back as
            // SEARCH_CRITERIA.
            if (!searchString.equalsIgnoreCase("")) {
                searchString = ReportHandler.convertSearchString(searchString, columnList);
            }

            reportDet.put("SEARCH_STRING", searchString);
            reportDet.put("SORT_COLUMN", sortColumn); // No i18n
            reportDet.put("EXPORT", export); // No i18n
            // FROM_INDEX and RANGE are read as strings. Missing values give start 0 and 25 rows.
            String startIndexStr = (String) requestObj.optString("FROM_INDEX", null);
            int startIndex = (startIndexStr == null ? 0 : Integer.parseInt(startIndexStr));
            reportDet.put("START_INDEX", startIndex);
            String numOfObjectsStr = (String) requestObj.optString("RANGE", null);
            int numOfObjects = (numOfObjectsStr == null ? 25 : Integer.parseInt(numOfObjectsStr));
            reportDet.put("NO_OF_OBJECTS", numOfObjects);
            reportDet.put("ASCENDING", requestObj.optBoolean("IS_ASCENDING", true));
            Boolean showNotified = (requestData.optBoolean("SHOW_NOTIFIED", false) ? Boolean.TRUE : Boolean.FALSE);
            reportDet.put("SHOW_NOTIFIED", showNotified);
            // A missing SELECTED_ENROLLMENT_TYPES means every type, that is ALL_ENROLLMENT_TYPES
            // (0x1FFFFE).
            Long selectedEnrollmentTypes = (requestData.optString("SELECTED_ENROLLMENT_TYPES", null) == null ? ALL_ENROLLMENT_TYPES : new Long(requestData.optLong("SELECTED_ENROLLMENT_TYPES")));
            reportDet.put("SELECTED_ENROLLMENT_TYPES", selectedEnrollmentTypes);

            Boolean showPartiallyEnrolled = requestData.has("SELECT_PARTIALLY_ENROLLED_USERS") ? Boolean.valueOf(requestData.optBoolean("SELECT_PARTIALLY_ENROLLED_USERS")) : false;
            Boolean showFullyEnrolled = requestData.has("SELECT_FULLY_ENROLLED_USERS") ? Boolean.valueOf(requestData.optBoolean("SELECT_FULLY_ENROLLED_USERS")) : false;
            // Both statuses unchecked is treated as both checked, so the status filter never
            // excludes every user.
            if (showPartiallyEnrolled == false && showFullyEnrolled == false) {
                showFullyEnrolled = true;
                showPartiallyEnrolled = true;
            }

            reportDet.put("SELECT_PARTIALLY_ENROLLED_USERS", showPartiallyEnrolled);
            reportDet.put("SELECT_FULLY_ENROLLED_USERS", showFullyEnrolled);
            reportDet.put("LOGIN_USER_NAME", AuthUtil.getUserCredential().getLoginName()); //No I18N
            String filters = requestObj.optString("FILTER_ARRAY");
            reportDet.put("FILTER_ARRAY", filters);
            reportDet.put("REPORT_TYPE", requestObj.optString("REPORT_TYPE", "")); //No I18N
            int records = 0;

			// Counts first, and fetches rows only when the count is non-zero. The count also
			// becomes TOTALCOUNT.
			if (reportId.equals(ENROLL_REPORT_ID)) {
                records = EnrolledUsersReportUtil.getEnrolledUsersCount(reportDet);
                if (records != 0) {
                    // Checks whether the logged-in account itself appears in the filtered result.
                    // On an isADSSPDomain domain the check uses the login name, elsewhere the
                    // technician name.
                    boolean isLoginUserUserInResult = EnrolledUsersReportUtil.getNoOfDomainUserInResult(domainName, new String[]{CommonUtil.isADSSPDomain(domainName) ? AuthUtil.getUserCredential().getLoginName() : technicianName}, reportDet) > 0;
                    // Non-AD domains use the ADSSP user list. IS_DEFAULT_ADMIN_IN_RESULT is copied
                    // from reportDet, where the list helper may set it, and is forced to false for
                    // local-user domains.
                    if (isNonADDomain) {
                        list = EnrolledUsersReportUtil.getEnrolledADSSPUsersList(reportDet, requestObj);
                        if (LicenseReportHandler.isEnrolledUser(loginId) && isLoginUserUserInResult) {
                            resultData.put("IS_TECHNICIAN_IN_RESULT", true); // No I18N
                        }
                        resultData.put("IS_DEFAULT_ADMIN_IN_RESULT", reportDet.optBoolean("IS_DEFAULT_ADMIN_IN_RESULT", false) && !isLocalUserDomain); //No I18N
                    } else {
                        list = EnrolledUsersReportUtil.getEnrolledUsersList(reportDet, requestObj);
                        // On AD domains, the technician counts as in the result only when the
                        // report is on their own domain and they are enrolled themselves.
                        if (domainName.equals(technicianDomainName) && LicenseReportHandler.isEnrolledUser(loginId) && isLoginUserUserInResult) {
                            resultData.put("IS_TECHNICIAN_IN_RESULT", true); // No I18N
                        }
                    }
                }
                // SELECT_ALL must already be in the session; see the initialize branch of
                // getEnrollmentData.
                resultData.put("SELECT_ALL", ((Boolean) session.getAttribute("SELECT_ALL")).booleanValue());
            } else if (reportId.equals(NON_ENROLL_REPORT_ID)) {
                records = NonEnrolledUsersReportUtil.getNonEnrolledUsersCount(reportDet);
                if (records != 0) {
                    list = NonEnrolledUsersReportUtil.getNonEnrolledUsersList(reportDet, requestObj);
                }
            } else {	//For Push Registered Devices Report
                // Any other report id, normally PUSH_REG_REPORT_ID, takes the push-device path.
                records = getPushRegisteredDevicesCount(reportDet);
				if (records != 0) {
                    list = getPushRegisteredDevicesList(reportDet);
                }
            }

            ReportUtil.setSearchCriteriaInColumnList(searchString, columnList);

            resultData.put("DOMAIN_NAME", domainName);
            resultData.put("IS_ADSSP_DOMAIN", CommonUtil.isADSSPDomain(domainName));
            resultData.put("TOTALCOUNT", records); // No i18n
            resultData.put("SEARCH_CRITERIA", requestObj.optString("SEARCH_CRITERIA", ""));
            // Returns the id of the effective sort column, so a default sort reports its real id
            // rather than -1.
            resultData.put("SORT_COLUMN_ATTRIB_ID", Integer.parseInt(sortingProp.optString("ATTRIB_ID", null)));

            resultData.put("SHOW_NOTIFIED", showNotified);
            resultData.put("SELECTED_ENROLLMENT_TYPES", selectedEnrollmentTypes);
            resultData.put("RESULTLIST", list);	// No i18n
            resultData.put("COLUMN_LIST", columnList); 	// No i18n

            //For Push Registered Devices Report
            resultData.put("PUSH_REG_DEVICE_TYPE", requestObj.optString("PUSH_REG_DEVICE_TYPE", "all")); // NO I18N
            // The device-type value echoed above comes from requestObj, while the filter applied
            // to the query was read from the session object.
            resultData.put("PUSH_REG_DEVICE_TYPE_FILTER", new JSONArray(PUSH_REG_DEVICE_TYPE)); // NO I18N

        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * This method invokes depending upon the report ID and retrieve the result does not generate report's all the job like
     * adding hidden data, etc.,
     *
     * @param props containing the mandatory params like REPORT_ID, DOMAIN_NAME
     * @return ArrayList of Users to be shown in report
     */
    public static ArrayList getUsers(JSONObject props) {
        ArrayList list = new ArrayList();
        try {
            // Builds report details without a request or session. Domain, OUs, show-notified and
            // file format come from props; everything else is fixed. Rows are unpaged (EXPORT
            // true), sorted ascending by SAM_ACCOUNT_NAME, with no search and device filter "all".
            String reportId = (String) props.get("REPORT_ID"); // No I18N
            String domainName = (String) props.get("DOMAIN_NAME"); //No I18N
            JSONArray ouArray = props.optJSONArray("OU_LIST"); //No I18N
            ArrayList ouList = new ArrayList();
            // A domain listed in DOMAIN_VS_DONT_INHERIT_OUS keeps its OU list as given, with
            // INHERIT_CHILD_OUS false. Any other domain has its list reduced by
            // OUUtil.getParentOUs, with inheritance on.
            boolean excludeChildOus = props.has("DOMAIN_VS_DONT_INHERIT_OUS") && JSONUtil.hasObject(props.getJSONArray("DOMAIN_VS_DONT_INHERIT_OUS"), domainName); //No I18N

            if (ouArray != null && !ouArray.isEmpty()) {
                ouList = (excludeChildOus ? JSONUtil.getArrayListFromJson(ouArray) : OUUtil.getParentOUs(ouArray));
            }
            // SHOW_NOTIFIED is read as a string such as "true". When it is absent or null, it is
            // false.
            Boolean showNotified = (props.has("SHOW_NOTIFIED") && props.get("SHOW_NOTIFIED") != null && Boolean.parseBoolean((String) props.get("SHOW_NOTIFIED"))); // No I18N

            JSONObject reportDetails = new JSONObject();
            reportDetails.put("REPORT_ID", reportId);
            reportDetails.put("DOMAIN_NAME", domainName);
            reportDetails.put("COLUMN_LIST", getServerColumnList(reportId, reportDetails)); //No I18N
            reportDetails.put("OU_LIST", ouList); // No I18N
            reportDetails.put("SHOW_NOTIFIED", showNotified); // No I18N
            reportDetails.put("SORT_COLUMN", "SAM_ACCOUNT_NAME"); // No I18N
            reportDetails.put("EXPORT", true); // No I18N
            reportDetails.put("ASCENDING", true); // No I18N
            reportDetails.put("SEARCH_STRING", ""); //No I18N
            reportDetails.put("FILTER", "all"); //No I18N
            reportDetails.put("REPORT_TYPE", props.optString("FILE_FORMAT", "-")); //No I18N
            reportDetails.put("INHERIT_CHILD_OUS", !excludeChildOus); //No I18N

            // A report id outside the three cases leaves the list empty.
            switch (reportId) {
                case PUSH_REG_REPORT_ID:
                    list = getPushRegisteredDevicesList(reportDetails); //No I18N
                    break;
                case NON_ENROLL_REPORT_ID:
                    list = NonEnrolledUsersReportUtil.getNonEnrolledUsersList(reportDetails, null); //No I18N
                    break;
                case ENROLL_REPORT_ID:
                    // The status flags are copied as given, so props must carry both SELECT_* keys
                    // for this report. get() throws when one is missing, and an empty list
                    // returns.
                    reportDetails.put("SELECT_FULLY_ENROLLED_USERS", props.get("SELECT_FULLY_ENROLLED_USERS")); //No I18N
                    reportDetails.put("SELECT_PARTIALLY_ENROLLED_USERS", props.get("SELECT_PARTIALLY_ENROLLED_USERS"));//No I18N
                    list = EnrolledUsersReportUtil.getEnrolledUsersList(reportDetails, new JSONObject().put("LOGIN_ID", props.optLong("LOGIN_ID"))); //No I18N
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * This method used for retrieving users which needs to be disenrolled
     *
     * @param request HttpServletRequest to get the params like reportID, enrolledTime, modifiedTime etc.,
     * @param requestObj containing requested params like report ID
     * @return JSONObject containing users to displayed and its info for disabling
     */
    public static JSONObject getEnrolledUsersFromList(HttpServletRequest request, JSONObject requestObj) {
        JSONObject result = new JSONObject();

        try {
            String domainName = (String) requestObj.optString("DOMAIN_NAME", null);
            String disenrollAttribute = (String) requestObj.optString("DISENROLL_BASEDON", null);
            String fileEncoding = (String) requestObj.optString("FILE_ENCODING", null);
            // A missing domain, disenroll attribute or file encoding returns an empty object with
            // no status key.
            if (domainName == null || disenrollAttribute == null || fileEncoding == null) {
                return result;
            }
            // The upload is read from the disenrollmentFile field. No file gives the csv_empty
            // status.
            File csvFile = FileUtil.getFileFromRequest(request, "disenrollmentFile");
            Boolean isADDomain = CommonUtil.isADDomain(domainName);
            if (csvFile == null) {
                result.put("eSTATUS", "adssp.config.quick_enrollment.csv_empty");
                return result;
            }
            // The first line of the header template for the chosen attribute must equal, ignoring
            // case, the first cell of the uploaded header row. Otherwise the invalid_csv_header
            // status is returned.
            JSONArray csvFileData = EnrolledUsersReportUtil.getDisenrollHeaderData(disenrollAttribute);
            domainName = StringUtil.decodeURIComponent(domainName);
            // The CSV is parsed with the requested encoding into HeaderVector and CsvList. An
            // empty CsvList gives the invalid_csv_data status.
            Hashtable csvData = ReportUtil.getListFromCSV(csvFile, fileEncoding, true, 5000);
            Vector headerVector = (Vector) csvData.get("HeaderVector");
            if (headerVector != null && ((String) headerVector.get(0)).equalsIgnoreCase(csvFileData.getString(0))) {
                List csvList = (ArrayList) csvData.get("CsvList");
                if (csvList == null || csvList.size() == 0) {
                    result.put("eSTATUS", "adssp.reports.enroll_rep.disenroll.invalid_csv_data");
                } else {
                    JSONObject reportData = new JSONObject();
                    reportData.put("DOMAIN_NAME", domainName);
                    // Candidates are looked up across both status groups, with no search and no
                    // paging. They are sorted by SAM_ACCOUNT_NAME on AD domains and by NAME
                    // otherwise.
                    if (isADDomain) {
                        reportData.put("SORT_COLUMN", "SAM_ACCOUNT_NAME");
                    } else {
                        reportData.put("SORT_COLUMN", "NAME");
                    }
                    reportData.put("ASCENDING", Boolean.TRUE);
                    reportData.put("SEARCH_STRING", "");
                    reportData.put("EXPORT", Boolean.TRUE);
                    reportData.put("SHOW_NOTIFIED", Boolean.FALSE);
                    JSONObject domainDetails = new JSONObject();

                    // Only AD domains restrict by OU, and their OU list is reduced to parent OUs.
                    if (isADDomain) {
                        ReportUtil.fillDomainDetails(requestObj, domainDetails);
                    }
                    JSONArray ouArray = domainDetails.optJSONArray("OU_LIST");
                    ArrayList ouList = new ArrayList();

                    if (ouArray != null && ouArray.length() > 0) {
                        ouList = OUUtil.getParentOUs(ouArray);
                    }

                    reportData.put("OU_LIST", ouList);

                    // SELECTED_ENROLLMENT_TYPES is a raw request parameter holding a decimal mask,
                    // for example 18 for SQA_ENROLLED plus GA_ENROLLED. A missing parameter means
                    // all types.
                    Long selectedEnrollmentTypes = (request.getParameter("SELECTED_ENROLLMENT_TYPES") == null ? ALL_ENROLLMENT_TYPES : new Long(request.getParameter("SELECTED_ENROLLMENT_TYPES")));
                    reportData.put("SELECTED_ENROLLMENT_TYPES", selectedEnrollmentTypes);
                    Long loginId = ADSSPUserHandler.getUserLoginId(request);
                    // The caller's id goes into the candidate query as disenrollTechnicianID.
                    reportData.put("disenrollTechnicianID", loginId);
                    reportData.put("SELECT_PARTIALLY_ENROLLED_USERS", true);
                    reportData.put("SELECT_FULLY_ENROLLED_USERS", true);
                    reportData.put("DISENROLL_BASEDON", disenrollAttribute);
                    reportData.put("COLUMN_LIST", ReportUtil.getEnrollmentReportColumnList(reportData, requestObj.optString("REPORT_ID")));
                    List enrolledUsersList = null;
                    enrolledUsersList = EnrolledUsersReportUtil.getEnrolledUsersListForDisenroll(reportData);
                    if (enrolledUsersList == null || enrolledUsersList.size() <= 0) {
                        result.put("eSTATUS", "adssp.reports.enroll_rep.disenroll.no_enrolled_users");
                    } else {
                        // getUsersForDisenrollment matches the CSV rows against the enrolled
                        // candidates by the chosen attribute and builds the returned object.
                        result = EnrolledUsersReportUtil.getUsersForDisenrollment(request, disenrollAttribute, csvList, enrolledUsersList, domainName);
                    }
                }
            } else {
                result.put("eSTATUS", "adssp.reports.enroll_rep.disenroll.invalid_csv_header");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Turns the session selection into a sorted list of disenroll candidates and caches it for
     * paging. With select-all on, REJECTED_USERS is the exclusion list (isIn false); otherwise
     * SELECTED_USERS is the inclusion list. getDisenrollListOfUsers then re-queries the names,
     * which also drops the caller and, on an isADSSPDomain domain, "admin".
     */
    public static JSONObject getEnrolledUsersSelectedList(HttpServletRequest request, JSONObject requestObj) {
        JSONObject resultData = new JSONObject();
        try {
            String domainName = (String) requestObj.optString("DOMAIN_NAME", null);
            ReportUtil.checkAndSetSelectedObjectGUIDs(request, requestObj);
            boolean selectAllUsers = (Boolean) request.getSession().getAttribute("SELECT_ALL");
            logger.log(Level.INFO, "manual disenroll");
            logger.log(Level.INFO, "selectAllUsers : " + selectAllUsers);
            Long loginId = ADSSPUserHandler.getUserLoginId(request);
            Hashtable userHash = ADSSPUserHandler.getUser(loginId);
            String technicianName = (String) userHash.get("NAME");
            String technicianDomainName = (String) userHash.get("DOMAIN_NAME");
            logger.log(Level.INFO, "technicianName : " + technicianName + " technicianDomainName : " + technicianDomainName);
            ArrayList selectedSIDs;
            boolean isIn;
            if (selectAllUsers) {
                selectedSIDs = (ArrayList) request.getSession().getAttribute("REJECTED_USERS");
                logger.log(Level.INFO, "selectedSIDs : " + selectedSIDs.toString());
                isIn = false;
                // This appends to the session's own REJECTED_USERS list, so the technician stays
                // excluded for the rest of the select-all session.
                if (domainName.equals(technicianDomainName) && !selectedSIDs.contains(technicianName)) {
                    selectedSIDs.add(technicianName);
                }
            } else {
                selectedSIDs = (ArrayList) request.getSession().getAttribute("SELECTED_USERS");
                logger.log(Level.INFO, "selectedSIDs : " + selectedSIDs.toString());
                isIn = true;
            }

            String usersToDelete[] = (String[]) selectedSIDs.toArray(new String[selectedSIDs.size()]);

            // PRE_SELECTED_ENROLLMENT_TYPES is the type mask of the current report view. When
            // missing, all types apply.
            Long selectedEnrollmentTypes = (request.getParameter("PRE_SELECTED_ENROLLMENT_TYPES") == null ? ALL_ENROLLMENT_TYPES : new Long(request.getParameter("PRE_SELECTED_ENROLLMENT_TYPES")));
            JSONObject reportData = new JSONObject();
            // The status flags come from requestObj and default to false when absent.
            reportData.put("SELECT_FULLY_ENROLLED_USERS", requestObj.optBoolean("SELECT_FULLY_ENROLLED_USERS", false));
            reportData.put("SELECT_PARTIALLY_ENROLLED_USERS", requestObj.optBoolean("SELECT_PARTIALLY_ENROLLED_USERS", false));

            JSONObject domainDetails = new JSONObject();
            if (CommonUtil.isADDomain(domainName)) {
                ReportUtil.fillDomainDetails(requestObj, domainDetails);
            }
            JSONArray ouArray = domainDetails.optJSONArray("OU_LIST");
            ArrayList ouList = new ArrayList();
            if (ouArray != null && ouArray.length() > 0) {
                ouList = OUUtil.getParentOUs(ouArray);
            }
            reportData.put("OU_LIST", ouList);
            reportData.put("DOMAIN_NAME", domainName);
            selectedSIDs = getDisenrollListOfUsers(domainName, usersToDelete, selectedEnrollmentTypes, reportData, isIn, loginId);
            JSONObject userParamMap = new JSONObject();
            // Names are sorted in String natural order, which is case-sensitive, so the dialog and
            // later paging use a fixed order.
            if (selectedSIDs.size() > 0) {
                Collections.sort(selectedSIDs);
            }
            // Every candidate starts ticked. Later requests untick entries through
            // setSelectedUsers.
            for (int i = 0; i < selectedSIDs.size(); i++) {
                String tempUserSam = (String) selectedSIDs.get(i);
                JSONObject userParamsObj = new JSONObject();
                userParamsObj.put("SAM_ACCOUNT_NAME", tempUserSam);
                userParamsObj.put("IS_SELECTED", true);
                userParamMap.put(tempUserSam, userParamsObj);
            }
            // With no candidates, nothing is cached and TOTALCOUNT stays absent, so any earlier
            // candidate list remains in the session. Otherwise the first page covers indexes 0 to
            // 25.
            if (userParamMap.length() > 0) {
                request.getSession().setAttribute("DISENROLL_USERS_SAM_NAMES", selectedSIDs);
                request.getSession().setAttribute("DISENROLL_USERS_OBJECT", userParamMap);
                EnrolledUsersReportUtil.getDisEnrolledUsers(selectedSIDs, userParamMap, resultData, new JSONObject().put("START_INDEX", 0).put("END_INDEX", 25));
                resultData.put("TOTALCOUNT", selectedSIDs.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultData;
    }

    /**
     * Disenrolls the ticked candidates cached by getEnrolledUsersSelectedList, or strips their
     * licenses. A non-empty domain and an ACTION are required; without them an empty object
     * returns. SELECTED_DISENROLLMENT_TYPES_ARRAY is folded into one mask, audit details go into
     * reportData, and processDisEnrollment does the work in slices.
     */
    public static JSONObject disenrollListOfUsers(HttpServletRequest request, JSONObject requestObj) {
        JSONObject resultData = new JSONObject();
        try {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            String domainName = (String) requestObj.optString("DOMAIN_NAME", null);
            Long loginId = ADSSPUserHandler.getUserLoginId(request);

            String action = (String) requestObj.optString("ACTION", null);

            if (domainName != null && !domainName.equals("") && action != null) {
                domainName = StringUtil.decodeURIComponent(domainName);
                String[] selectedDisEnrollAuthArray = requestObj.optString("SELECTED_DISENROLLMENT_TYPES_ARRAY").split(",");

                // Caller IP, host, user agent and initiating login are recorded in reportData.
                // Each disenrolling authenticator receives reportData as its disEnrollData.
                JSONObject reqHostDetails = CommonUtil.getHostDetails(com.adventnet.sym.adsm.common.server.util.CommonUtil.getIPAddress(request));
                JSONObject reportData = new JSONObject();
                reportData.put("SELECT_FULLY_ENROLLED_USERS", true);
                reportData.put("SELECT_PARTIALLY_ENROLLED_USERS", true);
                reportData.put("SELECTED_DISENROLL_AUTH_TYPES", selectedDisEnrollAuthArray);
                reportData.put("LOGIN_ID", loginId);
                reportData.put("USER_AGENT", request.getHeader("User-Agent"));
                reportData.put("IP_ADDRESS", reqHostDetails.optString("ip"));
                reportData.put("HOST", reqHostDetails.optString("host"));
                reportData.put("INITIATED_BY", AuthUtil.getUserCredential().getLoginName());
                reportData.put("INITIATER_DOMAIN_NAME", AuthUtil.getUserCredential().getDomainName());
                reportData.put("DIS_ENROLL_MODULE_NAME", "ADMIN_DISENROLLMENT");

                Long selectedEnrollmentTypes = 0L;
                String[] selectedDisEnrollmentTypeStrArr = (String[]) reportData.get("SELECTED_DISENROLL_AUTH_TYPES");

                if (selectedDisEnrollmentTypeStrArr == null || selectedDisEnrollmentTypeStrArr.length == 0) {
                    // This exception reaches the catch below, which only logs it and sets no
                    // status key.
                    throw new Exception("Authenticators list to disenroll cannot not be empty.");
                }
                List<Long> autoEnrollmentAuthList = Arrays.asList(AUTO_ENROLLMENT_TYPE_AUTHS);
                // Example: "2,16" sums to 18 (0x12). An auto-enrolled bit such as RADIUS_ENROLLED
                // (128) throws INVALID REQUEST, which the catch maps to
                // adssp.common.invalid_request_param. An entry equal to ALL_ENROLLMENT_TYPES
                // replaces the sum and stops the loop.
                for (String disEnrollmentType : selectedDisEnrollmentTypeStrArr) {
                    Long authType = Long.parseLong(disEnrollmentType);
                    if (autoEnrollmentAuthList.contains(authType)) {
                        throw new Exception("INVALID REQUEST");
                    }
                    if (authType == ALL_ENROLLMENT_TYPES) {
                        selectedEnrollmentTypes = ALL_ENROLLMENT_TYPES;
                        break;
                    } else {
                        selectedEnrollmentTypes += authType;
                    }
                }

                ArrayList usersToBeDisEnrolledList = (ArrayList) request.getSession().getAttribute("DISENROLL_USERS_SAM_NAMES");
                JSONObject usersToBeDisEnrolledObject = (JSONObject) request.getSession().getAttribute("DISENROLL_USERS_OBJECT");
                ArrayList selectedUsersList = new ArrayList<>();

                if (requestObj.has("USERS") && !requestObj.optString("USERS").isEmpty() && requestObj.has("USERS_DISENROLL_SELECTED_STATUS_ARR") && !requestObj.optString("USERS_DISENROLL_SELECTED_STATUS_ARR").isEmpty()) {
                    JSONArray usersList = new JSONArray(requestObj.optString("USERS"));
                    JSONArray usersIsSelectedArr = new JSONArray(requestObj.optString("USERS_DISENROLL_SELECTED_STATUS_ARR"));
                    EnrolledUsersReportUtil.setSelectedUsers(usersToBeDisEnrolledObject, usersList, usersIsSelectedArr);
                }

                // Only candidates whose IS_SELECTED flag is true are kept, in the sorted order
                // cached earlier. Every cached name needs an entry in the session object.
                for (int i = 0; i < usersToBeDisEnrolledList.size(); i++) {
                    String samName = (String) usersToBeDisEnrolledList.get(i);
                    if (usersToBeDisEnrolledObject.getJSONObject(samName).optBoolean("IS_SELECTED")) {
                        selectedUsersList.add(samName);
                    }
                }

                // A run on an isADSSPDomain domain needs an ADSSP user as caller. The check comes
                // after the tick updates above but before anything is disenrolled.
                if (CommonUtil.isADSSPDomain(domainName) && !ADSSPRoleHandler.isADSSPUser(loginId)) {
                    resultData.put("eSTATUS", rb.getString("adssp.common.error.access_denied")); //No I18N
                    return resultData;
                }

                // The default admin is not disenrolled on an isADSSPDomain domain, even when
                // ticked.
                if (CommonUtil.isADSSPDomain(domainName) && selectedUsersList.contains(TechnicianUtil.getDefaultAdminName())) {
                    selectedUsersList.remove(TechnicianUtil.getDefaultAdminName());
                }
                String[] usersToBeDisEnrolled = (String[]) selectedUsersList.toArray(new String[0]);
                // License removal disenrolls every type with deleteLicense true, which skips the
                // property-map and offline updates in disEnrollListOfUsers. It then stores the
                // names as SELECTED_USERS for LicenseReportHandler.deleteLicensedUsers.
                if (usersToBeDisEnrolled.length > 0 && action.equalsIgnoreCase("removeLicenseForEnrolledUsers")) {
                    request.getSession().setAttribute("SELECTED_USERS", selectedUsersList);
                    processDisEnrollment(domainName, usersToBeDisEnrolled, ALL_ENROLLMENT_TYPES, reportData, Long.valueOf(requestObj.optLong("LOGIN_ID")),true);
                    resultData = LicenseReportHandler.deleteLicensedUsers(request, requestObj);
                    resultData.put("sSTATUS", MessageFormat.format(rb.getString("adssp.reports.enroll_rep.disenroll.remove.license.status"), usersToBeDisEnrolled.length)); //No I18N
                    return resultData;
                } else if (usersToBeDisEnrolled.length > 0) {
                    // The success count subtracts FAILED_USERS_COUNT, which processDisEnrollment
                    // writes into reportData. With 1200 users and one failed 500-user slice, 700
                    // is reported.
                    processDisEnrollment(domainName, usersToBeDisEnrolled, selectedEnrollmentTypes, reportData, Long.valueOf(requestObj.optLong("LOGIN_ID")));
                    request.setAttribute("isDisenrolled", usersToBeDisEnrolled.length);
                    logger.log(Level.INFO, "CSV Disenroll Count : " + usersToBeDisEnrolled.length);
                    resultData.put("sSTATUS", MessageFormat.format(rb.getString("adssp.reports.enroll_rep.disenroll.status"), usersToBeDisEnrolled.length - reportData.optInt("FAILED_USERS_COUNT")));
                    EnrolledUsersReportUtil.writeDisEnrollDataToLog(domainName, usersToBeDisEnrolled, rb.getString("adssp.reports.enroll_rep.disenroll.audit.bulk_action"), rb.getString("adssp.reports.enroll_rep.disenroll.audit.status"));
                } else {
                    resultData.put("eSTATUS", "adssp.common.text.no_users_found");
                }
            }
        } catch (Exception e) {
            if ("INVALID REQUEST".equalsIgnoreCase(e.getMessage())) {
                resultData.put("eSTATUS", "adssp.common.invalid_request_param");
            }
            logger.log(Level.SEVERE, "", e);
        }
        return resultData;
    }

    /**
     * Applies select-all or deselect-all to the session selection. SELECT_ALL false means
     * SELECTED_USERS lists the picked users; SELECT_ALL true means REJECTED_USERS lists the
     * exceptions. Without a search, the whole report flips mode and the other list is emptied.
     * With a search, only hits in SEARCH_VIEW_OBJECTS change, leaving one list or joining the
     * other.
     */
    public static void selectOrDeSelectAllUsers(HttpServletRequest request, JSONObject requestObj, String generateAction) {
        try {
            HttpSession session = request.getSession();
            List removalUserList;
            List addUserList;
            // removeRejectedUsers is true when the action agrees with the current mode, for
            // example select-all while SELECT_ALL is already true. Hits are then taken out of that
            // mode's list instead of being added to the other.
            boolean removeRejectedUsers = true;
        Boolean isAllUsersSelected = true;
        String listToBeEmptied = "REJECTED_USERS";
            if (generateAction.equals("selectAllEnrolledUsers")) {
                removalUserList = (ArrayList) session.getAttribute("REJECTED_USERS");
                addUserList = (ArrayList) session.getAttribute("SELECTED_USERS");
                removeRejectedUsers = (Boolean) session.getAttribute("SELECT_ALL");
            } else {
                removalUserList = (ArrayList) session.getAttribute("SELECTED_USERS");
                addUserList = (ArrayList) session.getAttribute("REJECTED_USERS");
            isAllUsersSelected = false;
            listToBeEmptied = "SELECTED_USERS";
                removeRejectedUsers = !(Boolean) session.getAttribute("SELECT_ALL");
            }

            if (!requestObj.optString("SEARCH_CRITERIA", "").equals("")) {
                JSONArray searchList = requestObj.getJSONArray("SEARCH_VIEW_OBJECTS");
                if (removeRejectedUsers) {
                    // Rows are keyed by SAM_ACCOUNT_NAME on ordinary domains and by NAME on an
                    // isADSSPDomain domain.
                    if (!CommonUtil.isADSSPDomain(requestObj.getString("DOMAIN_NAME"))) {
                        for (int i = 0; i < searchList.length(); i++) {
                            String samAccName = ((JSONObject) searchList.get(i)).optString("SAM_ACCOUNT_NAME", null);//No I18N
                            removalUserList.remove(samAccName);
                        }
                    } else {
                        for (int i = 0; i < searchList.length(); i++) {
                            String name = ((JSONObject) searchList.get(i)).optString("NAME", null);//No I18N
                            removalUserList.remove(name);
                        }
                    }
                } else {
                    if (!CommonUtil.isADSSPDomain(requestObj.getString("DOMAIN_NAME"))) {
                        for (int i = 0; i < searchList.length(); i++) {
                            String samAccName = ((JSONObject) searchList.get(i)).optString("SAM_ACCOUNT_NAME", null);//No I18N
                            // The contains() check keeps the list free of duplicates when the same
                            // hits are added again.
                            if (!addUserList.contains(samAccName)) {
                                addUserList.add(samAccName);
                            }
                        }
                    } else {
                        for (int i = 0; i < searchList.length(); i++) {
                            String name = ((JSONObject) searchList.get(i)).optString("NAME", null);//No I18N
                            if (!addUserList.contains(name)) {
                                addUserList.add(name);
                            }
                        }
                    }
                }
            } else {
                // No search: flip the mode for the whole report and start the now-relevant list
                // empty.
                session.setAttribute("SELECT_ALL", isAllUsersSelected);
                session.setAttribute(listToBeEmptied, new ArrayList());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Task for one slice [startIndex, endIndex) of the users array, run on the pool in
     * processDisEnrollment. All tasks share the users array and the disEnrollData object. Each
     * returns STATUS SUCCESS, or FAILED with FAILED_USERS_COUNT set to the slice size.
     */
    static class DisEnrollAction implements Callable<JSONObject> {

        /**
         * Holds one long mask of the types to remove.
         */
        private long selectedDisEnrollTypeArray;
        private String[] users;
        private String domainName;
        private Long loginID;
        private int startIndex, endIndex;
        private JSONObject disEnrollData;
        /**
         * When true, only authenticator disenrollment runs, and the property-map and offline
         * updates are skipped.
         */
        private boolean deleteLicense;

        public DisEnrollAction(JSONObject disEnrollData, String domainName, Long selectedEnrollmentTypes, String[] users, int start, int end, Long loginID, boolean deleteLicense) {
            this.domainName = domainName;
            this.selectedDisEnrollTypeArray = selectedEnrollmentTypes;
            this.users = users;
            this.startIndex = start;
            this.endIndex = end;
            this.loginID = loginID;
            this.deleteLicense = deleteLicense;
            this.disEnrollData = disEnrollData;
        }

        @Override
        public JSONObject call() throws Exception {
            JSONObject resultObj = new JSONObject();
            TransactionManager transactionManager = DataAccess.getTransactionManager();
            // The end index is exclusive, so slices 0-500 and 500-1000 do not overlap.
            String[] usersToDisenroll = Arrays.copyOfRange(this.users, startIndex, endIndex);
            try {
                // Each slice is one transaction: a failure rolls the slice back as a whole, and
                // all its users count as failed.
                transactionManager.begin();
                // The user-id derived column is built inside the transaction. It scopes the
                // property-map updates to this slice's users.
                DerivedColumn userIdsColumn = MFAUtil.getDerivedColumnForDisenrollment(domainName, usersToDisenroll, loginID);
                disEnrollListOfUsers(this.disEnrollData, domainName, selectedDisEnrollTypeArray, usersToDisenroll, userIdsColumn, loginID, deleteLicense);
                transactionManager.commit();
                resultObj.put("STATUS", "SUCCESS"); //No I18N
            } catch (Exception e) {
                transactionManager.rollback();
                resultObj.put("STATUS", "FAILED").put("FAILED_USERS_COUNT", usersToDisenroll.length); //No I18N
            }
            return resultObj;
        }

        /**
         * Disenrolls one slice. First, each authenticator whose bits are all in the mask removes
         * its own data. Then the ENROLLMENT_TYPE mask in SSPUserPropertyMap is updated and offline
         * enrollment is removed. Any exception is logged and rethrown as a generic one, so call()
         * rolls the slice back.
         */
        private static void disEnrollListOfUsers(JSONObject disEnrollData, String domainName, Long selectedEnrollmentTypes, String[] userToDisenroll, DerivedColumn userIDColumn, Long loginID, boolean isDeleteLicense) throws Exception {
            try {
                JSONObject authIDsVsAuthClassNames = MFAConfigurationHandler.getAuthenticatorDetails();
                // An isADSSPDomain domain walks the SSP lists. Every other domain, local-user ones
                // included, walks the general lists.
                long[] enrollmentTypeIds = CommonUtil.isADSSPDomain(domainName) ? SSP_ENROLLMENT_TYPE_IDS.clone() : ENROLLMENT_TYPE_IDS.clone();
                long[] enrollmentAuthIds = CommonUtil.isADSSPDomain(domainName) ? SSP_ENROLLMENT_AUTHENTICATORS_ID.clone() : ENROLLMENT_AUTHENTICATORS_ID.clone();
                // These puts write into the disEnrollData object that every slice's task shares,
                // before the authenticators receive it.
                disEnrollData.put("MFA_ENROLLMENT_AUDIT_TYPE_ID", MFAAudit.getMFAAuditTypeId("DisEnroll"));//No I18N
                disEnrollData.put("MFA_ENROLLMENT_MODULE_ID", MFAAudit.getMFAEnrollmentModuleId(disEnrollData.optString("DIS_ENROLL_MODULE_NAME"), MFAAudit.getMFAAccessEndPointID("PRODUCT")));//No I18N
                disEnrollData.put("MFA_ENROLLMENT_ACCESS_MODE_ID", MFAAudit.getMFAAccessModeId("Desktop"));//No I18N
                // USERS_VS_ENROLLMENT_TYPE is captured before this slice's masks are changed.
                disEnrollData.put("USERS_VS_ENROLLMENT_TYPE", EnrolledUsersReportUtil.getUsersEnrollmentTypeValue(userToDisenroll, domainName));//No I18N
                for (int i = 1; i < enrollmentTypeIds.length; i++) {
                    // A type runs when all of its bits are in the mask. A mask of 0x12 matches
                    // SQA_ENROLLED (0x02) at index 1 and GA_ENROLLED (0x10) at index 4, and
                    // ALL_ENROLLMENT_TYPES matches every index from 1. The class named for the id
                    // at the same index is loaded by reflection and needs a public no-argument
                    // constructor.
                    if ((enrollmentTypeIds[i] & selectedEnrollmentTypes) == enrollmentTypeIds[i]) {
                        // optJSONObject gives null for an id missing from getAuthenticatorDetails,
                        // and the call on it then aborts the slice, so each listed authenticator
                        // must appear there.
                        String authenticatorClassName = authIDsVsAuthClassNames.optJSONObject(String.valueOf(enrollmentAuthIds[i])).optString("AUTHENTICATOR_CLASS");
                        MultiFactAuthenticatorInterface mfaObject = (MultiFactAuthenticatorInterface) Class.forName(authenticatorClassName).getConstructor().newInstance();
                        mfaObject.disEnroll(domainName, userToDisenroll, true, loginID, enrollmentTypeIds[i], disEnrollData);
                    }
                }

                if (isDeleteLicense) {
                    return;
                }
                
                // Removing every type zeroes ENROLLMENT_TYPE for the slice and clears trust and
                // backup-code data. REGISTRATION_STATUS is set to 0 through a criterion on
                // ENROLLMENT_TYPE with value 0, which is not limited to this slice.
                if (selectedEnrollmentTypes.equals(ALL_ENROLLMENT_TYPES)) {
                    EnrollmentReportHandler.updateEnrollmentTypeValue("SSPUserPropertyMap", "ENROLLMENT_TYPE", new Long(0), new Criteria(Column.getColumn("SSPUserPropertyMap", "USER_LOGIN_ID"), userIDColumn, 8));
                    EnrollmentReportHandler.updateEnrollmentTypeValue("SSPUserPropertyMap", "REGISTRATION_STATUS", new Integer(0), new Criteria(Column.getColumn("SSPUserPropertyMap", "ENROLLMENT_TYPE"), 0, 0));
                    MFAUtil.clearMFATrustDetails(domainName, userToDisenroll, true);
                    MFAUtil.clearMFABackUpCodeDetails(domainName, userToDisenroll);
                } else {
                    // Otherwise only the chosen bits are cleared; see updateDisEnrollmentValue.
                    EnrollmentReportHandler.updateDisEnrollmentValue(selectedEnrollmentTypes, "SSPUserPropertyMap", "ENROLLMENT_TYPE", userIDColumn);//No I18N
                }
                
                // Runs on both paths, after the mask changes.
                OfflineMFAHandler.removeDisenrolledUserEnrollment(userIDColumn);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in disEnrollListOfUsers method ", e); //No I18N
                throw new Exception("Exception in Disenroll Action.");
            }
        }
    }

    /**
     * Disenrollment without license deletion.
     */
    public static void processDisEnrollment(String domainName, String[] users, Long selectedEnrollmentTypes, JSONObject reportData, Long loginID) throws Exception {
        processDisEnrollment(domainName, users, selectedEnrollmentTypes, reportData, loginID, false);
    }

    /**
     * Splits users into 500-name slices, submits each as a DisEnrollAction, waits for all, and
     * writes the failed total into reportData as FAILED_USERS_COUNT. 1200 users give slices 0-500,
     * 500-1000 and 1000-1200; if the second fails, the count is 500. An empty array records 0.
     * Errors while waiting are logged, not rethrown, and no count is written.
     */
    public static void processDisEnrollment(String domainName, String[] users, Long selectedEnrollmentTypes, JSONObject reportData, Long loginID, boolean deleteLicense) throws Exception {
        // A new pool is created for each call. Five slices run at once and the rest queue.
        ExecutorService executors = Executors.newFixedThreadPool(5);
        int disEnrollfailedUsersCount = 0;
        try {
            int limit = 500;
            ArrayList<Future<JSONObject>> futureArrayList = new ArrayList<>();
            for (int start = 0; start < users.length; start = start + limit) {
                int end = Math.min(users.length, start + limit);
                Future<JSONObject> future = executors.submit(new DisEnrollAction(reportData, domainName, selectedEnrollmentTypes, users, start, end, loginID, deleteLicense));
                futureArrayList.add(future);
            }
            // future.get() blocks in submission order, so the method returns only after every
            // slice has finished.
            for (Future future : futureArrayList) {
                JSONObject result = (JSONObject) future.get();
                if (result.optString("STATUS").equals("FAILED")) { //No I18N
                    disEnrollfailedUsersCount += result.optInt("FAILED_USERS_COUNT"); //No I18N
                }
            }
            // The pool is shut down on both the normal path and the exception path.
            executors.shutdown();
            reportData.put("FAILED_USERS_COUNT", disEnrollfailedUsersCount);
            logger.log(Level.INFO, "DisEnrollment failed users count :: " + disEnrollfailedUsersCount);
        } catch (Exception e) {
            executors.shutdown();
            logger.log(Level.SEVERE, "", e);
        }
    }

    /**
     * This method is used to update the existing enrollment type values in DB
     *
     * @param tableName Table to be updated
     * @param updateColumnName column which needs to be updated
     * @param updateValue the new value to be updated in the respective column
     * @param criteria condition to be given for updating the row
     */
    public static void updateEnrollmentTypeValue(String tableName, String updateColumnName, Object updateValue, Criteria criteria) throws Exception {
        // Builds one update that sets a single column to a fixed value on the rows matching the
        // criteria. Exceptions are logged and rethrown, so an enclosing transaction sees the
        // failure.
        try {
            UpdateQuery updateQuery = (UpdateQuery) new UpdateQueryImpl(tableName);
            updateQuery.setCriteria(criteria);
            updateQuery.setUpdateColumn(updateColumnName, updateValue);
            CommonUtil.getPersistence().update(updateQuery);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception in updateEnrollmentTypeValue ", e); //No I18N
            throw e;
        }
    }

    /**
     * This method is used to update the User's enrollment type by updating the value in DB
     *
     * @param disEnrollBitValue disenrollment bit value of the enrollment type
     * @param tableName Table to be updated
     * @param columnName column which needs to be updated
     * @param userIDColumn Derived Column of user login ID
     */
    public static void updateDisEnrollmentValue(long disEnrollBitValue, String tableName, String columnName, DerivedColumn userIDColumn) {
        try {
            UpdateQuery updateQuery = (UpdateQuery) new UpdateQueryImpl(tableName);
            Criteria criteria = new Criteria(Column.getColumn(tableName, "USER_LOGIN_ID"), userIDColumn, 8);//No I18N
            updateQuery.setCriteria(criteria);

            // New value = column - AND_OPERATOR(column, bits). For a stored 0x12 and bits 0x10, an
            // AND gives 0x10 and the result is 0x02. A row without those bits stays as it is: 0x02
            // with bits 0x10 remains 0x02. Subtracting the bits directly would instead go negative
            // whenever a bit was not set.
            Column andOperatorColumn = Column.createFunction("AND_OPERATOR", new Object[]{Column.getColumn(tableName, columnName), disEnrollBitValue}); //No I18N
            andOperatorColumn.setType(-5);

            Column resultColumn = Column.createOperation(Operation.operationType.SUBTRACT, Column.getColumn(tableName, columnName), andOperatorColumn);
            resultColumn.setType(-5);
            updateQuery.setUpdateColumn(columnName, resultColumn);
            CommonUtil.getPersistence().update(updateQuery);
            // Afterwards, REGISTRATION_STATUS is set to 0 through a criterion on ENROLLMENT_TYPE
            // with value 0, which covers the whole table.
            EnrollmentReportHandler.updateEnrollmentTypeValue("SSPUserPropertyMap", "REGISTRATION_STATUS", new Integer(0), new Criteria(Column.getColumn("SSPUserPropertyMap", "ENROLLMENT_TYPE"), 0, 0)); //No I18N
        } catch (Exception e) {
            // Exceptions are logged here and not passed on to the caller.
            logger.log(Level.SEVERE, "Exception in Method updateDisEnrollmentValue :: ", e); //No I18N
        }
    }

    /**
     * Queries AaaLogin, joined to SSPUserPropertyMap and, for AD domains, to the domain's user
     * table. It returns the domain's names that match the type and status filter and the OU list.
     * The comparator for the users array depends on isIN, so under select-all the rejected list
     * yields everyone else. The caller's login id is excluded, and so is "admin" on an
     * isADSSPDomain domain.
     */
    public static ArrayList getDisenrollListOfUsers(String domainName, String users[], Long selectedEnrollmentTypes, JSONObject reportData, boolean isIN, Long loginId) {
        ArrayList selectedSIDs = new ArrayList();
        try {
            String usersTableName = (String) DomainUtil.getDomainUserTableName(domainName);

            SelectQuery selQuery = (SelectQuery) new SelectQueryImpl(new Table("AaaLogin")); //No I18N

            selQuery.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable("SSPUserPropertyMap"), new String[]{"LOGIN_ID"}, new String[]{"USER_LOGIN_ID"}, 2));//No I18N

            if (CommonUtil.isADDomain(domainName)) {
                selQuery.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable(usersTableName), new String[]{"NAME"}, new String[]{"SAM_ACCOUNT_NAME"}, 2));//No I18N
            }

            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false); //No I18N
            crit = crit.and(EnrolledUsersReportUtil.getAllStatusSelectedEnrollmentTypesCrit(selectedEnrollmentTypes, reportData));
            int queryConstant = isIN ? 8 : 9;

            // reportData must carry OU_LIST. getEnrolledUsersSelectedList always sets it, leaving
            // it empty when no OUs apply.
            JSONArray ouList = reportData.optJSONArray("OU_LIST");
            if (ouList.length() > 0) {
                crit = crit.and(OUUtil.getOUCriteria(usersTableName, ouList, true));
            }
            crit = crit.and(Column.getColumn("AaaLogin", "NAME"), (Object[]) users, queryConstant, false); //No I18N
            crit = crit.and(Column.getColumn("AaaLogin", "LOGIN_ID"), new Object[]{loginId}, 9, false); //No I18N
            if (CommonUtil.isADSSPDomain(domainName)) {
                crit = crit.and(Column.getColumn("AaaLogin", "NAME"), new Object[]{"admin"}, 9, false); //No I18N
            }
            selQuery.setCriteria(crit);
            selQuery.addSelectColumn(Column.getColumn("AaaLogin", "NAME")); //No I18N
            selQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID")); //No I18N
            DataObject dobj = CommonUtil.getPersistence().get(selQuery);
            if (!dobj.isEmpty()) {
                Iterator it = dobj.getRows("AaaLogin"); //No I18N
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    selectedSIDs.add(row.get("NAME")); //No I18N
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedSIDs;
    }

    /**
     * Writes the header template for the chosen disenroll attribute to disenrollSample.csv under
     * server.home/webapps/adssp/html, one entry per line, in the file.encoding charset, and
     * returns the web path /html/disenrollSample.csv. Each line is written only if
     * FileUtil.isWritePermitted allows the canonical path. null returns when the template is null
     * or writing throws.
     */
    public static String generateDisenrollSampleCsv(String disenrollAttribute) {
        FileOutputStream fos = null;
        OutputStreamWriter osr = null;
        BufferedWriter out = null;
        String path = null;
        try {
            JSONArray csvFileData = EnrolledUsersReportUtil.getDisenrollHeaderData(disenrollAttribute);
            if (csvFileData != null) {
                String productHomeDir = System.getProperty("server.home");
                String filePath = productHomeDir + File.separator + "webapps" + File.separator + "adssp" + File.separator + "html" + File.separator + "disenrollSample.csv";

                fos = new FileOutputStream(filePath);
                osr = new OutputStreamWriter(fos, System.getProperty("file.encoding")); //No I18N
                out = new BufferedWriter(osr);
                for (int i = 0; i < csvFileData.length(); i++) {
                    if (FileUtil.isWritePermitted(new File(filePath).getCanonicalPath(), FileUtil.WHITE_LISTED_FILE_PATHS.ENROLLMENT_REPORT)) {
                        out.write(csvFileData.getString(i));
                        out.newLine();
                    }
                }
                path = "/html/disenrollSample.csv"; //No I18N
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The three writer layers are closed in the finally block, outermost first.
            CommonUtil.closeResources(out, osr, fos);
        }

        return path;
    }

    /**
     * Counts the selected rows of the current view. With a search, it walks SEARCH_VIEW_OBJECTS:
     * when SELECT_ALL is false it counts hits in SELECTED_USERS, otherwise hits not in
     * REJECTED_USERS. With select-all on, 10 hits and 2 rejected give 8. Without a search, it
     * returns SELECTED_USERS_COUNT, which must already be in responseObj.
     */
    private static int getCurrentViewSelectedObjCount(HttpServletRequest request, JSONObject responseObj, JSONObject requestObj) {
        int selectedObjCount = 0;
        HttpSession session = request.getSession();
        try {
            if (!requestObj.optString("SEARCH_CRITERIA", "").equals("")) {
                JSONArray searchViewObjects = requestObj.optJSONArray("SEARCH_VIEW_OBJECTS");
                if (searchViewObjects.length() > 0) {
                    // A SELECT_ALL missing from the session is handled like true here.
                    if (session.getAttribute("SELECT_ALL") != null && (Boolean) session.getAttribute("SELECT_ALL") == false) {
                        ArrayList<String> selectedUsers = session.getAttribute("SELECTED_USERS") != null ? (ArrayList) session.getAttribute("SELECTED_USERS") : new ArrayList<String>();
                        if (!CommonUtil.isADSSPDomain(requestObj.getString("DOMAIN_NAME"))) {
                            for (int i = 0; i < searchViewObjects.length(); i++) {
                                if (selectedUsers.contains(((JSONObject) searchViewObjects.get(i)).optString("SAM_ACCOUNT_NAME", null))) {
                                    selectedObjCount += 1;
                                }
                            }
                        } else {
                            for (int i = 0; i < searchViewObjects.length(); i++) {
                                if (selectedUsers.contains(((JSONObject) searchViewObjects.get(i)).optString("NAME", null))) {
                                    selectedObjCount += 1;
                                }
                            }
                        }
                    } else {
                        ArrayList<String> rejectedUsers = session.getAttribute("REJECTED_USERS") != null ? (ArrayList) session.getAttribute("REJECTED_USERS") : new ArrayList<String>();
                        if (!CommonUtil.isADSSPDomain(requestObj.getString("DOMAIN_NAME"))) {
                            for (int i = 0; i < searchViewObjects.length(); i++) {
                                if (!rejectedUsers.contains(((JSONObject) searchViewObjects.get(i)).optString("SAM_ACCOUNT_NAME", null))) {
                                    selectedObjCount += 1;
                                }
                            }
                        } else {
                            for (int i = 0; i < searchViewObjects.length(); i++) {
                                if (!rejectedUsers.contains(((JSONObject) searchViewObjects.get(i)).optString("NAME", null))) {
                                    selectedObjCount += 1;
                                }
                            }
                        }
                    }
                }
            } else {
                selectedObjCount = (Integer) responseObj.get("SELECTED_USERS_COUNT");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedObjCount;
    }

    /**
     * ANDs one criterion per COLUMN=value pair, with pairs joined by "||".
     * "SAM_ACCOUNT_NAME=ab||USER_ACCOUNT_CONTROL=Enabled" gives a *ab* pattern on SAM_ACCOUNT_NAME
     * of searchByTable, ANDed with the enabled-users criterion. Callers in this class call it only
     * with a non-empty string.
     */
    public static Criteria getSearchCriteria(String searchByTable, String searchString) {
        Criteria searchCrit = null;
        String splittedStr[] = searchString.split(Pattern.quote("||"));
        for (String param : splittedStr) {
            // A limit of 2 keeps any '=' inside the value: "NAME=a=b" gives column NAME and value
            // "a=b".
            String arr[] = param.split("=", 2);
            String searchColumn = arr[0];
            // Values arrive URL-encoded. They are decoded here, escaped by
            // QueryUtil.mickeyCriteriaEscape, and wrapped in * on both sides.
            arr[1] = URLDecoder.decode(arr[1]);
            Criteria crit = null;
            // Secondary contact terms target the SECONDARY_MAIL_TABLE and SECONDARY_MOBILE_TABLE
            // aliases, so the query they join must define those aliases.
            if ("SECONDARY_EMAIL".equals(arr[0])) {
                crit = new Criteria(Column.getColumn("SECONDARY_MAIL_TABLE", "REGISTERED_CONTACT_VALUE"), "*" + QueryUtil.mickeyCriteriaEscape(arr[1]) + "*", 2, false);	// No i18n
            } else if ("SECONDARY_MOBILE".equals(arr[0])) {
                crit = new Criteria(Column.getColumn("SECONDARY_MOBILE_TABLE", "REGISTERED_CONTACT_VALUE"), "*" + QueryUtil.mickeyCriteriaEscape(arr[1]) + "*", 2, false);	// No i18n
            } else if ("USER_ACCOUNT_CONTROL".equals(arr[0])) {
                // Enabled or Disabled, in any case, picks one helper criterion. Any other value
                // ORs both, so every account matches.
                if (UAC_ENABLED.equalsIgnoreCase(arr[1])) {
                    crit = UserAccountControlUtil.getCriteriaForEnabledUsers(searchByTable);
                } else if (UAC_DISABLED.equalsIgnoreCase(arr[1])) {
                    crit = UserAccountControlUtil.getCriteriaForDisabledUsers(searchByTable);
                } else {
                    crit = UserAccountControlUtil.getCriteriaForEnabledUsers(searchByTable).or(UserAccountControlUtil.getCriteriaForDisabledUsers(searchByTable));
                }
            } else if ("PRIMARY_GROUP_ID".equals(arr[0])) {//No I18N
            	// PRIMARY_GROUP_ID terms are matched against the DISPLAY_NAME column of
            	// searchByTable.
            	crit = new Criteria(Column.getColumn(searchByTable, "DISPLAY_NAME"), "*" + QueryUtil.mickeyCriteriaEscape(arr[1]) + "*", 2, false);	// No i18n
            } else {
                crit = new Criteria(Column.getColumn(searchByTable, searchColumn), "*" + QueryUtil.mickeyCriteriaEscape(arr[1]) + "*", 2, false);	// No i18n
            }
            // The first term starts the criterion, and later ones are ANDed onto it.
            if (searchCrit != null) {
                searchCrit = searchCrit.and(crit);
            } else {
                searchCrit = crit;
            }
        }
        return searchCrit;
    }

    /**
     * To retrieve columnList of given report
     *
     * @param reportId Report for which columnList is needed
     * @return columnList of Report
     */
    public static JSONArray getServerColumnList(String reportId) throws Exception {
        return getServerColumnList(reportId, null);
    }

    /**
     * To retrieve columnList of given report
     *
     * @param reportId Report for which columnList is needed
     * @param reportDet reportDet to get the NG info
     * @return columnList of Report
     */
    public static JSONArray getServerColumnList(String reportId, JSONObject reportDet) throws Exception {
        JSONArray columnList = new JSONArray();

        // Non-AD domains get the fixed SSP column set, and only for the enrollment report. Any
        // other report id on such a domain returns an empty list.
        if (CommonUtil.isNonADDomain(reportDet.optString("DOMAIN_NAME", ""))) { //No I18N
            if (ENROLL_REPORT_ID.equals(reportId)) {
                List secondaryAttributes = new ArrayList();
                for (int i = 0; i < SSP_ENROLL_COLUMNS.length; i++) {
                    JSONObject columnObj = new JSONObject();
                    columnObj.put("ATTRIB_ID", SSP_ENROLL_COLUMNS_ID[i]);//No I18N
                    columnObj.put("ATTRIB_DISP_NAME", SSP_ENROLL_COLUMNS_DISPLAY[i]);//No I18N
                    columnObj.put("ATTRIB_COLUMN_NAME", SSP_ENROLL_COLUMNS[i]);//No I18N
                    // SHOW_SEARCH and IS_FILTER_COLUMN come from membership in the search and
                    // filter arrays, so listing a column there needs no index bookkeeping.
                    columnObj.put("SHOW_SEARCH", Arrays.asList(SSP_ENROLL_SEARCH_COLUMNS).contains(SSP_ENROLL_COLUMNS[i]));//No I18N
                    columnObj.put("IS_FILTER_COLUMN", Arrays.asList(SSP_ENROLL_FILTER_COLUMNS).contains(SSP_ENROLL_COLUMNS[i]));//No I18N
                    columnObj.put("IS_SORTABLE", SSP_ENROLL_SORT_COLUMNS[i]);//No I18N
                    columnObj.put("IS_VISIBLE", SSP_ENROLL_VISIBLE_COLUMNS[i]);//No I18N
                    columnList.put(columnObj);
                    // The secondary contact columns are also collected into the caller's reportDet
                    // as SECONDARY_ATTRIBUTES.
                    if (SSP_ENROLL_COLUMNS[i].equalsIgnoreCase("SECONDARY_EMAIL") || SSP_ENROLL_COLUMNS[i].equalsIgnoreCase("SECONDARY_MOBILE")) {
                        secondaryAttributes.add(SSP_ENROLL_COLUMNS[i]);
                    }
                }
                reportDet.putOpt("SECONDARY_ATTRIBUTES", secondaryAttributes);
            }
        } else {
            if (ENROLL_REPORT_ID.equals(reportId) || NON_ENROLL_REPORT_ID.equals(reportId)) {
                // On other domains, enrollment and non-enrollment columns come from ReportUtil.
                // The push report builds its own from the PUSH_REG_DEVICE_* arrays.
                return ReportUtil.getEnrollmentReportColumnList(reportDet, reportId);
            } else if (PUSH_REG_REPORT_ID.equals(reportId)) {
                for (int i = 0; i < PUSH_REG_DEVICE_COLUMNS.length; i++) {
                    JSONObject columnObj = new JSONObject();
                    columnObj.put("ATTRIB_ID", PUSH_REG_DEVICE_COLUMNS_ID[i]);//No I18N
                    columnObj.put("ATTRIB_DISP_NAME", PUSH_REG_DEVICE_COLUMNS_DISPLAY[i]);//No I18N
                    columnObj.put("ATTRIB_COLUMN_NAME", PUSH_REG_DEVICE_COLUMNS[i]);//No I18N
                    columnObj.put("COLUMN_TYPE", PUSH_REG_DEVICE_FILTER_COLUMNS_TYPES[i]);//No I18N
                    columnObj.put("SHOW_SEARCH", Arrays.asList(PUSH_REG_DEVICE_SEARCH_COLUMNS).contains(PUSH_REG_DEVICE_COLUMNS[i]));//No I18N
                    columnObj.put("IS_FILTER_COLUMN", Arrays.asList(PUSH_REG_DEVICE_FILTER_COLUMNS).contains(PUSH_REG_DEVICE_COLUMNS[i]));//No I18N
                    columnObj.put("IS_SORTABLE", PUSH_REG_DEVICE_SORT_COLUMNS[i]);//No I18N
                    columnObj.put("IS_VISIBLE", PUSH_REG_DEVICE_VISIBLE_COLUMNS[i]);//No I18N
                    columnList.put(columnObj);
                }
            }
        }
        return columnList;
    }

    /**
     * To get the count of users who have push registered devices
     *
     * @param reportData containing report ID, domain name, search string, sorting column and filter info
     * @return push registered devices count in int
     *
     */
    public static int getPushRegisteredDevicesCount(JSONObject reportData) {
        int count = 0;
        Connection connection = null;
        DataSet dataSet = null;
        try {
            String domainName = (String) reportData.get("DOMAIN_NAME"); //NO I18N
            String usersTableName = (String) DomainUtil.getDomainUserTableName(domainName);
            // Uses the same joins and criteria as the list query, so TOTALCOUNT agrees with the
            // rows paged through. Only the count column is selected, with no range or sort.
            SelectQuery sQuery = getSQForPushRegisteredDevices(usersTableName, reportData);

            Column col = new Column(null, "*").count();	//No I18N
            sQuery.addSelectColumn(col);

            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            logger.log(Level.INFO, "getNonEnrolledUserCount method called"); // No I18N
            dataSet = relAPI.executeQuery(sQuery, connection);

            // The count is the first column of the last row read. No rows, or an error, leaves 0.
            while (dataSet.next()) {
                count = (Integer) dataSet.getValue(1);
            }
            logger.log(Level.INFO, "Total Push Registered Devices :: " + count + " ::For Domain :: " + domainName); // No I18N
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Connection and data set are released on every path.
            DBUtil.closeQuietly(connection, dataSet);
        }
        return count;
    }

    /**
     * To get the list of users who have push registered devices
     *
     * @param reportData containing report ID, domain name, search string, sorting column, OU list and filter info
     * @return push registered devices ArrayList
     *
     */
    public static ArrayList getPushRegisteredDevicesList(JSONObject reportData) {
        ArrayList list = new ArrayList();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            logger.log(Level.INFO, "getPushRegisteredDevicesList method called"); // No I18N
            // EXPORT and REPORT_TYPE decide whether each row passes through
            // CommonUtil.escapeFormulaInjectionInJson before it is added.
            Boolean isExport = reportData.optBoolean("EXPORT", false);
            String exportType = reportData.optString("REPORT_TYPE"); //No I18N
            connection = RelationalAPI.getInstance().getConnection();
            // If getDSForPushRegisteredDevices returned null after an error, dataSet.next()
            // throws, the catch prints it, and an empty list returns.
            dataSet = getDSForPushRegisteredDevices(connection, reportData);
            while (dataSet.next()) {
                JSONObject p = new JSONObject();
                // Each row becomes a JSONObject keyed by the PUSH_REG_DEVICE_COLUMNS names, with
                // null values stored as empty strings.
                for (String str : PUSH_REG_DEVICE_COLUMNS) {
                    String val = dataSet.getString(str);
                    if (val == null) {
                        val = "";
                    }
                    p.put(str, val);
                }
                if (isExport) { //No I18N
                    CommonUtil.escapeFormulaInjectionInJson(p, exportType);
                }
                list.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeQuietly(connection, dataSet);
        }

        return list;
    }

    /**
     * Method to get the DataSet of users who have push registered devices
     *
     * @param connection
     * @param reportData containing report ID, domain name, search string, sorting column, OU list and filter info
     * @return push registered devices DataSet
     */
    public static DataSet getDSForPushRegisteredDevices(Connection connection, JSONObject reportData) {
        DataSet dataSet = null;
        try {
            String domainName = (String) reportData.get("DOMAIN_NAME"); //NO I18N
            String usersTableName = (String) DomainUtil.getDomainUserTableName(domainName);
            // The display columns are added to the shared base query from
            // getSQForPushRegisteredDevices.
            SelectQuery sQuery = getSQForPushRegisteredDevices(usersTableName, reportData);

            RelationalAPI relAPI = RelationalAPI.getInstance();
            sQuery.addSelectColumn(new Column(usersTableName, "SAM_ACCOUNT_NAME")); //No I18N
            sQuery.addSelectColumn(new Column("AaaLogin", "DOMAINNAME")); //No I18N
            sQuery.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID")); //No I18N
            sQuery.addSelectColumn(new Column("ADSMobileRegistration", "DEVICE_INSTALLATION_ID")); //No I18N
            sQuery.addSelectColumn(new Column("ADSMobileApplications", "MAPP_PLATFORM")); //No I18N
            sQuery.addSelectColumn(new Column("ADSMobileRegistration", "DEVICE_MODEL")); //No I18N
            sQuery.addSelectColumn(new Column("ADSMobileRegistration", "DEVICE_OS_VERSION")); //No I18N
            sQuery.addSelectColumn(new Column("ADSMobileRegistration", "MAPP_STATUS")); //No I18N

            // Only the on-screen view is paged, using START_INDEX and NO_OF_OBJECTS as a Range.
            // EXPORT, START_INDEX and NO_OF_OBJECTS must hold Boolean and Integer values, or the
            // cast throws and null is returned.
            if (!(Boolean) reportData.get("EXPORT")) {
                int startIndex = (Integer) reportData.get("START_INDEX");
                int numOfObjects = (Integer) reportData.get("NO_OF_OBJECTS");
                sQuery.setRange(new Range(startIndex, numOfObjects));
            }

            // The sort column is taken from the table that holds it: MAPP_PLATFORM from
            // ADSMobileApplications, device fields from ADSMobileRegistration, DOMAINNAME from
            // AaaLogin, and anything else from the user table.
            String sortColumn = (String) reportData.get("SORT_COLUMN");
            if (sortColumn != null) {
                String table = usersTableName;
                if (sortColumn.equalsIgnoreCase("MAPP_PLATFORM")) { //No I18N
                    table = "ADSMobileApplications";
                } else if (sortColumn.equalsIgnoreCase("DEVICE_MODEL") || sortColumn.equals("DEVICE_OS_VERSION") || sortColumn.equalsIgnoreCase("MAPP_STATUS")) { //No I18N
                    table = "ADSMobileRegistration";
                } else if (sortColumn.equalsIgnoreCase("DOMAINNAME")) { //No I18N
                    table = "AaaLogin";
                }
                sQuery.addSortColumn(new SortColumn(Column.getColumn(table, sortColumn), (Boolean) reportData.get("ASCENDING")));
            }
            dataSet = relAPI.executeQuery(sQuery, connection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The data set is returned open. The caller owns the connection and closes both.
        return dataSet;
    }

    /**
     * To form the SQ which fetches the push registered devices for Push Notification Enrollment Report
     *
     * @param usersTable user table of the given domain
     * @param reportData containing report ID, domain name, search string, sorting column, OU list and filter info
     * @return SelectQuery fetching the push registered devices
     *
     */
    public static SelectQuery getSQForPushRegisteredDevices(String usersTable, JSONObject reportData) {
        // Base query shared by the count and the list. Registrations are joined to AaaLogin by
        // LOGIN_ID, then to the user table by NAME and SAM_ACCOUNT_NAME when a domain is given,
        // and to ADSMobileApplications by MAPP_ID.
        SelectQuery sQuery = new SelectQueryImpl(Table.getTable("ADSMobileRegistration"));
        try {
            // DOMAIN_NAME, SEARCH_STRING and FILTER must be present, since get() throws otherwise
            // and the query returns without joins or criteria.
            String domainName = (String) reportData.get("DOMAIN_NAME");
            String searchString = (String) reportData.get("SEARCH_STRING");
            JSONArray ouList = reportData.optJSONArray("OU_LIST");
            String filter = (String) reportData.get("FILTER");

            sQuery.addJoin(new Join(Table.getTable("ADSMobileRegistration"), Table.getTable("AaaLogin"), new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, 2));
            if (domainName != null) {
                sQuery.addJoin(new Join(Table.getTable("AaaLogin"), Table.getTable(usersTable), new String[]{"NAME"}, new String[]{"SAM_ACCOUNT_NAME"}, 2)); //No I18N
            }
            sQuery.addJoin(new Join(Table.getTable("ADSMobileRegistration"), Table.getTable("ADSMobileApplications"), new String[]{"MAPP_ID"}, new String[]{"MAPP_ID"}, 2));

            Criteria crit = new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0, false); //No I18N
            // OU_LIST is required too. A non-empty list adds an OU criterion that honours
            // INHERIT_CHILD_OUS, which defaults to true.
            if (ouList.length() > 0) {
                crit = crit.and(OUUtil.getOUCriteria(usersTable, ouList, reportData.optBoolean("INHERIT_CHILD_OUS", true))); //No I18N
            }

            // "Android" narrows to MAPP_ID 1 and "IOS" to MAPP_ID 2, ignoring case. "all" or any
            // other value adds nothing.
            if (filter != null && !filter.equals("") && filter.equalsIgnoreCase("Android")) { //No Il8N
                crit = crit.and(new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_ID"), Integer.valueOf(1), 0, false)); //No Il8N
            } else if (filter != null && !filter.equals("") && filter.equalsIgnoreCase("IOS")) { //No Il8N
                crit = crit.and(new Criteria(Column.getColumn("ADSMobileRegistration", "MAPP_ID"), Integer.valueOf(2), 0, false)); //No Il8N
            }

            // Search terms apply to the user table through getSearchCriteria.
            if (searchString != null && !searchString.equals("")) {
                crit = crit.and(getSearchCriteria(usersTable, searchString));
            }
            sQuery.setCriteria(crit);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sQuery;
    }

    /**
     * Removes one push-registered device named by DEVICE_INSTALLATION_ID. The audit runs first,
     * since it reads the device's registration rows. PNEnrollmentHandler then drops the token
     * entry, and MobileOneAuthHandler the push enrollment. A failure in either removal call gives
     * the unexpected_error status key.
     */
    public static JSONObject deleteEnrolledDevice(JSONObject requestObj) throws Exception {
        JSONObject resultObj = new JSONObject();
        try {
            String deviceUniqueID = (String) requestObj.optString("DEVICE_INSTALLATION_ID");
            if (deviceUniqueID != null) {
                addPushDisenrollAudit(deviceUniqueID, requestObj);
                PNEnrollmentHandler.removeOldTokenEntry(deviceUniqueID);
                MobileOneAuthHandler.disenrollForPushNotification(deviceUniqueID);
                resultObj.put("sSTATUS", "adssp.common.text.success_deleted");
            } else {
                resultObj.put("eSTATUS", "adssp.common.text.unexpected_error");
            }
        } catch (Exception e) {
            resultObj.put("eSTATUS", "adssp.common.text.unexpected_error");
            e.printStackTrace();
        }
        return resultObj;

    }

    /**
     * Sends one log-forwarder message per registration row of the device. Each message carries the
     * device model, action and status texts from the resource bundle, the owner's NAME and
     * DOMAINNAME looked up by LOGIN_ID, and the current time for requestObj. No row means no
     * message, and errors are only printed, so deletion continues regardless.
     */
    public static void addPushDisenrollAudit(String deviceUniqueID, JSONObject requestObj) {
        try {
            ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
            Criteria removeCriteria = new Criteria(new Column("ADSMobileRegistration", "DEVICE_INSTALLATION_ID"), deviceUniqueID, 0);
            DataObject appRegdataObject = CommonUtil.getPersistence().get("ADSMobileRegistration", removeCriteria);
            if (!appRegdataObject.isEmpty()) {
                Iterator it = appRegdataObject.getRows("ADSMobileRegistration");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    JSONObject jsonLog = new JSONObject();
                    jsonLog.put("DEVICE_MODEL", (String) r.get("DEVICE_MODEL"));
                    jsonLog.put("ACTION_NAME", rb.getString("adssp.reports.push_notify_rep.push_notification_enrollment"));
                    DataObject obj = CommonUtil.getPersistence().get("AaaLogin", new Criteria(new Column("AaaLogin", "LOGIN_ID"), (Long) r.get("LOGIN_ID"), 0));
                    Iterator it1 = obj.getRows("AaaLogin");
                    while (it1.hasNext()) {
                        Row r1 = (Row) it1.next();
                        jsonLog.put("NAME", r1.get("NAME"));
                        jsonLog.put("DOMAIN_NAME", r1.get("DOMAINNAME"));
                    }
                    jsonLog.put("DATE_TIME", TimeZoneUtil.getPresentDateTime(requestObj, null));
                    jsonLog.put("STATUS", rb.getString("adssp.reports.push_notify_rep.push_notify_removed"));
                    LogForwarderAPI.getInstance().sendMessage(jsonLog);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
