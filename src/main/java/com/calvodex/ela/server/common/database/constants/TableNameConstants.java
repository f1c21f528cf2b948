/*
 * Maps Java names to database table names and, in the nested holder classes, to column names and
 * two int codes, so that other code can name a table or column without repeating a string literal.
 * Nothing here runs: every field is static final and set once. The flat String fields are grouped
 * by comments into feature areas. Four nested holders set their TABLE from a flat field, so
 * changing that flat field also changes the holder. Many strings are held under more than one Java
 * name, so renaming a table means updating every field that carries the old string.
 */
package com.calvodex.ela.server.common.database.constants;

/**
 * Each field below with a literal or constant-expression initializer is a compile-time constant.
 * Java copies that value into every class that reads it, so an edited value takes effect only in
 * classes recompiled against the new one.
 */
public final class TableNameConstants {

	
	public static final String AWS_CREDENTIAL="ELAAWSCredentials";

	/**
	 * The archived-tables strings differ per area: this one, CORRELATION_ARCHIVED_TABLESINFO,
	 * ALERT_ARCHIVED_TABLESINFO and ACTIVITY_ARCHIVED_TABLE_INFO each hold a different table name.
	 * Pick the one for the area being changed rather than reusing this one.
	 */
	public static final String COMMON_ARCHIVED_TABLESINFO = "ArchiveTableDetails";

	public static final String COMMON_NODE_INFO_TABLE="ELANetworkNodeInfo";
	/**
	 * The node IP pair here and the DEVICE_IP_CONFIGURATION and DEVICE_IP_HISTORY pair further
	 * down hold four different strings, so node and device IP data sit in separate tables.
	 */
	public static final String NODE_IP_CONFIGURATION="ELANodeIPConfigurations";
	public static final String NODE_IP_HISTORY = "ELANodeIPHistory";
	public static final String ADS_AGENT_CONFIGURATION = "ADSAgentConfiguration";

	public static final String COLLECTOR_TYPE_TABLE = "ELALogCollectorType";
	/**
	 * The string differs from COLLECTORS ("Collectors") further down, so the two Java names do not
	 * reach the same table despite the similar wording.
	 */
	public static final String COLLECTOR_DETAILS_TABLE = "ELALogCollectors";
	public static final String COLLECTOR_EXTND_DETAILS = "ELALogCollectorExtndInfo";

	public static final String AUDIT_POLICY_RBBS_TO_CATEGORY = "AuditPolicyRBBsToCategory";

	/**
	 * Holds the same string as AUDIT_POLICY_GROUPS_TO_RRB in the compliance group. Code using
	 * either name reaches one table, and a rename has to change both literals.
	 */
	public static final String AUDIT_POLICY_GROUPS_TO_RBB = "AuditPolicyGroupsToRBB";

	public static final String COLLECTOR_ROLE_DETAILS_TABLE = "ELALogCollectorRole";

	/*following constants only refers to logformat tables except for source's and category tables*/
	public static final String LOG_FORMAT_CATEGORY_TABLE = "ELALogFormatCategory";
	/**
	 * The same literal appears again as ELA_LOG_FORMAT_DETAILS.TABLE, and
	 * LOG_FORMAT_CATEGORY_TABLE above matches ELA_LOG_FORMAT_CATEGORY.TABLE. Those holders repeat
	 * the literal instead of referring to these fields, so each copy must be edited by hand.
	 */
	public static final String LOG_FORMAT_DETAILS_TABLE = "ELALogFormatDetails";
	public static final String LOG_FORMAT_JDK_API = "ELACommonJDKAPIInstanceInfo";
	/**
	 * Same string as LOGCOLLECTOR_CONFIGURATIONS in the compliance group, so both Java names reach
	 * one table.
	 */
	public static final String LOG_COLLECTOR_CONFIGURATION = "LogCollectorConfiguration";

	/**
	 * CONFIGURED_LOG_COLLECTION.TABLE is set from this field. Editing this value also moves that
	 * holder to the new table name, while its column names stay as they are.
	 */
	public static final String COMMON_LOGSTORE_TABLE = "ELAConfiguredLogCollection";

	/*following constants only refers to ITSFLOGSTORE tables except for source's and category tables*/
	public static final String EVT_LOGSTORE_TABLE ="ELAEventLogStoreConfig";
	public static final String EVT_EXTENDEDFORMAT_CONFIG_TABLE ="ELAEvtStoreExtendedFormats";
	public static final String EVT_SOURCEFILE_CONFIG_TABLE="ELAEVTSourceFileConfig";
	public static final String EVT_LOGPROVIDER_CONFIG_TABLE="ELAEVTLogProviderConfig";
	public static final String EVT_LOGEVENTID_CONFIG_TABLE="ELAEVTLogEventIDConfig";
	public static final String AGENT_EXTENDED_APPLICATIONS="AgentExtendedApplication";
	public static final String APPLICATION_SOURCE_FILE_MAPPING="ApplicationToSourceFileMapping";
	public static final String SOURCE_FILE_PROVIDER_MAPPING="SourceFileToProviderMapping";
	public static final String SOURCE_FILE_EVENT_ID_MAPPING="SourceFileToEventIdMapping";

	/*following constants only refers to SYSLOGSTORE tables except for source's and category tables*/
	public static final String SYSLOG_LOGSTORE_TABLE ="ELASysLogStoreConfig";
	/*following constants only refers to JDKAPILOGSTORE tables except for source's and category tables*/
	public static final String COMMON_JDK_API_LOGSTORE_TABLE ="ELACommonJDKAPIstoreConfig";
	/*following constants only refers to custom LOGSTORE tables except for source's and category tables*/
	public static final String CUSTOM_LOGSTORE_TABLE ="ELACustomLogStoreConfig";
	/**
	 * The Java name says device but the string says host, and the same holds for DEVICEDETAILS,
	 * DEVICEGROUP_MAPPING and DEVICE_GROUP. HOSTS.TABLE is set from this field, so it always
	 * matches this string.
	 */
	public static final String DEVICE ="Hosts" ;

	/*
	 * CONFIGURED_FORMATS TABLE  CONSTANTS STARTS HERE
	 */
	public static final String CONFIGURED_FORMATS_TABLE = "ELAConfiguredLogFormats";
	public static final String DEVICEDETAILS = "HostDetails";
	public static final String CONFIG_DEVICE_IBM = "IBMDeviceConfigurations";
	public static final String DEVICEGROUP_MAPPING = "HostGroupMapping";
	/**
	 * Distinct from the NODE_IP_* strings above, so device IP data and node IP data never share a
	 * table through these names.
	 */
	public static final String DEVICE_IP_CONFIGURATION="ELADeviceIPConfigurations";
	public static final String DEVICE_IP_HISTORY="ELADeviceIPHistory";
	public static final String ELA_TRANSFORM_CONFIGURATIONS="ElaTransformConfigurations";
	/**
	 * SCHEDULE, SCHEDULE_CRITERIA, the SCH_* fields and the export-schedule fields all hold
	 * different strings. The shared word in their names does not mean a shared table.
	 */
	public static final String SCHEDULE="Schedule";
	public static final String ELA_EMBER_TABLE_DETAILS="ElaEmberTableDetails";
	public static final String ELA_EMBER_COLUMN_CONFIGURATIONS="ElaEmberColumnConfigurations";
	public static final String LOG_COLLECTION_ALERT="LogCollectionAlert";
	public static final String DEVICE_GROUP = "HostGroup";
	/**
	 * Holds the same string as REPORT_CONFIG_TO_HOSTS in the reports group, so both names reach
	 * one table.
	 */
	public static final String DEVICE_REPORT_CONFIG = "Hosts2ReportConfig";
	/**
	 * Holds the same string as REPORT_CONFIG_TO_HOST_GROUPS in the reports group. As with the line
	 * above, a rename has to update both literals.
	 */
	public static final String DEVICE_GROUP_TO_REPORT_CONFIG = "HostGroups2ReportConfig";

