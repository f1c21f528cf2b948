/*
 * Tracks one risk-analysis scan execution. The one-argument constructor loads the
 * RAScanScheduleDetails row whose LAST_EXECUTION_SCHEDULE_ID matches the given id, records a start
 * time, rebuilds a RunTimeScheduleStatus from the stored interim and total JSON, and loads
 * exclusion timings and policies. Scanning code then reports entity starts, finishes, sizes,
 * violations and timings through this handler, which forwards them to the status object. After
 * subscribeCallBacks, the timer calls executeCallBack at the RATimerHandler.FIVE_MINS interval to
 * write the status JSON back to that row. isItAExclusionTime can move the scan to a new execution
 * schedule, and the stop, pause and time-interrupt flags are kept for callers to poll.
 */
package com.calvodex.dsp.riskanalysis.schedule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.component.eventcollection.EventCollectionStatus;
import com.calvodex.dsp.framework.utils.TimeUtil;
import com.calvodex.dsp.riskanalysis.RALuceneUtil;
import com.calvodex.dsp.riskanalysis.RaParams;
import com.calvodex.dsp.riskanalysis.schedule.status.RunTimeScheduleStatus;
import com.calvodex.dsp.riskanalysis.timer.RATimerExecutor;
import com.calvodex.dsp.riskanalysis.timer.RATimerHandler;
import com.calvodex.fap.common.server.dlp.DLPScheduleCreationHandler;
import com.calvodex.fap.common.server.dlp.DLPScheduleUtil;
import com.calvodex.fap.common.server.dlp.Policy;
import com.calvodex.fap.common.server.dlp.PolicyBroker;
import com.calvodex.fap.common.server.dlp.ScheduleExclusionTimingHandler;
import com.calvodex.fap.common.server.util.CommonUtil;
import com.calvodex.fap.service.DataEngineService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RAExecutionHandler implements RATimerExecutor
{

	public static final Integer EXECUTION_NOT_STARTED = 0;
	public static final Integer EXECUTION_STARTED = 1;
	public static final Integer EXECUTION_FINISHED = 2;
	private static Logger logger = Logger.getLogger("RiskAnalysisLogger");

	/**
	 * Every row lookup matches this value against LAST_EXECUTION_SCHEDULE_ID; the row's own
	 * EXECUTION_SCHEDULE_ID column goes into executionScheduleId instead.
	 */
	private Long scheduleId;
	private Long executionScheduleId;
	private Long scanScheduleId;
	private ArrayList<HashMap> exclusionTimingList = null;
	/**
	 * Stays 0 unless the scan schedule is incremental, and is returned as-is by
	 * scheduleLastReadTime.
	 */
	private Long timeForIncrementalScan = 0L;
	private ArrayList<Policy> policies;
	/**
	 * Set only by the one-argument constructor, and only when the row is found; the no-argument
	 * constructor leaves it null, yet every forwarding method below calls it.
	 */
	private RunTimeScheduleStatus statusHandlerInstance;
	private boolean isRescan = false;
	private boolean isUnreachable = false;
	private Boolean isEntityExecutionStarted = false;

	public RAExecutionHandler(final Long scheduleId)
	{
		this.scheduleId = scheduleId;
		try
		{
			// Finds the scan row by the id that currently points at it, not by its primary key.
			Criteria scanScheduleCriteria = new Criteria(Column.getColumn("RAScanScheduleDetails", "LAST_EXECUTION_SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject scheduleDO = CommonUtil.getPersistence().get("RAScanScheduleDetails", scanScheduleCriteria);
			if (!scheduleDO.isEmpty())
			{
				Row row = scheduleDO.getFirstRow("RAScanScheduleDetails");
				executionScheduleId = (Long) row.get("EXECUTION_SCHEDULE_ID");
				scanScheduleId = (Long) row.get("SCAN_SCHEDULE_ID");
				Long startDate = row.getLong("START_DATE_MILLI");
				// The start time is written only when absent, so a resumed run keeps its original
				// SCANNING_SINCE value.
				if (startDate == null)
				{
					row.set("START_DATE_MILLI", System.currentTimeMillis());
					scheduleDO.updateRow(row);
					CommonUtil.getPersistence().update(scheduleDO);
				}
				
				// Null JSON columns, as on a first run with no saved progress, reach
				// RunTimeScheduleStatus as null objects.
				String detailsStr = (String) row.get("INTERIM_DETAILS_JSON");
				String scanFullStat = (String) row.get("TOTAL_SCAN_DETAILS_JSON");
				JSONObject scanFullStatJson = null;
				if (scanFullStat != null)
				{
					scanFullStatJson = new JSONObject(scanFullStat);
				}
				JSONObject allDataSourceDetails = null;
				if (detailsStr != null)
				{
					allDataSourceDetails = new JSONObject(detailsStr);
				}
				// Passing this handler lets the status object read the handler's state and call
				// back into it.
				statusHandlerInstance = new RunTimeScheduleStatus(allDataSourceDetails, RAExecutionHandler.this, scanFullStatJson);
				this.isRescan = (Boolean) row.get("IS_RESCAN");
				Integer status = row.getInt("SCAN_STATUS");
				// Status 6 is reset to 0 only when checkDEAvailability(true) returns true, and
				// status 5 only when event collection is not stopped; other values are left as
				// they are, though the row is still written back below.
				if (status == 6)
				{
					if (RALuceneUtil.checkDEAvailability(true))
					{
						row.set("SCAN_STATUS", 0);
					}
				}
				else if (status == 5 && !EventCollectionStatus.getInstance().isEventCollectionStopped())
				{
					row.set("SCAN_STATUS", 0);
				}
				scheduleDO.updateRow(row);
				CommonUtil.getPersistence().update(scheduleDO);
			}
			ArrayList<Long> policyIdList = new ArrayList<>();
			// With per-schedule configuration, exclusion timings and policies come from
			// scanScheduleId; otherwise the global exclusion timings and every policy are used. If
			// no row was found, scanScheduleId is still null here.
			if (RaParams.isScheduleConfigEnabled())
			{
				exclusionTimingList = ScheduleExclusionTimingHandler.getExclusionTimingFromDB(scanScheduleId);
				policyIdList = DLPScheduleUtil.getPolicyList(scanScheduleId);
			}
			else
			{
				exclusionTimingList = ScheduleExclusionTimingHandler.getGlobalExclusionTimingFromDB();
				policyIdList = DLPScheduleUtil.getAllPolicyList();
			}
			if(DLPScheduleUtil.isIncrementalScan(scanScheduleId))
			{
				timeForIncrementalScan = DLPScheduleUtil.getTimeForIncrementalScan(scanScheduleId);
			}
			// The list is created only at this point, so an exception thrown by any earlier step
			// leaves policies null.
			this.policies = new ArrayList<>();
			for (Long eachPolicyId : policyIdList)
			{
				policies.add(new Policy(eachPolicyId));
			}
		}
		catch (Exception e)
		{
			// Exceptions are only printed, so the handler is still built, with any fields not yet
			// assigned keeping their defaults.
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads only the full policy list; schedule ids, exclusion timings and the status object are
	 * not set.
	 */
	public RAExecutionHandler()
	{
		try
		{
			this.policies = new ArrayList<>();
			ArrayList<Long> policyIdList = DLPScheduleUtil.getAllPolicyList();
			for (Long eachPolicyId : policyIdList)
			{
				policies.add(new Policy(eachPolicyId));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void setIsUnReachableFlag(final boolean state)
	{
		this.isUnreachable = state;
	}

	public boolean getIsUnReachableFlag()
	{
		return this.isUnreachable;
	}

	public void setExecutionScheduleId(final long scheduleId)
	{
		this.executionScheduleId = scheduleId;
	}

	public ArrayList<Policy> getPolicies()
	{
		return policies;
	}
	
	private Boolean isTimeInteruppted = false;
	
	public void setTimeInteruppted()
	{
		isTimeInteruppted = true;
	}
	
	public boolean isTimeInteruppted()
	{
		return this.isTimeInteruppted;
	}

	public boolean isRescan()
	{
		return isRescan;
	}

	/**
	 * Queues the child folders in the interim list kept under executionScheduleId, so they are
	 * picked up later in the same execution.
	 */
	public void addSubFolderForProcessing(final Integer dataSource, final Long sourceId, final HashMap parentFolderObject, final String[] folderList)
	{
		try
		{
			DataSourceInterimListHandler.addSubSetForProcessing(dataSource, executionScheduleId, sourceId, parentFolderObject, folderList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void addSubFolderForProcessing(final Integer dataSource, final Long sourceId, final HashMap parentFolderObject, final ArrayList<HashMap<String, Object>> folderList)
	{
		try
		{
			DataSourceInterimListHandler.addSubSetForProcessing(dataSource, executionScheduleId, sourceId, parentFolderObject, folderList);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Registers the entity with the status object and records it in the interim list for
	 * executionScheduleId, then sets the flag returned by getIsEntityExecutionStarted.
	 */
	public void entityExecutionStarted(final Integer dataSource, final PolicyBroker policyBrokerObject, final HashMap entityObject)
	{
		statusHandlerInstance.entityExecutionStarted(policyBrokerObject.getFullEntityName(), policyBrokerObject);
		DataSourceInterimListHandler.updateEntityExecutionFinished(dataSource, executionScheduleId, policyBrokerObject.getDomainId(), policyBrokerObject.getFullEntityName(), entityObject);
		isEntityExecutionStarted = true;
	}
	
	public Boolean getIsEntityExecutionStarted()
	{
		return isEntityExecutionStarted;
	}

	public void updateEntitySize(final Integer dataSource, final Long entitySize)
	{
		statusHandlerInstance.updateEntitySize(dataSource, entitySize);
	}

	public void entityExecutionFinished(final Integer dataSource, String entityName, boolean isIncrementEntityCount, boolean isSkippedBasedOnFileSize, final long fileSize)
	{
		statusHandlerInstance.entityExecutionFinished(dataSource, entityName, isIncrementEntityCount, isSkippedBasedOnFileSize, fileSize);
	}

	public void updateViolationCount(final Integer dataSource, final int count)
	{
		statusHandlerInstance.updateViolationCount(dataSource, count);
	}

	public boolean isNetworkPerformanceReadNeeded()
	{
		return statusHandlerInstance.isNetworkPerformanceReadNeeded();
	}

	public void addNetworkPerformanceStat(final Long fileSize, final Long readTime)
	{
		statusHandlerInstance.addNetworkPerformanceStat(fileSize, readTime);
	}
	
	private Boolean isPausedForDiskSpace = false;
	
	public void updateIfPausedForDiskSpace(boolean status)
	{
		this.isPausedForDiskSpace = status;
	}
	
	public Boolean isSchedulePausedForDiskSpace()
	{
		return this.isPausedForDiskSpace;
	}
	 
	/**
	 * Returns the incremental-scan time loaded in the constructor, or 0 when the schedule is not
	 * incremental.
	 */
	public Long scheduleLastReadTime()
	{
		return timeForIncrementalScan;
	}

	/**
	 * Adds SCHEDULE_ID, SCANNING_SINCE and IS_INCREMENTAL_SCAN to the status map; SCANNING_SINCE
	 * is left out when the row is missing or the query throws.
	 */
	public HashMap<Object, Object> getScheduleRunningStatus()
	{
		HashMap<Object, Object> returnListMap = statusHandlerInstance.getStatus();
		returnListMap.put("SCHEDULE_ID", scheduleId);
		try
		{
			Criteria scanScheduleCriteria = new Criteria(Column.getColumn("RAScanScheduleDetails", "LAST_EXECUTION_SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject scheduleDO = CommonUtil.getPersistence().get("RAScanScheduleDetails", scanScheduleCriteria);
			if (!scheduleDO.isEmpty())
			{
				Row row = scheduleDO.getFirstRow("RAScanScheduleDetails");
				Long startDate = row.getLong("START_DATE_MILLI");
				String startDateStr = TimeUtil.formatDate(startDate);
				returnListMap.put("SCANNING_SINCE", startDateStr);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		returnListMap.put("IS_INCREMENTAL_SCAN", DLPScheduleUtil.isIncrementalScan(scanScheduleId));
		return returnListMap;
	}

	public ArrayList<HashMap<String, Object>> getShareSubFolder(String path, boolean isRootQueued)
	{
		return statusHandlerInstance.getSubFolderExecutionStatus(path, isRootQueued);
	}

	public void dataSourceExecutionCompleted(final Integer dataSource)
	{
		statusHandlerInstance.dataSourceExecutionCompleted(dataSource);
	}
	
	private Boolean isStopExecution = Boolean.FALSE;
	
	public Boolean isStopExecution()
	{
		return isStopExecution;
	}
	
	public void stopExecution()
	{
		isStopExecution = Boolean.TRUE;
	}

	/**
	 * Returns false when the current time is allowed. Otherwise it returns true after creating a
	 * new execution schedule for DspRAExecutionTask at the next allowed time and pointing the row
	 * at it; it returns true even if the row update fails.
	 */
	public boolean isItAExclusionTime()
	{
		Long currentTime = System.currentTimeMillis();
		if (ScheduleExclusionTimingHandler.isExecutionAllowed(currentTime, exclusionTimingList))
		{
			return false;
		}
		else
		{
			// Reschedule the execution to the next time outside the exclusion window
			Date nextScheduleTime = ScheduleExclusionTimingHandler.getNextAvailableExecutionTime(currentTime, exclusionTimingList);
			logger.log(Level.INFO, "nextScheduleTime -- " + nextScheduleTime);
			final Calendar cal = Calendar.getInstance();
			cal.setTime(nextScheduleTime);
			Long executionScheduleID = DLPScheduleCreationHandler.addExecutionSchedule(cal, "DspRAExecutionTask");
			try
			{
				Criteria criteria = new Criteria(Column.getColumn("RAScanScheduleDetails", "LAST_EXECUTION_SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
				DataObject scheduleDO = CommonUtil.getPersistence().get("RAScanScheduleDetails", criteria);
				if (!scheduleDO.isEmpty())
				{
					final Row row = scheduleDO.getFirstRow("RAScanScheduleDetails");
					// After this update the row no longer matches this handler's scheduleId, so
					// later lookups by that id through this handler find no row.
					row.set("LAST_EXECUTION_SCHEDULE_ID", executionScheduleID);
					// Clearing the start time lets the next constructor for the new execution
					// record a fresh start date.
					row.set("START_DATE_MILLI", null);
					row.set("SCAN_STATUS", 4);
					scheduleDO.updateRow(row);
				}
				CommonUtil.getPersistence().update(scheduleDO);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return true;
		}
	}

	public void callBackFromInterimListUpdate()
	{

	}

	@Override
	public void executeCallBack(final Integer freq)
	{
		logger.log(Level.INFO, "executeCallBack called..");
		try
		{
			// The refresh flag is passed to getServiceState, and the returned state is not used.
			boolean refresh = true;
			DataEngineService.getServiceState(refresh);
			// Refreshing the status first means the JSON saved below holds the latest counts.
			statusHandlerInstance.frequentDataUpdateCallBack();
			Criteria scanScheduleCriteria = new Criteria(Column.getColumn("RAScanScheduleDetails", "LAST_EXECUTION_SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject scheduleDO = CommonUtil.getPersistence().get("RAScanScheduleDetails", scanScheduleCriteria);
			if (!scheduleDO.isEmpty())
			{
				Row row = scheduleDO.getFirstRow("RAScanScheduleDetails");
				// Saving both JSON columns lets a later constructor rebuild the status from this
				// point if the run is restarted.
				row.set("INTERIM_DETAILS_JSON", statusHandlerInstance.getScheduleInterimDetails().toString());
				row.set("TOTAL_SCAN_DETAILS_JSON", statusHandlerInstance.getTotalScanDetailsJson().toString());
				scheduleDO.updateRow(row);
				CommonUtil.getPersistence().update(scheduleDO);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void updateModuleTimingForAnEntity(long networkIOTime, long parsingTime, long patternMatchingTime, long dataAccessTime, long dataAnalysisTime)
	{
		statusHandlerInstance.updateModuleTimingForAnEntity(networkIOTime, parsingTime, patternMatchingTime, dataAccessTime, dataAnalysisTime);
	}

	public void addNetworkModuleTiming(long networkIOTime)
	{
		statusHandlerInstance.addNetworkModuleTiming(networkIOTime);
	}
	
	private Integer timerId = null;
	
	public void subscribeCallBacks()
	{
		// The returned id is kept so that unSubscribeCallBacks removes this same registration;
		// calling it before subscribing passes null.
		timerId = RATimerHandler.getInstance().registerCallBackHandler(this, RATimerHandler.FIVE_MINS);
	}
	
	public void unSubscribeCallBacks()
	{
		RATimerHandler.getInstance().removeCallBackHandler(timerId);
	}

	public Long getExecutionScheduleId()
	{
		return executionScheduleId;
	}
	
	public Long getScanScheduleId()
	{
		return scanScheduleId;
	}
	
	/**
	 * Ids are collected during the run and removed together by deleteEntriesFromOOMTable.
	 */
	private ArrayList<Long> oomFilesEntriesToDelete = new ArrayList<>();
	
	public void addOOMFileToDeleteList(final Long id)
	{ 
		oomFilesEntriesToDelete.add(id);		
	}
	
	/**
	 * Deletes all collected ids in one IN query and does nothing when the list is empty; unlike
	 * the other methods, exceptions propagate to the caller.
	 */
	public void deleteEntriesFromOOMTable() throws Exception
	{
		if(oomFilesEntriesToDelete.size() > 0)
		{
			CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("RAOOMErrorTracker","RA_OOM_ID"), oomFilesEntriesToDelete.toArray(),QueryConstants.IN));
		}
	}
}
