/*
 * Gathers constants shared across the product: integer result codes, string keys for maps and
 * request parameters, table names, a small SQL string and numeric status ids. Many keys differ
 * only in letter case or underscores, and Java string and map comparisons are case-sensitive. A
 * caller must therefore use the exact constant rather than retyping its text. Where a field name
 * and its string disagree, as with TO_EMAIL holding TO_ADDRESS, the string is what is stored or
 * matched.
 */
package com.calvodex.dsp.framework.constants;

public class DSPConstants {

	/**
	 * Names of the audit and alert data tables, kept lower-case.
	 */
	public static final String AUDITTABLENAME = "auditdatatable";
	public static final String ALERTTABLENAME = "alertdatatable";
	/**
	 * Result codes share one int space: SUCCESS 1, WARNING 2, FAILURE 0, EXCEPTION -1 and
	 * LICENSE_LIMIT_EXCEPTION -2 are all distinct, so a single switch can tell them apart.
	 */
	public static final int SUCCESS = 1;
	/**
	 * USER, GROUP and OU are lower-case type words, distinct from the USER_NAME and GROUP_NAME
	 * keys further down.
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
	/**
	 * TRUE and FALSE reuse 1 and 0, the same ints as SUCCESS and FAILURE, so an int alone cannot
	 * tell a flag from a result code.
	 */
	public static final int TRUE = 1;
	public static final int FALSE = 0;
	public static final String CUSTOM = "custom";
	/**
	 * The *_STRING keys are mixed-case, such as object_ID, and differ from the upper-case
	 * OBJECT_ID and OBJECT_NAME keys defined later.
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
	public static final String TO_EMAIL = "TO_ADDRESS";
	public static final String HOURS = "HOURS";
	public static final String TABLE_CONFIG_LIST = "TABLE_CONFIG_LIST";
	/**
	 * Holds NavigationObject. NAVIGATIONOBJECT below holds navigationObject and NAVIGATION_OBJ
	 * holds NAVIGATION_OBJECT, so these are three different keys.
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
	/**
	 * Holds lower-case error_msg, unlike MESSAGE and EXTRA_MESSAGE (extraMessage), which are used
	 * for other text.
	 */
	public static final String ERROR_MSG = "error_msg";
	/**
	 * SERVER_ID (SERVER_ID) and SERVERID (serverID) are different keys, as are TIME_PERIOD_ID and
	 * TIMEPERIOD_ID.
	 */
	public static final String SERVER_ID = "SERVER_ID";
	public static final String PROFILE_ID = "PROFILE_ID";
	public static final String TIME_PERIOD_ID = "TIME_PERIOD_ID";
	public static final String NAVIGATIONOBJECT = "navigationObject";
	public static final String DOMAIN_ID = "DOMAIN_ID";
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
	 * graphData, graphType and the other camelCase keys here are separate from the upper-case
	 * GRAPH_DATA and GRAPH_TYPE keys.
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
	/**
	 * Only the key text under which a password value is put in a map.
	 */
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
	/**
	 * Holds SEARCH_CRITERIA, while CustomQueryConstants.SEARCH_CRITERIA holds ${searchCriteria}.
	 * With both classes in use, the field name must be qualified.
	 */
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
	public static final String LICENSE_FREE_TYPE = "licenseFreeEdition";
	public static final String INITILIZE_ACTIONS = "INITILIZE_ACTIONS";
	public static final String OBJECT_ID = "OBJECT_ID";
	public static final String OBJECT_NAME = "OBJECT_NAME";
	public static final String IS_ENABLED = "IS_ENABLED";
	public static final String NAME = "NAME";
	public static final String TOTAL_COUNT = "TOTAL_COUNT";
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
	 * LIMIT 0 makes the query return no rows while still describing the FAPservers columns, which
	 * gives an empty but well-formed result.
	 */
	public static final String EXPORT_EMPTY_SQL_STRING = "SELECT * from FAPservers limit 0";
	public static final String COMPUTER_OBJECT = "COMPUTER_OBJECT";
	public static final String SELECTED_PROFILEID_STRING = "SELECTED_PROFILEID_STRING";
	/**
	 * Holds camelCase isDomainServer, unlike upper-case flags such as IS_DEFAULT below.
	 */
	public static final String IS_DOMAIN_SERVER = "isDomainServer";
	public static final String IS_AUTHENTICATION_REQUIRED = "IS_AUTHENTICATION_REQUIRED";
	public static final String USER_DISTINGUISHED_NAME = "USER_DISTINGUISHED_NAME";
	public static final String OBJECT_CLASS = "Object_Class";
	public static final String IS_DEFAULT = "IS_DEFAULT";
	public static final String DEFAULTSERVER = "defaultServer";
	/**
	 * A separate key from DATA_LIST and TABLE_CONFIG_LIST.
	 */
	public static final String TABLE_DATA_LIST = "TABLE_DATA_LIST";
	public static final String NAVIGATION_OBJ = "NAVIGATION_OBJECT";
	public static final String IS_CLUSTER_PROFILE = "IS_CLUSTER_PROFILE";
	public static final String IS_RESET = "IS_RESET";
	public static final String DOMAIN = "Domain";
	public static final String DOMAIN_DETAILS = "domainDetails";
	public static final String FILE_SERVER = "FileServer";
	/**
	 * Domain, FileServer, Endpoint and Workgroup are type labels, each paired with a NumberOf...
	 * key.
	 */
	public static final String NO_OF_FILE_SERVERS = "NumberOfFileServers";
	public static final String END_POINT = "Endpoint";
	public static final String NO_OF_END_POINTS = "NumberOfEndpoints";
	public static final String WORKGROUP = "Workgroup";
	public static final String DELETED = "DELETED";
	public static final String SERVICE_NAME = "SERVICE_NAME";
	public static final String LOGIN_NAME = "LOGIN_NAME";
	public static final String OLD_PASSWORD = "OLD_PASSWORD";
	public static final String NEW_PASSWORD = "NEW_PASSWORD";
	public static final String FILE_PATH = "FILE_PATH";
	public static final String FILE_NAME = "FILE_NAME";
	public static final String TYPE = "TYPE";
	public static final String ALERTSCRIPTS = "alertScripts";
	public static final String REFRESHDATA = "refreshData";
	public static final String DATASECURITY_PLUS = "DATASECURITY PLUS";
	public static final String RETAIN_LOGS_FOR_LAST_N_MONTHS = "RETAIN_LOGS_FOR_LAST_N_MONTHS";
	public static final String TIME_OF_YEAR = "TIME_OF_YEAR";
	public static final String STATUS_ID = "STATUS_ID";
	/**
	 * Status ids start at 100, above every result code, so the two sets do not overlap.
	 * REG_EDIT_NOT_SYNC continues the same run at 102.
	 */
	public static final int ALL_AGENT_STATUS_ID = 100;
	public static final int HTTP_WARN_AGENT_STATUS_ID = 101;
	public static final int REG_EDIT_NOT_SYNC = 102;
	public static final String TAG_FILTER_DATA = "TAG_FILTER_DATA";
	public static final String JSON_DATA = "jsonData";
	/**
	 * String forms of the outcomes, separate from the int SUCCESS and FAILURE codes above.
	 */
	public static final String SUCCESS_STRING = "SUCCESS";
	public static final String FAILURE_STRING = "FAILURE";
	public static final String EXTRA_MESSAGE = "extraMessage";
	public static final String CONFIGURED_POLICIES_COUNT = "CONFIGURED_POLICIES_COUNT";
	public static final String CONFIGURED_PROFILES_COUNT = "CONFIGURED_PROFILES_COUNT";
	/**
	 * machineType and domainOrWorkgroupId are camelCase keys, unlike the upper-case DOMAIN_ID.
	 */
	public static final String MACHINE_TYPE = "machineType";
	public static final String DOMAIN_OR_WORKGROUP_ID = "domainOrWorkgroupId";
	public static final String AGENT_INFO = "AGENT_INFO";
	public static final String ALL_MATCHED = "ALL_MATCHED";
	/**
	 * link_text, link_type and isLoadingNeeded are the same literals that
	 * AgentStatusTableAction.setValuesInMap writes, so these keys read its entries back.
	 */
	public static final String LINK_TEXT = "link_text";
	public static final String LINK_TYPE = "link_type";
	public static final String EXTRA_DETAILS = "extra_details";
	public static final String SEVERITY = "SEVERITY";
	public static final String IS_LOADING_NEEDED = "isLoadingNeeded";
	public static final String GROUP_NAME = "GroupName";
	public static final String OBJECTS = "OBJECTS";
	public static final String LINK = "link";
	public static final String REPORT_VIEW_ID = "REPORT_VIEW_ID";
	/**
	 * Holds Yesterday with a capital Y, so a comparison must use the same case.
	 */
	public static final String YESTERDAY = "Yesterday";
}
