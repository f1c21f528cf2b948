/*
 * Holds the shared constants of the reports module: numeric report IDs, sub-category IDs, display
 * names, category names, audit and detail table names, and the column names of the report category
 * table. Fields declared in an interface are implicitly public, static and final, so classes read
 * them as ReportConstants.X or by implementing the interface. Callers such as
 * AuditReportDataProvider compare a report ID held as a String against String.valueOf of these
 * ints, so an ID is matched by its decimal text, for example 101 against "101".
 */
package com.calvodex.adssp.server.reports;

public interface ReportConstants {
    
    //audit tables
    final static String STEP_MAIL_AUDIT_TABLE = "SSPSTEMailAudit";
        
    /**
     * Report IDs fall in ranges (1 to 5, 101 to 137, 306 to 309, 401 to 404) and are not listed in
     * ascending order, so a new ID must be checked against every block here, not just its
     * neighbours.
     */
    final static int LOCKED_OUT_USER_REPORT_ID = 1;
    final static int SOON_TO_PWD_EXPIRE_REPORT_ID = 2;
    final static int PWD_EXPIRED_USER_REPORT_ID = 3;
    final static int SOON_TO_ACC_EXPIRE_USER_REPORT_ID = 4;
    final static int ACC_EXPIRED_USER_REPORT_ID = 5;
    
    final static int RESET_PWD_REPORT_ID = 101;
    final static int UNLOCK_ACC_REPORT_ID = 102;
    
    /**
     * The 400 range also holds the agent installation IDs further down.
     */
    final static int AGENT_RESET_PASS_REPORT_ID = 403;
    final static int AGENT_UNLOCK_ACC_REPORT_ID = 404;
    
    final static int SELF_UPDATE_REPORT_ID = 103;
    final static int ENROLLED_USERS_REPORT_ID = 104;
    final static int NON_ENROLLED_USERS_REPORT_ID = 105;
    final static int FAILED_ATTEMPTS_REPORT_ID = 106;
    final static int LICENSED_USERS_REPORT_ID = 107;
    final static int CHANGE_PWD_REPORT_ID = 108;
    final static int SEC_QA_REPORT_ID = 109;
    final static int DELIVERY_REPORT_ID = 110;
    final static int USER_ATTEMPTS_REPORT_ID = 111;
    final static int BLOCKED_USER_REPORT_ID = 112;
    /**
     * Listed among the 110s but valued 120, a number no other constant here uses.
     */
    final static int BLOCKED_USERS_HISTORY_AUDIT_REPORT_ID = 120;
    final static int PUSH_REG_DEVICE_REPORT_ID = 115;
    final static int PWD_ACC_EXP_NOTIFICATION_REPORT_ID = 119;
    final static int MFA_ENROLLMENT_REPORT_ID = 130;
    final static int MFA_USAGE_REPORT_ID = 131;
    final static int END_POINT_MFA_USAGE_REPORT_ID = 132;
    final static int MOBILE_MFA_USAGE_REPORT_ID = 133;

    final static int BACKUP_CODE_USAGE_REPORT_ID = 134;
    final static int MFA_TRUST_BROWSER_REPORT_ID = 136;
    final static int MFA_TRUST_DEVICES_REPORT_ID = 137;
    final static int MFA_FAILURE_REPORT_ID = 118;
    final static int OFFLINE_MFA_REPORT_ID=116;
    final static int FIDO_CREDENTIALS_REPORT_ID=117;

    final static int RESTRICTED_USER_REPORT_ID = 306;
    final static int SMART_CARD_USERS_REPORT_ID = 309;

    final static int ALL_USERS_REPORT_ID = 308;
    final static int AGENT_INSTALLATION_SUCCESS_REPORT_ID = 401;
    final static int AGENT_INSTALLATION_FAILURE_REPORT_ID = 402;
    final static int APPLICATION_ACCESS_REPORT_ID = 113;
    final static int USER_PROVISIONING_REPORT_ID = 114;
    /**
     * Equals AGENT_INSTALLATION_SUCCESS_REPORT_ID (401), and the next line equals
     * AGENT_INSTALLATION_FAILURE_REPORT_ID (402), so either name selects the same report and the
     * two names of a pair cannot both be case labels in one switch.
     */
    final static int AGENT_INSTALLED_MACHINE_REPORT_ID=401;
    final static int AGENT_ERROR_MACHINE_REPORT_ID=402;




    /**
     * GINA_REPORTS_SUB_CATEGORY_ID and AGENT_REPORTS_SUB_CATEGORY_ID are both 4, so code comparing
     * a sub-category against either one matches both.
     */
    final static int GINA_REPORTS_SUB_CATEGORY_ID = 4;
    final static int RESTRICT_USER_REPORTS_SUB_CATEGORY_ID = 10002;