	/**
	 * APP_RESOURCES.TABLE refers to this field rather than repeating the literal, so the holder
	 * follows any change made here.
	 */
	public static final String APPRESOURCES = "AppResources";
	/**
	 * Unlike its neighbours, this string is upper case with underscores. Copy its exact spelling
	 * when writing it elsewhere.
	 */
	public static final String SYSLOG_DEVICE = "ZA_SYSLOG_DEVICES";
	public static final String SYSLOGLISTENERPORTSCOLLECTORMAPPING = "SysLogListenerPortsCollectorMapping";


	public static final String SDPCONFIGURATION = "ELA_SDPConfiguration";
	public static final String LAALERTAUDIT = "LAAlertAudit";
	public static final String ALERTASSIGNEDMAPPING = "ELA_AlertAssignMapping";
	public static final String ALERTCOMMENTS = "ELA_AlertComments";
	public static final String AAALOGIN = "AaaLogin";
	public static final String AAAACCOUNT = "AaaAccount";
	public static final String AAAAUTHORIZEDROLE = "AaaAuthorizedRole";
	public static final String AAAROLE = "AaaRole";
	public static final String AAAUSER = "AaaUser";
	public static final String USERS = "Users";
	public static final String SERVICENOWCONFIGURATION = "ELA_ServiceNowConfiguration";
	/**
	 * Same string as ALERT_NOTIFICATION_TYPE in the alerts group, so both names reach one table.
	 */
	public static final String NOTIFICATIONTYPE = "NotificationType";
	/**
	 * Belongs to the Notfn* family with NOTIFICATION_CONFIG and ALERT_NOTIFICATION_SMS_CONFIG.
	 * Each of the three holds its own table string.
	 */
	public static final String NOTIFCONFIGSERVICEDESK = "NotfnConfigurationSDP";


	// common alert objects
	public static final String DEVICE_TYPE_DETAILS = "DeviceTypeDetails";

	/*
	 * Alert profile constants starts here
	 */
	public static final String USERBASED_ALERT_FIELDS = "UserBasedAlertFields";

	public static final String ALERTPROFILE_ADD_OPT = "AlertProfileAdditionalOptions";

	public static  final String SPECIAL_ALERTS_VALIDATOR = "SpecialAlertFieldDetails";

	/*
	 *  Alert profile constants ends here
	 */

	public static final String DEVICE_STATUS = "DeviceStatus";

	public static final String DELETED_DEVICES = "DeletedDevices";

	//Active Directory Scanner
	public static  final String ADS_DOMAIN_CONFIGURATION="ADSDomainConfiguration";
	/**
	 * This string is entirely lower case, unlike the mixed-case strings around it. Reuse it
	 * through this field rather than retyping it, so the case is kept.
	 */
	public static final String ADS_DOMAIN_FOREST_CONFIGURATION = "adsforestconfiguration";

	public static final String ELA_WORKGROUP_CONFIGURATION="ELAWorkgroupConfiguration";
	public static final String ELA_WORKGROUP_COMPUTER_DETAILS="ELAWorkgroupComputerDetails";

	public static final String DATA_MANAGEMENT_TIMING="DataManagementTiming";

	public static final String AS_COLLECTOR_DOMAIN_MAPPING = "ASCollectorDomainMapping";

	/* User based Access */

	public static final String DELE_DYNAMIC_VIEW_GROUP_MAPPING = "ELAViewGroupMapping";

	public static final String DELE_DYNAMIC_VIEW_DEVICE_MAPPING = "ELAViewDeviceMapping";

	public static final String DELE_DYNAMIC_VIEW_CONFIGURATION = "ELATechnicianViewConfig";

	public static final String DELE_STATIC_ROLE_ACTION_TYPES = "ADSActionTypes";

	public static final String DELE_DEPRECATED_USER_RESOURCE_VIEW = "UserResourceView";

	public static final String ELA_ACTION_INSTALLATION_MAPPING="ELAActionInstallationMapping";
	/**
	 * ELAACTION_SETTINGS_GROUP_MAPPING, ELAACTION_SETTINGS_MAPPING and
	 * ELAACTION_SETTINGS_KEY_MAPPING in the settings group hold three different strings. Each has
	 * underscores inside the table name.
	 */
	public static final String ELAACTION_SETTINGS_GROUP_MAPPING ="ELAAction_SettingsGroup_Mapping";

	public static final String ELAACTION_SETTINGS_MAPPING = "ELAAction_Settings_Mapping";

	public static final String COLLECTOR_TO_URV_MAPPING = "CollectorToURVMapping";
	public static final String USER_LOGINTODOMAINMAPPING= "LoginToDomainMapping";
	public static final String USER_PERSONAL_DETAILS= "EventlogUsersPersonal";

	/* schedule start*/
	public static final String SCH_OBJECT_DISCOVERY_CONFIG="ELADiscoveryScheduleConfig";
	public static final String SCH_OBJECT_DISCOVERY_HISTORY="ELADiscoveryScheduleHistory";
	public static final String SCH_DEVICE_IMPORT_HISTORY="ELADeviceScheduleImportHistory";
	public static final String SCH_USER_IMPORT_HISTORY="ELAUserScheduleImportHistory";
	public static final String SCH_OBJECT_DISCOVERY_CRITERIA="ELADiscoveryCriteriaConfig";

	/*
	 * ReportsDB Table constants  starts here
	 */

	public static final String REPORT_CONFIG_FILTER="ReportConfigToFilters";
	/**
	 * The Java names and strings cross here. ELA_REPORT_BUILDING_BLOCK holds
	 * "ReportBuildingBlock", while REPORT_BUILDING_BLOCK holds "ReportBuildingBlockGroup". Picking
	 * a field by its name alone can reach the wrong table.
	 */
	public static final String ELA_REPORT_BUILDING_BLOCK="ReportBuildingBlock";
	public static final String REPORT_BUILDING_BLOCK = "ReportBuildingBlockGroup";
	public static final String REPORT_CONFIG = "ReportConfig";
	public static final String REPORT_RBB_MAPPING = "ReportConfigToRBBGMapping";
	public static final String REPORT_TASK_INPUT="ReportTaskInput";
	/**
	 * Three Java names hold this string: this one, ALERT_LAEXPRESSION and LA_EXPRESSION. All three
	 * reach one table.
	 */
	public static final String LAEXPRESSION = "LAExpression";
	/**
	 * Same string as FILTER_LA_EXPRESSION in the compliance group.
	 */
	public static final String FILTER_TO_LAEXPRESSION = "FilterToLAExpression";
	public static final String REPORT_CONFIG_TO_HOSTS = "Hosts2ReportConfig";
	public static final String REPORT_CONFIG_TO_HOST_GROUPS = "HostGroups2ReportConfig";
	/**
	 * Same string as REPORT_TASKDETAILS in the later reports block, so both names reach one table.
	 */
	public static final String REPORT_TASK_DETAILS = "TaskDetails";
	public static final String REPORT_TASK_SCHEDULE_MAP = "TaskToScheduleMap";
	public static final String REPORT_CONFIG_SELECTEDREPORTS = "ReportConfigToSelectedReports";
	public static final String REPORT_CONFIG_CRITERIA = "ReportConfigToReportCriteria";

	//Alert notification
	public static final String NOTIFICATION_CONFIG="NotfnConfiguration";
	/**
	 * NOTIFICATION_CONFIG above holds the same string as ALERT_NOTIFICATION_EMAIL_CONFIG, and this
	 * field holds the same string as ALERT_LACRITERIA. The notification and alert groups therefore
	 * share these two tables.
	 */
	public static final String NOTIFICATION_CRITERIA="LACriteria";
	public static final String NOTIFICATION_DEVICE="HostNotification";
	public static final String NOTIFICATION_GROUP="HostGroupNotification";
	public static final String PREDEFINED_ENABLED_ALERTS_VS_DEVICE_TYPES = "EnabledPredefinedAlertsVsDeviceTypes";
	//log forwarder
	public static final String ADSLOGFORWARDER="ADSLogForwardConfig";
	public static final String LOGFORWARDERDEVICEMAPPING="LogForwarderDeviceMapping";
	public static final String LOGFORWARDERGROUPMAPPING="LogForwarderGroupMapping";

