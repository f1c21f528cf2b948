package com.calvodex.ads.fw.onpremise.scheduler.config;

import java.sql.Timestamp;
import java.util.Date;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * A schedule that runs every time period (in the unit of time set) from its start date, up to its
 * end date when one is set. A start equal to the end runs once.
 */
public class PeriodicScheduleImpl extends BaseScheduleImpl {

    private long timePeriod = 1L;
    private Date startDate;
    private Date endDate;
    private boolean executeImmediately = false;

    public PeriodicScheduleImpl(String scheduleName, String taskClass, String description) {
        super(scheduleName, taskClass, description);
    }

    public void setTimePeriod(long timePeriod) {
        this.timePeriod = timePeriod;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setExecuteImmediately(boolean executeImmediately) {
        this.executeImmediately = executeImmediately;
    }

    @Override
    protected void addScheduleRows(DataObject scheduleDO, Object scheduleId) throws Exception {
        Row periodicRow = new Row("Periodic");
        periodicRow.set("SCHEDULE_ID", scheduleId);
        periodicRow.set("TIME_PERIOD", timePeriod);
        periodicRow.set("UNIT_OF_TIME", unitOfTime.getUnit());
        periodicRow.set("START_DATE", startDate == null ? null : new Timestamp(startDate.getTime()));
        periodicRow.set("END_DATE", endDate == null ? null : new Timestamp(endDate.getTime()));
        periodicRow.set("EXECUTE_IMMEDIATELY", executeImmediately);
        scheduleDO.addRow(periodicRow);
    }
}
