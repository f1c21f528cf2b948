/*
 * Holds the names shared by the discovery sync code: table names, column names, numeric
 * object-type codes and change-type codes. Each nested class groups the names for one table or one
 * concept, and DiscoveryChangesHandler and its helpers use them to build queries on the real
 * tables and on their temp copies. Several groups name the same physical column, for example NAME
 * and DISTINGUISHEDNAME recur across the domain tables, so renaming a column means changing every
 * group that lists it.
 */
package com.calvodex.itsf.common.discovery.handlers;

public class DiscoveryChangesConstant {
	/**
	 * Suffix for the per-sync temp tables, next to the shorter DiscoveryChanges.TEMP_TABLE_SUFFIX;
	 * the code that builds temp table names decides which suffix it uses.
	 */
	public static final String DISCOVERY_TEMP_TABLE_SUFFIX = "_discovery_temp";
	/**
	 * Distinguished-name fragment that an object's DN can be matched against.
	 */
	public static final String DEL_OBJECT_STRING = "CN=Deleted Objects";
	/**
	 * Column and attribute names for domain objects; WHEN_CHANGED and WHEN_CREATED use mixed case
	 * while the others are upper case, so compare them exactly as written.
	 */
	public static class DomainDiscoveryProperties {
		public static final String OBJECT_GUID = "OBJECT_GUID";
		public static final String OBJECT_SID = "OBJECT_SID";
		public static final String NAME = "NAME";
		public static final String DNS_NAME = "DNS_NAME";
		public static final String DISTINGUISHED_NAME = "DISTINGUISHEDNAME";
		public static final String OBJECTROOT_DN = "OBJECTROOT_DN";
		public static final String OPERATING_SYSTEM = "OPERATINGSYSTEM";
		/**
		 * The stray space before the semicolon does not change the value, which is DOMAIN_ID like
		 * the rest.
		 */
		public static final String DOMAIN_ID = "DOMAIN_ID" ;
		public static final String OS_TYPE = "OS_TYPE";
		public static final String WHEN_CHANGED = "whenChanged";
		public static final String WHEN_CREATED = "whenCreated";
		public static final String USER_ACCOUNT_CONTROL ="USERACCOUNTCONTROL";
		public static final String SAM_ACCOUNT_NAME ="SAMACCOUNTNAME";

	}

	/**
	 * Columns of the workgroup configuration table; WorkGroupConfig lists several of the same
	 * columns along with the table name.
	 */
	public static class ELAWorkGroupConfigurations{
		public static final String WORKGROUP_ID = "WORKGROUP_ID";
		public static final String WORKGROUP_NAME = "WORKGROUP_NAME";
		public static final String WORKGROUP_PATH = "WORKGROUP_PATH";
		public static final String IS_AUTHENTICATION_REQUIRED = "IS_AUTHENTICATION_REQUIRED";
		public static final String IS_DEFAULT_WORKGROUP = "IS_DEFAULT_WORKGROUP";
		public static final String STATUS_MESSAGE = "STATUS_MESSAGE";
		public static final String CREDENTIAL_ID = "CREDENTIAL_ID";
	}
	/**
	 * Columns of the workgroup computer table; IP_ADDRESS maps to IPADDRESS, with no underscore in
	 * the column.
	 */
	public static class ELAWorkGroupComputerDetails{
		public static final String NAME = "NAME";
		public static final String IP_ADDRESS = "IPADDRESS";
		public static final String OPERATING_SYSTEM = "OPERATINGSYSTEM";
		public static final String WORKGROUP_ID = "WORKGROUP_ID";
		public static final String OS_TYPE = "OS_TYPE";
	}


	/**
	 * Numeric codes for object types, compared with == against the objectType argument in
	 * DiscoveryChangesHandler; changing a value changes which branch of handleDeletes and
	 * handleInserts a type takes.
	 */
	public static class ObjectType{
	    public static final int COMPUTER = 3;
	    public static final int DOMAIN_ORGANIZATIONALUNITS = 5;
	    public static final int DOMAIN_OUCONTAINER = 7;
	    public static final int WINDOWS_SERVERS = 2561;
	    public static final int NON_WINDOWS = 2817;
	    public static final int WINDOWS_WORKSTATION = 2576;
	    /**
	     * The UAC_ values are compared against the user-account-control value; their bit meaning
	     * is not spelled out here.
	     */
	    public static final int UAC_SERVER_WORKSTATION = 4096;
	    public static final int UAC_DC = 532480;
	    public static final int UAC_RODC = 67112960;
	    public static final int WORKGROUP_COMPUTER = 9;
	    public static final int WORKGROUP = 11;
	    /**
	     * Unlike the other members this is a String, so it is compared against a text column
	     * value, not against an objectType.
	     */
	    public static final String DELETED_DEVICE = "1";
	    public static final int USERS = 101;
	    public static final int GROUPS = 102;
	}

