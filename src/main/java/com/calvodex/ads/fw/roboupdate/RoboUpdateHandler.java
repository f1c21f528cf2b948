/*
 * Serves the robo update page. getAllUpdateHistory first marks downloaded patches up to the
 * running build as installed. It then reports the audit history together with the stored
 * auto-update settings. setSchedulerSettings checks and stores new settings, drops any existing
 * PatchUpdateSchedule, and creates a fresh daily schedule when updates are enabled. Both methods
 * answer with a one-object JSON array. Hours and minutes that are missing or not numeric fall back
 * to the stored product parameters, and then to 2 and 0.
 */
package com.calvodex.ads.fw.roboupdate;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.ads.fw.onpremise.roboupdate.patchupdater.PatchUpdateTask;
import com.calvodex.ads.fw.onpremise.scheduler.config.BaseScheduleImpl;
import com.calvodex.ads.fw.onpremise.scheduler.config.CalendarScheduleImpl;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * The robo update page: the update history and the automatic update schedule
 * (PatchUpdateSchedule, daily; product parameters AUTO_PATCHING_ENABLED, AUTO_PATCHING_HOURS,
 * AUTO_PATCHING_MINUTES).
 */
public class RoboUpdateHandler {

    private static final Logger LOGGER = Logger.getLogger(RoboUpdateHandler.class.getName());

    public static final String SCHEDULE_NAME = "PatchUpdateSchedule";
    public static final String ENABLED_PARAM = "AUTO_PATCHING_ENABLED";

    /**
     * A one-element array: {UPDATE_HISTORY: [audited updates, newest first], AUTO_PATCHING_ENABLED,
     * HOURS, MINUTES, BUILD_NUMBER}.
     */
    public static JSONArray getAllUpdateHistory(HttpServletRequest request) {
        String productName = CommonUtil.getProductName();
        // This runs before the history is read, so patches installed by a restart already show as
        // SUCCESS.
        RoboUpdateUtil.updateInstalledPatches();
        JSONObject details = new JSONObject();
        details.put("UPDATE_HISTORY", RoboUpdateUtil.getUpdateHistory(productName));
        // parseBoolean gives false for a null or any value other than "true", ignoring case.
        details.put(ENABLED_PARAM, Boolean.parseBoolean(CommonUtil.getProductParamValue(ENABLED_PARAM)));
        details.put("HOURS", getInt("AUTO_PATCHING_HOURS", 2));
        details.put("MINUTES", getInt("AUTO_PATCHING_MINUTES", 0));
        details.put("BUILD_NUMBER", com.calvodex.ads.fw.roboupdate.process.RoboUpdateProcessUtil.getBuildNumber());
        return new JSONArray().put(details);
    }

    /**
     * Saves the request's AUTO_PATCHING_ENABLED, HOURS (0-23) and MINUTES (0-59) and sets the
     * schedule to match; answers [{STATUS: SUCCESS|FAILURE}].
     */
    public static JSONArray setSchedulerSettings(HttpServletRequest request) {
        JSONObject status = new JSONObject();
        try {
            // A missing parameter turns automatic patching off.
            boolean enabled = Boolean.parseBoolean(request.getParameter(ENABLED_PARAM));
            // A blank or non-numeric HOURS keeps the stored value, so only out-of-range numbers
            // are rejected by the check below.
            int hours = parse(request.getParameter("HOURS"), getInt("AUTO_PATCHING_HOURS", 2));
            int minutes = parse(request.getParameter("MINUTES"), getInt("AUTO_PATCHING_MINUTES", 0));
            if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
                throw new IllegalArgumentException("Invalid update time " + hours + ":" + minutes);
            }
            // The parameters are saved before the schedule is touched. If a schedule step then
            // throws, the new settings stay stored even though STATUS is FAILURE.
            CommonUtil.setProductParamValue(ENABLED_PARAM, String.valueOf(enabled));
            CommonUtil.setProductParamValue("AUTO_PATCHING_HOURS", String.valueOf(hours));
            CommonUtil.setProductParamValue("AUTO_PATCHING_MINUTES", String.valueOf(minutes));
            Long scheduleId = SchedulerUtil.getScheduleID(SCHEDULE_NAME);
            // The old schedule is always removed first. Disabling therefore leaves no schedule,
            // and enabling again does not create a duplicate.
            if (scheduleId != null) {
                SchedulerUtil.getScheduler().removeSchedule(scheduleId);
            }
            if (enabled) {
                CalendarScheduleImpl schedule = new CalendarScheduleImpl(SCHEDULE_NAME, PatchUpdateTask.class.getName(), "Downloads and installs new service packs");
                schedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.DAILY);
                // Time of day in seconds after midnight; for example, 2:30 gives 2*3600 + 30*60 =
                // 9000.
                schedule.setTimeOfDay(hours * 3600L + minutes * 60L);
                schedule.setUnitsOfTime(BaseScheduleImpl.UnitofTime.SECONDS);
                schedule.setSkipMissedSchedule(true);
                schedule.createSchedule();
            }
            status.put("STATUS", "SUCCESS");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Robo update schedule could not be saved", e);
            status.put("STATUS", "FAILURE");
            status.put("STATUS_MESSAGE", e.getMessage());
        }
        return new JSONArray().put(status);
    }

    private static int getInt(String param, int defaultValue) {
        return parse(CommonUtil.getProductParamValue(param), defaultValue);
    }

    private static int parse(String value, int defaultValue) {
        try {
            // Surrounding spaces are trimmed, so " 5 " parses as 5.
            return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
