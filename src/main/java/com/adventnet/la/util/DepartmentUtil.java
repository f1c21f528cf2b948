/*
 * Stores the organisation's working hours as one configuration text of comma-separated hour
 * ranges, and turns that text into range objects, a sorted list of working hours and the remaining
 * non-working hours. Every reader goes through getWorkingHours, which falls back to 9-18 when the
 * stored text is missing or invalid, so parse only receives text that already parsed.
 * setWorkingHourDetails checks input with the same parse before storing it.
 */
package com.adventnet.la.util;


import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The working hours of the organisation, kept as the setting workingHours: ranges of hours of
 * the day, both ends included, e.g. "9-18" or "8-12,14-18". An hour outside every range is a
 * non-working hour.
 */
public class DepartmentUtil {

    private static final Logger LOGGER = Logger.getLogger(DepartmentUtil.class.getName());

    private static final String CONF_NAME = "workingHours";
    static final String DEFAULT_WORKING_HOURS = "9-18";

    /**
     * The kept ranges, the default 9-18 when none are kept.
     */
    public static String getWorkingHours() {
        Object value = CommonUtil.getSysConfiguration(CONF_NAME);
        // An invalid stored text is not reported here; it simply reads as the default.
        return value != null && isValid(value.toString()) ? value.toString() : DEFAULT_WORKING_HOURS;
    }

    /**
     * Keeps the ranges; false when they are no valid ranges or could not be kept.
     */
    public static boolean setWorkingHourDetails(String workingHours) {
        if (workingHours == null || !isValid(workingHours.trim())) {
            LOGGER.log(Level.INFO, "Invalid working hours {0}", workingHours);
            return false;
        }
        // The trimmed text is stored, so it matches exactly what was validated.
        return CommonUtil.updateSysConfiguration(CONF_NAME, workingHours.trim(), true);
    }

    /**
     * The ranges as [{FROM, TO}].
     */
    public static JSONArray getFromToWorkingHours() throws JSONException {
        JSONArray ranges = new JSONArray();
        for (int[] range : parse(getWorkingHours())) {
            ranges.put(new JSONObject().put("FROM", range[0]).put("TO", range[1]));
        }
        return ranges;
    }

    public static ArrayList<Integer> getWorkHourList() {
        ArrayList<Integer> hours = new ArrayList<Integer>();
        for (int[] range : parse(getWorkingHours())) {
            // Both ends are included, so 9-18 gives ten hours, 9 through 18.
            for (int hour = range[0]; hour <= range[1]; hour++) {
                // Without this check, overlapping ranges such as 8-12,10-14 would add 10 to 12
                // twice. The sort below makes the result independent of range order.
                if (!hours.contains(hour)) {
                    hours.add(hour);
                }
            }
        }
        java.util.Collections.sort(hours);
        return hours;
    }

    public static ArrayList<Integer> getNonWorkHourList() {
        ArrayList<Integer> workHours = getWorkHourList();
        ArrayList<Integer> hours = new ArrayList<Integer>();
        // For 8-12,14-18 this yields 0 to 7, 13 and 19 to 23.
        for (int hour = 0; hour < 24; hour++) {
            if (!workHours.contains(hour)) {
                hours.add(hour);
            }
        }
        return hours;
    }

    private static boolean isValid(String workingHours) {
        try {
            // Text made only of commas or blanks parses to no range and counts as invalid.
            return !parse(workingHours).isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static ArrayList<int[]> parse(String workingHours) {
        ArrayList<int[]> ranges = new ArrayList<int[]>();
        for (String part : workingHours.split(",")) {
            // Skipping empty parts lets 9-12,,14-18 or a trailing comma pass.
            if (part.trim().isEmpty()) {
                continue;
            }
            String[] ends = part.trim().split("-");
            int from = Integer.parseInt(ends[0].trim());
            // Taking the last element makes a single hour such as 12 the range 12 to 12.
            int to = Integer.parseInt(ends[ends.length - 1].trim());
            // A leading dash such as -5 already fails in parseInt. More than one dash, an end past
            // 23 or a reversed range such as 18-9 is rejected here.
            if (ends.length > 2 || from < 0 || to > 23 || from > to) {
                throw new IllegalArgumentException("Invalid range " + part);
            }
            ranges.add(new int[]{from, to});
        }
        return ranges;
    }
}
