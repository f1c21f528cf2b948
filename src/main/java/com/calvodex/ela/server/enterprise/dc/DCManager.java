/*
 * Keeps one scheduled data-collection task per collector on a shared ScheduledThreadPoolExecutor
 * owned by a lazily created singleton. Each task is an ELADataCollector built from a Collectors
 * table row and run with a fixed delay. The map from collector ID to the returned ScheduledFuture
 * lets later calls find, cancel and replace a collector's task. Restarting first stops any
 * existing task and then reschedules, while status updates go to
 * DistributedSystemUtil.AdminServerUtil.
 */
package com.calvodex.ela.server.enterprise.dc;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.distributed.DistributedSystemException;
import com.calvodex.ela.server.distributed.DistributedSystemUtil;
import com.calvodex.ela.server.enterprise.EnterpriseConstants;
import com.calvodex.ela.server.enterprise.EnterpriseException;

import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class DCManager{
	
	private static DCManager dcManager = null;
	private ScheduledThreadPoolExecutor scheduler = null;
	/**
	 * Default of 6 threads, replaced by the corePoolSize system property at construction; a
	 * non-numeric value makes Integer.parseInt throw out of the constructor.
	 */
	private int schedulerPoolSize = 6;
	/**
	 * Keys are collector IDs as Long; values are the ScheduledFuture returned by
	 * scheduleWithFixedDelay.
	 */
	private HashMap collectorTaskMap = null;
	
	private DCManager(){
		collectorTaskMap = new HashMap();
		if(System.getProperty("corePoolSize") != null) {
		    schedulerPoolSize = Integer.parseInt(System.getProperty("corePoolSize"));
		}
		scheduler = new ScheduledThreadPoolExecutor(schedulerPoolSize);
	}
	
	/**
	 * Synchronized so that concurrent first calls still create a single instance and scheduler.
	 */
	public synchronized static DCManager getInstance(){
		if(dcManager != null){
			return dcManager;	
		}
		return (dcManager = new DCManager());
	}
	
	/**
	 * With the executor's default policies, periodic tasks are not run again after shutdown;
	 * collectorTaskMap is left unchanged.
	 */
	public void shutdown() throws EnterpriseException{
		scheduler.shutdown();
	}
	
	public boolean addScheduleForSyncing(final Row collectorRow) throws EnterpriseException{
		Long cid = null;
		try{
			
			cid = (Long)collectorRow.get("CID");
			// A collector that already has a task is left alone, and the method still returns
			// true.
			if(collectorTaskMap.get(cid) == null){
				DataCollector dataCollector = getDataCollectorObj(collectorRow);
				// First run after 120 units, then 300 units between the end of one run and the
				// start of the next, in EnterpriseConstants.TIMEUNIT.
				Object taskID = scheduler.scheduleWithFixedDelay(dataCollector,120L,300L,EnterpriseConstants.TIMEUNIT);
				collectorTaskMap.put(cid, taskID);
			}
			return true;
		}catch(Exception dExp){
			dExp.printStackTrace();
			throw new EnterpriseException("Unable to add scheduled task for collector with ID: "+ cid, dExp);
		}
	}

	public void restartCollectorTask(Row collectorRow, boolean runNow) throws EnterpriseException{
		Long cid = null;
		try{
			
			cid = (Long)collectorRow.get("CID");
			
			long initialDelay = 120L;
			if(runNow){
				// With runNow the replacement task starts at once instead of after 120 units; the
				// 300-unit delay is unchanged.
				initialDelay = 0L;
			}
			// Cancels with interruption of a running task and without a status update, so the
			// collector never has two tasks.
			stopCollectorTask(cid,true,false);
			DataCollector dataCollector = getDataCollectorObj(collectorRow);
			Object taskID = scheduler.scheduleWithFixedDelay(dataCollector,initialDelay,300L,EnterpriseConstants.TIMEUNIT);
			collectorTaskMap.put(cid, taskID);
		}catch(Exception e){
			e.printStackTrace();
			throw new EnterpriseException("Problem while restarting the schedule task for Collector "+cid, e);
		}
		
	}	
	public void restartCollectorTask() throws DataAccessException, EnterpriseException, DistributedSystemException.NoManagedServersFound {
			// Every collector is restarted with runNow true, and each is looked up again by its
			// own query.
			Long[] collectorIDs=DistributedSystemUtil.AdminServerUtil.getCollectorIDs();
			for (Long collectorID : collectorIDs){
				DCManager.getInstance().restartCollectorTask(collectorID,true);
			}
	}

	public void restartCollectorTask(Long cid, boolean runNow) throws EnterpriseException{
		try {
		        SelectQueryImpl sql = new SelectQueryImpl(new Table("Collectors"));
		        sql.addSelectColumn(new Column("Collectors", "*"));
		        sql.setCriteria(new Criteria(new Column("Collectors", "CID"), cid, QueryConstants.EQUAL));
		        DataObject dobj = DataAccess.get(sql);
		        restartCollectorTask(dobj.getFirstRow("Collectors"),runNow);
			} catch (DataAccessException dExp) {
				throw new EnterpriseException(dExp.getMessage(), dExp);
			}
	}
	
	private void stopCollectorTask(Long cid, boolean cancelNow, boolean updateStatus, String msg) {
		// Removed before cancelling, so the map holds no cancelled futures; an unknown ID does
		// nothing.
		Object taskID = collectorTaskMap.remove(cid);
		if(taskID != null){
			((ScheduledFuture) taskID).cancel(cancelNow);
			if(updateStatus){
				// Status 2 with the given message is set only when a task existed and updateStatus
				// is true.
				updateDataCollectionStatus(cid, 2, msg);
			}
			// Cancelled futures would otherwise stay in the scheduler's queue until their next due
			// time.
			scheduler.purge(); //removing canceled task for better performance
		}
	}
	
	public void stopCollectorTask(Long cID, boolean cancelNow, boolean updateStatus) {
		this.stopCollectorTask(cID, cancelNow, updateStatus, "Collector.Setting.Stopped");
	}
	
	public void handleBuildMismatch(Long id){
		// Sets status 4 with the build-mismatch message; the collector's task is not stopped.
		updateDataCollectionStatus(id, 4, "Collector.Setting.Collector.Build_Mismatch.Need_Up");
	}

	public void updateDataCollectionStatus(Long collectorID, int status, String errmsg){
		DistributedSystemUtil.AdminServerUtil.setDataCollectionStatus(collectorID, status, errmsg);
	}

	public void updateCollectorStatus(long collectorID, boolean status){
		DistributedSystemUtil.AdminServerUtil.setManagedServerStatus(collectorID, status);
	}

	private DataCollector getDataCollectorObj(Row collectorRow){
		return new ELADataCollector(collectorRow);
	}
}
