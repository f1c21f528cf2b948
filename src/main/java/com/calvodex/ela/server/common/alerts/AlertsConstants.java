/*
 * Shared constants for the alert code: table and column name strings for alert audit, alert
 * details and the alert table, plus numeric codes for built-in profile IDs, alert states, alert
 * kinds, notification periods and trigger-time modes. Nested holders group the columns of the
 * per-day alert count table, the profile-management operation names and the special-alert values.
 * Nothing here holds state or behavior; the values only matter to the code that compares or stores
 * them.
 */
package com.calvodex.ela.server.common.alerts;

public class AlertsConstants  {

	/**
	 * LAAlertAudit constants
	 */
	
	public static final String LAALERTAUDIT = "LAAlertAudit";
	public static final String CRITICALITY = "CRITICALITY";
	public static final String NOTIFIEDTIME = "NOTIFIEDTIME";

	
	/**
	 * AlertDetails constants
	 */
    public static final String COUNT = "COUNT";
    public static final String ALERTSEVERITY = "ALERTSEVERITY";
    public static final String STATE = "STATE";
    
    /**
     * LAAlertTable constants
     */
    public static final String ALERT_ID = "ALERT_ID";
    /**
     * The only lowercase, underscore-led key in this group, so it cannot be produced by
     * upper-casing a name the way its neighbors look.
     */
    public static final String DOC_ID = "_id";

    public static final String ALERT_CRITERIA = "ALERT_CRITERIA";
    /**
     * A prefix rather than a full key: appending a name such as STATUS gives ALERT_BULK_STATUS.
     */
    public static final String ALERT_BULK_MODIFY_PREFIX = "ALERT_BULK_";
    /**
     * In an Elasticsearch update script ctx._source addresses the stored document, so appending a
     * column name gives a field path, e.g. ctx._source.STATUS.
     */
    public static final String ALERT_ES_UPDATE_SCRIPT_PREFIX = "ctx._source.";
    
    public static final String ASSIGNED_TO_NAME = "ASSIGNED_TO_NAME";
    public static final String ASSIGNED_TO = "ASSIGNED_TO";
    public static final String SEVERITY = "SEVERITY";
    public static final String STATUS = "STATUS";
    public static final String MESSAGE = "MESSAGE";
    public static final String COMMENT = "COMMENT";
    public static final String NOTES = "NOTES";
    
    public static final String TIME = "TIME";
    public static final String HOSTTYPE = "HOSTTYPE";

    public static final String NF_TYPE = "NF_TYPE";
    public static final String NF_SOURCE = "NF_SOURCE";
    public static final String NF_NAME = "NF_NAME";
    public static final String NF_KEY = "NF_KEY";
    public static final String NF_ID = "NF_ID";

    public static final String NOTIFID = "NOTIFID";
    
    public static final String CHARACTERENCODING = "UTF-8";
    
    public static final String INCIDENT_ADDED_BY = "INCIDENT_ADDED_BY";
    
    public static final String EXECUTION_ID = "EXECUTION_ID";
    
    /**
     * The value -1 is shared: EMPTY_ID, PROFILE_ALL and CUSTOM_TYPE are all -1, and the int ALL is
     * -1 as well, so a value alone does not show which group it came from.
     */
    public static final Long EMPTY_ID = -1L;
    public static final int SMART_THRESHOLD = -2;
    
    /**
     * ALERT PROFILE ID'S
     */
	public static final Long PROFILE_ALL = -1L;
	/**
	 * Built-in profiles take the negative IDs -2 to -7 after PROFILE_ALL. These are boxed Long
	 * objects, so compare them with equals, since == compares references.
	 */
	public static final Long PROFILE_MYALERT = -2L;
	public static final Long PROFILE_ASSIGNED = -3L;
	public static final Long PROFILE_UNSSIGNED = -4L;
	public static final Long PROFILE_CRITICAL = -5L;
	public static final Long PROFILE_STATUS = -6L;
	public static final Long PROFILE_THREAT = -7L;

    /**
     * CLOSE is 0 while OPEN is 1 and IN_PROGRESS is 2, so numeric order does not follow the open,
     * in progress, closed sequence.
     */
    public static final int OPEN = 1;
    public static final int IN_PROGRESS = 2;
    public static final int CLOSE = 0;
    