	//DATA Migration
	public static final String DATAMIGRATIONSTATUS="DataMigrationStatus";
	public static final String FILTER ="Filters";
	/**
	 * Distinct from COLLECTOR_DETAILS_TABLE ("ELALogCollectors"), so the two names point at
	 * different tables.
	 */
	public static final String COLLECTORS ="Collectors";
	public static final String DATA_COLLECTION_STATUS = "DataCollectionStatus";
	public static final String FIELD_DETAILS = "FieldDetails";

	//Settings
	public static final String ADS_MAIL_SETTINGS = "ADSMailSettings";
	/**
	 * The string ends in "Security" while the Java name ends in SETTINGS. Search by the string
	 * when tracing where this table is used.
	 */
	public static final String ADS_CONNECTION_SETTINGS = "ADSConnectionSecurity";
	public static final String ADS_PERSONALIZE_SETTINGS = "ADSPersonalizeSettings";
	public static final String FW_SETTINGS_GROUP = "FwSettingsGroup";
	public static final String FW_SETTINGS_CATEGORY = "FwSettingsCategory";
	public static final String FW_SETTINGS = "FwSettings";
	public static final String FW_SETTINGS_SEARCH_KEY = "FwSettingsSearchKey";
	public static final String FW_SETTINGS_MORE = "FwSettingsMore";
	public static final String ELAACTION_SETTINGS_KEY_MAPPING = "ELAAction_SettingsKey_Mapping";
	/**
	 * The three Settings*TypesMapping strings sit beside ELA_OSTYPES, ELA_SERVERTYPES and
	 * ELA_LICENSETYPES further down. All six are distinct table names.
	 */
	public static final String SETTINGS_OS_TYPES_MAPPING = "SettingsOsTypesMapping";
	public static final String SETTINGS_SERVER_TYPES_MAPPING = "SettingsServerTypesMapping";
	public static final String SETTINGS_LICENSE_TYPES_MAPPING = "SettingsLicenseTypesMapping";

	//Technician audit
	public static final String TECHNICIAN_USER_AUDIT = "EventLogUserAudit";
	/**
	 * Each audit constant in this block holds a distinct string. None of them repeats a name found
	 * elsewhere in this class.
	 */
	public static final String ROLE_VS_AUDIT_ACTIONS = "TechnicianRoleVsAuditActions";
	public static final String ADSACTION_VS_AUDIT_MODULE_ACTION = "ADSActionVsAuditModuleAction";
	public static final String AUDIT_MODULES_VS_ACTIONS = "AuditModulesVsActions";
	public static final String AUDIT_ACTIONS = "AuditActions";
	public static final String AUDIT_MODULES = "AuditModules";
	public static final String AUDIT_NOTIFIERS = "AuditNotifiers";

	//Threat
	public static final String THREAT_SERVERS_TABLE = "ThreatServers";
	public static final String THREAT_ACTIVITY_TABLE = "ThreatActivities";
	public static final String THREAT_FEEDS_TABLE = "ThreatFeeds";
	public static final String THREAT_SERVICES_TABLE = "ThreatServices";
	public static final String THREAT_PREDEFINED_SERVERS_TABLE = "ThreatPredefinedServers";
	public static final String THREAT_ANALYTICS_SERVERS_TABLE = "ThreatAnalyticsServers";
	public static final String WHITELISTED_SOURCES_TABLE = "WhiteListedSources";

	/**
	 * Pairs by name with the SETTINGS_*_TYPES_MAPPING fields in the settings group. The strings
	 * here use an "ELA_" prefix with an underscore.
	 */
	public static final String ELA_OSTYPES = "ELA_OsTypes";
	public static final String ELA_SERVERTYPES = "ELA_ServerTypes";
	public static final String ELA_LICENSETYPES = "ELA_LicenseTypes";

	//NoSql index
	public static final String INDEX_FIELDS = "NoSqlIndexFields";
	/**
	 * Every string in this block begins with "NoSqlIndex". The Java names drop that prefix, so
	 * INDEX_FIELDS here differs from SEARCH_FORMAT_FIELDS.INDEX_FIELDS further down.
	 */
	public static final String INDEX_COMPARATOR = "NoSqlIndexComparator";
	public static final String INDEX_CRITERIA = "NoSqlIndexCriteria";
	public static final String INDEX_CRITERIA_FIELDS = "NoSqlIndexCriteriaFields";
	public static final String INDEX_DETAILS = "NoSqlIndexDetails";
	public static final String INDEX_CRITERIA_FIELDS_VALUES = "NoSqlIndexCriteriaFieldsValues";

	//Correlation
	public static final String CORRELATION_RULE_CATEGORY = "CorrRuleCategory";
	public static final String CORRELATION_RULE_INFO = "CorrRuleInfo";
	public static final String CORRELATION_RULE_HISTORY = "CorrRuleConfigHistory";
	/**
	 * Distinct from COMMON_ARCHIVED_TABLESINFO at the top. Correlation keeps its own
	 * archived-tables table.
	 */
	public static final String CORRELATION_ARCHIVED_TABLESINFO = "CorrArchivedTablesInfo";
	public static final String CORRELATION_NOTIFICATION_MAPPING = "CorrNotificationMapping";
	public static final String CORRELATION_ACTION_CODNFIELDS = "CorrActionCondnFields";
	public static final String CORRELATION_CONDNFIELDS_ASSOCIATEDFIELDS = "CorrAssociatedFieldsInfo";
	public static final String CORRELATION_ACTION_CATEGORY = "CorrActionCategory";
	public static final String CORRELATION_ACTION_INFO = "CorrActionInfo";
	public static final String CORRELATION_ACTION_HISTORY = "CorrActionConfigHistory";
	public static final String CORRELATION_CONFIGURED_ACTIONS = "CorrConfiguredActions";
	public static final String CORRELATION_ACTION_DYNAMICS = "CorrActionDynamics";
	public static final String CORRELATION_ACTION_GROUPS = "CorrActionGroups";
	public static final String CORRELATION_CONDITIONS = "CorrActionConditions";
	public static final String CORRELATION_UNIQUE_CONSTRAIN = "CorrCondnUniqueConstrain";
	public static final String CORRELATION_LINKED_FIELDS = "CorrConditionLinkedFields";
	public static final String CORRELATION_COMPARISONS = "CorrCondnComparisons";
	/**
	 * Starts with a lower-case letter, unlike the other correlation strings. Keep that case when
	 * reusing the name.
	 */
	public static final String CORRELATION_RANGE_COMPARISONS = "corrRangeCondnComparisons";
	public static final String CORRELATION_ACTION_SHARED_FIELDS = "CorrActionSharedFields";
	public static final String CORRELATION_RULE_SUCCESS_HISTORY = "CorrRuleSuccessHistory";
	public static final String CORRELATION_RULE_SUCCESS_DOCID = "CorrDocIDDetails";
	public static final String CORRELATION_ACTION_NOTIFICATIONMAP = "CorrActionProfileMapping";
	public static final String CORRELATION_TABLE_VIEW_CONFIG = "CorrTableViewConfig";
	public static final String CORRELATION_USER_TO_RULE_EXCLUDE = "User_RuleExclude";
	public static final String CORRELATION_ACTION_TO_FIELD = "CorrActionToFieldsMap";
	public static final String ME_TRACKER_CORRELATION_EXPORT_SCHEDULE_REPORTS = "METrackerCorrelationExportScheduleReports";

