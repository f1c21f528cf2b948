/*
 * Holds the shared constants and table schemas behind the self-service audit reports: single-bit
 * long flags for actions, channels, outcomes and verification methods, arrays that map those flags
 * to localization keys by position, per-report UI column layouts, and default filter masks chosen
 * by report id. The lazily created singleton's constructor builds JSON schema descriptions for
 * eleven audit tables into public static fields and gathers them in auditTables under upper-case
 * table names. getColList then reads one table's column names from that registry, and
 * getDefAuditFilter picks a mask string by testing the report id against the id lists in a fixed
 * order. The static schema fields stay null until getInstance has run once, so code that reads
 * them directly must call getInstance first.
 */
package com.calvodex.adssp.server.reports;

import com.calvodex.adssp.server.reports.audit.BlockedUsersHistoryAuditReportHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Constants and layouts are read statically; only getDefAuditFilter and getColList need the
 * singleton instance that getInstance returns.
 */
public class AuditMgmtUtil {

	/**
	 * Volatile so that the double-checked locking in getInstance hands other threads a fully
	 * constructed object rather than a partly initialized one.
	 */
	private static volatile AuditMgmtUtil handle = null;

	/**
	 * Notification kinds, each a distinct single-bit long (2 is bit 1, 8589934592 is bit 33) so
	 * several can be ORed into one mask; all of these except SMARTCARD_LOGIN are part of
	 * NOTIFY_FILTER, and SMARTCARD_LOGIN is part of USER_ATTEMPTS_FILTER instead.
	 */
	public static final long ENROLLMENT_NOTIFICATION = 2;
	public static final long PWD_EXPIRE_NOTIFICATION = 4;
	public static final long ACC_EXPIRE_NOTIFICATION = 8;
	public static final long PWD_EXPIRED_NOTIFICATION = 33554432L;
	public static final long RP_NOTIFICATION = 16;
	public static final long UA_NOTIFICATION = 32;
	public static final long CP_NOTIFICATION = 64;
	public static final long VC_NOTIFICATION = 128;
	public static final long MAIL_TO_ADMIN_NOTIFICATION = 256;
	public static final long ACC_EXPIRED_NOTIFICATION = 67108864L;
	public static final long VC_LOGIN_NOTIFICATION = 268435456L;
	public static final long ENROLLMENT_ACKNOWLEDGEMENT_NOTIFICATION = 2147483648L;
	public static final long SELF_UPDATE_NOTIFICATION = 4294967296L;
	public static final long BLOCKED_USER_NOTIFICATION = 8589934592L;
	public static final long MFA_NOTIFICATION = 4398046511104L;
	public static final long SMARTCARD_LOGIN = 17592186044416L;

	/**
	 * Outcome bits; 512 | 1024 = 1536, which is MISC_FILTER on its own and is folded into every
	 * other default filter except ID_VERIFICATION_FILTER.
	 */
	public static final long SUCCESS = 512;
	public static final long FAILURE = 1024;
	/**
	 * Change-password variants on bits 45 and 46; CHANGE_PWD_TYPE_IDS pairs them by position with
	 * their label keys.
	 */
	public static final long CHANGE_PASSWORD = 35184372088832L;
	public static final long USER_MUST_CHANGE_PASSWORD = 70368744177664L;

	/**
	 * Delivery channels, matched by position with NOTIFICATIONS, so index 2 (MOBILE) maps to the
	 * push-notification label.
	 */
	public static final long MAIL = 2048;
	public static final long SMS = 4096;
	public static final long MOBILE = 4194304;
	/**
	 * Both SELF_SERVED and AUTOMATIC appear in DELEGATE_IDS and RPUA_TYPE_IDS, and both bits are
	 * included in RPUA_FILTER.
	 */
	public static final long SELF_SERVED = 8192;
	public static final long AUTOMATIC = 16384;

	/**
	 * The nine verification bits listed in IDENTITY_VERIFICATION_IDS are ORed together, with
	 * nothing else, to make ID_VERIFICATION_FILTER.
	 */
	public static final long SECURITY_QA = 32768;
	public static final long VERIFICATION_CODE = 65536;
	public static final long GOOGLE_AUTHENTICATOR = 2097152;

	public static final long RSA_SECURID = 34359738368L;
	public static final long RADIUS_AUTHENTICATOR = 68719476736L;

	public static final long PUSH_AUTHENTICATOR = 274877906944L;
	public static final long FINGER_PRINT_AUTHENTICATOR = 549755813888L;
	public static final long QR_CODE_AUTHENTICATOR = 1099511627776L;
	public static final long TOTP_AUTHENTICATOR = 2199023255552L;

	/**
	 * The verification constants from here on are not part of IDENTITY_VERIFICATION_IDS, so
	 * neither its label pairing nor ID_VERIFICATION_FILTER covers them.
	 */
	public static final long SAML_IDP_AUTHENTICATOR = 1125899906842624L;
	public static final long AD_SECURITY_QA = 2251799813685248L;
	public static final long MICROSOFT_AUTHENTICATOR = 576460752303423488L;
	public static final long YUBIKEY_AUTHENTICATOR = 4611686018427387904L;
	public static final long FIDO_AUTHENTICATOR = 4611686018427387804l;

	/**
	 * Login and self-service action kinds; USR_ATTEMPTS_IDS pairs nine of them with labels, and
	 * USER_ATTEMPTS_FILTER adds SAML_SSO_LOGIN and SMARTCARD_LOGIN on top of those nine.
	 */
	public static final long MANUAL_LOGIN = 131072;
	public static final long SSO_LOGIN = 262144;
	public static final long RP = 524288;
	public static final long UA = 1048576;
	public static final long RSA_LOGIN = 1073741824;
	public static final long VC_LOGIN = 134217728;
	public static final long DUOWEB_LOGIN = 536870912;
	public static final long RADIUS_LOGIN = 17179869184L;

	public static final long MOBILE_AUTO_LOGIN = 137438953472L;
	public static final long SAML_SSO_LOGIN = 8796093022208L;
	public static final long WIN_LOG_TFA = 140737488355328L;
	public static final long SAML_IDP_SSO_LOGIN = 281474976710656L;
	public static final long SAML_SP_SSO_LOGIN = 562949953421312L;
	public static final long SECURITY_QA_LOGIN = 4503599627370496L;
	public static final long GOOGLE_AUTH_LOGIN = 9007199254740992L;
	public static final long PUSH_AUTH_LOGIN = 18014398509481984L;
	public static final long FINGER_PRINT_AUTH_LOGIN = 36028797018963968L;
	public static final long QR_CODE_AUTH_LOGIN = 72057594037927936L;
	public static final long TOTP_AUTH_LOGIN = 144115188075855872L;
	public static final long AD_SECURITY_QA_LOGIN = 288230376151711744L;
	public static final long MICROSOFT_AUTHENTICATOR_LOGIN = 1152921504606846976L;
	public static final long MAC_LOGIN_TFA = 2305843009213693952L;
	public static final long YUBIKEY_AUTHENTICATOR_LOGIN = 1l;
	public static final long LINUX_LOGIN_TFA = 2l;
	public static final long OAUTH_SSO_LOGIN = 4l;

	/**
	 * Push platforms, paired by position with PUSH_NOTIFICATION_DEVICES; both bits are included in
	 * NOTIFY_FILTER alongside the MOBILE channel bit.
	 */
	public static final long ANDROID_NOTIFICATION = 8388608l;
	public static final long IOS_NOTIFICATION = 16777216l;

	/**
	 * Same strings as MAIL_ACTIONS[1] and MAIL_ACTIONS[3], the labels for PWD_EXPIRE_NOTIFICATION
	 * and ACC_EXPIRE_NOTIFICATION, so they stay equal only while those array entries are left
	 * unchanged.
	 */
	public static final String PWD_EXPIRY_NOTIFICATION_TYPE = "adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton";
	public static final String ACC_EXPIRY_NOTIFICATION_TYPE = "adssp.reports.audit_report.notification_delivery_report.account_expire_notificaiton";

	/**
	 * Flag ids and USER_ATTEMPTS keys are matched by index, so both arrays must keep the same
	 * order and length; index 1, for example, pairs SSO_LOGIN with the ntlm label key, and indexes
	 * 7 and 8 pair RP and UA with the reset and unlock keys.
	 */
	public static final long[] USR_ATTEMPTS_IDS = { MANUAL_LOGIN, SSO_LOGIN, RSA_LOGIN, VC_LOGIN, DUOWEB_LOGIN, RADIUS_LOGIN, MOBILE_AUTO_LOGIN, RP, UA };
	public static final String[] USER_ATTEMPTS = { "adssp.reports.audit_report.user_attempts.type_manual_login_text",
            "adssp.reports.audit_report.user_attempts.type_ntlm_login_text", "adssp.reports.audit_report.user_attempts.type_rsa_login_text",
            "adssp.reports.audit_report.user_attempts.type_vc_login_text", "adssp.reports.audit_report.user_attempts.type_duoweb_login_text",
            "adssp.reports.audit_report.user_attempts.type_radius_login_text", "adssp.reports.audit_report.user_attempts.type_mob_auto_login",
            "adssp.reports.audit_report.user_attempts.type_reset_password", "adssp.reports.audit_report.user_attempts.type_unlock_account" };

