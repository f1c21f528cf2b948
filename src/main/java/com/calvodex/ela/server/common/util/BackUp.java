/*
 * Backs up the application database as SQL INSERT scripts, one file per table, and zips them with
 * a small XML descriptor, using a Swing wizard to choose how much data to keep. The constructor
 * connects and records which columns are of SCHAR type. main then calls process(String), which
 * opens the log, creates a timestamped backup directory, reads the build number and table list,
 * and builds the window. Clicking start runs preBackup, which in the two reduced modes edits
 * MetaTable and deletes old rows in the live database and prunes tableNames. process() then dumps
 * each remaining table with dumpTable, zips the files, deletes the temporaries and closes
 * everything. These steps share conn, tableNames, backupDir, the dialect flags and the log writer,
 * so they must run in that order.
 */
package com.calvodex.ela.server.common.util;

import com.adventnet.la.tools.ConnectionUtil;
import com.calvodex.ela.server.security.encryption.ELAEncryptionAPI;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;

/**
 * The frame is the wizard window itself; initComponents adds every control straight to it with
 * fixed bounds.
 */
public class BackUp extends JFrame
{
	/**
	 * Auto-flushing console writer shared by all static and instance code. Inside dumpTable a
	 * local BufferedWriter also named out hides it.
	 */
	private static PrintWriter out = new java.io.PrintWriter(System.out, true);

	/**
	 * Static retry counter for dumpTable, shared across tables. It is raised on each failed query
	 * and reset to 1 after a table is written, and dumpTable gives up once it reaches 3. A table
	 * therefore gets its first try plus two reconnect retries.
	 */
	private static int attempt = 1;
	private Connection conn=null;
	private String separator = java.io.File.separator;
	private String backupDir = null;
	private String backupFileName = null;
	private java.io.BufferedWriter logout = null;
	/**
	 * Raw list from ConnectionUtil.getTableList. preBackup prunes it; startBackup, endBackup and
	 * deleteAllTempFiles walk it; createBuildInfoXml records its size before any pruning.
	 */
	private List tableNames = null;
	/**
	 * Cached by the first getConnection call; later calls reuse it without reading the server name
	 * again.
	 */
	private String dbserver = null;
	private String dbname="unknown";
	/**
	 * Dialect flags set by getConnection. Most SQL branches treat "neither MySQL nor Postgres" as
	 * SQL Server syntax; only getScharQuery reads isMssql.
	 */
	private boolean isMysql = false;
	private boolean isPostgres = false;
	private boolean isMssql = false;

	/**
	 * Gates the table loop in startBackup and the .sql entries in endBackup.
	 */
	private boolean dbbackupstatus = true;
	/**
	 * Cleared whenever dumpTable has to reconnect; read through getDBHealthStatus.
	 */
	private boolean dbhealthstatus = true;
	/**
	 * Maps a lower-case table name to the upper-case names of its SCHAR columns; filled by
	 * addScharTables.
	 */
	private Hashtable<String,ArrayList<String>> scharTable=new Hashtable();
	/**
	 * Build number text from initBackup; getScharQuery parses it as an int to choose decryption
	 * SQL.
	 */
	private String build = "";
	/**
	 * Tables kept out of configuration-only backups and trimmed by age in the selected-days mode,
	 * in addition to the MetaTable lookup tables.
	 */
	private String[] otherDataTables = {"LAAlertAudit"};

	private JPanel  backUpPanel;
	private JLabel dbTypeLabel;
	private JComboBox dbType;
	private JTextArea dbSizeDesc;
	private JRadioButton onlyConfig;
	private JTextArea onlyConfigDesc;
	private JRadioButton configAndData;
	private JTextArea configAndDataDesc;
	private JLabel selDaysLabel;
	private JComboBox selDays;
	private JRadioButton entireData;
	private JTextArea entireDataDesc;
	private JToggleButton startButton;
	/**
	 * Static cache so the key is fetched from the database at most once per JVM, on the first
	 * getScharQuery call.
	 */
	private static String scharEncryptionKey = null;

	/**
	 * Column names that must be double-quoted in the MySQL aes_decrypt select list. They are
	 * compared against upper-cased names.
	 */
	private ArrayList mysqlReservedKeys = new ArrayList(Arrays.asList(new String[] {"KEY"}));

	/**
	 * Whole-name, case-insensitive match of LAAlertAudit followed by at least one digit or
	 * underscore. The plain name LAAlertAudit does not match, so it is still dumped.
	 */
	private static Pattern laAlertAuditTables = Pattern.compile("LAAlertAudit[0-9_]+", Pattern.CASE_INSENSITIVE);
	
	/**
	 * addScharTables opens conn through getConnection here, so server.home must already be set.
	 * initBackup later opens a new connection into the same field.
	 */
	public BackUp() {
		backUpPanel = new JPanel();
		addScharTables();
	}

	/**
	 * Type names whose values dumpTable writes as quoted N'...' literals. This includes datetime,
	 * timestamp and bytea. The match ignores case, and a null or unknown type gives false.
	 */
	private static boolean isTextColumn(String type)
	{
		boolean result = false;

		if("varchar".equalsIgnoreCase(type) || "nvarchar".equalsIgnoreCase(type) || "citext".equalsIgnoreCase(type))
			result=true;
		else if("char".equalsIgnoreCase(type) || "nchar".equalsIgnoreCase(type) || "bytea".equalsIgnoreCase(type))
			result=true;
		else if("text".equalsIgnoreCase(type) || "ntext".equalsIgnoreCase(type))
			result=true;
		else if("datetime".equalsIgnoreCase(type) || "timestamp".equalsIgnoreCase(type))
			result=true;

		return result;
	}

	/**
	 * True only for the text and ntext type names, ignoring case.
	 */
	private static boolean isNTextColumn(String type) {
		boolean result = false;

		if("text".equalsIgnoreCase(type) || "ntext".equalsIgnoreCase(type))
			result=true;
		return result;
	}

	/**
	 * Doubles single quotes so the value can sit inside a SQL string literal, e.g. O'Neil becomes
	 * O''Neil. A null value is returned as null.
	 */
	private static String format(String s)
	{
		if (s==null)
			return null;
		return s.replaceAll("'","''");
	}