	//Alerts
	public static final String ALERT_NOTIFICATION_TYPE = "NotificationType";
	public static final String ALERT_LACRITERIA = "LACriteria";
	/**
	 * Same string as NOTIFICATION_CONFIG. The SMS line below and NOTIFICATION_SMS_SETTINGS near
	 * the end hold two further, different strings.
	 */
	public static final String ALERT_NOTIFICATION_EMAIL_CONFIG = "NotfnConfiguration";
	public static final String ALERT_NOTIFICATION_SMS_CONFIG = "NotfnConfigurationSms";
	public static final String ALERT_NOTIFICATION_SCRIPT_CONFIG = "ScriptDetails";
	public static final String ALERT_NOTIFICATION_CONFIG_TYPE = "NotfnConfigType";
	public static final String ALERT_NOTIFICATION_USER_TO_NOTIF_TYPE = "UserToNotificationType";
	/**
	 * Third holder of this string, with LAEXPRESSION and LA_EXPRESSION.
	 */
	public static final String ALERT_LAEXPRESSION = "LAExpression";
	public static final String ALERT_LACRITERIA2EXPRESSION = "LACriteria2Expressions";
	/**
	 * Alert archived-tables table, separate from the common and correlation ones.
	 */
	public static final String ALERT_ARCHIVED_TABLESINFO = "AlertArchivedTablesInfo";
	public static final String PREDEFINED_ALERT_METRACKER = "METrackerPredefinedAlerts";
	public static final String ELA_ACTIONS_METRACKER = "METrackerELAActions";
	public static final String ALERT_INCIDENT_WF_DETAILS = "ELAIncidentWFDetails";
	public static final String ALERT_INCIDENT_WF_INPUTS = "ELAIncidentWFInputs";
	public static final String ALERT_TO_IM_WORKFLOW_EXEC = "ELAAlertVsIncidentWFExec";
	public static final String WORKFLOW_TEMPLATES = "ADSIMDataTemplate";
	public static final String ALERT_PROFILE_TO_CLASS_MAPPING = "AlertProfileToClassMapping";
	public static final String EVENTLOG_ALERTS = "EventLogAlerts";
	public static final String ALERT_COMPLIANCE_REPORTS_MAPPING = "ComplianceRBBsToReportQueryMapping";
	public static final String ON_DEMAND_WORKFLOW_METRACKER = "METrackerOnDemandWorkflow";
	public static final String ADS_IMBLOCK_TYPE_INPUT = "ADSIMBlockTypeInput";

	/**
	 * Keeps one table's name in TABLE and two of its column names together. Callers therefore
	 * write NotificationEnabledAuditActions.ROLE_ID instead of a bare literal.
	 */
	public static final class NotificationEnabledAuditActions {
		public static final String TABLE = "NotificationEnabledAuditActions";
		public static final String MAPPING_ID="MAPPING_ID";
		public static final String ROLE_ID="ROLE_ID";
	}


	/**
	 * Declared without static, unlike most holders here. Its fields are still compile-time
	 * constants, so code reads TableNameConstants.ADSFIELDS.FIELD_ID without any instance.
	 */
	public final class ADSFIELDS {
		public static final String TABLE = "ADSFields";
		public static final String FIELD_ID="FIELD_ID";
		public static final String NAME="NAME";
		public static final String IS_PREDEFINED="IS_PREDEFINED";
	}

	/**
	 * Follows the ADSFIELDS pattern: TABLE plus column names, with the holder declared as an inner
	 * final class.
	 */
	public final class ADSFIELD_TYPES {
		public static final String TABLE = "ADSFieldTypes";
		public static final String FIELD_TYPE_ID="FIELD_TYPE_ID";
		public static final String FIELD_TYPE="FIELD_TYPE";
		public static final String FIELD_TYPE_CLIENT_ID="FIELD_TYPE_CLIENT_ID";
	}

	public final class ADSFIELD_RUNTIME_TYPES {
		public static final String TABLE = "ADSFieldRunTimeTypes";
		public static final String RUN_TIME_TYPE_ID="RUN_TIME_TYPE_ID";
		public static final String RUN_TIME_TYPE="RUN_TIME_TYPE";
		public static final String RUN_TIME_TYPE_CLIENT_ID="RUN_TIME_TYPE_CLIENT_ID";
	}

	public final class ADSFIELD_VALUE_PROVIDERS {
		public static final String TABLE = "ADSFieldsVsValueProviders";
		public static final String VALUE_PROVIDER_ID="VALUE_PROVIDER_ID";
		/**
		 * Same column string as ADSFIELDS.FIELD_ID, so a join between the two tables can use one
		 * literal for both sides.
		 */
		public static final String FIELD_ID="FIELD_ID";
		public static final String VALUE_PROVIDER_CLASS="VALUE_PROVIDER_CLASS";
	}

	/**
	 * The table string carries the same FIM_ prefix as the FIM_* flat fields near the end.
	 */
	public final class FIM_CHANGETYPE {
		public static final String TABLE = "FIM_ChangeType";
		public static final String CHANGETYPE_NUMBER="CHANGETYPE_NUMBER";
		public static final String CHANGETYPE_NAME="CHANGETYPE_NAME";
	}

	/**
	 * Holds no table-name field of its own. IS_DAE_SCHEDULE_DISABLED is a camel-case string, while
	 * CONF_NAME and CONF_VALUE follow the upper-case column style.
	 */
	public static class SystemConfiguration {
		public static final String IS_DAE_SCHEDULE_DISABLED = "isDAEScheduleDisabled";
		public static final String CONF_NAME = "CONF_NAME";
		public static final String CONF_VALUE = "CONF_VALUE";

	}
	/**
	 * Here the table name sits under ADS_PRODUCT_PARAMS rather than TABLE or TABLE_NAME. Code
	 * written against other holders' field names will not find it under those.
	 */
	public static class AdsProductParams {
		public static final String ADS_PRODUCT_PARAMS="ADSPRODUCTPARAMS";
		public static final String PARAM_VALUE="PARAM_VALUE";
		public static final String PARAM_NAME="PARAM_NAME";

	}

	/**
	 * Uses TABLE_NAME where other holders use TABLE. Both field names are in use across this
	 * class.
	 */
	public static class ITSFLogFormatTemplates{
		public static final String TABLE_NAME = "ITSFLogFormatTemplates";
		public static final String TEMPLATE_ID = "TEMPLATE_ID";
		public static final String NAME = "NAME";
		public static final String FORMAT_ID = "FORMAT_ID";
	}

	public static class ITSFLogFileTemplates{
		public static final String TABLE_NAME = "ITSFLogFileTemplates";
		/**
		 * Same TEMPLATE_ID column string as ITSFLogFormatTemplates, so rows in the two template
		 * tables can be matched on one literal.
		 */
		public static final String TEMPLATE_ID = "TEMPLATE_ID";
		public static final String FILENAME = "FILENAME";
		public static final String FILEENCODING = "FILEENCODING";
		public static final String PATTERN = "PATTERN";
		public static final String ROTATION_TYPE = "ROTATION_TYPE";
	}




	/**
	 * TABLE repeats the literal of LOG_FORMAT_DETAILS_TABLE instead of referring to it. The two
	 * must be edited together to stay equal.
	 */
	public static final class ELA_LOG_FORMAT_DETAILS{
		public static final String TABLE = "ELALogFormatDetails";
		public static final String FORMAT_IDENTITY = "FORMAT_IDENTITY";
		public static final String FORMAT_ID = "FORMAT_ID";
		public static final String CATEGORY_ID = "CATEGORY_ID";
		public static final String FORMAT_DISPLAYNAME = "FORMAT_DISPLAYNAME";
		public static final String FORMAT_DESCRIPTION = "FORMAT_DESCRIPTION";
	}

	/**
	 * Same situation as the holder above: TABLE repeats LOG_FORMAT_CATEGORY_TABLE's literal rather
	 * than referring to it.
	 */
	public static final class ELA_LOG_FORMAT_CATEGORY {
		public static final String TABLE = "ELALogFormatCategory";
		public static final String CATEGORY_ID = "CATEGORY_ID";
		public static final String CATEGORY_NAME = "CATEGORY_NAME";
		public static final String CATEGORY_DESCRIPTION = "CATEGORY_DESCRIPTION";
	}

