/*
 * Loads the reports chosen for one server within one schedule from the DspScheduleCategoryReport
 * table and turns each row into a Report marked as selected. getSelectedReports runs the query and
 * passes each row to getReportFromRow. getReportFromRow gets its empty Report from getNewReport,
 * so a subclass can supply its own Report type. createObject is abstract, and the other Handler
 * operations here return null.
 */
package com.calvodex.dsp.schedule.functions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.schedule.objects.reports.categories.Report;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public abstract class ReportHandler implements Handler {

	protected static Logger logger = Logger.getLogger("ScheduleReportLogger");
	 
	@Override
	public abstract Object createObject(Object object) throws Exception;

	@Override
	public Object getObject(Object id) throws Exception {
		return null;
	}
	
	@Override
	public Object deleteObject(Object object) throws Exception {
		return null;
	}

	@Override
	public Object saveObject(Object object) throws Exception {
		return null;
	}

	@Override
	public Object updateObject(Object object) throws Exception {
		return null;
	}

	/**
	 * A row is returned only if its SERVER_ID equals server_id and its DSP_SCHEDULE_ID equals
	 * schedule_id. When no row matches, the result is an empty list.
	 */
	public List<Report> getSelectedReports(Object server_id,Object schedule_id)
			throws Exception {
		List<Report> reportIdList = new ArrayList<Report>();
		SelectQuery configuredServerQuery = new SelectQueryImpl(Table.getTable("DspScheduleCategoryReport"));
		Criteria criteria = new Criteria(Column.getColumn("DspScheduleCategoryReport", "SERVER_ID"),server_id,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("DspScheduleCategoryReport", "DSP_SCHEDULE_ID"),schedule_id,QueryConstants.EQUAL));
		configuredServerQuery.setCriteria(criteria);
		// Selecting "*" fetches every column, which getReportFromRow then reads by name.
		configuredServerQuery.addSelectColumn(Column.getColumn("DspScheduleCategoryReport", "*"));
		DataObject fsObj = CommonUtil.getPersistence().get(configuredServerQuery);
		logger.info("selected reports for server id "+server_id+" scheduleid "+schedule_id);
		Iterator<Row> rowIterator = fsObj.getRows("DspScheduleCategoryReport");
		while (rowIterator.hasNext()) {
			Row row = rowIterator.next();
			logger.info(row.get("REPORT_ID").toString());
			Report report = getReportFromRow(row);
			reportIdList.add(report);
			logger.info(report.getName()+report.getReportId());
		}
		return reportIdList;
	}

	/**
	 * Optional columns are copied only when they are non-null, so a null column leaves the
	 * Report's own default in place. DAYS, SIZE and MONITOR_TYPE are parsed through toString, so
	 * any numeric type works: an Integer 7 becomes 7L. REPORT_ID and TIME_PERIOD_ID are cast
	 * straight to Long, and EXCLUDE_NO_RIGHTS to Boolean.
	 */
	protected Report getReportFromRow(Row row) {
		Report report = getNewReport();
		report.setReportId((Long) row.get("REPORT_ID"));
		report.setSelected(Boolean.TRUE);
		if (row.get("TIME_PERIOD_ID") != null) {
			report.setTimePeriodId((Long) row.get("TIME_PERIOD_ID"));
		}
		if(row.get("DAYS") != null){
			report.setDays(Long.parseLong(row.get("DAYS").toString()));
		}
		if(row.get("SIZE") != null){
			report.setSize(Long.parseLong(row.get("SIZE").toString()));
		}
		if (row.get("MONITOR_TYPE") != null) {
			report.setMonitorType(Long.parseLong(row.get("MONITOR_TYPE").toString()));
		}
		if (row.get("EXCLUDE_NO_RIGHTS") != null) {
			report.setExcludeNoRights((Boolean) row.get("EXCLUDE_NO_RIGHTS"));
		}
		return report;
	}

	/**
	 * getReportFromRow uses this to create each Report, so overriding it changes the type built
	 * for every row.
	 */
	protected Report getNewReport() {
		return new Report();
	}
}
