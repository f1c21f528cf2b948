/*
 * Holds integer ids that identify the server's tables. There is one public static final int per
 * table. The ids fall into numeric blocks by feature: 1–11 for devices, groups and technicians,
 * 35–39 for alerts, 101–109 for technician and domain tables, 201–209 for correlation, and the
 * 700s and 7000s for IIS, applications and reports. Nothing here is computed, and callers only
 * read these values as table identifiers.
 */
package com.calvodex.ela.server.common.ember.tables;

/**
 * Constants only: the class has no state or behaviour, so its values are read statically as
 * EmberTableIdConstants.NAME.
 */
public class EmberTableIdConstants
{

   public static final int DEVICE_WINDOWS_MANAGEMENT = 1;

   public static final int DEVICE_OTHERS_MANAGEMENT = 2;

   public static final int DEVICE_WINDOWS_DOMAIN_DISCOVERY = 3;

   public static final int DEVICE_ALL_DASHBOARD = 4;

   public static final int DEVICE_WINDOWS_WORKGROUP_DISCOVERY = 5;

   public static final int GROUP_MANAGEMENT_DETAILS = 6;

   public static final int GROUP_ALL_DEVICE_LIST = 7;

   public static final int GROUP_ADDED_DEVICE_LIST = 8;

   public static final int TECHNICIAN_ALL_GROUP_LIST = 9;

   /**
    * Numbered 11 but declared before SETTINGS_SYSLOG_LISTENER_PORTS = 10, so declaration order
    * does not follow id order and the whole class must be scanned before a new id is chosen.
    */
   public static final int TECHNICIAN_ALL_GROUP_LIST_AS = 11;

   public static final int SETTINGS_SYSLOG_LISTENER_PORTS = 10;

   /**
    * Alert tables take the contiguous 35–39 block.
    */
   public static final int ALERTS = 35;

   public static final int ASSIGNRULES = 36;

   public static final int ALERTREPORTDETAILS = 37;

   public static final int MANAGEALERT = 38;

   public static final int IM_WORKFLOW_HISTORY = 39;

   /**
    * Correlation and activity tables share the 201–209 block but are declared out of numeric
    * order: 201, 202, 208, 209, then 204–207.
    */
   public static final int CORRELATION_DETAILS = 201;

   public static final int CORRELATION_MANAGEMENT = 202;

   public static final int ACTIVITY_MANAGEMENT = 208;

   public static final int CORRELATION_ACTION_MANAGEMENT = 209;

   public static final int WINDOWS_ACTIVITY_HISTORY = 204;

   public static final int WINDOWS_USER_BASED_ACTIVITY_HISTORY = 205;

   public static final int WINDOWS_DEVICE_BASED_ACTIVITY_HISTORY = 206;

   public static final int CUSTOM_ACTIVITY_HISTORY = 207;

   /**
    * Technician, domain-user and schedule tables use the 101–109 block.
    */
   public static final int DEFAULT_TECHNICIAN_TABLE = 101;

   public static final int DOMAIN_USER_DISCOVERY_TABLE = 102;

   public static final int TECHNICIAN_LOGIN_ACTIVITY_TABLE = 103;

   public static final int DOMAIN_GROUPS_DISCOVERY_TABLE = 104;

   public static final int DOMAIN_OU_DISCOVERY_TABLE = 105;

   public static final int AD_USER_SCHEDULES_TABLE = 106;

   public static final int AD_USER_SCHEDULE_HISTORY_TABLE = 107;

   public static final int IMPORTED_TECHNICIANS_TABLE = 108;

   public static final int TECHNICIAN_USER_AUDIT = 109;

   public static final int DOMAIN_DETAILS_TABLE = 501;

   public static final int WORKGROUP_DETAILS_TABLE = 502;

   /**
    * Import-log ids (26 local, 21 remote) sit inside the low block next to the device and group
    * ids rather than in a block of their own.
    */
   public static final int IMPORTLOG_LOCAL = 26;
   
   public static final int IMPORTLOG_REMOTE = 21;

   public static final int DASHBOARD_DETAILED_LOGS = 50;
   