	/**
	 * TABLE equals FORMATDETAILS and FORMAT_DETAILS at top level, three copies of one literal.
	 */
	public static final class ELA_FORMAT_DETAILS {
		public static final String TABLE = "FormatDetails";
		/**
		 * The column string has no underscore, though the Java name does.
		 * CONFIGURED_LOG_FORMATS.FORMAT_ID holds "FORMAT_ID", so the same Java name means
		 * different columns in different holders.
		 */
		public static final String FORMAT_ID = "FORMATID";
		public static final String FORMAT_NAME = "FORMATNAME";
		public static final String FORMAT_DESC = "FORMATDESC";
		public static final String IS_TABLE_CREATED = "ISTABLECREATED";
		public static final String PREDEFINED_REPORTS_AVAILABLE = "PREDEFINED_REPORTS_AVAILABLE";
		public static final String CALLBACK_CLASS = "CALLBACK_CLASS";
		public static final String IS_PREDEFINED = "IS_PREDEFINED";
	}  //NO I18N

	/*
	 *  AppResources table starts here
	 */
	public static final class APP_RESOURCES {
		/**
		 * Refers to APPRESOURCES, so this value is always the flat field's value, even after an
		 * edit there.
		 */
		public static final String TABLE = APPRESOURCES;
		public static final String APP_ID = "APPID";
		/**
		 * "FORMATID" and "HOSTID" here are unlike HOSTS.HOST_ID and
		 * CONFIGURED_LOG_FORMATS.FORMAT_ID, which keep the underscore. Use the holder of the table
		 * actually queried.
		 */
		public static final String FORMAT_ID = "FORMATID";
		public static final String HOST_ID = "HOSTID";
		public static final String LOG_COLLECTION_STATUS = "LOG_COLLECTION_STATUS";
		public static final String FGROUP = "FGROUP";
		public static final String TYPE = "TYPE";
		public static final String LAST_MESSAGE_TIME = "LAST_MESSAGE_TIME";
		public static final String IS_ENABLED = "IS_ENABLED";
	}
	public static final class HOSTS {
		/**
		 * Refers to DEVICE, so the host table name and this holder cannot drift apart.
		 */
		public static final String TABLE = DEVICE;
		/**
		 * The column string keeps an underscore, while APP_RESOURCES.HOST_ID and
		 * VulnappDetails.HOSTID hold "HOSTID".
		 */
		public static final String HOST_ID = "HOST_ID";
		public static final String HOST_NAME = "HOST_NAME";
		public static final String HOST_IPADDRESS = "HOST_IPADDRESS";
		public static final String DNS_NAME = "DNS_NAME";
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
	}

	/**
	 * TABLE_NAME repeats the literal held again by the flat field ARCHIVE_FORMAT just after this
	 * class.
	 */
	public static  class ArchiveFormats{
		public static final String TABLE_NAME = "ArchiveFormats";
		public static final String ARCHIVE_FORMAT_ID = "ARCHIVE_FORMAT_ID";
		public static final String FORMAT_NAME = "FORMAT_NAME";
		public static final String FILE_NAME = "FILE_NAME";
		public static final String SYSLOG_FORMAT = "SYSLOG_FORMAT";
	}
	/**
	 * Same string as ArchiveFormats.TABLE_NAME, held separately as a literal.
	 */
	public static final String ARCHIVE_FORMAT = "ArchiveFormats";

	/**
	 * ARCHIVE_FORMAT_ID here holds the same string as ArchiveFormats.ARCHIVE_FORMAT_ID, which lets
	 * the two tables be joined on one literal.
	 */
	public static class ArchiveFormatsMapping {
		public static final String TABLE_NAME = "ArchiveFormatsMapping";
		public static final String MAPPING_ID = "MAPPING_ID";
		public static final String ARCHIVE_FORMAT_ID = "ARCHIVE_FORMAT_ID";
		public static final String PARSER_FORMAT_ID = "PARSER_FORMAT_ID";
	}

	/**
	 * Same string as ArchiveFormatsMapping.TABLE_NAME.
	 */
	public static final String ARCHIVE_FORMAT_MAPPING  ="ArchiveFormatsMapping";

	/**
	 * TABLE repeats the literal of VULNAPPDETAILS in the compliance group.
	 */
	public static class VulnappDetails
	{
		public static final String TABLE = "VulnAppDetails";
		public static final String HOSTID="HOSTID";
		public static final String SECURITYID="SECURITYID";
		public static final String VULAPPID="VULAPPID";
	}


	public static final class CONFIGURED_LOG_FORMATS{
		/**
		 * Refers to CONFIGURED_FORMATS_TABLE, so this holder follows that flat field.
		 */
		public static final String TABLE = CONFIGURED_FORMATS_TABLE;
		public static final String FORMAT_CONFIG_ID = "FORMAT_CONFIG_ID";
		/**
		 * This table's row link to a host is a DEVICE_ID column, not the HOST_ID or HOSTID strings
		 * used in other holders.
		 */
		public static final String DEVICE_ID = "DEVICE_ID";
		public static final String FORMAT_ID = "FORMAT_ID";
		public static final String IS_ENABLED = "IS_ENABLED";

		/**
		 * Two distinct int codes nested inside the configured-formats holder. Compare stored
		 * values against them as ints, not as strings.
		 */
		public static class STATE {
			public static final int ENABLED = 1;
			public static final int DISABLED = 2;
		}
	}

	public static final class CONFIGURED_LOG_COLLECTION{
		/**
		 * Refers to COMMON_LOGSTORE_TABLE, so this holder follows that flat field.
		 */
		public static final String TABLE = COMMON_LOGSTORE_TABLE;
		/**
		 * Same column string as CONFIGURED_LOG_FORMATS.FORMAT_CONFIG_ID, so both tables carry a
		 * column with that exact name.
		 */
		public static final String FORMAT_CONFIG_ID = "FORMAT_CONFIG_ID";;
		public static final String LAST_COLLECTION_STATUS = "LAST_COLLECTION_STATUS";
		public static final String COLLECTION_CONFIG_ID = "COLLECTION_CONFIG_ID";
		public static final String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
		public static final String LAST_SCAN_TIME = "LAST_SCAN_TIME";
		public static final String COLLECTOR_ID = "COLLECTOR_ID";
	}

	public static final class SEARCH_FORMAT_FIELDS {
		public static final String TABLE = "Search_FormatFields";
		public static final String LOGTYPE = "LOGTYPE";
		public static final String FORMAT_NAME = "FORMAT_NAME";
		public static final String FIELDS = "FIELDS";
		/**
		 * Inside this class the simple name INDEX_FIELDS means this column string, which shadows
		 * the outer INDEX_FIELDS holding "NoSqlIndexFields". Code here needs
		 * TableNameConstants.INDEX_FIELDS to reach the outer one.
		 */
		public static final String INDEX_FIELDS = "INDEX_FIELDS";
		public static final String VIEW_FIELDS = "VIEW_FIELDS";
	}
	/**
	 * One of three copies of this literal, with FORMAT_DETAILS and ELA_FORMAT_DETAILS.TABLE.
	 */
	public static final String FORMATDETAILS = "FormatDetails";
	public static final String SYSLOG_ADDONS ="SyslogAddons";


	//Compliance


	public static final String SECURITY_DETAILS="SecurityDetails";
	/**
	 * AuditPolicy* fields here and the AUDIT_POLICY_* fields at the top belong to one family.
	 * AUDIT_POLICY_GROUPS_TO_RBB and AUDIT_POLICY_GROUPS_TO_RRB share a string.
	 */
	public static final String AUDITPOLICY="AuditPolicyNames";
	public static final String AUDITPOLICYGROUP="AuditPolicyGroups";
	public static final String AUDITPOLICYRBB="AuditPolicyRBBs";

