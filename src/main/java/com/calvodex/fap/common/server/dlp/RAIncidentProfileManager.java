/*
 * Answers incident profile queries from literal values built in memory, without reading any table;
 * the sort column, sort order and profile id arguments do not change the result.
 */
package com.calvodex.fap.common.server.dlp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class RAIncidentProfileManager {
	private static Logger logger = Logger.getLogger("RAScanLogger");
	private static final String BASE_TABLE_NAME = "RAIncidentProfile";
	
	/**
	 * Returns a list with exactly one profile map, whose ENABLED_STATUS is the Boolean true and
	 * whose other values are strings.
	 */
	public static ArrayList getAllProfileDetails(String sortColumn , Boolean isAscending)	{
		ArrayList<Map> returnList = new ArrayList<Map>();
		Map<String, Object> returnListMap = new HashMap<String, Object>();
		returnListMap.put("PROFILE_ID", "1");
		returnListMap.put("PROFILE_NAME", "Default all policy profile");
		returnListMap.put("DESCRIPTION", "Sample desc");
		returnListMap.put("ENABLED_STATUS", true);
		returnListMap.put("EXECUTION_HISTORY", "test");
		returnList.add(returnListMap);
		return returnList;
	}
	
	/**
	 * Returns a new map holding only PROFILE_NAME, PROFILE_ID and DESCRIPTION, all as strings.
	 */
	public static Map getIncidentProfileDetails(Long profileId)	{
		Map<String, Object> returnListMap = new HashMap<String, Object>();
		try {	
			returnListMap.put("PROFILE_NAME", "server pr name");
			returnListMap.put("PROFILE_ID", "sample id");
			returnListMap.put("DESCRIPTION", "server pr desc...");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnListMap;
	}
}
