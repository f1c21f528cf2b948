/*
 * Holds shared string keys for calendar code: start and end times and dates, range label, time
 * filter value and type, session exclusion and date. CalendarRanges reads CALENDAR_LABEL.
 */
package com.calvodex.ela.server.common.calendar;

public class CalendarConstants
{
   public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";
	public static final String CALENDAR_LABEL = "CALENDAR_LABEL";
 	public static final String TIME_FILTER_VALUE = "TIME_FILTER_VALUE";
	public static final String TIME_FILTER_TYPE = "TIME_FILTER_TYPE";
	public static final String EXCLUDE_FROM_SESSION = "excludeFromSession";
	public static final String DATE = "DATE";
}
