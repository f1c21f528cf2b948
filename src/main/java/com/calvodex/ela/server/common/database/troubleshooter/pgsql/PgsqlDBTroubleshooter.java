/*
 * Writes PostgreSQL diagnostic snapshots into one text file under the DB log directory: all
 * sessions, running queries, queries started more than three minutes ago, and the 50 largest
 * relations. getInstance lazily creates a single shared instance. dumpQueryInformation opens one
 * connection and runs each query through getAsJson. It passes each result to dumpInformation with
 * a section label, then closes the connection in finally.
 */
package com.calvodex.ela.server.common.database.troubleshooter.pgsql;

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

public class PgsqlDBTroubleshooter extends DBTroubleshooter {

    private static final Logger LOGGER = Logger.getLogger(PgsqlDBTroubleshooter.class.getName());

    /**
     * Created once by getInstance, so every dump made through it appends to the same loggerFile.
     */
    private static PgsqlDBTroubleshooter instance = null;
    /**
     * Fixed when the instance is built: the directory returned by createDir, joined to the name
     * attachDateTimeTOFileName derives from PgsqlStatistics.txt.
     */
    private String loggerFile = FileUtils.createDir(DBConstants.DB_LOG_DIR) + File.separator + FileUtils.attachDateTimeTOFileName("PgsqlStatistics.txt");

    /**
     * Synchronized so two threads calling it first cannot each build an instance.
     */
    public static synchronized PgsqlDBTroubleshooter getInstance() throws BaseStatusCode {
        if (instance == null) {
            instance = new PgsqlDBTroubleshooter();
        }
        return instance;
    }

    private PgsqlDBTroubleshooter() throws BaseStatusCode {

    }

    @Override
    public void dumpQueryInformation() throws SQLException {
        LOGGER.log(Level.INFO, "log PGSQL DB activity started");
        Connection connection = null;
        try {
            // One connection serves all four queries and is closed only in the finally block.
            connection = getConnection();

            // STATS QUERY
            dumpInformation(getAsJson("SELECT * from pg_stat_activity", connection), loggerFile, "STATS_QUERY");

            // All RUNNING QUERY
            dumpInformation(getAsJson("SELECT pid, age(clock_timestamp(), query_start), usename, query FROM pg_stat_activity WHERE query != '<IDLE>' AND query NOT ILIKE '%pg_stat_activity%' ORDER BY query_start DESC", connection), loggerFile, "ALL_RUNNING_QUERY");

            // LONG_RUNNING_QUERY
            dumpInformation(getAsJson("SELECT pid, now() - pg_stat_activity.query_start AS duration, query, state " +
                    "FROM pg_stat_activity WHERE (now() - pg_stat_activity.query_start) > interval '3 minutes'", connection), loggerFile, "LONG_RUNNING_QUERY");

            // TABLE_SIZE
            String sqlQuery = "SELECT nspname || '.' || relname AS \"relation\", "
                    + "pg_size_pretty(pg_relation_size(C.oid)) AS \"size\" "
                    + "FROM pg_class C "
                    + "LEFT JOIN pg_namespace N ON (N.oid = C.relnamespace) "
                    + "WHERE nspname NOT IN ('pg_catalog', 'information_schema') "
                    + "ORDER BY  pg_relation_size(C.oid) DESC "
                    + "LIMIT $COUNT"
                            .replace("$COUNT", "" + 50);

            // The replace call binds only to the last literal "LIMIT $COUNT" before concatenation,
            // which is where the placeholder sits, so the query ends with LIMIT 50.
            dumpInformation(getAsJson(sqlQuery, connection), loggerFile, "TABLE_SIZE");

            LOGGER.log(Level.INFO, "log PGSQL DB activity finished");
        } catch (Exception e) {
            // An exception in any step skips the steps after it and is only logged, so the
            // declared SQLException does not reach the caller from here.
            LOGGER.log(Level.INFO, "Exception while executing TABLE_SIZE", e);
        } finally {
            // Only a connection is owned here, so the statement argument is null; connection may
            // still be null if getConnection threw.
            RelationalAPIUtil.closeStmtAndConnection(null, connection);
        }
    }

}
