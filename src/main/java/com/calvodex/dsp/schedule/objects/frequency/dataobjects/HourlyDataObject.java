/*
 * Stores an hourly repeat as a Periodic row whose period is the selected number of hours, and
 * restores it from that row plus the shared Task_Input time.
 */
package com.calvodex.dsp.schedule.objects.frequency.dataobjects;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.framework.utils.CommonUtil;
import com.calvodex.dsp.schedule.objects.Schedule;
import com.calvodex.dsp.schedule.objects.frequency.Frequency;
import com.calvodex.dsp.schedule.objects.frequency.Hourly;

import java.sql.Timestamp;

public class HourlyDataObject extends FrequencyDataObject 
{
	public HourlyDataObject(Schedule schedule)
	{
		this.schedule=schedule;
	}
	
	@Override
	public DataObject generateTaskScheduler(Frequency frequency, DataObject dataObject) throws Exception 
	{
		Hourly hourly = (Hourly) frequency;
		// The base call must come first because it adds the Schedule row whose column 1 value the
		// Periodic row copies.
		super.generateTaskScheduler(frequency, dataObject);
	
		Row periodicRow=new Row("Periodic");
		periodicRow.set(1,dataObject.getFirstRow("Schedule").get(1));
		// Column 2 gets the timestamp built from the frequency's date, start hour and minute;
		// column 4 gets the hour count and column 5 the unit.
		periodicRow.set(2,new Timestamp(getCalendarObject(frequency).getTimeInMillis()));
		periodicRow.set(4, hourly.getSelectedHour());
		periodicRow.set(5, "Hours");		
		dataObject.addRow(periodicRow);
		super.CreateTaskInput(dataObject, hourly);		
		return dataObject;
	}
	public HourlyDataObject()
	{
		
	}
	public void setFrequency(Frequency freqency, Object scheduleId) throws Exception 
	{
		Hourly hourly = (Hourly)freqency;
		Criteria criteria = new Criteria(Column.getColumn("Periodic", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
		DataObject dataObject = CommonUtil.getPersistence().get("Periodic", criteria);
		Row periodicRow = dataObject.getFirstRow("Periodic");
		// TIME_PERIOD is read as a Long and narrowed to int before the base call restores the date
		// and time.
		hourly.setSelectedHour(((Long)periodicRow.get("TIME_PERIOD")).intValue());
		super.setFrequency(hourly, scheduleId);
	}
}