    public static final int ALL = -1;
    
    public static final int ALL_ALERT = 1;
    public static final int GENERAL_ALERT = 2;
    public static final int CORRELATION_ALERT = 3;
	
    public static final int DATA_FOR_GRAPH = 1;
    public static final int DATA_FOR_REPORT = 2;
    
    /**
     * The type codes mix signs: PREDEFINED_TYPE is 257, FIM_TYPE 256 and COMPLIANCE_TYPE 1, while
     * the rest below are negative.
     */
    public static final long PREDEFINED_TYPE = 257;
    public static final long COMPLIANCE_TYPE = 1L;
    
    public static final long CUSTOM_TYPE = -1L;
    
    /**
     * -1002, -1004 and -1005 are also among the NotificationType.TYPE values that
     * IncidentDataProvider.getAllProfiles filters on.
     */
    public static final long CORRELATION_TYPE = -1002L;
    public static final long DEFAULT_ALERT_PROFILE = -1004L;
    public static final long FIM_TYPE = 256L;
    
    public static final long UEBA_LOG_FORWARDER_PROFILE = -1005L;
    
    public static final long SIGMA_TYPE = -1006L;
    
    /**
     * Notification periods run from 0 to 4, with NOTIFICATION_NONE as 0.
     */
    public static final int	NOTIFICATION_NONE = 0;
    public static final int	NOTIFICATION_DAY = 1;
    public static final int	NOTIFICATION_WEEK = 2;
    public static final int	NOTIFICATION_MONTH = 3;
    public static final int	NOTIFICATION_CUSTOM = 4;
    
    public static final int TRIGGER_TIME_NONE = 0;
    public static final int TRIGGER_TIME_WORKING = 1;
    public static final int TRIGGER_TIME_NONWORKING = 2;
    public static final int TRIGGER_TIME_CUSTOM = 3;
    
    
    /**
     * Names the AlertsCreatedFromProfilePerDay table and its columns; though declared as a final
     * inner class, it may still hold these compile-time String constants.
     */
    public final class ALERTSCREATEDFROMPROFILEPERDAY
	{
		public static final String TABLE = "AlertsCreatedFromProfilePerDay";
		public static final String UNIQUE_ID = "UNIQUE_ID";
		public static final String ALERT_PROFILE_ID = "ALERT_PROFILE_ID";
		public static final String CREATED_ALERT_COUNT = "CREATED_ALERT_COUNT";
		public static final String ENTRY_ADDED_TIME = "ENTRY_ADDED_TIME";
	}
    
    public enum SpecialAlertEnumerator{
    	RESOLVE_IP;
    }
    
    public static final String ALERT_CREATION_LIMIT_PER_PROFILE = "ALERT_CREATION_LIMIT_PER_PROFILE";
    public static final String IS_SMART_THRESHOLD_REINIT = "IS_SMART_THRESHOLD_REINIT";
    
    public static final String ALERT_API_SYNC_DATA = "ALERT_API_SYNC_DATA";
    public static final String ALERT_API_ASYNC_DATA = "ALERT_API_ASYNC_DATA";

    public static final String ALERT_API_META_DATA = "ALERT_API_META_DATA";

    public static class AlertProfileConstants{
    	/**
    	 * Operation names that are paired with the OPERATION key.
    	 */
    	public static class ManageProfileOperationConstants {
    		public static final String OPERATION = "OPERATION";
    		
    		public static final String SAVE_ALERT = "SAVEALERT";
    		public static final String DELETE_ALERT = "DELETEALERT";
    		public static final String UPDATE_ALERT = "UPDATEALERT";
        
    		public static final String EDIT_ALERT = "EDITALERT";
    		public static final String ENABLE_OR_DISABLE_ALERT = "ENABLEORDISABLEALERT";
    		public static final String CHECK_BEFORE_EXPORT = "CHECKBEFOREEXPORT";
    	}
    }
    
    public static class SpecialAlertConstants{
    	public static final String BLACKLISTED_LOCATION = "BLACKLIST_VPNSOURCE_VALIDATOR";
    	/**
    	 * False is 2, not 0, so a zero value equals neither constant.
    	 */
    	public static final int SPECIAL_ALERT_TRUE = 1;
    	public static final int SPECIAL_ALERT_FALSE = 2;
    }
}
