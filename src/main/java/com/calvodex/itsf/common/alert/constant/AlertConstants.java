/*
 * Groups the fixed string and integer values of the alert module into nested static classes by
 * role: table and column names, keys of request and response maps, export and XML names, stored
 * field names, criteria operator codes, and notification and ticketing keys. Nearly every member
 * is a static final literal, so it is a compile-time constant that the Java compiler copies into
 * each class that reads it, and changing a value means rebuilding those readers too. The one
 * computed value, the mail content directory, is built from a system property and a service
 * property when NotificationConstants is first initialized. Several groups hold identical strings
 * under separate constants, and these stay equal only while both literals are edited together.
 */
package com.calvodex.itsf.common.alert.constant;

import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.io.File;

/**
 * Has no state and no methods of its own; every nested class is static, so members are reached as
 * AlertConstants.Group.NAME without creating any instance.
 */
public class AlertConstants {
    /**
     * Every value but INCIDENT_MANAGEMENT_FIELDS starts with ITS, a prefix the constant names
     * leave out, and some names word the table differently from the stored value, such as
     * SOURCE_VS_PROFILE_MAPPING holding "ITSSourceToAlertProfileMapping".
     */
    public static class TableNameConstants {
        public static final String ALERT_PROFILE_CONFIGURATION = "ITSAlertProfileConfigurations";
        public static final String ALERT_PROFILE_ADDITIONAL_CONFIGURATION = "ITSAlertProfileAdditionalConfigurations";
        public static final String ALERT_PROFILE_CRITERIA_EXPRESSIONS = "ITSAlertCriteriaExpressions";
        public static final String ALERT_PROFILE_VS_CRITERIA_EXPRESSIONS_MAPPING = "ITSAlertVsCriteriaExpressionsMapping";
        public static final String ALERT_PROFILE_CREATED_USER_MAPPING = "ITSAlertProfileCreatedByUserMapping";
        public static final String AVAILABLE_SOURCE_TABLES = "ITSAvailableSourceTables";
        public static final String SOURCE_VS_PROFILE_MAPPING = "ITSSourceToAlertProfileMapping";
        public static final String SOURCE_GROUP_VS_PROFILE_MAPPING = "ITSSourceGroupToAlertProfileMapping";
        public static final String ALERT_VS_REPORT_MAPPING = "ITSAlertVsReportMapping";
        public static final String ALERT_VS_NOTIFICATION_MAPPING = "ITSAlertToAvailableNotificationMapping";
        public static final String AVAILABLE_NOTIFICATION_TYPES = "ITSAvailableNotificationTypes";
        public static final String ALERT_NOTIFICATION_CONFIGURATION = "ITSAlertNotificationConfigurationValues";
        public static final String ALERT_VIEWFIELDS_VS_USER_MAPPING = "ITSAlertViewFieldsVsUserMapping";
        public static final String INCIDENT_TO_PROFILE_MAPPING = "ITSIncidentToProfileMapping";
        public static final String INCIDENT_MANAGEMENT_FIELDS = "IncidentManagementFields";
        public static final String ALERT_CONDITIONS = "ITSAlertConditions";
        public static final String ITS_SIGMA_FIELDS = "ITSSigmaFields";
        public static final String ITS_SIGMA_FIELDS_CONDITIONS = "ITSSigmaFieldConditions";
        public static final String ITS_SIGMA_FIELDS_VS_ADSLOGTYPE_FIELDS = "ITSSigmaFieldsVsADSLogTypeFields";
    }

    /**
     * Most names equal their values, but some do not: CRITERIA_EXPRESSION_ID holds
     * "CRITERIA_EXP_ID", ALERT_REPORT_MAPPING_ID holds "MAPPING_ID" and INCIDENT_MANAGEMENT_JOBID
     * holds "JOBID", so trace a column by its value rather than by the constant name.
     */
    public static class ColumnNameConstants {
        public static final String ALERT_PROFILE_ID = "ALERT_PROFILE_ID";
        public static final String ALERT_PROFILE_NAME = "ALERT_PROFILE_NAME";
        public static final String ALERT_SEVERITY = "ALERT_SEVERITY";
        public static final String ALERT_TYPE = "ALERT_TYPE";
        public static final String IS_ENABLED = "IS_ENABLED";
        public static final String IS_EDITABLE = "IS_EDITABLE";
        public static final String IS_VISIBLE = "IS_VISIBLE";
        public static final String LAST_NOTIFIED_TIME = "LAST_NOTIFIED_TIME";
        public static final String NO_OF_OCCURRENCE ="NO_OF_OCCURRENCE";
        public static final String TRIGGER_TIME_RANGE = "TRIGGER_TIME_RANGE";
        public static final String THRESHOLD_INTERVAL = "THRESHOLD_INTERVAL";
        public static final String ALERT_COUNT = "ALERT_COUNT";

