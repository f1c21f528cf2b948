/*
 * Works out a report's time window in epoch milliseconds and converts between epoch values and "dd
 * MM yyyy" text. getAuditPeriod reads FROM_TIME and TO_TIME from the request as epoch-millisecond
 * strings and shifts each through convertUTCToLocal. It falls back to the current month's bounds
 * when values are missing. It then writes the bounds back to the request as display strings and
 * into the query parameters as numbers.
 */
package com.calvodex.adssp.server.reports.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class AuditTimeUtil {

     /**
      * Sets the time to the calendar minimum for each field, 00:00:00.000.
      */
     private static void setStartTimeOfDay(Calendar calInstance) {
        calInstance.set(Calendar.HOUR_OF_DAY, calInstance.getMinimum(Calendar.HOUR_OF_DAY));
        calInstance.set(Calendar.MINUTE, calInstance.getMinimum(Calendar.MINUTE));
        calInstance.set(Calendar.SECOND, calInstance.getMinimum(Calendar.SECOND));
        calInstance.set(Calendar.MILLISECOND, calInstance.getMinimum(Calendar.MILLISECOND));
    }

    /**
     * Sets the time to the calendar maximum for each field, 23:59:59.999.
     */
    private static void setEndTimeOfDay(Calendar calInstance) {
        calInstance.set(Calendar.HOUR_OF_DAY, calInstance.getMaximum(Calendar.HOUR_OF_DAY));
        calInstance.set(Calendar.MINUTE, calInstance.getMaximum(Calendar.MINUTE));
        calInstance.set(Calendar.SECOND, calInstance.getMaximum(Calendar.SECOND));
        calInstance.set(Calendar.MILLISECOND, calInstance.getMaximum(Calendar.MILLISECOND));
    }

    /**
     * Mutates both arguments.
     */
    public static void getAuditPeriod(JSONObject requestObject, JSONObject queryInputParamsJSON) throws Exception {
        Calendar cal = Calendar.getInstance();
        long frmTime=0,toTime=cal.getTime().getTime();
        String fromTimeStr = requestObject.optString("FROM_TIME", null);
        String toTimeStr = requestObject.optString("TO_TIME", null);
        // If either bound is missing or empty, both are replaced. The end of today is taken before
        // the calendar moves to day 1. For example, a call on the 15th gives the 1st at
        // 00:00:00.000 through the 15th at 23:59:59.999.
        if ((fromTimeStr == null || "".equals(fromTimeStr)) || (toTimeStr == null || "".equals(toTimeStr))) {
            setEndTimeOfDay(cal);
            toTime = cal.getTime().getTime();
            cal.set(Calendar.DAY_OF_MONTH, 1);
            setStartTimeOfDay(cal);
            frmTime = cal.getTime().getTime();
        } else {
            Long toTimeLong = convertUTCToLocal(toTimeStr);
            Long fromTimeLong = convertUTCToLocal(fromTimeStr);
            // A null here comes only from an unparseable number, because getLong never returns
            // failure.
            if (toTimeLong == null) {
                cal.set(Calendar.DAY_OF_MONTH, cal.getMaximum(Calendar.DATE));
                setEndTimeOfDay(cal);
                toTime = cal.getTime().getTime();
            } else {
                toTime = toTimeLong;
            }
            if (fromTimeLong == null) {
                cal.set(Calendar.DAY_OF_MONTH, 1);
                setStartTimeOfDay(cal);
                frmTime = cal.getTime().getTime();
            } else {
                frmTime = fromTimeLong;
            }
        }
        // The request receives day-precision display text, while the query parameters keep the
        // exact milliseconds.
        requestObject.put("FROM_TIME", getDateString(frmTime));
        requestObject.put("TO_TIME", getDateString(toTime));
        queryInputParamsJSON.put("FROM_TIME", frmTime);
        queryInputParamsJSON.put("TO_TIME", toTime);
    }

    public static long getLong(String dateString) {
        return getLong(dateString, "dd MM yyyy");
    }

    public static long getLong(String dateString, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.parse(dateString).getTime();
        } catch (Exception e) {
            e.printStackTrace();
            return System.currentTimeMillis();
        }
    }

    public static String getDateString(long time) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MM yyyy");
            return sdf.format(new Date(time));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only if formatting threw.
        return null;
    }

    /**
     * Utility to convert UTC time to local time
     *
     * @param time epoch milliseconds as a string
     * @return the converted time in milliseconds, or null if it could not be parsed
     */
    public static Long convertUTCToLocal(String time) {
        SimpleDateFormat sdfmad = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Long longVal = null;
        try {
            SimpleDateFormat sdfgmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdfgmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The epoch value is printed as UTC wall-clock text and reparsed by getLong in the
            // JVM's default zone, which shifts it by that zone's offset. For example, "0" becomes
            // "1970-01-01 00:00:00", which parses to -7200000 in a UTC+2 zone.
            String utcTime = sdfgmt.format(new Date(Long.parseLong(time)));
            String localZone = TimeZone.getDefault().getID();
            sdfmad.setTimeZone(TimeZone.getTimeZone(localZone));
            longVal = getLong(utcTime, "yyyy-MM-dd HH:mm:ss");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return longVal;
    }

}
