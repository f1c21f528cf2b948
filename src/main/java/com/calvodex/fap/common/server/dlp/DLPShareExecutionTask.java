/*
 * Drives one scheduled rescan of a single file-server share. It registers a fresh
 * RAExecutionHandler under the schedule id in a static table. It then reads the share id from
 * RAShareRescan and goes on only if RAServerFoldersMapping still has that share. The pending share
 * names for the schedule come from RAInterimShareList and are handed to DataSearchHandler.doSearch
 * together with the domain id taken from those same rows. Afterwards the schedule entry is deleted
 * and the rescan row is stamped with an end date and status 2.
 */
package com.calvodex.fap.common.server.dlp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.schedule.DataSourceInterimListHandler;
import com.calvodex.dsp.riskanalysis.schedule.InterimEntityListDBHandler;
import com.calvodex.dsp.riskanalysis.schedule.RAExecutionHandler;
import com.calvodex.fap.common.server.datasearch.DataSearchHandler;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DLPShareExecutionTask implements Task{

	private static Logger logger = Logger.getLogger("RAScanLogger");			
	private Long scheduleId = null;
	private Long domainId = null;

	public void executeTask(TaskContext taskContext) throws TaskExecutionException 
	{
		DLPScheduleUtil.OOMPreChecks();
		// The schedule id read here is used by every later step: the handler table key, the
		// RAShareRescan lookups, the RAInterimShareList query and the final cleanup.
		scheduleId =  taskContext.getScheduleID();
		// The table is static, so handlers from every run of this task stay reachable by schedule
		// id. This class only adds entries and never removes them, so a rerun of the same schedule
		// id replaces the earlier handler.
		if(allObjectsList == null) {
			allObjectsList = new Hashtable();
		}
		executionHandler =  new RAExecutionHandler();
		executionHandler.setExecutionScheduleId(scheduleId);
		allObjectsList.put(scheduleId, executionHandler);
		logger.log(Level.INFO,"From logger Share Execute task .....scheduleId "+scheduleId);
		try{
			// If RAShareRescan has no row for the schedule, this returns 0, and isShareConfigured
			// then looks up share id 0.
			long shareId = getShareIdFromRescanTable(scheduleId);
			logger.log(Level.INFO,"shareId -"+shareId);
			if(isShareConfigured(shareId)) {
				initiateWindowsSharesExecution();
			}
			else {
				logger.log(Level.INFO,"Rescan Share process stopping since share got deleted "+shareId);
			}
			// These two steps run whether the share was scanned or skipped. An exception thrown
			// earlier skips both of them, because the catch only prints the stack trace.
			DLPScheduleUtil.deleteInScheduleTable(scheduleId);
			updateEndTime(scheduleId);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public void stopTask() throws TaskExecutionException {
	}

	private RAExecutionHandler executionHandler = null;
	private static Hashtable<Long, RAExecutionHandler> allObjectsList = null;
	
	/**
	 * Returns the queue built by doSearch, or null if any step throws; the exception is printed,
	 * not rethrown.
	 */
	private BlockingQueue  initiateWindowsSharesExecution() {
		BlockingQueue queue = null;
		try {
			DataSourceInterimListHandler.deleteDisabledEntities();
			// This call must come before doSearch, because it fills the domainId field that
			// doSearch receives.
			ArrayList<String> sharesList = getShareForScan(scheduleId);
			logger.log(Level.INFO,"sharesList size -- "+sharesList.size()+" ,, policyIdList -- "+DLPScheduleUtil.getAllPolicyList());
			queue = DataSearchHandler.doSearch(sharesList, domainId,RAConstants.DataSource.FILE_SERVER_SHARE,executionHandler,RAConstants.ScanType.SHARE_SCAN.intValue());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return queue;
	}

	/**
	 * Reads only the rows of this schedule whose EXECUTION_STATUS is still not started. The read
	 * is done while holding the lock object from InterimEntityListDBHandler, so it cannot
	 * interleave with other code that holds that same lock. If no rows match, the result is an
	 * empty list and domainId stays as it was.
	 */
	private ArrayList<String> getShareForScan(long scheduleId) throws DataAccessException
	{
		Criteria criteria = new Criteria(Column.getColumn("RAInterimShareList", "EXECUTION_SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);		
		criteria= criteria.and(new Criteria(Column.getColumn("RAInterimShareList", "EXECUTION_STATUS"),RAExecutionHandler.EXECUTION_NOT_STARTED,QueryConstants.EQUAL));
		DataObject shareListDO = null;
		synchronized(InterimEntityListDBHandler.getDBLockObj()) {
			shareListDO = CommonUtil.getPersistence().get("RAInterimShareList", criteria);
		}
		ArrayList<String> sharesList = new ArrayList<String>();					
		Iterator iterator = shareListDO.getRows("RAInterimShareList");
		while (iterator.hasNext()) {
			Row shareRow = (Row)iterator.next();
			sharesList.add((String)shareRow.get("SHARE_NAME"));
			// domainId is taken from the SOURCE_ID of the first row only; the SOURCE_ID values of
			// later rows are ignored.
			if(domainId == null) {					
				domainId = (Long)shareRow.get("SOURCE_ID");			
			}
		}
		return sharesList;				
	}	

	private static long getDomainIdForScan(long scheduleId){
		long domainId = 0;
		try {
			Criteria criteria = new Criteria(Column.getColumn("RAInterimShareList", "EXECUTION_SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);		
			DataObject dataObj = CommonUtil.getPersistence().get("RAInterimShareList", criteria);
			if(!dataObj.isEmpty()){
				Row row = dataObj.getFirstRow("RAInterimShareList");
				domainId = (Long)row.get("SOURCE_ID");	
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return domainId;
	}

	/**
	 * Finds the rescan row for the schedule and sets END_DATE to the current time and
	 * EXECUTION_STATUS to 2. If no row exists, nothing is written.
	 */
	private static void updateEndTime(Long scheduleId)throws Exception{
		logger.log(Level.INFO,"Going to update EndTime for Share  rescan SCHEDULE_ID - "+scheduleId);			
		Criteria crit=new Criteria(Column.getColumn("RAShareRescan", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		DataObject dataObj = CommonUtil.getPersistence().get("RAShareRescan", crit);
		if(!dataObj.isEmpty()){
			Row row= dataObj.getRow("RAShareRescan");				    	
			row.set("END_DATE", new Timestamp((new Date()).getTime()));
			row.set("EXECUTION_STATUS",2);
			dataObj.updateRow(row);
			CommonUtil.getPersistence().update(dataObj);
		}
	}

	private long getShareIdFromRescanTable(Long scheduleId)throws Exception{
		long shareId = 0;
		Criteria crit=new Criteria(Column.getColumn("RAShareRescan", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		DataObject dataObj = CommonUtil.getPersistence().get("RAShareRescan", crit);
		if(!dataObj.isEmpty()){
			Row row= dataObj.getRow("RAShareRescan");				    	
			shareId = (long) row.get("SHARE_ID");
		}
		return shareId;
	}

	/**
	 * Returns true when at least one RAServerFoldersMapping row has this share id.
	 */
	private boolean isShareConfigured(Long shareId)throws Exception{
		Criteria crit=new Criteria(Column.getColumn("RAServerFoldersMapping", "SHARE_ID"), shareId, QueryConstants.EQUAL);		
		DataObject dataObj = CommonUtil.getPersistence().get("RAServerFoldersMapping", crit);
		if(!dataObj.isEmpty()){
			return true;
		}
		return false;
	}
}
