package com.calvodex.adssp.server.reports.tableoperations;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.adssp.server.db.api.MetaTableHandler;
import com.calvodex.adssp.server.db.util.DBUtil;
import com.calvodex.adssp.server.db.util.QueryUtil;
import com.calvodex.adssp.server.reports.AuditMgmtUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves/ Recreates the tables
 *
 * This utility is called to
 * 1. Rename the old table 
 * 2. Recreate the table
 * 3. Associate Meta Table for old and new table
 */

public class MoveRecreateTableHandler {

    private static final Logger LOGGER = Logger.getLogger(MoveRecreateTableHandler.class.getName());
    private RelationalAPI relationalAPI = null;
    /**
     * volatile is needed for the double-checked locking in getInstance to publish a fully built
     * instance.
     */
    private static volatile MoveRecreateTableHandler moveRecreateTableHandler = null;

    private MoveRecreateTableHandler() {
        relationalAPI = RelationalAPI.getInstance();
    }

    /**
     * Gets the instance of class
     * @return MoveRecreateTableHandler
     */
    public static MoveRecreateTableHandler getInstance() {
        if (moveRecreateTableHandler == null) {
            synchronized (MoveRecreateTableHandler.class) {
                if (moveRecreateTableHandler == null) {
                    moveRecreateTableHandler = new MoveRecreateTableHandler();
                }
            }
        }
        return moveRecreateTableHandler;
    }

    /**
     * Starts the DB operations for move and recreating the tables
     * @param tableName Table to perform the move recreate operation
     */
    public void moveRecreateTable(String tableName) {
        moveRecreateTable(tableName, System.currentTimeMillis());
    }

    /**
     * Starts the DB operations for move and recreating the tables
     * @param tableName Table to perform the move recreate operation
     * @param currentTime Current time to be appended
     */
    public void moveRecreateTable(String tableName, Long currentTime) {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = relationalAPI.getConnection();
            statement = connection.createStatement();
            // For example, "AUDIT_LOG" at time 12345 becomes "AUDIT_LOG_12345".
            String newTableName = tableName + "_" + currentTime;
            AlterTableQueryImpl alt = new AlterTableQueryImpl(tableName);
            alt.renameTable(newTableName);
            // The rename must happen first so the original name is free for the recreated table.
            CommonUtil.getPersistence().alterTable(alt);
            AuditMgmtUtil.getInstance();
            // The PK name is looked up by the upper-cased table name, as in CreateAuditTable.
            String uniqueColumnName = AuditMgmtUtil.auditTables.optJSONObject(tableName.toUpperCase()).optString("PK");
            // Detaches the generator name from the renamed copy's column so create() can reuse
            // "TABLE.PK" for the new table.
            String changeQuery = "UPDATE ColumnDetails SET GENERATOR_NAME = NULL WHERE GENERATOR_NAME = '" + tableName + "." + uniqueColumnName + "';";
            QueryUtil.executeUpdate("Removing Unique Value Gen", statement, changeQuery);
            // The boolean result is not checked. The meta row is added regardless.
            CreateAuditTable.create(tableName);
            // Links the recreated table to its renamed copy through the shared PK column name.
            MetaTableHandler.addMetaTableRow(tableName, newTableName, statement, uniqueColumnName);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception during moveRecreateTable ", e);
        } finally {
            // Runs on every path, including after an exception in any step.
            DBUtil.closeQuietly(connection, null, statement);
        }
    }
}
