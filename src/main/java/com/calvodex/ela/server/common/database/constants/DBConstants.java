/*
 * Gathers database-related constants: the activity log directory, a default row count, PostgreSQL
 * reindex and monitoring SQL, SQL Server monitoring SQL, an error code, error message fragments,
 * and the table and column names of the SQL compliance rule store. Several SQL strings carry
 * $-prefixed tokens such as $DATABASE, $DATABASE_NAME and $COUNT, which are not valid SQL, so each
 * token has to be replaced with a real value before the text runs.
 */
package com.calvodex.ela.server.common.database.constants;

import java.io.File;

public class DBConstants
{

	/**
	 * Built once at class load from the server.home system property; if that property is unset,
	 * the concatenation yields a path that starts with the text null.
	 */
	public static final String DB_LOG_DIR = System.getProperty("server.home") + File.separator + "logs"
			+ File.separator + "DBActivity";

	public static final String DEFAULT_ROW_COUNT = "50";

	public static class pgReindex
	{
		// Rebuilds all indexes of the database
		public static final String DATABASE = "REINDEX DATABASE $DATABASE";
		// Rebuilds the indexes of the system catalogs of the database
		public static final String SYSTEM = "REINDEX SYSTEM $DATABASE";
	}

	public static class pgSQLQueries
	{
		public static final String STATISTICS_QUERY = "SELECT * from pg_stat_activity";

		/**
		 * Lists only sessions whose current query started more than three minutes ago, with the
		 * elapsed time returned as duration.
		 */
		public static final String LONG_RUNNING_QUERY = "SELECT pid, now() - pg_stat_activity.query_start AS duration, query, state FROM pg_stat_activity WHERE (now() - pg_stat_activity.query_start) > interval '3 minutes'";

		/**
		 * Skips idle entries and any query that mentions pg_stat_activity, so this query does not
		 * list itself; newest queries come first.
		 */
		public static final String ALL_RUNNING_QUERY = "SELECT pid, age(clock_timestamp(), query_start), usename, query FROM pg_stat_activity WHERE query != '<IDLE>' AND query NOT ILIKE '%pg_stat_activity%' ORDER BY query_start DESC";

		/**
		 * Covers every relation in pg_class outside the pg_catalog and information_schema schemas,
		 * largest first, capped at $COUNT rows.
		 */
		public static final String TABLE_SIZE_QUERY = "SELECT nspname || '.' || relname AS \"relation\", pg_size_pretty(pg_relation_size(C.oid)) AS \"size\" FROM pg_class C LEFT JOIN pg_namespace N ON (N.oid = C.relnamespace) WHERE nspname NOT IN ('pg_catalog', 'information_schema') ORDER BY  pg_relation_size(C.oid) DESC LIMIT $COUNT";

		public static final String LOGGER_FILE = "PgsqlStatistics.txt";
	}

	public static class MSSQLQueries
	{
		public static final String RUNNING_QUERY = "select * From (SELECT SPid, sp.Status, LogiName, HostName, sesn.program_name ProgramName, blocked BlkBy, WaitTime, LastWaitType, cmd Command, cpu CPUTime, physical_io DiskIO, open_tran OpenTransactions, last_batch LastBatch, sesn.login_time LoginTime, DB_NAME(sp.dbid) DatabaseName, sesn.total_scheduled_time/1000 TotalScheduledTime, sesn.total_elapsed_time/1000 TotalElapsedTimeOfSession, sesn.last_request_start_time LastRequestStartTime, sesn.last_request_end_time LastRequestEndTime, sqltxt.text Query FROM master.sys.sysprocesses sp  cross apply sys.dm_exec_sql_text(sp.sql_handle) as sqltxt cross apply sys.dm_exec_sessions as sesn where sesn.session_id = sp.spid) subTable where DatabaseName='$DATABASE_NAME' ORDER BY SPid";

		public static final String TRANSACTION_LOG_INFO = "SELECT name, recovery_model_desc, log_reuse_wait, log_reuse_wait_desc FROM sys.databases " + "WHERE name = '$DATABASE_NAME'";

		/**
		 * Sizes are counted in 8 KB pages, so 1280 used pages give 1280*8/1024 = 10.00 MB, cast to
		 * two decimals.
		 */
		public static final String TABLE_SIZE_QUERY = "select TOP $COUNT schema_name(tab.schema_id) + '.' + tab.name as [table],"
				+ "cast(sum(spc.used_pages * 8)/1024.00 as numeric(36, 2)) as used_mb,"
				+ "cast(sum(spc.total_pages * 8)/1024.00 as numeric(36, 2)) as allocated_mb"
				+ " from sys.tables tab " + "inner join sys.indexes ind on tab.object_id = ind.object_id "
				+ "inner join sys.partitions part on ind.object_id = part.object_id and ind.index_id = part.index_id "
				+ "inner join sys.allocation_units spc on part.partition_id = spc.container_id "
				+ "group by schema_name(tab.schema_id) + '.' + tab.name "
				+ "order by sum(spc.used_pages) desc";

		public static final String LOGGER_FILE = "mssqlStatistics.txt";
	}

	public static class SQLErrorCode
	{
		public static final int TRANSACTION_LOG_FULL = 9002;
	}

	public static class SQLErrorMessage
	{
		/**
		 * These are message fragments for substring checks; ELASQLExceptionHandler tests
		 * NO_MANAGED_CONNECTION with contains.
		 */
		public static final String NO_MANAGED_CONNECTION = "No ManagedConnections available";

		public static final String TRANSACTION_ROLLBACK = "cannot getConnection when the Txn Status is STATUS_MARKED_ROLLBACK";

		public static final String TRANSACTION_LOG_FULL = "The transaction log for database";
	}
	/*
	 * SQL Compliance
	 */
	public static final class SQLComplianceRuleQueries {

		public static final String TABLE = "SQLComplianceRuleQueries";
		public static final String QUERY_ID = "QUERY_ID";
		public static final String RULE_NAME = "RULE_NAME";
		public static final String SQL_QUERY = "SQL_QUERY";
	}
}
