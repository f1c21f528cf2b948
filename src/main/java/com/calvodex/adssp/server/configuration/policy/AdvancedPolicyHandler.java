package com.calvodex.adssp.server.configuration.policy;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.adssp.server.admin.IntegrationHandler;
import com.calvodex.adssp.server.admin.SDPCloudHandler;
import com.calvodex.adssp.server.authorization.PrivilegeAuthorizer;
import com.calvodex.adssp.server.common.FileAttachmentHandler;
import com.calvodex.adssp.server.configuration.layout.ModificationRuleHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAAdvancedConfigHandler;
import com.calvodex.adssp.server.configuration.mfa.MFAUtil;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.domain.dcconfiguration.DCConfigUtil;
import com.calvodex.adssp.server.i18n.ADSSPResourceBundle;
import com.calvodex.adssp.server.i18n.ResourceBundleMgr;
import com.calvodex.adssp.server.mfa.authenticators.SQAAuthenticator;
import com.calvodex.adssp.server.reports.ReportAttributeHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;
import com.calvodex.adssp.server.selfservice.pss.PasswordSelfServiceConstants;
import com.calvodex.adssp.server.util.ADSSPPersUtil;
import com.calvodex.adssp.server.util.CommonUtil;
import com.calvodex.adssp.server.util.StringUtil;
import com.calvodex.adssp.server.util.TabCustomization;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state: every member is static, and the public non-final arrays, lists and
 * strings below are shared by all callers, so changing one changes seeding and reading for every
 * policy.
 */
public class AdvancedPolicyHandler {

    private static Logger logger = Logger.getLogger(AdvancedPolicyHandler.class.getName());

    /**
     * Notification ids stored in PolicyNotifications.NOTIFICATION_ID. Each channel of an event has
     * its own id; for example, reset password is 1 by mail, 6 by SMS and 10 by push.
     * constructNotificationDetails, getAdminNotificationTypes and addAdminNotificationDetails
     * repeat several of these numbers as literals, so a change here must be mirrored there.
     */
    public static final long RESET_PWD_MAIL_NOTIFICATION_ID = 1;
    public static final long UNLOCK_ACC_MAIL_NOTIFICATION_ID = 2;
    public static final long CHANGE_PWD_MAIL_NOTIFICATION_ID = 3;
    public static final long RP_VC_EMAIL_NOTIFICATION_ID = 4;
    public static final long RP_VC_MOBILE_NOTIFICATION_ID = 5;
    public static final long RESET_PWD_SMS_NOTIFICATION_ID = 6;
    public static final long UNLOCK_ACC_SMS_NOTIFICATION_ID = 7;
    public static final long CHANGE_PWD_SMS_NOTIFICATION_ID = 8;
    public static final long RESET_PWD_PUSH_NOTIFICATION_ID = 10;
    public static final long UNLOCK_ACC_PUSH_NOTIFICATION_ID = 11;
    public static final long CHANGE_PWD_PUSH_NOTIFICATION_ID = 12;
    /**
     * Ids 9 and 32 are the two admin mail notifications. When their MAIL_ID value is empty and the
     * mail settings hold ADMIN_MAIL_ID, getAPCDetails reports that admin address for them.
     */
    public static final long ADMIN_NOTIFICATION_ID = 9;
    /**
     * Operation ids for SSPCustomScript.OPERATION_ID. They reuse the numbers 1 and 2 of the
     * notification ids but are stored in a different table and column.
     */
    public static final long RESET_OPERATION_ID = 1;
    public static final long UNLOCK_OPERATION_ID = 2;
    public static final long ENROLLMENT_MAIL_NOTIFICATION_ID = 13;
    public static final long ENROLLMENT_SMS_NOTIFICATION_ID = 14;
    public static final long SELF_UPDATE_MAIL_NOTIFICATION_ID = 15;
    public static final long SELF_UPDATE_SMS_NOTIFICATION_ID = 16;
    public static final long BLOCKED_USER_MAIL_NOTIFICATION_ID = 17;
    public static final long BLOCKED_USER_SMS_NOTIFICATION_ID = 18;
    public static final long ENROLLMENT_PUSH_NOTIFICATION_ID = 19;
    public static final long BLOCKED_USER_PUSH_NOTIFICATION_ID = 20;
    /**
     * Ticket ids 21 and 33 are seeded with a JSON request template in MAIL_CONTENT instead of a
     * resource key. They are exchanged with the client under SDP_CONTENT_21 and SDP_CONTENT_33
     * rather than MAIL_CONTENT_id.
     */
    public static final long TICKET_GENERATION_ID = 21;
    public static final long TFA_EMAIL_VERIFICATION_CODE_ID = 22;
    public static final long TFA_SMS_VERIFICATION_CODE_ID = 23;
    public static final long WIN_TFA_EMAIL_VERIFICATION_CODE_ID = 24;
    public static final long WIN_TFA_SMS_VERIFICATION_CODE_ID = 25;
    public static final long SSO_APPS_MFA_EMAIL_VERIFICATION_CODE_ID = 26;
    public static final long SSO_APPS_MFA_SMS_VERIFICATION_CODE_ID = 27;
    public static final long OWA_MFA_EMAIL_VERIFICATION_CODE_ID = 28;
    public static final long OWA_MFA_SMS_VERIFICATION_CODE_ID = 29;
    public static final long VPN_MFA_EMAIL_NOTIFICATION_ID = 30;
    public static final long VPN_MFA_SMS_NOTIFICATION_ID = 31;
    public static final long ADMIN_FAILURE_NOTIFICATION_ID = 32;
    public static final long SDP_CLOUD_TICKET_GENERATION_ID = 33;

    /**
     * Default PROP_VALUE masks written by addCommonRows. The value 7 sets the three enrollment
     * action bits 1, 2 and 4 of getDefaultAPCBitValues. The value 31 sets the five admin bits up
     * to SELF_UPDATE (16). The three masks of 63 also set BLOCKED_USER (32), which
     * getDefaultAPCBitValues offers to every admin-style type except ADMIN_NOTIFICATION_TYPES.
     */
    public static final long ENROLLMENT_ACTION_BIT_VALUES = 1 + 2 + 4;
    public static final long ADMIN_NOTIFICATION_TYPE_BIT_VALUES = 1 + 2 + 4 + 8 + 16;

    public static final long ADMIN_FAILURE_NOTIFICATION_TYPE_BIT_VALUES = 1 + 2 + 4 + 8 + 16 + 32;
    public static final long SDP_NOTIFICATION_TYPES_BIT_VALUE = 1 + 2 + 4 + 8 + 16 + 32;
    public static final long SDP_CLOUD_NOTIFICATION_TYPES_BIT_VALUE = 1 + 2 + 4 + 8 + 16 + 32;

    /**
     * Ids 34 and 35 are verification-code notifications like 4 and 5 and belong to
     * VERIFICATION_MAIL_SMS_NOTIFY_IDS. setAPCDetails pairs ids 37 to 39 with 17, 18 and 20 for
     * their enabled flag.
     */
    public static final long UA_VC_EMAIL_NOTIFICATION_ID = 34;
    public static final long UA_VC_MOBILE_NOTIFICATION_ID = 35;
    public static final long VPN_SECURE_LINK_NOTIFICATION_ID = 36;
    public static final long UNBLOCKED_USER_MAIL_NOTIFICATION_ID = 37;
    public static final long UNBLOCKED_USER_SMS_NOTIFICATION_ID = 38;
    public static final long UNBLOCKED_USER_PUSH_NOTIFICATION_ID = 39;


    /**
     * Parallel arrays: index 0 pairs RESET_OPERATION_ID with the key suffix RESET, and index 1
     * pairs UNLOCK_OPERATION_ID with UNLOCK. This yields keys such as SCRIPT_COMMAND_RESET in
     * getAPCDetails and setAPCDetails, so both arrays must keep the same length and order.
     */
    static Long[] operationIds = {AdvancedPolicyHandler.RESET_OPERATION_ID, AdvancedPolicyHandler.UNLOCK_OPERATION_ID};
    static String[] operationModules = {"RESET", "UNLOCK"};
    /**
     * Tables whose first row maps column for column onto top-level keys of the details object.
     * SSPSecurity and SSPBlocking are narrowed to their allow-lists, while SSPPolicyGeneral passes
     * every column through.
     */
    public static final String[] DIRECT_MAPPING_TABLES = {"SSPSecurity", "SSPBlocking", "SSPPolicyGeneral"};

    /**
     * Object-form text mapping each mail notification id to its display resource key, with
     * unquoted keys and values. Ids 9 and 32 share one label, and the login, Windows, SSO apps,
     * OWA and VPN verification ids all share vc_login.
     */
    public static String policyMailNotify = "{" + AdvancedPolicyHandler.RESET_PWD_MAIL_NOTIFICATION_ID + ": adssp.reports.audit_report.notification_delivery_report.reset_password_notificaiton," + AdvancedPolicyHandler.UNLOCK_ACC_MAIL_NOTIFICATION_ID +
            ":adssp.reports.audit_report.notification_delivery_report.unlock_account_notificaiton," + AdvancedPolicyHandler.CHANGE_PWD_MAIL_NOTIFICATION_ID + ":adssp.reports.audit_report.notification_delivery_report.change_password_notificaiton," + AdvancedPolicyHandler.RP_VC_EMAIL_NOTIFICATION_ID +
            ":adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton," + AdvancedPolicyHandler.ADMIN_NOTIFICATION_ID + ":adssp.reports.audit_report.notification_delivery_report.mail_to_admin, " + AdvancedPolicyHandler.ADMIN_FAILURE_NOTIFICATION_ID + ": adssp.reports.audit_report.notification_delivery_report.mail_to_admin, " + AdvancedPolicyHandler.ENROLLMENT_MAIL_NOTIFICATION_ID + ":adssp.reports.audit_report.notification_delivery_report.enrollment_ack_notification," + AdvancedPolicyHandler.SELF_UPDATE_MAIL_NOTIFICATION_ID + ":adssp.reports.audit_report.notification_delivery_report.self_update_ack_notification," + AdvancedPolicyHandler.BLOCKED_USER_MAIL_NOTIFICATION_ID + ":adssp.admin.policies.policy_config.blocked_notification," + AdvancedPolicyHandler.TICKET_GENERATION_ID + ":adssp.reports.audit_report.notification_delivery_report.sdp_ticket," +
            AdvancedPolicyHandler.TFA_EMAIL_VERIFICATION_CODE_ID + ":adssp.reports.audit_report.notification_delivery_report.vc_login," + AdvancedPolicyHandler.WIN_TFA_EMAIL_VERIFICATION_CODE_ID + ":adssp.reports.audit_report.notification_delivery_report.vc_login," +
            AdvancedPolicyHandler.SSO_APPS_MFA_EMAIL_VERIFICATION_CODE_ID + ":adssp.reports.audit_report.notification_delivery_report.vc_login," +
            AdvancedPolicyHandler.OWA_MFA_EMAIL_VERIFICATION_CODE_ID + ":adssp.reports.audit_report.notification_delivery_report.vc_login," +
            AdvancedPolicyHandler.VPN_MFA_EMAIL_NOTIFICATION_ID + ":adssp.reports.audit_report.notification_delivery_report.vc_login," +
            AdvancedPolicyHandler.UA_VC_EMAIL_NOTIFICATION_ID + ":adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton," +
            AdvancedPolicyHandler.VPN_SECURE_LINK_NOTIFICATION_ID + ":adssp.reports.audit_report.notification_delivery_report.vc_secure_link," +
            AdvancedPolicyHandler.UNBLOCKED_USER_MAIL_NOTIFICATION_ID + ":adssp.admin.policies.policy_config.unblocked_notification}";

    /**
     * The same id-to-label form for the SMS channel, where every MFA verification id again maps to
     * vc_login.
     */
    public static String policySMSNotify = "{" + AdvancedPolicyHandler.RP_VC_MOBILE_NOTIFICATION_ID + ": adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton," +
            AdvancedPolicyHandler.RESET_PWD_SMS_NOTIFICATION_ID + ": adssp.reports.audit_report.notification_delivery_report.reset_password_notificaiton, " + AdvancedPolicyHandler.UNLOCK_ACC_SMS_NOTIFICATION_ID + ":adssp.reports.audit_report.notification_delivery_report.unlock_account_notificaiton, " + AdvancedPolicyHandler.CHANGE_PWD_SMS_NOTIFICATION_ID + ":adssp.reports.audit_report.notification_delivery_report.change_password_notificaiton,"
            + AdvancedPolicyHandler.ENROLLMENT_SMS_NOTIFICATION_ID + ":adssp.reports.audit_report.notification_delivery_report.enrollment_ack_notification," + AdvancedPolicyHandler.SELF_UPDATE_SMS_NOTIFICATION_ID + ":adssp.reports.audit_report.notification_delivery_report.self_update_ack_notification," + AdvancedPolicyHandler.BLOCKED_USER_SMS_NOTIFICATION_ID + ":adssp.admin.policies.policy_config.blocked_notification,"
            + AdvancedPolicyHandler.TFA_SMS_VERIFICATION_CODE_ID + ":adssp.reports.audit_report.notification_delivery_report.vc_login," + AdvancedPolicyHandler.WIN_TFA_SMS_VERIFICATION_CODE_ID + ":adssp.reports.audit_report.notification_delivery_report.vc_login," + AdvancedPolicyHandler.SSO_APPS_MFA_SMS_VERIFICATION_CODE_ID + ":adssp.reports.audit_report.notification_delivery_report.vc_login," + AdvancedPolicyHandler.OWA_MFA_SMS_VERIFICATION_CODE_ID + ":adssp.reports.audit_report.notification_delivery_report.vc_login," +
            AdvancedPolicyHandler.VPN_MFA_SMS_NOTIFICATION_ID + ":adssp.reports.audit_report.notification_delivery_report.vc_login," + AdvancedPolicyHandler.UA_VC_MOBILE_NOTIFICATION_ID + ":adssp.reports.audit_report.notification_delivery_report.verification_code_notificaiton," + AdvancedPolicyHandler.UNBLOCKED_USER_SMS_NOTIFICATION_ID + ":adssp.admin.policies.policy_config.unblocked_notification}";

    /**
     * The same id-to-label form for the push channel, covering reset, unlock, change password,
     * enrollment, blocked and unblocked notices only.
     */
    public static String policyPNNotify = "{" + AdvancedPolicyHandler.RESET_PWD_PUSH_NOTIFICATION_ID + ": adssp.reports.audit_report.notification_delivery_report.reset_password_notificaiton, " +
            AdvancedPolicyHandler.UNLOCK_ACC_PUSH_NOTIFICATION_ID + ":adssp.reports.audit_report.notification_delivery_report.unlock_account_notificaiton, " + AdvancedPolicyHandler.CHANGE_PWD_PUSH_NOTIFICATION_ID + ":adssp.reports.audit_report.notification_delivery_report.change_password_notificaiton," + AdvancedPolicyHandler.ENROLLMENT_PUSH_NOTIFICATION_ID + ":adssp.reports.audit_report.notification_delivery_report.enrollment_ack_notification,"
            + AdvancedPolicyHandler.BLOCKED_USER_PUSH_NOTIFICATION_ID + ":adssp.admin.policies.policy_config.blocked_notification,"+ AdvancedPolicyHandler.UNBLOCKED_USER_PUSH_NOTIFICATION_ID + ":adssp.admin.policies.policy_config.unblocked_notification}";


    /**
     * Tables fetched together with DIRECT_MAPPING_TABLES by getAPCDetails and setAPCDetails
     * through the PolicyConfiguration.POLICY_ID criterion. Their rows are read and written by
     * dedicated code rather than copied column by column.
     */
    public static final String[] OTHER_TABLES = {"PolicyConfiguration", "PolicyNotifications", "SSPCustomScript", "SSPPasswordPolicy", "SSPPolicyDetails", "SSPPolicies", "SSPTabSettings"};


    /**
     * Ids 4, 5, 34 and 35 are skipped when notification rows are turned into details keys and when
     * the keys are written back. getAPCDetails and setAPCDetails therefore neither report nor
     * change those rows.
     */
    public static final ArrayList<Long> VERIFICATION_MAIL_SMS_NOTIFY_IDS = new ArrayList<Long>(Arrays.asList(AdvancedPolicyHandler.RP_VC_EMAIL_NOTIFICATION_ID, AdvancedPolicyHandler.RP_VC_MOBILE_NOTIFICATION_ID, AdvancedPolicyHandler.UA_VC_EMAIL_NOTIFICATION_ID, AdvancedPolicyHandler.UA_VC_MOBILE_NOTIFICATION_ID));