    /**
     * Paired by index with IDENTITY_VERIFICATION, so RSA_SECURID at index 3 maps to the RSA
     * heading key and TOTP_AUTHENTICATOR at index 8 to the TOTP heading key.
     */
    public static final long[] IDENTITY_VERIFICATION_IDS = { SECURITY_QA, VERIFICATION_CODE, GOOGLE_AUTHENTICATOR, RSA_SECURID, RADIUS_AUTHENTICATOR, PUSH_AUTHENTICATOR,
    		FINGER_PRINT_AUTHENTICATOR, QR_CODE_AUTHENTICATOR, TOTP_AUTHENTICATOR };
    public static final String[] IDENTITY_VERIFICATION = { "adssp.reports.common.text_security_que", "adssp.reports.common.text_verification_code", "adssp.reports.common.text_google_auth",
            "adssp.login.tfa.rsa_heading", "adssp.login.tfa.radius_heading", "adssp.enrollment.push_notification_auth.heading", "adssp.enrollment.finger_print_auth.heading",
            "adssp.enrollment.qr_code_auth.heading", "adssp.enrollment.totp_auth.heading" };

    /**
     * The order differs from declaration order: PWD_EXPIRED_NOTIFICATION sits at index 2 and
     * ACC_EXPIRE_NOTIFICATION at index 3, and MAIL_ACTIONS follows this order, so index 2 yields
     * the password-expired label; reordering one array without the other mislabels notifications.
     */
    public static final long[] MAIL_IDS = { ENROLLMENT_NOTIFICATION, PWD_EXPIRE_NOTIFICATION, PWD_EXPIRED_NOTIFICATION, ACC_EXPIRE_NOTIFICATION, ACC_EXPIRED_NOTIFICATION, RP_NOTIFICATION,
            UA_NOTIFICATION, CP_NOTIFICATION, VC_NOTIFICATION, MAIL_TO_ADMIN_NOTIFICATION, VC_LOGIN_NOTIFICATION, ENROLLMENT_ACKNOWLEDGEMENT_NOTIFICATION, SELF_UPDATE_NOTIFICATION,
            BLOCKED_USER_NOTIFICATION, MFA_NOTIFICATION };
    public static final String[] MAIL_ACTIONS = { "adssp.reports.audit_report.notification_delivery_report.enrollment_notificaiton",
            "adssp.reports.audit_report.notification_delivery_report.password_expire_notificaiton", "adssp.reports.audit_report.notification_delivery_report.password_expired_notificaiton",
            "adssp.reports.audit_report.notification_delivery_report.account_expire_notificaiton", "adssp.reports.audit_report.notification_delivery_report.account_expired_notification",
            "adssp.reports.audit_report.notification_delivery_report.reset_password_notificaiton", "adssp.reports.audit_report.notification_delivery_report.unlock_account_notificaiton",
            "adssp.reports.audit_report.notification_delivery_report.change_password_notificaiton", "adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton",
            "adssp.reports.audit_report.notification_delivery_report.mail_to_admin", "adssp.reports.audit_report.notification_delivery_report.vc_login",
            "adssp.reports.audit_report.notification_delivery_report.enrollment_ack_notification", "adssp.reports.audit_report.notification_delivery_report.self_update_ack_notification",
            "adssp.reports.audit_report.notification_delivery_report.block_user_notification", "adssp.reports.audit_report.notification_delivery_report.mfa_notificaiton" };
            
    /**
     * Index 0 Android and index 1 iOS, matched with the device label keys on the next line.
     */
    public static final long[] PUSH_NOTIFICATION_IDS = { ANDROID_NOTIFICATION, IOS_NOTIFICATION};
	public static final String[] PUSH_NOTIFICATION_DEVICES = { "adssp.reports.audit_report.notification.android", "adssp.reports.audit_report.notification.ios"};

	/**
	 * Index 0 is SUCCESS and index 1 FAILURE, in the same order as the STATUS label keys.
	 */
	public static final long[] STATUS_IDS = { SUCCESS, FAILURE };
	public static final String[] STATUS = { "adssp.common.text.success", "adssp.common.text.failure" };

	/**
	 * DELEGATE_IDS and RPUA_TYPE_IDS hold the same two flags in the same order, each paired with
	 * the same self and automatic labels.
	 */
	public static final long[] DELEGATE_IDS = { SELF_SERVED, AUTOMATIC };
	public static final String[] DELEGATIONS = { "adssp.common.text.self", "adssp.common.text.automatic" };

	public static final long[] RPUA_TYPE_IDS = { SELF_SERVED, AUTOMATIC };
	public static final String[] RPUA_TYPES = { "adssp.common.text.self", "adssp.common.text.automatic" };
    /**
     * Indexed like RPUA_TYPE_IDS: index 0 (SELF_SERVED) maps to the plain reset action text and
     * index 1 (AUTOMATIC) to the automatic one; UA_DB_TEXT follows the same order for unlocks.
     */
    public static final String[] RP_DB_TEXT = { "audit.action.reset_pwd", "audit.action.automatic_reset_pwd" };
    public static final String[] UA_DB_TEXT = { "audit.action.unlocked", "audit.action.automatic_unlock" };

	/**
	 * Index 0 is CHANGE_PASSWORD and index 1 USER_MUST_CHANGE_PASSWORD, paired with the action
	 * text on the next line.
	 */
	public static final long[] CHANGE_PWD_TYPE_IDS = { CHANGE_PASSWORD, USER_MUST_CHANGE_PASSWORD };
	public static final String[] CHANGE_PWD_TYPES = { "audit.action.change_pwd", "adssp.audit.change_pwd.umcp" };

	/**
	 * Three channels paired by position with NOTIFICATIONS; NOTIFICATIONS_CONDITION instead has
	 * four entries, splitting push into Android and iOS keys, so it lines up with NOTIFICATION_IDS
	 * only for indexes 0 and 1.
	 */
	public static final long[] NOTIFICATION_IDS = { MAIL, SMS, MOBILE};
	public static final String[] NOTIFICATIONS = { "adssp.reports.audit_report.notification_delivery_report.mail", "adssp.reports.audit_report.notification_delivery_report.sms", "adssp.reports.audit_report.notification_delivery_report.push_notification"};
    public static final String[] NOTIFICATIONS_CONDITION = { "adssp.reports.audit_report.notification_delivery_report.mail", "adssp.reports.audit_report.notification_delivery_report.sms", "adssp.reports.audit_report.notification_delivery_report.android.push_notification", "adssp.reports.audit_report.notification_delivery_report.ios.push_notification"};

	/**
	 * Registry of every schema built by the constructor, keyed by upper-case table name; it stays
	 * null until getInstance has run, and getColList returns null in that case.
	 */
	public static JSONObject auditTables = null;
    /**
     * Per-table schemas, each holding COLUMNS (column name to definition object), INDEX (column
     * names), PK, and FK for tables that reference another; all are assigned in the constructor
     * and are null before it runs.
     */
    public static JSONObject sspAudit = null;
    public static JSONObject sspNotificationAudit = null;
    public static JSONObject sspUserAttemptsAudit = null;
    public static JSONObject sspSTEMailAudit = null;
    public static JSONObject sspMFAEnrollmentAudit = null;
    public static JSONObject sspMFAAudit = null;
    public static JSONObject sspAuthenticatorAudit = null;
    public static JSONObject sspBlockedUsersAuit = null;
    public static JSONObject idmfAppAccessAudit = null; 
    public static JSONObject sspAppAccessDetails = null;
    public static JSONObject sspAppUserProvisionDetails = null;

