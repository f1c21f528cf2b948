/*
 * Describes a calendar-based schedule and turns it into a "Calendar" config row and a first run
 * time. The base class's getDataObject calls getConfigRow and getInitialScheduleTime, so both read
 * the SCHEDULE_ID and unit of time held by the base. This override replaces the base's stored
 * initial time. Fields left at -1 count as unset. The first run starts today at the configured
 * time of day and is narrowed by weekday, week-year, day of month and month, moving ahead a week,
 * month or year whenever the result is already past.
 */
package com.calvodex.ela.server.common.schedule.config;

import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Date;

import org.joda.time.DateTime;

public class CalendarScheduleImpl extends ELABaseScheduleImpl {

	/**
	 * Each constant's string is written unchanged to the REPEAT_FREQUENCY column.
	 */
	public enum RepeatFrequency {	
		DAILY("DAILY"), WEEKLY("WEEKLY"), MONTHLY("MONTHLY");
		String frequency = null;
		RepeatFrequency(String type){
			frequency =type;
		}
		public String getFrequency()
		{
			return frequency;
		}
	};

	private RepeatFrequency repeatFrequency = null;
	/**
	 * -1 means no weekday. 1 is Sunday, 2 to 7 map to Joda Monday to Saturday by subtracting one,
	 * and 8 or more is a mask decoded by CalendarRowConfig.
	 */
	private int dayOfWeek = -1;
	private int dateOfMonth = -1;
	private int monthOfYear = -1;
	/**
	 * Written to the config row only; the first-run calculation never reads it.
	 */
	private int yearOfDecade = -1;
	/**
	 * Counted in the unit from getUnitsOfTime; 0 is midnight.
	 */
	private long timeOfDay = 0L;
	private long week=-1L;
	private boolean useDateInReverse = false;


	public CalendarScheduleImpl(String scheduleName, String className) throws BaseStatusCode {
		this(scheduleName, className, "No description");
	}

	public CalendarScheduleImpl(String scheduleName, String className, String scheduleDescription) throws BaseStatusCode {
		super(scheduleName, className, scheduleDescription);
	}
	/**
	 * Throws status 7427 when validate fails, so the repeat frequency and unit of time must be set
	 * before the base builds its DataObject.
	 */
	@Override
	public Row getConfigRow() throws BaseStatusCode {
		if(validate()){
			Row row = new Row("Calendar");
			row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
			row.set("REPEAT_FREQUENCY", getRepeatFrequency().getFrequency());
			row.set("TIME_OF_DAY", getTimeOfDay());
			row.set("UNIT_OF_TIME", getUnitsOfTime().getCondnString());
			row.set("DAY_OF_WEEK", getDayOfWeek());
			row.set("WEEK", getWeek().longValue());
			row.set("DATE_OF_MONTH", getDateOfMonth());
			row.set("MONTH_OF_YEAR", getMonthOfYear());
			row.set("YEAR_OF_DECADE", getYearOfDecade());
			row.set("USE_DATE_IN_REVERSE", useDateInReverse());
			return row;
		}
		throw BaseStatusCode.getBaseStatusCode(7427);
	}

	public void setRepeatFrequency(RepeatFrequency repeatFrequency) {
		this.repeatFrequency = repeatFrequency;
	}

	public RepeatFrequency getRepeatFrequency() {
		return this.repeatFrequency;
	}

	public long getTimeOfDay() {
		return timeOfDay;
	}

	public void setTimeOfDay(long timeOfDay) {
		this.timeOfDay = timeOfDay;
	}

	public int getDayOfWeek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(int dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}


	public Long getWeek() {
		return week;
	}

	public void setWeek(long week) {
		this.week = week;
	}

	public int getDateOfMonth() {
		return dateOfMonth;
	}

	/**
	 * Values of 29 or more are stored as a count back from the month's end with the reverse flag
	 * set, e.g. 30 becomes 1 and 29 becomes 2; smaller values, including -1, clear the flag.
	 */
	public void setDateOfMonth(int dateOfMonth) {
		if(dateOfMonth >=29){
			dateOfMonth = 31 - dateOfMonth;
			setUseDateInReverse(true);
		}
		else{
			setUseDateInReverse(false);
		}
		this.dateOfMonth = dateOfMonth;
	}

	public int getMonthOfYear() {
		return monthOfYear;
	}

	public void setMonthOfYear(int monthOfYear) {
		this.monthOfYear = monthOfYear;
	}

	public int getYearOfDecade() {
		return yearOfDecade;
	}

