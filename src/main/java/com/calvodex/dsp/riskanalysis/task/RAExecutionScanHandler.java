/*
 * Cleans up scan executions left open when the server starts. It finds RAScanScheduleDetails rows
 * with no END_DATE_MILLI whose last execution schedule, joined from Task_Input, has no
 * SCHEDULE_TIME, and collects their schedule ids into two lists. It then deletes the matching
 * Schedule rows and stamps the current time as END_DATE_MILLI on those detail rows.
 * deleteInActiveExecutionSchedules runs these steps in that order and passes the lists as a pair:
 * index 0 holds last-execution ids, index 1 the execution ids that differ from them.
 */
package com.calvodex.dsp.riskanalysis.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/** This class will clear all the unwanted data from Mickey Schedule table
 * during the startUp process of the server
 *
 */


public class RAExecutionScanHandler {

    private static Logger logger = Logger.getLogger("RiskAnalysisLogger");

    /**
     * Returns a new object on each call; the class keeps no instance state, so separate instances
     * behave the same.
     */
    public static RAExecutionScanHandler getInstance() {
	return new RAExecutionScanHandler();
    }

    public void deleteInActiveExecutionSchedules() {
	ArrayList <ArrayList<Long>> scheduleIdsToBeAltered = loadInActiveExecutionIds();
	deleteEntriesFromMickeyScheduleTable(scheduleIdsToBeAltered);
	// Only the index 0 ids are passed, because detail rows are selected by
	// LAST_EXECUTION_SCHEDULE_ID.
	updateEndTimeInRAScanScheduleDetailsTable(scheduleIdsToBeAltered.get(0));
    }
	
	/**
	 * This method will fetch the list of Inactive schedules from the two tables and store them in a separate
	 * list and return them to the caller.
	 */

    public ArrayList <ArrayList<Long>> loadInActiveExecutionIds() {
	ArrayList <Long> inActiveExecutionScheduleIds = new ArrayList<Long>();//LAST
	ArrayList <Long> inActiveActualExecutionScheduleIds = new ArrayList <Long>();//EXECUTION
	ArrayList <ArrayList<Long>> scheduleIdsToBeAltered = new ArrayList <ArrayList<Long>> ();
	try {
	    SelectQuery sq = new SelectQueryImpl(Table.getTable("RAScanScheduleDetails"));
	    Join join = new Join("RAScanScheduleDetails", "Task_Input", new String[] {"LAST_EXECUTION_SCHEDULE_ID"}, new String[] {"SCHEDULE_ID"}, 2);
	    sq.addJoin(join);
	    // Both conditions must hold: the scan has no end time and its last execution has no
	    // schedule time.
	    Criteria criteria = new Criteria(Column.getColumn("RAScanScheduleDetails","END_DATE_MILLI"), null, 0);
	    criteria = criteria.and(new Criteria(Column.getColumn("Task_Input","SCHEDULE_TIME"), null, 0));
	    sq.setCriteria(criteria);
	    ArrayList <Column> columnsList = new ArrayList <Column>();
	    columnsList.add(Column.getColumn("RAScanScheduleDetails","SCAN_SCHEDULE_ID"));
	    columnsList.add(Column.getColumn("RAScanScheduleDetails","EXECUTION_SCHEDULE_ID"));
	    columnsList.add(Column.getColumn("RAScanScheduleDetails","LAST_EXECUTION_SCHEDULE_ID"));
	    sq.addSelectColumns(columnsList);
	    DataObject dataObject = CommonUtil.getPersistence().get(sq);
	    if(!dataObject.isEmpty()) {
		Iterator<Row> iterator = dataObject.getRows("RAScanScheduleDetails");
		while(iterator.hasNext()) {
		    Row row = iterator.next();
		    Long execution_sch_id = (Long) row.get("EXECUTION_SCHEDULE_ID");
		    Long last_execution_sch_id = (Long) row.get("LAST_EXECUTION_SCHEDULE_ID");
		    inActiveExecutionScheduleIds.add(last_execution_sch_id);
		    	// With execution 10 and last 12, list 0 gets 12 and list 1 gets 10; with both 12,
		    	// only list 0 gets 12, so no id is collected twice for that row.
		    	if(!execution_sch_id.equals(last_execution_sch_id)) {		    	    
		    	    inActiveActualExecutionScheduleIds.add(execution_sch_id);
		    	}
		}
	    }
	    // The pair is added only after the query succeeds; if an exception occurs, the returned
	    // outer list is empty.
	    scheduleIdsToBeAltered.add(inActiveExecutionScheduleIds);
	    scheduleIdsToBeAltered.add(inActiveActualExecutionScheduleIds);
	}catch(Exception e) {
	    logger.log(Level.INFO,"Unable to get the list of inactive execution schedules in startUp process");
	    e.printStackTrace();
	}
		
	return scheduleIdsToBeAltered;
    }
    
	/**
	 * This method will update the end time in RAScanScheduleDetails table
	 * whose entries are found in the Mickey Schedule table which will be deleted further.
	 */

    private void updateEndTimeInRAScanScheduleDetailsTable (ArrayList<Long> inActiveExecutionScheduleIds){
	try {
	    Criteria criteria = new Criteria(Column.getColumn("RAScanScheduleDetails","LAST_EXECUTION_SCHEDULE_ID"),inActiveExecutionScheduleIds.toArray(),8);
	    UpdateQuery query = new UpdateQueryImpl("RAScanScheduleDetails");
	    query.setCriteria(criteria);
	    // Every matched row gets the same timestamp, taken once when the query is built.
	    query.setUpdateColumn("END_DATE_MILLI",System.currentTimeMillis());
	    CommonUtil.getPersistence().update(query);
	}catch(Exception e) {
	    logger.log(Level.INFO,"Unable to update the end times of inactive execution schedules in startUp process");
	    e.printStackTrace();
	}

    }
    
	/**
	 * This method will delete the occurrences found in Mickey Schedule Table
	 * corresponding to the inactive execution ids.
	 */

    public void deleteEntriesFromMickeyScheduleTable (ArrayList<ArrayList<Long>> scheduleIdsToBeDeleted) {
	try {
	    ArrayList<Long> scheduleIds = new ArrayList<Long>();
	    // Both lists are merged into one array, so a single delete call removes all collected
	    // Schedule rows.
	    scheduleIds.addAll(scheduleIdsToBeDeleted.get(0));
	    scheduleIds.addAll(scheduleIdsToBeDeleted.get(1));
	    Criteria criteria = new Criteria(Column.getColumn("Schedule","SCHEDULE_ID"),scheduleIds.toArray(),8);
	    CommonUtil.getPersistence().delete(criteria);
	}catch(Exception e) {
	    logger.log(Level.INFO,"Unable to delete the list of inactive execution schedules in startUp process");
	    e.printStackTrace();
	}

    }
}
