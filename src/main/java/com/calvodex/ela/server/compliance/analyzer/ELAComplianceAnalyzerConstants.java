/*
 * Holds the string keys used by the compliance analyzer, grouped into nested classes: request
 * fields, a REST operation name, the schedule history table and its columns, and SQL Server result
 * keys.
 */
package com.calvodex.ela.server.compliance.analyzer;

public class ELAComplianceAnalyzerConstants {

	public static final class RequestConstants {

		public static final String USERNAME = "USERNAME";
		public static final String PASSWORD = "PASSWORD";
		public static final String STATUS_MESSAGE = "STATUS_MESSAGE";
		public static final String SSH_PORT = "SSH_PORT";
		public static final String RESULT_LIST = "RESULT_LIST";
		public static final String RISK_POSTURE_REDIRECTION_PARAMS = "RISK_POSTURE_REDIRECTION_PARAMS";
	}

	public static final class RestAPIConstants {

		public static final String UPDATE_COMPLIANCE_SCHEDULE_HISTORY_MS = "UPDATE_COMPLIANCE_SCHEDULE_HISTORY_MS";
	}

	public static final class TableNameConstants {

		public static class ELAComplianceRuleScheduleHistory {

			/**
			 * Table and column names that ELAComplianceRuleScheduleHistoryUtil uses to build rows
			 * and query criteria.
			 */
			public static final String TABLE = "ELAComplianceRuleScheduleHistory",
					CID = "CID",
					SCHEDULE_NAME = "SCHEDULE_NAME",
					STATUS = "STATUS";
		}
	}
	
	public static final class SQLServerConstants{
		public static final String VIOLATION = "violation";
		public static final String NO_VIOLATIONS = "0";
		public static final String RESULT_ROWS = "result_rows";
		public static final String SQL_INSTANCE_LIST = "sqlInstanceList";
	}
}
