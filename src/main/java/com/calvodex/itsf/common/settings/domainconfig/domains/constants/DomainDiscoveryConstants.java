/*
 * Holds shared constants for Windows domain discovery: discovery type codes, object scope codes,
 * device type and role codes, database table and column names, JSON keys and a filter string.
 */
package com.calvodex.itsf.common.settings.domainconfig.domains.constants;

public class DomainDiscoveryConstants {
	
	/**
	 * These are discovery type codes; the value 2 is not defined here.
	 */
	public static final int WINDOWS_DOMAIN_DISCOVERY = 1;
	public static final int WINDOWS_EVTFILE_DISCOVERY = 3;
	public static final int WINDOWS_COMPUTER_DISCOVERY = 4;

	/**
	 * These are object scope codes. Servers, workstations and all computers use 1 to 3, OUs and
	 * containers use 5 to 7, and users and groups use the 100 range. The values 1 and 3 repeat
	 * discovery type codes above, so a number's meaning depends on which group it is read against.
	 */
	public static final int DOMAIN_SERVERS = 1; 
	public static final int DOMAIN_WORKSTATIONS = 2;
	public static final int DOMAIN_ALLCOMPUTERS = 3;
	public static final int DOMAIN_ORGANIZATIONALUNITS = 5;
	public static final int DOMAIN_CONTAINERS = 6;
	public static final int DOMAIN_OUANDCONTAINERS = 7;
	public static final int DOMAIN_USERS = 101;
	public static final int DOMAIN_GROUPS = 102;
	public static final int CUSTOM_DOMAIN_USERS = 201;	
	public static final int CUSTOM_SCHEDULE_DISCOVERY = 500;
		
	public static final int DEFAULT = 10;
	
	/**
	 * Device type codes are kept as ints, unlike the role codes below.
	 */
	public static final int DEVICETYPE_WINDOWS_SERVERS = 2561;
	public static final int DEVICETYPE_NON_WINDOWS = 2817;
	public static final int DEVICETYPE_WINDOWS_WORKSTATION = 2576;
	
	/**
	 * Role codes are strings, so compare them with equals rather than against int constants.
	 */
	public static final String DOMAIN_CONTROLLER = "101";
	public static final String MEMBER_SERVER = "201";
	public static final String WORKSTATION = "301";
	
	/**
	 * These are database table names for discovered computers, OUs and containers, attributes,
	 * discovery status, users and groups.
	 */
	public static final String WINDOWS_COMPUTERS_TABLE_NAME = "ELADomainComputerDetails";
	public static final String WINDOWS_OUANDCONTAINER_TABLE_NAME = "ELAOuContainerGeneralDetails";
	
	public static final String WINDOWS_ATTRIBUTES_CATEGORY_TABLE_NAME = "ELAWindowsDiscoveryCategories";
	public static final String WINDOWS_ATTRIBUTES_TABLE_NAME = "ELAWindowsAttributeDetails";
	public static final String WINDOWS_ATTRIBUTES_MAPPING_TABLE_NAME = "ELAWindowsAttributeMapping";
	public static final String WINDOWS_DISCOVERY_STATUS_TABLE_NAME = "ELADiscoveryStatus";
	public static final String WINDOWS_DOMAINUSERS_TABLE_NAME = "ELADomainUserDetails";
	public static final String WINDOWS_DOMAIN_GROUPS_TABLE_NAME = "ELADomainGroupDetails";
	
	/**
	 * This column ties rows in the discovery tables to a domain and serves as the shared delete
	 * criteria column.
	 */
	public static final String WINDOWS_COMMON_DELETE_CRITERIA_COLUMN = "DOMAIN_ID";
	public static final String WINDOWS_ATRIBUTE_COLUMN_CRITERIA = "CATEGORY_NAME";
	public static final String WINDOWS_DISCOVERY_OBJECTROOT_NAME = "OBJECTROOT_DN";
	public static final String WINDOWS_DISCOVERY_DISTINGUISHEDNAME = "DISTINGUISHEDNAME";
	
	public static final String WINDOWS_DEFAULT_DOMAINDETAILS = "discoverydomaindetails";
	public static final String WINDOWS_DISCOVERY_TYPE_KEY = "windowsdiscoverytype";
	public static final String WINDOWS_DISCOVERY_DOMAIN_NAME_KEY = "domain_name";
	
	/**
	 * In the status code mapping table, each status code carries a description, display text and a
	 * troubleshooting link and action.
	 */
	public static final String TABLE_STATUS_CODE = "ELAStatusCodeMapping";
	public static final String COLUMN_STATUS_CODE = "STATUS_CODE";
	public static final String COLUMN_DESCRIPTION = "DESCRIPTION";
	public static final String COLUMN_DISPLAY_TEXT = "DISPLAYTEXT";
	public static final String COLUMN_TROUBLESHOOTING_LINK = "TROUBLESHOOTING_LINK";
	public static final String COLUMN_TROUBLESHOOTING_ACTION = "TROUBLESHOOTING_ACTION";
	public static final String COLUMN_DISCOVERY_STATUS_SYSCONF = "DOAMIN_DISCOVERY_STATUS";
	public static final String COLUMN_DISCOVERY_STARTUP_DECIDER = "DOAMIN_DISCOVERY_STARTUP";
	public static final String COLUMN_DISCOVERY_MIGRATION_SYSCONF = "DOAMIN_DISCOVERY_MIGRATION_FLAG";
	
	public static final String CHECK_AND_ADD_LOCAL_WINDOWS_DEVICE = "CHECK_AND_ADD_LOCAL_WINDOWS_DEVICE";

	/**
	 * This distinguished-name fragment for the deleted objects container is used as a filter
	 * value.
	 */
	public static final String DELETED_OBJECTS_FILTER_CONSTANT = "CN=Deleted Objects";

	

}
