/*
 * Collects the shared IIS constants: paths to configuration files on the remote admin share, a
 * registry key and value name, integer codes for operations, server states, request branches and
 * options, default settings, and string keys for JSON and table columns. Several groups reuse the
 * same small numbers; 1 means DISCOVER_SITES, INVALID_CREDENTIALS, GET_SERVER_DETAILS, SCHEDULE,
 * HTTP and ENABLED alike. So a code only makes sense together with the group it was taken from.
 * The nested classes hold column or key names, and equal strings appear in more than one of them.
 */
package com.calvodex.ela.server.application.webserver.iis.constants;

public final class IISApplicationConstants {
    /**
     * Paths are relative to the ADMIN$ share, with backslashes escaped for Java.
     */
    public static final String INPUTFILE = "ADMIN$\\System32\\inetsrv\\config\\applicationHost.config";
    public static final String REDIRECTIONFILE = "ADMIN$\\System32\\inetsrv\\config\\redirection.config";
    public static final String CONFIG_FILE = "applicationHost.config";
    /**
     * Registry path and the value name read under it.
     */
    public static final String QUERYPATH = "SOFTWARE\\Microsoft\\InetStp";
    public static final String QUERYKEY = "versionstring";

    //Operations
    public static final int DISCOVER_SITES = 1;
    /**
     * Operation codes run from 1 to 15 with no gaps.
     */
    public static final int DELETE_SERVER = 2;
    public static final int UPDATE = 3;
    public static final int ADD_SITES = 4;
    public static final int ADD_SITES_MANUALLY = 5;
    public static final int UPDATE_MONITOR_INTERVAL = 6;
    public static final int DELETE_SITES = 7;
    public static final int RE_DISCOVER_SITES = 8;
    public static final int ENABLEORDISABLE = 9;
    public static final int UPDATE_SITE_DETAILS = 10;
    public static final int ADD_DISCOVERED_SITES = 11;
    public static final int SCAN_NOW = 12;
    public static final int CANCEL_DISCOVERY = 13;
    public static final int VERIFY_LOGIN = 14;
    public static final int ENABLE_CONFIGURATION_LOG = 15;
    //IIS Server Status
    public static final int INVALID_CREDENTIALS = 1;
    /**
     * Server states use 0 to 5, with ACCESS_DENIED at 0 and the entries for 4 and 5 listed out of
     * order.
     */
    public static final int IIS_NOT_INSTALLED = 2;
    public static final int UNABLE_TO_QUERY_REGISTRY = 3;
    public static final int SUCCESS = 5;
    public static final int UNABLE_TO_CONNECT_REMOTE_MACHINE = 4;
    public static final int ACCESS_DENIED = 0;
    
    //branch names
    public static final int GET_SERVER_DETAILS = 1;
    /**
     * Branch codes run from 1 to 7.
     */
    public static final int GET_TIMEZONE_LIST = 2;
    public static final int GET_AUTHENTICATION_DETAILS = 3;
    public static final int GET_SUMMARY_INFO = 4;
    public static final int GET_SERVER_STATUS = 5;
    public static final int GET_NUMBER_OF_SITES = 6;
    public static final int GET_DISCOVERY_STATUS = 7;

    //Defaults
    public static final String DEFAULT_IIS_LOGFILE_DIRECTORY = "c:\\inetpub\\logs\\LogFiles";
    /**
     * The text form of MAX_FILE_SIZE; 4294967295 is 2^32 − 1, which is larger than
     * Integer.MAX_VALUE, so the numeric form must be a Long.
     */
    public static final String DEFAULT_MAX_FILE_SIZE = "4294967295";
    public static final String DEFAULT_LOG_ROTATION_PERIOD = "Daily";
    public static final String DEFAULT_LOG_FORMAT = "W3C";
    public static final String DEFAULT_TIME_ZONE = "UTC";

    public static final Long MAX_FILE_SIZE = 4294967295L;
    /**
     * Two option codes that reuse 1 and 2.
     */
    public static final int SCHEDULE = 1;
    public static final int FILE_SIZE = 2;

    public static final int HTTP = 1;
    public static final int FTP = 2;
    /**
     * A plain count of 1000, an int, unlike the Long constants nearby.
     */
    public static final int LIMIT_TO_AUDIT = 1000;
    public static final Long TABLE_UPDATED = 1L;
    public static final int ENABLED = 1;
    public static final int DISABLED = 0;
    public static final String IIS_WEB_FORMAT = "iis_w3cweb";
    public static final String IIS_FTP_FORMAT = "iis_w3cftp";
    /**
     * VerifyIISLogin checks for this folder's existence over SMB; "system32" is lowercase here but
     * capitalised in INPUTFILE.
     */
    public static final String VERIFY_LOGIN_DIRECTORY = "ADMIN$\\system32\\inetsrv";
    
    /**
     * Credential kinds are Longs from 1 to 3.
     */
    public static final Long DEVICE_CREDENTIAL = 1L;
    public static final Long LOGON_CREDENTIAL = 2L;
    public static final Long CONFIGURED_CREDENTIAL = 3L;
    
    /**
     * Scan states are Longs from 0 to 3 and are separate from the int server states above.
     */
    public static final Long STATUS_SUCCESS=0L;
    public static final Long STATUS_SCANNING=1L;
    public static final Long STATUS_FAILED=2L;
    public static final Long STATUS_DISABLED=3L;
    
    public static final String DISCOVERY_TIMEOUT="IIS_DISCOVERY_TIMEOUT";
    
    public static final String  CONFIGURED_AUTH = "Configured";
    public static final String  DEVICE_AUTH = "Device";
    public static final String  SMB_AUTH = "SMB";
    public static final String W3C_FORMAT = "W3C";
    public static final String IIS_FORMAT = "IIS";
    public static final String NCSA_FORMAT = "NCSA";
    
    /**
     * The combined value joins the two single destinations with an underscore.
     */
    public static final String DESTINATION_BOTH = "LOG_ETW";
    public static final String DESTINATION_LOG = "LOG";
    public static final String DESTINATION_ETW =  "ETW";
    
    /**
     * The WEBSERVER_ID value also appears in WebServerConfiguration.
     */
    public static class IISApplicationInfo {
        public static final String WEBSERVER_ID = "WEBSERVER_ID";
        public static final String UNIQUE_ID = "UNIQUE_ID";
        public static final String IS_CONFIG_LC_ENABLED = "IS_CONFIG_LOG_COLLECTION_ENABLED";
        public static final String CONFIG_LOG_COLLECTOR_ID = "CONFIG_LOG_COLLECTOR_ID";
        public static final String CONFIG_LOG_COLLECTION_AUTH_TYPE = "CONFIG_LOG_COLLECTION_AUTH_TYPE";
    }
    
    public static class AppResources
	{		
		public static final String APPID = "APPID";
		public static final String HOSTID = "HOSTID";
	}
    
    /**
     * Holds the same APPID string as AppResources.
     */
    public static class WebServerConfiguration
	{		
		public static final String APPID = "APPID";
		public static final String WEBSERVER_ID = "WEBSERVER_ID";
	}
}
