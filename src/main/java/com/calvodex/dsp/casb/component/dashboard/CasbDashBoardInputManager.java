/*
 * Builds lookup maps from the DspTimePeriod and DspDashboardTimePeriod tables and serves single
 * entries or JSON lists from them. Nothing is cached: every public call reloads the tables through
 * persistence. The dashboard load first loads the plain time periods, attaches them to each
 * dashboard row through its two time period IDs, and also groups dashboard IDs by SET_ID. Database
 * errors are printed rather than thrown, so callers then get empty or partly filled maps.
 */
package com.calvodex.dsp.casb.component.dashboard;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.zcp.impl.utils.DBUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CasbDashBoardInputManager {

    /**
     * Marked volatile so the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile CasbDashBoardInputManager instance = null;
    private static Logger logger = Logger.getLogger("CPLogger");

    private CasbDashBoardInputManager() {
    }

    public static CasbDashBoardInputManager getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (CasbDashBoardInputManager.class) {
                if (instance == null) {
                    instance = new CasbDashBoardInputManager();
                }
            }
        }
        return instance;
    }

    private static HashMap<Long, HashMap<String, Object>> loadTimePeriodMap() {
        DataObject dObj = null;
        HashMap<Long, HashMap<String, Object>> timePeriodMap = new HashMap<>();

        try {
            Persistence persistence = DBUtils.getPersistence();
            // A null criteria fetches every row of the table.
            Criteria crit = (Criteria) null;
            dObj = persistence.get("DspTimePeriod", crit);

            if (!dObj.isEmpty()) {
                Iterator iter = dObj.getRows("DspTimePeriod");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    HashMap<String, Object> TimePeriodDetail = new HashMap<String, Object>();
                    TimePeriodDetail.put("TIME_PERIOD_ID", row.get("TIME_PERIOD_ID"));
                    TimePeriodDetail.put("ALIAS_NAME", row.get("ALIAS_NAME"));
                    TimePeriodDetail.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
                    TimePeriodDetail.put("INPUT_TYPE", "TIME_PERIOD");
                    // Keyed by TIME_PERIOD_ID cast to Long, so a later row with the same ID
                    // replaces the earlier one.
                    timePeriodMap.put(((Long) row.get("TIME_PERIOD_ID")), TimePeriodDetail);
                }
            } else {
                logger.log(Level.SEVERE, "timePeriodMap is empty");
            }
        } catch (DataAccessException ex) {
            // The exception is printed, not rethrown, and whatever rows were already mapped are
            // returned, possibly none.
            ex.printStackTrace();
        }

        return timePeriodMap;
    }

    /**
     * Returns a raw map with two entries: "dashBoardTimePeriodMap" (dashboard ID to detail map)
     * and "dashBoardTimePeriodSetMap" (SET_ID to list of dashboard IDs).
     */
    private static HashMap loadDashBoardTimePeriod() {
        DataObject dObj = null;
        HashMap<Long, HashMap<String, Object>> dashBoardTimePeriodMap = new HashMap<>();
        HashMap<Object, ArrayList<Long>> dashBoardTimePeriodSetMap = new HashMap<>();

        try {
            HashMap<Long, HashMap<String, Object>> timePeriodMap = loadTimePeriodMap();
            Persistence persistence = DBUtils.getPersistence();
            Criteria crit = (Criteria) null;
            dObj = persistence.get("DspDashboardTimePeriod", crit);

            if (!dObj.isEmpty()) {
                Iterator iter = dObj.getRows("DspDashboardTimePeriod");
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    HashMap<String, Object> TimePeriodDetail = new HashMap<String, Object>();

                    Object setID = row.get("SET_ID");
                    ArrayList<Long> timeList = new ArrayList<>();
                    // Reusing the existing list makes rows with the same SET_ID accumulate in row
                    // order; rows (set A, id 5), (set B, id 6), (set A, id 7) give A→[5, 7] and
                    // B→[6].
                    if (dashBoardTimePeriodSetMap.containsKey(setID)) {
                        timeList = dashBoardTimePeriodSetMap.get(setID);
                    }
                    timeList.add((Long) row.get("DASHBOARD_TIMEPERIOD_ID"));
                    dashBoardTimePeriodSetMap.put(setID, timeList);

                    TimePeriodDetail.put("TIMEPERIOD_NAME", row.get("TIMEPERIOD_NAME"));
                    TimePeriodDetail.put("DASHBOARD_TIMEPERIOD_ID", row.get("DASHBOARD_TIMEPERIOD_ID"));
                    TimePeriodDetail.put("TIME_PERIOD_ID_1", row.get("TIME_PERIOD_ID_1"));
                    TimePeriodDetail.put("TIME_PERIOD_ID_2", row.get("TIME_PERIOD_ID_2"));
                    // The nested details are looked up by the row's raw ID value and are null when
                    // no time period row has that ID.
                    TimePeriodDetail.put("timePeriod1", timePeriodMap.get(row.get("TIME_PERIOD_ID_1")));
                    TimePeriodDetail.put("timePeriod2", timePeriodMap.get(row.get("TIME_PERIOD_ID_2")));

                    dashBoardTimePeriodMap.put(((Long) row.get("DASHBOARD_TIMEPERIOD_ID")), TimePeriodDetail);
                }
            } else {
                logger.log(Level.SEVERE, "DashBoardTimePeriod is empty");
            }
        } catch (DataAccessException ex) {
            ex.printStackTrace();
        }
        // Built after the try block, so both keys are present even when loading failed.
        HashMap retMap = new HashMap();
        retMap.put("dashBoardTimePeriodMap", dashBoardTimePeriodMap);
        retMap.put("dashBoardTimePeriodSetMap", dashBoardTimePeriodSetMap);
        return retMap;
    }

    /**
     * Reloads the whole table on each call and returns null for an unknown ID.
     */
    public HashMap<String, Object> getTimePeriodMap(Long timePeriodId) {
        HashMap<Long, HashMap<String, Object>> timePeriodMap = loadTimePeriodMap();
        return timePeriodMap.get(timePeriodId);
    }

    public HashMap<String, Object> getDashBoardTimePeriod(Long timePeriodId) {
        HashMap<Long, HashMap<String, Object>> dashBoardTimePeriodMap = (HashMap<Long, HashMap<String, Object>>) loadDashBoardTimePeriod().get("dashBoardTimePeriodMap");
        return dashBoardTimePeriodMap.get(timePeriodId);
    }

    public JSONArray getAllDashBoardTimePeriod() throws Exception {
        JSONArray timePeriodArray = new JSONArray();
        HashMap<Long, HashMap<String, Object>> dashBoardTimePeriodMap = (HashMap<Long, HashMap<String, Object>>) loadDashBoardTimePeriod().get("dashBoardTimePeriodMap");

        // Output order follows HashMap key order, not table row order; each entry becomes an
        // OBJECT_ID/OBJECT_NAME pair.
        Iterator iter = dashBoardTimePeriodMap.keySet().iterator();
        while (iter.hasNext()) {
            HashMap<String, Object> dashBoardTimePeriod = dashBoardTimePeriodMap.get(iter.next());
            JSONObject jObj = new JSONObject();
            jObj.put("OBJECT_ID", dashBoardTimePeriod.get("DASHBOARD_TIMEPERIOD_ID"));
            jObj.put("OBJECT_NAME", dashBoardTimePeriod.get("TIMEPERIOD_NAME"));
            timePeriodArray.put(jObj);
        }
        return timePeriodArray;
    }

    public JSONArray getAllDashBoardTimePeriod(Object setID) throws Exception {
        JSONArray timePeriodArray = new JSONArray();
        HashMap timeMap = loadDashBoardTimePeriod();
        HashMap<Long, HashMap<String, Object>> dashBoardTimePeriodMap = (HashMap<Long, HashMap<String, Object>>) timeMap.get("dashBoardTimePeriodMap");
        HashMap<Object, ArrayList<Long>> dashBoardTimePeriodSetMap = (HashMap<Object, ArrayList<Long>>) timeMap.get("dashBoardTimePeriodSetMap");
        // An unknown set ID yields an empty array; a known one lists its dashboard periods in the
        // order their rows were read.
        if (dashBoardTimePeriodSetMap.containsKey(setID)) {
            ArrayList<Long> timePeriodList = dashBoardTimePeriodSetMap.get(setID);
            for (Long id : timePeriodList) {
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
