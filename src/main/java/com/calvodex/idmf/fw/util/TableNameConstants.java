/*
 * Holds the table and column names used to address the database, as string constants grouped into
 * one nested class per table, so other code can write names such as
 * TableNameConstants.AAAUSER.USER_NAME instead of repeating literals. Many nested classes also
 * give a TABLE constant with the mixed-case table name, and several pair each column name with an
 * int _IDX constant whose values run in declaration order. Every member is a compile-time
 * constant, so the Java compiler copies the values into each class that reads them: after a value
 * is changed here, every user must be recompiled, or it keeps the old string or number. Nothing is
 * computed, stored at run time or called in any order.
 */
package com.calvodex.idmf.fw.util;

/**
 * Only static nested classes and inner classes are declared here, with no fields or methods of its
 * own, so it acts purely as a namespace for the per-table constant groups below.
 */
public class TableNameConstants
{
	/**
	 * Although this class is not static, it may still declare static fields because each one is a
	 * String constant with a constant initializer. Callers read them through the class name alone
	 * and never need an instance of the outer class.
	 */
	public final class IDMFDIRECTORYSCHEDULER
	{
		/**
		 * Its four column names are spelled exactly as in IDMAPPLICATIONSCHEDULER further down,
		 * which has its own TABLE value. Since each group holds separate constants, renaming a
		 * column in one group does not change the other.
		 */
		public static final String TABLE = "IDMFDirectoryScheduler";
		public static final String SCHEDULER_CONFIG_ID = "SCHEDULER_CONFIG_ID";
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		public static final String SYNC_TYPE = "SYNC_TYPE";
		public static final String AUDIT_ID = "AUDIT_ID";
		/**
		 * The private constructor stops code outside TableNameConstants from creating instances;
		 * only the static members are meant to be used.
		 */
		private IDMFDIRECTORYSCHEDULER(){};
	}
	
	/**
	 * Each column name here is paired with an _IDX constant, and the values 1 to 4 follow the
	 * declaration order, so the sequence reads SCHEDULER_CONFIG_ID, SCHEDULER_NAME,
	 * SCHEDULER_CLASS_NAME, SCHEDULER_TYPE.
	 */
	public final class IDMAPPLICATIONSCHEDULERCONFIG
	{
		public static final String TABLE = "IDMApplicationSchedulerConfig";
	
		public static final String SCHEDULER_CONFIG_ID = "SCHEDULER_CONFIG_ID";
		/**
		 * The index numbers carry no link to the strings beside them. Reordering the declarations
		 * changes neither value, so moving a column means changing its _IDX number by hand as
		 * well.
		 */
		public static final int SCHEDULER_CONFIG_ID_IDX = 1;

		public static final String SCHEDULER_NAME = "SCHEDULER_NAME";
		public static final int SCHEDULER_NAME_IDX = 2;

		/**
		 * The stored value is the literal column name "SCHEDULER_CLASS_NAME" and nothing more;
		 * this constant does not hold or load any class.
		 */
		public static final String SCHEDULER_CLASS_NAME = "SCHEDULER_CLASS_NAME";
		public static final int SCHEDULER_CLASS_NAME_IDX = 3;

		public static final String SCHEDULER_TYPE = "SCHEDULER_TYPE";
		public static final int SCHEDULER_TYPE_IDX = 4;
		
		private IDMAPPLICATIONSCHEDULERCONFIG(){};

	}
	
	
	/**
	 * Lists 15 column names for the FwApplications table with no _IDX constants, so code using
	 * this group refers to the columns by name only.
	 */
	public final class FWAPPLICATIONS
	{
		public static final String TABLE = "FwApplications";
		
		/**
		 * The same "APP_ID" string is declared separately in FWAPPCONFIGDETAILS, FWOAUTHPROPS,
		 * FWSCIMPROPS, FWSAMLPROPS, FWAPPLICATIONPROPS and several mapping groups. Each is its own
		 * constant, so a change to one leaves the others as they are.
		 */
		public static final String APP_ID = "APP_ID";
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
		public static final String APP_TYPE = "APP_TYPE";
		public static final String APP_NAME = "APP_NAME";
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final String IMPL_CLASS = "IMPL_CLASS";
		public static final String CATEGORY_ID = "CATEGORY_ID";
		public static final String ATTRIBUTE_HANDLER_CLASS = "ATTRIBUTE_HANDLER_CLASS";
		public static final String SYNC_CLASS = "SYNC_CLASS";
		public static final String TAG_NAME = "TAG_NAME";
		public static final String IS_VISIBLE = "IS_VISIBLE";
		public static final String LOGO_CLASS = "LOGO_CLASS";
		public static final String MODIFICATION_PATH = "MODIFICATION_PATH";
		/**
		 * "PRIORITY" appears both here and in FWAPPCONFIGDETAILS, so a query that joins the two
		 * tables has to qualify the column with its table to tell them apart.
		 */
		public static final String PRIORITY = "PRIORITY";
		public static final String CREATION_PATH = "CREATION_PATH";
		
		private FWAPPLICATIONS(){};
	}
	
	/**
	 * This is a static nested class, unlike the inner classes above, but the constants are used
	 * the same way. Its 13 columns include both APP_INSTANCE_ID and APP_ID, so one row here
	 * carries names for both identifiers.
	 */
	public static final class FWAPPCONFIGDETAILS
	{
		public static final String TABLE = "FwAppConfigDetails";
		
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		public static final String APP_INSTANCE_NAME = "APP_INSTANCE_NAME";
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
		public static final String APP_ID = "APP_ID";
		/**
		 * The two icon columns are separate names, so code that reads or writes one icon must pick
		 * the matching constant; no combined constant exists.
		 */
		public static final String SP_BIG_ICON = "SP_BIG_ICON";
		public static final String SP_SMALL_ICON = "SP_SMALL_ICON";
		public static final String IS_ENABLED = "IS_ENABLED";
		public static final String CREATED_TIME = "CREATED_TIME";
		public static final String CREATED_BY = "CREATED_BY";
		public static final String MODIFIED_TIME = "MODIFIED_TIME";
		public static final String MODULES = "MODULES";
		public static final String MODIFIED_BY = "MODIFIED_BY";
		public static final String PRIORITY = "PRIORITY";
		
		private FWAPPCONFIGDETAILS(){};
	}

	/**
	 * Defines 22 column names for the AaaUser table and no index constants.
	 */
	public static final class AAAUSER
	{
		public static final String TABLE = "AaaUser";
		/**
		 * "USER_ID" is declared in many groups in this file, including FWDISCOVEREDAADUSERDETAILS,
		 * FWUSERSOURCEMAPPINGS and IDMUSERAPPLICATIONMAPPINGS; each group spells the same string
		 * separately.
		 */
		public static final String USER_ID = "USER_ID";
		public static final String USER_NAME = "USER_NAME";
		public static final String FIRST_NAME = "FIRST_NAME";
		public static final String LAST_NAME = "LAST_NAME";
		public static final String FULL_NAME = "FULL_NAME";
		public static final String MOBILE = "MOBILE";
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
		public static final String COUNTRY = "COUNTRY";
		public static final String EMAIL = "EMAIL";
		public static final String CREATED_TIME = "CREATED_TIME";
		public static final String STATUS = "STATUS";
		public static final String LOGIN_NAME = "LOGIN_NAME";
		public static final String DEPARTMENT = "DEPARTMENT";
		public static final String ADDRESS = "ADDRESS";
		public static final String EMPLOYEE_ID = "EMPLOYEE_ID";
		public static final String TITLE = "TITLE";
		public static final String IS_DELETED = "IS_DELETED";
		public static final String LAST_UPDATED_TIME = "LAST_UPDATED_TIME";
		public static final String IS_USER_LICENSED = "IS_USER_LICENSED";
		public static final String ROLE = "ROLE";
		public static final String CREATED_BY = "CREATED_BY";
		/**
		 * Writing the modifiers as "final static" has the same meaning in Java as "static final"
		 * on the lines above.
		 */
		public final static String PRIMARY_APP_CONFIG_ID = "PRIMARY_APP_CONFIG_ID";
		
		private AAAUSER(){};
	}
	
	/**
	 * The TABLE value "APFDiscUserVsAAAUser" is not spelled like the class name, so when tracing a
	 * query by its table name, search for the string rather than the identifier.
	 */
	public static final class FWDISCOVEREDUSERVSAAAUSER
	{
		public static final String TABLE = "APFDiscUserVsAAAUser";
		
		public static final String MAPPING_ID = "MAPPING_ID";
		/**
		 * The group has two identifier columns, AAA_USER_ID and DISCOVERED_USER_ID, plus
		 * APP_INSTANCE_ID. Code filling a row sets each through its own constant, and these names
		 * differ from the plain USER_ID used in AAAUSER.
		 */
		public static final String AAA_USER_ID = "AAA_USER_ID";
		public static final String DISCOVERED_USER_ID = "DISCOVERED_USER_ID";
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		private FWDISCOVEREDUSERVSAAAUSER(){};
	}
	
	/**
	 * The largest group in the file. Almost every column name is followed by an _IDX constant,
	 * which makes this table's numbering the longest to keep in step when columns are added.
	 */
	public static final class FWDISCOVEREDAADUSERDETAILS
	{
		public static final String TABLE = "FwDiscoveredAADUserDetails";
		
		//Master Columns
		public static final String USER_ID = "USER_ID";
		/**
		 * UNIQUE_ID, USER_ID and APP_INSTANCE_ID have no _IDX companions; index numbering in this
		 * group begins with OBJECT_ID below.
		 */
		public static final String UNIQUE_ID = "UNIQUE_ID";
		//User Details
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		
		public static final String OBJECT_ID = "OBJECT_ID";
		/**
		 * From this value of 4 the _IDX constants rise by exactly one per column, up to
		 * UPN_PREFIX_IDX at 74, with no gaps or repeats. A column added in the middle would reuse
		 * an existing number unless every later value is shifted, while a column added at the end
		 * takes 75.
		 */
		public static final int OBJECT_ID_IDX = 4;
		
		public static final String IDENTITY = "IDENTITY";
		public static final int IDENTITY_IDX = 5;
		
		public static final String FIRST_NAME = "FIRST_NAME";
		public static final int FIRST_NAME_IDX = 6;
		
		public static final String LAST_NAME = "LAST_NAME";
		public static final int LAST_NAME_IDX = 7;
		
		/**
		 * The name is USER_PRINCIPAL_NAME at index 8; UPN_PREFIX at index 74 is a separate column
		 * with its own constant.
		 */
		public static final String USER_PRINCIPAL_NAME = "USER_PRINCIPAL_NAME";
		public static final int USER_PRINCIPAL_NAME_IDX = 8;
		
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
		public static final int DISPLAY_NAME_IDX = 9;
		
		public static final String USAGE_LOCATION = "USAGE_LOCATION";
		public static final int USAGE_LOCATION_IDX = 10;
		
		public static final String BLOCK_CREDENTIAL = "BLOCK_CREDENTIAL";
		public static final int BLOCK_CREDENTIAL_IDX = 11;
		
		public static final String ACCOUNT_ENABLED = "ACCOUNT_ENABLED";
		public static final int ACCOUNT_ENABLED_IDX = 12;
		
		public static final String OFFICE = "OFFICE";
		public static final int OFFICE_IDX = 13;
		
		public static final String PHONE_NUMBER = "PHONE_NUMBER";
		public static final int PHONE_NUMBER_IDX = 14;
		
		public static final String TITLE = "TITLE";
		public static final int TITLE_IDX = 15;
		
		public static final String STATE = "STATE";
		public static final int STATE_IDX = 16;
		
		public static final String MOBILE_PHONE = "MOBILE_PHONE";
		public static final int MOBILE_PHONE_IDX = 17;
		
		public static final String STREET_ADDRESS = "STREET_ADDRESS";
		public static final int STREET_ADDRESS_IDX = 18;
		
		public static final String CITY = "CITY";
		public static final int CITY_IDX = 19;
		
		public static final String COUNTRY = "COUNTRY";
		public static final int COUNTRY_IDX = 20;
		
		public static final String DEPARTMENT = "DEPARTMENT";
		public static final int DEPARTMENT_IDX = 21;
		
		/**
		 * Several columns come in pairs of a stored time and a DAYS_SINCE_ column, for example
		 * LAST_PWD_CHANGE_TIME at 22 and DAYS_SINCE_PASSWORD_CHANGE at 24. Each pair is two
		 * independent names, and nothing here derives one from the other.
		 */
		public static final String LAST_PWD_CHANGE_TIME = "LAST_PWD_CHANGE_TIME";
		public static final int LAST_PWD_CHANGE_TIME_IDX = 22;
		
		public static final String PASSWORD_EXPIRY_DATE = "PASSWORD_EXPIRY_DATE";
		public static final int PASSWORD_EXPIRY_DATE_IDX = 23;
		
		public static final String DAYS_SINCE_PASSWORD_CHANGE = "DAYS_SINCE_PASSWORD_CHANGE";
		public static final int DAYS_SINCE_PASSWORD_CHANGE_IDX = 24;
		
		public static final String PWD_NEVER_EXPIRES = "PWD_NEVER_EXPIRES";
		public static final int PWD_NEVER_EXPIRES_IDX = 25;
		
		public static final String STRONG_PASSWORD_REQUIRED = "STRONG_PASSWORD_REQUIRED";
		public static final int STRONG_PASSWORD_REQUIRED_IDX = 26;
		
		/**
		 * LAST_DIR_SYNC_TIME at 27 and DAYS_SINCE_LAST_DIR_SYNC at 28 sit next to each other in
		 * the numbering, so code reading both by index uses consecutive positions.
		 */
		public static final String LAST_DIR_SYNC_TIME = "LAST_DIR_SYNC_TIME";
		public static final int LAST_DIR_SYNC_TIME_IDX = 27;
		
