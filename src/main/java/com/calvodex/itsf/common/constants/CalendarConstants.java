/*
 * String keys for a calendar entry's start and end time and date, its label, a date value and a
 * flag for excluding it from a session.
 */
package com.calvodex.itsf.common.constants;

public class CalendarConstants {

    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String CALENDAR_LABEL = "CALENDAR_LABEL";
    public static final String EXCLUDE_FROM_SESSION = "excludeFromSession";
    public static final String DATE = "DATE";

}
