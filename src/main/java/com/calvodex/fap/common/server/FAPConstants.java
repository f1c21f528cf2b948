/*
 * Gathers shared constants with no behaviour: string keys, int result and flag codes, Long
 * device-group values, two table names and one SQL query. The class is final and has a private
 * constructor, so it is only read through static references. Any comparison sees a string
 * constant's text, not its Java name. Several pairs that look alike are therefore separate keys.
 * Editing a value changes what matches, while renaming a constant changes only the source
 * references to it.
 */
package com.calvodex.fap.common.server;

public final class FAPConstants {

    /**
     * Both table names are lowercase literals with no separators, and an exact string comparison
     * needs them spelled just this way.
     */
    public static final String AUDITTABLENAME = "auditdatatable";

    public static final String ALERTTABLENAME = "alertdatatable";

    /**
     * The result codes are ordered SUCCESS 1, WARNING 2, FAILURE 0, EXCEPTION -1 and
     * LICENSE_LIMIT_EXCEPTION -2. A test such as result > 0 accepts both SUCCESS and WARNING, and
     * result < 0 catches only the two exception codes.
     */
    public static final int SUCCESS = 1;

    public static final String USER = "user";

    public static final String GROUP = "group";

    public static final String OU = "ou";

    /**
     * FAILURE is 0, not a negative value, so it falls between WARNING and the exception codes
     * rather than with them.
     */
    public static final int FAILURE = 0;

    public static final int WARNING = 2;

    public static final String DESCRIPTION = "DESCRIPTION";

    public static final String STATUS = "status";

    public static final String REPORTPROFILE = "reportprofile";

    public static final int EXCEPTION = -1;

    public static final int LICENSE_LIMIT_EXCEPTION = -2;

    /**
     * TRUE and FALSE reuse 1 and 0, the same ints as SUCCESS and FAILURE, so a stored int alone
     * cannot tell a boolean flag from a status code.
     */
    public static final int TRUE = 1;

    public static final int FALSE = 0;

    public static final String CUSTOM = "custom";

    /**
     * These mixed-case values (object_ID, object_Name) differ from OBJECT_ID and OBJECT_NAME
     * below, so a case-sensitive lookup under one will not find an entry stored under the other.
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

    public static final String TIME = "TIME";

    /**
     * The value is TO_ADDRESS, not the constant's name, and only that text reaches whatever reads
     * the key.
     */
    public static final String TO_EMAIL = "TO_ADDRESS";

    public static final String HOURS = "HOURS";

    public static final String TABLE_CONFIG_LIST = "TABLE_CONFIG_LIST";

    /**
     * Three constants share one idea with different values: NavigationObject here,
     * navigationObject in NAVIGATIONOBJECT and NAVIGATION_OBJECT in NAVIGATION_OBJ. Because string
     * keys compare exactly, each names a separate entry.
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
     * TIME_PERIOD_ID and TIMEPERIOD_ID hold different strings, with and without the underscore, so
     * they are two distinct keys rather than aliases.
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

    public static final String GRAPH_OPT_ID = "GRAPH_OPT_ID";

    /**
     * These camel-case graph keys are separate from the uppercase forms further down. For example,
     * GRAPHTYPE is graphType while GRAPH_TYPE is GRAPH_TYPE, so one cannot replace the other.
     */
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
     * serverID differs from SERVER_ID only by case and the underscore, and that is enough to make
     * it a separate key.
     */
    public static final String SERVERID = "serverID";

    public static final String UPDATE = "UPDATE";

    public static final String SAVE = "SAVE";

    public static final String ACTIONS = "ACTIONS";

    public static final String AGENT_ID = "AGENT_ID";

    public static final String SEVERITY_CRITERIA = "severityCriteria";

    public static final String SHARE_ID = "SHARE_ID";

    public static final String SHARE_ARRAY = "SHARE_ARRAY";

    /**
     * Constant used to initialise the configuration type in DataObject.
     */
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

    public static final String LICENSE_EXCEEDED = "LICENSE_EXCEEDED";

    public static final String LICENSE_LIMIT = "LICENSE_LIMIT";

    public static final String REMOVED = "REMOVED";

    public static final String ADDED = "ADDED";

    public static final String MESSAGE = "MESSAGE";

    public static final String SELECTED_LIST = "SELECTED_LIST";

    public static final String TABS_LIST = "tabsList";

    public static final String LICENSE_EXPIRY_DAYS = "licenseExpiryDays";

    public static final String LICENSE_EXPIRY_MSG = "licenseExpiryMsg";

    /**
     * Name and value diverge here: the key text is licenseFreeEdition.
     */
    public static final String LICENSE_FREE_TYPE = "licenseFreeEdition";

    public static final String INITILIZE_ACTIONS = "INITILIZE_ACTIONS";

    public static final String OBJECT_ID = "OBJECT_ID";

    public static final String OBJECT_NAME = "OBJECT_NAME";

    public static final String IS_ENABLED = "IS_ENABLED";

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
     * LIMIT 0 makes the query return no rows, so only the column structure of FAPservers comes
     * back.
     */
    public static final String EXPORT_EMPTY_SQL_STRING = "SELECT * from FAPservers limit 0";

