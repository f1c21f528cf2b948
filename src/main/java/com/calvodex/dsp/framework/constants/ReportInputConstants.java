/*
 * Holds the string keys and values used to build and read report input settings, such as time
 * periods, custom ranges and folder, user and permission options, plus the MonitorType choices.
 */
package com.calvodex.dsp.framework.constants;

public final class ReportInputConstants {
	public static final String TIME_PERIOD = "TIME_PERIOD";
	public static final String INPUT_TYPE = "INPUT_TYPE";
	public static final String CUSTOM_RANGE = "CUSTOM_RANGE";
	public static final String DISPLAY_NAME = "DISPLAY_NAME";
	public static final String DEFAULT_TIME_PERIOD_ID = "DEFAULT_TIME_PERIOD_ID";
	public static final String LAST_7_DAYS = "Last_7_days";
	/**
	 * Its value names a 24-hour period, and that value is what gets matched.
	 */
	public static final String LAST_24_DAYS = "Last_24_hours";
	public static final String LAST_2_DAYS = "Last_2_Days";
	// Input Type values for TIME PERIOD
	public static final String NORMAL_LIST = "NORMAL_LIST";
	public static final String CUSTOM_LIST = "CUSTOM_LIST";
	public static final String TIME_PERIOD_LIST = "TIME_PERIOD_LIST";
	public static final String DAYS = "DAYS";
	// Report Input Module
	public static final String REPORT_INPUT = "REPORT_INPUT";
	public static final String CUSTOM_PERIOD_NAME = "CUSTOM_PERIOD_NAME";
	public static final String MESSAGE = "MESSAGE";
	public static final String FROM = "FROM";
	public static final String TO = "TO";
	/**
	 * These three values are lower camel case, so they are distinct strings from the upper-case
	 * keys: CUSTOMTIMEPERIOD is "customTimePeriod" but CUSTOM_TIME_PERIOD is "CUSTOM_TIME_PERIOD".
	 */
	public static final String TIMEOBJECT = "timeObject";
	public static final String CUSTOMTIMEPERIOD = "customTimePeriod";
	public static final String INPUTOBJECT = "inputObject";
	public static final String TIME_PERIOD_ID = "TIME_PERIOD_ID";
	public static final String CUSTOM_TIME_PERIOD = "CUSTOM_TIME_PERIOD";
	
	public static final String SIZE = "SIZE";
	public static final String IS_SELECTED = "IS_SELECTED";
	public static final String FOLDERS = "FOLDERS";
	public static final String CUSTOMFOLDERS = "CUSTOMFOLDERS";
	public static final String SUBLEVEL = "SUBLEVEL";
	public static final String USERS = "USERS";
	public static final String PERMISSION = "PERMISSION";
	public static final String MONITORTYPE = "MONITORTYPE";
	/**
	 * The value has no underscore, so it differs from the constant's name.
	 */
	public static final String EMPTY_REPORT_IDS = "EMPTYREPORTIDS";
	
	public static final String OBJECT_NAME = "OBJECT_NAME";
	
	private ReportInputConstants(){
		//To avoid the instantiation
	}

	
	
	/**
	 * ordinal() and values() follow declaration order (UNKNOWN is 0, FOLDERS_ONLY is 3), so
	 * reordering or inserting constants changes those numbers.
	 */
	public enum MonitorType
	{
		UNKNOWN,
		FILES_AND_FOLDERS,
		FILES_ONLY,
		FOLDERS_ONLY;
	}


}