	/**
	 * Reads the properties file relative to the working directory. A load failure is printed and
	 * swallowed, so a missing file or key returns null. That null reaches the build field, where
	 * getScharQuery's int parse would then fail.
	 */
	public static String getBuildNumber() throws Exception
	{
		String build_file = "troubleshooting/build.properties";
		java.io.FileInputStream fi = null;
		java.util.Properties build_prop = new java.util.Properties();
		try
		{
			fi = new java.io.FileInputStream(new java.io.File(build_file));
			build_prop.load(fi);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally {
			try{
				if(fi != null){
					fi.close();
				}
			}
			catch(Exception ignore){}
		}

		String buildNumber = (String)build_prop.get("buildnumber");
		out.println("Build Number from Installation :::::"+buildNumber);
		return buildNumber;
	}

	/**
	 * HOME_DIR must be set, because System.setProperty rejects a null value. server.home has to
	 * exist before the constructor, which reads it through getConnection.
	 */
	public static void main(String[] args) throws Exception {
		  System.setProperty("server.home", System.getenv("HOME_DIR"));
		  BackUp obj = new BackUp();
		  try{
			  // Init must come before the window is sized and shown, because initComponents
			  // creates all the controls there.
			  obj.process("init");
			  obj.setLocation(300,150);
			  obj.setSize(400,520);
			  obj.setVisible(true);
			  obj.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		  }
		  catch(Exception e){
			  e.printStackTrace();
		  }
	}

	/**
	 * The argument is not read. initBackup runs first because initComponents needs conn, the
	 * dialect flags and the open log.
	 */
	public void process(String argment) throws Exception{
		try{
			initBackup();
			initComponents();
		}
		catch(Exception e)
		{
			throw e;
		}
	}

	/**
	 * Dumps the chosen tables and zips them. The finally block always deletes the temporary files,
	 * writes the stop time, closes the log and connection and shuts the database down, even when
	 * the dump throws. The completion message is printed in every case.
	 */
	public void process() throws Exception
	{
		try
		{
			startBackup();
			endBackup();
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			deleteAllTempFiles();
			out.println("\n");
			out.println("\n\nBackup process is completed successfully");
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			java.util.Date date = new java.util.Date();
			logout.write("\n\nThe stop time is"+dateFormat.format(date));
			if(logout!=null)
			{
				logout.flush();
				logout.close();
			}

			// The connection is closed only if it is still open; shutDownDB runs either way.
			if(conn!=null)
			{
				if(!conn.isClosed())
					conn.close();
			}

			ConnectionUtil.shutDownDB();
		}
	}

	public boolean getDBHealthStatus(){
		return dbhealthstatus;
	}

	private List getAllTables() throws Exception
	{
	  return ConnectionUtil.getTableList();
	}

	/**
	 * Order matters here. getConnection sets the dialect flags, and the log is opened before
	 * getBackupDir, which writes to it. The table list is read before createBuildInfoXml, which
	 * records its size. The file name is built after createBuildInfoXml, because that call sets
	 * dbname.
	 */
	protected void initBackup() throws Exception
	{
		try{
		   out.println("Starting....");
		   conn = getConnection();
		   // The log goes to the working directory, and FileOutputStream without append truncates
		   // it on every run.
		   java.io.File logfile = new java.io.File("EventLog_Analyzer_backup.log");
		   logout = new java.io.BufferedWriter(new java.io.OutputStreamWriter(new java.io.FileOutputStream(logfile), "UTF8"));
		   backupDir = getBackupDir();
		   if (!(new java.io.File(backupDir)).isDirectory())
			 (new java.io.File(backupDir)).mkdirs();

		   String build_number = getBuildNumber();
		   build = build_number;
		   tableNames = getAllTables();
		   createBuildInfoXml(build_number);
		   backupFileName = getBackupFileName(build_number);
		   logout.write("\t\t\t\t EventLog Analyzer [" + build_number + "] backup log\n");
		   logout.write("\t\t\t*************************************************************\n");
		}
		catch(Exception e){
		   e.printStackTrace();
		   throw e;
		}
	}

	/**
	 * Acts on the selected radio button, and changes the live database before anything is dumped.
	 * Configuration-only marks every MetaTable lookup table as unwanted. Selected-days marks only
	 * lookup tables that ended before the cutoff, and deletes older rows from the rest.
	 * Whole-database matches neither branch, so every table is kept. Any exception is printed and
	 * swallowed, so the backup goes on with whatever pruning was already done.
	 */
	protected void preBackup(){
		out.println("\n\nPreparing to take backup the database........\n\n");
		ArrayList unWantedTables = new ArrayList();
		ArrayList lowerUnWantedTables = new ArrayList();
		Statement stmt = null;
		ResultSet rs = null;
		PreparedStatement preparedStatement =null;
		try{
			stmt = conn.createStatement();
			// For a Swing toggle button, getSelectedObjects returns null when the button is not
			// selected.
			Object[] configObj = (Object[]) onlyConfig.getSelectedObjects();
			if(configObj != null)
			{
				logout.write("\nBackup Type ::::::: Only Configurations");

				// Names are kept both as stored and lower-cased, because removeAll matches case
				// exactly and tableNames may hold either form.
				rs = stmt.executeQuery("select LOOKUP_TABLENAME from MetaTable");
				while(rs.next()){
					unWantedTables.add(rs.getString("LOOKUP_TABLENAME"));
					lowerUnWantedTables.add(rs.getString("LOOKUP_TABLENAME").toLowerCase());
				}
				rs = null;
				for(int i=0;i<otherDataTables.length;i++){
					unWantedTables.add(otherDataTables[i]);
					lowerUnWantedTables.add(otherDataTables[i].toLowerCase());
				}
				// A full copy of MetaTable goes into MetaTable_tmp before rows are deleted. The
				// Postgres, MySQL and SQL Server branches do the same steps in each dialect.
				if(isPostgres){
					stmt.execute("drop TABLE IF EXISTS MetaTable_tmp");
					stmt.execute("create table if not exists MetaTable_tmp (like MetaTable including all)");
					stmt.execute("insert into MetaTable_tmp (select * from MetaTable)");
					// Deletes rows whose END_TIME is not the epoch value (MySQL compares with 0)
					// and rows whose lookup name contains trend_sa. The kept rows get the current
					// time as START_TIME.
					stmt.execute("delete from MetaTable where END_TIME!='1970-01-01 00:00:00' or LOOKUP_TABLENAME like '%trend_sa%'");
					stmt.execute("update MetaTable set START_TIME = localtimestamp(0)");
				}
				else if(isMysql){
					stmt.execute("drop TABLE IF EXISTS MetaTable_tmp");
					stmt.execute("create table if not exists MetaTable_tmp like MetaTable");
					stmt.execute("insert into MetaTable_tmp (select * from MetaTable)");
					stmt.execute("delete from MetaTable where END_TIME!=0 or LOOKUP_TABLENAME like '%trend_sa%'");
					stmt.execute("update MetaTable set START_TIME = now()");
				}
				else{
					stmt.execute("IF EXISTS(select * from sysobjects where name='MetaTable_tmp') DROP TABLE MetaTable_tmp");
					stmt.execute("if not exists (select * from sysobjects where name='MetaTable_tmp' and xtype='U') select * into MetaTable_tmp from MetaTable");
					stmt.execute("delete from MetaTable where END_TIME!='1970-01-01 00:00:00' or LOOKUP_TABLENAME like '%trend_sa%'");
					stmt.execute("update MetaTable set START_TIME = GETDATE()");
				}

				// The AuditID sequence is reset only when its SeqGenState row exists;
				// AlertStatusId is always set to 300.
				rs = stmt.executeQuery("select CURRENTBATCHEND from SeqGenState where SEQNAME='LAAlertAudit.AuditID'");
				if(rs.next()) {
					stmt.execute("update SeqGenState set CURRENTBATCHEND = '300' where SEQNAME='LAAlertAudit.AuditID'");
				}
				rs = null;
				stmt.execute("update SystemConfigurations set CONF_VALUE = '300' where CONF_NAME='AlertStatusId'");
			}

			Object[] configDataObj = (Object[]) configAndData.getSelectedObjects();
			if(configDataObj != null)
			{
				// The day count comes from a fixed 1 to 10 combo and is placed directly into the
				// SQL. For 3 days on Postgres, timeString is "where END_TIME < (localtimestamp(0)
				// -INTERVAL '3' DAY) and END_TIME!='1970-01-01 00:00:00'".
				String selectedDays = (String) selDays.getSelectedItem();
				String timeString = "";
				String truncateTrend = "";
				String truncateAlert = "";
				String truncateBase = "";
				logout.write("\nBackup Type ::::::: Configurations and selected days data");
				logout.write("\nNo. of days selected ::::::: "+selectedDays);
				if(isPostgres){
					   stmt.execute("drop TABLE IF EXISTS MetaTable_tmp");
					   stmt.execute("create table if not exists MetaTable_tmp (like MetaTable including all)");
					   stmt.execute("insert into MetaTable_tmp (select * from MetaTable)");
					   // Lookup tables whose END_TIME is before the cutoff are left out of the
					   // backup entirely.
					   timeString = "where END_TIME < (localtimestamp(0) -INTERVAL '"+selectedDays+"' DAY) and END_TIME!='1970-01-01 00:00:00'";

					   rs = stmt.executeQuery("select LOOKUP_TABLENAME from MetaTable "+timeString);
					   while(rs.next()){
						   unWantedTables.add(rs.getString("LOOKUP_TABLENAME"));
						   lowerUnWantedTables.add(rs.getString("LOOKUP_TABLENAME").toLowerCase());
					   }
					   rs = null;
					   // Age filters for trimming kept tables: trend tables compare the HOUR
					   // column, LAAlertAudit uses NOTIFIEDTIME and the rest use TIMESTAMP, both
					   // in epoch milliseconds. For example, a TIMESTAMP of 86400000 divides to
					   // 86400 seconds, which falls on the second day after the epoch, and the row
					   // is deleted when today minus that day exceeds the count.
					   truncateTrend = " where (now()::date - HOUR::date) > "+selectedDays;
					   truncateAlert = " where (now()::date - (TO_TIMESTAMP(NOTIFIEDTIME/1000)::date)) > "+selectedDays;
					   truncateBase = " where (now()::date - (TO_TIMESTAMP(TIMESTAMP::bigint/1000)::date)) > "+selectedDays;
				}
				else if(isMysql){
					   stmt.execute("drop TABLE IF EXISTS MetaTable_tmp");
					   stmt.execute("create table if not exists MetaTable_tmp like MetaTable");
					   stmt.execute("insert into MetaTable_tmp (select * from MetaTable)");
					   timeString = "where END_TIME < (DATE_SUB(now(), INTERVAL "+selectedDays+" DAY)) and END_TIME!=0";

					   rs = stmt.executeQuery("select LOOKUP_TABLENAME from MetaTable "+timeString);
					   while(rs.next()){
						   unWantedTables.add(rs.getString("LOOKUP_TABLENAME"));
						   lowerUnWantedTables.add(rs.getString("LOOKUP_TABLENAME").toLowerCase());
					   }
					   rs = null;
					   truncateTrend = " where TO_DAYS(now()) - TO_DAYS(HOUR) > "+selectedDays;
					   truncateAlert = " where TO_DAYS(now()) - TO_DAYS(FROM_UNIXTIME(NOTIFIEDTIME/1000)) > "+selectedDays;
					   truncateBase = " where TO_DAYS(now()) - TO_DAYS(FROM_UNIXTIME(TIMESTAMP/1000)) > "+selectedDays;
				}
				else{
					   stmt.execute("IF EXISTS(select * from sysobjects where name='MetaTable_tmp') DROP TABLE MetaTable_tmp");
					   stmt.execute("if not exists (select * from sysobjects where name='MetaTable_tmp' and xtype='U') select * into MetaTable_tmp from MetaTable");
					   timeString = "where END_TIME < GETDATE() - "+selectedDays+" and END_TIME!='1970-01-01 00:00:00'";

					   rs = stmt.executeQuery("select LOOKUP_TABLENAME from MetaTable "+timeString);
					   while(rs.next()){
						   unWantedTables.add(rs.getString("LOOKUP_TABLENAME"));
						   lowerUnWantedTables.add(rs.getString("LOOKUP_TABLENAME").toLowerCase());
					   }
					   rs = null;
					   truncateTrend = " where DATEDIFF(dd, '1970-01-01 00:00:00', GETDATE()) - DATEDIFF(dd, '1970-01-01 00:00:00', HOUR) > "+selectedDays;
					   // SQL Server turns epoch milliseconds into local time by adding the seconds
					   // between GETUTCDATE and GETDATE before comparing day numbers.
					   truncateAlert = " where DATEDIFF(dd, '1970-01-01 00:00:00', GETDATE()) - DATEDIFF(dd, '1970-01-01 00:00:00', DATEADD(ss, cast (NOTIFIEDTIME as bigint)/1000+(DATEDIFF(ss,GETUTCDATE(),GETDATE())),'19700101')) > "+selectedDays;
					   truncateBase = " where DATEDIFF(dd, '1970-01-01 00:00:00', GETDATE()) - DATEDIFF(dd, '1970-01-01 00:00:00', DATEADD(ss, cast (TIMESTAMP as bigint)/1000+(DATEDIFF(ss,GETUTCDATE(),GETDATE())),'19700101')) > "+selectedDays;
				}

				ArrayList truncateTables = new ArrayList();
				String truncateTable = "";

				rs = stmt.executeQuery("select LOOKUP_TABLENAME from MetaTable where LOOKUP_TABLENAME not in (select LOOKUP_TABLENAME from MetaTable "+timeString+")" );
				while(rs.next()){
					truncateTables.add(rs.getString("LOOKUP_TABLENAME"));
				}
				rs = null;

				for(int i=0;i<otherDataTables.length;i++){
					truncateTables.add(otherDataTables[i]);
				}
				logout.write("\nTruncate Tables :::::: "+truncateTables.toString());
				for(int i=0;i<truncateTables.size();i++){

					truncateTable = (String)truncateTables.get(i);
					// The table name picks the age filter: names containing _Trend, _trend or
					// NBA_FE use the HOUR filter, LAAlertAudit uses the alert filter, and every
					// other table uses TIMESTAMP.
					if(truncateTable.indexOf("_Trend") != -1 || truncateTable.indexOf("_trend") != -1 || truncateTable.indexOf("NBA_FE") != -1){
						preparedStatement = conn.prepareStatement("delete from "+truncateTable +truncateTrend);
					}
					else if("LAAlertAudit".equals(truncateTable)){
						preparedStatement = conn.prepareStatement("delete from "+truncateTable +truncateAlert);
					}
					else{
						preparedStatement = conn.prepareStatement("delete from "+truncateTable +truncateBase);
					}
					preparedStatement.executeUpdate();
				}
				// The MetaTable rows of dropped tables are removed only after the NOT IN query
				// above has used them.
				stmt.execute("delete from MetaTable "+timeString);
				String maxAudit = "";
				// After trimming, the sequence and AlertStatusId are set to the highest remaining
				// AUDIT_ID. MAX on an empty table gives null, which becomes "300".
				rs = stmt.executeQuery("select max(AUDIT_ID) as maxAudit from LAAlertAudit");
				if(rs.next()) {
					maxAudit = rs.getString("maxAudit");
					if(maxAudit == null){
						maxAudit = "300";
					}
				}
				rs = null;
				rs = stmt.executeQuery("select CURRENTBATCHEND from SeqGenState where SEQNAME='LAAlertAudit.AuditID'");
				preparedStatement = conn.prepareStatement("update SeqGenState set CURRENTBATCHEND = ? where SEQNAME='LAAlertAudit.AuditID'");
				if(rs.next()) {
					preparedStatement.setInt(1, Integer.parseInt(maxAudit));
					preparedStatement.executeUpdate();
				}
				rs = null;
				preparedStatement = conn.prepareStatement("update SystemConfigurations set CONF_VALUE = ? where CONF_NAME='AlertStatusId'");
				preparedStatement.setString(1, maxAudit);
				preparedStatement.executeUpdate();
			}
			logout.write("\nunWantedTables ::::::: "+unWantedTables.toString());
			logout.write("\nLowerUnWantedTables ::::::: "+lowerUnWantedTables.toString());
			// Applied twice so both the stored and the lower-cased forms of each unwanted name are
			// removed.
			tableNames.removeAll(unWantedTables);
			tableNames.removeAll(lowerUnWantedTables);
			logout.write("\nTables to be backed up ::::::: "+tableNames.toString());

		}
		catch(Exception sq){
			sq.printStackTrace();
		}
		finally
		{
			try {
				if(rs != null)
				{
					rs.close();
					rs = null;
				}
				if(stmt != null)
				{
					stmt.close();
					stmt = null;
				}
				if(preparedStatement != null)
				{
					preparedStatement.close();
					preparedStatement = null;
				}
			} catch (Exception dsee) {
				dsee.printStackTrace();
			}
		}
	}

	/**
	 * Writes one .sql file per table in tableNames. The progress bar prints an = mark every len/50
	 * tables; for example, 120 tables give a divider of 2 and 60 marks. With fewer than 50 tables
	 * the divider is 0 and each table prints a mark.
	 */
	protected void startBackup() throws Exception
	{
		logout.write(" Backup process started....\n ");
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		java.util.Date date = new java.util.Date();
		logout.write("\n The Start time is"+dateFormat.format(date));
		out.println("Going to take backup of the database");
        logout.write("Going to take backup of the database\n");
		if(dbbackupstatus)
		{
			out.println("\n\nPlease wait ! backup in Progress...................");
			out.println("0-----------------------50------------------------100(%)");
			int len = tableNames.size();
			int divider = len/50;
			for(int i=0; i<len ; i++)
			{
				if(divider == 0 || i % divider == 0)
						out.print("=");
				try{
					String tableName = tableNames.get(i).toString();
					// Archive tables and numbered LAAlertAudit tables are only logged and get no
					// .sql file.
					if (tableName.toLowerCase().startsWith("archivedtable_") || laAlertAuditTables.matcher(tableName).matches()) {
						logout.write("skipped "+tableName+"\n");
					}
					else {
						logout.write(tableName+"\n");
						// Lower-cased so the file name and the scharTable lookup both use the
						// lower-case form.
						dumpTable(tableName.toLowerCase());
					}
				}
				catch(Exception e)
				{
					// Tables that do not exist in the database are skipped.
					e.printStackTrace();
					// Only errors whose message contains eventlog.table_ are passed over; any
					// other error stops the whole backup.
					if(e.getMessage() != null && (e.getMessage().indexOf("eventlog.table_") >= 0)){
						continue;
					}
					throw e;
				}
			}
		}
		out.println("");
    }

	/**
	 * Builds the .data zip inside backupDir. Each entry is stored flat under its file name, and
	 * .sql names are lower-cased to match what dumpTable wrote.
	 */
	protected void endBackup() throws Exception
	{
		   logout.write("Compressing backup file\n");
		   String homeDir = System.getProperty("server.home");
		   java.util.zip.ZipOutputStream zipout = null;
		   zipout = new ZipOutputStream(new FileOutputStream(backupDir + separator + backupFileName));
		   addToZip(zipout, backupDir + separator + "backup_info.xml");
		   if(dbbackupstatus)
		   {
			   int len = tableNames.size();
			   for(int i=0; i<len; i++)
					addToZip(zipout,backupDir + separator + tableNames.get(i).toString().toLowerCase() + ".sql");
		   }
			zipout.close();
	}


	/**
	 * The first call checks that the persistence configuration file exists under server.home, asks
	 * ServerUtil for the active server name and sets the dialect flags. Later calls just open a
	 * new connection for the cached server and leave the flags as they are.
	 */
	private Connection getConnection() throws Exception
	{
		String sep = File.separator;
		String dsfile = System.getProperty("server.home") + sep + "conf" + sep;

		dsfile += "Persistence" + sep + "persistence-configurations.xml";

		if (dbserver == null) {
		   if (new File(dsfile).isFile()) {
			  dbserver = ServerUtil.getActiveDBServer();

			  isMysql = "mysql".equals(dbserver);
			  isPostgres = "postgres".equals(dbserver);
			  isMssql = "mssql".equals(dbserver);

			  return ConnectionUtil.getConnection(dbserver);
		   }
		   else {
			  throw new Exception("Data Source file not found : " + dsfile);
		   }
		}
		return ConnectionUtil.getConnection(dbserver);
	}

	/**
	 * File.delete returns false without throwing for missing files. A null tableNames, after an
	 * early init failure, only skips the .sql loop.
	 */
	private void deleteAllTempFiles() throws Exception
	{
		   new File(backupDir + separator + "backup_info.xml").delete();
		   if (tableNames != null) {
		      int len = tableNames.size();
		      for (int i = 0; i < len; i++)
			    new File(backupDir + separator + tableNames.get(i).toString().toLowerCase() + ".sql").delete();
		   }
	}

	/**
	 * Copies the file into a new entry named after its last path element, 1 KB at a time, until
	 * read returns -1. The entry is finished by the next putNextEntry or by closing the stream.
	 */
	private void addToZip(java.util.zip.ZipOutputStream zipout,String file) throws Exception
	{
			ZipEntry ent = new ZipEntry(new File(file).getName());
			zipout.putNextEntry(ent);
			FileInputStream fileReader = new FileInputStream(new File(file));
			try{
				byte[] data = new byte[1024];
				int len;
				int j=0;
				while((len=fileReader.read(data)) >= 0)
				{
					zipout.write(data,0,len);
					zipout.flush();
					j++;
				}
			}
		    catch(Exception e)
		    {
		    	throw e;
		    }
		    finally
			{
				fileReader.close();
			}

	}
	/**
	 * Maps each column name to its MAX_SIZE text for a table, looked up through
	 * TableDetails.TABLE_ID. The LinkedHashMap keeps the query's row order, which getScharQuery
	 * uses as the select order. An unregistered table or any error gives an empty map.
	 */
	private HashMap getMetaData(String table_name)
	{
		HashMap hash = new LinkedHashMap();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try{
			stmt = conn.prepareStatement("SELECT TABLE_ID FROM TableDetails where TABLE_NAME = ?");
			stmt.setString(1, table_name);
			rs = stmt.executeQuery();
			if(rs.next()) {
				stmt = conn.prepareStatement("SELECT COLUMN_NAME, MAX_SIZE FROM ColumnDetails where TABLE_ID = ?");
				stmt.setInt(1,Integer.parseInt(rs.getString(1)));
				rs = stmt.executeQuery();
				while(rs.next()){
					hash.put(rs.getString(1), rs.getString(2));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try{
				if (rs != null){
					rs.close();
					rs = null;
				}
				if (stmt != null){
					stmt.close();
					stmt = null;
				}
			}catch(Exception e){}
		}
		return hash;
	}


	/**
	 * Writes backupDir/<table>.sql: one INSERT header with bracketed column names, then a
	 * "(values);" line per row. The header sits in the buffer that is only written with the first
	 * row, so an empty table gives an empty file. On MySQL and Postgres, tables with more than
	 * 1000 rows are read in pages of 1000. Query failures reconnect and retry through attempt.
	 */
	private void dumpTable(String table) throws Exception
	  {
	     if (attempt >= 3)
	       throw new Exception("Unable to get the data from [" + table + "] table");
		 PreparedStatement cstmt= null;
		 int count = 0;
		 ResultSet rcount = null;
		 try{
			 String query = "SELECT count(*) FROM " + table;
			 cstmt =  conn.prepareStatement(query);
		 	 rcount = cstmt.executeQuery();
		 	 if (rcount.next())
		 		count = rcount.getInt(1);

		 }
		 catch(Exception e){
			// reconnect and retry
			 dbhealthstatus = false;
			// Reconnects and retries the whole table recursively. The return stops this frame from
			// going on after the nested call has written the file.
			attempt++;
			out.println("ERROR = *" + e.getMessage() + "*");
			conn = getConnection();
			dumpTable(table);
			return;
		 }
		 finally{
			try {
				if (rcount != null){
					rcount.close();
					rcount = null;
				}
				if (cstmt != null){
					cstmt.close();
					cstmt = null;
				}
			} catch (Exception dsee) {
			}
		 }
		 PreparedStatement stmt = null;
		 String query = "SELECT * FROM " + table;
		 // Tables with SCHAR columns use a select list that rewrites those columns through
		 // getScharQuery.
		 if(scharTable.containsKey(table))
			 query = getScharQuery(table);
		 // The first page is ordered by the first column so later limit/offset pages line up with
		 // it.
		 if(count>1000 && (isMysql || isPostgres)){
			 query = query + " order by 1 limit 1000 offset 0";
		 }
		 stmt = conn.prepareStatement(query);
		 ResultSet rs = null;
	     try{
	    	  rs = stmt.executeQuery();
	     }
	     catch(Exception ex){
	    	// A failed main select retries the same way as a failed count.
	    	attempt++;
	 		out.println("ERROR = *" + ex.getMessage() + "*");
	 		conn = getConnection();
	 		dumpTable(table);
	 		dbhealthstatus = false;
			return;
	     }
	     ResultSetMetaData metaData = rs.getMetaData();
	     int colCount = metaData.getColumnCount();
	     HashMap metadata = getMetaData(table);
	     int max_col_size = 0;
	     try{
		      try (java.io.OutputStreamWriter fout = new java.io.OutputStreamWriter(new java.io.FileOutputStream(new java.io.File(backupDir + separator + table + ".sql")), "UTF8"); java.io.BufferedWriter out = new java.io.BufferedWriter(fout)) {
		         StringBuffer buffer = new StringBuffer();
		         buffer.append("INSERT INTO " + table + " (");
		         if (!metaData.isAutoIncrement(1))
		           buffer.append("[").append(metaData.getColumnName(1)).append("]");
		         for (int i = 1; i < colCount; i++) {
		           if(metaData.isAutoIncrement(i))
		        	   buffer.append("[").append(metaData.getColumnName(i + 1)).append("]");
		           else
		        	   buffer.append(",[").append(metaData.getColumnName(i + 1)).append("]");
		         }

		         buffer.append(") VALUES\n");
		       // Counts rows requested so far, starting at 1000 to match the first page.
		       int rows=1000;
		       while(true){
		         while(rs.next()) {
		        	 buffer.append("(");
		        	 for (int i = 0; i < colCount; i++)
		        	 {
			        		// No value is written for an auto-increment column, and no comma
			        		// follows a column whose predecessor is auto-increment.
			        		if (!metaData.isAutoIncrement(i + 1)) {
			        			if (i > 0 && !metaData.isAutoIncrement(i)) {
					               buffer.append(", ");
			        			}
				             Object value = null;
				             // A timestamp that cannot be read becomes the epoch string, and the
				             // driver's message is logged.
				             if("timestamp".equalsIgnoreCase(metaData.getColumnTypeName(i + 1))){
				            	 try{
				            		 value = rs.getObject(i + 1);
				            	 }
				            	 catch(Exception e){
				            		 value = "1970-01-01 00:00:00";
				            		 logout.write("\n"+e.getMessage());
				            	 }
				             }
				             else
				            	 value = rs.getObject(i + 1);
				             // A null timestamp or datetime is written as -1; a null of any other
				             // type is written as NULL.
				             if (value==null)
				            	if("timestamp".equalsIgnoreCase(metaData.getColumnTypeName(i + 1)) ||
				       					"datetime".equalsIgnoreCase(metaData.getColumnTypeName(i + 1))){
				            		buffer.append("-1");
				            	}
				            	else
				            		buffer.append("NULL");
					         else
					         {
				                String colData=null;
				                // Clob text is joined line by line with the line breaks dropped.
				                // An empty Clob becomes the text NULL, which is then quoted like
				                // any other string.
				                if (value instanceof java.sql.Clob) {
				                	java.sql.Clob clob=(java.sql.Clob) value;
				                	java.io.BufferedReader read = (java.io.BufferedReader)clob.getCharacterStream();
				                    for(String tmp = read.readLine();tmp != null;tmp = read.readLine()) {
				                        if (colData==null)
				                        	colData=tmp;
				                        else
				                        	colData+=tmp;
				                    }
				                    if (colData==null)
				                    	colData = "NULL";
				                }
				                else if (!(value instanceof java.sql.Clob)) {
				                   colData=value.toString();
				                }
				                if (isTextColumn(metaData.getColumnTypeName(i + 1)))
				                {
				                	String colName = metaData.getColumnName(i+1);
				                	// Quotes are doubled only for non-SCHAR text; SCHAR values
				                	// keep theirs.
				                	if (!isScharCol(table, colName)) {
				                		colData = format(colData);
				            		}

				                	// A missing or unparsable MAX_SIZE becomes 0, which turns off
				                	// truncation.
				                	try{
					                 	max_col_size = Integer.parseInt(metadata.get(metaData.getColumnName(i + 1)).toString());
				                    }
				                    catch(Exception e){
					                 	max_col_size = 0;
					                }
				                	// Sizes from 1 to 3999 cut an overlong value to size-1
				                	// characters, then drop trailing backslashes or quotes one at
				                	// a time. For example, with size 6, abc''defg is cut to abc''
				                	// and then to abc', and ends as abc.
				                	if(max_col_size > 0 && max_col_size < 4000 && colData.length() > max_col_size)
					                {
					                    max_col_size = max_col_size -1;
					                    colData = colData.substring(0, max_col_size);
					                    while(colData.endsWith("\\") || colData.endsWith("'") || colData.endsWith("''"))
					                    {
					                    	max_col_size--;
					                    	colData = colData.substring(0,max_col_size);
					                    }
					                }
				                    // A SCHAR value goes inside the fixed marker text shown
				                    // instead of a plain N'' literal, with its line breaks kept.
				                    // Other text has CR and LF replaced by spaces so each row
				                    // stays on one line.
				                    if (isScharCol(table, colName)) {
										buffer.append("eventlog@adventnetN'"+colData+"',eventlog@zoho)");
					                }
				                    else {
				                    	buffer.append("N'"+colData.replace("\n"," ").replace("\r", " ")+"'");
				                    }
						        }
					            else if("bit".equalsIgnoreCase(metaData.getColumnTypeName(i + 1)) || "tinyint".equalsIgnoreCase(metaData.getColumnTypeName(i + 1))
										|| "bool".equalsIgnoreCase(metaData.getColumnTypeName(i + 1)))
					            {
					            	// Only the exact string false becomes 0; every other bit,
					            	// tinyint or bool value is written as 1.
					            	if("false".equals(colData))
					            		buffer.append("0");
					            	else
					            		buffer.append("1");
					            }
					            else{
									// Numbers and any other types are written unquoted, using
									// their toString form.
									buffer.append(colData);
					            }
					         }
						}
		        	 }
		        	 buffer.append(");\n");
		        	 out.write(buffer.toString());
		        	 buffer = new StringBuffer();
		         }
		         rs.close();
		 		 // MySQL and Postgres tables are read in pages of 1000 rows.
		         if(count >= 1000 && (isMysql || isPostgres)){
		        	 if(rows == count)
		        		 break;
		        	int retrive_rows = 1000;
		        	rows += 1000;
		        	int retrive_offset = rows;
		        	if(rows > count){
		        		rows = count;
		        		retrive_rows = count % 1000;
		        	}
		        	stmt = conn.prepareStatement("SELECT * FROM " + table + " order by 1 limit "+retrive_rows+" offset "+(retrive_offset - 1000));
		        	rs = stmt.executeQuery();
		         }
		         // SQL Server and tables of up to 1000 rows are read in a single pass.
		         if(rows > count || (!isMysql && !isPostgres)){
		        	 break;
		         }
		       }
		       out.flush();
		      }
		 }
		 catch(Exception e){
			 e.printStackTrace();
			 throw e;
		 }
		 finally{
			// Closes the statement and result set of the last page.
			stmt.close();
			rs.close();
		 }
		 // A table that was written resets the counter, so the next table starts with the full
		 // number of retries.
		 attempt = 1;
	  }

	/**
	 * Table keys are lower-case and column names are compared upper-cased, as addScharTables
	 * stored them.
	 */
	private boolean isScharCol(String tableName,String colName)
	{
		return scharTable.containsKey(tableName) && ((ArrayList)scharTable.get(tableName)).contains(colName.toUpperCase());
	}

	/**
	 * Writes backup_info.xml with the current date, the database name, the build number and the
	 * table count. The count is taken before preBackup prunes the list. The database name is also
	 * kept in dbname for the zip file name.
	 */
	private void createBuildInfoXml(String build_number) throws Exception
	{
		javax.xml.parsers.DocumentBuilderFactory docFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        javax.xml.parsers.DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        org.w3c.dom.Document document = docBuilder.newDocument();
        org.w3c.dom.Element root = document.createElement("backup-info");
        document.appendChild(root);

        org.w3c.dom.Element backup_date = document.createElement("backup-date");

        backup_date.appendChild(document.createTextNode(new java.util.Date().toString()));

        root.appendChild(backup_date);

		dbname=ConnectionUtil.getDataBase();

        org.w3c.dom.Element db = document.createElement("database");
        db.appendChild(document.createTextNode(dbname));

        root.appendChild(db);

        org.w3c.dom.Element build_num = document.createElement("build-number");
        build_num.appendChild(document.createTextNode(build_number));

        root.appendChild(build_num);

        org.w3c.dom.Element number_of_table = document.createElement("number-of-table");
        number_of_table.appendChild(document.createTextNode(tableNames.size() + ""));

        root.appendChild(number_of_table);

        String build_info = backupDir + separator + "backup_info.xml";
        // Prints whether createNewFile made a new file; the transformer writes the content either
        // way.
        out.println("[ creating backup_info.xml ] : " + new java.io.File(build_info).createNewFile());
        javax.xml.transform.Source xmlSource = new javax.xml.transform.dom.DOMSource(document);
        javax.xml.transform.Result result = new javax.xml.transform.stream.StreamResult(new java.io.FileOutputStream(build_info));

        javax.xml.transform.TransformerFactory transformerFactory = javax.xml.transform.TransformerFactory.newInstance();
        javax.xml.transform.Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
        transformer.transform(xmlSource, result);
	}

	/**
	 * Until backupFileName has been set, each call builds a new name, e.g. database db1 and build
	 * 9000 give backup_db1_9000_database_ followed by the minute stamp and .data.
	 */
	public String getBackupFileName(String build_number) throws Exception
	{
		if (backupFileName == null){
			   String date = new java.text.SimpleDateFormat("MM_dd_yyyy_HH_mm").format(new java.util.Date());
		 	   return "backup_" + dbname + "_" + build_number + "_database_" + date + ".data";
		 }
		 return backupFileName;
	}

	/**
	 * The eventlog.backupDir system property must be set, since trim is called on it. The literal
	 * \backup maps to server.home/backup. A Backup_ folder stamped to the second is added under
	 * it, and the log must already be open because this method writes to it.
	 */
	private String getBackupDir() throws Exception
	{
		String backupDir = System.getProperty("eventlog.backupDir").trim();
		String date = new java.text.SimpleDateFormat("MM_dd_yyyy_HH_mm_ss").format(new java.util.Date());

		if ("\\backup".equals(backupDir))
		  backupDir = System.getProperty("server.home") + java.io.File.separator + "backup";

		backupDir += java.io.File.separator + "Backup_" + date;

		if(!new java.io.File(backupDir).exists())
		{
			logout.write("backupDir "+backupDir +" does not exists. Going to create directory");
			new java.io.File(backupDir).mkdirs();
			logout.write("\nbackupDir "+backupDir +" created");
		}

		return backupDir;
	}

	/**
	 * Adds every file under dir to zos, recursing into subfolders. Each entry name is the path
	 * from its first fileAttachments, custom or inlineimages segment. A path with none of these
	 * gives index -1, and substring then throws. A missing dir returns zos unchanged; a regular
	 * file raises IllegalArgumentException.
	 */
	public java.util.zip.ZipOutputStream zipDirectory(String dir,java.util.zip.ZipOutputStream zos) throws Exception
    {
		java.io.File d = new java.io.File(dir);
		if(!d.exists())
		{
			out.println("Exiting $^$%^&$%^&$%^");
			return zos;
		}
		if (!d.isDirectory())
		throw new IllegalArgumentException("Compress: not a directory:  " + dir);
		String[] entries = d.list();
		byte[] buffer = new byte[4096];
		int bytes_read,len=entries.length;
		for (int i = 0; i < len; i++)
		{
			java.io.File f = new java.io.File(d, entries[i]);
			out.println("File added to zip " + f);
			if (f.isDirectory())
			{
				zipDirectory(f.getPath(), zos);
				continue;
			}
			java.io.FileInputStream in = new java.io.FileInputStream(f);
			try
			{
				String absolutePath = f.getPath();

				int startIndx = absolutePath.indexOf("fileAttachments");
				if (startIndx==-1)
					startIndx = absolutePath.indexOf("custom");
				if (startIndx==-1)
					startIndx = absolutePath.indexOf("inlineimages");

				String subStr = absolutePath.substring(startIndx);
				java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(subStr);

				zos.putNextEntry(entry);
				while ((bytes_read = in.read(buffer)) != -1)
					zos.write(buffer, 0, bytes_read);

			}
			catch(Exception e)
			{
				throw e;
			}
			finally
			{
				in.close();
			}
		}
		return zos;
	}

	/**
	 * Returns the database size in GB with two decimals, or -1 on any error. MySQL sizes the
	 * eventlog folder and the ibdata1 file under datadir from Windows DIR output. Postgres uses
	 * pg_database_size. Otherwise the first sp_helpfile row, in KB, is multiplied by 1024. For
	 * example, 2147483648 bytes divided by 1073741824 gives 2.00.
	 */
	private String getDBSize()
	{
		String sizeGB = "-1";
		java.io.BufferedReader buff=null;
		String strSizeBytes=null;
		Statement stmt = null;
		java.text.DecimalFormat twoDigit = new java.text.DecimalFormat("0.00");
		long sizeBytes = 0;
		ResultSet rs = null;
		try
		{
			stmt = conn.createStatement();
			if(isMysql)
			{
				rs = stmt.executeQuery("show variables like 'datadir'");
				String path = "";
				if(rs.next()){
					path = (String)rs.getObject("Value");
				}
				rs.close();
				String temp = null;
				java.lang.Process pro = null;
				boolean flag = false;
				logout.write("Data dir path ::::: "+path);
				String[] dirPaths = new String[2];
				dirPaths[0] = path+"\\eventlog";
				dirPaths[1] = path+"\\ibdata1";
				long totalBytes = 0;
				for(int i=0;i<2;i++){
					pro = com.calvodex.ads.fw.common.security.ProcessBuilderWrapper.executeCommand("cmd", new java.util.ArrayList<String>(java.util.Arrays.asList("/c", "DIR","/A-D","\"" + dirPaths[i] + "\"")));
					buff = new java.io.BufferedReader(new java.io.InputStreamReader(pro.getInputStream()));
					temp = buff.readLine();
					// Reads until a line containing " bytes"; strSizeBytes holds the last line
					// read. If the first line already matches, the loop never runs, and the FIND
					// fallback below supplies the line.
					while( temp.indexOf(" bytes") == -1 )
					{
						temp = buff.readLine();
						strSizeBytes = temp;
					}
					if(strSizeBytes == null)
					{
						pro = com.calvodex.ads.fw.common.security.ProcessBuilderWrapper.executeCommand("cmd", new java.util.ArrayList<String>(java.util.Arrays.asList("/c", "DIR","\"" + dirPaths[1] + "\"","|","FIND","\"bytes\"")));
						buff = new java.io.BufferedReader(new java.io.InputStreamReader(pro.getInputStream()));
						strSizeBytes = buff.readLine();
					}
					strSizeBytes = strSizeBytes.trim();
					// The regex skips leading digits and the following non-digits, then captures
					// the digit and comma run. For example, "12 File(s)  1,234,567 bytes" yields
					// 1,234,567, which the later steps turn into 1234567. Dots are removed too,
					// for locales that use them as separators.
					java.util.regex.Pattern p = java.util.regex.Pattern.compile("\\s*\\d*\\D*([0-9,]*).*");
					java.util.regex.Matcher m = p.matcher(strSizeBytes);
					m.matches();
					strSizeBytes = m.group(1);
					strSizeBytes = strSizeBytes.replaceAll(",","");
					strSizeBytes = strSizeBytes.replace('.',' ');
					strSizeBytes = strSizeBytes.replaceAll(" ","");
					totalBytes = Long.parseLong(strSizeBytes);
					sizeBytes += totalBytes;
				}
			}
			else if(isPostgres)
			{
				rs = stmt.executeQuery("SELECT pg_database_size('eventlog') as size ");
				if(rs.next()){
					sizeBytes = (Long)rs.getObject("size");
				}
			}
		    else
		    {
		   		rs = stmt.executeQuery("exec sp_helpfile");
		   		if(rs.next()){
		   			strSizeBytes = (String)rs.getObject("size");
		   		}
		   		rs.close();
		   		java.util.regex.Pattern p = java.util.regex.Pattern.compile("(\\d+) KB");
				java.util.regex.Matcher m = p.matcher(strSizeBytes);
				m.matches();
				strSizeBytes = m.group(1);
				sizeBytes = Long.parseLong(strSizeBytes);
				sizeBytes = sizeBytes*1024;
		    }
			sizeGB = twoDigit.format(sizeBytes / 1073741824.0);
		    logout.write("\nDatabase size(GB) ::::::::: "+sizeGB);

		}
		catch(Exception e)
		{
			e.printStackTrace();
			sizeGB = "-1";
			out.println("Error while calculating Free disk Space, read line : "+strSizeBytes);
		}
		finally
		{
			try {
				if (stmt != null){
					stmt.close();
					stmt = null;
				}
				if (rs != null){
					rs.close();
					rs = null;
				}
				if (buff != null){
					buff.close();
					buff = null;
				}
			} catch (Exception e) {
				buff = null;
			}
		}
		return sizeGB;
	}

	/**
	 * Returns the data window stored under SYS_DATA_WINDOW, or 32 when no row exists or the query
	 * fails. initComponents divides the database size by it to get a size per day.
	 */
	private String getDWS() throws Exception
	{
		String dws = "32";
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery("select TIMESTAMP from DataManagementTiming where TIMER_NAME='SYS_DATA_WINDOW'");
			if (rs.next())
				dws = rs.getString("TIMESTAMP");
		}
		catch(Exception e)
		{
			out.println("Error while getting data window size : "+e);
			e.printStackTrace();
		}
		finally
		{
			if(rs != null) rs.close();
			if(stmt != null) stmt.close();
		}
		return dws;
	}

    /**
     * Sizes whose text contains "0." are shown as size×120 minutes, e.g. 0.50 gives 60 Mins. All
     * others give round(size)×2 hours, e.g. 3.40 gives 6 Hrs. The substring test also matches
     * 10.25, which gives 1230 Mins. Input that cannot be parsed leaves Unknown.
     */
    private String getEstimatedTime(String dbSize)
    {
		String estimatedTime = "Unknown";
		try
		{
			if (dbSize.indexOf("0.")!=-1) //No I18N
			{
				long timeInMin = Math.round(Double.parseDouble(dbSize)*120);
				estimatedTime = timeInMin +" Mins";
			}
			else
			{
				long timeInHr = (Math.round(Double.parseDouble(dbSize)))*2;
				estimatedTime = timeInHr +" Hrs";
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return estimatedTime;
	}

	private void initComponents() throws Exception{
		dbTypeLabel = new javax.swing.JLabel();
		dbType = new javax.swing.JComboBox();
		dbSizeDesc = new javax.swing.JTextArea();
		onlyConfig = new javax.swing.JRadioButton();
		onlyConfigDesc = new javax.swing.JTextArea();
		configAndData = new javax.swing.JRadioButton();
		configAndDataDesc = new javax.swing.JTextArea();
		selDaysLabel = new javax.swing.JLabel();
		selDays = new javax.swing.JComboBox();
		entireData = new javax.swing.JRadioButton();
		entireDataDesc = new javax.swing.JTextArea();
		startButton = new javax.swing.JToggleButton();

		backUpPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("Backup Database Setup Wizard"));

		dbTypeLabel.setLocation((int)(dbTypeLabel.getLocation().getX()),(int)(dbTypeLabel.getLocation().getY()) + 60);
		dbTypeLabel.setText("Database Type : ");
		add(dbTypeLabel);
		dbTypeLabel.setBounds(30, 40, 100, 20);

		// The combo shows one entry, chosen from the dialect flags set by getConnection.
		String dbTypeArr[] = new String[1];
		if(isPostgres)
			dbTypeArr[0] = "Postgres Server";
		else if(isMysql)
			dbTypeArr[0] = "Mysql Server";
		else
			dbTypeArr[0] = "SQL Server";
		dbType.setModel(new javax.swing.DefaultComboBoxModel(dbTypeArr));
		add(dbType);
		dbType.setBounds(215, 40, 150, 20);

		// Size and estimate are computed once, when the window is built. tempSize is final so the
		// day listener can read it.
		final String tempSize = getDBSize();
		String estimatedTime = getEstimatedTime(tempSize);
		String dbSize = tempSize;
		String dbString = dbTypeArr[0];
		dbSizeDesc.setLocation((int)(dbSizeDesc.getLocation().getX()),(int)(dbSizeDesc.getLocation().getY()) + 60);
		dbSizeDesc.setText("The size of the "+dbString+" database to be backedup is approximately "+dbSize+" GB. This will take approximately "+estimatedTime+" to backup the whole database. Please select any one the options  to start backup the process");
		dbSizeDesc.setLineWrap(true);
		dbSizeDesc.setEditable(false);
		dbSizeDesc.setDisabledTextColor(java.awt.Color.BLACK);
		add(dbSizeDesc);
		dbSizeDesc.setBounds(30, 80, 335, 65);

		onlyConfig.setLocation((int)(onlyConfig.getLocation().getX()),(int)(onlyConfig.getLocation().getY()) + 60);
		onlyConfig.setText("Backup only Configurations");
		add(onlyConfig);
		onlyConfig.setBounds(25, 150, 300, 20);
		// Configuration-only is selected by default. The listeners keep the three radio buttons
		// exclusive by hand and show the day picker only in selected-days mode.
		onlyConfig.setSelected(true);
		onlyConfig.addActionListener(new java.awt.event.ActionListener() {
			 public void actionPerformed(java.awt.event.ActionEvent evt) {
					onlyConfig.setSelected(true);
					configAndData.setSelected(false);
					entireData.setSelected(false);
					selDaysLabel.setVisible(false);
					selDays.setVisible(false);
			  }
		});

		onlyConfigDesc.setLocation((int)(onlyConfigDesc.getLocation().getX()),(int)(onlyConfigDesc.getLocation().getY()) + 60);
		onlyConfigDesc.setText("Backup the configuration & setting (i.e) Hosts/Applications\nadded, Report/Alert Profiles created etc.\nEstimated time approximately 2-3 mins");
		onlyConfigDesc.setEditable(false);
		onlyConfigDesc.setDisabledTextColor(java.awt.Color.BLACK);
		onlyConfigDesc.setSelectionStart(133);
		onlyConfigDesc.setSelectionStart(141);
		onlyConfigDesc.setSelectionColor(Color.RED);
		add(onlyConfigDesc);
		onlyConfigDesc.setBounds(45, 170, 320, 50);

		configAndData.setLocation((int)(configAndData.getLocation().getX()),(int)(configAndData.getLocation().getY()) + 60);
		configAndData.setText("Backup Configurations & Selected days data");
		add(configAndData);
		configAndData.setBounds(25, 230, 300, 20);

		configAndData.addActionListener(new java.awt.event.ActionListener() {
			  public void actionPerformed(java.awt.event.ActionEvent evt) {
					onlyConfig.setSelected(false);
					configAndData.setSelected(true);
					entireData.setSelected(false);
					selDaysLabel.setVisible(true);
					selDays.setVisible(true);
			  }
		});

		configAndDataDesc.setLocation((int)(configAndDataDesc.getLocation().getX()),(int)(configAndDataDesc.getLocation().getY()) + 60);
		configAndDataDesc.setText("Backup the configuration & setting (i.e) Hosts/Applications\nadded, Report/Alert Profiles created etc. and the selected\nnumber of days of data.\nEstimated time approximately ");
		configAndDataDesc.setEditable(false);
		configAndDataDesc.setDisabledTextColor(java.awt.Color.BLACK);
		add(configAndDataDesc);
		configAndDataDesc.setBounds(45, 250, 320, 65);

		selDaysLabel.setLocation((int)(selDaysLabel.getLocation().getX()),(int)(selDaysLabel.getLocation().getY()) + 60);
		selDaysLabel.setText("Please enter no. of days : ");
		add(selDaysLabel);
		selDaysLabel.setBounds(45, 320, 150, 20);
		selDaysLabel.setVisible(false);

		selDays.setLocation((int)(selDays.getLocation().getX()),(int)(selDays.getLocation().getY()) + 60);
		selDays.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" }));
		add(selDays);
		selDays.setBounds(215, 320, 40, 20);
		selDays.setVisible(false);

		// The estimate for a day count is size/window×days, e.g. 6.40/32×5 gives 1.00, shown as 2
		// Hrs. A window that is not numeric makes the listener throw when a day is picked.
		final String dws = getDWS();
		selDays.addActionListener(new java.awt.event.ActionListener() {
			  public void actionPerformed(java.awt.event.ActionEvent evt) {
					java.text.DecimalFormat twoDigit = new java.text.DecimalFormat("0.00");
					String selectedDays = selDays.getSelectedItem().toString();
					String selGB = twoDigit.format((Double.parseDouble(tempSize)/Double.parseDouble(dws))*Double.parseDouble(selectedDays));
					String selEstTime = getEstimatedTime(selGB);
					configAndDataDesc.setText("Backup the configuration & setting (i.e) Hosts/Applications\nadded, Report/Alert Profiles created etc. and the selected\nnumber of days of data.\nEstimated time approximately "+selEstTime);
			  }
		});

		entireData.setLocation((int)(entireData.getLocation().getX()),(int)(entireData.getLocation().getY()) + 60);
		entireData.setText("Backup whole databse");
		add(entireData);
		entireData.setBounds(25, 350, 300, 20);

		entireData.addActionListener(new java.awt.event.ActionListener() {
		public void actionPerformed(java.awt.event.ActionEvent evt) {
				onlyConfig.setSelected(false);
				configAndData.setSelected(false);
				entireData.setSelected(true);
				selDaysLabel.setVisible(false);
				selDays.setVisible(false);
		  }
		});

		entireDataDesc.setLocation((int)(entireDataDesc.getLocation().getX()),(int)(entireDataDesc.getLocation().getY()) + 60);
		entireDataDesc.setText("Backup the configuration & setting (i.e) Hosts/Applications \nadded, Report/Alert Profiles created etc. and all the data.\nEstimated time approximately "+estimatedTime);
		entireDataDesc.setEditable(false);
		entireDataDesc.setDisabledTextColor(java.awt.Color.BLACK);
		add(entireDataDesc);
		entireDataDesc.setBounds(45, 370, 320, 50);

		startButton.setLocation((int)(startButton.getLocation().getX()),(int)(startButton.getLocation().getY()) + 60);
		startButton.setText("Start backup >>");
		add(startButton);
		startButton.setBounds(30, 440, 130, 20);

		// preBackup reads the radio state and changes the database, then the window is disposed
		// and the dump runs inside this mouse handler. Any exception is printed to the console.
		startButton.addMouseListener(new java.awt.event.MouseAdapter()
		{
            public void mouseClicked(java.awt.event.MouseEvent evt)
            {
                preBackup();
                dispose();
                try{
                	process();
                }
                catch(Exception e)
                {
                	out.println(e);
                }
            }
		});

		add(backUpPanel);
		backUpPanel.setBounds(0, 0, 350, 460);
	}

	/**
	 * Fills scharTable from TableDetails joined to ColumnDetails where DATA_TYPE is SCHAR,
	 * lower-casing table names and upper-casing column names. A second column for the same table
	 * is added to that table's existing list. Errors are printed, which leaves the map partial or
	 * empty.
	 */
	private void addScharTables()
	{
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			scharTable = new Hashtable();
		    String query = "SELECT TableDetails.TABLE_NAME, ColumnDetails.COLUMN_NAME from TableDetails inner join ColumnDetails on TableDetails.TABLE_ID=ColumnDetails.TABLE_ID and ColumnDetails.DATA_TYPE='SCHAR'";
		    conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			while(rs.next())
			{
				String table = rs.getString("TABLE_NAME").toLowerCase();
				String col = rs.getString("COLUMN_NAME").toUpperCase();
				if(scharTable.containsKey(table))
				{
					ArrayList colList = (ArrayList)scharTable.get(table);
					colList.add(col);
				}
				else
				{
					ArrayList colList = new ArrayList();
					colList.add(col);
					scharTable.put(table,colList);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally {
			try{
				if (rs != null){
					rs.close();
					rs = null;
				}
				if (stmt != null){
					stmt.close();
					stmt = null;
				}
			}
			catch(Exception p)
			{
				p.printStackTrace();
			}
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Hashtable getSCharTable(){
		return scharTable;
	}

	/**
	 * Builds a SELECT whose list follows getMetaData order, with each SCHAR column replaced by an
	 * expression aliased back to its own name. On SQL Server the column is decrypted by
	 * certificate and re-encrypted by symmetric key whatever the build. Elsewhere the build number
	 * chooses the expression: up to 8000, a text-built statement. On MySQL, up to 11059 the same
	 * style, and from 11060 aes_decrypt with the fetched key. On Postgres, pgp_sym_decrypt with a
	 * key chosen by the ranges 8001–8020, 8021–11059 and 11060 up.
	 */
	public String getScharQuery(String table) throws Exception
	{
		try
		{
			if(scharEncryptionKey == null)
			{
				scharEncryptionKey = getNewScharKey();
				out.println("scharEncryptionKey fetched");
			}
		}
		catch(Exception e)
		{
			out.println("Exception while fetching value for scharEncryptionKey.. :"+ e.toString());
			e.printStackTrace();
		}
		// The build text from initBackup overwrites the 8000 default; a non-numeric build throws
		// here.
		int bno = 8000;
		bno = Integer.parseInt(build);
		ArrayList colList = scharTable.get(table);
		String selectCol = null;
		ArrayList selectColArray = new ArrayList();
		Iterator iter = getMetaData(table).keySet().iterator();
		while(iter.hasNext())
		{
			selectColArray.add((String)iter.next());
		}
		Iterator it = colList.iterator();
		while(it.hasNext())
		{
			String colName = (String)it.next();
			String replacement = null;
			if(!isMssql)
			{
				if(bno <= 8000)
				{
					replacement = "concat( \"encryptbykey(key_guid('ZOHO_SYMM_KEY'), N'\", decode("+colName+",'LEGACY_KEY_PLACEHOLDER_1'),\"')\" ) as "+colName;
				}
				else if(bno > 8000)
				{
					if(isMysql)
					{
						if(bno < 11060)
						{
							replacement = "concat( \"encryptbykey(key_guid('ZOHO_SYMM_KEY'), N'\", decode("+colName+",'LEGACY_KEY_PLACEHOLDER_2'),\"')\" ) as "+colName;
						}
						else
						{
							if (mysqlReservedKeys.contains(colName))
							{
								String keyWithQuotes = "\""+colName+"\"";
								replacement = "aes_decrypt("+keyWithQuotes+",'"+scharEncryptionKey+"') as "+keyWithQuotes;
							}
							else
								replacement = "aes_decrypt("+colName+",'"+scharEncryptionKey+"') as "+colName;
						}
					}
					else
					{
						if( 8000< bno && bno <= 8020)
						{
							replacement = "pgp_sym_decrypt("+colName+",'null','cipher-algo=aes256') as "+colName;
						}
						else if( bno > 8020 && bno < 11060)
						{
							replacement = "pgp_sym_decrypt("+colName+",'LEGACY_KEY_PLACEHOLDER_2','cipher-algo=aes256') as "+colName;
						}
						else
						{
							replacement = "pgp_sym_decrypt("+colName+",'"+scharEncryptionKey+"','s2k-mode=1,cipher-algo=aes256') as "+colName;
						}
					}
				}
			}
			else
			{
				String decrpted = "convert(VARBINARY,decryptbykeyautocert(cert_id('ZOHO_CERT'),NULL,"+colName+"))";
				replacement = "encryptbykey(key_guid('ZOHO_SYMM_KEY'),"+decrpted+") as "+colName;
			}
			// Only an exact match is replaced, so a SCHAR column must appear in ColumnDetails in
			// upper case. An empty metadata map gives "SELECT  FROM" followed by the table name.
			Collections.replaceAll(selectColArray, colName, replacement);
		}
		selectCol = (String) selectColArray.stream().collect(Collectors.joining(","));
		String query = "SELECT "+ selectCol + " FROM " +table;
		return query;
	}

	/**
	 * Reads CONF_VALUE for the ELAED entry, keeping the last row if there are several. It decrypts
	 * that value with the key from the key file. It also replaces conn with a new connection. Any
	 * failure is printed and null is returned.
	 */
	public String getNewScharKey()
	{
		String newKey = null;
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
		    String query = "SELECT * from SystemConfigurations where CONF_NAME='ELAED'";
		    conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(query);
			while(rs.next())
			{
				newKey = rs.getString("CONF_VALUE");
			}
			newKey = ELAEncryptionAPI.getEDClass().decryptPassword(newKey,get32BitELAConfKey());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally {
			try{
				if (rs != null){
					rs.close();
					rs = null;
				}
				if (stmt != null){
					stmt.close();
					stmt = null;
				}
			}
			catch(Exception p)
			{
				out.println("Exception while fetching enc key using query:"+ p.toString());
				p.printStackTrace();
			}
		}
		return newKey;
	}

	/**
	 * Loads the properties file named by getConfKeyPath and returns its ENCRYPTIONKEY entry, or
	 * null after an I/O error.
	 */
	public static String get32BitELAConfKey()
	{
		String fileName = getConfKeyPath();
		String elaKey = null;
		try
		{
			java.io.File keyFile = new java.io.File(fileName);
			java.util.Properties props = new java.util.Properties();
			props.load(new java.io.FileInputStream(keyFile));
			elaKey = props.getProperty("ENCRYPTIONKEY");
		}
		catch(IOException e)
		{
			out.println("Error: ELA encryption key file is not available in "+fileName);
			e.printStackTrace();
		}
		return elaKey;
	}

	/**
	 * Returns the last line of server.home/conf/manage_key.conf as a file path. An empty or
	 * unreadable file gives null.
	 */
	public static String getConfKeyPath()
	{
		String homeDir = System.getProperty("server.home");
		java.io.DataInputStream dis =null;
		java.io.BufferedInputStream bis=null;
		java.io.FileInputStream fis=null;
		String record = null;
		String path = null;
		String fileName = java.nio.file.Paths.get(homeDir, "conf", "manage_key.conf").toString();

		try
		{
			File f = new java.io.File(fileName).getCanonicalFile();
			fis = new java.io.FileInputStream(f);
			bis = new java.io.BufferedInputStream(fis);
			dis = new java.io.DataInputStream(bis);
			while ((record=dis.readLine()) != null)
			{
				path = record;
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			out.println("Error in opening "+fileName);
		}
		finally
		{
			if (dis != null){
				try {
					dis.close();
				} catch (IOException e) {}
			}
			if (fis != null){
				try {
					fis.close();
				} catch (Exception e) {}
			}
			if (bis != null){
				try {
					bis.close();
				} catch (Exception e) {}
			}
		}
		return path;
	}
}
