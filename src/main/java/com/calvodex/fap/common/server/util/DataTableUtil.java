/*
 * Maps report tables to their physical per-server table names, built as a prefix, an underscore
 * and the server ID, and finds the lookup and backup tables recorded for a main table in
 * DspMetaTable and DspBackUpMetaTable. A static block reads DSPTablePrefixes once at class load
 * into three prefix caches, and later lookups read those caches without touching the database. The
 * getDataTableList overloads resolve a main table name and hand it to getMetaDataTableList. The
 * delete helpers drop lookup tables, remove or refresh their meta rows through the persistence
 * layer, and report success as a status value.
 */
package com.calvodex.fap.common.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileaudit.component.server.FileServerManager;
import com.calvodex.dsp.fileaudit.objects.server.AuditServerObject;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataTableUtil {

	/**
	 * The maps and list below are filled only inside initialize, at class load, and are read by
	 * every later lookup.
	 */
	private static Logger logger= Logger.getLogger(DataTableUtil.class.getName());	
	private static HashMap<Long, String> tablePrefixForReportID= new HashMap<Long, String>();
	/**
	 * Keyed by TABLE_PREFIX; isMetaTableRequired reads it to decide whether a table keeps meta
	 * rows.
	 */
	private static HashMap<String, Boolean> prefixMetaRequired=new HashMap<String, Boolean>();
	private static HashMap<String, Long> tableStorageType=new HashMap<String, Long>();
	/**
	 * Prefixes whose ON_SERVER_DELETE flag is true; getDeletableMainTables turns each one into a
	 * per-server table name.
	 */
	private static ArrayList<String> tableDeletablePrefixList=new ArrayList<String>();
	private static Long alertReportID=null;
	private static Long auditReportID=null;
	private static Long fileInfoScheduleID=null;



	static{
		fileInfoScheduleID= 1L;
		initialize();
	}

	/**
	 * A DataAccessException is logged and leaves the caches empty or partly filled; the class
	 * still loads.
	 */
	private static void initialize(){
		try {

			//Load table prefixes
			DataObject dObj = CommonUtil.getPersistence().get("DSPTablePrefixes",(Criteria)null);
			if(!dObj.isEmpty())
			{
				Iterator<Row> tablePrefixIterator = dObj.getRows("DSPTablePrefixes");

				while (tablePrefixIterator.hasNext()) {
					Row tablePrefixRow = tablePrefixIterator.next();
					prefixMetaRequired.put(tablePrefixRow.get("TABLE_PREFIX").toString(),(Boolean)tablePrefixRow.get("META_TABLE"));
					tableStorageType.put(tablePrefixRow.get("TABLE_PREFIX").toString(), (Long)tablePrefixRow.get("STORAGE_TYPE"));
					if((Boolean)tablePrefixRow.get("ON_SERVER_DELETE"))
					{
						tableDeletablePrefixList.add(tablePrefixRow.get("TABLE_PREFIX").toString());
					}
				}

			}
		}catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Error in loading table prefix",e);	

		}
	}

	/**
	 * Returns null when the report ID has no cached prefix; otherwise, for example, prefix "R" and
	 * server 12 give "R_12".
	 */
	public static String getServerReportTableName(Long serverID, Long reportID) {
		String tablePrefix= tablePrefixForReportID.get(reportID);
		if(tablePrefix !=null){
			return (tablePrefix+ "_" + serverID);
		}
		return null;
	}

	public static String getAuditReportTableName(Long serverID) {
		String tablePrefix= tablePrefixForReportID.get(auditReportID);
		if(tablePrefix !=null){
			return (tablePrefix+ "_" + serverID);
		}
		return null;
	}

	public static String getAlertReportTableName(Long serverID) {
		String tablePrefix= tablePrefixForReportID.get(alertReportID);
		if(tablePrefix !=null){
			return (tablePrefix+ "_" + serverID);
		}
		return null;
	}
	/**
	 * Uses the caller's prefix directly and does not consult the report-ID cache.
	 */
	public static String getAlertReportTableName(String tablePrefix,Long serverID) {
		if(tablePrefix !=null){
			return (tablePrefix+ "_" + serverID);
		}
		return null;
	}


	public static String getTablePrefixForReportId(Long reportId){
		return tablePrefixForReportID.get(reportId);			
	}

	/**
	 * Returns null for a null name or when the lookup throws; otherwise the main table comes
	 * first, then its lookup tables.
	 */
	public static ArrayList<String> getDataTableList(String tableName,Long startTime, Long endTime) {

		try {
			if(tableName==null)
			{
				return null;
			}

			return getMetaDataTableList(tableName, startTime, endTime);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Cannot get data table list",ex);
		}
		return null;
	}

	/**
	 * The name comes from the report-ID prefix cache, so an unmapped report returns null before
	 * any query runs.
	 */
	public static ArrayList<String> getDataTableList(Long startTime, Long endTime,Long serverID,Long reportID) {

		try {
			String tableName= getServerReportTableName(serverID,reportID);
			if(tableName==null)
			{
				return null;
			}

			return getMetaDataTableList(tableName, startTime, endTime);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Cannot get data table list",ex);
		}
		return null;
	}

	public static ArrayList<String> getDataTableList(Long startTime, Long endTime, Long serverID, String tablePrefix) {

		try {
			// The string concatenation always produces a non-null name, so a null prefix gives a
			// name beginning with "null_".
			String tableName= tablePrefix + "_" + serverID;
			if(tableName==null)
			{
				return null;
			}

			return getMetaDataTableList(tableName, startTime, endTime);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Cannot get data table list",ex);
		}
		return null;
	}

	/* This method return table List from meta table
	 * compare start time of meta table with params toTime
	 * and end time of meta table with params fromTime
	 * It also return main table
	 */
	@SuppressWarnings("rawtypes") 
	private static ArrayList<String> getMetaDataTableList(String tableName,Long fromTime,Long toTime) {

		// The main table is always added first, so the result is never empty even when no meta row
		// matches or the query fails.
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add(tableName);
		Criteria criteria=new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), tableName, 0);

		DataObject dataObject=null;	
		try 
		{
			// A time filter is applied only when both bounds are given; otherwise every meta row
			// for the table is returned.
			if(fromTime!=null && toTime!=null)
			{
				Criteria starttimeCriteria = new Criteria(Column.getColumn("DspMetaTable", "START_TIME"), toTime,6);
				Criteria endtimeCriteria = new Criteria(Column.getColumn("DspMetaTable", "END_TIME"), fromTime,4);
				Criteria timeCriteria=starttimeCriteria.and(endtimeCriteria);
				dataObject=CommonUtil.getPersistence().get("DspMetaTable", criteria.and(timeCriteria)); //get meta table row base on criteria
				logger.log(Level.FINE, "startTime and endTime Criteria"+dataObject);
			}else {
				logger.log(Level.INFO, "StartTime or EndTIme is null for "+tableName);
				dataObject=CommonUtil.getPersistence().get("DspMetaTable", criteria);
			}

			if(!dataObject.isEmpty())		//check returned rows
			{
				Iterator iter = dataObject.getRows("DspMetaTable"); 	
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					tableNames.add((String)row.get("LOOKUP_TABLENAME")); //extrct table name add to the table list	
				}
			}
			// Backup tables are searched only in the time-bounded case, with the same START_TIME
			// and END_TIME comparisons as the meta query.
			if(fromTime!=null && toTime!=null){
				tableNames.addAll(getBackupDataTableList(tableName,fromTime,toTime));
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "data table exception in getting meta table "+tableName, ex);
		}

		return tableNames;
	}

	// returns the regenerated backup tables of the given table within the time range
	private static ArrayList<String> getBackupDataTableList(String tableName, Long fromTime, Long toTime) {
		// Returns an empty list when nothing matches or the query fails.
		ArrayList<String> tableNames = new ArrayList<String>();
		try {
			Criteria criteria=new Criteria(Column.getColumn("DspBackUpMetaTable", "TABLE_NAME"), tableName, 0);
			Criteria starttimeCriteria = new Criteria(Column.getColumn("DspBackUpMetaTable", "START_TIME"), toTime,6);
			Criteria endtimeCriteria = new Criteria(Column.getColumn("DspBackUpMetaTable", "END_TIME"), fromTime,4);
			Criteria timeCriteria=starttimeCriteria.and(endtimeCriteria);
			DataObject dataObject=CommonUtil.getPersistence().get("DspBackUpMetaTable", criteria.and(timeCriteria));
			logger.log(Level.FINE, "startTime and endTime Criteria"+dataObject);
			Iterator iter = dataObject.getRows("DspBackUpMetaTable"); 
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				boolean isLoaded = (boolean)row.get("IS_REGENERATE_DATA");
				// Only rows whose IS_REGENERATE_DATA flag is true contribute a table name; other
				// matching rows are skipped.
				if(isLoaded){
					tableNames.add((String)row.get("LOOKUP_TABLENAME")); 	
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "data table exception in getting backup meta table "+tableName, ex);
		}
		return tableNames;
	}

	//get serverlist from dspserverconfig
	private static ArrayList<Long> getServerList()
	{
		// Yields one FILE_SERVER_ID per DspServerConfig row, and an empty list when there are no
		// rows or the read fails.
		ArrayList<Long> serverList=new ArrayList<Long>();
		try {
			DataObject dataObject=CommonUtil.getPersistence().get("DspServerConfig",(Criteria)null);
			if(!dataObject.isEmpty())
			{
				Iterator serverRowIterator = dataObject.getRows("DspServerConfig");
				while (serverRowIterator.hasNext()) {
					Row serverRow = (Row) serverRowIterator.next();
					serverList.add((Long)serverRow.get("FILE_SERVER_ID"));
				}

			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "Error in getting server info",e);
		}

		return serverList;
	}

	//return list of audit data tables
	public static HashSet<String> getAuditDataTables()
	{
		// A HashSet is used, so duplicate server IDs collapse into one name; for example, server 7
		// gives "FapAuditReport_7".
		HashSet<String> tableNames=new HashSet<String>();
		ArrayList<Long> serverList=getServerList();
		String tablePrefix="FapAuditReport";
		for (Long server : serverList) {
			tableNames.add(tablePrefix+"_"+server.toString());				
		}
		return tableNames;

	}

	//return list of alert data tables
	public static HashSet<String> getAlertDataTables()
	{
		HashSet<String> tableNames=new HashSet<String>();
		ArrayList<Long> serverList=getServerList();
		String tablePrefix="FapAlertReport";
		for (Long server : serverList) {
			tableNames.add(tablePrefix+"_"+server.toString());				
		}
		return tableNames;

	}
	//return list of latest datatables
	public static HashSet<String> getCurrentDataTables() {
		// Builds the cross product of every cached report prefix with every configured server, and
		// asks FileServerManager for each pair.
		HashSet<String> tableNames=new HashSet<String>();
		ArrayList<Long> serverList=getServerList();
		Set<Long> reportIDkeys=tablePrefixForReportID.keySet();
		for (Long reportID : reportIDkeys) {
			String tablePrefix=tablePrefixForReportID.get(reportID);
			for (Long server : serverList)
			{
				AuditServerObject cObj = FileServerManager.getInstance().getAuditComputerObject(server);
				// Servers whose machine type is 3 get no current table name for any prefix.
				if(cObj.getMachineType() != 3){
					tableNames.add(tablePrefix+"_"+server.toString());
				}
			}
		}
		logger.log(Level.INFO, "All Table Names List"+tableNames.toString());
		return tableNames;
	}

	//deleting alert table list based on tablename and timestamp
	public static int dropAlertMetaDataTable(String tableName, Long endTime)
	{
		// Meta rows are chosen by table name together with an END_TIME comparison against endTime.
		Criteria criteria=new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), tableName, 0);
		Criteria endtimeCriteria = new Criteria(Column.getColumn("DspMetaTable", "END_TIME"), endTime,6);
		// The result is 1 when every drop and the meta-row update succeed, and -1 when any of them
		// fails.
		if(deleteMetaTablesforMainTable(criteria.and(endtimeCriteria)))
		{
			return 1;
		}
		return -1;
	}

	@SuppressWarnings("unused")
	private static String getTableName(String tableName, Long serverId){
		return tableName + "_" + serverId;
	}

	/**
	 * Returns the main table names of the given server for all prefixes marked for deletion on server delete.
	 */

	private static List<String> getDeletableMainTables(Long serverID){
		// Null prefixes are skipped; for example, deletable prefixes "A" and "B" with server 5
		// give ["A_5", "B_5"].
		List<String> dataTables = new ArrayList<String>();
		Iterator<String> dataTable=tableDeletablePrefixList.iterator();
		while(dataTable.hasNext()){
			String tablePrefix= dataTable.next();
			if(tablePrefix != null){
				try {
					dataTables.add(tablePrefix+ "_" + serverID);
				} catch (Exception e) {
					logger.log(Level.SEVERE, "unable to get datatables", e);
				}
			}
		}
		return dataTables;
	}

	/**
	 * Selects every meta row of the main table, with no time condition.
	 */
	private static boolean deleteMetaTablesforMainTable(String tableName)
	{
		Criteria criteria=new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), tableName, 0);
		return deleteMetaTablesforMainTable(criteria);
	}
	@SuppressWarnings("rawtypes")
	private static boolean deleteMetaTablesforMainTable(Criteria criteria)
	{
		// Starts true and becomes false on any failure, whether a single DROP or the whole read or
		// update.
		Boolean status=true;
		try {
			DataObject dataObject=CommonUtil.getPersistence().get("DspMetaTable",criteria);
			Iterator iter = dataObject.getRows("DspMetaTable");
			while (iter.hasNext()) {
				Row row = (Row) iter.next();
				try {
					String query="DROP table "+row.get("LOOKUP_TABLENAME").toString();
					logger.log(Level.INFO, "query is :"+query);
					QueryUtil.executeSingleQuery("Droping meta tables :",query);
					// The row is removed from the DataObject only after its table has been
					// dropped; rows whose drop fails stay in it.
					iter.remove();
				} catch (Exception e) {
					logger.log(Level.SEVERE, "delete meta data table for row"+row, e);
					status=false;
				}
			}
			// Writes the DataObject back once, after all drops have been tried, rather than once
			// per row.
			CommonUtil.getPersistence().update(dataObject);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "delete meta data table", e);
			status=false;
		}
		return status;
	}

	/**
	 * The range from 0 to the current time, with both bounds given, also pulls in regenerated
	 * backup tables. The criteria string is placed directly after "where", so it must be SQL
	 * condition text.
	 */
	public static void deleteAlertProfileRecords(String metaTableName, String criteria)
	{
		ArrayList<String> tableNames=DataTableUtil.getMetaDataTableList(metaTableName, 0L, System.currentTimeMillis());
		for (String tableName : tableNames) {
			String deleteQueryString="delete from "+tableName+" where "+criteria;
			QueryUtil.executeSingleQuery("Delete Alert Profile records", deleteQueryString);
			// After each delete, the meta row's time and index bounds are recomputed from what is
			// left in that table.
			updateMetaTableEntry(tableName);
		}
	}

	private static void updateMetaTableEntry(String tableName)
	{
		try {
			// Only tables that have their own DspMetaTable entry under this name are refreshed;
			// others are left untouched.
			DataObject dObj= CommonUtil.getPersistence().get("DspMetaTable", new Criteria(Column.getColumn("DspMetaTable", "TABLE_NAME"), tableName, 0));
			if(!dObj.isEmpty()) {
				// COALESCE makes an emptied table report 0 for all four values. For example,
				// deleting every row sets START_TIME, END_TIME, START_INDEX and END_INDEX to 0.
				String selectQuery="SELECT COALESCE( MIN(TIME_GENERATED),0) AS START_TIME, COALESCE( MAX(TIME_GENERATED),0)  AS END_TIME,COALESCE( MIN(UNIQUE_ID),0) AS START_INDEX, COALESCE(MAX(UNIQUE_ID),0) AS END_INDEX FROM "+tableName;
				Connection connection=null;
				Statement statement=null;
				ResultSet resultSet=null;
				try {
					logger.log(Level.INFO, "query is :"+selectQuery);
					connection=RelationalAPI.getInstance().getConnection();
					statement=connection.createStatement();
					resultSet=QueryUtil.executeQuery("Delete Query :", statement, selectQuery);
					Long startTime=0L;
					Long endTime=0L;
					Long startIndex=0L;
					Long endIndex=0L;
					while(resultSet.next()){
						startTime=resultSet.getLong("START_TIME");
						endTime=resultSet.getLong("END_TIME");
						startIndex=resultSet.getLong("START_INDEX");
						endIndex=resultSet.getLong("END_INDEX");
						// The aggregate query yields one row, so the first meta row for the table
						// is updated and saved once.
						Row r= dObj.getFirstRow("DspMetaTable");
						r.set("START_INDEX", startIndex);
						r.set("END_INDEX", endIndex);
						r.set("START_TIME", startTime);
						r.set("END_TIME", endTime);
						dObj.updateRow(r);
						CommonUtil.getPersistence().update(dObj);
					}
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "delete query exception", e);
				}finally {
					try {
						if(statement!=null) statement.close();
						if(connection!=null) connection.close();
						if(resultSet!=null) resultSet.close();

					} catch (Exception e) {
						logger.log(Level.SEVERE, "delete query close exception", e);
					}
				}
			}
		} catch (DataAccessException e) {
			logger.log(Level.SEVERE, "error while updating meta table entry tableName "+ tableName, e);
		}
	}

	public static boolean isMetaTableRequired(String tableName)
	{
		// The text before the first underscore is the prefix; for example, "FapAuditReport_12" is
		// checked as "FapAuditReport".
		String tablePrefixcheck=tableName;
		//If table _name pattern is appended, use table prefix to check tableID=_
		if(tableName.indexOf('_')!=-1){
			tablePrefixcheck=tableName.substring(0,tableName.indexOf('_'));
		}

		if(prefixMetaRequired.containsKey(tablePrefixcheck)) {
			return prefixMetaRequired.get(tablePrefixcheck);
		}else {
			// Prefixes not loaded from DSPTablePrefixes are treated as needing no meta table.
			return Boolean.FALSE;
		}
	}

	/**
	 * This method does return table prefix row from DSPTablePrefixes table.
	 * @param prefixId
	 * @return row
	 * @throws DataAccessException
	 */
	public static Row getTablePrefixRow(Long prefixId) throws DataAccessException {

		// Queries the database on each call, so it sees prefix rows the class-load cache does not
		// hold.
		Criteria prefixIdCriteria = new Criteria(Column.getColumn("DSPTablePrefixes", "PREFIX_ID"), prefixId, 0);
		DataObject dObj = CommonUtil.getPersistence().get("DSPTablePrefixes", prefixIdCriteria);
		Row row = dObj.getFirstRow("DSPTablePrefixes");
		return row;
	}

}