        public static final String CONFIGURATION_NAME = "CONFIGURATION_NAME";
        public static final String CONFIGURATION_VALUE = "CONFIGURATION_VALUE";

        public static final String CRITERIA_EXPRESSION_ID = "CRITERIA_EXP_ID";
        public static final String EXPRESSION_NAME = "EXPRESSION_NAME";
        public static final String EXPRESSION_VALUE = "EXPRESSION_VALUE";

        public static final String AVAILABLE_SOURCE_TABLE_ID = "AVAILABLE_SOURCE_TABLE_ID";
        public static final String SOURCE_TABLE_NAME = "SOURCE_TABLE_NAME";
        public static final String SOURCE_TABLE_NAME_COLUMN = "SOURCE_TABLE_NAME_COLUMN";
        public static final String SOURCE_TABLE_ID_COLUMN = "SOURCE_TABLE_ID_COLUMN";
        public static final String SOURCE_GROUP_TABLE_NAME = "SOURCE_GROUP_TABLE_NAME";
        public static final String SOURCE_GROUP_TABLE_NAME_COLUMN = "SOURCE_GROUP_TABLE_NAME_COLUMN";
        public static final String SOURCE_GROUP_TABLE_ID_COLUMN = "SOURCE_GROUP_TABLE_ID_COLUMN";
        public static final String SOURCE_VS_GROUP_MAPPING_TABLE_NAME = "SOURCE_VS_GROUP_MAPPING_TABLE_NAME";
        public static final String MAPPING_TABLE_GROUP_ID_COLUMN = "MAPPING_TABLE_GROUP_ID_COLUMN";
        public static final String MAPPING_TABLE_SOURCE_ID_COLUMN = "MAPPING_TABLE_SOURCE_ID_COLUMN";

        public static final String SOURCE_ID = "SOURCE_ID";
        public static final String SOURCE_NAME = "SOURCE_NAME";
        public static final String USER_ID = "USER_ID";
        public static final String SOURCE_GROUP_ID = "SOURCE_GROUP_ID";
        public static final String SOURCE_GROUP_NAME = "SOURCE_GROUP_NAME";
        public static final String ALERT_REPORT_MAPPING_ID = "MAPPING_ID";
        public static final String REPORT_TYPE = "REPORT_TYPE";
        public static final String IS_TRANSLATION_NEEDED = "IS_TRANSLATION_NEEDED";
        public static final String VIEW_FIELD_ID = "VIEW_FIELD_ID";
        public static final String REPORT_ID = "REPORT_ID";
        public static final String ALERT_NAME = "ALERT_NAME";
        public static final String ALERT_DESCRIPTION = "ALERT_DESCRIPTION";
        public static final String FIELD_ORDER = "FIELD_ORDER";
        public static final String NOTIFICATION_TYPE_ID = "NOTIFICATION_TYPE_ID";
        public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
        public static final String NOTIFICATION_CONFIG_TABLE = "NOTIFICATION_CONFIG_TABLE";
        public static final String NOTIFICATION_TYPE_DISPLAY_NAME = "NOTIFICATION_TYPE_DISPLAY_NAME";
        public static final String ALERT_NOTIFICATION_MAPPING_ID = "ALERT_NOTIFICATION_MAPPING_ID";

        /**
         * The stored names in this block drop the INCIDENT_MANAGEMENT_ prefix the constants carry,
         * for example "TOOL_NAME" and "LOG_FIELDS".
         */
        public static final String INCIDENT_MANAGEMENT_JOBID = "JOBID";
        public static final String INCIDENT_MANAGEMENT_TOOL_NAME = "TOOL_NAME";
        public static final String INCIDENT_ID = "INCIDENT_ID";
        public static final String INCIDENT_MANAGEMENT_LOG_FIELDS = "LOG_FIELDS";