    // Default audit filter bit masks for each report group
    public static final String RPUA_FILTER = "26112";
    /**
     * Every MAIL_IDS bit (4413447995902) plus MAIL, SMS and MOBILE (4200448), ANDROID and IOS
     * notifications (25165824) and the two outcome bits (1536) adds up to 4413477363710.
     */
    public static final String NOTIFY_FILTER = "4413477363710";
    /**
     * Just SUCCESS | FAILURE, 512 + 1024; getDefAuditFilter returns it for report id 103 and for
     * any id found in none of the other lists.
     */
    public static final String MISC_FILTER = "1536";
    /**
     * CHANGE_PASSWORD 35184372088832 + USER_MUST_CHANGE_PASSWORD 70368744177664 + 1536 for the two
     * outcomes = 105553116268032.
     */
    public static final String CHANGE_PWD_FILTER = "105553116268032";
    /**
     * Sum of the nine IDENTITY_VERIFICATION_IDS bits and nothing more, so unlike the other masks
     * it carries neither SUCCESS nor FAILURE.
     */
    public static final String ID_VERIFICATION_FILTER = "4226250014720";
    /**
     * The nine USR_ATTEMPTS_IDS bits (156365619200) plus SAML_SSO_LOGIN and SMARTCARD_LOGIN
     * (26388279066624) plus 1536 for the two outcomes.
     */
    public static final String USER_ATTEMPTS_FILTER = "26544644687360";

    /**
     * Covers both the reset-password (101) and unlock (102) reports, which share RPUA_FILTER.
     */
    public static final List RPUA_REPORT_IDS = Arrays.asList(new String[] { "101", "102" });
	/**
	 * Tests the id lists in order: user attempts, notifications, reset/unlock, identity
	 * verification, change password, then falls back to MISC_FILTER. For example "102" is only in
	 * RPUA_REPORT_IDS and yields "26112", while "103", an unlisted id or null matches none of the
	 * lists and yields "1536". The lists are static fields declared further down, but they are set
	 * during class loading, before any instance can call this.
	 */
	public String getDefAuditFilter(String reportId){
		return USER_ATTEMPTS_IDS.contains(reportId)?USER_ATTEMPTS_FILTER:NOTIFY_REPORT_IDS.contains(reportId)?NOTIFY_FILTER:RPUA_REPORT_IDS.contains(reportId)?RPUA_FILTER:ID_VERIFICATION_REPORT_IDS.contains(reportId)?ID_VERIFICATION_FILTER:CHANGE_PWD_IDS.contains(reportId)?CHANGE_PWD_FILTER:MISC_FILTER;
	}
	
    /**
     * Lists of id strings used as membership sets; contains compares against String values, so a
     * numeric report id must be turned into its decimal text first or it will never match.
     */
    public static final List UA_REPORT_IDS = Arrays.asList(new String[] { "102" });
    public static final List RP_REPORT_IDS = Arrays.asList(new String[] { "101" });
    public static final List NOTIFY_REPORT_IDS = Arrays.asList(new String[] { "110" });
    public static final List MISC_REPORT_IDS = Arrays.asList(new String[] { "103" });
    public static final List CHANGE_PWD_IDS = Arrays.asList(new String[] { "108" });
    public static final List ID_VERIFICATION_REPORT_IDS = Arrays.asList(new String[] { "106" });
    public static final List USER_ATTEMPTS_IDS = Arrays.asList(new String[] { "111" });
    public static final List APPLICATION_ACCESS_IDS = Arrays.asList(new String[] { "113" });
    public static final List USER_PROVISIONING_IDS = Arrays.asList(new String[] { "114" });
    /**
     * Both MFA trust report ids are grouped here; getDefAuditFilter does not test this list, so
     * these ids get MISC_FILTER.
     */
    public static final List MFA_TRUST_REPORT_IDS = Arrays.asList(new String[] { "136", "137" });

    /**
     * Notification report layout: ids, column keys, display keys, filter type codes, visibility
     * and sort flags are read by position, so index 8 is ERROR_MESSAGE shown under the
     * delivery-status key, and SHOW_ATTEMPTS at index 10 has an empty display key.
     */
    public static final int[] NOTIFY_UI_COLUMNS_ID = { 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211 };
    public static final String[] NOTIFY_UI_COLUMNS = { "NAME", "TIME", "ACTION_NAME", "NOTIFICATION_CATEGORY", "NOTIFICATION_TYPE", "NOTIFICATION_SENT_TO","DOMAIN_NAME", "SENT_COUNT", "ERROR_MESSAGE", "SCHEDULE_NAME", "SHOW_ATTEMPTS" };
    public static final String[] NOTIFY_UI_COLUMNS_DISP = { "adssp.reports.common.text.audit_login_name", "adssp.reports.common.text.audit_sent_on", "adssp.reports.audit_rep.column.action_name", "adssp.reports.audit_rep.column.category_name","adssp.reports.audit_rep.column.notify_type" ,"adssp.reports.audit_rep.column.notification_sent_to","adssp.common.text.domain_name","adssp.reports.notify_audit_rep.column.count", "adssp.common.text.delivery_status","adssp.reports.notify.audit_rep.column.scheduler_report","" };
    public static final String[] NOTIFY_UI_SEARCH_COLUMNS = { NOTIFY_UI_COLUMNS[0] };
    /**
     * Filter columns are picked by index from NOTIFY_UI_COLUMNS: NAME, ACTION_NAME,
     * NOTIFICATION_CATEGORY, NOTIFICATION_TYPE, ERROR_MESSAGE and SCHEDULE_NAME; Java only allows
     * this because NOTIFY_UI_COLUMNS is declared above.
     */
    public static final String[] NOTIFY_UI_FILTER_COLUMNS = { NOTIFY_UI_COLUMNS[0], NOTIFY_UI_COLUMNS[2], NOTIFY_UI_COLUMNS[3],NOTIFY_UI_COLUMNS[4], NOTIFY_UI_COLUMNS[8],NOTIFY_UI_COLUMNS[9] };
    public static final int[] NOTIFY_UI_FILTER_COLUMNS_TYPES = { 1, 3, 10, 10, 10, 1, 1, 0, 7, 1, 1 };
    public static final boolean[] NOTIFY_UI_VISIBLE_COLUMNS = { true, true, true, true, true, true, true, true, true, true, true };
    /**
     * Sorting is switched off only for NOTIFICATION_SENT_TO (index 5) and ERROR_MESSAGE (index 8).
     */
    public static final boolean[] NOTIFY_UI_SORT_COLUMNS = { true, true, true, true, true, false, true, true, false, true, true };

    /**
     * Reset-password report layout; HOST_WITH_IP is not a column of any table defined in the
     * constructor, whose rows store HOST and IP separately, as AUDIT_QUERY_COLUMNS fetches them.
     */
    public static final int[] RP_UI_COLUMNS_ID = { 301, 302, 303, 304, 305, 306, 307, 308 };
    public static final String[] RP_UI_COLUMNS = { "NAME", "TIME", "HOST_WITH_IP", "DOMAIN_NAME", "NO_OF_ATTEMPT", "TYPE", "ERROR_MESSAGE" };
    public static final String[] RP_UI_COLUMNS_DISP = { "adssp.reports.common.text.audit_login_name", "adssp.reports.common.text.time", "adssp.reports.common.text.audit_from_adress",
            "adssp.common.text.domain_name", "adssp.reports.audit_report.total_attempt", "adssp.common.text.type", "adssp.reports.common.text.status", "" };
    /**
     * Searchable by NAME and HOST_WITH_IP; filterable by TYPE (index 5) and ERROR_MESSAGE (index
     * 6), and ERROR_MESSAGE is the one unsortable column.
     */
    public static final String[] RP_UI_SEARCH_COLUMNS = { RP_UI_COLUMNS[0], RP_UI_COLUMNS[2] };
    public static final String[] RP_UI_FILTER_COLUMNS = { RP_UI_COLUMNS[5], RP_UI_COLUMNS[6] };
    public static final int[] RP_UI_FILTER_COLUMNS_TYPES = { 1, 3, 1, 1, 0, 10, 7, 1 };
    public static final boolean[] RP_UI_VISIBLE_COLUMNS = { true, true, true, true, true, true, true, true };
    public static final boolean[] RP_UI_SORT_COLUMNS = { true, true, true, true, true, true, false, true };

    /**
     * Unlock-account layout matches the reset-password one column for column; only the 40x ids
     * differ.
     */
    public static final int[] UA_UI_COLUMNS_ID = { 401, 402, 403, 404, 405, 406, 407, 408 };
    public static final String[] UA_UI_COLUMNS = { "NAME", "TIME", "HOST_WITH_IP", "DOMAIN_NAME", "NO_OF_ATTEMPT", "TYPE", "ERROR_MESSAGE" };
    public static final String[] UA_UI_COLUMNS_DISP = { "adssp.reports.common.text.audit_login_name", "adssp.reports.common.text.time", "adssp.reports.common.text.audit_from_adress",
            "adssp.common.text.domain_name", "adssp.reports.audit_report.total_attempt", "adssp.common.text.type", "adssp.reports.common.text.status", "" };
    public static final String[] UA_UI_SEARCH_COLUMNS = { UA_UI_COLUMNS[0], UA_UI_COLUMNS[2] };
    public static final String[] UA_UI_FILTER_COLUMNS = { UA_UI_COLUMNS[5], UA_UI_COLUMNS[6] };
    public static final int[] UA_UI_FILTER_COLUMNS_TYPES = { 1, 3, 1, 1, 0, 10, 7, 1 };
    public static final boolean[] UA_UI_VISIBLE_COLUMNS = { true, true, true, true, true, true, true, true };
    public static final boolean[] UA_UI_SORT_COLUMNS = { true, true, true, true, true, true, false, true };