   /**
    * IIS tables use ids 702 to 708, and the default table at 706 is declared first.
    */
   public static final int DEFAULT_IIS_TABLE = 706; 

   public static final int IIS_DISCOVERED_SITES = 702;

   public static final int IIS_CONFIGURED_SITES = 707;

   public static final int IIS_SCAN_HISTORY = 708;

   public static final int IIS_DEVICE_WINDOWS_DOMAIN_DISCOVERY = 703;

   public static final int IIS_CONFIGURED_DEVICES = 704;

   public static final int IIS_DEVICE_WINDOWS_WORKGROUP_DISCOVERY = 705;

   public static final int OTHER_APPLICATIONS_TABLE = 710; 

   /**
    * Lies outside the 7001–7008 report block even though it starts with 7.
    */
   public static final int OTHER_APPLICATIONS_DASHBOARD_TABLE = 7100; 

   public static final int CORR_SCHEDULED_REPORTS = 550;

   public static final int TABLE_SCHEDULED_REPORTS_HISTORY = 551;

   public static final int EVT_FILE_DISCOVERY = 701;

   /**
    * Report tables use 7001–7008, and 7005 is not assigned in this class.
    */
   public static final int SCHEDULED_REPORTS_TABLE = 7001;

   public static final int REPORT_SCHEDULE_LIST_TABLE = 7002;

   public static final int REPORTS_MANAGEMENT_FORMATS_LIST = 7003;

   public static final int REPORTS_MANAGEMENT_REPORT_GROUPS_LIST = 7004;

   public static final int REPORTS_MANAGEMENT_CUSTOM_REPORTS = 7006;

   public static final int REPORTS_VIEWS_MANAGEMENT = 7007;

   public static final int REPORTS_DETAILS_TABLE = 7008;

   /**
    * Host-filter ids run 1001–1004 and are split between these two and the LC_HOST_FILTER_* pair
    * further down.
    */
   public static final int HOST_FILTER_GROUP = 1001;

   public static final int HOST_FILTER_DEVICE = 1002;

   public static final int COMPLIANCE_SCHEDULE = 801;

   public static final int SQL_SERVER_DETAILS = 460;

   public static final int SQL_SERVER_DATABASES = 461;

   public static final int SQL_SERVER_INSTANCES = 462;

   public static final int SQL_SERVER_COLUMNS = 463;

   public static final int OTHER_APPLICATION_SERVERS = 710; // For other application instances added

   public static final int ME_APPLICATIONS = 720;

   public static final int ARCHIVED_LOGS = 800;

   /**
    * Threat tables use 901–905, with 904 taken by SNMP_TRAP_CONFIGURATION further down.
    */
   public static final int THREAT_MANAGEMENT_SERVERS = 901;

   public static final int THREAT_MANAGEMENT_ACTIVITIES = 902;

   public static final int THREAT_MANAGEMENT_FEEDS = 903;

   public static final int WHITELISTED_SOURCES = 905;
   
   /**
    * Agent tables take the contiguous 570–575 block.
    */
   public static final int AGENT_MANAGEMENT_V1 = 570;
   
   public static final int AGENT_REG_REQUEST = 571;
   
   public static final int AGENT_INSTALL_DEVICES = 572;
   
   public static final int AGENT_ADD_ASSOCIATE_DEVICES = 573;
   
   public static final int AGENT_ASSOCIATED_DEVICES = 574;
   
   public static final int AGENT_INSTALL_DEVICES_WORKGROUP = 575;
   
   public static final int LC_HOST_FILTER_GROUP = 1003;

   public static final int LC_HOST_FILTER_DEVICE = 1004;
   
   public static final int SNMP_TRAP_CONFIGURATION = 904;
   /**
    * Later additions use higher ids (1108, the 1600s and 8000) outside the earlier blocks.
    */
   public static final int TAG_DETAILS = 1108;
   public static final int MYSQL_SERVERS = 1600;
   public static final int MYSQL_DISCOVERED_SERVERS = 1601;
   public static final int DEVICE_SCHEDULED_REPORTS_TABLE = 8000;

}