        public static final String CONDITION_OPERATOR = "CONDITION_OPERATOR";
        public static final String CONDITION_METHOD = "CONDITION_METHOD";
        public static final String LOGICAL_OPERATION_BETWEEN_MULTIPLE_VALUES = "LOGICAL_OPERATION_BETWEEN_MULTIPLE_VALUES";
        
        /**
         * The values drop the SIGMA_ prefix where the names have it: MAP_ID, CONDITION_VALUE and
         * CONDITION_KEY are stored without it, while SIGMA_FIELD_ID, SIGMA_FIELD_NAME and
         * SIGMA_UNIQUE_ID keep it.
         */
        public static final String SIGMA_FIELDS_VS_LOGTYPE_MAP_ID = "MAP_ID";
        public static final String SIGMA_FIELD_ID = "SIGMA_FIELD_ID";
        public static final String SIGMA_FIELD_NAME = "SIGMA_FIELD_NAME";
        public static final String SIGMA_UNIQUE_ID = "SIGMA_UNIQUE_ID";
        public static final String SIGMA_CONDITION_VALUE = "CONDITION_VALUE";
        public static final String SIGMA_CONDITION_KEY = "CONDITION_KEY";
    }

    /**
     * Unlike the uppercase column names above, these values are camelCase, and String comparison
     * and hash lookups are case-sensitive, so "formatMessage" and "FORMATMESSAGE" are different
     * keys.
     */
    public static class AdditionalConfigurationConstants {
        public static final String FORMAT_MESSAGE = "formatMessage";
        public static final String SELECT_ALL_DEVICES = "selectAllDevices";
    }

    /**
     * Most keys are uppercase with underscores, but SORT_BY and SORT_TYPE hold "SORTBY" and
     * "SORTTYPE" without one, and FILTER_DATA, WIDGET_DATA, REQUEST_PARAM and the Sigma keys
     * further down are camelCase or lowercase.
     */
    public static class RequestConstants{
        public static final String ALERT_DETAILS="ALERT_DETAILS";
        /**
         * Holds the same string as ColumnNameConstants.ALERT_PROFILE_NAME, so a map filled under
         * one constant is read back under the other.
         */
        public static final String ALERT_PROFILE_NAME="ALERT_PROFILE_NAME";
        public static final String ALERT_SEVERITY="ALERT_SEVERITY";
        public static final String ALERT_TYPE="ALERT_TYPE";
        public static final String ALERT_CRITERIA_TEXT="ALERT_CRITERIA_TEXT";
        public static final String SELECTED_SOURCES="SELECTED_SOURCES";
        public static final String SELECTED_SOURCE_GROUPS="SELECTED_SOURCE_GROUPS";
        public static final String ALERT_CRITERIA="ALERT_CRITERIA";
        public static final String ALERT_CUSTOM_CRITERIA="ALERT_CUSTOM_CRITERIA";
        public static final String IS_ENABLED="IS_ENABLED";
        public static final String IS_IMPORT_REQUEST="IS_IMPORT_REQUEST";
        public static final String ADDITIONAL_CONFIGURATIONS="ADDITIONAL_CONFIGURATIONS";
        public static final String ALERT_PROFILE_IDS="ALERT_PROFILE_IDS";
        public static final String REPORT_CATEGORY_ID = "REPORT_CATEGORY_ID";
        public static final String REPORT_CATEGORY_NAME = "REPORT_CATEGORY_NAME";
        public static final String ALERT_REPORT_IDS = "ALERT_REPORT_IDS";
        public static final String SORT_BY = "SORTBY";
        public static final String SORT_TYPE = "SORTTYPE";
        public static final String SEARCH = "SEARCH";
        public static final String SEARCH_DATA = "SEARCH_DATA";
        public static final String FILTER_DATA = "filterData";
        public static final String WIDGET_DATA = "widgetData";
        public static final String NOTIFICATION_DETAILS = "NOTIFICATION_DETAILS";

