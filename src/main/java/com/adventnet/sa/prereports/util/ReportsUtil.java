/*
 * Static read helpers over the persistence layer for report pages. Each builds a SelectQuery, runs
 * it and turns the rows into a simple value: a comma-joined list of application groups, a flag for
 * whether a host of a given type is registered, or the raw DataObject of report or report-group
 * rows. Exceptions are swallowed, so callers get an empty string, false or null instead of an
 * error.
 */
package com.adventnet.sa.prereports.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Logger;

public class ReportsUtil {

	private static final Logger LOGGER = Logger.getLogger(ReportsUtil.class
			.getName());

	/**
	 * Collects the FGROUP of every AppResources row joined to FormatDetails on FORMATID, renames
	 * two groups, lowercases each and joins them with commas; groups "PrintServer" and "Syslog"
	 * give "printerlogs,syslog". Returns an empty string when there are no rows.
	 */
	public static String getApplist() {
		StringBuffer appList = new StringBuffer();
		try {
			Table fmtTable = new Table("FormatDetails");
			SelectQuery sql = new SelectQueryImpl(fmtTable);
			sql.addSelectColumn(new Column("FormatDetails", "*"));
			sql.addSelectColumn(new Column("AppResources", "*"));

			String[] fmCols = { "FORMATID" };
			Join fmJoin = new Join(new Table("FormatDetails"), new Table(
					"AppResources"), fmCols, fmCols, 2);

			sql.addJoin(fmJoin);

			DataObject doo = PersistenceDBUtil.getPersistence().get(sql);

			Iterator itr = doo.getRows("AppResources");
			Row appRow;
			while (itr.hasNext()) {
				appRow = (Row) itr.next();
				String grp = (String) appRow.get("FGROUP");
				if ("PrintServer".equals(grp)) {
					grp = "printerLogs";
				} else if ("dhcp_windows_log".equals(grp)) {
					grp = "dhcp_windows";
				}
				appList.append(grp.toLowerCase());
				appList.append(",");
			}

			// Every group is followed by a comma, so the last comma is the trailing one; deleting
			// from it to the end strips exactly that separator.
			if (appList.indexOf(",") > -1) {
				appList.delete(appList.lastIndexOf(","), appList.length());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appList.toString();
	}
	
	/*
	 * Returns vCenter Configured info.
	 */
	public static boolean isvCenterConfigured() {
		// Stays false when the query throws, so a lookup failure reads as not configured.
		boolean isvCenterConfigured = false;
		DataObject obj = null;
		SelectQuery sql = new SelectQueryImpl(new Table("AddOnHostDetails"));
		sql.addSelectColumn(new Column("AddOnHostDetails", "*"));
		sql.setCriteria(new Criteria(new Column("AddOnHostDetails", "HOST_TYPE"), "vCenter", 0));
		try {
			obj = PersistenceDBUtil.getPersistence().get(sql);
			// One matching AddOnHostDetails row is enough; how many more exist is not used.
			if (obj.size("AddOnHostDetails") > 0) {
				isvCenterConfigured = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isvCenterConfigured;
	}

	// Returns the impReports data
	public static DataObject getImpReportsData() {
		// Stays null if building or running the query fails, and the exception is dropped without
		// logging, so callers must check for null.
		DataObject doo = null;
		try {
			SelectQuery query = new SelectQueryImpl(new Table(
					"EventLogReports"));
			query.addSelectColumn(new Column("EventLogReports", "*"));
			query.setCriteria(new Criteria(Column.getColumn("EventLogReports",
					"REP_TYPE"), "quickLink", 1));
			doo = PersistenceDBUtil.getPersistence().get(query);
		} catch (Exception e) {
		}
		return doo;
	}

	// Returns the impGroups data
	public static DataObject getImpGroupData() {
		// Like getImpReportsData, returns null on any failure with nothing logged.
		DataObject doo = null;
		try {
			SelectQuery query = new SelectQueryImpl(new Table("EventLogReportGroups"));
            query.addSelectColumn(new Column("EventLogReportGroups", "*"));
            query.addSelectColumn(new Column("ReportsFormats", "*"));
            // Each group row is joined to ReportsFormats on FORMAT_ID so the format columns come
            // back with it, and the rows are ordered by IMPGROUPID.
            query.addJoin(new Join(Table.getTable("EventLogReportGroups"), Table.getTable("ReportsFormats"), new String[] { "FORMAT_ID" }, new String[] { "FORMAT_ID" }, 1));
            query.addSortColumn(new SortColumn(new Column("EventLogReportGroups", "IMPGROUPID"), true));
			doo = PersistenceDBUtil.getPersistence().get(query);
		} catch (Exception e) {

		}
		return doo;
	}
}
