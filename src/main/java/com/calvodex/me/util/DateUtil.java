package com.calvodex.me.util;

import java.sql.Timestamp;
import java.util.Date;

/**
 * Conversions between dates and the timestamp text kept in database columns
 * ("yyyy-MM-dd HH:mm:ss[.f]").
 */
public class DateUtil {

    public static String DateToTimestamp(Date date) {
        return new Timestamp(date.getTime()).toString();
    }

    /**
     * Accepts timestamp text, or milliseconds since the epoch written as digits.
     */
    public static Date timestampToDate(String timestamp) {
        String value = timestamp.trim();
        if (value.matches("-?\\d+")) {
            return new Date(Long.parseLong(value));
        }
        return new Date(Timestamp.valueOf(value).getTime());
    }

    /**
     * A duration in milliseconds as HH:mm:ss, e.g. 3723000 gives "01:02:03".
     */
    public static String millisecondsToTime(long millis) {
        long seconds = millis / 1000;
        return String.format("%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }
}