	public static final String AUDITPOLICYCATEGORY="AuditPolicyCategory";
	/**
	 * Same string as AUDITPOLICYNAMESTOGROUP two lines below.
	 */
	public static final String AUDIT_POLICY_NAMES_TO_GROUP="AuditPolicyNamesToGroup";
	public static final String AUDIT_POLICY_GROUPS_TO_RRB="AuditPolicyGroupsToRBB";
	public static final String AUDITPOLICYNAMESTOGROUP="AuditPolicyNamesToGroup";
	/**
	 * Same string as WINDOWS_LOG_TYPE_MAPPING in the import block.
	 */
	public static final String LOGTYPEMAPPING ="LogTypeMapping";
	/**
	 * Same string as SECURITY_DETAILS on the line above LOGTYPEMAPPING's group start.
	 */
	public static final String SECURITYDETAILS="SecurityDetails";
	public static final String VULNAPPDETAILS="VulnAppDetails";
	public static final String LA_EXPRESSION="LAExpression";
	public static final String FILTER_LA_EXPRESSION="FilterToLAExpression";
	/**
	 * Same string as DASHBOARD_REPORTS_GROUPS in the later reports block.
	 */
	public static final String DASHBOARD_REPORT_GROUP="DashboardFwReportGroups";
	public  static final String REPORT_FIELDS="ReportFields";
	public static final String IMPORTEDAPPLOGS="ImportedAppLogs";
	public static final String FORMAT_DETAILS="FormatDetails";
	public static final String FORMAT_TO_CLASSNAME="FormatToClassName";
	public static final String SYSTEM_CONFIGURATIONS="SystemConfigurations";
	public static final String PRODUCT_CONFIGURATIONS = "ProductConfigurations";

	/**
	 * Same string as LOG_COLLECTOR_CONFIGURATION near the top.
	 */
	public static final String LOGCOLLECTOR_CONFIGURATIONS="LogCollectorConfiguration";

	//SERVER IMPORT
	//SQLSERVER TABLES
	public static final String SQLSERVERDETAILS="SQLServerDetails";
	public static final String SQLSERVERDATABASES="SQLServerDatabases";
	public static final String SQLSERVERTABLES="SQLServerTables";
	public static final String SQLSERVERCOLUMNS="SQLServerColumns";
	public static final String SQLSERVERINSTANCES="SQLServerDiscoveredInstances";
	public static final String SQLSERVERPREDEFINEDEVENTIDS="SQLServerPredefinedEventids";
	public static final String SQLSERVEREVENTIDLIST="SQLServerEventidsList";
	public static final String SQLSERVERQUERIES="SQLServerQueries";
	public static final String SQLSERVERAUDITINGDETAILS="SQLServerAuditingDetails";
	public static final String SQLSERVERREPORTSDETAILS="SQLServerReportsDetails";
	public static final String SQLSERVERDATABASEREPORTSDETAILS="SQLServerDatabaseReportsDetails";
	public static final String SQLSERVERQUERIESCOLUMNS="SQLServerQueriesColumns";
	public static final String IMPORT_LOG_CONFIGURATIONS="ELAImportLogConfigurations";
	public static final String IMPORT_SOURCE_CONFIGURATIONS="ELAImportSourceConfigurations";
	public static final String IMPORT_PROTCOL_MAPPING="ELAImportProtocolMapping";
	public static final String IMPORT_PROTOCOLS="ELAImportProtocols";
	public static final String IMPORT_REMOTE_DEVICE_CONFIGURATIONS="ElaImportRemoteDeviceConfiguration";
	public static final String IMPORT_FILTER="ELAImportFilter";
	public static final String IMPORT_FILTER_DETAILS="ELAImportFilterDetails";
	public static final String IMPORT_TIME_FILTER="ELAImportTimeFilter";
	public static final String IMPORT_FIELD_FILTER="ELAImportFieldFilter";
	public static final String IMPORT_LOG_AUDIT="ELAImportLogAudit";
	public static final String IMPORT_HEADER_IDENTITY_RULES="ELAImportHeaderIdentityRules";
	public static final String IMPORT_SUB_IDENTITY_RULES="ELAImportSubIdentityRules";
	public static final String ELAIMPORT_FILE_TYPE_FILTER="ELAImportFileTypeFilter";
	public static final String ELA_DYNAMIC_PATTERNS = "ELADynamicPatterns";
	public static final String ELA_DYNAMIC_PATTERN_RESOLVERS = "ELAFileNamePatternResolver";
	public static final String ELA_IMPORT_AWS_EXTENDED_INFO = "ELAImportAWSExtendedInfo";
	public static final String ITSFIMPORT_PROTOCOL_TO_CREDENTIAL_TYPE = "ITSFImportProtocolToCredentialType";

	/*
	 * ImportedAppLogs table constants starts here
	 */

	public static final String ELAIMPORT_REPORT_APPLY_WHEN = "ELAImportReport_ApplyWhen";
	public static final String FORMAT_TO_REPORT_MAPPING = "FormatToReportMapping";
	public static final String REPORT_TO_FIELD_MAPPING = "ReportToFieldMapping";
	public static final String WINDOWS_LOG_TYPE_MAPPING = "LogTypeMapping";
	public static final String FORMAT_FIELDS="FormatFields";

	public static final  String IIS_DISCOVERY_STATUS="IISDiscoveryStatus";
	public static final  String IIS_DISCOVERED_SERVERS="ELADiscoveredIISServers";
	public static final  String IIS_DISCOVERED_SITES="IISDiscoveredSites";
	public static final  String IIS_DISCOVERED_FILES="IISDiscoveredFilesInfo"; //NO I18N
	public static final  String WEB_SERVER_CONFIGURATION="WebServerConfiguration";
	public static final  String IIS_APPLICATION_INFO="IISApplicationInfo";
	public static final  String IIS_CONFIGURED_SITES="IISConfiguredSites";
	public static final  String IIS_CONFIGURED_FILES="IISLogFileInfo";
	public static final  String DYNAMIC_FILE_PATTERN="DynamicFilePattern";
	public static final  String IIS_LOG_AUDIT="IISLogAuditDetails";
	public static final  String IIS_FORMATS="IISLogFileDetails";
	public static final  String REPORT_REDIRECTION="FormatDescriptonToReportURLMapping";
	public static final  String PRODUCTNAME_TO_APP_TYPE="ProductNameToAppTypeMapping";

	//parser constants
	public static final String LOG_FORMATS="Parser_LogFormats";
	/**
	 * Every string in this block begins with "Parser_". LOG_FORMATS and ATTRIBUTES do not carry
	 * that prefix in their Java names, so they are easy to mix up with other format or attribute
	 * tables.
	 */
	public static final String PARSER_RULES="Parser_Rules";
	public static final String PARSER_TYPE="Parser_RuleType";
	public static final String PARSER_LOCALE="Parser_Locale";
	public static final String PARSER_LOCALE_FORMAT_MAP="Parser_Locale2FormatMapping";
	public static final String PARSER_ATTRIBUTES_LOOKUP="Parser_Attributes_Lookup";

	public static final String PARSER_LOOKUP_GROUP="Parser_Lookup_Group";
	public static final String PARSER_LOOKUP="Parser_Lookup";
	public static final String ATTRIBUTES="Parser_Attributes";
	public static final String ATTRIBUTES_TRANSFORM="Parser_Attributes_Transform";
	public static final String PARSER_APPLY_WHEN="Parser_ApplyWhen";
	//add-on constants

	public static final  String ADDON_HOSTS="AddOnHosts";
	public static final  String ADDON_HOSTDETAILS="AddOnHostDetails";
	public static final  String ADD_ON_HOSTGROUP="AddOnHostGroup";
	public static final  String ADD_ON_HOSTGROUP_MAPPING="AddOnHostGroupMapping";
	//Incident management
	public static final  String ELA_DATA_MANAGEMENT_TIMING="DataManagementTiming";

	public static final String INCIDENT_CENTER="ADSIncidentManagementCenter";
	public static final String INCIDENT_TOOL_DETAILS="ADSIncidentToolVsConfig";
	public static final String INCIDENT_CONFIGURATION_DETAILS="ADSIncidentToolConfiguration";
	public static final String INCIDENT_TO_PROFILE_MAPPING="IncidentToProfileMapping";