		public static final String DAYS_SINCE_LAST_DIR_SYNC = "DAYS_SINCE_LAST_DIR_SYNC";
		public static final int DAYS_SINCE_LAST_DIR_SYNC_IDX = 28;
		
		public static final String POSTAL_CODE = "POSTAL_CODE";
		public static final int POSTAL_CODE_IDX = 29;
		
		public static final String ALTERNATE_MOBILE_PHONE = "ALTERNATE_MOBILE_PHONE";
		public static final int ALTERNATE_MOBILE_PHONE_IDX = 30;
		
		public static final String ALTERNATE_EMAIL_ADDRESS = "ALTERNATE_EMAIL_ADDRESS";
		public static final int ALTERNATE_EMAIL_ADDRESS_IDX = 31;
		
		public static final String FAX = "FAX";
		public static final int FAX_IDX = 32;
		
		public static final String IMMUTABLE_ID = "IMMUTABLE_ID";
		public static final int IMMUTABLE_ID_IDX = 33;
		
		public static final String IS_LICENSED = "IS_LICENSED";
		public static final int IS_LICENSED_IDX = 34;
		
		public static final String IS_BLACKBERRY_USER = "IS_BLACKBERRY_USER";
		public static final int IS_BLACKBERRY_USER_IDX = 35;
		
		/**
		 * IS_DELETED at 36 is one of three deletion-related flags in this group, together with
		 * IS_SOFT_DELETED_BY_REMOVE at 56 and IS_SOFT_DELETED_BY_DISABLE at 62, and each has its
		 * own name and index.
		 */
		public static final String IS_DELETED = "IS_DELETED";
		public static final int IS_DELETED_IDX = 36;
		
		public static final String MANAGED = "MANAGED";
		public static final int MANAGED_IDX = 37;
		
		public static final String DAYS_TO_EXPIRE = "DAYS_TO_EXPIRE";
		public static final int DAYS_TO_EXPIRE_IDX = 38;
		
		public static final String WHEN_CREATED = "WHEN_CREATED";
		public static final int WHEN_CREATED_IDX = 39;
		
		public static final String WHEN_MODIFIED = "WHEN_MODIFIED";
		public static final int WHEN_MODIFIED_IDX = 40;
		
		/**
		 * SOFT_DELETION_TIMESTAMP at 41 and WHEN_SOFT_DELETED at 60 are two distinct column names,
		 * so code has to use the one that matches the column it means.
		 */
		public static final String SOFT_DELETION_TIMESTAMP = "SOFT_DELETION_TIMESTAMP";
		public static final int SOFT_DELETION_TIMESTAMP_IDX = 41;
		
		public static final String DAYS_SINCE_CREATED = "DAYS_SINCE_CREATED";
		public static final int DAYS_SINCE_CREATED_IDX = 42;
		
		public static final String DAYS_SINCE_MODIFIED = "DAYS_SINCE_MODIFIED";
		public static final int DAYS_SINCE_MODIFIED_IDX = 43;
		
		public static final String DAYS_SINCE_DELETED = "DAYS_SINCE_DELETED";
		public static final int DAYS_SINCE_DELETED_IDX = 44;
		
		public static final String MANAGER = "MANAGER";
		public static final int MANAGER_IDX = 45;
		
		public static final String LICENSE_DETAILS = "LICENSE_DETAILS";
		public static final int LICENSE_DETAILS_IDX = 46;
		
		public static final String ACCOUNT_DISABLED = "ACCOUNT_DISABLED";
		public static final int ACCOUNT_DISABLED_IDX = 47;
		
		public static final String GROUP_COUNT = "GROUP_COUNT";
		public static final int GROUP_COUNT_IDX = 48;
		
		/**
		 * The tab before the equals sign has no effect on the value. "O365_ACCOUNT_ID" at index 50
		 * is spelled the same as the column of that name in O365ACCOUNTCONFIG, O365DOMAINS and
		 * FWAPPINSTANCEO365ACCMAPPING.
		 */
		public static final String O365_DOMAIN_ID	= "O365_DOMAIN_ID";
		public static final int O365_DOMAIN_ID_IDX	= 49;
		
		public static final String O365_ACCOUNT_ID	= "O365_ACCOUNT_ID";
		public static final int O365_ACCOUNT_ID_IDX	= 50;
		
		/**
		 * RECIPIENT_TYPE_DETAILS at 51, PREVIOUS_RECIPIENT_TYPE_DETAIL at 63 and RECIPIENT_TYPE at
		 * 65 are three separate columns; the second is spelled in the singular.
		 */
		public static final String RECIPIENT_TYPE_DETAILS	= "RECIPIENT_TYPE_DETAILS";
		public static final int RECIPIENT_TYPE_DETAILS_IDX	= 51;
		
		public static final String GUID	= "GUID";
		public static final int GUID_IDX = 52;

		public static final String COMPANY	= "COMPANY";
		public static final int COMPANY_IDX = 53;
		
		public static final String HOME_PHONE	= "HOME_PHONE";
		public static final int HOME_PHONE_IDX = 54;

		public static final String INITIALS = "INITIALS";
		public static final int INITIALS_IDX = 55;
		
		public static final String IS_SOFT_DELETED_BY_REMOVE	= "IS_SOFT_DELETED_BY_REMOVE";
		public static final int IS_SOFT_DELETED_BY_REMOVE_IDX = 56;
	
		public static final String OTHER_HOME_PHONE = "OTHER_HOME_PHONE";
		public static final int OTHER_HOME_PHONE_IDX = 57;

		public static final String OTHER_TELE_PHONE = "OTHER_TELE_PHONE";
		public static final int OTHER_TELE_PHONE_IDX = 58;
		
		public static final String SKU_ASSIGNED = "SKU_ASSIGNED";
		public static final int SKU_ASSIGNED_IDX = 59;
		
		public static final String WHEN_SOFT_DELETED = "WHEN_SOFT_DELETED";
		public static final int WHEN_SOFT_DELETED_IDX = 60;
		
		public static final String DIRECT_REPORTS = "DIRECT_REPORTS";
		public static final int DIRECT_REPORTS_IDX = 61;
		
		public static final String IS_SOFT_DELETED_BY_DISABLE = "IS_SOFT_DELETED_BY_DISABLE";
		public static final int IS_SOFT_DELETED_BY_DISABLE_IDX = 62;
		
		public static final String PREVIOUS_RECIPIENT_TYPE_DETAIL = "PREVIOUS_RECIPIENT_TYPE_DETAIL";
		public static final int PREVIOUS_RECIPIENT_TYPE_DETAIL_IDX = 63;
	
		/**
		 * USER_ACCOUNT_CONTROL is only a column name here; nothing in this file decodes or checks
		 * the values stored in it.
		 */
		public static final String USER_ACCOUNT_CONTROL	= "USER_ACCOUNT_CONTROL";
		public static final int USER_ACCOUNT_CONTROL_IDX = 64;
		
		public static final String RECIPIENT_TYPE = "RECIPIENT_TYPE";
		public static final int RECIPIENT_TYPE_IDX = 65;
		
		public static final String EXCH_RECIPIENT_DETAILS = "EXCH_RECIPIENT_DETAILS";
		public static final int EXCH_RECIPIENT_DETAILS_IDX = 66;
		
		public static final String SIGNIN_NAME = "SIGNIN_NAME";
		public static final int SIGNIN_NAME_IDX = 67;
		
		public static final String LICENSE_SERVICE_DETAILS = "LICENSE_SERVICE_DETAILS";
		public static final int LICENSE_SERVICE_DETAILS_IDX = 68;
		
		public static final String CREATED_OBJECTS	= "CREATED_OBJECTS";
		public static final int CREATED_OBJECTS_IDX	= 69;
		
		public static final String PROXY_ADDRESSES	= "PROXY_ADDRESSES";
		public static final int PROXY_ADDRESSES_IDX	= 70;
		
		public static final String ERRORS = "ERRORS";
		public static final int ERRORS_IDX = 71;
		
		public static final String O365_USER_TYPE	= "O365_USER_TYPE";
		public static final int O365_USER_TYPE_IDX	= 72;
		
		public static final String DIR_SYNC_PROVISIONING_ERRORS	= "DIR_SYNC_PROVISIONING_ERRORS";
		public static final int DIR_SYNC_PROVISIONING_ERRORS_IDX = 73;
		
		/**
		 * UPN_PREFIX_IDX at 74 is the highest index in this group, so 75 is the next number free
		 * for a new column.
		 */
		public static final String UPN_PREFIX	= "UPN_PREFIX";
		public static final int UPN_PREFIX_IDX = 74;
		
		/**
		 * As in the other groups, the private constructor keeps code outside the outer class from
		 * making instances.
		 */
		private FWDISCOVEREDAADUSERDETAILS(){};
	}
	
