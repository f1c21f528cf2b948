/*
 * Rotates a live table out of the way. It renames the table to a time-stamped name, records the
 * renamed table through MetaTableHandler, and creates a fresh empty table under the original name
 * from the original definition. The create statement comes from SHOW CREATE TABLE on mysql, or
 * from table-definition metadata and an SQL generator on other servers, and is cached per table
 * name in a static map. The handler is a lazily created singleton, and each public database
 * operation opens its own connection from RelationalAPI and closes it before returning.
 */
package com.calvodex.dsp.fileaudit.component.server.util;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.common.server.tools.ConnectionUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MoveRecreateTableHandler {

    /**
     * volatile makes the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile MoveRecreateTableHandler moveRecreateTableHandler = null;
    private static Logger logger = Logger.getLogger("ADMangLogger");
    private RelationalAPI relationalAPI = null;
    /**
     * Maps a table name to its create statement. The constructor replaces it with a new empty map;
     * after that, entries are only added and never removed, so a cached statement stays in use for
     * the life of the singleton.
     */
    private static HashMap createTableCache = new HashMap();

    private MoveRecreateTableHandler() {
        createTableCache = new HashMap();
        relationalAPI = RelationalAPI.getInstance();
    }//end()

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
     * @param tableName, from which to get the row count
     * @return the number of rows in the table
     */
    public Integer getRowCount(String tableName){
        // COUNT(UNIQUE_ID) requires the table to have that column, and rows whose UNIQUE_ID is
        // null are not counted.
        String query = "SELECT COUNT(UNIQUE_ID) FROM "+ tableName ;
        return QueryUtil.getRowsCount(query);
    }//end()

    /**
     * The order of steps matters. The create statement is fetched before the rename so it
     * describes the live table. The meta row is written after the rename because it reads ranges
     * from the new name. The original name is recreated last, once it is free. If no create
     * statement is found, nothing is renamed.
     */
    public void moveRecreateTable(String tableName){
        Connection connection = null;
        Statement statement = null;
        try{
            String dbServerName = CommonUtil.getDBServerName();
            connection = relationalAPI.getConnection();
            statement = connection.createStatement();
            String createSyntax = null;
            createSyntax = getCreateTableSyntax(tableName, connection, statement, dbServerName);
            logger.log(Level.INFO, "Create table Syntax for [{0}] is [{1}]" , new Object[]{tableName , createSyntax});
            if (createSyntax != null) {
                Long currentTime = System.currentTimeMillis();
                // For table EVENTS at currentTimeMillis 1700000000000, the new name is
                // EVENTS_1700000000000.
                String newTableName = tableName + "_" + currentTime;
                String alterTableQuery = null;
                // Each server name gets its own rename syntax. On postgres, the primary-key index
                // rename statements are placed in front so the index name follows the table's new
                // name.
                if (dbServerName.equalsIgnoreCase("mssql")) {
                    alterTableQuery = "EXEC SP_RENAME " + tableName + ", " + newTableName;
                } else if (dbServerName.equalsIgnoreCase("mysql")) {
                    alterTableQuery = "ALTER TABLE " + tableName + " RENAME " + newTableName;
                } else if (dbServerName.equalsIgnoreCase("postgres")) {
                    String renameIndex = renameIndexes(tableName,currentTime);
                    alterTableQuery = renameIndex + "ALTER TABLE " + tableName + " RENAME TO " + newTableName;
                }
                QueryUtil.executeUpdate("Renaming Table", statement, alterTableQuery);
                logger.log(Level.INFO, "After Rename table  [{0}] as [{1}]" , new Object[]{tableName,newTableName});
                // The same statement is reused, so the meta row insert and the recreate run on
                // this connection after the rename.
                MetaTableHandler.addMetaTableRow(tableName, newTableName, statement);
                QueryUtil.executeUpdate("Recreating Table", statement, createSyntax);
                logger.log(Level.INFO, "Creating new  table [{0}]" , new Object[]{tableName});
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        finally{
            try {
                if (connection != null) {
                    connection.close();
                }//end if
                if (statement != null) {
                    statement.close();
                }//end if
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
    }//end()

    /**
     * Creates tableName from its metadata definition through getPSQLCreateTableSyntax and does not
     * consult the cache. Returns true only if executeUpdate returns without throwing. Returns
     * false when no definition is found or any step throws.
     */
    public boolean createTable(String tableName){
        boolean isCreated = false;
        Connection connection = null;
        Statement statement = null;
        try{
            connection = relationalAPI.getConnection();
            statement = connection.createStatement();
            String createTableSyntax = getPSQLCreateTableSyntax(tableName, CommonUtil.getDBServerName());
            if(createTableSyntax != null){
                logger.log (Level.INFO,"Creating table {0}",new String[]{tableName});
                logger.log (Level.INFO,"Create table syntax {0}",new String[]{createTableSyntax});
                QueryUtil.executeUpdate("Creating table "+tableName, statement, createTableSyntax);
                isCreated = true;
            }
        }catch(Exception e){
            isCreated = false;
            logger.log (Level.INFO,"Error in Creating table {0}",new String[]{tableName});
            e.printStackTrace();
        }
        finally{
            try {
                if (connection != null) {
                    connection.close();
                }//end if
                if (statement != null) {
                    statement.close();
                }//end if
            } catch (SQLException se) {
                se.printStackTrace();
            }
        }
        return isCreated;
    }//end()
    
    /**
     * Returns the cached statement when there is one. Otherwise mysql asks the server and any
     * other server generates the statement from metadata. Only non-null results are cached, so a
     * table without a statement is looked up again on every call.
     */
    private String getCreateTableSyntax(String tableName,Connection connection,Statement statement, String dbServerName) throws Exception {
        String createSyntax = (String) createTableCache.get(tableName);
        if (createSyntax != null) {
            logger.log(Level.INFO,"Create Table Syntax Not Null");
            return createSyntax;
        } else {
            if (dbServerName.equalsIgnoreCase("mysql")) {
                createSyntax = getCreateTableSyntax(tableName, connection, statement);
            } else {
                createSyntax = getPSQLCreateTableSyntax(tableName, dbServerName);
            }
            if (createSyntax != null) {
                createTableCache.put(tableName, createSyntax);
            }
        }//end else()
        return createSyntax;
    }//end()

    /**
     * SHOW CREATE TABLE returns the table name in column 1 and the statement in column 2, and the
     * last row read is kept. Returns null if the query fails or returns no rows.
     */
    public String getCreateTableSyntax(String tableName,Connection connection,Statement statement) {
        logger.log (Level.INFO, "Create Table Syntax is Null, getting from DB");
        String createSyntax = null;
        ResultSet resultSet = null;
        try {
            String sql = "SHOW CREATE TABLE " + tableName;
            resultSet = QueryUtil.executeQuery("Dropping and Re-Creating Tablet tables", statement, sql);
            while (resultSet.next()) {
                createSyntax = resultSet.getString(2);
            }//end while()
        } catch (Exception exp) {
            exp.printStackTrace();
        } finally {
            try {
                // If the query threw, resultSet is still null and this close throws
                // NullPointerException, which the catch absorbs.
                resultSet.close();
            } catch (Exception exp) {
                resultSet = null;
            }//end catch
        }//end finally
        return createSyntax;
    }//end()

    /**
     * Loads the DBAdapter for the server and installs a new SQL generator, created by reflection
     * from the class name getSQLGeneratorName picks. It then asks that generator for the CREATE
     * TABLE text of the table's metadata definition. Returns null if no definition exists under
     * that name or any step throws.
     */
    public String getPSQLCreateTableSyntax(String tableName, String dbServerName){
        logger.log(Level.INFO, "Create Table Syntax is Null, getting from DB");
        String createTableSyntax = null;
        try {
            DBAdapter dbAdapter = ConnectionUtil.getDBAdapter(dbServerName);
            dbAdapter.setSQLGenerator((SQLGenerator) Class.forName(getSQLGeneratorName(dbServerName)).newInstance());

            TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
            if (tableDefinition != null) {
                createTableSyntax = dbAdapter.getSQLGenerator().getSQLForCreateTable(tableDefinition);
                logger.log(Level.INFO, "create table Syntax is " + createTableSyntax);
            }//end if
        } catch (Exception ex) {
            ex.printStackTrace();
        }//end catch
        return createTableSyntax;
    }//end()

    /**
     * mssql maps to the mssql generator class, and every other server name gets the postgres
     * generator.
     */
    private String getSQLGeneratorName(String dbServerName) {
        String sqlGenName = "com.adventnet.db.adapter.postgres.PostgresSQLGenerator";
        if (dbServerName.equalsIgnoreCase("mssql")) {
            sqlGenName = "com.adventnet.db.adapter.mssql.MssqlSQLGenerator";
        }//end if()
        return sqlGenName;
    }//end()

    /**
     * Builds semicolon-terminated ALTER INDEX statements, which moveRecreateTable places ahead of
     * the table rename in one string. For example, EVENTS with 1700 gives "ALTER INDEX EVENTS_PK
     * RENAME TO EVENTS_1700_PK;". The loop appends one more statement per entry in indexes.
     */
    private String renameIndexes(String tableName,Long currentTime) throws Exception{
        String alterIndex = "ALTER INDEX " + tableName+"_PK RENAME TO " + tableName + "_" + currentTime + "_PK;";
        String[] indexes=new String[]{};
        for (int i = 0; i < indexes.length; i++) {
            alterIndex = alterIndex+"ALTER INDEX " + indexes[i] + " RENAME TO " + indexes[i] + "_" + currentTime + ";";
        }//end for
        logger.log(Level.INFO, "alterIndex is " + alterIndex);
        return alterIndex;
    }//end renameIndexes()
}//end class
