/*
 * Connects to SQL Server through the jTDS JDBC driver, runs SQL, and turns each result row into a
 * log record handed to a shared RecordReader. A handler is built either from SQLServerProperties,
 * which picks a plain or NTLMv2 domain URL, or from a ready URL and credentials. Each query method
 * builds its own connection and, when given a database, first puts that database into the stored
 * URL. Row-indexing methods start every record from fillParamMap, fill the configured columns by
 * position, derive TIME from time-zone columns, then call processLogs and bump the per-host count
 * in ELALFCacheHandler.
 */
package com.zoho.za.ela.api.handlers.appmgmt.sqlserver.query;

import com.adventnet.sa.server.lc.Log;
import com.adventnet.sa.server.lc.RecordReader;
import com.calvodex.ela.server.settings.systemdiagnostics.logflowratedetails.ELALFCacheHandler;
import com.calvodex.itsf.common.util.RelationalAPIUtil;
import com.zoho.za.ela.api.handlers.appmgmt.sqlserver.utils.SQLServerProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONObject;

public class SQLServerQueryHandler
{
	private static final Logger LOGGER = Logger.getLogger(SQLServerQueryHandler.class.getName());

	/**
	 * Auth mode: 1 opens connections with the URL alone; any other value also passes username and
	 * password. When built from properties, values below 2 also pick the URL without a domain.
	 */
	private int auth = -1;
	private String username = null;
	private String password = null;
	private String url = null;

	/**
	 * One reader shared by every instance, so records from all handlers go through the same
	 * RecordReader.
	 */
	private static RecordReader reader = null;
	static {
		if (SQLServerQueryHandler.reader == null) {
			SQLServerQueryHandler.reader = new RecordReader();
		}
		try {
			// Registers the jTDS driver with DriverManager; a failure is only logged, and later
			// getConnection calls then fail with an SQLException because no driver accepts the
			// URL.
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
		}
		catch (Exception e) {
			LOGGER.info(e.getMessage());
		}
	}

	public static String getURL(final SQLServerProperties prop) {
		final int port = prop.getPort();
		final String hostname = prop.getHostname();
		final String url = "jdbc:jtds:sqlserver://" + hostname + ":" + port + ";ssl=request;";
		return url;
	}

	public static String getDomainURL(final SQLServerProperties prop) {
		final int port = prop.getPort();
		final String hostname = prop.getHostname();
		final String domain = prop.getDomain();
		// Same as getURL but adds NTLMv2 and the domain; the ";useNTLMv2" marker is what the query
		// methods search for when they put a database into the URL.
		final String url = "jdbc:jtds:sqlserver://" + hostname + ":" + port + ";useNTLMv2=true;domain=" + domain + ";ssl=request;";
		return url;
	}

	public static String resolveURL(final SQLServerProperties prop) {
		if (prop.getAuth() < 2) {
			return getURL(prop);
		}
		return getDomainURL(prop);
	}

	public SQLServerQueryHandler(final SQLServerProperties prop) {
		this.auth = prop.getAuth();
		this.username = prop.getUsername();
		this.password = prop.getPassword();
		this.url = resolveURL(prop);
	}

	public SQLServerQueryHandler(final int authType, final String user, final String pass, final String linkto) {
		this.auth = authType;
		this.username = user;
		this.password = pass;
		this.url = linkto;
	}

