/*
 * Describes a fixed-interval schedule and builds its "Periodic" config row. The base class's
 * getDataObject adds this row after the Schedule, Scheduled_Task and Task_Input rows. Dates are
 * formatted with the base class's shared DATEFORMAT. The row also carries the period, its unit and
 * the execute-immediately flag. getConfigRow throws status 7427 unless both a time period and a
 * unit of time are set.
 */
package com.calvodex.ela.server.common.schedule.config;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;

import java.util.Date;

public class PeriodicScheduleImpl extends ELABaseScheduleImpl {
	
	/**
	 * Defaults to construction time; if set to null, the START_DATE column is left unset.
	 */
	private Date startDate = new Date();
	private Date endDate = null;
	private Long timePeriod = null;
	
	
	public PeriodicScheduleImpl(String scheduleName, String className) throws BaseStatusCode {
		this(scheduleName, className, "No description");
	}
	
	/**
	 * With a task id, the base reuses that task instead of adding a TaskEngine_Task row, and no
	 * executor class name is kept.
	 */
	public PeriodicScheduleImpl(String scheduleName, Long taskID) throws BaseStatusCode {
		super(scheduleName, taskID, "No description");
	}

	public PeriodicScheduleImpl(String scheduleName, String className,
			String description) throws BaseStatusCode {
		super(scheduleName, className, description);
	}
	
	@Override
	public Row getConfigRow() throws BaseStatusCode {
		if(validate()){
			Row row = new Row("Periodic");
			row.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
			if(this.getStartDate() != null){
				row.set("START_DATE", DATEFORMAT.format(this.getStartDate()));
			}
			row.set("END_DATE", endDate == null ? null : DATEFORMAT.format(endDate));
			row.set("TIME_PERIOD", getTimePeriod());
			row.set("UNIT_OF_TIME", getUnitsOfTime().getCondnString());
			row.set("EXECUTE_IMMEDIATELY", isExecuteImediately());
			return row;
		}
		throw BaseStatusCode.getBaseStatusCode(7427);
	}
	
	private boolean validate(){
		if(getTimePeriod() == null || getUnitsOfTime() == null){
			return false;
		}
		return true;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	
	public Date getEndDate() {
		return endDate;
	}
	
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	
	public Long getTimePeriod() {
		return timePeriod;
	}
	
	public void setTimePeriod(Long timePeriod) {
		this.timePeriod = timePeriod;
	}
	

}
