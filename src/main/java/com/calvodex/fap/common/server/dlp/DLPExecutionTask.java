/*
 * A task-engine job that runs one scan execution: it creates an RAExecutionHandler for the task's
 * schedule, scans file-server shares for each source in DSPSOURCES, then MSSQL unless a time
 * interruption was flagged, and then updates schedule and end-time records through
 * DLPScheduleUtil. Two static maps link runs to callers: handlers by task schedule ID, and scan
 * schedule ID to execution ID while a run is active. Static helpers read these maps to report
 * status, stop a run or list share subfolders, and query the schedule mapping tables to build
 * jstree nodes for OneDrive, SharePoint and Exchange folders. The handler-based helpers find
 * nothing until executeTask has run in this JVM.
 */
package com.calvodex.fap.common.server.dlp;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.dsp.riskanalysis.RAConstants;
import com.calvodex.dsp.riskanalysis.cloud.frequent.UsersUtil;
import com.calvodex.dsp.riskanalysis.schedule.DataSourceInterimListHandler;
import com.calvodex.dsp.riskanalysis.schedule.RAExecutionHandler;
import com.calvodex.fap.common.server.datasearch.DataSearchHandler;
import com.calvodex.fap.common.server.datasearch.read.GetExchange;
import com.calvodex.fap.common.server.datasearch.read.GetOnedrive;
import com.calvodex.fap.common.server.datasearch.read.GetSharepoint;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class DLPExecutionTask implements Task {

	private static Logger logger = Logger.getLogger("RAScanLogger");
	/**
	 * ID of the task-engine schedule that triggered this run; the handler is registered under it
	 * in allObjectsList.
	 */
	private Long scheduleId = null;
	/**
	 * Execution schedule ID reported by the handler; interim entity lists, the end time and the
	 * values of underProcessScheduleIds are keyed by it.
	 */
	private Long mainExecutionId = null;
	/**
	 * Scan schedule ID reported by the handler; used for the enable status, policy list and
	 * incremental scan time, and as the key of underProcessScheduleIds.
	 */
	private Long scanScheduleId = null;
	/**
	 * Shared by all task instances: task schedule ID to its handler, created lazily by the first
	 * executeTask and read by the static helpers.
	 */
	private static Hashtable<Long, RAExecutionHandler> allObjectsList = null;
	private RAExecutionHandler executionHandler = null;
	private ArrayList<Long> onedriveList = new ArrayList<Long>();
	private ArrayList<Long> mssqlList = new ArrayList<Long>();
	/**
	 * Scan schedule ID to execution ID for runs in progress; added when an enabled run starts,
	 * removed in executeTask's finally block or once checkIterimForScheduleStatus finds no interim
	 * rows.
	 */
	private static HashMap<Long,Long> underProcessScheduleIds = new HashMap<Long,Long>();

	/**
	 * True while the scan schedule has an entry in underProcessScheduleIds, that is, between the
	 * start of an enabled run and its cleanup.
	 */
	public static boolean getRunningSchedules(Long scheduleId) {
		return underProcessScheduleIds.containsKey(scheduleId);
	}

	/**
	 * Reports whether a scan schedule still has pending work: true if any interim share row or
	 * interim MSSQL table row exists for its execution ID. When neither exists the schedule is
	 * dropped from the running map and false is returned; a database error returns true, so the
	 * schedule is still treated as busy.
	 */
	public static boolean checkIterimForScheduleStatus(Long scanScheduleId) {
		logger.log(Level.INFO, "checkIterimForScheduleStatus called....");
		try {
			Long executionScheduleId = underProcessScheduleIds.get(scanScheduleId);
			Table baseTable = Table.getTable("RAInterimShareList");
			SelectQuery sq = new SelectQueryImpl(baseTable);
			sq.addSelectColumn(Column.getColumn(null, "*"));
			// Only existence matters, so at most five rows are fetched.
			sq.setRange(new Range(0, 5));
			sq.setCriteria(new Criteria(Column.getColumn("RAInterimShareList", "EXECUTION_SCHEDULE_ID"), executionScheduleId, 0));
			DataObject dataObject = CommonUtil.getPersistence().get(sq);
			if (!dataObject.isEmpty()) {
				return true;
			}
			baseTable = Table.getTable("RAInterimMSSQLTableList");
			sq = new SelectQueryImpl(baseTable);
			sq.addSelectColumn(Column.getColumn(null, "*"));
			sq.setRange(new Range(0, 5));
			sq.setCriteria(new Criteria(Column.getColumn("RAInterimMSSQLTableList", "EXECUTION_SCHEDULE_ID"), executionScheduleId, 0));
			dataObject = CommonUtil.getPersistence().get(sq);
			if (!dataObject.isEmpty()) {
				return true;
			}
			underProcessScheduleIds.remove(scanScheduleId);
			return false;
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
		return true;
	}

	public void executeTask(TaskContext taskContext) throws TaskExecutionException {
		// This call and the handler constructor sit outside the try block, so an exception from
		// either leaves executeTask uncaught and skips the finally cleanup.
		DLPScheduleUtil.OOMPreChecks();
		scheduleId = taskContext.getScheduleID();
		if (allObjectsList == null) {
			allObjectsList = new Hashtable<Long, RAExecutionHandler>();
		}
		// Each run gets a fresh handler, replacing any earlier one registered under the same
		// schedule ID.
		executionHandler = new RAExecutionHandler(scheduleId);
		allObjectsList.put(scheduleId, executionHandler);
		logger.log(Level.INFO, "From logger Execute task .....scheduleId "+scheduleId);
		try {
			mainExecutionId = executionHandler.getExecutionScheduleId();
			scanScheduleId = executionHandler.getScanScheduleId();
			logger.log(Level.INFO, "DLPExecutionTask... "+mainExecutionId + ".." + scheduleId + ".."+scanScheduleId);
			// Enabled schedules are marked as under process before any scanning, so status queries
			// see the run from its first step.
			if (DLPScheduleUtil.getEnableStatus(scanScheduleId)) {
				underProcessScheduleIds.put(scanScheduleId,mainExecutionId);
				/**
				 * Start time of this run, stored as the incremental scan time once the scan is done
				 */
				Long incrementalScanTime = new Date().getTime();
				
				// Callbacks stay subscribed across both data sources and are released only after
				// the MSSQL step has run or been skipped.
				executionHandler.subscribeCallBacks();
				initiateWindowsSharesExecution();
				 // The share source is marked complete even when it was interrupted; the
				 // interruption flag then keeps MSSQL from starting.
				 executionHandler.dataSourceExecutionCompleted(RAConstants.DataSource.FILE_SERVER_SHARE);
				if (!executionHandler.isTimeInteruppted()) {
					initiateMSSQLExecution();
					executionHandler.dataSourceExecutionCompleted(RAConstants.DataSource.MS_SQL_SERVER);
				}

				executionHandler.unSubscribeCallBacks();
				// Written even after an interrupted run, using the time taken before the shares
				// scan began.
				DLPScheduleUtil.updateIncrementalScanTime(scanScheduleId, incrementalScanTime);
				logger.log(Level.INFO, "scheduleId -- " + scheduleId + " ,, mainExecutionId -- " + mainExecutionId);
				// When the triggering schedule differs from the execution schedule, its entry is
				// removed here whether or not the run was interrupted; the execution schedule's
				// own entry is removed only in the uninterrupted case below.
				if (!scheduleId.equals(mainExecutionId)) {
					DLPScheduleUtil.deleteInScheduleTable(scheduleId);
				}

				// Only a run that was not time-interrupted clears its OOM entries, removes the
				// execution schedule and records the end time with the handler's unreachable flag;
				// an interrupted run keeps these records.
				if (!executionHandler.isTimeInteruppted()) {
					executionHandler.deleteEntriesFromOOMTable();
					DLPScheduleUtil.deleteInScheduleTable(mainExecutionId);
					DLPScheduleUtil.updateEndTime(mainExecutionId, executionHandler.getIsUnReachableFlag());
				}
			}
			else {
				boolean isScheduleDisabled=true;
				// Disabled schedule: nothing is scanned; the task schedule entry is removed and
				// the end time is written with the unreachable flag false.
				DLPScheduleUtil.deleteInScheduleTable(scheduleId);
				DLPScheduleUtil.updateEndTime(mainExecutionId, false);
				logger.log(Level.INFO, "schedule "+scheduleId+" is Disabled");
			}
		} catch (Exception e) {
			// Errors are only printed; executeTask still returns normally to the task engine.
			e.printStackTrace();
		}finally {
			// Runs on every path once the try has started, including the disabled branch, which
			// never added an entry.
			underProcessScheduleIds.remove(scanScheduleId);
		}
	}

	/**
	 * Collects every SOURCE_ID from DSPSOURCES, purges disabled entities, then for each source
	 * fetches the shares queued for this execution and passes non-empty lists to
	 * DataSearchHandler.doSearch. The queue from the last source that searched is the one
	 * returned.
	 */
	private BlockingQueue initiateWindowsSharesExecution() {
		BlockingQueue queue = null;
		try {
			DataObject domainListDO = CommonUtil.getPersistence().get("DSPSOURCES", (Criteria) null);
			Iterator domainListIter = domainListDO.getRows("DSPSOURCES");
			ArrayList<Long> domainList = new ArrayList<Long>();
			while (domainListIter.hasNext()) {
				Row row = (Row) domainListIter.next();
				Long domainId = (Long) row.get("SOURCE_ID");
				domainList.add(domainId);
			}
			logger.log(Level.INFO, "distinct domainList - " + domainList);
			DataSourceInterimListHandler.deleteDisabledEntities();
			ArrayList<String> sharesList;

			for(Long eachDomainId:domainList){	
				try {
					sharesList = DataSourceInterimListHandler.getEntitiesForScan(RAConstants.DataSource.FILE_SERVER_SHARE,mainExecutionId, eachDomainId, true);
					// Sources with no shares for this execution are skipped without a search.
					if (sharesList.size() > 0) {
						logger.log(Level.INFO, "sharesList size -- "+sharesList.size()+" ,, policyIdList -- "+DLPScheduleUtil.getPolicyList(scanScheduleId));
						queue = DataSearchHandler.doSearch(sharesList, eachDomainId,
								RAConstants.DataSource.FILE_SERVER_SHARE,
								executionHandler, RAConstants.ScanType.FULL_SCAN);
					}
				} catch (Exception e) {
					// A time interruption, raised as an exception with this message, sets the
					// handler's flag and moves on to the next source; other errors are printed and
					// the loop also continues.
					if ("excludeTimeInterrupt".equals(e.getMessage())) {
						executionHandler.setTimeInteruppted();
						continue;
					}
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return queue;
	}

	/**
	 * Refreshes the MSSQL interim list for this execution through DLPScanTask, then runs the MSSQL
	 * search; a time interruption sets the handler's flag, other errors are printed, and in both
	 * cases null is returned.
	 */
	private BlockingQueue initiateMSSQLExecution() {
		logger.log(Level.INFO, "RA Mssql DataSource - Mssql initiation process started for schedule - "+scanScheduleId);
		BlockingQueue queue = null;
		try {
			DLPScanTask.updateMSSQLInterim(mainExecutionId, scanScheduleId);
			logger.log(Level.INFO, "RA Mssql DataSource - Scan Started for mainExecutionId.."+mainExecutionId+"..scanScheduleId.."+scanScheduleId);
			try {
				logger.log(Level.INFO, "RA Mssql DataSource - policyIdList -- "+DLPScheduleUtil.getPolicyList(scanScheduleId));
				queue = DataSearchHandler.doSearchMsSQL(mainExecutionId, RAConstants.DataSource.MS_SQL_SERVER,executionHandler);
			} catch (Exception e) {
				if ("excludeTimeInterrupt".equals(e.getMessage())) {
					executionHandler.setTimeInteruppted();
				} else {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return queue;
	}

	/**
	 * Polls until the queue is null or empty, doubling the sleep from 2000 ms: 2 s, 4 s, up to 256
	 * s, then 512 s, after which every sleep is 300 s, because the cap applies only once the
	 * doubled value has reached it.
	 */
	private void waitForExecutionToFinish(BlockingQueue queue) throws Exception {
		Integer threadWaitTime = 2000;
		while (queue != null && queue.size() != 0) {
			logger.log(Level.INFO, "Queue is not empty -QueueSize:  " + queue.size() + " ..Theard waiting Time: " + threadWaitTime);
			Thread.sleep(threadWaitTime);
			if (threadWaitTime >= 5 * 60 * 1000) {
				threadWaitTime = 5 * 60 * 1000;
			} else {
				threadWaitTime = threadWaitTime * 2;
			}

		}
	}

	/**
	 * Does nothing; a run is stopped through the static stopExecution, which calls the handler
	 * directly.
	 */
	@Override
	public void stopTask() throws TaskExecutionException {

	}

	/**
	 * Asks the handler registered under this task schedule ID to stop; an unknown ID or a map not
	 * yet created does nothing. The result is false on every path.
	 */
	public static boolean stopExecution(Long scheduleId) {
		try {
			if (allObjectsList != null) {
				RAExecutionHandler workingTask = allObjectsList.get(scheduleId);
				if (workingTask != null) {
					workingTask.stopExecution();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * The schedule ID must belong to a task that has run in this JVM; otherwise the map or the
	 * handler lookup throws NullPointerException.
	 */
	public static HashMap<Object, Object> getScheduleRunningStatus(Long scheduleId) {
		RAExecutionHandler executionHandler = allObjectsList.get(scheduleId);
		return  executionHandler.getScheduleRunningStatus();
	}

	/**
	 * Maps the scan schedule ID to its execution ID and asks the handler registered under that
	 * execution ID. The handler map is non-null here, since executeTask creates it before adding
	 * any under-process entry.
	 */
	public static Boolean isSchedulePausedForDiskSpace(Long scheduleId) {
        Long executionSchduleId = underProcessScheduleIds.get(scheduleId);
		if(executionSchduleId == null)
            return false;
		RAExecutionHandler executionHandler = allObjectsList.get(executionSchduleId);
		if(executionHandler == null)
            return false;
		return executionHandler.isSchedulePausedForDiskSpace();
	}

	/**
	 * Delegates to the handler registered under this schedule ID, with the same precondition as
	 * getScheduleRunningStatus.
	 */
	public static ArrayList<HashMap<String, Object>> getShareSubFolder(Long scheduleId, String path,
			boolean isRootQueued) {
		RAExecutionHandler executionHandler = allObjectsList.get(scheduleId);
		return executionHandler.getShareSubFolder(path, isRootQueued);
	}

	/**
	 * Builds jstree nodes for OneDrive folders. The id "#" requests the root level, where each
	 * folder mapped to the scan schedule becomes a root node; any other id is a folder to expand
	 * and goes straight to GetOnedrive.getJstreeEntityList with the given user and OneDrive IDs.
	 * The scan schedule lookup from RAScanScheduleDetails runs before the branch, so non-root
	 * requests also depend on it.
	 */
	public static ArrayList<HashMap<String, Object>> getOnedriveSubFolder(Long scheduleId, Long onedriveId, String id,String userId) {
		ArrayList<HashMap<String, Object>> initialList = new ArrayList<HashMap<String,Object>>();
		HashMap<String,Object> folder;
		try {
			try {
				Criteria critschid = new Criteria(Column.getColumn("RAScanScheduleDetails", "EXECUTION_SCHEDULE_ID"),
						scheduleId, QueryConstants.EQUAL);
						DataObject onedrive = CommonUtil.getPersistence().get("RAScanScheduleDetails", critschid);
						Long scanScheduleId = ((Long) onedrive.getRow("RAScanScheduleDetails").get("SCAN_SCHEDULE_ID"));
						if (id.equals("#")) {
							SelectQuery sqOne = new SelectQueryImpl(Table.getTable("RAScheduleToOnedriveFolderMapping"));
							Join joinOne = new Join("RAScheduleToOnedriveFolderMapping", "RACloudToOnedriveFolderMapping", new String[] {"ONEDRIVE_FOLDER_ID"}, new String[] {"ONEDRIVE_FOLDER_ID"}, 2);
							sqOne.addJoin(joinOne);
							Criteria critOne = new Criteria(Column.getColumn("RAScheduleToOnedriveFolderMapping", "SCHEDULE_ID"), scanScheduleId, QueryConstants.EQUAL);
							sqOne.setCriteria(critOne);
							sqOne.addSelectColumn(Column.getColumn(null, "*"));
							DataObject shareListDoOne = CommonUtil.getPersistence().get(sqOne);
							if(!(shareListDoOne.isEmpty())){
								HashMap<String, Object> fileDetails = new HashMap<String, Object>();
								// ONEDRIVE_ID is read once from the first row and attached to
								// every node.
								Long ODId=((Long) shareListDoOne.getFirstRow("RACloudToOnedriveFolderMapping").get("ONEDRIVE_ID"));
								String accessToken = null;
								
								Iterator<Row> onedriveIter = shareListDoOne.getRows("RACloudToOnedriveFolderMapping");
								while (onedriveIter.hasNext()) {
									Row shareRow = onedriveIter.next();
									folder = new HashMap<String, Object>();
									// FOLDER_DETAILS holds a JSON array; only its first element's
									// folderId becomes the node's entity ID.
									JSONObject entityId = new JSONObject(new JSONArray(((String) shareRow.get("FOLDER_DETAILS"))).get(0).toString());
									String originId = (String) shareRow.get("USER_ID");
									folder.put("entityId", entityId.get("folderId"));
									folder.put("orginId", originId);
									folder.put("onedriveId",ODId);
									initialList.add(GetOnedrive.getJstreeRootDetails(folder, accessToken, scheduleId));
								}
							}
							return initialList;
						}
				
				
				String accessToken = null;
				folder = new HashMap<String, Object>();
				folder.put("entityId", id);
				folder.put("orginId", userId);
				folder.put("onedriveId", onedriveId);
				return GetOnedrive.getJstreeEntityList(folder, accessToken, scheduleId,false,null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return initialList;
	}

	/**
	 * Same flow as getOnedriveSubFolder over the SharePoint mapping tables, with the row's
	 * DRIVE_ID as the origin instead of USER_ID and GetSharepoint building the nodes.
	 */
	public static ArrayList<HashMap<String, Object>> getSharepointSubFolder(Long scheduleId, Long onedriveId,
			String id, String driveId) {
		ArrayList<HashMap<String, Object>> initialList =  new ArrayList<HashMap<String,Object>>();
		HashMap<String,Object> folder;
		try {
			try {
				Criteria critschid = new Criteria(Column.getColumn("RAScanScheduleDetails", "EXECUTION_SCHEDULE_ID"),
						scheduleId, QueryConstants.EQUAL);
				DataObject onedrive = CommonUtil.getPersistence().get("RAScanScheduleDetails", critschid);
				Long scanScheduleId = ((Long) onedrive.getRow("RAScanScheduleDetails").get("SCAN_SCHEDULE_ID"));
				if (id.equals("#")) {
					SelectQuery sqOne = new SelectQueryImpl(Table.getTable("RAScheduleToSharepointFolderMapping"));
					Join joinOne = new Join("RAScheduleToSharepointFolderMapping", "RACloudToSharepointFolderMapping", new String[] {"SHAREPOINT_FOLDER_ID"}, new String[] {"SHAREPOINT_FOLDER_ID"}, 2);
					sqOne.addJoin(joinOne);
					Criteria critOne = new Criteria(Column.getColumn("RAScheduleToSharepointFolderMapping", "SCHEDULE_ID"), scanScheduleId, QueryConstants.EQUAL);
					sqOne.setCriteria(critOne);
					sqOne.addSelectColumn(Column.getColumn(null, "*"));
					DataObject shareListDoOne = CommonUtil.getPersistence().get(sqOne);
					if(!(shareListDoOne.isEmpty())){
						HashMap<String, Object> fileDetails = new HashMap<String, Object>();
						Long ODId=((Long) shareListDoOne.getFirstRow("RACloudToSharepointFolderMapping").get("ONEDRIVE_ID"));
						String accessToken = null;
						Iterator<Row> onedriveIter = shareListDoOne.getRows("RACloudToSharepointFolderMapping");
						while (onedriveIter.hasNext()) {
							Row shareRow = onedriveIter.next();
							folder = new HashMap<String, Object>();
							JSONObject entityId = new JSONObject(new JSONArray(((String) shareRow.get("FOLDER_DETAILS"))).get(0).toString());
							String originId = (String) shareRow.get("DRIVE_ID");
							folder.put("entityId", entityId.get("folderId"));
							folder.put("orginId", originId);
							folder.put("onedriveId",ODId);
							initialList.add(GetSharepoint.getJstreeRootDetails(folder, accessToken, scheduleId));
						}
					}
					return initialList;
				}
				
				String accessToken = null;
				folder = new HashMap<String, Object>();
				folder.put("entityId", id);
				folder.put("orginId", driveId);
				folder.put("onedriveId", onedriveId);
				// Non-root requests use the caller's driveId as the origin.
				return GetSharepoint.getJstreeEntityList(folder, accessToken, scheduleId,false,null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return initialList;
	}

	/**
	 * Builds Exchange jstree nodes at three levels: "#" lists one node per mapped mailbox user,
	 * isRoot lists that user's stored folders, and any other request is expanded through
	 * GetExchange. Unlike the OneDrive and SharePoint versions, errors propagate to the caller.
	 */
	public static ArrayList<HashMap<String, Object>> getExchangeSubFolder(Long scheduleId, Long onedriveId, String id,String userId,boolean isRoot) throws Exception {
		ArrayList<HashMap<String, Object>> initialList = new ArrayList<HashMap<String, Object>>();
		Criteria critschid = new Criteria(Column.getColumn("RAScanScheduleDetails", "EXECUTION_SCHEDULE_ID"),
				scheduleId, QueryConstants.EQUAL);
		DataObject onedrive = CommonUtil.getPersistence().get("RAScanScheduleDetails", critschid);
		Long scanScheduleId = ((Long) onedrive.getRow("RAScanScheduleDetails").get("SCAN_SCHEDULE_ID"));
		if (id.equals("#")) {
			SelectQuery sqOne = new SelectQueryImpl(Table.getTable("RAScheduleToExchangeFolderMapping"));
			Join joinOne = new Join("RAScheduleToExchangeFolderMapping", "RACloudToExchangeFolderMapping", new String[] {"EXCHANGE_FOLDER_ID"}, new String[] {"EXCHANGE_FOLDER_ID"}, 2);
			sqOne.addJoin(joinOne);
			Criteria critOne = new Criteria(Column.getColumn("RAScheduleToExchangeFolderMapping", "SCHEDULE_ID"), scanScheduleId, QueryConstants.EQUAL);
			sqOne.setCriteria(critOne);
			sqOne.addSelectColumn(Column.getColumn(null, "*"));
			DataObject shareListDoOne = CommonUtil.getPersistence().get(sqOne);
			Long ODId=((Long) shareListDoOne.getFirstRow("RACloudToExchangeFolderMapping").get("ONEDRIVE_ID"));
			Iterator<Row> onedriveIter = shareListDoOne.getRows("RACloudToExchangeFolderMapping");
				while (onedriveIter.hasNext()) {
				HashMap<String, Object> fileDetails = new HashMap<String, Object>();
				Row shareRow = onedriveIter.next();
				String user = (String)shareRow.get("USER_ID");
				// Node text is the user's mail address from UsersUtil, while orginId keeps the raw
				// user ID for the next expansion.
				String fileName = UsersUtil.getUserMail(user);
				fileDetails.put("text", fileName);
				fileDetails.put("children", true);
				fileDetails.put("orginId", user);
				String executionState = DataSourceInterimListHandler.getExchangeExecutionState("",scheduleId,userId);
				// Execution states are compared ignoring case: completed gives "done ", inprogress
				// "search ", anything else "schedule ", so inprogress yields the class
				// "jstree-icon jstree-icn-folder-search ".
				String statusIcon = executionState.equalsIgnoreCase("completed") ? "done " : executionState.equalsIgnoreCase("inprogress") ? "search " : "schedule ";
				fileDetails.put("icon", "jstree-icon jstree-icn-folder-"+statusIcon);
				fileDetails.put("onedriveId", ODId);
				// IS_ROOT marks mailbox-level nodes, the level the isRoot branch below serves.
				fileDetails.put("IS_ROOT", true);
				initialList.add(fileDetails);
			}
		} else if (!isRoot) {
			String accessToken = null;
			HashMap<String, Object> folder = new HashMap<String, Object>();
			folder.put("entityId", id);
			folder.put("orginId", userId);
			folder.put("onedriveId", onedriveId);
			return GetExchange.getJstreeEntityList(folder, accessToken, scheduleId);
		} else {
			// Only the first mapping row for the user is read, and each element of its
			// FOLDER_DETAILS array becomes one node.
			Criteria crit = new Criteria(Column.getColumn("RACloudToExchangeFolderMapping", "USER_ID"), userId, 0);
			DataObject dataObj = CommonUtil.getPersistence().get("RACloudToExchangeFolderMapping", crit);
			if (!dataObj.isEmpty()) {
				JSONArray folderDetails = new JSONArray(
						(String) dataObj.getRow("RACloudToExchangeFolderMapping").get("FOLDER_DETAILS"));
				for (int i = 0; i < folderDetails.length(); i++) {
					HashMap<String, Object> fileDetails = new HashMap<String, Object>();
					// The regex matches one literal backslash, so a stored name Q1\Reports is
					// shown as Q1Reports.
					fileDetails.put("text", folderDetails.getJSONObject(i).get("folderName").toString().replaceAll("\\\\", ""));
					fileDetails.put("id", folderDetails.getJSONObject(i).get("folderId").toString());
					fileDetails.put("children", true);
					fileDetails.put("orginId", userId);
					fileDetails.put("onedriveId", onedriveId);
					// Each folder's state is looked up by its folderId, with no user.
					String executionState = DataSourceInterimListHandler.getExchangeExecutionState(folderDetails.getJSONObject(i).get("folderId").toString(),scheduleId, null);
					String statusIcon = executionState.equalsIgnoreCase("completed") ? "done " : executionState.equalsIgnoreCase("inprogress") ? "search " : "schedule ";
					fileDetails.put("icon", "jstree-icon jstree-icn-folder-"+statusIcon);
					initialList.add(fileDetails);
				}
			}
		}
		return initialList;
	}

}
