/*
 * Holds string keys and values as public static final constants, plus one Long module id; no code
 * runs here. Many keys differ only by case, underscores or spacing, and String equality and map
 * lookups are case-sensitive, so each constant must be used exactly where its spelling is
 * expected. Every String constant is a compile-time constant and is inlined into the classes that
 * read it, so a changed value takes effect there only after those classes are recompiled;
 * MODULE_ID, being a Long, is read at run time instead.
 */
package com.calvodex.dsp.framework.constants;

public class IncidentConstants
{
	public static final String MAP = "map";

	/**
	 * TRUE and FALSE are String values, not Boolean objects; equals against a Boolean returns
	 * false, so compare them with strings such as the result of String.valueOf.
	 */
	public static final String TRUE = "true";

	public static final String DEFAULT = "default";

	public static final String SELECTION_LIST = "selectionList";
	
	public static final String OPERATION = "operation";
	
	public static final String ENABLE = "enable";
	
	public static final String DISABLE = "disable";

	public static final String DELETE = "delete";
	
	/**
	 * Lower-case like TRUE, and equals is case-sensitive, so "False" or "FALSE" does not match
	 * this value.
	 */
	public static final String FALSE = "false";

	public static final String INCIDENT_PROFILES = "incidentProfiles";

	public static final String NO_OF_EVENTS = "noOfEvents";

	public static final String MINUTES = "minutes";

	public static final String SOURCE = "source";

	/**
	 * Upper-case snake form; INCLUDERULESETID holds "IncludeRuleSetId" and INCLUDE_RULE_SET holds
	 * "includeRuleSet", so these are three different strings for similar names.
	 */
	public static final String INCLUDE_RULE_SET_ID = "INCLUDE_RULE_SET_ID";

	public static final String EXCLUDE_RULE_SET_ID = "EXCLUDE_RULE_SET_ID";

	public static final String SEVERITY_LIST = "severityList";

	public static final String SOURCE_LIST = "sourceList";

	public static final String TIMEFORMAT_LIST = "timeFormatList";

	public static final String LIST = "list";

	public static final String REPORTPROFILE_ID = "REPORTPROFILE_ID";

	public static final String REPORTPROFILE_NAME = "REPORTPROFILE_NAME";

	/**
	 * C_PROFILE_TYPE_ID holds the upper-case snake value "PROFILE_TYPE_ID", while PROFILE_TYPE_ID
	 * holds "ProfileTypeId"; swapping the two constants changes the key used.
	 */
	public static final String C_PROFILE_TYPE_ID = "PROFILE_TYPE_ID";

	public static final String C_PROFILE_TYPE_NAME = "PROFILE_TYPE_NAME";

	/**
	 * INCIDENT_ID, C_INCIDENT_ID ("IncidentId") and S_INCIDENT_ID ("incident_Id") are three
	 * distinct strings, so a value stored under one is not found under another.
	 */
	public static final String INCIDENT_ID = "incidentId";
	
	public static final String INCIDENT_NAME = "incidentName";

	public static final String IS_ENABLED = "IS_ENABLED";

	public static final String INCIDENT_DESCRIPTION = "incidentDescription";

	public static final String SEVERITY = "severity";

	public static final String HAS_THRESHOLD = "hasThreshold";

	public static final String TO = "to";
	
	public static final String THRESHOLD = "threshold";

	public static final String SUBJECT = "subject";

	public static final String MESSAGE = "message";

	public static final String SCRIPT_PATH = "scriptPath";

	public static final String ARGUMENT_LIST = "argumentList";

	public static final String RESPONSE_ID = "responseId";

	public static final String MOVE_OR_DELETE = "moveOrDelete";

	public static final String PRIORITY = "priority";

	public static final String NO_OF_MAILS = "noOfMails";

	public static final String TIME = "time";

	public static final String TIME_FORMAT = "timeFormat";

	public static final String DESTINATION_PATH = "destinationPath";

	public static final String NEEDS_IMPERSONATION = "needsImpersonation";

	public static final String C_SOURCE = "SOURCE";

	public static final String PROF_TYPE_MAP = "PROF_TYPE_MAP";

	public static final String PROF_TYPE_LIST = "PROF_TYPE_LIST";

	/**
	 * S_INCLUDE_RULE_LIST and S_EXCLUDE_RULE_LIST start with a lower-case letter, while
	 * INCLUDE_RULE_LIST and EXCLUDE_RULE_LIST start with an upper-case one, so the pairs are
	 * separate keys.
	 */
	public static final String S_INCLUDE_RULE_LIST = "includeRuleList";

	public static final String S_EXCLUDE_RULE_LIST = "excludeRuleList";

	public static final String INCLUDE_RULE_VARIABLES = "includeRuleVariables";

	public static final String EXCLUDE_RULE_VARIABLES = "excludeRuleVariables";

