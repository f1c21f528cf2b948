/*
 * Base for per-database diagnostics, built on the framework's running-queries support. Subclasses
 * run diagnostic SQL through getAsJson, which turns each result into a JSON row list. They pass
 * that JSON to dumpInformation, which writes it to a log file under a header line.
 * getTroubleShooter picks and caches the subclass singleton that matches the active database type.
 * handleSQLException is a no-op hook that subclasses override to react to particular SQL errors.
 */
package com.calvodex.ela.server.common.database.troubleshooter;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ela.server.common.database.troubleshooter.mssql.MSSQLDBTroubleshooter;
import com.calvodex.ela.server.common.database.troubleshooter.pgsql.PgsqlDBTroubleshooter;
import com.calvodex.ela.server.common.io.file.FileUtils;
import com.calvodex.itsf.common.util.RelationalAPIUtil;
import com.zoho.mickey.db.RunningQueries;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DBTroubleshooter extends RunningQueries {
    private static final Logger LOGGER = Logger.getLogger(DBTroubleshooter.class.getName());

    /**
     * Set on the first lookup that finds a supported type. For other types it stays null, so each
     * later call checks the type again.
     */
    private static DBTroubleshooter troubleShooter;

    /**
     * Writes a header with the given name and a timestamp, then the JSON indented four spaces.
     * Write errors are logged at INFO rather than thrown, and the writer is always closed.
     */
    protected void dumpInformation(JSONObject data, String loggerFile, String logHeader) {
        BufferedWriter logger = null;
        try {
            logger = FileUtils.getBufferedFileWriter(loggerFile);
            logger.write("\n\n**********************************\t" + logHeader + "::" + FileUtils.getCurrentTimestampString(true) + "\t*************************\n");
            logger.write(data.toString(4));

        } catch (BaseStatusCode | IOException e) {
            LOGGER.log(Level.INFO, "Exception while logging DB data", e);
        } finally {
            if(logger != null) {
                try {
                    logger.close();
                } catch (IOException e) {
                    LOGGER.log(Level.INFO, "", e);
                }
            }
        }

    }

    /**
     * Returns {"DATA":[{column:value,...},...]}, with every value read as a string. A SQLException
     * is logged rather than rethrown, so a failed query gives an object without a DATA key.
     */
    protected JSONObject getAsJson(final String query, final Connection conn) throws SQLException {
        Statement stmt = null;
        ResultSet rs = null;
        JSONObject result = new JSONObject();
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            JSONArray rows = new JSONArray();
            if (rs != null) {
                ResultSetMetaData metaData = rs.getMetaData();
                int colCount = metaData.getColumnCount();
                while (rs.next()) {
                    JSONObject row = new JSONObject();
                    for(int i=1; i<=colCount; i++) {
                        String colData = rs.getString(i);
                        // A SQL NULL becomes the text "NULL", so it cannot be told apart from a
                        // real string "NULL".
                        colData = colData == null ? "NULL" : colData;
                        // Rows are keyed by column name, so a repeated column name keeps only the
                        // last value.
                        row.put(metaData.getColumnName(i), colData);
                    }
                    rows.put(row);
                }
            }
            result.put("DATA", rows);
        } catch (SQLException e) {
            LOGGER.log(Level.INFO, "Exception while logging mssql activity", e);
        } finally {
            // The connection is passed as null, so the caller's connection stays open for further
            // queries and the caller must close it.
            RelationalAPIUtil.closeStmtAndConnection(stmt, null);
            RelationalAPIUtil.closeResultSetOrDataSet(rs, null);
        }
        return result;
    }

    public void handleSQLException(SQLException sqlException) {
        //do nothing
    }

    /**
     * The type is compared ignoring case, so "MSSQL" also picks the MSSQL implementation. Types
     * other than postgres and mssql give null.
     */
    public static DBTroubleshooter getTroubleShooter() throws BaseStatusCode {
        if (troubleShooter == null) {
            String dbName = RelationalAPI.getInstance().getDBAdapter().getDBType();
            if (dbName.equalsIgnoreCase("postgres")) {
                troubleShooter = PgsqlDBTroubleshooter.getInstance();
            } else if (dbName.equalsIgnoreCase("mssql")) {
                troubleShooter = MSSQLDBTroubleshooter.getInstance();
            }
        }
        return troubleShooter;
    }
}
