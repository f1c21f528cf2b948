/*
 * Caches two database tables of time-period definitions in memory and serves them as lookup maps
 * and as id/name JSON arrays for dashboards. The singleton constructor loads plain time periods
 * first, then dashboard time periods, each of which pairs two of those plain periods by id and
 * embeds their detail maps. Dashboard periods are also grouped by SET_ID so callers can list one
 * set at a time. The data is read when the instance is created, and nothing here reloads it.
 */
package com.calvodex.dsp.framework.component.reports;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashBoardInputManager
{

	/**
	 * These maps are static, but only the constructor fills them, so they stay null until
	 * getInstance has run once.
	 */
	private static HashMap<Long,HashMap<String, Object>> timePeriodMap = null;
	private static HashMap<Long, HashMap<String, Object>> dashBoardTimePeriodMap = null;
	/**
	 * Maps SET_ID as text to its dashboard period ids, in the order the rows were read.
	 */
	private static HashMap<String,ArrayList<Long>> dashBoardTimePeriodSetMap = null;

	private static volatile DashBoardInputManager instance = null;
	private static Logger logger = Logger.getLogger(DashBoardInputManager.class.getName());

	public static DashBoardInputManager getInstance()
	{
		if (instance == null)
		{
			synchronized (DashBoardInputManager.class)
			{
				if (instance == null)
				{
					instance = new DashBoardInputManager();
				}
			}
		}
		return instance;
	}

	private DashBoardInputManager() {
		// Must run first: loadDashBoardTimePeriod copies entries out of timePeriodMap, and
		// reversing the calls would store null for every embedded period.
		loadTimePeriodMap(); 
		loadDashBoardTimePeriod();
	}

	private void loadTimePeriodMap() {
		timePeriodMap = new HashMap<Long,HashMap<String, Object>>();
		try {
			DataObject dObj = CommonUtil.getPersistence().get("DspTimePeriod", (Criteria) null);
			if (!dObj.isEmpty()) {
				Iterator iter = dObj.getRows("DspTimePeriod");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					HashMap<String, Object> timePeriodDetail = new HashMap<String, Object>();
					timePeriodDetail.put("TIME_PERIOD_ID", row.get("TIME_PERIOD_ID"));
					timePeriodDetail.put("ALIAS_NAME", row.get("ALIAS_NAME"));
					timePeriodDetail.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
					timePeriodDetail.put("INPUT_TYPE", "TIME_PERIOD");
					timePeriodMap.put((Long) row.get("TIME_PERIOD_ID"), timePeriodDetail);
				}
			} else {
				logger.log(Level.SEVERE, "timePeriodMap is empty");
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}

	}

	/**
	 * load DspDashBoardTimePeriod 
	 */
	private static void loadDashBoardTimePeriod() {
		dashBoardTimePeriodMap = new HashMap<Long, HashMap<String, Object>>();
		dashBoardTimePeriodSetMap = new HashMap<String,ArrayList<Long>>();
		try {
			DataObject dObj = CommonUtil.getPersistence().get("DspDashboardTimePeriod", (Criteria) null);
			if (!dObj.isEmpty()) {
				Iterator iter = dObj.getRows("DspDashboardTimePeriod");
				while (iter.hasNext()) {
					Row row = (Row) iter.next();
					HashMap<String, Object> timePeriodDetail = new HashMap<String, Object>();
					// The set key is the string form of SET_ID, so callers of
					// getAllDashBoardTimePeriod(String) must pass that text, e.g. "1" for a SET_ID
					// of 1.
					String setName = row.get("SET_ID").toString();
					ArrayList<Long> timeList =  new ArrayList<Long>();
					if(dashBoardTimePeriodSetMap.containsKey(setName)) {
						timeList = dashBoardTimePeriodSetMap.get(setName);
					}
					timeList.add((Long)row.get("DASHBOARD_TIMEPERIOD_ID"));
					dashBoardTimePeriodSetMap.put(setName, timeList);
					timePeriodDetail.put("TIMEPERIOD_NAME", row.get("TIMEPERIOD_NAME"));
					timePeriodDetail.put("DASHBOARD_TIMEPERIOD_ID", row.get("DASHBOARD_TIMEPERIOD_ID"));
					timePeriodDetail.put("TIME_PERIOD_ID_1", row.get("TIME_PERIOD_ID_1"));
					timePeriodDetail.put("TIME_PERIOD_ID_2", row.get("TIME_PERIOD_ID_2"));
					// Embeds the referenced plain period's detail map; an id absent from
					// timePeriodMap yields null here.
					timePeriodDetail.put("timePeriod1",timePeriodMap.get(row.get("TIME_PERIOD_ID_1")));
					timePeriodDetail.put("timePeriod2", timePeriodMap.get(row.get("TIME_PERIOD_ID_2")));
					// A later row with the same DASHBOARD_TIMEPERIOD_ID replaces the earlier
					// detail, while the set list still gains the id once per row.
					dashBoardTimePeriodMap.put((Long) row.get("DASHBOARD_TIMEPERIOD_ID"), timePeriodDetail);
				}

			} else {
				logger.log(Level.SEVERE, "DashBoardTimePeriod is empty");
			}
		} catch (DataAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for an id that was not loaded.
	 */
	public HashMap<String, Object> getTimePeriodMap(Long timePeriodId) {
		return timePeriodMap.get(timePeriodId);
	}

	public HashMap<String, Object> getDashBoardTimePeriod(Long timePeriodId) {
		return dashBoardTimePeriodMap.get(timePeriodId);
	}


	/**
	 * get array of all dashboard time periods as id/name objects
	 * @return timePeriodArray
	 * @throws Exception
	 */
	public JSONArray getAllDashBoardTimePeriod() throws Exception {

		JSONArray timePeriodArray = new JSONArray();
		// Iterates a HashMap, so the output order is not the database order and may differ from
		// the per-set variant.
		Iterator iter =  dashBoardTimePeriodMap.keySet().iterator();
		while(iter.hasNext()) {
			HashMap<String, Object> dashBoardTimePeriod = dashBoardTimePeriodMap.get(iter.next());
			JSONObject jObj = new JSONObject();
			jObj.put("OBJECT_ID", dashBoardTimePeriod.get("DASHBOARD_TIMEPERIOD_ID"));
			jObj.put("OBJECT_NAME", dashBoardTimePeriod.get("TIMEPERIOD_NAME"));
			timePeriodArray.put(jObj);
		}
		return timePeriodArray;
	}

	public JSONArray getAllDashBoardTimePeriod(String setName) throws Exception {

		JSONArray timePeriodArray = new JSONArray();
		// An unknown set name yields an empty array; a known one lists its ids in the order they
		// were read.
		if(dashBoardTimePeriodSetMap.containsKey(setName)) {
			ArrayList<Long> timePeriodList = dashBoardTimePeriodSetMap.get(setName);
			for(Long id : timePeriodList) {
				HashMap<String, Object> dashBoardTimePeriod = dashBoardTimePeriodMap.get(id);
				JSONObject jObj = new JSONObject();
				jObj.put("OBJECT_ID", dashBoardTimePeriod.get("DASHBOARD_TIMEPERIOD_ID"));
				jObj.put("OBJECT_NAME", dashBoardTimePeriod.get("TIMEPERIOD_NAME"));
				timePeriodArray.put(jObj);
			}
		}
		return timePeriodArray;
	}

}
