/*
 * Turns epoch milliseconds into text with SimpleDateFormat patterns, optionally in a given time
 * zone or with the default format locale, and gives the start of today and whole-day differences.
 * Each formatting method builds its own formatter per call, so no formatter is shared between
 * threads. Without a time zone, the JVM's default zone applies.
 */
package com.calvodex.ads.fw.common.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Formatting of times given in milliseconds since the epoch.
 */
public class TimeUtil {

    /**
     * Pattern used when no format is given; for example, 0 millis in UTC gives 1970-01-01
     * 00:00:00.
     */
    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The start of today (00:00 in the server's time zone).
     */
    public static long getTodayEpoch() {
        // Calendar.getInstance uses the JVM default time zone, so the midnight returned depends on
        // the server's zone.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTimeInMillis();
    }

    public static long getcurrentTimeInMilliSec() {
        return System.currentTimeMillis();
    }

    public static String convertEpochToDate(String dateFormat, long millis) {
        return new SimpleDateFormat(dateFormat).format(new Date(millis));
    }

    public static String formatDate(long millis) {
        return convertEpochToDate(DEFAULT_FORMAT, millis);
    }

    public static String getMillisAsDateString(long millis, String dateFormat) {
        return convertEpochToDate(dateFormat, millis);
    }

    public static String getMillisAsDateString(long millis, String dateFormat, String timeZoneId) {
        // TimeZone.getTimeZone falls back to GMT for an unknown id; a null id keeps the default
        // zone.
        return getMillisAsDateString(millis, dateFormat, timeZoneId == null ? null : TimeZone.getTimeZone(timeZoneId));
    }

    public static String getMillisAsDateString(long millis, String dateFormat, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(dateFormat);
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(new Date(millis));
    }

    /**
     * Like {@link #getMillisAsDateString(long, String, TimeZone)}, with the month and day names of
     * the user's locale.
     */
    public static String getMillisAsUserLocaleDateString(long millis, String dateFormat, TimeZone timeZone) {
        SimpleDateFormat format = getUserLocaleDateFormatter(dateFormat);
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(new Date(millis));
    }

    public static SimpleDateFormat getUserLocaleDateFormatter(String dateFormat) {
        // Month and day names come from the JVM's default FORMAT locale.
        return new SimpleDateFormat(dateFormat, Locale.getDefault(Locale.Category.FORMAT));
    }

    /**
     * The time in the time zone, formatted with the TIME_FORMAT of the date format settings.
     */
    public static String convertToTimeZone(String timeZoneId, Timestamp time, JSONObject dateFormat) {
        // The pattern is TIME_FORMAT from the settings, or the default pattern when the settings
        // are null or lack that key.
        SimpleDateFormat format = new SimpleDateFormat(dateFormat == null ? DEFAULT_FORMAT : dateFormat.optString("TIME_FORMAT", DEFAULT_FORMAT));
        if (timeZoneId != null) {
            format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        return format.format(time);
    }

    /**
     * The whole days from the first time to the second.
     */
    public static long getDaysDifference(long from, long to) {
        // toDays truncates toward zero: 36 hours gives 1, and a second time 36 hours before the
        // first gives -1.
        return TimeUnit.MILLISECONDS.toDays(to - from);
    }
}
