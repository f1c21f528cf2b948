package com.calvodex.fap.reports.scheduler.frequency;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.reports.scheduler.ScheduleConstants;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Once, at the start time: only the task input's schedule time is set, with no repetition.
 */
public class OneTime extends Frequency {

    private static final String NAME = "onetime";

    public OneTime() {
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
        if (!frequencyData.optBoolean("testNow")) {
            Row taskInputRow = dataObj.getFirstRow("Task_Input");
            taskInputRow.set("SCHEDULE_TIME", new Timestamp(cal.getTimeInMillis()));
        }
    }

    /** The time the schedule runs (StartTime, in milliseconds); the first argument is the schedule id or a row holding it. */
    @Override
    public Map<String, Object> getDetails(Object schedule, Map<String, Object> defaultValueMap) throws Exception {
        Object scheduleId = schedule instanceof Row ? ((Row) schedule).get("SCHEDULE_ID") : schedule;
        defaultValueMap.put(ScheduleConstants.StartTime.name(), getTimeinMillis(getDate(scheduleId)));
        return defaultValueMap;
    }
}