	/**
	 * Index constants here start with UNIQUE_ID at 1. The value 3 sits beside APP_INSTANCE_ID, and
	 * from there the numbers rise by one per column through FORECAST_ENABLED_IDX at 80.
	 */
	public final class FWDISCOVEREDSALESFORCEUSERDETAILS
	{
		public static final String TABLE = "FwDiscoveredSalesforceUserDetails";
		public static final String UNIQUE_ID = "UNIQUE_ID";
		public static final int UNIQUE_ID_IDX = 1;
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		/**
		 * This constant is named DIRECTORY_ID_IDX, even though it is declared next to
		 * APP_INSTANCE_ID. Search for that exact name when looking up the index for this position.
		 */
		public static final int DIRECTORY_ID_IDX = 3;
		public static final String USER_ID = "USER_ID";
		public static final int USER_ID_IDX = 4;
		/**
		 * "USERNAME" is written without an underscore, unlike "USER_NAME" in AAAUSER and
		 * FWDISCOVEREDZENDESKUSERDETAILS. Each string has to match its own table.
		 */
		public static final String USERNAME = "USERNAME";
		public static final int USERNAME_IDX = 5;
		public static final String FIRST_NAME = "FIRST_NAME";
		public static final int FIRST_NAME_IDX = 6;
		public static final String LAST_NAME = "LAST_NAME";
		public static final int LAST_NAME_IDX = 7;
		public static final String FULL_NAME = "FULL_NAME";
		public static final int FULL_NAME_IDX = 8;
		public static final String COMMUNITY_NICK_NAME = "COMMUNITY_NICK_NAME";
		public static final int COMMUNITY_NICK_NAME_IDX = 9;
		public static final String COMPANY_NAME = "COMPANY_NAME";
		public static final int COMPANY_NAME_IDX = 10;
		public static final String DIVISION = "DIVISION";
		public static final int DIVISION_IDX = 11;
		public static final String DEPARTMENT = "DEPARTMENT";
		public static final int DEPARTMENT_IDX = 12;
		public static final String TITLE = "TITLE";
		public static final int TITLE_IDX = 13;
		public static final String ABOUT_ME = "ABOUT_ME";
		public static final int ABOUT_ME_IDX = 14;
		public static final String CONTACT_ID = "CONTACT_ID";
		public static final int CONTACT_ID_IDX = 15;
		public static final String ACCOUNT_ID = "ACCOUNT_ID";
		public static final int ACCOUNT_ID_IDX = 16;
		public static final String PROFILE_ID = "PROFILE_ID";
		public static final int PROFILE_ID_IDX = 17;
		public static final String USER_ROLE_ID = "USER_ROLE_ID";
		public static final int USER_ROLE_ID_IDX = 18;
		public static final String CALL_CENTER_ID = "CALL_CENTER_ID";
		public static final int CALL_CENTER_ID_IDX = 19;
		public static final String MANAGER_ID = "MANAGER_ID";
		public static final int MANAGER_ID_IDX = 20;
		public static final String INDIVIDUAL_ID = "INDIVIDUAL_ID";
		public static final int INDIVIDUAL_ID_IDX = 21;
		public static final String DELEGATED_APPROVER_ID = "DELEGATED_APPROVER_ID";
		public static final int DELEGATED_APPROVER_ID_IDX = 22;
		public static final String USER_TYPE = "USER_TYPE";
		public static final int USER_TYPE_IDX = 23;
		public static final String IS_ACTIVE = "IS_ACTIVE";
		public static final int IS_ACTIVE_IDX = 24;
		public static final String STREET = "STREET";
		public static final int STREET_IDX = 25;
		public static final String CITY = "CITY";
		public static final int CITY_IDX = 26;
		public static final String STATE = "STATE";
		public static final int STATE_IDX = 27;
		public static final String POSTAL_CODE = "POSTAL_CODE";
		public static final int POSTAL_CODE_IDX = 28;
		public static final String COUNTRY = "COUNTRY";
		public static final int COUNTRY_IDX = 29;
		public static final String LATITUDE = "LATITUDE";
		public static final int LATITUDE_IDX = 30;
		public static final String LONGITUDE = "LONGITUDE";
		public static final int LONGITUDE_IDX = 31;
		public static final String GEOCODE_ACCURACY = "GEOCODE_ACCURACY";
		public static final int GEOCODE_ACCURACY_IDX = 32;
		public static final String EMAIL = "EMAIL";
		public static final int EMAIL_IDX = 33;
		/**
		 * The three email preference columns, at 34 to 36, have long names built on the same
		 * prefix, so take care to pick the right constant when reading them.
		 */
		public static final String EMAIL_PREFERENCES_AUTO_BCC = "EMAIL_PREFERENCES_AUTO_BCC";
		public static final int EMAIL_PREFERENCES_AUTO_BCC_IDX = 34;
		public static final String EMAIL_PREFERENCES_AUTO_BCC_STAY_IN_TOUCH = "EMAIL_PREFERENCES_AUTO_BCC_STAY_IN_TOUCH";
		public static final int EMAIL_PREFERENCES_AUTO_BCC_STAY_IN_TOUCH_IDX = 35;
		public static final String EMAIL_PREFERENCES_STAY_IN_TOUCH_REMINDER = "EMAIL_PREFERENCES_STAY_IN_TOUCH_REMINDER";
		public static final int EMAIL_PREFERENCES_STAY_IN_TOUCH_REMINDER_IDX = 36;
		public static final String SENDER_EMAIL = "SENDER_EMAIL";
		public static final int SENDER_EMAIL_IDX = 37;
		public static final String SENDER_NAME = "SENDER_NAME";
		public static final int SENDER_NAME_IDX = 38;
		public static final String SIGNATURE = "SIGNATURE";
		public static final int SIGNATURE_IDX = 39;
		public static final String STAY_IN_TOUCH_NOTE = "STAY_IN_TOUCH_NOTE";
		public static final int STAY_IN_TOUCH_NOTE_IDX = 40;
		public static final String STAY_IN_TOUCH_SUBJECT = "STAY_IN_TOUCH_SUBJECT";
		public static final int STAY_IN_TOUCH_SUBJECT_IDX = 41;
		public static final String STAY_IN_TOUCH_SIGNATURE = "STAY_IN_TOUCH_SIGNATURE";
		public static final int STAY_IN_TOUCH_SIGNATURE_IDX = 42;
		public static final String PHONE = "PHONE";
		public static final int PHONE_IDX = 43;
		public static final String FAX = "FAX";
		public static final int FAX_IDX = 44;
		public static final String MOBILE_PHONE = "MOBILE_PHONE";
		public static final int MOBILE_PHONE_IDX = 45;
		public static final String ALIAS = "ALIAS";
		public static final int ALIAS_IDX = 46;
		public static final String BADGE_TEXT = "BADGE_TEXT";
		public static final int BADGE_TEXT_IDX = 47;
		public static final String EMPLOYEE_NUMBER = "EMPLOYEE_NUMBER";
		public static final int EMPLOYEE_NUMBER_IDX = 48;
		public static final String RECEIVES_INFO_EMAILS = "RECEIVES_INFO_EMAILS";
		public static final int RECEIVES_INFO_EMAILS_IDX = 49;
		public static final String RECEIVES_ADMIN_INFO_EMAILS = "RECEIVES_ADMIN_INFO_EMAILS";
		public static final int RECEIVES_ADMIN_INFO_EMAILS_IDX = 50;
		public static final String LAST_LOGIN_DATE = "LAST_LOGIN_DATE";
		public static final int LAST_LOGIN_DATE_IDX = 51;
		public static final String LAST_PASSWORD_CHANGE_DATE = "LAST_PASSWORD_CHANGE_DATE";
		public static final int LAST_PASSWORD_CHANGE_DATE_IDX = 52;
		public static final String CREATED_DATE = "CREATED_DATE";
		public static final int CREATED_DATE_IDX = 53;
		public static final String CREATED_BY_ID = "CREATED_BY_ID";
		public static final int CREATED_BY_ID_IDX = 54;
		public static final String LAST_MODIFIED_DATE = "LAST_MODIFIED_DATE";
		public static final int LAST_MODIFIED_DATE_IDX = 55;
		public static final String LAST_MODIFIED_BY_ID = "LAST_MODIFIED_BY_ID";
		public static final int LAST_MODIFIED_BY_ID_IDX = 56;
		public static final String LAST_VIEWED_DATE = "LAST_VIEWED_DATE";
		public static final int LAST_VIEWED_DATE_IDX = 57;
		public static final String LAST_REFERENCED_DATE = "LAST_REFERENCED_DATE";
		public static final int LAST_REFERENCED_DATE_IDX = 58;
		public static final String OFFLINE_TRIAL_EXPIRATION_DATE = "OFFLINE_TRIAL_EXPIRATION_DATE";
		public static final int OFFLINE_TRIAL_EXPIRATION_DATE_IDX = 59;
		public static final String OFFLINE_PDA_TRIAL_EXPIRATION_DATE = "OFFLINE_PDA_TRIAL_EXPIRATION_DATE";
		public static final int OFFLINE_PDA_TRIAL_EXPIRATION_DATE_IDX = 60;
		public static final String SYSTEM_MODSTAMP = "SYSTEM_MODSTAMP";
		public static final int SYSTEM_MODSTAMP_IDX = 61;
		public static final String EXTENSION = "EXTENSION";
		public static final int EXTENSION_IDX = 62;
		public static final String FEDERATION_IDENTIFIER = "FEDERATION_IDENTIFIER";
		public static final int FEDERATION_IDENTIFIER_IDX = 63;
		/**
		 * The six photo URL columns take consecutive indices 64 to 69, and each is a separate
		 * column name rather than one combined value.
		 */
		public static final String FULL_PHOTO_URL = "FULL_PHOTO_URL";
		public static final int FULL_PHOTO_URL_IDX = 64;
		public static final String SMALL_PHOTO_URL = "SMALL_PHOTO_URL";
		public static final int SMALL_PHOTO_URL_IDX = 65;
		public static final String MEDIUM_PHOTO_URL = "MEDIUM_PHOTO_URL";
		public static final int MEDIUM_PHOTO_URL_IDX = 66;
		public static final String BANNER_PHOTO_URL = "BANNER_PHOTO_URL";
		public static final int BANNER_PHOTO_URL_IDX = 67;
		public static final String SMALL_BANNER_PHOTO_URL = "SMALL_BANNER_PHOTO_URL";
		public static final int SMALL_BANNER_PHOTO_URL_IDX = 68;
		public static final String MEDIUM_BANNER_PHOTO_URL = "MEDIUM_BANNER_PHOTO_URL";
		public static final int MEDIUM_BANNER_PHOTO_URL_IDX = 69;
		public static final String TIMEZONE_SID_KEY = "TIMEZONE_SID_KEY";
		public static final int TIMEZONE_SID_KEY_IDX = 70;
		public static final String LOCALE_SID_KEY = "LOCALE_SID_KEY";
		public static final int LOCALE_SID_KEY_IDX = 71;
		public static final String LANGUAGE_LOCALE_KEY = "LANGUAGE_LOCALE_KEY";
		public static final int LANGUAGE_LOCALE_KEY_IDX = 72;
		public static final String EMAIL_ENCODING_KEY = "EMAIL_ENCODING_KEY";
		public static final int EMAIL_ENCODING_KEY_IDX = 73;
		public static final String IS_EXT_INDICATOR_VISIBLE = "IS_EXT_INDICATOR_VISIBLE";
		public static final int IS_EXT_INDICATOR_VISIBLE_IDX = 74;
		public static final String OUT_OF_OFFICE_MESSAGE = "OUT_OF_OFFICE_MESSAGE";
		public static final int OUT_OF_OFFICE_MESSAGE_IDX = 75;
		public static final String DIGEST_FREQUENCY = "DIGEST_FREQUENCY";
		public static final int DIGEST_FREQUENCY_IDX = 76;
		public static final String DEFAULT_GROUP_NOTIFICATION_FREQUENCY = "DEFAULT_GROUP_NOTIFICATION_FREQUENCY";
		public static final int DEFAULT_GROUP_NOTIFICATION_FREQUENCY_IDX = 77;
		public static final String JIGSAW_IMPORT_LIMIT_OVERRIDE = "JIGSAW_IMPORT_LIMIT_OVERRIDE";
		public static final int JIGSAW_IMPORT_LIMIT_OVERRIDE_IDX = 78;
		public static final String IS_PROFILE_PHOTO_ACTIVE = "IS_PROFILE_PHOTO_ACTIVE";
		public static final int IS_PROFILE_PHOTO_ACTIVE_IDX = 79;
		public static final String FORECAST_ENABLED = "FORECAST_ENABLED";
		/**
		 * FORECAST_ENABLED_IDX at 80 is the highest index in this group.
		 */
		public static final int FORECAST_ENABLED_IDX = 80;
		
		private FWDISCOVEREDSALESFORCEUSERDETAILS(){};
	}
	
	/**
	 * Numbered 1 to 10 in declaration order. Most of its columns are the names from
	 * FWAPPOAUTHCONFIGDETAILS with a DEFAULT_ prefix, and APP_ID takes the place of
	 * APP_INSTANCE_ID at index 1. The indices of matching columns differ between the two groups,
	 * for example DEFAULT_ALGORITHM at 8 against ALGORITHM at 7.
	 */
	public final class FWOAUTHPROPS
	{
		public static final String TABLE = "FwOAuthProps";
		
		public static final String APP_ID = "APP_ID";
		public static final int APP_ID_IDX = 1;
		
		public static final String DEFAULT_CLIENT_AUTHENTICATION_METHOD = "DEFAULT_CLIENT_AUTHENTICATION_METHOD";
		public static final int DEFAULT_CLIENT_AUTHENTICATION_METHOD_IDX = 2;
		
		public static final String DEFAULT_IS_REFRESH_TOKEN_ENABLED = "DEFAULT_IS_REFRESH_TOKEN_ENABLED";
		public static final int DEFAULT_IS_REFRESH_TOKEN_ENABLED_IDX = 3;
		
		/**
		 * The name ends in _BITS, like IMPLICIT_CONFIG_BITS at 12 in FWAPPOAUTHCONFIGDETAILS, but
		 * this file defines no bit values; it only names the column.
		 */
		public static final String DEFAULT_IMPLICIT_CONFIG_BITS = "DEFAULT_IMPLICIT_CONFIG_BITS";
		public static final int DEFAULT_IMPLICIT_CONFIG_BITS_IDX = 4;
		
		public static final String DEFAULT_ACCESS_TOKEN_LIFE_TIME = "DEFAULT_ACCESS_TOKEN_LIFE_TIME";
		public static final int DEFAULT_ACCESS_TOKEN_LIFE_TIME_IDX = 5;
		
		public static final String DEFAULT_IDP_INITIATE_URL = "DEFAULT_IDP_INITIATE_URL";
		public static final int DEFAULT_IDP_INITIATE_URL_IDX = 6;
		
		public static final String DEFAULT_JWKS_URL = "DEFAULT_JWKS_URL";
		public static final int DEFAULT_JWKS_URL_IDX = 7;
		
		public static final String DEFAULT_ALGORITHM = "DEFAULT_ALGORITHM";
		public static final int DEFAULT_ALGORITHM_IDX = 8;
		
		/**
		 * DEFAULT_DIR_ATTRIB_MAPPING is also declared in FWSCIMPROPS at 8 and FWSAMLPROPS at 11.
		 * The string is the same, but the index differs in each group, so an index from one group
		 * must not be used with another table.
		 */
		public static final String DEFAULT_DIR_ATTRIB_MAPPING = "DEFAULT_DIR_ATTRIB_MAPPING";
		public static final int DEFAULT_DIR_ATTRIB_MAPPING_IDX = 9;
		
		public static final String DEFAULT_APP_ATTRIB_MAPPING = "DEFAULT_APP_ATTRIB_MAPPING";
		public static final int DEFAULT_APP_ATTRIB_MAPPING_IDX = 10;
		
		private FWOAUTHPROPS(){};
	}
	
	/**
	 * Numbered 1 to 8. Most columns are DEFAULT_-prefixed forms of names in FWSCIMCONFIG, with
	 * APP_ID at index 1. SUPPORTED_SCIM_OPERATIONS_BIT carries no prefix and has the same string
	 * in both groups.
	 */
	public final class FWSCIMPROPS
	{
		public static final String TABLE = "FwSCIMProps";

		public static final String APP_ID = "APP_ID";
		public static final int APP_ID_IDX = 1;

		public static final String SUPPORTED_SCIM_OPERATIONS_BIT = "SUPPORTED_SCIM_OPERATIONS_BIT";
		public static final int SUPPORTED_SCIM_OPERATIONS_BIT_IDX = 2;

		public static final String DEFAULT_SCIM_API_URL = "DEFAULT_SCIM_API_URL";
		public static final int DEFAULT_SCIM_API_URL_IDX = 3;

		public static final String DEFAULT_SCIM_VERSION = "DEFAULT_SCIM_VERSION";
		public static final int DEFAULT_SCIM_VERSION_IDX = 4;

		public static final String DEFAULT_AUTH_METHOD_TYPE = "DEFAULT_AUTH_METHOD_TYPE";
		public static final int DEFAULT_AUTH_METHOD_TYPE_IDX = 5;

		public static final String DEFAULT_CONTENT_TYPE = "DEFAULT_CONTENT_TYPE";
		public static final int DEFAULT_CONTENT_TYPE_IDX = 6;

		/**
		 * The name "DEFAULT_SCIM_DEFAULT_ATTRIBUTE" contains DEFAULT twice and matches
		 * SCIM_DEFAULT_ATTRIBUTE in FWSCIMCONFIG with the prefix added.
		 */
		public static final String DEFAULT_SCIM_DEFAULT_ATTRIBUTE = "DEFAULT_SCIM_DEFAULT_ATTRIBUTE";
		public static final int DEFAULT_SCIM_DEFAULT_ATTRIBUTE_IDX = 7;
		
		public static final String DEFAULT_DIR_ATTRIB_MAPPING = "DEFAULT_DIR_ATTRIB_MAPPING";
		public static final int DEFAULT_DIR_ATTRIB_MAPPING_IDX = 8;
		
		private FWSCIMPROPS(){};
	}
	
