/*
 * Names the delegation actions as string constants, so permission code compares against shared
 * values instead of repeated literals. Each value is the field name spelled exactly, in upper
 * case, with one exception noted below. Matching is case-sensitive, so a stored name must use the
 * same spelling to match.
 */
package com.calvodex.itsf.common.delegation.constants;

/**
 * Holds no state, only constants. Each field is a compile-time constant that the compiler copies
 * into every class using it, so changing a value means recompiling those classes too.
 */
public class ActionNames {

    /**
     * Alert viewing and alert-profile management are separate names, so a role can hold one
     * without the other.
     */
    public static final String VIEW_GENERATED_ALERTS = "VIEW_GENERATED_ALERTS";
    public static final String MANAGE_ALERT_PROFILES = "MANAGE_ALERT_PROFILES";

    public static final String TICKETING_TOOLS = "TICKETING_TOOLS";
    public static final String CONFIGURE_TICKETING_TOOLS = "CONFIGURE_TICKETING_TOOLS";

    public static final String VIEW_TICKETS = "VIEW_TICKETS";

    /**
     * The incident actions are separate strings with no built-in order between them;
     * VIEW_ALL_INCIDENTS does not imply VIEW_MY_INCIDENTS unless caller code treats it that way.
     */
    public static final String MANAGE_INCIDENT_WORKFLOW = "MANAGE_INCIDENT_WORKFLOW";
    public static final String VIEW_ALL_INCIDENTS = "VIEW_ALL_INCIDENTS";
    public static final String VIEW_MY_INCIDENTS = "VIEW_MY_INCIDENTS";
    public static final String MANAGE_INCIDENTS = "MANAGE_INCIDENTS";
    public static final String MANAGE_INCIDENT_RULES = "MANAGE_INCIDENT_RULES";

    public static final String VIEW_CORRELATION_REPORTS = "VIEW_CORRELATION_REPORTS";
    public static final String CREATE_MANAGE_CORRELATION_RULES = "CREATE_MANAGE_CORRELATION_RULES";
    public static final String VIEW_ACTIVITY_MONITORING_REPORTS = "VIEW_ACTIVITY_MONITORING_REPORTS";
    public static final String THREAT_FEEDS = "THREAT_FEEDS";

    public static final String TECHNICIANS_AND_ROLES = "TECHNICIANS_AND_ROLES";
    public static final String EXPORT = "EXPORT";

    /**
     * VIEW_REPORTS, ADS_VIEW_REPORTS and VIEW_COMPLIANCE_REPORTS are distinct values, so a check
     * for one never matches the others.
     */
    public static final String VIEW_REPORTS = "VIEW_REPORTS";
    /**
     * The _FOR_GUEST names here and below are separate values from their base names; nothing in
     * this class links a guest variant to its base action.
     */
    public static final String VIEW_REPORTS_FOR_GUEST = "VIEW_REPORTS_FOR_GUEST";
    public static final String VIEW_COMPLIANCE_REPORTS = "VIEW_COMPLIANCE_REPORTS";
    public static final String CONFIG_PRODUCT_SETTINGS = "CONFIG_PRODUCT_SETTINGS";

    public static final String WINDOWS_DEVICES = "WINDOWS_DEVICES";
    public static final String SYSLOG_DEVICES = "SYSLOG_DEVICES";
    public static final String OTHER_DEVICES = "OTHER_DEVICES";

    /**
     * The value ends in ACTIONS while the field name does not. Stored names are compared against
     * the value, not the field name.
     */
    public static final String LICENSE_ACTION = "LICENSE_ACTIONS";
    public static final String SQL_SERVERS = "SQL_SERVERS";

    public static final String VIEW_ALL_ALERTS = "VIEW_ALL_ALERTS";
    public static final String MANAGE_LOG_IMPORTS = "MANAGE_LOG_IMPORTS";

    public static final String IIS_SERVERS = "IIS_SERVERS";
    public static final String MYSQL_SERVERS = "MYSQL_SERVERS";

    public static final String APPMANAGEMENT_GENERAL = "APPMANAGEMENT_GENERAL";
    public static final String OTHER_APPS = "OTHER_APPS";

    public static final String ME_APPS = "ME_APPS";
    public static final String LISTENER_PORTS = "LISTENER_PORTS";

