/*
 * Records the progress of a compliance schedule in the ELAComplianceRuleScheduleHistory table,
 * with one row per schedule and collector, and summarizes that progress. addScheduleHistory writes
 * fresh rows for a run, updateScheduleHistory changes one collector's status, and two reader
 * methods derive an overall state. All of them look rows up through
 * getElaComplianceRuleScheduleHistoryDObj. Every method logs and catches its own exceptions, so
 * callers get defaults rather than errors.
 */
package com.calvodex.ela.server.compliance.analyzer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ela.server.compliance.analyzer.ELAComplianceAnalyzerConstants.TableNameConstants;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ELAComplianceRuleScheduleHistoryUtil {

	private static final Logger LOGGER = Logger.getLogger(ELAComplianceRuleScheduleHistoryUtil.class.getName());

	public static void addScheduleHistory(String scheduleName, Set<Long> collectorIdList, String status) {
		try {
			// Any previous run of this schedule is replaced by the new one
			DataObject dataObject = getElaComplianceRuleScheduleHistoryDObj(scheduleName, collectorIdList);
			// Deletion happens only when at least one of the given collectors already has a row.
			// It then removes every row of the schedule, including rows for collectors that are
			// not part of this run.
			if (dataObject != null && !dataObject.isEmpty()) {
				deleteScheduleHistory(scheduleName);
			}

			// All new rows, one per collector with the given status, are collected in one
			// DataObject and written in a single update.
			DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
			for (Long collectorId : collectorIdList) {
				Row elaScheduleHistoryRow = new Row(TableNameConstants.ELAComplianceRuleScheduleHistory.TABLE);

				elaScheduleHistoryRow.set(TableNameConstants.ELAComplianceRuleScheduleHistory.SCHEDULE_NAME, scheduleName);
				elaScheduleHistoryRow.set(TableNameConstants.ELAComplianceRuleScheduleHistory.CID, collectorId);
				elaScheduleHistoryRow.set(TableNameConstants.ELAComplianceRuleScheduleHistory.STATUS, status);
				dataObj.addRow(elaScheduleHistoryRow);
			}
			CommonUtil.getPersistence().update(dataObj);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at ELAComplianceRuleScheduleHistoryUtil addScheduleHistory ", e);
		}
	}

	/**
	 * Works only after addScheduleHistory has created the row; when no row matches the schedule
	 * and collector, nothing is written. Only the first matching row is changed.
	 */
	public static void updateScheduleHistory(String scheduleName, Long collectorId, String status) {
		try {
			Set<Long> collectorIdList = new HashSet<>();
			collectorIdList.add(collectorId);
			DataObject dataObject = getElaComplianceRuleScheduleHistoryDObj(scheduleName, collectorIdList);
			if (dataObject != null && !dataObject.isEmpty()) {
				Row historyRow = dataObject.getFirstRow(TableNameConstants.ELAComplianceRuleScheduleHistory.TABLE);
				historyRow.set(TableNameConstants.ELAComplianceRuleScheduleHistory.STATUS, status);
				dataObject.updateRow(historyRow);
				CommonUtil.getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at ELAComplianceRuleScheduleHistoryUtil updateScheduleHistory ", e);
		}
	}

	/**
	 * Passing null for collectorIdList drops the CID filter and returns every row of the schedule.
	 * Returns null on any query error, so callers check for null as well as for an empty result.
	 */
	public static DataObject getElaComplianceRuleScheduleHistoryDObj(String scheduleName, Set<Long> collectorIdList) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(TableNameConstants.ELAComplianceRuleScheduleHistory.TABLE));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn(TableNameConstants.ELAComplianceRuleScheduleHistory.TABLE, TableNameConstants.ELAComplianceRuleScheduleHistory.SCHEDULE_NAME), scheduleName, QueryConstants.EQUAL);
			if (collectorIdList != null) {
				criteria = criteria.and(new Criteria(Column.getColumn(TableNameConstants.ELAComplianceRuleScheduleHistory.TABLE, TableNameConstants.ELAComplianceRuleScheduleHistory.CID), collectorIdList.toArray(), QueryConstants.IN));
			}
			selectQuery.setCriteria(criteria);
			return CommonUtil.getPersistence().get(selectQuery);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at ELAComplianceRuleScheduleHistoryUtil getElaComplianceRuleScheduleHistoryDObj ", e);
		}
		return null;
	}

	public static void deleteScheduleHistory(String scheduleName) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(TableNameConstants.ELAComplianceRuleScheduleHistory.TABLE));
			Criteria criteria = new Criteria(Column.getColumn(TableNameConstants.ELAComplianceRuleScheduleHistory.TABLE, TableNameConstants.ELAComplianceRuleScheduleHistory.SCHEDULE_NAME), scheduleName, QueryConstants.EQUAL);
			selectQuery.setCriteria(criteria);

			// Rows are fetched first so that deleteRows can mark them in this DataObject. The
			// update then removes them from the database, and this repeats until the object holds
			// no rows.
			DataObject dataObject = getElaComplianceRuleScheduleHistoryDObj(scheduleName, null);
			if (dataObject != null) {
				while (!dataObject.isEmpty()) {
					dataObject.deleteRows(TableNameConstants.ELAComplianceRuleScheduleHistory.TABLE, criteria);
					CommonUtil.getPersistence().update(dataObject);
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at ELAComplianceRuleScheduleHistoryUtil deleteScheduleHistory ", e);
		}
	}

	/**
	 * Returns true unless some row is still STARTED. A schedule with no rows, or a lookup that
	 * fails and returns null, also counts as completed.
	 */
	public static boolean isScheduleCompleted(String scheduleName) {
		boolean isCompleted = true;
		try {
			DataObject dataObject = getElaComplianceRuleScheduleHistoryDObj(scheduleName, null);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows(TableNameConstants.ELAComplianceRuleScheduleHistory.TABLE);
				while(iterator.hasNext()){
					Row historyRow = (Row)iterator.next();
					if(historyRow.get(TableNameConstants.ELAComplianceRuleScheduleHistory.STATUS).equals("STARTED")){
						isCompleted = false;
						break;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at ELAComplianceRuleScheduleHistoryUtil isScheduleCompleted ", e);
		}
		return isCompleted;
	}

	/**
	 * Any STARTED row returns STARTED at once. Otherwise every status other than COMPLETED counts
	 * as failed: all failed gives FAILED, a mix gives PARTIALLY_COMPLETED, and all completed or no
	 * rows gives COMPLETED. Example: COMPLETED, FAILED, COMPLETED gives successCount 2,
	 * failedCount 1 and totalCount 3, so the result is PARTIALLY_COMPLETED.
	 */
	public static String getScheduleStatus(String scheduleName) {
		String status = "COMPLETED";
		try {
			DataObject dataObject = getElaComplianceRuleScheduleHistoryDObj(scheduleName, null);
			if (dataObject != null && !dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows(TableNameConstants.ELAComplianceRuleScheduleHistory.TABLE);
				int failedCount = 0, successCount = 0, totalCount = 0;
				while(iterator.hasNext()){
					Row historyRow = (Row)iterator.next();
					String historyStatus = (String)historyRow.get(TableNameConstants.ELAComplianceRuleScheduleHistory.STATUS);
					if(historyStatus.equals("STARTED")){
						return "STARTED";
					}
					if(historyStatus.equals("COMPLETED")){
						successCount++;
					}
					else{
						failedCount++;
					}
					totalCount++;
				}
				if(failedCount == totalCount){
					status = "FAILED";
				}
				else if(successCount != totalCount){
					status = "PARTIALLY_COMPLETED";
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception at ELAComplianceRuleScheduleHistoryUtil getScheduleStatus ", e);
		}
		return status;
	}

}
