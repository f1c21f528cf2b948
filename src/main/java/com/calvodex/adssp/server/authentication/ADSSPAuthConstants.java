/*
 * Names the database tables, columns and directory attributes that the authentication and role
 * code uses. They sit in an interface so that implementing classes such as ADSSPUserHandler can
 * use them unqualified.
 */
package com.calvodex.adssp.server.authentication;

public interface ADSSPAuthConstants
{
	public static final String ADMP_USER_OU_MAPPING_TABLE = "ADMPUsersOUMapping";
	/**
	 * Holds one row per login and product role. getUserCredential reads this table, and the role
	 * setters in ADSSPUserHandler write to it.
	 */
	public static final String ADMP_USER_ROLE_MAPPING_TABLE = "ADMPUsersRoleMapping";

	
	public static final String[] ADMP_USER_PROPS = {"LOGIN_ID","NAME","FULL_NAME","DOMAINNAME"};
	
	public static final String ADMP_ROLE_TABLE= "ADMPRoles";
	public static final String ADMP_ROLE_PERMISSION_TABLE= "ADMPRolePermissions";
	public static final String ADSSP_ROLE_PERMISSION_TABLE= "ADSSPRolePermissions";
	public static final String ADMP_ACTIONS_TABLE = "ADMPActionDetails";
	public static final String ADMP_USER_PERSONAL_TABLE = "ADMPUsersPersonal"; 
	public static final String ADMP_TOTAL_TABS_TABLE = "ADMPTotalTabs";
	
	public static final String ADMP_LOGIN_ID = "ADMP_LOGIN_ID";
	/**
	 * Also used as a Properties key: when it is present, addUserDetailsInAAATable writes the role
	 * mapping row in the same data object as the account.
	 */
	public static final String ADMP_ROLE_ID = "ADMP_ROLE_ID";
	public static final String ADMP_ROLE_NAME = "ADMP_ROLE_NAME";
	public static final String ACTION_ID = "ACTION_ID" ;
	public static final String METHOD_ID = "METHOD_ID" ;
	public static final String PARENT_ID = "PARENT_ID";
	public static final String ACTION_NAME = "ACTION_NAME";
	public static final String[] MODULE_DETAILS_COLUMNS = new String[]{"MODULE_ID","MODULE_NAME","MODULE_BASE_URL","MODULE_TAB_NAME"};
	public static final String[] TOTAL_METHODS_COLUMNS = new String[]{"METHOD_ID","METHOD_NAME","METHOD_ACTION_URL","METHOD_TO_CALL","METHOD_PARAMS","MODULE_ID","SELECTION_STATUS"};
	/**
	 * Attributes that getUserDetails requests; each one comes back flattened to its first value,
	 * or "-" when it is absent.
	 */
	public static final String[] ADMP_USER_LDAP_ATTRIBUTES = new String[]{"sAMAccountName","givenName","sn","initials","mail","name","displayName"};	

}
