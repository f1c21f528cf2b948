package com.zoho.za.dae.elastic.retriever;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Script queries of the searches: records of working hours and working days.
 */
public class Utils {

    private static final String[] DAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    /**
     * Query (as JSON text, {"script":{"script": source}}) for records whose TIME falls in one of
     * the given hours of the day (0-23, separated by commas), in the server's time zone.
     */
    public static String getWorkingHourQuery(String hours) {
        List<Integer> hourList = new ArrayList<>();
        for (String hour : hours.split(",")) {
            if (!hour.trim().isEmpty()) {
                hourList.add(Integer.parseInt(hour.trim()));
            }
        }
        String source = "def t = Instant.ofEpochMilli(doc['TIME'].value).atZone(ZoneId.of('" + TimeZone.getDefault().getID()
                + "')); return " + hourList + ".contains(t.getHour());";
        return scriptQuery(source);
    }

    /**
     * Query for records whose TIME falls on one of the given week days (names such as "Monday",
     * or numbers 1 for Monday to 7 for Sunday) between the start and end (milliseconds).
     */
    public static String getWeekDaysQuery(long startTime, long endTime, String[] days) {
        List<Integer> dayList = new ArrayList<>();
        for (String day : days) {
            String name = day.trim().toLowerCase(Locale.ENGLISH);
            if (name.matches("[1-7]")) {
                dayList.add(Integer.parseInt(name));
            } else {
                for (int i = 0; i < DAYS.length; i++) {
                    if (name.startsWith(DAYS[i])) {
                        dayList.add(i + 1);
                    }
                }
            }
        }
        String source = "long time = doc['TIME'].value; if (time < " + startTime + "L || time > " + endTime + "L) { return false; }"
                + " def t = Instant.ofEpochMilli(time).atZone(ZoneId.of('" + TimeZone.getDefault().getID() + "'));"
                + " return " + dayList + ".contains(t.getDayOfWeek().getValue());";
        return scriptQuery(source);
    }

    private static String scriptQuery(String source) {
        return new JSONObject().put("script", new JSONObject().put("script", source)).toString();
    }
}