	/**
	 * A boxed Long rather than a primitive, so it is not a compile-time constant and is not
	 * inlined; compare it with equals or longValue, since == between Long objects tests identity.
	 * It is unrelated to S_MODULE_ID, which is the key string "moduleId".
	 */
	public static final Long MODULE_ID = 4L;

	public static final String ENDPOINT = "endpoint";

	public static final String POLICY = "policy";

	public static final String INCIDENT = "incident";

	public static final String AUDIT = "audit";

	/**
	 * SORT_COLUMN_VALUE, SORT_COLUMN and SORT_ORDER use snake case while IS_ASC_SORTED uses camel
	 * case, so each must be spelled as written.
	 */
	public static final String SORT_COLUMN_VALUE = "column_value";

	public static final String IS_ASC_SORTED = "isAscSorted";
	

	public static final String PROFILE_TYPE = "PROFILE_TYPE";

	public static final String PROFILE_LIST = "profileList";
	
	public static final String PROFILE_LIST_SIZE = "profileListSize";

	public static final String PROFILE_TYPE_LIST = "profileTypeList";

	public static final String PROFILE_ID = "profileId";

	/**
	 * PROFILE_NAME holds "ProfileName" and S_PROFILE_NAME holds "profileName"; they differ only in
	 * the first letter, so they are separate keys.
	 */
	public static final String PROFILE_NAME = "ProfileName";
	
	public static final String S_PROFILE_NAME = "profileName";

	public static final String PROFILE_DESCRIPTION = "ProfileDescription";

	public static final String PROFILE_TYPE_ID = "ProfileTypeId";

	public static final String PROFILE_TYPE_NAME = "ProfileTypeName";

	public static final String INCLUDE_RULE_LIST = "IncludeRuleList";

	public static final String EXCLUDE_RULE_LIST = "ExcludeRuleList";

	public static final String INCLUDERULESETID = "IncludeRuleSetId";

	public static final String EXCLUDERULESETID = "ExcludeRuleSetId";

	public static final String ENDPOINT_ID = "ENDPOINT_ID";

	public static final String ENDPOINT_NAME = "ENDPOINT_NAME";

	public static final String OBJECT_ID = "OBJECT_ID";

	public static final String OBJECT_NAME = "OBJECT_NAME";

	public static final String RULE_VARIABLE_SET_ID = "RULE_VARIABLE_SET_ID";

	public static final String CHECKBOX_VALUE = "CHECKBOX_VALUE";

	public static final String PROFILE_INFO = "PROFILE_INFO";

	public static final String ERROR_MESSAGE = "ERROR_MESSAGE";

	public static final String SHARE_LIST = "shareList";
	
	public static final String FROM = "from";
	
	public static final String ENDPOINTS_LIST = "endpointsList";
	
	public static final String ENDPOINT_MAP = "endpointMap";
	
	public static final String POLICIES_APPLIED = "POLICIES_APPLIED";
	
	public static final String COUNT = "count";
	
	public static final String IS_NEW = "isNew";
	
	public static final String DOMAIN_ID = "domainId";
	
	public static final String DOMAIN_NAME = "domainName";
	
	public static final String SELECTED_WORKSTATIONS = "selectedWorkstations";
	
	public static final String IS_ALL_WORKSTATIONS = "isAllWorkstations";

	/**
	 * SUCCESS is upper-case and S_SUCCESS holds "Success", so the two never compare equal with
	 * equals.
	 */
	public static final String SUCCESS = "SUCCESS";
	
	public static final String IS_CONFIGURED = "isConfigured";

	public static final String POLICY_ID = "policyId";

	public static final String POLICY_NAME = "policyName";

	public static final String POLICY_DESCRIPTION = "policyDescription";

	public static final String FROM_POLICY = "fromPolicy";

	public static final String POLICIES = "policies";
	
	public static final String IS_CHECKED ="isChecked";
	
	public static final String ENDPOINTID = "endpointId";
	
	public static final String SUCCESS_COUNT ="SuccessCount";
	
	public static final String FAIL_COUNT ="FailCount";
	
	/**
	 * ENDPOINT_LIST holds "ENDPOINT_LIST", distinct from ENDPOINTS_LIST ("endpointsList").
	 */
	public static final String ENDPOINT_LIST = "ENDPOINT_LIST";
	
	public static final String CONFIGURED_DEVICES = "CONFIGURED_DEVICES";
	
	public static final String ENDPOINTS_LIST_SIZE = "endpointsListSize";
	
	public static final String IS_DEFAULT = "isDefault";
	
	public static final String PROFILE_LIST_MAP = "profileListMap";
	
	public static final String S_PROFILE_TYPE_NAME = "profileTypeName";
	
	public static final String C_INCIDENT_ID = "IncidentId";
	