        public static final String IS_THRESHOLD_CONFIGURED = "IS_THRESHOLD_CONFIGURED";
        public static final String THRESHOLD_INTERVAL = "THRESHOLD_INTERVAL";
        public static final String THRESHOLD_OCCURRENCE = "THRESHOLD_OCCURRENCE";
        public static final String PROFILE_VIEW = "PROFILE_VIEW";
        public static final String REQUEST_PARAM = "request";
        public static final String OPERATION = "OPERATION";
        /**
         * The only int in this group of string keys; as a compile-time constant its value 100 is
         * copied into every class that reads it.
         */
        public static final int MAX_THRESHOLD_VALUE = 100;
        public static final String ALERT_REPORT_NAMES = "ALERT_REPORT_NAMES";
        public static final String DISABLED_FEATURES = "DISABLED_FEATURES";

        /**
         * IS_SIGMA and SAVE_FILE_LOCATION hold exactly the same strings as the ResponseConstants
         * members of the same names.
         */
        public static final String IS_SIGMA = "isSigma";
        public static final String SAVE_FILE_LOCATION = "saveFileLocation";
        public static final String SIGMA_LOGTYPES = "sigmaLogTypes";
        public static final String SIGMA_TO_ADS_FIELD_MAP = "sigmaToADSFieldMap";
        public static final String SIGMA_JSON = "sigmaJson";
        public static final String SIGMA_RULE_NAME = "sigmaRuleName";
        /**
         * "sigmaCriteria" here and SigmaConstants.SIGMA_CRITERIA, "SigmaCriteria", differ only in
         * the case of the first letter and are therefore distinct keys; CriteriaExpressionStrings
         * uses a third form, "jsonSigmaCriteria".
         */
        public static final String SIGMA_CRITERIA= "sigmaCriteria";
        /**
         * Same string as ResponseConstants.ALERT_SIGMA_LOG_TYPES, though it differs from the
         * camelCase SIGMA_LOGTYPES key above.
         */
        public static final String ALERT_SIGMA_LOG_TYPES= "ALERT_SIGMA_LOG_TYPES";
    }

    /**
     * Response keys; several repeat values held elsewhere, for example ALERT_TYPE equals the
     * RequestConstants and ColumnNameConstants ALERT_TYPE strings.
     */
    public static class ResponseConstants{
        public static final String SEVERITY="SEVERITY";
        public static final String ALERT_TYPE="ALERT_TYPE";
        public static final String DISPLAY_TEXT="DISPLAY_TEXT";
        public static final String AVAILABLE_FIELDS = "AVAILABLE_FIELDS";
        public static final String SELECTED_FIELDS = "SELECTED_FIELDS";
        public static final String LOG_TYPE_DATA = "LOG_TYPE_DATA";
        public static final String LOG_GROUP_DATA = "LOG_GROUP_DATA";

        public static final String FORMAT_MSG_FIELDS = "FORMAT_MSG_FIELDS";
        public static final String MORE_FIELDS = "MORE_FIELDS";

        /**
         * The generic names do not match the values: KEY holds "SERVER_VALUE" and VALUE holds
         * "CLIENT_VALUE".
         */
        public static final String KEY = "SERVER_VALUE";
        public static final String VALUE = "CLIENT_VALUE";
        public static final String IS_SIGMA = "isSigma";
        public static final String SAVE_FILE_LOCATION = "saveFileLocation";
        /**
         * The only lowercase single-word value in this group; it is compared as "sigma" exactly,
         * not as "SIGMA".
         */
        public static final String SIGMA_ALERT_TYPE = "sigma";
        public static final String ALERT_SIGMA_RULE_NAME = "ALERT_SIGMA_RULE_NAME";
        public static final String ALERT_SIGMA_LOG_TYPES = "ALERT_SIGMA_LOG_TYPES";
        public static final String ALERT_SIGMA_CRITERIA = "ALERT_SIGMA_CRITERIA";
        public static final String ALERT_DISPLAY_CRITERIA= "ALERT_DISPLAY_CRITERIA";
        public static final String ALERT_THRESHOLD_TIME = "ALERT_THRESHOLD_TIME";        
        public static final String SIGMA_RULE = "SIGMA_RULE";
        public static final String SIGMA_FIELDS_TO_ADS_FIELDS = "SIGMA_FIELDS_TO_ADS_FIELDS";
        
