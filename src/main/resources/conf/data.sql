-- Rows the code looks up by a fixed name and never creates itself, added after the tables
-- (RelationalAPI). Each insert is skipped when the named row exists, so running the file again
-- changes nothing.

-- Authentication: the service, password rule, password and account profiles, and roles named by callers.
INSERT INTO AaaService (NAME) VALUES ('System') ON CONFLICT DO NOTHING;
INSERT INTO AaaPasswordRule (NAME) VALUES ('Normal') ON CONFLICT DO NOTHING;
INSERT INTO AaaPasswordProfile (NAME, PASSWDRULE_ID) SELECT p.NAME, r.PASSWDRULE_ID FROM (VALUES ('Profile 1'), ('Profile 2'), ('Lock_Out_Profile')) AS p (NAME) CROSS JOIN AaaPasswordRule r WHERE r.NAME = 'Normal' ON CONFLICT DO NOTHING;
INSERT INTO AaaAccAdminProfile (NAME) VALUES ('Profile 2'), ('Lock_Out_Profile') ON CONFLICT DO NOTHING;
INSERT INTO AaaRole (NAME) VALUES ('Administrator'), ('DomainUser'), ('Admin') ON CONFLICT DO NOTHING;

-- Credential kinds, looked up by AUTH_TYPE_NAME; the framework's own kinds fall back to their
-- handlers, the others name theirs. Credential consumers, looked up by CONSUMER_NAME.
INSERT INTO ADSAuthCredentialTypes (AUTH_TYPE_NAME, HANDLER_CLASS) VALUES ('OAUTH2', NULL), ('KEY_BASED', NULL), ('SSH', NULL), ('SSH_PRIVATE_KEY', NULL), ('DOMAIN', NULL), ('AWS', 'com.calvodex.itsf.common.credential.cloudaccounts.aws.AWSCredentialHandler'), ('SALESFORCE', 'com.calvodex.itsf.common.credential.cloudaccounts.salesforce.SalesforceCredentialHandler'), ('UEM', 'com.calvodex.itsf.common.credential.uem.UEMCredentialHandler'), ('UEM_CLOUD', 'com.calvodex.itsf.common.credential.uem.UEMCloudCredentialHandler') ON CONFLICT DO NOTHING;
INSERT INTO ADSCredentialConsumers (CONSUMER_NAME, CLASS_NAME) VALUES ('CUSTOM_APPLICATION', 'com.calvodex.wsmfw.apf.integration.connection.impl.APFCustomCredentialImpl') ON CONFLICT DO NOTHING;

-- Data-security admin notifications, by the ids of NotificationManager, each with its class.
INSERT INTO DspNotification (NOTIFICATION_ID, NAME, CLASS_NAME) VALUES (1, 'AgentRunning', 'com.calvodex.dsp.framework.objects.notification.AgentRunningNotification'), (2, 'AgentInstalled', 'com.calvodex.dsp.framework.objects.notification.AgentInstalledNotification'), (3, 'OutdatedAgent', 'com.calvodex.dsp.framework.objects.notification.OutdatedAgentNotification'), (4, 'AgentHTTP', 'com.calvodex.dsp.framework.objects.notification.AgentHTTPNotification'), (5, 'AgentDisabled', 'com.calvodex.dsp.framework.objects.notification.AgentDisabledNotification'), (6, 'AgentAddRemove', 'com.calvodex.dsp.framework.objects.notification.AgentAddRemoveNotification'), (7, 'DefaultAdminPassword', 'com.calvodex.dsp.framework.objects.notification.DefaultAdminPasswordNotification'), (8, 'DefaultPasswordChange', 'com.calvodex.dsp.framework.objects.notification.DefaultPasswordChangeNotification'), (9, 'ServerDiskSpace', 'com.calvodex.dsp.framework.objects.notification.ServerDiskSpaceNotification'), (10, 'StopEventCollection', 'com.calvodex.dsp.framework.objects.notification.StopEventCollectionNotification') ON CONFLICT DO NOTHING;

-- Windows discovery: the object categories looked up by CATEGORY_NAME, the directory attributes
-- and the columns they fill, in the order of each category's upload.
INSERT INTO ELAWindowsDiscoveryCategories (CATEGORY_ID, CATEGORY_NAME) VALUES (1, 'WINDOWS_COMPUTERS'), (2, 'WINDOWS_CONTAINERS'), (3, 'WINDOWS_DOMAIN_USERS'), (4, 'WINDOWS_DOMAIN_GROUPS'), (5, 'WINDOWS_WORKGROUP_COMPUTERS') ON CONFLICT DO NOTHING;
INSERT INTO ELAWindowsAttributeDetails (ATTRIBUTE_ID, ATTRIBUTE_NAME, COLUMN_NAME, TRANSFORM_CLASS, TRANSFORM_METHOD) VALUES (1, 'name', 'NAME', NULL, NULL), (2, NULL, 'DOMAIN_ID', 'com.calvodex.itsf.common.settings.domainconfig.domains.util.WindowsDomainDefaultValuesImpl', 'getDomainID'), (3, 'distinguishedName', 'DISTINGUISHEDNAME', NULL, NULL), (4, 'objectGUID', 'OBJECT_GUID', NULL, NULL), (5, 'distinguishedName', 'OBJECTROOT_DN', 'com.calvodex.itsf.common.discovery.windows.WindowsFieldConverter', 'getParentDNFromDN'), (6, 'dNSHostName', 'DNS_NAME', NULL, NULL), (7, 'operatingSystem', 'OPERATINGSYSTEM', NULL, NULL), (8, 'operatingSystem', 'OS_TYPE', 'com.calvodex.itsf.common.discovery.windows.WindowsFieldConverter', 'getOperatingSystemType'), (9, 'userAccountControl', 'USERACCOUNTCONTROL', NULL, NULL), (10, 'sAMAccountName', 'SAMACCOUNTNAME', NULL, NULL), (11, NULL, 'WORKGROUP_ID', 'com.calvodex.itsf.common.settings.domainconfig.workgroups.util.WindowsWorkgroupDefaultValuesImpl', 'getWorkgroupID') ON CONFLICT DO NOTHING;
INSERT INTO ELAWindowsAttributeMapping (CATEGORY_ID, ATTRIBUTE_ID, ATTRIBUTE_ORDER) VALUES (1, 2, 1), (1, 1, 2), (1, 6, 3), (1, 3, 4), (1, 4, 5), (1, 7, 6), (1, 8, 7), (1, 9, 8), (1, 5, 9), (2, 2, 1), (2, 1, 2), (2, 3, 3), (2, 4, 4), (2, 5, 5), (3, 2, 1), (3, 1, 2), (3, 10, 3), (3, 3, 4), (3, 4, 5), (3, 5, 6), (4, 2, 1), (4, 1, 2), (4, 3, 3), (4, 4, 4), (4, 5, 5), (5, 11, 1), (5, 1, 2), (5, 8, 3) ON CONFLICT DO NOTHING;

-- Log part: the one row of archive settings (ArchiveConfigurationManager reads it at start), with
-- the defaults of ExtendedArchiveConfiguration.
INSERT INTO ExtendedArchiveConfigurations (ARCHIVE_NOTIFIER_EMAIL, ARCHIVE_FILE_SIZE_LIMIT, ARCHIVE_FILE_SIZE_MODE, NUMBER_OF_FILES_LIMIT, LOADING_PROCESSOR_THREADS, LAST_RETENTION_SCHEDULE_TIME, INDEX_DATA_AVAILABLE_START_TIME) SELECT NULL, 250, 'MB', 8, 1, 0, 0 WHERE NOT EXISTS (SELECT 1 FROM ExtendedArchiveConfigurations);

-- Log part: settings read at start (EAService.getProductNotificationDetails and the MITRE toggle);
-- alerts off, thresholds at the defaults of RecordStore (100 cached records) and DiskSpaceMonitor
-- (5 GB), the MITRE parser at the default of ProductConfigurationManager.
INSERT INTO CacheRecordNotification (IS_ENABLED, THRESHOLD) SELECT FALSE, '100' WHERE NOT EXISTS (SELECT 1 FROM CacheRecordNotification);
INSERT INTO LowDiskSpaceNotification (IS_ENABLED, THRESHOLD) SELECT FALSE, '5' WHERE NOT EXISTS (SELECT 1 FROM LowDiskSpaceNotification);
INSERT INTO ProductConfigurations (CONF_NAME, CONF_VALUE, DEFAULT_CONF_VALUE) SELECT 'EC_MitreParserEnabled', 'Disabled', 'Disabled' WHERE NOT EXISTS (SELECT 1 FROM ProductConfigurations WHERE CONF_NAME = 'EC_MitreParserEnabled');

-- Threat store and data store classes (StoreSwitchHandler switches them), as in ObjectFactory.properties.
INSERT INTO ADSClassLoader (MODULE_NAME, IMPL_CLASS) SELECT m.MODULE_NAME, m.IMPL_CLASS FROM (VALUES ('THREAT_STORE_CLASS', 'com.calvodex.ela.server.threat.data.JVMThreatStore'), ('THREAT_DATA_CLASS', 'com.calvodex.ela.server.threat.data.JVMDataStore')) AS m (MODULE_NAME, IMPL_CLASS) WHERE NOT EXISTS (SELECT 1 FROM ADSClassLoader a WHERE a.MODULE_NAME = m.MODULE_NAME);

-- Log part: the default archive policy (EAService reads its flat-file location at start), with the
-- field defaults of ArchiveConfiguration, local folders under server.dir/archive, the name empty as
-- in ArchiveConfigurationManager.newConfig.
INSERT INTO ArchiveConfigurations (CONFIG_PRIORITY, CONFIG_NAME, ARCHIVE_ZIPFILES_LOCATION, LOCATION_TYPE, ARCHIVE_STORE_RETENTION_TIME, ARCHIVE_STORE_RETENTION_MODE, IS_DEFAULT_CONFIG, ENABLE_ARCHIVING, IS_ENABLED, ENABLE_ARCHIVE_ENCRYPTION, ARCHIVE_LOG_TYPE, ARCHIVE_FLATFILES_LOCATION, LOADED_ARCHIVE_RETENTION_TIME, LOADED_ARCHIVE_RETENTION_MODE, FILE_CREATION_INTERVAL_TIME, FILE_CREATION_INTERVAL_MODE, ZIP_CREATION_INTERVAL_TIME, ZIP_CREATION_INTERVAL_MODE, ENABLE_ARCHIVE_TIMESTAMPING, NATIVE_HANDLE_FOR_ARCHIVE, ENABLE_INTEGRITY, SERVER_ID) SELECT 1, '', 'archiveZipFiles', 1, -1, 'YEARS', TRUE, TRUE, TRUE, FALSE, 'RAWLOG_AND_FIELDS', 'archiveFlatFiles', 7, 'DAYS', 8, 'HOURS', 1, 'DAYS', FALSE, TRUE, FALSE, 0 WHERE NOT EXISTS (SELECT 1 FROM ArchiveConfigurations WHERE IS_DEFAULT_CONFIG);

-- Log part: the collector kinds LCCommonDataProvider looks up by CATEGORY_IDENTITY, and the
-- log-collector settings read at start: auto upgrade off; the event listener's packet buffer
-- (LocalUDPServer) as large as its other two buffers, 7 KB.
INSERT INTO ELALogCollectorType (CATEGORY_IDENTITY) SELECT c.CATEGORY_IDENTITY FROM (VALUES ('LOCALNATIVECOLLECTOR'), ('LOCALJDKCOLLECTOR'), ('REMOTENATIVECOLLECTOR')) AS c (CATEGORY_IDENTITY) WHERE NOT EXISTS (SELECT 1 FROM ELALogCollectorType t WHERE t.CATEGORY_IDENTITY = c.CATEGORY_IDENTITY);
INSERT INTO LogCollectorConfiguration (CONF_NAME, CONF_VALUE) VALUES ('AGENT_AUTO_UPGRADE', 'false'), ('LOGPACKET_BUFFERSIZE', '7168') ON CONFLICT DO NOTHING;

-- Log part: the built-in local native collector, the default one LCCommonDataProvider looks up by
-- type (ISDEFAULT, ISINBUILD) and that new syslog ports are mapped to, on node 1 as its
-- localNativeCollectorNodeId.
INSERT INTO ELALogCollectors (TYPE_ID, MACHINE_IDENTITY, ISDEFAULT, ISINBUILD) SELECT t.TYPE_ID, 1, TRUE, TRUE FROM ELALogCollectorType t WHERE t.CATEGORY_IDENTITY = 'LOCALNATIVECOLLECTOR' AND NOT EXISTS (SELECT 1 FROM ELALogCollectors c WHERE c.TYPE_ID = t.TYPE_ID AND c.ISDEFAULT);

-- Log part: the built-in local JDK collector, the default one LCCommonDataProvider looks up by
-- type and that LogCollectorUtil.handleDeviceMigration moves with the native one, on node 1.
INSERT INTO ELALogCollectors (TYPE_ID, MACHINE_IDENTITY, ISDEFAULT, ISINBUILD) SELECT t.TYPE_ID, 1, TRUE, TRUE FROM ELALogCollectorType t WHERE t.CATEGORY_IDENTITY = 'LOCALJDKCOLLECTOR' AND NOT EXISTS (SELECT 1 FROM ELALogCollectors c WHERE c.TYPE_ID = t.TYPE_ID AND c.ISDEFAULT);

-- Log part: agent settings read at start by LCCommonDataProvider, at its field defaults (access
-- level NORESTRICTION, stored as 10; sync interval 300 seconds).
INSERT INTO LogCollectorConfiguration (CONF_NAME, CONF_VALUE) VALUES ('LCSYNC_AGENT_ACCESSLEVEL', '10'), ('LCSYNC_AGENT_SYNCINTERVAL', '300') ON CONFLICT DO NOTHING;

-- Log part: the database data window in days (ServerUtil, DBRetentionManager), at the fallback of
-- BackUp.getDWS; the cached-record poll timing in seconds, at the default of RecordStore.
INSERT INTO DataManagementTiming (TIMER_NAME, TIMESTAMP) VALUES ('SYS_DATA_WINDOW', '32') ON CONFLICT DO NOTHING;
INSERT INTO SystemConfigurations (CONF_NAME, CONF_VALUE) VALUES ('DataPoller_DynamicTiming', '300') ON CONFLICT DO NOTHING;

-- Log part: the disk-usage categories of SystemDiagnosticsConstants.DUCATEGORIES with their
-- analyzers, the attributes ELADiskSpaceCalculator measures, and each category with each attribute.
INSERT INTO ELADUCategories (CATEGORY_ID, CATEGORY_IMPLEMENTATION, CATEGORY_NAME, CATEGORY_DESCRIPTION) VALUES (1, 'com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.modules.ArchiveDUAnalyzer', 'ARCHIVE', 'ARCHIVE'), (2, 'com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.modules.IndexDUAnalyzer', 'INDEX', 'INDEX'), (3, 'com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.modules.DatabaseDUAnalyzer', 'DATABASE', 'DATABASE'), (4, 'com.calvodex.ela.server.settings.systemdiagnostics.diskutilization.modules.ProductDUAnalyzer', 'PRODUCT', 'PRODUCT') ON CONFLICT DO NOTHING;
INSERT INTO ELADUAttributes (ATTRIBUTE_ID, ATTRIBUTE_NAME) VALUES (1, 'LOCATION_SPACE'), (2, 'OTHER_USED_SPACE'), (3, 'TOTAL_SPACE'), (4, 'FREE_SPACE') ON CONFLICT DO NOTHING;
INSERT INTO ELADUCategoryAttributeMapping (ATTRIBUTE_ID, CATEGORY_ID, CATEGORY_ATTRIBUTE_ID) SELECT a.ATTRIBUTE_ID, c.CATEGORY_ID, (c.CATEGORY_ID - 1) * 4 + a.ATTRIBUTE_ID FROM ELADUCategories c CROSS JOIN ELADUAttributes a WHERE NOT EXISTS (SELECT 1 FROM ELADUCategoryAttributeMapping m WHERE m.ATTRIBUTE_ID = a.ATTRIBUTE_ID AND m.CATEGORY_ID = c.CATEGORY_ID);

-- Log part: the threat analytics server row ThreatUtil reads at start (ThreatConstants
-- THREAT_ANALYTICS_ROW_ID, provider LOG360CLOUD), disabled with no schedule, and its IP and URL
-- feeds at version 0 as L3CThreatAnalyticsUtils.resetL3CAnalyticsFeedVersion leaves them.
INSERT INTO ThreatAnalyticsServers (ANALYTICS_SERVER_ID, ANALYTICS_SERVER_STATUS, ANALYTICS_SERVER_PROVIDER_ID, ANALYTICS_SERVER_SCHEDULE_ID) VALUES (1, 13, 1, NULL) ON CONFLICT DO NOTHING;
INSERT INTO ThreatAnalyticsFeeds (ANALYTICS_FEED_TYPE, ANALYTICS_FEED_VERSION, ANALYTICS_FEED_CURRENT_FULL_VERSION, ANALYTICS_FEED_SERVER_ID) SELECT f.ANALYTICS_FEED_TYPE, 0, 0, 1 FROM (VALUES ('IP'), ('URL')) AS f (ANALYTICS_FEED_TYPE) WHERE NOT EXISTS (SELECT 1 FROM ThreatAnalyticsFeeds t WHERE t.ANALYTICS_FEED_SERVER_ID = 1 AND t.ANALYTICS_FEED_TYPE = f.ANALYTICS_FEED_TYPE);

-- Log part: the built-in administrator the code names (DefaultCredentialsNotifier,
-- ELAProductDataProvider.getAllDefaultAccounts): login admin of service System in the
-- application's own domain, initial password admin, profiles as AddOrUpdateTechnician gives them; its first name is the user
-- type that PushSocket and DashboardUtil compare with "Administrator".
-- The password is stored as AuthUtil hashes an MD5 password: Base64 of the digest of password and salt.
-- Not in the self-service database (its URL sets server.product), whose code takes login id 1 for its own administrator.
WITH u AS (INSERT INTO AaaUser (FIRST_NAME) SELECT 'Administrator' WHERE NOT EXISTS (SELECT 1 FROM AaaLogin WHERE NAME = 'admin' AND DOMAINNAME = 'EventLog Authentication') AND current_setting('server.product', true) IS DISTINCT FROM 'SelfService' RETURNING USER_ID), us AS (INSERT INTO AaaUserStatus (USER_ID, STATUS, UPDATEDTIME) SELECT USER_ID, 'ACTIVE', 0 FROM u), l AS (INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) SELECT USER_ID, 'admin', 'EventLog Authentication' FROM u RETURNING LOGIN_ID), a AS (INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID, ACCOUNTPROFILE_ID) SELECT l.LOGIN_ID, s.SERVICE_ID, p.ACCOUNTPROFILE_ID FROM l, AaaService s, AaaAccAdminProfile p WHERE s.NAME = 'System' AND p.NAME = 'Profile 2' RETURNING ACCOUNT_ID), ast AS (INSERT INTO AaaAccountStatus (ACCOUNT_ID, STATUS, UPDATEDTIME) SELECT ACCOUNT_ID, 'ACTIVE', 0 FROM a), k AS (SELECT md5(random()::text) AS SALT FROM u), pw AS (INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM, PASSWDPROFILE_ID) SELECT encode(decode(md5('admin' || k.SALT), 'hex'), 'base64'), k.SALT, 'MD5', p.PASSWDPROFILE_ID FROM k, AaaPasswordProfile p WHERE p.NAME = 'Profile 2' RETURNING PASSWORD_ID), ps AS (INSERT INTO AaaPasswordStatus (PASSWORD_ID, STATUS, UPDATEDTIME) SELECT PASSWORD_ID, 'ACTIVE', 0 FROM pw), ap AS (INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) SELECT a.ACCOUNT_ID, pw.PASSWORD_ID FROM a, pw) INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM a, AaaRole r WHERE r.NAME = 'Administrator';
-- Its view as AddOrUpdateTechnician gives an administrator: the system-generated "All Devices" view with full access.
INSERT INTO ELATechnicianViewConfig (USER_ID, VIEW_NAME, IS_EDITABLE, IS_SYSTEMGENERATED, IS_DEFAULT, IS_FULLACCESS, CREATION_TIME, MODIFIED_TIME) SELECT l.USER_ID, 'All Devices', FALSE, TRUE, TRUE, TRUE, 0, 0 FROM AaaLogin l WHERE l.NAME = 'admin' AND l.DOMAINNAME = 'EventLog Authentication' AND NOT EXISTS (SELECT 1 FROM ELATechnicianViewConfig v WHERE v.USER_ID = l.USER_ID AND v.IS_SYSTEMGENERATED AND v.VIEW_NAME = 'All Devices');

-- REST APIs of the log part, served by /RestAPI/* (RestAPIServlet) for this product (ADSProducts row
-- of product.conf's product.name): the web client's /RestAPI/WC/<name> that AdminServerFilter lists
-- and the token call DashboardConstants.GET_DASHBOARD_URL, each by the class of that name; any mTCall.
INSERT INTO ADSProducts (PRODUCT_NAME, DISPLAY_NAME, TAG_NAME) SELECT 'Server', 'Server', 'Server' WHERE NOT EXISTS (SELECT 1 FROM ADSProducts WHERE PRODUCT_NAME = 'Server');
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, CLASS_NAME) SELECT p.PRODUCT_ID, v.API_NAME, v.API_URL, v.CLASS_NAME FROM ADSProducts p CROSS JOIN (VALUES ('ExportAPI', '/RestAPI/WC/ExportAPI', 'com.calvodex.ads.fw.common.export.servlet.ExportAPI'), ('ThreatAnalyticsAPI', '/RestAPI/WC/ThreatAnalyticsAPI', 'com.calvodex.ela.server.threat.analytics.ThreatAnalyticsAPI'), ('AnalysisDetailsAPI', '/RestAPI/WC/AnalysisDetailsAPI', 'com.calvodex.itsf.common.incident.workbench.api.AnalysisDetailsAPI'), ('LSEventsOverviewAPI', '/RestAPI/WC/LSEventsOverviewAPI', 'com.calvodex.itsf.common.dashboard.logsource.api.LSEventsOverviewAPI'), ('GetDashboard', '/RestAPI/GetDashboard', 'com.adventnet.sa.webclient.api.GetDashboard')) AS v (API_NAME, API_URL, CLASS_NAME) WHERE p.PRODUCT_NAME = 'Server' AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_URL = v.API_URL);
-- The administrator role (OPDelegationImpl), held by the built-in admin as AddOrUpdateTechnician gives
-- an administrator, with the analysis view action (AnalysisDataHandler) that opens AnalysisDetailsAPI.
INSERT INTO ADSRoles (ROLE_NAME) SELECT 'administrator.ela.role' WHERE NOT EXISTS (SELECT 1 FROM ADSRoles WHERE ROLE_NAME = 'administrator.ela.role');
INSERT INTO ADSTechnicianDelegatedRoles (ROLE_ID, USER_ID) SELECT r.ROLE_ID, l.USER_ID FROM ADSRoles r, AaaLogin l WHERE r.ROLE_NAME = 'administrator.ela.role' AND l.NAME = 'admin' AND l.DOMAINNAME = 'EventLog Authentication' AND NOT EXISTS (SELECT 1 FROM ADSTechnicianDelegatedRoles d WHERE d.ROLE_ID = r.ROLE_ID AND d.USER_ID = l.USER_ID);
INSERT INTO ADSActions (ACTION_NAME) SELECT 'VIEW_ANALYSIS' WHERE NOT EXISTS (SELECT 1 FROM ADSActions WHERE ACTION_NAME = 'VIEW_ANALYSIS');
INSERT INTO ADSRoleVsActions (ROLE_ID, ACTION_ID) SELECT r.ROLE_ID, a.ACTION_ID FROM ADSRoles r, ADSActions a WHERE r.ROLE_NAME = 'administrator.ela.role' AND a.ACTION_NAME = 'VIEW_ANALYSIS' AND NOT EXISTS (SELECT 1 FROM ADSRoleVsActions x WHERE x.ROLE_ID = r.ROLE_ID AND x.ACTION_ID = a.ACTION_ID);
INSERT INTO ADSActionVsAPI (ACTION_ID, API_ID) SELECT a.ACTION_ID, p.API_ID FROM ADSActions a, ADSProductAPIs p WHERE a.ACTION_NAME = 'VIEW_ANALYSIS' AND p.API_URL = '/RestAPI/WC/AnalysisDetailsAPI' AND NOT EXISTS (SELECT 1 FROM ADSActionVsAPI x WHERE x.ACTION_ID = a.ACTION_ID AND x.API_ID = p.API_ID);

-- Log part: the fields the field repository indexes for the host types of the local collector's
-- records (LogDataIndexer): TIME, which names the log index and bounds the search, and the
-- priority fields LogCollectionFilterUtils names for Windows and Syslog.
INSERT INTO Search_FormatFields (LOGTYPE, FIELDS, VIEW_FIELDS, INDEX_FIELDS) SELECT t.LOGTYPE, t.FIELDS, t.FIELDS, t.FIELDS FROM (VALUES ('Windows', 'TIME,EVENTID,SEVERITY,TYPE,SOURCE,USERNAME'), ('Unix', 'TIME,SEVERITY,FACILITY,SOURCE,USERNAME')) AS t (LOGTYPE, FIELDS) WHERE NOT EXISTS (SELECT 1 FROM Search_FormatFields s WHERE s.LOGTYPE = t.LOGTYPE);

-- Log part: the alert list, UI table Table035 (AlertTableModel, AlertTableStructureModel) with the
-- columns AlertTableStructureModel.REMOVABLE_COLUMN names as configured, opened to the administrator
-- role by the action AlertUtil.hasAllAlertsViewAccess checks, VIEW_ALL_ALERTS.
INSERT INTO ADSUITableDetails (NAME, STRUCTURE_HANDLER_CLASS, DATA_HANDLER_CLASS) VALUES ('Table035', 'com.calvodex.ela.webclient.ember.servlet.data.table.model.database.alert.AlertTableStructureModel', 'com.calvodex.ela.webclient.ember.servlet.data.table.model.database.alert.AlertTableModel') ON CONFLICT DO NOTHING;
INSERT INTO ADSUIColumnConfigurations (TABLEID, INDEX, COLUMN_TABLENAME, COLUMNNAME) SELECT t.TABLEID, c.INDEX, 'AlertTable', c.COLUMNNAME FROM ADSUITableDetails t CROSS JOIN (VALUES (1, 'NF_ID'), (2, 'SOURCE'), (3, 'ASSIGNED_TO_NAME'), (4, 'ASSIGNED_TO'), (5, 'STATE'), (6, 'NF_NAME'), (7, 'EXECUTION_ID')) AS c (INDEX, COLUMNNAME) WHERE t.NAME = 'Table035' AND NOT EXISTS (SELECT 1 FROM ADSUIColumnConfigurations x WHERE x.TABLEID = t.TABLEID AND x.COLUMNNAME = c.COLUMNNAME);
INSERT INTO ADSActions (ACTION_NAME) SELECT 'VIEW_ALL_ALERTS' WHERE NOT EXISTS (SELECT 1 FROM ADSActions WHERE ACTION_NAME = 'VIEW_ALL_ALERTS');
INSERT INTO ADSRoleVsActions (ROLE_ID, ACTION_ID) SELECT r.ROLE_ID, a.ACTION_ID FROM ADSRoles r, ADSActions a WHERE r.ROLE_NAME = 'administrator.ela.role' AND a.ACTION_NAME = 'VIEW_ALL_ALERTS' AND NOT EXISTS (SELECT 1 FROM ADSRoleVsActions x WHERE x.ROLE_ID = r.ROLE_ID AND x.ACTION_ID = a.ACTION_ID);
INSERT INTO ADSActionVsEmberTable (ACTION_ID, TABLE_ID) SELECT a.ACTION_ID, t.TABLEID FROM ADSActions a, ADSUITableDetails t WHERE a.ACTION_NAME = 'VIEW_ALL_ALERTS' AND t.NAME = 'Table035' AND NOT EXISTS (SELECT 1 FROM ADSActionVsEmberTable x WHERE x.ACTION_ID = a.ACTION_ID AND x.TABLE_ID = t.TABLEID);

-- The framework's UI table data of the web client (AdminServerFilter's /RestAPI/WC/GetTableData),
-- opened through each action a UI table is opened to (ADSActionVsEmberTable, e.g. VIEW_ALL_ALERTS).
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, CLASS_NAME) SELECT p.PRODUCT_ID, 'GetTableData', '/RestAPI/WC/GetTableData', 'com.calvodex.ads.fw.common.table.servlet.GetTableData' FROM ADSProducts p WHERE p.PRODUCT_NAME = 'Server' AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_URL = '/RestAPI/WC/GetTableData');
INSERT INTO ADSActionVsAPI (ACTION_ID, API_ID) SELECT DISTINCT t.ACTION_ID, p.API_ID FROM ADSActionVsEmberTable t, ADSProductAPIs p WHERE p.API_URL = '/RestAPI/WC/GetTableData' AND NOT EXISTS (SELECT 1 FROM ADSActionVsAPI x WHERE x.ACTION_ID = t.ACTION_ID AND x.API_ID = p.API_ID);

-- Log part: report export settings that EAService copies to system properties, at the defaults of
-- ProductConfigurationManager (20000 rows a report export, scheduled reports zipped).
INSERT INTO ProductConfigurations (CONF_NAME, CONF_VALUE, DEFAULT_CONF_VALUE) SELECT 'EC_pdfDirect', '20000', '20000' WHERE NOT EXISTS (SELECT 1 FROM ProductConfigurations WHERE CONF_NAME = 'EC_pdfDirect');
INSERT INTO ProductConfigurations (CONF_NAME, CONF_VALUE, DEFAULT_CONF_VALUE) SELECT 'EC_pdfReport', 'false', 'false' WHERE NOT EXISTS (SELECT 1 FROM ProductConfigurations WHERE CONF_NAME = 'EC_pdfReport');

-- Log part: the custom correlation rule and action categories that the rule and action forms file
-- new entries under (CorrelationAdapterImpl, CorrelationConfigHandler).
INSERT INTO CorrRuleCategory (DISPLAY_NAME, IS_SYSTEMGENERATED, IS_ENABLED) SELECT 'ela.correlation.categories.rule.0', TRUE, TRUE WHERE NOT EXISTS (SELECT 1 FROM CorrRuleCategory WHERE DISPLAY_NAME = 'ela.correlation.categories.rule.0');
INSERT INTO CorrActionCategory (DISPLAY_NAME, IS_SYSTEMGENERATED) SELECT 'ela.correlation.categories.action.0', TRUE WHERE NOT EXISTS (SELECT 1 FROM CorrActionCategory WHERE DISPLAY_NAME = 'ela.correlation.categories.action.0');

-- ===== Log part: log-source configuration =====
-- The web client's API classes of the log part's log-source configuration screens, each at
-- /RestAPI/WC/<its name> (or the name the code gives it), with the action that opens it; the
-- actions are held by the administrator role (its grant of every action, below).
INSERT INTO ADSActions (ACTION_NAME) SELECT a.ACTION_NAME FROM (VALUES ('AGENTS'), ('CLOUD_ACCOUNTS'), ('FIM_CONFIG'), ('LISTENER_PORTS'), ('MANAGE_LOG_IMPORTS'), ('ME_APPS'), ('OTHER_APPS'), ('OTHER_DEVICES'), ('PRODUCT_SETTINGS_FULL_ACCESS'), ('SECURITY_APPS'), ('VM_MANAGEMENT')) AS a (ACTION_NAME) WHERE NOT EXISTS (SELECT 1 FROM ADSActions x WHERE x.ACTION_NAME = a.ACTION_NAME);
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, CLASS_NAME, MTCALL_VALUE) SELECT p.PRODUCT_ID, v.API_NAME, v.API_URL, v.CLASS_NAME, v.MTCALL_VALUE FROM ADSProducts p CROSS JOIN (VALUES
 ('RLCollectorConfigurationServlet', '/RestAPI/WC/RLCollectorConfigurationServlet', 'com.calvodex.itsf.common.servlet.RLCollectorConfigurationServlet', NULL),
 ('SyslogPortManagerServlet', '/RestAPI/WC/SyslogPortManagerServlet', 'com.calvodex.itsf.common.settings.portconfig.SyslogPortManagerServlet', NULL),
 ('ELAExternalAppHandlerAPI', '/RestAPI/WC/ELAExternalAppHandlerAPI', 'com.calvodex.ela.server.settings.general.ELAExternalAppHandlerAPI', NULL),
 ('LogFilterActionAPI', '/RestAPI/WC/LogFilterActionAPI', 'com.calvodex.itsf.common.settings.lcfilter.servlet.LogFilterActionAPI', NULL),
 ('LogFilterDetailsAPI', '/RestAPI/WC/LogFilterDetailsAPI', 'com.calvodex.itsf.common.settings.lcfilter.servlet.LogFilterDetailsAPI', NULL),
 ('LogFilterImportAPI', '/RestAPI/WC/LogFilterImportAPI', 'com.calvodex.itsf.common.settings.lcfilter.servlet.LogFilterImportAPI', NULL),
 ('CustomLogFormatAPI', '/RestAPI/WC/CustomLogFormatAPI', 'com.calvodex.itsf.common.settings.customformat.servlet.CustomLogFormatAPI', NULL),
 ('CustomLogParsingServletAPI', '/RestAPI/WC/CustomLogParsingServletAPI', 'com.calvodex.itsf.common.settings.customparser.servlet.CustomLogParsingServletAPI', NULL),
 ('ImportLogAPI', '/RestAPI/WC/ImportLogAPI', 'com.calvodex.itsf.common.settings.importlog.api.ImportLogAPI', NULL),
 ('ApplicationConfigAPI', '/RestAPI/WC/ApplicationConfigAPI', 'com.calvodex.itsf.common.settings.application.api.ApplicationConfigAPI', NULL),
 ('ApplicationDataAPI', '/RestAPI/WC/ApplicationDataAPI', 'com.calvodex.itsf.common.settings.application.api.ApplicationDataAPI', NULL),
 ('SecurityAppServlet', '/RestAPI/WC/SecurityAppServlet', 'com.calvodex.ela.webclient.ember.servlet.config.settings.securityapp.SecurityAppServlet', NULL),
 ('MEApplicationAPI', '/RestAPI/WC/MEApplicationAPI', 'com.calvodex.ela.webclient.ember.servlet.settings.MEApplicationAPI', NULL),
 ('VCenterServlet', '/RestAPI/WC/VCenterServlet', 'com.calvodex.ela.webclient.ember.servlet.config.settings.vcenter.VCenterServlet', NULL),
 ('SnmpConfigAPI', '/RestAPI/WC/SnmpConfigAPI', 'com.calvodex.itsf.common.servlet.settings.snmp.SnmpConfigAPI', NULL),
 ('SnmpDiscoveryAPI', '/RestAPI/WC/SnmpDiscoveryAPI', 'com.calvodex.itsf.common.servlet.settings.snmp.SnmpDiscoveryAPI', NULL),
 ('FIMConfigurationAPI', '/RestAPI/WC/FIMConfigurationAPI', 'com.calvodex.itsf.common.settings.fim.api.FIMConfigurationAPI', NULL),
 ('FIMTemplateConfigurationAPI', '/RestAPI/WC/FIMTemplateConfigurationAPI', 'com.calvodex.itsf.common.settings.fim.api.FIMTemplateConfigurationAPI', NULL),
 ('LoadConfigurationFromFileAPI', '/RestAPI/WC/LoadConfigurationFromFileAPI', 'com.calvodex.itsf.common.settings.fim.api.LoadConfigurationFromFileAPI', NULL),
 ('ConfiguredCollectorAPI', '/RestAPI/WC/ConfiguredCollectorAPI', 'com.calvodex.itsf.common.settings.fim.api.ConfiguredCollectorAPI', NULL),
 ('BrowseLocationAPI', '/RestAPI/WC/BrowseLocationAPI', 'com.calvodex.ela.webclient.ember.servlet.settings.BrowseLocationAPI', NULL),
 ('AWSAccountActionsAPI', '/RestAPI/WC/AWSAccountActionsAPI', 'com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.AWSAccountActionsAPI', NULL),
 ('AWSAccountDetailsAPI', '/RestAPI/WC/AWSAccountDetailsAPI', 'com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.AWSAccountDetailsAPI', NULL),
 ('AWSSourceActionsAPI', '/RestAPI/WC/AWSSourceActionsAPI', 'com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.AWSSourceActionsAPI', NULL),
 ('AWSSourceDetailsAPI', '/RestAPI/WC/AWSSourceDetailsAPI', 'com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.AWSSourceDetailsAPI', NULL),
 ('AWSScheduleActionsAPI', '/RestAPI/WC/AWSScheduleActionsAPI', 'com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.aws.AWSScheduleActionsAPI', NULL),
 ('CloudAccountDetailsAPI', '/RestAPI/WC/CloudAccountDetailsAPI', 'com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.CloudAccountDetailsAPI', NULL),
 ('GetCloudAccountDetails', '/RestAPI/WC/GetCloudAccountDetails', 'com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.CloudAccountDetailsAPI', NULL),
 ('SalesforceAccountActionsAPI', '/RestAPI/WC/SalesforceAccountActionsAPI', 'com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.salesforce.SalesforceAccountActionsAPI', NULL),
 ('SalesforceAccountDetailsAPI', '/RestAPI/WC/SalesforceAccountDetailsAPI', 'com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.salesforce.SalesforceAccountDetailsAPI', NULL),
 ('SalesforceScheduleActionsAPI', '/RestAPI/WC/SalesforceScheduleActionsAPI', 'com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.salesforce.SalesforceScheduleActionsAPI', NULL),
 ('M365SchedulerAPI', '/RestAPI/WC/M365SchedulerAPI', 'com.calvodex.itsf.common.settings.accountsettings.cloudaccounts.m365.M365SchedulerAPI', NULL),
 ('LogForwarderOperationHandler', '/RestAPI/WC/LogForwarderOperationHandler', 'com.calvodex.ela.server.common.logforwarder.LogForwarderOperationHandler', NULL)
) AS v (API_NAME, API_URL, CLASS_NAME, MTCALL_VALUE) WHERE p.PRODUCT_NAME = 'Server' AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_URL = v.API_URL);
INSERT INTO ADSActionVsAPI (ACTION_ID, API_ID) SELECT a.ACTION_ID, p.API_ID FROM ADSActions a JOIN (VALUES
 ('AGENTS', '/RestAPI/WC/RLCollectorConfigurationServlet'),
 ('LISTENER_PORTS', '/RestAPI/WC/SyslogPortManagerServlet'),
 ('LISTENER_PORTS', '/RestAPI/WC/ELAExternalAppHandlerAPI'),
 ('PRODUCT_SETTINGS_FULL_ACCESS', '/RestAPI/WC/LogFilterActionAPI'),
 ('PRODUCT_SETTINGS_FULL_ACCESS', '/RestAPI/WC/LogFilterDetailsAPI'),
 ('PRODUCT_SETTINGS_FULL_ACCESS', '/RestAPI/WC/LogFilterImportAPI'),
 ('PRODUCT_SETTINGS_FULL_ACCESS', '/RestAPI/WC/CustomLogFormatAPI'),
 ('PRODUCT_SETTINGS_FULL_ACCESS', '/RestAPI/WC/CustomLogParsingServletAPI'),
 ('MANAGE_LOG_IMPORTS', '/RestAPI/WC/ImportLogAPI'),
 ('OTHER_APPS', '/RestAPI/WC/ApplicationConfigAPI'),
 ('OTHER_APPS', '/RestAPI/WC/ApplicationDataAPI'),
 ('SECURITY_APPS', '/RestAPI/WC/SecurityAppServlet'),
 ('ME_APPS', '/RestAPI/WC/MEApplicationAPI'),
 ('VM_MANAGEMENT', '/RestAPI/WC/VCenterServlet'),
 ('OTHER_DEVICES', '/RestAPI/WC/SnmpConfigAPI'),
 ('OTHER_DEVICES', '/RestAPI/WC/SnmpDiscoveryAPI'),
 ('FIM_CONFIG', '/RestAPI/WC/FIMConfigurationAPI'),
 ('FIM_CONFIG', '/RestAPI/WC/FIMTemplateConfigurationAPI'),
 ('FIM_CONFIG', '/RestAPI/WC/LoadConfigurationFromFileAPI'),
 ('FIM_CONFIG', '/RestAPI/WC/ConfiguredCollectorAPI'),
 ('FIM_CONFIG', '/RestAPI/WC/BrowseLocationAPI'),
 ('CLOUD_ACCOUNTS', '/RestAPI/WC/AWSAccountActionsAPI'),
 ('CLOUD_ACCOUNTS', '/RestAPI/WC/AWSAccountDetailsAPI'),
 ('CLOUD_ACCOUNTS', '/RestAPI/WC/AWSSourceActionsAPI'),
 ('CLOUD_ACCOUNTS', '/RestAPI/WC/AWSSourceDetailsAPI'),
 ('CLOUD_ACCOUNTS', '/RestAPI/WC/AWSScheduleActionsAPI'),
 ('CLOUD_ACCOUNTS', '/RestAPI/WC/CloudAccountDetailsAPI'),
 ('CLOUD_ACCOUNTS', '/RestAPI/WC/GetCloudAccountDetails'),
 ('CLOUD_ACCOUNTS', '/RestAPI/WC/SalesforceAccountActionsAPI'),
 ('CLOUD_ACCOUNTS', '/RestAPI/WC/SalesforceAccountDetailsAPI'),
 ('CLOUD_ACCOUNTS', '/RestAPI/WC/SalesforceScheduleActionsAPI'),
 ('CLOUD_ACCOUNTS', '/RestAPI/WC/M365SchedulerAPI'),
 ('PRODUCT_SETTINGS_FULL_ACCESS', '/RestAPI/WC/LogForwarderOperationHandler')
) AS v (ACTION_NAME, API_URL) ON a.ACTION_NAME = v.ACTION_NAME JOIN ADSProductAPIs p ON p.API_URL = v.API_URL WHERE NOT EXISTS (SELECT 1 FROM ADSActionVsAPI x WHERE x.ACTION_ID = a.ACTION_ID AND x.API_ID = p.API_ID);
-- The log type groups that a log-collection filter is made for (LogFilterUtils names them).
INSERT INTO ITSLCFilterLogTypeGroups (NAME, SORT_ORDER, TITLE) SELECT v.NAME, v.SORT_ORDER, v.TITLE FROM (VALUES ('Windows', 1, 'Windows'), ('Syslog', 2, 'Syslog'), ('ibm_as400', 3, 'IBM AS/400'), ('application', 4, 'Application'), ('cloud_sources', 5, 'Cloud sources')) AS v (NAME, SORT_ORDER, TITLE) WHERE NOT EXISTS (SELECT 1 FROM ITSLCFilterLogTypeGroups g WHERE g.NAME = v.NAME);

-- The run-time types of the log fields, with the type number the web client's criteria use for each
-- (LogFilterUtils.getIntegerTypeValue; the log forwarder and custom reports read the 'String' row).
INSERT INTO ADSFieldRunTimeTypes (RUN_TIME_TYPE, RUN_TIME_TYPE_CLIENT_ID) VALUES ('Number', 101), ('String', 102), ('Select', 103), ('Boolean', 105) ON CONFLICT DO NOTHING;

-- The time limit in seconds of an IIS server's site discovery (IISUtil.getIISDicoveryTimeout reads it; the MySQL
-- server discovery's own limit is 120 when unset, MySQLUtil.getDiscoveryTimeout).
INSERT INTO SystemConfigurations (CONF_NAME, CONF_VALUE) VALUES ('IIS_DISCOVERY_TIMEOUT', '120') ON CONFLICT DO NOTHING;
-- The same limit for a Windows host's event-file discovery (EvtFileDiscoveryUtil.getDiscoveryTimeOut).
INSERT INTO SystemConfigurations (CONF_NAME, CONF_VALUE) VALUES ('EvtFile_DiscoveryTimeOut', '120') ON CONFLICT DO NOTHING;
-- The column of ELANetworkNodeInfo whose value names a Windows host when the server reaches it (DeviceUtil.getDeviceBasicDetails):
-- the name the device was added under.
INSERT INTO LogCollectorConfiguration (CONF_NAME, CONF_VALUE) VALUES ('WINLOGSERVER_NAMESPACEPARAM', 'NAME') ON CONFLICT DO NOTHING;
-- The platforms of file-integrity monitoring, by the names FIMPlatforms gives them (templates and agents refer to their ids).
INSERT INTO FIM_Platforms (NAME) SELECT v.NAME FROM (VALUES ('windows'), ('linux')) AS v (NAME) WHERE NOT EXISTS (SELECT 1 FROM FIM_Platforms x WHERE x.NAME = v.NAME);
-- A file-integrity template saved again under its name (its locations merged) is answered by the message that the
-- template screen matches on this code's text (FIMTemplateConfigHandler, FIMTemplateConfigurationServlet).
INSERT INTO ADSResponseStatusCodes (STATUS_CODE, DISPLAYTEXT) SELECT 20234, 'itsf.statuscode.fim.duplicatetemplate' WHERE NOT EXISTS (SELECT 1 FROM ADSResponseStatusCodes WHERE STATUS_CODE = 20234);
-- The SNMP credential type of the SNMP credential screen and the collector's default community (SnmpHandler,
-- LogCollectorUtil.addDefaultSnmpCredential), kept in ADSSNMPAuthCredentials.
INSERT INTO ADSAuthCredentialTypes (AUTH_TYPE_NAME, HANDLER_CLASS) VALUES ('SNMP', 'com.calvodex.ads.fw.common.credentials.handler.types.SNMPCredentialHandler') ON CONFLICT DO NOTHING;

-- The device list that a device export schedule exports (table 8000, DeviceExportScheduleManager; rows of Hosts with
-- their details, ClinetDBTableDataAdapter): its device grid model, its export source and the columns exported, headed by the
-- texts of a device's summary (MachineSummaryQueryHandler).
INSERT INTO ElaEmberTableDetails (TABLEID, STRUCTURE_HANDLER_CLASS, DATA_HANDLER_CLASS, EXPORT_HANDLER_CLASS) SELECT 8000, 'com.calvodex.ela.server.common.client.structure.BaseTableStructure', 'com.calvodex.ela.webclient.ember.servlet.data.table.model.database.device.DeviceBasedTableModel', 'com.calvodex.ela.webclient.ember.servlet.data.table.model.export.BaseDBTableDataSource' WHERE NOT EXISTS (SELECT 1 FROM ElaEmberTableDetails WHERE TABLEID = 8000);
INSERT INTO ElaEmberColumnConfigurations (TABLEID, INDEX, COLUMN_DISPLAY_TYPE, ISINDICATOR, DISPLAY_KEY, COLUMN_TABLENAME, COLUMNNAME) SELECT 8000, v.IDX, 'VISIBLE', 0, v.DISPLAY, v.TBL, v.NAME FROM (VALUES (1, 'MACHINENAME', 'Hosts', 'HOST_NAME'), (2, 'ela.device.summary.machine_ip', 'Hosts', 'HOST_IPADDRESS'), (3, 'ela.device.summary.log_source_group', 'HostDetails', 'TYPE')) AS v (IDX, DISPLAY, TBL, NAME) WHERE NOT EXISTS (SELECT 1 FROM ElaEmberColumnConfigurations c WHERE c.TABLEID = 8000 AND c.COLUMNNAME = v.NAME);
-- The device grid is opened by those who manage Windows or syslog devices (RoleInfoUtil.isTableAccessible).
INSERT INTO ADSActions (ACTION_NAME) SELECT a.ACTION_NAME FROM (VALUES ('WINDOWS_DEVICES'), ('SYSLOG_DEVICES')) AS a (ACTION_NAME) WHERE NOT EXISTS (SELECT 1 FROM ADSActions x WHERE x.ACTION_NAME = a.ACTION_NAME);
INSERT INTO ADSActionVsEmberTable (ACTION_ID, TABLE_ID) SELECT a.ACTION_ID, 8000 FROM ADSActions a WHERE a.ACTION_NAME IN ('WINDOWS_DEVICES', 'SYSLOG_DEVICES') AND NOT EXISTS (SELECT 1 FROM ADSActionVsEmberTable x WHERE x.ACTION_ID = a.ACTION_ID AND x.TABLE_ID = 8000);
-- The predefined formats of the device kinds that the device screen adds (DeviceCategory.getDefaultLogFormat: Windows, and
-- every syslog kind under LogFormats.SYSLOG): a device is registered under its format (BaseConfigHandler.registerFormatConfig), and the log types of its summary
-- are read from its predefined formats (DeviceSummaryAdapterImpl).
INSERT INTO ELALogFormatCategory (CATEGORY_NAME) SELECT v.NAME FROM (VALUES ('SYSLOG'), ('WINDOWS')) AS v (NAME) WHERE NOT EXISTS (SELECT 1 FROM ELALogFormatCategory c WHERE c.CATEGORY_NAME = v.NAME);
INSERT INTO ELALogFormatDetails (FORMAT_IDENTITY, FORMAT_DISPLAYNAME, CATEGORY_ID, IS_PREDEFINED) SELECT v.NAME, v.NAME, c.CATEGORY_ID, TRUE FROM (VALUES ('Windows', 'WINDOWS'), ('Syslog Device', 'SYSLOG')) AS v (NAME, CATEGORY) JOIN ELALogFormatCategory c ON c.CATEGORY_NAME = v.CATEGORY WHERE NOT EXISTS (SELECT 1 FROM ELALogFormatDetails f WHERE f.FORMAT_IDENTITY = v.NAME);

-- The web client's grids of EmberTableIdConstants that a model of the files serves (getTableData, ElaEmberTableDetails):
-- the model, its structure and the columns that its query selects (ClinetDBTableDataAdapter's query for the id, or the
-- model's own), opened by the action of the screen that shows the grid.
INSERT INTO ElaEmberTableDetails (TABLEID, STRUCTURE_HANDLER_CLASS, DATA_HANDLER_CLASS) SELECT v.ID, 'com.calvodex.ela.' || v.S, 'com.calvodex.ela.webclient.ember.servlet.data.table.model.database.' || v.M FROM (VALUES
 (1, 'webclient.ember.servlet.data.table.model.database.device.DeviceBasedTableStructureModel', 'device.DeviceBasedTableModel'),
 (2, 'webclient.ember.servlet.data.table.model.database.device.DeviceBasedTableStructureModel', 'device.DeviceBasedTableModel'),
 (4, 'webclient.ember.servlet.data.table.model.database.device.DeviceBasedTableStructureModel', 'device.DeviceBasedTableModel'),
 (6, 'webclient.ember.servlet.data.table.model.database.group.GroupBasedTableStructureModel', 'group.GroupBasedTableModel'),
 (10, 'server.common.client.structure.BaseTableStructure', 'configuration.PortconfigurationEmberTableModel'),
 (101, 'server.common.client.structure.BaseTableStructure', 'user.TechnicianBaseTable'),
 (103, 'server.common.client.structure.BaseTableStructure', 'user.TechnicianAuditTableModel'),
 (109, 'server.common.client.structure.BaseTableStructure', 'user.UserAuditBaseTableModel'),
 (800, 'server.common.client.structure.BaseTableStructure', 'archive.ArchivedLogsTableModel'),
 (901, 'server.common.client.structure.BaseTableStructure', 'threat.ServersListTableModel'),
 (902, 'server.common.client.structure.BaseTableStructure', 'threat.ActivitiesLogTableModel'),
 (903, 'server.common.client.structure.BaseTableStructure', 'threat.FeedsListTableModel'),
 (905, 'server.common.client.structure.BaseTableStructure', 'threat.WhiteListedSourceTableModel'),
 (1108, 'server.common.client.structure.BaseTableStructure', 'admin.TagEmberTableModel'),
 (7007, 'server.common.client.structure.BaseTableStructure', 'report.ReportViewsManagementEmberTableModel'),
 (3, 'server.common.client.structure.BaseTableStructure', 'discovery.DomainDiscoveryTableModel'),
 (5, 'server.common.client.structure.BaseTableStructure', 'discovery.WorkgroupDiscoveryTableModel'),
 (102, 'server.common.client.structure.BaseTableStructure', 'discovery.UserDiscoveryTableModel'),
 (104, 'server.common.client.structure.BaseTableStructure', 'discovery.GroupDiscoveryTableModel'),
 (105, 'server.common.client.structure.BaseTableStructure', 'discovery.OUDiscoveryTableModel'),
 (1600, 'server.common.client.structure.BaseTableStructure', 'mysql.MySQLServersTableModel'),
 (1601, 'server.common.client.structure.BaseTableStructure', 'mysql.MySQLDiscoveredServersTableModel'),
 (460, 'server.common.client.structure.BaseTableStructure', 'sqlserver.SQLServerDetailsTableModel'),
 (462, 'server.common.client.structure.BaseTableStructure', 'sqlserver.SQLServerDiscoveredInstancesTableModel')
) AS v (ID, S, M) WHERE NOT EXISTS (SELECT 1 FROM ElaEmberTableDetails d WHERE d.TABLEID = v.ID);
INSERT INTO ElaEmberColumnConfigurations (TABLEID, INDEX, COLUMN_DISPLAY_TYPE, ISINDICATOR, DISPLAY_KEY, COLUMN_TABLENAME, COLUMNNAME) SELECT v.ID, v.IDX, 'VISIBLE', 0, v.DISPLAY, v.TBL, v.NAME FROM (VALUES
 (1, 1, 'MACHINENAME', 'Hosts', 'HOST_NAME'), (1, 2, 'ela.device.summary.machine_ip', 'Hosts', 'HOST_IPADDRESS'), (1, 3, 'ela.device.summary.log_source_group', 'HostDetails', 'TYPE'), (1, 4, 'ela.table.column.next_scan', 'HostDetails', 'NEXT_SCAN_TIME'),
 (2, 1, 'MACHINENAME', 'Hosts', 'HOST_NAME'), (2, 2, 'ela.device.summary.machine_ip', 'Hosts', 'HOST_IPADDRESS'), (2, 3, 'ela.device.summary.log_source_group', 'HostDetails', 'TYPE'),
 (4, 1, 'MACHINENAME', 'Hosts', 'HOST_NAME'), (4, 2, 'ela.device.summary.machine_ip', 'Hosts', 'HOST_IPADDRESS'), (4, 3, 'ela.device.summary.log_source_group', 'HostDetails', 'TYPE'), (4, 4, 'ela.table.column.next_scan', 'HostDetails', 'NEXT_SCAN_TIME'),
 (6, 1, 'ela.table.column.group', 'HostGroup', 'NAME'), (6, 2, 'ela.table.column.description', 'HostGroup', 'DESCRIPTION'),
 (10, 1, 'ela.table.column.port', 'SysLogListenerPorts', 'PORT'), (10, 2, 'ela.table.column.protocol', 'SysLogListenerPorts', 'PROTOCOL'), (10, 3, 'ela.table.column.enabled', 'SysLogListenerPorts', 'ENABLED'),
 (101, 1, 'ela.table.column.user', 'AaaUser', 'USER_ID'), (101, 2, 'ela.table.column.name', 'AaaLogin', 'NAME'), (101, 3, 'ela.table.column.domain', 'AaaLogin', 'DOMAINNAME'), (101, 4, 'ela.table.column.email', 'AaaContactInfo', 'EMAILID'), (101, 5, 'ela.table.column.status', 'AaaUserStatus', 'STATUS'),
 (103, 1, 'ela.table.column.name', 'AaaLogin', 'NAME'), (103, 2, 'ela.table.column.host', 'AaaAccSession', 'USER_HOST'), (103, 3, 'ela.table.column.signed_in', 'AaaAccSession', 'OPENTIME'), (103, 4, 'ela.table.column.signed_out', 'AaaAccSession', 'CLOSETIME'),
 (109, 1, 'ela.table.column.user', 'EventLogUserAudit', 'USERNAME'), (109, 2, 'ela.table.column.time', 'EventLogUserAudit', 'TIMESTAMP'), (109, 3, 'ela.table.column.module', 'AuditModules', 'AUDIT_MODULE_NAME'), (109, 4, 'ela.table.column.action', 'AuditActions', 'AUDIT_ACTION_NAME'), (109, 5, 'ela.table.column.resource', 'EventLogUserAudit', 'RESOURCENAME'), (109, 6, 'ela.table.column.status', 'EventLogUserAudit', 'STATUS'),
 (800, 1, 'ela.table.column.file', 'SysArchivedFiles', 'FILE_NAME'), (800, 2, 'ela.table.column.from', 'SysArchivedFiles', 'START_TIME'), (800, 3, 'ela.table.column.to', 'SysArchivedFiles', 'END_TIME'), (800, 4, 'ela.table.column.size', 'SysArchivedFiles', 'SIZE'), (800, 5, 'ela.table.column.status', 'SysArchivedFiles', 'STATUS'),
 (901, 1, 'ela.table.column.server', 'ThreatServers', 'DISPLAY_NAME'), (901, 2, 'ela.table.column.url', 'ThreatServers', 'URL'), (901, 3, 'ela.table.column.user', 'ThreatServers', 'USERNAME'), (901, 4, 'ela.table.column.status', 'ThreatServers', 'STATUS'), (901, 5, 'ela.table.column.next_update', 'Task_Input', 'SCHEDULE_TIME'),
 (902, 1, 'ela.table.column.feed', 'ThreatFeeds', 'NAME'), (902, 2, 'ela.table.column.time', 'ThreatActivities', 'FEED_TIME'), (902, 3, 'ela.table.column.entries', 'ThreatActivities', 'MESSAGE'),
 (903, 1, 'ela.table.column.feed', 'ThreatFeeds', 'NAME'), (903, 2, 'ela.table.column.description', 'ThreatFeeds', 'DESCRIPTION'), (903, 3, 'ela.table.column.last_update', 'ThreatFeeds', 'LAST_POLL_TIME'), (903, 4, 'ela.table.column.enabled', 'ThreatFeeds', 'IS_FEED_ENABLED'),
 (905, 1, 'ela.table.column.source', 'WhiteListedSources', 'WHITELISTED_SOURCE'), (905, 2, 'ela.table.column.type', 'WhiteListedSources', 'WHITELISTED_SOURCE_TYPE'), (905, 3, 'ela.table.column.description', 'WhiteListedSources', 'WHITELISTED_DESCRIPTION'), (905, 4, 'ela.table.column.by', 'WhiteListedSources', 'WHITELISTED_BY'), (905, 5, 'ela.table.column.time', 'WhiteListedSources', 'WHITELISTED_TIME'),
 (1108, 1, 'ela.table.column.tag', 'TagDetails', 'TAG_NAME'), (1108, 2, 'ela.table.column.criteria', 'TagDetails', 'TAG_CRITERIA'),
 (7007, 1, 'ela.table.column.view', 'ReportsViews', 'NAME'), (7007, 2, 'ela.table.column.display_name', 'ReportsViews', 'DISPLAY_NAME'), (7007, 3, 'ela.table.column.type', 'ReportsViews', 'VIEW_TYPE'),
 (3, 1, 'ela.table.column.computer', 'ELADomainComputerDetails', 'NAME'), (3, 2, 'ela.table.column.dns_name', 'ELADomainComputerDetails', 'DNS_NAME'), (3, 3, 'ela.table.column.operating_system', 'ELADomainComputerDetails', 'OPERATINGSYSTEM'),
 (5, 1, 'ela.table.column.computer', 'ELAWorkgroupComputerDetails', 'NAME'), (5, 2, 'ela.table.column.ip_address', 'ELAWorkgroupComputerDetails', 'IPADDRESS'), (5, 3, 'ela.table.column.operating_system', 'ELAWorkgroupComputerDetails', 'OPERATINGSYSTEM'),
 (102, 1, 'ela.table.column.user', 'ELADomainUserDetails', 'NAME'), (102, 2, 'ela.table.column.logon_name', 'ELADomainUserDetails', 'SAMACCOUNTNAME'), (102, 3, 'ela.table.column.email', 'ELADomainUserDetails', 'EMAIL_ID'),
 (104, 1, 'ela.table.column.group', 'ELADomainGroupDetails', 'NAME'), (104, 2, 'ela.table.column.distinguished_name', 'ELADomainGroupDetails', 'DISTINGUISHEDNAME'),
 (105, 1, 'ela.table.column.ou', 'ELAOuContainerGeneralDetails', 'NAME'), (105, 2, 'ela.table.column.distinguished_name', 'ELAOuContainerGeneralDetails', 'DISTINGUISHEDNAME'),
 (1600, 1, 'ela.table.column.server', 'Hosts', 'DISPLAY_NAME'), (1600, 2, 'ela.table.column.ip_address', 'Hosts', 'HOST_IPADDRESS'), (1600, 3, 'ela.table.column.port', 'MySQLServers', 'PORT'), (1600, 4, 'ela.table.column.last_message', 'MySQLServers', 'LAST_MSG_TIME'),
 (1601, 1, 'ela.table.column.server', 'MySQLDiscoveredServers', 'SERVER_NAME'), (1601, 2, 'ela.table.column.port', 'MySQLDiscoveredServers', 'PORT'),
 (460, 1, 'ela.table.column.instance', 'SQLServerDetails', 'INSTANCE_NAME'), (460, 2, 'ela.table.column.host', 'SQLServerDetails', 'HOST_NAME'), (460, 3, 'ela.table.column.port', 'SQLServerDetails', 'PORT'),
 (462, 1, 'ela.table.column.host', 'SQLServerDiscoveredInstances', 'HOST_NAME')
) AS v (ID, IDX, DISPLAY, TBL, NAME) WHERE NOT EXISTS (SELECT 1 FROM ElaEmberColumnConfigurations c WHERE c.TABLEID = v.ID AND c.COLUMN_TABLENAME = v.TBL AND c.COLUMNNAME = v.NAME);
INSERT INTO ElaEmberTableDetails (TABLEID, STRUCTURE_HANDLER_CLASS, DATA_HANDLER_CLASS) SELECT v.ID, 'com.calvodex.ela.server.common.client.structure.BaseTableStructure', 'com.calvodex.ela.webclient.ember.servlet.data.table.model.database.' || v.M FROM (VALUES
 (7, 'group.GroupBasedTableModel'), (8, 'group.SelectDevicesTableModel'), (9, 'group.GroupBasedTableModel'), (11, 'group.GroupBasedTableModel'),
 (1001, 'devicefilter.DeviceFilterTableModel'), (1002, 'devicefilter.DeviceFilterTableModel'), (1003, 'logcollector.LCDeviceFilterTableModel'), (1004, 'logcollector.LCDeviceFilterTableModel'),
 (21, 'importlog.ImportLogTableModel'), (26, 'importlog.ImportLogTableModel'), (37, 'alert.AlertReportTableModel'), (106, 'schedules.ADUserImportScheduleTableModel'),
 (461, 'sqlserver.SQLServerDatabasesTableModel'), (463, 'sqlserver.SQLServerSensitiveColumnsTableModel'), (702, 'application.webserver.iis.IISDiscoveryTableModel'),
 (703, 'discovery.IISDomainDiscoveryTableModel'), (705, 'discovery.IISWorkgroupDiscoveryTableModel'),
 (706, 'application.webserver.iis.WebServerTableModel'), (707, 'application.webserver.iis.IISConfiguredSitesTableModel'), (720, 'application.meapplications.MEApplicationTableModel'),
 (904, 'configuration.SNMPEmberTableModel')
) AS v (ID, M) WHERE NOT EXISTS (SELECT 1 FROM ElaEmberTableDetails d WHERE d.TABLEID = v.ID);
INSERT INTO ElaEmberColumnConfigurations (TABLEID, INDEX, COLUMN_DISPLAY_TYPE, ISINDICATOR, DISPLAY_KEY, COLUMN_TABLENAME, COLUMNNAME) SELECT v.ID, v.IDX, 'VISIBLE', 0, v.DISPLAY, v.TBL, v.NAME FROM (VALUES
 (7, 1, 'ela.table.column.group', 'HostGroup', 'NAME'), (7, 2, 'MACHINENAME', 'Hosts', 'HOST_NAME'), (7, 3, 'ela.device.summary.log_source_group', 'HostDetails', 'TYPE'),
 (8, 1, 'ela.table.column.group', 'HostGroup', 'NAME'), (8, 2, 'MACHINENAME', 'Hosts', 'HOST_NAME'), (8, 3, 'ela.device.summary.log_source_group', 'HostDetails', 'TYPE'),
 (9, 1, 'ela.table.column.group', 'HostGroup', 'NAME'), (9, 2, 'ela.table.column.description', 'HostGroup', 'DESCRIPTION'), (11, 1, 'ela.table.column.group', 'HostGroup', 'NAME'), (11, 2, 'ela.table.column.description', 'HostGroup', 'DESCRIPTION'),
 (1001, 1, 'ela.table.column.group', 'HostGroup', 'NAME'), (1001, 2, 'ela.table.column.description', 'HostGroup', 'DESCRIPTION'),
 (1002, 1, 'ela.table.column.group', 'HostGroup', 'NAME'), (1002, 2, 'MACHINENAME', 'Hosts', 'HOST_NAME'), (1002, 3, 'ela.device.summary.log_source_group', 'HostDetails', 'TYPE'),
 (1003, 1, 'ela.table.column.group', 'HostGroup', 'NAME'), (1003, 2, 'ela.table.column.description', 'HostGroup', 'DESCRIPTION'),
 (1004, 1, 'MACHINENAME', 'Hosts', 'DISPLAY_NAME'), (1004, 2, 'ela.table.column.group', 'HostGroup', 'NAME'), (1004, 3, 'ela.device.summary.log_source_group', 'HostDetails', 'TYPE'), (1004, 4, 'ela.table.column.log_type', 'ELALogFormatDetails', 'FORMAT_IDENTITY'),
 (21, 1, 'ela.table.column.file', 'ELAImportSourceConfigurations', 'FILE_NAME'), (21, 2, 'ela.table.column.folder', 'ELAImportSourceConfigurations', 'DIRECTORY'), (21, 3, 'ela.table.column.protocol', 'ELAImportProtocols', 'PROTOCOL_NAME'), (21, 4, 'ela.table.column.status', 'ELAImportLogConfigurations', 'IMPORT_STATUS'),
 (26, 1, 'ela.table.column.file', 'ELAImportSourceConfigurations', 'FILE_NAME'), (26, 2, 'ela.table.column.folder', 'ELAImportSourceConfigurations', 'DIRECTORY'), (26, 3, 'ela.table.column.protocol', 'ELAImportProtocols', 'PROTOCOL_NAME'), (26, 4, 'ela.table.column.status', 'ELAImportLogConfigurations', 'IMPORT_STATUS'),
 (37, 1, 'ela.table.column.alert', 'ITSAlertVsReportMapping', 'ALERT_NAME'), (37, 2, 'ela.table.column.report', 'FwReports', 'DISPLAY_NAME'), (37, 3, 'ela.table.column.report_group', 'FwReportsGroups', 'GROUP_NAME'),
 (106, 1, 'ela.table.column.schedule', 'Schedule', 'SCHEDULE_NAME'), (106, 2, 'ela.table.column.next_run', 'Task_Input', 'SCHEDULE_TIME'),
 (461, 1, 'ela.table.column.database', 'SQLServerDatabases', 'DATABASE_NAME'), (463, 1, 'ela.table.column.database', 'SQLServerColumns', 'DATABASE_NAME'), (463, 2, 'ela.table.column.table', 'SQLServerColumns', 'TABLE_NAME'), (463, 3, 'ela.table.column.column', 'SQLServerColumns', 'COLUMN_NAME'),
 (702, 1, 'ela.table.column.site', 'IISDiscoveredSites', 'SITE_NAME'), (702, 2, 'ela.table.column.type', 'IISDiscoveredSites', 'SITE_TYPE'),
 (703, 1, 'ela.table.column.computer', 'ELADomainComputerDetails', 'NAME'), (703, 2, 'ela.table.column.dns_name', 'ELADomainComputerDetails', 'DNS_NAME'),
 (705, 1, 'ela.table.column.computer', 'ELAWorkgroupComputerDetails', 'NAME'), (705, 2, 'ela.table.column.ip_address', 'ELAWorkgroupComputerDetails', 'IPADDRESS'),
 (706, 1, 'ela.table.column.server', 'Hosts', 'DISPLAY_NAME'), (706, 2, 'ela.table.column.last_message', 'WebServerConfiguration', 'LAST_MSG_TIME'),
 (707, 1, 'ela.table.column.site', 'IISConfiguredSites', 'SITE_NAME'), (707, 2, 'ela.table.column.type', 'IISConfiguredSites', 'SITE_TYPE'),
 (720, 1, 'MACHINENAME', 'Hosts', 'HOST_NAME'), (720, 2, 'ela.table.column.application', 'FormatDetails', 'FORMATDESC'),
 (904, 1, 'ela.table.column.port', 'SysLogListenerPorts', 'PORT'), (904, 2, 'ela.table.column.protocol', 'SysLogListenerPorts', 'PROTOCOL'), (904, 3, 'ela.table.column.enabled', 'SysLogListenerPorts', 'ENABLED')
) AS v (ID, IDX, DISPLAY, TBL, NAME) WHERE NOT EXISTS (SELECT 1 FROM ElaEmberColumnConfigurations c WHERE c.TABLEID = v.ID AND c.COLUMN_TABLENAME = v.TBL AND c.COLUMNNAME = v.NAME);
-- The grids whose rows the table export reads by the query of their id (BaseDBTableDataSource): the devices, their groups,
-- the listener ports and the technicians' sign-ins (the user audit export, UserAuditExportActionServlet).
UPDATE ElaEmberTableDetails SET EXPORT_HANDLER_CLASS = 'com.calvodex.ela.webclient.ember.servlet.data.table.model.export.BaseDBTableDataSource' WHERE TABLEID IN (4, 6, 10, 103) AND EXPORT_HANDLER_CLASS IS NULL;
INSERT INTO ADSActions (ACTION_NAME) SELECT a.ACTION_NAME FROM (VALUES ('WINDOWS_DEVICES'), ('SYSLOG_DEVICES'), ('LISTENER_PORTS'), ('TECHNICIANS_AND_ROLES'), ('CONFIG_ARCHIVE_SETTINGS'), ('THREAT_FEEDS'), ('CREATE_MANAGE_CUSTOM_REPORT'), ('DOMAINS_AND_WORKGROUPS'), ('MYSQL_SERVERS'), ('SQL_SERVERS'), ('AGENTS'), ('MANAGE_LOG_IMPORTS'), ('MANAGE_ALERT_PROFILES'), ('IIS_SERVERS'), ('ME_APPS'), ('COMMON_ACTIONS_FOR_ALL')) AS a (ACTION_NAME) WHERE NOT EXISTS (SELECT 1 FROM ADSActions x WHERE x.ACTION_NAME = a.ACTION_NAME);
INSERT INTO ADSActionVsEmberTable (ACTION_ID, TABLE_ID) SELECT a.ACTION_ID, v.ID FROM ADSActions a JOIN (VALUES
 ('WINDOWS_DEVICES', 1), ('SYSLOG_DEVICES', 2), ('WINDOWS_DEVICES', 4), ('SYSLOG_DEVICES', 4), ('WINDOWS_DEVICES', 6), ('SYSLOG_DEVICES', 6), ('LISTENER_PORTS', 10),
 ('TECHNICIANS_AND_ROLES', 101), ('TECHNICIANS_AND_ROLES', 103), ('TECHNICIANS_AND_ROLES', 109), ('CONFIG_ARCHIVE_SETTINGS', 800),
 ('THREAT_FEEDS', 901), ('THREAT_FEEDS', 902), ('THREAT_FEEDS', 903), ('THREAT_FEEDS', 905), ('COMMON_ACTIONS_FOR_ALL', 1108),
 ('CREATE_MANAGE_CUSTOM_REPORT', 7007), ('DOMAINS_AND_WORKGROUPS', 3), ('DOMAINS_AND_WORKGROUPS', 5),
 ('TECHNICIANS_AND_ROLES', 102), ('TECHNICIANS_AND_ROLES', 104), ('TECHNICIANS_AND_ROLES', 105), ('MYSQL_SERVERS', 1600), ('MYSQL_SERVERS', 1601),
 ('SQL_SERVERS', 460), ('SQL_SERVERS', 462), ('WINDOWS_DEVICES', 7), ('SYSLOG_DEVICES', 7), ('WINDOWS_DEVICES', 8), ('SYSLOG_DEVICES', 8),
 ('TECHNICIANS_AND_ROLES', 9), ('TECHNICIANS_AND_ROLES', 11), ('WINDOWS_DEVICES', 1001), ('SYSLOG_DEVICES', 1001), ('WINDOWS_DEVICES', 1002), ('SYSLOG_DEVICES', 1002),
 ('AGENTS', 1003), ('AGENTS', 1004), ('MANAGE_LOG_IMPORTS', 21), ('MANAGE_LOG_IMPORTS', 26), ('MANAGE_ALERT_PROFILES', 37), ('TECHNICIANS_AND_ROLES', 106),
 ('SQL_SERVERS', 461), ('SQL_SERVERS', 463), ('IIS_SERVERS', 702), ('IIS_SERVERS', 703), ('IIS_SERVERS', 705), ('IIS_SERVERS', 706),
 ('IIS_SERVERS', 707), ('ME_APPS', 720), ('LISTENER_PORTS', 904)
) AS v (NAME, ID) ON a.ACTION_NAME = v.NAME WHERE NOT EXISTS (SELECT 1 FROM ADSActionVsEmberTable x WHERE x.ACTION_ID = a.ACTION_ID AND x.TABLE_ID = v.ID);
-- The device group grids of the framework's table data (/RestAPI/WC/GetTableData, by the names the group model reads:
-- the groups, every group's devices, the devices added to a group), opened by those who manage devices.
INSERT INTO ADSUITableDetails (NAME, DATA_HANDLER_CLASS) SELECT v.NAME, 'com.calvodex.itsf.common.settings.devicegroup.table.model.GroupBasedTableModel' FROM (VALUES ('DEVICE_GROUPS_LIST'), ('GROUP_ALL_DEVICES_LIST_V1'), ('GROUP_ADDED_DEVICES_LIST_V1')) AS v (NAME) WHERE NOT EXISTS (SELECT 1 FROM ADSUITableDetails t WHERE t.NAME = v.NAME);
INSERT INTO ADSUIColumnConfigurations (TABLEID, INDEX, DISPLAY_KEY, COLUMN_TABLENAME, COLUMNNAME) SELECT t.TABLEID, c.IDX, c.DISPLAY, c.TBL, c.NAME FROM ADSUITableDetails t JOIN (VALUES
 ('DEVICE_GROUPS_LIST', 1, 'ela.table.column.group', 'HostGroup', 'NAME'), ('DEVICE_GROUPS_LIST', 2, 'ela.table.column.description', 'HostGroup', 'DESCRIPTION'),
 ('GROUP_ALL_DEVICES_LIST_V1', 1, 'ela.table.column.group', 'HostGroup', 'NAME'), ('GROUP_ALL_DEVICES_LIST_V1', 2, 'MACHINENAME', 'Hosts', 'HOST_NAME'), ('GROUP_ALL_DEVICES_LIST_V1', 3, 'ela.device.summary.log_source_group', 'HostDetails', 'TYPE'),
 ('GROUP_ADDED_DEVICES_LIST_V1', 1, 'ela.table.column.group', 'HostGroup', 'NAME'), ('GROUP_ADDED_DEVICES_LIST_V1', 2, 'MACHINENAME', 'Hosts', 'HOST_NAME'), ('GROUP_ADDED_DEVICES_LIST_V1', 3, 'ela.device.summary.log_source_group', 'HostDetails', 'TYPE')
) AS c (TNAME, IDX, DISPLAY, TBL, NAME) ON c.TNAME = t.NAME WHERE NOT EXISTS (SELECT 1 FROM ADSUIColumnConfigurations x WHERE x.TABLEID = t.TABLEID AND x.COLUMN_TABLENAME = c.TBL AND x.COLUMNNAME = c.NAME);
INSERT INTO ADSActionVsEmberTable (ACTION_ID, TABLE_ID) SELECT a.ACTION_ID, t.TABLEID FROM ADSActions a, ADSUITableDetails t WHERE a.ACTION_NAME IN ('WINDOWS_DEVICES', 'SYSLOG_DEVICES') AND t.NAME IN ('DEVICE_GROUPS_LIST', 'GROUP_ALL_DEVICES_LIST_V1', 'GROUP_ADDED_DEVICES_LIST_V1') AND NOT EXISTS (SELECT 1 FROM ADSActionVsEmberTable x WHERE x.ACTION_ID = a.ACTION_ID AND x.TABLE_ID = t.TABLEID);
INSERT INTO ADSActionVsAPI (ACTION_ID, API_ID) SELECT DISTINCT t.ACTION_ID, p.API_ID FROM ADSActionVsEmberTable t, ADSProductAPIs p WHERE p.API_URL = '/RestAPI/WC/GetTableData' AND NOT EXISTS (SELECT 1 FROM ADSActionVsAPI x WHERE x.ACTION_ID = t.ACTION_ID AND x.API_ID = p.API_ID);
-- The grids whose rows are only the query that ClinetDBTableDataAdapter builds for their id: served by the base model
-- itself (BaseClientDBTableModel, the class that EmberTableModelContainer allows by name), with the columns of that query.
INSERT INTO ElaEmberTableDetails (TABLEID, STRUCTURE_HANDLER_CLASS, DATA_HANDLER_CLASS) SELECT v.ID, 'com.calvodex.ela.server.common.client.structure.BaseTableStructure', 'com.calvodex.ela.webclient.ember.servlet.data.table.model.database.BaseClientDBTableModel' FROM (VALUES
 (107), (108), (201), (202), (208), (209), (501), (502), (551), (701), (708), (801), (7001), (7002), (7003), (7004), (7006)
) AS v (ID) WHERE NOT EXISTS (SELECT 1 FROM ElaEmberTableDetails d WHERE d.TABLEID = v.ID);
-- The correlation rules' report schedules (the adapter's query for 550) are listed by the schedule model, which adds the rule type filter.
INSERT INTO ElaEmberTableDetails (TABLEID, STRUCTURE_HANDLER_CLASS, DATA_HANDLER_CLASS) SELECT 550, 'com.calvodex.ela.server.common.client.structure.BaseTableStructure', 'com.calvodex.ela.webclient.ember.servlet.data.table.model.database.schedules.TableScheduleModel' WHERE NOT EXISTS (SELECT 1 FROM ElaEmberTableDetails WHERE TABLEID = 550);
INSERT INTO ElaEmberColumnConfigurations (TABLEID, INDEX, COLUMN_DISPLAY_TYPE, ISINDICATOR, DISPLAY_KEY, COLUMN_TABLENAME, COLUMNNAME) SELECT v.ID, v.IDX, 'VISIBLE', 0, v.DISPLAY, v.TBL, v.NAME FROM (VALUES
 (107, 1, 'ela.table.column.from', 'ELADiscoveryScheduleHistory', 'START_TIME'), (107, 2, 'ela.table.column.to', 'ELADiscoveryScheduleHistory', 'END_TIME'),
 (108, 1, 'ela.table.column.name', 'AaaLogin', 'NAME'), (108, 2, 'ela.table.column.domain', 'AaaLogin', 'DOMAINNAME'),
 (201, 1, 'ela.table.column.from', 'CorrRuleSuccessHistory', 'START_TIME'), (201, 2, 'ela.table.column.to', 'CorrRuleSuccessHistory', 'END_TIME'),
 (202, 1, 'ela.table.column.name', 'CorrRuleInfo', 'RULE_DISPLAY_NAME'), (202, 2, 'ela.table.column.description', 'CorrRuleInfo', 'DESCRIPTION'), (202, 3, 'ela.table.column.group', 'CorrRuleCategory', 'DISPLAY_NAME'), (202, 4, 'ela.table.column.alert', 'NotificationType', 'NOTIFNAME'),
 (208, 1, 'ela.table.column.name', 'ActivityRuleProviders', 'DISPLAY_NAME'), (208, 2, 'ela.table.column.group', 'ActivityMonitorProfile', 'DISPLAY_NAME'),
 (209, 1, 'ela.table.column.name', 'CorrActionInfo', 'DISPLAY_NAME'), (209, 2, 'ela.table.column.description', 'CorrActionInfo', 'DESCRIPTION'), (209, 3, 'ela.table.column.type', 'CorrActionInfo', 'TYPE'),
 (501, 1, 'ela.table.column.domain', 'ADSDomainConfiguration', 'DOMAIN_NAME'), (501, 2, 'ela.table.column.dns_name', 'ADSDomainConfiguration', 'DOMAIN_DNS_NAME'), (501, 3, 'ela.table.column.status', 'ADSDomainConfiguration', 'STATUS_MESSAGE'),
 (502, 1, 'ela.table.column.name', 'ELAWorkgroupConfiguration', 'WORKGROUP_NAME'), (502, 2, 'ela.table.column.status', 'ELAWorkgroupConfiguration', 'STATUS_MESSAGE'),
 (550, 1, 'ela.table.column.schedule', 'ExportScheduleConfigurations', 'SCHEDULE_DISPLAY_NAME'), (550, 2, 'ela.table.column.name', 'CorrRuleInfo', 'RULE_DISPLAY_NAME'), (550, 3, 'ela.table.column.next_run', 'Task_Input', 'SCHEDULE_TIME'), (550, 4, 'ela.table.column.status', 'Task_Input', 'ADMIN_STATUS'),
 (551, 1, 'ela.table.column.from', 'ELATableExportScheduleHistory', 'EXPORT_START_TIME'), (551, 2, 'ela.table.column.to', 'ELATableExportScheduleHistory', 'EXPORT_END_TIME'), (551, 3, 'ela.table.column.file', 'ELATableExportScheduleHistory', 'DOWNLOAD_PATH'),
 (701, 1, 'ela.table.column.file', 'ELAWindowsEvtFilesInfo', 'EVTFILE_NAME'), (701, 2, 'ela.table.column.enabled', 'ELAWindowsEvtFilesInfo', 'ISCONFIGURED'),
 (708, 1, 'ela.table.column.site', 'IISConfiguredSites', 'SITE_NAME'), (708, 2, 'ela.table.column.file', 'IISLogAuditDetails', 'FILE_NAME'), (708, 3, 'ela.table.column.from', 'IISLogAuditDetails', 'START_TIME'), (708, 4, 'ela.table.column.to', 'IISLogAuditDetails', 'END_TIME'),
 (801, 1, 'ela.table.column.schedule', 'ELATableExportSchedules', 'SCHEDULE_DISPLAY_NAME'), (801, 2, 'ela.table.column.report', 'ReportConfig', 'PROFILENAME'), (801, 3, 'ela.table.column.next_run', 'Task_Input', 'SCHEDULE_TIME'),
 (7001, 1, 'ela.table.column.schedule', 'ELATableExportSchedules', 'SCHEDULE_DISPLAY_NAME'), (7001, 2, 'ela.table.column.email', 'ELATableExportSchedules', 'EMAIL_ADDRESS'), (7001, 3, 'ela.table.column.type', 'ELAExportScheduleConfigurations', 'FORMAT'), (7001, 4, 'ela.table.column.next_run', 'Task_Input', 'SCHEDULE_TIME'),
 (7002, 1, 'ela.table.column.schedule', 'ELATableExportSchedules', 'SCHEDULE_DISPLAY_NAME'), (7002, 2, 'ela.table.column.report', 'ExportSchedule2Reports', 'REPORT_ID'),
 (7003, 1, 'ela.table.column.name', 'ReportsFormats', 'NAME'), (7003, 2, 'ela.table.column.enabled', 'ReportsFormats', 'IS_ENABLED'),
 (7004, 1, 'ela.table.column.report_group', 'EventLogReportGroups', 'DISPLAY_NAME'), (7004, 2, 'ela.table.column.log_type', 'ReportsFormats', 'NAME'),
 (7006, 1, 'ela.table.column.report', 'EventLogReports', 'DISPLAY_NAME'), (7006, 2, 'ela.table.column.report_group', 'EventLogReportGroups', 'DISPLAY_NAME'), (7006, 3, 'ela.table.column.log_type', 'ReportsFormats', 'NAME')
) AS v (ID, IDX, DISPLAY, TBL, NAME) WHERE NOT EXISTS (SELECT 1 FROM ElaEmberColumnConfigurations c WHERE c.TABLEID = v.ID AND c.COLUMN_TABLENAME = v.TBL AND c.COLUMNNAME = v.NAME);
INSERT INTO ADSActions (ACTION_NAME) SELECT a.ACTION_NAME FROM (VALUES ('TECHNICIANS_AND_ROLES'), ('VIEW_CORRELATION_REPORTS'), ('CREATE_MANAGE_CORRELATION_RULES'), ('VIEW_ACTIVITY_MONITORING_REPORTS'), ('DOMAINS_AND_WORKGROUPS'), ('CREATE_MANAGE_REPORT_SCHEDULES'), ('WINDOWS_DEVICES'), ('IIS_SERVERS'), ('SCHEDULE_COMPLIANCE_REPORTS'), ('MANAGE_REPORT_FORMAT'), ('CREATE_MANAGE_CUSTOM_REPORT')) AS a (ACTION_NAME) WHERE NOT EXISTS (SELECT 1 FROM ADSActions x WHERE x.ACTION_NAME = a.ACTION_NAME);
INSERT INTO ADSActionVsEmberTable (ACTION_ID, TABLE_ID) SELECT a.ACTION_ID, v.ID FROM ADSActions a JOIN (VALUES
 ('TECHNICIANS_AND_ROLES', 107), ('TECHNICIANS_AND_ROLES', 108), ('VIEW_CORRELATION_REPORTS', 201), ('CREATE_MANAGE_CORRELATION_RULES', 202),
 ('VIEW_ACTIVITY_MONITORING_REPORTS', 208), ('CREATE_MANAGE_CORRELATION_RULES', 209), ('DOMAINS_AND_WORKGROUPS', 501), ('DOMAINS_AND_WORKGROUPS', 502),
 ('CREATE_MANAGE_CORRELATION_RULES', 550), ('CREATE_MANAGE_REPORT_SCHEDULES', 551), ('WINDOWS_DEVICES', 701), ('IIS_SERVERS', 708),
 ('SCHEDULE_COMPLIANCE_REPORTS', 801), ('CREATE_MANAGE_REPORT_SCHEDULES', 7001), ('CREATE_MANAGE_REPORT_SCHEDULES', 7002),
 ('MANAGE_REPORT_FORMAT', 7003), ('MANAGE_REPORT_FORMAT', 7004), ('CREATE_MANAGE_CUSTOM_REPORT', 7006)
) AS v (NAME, ID) ON a.ACTION_NAME = v.NAME WHERE NOT EXISTS (SELECT 1 FROM ADSActionVsEmberTable x WHERE x.ACTION_ID = a.ACTION_ID AND x.TABLE_ID = v.ID);

-- ===== Log part: scheduled collection and maintenance =====

-- The REST audit retention in days that RestAuditCleanupTask deletes by and the retention settings
-- screen shows and changes (DBRetentionManager).
INSERT INTO SystemConfigurations (CONF_NAME, CONF_VALUE) VALUES ('AUDIT_RETENTION_PERIOD', '90') ON CONFLICT DO NOTHING;
-- The log-collection failure alert's repeat setting, which its settings screen updates in place
-- (LogCollectionAlertManager.configureAlertDetails) and LogCollectionFailureAlert reads; no repeat mail.
INSERT INTO SystemConfigurations (CONF_NAME, CONF_VALUE) VALUES ('LRepeatMail', 'false') ON CONFLICT DO NOTHING;

-- The log part's built-in tasks, which nothing schedules at run time: each on its own schedule under
-- the name the code looks it up by where it does (CreatorSyncType, CTLogStoreHandler,
-- DuplicateDeviceDeleteSchedule, which removes its own schedule once no duplicate is left), enabled but
-- the cloud-source host-time updater, which CTLogStoreHandler enables with the first queue source.
-- Periodic schedules in seconds; daily ones at their minute of the day (the creator schedules'
-- times are set in minutes by CreatorRetryHandlerUtil).
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES
('CollectorStatusUpdateTask', 'com.calvodex.ela.server.logcollection.logcollector.schedule.CollectorStatusUpdateTask'),
('LogAlertNotificationUpdater', 'com.calvodex.ela.server.common.schedule.notification.LogAlertNotificationUpdater'),
('ELALicenseStatusUpdater', 'com.calvodex.ela.server.common.schedule.notification.ELALicenseStatusUpdater'),
('HostDetailsTimeUpdater', 'com.calvodex.itsf.onpremise.cloudsources.HostDetailsTimeUpdater'),
('SQLServerScheduler', 'com.zoho.za.ela.api.handlers.appmgmt.sqlserver.schedule.SQLServerScheduler'),
('ExportedReportRemoveSchedule', 'com.calvodex.ela.server.common.schedule.export.ExportedReportRemoveSchedule'),
('CorrelationDBArchiveTask', 'com.calvodex.ela.server.correlation.core.schedule.CorrelationDBArchiveTask'),
('ActivityDBArchiveTask', 'com.calvodex.ela.server.correlation.session.schedule.ActivityDBArchiveTask'),
('ArchiveTamperMonitor', 'com.calvodex.ela.server.archive.integrity.ArchiveTamperMonitor'),
('RestAuditCleanupTask', 'com.calvodex.ela.server.rest.schedule.RestAuditCleanupTask'),
('CreatorPollTask', 'com.calvodex.ela.server.threat.action.creator.CreatorPollTask'),
('GeoInfoUpdater', 'com.calvodex.ela.server.common.schedule.application.webserver.GeoInfoUpdater'),
('LatestBuildUpdater', 'com.calvodex.ela.server.common.notification.LatestBuildUpdater'),
('DuplicateDeviceDeleteSchedule', 'com.calvodex.ela.server.logsource.device.migration.DuplicateDeviceDeleteSchedule')
ON CONFLICT DO NOTHING;
INSERT INTO Schedule (SCHEDULE_NAME, DESCRIPTION) VALUES ('CollectorStatusUpdateSchedule', 'Marks collectors that stopped syncing'), ('LogAlertNotificationSchedule', 'Log collection failure notification'), ('ELALicenseStatusSchedule', 'Publishes licence counts and cloud-source status'), ('SQSPolling_HostDetailsTimeUpdater', 'Stores the last log times of queue sources'), ('SQLServerReportsSchedule', 'Queues the audited SQL servers for reports'), ('ExportedReportRemoveSchedule', 'Removes old exported files'), ('CorrelationDBArchiveSchedule', 'Archives old correlation rows'), ('ActivityDBArchiveSchedule', 'Archives old activity rows'), ('ArchiveTamperMonitorSchedule', 'Checks the archives for tampering'), ('RestAuditCleanupSchedule', 'Removes old REST audit rows'), ('ThreatCreatorPollSchedule', 'Downloads the default threat feed'), ('GeoInfoUpdateSchedule', 'Updates the geo-location database'), ('LatestBuildUpdater', 'Checks for a newer build'), ('DuplicateDeviceDeleteTask', 'Deletes duplicated devices after their retention') ON CONFLICT DO NOTHING;
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) SELECT s.SCHEDULE_ID, v.PERIOD, 'seconds' FROM Schedule s, (VALUES ('CollectorStatusUpdateSchedule', 300), ('LogAlertNotificationSchedule', 900), ('ELALicenseStatusSchedule', 3600), ('SQSPolling_HostDetailsTimeUpdater', 300), ('SQLServerReportsSchedule', 3600)) AS v (NAME, PERIOD) WHERE s.SCHEDULE_NAME = v.NAME ON CONFLICT DO NOTHING;
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY, UNIT_OF_TIME) SELECT s.SCHEDULE_ID, 'DAILY', v.MINUTE, 'minutes' FROM Schedule s, (VALUES ('ExportedReportRemoveSchedule', 60), ('CorrelationDBArchiveSchedule', 120), ('ActivityDBArchiveSchedule', 150), ('ArchiveTamperMonitorSchedule', 180), ('RestAuditCleanupSchedule', 210), ('ThreatCreatorPollSchedule', 240), ('GeoInfoUpdateSchedule', 270), ('LatestBuildUpdater', 300), ('DuplicateDeviceDeleteTask', 330)) AS v (NAME, MINUTE) WHERE s.SCHEDULE_NAME = v.NAME ON CONFLICT DO NOTHING;
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS) SELECT s.SCHEDULE_ID, t.TASK_ID, 3 FROM Schedule s, TaskEngine_Task t, (VALUES ('CollectorStatusUpdateSchedule', 'CollectorStatusUpdateTask'), ('LogAlertNotificationSchedule', 'LogAlertNotificationUpdater'), ('ELALicenseStatusSchedule', 'ELALicenseStatusUpdater'), ('SQSPolling_HostDetailsTimeUpdater', 'HostDetailsTimeUpdater'), ('SQLServerReportsSchedule', 'SQLServerScheduler'), ('ExportedReportRemoveSchedule', 'ExportedReportRemoveSchedule'), ('CorrelationDBArchiveSchedule', 'CorrelationDBArchiveTask'), ('ActivityDBArchiveSchedule', 'ActivityDBArchiveTask'), ('ArchiveTamperMonitorSchedule', 'ArchiveTamperMonitor'), ('RestAuditCleanupSchedule', 'RestAuditCleanupTask'), ('ThreatCreatorPollSchedule', 'CreatorPollTask'), ('GeoInfoUpdateSchedule', 'GeoInfoUpdater'), ('LatestBuildUpdater', 'LatestBuildUpdater'), ('DuplicateDeviceDeleteTask', 'DuplicateDeviceDeleteSchedule')) AS v (SCHEDULE_NAME, TASK_NAME) WHERE s.SCHEDULE_NAME = v.SCHEDULE_NAME AND t.TASK_NAME = v.TASK_NAME ON CONFLICT DO NOTHING;
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, SCHEDULE_TIME, ADMIN_STATUS) SELECT st.SCHEDULE_ID, st.TASK_ID, CASE WHEN p.SCHEDULE_ID IS NOT NULL THEN now() + p.TIME_PERIOD * interval '1 second' WHEN date_trunc('day', now()) + c.TIME_OF_DAY * interval '1 minute' > now() THEN date_trunc('day', now()) + c.TIME_OF_DAY * interval '1 minute' ELSE date_trunc('day', now()) + interval '1 day' + c.TIME_OF_DAY * interval '1 minute' END, CASE WHEN s.SCHEDULE_NAME = 'SQSPolling_HostDetailsTimeUpdater' THEN 4 ELSE 3 END FROM Scheduled_Task st JOIN Schedule s ON s.SCHEDULE_ID = st.SCHEDULE_ID LEFT JOIN Periodic p ON p.SCHEDULE_ID = s.SCHEDULE_ID LEFT JOIN Calendar c ON c.SCHEDULE_ID = s.SCHEDULE_ID WHERE s.SCHEDULE_NAME IN ('CollectorStatusUpdateSchedule', 'LogAlertNotificationSchedule', 'ELALicenseStatusSchedule', 'SQSPolling_HostDetailsTimeUpdater', 'SQLServerReportsSchedule', 'ExportedReportRemoveSchedule', 'CorrelationDBArchiveSchedule', 'ActivityDBArchiveSchedule', 'ArchiveTamperMonitorSchedule', 'RestAuditCleanupSchedule', 'ThreatCreatorPollSchedule', 'GeoInfoUpdateSchedule', 'LatestBuildUpdater', 'DuplicateDeviceDeleteTask') AND NOT EXISTS (SELECT 1 FROM Task_Input x WHERE x.SCHEDULE_ID = st.SCHEDULE_ID AND x.TASK_ID = st.TASK_ID);

-- The import protocols that the import-log screen offers and the import schedule reads its file through
-- (ImportProtocolUtils): a Windows share or a folder of this server, FTP, SFTP and an S3 bucket, each
-- with the credential type that it takes (ImportUtils.getProtocolList).
INSERT INTO ELAImportProtocols (PROTOCOL_NAME, TYPE, DEFAULT_PORT, SUPPORT_CUSTOM_PORT, SUPPORT_DEFAULT_AUTH, PROTOCOL_HANDLER, EXT_INFO_TABLE, CREDENTIAL_TYPE) SELECT v.* FROM (VALUES
('SMB-Windows', 'LOCAL', 445, FALSE, TRUE, 'com.calvodex.ela.server.importlog.protocols.list.EthernetFileImportProtocol', NULL, 'DOMAIN'),
('FTP', 'REMOTE', 21, TRUE, FALSE, 'com.calvodex.ela.server.importlog.protocols.list.FTPImportProtocol', NULL, 'SSH'),
('SFTP', 'REMOTE', 22, TRUE, FALSE, 'com.calvodex.ela.server.importlog.protocols.list.SFTPImportProtocol', NULL, 'SSH'),
('AWS-S3', 'CLOUD_AWS', 443, FALSE, FALSE, 'com.calvodex.ela.server.importlog.protocols.list.S3ImportProtocol', 'ELAImportAWSExtendedInfo', 'AWS')
) AS v (PROTOCOL_NAME, TYPE, DEFAULT_PORT, SUPPORT_CUSTOM_PORT, SUPPORT_DEFAULT_AUTH, PROTOCOL_HANDLER, EXT_INFO_TABLE, CREDENTIAL_TYPE) WHERE NOT EXISTS (SELECT 1 FROM ELAImportProtocols p WHERE p.PROTOCOL_NAME = v.PROTOCOL_NAME);
INSERT INTO ITSFImportProtocolToCredentialType (PROTOCOL_ID, AUTH_TYPE_ID) SELECT p.PROTOCOL_ID, t.AUTH_TYPE_ID FROM ELAImportProtocols p, ADSAuthCredentialTypes t, (VALUES ('SMB-Windows', 'DOMAIN'), ('FTP', 'SSH'), ('SFTP', 'SSH'), ('SFTP', 'SSH_PRIVATE_KEY')) AS v (PROTOCOL_NAME, AUTH_TYPE_NAME) WHERE p.PROTOCOL_NAME = v.PROTOCOL_NAME AND t.AUTH_TYPE_NAME = v.AUTH_TYPE_NAME AND NOT EXISTS (SELECT 1 FROM ITSFImportProtocolToCredentialType m WHERE m.PROTOCOL_ID = p.PROTOCOL_ID AND m.AUTH_TYPE_ID = t.AUTH_TYPE_ID);
-- The guest and operator roles, which every custom log format's add checks the user against
-- (LogFormatHandler.checkAllowedLogFormatLimit, TechnicianUtil.isGuest/isOperator, OPDelegationImpl).
INSERT INTO ADSRoles (ROLE_NAME) SELECT v.NAME FROM (VALUES ('operator.ela.role'), ('guest.ela.role')) AS v (NAME) WHERE NOT EXISTS (SELECT 1 FROM ADSRoles r WHERE r.ROLE_NAME = v.NAME);
-- The parser locale that a new log format is mapped under (LogFormatHandler.addCustomFormat reads en_US).
INSERT INTO Parser_Locale (LOCALE) VALUES ('en_US') ON CONFLICT DO NOTHING;
-- The log-format category that a format made by an import is filed under (FormatUtil.addNewFormat).
INSERT INTO ELALogFormatCategory (CATEGORY_NAME) SELECT 'APPLICATION' WHERE NOT EXISTS (SELECT 1 FROM ELALogFormatCategory WHERE CATEGORY_NAME = 'APPLICATION');
-- The IIS web and FTP site log formats that the IIS collection schedule reads each site's file under (IISFormats).
INSERT INTO Parser_LogFormats (FORMAT_NAME, FORMAT_DESC, IS_FILE_IMPORT_SUPPORTED) VALUES ('iis_w3cweb', 'IIS web site log (W3C)', TRUE), ('iis_w3cftp', 'IIS FTP site log (W3C)', TRUE) ON CONFLICT DO NOTHING;
INSERT INTO Parser_Locale2FormatMapping (FORMAT_ID, LOCALE_ID) SELECT f.FORMAT_ID, l.LOCALE_ID FROM Parser_LogFormats f, Parser_Locale l WHERE f.FORMAT_NAME IN ('iis_w3cweb', 'iis_w3cftp') AND l.LOCALE = 'en_US' AND NOT EXISTS (SELECT 1 FROM Parser_Locale2FormatMapping m WHERE m.FORMAT_ID = f.FORMAT_ID AND m.LOCALE_ID = l.LOCALE_ID);
-- The MySQL error and general log format that a MySQL server's collection reads its files under
-- (MySQLBaseLogCollector): its report, the time at the head of each record (LOG_PREFIX, in the
-- group names TimeUtil reads) and the first lines that tell an imported file of this format (FormatUtil.getFormatId).
INSERT INTO Parser_LogFormats (FORMAT_NAME, FORMAT_DESC, IS_FILE_IMPORT_SUPPORTED, LOG_PREFIX) VALUES ('mysql_logs', 'MySQL error and general log', TRUE, '(?<year>\d{4})-(?<month>\d{2})-(?<day>\d{2})[T ](?<hour>\d{2}):(?<minute>\d{2}):(?<seconds>\d{2}).*') ON CONFLICT DO NOTHING;
INSERT INTO Parser_Locale2FormatMapping (FORMAT_ID, LOCALE_ID) SELECT f.FORMAT_ID, l.LOCALE_ID FROM Parser_LogFormats f, Parser_Locale l WHERE f.FORMAT_NAME = 'mysql_logs' AND l.LOCALE = 'en_US' AND NOT EXISTS (SELECT 1 FROM Parser_Locale2FormatMapping m WHERE m.FORMAT_ID = f.FORMAT_ID AND m.LOCALE_ID = l.LOCALE_ID);
INSERT INTO ELALogFormatDetails (FORMAT_IDENTITY, FORMAT_DISPLAYNAME, CATEGORY_ID, IS_PREDEFINED) SELECT 'mysql_logs', 'MySQL', c.CATEGORY_ID, TRUE FROM ELALogFormatCategory c WHERE c.CATEGORY_NAME = 'APPLICATION' AND NOT EXISTS (SELECT 1 FROM ELALogFormatDetails WHERE FORMAT_IDENTITY = 'mysql_logs');
INSERT INTO ELAImportHeaderIdentityRules (LOCALE_FORMAT_MAP_ID, PRIORITY, HEADER_REGEX_PATTERN) SELECT m.LOCALEMAP_ID, v.PRIORITY, v.PATTERN FROM Parser_LogFormats f JOIN Parser_Locale2FormatMapping m ON m.FORMAT_ID = f.FORMAT_ID, (VALUES (1, '^\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(\.\d+)?(Z|[+-]\d{2}:\d{2}) +\d+ \[\w+\] \[MY-\d+\]'), (2, '^\S*mysqld(\.exe)?, Version: .*started with:')) AS v (PRIORITY, PATTERN) WHERE f.FORMAT_NAME = 'mysql_logs' AND NOT EXISTS (SELECT 1 FROM ELAImportHeaderIdentityRules r WHERE r.LOCALE_FORMAT_MAP_ID = m.LOCALEMAP_ID);
-- An IBM AS/400 device's log collection (IBMDeviceConfigHandler, OPPostActionsImpl.loadDeviceInDBlog): its format, the
-- task of its collection schedule (JDKAPITaskIDCache), its database type for the DB-log connection (DBLogUtil, with the
-- registry key of its callback, QueryProcessor) and its
-- query group (ELADeviceUtil.getQueryGroupID).
INSERT INTO ELALogFormatDetails (FORMAT_IDENTITY, FORMAT_DISPLAYNAME, IS_PREDEFINED) SELECT 'IBM AS/400', 'IBM AS/400', TRUE WHERE NOT EXISTS (SELECT 1 FROM ELALogFormatDetails WHERE FORMAT_IDENTITY = 'IBM AS/400');
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('DBLogScheduleTask', 'com.calvodex.ela.server.logcollection.dblog.scheduler.DBLogScheduleTask') ON CONFLICT DO NOTHING;
INSERT INTO ELACommonJDKAPIInstanceInfo (FORMAT_ID, TASK_ID) SELECT f.FORMAT_ID, t.TASK_ID FROM ELALogFormatDetails f, TaskEngine_Task t WHERE f.FORMAT_IDENTITY = 'IBM AS/400' AND t.TASK_NAME = 'DBLogScheduleTask' AND NOT EXISTS (SELECT 1 FROM ELACommonJDKAPIInstanceInfo i WHERE i.FORMAT_ID = f.FORMAT_ID);
INSERT INTO DBLogDataBaseDetails (DATABASE_ID, ROUTING_CLASS, DATABASE_TYPE, DRIVER_STRING, CALLBACK_CLASS) SELECT 5, 'com.calvodex.itsf.common.logcollection.dblog.dblogRoutes.AS400Routing', 'AS400', 'com.ibm.as400.access.AS400JDBCDriver', 'AS400_DBLOG_CALLBACK_IMPL' WHERE NOT EXISTS (SELECT 1 FROM DBLogDataBaseDetails WHERE DATABASE_TYPE = 'AS400');
INSERT INTO DBQueryGroup (GROUP_NAME) SELECT 'IBM AS/400' WHERE NOT EXISTS (SELECT 1 FROM DBQueryGroup WHERE GROUP_NAME = 'IBM AS/400');
-- The behaviour-analytics product that this server forwards matched records to (UEBALogForwarderHandler): its
-- product row, under the name the code looks it up by, and its two calls that answer the message broker's port,
-- credentials and queue name and start that broker. Its host and web port are the integration's ADSProductDetails row.
INSERT INTO ADSProducts (PRODUCT_NAME, DISPLAY_NAME, TAG_NAME) SELECT 'CalvoDex Log360 UEBA', 'UEBA', 'UEBA' WHERE NOT EXISTS (SELECT 1 FROM ADSProducts WHERE PRODUCT_NAME = 'CalvoDex Log360 UEBA');
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, IS_HS_REQUIRED) SELECT p.PRODUCT_ID, v.API_NAME, '/RestAPI/' || v.API_NAME, TRUE FROM ADSProducts p CROSS JOIN (VALUES ('FETCH_ACTIVEMQ_CONF_FROM_UEBA'), ('START_UEBA_ACTIVEMQ_SERVER')) AS v (API_NAME) WHERE p.PRODUCT_NAME = 'CalvoDex Log360 UEBA' AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_NAME = v.API_NAME);

-- ===== Log part: detection, search, reports, users and settings =====

-- The actions the log part's screens and APIs check by name (UserAccessResource.isValidAction),
-- all held by the administrator role but those of a guest or of a technician who sees only their
-- own (the *_FOR_GUEST actions, VIEW_GENERATED_ALERTS, VIEW_MY_INCIDENTS); COMMON_ACTIONS_FOR_ALL
-- (RoleInfoUtil) opens the APIs that every screen reads.
INSERT INTO ADSActions (ACTION_NAME) SELECT a.ACTION_NAME FROM (VALUES ('AGENTS'), ('CLOUD_ACCOUNTS'), ('CONFIGURE_TICKETING_TOOLS'), ('CONFIG_ARCHIVE_SETTINGS'), ('CREATE_ANALYSIS'), ('CREATE_COMPLIANCE_REPORT'), ('CREATE_MANAGE_CORRELATION_RULES'), ('CREATE_MANAGE_CUSTOM_REPORT'), ('CREATE_MANAGE_REPORT_SCHEDULES'), ('DASHBOARD'), ('DOMAINS_AND_WORKGROUPS'), ('EMBED_DASHBOARD'), ('EXPORT'), ('FILE_INTEGRITY_MONITORING'), ('FIM_CONFIG'), ('IIS_SERVERS'), ('INCIDENT_WORKBENCH'), ('LICENSE_ACTIONS'), ('LISTENER_PORTS'), ('LOG_RECEIVER'), ('MANAGE_ALERT_PROFILES'), ('MANAGE_INCIDENTS'), ('MANAGE_INCIDENT_RULES'), ('MANAGE_INCIDENT_WORKFLOW'), ('MANAGE_LOG_IMPORTS'), ('ME_APPS'), ('MYSQL_SERVERS'), ('NOTIFICATION_SETTINGS'), ('OTHER_APPS'), ('OTHER_DEVICES'), ('PRODUCT_SETTINGS_FULL_ACCESS'), ('SECURITY_APPS'), ('SQL_SERVERS'), ('SYSLOG_DEVICES'), ('SYSTEM_DIAGNOSTICS'), ('TECHNICIANS_AND_ROLES'), ('THREAT_FEEDS'), ('VIEW_ACTIVITY_MONITORING_REPORTS'), ('VIEW_ALL_INCIDENTS'), ('VIEW_COMPLIANCE_REPORTS'), ('VIEW_CORRELATION_REPORTS'), ('VIEW_DASHBOARD'), ('VIEW_REPORTS'), ('VM_MANAGEMENT'), ('VULNERABILITY_APPS'), ('WINDOWS_DEVICES'), ('COMMON_ACTIONS_FOR_ALL')) AS a (ACTION_NAME) WHERE NOT EXISTS (SELECT 1 FROM ADSActions x WHERE x.ACTION_NAME = a.ACTION_NAME);
INSERT INTO ADSRoleVsActions (ROLE_ID, ACTION_ID) SELECT r.ROLE_ID, a.ACTION_ID FROM ADSRoles r, ADSActions a WHERE r.ROLE_NAME = 'administrator.ela.role' AND a.ACTION_NAME NOT LIKE '%\_FOR\_GUEST' AND a.ACTION_NAME NOT IN ('VIEW_GENERATED_ALERTS', 'VIEW_MY_INCIDENTS') AND NOT EXISTS (SELECT 1 FROM ADSRoleVsActions x WHERE x.ROLE_ID = r.ROLE_ID AND x.ACTION_ID = a.ACTION_ID);

-- The web client's API classes of the log part's detection, search, report, user and settings
-- screens, each at /RestAPI/WC/<its name> (or the name the code gives it), with the action that
-- opens it; an API named with no class of that name is served by the class that does its work.
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, CLASS_NAME, MTCALL_VALUE) SELECT p.PRODUCT_ID, v.API_NAME, v.API_URL, v.CLASS_NAME, v.MTCALL_VALUE FROM ADSProducts p CROSS JOIN (VALUES
 ('AlertProfileAPI', '/RestAPI/WC/AlertProfileAPI', 'com.calvodex.ela.webclient.ember.servlet.config.alerts.AlertProfileAPI', NULL),
 ('IMWorkflow', '/RestAPI/WC/Incident/IMWorkflow', 'com.calvodex.ads.fw.incident.imworkflow.IMWorkflowAPI', NULL),
 ('CorrelationConfigAPI', '/RestAPI/WC/CorrelationConfigAPI', 'com.calvodex.itsf.common.client.correlation.CorrelationConfigAPI', NULL),
 ('CorrelationDataAPI', '/RestAPI/WC/CorrelationDataAPI', 'com.calvodex.itsf.common.client.correlation.CorrelationDataAPI', NULL),
 ('GetSessionActivityInfo', '/RestAPI/WC/GetSessionActivityInfo', 'com.calvodex.ela.webclient.api.GetSessionActivityInfo', NULL),
 ('UEBAFetchAPI', '/RestAPI/WC/UEBAFetchAPI', 'com.calvodex.ela.webclient.data.ueba.UEBAFetchAPI', NULL),
 ('NewSearchHandler', '/RestAPI/WC/NewSearchHandler', 'com.adventnet.sa.webclient.NewSearchHandler', NULL),
 ('ITSFReportsAPI', '/RestAPI/WC/ITSFReportsAPI', 'com.calvodex.itsf.common.reports.servlet.ITSFReportsAPI', NULL),
 ('CustomReportsServletAPI', '/RestAPI/WC/CustomReportsServletAPI', 'com.calvodex.ela.webclient.ember.servlet.adsreports.CustomReportsServletAPI', NULL),
 ('ReportProfilesServlet', '/RestAPI/WC/ReportProfilesServlet', 'com.calvodex.ela.webclient.ember.servlet.config.settings.admin.management.ReportProfilesServlet', NULL),
 ('exportlistener', '/exportlistener.do', 'com.adventnet.sa.webclient.ReportExportListener', 'unspecified'),
 ('ComplianceAnalyzerAPI', '/RestAPI/WC/ComplianceAnalyzerAPI', 'com.calvodex.ela.server.compliance.analyzer.ComponentComplianceAnalyzerAPI', NULL),
 ('ComplianceAnalyzerScheduleAPI', '/RestAPI/WC/ComplianceAnalyzerScheduleAPI', 'com.calvodex.ela.server.compliance.analyzer.ComplianceSchedulerAPI', NULL),
 ('DashboardProfilesServlet', '/RestAPI/WC/DashboardProfilesServlet', 'com.calvodex.ela.webclient.ember.servlet.config.settings.admin.general.DashboardProfilesServlet', NULL),
 ('DashboardActionServlet', '/RestAPI/WC/DashboardActionServlet', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardActionServlet', NULL),
 ('DeviceSummaryAPI', '/RestAPI/WC/DeviceSummaryAPI', 'com.calvodex.itsf.common.client.device.DeviceSummaryAPI', NULL),
 ('CentralisedTechnicianAPI', '/RestAPI/WC/CentralisedTechnicianAPI', 'com.calvodex.ela.server.technician.CentralisedTechnicianAPI', NULL),
 ('ShowUserDetailsAPI', '/RestAPI/WC/ShowUserDetailsAPI', 'com.adventnet.sa.webclient.ShowUserDetailsAPI', NULL),
 ('ELATechnicianAuditAPI', '/RestAPI/WC/ELATechnicianAuditAPI', 'com.calvodex.ela.server.technician.audit.notification.ELATechnicianAuditAPI', NULL),
 ('ELATechnicianAuditNotificationAPI', '/RestAPI/WC/ELATechnicianAuditNotificationAPI', 'com.calvodex.ela.server.technician.audit.notification.ELATechnicianAuditNotificationAPI', NULL),
 ('NotificationSettingsAPI', '/RestAPI/WC/NotificationSettingsAPI', 'com.calvodex.itsf.common.notification.servlets.NotificationSettingsAPI', NULL),
 ('PrivacySettingsAPI', '/RestAPI/WC/PrivacySettingsAPI', 'com.calvodex.ela.webclient.ember.servlet.config.settings.PrivacySettingsAPI', NULL),
 ('ImageServlet', '/RestAPI/WC/ImageServlet', 'com.calvodex.ela.webclient.common.servlet.ImageServlet', NULL),
 ('LicenseMgr', '/RestAPI/WC/LicenseMgr', 'com.adventnet.sa.webclient.api.LicenseMgr', NULL),
 ('GetHostAndLicenseDetails', '/RestAPI/WC/GetHostAndLicenseDetails', 'com.adventnet.sa.webclient.api.GetHostAndLicenseDetails', NULL),
 ('SystemDiagnosticsAPI', '/RestAPI/WC/SystemDiagnosticsAPI', 'com.calvodex.ela.webclient.ember.servlet.data.custom.systemdiagnostics.SystemDiagnosticsAPI', NULL),
 ('SystemResourceRecommendationAPI', '/RestAPI/WC/SystemResourceRecommendationAPI', 'com.calvodex.ela.webclient.ember.servlet.data.custom.systemdiagnostics.sysrescalculator.SystemResourceRecommendationAPI', NULL),
 ('ELASupportServlet', '/RestAPI/WC/ELASupportServlet', 'com.calvodex.ela.webclient.support.ELASupportServlet', 'execute'),
 ('UploadFileServlet', '/RestAPI/WC/UploadFileServlet', 'com.calvodex.ela.webclient.support.UploadFileServlet', 'execute'),
 ('SettingsActionApi', '/RestAPI/WC/SettingsActionApi', 'com.adventnet.sa.webclient.SettingsActionApi', NULL),
 ('ESManagementAPI', '/RestAPI/WC/ESManagementAPI', 'com.adventnet.sa.webclient.api.ESManagementAPI', 'handleRequest'),
 ('SettingsHomePageAPI', '/RestAPI/WC/SettingsHomePageAPI', 'com.calvodex.itsf.common.servlet.SettingsHomePageAPI', NULL),
 ('HomeActionAPI', '/RestAPI/WC/HomeActionAPI', 'com.calvodex.log360.client.common.HomeActionAPI', NULL),
 ('ELAHomeServlet', '/RestAPI/WC/ELAHomeServlet', 'com.calvodex.ela.webclient.common.servlet.ELAHomeServlet', NULL),
 ('ExportDownload', '/servlet/ExportDownload', 'com.adventnet.sa.webclient.ExportDownLoad', 'execute'),
 ('GetURIResponse', '/RestAPI/GetURIResponse', 'com.adventnet.sa.webclient.api.GetURIResponseAPI', 'execute'),
 ('GetInheritedHosts', '/RestAPI/GetInheritedHosts', 'com.adventnet.sa.webclient.api.GetInheritedHosts', 'getInheritedHosts'),
 ('ConvertExistingHost', '/RestAPI/ConvertExistingHost', 'com.adventnet.sa.webclient.api.ConvertExistingHost', 'switchHostAndInheritedHost'),
 ('log360DeviceManagement', '/RestAPI/log360DeviceManagement', 'com.calvodex.ela.webclient.ember.servlet.config.device.Log360DeviceManagementAction', 'execute'),
 ('ReportsAPI', '/RestAPI/WC/ReportsAPI', 'com.calvodex.ads.fw.common.reports.servlet.ReportsAPI', NULL),
 ('LogonSettings', '/RestAPI/WC/LogonSettings', 'com.calvodex.ela.server.settings.LogonSettings', NULL)
) AS v (API_NAME, API_URL, CLASS_NAME, MTCALL_VALUE) WHERE p.PRODUCT_NAME = 'Server' AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_URL = v.API_URL);
INSERT INTO ADSActionVsAPI (ACTION_ID, API_ID) SELECT a.ACTION_ID, p.API_ID FROM ADSActions a JOIN (VALUES
 ('MANAGE_ALERT_PROFILES', '/RestAPI/WC/AlertProfileAPI'),
 ('MANAGE_INCIDENT_WORKFLOW', '/RestAPI/WC/Incident/IMWorkflow'),
 ('CREATE_MANAGE_CORRELATION_RULES', '/RestAPI/WC/CorrelationConfigAPI'),
 ('VIEW_CORRELATION_REPORTS', '/RestAPI/WC/CorrelationDataAPI'),
 ('VIEW_ACTIVITY_MONITORING_REPORTS', '/RestAPI/WC/GetSessionActivityInfo'),
 ('THREAT_FEEDS', '/RestAPI/WC/ThreatAnalyticsAPI'),
 ('VIEW_REPORTS', '/RestAPI/WC/UEBAFetchAPI'),
 ('COMMON_ACTIONS_FOR_ALL', '/RestAPI/WC/NewSearchHandler'),
 ('VIEW_REPORTS', '/RestAPI/WC/ITSFReportsAPI'),
 ('CREATE_MANAGE_CUSTOM_REPORT', '/RestAPI/WC/CustomReportsServletAPI'),
 ('CREATE_MANAGE_CUSTOM_REPORT', '/RestAPI/WC/ReportProfilesServlet'),
 ('EXPORT', '/exportlistener.do'),
 ('EXPORT', '/RestAPI/WC/ExportAPI'),
 ('CREATE_COMPLIANCE_REPORT', '/RestAPI/WC/ComplianceAnalyzerAPI'),
 ('CREATE_COMPLIANCE_REPORT', '/RestAPI/WC/ComplianceAnalyzerScheduleAPI'),
 ('DASHBOARD', '/RestAPI/WC/DashboardProfilesServlet'),
 ('DASHBOARD', '/RestAPI/WC/DashboardActionServlet'),
 ('VIEW_DASHBOARD', '/RestAPI/WC/LSEventsOverviewAPI'),
 ('WINDOWS_DEVICES', '/RestAPI/WC/DeviceSummaryAPI'),
 ('TECHNICIANS_AND_ROLES', '/RestAPI/WC/CentralisedTechnicianAPI'),
 ('TECHNICIANS_AND_ROLES', '/RestAPI/WC/ShowUserDetailsAPI'),
 ('TECHNICIANS_AND_ROLES', '/RestAPI/WC/ELATechnicianAuditAPI'),
 ('TECHNICIANS_AND_ROLES', '/RestAPI/WC/ELATechnicianAuditNotificationAPI'),
 ('NOTIFICATION_SETTINGS', '/RestAPI/WC/NotificationSettingsAPI'),
 ('PRODUCT_SETTINGS_FULL_ACCESS', '/RestAPI/WC/PrivacySettingsAPI'),
 ('PRODUCT_SETTINGS_FULL_ACCESS', '/RestAPI/WC/ImageServlet'),
 ('LICENSE_ACTIONS', '/RestAPI/WC/LicenseMgr'),
 ('LICENSE_ACTIONS', '/RestAPI/WC/GetHostAndLicenseDetails'),
 ('SYSTEM_DIAGNOSTICS', '/RestAPI/WC/SystemDiagnosticsAPI'),
 ('SYSTEM_DIAGNOSTICS', '/RestAPI/WC/SystemResourceRecommendationAPI'),
 ('PRODUCT_SETTINGS_FULL_ACCESS', '/RestAPI/WC/ELASupportServlet'),
 ('PRODUCT_SETTINGS_FULL_ACCESS', '/RestAPI/WC/UploadFileServlet'),
 ('PRODUCT_SETTINGS_FULL_ACCESS', '/RestAPI/WC/SettingsActionApi'),
 ('PRODUCT_SETTINGS_FULL_ACCESS', '/RestAPI/WC/ESManagementAPI'),
 ('COMMON_ACTIONS_FOR_ALL', '/RestAPI/WC/SettingsHomePageAPI'),
 ('COMMON_ACTIONS_FOR_ALL', '/RestAPI/WC/HomeActionAPI'),
 ('COMMON_ACTIONS_FOR_ALL', '/RestAPI/WC/ELAHomeServlet'),
 ('EXPORT', '/servlet/ExportDownload'),
 ('VIEW_REPORTS', '/RestAPI/WC/ReportsAPI'),
 ('PRODUCT_SETTINGS_FULL_ACCESS', '/RestAPI/WC/LogonSettings')
) AS v (ACTION_NAME, API_URL) ON a.ACTION_NAME = v.ACTION_NAME JOIN ADSProductAPIs p ON p.API_URL = v.API_URL WHERE NOT EXISTS (SELECT 1 FROM ADSActionVsAPI x WHERE x.ACTION_ID = a.ACTION_ID AND x.API_ID = p.API_ID);

-- Log part: the session-activity monitor's default profile and rule category (ActivityUtil), and
-- the log fields a correlation or activity rule can share between its actions (NoSqlIndexFields):
-- the user and the host of the records the local collector indexes.
INSERT INTO CorrRuleCategory (DISPLAY_NAME, IS_SYSTEMGENERATED, IS_ENABLED) SELECT 'ela.correlation.categories.activity.rule.1', TRUE, TRUE WHERE NOT EXISTS (SELECT 1 FROM CorrRuleCategory WHERE DISPLAY_NAME = 'ela.correlation.categories.activity.rule.1');
INSERT INTO ActivityMonitorProfile (DISPLAY_NAME, IS_EDITABLE, IS_SYSTEMGENERATED, STATUS, DISPLAY_ORDER) SELECT 'ela.correlation.activity.profile.0.display.name', FALSE, TRUE, 1, 1 WHERE NOT EXISTS (SELECT 1 FROM ActivityMonitorProfile WHERE DISPLAY_NAME = 'ela.correlation.activity.profile.0.display.name');
INSERT INTO NoSqlIndexFields (FIELD_INDEX_NAME, FIELD_DISPLAY_NAME, ACTUAL_DISPLAY_NAME, CUSTOM_COMPARISON_ALLOWED, IS_SYSTEMGENERATED, IS_NUMERIC) SELECT f.NAME, f.NAME, f.NAME, FALSE, TRUE, FALSE FROM (VALUES ('USERNAME'), ('HOSTNAME')) AS f (NAME) WHERE NOT EXISTS (SELECT 1 FROM NoSqlIndexFields n WHERE n.FIELD_INDEX_NAME = f.NAME);

-- Log part: the external REST API (BaseRequestHandler subclasses, each at /RestAPI/<its name>,
-- answering by HTTP method through handleRequest), open to a caller that sends this server's
-- handshake key (RestAPIKey) as HANDSHAKE_KEY.
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, CLASS_NAME, MTCALL_VALUE, IS_HS_REQUIRED) SELECT p.PRODUCT_ID, v.API_NAME, '/RestAPI/' || v.API_NAME, v.CLASS_NAME, 'handleRequest', TRUE FROM ADSProducts p CROSS JOIN (VALUES
 ('RootHandler', 'com.calvodex.ela.webclient.rest.handlers.RootHandler'),
 ('RestSearchHandler', 'com.calvodex.ela.webclient.rest.handlers.RestSearchHandler'),
 ('RestAsyncSearchHandler', 'com.calvodex.ela.webclient.rest.handlers.RestAsyncSearchHandler'),
 ('RestJobsHandler', 'com.calvodex.ela.webclient.rest.handlers.RestJobsHandler'),
 ('RestJobResultsHandler', 'com.calvodex.ela.webclient.rest.handlers.RestJobResultsHandler'),
 ('RestAlertDetailsHandler', 'com.calvodex.ela.webclient.rest.handlers.alert.RestAlertDetailsHandler'),
 ('RestAsyncAlertDetailsHandler', 'com.calvodex.ela.webclient.rest.handlers.alert.RestAsyncAlertDetailsHandler'),
 ('RestAlertProfileDetailsHandler', 'com.calvodex.ela.webclient.rest.handlers.alert.meta.RestAlertProfileDetailsHandler'),
 ('RestLogSourcesHandler', 'com.calvodex.itsf.common.rest.handlers.RestLogSourcesHandler'),
 ('RestLogTypesHandler', 'com.calvodex.itsf.common.rest.handlers.RestLogTypesHandler'),
 ('RestLogFieldsHandler', 'com.calvodex.itsf.common.rest.handlers.RestLogFieldsHandler')
) AS v (API_NAME, CLASS_NAME) WHERE p.PRODUCT_NAME = 'Server' AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_URL = '/RestAPI/' || v.API_NAME);

-- Log part: the days a log index stays searchable before it is archived (IndexConfigurations
-- archiveTime; OPRestUtils, SystemResourceRecommendationAPI, DevToolsServlet), as long as the
-- database data window, so a search within the window is not sent to the archives.
INSERT INTO IndexConfigurations (CONF_NAME, CONF_VALUE) SELECT 'archiveTime', d.TIMESTAMP FROM DataManagementTiming d WHERE d.TIMER_NAME = 'SYS_DATA_WINDOW' AND NOT EXISTS (SELECT 1 FROM IndexConfigurations WHERE CONF_NAME = 'archiveTime');

-- Log part: the log types of the records the local collector indexes (Windows, Unix) with the
-- fields they carry, read by the REST API's log types and fields, the report and alert editors,
-- and the Sigma rule import, which finds a rule's keywords in the message of both types.
INSERT INTO ADSLogTypes (NAME, SERVER_VALUE, IS_PREDEFINED, PRIORITY) VALUES ('Windows', 'windows', TRUE, 1), ('Unix', 'unix', TRUE, 2) ON CONFLICT DO NOTHING;
INSERT INTO ADSFields (NAME, DISPLAY_NAME, IS_PREDEFINED, ES_TYPE, IS_NUMERIC) VALUES ('MESSAGE', 'MESSAGE', TRUE, 'text', FALSE), ('USERNAME', 'USERNAME', TRUE, 'keyword', FALSE), ('HOSTNAME', 'HOSTNAME', TRUE, 'keyword', FALSE), ('SOURCE', 'SOURCE', TRUE, 'keyword', FALSE), ('SEVERITY', 'SEVERITY', TRUE, 'keyword', FALSE), ('EVENTID', 'EVENTID', TRUE, 'long', TRUE) ON CONFLICT DO NOTHING;
INSERT INTO ADSLogTypeVsFields (LOGTYPE_ID, FIELD_ID) SELECT t.LOGTYPE_ID, f.FIELD_ID FROM ADSLogTypes t JOIN ADSFields f ON f.NAME IN ('MESSAGE', 'USERNAME', 'HOSTNAME', 'SOURCE', 'SEVERITY') OR (f.NAME = 'EVENTID' AND t.SERVER_VALUE = 'windows') WHERE t.SERVER_VALUE IN ('windows', 'unix') ON CONFLICT DO NOTHING;
INSERT INTO ITSSigmaFields (SIGMA_FIELD_NAME) SELECT 'message' WHERE NOT EXISTS (SELECT 1 FROM ITSSigmaFields WHERE SIGMA_FIELD_NAME = 'message');
INSERT INTO ITSSigmaFieldsVsADSLogTypeFields (MAP_ID, SIGMA_FIELD_ID) SELECT m.MAP_ID, s.SIGMA_FIELD_ID FROM ADSLogTypeVsFields m JOIN ADSFields f ON f.FIELD_ID = m.FIELD_ID AND f.NAME = 'MESSAGE' CROSS JOIN ITSSigmaFields s WHERE s.SIGMA_FIELD_NAME = 'message' AND NOT EXISTS (SELECT 1 FROM ITSSigmaFieldsVsADSLogTypeFields x WHERE x.MAP_ID = m.MAP_ID AND x.SIGMA_FIELD_ID = s.SIGMA_FIELD_ID);

-- Log part: what custom reports are made of (CustomReportsHandler, ExportUtil, UEBAFetchUtil): the
-- Custom Reports module and category, the report types by the transformer that renders each, the
-- view types by theirs, and the fields a new table report shows first.
INSERT INTO FwReportsModules (MODULE_NAME, DISPLAY_NAME, IS_VISIBLE, IS_ENABLED, PRIORITY) SELECT 'Custom Reports', 'Custom Reports', TRUE, TRUE, 1 WHERE NOT EXISTS (SELECT 1 FROM FwReportsModules WHERE MODULE_NAME = 'Custom Reports');
INSERT INTO FwReportsCategories (CATEGORY_NAME, DISPLAY_NAME, MODULE_ID, PRIORITY, IS_VISIBLE, IS_ENABLED, IS_PREDEFINED) SELECT 'Custom Reports', 'Custom Reports', m.MODULE_ID, 1, TRUE, TRUE, TRUE FROM FwReportsModules m WHERE m.MODULE_NAME = 'Custom Reports' AND NOT EXISTS (SELECT 1 FROM FwReportsCategories WHERE CATEGORY_NAME = 'Custom Reports');
INSERT INTO FwReportsTypes (REPORT_TYPE, HANDLER_CLASS, HAS_VIEWS) VALUES ('normal', 'com.calvodex.ela.server.adsreports.transformer.TableReport', TRUE), ('summary', 'com.calvodex.ela.server.adsreports.transformer.SummaryReport', TRUE), ('matrix', 'com.calvodex.ela.server.adsreports.transformer.MatrixReport', TRUE), ('multi', 'com.calvodex.ela.server.adsreports.transformer.MultiReport', FALSE) ON CONFLICT DO NOTHING;
INSERT INTO FwReportsViewsTypes (VIEW_TYPE, HANDLER_CLASS) VALUES ('SUMMARY', 'com.calvodex.ela.server.adsreports.transformer.SummaryView'), ('MATRIX', 'com.calvodex.ela.server.adsreports.transformer.MatrixView'), ('TOPLEAST', 'com.calvodex.ela.server.adsreports.transformer.TopLeastView') ON CONFLICT DO NOTHING;
INSERT INTO FwReportsProperties (KEY, VALUE) VALUES ('DEFAULT_TABLE_FIELDS', 'HOSTNAME,USERNAME,MESSAGE') ON CONFLICT DO NOTHING;
INSERT INTO ADSFields (NAME, DISPLAY_NAME, IS_PREDEFINED, ES_TYPE, IS_NUMERIC) VALUES ('HOSTID', 'HOSTID', TRUE, 'long', TRUE) ON CONFLICT DO NOTHING;
-- Each seeded field's run-time type (the 'String' and 'Number' rows of the log-source section), which the log
-- forwarder's criteria fields, custom reports and the filter screens look up by RUN_TIME_TYPE_ID.
UPDATE ADSFields f SET RUN_TIME_TYPE_ID = t.RUN_TIME_TYPE_ID, RUN_TIME_TYPE = t.RUN_TIME_TYPE FROM ADSFieldRunTimeTypes t WHERE f.RUN_TIME_TYPE_ID IS NULL AND t.RUN_TIME_TYPE = CASE WHEN f.IS_NUMERIC THEN 'Number' ELSE 'String' END;

-- Log part: the sign-in factors (ADSAuthenticatorUtil.getMultiFactorConfig): the product's own
-- login and RADIUS (AuthenticationUtil.RADIUS_AUTHENTICATION) as first factors, and the product's
-- choice among them (MULTI_FACTOR_AUTH_IMPL_CLASS), which the RADIUS login module loads.
INSERT INTO ADSAuthenticators (AUTH_ID, NAME, FACTOR_LEVEL, IS_ENABLED) VALUES (1, 'Authenticator', 1, TRUE), (2, 'Radius Authentication', 1, TRUE) ON CONFLICT DO NOTHING;
INSERT INTO ADSProductParams (PRODUCT_ID, PARAM_NAME, PARAM_VALUE) SELECT p.PRODUCT_ID, 'MULTI_FACTOR_AUTH_IMPL_CLASS', 'com.calvodex.ela.server.common.authentication.twofactor.impl.ELAAuthImpl' FROM ADSProducts p WHERE p.PRODUCT_NAME = 'Server' AND NOT EXISTS (SELECT 1 FROM ADSProductParams x WHERE x.PRODUCT_ID = p.PRODUCT_ID AND x.PARAM_NAME = 'MULTI_FACTOR_AUTH_IMPL_CLASS');

-- Log part: technician audit notifications (ELATechnicianAuditNotificationHandler): the mail
-- notifier, and the technician module with the audit actions its changes are recorded under,
-- which a notification is configured for.
INSERT INTO AuditNotifiers (NOTIFIER_TYPE, NOTIFIER_CLASS) SELECT 'EMAIL', 'com.calvodex.ela.server.technician.audit.notification.ELATechnicianAuditEmailNotifier' WHERE NOT EXISTS (SELECT 1 FROM AuditNotifiers WHERE NOTIFIER_TYPE = 'EMAIL');
INSERT INTO ADSTechnicianAuditModules (MODULE_NAME) SELECT 'TECHNICIAN' WHERE NOT EXISTS (SELECT 1 FROM ADSTechnicianAuditModules WHERE MODULE_NAME = 'TECHNICIAN');
INSERT INTO ADSActions (ACTION_NAME, DISPLAY_NAME) SELECT a.ACTION_NAME, a.DISPLAY_NAME FROM (VALUES ('AUDIT_ADD_TECHNICIAN', 'Technician added'), ('AUDIT_UPDATE_TECHNICIAN', 'Technician updated'), ('AUDIT_DELETE_TECHNICIAN', 'Technician deleted'), ('AUDIT_ENABLE_TECHNICIAN', 'Technician enabled'), ('AUDIT_DISABLE_TECHNICIAN', 'Technician disabled'), ('AUDIT_LOGIN_FAIL_TECHNICIAN', 'Technician logon failed')) AS a (ACTION_NAME, DISPLAY_NAME) WHERE NOT EXISTS (SELECT 1 FROM ADSActions x WHERE x.ACTION_NAME = a.ACTION_NAME);
INSERT INTO ADSTechnicianAuditModuleVsActions (ACTION_ID, MODULE_ID) SELECT a.ACTION_ID, m.MODULE_ID FROM ADSActions a, ADSTechnicianAuditModules m WHERE m.MODULE_NAME = 'TECHNICIAN' AND a.ACTION_NAME LIKE 'AUDIT\_%TECHNICIAN' AND NOT EXISTS (SELECT 1 FROM ADSTechnicianAuditModuleVsActions x WHERE x.ACTION_ID = a.ACTION_ID AND x.MODULE_ID = m.MODULE_ID);
-- An audited action is offered to the roles that reach the technicians' screen (ELATechnicianAuditNotificationHandler.isActionAccessible).
INSERT INTO ADSActionVsAPI (ACTION_ID, API_ID) SELECT a.ACTION_ID, p.API_ID FROM ADSActions a, ADSProductAPIs p WHERE a.ACTION_NAME LIKE 'AUDIT\_%TECHNICIAN' AND p.API_URL = '/RestAPI/WC/ShowUserDetailsAPI' AND NOT EXISTS (SELECT 1 FROM ADSActionVsAPI x WHERE x.ACTION_ID = a.ACTION_ID AND x.API_ID = p.API_ID);
-- The technician audit table's columns (ADSTechnicianAuditTable, ELATechnicianAuditFieldHandler): the fields
-- of an audit record that a technician picks to be shown, the code's default choice among them.
INSERT INTO ADSUITableDetails (NAME) VALUES ('ADSTechnicianAuditTable') ON CONFLICT DO NOTHING;
INSERT INTO ADSUIColumnConfigurations (TABLEID, INDEX, DISPLAY_KEY, COLUMN_TABLENAME, COLUMNNAME) SELECT t.TABLEID, c.IDX, c.DISPLAY, 'TECHNICIAN_AUDIT', c.NAME FROM ADSUITableDetails t CROSS JOIN (VALUES (1, 'Technician', 'USERNAME'), (2, 'Module', 'MODULE'), (3, 'Resource', 'RESOURCE_NAME'), (4, 'Action', 'ACTION'), (5, 'Message', 'MESSAGE'), (6, 'Status', 'STATUS'), (7, 'IP address', 'IPADDRESS'), (8, 'Country', 'COUNTRY'), (9, 'Time', 'PROCESSTIME'), (10, 'User agent', 'USER_AGENT')) AS c (IDX, DISPLAY, NAME) WHERE t.NAME = 'ADSTechnicianAuditTable' AND NOT EXISTS (SELECT 1 FROM ADSUIColumnConfigurations x WHERE x.TABLEID = t.TABLEID AND x.COLUMNNAME = c.NAME);

-- Log part: the daily service-pack update schedule the product settings show and switch
-- (ProductConfigurationManager: PatchUpdateSchedule, PatchUpdateTask), disabled until an
-- administrator turns it on.
INSERT INTO Schedule (SCHEDULE_NAME, DESCRIPTION) VALUES ('PatchUpdateSchedule', 'Downloads and installs new service packs') ON CONFLICT DO NOTHING;
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY) SELECT s.SCHEDULE_ID, 'DAILY', 0 FROM Schedule s WHERE s.SCHEDULE_NAME = 'PatchUpdateSchedule' ON CONFLICT DO NOTHING;
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('PatchUpdateTask', 'com.calvodex.ads.fw.onpremise.roboupdate.patchupdater.PatchUpdateTask') ON CONFLICT DO NOTHING;
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS) SELECT s.SCHEDULE_ID, t.TASK_ID, 4 FROM Schedule s, TaskEngine_Task t WHERE s.SCHEDULE_NAME = 'PatchUpdateSchedule' AND t.TASK_NAME = 'PatchUpdateTask' ON CONFLICT DO NOTHING;

-- Log part: the product notifications of the settings page (ProductNotificationManager): who gets
-- each (all administrators), and the upgrade, licence-expiry, down-time, collector-down and
-- archive-integrity notices, off until set.
INSERT INTO ADSProductNotificationSettings (NOTIFICATION_NAME, INCLUDE_ALL_ADMINS, MAIL_IDS) SELECT n.NAME, TRUE, '' FROM (VALUES ('DownTimeNotification'), ('ElaUpgradeNotification'), ('ADSLicenseExpiration'), ('LicenseExpiryNotification'), ('CacheRecordNotification'), ('LowDiskSpaceNotification'), ('LogCollectorDownNotification'), ('ArchiveIntegrityDownNotification')) AS n (NAME) WHERE NOT EXISTS (SELECT 1 FROM ADSProductNotificationSettings s WHERE s.NOTIFICATION_NAME = n.NAME);
INSERT INTO ElaUpgradeNotification (IS_ENABLED) SELECT FALSE WHERE NOT EXISTS (SELECT 1 FROM ElaUpgradeNotification);
INSERT INTO ADSDownTimeSettings (IS_ENABLED) SELECT FALSE WHERE NOT EXISTS (SELECT 1 FROM ADSDownTimeSettings);
INSERT INTO LogCollectorDownNotification (IS_ENABLED) SELECT FALSE WHERE NOT EXISTS (SELECT 1 FROM LogCollectorDownNotification);
INSERT INTO ArchiveIntegrityDownNotification (IS_ENABLED) SELECT FALSE WHERE NOT EXISTS (SELECT 1 FROM ArchiveIntegrityDownNotification);
INSERT INTO ADSLicenseExpiration (DAYS, IS_ENABLED) SELECT 30, FALSE WHERE NOT EXISTS (SELECT 1 FROM ADSLicenseExpiration);

-- The dashboard (GetDashboard, DashboardActionServlet, DashboardUtils): the widget modules that
-- DashboardModules names, each with the data provider and generator of its kind; the widget menus of
-- DashboardWidgetMenus; and the administrator's dashboard layout (LAYOUT_NAME as GetDashboard reads it)
-- with one tab, to which reports are pinned and widgets added.
INSERT INTO ADSLayoutModules (NAME, DATA_PROVIDER_CLASS, GENERATOR_CLASS, IS_GRAPH) SELECT v.NAME, v.DP, v.GEN, v.IS_GRAPH FROM (VALUES
 ('dashboardGraph', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportGenerator', TRUE),
 ('dashboardTable', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportGenerator', FALSE),
 ('reportsMultiReport', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportGenerator', FALSE),
 ('reportsSummary', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportGenerator', FALSE),
 ('reportsMatrix', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportGenerator', FALSE),
 ('reportsTable', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportGenerator', FALSE),
 ('headerWidgets', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardHeaderWidgetDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardHeaderWidgetGenerator', FALSE),
 ('dashboardMatrixGraph', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportGenerator', TRUE),
 ('dashboardMatrixSummary', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportGenerator', FALSE),
 ('dashboardMultiFieldSummary', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportGenerator', FALSE),
 ('emberTable', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardEmberTableDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardEmberTableComponentGenerator', FALSE),
 ('DBBasedReportGraph', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardDBBasedReportDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardDBBasedReportGenerator', TRUE),
 ('DBBasedMatrixGraphOnly', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardDBBasedReportDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardDBBasedReportGenerator', TRUE),
 ('DBBasedReportTable', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardDBBasedReportDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardDBBasedReportGenerator', FALSE),
 ('dashboardMultiReport', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportGenerator', FALSE),
 ('dashboardMultiReportGraph', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardReportGenerator', TRUE),
 ('adsuiTable', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardADSUITableDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardEmberTableComponentGenerator', FALSE),
 ('graph', 'com.adventnet.sa.webclient.dashboard.DefaultDataProvider', 'com.adventnet.sa.webclient.dashboard.GraphGenerator', TRUE),
 ('DBBasedReportTableOnly', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardDBBasedReportDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardDBBasedReportGenerator', FALSE),
 ('systemdiagnosticsdashboard', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardSystemDiagnosticsDataProvider', 'com.calvodex.ela.webclient.ember.servlet.dashboard.DashboardSystemDiagnosticsGenerator', FALSE)
) AS v (NAME, DP, GEN, IS_GRAPH) WHERE NOT EXISTS (SELECT 1 FROM ADSLayoutModules m WHERE m.NAME = v.NAME);
INSERT INTO ADSMenu (NAME) SELECT v.NAME FROM (VALUES ('EditWidget'), ('DeleteWidget'), ('goToReport')) AS v (NAME) WHERE NOT EXISTS (SELECT 1 FROM ADSMenu m WHERE m.NAME = v.NAME);
INSERT INTO ADSLayout (LAYOUT_NAME, USER_ID) SELECT 'log360ElaDashboard', l.USER_ID FROM AaaLogin l WHERE l.NAME = 'admin' AND l.DOMAINNAME = 'EventLog Authentication' AND NOT EXISTS (SELECT 1 FROM ADSLayout a WHERE a.USER_ID = l.USER_ID AND a.LAYOUT_GROUP_ID IS NULL);
INSERT INTO ADSLayoutTabs (LAYOUT_ID, TAB_NAME, IS_TRANSLATION_NEEDED) SELECT a.LAYOUT_ID, 'Overview', FALSE FROM ADSLayout a WHERE a.LAYOUT_NAME = 'log360ElaDashboard' AND NOT EXISTS (SELECT 1 FROM ADSLayoutTabs t WHERE t.LAYOUT_ID = a.LAYOUT_ID);
INSERT INTO ADSLayoutLHS (TAB_ID, PRIORITY_ID) SELECT t.TAB_ID, 1 FROM ADSLayoutTabs t JOIN ADSLayout a ON a.LAYOUT_ID = t.LAYOUT_ID WHERE a.LAYOUT_NAME = 'log360ElaDashboard' ON CONFLICT DO NOTHING;

-- The incident workbench (AnalysisDetailsAPI): the user analysis (type USER, as the risk tab asks
-- for it) with its data handler, opened on the USERNAME field, and its tabs, each with the handler of
-- its data: activity overview, user details and risk analysis.
INSERT INTO ITSFAnalysisType (TYPE_NAME, DATA_HANDLER, DISPLAY_NAME, ICON_CLASS) SELECT 'USER', 'com.calvodex.ela.server.incident.workbench.type.handler.UserAnalysisDataHandler', 'User', 'user' WHERE NOT EXISTS (SELECT 1 FROM ITSFAnalysisType WHERE TYPE_NAME = 'USER');
INSERT INTO ITSFAnalysisTabs (TYPE_ID, TAB_NAME, DISPLAY_NAME, DATA_HANDLER, IS_TAB_CRITERIA_NEEDED, "order", IS_EXPORT_NEEDED, IS_ENABLED) SELECT t.TYPE_ID, v.NAME, v.DISPLAY, v.HANDLER, TRUE, v.PLACE, TRUE, TRUE FROM ITSFAnalysisType t CROSS JOIN (VALUES
 ('USER_ACTIVITY_OVERVIEW', 'Activity overview', 'com.calvodex.ela.server.incident.workbench.tab.handler.UserActivityOverviewDataHandler', 1),
 ('USER_DETAILS', 'User details', 'com.calvodex.ela.server.incident.workbench.tab.handler.UserDetailsDataHandler', 2),
 ('USER_RISK_ANALYSIS', 'Risk analysis', 'com.calvodex.ela.server.incident.workbench.tab.handler.UserRiskAnalysisDataHandler', 3)
) AS v (NAME, DISPLAY, HANDLER, PLACE) WHERE t.TYPE_NAME = 'USER' AND NOT EXISTS (SELECT 1 FROM ITSFAnalysisTabs a WHERE a.TYPE_ID = t.TYPE_ID AND a.TAB_NAME = v.NAME);
INSERT INTO ITSFAnalysisTypeVsFields (TYPE_ID, FIELD_ID) SELECT t.TYPE_ID, f.FIELD_ID FROM ITSFAnalysisType t, ADSFields f WHERE t.TYPE_NAME = 'USER' AND f.NAME = 'USERNAME' AND NOT EXISTS (SELECT 1 FROM ITSFAnalysisTypeVsFields x WHERE x.TYPE_ID = t.TYPE_ID AND x.FIELD_ID = f.FIELD_ID);

-- Global search (/RestAPI/WC/search, open to every user): the tabs it runs over are the TAB actions
-- of the user's roles, shown in every installation (server, OS and licence types all mapped); the
-- reports tab lists the reports, each tab its child actions.
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, CLASS_NAME) SELECT p.PRODUCT_ID, 'GlobalSearch', '/RestAPI/WC/search', 'com.calvodex.ads.fw.globalsearch.GlobalSearchAPI' FROM ADSProducts p WHERE p.PRODUCT_NAME = 'Server' AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_URL = '/RestAPI/WC/search');
INSERT INTO ADSActionVsAPI (ACTION_ID, API_ID) SELECT a.ACTION_ID, p.API_ID FROM ADSActions a, ADSProductAPIs p WHERE a.ACTION_NAME = 'COMMON_ACTIONS_FOR_ALL' AND p.API_URL = '/RestAPI/WC/search' AND NOT EXISTS (SELECT 1 FROM ADSActionVsAPI x WHERE x.ACTION_ID = a.ACTION_ID AND x.API_ID = p.API_ID);
INSERT INTO ADSActionTypes (TYPE_NAME) SELECT 'TAB' WHERE NOT EXISTS (SELECT 1 FROM ADSActionTypes WHERE TYPE_NAME = 'TAB');
INSERT INTO ELA_ServerTypes (NAME) SELECT v.NAME FROM (VALUES ('ADMIN'), ('MANAGED'), ('STANDALONE')) AS v (NAME) WHERE NOT EXISTS (SELECT 1 FROM ELA_ServerTypes x WHERE x.NAME = v.NAME);
INSERT INTO ELA_OsTypes (NAME) SELECT v.NAME FROM (VALUES ('WINDOWS'), ('LINUX')) AS v (NAME) WHERE NOT EXISTS (SELECT 1 FROM ELA_OsTypes x WHERE x.NAME = v.NAME);
INSERT INTO ELA_LicenseTypes (NAME) SELECT v.NAME FROM (VALUES ('Premium'), ('ads.header.tab_component.license.free_edition')) AS v (NAME) WHERE NOT EXISTS (SELECT 1 FROM ELA_LicenseTypes x WHERE x.NAME = v.NAME);
INSERT INTO SettingsServerTypesMapping (SERVER_ID, MAP_ID) SELECT t.ID, 1 FROM ELA_ServerTypes t WHERE NOT EXISTS (SELECT 1 FROM SettingsServerTypesMapping m WHERE m.SERVER_ID = t.ID AND m.MAP_ID = 1);
INSERT INTO SettingsOsTypesMapping (OS_ID, MAP_ID) SELECT t.ID, 1 FROM ELA_OsTypes t WHERE NOT EXISTS (SELECT 1 FROM SettingsOsTypesMapping m WHERE m.OS_ID = t.ID AND m.MAP_ID = 1);
INSERT INTO SettingsLicenseTypesMapping (LICENSE_ID, MAP_ID) SELECT t.ID, 1 FROM ELA_LicenseTypes t WHERE NOT EXISTS (SELECT 1 FROM SettingsLicenseTypesMapping m WHERE m.LICENSE_ID = t.ID AND m.MAP_ID = 1);
INSERT INTO ADSActions (ACTION_TYPE_ID, ACTION_URL, ACTION_NAME, PRIORITY, DISPLAY_NAME) SELECT t.TYPE_ID, v.URL, v.NAME, v.PRIORITY, v.DISPLAY FROM ADSActionTypes t CROSS JOIN (VALUES ('HOME', '#/home', 1, 'Home'), ('REPORTS', '#/reports', 2, 'Reports'), ('ALERTS', '#/alerts', 3, 'Alerts'), ('COMPLIANCE', '#/compliance', 4, 'Compliance')) AS v (NAME, URL, PRIORITY, DISPLAY) WHERE t.TYPE_NAME = 'TAB' AND NOT EXISTS (SELECT 1 FROM ADSActions a WHERE a.ACTION_NAME = v.NAME);
INSERT INTO ELAActionInstallationMapping (ACTION_ID, LICENSE_MAP_ID, OS_MAP_ID, SERVER_MAP_ID) SELECT a.ACTION_ID, 1, 1, 1 FROM ADSActions a JOIN ADSActionTypes t ON t.TYPE_ID = a.ACTION_TYPE_ID WHERE t.TYPE_NAME = 'TAB' AND NOT EXISTS (SELECT 1 FROM ELAActionInstallationMapping m WHERE m.ACTION_ID = a.ACTION_ID);
INSERT INTO ADSRoleVsActions (ROLE_ID, ACTION_ID) SELECT r.ROLE_ID, a.ACTION_ID FROM ADSRoles r, ADSActions a JOIN ADSActionTypes t ON t.TYPE_ID = a.ACTION_TYPE_ID WHERE r.ROLE_NAME = 'administrator.ela.role' AND t.TYPE_NAME = 'TAB' AND NOT EXISTS (SELECT 1 FROM ADSRoleVsActions x WHERE x.ROLE_ID = r.ROLE_ID AND x.ACTION_ID = a.ACTION_ID);
UPDATE ADSActions c SET PARENT_ACTION_ID = p.ACTION_ID, ACTION_URL = v.URL FROM ADSActions p, (VALUES ('REPORTS', 'CREATE_MANAGE_CUSTOM_REPORT', '#/reports/custom'), ('ALERTS', 'MANAGE_ALERT_PROFILES', '#/alerts/profiles')) AS v (TAB, NAME, URL) WHERE p.ACTION_NAME = v.TAB AND c.ACTION_NAME = v.NAME AND c.PARENT_ACTION_ID IS NULL;

-- The alert profiles' grid (table 38, ManageAlertEmberTableModel over NotificationType and the
-- profiles' users): name, criticality and status; opened by those who manage alert profiles.
INSERT INTO ElaEmberTableDetails (TABLEID, STRUCTURE_HANDLER_CLASS, DATA_HANDLER_CLASS) SELECT 38, 'com.calvodex.ela.server.common.client.structure.BaseTableStructure', 'com.calvodex.ela.webclient.ember.servlet.data.table.model.database.alert.ManageAlertEmberTableModel' WHERE NOT EXISTS (SELECT 1 FROM ElaEmberTableDetails WHERE TABLEID = 38);
INSERT INTO ElaEmberColumnConfigurations (TABLEID, INDEX, COLUMN_DISPLAY_TYPE, ISINDICATOR, DISPLAY_KEY, COLUMN_TABLENAME, COLUMNNAME) SELECT 38, v.IDX, 'VISIBLE', 0, v.DISPLAY, 'NotificationType', v.NAME FROM (VALUES (1, 'Profile name', 'NOTIFNAME'), (2, 'Criticality', 'CRITICALITY'), (3, 'Status', 'STATUS')) AS v (IDX, DISPLAY, NAME) WHERE NOT EXISTS (SELECT 1 FROM ElaEmberColumnConfigurations c WHERE c.TABLEID = 38 AND c.COLUMNNAME = v.NAME);
INSERT INTO ADSActionVsEmberTable (ACTION_ID, TABLE_ID) SELECT a.ACTION_ID, 38 FROM ADSActions a WHERE a.ACTION_NAME = 'MANAGE_ALERT_PROFILES' AND NOT EXISTS (SELECT 1 FROM ADSActionVsEmberTable x WHERE x.ACTION_ID = a.ACTION_ID AND x.TABLE_ID = 38);

-- The runs of an incident workflow (table 39, ADSIMExecution of one template), exported by
-- ELAIncidentWFHandler through ElaIncidentWFDataSource: name, status, start and last change.
INSERT INTO ElaEmberTableDetails (TABLEID, STRUCTURE_HANDLER_CLASS, EXPORT_HANDLER_CLASS) SELECT 39, 'com.calvodex.ela.server.common.client.structure.BaseTableStructure', 'com.calvodex.ela.webclient.ember.servlet.data.table.model.export.incident.ElaIncidentWFDataSource' WHERE NOT EXISTS (SELECT 1 FROM ElaEmberTableDetails WHERE TABLEID = 39);
INSERT INTO ElaEmberColumnConfigurations (TABLEID, INDEX, COLUMN_DISPLAY_TYPE, ISINDICATOR, DISPLAY_KEY, COLUMN_TABLENAME, COLUMNNAME) SELECT 39, v.IDX, 'VISIBLE', 0, v.DISPLAY, 'ADSIMExecution', v.NAME FROM (VALUES (1, 'Workflow', 'EXECUTION_NAME'), (2, 'Status', 'STATUS'), (3, 'Started', 'START_TIME'), (4, 'Last change', 'MODIFIED_TIME')) AS v (IDX, DISPLAY, NAME) WHERE NOT EXISTS (SELECT 1 FROM ElaEmberColumnConfigurations c WHERE c.TABLEID = 39 AND c.COLUMNNAME = v.NAME);

-- A vCenter's event collection (VCenterManager.addVCenter, JDKAPILogStoreHandler): its format and the task of its
-- collection schedule (JDKAPITaskIDCache).
INSERT INTO ELALogFormatDetails (FORMAT_IDENTITY, FORMAT_DISPLAYNAME, IS_PREDEFINED) SELECT 'VCenter', 'VMware vCenter', TRUE WHERE NOT EXISTS (SELECT 1 FROM ELALogFormatDetails WHERE FORMAT_IDENTITY = 'VCenter');
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('VCenterLogCollector', 'com.calvodex.ela.server.logcollection.logcollector.jdk.esxi.VCenterLogCollector') ON CONFLICT DO NOTHING;
INSERT INTO ELACommonJDKAPIInstanceInfo (FORMAT_ID, TASK_ID) SELECT f.FORMAT_ID, t.TASK_ID FROM ELALogFormatDetails f, TaskEngine_Task t WHERE f.FORMAT_IDENTITY = 'VCenter' AND t.TASK_NAME = 'VCenterLogCollector' AND NOT EXISTS (SELECT 1 FROM ELACommonJDKAPIInstanceInfo i WHERE i.FORMAT_ID = f.FORMAT_ID);

-- The log part's automatic database backup (AutoBackupHandler.SCHEDULE_NAME; not in the databases whose URL sets
-- server.product, where the backup screen makes it): daily at 00:30, disabled until the first start
-- enables it (CommonService.handleColdStart); its task backs up into ${server.home}/Backup, or the BACKUP_LOCATION
-- default task input, through the adapter's backup handler.
INSERT INTO Schedule (SCHEDULE_NAME, DESCRIPTION) SELECT 'AutomaticDBBackupSchedule', 'Backs the database up' WHERE coalesce(current_setting('server.product', true), '') = '' ON CONFLICT DO NOTHING;
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY, UNIT_OF_TIME) SELECT s.SCHEDULE_ID, 'DAILY', 30, 'minutes' FROM Schedule s WHERE s.SCHEDULE_NAME = 'AutomaticDBBackupSchedule' ON CONFLICT DO NOTHING;
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('AutomaticDBBackupTask', 'com.calvodex.ads.fw.db.backup.AutoBackupTask') ON CONFLICT DO NOTHING;
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS) SELECT s.SCHEDULE_ID, t.TASK_ID, 4 FROM Schedule s, TaskEngine_Task t WHERE s.SCHEDULE_NAME = 'AutomaticDBBackupSchedule' AND t.TASK_NAME = 'AutomaticDBBackupTask' ON CONFLICT DO NOTHING;
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, SCHEDULE_TIME) SELECT st.SCHEDULE_ID, st.TASK_ID, CASE WHEN date_trunc('day', now()) + interval '30 minutes' > now() THEN date_trunc('day', now()) + interval '30 minutes' ELSE date_trunc('day', now()) + interval '1 day 30 minutes' END FROM Scheduled_Task st JOIN Schedule s ON s.SCHEDULE_ID = st.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'AutomaticDBBackupSchedule' AND NOT EXISTS (SELECT 1 FROM Task_Input x WHERE x.SCHEDULE_ID = st.SCHEDULE_ID);
-- The ticketing tool that the code names (TicketingToolsNotifier): its server, address and status are its
-- configuration (ADSIncidentToolConfiguration, joined by ADSIncidentToolVsConfig); the alert details show the
-- tickets raised for an alert to a user with VIEW_TICKETS (AlertEditAndUpdateHandler).
INSERT INTO ADSIncidentManagementCenter (TOOL_NAME, TOOL_ID) SELECT 'SERVICE_DESK_ONPREMISE', 1 WHERE NOT EXISTS (SELECT 1 FROM ADSIncidentManagementCenter WHERE TOOL_NAME = 'SERVICE_DESK_ONPREMISE');
INSERT INTO ADSActions (ACTION_NAME) SELECT 'VIEW_TICKETS' WHERE NOT EXISTS (SELECT 1 FROM ADSActions WHERE ACTION_NAME = 'VIEW_TICKETS');
INSERT INTO ADSRoleVsActions (ROLE_ID, ACTION_ID) SELECT r.ROLE_ID, a.ACTION_ID FROM ADSRoles r, ADSActions a WHERE r.ROLE_NAME = 'administrator.ela.role' AND a.ACTION_NAME = 'VIEW_TICKETS' AND NOT EXISTS (SELECT 1 FROM ADSRoleVsActions x WHERE x.ROLE_ID = r.ROLE_ID AND x.ACTION_ID = a.ACTION_ID);

-- ===== Log part: intake, engines and bundled modules =====
-- The first start of a new database is a cold start (EAService.getColdStartStauts): it adds the
-- native collector's default listener ports, among other one-time tasks, and sets the value to 1.
INSERT INTO SystemConfigurations (CONF_NAME, CONF_VALUE) VALUES ('ColdStart', '0') ON CONFLICT DO NOTHING;
-- The device groups a new device joins (DeviceGroupUtil reads them by name).
INSERT INTO HostGroup (NAME, DESCRIPTION) SELECT v.NAME, v.NAME FROM (VALUES ('DefaultGroup'), ('WindowsGroup'), ('UnixGroup')) AS v (NAME) WHERE NOT EXISTS (SELECT 1 FROM HostGroup g WHERE g.NAME = v.NAME);
-- The built-in collectors' details (installed with the server; sync interval in seconds, LCCommonDataProvider's default for
-- the native collector), read with the collector rows whenever a collector registers or syncs.
INSERT INTO ELALogCollectorExtndInfo (COLLECTOR_ID, INSTALL_TYPE, INSTALLED_TIME, SYNC_INTERVAL, TWOWAY_COM_ENABLED, SERVER_RESTART) SELECT c.COLLECTOR_ID, 1, 0, 10, FALSE, TRUE FROM ELALogCollectors c WHERE c.ISINBUILD AND NOT EXISTS (SELECT 1 FROM ELALogCollectorExtndInfo e WHERE e.COLLECTOR_ID = c.COLLECTOR_ID);
-- The platform of the built-in collectors, which registration keeps over the one the collector
-- reports (this build's collector, bin/runSEC.sh, runs on Linux), and their state until the first
-- sync (stopped, error code of LCStatus.STOPPED).
UPDATE ELALogCollectors SET PLATFORM = 'linux', STATUS = 1, ERROR_CODE = 1 WHERE ISINBUILD AND PLATFORM IS NULL;
-- The built-in collectors' version, which only the creation of a collector row writes and each sync compares
-- with the current agent version of the platform (RLCollectorUtil.isInvalidAgentVersion; Linux: OPAgentUtilImpl).
UPDATE ELALogCollectorExtndInfo SET VERSION = '2.4' WHERE VERSION IS NULL AND COLLECTOR_ID IN (SELECT COLLECTOR_ID FROM ELALogCollectors WHERE ISINBUILD);
-- The agents' data folder limit sent with each full sync (ITSFCommonUtil.getAgentConfigurationDetails):
-- 0, no limit.
INSERT INTO LogCollectorConfiguration (CONF_NAME, CONF_VALUE) VALUES ('MAX_AGENT_DATA_FOLDER', '0') ON CONFLICT DO NOTHING;
-- The built-in threat feed server (ThreatConstants.DEFAULT_SERVER_ID), enabled, not yet synced: while no
-- feed server is enabled, logs are not checked against the threat stores (ThreatManagementUtil).
INSERT INTO ThreatServers (ID, DISPLAY_NAME, STATUS, IS_ENABLED) SELECT 1, 'Built-in threat feed', 14, TRUE WHERE NOT EXISTS (SELECT 1 FROM ThreatServers WHERE ID = 1);
SELECT setval(pg_get_serial_sequence('ThreatServers', 'id'), GREATEST(1, (SELECT MAX(ID) FROM ThreatServers)));
-- The log forwarder profiles' API (LogForwarderOperationHandler: addProfile, updateProfile, deleteProfile,
-- getAllProfiles...) for the administrator, under the product settings action.
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, CLASS_NAME) SELECT p.PRODUCT_ID, 'LogForwarder', '/RestAPI/WC/LogForwarder', 'com.calvodex.ela.server.common.logforwarder.LogForwarderOperationHandler' FROM ADSProducts p WHERE p.PRODUCT_NAME = 'Server' AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.API_URL = '/RestAPI/WC/LogForwarder');
INSERT INTO ADSActions (ACTION_NAME) SELECT 'PRODUCT_SETTINGS_FULL_ACCESS' WHERE NOT EXISTS (SELECT 1 FROM ADSActions WHERE ACTION_NAME = 'PRODUCT_SETTINGS_FULL_ACCESS');
INSERT INTO ADSRoleVsActions (ROLE_ID, ACTION_ID) SELECT r.ROLE_ID, a.ACTION_ID FROM ADSRoles r, ADSActions a WHERE r.ROLE_NAME = 'administrator.ela.role' AND a.ACTION_NAME = 'PRODUCT_SETTINGS_FULL_ACCESS' AND NOT EXISTS (SELECT 1 FROM ADSRoleVsActions x WHERE x.ROLE_ID = r.ROLE_ID AND x.ACTION_ID = a.ACTION_ID);
INSERT INTO ADSActionVsAPI (ACTION_ID, API_ID) SELECT a.ACTION_ID, p.API_ID FROM ADSActions a, ADSProductAPIs p WHERE a.ACTION_NAME = 'PRODUCT_SETTINGS_FULL_ACCESS' AND p.API_URL = '/RestAPI/WC/LogForwarder' AND NOT EXISTS (SELECT 1 FROM ADSActionVsAPI x WHERE x.ACTION_ID = a.ACTION_ID AND x.API_ID = p.API_ID);
-- The health banners of the notification centre, one source each (framework NotificationHandler reads the
-- enabled rows; ELANotificationServlet and the notifiers look a source up by its name).
INSERT INTO ADSNotificationCenter (NOTIFICATION_NAME, CLASS_NAME, IS_ENABLED) SELECT v.NOTIFICATION_NAME, v.CLASS_NAME, TRUE FROM (VALUES ('ADMIN_SERVER_DOWN_NOTIFIER', 'com.calvodex.ela.server.common.notification.AdminServerDownNotifier'), ('AGENT_DOWN_NOTIFIER', 'com.calvodex.ela.server.common.notification.AgentDownNotifier'), ('AGENT_INSTALLATION_REQUEST', 'com.calvodex.ela.server.common.notification.AgentInstallationRequestNotifier'), ('ALERT_DELETE_AND_UPDATE_STATUS_NOTIFIER', 'com.calvodex.ela.server.common.notification.AlertDeleteAndUpdateStatusNotifier'), ('ARCHIVE_ERROR_NOTIFIER', 'com.calvodex.ela.server.common.notification.ArchiveErrorNotifier'), ('ARCHIVE_MS_S3_NOTIFIER', 'com.calvodex.ela.server.common.notification.ArchiveMSS3Notifier'), ('DBBACKUP_NOTIFIER', 'com.calvodex.ela.server.common.notification.AutoDBBackupNotifier'), ('BUCKET_DOESNT_EXIST_NOTIFIER', 'com.calvodex.ela.server.common.notification.BucketDeletionNotifier'), ('CACHED_RECORD_NOTIFIER', 'com.calvodex.ela.server.common.notification.CachedRecordNotifier'), ('CORR_ACCESS_DEPRECATED_NOTIFIER', 'com.calvodex.ela.server.common.notification.CorrAccessDeprecatedNotifier'), ('DBBACKUP_REMOTE_LOCATION_NOTIFIER', 'com.calvodex.ela.server.common.notification.DBBackupRemoteFailureNotifier'), ('DEFAULT_CREDENTIALS_NOTIFIER', 'com.calvodex.ela.server.common.notification.DefaultCredentialsNotifier'), ('DEFAULT_FREE_SPACE_NOTIFIER', 'com.calvodex.ela.server.common.notification.DefaultFreeSpaceNotifier'), ('DEVICE_DOWN_NOTIFIER', 'com.calvodex.ela.server.common.notification.DeviceDownNotifier'), ('DISK_SPACE_NOTIFIER', 'com.calvodex.ela.server.common.notification.DiskSpaceNotifier'), ('DUPLICATE_DEVICE_NOTIFIER', 'com.calvodex.ela.server.common.notification.DuplicatedDeviceNotifier'), ('EC_MISSING_DEVICE_NOTIFIER', 'com.calvodex.ela.server.common.notification.ECMissingDeviceNotifier'), ('MAIL_SERVER_NOTIFIER', 'com.calvodex.ela.server.common.notification.ELAMailServerNotifier'), ('SERVICE_NOTIFIER', 'com.calvodex.ela.server.common.notification.ELAServiceNotifier'), ('EOL_NOTIFIER', 'com.calvodex.ela.server.common.notification.EOLNotifier'), ('ES_DATA_FOLDER_NON_ACCESSIBLE', 'com.calvodex.ela.server.common.notification.ESDataFolderNonAccessibleNotifier'), ('ES_DATA_MISSING_NOTIFIER', 'com.calvodex.ela.server.common.notification.ESDataMissingNotifier'), ('DISK_FULL_NOTIFIER', 'com.calvodex.ela.server.common.notification.ESDiskFullNotifier'), ('ES_LOADING_NOTIFIER', 'com.calvodex.ela.server.common.notification.ESLoadingNotifier'), ('ES_LOW_ES_ALLOCATION_NOTIFIER', 'com.calvodex.ela.server.common.notification.ESLowHeapAllocationNotifier'), ('DISK_STATUS_NOTIFIER', 'com.calvodex.ela.server.common.notification.ESNodeDiskStatusNotifier'), ('GDPR_PRIVACY_NOTIFIER', 'com.calvodex.ela.server.common.notification.GDPRPrivacySettingsNotifier'), ('GEO_INFO_UPDATE_STATUS_NOTIFIER', 'com.calvodex.ela.server.common.notification.GeoInfoUpdateStatusNotifier'), ('IMPORT_STATUS_NOTIFIER', 'com.calvodex.ela.server.common.notification.ImportDownStatusNotifier'), ('TICKETING_TOOL_STATUS_FAILURE', 'com.calvodex.ela.server.common.notification.IncidentToolConnectionNotifier'), ('INDEX_MIGRATION_NOTIFIER', 'com.calvodex.ela.server.common.notification.IndexMigrationStatusNotifier'), ('L3C_THREAT_ANALYTICS_NOTIFIER', 'com.calvodex.ela.server.common.notification.L3CThreatAnalyticsNotifier'), ('NEW_BUILD_RELEASED', 'com.calvodex.ela.server.common.notification.LatestBuildNotifier'), ('LICENSE_DEVICE_COUNT_NOTIFIER', 'com.calvodex.ela.server.common.notification.LicenseDeviceCountNotifier'), ('LICENSE_EXPIRY_NOTIFIER', 'com.calvodex.ela.server.common.notification.LicenseExpiryNotifier'), ('LOG_COLLECTOR_DOWN_NOTIFIER', 'com.calvodex.ela.server.common.notification.LogCollectorDownNotifier'), ('LOG_UPLOAD_FILTER_NOTIFIER', 'com.calvodex.ela.server.common.notification.LogUploadFilterNotifier'), ('LOW_CPU_NOTIFIER', 'com.calvodex.ela.server.common.notification.LowCPUNotifier'), ('MSSQL_DATABASE_NOTIFIER', 'com.calvodex.ela.server.common.notification.MSSQLDataBaseNotifier'), ('MSSQL_FILES_NOTIFIER', 'com.calvodex.ela.server.common.notification.MSSQLDefaultFilesNotifier'), ('MAIL_LIMIT_REACHED', 'com.calvodex.ela.server.common.notification.MailLimitReachedNotifier'), ('MANAGED_SERVER_DOWN_NOTIFIER', 'com.calvodex.ela.server.common.notification.ManagedServerDownNotifier'), ('CORRUPTED_MAPDB_NOTIFIER', 'com.calvodex.ela.server.common.notification.MapDBCorruptionNotifier'), ('MIGRATION_STATUS_NOTIFIER', 'com.calvodex.ela.server.common.notification.MigrationStatusNotifier'), ('FEATURES_NOTIFIER', 'com.calvodex.ela.server.common.notification.PPMFeaturesNotifier'), ('PORT_BINDING_ERROR_NOTIFIER', 'com.calvodex.ela.server.common.notification.PortBindErrorNotifier'), ('REBUILD_INDEX_NOTIFIER', 'com.calvodex.ela.server.common.notification.RebuildIndexNotifier'), ('SMS_SERVER_NOTIFIER', 'com.calvodex.ela.server.common.notification.SMSConfigureNotifier'), ('SMS_LIMIT_REACHED', 'com.calvodex.ela.server.common.notification.SMSLimitReachedNotifier'), ('IP_UNRESOLVED_NOTIFIER', 'com.calvodex.ela.server.common.notification.ServerDetailsIssuesNotifier'), ('STORE_SWITCH_NOTIFIER', 'com.calvodex.ela.server.common.notification.StoreSwitchNotifier'), ('TICKETING_TOOLS_NOTIFIER', 'com.calvodex.ela.server.common.notification.TicketingToolsNotifier'), ('UNARCHIVE_STATUS_NOTIFIER', 'com.calvodex.ela.server.common.notification.UnarchiveStatusNotifier'), ('UNMAPPED_INDICES_NOTIFIER', 'com.calvodex.ela.server.common.notification.UnmappedIndicesNotifier'), ('VIRUS_TOTAL_THREAT_ANALYTICS_NOTIFIER', 'com.calvodex.ela.server.common.notification.VirusTotalThreatAnalyticsNotifier')) AS v (NOTIFICATION_NAME, CLASS_NAME) WHERE NOT EXISTS (SELECT 1 FROM ADSNotificationCenter n WHERE n.NOTIFICATION_NAME = v.NOTIFICATION_NAME);
-- The archive settings action (ManageArchiveServlet deletes archives only for it, CONFIG_ARCHIVE_SETTINGS)
-- for the administrator.
INSERT INTO ADSActions (ACTION_NAME) SELECT 'CONFIG_ARCHIVE_SETTINGS' WHERE NOT EXISTS (SELECT 1 FROM ADSActions WHERE ACTION_NAME = 'CONFIG_ARCHIVE_SETTINGS');
INSERT INTO ADSRoleVsActions (ROLE_ID, ACTION_ID) SELECT r.ROLE_ID, a.ACTION_ID FROM ADSRoles r, ADSActions a WHERE r.ROLE_NAME = 'administrator.ela.role' AND a.ACTION_NAME = 'CONFIG_ARCHIVE_SETTINGS' AND NOT EXISTS (SELECT 1 FROM ADSRoleVsActions x WHERE x.ROLE_ID = r.ROLE_ID AND x.ACTION_ID = a.ACTION_ID);
-- The HTTP log intake of the integrated endpoint management product (MEAsyncHttpLogCollectorAPI): its log
-- format (LogFormats.UEM), the product name it integrates under and the collector class of that format.
INSERT INTO ELALogFormatDetails (FORMAT_IDENTITY, FORMAT_DISPLAYNAME, IS_PREDEFINED) SELECT 'UEM', 'UEM', TRUE WHERE NOT EXISTS (SELECT 1 FROM ELALogFormatDetails WHERE FORMAT_IDENTITY = 'UEM');
INSERT INTO ProductNameToAppTypeMapping (PRODUCT_NAME, APP_TYPE) SELECT 'Unified Endpoint Management', 'UEM' WHERE NOT EXISTS (SELECT 1 FROM ProductNameToAppTypeMapping WHERE PRODUCT_NAME = 'Unified Endpoint Management');
INSERT INTO ITSLogFormatToLogCollectorMapping (LOGCOLLECTOR_CLASS, FORMAT_ID) SELECT 'com.calvodex.ela.server.logcollection.httplogcollector.meapplication.uem.UEMMEOnPremLogCollector', f.FORMAT_ID FROM ELALogFormatDetails f WHERE f.FORMAT_IDENTITY = 'UEM' AND NOT EXISTS (SELECT 1 FROM ITSLogFormatToLogCollectorMapping m WHERE m.FORMAT_ID = f.FORMAT_ID);
-- The characters a log format check reads ahead of a mark (FormatUtil reads it as a system property,
-- which the log service copies from this table at its start), as the import settings' default.
INSERT INTO SystemConfigurations (CONF_NAME, CONF_VALUE) VALUES ('READ_AHEAD_LIMIT', '8192') ON CONFLICT DO NOTHING;
-- The log format categories the code looks up by name (FormatUtil, log format and application handlers);
-- the endpoint management product's format is of its integrated applications' category.
INSERT INTO ELALogFormatCategory (CATEGORY_NAME) SELECT v.NAME FROM (VALUES ('APPLICATION'), ('ME_APPLICATION'), ('SECURITYAPP'), ('SYSLOG'), ('WINDOWS')) AS v (NAME) WHERE NOT EXISTS (SELECT 1 FROM ELALogFormatCategory c WHERE c.CATEGORY_NAME = v.NAME);
UPDATE ELALogFormatDetails SET CATEGORY_ID = (SELECT CATEGORY_ID FROM ELALogFormatCategory WHERE CATEGORY_NAME = 'ME_APPLICATION') WHERE FORMAT_IDENTITY = 'UEM' AND CATEGORY_ID IS NULL;
-- The end-of-life banner's API (EOLNotificationAPI.getEOLNotification), open to every user as the other
-- APIs every screen reads (COMMON_ACTIONS_FOR_ALL).
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, CLASS_NAME) SELECT p.PRODUCT_ID, 'EOLNotificationAPI', '/RestAPI/WC/EOLNotificationAPI', 'com.calvodex.ela.server.common.notification.eolnotification.EOLNotificationAPI' FROM ADSProducts p WHERE p.PRODUCT_NAME = 'Server' AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.API_URL = '/RestAPI/WC/EOLNotificationAPI');
INSERT INTO ADSActions (ACTION_NAME) SELECT 'COMMON_ACTIONS_FOR_ALL' WHERE NOT EXISTS (SELECT 1 FROM ADSActions WHERE ACTION_NAME = 'COMMON_ACTIONS_FOR_ALL');
INSERT INTO ADSActionVsAPI (ACTION_ID, API_ID) SELECT a.ACTION_ID, p.API_ID FROM ADSActions a, ADSProductAPIs p WHERE a.ACTION_NAME = 'COMMON_ACTIONS_FOR_ALL' AND p.API_URL = '/RestAPI/WC/EOLNotificationAPI' AND NOT EXISTS (SELECT 1 FROM ADSActionVsAPI x WHERE x.ACTION_ID = a.ACTION_ID AND x.API_ID = p.API_ID);
-- The log part's search runs on its own Elasticsearch node (service Elasticsearch): the bundled backup
-- module's service (RMPIntegrationService) starts no node of its own when this feature is on.
INSERT INTO ADSFeatures (PRODUCT_ID, FEATURE_NAME, IS_ENABLED) SELECT p.PRODUCT_ID, 'ELASTICSEARCH', TRUE FROM ADSProducts p WHERE p.PRODUCT_NAME = 'Server' AND NOT EXISTS (SELECT 1 FROM ADSFeatures f WHERE f.PRODUCT_ID = p.PRODUCT_ID AND f.FEATURE_NAME = 'ELASTICSEARCH');

-- The daily re-resolution of the devices' addresses (DeviceIPAddressUpdater queues every device whose
-- refresh is enabled on DeviceIPMonitor), which nothing schedules at run time: daily at 06:00.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('DeviceIPAddressUpdater', 'com.calvodex.ela.server.common.schedule.configuration.DeviceIPAddressUpdater') ON CONFLICT DO NOTHING;
INSERT INTO Schedule (SCHEDULE_NAME, DESCRIPTION) VALUES ('DeviceIPAddressUpdateSchedule', 'Resolves the device addresses again') ON CONFLICT DO NOTHING;
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY, UNIT_OF_TIME) SELECT s.SCHEDULE_ID, 'DAILY', 360, 'minutes' FROM Schedule s WHERE s.SCHEDULE_NAME = 'DeviceIPAddressUpdateSchedule' ON CONFLICT DO NOTHING;
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS) SELECT s.SCHEDULE_ID, t.TASK_ID, 3 FROM Schedule s, TaskEngine_Task t WHERE s.SCHEDULE_NAME = 'DeviceIPAddressUpdateSchedule' AND t.TASK_NAME = 'DeviceIPAddressUpdater' ON CONFLICT DO NOTHING;
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, SCHEDULE_TIME, ADMIN_STATUS) SELECT st.SCHEDULE_ID, st.TASK_ID, CASE WHEN date_trunc('day', now()) + interval '360 minutes' > now() THEN date_trunc('day', now()) + interval '360 minutes' ELSE date_trunc('day', now()) + interval '1 day 360 minutes' END, 3 FROM Scheduled_Task st JOIN Schedule s ON s.SCHEDULE_ID = st.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'DeviceIPAddressUpdateSchedule' AND NOT EXISTS (SELECT 1 FROM Task_Input x WHERE x.SCHEDULE_ID = st.SCHEDULE_ID AND x.TASK_ID = st.TASK_ID);

-- The daily reset of the incident rules' and alert profiles' per-day counts (AlertDailyScheduleTask), which
-- nothing schedules at run time: daily at 00:00.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('AlertDailyScheduleTask', 'com.calvodex.ela.server.alert.schedule.AlertDailyScheduleTask') ON CONFLICT DO NOTHING;
INSERT INTO Schedule (SCHEDULE_NAME, DESCRIPTION) VALUES ('AlertDailySchedule', 'Resets the per-day alert and incident counts') ON CONFLICT DO NOTHING;
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY, UNIT_OF_TIME) SELECT s.SCHEDULE_ID, 'DAILY', 0, 'minutes' FROM Schedule s WHERE s.SCHEDULE_NAME = 'AlertDailySchedule' ON CONFLICT DO NOTHING;
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS) SELECT s.SCHEDULE_ID, t.TASK_ID, 3 FROM Schedule s, TaskEngine_Task t WHERE s.SCHEDULE_NAME = 'AlertDailySchedule' AND t.TASK_NAME = 'AlertDailyScheduleTask' ON CONFLICT DO NOTHING;
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, SCHEDULE_TIME, ADMIN_STATUS) SELECT st.SCHEDULE_ID, st.TASK_ID, date_trunc('day', now()) + interval '1 day', 3 FROM Scheduled_Task st JOIN Schedule s ON s.SCHEDULE_ID = st.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'AlertDailySchedule' AND NOT EXISTS (SELECT 1 FROM Task_Input x WHERE x.SCHEDULE_ID = st.SCHEDULE_ID AND x.TASK_ID = st.TASK_ID);

-- ===== Log part: distributed servers and command-line tools =====
-- Central archiving off until it is set up (ArchiveConfigurationManager reads the one row at start).
INSERT INTO CentralizedArchiveConfigurations (ENABLE_CENTRALIZED_ARCHIVING, ARCHIVE_STORE_RETENTION_TIME, ARCHIVE_STORE_RETENTION_MODE, LOADED_ARCHIVE_RETENTION_TIME, LOADED_ARCHIVE_RETENTION_MODE, ENABLE_INTEGRITY) SELECT FALSE, -1, 'YEARS', 7, 'DAYS', FALSE WHERE NOT EXISTS (SELECT 1 FROM CentralizedArchiveConfigurations);
-- The admin server's pointer to the next free ID range of a managed server (AdminServerUtil).
INSERT INTO CruncherState (TABLE_NAME, CRUNCHER_POINTER) SELECT 'Enterprise_StartID', 1000000000 WHERE NOT EXISTS (SELECT 1 FROM CruncherState WHERE TABLE_NAME = 'Enterprise_StartID');
-- The handshake-key check of a distributed setup (DistributedSystemFilter reads its URL), and this
-- installation's own sequence number, made once with the database, by which the admin server knows
-- a managed server that registers again (DistributedStartUpUtil).
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, CLASS_NAME, IS_HS_REQUIRED) SELECT p.PRODUCT_ID, 'HSKEY_AUTHENTICATOR', '/servlet/HSKeyAuthenticator', 'com.calvodex.ads.fw.api.HSKeyAuthenticator', FALSE FROM ADSProducts p WHERE p.PRODUCT_NAME = 'Server' AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_NAME = 'HSKEY_AUTHENTICATOR');
INSERT INTO ADSProductParams (PRODUCT_ID, PARAM_NAME, PARAM_VALUE) SELECT p.PRODUCT_ID, 'PRODUCT_SEQ_NO', md5(random()::text || clock_timestamp()::text) FROM ADSProducts p WHERE p.PRODUCT_NAME = 'Server' AND NOT EXISTS (SELECT 1 FROM ADSProductParams a WHERE a.PARAM_NAME = 'PRODUCT_SEQ_NO');
-- The device groups that new devices join by kind (DeviceGroupUtil looks them up by name).
INSERT INTO HostGroup (NAME, DESCRIPTION) SELECT v.NAME, v.NAME FROM (VALUES ('DefaultGroup'), ('WindowsGroup'), ('UnixGroup')) AS v (NAME) WHERE NOT EXISTS (SELECT 1 FROM HostGroup g WHERE g.NAME = v.NAME);
-- The action of the collector management screen (CollectorHomePageServlet), granted to the administrator role.
INSERT INTO ADSActions (ACTION_NAME) SELECT 'MANAGE_DISTRIBUTED_SERVERS' WHERE NOT EXISTS (SELECT 1 FROM ADSActions WHERE ACTION_NAME = 'MANAGE_DISTRIBUTED_SERVERS');
INSERT INTO ADSRoleVsActions (ROLE_ID, ACTION_ID) SELECT r.ROLE_ID, a.ACTION_ID FROM ADSRoles r, ADSActions a WHERE r.ROLE_NAME = 'administrator.ela.role' AND a.ACTION_NAME = 'MANAGE_DISTRIBUTED_SERVERS' AND NOT EXISTS (SELECT 1 FROM ADSRoleVsActions x WHERE x.ROLE_ID = r.ROLE_ID AND x.ACTION_ID = a.ACTION_ID);
-- Tables a managed server sends to its admin server, in order, with the column that orders the
-- rows and the ID column moved into the managed server's range (ManagedServerSyncHandler).
INSERT INTO ASTableSyncInfo (SYNC_ORDER, TABLE_NAME, COLUMN_NAME, START_ID_COLUMN, CRUNCHER_POINTER) SELECT v.SYNC_ORDER, v.TABLE_NAME, v.COLUMN_NAME, v.START_ID_COLUMN, 0 FROM (VALUES (1, 'HostGroup', 'ID', 'ID'), (2, 'ELANetworkNodeInfo', 'NODE_INFO_ID', 'NODE_INFO_ID'), (3, 'Hosts', 'HOST_ID', 'HOST_ID'), (4, 'HostDetails', 'HOST_ID', 'HOST_ID'), (5, 'HostGroupMapping', 'HOSTID', 'HOSTID')) AS v (SYNC_ORDER, TABLE_NAME, COLUMN_NAME, START_ID_COLUMN) WHERE NOT EXISTS (SELECT 1 FROM ASTableSyncInfo a WHERE a.TABLE_NAME = v.TABLE_NAME);

-- ===== Data-security part =====
-- Data-security part: the built-in administrator the code names (TechnicianHandler, AccountCmd): login admin of
-- service System in the product's own domain (FAPADAuthenticator.FAP_AUTHENTICATION), initial password admin,
-- stored as AuthUtil hashes an MD5 password, with the role that the part's code reads as its administrator (Admin).
-- The technicians' second role (AdminHandler, TechnicianHandler: Admin and Operator), in this product's database only.
INSERT INTO AaaRole (NAME) SELECT 'Operator' WHERE current_setting('server.product', true) = 'DataSecurity' ON CONFLICT DO NOTHING;
WITH u AS (INSERT INTO AaaUser (FIRST_NAME) SELECT 'admin' WHERE NOT EXISTS (SELECT 1 FROM AaaLogin WHERE NAME = 'admin' AND DOMAINNAME = 'DataSecurityPlus Authentication') AND current_setting('server.product', true) = 'DataSecurity' RETURNING USER_ID), us AS (INSERT INTO AaaUserStatus (USER_ID, STATUS, UPDATEDTIME) SELECT USER_ID, 'ACTIVE', 0 FROM u), l AS (INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) SELECT USER_ID, 'admin', 'DataSecurityPlus Authentication' FROM u RETURNING LOGIN_ID), a AS (INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID, ACCOUNTPROFILE_ID) SELECT l.LOGIN_ID, s.SERVICE_ID, p.ACCOUNTPROFILE_ID FROM l, AaaService s, AaaAccAdminProfile p WHERE s.NAME = 'System' AND p.NAME = 'Profile 2' RETURNING ACCOUNT_ID), ast AS (INSERT INTO AaaAccountStatus (ACCOUNT_ID, STATUS, UPDATEDTIME) SELECT ACCOUNT_ID, 'ACTIVE', 0 FROM a), k AS (SELECT md5(random()::text) AS SALT FROM u), pw AS (INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM, PASSWDPROFILE_ID) SELECT encode(decode(md5('admin' || k.SALT), 'hex'), 'base64'), k.SALT, 'MD5', p.PASSWDPROFILE_ID FROM k, AaaPasswordProfile p WHERE p.NAME = 'Profile 2' RETURNING PASSWORD_ID), ps AS (INSERT INTO AaaPasswordStatus (PASSWORD_ID, STATUS, UPDATEDTIME) SELECT PASSWORD_ID, 'ACTIVE', 0 FROM pw), ap AS (INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) SELECT a.ACCOUNT_ID, pw.PASSWORD_ID FROM a, pw) INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM a, AaaRole r WHERE r.NAME = 'Admin';
-- Data-security part: the modules (FileAuditService 1, FileAnalysisService 2, RAService 3, EndpointService 4) and the
-- generated ids that the code looks up by pattern "<table>:<column>:<n>" (DBObjectUtil.getUVHValues), here the n itself.
INSERT INTO DspModules (MODULE_ID, MODULE_NAME) SELECT v.ID, v.NAME FROM (VALUES (1, 'FileAudit'), (2, 'FileAnalysis'), (3, 'RiskAnalysis'), (4, 'Endpoint')) AS v (ID, NAME) WHERE NOT EXISTS (SELECT 1 FROM DspModules m WHERE m.MODULE_ID = v.ID);
INSERT INTO UVHValues (TABLE_NAME, COLUMN_NAME, PATTERN, GENVALUES) SELECT v.T, v.C, v.T || ':' || v.C || ':' || n, n FROM (VALUES ('DspModules', 'UNIQUE_ID', 4), ('DataCrunchTable', 'CRUNCH_ID', 11), ('DataCollectors', 'COLLECTOR_ID', 13), ('DataCollectionSchedules', 'SCHEDULE_ID', 13), ('DspAgentConfigurationSync', 'SYNC_ID', 1), ('DspAgentHealthCheck', 'HEALTH_CHECK_ID', 2)) AS v (T, C, MAXN), generate_series(1, v.MAXN) AS n WHERE NOT EXISTS (SELECT 1 FROM UVHValues u WHERE u.PATTERN = v.T || ':' || v.C || ':' || n);
-- Data-security part: the language of the web client (LocaleSettings reads LOCALE_ID) and the locales it offers.
INSERT INTO DspSystemParams (PARAM_NAME, PARAM_VALUE) SELECT 'LOCALE_ID', '1' WHERE NOT EXISTS (SELECT 1 FROM DspSystemParams WHERE PARAM_NAME = 'LOCALE_ID');
-- A fresh installation: the first start makes the agents' installation key (FAPService) and clears the flag.
INSERT INTO DspSystemParams (PARAM_NAME, PARAM_VALUE) SELECT 'isInstall', 'true' WHERE NOT EXISTS (SELECT 1 FROM DspSystemParams WHERE PARAM_NAME = 'isInstall');
-- The pass key that the server and its agents encrypt their keys with (AgentServerAuthentication.passkey), made once per installation.
INSERT INTO DspSystemParams (PARAM_NAME, PARAM_VALUE) SELECT 'passKey', md5(random()::text || clock_timestamp()::text) WHERE NOT EXISTS (SELECT 1 FROM DspSystemParams WHERE PARAM_NAME = 'passKey');
INSERT INTO DspLocaleDetails (LOCALE_ID, LOCALE_LANGUAGE, LOCALE_COUNTRY, LOCALE_DISPLAY) SELECT v.ID, v.LANG, v.COUNTRY, v.DISPLAY FROM (VALUES (1, 'en', 'US', 'English'), (2, 'fr', 'FR', 'French'), (3, 'de', 'DE', 'German')) AS v (ID, LANG, COUNTRY, DISPLAY) WHERE NOT EXISTS (SELECT 1 FROM DspLocaleDetails d WHERE d.LOCALE_ID = v.ID);
-- File-analysis settings read at the start: threads that load scan results into the data engine, and the version of the result collector.
INSERT INTO DspFileAnalysisFeatureFlags (FEATURE_NAME, ADDITIONAL_INFO_1) SELECT v.NAME, v.INFO FROM (VALUES ('DUMP_THREAD_COUNT', '2'), ('AnalysisEventCollectorVersion', 'v1')) AS v (NAME, INFO) WHERE NOT EXISTS (SELECT 1 FROM DspFileAnalysisFeatureFlags f WHERE f.FEATURE_NAME = v.NAME);
-- REST handlers of the data-security part (RestAPIHandler): /api/json|xml<URL_PATH> for the web client, /api/agent<URL_PATH> (TAB_NAME agentData)
-- for the agents, /api/proxy<URL_PATH> (secureServerData) for the secure gateway; a path is /<area>/<method>, the area the class name
-- without its Handler/Rest/API ending, as the paths the code names (configuration/isCommunicationAlive, webgateway/, fwserver/...).
INSERT INTO DspRestApiMapping (URL_PATH, CLASS_NAME, METHOD_NAME, IS_BLOCKED, TAB_NAME, ME_TRACKER_FEATURE_ID) SELECT v.URL, v.CLS, v.METH, FALSE, v.TAB, 0 FROM (VALUES
('/casbAppAuthorized/delete', 'com.calvodex.dsp.client.api.handler.casb.config.CasbAppAuthorizedRest', 'delete', 'api'),
('/casbAppAuthorized/review', 'com.calvodex.dsp.client.api.handler.casb.config.CasbAppAuthorizedRest', 'review', 'api'),
('/casbAppAuthorized/deleteReviewedData', 'com.calvodex.dsp.client.api.handler.casb.config.CasbAppAuthorizedRest', 'deleteReviewedData', 'api'),
('/casbAppAuthorized/addReviewedData', 'com.calvodex.dsp.client.api.handler.casb.config.CasbAppAuthorizedRest', 'addReviewedData', 'api'),
('/casbAppAuthorized/showOpenReviews', 'com.calvodex.dsp.client.api.handler.casb.config.CasbAppAuthorizedRest', 'showOpenReviews', 'api'),
('/casbAppAuthorized/deleteOpenReview', 'com.calvodex.dsp.client.api.handler.casb.config.CasbAppAuthorizedRest', 'deleteOpenReview', 'api'),
('/casbAppBanned/delete', 'com.calvodex.dsp.client.api.handler.casb.config.CasbAppBannedRest', 'delete', 'api'),
('/casbAppBanned/review', 'com.calvodex.dsp.client.api.handler.casb.config.CasbAppBannedRest', 'review', 'api'),
('/casbAppBanned/deleteReviewedData', 'com.calvodex.dsp.client.api.handler.casb.config.CasbAppBannedRest', 'deleteReviewedData', 'api'),
('/casbAppBanned/addReviewedData', 'com.calvodex.dsp.client.api.handler.casb.config.CasbAppBannedRest', 'addReviewedData', 'api'),
('/casbAppBanned/showOpenReviews', 'com.calvodex.dsp.client.api.handler.casb.config.CasbAppBannedRest', 'showOpenReviews', 'api'),
('/casbAppBanned/deleteOpenReview', 'com.calvodex.dsp.client.api.handler.casb.config.CasbAppBannedRest', 'deleteOpenReview', 'api'),
('/casbAppCategorization/getCategoryList', 'com.calvodex.dsp.client.api.handler.casb.config.CasbAppCategorizationRest', 'getCategoryList', 'api'),
('/casbAppCategorization/saveAction', 'com.calvodex.dsp.client.api.handler.casb.config.CasbAppCategorizationRest', 'saveAction', 'api'),
('/casbAppCategorization/updateData', 'com.calvodex.dsp.client.api.handler.casb.config.CasbAppCategorizationRest', 'updateData', 'api'),
('/casbListCA/getValuesForCARegenerate', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListCARest', 'getValuesForCARegenerate', 'api'),
('/casbListCA/getCAListForDropdown', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListCARest', 'getCAListForDropdown', 'api'),
('/casbListCA/downloadCA', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListCARest', 'downloadCA', 'api'),
('/casbListCA/regenerateCA', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListCARest', 'regenerateCA', 'api'),
('/casbListCA/createCACert', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListCARest', 'createCACert', 'api'),
('/casbListCA/deleteCA', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListCARest', 'deleteCA', 'api'),
('/casbListCA/uploadCert', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListCARest', 'uploadCert', 'api'),
('/casbListCK/deleteCertificateEntry', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListCKRest', 'deleteCertificateEntry', 'api'),
('/casbListCK/downloadCertificateEntry', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListCKRest', 'downloadCertificateEntry', 'api'),
('/casbListCK/reimportClientKeystore', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListCKRest', 'reimportClientKeystore', 'api'),
('/casbListCK/resetClientKeystore', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListCKRest', 'resetClientKeystore', 'api'),
('/casbListClientCert/uploadClientCert', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListClientCertRest', 'uploadClientCert', 'api'),
('/casbListClientCert/deleteClientCert', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListClientCertRest', 'deleteClientCert', 'api'),
('/casbListClientCert/downloadClientCertificate', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListClientCertRest', 'downloadClientCertificate', 'api'),
('/casbListServers/deleteWebGateway', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListServersRest', 'deleteWebGateway', 'api'),
('/casbListServers/enableDisableWebGateway', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListServersRest', 'enableDisableWebGateway', 'api'),
('/casbListServers/editGatewayServer', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListServersRest', 'editGatewayServer', 'api'),
('/casbListServers/saveGatewayServer', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListServersRest', 'saveGatewayServer', 'api'),
('/casbListServers/updateGatewayServer', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListServersRest', 'updateGatewayServer', 'api'),
('/casbListServers/validateGatewayServer', 'com.calvodex.dsp.client.api.handler.casb.config.CasbListServersRest', 'validateGatewayServer', 'api'),
('/casbManageServer/manageGatewayServer', 'com.calvodex.dsp.client.api.handler.casb.config.CasbManageServerRest', 'manageGatewayServer', 'api'),
('/casbManageServer/resetInitState', 'com.calvodex.dsp.client.api.handler.casb.config.CasbManageServerRest', 'resetInitState', 'api'),
('/casbManageServer/manageGatewayServerAction', 'com.calvodex.dsp.client.api.handler.casb.config.CasbManageServerRest', 'manageGatewayServerAction', 'api'),
('/casbManageServer/regenerateAccessKey', 'com.calvodex.dsp.client.api.handler.casb.config.CasbManageServerRest', 'regenerateAccessKey', 'api'),
('/casbManageServer/requestSync', 'com.calvodex.dsp.client.api.handler.casb.config.CasbManageServerRest', 'requestSync', 'api'),
('/webgateway/encApiCheck', 'com.calvodex.dsp.client.api.handler.casb.agentapi.CasbAgentRest', 'encApiCheck', 'agentData'),
('/webgateway/register', 'com.calvodex.dsp.client.api.handler.casb.agentapi.CasbAgentRest', 'register', 'agentData'),
('/webgateway/httpPing', 'com.calvodex.dsp.client.api.handler.casb.agentapi.CasbAgentRest', 'httpPing', 'agentData'),
('/webgateway/checkVersion', 'com.calvodex.dsp.client.api.handler.casb.agentapi.CasbAgentRest', 'checkVersion', 'agentData'),
('/webgateway/sync', 'com.calvodex.dsp.client.api.handler.casb.agentapi.CasbAgentRest', 'sync', 'agentData'),
('/webgateway/matchVersion', 'com.calvodex.dsp.client.api.handler.casb.agentapi.CasbAgentRest', 'matchVersion', 'agentData'),
('/webgateway/analysisData', 'com.calvodex.dsp.client.api.handler.casb.agentapi.CasbAgentRest', 'analysisData', 'agentData'),
('/webgateway/proxyData', 'com.calvodex.dsp.client.api.handler.casb.agentapi.CasbAgentRest', 'proxyData', 'agentData'),
('/webgateway/versionMismatchCheck', 'com.calvodex.dsp.client.api.handler.casb.agentapi.CasbAgentRest', 'versionMismatchCheck', 'agentData'),
('/webgateway/updateGatewayStatus', 'com.calvodex.dsp.client.api.handler.casb.agentapi.CasbAgentRest', 'updateGatewayStatus', 'agentData'),
('/casbDashboard/getDashBoardGraph', 'com.calvodex.dsp.client.api.handler.casb.dashboard.CasbDashboardRest', 'getDashBoardGraph', 'api'),
('/casbDashboard/getLeftTree', 'com.calvodex.dsp.client.api.handler.casb.dashboard.CasbDashboardRest', 'getLeftTree', 'api'),
('/casbDashboard/runCrunchNow', 'com.calvodex.dsp.client.api.handler.casb.dashboard.CasbDashboardRest', 'runCrunchNow', 'api'),
('/fileAnalysisDashboard/listChildNodes', 'com.calvodex.dsp.client.api.handler.fileanalysis.dashboard.FileAnalysisDashboardRest', 'listChildNodes', 'api'),
('/casbAppAuthorized/getASList', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbAppAuthorizedRest', 'getASList', 'api'),
('/casbAppAuthorized/getReviewedData', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbAppAuthorizedRest', 'getReviewedData', 'api'),
('/casbAppBanned/getBSList', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbAppBannedRest', 'getBSList', 'api'),
('/casbAppBanned/getReviewedData', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbAppBannedRest', 'getReviewedData', 'api'),
('/casbDspPolicyProfile/getProfileConfiguration', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbDspPolicyProfileRest', 'getProfileConfiguration', 'api'),
('/casbDspPolicyProfile/saveProfileConfiguration', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbDspPolicyProfileRest', 'saveProfileConfiguration', 'api'),
('/casbListCA/getCATableList', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbListCARest', 'getCATableList', 'api'),
('/casbListCK/getClientKeystoreList', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbListCKRest', 'getClientKeystoreList', 'api'),
('/casbListClientCert/getClientCertList', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbListClientCertRest', 'getClientCertList', 'api'),
('/casbListPolicy2/getPolicy2List', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbListPolicy2Rest', 'getPolicy2List', 'api'),
('/casbListPolicy2/syncCreatorData', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbListPolicy2Rest', 'syncCreatorData', 'api'),
('/casbListServers/getList', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbListServersRest', 'getList', 'api'),
('/casbListServers/getServerLogs', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbListServersRest', 'getServerLogs', 'api'),
('/casbListServers/getCasbSourceList', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbListServersRest', 'getCasbSourceList', 'api'),
('/casbManageServer/installAgent', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbManageServerRest', 'installAgent', 'api'),
('/casbManageServer/retryAgentDownload', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbManageServerRest', 'retryAgentDownload', 'api'),
('/casbManageServer/updateCretentials', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbManageServerRest', 'updateCretentials', 'api'),
('/casbRetention/getList', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbRetentionRest', 'getList', 'api'),
('/casbRetention/saveData', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbRetentionRest', 'saveData', 'api'),
('/casbRetention/purgeNow', 'com.calvodex.dsp.client.api.handler.casbop.config.CasbRetentionRest', 'purgeNow', 'api'),
('/casbReport/getReportsTree', 'com.calvodex.dsp.client.api.handler.casbop.report.CasbReportRest', 'getReportsTree', 'api'),
('/casbReport/getReportInputParams', 'com.calvodex.dsp.client.api.handler.casbop.report.CasbReportRest', 'getReportInputParams', 'api'),
('/casbReport/getReportViewData', 'com.calvodex.dsp.client.api.handler.casbop.report.CasbReportRest', 'getReportViewData', 'api'),
('/casbReport/getCasbTabId', 'com.calvodex.dsp.client.api.handler.casbop.report.CasbReportRest', 'getCasbTabId', 'api'),
('/casbReport/exportWebgatewayReport', 'com.calvodex.dsp.client.api.handler.casbop.report.CasbReportRest', 'exportWebgatewayReport', 'api'),
('/casbCloudapp/getCloudappReportParam', 'com.calvodex.dsp.client.api.handler.casbop.cloudapp.CasbCloudappRest', 'getCloudappReportParam', 'api'),
('/casbCloudapp/getCloudappData', 'com.calvodex.dsp.client.api.handler.casbop.cloudapp.CasbCloudappRest', 'getCloudappData', 'api'),
('/casbCloudapp/getGraphData', 'com.calvodex.dsp.client.api.handler.casbop.cloudapp.CasbCloudappRest', 'getGraphData', 'api'),
('/casbCloudapp/getCloudappCategories', 'com.calvodex.dsp.client.api.handler.casbop.cloudapp.CasbCloudappRest', 'getCloudappCategories', 'api'),
('/casbCloudapp/addToAuthorized', 'com.calvodex.dsp.client.api.handler.casbop.cloudapp.CasbCloudappRest', 'addToAuthorized', 'api'),
('/casbCloudapp/addToBanned', 'com.calvodex.dsp.client.api.handler.casbop.cloudapp.CasbCloudappRest', 'addToBanned', 'api'),
('/casbCloudapp/addToShadow', 'com.calvodex.dsp.client.api.handler.casbop.cloudapp.CasbCloudappRest', 'addToShadow', 'api'),
('/netapp/getConfiguredNetappList', 'com.calvodex.dsp.client.api.handler.configuration.NetappApiHandler', 'getConfiguredNetappList', 'api'),
('/netapp/saveNetapp', 'com.calvodex.dsp.client.api.handler.configuration.NetappApiHandler', 'saveNetapp', 'api'),
('/netapp/deleteNetapp', 'com.calvodex.dsp.client.api.handler.configuration.NetappApiHandler', 'deleteNetapp', 'api'),
('/netapp/deleteCollector', 'com.calvodex.dsp.client.api.handler.configuration.NetappApiHandler', 'deleteCollector', 'api'),
('/netapp/validateNetapp', 'com.calvodex.dsp.client.api.handler.configuration.NetappApiHandler', 'validateNetapp', 'api'),
('/netapp/getConfiguredNetappDetail', 'com.calvodex.dsp.client.api.handler.configuration.NetappApiHandler', 'getConfiguredNetappDetail', 'api'),
('/workgroup/saveWorkGroup', 'com.calvodex.dsp.client.api.handler.configuration.WorkgroupApiHandler', 'saveWorkGroup', 'api'),
('/workgroup/refreshWorkGroupObjects', 'com.calvodex.dsp.client.api.handler.configuration.WorkgroupApiHandler', 'refreshWorkGroupObjects', 'api'),
('/workgroup/deleteWorkGroup', 'com.calvodex.dsp.client.api.handler.configuration.WorkgroupApiHandler', 'deleteWorkGroup', 'api'),
('/sSLConnection/getConnectionSettings', 'com.calvodex.dsp.client.api.handler.configuration.admin.SSLConnectionHandler', 'getConnectionSettings', 'api'),
('/sSLConnection/getConnectionSettingsForAgentInstall', 'com.calvodex.dsp.client.api.handler.configuration.admin.SSLConnectionHandler', 'getConnectionSettingsForAgentInstall', 'api'),
('/sSLConnection/saveConnectionSettings', 'com.calvodex.dsp.client.api.handler.configuration.admin.SSLConnectionHandler', 'saveConnectionSettings', 'api'),
('/sSLConnection/updateEncrypt', 'com.calvodex.dsp.client.api.handler.configuration.admin.SSLConnectionHandler', 'updateEncrypt', 'api'),
('/sSLConnection/addNewCertificate', 'com.calvodex.dsp.client.api.handler.configuration.admin.SSLConnectionHandler', 'addNewCertificate', 'api'),
('/sSLConnection/generateCSR', 'com.calvodex.dsp.client.api.handler.configuration.admin.SSLConnectionHandler', 'generateCSR', 'api'),
('/sSLConnection/downloadCSR', 'com.calvodex.dsp.client.api.handler.configuration.admin.SSLConnectionHandler', 'downloadCSR', 'api'),
('/sSLConnection/applySelfSignedCertificate', 'com.calvodex.dsp.client.api.handler.configuration.admin.SSLConnectionHandler', 'applySelfSignedCertificate', 'api'),
('/sSLConnection/saveProxySettings', 'com.calvodex.dsp.client.api.handler.configuration.admin.SSLConnectionHandler', 'saveProxySettings', 'api'),
('/secureServerConnection/testSecureServerSettings', 'com.calvodex.dsp.client.api.handler.configuration.admin.SecureServerConnectionHandler', 'testSecureServerSettings', 'api'),
('/secureServerConnection/testNATSettings', 'com.calvodex.dsp.client.api.handler.configuration.admin.SecureServerConnectionHandler', 'testNATSettings', 'api'),
('/secureServerConnection/saveNATSettings', 'com.calvodex.dsp.client.api.handler.configuration.admin.SecureServerConnectionHandler', 'saveNATSettings', 'api'),
('/secureServerConnection/saveSecureServerSettings', 'com.calvodex.dsp.client.api.handler.configuration.admin.SecureServerConnectionHandler', 'saveSecureServerSettings', 'api'),
('/endpointArchive/getArchiveData', 'com.calvodex.dsp.client.api.handler.endpoint.EndpointArchiveApiHandler', 'getArchiveData', 'api'),
('/endpointArchive/getArchiveAbleCount', 'com.calvodex.dsp.client.api.handler.endpoint.EndpointArchiveApiHandler', 'getArchiveAbleCount', 'api'),
('/endpointArchive/setArchiveData', 'com.calvodex.dsp.client.api.handler.endpoint.EndpointArchiveApiHandler', 'setArchiveData', 'api'),
('/endpointArchive/runArchiveNow', 'com.calvodex.dsp.client.api.handler.endpoint.EndpointArchiveApiHandler', 'runArchiveNow', 'api'),
('/endpointArchive/getArchivedData', 'com.calvodex.dsp.client.api.handler.endpoint.EndpointArchiveApiHandler', 'getArchivedData', 'api'),
('/endpointArchive/getLoadedTimeInfo', 'com.calvodex.dsp.client.api.handler.endpoint.EndpointArchiveApiHandler', 'getLoadedTimeInfo', 'api'),
('/endpointArchive/saveDefrostDays', 'com.calvodex.dsp.client.api.handler.endpoint.EndpointArchiveApiHandler', 'saveDefrostDays', 'api'),
('/endpointArchive/getBlocksData', 'com.calvodex.dsp.client.api.handler.endpoint.EndpointArchiveApiHandler', 'getBlocksData', 'api'),
('/endpointArchive/loadUnloadData', 'com.calvodex.dsp.client.api.handler.endpoint.EndpointArchiveApiHandler', 'loadUnloadData', 'api'),
('/endpointArchive/getLocations', 'com.calvodex.dsp.client.api.handler.endpoint.EndpointArchiveApiHandler', 'getLocations', 'api'),
('/endpointArchive/getRetentionSettings', 'com.calvodex.dsp.client.api.handler.endpoint.EndpointArchiveApiHandler', 'getRetentionSettings', 'api'),
('/endpointArchive/saveRetentionSettings', 'com.calvodex.dsp.client.api.handler.endpoint.EndpointArchiveApiHandler', 'saveRetentionSettings', 'api'),
('/folders/getFoldersList', 'com.calvodex.dsp.client.api.handler.endpoint.FoldersAPIHandler', 'getFoldersList', 'api'),
('/folders/getFolderData', 'com.calvodex.dsp.client.api.handler.endpoint.FoldersAPIHandler', 'getFolderData', 'api'),
('/folders/setFolderData', 'com.calvodex.dsp.client.api.handler.endpoint.FoldersAPIHandler', 'setFolderData', 'api'),
('/folders/operateOnFolders', 'com.calvodex.dsp.client.api.handler.endpoint.FoldersAPIHandler', 'operateOnFolders', 'api'),
('/folders/getObjectDetails', 'com.calvodex.dsp.client.api.handler.endpoint.FoldersAPIHandler', 'getObjectDetails', 'api'),
('/duplicateFilesConfig/deleteValue', 'com.calvodex.dsp.client.api.handler.reports.DuplicateFilesConfigHandler', 'deleteValue', 'api'),
('/duplicateFilesConfig/showTable', 'com.calvodex.dsp.client.api.handler.reports.DuplicateFilesConfigHandler', 'showTable', 'api'),
('/duplicateFilesConfig/getCollectorId', 'com.calvodex.dsp.client.api.handler.reports.DuplicateFilesConfigHandler', 'getCollectorId', 'api'),
('/excessivePermissionsConfig/setExcessivePermissions', 'com.calvodex.dsp.client.api.handler.reports.ExcessivePermissionsConfigHandler', 'setExcessivePermissions', 'api'),
('/excessivePermissionsConfig/getExcessivePermissions', 'com.calvodex.dsp.client.api.handler.reports.ExcessivePermissionsConfigHandler', 'getExcessivePermissions', 'api'),
('/fileAnalyisConfiguration/checkLicensedFileServers', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'checkLicensedFileServers', 'api'),
('/fileAnalyisConfiguration/installAgent', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'installAgent', 'api'),
('/fileAnalyisConfiguration/getObjects', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'getObjects', 'api'),
('/fileAnalyisConfiguration/getValues', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'getValues', 'api'),
('/fileAnalyisConfiguration/getCrunchValues', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'getCrunchValues', 'api'),
('/fileAnalyisConfiguration/setValues', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'setValues', 'api'),
('/fileAnalyisConfiguration/runScan', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'runScan', 'api'),
('/fileAnalyisConfiguration/listServer', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'listServer', 'api'),
('/fileAnalyisConfiguration/getScanConfigurationCategories', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'getScanConfigurationCategories', 'api'),
('/fileAnalyisConfiguration/getReportConfigurationCategories', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'getReportConfigurationCategories', 'api'),
('/fileAnalyisConfiguration/getConfigValues', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'getConfigValues', 'api'),
('/fileAnalyisConfiguration/setConfigValues', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'setConfigValues', 'api'),
('/fileAnalyisConfiguration/getServers', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'getServers', 'api'),
('/fileAnalyisConfiguration/addServer', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'addServer', 'api'),
('/fileAnalyisConfiguration/toggleConfiguration', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'toggleConfiguration', 'api'),
('/fileAnalyisConfiguration/deleteServer', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'deleteServer', 'api'),
('/fileAnalyisConfiguration/getIncidentsList', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'getIncidentsList', 'api'),
('/fileAnalyisConfiguration/getIncidentConfiguration', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'getIncidentConfiguration', 'api'),
('/fileAnalyisConfiguration/saveIncidentConfiguration', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'saveIncidentConfiguration', 'api'),
('/fileAnalyisConfiguration/operateOnIncidents', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'operateOnIncidents', 'api'),
('/configuration/checkIfBusinessHour', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'checkIfBusinessHour', 'agentData'),
('/configuration/getUserInfo', 'com.calvodex.dsp.client.api.handler.reports.FileAnalyisConfigurationHandler', 'getUserInfo', 'agentData'),
('/fileAnalysisReports/getFileAnalysisReportTypes', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisReportsHandler', 'getFileAnalysisReportTypes', 'api'),
('/fileAnalysisReports/getAlertsViewInfo', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisReportsHandler', 'getAlertsViewInfo', 'api'),
('/fileAnalysisReports/getAnalysisReportViewInfo', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisReportsHandler', 'getAnalysisReportViewInfo', 'api'),
('/fileAnalysisReports/deleteFilesFromReport', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisReportsHandler', 'deleteFilesFromReport', 'api'),
('/fileAnalysisReports/getFileAnalysisReports', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisReportsHandler', 'getFileAnalysisReports', 'api'),
('/fileAnalysisReports/exportFileAnalysisGraph', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisReportsHandler', 'exportFileAnalysisGraph', 'api'),
('/fileAnalysisReports/exportFileAnalysisReport', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisReportsHandler', 'exportFileAnalysisReport', 'api'),
('/fileAnalysisReports/getDiskUsageReports', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisReportsHandler', 'getDiskUsageReports', 'api'),
('/configuration/getFileAnalysisConfigurations', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisReportsHandler', 'getFileAnalysisConfigurations', 'agentData'),
('/fileAnalysisReports/getPermissionData', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisReportsHandler', 'getPermissionData', 'api'),
('/fileAnalysisReports/generateReport', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisReportsHandler', 'generateReport', 'api'),
('/fileAnalysisReports/stopReport', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisReportsHandler', 'stopReport', 'api'),
('/fileAnalysisReports/getOdCount', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisReportsHandler', 'getOdCount', 'api'),
('/fileAnalysisReports/getFileAnalysisDashboardViews', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisReportsHandler', 'getFileAnalysisDashboardViews', 'api'),
('/fileAnalysisReports/getFileAnalysisBreadCrumbs', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisReportsHandler', 'getFileAnalysisBreadCrumbs', 'api'),
('/fileAnalysisReports/getFileAnalysisDashboardData', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisReportsHandler', 'getFileAnalysisDashboardData', 'api'),
('/configuration/canRunScan', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisScanHandler', 'canRunScan', 'agentData'),
('/configuration/getReportGenerationID', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisScanHandler', 'getReportGenerationID', 'agentData'),
('/configuration/updateScanStatusToWaiting', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisScanHandler', 'updateScanStatusToWaiting', 'agentData'),
('/fileAnalysisSchedule/CreateScheduleReport', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisScheduleHandler', 'CreateScheduleReport', 'api'),
('/fileAnalysisSchedule/ModifyScheduleReport', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisScheduleHandler', 'ModifyScheduleReport', 'api'),
('/fileAnalysisSchedule/enableDisableReportScheduler', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisScheduleHandler', 'enableDisableReportScheduler', 'api'),
('/fileAnalysisSchedule/DeleteScheduleReport', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisScheduleHandler', 'DeleteScheduleReport', 'api'),
('/fileAnalysisSchedule/GetScheduleList', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisScheduleHandler', 'GetScheduleList', 'api'),
('/fileAnalysisSchedule/SaveScheduleReport', 'com.calvodex.dsp.client.api.handler.reports.FileAnalysisScheduleHandler', 'SaveScheduleReport', 'api'),
('/incidentsConfig/getIncidentValues', 'com.calvodex.dsp.client.api.handler.reports.IncidentsConfigHandler', 'getIncidentValues', 'api'),
('/incidentsConfig/deleteIncidentValue', 'com.calvodex.dsp.client.api.handler.reports.IncidentsConfigHandler', 'deleteIncidentValue', 'api'),
('/incidentsConfig/setIncidentValues', 'com.calvodex.dsp.client.api.handler.reports.IncidentsConfigHandler', 'setIncidentValues', 'api'),
('/incidentsConfig/incidentsTable', 'com.calvodex.dsp.client.api.handler.reports.IncidentsConfigHandler', 'incidentsTable', 'api'),
('/dspTag/addTag', 'com.calvodex.dsp.client.api.handler.tags.DspTagHandler', 'addTag', 'api'),
('/dspTag/editTag', 'com.calvodex.dsp.client.api.handler.tags.DspTagHandler', 'editTag', 'api'),
('/dspTag/deleteTag', 'com.calvodex.dsp.client.api.handler.tags.DspTagHandler', 'deleteTag', 'api'),
('/dspPolicyProfile/getDSPProfilesList', 'com.calvodex.dsp.client.api.handler.dsframework.policy.DspPolicyProfileRest', 'getDSPProfilesList', 'api'),
('/dspPolicyProfile/enableDisableProfile', 'com.calvodex.dsp.client.api.handler.dsframework.policy.DspPolicyProfileRest', 'enableDisableProfile', 'api'),
('/dspPolicyProfile/deleteProfile', 'com.calvodex.dsp.client.api.handler.dsframework.policy.DspPolicyProfileRest', 'deleteProfile', 'api'),
('/dspPolicy/getDSPPoliciesList', 'com.calvodex.dsp.client.api.handler.dsframework.policy.DspPolicyRest', 'getDSPPoliciesList', 'api'),
('/dspPolicy/enableDisablePolicy', 'com.calvodex.dsp.client.api.handler.dsframework.policy.DspPolicyRest', 'enableDisablePolicy', 'api'),
('/dspPolicy/deletePolicy', 'com.calvodex.dsp.client.api.handler.dsframework.policy.DspPolicyRest', 'deletePolicy', 'api'),
('/dspPolicy/getPolicyConfiguration', 'com.calvodex.dsp.client.api.handler.dsframework.policy.DspPolicyRest', 'getPolicyConfiguration', 'api'),
('/dspPolicy/savePolicyConfiguration', 'com.calvodex.dsp.client.api.handler.dsframework.policy.DspPolicyRest', 'savePolicyConfiguration', 'api'),
('/bp/getBestPractices', 'com.calvodex.dsp.client.base.bestpractices.BpHandler', 'getBestPractices', 'api'),
('/centralisedTechnician/createTechnician', 'com.calvodex.fap.api.CentralisedTechnicianAPI', 'createTechnician', 'api'),
('/centralisedTechnician/modifyTechnician', 'com.calvodex.fap.api.CentralisedTechnicianAPI', 'modifyTechnician', 'api'),
('/centralisedTechnician/enableDisableTechnician', 'com.calvodex.fap.api.CentralisedTechnicianAPI', 'enableDisableTechnician', 'api'),
('/centralisedTechnician/deleteTechnician', 'com.calvodex.fap.api.CentralisedTechnicianAPI', 'deleteTechnician', 'api'),
('/configurationAPIs/listDomain', 'com.calvodex.fap.api.rest.ConfigurationAPIs', 'listDomain', 'api'),
('/configurationAPIs/addDomain', 'com.calvodex.fap.api.rest.ConfigurationAPIs', 'addDomain', 'api'),
('/configurationAPIs/discoverDCs', 'com.calvodex.fap.api.rest.ConfigurationAPIs', 'discoverDCs', 'api'),
('/configurationAPIs/saveDCs', 'com.calvodex.fap.api.rest.ConfigurationAPIs', 'saveDCs', 'api'),
('/configurationAPIs/getDomainConfiguration', 'com.calvodex.fap.api.rest.ConfigurationAPIs', 'getDomainConfiguration', 'api'),
('/configurationAPIs/getFileCategoryList', 'com.calvodex.fap.api.rest.ConfigurationAPIs', 'getFileCategoryList', 'api'),
('/configurationAPIs/getActionListConfiguration', 'com.calvodex.fap.api.rest.ConfigurationAPIs', 'getActionListConfiguration', 'api'),
('/configurationAPIs/getFileTypeConfiguration', 'com.calvodex.fap.api.rest.ConfigurationAPIs', 'getFileTypeConfiguration', 'api'),
('/configurationAPIs/addFileTypeConfiguration', 'com.calvodex.fap.api.rest.ConfigurationAPIs', 'addFileTypeConfiguration', 'api'),
('/configurationAPIs/toggleConfiguration', 'com.calvodex.fap.api.rest.ConfigurationAPIs', 'toggleConfiguration', 'api'),
('/configuration/getReportProfilesForAgent', 'com.calvodex.fap.api.rest.agent.ReportProfileAgentHandler', 'getReportProfilesForAgent', 'agentData'),
('/configuration/getAgentServerInfo', 'com.calvodex.fap.api.rest.agent.ReportProfileAgentHandler', 'getServerInfo', 'agentData'),
('/configuration/manageFpolicy', 'com.calvodex.fap.api.rest.agent.ReportProfileAgentHandler', 'manageFpolicy', 'agentData'),
('/admin/getMailConfig', 'com.calvodex.fap.api.handler.AdminHandler', 'getMailConfig', 'api'),
('/admin/updateMailConfig', 'com.calvodex.fap.api.handler.AdminHandler', 'updateMailConfig', 'api'),
('/admin/getBusinessHourConfig', 'com.calvodex.fap.api.handler.AdminHandler', 'getBusinessHourConfig', 'api'),
('/admin/getTechnicianConfig', 'com.calvodex.fap.api.handler.AdminHandler', 'getTechnicianConfig', 'api'),
('/admin/isTechnicianAccountLocked', 'com.calvodex.fap.api.handler.AdminHandler', 'isTechnicianAccountLocked', 'api'),
('/admin/unlockAccount', 'com.calvodex.fap.api.handler.AdminHandler', 'unlockAccount', 'api'),
('/admin/personalizeUserSettings', 'com.calvodex.fap.api.handler.AdminHandler', 'personalizeUserSettings', 'api'),
('/admin/changePersonalizeDetails', 'com.calvodex.fap.api.handler.AdminHandler', 'changePersonalizeDetails', 'api'),
('/admin/updateTechnicianConfig', 'com.calvodex.fap.api.handler.AdminHandler', 'updateTechnicianConfig', 'api'),
('/admin/deleteTechnicianConfiguration', 'com.calvodex.fap.api.handler.AdminHandler', 'deleteTechnicianConfiguration', 'api'),
('/admin/changePwdTechnicianConfiguration', 'com.calvodex.fap.api.handler.AdminHandler', 'changePwdTechnicianConfiguration', 'api'),
('/admin/changeRoleTechnician', 'com.calvodex.fap.api.handler.AdminHandler', 'changeRoleTechnician', 'api'),
('/admin/updateTechnicianStatus', 'com.calvodex.fap.api.handler.AdminHandler', 'updateTechnicianStatus', 'api'),
('/admin/updateBusinessHourConfig', 'com.calvodex.fap.api.handler.AdminHandler', 'updateBusinessHourConfig', 'api'),
('/admin/sendTestMail', 'com.calvodex.fap.api.handler.AdminHandler', 'sendTestMail', 'api'),
('/admin/getArchiveSettings', 'com.calvodex.fap.api.handler.AdminHandler', 'getArchiveSettings', 'api'),
('/admin/setArchiveSettings', 'com.calvodex.fap.api.handler.AdminHandler', 'setArchiveSettings', 'api'),
('/admin/getArchiveList', 'com.calvodex.fap.api.handler.AdminHandler', 'getArchiveList', 'api'),
('/admin/getArchiveFilter', 'com.calvodex.fap.api.handler.AdminHandler', 'getArchiveFilter', 'api'),
('/admin/loadBackupData', 'com.calvodex.fap.api.handler.AdminHandler', 'loadBackupData', 'api'),
('/admin/runArchivalNow', 'com.calvodex.fap.api.handler.AdminHandler', 'runArchivalNow', 'api'),
('/admin/getAlertConfiguration', 'com.calvodex.fap.api.handler.AdminHandler', 'getAlertConfiguration', 'api'),
('/admin/modifyAlertConfiguration', 'com.calvodex.fap.api.handler.AdminHandler', 'modifyAlertConfiguration', 'api'),
('/admin/isDiskSpaceAlertNeeded', 'com.calvodex.fap.api.handler.AdminHandler', 'isDiskSpaceAlertNeeded', 'api'),
('/admin/savefapServerSettings', 'com.calvodex.fap.api.handler.AdminHandler', 'savefapServerSettings', 'api'),
('/admin/getServerSettings', 'com.calvodex.fap.api.handler.AdminHandler', 'getServerSettings', 'api'),
('/admin/getInternalAuditing', 'com.calvodex.fap.api.handler.AdminHandler', 'getInternalAuditing', 'api'),
('/admin/exportInternalAuditing', 'com.calvodex.fap.api.handler.AdminHandler', 'exportInternalAuditing', 'api'),
('/admin/getInternalAuditingTimePeriod', 'com.calvodex.fap.api.handler.AdminHandler', 'getInternalAuditingTimePeriod', 'api'),
('/admin/getPrivacySettings', 'com.calvodex.fap.api.handler.AdminHandler', 'getPrivacySettings', 'api'),
('/admin/savePrivacySettings', 'com.calvodex.fap.api.handler.AdminHandler', 'savePrivacySettings', 'api'),
('/admin/auditInPageHelp', 'com.calvodex.fap.api.handler.AdminHandler', 'auditInPageHelp', 'api'),
('/admin/getAutoPatchUpdateAuditData', 'com.calvodex.fap.api.handler.AdminHandler', 'getAutoPatchUpdateAuditData', 'api'),
('/admin/runPatchUpdateManagerTask', 'com.calvodex.fap.api.handler.AdminHandler', 'runPatchUpdateManagerTask', 'api'),
('/admin/getDiskSpaceTreeData', 'com.calvodex.fap.api.handler.AdminHandler', 'getDiskSpaceTreeData', 'api'),
('/admin/getDiskStorageInfo', 'com.calvodex.fap.api.handler.AdminHandler', 'getDiskStorageInfo', 'api'),
('/admin/getDiskSpaceGraphData', 'com.calvodex.fap.api.handler.AdminHandler', 'getDiskSpaceGraphData', 'api'),
('/admin/getScheduleRetentionConfig', 'com.calvodex.fap.api.handler.AdminHandler', 'getScheduleRetentionConfig', 'api'),
('/admin/editScheduleRetentionConfig', 'com.calvodex.fap.api.handler.AdminHandler', 'editScheduleRetentionConfig', 'api'),
('/admin/delGeneratedScheduleReports', 'com.calvodex.fap.api.handler.AdminHandler', 'delGeneratedScheduleReports', 'api'),
('/configuration/getAgentConfiguration', 'com.calvodex.fap.api.handler.AgentServerAuthenticationHandler', 'getAgentConfiguration', 'agentData'),
('/configuration/generateAgentInstallationKey', 'com.calvodex.fap.api.handler.AgentServerAuthenticationHandler', 'generateAgentInstallationKey', 'agentData'),
('/configuration/setAgentConfiguration', 'com.calvodex.fap.api.handler.AgentServerAuthenticationHandler', 'setAgentConfiguration', 'agentData'),
('/configuration/isCommunicationAlive', 'com.calvodex.fap.api.handler.AgentServerAuthenticationHandler', 'isCommunicationAlive', 'agentData'),
('/classificationProfile/createProfile', 'com.calvodex.fap.api.handler.ClassificationProfileHandler', 'createProfile', 'api'),
('/classificationProfile/saveOrUpdateProfile', 'com.calvodex.fap.api.handler.ClassificationProfileHandler', 'saveOrUpdateProfile', 'api'),
('/classificationProfile/deleteProfile', 'com.calvodex.fap.api.handler.ClassificationProfileHandler', 'deleteProfile', 'api'),
('/classificationProfile/enableDisableProfile', 'com.calvodex.fap.api.handler.ClassificationProfileHandler', 'enableDisableProfile', 'api'),
('/classificationProfile/getProfilesList', 'com.calvodex.fap.api.handler.ClassificationProfileHandler', 'getProfilesList', 'api'),
('/classificationProfile/addNewLabel', 'com.calvodex.fap.api.handler.ClassificationProfileHandler', 'addNewLabel', 'api'),
('/classificationProfile/editProfile', 'com.calvodex.fap.api.handler.ClassificationProfileHandler', 'editProfile', 'api'),
('/classificationProfile/updatePriorityIds', 'com.calvodex.fap.api.handler.ClassificationProfileHandler', 'updatePriorityIds', 'api'),
('/computerAgent/getSyncData', 'com.calvodex.fap.api.handler.ComputerAgentHandler', 'getSyncData', 'api'),
('/computerAgent/syncConfigurationDetail', 'com.calvodex.fap.api.handler.ComputerAgentHandler', 'syncConfigurationDetail', 'api'),
('/computerAgent/testCommunication', 'com.calvodex.fap.api.handler.ComputerAgentHandler', 'testCommunication', 'api'),
('/computerAgent/refreshAgentDetail', 'com.calvodex.fap.api.handler.ComputerAgentHandler', 'refreshAgentDetail', 'api'),
('/computerAgent/installuninstallAgent', 'com.calvodex.fap.api.handler.ComputerAgentHandler', 'installuninstallAgent', 'api'),
('/computerAgent/startStopAgentService', 'com.calvodex.fap.api.handler.ComputerAgentHandler', 'startStopAgentService', 'api'),
('/computerAgent/maNotificationClicks', 'com.calvodex.fap.api.handler.ComputerAgentHandler', 'maNotificationClicks', 'api'),
('/computerAgent/removeAgent', 'com.calvodex.fap.api.handler.ComputerAgentHandler', 'removeAgent', 'api'),
('/computerAgent/updateAutoInstallAgent', 'com.calvodex.fap.api.handler.ComputerAgentHandler', 'updateAutoInstallAgent', 'api'),
('/computerAgent/agentStatusRefresh', 'com.calvodex.fap.api.handler.ComputerAgentHandler', 'agentStatusRefresh', 'api'),
('/dLPDashboard/getDashboardData', 'com.calvodex.fap.api.handler.DLPDashboardHandler', 'getDashboardData', 'api'),
('/dLPDashboard/getRiskAssessmentDetails', 'com.calvodex.fap.api.handler.DLPDashboardHandler', 'getRiskAssessmentDetails', 'api'),
('/dLPReports/getIncidentDetails', 'com.calvodex.fap.api.handler.DLPReportsHandler', 'getIncidentDetails', 'api'),
('/dLPReports/getFileProperties', 'com.calvodex.fap.api.handler.DLPReportsHandler', 'getFileProperties', 'api'),
('/dLPRules/getRuleDetails', 'com.calvodex.fap.api.handler.DLPRulesHandler', 'getRuleDetails', 'api'),
('/dLPRules/addKeywordForRule', 'com.calvodex.fap.api.handler.DLPRulesHandler', 'addKeywordForRule', 'api'),
('/dLPRules/loadCSVFile', 'com.calvodex.fap.api.handler.DLPRulesHandler', 'loadCSVFile', 'api'),
('/dLPRules/getAllRulesTable', 'com.calvodex.fap.api.handler.DLPRulesHandler', 'getAllRulesTable', 'api'),
('/dLPRules/getRulesTableForPopup', 'com.calvodex.fap.api.handler.DLPRulesHandler', 'getRulesTableForPopup', 'api'),
('/dLPRules/getRulesObjects', 'com.calvodex.fap.api.handler.DLPRulesHandler', 'getRulesObjects', 'api'),
('/dLPRules/addRule', 'com.calvodex.fap.api.handler.DLPRulesHandler', 'addRule', 'api'),
('/dLPRules/deleteRule', 'com.calvodex.fap.api.handler.DLPRulesHandler', 'deleteRule', 'api'),
('/dLPRules/getViewInputData', 'com.calvodex.fap.api.handler.DLPRulesHandler', 'getViewInputData', 'api'),
('/dLPSchedule/getScheduleDetails', 'com.calvodex.fap.api.handler.DLPScheduleHandler', 'getScheduleDetails', 'api'),
('/dLPSchedule/getExecutionHistoryTable', 'com.calvodex.fap.api.handler.DLPScheduleHandler', 'getExecutionHistoryTable', 'api'),
('/dLPSchedule/stopSchedule', 'com.calvodex.fap.api.handler.DLPScheduleHandler', 'stopSchedule', 'api'),
('/dLPSchedule/getScanConfiguration', 'com.calvodex.fap.api.handler.DLPScheduleHandler', 'getScanConfiguration', 'api'),
('/dLPSchedule/saveScanConfiguration', 'com.calvodex.fap.api.handler.DLPScheduleHandler', 'saveScanConfiguration', 'api'),
('/dLPSchedule/getScheduleRunningStatus', 'com.calvodex.fap.api.handler.DLPScheduleHandler', 'getScheduleRunningStatus', 'api'),
('/dLPSchedule/getShareSubFolder', 'com.calvodex.fap.api.handler.DLPScheduleHandler', 'getShareSubFolder', 'api'),
('/dLPSchedule/getScheduleTable', 'com.calvodex.fap.api.handler.DLPScheduleHandler', 'getScheduleTable', 'api'),
('/dLPSchedule/saveSchedule', 'com.calvodex.fap.api.handler.DLPScheduleHandler', 'saveSchedule', 'api'),
('/dLPSchedule/updateScheduleStatus', 'com.calvodex.fap.api.handler.DLPScheduleHandler', 'updateScheduleStatus', 'api'),
('/dLPSchedule/deleteSchedule', 'com.calvodex.fap.api.handler.DLPScheduleHandler', 'deleteSchedule', 'api'),
('/dLPSchedule/rescanServer', 'com.calvodex.fap.api.handler.DLPScheduleHandler', 'rescanServer', 'api'),
('/dLPSchedule/rescanShare', 'com.calvodex.fap.api.handler.DLPScheduleHandler', 'rescanShare', 'api'),
('/dLPSchedule/rescanInstance', 'com.calvodex.fap.api.handler.DLPScheduleHandler', 'rescanInstance', 'api'),
('/domain/discoverDCs', 'com.calvodex.fap.api.handler.DomainApiHandler', 'discoverDCs', 'api'),
('/domain/confirmDeleteDomain', 'com.calvodex.fap.api.handler.DomainApiHandler', 'confirmDeleteDomain', 'api'),
('/domain/deleteDomain', 'com.calvodex.fap.api.handler.DomainApiHandler', 'deleteDomain', 'api'),
('/domain/setDefaultDomain', 'com.calvodex.fap.api.handler.DomainApiHandler', 'setDefaultDomain', 'api'),
('/domain/refreshDomainObjects', 'com.calvodex.fap.api.handler.DomainApiHandler', 'refreshDomainObjects', 'api'),
('/domain/saveDCs', 'com.calvodex.fap.api.handler.DomainApiHandler', 'saveDCs', 'api'),
('/domain/getDomainConfiguration', 'com.calvodex.fap.api.handler.DomainApiHandler', 'getDomainConfiguration', 'api'),
('/domain/getDomainList', 'com.calvodex.fap.api.handler.DomainApiHandler', 'getDomainList', 'api'),
('/input/removeCustomTimePeriod', 'com.calvodex.fap.api.handler.InputHandler', 'removeCustomTimePeriod', 'api'),
('/input/saveCustomTimePeriod', 'com.calvodex.fap.api.handler.InputHandler', 'saveCustomTimePeriod', 'api'),
('/mSSQL/addMSSQLInstance', 'com.calvodex.fap.api.handler.MSSQLHandler', 'addMSSQLInstance', 'api'),
('/mSSQL/getMssqlTable', 'com.calvodex.fap.api.handler.MSSQLHandler', 'getMssqlTable', 'api'),
('/mSSQL/deleteMssql', 'com.calvodex.fap.api.handler.MSSQLHandler', 'deleteMssql', 'api'),
('/mSSQL/getInstanceTableForPopup', 'com.calvodex.fap.api.handler.MSSQLHandler', 'getInstanceTableForPopup', 'api'),
('/manageAgent/getAllagentList', 'com.calvodex.fap.api.handler.ManageAgentHandler', 'getAllagentList', 'api'),
('/manageAgent/getDataEngineStatus', 'com.calvodex.fap.api.handler.ManageAgentHandler', 'getDataEngineStatus', 'api'),
('/manageAgent/downloadAgentList', 'com.calvodex.fap.api.handler.ManageAgentHandler', 'downloadAgentList', 'api'),
('/onedrive/getOnedriveTable', 'com.calvodex.fap.api.handler.OnedriveHandler', 'getOnedriveTable', 'api'),
('/onedrive/addOnedrive', 'com.calvodex.fap.api.handler.OnedriveHandler', 'addOnedrive', 'api'),
('/onedrive/deleteOnedrive', 'com.calvodex.fap.api.handler.OnedriveHandler', 'deleteOnedrive', 'api'),
('/onedrive/getOnedriveList', 'com.calvodex.fap.api.handler.OnedriveHandler', 'getOnedriveList', 'api'),
('/onedrive/getO365DataDetails', 'com.calvodex.fap.api.handler.OnedriveHandler', 'getO365DataDetails', 'api'),
('/onedrive/getO365DataTable', 'com.calvodex.fap.api.handler.OnedriveHandler', 'getO365DataTable', 'api'),
('/onedrive/saveO365Data', 'com.calvodex.fap.api.handler.OnedriveHandler', 'saveO365Data', 'api'),
('/onedrive/refreshO365Objects', 'com.calvodex.fap.api.handler.OnedriveHandler', 'refreshO365Objects', 'api'),
('/passwordPolicySettings/savePasswordPolicy', 'com.calvodex.fap.api.handler.PasswordPolicySettingsHandler', 'savePasswordPolicy', 'api'),
('/passwordPolicySettings/viewPasswordPolicy', 'com.calvodex.fap.api.handler.PasswordPolicySettingsHandler', 'viewPasswordPolicy', 'api'),
('/policy/getPolicyTable', 'com.calvodex.fap.api.handler.PolicyHandler', 'getPolicyTable', 'api'),
('/policy/getPolicyTableForPopup', 'com.calvodex.fap.api.handler.PolicyHandler', 'getPolicyTableForPopup', 'api'),
('/policy/addPolicy', 'com.calvodex.fap.api.handler.PolicyHandler', 'addPolicy', 'api'),
('/policy/deletePolicy', 'com.calvodex.fap.api.handler.PolicyHandler', 'deletePolicy', 'api'),
('/policy/updatePolicyStatus', 'com.calvodex.fap.api.handler.PolicyHandler', 'updatePolicyStatus', 'api'),
('/rADataSearch/fetchUserData', 'com.calvodex.fap.api.handler.RADataSearch', 'fetchUserData', 'api'),
('/rAExclusion/saveExclusionDetails', 'com.calvodex.fap.api.handler.RAExclusionHandler', 'saveExclusionDetails', 'api'),
('/rAExclusion/getExclusionDetails', 'com.calvodex.fap.api.handler.RAExclusionHandler', 'getExclusionDetails', 'api'),
('/rAFileServerConfiguration/checkLicensedFileServers', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'checkLicensedFileServers', 'api'),
('/rAFileServerConfiguration/addServer', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'addServer', 'api'),
('/rAFileServerConfiguration/deleteServer', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'deleteServer', 'api'),
('/rAFileServerConfiguration/enableDisableServer', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'enableDisableServer', 'api'),
('/rAFileServerConfiguration/getDriveDetails', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'getDriveDetails', 'api'),
('/rAFileServerConfiguration/getServers', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'getServers', 'api'),
('/rAFileServerConfiguration/getConfiguredFileServers', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'getConfiguredFileServers', 'api'),
('/rAFileServerConfiguration/getConfiguredServers', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'getConfiguredServers', 'api'),
('/rAFileServerConfiguration/addServerShares', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'addServerShares', 'api'),
('/rAFileServerConfiguration/editServerShares', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'editServerShares', 'api'),
('/rAFileServerConfiguration/getServerShares', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'getServerShares', 'api'),
('/rAFileServerConfiguration/getServerMonitorObjects', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'getServerMonitorObjects', 'api'),
('/rAFileServerConfiguration/getServerObjects', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'getServerObjects', 'api'),
('/rAFileServerConfiguration/getObjectDetails', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'getObjectDetails', 'api'),
('/rAFileServerConfiguration/getShares', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'getShares', 'api'),
('/rAFileServerConfiguration/getSharesForDomain', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'getSharesForDomain', 'api'),
('/rAFileServerConfiguration/getServerDrives', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'getServerDrives', 'api'),
('/rAFileServerConfiguration/getCustomFolderObjects', 'com.calvodex.fap.api.handler.RAFileServerConfigurationHandler', 'getCustomFolderObjects', 'api'),
('/rAIncidentProfile/getIncidentProfileTable', 'com.calvodex.fap.api.handler.RAIncidentProfileHandler', 'getIncidentProfileTable', 'api'),
('/rAIncidentProfile/getIncidentProfileDetails', 'com.calvodex.fap.api.handler.RAIncidentProfileHandler', 'getIncidentProfileDetails', 'api'),
('/rAOwnership/fetchUserData', 'com.calvodex.fap.api.handler.RAOwnershipHandler', 'fetchUserData', 'api'),
('/rAOwnership/getOwnerData', 'com.calvodex.fap.api.handler.RAOwnershipHandler', 'getOwnerData', 'api'),
('/rAOwnership/setMailAttachment', 'com.calvodex.fap.api.handler.RAOwnershipHandler', 'setMailAttachment', 'api'),
('/rAOwnership/previewAttachment', 'com.calvodex.fap.api.handler.RAOwnershipHandler', 'previewAttachment', 'api'),
('/rAOwnership/sendMail', 'com.calvodex.fap.api.handler.RAOwnershipHandler', 'sendMail', 'api'),
('/rAOwnership/closeNotifyUser', 'com.calvodex.fap.api.handler.RAOwnershipHandler', 'closeNotifyUser', 'api'),
('/rASettings/getRaSettingDetails', 'com.calvodex.fap.api.handler.RASettingsHandler', 'getRaSettingDetails', 'api'),
('/rASettings/saveRaSettingDetails', 'com.calvodex.fap.api.handler.RASettingsHandler', 'saveRaSettingDetails', 'api'),
('/raAlertProfiles/getIncidentConfiguration', 'com.calvodex.fap.api.handler.RaAlertProfilesHandler', 'getIncidentConfiguration', 'api'),
('/raAlertProfiles/getIncidentsList', 'com.calvodex.fap.api.handler.RaAlertProfilesHandler', 'getIncidentsList', 'api'),
('/raAlertProfiles/saveIncidentConfiguration', 'com.calvodex.fap.api.handler.RaAlertProfilesHandler', 'saveIncidentConfiguration', 'api'),
('/raAlertProfiles/operateOnIncidents', 'com.calvodex.fap.api.handler.RaAlertProfilesHandler', 'operateOnIncidents', 'api'),
('/reports/getReportSubTabs', 'com.calvodex.fap.api.handler.ReportsAPIHandler', 'getReportSubTabs', 'api'),
('/reports/getDomainServers', 'com.calvodex.fap.api.handler.ReportsAPIHandler', 'getDomainServers', 'api'),
('/reports/setColumnConfiguration', 'com.calvodex.fap.api.handler.ReportsAPIHandler', 'setColumnConfiguration', 'api'),
('/reports/getServerReports', 'com.calvodex.fap.api.handler.ReportsAPIHandler', 'getServerReports', 'api'),
('/serverConfiguration/checkLicensedFileServers', 'com.calvodex.fap.api.handler.ServerConfigurationHandler', 'checkLicensedFileServers', 'api'),
('/serverConfiguration/addServer', 'com.calvodex.fap.api.handler.ServerConfigurationHandler', 'addServer', 'api'),
('/serverConfiguration/deleteServer', 'com.calvodex.fap.api.handler.ServerConfigurationHandler', 'deleteServer', 'api'),
('/serverConfiguration/enableDisableServer', 'com.calvodex.fap.api.handler.ServerConfigurationHandler', 'enableDisableServer', 'api'),
('/serverConfiguration/getDriveDetails', 'com.calvodex.fap.api.handler.ServerConfigurationHandler', 'getDriveDetails', 'api'),
('/serverConfiguration/getServers', 'com.calvodex.fap.api.handler.ServerConfigurationHandler', 'getServers', 'api'),
('/serverConfiguration/getConfiguredServers', 'com.calvodex.fap.api.handler.ServerConfigurationHandler', 'getConfiguredServers', 'api'),
('/serverConfiguration/addServerShares', 'com.calvodex.fap.api.handler.ServerConfigurationHandler', 'addServerShares', 'api'),
('/serverConfiguration/editServerShares', 'com.calvodex.fap.api.handler.ServerConfigurationHandler', 'editServerShares', 'api'),
('/serverConfiguration/getServerMonitorObjects', 'com.calvodex.fap.api.handler.ServerConfigurationHandler', 'getServerMonitorObjects', 'api'),
('/serverConfiguration/getServerObjects', 'com.calvodex.fap.api.handler.ServerConfigurationHandler', 'getServerObjects', 'api'),
('/serverConfiguration/getObjectDetails', 'com.calvodex.fap.api.handler.ServerConfigurationHandler', 'getObjectDetails', 'api'),
('/serverConfiguration/getShares', 'com.calvodex.fap.api.handler.ServerConfigurationHandler', 'getShares', 'api'),
('/serverConfiguration/getSharesForDomain', 'com.calvodex.fap.api.handler.ServerConfigurationHandler', 'getSharesForDomain', 'api'),
('/serverConfiguration/getServerDrives', 'com.calvodex.fap.api.handler.ServerConfigurationHandler', 'getServerDrives', 'api'),
('/serverConfiguration/getCustomFolderObjects', 'com.calvodex.fap.api.handler.ServerConfigurationHandler', 'getCustomFolderObjects', 'api'),
('/serverConfiguration/troubleshootFileServer', 'com.calvodex.fap.api.handler.ServerConfigurationHandler', 'troubleshootFileServer', 'api'),
('/support/getSupportInfoParams', 'com.calvodex.fap.api.handler.SupportApiHandler', 'getSupportInfoParams', 'api'),
('/support/createThreadDump', 'com.calvodex.fap.api.handler.SupportApiHandler', 'createThreadDump', 'api'),
('/tabs/listTabs', 'com.calvodex.fap.api.handler.TabsHandler', 'listTabs', 'api'),
('/tabs/upgradeLicense', 'com.calvodex.fap.api.handler.TabsHandler', 'upgradeLicense', 'api'),
('/tabs/licenseInfo', 'com.calvodex.fap.api.handler.TabsHandler', 'licenseInfo', 'api'),
('/tabs/getLoggedinUserInfo', 'com.calvodex.fap.api.handler.TabsHandler', 'getLoggedinUserInfo', 'api'),
('/tabs/getLicenceAndSSLInfo', 'com.calvodex.fap.api.handler.TabsHandler', 'getLicenceAndSSLInfo', 'api'),
('/tabs/getWrongScriptLocProfileList', 'com.calvodex.fap.api.handler.TabsHandler', 'getWrongScriptLocProfileList', 'api'),
('/viewObjects/getObjects', 'com.calvodex.fap.api.handler.ViewObjectsHandler', 'getObjects', 'api'),
('/viewObjects/getObjectNames', 'com.calvodex.fap.api.handler.ViewObjectsHandler', 'getObjectNames', 'api'),
('/workgroupConfiguration/deleteWorkgroup', 'com.calvodex.fap.api.handler.WorkgroupConfigurationHandler', 'deleteWorkgroup', 'api'),
('/workgroupConfiguration/refreshWorkgroupObjects', 'com.calvodex.fap.api.handler.WorkgroupConfigurationHandler', 'refreshWorkgroupObjects', 'api'),
('/workgroupConfiguration/saveWorkgroup', 'com.calvodex.fap.api.handler.WorkgroupConfigurationHandler', 'saveWorkgroup', 'api'),
('/workgroupConfiguration/getWorkgroupConfiguration', 'com.calvodex.fap.api.handler.WorkgroupConfigurationHandler', 'getWorkgroupConfiguration', 'api'),
('/workgroupConfiguration/getWorkgroupList', 'com.calvodex.fap.api.handler.WorkgroupConfigurationHandler', 'getWorkgroupList', 'api'),
('/workgroupConfiguration/getWorkgroupListForConfiguration', 'com.calvodex.fap.api.handler.WorkgroupConfigurationHandler', 'getWorkgroupListForConfiguration', 'api'),
('/workgroupServerConfiguration/saveConfiguration', 'com.calvodex.fap.api.handler.WorkgroupServerConfigurationHandler', 'saveConfiguration', 'api'),
('/fwserver/authentication', 'com.calvodex.fap.secureserverapi.handler.ProxyAuthentication', 'apiAuthenticateUser', 'secureServerData'),
('/forwardingserverStatusUpdate', 'com.calvodex.fap.secureserverapi.handler.ReverseProxyConfig', 'forwardingserverStatusUpdate', 'secureServerData'),
('/fwserver/certificate', 'com.calvodex.fap.secureserverapi.handler.ReverseProxyConfig', 'getCertificates', 'secureServerData'),
('/fwserver/license', 'com.calvodex.fap.secureserverapi.handler.ReverseProxyConfig', 'isFSLicenseValid', 'secureServerData'),
('/fwserver/syncdata', 'com.calvodex.fap.secureserverapi.handler.ReverseProxyConfig', 'syncdata', 'secureServerData'),
('/configuration/receiveData', 'com.calvodex.fap.agentapi.handler.AgentDataHandler', 'receiveData', 'agentData'),
('/configuration/endpointAgentStatus', 'com.calvodex.fap.agentapi.handler.AgentDataHandler', 'endpointAgentStatus', 'agentData'),
('/configuration/updateHttpCommunication', 'com.calvodex.fap.agentapi.handler.AgentDataHandler', 'updateHttpCommunication', 'agentData'),
('/diskSpaceAnalysis/getDiskSpaceAnalysisDetail', 'com.calvodex.fileauditplus.api.handler.admin.DiskSpaceAnalysisHandler', 'getDiskSpaceAnalysisDetail', 'api'),
('/adminNotification/getAdminNotifications', 'com.calvodex.fileauditplus.api.handler.notification.AdminNotificationHandler', 'getAdminNotifications', 'api'),
('/adminNotification/saveAdminNotifications', 'com.calvodex.fileauditplus.api.handler.notification.AdminNotificationHandler', 'saveAdminNotifications', 'api'),
('/adminNotification/isDiskSpaceAlertNeeded', 'com.calvodex.fileauditplus.api.handler.notification.AdminNotificationHandler', 'isDiskSpaceAlertNeeded', 'api'),
('/adminNotification/isDefaultPassChanged', 'com.calvodex.fileauditplus.api.handler.notification.AdminNotificationHandler', 'isDefaultPassChanged', 'api'),
('/productNotification/getAllNotifications', 'com.calvodex.fileauditplus.api.handler.notification.ProductNotificationHandler', 'getAllNotifications', 'api'),
('/productNotification/getNotificationDetail', 'com.calvodex.fileauditplus.api.handler.notification.ProductNotificationHandler', 'getNotificationDetail', 'api'),
('/productNotification/countUnreadNotification', 'com.calvodex.fileauditplus.api.handler.notification.ProductNotificationHandler', 'countUnreadNotification', 'api'),
('/reportProfileConfiguration/updateAlertEmailNotification', 'com.calvodex.fileauditplus.api.handler.profile.ReportProfileConfigurationHandler', 'updateAlertEmailNotification', 'api'),
('/reportProfileConfiguration/getAlertEmailNotificationParameters', 'com.calvodex.fileauditplus.api.handler.profile.ReportProfileConfigurationHandler', 'getAlertEmailNotificationParameters', 'api'),
('/reportProfileConfiguration/getReportProfiles', 'com.calvodex.fileauditplus.api.handler.profile.ReportProfileConfigurationHandler', 'getReportProfiles', 'api'),
('/reportProfileConfiguration/addReportConfiguration', 'com.calvodex.fileauditplus.api.handler.profile.ReportProfileConfigurationHandler', 'addReportConfiguration', 'api'),
('/reportProfileConfiguration/deleteReportProfile', 'com.calvodex.fileauditplus.api.handler.profile.ReportProfileConfigurationHandler', 'deleteReportProfile', 'api'),
('/reportProfileConfiguration/syncProfile', 'com.calvodex.fileauditplus.api.handler.profile.ReportProfileConfigurationHandler', 'syncProfile', 'api'),
('/reportProfileConfiguration/editReportConfiguration', 'com.calvodex.fileauditplus.api.handler.profile.ReportProfileConfigurationHandler', 'editReportConfiguration', 'api'),
('/reportProfileConfiguration/getAlertScripts', 'com.calvodex.fileauditplus.api.handler.profile.ReportProfileConfigurationHandler', 'getAlertScripts', 'api'),
('/sIEM/getConfigurationData', 'com.calvodex.fileauditplus.api.handler.SIEM.SIEMHandler', 'getConfigurationData', 'api'),
('/sIEM/getConfigurationList', 'com.calvodex.fileauditplus.api.handler.SIEM.SIEMHandler', 'getConfigurationList', 'api'),
('/sIEM/setData', 'com.calvodex.fileauditplus.api.handler.SIEM.SIEMHandler', 'setData', 'api'),
('/sIEM/toggleConfiguration', 'com.calvodex.fileauditplus.api.handler.SIEM.SIEMHandler', 'toggleConfiguration', 'api'),
('/sIEM/deleteConfiguration', 'com.calvodex.fileauditplus.api.handler.SIEM.SIEMHandler', 'deleteConfiguration', 'api'),
('/excludeConfiguration/getExcludeConfiguration', 'com.calvodex.fileauditplus.api.handler.exclude.ExcludeConfigurationHandler', 'getExcludeConfiguration', 'api'),
('/excludeConfiguration/setExcludeConfiguration', 'com.calvodex.fileauditplus.api.handler.exclude.ExcludeConfigurationHandler', 'setExcludeConfiguration', 'api'),
('/agentInstallerConfiguration/getInstallerConfiguration', 'com.calvodex.fileauditplus.api.handler.agentinstallerconfiguration.AgentInstallerConfigurationHandler', 'getInstallerConfiguration', 'api'),
('/agentInstallerConfiguration/saveInstallerConfiguration', 'com.calvodex.fileauditplus.api.handler.agentinstallerconfiguration.AgentInstallerConfigurationHandler', 'saveInstallerConfiguration', 'api'),
('/rAFileActions/moveFile', 'com.calvodex.fileauditplus.api.handler.riskanalysis.response.RAFileActionsHandler', 'moveFile', 'api'),
('/rAFileActions/deleteFile', 'com.calvodex.fileauditplus.api.handler.riskanalysis.response.RAFileActionsHandler', 'deleteFile', 'api'),
('/rAReportView/getReportViewObject', 'com.calvodex.fileauditplus.api.handler.riskanalysis.reports.RAReportViewHandler', 'getReportViewObject', 'api'),
('/rAReportView/getReports', 'com.calvodex.fileauditplus.api.handler.riskanalysis.reports.RAReportViewHandler', 'getReports', 'api'),
('/rAReportView/getIncidentDetails', 'com.calvodex.fileauditplus.api.handler.riskanalysis.reports.RAReportViewHandler', 'getIncidentDetails', 'api'),
('/rAReportView/getViewInputData', 'com.calvodex.fileauditplus.api.handler.riskanalysis.reports.RAReportViewHandler', 'getViewInputData', 'api'),
('/rAReportView/getGraph', 'com.calvodex.fileauditplus.api.handler.riskanalysis.reports.RAReportViewHandler', 'getGraph', 'api'),
('/rAReportView/getRuleGraph', 'com.calvodex.fileauditplus.api.handler.riskanalysis.reports.RAReportViewHandler', 'getRuleGraph', 'api'),
('/rAReportView/getDataSourceGraph', 'com.calvodex.fileauditplus.api.handler.riskanalysis.reports.RAReportViewHandler', 'getDataSourceGraph', 'api'),
('/rAReportView/getTopServerTable', 'com.calvodex.fileauditplus.api.handler.riskanalysis.reports.RAReportViewHandler', 'getTopServerTable', 'api'),
('/rAReportView/exportRAReport', 'com.calvodex.fileauditplus.api.handler.riskanalysis.reports.RAReportViewHandler', 'exportRAReport', 'api'),
('/reportsGraph/deleteOrAddDashBoardGraph', 'com.calvodex.fileauditplus.api.handler.reportgraph.ReportsGraphHandler', 'deleteOrAddDashBoardGraph', 'api'),
('/reportsGraph/editDashBoardGraph', 'com.calvodex.fileauditplus.api.handler.reportgraph.ReportsGraphHandler', 'editDashBoardGraph', 'api'),
('/reportsGraph/saveTableForReportGraph', 'com.calvodex.fileauditplus.api.handler.reportgraph.ReportsGraphHandler', 'saveTableForReportGraph', 'api'),
('/reportsGraph/getPopupTableForReportsGraph', 'com.calvodex.fileauditplus.api.handler.reportgraph.ReportsGraphHandler', 'getPopupTableForReportsGraph', 'api'),
('/homeDashBoard/getDashBoardGraph', 'com.calvodex.fileauditplus.api.handler.home.HomeDashBoardHandler', 'getDashBoardGraph', 'api'),
('/homeDashBoard/getServerDashBoardGraph', 'com.calvodex.fileauditplus.api.handler.home.HomeDashBoardHandler', 'getServerDashBoardGraph', 'api'),
('/homeDashBoard/getHomeAlerts', 'com.calvodex.fileauditplus.api.handler.home.HomeDashBoardHandler', 'getHomeAlerts', 'api'),
('/homeDashBoard/hasGraphDataForPreviousDay', 'com.calvodex.fileauditplus.api.handler.home.HomeDashBoardHandler', 'hasGraphDataForPreviousDay', 'api'),
('/auditReportView/getAuditReportViews', 'com.calvodex.fileauditplus.api.handler.reports.auditreport.AuditReportViewHandler', 'getAuditReportViews', 'api'),
('/auditReportView/getReportViewObject', 'com.calvodex.fileauditplus.api.handler.reports.auditreport.AuditReportViewHandler', 'getReportViewObject', 'api'),
('/auditReportView/saveReportViewObject', 'com.calvodex.fileauditplus.api.handler.reports.auditreport.AuditReportViewHandler', 'saveReportViewObject', 'api'),
('/serverReport/getReports', 'com.calvodex.fileauditplus.api.handler.reports.auditreport.AuditReportViewHandler', 'getReports', 'api'),
('/auditReportView/getGraph', 'com.calvodex.fileauditplus.api.handler.reports.auditreport.AuditReportViewHandler', 'getGraph', 'api'),
('/auditReportView/exportAuditReport', 'com.calvodex.fileauditplus.api.handler.reports.auditreport.AuditReportViewHandler', 'exportAuditReport', 'api'),
('/auditReportView/addCustomReport', 'com.calvodex.fileauditplus.api.handler.reports.auditreport.AuditReportViewHandler', 'addCustomReport', 'api'),
('/auditReportView/getReportDetail', 'com.calvodex.fileauditplus.api.handler.reports.auditreport.AuditReportViewHandler', 'getReportDetail', 'api'),
('/auditReportView/getReportList', 'com.calvodex.fileauditplus.api.handler.reports.auditreport.AuditReportViewHandler', 'getReportList', 'api'),
('/auditReportView/deleteCustomReports', 'com.calvodex.fileauditplus.api.handler.reports.auditreport.AuditReportViewHandler', 'deleteCustomReports', 'api'),
('/alerts/getAlertProfiles', 'com.calvodex.fileauditplus.api.handler.alerts.AlertsAPIHandler', 'getAlertProfiles', 'api'),
('/alerts/getAlertData', 'com.calvodex.fileauditplus.api.handler.alerts.AlertsAPIHandler', 'getAlertData', 'api'),
('/alerts/getAlertGraph', 'com.calvodex.fileauditplus.api.handler.alerts.AlertsAPIHandler', 'getAlertGraph', 'api'),
('/alerts/getThresholdedAlertData', 'com.calvodex.fileauditplus.api.handler.alerts.AlertsAPIHandler', 'getThresholdedAlertData', 'api'),
('/cluster/getClusterInfo', 'com.calvodex.fileauditplus.api.handler.cluster.ClusterAPIHandler', 'getClusterInfo', 'api'),
('/cluster/getClusterConfiguration', 'com.calvodex.fileauditplus.api.handler.cluster.ClusterAPIHandler', 'getClusterConfiguration', 'api'),
('/cluster/validateCluster', 'com.calvodex.fileauditplus.api.handler.cluster.ClusterAPIHandler', 'validateCluster', 'api'),
('/cluster/getClusterNodeDetails', 'com.calvodex.fileauditplus.api.handler.cluster.ClusterAPIHandler', 'getClusterNodeDetails', 'api'),
('/cluster/getClusterCAPDetails', 'com.calvodex.fileauditplus.api.handler.cluster.ClusterAPIHandler', 'getClusterCAPDetails', 'api'),
('/cluster/getClusterCAPShares', 'com.calvodex.fileauditplus.api.handler.cluster.ClusterAPIHandler', 'getClusterCAPShares', 'api'),
('/cluster/addClusterConfiguration', 'com.calvodex.fileauditplus.api.handler.cluster.ClusterAPIHandler', 'addClusterConfiguration', 'api'),
('/cluster/deleteClusterConfiguration', 'com.calvodex.fileauditplus.api.handler.cluster.ClusterAPIHandler', 'deleteClusterConfiguration', 'api'),
('/cluster/syncClusterInfo', 'com.calvodex.fileauditplus.api.handler.cluster.ClusterAPIHandler', 'syncClusterInfo', 'api'),
('/cluster/getClusterList', 'com.calvodex.fileauditplus.api.handler.cluster.ClusterAPIHandler', 'getClusterList', 'api'),
('/cluster/reviewClusterSummary', 'com.calvodex.fileauditplus.api.handler.cluster.ClusterAPIHandler', 'reviewClusterSummary', 'api'),
('/runQuery/executeQuery', 'com.calvodex.fileauditplus.api.handler.runquery.RunQueryHandler', 'executeQuery', 'api'),
('/runQuery/createHeapdump', 'com.calvodex.fileauditplus.api.handler.runquery.RunQueryHandler', 'createHeapdump', 'api'),
('/alertProfiles/getIncidentConfiguration', 'com.calvodex.datasecurityplus.api.handler.endpoint.AlertProfilesApiHandler', 'getIncidentConfiguration', 'api'),
('/alertProfiles/getIncidentsList', 'com.calvodex.datasecurityplus.api.handler.endpoint.AlertProfilesApiHandler', 'getIncidentsList', 'api'),
('/alertProfiles/saveIncidentConfiguration', 'com.calvodex.datasecurityplus.api.handler.endpoint.AlertProfilesApiHandler', 'saveIncidentConfiguration', 'api'),
('/alertProfiles/operateOnIncidents', 'com.calvodex.datasecurityplus.api.handler.endpoint.AlertProfilesApiHandler', 'operateOnIncidents', 'api'),
('/auditProfiles/getProfilesList', 'com.calvodex.datasecurityplus.api.handler.endpoint.AuditProfilesApiHandler', 'getProfilesList', 'api'),
('/auditProfiles/getAuditConfiguration', 'com.calvodex.datasecurityplus.api.handler.endpoint.AuditProfilesApiHandler', 'getAuditConfiguration', 'api'),
('/auditProfiles/saveAuditConfiguration', 'com.calvodex.datasecurityplus.api.handler.endpoint.AuditProfilesApiHandler', 'saveAuditConfiguration', 'api'),
('/auditProfiles/operateOnProfiles', 'com.calvodex.datasecurityplus.api.handler.endpoint.AuditProfilesApiHandler', 'operateOnProfiles', 'api'),
('/blockExecutable/getBlockExeProfiles', 'com.calvodex.datasecurityplus.api.handler.endpoint.BlockExecutableApiHandler', 'getBlockExeProfiles', 'api'),
('/blockExecutable/getApplicationsForProfile', 'com.calvodex.datasecurityplus.api.handler.endpoint.BlockExecutableApiHandler', 'getApplicationsForProfile', 'api'),
('/blockExecutable/calculateHashes', 'com.calvodex.datasecurityplus.api.handler.endpoint.BlockExecutableApiHandler', 'calculateHashes', 'api'),
('/blockExecutable/addNewProfile', 'com.calvodex.datasecurityplus.api.handler.endpoint.BlockExecutableApiHandler', 'addNewProfile', 'api'),
('/blockExecutable/operateOnBlockExeProfiles', 'com.calvodex.datasecurityplus.api.handler.endpoint.BlockExecutableApiHandler', 'operateOnBlockExeProfiles', 'api'),
('/devices/getConfiguredEndpoints', 'com.calvodex.datasecurityplus.api.handler.endpoint.DevicesApiHandler', 'getConfiguredEndpoints', 'api'),
('/devices/operateOnDevices', 'com.calvodex.datasecurityplus.api.handler.endpoint.DevicesApiHandler', 'operateOnDevices', 'api'),
('/devices/saveEndpointConfiguration', 'com.calvodex.datasecurityplus.api.handler.endpoint.DevicesApiHandler', 'saveEndpointConfiguration', 'api'),
('/configuration/endpointAgentDataHandler', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointAgentApiHandler', 'endpointAgentDataHandler', 'agentData'),
('/configuration/endpointAgentConfigurationHandler', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointAgentApiHandler', 'endpointAgentConfigurationHandler', 'agentData'),
('/endpoint/isEndpointConfigured', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointApiHandler', 'isEndpointConfigured', 'api'),
('/endpoint/getConfiguredEndpointsForPopUp', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointApiHandler', 'getConfiguredEndpointsForPopUp', 'api'),
('/endpointRemovableStorage/getRemovableStorageConfiguration', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointRemovableStorageApiHandler', 'getRemovableStorageConfiguration', 'api'),
('/endpointRemovableStorage/getRemovableStorageList', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointRemovableStorageApiHandler', 'getRemovableStorageList', 'api'),
('/endpointRemovableStorage/getBlackListedDevicesList', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointRemovableStorageApiHandler', 'getBlackListedDevicesList', 'api'),
('/endpointRemovableStorage/saveRemovableStorageConfiguration', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointRemovableStorageApiHandler', 'saveRemovableStorageConfiguration', 'api'),
('/endpointRemovableStorage/operateOnRemovableStorageProfiles', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointRemovableStorageApiHandler', 'operateOnRemovableStorageProfiles', 'api'),
('/endpointRemovableStorage/addBlackListedDevices', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointRemovableStorageApiHandler', 'addBlackListedDevices', 'api'),
('/endpointReportView/getReports', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointReportViewHandler', 'getReports', 'api'),
('/endpointReportView/sendUSBUnBlockResponse', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointReportViewHandler', 'sendUSBUnBlockResponse', 'api'),
('/configuration/endpointAgentUSBResponseHandler', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointReportViewHandler', 'endpointAgentUSBResponseHandler', 'agentData'),
('/endpointReportView/getReportViewObject', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointReportViewHandler', 'getReportViewObject', 'api'),
('/endpointReportView/getViewInputData', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointReportViewHandler', 'getViewInputData', 'api'),
('/endpointReportView/getAttachmentDetails', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointReportViewHandler', 'getAttachmentDetails', 'api'),
('/endpointReportView/getGraph', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointReportViewHandler', 'getGraph', 'api'),
('/endpointReportView/exportEnpAuditReport', 'com.calvodex.datasecurityplus.api.handler.endpoint.EndpointReportViewHandler', 'exportEnpAuditReport', 'api'),
('/fileCopyProfiles/getFileCopyProfilesList', 'com.calvodex.datasecurityplus.api.handler.endpoint.FileCopyProfilesApiHandler', 'getFileCopyProfilesList', 'api'),
('/fileCopyProfiles/operateOnFileCopyProfiles', 'com.calvodex.datasecurityplus.api.handler.endpoint.FileCopyProfilesApiHandler', 'operateOnFileCopyProfiles', 'api'),
('/fileCopyProfiles/getFileCopyProfileConfiguration', 'com.calvodex.datasecurityplus.api.handler.endpoint.FileCopyProfilesApiHandler', 'getFileCopyProfileConfiguration', 'api'),
('/fileCopyProfiles/saveFileCopyProfileConfiguration', 'com.calvodex.datasecurityplus.api.handler.endpoint.FileCopyProfilesApiHandler', 'saveFileCopyProfileConfiguration', 'api'),
('/groups/getConfiguredGroups', 'com.calvodex.datasecurityplus.api.handler.endpoint.GroupsApiHandler', 'getConfiguredGroups', 'api'),
('/groups/deleteGroups', 'com.calvodex.datasecurityplus.api.handler.endpoint.GroupsApiHandler', 'deleteGroups', 'api'),
('/groups/saveGroupConfiguration', 'com.calvodex.datasecurityplus.api.handler.endpoint.GroupsApiHandler', 'saveGroupConfiguration', 'api'),
('/groups/getComputersCountForOU', 'com.calvodex.datasecurityplus.api.handler.endpoint.GroupsApiHandler', 'getComputersCountForOU', 'api'),
('/policies/getPoliciesList', 'com.calvodex.datasecurityplus.api.handler.endpoint.PoliciesApiHandler', 'getPoliciesList', 'api'),
('/policies/operateOnPolicies', 'com.calvodex.datasecurityplus.api.handler.endpoint.PoliciesApiHandler', 'operateOnPolicies', 'api'),
('/policies/getPolicyConfiguration', 'com.calvodex.datasecurityplus.api.handler.endpoint.PoliciesApiHandler', 'getPolicyConfiguration', 'api'),
('/policies/savePolicyConfiguration', 'com.calvodex.datasecurityplus.api.handler.endpoint.PoliciesApiHandler', 'savePolicyConfiguration', 'api'),
('/scheduleReport/getNewScheduleReport', 'com.calvodex.datasecurityplus.api.handler.scheduleReports.ScheduleReportRestHandler', 'getNewScheduleReport', 'api'),
('/scheduleReport/getScheduleReportsList', 'com.calvodex.datasecurityplus.api.handler.scheduleReports.ScheduleReportRestHandler', 'getScheduleReportsList', 'api'),
('/scheduleReport/saveScheduleReport', 'com.calvodex.datasecurityplus.api.handler.scheduleReports.ScheduleReportRestHandler', 'saveScheduleReport', 'api'),
('/scheduleReport/getCategoriesForServer', 'com.calvodex.datasecurityplus.api.handler.scheduleReports.ScheduleReportRestHandler', 'getCategoriesForServer', 'api'),
('/scheduleReport/enableDisableScheduleReport', 'com.calvodex.datasecurityplus.api.handler.scheduleReports.ScheduleReportRestHandler', 'enableDisableScheduleReport', 'api'),
('/scheduleReport/deleteScheduleReport', 'com.calvodex.datasecurityplus.api.handler.scheduleReports.ScheduleReportRestHandler', 'deleteScheduleReport', 'api'),
('/scheduleReport/editScheduleReport', 'com.calvodex.datasecurityplus.api.handler.scheduleReports.ScheduleReportRestHandler', 'editScheduleReport', 'api')) AS v (URL, CLS, METH, TAB) WHERE NOT EXISTS (SELECT 1 FROM DspRestApiMapping m WHERE m.URL_PATH = v.URL AND m.TAB_NAME = v.TAB);
-- The administrator (role 1) and the operator (role 2) reach the web client's APIs; RestAPIHandler refuses role 2 at the admin handlers.
INSERT INTO DspRestApiRoleMapping (API_ID, ROLE_ID) SELECT m.UNIQUE_ID, r.ROLE_ID FROM DspRestApiMapping m, (VALUES (1), (2)) AS r (ROLE_ID) WHERE m.TAB_NAME = 'api' AND NOT EXISTS (SELECT 1 FROM DspRestApiRoleMapping x WHERE x.API_ID = m.UNIQUE_ID AND x.ROLE_ID = r.ROLE_ID);
-- The technicians' roles by the names that the part's code gives them: Admin reaches every API, Operator all but the admin handlers.
INSERT INTO DspRestApiRoleMapping (API_ID, ROLE_ID) SELECT m.UNIQUE_ID, r.ROLE_ID FROM DspRestApiMapping m, AaaRole r WHERE m.TAB_NAME = 'api' AND (r.NAME = 'Admin' OR (r.NAME = 'Operator' AND m.CLASS_NAME NOT LIKE '%AdminHandler%')) AND NOT EXISTS (SELECT 1 FROM DspRestApiRoleMapping x WHERE x.API_ID = m.UNIQUE_ID AND x.ROLE_ID = r.ROLE_ID);
-- Tasks of the data-security part by the names their callers schedule them under (SchedulerUtil.getTaskID, AlertSchedulerUtil,
-- FrequencyDataObject, DLPScheduleCreationHandler), the others by their class name.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) SELECT v.N, v.C FROM (VALUES ('CheckForScanTask', 'com.calvodex.dsp.fileanalysis.objects.schedulereports.CheckForScanTask'), ('ClearOldRecordsTask', 'com.calvodex.dsp.fileanalysis.objects.schedulereports.ClearOldRecordsTask'), ('DuplicateFilesCrunchTask', 'com.calvodex.dsp.fileanalysis.objects.schedulereports.DuplicateFilesCrunchTask'), ('FanConfiguredDrivesSpaceUpdateTask', 'com.calvodex.dsp.fileanalysis.objects.schedulereports.FanConfiguredDrivesSpaceUpdateTask'), ('DspClearAlerts', 'com.calvodex.dsp.fileaudit.component.server.task.ClearAlertsTask'), ('DummyTask', 'com.calvodex.dsp.fileaudit.component.server.task.DummyTask'), ('ReportScheduler', 'com.calvodex.dsp.fileaudit.component.server.task.ReportSchedulerTask'), ('FileAuditDashBoardSchedule', 'com.calvodex.dsp.fileaudit.component.task.FileAuditDashBoardSchedule'), ('NetappHealthCheckTask', 'com.calvodex.dsp.fileaudit.objects.schedule.NetappHealthCheckTask'), ('SecureServerSyncTask', 'com.calvodex.dsp.framework.component.admin.connection.secureServer.schedule.SecureServerSyncTask'), ('CreatorTaskHandler', 'com.calvodex.dsp.framework.component.base.creator.task.CreatorTaskHandler'), ('DspDEGenericClearScheduler', 'com.calvodex.dsp.framework.objects.dataengine.retention.DspDEGenericClearScheduler'), ('LicenseExpiryMailTask', 'com.calvodex.dsp.framework.tasks.LicenseExpiryMailTask'), ('PPMStartupTask', 'com.calvodex.dsp.framework.tasks.ppmtasks.PPMStartupTask'), ('RAShareSizeRecalculationTask', 'com.calvodex.dsp.riskanalysis.task.RAShareSizeRecalculationTask'), ('DspReportScheduler', 'com.calvodex.dsp.schedule.task.ScheduleExecutorTask'), ('DspWeeklyTask', 'com.calvodex.dsp.task.DspWeeklyTask'), ('FapClearAlerts', 'com.calvodex.fap.auditing.server.task.ClearAlertsTask'), ('DspRAExecutionTask', 'com.calvodex.fap.common.server.dlp.DLPExecutionTask'), ('DspRAScan', 'com.calvodex.fap.common.server.dlp.DLPScanTask'), ('DspRAShareExecutionTask', 'com.calvodex.fap.common.server.dlp.DLPShareExecutionTask'), ('AgentDriverStatusTask', 'com.calvodex.fap.common.server.wengine.AgentDriverStatusTask'), ('CleanUpTask', 'com.calvodex.fap.common.server.wengine.CleanUpTask'), ('EventUpdate', 'com.calvodex.fap.common.server.wengine.DailyUpdateTask'), ('ServerPortSyncTask', 'com.calvodex.fap.common.server.wengine.ServerPortSyncTask'), ('AdminNotificationTask', 'com.calvodex.fileauditplus.modules.scheduled_task.AdminNotificationTask'), ('AutoPatchUpdateTask', 'com.calvodex.fileauditplus.modules.scheduled_task.AutoPatchUpdateTask'), ('CheckServerDiskSpaceTask', 'com.calvodex.fileauditplus.modules.scheduled_task.CheckServerDiskSpaceTask'), ('DashBoardGraphTask', 'com.calvodex.fileauditplus.modules.scheduled_task.DashBoardGraphTask'), ('FileTypeDetailsUpdateTask', 'com.calvodex.fileauditplus.modules.scheduled_task.FileTypeDetailsUpdateTask')) AS v (N, C) WHERE NOT EXISTS (SELECT 1 FROM TaskEngine_Task t WHERE t.TASK_NAME = v.N);

-- Data-security part: the web client's tabs in their order (file audit is tab 2 and risk analysis tab 6, as the report
-- managers look them up; the web gateway's is casb_1), all of them shown to the administrator's role.
INSERT INTO DspTotalTabs (TAB_ID, PRIORITY_ID, TAB_NAME, TAB_DISPLAY_NAME, TAB_URL) SELECT v.ID, v.ID, v.NAME, v.DISPLAY, v.URL FROM (VALUES (1, 'home', 'Home', 'home'), (2, 'fileaudit', 'File Audit', 'fileaudit'), (3, 'fileanalysis', 'File Analysis', 'fileanalysis'), (4, 'endpoint', 'Endpoint DLP', 'endpoint'), (5, 'webgateway', 'Cloud Protection', 'webgateway'), (6, 'riskanalysis', 'Risk Analysis', 'riskanalysis'), (7, 'admin', 'Admin', 'admin'), (8, 'support', 'Support', 'support')) AS v (ID, NAME, DISPLAY, URL) WHERE NOT EXISTS (SELECT 1 FROM DspTotalTabs t WHERE t.TAB_ID = v.ID);
INSERT INTO UVHValues (TABLE_NAME, COLUMN_NAME, PATTERN, GENVALUES) SELECT 'DspTotalTabs', 'TAB_ID', v.P, v.ID FROM (VALUES ('DspTotalTabs:tab_id:2', 2), ('DspTotalTabs:tab_id:6', 6), ('DSPTotalTabs:tab_id:casb_1', 5)) AS v (P, ID) WHERE NOT EXISTS (SELECT 1 FROM UVHValues u WHERE u.PATTERN = v.P);
INSERT INTO DspRoleTabMapping (ROLE_ID, TAB_ID) SELECT r.ROLE_ID, t.TAB_ID FROM AaaRole r, DspTotalTabs t WHERE r.NAME IN ('Administrator', 'Admin') ON CONFLICT DO NOTHING;
-- Data-security part: the two checks of an agent's health (AgentObject: 1 the server-to-agent RPC, 2 the agent's HTTP
-- calls), each with the sync id that the agent's RPC message carries.
INSERT INTO DspAgentHealthCheck (HEALTH_CHECK_ID, HEALTH_CHECK_NAME, HEALTH_CHECK_DISPLAY_NAME, AGENT_SYNC_ID) SELECT v.ID, v.NAME, v.DISPLAY, v.ID FROM (VALUES (1, 'RPC', 'Server to agent communication'), (2, 'HTTP', 'Agent to server communication')) AS v (ID, NAME, DISPLAY) WHERE NOT EXISTS (SELECT 1 FROM DspAgentHealthCheck h WHERE h.HEALTH_CHECK_ID = v.ID);
-- What the server syncs to an agent (AgentObject): 1 the general configuration of every agent, then each module's own.
INSERT INTO DspAgentConfigurationSync (SYNC_ID, MODULE_ID, SYNC_DISPLAY_NAME, CLASS_NAME, AGENT_SYNC_ID) SELECT v.ID, v.MODULE, v.DISPLAY, v.CLS, v.ID FROM (VALUES (1, NULL::BIGINT, 'General configuration', 'com.calvodex.dsp.framework.objects.agent.SyncGeneralConfiguration'), (2, 1, 'File audit configuration', 'com.calvodex.dsp.fileaudit.component.sync.SyncManager'), (3, 2, 'File analysis configuration', 'com.calvodex.dsp.fileanalysis.component.sync.FileAnalysisSyncManager')) AS v (ID, MODULE, DISPLAY, CLS) WHERE NOT EXISTS (SELECT 1 FROM DspAgentConfigurationSync c WHERE c.SYNC_ID = v.ID);
-- The group that the administrator's own tags go into (DspTagManager: tag group 4) and how many such tags the web client offers.
INSERT INTO DspTagGroups (TAG_GROUP_ID, TAG_GROUP_NAME, TAG_GROUP_DESCRIPTION, IS_DEFAULT) SELECT 4, 'Custom Tags', 'Custom Tags group', FALSE WHERE NOT EXISTS (SELECT 1 FROM DspTagGroups WHERE TAG_GROUP_ID = 4);
INSERT INTO UVHValues (TABLE_NAME, COLUMN_NAME, PATTERN, GENVALUES) SELECT 'DspTagGroups', 'TAG_GROUP_ID', 'DspTagGroups:TAG_GROUP_ID:4', 4 WHERE NOT EXISTS (SELECT 1 FROM UVHValues WHERE PATTERN = 'DspTagGroups:TAG_GROUP_ID:4');
INSERT INTO DspSystemParams (PARAM_NAME, PARAM_VALUE) SELECT 'CUSTOM_TAG_LIMIT', '25' WHERE NOT EXISTS (SELECT 1 FROM DspSystemParams WHERE PARAM_NAME = 'CUSTOM_TAG_LIMIT');
-- The daily schedule of the file-audit alert clearing task (AlertSchedulerUtil, AdminHandler.modifyAlertConfiguration look it up by name),
-- in this part's database only.
INSERT INTO Schedule (SCHEDULE_NAME, DESCRIPTION) SELECT 'dsp.Schedule.schedule_name.Clear_Alerts', 'Clears the file-audit alerts older than their retention' WHERE current_setting('server.product', true) = 'DataSecurity' ON CONFLICT DO NOTHING;
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) SELECT s.SCHEDULE_ID, 86400, 'seconds' FROM Schedule s WHERE s.SCHEDULE_NAME = 'dsp.Schedule.schedule_name.Clear_Alerts' ON CONFLICT DO NOTHING;
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS) SELECT s.SCHEDULE_ID, t.TASK_ID, 3 FROM Schedule s, TaskEngine_Task t WHERE s.SCHEDULE_NAME = 'dsp.Schedule.schedule_name.Clear_Alerts' AND t.TASK_NAME = 'DspClearAlerts' ON CONFLICT DO NOTHING;
-- Data-security part: the list tables of the web client (EmberTable, FrameworkTableUtil), each under the pattern its reader looks it
-- up by ("DspEmberTableDetails:EmberTableID:<n>"); a numbered pattern keeps its number, a prefixed one its module's range.
INSERT INTO DspEmberTableDetails (EMBER_TABLE_ID, TABLE_NAME, SELECTCOLUMN, PAGELENGTH, SORTCOLUMN, SORTORDER) SELECT v.ID, v.NAME, v.SEL, 25, v.SORT, 'ASC' FROM (VALUES
(1, '1', 'Domains', '', ''),
(2, '2', 'Domain Controllers', '', ''),
(4, '4', 'Servers', '', ''),
(5, '5', 'Shares', '', ''),
(6, '6', 'Configured Servers', 'FILE_SERVER_ID', 'SERVER_NAME'),
(7, '7', 'Objects', '', ''),
(8, '8', 'Objects', '', ''),
(9, '9', 'Objects', '', ''),
(10, '10', 'Objects', '', ''),
(11, '11', 'Domain Servers', 'FILE_SERVER_ID', 'SERVER_NAME'),
(13, '13', 'Domain Servers', 'FILE_SERVER_ID', 'SERVER_NAME'),
(14, '14', 'Technicians', 'USER_ID', 'NAME'),
(15, '15', 'File Analysis Schedules', '', ''),
(26, '26', 'Archives', 'TABLE_NAME', 'START_TIME'),
(36, '36', 'Shares', '', ''),
(45, '45', 'Permissions', '', ''),
(46, '46', 'Permissions', '', ''),
(47, '47', 'Permissions', '', ''),
(63, '63', 'Actions', '', ''),
(65, '65', 'Agent Properties', '', ''),
(66, '66', 'Agent Sync', '', ''),
(75, '75', 'Custom Folder Objects', '', ''),
(76, '76', 'Cluster Node Details', '', ''),
(77, '77', 'Cluster CAP Details', '', ''),
(78, '78', 'Configured Nodes', '', ''),
(79, '79', 'Configured CAPs', '', ''),
(88, '88', 'Objects', '', ''),
(89, '89', 'Configured Endpoints', '', ''),
(100, '100', 'Shares For Domain', '', ''),
(103, '103', 'Risk Analysis File Scan', '', ''),
(105, '105', 'Internal Auditing', '', ''),
(118, '118', 'Configured Endpoints', '', ''),
(200, '200', 'Policies', 'POLICY_ID', 'POLICY_NAME'),
(201, '201', 'Policy Profiles', 'PROFILE_ID', 'PROFILE_NAME'),
(401, '401', 'Servers', '', ''),
(1000, '1000', 'Workgroups', 'WORKGROUP_ID', 'WORKGROUP_NAME'),
(1001, '1001', 'Agents', 'AGENT_MSI_ID', 'AGENT_NAME'),
(1002, '1002', 'Module Status', '', ''),
(1005, '1005', 'Auto Patch Update Audit', 'BUILD_NO', 'UPDATED_TIME'),
(1006, '1006', 'Communication Status', '', ''),
(1007, '1007', 'Component Status', '', ''),
(1008, '1008', 'Agent Driver Status', '', ''),
(1009, '1009', 'Agent Details', '', ''),
(2004, 'FAU_4', 'Workgroup Popup', 'WORKGROUP_ID', 'WORKGROUP_NAME'),
(2005, 'FAU_5', 'Default Reports', 'REPORT_ID', 'REPORT_DISPLAY_NAME'),
(2006, 'FAU_6', 'Custom Reports', 'REPORT_ID', 'REPORT_DISPLAY_NAME'),
(2008, 'FAU_8', 'Servers', '', ''),
(2009, 'FAU_9', 'Servers', '', ''),
(2010, 'FAU_10', 'Server Profiles', 'REPORTPROFILE_ID', 'REPORTPROFILE_NAME'),
(2011, 'FAU_11', 'Inherited Profiles', 'REPORTPROFILE_ID', 'REPORTPROFILE_NAME'),
(2012, 'FAU_12', 'Global Profiles', 'REPORTPROFILE_ID', 'REPORTPROFILE_NAME'),
(2013, 'FAU_13', 'Server Profiles', 'REPORTPROFILE_ID', 'REPORTPROFILE_NAME'),
(2014, 'FAU_14', 'Inherited Profiles', 'REPORTPROFILE_ID', 'REPORTPROFILE_NAME'),
(2015, 'FAU_15', 'Global Profiles', 'REPORTPROFILE_ID', 'REPORTPROFILE_NAME'),
(2016, 'FAU_16', 'Global Reports', 'REPORT_ID', 'REPORT_DISPLAY_NAME'),
(2017, 'FAU_17', 'Netapp Collectors', '', ''),
(2018, 'FAU_18', 'Alert Scripts', 'FILE_PATH', 'FILE_NAME'),
(2112, 'FAN_12', 'List Server', 'FILE_SERVER_ID', 'SERVER_NAME'),
(2113, 'FAN_13', 'Domain Servers', 'FILE_SERVER_ID', 'SERVER_NAME'),
(2114, 'FAN_14', 'Domain Servers', 'FILE_SERVER_ID', 'SERVER_NAME'),
(2123, 'FAN_23', 'Incidents', '', ''),
(2202, 'RA_2', 'Inclusion Rules', 'RULE_ID', 'RULE_NAME'),
(2203, 'RA_3', 'Rules', 'RULE_ID', 'RULE_NAME'),
(2205, 'RA_5', 'Schedules', 'SCHEDULE_ID', 'SCHEDULE_NAME'),
(2207, 'RA_7', 'Execution History', 'SCHEDULE_ID', 'START_TIME'),
(2208, 'RA_8', 'Policies', 'POLICY_ID', 'POLICY_NAME'),
(2210, 'RA_10', 'Rules', 'RULE_ID', 'RULE_NAME'),
(2213, 'RA_13', 'Incident Profiles', 'PROFILE_ID', 'PROFILE_NAME'),
(2214, 'RA_14', 'Configured Servers', 'FILE_SERVER_ID', 'SERVER_NAME'),
(2215, 'RA_15', 'Domain Servers', 'FILE_SERVER_ID', 'SERVER_NAME'),
(2217, 'RA_17', 'Configured Servers', 'FILE_SERVER_ID', 'SERVER_NAME'),
(2219, 'RA_19', 'Policies', 'POLICY_ID', 'POLICY_NAME'),
(2223, 'RA_23', 'MSSQL Instances', '', ''),
(2224, 'RA_24', 'MSSQL Instances', '', ''),
(2225, 'RA_25', 'MSSQL Instances', '', ''),
(2229, 'RA_29', 'Servers', '', ''),
(2230, 'RA_30', 'Workgroup Popup', 'WORKGROUP_ID', 'WORKGROUP_NAME'),
(2301, 'ANI_1', 'Duplicate Files', '', ''),
(2302, 'ANI_2', 'Incidents', '', ''),
(2303, 'ANI_3', 'File Categories', '', ''),
(2401, 'CA_1', 'Classification Profiles', '', ''),
(2501, 'DEP:1', 'Configured Endpoints', '', ''),
(2502, 'DEP:2', 'Audit Profiles', '', ''),
(2503, 'DEP:3', 'Policies List', '', ''),
(2504, 'DEP:4', 'Incidents', '', ''),
(2523, 'DEP:23', 'Block Executable Profiles', '', ''),
(2524, 'DEP:24', 'Applications', '', ''),
(2525, 'DEP:25', 'Configured Groups', '', ''),
(2526, 'DEP:26', 'Configured Endpoints', '', ''),
(2527, 'DEP:27', 'File Copy Profiles List', '', ''),
(2530, 'DEP_30', 'Removable Storage Profiles', '', ''),
(2531, 'DEP_31', 'Removable Storage Devices', '', ''),
(2537, 'DEP_37', 'Folders List', '', ''),
(2602, 'SCH_2', 'Scheduled Reports', 'SCHEDULE_ID', 'SCHEDULE_NAME'),
(2603, 'SCH_3', 'Generated Reports', 'audit_id', 'schedule_start_time'),
(3001, 'casb_1', 'Web Gateways', '', ''),
(3003, 'casb_3', 'CA Certificates', '', ''),
(3004, 'casb_4', 'Client Keystores', '', ''),
(3005, 'casb_5', 'Authorized Apps', '', ''),
(3006, 'casb_6', 'Banned Apps', '', ''),
(3007, 'casb_7', 'Client Certificates', '', ''),
(3009, 'casb_9', 'Server Logs', '', ''),
(3251, 'casb_251', 'Sources', '', ''),
(4060, '4060', 'SIEM Configurations', 'CONFIG_ID', 'HOST')) AS v (ID, P, NAME, SEL, SORT) WHERE NOT EXISTS (SELECT 1 FROM DspEmberTableDetails d WHERE d.EMBER_TABLE_ID = v.ID);
INSERT INTO UVHValues (TABLE_NAME, COLUMN_NAME, PATTERN, GENVALUES) SELECT 'DspEmberTableDetails', 'EMBER_TABLE_ID', 'DspEmberTableDetails:EmberTableID:' || v.P, v.ID FROM (VALUES
(1, '1'),
(2, '2'),
(4, '4'),
(5, '5'),
(6, '6'),
(7, '7'),
(8, '8'),
(9, '9'),
(10, '10'),
(11, '11'),
(13, '13'),
(14, '14'),
(15, '15'),
(26, '26'),
(36, '36'),
(45, '45'),
(46, '46'),
(47, '47'),
(63, '63'),
(65, '65'),
(66, '66'),
(75, '75'),
(76, '76'),
(77, '77'),
(78, '78'),
(79, '79'),
(88, '88'),
(89, '89'),
(100, '100'),
(103, '103'),
(105, '105'),
(118, '118'),
(200, '200'),
(201, '201'),
(401, '401'),
(1000, '1000'),
(1001, '1001'),
(1002, '1002'),
(1005, '1005'),
(1006, '1006'),
(1007, '1007'),
(1008, '1008'),
(1009, '1009'),
(2004, 'FAU_4'),
(2005, 'FAU_5'),
(2006, 'FAU_6'),
(2008, 'FAU_8'),
(2009, 'FAU_9'),
(2010, 'FAU_10'),
(2011, 'FAU_11'),
(2012, 'FAU_12'),
(2013, 'FAU_13'),
(2014, 'FAU_14'),
(2015, 'FAU_15'),
(2016, 'FAU_16'),
(2017, 'FAU_17'),
(2018, 'FAU_18'),
(2112, 'FAN_12'),
(2113, 'FAN_13'),
(2114, 'FAN_14'),
(2123, 'FAN_23'),
(2202, 'RA_2'),
(2203, 'RA_3'),
(2205, 'RA_5'),
(2207, 'RA_7'),
(2208, 'RA_8'),
(2210, 'RA_10'),
(2213, 'RA_13'),
(2214, 'RA_14'),
(2215, 'RA_15'),
(2217, 'RA_17'),
(2219, 'RA_19'),
(2223, 'RA_23'),
(2224, 'RA_24'),
(2225, 'RA_25'),
(2229, 'RA_29'),
(2230, 'RA_30'),
(2301, 'ANI_1'),
(2302, 'ANI_2'),
(2303, 'ANI_3'),
(2401, 'CA_1'),
(2501, 'DEP:1'),
(2502, 'DEP:2'),
(2503, 'DEP:3'),
(2504, 'DEP:4'),
(2523, 'DEP:23'),
(2524, 'DEP:24'),
(2525, 'DEP:25'),
(2526, 'DEP:26'),
(2527, 'DEP:27'),
(2530, 'DEP_30'),
(2531, 'DEP_31'),
(2537, 'DEP_37'),
(2602, 'SCH_2'),
(2603, 'SCH_3'),
(3001, 'casb_1'),
(3003, 'casb_3'),
(3004, 'casb_4'),
(3005, 'casb_5'),
(3006, 'casb_6'),
(3007, 'casb_7'),
(3009, 'casb_9'),
(3251, 'casb_251'),
(4060, '4060')) AS v (ID, P) WHERE NOT EXISTS (SELECT 1 FROM UVHValues u WHERE u.PATTERN = 'DspEmberTableDetails:EmberTableID:' || v.P);
SELECT setval(pg_get_serial_sequence('DspEmberTableDetails', 'ember_table_id'), GREATEST(10000, (SELECT MAX(EMBER_TABLE_ID) FROM DspEmberTableDetails)));
-- The classes that fill the list tables read through EmberTable (TABLE_TYPE 1: rows and count from the class).
INSERT INTO DspEmberTableDataMethods (CLASS_NAME, TABLE_TYPE, TABLE_ID) SELECT 'com.calvodex.' || v.CLS, 1, v.ID FROM (VALUES
(6, 'dsp.fileaudit.objects.embertable.AuditServerEmberTable'), (11, 'dsp.fileaudit.objects.embertable.AuditServerPopupEmberTable'),
(13, 'dsp.fileaudit.objects.embertable.AuditServerPopupEmberTable'), (26, 'fileauditplus.embertable.ArchiveConfigTable'),
(65, 'dsp.framework.objects.embertable.manageagent.AgentPropertyEmberTable'), (66, 'dsp.framework.objects.embertable.manageagent.AgentSyncEmberTable'),
(76, 'dsp.fileaudit.component.cluster.embertable.ClusterNodeDetailsTable'), (77, 'dsp.fileaudit.component.cluster.embertable.ClusterCAPDetailsTable'),
(78, 'dsp.fileaudit.component.cluster.embertable.ClusteredConfiguredNodeTable'), (79, 'dsp.fileaudit.component.cluster.embertable.ClusterConfiguredCAPTable'),
(200, 'dsp.framework.policy.embertable.DspPolicyEmberTable'), (201, 'dsp.framework.policy.embertable.DspPolicyProfileEmberTable'),
(1000, 'dsp.framework.objects.embertable.WorkgroupEmberTable'), (1001, 'dsp.framework.objects.embertable.ManageagentEmberTable'),
(1002, 'dsp.framework.objects.embertable.manageagent.ModuleStatusEmberTable'), (1005, 'dsp.framework.objects.embertable.AutoPatchUpdateAuditHandler'),
(1006, 'dsp.framework.objects.embertable.manageagent.CommunicationStatusEmberTable'), (1007, 'dsp.framework.objects.embertable.manageagent.ComponentStatusEmberTable'),
(1008, 'dsp.framework.objects.embertable.manageagent.AgentDriverStatusEmberTable'), (1009, 'dsp.framework.objects.embertable.manageagent.AgentDetailStatusEmberTable'),
(2004, 'dsp.fileaudit.objects.embertable.AuditWorkgroupPopupEmberTable'), (2005, 'dsp.fileaudit.objects.embertable.AuditReportEmberTable'),
(2006, 'dsp.fileaudit.objects.embertable.AuditReportEmberTable'), (2010, 'dsp.fileaudit.objects.embertable.ServerProfileEmberTable'),
(2011, 'dsp.fileaudit.objects.embertable.InheritedProfileEmberTable'), (2012, 'dsp.fileaudit.objects.embertable.GlobalProfileEmberTable'),
(2013, 'dsp.fileaudit.objects.embertable.ServerProfileEmberTable'), (2014, 'dsp.fileaudit.objects.embertable.InheritedProfileEmberTable'),
(2015, 'dsp.fileaudit.objects.embertable.GlobalProfileEmberTable'), (2016, 'dsp.fileaudit.objects.embertable.AuditReportEmberTable'),
(2017, 'dsp.fileaudit.objects.embertable.NetappCollectorEmberTable'), (2018, 'dsp.framework.component.alert.AlertScriptsConfiguration'),
(2112, 'dsp.fileanalysis.objects.embertable.server.ConfiguredServerEmberTable'), (2113, 'dsp.fileanalysis.objects.embertable.server.FileAnalysisServerPopupEmberTable'),
(2114, 'dsp.fileanalysis.objects.embertable.server.FileAnalysisServerPopupEmberTable'), (2214, 'dsp.riskanalysis.objects.embertable.RAServerEmberTable'),
(2215, 'dsp.fileanalysis.objects.embertable.server.FileAnalysisServerPopupEmberTable'), (2217, 'dsp.riskanalysis.objects.embertable.RAServerEmberTable'),
(2230, 'dsp.fileanalysis.objects.embertable.server.FileAnalysisWorkgroupEmberTable')) AS v (ID, CLS) WHERE NOT EXISTS (SELECT 1 FROM DspEmberTableDataMethods m WHERE m.TABLE_ID = v.ID);
-- Their columns: the key each row map of the reader holds, shown as the text of the name, a CHECKBOX or RADIOBUTTON column selecting
-- the row by its key.
INSERT INTO DspTableColumnConfiguration (TABLE_ID, COLUMN_INDEX, COLUMN_DISPLAY_NAME, COLUMN_VALUE, RETURN_TYPE, IS_SORT_ENABLED, IS_SEARCH_ENABLED, IS_VISIBLE, IS_MANDATORY, IS_UNIQUE, IS_DYNAMIC, IS_EXPORTABLE, IS_BUILTIN) SELECT v.T, v.I, v.D, v.V, 'Text', v.I > 0, v.I > 0, TRUE, v.I <= 1, FALSE, FALSE, v.I > 0, TRUE FROM (VALUES
(1001, 0, 'CHECKBOX', 'AGENT_MSI_ID'), (1001, 1, 'Agent Name', 'AGENT_NAME'), (1001, 2, 'Machine Type', 'MACHINE_TYPE'), (1001, 3, 'Operating System', 'OS'), (1001, 4, 'Status', 'AGENT_INFO'), (1001, 5, 'Last Sync Time', 'LAST_SYNC_TIME'),
(14, 0, 'CHECKBOX', 'USER_ID'), (14, 1, 'Name', 'NAME'), (14, 2, 'Role', 'ROLE'), (14, 3, 'Type', 'OBJECT_CLASS'), (14, 4, 'Domain', 'DOMAINNAME'), (14, 5, 'Enabled', 'ENABLED_STATUS'),
(4060, 0, 'CHECKBOX', 'CONFIG_ID'), (4060, 1, 'Host', 'HOST'), (4060, 2, 'Port', 'PORT'), (4060, 3, 'Type', 'TYPE'), (4060, 4, 'Protocol', 'PROTOCOL'), (4060, 5, 'Enabled', 'ENABLED_STATUS'),
(2018, 0, 'RADIOBUTTON', 'FILE_PATH'), (2018, 1, 'File Name', 'FILE_NAME'), (2018, 2, 'Type', 'TYPE'), (2018, 3, 'Location', 'FILE_PATH'),
(1000, 0, 'CHECKBOX', 'WORKGROUP_ID'), (1000, 1, 'Workgroup', 'WORKGROUP_NAME'), (1000, 2, 'User Name', 'USER_NAME'), (1000, 3, 'Operating System', 'OS_TYPE'),
(1002, 1, 'Module', 'MODULE_NAME'), (1002, 2, 'Status', 'ENABLE_DISABLE_STATUS'), (1006, 1, 'Name', 'NAME'), (1006, 2, 'Status', 'STATUS'), (1006, 3, 'Last Successful Communication', 'LAST_SUCCESSFUL_COMMUNICATION'),
(1007, 1, 'Service', 'SERVICE_NAME'), (1007, 2, 'Status', 'STATUS'), (1008, 1, 'Service', 'SERVICE_NAME'), (1008, 2, 'Status', 'STATUS'), (1009, 1, 'Detail', 'DETAIL_NAME'), (1009, 2, 'Status', 'STATUS'),
(65, 1, 'Property', 'PROPERTY_NAME'), (65, 2, 'In Server', 'IN_SERVER'), (65, 3, 'In Agent', 'IN_AGENT'), (66, 1, 'Configuration', 'SYNC_DISPLAY_NAME'), (66, 2, 'Status', 'STATUS'), (66, 3, 'Last Sync Time', 'LAST_SYNC_TIME'),
(2203, 0, 'CHECKBOX', 'RULE_ID'), (2203, 1, 'Rule', 'RULE_NAME'), (2203, 2, 'Description', 'RULE_DESCRIPTION'), (2203, 3, 'Type', 'RULE_TYPE'), (2203, 4, 'Threshold', 'THRESHOLD'),
(2210, 0, 'CHECKBOX', 'RULE_ID'), (2210, 1, 'Rule', 'RULE_NAME'), (2210, 2, 'Description', 'RULE_DESCRIPTION'), (2210, 3, 'Type', 'RULE_TYPE'),
(2205, 0, 'CHECKBOX', 'SCHEDULE_ID'), (2205, 1, 'Schedule', 'SCHEDULE_NAME'), (2205, 2, 'Description', 'DESCRIPTION'), (2205, 3, 'Frequency', 'SCHEDULE_TIME'), (2205, 4, 'Last Run', 'LAST_SCHEDULE_TIME'), (2205, 5, 'Last Status', 'LAST_SCHEDULE_STATUS'), (2205, 6, 'Enabled', 'ENABLED_STATUS'),
(2207, 1, 'Schedule', 'SCHEDULE_NAME'), (2207, 2, 'Started', 'START_TIME'), (2207, 3, 'Ended', 'END_TIME'), (2207, 4, 'Status', 'STATUS'),
(2602, 0, 'CHECKBOX', 'SCHEDULE_ID'), (2602, 1, 'Schedule', 'SCHEDULE_NAME'), (2602, 2, 'Frequency', 'SCHEDULE_TIME'), (2602, 3, 'Modified', 'MODIFICATION_TIME'), (2602, 4, 'Last Run', 'LAST_SCHEDULE_TIME'), (2602, 5, 'Last Status', 'SCHEDULE_STATUS'), (2602, 6, 'Enabled', 'ENABLED_STATUS'),
(2603, 1, 'Generated', 'schedule_start_time'), (2603, 2, 'Folder', 'directory_name'), (2603, 3, 'Status', 'status'),
(2219, 0, 'CHECKBOX', 'POLICY_ID'), (2219, 1, 'Policy', 'POLICY_NAME'), (2219, 2, 'Description', 'POLICY_DESCRIPTION'), (2219, 3, 'Enabled', 'ENABLED_STATUS'),
(2208, 0, 'CHECKBOX', 'POLICY_ID'), (2208, 1, 'Policy', 'POLICY_NAME'), (2208, 2, 'Description', 'POLICY_DESCRIPTION'),
(2202, 1, 'Rule', 'RULE_NAME'), (2202, 2, 'Description', 'RULE_DESCRIPTION'), (2202, 3, 'Type', 'RULE_TYPE'), (2202, 4, 'Threshold', 'THRESHOLD'),
(2213, 0, 'CHECKBOX', 'PROFILE_ID'), (2213, 1, 'Profile', 'PROFILE_NAME'), (2213, 2, 'Description', 'DESCRIPTION'), (2213, 3, 'Enabled', 'ENABLED_STATUS'))
AS v (T, I, D, V) WHERE NOT EXISTS (SELECT 1 FROM DspTableColumnConfiguration c WHERE c.TABLE_ID = v.T AND c.COLUMN_VALUE = v.V AND c.COLUMN_INDEX = v.I);
-- The sub-tabs of the report tabs (ReportsAPIHandler.getReportSubTabs): file audit's audit reports and access analysis (FAU_1, FAU_2,
-- priorities 1 and 2 of tab 2), the reports of file analysis, the web gateway (route webgateway.reports) and risk analysis; the
-- scheduled reports offer the categories of the file-audit and file-analysis reports (DspScheduleCategorySubTabMapping, by module).
INSERT INTO DspTotalSubTabs (SUB_TAB_ID, SUB_TAB_URL, SUB_TAB_NAME, PRIORITY_ID, TAB_ID, SUB_TAB_DISPLAY_NAME) SELECT v.ID, v.URL, v.NAME, v.PRIO, v.TAB, v.DISPLAY FROM (VALUES
(1, 'fileaudit.reports', 'auditReports', 1, 2, 'Reports'), (2, 'fileaudit.accessanalysis', 'accessAnalysis', 2, 2, 'Access Analysis'),
(3, 'fileanalysis.reports', 'fileAnalysisReports', 1, 3, 'Reports'), (4, 'webgateway.reports', 'webgatewayReports', 1, 5, 'Reports'),
(5, 'riskanalysis.reports', 'riskAnalysisReports', 1, 6, 'Reports')) AS v (ID, URL, NAME, PRIO, TAB, DISPLAY) WHERE NOT EXISTS (SELECT 1 FROM DspTotalSubTabs s WHERE s.SUB_TAB_ID = v.ID);
SELECT setval(pg_get_serial_sequence('DspTotalSubTabs', 'sub_tab_id'), GREATEST(5, (SELECT MAX(SUB_TAB_ID) FROM DspTotalSubTabs)));
INSERT INTO UVHValues (TABLE_NAME, COLUMN_NAME, PATTERN, GENVALUES) SELECT 'DspTotalSubTabs', 'SUB_TAB_ID', v.P, v.ID FROM (VALUES ('DspTotalSubTabs:SUB_TAB_ID:FAU_1', 1), ('DspTotalSubTabs:SUB_TAB_ID:FAU_2', 2)) AS v (P, ID) WHERE NOT EXISTS (SELECT 1 FROM UVHValues u WHERE u.PATTERN = v.P);
INSERT INTO DspScheduleCategorySubTabMapping (SUB_TAB_ID, MODULE_ID) SELECT v.S, v.M FROM (VALUES (1, 1), (3, 2)) AS v (S, M) WHERE NOT EXISTS (SELECT 1 FROM DspScheduleCategorySubTabMapping x WHERE x.SUB_TAB_ID = v.S);
-- Data-security part: the shortest password of a technician (PasswordPolicyManager reads the rule "Normal"; its messages fall back to 5).
UPDATE AaaPasswordRule SET MIN_LENGTH = 5 WHERE NAME = 'Normal' AND MIN_LENGTH IS NULL AND current_setting('server.product', true) = 'DataSecurity';
-- Data-security part: the CPU load above which incident responses wait (ResponseMonitor reads it at the start); 100, none.
INSERT INTO DspSystemParams (PARAM_NAME, PARAM_VALUE) SELECT 'RESPONSE_CPU_LIMIT', '100' WHERE NOT EXISTS (SELECT 1 FROM DspSystemParams WHERE PARAM_NAME = 'RESPONSE_CPU_LIMIT');
-- Data-security part: the free disk space (MB) below which event collection stops (CheckServerDiskSpaceTask reads notification 10; 25 is its own default).
UPDATE DspNotification SET HAS_VALUE = TRUE, VALUE = 25 WHERE NOTIFICATION_ID = 10 AND VALUE IS NULL AND current_setting('server.product', true) = 'DataSecurity';
-- Data-security part: the server's usage figures kept for the usage tracking (DspMeTrackerManager: 1 disk size, 2 free disk space, 3 build number),
-- filled at each start.
INSERT INTO DspMETrackerCustomReport (TRACKER_ID) SELECT v.ID FROM (VALUES (1), (2), (3)) AS v (ID) WHERE NOT EXISTS (SELECT 1 FROM DspMETrackerCustomReport r WHERE r.TRACKER_ID = v.ID);
-- Data-security part: the thread pool that the risk-analysis scan tasks run in (DLPScheduleUtil.getRiskAnalysisThreadPoolId).
INSERT INTO ThreadPool (THREADPOOL_NAME) SELECT 'RiskAnalysisThreadPool' WHERE current_setting('server.product', true) = 'DataSecurity' ON CONFLICT DO NOTHING;
-- Data-security part: the source types (DspSourceConstants.SourceType: 1 domain, 2 workgroup, 3 gateway server, 4 workgroup workstation).
INSERT INTO DspSourceTypes (SOURCE_TYPE_ID) SELECT n FROM generate_series(1, 4) AS n WHERE NOT EXISTS (SELECT 1 FROM DspSourceTypes t WHERE t.SOURCE_TYPE_ID = n);
INSERT INTO UVHValues (TABLE_NAME, COLUMN_NAME, PATTERN, GENVALUES) SELECT 'DspSourceTypes', 'SOURCE_TYPE_ID', 'DspSourceTypes:SOURCE_TYPE_ID:' || n, n FROM generate_series(1, 4) AS n WHERE NOT EXISTS (SELECT 1 FROM UVHValues u WHERE u.PATTERN = 'DspSourceTypes:SOURCE_TYPE_ID:' || n);
-- Data-security part: the product's core and module services in their start order (home-dsp/conf/services.conf), read by the admin console.
INSERT INTO Service (SERVICENAME, CLASSNAME) SELECT v.N, v.C FROM (VALUES ('FAPService', 'com.calvodex.fap.service.FAPService'), ('FileAuditService', 'com.calvodex.fap.service.FileAuditService'), ('FileAnalysisService', 'com.calvodex.fap.service.FileAnalysisService'), ('RAService', 'com.calvodex.fap.service.RAService'), ('EndpointService', 'com.calvodex.fap.service.EndpointService')) AS v (N, C) WHERE current_setting('server.product', true) = 'DataSecurity' ON CONFLICT DO NOTHING;
-- Data-security part: the next run of the daily file-audit alert clearing (its schedule above had none, so it never ran).
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, SCHEDULE_TIME, ADMIN_STATUS) SELECT st.SCHEDULE_ID, st.TASK_ID, now() + interval '1 day', 3 FROM Scheduled_Task st JOIN Schedule s ON s.SCHEDULE_ID = st.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'dsp.Schedule.schedule_name.Clear_Alerts' AND NOT EXISTS (SELECT 1 FROM Task_Input x WHERE x.SCHEDULE_ID = st.SCHEDULE_ID AND x.TASK_ID = st.TASK_ID);
-- Data-security part: the web gateway's daily dashboard crunch, schedule casb_1 (AdapterScheduleOp: job CasbDashboardTaskDaily,
-- its schedule, task and task input looked up as "Schedule:schedule_id:casb_1", "TaskEngine_Task:task_id:casb_1", "Task_Input:instance_id:casb_1"); each run is audited, where the dashboard reads its last run (CasbDashboardRest).
INSERT INTO Schedule (SCHEDULE_NAME, DESCRIPTION) SELECT 'CasbDashboardTaskDaily', 'Crunches the web gateways'' audit data into the dashboard' WHERE current_setting('server.product', true) = 'DataSecurity' ON CONFLICT DO NOTHING;
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) SELECT s.SCHEDULE_ID, 86400, 'seconds' FROM Schedule s WHERE s.SCHEDULE_NAME = 'CasbDashboardTaskDaily' ON CONFLICT DO NOTHING;
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('CasbDashBoardTask', 'com.me.dsp.casb.op.task.CasbDashBoardTask') ON CONFLICT DO NOTHING;
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS, AUDIT_FLAG) SELECT s.SCHEDULE_ID, t.TASK_ID, 3, TRUE FROM Schedule s, TaskEngine_Task t WHERE s.SCHEDULE_NAME = 'CasbDashboardTaskDaily' AND t.TASK_NAME = 'CasbDashBoardTask' ON CONFLICT DO NOTHING;
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, SCHEDULE_TIME, ADMIN_STATUS) SELECT st.SCHEDULE_ID, st.TASK_ID, now() + interval '1 day', 3 FROM Scheduled_Task st JOIN Schedule s ON s.SCHEDULE_ID = st.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'CasbDashboardTaskDaily' AND NOT EXISTS (SELECT 1 FROM Task_Input x WHERE x.SCHEDULE_ID = st.SCHEDULE_ID AND x.TASK_ID = st.TASK_ID);
INSERT INTO UVHValues (TABLE_NAME, COLUMN_NAME, PATTERN, GENVALUES) SELECT v.T, v.C, v.T || ':' || lower(v.C) || ':casb_1', v.ID FROM (SELECT 'Schedule' AS T, 'SCHEDULE_ID' AS C, s.SCHEDULE_ID AS ID FROM Schedule s WHERE s.SCHEDULE_NAME = 'CasbDashboardTaskDaily' UNION ALL SELECT 'TaskEngine_Task', 'TASK_ID', t.TASK_ID FROM TaskEngine_Task t WHERE t.TASK_NAME = 'CasbDashBoardTask' AND current_setting('server.product', true) = 'DataSecurity' UNION ALL SELECT 'Task_Input', 'INSTANCE_ID', i.INSTANCE_ID FROM Task_Input i JOIN Schedule s ON s.SCHEDULE_ID = i.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'CasbDashboardTaskDaily') AS v WHERE NOT EXISTS (SELECT 1 FROM UVHValues u WHERE u.PATTERN = v.T || ':' || lower(v.C) || ':casb_1');
-- Data-security part: the file-analysis alerts report (FileAnalysisReportsHandler.getAlertsViewInfo: report FAN_30), its table
-- view (AlertsView: the alerts of the chosen server in the data engine's repository DspFileAnalysisAlerts, where the analysis
-- of an agent's scan stores them, through the data-engine query of its CV_ID) and the columns of its table.
INSERT INTO DspReports (REPORT_ID, REPORT_NAME, REPORT_DISPLAY_NAME, DESCRIPTION, IS_CUSTOM_REPORT) SELECT 3030, 'FileAnalysisAlerts', 'File Analysis Alerts', 'Alerts raised by the file analysis scans', FALSE WHERE NOT EXISTS (SELECT 1 FROM DspReports WHERE REPORT_ID = 3030);
INSERT INTO DSPCVConfig (CV_ID, REPOSITORY_TYPE) SELECT 3030, 2 WHERE NOT EXISTS (SELECT 1 FROM DSPCVConfig WHERE CV_ID = 3030);
INSERT INTO DSPDataEngineQuery (CV_ID, DE_SEARCH_QUERY, DE_REF_DATA_REPO) SELECT 3030, '{{:SERVER_ID:}}', 'DspFileAnalysisAlerts' WHERE NOT EXISTS (SELECT 1 FROM DSPDataEngineQuery WHERE CV_ID = 3030);
INSERT INTO DspReportViews (REPORT_VIEW_ID, REPORT_ID, PRIORITY, RETURN_TYPE, REPORT_VIEW_NAME, REPORT_VIEW_DISPLAY_NAME, CLASS_NAME, CV_ID, IS_CUSTOM_VIEW) SELECT 3030, 3030, 1, '1', 'FileAnalysisAlertsTable', 'Alerts', 'com.calvodex.dsp.fileanalysis.objects.reports.analysis.AlertsView', 3030, FALSE WHERE NOT EXISTS (SELECT 1 FROM DspReportViews WHERE REPORT_VIEW_ID = 3030);
INSERT INTO DspEmberTableDetails (EMBER_TABLE_ID, TABLE_NAME, SELECTCOLUMN, PAGELENGTH, SORTCOLUMN, SORTORDER) SELECT 3030, 'File Analysis Alerts', 'INCIDENT_ID', 25, 'TIME_GENERATED', 'DESC' WHERE NOT EXISTS (SELECT 1 FROM DspEmberTableDetails WHERE EMBER_TABLE_ID = 3030);
INSERT INTO DspReportViewsTable (TABLE_ID, REPORT_VIEW_ID, IS_DEFAULT_VIEW) SELECT 3030, 3030, TRUE WHERE NOT EXISTS (SELECT 1 FROM DspReportViewsTable WHERE TABLE_ID = 3030);
INSERT INTO DspAnalysisReportCategoryMapping (PRIORITY_ORDER, REPORT_ID, IS_CUSTOM_VIEW) SELECT 1, 3030, FALSE WHERE NOT EXISTS (SELECT 1 FROM DspAnalysisReportCategoryMapping WHERE REPORT_ID = 3030);
INSERT INTO DspTableColumnConfiguration (TABLE_ID, COLUMN_INDEX, COLUMN_DISPLAY_NAME, COLUMN_VALUE, RETURN_TYPE, IS_SORT_ENABLED, IS_SEARCH_ENABLED, IS_VISIBLE, IS_MANDATORY, IS_UNIQUE, IS_DYNAMIC, IS_EXPORTABLE, IS_BUILTIN) SELECT 3030, v.I, v.D, v.V, 'Text', TRUE, TRUE, TRUE, v.I = 1, FALSE, FALSE, TRUE, TRUE FROM (VALUES (1, 'Profile', 'VIOLATED_PROFILE'), (2, 'Server', 'SERVERNAME'), (3, 'Drive', 'DRIVE_LETTER'), (4, 'Location', 'LOCAL_PATH'), (5, 'File or Folder', 'FILE_FOLDER_NAME'), (6, 'Time', 'TIME_GENERATED')) AS v (I, D, V) WHERE NOT EXISTS (SELECT 1 FROM DspTableColumnConfiguration c WHERE c.TABLE_ID = 3030);
INSERT INTO UVHValues (TABLE_NAME, COLUMN_NAME, PATTERN, GENVALUES) SELECT 'DspReports', 'REPORT_ID', 'DspReports:REPORT_ID:FAN_30', 3030 WHERE NOT EXISTS (SELECT 1 FROM UVHValues WHERE PATTERN = 'DspReports:REPORT_ID:FAN_30');
-- Data-security part: each file server's audit and alert tables, made from their templates when the server is added
-- (MachineTypeObject.createDataTable: FileServerManager.getTablePrefixList joins DspFileAuditTablePrefixMapping to DSPTablePrefixes;
-- AuditServerObject.getReportTableName names them FapAuditReport_<id> and FapAlertReport_<id>), kept in the database (storage type 1)
-- and dropped with the server.
INSERT INTO DSPTablePrefixes (TEMPLATE_TABLE_NAME, STORAGE_TYPE, TABLE_PREFIX, IS_SERVER_BASED_TABLE, MODULE_ID, ON_SERVER_DELETE, META_TABLE) SELECT v.P, 1, v.P, TRUE, 1, TRUE, TRUE FROM (VALUES ('FapAuditReport'), ('FapAlertReport')) AS v (P) WHERE NOT EXISTS (SELECT 1 FROM DSPTablePrefixes t WHERE t.TABLE_PREFIX = v.P);
INSERT INTO DspFileAuditTablePrefixMapping (PREFIX_ID) SELECT t.PREFIX_ID FROM DSPTablePrefixes t WHERE t.TABLE_PREFIX IN ('FapAuditReport', 'FapAlertReport') AND NOT EXISTS (SELECT 1 FROM DspFileAuditTablePrefixMapping m WHERE m.PREFIX_ID = t.PREFIX_ID);
-- Data-security part: the event field that fills each column of an audit or alert row (EventVariablesProcessorManager, by column).
-- The code reads the event's time as OriginatingTime, its profile as ProfileID and its alert display as AlertDisplay (AuditProcessTask);
-- the other fields go by the column's own name; the file type's extension is kept in lower case and its category looked up (FileTypeManager).
INSERT INTO DspEventRuleVariableMapping (EVENT_VARIABLE_MAPPING_ID, EVENT_KEY, DISPLAY_NAME, COLUMN_VALUE, TRANSFORMER_CLASS) SELECT 100 + v.N, v.K, v.C, v.C, v.T FROM (SELECT row_number() OVER () AS N, K, C, T FROM (VALUES ('OriginatingTime', 'TIME_GENERATED', NULL), ('ProfileID', 'PROFILE_ID', NULL), ('COMPLETION_TIME', 'COMPLETION_TIME', NULL), ('USER_SID', 'USER_SID', NULL), ('PROCESS_ID', 'PROCESS_ID', NULL), ('LAST_ACCESS_TIME', 'LAST_ACCESS_TIME', NULL), ('CREATION_TIME', 'CREATION_TIME', NULL), ('LAST_WRITE_TIME', 'LAST_WRITE_TIME', NULL), ('FILE_ATTRIBUTES', 'FILE_ATTRIBUTES', NULL), ('USERNAME', 'USERNAME', NULL), ('UNC_NAME', 'UNC_NAME', NULL), ('LOCATION', 'LOCATION', NULL), ('MESSAGE', 'MESSAGE', NULL), ('FILE_FOLDER_NAME', 'FILE_FOLDER_NAME', NULL), ('NEW_FILE_NAME', 'NEW_FILE_NAME', NULL), ('IMAGE_FILE_NAME', 'IMAGE_FILE_NAME', NULL), ('OLD_SHARE_PATH', 'OLD_SHARE_PATH', NULL), ('NEW_SHARE_PATH', 'NEW_SHARE_PATH', NULL), ('SHARE_ID', 'SHARE_ID', NULL), ('IS_SUCCESS_EVENT', 'IS_SUCCESS_EVENT', NULL), ('IS_DIRECTORY', 'IS_DIRECTORY', NULL), ('IS_TRANSACTION', 'IS_TRANSACTION', NULL), ('ACTION_ID', 'ACTION_ID', NULL), ('ACCESS_MASK', 'ACCESS_MASK', NULL), ('THREAD_ID', 'THREAD_ID', NULL), ('CALLBACK_MAJOR_ID', 'CALLBACK_MAJOR_ID', NULL), ('CALLBACK_MINOR_ID', 'CALLBACK_MINOR_ID', NULL), ('USER_ID', 'USER_ID', NULL), ('OLD_SACL', 'OLD_SACL', NULL), ('NEW_SACL', 'NEW_SACL', NULL), ('DIFF_SACL', 'DIFF_SACL', NULL), ('FILE_SIZE', 'FILE_SIZE', NULL), ('CLIENT_IP', 'CLIENT_IP', NULL), ('CLIENT_HOST', 'CLIENT_HOST', NULL), ('OWNER_INFO', 'OWNER_INFO', NULL), ('OTHERINFO_1', 'OTHERINFO_1', NULL), ('OTHERINFO_2', 'OTHERINFO_2', NULL), ('SEVERITY', 'SEVERITY', NULL), ('AlertDisplay', 'ALERT_DISPLAY', NULL), ('THRESHOLD_COUNT', 'THRESHOLD_COUNT', NULL), ('TUID', 'TUID', NULL), ('IS_SENSITIVE_DATA', 'IS_SENSITIVE_DATA', NULL), ('ACCESS_FORM', 'ACCESS_FORM', NULL), ('EVENT_GENERATED_BY', 'EVENT_GENERATED_BY', NULL), ('LOGIN_ID', 'LOGIN_ID', NULL), ('LOGIN_NAME', 'LOGIN_NAME', NULL), ('OWNER_SID', 'OWNER_SID', NULL), ('IS_USB_EVENT', 'IS_USB_EVENT', NULL), ('FILETYPE_EXTENSION', 'FILETYPE_EXTENSION', 'com.calvodex.dsp.framework.objects.eventvariables.FileTypeExtProcessor'), ('FILETYPE_EXTENSION', 'FILETYPE_CATEGORY', 'com.calvodex.dsp.framework.objects.eventvariables.FileTypeExtCategoryProcessor')) AS r (K, C, T)) AS v WHERE NOT EXISTS (SELECT 1 FROM DspEventRuleVariableMapping m WHERE m.COLUMN_VALUE = v.C);
-- Data-security part: the file-audit report of all events (FAU_1, the report that custom reports copy): its table view (AuditReportView)
-- reads the server's audit table and the tables moved out of it over the chosen time period (TIME_PERIOD input: TABLE_LIST), through
-- the SQL of its CV_ID, newest first, a page at a time; the columns of its table.
INSERT INTO DspReportViewInputs (INPUT_TYPE, JAVA_CLASS_NAME) SELECT 'TIME_PERIOD', 'com.calvodex.dsp.framework.objects.reports.view.inputs.TimePeriodInput' WHERE NOT EXISTS (SELECT 1 FROM DspReportViewInputs WHERE INPUT_TYPE = 'TIME_PERIOD');
INSERT INTO DspReports (REPORT_ID, REPORT_NAME, REPORT_DISPLAY_NAME, DESCRIPTION, IS_CUSTOM_REPORT) SELECT 3001, 'AllFileAuditEvents', 'All File Audit Events', 'Every audited file or folder access on the server', FALSE WHERE NOT EXISTS (SELECT 1 FROM DspReports WHERE REPORT_ID = 3001);
INSERT INTO DSPCVConfig (CV_ID, REPOSITORY_TYPE) SELECT 3001, 1 WHERE NOT EXISTS (SELECT 1 FROM DSPCVConfig WHERE CV_ID = 3001);
INSERT INTO DSPUnionQuery (QUERY_ID, UNION_QUERY, UNION_COUNT_QUERY) SELECT 3001, 'SELECT ${COLUMNS} FROM ${resultTable} WHERE ${TIME_GENERATED}', 'SELECT COUNT(*) AS EVENT_COUNT FROM ${resultTable} WHERE ${TIME_GENERATED}' WHERE NOT EXISTS (SELECT 1 FROM DSPUnionQuery WHERE QUERY_ID = 3001);
INSERT INTO DSPSQLQuery (CV_ID, SQL_STRING, COUNT_SQL_STRING, UNION_USED, QUERY_ID) SELECT 3001, 'SELECT ${COLUMNS} FROM (${UNION_QUERY}) AS AUDIT_EVENTS ${ORDER_BY} ${LIMIT}', 'SELECT COALESCE(SUM(EVENT_COUNT), 0) FROM (${UNION_COUNT_QUERY}) AS AUDIT_COUNTS', TRUE, 3001 WHERE NOT EXISTS (SELECT 1 FROM DSPSQLQuery WHERE CV_ID = 3001);
INSERT INTO DspReportViews (REPORT_VIEW_ID, REPORT_ID, PRIORITY, RETURN_TYPE, REPORT_VIEW_NAME, REPORT_VIEW_DISPLAY_NAME, CLASS_NAME, CV_ID, IS_CUSTOM_VIEW) SELECT 3001, 3001, 1, '1', 'AllFileAuditEventsTable', 'All Events', 'com.calvodex.dsp.fileaudit.objects.reports.audit.AuditReportView', 3001, FALSE WHERE NOT EXISTS (SELECT 1 FROM DspReportViews WHERE REPORT_VIEW_ID = 3001);
INSERT INTO DspEmberTableDetails (EMBER_TABLE_ID, TABLE_NAME, SELECTCOLUMN, PAGELENGTH, SORTCOLUMN, SORTORDER) SELECT 5001, 'All File Audit Events', 'UNIQUE_ID', 25, 'TIME_GENERATED', 'DESC' WHERE NOT EXISTS (SELECT 1 FROM DspEmberTableDetails WHERE EMBER_TABLE_ID = 5001);
INSERT INTO DspReportViewsTable (TABLE_ID, REPORT_VIEW_ID, IS_DEFAULT_VIEW) SELECT 5001, 3001, TRUE WHERE NOT EXISTS (SELECT 1 FROM DspReportViewsTable WHERE TABLE_ID = 5001);
INSERT INTO DspFileAuditReportCategoryMapping (REPORT_ID, IS_CUSTOM_VIEW, SHARE_TYPE, PRIORITY_ORDER) SELECT 3001, FALSE, 3, 1 WHERE NOT EXISTS (SELECT 1 FROM DspFileAuditReportCategoryMapping WHERE REPORT_ID = 3001);
INSERT INTO DspTableColumnConfiguration (TABLE_ID, COLUMN_INDEX, COLUMN_DISPLAY_NAME, COLUMN_VALUE, RETURN_TYPE, IS_SORT_ENABLED, IS_SEARCH_ENABLED, IS_VISIBLE, IS_MANDATORY, IS_UNIQUE, IS_DYNAMIC, IS_EXPORTABLE, IS_BUILTIN) SELECT 5001, v.I, v.D, v.V, 'Text', TRUE, TRUE, TRUE, v.I = 1, FALSE, FALSE, TRUE, TRUE FROM (VALUES (1, 'Time', 'TIME_GENERATED'), (2, 'User', 'USERNAME'), (3, 'Server', 'SERVERNAME'), (4, 'Location', 'LOCATION'), (5, 'Action', 'ACTION_ID')) AS v (I, D, V) WHERE NOT EXISTS (SELECT 1 FROM DspTableColumnConfiguration c WHERE c.TABLE_ID = 5001);
INSERT INTO UVHValues (TABLE_NAME, COLUMN_NAME, PATTERN, GENVALUES) SELECT 'DspReports', 'REPORT_ID', 'DspReports:REPORT_ID:FAU_1', 3001 WHERE NOT EXISTS (SELECT 1 FROM UVHValues WHERE PATTERN = 'DspReports:REPORT_ID:FAU_1');
-- Data-security part: the dashboard crunch's query (FileAuditCrunchManager, CV 100030): the events of one audit table counted
-- by action and time (its columns ACTION_ID, TIME_GENERATED, COUNT and its group-by), read back into the crunched tables.
INSERT INTO DSPCVConfig (CV_ID, REPOSITORY_TYPE) SELECT 100030, 1 WHERE NOT EXISTS (SELECT 1 FROM DSPCVConfig WHERE CV_ID = 100030);
INSERT INTO DSPUnionQuery (QUERY_ID, UNION_QUERY, UNION_COUNT_QUERY) SELECT 100030, 'SELECT ACTION_ID, TIME_GENERATED, COUNT(*) AS COUNT FROM ${resultTable} ${GROUP_BY}', 'SELECT COUNT(*) AS EVENT_COUNT FROM ${resultTable}' WHERE NOT EXISTS (SELECT 1 FROM DSPUnionQuery WHERE QUERY_ID = 100030);
INSERT INTO DSPSQLQuery (CV_ID, SQL_STRING, COUNT_SQL_STRING, UNION_USED, QUERY_ID) SELECT 100030, 'SELECT ${COLUMNS} FROM (${UNION_QUERY}) AS AUDIT_COUNTS', 'SELECT COALESCE(SUM(EVENT_COUNT), 0) FROM (${UNION_COUNT_QUERY}) AS AUDIT_TOTALS', TRUE, 100030 WHERE NOT EXISTS (SELECT 1 FROM DSPSQLQuery WHERE CV_ID = 100030);

-- ===== Self-service part =====

-- Self-service part: this product (ADSProducts row of home-ssp's product.conf product.name) and the
-- built-in administrator the code names (ADSSPRoleHandler.DEFAULT_ADMIN_NAME, TechnicianUtil): login
-- admin of service System in the product's own domain, initial password admin, stored as AuthUtil
-- hashes an MD5 password; the product roles of ADSSPRoleHandler (Super Admin 1, Operator 2, the
-- self-service role 10000 = DOMAIN_USER_ROLE_ID), the administrator holding Super Admin.
INSERT INTO ADSProducts (PRODUCT_NAME, DISPLAY_NAME, TAG_NAME) SELECT 'SelfService', 'Self-Service', 'SelfService' WHERE NOT EXISTS (SELECT 1 FROM ADSProducts WHERE PRODUCT_NAME = 'SelfService');
WITH u AS (INSERT INTO AaaUser (FIRST_NAME) SELECT 'admin' WHERE NOT EXISTS (SELECT 1 FROM AaaLogin WHERE NAME = 'admin' AND DOMAINNAME = 'ADSelfService Plus Authentication') RETURNING USER_ID), us AS (INSERT INTO AaaUserStatus (USER_ID, STATUS, UPDATEDTIME) SELECT USER_ID, 'ACTIVE', 0 FROM u), l AS (INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) SELECT USER_ID, 'admin', 'ADSelfService Plus Authentication' FROM u RETURNING LOGIN_ID), a AS (INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID, ACCOUNTPROFILE_ID) SELECT l.LOGIN_ID, s.SERVICE_ID, p.ACCOUNTPROFILE_ID FROM l, AaaService s, AaaAccAdminProfile p WHERE s.NAME = 'System' AND p.NAME = 'Profile 2' RETURNING ACCOUNT_ID), ast AS (INSERT INTO AaaAccountStatus (ACCOUNT_ID, STATUS, UPDATEDTIME) SELECT ACCOUNT_ID, 'ACTIVE', 0 FROM a), k AS (SELECT md5(random()::text) AS SALT FROM u), pw AS (INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM, PASSWDPROFILE_ID) SELECT encode(decode(md5('admin' || k.SALT), 'hex'), 'base64'), k.SALT, 'MD5', p.PASSWDPROFILE_ID FROM k, AaaPasswordProfile p WHERE p.NAME = 'Profile 2' RETURNING PASSWORD_ID), ps AS (INSERT INTO AaaPasswordStatus (PASSWORD_ID, STATUS, UPDATEDTIME) SELECT PASSWORD_ID, 'ACTIVE', 0 FROM pw), ap AS (INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) SELECT a.ACCOUNT_ID, pw.PASSWORD_ID FROM a, pw) INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM a, AaaRole r WHERE r.NAME = 'Administrator';
INSERT INTO ADMPRoles (ADMP_ROLE_ID, ADMP_ROLE_NAME) SELECT v.ID, v.NAME FROM (VALUES (1, 'Super Admin'), (2, 'Operator'), (10000, 'SelfService Portal')) AS v (ID, NAME) WHERE NOT EXISTS (SELECT 1 FROM ADMPRoles r WHERE r.ADMP_ROLE_ID = v.ID);
INSERT INTO ADMPUsersRoleMapping (LOGIN_ID, ADMP_ROLE_ID) SELECT l.LOGIN_ID, 1 FROM AaaLogin l WHERE l.NAME = 'admin' AND l.DOMAINNAME = 'ADSelfService Plus Authentication' AND NOT EXISTS (SELECT 1 FROM ADMPUsersRoleMapping m WHERE m.LOGIN_ID = l.LOGIN_ID);

-- Self-service part: the built-in policies PolicyHandler names, the technicians' policy (SystemPolicy)
-- and the local users' one (localusers.domain, no domain), with no self-service action, as
-- addLocalUserPolicy gives it; the built-in security questions that new policies copy.
INSERT INTO PolicyConfiguration (POLICY_NAME, RESET_PASSWORD, UNLOCK_ACCOUNT, SELF_UPDATE, CHANGE_PASSWORD, MODIFIED_BY, MODIFIED_AT) SELECT v.NAME, 'false', 'false', 'false', 'false', 'admin', 0 FROM (VALUES ('SystemPolicy'), ('localusers.domain')) AS v (NAME) WHERE NOT EXISTS (SELECT 1 FROM PolicyConfiguration p WHERE p.POLICY_NAME = v.NAME);
INSERT INTO SSPQASettings (POLICY_ID) SELECT p.POLICY_ID FROM PolicyConfiguration p WHERE p.POLICY_NAME IN ('SystemPolicy', 'localusers.domain') AND NOT EXISTS (SELECT 1 FROM SSPQASettings q WHERE q.POLICY_ID = p.POLICY_ID);
INSERT INTO SSPBuildInQ (QUESTION_ID, QUESTION_TEXT) SELECT v.ID, v.TEXT FROM (VALUES (1, 'What is the name of your first school?'), (2, 'What was the name of your first pet?'), (3, 'In which city were you born?'), (4, 'What is your favourite book?'), (5, 'What was the make of your first car?')) AS v (ID, TEXT) WHERE NOT EXISTS (SELECT 1 FROM SSPBuildInQ q WHERE q.QUESTION_ID = v.ID);

-- Self-service part: the multi-factor methods, by the ids of MFAConfigurationHandler (1 to 21), with the names
-- the code compares (METrackHandler, RadiusMFAHandler) and the class that AUTHENTICATOR_CLASS loads.
INSERT INTO SSPAuthenticators (AUTHENTICATOR_ID, PRIORITY, AUTHENTICATOR_NAME, AUTHENTICATOR_DISPLAY_NAME, AUTHENTICATOR_CLASS, AUTHENTICATOR_ICON_CLASS, VERIFICATION_AUTH_COMPONENT, VERIFICATION_ENROLL_COMPONENT, TFA_AUDIT_TYPE) SELECT v.ID, v.ID, v.NAME, v.DISPLAY_NAME, 'com.calvodex.adssp.server.mfa.authenticators.' || v.CLASS_NAME, 'icon-' || lower(v.CLASS_NAME), 'authenticators/' || lower(v.CLASS_NAME), 'enrollment/' || lower(v.CLASS_NAME), 'adssp.reports.audit_report.user_attempts.type_' || lower(v.NAME) FROM (VALUES
(1, 'SecurityQA', 'Security Question and Answer', 'SQAAuthenticator'),
(2, 'Mail Authentication', 'Email Verification', 'VCMailAuthenticator'),
(3, 'Mobile Authenticator', 'Google Authenticator', 'MobileAuthenticator'),
(4, 'Duo Authenticator', 'Duo Security', 'DUOAuthenticator'),
(5, 'RSA', 'RSA SecurID', 'RSAAuthenticator'),
(6, 'RADIUS', 'RADIUS Authenticator', 'RADIUSAuthenticator'),
(7, 'PUSH_NOTIFICATION_AUTH', 'Push Notification Authentication', 'SSPMobileAppAuthenticator'),
(8, 'FINGER_PRINT_AUTH', 'Fingerprint/Face ID Authentication', 'SSPMobileAppAuthenticator'),
(9, 'QR_CODE_AUTH', 'QR Code-based Authentication', 'SSPMobileAppAuthenticator'),
(10, 'TOTP_AUTH', 'TOTP Authentication', 'SSPMobileAppAuthenticator'),
(11, 'SAML_IDP_AUTH', 'SAML Authentication', 'SAMLAuthenticator'),
(12, 'ADSecurityQA', 'AD Security Questions', 'ADQuestionsAuthenticator'),
(13, 'VerifyCodeSMS', 'SMS Verification', 'VCMobileAuthenticator'),
(14, 'MSAuthenticator', 'Microsoft Authenticator', 'MicrosoftAuthenticator'),
(15, 'YUBIKEY_AUTHENTICATOR', 'YubiKey Authenticator', 'YubiKeyAuthenticator'),
(16, 'ZohoOneAuthenticator', 'One-Auth Authenticator', 'ZohoOneAuthenticator'),
(17, 'SMARTCARD_AUTH', 'Smart Card Authentication', 'SmartCardAuthenticator'),
(18, 'CustomTOTPAuthenticator', 'Custom TOTP Authenticator', 'CustomTOTPAuthenticator'),
(19, 'AZURE_NPS_MFA', 'Azure MFA', 'AzureNPSMFAuthenticator'),
(20, 'FIDO_AUTH', 'FIDO Passkeys', 'FIDOAuthenticator'),
(21, 'BACKUP_VERIFICATION_CODE', 'Backup Verification Code', 'BackupVerificationCodeAuthenticator')
) AS v (ID, NAME, DISPLAY_NAME, CLASS_NAME) WHERE NOT EXISTS (SELECT 1 FROM SSPAuthenticators a WHERE a.AUTHENTICATOR_ID = v.ID);

-- Self-service part: where multi-factor checks and enrollments happen (MFAConstants endpoints and the modules of
-- MFAConstants.MFAAccessModule, MFAAudit), the kinds of audit and the access modes MFAAudit names.
INSERT INTO SSPMFAEndpoint (ENDPOINT_ID, ENDPOINT_NAME) SELECT v.ID, v.NAME FROM (VALUES (1, 'PRODUCT'), (2, 'SSO_APPLICATIONS'), (3, 'MACHINE'), (4, 'OWA'), (5, 'VPN')) AS v (ID, NAME) WHERE NOT EXISTS (SELECT 1 FROM SSPMFAEndpoint e WHERE e.ENDPOINT_ID = v.ID);
INSERT INTO SSPMFAEndpointModule (MODULE_ID, MODULE_NAME, ENDPOINT_ID, MODULE_DISPLAY_NAME) SELECT v.ID, v.NAME, v.ENDPOINT, v.DISPLAY_NAME FROM (VALUES (1, 'RESET_PASSWORD', 1, 'adssp.selfservice.enrollment.configured_modes.password_reset'), (2, 'UNLOCK_ACCOUNT', 1, 'adssp.selfservice.enrollment.configured_modes.unlock_account'), (3, 'LOGIN', 1, 'adssp.configuration.mfa.endpoint.vpn_mfa.arch_diag.label.application_login'), (4, 'LOGIN', 2, 'adssp.domain_user.link_acc.sso.link'), (5, 'LOGON', 3, 'adssp.admin.policies.gina_install.module_windows_tfa'), (6, 'LOGIN', 4, 'adssp.configuration.mfa.endpoint.owa_mfa.module_name'), (7, 'LOGIN', 5, 'adssp.configuration.mfa.endpoint.vpn_mfa.module_name'), (8, 'OFFLINE_LOGIN', 3, 'adssp.configuration.mfa.endpoint.machine_password.module_name')) AS v (ID, NAME, ENDPOINT, DISPLAY_NAME) WHERE NOT EXISTS (SELECT 1 FROM SSPMFAEndpointModule m WHERE m.MODULE_ID = v.ID);
INSERT INTO SSPMFAEnrollmentAuditModule (MODULE_ID, MODULE_NAME, ENDPOINT_ID, MODULE_DISPLAY_NAME) SELECT v.ID, v.NAME, 1, v.NAME FROM (VALUES (1, 'SELF_ENROLLMENT'), (2, 'SELF_DISENROLLMENT'), (3, 'ADMIN_DISENROLLMENT'), (4, 'ADMIN_ENROLLMENT_REPORT'), (5, 'ADMIN_AUTO_ENROLLMENT_CSV'), (6, 'ADMIN_AUTO_ENROLLMENT_DB')) AS v (ID, NAME) WHERE NOT EXISTS (SELECT 1 FROM SSPMFAEnrollmentAuditModule m WHERE m.MODULE_ID = v.ID);
INSERT INTO SSPMFAAuditType (AUDIT_TYPE_ID, AUDIT_TYPE) SELECT v.ID, v.NAME FROM (VALUES (1, 'Identity Verification'), (2, 'Enroll'), (3, 'DisEnroll')) AS v (ID, NAME) WHERE NOT EXISTS (SELECT 1 FROM SSPMFAAuditType t WHERE t.AUDIT_TYPE_ID = v.ID);
INSERT INTO SSPMFAAccessMode (ACCESS_MODE_ID, ACCESS_MODE_NAME, ACCESS_MODE_DISPLAY_NAME) SELECT v.ID, v.NAME, v.NAME FROM (VALUES (1, 'Desktop'), (2, 'MACAgent'), (3, 'LinuxAgent'), (4, 'WinAgent'), (5, 'MWebApp'), (6, 'NApp_Android'), (7, 'NApp_IOS'), (8, 'RadiusApp_VPN')) AS v (ID, NAME) WHERE NOT EXISTS (SELECT 1 FROM SSPMFAAccessMode m WHERE m.ACCESS_MODE_ID = v.ID);

-- Self-service part: the tasks of the task engine, under the names the code looks them up by (SchedulerHandler,
-- LogonAgentSchedulerHandler, LicenseUtil) or by class (the other schedulers); the housekeeping tasks run on
-- their own schedules (audit rotation and the SAML certificate check daily, the password-hash buffer hourly),
-- the threat and geo-location refresh is scheduled disabled until a policy uses geo-location, and the licence
-- component schedule is the one-time calendar LicenseUtil moves to its next run.
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES
('reports.name.update_ad_objects', 'com.calvodex.adssp.server.taskengine.ADObjectsUpdateTask'),
('reports.name.locked_out_reports', 'com.calvodex.adssp.server.taskengine.LockedOutTask'),
('reports.name.pwd_expired_reports', 'com.calvodex.adssp.server.taskengine.PwdExpiredTask'),
('reports.name.soon_to_expire_reports', 'com.calvodex.adssp.server.taskengine.SoonToExpTask'),
('adssp.xml.taskflow.license_update', 'com.calvodex.adssp.server.license.LicenseComponentUpdateTask'),
('adssp.xml.taskflow.enrollment_notification', 'com.calvodex.adssp.server.taskengine.EnrollmentNotificationTask'),
('adssp.xml.taskflow.schedule_reports', 'com.calvodex.adssp.server.taskengine.ScheduleReportsTask'),
('adssp.xml.taskflow.restrict_users', 'com.calvodex.adssp.server.taskengine.RestrictUsersTask'),
('adssp.xml.taskflow.daily_task', 'com.calvodex.adssp.server.taskengine.DailyTask'),
('adssp.xml.taskflow.buffer_cleanup', 'com.calvodex.adssp.server.taskengine.BufferCleanUpTask'),
('adssp.xml.taskflow.sso_cert_expiry_notification', 'com.calvodex.adssp.server.taskengine.SSOCertExpNotificationTask'),
('adssp.xml.taskflow.threat_geo_update', 'com.calvodex.adssp.server.api.idmf.cafeatures.IPThreatAndGeoDataUpdateTask'),
('adssp.xml.taskflow.auto_enrollment', 'com.adventnet.sym.adsm.common.server.taskengine.AutoEnrollment'),
('adssp.xml.taskflow.sqa_fetcher', 'com.adventnet.sym.adsm.common.server.taskengine.SQAFetcher'),
('adssp.xml.taskflow.remind_to_enroll', 'com.adventnet.sym.adsm.common.server.taskengine.RemindToEnroll'),
('adssp.xml.taskflow.schedule_user_reports', 'com.adventnet.sym.adsm.common.server.taskengine.ScheduleUserReps'),
('adssp.xml.taskflow.schedule_ssp_reports', 'com.adventnet.sym.adsm.common.server.taskengine.ScheduleSSPReps')
ON CONFLICT DO NOTHING;
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('adssp.xml.schedule.name.daily_task'), ('adssp.xml.schedule.name.buffer_cleanup'), ('adssp.xml.schedule.name.sso_cert_expiry_notification'), ('ThreatAndGeoDataUpdateSchedule'), ('adssp.xml.taskflow.license_update_scheduler') ON CONFLICT DO NOTHING;
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY) SELECT s.SCHEDULE_ID, v.FREQUENCY, v.TIME_OF_DAY FROM Schedule s, (VALUES ('adssp.xml.schedule.name.daily_task', 'DAILY', 0), ('adssp.xml.schedule.name.sso_cert_expiry_notification', 'DAILY', 36000), ('ThreatAndGeoDataUpdateSchedule', 'DAILY', 7200), ('adssp.xml.taskflow.license_update_scheduler', 'None', 0)) AS v (NAME, FREQUENCY, TIME_OF_DAY) WHERE s.SCHEDULE_NAME = v.NAME ON CONFLICT DO NOTHING;
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) SELECT s.SCHEDULE_ID, 3600, 'seconds' FROM Schedule s WHERE s.SCHEDULE_NAME = 'adssp.xml.schedule.name.buffer_cleanup' ON CONFLICT DO NOTHING;
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS) SELECT s.SCHEDULE_ID, t.TASK_ID, v.STATUS FROM Schedule s, TaskEngine_Task t, (VALUES ('adssp.xml.schedule.name.daily_task', 'adssp.xml.taskflow.daily_task', 3), ('adssp.xml.schedule.name.buffer_cleanup', 'adssp.xml.taskflow.buffer_cleanup', 3), ('adssp.xml.schedule.name.sso_cert_expiry_notification', 'adssp.xml.taskflow.sso_cert_expiry_notification', 3), ('ThreatAndGeoDataUpdateSchedule', 'adssp.xml.taskflow.threat_geo_update', 4)) AS v (SCHEDULE_NAME, TASK_NAME, STATUS) WHERE s.SCHEDULE_NAME = v.SCHEDULE_NAME AND t.TASK_NAME = v.TASK_NAME AND NOT EXISTS (SELECT 1 FROM Scheduled_Task x WHERE x.SCHEDULE_ID = s.SCHEDULE_ID AND x.TASK_ID = t.TASK_ID);
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, SCHEDULE_TIME, ADMIN_STATUS) SELECT s.SCHEDULE_ID, t.TASK_ID, v.NEXT_RUN, v.STATUS FROM Schedule s, TaskEngine_Task t, (VALUES ('adssp.xml.schedule.name.daily_task', 'adssp.xml.taskflow.daily_task', date_trunc('day', now()) + interval '1 day', 3), ('adssp.xml.schedule.name.buffer_cleanup', 'adssp.xml.taskflow.buffer_cleanup', now() + interval '1 hour', 3), ('adssp.xml.schedule.name.sso_cert_expiry_notification', 'adssp.xml.taskflow.sso_cert_expiry_notification', date_trunc('day', now()) + interval '1 day 10 hours', 3), ('ThreatAndGeoDataUpdateSchedule', 'adssp.xml.taskflow.threat_geo_update', date_trunc('day', now()) + interval '1 day 2 hours', 4)) AS v (SCHEDULE_NAME, TASK_NAME, NEXT_RUN, STATUS) WHERE s.SCHEDULE_NAME = v.SCHEDULE_NAME AND t.TASK_NAME = v.TASK_NAME AND NOT EXISTS (SELECT 1 FROM Task_Input x WHERE x.SCHEDULE_ID = s.SCHEDULE_ID AND x.TASK_ID = t.TASK_ID);

-- Self-service part: the modules of the advanced policy configuration (MFAAdvancedConfigHandler), each a bit mask
-- of flags per policy, with the flags the code reads and whether a new policy starts with them on: the
-- verification-code module is module 1 (SSPPC_VERFICATION_CODE_MODULE_ID), where secondary mail and mobile
-- are the bits 8 and 16 that local users get (SSPPC_TECHNICIAN_FLAG_BIT_VALUE); the identity-verification
-- module has one bit per method as setDataForDeprecatedMFATable orders them, security questions on.
INSERT INTO SSPPCMODULES (PC_MODULE_ID, PC_MODULE_NAME) SELECT v.ID, v.NAME FROM (VALUES (1, 'VERIFICATION_CODE'), (2, 'ENROLLMENT'), (3, 'ID_VERIFICATIONS')) AS v (ID, NAME) WHERE NOT EXISTS (SELECT 1 FROM SSPPCMODULES m WHERE m.PC_MODULE_ID = v.ID);
INSERT INTO SSPPCMODULEFLAGS (PC_MODULE_ID, FLAG_NAME, FLAG_BIT_VAL, IS_ENABLED) SELECT v.MODULE_ID, v.NAME, v.BIT, v.ENABLED FROM (VALUES
(1, 'RP_MAIL_SECURE_LINK', 1, FALSE), (1, 'UA_MAIL_SECURE_LINK', 2, FALSE), (1, 'ENABLE_SEC_MAIL', 8, TRUE), (1, 'ENABLE_SEC_MOBILE', 16, TRUE), (1, 'FORCE_SEC_MAIL', 32, FALSE), (1, 'FORCE_SEC_MOBILE', 64, FALSE),
(2, 'FORCE_ENROLLMENT', 1, FALSE), (2, 'PERMIT_QA_CONFIG', 2, FALSE),
(3, 'SecurityQA', 1, TRUE), (3, 'Mail Authentication', 2, FALSE), (3, 'Mobile Authenticator', 4, FALSE), (3, 'Duo Authenticator', 8, FALSE), (3, 'RSA', 16, FALSE), (3, 'RADIUS', 32, FALSE), (3, 'PUSH_NOTIFICATION_AUTH', 64, FALSE), (3, 'FINGER_PRINT_AUTH', 128, FALSE), (3, 'QR_CODE_AUTH', 256, FALSE), (3, 'TOTP_AUTH', 512, FALSE), (3, 'SAML_IDP_AUTH', 1024, FALSE), (3, 'ADSecurityQA', 2048, FALSE), (3, 'MSAuthenticator', 4096, FALSE), (3, 'YUBIKEY_AUTHENTICATOR', 8192, FALSE), (3, 'ZohoOneAuthenticator', 16384, FALSE), (3, 'SMARTCARD_AUTH', 32768, FALSE), (3, 'CustomTOTPAuthenticator', 65536, FALSE), (3, 'AZURE_NPS_MFA', 131072, FALSE), (3, 'FIDO_AUTH', 262144, FALSE)
) AS v (MODULE_ID, NAME, BIT, ENABLED) WHERE NOT EXISTS (SELECT 1 FROM SSPPCMODULEFLAGS f WHERE f.PC_MODULE_ID = v.MODULE_ID AND f.FLAG_NAME = v.NAME);
INSERT INTO SSPEncryptionAlgorithms (ALGORITHM_ID, ALGORITHM_DISPLAY_NAME, ALGORITHM) SELECT v.ID, v.NAME, v.NAME FROM (VALUES (1, 'SHA-1'), (2, 'SHA-512')) AS v (ID, NAME) WHERE NOT EXISTS (SELECT 1 FROM SSPEncryptionAlgorithms a WHERE a.ALGORITHM_ID = v.ID);
-- Self-service part: the administrator's personal settings, which users without their own take (UserUtil.getUserPersonal).
INSERT INTO ADMPUsersPersonal (LOGIN_ID, DATE_FORMAT, TIME_FORMAT, IS_DISCLAIMER_ACCEPTED) SELECT l.LOGIN_ID, 'MMM dd, yyyy', 'hh:mm a', FALSE FROM AaaLogin l WHERE l.NAME = 'admin' AND l.DOMAINNAME = 'ADSelfService Plus Authentication' AND NOT EXISTS (SELECT 1 FROM ADMPUsersPersonal p WHERE p.LOGIN_ID = l.LOGIN_ID);
-- Self-service part: system parameters the sign-in and self-service pages read without a default (domain list shown,
-- sign-in by other attributes than the account name off).
INSERT INTO SystemParams (PARAM_NAME, PARAM_VALUE) SELECT v.NAME, v.VALUE FROM (VALUES ('showDomainBox', 'true'), ('otherLoginAttributes', 'false')) AS v (NAME, VALUE) WHERE NOT EXISTS (SELECT 1 FROM SystemParams p WHERE p.PARAM_NAME = v.NAME);
-- Self-service part: the bit of each method's page in a policy's HIDE_CAPTCHA mask (MFAUtil.getDefaultCaptchaBitValues;
-- 1 and 2048 are the choose-method and backup-code pages of MFAConstants; SMS shares the mail code page).
UPDATE SSPAuthenticators a SET CAPTCHA_BIT_VALUE = v.BIT FROM (VALUES (1, 2), (2, 4), (13, 4), (5, 8), (6, 16), (10, 32), (12, 64), (14, 128), (15, 256), (16, 512), (18, 1024), (19, 4096), (17, 8192)) AS v (ID, BIT) WHERE a.AUTHENTICATOR_ID = v.ID AND a.CAPTCHA_BIT_VALUE = 0;
-- Self-service part: the default message of each password policy enforcer rule per platform (PPEHandler.getCustomMsgText;
-- WEB the web portal, MOB the mobile site, GINA the logon agents), in the rules' order.
INSERT INTO SSPPPEDefaultRules (PLATFORM, RULE_NAME, RULE_VALUE, PRIORITY) SELECT v.* FROM (VALUES
('WEB', 'MIN_LEN', 'adssp.config.pwd_policy_enforcer.default_text_min_len', '0'),
('WEB', 'MAX_LEN', 'adssp.config.pwd_policy_enforcer.default_text_max_len', '1'),
('WEB', 'NO_OF_SPL_CHARS', 'adssp.config.pwd_policy_enforcer.default_text_no_of_spl_chars', '2'),
('WEB', 'START_WITH_ALPHA', 'adssp.config.pwd_policy_enforcer.default_text_start_with_letter1', '3'),
('WEB', 'UPPER_CASE', 'adssp.config.pwd_policy_enforcer.default_text_upper_case', '4'),
('WEB', 'LOWER_CASE', 'adssp.config.pwd_policy_enforcer.default_text_lower_case', '5'),
('WEB', 'NUMERAL_REQ', 'adssp.config.pwd_policy_enforcer.default_text_number', '6'),
('WEB', 'PALINDROME_REQ', 'adssp.config.pwd_policy_enforcer.default_text_palindrome', '7'),
('WEB', 'PREVENT_REPEATED_CHARS', 'adssp.config.pwd_policy_enforcer.default_text_character_repetition', '8'),
('WEB', 'PREVENT_CHARS_FRM_NAME', 'adssp.config.pwd_policy_enforcer.default_text_username_similarity1', '9'),
('WEB', 'EXCLUDED_WORDS', 'adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_exclude_words', '10'),
('WEB', 'INCREMENTAL_PWD', 'adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_inc_pwd', '11'),
('WEB', 'DICTIONARY', 'adssp.config.pwd_policy_enforcer.default_text_dict_words', '12'),
('WEB', 'UNICODE_CHARS', 'adssp.config.pwd_policy_enforcer.default_text_no_unicode', '13'),
('WEB', 'PASS_PHRASE_LENGTH', 'adssp.config.pwd_policy_enforcer.default_text_passphrase', '14'),
('WEB', 'DISALLOW_DIGIT_AS_LAST_CHAR', 'adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_last_digit', '15'),
('WEB', 'REGEX', 'adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_regex', '16'),
('MOB', 'MIN_LEN', 'adssp.config.pwd_policy_enforcer.default_text_min_len', '0'),
('MOB', 'MAX_LEN', 'adssp.config.pwd_policy_enforcer.default_text_max_len', '1'),
('MOB', 'NO_OF_SPL_CHARS', 'adssp.config.pwd_policy_enforcer.default_text_no_of_spl_chars', '2'),
('MOB', 'START_WITH_ALPHA', 'adssp.config.pwd_policy_enforcer.default_text_start_with_letter1', '3'),
('MOB', 'UPPER_CASE', 'adssp.config.pwd_policy_enforcer.default_text_upper_case', '4'),
('MOB', 'LOWER_CASE', 'adssp.config.pwd_policy_enforcer.default_text_lower_case', '5'),
('MOB', 'NUMERAL_REQ', 'adssp.config.pwd_policy_enforcer.default_text_number', '6'),
('MOB', 'PALINDROME_REQ', 'adssp.config.pwd_policy_enforcer.default_text_palindrome', '7'),
('MOB', 'PREVENT_REPEATED_CHARS', 'adssp.config.pwd_policy_enforcer.default_text_character_repetition', '8'),
('MOB', 'PREVENT_CHARS_FRM_NAME', 'adssp.config.pwd_policy_enforcer.default_text_username_similarity1', '9'),
('MOB', 'EXCLUDED_WORDS', 'adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_exclude_words', '10'),
('MOB', 'INCREMENTAL_PWD', 'adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_inc_pwd', '11'),
('MOB', 'DICTIONARY', 'adssp.config.pwd_policy_enforcer.default_text_dict_words', '12'),
('MOB', 'UNICODE_CHARS', 'adssp.config.pwd_policy_enforcer.default_text_no_unicode', '13'),
('MOB', 'PASS_PHRASE_LENGTH', 'adssp.config.pwd_policy_enforcer.default_text_passphrase', '14'),
('MOB', 'DISALLOW_DIGIT_AS_LAST_CHAR', 'adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_last_digit', '15'),
('MOB', 'REGEX', 'adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_regex', '16'),
('GINA', 'MIN_LEN', 'adssp.config.pwd_policy_enforcer.default_text_min_len1', '0'),
('GINA', 'MAX_LEN', 'adssp.config.pwd_policy_enforcer.default_text_max_len1', '1'),
('GINA', 'NO_OF_SPL_CHARS', 'adssp.config.pwd_policy_enforcer.no_of_spl_char', '2'),
('GINA', 'START_WITH_ALPHA', 'adssp.config.pwd_policy_enforcer.default_text_start_with_letter1', '3'),
('GINA', 'UPPER_CASE', 'adssp.config.pwd_policy_enforcer.default_text_upper_case', '4'),
('GINA', 'LOWER_CASE', 'adssp.config.pwd_policy_enforcer.default_text_lower_case', '5'),
('GINA', 'NUMERAL_REQ', 'adssp.config.pwd_policy_enforcer.default_text_number1', '6'),
('GINA', 'PALINDROME_REQ', 'adssp.config.pwd_policy_enforcer.default_text_palindrome', '7'),
('GINA', 'PREVENT_REPEATED_CHARS', 'adssp.config.pwd_policy_enforcer.default_text_character_repetition1', '8'),
('GINA', 'PREVENT_CHARS_FRM_NAME', 'adssp.config.pwd_policy_enforcer.default_text_username_similarity1', '9'),
('GINA', 'EXCLUDED_WORDS', 'adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_exclude_words', '10'),
('GINA', 'INCREMENTAL_PWD', 'adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_inc_pwd1', '11'),
('GINA', 'DICTIONARY', 'adssp.config.pwd_policy_enforcer.default_text_dict_words', '12'),
('GINA', 'UNICODE_CHARS', 'adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_unic_chars1', '13'),
('GINA', 'PASS_PHRASE_LENGTH', 'adssp.config.pwd_policy_enforcer.default_text_passphrase', '14'),
('GINA', 'DISALLOW_DIGIT_AS_LAST_CHAR', 'adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_last_digit', '15'),
('GINA', 'REGEX', 'adssp.admin.policies.pwd_strengthner.policy_config_apc_pwd_pol_regex', '16')) AS v (PLATFORM, RULE_NAME, RULE_VALUE, PRIORITY) WHERE NOT EXISTS (SELECT 1 FROM SSPPPEDefaultRules d WHERE d.PLATFORM = v.PLATFORM AND d.RULE_NAME = v.RULE_NAME);
-- Self-service part: the SMS gateway that the admin configures as "Custom" (HTTP or mail-to-SMS gateway).
INSERT INTO ADSSMSProvider (CLASS_NAME, PROVIDER_NAME, DISPLAY_NAME) SELECT 'com.calvodex.adssp.server.sms.CustomSMSProvider', 'Custom', 'Custom' WHERE NOT EXISTS (SELECT 1 FROM ADSSMSProvider WHERE PROVIDER_NAME = 'Custom');
-- Self-service part: the directory attributes that self-update layouts offer (SULayoutHandler.getSUAttributeDetails reads
-- the action tree below 8000; ADSMAttributeDetails.MODIFY_ID binds an action to its attribute, the column names the
-- attribute in the self-update form).
INSERT INTO ADMPActionDetails (ACTION_ID, ACTION_NAME, PARENT_ID, PRIORITY) SELECT v.* FROM (VALUES
(8000::BIGINT, 'adssp.admin.self_update.attributes', NULL::BIGINT, 1), (8001, 'adssp.common.text.general', 8000, 1),
(8002, 'TITLE', 8001, 1), (8003, 'DEPARTMENT', 8001, 2), (8004, 'TELEPHONE_NUMBER', 8001, 3), (8005, 'MOBILE', 8001, 4),
(8006, 'OFFICE', 8001, 5), (8007, 'DESCRIPTION', 8001, 6)) AS v (ACTION_ID, ACTION_NAME, PARENT_ID, PRIORITY)
WHERE NOT EXISTS (SELECT 1 FROM ADMPActionDetails a WHERE a.ACTION_ID = v.ACTION_ID);
INSERT INTO ADSMAttributeDetails (ATTRIB_ID, MODIFY_ID, ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, ATTRIB_DISP_NAME, DATA_HANDLER_TYPE, RELATIONAL_TYPE, TABLE_NAME, IS_EXPORT_AVAILABLE, SHOW_SEARCH, IS_SORTABLE, ATTRIB_DATA_TYPE) SELECT v.* FROM (VALUES
(101, 8002::BIGINT, 'title', 'TITLE', 'adssp.common.text.title', 1::BIGINT, 0, 'ADSMUserGeneralDetails', TRUE, TRUE, TRUE, 'CHAR'),
(102, 8003, 'department', 'DEPARTMENT', 'adssp.common.text.department', 1, 0, 'ADSMUserGeneralDetails', TRUE, TRUE, TRUE, 'CHAR'),
(103, 8004, 'telephoneNumber', 'TELEPHONE_NUMBER', 'adssp.common.text.telephone_number', 1, 0, 'ADSMUserGeneralDetails', TRUE, TRUE, TRUE, 'CHAR'),
(104, 8005, 'mobile', 'MOBILE', 'adssp.common.text.mobile', 1, 0, 'ADSMUserGeneralDetails', TRUE, TRUE, TRUE, 'CHAR'),
(105, 8006, 'physicalDeliveryOfficeName', 'OFFICE', 'adssp.common.text.office', 1, 0, 'ADSMUserGeneralDetails', TRUE, TRUE, TRUE, 'CHAR'),
(106, 8007, 'description', 'DESCRIPTION', 'adssp.common.text.description', 1, 0, 'ADSMUserGeneralDetails', TRUE, TRUE, TRUE, 'CHAR'))
AS v (ATTRIB_ID, MODIFY_ID, ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, ATTRIB_DISP_NAME, DATA_HANDLER_TYPE, RELATIONAL_TYPE, TABLE_NAME, IS_EXPORT_AVAILABLE, SHOW_SEARCH, IS_SORTABLE, ATTRIB_DATA_TYPE)
WHERE NOT EXISTS (SELECT 1 FROM ADSMAttributeDetails a WHERE a.ATTRIB_ID = v.ATTRIB_ID);
-- Self-service part: the AD user reports (ReportHandler.getReportCategory: 1-3 are AD reports; 4 and 5 the account-expiry
-- notifications' reports; 10001 the directory search), each with the listener that its ADSMReports row names, and the
-- user attributes they show (ADSMViewReports, in order) and store (ADSMTotalReports).
INSERT INTO ADSMAttributeDetails (ATTRIB_ID, MODIFY_ID, ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, ATTRIB_DISP_NAME, DATA_HANDLER_TYPE, RELATIONAL_TYPE, TABLE_NAME, IS_EXPORT_AVAILABLE, SHOW_SEARCH, IS_SORTABLE, ATTRIB_DATA_TYPE) SELECT v.* FROM (VALUES
(1, NULL::BIGINT, 'name', 'NAME', 'adssp.common.text.name', 1::BIGINT, 0, 'ADSMUserGeneralDetails', TRUE, TRUE, TRUE, 'CHAR'),
(2, NULL, 'sAMAccountName', 'SAM_ACCOUNT_NAME', 'adssp.common.text.logon_name', 1, 0, 'ADSMUserGeneralDetails', TRUE, TRUE, TRUE, 'CHAR'),
(3, NULL, 'displayName', 'DISPLAY_NAME', 'adssp.common.text.display_name', 1, 0, 'ADSMUserGeneralDetails', TRUE, TRUE, TRUE, 'CHAR'),
(4, NULL, 'mail', 'EMAIL_ADDRESS', 'adssp.common.text.email_address', 1, 0, 'ADSMUserGeneralDetails', TRUE, TRUE, TRUE, 'CHAR'),
(5, NULL, 'distinguishedName', 'DISTINGUISHED_NAME', 'adssp.common.text.distinguished_name', 1, 0, 'ADSMUserGeneralDetails', TRUE, FALSE, TRUE, 'CHAR'),
(6, NULL, 'objectGUID', 'OBJECT_GUID', 'adssp.common.text.object_guid', 1, 0, 'ADSMUserGeneralDetails', FALSE, FALSE, FALSE, 'CHAR'),
(7, NULL, 'objectSid', 'SID_STRING', 'adssp.common.text.sid', 1, 0, 'ADSMUserGeneralDetails', FALSE, FALSE, FALSE, 'CHAR'),
(8, NULL, 'manager', 'MANAGER', 'adssp.common.text.manager', 1, 0, 'ADSMUserGeneralDetails', TRUE, TRUE, TRUE, 'CHAR'),
(9, NULL, 'userAccountControl', 'ACCOUNT_STATUS', 'adssp.common.text.account_status', 1, 0, 'ADSMUserGeneralDetails', TRUE, FALSE, TRUE, 'CHAR'),
(10, NULL, 'accountExpires', 'ACCOUNT_EXPIRY_DATE', 'adssp.common.text.account_expiry_date', 10, 0, 'ADSMUserGeneralDetails', TRUE, FALSE, TRUE, 'DATETIME'),
(11, NULL, 'lockoutTime', 'LOCKOUT_TIME', 'adssp.common.text.lockout_time', 10, 0, 'ADSMUserGeneralDetails', TRUE, FALSE, TRUE, 'DATETIME'),
(12, NULL, 'pwdLastSet', 'PWD_LAST_SET', 'adssp.common.text.password_last_set', 10, 0, 'ADSMUserGeneralDetails', TRUE, FALSE, TRUE, 'DATETIME'),
(14, NULL, 'cn', 'FULL_NAME', 'adssp.common.text.name', 1, 0, 'ADSMUserGeneralDetails', FALSE, FALSE, FALSE, 'CHAR'),
(15, NULL, 'pwdLastSet', 'PASSWORD_EXPIRY_DATE', 'adssp.reports.common.text.password_expiry_date', 10, 0, 'ADSMUserAccountDetails', TRUE, FALSE, TRUE, 'DATETIME'),
(16, NULL, 'pwdLastSet', 'DAYS_TO_EXPIRE_PASSWORD', 'adssp.reports.common.text.days_to_expire', 1, 0, 'ADSMUserAccountDetails', TRUE, FALSE, TRUE, 'CHAR'),
(17, NULL, 'accountExpires', 'ACCOUNT_EXPIRY_DATE', 'adssp.common.text.account_expiry_date', 10, 0, 'ADSMUserAccountDetails', FALSE, FALSE, FALSE, 'DATETIME'))
AS v (ATTRIB_ID, MODIFY_ID, ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, ATTRIB_DISP_NAME, DATA_HANDLER_TYPE, RELATIONAL_TYPE, TABLE_NAME, IS_EXPORT_AVAILABLE, SHOW_SEARCH, IS_SORTABLE, ATTRIB_DATA_TYPE)
WHERE NOT EXISTS (SELECT 1 FROM ADSMAttributeDetails a WHERE a.ATTRIB_ID = v.ATTRIB_ID);
INSERT INTO ADSMReports (REPORT_ID, REPORT_NAME, BASE_TABLE_NAME, RESULT_TABLE_NAME, CLASS_NAME, DESCRIPTION, PRIORITY) SELECT v.* FROM (VALUES
(1, 'adssp.reports.locked_out_users', 'ADSMUserGeneralDetails', 'ADSMUserReportResult', 'com.calvodex.adssp.server.reports.listener.LockedOutUsersListener', 'adssp.reports.locked_out_users.desc', 1),
(2, 'adssp.xml.reports.soon_to_expire_pwd', 'ADSMUserGeneralDetails', 'ADSMUserReportResult', 'com.calvodex.adssp.server.reports.listener.SoonToPasswordExpireListener', 'adssp.reports.soon_to_expire_password_users.desc', 2),
(3, 'adssp.xml.reports.pwd_expired', 'ADSMUserGeneralDetails', 'ADSMUserReportResult', 'com.calvodex.adssp.server.reports.listener.PwdExpiredUsersListener', 'adssp.reports.password_expired_users.desc', 3),
(4, 'adssp.xml.reports.soon_to_expire_acc', 'ADSMUserGeneralDetails', 'ADSMUserReportResult', 'com.calvodex.adssp.server.reports.listener.SoonToExpireListener', 'adssp.reports.soon_to_expire_users.desc', 4),
(5, 'adssp.reports.expired_users', 'ADSMUserGeneralDetails', 'ADSMUserReportResult', 'com.calvodex.adssp.server.reports.listener.ExpiredUsersListener', 'adssp.reports.expired_users.desc', 5),
(10001, 'adssp.directory_search.title', 'ADSMUserGeneralDetails', 'ADSMUserReportResult', 'com.calvodex.adssp.server.directorysearch.DirectorySearchListener', 'adssp.directory_search.title', 10001))
AS v (REPORT_ID, REPORT_NAME, BASE_TABLE_NAME, RESULT_TABLE_NAME, CLASS_NAME, DESCRIPTION, PRIORITY)
WHERE NOT EXISTS (SELECT 1 FROM ADSMReports r WHERE r.REPORT_ID = v.REPORT_ID);
INSERT INTO ADSMViewReports (REPORT_ID, ATTRIB_ID, PRIORITY_ID, IS_MANDATORY) SELECT r.R, a.A, a.P, a.A IN (1, 2) FROM (VALUES (1), (2), (3), (4), (5), (10001)) AS r (R)
CROSS JOIN (VALUES (1, 1::BIGINT), (2, 2), (3, 3), (4, 4), (8, 5), (101, 6), (102, 7), (103, 8), (5, 9)) AS a (A, P)
WHERE NOT EXISTS (SELECT 1 FROM ADSMViewReports v WHERE v.REPORT_ID = r.R AND v.ATTRIB_ID = a.A);
INSERT INTO ADSMTotalReports (REPORT_ID, ATTRIB_ID) SELECT r.R, a.A FROM (VALUES (1), (2), (3), (4), (5), (10001)) AS r (R)
CROSS JOIN (VALUES (1), (2), (3), (4), (5), (6), (7), (8), (9), (10), (11), (12), (14), (101), (102), (103), (104), (105), (106)) AS a (A)
WHERE NOT EXISTS (SELECT 1 FROM ADSMTotalReports t WHERE t.REPORT_ID = r.R AND t.ATTRIB_ID = a.A);
-- Self-service part: the expiry reports also store the password and account expiry of each user (ADSMUserAccountDetails),
-- which the expiry notifications read
INSERT INTO ADSMTotalReports (REPORT_ID, ATTRIB_ID) SELECT r.R, a.A FROM (VALUES (2), (3), (4), (5)) AS r (R) CROSS JOIN (VALUES (15), (16), (17)) AS a (A)
WHERE NOT EXISTS (SELECT 1 FROM ADSMTotalReports t WHERE t.REPORT_ID = r.R AND t.ATTRIB_ID = a.A);
-- Self-service part: the directory search profile (profile 1, which the admin enables for policies and domains).
INSERT INTO ADSMSearchProfile (SEARCH_PROFILE_ID, SHOW_ON_LOGIN_PAGE, IS_ENABLED, ENABLE_OU_CHART, DISABLE_PHOTO, SHOW_JPEGPHOTO, SHOW_SAME_FOREST_USERS_ONLY, HIDE_UNMANAGED_USERS, HIDE_DISABLED_USERS) SELECT 1, '0', '0', '1', '0', '0', '0', '0', '0' WHERE NOT EXISTS (SELECT 1 FROM ADSMSearchProfile WHERE SEARCH_PROFILE_ID = 1);
-- Self-service part: the object kinds a directory search profile covers (DirectorySearchHandler.setSearchProfileDetails).
INSERT INTO SSPSPObjects (OBJECT_ID, IS_ENABLED, LDAP_CRITERIA, OBJECT_CLASS) SELECT v.* FROM (VALUES
(1::BIGINT, '1', '(&(objectCategory=person)(objectClass=user))', 'USER'), (2, '0', '(objectClass=contact)', 'CONTACT'), (3, '0', '(objectCategory=group)', 'GROUP'))
AS v (OBJECT_ID, IS_ENABLED, LDAP_CRITERIA, OBJECT_CLASS) WHERE NOT EXISTS (SELECT 1 FROM SSPSPObjects o WHERE o.OBJECT_ID = v.OBJECT_ID);

-- Self-service part: the servlet APIs of the web client (ServletAPI dispatcher: a row binds its path, or the
-- paths below it with the method as the last segment) and the logon agents' REST calls; MTCALL_VALUE names the method where the path does not.
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_URL, CLASS_NAME, MTCALL_VALUE) SELECT p.PRODUCT_ID, v.API_URL, v.CLASS_NAME, v.MTCALL_VALUE FROM ADSProducts p CROSS JOIN (VALUES
('/ServletAPI/login', 'com.calvodex.adssp.client.login.LoginServlet', NULL),
('/ServletAPI/accounts', 'com.calvodex.adssp.client.selfservice.pss.PasswordSelfServiceServlet', NULL),
('/ServletAPI/accounts/selfservice', 'com.calvodex.adssp.client.selfservice.pss.PasswordSelfServiceServlet', 'doAction'),
('/ServletAPI/accounts/disclaimer', 'com.calvodex.adssp.client.selfservice.pss.PasswordSelfServiceServlet', 'processDisclaimerRequest'),
('/ServletAPI/accounts/enrollment', 'com.calvodex.adssp.client.selfservice.SelfEnrollmentServlet', 'doAction'),
('/ServletAPI/accounts/mfa', 'com.calvodex.adssp.client.mfa.MFAServlet', 'doAuthenticate'),
('/ServletAPI/accounts/checkStatus', 'com.calvodex.adssp.client.mfa.MFAServlet', 'checkStatus'),
('/ServletAPI/mfa', 'com.calvodex.adssp.client.mfa.MFAServlet', NULL),
('/ServletAPI/mfa/radius/preauth', 'com.calvodex.adssp.client.mfa.RadiusMFAServlet', 'doPreAuth'),
('/ServletAPI/mfa/radius/auth', 'com.calvodex.adssp.client.mfa.RadiusMFAServlet', 'authenticate'),
('/ServletAPI/mfa/radius/authstatus', 'com.calvodex.adssp.client.mfa.RadiusMFAServlet', 'getAuthStatus'),
('/ServletAPI/i18n', 'com.calvodex.adssp.client.i18n.I18NLoader', NULL),
('/ServletAPI/header', 'com.calvodex.adssp.client.header.HeaderElements', NULL),
('/ServletAPI/DirSearch', 'com.calvodex.adssp.client.directorysearch.DirectorySearchServlet', NULL),
('/ServletAPI/DirSearch/organizationChart', 'com.calvodex.adssp.client.directorysearch.OrganizationChartServlet', NULL),
('/ServletAPI/selfservice/enrollment', 'com.calvodex.adssp.client.selfservice.SelfEnrollmentServlet', 'doAction'),
('/ServletAPI/selfservice/getListViewData', 'com.calvodex.adssp.client.selfservice.SelfEnrollmentServlet', 'getListViewData'),
('/ServletAPI/selfservice/SelfEnrollment', 'com.calvodex.adssp.client.selfservice.SelfEnrollmentServlet', NULL),
('/ServletAPI/selfservice/updateLayoutDetails', 'com.calvodex.adssp.client.selfservice.layout.SelfUpdateServlet', 'updateLayoutDetails'),
('/ServletAPI/selfservice/updateProfilePhoto', 'com.calvodex.adssp.client.selfservice.layout.SelfUpdateServlet', 'uploadPhoto'),
('/ServletAPI/selfservice/SelfUpdate', 'com.calvodex.adssp.client.selfservice.layout.SelfUpdateServlet', NULL),
('/ServletAPI/selfservice/ChangePassword', 'com.calvodex.adssp.client.selfservice.ChangePasswordServlet', NULL),
('/ServletAPI/selfservice/WorkFlowRequest', 'com.calvodex.adssp.client.selfservice.WorkFlowRequestServlet', NULL),
('/ServletAPI/selfService/MyGroups', 'com.calvodex.adssp.client.selfservice.GroupSubscriptionServlet', NULL),
('/ServletAPI/selfService/IAMApps', 'com.calvodex.adssp.client.selfservice.IAMApplicationsServlet', NULL),
('/ServletAPI/Reports', 'com.calvodex.adssp.client.reports.ReportServlet', NULL),
('/ServletAPI/reportAction', 'com.calvodex.adssp.client.reports.ReportServlet', NULL),
('/ServletAPI/reportsData/getReportDets', 'com.calvodex.adssp.client.reports.ReportServlet', 'doGet'),
('/ServletAPI/reports/ReportScheduler', 'com.calvodex.adssp.client.reports.ReportSchedulerServlet', NULL),
('/ServletAPI/dashboard/Dashboard', 'com.calvodex.adssp.client.dashboard.DashboardServlet', NULL),
('/ServletAPI/configuration/SelfUpdateConfig', 'com.calvodex.adssp.client.configuration.SelfUpdateConfigServlet', NULL),
('/ServletAPI/configuration/SoonToExpireConfig', 'com.calvodex.adssp.client.configuration.SoonToExpireConfigServlet', NULL),
('/ServletAPI/configuration/DataProviderEnrollment', 'com.calvodex.adssp.client.configuration.DataProviderEnrollmentServlet', NULL),
('/ServletAPI/configuration/LogonAgentCustomization', 'com.calvodex.adssp.client.configuration.LogonAgentCustomizationServlet', NULL),
('/ServletAPI/configuration/GroupSubscriptionConfig', 'com.calvodex.adssp.client.configuration.GroupSubscriptionConfigServlet', NULL),
('/ServletAPI/configuration/PPE', 'com.calvodex.adssp.client.configuration.PPEServlet', NULL),
('/ServletAPI/configuration/LogonAgentInstallation', 'com.calvodex.adssp.client.configuration.LogonAgentInstallationServlet', NULL),
('/ServletAPI/configuration/MFAConfig', 'com.calvodex.adssp.client.configuration.MFAConfigServlet', NULL),
('/ServletAPI/configuration/CSVEnrollment', 'com.calvodex.adssp.client.configuration.CSVEnrollmentServlet', NULL),
('/ServletAPI/configuration/LogonAgentScheduler', 'com.calvodex.adssp.client.configuration.LogonAgentSchedulerServlet', NULL),
('/ServletAPI/configuration/DirectorySearchConfig', 'com.calvodex.adssp.client.configuration.DirectorySearchConfigServlet', NULL),
('/ServletAPI/configuration/EnrollmentNotification', 'com.calvodex.adssp.client.configuration.EnrollmentNotificationServlet', NULL),
('/ServletAPI/configuration/WorkFlowConfig', 'com.calvodex.adssp.client.configuration.WorkFlowConfigServlet', NULL),
('/ServletAPI/configuration/VPNSettings', 'com.calvodex.adssp.client.configuration.VPNSettingsServlet', NULL),
('/ServletAPI/configuration/PolicyConfig', 'com.calvodex.adssp.client.configuration.PolicyConfigServlet', NULL),
('/ServletAPI/configuration/LogonScriptEnrollment', 'com.calvodex.adssp.client.configuration.LogonScriptEnrollmentServlet', NULL),
('/ServletAPI/configuration/CSVEnrollmentScheduler', 'com.calvodex.adssp.client.configuration.CSVEnrollmentSchedulerServlet', NULL),
('/ServletAPI/admin/SmartCardConfig', 'com.calvodex.adssp.client.admin.SmartCardConfigServlet', NULL),
('/ServletAPI/admin/ForcePasswordReset', 'com.calvodex.adssp.client.admin.ForcePasswordResetServlet', NULL),
('/ServletAPI/admin/SSLTool', 'com.calvodex.adssp.client.admin.SSLToolServlet', NULL),
('/ServletAPI/admin/BackupScheduler', 'com.calvodex.adssp.client.admin.BackupSchedulerServlet', NULL),
('/ServletAPI/admin/Connection', 'com.calvodex.adssp.client.admin.ConnectionServlet', NULL),
('/ServletAPI/admin/Personalize', 'com.calvodex.adssp.client.admin.PersonalizeServlet', NULL),
('/ServletAPI/admin/Integration', 'com.calvodex.adssp.client.admin.IntegrationServlet', NULL),
('/ServletAPI/admin/ReverseProxy', 'com.calvodex.adssp.client.admin.ReverseProxyServlet', NULL),
('/ServletAPI/admin/SiteBasedDC', 'com.calvodex.adssp.client.admin.SiteBasedDCServlet', NULL),
('/ServletAPI/admin/LogonSettings', 'com.calvodex.adssp.client.admin.LogonSettingsServlet', NULL),
('/ServletAPI/admin/DashboardUpdater', 'com.calvodex.adssp.client.admin.DashboardUpdaterServlet', NULL),
('/ServletAPI/admin/ServerSettings', 'com.calvodex.adssp.client.admin.ServerSettings', NULL),
('/ServletAPI/admin/LicenseManagement', 'com.calvodex.adssp.client.admin.LicenseManagementServlet', NULL),
('/ServletAPI/admin/LangCustomization', 'com.calvodex.adssp.client.admin.LangCustomizationServlet', NULL),
('/ServletAPI/domain/DomainSettings', 'com.calvodex.adssp.client.domain.DomainSettingsServlet', NULL),
('/ServletAPI/helpdesk/TechnicianConfig', 'com.calvodex.adssp.client.helpdesk.TechnicianConfigServlet', NULL),
('/ServletAPI/license/License', 'com.calvodex.adssp.client.license.LicenseServlet', NULL),
('/ServletAPI/agent/LogonAgentConfiguration', 'com.calvodex.adssp.client.agent.LogonAgentConfigurationServlet', NULL),
('/ServletAPI/api/CentralisedTechnician', 'com.calvodex.adssp.client.api.CentralisedTechnicianAPI', NULL),
('/ServletAPI/common/CustomAttributes', 'com.calvodex.adssp.client.common.CustomAttributesServlet', NULL),
('/ServletAPI/common/FileAttachment', 'com.calvodex.adssp.client.common.FileAttachmentServlet', NULL),
('/ServletAPI/popup/Popup', 'com.calvodex.adssp.client.popup.PopupServlet', NULL),
('/ServletAPI/support/SupportAPIs', 'com.calvodex.adssp.client.support.SupportServlet', NULL),
('/ServletAPI/support/RoboUpdate', 'com.calvodex.adssp.client.support.RoboUpdateServlet', NULL),
('/ServletAPI/support/Feedback', 'com.calvodex.adssp.client.support.FeedbackServlet', NULL),
('/RestAPI/logonagent/getAccessKey', 'com.calvodex.adssp.client.api.LogonAgentAPIServlet', 'generateAccessKey'),
('/RestAPI/logonagent/ppe/validatePPE', 'com.calvodex.adssp.client.api.LogonAgentAPIServlet', 'validatePPE'),
('/RestAPI/logonagent/ppe/getPwdPolicy', 'com.calvodex.adssp.client.api.LogonAgentAPIServlet', 'getPasswordPolicy'),
('/RestAPI/logonagent/ppe/getDictDetails', 'com.calvodex.adssp.client.api.LogonAgentAPIServlet', 'getPPEDictionaryDetails'),
('/RestAPI/logonagent/ppe/getPublicKey', 'com.calvodex.adssp.client.api.LogonAgentAPIServlet', 'getEncryptionKey'),
('/RestAPI/logonagent/mfa/preauth', 'com.calvodex.adssp.client.api.LogonAgentAPIServlet', 'doMFAPreAuth'),
('/RestAPI/logonagent/mfa/loadwebclient', 'com.calvodex.adssp.client.api.LogonAgentAPIServlet', 'loadwebclient'),
('/RestAPI/logonagent/mfa/addOfflineEnrollment', 'com.calvodex.adssp.client.api.LogonAgentAPIServlet', 'addOfflineEnrollment'),
('/RestAPI/logonagent/mfa/getOfflineEnrollment', 'com.calvodex.adssp.client.api.LogonAgentAPIServlet', 'getOfflineEnrollment'),
('/RestAPI/logonagent/updateStatus', 'com.calvodex.adssp.client.api.LogonAgentAPIServlet', 'updateStatus')
) AS v (API_URL, CLASS_NAME, MTCALL_VALUE) WHERE p.PRODUCT_NAME = 'SelfService' AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_URL = v.API_URL);

-- Self-service part: the actions of the product's roles and policies (PrivilegeAuthorizer, ADSSPRoleHandler), the
-- roles' permissions, and the servlet API paths that need a signed-in user allowed the action.
INSERT INTO ADSSPOperations (ACTION_ID, ACTION_NAME) SELECT v.ID, v.NAME FROM (VALUES (59, 'adssp.domain_user.action.change_password'), (60, 'adssp.domain_user.action.self_update'), (61, 'adssp.domain_user.action.enrollment'), (68, 'adssp.domain_user.action.my_group_sub'), (69, 'adssp.domain_user.action.photo_update'), (71, 'adssp.domain_user.action.my_request'), (62, 'adssp.domain_user.action.personalize'), (63, 'adssp.domain_user.action.directory_search'), (64, 'adssp.domain_user.action.dir_org_chart'), (65, 'adssp.mfa.admin.backupcode.backup_code'), (66, 'adssp.domain_user.action.disclaimer'), (67, 'adssp.domain_user.action.iam'), (1, 'adssp.common.text.dashboard'), (2, 'adssp.common.text.configuration'), (3, 'adssp.common.text.reports'), (4, 'adssp.common.text.admin'), (5, 'adssp.common.text.support'), (6, 'adssp.common.text.personalize')) AS v (ID, NAME) WHERE NOT EXISTS (SELECT 1 FROM ADSSPOperations o WHERE o.ACTION_ID = v.ID);
INSERT INTO ADSSPRolePermissions (ADMP_ROLE_ID, ACTION_ID) SELECT v.ROLE_ID, v.ACTION_ID FROM (VALUES (1, 1), (1, 2), (1, 3), (1, 4), (1, 5), (1, 6), (1, 63), (1, 64), (2, 1), (2, 3), (2, 6), (10000, 59), (10000, 60), (10000, 61), (10000, 68), (10000, 69), (10000, 71), (10000, 62), (10000, 63), (10000, 64), (10000, 65), (10000, 66), (10000, 67)) AS v (ROLE_ID, ACTION_ID) WHERE NOT EXISTS (SELECT 1 FROM ADSSPRolePermissions p WHERE p.ADMP_ROLE_ID = v.ROLE_ID AND p.ACTION_ID = v.ACTION_ID);
INSERT INTO ADSSPOperationURLs (ACTION_URL, ACTION_ID) SELECT v.URL, v.ID FROM (VALUES
('/ServletAPI/selfservice/ChangePassword', 59),
('/ServletAPI/selfservice/SelfUpdate', 60),
('/ServletAPI/selfservice/updateLayoutDetails', 60),
('/ServletAPI/selfservice/getListViewData', 60),
('/ServletAPI/selfservice/updateProfilePhoto', 69),
('/ServletAPI/selfservice/enrollment', 61),
('/ServletAPI/selfservice/SelfEnrollment', 61),
('/ServletAPI/selfService/MyGroups', 68),
('/ServletAPI/selfservice/WorkFlowRequest', 71),
('/ServletAPI/selfService/IAMApps', 67),
('/ServletAPI/dashboard/Dashboard', 1),
('/ServletAPI/admin/DashboardUpdater', 1),
('/ServletAPI/Reports', 3),
('/ServletAPI/reportAction', 3),
('/ServletAPI/reportsData/getReportDets', 3),
('/ServletAPI/reports/ReportScheduler', 3),
('/ServletAPI/configuration/SelfUpdateConfig', 2),
('/ServletAPI/configuration/SoonToExpireConfig', 2),
('/ServletAPI/configuration/DataProviderEnrollment', 2),
('/ServletAPI/configuration/LogonAgentCustomization', 2),
('/ServletAPI/configuration/GroupSubscriptionConfig', 2),
('/ServletAPI/configuration/PPE', 2),
('/ServletAPI/configuration/LogonAgentInstallation', 2),
('/ServletAPI/configuration/MFAConfig', 2),
('/ServletAPI/configuration/CSVEnrollment', 2),
('/ServletAPI/configuration/LogonAgentScheduler', 2),
('/ServletAPI/configuration/DirectorySearchConfig', 2),
('/ServletAPI/configuration/EnrollmentNotification', 2),
('/ServletAPI/configuration/WorkFlowConfig', 2),
('/ServletAPI/configuration/VPNSettings', 2),
('/ServletAPI/configuration/PolicyConfig', 2),
('/ServletAPI/configuration/LogonScriptEnrollment', 2),
('/ServletAPI/configuration/CSVEnrollmentScheduler', 2),
('/ServletAPI/domain/DomainSettings', 4),
('/ServletAPI/helpdesk/TechnicianConfig', 4),
('/ServletAPI/license/License', 4),
('/ServletAPI/agent/LogonAgentConfiguration', 2),
('/ServletAPI/common/CustomAttributes', 2),
('/ServletAPI/popup/Popup', 2),
('/ServletAPI/admin/SmartCardConfig', 4),
('/ServletAPI/admin/SSLTool', 4),
('/ServletAPI/admin/BackupScheduler', 4),
('/ServletAPI/admin/Connection', 4),
('/ServletAPI/admin/Integration', 4),
('/ServletAPI/admin/ReverseProxy', 4),
('/ServletAPI/admin/SiteBasedDC', 4),
('/ServletAPI/admin/LogonSettings', 4),
('/ServletAPI/admin/ServerSettings', 4),
('/ServletAPI/admin/LicenseManagement', 4),
('/ServletAPI/admin/LangCustomization', 4),
('/ServletAPI/admin/Personalize', 6),
('/ServletAPI/support/SupportAPIs', 5),
('/ServletAPI/support/RoboUpdate', 5),
('/ServletAPI/support/Feedback', 5)
) AS v (URL, ID) WHERE NOT EXISTS (SELECT 1 FROM ADSSPOperationURLs u WHERE u.ACTION_URL = v.URL);
-- Self-service part: the default self-update layout, LAYOUT_ID 1, that every policy made for a domain is given (PolicyHandler: "default layout is 1")
INSERT INTO SULayout (LAYOUT_ID, LAYOUT_NAME, CREATED_TIME, MODIFIED_TIME) SELECT 1, 'adssp.xml.sulayout.default_layout', 0, 0 WHERE NOT EXISTS (SELECT 1 FROM SULayout WHERE LAYOUT_ID = 1);
SELECT setval(pg_get_serial_sequence('SULayout', 'layout_id'), GREATEST((SELECT MAX(LAYOUT_ID) FROM SULayout), 1));
-- Self-service part: the password sync of the Active Directory application (APP_ID 1, between domains): its settings are checked and its
-- accounts linked, reset and changed by MultiADPasswordSyncHandler (IDMPasswordSyncAppModuleImpl, NonADHandler)
INSERT INTO IDMFPasswordSyncProps (APP_ID, AUTHENTICATION_CLASS, PASSWORD_SYNC_CLASS) SELECT 1, 'com.calvodex.adssp.server.api.idmf.MultiADPasswordSyncHandler', 'com.calvodex.adssp.server.api.idmf.MultiADPasswordSyncHandler' WHERE NOT EXISTS (SELECT 1 FROM IDMFPasswordSyncProps WHERE APP_ID = 1);
-- Self-service part: the password sync agents' API (PasswordManagerAPI, checked by PasswordSyncAgentAPIAuthorizer) and the
-- product's password manager that it hands each change to
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, CLASS_NAME, MTCALL_VALUE) SELECT p.PRODUCT_ID, 'PasswordSelfServiceAPI', '/RestAPI/PasswordSelfServiceAPI', 'com.calvodex.ads.fw.agent.passwordmanager.PasswordManagerAPI', 'passwordChange' FROM ADSProducts p WHERE p.PRODUCT_NAME = 'SelfService' AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_URL = '/RestAPI/PasswordSelfServiceAPI');
INSERT INTO ADSClassLoader (MODULE_NAME, IMPL_CLASS) SELECT 'PASSWORD_MANAGER_IMPL', 'com.calvodex.adssp.server.selfservice.passwordsync.SSPPasswordSyncManager' WHERE NOT EXISTS (SELECT 1 FROM ADSClassLoader WHERE MODULE_NAME = 'PASSWORD_MANAGER_IMPL');
-- Self-service part: the VPN providers of the cached-credential update, by the names and parameter types of
-- VPNSettingsHandler.VPN_TYPES (CUSTOM_VPN is the one whose commands are the administrator's)
INSERT INTO ADSVPNProvider (VPN_PROVIDER_ID, VPN_TYPE, VPN_NAME) SELECT v.ID, v.T, v.N FROM (VALUES (1, 1, 'FORTINET'), (2, 2, 'WINDOWS_NATIVE'), (3, 1, 'CISCO'), (4, 3, 'CISCO_ANYCONNECT'), (5, 4, 'SONIC_WALL'), (6, 5, 'CHECKPOINT'), (7, 0, 'CUSTOM_VPN'), (8, 5, 'SONIC_WALL_GLOBAL_VPN'), (9, 6, 'OPEN_VPN')) AS v (ID, T, N) WHERE NOT EXISTS (SELECT 1 FROM ADSVPNProvider p WHERE p.VPN_PROVIDER_ID = v.ID);
SELECT setval(pg_get_serial_sequence('ADSVPNProvider', 'vpn_provider_id'), GREATEST((SELECT MAX(VPN_PROVIDER_ID) FROM ADSVPNProvider), 1));
-- Self-service part: the report categories that the report list reads (ReportSchedulerHandler.getReportList), by the
-- category names of ReportConstants and ReportHandler.getReportCategory: the password reports (1 to 3) and the
-- account-expiry reports (4 and 5) are in sub-categories 1 and 3
INSERT INTO ADSMReportCategory (REPORT_CATEGORY_ID, REPORT_CATEGORY_NAME, PRIORITY) SELECT v.ID, v.N, v.P FROM (VALUES (1, 'ADReports', 1), (3, 'EnrollmentReports', 3)) AS v (ID, N, P) WHERE NOT EXISTS (SELECT 1 FROM ADSMReportCategory c WHERE c.REPORT_CATEGORY_ID = v.ID);
SELECT setval(pg_get_serial_sequence('ADSMReportCategory', 'report_category_id'), GREATEST((SELECT MAX(REPORT_CATEGORY_ID) FROM ADSMReportCategory), 1));
-- Self-service part: the dashboard schedules (SchedulerHandler.schedulerName, run by the tasks of the same index of
-- taskNames, in dashboard mode by their input UpdateDashBoard) refresh the dashboard's counts hourly; disabled until the first domain is added
-- (populateDashBoardScheduler enables them and maps the domain)
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('adssp.xml.schedule.name.dashboard_lockedoutuser'), ('adssp.xml.schedule.name.dashboard_pwdexpireduser'), ('adssp.xml.schedule.name.dashboard_soontoexpireuser') ON CONFLICT DO NOTHING;
INSERT INTO Periodic (SCHEDULE_ID, TIME_PERIOD, UNIT_OF_TIME) SELECT s.SCHEDULE_ID, 1, 'Hours' FROM Schedule s WHERE s.SCHEDULE_NAME IN ('adssp.xml.schedule.name.dashboard_lockedoutuser', 'adssp.xml.schedule.name.dashboard_pwdexpireduser', 'adssp.xml.schedule.name.dashboard_soontoexpireuser') ON CONFLICT DO NOTHING;
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS) SELECT s.SCHEDULE_ID, t.TASK_ID, 4 FROM Schedule s, TaskEngine_Task t, (VALUES ('adssp.xml.schedule.name.dashboard_lockedoutuser', 'reports.name.locked_out_reports'), ('adssp.xml.schedule.name.dashboard_pwdexpireduser', 'reports.name.pwd_expired_reports'), ('adssp.xml.schedule.name.dashboard_soontoexpireuser', 'reports.name.soon_to_expire_reports')) AS v (SCHEDULE_NAME, TASK_NAME) WHERE s.SCHEDULE_NAME = v.SCHEDULE_NAME AND t.TASK_NAME = v.TASK_NAME AND NOT EXISTS (SELECT 1 FROM Scheduled_Task x WHERE x.SCHEDULE_ID = s.SCHEDULE_ID);
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, SCHEDULE_TIME, ADMIN_STATUS) SELECT x.SCHEDULE_ID, x.TASK_ID, now() + interval '1 hour', 3 FROM Scheduled_Task x JOIN Schedule s ON s.SCHEDULE_ID = x.SCHEDULE_ID WHERE s.SCHEDULE_NAME IN ('adssp.xml.schedule.name.dashboard_lockedoutuser', 'adssp.xml.schedule.name.dashboard_pwdexpireduser', 'adssp.xml.schedule.name.dashboard_soontoexpireuser') AND NOT EXISTS (SELECT 1 FROM Task_Input i WHERE i.SCHEDULE_ID = x.SCHEDULE_ID);
INSERT INTO Default_Task_Input (INSTANCE_ID, VARIABLE_NAME, VARIABLE_VALUE) SELECT i.INSTANCE_ID, 'UpdateDashBoard', 'true' FROM Task_Input i JOIN Schedule s ON s.SCHEDULE_ID = i.SCHEDULE_ID WHERE s.SCHEDULE_NAME IN ('adssp.xml.schedule.name.dashboard_lockedoutuser', 'adssp.xml.schedule.name.dashboard_pwdexpireduser', 'adssp.xml.schedule.name.dashboard_soontoexpireuser') ON CONFLICT DO NOTHING;
-- Self-service part: the links that share a dashboard tab or a widget by their access token (EmbedDashboardAPI), reached
-- without a sign-in at /RestAPI/EmbedDashboard and /RestAPI/EmbedGraph, for the log part and this part
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, CLASS_NAME, MTCALL_VALUE) SELECT p.PRODUCT_ID, v.API_NAME, v.API_URL, 'com.calvodex.ads.fw.common.layout.EmbedDashboardAPI', v.MTCALL_VALUE FROM ADSProducts p CROSS JOIN (VALUES ('EmbedDashboard', '/RestAPI/EmbedDashboard', 'getEmbedDetails'), ('EmbedDashboard', '/RestAPI/EmbedDashboard', 'loadContainers'), ('EmbedDashboard', '/RestAPI/EmbedDashboard', 'loadComponent'), ('EmbedGraph', '/RestAPI/EmbedGraph', 'getEmbedDetails'), ('EmbedGraph', '/RestAPI/EmbedGraph', 'loadComponent')) AS v (API_NAME, API_URL, MTCALL_VALUE) WHERE p.PRODUCT_NAME IN ('Server', 'SelfService') AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_URL = v.API_URL AND a.MTCALL_VALUE = v.MTCALL_VALUE);
-- Self-service part: the help desk workflow's provider, the integrable product that approves the requests
-- (IntegrationHandler.ME_PRODUCTS), its APIs under the names its workflow classes call, and the provider's
-- actions with the classes that carry them out (WorkflowConfigHandler, WorkFlowRequestHandler)
INSERT INTO ADSProducts (PRODUCT_NAME, DISPLAY_NAME, TAG_NAME) SELECT 'CalvoDex ADManager Plus', 'ADManager Plus', 'ADManagerPlus' WHERE NOT EXISTS (SELECT 1 FROM ADSProducts WHERE PRODUCT_NAME = 'CalvoDex ADManager Plus') AND current_setting('server.product', true) = 'SelfService';
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, IS_HS_REQUIRED) SELECT p.PRODUCT_ID, v.API_NAME, v.API_URL, TRUE FROM ADSProducts p CROSS JOIN (VALUES ('UPDATE_PRODUCT_DETAILS', '/servlet/UpdateProductDetails'), ('CREATE_WF_REQUEST', '/RestAPI/CREATE_WF_REQUEST'), ('GET_ALL_WF_REQUESTS', '/RestAPI/GET_ALL_WF_REQUESTS'), ('GET_WF_REQ_DETAILS', '/RestAPI/GET_WF_REQ_DETAILS'), ('GET_WF_CONFIGURED_DOMAINS', '/RestAPI/GET_WF_CONFIGURED_DOMAINS')) AS v (API_NAME, API_URL) WHERE p.PRODUCT_NAME = 'CalvoDex ADManager Plus' AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_NAME = v.API_NAME);
INSERT INTO SSPWFProviders (PROVIDER_NAME, PRODUCT_NAME, PROVIDER_CLASS) SELECT 'ADManager Plus', 'CalvoDex ADManager Plus', 'com.calvodex.adssp.server.workflow.implementation.ADMPProvider' WHERE NOT EXISTS (SELECT 1 FROM SSPWFProviders WHERE PRODUCT_NAME = 'CalvoDex ADManager Plus');
INSERT INTO SSPWFRequestActions (WF_ACTION_NAME) VALUES ('adssp.config.admin_tools.helpdesk.action_self_update'), ('adssp.config.admin_tools.helpdesk.action_grp_subscription'), ('adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account') ON CONFLICT DO NOTHING;
INSERT INTO SSPWFProviderVsActions (WF_PROVIDER_ID, WF_ACTION_ID, WF_PROVIDER_ACTION_CLASS) SELECT p.WF_PROVIDER_ID, a.WF_ACTION_ID, v.C FROM SSPWFProviders p CROSS JOIN (VALUES ('adssp.config.admin_tools.helpdesk.action_self_update', 'com.calvodex.adssp.server.workflow.implementation.ADMPSelfUpdate'), ('adssp.config.admin_tools.helpdesk.action_grp_subscription', 'com.calvodex.adssp.server.workflow.implementation.ADMPGroupSubscription'), ('adssp.config.admin_tools.helpdesk.action_reset_pwd_unlock_account', 'com.calvodex.adssp.server.workflow.implementation.ADMPPasswordReset')) AS v (N, C) JOIN SSPWFRequestActions a ON a.WF_ACTION_NAME = v.N WHERE p.PRODUCT_NAME = 'CalvoDex ADManager Plus' AND NOT EXISTS (SELECT 1 FROM SSPWFProviderVsActions x WHERE x.WF_PROVIDER_ID = p.WF_PROVIDER_ID AND x.WF_ACTION_ID = a.WF_ACTION_ID);

-- ===== Self-service part: settings, reports and housekeeping =====
-- Self-service part: the reports store each user's domain (column DOMAIN_NAME, filled with the report's domain), which the
-- report actions (unlock, reset, mails) read back
INSERT INTO ADSMAttributeDetails (ATTRIB_ID, ATTRIB_LDAP_NAME, ATTRIB_COLUMN_NAME, ATTRIB_DISP_NAME, DATA_HANDLER_TYPE, RELATIONAL_TYPE, TABLE_NAME, IS_EXPORT_AVAILABLE, SHOW_SEARCH, IS_SORTABLE, IS_FILTER_COLUMN, ATTRIB_DATA_TYPE) SELECT 13, 'distinguishedName', 'DOMAIN_NAME', 'adssp.common.text.domain_name', 1, 0, 'ADSMUserGeneralDetails', FALSE, 'false', TRUE, 'false', 'CHAR' WHERE NOT EXISTS (SELECT 1 FROM ADSMAttributeDetails a WHERE a.ATTRIB_ID = 13);
-- Self-service part: the reports of the licensed-user restriction (RestrictUsersHandler.accountType: 301 inactive, 302 disabled,
-- 303 expired, 304 deleted, 307 service accounts, 308 all users, 309 smart-card users), each with its listener
INSERT INTO ADSMReports (REPORT_ID, REPORT_NAME, BASE_TABLE_NAME, RESULT_TABLE_NAME, CLASS_NAME, DESCRIPTION, PRIORITY) SELECT v.ID, v.N, 'ADSMUserGeneralDetails', 'ADSMUserReportResult', 'com.calvodex.adssp.server.reports.listener.' || v.C, v.N, v.ID FROM (VALUES
(301, 'adssp.admin.general.restrict_users.account_type.inactive_user', 'InActiveUsersListener'),
(302, 'adssp.admin.general.restrict_users.account_type.disabled_user', 'DisabledUsersListener'),
(303, 'adssp.admin.general.restrict_users.account_type.account_expired', 'ExpiredUsersListener'),
(304, 'adssp.admin.general.restrict_users.account_type.deleted_user', 'DeletedUsersListener'),
(307, 'adssp.admin.general.restrict_users.account_type.service_account', 'ServiceAccountsListener'),
(308, 'adssp.admin.general.restrict_users.account_type.all_user', 'AllUsersListener'),
(309, 'adssp.admin.general.restrict_users.account_type.smartcard_user', 'SmartcardUsersListener')) AS v (ID, N, C)
WHERE NOT EXISTS (SELECT 1 FROM ADSMReports r WHERE r.REPORT_ID = v.ID);
INSERT INTO ADSMViewReports (REPORT_ID, ATTRIB_ID, PRIORITY_ID, IS_MANDATORY) SELECT r.R, a.A, a.P, a.A IN (1, 2) FROM (VALUES (301), (302), (303), (304), (307), (308), (309)) AS r (R)
CROSS JOIN (VALUES (1, 1::BIGINT), (2, 2), (3, 3), (4, 4), (8, 5), (101, 6), (102, 7), (103, 8), (5, 9)) AS a (A, P)
WHERE NOT EXISTS (SELECT 1 FROM ADSMViewReports v WHERE v.REPORT_ID = r.R AND v.ATTRIB_ID = a.A);
INSERT INTO ADSMTotalReports (REPORT_ID, ATTRIB_ID) SELECT r.R, a.A FROM (VALUES (301), (302), (303), (304), (307), (308), (309)) AS r (R)
CROSS JOIN (VALUES (1), (2), (3), (4), (5), (6), (7), (8), (9), (10), (11), (12), (13), (101), (102), (103), (104), (105), (106)) AS a (A)
WHERE NOT EXISTS (SELECT 1 FROM ADSMTotalReports t WHERE t.REPORT_ID = r.R AND t.ATTRIB_ID = a.A);
INSERT INTO ADSMTotalReports (REPORT_ID, ATTRIB_ID) SELECT r.R, 13 FROM (VALUES (1), (2), (3), (4), (5), (10001)) AS r (R) WHERE NOT EXISTS (SELECT 1 FROM ADSMTotalReports t WHERE t.REPORT_ID = r.R AND t.ATTRIB_ID = 13);
-- Self-service part: report categories that scheduled reports run by (ScheduleReportsTask: 1 the AD reports, 3 enrollment reports)
UPDATE ADSMReports SET SUB_CATEGORY_ID = CASE WHEN REPORT_ID IN (1, 2, 3) THEN 1 ELSE 3 END WHERE SUB_CATEGORY_ID IS NULL AND REPORT_ID IN (1, 2, 3, 4, 5);
-- Self-service part: reports without a layout of their own are exported with the shipped layout (webapp resources/jasperreports/jrxml)
UPDATE ADSMReports SET REPORT_FILE_NAME = 'ADSSPReport.jrxml' WHERE REPORT_FILE_NAME IS NULL;
-- Self-service part: each report's export settings (logo of the product's settings, shown on the first page only, the report's description), which the export reads and the export settings screen updates
INSERT INTO SSPReportExportSettings (REPORT_ID, LOGO_IN_ALL_HEADER, DESCRIPTION) SELECT r.REPORT_ID, 'false', r.DESCRIPTION FROM ADSMReports r WHERE NOT EXISTS (SELECT 1 FROM SSPReportExportSettings e WHERE e.REPORT_ID = r.REPORT_ID);
-- Self-service part: report columns without a filter flag are no filter columns
UPDATE ADSMAttributeDetails SET IS_FILTER_COLUMN = 'false' WHERE IS_FILTER_COLUMN IS NULL;
-- Self-service part: languages of the display settings: 0 follows the browser (its language is written at each choice), 1 is the shipped English text bundle
INSERT INTO LocaleDetails (LOCALE_ID, LOCALE_LANGUAGE, LOCALE_COUNTRY, LOCALE_DISPLAY, DIRECTION) SELECT v.ID, v.LANG, v.COUNTRY, v.DISPLAY, 'ltr' FROM (VALUES (0, 'en', 'US', 'Browser language'), (1, 'en', 'US', 'English')) AS v (ID, LANG, COUNTRY, DISPLAY) WHERE NOT EXISTS (SELECT 1 FROM LocaleDetails l WHERE l.LOCALE_ID = v.ID);
-- Self-service part: date and time formats offered in the display settings (the defaults the code names among them)
INSERT INTO SSPDateFormats (SERVER_VALUE, CLIENT_VALUE) SELECT v.F, v.F FROM (VALUES ('MMM dd, yyyy'), ('yyyy/MM/dd'), ('dd/MM/yyyy'), ('MM/dd/yyyy'), ('yyyy-MM-dd')) AS v (F) WHERE NOT EXISTS (SELECT 1 FROM SSPDateFormats d WHERE d.SERVER_VALUE = v.F);
INSERT INTO SSPTimeFormats (SERVER_VALUE, CLIENT_VALUE) SELECT v.F, v.F FROM (VALUES ('hh:mm a'), ('HH:mm'), ('hh:mm:ss a'), ('HH:mm:ss')) AS v (F) WHERE NOT EXISTS (SELECT 1 FROM SSPTimeFormats t WHERE t.SERVER_VALUE = v.F);
-- Self-service part: the product's system settings row, with the defaults that PersonalizeServlet.restoreDefaultRebrandingSettings writes; the disclaimer off, its agree box off
INSERT INTO SystemUtility (USER_DISCLAIMER_ENABLE_STATUS, USER_DISCLAIMER_AGREE_CHKBOX, LOGO_PATH, LOGO_WIDTH, LOGO_HEIGHT, TITLE, FAVICON_PATH, HOME_VIEW_PROPERTIES, LOGIN_BG_IMAGE_PATH) SELECT 'false', 'false', 'images/ssp-logo-b@2x.png', 200, 50, 'adssp.common.text.product_title', 'images/adssp_favicon.ico', '{"LOGON_BUTTON_PROPERTIES":"[{\"ACTION\":\"USER_LOGIN\",\"IS_ENABLED\":true,\"TEXT_KEY\":\"adssp.common.text.sign_in\"},{\"ACTION\":\"RESET_PWD\",\"IS_ENABLED\":true,\"TEXT_KEY\":\"adssp.login.common.text.forgot_password\"},{\"ACTION\":\"UNLOCK_ACCOUNT\",\"IS_ENABLED\":true,\"TEXT_KEY\":\"adssp.login.admin_page.self_service_admin_login.unlock_account\"}]","LOGON_HELP_CARD_PROPERTIES":"{\"IS_HELP_CARD_ENABLED\":\"false\",\"HELP_CARD_CONTENT\":\"adssp.login.help_card_content\"}"}', 'images/ssp-login-page.png' WHERE NOT EXISTS (SELECT 1 FROM SystemUtility);
-- Self-service part: the technicians' policy has the password-policy levels of a new policy (AdvancedPolicyHandler.createPwdPolicyRows)
INSERT INTO SSPPasswordPolicy (POLICY_ID, FORCE_LEVEL, LEVEL_NAME, MIN_LEN, NO_OF_SPL_CHARS, UPPER_CASE, LOWER_CASE, NUMERAL_REQ, PREVENT_REPEATED_CHARS, PALINDROME_REQ, PREVENT_CHARS_FRM_NAME, MAX_LEN, START_WITH_ALPHA, EXCLUDED_WORDS) SELECT p.POLICY_ID, 0, v.LEVEL_NAME, v.MIN_LEN, COALESCE(v.SPL, 0), COALESCE(v.UC, 0), COALESCE(v.LC, 0), COALESCE(v.NUM, 0), COALESCE(v.REP, 0), COALESCE(v.PAL, 0), COALESCE(v.FRM, 0), COALESCE(v.MAXL, -1), COALESCE(v.SWA, 0), COALESCE(v.EXC, '') FROM PolicyConfiguration p CROSS JOIN (VALUES ('Strong', 8, 1, 1, 1, 1, 2, 1, 5, NULL, NULL, NULL), ('Good', 6, 1, 1, 1, 1, 2, 1, NULL, NULL, NULL, NULL), ('Weak', 5, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL), ('Too Short', 4, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL), ('Custom', 8, 1, 1, 1, 1, 2, 1, 5, -1, 3, 'qwerty,asdf,1234')) AS v (LEVEL_NAME, MIN_LEN, SPL, UC, LC, NUM, REP, PAL, FRM, MAXL, SWA, EXC) WHERE p.POLICY_NAME = 'SystemPolicy' AND NOT EXISTS (SELECT 1 FROM SSPPasswordPolicy s WHERE s.POLICY_ID = p.POLICY_ID);
-- Self-service part: the technicians' policy (SystemPolicy) keeps its security settings as other policies do (captcha shown)
INSERT INTO SSPSecurity (POLICY_ID, HIDE_CAPTCHA_SELFSERVICE) SELECT p.POLICY_ID, '0' FROM PolicyConfiguration p WHERE p.POLICY_NAME = 'SystemPolicy' AND NOT EXISTS (SELECT 1 FROM SSPSecurity s WHERE s.POLICY_ID = p.POLICY_ID);
-- Self-service part: the mobile app settings row that the logon settings read (MobileUtil.getMobileAppSettings): domain list shown, no domain preselected, access not restricted
INSERT INTO SSPMobileAppSettings (MOBILE_SHOW_DOMAIN_LIST, MOBILE_SELECT_DOMAIN_OPTION, RESTRICT_MOBILE_ACCESS) SELECT TRUE, FALSE, 0 WHERE NOT EXISTS (SELECT 1 FROM SSPMobileAppSettings);
-- Self-service part: the default administrator's dashboard layout (DashboardServlet.initDashboard), one tab of three containers
-- in two grid rows: the counts of the dashboard schedulers' reports (locked-out, password-expired, soon-to-expire users)
INSERT INTO ADSLayout (LAYOUT_NAME, USER_ID) SELECT 'ads.home.layout.name.default_layout', l.USER_ID FROM AaaLogin l WHERE l.NAME = 'admin' AND l.DOMAINNAME = 'ADSelfService Plus Authentication' AND NOT EXISTS (SELECT 1 FROM ADSLayout a WHERE a.USER_ID = l.USER_ID AND a.LAYOUT_GROUP_ID IS NULL);
INSERT INTO ADSLayoutTabs (LAYOUT_ID, TAB_NAME, IS_TRANSLATION_NEEDED) SELECT a.LAYOUT_ID, 'Dashboard', FALSE FROM ADSLayout a WHERE a.LAYOUT_NAME = 'ads.home.layout.name.default_layout' AND NOT EXISTS (SELECT 1 FROM ADSLayoutTabs t WHERE t.LAYOUT_ID = a.LAYOUT_ID);
INSERT INTO ADSLayoutContainers (LAYOUT_ID, CONTAINER_NAME, IS_TRANSLATION_NEEDED, WIDTH) SELECT a.LAYOUT_ID, v.N, FALSE, v.W FROM ADSLayout a CROSS JOIN (VALUES (1, 'Locked Out Users', 6), (2, 'Password Expired Users', 6), (3, 'Soon To Expire Passwords', 12)) AS v (P, N, W)
WHERE a.LAYOUT_NAME = 'ads.home.layout.name.default_layout' AND NOT EXISTS (SELECT 1 FROM ADSLayoutContainers c WHERE c.LAYOUT_ID = a.LAYOUT_ID) ORDER BY v.P;
INSERT INTO ADSTabVsContainer (TAB_ID, CONTAINER_ID, PRIORITY_ID) SELECT t.TAB_ID, c.CONTAINER_ID, c.CONTAINER_ID FROM ADSLayout a JOIN ADSLayoutTabs t ON t.LAYOUT_ID = a.LAYOUT_ID JOIN ADSLayoutContainers c ON c.LAYOUT_ID = a.LAYOUT_ID
WHERE a.LAYOUT_NAME = 'ads.home.layout.name.default_layout' AND NOT EXISTS (SELECT 1 FROM ADSTabVsContainer x WHERE x.CONTAINER_ID = c.CONTAINER_ID);

-- ===== Self-service part: identity framework and app integrations =====
-- Conditional access: the factors a policy tests, the features it governs (access to the product, the self-service policy of a user, NTLM sign-in) and the URL of the access to the product
INSERT INTO IDMFConditionalAccessFactors (FACTOR_ID, FACTOR_NAME, IMPL_CLASS, IS_ENABLED) SELECT 1, 'IP_ADDRESS', 'com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers.CAPIPAddressAnalyzer', TRUE WHERE NOT EXISTS (SELECT 1 FROM IDMFConditionalAccessFactors WHERE FACTOR_ID = 1);
INSERT INTO IDMFConditionalAccessFactors (FACTOR_ID, FACTOR_NAME, IMPL_CLASS, IS_ENABLED) SELECT 2, 'DEVICE', 'com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers.CAPDeviceAnalyzer', TRUE WHERE NOT EXISTS (SELECT 1 FROM IDMFConditionalAccessFactors WHERE FACTOR_ID = 2);
INSERT INTO IDMFConditionalAccessFactors (FACTOR_ID, FACTOR_NAME, IMPL_CLASS, IS_ENABLED) SELECT 3, 'TIME', 'com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers.CAPTimeAnalyzer', TRUE WHERE NOT EXISTS (SELECT 1 FROM IDMFConditionalAccessFactors WHERE FACTOR_ID = 3);
INSERT INTO IDMFConditionalAccessFactors (FACTOR_ID, FACTOR_NAME, IMPL_CLASS, IS_ENABLED) SELECT 4, 'GEO', 'com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers.CAPGeoLocationAnalyzer', TRUE WHERE NOT EXISTS (SELECT 1 FROM IDMFConditionalAccessFactors WHERE FACTOR_ID = 4);
INSERT INTO IDMFConditionalAccessFactors (FACTOR_ID, FACTOR_NAME, IMPL_CLASS, IS_ENABLED) SELECT 5, 'LOOPBACK_ADDRESS', 'com.calvodex.idmf.fw.conditionalaccess.policies.factoranalyzers.CAPLoopBackAddressAnalyzer', FALSE WHERE NOT EXISTS (SELECT 1 FROM IDMFConditionalAccessFactors WHERE FACTOR_ID = 5);
INSERT INTO IDMFConditionalAccessFeatureTypes (FEATURE_TYPE_ID, IMPL_CLASS) SELECT 1, 'com.calvodex.idmf.fw.conditionalaccess.policies.features.CAPFeatureAnalyzer' WHERE NOT EXISTS (SELECT 1 FROM IDMFConditionalAccessFeatureTypes WHERE FEATURE_TYPE_ID = 1);
INSERT INTO IDMFConditionalAccessFeatureTypes (FEATURE_TYPE_ID, IMPL_CLASS) SELECT 2, 'com.calvodex.adssp.server.api.idmf.cafeatures.CAPolicyFeatureAnalyzer' WHERE NOT EXISTS (SELECT 1 FROM IDMFConditionalAccessFeatureTypes WHERE FEATURE_TYPE_ID = 2);
INSERT INTO IDMFConditionalAccessFeatureTypes (FEATURE_TYPE_ID, IMPL_CLASS) SELECT 3, 'com.calvodex.adssp.server.api.idmf.cafeatures.CAPNTLMFeatureAnalyzer' WHERE NOT EXISTS (SELECT 1 FROM IDMFConditionalAccessFeatureTypes WHERE FEATURE_TYPE_ID = 3);
INSERT INTO IDMFConditionalAccessFeatures (FEATURE_ID, FEATURE_NAME, FEATURE_TYPE_ID) SELECT 1, 'PRODUCT_ACCESS_RESTRICTION', 1 WHERE NOT EXISTS (SELECT 1 FROM IDMFConditionalAccessFeatures WHERE FEATURE_ID = 1);
INSERT INTO IDMFConditionalAccessFeatures (FEATURE_ID, FEATURE_NAME, FEATURE_TYPE_ID) SELECT 2, 'POLICY_ASSOCIATION', 2 WHERE NOT EXISTS (SELECT 1 FROM IDMFConditionalAccessFeatures WHERE FEATURE_ID = 2);
INSERT INTO IDMFConditionalAccessFeatures (FEATURE_ID, FEATURE_NAME, FEATURE_TYPE_ID) SELECT 3, 'NTLM_AUTH', 3 WHERE NOT EXISTS (SELECT 1 FROM IDMFConditionalAccessFeatures WHERE FEATURE_ID = 3);
-- Conditional access: no proxy header names the client's address unless one is configured (the empty value)
INSERT INTO ADSProductParams (PRODUCT_ID, PARAM_NAME, PARAM_VALUE) SELECT p.PRODUCT_ID, 'CAP_CUSTOM_IP_HEADER', '' FROM ADSProducts p WHERE NOT EXISTS (SELECT 1 FROM ADSProductParams x WHERE x.PRODUCT_ID = p.PRODUCT_ID AND x.PARAM_NAME = 'CAP_CUSTOM_IP_HEADER');
INSERT INTO IDMFConditionalAccessFeaturesURL (URL, METHOD_TYPE, FEATURE_ID) SELECT '/.*', 'GET|POST', 1 WHERE NOT EXISTS (SELECT 1 FROM IDMFConditionalAccessFeaturesURL WHERE FEATURE_ID = 1);
INSERT INTO IDMFConditionalAccessAssignmentTypes (ASSIGNMENT_TYPE_ID, PRIORITY, IMPL_CLASS) SELECT 1, 1, 'com.calvodex.adssp.server.api.idmf.CAPPolicyAssignment' WHERE NOT EXISTS (SELECT 1 FROM IDMFConditionalAccessAssignmentTypes WHERE ASSIGNMENT_TYPE_ID = 1);
-- Identity manager applications: the modules of an application (SAML and OAuth sign-in, password sync, SCIM provisioning, bookmark, access management) and the catalogue: Active Directory (password sync between domains)
INSERT INTO IDMFModules (MODULE_ID, MODULE_NAME, MODULE_BIT, MODULE_PRIORITY, MODULE_DISPLAY_NAME, IMPL_CLASS, PROPS_TABLE_NAME) SELECT 1, 'SAML_SSO', 1, 1, 'idmf.iamapps.module.sso.saml', 'com.calvodex.idmf.fw.iamapps.server.saml.IDMSAMLSSOAppModuleImpl', 'IDMFSamlProps' WHERE NOT EXISTS (SELECT 1 FROM IDMFModules WHERE MODULE_ID = 1);
INSERT INTO IDMFModules (MODULE_ID, MODULE_NAME, MODULE_BIT, MODULE_PRIORITY, MODULE_DISPLAY_NAME, IMPL_CLASS, PROPS_TABLE_NAME) SELECT 2, 'PASSWORD_SYNC', 2, 3, 'idmf.iamapps.module.password_sync', 'com.calvodex.idmf.fw.iamapps.server.passwordSync.IDMPasswordSyncAppModuleImpl', 'IDMFPasswordSyncProps' WHERE NOT EXISTS (SELECT 1 FROM IDMFModules WHERE MODULE_ID = 2);
INSERT INTO IDMFModules (MODULE_ID, MODULE_NAME, MODULE_BIT, MODULE_PRIORITY, MODULE_DISPLAY_NAME, IMPL_CLASS, PROPS_TABLE_NAME) SELECT 3, 'SCIM', 4, 4, 'idmf.iamapps.module.scim', 'com.calvodex.idmf.fw.iamapps.server.scim.IDMSCIMAppModuleImpl', 'IDMFSCIMProps' WHERE NOT EXISTS (SELECT 1 FROM IDMFModules WHERE MODULE_ID = 3);
INSERT INTO IDMFModules (MODULE_ID, MODULE_NAME, MODULE_BIT, MODULE_PRIORITY, MODULE_DISPLAY_NAME, IMPL_CLASS, PROPS_TABLE_NAME) SELECT 4, 'OAUTH_SSO', 8, 2, 'idmf.iamapps.module.sso.oauth', 'com.calvodex.idmf.fw.iamapps.server.oauth.IDMOAuthModuleImpl', 'IDMFOAuthProps' WHERE NOT EXISTS (SELECT 1 FROM IDMFModules WHERE MODULE_ID = 4);
INSERT INTO IDMFModules (MODULE_ID, MODULE_NAME, MODULE_BIT, MODULE_PRIORITY, MODULE_DISPLAY_NAME, IMPL_CLASS) SELECT 5, 'BOOKMARK', 16, 5, 'idmf.iamapps.module.bookmark', 'com.calvodex.idmf.fw.iamapps.server.bookmark.IDMBookmarkAppModuleImpl' WHERE NOT EXISTS (SELECT 1 FROM IDMFModules WHERE MODULE_ID = 5);
INSERT INTO IDMFModules (MODULE_ID, MODULE_NAME, MODULE_BIT, MODULE_PRIORITY, MODULE_DISPLAY_NAME, IMPL_CLASS) SELECT 6, 'ACCESS_MANAGEMENT', 32, 6, 'idmf.iamapps.module.access_management', 'com.calvodex.idmf.fw.iamapps.server.accessmanagement.IDMAccessManagementAppModuleImpl' WHERE NOT EXISTS (SELECT 1 FROM IDMFModules WHERE MODULE_ID = 6);
INSERT INTO IDMFApplicationsCategory (CATEGORY_ID, CATEGORY_NAME, DISPLAY_NAME) SELECT 1, 'DIRECTORY', 'idmf.iamapps.category.directory' WHERE NOT EXISTS (SELECT 1 FROM IDMFApplicationsCategory WHERE CATEGORY_ID = 1);
INSERT INTO IDMFApplications (APP_ID, APP_NAME, DISPLAY_NAME, PRIORITY, MODULES, ICON_STYLE, CATEGORY_ID) SELECT 1, 'ad', 'Active Directory', 1, 2, 'ad', 1 WHERE NOT EXISTS (SELECT 1 FROM IDMFApplications WHERE APP_ID = 1);
INSERT INTO IDMFApplicationProps (APP_ID, IS_CUSTOM_APP, SUPPORTED_MODULES_BIT, FORM_FIELDS) SELECT 1, FALSE, 2, '{"1":{"FIELD_NAME":"DOMAIN_NAME","FIELD_FOR":"2"}}' WHERE NOT EXISTS (SELECT 1 FROM IDMFApplicationProps WHERE APP_ID = 1);
INSERT INTO IDMFApplicationsUIFields (FIELD_NAME, FIELD_TYPE, FIELD_DISPLAY_NAME) SELECT 'DOMAIN_NAME', 2, 'idmf.iamapps.field.domain_name' WHERE NOT EXISTS (SELECT 1 FROM IDMFApplicationsUIFields WHERE FIELD_NAME = 'DOMAIN_NAME');
SELECT setval('idmfapplications_app_id_seq', GREATEST((SELECT MAX(APP_ID) FROM IDMFApplications), 1));
SELECT setval('idmfmodules_module_id_seq', GREATEST((SELECT MAX(MODULE_ID) FROM IDMFModules), 1));
SELECT setval('idmfapplicationscategory_category_id_seq', GREATEST((SELECT MAX(CATEGORY_ID) FROM IDMFApplicationsCategory), 1));
-- Identity manager directories: the product's own Active Directory domains (their users sign in to the applications; read through the domain, no directory class)
INSERT INTO IDMFDirectoryTypes (DIRECTORY_TYPE_ID, TAG_NAME, IS_VISIBLE, PRIORITY, TYPE_DISPLAY_NAME) SELECT 1, 'ActiveDirectory', FALSE, 1, 'Active Directory' WHERE NOT EXISTS (SELECT 1 FROM IDMFDirectoryTypes WHERE TAG_NAME = 'ActiveDirectory');
SELECT setval('idmfdirectorytypes_directory_type_id_seq', GREATEST((SELECT MAX(DIRECTORY_TYPE_ID) FROM IDMFDirectoryTypes), 1));
-- Identity manager reports: the users of the identity manager (resource user)
INSERT INTO IDMFResources (RESOURCE_ID, RESOURCE_NAME) SELECT 1, 'user' WHERE NOT EXISTS (SELECT 1 FROM IDMFResources WHERE RESOURCE_ID = 1);
INSERT INTO IDMFResourceMetaDetails (RESOURCE_ID, BASE_TABLE_NAME, RESOURCE_TYPE, PK_COLUMN) SELECT 1, 'IDMFUsers', 'USER', 'USER_ID' WHERE NOT EXISTS (SELECT 1 FROM IDMFResourceMetaDetails WHERE RESOURCE_ID = 1);
INSERT INTO IDMFResourceFields (FIELD_NAME, RESOURCE_ID, FIELD_INDEX, FIELD_DISPLAY_NAME, TABLE_NAME, DB_COLUMN_NAME, IS_QUERY_COLUMN, IS_VISIBLE, IS_UI_COLUMN, IS_SEARCHABLE, IS_FILTERABLE, IS_MANDATORY, IS_CUSTOMIZABLE, IS_DEFAULT_SORT, IS_ASCENDING, IS_DEFAULT_CRITERIA, IS_GROUP_CRITERIA, HAS_CUSTOM_CRITERIA_HANDLE_METHOD, HAS_CUSTOM_RESPONSE_METHOD, REQUIRES_I18N) SELECT 'USER_ID', 1, 1, 'idmf.user.field.user_id', 'IDMFUsers', 'USER_ID', TRUE, TRUE, TRUE, TRUE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, FALSE, FALSE, FALSE, FALSE WHERE NOT EXISTS (SELECT 1 FROM IDMFResourceFields WHERE RESOURCE_ID = 1 AND FIELD_NAME = 'USER_ID');
INSERT INTO IDMFResourceFields (FIELD_NAME, RESOURCE_ID, FIELD_INDEX, FIELD_DISPLAY_NAME, TABLE_NAME, DB_COLUMN_NAME, IS_QUERY_COLUMN, IS_VISIBLE, IS_UI_COLUMN, IS_SEARCHABLE, IS_FILTERABLE, IS_MANDATORY, IS_CUSTOMIZABLE, IS_DEFAULT_SORT, IS_ASCENDING, IS_DEFAULT_CRITERIA, IS_GROUP_CRITERIA, HAS_CUSTOM_CRITERIA_HANDLE_METHOD, HAS_CUSTOM_RESPONSE_METHOD, REQUIRES_I18N) SELECT 'LOGIN_NAME', 1, 2, 'idmf.user.field.login_name', 'IDMFUsers', 'LOGIN_NAME', TRUE, TRUE, TRUE, TRUE, FALSE, FALSE, TRUE, TRUE, TRUE, FALSE, FALSE, FALSE, FALSE, FALSE WHERE NOT EXISTS (SELECT 1 FROM IDMFResourceFields WHERE RESOURCE_ID = 1 AND FIELD_NAME = 'LOGIN_NAME');
INSERT INTO IDMFResourceFields (FIELD_NAME, RESOURCE_ID, FIELD_INDEX, FIELD_DISPLAY_NAME, TABLE_NAME, DB_COLUMN_NAME, IS_QUERY_COLUMN, IS_VISIBLE, IS_UI_COLUMN, IS_SEARCHABLE, IS_FILTERABLE, IS_MANDATORY, IS_CUSTOMIZABLE, IS_DEFAULT_SORT, IS_ASCENDING, IS_DEFAULT_CRITERIA, IS_GROUP_CRITERIA, HAS_CUSTOM_CRITERIA_HANDLE_METHOD, HAS_CUSTOM_RESPONSE_METHOD, REQUIRES_I18N) SELECT 'DISPLAY_NAME', 1, 3, 'idmf.user.field.display_name', 'IDMFUsers', 'DISPLAY_NAME', TRUE, TRUE, TRUE, TRUE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, FALSE, FALSE, FALSE, FALSE WHERE NOT EXISTS (SELECT 1 FROM IDMFResourceFields WHERE RESOURCE_ID = 1 AND FIELD_NAME = 'DISPLAY_NAME');
INSERT INTO IDMFResourceFields (FIELD_NAME, RESOURCE_ID, FIELD_INDEX, FIELD_DISPLAY_NAME, TABLE_NAME, DB_COLUMN_NAME, IS_QUERY_COLUMN, IS_VISIBLE, IS_UI_COLUMN, IS_SEARCHABLE, IS_FILTERABLE, IS_MANDATORY, IS_CUSTOMIZABLE, IS_DEFAULT_SORT, IS_ASCENDING, IS_DEFAULT_CRITERIA, IS_GROUP_CRITERIA, HAS_CUSTOM_CRITERIA_HANDLE_METHOD, HAS_CUSTOM_RESPONSE_METHOD, REQUIRES_I18N) SELECT 'FIRST_NAME', 1, 4, 'idmf.user.field.first_name', 'IDMFUsers', 'FIRST_NAME', TRUE, TRUE, TRUE, TRUE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, FALSE, FALSE, FALSE, FALSE WHERE NOT EXISTS (SELECT 1 FROM IDMFResourceFields WHERE RESOURCE_ID = 1 AND FIELD_NAME = 'FIRST_NAME');
INSERT INTO IDMFResourceFields (FIELD_NAME, RESOURCE_ID, FIELD_INDEX, FIELD_DISPLAY_NAME, TABLE_NAME, DB_COLUMN_NAME, IS_QUERY_COLUMN, IS_VISIBLE, IS_UI_COLUMN, IS_SEARCHABLE, IS_FILTERABLE, IS_MANDATORY, IS_CUSTOMIZABLE, IS_DEFAULT_SORT, IS_ASCENDING, IS_DEFAULT_CRITERIA, IS_GROUP_CRITERIA, HAS_CUSTOM_CRITERIA_HANDLE_METHOD, HAS_CUSTOM_RESPONSE_METHOD, REQUIRES_I18N) SELECT 'LAST_NAME', 1, 5, 'idmf.user.field.last_name', 'IDMFUsers', 'LAST_NAME', TRUE, TRUE, TRUE, TRUE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, FALSE, FALSE, FALSE, FALSE WHERE NOT EXISTS (SELECT 1 FROM IDMFResourceFields WHERE RESOURCE_ID = 1 AND FIELD_NAME = 'LAST_NAME');
INSERT INTO IDMFResourceFields (FIELD_NAME, RESOURCE_ID, FIELD_INDEX, FIELD_DISPLAY_NAME, TABLE_NAME, DB_COLUMN_NAME, IS_QUERY_COLUMN, IS_VISIBLE, IS_UI_COLUMN, IS_SEARCHABLE, IS_FILTERABLE, IS_MANDATORY, IS_CUSTOMIZABLE, IS_DEFAULT_SORT, IS_ASCENDING, IS_DEFAULT_CRITERIA, IS_GROUP_CRITERIA, HAS_CUSTOM_CRITERIA_HANDLE_METHOD, HAS_CUSTOM_RESPONSE_METHOD, REQUIRES_I18N) SELECT 'ROLE', 1, 6, 'idmf.user.field.role', 'IDMFUsers', 'ROLE', TRUE, TRUE, TRUE, TRUE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, FALSE, FALSE, FALSE, FALSE WHERE NOT EXISTS (SELECT 1 FROM IDMFResourceFields WHERE RESOURCE_ID = 1 AND FIELD_NAME = 'ROLE');
INSERT INTO IDMFResourceFields (FIELD_NAME, RESOURCE_ID, FIELD_INDEX, FIELD_DISPLAY_NAME, TABLE_NAME, DB_COLUMN_NAME, IS_QUERY_COLUMN, IS_VISIBLE, IS_UI_COLUMN, IS_SEARCHABLE, IS_FILTERABLE, IS_MANDATORY, IS_CUSTOMIZABLE, IS_DEFAULT_SORT, IS_ASCENDING, IS_DEFAULT_CRITERIA, IS_GROUP_CRITERIA, HAS_CUSTOM_CRITERIA_HANDLE_METHOD, HAS_CUSTOM_RESPONSE_METHOD, REQUIRES_I18N) SELECT 'STATUS', 1, 7, 'idmf.user.field.status', 'IDMFUsers', 'STATUS', TRUE, TRUE, TRUE, TRUE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, FALSE, FALSE, FALSE, FALSE WHERE NOT EXISTS (SELECT 1 FROM IDMFResourceFields WHERE RESOURCE_ID = 1 AND FIELD_NAME = 'STATUS');
INSERT INTO IDMFResourceFields (FIELD_NAME, RESOURCE_ID, FIELD_INDEX, FIELD_DISPLAY_NAME, TABLE_NAME, DB_COLUMN_NAME, IS_QUERY_COLUMN, IS_VISIBLE, IS_UI_COLUMN, IS_SEARCHABLE, IS_FILTERABLE, IS_MANDATORY, IS_CUSTOMIZABLE, IS_DEFAULT_SORT, IS_ASCENDING, IS_DEFAULT_CRITERIA, IS_GROUP_CRITERIA, HAS_CUSTOM_CRITERIA_HANDLE_METHOD, HAS_CUSTOM_RESPONSE_METHOD, REQUIRES_I18N) SELECT 'CREATED_BY', 1, 8, 'idmf.user.field.created_by', 'IDMFUsers', 'CREATED_BY', TRUE, TRUE, TRUE, TRUE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, FALSE, FALSE, FALSE, FALSE WHERE NOT EXISTS (SELECT 1 FROM IDMFResourceFields WHERE RESOURCE_ID = 1 AND FIELD_NAME = 'CREATED_BY');
INSERT INTO IDMFResourceFields (FIELD_NAME, RESOURCE_ID, FIELD_INDEX, FIELD_DISPLAY_NAME, TABLE_NAME, DB_COLUMN_NAME, IS_QUERY_COLUMN, IS_VISIBLE, IS_UI_COLUMN, IS_SEARCHABLE, IS_FILTERABLE, IS_MANDATORY, IS_CUSTOMIZABLE, IS_DEFAULT_SORT, IS_ASCENDING, IS_DEFAULT_CRITERIA, IS_GROUP_CRITERIA, HAS_CUSTOM_CRITERIA_HANDLE_METHOD, HAS_CUSTOM_RESPONSE_METHOD, REQUIRES_I18N) SELECT 'CREATED_TIME', 1, 9, 'idmf.user.field.created_time', 'IDMFUsers', 'CREATED_TIME', TRUE, TRUE, TRUE, TRUE, FALSE, FALSE, TRUE, FALSE, TRUE, FALSE, FALSE, FALSE, FALSE, FALSE WHERE NOT EXISTS (SELECT 1 FROM IDMFResourceFields WHERE RESOURCE_ID = 1 AND FIELD_NAME = 'CREATED_TIME');
SELECT setval('idmfresources_resource_id_seq', GREATEST((SELECT MAX(RESOURCE_ID) FROM IDMFResources), 1));
-- Multi-tenant console: the states of a client instance (the client table filters by code; reachable and enabled share one)
INSERT INTO FwMSSPClientStatus (STATUS_CODE, STATUS, DISPLAY_NAME) SELECT v.CODE, v.STATUS, v.DISPLAY_NAME FROM (VALUES (0, 'SUCCESS', 'Reachable'), (0, 'ENABLED', 'Enabled'), (1, 'PARTIALLY_REACHABLE', 'Partially reachable'), (2, 'UNREACHABLE', 'Unreachable'), (3, 'INCOMPATIBLE', 'Incompatible version'), (4, 'DISABLED', 'Disabled')) AS v (CODE, STATUS, DISPLAY_NAME) WHERE NOT EXISTS (SELECT 1 FROM FwMSSPClientStatus s WHERE s.STATUS = v.STATUS);
-- Multi-tenant console: the database sync between the console and its clients runs through the console's subscriber, distributor, publisher and executor
INSERT INTO ADSProductParams (PRODUCT_ID, PARAM_NAME, PARAM_VALUE) SELECT p.PRODUCT_ID, v.NAME, v.VALUE FROM ADSProducts p CROSS JOIN (VALUES ('DBSYNC_SUBSCRIBER_CLASS', 'com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPSubscriberImpl'), ('DBSYNC_DISTRIBUTOR_CLASS', 'com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPDistributorImpl'), ('DBSYNC_PUBLISHER_CLASS', 'com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPPublisherImpl'), ('DBSYNC_EXECUTOR_CLASS', 'com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPExecutorImpl')) AS v (NAME, VALUE) WHERE p.PRODUCT_NAME = 'SelfService' AND NOT EXISTS (SELECT 1 FROM ADSProductParams x WHERE x.PRODUCT_ID = p.PRODUCT_ID AND x.PARAM_NAME = v.NAME);
-- Servlet API paths of this part (product SelfService): the multi-tenant console's client, technician, licence, dashboard and reverse-proxy settings (administrators only), and the identity manager's file echo and render helper
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_URL, CLASS_NAME, MTCALL_VALUE) SELECT p.PRODUCT_ID, v.API_URL, v.CLASS_NAME, NULL FROM ADSProducts p CROSS JOIN (VALUES
('/ServletAPI/mssp/integration', 'com.calvodex.ads.fw.onpremise.mssp.integration.MSSPIntegrationSettingsAPI'),
('/ServletAPI/mssp/technician', 'com.calvodex.ads.fw.onpremise.mssp.technician.api.OnPremMSSPTechnicianAPI'),
('/ServletAPI/mssp/license', 'com.calvodex.ads.fw.onpremise.mssp.license.MSSPLicenseAPI'),
('/ServletAPI/mssp/clientLicense', 'com.calvodex.ads.fw.onpremise.mssp.license.ClientLicenseAPI'),
('/ServletAPI/mssp/dashboard', 'com.calvodex.ads.fw.onpremise.mssp.dashboard.api.MSSPDashboardAPI'),
('/ServletAPI/mssp/reverseProxy', 'com.calvodex.ads.fw.onpremise.mssp.reverseproxy.MSSPReverseProxyAPI'),
('/ServletAPI/iamapps/file', 'com.calvodex.idmf.fw.iamapps.client.common.FileParserServlet')
) AS v (API_URL, CLASS_NAME) WHERE p.PRODUCT_NAME = 'SelfService' AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_URL = v.API_URL);
INSERT INTO ADSSPOperationURLs (ACTION_URL, ACTION_ID) SELECT v.URL, 4 FROM (VALUES ('/ServletAPI/mssp/integration'), ('/ServletAPI/mssp/technician'), ('/ServletAPI/mssp/license'), ('/ServletAPI/mssp/clientLicense'), ('/ServletAPI/mssp/dashboard'), ('/ServletAPI/mssp/reverseProxy')) AS v (URL) WHERE NOT EXISTS (SELECT 1 FROM ADSSPOperationURLs u WHERE u.ACTION_URL = v.URL);
-- The console's built-in administrators are the identity manager's super admins
INSERT INTO IDMFUsers (USER_ID, LOGIN_NAME, DISPLAY_NAME, ROLE, STATUS, CREATED_BY, CREATED_TIME) SELECT l.USER_ID, l.NAME, l.NAME, 'Super Admin', 'ACTIVE', '-', 0 FROM AaaLogin l WHERE l.NAME = 'admin' AND NOT EXISTS (SELECT 1 FROM IDMFUsers u WHERE u.USER_ID = l.USER_ID);
-- Console database sync: the events API of this product and of each client product (SubscriberImpl/MSSPSubscriberImpl call FETCH_EVENTS or MSSP_FETCH_EVENTS of the client; its /RestAPI/WC/MSSPSync answers through MSSPDistributionAPI)
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, CLASS_NAME, MTCALL_VALUE, IS_HS_REQUIRED) SELECT p.PRODUCT_ID, v.API_NAME, '/RestAPI/WC/MSSPSync', 'com.calvodex.ads.fw.onpremise.mssp.dbsync.MSSPDistributionAPI', v.MTCALL_VALUE, TRUE FROM ADSProducts p CROSS JOIN (VALUES ('FETCH_EVENTS', 'fetchEvents'), ('MSSP_FETCH_EVENTS', 'fetchEvents'), ('SYNC_NOW', 'synchronizeNow'), ('MSSP_SYNC_NOW', 'synchronizeNow')) AS v (API_NAME, MTCALL_VALUE) WHERE (p.PRODUCT_NAME = 'SelfService' OR p.PRODUCT_ID IN (SELECT CLIENT_ID FROM FwMSSPClients)) AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_NAME = v.API_NAME);
-- The handshake-key check that a client or console, called with this server's key, posts back here (HSKeyAuthenticator)
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, CLASS_NAME, IS_HS_REQUIRED) SELECT p.PRODUCT_ID, 'HSKEY_AUTHENTICATOR', '/servlet/HSKeyAuthenticator', 'com.calvodex.ads.fw.api.HSKeyAuthenticator', FALSE FROM ADSProducts p WHERE p.PRODUCT_NAME = 'SelfService' AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_NAME = 'HSKEY_AUTHENTICATOR');
-- Console database sync: the products of a client (module ProductSync, MSSPExecutorImpl reads the product's name as ProductId) become the client's components on the console
INSERT INTO ADSDBSyncModules (MODULE_NAME, TABLE_NAME) SELECT 'ProductSync', 'ADSProducts' WHERE NOT EXISTS (SELECT 1 FROM ADSDBSyncModules WHERE MODULE_NAME = 'ProductSync');
INSERT INTO ADSDBSyncModuleColumns (MODULE_ID, COLUMN_NAME, MODULE_COLUMN_NAME, IS_UNIQUE) SELECT m.MODULE_ID, 'PRODUCT_NAME', 'ProductId', TRUE FROM ADSDBSyncModules m WHERE m.MODULE_NAME = 'ProductSync' AND NOT EXISTS (SELECT 1 FROM ADSDBSyncModuleColumns c WHERE c.MODULE_ID = m.MODULE_ID);
-- Multi-tenant console: the reverse proxy starts disabled, on plain http
INSERT INTO FwMSSPReverseProxyConfig (PROTOCOL, PORT, IS_ENABLED) SELECT 'http', 80, FALSE WHERE NOT EXISTS (SELECT 1 FROM FwMSSPReverseProxyConfig);
-- Console technicians: the technician APIs of this product and of each client product (CentralisedTechnicianHandler calls CREATE/MODIFY/DELETE/ENABLE_DISABLE_TECHNICIAN of the client; ClientTechnicianAPI answers them)
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, CLASS_NAME, MTCALL_VALUE, IS_HS_REQUIRED) SELECT p.PRODUCT_ID, v.API_NAME, '/RestAPI/WC/ClientTechnician', 'com.calvodex.ads.fw.onpremise.mssp.technician.client.api.ClientTechnicianAPI', v.MTCALL_VALUE, TRUE FROM ADSProducts p CROSS JOIN (VALUES ('CREATE_TECHNICIAN', 'addTechnician'), ('MODIFY_TECHNICIAN', 'updateTechnician'), ('DELETE_TECHNICIAN', 'deleteTechnician'), ('ENABLE_DISABLE_TECHNICIAN', 'enableDisableTechnician')) AS v (API_NAME, MTCALL_VALUE) WHERE (p.PRODUCT_NAME = 'SelfService' OR p.PRODUCT_ID IN (SELECT CLIENT_ID FROM FwMSSPClients)) AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_NAME = v.API_NAME);
-- Data-security part: the product's row, and the integration API that a central console calls with this server's handshake
-- key (RestAPIKey) at /RestAPI/<name>, one row a method (FAPAPIAuthorization checks the user); the web client's
-- /RestAPI/WC/GetDashboard is open to the administrator (role 1, DSPADSRestAPIHandler).
INSERT INTO ADSProducts (PRODUCT_NAME, DISPLAY_NAME, TAG_NAME) SELECT 'DataSecurity', 'DataSecurity', 'DataSecurity' WHERE NOT EXISTS (SELECT 1 FROM ADSProducts WHERE PRODUCT_NAME = 'DataSecurity') AND current_setting('server.product', true) = 'DataSecurity';
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, CLASS_NAME, MTCALL_VALUE, IS_HS_REQUIRED) SELECT p.PRODUCT_ID, v.API_NAME, v.API_URL, v.CLASS_NAME, v.MTCALL_VALUE, v.HS FROM ADSProducts p CROSS JOIN (VALUES
 ('GetDashboard', '/RestAPI/GetDashboard', 'com.calvodex.fap.api.GetDashboard', 'loadContainers', TRUE),
 ('GetDashboard', '/RestAPI/GetDashboard', 'com.calvodex.fap.api.GetDashboard', 'loadComponent', TRUE),
 ('GetDashboard', '/RestAPI/GetDashboard', 'com.calvodex.fap.api.GetDashboard', 'getAllWidgets', TRUE),
 ('GetURIResponse', '/RestAPI/GetURIResponse', 'com.calvodex.fap.api.GetURIResponse', 'execute', TRUE),
 ('CentralisedTechnicianAPI', '/RestAPI/CentralisedTechnicianAPI', 'com.calvodex.fap.api.CentralisedTechnicianAPI', 'createTechnician', TRUE),
 ('CentralisedTechnicianAPI', '/RestAPI/CentralisedTechnicianAPI', 'com.calvodex.fap.api.CentralisedTechnicianAPI', 'modifyTechnician', TRUE),
 ('CentralisedTechnicianAPI', '/RestAPI/CentralisedTechnicianAPI', 'com.calvodex.fap.api.CentralisedTechnicianAPI', 'enableDisableTechnician', TRUE),
 ('CentralisedTechnicianAPI', '/RestAPI/CentralisedTechnicianAPI', 'com.calvodex.fap.api.CentralisedTechnicianAPI', 'deleteTechnician', TRUE),
 ('GetDashboard', '/RestAPI/WC/GetDashboard', 'com.calvodex.fap.api.GetDashboard', 'loadContainers', FALSE),
 ('GetDashboard', '/RestAPI/WC/GetDashboard', 'com.calvodex.fap.api.GetDashboard', 'loadComponent', FALSE)
) AS v (API_NAME, API_URL, CLASS_NAME, MTCALL_VALUE, HS) WHERE p.PRODUCT_NAME = 'DataSecurity' AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_URL = v.API_URL AND a.MTCALL_VALUE = v.MTCALL_VALUE);
INSERT INTO DSPADSAPIROLEIDMAPPING (API_ID, ALLOWED_ROLE_ID) SELECT a.API_ID, 1 FROM ADSProductAPIs a JOIN ADSProducts p ON p.PRODUCT_ID = a.PRODUCT_ID WHERE p.PRODUCT_NAME = 'DataSecurity' AND a.API_URL LIKE '/RestAPI/WC/%' AND NOT EXISTS (SELECT 1 FROM DSPADSAPIROLEIDMAPPING m WHERE m.API_ID = a.API_ID);
-- Licence expiry alarm: the schedule that the notification settings switch on and off (MailServerHandler, LicenseExpirySchedule) runs the framework's alarm task daily on the reminder days of ADSLicenseExpiration
INSERT INTO TaskEngine_Task (TASK_NAME, CLASS_NAME) VALUES ('LicenseExpiryAlarmTask', 'com.calvodex.ads.fw.onpremise.mssp.license.MSSPLicenseAlarmTask') ON CONFLICT DO NOTHING;
INSERT INTO Schedule (SCHEDULE_NAME) VALUES ('LicenseExpirySchedule') ON CONFLICT DO NOTHING;
INSERT INTO Calendar (SCHEDULE_ID, REPEAT_FREQUENCY, TIME_OF_DAY) SELECT s.SCHEDULE_ID, 'DAILY', 32400 FROM Schedule s WHERE s.SCHEDULE_NAME = 'LicenseExpirySchedule' ON CONFLICT DO NOTHING;
INSERT INTO Scheduled_Task (SCHEDULE_ID, TASK_ID, ADMIN_STATUS) SELECT s.SCHEDULE_ID, t.TASK_ID, 4 FROM Schedule s, TaskEngine_Task t WHERE s.SCHEDULE_NAME = 'LicenseExpirySchedule' AND t.TASK_NAME = 'LicenseExpiryAlarmTask' AND NOT EXISTS (SELECT 1 FROM Scheduled_Task x WHERE x.SCHEDULE_ID = s.SCHEDULE_ID AND x.TASK_ID = t.TASK_ID);
INSERT INTO Task_Input (SCHEDULE_ID, TASK_ID, SCHEDULE_TIME, ADMIN_STATUS) SELECT s.SCHEDULE_ID, t.TASK_ID, date_trunc('day', now()) + interval '1 day 9 hours', 4 FROM Schedule s, TaskEngine_Task t WHERE s.SCHEDULE_NAME = 'LicenseExpirySchedule' AND t.TASK_NAME = 'LicenseExpiryAlarmTask' AND NOT EXISTS (SELECT 1 FROM Task_Input x WHERE x.SCHEDULE_ID = s.SCHEDULE_ID AND x.TASK_ID = t.TASK_ID);
-- Identity manager applications: the Active Directory application finds a user's account in the other domain by the logon name (sAMAccountName) of his own domain's account, without the domain name; a configuration made from it starts with these as its account-linking settings
UPDATE IDMFPasswordSyncProps SET DEFAULT_DIR_ATTRIB_MAPPING = '[{"DIRECTORY_TAG_NAME":"ActiveDirectory","ATTRIBUTE_NAME":"sAMAccountName","PRIORITY":1}]' WHERE APP_ID = 1 AND DEFAULT_DIR_ATTRIB_MAPPING IS NULL;
UPDATE IDMFApplicationProps SET DEF_APP_ATTRIB_LIST = '{"1":"sAMAccountName"}', EXCLUDE_DOMAIN_NAME_BY_DEF = TRUE WHERE APP_ID = 1 AND DEF_APP_ATTRIB_LIST IS NULL;
-- Identity manager directories: the attributes of the Active Directory users that an application's accounts are matched by (the logon name; the mail, the single sign-on applications' default)
UPDATE IDMFDirectoryTypes SET ATTRIBUTE_HANDLER_CLASS = 'com.calvodex.idmf.fw.directory.ad.IDMADAppAttributesImpl' WHERE TAG_NAME = 'ActiveDirectory' AND ATTRIBUTE_HANDLER_CLASS IS NULL;
INSERT INTO IDMFAttributes (DISPLAY_NAME, DIRECTORY_TYPE_ID, ATTRIBUTE_NAME, DATA_TYPE, OBJECT_TYPE, IS_MULTI_VALUED, IS_CUSTOM) SELECT v.NAME, t.DIRECTORY_TYPE_ID, v.NAME, 'String', 'user', FALSE, FALSE FROM IDMFDirectoryTypes t CROSS JOIN (VALUES ('sAMAccountName'), ('mail')) AS v (NAME) WHERE t.TAG_NAME = 'ActiveDirectory' AND NOT EXISTS (SELECT 1 FROM IDMFAttributes a WHERE a.DIRECTORY_TYPE_ID = t.DIRECTORY_TYPE_ID AND a.ATTRIBUTE_NAME = v.NAME);
-- Load-balanced cluster: the product's handler of the messages that the other nodes send (licence, dictionaries, attachments, access URL, log forwarding).
INSERT INTO ADSProductParams (PRODUCT_ID, PARAM_NAME, PARAM_VALUE) SELECT p.PRODUCT_ID, 'CLUSTER_MESSAGE_LISTENER', 'com.calvodex.adssp.server.clustering.SSPClusterMessageListener' FROM ADSProducts p WHERE p.PRODUCT_NAME = 'SelfService' AND NOT EXISTS (SELECT 1 FROM ADSProductParams x WHERE x.PRODUCT_ID = p.PRODUCT_ID AND x.PARAM_NAME = 'CLUSTER_MESSAGE_LISTENER');

-- ===== Data-security part: file servers and web gateways =====
-- The web gateway list (casb_1): its data class and columns.
INSERT INTO DspEmberTableDataMethods (CLASS_NAME, TABLE_TYPE, TABLE_ID) SELECT 'com.me.dsp.casb.op.component.embertable.listserver.ListServersET', 1, 3001 WHERE NOT EXISTS (SELECT 1 FROM DspEmberTableDataMethods m WHERE m.TABLE_ID = 3001);
INSERT INTO DspTableColumnConfiguration (TABLE_ID, COLUMN_INDEX, COLUMN_DISPLAY_NAME, COLUMN_VALUE, RETURN_TYPE, IS_SORT_ENABLED, IS_SEARCH_ENABLED, IS_VISIBLE, IS_MANDATORY, IS_UNIQUE, IS_DYNAMIC, IS_EXPORTABLE, IS_BUILTIN) SELECT 3001, v.I, v.D, v.V, 'Text', v.I > 0, v.I > 0, TRUE, v.I <= 1, FALSE, FALSE, v.I > 0, TRUE FROM (VALUES
(0, 'CHECKBOX', 'SOURCE_ID'), (1, 'Gateway', 'ALIAS'), (2, 'Source', 'SOURCE_NAME'), (3, 'Port', 'PROXY_PORT'), (4, 'Operating System', 'HOST_OS'), (5, 'Status', 'STATUS'), (6, 'Enabled', 'IS_ENABLED'))
AS v (I, D, V) WHERE NOT EXISTS (SELECT 1 FROM DspTableColumnConfiguration c WHERE c.TABLE_ID = 3001 AND c.COLUMN_VALUE = v.V);
UPDATE DspEmberTableDetails SET SELECTCOLUMN = 'SOURCE_ID', SORTCOLUMN = 'ALIAS' WHERE EMBER_TABLE_ID = 3001 AND SORTCOLUMN = '';
-- The shares of a file server (table 36): its columns and sort column.
INSERT INTO DspTableColumnConfiguration (TABLE_ID, COLUMN_INDEX, COLUMN_DISPLAY_NAME, COLUMN_VALUE, RETURN_TYPE, IS_SORT_ENABLED, IS_SEARCH_ENABLED, IS_VISIBLE, IS_MANDATORY, IS_UNIQUE, IS_DYNAMIC, IS_EXPORTABLE, IS_BUILTIN) SELECT 36, v.I, v.D, v.V, 'Text', v.I > 0, v.I > 0, TRUE, v.I <= 1, FALSE, FALSE, v.I > 0, TRUE FROM (VALUES
(0, 'CHECKBOX', 'SHARE_ID'), (1, 'Name', 'OBJECT_NAME'), (2, 'Type', 'OBJECT_TYPE'), (3, 'Local Path', 'LOCAL_PATH'), (4, 'Location', 'LOCATION'))
AS v (I, D, V) WHERE NOT EXISTS (SELECT 1 FROM DspTableColumnConfiguration c WHERE c.TABLE_ID = 36 AND c.COLUMN_VALUE = v.V);
UPDATE DspEmberTableDetails SET SELECTCOLUMN = 'SHARE_ID', SORTCOLUMN = 'OBJECT_NAME' WHERE EMBER_TABLE_ID = 36 AND SORTCOLUMN = '';
-- File analysis: the disk usage collector (CollectorTypeEnum DISK_USAGE_COLLECTOR, collector 2) and its table, kept in PostgreSQL for all
-- servers (FileAnalysisViewUtil.getDiskUsage reads it by SQL); the drive and the scan of each reported row (the drive alert reads DriveLetter).
INSERT INTO DSPTablePrefixes (TEMPLATE_TABLE_NAME, STORAGE_TYPE, TABLE_PREFIX, IS_SERVER_BASED_TABLE, MODULE_ID, ON_SERVER_DELETE, META_TABLE) SELECT 'DspFANDiskUsageReport', 1, 'DspFANDiskUsageReport', FALSE, 2, FALSE, FALSE WHERE NOT EXISTS (SELECT 1 FROM DSPTablePrefixes WHERE TABLE_PREFIX = 'DspFANDiskUsageReport');
INSERT INTO DataCollectors (COLLECTOR_ID, COLLECTOR_TYPE, ALIAS_NAME, DISPLAY_NAME, IS_ENABLED, RETAIN_HISTORIC_DATA, PREFIX_ID, JAVA_CLASS_NAME) SELECT 2, 1, 'DiskUsage', 'dsp.fileanalysis.display_name.disk_usage', TRUE, TRUE, p.PREFIX_ID, 'com.calvodex.dsp.fileanalysis.objects.datacollection.DiskUsageCollector' FROM DSPTablePrefixes p WHERE p.TABLE_PREFIX = 'DspFANDiskUsageReport' AND NOT EXISTS (SELECT 1 FROM DataCollectors WHERE COLLECTOR_ID = 2);
INSERT INTO DspEventRuleVariableMapping (EVENT_VARIABLE_MAPPING_ID, EVENT_KEY, DISPLAY_NAME, COLUMN_VALUE) SELECT v.I, v.K, v.K, v.C FROM (VALUES (2001, 'ReportGenerationID', 'REPORT_GENERATION_ID'), (2002, 'DriveLetter', 'DRIVE')) AS v (I, K, C) WHERE NOT EXISTS (SELECT 1 FROM DspEventRuleVariableMapping m WHERE m.COLUMN_VALUE = v.C);
-- Incident profiles of file analysis (module 2): its two kinds of alert (AnalysisProcessTask: disk usage and metadata), named
-- as their collectors, with the rule variable set of file-analysis incidents (IncidentsConfigManager: FILE_ANALYSIS).
INSERT INTO DspDisplayVariableSets (VARIABLE_SET_KEY) SELECT 'FILE_ANALYSIS' WHERE NOT EXISTS (SELECT 1 FROM DspDisplayVariableSets WHERE VARIABLE_SET_KEY = 'FILE_ANALYSIS');
INSERT INTO DspProfileTypes (PROFILE_TYPE_ID, MODULE_ID, PROFILE_TYPE_DISPLAY_NAME, UNIQUE_ID, RULE_VARIABLE_SET_ID) SELECT v.I, 2, v.D, v.I, s.VARIABLE_SET_ID FROM (VALUES (1, 'dsp.fileanalysis.display_name.meta_data'), (2, 'dsp.fileanalysis.display_name.disk_usage')) AS v (I, D)
JOIN DspDisplayVariableSets s ON s.VARIABLE_SET_KEY = 'FILE_ANALYSIS' WHERE NOT EXISTS (SELECT 1 FROM DspProfileTypes t WHERE t.PROFILE_TYPE_ID = v.I);
-- Incident profiles of risk analysis (module 3): the two types RAIncidentProfileValidator names, 10 for file server shares and 11 for
-- OneDrive, with their data sources' names (RAReportView); no file names their rule variable set.
INSERT INTO DspProfileTypes (PROFILE_TYPE_ID, MODULE_ID, PROFILE_TYPE_DISPLAY_NAME, UNIQUE_ID) SELECT v.I, 3, v.D, v.I FROM (VALUES (10, 'dsp.risk_analysis.dashboard.source.file_server'), (11, 'dsp.risk_analysis.dashboard.source.onedrive')) AS v (I, D)
WHERE NOT EXISTS (SELECT 1 FROM DspProfileTypes t WHERE t.PROFILE_TYPE_ID = v.I);
-- The incident profiles list (FAN_23): the columns of each listed profile (DspIncidentsHandler.getIncidentListFromDataObjectCriteria).
INSERT INTO DspTableColumnConfiguration (TABLE_ID, COLUMN_INDEX, COLUMN_DISPLAY_NAME, COLUMN_VALUE, RETURN_TYPE, IS_SORT_ENABLED, IS_SEARCH_ENABLED, IS_VISIBLE, IS_MANDATORY, IS_UNIQUE, IS_DYNAMIC, IS_EXPORTABLE, IS_BUILTIN) SELECT 2123, v.I, v.D, v.V, 'Text', v.I > 0, v.I > 0, TRUE, v.I <= 1, FALSE, FALSE, v.I > 0, TRUE FROM (VALUES
(0, 'CHECKBOX', 'INCIDENT_ID'), (1, 'Name', 'INCIDENT_NAME'), (2, 'Source', 'SOURCE'), (3, 'Enabled', 'IS_ENABLED'), (4, 'Modified', 'MODIFICATION_TIME'))
AS v (I, D, V) WHERE NOT EXISTS (SELECT 1 FROM DspTableColumnConfiguration c WHERE c.TABLE_ID = 2123 AND c.COLUMN_VALUE = v.V);
UPDATE DspEmberTableDetails SET SELECTCOLUMN = 'INCIDENT_ID', SORTCOLUMN = 'INCIDENT_NAME' WHERE EMBER_TABLE_ID = 2123 AND SORTCOLUMN = '';
-- The file-analysis incidents table of the incidents configuration (ANI_2): its rows carry INCIDENT_ID and INCIDENT_NAME (IncidentsConfigManager.incidentDetails).
INSERT INTO DspTableColumnConfiguration (TABLE_ID, COLUMN_INDEX, COLUMN_DISPLAY_NAME, COLUMN_VALUE, RETURN_TYPE, IS_SORT_ENABLED, IS_SEARCH_ENABLED, IS_VISIBLE, IS_MANDATORY, IS_UNIQUE, IS_DYNAMIC, IS_EXPORTABLE, IS_BUILTIN) SELECT 2302, v.I, v.D, v.V, 'Text', v.I > 0, v.I > 0, TRUE, TRUE, FALSE, FALSE, v.I > 0, TRUE FROM (VALUES
(0, 'CHECKBOX', 'INCIDENT_ID'), (1, 'Name', 'INCIDENT_NAME')) AS v (I, D, V) WHERE NOT EXISTS (SELECT 1 FROM DspTableColumnConfiguration c WHERE c.TABLE_ID = 2302 AND c.COLUMN_VALUE = v.V);
UPDATE DspEmberTableDetails SET SELECTCOLUMN = 'INCIDENT_ID', SORTCOLUMN = 'INCIDENT_NAME' WHERE EMBER_TABLE_ID = 2302 AND SORTCOLUMN = '';
-- Incident responses (DspIncidentsHandler saves them by type name, DspIncidentResponseManager runs the CLASS_NAME of the server's
-- own, RESPONSE_SIDE_ID 1; the user notice has no server class and goes to the endpoint agent, side 2 and category 2); e-mail is type 1.
INSERT INTO DspIncidentResponseTypes (RESPONSE_TYPE_ID, RESPONSE_TYPE_NAME, RESPONSE_TABLE_NAME, RESPONSE_SIDE_ID, RESPONSE_CATEGORY_ID, CLASS_NAME) SELECT v.I, v.N, v.T, v.S, v.C, v.K FROM (VALUES
(1, 'Email', 'DspEmailResponse', 1, NULL, 'com.calvodex.dsp.framework.component.incidents.response.MailResponse'),
(2, 'Script', 'DspScriptResponse', 1, NULL, 'com.calvodex.dsp.framework.component.incidents.response.ScriptResponse'),
(3, 'Move or Delete', 'DspMoveDeleteResponse', 1, NULL, 'com.calvodex.dsp.framework.component.incidents.response.MoveDeleteResponse'),
(4, 'Block USB', 'DspUsbResponse', 1, NULL, 'com.calvodex.dsp.framework.component.incidents.response.BlockUSBResponse'),
(5, 'Notify User', 'DspNotifyUserResponse', 2, 2, NULL)) AS v (I, N, T, S, C, K) WHERE NOT EXISTS (SELECT 1 FROM DspIncidentResponseTypes r WHERE r.RESPONSE_TYPE_NAME = v.N);
-- ===== Log part: device summaries =====
-- The device summary layout (the layout name ELADashboardAdapter checks) with one tab shown for every device
-- (IS_DEFAULT_TAB of ADSLayoutTabToDeviceTypeMapping, read by DeviceSummaryDataHandler), and the tab's container
-- holding the machine summary widget: a database table widget (DBBasedReportTable) whose query runs
-- MachineSummaryQueryHandler; its rows' label and value columns are the widget's request parameters. The web
-- client loads the layout, its containers and their widgets at /servletAPI/deviceSummary/<method> (LayoutAPI,
-- which the layout adapter authorizes for this layout by its name), opened by the device screens' actions. The
-- status of a device that waits for its log forwarding to be set up (CommonErrorCodes.CONFIGURE_LOGFWD) gets its text.
INSERT INTO ADSLayout (LAYOUT_NAME) SELECT 'ads.home.layout.name.devicesummary' WHERE EXISTS (SELECT 1 FROM AaaLogin l WHERE l.NAME = 'admin' AND l.DOMAINNAME = 'EventLog Authentication') AND NOT EXISTS (SELECT 1 FROM ADSLayout a WHERE a.LAYOUT_NAME = 'ads.home.layout.name.devicesummary');
INSERT INTO ADSLayoutTabs (LAYOUT_ID, TAB_NAME, IS_TRANSLATION_NEEDED) SELECT a.LAYOUT_ID, 'Summary', FALSE FROM ADSLayout a WHERE a.LAYOUT_NAME = 'ads.home.layout.name.devicesummary' AND NOT EXISTS (SELECT 1 FROM ADSLayoutTabs t WHERE t.LAYOUT_ID = a.LAYOUT_ID);
INSERT INTO ADSLayoutTabToDeviceTypeMapping (PRIORITY, IS_DEFAULT_TAB, TAB_ID) SELECT 1, TRUE, t.TAB_ID FROM ADSLayoutTabs t JOIN ADSLayout a ON a.LAYOUT_ID = t.LAYOUT_ID WHERE a.LAYOUT_NAME = 'ads.home.layout.name.devicesummary' AND NOT EXISTS (SELECT 1 FROM ADSLayoutTabToDeviceTypeMapping m WHERE m.TAB_ID = t.TAB_ID);
INSERT INTO ADSLayoutContainers (LAYOUT_ID, CONTAINER_NAME, IS_TRANSLATION_NEEDED, WIDTH) SELECT a.LAYOUT_ID, 'Machine summary', FALSE, 12 FROM ADSLayout a WHERE a.LAYOUT_NAME = 'ads.home.layout.name.devicesummary' AND NOT EXISTS (SELECT 1 FROM ADSLayoutContainers c WHERE c.LAYOUT_ID = a.LAYOUT_ID);
INSERT INTO ADSTabVsContainer (TAB_ID, CONTAINER_ID, PRIORITY_ID) SELECT t.TAB_ID, c.CONTAINER_ID, 1 FROM ADSLayout a JOIN ADSLayoutTabs t ON t.LAYOUT_ID = a.LAYOUT_ID JOIN ADSLayoutContainers c ON c.LAYOUT_ID = a.LAYOUT_ID WHERE a.LAYOUT_NAME = 'ads.home.layout.name.devicesummary' ON CONFLICT DO NOTHING;
INSERT INTO ADSContainerVsType (CONTAINER_ID, TYPE) SELECT c.CONTAINER_ID, 'table' FROM ADSLayout a JOIN ADSLayoutContainers c ON c.LAYOUT_ID = a.LAYOUT_ID WHERE a.LAYOUT_NAME = 'ads.home.layout.name.devicesummary' AND NOT EXISTS (SELECT 1 FROM ADSContainerVsType x WHERE x.CONTAINER_ID = c.CONTAINER_ID);
WITH q AS (INSERT INTO DashBoardQueries (SQL_TYPE) SELECT 1 WHERE EXISTS (SELECT 1 FROM ADSLayout a WHERE a.LAYOUT_NAME = 'ads.home.layout.name.devicesummary') AND NOT EXISTS (SELECT 1 FROM DashboardDBQueries d WHERE d.QUERY_HANDLER_CLASS = 'com.calvodex.ela.server.devices.snapshot.data.query.handler.MachineSummaryQueryHandler') RETURNING ID)
INSERT INTO DashboardDBQueries (QUERY_ID, QUERY_HANDLER_CLASS) SELECT q.ID, 'com.calvodex.ela.server.devices.snapshot.data.query.handler.MachineSummaryQueryHandler' FROM q;
WITH g AS (INSERT INTO DashboardBodyWidgetGraphs (QUERY_ID) SELECT d.QUERY_ID FROM DashboardDBQueries d WHERE d.QUERY_HANDLER_CLASS = 'com.calvodex.ela.server.devices.snapshot.data.query.handler.MachineSummaryQueryHandler' AND NOT EXISTS (SELECT 1 FROM DashboardBodyWidgetGraphs x WHERE x.QUERY_ID = d.QUERY_ID) RETURNING GRAPH_ID)
INSERT INTO DashboardBodyWidgets (GRAPH_ID) SELECT g.GRAPH_ID FROM g;
INSERT INTO ADSModuleVsComponent (MODULE_ID, MODULE_TABLE_NAME, CRITERIA_COLUMN, REQUIRED_COLUMN, COMPONENT_NAME, COMPONENT_DISPLAY_NAME) SELECT m.MODULE_ID, 'DashboardBodyWidgets', 'WIDGET_ID', 'WIDGET_ID', CAST(w.WIDGET_ID AS TEXT), 'Machine summary'
FROM ADSLayoutModules m, DashboardBodyWidgets w JOIN DashboardBodyWidgetGraphs g ON g.GRAPH_ID = w.GRAPH_ID JOIN DashboardDBQueries d ON d.QUERY_ID = g.QUERY_ID WHERE m.NAME = 'DBBasedReportTable' AND d.QUERY_HANDLER_CLASS = 'com.calvodex.ela.server.devices.snapshot.data.query.handler.MachineSummaryQueryHandler'
AND NOT EXISTS (SELECT 1 FROM ADSModuleVsComponent x WHERE x.MODULE_TABLE_NAME = 'DashboardBodyWidgets' AND x.COMPONENT_DISPLAY_NAME = 'Machine summary');
INSERT INTO ADSContainerVsComponent (CONTAINER_ID, MODULE_ID, COMPONENT_ID) SELECT c.CONTAINER_ID, x.MODULE_ID, x.COMPONENT_ID FROM ADSLayout a JOIN ADSLayoutContainers c ON c.LAYOUT_ID = a.LAYOUT_ID, ADSModuleVsComponent x
WHERE a.LAYOUT_NAME = 'ads.home.layout.name.devicesummary' AND x.MODULE_TABLE_NAME = 'DashboardBodyWidgets' AND x.COMPONENT_DISPLAY_NAME = 'Machine summary' ON CONFLICT DO NOTHING;
INSERT INTO DashboardWidgetVsParams (PARAM_NAME, PARAM_VALUE, COMPONENT_ID, PARAM_TYPE, TARGET) SELECT v.N, v.V, x.COMPONENT_ID, 0, 1 FROM ADSModuleVsComponent x CROSS JOIN (VALUES ('type', 'table'), ('XCOLUMN', 'name'), ('YCOLUMN', 'value'), ('NO_COLUMNS', 'true')) AS v (N, V)
WHERE x.MODULE_TABLE_NAME = 'DashboardBodyWidgets' AND x.COMPONENT_DISPLAY_NAME = 'Machine summary' AND NOT EXISTS (SELECT 1 FROM DashboardWidgetVsParams p WHERE p.COMPONENT_ID = x.COMPONENT_ID AND p.PARAM_NAME = v.N);
INSERT INTO ADSProductAPIs (PRODUCT_ID, API_NAME, API_URL, CLASS_NAME) SELECT p.PRODUCT_ID, 'deviceSummary', '/servletAPI/deviceSummary', 'com.calvodex.ads.fw.common.layout.LayoutAPI' FROM ADSProducts p WHERE p.PRODUCT_NAME = 'Server' AND NOT EXISTS (SELECT 1 FROM ADSProductAPIs a WHERE a.PRODUCT_ID = p.PRODUCT_ID AND a.API_URL = '/servletAPI/deviceSummary');
INSERT INTO ADSActionVsAPI (ACTION_ID, API_ID) SELECT a.ACTION_ID, p.API_ID FROM ADSActions a, ADSProductAPIs p WHERE a.ACTION_NAME IN ('WINDOWS_DEVICES', 'SYSLOG_DEVICES') AND p.API_URL = '/servletAPI/deviceSummary' AND NOT EXISTS (SELECT 1 FROM ADSActionVsAPI x WHERE x.ACTION_ID = a.ACTION_ID AND x.API_ID = p.API_ID);
INSERT INTO ADSResponseStatusCodes (STATUS_CODE, DISPLAYTEXT) SELECT 6658, 'itsf.statuscode.displaytext.device.configurelogfwd' WHERE NOT EXISTS (SELECT 1 FROM ADSResponseStatusCodes WHERE STATUS_CODE = 6658);
