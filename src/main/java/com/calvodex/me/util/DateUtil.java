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
}