        /**
         * "adsField" is camelCase while its neighbours are uppercase keys.
         */
        public static final String ADSFIELD = "adsField";
        /**
         * Same string as ExportConstants.ALERT_SEVERITY, so both constants name one key.
         */
        public static final String CRITICALITY = "CRITICALITY";
        public static final String SELECTED_LOGTYPE = "SELECTED_LOGTYPE";
        public static final String CUSTOM_FIELDS = "CUSTOM_FIELDS";
        public static final String LOGTYPE_LIST = "LOGTYPE_LIST";
        public static final String LOGTYPES_OF_FIELD = "LOGTYPES_OF_FIELD";
        public static final String INTERSECTING_LOGTYPES = "INTERSECTING_LOGTYPES";
    }
    /**
     * The first four values share the json prefix; the last two have none and equal
     * RequestConstants.SIGMA_RULE_NAME and SIGMA_LOGTYPES and SigmaConstants.SIGMA_LOGTYPES
     * character for character.
     */
    public static class CriteriaExpressionStrings {
        public static final String ALERT_CUSTOM_CRITERIA = "jsonAlertCustomCriteria";
        public static final String ALERT_PREDEFINED_CRITERIA = "jsonAlertCriteria";
        public static final String ALERT_PREDEFINED_TEXT = "jsonAlertText";
        public static final String ALERT_SIGMA_CRITERIA = "jsonSigmaCriteria";
        public static final String ALERT_SIGMA_RULE_NAME = "sigmaRuleName";
        public static final String ALERT_SIGMA_LOG_TYPES = "sigmaLogTypes";
    }

    /**
     * The values are plain identifiers ending in _IMPL_CLASS, not qualified class names with
     * package dots.
     */
    public static class ImplClasses {
        public static final String REQUEST_VALIDATOR_IMPL = "ALERT_REQUEST_VALIDATOR_IMPL_CLASS";
        public static final String ALERT_ADAPTER_IMPL = "ALERT_ADAPTER_IMPL_CLASS";
        public static final String SIGMA_IMPORT_ADAPTER = "ALERT_SIGMA_IMPORT_IMPL_CLASS";
    }

    public static class NotificationConstants {
        /**
         * Unlike the literals around it, this is not a compile-time constant, so it is computed
         * once, when NotificationConstants is first initialized, and later changes to either
         * property are not seen. It joins the server.home system property, a separator, the result
         * of the service-property lookup for "alert.html_mail_content", and a trailing separator;
         * the lookup is given the relative path conf, itsf, common, alerts as its second argument.
         * With server.home set to /srv and that relative path returned, on a system using "/" the
         * value is "/srv/conf/itsf/common/alerts/". If server.home is not set, Java string
         * concatenation turns the null into the text "null".
         */
        public static final String ALERT_MAIL_CONTENT_LOCATION=System.getProperty("server.home") + File.separator+ ObjectFactory.getServiceProperty("alert.html_mail_content", "conf"+ File.separator +"itsf" + File.separator+"common" + File.separator+"alerts")+File.separator ;
        /**
         * A bare file name with no directory; because ALERT_MAIL_CONTENT_LOCATION already ends in
         * a separator, plain concatenation gives a full path such as the location followed by
         * AlertMailHtmlContent.html.
         */
        public static final String ALERT_MAIL_HTML_FILENAME="AlertMailHtmlContent.html";
        public static final String ALERT_MAIL_PLAIN_FILENAME="AlertMailPlainContent.txt";
        public static final String DEFAULT_MAIL_CONTENT="DEFAULT_MAIL_CONTENT";
        public static final String IS_HTML="IS_HTML";
        public static final String NOTIFICATION_DATA = "NOTIFICATION_DATA";
        public static final String MAIL = "MAIL";
        public static final String IS_MAIL_CONFIGURED = "IS_MAIL_CONFIGURED";
        public static final String TO_MAIL_ADDRESS = "TO_MAIL_ADDRESS";
        public static final String MAIL_SUBJECT = "MAIL_SUBJECT";
        public static final String MAIL_CONTENT = "MAIL_CONTENT";
        public static final String MAIL_CONTENT_PLAIN = "MAIL_CONTENT_PLAIN";
        public static final String SMS = "SMS";
        public static final String WORKFLOW = "WORKFLOW";
        /**
         * The tokens between percent signs, SOURCE and MESSAGE, are the same strings as
         * TicketingToolConstants.MacrosConstants.SOURCE and MESSAGE.
         */
        public static final String DEFAULT_FORMAT_MESSAGE_STRING = "%SOURCE% : %MESSAGE%";
    }

