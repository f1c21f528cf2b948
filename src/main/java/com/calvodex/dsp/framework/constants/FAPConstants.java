/*
 * Collects string keys and int codes used to pass data between layers of the program. These are
 * keys for request and response maps, graph and table settings, and license and status fields,
 * plus a few table names and one SQL query. The class is final with a private constructor, so it
 * serves only as a namespace for static members. Nearly all members are compile-time constants, so
 * classes that read them embed the value when compiled and must be rebuilt after a change.
 */
package com.calvodex.dsp.framework.constants;

public final class FAPConstants {

    public static final String AUDITTABLENAME = "auditdatatable";
    public static final String ALERTTABLENAME = "alertdatatable";
    /**
     * Result codes are SUCCESS 1, FAILURE 0, WARNING 2, EXCEPTION -1 and LICENSE_LIMIT_EXCEPTION
     * -2. TRUE and FALSE reuse 1 and 0, so a bare int of 1 cannot tell a success code from a true
     * flag; the reader must know which set the value came from.
     */
    public static final int SUCCESS = 1;
    /**
     * Lower-case object class names, distinct from upper-case keys such as USER_NAME.
     */
    public static final String USER = "user";
    public static final String GROUP = "group";
    public static final String OU = "ou";
    public static final int FAILURE = 0;
    public static final int WARNING = 2;
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String STATUS = "status";
    public static final String REPORTPROFILE = "reportprofile";
    public static final int EXCEPTION = -1;
    public static final int LICENSE_LIMIT_EXCEPTION = -2;
    public static final int TRUE = 1;
    public static final int FALSE = 0;
    public static final String CUSTOM = "custom";
    /**
     * These keys use mixed case, such as object_ID, and differ from OBJECT_ID further down; Java
     * string keys are case-sensitive, so the two never reach the same map entry.
     */
    public static final String OBJECT_ID_STRING = "object_ID";
    public static final String OBJECT_VALUE_STRING = "object_Value";
    public static final String OBJECT_NAME_STRING = "object_Name";
    public static final String COLUMN_INDEX_STRING = "column_Index";
    public static final String COLUMN_VISIBLE_STRING = "column_Visible";
    public static final String COLUMN_CONF_ID_STRING = "column_conf_id";
    public static final String FILE_TYPES = "FILE_TYPES";
    public static final String EXCLUDE_CONF = "EXCLUDE_CONF";
    public static final String MESSAGE_FORMAT = "MESSAGE_FORMAT";
    public static final String IS_EMAIL_NOTIFY = "IS_EMAIL_NOTIFY";
    public static final String THRESHOLD = "THRESHOLD";
    public static final String VALUE = "VALUE";
    public static final String TIME ="TIME";
    /**
     * The constant is named TO_EMAIL but its key text is TO_ADDRESS, so readers and writers must
     * both use the constant rather than retyping either word.
     */
    public static final String TO_EMAIL = "TO_ADDRESS";
    public static final String HOURS = "HOURS";
    public static final String TABLE_CONFIG_LIST = "TABLE_CONFIG_LIST";

