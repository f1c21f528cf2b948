/*
 * Lists the selectable calendar ranges, each pairing a label with a display key. A range is turned
 * into start and end epoch milliseconds by passing itself and a time zone to CalendarTimePack.
 * getCalendarRange maps a label back to its constant, and getAvailableRanges builds the JSON list
 * of labels and keys.
 */
package com.calvodex.ela.server.common.calendar;

import java.util.TimeZone;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public enum CalendarRanges
{
    TODAY("TODAY", "ember.today"),
    YESTERDAY("YESTERDAY", "ember.yesterday"),
    LAST_24_HOUR("LAST_24_HOUR", "ember.last.24.hrs"),
    LAST_7_DAYS("LAST_7_DAYS", "ember.last.seven.days"),
    LAST_30_DAYS("LAST_30_DAYS", "ember.last.thirty.days"),
    THIS_MONTH("THIS_MONTH", "ember.this.month"),
    LAST_MONTH("LAST_MONTH", "ember.last.month"),
    CUSTOM_RANGE("CUSTOM_RANGE", "ember.custom.range");

    private static final Logger LOGGER = Logger.getLogger( CalendarRanges.class.getName() );
    String rangeLabel;
    String i18nKey;

    CalendarRanges(String rangeLabel, String i18nKey) {
        this.rangeLabel = rangeLabel;
        this.i18nKey = i18nKey;
    }

    /**
     * Matches the exact, case-sensitive label, so "today" fails. An unknown or null label throws
     * IllegalArgumentException rather than returning null.
     */
    public static CalendarRanges getCalendarRange(String rangeLabel) {
        for (final CalendarRanges calendarRange : CalendarRanges.class.getEnumConstants()) {
            if (calendarRange.rangeLabel.equals(rangeLabel)) {
                return calendarRange;
            }
        }
        throw new IllegalArgumentException("Invalid calendar range");
    }

    public CalendarTimePack getTimePack( TimeZone timeZone)
    {
        // Each call reads the current clock, so two calls can give different windows. CUSTOM_RANGE
        // comes back with both times null.
        return new CalendarTimePack( timeZone,CalendarRanges.this).calculateAndGetTimePack();
    }

    public String getI18nKey()
    {
        return i18nKey;
    }

    public String getRangeLabel()
    {
        return rangeLabel;
    }

    /**
     * Entries follow declaration order, starting with TODAY. If a put fails, the error is logged
     * and the array built so far is returned.
     */
    public static JSONArray getAvailableRanges()
    {
        JSONArray availableRanges = new JSONArray();
        try
        {
            for (final CalendarRanges calendarRange : CalendarRanges.class.getEnumConstants())
            {
                JSONObject range = new JSONObject();
                range.put(CalendarConstants.CALENDAR_LABEL , calendarRange.rangeLabel);
                range.put("DISPLAY_KEY", calendarRange.i18nKey);
                availableRanges.put(range);
            }
        }
        catch(Exception ex)
        {
            LOGGER.info(ex.getMessage());
        }
        return  availableRanges;
    }
}
