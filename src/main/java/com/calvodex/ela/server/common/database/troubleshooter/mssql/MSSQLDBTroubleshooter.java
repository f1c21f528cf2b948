/*
 * SQL Server version of the database troubleshooter, used as a single lazily created instance.
 * dumpQueryInformation opens one connection and logs the sessions running against this database.
 * It then logs the 50 tables using the most space. Both go to one log file whose name is
 * timestamped when the instance is built. handleSQLException reacts only to transaction-log
 * errors. It then logs the database's recovery model and log reuse wait state to the same file.
 * The log path and database name are fixed when the instance is built and are substituted into the
 * query text.
 */
package com.calvodex.ela.server.common.database.troubleshooter.mssql;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.database.constants.DBConstants;
import com.calvodex.ela.server.common.database.troubleshooter.DBTroubleshooter;
import com.calvodex.ela.server.common.io.file.FileUtils;
import com.calvodex.itsf.common.util.RelationalAPIUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSSQLDBTroubleshooter extends DBTroubleshooter {

    private static MSSQLDBTroubleshooter instance = null;
    private static final Logger LOGGER = Logger.getLogger(MSSQLDBTroubleshooter.class.getName());
    /**
     * Evaluated once, when the single instance is built, so every dump in a run goes to the same
     * timestamped file.
     */
    private final String loggerFile =  FileUtils.createDir(DBConstants.DB_LOG_DIR) + File.separator + FileUtils.attachDateTimeTOFileName("mssqlStatistics.txt");
    /**
     * Put directly into the query text through placeholder replacement.
     */
    private final String dbName =  RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("DatabaseName");

    /**
     * Synchronized so that two concurrent first calls still create only one instance.
     */
    public static synchronized MSSQLDBTroubleshooter getInstance() throws BaseStatusCode {
        if (instance == null) {
            instance = new MSSQLDBTroubleshooter();
        }
        return instance;
    }

    private MSSQLDBTroubleshooter() throws BaseStatusCode {
    }


    @Override
    public void dumpQueryInformation() throws SQLException {
        Connection connection = null;
        LOGGER.log(Level.INFO, "log MSSQL DB activity started");
        try {
            connection = getConnection();
            // Filtering happens outside the subquery so the DatabaseName alias from
            // DB_NAME(sp.dbid) can be used in WHERE. The session counters are divided by 1000 with
            // integer division, turning milliseconds into whole seconds.
            String RUNNING_QUERIES = "select * From (SELECT SPid, sp.Status, LogiName, HostName, sesn.program_name ProgramName, blocked BlkBy, WaitTime, LastWaitType, cmd Command, cpu CPUTime, physical_io DiskIO, open_tran OpenTransactions, last_batch LastBatch, sesn.login_time LoginTime, DB_NAME(sp.dbid) DatabaseName, " +
                    "sesn.total_scheduled_time/1000 TotalScheduledTime, sesn.total_elapsed_time/1000 TotalElapsedTimeOfSession, sesn.last_request_start_time LastRequestStartTime, " +
                    "sesn.last_request_end_time LastRequestEndTime, sqltxt.text Query FROM master.sys.sysprocesses sp " +
                    " cross apply sys.dm_exec_sql_text(sp.sql_handle) as sqltxt cross apply sys.dm_exec_sessions as sesn " +
                    "where sesn.session_id = sp.spid) subTable where DatabaseName='$DATABASE_NAME' ORDER BY SPid";
            dumpInformation(getAsJson(RUNNING_QUERIES.replace("$DATABASE_NAME",dbName),
                    connection), loggerFile, "RUNNING_QUERIES");

            // Pages are 8 KB, so pages*8/1024.00 gives megabytes to two decimals. For example,
            // 1280 used pages give 10240 KB, or 10.00 MB. Tables are ranked by used pages, largest
            // first.
            String TABLE_QUERY =  "select TOP $COUNT " +
                    "schema_name(tab.schema_id) + '.' + tab.name as [table]," +
                    "cast(sum(spc.used_pages * 8)/1024.00 as numeric(36, 2)) as used_mb," +
                    "cast(sum(spc.total_pages * 8)/1024.00 as numeric(36, 2)) as allocated_mb " +
                    "from sys.tables tab " +
                    "inner join sys.indexes ind " +
                    "on tab.object_id = ind.object_id " +
                    "inner join sys.partitions part " +
                    "on ind.object_id = part.object_id and ind.index_id = part.index_id " +
                    "inner join sys.allocation_units spc " +
                    "on part.partition_id = spc.container_id " +
                    "group by schema_name(tab.schema_id) + '.' + tab.name " +
                    "order by sum(spc.used_pages) desc";
            dumpInformation(getAsJson(TABLE_QUERY.replace("$COUNT","50"
            ), connection), loggerFile, "TABLE_SIZE");  //No I18N
            LOGGER.log(Level.INFO, "log MSSQL DB activity finished");
        } catch (SQLException e) {
            LOGGER.log(Level.INFO, "Exception while logging mssql table size details", e);
        } finally {
            RelationalAPIUtil.closeStmtAndConnection(null, connection);
        }
    }

    /**
     * Gets its connection straight from RelationalAPI and closes it itself. The database's row
     * from sys.databases is logged under TRANSACTION_LOG_INFO.
     */
    public void logTransactionLogInfo() {
        String TRANSACTION_LOG_INFO = "SELECT name, recovery_model_desc, log_reuse_wait, log_reuse_wait_desc FROM sys.databases WHERE name = '$DATABASE_NAME'";
        Connection connection = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dumpInformation(getAsJson(TRANSACTION_LOG_INFO.replace("$DATABASE_NAME",dbName),
                    connection), loggerFile, "TRANSACTION_LOG_INFO");
        } catch (SQLException e) {
            LOGGER.log(Level.INFO, "Exception while logging mssql TRANSACTION_LOG_INFO", e);
        }
        finally {
            RelationalAPIUtil.closeStmtAndConnection(null, connection);
        }
    }

    @Override
    public void handleSQLException(SQLException sqlException) {
        // Matches on either the error code or the message text. Every other SQL error is ignored.
        if (sqlException.getErrorCode() == 9002 || sqlException.getMessage().contains("The transaction log for database")) {
            logTransactionLogInfo();
        }
    }
}
