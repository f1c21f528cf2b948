/*
 * Scheduled cleanup that removes correlation data older than the configured retention period, on
 * every server except the admin server. It deletes the correlation indices, drops the archive
 * tables returned by the archived-data lookup for the cutoff, then drops archive tables of both
 * kinds found by querying ArchiveTableDetails directly. Finally it deletes old rows from the live
 * CorrRuleSuccessHistory table. A retention of -1 skips all of this.
 */
package com.calvodex.ela.server.correlation.core.schedule;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;
import com.calvodex.ela.server.correlation.auditdata.CorrelationArchivedData;
import com.calvodex.ela.server.correlation.core.config.CorrConfigInfo;
import com.calvodex.ela.server.correlation.util.CorrelationUtil;
import com.zoho.za.dae.schedule.ArchiveManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CorrelationColdDataProcessor implements Task {
	@Override
	public void executeTask(TaskContext taskInput) throws TaskExecutionException{
		if(!ServerDetailsBean.getInstance().isAdminServer()){
			int days = CorrConfigInfo.getRetentionPeriod();
			if(days != -1){
				ArchiveManager.deleteCorrIndices(days);
				// Cutoff in epoch milliseconds. With days = 30 it is now minus 2,592,000,000 ms,
				// and data older than that is removed.
				long millisec = (System.currentTimeMillis() - TimeUnit.MILLISECONDS.convert(days, TimeUnit.DAYS));
				try {
					List<Map<String, Object>> archivedData = CorrelationArchivedData.get().getArchivedTablesInfoFromEnd(millisec);
					if (archivedData.size() > 0){
						// Each archived entry names two tables, one per kind, so the capacity is
						// twice the entry count.
						List<String> tablesToBeDeleted = new ArrayList<String>(archivedData.size()*2);
		                for (int index = 0; index<archivedData.size(); index++){
		                    Map<String, Object> dataMap = archivedData.get(index);
		                    tablesToBeDeleted.add((String)dataMap.get("CorrRuleSuccessHistory"));
		                    tablesToBeDeleted.add((String)dataMap.get("CorrDocIDDetails"));
		                }
						RelationalAPI.getInstance().getArchiveAdapter().deleteArchiveTable(tablesToBeDeleted);
					}
					// This runs even when the first lookup returned nothing. It catches archive
					// tables of either kind archived before the cutoff.
					List<String> tablesToBeDeleted = getMissedCorrArchivedTables(millisec);
					RelationalAPI.getInstance().getArchiveAdapter().deleteArchiveTable(tablesToBeDeleted);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
				Criteria criteria = CorrelationUtil.getTimeBasedCustomTableSuccessCriteria("CorrRuleSuccessHistory", null, Long.valueOf(millisec));
				DBUtil.deleteExistingRows("CorrRuleSuccessHistory", criteria);
			}
		}else{
			// The cleanup is not done on the admin server, so the task is stopped there.
			try {
				this.stopTask();
			} catch (TaskExecutionException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Does nothing, so the admin-server branch that calls it simply ends the run.
	 */
	@Override
	public void stopTask() throws TaskExecutionException
	{
	}
	
	public List<String> getMissedCorrArchivedTables(long endbeforeThis) {
		// The cutoff is formatted as a date-time string for the ARCHIVED_DATE condition.
		DateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date result = new Date(endbeforeThis);
		List<String> tablesToBeDeleted = new ArrayList<String>();
		try {
			SelectQuery query = new SelectQueryImpl(new Table("ArchiveTableDetails"));
			Criteria criteria = new Criteria(Column.getColumn("ArchiveTableDetails", "ACTUAL_TABLENAME"), "CorrDocIDDetails", 0);
			// The two table-name conditions are joined first, so the date condition added next
			// applies to both names.
			criteria = criteria.or(new Criteria(Column.getColumn("ArchiveTableDetails", "ACTUAL_TABLENAME"), "CorrRuleSuccessHistory", 0));
			criteria = criteria.and(new Criteria(Column.getColumn("ArchiveTableDetails", "ARCHIVED_DATE"), simple.format(result), 6));
			query.addSelectColumn(new Column("ArchiveTableDetails", "*"));
			query.setCriteria(criteria);
			DataObject dobj = PersistenceDBUtil.getPersistence().get(query);
			Iterator<?> itr = dobj.getRows("ArchiveTableDetails");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				// The archived name, not ACTUAL_TABLENAME, is collected, since that is the table
				// to drop.
				String tableName = (String) row.get("ARCHIVED_TABLENAME");
				tablesToBeDeleted.add(tableName);
			}
		} catch(Exception exp) {
			exp.printStackTrace();
		}
		return tablesToBeDeleted;
	}
}
