/*
 * Groups the string keys used by the technician audit code into nested holder classes by role. The
 * roles are field names of an indexed audit record, request parameter names, response keys, audit
 * operation names, angle-bracketed message tokens, translation and change-log keys, and a fixed
 * user name. Every member is a public static final String, so each value is inlined at compile
 * time into the classes that read it, and changing a value means recompiling those classes.
 */
package com.calvodex.ela.server.technician.audit;

public class ELATechnicianAuditConstants {

    /**
     * USER_ID, USER_NAME and RESOURCE_NAME hold the same strings that
     * ELATechnicianAuditEntry.commitEntry writes literally into its audit JSON, so changing them
     * here alone would make the two disagree.
     */
    public static class ESFieldConstants {
        public static final String IP_ADDRESS = "IPADDRESS";
        public static final String COUNTRY = "COUNTRY";
        public static final String LOCALE = "LOCALE";
        public static final String USER_AGENT = "USER_AGENT";
        public static final String USER_ID = "USERID";
        public static final String USER_NAME = "USERNAME";
        public static final String TIME = "TIME";
        public static final String JSESSION_ID = "JSESSIONID";
        public static final String SESSION_ID = "SESSIONID";
        public static final String RESOURCE_NAME = "RESOURCE_NAME";
    }

    public static class RequestConstants {
        public static final String KEY = "KEY";
        public static final String VALUE = "VALUE";
        public static final String SERVER_VALUE = "SERVER_VALUE";
        public static final String CLIENT_VALUE = "CLIENT_VALUE";
        public static final String GET_OLD_VALUE = "GET_OLD_VALUE";
        public static final String REPORTNAME = "REPORTNAME";
        public static final String REPORTGROUPID = "REPORTGROUPID";
        /**
         * The constant name and its value differ here: REPORTGROUPNAME holds "REPORTGROUP", just
         * as PARAM_QUERY holds "QUERY".
         */
        public static final String REPORTGROUPNAME = "REPORTGROUP";
        public static final String REPORTTYPE = "REPORTTYPE";
        public static final String REPORTCRITERIA = "REPORTCRITERIA";
        public static final String PARAM_QUERY = "QUERY";
        public static final String TECHNICIAN_ROLE = "TECHNICIAN_ROLE";
        public static final String IS_INIT = "IS_INIT";
    }

    public static class ResponseConstants {
        public static final String ROLE_DISPLAY_NAME = "ROLE_DISPLAY_NAME";
        public static final String MODULE_DISPLAY_NAME = "MODULE_DISPLAY_NAME";
        public static final String ACTION_DISPLAY_NAME = "ACTION_DISPLAY_NAME";
        public static final String IS_SELECTED = "IS_SELECTED";
        public static final String AUDIT_MODULES = "AUDIT_MODULES";
        public static final String AUDIT_ACTIONS = "AUDIT_ACTIONS";
        public static final String EMAIL_ID = "EMAIL_ID";
        public static final String SUBJECT = "SUBJECT";
        /**
         * Unlike its neighbours this value is lower case, and org.json keys are case-sensitive, so
         * "INCIDENT_NAME" would not match it.
         */
        public static final String INCIDENT_NAME = "incident_name";
        /**
         * Holds "USER_NAME", whereas ESFieldConstants.USER_NAME holds "USERNAME", so the two are
         * not interchangeable.
         */
        public static final String USER_NAME = "USER_NAME";
        public static final String WIDGET_NAME = "WIDGET_NAME";
        public static final String ADDED_WIDGET_NAME = "ADDED_WIDGET_NAME";
        public static final String DELETED_WIDGET_NAME = "DELETED_WIDGET_NAME";
        public static final String ADDED_TAB_NAME = "ADDED_TAB_NAME";
        public static final String DELETED_TAB_NAME = "DELETED_TAB_NAME";
        public static final String TAB_NAME = "TAB_NAME";
        public static final String TEMPLATE_NAME = "TEMPLATE_NAME";
        public static final String OLD_COMPLIANCE_NAME = "OLD_COMPLIANCE_NAME";
        public static final String NEW_COMPLIANCE_NAME = "NEW_COMPLIANCE_NAME";
        public static final String DESCRIPTION = "DESCRIPTION";
    }

    /**
     * Each value follows the pattern AuditImpl builds: "AUDIT_", then an AuditActions name, an
     * underscore and a module. For example, ADD with SCHEDULE gives AUDIT_ADD_SCHEDULE.
     */
    public static class ActionNameConstants {
        public static final String AUDIT_ADD_SCHEDULE = "AUDIT_ADD_SCHEDULE";
        public static final String AUDIT_UPDATE_SCHEDULE = "AUDIT_UPDATE_SCHEDULE";
        public static final String AUDIT_DELETE_SCHEDULE = "AUDIT_DELETE_SCHEDULE";
        public static final String AUDIT_ENABLE_SCHEDULE = "AUDIT_ENABLE_SCHEDULE";
        public static final String AUDIT_DISABLE_SCHEDULE = "AUDIT_DISABLE_SCHEDULE";
    }

    public static class MessageConstants {
        /**
         * Each value includes its angle brackets, so any text compared against it must contain the
         * brackets too.
         */
        public static final String RESOURCE_NAME = "<resource_name>";
        public static final String USER_NAME = "<user_name>";
        public static final String TARGET_NAME = "<target_name>";
        public static final String ACTION_NAME = "<action_name>";
        public static final String MODULE_NAME = "<module_name>";
    }

    public static class TranslationConstants {
        public static final String TRANSLATE_KEY = "<i18N>";
        /**
         * UPDATED is the same string as AuditActions.UPDATE.getValue().
         */
        public static final String UPDATED = "UPDATED";

    }

    public static class TransformersConstants {
        public static final String SEVERITY = "SEVERITY";
        public static final String INCIDENT_SEVERITY = "INCIDENT_SEVERITY";
        public static final String STATUS = "STATUS";
        public static final String DUE_DATE = "DUE_DATE";
        public static final String USER_NAME = "USER_NAME";
    }

    public static class ChangeAuditLogConstants {
        /**
         * KEY and VALUE repeat the same strings as RequestConstants.KEY and
         * RequestConstants.VALUE.
         */
        public static final String KEY = "KEY";
        public static final String VALUE = "VALUE";
        public static final String TRANSFORMER = "TRANSFORMER";
        /**
         * The value is "I18N", not the constant's name.
         */
        public static final String IS_TRANSLATION_NEEDED = "I18N";

    }

    public static class UserNameConstants {
        public static final String EVENTLOG_USER = "EventLog_System";
    }

}
