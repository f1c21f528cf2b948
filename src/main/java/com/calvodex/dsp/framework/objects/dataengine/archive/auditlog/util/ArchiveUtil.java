/*
 * Reads and writes the archive configuration row, pushes retention-day settings to data
 * repositories, computes archivable record counts, records block load and unload outcomes, and
 * fetches repository disk sizes. When no configuration row exists, getArchiveConfig seeds one
 * through saveArchiveConfig, which checks the folder before storing a location. Both retention
 * methods gather per-repository JSON objects and send them in one updateDataRepository call,
 * skipping repositories that do not exist. getArchiveConfig and both getDEDiskSize overloads log
 * failures and fall back to defaults ("-", 0 or an empty object) instead of throwing.
 */
package com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.base.ArchiveBase;
import com.calvodex.dsp.framework.objects.dataengine.archive.auditlog.others.ArchiveHelper;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.TimeUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArchiveUtil {

	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
	
	/**
	 * LAST_ARCHIVE_TIME is formatted with the platform date format, and LAST_ARCHIVE_STATUS falls
	 * back to false. LOCATION stays "-" if the lookup throws.
	 */
	public static JSONObject getArchiveConfig() {
		JSONObject archiveConfig = new JSONObject();
		DateFormat dateFormat = new SimpleDateFormat(TimeUtil.getDateFormat());
		GregorianCalendar calendar = ArchiveHelper.getYesterdayDate();
		String time = dateFormat.format(calendar.getTime());
		Boolean status = false;
		String location = "-";
		try {
			// Loads every row of the config table but reads only the first, so the table acts as a
			// single-row store.
			DataObject archiveDataObject = CommonUtil.getPersistence().get("DspDEArchiveConfig", (Row) null);
			if(archiveDataObject.size("DspDEArchiveConfig") > 0) {
				Row row = archiveDataObject.getRow("DspDEArchiveConfig");
				Long temp = row.getLong("LAST_ARCHIVE_TIME");
				status = row.getBoolean("LAST_ARCHIVE_STATUS");
				if(temp != null) {
					GregorianCalendar calendar1 = new GregorianCalendar();
					calendar1.setTimeZone(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
					calendar1.setTimeInMillis(temp);
					int result = calendar1.compareTo(calendar);
					// "result != 0 && result >= 0" means strictly later than yesterday's calendar.
					// A stored time equal to or earlier than it is shown as yesterday instead. For
					// example, a stored time from a week ago still shows yesterday's date.
					if(result != 0 && result >= 0) {
						time = dateFormat.format(calendar1.getTime());
					} else {
						time = dateFormat.format(calendar.getTime());
					}
				}
				if(status == null) {
					status = false;
				}
				location = row.getString("LOCATION");
			} else {
				// With no row yet, one is seeded with the default location, yesterday's time and
				// status false. If the folder check rejects the location, nothing is written and
				// the next call tries again, but the default location is still returned here.
				location = ArchiveHelper.getDefaultArchiveLocation();
				saveArchiveConfig(location, calendar.getTimeInMillis(), false);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "getArchiveConfig Failed : ", e);
		}
		archiveConfig.put("LAST_ARCHIVE_TIME", time);
		archiveConfig.put("LAST_ARCHIVE_STATUS", status);
		archiveConfig.put("LOCATION", location);
		return archiveConfig;
	}

	/**
	 * A null argument leaves that column unchanged. A location is stored only after
	 * checkArchiveFolderPermission returns "Success" (case-insensitive). Otherwise the method
	 * returns ERROR true with the check's message and writes nothing at all.
	 */
	public static JSONObject saveArchiveConfig(String archiveLocation, Long lastArchiveTime, Boolean lastArchiveStatus) throws Exception {
		JSONObject returnObj = new JSONObject();
		returnObj.put("ERROR", false);
		HashMap<String, Object> config = new HashMap<String, Object>();
		if(archiveLocation != null) {
			String statusStr = null;
			try {
				// Strips trailing separators one at a time, so "/data/archive//" becomes
				// "/data/archive" on Unix.
				while(true) {
					if(archiveLocation.lastIndexOf(File.separator) == (archiveLocation.length() - 1)) {
						archiveLocation = archiveLocation.substring(0, (archiveLocation.length() - 1));
					} else {
						break;
					}
				}
				statusStr = ArchiveHelper.checkArchiveFolderPermission(archiveLocation);
			}catch(Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while updateArchiveConfig checkArchiveFolderPermission : "+ archiveLocation, e);
				// The exception's message becomes the MESSAGE returned to the caller.
				statusStr = e.getMessage();
			}
			if(statusStr != null && statusStr.equalsIgnoreCase("Success")) {
				// The repository archive location and ArchiveBase's location list are refreshed
				// before the config row itself is saved.
				ArchiveHelper.updateDEArchiveLoc(archiveLocation); //update archive loc in DR 
				config.put("LOCATION",archiveLocation);
				ArchiveBase.getInstance().setAllLocationsList();
			} else {
				returnObj.put("ERROR", true);
				returnObj.put("MESSAGE", statusStr);
				return returnObj;
			}
		}
		if(lastArchiveTime != null) {
			config.put("LAST_ARCHIVE_TIME",lastArchiveTime);
		}
		if(lastArchiveStatus != null) {
			config.put("LAST_ARCHIVE_STATUS", lastArchiveStatus);
		}
		DataObject archiveDataObject = CommonUtil.getPersistence().get("DspDEArchiveConfig", (Row) null);
		// An existing row is updated with the collected values, or a new row is added when the
		// table is empty.
		if(archiveDataObject.size("DspDEArchiveConfig") > 0) {
			Row row = archiveDataObject.getRow("DspDEArchiveConfig");
			CommonUtil.getRowObject(row, config);
			archiveDataObject.updateRow(row);
			CommonUtil.getPersistence().update(archiveDataObject);
		} else {
			Row row = new Row("DspDEArchiveConfig");
			CommonUtil.getRowObject(row, config);
			archiveDataObject.addRow(row);
			CommonUtil.getPersistence().add(archiveDataObject);
		}
		return returnObj;
	}

	/**
	 * Sets the main-block retention days of the named repository. A null argument or an unknown
	 * repository makes no update. RETENTION_DAYS is read as a long and cast to int.
	 */
	public static void saveDERetentionDays(JSONObject repository) throws Exception {
		if(repository != null) {
			JSONArray jsonArray = new JSONArray();
			String repoName = repository.getString("REPO_NAME");
			int retentionDays = (int) repository.getLong("RETENTION_DAYS");
			CtlrDataRepository dataRepository = DE.DR().getDataRepositoryIfExists(repoName);
			if(dataRepository != null) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("repository_name", dataRepository.getRepositoryName());
				jsonObject.put("block_main_retention_days", retentionDays);
				jsonArray.put(jsonObject);
			}
			if(jsonArray.length() > 0) {
				DE.DR().updateDataRepository(jsonArray);
			}
		}
	}

	/**
	 * Sends DEFROST_DAYS and PURGE_DAYS as defrost and frozen retention days, and only values
	 * above zero are included. An entry with neither value positive is dropped entirely, and all
	 * changes go in a single call.
	 */
	public static void saveOtherDEDays(JSONArray repositoryConfigList) throws Exception {
		JSONArray jArr = new JSONArray();
		for(int i = 0 ; i < repositoryConfigList.length() ; i++) {
			JSONObject repo = repositoryConfigList.getJSONObject(i);
			
			CtlrDataRepository ctrlRepo =  DE.DR().getDataRepositoryIfExists(repo.getString("REPO_NAME"));
			if(ctrlRepo != null) {
				JSONObject recObj = new JSONObject();
				boolean flag = false;
				recObj.put("repository_name", ctrlRepo.getRepositoryName());	
				if(repo.has("DEFROST_DAYS")) {
					if(repo.getLong("DEFROST_DAYS") > 0) {
						recObj.put("block_defrost_retention_days", (int)repo.getLong("DEFROST_DAYS"));
						flag = true;
					}
				}
				if(repo.has("PURGE_DAYS")) {
					if(repo.getLong("PURGE_DAYS") > 0) {
						recObj.put("block_frozen_retention_days", (int)repo.getLong("PURGE_DAYS"));
						flag = true;
					}
				}
				if(flag) {
					jArr.put(recObj);
				}
			}
		}
		if(jArr.length() > 0) {
			DE.DR().updateDataRepository(jArr);
		}
	}
	
	/**
	 * Both counts are live-block records minus defrost-block records, with negative differences
	 * reported as 0. totalCount is measured up to getEpocTo(0), and archivableCount up to
	 * getEpocTo(days).
	 */
	public static JSONObject getRepositoryDataCount(String repositoryName, long days, long hotRotationSize) {
		JSONObject countDetails = new JSONObject();
		Long cvId = ArchiveHelper.getCvId(repositoryName); 
		
		long liveBlocksDataCount = ArchiveHelper.getLiveBlocksDataCount(repositoryName, ArchiveHelper.getEpocTo(0), cvId);
		long defrostBlocksDataCount = ArchiveHelper.getDefrostBlocksDataCount(repositoryName, ArchiveHelper.getEpocTo(0));
		long totalCount = liveBlocksDataCount - defrostBlocksDataCount;
		if(totalCount > 0) {
			countDetails.put("totalCount", totalCount);
		} else {
			countDetails.put("totalCount", 0);
		}
		
		// From here on, days holds the cut-off epoch instead of a day count.
		days = ArchiveHelper.getEpocTo(days);
		long liveBlocksDataCountForDays = ArchiveHelper.getLiveBlocksDataCount(repositoryName, days, cvId);
		long defrostBlocksDataCountForDays = ArchiveHelper.getDefrostBlocksDataCount(repositoryName, days);
		long totalCountForDays = liveBlocksDataCountForDays - defrostBlocksDataCountForDays;
		if(totalCountForDays > 0) {
			// Rounds down to whole hot rotations, so 2,350 records with hotRotationSize 1,000 give
			// 2,000. A hotRotationSize of 0 makes the long division throw ArithmeticException.
			countDetails.put("archivableCount", (totalCountForDays / hotRotationSize) * hotRotationSize);
		} else {
			countDetails.put("archivableCount", 0);
		}
		
		return countDetails;
	}
	
	public static JSONObject getLoadedTimeInfo(String blockName, long defrostDays) {
		JSONObject returnObj = new JSONObject();
		returnObj.put("ERROR", false);
		JSONObject timeInfo = ArchiveHelper.getEndTimeForBlock(blockName, defrostDays);
		// getEndTimeForBlock reports failure by placing the message key in LOADED_AT. That key is
		// passed back as the error MESSAGE.
		if(timeInfo.getString("LOADED_AT").equalsIgnoreCase("dsp.framework.archive_load_time_info")) {
			returnObj.put("ERROR", true);
			returnObj.put("MESSAGE", "dsp.framework.archive_load_time_info");
		} else {
			returnObj.put("LOADED_AT", timeInfo.getString("LOADED_AT"));
			returnObj.put("UNLOADING_AT", timeInfo.getString("UNLOADING_AT"));
		}
		return returnObj;
	}
	
	/**
	 * Keeps one log row per block FILE_NAME: it inserts the row on first use and overwrites
	 * action, times, status and message afterwards. Failures are logged rather than thrown.
	 */
	public static void updateDELoadUnloadLogs(String blockName, String action, Long startTime, Long endTime, boolean status, String message) {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DspDELoadUnloadMetaTable"));
			Criteria criteria = new Criteria(Column.getColumn("DspDELoadUnloadMetaTable", "FILE_NAME"), blockName, 0);
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject dObj = CommonUtil.getPersistence().get(selectQuery);
			if(dObj.isEmpty()) {
				Row row = new Row("DspDELoadUnloadMetaTable");
				row.set("FILE_NAME", blockName);
				row.set("ACTION", action);
				row.set("START_TIME", startTime);
				row.set("END_TIME", endTime);
				row.set("STATUS", status);
				row.set("MESSAGE", message);
				dObj.addRow(row);
				CommonUtil.getPersistence().add(dObj);			
			} else {
				// Only the first row matching the block name is updated.
				Row row = dObj.getFirstRow("DspDELoadUnloadMetaTable");
				row.set("ACTION", action);
				row.set("START_TIME", startTime);
				row.set("END_TIME", endTime);
				row.set("STATUS", status);
				row.set("MESSAGE", message);
				dObj.updateRow(row);
				CommonUtil.getPersistence().update(dObj);
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "updateDELoadUnloadLogs Failed : ", e);
		}
	}
	
	/**
	 * Returns the size listed under dr_disk_size for this repository. The result is 0 if the fetch
	 * throws or the repository is missing from the result, because the lookup then throws and is
	 * caught.
	 */
	public static long getDEDiskSize(String repo) {
		try {
			JSONArray jArr = new JSONArray();
			jArr.put(repo);
			JSONObject sizeData = DE.DR().nodeActions().fetchMainDRBlocksDiskSize(jArr).getJSONObject("dr_disk_size");
			return ((Number)sizeData.get(repo)).longValue();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getDEDiskSize " + repo, e);
		}
		return 0;
	}
	
	/**
	 * Batch form: returns the whole dr_disk_size object keyed by repository name, or an empty
	 * object on failure.
	 */
	public static JSONObject getDEDiskSize(JSONArray jArr) {
		JSONObject sizeData = new JSONObject();
		try {
			sizeData = DE.DR().nodeActions().fetchMainDRBlocksDiskSize(jArr).getJSONObject("dr_disk_size");
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getDEDiskSize " + jArr, e);
		}
		return sizeData;
	}

}
