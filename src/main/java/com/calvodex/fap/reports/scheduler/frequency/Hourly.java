package com.calvodex.fap.reports.scheduler.frequency;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.reports.scheduler.ScheduleConstants;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every hour, at the minute of the start time: a Periodic schedule of one hour that starts at the
 * start time.
 */
public class Hourly extends Frequency {

    private static final String NAME = "hourly";

    public Hourly() {
        super(NAME);
    }

    @Override
    public void loadDetails() {
    }

    @Override
    public Map<String, Object> getDefaultValues() {
        return new HashMap<String, Object>();
    }

    @Override
    public void setDetails(JSONObject frequencyData, DataObject dataObj) throws Exception {
        Calendar cal = getDate(Long.valueOf(frequencyData.getLong(ScheduleConstants.StartTime.name())));
        Timestamp start = new Timestamp(cal.getTimeInMillis());
        if (!frequencyData.optBoolean("testNow")) {
            Row taskInputRow = dataObj.getFirstRow("Task_Input");
            taskInputRow.set("SCHEDULE_TIME", start);
        }
        Row periodicRow = new Row("Periodic");
        periodicRow.set("SCHEDULE_ID", dataObj.getRow("Schedule").get("SCHEDULE_ID"));
        periodicRow.set("START_DATE", start);
        periodicRow.set("TIME_PERIOD", 1L);
        periodicRow.set("UNIT_OF_TIME", "Hours");
        dataObj.addRow(periodicRow);
    }

    /** The schedule's start time (StartTime, in milliseconds); the first argument is the schedule id or a row holding it. */
    @Override
    public Map<String, Object> getDetails(Object schedule, Map<String, Object> defaultValueMap) throws Exception {
        Object scheduleId = schedule instanceof Row ? ((Row) schedule).get("SCHEDULE_ID") : schedule;
        defaultValueMap.put(ScheduleConstants.StartTime.name(), getTimeinMillis(getDateObject(scheduleId)));
        return defaultValueMap;
    }

    /** The next time the schedule runs, from its task input. */
    public Date getDateObject(Object scheduleId) throws Exception {
        return getDate(scheduleId);
    }
}