	/**
	 * Numbered 1 to 10 in declaration order. APP_INSTANCE_ID is the first column, and its index
	 * constant is named APP_CONFIG_ID_IDX.
	 */
	public final class FWSCIMCONFIG
	{
		public static final String TABLE = "FwSCIMConfig";

		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		public static final int APP_CONFIG_ID_IDX = 1;
		
		/**
		 * SUPPORTED_SCIM_OPERATIONS_BIT at 2 and ENABLED_SCIM_OPERATIONS_BIT at 5 are two separate
		 * columns with no derivation between them in this file.
		 */
		public static final String SUPPORTED_SCIM_OPERATIONS_BIT = "SUPPORTED_SCIM_OPERATIONS_BIT";
		public static final int SUPPORTED_SCIM_OPERATIONS_BIT_IDX = 2;

		/**
		 * IS_SCIM_ENABLED at 3 and IS_SCIM_VERIFIED at 4 are distinct flag columns, so code has to
		 * set each one through its own constant.
		 */
		public static final String IS_SCIM_ENABLED = "IS_SCIM_ENABLED";
		public static final int IS_SCIM_ENABLED_IDX = 3;

		public static final String IS_SCIM_VERIFIED = "IS_SCIM_VERIFIED";
		public static final int IS_SCIM_VERIFIED_IDX = 4;

		public static final String ENABLED_SCIM_OPERATIONS_BIT = "ENABLED_SCIM_OPERATIONS_BIT";
		public static final int ENABLED_SCIM_OPERATIONS_BIT_IDX = 5;
		
		public static final String SCIM_API_URL = "SCIM_API_URL";
		public static final int SCIM_API_URL_IDX = 6;
		
		public static final String SCIM_VERSION = "SCIM_VERSION";
		public static final int SCIM_VERSION_IDX = 7;

		public static final String AUTH_METHOD_TYPE = "AUTH_METHOD_TYPE";
		public static final int AUTH_METHOD_TYPE_IDX = 8;

		public static final String CONTENT_TYPE = "CONTENT_TYPE";
		public static final int CONTENT_TYPE_IDX = 9;

		public static final String SCIM_DEFAULT_ATTRIBUTE = "SCIM_DEFAULT_ATTRIBUTE";
		public static final int SCIM_DEFAULT_ATTRIBUTE_IDX = 10;
		
		private FWSCIMCONFIG(){};
	}
	
	/**
	 * Numbered 1 to 19 in declaration order, with APP_INSTANCE_ID first under the index name
	 * APP_CONFIG_ID_IDX. Several columns come in plain and _256 forms.
	 */
	public final class FWAPPSAMLCONFIGDETAILS
	{
		public static final String TABLE = "FwAppSAMLConfigDetails";
		
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		public static final int APP_CONFIG_ID_IDX = 1;
		
		public static final String SAML_URL = "SAML_URL";
		public static final int SAML_URL_IDX = 2;
		
		public static final String LOGOUT_URL = "LOGOUT_URL";
		public static final int LOGOUT_URL_IDX = 3;
		
		public static final String ACS_URL = "ACS_URL";
		public static final int ACS_URL_IDX = 4;
		
		public static final String ENTITY_ID = "ENTITY_ID";
		public static final int ENTITY_ID_IDX = 5;
		
		public static final String RELAY_STATE = "RELAY_STATE";
		public static final int RELAY_STATE_IDX = 6;
		
		public static final String SHA_METHOD = "SHA_METHOD";
		public static final int SHA_METHOD_IDX = 7;
		
		public static final String SIGNED_SAML_RESPONSE = "SIGNED_SAML_RESPONSE";
		public static final int SIGNED_SAML_RESPONSE_IDX = 8;
		
		public static final String IS_IDP_INITIATED_FLOW = "IS_IDP_INITIATED_FLOW";
		public static final int IS_IDP_INITIATED_FLOW_IDX = 9;
		
		public static final String CONFIG_IDENTIFIER = "CONFIG_IDENTIFIER";
		public static final int CONFIG_IDENTIFIER_IDX = 10;
		
		/**
		 * The key, certificate and fingerprint columns from 11 to 18 alternate between a plain
		 * name and a _256 name. For example, SAML_PRIVATE_KEY is at 11 and SAML_PRIVATE_KEY_256 at
		 * 12, so each pair uses consecutive indices.
		 */
		public static final String SAML_PRIVATE_KEY = "SAML_PRIVATE_KEY";
		public static final int SAML_PRIVATE_KEY_IDX = 11;
		
		public static final String SAML_PRIVATE_KEY_256 = "SAML_PRIVATE_KEY_256";
		public static final int SAML_PRIVATE_KEY_256_IDX = 12;
		
		public static final String SAML_PUBLIC_KEY = "SAML_PUBLIC_KEY";
		public static final int SAML_PUBLIC_KEY_IDX = 13;
		
		public static final String SAML_PUBLIC_KEY_256 = "SAML_PUBLIC_KEY_256";
		public static final int SAML_PUBLIC_KEY_256_IDX = 14;
		
		public static final String SAML_RSA_CERTIFICATE = "SAML_RSA_CERTIFICATE";
		public static final int SAML_RSA_CERTIFICATE_IDX = 15;
		
		public static final String SAML_RSA_CERTIFICATE_256 = "SAML_RSA_CERTIFICATE_256";
		public static final int SAML_RSA_CERTIFICATE_256_IDX = 16;
		
		public static final String SAML_SHA_FINGERPRINT = "SAML_SHA_FINGERPRINT";
		public static final int SAML_SHA_FINGERPRINT_IDX = 17;
		
		public static final String SAML_SHA_FINGERPRINT_256 = "SAML_SHA_FINGERPRINT_256";
		public static final int SAML_SHA_FINGERPRINT_256_IDX = 18;
		
		/**
		 * CN_METHOD at 19 is the last index here. The same string appears in FWSAMLPROPS at 12,
		 * with a different index.
		 */
		public static final String CN_METHOD = "CN_METHOD";
		public static final int CN_METHOD_IDX = 19;
		
		private FWAPPSAMLCONFIGDETAILS(){};
	}
	
	/**
	 * Numbered 1 to 13 in declaration order, with APP_INSTANCE_ID first under the index name
	 * APP_CONFIG_ID_IDX. CLIENT_SECRET only names a column; the constant holds no credential.
	 */
	public final class FWAPPOAUTHCONFIGDETAILS
	{
		public static final String TABLE = "FwAppOAuthConfigDetails";
		
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		public static final int APP_CONFIG_ID_IDX = 1;
		
		public static final String OAUTH_CONFIG_IDENTIFIER = "OAUTH_CONFIG_IDENTIFIER";
		public static final int OAUTH_CONFIG_IDENTIFIER_IDX = 2;
		
		public static final String CLIENT_ID = "CLIENT_ID";
		public static final int CLIENT_ID_IDX = 3;
		
		public static final String CLIENT_SECRET = "CLIENT_SECRET";
		public static final int CLIENT_SECRET_IDX = 4;
		
		public static final String IDP_INITIATE_URL = "IDP_INITIATE_URL";
		public static final int IDP_INITIATE_URL_IDX = 5;
		
		public static final String IS_IDP_INITIATED_FLOW = "IS_IDP_INITIATED_FLOW";
		public static final int IS_IDP_INITIATED_FLOW_IDX = 6;
		
		public static final String ALGORITHM = "ALGORITHM";
		public static final int ALGORITHM_IDX = 7;
		
		public static final String ACCESS_TOKEN_LIFE_TIME = "ACCESS_TOKEN_LIFE_TIME";
		public static final int ACCESS_TOKEN_LIFE_TIME_IDX = 8;
		
		public static final String JWKS_URL = "JWKS_URL";
		public static final int JWKS_URL_IDX = 9;
		
		public static final String CLIENT_AUTHENTICATION_METHOD = "CLIENT_AUTHENTICATION_METHOD";
		public static final int CLIENT_AUTHENTICATION_METHOD_IDX = 10;
		
		public static final String IS_REFRESH_TOKEN_ENABLED = "IS_REFRESH_TOKEN_ENABLED";
		public static final int IS_REFRESH_TOKEN_ENABLED_IDX = 11;
		
		public static final String IMPLICIT_CONFIG_BITS = "IMPLICIT_CONFIG_BITS";
		public static final int IMPLICIT_CONFIG_BITS_IDX = 12;
		
		/**
		 * SCOPE at 13 has no DEFAULT_ counterpart in FWOAUTHPROPS, and OAUTH_CONFIG_IDENTIFIER at
		 * 2 has none either.
		 */
		public static final String SCOPE = "SCOPE";
		public static final int SCOPE_IDX = 13;
		
		private FWAPPOAUTHCONFIGDETAILS(){};
	}
	
	/**
	 * Has no TABLE constant and no private constructor. Its three column strings are the same as
	 * those in FWAPPOBJECTTYPE further down, which does supply the table name "FwAppObjectType".
	 */
	public static class FWAPPLICATIONOBJECTTYPE
	{
		public static final String OBJECT_TYPE_ID = "OBJECT_TYPE_ID";
		public static final String OBJECT_TYPE_NAME = "OBJECT_TYPE_NAME";
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
	}
	
	/**
	 * Numbered 1 to 12 in declaration order, with APP_ID at 1. SHA_METHOD, SIGNED_SAML_RESPONSE,
	 * IS_IDP_INITIATED_FLOW and CN_METHOD use the same strings as FWAPPSAMLCONFIGDETAILS, but at
	 * different indices.
	 */
	public final class FWSAMLPROPS
	{
		public static final String TABLE = "FwSAMLProps";
		
		public static final String APP_ID = "APP_ID";
		public static final int APP_ID_IDX = 1;
		
		public static final String DEFAULT_SAML_URL = "DEFAULT_SAML_URL";
		public static final int DEFAULT_SAML_URL_IDX = 2;
		
		public static final String DEFAULT_LOGOUT_URL = "DEFAULT_LOGOUT_URL";
		public static final int DEFAULT_LOGOUT_URL_IDX = 3;
		
		public static final String DEFAULT_ACS_URL = "DEFAULT_ACS_URL";
		public static final int DEFAULT_ACS_URL_IDX = 4;
		
		public static final String DEFAULT_ENTITY_ID = "DEFAULT_ENTITY_ID";
		public static final int DEFAULT_ENTITY_ID_IDX = 5;
		
		public static final String SHA_METHOD = "SHA_METHOD";
		public static final int SHA_METHOD_IDX = 6;
		
		/**
		 * IS_FORMATTED_FINGERPRINT at 7 and ATTRIB_REQ_SAML_RESPONSE at 10 have no column of the
		 * same name in FWAPPSAMLCONFIGDETAILS.
		 */
		public static final String IS_FORMATTED_FINGERPRINT = "IS_FORMATTED_FINGERPRINT";
		public static final int IS_FORMATTED_FINGERPRINT_IDX = 7;
		
		public static final String SIGNED_SAML_RESPONSE = "SIGNED_SAML_RESPONSE";
		public static final int SIGNED_SAML_RESPONSE_IDX = 8;
		
		public static final String IS_IDP_INITIATED_FLOW = "IS_IDP_INITIATED_FLOW";
		public static final int IS_IDP_INITIATED_FLOW_IDX = 9;
		
		public static final String ATTRIB_REQ_SAML_RESPONSE = "ATTRIB_REQ_SAML_RESPONSE";
		public static final int ATTRIB_REQ_SAML_RESPONSE_IDX = 10;
		
		public static final String DEFAULT_DIR_ATTRIB_MAPPING = "DEFAULT_DIR_ATTRIB_MAPPING";
		public static final int DEFAULT_DIR_ATTRIB_MAPPING_IDX = 11;
		
		public static final String CN_METHOD = "CN_METHOD";
		public static final int CN_METHOD_IDX = 12;
		
		private FWSAMLPROPS(){};
	}
	
	/**
	 * Numbered 1 to 6 in declaration order, with APP_ID at 1. The FORM_FIELDS column here is a
	 * different string from FORM_FIELD in IDMAPPLICATIONUIFIELDMAPPINGS.
	 */
	public final class FWAPPLICATIONPROPS
	{
		public static final String TABLE = "FwApplicationProps";
		
		public static final String APP_ID = "APP_ID";
		public static final int APP_ID_IDX = 1;
		
		/**
		 * SUPPORTED_MODULES_BIT only names the column. IDMAPPLICATIONMODULES declares a MODULE_BIT
		 * column name, but this file contains no code that relates the two.
		 */
		public static final String SUPPORTED_MODULES_BIT = "SUPPORTED_MODULES_BIT";
		public static final int SUPPORTED_MODULES_BIT_IDX = 2;
		
		public static final String EXCLUDE_DOMAIN_NAME_BY_DEF = "EXCLUDE_DOMAIN_NAME_BY_DEF";
		public static final int EXCLUDE_DOMAIN_NAME_BY_DEF_IDX = 3;
		
		public static final String IS_CUSTOM_APP = "IS_CUSTOM_APP";
		public static final int IS_CUSTOM_APP_IDX = 4;
		
		public static final String DEF_APP_ATTRIB_LIST = "DEF_APP_ATTRIB_LIST";
		public static final int DEF_APP_ATTRIB_LIST_IDX = 5;
		
		public static final String FORM_FIELDS = "FORM_FIELDS";
		public static final int FORM_FIELDS_IDX = 6;
		
		private FWAPPLICATIONPROPS(){};
	}
	
	/**
	 * Column names only, with no TABLE constant. FRONTLINK_OBJECT_ID and BACKLINK_OBJECT_ID are
	 * two separate columns beside UNIQUE_ID and IS_PRIMARY_GROUP.
	 */
	public static class FWAPPGROUPMEMBERDETAILS
	{
		public static final String UNIQUE_ID = "UNIQUE_ID";
		public static final String FRONTLINK_OBJECT_ID = "FRONTLINK_OBJECT_ID";
		public static final String BACKLINK_OBJECT_ID = "BACKLINK_OBJECT_ID";
		public static final String IS_PRIMARY_GROUP = "IS_PRIMARY_GROUP";
	}
	
