/*
 * Gathers live progress for a scan run and turns it into status maps and JSON snapshots. The
 * constructor builds one DataSourceStatusObject per id in allDataSourceIds, plus shared
 * scan-frequency, module-timer and network-performance trackers. It seeds them from a JSON
 * snapshot shaped like the one getScheduleInterimDetails produces. Workers report through
 * entityExecutionStarted, entityExecutionFinished and the update methods, which send counts to the
 * matching source object and to the shared trackers. getStatus and getSubFolderExecutionStatus
 * read that state back for display, and currentEntities and recentlyCompletedEntities are only
 * touched while holding the lock on currentEntities.
 */
package com.calvodex.dsp.riskanalysis.schedule.status;

import com.calvodex.dsp.riskanalysis.RAConstants.DataSource;
import com.calvodex.dsp.riskanalysis.datasearch.ExecutionThreadHandler;
import com.calvodex.dsp.riskanalysis.schedule.RAExecutionHandler;
import com.calvodex.dsp.riskanalysis.timer.RATimerHandler;
import com.calvodex.fap.common.server.dlp.DLPScheduleUtil;
import com.calvodex.fap.common.server.dlp.PolicyBroker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RunTimeScheduleStatus {

	/**
	 * Only these ids get status objects, so every method that looks up dsStatusObjects by a
	 * data-source id needs one of them; any other id yields null and a NullPointerException on the
	 * call that follows.
	 */
	private Integer[] allDataSourceIds = { DataSource.FILE_SERVER_SHARE, DataSource.MS_SQL_SERVER };
	private static Logger logger = Logger.getLogger("RiskAnalysisLogger");
	/**
	 * Starts at 1 and is replaced in the constructor by DLPScheduleUtil's maximum character count;
	 * getStatus shows it beside each running entity's data-set count.
	 */
	private Integer executionMaxCharCount = 1;
	/**
	 * Names of finished entities, oldest first, capped at recentlyCompletedEntitiesMaxSize;
	 * getStatus reads it from the end so the newest names come first.
	 */
	private ArrayList recentlyCompletedEntities = new ArrayList();
	/**
	 * Overwritten in the constructor with the total thread count, so it bounds both this list and
	 * the CURRENT_FILES list that getStatus builds.
	 */
	private Integer recentlyCompletedEntitiesMaxSize = 10;
	private RAExecutionHandler executionHandler = null;
	/**
	 * Keyed by data-source id; filled once in the constructor and only read afterwards.
	 */
	private HashMap<Integer, DataSourceStatusObject> dsStatusObjects = new HashMap<Integer, DataSourceStatusObject>();
	private FolderExecutionStatusObject folderExecutionStatus = null;
	private ScanFrequencyObject scanFrequencyObject = null;
	private ModuleTimerObject moduleTimerObject = null;
	private NetworkPerformanceHandler networkPerformanceObject = null;

	public RunTimeScheduleStatus(JSONObject allDataSourceDetails, RAExecutionHandler executionHandler,
			JSONObject scanFullStats) {
		this.executionHandler = executionHandler;
		folderExecutionStatus = new FolderExecutionStatusObject(executionHandler);
		recentlyCompletedEntitiesMaxSize = ExecutionThreadHandler.getHandler().getTotalNoOfThreads();
		Integer sourceId = 0;
		while (sourceId < allDataSourceIds.length) {
			JSONObject sourceDetails = null;
			JSONArray scanFreqStats = null;
			JSONArray timerStats = null;
			// A null snapshot leaves all three inputs null; ScanFrequencyObject then restores
			// neither its window nor, because it returns early on a null array, the totals in
			// scanFullStats.
			if (allDataSourceDetails != null) {
				try {
					// The per-source entry is read first, so if it is missing the org.json lookup
					// throws and scanFreqStats and timerStats also stay null for this pass; the
					// exception is printed and construction goes on.
					sourceDetails = (JSONObject) allDataSourceDetails.get(allDataSourceIds[sourceId].toString());
					scanFreqStats = (JSONArray) allDataSourceDetails.get("SCAN_STATS");
					timerStats = (JSONArray) allDataSourceDetails.get("TIMER_STATS");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			DataSourceStatusObject statusObject = DataSourceStatusObject
					.getStatusObject(allDataSourceIds[sourceId], sourceDetails, executionHandler);
			dsStatusObjects.put(allDataSourceIds[sourceId], statusObject);
			// The window size 120 and both stats arrays come from top-level keys, not from the
			// current source, so each pass rebuilds these trackers from the same inputs and the
			// ones built on the last pass are kept.
			scanFrequencyObject = new ScanFrequencyObject(120, scanFreqStats, scanFullStats);
			moduleTimerObject = new ModuleTimerObject(120, timerStats);
			networkPerformanceObject = new NetworkPerformanceHandler();
			sourceId++;
		}
		if (executionMaxCharCount == 1) {
			executionMaxCharCount = DLPScheduleUtil.getMaximumCharCount();
		}
	}

	/**
	 * Running entities keyed by name, each with the PolicyBroker that processes it; a second start
	 * under the same name replaces the first entry, and the lock on this table also guards
	 * recentlyCompletedEntities.
	 */
	private Hashtable<String, PolicyBroker> currentEntities = new Hashtable<String, PolicyBroker>();

	public void entityExecutionStarted(String entityName, PolicyBroker policyBrokerObject) {
		synchronized (currentEntities) {
			currentEntities.put(entityName, policyBrokerObject);
		}
	}

	/**
	 * Counts the entity in the shared scan stats and in its source's status object, then removes
	 * it from the running set and appends its name to the recent list; dataSource must be one of
	 * allDataSourceIds.
	 */
	public void entityExecutionFinished(Integer dataSource, String entityName, boolean isIncrementEntityCount,
			boolean isSkippedBasedOnFileSize, long fileSize) {
		scanFrequencyObject.incrementEntityCount(isIncrementEntityCount, isSkippedBasedOnFileSize, fileSize);
		dsStatusObjects.get(dataSource).incrementEntityCount(entityName, isIncrementEntityCount);
		synchronized (currentEntities) {
			currentEntities.remove(entityName);
			// Keep only the most recently finished entities, dropping the oldest when full
			Integer queueSize = recentlyCompletedEntities.size();
			// With a cap of 4 and [a, b, c, d], the loop shifts to [b, c, d, d], the while removes
			// the last slot leaving [b, c, d] with queueSize 3, and the add below puts the new
			// name at index 3, giving [b, c, d, e].
			if (queueSize >= recentlyCompletedEntitiesMaxSize) {
				for (int i = 1; i < recentlyCompletedEntitiesMaxSize; i++) {
					recentlyCompletedEntities.set(i - 1, recentlyCompletedEntities.get(i));
				}
				while (queueSize >= recentlyCompletedEntitiesMaxSize) {
					recentlyCompletedEntities.remove(--queueSize);
				}
			}
			recentlyCompletedEntities.add(queueSize, entityName);
		}
	}

	/**
	 * The size goes to the source's object and to the current scan-frequency interval, where it
	 * becomes the record's "size"; the file sizes passed to entityExecutionFinished go to the
	 * running totals instead. entitySize must not be null, since addSize unboxes it.
	 */
	public void updateEntitySize(Integer dataSource, Long entitySize) {
		dsStatusObjects.get(dataSource).updateEntitySize(entitySize);
		scanFrequencyObject.addSize(entitySize);
	}

	public void updateViolationCount(Integer dataSource, int count) {
		dsStatusObjects.get(dataSource).updateViolationCount(count);
	}

	public void dataSourceExecutionCompleted(Integer dataSource) {
		dsStatusObjects.get(dataSource).dataSourceExecutionCompleted();
	}

	public boolean isNetworkPerformanceReadNeeded() {
		return networkPerformanceObject.isNetworkPerformanceReadNeeded();
	}

	public void addNetworkPerformanceStat(Long fileSize, Long readTime) {
		networkPerformanceObject.addNetworkPerformanceStat(fileSize, readTime);
	}

	/**
	 * Builds the status map: file-server counts at top level, per-source details under
	 * DATA_SOURCE_STATUS, the scan and timer summaries, and CURRENT_FILES with running entities
	 * followed by recently finished ones.
	 */
	public HashMap<Object, Object> getStatus() {
		HashMap<Object, Object> returnListMap = new HashMap<Object, Object>();
		returnListMap.put("NO_OF_FILES_SCANNED",
				dsStatusObjects.get(DataSource.FILE_SERVER_SHARE).getScanCount());
		returnListMap.put("IGNORED_INCREMENTAL_ENTITY_COUNT",
				dsStatusObjects.get(DataSource.FILE_SERVER_SHARE).getIncrementalCount());
		HashMap<Object, Object> dataSourceDetails = new HashMap<Object, Object>();
		boolean isFolderListAdded = false;
		for (Integer i = 0; i < allDataSourceIds.length; i++) {
			Integer dataSourceId = allDataSourceIds[i];
			HashMap<Object, Object> eachSourceDetails = dsStatusObjects.get(dataSourceId).getSourceDetails();
			if (!isFolderListAdded && eachSourceDetails.get("IS_EXECUTION_COMPLETED") != null
					&& ((!(Boolean) eachSourceDetails.get("IS_EXECUTION_COMPLETED")) && (dataSourceId == DataSource.FILE_SERVER_SHARE
							|| dataSourceId == DataSource.ONE_DRIVE))) {
				isFolderListAdded = true;
			}
			// Stays empty if no branch below matches the id; with the ids in allDataSourceIds the
			// entries land under WINDOWS_SHARE_DETAILS and MSSQL_DETAILS.
			String jsonObjNameStr = "";
			if (dataSourceId == DataSource.FILE_SERVER_SHARE) {
				jsonObjNameStr = "WINDOWS_SHARE_DETAILS";
				eachSourceDetails.put("NO_OF_VIOLATIONS",
						dsStatusObjects.get(DataSource.FILE_SERVER_SHARE).getViolationsCount());
				eachSourceDetails.put("NO_OF_FILES_SCANNED",
						dsStatusObjects.get(DataSource.FILE_SERVER_SHARE).getScanCount());
				eachSourceDetails.put("IGNORED_INCREMENTAL_ENTITY_COUNT",
						dsStatusObjects.get(DataSource.FILE_SERVER_SHARE).getIncrementalCount());
			}
			else if (dataSourceId == DataSource.ONE_DRIVE) {
				jsonObjNameStr = "ONE_DRIVE_DETAILS";
				eachSourceDetails.put("NO_OF_VIOLATIONS",
						dsStatusObjects.get(DataSource.ONE_DRIVE).getViolationsCount());
				eachSourceDetails.put("NO_OF_FILES_SCANNED",
						dsStatusObjects.get(DataSource.ONE_DRIVE).getScanCount());
				eachSourceDetails.put("IGNORED_INCREMENTAL_ENTITY_COUNT",
						dsStatusObjects.get(DataSource.ONE_DRIVE).getIncrementalCount());
			}
			else if (dataSourceId == DataSource.ONLINE_SHAREPOINT) {
				jsonObjNameStr = "ONLINE_SHAREPOINT_DETAILS";
				eachSourceDetails.put("NO_OF_VIOLATIONS",
						dsStatusObjects.get(DataSource.ONLINE_SHAREPOINT).getViolationsCount());
				eachSourceDetails.put("NO_OF_FILES_SCANNED",
						dsStatusObjects.get(DataSource.ONLINE_SHAREPOINT).getScanCount());
				eachSourceDetails.put("IGNORED_INCREMENTAL_ENTITY_COUNT",
						dsStatusObjects.get(DataSource.ONLINE_SHAREPOINT).getIncrementalCount());
			}
			else if (dataSourceId == DataSource.ONLINE_EXCHANGE) {
				jsonObjNameStr = "ONLINE_EXCHANGE_DETAILS";
				eachSourceDetails.put("NO_OF_VIOLATIONS",
						dsStatusObjects.get(DataSource.ONLINE_EXCHANGE).getViolationsCount());
				eachSourceDetails.put("NO_OF_FILES_SCANNED",
						dsStatusObjects.get(DataSource.ONLINE_EXCHANGE).getScanCount());
				eachSourceDetails.put("IGNORED_INCREMENTAL_ENTITY_COUNT",
						dsStatusObjects.get(DataSource.ONLINE_EXCHANGE).getIncrementalCount());
			}
			else if (dataSourceId == DataSource.MS_SQL_SERVER) {
				jsonObjNameStr = "MSSQL_DETAILS";
				eachSourceDetails.put("NO_OF_VIOLATIONS",
						dsStatusObjects.get(DataSource.MS_SQL_SERVER).getViolationsCount());
				eachSourceDetails.put("NO_OF_FILES_SCANNED",
						dsStatusObjects.get(DataSource.MS_SQL_SERVER).getScanCount());
				eachSourceDetails.put("IGNORED_INCREMENTAL_ENTITY_COUNT",
						dsStatusObjects.get(DataSource.MS_SQL_SERVER).getIncrementalCount());
			}
			dataSourceDetails.put(jsonObjNameStr, eachSourceDetails);
		}
		returnListMap.put("DATA_SOURCE_STATUS", dataSourceDetails);
		returnListMap.put("SCAN_STATS", scanFrequencyObject.getRunTimeStatusObject());
		returnListMap.put("TIMER_STATS", moduleTimerObject.getRunTimeStatusObject());
		List currentFilesList = new ArrayList();
		// The lock keeps the running set and the recent list steady while both are read, and it is
		// held until the map is returned.
		synchronized (currentEntities) {
			Set<String> fileNames = currentEntities.keySet();
			for (String fileName : fileNames) {
				HashMap<Object, Object> fileObj = new HashMap<Object, Object>();
				fileObj.put("value", fileName);
				PolicyBroker filePolicyBroker = currentEntities.get(fileName);
				fileObj.put("startTime", filePolicyBroker.getExecutionStartTime());
				fileObj.put("FirstParseTime", filePolicyBroker.getFirstTikaParseTime());
				// Sent as text joining the data-set count and executionMaxCharCount with '*'; for
				// example, a count of 5 gives "5*" followed by the maximum.
				fileObj.put("noOfCharacters", filePolicyBroker.getDataSetCount() + "*" + executionMaxCharCount);
				currentFilesList.add(fileObj);
			}
			// Fill the remaining slots with recently finished entities, newest first
			int recentCount = 1;
			// With a cap of 4, one running entity and recent list [b, c, d, e], indexes 3, 2 and 1
			// are read, adding e, d and c, and the loop stops at size 4. If running entities
			// already fill the cap, none are added; an empty recent list ends the loop at once
			// through the break.
			while (currentFilesList.size() < recentlyCompletedEntitiesMaxSize) {
				int intentedIndex = recentlyCompletedEntities.size() - recentCount;
				if (intentedIndex < 0) {
					break;
				}
				recentCount++;
				String fileName = (String) recentlyCompletedEntities.get(intentedIndex);
				HashMap<Object, Object> fileObj = new HashMap<Object, Object>();
				fileObj.put("value", fileName);
				fileObj.put("isRecentFinishFile", "true");
				currentFilesList.add(fileObj);
			}
			returnListMap.put("CURRENT_FILES", currentFilesList);
			// recentCount starts at 1 and grows once per added name, so recentCount - 1 is the
			// number of recent names added.
			logger.log(Level.INFO, ("Files added from recentlyCompletedEntities - " + (recentCount - 1)));
			return returnListMap;
		}
	}

	/**
	 * "#" asks for the top-level shares: the first folder-type source whose details show
	 * IS_EXECUTION_COMPLETED as false supplies them through folderExecutionStatus, and if none
	 * qualifies the list comes back empty. Any other path is passed to folderExecutionStatus with
	 * isRootQueued. fullPathFolderName must not be null.
	 */
	public ArrayList<HashMap<String, Object>> getSubFolderExecutionStatus(String fullPathFolderName,
			boolean isRootQueued) {
		ArrayList<HashMap<String, Object>> resultantInitialShareList = new ArrayList<HashMap<String, Object>>();
		if (fullPathFolderName.equals("#")) {
			boolean isFolderListAdded = false;
			for (Integer i = 0; i < allDataSourceIds.length; i++) {
				Integer dataSourceId = allDataSourceIds[i];
				HashMap<Object, Object> eachSourceDetails = dsStatusObjects.get(dataSourceId).getSourceDetails();
				if (!isFolderListAdded && eachSourceDetails.get("IS_EXECUTION_COMPLETED") != null
						&& (!(Boolean) eachSourceDetails.get("IS_EXECUTION_COMPLETED") && (dataSourceId == DataSource.FILE_SERVER_SHARE
								|| dataSourceId == DataSource.ONE_DRIVE || dataSourceId == DataSource.ONLINE_SHAREPOINT
								|| dataSourceId == DataSource.ONLINE_EXCHANGE))) {

					isFolderListAdded = true;
					resultantInitialShareList = folderExecutionStatus
							.getInitialSharesList(dsStatusObjects.get(dataSourceId));
				}
			}
		}
		else {
			resultantInitialShareList = folderExecutionStatus.getSubFolderExecutionStatus(fullPathFolderName,
					isRootQueued);
		}
		return resultantInitialShareList;
	}

	/**
	 * Closes the current scan-frequency interval and updates the timer stats. Exceptions are
	 * printed rather than thrown, and if the first call throws, the timer update is skipped for
	 * that round.
	 */
	public void frequentDataUpdateCallBack() {
		try {
			scanFrequencyObject.updateInternalScanFrequencyStats();
			moduleTimerObject.updateScanTimerStats();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Produces JSON in the shape the constructor reads back: one entry per source id as a string,
	 * plus SCAN_STATS and TIMER_STATS. Errors are passed to the caller, as the method declares.
	 */
	public JSONObject getScheduleInterimDetails() throws Exception {
		JSONObject allSourceDetailsJson = new JSONObject();
		for (Integer i = 0; i < allDataSourceIds.length; i++) {
			Integer dataSourceId = allDataSourceIds[i];
			JSONObject detailsJson = dsStatusObjects.get(dataSourceId).getSourceInterimDetails();
			allSourceDetailsJson.put(dataSourceId.toString(), detailsJson);
		}
		allSourceDetailsJson.put("SCAN_STATS", scanFrequencyObject.getInterimStatusObject());
		allSourceDetailsJson.put("TIMER_STATS", moduleTimerObject.getInterimStatusObject());
		return allSourceDetailsJson;
	}

	/**
	 * Running totals, under the same keys that ScanFrequencyObject reads back from scanFullStats.
	 */
	public JSONObject getTotalScanDetailsJson() {
		return scanFrequencyObject.getTotalScanDetailsJson();
	}

	public void updateModuleTimingForAnEntity(long networkIOTime, long parsingTime, long patternMatchingTime,
			long dataAccessTime, long dataAnalysisTime) {
		moduleTimerObject.updateModuleTimingForAnEntity(networkIOTime, parsingTime, patternMatchingTime, dataAccessTime,
				dataAnalysisTime);
	}

	public void addNetworkModuleTiming(long networkIOTime) {
		moduleTimerObject.addNetworkModuleTiming(networkIOTime);

	}

	public void showPerc() {
	}

	/**
	 * Id returned by RATimerHandler on subscribe; it stays null until subscribeCallBacks runs, so
	 * unSubscribeCallBacks needs that call first.
	 */
	private Integer timerId = null;

	/**
	 * Registers the network-performance tracker with RATimerHandler at its ONE_HOUR interval.
	 */
	public void subscribeCallBacks() {
		timerId = RATimerHandler.getInstance().registerCallBackHandler(networkPerformanceObject,
				RATimerHandler.ONE_HOUR);
	}

	public void unSubscribeCallBacks() {
		RATimerHandler.getInstance().removeCallBackHandler(timerId);
	}
}