    /**
     * Three navigation keys exist with different strings: NavigationObject here, navigationObject
     * in NAVIGATIONOBJECT, and NAVIGATION_OBJECT in NAVIGATION_OBJ. A value stored under one is
     * not found under another.
     */
    public static final String NAVIGATION_OBJECT = "NavigationObject";
    public static final String TABLE_ACTIONS = "TABLE_ACTIONS";
    public static final String TABLE_METHOD = "TABLE_METHOD";
    public static final String DATA_LIST = "DATA_LIST";
    public static final String PROFILETYPE = "ProfileType";
    public static final String SORT_DATA = "SORT_DATA";
    public static final String SEARCH_DATA = "SEARCH_DATA";
    public static final String FILTER_DATA = "FILTER_DATA";
    public static final String RANGE = "RANGE";
    public static final String ERROR_MSG = "error_msg";
    public static final String SERVER_ID = "SERVER_ID";
    public static final String PROFILE_ID = "PROFILE_ID";
    /**
     * TIME_PERIOD_ID and TIMEPERIOD_ID below are separate keys with separate spellings.
     */
    public static final String TIME_PERIOD_ID = "TIME_PERIOD_ID";
    public static final String NAVIGATIONOBJECT = "navigationObject";
    public static final String DOMAIN_ID = "DOMAIN_ID";
    public static final String FILE_SERVER_ID = "FILE_SERVER_ID";
    public static final String SOURCE_ID = "SOURCE_ID";
    public static final String DATA_OBJECT = "DATA_OBJECT";
    public static final String DASHBOARD_ID = "DASHBOARD_ID";
    public static final String DASHBOARD_DATA = "DASHBOARD_DATA";
    public static final String TIMEPERIOD_ID = "TIMEPERIOD_ID";
    public static final String GRAPH_DATA = "GRAPH_DATA";
    public static final String TIMEPERIOD_NAME = "TIMEPERIOD_NAME";
    public static final String IS_TROUBLE = "IS_TROUBLE";
    public static final String IS_ATTENTION = "IS_ATTENTION";
    public static final String IS_CRITICAL = "IS_CRITICAL";
    /**
     * Same string as GraphConstants.GRAPH_OPT_ID, so either constant reaches the same map entry.
     */
    public static final String GRAPH_OPT_ID = "GRAPH_OPT_ID";
    public static final String GRAPHDATA = "graphData";
    public static final String GRAPHTYPE = "graphType";
    public static final String GRAPHTITLE = "graphTitle";
    public static final String XCOLUMN = "xColumn";
    public static final String YCOLUMN = "yColumn";
    public static final String XCOLUMNLABEL = "xColumnLabel";
    public static final String YCOLUMNLABEL = "yColumnLabel";
    public static final String ACTION_ID = "ACTION_ID";
    public static final String IS_ALERT = "is_alert";
    public static final String SERVER_INFO = "SERVER_INFO";
    /**
     * SERVERID is the camel-case serverID, not the SERVER_ID key above.
     */
    public static final String SERVERID = "serverID";
    public static final String UPDATE = "UPDATE";
    public static final String SAVE = "SAVE";
    public static final String ACTIONS = "ACTIONS";
    public static final String AGENT_ID = "AGENT_ID";
    public static final String SEVERITY_CRITERIA = "severityCriteria";
    public static final String SHARE_ID = "SHARE_ID";
    public static final String SHARE_ARRAY = "SHARE_ARRAY";
    public static final String CONFIG_TYPE = "CONFIG_TYPE";
    public static final String SERVER_NAME = "SERVER_NAME";
    public static final String USER_NAME = "USER_NAME";
    public static final String PASSWORD = "PASSWORD";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String JSON_STRING = "JSON_STRING";
    public static final String RPC_MSG_TYPE = "RPC_MSG_TYPE";
    public static final String PRIMARY_KEY_ID = "PRIMARY_KEY_ID";
    public static final String PROFILE_ARRAY = "PROFILE_ARRAY";
    public static final String EVENT_COUNT = "EVENT_COUNT";
    public static final String LAST_EVENT_TIME = "LAST_EVENT_TIME";
    public static final String SELECTION_TYPE = "SELECTION_TYPE";
    public static final String SORT_COLUMN = "SORT_COLUMN";
    public static final String SEARCH_CRITERIA = "SEARCH_CRITERIA";
    public static final String REPORTPROFILE_ID = "REPORTPROFILE_ID";
    public static final String IS_AGENT = "IS_AGENT";
    /**
     * LICENSE_EXCEEDED and LICENSE_LIMIT are map keys; the int code for a license limit failure is
     * LICENSE_LIMIT_EXCEPTION above.
     */
    public static final String LICENSE_EXCEEDED = "LICENSE_EXCEEDED";
    public static final String LICENSE_LIMIT = "LICENSE_LIMIT";
    public static final String REMOVED = "REMOVED";
    public static final String ADDED = "ADDED";
    public static final String MESSAGE = "MESSAGE";
    public static final String SELECTED_LIST = "SELECTED_LIST";
    public static final String TABS_LIST = "tabsList";
    /**
     * These three license keys are camel case, unlike the upper-case license keys above.
     */
    public static final String LICENSE_EXPIRY_DAYS = "licenseExpiryDays";
    public static final String LICENSE_EXPIRY_MSG = "licenseExpiryMsg";
    public static final String LICENSE_FREE_TYPE = "licenseFreeEdition";
    public static final String INITILIZE_ACTIONS = "INITILIZE_ACTIONS";
    public static final String OBJECT_ID = "OBJECT_ID";
    public static final String OBJECT_NAME = "OBJECT_NAME";

