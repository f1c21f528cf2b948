/*
 * Collects report usage for the ME tracker. A thread built with a request's parameter map picks a
 * report name from it and adds one to a view or export count row, and the public update methods do
 * the same starting from report ids. Counts live in tracker tables, one row per name or per column
 * combination, created at 1 and then incremented. At upload time the shared instance from
 * getInstance reads each tracker table into numbered Properties and deletes the rows it read, so
 * counting restarts after each upload. It also renders scheduled report configurations as lines of
 * config id and report ids, using a name-to-id map loaded lazily from the database.
 */
package com.adventnet.sa.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.adsreports.util.ELAReportsUtil;
import com.me.tools.zcutil.METrack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ELAReportData extends Thread {

	/**
	 * Shared instance, built with the default constructor, so its parameter map is empty and
	 * running it as a thread does nothing.
	 */
	private static ELAReportData elReport = null;
	/**
	 * Report name to IMPID from ImpReportsConstants; filled by loadRepMap and read by getReportIds
	 * to turn names into ids.
	 */
	private Map<String, Long> repMap = new HashMap<String, Long>();
	/**
	 * Policy id to policy name from AuditPolicyNames, filled alongside repMap.
	 */
	private Map<Long, String> cmpMap = new HashMap<Long, String>();

	/**
	 * Request parameters, each name mapped to its values; only the first value of each is read.
	 */
	private Map<String, String[]> map = new HashMap<String, String[]>();

	public ELAReportData() {

	}

	public ELAReportData(Map<String, String[]> map) {
		this.map = map;
	}

	/**
	 * Counts one report view or export from the request parameters; a null or empty map does
	 * nothing.
	 */
	public void run() {
		if (this.map != null && !this.map.isEmpty()) {
			urlFilter();
		}
	}

	/**
	 * <p>
	 * Returns the shared instance, creating it on first use.
	 * 
	 * @return ELAReportData
	 */
	public static synchronized ELAReportData getInstance() {
		if (elReport == null) {
			elReport = new ELAReportData();
		}
		return elReport;
	}

	/**
	 * <p>
	 * Method used for getting ELA Report Data for MeTracker
	 * 
	 * @return Properties
	 */

	public Properties getPropertiesForMETracker() {
		Properties prop = new Properties();
		// The maps load only while one of them is empty, so later calls reuse them; if either
		// table has no rows, every call queries again.
		if (repMap.isEmpty() || cmpMap.isEmpty()) {
			loadRepMap();
		}
		String getScheduleData = getScheduleRepData();
		// One line per config, e.g. config 5 selecting two reports whose ids are 3 and 7 gives
		// "5=3,7," followed by a newline.
		prop.setProperty("Reports", getScheduleData);
		return prop;
	}

	/**
	 * <p>
	 * Method used for getting Report value For MeTracking
	 * ReportConfigToSelectedReports table that has be converted to string.
	 * 
	 * @return String
	 */
	private String getScheduleRepData() {
		StringBuilder schData = new StringBuilder();
		try {
			// REPORTLIST holds comma-separated report names; an exception ends the loop and the
			// lines built so far are returned.
			SelectQuery query = new SelectQueryImpl(new Table("ReportConfigToSelectedReports"));
			query.addSelectColumn(new Column("ReportConfigToSelectedReports", "*"));
			DataObject doo = DataAccess.get(query);
			Iterator iter = doo.getRows("ReportConfigToSelectedReports");

			while (iter.hasNext()) {
				Row r = (Row) iter.next();
				Long repoId = (Long) r.get("REPORTID");
				String reports = (String) r.get("REPORTLIST");
				String repIds = getReportIds(reports);
				schData = schData.append(repoId.toString()).append("=").append(repIds).append("\n");
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return schData.toString();
	}

	private String getReportIds(String repS) {
		StringBuilder repBuild = new StringBuilder();

		try {
			// Names are trimmed before lookup, so "A, B" matches entries "A" and "B"; every id is
			// followed by a comma, leaving a trailing one.
			String repIDArray[] = repS.split(",");
			for (String rep : repIDArray) {
				Long rId = repMap.get(rep.trim());
				repBuild.append(rId.toString()).append(",");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return repBuild.toString();
	}

	private void loadRepMap() {
		try {
			SelectQuery query = new SelectQueryImpl(new Table("ImpReportsConstants"));
			query.addSelectColumn(new Column("ImpReportsConstants", "*"));
			DataObject doo = DataAccess.get(query);
			Iterator iter = doo.getRows("ImpReportsConstants");
			while (iter.hasNext()) {
				Row r = (Row) iter.next();
				String repName = (String) r.get("IMP_REPORTNAME");
				Long repId = (Long) r.get("IMPID");
				// A repeated name keeps the last id read.
				this.repMap.put(repName, repId);
			}
			query = new SelectQueryImpl(new Table("AuditPolicyNames"));
			query.addSelectColumn(new Column("AuditPolicyNames", "*"));
			doo = DataAccess.get(query);
			iter = doo.getRows("AuditPolicyNames");
			while (iter.hasNext()) {
				Row r = (Row) iter.next();
				String repName = (String) r.get("POLICY_NAME");
				Long repId = (Long) r.get("POLICY_ID");
				this.cmpMap.put(repId, repName);
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>
	 * Method used for getting ELA table data to Metrack
	 *
	 * @param tableName
	 *            Name of ELA DB table
	 * @param firstColumn
	 *            Name of first column of DB table
	 * @param secondColumn
	 *            Name of second column of DB table
	 *
	 * @return Map
	 */
	public Map<Integer, Properties> convertTableToMap(String tableName, String firstColumn, String secondColumn) {
		// Keys run 0, 1, 2 in row order so callers can loop from 0 to size-1. The first column
		// keeps its name and value; the second is stored as a string under its name plus "_field",
		// e.g. REPORT_NAME=X, COUNT=4 becomes {REPORT_NAME=X, COUNT_field=4}.
		Map<Integer, Properties> returnMap = new HashMap<Integer, Properties>();
		Properties prop = null;
		int i = 0;

		try {
			SelectQuery query = new SelectQueryImpl(new Table(tableName));
			query.addSelectColumn(new Column(tableName, "*"));
			DataObject doo = DataAccess.get(query);
			// Rows are read from doo and deleted from this clone, so the iterator is not
			// disturbed; the final update removes every row read, emptying the table. If an
			// exception comes first, the rows collected so far are returned and nothing is
			// deleted.
			DataObject udo = (DataObject) doo.clone();
			Iterator iter = doo.getRows(tableName);

			while (iter.hasNext()) {
				Row r = (Row) iter.next();
				String repName = (String) r.get(firstColumn);
				Long repId = (Long) r.get(secondColumn);

				prop = new Properties();
				prop.put(firstColumn, repName);
				prop.put(secondColumn + "_field", repId.toString());

				returnMap.put(i++, prop);
				udo.deleteRow(r);
			}
			DataAccess.update(udo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnMap;
	}

	/**
	 * <p>
	 * Method used for getting ELA table data to Metrack
	 *
	 * @param tableName
	 *            Name of ELA DB table
	 * @param columns
	 *            columns of DB table
	 * @return Map
	 */

	public Map<Integer, Properties> convertTableToMap(String tableName, String[] columns) {
		Map<Integer, Properties> returnMap = new HashMap<Integer, Properties>();
		Properties prop = null;
		int i = 0;

		try {
			SelectQuery query = new SelectQueryImpl(new Table(tableName));
			query.addSelectColumn(new Column(tableName, "*"));
			DataObject doo = DataAccess.get(query);
			DataObject udo = (DataObject) doo.clone();
			Iterator iter = doo.getRows(tableName);

			while (iter.hasNext()) {
				Row r = (Row) iter.next();
				prop = new Properties();
				for (String col : columns) {
					// Only a column named COUNT gets the "_field" suffix; the others keep their
					// names and raw values.
					if (col.equals("COUNT")) {
						prop.put(col + "_field", r.get(col));
					} else {
						prop.put(col, r.get(col));
					}
				}
				returnMap.put(i++, prop);
				udo.deleteRow(r);
			}
			DataAccess.update(udo);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnMap;
	}

	/**
	 * Joins report formats through report groups and reports to export schedule mappings and
	 * schedules, filtered on the schedule EXPORT_ID against the ReportExportScheduleSyncID tracker
	 * property, which defaults to 0.
	 */
	private DataObject getDOO() throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(new Table("ReportsFormats"));
		query.addSelectColumn(new Column("ReportsFormats", "*"));
		query.addSelectColumn(new Column("EventLogReportGroups", "*"));
		query.addSelectColumn(new Column("EventLogReports", "*"));
		query.addSelectColumn(new Column("ExportSchedule2Reports", "*"));
		query.addSelectColumn(new Column("ELATableExportSchedules", "*"));
		query.addJoin(new Join(new Table("ReportsFormats"), new Table("EventLogReportGroups"),
				new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, 2));
		query.addJoin(new Join(new Table("EventLogReportGroups"), new Table("EventLogReports"),
				new String[] { "IMPGROUPID" }, new String[] { "IMPGROUPID" }, 2));
		query.addJoin(new Join(new Table("EventLogReports"), new Table("ExportSchedule2Reports"),
				new String[] { "IMPID" }, new String[] { "REPORT_ID" }, 2));
		query.addJoin(new Join(new Table("ExportSchedule2Reports"), new Table("ELATableExportSchedules"),
				new String[] { "EXPORT_ID" }, new String[] { "EXPORT_ID" }, 2));
		query.setCriteria(new Criteria(new Column("ELATableExportSchedules", "EXPORT_ID"),
				METrackerUtil.getInstance().getMETrackerPropertyValue("ReportExportScheduleSyncID", Integer.valueOf(0)), 5));
		return DataAccess.get(query);
	}

	/**
	 * Does nothing when data is null or the tracker is not connected, so usage while disconnected
	 * is not counted. The lock is this instance; each thread built with a parameter map is its own
	 * instance.
	 */
	private synchronized void updateCount(final String data, final String tableName, final String reportColumn,
			final String countColumn) {
		if (data != null && METrack.getZCUtil().getConnectStatus()) {
			try {
				// A quoted multi-value such as "A','B" becomes "A,B" and then two names, each
				// counted and written on its own.
				String data1 = data.replaceAll("','", ",");
				String[] splt = data1.split(",");
				for (int i = 0; i < splt.length; i++) {
					SelectQuery query = new SelectQueryImpl(new Table(tableName));
					query.addSelectColumn(new Column(tableName, "*"));
					query.setCriteria(new Criteria(new Column(tableName, reportColumn), splt[i], 0));
					DataObject doo = DataAccess.get(query);
					Row r = doo.getRow(tableName);
					// An existing row is incremented; a name without a row gets one starting at 1.
					if (r != null) {
						Long count = (Long) r.get(countColumn);
						r.set(countColumn, count + 1);
						doo.updateRow(r);
					} else {
						r = new Row(tableName);
						r.set(reportColumn, splt[i]);
						r.set(countColumn, 1);
						doo.addRow(r);
					}
					DataAccess.update(doo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Counts keyed on several columns: the criteria AND together one condition per column, valued
	 * from columnDetails, and the count column is always COUNT. With no columns there are no
	 * criteria, so the first row of the table is incremented.
	 */
	private synchronized void updateCount(final String tableName, final String[] columnName, final Map columnDetails) {
		if (!METrack.getZCUtil().getConnectStatus()) {
			return;
		}
		try {
			SelectQuery query = new SelectQueryImpl(new Table(tableName));
			query.addSelectColumn(new Column(tableName, "*"));
			// match on all given columns together
			Criteria criteria = null;
			for (final String column : columnName) {
				Criteria columnCriteria = new Criteria(Column.getColumn(tableName, column), columnDetails.get(column), 0);
				criteria = (criteria == null) ? columnCriteria : criteria.and(columnCriteria);
			}
			if (criteria != null) {
				query.setCriteria(criteria);
			}
			DataObject doo = DataAccess.get(query);
			Row r = doo.getRow(tableName);
			if (r != null) {
				Long count = (Long) r.get("COUNT");
				r.set("COUNT", count + 1);
				doo.updateRow(r);
			} else {
				r = new Row(tableName);
				for (final String column : columnName) {
					r.set(column, columnDetails.get(column));
				}
				r.set("COUNT", 1);
				doo.addRow(r);
			}
			DataAccess.update(doo);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the name in order: the selected compliance group; if missing or listing several groups
	 * (containing "','"), COMTYPE prefixed with "ComplianceReport:"; then reportName; then
	 * repname. A multi-group value is dropped even when COMTYPE is absent, so the search moves on
	 * to reportName.
	 */
	private void urlFilter() {
		String reportName = null;
		reportName = getStringFromArray(this.map.get("selectedCompGroups"));
		if (reportName == null || reportName.indexOf("','") != -1) {
			reportName = getStringFromArray(this.map.get("COMTYPE"));
			if (reportName != null) {
				reportName = "ComplianceReport:" + reportName;
			}
		}
		if (reportName == null) {
			reportName = getStringFromArray(this.map.get("reportName"));
		}
		if (reportName == null) {
			reportName = getStringFromArray(this.map.get("repname"));
		}
		if (reportName != null) {
			// A FORMAT parameter marks an export; otherwise the request counts as a view unless
			// predef_new_report is present.
			if (this.map.get("FORMAT") != null) {
				updateCount(reportName, "METrackerExportedReports", "REPORT_NAME", "COUNT");
			} else {
				if (this.map.get("predef_new_report") == null) {
					updateCount(reportName, "METrackerViewReports", "REPORT_NAME", "COUNT");
				}
			}

		}

	}

	/**
	 * First value of the parameter, or null when it is absent.
	 */
	private String getStringFromArray(String strArray[]) {
		if (strArray != null) {
			return strArray[0];
		}
		return null;
	}

	public void updateReportViewCount(final Long reportID) throws Exception {
		String reportName = ELAReportsUtil.getReportNameWithoutI18N(reportID);
		updateCount(reportName, "METrackerViewReports", "REPORT_NAME", "COUNT");
	}

	public void updateQuickLinkCount(final Long reportID) throws Exception {
		String reportName = ELAReportsUtil.getReportNameWithoutI18N(reportID);
		// The suffix keeps quick-link opens apart from normal views in the same table.
		updateCount(reportName + " :QuickLink:", "METrackerViewReports", "REPORT_NAME", "COUNT");
	}

	public void updateReportExportCount(final Long reportID) throws Exception {
		String reportName = ELAReportsUtil.getReportNameWithoutI18N(reportID);
		updateCount(reportName, "METrackerExportedReports", "REPORT_NAME", "COUNT");
	}

	public void updateScheduleReportCount(final List reportID) throws DataAccessException {

		// Each id is parsed from its toString, so Long, Integer or numeric String elements all
		// work; a non-numeric one throws out of the loop, leaving earlier reports counted.
		for (final Object repID : reportID) {
			Map<String, String> reportinfo = METrackerUtil.getReportDetailsforMetracker(Long.parseLong(repID.toString()));

			// These keys are read from reportinfo both as the match criteria and as a new row's
			// values.
			final String[] columnNames = { "FORMAT_NAME", "GROUP_NAME", "REPORT_NAME" };
			updateCount("METrackerScheduledReports", columnNames, reportinfo);
		}
	}

}
