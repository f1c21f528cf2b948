/*
 * Keeps one status row per server and scan kind in the FileAnalysisScheduleStatus table and
 * updates it from the metadata packets that agents send about their data dumps.
 * addToScheduleStatusTable seeds four default rows for a new server, and checkIfScanNeeded reads
 * their INITIATE_SCAN flag. The singleton's updateStatus first compares each packet with the last
 * packet cached for that server and table prefix to decide whether to write it. It then rewrites
 * status, generation IDs and times on the matching row. When a metadata or security scan finishes
 * it may call updateStatusIfScanIsScheduled, which uses setStatus to mark the row SCHEDULED, and
 * the static getters let other code read generation IDs and status back from the same rows.
 */
package com.calvodex.dsp.fileanalysis.component.datacollection;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.fileanalysis.component.scan.ScanManager;
import com.calvodex.dsp.fileanalysis.objects.datacollection.DataCollector;
import com.calvodex.dsp.fileanalysis.objects.datacollection.datacrunch.CrunchConstants;
import com.calvodex.dsp.framework.utils.query.DBObjectUtil;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Only updateStatus and the cache it uses belong to the instance; every other method is static and
 * works directly on the database.
 */
public class ScheduleStatusManager {

	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a reference to a
	 * half-built instance.
	 */
	private static volatile ScheduleStatusManager statusManager = null;
	/**
	 * Maps server ID to a map of table prefix to the last metadata JSONObject received for it;
	 * updateStatus reads and writes it only while holding mapLock.
	 */
	private HashMap<Long, HashMap<String, Object>> statusMap = new HashMap<Long, HashMap<String, Object>>();
	/**
	 * Held by updateStatus around the database read-modify-write of the status row.
	 */
	private Boolean mutexLock = true;
	/**
	 * Held by updateStatus while it reads and replaces entries in statusMap.
	 */
	private Boolean mapLock = true;
	private static Logger logger = Logger.getLogger("FileAnalysisLogger");
	/**
	 * Describes one default row (table prefix, display-name key, schedule ID); the schedule ID is
	 * looked up once, when the class is initialised.
	 */
	private static HashMap diskSpaceScan = new HashMap() {{
		put("tablePrefix", "DspFANDiskUsageReport");
		put("displayName", "dsp.fileanalysis.display_name.disk_usage");
		put("scheduleId", DBObjectUtil.getUVHValues("DataCollectionSchedules","DataCollectionSchedules:SCHEDULE_ID:2"));
	}};

	/**
	 * Its scheduleId is also compared in setStatus to tell the security scan schedule apart from
	 * the others.
	 */
	private static HashMap securityScan = new HashMap() {{
		put("tablePrefix", "DspFANSecurityDescriptorReport");
		put("displayName", "dsp.fileanalysis.display_name.security_scan");
		put("scheduleId", DBObjectUtil.getUVHValues("DataCollectionSchedules","DataCollectionSchedules:SCHEDULE_ID:11"));
	}};


	private static HashMap incrementalScan = new HashMap() {{
		put("tablePrefix", "DspFANMetadataReportIncremental");
		put("displayName", "dsp.fileanalysis.display_name.usn_journal");
		put("scheduleId", DBObjectUtil.getUVHValues("DataCollectionSchedules","DataCollectionSchedules:SCHEDULE_ID:12"));
	}};
	private static HashMap fullScan = new HashMap() {{
		put("tablePrefix", "DspFANMetadataReport");
		put("displayName", "dsp.fileanalysis.display_name.meta_data");
		put("scheduleId", DBObjectUtil.getUVHValues("DataCollectionSchedules","DataCollectionSchedules:SCHEDULE_ID:13"));
	}};


	/**
	 * Row descriptors in the order addToScheduleStatusTable inserts them.
	 */
	private static ArrayList<HashMap> tableDetails = new ArrayList
			(Arrays.asList(diskSpaceScan,securityScan,incrementalScan,fullScan));

