/*
 * Holds a set of working days and minute-of-day intervals, and answers whether a moment is working
 * time. The builder parses days and HH:mm times from JSON, rejects bad or empty input,
 * deduplicates and sorts the days, and can merge same-day intervals. The built object keeps
 * minutes since midnight as int pairs and turns them back into JSON on request. An interval whose
 * end is below its start is stored as given and checked across midnight.
 */
package com.calvodex.ads.fw.common.workinghours;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Working days and the hours worked on them. Days are Calendar day numbers (1 Sunday .. 7
 * Saturday; day names are also taken). Hours are intervals {"START_TIME":"HH:mm",
 * "END_TIME":"HH:mm"}, the end excluded; an interval whose end is not after its start runs past
 * midnight into the next day. Built with {@link AdvancedWorkingHourBuilder}.
 */
public class AdvancedWorkingHour {

    /**
     * Distinct day numbers in ascending order, since the builder copies them from a TreeSet.
     */
    private final List<Integer> workingDays;
    /**
     * Each entry is {startMinute, endMinute}; 24:00 is stored as 1440.
     */
    private final List<int[]> workingHours;

    private AdvancedWorkingHour(List<Integer> workingDays, List<int[]> workingHours) {
        this.workingDays = workingDays;
        this.workingHours = workingHours;
    }

    public JSONArray getWorkingDays() {
        return new JSONArray(workingDays);
    }

    public JSONArray getWorkingHours() {
        JSONArray hours = new JSONArray();
        for (int[] interval : workingHours) {
            JSONObject json = new JSONObject();
            json.put("START_TIME", format(interval[0]));
            json.put("END_TIME", format(interval[1]));
            hours.put(json);
        }
        return hours;
    }