	/**
	 * UEBA Bindings
	 */
	public static final String ACTIVITY_PROFILE="ActivityMonitorProfile";
	public static final String ACTIVITY_RULE_PROVIDERS="ActivityRuleProviders";
	public static final String ACTIVITY_RULE_BREAKER_FIELDS="ActivityBreakerFields";
	public static final String ACTIVITY_RULE_LINKED_FIELDS="ActivityRuleLinkedFields";
	public static final String ACTIVITY_RULE_BREAKER_INFO="ActivityBreakerInfo";
	public static final String ACTIVITY_INITIATOR_INFO="ActivityInitiatorInfo";
	public static final String ACTIVITY_TERMINATOR_INFO="ActivityTerminatorInfo";
	public static final String ACTIVITY_INITIATOR_DOCID="ActivityInitiatorDocID";
	public static final String ACTIVITY_END_DOCID="ActivityEndDocID";
	public static final String ACTIVITY_HISTORY="ActivityHistory";
	public static final String ACTIVITY_WINDOWS_STATUS="WindowsActivityStatus";
	/**
	 * Activity keeps its own archived-tables table, distinct from the common, correlation and
	 * alert ones.
	 */
	public static final String ACTIVITY_ARCHIVED_TABLE_INFO="ActivityArchivedTablesInfo";
	public static final String ACTIVITY_TABLE_CONFIG="ActivityTableViewConfig";
	public static final String ACTIVITY_SHARED_FIELD_STATUS="ActivitySharedFieldStatus";
	public static final String ACTIVITY_WIN_LINK_INFO="WinActivityLinkInfo";

	//Schedule Critetia
	public static final String SCHEDULE_CRITERIA="ScheduleCriteria";
	public static final String SCHEDULE_CRITERIA_GROUPS="ScheduleCriteriaGroups";
	public static final String CORR_SCHEDULE_CRITERIA_FIELDS="CorrScheduleCriteriaFields";
	public static final String PMP_SESSION_ACTIVITY_MAPPING = "PMPSessionToActivityHistoryMapping";
	public static final String ME_TRACKER_ACTIVITY_MONITORING_REPORTS = "METrackerActivityMonitoringReports";
	//uvh mapping
	public static final String UVH_VALUES = "UVHValues";
	/*
	 *UploadFilterPros information
	 */
	public static final String UPLOAD_FILTER_PROPERTIES = "UploadFilterProperties";

	/*
	 *For Distributed Connection configuration
	 */
	public static final String CONNECTION_CONFIGURATION_TABLE="ELAConnectionConfiguration";
	public static final String WORKER_THREAD_CONFIGURATION_TABLE="ELAWorkerThreadConfiguration";

	/*
	 *#LC SYNCHRONIZATION
	 */
	public static final String LC_BASE_SYNC_TABLE="LCSyncDataHolder";
	/**
	 * Each LC*SyncDataHolder string names a different table. No two fields in this block share a
	 * value.
	 */
	public static final String LC_DEVICE_SYNC_TABLE="LCExtendedSyncDataHolder";
	public static final String LC_APP_SYNC_TABLE="LCAppSyncDataHolder";
	public static final String LC_ADDON_SYNC_TABLE="LCAddonSyncDataHolder";
	public static final String LC_PORT_SYNC_TABLE="LCPortSyncDataHolder";
	public static final String LC_REMOTE_ADDON_DEVICE_SYNC_TABLE="LCRemoteAddonDeviceSyncDataHolder";
	public static final String LC_REMOTE_APP_DEVICE_SYNC_TABLE="LCRemoteAppDeviceSyncDataHolder";

	public static final String LC_LOG_FORMAT_SYNC_TABLE="LCLogFormatSyncDataHolder";
	//Cloud collection
	public static final  String  CLOUD_DETAILS = "CloudDetails";
	public static final  String CLOUD_ACCOUNTS = "CloudAccounts";
	public static final  String  AWS_BUCKET_REGION = "ELAAWSBucketLocation";

	public static final  String  TAG_DETAILS = "TagDetails";
	public static final  String  TAG_NOTE = "TagNote";

	//MySQL
	public static final String MYSQL_DISCOVERED_SERVERS = "MySQLDiscoveredServers";
	public static final String MYSQL_LOG_INFO = "MySQLLogInfo";
	public static final String MYSQL_CONFIGURED_SERVERS = "MySQLServers";
	public static final String MYSQL_CREDENTIAL_INFO = "MySQLCredentialConfigInfo";
	public static final String MYSQL_LOG_AUDIT = "MySQLLogAuditDetails";
	public static final String MYSQL_DISCSERVER_LOG_MAPPING = "MySQLDiscoveredServerLogMapping";
	public static final String MYSQL_SERVER_LOG_MAPPING = "MySQLServerLogMapping";

	public static final String LOW_CPU_NOTIFICATION_SETTINGS = "LowCPUNotificationSettings";
	public static final String GEO_INFO_DETAILS = "GeoInfoDetails";
	public static final String ADS_PRODUCT_APIS = "ADSProductAPIs";
	public static final String ACTION_VS_EMBER_TABLE = "ADSActionVsEmberTable";

	//Log filters
	public static final String SYSLOGFILTER = "SyslogFilter";
	public static final String HOSTFILTER = "HostFilter";
	public static final String HOSTGROUPFILTER = "HostGroupFilter";
	public static final String USERTOSYSLOGFILTER = "UserToSyslogFilter";
	public static final String LOGFILTER = "LogFilter";
	public static final String DEVICETOLOGFILTER = "DeviceToLogFilter";
	public static final String DEVICEGROUPTOLOGFILTER = "DeviceGroupToLogFilter";
	public static final String USERTOLOGFILTER = "UserToLogFilter";
	public static final String FILTERLOGTYPEGROUPS = "FilterLogTypeGroups";

	/**
	 * The Java name says table name, but the string "DBQueryGroup" does not follow the naming of
	 * its neighbours. Search by the string when tracing use.
	 */
	public static final String MAPPER_TABLE_NAME = "DBQueryGroup";
	public static final String SUPPORT_LINKS = "SupportLinks";
	public static final String COMPLIANCE_REPORTS_VS_VIEWS = "ComplianceReportsVsViews";
	public static final String DASHBOARD_SYSTEM_DIAGNOSTICS = "DashboardSystemDiagnostics";
	/**
	 * "ExportScheduleConf2Hosts" and "ExportScheduleConf2HostGroup" differ from
	 * REPORT_EXPORTSCHEDULE2HOSTS and REPORT_EXPORTSCHEDULE2HOSTGROUP, which drop "Conf". These
	 * are four separate tables.
	 */
	public static final String EXPORT_SCHEDULE_TO_HOSTS = "ExportScheduleConf2Hosts";
	public static final String EXPORT_SCHEDULE_TO_HOSTGROUP = "ExportScheduleConf2HostGroup";
	public static final String ELA_DOMAIN_COMPUTER_DETAILS = "ElaDomainComputerDetails";
	public static final String DEVICE_LOG_FLOW_RATE = "DeviceLogFlowRate";
	public static final String DOMAIN_LOG_FLOW_RATE = "DomainLogFlowRate";

	public static final String SHARED_STORAGE_ARCHIVE_CONFIGURATION_HISTORY = "SharedStorageArchiveConfigurationHistory";
	public static final String CENTRALIZED_ARCHIVE_CONFIGURATIONS = "CentralizedArchiveConfigurations";
	public static final String CENTRALIZED_ARCHIVE_SSH_CONFIGURATIONS = "CentralizedArchiveSSHConfigurations";
	public static final String EXTENDED_ARCHIVE_CONFIGURATIONS = "ExtendedArchiveConfigurations";

	/*
	 *ME DB
	 */