	/**
	 * Lazily creates the single instance, checking again inside the class lock so that two racing
	 * callers still create only one.
	 */
	public static ScheduleStatusManager getInstance(){
		if (statusManager == null) {
			synchronized (ScheduleStatusManager.class) {
				if (statusManager == null) {
					statusManager = new ScheduleStatusManager();
				}
			}
		}
		return statusManager;
	}

	/*
		addToScheduleStatusTable method:
		Creates details in "FileAnalysisScheduleStatus" for diskSpaceScan, securityScan, incrementalScan, fullScan, For that particular server Id.
	 */
	public static void addToScheduleStatusTable(Long serverID) throws DataAccessException {
		// Seeds rows only when the server has no rows at all, so a repeat call adds nothing and a
		// server with some rows is not topped up.
		DataObject dataObject = CommonUtil.getPersistence().get("FileAnalysisScheduleStatus",
													new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
													"SERVER_ID"), serverID, QueryConstants.EQUAL));

		// Insert into schedule Status table when we get first entry of that server id
		if (dataObject.isEmpty()) {
			// Builds and adds each of the four rows in its own WritableDataObject with a separate
			// add call.
			for (int i = 0; i < tableDetails.size(); i++) {
				logger.info("Adding schedule rows for serverId " + serverID );
				WritableDataObject wDobj = new WritableDataObject();
				Row collectorRow = new Row("FileAnalysisScheduleStatus");
				collectorRow.set("SERVER_ID",serverID);
				collectorRow.set("TABLE_PREFIX",tableDetails.get(i).get("tablePrefix"));
				collectorRow.set("DISPLAY_NAME",tableDetails.get(i).get("displayName"));
				collectorRow.set("SCHEDULE_ID",tableDetails.get(i).get("scheduleId"));
				// Starts each row at generation 0, UNKNOWN_STATE and zero times with INITIATE_SCAN
				// true, so checkIfScanNeeded answers true until updateStatus clears the flag on
				// the first packet written for that row.
				collectorRow.set("REPORT_GENERATION_ID",0L);
				collectorRow.set("STATUS", CrunchConstants.CrunchStatus.UNKNOWN_STATE);
				collectorRow.set("START_TIME",0L);
				collectorRow.set("END_TIME",0L);
				collectorRow.set("INITIATE_SCAN",true);
				wDobj.addRow(collectorRow);
				CommonUtil.getPersistence().add(wDobj);
			}
		}
	}

	/*
		deleteScheduleAndCrunchStatusForServer method:
		Deletes the last scan status details of a particular server ID
	*/
	public static void deleteScheduleAndCrunchStatusForServer(Long serverID) throws DataAccessException {
		// Removes the server's rows from the schedule status, crunch status and scan schedule
		// tables, in that order, each matched on SERVER_ID.
		CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
													"SERVER_ID"), serverID, QueryConstants.EQUAL));
		CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("FileAnalysisCrunchStatus",
													"SERVER_ID"), serverID, QueryConstants.EQUAL));
		CommonUtil.getPersistenceLite().delete(new Criteria(Column.getColumn("DspFileanalysisScanSchedule",
													"SERVER_ID"), serverID, QueryConstants.EQUAL));
	}

	/*
		checkIfScanNeeded method:
		Checks whether the scan is to be scanned or not
		@param agentId and scheduleId
	 */
	public static boolean checkIfScanNeeded(Long agentId, Long scheduleId) throws DataAccessException {

		// Stays false when no row matches, when INITIATE_SCAN is null, or when any exception is
		// caught and logged.
		Boolean needScan = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
															  "SERVER_ID"), agentId, QueryConstants.EQUAL);

			Criteria scheduleIdCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
															  "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);

			DataObject dObj = CommonUtil.getPersistence().get("FileAnalysisScheduleStatus",
												criteria.and(scheduleIdCriteria));

			if (!dObj.isEmpty()) {
				// If several rows match both server and schedule, only the first one's flag is
				// used.
				Row row = dObj.getFirstRow("FileAnalysisScheduleStatus");
				if (row.get("INITIATE_SCAN") != null) {
					needScan = (Boolean) row.get("INITIATE_SCAN");
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in scan check for serverId " + agentId + " schedule id " + scheduleId, e);
		}

		return needScan;
	}

	/**
	 * Centralized cache and data status monitor to keep track of meta data dump process
	 * @param metaData from agent regarding the dump status
	 * @param serverID for which the metadata is received
	 * @throws Exception caught while updating to database
	 */
	public void updateStatus(JSONObject metaData, Long serverID) throws Exception {

		Boolean cacheUpdated = false;
		// The status must be an Integer in the JSON for this cast; the getLong fields throw if
		// their key is missing, while totalScanTime falls back to 0.
		int status = (int) metaData.get("status");
		Long startTIme = metaData.getLong("start_time");
		Long endTIme = metaData.getLong("end_time");
		Long generationID = metaData.getLong("ReportGenerationID");
		Long collectorID = metaData.getLong("CollectorId");
		Long scheduleId = metaData.getLong("schedule_id");
		Long packetCount = metaData.getLong("packet_count");
		Long totalScanTime = metaData.optLong("totalScanTime", 0L);
		// A packet without the driveSpecific key counts as coming from an old dump, and such
		// packets are dropped below while the row is still in UNKNOWN_STATE.
		Boolean isDriveSpecific = Boolean.FALSE,fromOldDump=Boolean.FALSE;
		if( metaData.has("driveSpecific")){
			isDriveSpecific =  metaData.getBoolean("driveSpecific");
		}else{
			fromOldDump=Boolean.TRUE;
		}
		Boolean driveSpecificStart = Boolean.FALSE;
		if( metaData.has("driveSpecificStart")){
			driveSpecificStart =  metaData.getBoolean("driveSpecificStart");
		}
		// Defaults to FULL_SCAN; the only mode tested below is RESUME, which lets a PAUSED entry
		// accept a new status.
		String scanMode = "FULL_SCAN";
		if( metaData.has("ScanMode")) {
			scanMode = (String) metaData.get("ScanMode");
		}
		DataCollector collector = CollectorManager.getInstance().getCollector(metaData,serverID);

		String tablePrefix = collector.getTablePrefix();
		String displayName = collector.getDisplayName();

        // Both the cache key and the row lookup use this suffixed prefix, so incremental packets
        // land on a row whose prefix ends in Incremental.
        if (collector.isIncrementalScan()){
            tablePrefix = tablePrefix + "Incremental";
        }
		// cacheUpdated decides whether the packet is written to the database; the checks below
		// compare it with the last cached packet for the same server and prefix.
		HashMap<String, Object> serverMap = new HashMap<String, Object>();
		synchronized (mapLock) {
			if (statusMap.containsKey(serverID)) {
				serverMap = statusMap.get(serverID);
				if (serverMap.containsKey(tablePrefix)) {
					JSONObject oldMetadata = (JSONObject) serverMap.get(tablePrefix);
					Long oldGenerationId = Long.parseLong(oldMetadata.get("ReportGenerationID").toString());

					int oldStatus = (int) oldMetadata.get("status");
					// An old-dump packet is ignored while the database status for this prefix is
					// UNKNOWN_STATE, even if an entry is cached.
					if(fromOldDump && getCurrentStatus(serverID,tablePrefix)!=null &&
							getCurrentStatus(serverID,tablePrefix).equals(CrunchConstants.CrunchStatus.UNKNOWN_STATE)){
						logger.fine("packet from old dump ignored");
						cacheUpdated=false;
					}
					else if (!oldGenerationId.equals(generationID)) {
						cacheUpdated = true;

					} else if (oldStatus != status) {
						if(oldStatus==CrunchConstants.CrunchStatus.SUCCESS.longValue() && !driveSpecificStart){
							cacheUpdated=false;
						}else if(oldStatus==CrunchConstants.CrunchStatus.PAUSED.longValue() && !scanMode.equals("RESUME") ) {
							cacheUpdated=false;
						}else {
							cacheUpdated = true;
						}
					}
				} else {
					cacheUpdated = true;
				}
			} else if(fromOldDump && getCurrentStatus(serverID,tablePrefix)!=null &&
					getCurrentStatus(serverID,tablePrefix).equals(CrunchConstants.CrunchStatus.UNKNOWN_STATE)){
							cacheUpdated=false;
							logger.fine("packet from old dump ignored..");
			}
			else{
				cacheUpdated = true;
			}
			// The cache is replaced even when the packet is dropped, so the next packet is
			// compared with this one. After the dropped RUNNING packet above, a following SUCCESS
			// packet differs from the cached RUNNING one and is written.
			serverMap.put(tablePrefix, metaData);
			statusMap.put(serverID, serverMap);
		}
		synchronized (mutexLock) {
			if (cacheUpdated) {
				logger.info("Status update for schedule " + tablePrefix + "serverID " + serverID );
				Criteria serverIDCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
																		  "SERVER_ID"), serverID, QueryConstants.EQUAL);
				Criteria collectorCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus", "TABLE_PREFIX"),
														  tablePrefix, QueryConstants.EQUAL);

				// Loads all of the server's rows and then picks the one for this prefix in memory.
				DataObject dObj = CommonUtil.getPersistence().get("FileAnalysisScheduleStatus", serverIDCriteria);
				Row collectorRow;
				collectorRow = dObj.getRow("FileAnalysisScheduleStatus", collectorCriteria);
				if (collectorRow != null) {
				    Long dbGenerationID = (Long) collectorRow.get("REPORT_GENERATION_ID");
					int dbStatus =Integer.valueOf(collectorRow.get("STATUS").toString());
					// The first packet written for a freshly seeded UNKNOWN_STATE row turns
					// INITIATE_SCAN off.
					if(dbStatus==CrunchConstants.CrunchStatus.UNKNOWN_STATE){
						collectorRow.set("INITIATE_SCAN",false);
					}

					// Same generation as stored: a stored SUCCESS is kept unless the packet is
					// drive-specific, and a drive-specific packet also resets START_TIME and sets
					// IS_DRIVE_SPECIFIC.
					if (dbGenerationID.equals(generationID)) {
						if(dbStatus==CrunchConstants.CrunchStatus.SUCCESS.longValue() && !isDriveSpecific){
							//do not update
						}else{
							  collectorRow.set("STATUS", status);
						}

						if(isDriveSpecific){
							collectorRow.set("START_TIME", startTIme);
							collectorRow.set("IS_DRIVE_SPECIFIC", true);
						}
						collectorRow.set("PACKET_COUNT", packetCount);
						// END_TIME is kept only for the ERROR_OCCURRED and SUCCESS statuses; any
						// other status stores 0.
						if (status == CrunchConstants.CrunchStatus.ERROR_OCCURRED || status == CrunchConstants.CrunchStatus.SUCCESS.longValue()) {
							collectorRow.set("END_TIME", endTIme);
						} else {
							collectorRow.set("END_TIME", 0L);
						}
						collectorRow.set("TOTAL_SCAN_TIME", totalScanTime);
					} else if (dbGenerationID < generationID) {
						// Add last success generation ID of the table when new scan starts [where new scan's generation ID > last generation ID]
						if (dbStatus == CrunchConstants.CrunchStatus.SUCCESS.longValue()) {
							collectorRow.set("LAST_SUCCESS_GENERATION_ID", dbGenerationID);
							collectorRow.set("LAST_GENERATION_END_TIME", collectorRow.get("END_TIME"));
						}

						collectorRow.set("REPORT_GENERATION_ID", generationID);
						collectorRow.set("STATUS", status);
						collectorRow.set("START_TIME", startTIme);

						if (status == CrunchConstants.CrunchStatus.ERROR_OCCURRED || status == CrunchConstants.CrunchStatus.SUCCESS.longValue()) {
							collectorRow.set("END_TIME", endTIme);
						} else {
							collectorRow.set("END_TIME", 0L);
						}
						collectorRow.set("TOTAL_SCAN_TIME", totalScanTime);
						collectorRow.set("TABLE_PREFIX", tablePrefix);
						collectorRow.set("PACKET_COUNT", packetCount);
						collectorRow.set("DISPLAY_NAME", displayName);
						// A new generation always starts out as not drive-specific.
						collectorRow.set("IS_DRIVE_SPECIFIC", false);

					}
					// The row is updated in the DataObject and then written back in a single
					// update call.
					dObj.updateRow(collectorRow);
					CommonUtil.getPersistence().update(dObj);

				} else {
					// No row exists for this prefix, so one is inserted from the packet, using the
					// packet's schedule ID; INITIATE_SCAN is not set on this path.
					WritableDataObject wDobj;
					wDobj = new WritableDataObject();
					collectorRow = new Row("FileAnalysisScheduleStatus");
					collectorRow.set("STATUS", status);
					collectorRow.set("START_TIME", startTIme);
					if (status == CrunchConstants.CrunchStatus.ERROR_OCCURRED || status == CrunchConstants.CrunchStatus.SUCCESS.longValue()) {
						collectorRow.set("END_TIME", endTIme);
					} else {
						collectorRow.set("END_TIME", 0L);
					}
					collectorRow.set("TOTAL_SCAN_TIME", totalScanTime);
					collectorRow.set("TABLE_PREFIX", tablePrefix);
					collectorRow.set("DISPLAY_NAME", displayName);
					collectorRow.set("REPORT_GENERATION_ID", generationID);
					collectorRow.set("SERVER_ID", serverID);
					collectorRow.set("SCHEDULE_ID", scheduleId);
					collectorRow.set("PACKET_COUNT", packetCount);
					wDobj.addRow(collectorRow);
					CommonUtil.getPersistence().add(wDobj);
				}
				// Only a metadata or security descriptor scan that ended in SUCCESS or
				// ERROR_OCCURRED may be moved on to SCHEDULED.
				if ((status == CrunchConstants.CrunchStatus.SUCCESS.longValue() || status == CrunchConstants.CrunchStatus.ERROR_OCCURRED.longValue())&&
						(collectorRow.getString("TABLE_PREFIX").equals("DspFANMetadataReport")||
								collectorRow.getString("TABLE_PREFIX").equals("DspFANSecurityDescriptorReport"))
				) {
				   updateStatusIfScanIsScheduled(serverID,scheduleId,tablePrefix);
				}
				if (status == CrunchConstants.CrunchStatus.SUCCESS.longValue()) {
					logger.info("All data received for " + generationID + " from " + serverID + " and is under processing ");
				}
			}
		}
	}

	/**
	 *
	 * @param serverID
	 * @param tablePrefix
	 * @return details of the generation still unprocessed or last successfully processed
	 */
	public static Long getLastGenerationID(Long serverID, String tablePrefix) {
		// Returns 0 when no row matches or an exception is caught and logged.
		Long generationID = 0L;
		try {
			Criteria serverIDCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
																	  "SERVER_ID"), serverID, QueryConstants.EQUAL);
			Criteria scheduleCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
																	  "TABLE_PREFIX"), tablePrefix, QueryConstants.EQUAL);

			DataObject dObj = CommonUtil.getPersistence().get("FileAnalysisScheduleStatus",
												serverIDCriteria.and(scheduleCriteria));

			if (!dObj.isEmpty()) {
				// getRow takes the first matching row if there is more than one.
				Row collectorRow = dObj.getRow("FileAnalysisScheduleStatus");
				if (collectorRow != null) {
					Boolean isDriveSpecific = false;
					int status =Integer.valueOf(collectorRow.get("STATUS").toString());
					if (collectorRow.getBoolean("IS_DRIVE_SPECIFIC")!=null) {
						isDriveSpecific = collectorRow.getBoolean("IS_DRIVE_SPECIFIC");
					}
					// A drive-specific row that has not reached SUCCESS reports its current
					// generation.
					if (status != CrunchConstants.CrunchStatus.SUCCESS.longValue() && isDriveSpecific) {

						generationID = (Long) collectorRow.get("REPORT_GENERATION_ID");
					} else if (status != CrunchConstants.CrunchStatus.WAITING.longValue() && status !=  CrunchConstants.CrunchStatus.SCHEDULED.longValue() ) {
						//last status not in waiting or scheduled then pickup last success generation id
						if (status != CrunchConstants.CrunchStatus.SUCCESS.longValue() && collectorRow.get("LAST_SUCCESS_GENERATION_ID") != null) {
							generationID = (Long) collectorRow.get("LAST_SUCCESS_GENERATION_ID");
						} else {
							generationID = (Long) collectorRow.get("REPORT_GENERATION_ID");
						}
					} else {
						//latest generationId if status is in SCHEDULED or WAITING
						generationID = (Long) collectorRow.get("REPORT_GENERATION_ID");
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting last generation id", e);
		}

		return generationID;
	}

	/**
	 * get the current generation of the table
	 *
	 * @param serverID
	 * @param scheduleID
	 * @return generation ID
	 */
	public static Long getReportGenerationID(Long serverID, Long scheduleID) {
		// Returns the row's current generation without regard to status, or 0 when no row matches
		// or an exception is caught.
		Long generationID = 0L;
		try {
			Criteria serverIDCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
																	  "SERVER_ID"), serverID, QueryConstants.EQUAL);
			Criteria scheduleCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
																	  "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);

			DataObject dObj = CommonUtil.getPersistence().get("FileAnalysisScheduleStatus",
												serverIDCriteria.and(scheduleCriteria));

			if (!dObj.isEmpty()) {
				Row collectorRow = dObj.getRow("FileAnalysisScheduleStatus");
				if (collectorRow != null) {
					generationID = collectorRow.getLong("REPORT_GENERATION_ID");
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting current generation id", e);
		}

		return generationID;
	}

	/**
	 * Fetches current generation id of a table
	 *
	 * @param serverID
	 * @param tablePrefix
	 * @return generation ID
	 */
	public static Long getReportGenerationID(Long serverID, String tablePrefix) {
		// Same lookup as the schedule-ID overload, but the row is matched on table prefix.
		Long generationID = 0L;
		try {
			Criteria serverIDCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
																	  "SERVER_ID"), serverID, QueryConstants.EQUAL);
			Criteria tablePrefixCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
																		 "TABLE_PREFIX"), tablePrefix,
														QueryConstants.EQUAL);

			DataObject dObj = CommonUtil.getPersistence().get("FileAnalysisScheduleStatus",
												serverIDCriteria.and(tablePrefixCriteria));

			if (!dObj.isEmpty()) {
				Row collectorRow = dObj.getRow("FileAnalysisScheduleStatus");
				if (collectorRow != null) {
					generationID = collectorRow.getLong("REPORT_GENERATION_ID");
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception in getting current generation id", e);
		}

		return generationID;
	}

	/**
	 * Get the generation id of the last successfully processed generation of a table
	 *
	 * @param serverID
	 * @param tablePrefix
	 */
	public static Long getLastSuccessfulGenerationID(Long serverID, String tablePrefix) {
		// Returns null when no row matches, on an exception, or when LAST_SUCCESS_GENERATION_ID is
		// empty.
		Long generationID = null;

		try {
			Criteria serverIDCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
																	  "SERVER_ID"), serverID, QueryConstants.EQUAL);
			Criteria scheduleCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
																	  "TABLE_PREFIX"), tablePrefix, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("FileAnalysisScheduleStatus",
												serverIDCriteria.and(scheduleCriteria));

			if (!dObj.isEmpty()) {
				Row collectorRow = dObj.getRow("FileAnalysisScheduleStatus");
				if (collectorRow != null) {
					int status =Integer.valueOf(collectorRow.get("STATUS").toString());
					// When STATUS equals 3 the current generation is returned, otherwise the
					// stored last successful one.
					if (status == 3) {
						generationID = (Long) collectorRow.get("REPORT_GENERATION_ID");
					} else {
						generationID = (Long) collectorRow.get("LAST_SUCCESS_GENERATION_ID");
					}
				}
			}
		} catch (Exception e) {
            e.printStackTrace();
        }

		return generationID;

	}

	/**
	 * Get currently running generation id
	 *
	 * @param serverID
	 * @param tablePrefix
	 */
	public static Long getCurrentlyRunningGenerationID(Long serverID, String tablePrefix) {
		// Mirror of getLastSuccessfulGenerationID: the current generation unless STATUS equals 3,
		// in which case it is the last successful one.
		Long generationID = null;
		try {
			Criteria serverIDCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
																	  "SERVER_ID"), serverID, QueryConstants.EQUAL);
			Criteria scheduleCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
																	  "TABLE_PREFIX"), tablePrefix, QueryConstants.EQUAL);

			DataObject dObj = CommonUtil.getPersistence().get("FileAnalysisScheduleStatus",
												serverIDCriteria.and(scheduleCriteria));

			if (!dObj.isEmpty()) {
				Row collectorRow = dObj.getRow("FileAnalysisScheduleStatus");
				if (collectorRow != null) {
					int status =Integer.valueOf(collectorRow.get("STATUS").toString());
					if (status != 3) {
						generationID = (Long) collectorRow.get("REPORT_GENERATION_ID");
					} else {
						generationID = (Long) collectorRow.get("LAST_SUCCESS_GENERATION_ID");
					}
				}
			}
		} catch (Exception e) {
                       e.printStackTrace();
                }
		return generationID;

	}

	/**
	 * get the current status for schedule
	 *
	 * @param serverID
	 * @param tablePrefix
	 * @throws com.adventnet.persistence.DataAccessException
	 */
	public static Long getCurrentStatus(Long serverID, String tablePrefix) throws DataAccessException {

		// Returns null when no row matches or an exception is caught; STATUS is parsed via its
		// string form, so any numeric column type works.
		Long status = null;
		try {
			Criteria serverIDCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
																	  "SERVER_ID"), serverID, QueryConstants.EQUAL);
			Criteria scheduleCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
																	  "TABLE_PREFIX"), tablePrefix, QueryConstants.EQUAL);

			DataObject dObj = CommonUtil.getPersistence().get("FileAnalysisScheduleStatus",
												serverIDCriteria.and(scheduleCriteria));

			if (!dObj.isEmpty()) {
				Row collectorRow = dObj.getRow("FileAnalysisScheduleStatus");
				if (collectorRow != null) {
					status = Long.valueOf(collectorRow.get("STATUS").toString());
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting current status", e);
		}

		return status;
	}

	/**
	 * Get the status of current scan profile
	 *
	 * @param serverID
	 * @param scheduleID
	 * @throws com.adventnet.persistence.DataAccessException
	 */
	public static Long getCurrentStatus(Long serverID, Long scheduleID) throws DataAccessException {

		// Same as the prefix overload but matched on schedule ID, which is how the
		// SCHEDULE_ID-keyed seed rows are found.
		Long status = null;
		try {
			Criteria serverIDCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
																	  "SERVER_ID"), serverID, QueryConstants.EQUAL);
			Criteria scheduleCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
																	  "SCHEDULE_ID"), scheduleID, QueryConstants.EQUAL);

			DataObject dObj = CommonUtil.getPersistence().get("FileAnalysisScheduleStatus",
												serverIDCriteria.and(scheduleCriteria));

			if (!dObj.isEmpty()) {
				Row collectorRow = dObj.getRow("FileAnalysisScheduleStatus");
				if (collectorRow != null) {
					status = Long.valueOf(collectorRow.get("STATUS").toString());
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in getting current status", e);
		}

		return status;
	}

	/**
	 * Reports whether any of the server's rows for other schedule IDs is RUNNING; it returns false
	 * when none is, when no such row exists, or when an exception is caught.
	 */
	public static boolean isAnotherScheduleRunning(final Long serverId, final Long scheduleId) throws DataAccessException {
		Boolean anotherScheduleRunning = false;
		try {
			Criteria serverIDCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus", "SERVER_ID"), serverId, QueryConstants.EQUAL);
			Criteria scheduleCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus", "SCHEDULE_ID"), scheduleId, QueryConstants.NOT_EQUAL);

			DataObject dObj = CommonUtil.getPersistence().get("FileAnalysisScheduleStatus", serverIDCriteria.and(scheduleCriteria));
			if (!dObj.isEmpty()) {
				Iterator rows = dObj.getRows("FileAnalysisScheduleStatus");
				while(rows.hasNext()){
					Row collectorRow = (Row) rows.next();
					// Stops at the first RUNNING row found.
					if (collectorRow != null && collectorRow.getLong("STATUS").equals(CrunchConstants.CrunchStatus.RUNNING)) {
						anotherScheduleRunning = true;
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception:",e);
		}
		return anotherScheduleRunning;
	}

	/**
	 * Set status for scan profile manually
	 *
	 * @param serverId
	 * @param scheduleId
	 * @param status
	 */
	public static void setStatus(Long serverId, Long scheduleId, Long status) {
		try {
			Criteria serverIDCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
																	  "SERVER_ID"), serverId, QueryConstants.EQUAL);
			Criteria scheduleCriteria = new Criteria(Column.getColumn("FileAnalysisScheduleStatus",
																	  "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("FileAnalysisScheduleStatus",
												serverIDCriteria.and(scheduleCriteria));

			if (!dObj.isEmpty()) {
				Row collectorRow = dObj.getFirstRow("FileAnalysisScheduleStatus");
				if (collectorRow != null) {

					// A SUCCESS row moving to WAITING, or to SCHEDULED for the security scan
					// schedule, first keeps its current generation and end time as the last
					// successful ones, the same bookkeeping updateStatus does when a newer
					// generation arrives.
					if ((status.equals(CrunchConstants.CrunchStatus.WAITING) ||
							(status.equals(CrunchConstants.CrunchStatus.SCHEDULED) && scheduleId.equals(securityScan.get("scheduleId"))))
							&&
							collectorRow.get("STATUS").equals(CrunchConstants.CrunchStatus.SUCCESS))
					{
						collectorRow.set("LAST_SUCCESS_GENERATION_ID", collectorRow.get("REPORT_GENERATION_ID"));
						collectorRow.set("LAST_GENERATION_END_TIME", collectorRow.get("END_TIME"));
					}
					collectorRow.set("STATUS", status);
				}
				dObj.updateRow(collectorRow);
				CommonUtil.getPersistence().update(dObj);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in setting status", e);
		}

	}

	/**
	 * Marks a finished scan as SCHEDULED only while the server still has a scan schedule row and
	 * is not in ScanManager.completedList.
	 */
	public static void updateStatusIfScanIsScheduled(Long serverID, Long scheduleID, String tablePrefix) {
		try {
			Criteria serverIdCri = new Criteria(Column.getColumn("DspFileanalysisScanSchedule", "SERVER_ID"),
												serverID, QueryConstants.EQUAL);
			DataObject dObj = CommonUtil.getPersistence().get("DspFileanalysisScanSchedule", serverIdCri);

			if (!dObj.isEmpty() && !ScanManager.completedList.contains(serverID)) {
				// A metadata scan is always marked SCHEDULED; a security scan only when its
				// schedule ID matches the first scan schedule row for the server.
				if (tablePrefix.equals("DspFANMetadataReport")) {
					setStatus(serverID, scheduleID, CrunchConstants.CrunchStatus.SCHEDULED);
				} else if (tablePrefix.equals("DspFANSecurityDescriptorReport")) {
					Row row = dObj.getFirstRow("DspFileanalysisScanSchedule");
					if (scheduleID.equals(row.getLong("SCHEDULE_ID"))) {
						setStatus(serverID, scheduleID, CrunchConstants.CrunchStatus.SCHEDULED);
					}
				}
				// Logged whenever the outer check passes, including when the security branch did
				// not change the status.
				logger.log(Level.INFO, "updating status to scheduled for server id " + serverID + " and schedule id " + scheduleID);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in updating status", e);
		}

	}
}
