/*
 * String and numeric constants for the incident feature, grouped into nested classes by use: tab
 * request keys, system configuration keys, tab types, evidence types, indexed field names,
 * incident-rule table, column and criteria names, and dashboard widget names. Several groups
 * repeat the same string under different names, and three tab request keys take their values from
 * IncidentTabTypes, so both stay equal. Nothing here holds state; every member is a compile-time
 * constant or an enum value.
 */
package com.calvodex.ela.server.incident.constant;

public class ELAIncidentConstants {

    public static class TabRequestConstants {
        /**
         * These take their value from IncidentTabTypes, so a tab type and its request key cannot
         * drift apart. As compile-time constants, they are inlined into any class that reads them.
         */
        public static final String EVIDENCE         = IncidentTabTypes.EVIDENCE;
        public static final String ACTORS           = "ACTORS";
        public static final String NOTES            = IncidentTabTypes.NOTES;
        public static final String ACTIVITY         = IncidentTabTypes.ACTIVITY;
        public static final String ID               = "ID";
        public static final String EVIDENCE_ID      = "EVIDENCE_ID";
        public static final String VALUES           = "VALUES";
        public static final String ALERT            = "ALERT";
        public static final String WORKBENCH        = "WORKBENCH";
        public static final String INCIDENT_UUID    = "INCIDENT_UUID";
        public static final String ID_LIST          = "ID_LIST";
        public static final String NOTES_LIST       = "NOTES_LIST";
        public static final String LOG_TIME         = "LOG_TIME";
        public static final String TEXT             = "TEXT";
        public static final String TITLE            = "TITLE";
        public static final String IMG_CLASS        = "IMG_CLASS";
        public static final String IMG_PATH         = "IMG_PATH";
        public static final String IMG_TOOLTIP      = "IMG_TOOLTIP";
        /**
         * Unlike its neighbours, this is a value rather than a key name. It holds two
         * space-separated style class names.
         */
        public static final String IMG_CLASS_VALUE  = "fw-icon fw-icn-login-user";
        public static final String COMPONENT        = "COMPONENT";
    }

    public static class SystemConfigurationConstants {
        /**
         * Keys under which the incident rule limit and the per-rule creation limit are looked up.
         * The limit values themselves are not held here.
         */
        public static final String INCIDENT_RULE_LIMIT = "INCIDENT_RULE_LIMIT";
        public static final String INCIDENT_CREATION_LIMIT_PER_RULE = "INCIDENT_CREATION_LIMIT_PER_RULE";
    }

    /**
     * Unlike the other groups, this is an inner class rather than a static nested one. Its
     * constants are still reachable statically, since compile-time constants are allowed in inner
     * classes.
     */
    public final class IncidentTabTypes {
        public static final String EVIDENCE               = "EVIDENCE";
        public static final String NOTES                  = "NOTES";
        public static final String ACTIVITY               = "ACTIVITY";
    }

    public enum EvidenceType {
        LOG, FILE
    }

    public static class IndexFieldsConstants {
        /**
         * This has the same string as TabRequestConstants.INCIDENT_UUID, so a field named
         * "INCIDENT_UUID" means the same thing under either constant.
         */
        public static final String UUID         = "INCIDENT_UUID";
        public static final String ID           = "INCIDENT_ID";
        public static final String INCIDENT_TIME = "INCIDENT_TIME";
        public static final String TIME         = "TIME";
        public static final String TAB          = "ADSF_INCIDENT_TAB";
        public static final String ADDED_BY     = "INCIDENT_ADDED_BY";
        public static final String ADDED_BY_USER_NAME  = "INCIDENT_ADDED_BY_USER_NAME";
        /**
         * The separator used to join the parts of an index id. It must not occur inside any part,
         * or splitting on it would break the id apart wrongly.
         */
        public static final String INDEX_ID_DELIMITER = "###";
        public static final String MESSAGE      = "MESSAGE";

        //Index Fields for logs
        public static final String EXECUTION_ID = "EXECUTION_ID";
        public static final String ALERT_ID = "ALERT_ID";
        public static final String TYPE_OF_EVIDENCE = "TYPE_OF_EVIDENCE";
        public static final String FILE_LOCATION = "FILE_LOCATION";
        public static final String LOG_OBTAINED_FROM = "LOG_OBTAINED_FROM";