	/**
	 * Parses "date time" as GMT with the second argument taken as a zone offset for the Z pattern,
	 * e.g. date "yyyy-MM-dd HH:mm:ss.SSS" plus "+0000". Index 19 is the character right after the
	 * seconds: '.' picks the dotted millisecond pattern, anything else the colon one. Returns null
	 * if parsing fails.
	 */
	public static Long getEpochTime(final String date, final String time) {
		Long epoch = null;
		String dateTime = date + " " + time;
		// Slash dates are normalised to dashes so both patterns below need only the dash form.
		dateTime = dateTime.replace("/", "-");
		if(dateTime.length()>19){
			String DATE_FORMAT;
			if(dateTime.charAt(19) == '.'){
				DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";
			}
			else{
				DATE_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS Z";
			}
			final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				final Date eventDate = sdf.parse(dateTime);
				epoch = eventDate.getTime();
			}
			catch (ParseException e) {
				LOGGER.info(e.getMessage());
			}
			return epoch;
		} else {
			return returnEpochTime();
		}
	}

	public static Long returnEpochTime(){
		return System.currentTimeMillis();
	}

	/**
	 * Chooses the pattern from the character at index 19 of the first argument only, so both
	 * strings must share that layout. Returns false on any exception, including a null or short
	 * first argument, which leaves the caller's stored time unchanged.
	 */
	public static boolean isDateBefore(final String date, final String greaterdate) {
		try {
			final String format = date.charAt(19) == ':' ? "yyyy/MM/dd HH:mm:ss:SSS" : "yyyy-MM-dd HH:mm:ss.SSS";
			final SimpleDateFormat sdf = new SimpleDateFormat(format);
			return sdf.parse(date).before(sdf.parse(greaterdate));
		}
		catch (Exception e) {
			LOGGER.info(e.getMessage());
			return false;
		}
	}

	/**
	 * Builds the fields shared by every record from the answer table; MESSAGE copies MSGFIELD.
	 * SEVERITY and HOSTID must be numeric strings, or parseInt/parseLong throws
	 * NumberFormatException.
	 */
	public Hashtable<String, Object> fillParamMap(final Hashtable<String, String> ansTable) {
		final Hashtable<String, Object> paramMap = new Log();
		paramMap.put("IndexAll", "true");
		paramMap.put("REPORTNAME", ansTable.get("REPORTNAME"));
		paramMap.put("HOSTTYPE", ansTable.get("HOSTTYPE"));
		paramMap.put("INSTANCEID", ansTable.get("INSTANCEID"));
		paramMap.put("HOSTNAME", ansTable.get("HOSTNAME"));
		paramMap.put("MSGFIELD", ansTable.get("MSGFIELD"));
		paramMap.put("MESSAGE", ansTable.get("MSGFIELD"));
		paramMap.put("SEVERITY", Integer.parseInt(ansTable.get("SEVERITY")));
		paramMap.put("FORMATID", ansTable.get("FORMATID"));
		paramMap.put("HOSTID", Long.parseLong(ansTable.get("HOSTID")));
		paramMap.put("APPID", ansTable.get("APPID"));
		return paramMap;
	}

	public boolean verifyConnection() {
		Connection conn = null;
		Statement st = null;
		boolean isConnected = false;
		try {
			// DriverManager's login timeout is global, so this 5-second limit also applies to
			// every later connection in the JVM.
			DriverManager.setLoginTimeout(5);
			if (this.auth == 1) {
				conn = DriverManager.getConnection(this.url);
			}
			else {
				conn = DriverManager.getConnection(this.url, this.username, this.password);
			}
			isConnected =true;
		}
		catch (Exception e) {
			LOGGER.info("1. Login failed for current user."
					+ "\n2. Network Error."
					+ "\n3. IO Error occurred."
					+ "\n4. Requested table or database is not found."
					+ "\n5. Current user is unable to access the table or database."
					+ "\n6. Unable to create the current object as it is a duplicate."
					+ "\n7. Unable to delete as the current object is not present."
					+ "\n8. Socket Closed.");
			e.printStackTrace();
		}
		finally {
			// The statement is never created here, so only the connection is passed to be closed.
			RelationalAPIUtil.closeStmtAndConnection(st, conn);
		}
		return isConnected;
	}

	/**
	 * Runs the queries in list order on one statement. The first failure stops the loop and
	 * returns false; queries already executed are not undone here. An empty list still opens a
	 * connection and returns true.
	 */
	public boolean executeQueryList(final List<String> queries)
	{
		boolean isExecuted =true;

		Connection conn = null;
		Statement st = null;
		try {
			if (this.auth == 1) {
				conn = DriverManager.getConnection(this.url);
			}
			else {
				conn = DriverManager.getConnection(this.url, this.username, this.password);
			}
			st = conn.createStatement();
			for(int i = 0;i<queries.size();i++) {
				st.execute(queries.get(i));
			}
		}
		catch (Exception e) {
			isExecuted = false;
			LOGGER.info("1. Login failed for current user."
					+ "\n2. Network Error."
					+ "\n3. IO Error occurred."
					+ "\n4. Requested table or database is not found."
					+ "\n5. Current user is unable to access the table or database."
					+ "\n6. Unable to create the current object as it is a duplicate."
					+ "\n7. Unable to delete as the current object is not present."
					+ "\n8. Socket Closed.");
			e.printStackTrace();
		}
		finally {
			RelationalAPIUtil.closeStmtAndConnection(st, conn);
		}
		return isExecuted;
	}
	
	public boolean executeQueryWithNoResult(final String database, final String query) {
		boolean result =true;

		Connection conn = null;
		Statement st1 = null;
		ResultSet rs = null;
		String dbURL = this.url;

		if (database != null) {
			if (dbURL.indexOf(";useNTLMv2") != -1) {
				dbURL = dbURL.replace(";useNTLMv2", "/" + database + ";useNTLMv2");
			}
			else {
				dbURL = dbURL.replace(";ssl=request;", "/" + database + ";ssl=request;");
			}
		}
		try {
			if (this.auth == 1) {
				conn = DriverManager.getConnection(dbURL);
			}
			else {
				conn = DriverManager.getConnection(dbURL, this.username, this.password);
			}
			st1 = conn.createStatement();
			st1.execute(query);
		}
		catch (Exception e) {
			result = false;
			LOGGER.info("1. Login failed for current user."
					+ "\n2. Network Error."
					+ "\n3. IO Error occurred."
					+ "\n4. Requested table or database is not found."
					+ "\n5. Current user is unable to access the table or database."
					+ "\n6. Unable to create the current object as it is a duplicate."
					+ "\n7. Unable to delete as the current object is not present."
					+ "\n8. Socket Closed.");
			e.printStackTrace();
		}
		finally {
			RelationalAPIUtil.closeStmtAndConnection(st1, conn);
			// The result set is always null in this method.
			RelationalAPIUtil.closeResultSetOrDataSet(rs, null);
		}
		return result;
	}

	/**
	 * Unlike the other methods, this one hands the open connection to the caller, who must close
	 * it. Any connection failure is rethrown wrapped in a RuntimeException instead of being
	 * logged.
	 */
	public Connection getConnection(final String database) {
		String dbURL = this.url;
		Connection connection = null;
		if (database != null) {
			if (dbURL.indexOf(";useNTLMv2") != -1) {
				dbURL = dbURL.replace(";useNTLMv2", "/" + database + ";useNTLMv2");
			}
			else {
				dbURL = dbURL.replace(";ssl=request;", "/" + database + ";ssl=request;");
			}
		}
		try {
			if (this.auth == 1) {
				connection = DriverManager.getConnection(dbURL);
			}
			else {
				connection = DriverManager.getConnection(dbURL, this.username, this.password);
			}
		}
		catch (final Exception e) {
			throw new RuntimeException(e);
		}
		return connection;
	}

	/**
	 * Returns one list of string cells per row, in column order, or an empty list when no rows
	 * match. Any exception, whether while connecting or while reading a cell, makes the whole
	 * result null, so callers must tell null apart from empty.
	 */
	public List<List<String>> executeQueryWithMultipleResults(final String database, final String query) {
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		List<List<String>> result = new ArrayList<>();
		String dbURL = this.url;
		if (database != null) {
			if (dbURL.indexOf(";useNTLMv2") != -1) {
				dbURL = dbURL.replace(";useNTLMv2", "/" + database + ";useNTLMv2");
			}
			else {
				dbURL = dbURL.replace(";ssl=request;", "/" + database + ";ssl=request;");
			}
		}
		try {
			if (this.auth == 1) {
				conn = DriverManager.getConnection(dbURL);
			}
			else {
				conn = DriverManager.getConnection(dbURL, this.username, this.password);
			}
			st = conn.createStatement();
			rs = st.executeQuery(query);
			final int lenOfColumns = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				final List<String> currentRow = new ArrayList<String>();
				for (int j =1; j<=lenOfColumns; j++) {
					currentRow.add(rs.getObject(j).toString());
				}
				result.add(currentRow);
			}
		}
		catch (Exception e) {
			result = null;
			e.printStackTrace();
			LOGGER.info("1. Login failed for current user."
					+ "\n2. Network Error."
					+ "\n3. IO Error occurred."
					+ "\n4. Requested table or database is not found."
					+ "\n5. Current user is unable to access the table or database."
					+ "\n6. Unable to create the current object as it is a duplicate."
					+ "\n7. Unable to delete as the current object is not present."
					+ "\n8. Socket Closed.");
		}
		finally {
			RelationalAPIUtil.closeStmtAndConnection(st, conn);
			RelationalAPIUtil.closeResultSetOrDataSet(rs, null);
		}
		return result;
	}

	/**
	 * Indexes each result row as a log record and returns LAST_REPORT_TIME, the latest time-zone
	 * column value seen, starting from the given one. Records sent before a failure stay sent, and
	 * the time returned reflects them.
	 */
	public JSONObject runQueryAndIndexResults(final Hashtable<String, String> ansTable, final String[] columns, final List<String> timeZoneColumns, final String timeZone, final String query, final String database, String lastReportTime)
	{
		final JSONObject ret = new JSONObject();
		int lenOfColumns = columns.length;

		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		Hashtable<String, Object> paramMap = null;
		String value = null;
		String dbURL = this.url;
		if (database != null) {
			if (dbURL.indexOf(";useNTLMv2") != -1) {
				dbURL = dbURL.replace(";useNTLMv2", "/" + database + ";useNTLMv2");
			}
			else {
				dbURL = dbURL.replace(";ssl=request;", "/" + database + ";ssl=request;");
			}
		}
		try {
			if (this.auth == 1) {
				conn = DriverManager.getConnection(dbURL);
			}
			else {
				conn = DriverManager.getConnection(dbURL, this.username, this.password);
			}
			st = conn.createStatement();
			rs = st.executeQuery(query);

			while (rs.next())
			{
				// A fresh map per row keeps values from one row out of the next.
				paramMap = fillParamMap(ansTable);
				// Result columns map to names by position: result column j goes into columns[j-1],
				// so the query must select at least columns.length columns, in the same order.
				for (int j =1; j<=lenOfColumns; j++)
				{
					value = rs.getString(j);
					if (value != null)
					{
						// SQL NULL cells are skipped; blank cells are stored as "-", others
						// trimmed.
						paramMap.put(columns[j-1], value.trim().length() == 0 ? "-" : value.trim());
						if (timeZoneColumns.contains(columns[j-1])) {
							// Compares the raw, untrimmed value with the stored time; if several
							// time-zone columns are present, the last one processed sets TIME.
							if (isDateBefore(lastReportTime, value)) {
								lastReportTime = value;
							}
							final Long time = getEpochTime(value, timeZone);
							paramMap.put("TIME", time);
						}
					}
				}
				// Rows with no parsed time get the current time, so every record carries TIME.
				if (paramMap.get("TIME") == null) {
					paramMap.put("TIME", returnEpochTime());
				}
				paramMap.put("INSTANCENAME", ansTable.get("INSTANCENAME"));
				paramMap.put("SOURCE", ansTable.get("INSTANCENAME"));
				SQLServerQueryHandler.reader.processLogs(paramMap);
				ELALFCacheHandler.incrementCount(ansTable.get("HOSTTYPE"), Long.parseLong(ansTable.get("HOSTID")));
			}
		}
		catch (Exception e) {
			LOGGER.info("1. Login failed for current user."
					+ "\n2. Network Error."
					+ "\n3. IO Error occurred."
					+ "\n4. Requested table or database is not found."
					+ "\n5. Current user is unable to access the table or database."
					+ "\n6. Unable to create the current object as it is a duplicate."
					+ "\n7. Unable to delete as the current object is not present."
					+ "\n8. Socket Closed.");
			e.printStackTrace();
		}
		finally {
			try {
				// Written in finally so the caller gets the progress made even when the query or
				// connection failed.
				ret.put("LAST_REPORT_TIME", lastReportTime);
			}
			catch (final Exception e1) {
				e1.printStackTrace();
			}
			RelationalAPIUtil.closeStmtAndConnection(st, conn);
			RelationalAPIUtil.closeResultSetOrDataSet(rs, null);
		}
		return ret;
	}

	/**
	 * Same row indexing as runQueryAndIndexResults, but also tracks the last non-null "LSN" column
	 * value and returns it as LAST_REPORT_POINTER next to LAST_REPORT_TIME. TIME is set only when
	 * parsing succeeds, so an unparsable time falls back to the current time.
	 */
	public JSONObject runQueryAndIndexTransactIdResults(final Hashtable<String, String> ansTable, final String[] columns, final List<String> timeZoneColumns, final String timeZone, final String query, final String database, String lsn, String lastReportTime)
	{
		final JSONObject ret = new JSONObject();
		int lenOfColumns = columns.length;

		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		Hashtable<String, Object> paramMap = null;
		String value = null;
		String dbURL = this.url;

		if (database != null) {
			if (dbURL.indexOf(";useNTLMv2") != -1) {
				dbURL = dbURL.replace(";useNTLMv2", "/" + database + ";useNTLMv2");
			}
			else {
				dbURL = dbURL.replace(";ssl=request;", "/" + database + ";ssl=request;");
			}
		}
		try {
			if (this.auth == 1) {
				conn = DriverManager.getConnection(dbURL);
			}
			else {
				conn = DriverManager.getConnection(dbURL, this.username, this.password);
			}
			st = conn.createStatement();
			rs = st.executeQuery(query);

			while (rs.next())
			{
				paramMap = fillParamMap(ansTable);
				for (int j =1; j<=lenOfColumns; j++)
				{
					value = rs.getString(j);
					if (value != null)
					{
						paramMap.put(columns[j-1], value.trim().length() == 0 ? "-" : value.trim());
						if (timeZoneColumns.contains(columns[j-1])) {
							if (isDateBefore(lastReportTime, value)) {
								lastReportTime = value;
							}
							final Long time = getEpochTime(value, timeZone);
							if (time != null) {
								paramMap.put("TIME", time);
							}
						}
						// Rows are read in result order, so the pointer ends as the LSN of the
						// last row that had one; with no rows the given lsn is returned unchanged.
						if ("LSN".equals(columns[j-1])) {
							lsn = value;
						}
					}
				}
				if (paramMap.get("TIME") == null) {
					paramMap.put("TIME", returnEpochTime());
				}
				paramMap.put("INSTANCENAME", ansTable.get("INSTANCENAME"));
				paramMap.put("SOURCE", ansTable.get("INSTANCENAME"));
				SQLServerQueryHandler.reader.processLogs(paramMap);
				ELALFCacheHandler.incrementCount(ansTable.get("HOSTTYPE"), Long.parseLong(ansTable.get("HOSTID")));
			}
		}
		catch (Exception e) {
			LOGGER.info("1. Login failed for current user."
					+ "\n2. Network Error."
					+ "\n3. IO Error occurred."
					+ "\n4. Requested table or database is not found."
					+ "\n5. Current user is unable to access the table or database."
					+ "\n6. Unable to create the current object as it is a duplicate."
					+ "\n7. Unable to delete as the current object is not present."
					+ "\n8. Socket Closed.");
			e.printStackTrace();
		}
		finally {
			try {
				ret.put("LAST_REPORT_POINTER", lsn);
				ret.put("LAST_REPORT_TIME", lastReportTime);
			}
			catch (final Exception e1) {
				e1.printStackTrace();
			}
			RelationalAPIUtil.closeStmtAndConnection(st, conn);
			RelationalAPIUtil.closeResultSetOrDataSet(rs, null);
		}
		return ret;
	}

	/**
	 * Indexes one already-fetched row, matching results to columns by index, so results needs at
	 * least columns.length entries. Values are stored as given, without trimming or the "-"
	 * placeholder. Exceptions are not caught here and no report time is tracked.
	 */
	public void getOutputListAndIndexResults(final Hashtable<String, String> ansTable, final String[] columns, final List<String> timeZoneColumns, final String timeZone, final List<String> results) {
		int lenOfColumns = columns.length;
		Hashtable<String, Object> paramMap = fillParamMap(ansTable);
		for (int i = 0; i < lenOfColumns; i++) {

			paramMap.put(columns[i], results.get(i));

			if (timeZoneColumns.contains(columns[i])) {
				final Long time = getEpochTime(results.get(i), timeZone);
				paramMap.put("TIME", time);
			}
		}
		if (paramMap.get("TIME") == null) {
			paramMap.put("TIME", returnEpochTime());
		}
		paramMap.put("INSTANCENAME", ansTable.get("INSTANCENAME"));
		paramMap.put("SOURCE", ansTable.get("INSTANCENAME"));
		SQLServerQueryHandler.reader.processLogs(paramMap);
		ELALFCacheHandler.incrementCount(ansTable.get("HOSTTYPE"), Long.parseLong(ansTable.get("HOSTID")));
	}

}
