/*
 * Builds and reads per-server monthly statistics tables cloned from the DataSourceMonthlyStats
 * table schema, and looks up file server configuration rows in RASERVERCONFIG.
 * createMonthlyStatTable makes a table named DataSourceMonthlyStats_<suffix>, and
 * initializeMonthlyStatsTable fills that same name with four zeroed rows. getMonthlyStatsForServer
 * reads those rows back as JSON arrays rotated to end at the current month. Connections taken from
 * RelationalAPI are released through closeStmtAndConnection. The JSON and GUID lookup methods
 * print and swallow exceptions, returning an empty or default value instead.
 */
package com.calvodex.dsp.riskanalysis.datasource;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersistenceUtil {

	/**
	 * Builds the table name by appending "_" and the suffix to the schema table's name, so suffix
	 * "7" gives DataSourceMonthlyStats_7. Only failures in getting the connection or the schema
	 * definition reach the caller; the statement and connection are closed in finally either way.
	 */
	public static void createMonthlyStatTable(String tableNameSuffix) throws Exception {

		Connection dbconnection = null;
		Statement stmt = null;

		try {

			RelationalAPI relApi = RelationalAPI.getInstance();
			dbconnection = relApi.getConnection();
			stmt = dbconnection.createStatement();

			String sourceTablename = "DataSourceMonthlyStats";
			String tempTablename = sourceTablename + "_"+ tableNameSuffix;

			TableDefinition sourceTabDef = MetaDataUtil.getTableDefinitionByName(sourceTablename);

			// Failures in creating the table are printed here and not rethrown, so the caller gets
			// no signal that the table was not created.
			try {
				createTempTable(sourceTabDef, tempTablename, null);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {

			e.printStackTrace();
			throw e;

		} finally {
			closeStmtAndConnection(stmt, dbconnection);
		}

	}

	/**
	 * Copies only the name, description, data type, max length and nullability of each schema
	 * column; no other column attributes are carried over. The table is created under the
	 * "DsRiskAnalysis" module.
	 */
	private static void createTempTable(TableDefinition sourceTable, String tempTablename, List<ForeignKeyDefinition> fkList) throws Exception {
		
		TableDefinition tempTable = new TableDefinition();
		tempTable.setTableName(tempTablename);

		List<ColumnDefinition> sourceColList = sourceTable.getColumnList();

		for (int i = 0; i < sourceColList.size(); i++) {
			ColumnDefinition sourceColumn = (ColumnDefinition) sourceColList.get(i);
			ColumnDefinition tempColumn = new ColumnDefinition();
			tempColumn.setColumnName(sourceColumn.getColumnName());
			tempColumn.setDescription(sourceColumn.getDescription());
			tempColumn.setDataType(sourceColumn.getDataType());
			tempColumn.setMaxLength(sourceColumn.getMaxLength());
			tempColumn.setNullable(sourceColumn.isNullable());
			tempTable.addColumnDefinition(tempColumn);
		}

		// The key keeps the schema table's key columns but takes a name built from the new table,
		// such as DataSourceMonthlyStats_7_PK, rather than the schema table's key name.
		PrimaryKeyDefinition sourcePk = sourceTable.getPrimaryKey();
		List<String> pkColList = sourcePk.getColumnList();
		PrimaryKeyDefinition tempPk = new PrimaryKeyDefinition();
		tempPk.setName(tempTablename + "_PK");
		for (String colName : pkColList) {
			tempPk.addColumnName(colName);
		}
		tempPk.setTableName(tempTablename);
		tempTable.setPrimaryKey(tempPk);

		if (fkList != null && !fkList.isEmpty()) {
			int i = 0;
		}
		CommonUtil.getPersistence().createTable("DsRiskAnalysis", tempTable);

	}
	
	public static boolean isMonthlyStatTableExists(String tableNameSuffix) throws Exception {
		
		String tempTableName = "DataSourceMonthlyStats" + "_"+ tableNameSuffix;
		
		return isTableExists(tempTableName);
	}
	
	/**
	 * Asks the database adapter whether the table is present, passing null as the second argument.
	 * No statement is ever created here, so only the connection is really closed. Exceptions are
	 * printed and then rethrown.
	 */
	public static boolean isTableExists(String tableName) throws Exception{
		
		Connection dbconnection = null;
        Statement stmt = null;
        
        try{
            RelationalAPI relApi = RelationalAPI.getInstance();
            dbconnection = relApi.getConnection();
            
            if (relApi.getDBAdapter().isTablePresentInDB(dbconnection, null, tableName)) {
                return true;
            }
            
            return false;
        } catch(Exception e){
            e.printStackTrace();
            throw e;
        } finally{
        	closeStmtAndConnection(stmt, dbconnection);
        }
        
	}
	
	private static Integer totalFilesId = 1;
	private static Integer totalSizeId = 2;
	private static Integer avgRiskScoreId = 3;
	private static Integer totalRaisedIncidentsId = 4;
	private static Integer noOfTimesScannedId = 5;
	
	/**
	 * Inserts four rows in a single add call, one for each DATA_FIELD_ID: total files, violated
	 * files, forwarded incidents and high risky files. Every row has all twelve month columns set
	 * to 0. The table must already exist under the same id, for example from
	 * createMonthlyStatTable.
	 */
	public static void initializeMonthlyStatsTable(String id) throws Exception{
		String tableName = "DataSourceMonthlyStats" + "_"+ id;
		DataObject dob = CommonUtil.getPersistence().constructDataObject();
		//First Row
		Row row = new Row(tableName);
		row.set("DATA_FIELD_ID", RAConstants.MonthlyStatFields.FileServer.TOTAL_FILES);
		row.set("JAN", 0);
		row.set("FEB", 0);
		row.set("MAR", 0);
		row.set("APR", 0);
		row.set("MAY", 0);
		row.set("JUN", 0);
		row.set("JUL", 0);
		row.set("AUG", 0);
		row.set("SEP", 0);
		row.set("OCT", 0);
		row.set("NOV", 0);
		row.set("DEC", 0);
		dob.addRow(row);
		
		//Second Row
		row = new Row(tableName);
		row.set("DATA_FIELD_ID", RAConstants.MonthlyStatFields.FileServer.VIOLATED_FILES);
		row.set("JAN", 0);
		row.set("FEB", 0);
		row.set("MAR", 0);
		row.set("APR", 0);
		row.set("MAY", 0);
		row.set("JUN", 0);
		row.set("JUL", 0);
		row.set("AUG", 0);
		row.set("SEP", 0);
		row.set("OCT", 0);
		row.set("NOV", 0);
		row.set("DEC", 0);
		dob.addRow(row);
		
		//Third Row
		row = new Row(tableName);
		row.set("DATA_FIELD_ID", RAConstants.MonthlyStatFields.FileServer.FORWARDED_INCIDENTS);
		row.set("JAN", 0);
		row.set("FEB", 0);
		row.set("MAR", 0);
		row.set("APR", 0);
		row.set("MAY", 0);
		row.set("JUN", 0);
		row.set("JUL", 0);
		row.set("AUG", 0);
		row.set("SEP", 0);
		row.set("OCT", 0);
		row.set("NOV", 0);
		row.set("DEC", 0);
		dob.addRow(row);
		
		//Fourth Row
		row = new Row(tableName);
		row.set("DATA_FIELD_ID", RAConstants.MonthlyStatFields.FileServer.HIGH_RISKY_FILES);
		row.set("JAN", 0);
		row.set("FEB", 0);
		row.set("MAR", 0);
		row.set("APR", 0);
		row.set("MAY", 0);
		row.set("JUN", 0);
		row.set("JUL", 0);
		row.set("AUG", 0);
		row.set("SEP", 0);
		row.set("OCT", 0);
		row.set("NOV", 0);
		row.set("DEC", 0);
		dob.addRow(row);
		
		CommonUtil.getPersistence().add(dob);
	}
	
	/**
	 * Returns one JSON array per known DATA_FIELD_ID, plus MONTHS_ORDER giving the month label for
	 * each array position. Rows with any other id are skipped. An empty table gives an empty
	 * object, and an exception partway through gives whatever keys were already put.
	 */
	public static JSONObject getMonthlyStatsForServer(String serverId){
		
		String tableName = "DataSourceMonthlyStats" + "_"+ serverId;
		
		JSONObject res = new JSONObject();
		
		try {
			
			DataObject dob = CommonUtil.getPersistence().get(tableName, (Criteria)null);
			if(!dob.isEmpty()){
				
				Iterator it = dob.getRows(tableName);
				while(it.hasNext()){
					Row row = (Row)it.next();
					Integer rowId = (Integer) row.get("DATA_FIELD_ID");
					
					ArrayList valuesArr = new ArrayList<>();
					ArrayList<String> monthsArr = new ArrayList<>();
					
					monthsArr.add("JAN");
					monthsArr.add("FEB");
					monthsArr.add("MAR");
					monthsArr.add("APR");
					monthsArr.add("MAY");
					monthsArr.add("JUN");
					monthsArr.add("JUL");
					monthsArr.add("AUG");
					monthsArr.add("SEP");
					monthsArr.add("OCT");
					monthsArr.add("NOV");
					monthsArr.add("DEC");
					
					// Each month value is cast to Long, so the month columns are read as Long
					// values.
					valuesArr.add((Long)row.get("JAN"));
					valuesArr.add((Long)row.get("FEB"));
					valuesArr.add((Long)row.get("MAR"));
					valuesArr.add((Long)row.get("APR"));
					valuesArr.add((Long)row.get("MAY"));
					valuesArr.add((Long)row.get("JUN"));
					valuesArr.add((Long)row.get("JUL"));
					valuesArr.add((Long)row.get("AUG"));
					valuesArr.add((Long)row.get("SEP"));
					valuesArr.add((Long)row.get("OCT"));
					valuesArr.add((Long)row.get("NOV"));
					valuesArr.add((Long)row.get("DEC"));
					
					// Calendar.MONTH is zero-based, so adding 1 gives the month number. Rotating
					// left by that count puts the current month last: in March, 3 rotations move
					// JAN, FEB and MAR to the end, giving APR..DEC, JAN, FEB, MAR. In December, 12
					// rotations would be a full cycle, so the count is set to 0 and JAN..DEC stays
					// as it is.
					int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
					if (currentMonth == 12) {
						currentMonth = 0;
					}

					// Rotate both lists so that they end with the current month
					for (int i = 0; i < currentMonth; i++) {
						Long value = (Long) valuesArr.remove(0);
						valuesArr.add(value);

						String month = monthsArr.remove(0);
						monthsArr.add(month);
					}

					JSONArray dataArr = new JSONArray(valuesArr);
					JSONArray monthsArray = new JSONArray(monthsArr);

					// MONTHS_ORDER is written again for each row, but every row is rotated by the
					// same count, so each write puts the same order.
					res.put("MONTHS_ORDER", monthsArray);

					if (rowId.equals(RAConstants.MonthlyStatFields.FileServer.TOTAL_FILES)) {
						res.put("TOTAL_FILES", dataArr);
					} else if (rowId.equals(RAConstants.MonthlyStatFields.FileServer.VIOLATED_FILES)) {
						res.put("VIOLATED_FILES", dataArr);
					} else if (rowId.equals(RAConstants.MonthlyStatFields.FileServer.FORWARDED_INCIDENTS)) {
						res.put("INCIDENT_RAISED", dataArr);
					} else if (rowId.equals(RAConstants.MonthlyStatFields.FileServer.HIGH_RISKY_FILES)) {
						res.put("RISKY_FILES", dataArr);
					}

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	/**
	 * Closes the statement first, then the connection, each in its own try block so that a failed
	 * statement close does not stop the connection close. Null arguments are skipped and
	 * SQLExceptions are ignored.
	 */
	private static void closeStmtAndConnection(Statement stmt, Connection dbconnection) {
		
		try {
            if(stmt != null ){
            	stmt.close();
            }
        } catch (SQLException e) {}
		
		try {
            if(dbconnection != null){
            	dbconnection.close();
            }
        } catch (SQLException e) {}
	}
	
	/**
	 * Returns an array with at most one object, built from the first RASERVERCONFIG row:
	 * OBJECT_GUID becomes OBJECT_ID and SERVER_NAME becomes OBJECT_NAME. An empty table or an
	 * error gives an empty array.
	 */
	public static JSONArray getDefaultFileServer() throws Exception {

		JSONArray res = new JSONArray();
		JSONObject jobj = new JSONObject();
		
		try{
			DataObject dob = CommonUtil.getPersistence().get("RASERVERCONFIG", (Criteria)null);
			if(!dob.isEmpty()){
				Row row = dob.getFirstRow("RASERVERCONFIG");
				jobj.put("OBJECT_ID", (String)row.get("OBJECT_GUID"));
				jobj.put("OBJECT_NAME", (String)row.get("SERVER_NAME"));
				res.put(jobj);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return res;
	}
	
	/**
	 * Returns FILE_SERVER_ID from the first row whose OBJECT_GUID equals guid. If no row matches
	 * or the lookup fails, it returns 0, and the caller cannot tell these two cases apart.
	 */
	public static Long getServerIdForGUID(String guid) throws Exception {
		
		Long server_id = 0L;
		
		try{
			Criteria cri = new Criteria(Column.getColumn("RASERVERCONFIG", "OBJECT_GUID"), guid, QueryConstants.EQUAL);
					
			DataObject dob = CommonUtil.getPersistence().get("RASERVERCONFIG", cri);
			if(!dob.isEmpty()){
				Row row = dob.getFirstRow("RASERVERCONFIG");
				server_id = (Long) row.get("FILE_SERVER_ID");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return server_id;
		
	}
	
	/**
	 * Same lookup as getServerIdForGUID, but returns SERVER_NAME. It falls back to an empty string
	 * when no row matches or an exception is caught.
	 */
	public static String getServerNameForGUID(String guid) throws Exception{
		
		String server_name = "";
		
		try{
			Criteria cri = new Criteria(Column.getColumn("RASERVERCONFIG", "OBJECT_GUID"), guid, QueryConstants.EQUAL);
					
			DataObject dob = CommonUtil.getPersistence().get("RASERVERCONFIG", cri);
			if(!dob.isEmpty()){
				Row row = dob.getFirstRow("RASERVERCONFIG");
				server_name = (String) row.get("SERVER_NAME");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return server_name;
	}

}