    /**
     * The FIM names come in base and guest pairs. Adding another pair needs both constants.
     */
    public static final String FIM_CONFIG = "FIM_CONFIG";
    public static final String FIM_CONFIG_FOR_GUEST = "FIM_CONFIG_FOR_GUEST";
    public static final String FIM_TEMPLATES = "FIM_TEMPLATES";
    public static final String FIM_TEMPLATES_FOR_GUEST = "FIM_TEMPLATES_FOR_GUEST";
    public static final String FILE_INTEGRITY_MONITORING = "FILE_INTEGRITY_MONITORING";
    public static final String FILE_INTEGRITY_MONITORING_FOR_GUEST = "FILE_INTEGRITY_MONITORING_FOR_GUEST";

    public static final String DOMAINS_AND_WORKGROUPS = "DOMAINS_AND_WORKGROUPS";
    public static final String ACCOUNT_SETTINGS = "ACCOUNT_SETTINGS";
    
    /**
     * DASHBOARD and VIEW_DASHBOARD are different strings and are not interchangeable in
     * comparisons.
     */
    public static final String DASHBOARD = "DASHBOARD";
    public static final String VIEW_DASHBOARD = "VIEW_DASHBOARD";
    public static final String VIEW_DASHBOARD_FOR_GUEST = "VIEW_DASHBOARD_FOR_GUEST";
    
    public static final String TAGS = "TAGS";
    
    public static final String APPMANAGEMENT_SECURITY = "APPMANAGEMENT_SECURITY";
    public static final String SECURITY_APPS = "SECURITY_APPS";
    
    public static final String CONFIG_ARCHIVE_SETTINGS = "CONFIG_ARCHIVE_SETTINGS";
    
    public static final String LOG_RECEIVER = "LOG_RECEIVER";
    
    /**
     * PRODUCT_SETTINGS_FULL_ACCESS is a value separate from CONFIG_PRODUCT_SETTINGS; this class
     * does not make one include the other.
     */
    public static final String PRODUCT_SETTINGS_FULL_ACCESS = "PRODUCT_SETTINGS_FULL_ACCESS";
    public static final String MANAGE_REPORT_FORMAT = "MANAGE_REPORT_FORMAT";
    public static final String CREATE_COMPLIANCE_REPORT = "CREATE_COMPLIANCE_REPORT";
    public static final String SCHEDULE_COMPLIANCE_REPORTS = "SCHEDULE_COMPLIANCE_REPORTS";
    public static final String SYSTEM_DIAGNOSTICS = "SYSTEM_DIAGNOSTICS";
    public static final String CONNECTION_SETTINGS = "CONNECTION_SETTINGS";
    
    public static final String AGENTS = "AGENTS";
    
    public static final String MANAGE_DISTRIBUTED_SERVERS = "MANAGE_DISTRIBUTED_SERVERS";
    
    /**
     * The report management names below are independent of VIEW_REPORTS even though they cover
     * related screens.
     */
    public static final String ADS_VIEW_REPORTS = "ADS_VIEW_REPORTS";
    public static final String CREATE_MANAGE_CUSTOM_REPORT = "CREATE_MANAGE_CUSTOM_REPORT";
    public static final String CREATE_MANAGE_REPORT_SCHEDULES = "CREATE_MANAGE_REPORT_SCHEDULES";
    public static final String ADSFREPORTS_REPORT_MANAGEVIEWS = "ADSFREPORTS_REPORT_MANAGEVIEWS";
    
    public static final String NOTIFICATION_SETTINGS = "NOTIFICATION_SETTINGS";
    
    public static final String VM_MANAGEMENT = "VM_MANAGEMENT";
    
    public static final String VULNERABILITY_APPS = "VULNERABILITY_APPS";
    
    public static final String LOGON_SETTINGS = "LOGON_SETTINGS";
    public static final String CLOUD_ACCOUNTS = "CLOUD_ACCOUNTS";
    /**
     * NEW_ACCOUNT_SETTINGS and ACCOUNT_SETTINGS are distinct values, so a role granted one does
     * not match checks for the other.
     */
    public static final String NEW_ACCOUNT_SETTINGS = "NEW_ACCOUNT_SETTINGS";
    
    public static final String INCIDENT_WORKBENCH = "INCIDENT_WORKBENCH";

}