    /** Whether the moment falls in the working hours of a working day, in the time zone. */
    public boolean isWorkingTime(long timeInMillis, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(timeInMillis);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        // Overnight intervals that started yesterday are credited to yesterday; Sunday's previous
        // day is Saturday (7).
        int previousDay = day == Calendar.SUNDAY ? Calendar.SATURDAY : day - 1;
        for (int[] interval : workingHours) {
            // Same-day interval: 09:00-18:00 is 540-1080, so 17:59 (1079) is working and 18:00
            // (1080) is not. An end of 1440 covers up to 23:59.
            if (interval[0] < interval[1]) {
                if (workingDays.contains(day) && minute >= interval[0] && minute < interval[1]) {
                    return true;
                }
            } else {
                // Overnight interval: 22:00-06:00 is 1320-360, so 23:00 counts when today is a
                // working day and 05:00 counts when yesterday was one.
                if (workingDays.contains(day) && minute >= interval[0]) {
                    return true;
                }
                if (workingDays.contains(previousDay) && minute < interval[1]) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String format(int minutes) {
        return String.format(Locale.ENGLISH, "%02d:%02d", minutes / 60, minutes % 60);
    }

    static int parseTime(String time) {
        String[] parts = time.trim().split(":");
        int hour = Integer.parseInt(parts[0]);
        // A bare hour is allowed: "9" gives 540.
        int minute = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        // 24:00 (1440) is the one value outside 00:00-23:59 that is allowed; 24:30 fails the range
        // check below.
        if (hour == 24 && minute == 0) {
            return 24 * 60;
        }
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            throw new IllegalArgumentException("Invalid time " + time);
        }
        return hour * 60 + minute;
    }

    static int parseDay(Object day) {
        if (day instanceof Number) {
            int value = ((Number) day).intValue();
            // Only 1 to 7 pass; a fractional number is cut by intValue first, so 2.9 is Monday.
            if (value < Calendar.SUNDAY || value > Calendar.SATURDAY) {
                throw new IllegalArgumentException("Invalid day " + day);
            }
            return value;
        }
        String text = String.valueOf(day).trim();
        // Digit strings go through the numeric check, so "0" fails and "3" is Tuesday.
        if (text.matches("\\d+")) {
            return parseDay(Integer.parseInt(text));
        }
        String[] names = {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
        for (int i = 0; i < names.length; i++) {
            // Names match by a prefix of at least three letters, ignoring case: "tue" and
            // "Tuesday" give 3, while "tu" fails.
            if (names[i].startsWith(text.toUpperCase(Locale.ENGLISH)) && text.length() >= 3) {
                return i + 1;
            }
        }
        throw new IllegalArgumentException("Invalid day " + day);
    }

    /**
     * Checks and normalises the days and hours. With optimisation, overlapping or touching
     * intervals are merged and intervals are sorted by start.
     */
    public static class AdvancedWorkingHourBuilder {

        /**
         * Both arrays start empty, so a builder given nothing builds hours for which isWorkingTime
         * is always false.
         */
        private JSONArray workingHours = new JSONArray();
        private JSONArray workingDays = new JSONArray();
        private boolean isOptimisationNeeded = false;

        public AdvancedWorkingHourBuilder setWorkingHours(JSONArray workingHours) {
            this.workingHours = workingHours;
            return this;
        }

        public AdvancedWorkingHourBuilder setWorkingDays(JSONArray workingDays) {
            this.workingDays = workingDays;
            return this;
        }

        public AdvancedWorkingHourBuilder setIsOptimisationNeeded(boolean isOptimisationNeeded) {
            this.isOptimisationNeeded = isOptimisationNeeded;
            return this;
        }

        public AdvancedWorkingHour build() {
            TreeSet<Integer> days = new TreeSet<Integer>();
            for (int i = 0; i < workingDays.length(); i++) {
                // The TreeSet drops repeated days and sorts them.
                days.add(parseDay(workingDays.get(i)));
            }
            List<int[]> intervals = new ArrayList<int[]>();
            for (int i = 0; i < workingHours.length(); i++) {
                JSONObject interval = workingHours.getJSONObject(i);
                // START_TIME wins over START (and END_TIME over END) when both are present.
                String start = interval.optString("START_TIME", interval.optString("START", null));
                String end = interval.optString("END_TIME", interval.optString("END", null));
                if (start == null || end == null) {
                    throw new IllegalArgumentException("Interval without start or end: " + interval);
                }
                int startMinute = parseTime(start);
                int endMinute = parseTime(end);
                // Equal start and end is rejected, so a whole day must be written as 00:00 to
                // 24:00 (0 to 1440).
                if (startMinute == endMinute) {
                    throw new IllegalArgumentException("Empty interval: " + interval);
                }
                intervals.add(new int[]{startMinute, endMinute == 24 * 60 ? 24 * 60 : endMinute});
            }
            if (isOptimisationNeeded) {
                intervals = merge(intervals);
            }
            return new AdvancedWorkingHour(new ArrayList<Integer>(days), intervals);
        }

        private static List<int[]> merge(List<int[]> intervals) {
            // Overnight intervals cannot be merged by start order, so only same-day ones are
            // sorted and merged; overnight ones are appended unchanged after them.
            List<int[]> sameDay = new ArrayList<int[]>();
            List<int[]> overnight = new ArrayList<int[]>();
            for (int[] interval : intervals) {
                (interval[0] < interval[1] ? sameDay : overnight).add(interval);
            }
            Collections.sort(sameDay, (a, b) -> Integer.compare(a[0], b[0]));
            List<int[]> merged = new ArrayList<int[]>();
            for (int[] interval : sameDay) {
                int[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
                // Touching or overlapping intervals join: 09:00-12:00, 11:00-13:00 and 13:00-14:00
                // become one 09:00-14:00.
                if (last != null && interval[0] <= last[1]) {
                    last[1] = Math.max(last[1], interval[1]);
                } else {
                    // A copy is stored, so widening last[1] never changes the caller's arrays.
                    merged.add(new int[]{interval[0], interval[1]});
                }
            }
            merged.addAll(overnight);
            return merged;
        }
    }
}