	public static final String INCIDENT_LIST = "incidentList";
	
	public static final String INCIDENT_LIST_MAP = "incidentListMap";
	
	public static final String INCIDENT_TYPE_LIST = "incidentTypeList";
	
	public static final String REPORT_TABLE = "REPORT_TABLE";
	
	public static final String SERVER_ID = "SERVER_ID";
	 
	public static final String PROFILE_EVENT = "ProfileEvent";
	
	public static final String INCIDENT_EVENT = "IncidentEvent";
	
	public static final String PROFILETYPE = "ProfileType";
	
	public static final String PRINTER = "Printer";
	
	public static final String CLASSIFICATION = "Classification";
	
	public static final String FILE_AUDIT = "FileAudit";
	
	public static final String WEB = "Web";
	
	public static final String MAIL_UNIQUE_ID = "MailUniqueId";
	
	public static final String IS_INCIDENT = "IsIncident";
	
	public static final String ATTACHMENTS = "Attachments";
	
	/**
	 * The value spells "ID" in upper case, unlike ENDPOINTID ("endpointId") and ENDPOINT_ID
	 * ("ENDPOINT_ID").
	 */
	public static final String ENDPOINT_ID_LIST = "endpointIDList"; 
	
	public static final String PROFILE_CRITERIA = "PROFILE_CRITERIA";
	
	public static final String DATA_OBJECT = "DATA_OBJECT";
	
	/**
	 * START_RANGE_VALUE and START_VALUE use snake case, while RANGE_VALUE and STARTVALUE hold the
	 * camel-case forms "rangeValue" and "startValue".
	 */
	public static final String START_RANGE_VALUE ="start_range_value";
	
	public static final String START_VALUE ="start_value";
	
	public static final String RANGE_VALUE ="rangeValue";
	
	public static final String STARTVALUE ="startValue";

	public static final String SORT_COLUMN ="sort_column";
	
	public static final String SORT_ORDER ="sort_order";
	
	public static final String CONFIGURED_PROFILES ="ConfiguredProfiles";
	
	public static final String TABLE_NAME ="TABLE_NAME";
	
	public static final String CONFIGURED_ENDPOINTS_LIST="CONFIGURED_ENDPOINTS_LIST";
	
	public static final String NAVIGATION_OBJECT="NavigationObject";
	
	public static final String NAME_MAP = "NameMap";
	
	/**
	 * ASC and DESC are upper-case strings; equals will not match "asc" or "desc", though
	 * equalsIgnoreCase would.
	 */
	public static final String ASC ="ASC";
	
	public static final String DESC ="DESC";
	
	public static final String CONFIGURED_PROFILE_LIST ="CONFIGURED_PROFILE_LIST";
	
	/**
	 * STATUS holds "STATUS" and S_STATUS holds "status", two keys that differ only in case.
	 */
	public static final String STATUS = "STATUS";
	
	/**
	 * PROFILEID holds the upper-case snake form "PROFILE_ID", while PROFILE_ID holds "profileId"
	 * and S_PROFILE_ID holds "profile_Id".
	 */
	public static final String PROFILEID = "PROFILE_ID";
	
	public static final String CONFIGURED_POLICY_LIST = "CONFIGURED_POLICY_LIST";
	
	public static final String POLICY_LIST = "PolicyList";
	
	public static final String S_STATUS = "status";
	
	public static final String IS_LIST = "isList";
	
	public static final String S_SUCCESS = "Success";
	
	public static final String S_PROFILE_ID = "profile_Id";
	
	public static final String S_MODULE_ID = "moduleId";
	
	public static final String S_INCIDENT_ID = "incident_Id";
	
	public static final String TABLE_UVH = "tableUVH";
	
	public static final String SOURCE_ID = "SOURCE_ID";
	
	public static final String POPUP = "popUp";
	
	public static final String S_NAVIGATION_OBJECT = "navigationObject";
	
	public static final String REFRESH_NATIVE = "refreshNative";
	
	public static final String COMPUTERS = "Computers";
	
	public static final String REFRESH_STATUS = "REFRESH_STATUS";
	
	public static final String TYPE = "type";
	
	public static final String CONFIGURED = "Configured";
	
	public static final String ALL = "all";
	
	public static final String COMPUTER = "computer";
	
	public static final String SERVERS = "SERVERS";
	
	public static final String TABLE_CONFIG_LIST = "TABLE_CONFIG_LIST";
	
	public static final String NAVIGATION_ACTION_LIST = "NAVIGATION_ACTION_LIST";

	public static final String INCLUDE_RULE_SET = "includeRuleSet";

	public static final String EXCLUDE_RULE_SET = "excludeRuleSet";

	public static final String OPTIONS = "options";

	public static final String THRESHOLD_RULESET = "thresholdRuleSet";
	
	public static final String RESPONSE = "response";
	
