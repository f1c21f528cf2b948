/*
 * Holds the group-type ids that classify tracked clicks, and the query criteria that select click
 * records by those ids. Each nested class groups ids of one kind under a shared leading prefix:
 * 301 for reports, 302 for exports, and so on. GroupTypeCriteria builds IN criteria on the
 * GROUP_TYPE column of DspMETrackerClicks from these ids. The criteria are built once, when
 * GroupTypeCriteria is loaded, and FileAnalysisMETracker passes them in to fill its lookup maps.
 */
package com.calvodex.dsp.fileanalysis.objects.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

public class FileAnalysisMETrackerConstants {

    public static class ReportGroupType {

        /**
         * Group ids for viewing reports. The criteria below keep ON_DEMAND_REPORTS apart from the
         * other four.
         */
        public static final long STORAGE_REPORTS = 301001;
        public static final long SECURITY_REPORTS = 301002;
        public static final long INACTIVE_USERS_REPORT = 301003;
        public static final long ON_DEMAND_REPORTS = 301004;
        public static final long FOLDER_BASED_REPORTS = 301005;
    }

    public static class ExportGroupType {

        /**
         * Group ids for exports; each matches its report counterpart in the last three digits, so
         * 301004 pairs with 302004.
         */
        public static final long STORAGE_REPORTS = 302001;
        public static final long SECURITY_REPORTS = 302002;
        public static final long INACTIVE_USERS_REPORT = 302003;
        public static final long ON_DEMAND_REPORTS = 302004;
        public static final long FOLDER_BASED_REPORTS = 302005;
    }

    public static class AlertsGroupType {

        public static final long ALERTS_REPORT = 303001;
    }

    public static class DashboardStorageGroupType {

        public static final long FILE_SYSTEM_TREE_STORAGE = 304001;
    }

    public static class DashboardSecurityStorageGroupType {

        public static final long FILE_SYSTEM_TREE_SECURITY = 304002;
    }
    
    public static class ScheduleReportGroupType {

        public static final long SCHEDULE_GROUP_TYPE = 305001;
    }
    public static class ScanGroupType {

        public static final long UI_SCANS = 308001;
    }

    public static class GroupTypeCriteria {

        /**
         * ON_DEMAND_REPORTS is left out here and selected on its own by ON_DEMAND_REPORT, so its
         * clicks land in a separate map.
         */
        public static final Criteria DEFAULT_REPORT = new Criteria(Column.getColumn("DspMETrackerClicks", "GROUP_TYPE"), new Long[]{ReportGroupType.STORAGE_REPORTS, ReportGroupType.SECURITY_REPORTS, ReportGroupType.INACTIVE_USERS_REPORT, ReportGroupType.FOLDER_BASED_REPORTS}, QueryConstants.IN);
        public static final Criteria ON_DEMAND_REPORT = new Criteria(Column.getColumn("DspMETrackerClicks", "GROUP_TYPE"), new Long[]{ReportGroupType.ON_DEMAND_REPORTS}, QueryConstants.IN);
        /**
         * Unlike the report criteria, this one takes all five export groups, on-demand included,
         * so they all share one map.
         */
        public static final Criteria EXPORT_REPORT = new Criteria(Column.getColumn("DspMETrackerClicks", "GROUP_TYPE"), new Long[]{ExportGroupType.STORAGE_REPORTS, ExportGroupType.SECURITY_REPORTS, ExportGroupType.INACTIVE_USERS_REPORT, ExportGroupType.ON_DEMAND_REPORTS, ExportGroupType.FOLDER_BASED_REPORTS}, QueryConstants.IN);
        public static final Criteria DASHBOARD_STORAGE_REPORT = new Criteria(Column.getColumn("DspMETrackerClicks", "GROUP_TYPE"), new Long[]{DashboardStorageGroupType.FILE_SYSTEM_TREE_STORAGE}, QueryConstants.IN);
        public static final Criteria DASHBOARD_SECURITY_REPORT = new Criteria(Column.getColumn("DspMETrackerClicks", "GROUP_TYPE"), new Long[]{DashboardSecurityStorageGroupType.FILE_SYSTEM_TREE_SECURITY}, QueryConstants.IN);
        /**
         * Click records selected here are keyed by URL rather than by UVH value in
         * FileAnalysisMETracker.
         */
        public static final Criteria SCHEDULE_REPORT = new Criteria(Column.getColumn("DspMETrackerClicks", "GROUP_TYPE"), new Long[]{ScheduleReportGroupType.SCHEDULE_GROUP_TYPE}, QueryConstants.IN);
        public static final Criteria SCAN =new Criteria(Column.getColumn("DspMETrackerClicks", "GROUP_TYPE"), new Long[]{ScanGroupType.UI_SCANS}, QueryConstants.IN);
    }

}
