package com.calvodex.ads.fw.common.layout.customization;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The calendar periods a widget's duration can name (its value is sent as "duration"). Each
 * ends now, today's end, and starts at the period's first day.
 */
public enum CalendarRangeOffset {
    TODAY(1),
    YESTERDAY(2),
    THIS_WEEK(3),
    LAST_7_DAYS(4),
    THIS_MONTH(5),
    LAST_30_DAYS(6),
    THIS_YEAR(7);

    private final long value;

    CalendarRangeOffset(long value) {
        this.value = value;
    }

    public long getValue() {
        return this.value;
    }

    /**
     * The offset of the value; IllegalArgumentException for any other value.
     */
    public static CalendarRangeOffset getCalendarRangeOffset(long value) {
        for (CalendarRangeOffset offset : values()) {
            if (offset.value == value) {
                return offset;
            }
        }
        throw new IllegalArgumentException("Invalid calendar range offset " + value);
    }

    /**
     * The values of all offsets, in order; a new list each call.
     */
    public static ArrayList<Long> getAllOffsetValues() {
        ArrayList<Long> offsetValues = new ArrayList<Long>();
        for (CalendarRangeOffset offset : values()) {
            offsetValues.add(offset.value);
        }
        return offsetValues;
    }

    /**
     * The period in the default time zone, from its first millisecond to the last millisecond of
     * its last day (of yesterday for YESTERDAY, of today otherwise).
     */
    public DateRange getDateRange() {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);
        switch (this) {
            case YESTERDAY:
                start.add(Calendar.DAY_OF_MONTH, -1);
                end.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case THIS_WEEK:
                start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
                if (start.getTimeInMillis() > end.getTimeInMillis() - 1) {
                    start.add(Calendar.WEEK_OF_YEAR, -1);
                }
                break;
            case LAST_7_DAYS:
                start.add(Calendar.DAY_OF_MONTH, -6);
                break;
            case THIS_MONTH:
                start.set(Calendar.DAY_OF_MONTH, 1);
                break;
            case LAST_30_DAYS:
                start.add(Calendar.DAY_OF_MONTH, -29);
                break;
            case THIS_YEAR:
                start.set(Calendar.DAY_OF_YEAR, 1);
                break;
            default:
                break;
        }
        return new DateRange(start.getTimeInMillis(), end.getTimeInMillis() - 1);
    }

    /**
     * A period in epoch milliseconds, both ends included.
     */
    public static class DateRange {

        private final long startTime;
        private final long endTime;

        public DateRange(long startTime, long endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public long getStartTime() {
            return this.startTime;
        }

        public long getEndTime() {
            return this.endTime;
        }
    }
}
