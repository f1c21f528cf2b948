/*
 * Converts a custom weekly (Weeks) frequency to a WEEKLY task-engine calendar row and back.
 * generateTaskScheduler lets the superclass fill taskDo. It then writes the checked weekdays, the
 * time of day in minutes and the skip frequency into the row, links it to the Schedule row and
 * creates task input. setFrequency loads the row by schedule id, marks the frequency selected, and
 * rewrites every weekday checkbox, the skip frequency, the hour and the minute from it before
 * calling the superclass.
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
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.weeks.WeekDay;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.weeks.Weeks;

import java.util.Calendar;
import java.util.List;

public class CustomWeeklyDataObject extends FrequencyDataObject {
	
	public CustomWeeklyDataObject(Schedule schedule)
	{
		this.schedule = schedule;
	}
    @Override
    public DataObject generateTaskScheduler(Frequency frequency, DataObject taskDo) throws Exception
    {
        Weeks weeklyFrequency = (Weeks)frequency;
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        getCalendarObject(frequency);
        // Runs before the Schedule row is read from taskDo below.
        super.generateTaskScheduler(frequency, taskDo);
        calRowConf.setScheduleType("WEEKLY");
        // The weekday values come from the superclass helper, which builds them from the checkbox
        // list.
        calRowConf.setDaysOfWeek(getSelectedDaysOfWeek(weeklyFrequency.getWeekDaysList()));
        calRowConf.setExecutionTime(weeklyFrequency.getSelectedHour(), weeklyFrequency.getSelectedMinute(), 0);
        calRowConf.setStartDate(5, Calendar.MARCH, 1);
        // Stored one lower than the user's value, so a repeat of every 2 weeks is saved as 1.
        calRowConf.setSkipFrequency(frequency.getSkipFrequency()-1);
        Row calendarRow = calRowConf.toCalendarRow();
        // Minutes since midnight, for example 8:15 gives 495.
        long timeOfDay = ((weeklyFrequency.getSelectedHour())*60) + (weeklyFrequency.getSelectedMinute());
        calendarRow.set("TIME_OF_DAY",Long.valueOf(timeOfDay));
        calendarRow.set("UNIT_OF_TIME", "Minutes");
        // Copies column 1 of the Schedule row into column 1 of the calendar row.
        calendarRow.set(1, taskDo.getFirstRow("Schedule").get(1));
        taskDo.addRow(calendarRow);
        super.CreateTaskInput(taskDo, weeklyFrequency);
        return taskDo;
    }
    public CustomWeeklyDataObject(){
    	super();
    }
    /*This Method is initiated for weekly Custom frequency change. This method sets the fetched 
     * values of weekly clear view details from calendar table to the Weeks clear view object.*/
    @Override
    public void setFrequency(Frequency freqency, Object scheduleId) throws Exception {
    	Weeks weeklyFrequency = (Weeks)freqency;
		Criteria scheduleIDCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
    	DataObject calendarRelatedObject = CommonUtil.getPersistence().get("Calendar", scheduleIDCriteria);
    	Row calendarRow = calendarRelatedObject.getFirstRow("Calendar");
    	// Wraps the row so its days of week can be read as an int array.
    	CalendarRowConfig cal = new CalendarRowConfig(calendarRow);
    	weeklyFrequency.setSelected(Boolean.TRUE);
    	int [] ret = cal.getDaysOfWeek();
    	List<Integer> intList = convertIntArrayToList(ret);
    	List<WeekDay> weekDaysList = weeklyFrequency.getWeekDaysList();
    	for(WeekDay weekday: weekDaysList ){
    		// Each checkbox is overwritten: it is true only when the day's OBJECT_ID is among the
    		// stored days, so earlier ticks do not survive.
    		weekday.setCheckbox_Value(intList.contains(weekday.getOBJECT_ID()));
    	}
    	// Adds back the one subtracted when the row was built.
    	weeklyFrequency.setSkipFrequency((Integer)calendarRow.get("SKIP_FREQUENCY")+1);
    	Long timeOfDay = (Long)calendarRow.get("TIME_OF_DAY");
    	// 495 splits back into hour 8 and minute 15.
    	weeklyFrequency.setSelectedHour((int) (timeOfDay/60));
    	weeklyFrequency.setSelectedMinute((int) (timeOfDay%60));
    	super.setFrequency(weeklyFrequency, scheduleId);
    }
}
