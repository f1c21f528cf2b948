/*
 * Holds one technician audit record and sends it to the framework audit handler. A caller
 * constructs an entry with module, action, operation name, resource name and message, and may then
 * add old and new values, user id, user name and the servlet request. The caller then calls
 * commitEntry, which reads every field at that moment, so setters called afterwards do not change
 * what was sent. The nested enums supply the module and action vocabulary and case-insensitive
 * lookup from strings, as AuditImpl uses them.
 */
package com.calvodex.ela.server.technician.audit;

import com.calvodex.ads.fw.common.technicianaudit.TechnicianAuditHandler;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;

import java.util.Objects;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ELATechnicianAuditEntry {

    public static final Logger LOGGER = Logger.getLogger(ELATechnicianAuditEntry.class.getName());

    public enum AuditModules {

        ALERT,
        ALERT_PROFILE,
        REPORT,
        CORRELATION_RULE,
        CORRELATION_ACTION,
        CORRELATION_ACTIVITY,
        FILTER,
        LOG_FORWARDER,
        AGENT,
        FIM,
        ARCHIVE,
        HOST,
        CLOUD_ACCOUNT_ACTIVITY,
        AWS_CT_ACTIVITY,
        AWS_S3_ACTIVITY,
        AWS_ELB_ACTIVITY,
        SALESFORCE_EVENT_LOG_ACTIVITY,
        SALESFORCE_SAT_LOG_ACTIVITY,
        APPLICATION,
        MYSQL_SERVER,
        WORKFLOW,
        TECHNICIAN,
        USER_ROLE,
        RETENTION_SETTINGS,
        DEVICE_DOWN_ALERT,
        DOMAIN_OPERATION,
        PRIVACY_SETTINGS,
        LISTENER_PORTS,
        INCIDENT,
        PRODUCT_CONFIGURATIONS,
        PRODUCT_NOTIFICATIONS,
        LOGON_SETTINGS,
        CUSTOM_PARSER,
        CUSTOM_FORMAT,
        SYSTEM_SETTINGS,
        SCHEDULE,
        WORKING_HOURS,
        MAIL_NOTIFICATION,
        EXPORT,
        CONNECTION_SETTINGS,
        WHITELIST_SOURCE,
        THREAT_MANAGEMENT_SETTINGS,
        STIX_TAXII_SERVER,
        STIX_TAXII_FEED,
        ADVANCED_THREAT_ANALYTICS,
        DATABASE_BACKUP;

        /**
         * Linear, case-insensitive scan of the constant names. For example, "database_backup"
         * yields DATABASE_BACKUP, while an unknown or null string yields null because
         * equalsIgnoreCase(null) is false.
         */
        public static AuditModules getAuditModule(String auditModuleString) {
            for (AuditModules auditModule : AuditModules.values()) {
                if (auditModule.name().equalsIgnoreCase(auditModuleString)) {
                    return auditModule;
                }
            }
            return null;
        }

    }

    public enum AuditActions {

        /**
         * Each constant pairs a verb with a past-tense value that getAuditAction also accepts.
         */
        ADD("ADDED"),
        UPDATE("UPDATED"),
        DELETE("DELETED"),
        ENABLE("ENABLED"),
        DISABLE("DISABLED"),
        RESTART("RESTARTED"),
        DOWNLOAD("DOWNLOADED"),
        REJECT("REJECTED"),
        TRIGGER("TRIGGERED"),
        SHARE("SHARED"),
        COPY("COPIED"),
        LOGIN_FAIL("LOGIN_FAILED"),
        CONFIGURE("CONFIGURED"),
        START("STARTED"),
        ERROR("ERROR"),
        IMPORT("IMPORTED"),
        APPROVE("APPROVED"),
        PENDING_REQUEST("PENDING_REQUEST");

        private final String value;

        AuditActions(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches either the constant name or its value, ignoring case. "delete" and "Deleted"
         * both give DELETE, and "login_failed" gives LOGIN_FAIL; anything else, including null,
         * gives null.
         */
        public static AuditActions getAuditAction(String auditActionString) {
            for (AuditActions auditAction : AuditActions.values()) {
                if (auditAction.name().equalsIgnoreCase(auditActionString) || auditAction.getValue().equalsIgnoreCase(auditActionString)) {
                    return auditAction;
                }
            }
            return null;
        }

    }

    public enum AuditActionStatuses {
        ACCESS_DENIED, FAILURE
    }

    private AuditModules auditModule;
    private AuditActions auditAction;
    private String auditAdsAction;
    /**
     * Stays null until the first addOldValue or addNewValue call creates it.
     */
    private JSONObject oldValue;
    private JSONObject newValue;
    private String auditMessage;
    private String resourceName;
    private HttpServletRequest servletRequest;
    private String userName;
    private Long userId;


    public ELATechnicianAuditEntry(AuditModules auditModule, AuditActions auditAction,
                                   String auditAdsAction, String resourceName, String auditMessage) {
        this.auditModule = auditModule;
        this.auditAction = auditAction;
        this.auditMessage = auditMessage;
        // A null resource name fails here with NullPointerException, so commitEntry can call
        // isEmpty without a null check.
        this.resourceName = Objects.requireNonNull(resourceName);
        this.auditAdsAction = auditAdsAction;
    }

    public void addOldValue(String key, Object value) {
        if (oldValue == null) {
            oldValue = new JSONObject();
        }
        // Repeating a key replaces the earlier value rather than adding a second one.
        oldValue.put(key, value);
    }

    public void addNewValue(String key, Object value) {
        if (newValue == null) {
            newValue = new JSONObject();
        }
        newValue.put(key, value);
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setServletRequest(HttpServletRequest servletRequest) {
        this.servletRequest = servletRequest;
    }

    public void commitEntry() {
        // An empty resource name, or running on the admin server, skips the entry silently, and
        // nothing is thrown.
        if (!resourceName.isEmpty() && !ServerDetailsBean.getInstance().isAdminServer()) {
            JSONObject auditLog = new JSONObject();
            auditLog.put("module", auditModule.name());
            auditLog.put("action", auditAction.name());
            auditLog.put("oldvalue", oldValue);
            auditLog.put("newvalue", newValue);
            auditLog.put("message", auditMessage);
            auditLog.put("operation", auditAdsAction);
            auditLog.put("RESOURCE_NAME", resourceName);

            // User id and name are written only when set, so entries built without the setters
            // carry no USERID or USERNAME field.
            if (userId != null) {
                auditLog.put("USERID", userId);
            }
            if (userName != null) {
                auditLog.put("USERNAME", userName);
            }
            // Indexing happens only while technician audit is enabled. servletRequest is passed as
            // set, so it is null if setServletRequest was never called.
            if (TechnicianAuditHandler.isTechnicianAuditEnabled()) {
                TechnicianAuditHandler.getTechnicianAuditAdapter().indexAuditLog(servletRequest, auditLog);
            }
        }
    }
}
