/*
 * Stores a weekly schedule as a task-engine Calendar row for one weekday and rebuilds a Weekly
 * from it, using the same row order as the monthly variant. A weekday is written as a 1-based
 * position in the frequency's list and read back as a WeekDays ordinal.
 */
package com.calvodex.dsp.schedule.objects.frequency.dataobjects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.schedule.objects.Schedule;
import com.calvodex.dsp.schedule.objects.frequency.Frequency;
import com.calvodex.dsp.schedule.objects.frequency.WeekDays;
import com.calvodex.dsp.schedule.objects.frequency.Weekly;

public class WeeklyDataObject extends FrequencyDataObject 
{
	/**
	 * Returns the zero-based enum position of a WeekDays name; valueOf throws on a name that is
	 * not a constant.
	 */
	private int getSelectedWeekintValue(String selectedWeek) throws Exception
	{
		WeekDays day = WeekDays.valueOf(selectedWeek);
		return day.ordinal();
	}
	public WeeklyDataObject(Schedule schedule)
	{
		this.schedule=schedule;
	}
	/**
	 * Inverse of the lookup above; an ordinal outside the enum throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String getWeekDayByOrdinal(int ordinal) throws Exception
	{
		return WeekDays.values()[ordinal].toString();
	}
	public WeeklyDataObject()
	{
		
	}
	
	@Override
	public DataObject generateTaskScheduler(Frequency frequency,DataObject dataObject) throws Exception
	{
		Weekly weekly=(Weekly)frequency;
		getCalendarObject(frequency);
		super.generateTaskScheduler(frequency, dataObject);
		
		CalendarRowConfig calRowConf = new CalendarRowConfig();
		calRowConf.setScheduleType("WEEKLY");
		
		// Position of the selected weekday in the frequency's own list, made 1-based below. The
		// third entry gives 2 and is written as 3; a weekday missing from the list gives -1 and is
		// written as 0.
		int dayOfweek=weekly.getWeekdays().indexOf(weekly.getSelectedWeekday());
		
		calRowConf.setDaysOfWeek(new int[]{dayOfweek+1});
		calRowConf.setExecutionTime(weekly.getSelectedHour(), weekly.getSelectedMinute(), 0);
		calRowConf.setStartDate(5, 2, 1);
		
		Row calendarRow = calRowConf.toCalendarRow();
		// Minutes since midnight, as in the monthly variant; setFrequency reverses it with
		// division and remainder by 60.
		long timeOfDay=weekly.getSelectedHour()*60+weekly.getSelectedMinute();
		calendarRow.set("TIME_OF_DAY", timeOfDay);
		calendarRow.set("UNIT_OF_TIME", "Minutes");
		calendarRow.set(1, dataObject.getFirstRow("Schedule").get(1));
		dataObject.addRow(calendarRow);

		super.CreateTaskInput(dataObject, weekly);	
		return dataObject;
		
	}

	@Override
	public void setFrequency(Frequency freqency, Object scheduleId) throws Exception 
	{
		Weekly weekly=(Weekly)freqency;
		Criteria criteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("Calendar", criteria);
		Row calendarRow = dataObject.getFirstRow("Calendar");
		weekly.setSelected(Boolean.TRUE);
		Long timeOfDay=(Long)calendarRow.get("TIME_OF_DAY");
		weekly.setSelectedHour((int)(timeOfDay/60));
		weekly.setSelectedMinute((int)(timeOfDay%60));
		// DAY_OF_WEEK minus one is used as a WeekDays ordinal, so the round trip holds only when
		// the weekday list is in enum order.
		weekly.setSelectedWeekday(getWeekDayByOrdinal((int)calendarRow.get("DAY_OF_WEEK")-1));
		super.setFrequency(weekly, scheduleId);
	}
}
