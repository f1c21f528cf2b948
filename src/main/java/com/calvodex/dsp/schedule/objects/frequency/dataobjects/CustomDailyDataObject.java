/*
 * Turns a custom daily (Days) frequency into a task-engine calendar row and reads such a row back.
 * generateTaskScheduler lets the superclass fill taskDo first. It then builds a DAILY row holding
 * the time of day in minutes and the skip frequency, links it to the Schedule row, adds it and
 * creates task input. setFrequency loads the Calendar row by schedule id and undoes those
 * conversions onto the same Days object before handing off to the superclass.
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
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Days;

import java.util.Calendar;

public class CustomDailyDataObject extends FrequencyDataObject {
	
	public CustomDailyDataObject(){
		super();
	}
	public CustomDailyDataObject(Schedule schedule){
		this.schedule = schedule;
	}
    @Override
    public DataObject generateTaskScheduler(Frequency frequency, DataObject taskDo) throws Exception{

        Days dailyFrequency = (Days)frequency;
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        getCalendarObject(frequency);
        // Runs before the Schedule row is read from taskDo further down.
        super.generateTaskScheduler(frequency, taskDo);
        calRowConf.setScheduleType("DAILY");
        calRowConf.setExecutionTime(dailyFrequency.getSelectedHour(), dailyFrequency.getSelectedMinute(), 0);
        calRowConf.setStartDate(5, Calendar.MARCH, 1);
        // The row stores one less than the frequency's skip value and setFrequency adds the one
        // back, so a value of 3 is stored as 2.
        calRowConf.setSkipFrequency(frequency.getSkipFrequency()-1);
        Row calendarRow = calRowConf.toCalendarRow();
        // Minutes since midnight, for example 14:30 gives 14*60+30 = 870.
        long timeOfDay = ((dailyFrequency.getSelectedHour())*60) + (dailyFrequency.getSelectedMinute());
        calendarRow.set("TIME_OF_DAY",Long.valueOf(timeOfDay));
        calendarRow.set("UNIT_OF_TIME", "Minutes");
        // Copies column 1 of the first Schedule row into column 1 of the calendar row, tying the
        // row to that schedule.
        calendarRow.set(1, taskDo.getFirstRow("Schedule").get(1));
        taskDo.addRow(calendarRow);
        super.CreateTaskInput(taskDo, dailyFrequency);
        return taskDo;
    }
    @Override
    public void setFrequency(Frequency freqency, Object scheduleId) throws Exception {
    	Days dailyFrequency = (Days)freqency;
		Criteria scheduleIDCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
    	DataObject calendarRelatedObject = CommonUtil.getPersistence().get("Calendar", scheduleIDCriteria);
    	Row calendarRow = calendarRelatedObject.getFirstRow("Calendar");
    	// Only the first Calendar row matching the schedule id is read, and a null SKIP_FREQUENCY
    	// would fail on unboxing here.
    	dailyFrequency.setSkipFrequency((Integer)calendarRow.get("SKIP_FREQUENCY")+1);
    	Long timeOfDay = (Long)calendarRow.get("TIME_OF_DAY");
    	// Integer division and remainder reverse the packing, so 870 becomes hour 14 and minute
    	// 30.
    	dailyFrequency.setSelectedHour((int) (timeOfDay/60));
    	dailyFrequency.setSelectedMinute((int) (timeOfDay%60));
    	super.setFrequency(dailyFrequency, scheduleId);
    	
    }

}