	public void setYearOfDecade(int yearOfDecade) {
		this.yearOfDecade = yearOfDecade;
	}

	public boolean useDateInReverse() {
		return useDateInReverse;
	}

	public void setUseDateInReverse(boolean useDateInReverse) {
		this.useDateInReverse = useDateInReverse;
	}

	/**
	 * Returns the current time when validate fails.
	 */
	@Override
	public Date getInitialScheduleTime(){
		Date currentDate = new Date();
		if(!validate()){
			return currentDate;
		}
		Long currentMillis = System.currentTimeMillis();
		DateTime date =  new DateTime(currentDate);
		// time of day is stored in the configured unit; convert it to milliseconds
		switch(getUnitsOfTime()){
		case HOURS:
			// withMillisOfDay needs a value inside one day, so HOURS must be 0 to 23, MINUTES 0 to
			// 1439 and SECONDS 0 to 86399; e.g. 9 HOURS gives 32,400,000 ms, which is 09:00 today.
			date = date.withMillisOfDay(new Long(getTimeOfDay()).intValue() * 3600000);
			break;
		case MINUTES:
			date = date.withMillisOfDay(new Long(getTimeOfDay()).intValue() * 60000);
			break;
		case SECONDS:
			date = date.withMillisOfDay(new Long(getTimeOfDay()).intValue() * 1000);
			break;
		default :
			break;	
		}
		if(getDayOfWeek() > 0){
			if(getDayOfWeek() == 1){
				date = date.withDayOfWeek(7);
			}
			else if(getDayOfWeek() >= 8){
				// Walks the decoded days in array order and takes the first one at or after
				// today's converted weekday whose time this week is not yet past; if none
				// qualifies, the first decoded day is used and the check below moves it a week
				// ahead.
				int[] daysOfWeekArray = CalendarRowConfig.decodeDaysOfWeekMask(getDayOfWeek());
				int currentDayOfWeek = date.getDayOfWeek();
				if(currentDayOfWeek == 1){
					currentDayOfWeek = 7;
				}
				else{
					currentDayOfWeek = currentDayOfWeek -1;
				}
				int i;
				for(i=0;i<daysOfWeekArray.length;i++){
					if(currentDayOfWeek <= daysOfWeekArray[i]){
						DateTime datecheck = null;
						if(daysOfWeekArray[i]+1 == 8){
							datecheck = date.withDayOfWeek(1);
						}
						else{
							datecheck =  date.withDayOfWeek(daysOfWeekArray[i]+1);
						}
						if(datecheck.getMillis() >= currentMillis){
							date = date.withDayOfWeek(datecheck.getDayOfWeek());
							break;
						}
					}
				}
				if(i == daysOfWeekArray.length){
					if(daysOfWeekArray[0]+1 == 8){
						date = date.withDayOfWeek(1);
					}
					else{
						date = date.withDayOfWeek(daysOfWeekArray[0]);
					}
				}
			}
			else{
				date = date.withDayOfWeek(getDayOfWeek() -1);
			}
			// withDayOfWeek stays inside the current Monday-based week, e.g. on Wednesday at 10:00
			// a Monday 09:00 target lands two days back and is moved to next Monday.
			if(date.getMillis() < currentMillis){
				date = date.plusWeeks(1);
			}

		}
		if(getWeek() > -1){
			// Replaces the week-based year with the stored value.
			date = date.withWeekyear(getWeek().intValue());
		}

		if(getDateOfMonth() > -1){
			if(useDateInReverse()){
				// Counts back from the current month's length: stored 1 gives the last day, e.g.
				// 30 in June, and stored 2 the day before.
				date = date.withDayOfMonth(date.getChronology().dayOfMonth().getMaximumValue(date.getMillis()) - (getDateOfMonth() -1));
			}
			else{	
				date = date.withDayOfMonth(getDateOfMonth());
			}
			if(date.getMillis() < currentMillis){
				// plusMonths keeps the day number, clamped to the new month's length, so a reverse
				// date is not recounted, e.g. 30 April becomes 30 May.
				date =date.plusMonths(1);
			}
		}
		if(getMonthOfYear() > -1){
			date = date.withMonthOfYear(getMonthOfYear());
			// Uses Joda month numbers 1 to 12; a month already past moves to the next year.
			if(date.getMillis() < currentMillis){
				date =date.plusYears(1);
			}
		}
		return date.toDate();
	}

	/**
	 * Checks only frequency and unit; every other field keeps its default when unset.
	 */
	private boolean validate(){
		if(getRepeatFrequency() == null || getUnitsOfTime() == null){
			return false;
		}
		return true;
	}
}
