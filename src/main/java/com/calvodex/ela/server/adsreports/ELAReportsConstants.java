/*
 * Constants shared by the report code: table names, key names, action names, and integer codes for
 * hour ranges, sort direction and limits.
 */
package com.calvodex.ela.server.adsreports;

public interface ELAReportsConstants
{
        /**
         * These four values have the same "FwReports..." form as the table names that
         * CustomReportDefaults passes to Row.
         */
        public static final String REPORTS_DEVICE_MAPPING = "FwReportsToDeviceTypeMapping";
        public static final String REPORTS_HOST_GROUP_MAPPING = "FwReportsVsHostGroup";
        public static final String REPORTS_HOSTS_MAPPING = "FwReportsVsHosts";
        public static final String REPORTS_VS_ELA = "FwReportsVsEla";
        /**
         * From here through COMPLIANCE_REPORT_REDIRECTION, each value is exactly the constant's
         * own name.
         */
        public static final String SOURCE_TYPE = "SOURCE_TYPE";
        public static final String LOG_TYPE = "LOG_TYPE";
        public static final String HOST_ID = "HOST_ID";
        public static final String NO_DEVICE_MSG = "NO_DEVICE_MSG";
        public static final String LINK_TYPE = "LINK_TYPE";
        public static final String IS_ADREPORT = "IS_ADREPORT";
        public static final String SPLIT_EXPORT_REPORT = "SPLIT_EXPORT_REPORT";
        public static final String IS_COMPARISON_ENABLED = "IS_COMPARISON_ENABLED";
        public static final String COMPARISON_RANGE = "COMPARISON_RANGE";
        public static final String COMPLIANCE_REPORT_REDIRECTION = "COMPLIANCE_REPORT_REDIRECTION";


        /**
         * From here through GET_DEVICES_DISPLAY_NAME, each value also equals the constant's own
         * name. This lets a string compared against these constants match the name spelled here.
         */
        public static final String DESCRIPTION= "DESCRIPTION";
        public static final String NAME= "NAME";
        public static final String ADD_VIEW_TAB= "ADD_VIEW_TAB";
        public static final String UPDATE_VIEW_TAB= "UPDATE_VIEW_TAB";
        public static final String DELETE_VIEW_TAB= "DELETE_VIEW_TAB";
        public static final String REORDER_VIEW_TABS= "REORDER_VIEW_TABS";
        public static final String ENABLE_DISABLE_VIEW_TAB= "ENABLE_DISABLE_VIEW_TAB";
        public static final String GET_VIEW_FIELDS= "GET_VIEW_FIELDS";
        public static final String GET_CUSTOM_REPORT_DETAILS= "GET_CUSTOM_REPORT_DETAILS";
        public static final String GET_CUSTOM_GROUP= "GET_CUSTOM_GROUP";
        public static final String ADD_REPORT= "ADD_REPORT";
        public static final String EDIT_REPORT= "EDIT_REPORT";
        public static final String UPDATE_REPORT= "UPDATE_REPORT";
        public static final String DELETE_REPORT= "DELETE_REPORT";
        public static final String ENABLE_DISABLE_REPORT= "ENABLE_DISABLE_REPORT";
        public static final String GET_SELECTED_REPORT_DETAILS= "GET_SELECTED_REPORT_DETAILS";
        public static final String SHARE_REPORT= "SHARE_REPORT";
        public static final String GET_DEVICE_GROUPS= "GET_DEVICE_GROUPS";
        public static final String GET_DEVICES= "GET_DEVICES";
        public static final String GET_PREDEFINED_REPORT_MODULES= "GET_PREDEFINED_REPORT_MODULES";
        public static final String GET_ALL_REPORT_CATEGORIES= "GET_ALL_REPORT_CATEGORIES";
        public static final String GET_REPORT_GROUPS_REPORTS= "GET_REPORT_GROUPS_REPORTS";
        public static final String ENABLE_DISABLE_REPORT_CATEGORIES= "ENABLE_DISABLE_REPORT_CATEGORIES";
        public static final String ENABLE_DISABLE_REPORT_GROUPS= "ENABLE_DISABLE_REPORT_GROUPS";
        public static final String ENABLE_DISABLE_REPORTS= "ENABLE_DISABLE_REPORTS";
        public static final String REPORT_CATEGORY_REORDER= "REPORT_CATEGORY_REORDER";
        public static final String REPORT_GROUP_REORDER= "REPORT_GROUP_REORDER";
        public static final String REPORT_REORDER= "REPORT_REORDER";
        public static final String GET_DEVICES_DISPLAY_NAME = "GET_DEVICES_DISPLAY_NAME";
        /**
         * Here the value differs from the name, so the string compared is "DashboardPinnedReports"
         * and not the constant's name.
         */
        public static final String DASHBOARDPINNEDEVENTLOGREPORTS = "DashboardPinnedReports";
        public static final String FIXEDGRAPH = "fixedGraph";
        public static final String AGGREGATION = "AGGREGATION";
        /**
         * An integer limit with value 5.
         */
        public static final int REPORTS_VIEW_TAB_LIMIT = 5;
        public static final String WEEKLY = "WEEKLY";
        public static final String HOURLY = "HOURLY";
        /**
         * Four consecutive codes from 0 to 3, one for each hour range. Each value is distinct, so
         * any one of them can be matched against an int.
         */
        public static final int ALL_HOUR = 0;
        public static final int WORK_HOUR = 1;
        public static final int NON_WORK_HOUR = 2;
        public static final int CUSTOM_HOUR = 3;
        /**
         * Set to -1, which lies outside the 0-and-up values of the hour and sort codes in this
         * interface.
         */
        public static final int DEFAULT_SEVERITY = -1;
        public static final String CUSTOM_REPORT_PREFIX = "CUSTOM_";
        public static final String REPORTS_TABLE_COLUMN_CLASS = "fw-break-all";
        public static final String REPORTS_TABLE_COLUMN_HIDDEN_CLASS = "hidden";
        /**
         * Ascending is 0 and descending is 1; the descending constant keeps its spelling
         * SORT_DSEC.
         */
        public static final int SORT_ASC = 0;
        public static final int SORT_DSEC = 1;
        /**
         * These two values are camelCase strings, unlike the upper-case values of most keys here.
         */
        public static final String WORKING_TIME_RANGE = "workingTimeRange";
        public static final String WORKING_DAY_RANGE = "workingDayRange";
        public static final String DAYS_OF_WEEK = "DAYS_OF_WEEK";

        /**
         * From here on, EXPORT_MAX_LIMIT, REPORTS_RAW_LOG_TABLE and REPORTS_UUID have values that
         * differ from their names ("ExportMaxLimit", "ReportsRawLogsTable", "UUID"), while the
         * other two match their names.
         */
        public static final String EXPORT_MAX_LIMIT = "ExportMaxLimit";
        public static final String DATE_TIME_FILTER = "DATE_TIME_FILTER";
        public static final String IS_ELA_COMPLIANCE_REQUEST = "IS_ELA_COMPLIANCE_REQUEST";
        public static final String REPORTS_RAW_LOG_TABLE = "ReportsRawLogsTable";
        public static final String REPORTS_UUID = "UUID";

}
