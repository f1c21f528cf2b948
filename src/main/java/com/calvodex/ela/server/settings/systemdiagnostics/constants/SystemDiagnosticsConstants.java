/*
 * Supplies the string keys, integer codes, table and column names, and file paths that the system
 * diagnostics server code shares, so every class that builds or reads a diagnostics map or query
 * spells each name the same way. Top-level members name actions, response keys and status values.
 * Nested classes group keys by area: log sources, features, JVM, resource use and troubleshooting,
 * plus support-file directories and the tables behind disk-usage and log-flow trends. Most members
 * are compile-time constants that Java inlines into each class reading them, so a changed value
 * reaches those classes only after they are recompiled. The path constants in
 * SupportFileZipUtilConstants differ because they are computed when that nested class is first
 * initialized.
 */
package com.calvodex.ela.server.settings.systemdiagnostics.constants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class SystemDiagnosticsConstants {
    /**
     * Keys for current readings and trends; each value equals its field name, and changing a value
     * changes the key that every user of the field reads and writes.
     */
    public static final String DISK_USAGE = "DISK_USAGE";
    public static final String LOG_DETAILS = "LOG_DETAILS";
    public static final String CPU_CURR = "CPU_CURR";
    public static final String MEM_CURR = "MEM_CURR";
    public static final String DU_TREND = "DU_TREND";
    public static final String CPU_TREND = "CPU_TREND";
    public static final String MEM_TREND = "MEM_TREND";
    public static final String LF_TREND = "LF_TREND";
    public static final String GET_PIN_TO_DASHBOARD_DETAILS = "GET_PIN_TO_DASHBOARD_DETAILS";
    public static final String PIN_TO_DASHBOARD = "PIN_TO_DASHBOARD";
    public static final String DATA = "DATA";
    public static final String PARENT_TOOLTIP = "PARENT_TOOLTIP";
    public static final String IS_HTML = "IS_HTML";
    /**
     * The value is "USAGE_PER", not "DISK_USAGE_PER", so code that writes the key as literal text
     * instead of through this field must use the shorter string.
     */
    public static final String DISK_USAGE_PER = "USAGE_PER";
    /**
     * The _STR suffix is only on the field names; the values "LOCATION_SPACE", "OTHER_USED_SPACE"
     * and "TOTAL_SPACE" are identical to those in ResourceUtilizationConstants, so a field from
     * either set addresses the same map entry.
     */
    public static final String LOCATION_SPACE_STR = "LOCATION_SPACE";
    public static final String OTHER_USED_SPACE_STR = "OTHER_USED_SPACE";
    public static final String TOTAL_SPACE_STR = "TOTAL_SPACE";
    public static final String FREE_SPACE_STR = "FREE_SPACE";
    public static final String DISK_PARTITION = "DISK_PARTITION";
    public static final String MULTIPLE_DISK_PARTITION = "MULTIPLE_DISK_PARTITION";
    public static final String MULTIPLE_SERVER_PARTITION ="MULTIPLE_SERVER_PARTITION";
    /**
     * Uppercase text "TRUE"; a comparison with equals is case-sensitive, so "true" does not match
     * unless the caller uses equalsIgnoreCase.
     */
    public static final String TRUE = "TRUE";
    public static final String CATEGORIES = "CATEGORIES";
    public static final String IS_SHARED = "IS_SHARED";
    public static final String MSSQL_ROOT_LOCATION = "MSSQL_ROOT_LOCATION";
    public static final String ARCHIVE = "ARCHIVE";
    public static final String DATABASE = "DATABASE";
    public static final String PRODUCT = "PRODUCT";
    public static final String INDEX = "INDEX";
    /**
     * Lists the four disk-usage categories in the order ARCHIVE, INDEX, DATABASE, PRODUCT. Final
     * fixes only the reference; the ArrayList itself stays mutable, so an add or remove by one
     * caller changes what every other user of this list sees.
     */
    public static final ArrayList<String> DUCATEGORIES = new ArrayList<String>(Arrays.asList(new String[]{ARCHIVE,INDEX,DATABASE,PRODUCT}));
    public static final String CLASSNAME="CLASSNAME";
    /**
     * Two integer thresholds, with DU_MIN at 20 below DU_MEDIUM at 40; this class gives them no
     * unit.
     */
    public static final int DU_MIN=20;
    public static final int DU_MEDIUM=40;
    /**
     * Process executable names, not map keys: the Windows names carry the .exe suffix while
     * LIN_MYSQL is the bare name, so a match by process name must pick the constant for the
     * platform it runs on.
     */
    public static final String MYSQL = "mysqld-nt.exe";
    public static final String LIN_MYSQL = "mysqld";
    public static final String POSTGRES = "postgres.exe";
    /**
     * Unlike the uppercase keys around them, these values are lowercase or camel case, so "count"
     * and LOG_COUNT's "LOG_COUNT" are different keys.
     */
    public static final String COUNT = "count";
    public static final String ICON = "icon";
    public static final String LOGTYPES = "logTypes";
    /**
     * Display-style labels with mixed case and spaces. Inside LogSourcesInfoConstants or
     * FeaturesInfoConstants the simple names WINDOWS, SYSLOG, APPLICATION or OTHERS resolve to
     * those classes' own fields, which shadow these and hold different values.
     */
    public static final String WINDOWS = "Windows";
    public static final String SYSLOGS = "Syslogs";
    public static final String OTHERS = "Others Logs";
    public static final String APPLICATION = "Application";
    public static final String UNKNOWN = "Unknown";
    public static final String TOTAL_LOGS = "TOTAL_LOGS";
    public static final String LOCAL = "LOCAL";
    public static final String REMOTE = "REMOTE";
    public static final String DEVICE_COUNT = "DEVICE_COUNT";
    public static final String LOGFLOW_STATS = "LOGFLOW_STATS";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String STATS = "STATS";
    /**
     * Named HOSTTYPE but holding "TYPE", the same string as LogSourcesInfoConstants.TYPE, so both
     * fields address one map key.
     */
    public static final String HOSTTYPE = "TYPE";
    public static final String LOG_COUNT = "LOG_COUNT";
    public static final String MIN_SIZE = "MIN_SIZE";
    public static final String MAX_SIZE = "MAX_SIZE";
    public static final String TOTAL_SIZE = "TOTAL_SIZE";
    public static final String UNPARSED_PKT_SIZE = "UNPARSED_PKT_SIZE";
    public static final String TITLE = "TITLE";
    public static final String VCENTER = "VCenter";
    public static final String IMPORT_LOGS = "ImportLogs";
    public static final String IMPORT_ARCHIVE_LOGS = "ImportArchiveLogs";
    public static final String STATUS = "STATUS";
    /**
     * Integer mode codes, MANUAL 0 and AUTO 1, separate from the string status values that follow.
     */
    public static final int MANUAL = 0;
    public static final int AUTO = 1;
    /**
     * Status strings; compare them with equals, not ==, because a string built or read at run time
     * is generally a different object from the interned constant.
     */
    public static final String COMPLETED = "COMPLETED";
    public static final String RUNNING = "RUNNING";
    public static final String COMPRESSING = "COMPRESSING";
    public static final String GENERATING = "GENERATING";
    public static final String FAILED = "FAILED";
    public static final int MAX_LEN = 100;
    public static final int TRUNCATE_LENGTH = 75;
    
    /**
     * Section names for diagnostics data; each value equals its field name.
     */
    public static final String JVM_INFORMATION = "JVM_INFORMATION";
    public static final String SYSTEM_INFORMATION = "SYSTEM_INFORMATION";
    public static final String RESOURCE_UTILIZATION = "RESOURCE_UTILIZATION";
    public static final String FEATURES_INFORMATION = "FEATURES_INFORMATION";
    public static final String LOG_INFORMATION = "LOG_INFORMATION";
    public static final String TROUBLESHOOT_INFORMATION = "TROUBLESHOOT_INFORMATION";
    public static final String TROUBLESHOOT_STATUS = "TROUBLESHOOT_STATUS";
    public static final String TROUBLESHOOT_DATA = "TROUBLESHOOT_DATA";
    public static final String DIAGNOSTICS_DATA = "DIAGNOSTICS_DATA";

    /**
     * Action names; every value starts with GET_ and equals its field name.
     */
    public static final String GET_SERVER_DETAILS = "GET_SERVER_DETAILS";
    public static final String GET_JVM_DETAILS = "GET_JVM_DETAILS";
    public static final String GET_SYSTEM_DETAILS = "GET_SYSTEM_DETAILS";
    public static final String GET_RESOURCE_UTILIZATION = "GET_RESOURCE_UTILIZATION";
    public static final String GET_FEATURES_INFORMATION = "GET_FEATURES_INFORMATION";
    public static final String GET_LOGSOURCES_INFORMATION = "GET_LOGSOURCES_INFORMATION";
    public static final String GET_TROUBLESHOOT_INFORMATION = "GET_TROUBLESHOOT_INFORMATION";
    public static final String GET_TROUBLESHOOT_DATA = "GET_TROUBLESHOOT_DATA";
    public static final String GET_TROUBLESHOOT_STATUS = "GET_TROUBLESHOOT_STATUS";
    public static final String GET_DIAGNOSTICS_DATA = "GET_DIAGNOSTICS_DATA";
    public static final String GET_DBQUERY_DETAILS = "GET_DBQUERY_DETAILS";
    
    /**
     * SUCCESS_CODE is 0, whereas the log collection status uses 1 for success and 0 for disabled.
     * A 0 therefore means opposite things in the two schemes, and the constant must match the
     * field being checked.
     */
    public static final int SUCCESS_CODE = 0;
    public static final int LOG_COLLECTION_STATUS_SUCCESS_CODE = 1;
    public static final int LOG_COLLECTION_STATUS_DISABLED_CODE = 0;

    /**
     * Keys describing a disk-usage category, its partition, its locations and the server
     * categories.
     */
    public static final String CATEGORY_DESC = "CATEGORY_DESC";
	public static final String CATEGORY_PARTITION = "CATEGORY_PARTITION";
	public static final String LOCATION = "LOCATION";
	public static final String ROOT_LOCATION = "ROOT_LOCATION";
	public static final String SERVER_CATEGORIES = "SERVER_CATEGORIES";
	
    /**
     * Keys and codes for grouping log sources; the uppercase values here, such as "APPLICATION"
     * and "OTHERS", differ from the outer fields of the same names, which hold "Application" and
     * "Others Logs".
     */
    public static class LogSourcesInfoConstants {
        public static final String WINDOWS = "WINDOWS";
        public static final String LINUX = "LINUX";
        public static final String SYSLOG = "SYSLOG";
        public static final String APPLICATION = "APPLICATION";
        public static final String SECURITYAPP = "SECURITYAPP";
        public static final String ME_APPLICATION = "ME_APPLICATION";
        public static final String OTHERS = "OTHERS";
        /**
         * The only int in this group, so it is compared as a number, unlike the string keys around
         * it.
         */
        public static final int WINDOWSAGENT = 3;
        /**
         * Display names; APPLICATION_NAME has the same text, "Application", as the outer
         * APPLICATION field.
         */
        public static final String SYSLOG_NAME = "SysLog";
        public static final String APPLICATION_NAME = "Application";
        public static final String OTHER_DEVICES = "Other Devices";
        public static final String TYPE_ID = "TYPE_ID";
        public static final String TYPE = "TYPE";
        public static final String CATEGORY_ID = "CATEGORY_ID";
        public static final String CATEGORY_NAME = "CATEGORY_NAME";
        public static final String FORMAT_ID = "FORMAT_ID";
        public static final String DEVICE_ID = "DEVICE_ID";
        public static final String HOST_ID = "HOST_ID";
        public static final String SLID = "SLID";
        public static final String COLLECTOR_ID = "COLLECTOR_ID";
        public static final String FORMAT_DISPLAYNAME = "FORMAT_DISPLAYNAME";
        public static final String FORMAT_IDENTITY = "FORMAT_IDENTITY";
        public static final String PLATFORM = "PLATFORM";
        public static final String LOG_COLLECTION_STATUS = "LOG_COLLECTION_STATUS";
        public static final String FIM = "FIM";
    }

    
    /**
     * Feature keys plus two families of int codes: frequencies HOURLY 1, DAILY 2, WEEKLY 3,
     * MONTHLY 4, and source types WINDOWS 1, SYSLOG 2. The families overlap in value, so a bare 1
     * or 2 cannot tell which family it came from, and the caller must know which field it read.
     */
    public static class FeaturesInfoConstants {
        public static final String ADS_SCHEDULED_REPORTS_TABLE = "ADS_SCHEDULED_REPORTS_TABLE";
        public static final String COMPLIANCE_SCHEDULE = "COMPLIANCE_SCHEDULE";
        public static final String TABLE_NAME = "TABLE_NAME";
        public static final String EXPORT_FREQUENCY = "EXPORT_FREQUENCY";
        public static final String SCHEDULE_ID = "SCHEDULE_ID";
        public static final String CONF_NAME = "CONF_NAME";
        public static final String AGENT_ID = "AGENT_ID";
        public static final String COLLECTOR_ID = "COLLECTOR_ID";
        public static final String LAST_COLLECTION_STATUS = "LAST_COLLECTION_STATUS";
        public static final String IMPORT_STATUS = "IMPORT_STATUS";
        public static final int DAILY = 2;
        public static final int WEEKLY = 3;
        public static final int MONTHLY = 4;
        public static final int HOURLY = 1;
        public static final int WINDOWS = 1;
        public static final int SYSLOG = 2;
    }

    /**
     * Keys for heap figures; each value equals its field name.
     */
    public static class JVMInfoConstants {
        public static final String HEAP_COMMITTED = "HEAP_COMMITTED";
        public static final String HEAP_USED = "HEAP_USED";
        public static final String MAX_HEAP = "MAX_HEAP";
        public static final String HEAP_USED_PERCENT = "HEAP_USED_PERCENT";
        public static final String FREE_HEAP = "FREE_HEAP";
    }

    /**
     * Keys for disk-use figures; PRODUCT, INDEX and ARCHIVE hold the same text as the outer fields
     * of those names, so entries written through either set match.
     */
    public static class ResourceUtilizationConstants {
        public static final String PRODUCT = "PRODUCT";
        public static final String INDEX = "INDEX";
        public static final String ARCHIVE = "ARCHIVE";
        public static final String SYSTEM_USAGE = "SYSTEM_USAGE";
        public static final String SYSTEM_TOOLTIP = "SYSTEM_TOOLTIP";
        public static final String TOOLTIP = "TOOLTIP";
        public static final String TOTAL_USAGE = "TOTAL_USAGE";
        public static final String LOCATION_SPACE = "LOCATION_SPACE";
        public static final String OTHER_USED_SPACE = "OTHER_USED_SPACE";
        public static final String TOTAL_SPACE = "TOTAL_SPACE";
    }

    /**
     * Troubleshooting constants in three groups: lowercase type names such as "heap" and "thread",
     * uppercase column and map keys, and action names. For the action names the values start with
     * GET_ although the field names do not; for example, HEAP_DUMP holds "GET_HEAP_DUMP".
     */
    public static class TroubleShootingInfoConstants {
        public static final String BUILD = "build";
        public static final String HEAP = "heap";
        public static final String AGENT = "agent";
        public static final String THREAD = "thread";
        public static final String SERVER = "server";
        public static final String ADSCREDENTIALS = "adscredentials";
        public static final String MACHINE_IDENTITY = "MACHINE_IDENTITY";
        public static final String NODE_INFO_ID = "NODE_INFO_ID";
        public static final String ERROR_CODE = "ERROR_CODE";
        public static final String TYPE_ID = "TYPE_ID";
        public static final String HOST_ID = "HOST_ID";
        public static final String CREDENTIAL_ID = "CREDENTIAL_ID";
        public static final String HOST_NAME = "HOST_NAME";
        public static final String HOST_IPADDRESS = "HOST_IPADDRESS";
        public static final String USER_NAME = "USER_NAME";
        public static final String DOMAIN_NAME = "DOMAIN_NAME";
        public static final String PASSWORD = "PASSWORD";
        public static final String TROUBLESHOOT = "TroubleshootingInfoDetails";
        public static final String LAST_GENERATED_TYPE = "LAST_GENERATED_TYPE";
        public static final String LAST_GENERATED_TIME = "LAST_GENERATED_TIME";
        public static final String BUILD_INFORMATION = "GET_BUILD_INFORMATION";
        public static final String SERVER_LOGS = "GET_SERVER_LOGS";
        public static final String HEAP_DUMP = "GET_HEAP_DUMP";
        public static final String THREAD_DUMP = "GET_THREAD_DUMP";
        public static final String AGENT_LOGS = "GET_AGENT_LOGS";
        public static final String COMPRESS = "COMPRESS";
        public static final String UPLOAD = "UPLOAD"; 
        public static final int KEY_LENGTH = 30;
        public static final int COLUMN_LENGTH = 25;
        public static final int BASE_LENGTH = 100;
    }
	
	/**
	 * Names of files and directories used for support bundles. The *DIRECTORYPATH fields are built
	 * once, at class initialization, from the server.home system property, so the property must be
	 * set before this class is first used, and later changes to it are not seen. If the property
	 * is absent, System.getProperty returns null, and concatenation puts the text "null" at the
	 * start of each path.
	 */
	public static class SupportFileZipUtilConstants {
        public static final String LOGFILEINDEX = "serverout";
        public static final String SUPPORTDIR = "support";
        public static final String SUPPORTTEMPDIR = "supportTemp";
        public static final String LOGSDIR = "logs";
        /**
         * File.separator makes this "server\support" on Windows and "server/support" on Unix-like
         * systems.
         */
        public static final String SERVERSUPPORTDIR= "server"+File.separator+"support";

        public static final String THREADDIR = "threadDumps";
        public static final String HEAPDIR = "heapDumps";
        public static final String BUILDDIR = "buildInfo";
        public static final String AGENTDIR = "agent";
        /**
         * With server.home set to /srv/app on Linux, this is /srv/app/logs, and each of the four
         * paths below appends one directory, for example /srv/app/logs/threadDumps. Static fields
         * initialize in textual order and those paths read this field, so it must stay declared
         * above them.
         */
        public static final String LOGSDIRECTORYPATH = System.getProperty("server.home")+File.separator+LOGSDIR;
        public static final String THREADDIRECTORYPATH = LOGSDIRECTORYPATH + File.separator + THREADDIR;
        public static final String HEAPDIRECTORYPATH = LOGSDIRECTORYPATH + File.separator + HEAPDIR;
        public static final String BUILDINFODIRECTORYPATH = LOGSDIRECTORYPATH + File.separator + BUILDDIR;
        public static final String AGENTDIRECTORYPATH = LOGSDIRECTORYPATH + File.separator + AGENTDIR;
        /**
         * Built from server.home like the others but outside the logs directory, for example
         * /srv/app/pgsql/data/pg_log.
         */
        public static final String PGSQLDIRECTORYPATH = System.getProperty("server.home")+File.separator+"pgsql"+File.separator+"data"+File.separator+"pg_log";
    }
    /**
     * Disk-usage category table; here and in every table class below, TABLE holds the table name
     * and each other field holds a column name equal to its own field name.
     */
    public static final class ELADUCATEGORIES{
        public static final String TABLE = "ELADUCategories";
        public static final String CATEGORY_ID = "CATEGORY_ID";
        public static final String CATEGORY_NAME = "CATEGORY_NAME";
        public static final String CATEGORY_DESCRIPTION = "CATEGORY_DESCRIPTION";
        public static final String CATEGORY_IMPLEMENTATION = "CATEGORY_IMPLEMENTATION";
    }
    /**
     * Attribute table; ATTRIBUTE_ID is also a column name in ELADUCATEGORYATTRIBUTEMAPPING.
     */
    public static final  class ELADUATTRIBUTES{
        public static final String TABLE = "ELADUAttributes";
        public static final String ATTRIBUTE_ID = "ATTRIBUTE_ID";
        public static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
    }
    public static final class ELADUCONFIGPRODUCTMAPPING{
        public static final String TABLE = "ELADUConfigProductMapping";
        public static final String CONFIG_ID = "CONFIG_ID";
        public static final String PRODUCT_MAP_ID = "PRODUCT_MAP_ID";
    }
    /**
     * Sub-category rows carry CATEGORY_ID and CONFIG_ID, the same column names found in
     * ELADUCATEGORIES and ELADUCONFIGPRODUCTMAPPING, plus a server name, a location and an
     * IS_ACTIVE column.
     */
    public static final class ELADUSUBCATEGORYMAPPING{
        public static final String TABLE = "ELADUSubCategoryMapping";
        public static final String SUBCATEGORY_ID = "SUBCATEGORY_ID";
        public static final String CONFIG_ID = "CONFIG_ID";
        public static final String CATEGORY_ID = "CATEGORY_ID";
        public static final String SERVER_NAME = "SERVER_NAME";
        public static final String LOCATION = "LOCATION";
        public static final String IS_ACTIVE = "IS_ACTIVE";
    }
    /**
     * Pairs a CATEGORY_ID with an ATTRIBUTE_ID under its own CATEGORY_ATTRIBUTE_ID, a column name
     * ELADUTREND also uses.
     */
    public static final class ELADUCATEGORYATTRIBUTEMAPPING{
        public static final String TABLE = "ELADUCategoryAttributeMapping";
        public static final String CATEGORY_ATTRIBUTE_ID = "CATEGORY_ATTRIBUTE_ID";
        public static final String CATEGORY_ID = "CATEGORY_ID";
        public static final String ATTRIBUTE_ID = "ATTRIBUTE_ID";
    }
    /**
     * Trend rows hold a TIME and a VALUE against SUBCATEGORY_ID and CATEGORY_ATTRIBUTE_ID, column
     * names shared with the two mapping tables above.
     */
    public static final class ELADUTREND {
        public static final String TABLE = "ELADUTrend";
        public static final String ID = "ID";
        public static final String TIME = "TIME";
        public static final String SUBCATEGORY_ID = "SUBCATEGORY_ID";
        public static final String CATEGORY_ATTRIBUTE_ID = "CATEGORY_ATTRIBUTE_ID";
        public static final String VALUE = "VALUE";
    }
    /**
     * Log-flow trend columns: TIME with format and collector type ids, MIN_EPS, MAX_EPS and
     * CURRENT_EPS, packet-size minimum, maximum and totals, and TOTAL_COUNT.
     */
    public static final class  ELALFTREND{
        public static final String TABLE = "ELALFTrend";
        public static final String ID = "ID";
        public static final String TIME = "TIME";
        public static final String FORMAT_CONFIG_ID = "FORMAT_CONFIG_ID";
        public static final String COLLECTOR_TYPE_ID = "COLLECTOR_TYPE_ID";
        public static final String MIN_EPS = "MIN_EPS";
        public static final String MAX_EPS = "MAX_EPS";
        public static final String CURRENT_EPS = "CURRENT_EPS";
        public static final String MIN_PKT_SIZE = "MIN_PKT_SIZE";
        public static final String MAX_PKT_SIZE = "MAX_PKT_SIZE";
        public static final String TOTAL_PKT_SIZE = "TOTAL_PKT_SIZE";
        public static final String TOTAL_UNPARSED_PKT_SIZE = "TOTAL_UNPARSED_PKT_SIZE";
        public static final String TOTAL_COUNT = "TOTAL_COUNT";
    }
    /**
     * Tab layout table; each row names a tab and a component with HEIGHT and WIDTH columns.
     */
    public static final  class SYSTEMDIAGNOSTICSTABDETAILS {
        public static final String TABLE = "SystemDiagnosticsTabDetails";
        public static final String TAB_ID = "TAB_ID";
        public static final String TAB_NAME = "TAB_NAME";
        public static final String COMPONENT_NAME = "COMPONENT_NAME";
        public static final String HEIGHT = "HEIGHT";
        public static final String WIDTH = "WIDTH";
    }
}