	public static final String ELA_SCHEDULES = "ELATableExportSchedules";
	/**
	 * Same string as ELA_SCHEDULES on the line above.
	 */
	public static final String TABLE_EXPORT_SCHEDULES = "ELATableExportSchedules";
	public static final String TABLE_EXPORT_SCHEDULE_CONFIGURATIONS = "ELAExportScheduleConfigurations";
	/**
	 * Distinct from TABLE_EXPORT_SCHEDULE_CONFIGURATIONS above, which has the "ELA" prefix. The
	 * two names reach different tables.
	 */
	public static final String EXPORT_SCHEDULE_CONFIGURATIONS = "ExportScheduleConfigurations";
	public static final String TABLE_SCHEDULE_REPORT_HISTORY = "ELATableExportScheduleHistory";
	public static final String CORRELATION_SCHEDULES = "CorrScheduledReports";
	public static final String REPORT_SCHEDULES = "ScheduledReports";
	public static final String FIM_AGENTREQUEST="FIM_AgentRequest";
	public static final String FIM_AGENTEXCLUDE="FIM_AgentExclude";
	public static final String FIM_TEMPLATES="FIM_Template";
	public static final String FIM_TEMPLATE_INCLUDE="FIM_TemplateRequest";
	public static final String FIM_TEMPLATE_EXCLUDE="FIM_TemplateExclude";
	public static final String FIM_PLATFORMS="FIM_Platforms";
	/**
	 * Unlike the table names around them, this field and the next hold column names.
	 */
	public static final String FIM_PLATFORMS_ID="ID";
	public static final String FIM_PLATFORMS_NAME="NAME";
	public static final String FIM_TEMPLATE_MAPING="FIM_AgentTemplateMapping";
	public static final String EVENTLOG_REPORTS = "EventLogReports";
	public static final String EVENTLOG_REPORTGROUPS = "EventLogReportGroups";
	/**
	 * Same string as REPORT_TASK_DETAILS in the earlier reports block.
	 */
	public static final String REPORT_TASKDETAILS="TaskDetails";
	public static final String USERGROUP="UserGroup";
	public static final String REPORTS_FORMAT_TO_DEFAULT_REPORT_MAPPING="ReportsFormat2DefaultReportMapping";
	public static final String REPORT_MODULES="ReportsModules";
	public static final String REPORT_FORMATS="ReportsFormats";
	public static final String EVENTLOG_REPORT_TO_HOSTGROUP="EventLogReports2HostGroup";
	public static final String EVENTLOG_REPORT_TO_HOST="EventLogReports2Hosts";
	/**
	 * Same string as REPORTS_VIEWS near the end.
	 */
	public static final String REPORT_VIEWS = "ReportsViews";
	public static final String REPORT_VIEWS_DATA = "ReportsViewsData";
	public static final String REPORT_VIEWS_DATA_REP="ReportsViewsDataRep";
	public static final String REPORT_VIEWS_ROWS="ReportsViewsRows";
	public static final String REPORT_VIEWS_COLUMN="ReportsViewsColumn";
	public static final String REPORT_VIEWS_COLUMN_VALUES="ReportsViewsColumnValues";
	public static final String MULTIREPORT_VIEW_MAPPING = "MultiReportViewMapping";
	public static final String QUICKLINK_MAPPING = "QuickLinkMapping";
	public static final String DASHBOARD_REPORTS="DashboardFwReports";
	public static final String DASHBOARD_REPORTS_GROUPS="DashboardFwReportGroups";
	public static final String DASHBOARD_REPORTS_VIEWS_MAPPING="DashboardReportsViewMapping";
	public static final String ELA_REPORT_FAVOURITES="ELAReportsFavourites";
	public static final String ELA_REPORT_DEFAULTS="ELAReportsDefaults";
	/**
	 * See EXPORT_SCHEDULE_TO_HOSTS: these strings have no "Conf", so they name other tables.
	 */
	public static final String REPORT_EXPORTSCHEDULE2HOSTGROUP="ExportSchedule2HostGroup";
	public static final String REPORT_EXPORTSCHEDULE2HOSTS="ExportSchedule2Hosts";
	/**
	 * Same string as REPORTS_SCHEDULE_TO_REPORTS near the end.
	 */
	public static final String REPORT_EXPORTSCHEDULE2REPORTS="ExportSchedule2Reports";
	public static final String USER_EVENTLOG_REPORTGROUPS="UserEventLogReportGroups";
	public static final String USER_EVENTLOG_REPORTS="UserEventLogReports";
	public static final String REPORT_FORMATS_DEVICE_MAPPING = "ReportsFormatsToDeviceTypeMapping";
	public static final String REMOTEHOSTS = "RemoteHost";

	/**
	 * Distinct from ALERT_NOTIFICATION_SMS_CONFIG and from SMS_PROVIDERS below. The three
	 * SMS-related names reach three tables.
	 */
	public static final String NOTIFICATION_SMS_SETTINGS = "SmsServerSettings";
	public static final String SMS_PROVIDERS = "ADSSMSProvider";
	/*
	 *Log flow rate info
	 */

	public static final String ELA_LOGFLOWRATE = "ELALogFlowRateDetails";

	/*
	 *	event log info for agent collected import
	 */

	public static final String EVTDISCOVEREDFILESINFO = "ELAWindowsEvtFilesInfo";

	/**
	 * Each archive field from here to ES_ARCHIVE_LOADER holds a different string. None of them
	 * repeats COMMON_ARCHIVED_TABLESINFO.
	 */
	public static final String SYS_ARCHIVED_FILES = "SysArchivedFiles";
	/*
	*	Archive data details for different servers
	*/
       public static final String ARCHIVE_CONFIGURED_SERVERS = "ArchiveConfiguredServers";
	/*
	*	Archive data details for flat files ( agent less and agent based collected data )
	*/
       public static final String ARCHIVE_FLAT_FILES = "ArchiveFlatFiles";
	/*
	*	Archive loader like archive_loader,es_archive_loader
	*/
       public static final String ARCHIVE_LOADER = "ArchiveLoader";


       /* AWS related requirment config */
	 public static final String  ARCHIVE_CONFIGURATIONS = "ArchiveConfigurations";
	 public static final String  AWS_STORAGE_ARCHIVE_CONFIGURATION_HISTORY = "AWSStorageArchiveConfigurationHistory";
	public static final String ARCHIVE_FILES_REPOSITORY           = "ArchiveFilesRepository";
	public static final String DEVICE_ARCHIVE_CONFIG_MAPPING = "DeviceArchiveConfigMapping";
	public static final String GROUP_ARCHIVE_CONFIG_MAPPING = "GroupArchiveConfigMapping";
	/**
	 * Holds "ESLoader", not a variant of ARCHIVE_LOADER's "ArchiveLoader". The two are separate
	 * tables.
	 */
	public static final String ES_ARCHIVE_LOADER = "ESLoader";

       /**
        * The string uses an underscore and differs from REPORT_TASK_INPUT ("ReportTaskInput").
        */
       public static final String TASK_INPUT = "Task_Input";
	public static final String CALENDAR = "Calendar";
	public static final String PERIODIC = "Periodic";
	public static final String REPORTS_VIEWS="ReportsViews";
	/**
	 * The string has a lower-case "to" in the middle. Keep the exact case when reusing it.
	 */
	public static final String REPORTS_USER_TO_GROUPS="UsertoPreGroups";
	/**
	 * Same string as REPORT_EXPORTSCHEDULE2REPORTS.
	 */
	public static final String REPORTS_SCHEDULE_TO_REPORTS="ExportSchedule2Reports";
	public static final String OLD_FAVIORITE_REPORT="ImpGroupstoReport";

	/**
	 * Table name and two of its column names laid out as flat fields rather than as a nested
	 * holder. The column strings are plain upper case.
	 */
	public static final String SEARCH_LOGTYPE = "Search_LogTypes";
	public static final String SEARCH_LOGTYPE_LOGTYPE = "LOGTYPE";
	public static final String SEARCH_LOGTYPE_VIEW_NAME = "VIEW_NAME";
}
