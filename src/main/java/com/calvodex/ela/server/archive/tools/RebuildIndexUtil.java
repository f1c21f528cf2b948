/*
 * Estimates and tracks an archive index rebuild: it picks SysArchivedFiles records by an END_TIME
 * window and by devices or device groups, reports their count, summed size and an estimated load
 * time, then reads ESLoader rows to report rebuild progress. calculateArchivesRebuildCount
 * produces the estimate and stores its file count in static fields, which
 * getRebuildLoadedAndTotalCount later weighs against live ESLoader counts. All state is static and
 * shared by every caller: the in-memory counts, the list of collected REF_IDs, and the missing and
 * corrupted file figures. Most query failures are logged at INFO and become empty or zero results,
 * while updateESLoadedStatusWhenStop and getDOWithArchiveCriteria declare DataAccessException
 * instead.
 */
package com.calvodex.ela.server.archive.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sa.server.util.DBUtil;
import com.calvodex.ela.server.archive.ArchiveConstants;
import com.calvodex.ela.server.archive.config.Container;
import com.calvodex.ela.server.log.converters.SizeDisplayConverter;
import com.calvodex.itsf.common.settings.devicegroup.util.DeviceGroupUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RebuildIndexUtil {
	private static final Logger LOGGER = Logger.getLogger(RebuildIndexUtil.class.getName());
	/**
	 * REF_IDs collected by getRebuildArchiveCount; it only grows there and is emptied when a new
	 * estimate is calculated.
	 */
	private static ArrayList<Long> arrayList = new ArrayList<>();
	/**
	 * Missing-file flag and the two counts below are written together only by
	 * fileNotAvailableWhileRebuilding.
	 */
	private static AtomicBoolean fileNotAvailable = new AtomicBoolean(false);
	private static long fileNotAvailableCount=0L;
	private static long corruptedFileCount=0L;
	/**
	 * File count of the last estimate; setRebuildCountInMemory may overwrite it, and
	 * getRebuildLoadedAndTotalCount may report it in place of the live total.
	 */
	private static int calculatedRebuildCount=0;
	/**
	 * Also the last estimated file count, but with no setter; returned as TOTAL_REBUILD_COUNT.
	 */
	private static int totalCalculatedRebuildCount=0;
	/**
	 * Used only to format the window bounds in the log message.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy_MM_dd_HH_mm_ss");

	/**
	 * START_TIME and END_TIME are epoch milliseconds, as they are passed to new Date. Each of the
	 * three figures runs its own query through getDOWithArchiveCriteria. If a request key is
	 * missing or a figure throws before the put, the array comes back empty and the in-memory
	 * counts are left unchanged.
	 */
	public static JSONArray calculateArchivesRebuildCount(JSONObject reqJsonObject) {
		JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
		try {
			Long startTime = reqJsonObject.getLong("START_TIME");
			Long endTime = reqJsonObject.getLong("END_TIME");
			JSONObject device = reqJsonObject.getJSONObject("DEVICE_SELECTION");
			int filecount = getArchiveFileCount(startTime, endTime, device);
			String size = getArchivesize(startTime, endTime, device);
			Long LoadingTime = getArchiveLoadingTime(startTime, endTime, device);
			jsonObject.put("FILE_COUNT",filecount);
			jsonObject.put("SIZE",size);
			jsonObject.put("LOADTIME",LoadingTime);
			jsonArray.put(jsonObject);
			//To clear the original list and add value with rebuild count in memory.
			arrayList.clear();
			calculatedRebuildCount=filecount;
			totalCalculatedRebuildCount=filecount;
			// LOADTIME is divided by 60.0 only here, for a log that labels it minutes.
			LOGGER.log(Level.INFO, "Calculated Rebuild Count - Startime : {0} , EndTime : {1} , DeviceList : {2} , Filecount : {3} , Size : {4} , ApproxLoadTime : {5} mins",new Object[] {dateFormat.format(new Date(startTime)),dateFormat.format(new Date(endTime)),device,filecount,size,LoadingTime/60.0});
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in calculateArchivesRebuildCount", e);
		}
		return jsonArray;
	}
	
	public static int getRebuildCountInMemory() {
		return calculatedRebuildCount;
	}
	
	public static void setRebuildCountInMemory(int value) {
		calculatedRebuildCount=value;
	}

	/**
	 * Intersects the date-window AFIDs with the device AFIDs, keeping the date query's order. An
	 * empty DEVICE_SELECTION object makes getDeviceVsAfid return null, so the date match alone is
	 * used; empty or missing device arrays give an empty list, so the result is empty.
	 */
	public static Long[] getAfid(Long startTime, Long endTime, JSONObject device) {
		try {
			ArrayList<Long> afidDateSelection = getDateVsAfid(startTime, endTime);
			ArrayList<Long> afidDeviceSelection = getDeviceVsAfid(device);
			if(afidDeviceSelection != null) {
				afidDateSelection.retainAll(afidDeviceSelection);
				return afidDateSelection.toArray(new Long[0]);
			} else {
				return afidDateSelection.toArray(new Long[0]);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in getAfid {0}", e.toString());
			return null;
		}
	}

	//Marks every entry whose load status is not completed as failed when the rebuild process is stopped midway.
	public static void updateESLoadedStatusWhenStop() throws DataAccessException{
		UpdateQueryImpl updateQueryImpl = new UpdateQueryImpl("ESLoader");
		updateQueryImpl.setCriteria(new Criteria(Column.getColumn("ESLoader", "LOAD_STATUS"), 2, 1));
		updateQueryImpl.setUpdateColumn("LOAD_STATUS", ArchiveConstants.ARCHIVE_LOAD_STATUS_FAILED);
		DataAccess.update(updateQueryImpl);
	}

	/**
	 * Collects AFIDs of STATUS 0 rows whose END_TIME is compared against both window bounds; on
	 * failure the exception is logged and the list built so far is returned.
	 */
	private static ArrayList<Long> getDateVsAfid(Long calendarStartTime, Long calendarEndTime) {
		ArrayList<Long> afidList = new ArrayList<>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SysArchivedFiles"));
			selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "*"));
			Criteria criteria = new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), 0, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("SysArchivedFiles", "END_TIME"), calendarStartTime, 5));
			criteria = criteria.and(new Criteria(Column.getColumn("SysArchivedFiles", "END_TIME"), calendarEndTime, 7));
			selectQuery.setCriteria(criteria);
			DataObject sysArchiveDO = DataAccess.get(selectQuery);
			for(Iterator i = sysArchiveDO.getRows("SysArchivedFiles"); i.hasNext();) {
				Row row = (Row) i.next();
				Long afid = (Long) row.get("AFID");
				afidList.add(afid);
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in getDateVsAfid {0}", e.toString());
		}
		return afidList;
	}

	/**
	 * Resolves a device selection into AFIDs by querying STATUS 0 rows against a HOST_ID list
	 * built from selectedDevices and the device IDs of selectedGroups. Returns null for an empty
	 * selection object, meaning no device filter, but an empty list when both arrays are empty;
	 * callers depend on that difference.
	 */
	private static ArrayList<Long> getDeviceVsAfid(JSONObject device) {
		ArrayList<Long> hostToAfid = new ArrayList<>();
		ArrayList<Long> afidList = new ArrayList<>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SysArchivedFiles"));
			selectQuery.addSelectColumn(Column.getColumn("SysArchivedFiles", "*"));
			Criteria criteria = new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), 0, 0);
			selectQuery.setCriteria(criteria);
			if (device.length() == 0) {
				afidList = null;
			} else {
				JSONArray seldevice = device.getJSONArray("selectedDevices");
				JSONArray selgroup = device.getJSONArray("selectedGroups");
				if (seldevice.length() > 0 || selgroup.length() > 0) {
					if (seldevice.length() > 0) {
						for (int i = 0; i < seldevice.length(); i++) {
							// Each entry must be a numeric String; anything else throws before the
							// query runs, so an empty list is returned.
							hostToAfid.add(Long.parseLong((String) seldevice.get(i)));
						}
					}
					if (selgroup.length() > 0) {
						Long[] deviceIdsFromGroup = DeviceGroupUtil.collectDeviceIDList(selgroup);
						// Group IDs are appended after explicit IDs without removing duplicates.
						hostToAfid.addAll(Arrays.asList(deviceIdsFromGroup));
					}
					criteria = criteria.and(new Criteria(Column.getColumn("SysArchivedFiles", "HOST_ID"), hostToAfid.toArray(new Long[0]), 8));
					selectQuery.setCriteria(criteria);
					DataObject sysArchiveDO = DataAccess.get(selectQuery);
					for(Iterator i = sysArchiveDO.getRows("SysArchivedFiles"); i.hasNext();) {
						Row row = (Row) i.next();
						Long afid = (Long) row.get("AFID");
						afidList.add(afid);
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO,  "Exception in getDeviceVsAfid {0}", e.toString());
		}
		return afidList;
	}

	/**
	 * Shared filter for the three estimate methods: SysArchivedFiles rows in the END_TIME window
	 * with STATUS 0, FILE_STATUS compared against the listed values, and an AFID condition from
	 * getDeviceVsAfid. Since every condition names SysArchivedFiles columns, callers pass that
	 * table name. The query goes through PersistenceDBUtil.getPersistence rather than DataAccess.
	 */
	private static DataObject getDOWithArchiveCriteria(String tableName, JSONObject device, Long calendarStartTime, Long calendarEndTime) throws DataAccessException {
		ArrayList<Long> afid = getDeviceVsAfid(device);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
		selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
		Criteria criteria = new Criteria(Column.getColumn("SysArchivedFiles", "END_TIME"), calendarStartTime, 5);
		criteria = criteria.and(new Criteria(Column.getColumn("SysArchivedFiles", "END_TIME"), calendarEndTime, 7));
		long[] fileStatusForWhichLoadIsSkipped = {6L, 5L, 7L};
		criteria= criteria.and(new Criteria(Column.getColumn("SysArchivedFiles", "FILE_STATUS"), fileStatusForWhichLoadIsSkipped, 9));
		criteria = criteria.and(new Criteria(Column.getColumn("SysArchivedFiles", "STATUS"), 0, 0));
		selectQuery.setCriteria(criteria);
		// A null list stands for an empty device selection, so no AFID condition is added.
		if(afid != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("SysArchivedFiles", "AFID"), afid.toArray(new Long[0]), 8));
			selectQuery.setCriteria(criteria);
		}
		return PersistenceDBUtil.getPersistence().get(selectQuery);
	}

	public static int getArchiveFileCount(Long calendarStartTime, Long calendarEndTime, JSONObject device) {
		int filecount = 0;
		try {
			DataObject sysArchiveDO = getDOWithArchiveCriteria("SysArchivedFiles", device, calendarStartTime, calendarEndTime);
			filecount = sysArchiveDO.size("SysArchivedFiles");
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in getArchiveFileCount {0}", e.toString());
		}
		return filecount;
	}

	/**
	 * Sums SIZE over the filtered rows and passes the byte total as a decimal string to
	 * SizeDisplayConverter; with no matching rows the total 0 is converted.
	 */
	public static String getArchivesize(Long calendarStartTime, Long calendarEndTime, JSONObject device) {
		Long totalsize = 0L;
		Object unitSize = null;
		try {
			DataObject sysArchiveDO = getDOWithArchiveCriteria("SysArchivedFiles", device, calendarStartTime, calendarEndTime);
			for (Iterator i = sysArchiveDO.getRows("SysArchivedFiles"); i.hasNext();) {
				Row row = (Row) i.next();
				totalsize += (Long)row.get("SIZE");
			}
			unitSize = SizeDisplayConverter.convert(Long.toString(totalsize));
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in getArchiveSize {0}", e.toString());
		}
		return unitSize.toString();
	}


	/**
	 * Estimates one unit per file plus one per whole MiB of uncompressed data. A row with
	 * UNCOMPRESSED_SIZE 0 and positive SIZE is taken as 50 times larger: SIZE 2,097,152 gives
	 * 104,857,600, divided by 1,048,576 is 100, so that file adds 101. A row with both sizes 0
	 * adds 1.
	 */
	public static Long getArchiveLoadingTime(Long calendarStartTime, Long calendarEndTime, JSONObject device) {
		Long totalTime = 0L;
		try {
			DataObject sysArchiveDO = getDOWithArchiveCriteria("SysArchivedFiles", device, calendarStartTime, calendarEndTime);
			for (Iterator i = sysArchiveDO.getRows("SysArchivedFiles"); i.hasNext();) {
				Row row = (Row) i.next();
				Long size = (Long)row.get("SIZE");
				Long time = 1L;
				Long uncompressedSize = (Long)row.get("UNCOMPRESSED_SIZE");
				// Both comparisons unbox, so a null size throws and the total summed up to that
				// row is returned.
				if (uncompressedSize==0L && size>0) {
					uncompressedSize = size * 50L;
				}
				if(uncompressedSize>0) {
					time += (uncompressedSize / (1024*1024));
				}
				totalTime +=time;
 			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in getArchiveSeperateLoadingTime {0}", e.toString());
		}
		return totalTime;
	}


	public static Boolean ifFileNotFound() {
		return fileNotAvailable.get();
	}

	public static Long getCountFileNotFound() {
		return fileNotAvailableCount;
	}

	public static Long getCorruptedFileCount() {
		return corruptedFileCount;
	}

	/**
	 * ifFileNotFound, getCountFileNotFound and getCorruptedFileCount read back what is stored
	 * here.
	 */
	public static void fileNotAvailableWhileRebuilding(Boolean value, Long totalNotFound, Long totalCorruptedFile) {
		fileNotAvailable.getAndSet(value);
		fileNotAvailableCount = totalNotFound;
		corruptedFileCount = totalCorruptedFile;
	}


	/**
	 * Reads ESLoader rows filtered by the REF_IDs already in arrayList and appends each REF_ID
	 * whose LOAD_STATUS is 2, so the list grows across polls. The return value does not come from
	 * the list but from a separate count of LOAD_STATUS 2 rows, taken outside the try block, so a
	 * failure there is not caught.
	 */
	public static long getRebuildArchiveCount() {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ESLoader"));
			selectQuery.addSelectColumn(Column.getColumn("ESLoader", "*"));
			selectQuery.setCriteria(new Criteria(Column.getColumn("ESLoader", "REF_ID"), arrayList.toArray(new Long[0]), 9));
			DataObject dataObject = DataAccess.get(selectQuery);
			for (Iterator i = dataObject.getRows("ESLoader");i.hasNext();) {
				Row row = (Row) i.next();
				Long status = (Long) row.get("LOAD_STATUS");
				Long afid = (Long) row.get("REF_ID");
				if ((status.longValue() == 2L)) {
					arrayList.add(afid);
					LOGGER.log(Level.FINE, "AFID : {0} List : {1} ",new Object[] {afid,arrayList.size()});
					LOGGER.log(Level.FINE, "AFID processed : {0} ",arrayList);
				} 
			}
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in getEsLoaderCount {0}", e.toString());
		}

		Criteria loadedCriteria= new Criteria(Column.getColumn("ESLoader", "LOAD_STATUS"), 2, 0);
		int loadedCount = DBUtil.getCountInt("ESLoader", loadedCriteria);
		return loadedCount;
	}


	/**
	 * TOTAL_COUNT counts rows whose LOAD_STATUS is compared against the failed and queued
	 * constants, narrowed further when the rebuild is stopped; LOADED_COUNT counts LOAD_STATUS 2
	 * rows.
	 */
	public static JSONArray getRebuildLoadedAndTotalCount() {
		JSONArray jsonArray = new JSONArray();
		try {
			long[] fileStatusForWhichLoadIsSkipped = {ArchiveConstants.ARCHIVE_LOAD_STATUS_FAILED, ArchiveConstants.ARCHIVE_LOAD_STATUS_QUEUE};
			JSONObject jsonObject = new JSONObject();
			Criteria loadedCriteria= new Criteria(Column.getColumn("ESLoader", "LOAD_STATUS"), 2, 0);
			Criteria totalCriteria= new Criteria(Column.getColumn("ESLoader", "LOAD_STATUS"), fileStatusForWhichLoadIsSkipped, 9);
			Criteria stopCriteria = new Criteria(Column.getColumn("ESLoader", "LOAD_STATUS"), 1, 1);
			Criteria loadingCriteria = new Criteria(Column.getColumn("ESLoader", "LOAD_STATUS"), 1, 0);

			//When the rebuild is stopped, the total count excludes entries that are still loading.
			if(Container.isArchiveRebuildStopped()) {
				totalCriteria=totalCriteria.and(stopCriteria);
			}

			int loadingCount = DBUtil.getCountInt("ESLoader", loadingCriteria);
			int loadedCount = DBUtil.getCountInt("ESLoader", loadedCriteria);
			int totalCount = DBUtil.getCountInt("ESLoader", totalCriteria);
			
			//While loading is in progress, or all entries are loaded but differ from the calculated count, report the count kept in memory.
			if(totalCount > 0 && calculatedRebuildCount >0 && !Container.isArchiveRebuildStopped()) {
				if(loadingCount != 0 || (totalCount == loadedCount && totalCount != calculatedRebuildCount)) {
					totalCount=calculatedRebuildCount;
				}
			}
			
			//Report -1 counts as 0
			if(totalCount== -1) {
				totalCount=0;
			}
			// This writes the static field, so later calls keep reporting 0 until a new estimate
			// is calculated.
			if(totalCalculatedRebuildCount== -1) {
				totalCalculatedRebuildCount=0;
			}

			jsonObject.put("LOADED_COUNT", loadedCount);
			jsonObject.put("TOTAL_COUNT", totalCount);
			jsonObject.put("TOTAL_REBUILD_COUNT", totalCalculatedRebuildCount);
			jsonArray.put(jsonObject);
		} catch(Exception e) {
			LOGGER.log(Level.INFO, "Exception in getRebuildLoadedAndTotalCount", e);
		}
		return jsonArray;
	}
}
