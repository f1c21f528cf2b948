/*
 * Converts a plain Daily frequency to a DAILY task-engine calendar row and back. Unlike the custom
 * daily type, neither direction handles a skip frequency: only the time of day, packed as minutes
 * since midnight, is written and read. generateTaskScheduler fills taskDo through the superclass,
 * appends the row linked to the Schedule row and creates task input. setFrequency marks the
 * frequency selected and restores hour and minute from the Calendar row matching the schedule id.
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
import com.calvodex.dsp.schedule.objects.frequency.Daily;
import com.calvodex.dsp.schedule.objects.frequency.Frequency;

import java.util.Calendar;

public class DailyDataObject extends FrequencyDataObject {
	
	public DailyDataObject(Schedule schedule){
		this.schedule = schedule;
	}
	public DailyDataObject(){
		super();
	}
    @Override
    public DataObject generateTaskScheduler(Frequency frequency, DataObject taskDo) throws Exception{
    	
        // Called before the cast, so it receives the frequency as the base type.
        getCalendarObject(frequency);
    	
        Daily dailyFrequency = (Daily)frequency;
        // Runs before the Schedule row is read from taskDo below.
        super.generateTaskScheduler(frequency, taskDo);
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        calRowConf.setScheduleType(CalendarRowConfig.ScheduleType.DAILY);
        calRowConf.setExecutionTime(dailyFrequency.getSelectedHour(),dailyFrequency.getSelectedMinute(), 0);
        calRowConf.setStartDate(5, Calendar.MARCH, 1);
        Row calendarRow = calRowConf.toCalendarRow();
        // Minutes since midnight, for example 6:45 gives 405.
        long timeOfDay = ((dailyFrequency.getSelectedHour())*60) + (dailyFrequency.getSelectedMinute());
        calendarRow.set("TIME_OF_DAY",Long.valueOf(timeOfDay));
        calendarRow.set("UNIT_OF_TIME", "Minutes");
        // Copies column 1 of the Schedule row into column 1 of the calendar row.
        calendarRow.set(1, taskDo.getFirstRow("Schedule").get(1));
        taskDo.addRow(calendarRow);
        super.CreateTaskInput(taskDo, dailyFrequency);
        return taskDo;
    }
    @Override
    public void setFrequency(Frequency freqency, Object scheduleId) throws Exception {
    	Daily dailyFrequency = (Daily)freqency;
		Criteria scheduleIDCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
    	DataObject calendarRelatedObject = CommonUtil.getPersistence().get("Calendar", scheduleIDCriteria);
    	Row calendarRow = calendarRelatedObject.getFirstRow("Calendar");
    	dailyFrequency.setSelected(Boolean.TRUE);
    	// A missing TIME_OF_DAY would fail when unboxed in the division below.
    	Long timeOfDay = (Long)calendarRow.get("TIME_OF_DAY");
    	dailyFrequency.setSelectedHour((int) (timeOfDay/60));
    	// 405 splits back into hour 6 and minute 45.
    	dailyFrequency.setSelectedMinute((int) (timeOfDay%60));
    	super.setFrequency(dailyFrequency, scheduleId);
    	
    }


}