    /**
     * The export names differ from the column names for the same data and mix case:
     * ALERT_PROFILE_NAME holds "Name", THR_INTERVAL holds "NOTIFINTERVAL", ALERT_SEVERITY holds
     * "CRITICALITY" and MAIL holds "Mail", which differs from NotificationConstants.MAIL, "MAIL".
     */
    public static class ExportConstants{
    	public static final String ALERT_PROFILE_NAME = "Name";
        public static final String ALERT_TYPE = "TYPE";
        public static final String NO_OF_OCCURRENCE = "NOOFOCCURRENCE";
        public static final String THR_INTERVAL = "NOTIFINTERVAL";
        public static final String TRIGGER_TIME = "TRIGGERTIME";
        public static final String ALERT_STATUS = "STATUS";
        public static final String ALERT_SEVERITY = "CRITICALITY";
        public static final String ALERT_FORMAT_MESSAGE = "FormatMessage";
        public static final String MAIL = "Mail";
        /**
         * The export and import operation names are distinct strings, one per direction.
         */
        public static final String ALERT_PROFILE_EXPORT_OPERATION = "ALERT_PROFILE_EXPORT";
        public static final String ALERT_PROFILE_IMPORT_OPERATION = "ALERT_PROFILE_IMPORT";
    	/**
    	 * Status keys are lowercase or camelCase, unlike the uppercase keys elsewhere; DUPLICATE
    	 * and DUPLICATE_ALERTS are separate keys, as are INVALID_NAME and INVALID_PROFILE.
    	 */
    	public static class Status{
			public static final String EXPORT_STATUS ="status";
			
			public static final String DUPLICATE ="duplicate";
			public static final String DUPLICATE_ALERTS ="duplicateAlerts";
			public static final String INVALID_ALERTS ="invalidAlerts";
			public static final String INVALID_NAME ="invalidname";
			public static final String INVALID_PROFILE ="invalidprofile";
			public static final String USER_ACCESS_DENIED = "userAccessDenied";
			public static final String KNOWN_ERROR = "knownError";
			public static final String FAILED_PROFILES = "failedProfiles";
			/**
			 * The name says error code but the value is "responseError".
			 */
			public static final String ERROR_CODE = "responseError";
    	}
    	/**
    	 * ALERTS and ALERT_CHILD_NODE are a root element name and its repeated child element name,
    	 * "Alerts" and "Alert", which differ only by the final s.
    	 */
    	public static class XmlFileConstants {
    		/**
    		 * The Xerces feature identifier that, when set to true on a parser, makes it reject
    		 * any document containing a DOCTYPE declaration, so no DTD or external entity declared
    		 * there is processed.
    		 */
    		public static final String XML_DISABLE_FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";
    		public static final String ALERTS =  "Alerts";
    		public static final String ALERT_CHILD_NODE = "Alert";
    		/**
    		 * FILE_NAME ends in an underscore and FILE_FORMAT holds "xml" with no leading dot, so
    		 * a full file name needs the dot supplied between the two parts.
    		 */
    		public static final String FILE_NAME = "AlertProfile_";
    		public static final String FILE_FORMAT = "xml";
			/**
			 * The name says duplicate alerts but the stored key is "SELECTED_ALERTS".
			 */
			public static final String SELECTED_DUPLICATE_ALERTS = "SELECTED_ALERTS";
			public static final String SOURCES_TAG ="Sources";
			/**
			 * These texts are placeholder wording written into the file itself; the tag text asks
			 * for names separated by commas.
			 */
			public static final String SOURCES_TAG_TEXT = "Enter Source Names Here separated by comma";
			public static final String SOURCE_GROUPS_TAG = "SourceGroups";
			public static final String SOURCE_GROUPS_TAG_TEXT = "Enter Source Group Names Here separated by comma";
			public static final String SOURCES_COMMENT = "Enter Source Names or Source Group Names here";
			
    	}
	}