	/**
	 * Nineteen column names with no TABLE or index constants. Several strings, such as
	 * OBJECT_GUID, DISTINGUISHED_NAME and OU_DN_NAME, match columns in FWDISCOVEREDADUSERDETAILS.
	 */
	public static class FWDISCOVEREDADGROUPDETAILS
	{
		public static final String GROUP_ID = "GROUP_ID";
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		public static final String OBJECT_GUID = "OBJECT_GUID";
		public static final String SAM_ACCOUNT_NAME = "SAM_ACCOUNT_NAME";
		public static final String GROUP_NAME = "GROUP_NAME";
		public static final String DISTINGUISHED_NAME = "DISTINGUISHED_NAME";
		public static final String OU_DN_NAME = "OU_DN_NAME";
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final String EMAIL_ADDRESS = "EMAIL_ADDRESS";
		public static final String GROUP_TYPE = "GROUP_TYPE";
		public static final String GROUP_SCOPE = "GROUP_SCOPE";
		public static final String SID_STRING = "SID_STRING";
		public static final String MANAGER = "MANAGER";
		/**
		 * MANAGED_BY_DN is spelled differently from MANAGER_BY_DN in FWDISCOVEREDADUSERDETAILS, so
		 * each table must be given its own constant.
		 */
		public static final String MANAGED_BY_DN = "MANAGED_BY_DN";
		public static final String OU_NAME = "OU_NAME";
		public static final String DOMAIN_NAME = "DOMAIN_NAME";
		public static final String OFFICE = "OFFICE";
		public static final String PAGER = "PAGER";
		public static final String FAX = "FAX";
	}
	
	/**
	 * Numbered 1 to 5 in declaration order. The FIELD_ID column name is also declared in
	 * IDMAPPLICATIONUIFIELDMAPPINGS, as a separate constant.
	 */
	public final class IDMAPPLICATIONUIFIELDS
	{
		public static final String TABLE = "IDMApplicationUIFields";
		public static final String FIELD_ID = "FIELD_ID";
		public static final int FIELD_ID_IDX = 1;
		
		public static final String FIELD_NAME = "FIELD_NAME";
		public static final int FIELD_NAME_IDX = 2;
		
		public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
		public static final int FIELD_DISPLAY_NAME_IDX = 3;
		
		public static final String FIELD_TYPE = "FIELD_TYPE";
		public static final int FIELD_TYPE_IDX = 4;
		
		public static final String FIELD_VALUE = "FIELD_VALUE";
		public static final int FIELD_VALUE_IDX = 5;
		
		private IDMAPPLICATIONUIFIELDS(){};
	}
	
	/**
	 * Pairs with ADSBUILTINATTRIBUTES below. The first five names match, but the data type, table
	 * and column constants there have different strings: "DATATYPE", "ATTRIBUTE_TABLE_NAME" and
	 * "ATTRIBUTE_COLUMN_NAME" instead of "DATA_TYPE", "TABLE_NAME" and "COLUMN_NAME".
	 */
	public static class IDMBUILTINATTRIBUTES
	{
		public static final String TABLE = "IDMBuiltInAttributes";
		public static final String APPLICATION_ATTRIBUTE_ID = "APPLICATION_ATTRIBUTE_ID";
		public static final String APP_ID = "APP_ID";
		public static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
		public static final String OBJECT_TYPE_ID = "OBJECT_TYPE_ID";
		public static final String DATA_TYPE = "DATA_TYPE";
		/**
		 * TABLE_NAME is a column named "TABLE_NAME". It is not the same as TABLE above, which
		 * holds this group's own table name.
		 */
		public static final String TABLE_NAME = "TABLE_NAME";
		public static final String COLUMN_NAME = "COLUMN_NAME";
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
		
		private IDMBUILTINATTRIBUTES() {}
	}
	
	/**
	 * The TABLE value "APFDiscZohoUserDetails" is not spelled like the class name. Index constants
	 * run from 1 to 32 with no gaps or repeats, so a new column at the end would take 33.
	 */
	public final class FWDISCOVEREDZOHODIRECTORYUSERDETAILS
	{
		public static final String TABLE = "APFDiscZohoUserDetails";
		
		//Master Columns
		public static final String USER_ID = "USER_ID";
		public static final String UNIQUE_ID = "UNIQUE_ID";
				
		//User Details
		public static final int USER_ID_IDX = 1;
		public static final String SYNC_ID = "SYNC_ID";
		public static final int SYNC_ID_IDX = 2;
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		/**
		 * Uses the same DIRECTORY_ID_IDX name and value 3, next to APP_INSTANCE_ID, as the other
		 * discovered-user groups with index constants.
		 */
		public static final int DIRECTORY_ID_IDX = 3;
		public static final String ZUID = "ZUID";
		public static final int ZUID_IDX = 4;
		public static final String FIRST_NAME = "FIRST_NAME";
		public static final int FIRST_NAME_IDX = 5;
		public static final String LAST_NAME = "LAST_NAME";
		public static final int LAST_NAME_IDX = 6;
		public static final String FULL_NAME = "FULL_NAME";
		public static final int FULL_NAME_IDX = 7;
		public static final String LOGIN_NAME = "LOGIN_NAME";
		public static final int LOGIN_NAME_IDX = 8;
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
		public static final int DISPLAY_NAME_IDX = 9;
		public static final String GENDER = "GENDER";
		public static final int GENDER_IDX = 10;
		public static final String PRIMARY_EMAIL = "PRIMARY_EMAIL";
		public static final int PRIMARY_EMAIL_IDX = 11;
		public static final String MOBILE_NUMBER = "MOBILE_NUMBER";
		public static final int MOBILE_NUMBER_IDX = 12;
		public static final String IDP = "IDP";
		public static final int IDP_IDX = 13;
		public static final String IS_INVITED = "IS_INVITED";
		public static final int IS_INVITED_IDX = 14;
		public static final String USER_ROLE = "USER_ROLE";
		public static final int USER_ROLE_IDX = 15;
		public static final String USER_STATUS = "USER_STATUS";
		public static final int USER_STATUS_IDX = 16;
		public static final String USER_REAL_STATUS = "USER_REAL_STATUS";
		public static final int USER_REAL_STATUS_IDX = 17;
		public static final String GROUPS_COUNT = "GROUPS_COUNT";
		public static final int GROUPS_COUNT_IDX = 18;
		public static final String VERIFIED_EMAIL = "VERIFIED_EMAIL";
		public static final int VERIFIED_EMAIL_IDX = 19;
		public static final String VERIFIED_PRIMARY_EMAIL = "VERIFIED_PRIMARY_EMAIL";
		public static final int VERIFIED_PRIMARY_EMAIL_IDX = 20;
		public static final String DISPLAY_ID = "DISPLAY_ID";
		public static final int DISPLAY_ID_IDX = 21;
		public static final String SKYPE_ID = "SKYPE_ID";
		public static final int SKYPE_ID_IDX = 22;
		public static final String CONTACT_EMAIL = "CONTACT_EMAIL";
		public static final int CONTACT_EMAIL_IDX = 23;
		public static final String CONTACT_MOBILE = "CONTACT_MOBILE";
		public static final int CONTACT_MOBILE_IDX = 24;
		public static final String COUNTRY = "COUNTRY";
		public static final int COUNTRY_IDX = 25;
		public static final String LANGUAGE = "LANGUAGE";
		public static final int LANGUAGE_IDX = 26;
		public static final String DATE_OF_BIRTH = "DATE_OF_BIRTH";
		public static final int DATE_OF_BIRTH_IDX = 27;
		public static final String LAST_MODIFIED_TIME = "LAST_MODIFIED_TIME";
		public static final int LAST_MODIFIED_TIME_IDX = 28;
		public static final String REGISTERED_TIME = "REGISTERED_TIME";
		public static final int REGISTERED_TIME_IDX = 29;
		public static final String LAST_LOGIN_TIME = "LAST_LOGIN_TIME";
		public static final int LAST_LOGIN_TIME_IDX = 30;
		public static final String LOCALE = "LOCALE";
		public static final int LOCALE_IDX = 31;
		public static final String TIME_ZONE = "TIME_ZONE";
		public static final int TIME_ZONE_IDX = 32;

		private FWDISCOVEREDZOHODIRECTORYUSERDETAILS(){};
	}
	
	/**
	 * Index constants are 1 and 2, then 4 to 40 in steps of one. DISCOVERED_UNIQUE_ID and
	 * APP_INSTANCE_ID are declared without index constants.
	 */
	public final class FWDISCOVEREDSLACKUSERDETAILS
	{
		public static final String TABLE = "FwDiscoveredSlackUserDetails";
		
		public static final String UNIQUE_ID = "UNIQUE_ID";
		public static final String DISCOVERED_UNIQUE_ID = "DISCOVERED_UNIQUE_ID";
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		public static final int UNIQUE_ID_IDX = 1;
		public static final String SYNC_ID = "SYNC_ID";
		public static final int SYNC_ID_IDX = 2;
		public static final String USER_ID = "USER_ID";
		/**
		 * USER_ID_IDX is 4 here but 1 in FWDISCOVEREDZOHODIRECTORYUSERDETAILS and 5 in
		 * FWDISCOVEREDGSUITEUSERDETAILS, so an index is only valid with the group it comes from.
		 */
		public static final int USER_ID_IDX = 4;
		public static final String TEAM_ID = "TEAM_ID";
		public static final int TEAM_ID_IDX = 5;
		public static final String IS_DELETED = "IS_DELETED";
		public static final int IS_DELETED_IDX = 6;
		public static final String COLOR = "COLOR";
		public static final int COLOR_IDX = 7;
		public static final String USER_NAME = "USER_NAME";
		public static final int USER_NAME_IDX = 8;
		public static final String FULL_NAME = "FULL_NAME";
		public static final int FULL_NAME_IDX = 9;
		public static final String TIMEZONE = "TIMEZONE";
		public static final int TIMEZONE_IDX = 10;
		public static final String TIMEZONE_LABEL = "TIMEZONE_LABEL";
		public static final int TIMEZONE_LABEL_IDX = 11;
		public static final String TIMEZONE_OFFSET = "TIMEZONE_OFFSET";
		public static final int TIMEZONE_OFFSET_IDX = 12;
		public static final String WHAT_I_DO = "WHAT_I_DO";
		public static final int WHAT_I_DO_IDX = 13;
		public static final String PHONE_NUMBER = "PHONE_NUMBER";
		public static final int PHONE_NUMBER_IDX = 14;
		public static final String SKYPE = "SKYPE";
		public static final int SKYPE_IDX = 15;
		public static final String NORMALIZED_FULL_NAME = "NORMALIZED_FULL_NAME";
		public static final int NORMALIZED_FULL_NAME_IDX = 16;
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
		public static final int DISPLAY_NAME_IDX = 17;
		public static final String NORMALIZED_DISPLAY_NAME = "NORMALIZED_DISPLAY_NAME";
		public static final int NORMALIZED_DISPLAY_NAME_IDX = 18;
		public static final String STATUS_TEXT= "STATUS_TEXT";
		public static final int STATUS_TEXT_IDX = 19;
		public static final String STATUS_EMOJI = "STATUS_EMOJI";
		public static final int STATUS_EMOJI_IDX = 20;
		public static final String STATUS_EXPIRED_DATE = "STATUS_EXPIRED_DATE";
		public static final int STATUS_EXPIRED_DATE_IDX = 21;
		public static final String AVATAR_HASH = "AVATAR_HASH";
		public static final int AVATAR_HASH_IDX = 22;
		public static final String IS_ALWAYS_ACTIVE = "IS_ALWAYS_ACTIVE";
		public static final int IS_ALWAYS_ACTIVE_IDX = 23;
		public static final String PRIMARY_IMAGE_URL = "PRIMARY_IMAGE_URL";
		public static final int PRIMARY_IMAGE_URL_IDX = 24;
		public static final String IS_CUSTOM_IMAGE = "IS_CUSTOM_IMAGE";
		public static final int IS_CUSTOM_IMAGE_IDX = 25;
		public static final String EMAIL = "EMAIL";
		public static final int EMAIL_IDX = 26;
		public static final String FIRST_NAME = "FIRST_NAME";
		public static final int FIRST_NAME_IDX = 27;
		public static final String LAST_NAME = "LAST_NAME";
		public static final int LAST_NAME_IDX = 28;
		public static final String CANONICAL_STATUS_TEXT = "CANONICAL_STATUS_TEXT";
		public static final int CANONICAL_STATUS_TEXT_IDX = 29;
		public static final String IS_ADMIN = "IS_ADMIN";
		public static final int IS_ADMIN_IDX = 30;
		public static final String IS_OWNER = "IS_OWNER";
		public static final int IS_OWNER_IDX = 31;
		public static final String IS_PRIMARY_OWNER = "IS_PRIMARY_OWNER";
		public static final int IS_PRIMARY_OWNER_IDX = 32;
		public static final String IS_RESTRICTED = "IS_RESTRICTED";
		public static final int IS_RESTRICTED_IDX = 33;
		public static final String IS_ULTRA_RESTRICTED = "IS_ULTRA_RESTRICTED";
		public static final int IS_ULTRA_RESTRICTED_IDX = 34;
		public static final String IS_BOT = "IS_BOT";
		public static final int IS_BOT_IDX = 35;
		public static final String IS_APP_USER = "IS_APP_USER";
		public static final int IS_APP_USER_IDX = 36;
		public static final String UPDATED_DATE = "UPDATED_DATE";
		public static final int UPDATED_DATE_IDX = 37;
		/**
		 * HAS_2FA at 38 and TWO_FACTOR_AUTH_TYPE at 39 are separate columns with no check between
		 * them here.
		 */
		public static final String HAS_2FA = "HAS_2FA";
		public static final int HAS_2FA_IDX = 38;
		public static final String TWO_FACTOR_AUTH_TYPE = "TWO_FACTOR_AUTH_TYPE";
		public static final int TWO_FACTOR_AUTH_TYPE_IDX = 39;
		public static final String LOCALE = "LOCALE";
		public static final int LOCALE_IDX = 40;
		
