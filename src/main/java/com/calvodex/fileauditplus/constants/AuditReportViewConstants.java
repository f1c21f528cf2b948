/*
 * Gathers public string keys and int result codes used to name audit report view parameters,
 * filters and outcomes. The string values are the exact, case-sensitive keys, so callers that
 * store and read a value must use the same constant. It has only constants and no behaviour.
 */
package com.calvodex.fileauditplus.constants;

public class AuditReportViewConstants {

    /**
     * Keys in this first group are camel-case, unlike the upper-case filter names below, so the
     * two sets never collide.
     */
    public static final String VIEW_ID = "viewID";
    public static final String SERVER_ID = "viewServerID";
    public static final String TABLE_ID = "viewTableID";
    public static final String GRAPH_ID = "viewGraphID";
    public static final String USER_ID = "viewUserID";
    public static final String ACTIONS_LIST = "actionsList";
    public static final String SHARES_LIST = "sharesList";
    public static final String USERS_LIST = "usersList";
    public static final String BUSINESS_HOUR_TYPE = "businessHourType";
    public static final String MONITOR_TYPE = "monitorType";
    public static final String VIEW_NAME = "viewName";
    public static final String SAVE_BOOLEAN = "saveView";
    public static final String OVERWRITE_BOOLEAN = "overWriteView";
    public static final String OVERWRITE_VIEW_ID = "overWriteViewID";
    public static final String IS_ALL_SHARES = "isAllShares";
    public static final String IS_ALL_USERS = "isAllUsers";
    public static final String IS_ALL_ACTIONS = "isAllActions";
    public static final String IS_BUSINESS_HOUR = "isBusinessHour";
    public static final String IS_MONITOR_TYPE = "isMonitorType";
    public static final String VIEW_DESCRIPTION = "viewDescription";
    public static final String REPORT_VIEW_LIST = "reportViewList";
    public static final String REPORT_VIEW_OBJECT = "auditReportViewObject";
    public static final String DELETE_BOOLEAN = "deleteView";
    public static final String ACTION_QUERY_TYPE = "actionQueryType";
    public static final String SHARE_QUERY_TYPE = "shareQueryType";
    public static final String USER_QUERY_TYPE = "userQueryType";

    /**
     * Update codes 3 and 4 and save codes 1 and 2 are all distinct, so one int tells both the
     * operation and its outcome.
     */
    public static final int UPDATE_SUCCESS = 3;
    public static final int UPDATE_FAILURE = 4;

    public static final int SAVE_SUCCESS = 1;
    public static final int SAVE_FAILURE = 2;
    /**
     * The value -1 lies outside both the save and update ranges, marking a failure that is
     * neither.
     */
    public static final int GENERAL_EXCEPTION = -1;

    public static final String AVAILABLE_GRAPHS = "availableGraphList";
    public static final String TIMEPERIOD_LIST = "timePeriodList";
    public static final String IS_DEFAULT_VIEW = "isDefaultView";
    public static final String STATUS = "editStatus";
    public static final String OVERWRITE_VIEW_NAME = "overWriteViewName";
    public static final String HAS_CUSTOM_VIEW = "hasCustomReportViews";
    public static final String REPORT_ID = "reportID";
    /**
     * This value equals the TABLE_LIST value in ServerReportConstants and the DATA_DIR_NAME value
     * in LuceneConstants, so these keys are interchangeable in a shared map.
     */
    public static final String TABLE_LIST = "TABLE_LIST";

    /**
     * Filter names differ from the IS_ALL_* keys above, even where they describe the same choice.
     */
    public static final String ALL_SHARES_FILTER = "ALL_SHARES";
    public static final String ALL_ACTIONS_FILTER = "ALL_ACTIONS";
    public static final String ALL_USERS_FILTER = "ALL_USERS";
    public static final String MONITOR_TYPE_FILTER = "MONITOR_TYPE";
    public static final String BUSINESS_HOUR_TYPE_FILTER = "BUSINESS_HOUR_TYPE";

    public static final String OLD_FILE_USAGE_REPORT_ID = "oldFileUsageReportId";

}
