/*
 * Builds and reads back the persistence rows that register a report schedule with the task engine,
 * and is the base for the hourly, weekly and monthly variants. generateTaskScheduler adds a
 * Schedule row and a Scheduled_Task row to the caller's data object. Subclasses then add their own
 * timing row and finish with CreateTaskInput, which needs the Schedule row to be present already.
 * setFrequency goes the other way: it loads the Task_Input row for a schedule id and copies its
 * time back into a Frequency. The schedule field must be set before generating, since it is read
 * without a null check.
 */
package com.calvodex.dsp.schedule.objects.frequency.dataobjects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.framework.utils.SchedulerUtil;
import com.calvodex.dsp.schedule.objects.Schedule;
import com.calvodex.dsp.schedule.objects.exceptions.ScheduleValidationException;
import com.calvodex.dsp.schedule.objects.frequency.Frequency;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.weeks.WeekDay;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public abstract  class FrequencyDataObject 
{
	/**
	 * Task name resolved through SchedulerUtil.getTaskID for both the Scheduled_Task and the
	 * Task_Input rows, so both rows point at the same task.
	 */
	protected String task_name="DspReportScheduler";
	protected Schedule schedule;
	
	/**
	 * Keeps the day, seconds and milliseconds of the selected date but replaces its hour and
	 * minute. For example, a selected date at 09:15:30 with start hour 14 and minute 5 gives
	 * 14:05:30 on that day, in the default time zone.
	 */
	protected Calendar getCalendarObject(Frequency frequency) throws Exception
	{
		Calendar c = Calendar.getInstance();
    	c.setTimeInMillis(frequency.getSelectedDate());   	
    	c.set(Calendar.HOUR_OF_DAY, frequency.getStartHour());
    	c.set(Calendar.MINUTE,frequency.getStartMinute());
    	return c;
	}
	protected List<Integer> convertIntArrayToList(int input[])
	{
		List<Integer> list=new ArrayList<>();
		for(int i:input)
		{
			list.add(i);
		}
		return list;
	}
	protected Row getTaskInputRow(Object scheduleId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("Task_Input", criteria);
		return dataObject.getFirstRow("Task_Input");
	}
	/**
	 * Reads SCHEDULE_ID from the Schedule row already in dataObj, so generateTaskScheduler must
	 * have run first.
	 */
	protected void CreateTaskInput(DataObject dataObj, Frequency frequency) throws Exception
	{
		Row taskInputRow = new Row("Task_Input");
		Row schRow = dataObj.getRow("Schedule");
		taskInputRow.set("TASK_ID", SchedulerUtil.getTaskID(getTask_name()));
		taskInputRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
		// A test run is queued 120000 ms (two minutes) from now instead of at the configured start
		// time.
		if(schedule.isTestNow()==true)
		{
			taskInputRow.set("SCHEDULE_TIME", new Timestamp(System.currentTimeMillis() + 2 * 60 * 1000));
		}
		else
		{
			taskInputRow.set("SCHEDULE_TIME",new Timestamp(getCalendarObject(frequency).getTimeInMillis()));
		}
		dataObj.addRow(taskInputRow);
	}
	protected void createScheduledTask(DataObject schDo) throws Exception
	{
		Row taskRow = new Row("Scheduled_Task");
		Row schRow = schDo.getRow("Schedule");
		taskRow.set("ADMIN_STATUS", 3);
		taskRow.set("AUDIT_FLAG", true);
		taskRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
		taskRow.set("SCHEDULE_MODE", 1);
		taskRow.set("TASK_ID", SchedulerUtil.getTaskID(getTask_name()));
		taskRow.set("TRANSACTION_TIME", -1);
		schDo.addRow(taskRow);
	}
	
	public DataObject generateTaskScheduler(Frequency frequency, DataObject data) throws Exception
	{
		Row scheduleRow=new Row("Schedule");
		scheduleRow.set(2,schedule.getScheduleName().trim());
		scheduleRow.set("DESCRIPTION",schedule.getDescription());
		data.addRow(scheduleRow);
		// The id is read back after addRow and stored on the frequency's schedule;
		// createScheduledTask and the later rows copy the same value from this Schedule row.
		frequency.getSchedule().setSchedule_id(scheduleRow.get("SCHEDULE_ID"));
		createScheduledTask(data);
		return data;
	}
	
	public  void setFrequency(Frequency frequency,Object scheduleId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("Task_Input", criteria);
		Row taskInputRow = dataObject.getFirstRow("Task_Input");
		Timestamp timeStamp=(Timestamp)taskInputRow.get("SCHEDULE_TIME");
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeStamp.getTime());
		// The whole timestamp is kept as the selected date, so getCalendarObject later rebuilds
		// the same hour and minute from it.
		frequency.setSelectedDate(timeStamp.getTime());
		frequency.setStartHour(c.get(Calendar.HOUR_OF_DAY));
		frequency.setStartMinute(c.get(Calendar.MINUTE));
	}
	protected int[] getSelectedDaysOfWeek(List<WeekDay> weekDaysList) throws Exception
	{
		boolean nothingSelected=Boolean.TRUE;
		List<Integer> selectedWeekDaysList=new ArrayList<>();
		for(WeekDay weekDay:weekDaysList)
		{
			// A checked entry with OBJECT_ID 8 returns all seven days at once, whatever else is
			// checked. Otherwise the checked ids are returned in list order, and an empty or
			// all-unchecked list throws.
			if(weekDay.getOBJECT_ID()==8 && weekDay.getCheckbox_Value())
			{
				int ret[]={1,2,3,4,5,6,7};
				return ret;
			}
			if(weekDay.getCheckbox_Value())
			{
				nothingSelected=Boolean.FALSE;
				selectedWeekDaysList.add((int)weekDay.getOBJECT_ID());
			}
		}
		int[] ret=new int[selectedWeekDaysList.size()];
		Iterator<Integer> iterator=selectedWeekDaysList.iterator();
		for(int i=0;i<ret.length;i++)
		{
			ret[i]=iterator.next();
		}
		if(nothingSelected)
		{
			throw new ScheduleValidationException("Please select atleast one week");
		}
		return ret;
	}
	
	
	
	
	
	
	public Schedule getSchedule() {
		return schedule;
	}

	public String getTask_name() {
		return task_name;
	}

	public void setSchedule(Schedule schedule) {
		this.schedule = schedule;
	}

	public void setTask_name(String task_name) {
		this.task_name = task_name;
	}
	
	
}
