/*
 * Table, column and key names shared by the report-category and host-mapping queries, plus one
 * integer constant, APPLICATION.
 */
package com.calvodex.itsf.common.reports;

public interface ITSFReportsConstants {

    String REPORTS_CATEGORIES_DEVICE_MAPPING = "FwReportsCategoriesToDeviceTypeMapping";
    String LOG_TYPE = "LOG_TYPE";
    String SOURCE_TYPE = "SOURCE_TYPE";
    int APPLICATION = 2;
    String REPORTS_HOST_GROUP_MAPPING = "FwReportsVsHostGroup";
    String REPORTS_HOSTS_MAPPING = "FwReportsVsHosts";
    String HOST_ID = "HOST_ID";
}
