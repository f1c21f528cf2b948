/*
 * Archives a table's rows by renaming the live table to a timestamped name and recreating an empty
 * table under the original name, and can also create a table from its stored definition. It is a
 * lazily built singleton; the create statement is found once per table, from SHOW CREATE TABLE on
 * MySQL or from the table definition through an SQL generator otherwise, and kept in a static
 * cache. moveRecreateTable gets that statement before renaming anything, records the old-to-new
 * name pair through MetaTableHandler, then runs the statement. Each public operation opens and
 * closes its own connection and statement.
 */
package com.calvodex.fap.auditing.server.util;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.auditing.server.reports.query.MetaTableHandler;
import com.calvodex.fap.common.server.tools.ConnectionUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MoveRecreateTableHandler {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile MoveRecreateTableHandler moveRecreateTableHandler = null;
    private static Logger logger = Logger.getLogger("ADMangLogger");
    private RelationalAPI relationalAPI = null;
    /**
     * Maps a table name to the create statement found for it; nothing here removes entries, so a
     * later change to a table's structure is not seen while its entry exists.
     */
    private static HashMap createTableCache = new HashMap();
    
    private MoveRecreateTableHandler() {
    	createTableCache = new HashMap();
    	relationalAPI = RelationalAPI.getInstance();
    }

    /**
     * Checks the field once without locking and again inside the class lock, so at most one
     * instance is created even when several threads call at once.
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
     * Counts non-null UNIQUE_ID values; the table name is concatenated into the SQL as given.
     */
    public Integer getRowCount(String tableName) {
    	String query = "SELECT COUNT(UNIQUE_ID) FROM "+tableName;
    	return QueryUtil.getRowsCount(query);
    }
    
    /**
     * Nothing is renamed when no create statement is found, so a table is only moved aside when it
     * can be rebuilt. Errors are printed, not thrown, so the caller gets no result to check.
     */
    public void moveRecreateTable(String tableName){
    	Connection connection = null;
    	Statement statement = null;
    	try{
    		String dbServerName = CommonUtil.getDBServerName();
    		connection = relationalAPI.getConnection();
    		statement = connection.createStatement();
            String createSyntax = null;
    		// Fetched before the rename because afterwards the original name no longer refers to
    		// the table whose structure must be copied.
    		createSyntax = getCreateTableSyntax(tableName, connection, statement, dbServerName);
            logger.log(Level.INFO,"Create table Syntax for [{0}] is [{1}]",new Object[]{tableName,createSyntax});
            if(createSyntax!= null){
        		Long currentTime = System.currentTimeMillis();
            	// The suffix is the current time in milliseconds: table EVENTS at time 1234
            	// becomes EVENTS_1234.
            	String newTableName = tableName+"_"+currentTime;
            	
            	//RENAME TABLE
            	String alterTableQuery = null;
            	// Rename syntax differs by database: a stored procedure on SQL Server, RENAME on
            	// MySQL, RENAME TO on PostgreSQL.
            	if(dbServerName.equalsIgnoreCase("mssql")){
            		alterTableQuery = "EXEC SP_RENAME "+tableName+", "+newTableName;
            	}else if(dbServerName.equalsIgnoreCase("mysql")){
            		alterTableQuery = "ALTER TABLE "+tableName+" RENAME "+newTableName;
            	}else if(dbServerName.equalsIgnoreCase("postgres")){
            		// On PostgreSQL the primary key index is renamed in the same batch ahead of
            		// the table, because index names must be unique in a schema and the recreated
            		// table's key index needs the original name.
            		String renameIndex = renameIndexes(tableName, currentTime);
                	alterTableQuery = renameIndex+"ALTER TABLE "+tableName+" RENAME TO "+newTableName;
            	}
            	
        		QueryUtil.executeUpdate("Renaming Table", statement, alterTableQuery);
        		logger.log(Level.INFO,"After Rename table  [{0}] as [{1}]",new Object[]{tableName,newTableName});
        		
        		// Record the renamed table in the meta table
        		MetaTableHandler.addMetaTableRow(tableName, newTableName,statement);
            	
        		//Recreating a new  table
        		QueryUtil.executeUpdate("Recreating Table", statement, createSyntax);
        		logger.log(Level.INFO,"Creating new  table [{0}]",new Object[]{tableName});
            }
        }
        catch(Exception e){
        	e.printStackTrace();
        } finally {
        	try{
				if(connection!=null){
					connection.close();
				}
				if(statement!=null){
					statement.close();
				}
			}catch(SQLException se){
				se.printStackTrace();
			}
        }
    }
    
    public boolean createTable(String tableName){
    	boolean isCreated = false;
    	Connection connection = null;
    	Statement statement = null;
    	try{
    		connection = relationalAPI.getConnection();
    		statement = connection.createStatement();
    		String createTableSyntax = getPSQLCreateTableSyntax(tableName, CommonUtil.getDBServerName());
    		if(createTableSyntax != null){
    			logger.log(Level.INFO, "Creating table {0}", new String[]{tableName});
    			logger.log(Level.INFO, "Create table syntax {0}", new String[]{createTableSyntax});
    			 QueryUtil.executeUpdate("Creating table "+tableName, statement, createTableSyntax);
    			 isCreated = true;
    		}
    	}catch(Exception e){
    		isCreated = false;
    		logger.log(Level.INFO, "Error in Creating table {0}", new String[]{tableName});
    		e.printStackTrace();
    	} finally {
        	try{
				if(connection!=null){
					connection.close();
				}
				if(statement!=null){
					statement.close();
				}
			}catch(SQLException se){
				se.printStackTrace();
			}
    	}
    	return isCreated;
    }
    
    /**
     * Returns the cached statement when present; otherwise asks MySQL directly or uses the table
     * definition for other databases, and caches only a non-null result so a failed lookup is
     * tried again on the next call.
     */
    private String getCreateTableSyntax(String tableName, Connection connection, Statement statement,String dbServerName) throws Exception{
    	String createSyntax = (String)createTableCache.get(tableName);
        if(createSyntax!= null){
        	logger.log(Level.INFO, "Create Table Syntax Not Null");
        	return createSyntax;
        }
        if(dbServerName.equalsIgnoreCase("mysql")){
        	createSyntax = getCreateTableSyntax(tableName, connection, statement);
        }else{
        	createSyntax = getPSQLCreateTableSyntax(tableName,dbServerName);
        }
        if(createSyntax!= null){
        	createTableCache.put(tableName, createSyntax);
        }
        return createSyntax;
    }
    
    /*
     * Create Table Syntax for MySQL Server
     */
    public String getCreateTableSyntax(String tableName, Connection connection, Statement statement){
		logger.log(Level.INFO, "Create Table Syntax is Null, getting from DB");
		String createSyntax = null;
		ResultSet resultSet = null;
		try{
			// SHOW CREATE TABLE returns the table name in column 1 and its full CREATE TABLE
			// statement in column 2.
			String sql = "SHOW CREATE TABLE "+tableName;
			resultSet = QueryUtil.executeQuery("Dropping and Re-Creating Tablet tables", statement, sql);
			// The loop keeps the value from the last row; for a single table the result has one
			// row.
			while (resultSet.next()) {
				createSyntax = resultSet.getString(2);
			}
		} catch(Exception exp){
			exp.printStackTrace();
		} finally{
			try{
				resultSet.close();
			}catch(Exception exp){
				resultSet = null;
			}
		}
		return createSyntax;
    }
    
    /**
     * Builds the statement from the persistence layer's registered table definition rather than
     * from the live database; returns null when no definition is registered or any step throws.
     */
    public String getPSQLCreateTableSyntax(String tableName,String dbServerName){
    	logger.log(Level.INFO, "Create Table Syntax is Null, getting from DB");
    	String createTableSyntax = null;
    	try{
    		DBAdapter dbAdapter = ConnectionUtil.getDBAdapter(dbServerName);
    		// A new generator instance, chosen by getSQLGeneratorName, is set on the adapter on
    		// every call.
    		dbAdapter.setSQLGenerator((SQLGenerator) Class.forName(getSQLGeneratorName(dbServerName)).newInstance()); 
    		TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
    		if(tableDefinition != null){
    			createTableSyntax = dbAdapter.getSQLGenerator().getSQLForCreateTable(tableDefinition);
    			logger.log(Level.INFO, "create table Syntax is "+createTableSyntax);
    		}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
		return createTableSyntax;
    }
    
    /**
     * Only mssql selects the SQL Server generator; every other name, mysql included, gets the
     * PostgreSQL generator.
     */
    private String getSQLGeneratorName(String dbServerName){
    	String sqlGenName = "com.adventnet.db.adapter.postgres.PostgresSQLGenerator";
    	 if(dbServerName.equalsIgnoreCase("mssql")){
    		 sqlGenName = "com.adventnet.db.adapter.mssql.MssqlSQLGenerator";
         }
    	
    	return  sqlGenName;
    }
    
    private String renameIndexes(String tableName, Long currentTime) throws Exception{
		// For table EVENTS and time 1234 this gives ALTER INDEX EVENTS_PK RENAME TO
		// EVENTS_1234_PK; ending in a semicolon so the table rename can be appended to the same
		// string.
		String alterIndex = "ALTER INDEX "+tableName+"_PK RENAME TO "+tableName+"_"+currentTime+"_PK;";
		// The loop adds a similar statement per name in this array, which is empty, so only the
		// primary key index is renamed.
		String[] indexes = new String[0];
		for(int i=0;i<indexes.length;i++){
    		alterIndex = alterIndex+"ALTER INDEX "+indexes[i]+" RENAME TO "+indexes[i]+"_"+currentTime+";";
    	}
		logger.log(Level.INFO, "alterIndex is "+alterIndex);
		return alterIndex;
	}
}