		private FWDISCOVEREDSLACKUSERDETAILS(){};
	}
	
	/**
	 * Index constants are 1, then 3 to 38 in steps of one, with the 3 sitting beside
	 * APP_INSTANCE_ID. The OU_ID string at 38 is the same as OU_ID in IDMFGSUITEOUDETAILS, where
	 * its index is 6.
	 */
	public static final class FWDISCOVEREDGSUITEUSERDETAILS
	{
		public static final String TABLE = "FwDiscoveredGSuiteUserDetails";
		public static final String UNIQUE_ID = "UNIQUE_ID";
		public static final int UNIQUE_ID_IDX = 1;
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		public static final int DIRECTORY_ID_IDX = 3;
		public static final String KIND = "KIND";
		public static final int KIND_IDX = 4;
		public static final String USER_ID = "USER_ID";
		public static final int USER_ID_IDX = 5;
		/**
		 * This group spells "ETAG", as IDMFGSUITEOUDETAILS does, while IDMFGSUITEDOMAINS uses
		 * "E_TAG". Code must use each group's own constant.
		 */
		public static final String ETAG = "ETAG";
		public static final int ETAG_IDX = 6;
		public static final String PRIMARY_EMAIL = "PRIMARY_EMAIL";
		public static final int PRIMARY_EMAIL_IDX = 7;
		public static final String GIVEN_NAME = "GIVEN_NAME";
		public static final int GIVEN_NAME_IDX = 8;
		public static final String FAMILY_NAME = "FAMILY_NAME";
		public static final int FAMILY_NAME_IDX = 9;
		public static final String FULL_NAME = "FULL_NAME";
		public static final int FULL_NAME_IDX = 10;
		public static final String IS_ADMIN = "IS_ADMIN";
		public static final int IS_ADMIN_IDX = 11;
		public static final String IS_DELEGATED_ADMIN = "IS_DELEGATED_ADMIN";
		public static final int IS_DELEGATED_ADMIN_IDX = 12;
		public static final String LAST_LOGIN_TIME = "LAST_LOGIN_TIME";
		public static final int LAST_LOGIN_TIME_IDX = 13;
		public static final String CREATION_TIME = "CREATION_TIME";
		public static final int CREATION_TIME_IDX = 14;
		public static final String DELETION_TIME = "DELETION_TIME";
		public static final int DELETION_TIME_IDX = 15;
		public static final String AGREED_TO_TOS = "AGREED_TO_TOS";
		public static final int AGREED_TO_TOS_IDX = 16;
		public static final String HASH_FUNCTION = "HASH_FUNCTION";
		public static final int HASH_FUNCTION_IDX = 17;
		public static final String SUSPENDED = "SUSPENDED";
		public static final int SUSPENDED_IDX = 18;
		public static final String SUSPENSION_REASON = "SUSPENSION_REASON";
		public static final int SUSPENSION_REASON_IDX = 19;
		public static final String ARCHIVED = "ARCHIVED";
		public static final int ARCHIVED_IDX = 20;
		public static final String CHANGE_PASSWORD_AT_NEXT_LOGIN = "CHANGE_PASSWORD_AT_NEXT_LOGIN";
		public static final int CHANGE_PASSWORD_AT_NEXT_LOGIN_IDX = 21;
		public static final String IP_WHITELISTED = "IP_WHITELISTED";
		public static final int IP_WHITELISTED_IDX = 22;
		public static final String GENDER_TYPE = "GENDER_TYPE";
		public static final int GENDER_TYPE_IDX = 23;
		public static final String CUSTOM_GENDER = "CUSTOM_GENDER";
		public static final int CUSTOM_GENDER_IDX = 24;
		public static final String ADDRESS_ME_AS = "ADDRESS_ME_AS";
		public static final int ADDRESS_ME_AS_IDX = 25;
		public static final String CUSTOMER_ID = "CUSTOMER_ID";
		public static final int CUSTOMER_ID_IDX = 26;
		public static final String ORG_UNIT_PATH = "ORG_UNIT_PATH";
		public static final int ORG_UNIT_PATH_IDX = 27;
		public static final String IS_MAILBOX_SETUP = "IS_MAILBOX_SETUP";
		public static final int IS_MAILBOX_SETUP_IDX = 28;
		/**
		 * The 2SV columns at 29 and 30 are two separate flags, one for enrollment and one for
		 * enforcement.
		 */
		public static final String IS_ENROLLED_IN_2SV = "IS_ENROLLED_IN_2SV";
		public static final int IS_ENROLLED_IN_2SV_IDX = 29;
		public static final String IS_ENFORCED_IN_2SV = "IS_ENFORCED_IN_2SV";
		public static final int IS_ENFORCED_IN_2SV_IDX = 30;
		public static final String INCLUDE_IN_GLOBAL_ADDRESS_LIST = "INCLUDE_IN_GLOBAL_ADDRESS_LIST";
		public static final int INCLUDE_IN_GLOBAL_ADDRESS_LIST_IDX = 31;
		public static final String THUMBNAIL_PHOTO_URL = "THUMBNAIL_PHOTO_URL";
		public static final int THUMBNAIL_PHOTO_URL_IDX = 32;
		public static final String THUMBNAIL_PHOTO_ETAG = "THUMBNAIL_PHOTO_ETAG";
		public static final int THUMBNAIL_PHOTO_ETAG_IDX = 33;
		public static final String RECOVERY_EMAIL = "RECOVERY_EMAIL";
		public static final int RECOVERY_EMAIL_IDX = 34;
		public static final String RECOVERY_PHONE = "RECOVERY_PHONE";
		public static final int RECOVERY_PHONE_IDX = 35;
		public static final String TITLE = "TITLE";
		public static final int TITLE_IDX = 36;
		public static final String DEPARTMENT = "DEPARTMENT";
		public static final int DEPARTMENT_IDX = 37;
		public static final String OU_ID = "OU_ID";
		public static final int OU_ID_IDX = 38;
		
		private FWDISCOVEREDGSUITEUSERDETAILS(){};
	}
	
	/**
	 * Index constants run from 1 to 40 with no gaps or repeats, and a new column at the end would
	 * take 41.
	 */
	public final class FWDISCOVEREDZENDESKUSERDETAILS
	{
		public static final String TABLE = "FwDiscoveredZendeskUserDetails";
		public static final String UNIQUE_ID = "UNIQUE_ID";
		public static final int UNIQUE_ID_IDX = 1;
		public static final String SYNC_ID = "SYNC_ID";
		public static final int SYNC_ID_IDX = 2;
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		public static final int DIRECTORY_ID_IDX = 3;
		public static final String USER_ID = "USER_ID";
		public static final int USER_ID_IDX = 4;
		public static final String USER_URL = "USER_URL";
		public static final int USER_URL_IDX = 5;
		public static final String USER_NAME = "USER_NAME";
		public static final int USER_NAME_IDX = 6;
		public static final String EMAIL = "EMAIL";
		public static final int EMAIL_IDX = 7;
		public static final String CREATED_DATE = "CREATED_DATE";
		public static final int CREATED_DATE_IDX = 8;
		public static final String UPDATED_DATE = "UPDATED_DATE";
		public static final int UPDATED_DATE_IDX = 9;
		public static final String TIME_ZONE = "TIME_ZONE";
		public static final int TIME_ZONE_IDX = 10;
		public static final String IANA_TIME_ZONE = "IANA_TIME_ZONE";
		public static final int IANA_TIME_ZONE_IDX = 11;
		public static final String PHONE = "PHONE";
		public static final int PHONE_IDX = 12;
		public static final String IS_PHONE_NUMBER_SHARED = "IS_PHONE_NUMBER_SHARED";
		public static final int IS_PHONE_NUMBER_SHARED_IDX = 13;
		public static final String PHOTO_URL = "PHOTO_URL";
		public static final int PHOTO_URL_IDX = 14;
		public static final String LOCALE_ID = "LOCALE_ID";
		public static final int LOCALE_ID_IDX = 15;
		/**
		 * LOCALE_ID at 15 and LOCALE at 16 are two columns, so the one to use depends on the
		 * column being read.
		 */
		public static final String LOCALE = "LOCALE";
		public static final int LOCALE_IDX = 16;
		public static final String ORGANIZATION_ID = "ORGANIZATION_ID";
		public static final int ORGANIZATION_ID_IDX = 17;
		public static final String ROLE = "ROLE";
		public static final int ROLE_IDX = 18;
		public static final String IS_VERIFIED = "IS_VERIFIED";
		public static final int IS_VERIFIED_IDX = 19;
		public static final String EXTERNAL_ID = "EXTERNAL_ID";
		public static final int EXTERNAL_ID_IDX = 20;
		public static final String TAGS = "TAGS";
		public static final int TAGS_IDX = 21;
		public static final String ALIAS = "ALIAS";
		public static final int ALIAS_IDX = 22;
		public static final String IS_ACTIVE = "IS_ACTIVE";
		public static final int IS_ACTIVE_IDX = 23;
		/**
		 * SHARED at 24 and SHARED_AGENT at 25 differ from IS_PHONE_NUMBER_SHARED at 13. Each has
		 * its own index.
		 */
		public static final String SHARED = "SHARED";
		public static final int SHARED_IDX = 24;
		public static final String SHARED_AGENT = "SHARED_AGENT";
		public static final int SHARED_AGENT_IDX = 25;
		public static final String LAST_LOGIN_DATE = "LAST_LOGIN_DATE";
		public static final int LAST_LOGIN_DATE_IDX = 26;
		public static final String IS_TWO_FACTOR_AUTH_ENABLED = "IS_TWO_FACTOR_AUTH_ENABLED";
		public static final int IS_TWO_FACTOR_AUTH_ENABLED_IDX = 27;
		public static final String SIGNATURE = "SIGNATURE";
		public static final int SIGNATURE_IDX = 28;
		public static final String DETAILS = "DETAILS";
		public static final int DETAILS_IDX = 29;
		public static final String NOTES = "NOTES";
		public static final int NOTES_IDX = 30;
		public static final String ROLE_TYPE = "ROLE_TYPE";
		public static final int ROLE_TYPE_IDX = 31;
		public static final String CUSTOM_ROLE_ID = "CUSTOM_ROLE_ID";
		public static final int CUSTOM_ROLE_ID_IDX = 32;
		public static final String IS_MODERATOR = "IS_MODERATOR";
		public static final int IS_MODERATOR_IDX = 33;
		public static final String TICKET_RESTRICTION = "TICKET_RESTRICTION";
		public static final int TICKET_RESTRICTION_IDX = 34;
		public static final String ONLY_PRIVATE_COMMENTS = "ONLY_PRIVATE_COMMENTS";
		public static final int ONLY_PRIVATE_COMMENTS_IDX = 35;
		public static final String IS_AGENT_RESTRICTED = "IS_AGENT_RESTRICTED";
		public static final int IS_AGENT_RESTRICTED_IDX = 36;
		public static final String IS_SUSPENDED = "IS_SUSPENDED";
		public static final int IS_SUSPENDED_IDX = 37;
		public static final String IS_CHAT_ONLY_AGENT = "IS_CHAT_ONLY_AGENT";
		public static final int IS_CHAT_ONLY_AGENT_IDX = 38;
		public static final String DEFAULT_GROUP_ID = "DEFAULT_GROUP_ID";
		public static final int DEFAULT_GROUP_ID_IDX = 39;
		public static final String IS_CSV_REPORT_ACCESSIBLE = "IS_CSV_REPORT_ACCESSIBLE";
		public static final int IS_CSV_REPORT_ACCESSIBLE_IDX = 40;
		
		private FWDISCOVEREDZENDESKUSERDETAILS(){};
	}

	/**
	 * The TABLE value "APFDiscADUserDetails" comes first under the master comment, and no index
	 * constants are given, so this table's columns can only be addressed by name.
	 */
	public static class FWDISCOVEREDADUSERDETAILS
	{
		//Master Columns
		public static final String TABLE = "APFDiscADUserDetails";
		public static final String UNIQUE_ID = "UNIQUE_ID";
		public static final String USER_ID = "USER_ID";
					
