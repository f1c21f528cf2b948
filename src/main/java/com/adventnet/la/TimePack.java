package com.adventnet.la;

import com.adventnet.la.util.DateFormatUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A time range in a time zone. The range is given as start and end dates in the calendar format
 * of {@link DateFormatUtil#getCalendarDateformat()}, as a named period (Today, Yesterday,
 * LastHour, LastDay, LastWeek, LastMonth, Last_N_Days), or not at all, which is today up to now.
 */
public class TimePack {

    private static final Logger LOGGER = Logger.getLogger(TimePack.class.getName());

    private final TimeZone timeZone;
    private long startTime;
    private long endTime;

    public TimePack(TimeZone timeZone) {
        this("Today", timeZone);
    }

    public TimePack(String timeFrame, TimeZone timeZone) {
        this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();
        long now = System.currentTimeMillis();
        Calendar startOfDay = Calendar.getInstance(this.timeZone);
        startOfDay.setTimeInMillis(now);
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);
        this.endTime = now;
        String frame = timeFrame == null ? "Today" : timeFrame;
        if ("Yesterday".equalsIgnoreCase(frame)) {
            this.endTime = startOfDay.getTimeInMillis() - 1;
            startOfDay.add(Calendar.DATE, -1);
            this.startTime = startOfDay.getTimeInMillis();
        } else if ("LastHour".equalsIgnoreCase(frame)) {
            this.startTime = now - 60L * 60 * 1000;
        } else if ("LastDay".equalsIgnoreCase(frame)) {
            this.startTime = now - 24L * 60 * 60 * 1000;
        } else if ("LastWeek".equalsIgnoreCase(frame)) {
            this.startTime = now - 7L * 24 * 60 * 60 * 1000;
        } else if ("LastMonth".equalsIgnoreCase(frame)) {
            this.startTime = now - 30L * 24 * 60 * 60 * 1000;
        } else if (frame.matches("Last_\\d+_Days")) {
            int days = Integer.parseInt(frame.split("_")[1]);
            this.startTime = now - days * 24L * 60 * 60 * 1000;
        } else {
            this.startTime = startOfDay.getTimeInMillis();
        }
    }

    /**
     * The range from the start date to the end date, both in the calendar format and read in
     * the time zone. The end date's whole second belongs to the range. A date that does not parse
     * gives today's range.
     */
    public TimePack(String startDate, String endDate, TimeZone timeZone) {
        this.timeZone = timeZone != null ? timeZone : TimeZone.getDefault();
        SimpleDateFormat format = new SimpleDateFormat(DateFormatUtil.getCalendarDateformat());
        format.setTimeZone(this.timeZone);
        try {
            this.startTime = format.parse(startDate).getTime();
            this.endTime = format.parse(endDate).getTime() + 999;
        } catch (ParseException e) {
            LOGGER.log(Level.WARNING, "Invalid range " + startDate + " - " + endDate + ", today is used");
            TimePack today = new TimePack(this.timeZone);
            this.startTime = today.startTime;
            this.endTime = today.endTime;
        }
    }

    public Long getStartTimeInLong() {
        return startTime;
    }

    public Long getEndTimeInLong() {
        return endTime;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public String getStartDate() {
        return DateFormatUtil.getCalendarDateString(new Date(startTime), timeZone);
    }

    public String getEndDate() {
        return DateFormatUtil.getCalendarDateString(new Date(endTime), timeZone);
    }

    public String getCurrentTime() {
        return DateFormatUtil.getCalendarDateString(new Date(), timeZone);
    }
}