    /**
     * Sub-category IDs 1 to 5 are a numbering separate from the report IDs, so the same number can
     * stand for a report or a sub-category depending on where it is compared.
     */
    final static int GENERAL_REPORTS_SUB_CATEGORY_ID = 1;
    final static int AUDIT_REPORTS_SUB_CATEGORY_ID = 2;
    final static int ENROLLMENT_REPORTS_SUB_CATEGORY_ID = 3;
    final static int AGENT_REPORTS_SUB_CATEGORY_ID = 4;
    final static int OTHER_REPORTS_SUB_CATEGORY_ID = 5;

    
    /**
     * Upper-case keys, kept apart from the spaced display names below.
     */
    final static String USER_ATTEMPTS="USER_ATTEMPTS";
    final static String APPLICATION_ACCESS="APPLICATION_ACCESS";
    final static String USER_PROVISIONING="USER_PROVISIONING";
    final static String NOTIFICATION="NOTIFICATION";
    
    //name
    final static String RESET_PWD_REPORT_NAME = "Reset Password";
    final static String UNLOCK_ACC_REPORT_NAME = "Unlock Account";
    final static String SELF_UPDATE_REPORT_NAME = "Self Update";
    final static String ENROLLED_USERS_REPORT_NAME = "Enrolled Users";
    final static String NON_ENROLLED_USERS_REPORT_NAME = "Non-Enrolled Users";
    final static String FAILED_ATTEMPTS_REPORT_NAME = "Failed Attempts";
    final static String LICENSED_USERS_REPORT_NAME = "Licensed Users";
    final static String CHANGE_PWD_REPORT_NAME = "Change Password";
    final static String SEC_QA_REPORT_NAME = "Security QA";
    final static String DELIVERY_REPORT_NAME = "Delivery Report";
    final static String USER_ATTEMPTS_REPORT_NAME = "User Attempts";
    final static String BLOCKED_USER_REPORT_NAME = "Blocked Users";
    /**
     * Unlike its neighbours this name is an upper-case key rather than spaced display text.
     */
    final static String BLOCKED_USER_AUDIT_REPORT_NAME = "BLOCKED_USERS_HISTORY";
    final static String PUSH_REG_DEVICE_REPORT_NAME = "Push Registered Devices";
    final static String OFFLINE_MFA_REPORT_NAME="Offline Enrolled Users";
    final static String FIDO_CREDENTIALS_REPORT_NAME="FIDO Credentials";
    final static String AGENT_INSTALLATION_SUCCESS_REPORT_NAME=  "Agent Installation Success Machines" ;
    final static String AGENT_INSTALLATION_FAILURE_REPORT_NAME= "Agent Installation Failure Machines";
    final static String APPLICATION_ACCESS_REPORT_NAME = "Application Access";
    final static String USER_PROVISIONING_REPORT_NAME = "User Provisioning";


    //report categories
    final static String USER_AD_REPORT_CATEGORY_NAME = "ADReports";
    final static String AUDIT_REPORT_CATEGORY_NAME = "AuditReports";
    final static String ENROLLMENT_REPORT_CATEGORY_NAME = "EnrollmentReports";
    final static String AGENT_REPORT_CATEGORY_NAME = "AgentReports";
    
    //common props
    final static String SHOW_ALL_USERS_REPORT_FILE = "showAllUsersReport.xml";

    /**
     * Key under which a request JSON carries the report ID; AuditReportDataProvider reads it with
     * optString.
     */
    final static String REPORT_ID = "REPORT_ID";
    
    final static String APPLICATION_ACCESS_REPORT_TABLE = "IDMFAppAccessAudit";
    final static String SSP_APP_ACCESS_REPORT_TABLE = "SSPAppAccessDetails";
    final static String USER_PROVISIONING_REPORT_TABLE = "SSPAppUserProvisionDetails";

    final static String MFA_TRUSTED_FOR_COMMON_VALUE = "adssp.mfa.module.machine.mfa";
    
     /**
      * A class nested in an interface is implicitly public and static, so it is reached as
      * ReportConstants.ADSMReportCategoryTable; it gathers the table name and column names of the
      * report category table.
      */
     final class ADSMReportCategoryTable {
        public static final String TABLE_NAME = "ADSMReportCategory";
     
        public static final String REPORT_CATEGORY_ID = "REPORT_CATEGORY_ID";
        public static final String REPORT_CATEGORY_NAME = "REPORT_CATEGORY_NAME";
        public static final String DESCRIPTION = "DESCRIPTION";
        public static final String PRIORITY = "PRIORITY";
    }
}