	/**
	 * Codes for the kind of change recorded; they line up with the handler's handleInserts,
	 * handleUpdates and handleDeletes.
	 */
	public static class ChangeType{
		public static final int INSERT = 1;
		public static final int UPDATE = 2;
		public static final int DELETE = 3;

	}

	/**
	 * Each of the following groups starts with the real table name, followed by the columns the
	 * sync reads or matches on.
	 */
	public static class DomainComputerDetails {
		public static final String DOMAIN_COMPUTER_DETAILS = "ELADomainComputerDetails";
		public static final String NAME = "NAME";
		public static final String DISTINGUISHED_NAME = "DISTINGUISHEDNAME";
		public static final String DNS_NAME = "DNS_NAME";
		public static final String OS_TYPE = "OS_TYPE";
		public static final String  OBJECT_GUID = "OBJECT_GUID";
		public static final String USERACCOUNTCONTROL="USERACCOUNTCONTROL";
		public static final String  DOMAIN_ID = "DOMAIN_ID";
	}
	public static class DomainOUDetails {
		public static final String DOMAIN_OU_DETAILS = "ELAOuContainerGeneralDetails";
		public static final String NAME = "NAME";
		public static final String DISTINGUISHED_NAME = "DISTINGUISHEDNAME";
	}

	public static class DomainUserDetails {
		public static final String DOMAIN_USER_DETAILS = "ELADomainUserDetails";
		public static final String NAME = "NAME";
		public static final String DISTINGUISHED_NAME = "DISTINGUISHEDNAME";
		public static final String SAM_ACCOUNT_NAME = "SAMACCOUNTNAME";
	}

	public static class DomainGroupDetails {
		public static final String DOMAIN_GROUP_DETAILS = "ELADomainGroupDetails";
		public static final String NAME = "NAME";
		public static final String DISTINGUISHED_NAME = "DISTINGUISHEDNAME";
	}

	/**
	 * The network node table is found through OBJECTROOT_DN and FQDN, while
	 * ITSFNetworkNodeDomainMap links a node id to an object GUID and a domain.
	 */
	public static class NetworkNodeInfoDetails {
		public static final String NETWORKNODEINFO_DETAILS = "ELANetworkNodeInfo";
		public static final String OBJECTROOT_DN = "OBJECTROOT_DN";
		public static final String FQDN = "FQDN";
	}

	public static class ITSFNetworkNodeDomainMap {
		public static final String NETWORKNODEDOMAINMAP_DETAILS = "ITSFNetworkNodeDomainMap";
		public static final String OBJECT_GUID = "OBJECT_GUID";
		public static final String NODE_INFO_ID = "NODE_INFO_ID";
		public static final String DOMAIN_ID = "DOMAIN_ID";
	}

	/**
	 * Columns of the table that records sync times per CID, domain and object type; the time
	 * column is SYNC_TIME, not TIME.
	 */
	public static class AdSyncInfo{
		public static final String ADSYNC_INFO = "ADSyncInfo";
		public static final String CID = "CID";
		public static final String DOMAIN_NAME  = "DOMAIN_NAME";
		public static final String OBJECT_TYPE  = "OBJECT_TYPE";
		public static final String TIME = "SYNC_TIME";
		public static final String ID = "ID";

	}
	/**
	 * Here ID and NAME are short aliases for the WORKGROUP_ID and WORKGROUP_NAME columns.
	 */
	public static class WorkGroupConfig{
		public static final String WORKGROUPCONFIG = "ELAWorkgroupConfiguration";
		public static final String ID  = "WORKGROUP_ID";
		public static final String CID = "CID";
		public static final String NAME = "WORKGROUP_NAME";
	}
	public static class WorkGroupComputers {
		public static final String WORK_GROUP_COMPUTERS = "ELAWorkgroupComputerDetails";
		public static final String NAME = "NAME";
		public static final String IPADDRESS = "IPADDRESS";
		public static final String OPERATINGSYSTEM = "OPERATINGSYSTEM";
		public static final String OS_TYPE = "OS_TYPE";
		public static final String WORKGROUP_ID = "WORKGROUP_ID";
	}

	/**
	 * The change-log table; CHANGE_TYPE maps to the CHANGES_TYPE column, with an extra S.
	 */
	public static class DiscoveryChanges{
		 public static final String DISCOVERY_SYNC_CHANGES="DiscoveryChanges";
	     public static final String SYNC_TIME="SYNC_TIME";
	     public static final String ID="ID";
	     public static final String CHANGE_TYPE="CHANGES_TYPE";
	     public static final String CHANGES="CHANGES";
	     public static final String OBJECT_TYPE="OBJECT_TYPE";
	     public static final String TEMP_TABLE_SUFFIX = "dtemp";
	}
}
