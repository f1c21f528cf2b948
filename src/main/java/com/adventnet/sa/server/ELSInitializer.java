/*
 * Startup helpers: launching a scan-search script on Windows-like hosts, creating the PostgreSQL
 * dblink extension, reading the build number from a properties file, and fetching Windows host
 * rows. The database and file helpers catch their own failures, print them, and return null or
 * nothing, while the script launcher lets its exceptions through to the caller. The OS name is
 * read once and checked against exactly "Linux" and "SunOS"; any other value takes the Windows
 * branches.
 */
package com.adventnet.sa.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.common.security.ProcessBuilderWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This file is responsible for initial startup
 */
public class ELSInitializer {
	private static final Logger LOGGER = Logger.getLogger(ELSInitializer.class.getName());

	private static String osName = System.getProperty("os.name");
	public static long startTime = 0;
	/**
	 * Returns the started cscript process, or null on Linux and SunOS. The script path is
	 * relative, so it resolves against the process's working directory.
	 */
	public static Process startScannerSearch() throws Exception {
		if (!osName.equals("Linux") && !osName.equals("SunOS")) {
			LOGGER.log(Level.FINER, "Command to start EventLog server  {0}",
					"cscript /nologo .\\..\\troubleshooting\\searchscans.vbs");
			return ProcessBuilderWrapper.executeCommand("cscript",
					new ArrayList(Arrays.asList("/nologo", ".\\..\\troubleshooting\\searchscans.vbs")));
		}
		return null;
	}

	/* Creates the dblink extension when running as a plugin on a non-Linux/Solaris PostgreSQL setup */
	public static void createDblink() {
		// DBType defaults to postgres; MySQL and MSSQL return at once without touching the
		// database.
		boolean isMssql = "mssql".equals(System.getProperty("DBType", "postgres"));
		boolean isMysql = "mysql".equals(System.getProperty("DBType", "postgres"));
		boolean isPlugin = false;
		if (isMysql || isMssql) {
			return;
		}
		if (isPlugin && !osName.equals("Linux") && !osName.equals("SunOS")) {
			Connection conn = null;
			Statement stmt = null;
			RelationalAPI relapi = RelationalAPI.getInstance();
			try {
				conn = relapi.getConnection();
				stmt = conn.createStatement();
				stmt.executeUpdate("create extension dblink");
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					if (conn != null) {
						conn.close();
					}
					if (stmt != null) {
						stmt.close();
					}
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
		}
	}

	public static String getBuildNumber() {
		// Built from the server.home system property; a missing or unreadable file leaves the
		// properties empty, so the method returns null.
		String buildFile = System.getProperty("server.home") + File.separator + "troubleshooting" + File.separator
				+ "build.properties";
		FileInputStream fi = null;
		Properties buildProp = new Properties();
		try {
			fi = new FileInputStream(new File(buildFile));
			buildProp.load(fi);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fi != null) {
					fi.close();
				}
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
		String buildNo = (String) buildProp.get("buildnumber");

		return buildNo;
	}

	/**
	 * Selects WINDOWS hosts with criteria on SYSLOG_PORT against null; a hostId of 0 adds no host
	 * condition, so every such host is returned. Returns null if the query fails.
	 */
	private static DataObject GetHostRows(Long hostId) {
		DataObject doo = null;
		try {
			SelectQueryImpl hostsql = new SelectQueryImpl(Table.getTable("HostDetails"));
			Criteria hostTypeCrit = new Criteria(Column.getColumn("HostDetails", "TYPE"), "WINDOWS", 0);
			Criteria portCrit = new Criteria(Column.getColumn("HostDetails", "SYSLOG_PORT"), null, 0);
			Criteria finalCriteria = hostTypeCrit.and(portCrit);
			Criteria hostIdCrit = null;
			if (hostId != 0L) {
				hostIdCrit = new Criteria(Column.getColumn("HostDetails", "HOST_ID"), hostId, 0);
				finalCriteria = finalCriteria.and(hostIdCrit);
			}
			hostsql.setCriteria(finalCriteria);
			hostsql.addSelectColumn(Column.getColumn("HostDetails", "*"));
			doo = DataAccess.get(hostsql);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return doo;
	}
}