    /**
     * PROP_NAME values in PolicyNotificationsProps. NOTIFICATION_PROPS maps each name to its
     * notification id, and the same name selects the bit map in getDefaultAPCBitValues.
     */
    public static final String ADMIN_NOTIFICATION_TYPES = "ADMIN_NOTIFICATION_TYPES";
    public static final String ADMIN_FAILURE_NOTIFICATION_TYPES = "ADMIN_FAILURE_NOTIFICATION_TYPES";
    public static final String ENROLLMENT_MAIL_NOTIFICATION_TYPES = "ENROLLMENT_MAIL_NOTIFICATION_TYPES";
    public static final String ENROLLMENT_SMS_NOTIFICATION_TYPES = "ENROLLMENT_SMS_NOTIFICATION_TYPES";
    public static final String ENROLLMENT_PUSH_NOTIFICATION_TYPES = "ENROLLMENT_PUSH_NOTIFICATION_TYPES";
    public static final String SDP_NOTIFICATION_TYPES = "SDP_NOTIFICATION_TYPES";
    public static final String SDP_CLOUD_NOTIFICATION_TYPES = "SDP_CLOUD_NOTIFICATION_TYPES";

    /**
     * Keys of the admin, failure and ticket bit maps. These strings are also the KEY values sent
     * to and received from the client in the notification prop arrays.
     */
    public static final String RESET_PASSWORD = "RESET_PASSWORD";
    public static final String UNLOCK_ACCOUNT = "UNLOCK_ACCOUNT";
    public static final String CHANGE_PASSWORD = "CHANGE_PASSWORD";
    public static final String ENROLLMENT = "ENROLLMENT";
    public static final String SELF_UPDATE = "SELF_UPDATE";
    public static final String BLOCKED_USER = "BLOCKED_USER";
    public static final String UNBLOCKED_USER = "UNBLOCKED_USER";

    /**
     * Keys of the enrollment bit maps, with bits 1, 2 and 4 in getDefaultAPCBitValues.
     */
    public static final String NEW_USER_ENROLLMENT = "NEW_USER_ENROLLMENT";
    public static final String ENROLLMENT_MODIFICATION = "ENROLLMENT_MODIFICATION";
    public static final String DISENROLLMENT = "DISENROLLMENT";

    /**
     * Maps each prop name to its notification id, for example ADMIN_NOTIFICATION_TYPES to 9 and
     * SDP_NOTIFICATION_TYPES to 21. This is the same pairing addCommonRows uses when it writes a
     * props row.
     */
    public static final JSONObject NOTIFICATION_PROPS = new JSONObject("{" + ADMIN_NOTIFICATION_TYPES + ":" + AdvancedPolicyHandler.ADMIN_NOTIFICATION_ID + "," + ADMIN_FAILURE_NOTIFICATION_TYPES + ":" + AdvancedPolicyHandler.ADMIN_FAILURE_NOTIFICATION_ID + "," + ENROLLMENT_MAIL_NOTIFICATION_TYPES + ":" + AdvancedPolicyHandler.ENROLLMENT_MAIL_NOTIFICATION_ID + "," + ENROLLMENT_SMS_NOTIFICATION_TYPES + ":" + AdvancedPolicyHandler.ENROLLMENT_SMS_NOTIFICATION_ID + "," + ENROLLMENT_PUSH_NOTIFICATION_TYPES + ":" + AdvancedPolicyHandler.ENROLLMENT_PUSH_NOTIFICATION_ID + "," + SDP_NOTIFICATION_TYPES + ":" + AdvancedPolicyHandler.TICKET_GENERATION_ID + "," + SDP_CLOUD_NOTIFICATION_TYPES + ":" + AdvancedPolicyHandler.SDP_CLOUD_TICKET_GENERATION_ID + "}");

    /**
     * Prefix of stored MAIL_ATT_PATH values. setAPCDetails strips it to recover the folder name
     * and prepends it to new folder names. At run time the literal holds doubled backslashes, so a
     * stored path must start with exactly this text for the strip to leave only the folder.
     */
    private static final String MAIL_ATTACHMENT_PATH = "mail_attachments\\\\notification\\\\";

    public static final String POLICY_NOTIFICATIONS_TABLE = "PolicyNotifications";
    public static final String POLICY_NOTIFICATIONS_PROPS_TABLE = "PolicyNotificationsProps";

    /**
     * Key of the captcha array in the details object. getSelfServiceCaptchaDetails builds its
     * entries, and getEnabledSelfServiceCaptchaBitValue folds them back into one bit value.
     */
    public static final String HIDE_CAPTCHA_DETAILS = "HIDE_CAPTCHA_DETAILS";
    public static final String RESET_PASSWORD_CAPTCHA = "RESET_PASSWORD_CAPTCHA";
    public static final String UNLOCK_ACCOUNT_CAPTCHA = "UNLOCK_ACCOUNT_CAPTCHA";
    public static final String CHANGE_PASSWORD_CAPTCHA = "CHANGE_PASSWORD_CAPTCHA";

    public static final String ENABLE_SSO_AUTO_LAUNCH = "ENABLE_SSO_AUTO_LAUNCH";
    public static final String SSO_AUTO_LAUNCH_ORIGIN = "SSO_AUTO_LAUNCH_ORIGIN";

    public static final String SSO_APP_AUTO_LAUNCH_STATUS = "SSO_APP_AUTO_LAUNCH_STATUS";
    
    /**
     * Only these SSPSecurity columns are copied into the details object by getAPCDetails and taken
     * from the request by setAPCDetails. setAPCDetails starts at index 1, so POLICY_ID at index 0
     * is never taken from the request.
     */
    public static ArrayList<String> allowedSSPSecurityTableColumns = new ArrayList<>(Arrays.asList("POLICY_ID", "UA_WHILE_RP", "CHANGE_PWD_NEXT_LOGON", "HIDE_CAPTCHA_SELFSERVICE", "SEND_AUTO_GEN_PWD", "PREVENT_COPY_PASTE", "ENABLE_RETRY", "SHOW_DOMAIN_INFO", "PASSWORD_STRENGTH", "ENFORCE_PWD_HIS", "ONLY_PWD_EXPIRED", "HIDE_OLD_PWD"));
    public static String sspSecurityTable = "SSPSecurity";
    /**
     * Serves the same allow-list role for SSPBlocking, with POLICY_ID first for the same reason.
     */
    public static ArrayList<String> allowedSSPBlockingTableColumns = new ArrayList<>(Arrays.asList("POLICY_ID", "UNBLOCK_MODE", "MAX_ATTEMPTS", "RESET_ATTEMPTS", "BLOCKING_DURATION", "PREVENT_RU", "PREVENT_RP_LIMIT", "PREVENT_RP_DAYS", "PREVENT_RP_DAYS", "PREVENT_UA_LIMIT", "PREVENT_UA_DAYS"));
    public static String sspBlocking = "SSPBlocking";


