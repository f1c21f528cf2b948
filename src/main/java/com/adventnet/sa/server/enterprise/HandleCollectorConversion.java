/*
 * Moves the database IDs of this server into the ID block it was assigned, so that the server can
 * run as a collector under an admin server. main opens one connection and Statement and starts a
 * transaction. It registers with the admin server, then rewrites primary keys, then the IDs stored
 * in other tables and JSON, then the sequence counters and the server configuration, and finally
 * commits or rolls back. The static dialect flags set in main choose the SQL used for PostgreSQL,
 * MSSQL or the MySQL-style default. Most statements go through executeQuery, which prints a
 * failure and carries on instead of throwing.
 */
package com.adventnet.sa.server.enterprise;

import com.adventnet.la.tools.ConnectionUtil;
import com.adventnet.la.util.DBServerStatusUtil;
import com.calvodex.ads.fw.common.util.PropertiesFileUtil;
import com.calvodex.ela.server.distributed.DistributedStartUpUtil;
import com.calvodex.ela.server.distributed.DistributedSystemConstants;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.zoho.za.commons.utils.properties.PropertiesHandler;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class HandleCollectorConversion {

	/**
	 * Shares System.out with the direct System.out.println calls, so all progress messages go to
	 * the same stream.
	 */
	private static PrintStream consoleOutput = System.out;
	/**
	 * Both flags are set once in main before any dialect branch runs; while both are false, every
	 * helper uses the MySQL-style statements.
	 */
	private static boolean isMssql = false;
	private static boolean isPostgres = false;
	/**
	 * Size of one server's ID block: main sets endID to startID plus this minus one, and
	 * out-of-range values are folded in with value % this + startID. For example, with startID
	 * 3000000000, both 42 and 2000000042 become 3000000042.
	 */
	private static final long ENTERPRISE_START_COUNT = 1000000000l;
	public static final String ME_LOG360 ="CalvoDex Log360";


	/**
	 * Remaps every column listed in TablesToConvert, then the AFID column of SysArchivedFiles.
	 * Foreign key checks are off for the whole run, because keys and the columns that reference
	 * them are updated in separate statements.
	 */
	public static void executeTablePKUpdates(Statement stmt,long startID,long endID) throws Exception{
		ArrayList<String> tableList = new ArrayList<>();
		ArrayList<String> columnList = new ArrayList<>();
		ArrayList<Long> dataTypeList = new ArrayList<>();
		// The three lists are filled in step, so index i names one table, column and type code.
		getConversionList(stmt,tableList,columnList,dataTypeList);
		// This call throws on failure, so no row is touched if checks can't be disabled.
		// Re-enabling only prints its failures.
		disableForeignKey(stmt);
		for (int i = 0; i < tableList.size(); i++) {
			String tableName = tableList.get(i);
			String columnName = columnList.get(i);
			DistributedSystemConstants.DataTypeConversion dataType =DistributedSystemConstants.DataTypeConversion.getDataTypeConversion(dataTypeList.get(i));

			switch (dataType){
				case LONG:
					handleLongConversion(stmt,tableName,columnName,startID,endID);
					break;
				case STRING:
					handleStringConversion(stmt,tableName,columnName,startID);
					break;
				default:
					consoleOutput.println("dataType does not match with predefined types: "+ dataType);
			}
		}

		// Negative AFIDs get their own CASE branch ahead of the range test. For example, -5
		// becomes -5+65536+startID, and values already in range are left unchanged.
		String[] specialTableList = new String[]{"SysArchivedFiles"};
		String[] specialColumnList = new String[]{"AFID"};
		for(int i = 0;i<specialTableList.length;i++){
			String query= "update "+specialTableList[i]+" set "+specialColumnList[i]+" = CASE WHEN "+specialColumnList[i]+" < 0 THEN "
					+specialColumnList[i]+"+65536+"+startID+" WHEN "+specialColumnList[i]+" < "+startID+" OR "+specialColumnList[i]+" > "
					+endID+" THEN ("+specialColumnList[i]+"% "+ENTERPRISE_START_COUNT+") +"+startID+" ELSE "+specialColumnList[i]+" END";
			executeQuery(stmt, query);
			System.out.println("Table "+ specialTableList[i] + " successfully updated");
		}
		enableForeignKey(stmt);
		consoleOutput.println("Tables PK updated successfully");
	}


	/**
	 * PostgreSQL skips foreign key triggers when the session runs as a replica; MSSQL marks every
	 * table's constraints NOCHECK; the default dialect turns off FOREIGN_KEY_CHECKS for the
	 * session.
	 */
	private static void disableForeignKey(Statement stmt) throws SQLException {
		if(isPostgres) {
			stmt.execute("set session_replication_role ='replica'");
		}else if(isMssql) {
			stmt.execute("exec sp_MSforeachtable 'ALTER TABLE ? NOCHECK CONSTRAINT ALL'");
		}else {
			stmt.execute("set FOREIGN_KEY_CHECKS = 0");
		}
	}

	/**
	 * Undoes disableForeignKey with the same three dialect branches; it must run on the same
	 * Statement, because the PostgreSQL and MySQL-style settings apply per session.
	 */
	private static void enableForeignKey(Statement stmt) throws SQLException {
		if(isPostgres) {
			stmt.execute("set session_replication_role ='origin'");
		}else if(isMssql) {
			executeQuery(stmt,"exec sp_MSforeachtable 'ALTER TABLE ? CHECK CONSTRAINT ALL'");
		}else {
			executeQuery(stmt,"set FOREIGN_KEY_CHECKS = 1");
		}
	}
	
	/**
	 * Runs after the key updates, so the counters it rewrites match the moved IDs, and the AFID
	 * counter is read from the AFID values already converted.
	 */
	private static void executeSeqGenStateUpdate(Statement stmt,long startID,long endID) throws Exception{

		// updating sequence table
		String[] exclColumnList =new String[]{"AaaRole.","AaaService.","server.startidrange","Hosts."};
		// Builds a chain of NOT LIKE tests so that sequences whose names start with one of the
		// four prefixes keep their CURRENTBATCHEND.
		String initStr = " SEQNAME NOT LIKE ";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < exclColumnList.length; i++) {
			sb.append(initStr);
			sb.append("'");
			sb.append(exclColumnList[i]);
			sb.append("%'");
			if(i<exclColumnList.length-1) {
				sb.append(" AND ");
			}
		}
		String query = "update SeqGenState set CURRENTBATCHEND = CASE WHEN CURRENTBATCHEND < "+startID+" OR CURRENTBATCHEND > "
				+endID+" THEN (CURRENTBATCHEND% "+ENTERPRISE_START_COUNT+") +"+startID+" ELSE CURRENTBATCHEND END where "+sb.toString();
		executeQuery(stmt,query);

		// Sets the AFID counter to the largest converted AFID, or to startID when SysArchivedFiles
		// is empty; only the null-replacing function differs between dialects.
		if(isPostgres) {
			query = "update SeqGenState set CURRENTBATCHEND = (select COALESCE(max(AFID), "+startID+") from SysArchivedFiles) where SEQNAME = 'SysArchivedFiles.AFID'";
		}else if(isMssql) {
			query = "update SeqGenState set CURRENTBATCHEND = (select ISNULL(max(AFID), "+startID+") from SysArchivedFiles) where SEQNAME = 'SysArchivedFiles.AFID'";
		}else {
			query = "update SeqGenState set CURRENTBATCHEND = (select IFNULL(max(AFID), "+startID+") from SysArchivedFiles) where SEQNAME = 'SysArchivedFiles.AFID'";
		}
		executeQuery(stmt,query);

		String[] updateColumnList = new String[]{"SyslogServers.SLID","SysArchivedFiles.AFID","server.startidrange"};


		// Inserts any of the three sequences that has no row yet, starting at startID, except
		// SLID, which starts at startID+1. Existing rows are left as set above.
		for(int i = 0;i< updateColumnList.length;i++){
			ResultSet rs = stmt.executeQuery("select * from SeqGenState where SEQNAME = '"+updateColumnList[i]+"'");
			if(!rs.next()){
				long seqID = startID;
				if("SyslogServers.SLID".equals(updateColumnList[i])){
					seqID = startID+1;
				}
				executeQuery(stmt,"insert into SeqGenState values ('"+updateColumnList[i]+"', "+seqID+")");
			}
		}
		System.out.println("SeqGenState updated successfully");
		consoleOutput.println("ManagedServerSyncStateReset.resetSyncStatus - reset ting ASTableSyncInfo, HostDetails, DeleteUpdateQueries");
		// Clears the sync progress, so that all data is synced again under the new IDs.
		executeQuery(stmt, "update ASTableSyncInfo set CRUNCHER_POINTER = 0;");
		executeQuery(stmt, "update HostDetails set ISSYNCED=0;");
		executeQuery(stmt, "delete from DeleteUpdateQueries;");
	}

	/**
	 * Remaps IDs that other tables store as plain values: LAExpression values for four column
	 * names, comma-separated lists in UserResourceView, quoted lists for RBB_NAME expressions, and
	 * the compliance criteria JSON.
	 */
	private static void executeDependantUpdates(Statement stmt, long startID, long endID) throws Exception{

		// VALUE is compared and reduced as a bigint. PostgreSQL casts it inline, MSSQL converts it
		// through nvarchar and writes the result back as nvarchar(200), and the default dialect
		// uses its own implicit conversion.
		if(isPostgres) {
			executeQuery(stmt,"update LAExpression set VALUE = CASE WHEN VALUE::bigint < "+startID+" OR VALUE::bigint > "
					+endID+" THEN (VALUE::bigint% "+ENTERPRISE_START_COUNT+") +"+startID+" ELSE VALUE::bigint END where COLUMN_NAME " +
					"in ('FORMATID','APPID','REPORTID','CompType')");
		}else if(isMssql) {
			executeQuery(stmt,"update LAExpression set VALUE = CONVERT(nvarchar(200), CASE WHEN CONVERT(bigint, CAST(VALUE as nvarchar(200))) < "+startID+" OR "
					+"CONVERT(bigint, CAST(VALUE as nvarchar(200))) > "+endID+" THEN ("
					+"CONVERT(bigint, CAST(VALUE as nvarchar(200)))% "+ENTERPRISE_START_COUNT+") +"+startID+" ELSE CONVERT(bigint, CAST(VALUE as nvarchar(200))) END)"
					+" where COLUMN_NAME in ('FORMATID','APPID','REPORTID','CompType')");
		}else {
			executeQuery(stmt,"update LAExpression set VALUE = CASE WHEN VALUE < "+startID+" OR VALUE > "
					+endID+" THEN (VALUE% "+ENTERPRISE_START_COUNT+") +"+startID+" ELSE VALUE END where COLUMN_NAME in ('FORMATID'," +
					"'APPID','REPORTID','CompType')");
		}

		// Rows equal to '1=1' are skipped, because each other row must be a comma list of numbers.
		// Any piece that doesn't parse throws out of this method, and main then rolls back.
		ResultSet rs = stmt.executeQuery("select VIEW_ID,VIEW_RESOURCE from UserResourceView where VIEW_RESOURCE != '1=1'");
		ArrayList viewIDList = new ArrayList();
		ArrayList newResourceList = new ArrayList();
		while(rs.next()){
			viewIDList.add(rs.getLong("VIEW_ID"));
			String resources = rs.getString("VIEW_RESOURCE");
			String[] resourceArray = resources.split(",");
			String newResources = "";
			for(int i=0;i<resourceArray.length;i++) {
				long currentResource = Long.parseLong(resourceArray[i]);
				// Same range rule as the SQL: with startID 3000000000, the list "5,3000000007"
				// becomes "3000000005,3000000007".
				long convertedResource = (currentResource >= startID && currentResource <= endID)
						? currentResource
						:currentResource % ENTERPRISE_START_COUNT + startID;
				newResources = newResources+convertedResource;
				newResources = i==resourceArray.length-1?newResources:newResources+",";
			}

			newResourceList.add(newResources);
		}
		// Updates run only after the read loop ends, because executing on the same Statement would
		// close the ResultSet that is still being read.
		for (int i=0;i<viewIDList.size();i++){
			executeQuery(stmt,"update UserResourceView set VIEW_RESOURCE = '"+newResourceList.get(i)
					+"' where VIEW_ID = "+viewIDList.get(i));

		}
		String[] tableToBeUpdatedList = {"LAExpression"};
		String [] columnToBeUpdatedList = {"VALUE"};
		String [] criteriaColumnList = {"COLUMN_NAME"};
		String [] criteriavalueList = {"RBB_NAME"};
		String [] updateValueBasedOnColumnList = {"EXP_ID"};
		ArrayList<String> updateQueryStringList = new ArrayList<String>();
		for (int i=0; i< tableToBeUpdatedList.length ; i++){
			String query = "select "+updateValueBasedOnColumnList[i]+","+criteriaColumnList[i]+","+columnToBeUpdatedList[i]+" from "
					+tableToBeUpdatedList[i]+" where "+criteriaColumnList[i] + "='"+criteriavalueList[i]+"'";
			ResultSet rs2 =null;

			try {
				rs2 = stmt.executeQuery(query);
				while(rs2.next()){
					String valueFromCriteriaColumn = rs2.getString(columnToBeUpdatedList[i]);
					Long updateCriteriaValue = rs2.getLong(updateValueBasedOnColumnList[i]);
					// VALUE holds IDs separated by ',' with quotes. Each one is remapped with no
					// range check, and pieces that fail to parse are printed and left out.
					String[] idValueArray = valueFromCriteriaColumn.split("','");
					StringBuffer updatedValue = new StringBuffer();
					for(String singleValue : idValueArray) {
						try {
							long idValue  = Long.valueOf(singleValue);
							idValue = idValue % ENTERPRISE_START_COUNT + startID;
							if(updatedValue.length() != 0) {
								// The quotes are doubled because the joined text goes inside a
								// single-quoted SQL literal. For example, 12 and 34 are stored as
								// 3000000012','3000000034.
								updatedValue.append("'',''");
							}
							updatedValue.append(idValue);
						}catch(Exception ex) {
							ex.printStackTrace();
						}
					}
					if(updatedValue != null){
						String updateQueryString = "update "+tableToBeUpdatedList[i] +" set "+columnToBeUpdatedList[i]
								+"='"+updatedValue.toString() +"' where "+updateValueBasedOnColumnList[i]+"="+updateCriteriaValue;
						updateQueryStringList.add(updateQueryString);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}finally {
				if(rs2 != null) {
					rs2.close();
				}
			}
		}

		// The collected RBB_NAME updates run only after the compliance rows are rewritten.
		updateComplianceTable(stmt, startID, updateQueryStringList);

		for (int i = 0; i < updateQueryStringList.size(); i++) {
			executeQuery(stmt, updateQueryStringList.get(i));
		}
		System.out.println("Dependant Tables updated successfully");
	}

	// Remaps the group IDs stored in the compliance report criteria JSON.
	private static void updateComplianceTable(Statement stmt, long startID, ArrayList<String> conversionSQLList) {
		String query = "select TAB_ID,LAYOUT_ID,REPORT_CRITERIA from ComplianceCategoryCriteria";
		List<Object[]> criteriaUpdates = new ArrayList<>();
		// Rows are first collected as JSON text plus key pair and written later through a separate
		// PreparedStatement. A parse error or a missing ELEMENTS array ends the read loop, and
		// only the rows gathered before it are updated.
		try(ResultSet rs2 = stmt.executeQuery(query);){

			while(rs2.next()){
				JSONObject reportCriteriaJson = new JSONObject(rs2.getString("REPORT_CRITERIA"));
				JSONArray selectedGroups = reportCriteriaJson.optJSONArray("SELECTED_GROUPS");

				//Updating Selected Groups
				if(selectedGroups != null && selectedGroups.length() > 0) {
					// Every selected group ID is remapped, with no range check.
					for(int selectedGroupElement =0; selectedGroupElement < selectedGroups.length(); selectedGroupElement++) {
						long idValue = selectedGroups.getLong(selectedGroupElement);
						idValue = idValue % ENTERPRISE_START_COUNT + startID;
						selectedGroups.put(selectedGroupElement, idValue);
					}
					reportCriteriaJson.put("SELECTED_GROUPS", selectedGroups);
				}
				// Updating Group Data
				JSONArray groupArray = reportCriteriaJson.optJSONArray("GROUP_DATA");
				if( groupArray != null && groupArray.length() > 0) {
					for(int groupArrayElement=0; groupArrayElement < groupArray.length(); groupArrayElement++) {
						JSONObject groupData = groupArray.getJSONObject(groupArrayElement);
						// optLong returns 0 when GROUP_ID is absent, and the test keeps such
						// groups and elements without an ID.
						long groupID = groupData.optLong("GROUP_ID");
						if(groupID != 0) {
							groupID = groupID % ENTERPRISE_START_COUNT + startID;
							groupData.put("GROUP_ID", groupID);
						}
						//Updating Elements data
						JSONArray elementsJSONArray = groupData.getJSONArray("ELEMENTS");
						for(int elementId =0; elementId < elementsJSONArray.length(); elementId++) {
							JSONObject element = elementsJSONArray.getJSONObject(elementId);
							long elementGroupID = element.optLong("GROUP_ID");
							if(elementGroupID != 0) {
								elementGroupID = elementGroupID % ENTERPRISE_START_COUNT + startID;
								element.put("GROUP_ID",elementGroupID);
							}
							elementsJSONArray.put(elementId, element);
						}

						groupData.put("ELEMENTS",elementsJSONArray);
						groupArray.put(groupArrayElement, groupData);
					}
					reportCriteriaJson.put("GROUP_DATA", groupArray);
				}
				criteriaUpdates.add(new Object[]{reportCriteriaJson.toString(), rs2.getLong("TAB_ID"), rs2.getLong("LAYOUT_ID")});
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		String updateQueryString = "update ComplianceCategoryCriteria set REPORT_CRITERIA = ? where TAB_ID = ? and LAYOUT_ID = ?";
		// Each row is updated alone, so one failing row is printed and the rest are still written.
		try (PreparedStatement ps = stmt.getConnection().prepareStatement(updateQueryString)) {
			for (Object[] criteriaUpdate : criteriaUpdates) {
				try {
					ps.setString(1, (String) criteriaUpdate[0]);
					ps.setLong(2, (Long) criteriaUpdate[1]);
					ps.setLong(3, (Long) criteriaUpdate[2]);
					ps.executeUpdate();
				} catch (Exception e) {
					System.out.println("Exception while executing the query ::::::: " + updateQueryString);
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Applies the range rule in one UPDATE, then applies it again to the GENVALUES rows in
	 * UVHValues that name the same table and column.
	 */
	private static void handleLongConversion(Statement stmt,String tableName, String columnName,long startID, long endID){

		String query = "update "+tableName+" set "+columnName+" = CASE WHEN "+columnName+" < "+startID+" OR "+columnName+" > "
				+endID+" THEN ("+columnName+"% "+ENTERPRISE_START_COUNT+") +"+startID+" ELSE "+columnName+" END";
		executeQuery(stmt,query);
		consoleOutput.println("Table "+ tableName + " successfully updated");
		query = "update UVHValues set GENVALUES = CASE WHEN GENVALUES < "+startID+" OR GENVALUES > " +endID+
				" THEN (GENVALUES% "+ENTERPRISE_START_COUNT+") +"+startID+" ELSE GENVALUES END WHERE " +
				"TABLE_NAME = '"+tableName+"' AND COLUMN_NAME = '"+columnName+"' ";

		executeQuery(stmt,query);
	}
	/**
	 * Values are read as text, parsed as longs and each one remapped with no range check. Parsing
	 * finishes before any UPDATE runs, so a bad value skips the whole column. Updates match on the
	 * old value, so duplicate rows change together.
	 */
	private static void handleStringConversion(Statement stmt,String tableName, String columnName,long startId) {
		List<String> queryList = new ArrayList<>();
		String query = "select "+columnName+" from "+tableName;
		String updateQuery = "";

		try (ResultSet rs =  stmt.executeQuery(query);) {
			long origValue, value;
			while(rs.next()){
				origValue = Long.parseLong(rs.getString(columnName));
				value = origValue % ENTERPRISE_START_COUNT + startId;
				updateQuery = "update "+tableName+" set "+columnName+"='"+value+"' where "+columnName+"='"+origValue+"'";
				queryList.add(updateQuery);
			}
			// Runs after the read loop, for the same reason as in executeDependantUpdates: the
			// shared Statement would close the open ResultSet.
			for (String sqlQuery : queryList) {
				executeQuery(stmt,sqlQuery);
			}
			consoleOutput.println("handleStringConversion succeeded for table: "+tableName + " and column: "+columnName);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static void disableAnalysisTabs(Statement stmt) throws Exception{
		stmt.execute("update ITSFAnalysisTabs set IS_ENABLED='false' where TAB_NAME='USER_RISK_ANALYSIS'");
	}

	/**
	 * Records the server as a converted collector: server.type becomes DS and isMSConversion
	 * becomes true. On PostgreSQL the old server.type row is deleted first, because an error
	 * inside the open transaction would also make the fallback updates fail.
	 */
	private static void setServerType(Statement stmt) throws Exception{
		try{
			if(isPostgres) {
				stmt.execute("delete from SystemConfigurations where CONF_NAME='server.type'");
			}
			stmt.execute("insert into SystemConfigurations values('server.type','DS')");
			stmt.execute("insert into SystemConfigurations values ('isMSConversion','true')");
		}catch(Exception e){
			// Reached when an insert fails, for example on a row that already exists; both values
			// are then set by UPDATE, including any insert that was never tried.
			stmt.execute("update SystemConfigurations set CONF_VALUE='DS' where CONF_NAME='server.type'");
			stmt.execute("update SystemConfigurations set CONF_VALUE='true' where CONF_NAME='isMSConversion' ");
		}
		System.out.println("Server noted as Converted Collector");
	}

	/**
	 * Errors are printed and swallowed, so a failed statement neither stops the steps that follow
	 * nor causes main to roll back.
	 */
	private static void executeQuery(Statement stmt,String query) {
		try {
			stmt.execute(query);
		} catch(Exception e) {
			System.out.println("Exception while executing the query ::::::: " + query);
			e.printStackTrace();
		}
	}
	/**
	 * Writes server.type into troubleshooting/build.properties under server.home through
	 * PropertiesHandler; errors are only printed.
	 */
	private static void editServerTypeInBuildProperties(String serverType){
		try {
			File buildPropLocation = new File(System.getProperty("server.home") + File.separator + "troubleshooting" + File.separator + "build.properties");
			Properties prop = new Properties();
			prop.put("server.type", serverType);
			PropertiesHandler.updateProperties(buildPropLocation.toPath(), prop);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * args[0], when given, is the database super-user password passed to getDBConnection; without
	 * it an empty password is used.
	 */
	public static void main(String[] args) {
		String filePath = System.getProperty("server.home") + File.separator+"enterprise.txt";
		String superUserPassword = "";
		if(args.length>0 && args[0] != null) {
			superUserPassword = args[0];
		}
		System.out.println("enterprise.txt location is "+filePath);
		Connection conn = null;
		Statement stmt = null;

		try {

			String dbserver = DBServerStatusUtil.getActiveDatabaseName();
			isMssql = "mssql".equals(dbserver);
			isPostgres = "postgres".equals(dbserver);

			conn = DistributedSystemUtil.getDBConnection(superUserPassword, dbserver);
			stmt = conn.createStatement();
			try{
				// MSSQL and PostgreSQL open an explicit transaction; the default dialect turns off
				// autocommit, which is turned back on after COMMIT or ROLLBACK.
				if(isMssql || isPostgres) {
					executeQuery(stmt,"BEGIN TRANSACTION");
				}else {
					executeQuery(stmt,"set autocommit=0");
				}

				// Registration runs inside the transaction, but conversion starts only if it
				// succeeds.
				if(registerWithAdminServer(stmt,conn)) {

					// The block used for conversion always comes from the enterprise file. A value
					// that is not a number makes parseLong throw, and the catch below rolls back.
					long startID = Long.parseLong(PropertiesFileUtil.getPropertyValue(DistributedSystemConstants.Files.Enterprise.PATH, "server.startidrange"));

					long endID = startID+ENTERPRISE_START_COUNT-1;

					executeTablePKUpdates(stmt, startID, endID);
					executeDependantUpdates(stmt, startID, endID);
					executeSeqGenStateUpdate(stmt, startID, endID);
					setServerType(stmt);
					disableAnalysisTabs(stmt);

					if(isMssql || isPostgres) {
						executeQuery(stmt,"COMMIT TRANSACTION");
					}else {
						executeQuery(stmt,"COMMIT");
						executeQuery(stmt,"set autocommit=1");
					}
				} else {
					// registration failed: skip the conversion and only release the connection
					return;
				}
			} catch (Exception e) {
				// Only exceptions that escape the helpers land here; statements run through
				// executeQuery never do.
				e.printStackTrace();
				System.out.println("Going to Rollback due to Exception");
				try {
					if(isMssql || isPostgres) {
						executeQuery(stmt,"ROLLBACK TRANSACTION");
					}else {
						executeQuery(stmt,"ROLLBACK");
						executeQuery(stmt,"set autocommit=1");
					}
				}catch(Exception ex) {
					System.out.println("Unable to Rollback");
					ex.printStackTrace();
				}
			}
			// Runs after either commit or rollback, outside the transaction block; it is skipped
			// only when registration fails and main returns early.
			clearDomainDiscoveryData(stmt);

		}catch (Exception e){
			e.printStackTrace();
		}finally {
			try{
				if(stmt != null){
					stmt.close();
				}
				if(conn != null ){
					conn.close();
				}
				// Runs after the connection is closed, on every path, including the early return.
				ConnectionUtil.shutDownDB();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	private static void clearDomainDiscoveryData(Statement stmt) {
		try{
			stmt.execute("delete from ADSADSyncResults");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	//Remove Log360 integration, if it exists.
	private static void removeLog360Integration(Statement stmt) {
		try{
			// The product name is the ME_LOG360 constant.
			stmt.execute("delete from ADSProducts where PRODUCT_NAME='"+ME_LOG360+"'");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefers the start of the ID range already kept in SeqGenState. When there is no row it falls
	 * back to server.startidrange in the enterprise file, or the text "false" if that is null.
	 * SQLExceptions reach main and trigger rollback; IOExceptions print a message and return
	 * false.
	 */
	private static boolean registerWithAdminServer(Statement statement, Connection connection) throws SQLException {
		String startID = null;
		String query = "select CURRENTBATCHEND from SeqGenState where SEQNAME='server.startidrange';";
		try (ResultSet resultSet = statement.executeQuery(query)) {
			if (resultSet.next()) {
				startID = Long.toString(resultSet.getLong(1));
			}
			if (Objects.isNull(startID)) {
				// No start ID in SeqGenState, so take it from enterprise.txt
				String serverStartIDRange = PropertiesFileUtil.getPropertyValue(DistributedSystemConstants.Files.Enterprise.PATH, "server.startidrange");
				startID = serverStartIDRange != null ? serverStartIDRange : "false";
			}
			return DistributedStartUpUtil.registerWithAdminServer(startID, true, connection);
		} catch (IOException e) {
			consoleOutput.println("Registration failed due to error occurred in processing enterprise.txt file. " + e);
		}
		return false;
	}

	/**
	 * Appends to the caller's lists in result order and never clears them, so callers pass empty
	 * lists.
	 */
	private static void getConversionList(Statement statement, ArrayList<String> tableList, ArrayList<String> columnList, ArrayList<Long> dataTypeList) throws SQLException {
		String query = "select * from TablesToConvert;";
		try (ResultSet resultSet = statement.executeQuery(query)) {
			while (resultSet.next()) {
				tableList.add(resultSet.getString("TABLE_NAME"));
				columnList.add(resultSet.getString("COLUMN_NAME"));
				dataTypeList.add(resultSet.getLong("DATA_TYPE"));
			}
		}
	}
}