    /**
     * The miscellaneous layout has no TYPE column, so ERROR_MESSAGE moves to index 5 and is the
     * only filter column.
     */
    public static final int[] MISC_UI_COLUMNS_ID = { 501, 502, 503, 504, 505, 506, 507 };
    public static final String[] MISC_UI_COLUMNS = { "NAME", "TIME", "HOST_WITH_IP", "DOMAIN_NAME", "NO_OF_ATTEMPT", "ERROR_MESSAGE" };
    public static final String[] MISC_UI_COLUMNS_DISP = { "adssp.reports.common.text.audit_login_name", "adssp.reports.common.text.time", "adssp.reports.common.text.audit_from_adress",
            "adssp.common.text.domain_name", "adssp.reports.audit_report.total_attempt", "adssp.reports.common.text.status", "" };
    public static final String[] MISC_UI_SEARCH_COLUMNS = { MISC_UI_COLUMNS[0], MISC_UI_COLUMNS[2] };
    public static final String[] MISC_UI_FILTER_COLUMNS = { MISC_UI_COLUMNS[5] };
    public static final int[] MISC_UI_FILTER_COLUMNS_TYPES = { 1, 3, 1, 1, 0, 7, 1 };
    public static final boolean[] MISC_UI_VISIBLE_COLUMNS = { true, true, true, true, true, true, true };
    public static final boolean[] MISC_UI_SORT_COLUMNS = { true, true, true, true, true, false, true };

    /**
     * The identity-verification layout has no ERROR_MESSAGE column; TYPE at index 4 is the sole
     * filter column and every column is sortable.
     */
    public static final int[] ID_VERIFICATION_UI_COLUMNS_ID = { 601, 602, 603, 604, 605, 606, 607 };
    public static final String[] ID_VERIFICATION_UI_COLUMNS = { "NAME", "TIME", "HOST_WITH_IP", "DOMAIN_NAME", "TYPE", "NO_OF_ATTEMPT" };
    public static final String[] ID_VERIFICATION_UI_COLUMNS_DISP = { "adssp.reports.common.text.audit_login_name", "adssp.reports.common.text.time", "adssp.reports.common.text.audit_from_adress",
            "adssp.common.text.domain_name", "adssp.common.text.identity_type", "adssp.reports.audit_report.total_attempt", "" };
    public static final String[] ID_VERIFICATION_UI_SEARCH_COLUMNS = { ID_VERIFICATION_UI_COLUMNS[0], ID_VERIFICATION_UI_COLUMNS[2] };
    public static final String[] ID_VERIFICATION_UI_FILTER_COLUMNS = { ID_VERIFICATION_UI_COLUMNS[4] };
    public static final int[] ID_VERIFICATION_UI_FILTER_COLUMNS_TYPES = { 1, 3, 1, 1, 10, 0, 1 }; 
    public static final boolean[] ID_VERIFICATION_UI_VISIBLE_COLUMNS = { true, true, true, true, true, true, true };
    public static final boolean[] ID_VERIFICATION_UI_SORT_COLUMNS = { true, true, true, true, true, true, true  };

    /**
     * Change-password layout matches the reset-password one column for column, with 70x ids.
     */
    public static final int[] CP_UI_COLUMNS_ID = { 701, 702, 703, 704, 705, 706, 707, 708 };
    public static final String[] CP_UI_COLUMNS = { "NAME", "TIME", "HOST_WITH_IP", "DOMAIN_NAME", "NO_OF_ATTEMPT", "TYPE", "ERROR_MESSAGE" };
    public static final String[] CP_UI_COLUMNS_DISP = { "adssp.reports.common.text.audit_login_name", "adssp.reports.common.text.time", "adssp.reports.common.text.audit_from_adress",
            "adssp.common.text.domain_name", "adssp.reports.audit_report.total_attempt", "adssp.common.text.type", "adssp.reports.common.text.status", "" };
    public static final String[] CP_UI_SEARCH_COLUMNS = { CP_UI_COLUMNS[0], CP_UI_COLUMNS[2] };
    public static final String[] CP_UI_FILTER_COLUMNS = { CP_UI_COLUMNS[5], CP_UI_COLUMNS[6] };
    public static final int[] CP_UI_FILTER_COLUMNS_TYPES = { 1, 3, 1, 1, 0, 10, 7, 1 };
    public static final boolean[] CP_UI_VISIBLE_COLUMNS = { true, true, true, true, true, true, true, true };
    public static final boolean[] CP_UI_SORT_COLUMNS = { true, true, true, true, true, true, false, true };

    /**
     * Column names for the general audit queries; besides SSPAudit's stored columns it lists NAME,
     * DOMAIN_NAME and NO_OF_ATTEMPT, which SSPAudit's COLUMNS do not define.
     */
    public static final String[] AUDIT_QUERY_COLUMNS = { "LOGIN_ID", "USER_ID", "NAME", "DOMAIN_NAME", "ERROR_MESSAGE", "HOST", "IP", "TYPE", "STATUS", "TIME","NO_OF_ATTEMPT" };
    public static final String[] NOTIFY_AUDIT_QUERY_COLUMNS = { "DOMAIN_NAME","STATUS","ERROR_MESSAGE","TIME","SENT_COUNT","ACTION_NAME","NOTIFICATION_CATEGORY","NAME","NOTIFICATION_TYPE","NOTIFICATION_SENT_TO","SCHEDULE_NAME"};
    /**
     * Reads LOGIN_NAME rather than NAME, matching the user-attempts table, which stores the typed
     * login name instead of LOGIN_ID and USER_ID.
     */
    public static final String[] USER_ATTEMPTS_QUERY_COLUMNS = { "LOGIN_NAME", "DOMAIN_NAME", "HOST", "IP", "TIME", "TYPE", "STATUS", "ERROR_MESSAGE", "NO_OF_ATTEMPT" };

    /**
     * Written as single-quoted, comma-separated literals so the whole string can be spliced into
     * an SQL IN list; new action keys have to be added in the same quoted form.
     */
    public static final String IDENTITY_VERIFICATION_FAILURES_TYPES = "'audit.action.security_ques','audit.action.verification_code',"
    																+ "'audit.action.authenticator_code','audit.action.ms_authenticator_code',"
                                                                    + "'audit.action.rsa_authentication','audit.action.radius_authentication',"
                                                                    + "'audit.action.mobile_app_auth.push','audit.action.mobile_app_auth.finger_print',"
                                                                    + "'audit.action.mobile_app_auth.qr_code','audit.action.mobile_app_auth.totp',"
                                                                    + "'audit.action.saml_idp_authentication','audit.action.ad_security_ques',"
                                                                    + "'audit.action.yk_authenticator_code','audit.action.zoho_one_authenticator_code',"
                                                                    + "'audit.action.backup_verification_code','audit.action.custom_totp_authenticator_code',"
                                                                    + "'audit.action.azure_nps_mfa', 'audit.action.fido_auth'";
    
    /**
     * Column names for authenticator detail rows; apart from TIME these are the names used in
     * SSPAuthenticatorAudit's COLUMNS.
     */
    public static final String[] MFA_USAGE_AUTH_DETAILS_COLUMNS = { "AUTHENTICATOR_ID", "AUTHENTICATOR_CONFIG_NAME", "TIME", "ACCESS_MODE_DISPLAY_NAME", "ACCESS_IP", "ACCESS_HOST_NAME", "STATUS_TYPE", "STATUS_MESSAGE" };
    
