/*
 * Names the time windows a historic log import can cover and turns a chosen window plus a count
 * into the start timestamp for collection. getType resolves a stored constant name back to the
 * enum. getAvailableTypes builds a lazily cached JSON list of the selectable windows.
 * getInitialLastMessageTime computes the start time relative to the current clock.
 */
package com.calvodex.itsf.common.settings.logsourceconfig.util;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Enum containing types of historical data collection intervals
 */
public enum HistoricCollectionType {
    ALL("ALL"), HOURS("itsf_ember_hours"), DAYS("itsf_ember_days"), WEEKS("itsf_ember_weeks"), MONTHS("itsf_ember_months"), CURRENT("CURRENT");

    private static final Logger LOGGER = Logger.getLogger(HistoricCollectionType.class.getName());
    private static final Long FIRST_TIME = 1000L;
    private static final long DEFAULT_SCANDELAYTIME = 10 * 60 * 1000L;
    /**
     * Shared by every caller: it is filled on the first getAvailableTypes call and the same
     * instance is returned afterwards.
     */
    private static JSONArray jsonArray = new JSONArray();
    private String type;

    HistoricCollectionType(final String type) {
        this.type = null;
        this.type = type;
    }

    public static HistoricCollectionType getType(final String type) {
        for (final HistoricCollectionType historicCollectionType : HistoricCollectionType.class.getEnumConstants()) {
            // Matches on name() case-sensitively, so "HOURS" resolves, while the key
            // "itsf_ember_hours" or null falls through to the exception.
            if (historicCollectionType.name().equals(type)) {
                return historicCollectionType;
            }
        }
        throw new IllegalArgumentException("Invalid Type");
    }

    public static JSONArray getAvailableTypes() throws JSONException {
        if (jsonArray.length() == 0) {
            for (final HistoricCollectionType historicCollectionType : HistoricCollectionType.class.getEnumConstants()) {
                // ALL and CURRENT are left out, so the list holds four entries, for example title
                // "HOURS" with key "itsf_ember_hours". The title is the constant name because
                // toString is not overridden.
                if (historicCollectionType != HistoricCollectionType.ALL && historicCollectionType != HistoricCollectionType.CURRENT) {
                    final JSONObject jsonObject = new JSONObject();
                    jsonObject.put("title", historicCollectionType.toString());
                    jsonObject.put("key", historicCollectionType.type);
                    jsonArray.put(jsonObject);
                }
            }
        }
        return jsonArray;
    }

    /**
     * Gets the initial last message time for a specified historic collection type
     *
     * @param timePeriodInput amount of specified interval to be collected.
     * @return initial last message time in milliseconds, or null on failure.
     */
    public Long getInitialLastMessageTime(final Integer timePeriodInput) {
        try {
            final Calendar cl = new GregorianCalendar();
            switch (this) {
                case HOURS: {
                    cl.setTimeInMillis(System.currentTimeMillis());
                    // Calendar field 10 is Calendar.HOUR. Subtracting through Calendar rather than
                    // raw milliseconds lets the day, week and month steps follow calendar lengths.
                    // For example, 3 at 12:00 gives 09:00 today. A null input fails unboxing here,
                    // and the catch below logs it and returns null.
                    cl.add(10, -timePeriodInput);
                    return cl.getTimeInMillis();
                }
                case DAYS: {
                    cl.setTimeInMillis(System.currentTimeMillis());
                    cl.add(5, -timePeriodInput);
                    return cl.getTimeInMillis();
                }
                case WEEKS: {
                    cl.setTimeInMillis(System.currentTimeMillis());
                    cl.add(3, -timePeriodInput);
                    return cl.getTimeInMillis();
                }
                case MONTHS: {
                    cl.setTimeInMillis(System.currentTimeMillis());
                    cl.add(2, -timePeriodInput);
                    return cl.getTimeInMillis();
                }
                case ALL: {
                    return HistoricCollectionType.FIRST_TIME;
                }
                default: {
                    // CURRENT reaches this branch and gets ten minutes (600000 ms) before now. It
                    // does not unbox timePeriodInput, so a null input is fine.
                    return System.currentTimeMillis() - 600000L;
                }
            }
        } catch (Exception e) {
            HistoricCollectionType.LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }
}
