/*
 * Stateless static helpers for correlation results. mergeResults tags the entries of two
 * rule-keyed JSON maps with rule ID and source type and merges them into one set ordered by HITS.
 * normalizeGraphData pads a time-keyed count series with zeros so every calendar step between its
 * first and last key is present; both write into the objects passed in.
 */
package com.calvodex.itsf.common.correlation.data;

import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonDataHelper {
    private static final Logger LOGGER = Logger.getLogger(CommonDataHelper.class.getName());

    public static NavigableSet<JSONObject> mergeResults(Map<Long, JSONObject> dataOne, Map<Long, JSONObject> dataTwo, boolean sortAscending) {
        // Orders by HITS, highest first: when two's HITS is at least one's it returns 1, so equal
        // counts are all kept, e.g. HITS 5, 9, 9 give 9, 9, 5. A missing HITS is logged and
        // compares as 0, so TreeSet.add drops that entry as a duplicate.
        TreeSet<JSONObject> recentData = new TreeSet<>((one, two) -> {
            try {
                Long hits1 = one.getLong("HITS");
                Long hits2 = two.getLong("HITS");
                if (hits2 >= hits1) {
                    return 1;
                } else if (hits2 >= hits1) {
                    return 0;
                }
                return -1;
            } catch (JSONException e) {
                LOGGER.log(Level.WARNING, "Unable to create TreeSet to merge results : ", e);
            }
            return 0;
        });
        // Null maps are skipped; RULE_ID and TYPE are written into the caller's own JSONObject,
        // and an entry whose put fails is logged and left out.
        if (dataOne != null) {
            dataOne.forEach((ruleID, jsonObject) -> {
                try {
                    jsonObject = jsonObject.put("RULE_ID", ruleID);
                    jsonObject = jsonObject.put("TYPE", 1);
                    recentData.add(jsonObject);
                } catch (JSONException e) {
                    LOGGER.log(Level.WARNING, "Unable to construct data1 : ", e);
                }
            });
        }
        // Same tagging for the second map, with TYPE 2.
        if (dataTwo != null) {
            dataTwo.forEach((ruleID, jsonObject) -> {
                try {
                    jsonObject = jsonObject.put("RULE_ID", ruleID);
                    jsonObject = jsonObject.put("TYPE", 2);
                    recentData.add(jsonObject);
                } catch (JSONException e) {
                    LOGGER.log(Level.WARNING, "Unable to construct data1 : ", e);
                }
            });
        }
        // The set's own order, highest HITS first, is returned for sortAscending; otherwise a
        // reversed view backed by the same set.
        if (sortAscending) {
            return recentData;
        } else {
            return recentData.descendingSet();
        }
    }

    /**
     * Returns the same map; with one key or fewer nothing changes. Otherwise it walks from
     * firstKey in getNextTime steps, adding 0 for each missing step before lastKey: keys at 0 h
     * and 3 h with interval 3600000 gain 1 h and 2 h.
     */
    public static TreeMap<Long, Long> normalizeGraphData(long interval, TreeMap<Long, Long> map) {
        if (map.size() <= 1) {
            return map;
        }
        Long point = map.firstKey();
        Long lastTime = map.lastKey();
        while (point < lastTime) {
            if (!map.containsKey(point)) {
                map.put(point, 0L);
            }
            point = getNextTime(point, interval);
        }
        return map;
    }

    /**
     * Each recognised interval value selects the calendar step its branch shows and any other
     * value steps one second; Joda's calendar in the default zone decides the millisecond length
     * of month and year steps.
     */
    private static Long getNextTime(Long point, Long interval) {
        DateTime dateTime = new DateTime(point);
        if (interval == 31536000000L) {
            dateTime = dateTime.plusYears(1);
        } else if (interval == 2678400000L) {
            dateTime = dateTime.plusMonths(1);
        } else if (interval == 86400000L) {
            dateTime = dateTime.plusDays(1);
        } else if (interval == 3600000L) {
            dateTime = dateTime.plusHours(1);
        } else if (interval == 60000L) {
            dateTime = dateTime.plusMinutes(1);
        } else {
            dateTime = dateTime.plusSeconds(1);
        }
        return dateTime.getMillis();
    }
}
