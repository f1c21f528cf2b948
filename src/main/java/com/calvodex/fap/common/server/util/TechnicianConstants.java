/*
 * Holds string constants for technician management: names, sync module names, feature keys,
 * request parameter names, sync fields, and API status and error codes. Nested classes group them,
 * and several share a field name but hold different values, so the qualifying class decides which
 * string is used.
 */
package com.calvodex.fap.common.server.util;

public class TechnicianConstants { 
   
	public static final String TECHNICIAN_DELEGATED_ROLES = "ADSTechnicianDelegatedRoles";
	public static final String LOGIN_ID = "LOGIN_ID";
	/**
	 * Differs from RequestConstants.DOMAIN_NAME, which is "domainName". Code inside
	 * RequestConstants that writes DOMAIN_NAME gets the inner value, and code elsewhere in this
	 * class gets this one.
	 */
	public static final String DOMAIN_NAME = "DOMAIN_NAME"; 
	public static final String USER_ID = "USER_ID";
	/**
	 * SyncConstants.NAME has this same value, while RequestConstants.NAME is the lower-case
	 * "name".
	 */
	public static final String NAME = "NAME";
	
	public static final String DELEGATED_DOMAIN_ROLES = "DELEGATED_DOMAIN_ROLES";
	
	/**
	 * The OMP and ERP tenant constants hold different strings, "OMPADAPTenantSync" and
	 * "TenantSync", so the two cannot be swapped.
	 */
	public static final String TECHNICIAN_SYNC_MODULE = "TechnicianSync";
	public static final String TECHNICIAN_ROLE_SYNC_MODULE = "TechnicianRoleSync";
	public static final String TECHNICIAN_DELEGATION_SYNC_MODULE = "DelegationSync";
	public static final String TECHNICIAN_DELEGATION_SYNC_OMP_TENANT_SYNC = "OMPADAPTenantSync";
	public static final String TECHNICIAN_DELEGATION_SYNC_ERP_TENANT_SYNC = "TenantSync";
	public static final String TECHNICIAN_DELEGATION_SYNC_ERP_FOREST_SYNC = "ForestSync";
	public static final String TECHNICIAN_DELEGATION_SYNC_ERP_ORG_SYNC =  "OrganizationSync";
	
	/**
	 * Each of these values matches its field name except CENTRALISED_TECHNICIAN_FEATURE, whose
	 * value is "CENTRALISED_TECHNICIAN_MANAGEMENT".
	 */
	public static final String ENABLE_DISABLE_CENTRALISED_TECHNICIAN = "ENABLE_DISABLE_CENTRALISED_TECHNICIAN";
	public static final String DELETE_CENTRALISED_TECHNICIAN = "DELETE_CENTRALISED_TECHNICIAN";
	public static final String ADD_CENTRALISED_TECHNICIAN = "ADD_CENTRALISED_TECHNICIAN";
	public static final String UPDATE_CENTRALISED_TECHNICIAN = "UPDATE_CENTRALISED_TECHNICIAN";
	public static final String CENTRALISED_TECHNICIAN_IMPL = "CENTRALISED_TECHNICIAN_IMPL"; 
	public static final String CENTRALISED_TECHNICIAN_FEATURE = "CENTRALISED_TECHNICIAN_MANAGEMENT";
	
	public static final String NO_DESCRIPTION = "No Description";
	public static final String ACTIVE = "ACTIVE";

	/***
	 * 
	 * Common request parameters
	 * 
	 *
	 */
	
	public static class RequestConstants {
		
	    /**
	     * Request parameter names are mostly camel case, but PASSWORD, EMAIL_ID, DESCRIPTION and
	     * SELECTED_ROLES are upper case, so each parameter must be read with the exact string
	     * defined here.
	     */
	    public static final String USERLIST = "userList";
	    public static final String USERDETAILS = "userDetails";
	    public static final String DOMAIN_NAME = "domainName";
	    public static final String TECHNICIAN_DOMAIN_NAME = "technicianDomainName";
	    public static final String ROLES = "roles";
	    public static final String DELEGATIONS = "delegations";
	    public static final String DELEGATIONIDS = "delegationIDs";
	    public static final String ROLEIDS = "roleIDs";
	    /**
	     * The field name differs from the value: the parameter is sent as "mapping".
	     */
	    public static final String DELEGATION_VS_ROLE_MAPPING = "mapping";
		