    /**
     * Returns one column of the first row in tableName whose POLICY_ID matches, as text via
     * toString. An empty string stands for no row, a null column or any failure, so callers cannot
     * tell these cases apart; isHidePersonalizationEnabledForPolicy relies on the empty result
     * meaning "not set".
     */
    public static String getRequiredPCValue(Long policyId, String columnName, String tableName) {
        String ret = "";
        try {
            Criteria crit = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            DataObject obj = DBUtil.getPersistence().get(tableName, crit);
            if (!obj.isEmpty()) {
                Row r = obj.getRow(tableName);
                if (r.get(columnName) != null) {
                    ret = r.get(columnName).toString();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getRequiredPCValue", e);
        }
        return ret;
    }

    /**
     * Seeds every default row of a new policy into one DataObject and adds it in a single call, so
     * a failure before that call leaves none of those rows. The collected permissions are applied
     * only after the add succeeds. MFAAdvancedConfigHandler.addRows sits after the catch, so it
     * runs even when seeding failed.
     */
    public static void addAPCRows(Long policyId) {
        try {
            DataObject dataObject = DBUtil.getPersistence().constructDataObject();
            List<String> actionNamesList = new ArrayList();
            Row sspSecRow = new Row("SSPSecurity");
            sspSecRow.set("POLICY_ID", policyId);
            // Session expiry defaults: each feature gets a time value and a flag of 1. The reset,
            // unlock and product MFA sessions get 5; the system, OWA and VPN MFA sessions get 2.
            sspSecRow.set("RP_SESSION_EXPIRY_TIME", new Long(5));
            sspSecRow.set("RP_SESSION_EXPIRY", new Long(1));
            sspSecRow.set("UA_SESSION_EXPIRY_TIME", new Long(5));
            sspSecRow.set("UA_SESSION_EXPIRY", new Long(1));
            sspSecRow.set("PRODUCT_MFA_SESSION_EXPIRY_TIME", new Long(5));
            sspSecRow.set("PRODUCT_MFA_SESSION_EXPIRY", new Long(1));
            sspSecRow.set("SYSTEM_MFA_SESSION_EXPIRY_TIME", new Long(2));
            sspSecRow.set("SYSTEM_MFA_SESSION_EXPIRY", new Long(1));
            sspSecRow.set("OWA_MFA_SESSION_EXPIRY_TIME", new Long(2));
            sspSecRow.set("OWA_MFA_SESSION_EXPIRY", new Long(1));
            sspSecRow.set("VPN_MFA_SESSION_EXPIRY_TIME", new Long(2));
            sspSecRow.set("VPN_MFA_SESSION_EXPIRY", new Long(1));
            dataObject.addRow(sspSecRow);
            //SSP Portal Application Default Permissions
            actionNamesList.add(PrivilegeAuthorizer.PERMISSION.valueOf("BACKUP_CODE").getActionName());

            // The six arrays from here to enabled are parallel, and each holds 39 entries, so
            // index i of every array describes notificationIds[i]. For example, index 12 is
            // TICKET_GENERATION_ID with type Ticket Generation, subject Ticket Subject, the JSON
            // request template as content, channel MAIL and disabled. A new notification needs one
            // entry at the same position in every array; otherwise addCommonRows fails with an
            // index error or pairs the wrong values.
            Long notificationIds[] = {
                    AdvancedPolicyHandler.RESET_PWD_MAIL_NOTIFICATION_ID, AdvancedPolicyHandler.UNLOCK_ACC_MAIL_NOTIFICATION_ID, AdvancedPolicyHandler.CHANGE_PWD_MAIL_NOTIFICATION_ID,
                    AdvancedPolicyHandler.RP_VC_EMAIL_NOTIFICATION_ID, AdvancedPolicyHandler.RP_VC_MOBILE_NOTIFICATION_ID, AdvancedPolicyHandler.UA_VC_EMAIL_NOTIFICATION_ID, AdvancedPolicyHandler.UA_VC_MOBILE_NOTIFICATION_ID,
                    AdvancedPolicyHandler.RESET_PWD_SMS_NOTIFICATION_ID, AdvancedPolicyHandler.UNLOCK_ACC_SMS_NOTIFICATION_ID, AdvancedPolicyHandler.CHANGE_PWD_SMS_NOTIFICATION_ID,
                    AdvancedPolicyHandler.ADMIN_NOTIFICATION_ID, AdvancedPolicyHandler.ADMIN_FAILURE_NOTIFICATION_ID, AdvancedPolicyHandler.TICKET_GENERATION_ID,
                    AdvancedPolicyHandler.RESET_PWD_PUSH_NOTIFICATION_ID, AdvancedPolicyHandler.UNLOCK_ACC_PUSH_NOTIFICATION_ID, AdvancedPolicyHandler.CHANGE_PWD_PUSH_NOTIFICATION_ID,
                    AdvancedPolicyHandler.ENROLLMENT_MAIL_NOTIFICATION_ID, AdvancedPolicyHandler.ENROLLMENT_SMS_NOTIFICATION_ID, AdvancedPolicyHandler.SELF_UPDATE_MAIL_NOTIFICATION_ID,
                    AdvancedPolicyHandler.SELF_UPDATE_SMS_NOTIFICATION_ID, AdvancedPolicyHandler.BLOCKED_USER_MAIL_NOTIFICATION_ID, AdvancedPolicyHandler.BLOCKED_USER_SMS_NOTIFICATION_ID, AdvancedPolicyHandler.ENROLLMENT_PUSH_NOTIFICATION_ID, AdvancedPolicyHandler.BLOCKED_USER_PUSH_NOTIFICATION_ID, AdvancedPolicyHandler.TFA_EMAIL_VERIFICATION_CODE_ID, AdvancedPolicyHandler.TFA_SMS_VERIFICATION_CODE_ID,
                    AdvancedPolicyHandler.WIN_TFA_EMAIL_VERIFICATION_CODE_ID, AdvancedPolicyHandler.WIN_TFA_SMS_VERIFICATION_CODE_ID, AdvancedPolicyHandler.SSO_APPS_MFA_EMAIL_VERIFICATION_CODE_ID, AdvancedPolicyHandler.SSO_APPS_MFA_SMS_VERIFICATION_CODE_ID,
                    AdvancedPolicyHandler.OWA_MFA_EMAIL_VERIFICATION_CODE_ID, AdvancedPolicyHandler.OWA_MFA_SMS_VERIFICATION_CODE_ID, AdvancedPolicyHandler.VPN_MFA_EMAIL_NOTIFICATION_ID, AdvancedPolicyHandler.VPN_MFA_SMS_NOTIFICATION_ID, AdvancedPolicyHandler.VPN_SECURE_LINK_NOTIFICATION_ID, AdvancedPolicyHandler.SDP_CLOUD_TICKET_GENERATION_ID,
                    AdvancedPolicyHandler.UNBLOCKED_USER_MAIL_NOTIFICATION_ID, AdvancedPolicyHandler.UNBLOCKED_USER_SMS_NOTIFICATION_ID, AdvancedPolicyHandler.UNBLOCKED_USER_PUSH_NOTIFICATION_ID
            };

            // Display type per notification. The mail, SMS and push variants of one event share a
            // type, for example Reset Password at indexes 0, 7 and 13.
            String notificationType[] = {
                    "Reset Password", "Unlock Account", "Change Password",
                    "RP_VERIFICATION_CODE_MAIL", "RP_VERIFICATION_CODE_MOBILE", "UA_VERIFICATION_CODE_MAIL", "UA_VERIFICATION_CODE_MOBILE",
                    "Reset Password", "Unlock Account", "Change Password",
                    "Admin Notification", "Admin Failure Notification", "Ticket Generation",
                    "Reset Password", "Unlock Account", "Change Password",
                    "Enrollment Acknowledgement", "Enrollment Acknowledgement", "Self Update",
                    "Self Update", "Blocked User", "Blocked User", "Enrollment Acknowledgement", "Blocked User",
                    "LOGON_TFA_MAIL", "LOGON_TFA_MOBILE", "WIN_TFA_MAIL", "WIN_TFA_MOBILE", "SSO_APPS_MFA_MAIL",
                    "SSO_APPS_MFA_MOBILE", "OWA_MFA_MAIL", "OWA_MFA_MOBILE", "VPN_MFA_MAIL", "VPN_MFA_MOBILE", "VPN_SECURE_LINK", "SDP Cloud Ticket Generation", "Unblock User Mail", "Unblock User SMS", "Unblock User Push",
            };

            // Subject resource keys, except the two literal ticket subjects at indexes 12 and 35.
            String subject[] = {
                    "adssp.admin.policies.policy_config.apc_notify_rp_subject",
                    "adssp.admin.policies.policy_config.apc_notify_ua_subject",
                    "adssp.admin.policies.policy_config.apc_notify_cp_subject",
                    "adssp.admin.policies.policy_config.apc_notify_rp_verify_code_subject",
                    "adssp.admin.policies.policy_config.apc_notify_rp_verify_code_subject",
                    "adssp.admin.policies.policy_config.apc_notify_ua_verify_code_subject", "adssp.admin.policies.policy_config.apc_notify_ua_verify_code_subject",
                    "adssp.admin.policies.policy_config.apc_notify_rp_subject",
                    "adssp.admin.policies.policy_config.apc_notify_ua_subject",
                    "adssp.admin.policies.policy_config.apc_notify_cp_subject",
                    "adssp.admin.policies.policy_config.apc_notify_admin_subject",
                    "adssp.admin.policies.policy_config.apc_notify_admin_failure_subject", "Ticket Subject",
                    "adssp.admin.policies.policy_config.apc_notify_rp_subject",
                    "adssp.admin.policies.policy_config.apc_notify_ua_subject",
                    "adssp.admin.policies.policy_config.apc_notify_cp_subject",
                    "adssp.admin.policies.policy_config.aidv_enr_sub",
                    "adssp.admin.policies.policy_config.aidv_enr_mob_sub",
                    "adssp.reports.audit_report.notification_delivery_report.self_update_ack_notification",
                    "adssp.reports.audit_report.notification_delivery_report.self_update_ack_notification",
                    "adssp.reports.audit_report.notification_delivery_report.block_user_notification",
                    "adssp.reports.audit_report.notification_delivery_report.block_user_notification",
                    "adssp.reports.filter.enrollment_notification_ack",
                    "adssp.reports.audit_report.notification_delivery_report.block_user_notification",
                    "adssp.login.tfa.email_verification_subject",
                    "adssp.login.tfa.email_verification_subject",
                    "adssp.configuration.mfa.advanced.win_tfa_mail_subject",
                    "adssp.configuration.mfa.advanced.win_tfa_mail_subject",
                    "adssp.login.sso_apps_mfa.email_verification_subject",
                    "adssp.login.sso_apps_mfa.email_verification_subject",
                    "adssp.configuration.mfa.advanced.owa_mfa_mail_subject",
                    "adssp.configuration.mfa.advanced.owa_mfa_mail_subject",
                    "adssp.configuration.mfa.advanced.vpn_mfa_mail_subject",
                    "adssp.configuration.mfa.advanced.vpn_mfa_mail_subject",
                    "adssp.configuration.mfa.advanced.vpn_mfa_secure_link_subject",
                    "SDP Cloud Ticket Subject",
                    "adssp.reports.audit_report.notification_delivery_report.unblock_user_notification",
                    "adssp.reports.audit_report.notification_delivery_report.unblock_user_notification",
                    "adssp.reports.audit_report.notification_delivery_report.unblock_user_notification",
            };


            // Content resource keys, except indexes 12 and 35, which hold JSON request templates
            // with %action% and %displayName% placeholders. Only the first template names a
            // technician.
            String mailContent[] = {
                    "adssp.admin.policies.policy_config.apc_notify_rp_body",
                    "adssp.admin.policies.policy_config.apc_notify_ua_body",
                    "adssp.admin.policies.policy_config.apc_notify_cp_body",
                    "adssp.admin.policies.policy_config.apc_notify_rp_mail_verify_code_body",
                    "adssp.admin.policies.policy_config.apc_notify_rp_sms_verify_code_body",
                    "adssp.admin.policies.policy_config.apc_notify_ua_mail_verify_code_body", "adssp.admin.policies.policy_config.apc_notify_ua_sms_verify_code_body",
                    "adssp.admin.policies.policy_config.apc_sms_notify_rp_body",
                    "adssp.admin.policies.policy_config.apc_sms_notify_ua_body",
                    "adssp.admin.policies.policy_config.apc_sms_notify_cp_body",
                    "adssp.admin.policies.policy_config.apc_notify_admin_body_new",
                    "adssp.admin.policies.policy_config.apc_notify_admin_failure_body_new",
                    "{\n" +
                            "\"request\": {\n" +
                            "\"subject\": \"%action%\",\n" +
                            "\"description\": \"%action%\",\n" +
                            "\"requester\": {\n" +
                            "\"name\": \"%displayName%\"\n" +
                            "},\n" +
                            "\"technician\": {\n" +
                            "\"name\": \"ADSSP Technician\"\n" +
                            "},\n" +
                            "\"status\": {\n" +
                            "\"name\": \"Open\"\n" +
                            "}\n" +
                            "}\n" +
                            "}",
                    "adssp.admin.policies.policy_config.apc_sms_notify_rp_body",
                    "adssp.admin.policies.policy_config.apc_sms_notify_ua_body",
                    "adssp.admin.policies.policy_config.apc_sms_notify_cp_body",
                    "adssp.admin.policies.policy_config.aidv_enr_cont",
                    "adssp.admin.policies.policy_config.aidv_enr_mob_cont",
                    "adssp.admin.policies.policy_config.aidv_self_update_content",
                    "adssp.admin.policies.policy_config.aidv_self_update_content_sms",
                    "adssp.admin.policies.policy_config.aidv_user_blcoked_content",
                    "adssp.admin.policies.policy_config.aidv_user_blcoked_content_sms",
                    "adssp.admin.policies.policy_config.aidv_enr_mob_cont",
                    "adssp.admin.policies.policy_config.aidv_user_blcoked_content_sms",
                    "adssp.login.tfa.email_verification_message",
                    "adssp.login.tfa.sms_verification_message",
                    "adssp.configuration.mfa.advanced.win_tfa_mail_content",
                    "adssp.configuration.mfa.advanced.win_tfa_mobile_content",
                    "adssp.login.sso_apps_mfa.email_verification_message",
                    "adssp.login.sso_apps_mfa.sms_verification_message",
                    "adssp.configuration.mfa.advanced.owa_mfa_mail_content",
                    "adssp.configuration.mfa.advanced.owa_mfa_mobile_content",
                    "adssp.configuration.mfa.advanced.vpn_mfa_mail_content",
                    "adssp.configuration.mfa.advanced.vpn_mfa_mobile_content",
                    "adssp.configuration.mfa.advanced.vpn_mfa_secure_link_content",
                    "{\n" +
                            "\"request\": {\n" +
                            "\"subject\": \"%action%\",\n" +
                            "\"description\": \"%action%\",\n" +
                            "\"requester\": {\n" +
                            "\"name\": \"%displayName%\"\n" +
                            "},\n" +
                            "\"status\": {\n" +
                            "\"name\": \"Open\"\n" +
                            "}\n" +
                            "}\n" +
                            "}",
                    "adssp.admin.policies.policy_config.aidv_user_unblcoked_content_mail",
                    "adssp.admin.policies.policy_config.aidv_user_unblcoked_content_sms",
                    "adssp.admin.policies.policy_config.aidv_user_unblcoked_content_push"
            };
            // Channel per notification: MAIL, SMS or PushNotification. addCommonRows checks for
            // MAIL before formatting content as HTML for local-user policies, and getAPCDetails
            // checks it before filtering mail content.
            String[] sendVia = {
                    "MAIL", "MAIL", "MAIL",
                    "MAIL", "SMS", "MAIL", "SMS",
                    "SMS", "SMS", "SMS",
                    "MAIL", "MAIL", "MAIL",
                    "PushNotification", "PushNotification", "PushNotification",
                    "MAIL", "SMS", "MAIL",
                    "SMS", "MAIL", "SMS", "PushNotification", "PushNotification",
                    "MAIL", "SMS", "MAIL", "SMS", "MAIL", "SMS", "MAIL",
                    "SMS", "MAIL", "SMS", "MAIL", "MAIL", "MAIL", "SMS", "PushNotification"
            };

            // Only the verification notifications start enabled. These are indexes 3 to 6 (ids 4,
            // 5, 34, 35) and 24 to 34 (login, Windows, SSO apps, OWA and VPN codes plus the VPN
            // secure link). Event notices, both ticket entries and the unblock notices start at 0.
            Long enabled[] = {
                    0l, 0l, 0l, 1l, 1l, 1l, 1l, 0l, 0l, 0l,
                    0l, 0l, 0l, 0l, 0l, 0l, 0l, 0l, 0l, 0l,
                    0l, 0l, 0l, 0l, 1l, 1l, 1l, 1l, 1l, 1l,
                    1l,1l, 1l, 1l, 1l, 0l, 0l, 0l, 0l
            };

            // Adds the SSPBlocking, SSPOfflineMFASettings, notification and notification-props
            // rows to the same DataObject, so they are added together with the rest.
            addCommonRows(dataObject, policyId, notificationIds, notificationType, subject, mailContent, sendVia, enabled);

            // Adds two SSPPolicies rows, one per scheduled task, tied to this policy through
            // POLICYCONFIG_ID. POLICY_ID here holds the task id, which getAPCDetails and
            // setAutomaticVals compare against UNLOCK_TASK_ID and RESET_TASK_ID.
            Row row = new Row("SSPPolicies");
            row.set("POLICYCONFIG_ID", policyId);
            row.set("POLICY_ID", SchedulerHandler.RESET_TASK_ID);
            row.set("POLICY_NAME", "Reset Password Policy");
            dataObject.addRow(row);

            row = new Row("SSPPolicies");
            row.set("POLICYCONFIG_ID", policyId);
            row.set("POLICY_ID", SchedulerHandler.UNLOCK_TASK_ID);
            row.set("POLICY_NAME", "UnLockOut Policy");
            dataObject.addRow(row);

            // Sets the default password source for scheduled reset: PROPERTY_NAME pwdValue with
            // the template %logonName%. getAPCDetails falls back to the same template when a
            // stored pwdValue is empty.
            row = new Row("SSPPolicyDetails");
            row.set("POLICYCONFIG_ID", policyId);
            row.set("POLICY_ID", SchedulerHandler.RESET_TASK_ID);
            row.set("PROPERTY_NAME", "pwdValue");
            row.set("PROPERTY_VALUE", "%logonName%");
            dataObject.addRow(row);
            // SSPQASettings is added only when the policy has none, so seeding an existing policy
            // adds no second row. SQAAuthenticator.addQuestionDetails is called directly here and
            // does not wait for this DataObject to be added.
            Criteria crit = new Criteria(Column.getColumn("SSPQASettings", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            DataObject obj = DBUtil.getPersistence().get("SSPQASettings", crit);
            if (obj.isEmpty()) {
                Row sspQARow = new Row("SSPQASettings");
                sspQARow.set("POLICY_ID", policyId);
                dataObject.addRow(sspQARow);
            }
            SQAAuthenticator.addQuestionDetails(policyId);

            // Adds one SSPCustomScript row per entry of operationIds, holding only POLICY_ID and
            // OPERATION_ID. getAPCDetails and setAPCDetails later find these rows by OPERATION_ID.
            for (int i = 0; i < operationIds.length; i++) {
                Row sspCustomRow = new Row("SSPCustomScript");
                sspCustomRow.set("POLICY_ID", policyId);
                sspCustomRow.set("OPERATION_ID", operationIds[i]);
                dataObject.addRow(sspCustomRow);
            }

            // Adds the five password strength level rows. Failures inside are swallowed there, so
            // seeding continues with whatever level rows were already added.
            createPwdPolicyRows(policyId, dataObject);

            // Both sync-on-success flags start as the string 1.
            Row sspPolGenRow = new Row("SSPPolicyGeneral");
            sspPolGenRow.set("POLICY_ID", policyId);
            sspPolGenRow.set("PWD_SYNC_ON_SUCCESS", "1");
            sspPolGenRow.set("UNLOCK_SYNC_ON_SUCCESS", "1");
            dataObject.addRow(sspPolGenRow);
            actionNamesList.add(PrivilegeAuthorizer.PERMISSION.valueOf("PERSONALIZE").getActionName());

            // Adds one SSPTabSettings row per tab in the default tab map, except the personalize
            // and unavailable tabs. The tab whose PRIORITY equals 1 becomes the default. PRIORITY
            // and TAB_ID are cast to Long, so the map must hold Long values or a
            // ClassCastException ends seeding before the add.
            JSONObject tabDetails = TabCustomization.getDUTabs();
            Iterator keys = tabDetails.keys();
            while (keys.hasNext()) {
                JSONObject json = (JSONObject) tabDetails.get((String) keys.next());
                Long priority = (Long) json.get("PRIORITY");
                Long tabId = (Long) json.get("TAB_ID");
                if (!TabCustomization.PERSONALIZE_TAB_ID.equals(tabId) && !TabCustomization.UNAVAILABLE_TAB_ID.equals(tabId)) {
                    Row sspTabs = new Row("SSPTabSettings");
                    sspTabs.set("POLICY_ID", policyId);
                    sspTabs.set("TAB_ID", tabId);
                    sspTabs.set("TAB_DISPLAY_NAME", (String) json.get("TAB_DISPLAY_NAME"));
                    sspTabs.set("PRIORITY", priority);
                    sspTabs.set("IS_DEFAULT", Boolean.valueOf(priority.equals(1L)));
                    dataObject.addRow(sspTabs);
                }
            }
            // Performs the single add of every seeded row. Only after it succeeds is the action
            // list applied to the policy's permissions.
            DBUtil.getPersistence().add(dataObject);
            PrivilegeAuthorizer.Handler.updatePolicyPermissions(policyId, actionNamesList);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in addAPCRows", e);
        }
        MFAAdvancedConfigHandler.addRows(policyId);
    }

    /**
     * Shared seeding step for both default paths. It adds SSPBlocking and SSPOfflineMFASettings
     * rows, then one PolicyNotifications row per index of the parallel arrays. Every array must be
     * at least as long as notificationIds; a shorter one throws ArrayIndexOutOfBoundsException,
     * which reaches the caller's catch. Nothing is persisted here.
     */
    public static void addCommonRows(DataObject dataObject, Long policyId, Long notificationIds[], String notificationType[], String subject[], String mailContent[], String[] sendVia, Long[] enabled) throws Exception {
        Row sspBlockRow = new Row("SSPBlocking");
        sspBlockRow.set("POLICY_ID", policyId);
        // Blocking defaults: unblock mode 1, five failed attempts, and 30 for both the attempt
        // reset window and the blocking duration.
        sspBlockRow.set("UNBLOCK_MODE", Integer.valueOf(1));
        sspBlockRow.set("MAX_ATTEMPTS", Integer.valueOf(5));
        sspBlockRow.set("RESET_ATTEMPTS", Integer.valueOf(30));
        sspBlockRow.set("BLOCKING_DURATION", Integer.valueOf(30));
        dataObject.addRow(sspBlockRow);

        Row sspOfflineMFARow = new Row("SSPOfflineMFASettings");
        sspOfflineMFARow.set("POLICY_ID", policyId);
        dataObject.addRow(sspOfflineMFARow);

        for (int i = 0; i < notificationIds.length; i++) {

            Row polNotificationRow = new Row(POLICY_NOTIFICATIONS_TABLE);
            polNotificationRow.set("POLICY_ID", policyId);
            polNotificationRow.set("NOTIFICATION_ID", notificationIds[i]);
            polNotificationRow.set("NOTIFICATION_TYPE", notificationType[i]);
            polNotificationRow.set("SUBJECT", subject[i]);

            // Content is stored as a resource key unless PolicyHandler.isLocalUserPolicyID accepts
            // the policy. In that case the key is resolved to text with the bundle for the request
            // returned by SecurityUtil.getCurrentRequest.
            String content = mailContent[i];
            if (PolicyHandler.isLocalUserPolicyID(policyId)) {
                HttpServletRequest request = SecurityUtil.getCurrentRequest();
                ADSSPResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
                content = rb.getString(content);

                // Mail text becomes HTML in three steps: newlines turn into <br>,
                // removeUnsafeScripts filters the markup, and any <br /> it emits is turned back
                // into <br>. getAPCDetails applies the same three steps when it reads mail
                // content.
                if ("MAIL".equalsIgnoreCase(sendVia[i])) {
                    content = content.replaceAll("\\n", "<br>");
                    content = CommonUtil.removeUnsafeScripts(content);
                    content = content.replaceAll("<br />", "<br>");
                }
            }
            polNotificationRow.set("MAIL_CONTENT", content);

            polNotificationRow.set("SEND_VIA", sendVia[i]);
            polNotificationRow.set("ENABLED", enabled[i]);

            dataObject.addRow(polNotificationRow);
            // Admin, admin-failure, the two ticket ids and the three enrollment ids also get a
            // PolicyNotificationsProps row. That row is linked through the notification row's
            // UNIQUE_ID and holds the bit mask of events or actions that trigger the notification.
            if (notificationIds[i] == TICKET_GENERATION_ID || notificationIds[i] == SDP_CLOUD_TICKET_GENERATION_ID || notificationIds[i] == ADMIN_NOTIFICATION_ID || notificationIds[i] == ADMIN_FAILURE_NOTIFICATION_ID || notificationIds[i] == ENROLLMENT_MAIL_NOTIFICATION_ID || notificationIds[i] == ENROLLMENT_SMS_NOTIFICATION_ID || notificationIds[i] == ENROLLMENT_PUSH_NOTIFICATION_ID) {
                Row policyNotifyPropsRow = new Row(POLICY_NOTIFICATIONS_PROPS_TABLE);
                policyNotifyPropsRow.set("UNIQUE_ID", polNotificationRow.get("UNIQUE_ID"));
                // For example, id 9 gets ADMIN_NOTIFICATION_TYPES = 31, id 32 gets
                // ADMIN_FAILURE_NOTIFICATION_TYPES = 63, and id 21 gets SDP_NOTIFICATION_TYPES =
                // 63.
                if (notificationIds[i] == ADMIN_NOTIFICATION_ID) {
                    policyNotifyPropsRow.set("PROP_NAME", ADMIN_NOTIFICATION_TYPES);
                    policyNotifyPropsRow.set("PROP_VALUE", ADMIN_NOTIFICATION_TYPE_BIT_VALUES);
                } else if (notificationIds[i] == ADMIN_FAILURE_NOTIFICATION_ID) {
                    policyNotifyPropsRow.set("PROP_NAME", ADMIN_FAILURE_NOTIFICATION_TYPES);
                    policyNotifyPropsRow.set("PROP_VALUE", ADMIN_FAILURE_NOTIFICATION_TYPE_BIT_VALUES);
                } else if (notificationIds[i] == TICKET_GENERATION_ID) {
                    policyNotifyPropsRow.set("PROP_NAME", SDP_NOTIFICATION_TYPES);
                    policyNotifyPropsRow.set("PROP_VALUE", SDP_NOTIFICATION_TYPES_BIT_VALUE);
                } else if (notificationIds[i] == SDP_CLOUD_TICKET_GENERATION_ID) {
                    policyNotifyPropsRow.set("PROP_NAME", SDP_CLOUD_NOTIFICATION_TYPES);
                    policyNotifyPropsRow.set("PROP_VALUE", SDP_CLOUD_NOTIFICATION_TYPES_BIT_VALUE);
                } else {
                    // The ids left in this branch are 13, 14 and 19. Each gets its own enrollment
                    // prop name and the shared mask 7.
                    if (notificationIds[i] == ENROLLMENT_MAIL_NOTIFICATION_ID) {
                        policyNotifyPropsRow.set("PROP_NAME", ENROLLMENT_MAIL_NOTIFICATION_TYPES);
                    } else if (notificationIds[i] == ENROLLMENT_SMS_NOTIFICATION_ID) {
                        policyNotifyPropsRow.set("PROP_NAME", ENROLLMENT_SMS_NOTIFICATION_TYPES);
                    } else if (notificationIds[i] == ENROLLMENT_PUSH_NOTIFICATION_ID) {
                        policyNotifyPropsRow.set("PROP_NAME", ENROLLMENT_PUSH_NOTIFICATION_TYPES);
                    }
                    policyNotifyPropsRow.set("PROP_VALUE", ENROLLMENT_ACTION_BIT_VALUES);
                }
                dataObject.addRow(policyNotifyPropsRow);
            }
        }
    }
    /**
     * Seeds a reduced default set for a local-user policy. It adds an SSPSecurity row with system
     * MFA session expiry on, backup verification codes off and duplicate email and mobile
     * enrollment denied, then eight notifications through addCommonRows and one
     * SSPPCPOLICYVSMODULES row. Unlike addAPCRows, it adds no scheduled-task, password-level,
     * script, question or tab rows and applies no permissions.
     */
    public static void addLocalUserAPCRows(Long policyId){
        try {
            DataObject dataObject = DBUtil.getPersistence().constructDataObject();
            Row sspSecRow = new Row("SSPSecurity");
            sspSecRow.set("POLICY_ID", policyId);
            sspSecRow.set("SYSTEM_MFA_SESSION_EXPIRY", new Long(1));
            sspSecRow.set("BACKUP_VERIFICATION_CODE_ENABLED", new Long(0));
            sspSecRow.set("DENY_DUPLICATE_EMAILID_ENROLLMENT", true);
            sspSecRow.set("DENY_DUPLICATE_MOBILENO_ENROLLMENT", true);
            dataObject.addRow(sspSecRow);

            // Parallel arrays of eight entries each. Only the two enrollment acknowledgements
            // start disabled; the Windows MFA codes and the blocked and unblocked notices start
            // enabled.
            Long notificationIds[] = {AdvancedPolicyHandler.ENROLLMENT_MAIL_NOTIFICATION_ID,
                    AdvancedPolicyHandler.ENROLLMENT_SMS_NOTIFICATION_ID,
                    AdvancedPolicyHandler.WIN_TFA_EMAIL_VERIFICATION_CODE_ID,
                    AdvancedPolicyHandler.WIN_TFA_SMS_VERIFICATION_CODE_ID,
                    AdvancedPolicyHandler.BLOCKED_USER_MAIL_NOTIFICATION_ID,
                    AdvancedPolicyHandler.BLOCKED_USER_SMS_NOTIFICATION_ID,
                    AdvancedPolicyHandler.UNBLOCKED_USER_MAIL_NOTIFICATION_ID,
                    AdvancedPolicyHandler.UNBLOCKED_USER_SMS_NOTIFICATION_ID};
            String notificationType[] = {"Enrollment Acknowledgement", "Enrollment Acknowledgement"
                    , "WIN_TFA_MAIL", "WIN_TFA_MOBILE", "Blocked User", "Blocked User", "Unblock User Mail", "Unblock User SMS"};

            String subject[] = {   "adssp.admin.policies.policy_config.aidv_enr_sub",
                    "adssp.admin.policies.policy_config.aidv_enr_mob_sub",
                    "adssp.configuration.mfa.advanced.win_tfa_mail_subject",
                    "adssp.configuration.mfa.advanced.win_tfa_mail_subject",
                    "adssp.reports.audit_report.notification_delivery_report.block_user_notification",
                    "adssp.reports.audit_report.notification_delivery_report.block_user_notification",
                    "adssp.reports.audit_report.notification_delivery_report.unblock_user_notification",
                    "adssp.reports.audit_report.notification_delivery_report.unblock_user_notification",};

            String mailContent[] = {
                    "adssp.admin.policies.policy_config.aidv_enr_cont",
                    "adssp.admin.policies.policy_config.aidv_enr_mob_cont",
                    "adssp.configuration.mfa.advanced.win_tfa_mail_content",
                    "adssp.configuration.mfa.advanced.win_tfa_mobile_content",
                    "adssp.admin.policies.policy_config.aidv_user_blcoked_content",
                    "adssp.admin.policies.policy_config.aidv_user_blcoked_content_sms",
                    "adssp.admin.policies.policy_config.aidv_user_unblcoked_content_mail",
                    "adssp.admin.policies.policy_config.aidv_user_unblcoked_content_sms"
            };
            String[] sendVia = {"MAIL", "SMS", "MAIL", "SMS", "MAIL", "SMS", "MAIL", "SMS"};

            Long enabled[] = {0l, 0l, 1l, 1l, 1l, 1l, 1l, 1l};
            addCommonRows(dataObject, policyId, notificationIds, notificationType, subject, mailContent, sendVia, enabled);

            // Links the policy to the verification-code module with the technician flag bits taken
            // from MFAAdvancedConfigHandler.
            Row sspPCModulesRow = new Row("SSPPCPOLICYVSMODULES");
            sspPCModulesRow.set("POLICY_ID", policyId);
            sspPCModulesRow.set("PC_MODULE_ID", MFAAdvancedConfigHandler.SSPPC_VERFICATION_CODE_MODULE_ID);
            sspPCModulesRow.set("FLAG_BIT_VALS", MFAAdvancedConfigHandler.SSPPC_TECHNICIAN_FLAG_BIT_VALUE);
            dataObject.addRow(sspPCModulesRow);

            DBUtil.getPersistence().add(dataObject);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in addLocalUserAPCRows", e);
        }
    }

    /**
     * Adds one SSPPasswordPolicy row per strength level. Each value array lines up with the start
     * of policyProps, so shorter arrays leave later columns unset. For example, Weak sets only
     * LEVEL_NAME and MIN_LEN 5, while Custom sets all twelve, with MAX_LEN -1, START_WITH_ALPHA 3
     * and EXCLUDED_WORDS qwerty,asdf,1234.
     */
    public static void createPwdPolicyRows(Long policyId, DataObject dataObject) {
        try {
            String[][] policyPropsValues = {{"Strong", "8", "1", "1", "1", "1", "2", "1", "5"},
                    {"Good", "6", "1", "1", "1", "1", "2", "1"},
                    {"Weak", "5"},
                    {"Too Short", "4"},
                    {"Custom", "8", "1", "1", "1", "1", "2", "1", "5", "-1", "3", "qwerty,asdf,1234"}};

            String[] policyProps = {"LEVEL_NAME", "MIN_LEN", "NO_OF_SPL_CHARS", "UPPER_CASE", "LOWER_CASE", "NUMERAL_REQ", "PREVENT_REPEATED_CHARS", "PALINDROME_REQ", "PREVENT_CHARS_FRM_NAME","MAX_LEN","START_WITH_ALPHA","EXCLUDED_WORDS"};

            String columnType = "";
            Object columnValue = "";

            Row sspPwdPolRow = new Row();

            for (int i = 0; i < policyPropsValues.length; i++) {

                sspPwdPolRow = new Row("SSPPasswordPolicy");
                sspPwdPolRow.set("POLICY_ID", policyId);
                for (int j = 0; j < policyPropsValues[i].length; j++) {

                    // Values are written as strings and converted to each column's declared type
                    // read from the table metadata, so the same string arrays serve numeric and
                    // text columns.
                    columnType = sspPwdPolRow.getColumnType(policyProps[j]);
                    columnValue = MetaDataUtil.convert(policyPropsValues[i][j], columnType);
                    sspPwdPolRow.set(policyProps[j], columnValue);
                }

                dataObject.addRow(sspPwdPolRow);
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in createPwdPolicyRows", e);
        }
    }

    /**
     * Builds the flat details object for one policy's advanced settings. It fetches the policy's
     * rows from every table in DIRECT_MAPPING_TABLES and OTHER_TABLES in one call, copies the
     * direct tables onto top-level keys and turns notification rows into COLUMN_id keys. It then
     * decodes bit masks into arrays and adds scripts, schedules, password source, domain
     * controllers, tabs and LDAP criteria. Any exception stops the build, and the partly filled
     * object is returned; setAPCDetails expects the same key names back.
     */
    public static JSONObject getAPCDetails(Long policyId, ADSSPResourceBundle rb) {
        JSONObject apcDetails = new JSONObject();
        ArrayList tableNames = new ArrayList();
        tableNames.addAll(Arrays.asList(AdvancedPolicyHandler.DIRECT_MAPPING_TABLES));
        tableNames.addAll(Arrays.asList(AdvancedPolicyHandler.OTHER_TABLES));
        ArrayList arrayList = new ArrayList();
        arrayList.add("SSPTabSettings");
        try {
            Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            // SSPTabSettings is passed in the second list. For a policy with no matching
            // PolicyConfiguration row the result is empty, and an empty details object is
            // returned.
            DataObject dataObject = DBUtil.getPersistence().get(tableNames, arrayList, crit);
            if (!dataObject.isEmpty()) {
                for (int i = 0; i < DIRECT_MAPPING_TABLES.length; i++) {
                    Row r = dataObject.getFirstRow(DIRECT_MAPPING_TABLES[i]);
                    if (r != null) {
                        // org.json drops a key when put is given a null value, so null columns are
                        // simply absent from the details object.
                        if(DIRECT_MAPPING_TABLES[i].equals(AdvancedPolicyHandler.sspSecurityTable)){
                            for(String sspSecurityColumn : AdvancedPolicyHandler.allowedSSPSecurityTableColumns){
                                apcDetails.put(sspSecurityColumn, r.get(sspSecurityColumn));
                            }
                        }else if(DIRECT_MAPPING_TABLES[i].equals(AdvancedPolicyHandler.sspBlocking)){
                            for(String sspBlockingColumn : AdvancedPolicyHandler.allowedSSPBlockingTableColumns){
                                apcDetails.put(sspBlockingColumn, r.get(sspBlockingColumn));
                            }
                        }else{
                            List columnList = r.getColumns();
                            for (int j = 0; j < columnList.size(); j++) {
                                String column = (String) columnList.get(j);
                                apcDetails.put(column, r.get(column));
                            }
                        }
                    }
                }

                // The policy's DOMAIN_NAME selects which domain controllers are listed further
                // down.
                Row polConfRow = dataObject.getFirstRow("PolicyConfiguration");
                String domainName = (String) polConfRow.get("DOMAIN_NAME");

                // getLong throws when SSPSecurity had no row or a null HIDE_CAPTCHA_SELFSERVICE,
                // which ends the build through the catch.
                JSONArray captchaDetails = getSelfServiceCaptchaDetails(apcDetails.getLong("HIDE_CAPTCHA_SELFSERVICE"));
                apcDetails.put(HIDE_CAPTCHA_DETAILS, captchaDetails);

                // Adds the fixed catalog of notification events and their mail, SMS and push ids
                // for the client.
                JSONArray notificationTypes = constructNotificationDetails();
                apcDetails.put("NOTIFICATION_TYPES", notificationTypes);

                String colVal = "";
                Long nId;
                JSONObject notificationDetails = new JSONObject();
                // Each notification column becomes a key COLUMN_id, for example SUBJECT_1 or
                // ENABLED_17. Each value is passed through rb.getString, so stored resource keys
                // come back as localized text. Verification-code ids 4, 5, 34 and 35 are left out.
                Iterator it = dataObject.getRows(AdvancedPolicyHandler.POLICY_NOTIFICATIONS_TABLE);
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    List columnList = row.getColumns();
                    nId = (Long) row.get("NOTIFICATION_ID");
                    if (!VERIFICATION_MAIL_SMS_NOTIFY_IDS.contains(nId)) {
                        for (int j = 0; j < columnList.size(); j++) {
                            String column = (String) columnList.get(j);
                            colVal = (row.get(column) != null) ? row.get(column).toString() : "";
                            colVal = rb.getString(colVal);
                            // The attachment folder is expanded into a MAIL_ATT_FILES_id list. The
                            // raw path is still stored under MAIL_ATT_PATH_id by the put at the
                            // end of the loop.
                            if (column.equalsIgnoreCase("MAIL_ATT_PATH")) {
                                setMailAttachments(notificationDetails, colVal, nId);
                            } else if (nId!=TICKET_GENERATION_ID&&nId!=SDP_CLOUD_TICKET_GENERATION_ID && ("MAIL".equalsIgnoreCase((String) row.get("SEND_VIA"))) && column.equalsIgnoreCase("MAIL_CONTENT")) {
                                colVal = colVal.replaceAll("\\n", "<br>");
                                colVal = CommonUtil.removeUnsafeScripts(colVal);
                                colVal = colVal.replaceAll("<br />", "<br>");
                            }
                            // Ticket templates are keyed SDP_CONTENT_21 and SDP_CONTENT_33 instead
                            // of MAIL_CONTENT_id, and setAPCDetails reads them back under the same
                            // keys.
                            notificationDetails.put((((nId == TICKET_GENERATION_ID || nId == SDP_CLOUD_TICKET_GENERATION_ID) && column.equalsIgnoreCase("MAIL_CONTENT")) ? "SDP_CONTENT" : column) + "_" + nId, colVal);
                        }
                    }

                }

                // If no row for id 9 exists, addAdminNotificationDetails adds one and fills its
                // keys, including an empty MAIL_ID_9, so the address lookup below finds a value.
                if(!notificationDetails.has("NOTIFICATION_ID_9")){
                    addAdminNotificationDetails(policyId,notificationDetails,rb);
                }
                // An empty admin mail address for id 9 or 32 is replaced by ADMIN_MAIL_ID from the
                // mail settings when that entry is present and not null.
                JSONObject adsMailProp =MailHandler.getMailSettings();

                if(((String)notificationDetails.get("MAIL_ID_9")).equals("")&& adsMailProp.has("ADMIN_MAIL_ID") && adsMailProp.get("ADMIN_MAIL_ID")!=null){
                    notificationDetails.put("MAIL_ID_9",adsMailProp.get("ADMIN_MAIL_ID"));
                }

                if(((String)notificationDetails.get("MAIL_ID_32")).equals("")&& adsMailProp.has("ADMIN_MAIL_ID") && adsMailProp.get("ADMIN_MAIL_ID")!=null){
                    notificationDetails.put("MAIL_ID_32",adsMailProp.get("ADMIN_MAIL_ID"));
                }

                apcDetails.put("NOTIFICATION_DETAILS", notificationDetails);

                // SDP_API_URL stays # unless both the add-on details and a technician key exist.
                // In that case it points at the add-on's API documentation page, built from its
                // protocol, host and port. PORT is cast to int, so it must be held as an Integer.
                JSONObject sdpServerDetails = IntegrationHandler.getAddOnList("CalvoDex ServiceDesk Plus");

                String technicianKey = com.calvodex.ads.fw.util.CommonUtil.getProductParamValue(com.calvodex.ads.fw.util.CommonUtil.getProductId("CalvoDex ServiceDesk Plus"), "TECHNICIAN_KEY");
                String sdpAPIUrl = "#";
                if (sdpServerDetails != null && technicianKey != null) {
                    sdpAPIUrl = com.calvodex.ads.fw.util.CommonUtil.constructURL(sdpServerDetails.optString("PROTOCOL", null), sdpServerDetails.optString("HOST", null), (int) sdpServerDetails.get("PORT"), "", "/SetUpWizard.do?forwardTo=apidoc").toString();
                }
                apcDetails.put("SDP_API_URL", sdpAPIUrl);
                apcDetails.put("IS_SDP_CLOUD_INTEGRATED", SDPCloudHandler.isSDPCloudIntegrated());

                apcDetails.put("CUSTOM_LDAP_ATTRIBUTES", ReportAttributeHandler.getInstance().getFieldList());

                // A separate join query reads this policy's props rows. Each PROP_NAME becomes a
                // key of NOTIFICATION_PROPS whose value is the array from
                // getEnabledNotificationTypes. For example, ADMIN_NOTIFICATION_TYPES stored as 5
                // yields RESET_PASSWORD and CHANGE_PASSWORD true and the other three false.
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(POLICY_NOTIFICATIONS_TABLE));
                sq.addJoin(new Join(POLICY_NOTIFICATIONS_TABLE, POLICY_NOTIFICATIONS_PROPS_TABLE, new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN));
                Criteria cr = new Criteria(Column.getColumn(POLICY_NOTIFICATIONS_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL);
                sq.setCriteria(cr);
                sq.addSelectColumn(Column.getColumn(POLICY_NOTIFICATIONS_PROPS_TABLE, "*"));

                DataObject obj = DataAccess.get(sq);
                if(!obj.isEmpty()){
                    JSONObject notificationProps = new JSONObject();

                    Iterator iter = obj.getRows(POLICY_NOTIFICATIONS_PROPS_TABLE);
                    while (iter.hasNext()) {
                        Row row = (Row) iter.next();
                        String propName = (String) row.get("PROP_NAME");
                        Long propValue = (Long) row.get("PROP_VALUE");

                        notificationProps.put(propName, getEnabledNotificationTypes(propValue, propName));
                    }
                    apcDetails.put("NOTIFICATION_PROPS", notificationProps);
                }

                // Each script row is found by OPERATION_ID alone, because the DataObject already
                // holds only this policy's rows. A missing row yields
                // IS_CUSTOM_SCRIPT_ENABLED_RESET of 0 and an empty SCRIPT_COMMAND_RESET, and
                // likewise for UNLOCK.
                for (int i = 0; i < operationIds.length; i++) {
                    Criteria cri = new Criteria(Column.getColumn("SSPCustomScript", "OPERATION_ID"), operationIds[i], QueryConstants.EQUAL);
                    Row row = dataObject.getRow("SSPCustomScript", cri);
                    String isEnabled = "0";
                    String script = "";
                    if (row != null) {
                        isEnabled = (String) row.get("IS_ENABLED");
                        script = row.get("SCRIPT_COMMAND") != null ? (String) row.get("SCRIPT_COMMAND") : script;
                    }
                    apcDetails.put("IS_CUSTOM_SCRIPT_ENABLED_" + operationModules[i], isEnabled);
                    apcDetails.put("SCRIPT_COMMAND_" + operationModules[i], script);
                }

                // For each scheduled task, an AUTOMATIC value of 1 or true becomes AUTOMATIC_RESET
                // or AUTOMATIC_UNLOCK set to 1, and SchedulerHandler fills the schedule keys.
                // Otherwise a daily schedule at 0:00 is reported. Any task id other than
                // UNLOCK_TASK_ID is reported under RESET.
                Iterator iterator = dataObject.getRows("SSPPolicies");
                while(iterator.hasNext()){
                    Row row = (Row)iterator.next();
                    Long policyConfigId = (Long) row.get("POLICY_ID");
                    String jsonKey = policyConfigId.equals(SchedulerHandler.UNLOCK_TASK_ID) ? "UNLOCK" : "RESET";
                    String isAutomaticSet = (((String)row.get("AUTOMATIC")).equals("1") || ((String)row.get("AUTOMATIC")).equals("true")) ? "1" : "0";
                    apcDetails.put("AUTOMATIC_"+jsonKey, isAutomaticSet);
                    if(isAutomaticSet.equals("1")){
                        SchedulerHandler.getInstance().fillSchedulerPolicy(policyId,policyConfigId,apcDetails);
                    }else{
                        apcDetails.put("SCHEDULE_TYPE_"+jsonKey, "daily");
                        apcDetails.put("TIME_OF_DAY_"+jsonKey, 0);
                        apcDetails.put("MINS_OF_HOUR_"+jsonKey, 0);
                    }
                }
                // Only the first SSPPolicyDetails row is read. For the pwdValue source, an empty
                // or null value falls back to %logonName%, matching the seeded default; other
                // sources are returned as stored.
                Row sspPolDetailsRow = dataObject.getFirstRow("SSPPolicyDetails");
                if (sspPolDetailsRow != null) {
                    String pwdValue = (String) sspPolDetailsRow.get("PROPERTY_VALUE");
                    String propName = (String) sspPolDetailsRow.get("PROPERTY_NAME");
                    if (propName.equals("pwdValue")) {
                        if (pwdValue == null || pwdValue.equals("")) {
                            pwdValue = "%logonName%";
                        }
                    }
                    apcDetails.put("PWD_TYPE", propName);
                    apcDetails.put("PWD_VALUE", pwdValue);
                }
                // With UPDATE_ALL_DC equal to 1, every domain controller of the domain is reported
                // as selected. Otherwise the stored mapping is used, and SYNC_SPECIFIC_DCS is 1
                // only if that mapping lists at least one controller.
                ArrayList dcList = DCConfigUtil.getDCNames(domainName);
                apcDetails.put("DC_LIST", dcList);
                String specificDomainSelection = "0";
                if ("1".equals(apcDetails.get("UPDATE_ALL_DC"))) {
                    apcDetails.put("SELECTED_DCS_FOR_RU", dcList);
                    specificDomainSelection = "1";
                } else {
                    JSONArray selectedDCsForRU = getDCsToBeUpdatedForRU(policyId);
                    if (selectedDCsForRU.length() > 0) {
                        specificDomainSelection = "1";
                    }
                    apcDetails.put("SELECTED_DCS_FOR_RU", selectedDCsForRU);
                }
                apcDetails.put("SYNC_SPECIFIC_DCS", specificDomainSelection);

                String scheduleDefaultData = "{\"SCHEDULE_RESET\":\"daily\",\"TIME_OF_DAY_RESET\":0,\"MINS_OF_HOUR_RESET\":0}";

                // Tabs come back as an array ordered by the names() of the tab object. The calls
                // that follow add the filter vocabulary, the saved LDAP criteria and the
                // attachment file limit.
                JSONObject tabDetails = TabCustomization.getTabDetails(policyId, rb);
                apcDetails.put("TAB_DETAILS", tabDetails.toJSONArray(tabDetails.names()));
                getPolicyCriteriaFilterData(apcDetails, rb);
                apcDetails.put("POLICY_LDAP_CRITERIA", getPolicyLDAPCriteria(policyId));
                String attachmentLimit = ADSSPPersUtil.getSyMParameter("ATTACHMENT_FILES_LIMIT");
                apcDetails.put("ATTACHMENT_FILES_LIMIT", attachmentLimit);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getAPCDetails", e);
        }
        return apcDetails;
    }

    /**
     * Unpacks the HIDE_CAPTCHA_SELFSERVICE value into one entry per self-service page, with the
     * key, its label resource key and whether the page's bit is set. A page is reported as hidden
     * when its bit ANDed with currentBitValue is non-zero.
     */
    public static JSONArray getSelfServiceCaptchaDetails (Long currentBitValue) {
        JSONArray hideCaptchaDetails = new JSONArray();
        try {
            JSONObject captchaBitValues = getSelfServiceCaptchaBitValues();
            Iterator<String> keys = captchaBitValues.keys();
            JSONObject captchaDetails;
            while (keys.hasNext()) {
                String key = keys.next();
                captchaDetails = new JSONObject();
                switch (key) {
                    case RESET_PASSWORD_CAPTCHA:
                        captchaDetails.put("SERVER_VALUE", key);
                        captchaDetails.put("CLIENT_VALUE", "adssp.admin.policies.policy_config.apc_security_reset_password_captcha_page");
                        captchaDetails.put("ORDER", 0);
                        break;
                    case UNLOCK_ACCOUNT_CAPTCHA:
                        captchaDetails.put("SERVER_VALUE", key);
                        captchaDetails.put("CLIENT_VALUE", "adssp.admin.policies.policy_config.apc_security_unlock_account_captcha_page");
                        captchaDetails.put("ORDER", 1);
                        break;
                    case CHANGE_PASSWORD_CAPTCHA:
                        captchaDetails.put("SERVER_VALUE", key);
                        captchaDetails.put("CLIENT_VALUE", "adssp.admin.policies.policy_config.apc_security_change_password_captcha_page");
                        captchaDetails.put("ORDER", 2);
                        break;
                }
                captchaDetails.put("HIDE_CAPTCHA_ENABLED", ((captchaBitValues.getLong(key) & currentBitValue) != 0));
                // Placing each entry at its ORDER index (0, 1, 2) makes the array order
                // independent of the key order of the bit map.
                hideCaptchaDetails.put(captchaDetails.getInt("ORDER"), captchaDetails);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        return hideCaptchaDetails;
    }

    /**
     * Maps each captcha key to its bit from PasswordSelfServiceConstants. Unpacking and packing
     * both use this one map, so the stored value and the client array stay consistent.
     */
    public static JSONObject getSelfServiceCaptchaBitValues () {
        JSONObject captchaBitValue = new JSONObject();
        try {
            captchaBitValue.put(RESET_PASSWORD_CAPTCHA, PasswordSelfServiceConstants.RESET_PAGE_CAPTCHA_VALUE);
            captchaBitValue.put(UNLOCK_ACCOUNT_CAPTCHA, PasswordSelfServiceConstants.UNLOCK_PAGE_CAPTCHA_VALUE);
            captchaBitValue.put(CHANGE_PASSWORD_CAPTCHA, PasswordSelfServiceConstants.CHANGE_PASSWORD_PAGE_CAPTCHA_VALUE);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        return captchaBitValue;
    }

    /**
     * Returns the DC_NAME values mapped to the policy, in the order the rows come back. The array
     * is empty when there are none or the lookup fails.
     */
    public static JSONArray getDCsToBeUpdatedForRU(Long policyID) {
        JSONArray arr = new JSONArray();
        try {
            Criteria crit = new Criteria(Column.getColumn("SSPPolicyDCMapping", "POLICY_ID"), policyID, QueryConstants.EQUAL);
            DataObject obj = DBUtil.getPersistence().get("SSPPolicyDCMapping", crit);
            if (!obj.isEmpty()) {
                Iterator it = obj.getRows("SSPPolicyDCMapping");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    arr.put(r.get("DC_NAME"));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getDCsToBeUpdatedForRU", e);
        }
        return arr;
    }

    /**
     * Replaces the policy's domain controller mapping. All existing rows are deleted first in a
     * separate call, then one row per name is added; if the add fails, the policy is left with no
     * mapping.
     */
    public static ArrayList setDCsToBeUpdatedForRU(Long policyID, JSONArray dcList) {
        ArrayList arr = new ArrayList();
        try {
            Criteria crit = new Criteria(Column.getColumn("SSPPolicyDCMapping", "POLICY_ID"), policyID, QueryConstants.EQUAL);
            DBUtil.getPersistence().delete(crit);
            DataObject obj = DBUtil.getPersistence().constructDataObject();
            for (int i = 0; i < dcList.length(); i++) {
                Row r = new Row("SSPPolicyDCMapping");
                r.set("POLICY_ID", policyID);
                r.set("DC_NAME", dcList.getString(i));
                obj.addRow(r);
            }
            DBUtil.getPersistence().add(obj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in setDCsToBeUpdatedForRU", e);
        }
        return arr;
    }

    /**
     * Fallback for a policy without an admin notification row. It adds a disabled id 9 mail row
     * with the apc_notify_admin subject and body keys and saves it. It then mirrors the localized
     * subject and body, ENABLED 0 and an empty MAIL_ID_9 into the details object, so the caller's
     * lookups succeed.
     */
    private static void addAdminNotificationDetails(Long policyId, JSONObject jsonObject, ADSSPResourceBundle rb) {
        try {
            Criteria crit = null;
            DataObject object = CommonUtil.getPersistence().get("PolicyNotifications", crit);
            Row polNotificationRow = new Row("PolicyNotifications");
            polNotificationRow.set("POLICY_ID", policyId);
            polNotificationRow.set("NOTIFICATION_ID", 9l);
            polNotificationRow.set("NOTIFICATION_TYPE", "Admin Notification");
            polNotificationRow.set("SUBJECT", "adssp.admin.policies.policy_config.apc_notify_admin_subject");
            polNotificationRow.set("MAIL_CONTENT", "adssp.admin.policies.policy_config.apc_notify_admin_body");
            polNotificationRow.set("SEND_VIA", "MAIL");
            polNotificationRow.set("ENABLED", new Long(0));
            object.addRow(polNotificationRow);

            DBUtil.getPersistence().update(object);
            jsonObject.put("SUBJECT_9", rb.getString("adssp.admin.policies.policy_config.apc_notify_admin_subject"));
            jsonObject.put("MAIL_CONTENT_9", rb.getString("adssp.admin.policies.policy_config.apc_notify_admin_body"));
            jsonObject.put("ENABLED_9", 0);
            jsonObject.put("MAIL_ID_9","");

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in addAdminNotificationDetails", e);
        }
    }
    /**
     * Builds the fixed list of notification events for the client, in the order of notifyTypes.
     * Each entry has a display key, an IS_ACTIVE flag that is true only for RESET_PWD, and the ids
     * of its mail, SMS and push rows. SELF_UPDATE has no push id, and ADMIN_NOTIFICATION carries
     * the failure id and both ticket ids instead of SMS and push ids.
     */
    public static JSONArray constructNotificationDetails () {
        JSONArray notification = new JSONArray();
        String[] notifyTypes = {"RESET_PWD", "UNLOCK_ACC", "CHANGE_PWD", ENROLLMENT,
                SELF_UPDATE, BLOCKED_USER,UNBLOCKED_USER, "ADMIN_NOTIFICATION"};
        try {
            for (String notifyType : notifyTypes) {
                JSONObject details = new JSONObject();
                switch (notifyType) {
                    case "RESET_PWD":
                        details.put("NOTIFICATION_DISPLAY_NAME", "adssp.common.text.reset_pwd");
                        details.put("NOTIFICATION_TYPE", notifyType);
                        details.put("IS_ACTIVE", true);
                        details.put("MAIL_NOTIFICATION_ID", 1L);
                        details.put("SMS_NOTIFICATION_ID", 6L);
                        details.put("PUSH_NOTIFICATION_ID", 10L);
                        break;
                    case "CHANGE_PWD":
                        details.put("NOTIFICATION_DISPLAY_NAME", "adssp.admin.policies.policy_config.apc_notify_change_pwd");
                        details.put("NOTIFICATION_TYPE", notifyType);
                        details.put("IS_ACTIVE", false);
                        details.put("MAIL_NOTIFICATION_ID", 3L);
                        details.put("SMS_NOTIFICATION_ID", 8L);
                        details.put("PUSH_NOTIFICATION_ID", 12L);
                        break;
                    case "UNLOCK_ACC":
                        details.put("NOTIFICATION_DISPLAY_NAME", "adssp.common.text.unlock");
                        details.put("NOTIFICATION_TYPE", notifyType);
                        details.put("IS_ACTIVE", false);
                        details.put("MAIL_NOTIFICATION_ID", 2L);
                        details.put("SMS_NOTIFICATION_ID", 7L);
                        details.put("PUSH_NOTIFICATION_ID", 11L);
                        break;
                    case ENROLLMENT:
                        details.put("NOTIFICATION_DISPLAY_NAME", "adssp.admin.policies.policy_config.aidv_enrollment");
                        details.put("NOTIFICATION_TYPE", notifyType);
                        details.put("IS_ACTIVE", false);
                        details.put("MAIL_NOTIFICATION_ID", ENROLLMENT_MAIL_NOTIFICATION_ID);
                        details.put("SMS_NOTIFICATION_ID", ENROLLMENT_SMS_NOTIFICATION_ID);
                        details.put("PUSH_NOTIFICATION_ID", ENROLLMENT_PUSH_NOTIFICATION_ID);
                        break;
                    case SELF_UPDATE:
                        details.put("NOTIFICATION_DISPLAY_NAME", "adssp.admin.policies.policy_config.self_update_heading");
                        details.put("NOTIFICATION_TYPE", notifyType);
                        details.put("IS_ACTIVE", false);
                        details.put("MAIL_NOTIFICATION_ID", 15L);
                        details.put("SMS_NOTIFICATION_ID", 16L);
                        break;
                    case BLOCKED_USER:
                        details.put("NOTIFICATION_DISPLAY_NAME", "adssp.admin.policies.policy_config.aidv_user_blcoked");
                        details.put("NOTIFICATION_TYPE", notifyType);
                        details.put("IS_ACTIVE", false);
                        details.put("MAIL_NOTIFICATION_ID", 17L);
                        details.put("SMS_NOTIFICATION_ID", 18L);
                        details.put("PUSH_NOTIFICATION_ID", 20L);
                        break;
                    case UNBLOCKED_USER:
                        details.put("NOTIFICATION_DISPLAY_NAME", "adssp.admin.policies.policy_config.aidv_user_unblcoked");
                        details.put("NOTIFICATION_TYPE", notifyType);
                        details.put("IS_ACTIVE", false);
                        details.put("MAIL_NOTIFICATION_ID", 37L);
                        details.put("SMS_NOTIFICATION_ID", 38L);
                        details.put("PUSH_NOTIFICATION_ID", 39L);
                        break;
                    case "ADMIN_NOTIFICATION":
                        details.put("NOTIFICATION_DISPLAY_NAME", "adssp.admin.policies.policy_config.apc_notify_admin");
                        details.put("NOTIFICATION_TYPE", notifyType);
                        details.put("IS_ACTIVE", false);
                        details.put("MAIL_NOTIFICATION_ID", ADMIN_NOTIFICATION_ID);
                        details.put("MAIL_FAILURE_NOTIFICATION_ID", ADMIN_FAILURE_NOTIFICATION_ID);
                        details.put("TICKET_GENERATION_ID", TICKET_GENERATION_ID);
                        details.put("SDP_CLOUD_TICKET_GENERATION_ID", SDP_CLOUD_TICKET_GENERATION_ID);
                        break;
                }
                notification.put(details);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in constructNotificationDetails", e);
        }
        return notification;
    }
    /**
     * Adds three lookup objects: operator name to display name, field title to display name, and
     * field title to LDAP name. When a name or title repeats, the last entry wins.
     */
    public static void getPolicyCriteriaFilterData(JSONObject apcDetails, ADSSPResourceBundle rb) {
        try {
            JSONArray relationalOperators = ModificationRuleHandler.getMRRelationalOperators(rb);
            JSONArray attributeData = ReportAttributeHandler.getInstance().getCustomFieldList();
            JSONObject filterConditions = new JSONObject();
            JSONObject filterAttributes = new JSONObject();
            JSONObject filterLDAPAttributes = new JSONObject();
            for (int i = 0; i < relationalOperators.length(); i++) {
                JSONObject eachData = relationalOperators.getJSONObject(i);
                filterConditions.put(eachData.optString("REL_OPERATOR_NAME", null), eachData.optString("DISPLAY_NAME", null));
            }
            apcDetails.put("FILTER_CONDITIONS", filterConditions);
            for (int i = 0; i < attributeData.length(); i++) {
                JSONObject eachData = attributeData.getJSONObject(i);
                filterAttributes.put(eachData.optString("TITLE", null), eachData.optString("DISPLAY_NAME", null));
                filterLDAPAttributes.put(eachData.optString("TITLE", null), eachData.optString("LDAP_NAME", null));
            }
            apcDetails.put("FILTER_ATTRIBUTES", filterAttributes);
            apcDetails.put("FILTER_LDAP_ATTRIBUTES", filterLDAPAttributes);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getPolicyCriteriaFilterData", e);
        }
    }
    /**
     * Returns the policy's stored LDAP conditions as objects using the client key names, the
     * reverse of the mapping in setPolicyLDAPCriteria. ORDER_ID is returned as stored; the list is
     * not sorted here.
     */
    public static JSONArray getPolicyLDAPCriteria(Long policyID) {
        JSONArray conditionsList = new JSONArray();
        try {
            Criteria condcrit = new Criteria(Column.getColumn("SSPPolicyLDAPCriteria", "POLICY_ID"), policyID, QueryConstants.EQUAL);
            DataObject obj = DBUtil.getPersistence().get("SSPPolicyLDAPCriteria", condcrit);
            Iterator conditionItr = obj.getRows("SSPPolicyLDAPCriteria");
            while (conditionItr.hasNext()) {
                JSONObject condition = new JSONObject();
                Row r = (Row) conditionItr.next();
                condition.put("CONDITION_ID", (Long) r.get("CONDITION_ID"));
                condition.put("FILTER_ATTRIBUTE", (String) r.get("ATTRIB_LDAP_NAME"));
                condition.put("FILTER_CONDITION", (String) r.get("RELATIONAL_OPERATOR"));
                condition.put("FILTER_VALUE", (String) r.get("ATTRIB_VALUE"));
                condition.put("CRITERIA_CONDITION", (String) r.get("LOGICAL_OPERATOR"));
                condition.put("ORDER_ID", (Long) r.get("ORDER_ID"));
                condition.put("POLICY_ID", (Long) r.get("POLICY_ID"));
                conditionsList.put(condition);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getPolicyLDAPCriteria", e);
        }
        return conditionsList;
    }
    /**
     * Saves advanced settings sent back in the shape getAPCDetails produced. Several steps persist
     * on their own before the main DataObject is saved at the end: LDAP criteria, captcha bits,
     * the personalize privilege, attachment moves, notification props, automatic flags and
     * schedules, and the DC mapping. If a script fails validation or an exception occurs, the
     * writes already made stay, while edits held in the main DataObject are not saved. On success
     * sSTATUS holds a message ending in the URI-encoded policy name; otherwise the status is empty
     * or holds eSTATUS.
     */
    public static JSONObject setAPCDetails(JSONObject requestObject, ADSSPResourceBundle rb) {
        JSONObject status = new JSONObject();

        try {
            // The login id scopes the attachment buffer lookups and their later deletion to the
            // current user.
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            Long policyId = requestObject.getLong("POLICY_ID");

            // LDAP criteria are replaced first, independently of everything that follows.
            JSONArray policyCriteria = requestObject.getJSONArray("POLICY_LDAP_CRITERIA");
            setPolicyLDAPCriteria(policyCriteria, policyId);

            ArrayList tableNames = new ArrayList();
            tableNames.addAll(Arrays.asList(DIRECT_MAPPING_TABLES));
            tableNames.addAll(Arrays.asList(OTHER_TABLES));
            ArrayList arrayList = new ArrayList();
            arrayList.add("SSPTabSettings");
            Criteria crit = new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            DataObject dataObject = DBUtil.getPersistence().get(tableNames, arrayList, crit);

            // For the direct tables, each allowed column from index 1 on is taken from the request
            // under its own name and converted to the column type. BIGINT values go through
            // Integer.parseInt, so 07 is stored as 7, while a value outside the int range or a
            // non-numeric value throws and ends the save.
            for (int i = 0; i < DIRECT_MAPPING_TABLES.length; i++) {
                Row r = dataObject.getFirstRow(DIRECT_MAPPING_TABLES[i]);
                if (r != null) {
                    List columnList = null;
                    if(DIRECT_MAPPING_TABLES[i].equals(AdvancedPolicyHandler.sspSecurityTable)){
                        columnList = AdvancedPolicyHandler.allowedSSPSecurityTableColumns;
                    }else if(DIRECT_MAPPING_TABLES[i].equals(AdvancedPolicyHandler.sspBlocking)){
                        columnList = AdvancedPolicyHandler.allowedSSPBlockingTableColumns;
                    }else{
                        columnList = r.getColumns();
                    }

                    for (int j = 1; j < columnList.size(); j++) {
                        String column = (String) columnList.get(j);
                        String value = requestObject.optString(column);
                        if (value != null) {
                            String columnType = r.getColumnType(column);
                            if (columnType.equalsIgnoreCase("BIGINT")) {
                                value = String.valueOf(Integer.parseInt(value));
                            }
                            r.set(column, MetaDataUtil.convert(value, columnType));
                        }
                    }
                    dataObject.updateRow(r);
                }
            }

            // The captcha array is packed into one bit value and written to SSPSecurity through
            // MFAUtil in its own write. A HIDE_PERSONALIZE of 1 removes the PERSONALIZE privilege;
            // any other value grants it.
            Long hideCaptchaBitValue = getEnabledSelfServiceCaptchaBitValue(requestObject.getJSONArray(HIDE_CAPTCHA_DETAILS));
            MFAUtil.setRequestedPCValues(policyId, sspSecurityTable, new JSONObject("{\"HIDE_CAPTCHA_SELFSERVICE\":" + hideCaptchaBitValue + "}"));
            PrivilegeAuthorizer.Handler.setPrivilegeAccess(PrivilegeAuthorizer.PERMISSION.PERSONALIZE, policyId, !(requestObject.optString("HIDE_PERSONALIZE").equals("1")));
            ArrayList<String> processedBufferIDs = new ArrayList<String>();
            JSONObject attachedFiles = new JSONObject();
            JSONObject notificationDetails = requestObject.getJSONObject("NOTIFICATION_DETAILS");
            String column, columnType;
            Object columnValue;
            Row row;
            Long nId;
            String value;
            // Maps each unblock notification to the blocked-user notification whose ENABLED value
            // it copies: 37 to 17, 38 to 18 and 39 to 20.
            LinkedHashMap<Long, Long> blockNotificationMap = new LinkedHashMap();
            blockNotificationMap.put(UNBLOCKED_USER_MAIL_NOTIFICATION_ID,BLOCKED_USER_MAIL_NOTIFICATION_ID);
            blockNotificationMap.put(UNBLOCKED_USER_SMS_NOTIFICATION_ID,BLOCKED_USER_SMS_NOTIFICATION_ID);
            blockNotificationMap.put(UNBLOCKED_USER_PUSH_NOTIFICATION_ID,BLOCKED_USER_PUSH_NOTIFICATION_ID);
            Iterator it = dataObject.getRows("PolicyNotifications");
            while (it.hasNext()) {
                row = (Row) it.next();
                if (row != null) {
                    nId = (Long) row.get("NOTIFICATION_ID");
                    // Verification-code notifications are skipped, as in getAPCDetails. A column
                    // changes only when the request holds COLUMN_id, or SDP_CONTENT_id for ticket
                    // content.
                    if (!VERIFICATION_MAIL_SMS_NOTIFY_IDS.contains(nId)) {
                        List columnList = row.getColumns();
                        for (int j = 0; j < columnList.size(); j++) {
                            column = (String) columnList.get(j);
                            value = (nId == TICKET_GENERATION_ID || nId == SDP_CLOUD_TICKET_GENERATION_ID) && column.equalsIgnoreCase("MAIL_CONTENT") ? notificationDetails.optString("SDP_CONTENT_" + nId, null) : notificationDetails.optString(column + "_" + nId, null);
                            if(column.equalsIgnoreCase("ENABLED") && (nId==UNBLOCKED_USER_MAIL_NOTIFICATION_ID || nId==UNBLOCKED_USER_SMS_NOTIFICATION_ID || nId==UNBLOCKED_USER_PUSH_NOTIFICATION_ID)){
                                // Unblock notifications take their enabled state from the matching blocked-user notification
                                value = notificationDetails.optString(column + "_" + (Long)blockNotificationMap.get(nId), null);
                            }

                            if (value != null) {
                                columnType = row.getColumnType(column);
                                columnValue = MetaDataUtil.convert(value, columnType);
                                // MAIL_ATT_PATH_id carries a buffer id for newly uploaded files.
                                // The upload is moved into the row's existing attachment folder,
                                // or into a folder named after the upload when the row had none.
                                // Without a new upload, the old path is kept only while
                                // ATTACHED_FILES_ARRAY_id lists saved files. For example, a
                                // previous folder abc plus an upload resolving to xyz moves the
                                // files into abc.
                                if (column.equals("MAIL_ATT_PATH")) {
                                    String sourcePath = "";
                                    String destinationPath = "";
                                    JSONArray savedFilesArray = notificationDetails.optJSONArray("ATTACHED_FILES_ARRAY_" + nId, new JSONArray());
                                    String prevMailAttPath = (String) row.get(column);
                                    // The buffer id is resolved to a temp folder name for this
                                    // login; an empty result takes the branch with no new upload.
                                    String sourceFolder = FileAttachmentHandler.getBufferTableData((String) columnValue, loginId);
                                    // The previous folder name is the stored path with the prefix
                                    // removed, or null when the row had no path.
                                    String destinationFolder = StringUtil.isEmpty(prevMailAttPath) ? null : prevMailAttPath.replace(MAIL_ATTACHMENT_PATH, "");

                                    if (!StringUtil.isEmpty(sourceFolder)) {
                                        if (StringUtil.isEmpty(destinationFolder)) {
                                            destinationFolder = sourceFolder;
                                        }
                                        // New uploads are moved from the temp mail attachment area
                                        // to the attachment prefix plus the chosen folder, and the
                                        // buffer id is recorded for cleanup after the loop.
                                        sourcePath = "temp\\\\mail_attachments\\\\" + sourceFolder;
                                        destinationPath = MAIL_ATTACHMENT_PATH + destinationFolder;
                                        FileAttachmentHandler.moveTempFileToMailAttachDirectory(sourcePath, destinationPath);
                                        processedBufferIDs.add((String) columnValue);
                                    } else if (!StringUtil.isEmpty(destinationFolder) && !savedFilesArray.isEmpty()) {
                                        destinationPath = MAIL_ATTACHMENT_PATH + destinationFolder;
                                    }

                                    // Folders that keep saved files are gathered, mapped to their
                                    // file arrays, for removeUnusedMailAttachments after the loop.
                                    if (!savedFilesArray.isEmpty()) {
                                        attachedFiles.put(destinationFolder, savedFilesArray);
                                    }

                                    // The path is overwritten with the computed destination, which
                                    // is empty when there is neither a new upload nor a kept file.
                                    row.set(column, destinationPath);
                                } else {
                                    row.set(column, columnValue);
                                }
                            }
                        }
                    }
                    // Each notification row is marked as updated even when no request value
                    // changed it.
                    dataObject.updateRow(row);
                }
            }

            // These calls run only after every notification row is handled, so all kept folders
            // and processed buffer ids are known.
            FileAttachmentHandler.removeUnusedMailAttachments("notification", attachedFiles);
            FileAttachmentHandler.deleteBufferEntries(processedBufferIDs,loginId);

            // Each props row of the policy is recomputed from NOTIFICATION_PROPS under its
            // PROP_NAME and saved immediately. If the request lacks a prop name that exists in the
            // database, getJSONArray throws and the rest of the save is skipped.
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(AdvancedPolicyHandler.POLICY_NOTIFICATIONS_TABLE));
            sq.addJoin(new Join(AdvancedPolicyHandler.POLICY_NOTIFICATIONS_TABLE, AdvancedPolicyHandler.POLICY_NOTIFICATIONS_PROPS_TABLE, new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN));
            Criteria cr = new Criteria(Column.getColumn(AdvancedPolicyHandler.POLICY_NOTIFICATIONS_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            sq.setCriteria(cr);
            sq.addSelectColumn(Column.getColumn(AdvancedPolicyHandler.POLICY_NOTIFICATIONS_PROPS_TABLE, "*"));
            DataObject obj = DataAccess.get(sq);
            if (!obj.isEmpty()) {
                JSONObject notificationProps = requestObject.getJSONObject("NOTIFICATION_PROPS");
                String propName;
                Iterator iter = obj.getRows(AdvancedPolicyHandler.POLICY_NOTIFICATIONS_PROPS_TABLE);
                while (iter.hasNext()) {
                    row = (Row) iter.next();
                    if(row!=null){
                        propName = (String)row.get("PROP_NAME");
                        row.set("PROP_VALUE", getEnabledNotificationTypesBitValue(notificationProps.getJSONArray(propName), propName));
                        obj.updateRow(row);
                    }
                }
                DataAccess.update(obj);
            }

            // A tab that already has a row gets the sent PRIORITY and IS_DEFAULT, where IS_DEFAULT
            // counts as true for true or 1. A tab without a row is added with PRIORITY set to its
            // index in the request and the display name from the default tab map, looked up by the
            // tab id as text.
            Long tabId;
            JSONObject tabProp = TabCustomization.getDUTabs();
            JSONArray tabDetails = requestObject.getJSONArray("TAB_DETAILS");
            for (int i = 0; i < tabDetails.length(); i++) {
                JSONObject tabObject = tabDetails.getJSONObject(i);
                tabId = tabObject.getLong("TAB_ID");
                boolean isDefault = (tabObject.optString("IS_DEFAULT").equalsIgnoreCase("true") || tabObject.optString("IS_DEFAULT").equalsIgnoreCase("1")) ? true : false;
                Criteria cri = new Criteria(Column.getColumn("SSPTabSettings", "TAB_ID"), tabId, QueryConstants.EQUAL);
                row = dataObject.getRow("SSPTabSettings", cri);
                if (row != null) {
                    row.set("PRIORITY", Long.valueOf(tabObject.getLong("PRIORITY")));
                    row.set("IS_DEFAULT", Boolean.valueOf(isDefault));
                    dataObject.updateRow(row);
                } else {
                    row = new Row("SSPTabSettings");
                    row.set("POLICY_ID", policyId);
                    row.set("TAB_ID", tabId);
                    row.set("PRIORITY", new Long(i));
                    row.set("IS_DEFAULT", Boolean.valueOf(isDefault));
                    row.set("TAB_DISPLAY_NAME", (String) ((JSONObject) tabProp.get(Long.toString(tabId))).get("TAB_DISPLAY_NAME"));
                    dataObject.addRow(row);
                }
            }

            // An enabled script with a non-empty command must pass validateCustomScript. On the
            // first failure the method returns eSTATUS with the localized error, and the main
            // DataObject is not saved.
            for (int i = 0; i < operationIds.length; i++) {
                String scriptCommand = requestObject.optString("SCRIPT_COMMAND_" + operationModules[i], null);
                String isCustomScriptEnabled = requestObject.optString("IS_CUSTOM_SCRIPT_ENABLED_" + operationModules[i], null);
                boolean isEnabled = (isCustomScriptEnabled != null && isCustomScriptEnabled.equalsIgnoreCase("1"));
                if (isEnabled && scriptCommand != null && !scriptCommand.isEmpty()) {
                    JSONObject validationResult = validateCustomScript(scriptCommand);
                    if (!validationResult.getBoolean("IS_VALID")) {
                        String errorMessage = validationResult.getString("ERROR");
                        return status.put("eSTATUS", rb.getString(errorMessage));
                    }
                }
                Criteria cri = new Criteria(Column.getColumn("SSPCustomScript", "OPERATION_ID"), operationIds[i], QueryConstants.EQUAL);
                row = dataObject.getRow("SSPCustomScript", cri);
                // A missing script row is created here. IS_ENABLED is converted from the raw flag;
                // SCRIPT_COMMAND is URI-decoded and stored only when enabled, so disabling a
                // script keeps its old command.
                if (row == null) {
                    row = new Row("SSPCustomScript");
                    row.set("POLICY_ID", policyId);
                    row.set("OPERATION_ID", operationIds[i]);
                    dataObject.addRow(row);
                }
                row.set("IS_ENABLED", MetaDataUtil.convert(isCustomScriptEnabled, row.getColumnType("IS_ENABLED")));
                if (isEnabled) {
                    row.set("SCRIPT_COMMAND", scriptCommand == null ? "" : StringUtil.decodeURIComponent(scriptCommand));
                }
                dataObject.updateRow(row);
            }

            String autoRP, autoUA, pwdProp, pwdValue;
            String[] auto = {"AUTOMATIC_", "SCHEDULE_", "TIME_OF_DAY_", "DAY_OF_WEEK_", "DATE_OF_MONTH_", "MINS_OF_HOUR_"};


            // Automatic flags go to SSPPolicies through setAutomaticVals, in their own update.
            // With AUTOMATIC_RESET of 1, the password source row is updated and the reset schedule
            // saved; otherwise the reset schedule is deleted. The unlock schedule follows
            // AUTOMATIC_UNLOCK in the same way.
            autoRP = requestObject.optString("AUTOMATIC_RESET", null);
            autoUA = requestObject.optString("AUTOMATIC_UNLOCK", null);

            AdvancedPolicyHandler.setAutomaticVals(autoRP, autoUA, policyId);
            if (autoRP.equals("1")) {
                pwdProp = requestObject.optString("PWD_TYPE", null);
                crit = new Criteria(Column.getColumn("SSPPolicyDetails", "POLICYCONFIG_ID"), policyId, QueryConstants.EQUAL);
                Row r4 = dataObject.getRow("SSPPolicyDetails", crit);
                // The details row is found by POLICYCONFIG_ID. customPwd stores an empty
                // PROPERTY_VALUE, which getAPCDetails reports as empty, because its %logonName%
                // fallback applies only to pwdValue.
                if (pwdProp.equalsIgnoreCase("customPwd")) {
                    r4.set("PROPERTY_VALUE", "");
                } else {
                    pwdValue = requestObject.optString("PWD_VALUE", null);
                    r4.set("PROPERTY_VALUE", pwdValue);
                }
                r4.set("PROPERTY_NAME", pwdProp);
                dataObject.updateRow(r4);
                // Schedule settings come from SCHEDULE_PROPS_RESET and SCHEDULE_PROPS_UNLOCK and
                // are read only for tasks set to automatic.
                SchedulerHandler.getInstance().updatePolicyScheduler(requestObject.getJSONObject("SCHEDULE_PROPS_RESET"), policyId, SchedulerHandler.RESET_TASK_ID);
            } else {
                SchedulerHandler.getInstance().deletePolicyScheduler(policyId, SchedulerHandler.RESET_TASK_ID);
            }
            if (autoUA.equals("1")) {
                SchedulerHandler.getInstance().updatePolicyScheduler(requestObject.getJSONObject("SCHEDULE_PROPS_UNLOCK"), policyId, SchedulerHandler.UNLOCK_TASK_ID);
            } else {
                SchedulerHandler.getInstance().deletePolicyScheduler(policyId, SchedulerHandler.UNLOCK_TASK_ID);
            }
            // A SYNC_SPECIFIC_DCS of 0 or an UPDATE_ALL_DC of 1 clears the DC mapping.
            // SYNC_SPECIFIC_DCS 1 together with UPDATE_ALL_DC 0 replaces it with
            // SELECTED_DCS_FOR_RU. Any other pair leaves the mapping unchanged.
            if (requestObject.optString("SYNC_SPECIFIC_DCS").equals("0") || requestObject.optString("UPDATE_ALL_DC").equals("1")) {
                Criteria policyDCMapcrit = new Criteria(Column.getColumn("SSPPolicyDCMapping", "POLICY_ID"), policyId, QueryConstants.EQUAL);
                DBUtil.getPersistence().delete(policyDCMapcrit);
            } else if (requestObject.optString("SYNC_SPECIFIC_DCS").equals("1") && requestObject.optString("UPDATE_ALL_DC").equals("0")) {
                setDCsToBeUpdatedForRU(policyId, requestObject.getJSONArray("SELECTED_DCS_FOR_RU"));
            }
            // All row changes held in the main DataObject are written here, and only then is the
            // modifier audited and the success status set.
            DBUtil.getPersistence().update(dataObject);
            PolicyHandler.auditPolicyModifier(policyId);
            status.put("sSTATUS", rb.getString("adssp.domain_user.my_info.update_photo.success") + " " + StringUtil.encodeURIComponent(requestObject.optString("POLICY_NAME", null)));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in setAPCDetails", e);
        }
        return status;
    }

    /**
     * Packs the captcha array back into one value by OR-ing the bit of each entry whose
     * HIDE_CAPTCHA_ENABLED is true; for example, selecting reset and change password gives
     * resetBit | changeBit. An entry whose SERVER_VALUE is not in the bit map throws, and the bits
     * gathered so far are returned.
     */
    public static Long getEnabledSelfServiceCaptchaBitValue (JSONArray hideCaptchaDetails) {
        Long hideCaptchaEnabledBitVal = 0L;
        try {
            JSONObject captchaBitValues = getSelfServiceCaptchaBitValues();
            JSONObject captchaDetails;
            String key;
            for (int i = 0; i < hideCaptchaDetails.length(); i++) {
                captchaDetails = hideCaptchaDetails.getJSONObject(i);
                key = captchaDetails.optString("SERVER_VALUE", null);
                if (captchaDetails.getBoolean("HIDE_CAPTCHA_ENABLED")) {
                    hideCaptchaEnabledBitVal = (hideCaptchaEnabledBitVal | captchaBitValues.getLong(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hideCaptchaEnabledBitVal;
    }

    /**
     * Replaces the policy's LDAP conditions. Existing rows are deleted in a separate call, then
     * each entry that has FILTER_ATTRIBUTE is added with its client keys mapped to columns;
     * entries without it are skipped. If building or saving the new rows fails, the policy is left
     * with no conditions.
     */
    public static void setPolicyLDAPCriteria(JSONArray conditionsArr, Long policyID) {
        try {
            deletePolicyLDAPAttributes(policyID);
            DataObject ruleObj = DBUtil.getPersistence().constructDataObject();
            for (int i = 0; i < conditionsArr.length(); i++) {
                JSONObject condition = conditionsArr.getJSONObject(i);
                if (condition.has("FILTER_ATTRIBUTE")) {
                    Row condRow = new Row("SSPPolicyLDAPCriteria");
                    condRow.set("ATTRIB_LDAP_NAME", (String) condition.get("FILTER_ATTRIBUTE"));
                    condRow.set("RELATIONAL_OPERATOR", (String) condition.get("FILTER_CONDITION"));
                    condRow.set("ATTRIB_VALUE", (String) condition.get("FILTER_VALUE"));
                    condRow.set("LOGICAL_OPERATOR", (String) condition.get("CRITERIA_CONDITION"));
                    condRow.set("ORDER_ID", Long.valueOf(condition.getLong("ORDER_ID")));
                    condRow.set("POLICY_ID", policyID);
                    ruleObj.addRow(condRow);
                }
            }
            DBUtil.getPersistence().update(ruleObj);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in setPolicyLDAPCriteria", e);
        }
    }

    public static void deletePolicyLDAPAttributes(long policyid) {
        try {
            Criteria crit = new Criteria(Column.getColumn("SSPPolicyLDAPCriteria", "POLICY_ID"), Long.valueOf(policyid), QueryConstants.EQUAL);
            DBUtil.getPersistence().delete(crit);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in deletePolicyLDAPAttributes", e);
        }
    }

    /**
     * Sets AUTOMATIC on the policy's SSPPolicies rows, which belong to the policy through
     * POLICYCONFIG_ID. The unlock task row takes unlock and the reset task row takes reset, each
     * converted to the column type; rows for other task ids keep their value.
     */
    public static void setAutomaticVals(String reset, String unlock, Long policyConfigId) {
        try {
            Criteria c = new Criteria(Column.getColumn("SSPPolicies", "POLICYCONFIG_ID"), policyConfigId, QueryConstants.EQUAL);
            DataObject dataObject = DBUtil.getPersistence().get("SSPPolicies", c);
            if (!dataObject.isEmpty()) {
                Iterator it = dataObject.getRows("SSPPolicies");
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    String columnType = r.getColumnType("AUTOMATIC");
                    Object columnValue = null;
                    if (((Long) r.get("POLICY_ID")).equals(SchedulerHandler.UNLOCK_TASK_ID)) {
                        columnValue = MetaDataUtil.convert(unlock, columnType);
                        r.set("AUTOMATIC", columnValue);
                    } else if (((Long) r.get("POLICY_ID")).equals(SchedulerHandler.RESET_TASK_ID)) {
                        columnValue = MetaDataUtil.convert(reset, columnType);
                        r.set("AUTOMATIC", columnValue);
                    }
                    dataObject.updateRow(r);
                }
                DBUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in setAutomaticVals", e);
        }
    }

    /**
     * Returns isEnabled as stored and scriptCommand, empty when null, for one policy and
     * operation. The object stays empty when no row exists or the lookup fails.
     */
    public static JSONObject getCustomScriptValues(Long policyId, Long operationId) {
        JSONObject ret = new JSONObject();
        try {
            String tableName = "SSPCustomScript";
            Criteria crit = new Criteria(Column.getColumn(tableName, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            crit = crit.and(new Criteria(Column.getColumn(tableName, "OPERATION_ID"), operationId, QueryConstants.EQUAL));
            DataObject obj = DBUtil.getPersistence().get(tableName, crit);
            if (!obj.isEmpty()) {
                Row r = obj.getRow(tableName);
                String script = (String) r.get("SCRIPT_COMMAND");
                ret.put("isEnabled", r.get("IS_ENABLED"));
                ret.put("scriptCommand", (script != null) ? script : "");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getCustomScriptValues", e);
        }
        return ret;
    }

    /**
     * Joins the policy to its domain configuration and returns a single-quoted, object-like string
     * with DOMAIN_NAME, DOMAIN_FLAT_NAME, POLICY_ID and DOMAIN_DNS_NAME. An empty string means
     * there is no such policy, no domain row under the inner join, or a failure. The connection
     * and result set are closed in finally whether or not the query succeeds.
     */
    public static String getDomainName(Long policyId) {
        Connection connection = null;
        DataSet dataSet = null;
        String domainName = "";
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("PolicyConfiguration"));
            sq.addJoin(new Join(Table.getTable("PolicyConfiguration"), Table.getTable("ADSMDomainConfiguration"), new String[]{"DOMAIN_NAME"}, new String[]{"DOMAIN_NAME"}, Join.INNER_JOIN));
            sq.addSelectColumn(Column.getColumn("PolicyConfiguration", "POLICY_ID"));
            sq.addSelectColumn(Column.getColumn("PolicyConfiguration", "DOMAIN_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_FLAT_NAME"));
            sq.addSelectColumn(Column.getColumn("ADSMDomainConfiguration", "DOMAIN_DNS_NAME"));
            sq.setCriteria(new Criteria(Column.getColumn("PolicyConfiguration", "POLICY_ID"), policyId, QueryConstants.EQUAL));
            RelationalAPI relAPI = RelationalAPI.getInstance();
            connection = relAPI.getConnection();
            dataSet = relAPI.executeQuery(sq, connection);
            if (dataSet.next()) {
                domainName = "{'DOMAIN_NAME':'" + (String) dataSet.getValue("DOMAIN_NAME") + "'" + ", 'DOMAIN_FLAT_NAME':'" + (String) dataSet.getValue("DOMAIN_FLAT_NAME") + "'" + ", 'POLICY_ID':'" + (Long) dataSet.getValue("POLICY_ID") + "'" + ", 'DOMAIN_DNS_NAME':'" + (String) dataSet.getValue("DOMAIN_DNS_NAME") + "'}";
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getDomainName", e);
        } finally {
            DBUtil.closeQuietly(connection, dataSet);
        }
        return domainName;
    }

    /**
     * Resolves the user's policy from the domain and login name; any failure reports false.
     */
    public static boolean isHidePersonalizationEnabled(String loginName, String domainName) {
        boolean hidePersonalize = false;
        try {
            Long policyId = PolicyHandler.getPolicyId(domainName, loginName);
            hidePersonalize = isHidePersonalizationEnabledForPolicy(policyId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in isHidePersonalizationEnabled", e);
        }

        return hidePersonalize;
    }

    public static boolean isHidePersonalizationEnabled(Long loginId) {
        boolean hidePersonalize = false;
        try {
            Long policyId = PolicyHandler.getPolicyId(loginId);
            hidePersonalize = isHidePersonalizationEnabledForPolicy(policyId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in isHidePersonalizationEnabled", e);
        }

        return hidePersonalize;
    }

    /**
     * HIDE_PERSONALIZE counts as enabled only when it parses to 1, and an empty or unset value
     * reads as false. A non-numeric value throws NumberFormatException to the caller; the two
     * overloads above catch it and report false.
     */
    public static boolean isHidePersonalizationEnabledForPolicy(Long policyId) {
        if (policyId != null) {
            String personalizeVal = getRequiredPCValue(policyId, "HIDE_PERSONALIZE", "SSPPolicyGeneral");
            return StringUtil.isEmpty(personalizeVal) ? false : (new Long(personalizeVal).equals(1L));
        } else {
            return false;
        }
    }

    /**
     * Checks only the first space-separated token as the script file name, in this order: reserved
     * file-name characters, a .. sequence, a missing dot, then an extension other than vbs or ps1,
     * compared case-sensitively. Finally it counts unescaped double quotes across the whole
     * command. For example, ..\a.vbs fails on the backslash before the .. check, A.VBS fails on
     * the extension, and a leading space makes the first token empty, which fails as a missing
     * extension.
     */
    public static JSONObject validateCustomScript(String scriptCommand) {
        final String IS_VALID = "IS_VALID";
        final String ERROR = "ERROR";
        JSONObject validationResult = new JSONObject();
        String scriptFileName = scriptCommand.split(" ")[0];
        String[] reservedWindowsFileNameCharacters = new String[]{"<", ">", ":", "\"", "/", "\\", "|", "?", "*"};
        // check for invalid file name scripts
        boolean containsInvalidCharacters = Arrays.stream(reservedWindowsFileNameCharacters).parallel().anyMatch(scriptFileName::contains);
        if (containsInvalidCharacters) {
            return validationResult.put(IS_VALID, false).put(ERROR, "adssp.config.policy.config.advanced.alert.script_invalid_file_name");
        }
        // check for file names contains double dots '..' in a file name
        if (scriptFileName.contains("..")) {
            return validationResult.put(IS_VALID, false).put(ERROR, "adssp.config.policy.config.advanced.alert.script_no_double_dots");
        }
        // check if no extension is provided in the file name
        if (!scriptFileName.contains(".")) {
            return validationResult.put(IS_VALID, false).put(ERROR, "adssp.config.policy.config.advanced.alert.script_no_extension_provided");
        }
        // check for invalid extensions other than .vbs or .ps1
        List<String> allowedExtensions = Arrays.asList("vbs", "ps1");
        String[] splitScript = scriptFileName.split("\\.");
        // The extension is the text after the last dot, so reset.backup.ps1 yields ps1 and passes.
        String extension = splitScript[splitScript.length - 1];
        if (!allowedExtensions.contains(extension)) {
            return validationResult.put(IS_VALID, false).put(ERROR, "adssp.config.policy.config.advanced.alert.script_invalid_extension");
        }
        // check if number of double quotes are balanced in the script command
        int noOfDoubleQuotes = StringUtils.countMatches(scriptCommand, "\"");
        int noOfEscapedDoubleQuotes = StringUtils.countMatches(scriptCommand, "\\\"");
        int noOfUnEscapedDoubleQuotes = noOfDoubleQuotes - noOfEscapedDoubleQuotes;
        if (noOfUnEscapedDoubleQuotes % 2 != 0) {
            return validationResult.put(IS_VALID, false).put(ERROR, "adssp.config.policy.config.advanced.alert.script_unbalanced_double_quotes");
        }
        return validationResult.put(IS_VALID, true);
    }

    /**
     * Lists the files in a notification's attachment folder into MAIL_ATT_FILES_id and always sets
     * that key, to an empty array when the path is empty or cannot be listed. The folder is
     * located by replacing the first \bin\.. part of server.home's absolute path with the
     * webapps\adssp folder plus the stored path. A folder that does not exist makes listFiles
     * return null, which the inner catch logs at INFO.
     */
    private static void setMailAttachments(JSONObject props, String mailPath, Long notificationId) {
        try {
            JSONArray tmpFilesArray = new JSONArray();
            if (!mailPath.equals("")) {
                mailPath = new File(System.getProperty("server.home")).getAbsolutePath().replaceFirst("\\\\bin\\\\..", "\\\\webapps\\\\adssp\\\\" + mailPath);
                try {
                    File cpFile = new File(mailPath);
                    File[] fList = cpFile.listFiles();
                    for (int j = 0; j < fList.length; j++) {
                        JSONObject tmFiles = new JSONObject();
                        String attachName = fList[j].getName();
                        long fileSize = fList[j].length();
                        tmFiles.put("CLIENT_FILE_NAME", attachName);
                        tmFiles.put("ATTACHMENT_SIZE", fileSize);
                        tmFiles.put("SERVER_FILE_NAME", attachName);
                        tmFiles.put("FOLDER_NAME", props.optString("FOLDER_NAME_" + notificationId, null));
                        tmpFilesArray.put(tmFiles);
                    }
                } catch (Exception e) {
                    logger.log(Level.INFO, "Invalid mail_attr_path ");
                }
            }
            if (tmpFilesArray.length() != 0) {
                props.put("MAIL_ATT_FILES_" + notificationId, tmpFilesArray);
            } else {
                JSONArray attFiles = new JSONArray();
                props.put("MAIL_ATT_FILES_" + notificationId, attFiles);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
    }

    /**
     * Unpacks a stored PROP_VALUE into one entry per key of the matching bit map. Each entry has
     * KEY, a CLIENT_VALUE resource key, and SERVER_VALUE set to true when that bit is set. For
     * example, ENROLLMENT_MAIL_NOTIFICATION_TYPES with 5 gives NEW_USER_ENROLLMENT true,
     * ENROLLMENT_MODIFICATION false and DISENROLLMENT true. An unknown type has an empty map and
     * yields an empty array.
     */
    public static JSONArray getEnabledNotificationTypes(Long currentBitValue, String notificationType) {
        JSONArray notificationDetailsArray = new JSONArray();
        try {
            JSONObject defaultNotifyTypeBitValues = getDefaultAPCBitValues(notificationType);
            String key;
            Iterator<String> keys = defaultNotifyTypeBitValues.keys();
            while (keys.hasNext()) {
                key = keys.next();
                JSONObject notifyDetailsObj = new JSONObject();
                if (notificationType.equals(ADMIN_NOTIFICATION_TYPES) || notificationType.equals(ADMIN_FAILURE_NOTIFICATION_TYPES) || notificationType.equals(SDP_NOTIFICATION_TYPES) || notificationType.equals(SDP_CLOUD_NOTIFICATION_TYPES)) {
                    getAdminNotificationTypes(key, notifyDetailsObj);
                } else if (notificationType.equals(ENROLLMENT_MAIL_NOTIFICATION_TYPES)|| notificationType.equals(ENROLLMENT_SMS_NOTIFICATION_TYPES) || notificationType.equals(ENROLLMENT_PUSH_NOTIFICATION_TYPES)) {
                    switch (key) {
                        case NEW_USER_ENROLLMENT:
                            notifyDetailsObj.put("CLIENT_VALUE", "adssp.admin.policies.policy_config.apc_enroll_newuser");
                            notifyDetailsObj.put("ORDER", 0);
                            break;
                        case ENROLLMENT_MODIFICATION:
                            notifyDetailsObj.put("CLIENT_VALUE", "adssp.admin.policies.policy_config.apc_enroll_modification");
                            notifyDetailsObj.put("ORDER", 1);
                            break;
                        case DISENROLLMENT:
                            notifyDetailsObj.put("CLIENT_VALUE", "adssp.admin.policies.policy_config.apc_enroll_disenrollment");
                            notifyDetailsObj.put("ORDER", 2);
                            break;
                    }
                }else {
                    return notificationDetailsArray;
                }
                notifyDetailsObj.put("SERVER_VALUE", ((defaultNotifyTypeBitValues.getLong(key) & currentBitValue) != 0));
                notifyDetailsObj.put("KEY", key);
                // Placing entries by ORDER makes the array order independent of key iteration. The
                // orders used run contiguously from 0, so no gaps appear.
                notificationDetailsArray.put(notifyDetailsObj.getInt("ORDER"), notifyDetailsObj);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        return notificationDetailsArray;
    }

    /**
     * Fills the label key, ORDER and MAIL_NID for one admin-style key. ORDER fixes the key's
     * position in the array built by getEnabledNotificationTypes, and MAIL_NID is the mail
     * notification id of that event.
     */
    public static void getAdminNotificationTypes(String key, JSONObject notifyDetailsObj) {
        switch (key) {
            case RESET_PASSWORD:
                notifyDetailsObj.put("CLIENT_VALUE", "adssp.admin.policies.policy_config.apc_reset_password_notification");
                notifyDetailsObj.put("ORDER", 0);
                notifyDetailsObj.put("MAIL_NID", 1L);
                break;
            case UNLOCK_ACCOUNT:
                notifyDetailsObj.put("CLIENT_VALUE", "adssp.admin.policies.policy_config.apc_unlock_account_notification");
                notifyDetailsObj.put("ORDER", 1);
                notifyDetailsObj.put("MAIL_NID", 2L);
                break;
            case CHANGE_PASSWORD:
                notifyDetailsObj.put("CLIENT_VALUE", "adssp.admin.policies.policy_config.apc_change_password_notification");
                notifyDetailsObj.put("ORDER", 2);
                notifyDetailsObj.put("MAIL_NID", 3L);
                break;
            case ENROLLMENT:
                notifyDetailsObj.put("CLIENT_VALUE", "adssp.admin.policies.policy_config.apc_enrollment_notification");
                notifyDetailsObj.put("ORDER", 3);
                notifyDetailsObj.put("MAIL_NID", ENROLLMENT_MAIL_NOTIFICATION_ID);
                break;
            case SELF_UPDATE:
                notifyDetailsObj.put("CLIENT_VALUE", "adssp.admin.policies.policy_config.apc_self_update_notification");
                notifyDetailsObj.put("ORDER", 4);
                notifyDetailsObj.put("MAIL_NID", 15L);
                break;
            case BLOCKED_USER:
                notifyDetailsObj.put("CLIENT_VALUE", "adssp.admin.policies.policy_config.apc_blocked_user_notification");
                notifyDetailsObj.put("ORDER", 5);
                notifyDetailsObj.put("MAIL_NID", 17L);
                break;
            case UNBLOCKED_USER:
                notifyDetailsObj.put("CLIENT_VALUE", "adssp.admin.policies.policy_config.apc_unblocked_user_notification");
                notifyDetailsObj.put("ORDER", 6);
                notifyDetailsObj.put("MAIL_NID", 37L);
                break;
        }
    }
    /**
     * Packs a client array back into one mask by OR-ing the bit of each entry whose SERVER_VALUE
     * is true, using the bit map for type. For example, RESET_PASSWORD and CHANGE_PASSWORD true
     * under ADMIN_NOTIFICATION_TYPES give 1 | 4 = 5. A KEY that is not in the map throws, and the
     * bits gathered so far are returned.
     */
    public static Long getEnabledNotificationTypesBitValue(JSONArray notificationTypes,String type) {
        Long notificationTypesBitValue = 0L;
        try {
            JSONObject defaultNotificationTypesBitValues = AdvancedPolicyHandler.getDefaultAPCBitValues(type);
            for (int i = 0; i < notificationTypes.length(); i++) {
                JSONObject notifyDetails = notificationTypes.getJSONObject(i);
                String key = notifyDetails.optString("KEY", null);
                if (notifyDetails.getBoolean("SERVER_VALUE")) {
                    notificationTypesBitValue = (notificationTypesBitValue | defaultNotificationTypesBitValues.getLong(key));
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        return notificationTypesBitValue;
    }

    /**
     * Name-to-bit map shared by packing and unpacking. The admin, failure and two ticket types use
     * 1, 2, 4, 8 and 16 for reset, unlock, change password, enrollment and self update, and all of
     * them except ADMIN_NOTIFICATION_TYPES also get 32 for blocked user. The three enrollment
     * types use 1, 2 and 4, and any other name gives an empty map.
     */
    public static JSONObject getDefaultAPCBitValues(String notificationType) {
        JSONObject defaultBitValue = new JSONObject();
        try {
            if (notificationType.equals(AdvancedPolicyHandler.ADMIN_NOTIFICATION_TYPES) || notificationType.equals(AdvancedPolicyHandler.ADMIN_FAILURE_NOTIFICATION_TYPES)|| notificationType.equals(AdvancedPolicyHandler.SDP_NOTIFICATION_TYPES)|| notificationType.equals(AdvancedPolicyHandler.SDP_CLOUD_NOTIFICATION_TYPES)) {
                defaultBitValue.put(RESET_PASSWORD, 1);
                defaultBitValue.put(UNLOCK_ACCOUNT, 2);
                defaultBitValue.put(CHANGE_PASSWORD, 4);
                defaultBitValue.put(ENROLLMENT, 8);
                defaultBitValue.put(SELF_UPDATE, 16);
                if (!notificationType.equals(AdvancedPolicyHandler.ADMIN_NOTIFICATION_TYPES)) {
                    defaultBitValue.put(BLOCKED_USER, 32);
                }
            }else if (notificationType.equals(AdvancedPolicyHandler.ENROLLMENT_MAIL_NOTIFICATION_TYPES)||notificationType.equals(AdvancedPolicyHandler.ENROLLMENT_SMS_NOTIFICATION_TYPES) ||notificationType.equals(AdvancedPolicyHandler.ENROLLMENT_PUSH_NOTIFICATION_TYPES)) {
                defaultBitValue.put(NEW_USER_ENROLLMENT, 1);
                defaultBitValue.put(ENROLLMENT_MODIFICATION, 2);
                defaultBitValue.put(DISENROLLMENT, 4);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage());
        }
        return defaultBitValue;
    }
    /**
     * Answers whether one action bit is set in the policy's props row for notificationType. It
     * decodes the first matching row and looks for the entry whose KEY equals action. It returns
     * false when no row or value exists, when the action is not a key of that type (for example
     * BLOCKED_USER under ADMIN_NOTIFICATION_TYPES), or when the query fails.
     */
    public static Boolean isEnableNotificationType(Long policyId, String notificationType, String action) {
        Boolean isEnable = false;
        try {
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable(AdvancedPolicyHandler.POLICY_NOTIFICATIONS_TABLE));
            sq.addJoin(new Join(AdvancedPolicyHandler.POLICY_NOTIFICATIONS_TABLE, AdvancedPolicyHandler.POLICY_NOTIFICATIONS_PROPS_TABLE, new String[]{"UNIQUE_ID"}, new String[]{"UNIQUE_ID"}, Join.INNER_JOIN));
            Criteria cr = new Criteria(Column.getColumn(AdvancedPolicyHandler.POLICY_NOTIFICATIONS_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            cr = cr.and(new Criteria(Column.getColumn(AdvancedPolicyHandler.POLICY_NOTIFICATIONS_PROPS_TABLE, "PROP_NAME"), notificationType, QueryConstants.EQUAL));
            sq.setCriteria(cr);
            sq.addSelectColumn(Column.getColumn(AdvancedPolicyHandler.POLICY_NOTIFICATIONS_PROPS_TABLE, "*"));
            DataObject obj = DataAccess.get(sq);
            if (!obj.isEmpty()) {
                Row row = obj.getRow(AdvancedPolicyHandler.POLICY_NOTIFICATIONS_PROPS_TABLE);
                if (row.get("PROP_VALUE") != null) {
                    Long bitValue = (Long) row.get("PROP_VALUE");
                    JSONArray bitValueArray = AdvancedPolicyHandler.getEnabledNotificationTypes(bitValue, notificationType);
                    if (!bitValueArray.isEmpty()) {
                        JSONObject tempJson;
                        for (int i = 0; i < bitValueArray.length(); i++) {
                            tempJson = (JSONObject) bitValueArray.get(i);
                            if (tempJson.get("KEY").equals(action)) {
                                isEnable = (Boolean) tempJson.get("SERVER_VALUE");
                                return isEnable;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.getLogger(AdvancedPolicyHandler.class.getName()).log(Level.SEVERE, e.getMessage());
        }
        return isEnable;

    }
    /**
     * With no policy id, folders from every policy's notification rows are returned.
     */
    public static ArrayList<String> getSavedFolders(){
        return getSavedFolders(null);
    }

    /**
     * Collects the last path segment of each non-null MAIL_ATT_PATH, optionally limited to one
     * policy. Splitting on a single backslash drops trailing empty parts, so a stored prefix plus
     * abc yields abc. An empty path, which setAPCDetails writes when attachments are cleared,
     * contributes an empty name, and duplicates are kept.
     */
    public static ArrayList<String> getSavedFolders(Long policyId) {
        ArrayList<String> savedFolders = new ArrayList();
        try {
            Criteria criteria = null;
            if (policyId != null) {
                criteria = new Criteria(Column.getColumn(AdvancedPolicyHandler.POLICY_NOTIFICATIONS_TABLE, "POLICY_ID"), policyId, QueryConstants.EQUAL);
            }
            DataObject obj = DBUtil.getPersistence().get(AdvancedPolicyHandler.POLICY_NOTIFICATIONS_TABLE, criteria);
            Iterator iterator = obj.getRows(AdvancedPolicyHandler.POLICY_NOTIFICATIONS_TABLE);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String path = (String) row.get("MAIL_ATT_PATH");
                if (path != null) {
                    String[] filePath = path.split("\\\\");
                    String folderName = filePath[filePath.length - 1];
                    savedFolders.add(folderName);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getSavedFolders method ", e);
        }
        return savedFolders;
    }

}
