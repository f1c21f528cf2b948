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
-- application's own domain, initial password admin, profiles as AddOrUpdateTechnician gives them.
-- The password is stored as AuthUtil hashes an MD5 password: Base64 of the digest of password and salt.
WITH u AS (INSERT INTO AaaUser (FIRST_NAME) SELECT 'admin' WHERE NOT EXISTS (SELECT 1 FROM AaaLogin WHERE NAME = 'admin' AND DOMAINNAME = 'EventLog Authentication') RETURNING USER_ID), us AS (INSERT INTO AaaUserStatus (USER_ID, STATUS, UPDATEDTIME) SELECT USER_ID, 'ACTIVE', 0 FROM u), l AS (INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) SELECT USER_ID, 'admin', 'EventLog Authentication' FROM u RETURNING LOGIN_ID), a AS (INSERT INTO AaaAccount (LOGIN_ID, SERVICE_ID, ACCOUNTPROFILE_ID) SELECT l.LOGIN_ID, s.SERVICE_ID, p.ACCOUNTPROFILE_ID FROM l, AaaService s, AaaAccAdminProfile p WHERE s.NAME = 'System' AND p.NAME = 'Profile 2' RETURNING ACCOUNT_ID), ast AS (INSERT INTO AaaAccountStatus (ACCOUNT_ID, STATUS, UPDATEDTIME) SELECT ACCOUNT_ID, 'ACTIVE', 0 FROM a), k AS (SELECT md5(random()::text) AS SALT FROM u), pw AS (INSERT INTO AaaPassword (PASSWORD, SALT, ALGORITHM, PASSWDPROFILE_ID) SELECT encode(decode(md5('admin' || k.SALT), 'hex'), 'base64'), k.SALT, 'MD5', p.PASSWDPROFILE_ID FROM k, AaaPasswordProfile p WHERE p.NAME = 'Profile 2' RETURNING PASSWORD_ID), ps AS (INSERT INTO AaaPasswordStatus (PASSWORD_ID, STATUS, UPDATEDTIME) SELECT PASSWORD_ID, 'ACTIVE', 0 FROM pw), ap AS (INSERT INTO AaaAccPassword (ACCOUNT_ID, PASSWORD_ID) SELECT a.ACCOUNT_ID, pw.PASSWORD_ID FROM a, pw) INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT a.ACCOUNT_ID, r.ROLE_ID FROM a, AaaRole r WHERE r.NAME = 'Administrator';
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

-- ===== Log part: log-source configuration and scheduled collection =====

-- ===== Log part: detection, search, reports, users and settings =====

-- ===== Log part: intake, engines and bundled modules =====

-- ===== Log part: distributed servers and command-line tools =====

-- ===== Data-security part =====

-- ===== Self-service part =====

-- ===== Self-service part: identity framework and app integrations =====
