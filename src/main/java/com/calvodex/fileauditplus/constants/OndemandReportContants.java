/*
 * Holds the case-sensitive string keys for on-demand report requests and status. Casing varies, so
 * "schedule_id" and "ReportGenerationID" must be matched exactly.
 */
package com.calvodex.fileauditplus.constants;

public class OndemandReportContants {

    public static final String SERVER_ID_LIST = "serverIdList";
    public static final String REPORT_GENERATION_ID = "ReportGenerationID";
    public static final String STOP = "stop";
    public static final String STATUS = "status";
    public static final String COUNT = "count";
    public static final String DATA_COUNT = "data_count";
    public static final String REPORT_INPUT = "REPORT_INPUT";
    public static final String CUSTOMFOLDERS = "CUSTOMFOLDERS";
    public static final String ADD_FOLDER_OBJ = "addFolderObj";
    public static final String SCHEDULE_ID = "schedule_id";
    public static final String IS_REPORT_TIMED_OUT = "isReportTimedOut";
    public static final String COLLECTOR_ID = "collector_id";

}
