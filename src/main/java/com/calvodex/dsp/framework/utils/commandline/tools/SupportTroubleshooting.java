/*
 * Command-line support diagnostics for the server. Most public static methods gather one kind of
 * information (operating system details, PostgreSQL sizes, settings and table health, schedule
 * audit rows, agent state, folder sizes and stray jars under server.home) and write a formatted
 * text report through the shared IOHandler, the Logger, or both. Database reports mostly go
 * through printQueryOutput, which runs SQL text and renders a header plus one fixed-width line per
 * row; getBanner builds the star-framed headings used before several reports. corruptionCheck
 * submits one CheckTableHealth task per public table to an ExecutorPool; each task calls
 * getRowCount and appends failures to one shared StringBuilder, which is read in a finally block
 * after waiting on the pool. Most methods catch their own exceptions and turn them into report
 * text, while getAgentDetails, showAllAgentDetails, troubleShootAgent and printAllFileFolderSize
 * declare exceptions and let them reach the caller.
 */
package com.calvodex.dsp.framework.utils.commandline.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.agent.AgentManager;
import com.calvodex.dsp.framework.component.source.DspSourceManager;
import com.calvodex.dsp.framework.component.troubleshoot.DspTroubleshootGroupName;
import com.calvodex.dsp.framework.component.troubleshoot.DspTroubleshootManager;
import com.calvodex.dsp.framework.objects.agent.AgentObject;
import com.calvodex.dsp.framework.objects.source.DspSource;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.FileUtil;
import com.calvodex.dsp.framework.utils.commandline.CmdUtil;
import com.calvodex.dsp.framework.utils.commandline.IOHandler;
import com.calvodex.dsp.framework.utils.query.QueryUtil;
import com.calvodex.fap.auditing.server.util.MoveRecreateTableHandler;
import com.zoho.db.scanner.util.ExecutorPool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class SupportTroubleshooting {

	/**
	 * Named logger that the reports write to, either directly or by being passed to ioHandler
	 * together with the text.
	 */
	private static final Logger LOGGER	= Logger.getLogger("Troubleshooting");	

	/**
	 * Table read in full by getInstalledMachineDetails; it is a mutable static, so reassigning it
	 * changes which table that report reads.
	 */
	protected static String TABLE_INSTALLED_MACHINE = "DSPSystemParams";
	
	/**
	 * One output channel obtained once from CmdUtil and shared by the report methods and by every
	 * CheckTableHealth worker.
	 */
	private static IOHandler ioHandler = CmdUtil.ioHandler();

	static{
		// Runs once at class load, so the SupportTroubleshooting log is set up before any report
		// writes; a failure is only printed, so the class still loads and the reports still run.
		try{
			String logFileName = "SupportTroubleshooting";
			LoggerUtil.initLog(logFileName, 0L, false);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Logs the output of the "systeminfo" command.
	 */
	public static void printSystemProperties()  {
		StringBuilder sb = new StringBuilder();
		try {
			LOGGER.info(SupportTroubleshooting.getBanner("System Properties"));
			// Runs the Windows systeminfo command; only standard output is read, line by line
			// until end of stream, and the exit status is not checked. On failure the error text
			// is appended after whatever lines were already collected, and the result goes only to
			// the log.
			Process p = Runtime.getRuntime().exec("systeminfo");
			BufferedReader bufReader = new BufferedReader(new InputStreamReader(p.getInputStream()));

			String line = null;
			while( (line = bufReader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			sb.append("\n");
		} catch(Exception ex) {
			ex.printStackTrace();
			sb.append("Exception while fetching System Info . Error is : "+ ex.getMessage());
		}
		LOGGER.info(sb.toString());
	}
	
	public static void corruptionCheck() {
		try {
			// Lists every table in the public schema; each one gets its own check task below.
			String query = "select tablename from pg_tables where schemaname='public'";
			String columnName = "tablename";
			ArrayList<String> tableList = QueryUtil.getRowsForCustomQuery(query, columnName);

			int threadPoolCount = Runtime.getRuntime().availableProcessors();

			// Twice the processor count, e.g. 8 worker threads on a 4-core machine.
			threadPoolCount = threadPoolCount*2;
			ExecutorPool executorPool = new ExecutorPool(threadPoolCount);

			StringBuilder sb = new StringBuilder();
			try {
				// i is the 1-based submission index; the task given i equal to the list size shows
				// "Completed !!" instead of its table name in the progress line.
				int i=0;
				for( String table: tableList ) {
					i++;
					// All tasks append to this one StringBuilder, so it is only read in the
					// finally block after the pool has been waited on.
					executorPool.submitTaskForWorker( new SupportTroubleshooting.CheckTableHealth( table, LOGGER, tableList.size(), i,sb));
				}
				executorPool.waitForTaskCompletion();
			} catch(Exception e) {
				// If submission or waiting throws, the pool is shut down instead, and the finally
				// block still reports whatever failures were already appended.
				executorPool.waitForWorkerPoolShutdown();
			} finally {
				String res = sb.toString();
				// An empty builder means no task recorded a failure; otherwise the "table : error"
				// lines follow the heading.
				if(res != null && !res.equals("")){
					res = "The Following Table(s) has/have problem in the preliminary test."+res+"\n";
				}else{
					res = "Everything is OK for initial Check\n";
				}
				ioHandler.print(LOGGER,res);
				// The pool is closed on both the normal and the failing path.
				executorPool.close();
			}

		}catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	

	/**
	 * Moves the next run time of the given schedule to a few seconds from now.
	 */
	public static void scheduleTime2RunNow(String scheduleName) {
		
		// The notice is printed before the lookup, so it appears even when the name turns out not
		// to exist.
		ioHandler.print(LOGGER,"Going to change the Next Schedule Time as Run Now for the scheduler "+scheduleName+", the schedule starts within 10 minutes\n");
		DataObject dObj = null;
		try {
			// Looks up the Schedule row by name; only the first row returned is used.
			Criteria crit = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, 0);
			dObj = CommonUtil.getPersistence().get("Schedule", crit);
			if(dObj.size("Schedule") >0){
				Row row  = dObj.getRow("Schedule");
				// The schedule's SCHEDULE_ID links it to its Task_Input row, whose SCHEDULE_TIME
				// is the value rewritten below.
				crit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), row.get("SCHEDULE_ID"), 0);
				dObj = CommonUtil.getPersistence().get("Task_Input", crit);
				row  = dObj.getRow("Task_Input");
				// The new time is 6000 ms, i.e. 6 seconds, after the current clock; it is
				// persisted by updating the row in the DataObject and then the DataObject itself.
				row.set("SCHEDULE_TIME", new Date(System.currentTimeMillis()+6000));
				dObj.updateRow(row);
				CommonUtil.getPersistence().update(dObj);
			}else{
				ioHandler.print(LOGGER,"Please Enter valid schedule name\n");
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			ioHandler.print(LOGGER,"Exception while updating the Schedule Time . Error is "+ex.getMessage()+"\n");
		}
	}
	
	/**
	 * Prints the count of OUs, groups, computers and users per source.
	 */
	public static void getObjectCountPerDomain(){
		LOGGER.info(SupportTroubleshooting.getBanner("Getting Object Counts per Domain"));
		// Each union branch tags its rows with a fixed object-type label, so the outer group by
		// yields one count per source and type, e.g. source 3 with 12 rows in
		// DSPUserGeneralDetails gives the row (3, User, 12).
		String query = "select source_id ,object_name, count(*) as count from (" +
				"(select 'OrganizationalUnit' as object_name,source_id from DSPOUDetails)"+
				" union all"+
				" (select 'Group' as object_name,source_id from DSPGroupGeneralDetails)"+
				" union all"+
				" (select 'Computer' as object_name,source_id from DSPComputerGeneralDetails)"+
				" union all"+
				" (select 'User' as object_name,source_id from DSPUserGeneralDetails)) as a group by source_id,object_name order by source_id, object_name asc";
		Connection conn = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try{
			conn = RelationalAPI.getInstance().getConnection();
			statement = conn.createStatement();
			resultSet = QueryUtil.executeQuery("Getting Object Details based on Domain", statement, query);	
			StringBuilder sb = new StringBuilder();
			sb.append("\nGetting object details based on domain \n");
			while(resultSet.next()){
				// source_id is read as text and parsed; when the source manager has no entry for
				// that id, the raw id is printed in place of a name.
				Long sourceId = Long.parseLong(resultSet.getString("source_id"));
				DspSource source = DspSourceManager.getInstance().getSource(sourceId);
				String sourceName = resultSet.getString("source_id");
				if(source != null){
					sourceName = source.getSourceName();
				}
				// Source name and object type are right-aligned in 40-character columns, followed
				// by the count.
				sb.append(String.format("%40s %40s %d\n", sourceName, resultSet.getString("object_name"), resultSet.getInt("count")));
			}
			ioHandler.print(LOGGER,sb.toString());
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			// Closed in finally so the result set, statement and connection are released even when
			// the query or a source lookup fails.
			QueryUtil.close(resultSet, statement, conn);
		}
	}

	/**
	 * Builds a five-line star frame with the message centred in the middle line, after five blank
	 * lines and before one. Each line is right-aligned to 110 characters, which indents the
	 * 80-character frame by 30 spaces. For "System Properties" (17 characters) the left space is
	 * (80-2-17)/2 = 30 and the right 31, so the middle line is 31+30+17+31+1 = 110 characters.
	 * Messages longer than 52 characters leave those paddings below the 13-character dividers, so
	 * that line grows wider than the frame.
	 */
	public static String getBanner(String msg) {
		char bannerChar = '*';
		String leftDivider = "----------|| ";
		String rightDivider  = " ||----------";
		int bannerLen = 80;
		int leftPadding = 30;
		int lineLen = leftPadding + bannerLen;

		int msgLen = msg.length();
		int dividerLen = leftDivider.length();
		int dividerLeftSpaceLen = (bannerLen - 2 - msgLen)/2;
		int dividerRightSpaceLen = bannerLen - 2 - msgLen - dividerLeftSpaceLen ;

		return String.format("\n\n\n\n\n%"+lineLen+"s\n%"+lineLen+"s\n%"+lineLen+"s\n%"+lineLen+"s\n%"+lineLen+"s\n\n"
				,StringUtils.rightPad("", bannerLen, bannerChar)
				,StringUtils.rightPad(bannerChar+"", bannerLen - 1, ' ') + bannerChar
				,StringUtils.leftPad(bannerChar+"", leftPadding + 1, ' ') + StringUtils.leftPad(leftDivider,dividerLeftSpaceLen,' ') + msg + StringUtils.rightPad(rightDivider,dividerRightSpaceLen,' ') + bannerChar
				,StringUtils.rightPad(bannerChar+"", bannerLen - 1, ' ') + bannerChar
				,StringUtils.rightPad("", bannerLen, bannerChar)
		);
	}
	
	/**
	 * Resolves folderName under prodHome and prints its size and entry count; a missing or
	 * non-directory path prints a notice and then the otherwise empty report.
	 */
	public static void getSizeOfFolder(String prodHome,String folderName) {
		long size = 0l, filesCount =0;
		StringBuilder sb = new StringBuilder();
		try {
			File folder = new File(prodHome, folderName);
			if (folder.exists() && folder.isDirectory()) {
				sb.append("\nDetails of the Folder : ").append(folderName);
				// sizeOfDirectory sums the folder recursively, while the count below covers only
				// direct children, files and subfolders alike.
				size = FileUtils.sizeOfDirectory(folder);
				// Bytes are divided by 1024 twice, e.g. 5242880 bytes prints 5.0 MB.
				sb.append("\nSize of Folder : ").append(String.valueOf((size /1024.0/1024.0))).append(" MB");
				filesCount = folder.listFiles().length;
				sb.append("\nFiles Count : ").append(String.valueOf(filesCount));
			} else {
				ioHandler.print(LOGGER,"\nThe folder " + folderName + " is not available");
			}

		} catch (Exception ex) {
			sb.append("\nError while getting details of folder ").append(folderName).append(", Error is ").append(ex.getMessage()).append("\n");
		}
		sb.append("\n");
		ioHandler.print(LOGGER,sb.toString());
	}

	
	public static void getDBSize(){
		ioHandler.print(LOGGER,"Getting the database size\n");
		StringBuilder sb = new StringBuilder();
		try{
			// pg_size_pretty turns the byte size of the current database into unit-labelled text,
			// so the report is one row with two columns.
			String query ="SELECT current_database() as DB_NAME, pg_size_pretty( pg_database_size(current_database()) ) as DB_SIZE;" ;
			// printQueryOutput catches its own errors and returns them as text, so a failure
			// normally arrives in sb rather than in this catch.
			sb = printQueryOutput(query);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		ioHandler.print(LOGGER,sb.toString());
	}
	
	/**
	 * To get Top 10 Space occupied Tables in the Database
	 */
	
	public static void getTop10SpaceOccupiedTables() {
		StringBuilder sb = new StringBuilder();
		sb.append("\nGoing to get Top 10 space occupied tables in the database");
		// total_size includes indexes and TOAST data, data_size is the main table only, and
		// external_size is their difference; rows are ordered by total and then data size, largest
		// first, and limited to 10.
		String query ="select schemaname as table_schema, relname as table_name, pg_size_pretty(pg_total_relation_size(relid)) as total_size, pg_size_pretty(pg_relation_size(relid)) as data_size, pg_size_pretty(pg_total_relation_size(relid) - pg_relation_size(relid)) as external_size from pg_catalog.pg_statio_user_tables order by pg_total_relation_size(relid) desc, pg_relation_size(relid) desc limit 10;";

		try{
			sb = printQueryOutput(query);
		}
		catch(Exception ex){
			ex.printStackTrace();
			sb.append("\nError while getting Top 10 Space occupied tables in the Database. \n\tError : ").append(ex.getMessage()).append("\n"); 
		}
		ioHandler.print(LOGGER,sb.toString());
	}
	
	/**
	 * Gives every column the same width, 100 divided by the column count with integer division,
	 * e.g. 3 columns yield "%33s%33s%33s\n" and 7 columns width 14 each. A column count of zero
	 * would throw ArithmeticException, which printQueryOutput catches.
	 */
	private static String getStrFormatPattern(int columnCount){
		int percent = 100/columnCount;
		StringBuilder ret = new StringBuilder();
		for(int i=0; i<columnCount;i++){
			ret.append("%").append(String.valueOf(percent)).append("s");
		}
		ret.append("\n");
		return ret.toString();
	}
	/**
	 * Runs the query and formats its column names and rows as text.
	 * @param query
	 */
	public static StringBuilder printQueryOutput(String query){
		StringBuilder sb = new StringBuilder();
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try{
			// Opens its own connection and statement on each call and closes them in finally, so
			// callers pass only SQL text.
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			resultSet = QueryUtil.executeQuery("Get Rows For Custom Query", statement, query);
			ResultSetMetaData rsmd = resultSet.getMetaData();
			int columnsNumber = rsmd.getColumnCount();
			// The pattern is built once from the column count, so the header and every row line up
			// in the same right-aligned widths.
			String formatPattern = getStrFormatPattern(columnsNumber);

			Object[] columnNames = new Object[columnsNumber];

			// JDBC columns are 1-based while the arrays are 0-based, hence the i-1.
			for(int i = 1; i <= columnsNumber; i++)
				columnNames[i-1]= rsmd.getColumnName(i);
			sb.append(String.format(formatPattern, columnNames));
			while (resultSet.next()) {
				Object[] columnValues = new Object[columnsNumber];
				for (int i = 1; i <= columnsNumber; i++) {
					// SQL NULL prints as an empty cell rather than the text "null".
					String columnValue = resultSet.getObject(i)==null?"":resultSet.getObject(i).toString();
					columnValues[i-1]= columnValue;
				}
				sb.append(String.format(formatPattern, columnValues));
			}
			sb.append("\n");

		}
		catch(Exception ex){
			ex.printStackTrace();
			// On failure the text gathered so far is kept, the error is appended, and the builder
			// is returned instead of throwing.
			sb.append("\nProblem while writing the output : Error is "+ex.getMessage()); 
		}
		finally{
			QueryUtil.close(resultSet, statement, connection);
		}
		return sb;
	}
	
	/**
	 * Health-check task for one table in corruptionCheck: it runs getRowCount, advances the
	 * progress display and records a line only when the check fails.
	 */
	static class CheckTableHealth implements Callable<Boolean> {

		String table;
		Logger logger;
		/**
		 * totalCount is the number of tables and processed this task's 1-based submission index;
		 * together they drive the progress display.
		 */
		int totalCount;
		int processed;
		/**
		 * Builder shared by every task of one corruptionCheck run.
		 */
		StringBuilder sb;
		CheckTableHealth(String table, Logger logger, int totalCount, int processed, StringBuilder sb){
			this.table = table;
			this.logger = logger;
			this.totalCount = totalCount;
			this.processed = processed;
			this.sb = sb;
		}

		/**
		 * Always returns null; the outcome travels only through the shared builder and the
		 * progress output, and any exception is printed and not rethrown.
		 */
		public Boolean call() throws Exception {
			
			try {
				String ret  = SupportTroubleshooting.getRowCount(table);
				String msg = "Processing "+table;
				if(processed == totalCount) {
					msg = "Completed !!";
				}
				ioHandler.printProgress(msg, totalCount, processed);
				// Anything other than the literal "OK" is the error message from getRowCount,
				// written as "table : message".
				if(! ret.equals("OK")){
					sb.append(String.format("%40s : %s\n", table,ret));
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}

			return null;
		}

	}
	
	/**
	 * Returns "OK" when a full COUNT(*) of the table completes, otherwise the exception message; a
	 * name that DatabaseMetaData does not list fails with "Invalid table name" before the count
	 * runs.
	 */
	public static String getRowCount(String tableName){
		String ret = "OK";
		String query = "SELECT COUNT(*) FROM "+tableName;
		Connection connection = null;
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		try{
			connection = RelationalAPI.getInstance().getConnection();
			DatabaseMetaData dbm = connection.getMetaData();
		    // check that the table exists
		    resultSet = dbm.getTables(null, null,  tableName , null);
		    // An empty getTables result means no table matched the name as a pattern, with no
		    // catalog, schema or type filter, so the count is never attempted.
		    if (!resultSet.next()) {
		    	throw new Exception("Invalid table name");
		    } 
		    preparedStatement = connection.prepareStatement(query);
		    // JDBC timeout in seconds: a count running longer than 10 seconds fails, and the
		    // driver's message becomes the returned result.
		    preparedStatement.setQueryTimeout(10);
		    LOGGER.info("Executing Query :: "+query);
		    // The count itself is not read; only whether the full scan finishes without error
		    // matters.
		    preparedStatement.executeQuery();
		}
		catch(Exception e){
			LOGGER.info("Problem while executing the query: "+query);
			e.printStackTrace();
			ret = e.getMessage();
		}
		finally{
			
			QueryUtil.close(resultSet, preparedStatement, connection);
		}
		return ret;
	}

	/**
	 * Returns -1 when QueryUtil throws, so callers can tell a failure from a real count of zero.
	 */
	public static int getRowsCount(String query) {
		Integer count = -1;
		try{
			count = QueryUtil.getRowsCount(query);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Only the first DspAgentMSIDetails row with this agent name is used, and its AGENT_MSI_ID is
	 * the key passed to AgentManager; errors reach the caller, as the method declares Exception.
	 */
	public static void getAgentDetails(String agentName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("DspAgentMSIDetails", "AGENT_NAME"), agentName, 0);
		DataObject dObj = CommonUtil.getPersistence().get("DspAgentMSIDetails", criteria);
		if(!dObj.isEmpty()) {
			Row row = dObj.getFirstRow("DspAgentMSIDetails");
			AgentObject agentObj = AgentManager.getInstance().getAgentObject((Long) row.get("AGENT_MSI_ID"));
			JSONObject obj = new JSONObject();
			// Requests the agent's info with the registry flag set; the returned JSON is printed
			// whole.
			obj.put("registry", Boolean.TRUE);
			JSONObject result = agentObj.getAgentInfo(obj);
			ioHandler.println( "result is -" +result);
		} else {
			ioHandler.println( "Specified agent name not found -"+agentName);
		}
	}

	/**
	 * Prints the file count under the processed folder, grouped by table for files since yesterday midnight.
	 */
	public static void processedFilesCheck(){
		// The folder is server.home/eventdata/processed; the first count covers every entry, the
		// second, in displayFiles, only recent files.
		String home = System.getProperty("server.home")+File.separator+"eventdata"+File.separator+"processed";
		File directory = new File(home);
		ioHandler.print(LOGGER,"\nAll Files count under processed Folder "+directory.listFiles().length);
		// With acceptOlder set to false, AgeFileFilter keeps only files newer than the cutoff from
		// getCutOffDate.
		SupportTroubleshooting.displayFiles(directory,new AgeFileFilter(SupportTroubleshooting.getCutOffDate(), false));
	}

	/**
	 * Groups the filtered files by the part of the name before the first underscore, e.g.
	 * "Foo_123.txt" counts toward "Foo", while a name without an underscore counts under its full
	 * name. Groups print in ascending order of count, so the largest group comes last.
	 */
	public static void displayFiles(File directory, FileFilter fileFilter){
		int totalFileCount = 0;
		HashMap<String, Integer> categoryCount = new HashMap<String, Integer>(); 
		File[] files = directory.listFiles( fileFilter );
		for( File file : files ) {
			String fileName = file.getName();
			String[] tableName = fileName.split("_");
			int count = (categoryCount.get(tableName[0]) != null) ? categoryCount.get(tableName[0])  : 0;
			categoryCount.put(tableName[0], count+1);
			totalFileCount++;
		}
		ioHandler.print(LOGGER,"\nFiles count under processed Folder after Yesterday 12a.m. is "+totalFileCount);
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("\n\n%48s\n%48s\n","Table Based Processed File(s)","-----------------" ));
		categoryCount = sortByValue(categoryCount);
		Set key = categoryCount.keySet();
		for(Object obj : key){
			String tableName = (String) obj;
			sb.append(String.format("%40s : %s\n", tableName,categoryCount.get(tableName)));
		}
		sb.append("\n\n");
		ioHandler.print(LOGGER,sb.toString());
	}

	/**
	 * @return the start of yesterday
	 */
	private static Date getCutOffDate() {
		// Uses the default time zone: called at 14:30 on the 15th, it returns 00:00:00.000 on the
		// 14th.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
		cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));
		cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
		Date cutoffDate = cal.getTime();
		return cutoffDate;
	}
	/**
	 * @param hm
	 * @return a copy of the map ordered by ascending value
	 */
	public static HashMap<String, Integer> sortByValue(HashMap<String, Integer> hm){
		// Collections.sort is stable, so equal counts keep the order of the source map's entry
		// set.
		List<Map.Entry<String, Integer> > list = new LinkedList<Map.Entry<String, Integer> >(hm.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<String, Integer> >() {
			public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
				return (o1.getValue()).compareTo(o2.getValue());
			}
		});
		// A LinkedHashMap keeps insertion order, which here is the sorted order, while still
		// matching the HashMap return type; the input map is left unchanged.
		HashMap<String, Integer> temp = new LinkedHashMap<String, Integer>();
		for (Map.Entry<String, Integer> aa : list) {
			temp.put(aa.getKey(), aa.getValue());
		}
		return temp;
	}
	
	/*
	 * To print the Agent Details
	 */

	public static void showAllAgentDetails() throws Exception {
		// One line per agent ID with name, installed version, installed flag and agent ID; nothing
		// is printed until the loop ends, so an exception produces no partial output and reaches
		// the caller.
		ArrayList<Long> agentIds = AgentManager.getInstance().getAllAgentIDs();
		StringBuilder sb = new StringBuilder();
		for(Long id : agentIds) {
			AgentObject obj = AgentManager.getInstance().getAgentObject(id);
			sb.append(
				String.format("%25s %10d %b %5d\n",
							obj.getAgentName(),
							obj.getInstalledVersion(),
							obj.getIsAgentInstalled(),
							obj.getAgentID()
							)
			);
		}
		ioHandler.print(LOGGER,sb);
		
	}
	/*
	 * Prints the current troubleshooting state of the given agent.
	 */
	
	@SuppressWarnings("unchecked")
	public static void troubleShootAgent(String serverName) throws Exception {
		// An unknown server name gives no ID; the method prints a notice and stops.
		Long agentId = AgentManager.getAgentID(serverName);
		if(agentId == null) {
			ioHandler.print(LOGGER,"Invalid agent name");
			return;
		}
		JSONObject searchobj = new JSONObject();
		searchobj.put("AGENT_ID", agentId);
		// Queries the current troubleshooting state of the AGENT group, filtered by AGENT_ID, and
		// prints it as raw JSON.
		JSONObject result = DspTroubleshootManager.getInstance().getCurrentState(DspTroubleshootGroupName.AGENT, searchobj);
		printJSON(result);
		
	}

	private static void printJSON(JSONObject result) {
		ioHandler.println(LOGGER,result.toString());
	}

	public static void gettingDBConfigSettngs(){
		LOGGER.info(SupportTroubleshooting.getBanner("Get Configured Database defualt Settings."));
		StringBuilder sb = new StringBuilder();
		try{
			// Every row of pg_settings with its unit and category; this report goes to the log
			// only, not to ioHandler.
			String query = "select name, setting, unit, category from pg_settings" ;
			sb = printQueryOutput(query);
			LOGGER.info(sb.toString());
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public static void getTableColumnDetails(){
		LOGGER.info(SupportTroubleshooting.getBanner("Rows of TableDetails and ColumnDetails Tables. "));
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		String query = "select table_id, table_name from tabledetails";
		try{
			// One statement serves all three queries; under JDBC, executing it again closes the
			// previous result set, so only the last one is left for the finally block to close.
			connection = RelationalAPI.getInstance().getConnection();
			statement = connection.createStatement();
			StringBuilder sb = new StringBuilder();
			resultSet = QueryUtil.executeQuery("Getting TableDetails", statement, query);	
			// All three reports are logged only; the console gets just the pointer to the log file
			// printed at the end.
			sb.append(String.format("\n%50s%50s\n", "TABLE_ID", "TABLE_NAME"));
			while(resultSet.next()){
				sb.append(String.format("%50s%50s\n", resultSet.getString("TABLE_ID"), resultSet.getString("TABLE_NAME")));
			}
			LOGGER.info(sb.toString());
			sb = new StringBuilder();
			query = "select c.table_id, column_id, table_name , column_name from tabledetails t join columndetails c on t.table_id=c.table_id order by column_id";
			resultSet = QueryUtil.executeQuery("Getting TableDetails along with ColumnDetails", statement, query);
			sb.append("\n Getting TableDetails along with ColumnDetails\n");
			sb.append(String.format("%25s%25s%25s%25s\n","TABLE_ID","COLUMN_ID", "TABLE_NAME","COLUMN_NAME"));
			while(resultSet.next()){
				// TABLE_ID and COLUMN_ID are read as longs so that %d applies; the names stay
				// strings.
				sb.append(String.format("%25d%25d%25s%25s\n",resultSet.getLong("TABLE_ID"), resultSet.getLong("COLUMN_ID"), 
						resultSet.getString("TABLE_NAME"), resultSet.getString("COLUMN_NAME")));
			}
			LOGGER.info(sb.toString());
			
			sb = new StringBuilder();
			// Lists the tables actually present in the public schema, printed after the
			// tabledetails rows above.
			query = "select schemaname,tablename as name from pg_tables where schemaname='public'";
			resultSet = QueryUtil.executeQuery("Getting TableDetails from DB information_schema", statement, query);
			sb.append("\n Getting Table Details from Database meta data\n");
			while(resultSet.next()){
				sb.append(String.format("%50s%50s\n", resultSet.getString("schemaname"),resultSet.getString("name")));
			}
			LOGGER.info(sb.toString());
		}catch(Exception ex){
			ex.printStackTrace();
			ioHandler.print(LOGGER,"\nException while getting TableDetails, ColumnDetails table, Error is "+ex.getMessage());
		}
		finally{
			QueryUtil.close(resultSet, statement, connection);
		}
		// Printed on every path, including after an exception.
		ioHandler.print("\nThe output is available in the logs ,log name likes SupportTroubleshootinglog_<today>.txt\n");
	}
	
	public static void getCreateTableSyntax(String tableName){
		StringBuilder sb = new StringBuilder();
		sb.append("\n Going to get the Create Table Syntax for the table ").append(tableName).append("\n");
		// The DDL text comes from MoveRecreateTableHandler for the current database server name
		// and is printed as returned.
		String syntax = MoveRecreateTableHandler.getInstance().getPSQLCreateTableSyntax(tableName, CommonUtil.getDBServerName());
		sb.append(syntax).append("\n");
		ioHandler.print(LOGGER,sb.toString());
	}
	
	/**
	 * Not implemented; only prints a notice.
	 * @param cmdStr
	 * @param processArgumentIdx
	 * @throws IOException
	 */
	public static void processRunQuery(String cmdStr[], int processArgumentIdx) throws IOException {
		ioHandler.print(LOGGER, String.format("\n%s\n\n", " # Command not implemented!"));
	}
	
	public static void duplicateFolderCheck(){
		// Scans the entries directly under server.home/Tmp, files and folders alike.
		String eventData = System.getProperty("server.home")+File.separator+"Tmp";
		StringBuilder sb = new StringBuilder();
		try{
			File directory = new File(eventData);
			File[] listFiles = directory.listFiles();
			for(int i=0; i<listFiles.length; i++){
				File file = listFiles[i];
				// Names are lowercased first, so the suffix test ignores case: "AuditTemp" and
				// "AuditTempOld" are skipped as expected, while "AuditTemp_old" is listed;
				// ra_audit_files is also skipped.
				String folderName = file.getName().toLowerCase();
				if(!(folderName.endsWith("temp") || folderName.endsWith("tempold") || folderName.endsWith("_temp") || folderName.endsWith("tempv") || folderName.endsWith("tempoldv")) && !folderName.equals("ra_audit_files")){
					sb.append("\t*\t").append(folderName).append("\n");
				}
			}
			String res = sb.toString();
			// An empty builder means every entry had one of the expected names.
			if(res != null && !res.equals("")){
				res = "The following renamed folders are available inside tmp directory\n"+res;
			}else{
				res = "No renamed folders under tmp directory\n";
			}
			ioHandler.print(LOGGER,res);
		}catch(Exception ex){
			ex.printStackTrace();
			ioHandler.print(LOGGER,"Exception while checking duplicate Folder under eventdata :: "+ex.getMessage());
		}
	}
	
	/**
	 * Prints the file count and total size of the given location.
	 * @param displayName
	 * @param location
	 */
	public static void checkFilesCountAndSize(String displayName, String location, ArrayList<String> fileNameContainsList) {
		try {
			// Count and size come from FileUtil under the keys fileCount and size, both read as
			// Long.
			HashMap<String, Object> fileSizeCountMap= FileUtil.getFilesCountAndSize(location,fileNameContainsList, Integer.MAX_VALUE);
			Long count = (Long) fileSizeCountMap.get("fileCount");
			Long size = (Long) fileSizeCountMap.get("size");
			StringBuilder sb = new StringBuilder();
			sb.append("\n Name- ");
			sb.append(displayName);
			sb.append("\n Count- ");
			sb.append(count.toString());
			sb.append("\n Size- ");
			// Bytes are divided by 1024 twice, e.g. 1048576 bytes prints 1.0 MB.
			sb.append(String.valueOf(size /1024.0/1024.0)+" MB");
			sb.append("\n");
			String res = sb.toString();
			// A count of zero or less replaces the whole report with a one-line notice naming the
			// location.
			if(count != null && count <= 0) {
				res = displayName + " \t\t No file present on this folder -"+location+"\n";
			}
			ioHandler.print(LOGGER,res);
		} catch (Exception ex) {
			ex.printStackTrace();
			ioHandler.print(LOGGER,"Exception while calculating file size and count :: "+ex.getMessage());
		}
	}

	/**
	 * Lists duplicate or unexpected jars in the lib folder.
	 */
	public static void checkUnwantedFilesAvailable() {
		StringBuilder sb = new StringBuilder();
		String libFolderHome = System.getProperty("server.home") + File.separator + "lib";
		File libFolder = new File(libFolderHome);
		boolean isDupJarAvailable = false;
		sb.append("Check duplicate / unwanted jars available in lib folder\n");
		// Lists server.home/lib; each entry is tested against the known jar stems below.
		for (final File file : libFolder.listFiles()) {
			String fileName = file.getName();
			// A file is flagged when it carries a known jar stem but is not that exact jar, e.g.
			// "CalvoDexFAPClient-copy.jar". CalvoDexDSPCasbOp.jar also contains the
			// DSPCasb stem, so it is allowed explicitly in that clause.
			if (
					(fileName.contains("CalvoDexFAPStartUp") && !fileName.equals("CalvoDexFAPStartUp.jar"))
					|| (fileName.contains("CalvoDexFAPService") && !fileName.equals("CalvoDexFAPService.jar"))
					|| (fileName.contains("CalvoDexCasbDD") && !fileName.equals("CalvoDexCasbDD.jar"))
					|| (fileName.contains("CalvoDexCasbOpDD") && !fileName.equals("CalvoDexCasbOpDD.jar"))
					|| (fileName.contains("CalvoDexDSPCasb") && (!fileName.equals("CalvoDexDSPCasb.jar") && !fileName.equals("CalvoDexDSPCasbOp.jar")))
					|| (fileName.contains("CalvoDexFAPClient") && !fileName.equals("CalvoDexFAPClient.jar"))
					|| (fileName.contains("CalvoDexFAPServer") && !fileName.equals("CalvoDexFAPServer.jar"))
					|| (fileName.contains("tika-app") && !fileName.equals("tika-app-1.23.jar")) ){
				isDupJarAvailable = true;
				sb.append(fileName).append("\n");
			}
			if(fileName.contains("postgresql_jdbc4.jar") && fileName.contains("jtds-1.2.4.jar")){
				isDupJarAvailable = true;
				sb.append(fileName).append("\n");
			}

		}
		// The all-clear line is added only when no entry was flagged.
		if(!isDupJarAvailable){
			sb.append("\t Everything is fine \t\n");
		}
		ioHandler.print(LOGGER,sb.toString());
	}
	
	
	/**
	 * Prints the system params row and the database connection URL.
	 */
	public static void getInstalledMachineDetails(){

		LOGGER.info(SupportTroubleshooting.getBanner("To get Datasecurity Plus installed Machine Details"));
		StringBuilder sb = new StringBuilder();
		Connection conn = null;
		try{
			// Reads the whole table with no criteria; only the first row is printed, one "column :
			// value" line per column.
			DataObject dObj = CommonUtil.getPersistenceLite().get(TABLE_INSTALLED_MACHINE, (Criteria)null);
			if(dObj.size(TABLE_INSTALLED_MACHINE) > 0){
				Row row = dObj.getRow(TABLE_INSTALLED_MACHINE);
				List<String> columns = row.getColumns();
				for(int i=0; i<columns.size(); i++){
					sb.append(String.format("%40s : %s\n", columns.get(i), row.get(columns.get(i))));
				}
			}
			else{
				sb.append("Cannot Get the Machine Details from Database");
			}
			sb.append("\n\n");
			// A separate connection is opened only for its metadata URL and is closed in finally,
			// with no result set or statement to close.
			conn = RelationalAPI.getInstance().getConnection();
			DatabaseMetaData dmd = conn.getMetaData();
			sb.append("\n").append(String.format("%40s : %s\n", "Connection Url", dmd.getURL()));

		}catch(Exception ex){
			ex.printStackTrace();
			sb.append("Error while getting Machine Details from DB . Error is : "+ex.getMessage());
		}
		finally{
			QueryUtil.close(null, null, conn);
		}
		ioHandler.print(LOGGER,sb.toString());
	}

	public static void allBasicConfiguration() {
	}

	public static void getFeatureStatus(){
		
		ioHandler.print(LOGGER,"Getting feature status\n");
		StringBuilder sb = new StringBuilder();
		try{
			// Each row is prefixed with a literal table_name column ahead of every column of
			// DspSystemParams; with 100/column-count widths, many columns make each cell narrow.
			String query ="select 'DspSystemParams' as table_name,* from DspSystemParams";
			sb = printQueryOutput(query);
			ioHandler.print(LOGGER,sb.toString());
			ioHandler.print("\nThe output is available in the logs ,log name likes SupportTroubleshootinglog_<today>.txt\n");

		}
		catch(Exception ex){
			ex.printStackTrace();
			ioHandler.print(LOGGER,"\nProblem while getting the Feature Status Settings. Error is "+ex.getMessage());
		}
	}
	

	/**
	 * Prints the latest audit entry of each scheduled task, excluding a fixed set of tasks.
	 */
	@SuppressWarnings({ "unchecked", "resource" })
	public static void getSchedulersAndItsStatus(){
		ioHandler.print(LOGGER,SupportTroubleshooting.getBanner("To get DataSecurity Plus installed Machine Details"));
		StringBuilder sb = new StringBuilder();
		try{
			// The subquery keeps the highest audit_id per task_name, i.e. the newest audit entry
			// of each task, skipping the listed tasks; the outer query strips the
			// 'adap.Schedule.schedule_name.' prefix from the name.
			String query = "select  replace(schedule_name,'adap.Schedule.schedule_name.','') as schedule_name,schedule_start_time, schedule_finish_time,scheduled_time from schedule_audit where audit_id in (select max(audit_id) from schedule_audit where task_name not in('archive-task1','FWBackupTask','EventUpdate','ReportScheduler','MSEventUpdate','METrackTask') group by task_name) order by schedule_name;";
			sb = printQueryOutput(query);
		}
		catch(Exception ex){
			ex.printStackTrace();
			sb.append("Error while getting Schedulers Details . Error is "+ex.getMessage());
		}
		ioHandler.print(LOGGER,sb.toString());
	}

	public static void printAllFileFolderSize(String path) throws Exception{
		// Null, empty or whitespace-only paths are rejected with an exception.
		if(path == null || path.trim().length() == 0) {
			throw new Exception("Path is empty. Provide valid path");
		}

		File file = new File(path);
		// File.list returns null when the path is not a readable directory, which is the case the
		// "Folder is empty" branch reports; a real empty folder prints only the heading.
		String files[] = file.list();
		
		ioHandler.print(LOGGER, "\n\n Folders size on path - "+path + "\n");
		String location = null;
		if (files!= null) {
			for (int i= 0; i< files.length; i++) {
				String childFile = files[i];
				location = (path + File.separator + childFile);
				File chileFile = new File(location);
				// Subfolders get a count and size report through checkFilesCountAndSize with no
				// name filter, while plain files print their own size in MB.
				if (chileFile.isDirectory()){
					SupportTroubleshooting.checkFilesCountAndSize(childFile, location, null);
				} else{
					ioHandler.print(LOGGER,
							chileFile.getName() + "  " + 
									String.valueOf((chileFile.length()/1024.0/1024.0)) + " MB" +"\n");
				}
			}
		} else {
			ioHandler.print(LOGGER, "Folder is empty");
		}
	}
	
}
