/*
 * Caches the ELALogFormatDetails table as two maps, one from format ID to FORMAT_IDENTITY and one
 * back, and reloads the whole table whenever a lookup misses. Also caches application IDs per host
 * and format pair, fetching missing ones from ApplicationUtil.addAndGetAppId.
 */
package com.calvodex.ela.server.archive.formats;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.la.util.PersistenceDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ela.server.common.application.util.ApplicationUtil;

import java.util.HashMap;
import java.util.Iterator;

public class FormatDetailsCache {
	private HashMap<Long, String> formatIdtoNameMap;
	private HashMap<String, Long> formatNametoIDMap;
	private HashMap<Long, HashMap<Long, Long>> appIdtoformatHostMap;
	private static FormatDetailsCache instance = null;

	private FormatDetailsCache() {
		formatIdtoNameMap = new HashMap<Long, String>();
		formatNametoIDMap = new HashMap<String, Long>();
		appIdtoformatHostMap = new HashMap<Long, HashMap<Long, Long>>();
		updateFormatIdtoNameCache();
	}

	public static FormatDetailsCache getInstance(){
		if (instance == null) {
			instance = new FormatDetailsCache();
		}
		return instance;
	}

	/**
	 * Clears both maps before reading, so formats removed from the table disappear; a
	 * DataAccessException is printed and leaves whatever was loaded before it.
	 */
	public void updateFormatIdtoNameCache(){
		String tableName = "ELALogFormatDetails"; //No I18N
		try {
			formatIdtoNameMap.clear();
			formatNametoIDMap.clear();
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(null, "*")); //No I18N
			DataObject dob = PersistenceDBUtil.getPersistence().get(sq);
			Iterator formatItr = dob.getRows(tableName);
			while(formatItr.hasNext()){
				Row formatRow = (Row) formatItr.next();
				formatIdtoNameMap.put((Long) formatRow.get("FORMAT_ID"), (String) formatRow.get("FORMAT_IDENTITY"));  //No I18N
				formatNametoIDMap.put((String) formatRow.get("FORMAT_IDENTITY"), (Long) formatRow.get("FORMAT_ID")); //No I18N
			}
		}
		catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	public String getFormatName(Long formatId) {
		if (formatId == null) {
			return null;
		}

		// A miss reloads the table once; an ID still absent after that returns null, and every
		// later lookup of that ID reloads again.
		if (!formatIdtoNameMap.containsKey(formatId)) {
			updateFormatIdtoNameCache();
		}
		return formatIdtoNameMap.get(formatId);
	}

	public Long getFormatID(String formatName) {
		if (!formatNametoIDMap.containsKey(formatName)) {
			updateFormatIdtoNameCache();
		}
		return formatNametoIDMap.get(formatName);
	}

	/**
	 * Returns the cached app ID for the pair, or asks ApplicationUtil and caches the answer. If
	 * that call throws, null is returned and nothing is cached, so the next call tries again.
	 */
	public Long getAppID(Long hostID, Long formatID) {
		Long appID = null;
		try {
			if (appIdtoformatHostMap.containsKey(hostID) && appIdtoformatHostMap.get(hostID).containsKey(formatID)) {
				return appIdtoformatHostMap.get(hostID).get(formatID);
			}
			else {
				appID = ApplicationUtil.addAndGetAppId(hostID, formatID, false);
				addAppId(hostID, formatID, appID);
			}
		}
		catch (Exception dae) {
			dae.printStackTrace();
		}
		return appID;
	}

	/**
	 * Creates the inner format-to-app map when the first app ID is stored for a host.
	 */
	private void addAppId(Long hostID, Long formatID, Long appID) {
		if (appIdtoformatHostMap.containsKey(hostID)) {
			appIdtoformatHostMap.get(hostID).put(formatID, appID);
		}
		else {
			HashMap<Long, Long> temp = new HashMap<Long, Long>();
			temp.put(formatID, appID);
			appIdtoformatHostMap.put(hostID, temp);
		}
	}
}
