/*
 * Stores a monthly schedule as a task-engine Calendar row for one day of the month and reads it
 * back into a Monthly. Row order matters: the base adds Schedule and Scheduled_Task, then this
 * class adds Calendar, then Task_Input.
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
import com.calvodex.dsp.schedule.objects.frequency.Monthly;

public  class MonthlyDataObject extends FrequencyDataObject
{
	public MonthlyDataObject(Schedule schedule)
	{
		this.schedule=schedule;
	}
	public MonthlyDataObject()
	{
		
	}
	@Override
	public DataObject generateTaskScheduler(Frequency frequency,DataObject dataObject) throws Exception
	{
		getCalendarObject(frequency);
		Monthly monthly=(Monthly)frequency;
		super.generateTaskScheduler(frequency, dataObject);
		CalendarRowConfig calRowConf = new CalendarRowConfig();
		calRowConf.setScheduleType("MONTHLY");
		calRowConf.setFirstDayOfWeek(7);
		calRowConf.setDates(new int[] {monthly.getSelectedMonthDay()});
		// The Calendar row's time uses selectedHour and selectedMinute, while Task_Input uses the
		// start hour and minute through getCalendarObject.
		calRowConf.setExecutionTime(monthly.getSelectedHour(), monthly.getSelectedMinute(), 0);
		calRowConf.setStartDateForMonthlySchedule(2, 1);
		
		Row calendarRow = calRowConf.toCalendarRow();
		// TIME_OF_DAY is overwritten as minutes since midnight. For example, 14:30 gives 14*60+30
		// = 870, which setFrequency splits back into 870/60 = 14 and 870%60 = 30.
		long timeOfDay=monthly.getSelectedHour()*60+monthly.getSelectedMinute();
		calendarRow.set("TIME_OF_DAY", timeOfDay);
		calendarRow.set("UNIT_OF_TIME", "Minutes");
		// Links the Calendar row to the schedule by copying column 1 of the Schedule row added by
		// the base call.
		calendarRow.set(1, dataObject.getFirstRow("Schedule").get(1));
		dataObject.addRow(calendarRow);
		
		super.CreateTaskInput(dataObject, monthly);	
		return dataObject;
	}
	public void setFrequency(Frequency freqency, Object scheduleId) throws Exception
	{
		Monthly monthly=(Monthly)freqency;
		Criteria criteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("Calendar", criteria);
		Row calendarRow = dataObject.getFirstRow("Calendar");
		monthly.setSelected(Boolean.TRUE);
		Long timeOfDay=(Long)calendarRow.get("TIME_OF_DAY");
		monthly.setSelectedHour((int)(timeOfDay/60));
		monthly.setSelectedMinute((int)(timeOfDay%60));
		// Column 7 of the Calendar row is read back as the month day.
		monthly.setSelectedMonthDay((int)calendarRow.get(7));
		super.setFrequency(monthly, scheduleId);
	}
}
