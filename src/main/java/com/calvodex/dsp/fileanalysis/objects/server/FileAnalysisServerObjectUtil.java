/*
 * Reads and writes the file-analysis tables for one file server: its config row, its DspServers
 * entry, its DNS name and, above all, its configured drives in DspFileAnalysisConfiguredDrives.
 * Within this class, addDrives is the only method that writes the drive table. It is fed either by
 * callers passing a JSON drive list or by updateConfiguredDrivesFromDiskUsageReport, which turns
 * the latest DspFANDiskUsageReport rows into the same JSON shape (Name, Local_Path, Size and
 * FreeSpace in whole gigabytes). Drive paths are stored without a trailing backslash, and the size
 * helpers sum USED_SPACE. The class-wide lock makes concurrent addDrives calls run their delete,
 * licence check and insert steps one at a time.
 */
package com.calvodex.dsp.fileanalysis.objects.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.dsp.fileanalysis.component.base.FANLicenseVerification;
import com.calvodex.dsp.fileanalysis.component.base.FileAnalysisLicenseNotifier;
import com.calvodex.dsp.fileanalysis.component.base.LicenseAction;
import com.calvodex.dsp.fileanalysis.component.base.LicenseSpecificResult;
import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;
import com.calvodex.dsp.fileanalysis.component.server.FileAnalysisServerManager;
import com.calvodex.dsp.fileanalysis.objects.reports.FileAnalysisViewUtil;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.query.QueryUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileAnalysisServerObjectUtil {

	private static Logger logger = Logger.getLogger("FileAnalysisLogger");
	/**
	 * Shared monitor for the persistence block in addDrives, so concurrent calls for any server
	 * run that block one at a time.
	 */
	private static Object lock = new Object();
	
	/**
	 * Writes one column of the server's DspFileAnalysisServerConfig record, matched by the
	 * FILE_SERVER_ID taken from the given row. It then copies the value into that in-memory row so
	 * the row matches the database. Returns 1 on success. On a DataAccessException it logs, leaves
	 * the in-memory row unchanged and returns -1.
	 */
	protected static int updateServerObject(Row computerObjRow, String columnName, Object value){
		UpdateQuery up = new UpdateQueryImpl("DspFileAnalysisServerConfig");
		try{
				Criteria c = new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "FILE_SERVER_ID"), computerObjRow.get("FILE_SERVER_ID"), 0);
				up.setCriteria(c);
				up.setUpdateColumn(columnName, value);
				CommonUtil.getPersistence().update(up);
				computerObjRow.set(columnName, value);
				return 1;
		}catch(DataAccessException e){
			logger.log(Level.SEVERE, "cannot update row "+computerObjRow.toString(), e);
			return -1;
		}
	}

	
	/**
	 * Get-or-create for the DspServers row keyed by OBJECT_GUID: returns the stored row if one
	 * exists, otherwise inserts a row holding only the GUID and returns that row.
	 */
	public static Row addDSPSERVERSRow(String objectGuid) throws DataAccessException{
		Row DSPSERVERSRow = null;
		Criteria criteria = new Criteria(Column.getColumn("DspServers", "OBJECT_GUID"), objectGuid, 0);
		DataObject serversObj = CommonUtil.getPersistence().get("DspServers",criteria);
		if(serversObj.isEmpty()){
			DSPSERVERSRow = new Row("DspServers");
			DSPSERVERSRow.set("OBJECT_GUID", objectGuid);
			serversObj.addRow(DSPSERVERSRow);
			CommonUtil.getPersistence().update(serversObj);
		}else{
			DSPSERVERSRow= serversObj.getRow("DspServers");
		}
		return DSPSERVERSRow;
	}
	
	/**
	 * DOMAIN_ID is read only if present, while SERVER_ID is required and a missing key throws; the
	 * method returns whatever installAgent on the matching server object reports.
	 */
	public static Boolean installAgentAndCreateObject(JSONObject fsDetailsJSONObject) throws Exception {
		DataObject fileServerDetailsDobj = new WritableDataObject();  
		Long domainID=null;
		
		
		if (fsDetailsJSONObject.has("DOMAIN_ID")) {
			domainID = fsDetailsJSONObject.getLong("DOMAIN_ID");
		}
		
		CommonUtil.getPersistence().add(fileServerDetailsDobj);
		FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(fsDetailsJSONObject.getLong("SERVER_ID"));
		Boolean agentInstallStatus = cObj.installAgent();

		return agentInstallStatus;
	}
	
	/**
	 * Returns DNS_NAME from the first DspComputerGeneralDetails row matched by the GUID criterion;
	 * any exception during the lookup is logged and yields null.
	 */
	public static String getServerFQDN(String objectGUID) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("DspComputerGeneralDetails", "OBJECT_GUID"), objectGUID, 2);
			DataObject dataObject = CommonUtil.getPersistence().get("DspComputerGeneralDetails", criteria);
			Row row = dataObject.getFirstRow("DspComputerGeneralDetails");
			return (String) row.get("DNS_NAME");
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "error while gettingg server fqdn");
		}
		return null;
	}
	
	public static void deleteFileServerConfiguration(Long serverID){	
	}
	
	/**
	 * Replace-mode shortcut for addDrives, with updateOnly false.
	 */
	public static FANLicenseVerification addDrives(Long serverID, JSONArray objectArray) throws Exception {
		return addDrives(serverID, objectArray, false);
	}
	
	/**
	 * Saves the given drive list for a server and reports the licence outcome. Each JSON entry
	 * needs Name and Local_Path, while Size and FreeSpace default to 0. Each drive is classed as
	 * already stored (counted in configuredSizeOld) or new (counted in configuredSizeNew). In
	 * replace mode the server's rows are deleted, the still-listed stored drives are re-added, and
	 * the new ones are added only if the licence allows. In update mode only the stored rows are
	 * rewritten.
	 */
	static public FANLicenseVerification addDrives(Long serverID, JSONArray objectArray, boolean updateOnly) throws Exception {
		FileAnalysisServerObject cObj = FileAnalysisServerManager.getInstance().getFileAnalysisComputerObject(serverID);
		FANLicenseVerification licenseVerification = new FANLicenseVerification(LicenseAction.ADD_DRIVES, 
				cObj.getServerName(), LicenseSpecificResult.SUCCESS);
		// 1 means success; a per-entry or persistence error sets -1 and a licence shortfall sets
		// -2.
		licenseVerification.actionSpecificResult = 1;
		
		Criteria criteria = new Criteria(Column.getColumn("DspFileAnalysisConfiguredDrives", "SERVER_ID"), serverID, 0);
		DataObject dObj = CommonUtil.getPersistence().get("DspFileAnalysisConfiguredDrives", criteria);
		DataObject oldDObj;
		
		// In update mode oldDObj starts as a second copy of the stored rows, so updateRow can
		// target them. In replace mode it starts empty and collects only the stored drives that
		// are still listed.
		if (updateOnly) {
			oldDObj = CommonUtil.getPersistence().get("DspFileAnalysisConfiguredDrives", criteria);	
		} else {
			oldDObj = new WritableDataObject();
		}
		
		DataObject newDObj = new WritableDataObject(); 
		
		Long configuredSizeNew = 0L;
		Long configuredSizeOld = 0L;
		List<String> drivesAdded = new ArrayList<String>();
		
		for (int i = 0; i < objectArray.length(); i++) {
			String name = null;
			String localPath = null;
			try {
				JSONObject jObj = objectArray.getJSONObject(i);
				name = jObj.get("Name").toString();
				// The trailing backslash is removed so that C:\ and C: compare equal; for example
				// D:\ becomes D:.
				if(name.endsWith("\\")){
					name = name.substring(0, name.length() - 1);
				}
				localPath = jObj.get("Local_Path").toString();
				if(localPath.endsWith("\\")){
					localPath = localPath.substring(0, localPath.length() - 1);
				}
				
				// Only the first entry for a given local path is used; later duplicates are
				// skipped without any error.
				if (!drivesAdded.contains(localPath)) {
					drivesAdded.add(localPath);
					
					Criteria driveLetterCriteria = new Criteria(Column.getColumn("DspFileAnalysisConfiguredDrives", "LOCAL_PATH"), localPath, 0);
					Row oldRow = dObj.getRow("DspFileAnalysisConfiguredDrives", driveLetterCriteria);
					
					Row row =null;
						// Reusing the stored row is what lets updateRow match it in update mode.
						// Replace mode always builds a fresh row because the stored ones are about
						// to be deleted.
						if (updateOnly && oldRow != null) {
							row = oldRow;
						} else {
							row = new Row("DspFileAnalysisConfiguredDrives");
						}
						logger.info(jObj.toString());
						
						Long totalSpace = (jObj.has("Size") ? jObj.getLong("Size") : 0L);
						Long freeSpace = (jObj.has("FreeSpace") ? jObj.getLong("FreeSpace") : 0L); 
						
						row.set("SERVER_ID", serverID);
						row.set("DRIVE_NAME", name);
						row.set("LOCAL_PATH", localPath);
						
						// Example: Size 466 and FreeSpace 93 give USED_SPACE 373. The ceil and
						// floor calls only convert types, since both inputs are already whole
						// numbers.
						Long usedSpace = (long)Math.ceil(totalSpace - freeSpace);
						
						row.set("TOTAL_SPACE", (long) Math.ceil(totalSpace));
						row.set("FREE_SPACE", (long) Math.floor(freeSpace));
						row.set("USED_SPACE", usedSpace);
						
						// Stored drives are rewritten and counted toward configuredSizeOld.
						// Unstored drives go to newDObj and count toward configuredSizeNew, the
						// amount checked against the licence.
						if (oldRow != null) {
							if (updateOnly) {
								oldDObj.updateRow(row);
							} else {
								oldDObj.addRow(row);
							}
							configuredSizeOld += usedSpace;
						} else {
							newDObj.addRow(row);
							configuredSizeNew += usedSpace;
						}
					}
			} catch (Exception e) {
				// A bad entry marks the whole result as ERROR (-1), but the loop continues with
				// the remaining entries.
				logger.severe("Error while updating drive " + name + e.toString());
				licenseVerification.result = LicenseSpecificResult.ERROR;
				licenseVerification.actionSpecificResult = -1;
			}
		}
		JSONObject json = new JSONObject();
		// More stored rows than rows kept in oldDObj means some previously configured drives were
		// left out of the new list. In update mode both objects hold the same stored rows, so this
		// flag stays unset.
		if (dObj.size("DspFileAnalysisConfiguredDrives") > oldDObj.size("DspFileAnalysisConfiguredDrives")) {
			json.put("runCrunch", true);
		}
		
		synchronized(lock) {
			try{
				Long availableSize;
				if (updateOnly) {
					// Update mode writes only the rewritten stored rows; drives collected in
					// newDObj are not persisted on this path, and no licence check is made.
					CommonUtil.getPersistence().update(oldDObj);
					
				} else {
					// Free licensed space is read after this server's rows are deleted and before
					// any of them are re-added.
					CommonUtil.getPersistence().delete(criteria);
					 availableSize = FileAnalysisLicenseNotifier.getInstance().getFreeLicensedSpace();
					CommonUtil.getPersistence().add(oldDObj);
					// The licence check is skipped when licensing is server-based or no free space
					// is known. Example: availableSize 1000, configuredSizeOld 300 and
					// configuredSizeNew 800 give 700 < 800. That yields LIMIT_EXCEEDED with
					// requestedDataSize 800, availableFreeSpace 700 and code -2. The still-listed
					// stored drives stay saved, but none of the new ones are added.
					if (!FileAnalysisLicenseNotifier.getInstance().getBoolIsServerBased() &&
							availableSize != null && (availableSize - configuredSizeOld) < configuredSizeNew) {
						licenseVerification.result = LicenseSpecificResult.LIMIT_EXCEEDED;
						licenseVerification.requestedDataSize = configuredSizeNew;
						licenseVerification.availableFreeSpace = (availableSize - configuredSizeOld);
						licenseVerification.actionSpecificResult = -2;
					} else {
						CommonUtil.getPersistence().add(newDObj);
						// runScan is requested only when at least one new drive was saved.
						if (!newDObj.isEmpty()) {
							json.put("runScan", true);	
						}
					}
				}
			}catch(Exception ex){
				logger.severe("Error while updating drives : " + ex);
				ex.printStackTrace();
				licenseVerification.result = LicenseSpecificResult.ERROR;
				licenseVerification.actionSpecificResult = -1;
			}
			// Constructed on every call, including after errors, with whichever runCrunch and
			// runScan flags were set.
			new AddOrDeleteDrives(json, serverID);
		}
		return licenseVerification;
	}
	
	/**
	 * Returns the LOCAL_PATH of every configured drive of the server as stored, without a trailing
	 * backslash; the list is empty when none exist.
	 */
	public static List<Object> getLocalPathofConfiguredDrives(Long serverID) throws Exception{
		List<Object> returnMap = new ArrayList<Object>();
		boolean status = true;
		
		Criteria criteria = new Criteria(Column.getColumn("DspFileAnalysisConfiguredDrives", "SERVER_ID"), serverID, 0);
		DataObject dObj = CommonUtil.getPersistence().get("DspFileAnalysisConfiguredDrives", criteria);
		if(!dObj.isEmpty()){
			Iterator<Row> iter = dObj.getRows("DspFileAnalysisConfiguredDrives");
			while(iter.hasNext()){
				HashMap<String, String> driveMap = new HashMap<String, String>();
				
				Row row = iter.next();
				
				returnMap.add(row.get("LOCAL_PATH").toString());
			}
		}
		return returnMap;
	}	
	
	public static List<String> getLocalPathofConfiguredDrivesAsStringList(Long serverID) throws Exception{
		List<String> returnMap = new ArrayList<String>();
		
		Criteria criteria = new Criteria(Column.getColumn("DspFileAnalysisConfiguredDrives", "SERVER_ID"), serverID, 0);
		DataObject dObj = CommonUtil.getPersistence().get("DspFileAnalysisConfiguredDrives", criteria);
		if(!dObj.isEmpty()){
			Iterator<Row> iter = dObj.getRows("DspFileAnalysisConfiguredDrives");
			while(iter.hasNext()){
				Row row = iter.next();
				// Appends the backslash that addDrives strips, so a stored C: is returned as C:\.
				returnMap.add(row.get("LOCAL_PATH")+"\\");
			}
		}
		return returnMap;
	}	


	/**
	 * Builds one map per configured drive using the keys addDrives reads (Name, Local_Path, Size,
	 * FreeSpace), filled from DRIVE_NAME, LOCAL_PATH, TOTAL_SPACE and FREE_SPACE. It also adds
	 * localized Object_Type and Is_Shared labels; Is_Shared is always the localized no.
	 */
	public static List<Object> getConfiguredDrives(Long serverID) throws DataAccessException {
		AdventNetResourceBundle RB = ResourceBundleMgr.getInstance().getBundle();
		List<Object> returnMap = new ArrayList<Object>();
		boolean status = true;
		
		Criteria criteria = new Criteria(Column.getColumn("DspFileAnalysisConfiguredDrives", "SERVER_ID"), serverID, 0);
		DataObject dObj = CommonUtil.getPersistence().get("DspFileAnalysisConfiguredDrives", criteria);
		if(!dObj.isEmpty()){
			Iterator<Row> iter = dObj.getRows("DspFileAnalysisConfiguredDrives");
			while(iter.hasNext()){
				HashMap<Object, Object> driveMap = new HashMap<Object, Object>();
				
				Row row = iter.next();
				driveMap.put("Name", row.get("DRIVE_NAME").toString());
				driveMap.put("Local_Path", row.get("LOCAL_PATH").toString());
				driveMap.put("Object_Type", RB.getString("fap.monitor_object.drive"));
				driveMap.put("Is_Shared", RB.getString("fap.monitor_object.no"));
				driveMap.put("Size", row.get("TOTAL_SPACE"));
				driveMap.put("FreeSpace", row.get("FREE_SPACE"));
				
				returnMap.add(driveMap);
			}
		}
		return returnMap;
	}
	
	/**
	 * returns names of the configured drives of a server
	 * @throws DataAccessException
	 */
	public static ArrayList<String> getConfiguredDriveNames(Long serverID) throws DataAccessException {
		ArrayList<String> driveList = new ArrayList<String>();
		Criteria criteria = new Criteria(Column.getColumn("DspFileAnalysisConfiguredDrives", "SERVER_ID"), serverID, 0);
		DataObject dObj = CommonUtil.getPersistence().get("DspFileAnalysisConfiguredDrives", criteria);
		if(!dObj.isEmpty()){
			Iterator<Row> iter = dObj.getRows("DspFileAnalysisConfiguredDrives");
			while(iter.hasNext()){
				Row row = iter.next();
				driveList.add(row.getString("DRIVE_NAME"));
			}
		}
		return driveList;
	}
	
	/**
	 * Returns true when no DspFileAnalysisConfiguredDrives row exists for the server;
	 * getConfiguredSize then takes its figure from the disk usage report instead.
	 */
	public static boolean isAllDrives(Long serverId) throws DataAccessException {
		boolean allDrives = true;
		Criteria criteria = new Criteria(Column.getColumn("DspFileAnalysisConfiguredDrives", "SERVER_ID"), serverId, 0);
		DataObject dObj = CommonUtil.getPersistence().get("DspFileAnalysisConfiguredDrives", criteria);
		if (dObj.containsTable("DspFileAnalysisConfiguredDrives")) {
			allDrives = false;
		}
		return allDrives;
	}

	/**Method to get total used space of server
	 * @throws DataAccessException
	 */
	public static long getConfiguredSize(Long serverId) throws DataAccessException {
		long count = 0L;
		boolean allDrives = isAllDrives(serverId);
		if(allDrives) {
			Long reportGenUniqueKey = ScheduleStatusManager.getLastGenerationID(serverId,"DspFANDiskUsageReport");
			count = FileAnalysisViewUtil.getUsedSpaceFromDiskUsageReport(reportGenUniqueKey);
		} else {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("DspFileAnalysisConfiguredDrives"));
			Criteria criteria = new Criteria(Column.getColumn("DspFileAnalysisConfiguredDrives", "SERVER_ID"), serverId, 0);
			sq.setCriteria(criteria);
			sq.addSelectColumn(Column.getColumn("DspFileAnalysisConfiguredDrives", "USED_SPACE").summation());
			count = QueryUtil.getCount(sq);
		}
		return count;
	}


	/**
	 * Sums USED_SPACE for drives whose server has IS_ENABLED true, joining drives to
	 * DspFileAnalysisServerConfig on SERVER_ID = FILE_SERVER_ID. A NullPointerException from the
	 * query is treated as no configured servers and leaves the result at 0.
	 */
	public static long getTotalConfiguredSize() {
		int count=0;
		SelectQuery sq=new SelectQueryImpl(Table.getTable("DspFileAnalysisConfiguredDrives"));
		Join join=new Join("DspFileAnalysisConfiguredDrives", "DspFileAnalysisServerConfig", new String[]{"SERVER_ID"}, new String[]{"FILE_SERVER_ID"},1);
		sq.addJoin(join);
		Criteria criteria=new Criteria(Column.getColumn("DspFileAnalysisServerConfig", "IS_ENABLED"), true, 0);
		sq.setCriteria(criteria);
		sq.addSelectColumn(Column.getColumn("DspFileAnalysisConfiguredDrives","USED_SPACE").summation());
		try {
		  count=QueryUtil.getCount(sq);
		} catch(NullPointerException e) {
			logger.info("FileAnalysisServerObjectUtil.getTotalConfiguredSize() : No file servers configured in file analysis");
		}
		return count;
	}
	
	/**
	 * Refreshes the drive table from one disk usage report generation. It uses replace mode when
	 * the server has no stored drives yet and update mode otherwise, so existing drive sizes get
	 * refreshed. An empty report skips the drive step. The licence is updated in both cases, and
	 * any exception is printed and swallowed.
	 */
	public static void updateConfiguredDrivesFromDiskUsageReport(Long serverID, Long reportGenUniqueKey) {
		try {
				logger.info("updating configured drives table from disk usage data");
			JSONArray objectArray = getDrivesFromDiskUsageReport(serverID, reportGenUniqueKey);
			if (objectArray.length() > 0) {
				Criteria criteria = new Criteria(Column.getColumn("DspFileAnalysisConfiguredDrives", "SERVER_ID"), serverID, 0);
				DataObject dObj = CommonUtil.getPersistence().get("DspFileAnalysisConfiguredDrives", criteria);
				if (dObj.isEmpty()) {
					addDrives(serverID, objectArray, false);
				} else {
					addDrives(serverID, objectArray, true);
				}
			}
			FileAnalysisLicenseNotifier.getInstance().updateLicense();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Converts each report row into the JSON entry addDrives expects, using the drive letter, with
	 * its trailing backslash stripped, for both Name and Local_Path. Errors are printed, and
	 * whatever was built so far is returned.
	 */
	private static JSONArray getDrivesFromDiskUsageReport(Long serverId, Long reportGenUniqueKey) {
		JSONArray objectArray = new JSONArray();
		try {
			logger.info("updating configured drives table from disk usage data for "+reportGenUniqueKey);
			Thread.sleep(1000);
			Criteria criteria = new Criteria(Column.getColumn("DspFANDiskUsageReport", "REPORT_GENERATION_ID"), reportGenUniqueKey, 0);
			DataObject dObj = CommonUtil.getPersistence().get("DspFANDiskUsageReport", criteria);
			if(!dObj.isEmpty()){
				Iterator<Row> iter = dObj.getRows("DspFANDiskUsageReport");
				while(iter.hasNext()){
					JSONObject jObj = new JSONObject(); 
					Row row = iter.next();
					String driveLetter = row.get("DRIVE").toString();
					if (driveLetter.endsWith("\\")) {
						driveLetter = driveLetter.substring(0, driveLetter.length() - 1);
					}
					jObj.put("Name", driveLetter);
					jObj.put("Local_Path", driveLetter);
					String totalSize=row.get("TOTAL_SPACE").toString();
					// Byte counts are divided by 1073741824 (1024^3) to get gigabytes, with total
					// rounded up and free rounded down. For example, 500,000,000,000 total and
					// 100,000,000,000 free bytes become Size 466 and FreeSpace 93.
					Double totalSpaceInGb = Double.parseDouble(totalSize)/1073741824;
					jObj.put("Size", (int) Math.ceil(totalSpaceInGb));
					String freeSpace=row.get("FREE_SPACE").toString();
					Double freeSpaceInGb = Double.parseDouble(freeSpace)/1073741824;
					jObj.put("FreeSpace", (int) Math.floor(freeSpaceInGb));
					objectArray.put(jObj);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.info(" from disk usage data "+ objectArray.toString());
		return objectArray;
	}


	/**
	 * Same conversion as the private overload, but for the server's latest report generation, and
	 * returned as maps keyed OBJECT_ID, OBJECT_NAME, Size and FreeSpace.
	 */
	public static List<Object> getDrivesFromDiskUsageReport(Long serverId) {
		List<Object> objectArray =new ArrayList<Object>();
		try {
			Long reportGenUniqueKey = ScheduleStatusManager.getLastGenerationID(serverId, "DspFANDiskUsageReport");
			Criteria criteria = new Criteria(Column.getColumn("DspFANDiskUsageReport", "REPORT_GENERATION_ID"), reportGenUniqueKey, 0);
			DataObject dObj = CommonUtil.getPersistence().get("DspFANDiskUsageReport", criteria);
			if(!dObj.isEmpty()){
				Iterator<Row> iter = dObj.getRows("DspFANDiskUsageReport");
				int count=1;
				while(iter.hasNext()){
					HashMap<Object, Object> shareMap = new HashMap<Object, Object>();
					Row row = iter.next();
					String driveLetter = row.get("DRIVE").toString();
					if(driveLetter.endsWith("\\")){
						driveLetter = driveLetter.substring(0, driveLetter.length() - 1);
					}
					// OBJECT_ID is the 1-based position in this result, not a stored identifier.
					shareMap.put("OBJECT_ID", count);
					shareMap.put("OBJECT_NAME", driveLetter);
					String totalSize=row.get("TOTAL_SPACE").toString();
					Double totalSpaceInGb=Double.parseDouble(totalSize)/1073741824;
					shareMap.put("Size", (int) Math.ceil(totalSpaceInGb));
					String freeSpace=row.get("FREE_SPACE").toString();
					Double freeSpaceInGb=Double.parseDouble(freeSpace)/1073741824;
					shareMap.put("FreeSpace", (int) Math.floor(freeSpaceInGb));
					objectArray.add(shareMap);
					count++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		logger.info("getDrivesFromDiskUsageReport : " + objectArray.toString());
		return objectArray;
	}

}
