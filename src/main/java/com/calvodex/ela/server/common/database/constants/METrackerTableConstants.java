/*
 * Names the usage-tracking tables and their columns: pinned reports, properties, compliance views,
 * viewed dashboard tabs, embedded dashboards and widgets. Nested groups cover threat-view tracking
 * and global search usage. The values are plain identifiers, so changing one changes which table
 * or column the calling code addresses.
 */
package com.calvodex.ela.server.common.database.constants;

public class METrackerTableConstants {

	public static final String ME_TRACKER_PINNED_REPORTS = "METrackerPinnedReports";	
	public static final String ME_TRACKER_PROPERTIES = "METrackerProperties";
	public static final String METRACKER_VIEW_COMPLIANCE_TABLE = "METrackerViewCompliance" ;
	public static final String METRACKER_VIEWED_DASHBOARD_TABS = "METrackerViewedDashboardTabs" ;
	public static final String METRACKER_EMBED_DASHBOARD = "METrackerEmbedDashboard";
	public static final String METRACKER_EMBED_WIDGET = "METrackerEmbedWidget";
	
	/**
	 * METrackerPinnedReports - table to store the number of reports pinned as dashboard 
	*/
	public static final String REPORT_NAME = "REPORT_NAME";
	public static final String REPORT_COUNT = "REPORT_COUNT";
	
	public static final String EXECUTION_COUNT = "EXECUTION_COUNT";
	
	/**
	 * Various METracker Column Name for Configuring METracker Properties
	 *  Attributes : PROPERTY_NAME | PROPERTY_VALUE
	 */
	public static final String PROPERTY_NAME = "PROPERTY_NAME";
	public static final String PROPERTY_VALUE = "PROPERTY_VALUE";


	public static final String COUNT = "COUNT";
	
	public static final String COMPLIANCE_POLICY_COLUMN = "COMPLIANCE_REPORT";
	public static final String COMPLIANCE_RUN_ANALYSIS_COUNT = "RUN_ANALYSIS_COUNT";
	public static final String COMPLIANCE_UNABLE_TO_VERIFY_COUNT = "COMPLIANCE_UNABLE_TO_VERIFY_COUNT";
	public static final String COMPLIANCE_CONFIGURED_SOURCES = "COMPLIANCE_CONFIGURED_SOURCES";

	public static final String DASHBOARD_SYNC_TAB_ID = "DashboardSyncTabID";
	
	/**
	 * The constant name mentions table export schedules, but the stored value is
	 * ReportExportScheduleSyncID, and any code using it gets that string.
	 */
	public static final String ELA_TABLE_EXPORT_SCHEDULES = "ReportExportScheduleSyncID";
	
	public static final String SOURCE_COUNT = "SOURCE_COUNT";
	
	/**
	 * Groups the threat-view option values (ATA visit counts and processed and flagged threat
	 * counts) with the OPTION, CURRENT_DAY_COUNT and NEXT_DAY_COUNT names and the
	 * METrackerThreatView table name.
	 */
	public static class ThreatMETrackerConstants {
		/**
		 * ME Tracker Constants for ATA Feature with their options USED by Tracker
		 */ 
		public static final String ME_NON_LICENSED_ATA_VISIT_COUNT_OPTION = "NON_LICENSED_ATA_VISIT_COUNT";
		
		public static final String ME_ATA_POPUP_VISIT_COUNT_OPTION = "ATA_POPUP_VISIT_COUNT";
		
		public static final String ME_THREAT_PROCESSED_COUNT = "THREAT_PROCESSED_COUNT";
		
		public static final String ME_THREAT_FLAGGED_COUNT = "THREAT_FLAGGED_COUNT";
		
		/**
		 * Constants - Table and Column
		 */
		public static final String THREAT_OPTION = "OPTION";
		
		public static final String NEXT_DAY_COUNT = "NEXT_DAY_COUNT";
		
		public static final String CURRENT_DAY_COUNT = "CURRENT_DAY_COUNT";
		
		public static final String ME_TRACKER_THREAT_VIEW = "METrackerThreatView";
		
		/**
		 * This value keeps underscores and mixed case (Threat_View_Analytics), unlike the other
		 * names in this group.
		 */
		public static final String THREAT_VIEW_ANALYTICS_FORM = "Threat_View_Analytics";

	}
	
	/**
	 * ME Tracker Constants for GlobalSearch tracker
	 * USED by Tracker
	 */
	public static class GlobalSearchConstants {
		public static final String METRACKER_GLOBAL_SEARCH_USAGE_TABLE = "MetrackerGlobalSearchUsage";
		
		public static final String EVENT_TYPE = "EVENT_TYPE";
		public static final String TAB_NAME = "TAB_NAME";
		/**
		 * It has the same value as the outer METrackerTableConstants.COUNT, so either constant
		 * yields the same COUNT text.
		 */
		public static final String COUNT = "COUNT";
	}
}
