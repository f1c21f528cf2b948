/*
 * Builds the pre-processing handler for a rule, merges two per-rule result maps into one set
 * ordered by HITS, and fills gaps in time-series graph data. mergeResults changes the JSONObjects
 * it is given by tagging each with its rule id and source type. normalizeGraphData changes the map
 * it receives in place, using getNextTime to step through calendar-aware time intervals.
 */
package com.calvodex.ela.server.correlation.common.data;

import com.calvodex.ela.server.correlation.core.analyzer.selector.CorrPreProcessDataHandler;
import com.calvodex.ela.server.correlation.core.data.RuleContainer;
import com.calvodex.ela.server.correlation.session.constants.ActivityRuleType;
import com.calvodex.ela.server.correlation.session.data.ActPreProcessDataHandler;

import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> CommonDataHelper class</p>.<br>
 */
public class CommonDataHelper {

    private static final Logger LOGGER = Logger.getLogger(CommonDataHelper.class.getName());

    /**
     * <p>To get the pre-process data handler for the rule</p>.<br>
     *
     * @param ruleContainer RuleContainer
     * @return PreProcessDataHandler
     */
    public static PreProcessDataHandler getPreProcessDataHandler(RuleContainer ruleContainer){
        Long ruleID = ruleContainer.getId();
        // A rule type of 2 gets an activity handler built for INIT_TERMINATOR_RULE, and every
        // other type gets a correlation handler; the two constructors take the direct map and the
        // configured actions in opposite order.
        if(ruleContainer.getRuleType() != 2){
            return new CorrPreProcessDataHandler(ruleID, ruleContainer.getDirectMap(), ruleContainer.getConfiguedActions());
        }else{
            return new ActPreProcessDataHandler(ruleID, ruleContainer.getConfiguedActions(), ruleContainer.getDirectMap(), ActivityRuleType.INIT_TERMINATOR_RULE);
        }
    }

    /**
     * <p>To merge both result maps into one set ordered by hits</p>.<br>
     *
     * @param dataOne Map
     * @param dataTwo Map
     * @param sortAscending Boolean
     * @return NavigableSet {@link NavigableSet} of JSONObject
     */
    public static NavigableSet<JSONObject> mergeResults(Map<Long, JSONObject> dataOne, Map<Long, JSONObject> dataTwo, boolean sortAscending) {

        // The comparator puts the object with more HITS first, and it returns 1 on equal hits, so
        // entries that tie are all kept. If HITS cannot be read, the comparison returns 0, and
        // TreeSet then treats the new object as already present and drops it.
        TreeSet<JSONObject> recentData = new TreeSet<>((one, two)->{
            try {
                Long hits1 = one.getLong("HITS");
                Long hits2 = two.getLong("HITS");
                if(hits2 >= hits1){
                    return 1;
                }else if(hits2 >= hits1){
                    return 0;
                }
                return -1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 0;
        });
        if(dataOne != null){
            dataOne.forEach((ruleID, jsonObject)->{
                try {
                    // JSONObject.put changes the map's own object and returns it, so the caller's
                    // data gains RULE_ID and TYPE; TYPE 1 marks entries from dataOne.
                    jsonObject = jsonObject.put("RULE_ID", ruleID);
                    jsonObject = jsonObject.put("TYPE", 1);
                    recentData.add(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });

        }
        if(dataTwo != null){
            dataTwo.forEach((ruleID, jsonObject)->{
                try {
                    jsonObject = jsonObject.put("RULE_ID", ruleID);
                    // TYPE 2 marks entries from dataTwo, so a consumer can tell the sources apart
                    // even when both maps hold the same rule id.
                    jsonObject = jsonObject.put("TYPE", 2);
                    recentData.add(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });

        }
        // The set's own order runs from most to fewest HITS, so asking for sortAscending=false
        // returns the reversed view, which runs from fewest to most HITS.
        if(!sortAscending)
            return recentData.descendingSet();
        return recentData;
    }

    /**
     * <p>To fill zero value for missed point</p>.<br>
     *
     * @param interval Long
     * @param map TreeMap {@link TreeMap} to Long {@link Long}
     * @return TreeMap {@link TreeMap} to Long {@link Long}
     */
    public static TreeMap<Long, Long> normalizeGraphData(long interval,  TreeMap<Long, Long> map){
        // An empty or single-point map has no gaps to fill and is returned unchanged.
        if(map.size()<=1){
            return map;
        }

        Long point = map.firstKey();
        Long lastTime = map.lastKey();
        // Walks from the first key up to, but not including, the last key, inserting 0 wherever a
        // step point is missing. For example, with interval 3600000 and keys 0, 3600000 and
        // 10800000, the walk adds 7200000 with the value 0.
        while(point < lastTime){
            if(!map.containsKey(point)){
                map.put(point, 0L);
            }
            point = getNextTime(point, interval);
        }
        return map;
    }

    /**
     * <p>To get next point of time</p>.<br>
     *
     * @param point Long
     * @param interval Long
     * @return Long
     */
    private static Long getNextTime(Long point, Long interval){
        // Steps by calendar units through Joda in the default time zone instead of adding the raw
        // interval, so month and year steps follow real month and year lengths. Any interval that
        // matches none of the listed values advances by one second.
        DateTime dateTime = new DateTime(point);
        if(interval.longValue() == 31536000000L){
            dateTime = dateTime.plusYears(1);
        }else if(interval.longValue() == 2678400000L){
            dateTime = dateTime.plusMonths(1);
        }else if(interval.longValue() == 86400000L) {
            dateTime = dateTime.plusDays(1);
        }else if(interval.longValue() == 3600000L) {
            dateTime = dateTime.plusHours(1);
        }else if(interval.longValue() == 60000L) {
            dateTime = dateTime.plusMinutes(1);
        }else {
            dateTime = dateTime.plusSeconds(1);
        }
        return dateTime.getMillis();
    }
}
