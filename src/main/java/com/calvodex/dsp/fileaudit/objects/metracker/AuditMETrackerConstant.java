/*
 * Holds the identifiers the file-audit usage tracker works with: fallback feature ids for custom
 * reports and their exports, the group codes for six kinds of report view and six kinds of export,
 * and prebuilt criteria on DspMETrackerClicks.GROUP_TYPE that select each group family. Report and
 * export codes list the same six report kinds in the same order. The schedule group is a single
 * code.
 */
package com.calvodex.dsp.fileaudit.objects.metracker;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

public class AuditMETrackerConstant {

	public static final Long SCHEDULE_GROUP_TYPE = 230001L;
	/**
	 * Counted by AuditMETracker when a viewed report's id is not in its report map.
	 */
	public static final Long CUSTOM_REPORT_FEATURE_ID = 200024L;
	/**
	 * Counted by AuditMETracker when an exported report's id is not in its export map.
	 */
	public static final Long CUSTOM_REPORT_EXPORT_FEATURE_ID = 200025L;

	public static class ReportGroupType {

		public static final Long AUDIT_REPORT = 210001L;
		public static final Long AGGREGATE_REPORT = 210002L;
		public static final Long USER_BASED_REPORT = 210003L;
		public static final Long HOST_BASED_REPORT = 210004L;
		public static final Long SHARE_BASED_REPORT = 210005L;
		public static final Long LOCATION_BASED_REPORT = 210006L;
	}

	public static class ExportGroupType {

		public static final Long AUDIT_REPORT = 220001L;
		public static final Long AGGREGATE_REPORT = 220002L;
		public static final Long USER_BASED_REPORT = 220003L;
		public static final Long HOST_BASED_REPORT = 220004L;
		public static final Long SHARE_BASED_REPORT = 220005L;
		public static final Long LOCATION_BASED_REPORT = 220006L;
	}

	public static class GroupTypeCriteria {

		/**
		 * An IN test over all six report group codes, used to load the report view map.
		 */
		public static final Criteria DEFAULT_REPORT = new Criteria(Column.getColumn("DspMETrackerClicks", "GROUP_TYPE"), new Long[]{ReportGroupType.AUDIT_REPORT, ReportGroupType.AGGREGATE_REPORT, ReportGroupType.USER_BASED_REPORT, ReportGroupType.HOST_BASED_REPORT, ReportGroupType.SHARE_BASED_REPORT, ReportGroupType.LOCATION_BASED_REPORT}, QueryConstants.IN);
		/**
		 * An IN test over all six export group codes, used to load the export map.
		 */
		public static final Criteria EXPORT_REPORT = new Criteria(Column.getColumn("DspMETrackerClicks", "GROUP_TYPE"), new Long[]{ExportGroupType.AUDIT_REPORT, ExportGroupType.AGGREGATE_REPORT, ExportGroupType.USER_BASED_REPORT, ExportGroupType.HOST_BASED_REPORT, ExportGroupType.SHARE_BASED_REPORT, ExportGroupType.LOCATION_BASED_REPORT}, QueryConstants.IN);
		/**
		 * An equality test on the single schedule code, used to look up scheduled-report features
		 * by URL.
		 */
		public static final Criteria SCHEDULE_REPORT = new Criteria(Column.getColumn("DspMETrackerClicks", "GROUP_TYPE"), SCHEDULE_GROUP_TYPE, QueryConstants.EQUAL);
	}

}