	public static final String ID = "id";
	
	public static final String NAME = "name";
	
	public static final String PROFILE_TYPE_MAP = "profileTypeMap";

	public static final String INCIDENT_TYPE_MAP = "incidentTypeMap";
	
	public static final String PROFILES = "profiles";
	
	public static final String INCIDENTS = "incidents";
	
	/**
	 * SHARES_LIST holds "sharesList" and SHARE_LIST holds "shareList", which are distinct keys.
	 */
	public static final String SHARES_LIST = "sharesList";
	
	public static final String DATA_CLASSIFICATION = "dataClassification";
	
	public static final String IS_ENDPOINT_ENABLED = "IsEndpointEnabled";
	
	public static final String VALUE = "value";
	
	public static final String INDEX = "index";
	
	public static final String ACTION = "action";

	public static final String IS_EDITABLE = "isEditable";
	
	public static final String CONFIGURED_INCIDENT_LIST = "CONFIGURED_INCIDENT_LIST";

	public static final String SEVERITY_ID = "SeverityId";
	
	public static final String S_SOURCE_ID = "sourceId";
	
	/**
	 * EMAIL and C_EMAIL differ only in the case of the first letter, as do SCRIPT and C_SCRIPT.
	 */
	public static final String EMAIL = "email";
	
	public static final String C_EMAIL = "Email";
	
	public static final String HAS_RESPONSE = "hasResponse";
	
	public static final String PRIORITY_ID = "priorityId";
	
	public static final String TIME_FORMAT_ID = "timeFormatId";
	
	public static final String C_RESPONSE_ID = "RESPONSE_ID";
	
	public static final String SCRIPT = "script";
	
	public static final String C_SCRIPT = "Script";
	
	public static final String USB = "usb";

	/**
	 * BLOCK_USB, C_NOTIFY_USER and C_MOVE_OR_DELETE contain spaces, so they can never equal the
	 * camel-case values of USB, NOTIFY_USER or MOVE_DELETE.
	 */
	public static final String BLOCK_USB = "Block USB";
	
	public static final String NOTIFY_USER = "notifyUser";
	
	public static final String C_NOTIFY_USER = "Notify User";
	
	public static final String NOTIFY_ID = "NOTIFY_ID";
	
	/**
	 * MOVE_DELETE holds "moveDelete" while MOVE_OR_DELETE holds "moveOrDelete", so they are
	 * different keys.
	 */
	public static final String MOVE_DELETE = "moveDelete";
	
	public static final String C_MOVE_OR_DELETE = "Move or Delete";
	
	public static final String RESPONSE_LIST = "responseList";
	
	public static final String RULE_INFO = "ruleInfo";
	
	public static final String REPORT_ID = "REPORT_ID";
	
	public static final String RULE_VARIABLE_LIST = "ruleVariableList";
	
	public static final String NEW = "new";

	public static final String ORIGINATING_TIME = "OriginatingTime";
	
	public static final String AGENT_UID ="AGENT_UID";
	
	public static final String CLASS = "Class";
	
	public static final String TAB_CLASS = "TabClass";
	
	public static final String INCIDENT_LIST_SIZE = "IncidentListSize";
	
	public static final String IS_LIMIT_ENABLED = "isLimitEnabled";
	
	public static final String ENDPOINT_OBJECT = "ENDPOINT_OBJECT";

	public static final String WORKSTATIONS_LIST = "workstationsList";
	
	public static final String USER_ID="USER_ID";

	public static final String AGENT_ID_LIST = "AGENT_ID_LIST";

	public static final String ARGUMENT = "argument";
	
	public static final String ARGUMENT_PARAMS = "argumentParams";
	
	public static final String IS_USB_ENABLED = "isUsbEnabled";
	
	/**
	 * The constant name is singular but the value is "usbEnabledIncidentIds", and code reading it
	 * must use this exact plural spelling.
	 */
	public static final String USB_ENABLED_INCIDENT_ID = "usbEnabledIncidentIds";
	public static final String IS_BLOCK_RESTRICT_ALL = "isBlockRestrictAll";
	public static final String IS_BLOCK_RESTRICT_CONNECTED = "isBlockRestrictConnected";
	/**
	 * The value writes "or" in lower case inside the camel-case string
	 * "blockRestrictAllorConnected", so a lookup must match that exact spelling.
	 */
	public static final String BLOCK_RESTRICT_ALL_OR_CONNECTED = "blockRestrictAllorConnected";
	/**
	 * INC_CONDITION_TYPE_ID and EXC_CONDITION_TYPE_ID hold their own names as values, in
	 * upper-case snake form.
	 */
	public static final String INC_CONDITION_TYPE_ID = "INC_CONDITION_TYPE_ID";
	public static final String EXC_CONDITION_TYPE_ID = "EXC_CONDITION_TYPE_ID";
}
