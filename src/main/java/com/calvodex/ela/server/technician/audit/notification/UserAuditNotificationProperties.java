package com.calvodex.ela.server.technician.audit.notification;

/**
 * One technician action to notify about: who did what on which resource and when, plus the
 * role, names and notification settings that UserAuditNotificationHandler fills in before the
 * configured {@link UserAuditNotifier} is run with it.
 */
public class UserAuditNotificationProperties {

    /** Login name of the technician who acted. */
    private String technicianName;
    /** What the action was done on (device, report, profile ...). */
    private String resourceName;
    /** When the action happened, as shown in the message. */
    private String time;
    /** AuditModulesVsActions.AUDIT_MODULE_VS_ACTION_ID of the action. */
    private long moduleVsActionId;
    /** Role of the technician (filled by the handler). */
    private String roleName;
    /** Display name of the audit module (filled by the handler). */
    private String moduleName;
    /** Display name of the audit action (filled by the handler). */
    private String actionName;
    /** Mail address(es) to notify; null when none is configured. */
    private String emailId;
    /** Mail subject, may hold %MACROS%; null when none is configured. */
    private String subject;
    /** SMS text; null when none is configured. */
    private String sms;
    /** Further notifier parameters (NOTIFICATION_PARAMS); null when none. */
    private String params;

    public UserAuditNotificationProperties() {
    }

    public UserAuditNotificationProperties(String technicianName, String resourceName, String time, long moduleVsActionId) {
        this.technicianName = technicianName;
        this.resourceName = resourceName;
        this.time = time;
        this.moduleVsActionId = moduleVsActionId;
    }

    public String getTechnicianName() {
        return technicianName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getTime() {
        return time;
    }

    public long getModuleVsActionId() {
        return moduleVsActionId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public void setParams(String params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return "UserAuditNotificationProperties{technician=" + technicianName + ", resource=" + resourceName + ", moduleVsActionId=" + moduleVsActionId + ", time=" + time + "}";
    }
}