		//User Details
		public final static String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		public final static String OBJECT_GUID = "OBJECT_GUID";
		public final static String COMMON_NAME = "COMMON_NAME";
		public final static String INITIAL = "INITIAL";
		public final static String DISTINGUISHED_NAME = "DISTINGUISHED_NAME";
		public final static String OU_DN_NAME = "OU_DN_NAME";
		public final static String DOMAIN_NAME = "DOMAIN_NAME";
		/**
		 * Many AD columns here are named the same as in FWDISCOVEREDADGROUPDETAILS, such as
		 * DOMAIN_NAME, OU_NAME, OFFICE, PAGER and FAX, but each group declares its own copy.
		 */
		public final static String TRUSTED_FOREST_OR_DOMAIN_NAME = "TRUSTED_FOREST_OR_DOMAIN_NAME";
		public final static String LINKED_MASTER_ACCOUNT = "LINKED_MASTER_ACCOUNT";
		public final static String DOMAIN_CONTROLLER_NAME = "DOMAIN_CONTROLLER_NAME";
		public final static String OU_NAME = "OU_NAME";
		public final static String DISPLAY_NAME = "DISPLAY_NAME";
		public final static String DESCRIPTION = "DESCRIPTION";
		public final static String PROFILE_PATH = "PROFILE_PATH";
		public final static String HOME_DIRECTORY = "HOME_DIRECTORY";
		public final static String SCRIPT_PATH = "SCRIPT_PATH";
		public final static String SID_STRING = "SID_STRING";
		public final static String LOGON_NAME = "LOGON_NAME";
		public final static String PRIMARY_GROUP_ID = "PRIMARY_GROUP_ID";
		public final static String PASSWORD = "PASSWORD";
		public final static String PARENT = "PARENT";
		public final static String NOTES = "NOTES";
		public final static String CITY = "CITY";
		public final static String STATE_PROVINCE = "STATE_PROVINCE";
		public final static String COUNTRY_TWO_DIGIT_CODE = "COUNTRY_TWO_DIGIT_CODE";
		public final static String COMPANY = "COMPANY";
		public final static String ZIP_POSTAL_CODE = "ZIP_POSTAL_CODE";
		public final static String P_O_BOX = "P_O_BOX";
		public final static String MANAGER = "MANAGER";
		public final static String MANAGER_BY_DN = "MANAGER_BY_DN";
		public final static String IP_PHONE = "IP_PHONE";
		public final static String OFFICE = "OFFICE";
		public final static String PAGER = "PAGER";
		public final static String FAX = "FAX";
		public final static String HOME_PHONE = "HOME_PHONE";
		/**
		 * LAST_LOGON_TIME, LAST_LOGIN_TIMESTAMP and DAYS_SINCE_LAST_LOGON are three separate
		 * column names; the second uses "LOGIN" rather than "LOGON".
		 */
		public final static String LAST_LOGON_TIME = "LAST_LOGON_TIME";
		public final static String LAST_LOGIN_TIMESTAMP = "LAST_LOGIN_TIMESTAMP";
		public final static String DAYS_SINCE_LAST_LOGON = "DAYS_SINCE_LAST_LOGON";
		public final static String LAST_LOGOFF_TIME = "LAST_LOGOFF_TIME";
		public final static String OBJECT_CLASS = "OBJECT_CLASS";
		public final static String LCS_ENABLED = "LCS_ENABLED";
		public final static String LCS_SPI_URI = "LCS_SPI_URI";
		public final static String MAIL_ALIAS = "MAIL_ALIAS";
		public final static String MAIL_BOX_STORE = "MAIL_BOX_STORE";
		public final static String EMPLOYEE_ID = "EMPLOYEE_ID";
		public final static String EMPLOYEE_NUMBER = "EMPLOYEE_NUMBER";
		public final static String WHEN_CHANGED = "WHEN_CHANGED";
		public final static String PSO_APPLIED = "PSO_APPLIED";
		public final static String PSO_RESULTANT = "PSO_RESULTANT";
		public final static String IS_DELETED = "IS_DELETED";
		/**
		 * The four image-related names, PHOTO_FILE, JPEG_PHOTO, PHOTO_ATTR and THUMBNAIL_LOGO, are
		 * separate columns. HOME_DRIVE sits among them in the declaration order.
		 */
		public final static String PHOTO_FILE = "PHOTO_FILE";
		public final static String HOME_DRIVE = "HOME_DRIVE";
		public final static String JPEG_PHOTO = "JPEG_PHOTO";
		public final static String PHOTO_ATTR = "PHOTO_ATTR";
		public final static String THUMBNAIL_LOGO = "THUMBNAIL_LOGO";
	}
	
	/**
	 * No TABLE constant. GROUP_ID and APP_INSTANCE_ID use the same strings as in
	 * FWDISCOVEREDUSERVSFWAPPGROUPS below, which also has a DISCOVERED_GROUP_ID column.
	 */
	public static class FWAPPGROUPS
	{
		public static final String GROUP_ID = "GROUP_ID";
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		public static final String GROUP_GUID = "GROUP_GUID";
		public static final String SAM_ACCOUNT_NAME = "SAM_ACCOUNT_NAME";
		public static final String GROUP_NAME = "GROUP_NAME";
		public static final String CREATED_TIME = "CREATED_TIME";
		public static final String CREATED_BY = "CREATED_BY";
		public static final String IS_DELETED = "IS_DELETED";
		
	}
	public static class FWDISCOVEREDUSERVSFWAPPGROUPS
	{
		public static final String MAPPING_ID = "MAPPING_ID";
		public static final String GROUP_ID = "GROUP_ID";
		public static final String DISCOVERED_GROUP_ID = "DISCOVERED_GROUP_ID";
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
	}
	/**
	 * Its four columns include IS_PRIMARY, which is also the string used in IDMFGSUITEDOMAINS.
	 */
	public static class FWUSERSOURCEMAPPINGS
	{
		public static final String MAPPING_ID = "MAPPING_ID";
		public static final String USER_ID = "USER_ID";
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		public static final String IS_PRIMARY = "IS_PRIMARY";
	}
	
	
	/**
	 * Has the same four column strings as IDMFDIRECTORYSCHEDULER at the top of the file, but a
	 * different TABLE value, "IDMApplicationScheduler".
	 */
	public static class IDMAPPLICATIONSCHEDULER
	{
		public static final String TABLE = "IDMApplicationScheduler";
		public static final String SCHEDULER_CONFIG_ID = "SCHEDULER_CONFIG_ID";
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		public static final String SYNC_TYPE = "SYNC_TYPE";
		public static final String AUDIT_ID = "AUDIT_ID";
	}
	/**
	 * Repeats the four column strings of IDMAPPLICATIONSCHEDULERCONFIG, but has no TABLE or _IDX
	 * constants.
	 */
	public static class IDMSCHEDULERONFIG
	{
		public static final String SCHEDULER_CONFIG_ID = "SCHEDULER_CONFIG_ID";
		public static final String SCHEDULER_NAME = "SCHEDULER_NAME";
		public static final String SCHEDULER_CLASS_NAME = "SCHEDULER_CLASS_NAME";
		public static final String SCHEDULER_TYPE = "SCHEDULER_TYPE";
		
	}
	
	/**
	 * TABLE is declared after MODULE_ID, which makes no difference to constant values.
	 * PROPS_TABLE_NAME is a column whose name contains TABLE, not a table constant.
	 */
	public static class IDMAPPLICATIONMODULES
	{
		public static final String MODULE_ID = "MODULE_ID";
		public static final String TABLE = "IDMApplicationModules";
		public static final String MODULE_NAME = "MODULE_NAME";
		public static final String MODULE_DISPLAY_NAME = "MODULE_DISPLAY_NAME";
		public static final String MODULE_COMPONENT_PATH = "MODULE_COMPONENT_PATH";
		public static final String IMPL_CLASS = "IMPL_CLASS";
		public static final String MODULE_BIT = "MODULE_BIT";
		public static final String MODULE_PRIORITY = "MODULE_PRIORITY";
		public static final String ENFORCE_AUTO_LINKING = "ENFORCE_AUTO_LINKING";
		public static final String PROPS_TABLE_NAME = "PROPS_TABLE_NAME";
	}
	
	/**
	 * Its MODULE_ID and APP_ID strings match the columns of those names in IDMAPPLICATIONMODULES
	 * and FWAPPLICATIONS, and its PRIORITY string matches FWAPPLICATIONS and FWAPPCONFIGDETAILS.
	 */
	public static class IDMAPPLICATIONMODULEMAPPINGS
	{
		public static final String MAPPING_ID = "MAPPING_ID";
		public static final String APP_ID = "APP_ID";
		public static final String MODULE_ID = "MODULE_ID";
		public static final String PRIORITY = "PRIORITY";
		public static final String TABLE = "IDMApplicationModuleMappings";
	}
	
	/**
	 * Its seven constants include TABLE. FIELD_ID and MODULE_ID have the same strings as in
	 * IDMAPPLICATIONUIFIELDS and IDMAPPLICATIONMODULES, and ORDER_ID is the only ordering column.
	 */
	public static class IDMAPPLICATIONUIFIELDMAPPINGS
	{
		public static final String MAPPING_ID = "MAPPING_ID";
		public static final String TABLE = "IDMApplicationUIFieldMappings";
		public static final String APP_ID = "APP_ID";
		public static final String FORM_FIELD = "FORM_FIELD";
		public static final String MODULE_ID = "MODULE_ID";
		public static final String FIELD_ID = "FIELD_ID";
		public static final String ORDER_ID = "ORDER_ID";
	}

	/**
	 * No TABLE constant. Its OBJECT_TYPE_ID string matches FWAPPOBJECTTYPE and
	 * FWAPPLICATIONOBJECTTYPE.
	 */
	public static class FWAPPLICATIONOBJECTTYPEMAPPINGS
	{
		public static final String MAPPING_ID = "MAPPING_ID";
		public static final String APP_ID = "APP_ID";
		public static final String OBJECT_TYPE_ID = "OBJECT_TYPE_ID";
	}

	public static class FWACTIONS
	{
		public static final String TABLE = "FwActions";
		public static final String ACTION_ID = "ACTION_ID";
		public static final String ACTION_NAME = "ACTION_NAME";
	}

	public static class FWAPIMODEL
	{
		public static final String API_MODEL_ID = "API_MODEL_ID";
		public static final String API_MODEL_NAME = "API_MODEL_NAME";
		public static final String API_MODEL_HANDLER_CLASS = "API_MODEL_HANDLER_CLASS";
	}

	/**
	 * Names APP_OBJ_TYPE_MAPPING_ID, ACTION_ID and API_MODEL_ID. The last two are the same strings
	 * as the identifier columns in FWACTIONS and FWAPIMODEL.
	 */
	public static class FWAPPOBJECTTYPEACTIONMAPPINGS
	{
		public static final String MAPPING_ID = "MAPPING_ID";
		public static final String APP_OBJ_TYPE_MAPPING_ID = "APP_OBJ_TYPE_MAPPING_ID";
		public static final String ACTION_ID = "ACTION_ID";
		public static final String API_MODEL_ID = "API_MODEL_ID";
	}

	/**
	 * The four REST URL groups from here on share identifier columns: REST_API_URL_ID appears in
	 * FWRESTAPIURLS, FWRESTAPIURLPATHS and FWRESTAPIURLCOMMONPARAMS, and REST_API_URL_PATH_ID
	 * appears in FWRESTAPIURLPATHS and FWRESTAPIURLPATHPARAMS.
	 */
	public static class FWRESTAPIURLS
	{
		public static final String TABLE = "FwRestApiUrls";
		public static final String REST_API_URL_ID = "REST_API_URL_ID";
		public static final String REST_API_URL_NAME = "REST_API_URL_NAME";
		public static final String REST_API_URL_ENDPOINT = "REST_API_URL_ENDPOINT";
	}

	public static class FWRESTAPIURLPATHS
	{
		public static final String TABLE = "FwRestApiUrlPaths";
		public static final String REST_API_URL_PATH_ID = "REST_API_URL_PATH_ID";
		/**
		 * API_OBJ_TYPE_ACTION_ID differs from APP_OBJ_TYPE_ACTION_ID in OTHERMODELEXAMPLE by one
		 * word, so the two constants are not interchangeable.
		 */
		public static final String API_OBJ_TYPE_ACTION_ID = "API_OBJ_TYPE_ACTION_ID";
		public static final String REST_API_URL_ID = "REST_API_URL_ID";
		public static final String REST_API_URL_PATH_NAME = "REST_API_URL_PATH_NAME";
		public static final String REST_API_URL_PATH_METHOD = "REST_API_URL_PATH_METHOD";
		public static final String REST_API_URL_PATH = "REST_API_URL_PATH";
		public static final String RESPONSE_TYPE = "RESPONSE_TYPE";
		public static final String PERMISSIONS = "PERMISSIONS";
		/**
		 * API_ORDER is the only ordering column in the REST URL path group.
		 */
		public static final String API_ORDER = "API_ORDER";
	}

	/**
	 * Parameter names here carry a PATH_ prefix, while FWRESTAPIURLCOMMONPARAMS uses the plain
	 * PARAM_ forms, so the two parameter tables need their own constants.
	 */
	public static class FWRESTAPIURLPATHPARAMS
	{
		public static final String TABLE = "FwRestApiUrlPathParams";
		public static final String REST_API_URL_PATH_PARAM_ID = "REST_API_URL_PATH_PARAM_ID";
		public static final String REST_API_URL_PATH_ID = "REST_API_URL_PATH_ID";
		public static final String PATH_PARAM_NAME = "PATH_PARAM_NAME";
		public static final String PATH_PARAM_VALUE = "PATH_PARAM_VALUE";
		public static final String PATH_PARAM_TYPE = "PATH_PARAM_TYPE";
		public static final String PATH_PARAM_VALUE_TYPE = "PATH_PARAM_VALUE_TYPE";
	}

	public static class FWRESTAPIURLCOMMONPARAMS
	{
		public static final String TABLE = "FwRestApiUrlCommonParams";
		public static final String REST_API_URL_PARAM_ID = "REST_API_URL_PARAM_ID";
		public static final String REST_API_URL_ID = "REST_API_URL_ID";
		public static final String PARAM_NAME = "PARAM_NAME";
		public static final String PARAM_VALUE = "PARAM_VALUE";
		public static final String PARAM_VALUE_TYPE = "PARAM_VALUE_TYPE";
		public static final String PARAM_TYPE = "PARAM_TYPE";
	}
	
