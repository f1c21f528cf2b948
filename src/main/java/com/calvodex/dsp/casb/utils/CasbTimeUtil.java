/*
 * Formats epoch-millisecond timestamps as text in a time zone and date pattern, and moves
 * calendars forward or back by whole days or weeks. The one- and two-argument overloads read the
 * technician's time zone (and, for formatDate, the configured pattern) and pass them to the
 * three-argument formatDate, which does the work.
 */
package com.calvodex.dsp.casb.utils;

import com.calvodex.dsp.casb.component.time.CasbDateFormat;
import com.calvodex.dsp.casb.component.time.CasbTechnicianTimeZone;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.logging.Logger;

public class CasbTimeUtil {

  private static final Logger LOGGER = Logger.getLogger("CPLogger");

    public static String formatDate(Long timeStamp, String TIMEZONE, String FORMAT) throws Exception {
        String date;
        // A zero timestamp becomes " - " instead of the 1970 epoch date; a null timestamp throws
        // when unboxed here.
        if (timeStamp == 0) {
            return " - ";
        } else {
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
            calendar.setTimeInMillis(timeStamp);
            Date createdDate = calendar.getTime();
            SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
            // Giving the formatter the zoned calendar makes the output use TIMEZONE instead of the
            // JVM default zone.
            formatter.setCalendar(calendar);
            date = formatter.format(createdDate);
            return date;
        }
    }

    public static String formatDate(Long timeStamp) throws Exception {
        String TIMEZONE = CasbTechnicianTimeZone.get();
        String FORMAT = CasbDateFormat.configured();
        return formatDate(timeStamp, TIMEZONE, FORMAT);
    }

    public static String formatData(Long timeStamp, String dataFormat) throws Exception {
        String TIMEZONE = CasbTechnicianTimeZone.get();
        return formatDate(timeStamp, TIMEZONE, dataFormat);
    }

    public static GregorianCalendar calendarAddDays(GregorianCalendar calendar,int numberOfDays){
    long currentZerothMillisecond= calendar.getTimeInMillis();
    long millisecondsInOneDay=86400L*1000l;
    // Adds a fixed 86,400,000 ms per day, e.g. 2 days adds 172,800,000 ms, so a daylight-saving
    // change moves the local hour.
    currentZerothMillisecond+=numberOfDays*millisecondsInOneDay;// adding number of days to get the current zeroth millisecond
    // The caller's calendar is changed in place and returned, not copied.
    calendar.setTimeInMillis(currentZerothMillisecond);// setting the current calendar with next zeroth milliseconds
    return calendar;
    }

    public static GregorianCalendar calendarAddWeeks(GregorianCalendar calendar,int numberOfWeeks){
    long currentZerothMillisecond= calendar.getTimeInMillis();
    long millisecondsInOneWeek=604800L*1000l;
    // One week is 604,800,000 ms; a negative count moves the calendar back.
    currentZerothMillisecond+=numberOfWeeks*millisecondsInOneWeek;// adding number of weeks to get the current zeroth millisecond
    calendar.setTimeInMillis(currentZerothMillisecond);// setting the current calendar with next zeroth milliseconds
    return calendar;
    }

}
