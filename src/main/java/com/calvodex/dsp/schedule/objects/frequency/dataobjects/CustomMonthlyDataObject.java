/*
 * Converts a custom monthly (Months) frequency to a MONTHLY task-engine calendar row and back. A
 * monthly schedule fires either on one chosen date of the month or on one chosen weekday within
 * one chosen week of the month. getDayOfMonthSelected, 1 or otherwise, picks which fields go into
 * the row. setFrequency reads the row by schedule id, uses DATE_OF_MONTH to tell the two modes
 * apart, and re-selects the matching list entries on the Months object. Skip frequency and time of
 * day are stored with the same offset and minute packing as the other frequency types.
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
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months.DayOfMonth;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months.DayOfWeek;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months.Months;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months.WeekOfMonth;

import java.util.Calendar;

public class CustomMonthlyDataObject extends FrequencyDataObject {
	
	public CustomMonthlyDataObject(){
		super();
	}
	public CustomMonthlyDataObject(Schedule schedule){
		this.schedule = schedule;
	}
    @Override
    public DataObject generateTaskScheduler(Frequency frequency, DataObject taskDo) throws Exception{
        Months monthlyFrequency = (Months)frequency;
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        getCalendarObject(frequency);
        // Runs before the Schedule row is read from taskDo below.
        super.generateTaskScheduler(frequency, taskDo);
        calRowConf.setScheduleType("MONTHLY");
        calRowConf.setExecutionTime(monthlyFrequency.getSelectedHour(), monthlyFrequency.getSelectedMinute(), 0);
        calRowConf.setStartDateForMonthlySchedule(Calendar.MARCH, 1);
        // Stored as one less than the user value; setFrequency adds one back.
        calRowConf.setSkipFrequency(frequency.getSkipFrequency()-1);
        // A value of 1 means date mode. Any other value falls to week-and-weekday mode, where one
        // week and one weekday go into the row.
        if(monthlyFrequency.getDayOfMonthSelected() == 1){
        	// The Object_Name of the chosen DayOfMonth is used as the numeric date, cast to int.
        	calRowConf.setDates(new int[]{(int) monthlyFrequency.getSelectedDayOfMonth().getObject_Name()});
        }
        else
        {
        	calRowConf.setWeeksOfMonth(new int[]{(monthlyFrequency.getSelectedWeekOfMonth().getMickeyValue())});
        	calRowConf.setDaysOfWeek(new int[] { (monthlyFrequency.getSelectedWeekOfMonth().getSelectedDayOfWeek().getMickeyValue())});
        }
        Row calendarRow = calRowConf.toCalendarRow();
        // Minutes since midnight, so 9:05 becomes 545.
        long timeOfDay = ((monthlyFrequency.getSelectedHour())*60) + (monthlyFrequency.getSelectedMinute());
        calendarRow.set("TIME_OF_DAY",Long.valueOf(timeOfDay));
        calendarRow.set("UNIT_OF_TIME", "Minutes");
        // Copies column 1 of the Schedule row into column 1 of the calendar row, linking the two.
        calendarRow.set(1, taskDo.getFirstRow("Schedule").get(1));
        taskDo.addRow(calendarRow);
        super.CreateTaskInput(taskDo, monthlyFrequency);
        return taskDo;
    }
    @Override
    public void setFrequency(Frequency freqency, Object scheduleId) throws Exception {
    	Months monthlyFrequency = (Months)freqency;
		Criteria scheduleIDCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
    	DataObject calendarRelatedObject = CommonUtil.getPersistence().get("Calendar", scheduleIDCriteria);
    	Row calendarRow = calendarRelatedObject.getFirstRow("Calendar");
    	//Need to set the selected Date of Month / WeekOfMonthSelected.
    	//Case:1. If selectedDate of Month is selected in user clear view.
    	//Case:2. If selectedDayofWeek is selected in user clear view.
    	//First we need to check the "DATE_OF_MONTH" column value in calendar table. If its -1, then WeekofMonth and selected Dayof week needs to be set, else selectedDate of month needs to be set
    	if((Integer)calendarRow.get("DATE_OF_MONTH") == -1){
    		// WEEK comes back as a Long and DAY_OF_WEEK as an Integer. Both are unboxed and
    		// narrowed so they can be compared with getMickeyValue.
    		int weekOfMonthint = (int) ((long)(Long)calendarRow.get("WEEK"));
    		int dayOfWeekint = (int)(Integer) calendarRow.get("DAY_OF_WEEK");
        	for(WeekOfMonth weekofMonth: monthlyFrequency.getWeekOfMonthList()){
    			if(weekofMonth.getMickeyValue() == weekOfMonthint){
    				for(DayOfWeek dayOfWeek: weekofMonth.getDayOfWeekList()){
    					if(dayOfWeek.getMickeyValue() == (int) dayOfWeekint){
    						weekofMonth.setSelectedDayOfWeek(dayOfWeek);
    						break;
    					}	
    				}
    				// The week is selected once its value matches, even if no weekday in its list
    				// matched. If no week matches, none is selected, but the mode is still set to
    				// 2 below.
    				monthlyFrequency.setSelectedWeekOfMonth(weekofMonth);
    			break;
    			}
    		}
    		monthlyFrequency.setDayOfMonthSelected(2);
    	}
    	else{
    		for(DayOfMonth dayOfMonth: monthlyFrequency.getDayOfMonthList()){
    			// Matches by Object_Name. getDayOfMonthSelected is not changed on this path.
    			if(dayOfMonth.getObject_Name() == (int)(Integer)calendarRow.get("DATE_OF_MONTH")){
    				monthlyFrequency.setSelectedDayOfMonth(dayOfMonth);
    				break;
    			}
    		}
    	}
    	monthlyFrequency.setSkipFrequency((Integer)calendarRow.get("SKIP_FREQUENCY")+1);
    	Long timeOfDay = (Long)calendarRow.get("TIME_OF_DAY");
    	// 545 splits back into hour 9 and minute 5.
    	monthlyFrequency.setSelectedHour((int) (timeOfDay/60));
    	monthlyFrequency.setSelectedMinute((int) (timeOfDay%60));
    	super.setFrequency(monthlyFrequency, scheduleId);
    	
    }


}
