/*
 * Holds the database table and column names used by threat-analytics queries. Each nested class
 * stands for one table, with its TABLE name and its column names as string constants. A query
 * combines a TABLE value with one of its sibling column names, so each value here must match the
 * schema exactly. Some column names recur across tables, which lets rows of one table be matched
 * to rows of another.
 */
package com.calvodex.itsf.common.threat;

public class TableNameConstants {

	/**
	 * The SQL wildcard for selecting every column of a table.
	 */
	public static final String ALL_COLUMNS = "*";

	public static class ADSThreatAnalyticsServers {
		public static final String TABLE = "ADSThreatAnalyticsServers";
		public static final String ANALYTICS_SERVER_ID = "ANALYTICS_SERVER_ID";
		public static final String ANALYTICS_SERVER_PROVIDER_ID = "ANALYTICS_SERVER_PROVIDER_ID";
		public static final String ANALYTICS_SERVER_STATUS = "ANALYTICS_SERVER_STATUS";
	}
	
	public static class ADSThreatCreatorFileInfo {
		public static final String TABLE = "ADSThreatCreatorFileInfo";
		public static final String FILE_ID = "FILE_ID";
		public static final String FILE_NAME = "FILE_NAME";
		public static final String FILE_TIME = "FILE_TIME";
	}

	public static class ADSThreatAnalyticsFeeds {
		public static final String TABLE = "ADSThreatAnalyticsFeeds";
		public static final String ANALYTICS_FEED_ID = "ANALYTICS_FEED_ID";
		/**
		 * The constant's name differs from its value: the stored column is ANALYTICS_SERVER_ID,
		 * the same name as the key column in ADSThreatAnalyticsServers.
		 */
		public static final String ANALYTICS_FEED_SERVER_ID = "ANALYTICS_SERVER_ID";
		public static final String ANALYTICS_FEED_TYPE = "ANALYTICS_FEED_TYPE";
		public static final String ANALYTICS_FEED_VERSION = "ANALYTICS_FEED_VERSION";
		public static final String ANALYTICS_FEED_CURRENT_FULL_VERSION = "ANALYTICS_FEED_CURRENT_FULL_VERSION";
		public static final String ANALYTICS_FEED_LOADED_PART_FILES = "ANALYTICS_FEED_LOADED_PART_FILES";
		public static final String ANALYTICS_FEED_FILE_META = "ANALYTICS_FEED_FILE_META";
	}

	/**
	 * MONITOR_ID is also a column of ITSThreatBreachMonitorFields, so a fields row can be matched
	 * to a monitor row by that value.
	 */
	public static class ITSThreatBreachMonitoring {
		public static final String TABLE = "ITSThreatBreachMonitoring";
		public static final String MONITOR_ID = "MONITOR_ID";
		public static final String CLIENT_ID = "CLIENT_ID";
		public static final String VENDOR_ID = "VENDOR_ID";
		public static final String VENDOR_UID = "VENDOR_UID";
		public static final String START_TIME = "START_TIME";
		public static final String END_TIME = "END_TIME";
		public static final String MODIFIED_TIME = "MODIFIED_TIME";
		public static final String IS_ENABLED = "IS_ENABLED";
		public static final String STATUS_CODE = "STATUS_CODE";
		public static final String IS_CLOUD_USER = "IS_CLOUD_USER";
		public static final String LICENSE_ID = "LICENSE_ID";
		public static final String LAST_FILE_NAME = "LAST_FILE_NAME";
		public static final String LAST_ALERT_RECEIVED_TIME = "LAST_ALERT_RECEIVED_TIME";
	}

	public static class ITSThreatBreachMonitorFields {
		public static final String TABLE = "ITSThreatBreachMonitorFields";
		public static final String UNIQUE_ID = "UNIQUE_ID";
		public static final String MONITOR_ID = "MONITOR_ID";
		public static final String TYPE = "TYPE";
		public static final String VALUE = "VALUE";
		public static final String LAST_BREACH_TIME = "LAST_BREACH_TIME";
		public static final String IS_ACTIVE = "IS_ACTIVE";
	}

	/**
	 * Uses the same UNIQUE_ID column name as ITSThreatBreachMonitorFields.
	 */
	public static class ITSThreatBreachMAILDetails {
		public static final String TABLE = "ITSThreatBreachMAILDetails";
		public static final String UNIQUE_ID = "UNIQUE_ID";
		public static final String EMAIL = "EMAIL";
		public static final String LAST_MAIL_TIME = "LAST_MAIL_TIME";
	}

}