    /**
     * Application-access report layout; every per-column array here is read by the same position
     * as APPLICATION_ACCESS_UI_COLUMNS.
     */
    public static final int[] APPLICATION_ACCESS_UI_COLUMNS_ID = { 801, 802, 803, 804, 805, 806, 807, 808, 809, 810, 811 };
    public static final String[] APPLICATION_ACCESS_UI_COLUMNS = { "NAME", "TIME", "HOST_WITH_IP", "DOMAIN_NAME", "POLICY_NAME", "APPLICATION_NAME", "MODULE", "IS_IDP_INITIATED", "NO_OF_ATTEMPT", "ERROR_MESSAGE", "SHOW_ATTEMPTS" };
    public static final String[] APPLICATION_ACCESS_UI_COLUMNS_DISP = { "adssp.reports.common.text.audit_login_name", "adssp.reports.audit_report.column.accessedTime", "adssp.reports.audit_report.column.accessedFrom", "adssp.common.text.domain_name", "adssp.common.text.policy_name", "adssp.reports.audit_report.application_name", "adssp.reports.audit_report.module", "adssp.reports.audit_report.initiatedFlow", "adssp.reports.audit_report.total_attempt", "adssp.reports.common.text.status", "" };
    /**
     * Searchable by NAME, HOST_WITH_IP, POLICY_NAME and APPLICATION_NAME (indexes 0, 2, 4 and 5).
     */
    public static final String[] APPLICATION_ACCESS_UI_SEARCH_COLUMNS = { APPLICATION_ACCESS_UI_COLUMNS[0], APPLICATION_ACCESS_UI_COLUMNS[2], APPLICATION_ACCESS_UI_COLUMNS[4], APPLICATION_ACCESS_UI_COLUMNS[5] };
    public static final String[] APPLICATION_ACCESS_UI_FILTER_COLUMNS = { APPLICATION_ACCESS_UI_COLUMNS[0], APPLICATION_ACCESS_UI_COLUMNS[4], APPLICATION_ACCESS_UI_COLUMNS[5],APPLICATION_ACCESS_UI_COLUMNS[6], APPLICATION_ACCESS_UI_COLUMNS[7], APPLICATION_ACCESS_UI_COLUMNS[9]};
    public static final int[] APPLICATION_ACCESS_UI_FILTER_COLUMNS_TYPES = { 1, 3, 1, 1, 1, 1, 10, 10, 0, 7, 1 };
    /**
     * DOMAIN_NAME (index 3) is hidden, unsortable and left out of exports; NO_OF_ATTEMPT and
     * SHOW_ATTEMPTS are visible but not exported.
     */
    public static final boolean[] APPLICATION_ACCESS_UI_VISIBLE_COLUMNS = { true, true, true, false, true, true, true, true, true, true, true };
    public static final boolean[] APPLICATION_ACCESS_UI_SORT_COLUMNS = { true, true, true, false, true, true, true, false, true, false, true };
    public static final boolean[] APPLICATION_ACCESS_UI_EXPORT_COLUMNS = { true, true, true, false, true, true, true, true, false, true, false };
    
    /**
     * User-provisioning layout; DOMAIN_NAME and PROVISION_OPERATION are hidden, unsortable and not
     * exported, and NO_OF_ATTEMPT and SHOW_ATTEMPTS are also left out of exports.
     */
    public static final int[] USER_PROVISIONING_UI_COLUMNS_ID = { 901, 902, 903, 904, 905, 906, 907, 908, 909, 910 };
    public static final String[] USER_PROVISIONING_UI_COLUMNS = { "NAME", "TIME", "HOST_WITH_IP", "DOMAIN_NAME", "POLICY_NAME", "APPLICATION_NAME", "PROVISION_OPERATION", "NO_OF_ATTEMPT", "ERROR_MESSAGE", "SHOW_ATTEMPTS" };
    public static final String[] USER_PROVISIONING_UI_COLUMNS_DISP = { "adssp.reports.common.text.audit_login_name", "adssp.reports.common.text.time", "adssp.reports.common.text.audit_from_adress", "adssp.common.text.domain_name", "adssp.common.text.policy_name", "adssp.reports.audit_report.application_name", "adssp.reports.audit_report.provision_operation", "adssp.reports.audit_report.total_attempt", "adssp.reports.common.text.status", "" };
    public static final String[] USER_PROVISIONING_UI_SEARCH_COLUMNS = { USER_PROVISIONING_UI_COLUMNS[0], USER_PROVISIONING_UI_COLUMNS[2], USER_PROVISIONING_UI_COLUMNS[4], USER_PROVISIONING_UI_COLUMNS[5] };
    public static final String[] USER_PROVISIONING_UI_FILTER_COLUMNS = { USER_PROVISIONING_UI_COLUMNS[0], USER_PROVISIONING_UI_COLUMNS[4], USER_PROVISIONING_UI_COLUMNS[5], USER_PROVISIONING_UI_COLUMNS[8]};
    public static final int[] USER_PROVISIONING_UI_FILTER_COLUMNS_TYPES = { 1, 3, 1, 1, 1, 1, 10, 0, 7, 1 };
    public static final boolean[] USER_PROVISIONING_UI_VISIBLE_COLUMNS = { true, true, true, false, true, true, false, true, true, true };
    public static final boolean[] USER_PROVISIONING_UI_SORT_COLUMNS = { true, true, true, false, true, true, false, true, false, true };
    public static final boolean[] USER_PROVISIONING_UI_EXPORT_COLUMNS = { true, true, true, false, true, true, false, false, true, false };
    /**
     * Query column lists for the two application reports; HOST and IP are fetched separately even
     * though the UI shows a single HOST_WITH_IP column.
     */
    public static final String[] APPLICATION_ACCESS_QUERY_COLUMNS  = { "NAME", "DOMAIN_NAME", "HOST", "IP", "TIME", "POLICY_NAME", "APPLICATION_NAME", "MODULE", "IS_IDP_INITIATED", "STATUS", "ERROR_MESSAGE", "NO_OF_ATTEMPT"};
    public static final String[] USER_PROVISIONING_QUERY_COLUMNS = { "NAME", "DOMAIN_NAME", "HOST", "IP", "TIME", "POLICY_NAME", "APPLICATION_NAME", "PROVISION_OPERATION",  "STATUS", "ERROR_MESSAGE", "NO_OF_ATTEMPT"};

    public static final String SSP_AUDIT = "SSPAudit";

    /**
     * Report ids held as Integers, unlike the String id lists above; the reference is final but
     * the ArrayList itself can still be modified at runtime.
     */
    public static final ArrayList<Integer> AUTH_DETAILS_AVAILABLE_REPORTS = new ArrayList<Integer>(Arrays.asList(131, 132, 133));
	private static final Logger LOGGER = Logger.getLogger(AuditMgmtUtil.class.getName());;

    /**
     * Lazily creates the single instance with double-checked locking: the first check avoids the
     * lock once handle is set, and the second, inside the lock, stops two threads that both saw
     * null from each running the constructor.
     */
    public static AuditMgmtUtil getInstance() {
        if (handle == null) {
            synchronized (AuditMgmtUtil.class) {
                if (handle == null) {
                    handle = new AuditMgmtUtil();
                }
            }
        }
        return handle;
    }