    public static final String COMPUTER_OBJECT = "COMPUTER_OBJECT";

    public static final String SELECTED_PROFILEID_STRING = "SELECTED_PROFILEID_STRING";

    public static final String IS_DOMAIN_SERVER = "isDomainServer";

    public static final String IS_AUTHENTICATION_REQUIRED = "IS_AUTHENTICATION_REQUIRED";

    public static final String USER_DISTINGUISHED_NAME = "USER_DISTINGUISHED_NAME";

    public static final String OBJECT_CLASS = "Object_Class";

    public static final String IS_DEFAULT = "IS_DEFAULT";

    public static final String DEFAULTSERVER = "defaultServer";

    public static final String DEFAULTFILEANALYSISSERVER = "defaultFileAnalysisServer";

    public static final String DEFAULTRISKANALYSISSERVER = "defaultRiskAnalysisServer";

    public static final String TABLE_DATA_LIST = "TABLE_DATA_LIST";

    /**
     * This value matches the Java name of NAVIGATION_OBJECT above, not its value, which is a
     * likely place to confuse the two.
     */
    public static final String NAVIGATION_OBJ = "NAVIGATION_OBJECT";

    public static final String IS_CLUSTER_PROFILE = "IS_CLUSTER_PROFILE";

    public static final String IS_RESET = "IS_RESET";

    /**
     * Declared as Object, so passing it where a String is required needs a cast. equals against a
     * String still compares the text EVENT_COLLECTION_STATUS.
     */
    public static final Object EVENT_COLLECTION_STATUS = "EVENT_COLLECTION_STATUS";

    public static final String DRIVE_LETTER_CRITERIA = "DRIVE_LETTER_CRITERIA";

    public static final String SECURITY_ID_CRITERIA = "SECURITY_ID_CRITERIA";

    public static final String INTERNET_ADDRESS = "InternetAddress";

    public static final String MODIFICATION_TIME = "MODIFICATION_TIME";

    /**
     * The value drops the underscore, so SHOWDELETED is the text that must match.
     */
    public static final String SHOW_DELETED = "SHOWDELETED";

    /**
     * The key text is BACKUP_AUTO_TIME, unrelated to the constant's name.
     */
    public static final String SYSTEM_PARAM_UNLOAD_TIME = "BACKUP_AUTO_TIME";

    public static final String SET_ID = "SET_ID";

    public static final String TIME_PERIOD = "TIME_PERIOD";

    public static final String ARCHIVE_INPUT_MAP = "ARCHIVE_INPUT_MAP";

    public static final String ARCHIVE_STATUS = "ARCHIVE_STATUS";

    public static final String FROM = "FROM";

    public static final String TO = "TO";

    public static final String IS_MANDATORY_REQUIREMENT = "is_mandatory_req";

    public static final String START_VALUE = "start_value";

    public static final String START_RANGE_VALUE = "start_range_value";

    public static final String RESTORE_ARCHIVE_COMP = "RESTORE_ARCHIVE_COMP";

    public static final String VIEW_ID = "VIEW_ID";

    public static final String WORKGROUP_WORKSTATION_ID = "WORKGROUP_WORKSTATION_ID";

    /**
     * Unlike the key constants, this value contains a space and mixed case.
     */
    public static final String WORKGROUP_WORKSTATION = "Workgroup Workstations";

    public static final String ASCII_WORKGROUP_WORKSTATION = "87718783";

    public static final String OS_TYPE = "OS_TYPE";

    public static final String EXAMPLE = "EXAMPLE";

    public static final String SHOW_LIMITATION_NOTE = "SHOW_LIMITATION_NOTE";

    public static final String TIMEZONE_ID = "TIMEZONE_ID";

    public static final String TIMEZONEARRAY = "timeZoneArray";

    public static final String TIMEZONEID = "timeZoneId";

    public static final String IS_AD_OBJECT_POPUP = "isAdObjectPopup";

    /**
     * The four group values are 0, -1, -2 and -3. Each is built with new Long, so each is its own
     * instance and not the cached object that autoboxing or Long.valueOf would give. Compare them
     * with equals or longValue, because == against another Long holding 0 is false.
     */
    public static final Long WORKGROUP_SERVERS = new Long(0);

    public static final Long WORKGROUP_WORKSTATIONS = new Long(-1);

    public static final Long WORKGROUP_DEVICES = new Long(-2);

    public static final Long ALL_DEVICES = new Long(-3);

    /**
     * The stored text is SCHEDULE_VISIBILITY_ALLADMINS, not the constant's name.
     */
    public static final String SYSTEM_PARAM_SCHEDULE_VISIBILITY = "SCHEDULE_VISIBILITY_ALLADMINS";

    public static final String ERROR = "ERROR";

    public static final int HOSTNAME_MAX_ALLOWED_LENGTH = 99;


    /**
     * EQUALITY_FILTER_DATA and NULL_FILTER are keys separate from FILTER_DATA, so a lookup under
     * FILTER_DATA returns neither of their entries.
     */
    public static final String EQUALITY_FILTER_DATA = "EQUALITY_FILTER_DATA";

    public static final String NULL_FILTER = "NULL_FILTER";


    /**
     * Prevent from constructing object.
     */
    private FAPConstants() {

    }

}