	/**
	 * Has three column names and no TABLE constant. APP_OBJ_TYPE_ACTION_ID is spelled with APP,
	 * unlike API_OBJ_TYPE_ACTION_ID in FWRESTAPIURLPATHS.
	 */
	public static class OTHERMODELEXAMPLE
	{
		public static final String UNIQUE_ID = "UNIQUE_ID";
		public static final String APP_OBJ_TYPE_ACTION_ID = "APP_OBJ_TYPE_ACTION_ID";
		public static final String NAME = "NAME";
	}

	public static class FWAPPOBJECTTYPE
	{
		public static final String TABLE = "FwAppObjectType";
		public static final String OBJECT_TYPE_ID = "OBJECT_TYPE_ID";
		public static final String OBJECT_TYPE_NAME = "OBJECT_TYPE_NAME";
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
	}

	/**
	 * The credential groups from here to FWAUTHCREDENTIALTYPES name columns only; none of these
	 * constants holds a credential value.
	 */
	public static class FWCREDENTIALS
	{
		public static final String CREDENTIAL_ID = "CREDENTIAL_ID";
		public static final String USER_NAME = "USER_NAME";
		public static final String DOMAIN_NAME = "DOMAIN_NAME";
	}

	public static class FWOAUTH2AUTHCREDENTIALS
	{
		/**
		 * "AUTH_CREDITIAL_ID" is the same string in the OAuth2, domain, SSH and key-based groups.
		 * FWAUTHCREDENTIALS below uses "AUTH_CRENDITIAL_ID", which is a different string, so code
		 * must take the constant from the group that matches its table.
		 */
		public static final String AUTH_CREDITIAL_ID = "AUTH_CREDITIAL_ID";
		public static final String CLIENT_KEY = "CLIENT_KEY";
		public static final String SECRET_KEY = "SECRET_KEY";
	}

	public static class FWDOMAINAUTHCREDENTIALS
	{
		public static final String AUTH_CREDITIAL_ID = "AUTH_CREDITIAL_ID";
		public static final String CREDENTIAL_ID = "CREDENTIAL_ID";
	}

	public static class FWSSHAUTHCREDENTIALS
	{
		public static final String AUTH_CREDITIAL_ID = "AUTH_CREDITIAL_ID";
		public static final String USERNAME = "USERNAME";
		public static final String PASSWORD = "PASSWORD";
		public static final String PORT = "PORT";
	}

	public static class FWKEYBASEDAUTHCREDENTIALS
	{
		public static final String AUTH_CREDITIAL_ID = "AUTH_CREDITIAL_ID";
		public static final String AUTH_TOKEN = "AUTH_TOKEN";
	}

	public static class FWAUTHCREDENTIALS
	{
		/**
		 * AUTH_TYPE_ID uses the same string as in FWAUTHCREDENTIALTYPES.
		 */
		public static final String AUTH_CRENDITIAL_ID = "AUTH_CRENDITIAL_ID";
		public static final String AUTH_TYPE_ID = "AUTH_TYPE_ID";
	}

	/**
	 * CONFIG_TABLE_NAME and HANDLER_CLASS are column names; this file holds none of the values
	 * stored in them.
	 */
	public static class FWAUTHCREDENTIALTYPES
	{
		public static final String AUTH_TYPE_ID = "AUTH_TYPE_ID";
		public static final String AUTH_TYPE_NAME = "AUTH_TYPE_NAME";
		public static final String CONFIG_TABLE_NAME = "CONFIG_TABLE_NAME";
		public static final String HANDLER_CLASS = "HANDLER_CLASS";
	}
	
	public static class IDMUSERAPPLICATIONMAPPINGS
	{
		public static final String APP_MAPPING_ID = "APP_MAPPING_ID";
		public static final String USER_ID = "USER_ID";
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		public static final String ASSIGNED_BY = "ASSIGNED_BY";
		public static final String ASSIGNED_TIME = "ASSIGNED_TIME";
	}

	/**
	 * Beside TABLE, its DATA_TYPE constant has the value "DATATYPE", without an underscore, unlike
	 * DATA_TYPE in IDMBUILTINATTRIBUTES, so the two constants are not interchangeable.
	 */
	public static class ADSBUILTINATTRIBUTES
	{
		public static final String TABLE = "ADSBuiltInAttributes";
		public static final String APPLICATION_ATTRIBUTE_ID = "APPLICATION_ATTRIBUTE_ID";
		public static final String APP_ID = "APP_ID";
		public static final String ATTRIBUTE_NAME = "ATTRIBUTE_NAME";
		public static final String OBJECT_TYPE_ID = "OBJECT_TYPE_ID";
		public static final String DATA_TYPE = "DATATYPE";
		public static final String ATTRIBUTE_TABLE_NAME = "ATTRIBUTE_TABLE_NAME";
		public static final String ATTRIBUTE_COLUMN_NAME = "ATTRIBUTE_COLUMN_NAME";
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
	}
	
	/**
	 * ATTRIBUTE_ID and PARENT_ATTRIBUTE_ID are two separate columns, next to APP_INSTANCE_ID and
	 * the TABLE value "AdsApplicationAttributes".
	 */
	public static class ADSAPPLICATIONATTRIBUTES
	{
		public static final String TABLE = "AdsApplicationAttributes";
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		public static final String ATTRIBUTE_ID = "ATTRIBUTE_ID";
		public static final String PARENT_ATTRIBUTE_ID = "PARENT_ATTRIBUTE_ID";
	}
	
	/**
	 * Twelve column names with no TABLE constant. O365_ACCOUNT_ID is spelled the same here as in
	 * FWAPPINSTANCEO365ACCMAPPING, O365DOMAINS, O365RESTAPIDETAILS and O365SERVICEVSLICENSEUSERS.
	 */
	public static class O365ACCOUNTCONFIG
	{
		public static final String O365_ACCOUNT_ID = "O365_ACCOUNT_ID";
		public static final String O365_ACCOUNT = "O365_ACCOUNT";
		public static final String PASSWORD = "PASSWORD";
		public static final String EXCHANGE_URI = "EXCHANGE_URI";
		public static final String IS_DEFAULT_ACCOUNT = "IS_DEFAULT_ACCOUNT";
		public static final String ACCOUNT_STATUS = "ACCOUNT_STATUS";
		public static final String LICENSE_STATUS = "LICENSE_STATUS";
		public static final String AZURE_AD_APP_STATUS = "AZURE_AD_APP_STATUS";
		public static final String REST_API_AUTH_ENABLED = "REST_API_AUTH_ENABLED";
		public static final String AZURE_ENVIRONMENT = "AZURE_ENVIRONMENT";
		public static final String IS_MFA_ENABLED = "IS_MFA_ENABLED";
		public static final String IS_FEDERATED_DOMAIN = "IS_FEDERATED_DOMAIN";
	}
	
	public static class FWAPPINSTANCEO365ACCMAPPING
	{
		public static final String MAPPING_ID = "MAPPING_ID";
		public static final String APP_INSTANCE_ID = "APP_INSTANCE_ID";
		public static final String O365_ACCOUNT_ID = "O365_ACCOUNT_ID";
	}
	
	/**
	 * Besides its identifier, this group names O365_ACCOUNT_ID, DOMAIN_NAME, DOMAIN_DN and five
	 * status and policy columns, with no TABLE constant.
	 */
	public static class O365DOMAINS
	{
		public static final String DOMAIN_ID = "DOMAIN_ID LONG";
		public static final String O365_ACCOUNT_ID = "O365_ACCOUNT_ID";
		public static final String DOMAIN_NAME = "DOMAIN_NAME";
		public static final String DOMAIN_DN = "DOMAIN_DN";
		public static final String AUTHENTICATION = "AUTHENTICATION";
		public static final String STATUS = "STATUS";
		public static final String PWD_POLICY = "PWD_POLICY";
		public static final String EXPIRE_DAYS = "EXPIRE_DAYS";
		public static final String IS_INITIAL = "IS_INITIAL";
	}
	
	/**
	 * APPLICATION_SECRET only names a column, like the other credential-related names in this
	 * file.
	 */
	public static class O365RESTAPIDETAILS
	{
		public static final String O365_ACCOUNT_ID = "O365_ACCOUNT_ID";
		public static final String APPLICATION_NAME = "APPLICATION_NAME";
		public static final String APPLICATION_ID = "APPLICATION_ID";
		public static final String APPLICATION_URI = "APPLICATION_URI";
		public static final String APPLICATION_REPLY_URLS = "APPLICATION_REPLY_URLS";
		public static final String APPLICATION_SECRET = "APPLICATION_SECRET";
		public static final String APPLICATION_PROPERTIES = "APPLICATION_PROPERTIES";
		public static final String EXTENDED_PROPERTIES = "EXTENDED_PROPERTIES";
	}
	
	/**
	 * HASH_ID, O365_ACCOUNT_ID and OBJECT_ID come before the per-service columns; each service
	 * column is a separate name, with no list or index built from them.
	 */
	public static class O365SERVICEVSLICENSEUSERS
	{
		public static final String HASH_ID = "HASH_ID";
		public static final String O365_ACCOUNT_ID = "O365_ACCOUNT_ID";
		public static final String OBJECT_ID = "OBJECT_ID";
		public static final String DISPLAY_NAME = "DISPLAY_NAME";
		public static final String LICENSE = "LICENSE";
		public static final String INTUNE_O365 = "INTUNE_O365";
		public static final String YAMMER_ENTERPRISE = "YAMMER_ENTERPRISE";
		public static final String RMS_S_ENTERPRISE = "RMS_S_ENTERPRISE";
		public static final String OFFICE_SUBSCRIPTION = "OFFICE_SUBSCRIPTION";
		public static final String MCOSTANDARD = "MCOSTANDARD";
		public static final String SHAREPOINTWAC = "SHAREPOINTWAC";
		public static final String EXCHANGE_S_ENTERPRISE = "EXCHANGE_S_ENTERPRISE";
		public static final String SWAY = "SWAY";
		public static final String DAYS_TO_EXPIRE = "DAYS_TO_EXPIRE";
		public static final String STATUS = "STATUS";
	}
	
	/**
	 * Gives only the TABLE value "FwApplicationsCategory"; no column names are declared in this
	 * group.
	 */
	public static class FWAPPLICATIONCATEGORY
	{
		public static final String TABLE = "FwApplicationsCategory";
	}
	
	/**
	 * Numbered 1 to 10 in declaration order, with GSUITE_DOMAIN_ID at 1. The group declares a
	 * DIRECTORY_ID column and a matching DIRECTORY_ID_IDX constant at 3.
	 */
	public static class IDMFGSUITEDOMAINS
	{
		public static final String TABLE = "IDMFGSuiteDomains";

		public static final String GSUITE_DOMAIN_ID = "GSUITE_DOMAIN_ID";
		public static final int GSUITE_DOMAIN_ID_IDX = 1;
		
		public static final String SYNC_ID = "SYNC_ID";
		public static final int SYNC_ID_IDX = 2;
		
		public static final String DIRECTORY_ID = "DIRECTORY_ID";
		public static final int DIRECTORY_ID_IDX = 3;
		
		public static final String KIND = "KIND";
		public static final int KIND_IDX = 4;
		
		/**
		 * Spelled "E_TAG" here, while FWDISCOVEREDGSUITEUSERDETAILS and IDMFGSUITEOUDETAILS use
		 * "ETAG".
		 */
		public static final String E_TAG = "E_TAG";
		public static final int E_TAG_IDX = 5;
		
		public static final String DOMAIN_NAME = "DOMAIN_NAME";
		public static final int DOMAIN_NAME_IDX = 6;
		
		public static final String DOMAIN_ALIASES = "DOMAIN_ALIASES";
		public static final int DOMAIN_ALIASES_IDX = 7;
		
		public static final String IS_PRIMARY = "IS_PRIMARY";
		public static final int IS_PRIMARY_IDX = 8;
		
		public static final String IS_VERIFIED = "IS_VERIFIED";
		public static final int IS_VERIFIED_IDX = 9;
		
		public static final String CREATION_TIME = "CREATION_TIME";
		public static final int CREATION_TIME_IDX = 10;
				
		private IDMFGSUITEDOMAINS(){};
	}
	
	/**
	 * Numbered 1 to 10 in declaration order. OU_ID at 6 and PARENT_OU_ID at 9 are separate
	 * columns, and IS_ROOT_OU at 10 is the last index here.
	 */
	public static class IDMFGSUITEOUDETAILS
	{
		public static final String TABLE = "IDMFGSuiteOUDetails";
		
		public static final String ORG_UNIT_ID = "ORG_UNIT_ID";
		public static final int ORG_UNIT_ID_IDX = 1;
		
		public static final String SYNC_ID = "SYNC_ID";
		public static final int SYNC_ID_IDX = 2;
		
		public static final String DIRECTORY_ID = "DIRECTORY_ID";
		public static final int DIRECTORY_ID_IDX = 3;
		
		public static final String OU_NAME = "OU_NAME";
		public static final int OU_NAME_IDX = 4;
		
		public static final String DESCRIPTION = "DESCRIPTION";
		public static final int DESCRIPTION_IDX = 5;
		
		public static final String OU_ID = "OU_ID";
		public static final int OU_ID_IDX = 6;
		
		public static final String OU_PATH = "OU_PATH";
		public static final int OU_PATH_IDX = 7;
		
		public static final String ETAG = "ETAG";
		public static final int ETAG_IDX = 8;
		
		public static final String PARENT_OU_ID = "PARENT_OU_ID";
		public static final int PARENT_OU_ID_IDX = 9;
		
		public static final String IS_ROOT_OU	= "IS_ROOT_OU";
		public static final int IS_ROOT_OU_IDX = 10;
		
		private IDMFGSUITEOUDETAILS(){};
	}
}
