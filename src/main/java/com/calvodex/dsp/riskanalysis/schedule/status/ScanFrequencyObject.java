/*
 * Keeps scan-progress figures for a run in two forms: counters for the current interval and
 * running totals for the whole scan. updateInternalScanFrequencyStats turns the interval counters
 * into a record in a rolling window of at most queueMaxSize entries. incrementEntityCount feeds
 * both the interval counters and the totals, while addSize feeds only the interval size. The
 * constructor can restore the window from getInterimStatusObject's output and the totals from
 * getTotalScanDetailsJson's keys, and getRunTimeStatusObject summarises the window for display.
 */
package com.calvodex.dsp.riskanalysis.schedule.status;

import com.calvodex.fap.common.server.ServerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScanFrequencyObject {
	private static Logger logger = Logger.getLogger("RiskAnalysisLogger");
	/**
	 * Oldest record first; scanFrequencyQueueSize tracks its length and must change with every add
	 * or remove.
	 */
	private ArrayList<HashMap<String, Long>> scanFrequencyQueue = new ArrayList<HashMap<String, Long>>();
	private int scanFrequencyQueueSize = 0;
	private int queueMaxSize = 0;
	private long tempScannedFilesCount = 0;
	private long tempFilesSkippedBasedOnSizeCount = 0;
	private long tempIncrementalIgnoredFilesCount = 0;
	private long tempFilesSize = 0;
	private long totalCountOfScannedFiles = 0;
	private long totalCountOfIncrementalIgnoredFiles = 0;
	private long totalCountOfFilesSkippedBasedOnSize = 0;
	private long totalSizeOfScannedFiles = 0;
	private long totalSizeOfIncrementalIgnoredFiles = 0;
	private long totalSizeOfFilesSkippedBasedOnSize = 0;

	/**
	 * Restore errors are printed and swallowed, so a bad snapshot keeps whatever was read before
	 * the failure.
	 */
	public ScanFrequencyObject(int queueMaxSize, JSONArray arrayObj, JSONObject scanFullStat) {
		this.queueMaxSize = queueMaxSize;
		try {
			getObjectAsList(arrayObj, scanFullStat);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void getObjectAsList(JSONArray jsonArray, JSONObject scanFullStat) throws Exception {
		// Returns before scanFullStat is read, so a null array also leaves the totals at zero.
		if (jsonArray == null) {
			return;
		}
		ArrayList<HashMap<String, Long>> eachList = new ArrayList<HashMap<String, Long>>();
		for (int i = 0; i < jsonArray.length(); i++) {
			HashMap<String, Long> eachMap = new HashMap<String, Long>();
			JSONObject eachObj = (JSONObject) jsonArray.get(i);
			Iterator<String> keysItr = eachObj.keys();
			while (keysItr.hasNext()) {
				String key = keysItr.next();
				Object valueObject = eachObj.get(key);
				// Values that are neither Integer nor Long are stored as 0.
				Long value = new Long(0);
				if (valueObject instanceof Integer) {
					value = ((Integer) eachObj.get(key)).longValue();
				}
				else if (valueObject instanceof Long) {
					value = (Long) eachObj.get(key);
				}
				eachMap.put(key, value);
			}
			addNewStats(eachMap);
		}
		if (scanFullStat != null) {
			// getLong throws on a missing key; the totals are read in this order, so those before
			// a missing key are kept and the rest stay 0.
			totalCountOfFilesSkippedBasedOnSize = scanFullStat.getLong("SkippedFilesCount");
			totalCountOfIncrementalIgnoredFiles = scanFullStat.getLong("IgnoredFilesCount");
			totalCountOfScannedFiles = scanFullStat.getLong("ScannedFilesCount");
			totalSizeOfFilesSkippedBasedOnSize = scanFullStat.getLong("SkippedFilesSize");
			totalSizeOfIncrementalIgnoredFiles = scanFullStat.getLong("IgnoredFilesSize");
			totalSizeOfScannedFiles = scanFullStat.getLong("ScannedFilesSize");
		}

	}

	/**
	 * Pushes the interval counters as one record keyed scanned, ignored, size and
	 * skippedFilesCount. It then resets them so the next interval starts from zero, and logs the
	 * whole window each time.
	 */
	public void updateInternalScanFrequencyStats() {
		HashMap<String, Long> prop = new HashMap<String, Long>();
		prop.put("scanned", tempScannedFilesCount);
		prop.put("ignored", tempIncrementalIgnoredFilesCount);
		prop.put("size", tempFilesSize);
		prop.put("skippedFilesCount", tempFilesSkippedBasedOnSizeCount);
		tempScannedFilesCount = 0;
		tempIncrementalIgnoredFilesCount = 0;
		tempFilesSize = 0;
		tempFilesSkippedBasedOnSizeCount = 0;
		addNewStats(prop);
		logger.log(Level.INFO, "Scan freq timer - new stat added:");
		logger.log(Level.INFO, "Scan process full detail until now: " + getTotalScanDetailsJson().toString());
		for (int i = 0; i < scanFrequencyQueue.size(); i++) {
			HashMap<String, Long> eachRecord = scanFrequencyQueue.get(i);
			logger.log(Level.INFO, i + "----- " + eachRecord);
		}

	}

	// Rolling window of stats: once full, the oldest entry is dropped before appending
	private void addNewStats(HashMap<String, Long> prop) {
		// With queueMaxSize 120 and 120 records, the loop shifts every record one place left, the
		// while removes the duplicated last slot, and the add below appends, so the window stays
		// at 120 with the oldest gone.
		if (scanFrequencyQueueSize >= queueMaxSize) {
			for (int i = 1; i < queueMaxSize; i++) {
				scanFrequencyQueue.set(i - 1, scanFrequencyQueue.get(i));
			}
			while (scanFrequencyQueueSize >= queueMaxSize) {
				scanFrequencyQueue.remove(--scanFrequencyQueueSize);
			}
		}
		scanFrequencyQueue.add(scanFrequencyQueueSize, prop);
		scanFrequencyQueueSize++;
	}

	public HashMap<String, Object> getRunTimeStatusObject() {
		HashMap<String, Object> scanFrequency = new HashMap<String, Object>();
		// An empty window returns an empty map, with neither LAST_SET_STATS nor ALL_SET_STATS.
		if (scanFrequencyQueue.size() > 0) {
			scanFrequency.put("LAST_SET_STATS", scanFrequencyQueue.get(scanFrequencyQueue.size() - 1));
			ArrayList<HashMap<String, Long>> allSetStats = new ArrayList<HashMap<String, Long>>();
			int i = 0;
			int j = 0;
			// Sum the entries in groups of 12
			while (scanFrequencyQueueSize > j) {
				// Groups of 12 are taken from the oldest record; 30 records give sums over [0,12),
				// [12,24) and [24,30). Only scanned, ignored and size are summed, so every record
				// must hold those three keys; a missing key unboxes null and throws.
				int endVal = j + 12;
				if (scanFrequencyQueueSize < (j + 12)) {
					endVal = scanFrequencyQueueSize;
				}
				List<HashMap<String, Long>> scanFreq = scanFrequencyQueue.subList(j, endVal);
				HashMap<String, Long> hourStats = new HashMap<String, Long>();
				hourStats.put("scanned", scanFreq.stream().mapToLong(num -> num.get("scanned")).sum());
				hourStats.put("ignored", scanFreq.stream().mapToLong(num -> num.get("ignored")).sum());
				hourStats.put("size", scanFreq.stream().mapToLong(num -> num.get("size")).sum());
				allSetStats.add(i, hourStats);
				j += 12;
				i++;
			}
			scanFrequency.put("ALL_SET_STATS", allSetStats);
		}
		return scanFrequency;
	}

	public JSONArray getInterimStatusObject() {
		return ServerUtil.getInstance().listToJSONArray(scanFrequencyQueue);
	}

	public JSONObject getTotalScanDetailsJson() {
		JSONObject totalScanDetailsJson = new JSONObject();
		totalScanDetailsJson.put("SkippedFilesCount", totalCountOfFilesSkippedBasedOnSize);
		totalScanDetailsJson.put("IgnoredFilesCount", totalCountOfIncrementalIgnoredFiles);
		totalScanDetailsJson.put("ScannedFilesCount", totalCountOfScannedFiles);
		totalScanDetailsJson.put("SkippedFilesSize", totalSizeOfFilesSkippedBasedOnSize);
		totalScanDetailsJson.put("IgnoredFilesSize", totalSizeOfIncrementalIgnoredFiles);
		totalScanDetailsJson.put("ScannedFilesSize", totalSizeOfScannedFiles);
		return totalScanDetailsJson;

	}

	public void incrementEntityCount(boolean isIncrementEntityCount, boolean isSkippedBasedOnFileSize, long fileSize) {
		// Size-based skips come first; otherwise the flag decides between scanned and
		// incrementally ignored. Each call counts in exactly one category, and fileSize goes only
		// to the totals.
		if (isSkippedBasedOnFileSize) {
			tempFilesSkippedBasedOnSizeCount++;
			totalCountOfFilesSkippedBasedOnSize++;
			totalSizeOfFilesSkippedBasedOnSize += fileSize;
		}
		else {
			if (isIncrementEntityCount) {
				tempScannedFilesCount++;
				totalCountOfScannedFiles++;
				totalSizeOfScannedFiles += fileSize;
			}
			else {
				tempIncrementalIgnoredFilesCount++;
				totalCountOfIncrementalIgnoredFiles++;
				totalSizeOfIncrementalIgnoredFiles += fileSize;
			}
		}
	}

	/**
	 * Only the interval size grows here, not any total; entitySize must not be null.
	 */
	public void addSize(Long entitySize) {
		tempFilesSize += entitySize;
	}

}