    /**
     * Field names are mostly lowercase, but HOST_DISPLAY_NAME and HOST hold uppercase
     * "DISPLAYNAME" and "HOSTNAME", THRESHOLD_CONFIGURED holds camelCase "configuredThreshold",
     * and the other threshold keys and ALERT_UUID are uppercase.
     */
    public static class ZLFieldConstants {
        public static final String ALERT_PROFILE_NAME = "nf_name";
        public static final String ALERT_PROFILE_ID = "nf_id";
        public static final String ALERT_SEVERITY = "nf_severity";
        public static final String ALERT_TYPE = "nf_type";
        public static final String ALERT_TRANSLATION_NEEDED = "nf_resolve";
        public static final String ALERT_IN_TIME = "_zl_timestamp"; // field which denotes ads generated time
        public static final String MESSAGE = "alert_message";
        public static final String SOURCE="source";
        public static final String HOST_DISPLAY_NAME = "DISPLAYNAME";
        public static final String HOST = "HOSTNAME";
        public static final String EVENTID = "eventid";
        public static final String PROFILE_CREATED_USERID = "profile_created_userid";
        
        public static final String THRESHOLD_DOC_IDS="THRESHOLD_DOC_IDS";
		public static final String THRESHOLD_CONFIGURED="configuredThreshold";
		public static final String THRESHOLD_FROM_TIME="THRESHOLD_FROM_TIME";
		public static final String THRESHOLD_TO_TIME="THRESHOLD_TO_TIME";
		
		public static final String ALERT_UUID = "UUID";
        
    }

    public static class AlertCriteriaConstants {
        public static  class LogicalOperations {
            /**
             * These two codes, like the comparison and datatype codes below, are plain ints; the
             * three groups use disjoint values, so no single number belongs to two groups.
             */
            public static final int AND = 111;
            public static final int OR = 100;
        }

        public static class ComparisonOperations {
            /**
             * Codes 1 to 18 are contiguous, 19 and 20 are unassigned and CIDR takes 21. A negated
             * operator is not a fixed offset from its positive form: NOT_EQUALS is EQUALS plus 1,
             * NOT_STARTS is STARTS plus 5 and NOT_ENDS is ENDS plus 1, so the pairs must be
             * matched by name.
             */
            public static final int EQUALS = 1;
            public static final int NOT_EQUALS = 2;
            public static final int STARTS = 3;
            public static final int CONTAINS = 4;
            public static final int BETWEEN = 5;
            public static final int PARTIAL_EQUALS = 6;
            public static final int PARTIAL_CONTAINS = 7;
            public static final int NOT_STARTS = 8;
            public static final int NOT_CONTAINS = 9;
            public static final int NOT_BETWEEN = 10;
            public static final int LESS_THAN = 11;
            public static final int GREATER_THAN = 12;
            public static final int MATCHES = 13;
            public static final int NOT_MATCHES = 14;
            public static final int ENDS = 15;
            public static final int NOT_ENDS = 16;
            public static final int IS_EXISTS = 17;
            public static final int IS_NOT_EXISTS = 18;
            public static final int CIDR = 21;
        }

        public static class CriteriaDatatype{
            /**
             * The values skip 104 and 105, so the codes are not a continuous range starting at
             * 101.
             */
            public static final int NUMBER_TYPE = 101;
            public static final int STRING_TYPE = 102;
            public static final int SELECT_TYPE = 103;
            public static final int MICROS_TYPE = 106;
            public static final int BYTES_TYPE = 107;
        }

        public static class JSONCriteriaObjectConstants {
            /**
             * The property names are short forms and must be written exactly as given, for example
             * "isArr", "crit" and "condi"; KEY and VALUE here hold lowercase "key" and "value",
             * unlike the uppercase ResponseConstants.KEY and VALUE.
             */
            public static final String IS_ARRAY = "isArr";
            public static final String ARRAY_LOGIC = "logic";
            public static final String ARRAY_CRITERIA = "crit";
            public static final String ARRAY_SAME_GROUP = "sameGroup";
            public static final String VALUE = "value";
            public static final String KEY = "key";
            public static final String CONDITION = "condi";
            public static final String TYPE = "type";
            public static final String MATCH_ALL = "matchAll";
        }

        public static class JSONCriteriaLogicalConstants {
            /**
             * String forms of the logical operators, separate from the int codes in
             * LogicalOperations; "AND" and "OR" are uppercase and compared case-sensitively.
             */
            public static final String AND = "AND";
            public static final String OR = "OR";
        }
    }
    