        //Index Fields for activity and notes
        public static final String NOTES = "INCIDENT_NOTES";
        public static final String ACTIVITY_OLD_VALUE = "ACTIVITY_OLD_VALUE";
        public static final String ACTIVITY_NEW_VALUE = "ACTIVITY_NEW_VALUE";
        public static final String ACTIVITY_NAME = "ACTIVITY_NAME";
        public static final String ACTIVITY_DATE = "ACTIVITY_DATE";
        public static final String ACTIVITY_TIME = "ACTIVITY_TIME";


        // For threshold based incidents
        public static final String IS_THRESHOLD_INCIDENT = "IS_THRESHOLD_INCIDENT";
        public static final String THRESHOLD_ALERTS = "THRESHOLD_ALERTS";

        /**
         * These three are numbers rather than field names. Their units are not stated here.
         */
        public static final int DEFAULT_SLEEP = 30;
        public static final int DEFAULT_BUFFER = 5;
        public static final int DEFAULT_EVIDENCE_PAGE_SIZE = 100;
    }

    /**
     * Criteria, table and column constants used by incident rules.
     */
    public static class IncidentRuleConstants {

        /**
         * LOGIC_AND and LOGIC_OR are matched by value, so the two must stay distinct.
         */
        public static final int EQUALS_OPTION_ID = 1;
        public static final int LOGIC_AND = 111;
        public static final int LOGIC_OR = 100;

        public static class TableNameConstants {
            /**
             * Table names for the rule mapping tables and the per-day creation count table. They
             * must match the schema exactly.
             */
            public static final String INCIDENT_RULE_VS_DEVICE = "IncidentRuleVsDevice";
            public static final String INCIDENT_RULE_VS_DEVICE_GROUP = "IncidentRuleVsDeviceGroup";
            public static final String INCIDENT_RULE_VS_ALERT_PROFILE = "IncidentRuleVsAlertProfile";
            public static final String INCIDENT_CREATED_FROM_RULE_PER_DAY = "IncidentCreatedFromRulePerDay";
        }

        public static class ColumnNameConstants {
            public static final String MAPPING_ID = "MAPPING_ID";
            public static final String CONDITION = "CONDITION";
            public static final String ORDER = "ORDER";
            public static final String LOGIC = "LOGIC";
            public static final String DEVICE_ID = "DEVICE_ID";
            public static final String ADSF_INCIDENT_RULE_ID = "ADSF_INCIDENT_RULE_ID";
            public static final String DEVICE_GROUP_ID = "DEVICE_GROUP_ID";
            public static final String ALERT_PROFILE_ID = "ALERT_PROFILE_ID";
            public static final String CREATED_INCIDENT_COUNT = "CREATED_INCIDENT_COUNT";
        }

        public static class CriteriaFieldConstants {
            /**
             * HOSTID and NF_ID are the criteria keys that the device and alert-profile conditions
             * are keyed on.
             */
            public static final String DEVICE_KEY = "HOSTID";
            public static final String ALERT_PROFILE_KEY = "NF_ID";
        }
    }

    public static class IncidentDashboardConstants {

        /**
         * OVERDUE_INCIDENTS and AVERAGE_CLOSING_TIME appear with identical strings in both header
         * and body widgets. A widget name alone therefore does not tell which group it belongs to.
         */
        public static class HeaderWidgetNames {
            public static final String ALL_INCIDENTS = "ALL_INCIDENTS";
            public static final String ACTIVE_INCIDENTS = "ACTIVE_INCIDENTS";
            public static final String AVERAGE_CLOSING_TIME = "AVERAGE_CLOSING_TIME";
            public static final String UNASSIGNED_INCIDENTS = "UNASSIGNED_INCIDENTS";
            public static final String OVERDUE_INCIDENTS = "OVERDUE_INCIDENTS";
        }

        public static class BodyWidgetNames {
            public static final String OVERDUE_INCIDENTS = "OVERDUE_INCIDENTS";
            public static final String MY_INCIDENT_ACTIVE = "MY_INCIDENT_ACTIVE";
            public static final String TOP_5_ASSIGNEE = "TOP_5_ASSIGNEE";
            public static final String STATUS_AND_SEVERITY = "STATUS_AND_SEVERITY";
            public static final String INCIDENT_CREATED_VS_CLOSED = "INCIDENT_CREATED_VS_CLOSED";
            public static final String AVERAGE_CLOSING_TIME = "AVERAGE_CLOSING_TIME";
            public static final String RECENT_INCIDENTS = "RECENT_INCIDENTS";
        }
    }
}