    public static final String IS_ENABLED = "IS_ENABLED";
    /**
     * The key keeps its mixed-case spelling IsFAnEnabled and matches only that exact text.
     */
    public static final String IS_FAN_ENABLED = "IsFAnEnabled";
    public static final String NAME = "NAME";
    
    public static final String TOTAL_COUNT = "TOTAL_COUNT";
    public static final String REPORT_NAME = "REPORT_NAME";
    public static final String REPORT_DATA = "REPORT_DATA";
    public static final String NAVIGATION_CRITERIA = "NAVIGATION_CRITERIA";
    public static final String SORT_CRITERIA = "SORT_CRITERIA";
    
    public static final String FILE_FORMAT = "FILE_FORMAT";
    
    public static final String SQL_STRING = "SQL_STRING";
    public static final String ANNOTATION = "ANNOTATION";
    public static final String TIME_PERIOD_MAP = "TIME_PERIOD_MAP";
    public static final String PAGE_CRITERIA = "PAGE_CRITERIA";
    public static final String SORT_ORDER = "SORT_ORDER";
    
    public static final String GRAPH_OPTIONS = "GRAPH_OPTIONS";
    public static final String GRAPH_TYPE = "GRAPH_TYPE";
    public static final String GRAPH_ID = "GRAPH_ID";
    public static final String GRAPH_VARIATIONS = "GRAPH_VARIATIONS";
    public static final String AVAILABLE_GRAPHS = "AVAILABLE_GRAPHS";
    public static final String TIMEPERIOD_CRITERIA = "TIMEPERIOD_CRITERIA";
    public static final String NO_DATA_AVAILABLE = "NO_DATA_AVAILABLE";
    
    public static final String ALERT_DISPLAY = "AlertDisplay";
    
    /**
     * Selects no rows from FAPservers because of limit 0, yet the result still carries the table's
     * column layout, so an export run on it has columns but no data.
     */
    public static final String EXPORT_EMPTY_SQL_STRING = "SELECT * from FAPservers limit 0";
    
    
    public static final String COMPUTER_OBJECT = "COMPUTER_OBJECT";
    public static final String SELECTED_PROFILEID_STRING = "SELECTED_PROFILEID_STRING";

    /**
     * isDomainServer and the default keys below are camel case. IS_AUTHENTICATION_REQUIRED and
     * USER_DISTINGUISHED_NAME hold the same strings as the matching DspSourceConstants keys.
     */
    public static final String IS_DOMAIN_SERVER = "isDomainServer";
    public static final String IS_AUTHENTICATION_REQUIRED = "IS_AUTHENTICATION_REQUIRED";
    public static final String USER_DISTINGUISHED_NAME = "USER_DISTINGUISHED_NAME";
    public static final String OBJECT_CLASS = "Object_Class";
    public static final String IS_DEFAULT = "IS_DEFAULT";
    
    public static final String DEFAULTSERVER = "defaultServer";
    public static final String DEFAULTFILEANALYSISSERVER = "defaultFileAnalysisServer";
    public static final String DEFAULTRISKANALYSISSERVER = "defaultRiskAnalysisServer";
    public static final String TABLE_DATA_LIST = "TABLE_DATA_LIST";
    public static final String NAVIGATION_OBJ="NAVIGATION_OBJECT";
    public static final String IS_CLUSTER_PROFILE = "IS_CLUSTER_PROFILE";
    
    public static final String IS_RESET = "IS_RESET";
    /**
     * Declared as Object rather than String, so it is not a compile-time constant and cannot label
     * a switch case. It needs a cast or toString where a String is expected, though map lookups
     * through get(Object) still work.
     */
    public static final Object EVENT_COLLECTION_STATUS = "EVENT_COLLECTION_STATUS";
    public static final String DRIVE_LETTER_CRITERIA = "DRIVE_LETTER_CRITERIA";
    public static final String SECURITY_ID_CRITERIA = "SECURITY_ID_CRITERIA"; 
    
    public static final String INTERNET_ADDRESS = "InternetAddress";
    /**
     * Holds the same string as GraphConstants.VIEW_ID.
     */
    public static final String VIEW_ID = "VIEW_ID";
    /**
     * Private and empty so no instance can be made; together with the final class it leaves only
     * static access.
     */
    private FAPConstants() {

    }
}
