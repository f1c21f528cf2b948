/*
 * Converts a custom yearly (Years) frequency to a YEARLY task-engine calendar row and back. A
 * yearly row uses the same date or week-and-weekday choice as a monthly one. It also carries the
 * set of checked months, which getSelectedMonthsValues gathers and rejects when empty.
 * setFrequency reads the row by schedule id and restores the date or week selection. It then ticks
 * each month checkbox from the row's months and restores skip frequency and time of day before
 * delegating to the superclass. setAllMonthsTrue serves only getSelectedMonthsValues.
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
import com.calvodex.dsp.schedule.objects.exceptions.ScheduleValidationException;
import com.calvodex.dsp.schedule.objects.frequency.Frequency;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months.DayOfMonth;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months.DayOfWeek;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months.WeekOfMonth;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Years.MonthOfYear;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Years.Years;

import java.util.ArrayList;
import java.util.List;

public class CustomYearlyDataObject extends FrequencyDataObject {
	
	public CustomYearlyDataObject(Schedule schedule){
		this.schedule = schedule;
	}
	public CustomYearlyDataObject(){
		super();
	}
    @Override
    public DataObject generateTaskScheduler(Frequency frequency, DataObject taskDo) throws Exception{
        Years yearlyFrequency = (Years)frequency;
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        getCalendarObject(frequency);
        // Runs before the Schedule row is read from taskDo below.
        super.generateTaskScheduler(frequency, taskDo);
        calRowConf.setScheduleType("YEARLY");
        calRowConf.setExecutionTime(yearlyFrequency.getSelectedHour(), yearlyFrequency.getSelectedMinute(), 0);
        calRowConf.setStartDateForYearlySchedule(1);
        // Stored one lower than the user's value; setFrequency adds the one back.
        calRowConf.setSkipFrequency(frequency.getSkipFrequency()-1);
        // Throws ScheduleValidationException before any row is built if no month is checked.
        calRowConf.setMonths(getSelectedMonthsValues(yearlyFrequency.getMonthOfYearList()));
        // A value of 1 selects date mode. Any other value writes one week of month and one weekday
        // instead.
        if(yearlyFrequency.getDayOfMonthSelected() == 1){
        	calRowConf.setDates(new int[]{yearlyFrequency.getSelectedDayOfMonth().getObject_Name()});
        }
        else{
        	calRowConf.setWeeksOfMonth(new int[]{(yearlyFrequency.getSelectedWeekOfMonth().getMickeyValue())});
        	calRowConf.setDaysOfWeek(new int[] { (yearlyFrequency.getSelectedWeekOfMonth().getSelectedDayOfWeek().getMickeyValue())});
        }
        Row calendarRow = calRowConf.toCalendarRow();
        // Minutes since midnight, for example 23:59 gives 1439.
        long timeOfDay = ((yearlyFrequency.getSelectedHour())*60) + (yearlyFrequency.getSelectedMinute());
        calendarRow.set("TIME_OF_DAY",Long.valueOf(timeOfDay));
        calendarRow.set("UNIT_OF_TIME", "Minutes");
        // Copies column 1 of the Schedule row into column 1 of the calendar row so the row belongs
        // to that schedule.
        calendarRow.set(1, taskDo.getFirstRow("Schedule").get(1));
        taskDo.addRow(calendarRow);
        super.CreateTaskInput(taskDo, yearlyFrequency);
        return taskDo;
    }
    /* This Method reads the yearly schedule details from the calendar table into the yearly Frequency
     * and then calls super.setFrequency.
     * Params: Freqeuency and scheduleID.
     */
    @Override
    public void setFrequency(Frequency freqency, Object scheduleId) throws Exception {
    	Years yearlyFrequency = (Years)freqency;
		Criteria scheduleIDCriteria = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
    	DataObject calendarRelatedObject = CommonUtil.getPersistence().get("Calendar", scheduleIDCriteria);
    	Row calendarRow = calendarRelatedObject.getFirstRow("Calendar");
    	// This wrapper is used only for getMonths further down; the other fields are read from the
    	// raw row.
    	CalendarRowConfig cal = new CalendarRowConfig(calendarRow);
    	// A value of -1 in DATE_OF_MONTH marks week-and-weekday mode.
    	if((Integer)calendarRow.get("DATE_OF_MONTH") == -1){
    		int weekOfMonthint = (int) ((long)(Long)calendarRow.get("WEEK"));
    		int dayOfWeekint = (int)(Integer) calendarRow.get("DAY_OF_WEEK");
        	for(WeekOfMonth weekofMonth: yearlyFrequency.getWeekOfMonthList()){
    			if(weekofMonth.getMickeyValue() == weekOfMonthint){
    				for(DayOfWeek dayOfWeek: weekofMonth.getDayOfWeekList()){
    					if(dayOfWeek.getMickeyValue() == (int) dayOfWeekint){
    						weekofMonth.setSelectedDayOfWeek(dayOfWeek);
    						break;
    					}	
    				}
    				// Selected even when no weekday matched. When no week matches, nothing is
    				// selected, yet the mode is still set to 2.
    				yearlyFrequency.setSelectedWeekOfMonth(weekofMonth);
    			break;
    			}
    		}
    		yearlyFrequency.setDayOfMonthSelected(2);
    	}
    	else{
    		for(DayOfMonth dayOfMonth: yearlyFrequency.getDayOfMonthList()){
    			// Matches by Object_Name; getDayOfMonthSelected is left as it was on this path.
    			if(dayOfMonth.getObject_Name() == (int)(Integer)calendarRow.get("DATE_OF_MONTH")){
    				yearlyFrequency.setSelectedDayOfMonth(dayOfMonth);
    				break;
    			}
    		}
    	}
    	int [] ret = cal.getMonths();
    	List<Integer> intList = convertIntArrayToList(ret);
    	List<MonthOfYear> monthOfYearsList = yearlyFrequency.getMonthOfYearList();
    	// Every month's checkbox is overwritten: it is true only if its OBJECT_ID appears among
    	// the row's months.
    	for(MonthOfYear monthOfYear: monthOfYearsList ){
    		monthOfYear.setCheckbox_Value(intList.contains(monthOfYear.getOBJECT_ID()));
    	}
    	// Adds back the one subtracted when the row was built.
    	yearlyFrequency.setSkipFrequency((Integer)calendarRow.get("SKIP_FREQUENCY")+1);
    	Long timeOfDay = (Long)calendarRow.get("TIME_OF_DAY");
    	yearlyFrequency.setSelectedHour((int) (timeOfDay/60));
    	// 1439 splits back into hour 23 and minute 59.
    	yearlyFrequency.setSelectedMinute((int) (timeOfDay%60));
    	super.setFrequency(yearlyFrequency, scheduleId);
    	
    }
    //This method returns the months values which are selected in UI
    private int[] getSelectedMonthsValues(List<MonthOfYear> monthOfYearList) throws Exception
    {
        // Unchecked entries are skipped, and each checked entry adds its getMickeyValue. A checked
        // entry whose OBJECT_ID is 12 discards what was gathered so far, replaces it with the
        // values from setAllMonthsTrue and ends the loop.
        boolean nothingSelected = Boolean.TRUE;
        List<Integer> monthOfYears = new ArrayList<Integer>();
        for(MonthOfYear monthOfYear : monthOfYearList)
        {
        	if(!monthOfYear.getCheckbox_Value()){
        		continue;
        	}
            //condition checks if all months are selected
            if (monthOfYear.getOBJECT_ID() == 12) {
            	monthOfYears = new ArrayList<>();
            	setAllMonthsTrue(monthOfYearList, monthOfYears);
            	break;
            }
            monthOfYears.add(monthOfYear.getMickeyValue());
        }

        int[] months = new int[monthOfYears.size()];
        for (int i = 0; i < months.length; i++) {
            // The flag turns false only when the array has at least one element, so it is just an
            // emptiness check. Two checked months give a length of 2 and no exception.
            nothingSelected = Boolean.FALSE;
            months[i] = monthOfYears.get(i);
        }

        if (nothingSelected) {
            throw new ScheduleValidationException(" Please select atleast one month");
        }

        return months;
    }
    private void setAllMonthsTrue(List<MonthOfYear> monthOfYearList, List<Integer> monthOfYears) throws Exception {
    	// Appends to the passed-in list the getMickeyValue of every entry, checked or not, except
    	// an entry whose value is 12.
    	for(MonthOfYear monthOfYear : monthOfYearList)
    	{
    		if(monthOfYear.getMickeyValue() == 12){
    			continue;
    		}
    		monthOfYears.add(monthOfYear.getMickeyValue());
    	}
    }

}
