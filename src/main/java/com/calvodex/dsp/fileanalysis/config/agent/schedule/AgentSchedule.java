/*
 * Holds one data collection schedule read from a DataCollectionSchedules row and renders it as a
 * JSON string. The row constructor copies each column into a field. When an agent ID is given, it
 * also asks ScheduleStatusManager whether a scan should be started. toString writes the fields
 * back out under the keys the sync payload uses.
 */
package com.calvodex.dsp.fileanalysis.config.agent.schedule;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.fileanalysis.component.datacollection.ScheduleStatusManager;

import java.util.HashMap;

import org.json.JSONObject;

public class AgentSchedule {

    protected Long dayOfTheWeek;
    protected Long date;
    protected Long hour;
    protected Long minute;
    protected Long week;
    protected Long agentScheduleID;
    protected ScheduleFrequencyEnum scheduleFrequency;
    protected Long collectorId;
    protected HashMap inputObject;
    protected Long serverId;
    protected String scheduleName;
    protected Boolean isEnabled;
    protected Long radiobuttonValue;
    protected Long weekOfTheMonth;
    protected Boolean pauseDuringBusinessHours;
    protected Boolean initiateScan = false;

    public AgentSchedule(JSONObject agentScheduleObject) {
    }

    /**
     * Any exception, such as a SCHEDULE_FREQUENCY text that matches no enum constant name exactly
     * or a column of another type, is printed and ends the copying. Fields after the failing one
     * stay null and initiateScan stays false.
     */
    public AgentSchedule(Row row, Long agentId) {
        try {
            dayOfTheWeek = (Long) row.get("DAY_OF_THE_WEEK_COMPONENT");
            date = (Long) row.get("DATE_COMPONENT");
            hour = (Long) row.get("HOUR_COMPONENT");
            minute = (Long) row.get("MINUTE_COMPONENT");
            radiobuttonValue = (Long) row.get("RADIOBUTTON_VALUE");
            weekOfTheMonth = (Long) row.get("WEEK_OF_THE_MONTH_COMPONENT");
            scheduleFrequency = ScheduleFrequencyEnum.valueOf((String) row.get("SCHEDULE_FREQUENCY"));
            agentScheduleID = (Long) row.get("SCHEDULE_ID");
            serverId = (Long) row.get("SERVER_ID");
            collectorId = (Long) row.get("COLLECTOR_ID");
            scheduleName = (String) row.get("SCHEDULE_NAME");
            isEnabled = (Boolean) row.get("IS_ENABLED");
            pauseDuringBusinessHours = (Boolean) row.get("PAUSE_DURING_BUSINESS_HOURS");
            // With a null agent ID the scan check is skipped and initiateScan keeps its default of
            // false.
            if (agentId != null) {
                initiateScan = ScheduleStatusManager.checkIfScanNeeded(agentId, agentScheduleID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        // Fields that are null are left out of the output, since org.json drops a key put with a
        // null value.
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("dayoftheweek", this.dayOfTheWeek);
            jObj.put("date", this.date);
            jObj.put("hour", this.hour);
            jObj.put("minute", this.minute);
            // weekOfTheMonth is emitted under the key WEEK_COMPONENT.
            jObj.put("WEEK_COMPONENT", this.weekOfTheMonth);
            jObj.put("RADIOBUTTON_VALUE", this.radiobuttonValue);
            // A null frequency throws here; the exception is caught below, so the returned string
            // holds only the keys put before this line.
            jObj.put("schedule_frequency", this.scheduleFrequency.toString());
            jObj.put("SCHEDULE_ID", this.agentScheduleID);
            jObj.put("SERVER_ID", this.serverId);
            jObj.put("COLLECTOR_ID", this.collectorId);
            jObj.put("SCHEDULE_NAME", this.scheduleName);
            jObj.put("IS_ENABLED", this.isEnabled);
            jObj.put("PAUSE_DURING_BUSINESS_HOURS", this.pauseDuringBusinessHours);
            jObj.put("INITIATE_SCAN", initiateScan);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jObj.toString();
    }

}