    /**
     * Enum constants have ordinals in declaration order, GET_ALERT 0, GET_MORE_DETAILS 1 and
     * ALERT_EXPORT 2, so reordering them changes ordinal() and the order returned by values().
     */
    public static enum ResolveAlertsConstants
    {
    	GET_ALERT,GET_MORE_DETAILS,ALERT_EXPORT
    }
    
    /**
     * ALERT_PROFILE_ID here holds the same string as ColumnNameConstants.ALERT_PROFILE_ID.
     */
    public static class TicketingToolConstants
    {
    	public static final String INCIDENT_SELECTED = "INCIDENT_SELECTED";
    	public static final String SELECTED_SERVER = "SELECTED_SERVER";
    	public static final String SERVER_STATUS = "SERVER_STATUS";
    	public static final String SELECTED_LABEL = "SELECTED_LABEL";
    	public static final String INCIDENT_TOOL = "INCIDENT_TOOL";
    	public static final String NOTIFY_ALL = "NOTIFY_ALL";
    	public static final String PROFILE_LIST = "PROFILE_LIST";
    	public static final String SELECTED_PROFILE_LIST = "SELECTED_PROFILE_LIST";
    	public static final String NOTIF_ID = "NOTIF_ID";
    	public static final String NOTIF_NAME = "NOTIF_NAME";
    	public static final String SEVERITY_ICON = "SEVERITY_ICON";
    	public static final String CONFIG_ID = "CONFIG_ID";
    	/**
    	 * The name says alert profile list but the value is only "LIST".
    	 */
    	public static final String ALERT_PROFILE_LIST = "LIST";
    	public static final String ALERT_PROFILE_ID = "ALERT_PROFILE_ID";
    	public static final String INCIDENT_MANAGEMENT_CACHE = "INCIDENT_MANAGEMENT_CACHE";
    	public static final String INCIDENT_PROFILE_CONFIG = "INCIDENT_PROFILE_CONFIG";
    	public static final String NOTIF_INCIDENT_MAPPING_DATA = "NOTIF_INCIDENT_MAPPING_DATA";
    	
    	/**
    	 * Operation names whose values equal their constant names.
    	 */
    	public static class OperationConstants
    	{
    		public static final String GET_CONFIGURATION = "GET_CONFIGURATION";
    		public static final String GET_PROFILES = "GET_PROFILES";
    		public static final String SAVE_PROFILES = "SAVE_PROFILES";
    		public static final String REFRESH_NOTIFIERS = "REFRESH_NOTIFIERS";
    		public static final String GET_CUSTOM_INCIDENT_DATA = "GET_CUSTOM_INCIDENT_DATA";
    	}
    	/**
    	 * Most macro names are uppercase, but ALERT_TIME holds "Time", which differs from TIME,
    	 * "TIME", only by case and is therefore a separate key.
    	 */
    	public static class MacrosConstants
    	{
    		public static final String MESSAGE = "MESSAGE";
    		public static final String SOURCE = "SOURCE";
    		public static final String EVENTID = "EVENTID";
    		public static final String HOSTNAME = "HOSTNAME";
    		public static final String SEVERITY = "SEVERITY";
    		public static final String TIME = "TIME";
    		public static final String ALERT_TIME = "Time";
    		public static final String ALERTNAME = "ALERTNAME";
    		public static final String PASSWORD = "PASSWORD";
    		public static final String NF_KEY = "NF_KEY";
    		public static final String HOSTTYPE = "HOSTTYPE";
    		public static final String THREAT_SOURCE = "THREAT_SOURCE";
    		public static final String THREAT_REPUTATION = "THREAT_REPUTATION";
    		public static final String THREAT_CATEGORIES = "THREAT_CATEGORIES";
    	}
    }

	/**
	 * SIGMA_LOGTYPES matches the camelCase sigma keys elsewhere, while SIGMA_CRITERIA and
	 * SIGMA_RULENAME start with a capital letter, "SigmaCriteria" and "SigmaRuleName", and so
	 * differ from RequestConstants.SIGMA_CRITERIA and SIGMA_RULE_NAME.
	 */
	public static class SigmaConstants {
		public static final String SIGMA_LOGTYPES = "sigmaLogTypes";
		public static final String SIGMA_CRITERIA = "SigmaCriteria";
		public static final String SIGMA_RULENAME = "SigmaRuleName";
	}
}