    /**
     * Private so that only getInstance creates it; besides the instance, it fills the static
     * schema fields and the auditTables registry that getColList reads.
     */
    private AuditMgmtUtil() {
        try {
            // Skips rebuilding when the static registry is already set, so existing schema objects
            // are never replaced.
            if (auditTables != null) {
                return;
            }
            // org.json parses these leniently: single-quoted strings are accepted, unquoted words
            // such as BIGINT and NCHAR become plain strings, and NULL becomes JSONObject.NULL
            // rather than a Java null. Each definition is created once and may be passed to
            // several tables below.
            JSONObject TIME = new JSONObject("{'type':BIGINT, " + "	'desc':'Time at which created',			" + "		'default':0}");
            
            JSONObject HOST = new JSONObject("{'type':NCHAR," + "	'desc':'Machine Name', " + "      			" + "		'length':255," + "		'default':NULL}");
            JSONObject IP = new JSONObject("{'type':NCHAR," + "	'desc':'IP', " + "		       			" + "		'length':100," + "		'default':NULL}");
            JSONObject TYPE = new JSONObject("{'type':NCHAR," + "	'desc':'Type of the Action'," + "      		" + "		'length':100," + "		'default':NULL}");
            JSONObject ACCESS_MODE = new JSONObject("{'type':NCHAR," + "	'desc':'Access Mode'," + "   		" + "		'length':20 }");

            // NAME allows 50 characters, while NAME_STE and LOGIN_NAME allow 255.
            JSONObject NAME = new JSONObject("{'type':NCHAR," + "	'desc':'Name of the user'," + "		'length':50," + "		'default':NULL}");
            JSONObject DOMAIN_NAME = new JSONObject("{'type':NCHAR," + "	'desc':'Domain Name', " + "      			" + "		'length':250," + "		'default':NULL}");
            JSONObject ERROR_MESSAGE = new JSONObject("{'type':NCHAR," + "	'desc':'Message at the failure', " + "  		 	" + "		'length':2000}");
            JSONObject SCHEDULE_NAME = new JSONObject("{'type':NCHAR," + "	'desc':'Name of the scheduler/report', " + "  		 	" + "		'length':255 }");
            JSONObject UNIQUE_GENERATION_ID = new JSONObject("{'type':NCHAR," + "	'desc':'A unique id for each report generation.', " + "  		 	" + "		'length':255," + " 'default':0, "
                    + "   'nullable':false}");

            JSONObject DELIVERED_TIME = new JSONObject("{'type':BIGINT," + "	'desc':'At what time mail deliverd'," + "		'default':0," + "		'nullable':false}");

            // Both ids are non-null BIGINTs that default to 0.
            JSONObject LOGIN_ID = new JSONObject("{'type':BIGINT," + "	'desc':'Login ID of User', " + "			" + "		'default':0," + "		'nullable':false}");
            JSONObject USER_ID = new JSONObject("{'type':BIGINT," + "	'desc':'Target User', " + "      			" + "		'default':0," + "		'nullable':false}");

            JSONObject LOGIN_NAME = new JSONObject("{'type':NCHAR," + "	'desc':'Login Name used to login', " + "		'length':255," + "		'nullable':false}");
            JSONObject NOTIFICATION_TYPE = new JSONObject("{'type':NCHAR," + "	'desc':'Type of the notification', " + "		'length':200, " + "		'nullable':false}");
            JSONObject ACTION_NAME = new JSONObject("{'type':NCHAR," + "	'desc':'For which action mail has been sent'," + "	'length':200, " + "		'nullable':false}");
            // This one definition is used for STATUS in SSPAudit, user-attempts and STE mail rows
            // and for STATUS_TYPE in the three MFA tables; its default of 0 records a failure
            // unless a writer stores 1.
            JSONObject STATUS = new JSONObject("{'type':INTEGER," + "	'desc':'Status of the Action - Boolean values 0 : failure, 1 : Success','nullable':false,'default':0}");
            JSONObject POLICY_NAME = new JSONObject("{'type':NCHAR," + "	'desc':'Policy name of user'," + "	'length':250}");
           JSONObject CA_RULE_NAME = new JSONObject("{'type':NCHAR," + "	'desc':'Conditional Access Rule if Applied'," + "	'length':250}");

            // The _STE variants differ from the general definitions mainly in defaults: times
            // default to -1 instead of 0, and the name defaults to '--' with length 255 and is
            // non-null.
            JSONObject OBJECT_GUID = new JSONObject("{'type':NCHAR,        'desc':'GUID of user',  'length':200,           'nullable':true}");
            JSONObject TIME_STE = new JSONObject("{'type':BIGINT,       'desc':'Time at which created',                 'default':-1,      'nullable':false}");
            JSONObject DELIVERED_TIME_STE = new JSONObject("{'type':BIGINT,       'desc':'Time at which delivered',                       'default':-1,   'nullable':false}");
            JSONObject NAME_STE = new JSONObject("{'type':NCHAR,        'desc':'Name of the user',                      'length':255,           'default':'--', 'nullable':false }");
            JSONObject NOTIFICATION_TYPE_STE = new JSONObject(
                    "{'type':NCHAR,        'desc':'Notification Type',                     'length':255,           'default':'adssp.reports.audit_report.notification_delivery_report.mail', 'nullable':true}");
            // Default is the password-expire label, MAIL_ACTIONS[1]; that array is set during
            // class loading, before getInstance can run this constructor, so the concatenation
            // sees its contents.
            JSONObject ACTION_NAME_STE = new JSONObject(
                    "{'type':NCHAR,        'desc':'For which action mail has been sent',   'length':255, 'default':'" + MAIL_ACTIONS[1] + "',                 'nullable':true}");
            JSONObject NOTIFICATION_CATEGORY = new JSONObject(
                    "{'type':NCHAR,        'desc':'For which action mail has been sent',   'length':255, 'default':'adssp.reports.audit_report.notification_delivery_report.category.enduser',                 'nullable':true}");
            JSONObject NOTIFICATION_SENT_TO = new JSONObject(
            		"{'type':SCHAR," + "	'desc':'To store which mailIds or mobileNumbers or devices got notified based on their notification type. Currently mailIds only supported.', " + " 	'length':-1}");

            JSONObject AUDIT_ID = new JSONObject("{'type':BIGINT, " + 
            	"   desc':'Audit Id performed MFA action', " + 
            	"   'nullable':false}");
            
            JSONObject AUDIT_TYPE_ID = new JSONObject("{'type':INTEGER, " + 
                	"   desc':'Id for [Identity Verification, Enroll, Dis_enroll, BackupCode Generation, BackupCode Verification] '}");
            
            JSONObject MODULE_ID = new JSONObject("{'type':INTEGER, " + 
                	"   desc':'Id for mfa module types (e.g)(RP/UA/Login) '}");
            
            JSONObject ENROLLED_BY = new JSONObject("{'type':NCHAR," + "	'desc':'login Name of the user who did enrollment/disenrollment action', " + "	'nullable':false}");
            
            JSONObject ENROLLED_BY_DOMAIN_NAME = new JSONObject("{'type':NCHAR," + "	'desc':'Name of the domain for enrolled by users', " + " 'length':250}");
            
            JSONObject ACCESS_MODE_ID = new JSONObject("{'type':INTEGER," + "	'desc':'ID of the MFAAccessMode.', " + "	'nullable':false}");
            JSONObject USER_AGENT = new JSONObject("{'type':NCHAR," + "	'desc':'browser user agent name'," + "	'length':1000, " + 	"	'nullable':false}");
            JSONObject MFA_AUDIT_TIME = new JSONObject("{'type':BIGINT, " + "	'desc':'Time at which audited',			" + "		'default':0}");
            JSONObject MFA_AUDIT_HOST = new JSONObject("{'type':NCHAR," + "	'desc':'MFA attempted from host name ', " + " 'length':255 }");
            JSONObject MFA_AUDIT_IP = new JSONObject("{'type':NCHAR," + "	'desc':'IP', " + "		       			" + "		'length':250," + "		'default':NULL}");
            JSONObject MFA_STATUS_MESSAGE = new JSONObject("{'type':NCHAR," + "	'desc':'audit status message.', 'length':2000}");
            
            JSONObject AUTHENTICATOR_ID = new JSONObject("{'type':BIGINT, " + 
                	"   desc':'Authenticator ID for the performed MFA action', " + 
                	"   'nullable':false}");
            
            JSONObject AUTHENTICATOR_CONFIG_NAME = new JSONObject("{'type':NCHAR, " + 
            		"   desc':'Name of the authenticator ', " + 
            		"   'length':250, " +
                	"   'nullable':false}");
            
            JSONObject BLOCKED_TIME = new JSONObject("{'type': BIGINT," + "	'desc':'It indicates the time in milliseconds in which the user is blocked'," + "		'nullable':false}");
            JSONObject UNBLOCK_TIME = new JSONObject("{'type': BIGINT," + "	'desc':'It indicates the time in milliseconds in which the user is unblocked'," + "		'nullable':false}");
            JSONObject BAD_ATTEMPTS_COUNT = new JSONObject("{'type': TINYINT," + "	'desc':'Number of bad attempts made by user in-order to get the account locked'," + "		'nullable':false}");
            JSONObject ATTEMPTS_RESET_TIME = new JSONObject("{'type':BIGINT," + "	'desc':'Indicates the failure attempts count reset time', " + " 'nullable':false, " + " 'default':0}");
            JSONObject UNBLOCKED_BY = new JSONObject("{'type':NCHAR," + "	'desc':'The technician who unblocked the user (if the value is null, then user is automatically unblocked after blocked time)', " + " 'length':500," + "	'nullable': true}");
            JSONObject BLOCKED_USER_POLICY_NAME = new JSONObject("{'type':NCHAR," + "	'desc':'The policy based on which the user is blocked',  " + "	'length':250}");
            
            // Definitions for the application-access and provisioning tables; ACCESS_ID is marked
            // unique and is the key that SSPAppAccessDetails uses to point back at
            // IDMFAppAccessAudit.
            JSONObject ACCESS_ID = new JSONObject("{'type':BIGINT,  'desc':'Unique key of the table.',  'nullable':false, 'unique':true}");
            JSONObject APP_CONFIG_ID = new JSONObject("{'type':BIGINT,  'desc':'Foriegn key which maps to app in IDMFAppConfig table.',     'nullable':false}");
            JSONObject MODULE = new JSONObject("{'type':NCHAR,  'desc':'SSO Module whether using SAML or OAuth/OpenId Connect.',    'length':255}");
            JSONObject ACCESS_STATUS = new JSONObject("{'type':BOOLEAN, 'desc':'Whether the application access was successful or failure'}");
            JSONObject REMARKS = new JSONObject("{'type':NCHAR, 'desc':'Whether the application access was successful or failure',  'length':2000}");
            JSONObject CLIENT_DETAILS = new JSONObject("{'type':BLOB,   'desc':'Client details like ip, os, browser_agent.'}");
            JSONObject IS_IDP_INITIATED = new JSONObject("{'type':BOOLEAN,  'desc':'Whether SP or IDP initiated flow was used to access the app.'}");
            JSONObject USER_NAME = new JSONObject("{'type':NCHAR,  'desc':'Login Name used to login',      'length':250}");
            JSONObject TIME_STAMP = new JSONObject("{'type':BIGINT,  'desc':'Time at which created'}");
            JSONObject POLICY_ID = new JSONObject("{'type':BIGINT,   'desc':'Policy ID of User',         'nullable':false,  'unique':false}");
            JSONObject APPLICATION_NAME = new JSONObject("{'type':NCHAR,    'desc':'Application Name',                  'length':250}");
            JSONObject IS_SUCCESS = new JSONObject("{'type':BOOLEAN,  'desc':'User provisioning status.', 'nullable':true, 'default':false}");
            JSONObject STATUS_MESSAGE = new JSONObject("{'type':NCHAR, 'desc':'User provisioning status Message',  'length':250}");
            JSONObject PROVISION_OPERATION = new JSONObject("{'type':BIGINT,  'desc':'Provisioning operation bit. CREATE Operation - 1', 'unique':false}");
            

            // Each table is built with a double-brace initializer: an anonymous JSONObject
            // subclass whose instance block calls put. AUDIT_ID is named only as PK and is not in
            // COLUMNS, so getColList("SSPAUDIT") returns the nine data columns without it.
            sspAudit = new JSONObject() {
                {
                    put("COLUMNS", new JSONObject() {
                        {
                            put("LOGIN_ID", LOGIN_ID);
                            put("USER_ID", USER_ID);
                            put("HOST", HOST);
                            put("IP", IP);
                            put("TIME", TIME);
                            put("TYPE", TYPE);
                            put("STATUS", STATUS);
                            put("ERROR_MESSAGE", ERROR_MESSAGE);
                            put("ACCESS_MODE", ACCESS_MODE);
                        }
                    });
                    put("INDEX", new String[] { "HOST", "IP" });
                    put("PK", new String("AUDIT_ID"));
                }
            };

            // Notification rows have no STATUS column; NAME, DOMAIN_NAME, TIME, ERROR_MESSAGE and
            // SCHEDULE_NAME use the same definition objects as the other tables.
            sspNotificationAudit = new JSONObject() {
                {
                    put("COLUMNS", new JSONObject() {
                        {
                            put("NAME", NAME);
                            put("DOMAIN_NAME", DOMAIN_NAME);
                            put("NOTIFICATION_TYPE", NOTIFICATION_TYPE);
                            put("NOTIFICATION_SENT_TO", NOTIFICATION_SENT_TO);
                            put("ACTION_NAME", ACTION_NAME);
                            put("NOTIFICATION_CATEGORY", NOTIFICATION_CATEGORY);
                            put("TIME", TIME);
                            put("DELIVERED_TIME", DELIVERED_TIME);
                            put("ERROR_MESSAGE", ERROR_MESSAGE);
                            put("SCHEDULE_NAME", SCHEDULE_NAME);
                        }
                        
                    });
                    put("INDEX", new String[] {"NAME", "DOMAIN_NAME", "NOTIFICATION_TYPE", "ACTION_NAME"});
                    put("PK", new String("AUDIT_ID"));
                } 
            };

            // Stores the login name as typed instead of LOGIN_ID and USER_ID, indexed on
            // LOGIN_NAME and TYPE; POLICY_NAME and CA_RULE_NAME are optional strings.
            sspUserAttemptsAudit = new JSONObject() {
                {
                    put("COLUMNS", new JSONObject() {
                        {
                            put("LOGIN_NAME", LOGIN_NAME);
                            put("DOMAIN_NAME", DOMAIN_NAME);
                            put("HOST", HOST);
                            put("IP", IP);
                            put("TIME", TIME);
                            put("TYPE", TYPE);
                            put("STATUS", STATUS);
                            put("ERROR_MESSAGE", ERROR_MESSAGE);
                            put("ACCESS_MODE", ACCESS_MODE);
                            put("POLICY_NAME", POLICY_NAME);
                            put("CA_RULE_NAME", CA_RULE_NAME);
                        }
                    });
                    put("INDEX", new String[] { "LOGIN_NAME", "TYPE" });
                    put("PK", new String("AUDIT_ID"));
                }
            };
            // Enrollment rows record both the affected user (NAME, DOMAIN_NAME) and the actor
            // (ENROLLED_BY, ENROLLED_BY_DOMAIN_NAME); ACCESS_IP uses the MFA definition, which
            // allows 250 characters against 100 for IP.
            sspMFAEnrollmentAudit = new JSONObject() {
                {
                    put("COLUMNS", new JSONObject() {
                        {
                            put("NAME", NAME);
                            put("DOMAIN_NAME", DOMAIN_NAME);
                            put("POLICY_NAME", POLICY_NAME);
                            put("ENROLLED_BY", ENROLLED_BY);
                            put("ENROLLED_BY_DOMAIN_NAME", ENROLLED_BY_DOMAIN_NAME);
                            
                            put("AUDIT_TYPE_ID",AUDIT_TYPE_ID);
                            put("MODULE_ID",MODULE_ID);
                            put("AUTHENTICATOR_ID",AUTHENTICATOR_ID);
                            put("AUTHENTICATOR_CONFIG_NAME",AUTHENTICATOR_CONFIG_NAME);
                            put("ACCESS_MODE_ID", ACCESS_MODE_ID);
                            
                            
                            put("TIME", MFA_AUDIT_TIME);
                            put("ACCESS_IP", MFA_AUDIT_IP);
                            put("ACCESS_HOST_NAME", MFA_AUDIT_HOST);
                            put("USER_AGENT", USER_AGENT);
                            put("SCHEDULE_NAME", SCHEDULE_NAME);
                            // STATUS_TYPE reuses the INTEGER STATUS definition under another
                            // column name, as the other two MFA tables also do.
                            put("STATUS_TYPE", STATUS);
                            put("STATUS_MESSAGE", MFA_STATUS_MESSAGE);
                                                
                        }
                        
                    });
                    put("INDEX", new String[] {"NAME", "DOMAIN_NAME"});
                    put("PK", new String("AUDIT_ID"));
                }
            };
            // Stores the module under ENDPOINT_MODULE_ID, using the same definition that the
            // enrollment table stores under MODULE_ID; per-authenticator rows in
            // SSPAuthenticatorAudit point back here through AUDIT_ID.
            sspMFAAudit = new JSONObject() {
                {
                    put("COLUMNS", new JSONObject() {
                        {
                            put("NAME", NAME);
                            put("DOMAIN_NAME", DOMAIN_NAME);
                            put("POLICY_NAME", POLICY_NAME);
                            put("AUDIT_TYPE_ID",AUDIT_TYPE_ID);
                            put("ENDPOINT_MODULE_ID",MODULE_ID);
                            put("ACCESS_MODE_ID", ACCESS_MODE_ID);
                            
                            
                            put("TIME", MFA_AUDIT_TIME);
                            put("ACCESS_IP", MFA_AUDIT_IP);
                            put("ACCESS_HOST_NAME", MFA_AUDIT_HOST);
                            put("USER_AGENT", USER_AGENT);
                            put("STATUS_TYPE", STATUS);
                            put("STATUS_MESSAGE", MFA_STATUS_MESSAGE);
                                                
                        }
                        
                    });
                    put("INDEX", new String[] {"NAME", "DOMAIN_NAME"});
                    put("PK", new String("AUDIT_ID"));
                }
            };
            // AUDIT_ID is a stored column here, unlike in the other tables, because it is the
            // foreign key to SSPMFAAudit's AUDIT_ID primary key; this table's own key is
            // AUTH_AUDIT_ID.
            sspAuthenticatorAudit = new JSONObject() {
                {
                    put("COLUMNS", new JSONObject() {
                        {
                            put("AUDIT_ID",AUDIT_ID);
                            
                            put("AUTHENTICATOR_ID",AUTHENTICATOR_ID);
                            put("AUTHENTICATOR_CONFIG_NAME",AUTHENTICATOR_CONFIG_NAME);
                            put("TIME", TIME);
                            put("ACCESS_MODE_ID", ACCESS_MODE_ID);
                            put("ACCESS_IP", MFA_AUDIT_IP);
                            put("ACCESS_HOST_NAME", MFA_AUDIT_HOST);
                            put("USER_AGENT", USER_AGENT);
                            put("STATUS_TYPE", STATUS);
                            put("STATUS_MESSAGE", MFA_STATUS_MESSAGE);
                                                
                        }
                        
                    });
                    put("INDEX", new String[] {"AUDIT_ID", "AUTHENTICATOR_CONFIG_NAME"});
                    // Each FK entry names the referenced table first, followed by the two key
                    // columns that join the tables.
                    put("FK", new String[][] {{"SSPMFAAudit", "AUDIT_ID", "AUDIT_ID"}});
                    put("PK", new String("AUTH_AUDIT_ID"));
                }
            };

            // USER_UNIQUE_ID reuses the USER_ID definition (BIGINT, default 0) under another name
            // and is the column in the FK entry; INDEX is empty, so no columns are listed for
            // indexing.
            sspSTEMailAudit = new JSONObject() {
                {
                    put("COLUMNS", new JSONObject() {
                        {
                            put("USER_UNIQUE_ID", USER_ID);
                            put("OBJECT_GUID", OBJECT_GUID);
                            put("NAME", NAME_STE);
                            put("DOMAIN_NAME", DOMAIN_NAME);
                            put("NOTIFICATION_TYPE", NOTIFICATION_TYPE_STE);
                            put("NOTIFICATION_SENT_TO", NOTIFICATION_SENT_TO);
                            put("NOTIFICATION_CATEGORY", NOTIFICATION_CATEGORY);
                            put("ACTION_NAME", ACTION_NAME_STE);
                            put("TIME", TIME_STE);
                            put("DELIVERED_TIME", DELIVERED_TIME_STE);
                            put("STATUS", STATUS);
                            put("ERROR_MESSAGE", ERROR_MESSAGE);
                            put("UNIQUE_GENERATION_ID", UNIQUE_GENERATION_ID);
                            put("SCHEDULE_NAME", SCHEDULE_NAME);
                        }

                    });
                    put("INDEX", new String[] {});
                    put("FK", new String[][] {{ "SSPSTEDeliveryStatus", "USER_UNIQUE_ID", "USER_UNIQUE_ID" }});
                    put("PK", new String("AUDIT_ID"));
                }

            };
            // Column keys come from the handler's BLOCKED_USERS_HISTORY_AUDIT_TABLE getName
            // values, so renaming an enum entry renames the column here; the LOGIN_NAME definition
            // is filed under the NAME entry.
            sspBlockedUsersAuit = new JSONObject() {
                {
                    put("COLUMNS", new JSONObject() {
                        {
                            put(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.NAME.getName(), LOGIN_NAME);
                            put(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.POLICY_NAME.getName(), BLOCKED_USER_POLICY_NAME);
                            put(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.DOMAIN_NAME.getName(), DOMAIN_NAME);
                            put(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.BLOCKED_TIME.getName(), BLOCKED_TIME);
                            put(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCK_TIME.getName(), UNBLOCK_TIME);
                            put(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.BAD_ATTEMPTS_COUNT.getName(), BAD_ATTEMPTS_COUNT);
                            put(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.UNBLOCKED_BY.getName(), UNBLOCKED_BY);
                            put(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.ATTEMPTS_RESET_TIME.getName(), ATTEMPTS_RESET_TIME);
                        }

                    });
                    // These index names and the PK are literals and do not follow changes to the
                    // enum names above.
                    put("INDEX", new String[] { "LOGIN_NAME", "DOMAIN_NAME", "BLOCKED_TIME" });
                    put("PK", "AUDIT_ID");
                }

            };
            
            // Uses TIMESTAMP (TIME_STAMP definition, no default) instead of TIME, and a BOOLEAN
            // ACCESS_STATUS instead of the INTEGER STATUS; its primary key ACCESS_ID is what
            // SSPAppAccessDetails references.
            idmfAppAccessAudit = new JSONObject() {
            	{
            		put("COLUMNS", new JSONObject() {
                        {
                            put("APP_CONFIG_ID", APP_CONFIG_ID);
                            put("APPLICATION_NAME", APPLICATION_NAME);
                            put("USER_ID", USER_ID);
                            put("USER_NAME", USER_NAME);
                            put("MODULE", MODULE);
                            put("TIMESTAMP", TIME_STAMP);
                            put("ACCESS_STATUS", ACCESS_STATUS);
                            put("REMARKS", REMARKS);
                            put("CLIENT_DETAILS", CLIENT_DETAILS);
                            put("IS_IDP_INITIATED", IS_IDP_INITIATED);
                            put("HOST", HOST);
                            put("IP", IP);
                         }
                      });
            		put("INDEX", new String[] {});
                    put("PK", "ACCESS_ID");
            	}
            };
            
            // One row of policy and domain details per access, linked to IDMFAppAccessAudit
            // through ACCESS_ID.
            sspAppAccessDetails = new JSONObject() {
            	{
            		put("COLUMNS", new JSONObject() {
                        {
                        	put("ACCESS_ID", ACCESS_ID);
                            put("DOMAIN_NAME", DOMAIN_NAME);
                            put("POLICY_ID", POLICY_ID);
                            put("POLICY_NAME", POLICY_NAME);
                            put("TIMESTAMP", TIME_STAMP);
                        }
            		});
            		
            		put("INDEX", new String[] {});
            		put("FK", new String[][] {{ "IDMFAppAccessAudit", "ACCESS_ID", "ACCESS_ID" }});
            		put("PK", "UNIQUE_ID");
            	}
            };
            
            sspAppUserProvisionDetails = new JSONObject() {
            	{
            		put("COLUMNS", new JSONObject() {
                        {
                        	put("APP_CONFIG_ID", APP_CONFIG_ID);
                        	put("APPLICATION_NAME", APPLICATION_NAME);
                            put("DOMAIN_NAME", DOMAIN_NAME);
                            put("POLICY_ID", POLICY_ID);
                            put("POLICY_NAME", POLICY_NAME);
                            put("LOGIN_ID", LOGIN_ID);
                            put("LOGIN_NAME", LOGIN_NAME);
                            put("IS_SUCCESS", IS_SUCCESS);
                            // The STATUS key here holds the text STATUS_MESSAGE definition, while
                            // the outcome sits in the BOOLEAN IS_SUCCESS; in the other tables
                            // STATUS is the INTEGER flag.
                            put("STATUS", STATUS_MESSAGE);
                            put("TIMESTAMP", TIME_STAMP);
                            put("PROVISION_OPERATION", PROVISION_OPERATION);
                            put("ACCESS_MODE", ACCESS_MODE);
                            put("IP", IP);
                            put("HOST", HOST);
                        }
            		});
            		
            		put("INDEX", new String[] {});
            		put("PK", "UNIQUE_ID");
            	}
            };
            
            // Registry keys are upper-case and are what getColList expects, e.g. "SSPMFAAUDIT";
            // the blocked-users key is the handler's table name upper-cased. Assigned last, so if
            // any definition above throws, auditTables stays null and getColList returns null for
            // every table.
            auditTables = new JSONObject() {
                {
                    put("SSPAUDIT", sspAudit);
                    put("SSPNOTIFICATIONAUDIT", sspNotificationAudit);
                    put("SSPUSERATTEMPTSAUDIT", sspUserAttemptsAudit);
                    put("SSPSTEMAILAUDIT", sspSTEMailAudit);
                    // Derived at runtime from the handler, so this key follows any change to that
                    // table name.
                    put(BlockedUsersHistoryAuditReportHandler.BLOCKED_USERS_HISTORY_AUDIT_TABLE.getTableName().toUpperCase(), sspBlockedUsersAuit);
                    
                    put("SSPMFAAUDIT", sspMFAAudit);
                    put("SSPMFAENROLLMENTAUDIT", sspMFAEnrollmentAudit);
                    put("SSPAUTHENTICATORAUDIT", sspAuthenticatorAudit);
                    
                    put("IDMFAPPACCESSAUDIT", idmfAppAccessAudit);
                    put("SSPAPPACCESSDETAILS", sspAppAccessDetails);
                    put("SSPAPPUSERPROVISIONDETAILS", sspAppUserProvisionDetails);
                }
            };

        } catch (Exception e) {
        	// Failures while building the schemas are only logged; the instance is still created,
        	// and some static schema fields may be left null.
        	LOGGER.log(Level.SEVERE, "Exception ", e);
        }
    }
    
    
    
    /**
     * Returns one registered table's column names, or null when the registry was never built, the
     * name is not a key, or a lookup throws. The match is exact and case-sensitive: "sspaudit"
     * gives null while "SSPAUDIT" gives its nine columns, and PK, FK and INDEX data are never
     * included.
     */
    public String[] getColList(String tableName) {
        try {
            if (auditTables == null) {
                return null;
            }
            if (!auditTables.has(tableName)) {
                return null;
            }
            JSONObject auditTable = (JSONObject) auditTables.get(tableName);
            // org.json treats an object's keys as unordered, so callers should not rely on the
            // names coming back in put order; getNames returns null when COLUMNS has no keys.
            return JSONObject.getNames(auditTable.getJSONObject("COLUMNS"));
        } catch (Exception e) {
        	LOGGER.log(Level.SEVERE, "Exception while getting columnList", e);
        }
        return null;
    }

}