		public static final String DELEGATION_NAME  = "delegationName";
		public static final String PARAMS = "params";
		public static final String PASSWORD = "PASSWORD";
		public static final String EMAIL_ID = "EMAIL_ID";
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final String SELECTED_ROLES = "SELECTED_ROLES";
		
		public static final String PRODUCT_DELEGATIONS = "productDelegations";
		public static final String ACTION = "action";
		public static final String ENABLE = "enable";
		 
		public static final String LOCALE = "locale";
		public static final String DOMAIN = "Domain";
		public static final String NAME = "name";
		public static final String EMAILID = "emailId";
		public static final String DELEGATED_ROLE_NAMES = "delegatedRoleNames";
		public static final String USER_NAME = "userName"; 
		
		/**
		 * These are lower-case result strings. APIStatusConstants defines upper-case SUCCESS and
		 * FAILURE, and the two sets do not compare equal.
		 */
		public static final String SUCCESS = "success";
		public static final String FAILURE = "failure";
		
		//Technician sync operations
		public static final String OPERATION = "OPERATION";
		public static final String ADD_OPERATION = "ADD";
		/**
		 * Named MODIFY but carries "UPDATE", which is the string OPERATION holds for a modify.
		 */
		public static final String MODIFY_OPERATION = "UPDATE";
		public static final String DELETE_OPERATION = "DELETE";
		
		//Details of failed technician user creation
		public static final String FAILED_USER_DATA = "failedUserDetails";
		/**
		 * Keys of the failed-creation report; FAILED_USER_VS_PRODUCT_DETAILS is sent as "details".
		 */
		public static final String FAILED_PRODUCTS_LIST = "failedProductList";
		public static final String PRODUCT_ID = "PRODUCT_ID";
		public static final String PRODUCT_NAME = "PRODUCT_NAME";
		public static final String FAILED_USER_VS_PRODUCT_DETAILS = "details";
		public static final String STATUS_MSG_DETAILED = "STATUS_MSG_DETAILED";
		
		public static final String PRODUCT_AUTHENTICATION = "PRODUCT_AUTHENTICATION";
		public static final String AD_AUTHENTICATION = "AD_AUTHENTICATION";
		
		public static final String DOMAIN_ID = "DOMAIN_ID";
		public static final String AUTH_TYPE = "AUTH_TYPE";
		
		 public static final String IS_ERROR = "IS_ERROR";    
		 public static final String ERROR_MSG = "ERROR_MSG";    
		 public static final String SERVICE_NAME = "serviceName"; 
	}
	
	/**
	 * The two detail keys are PascalCase and the rest are upper case; NAME repeats the top-level
	 * NAME value.
	 */
	public static class SyncConstants {
		 
		public static final String ROLE_DETAILS = "RoleDetails";
		public static final String DELEGATION_DETAILS = "DelegationDetails";
		public static final String IS_PRODUCT_USER = "IS_PRODUCT_USER";
		public static final String TECHNICIAN_STATUS = "TECHNICIAN_STATUS";
		public static final String NAME = "NAME";
		public static final String DOMAINNAME = "DOMAINNAME";

	}
		
	/******** API Status *********/
	 public static class APIStatusConstants {
		 /**
		  * Status key and values for API results; the ERROR_MESSAGE key is the string "MESSAGE",
		  * not "ERROR_MESSAGE".
		  */
		 public static final String STATUS = "STATUS";
		 public static final String SUCCESS = "SUCCESS";
		 public static final String FAILURE = "FAILURE"; 
		 public static final String ERROR_MESSAGE = "MESSAGE";
		 public static final String ERROR = "ERROR";
		 public static final String ERROR_CODE = "ERROR_CODE";
		 
		 /**
		  * Error codes placed under ERROR_CODE are matched as exact strings, so code that checks
		  * them should reference these constants rather than retyped values.
		  */
		 public static final String DUPLICATE_USER = "HDT001";
		 public static final String USER_NOT_AUTHORISED = "HDTOO2";
		 public static final String UNKNOWN_ERROR = "HDT003";
		 public static final String UNSUPPORTED_MULTI_ROLE_DELEGATION = "HDT004";
		 public static final String DOMAIN_NOT_AVAILABLE = "HDT005";
		 public static final String LICENSE_EXEEDED = "HDT006";
		 
		 //If any error has to be shown in Front end
		 public static final String CUSTOM_ERROR = "HDT007";
	 }
	
}
