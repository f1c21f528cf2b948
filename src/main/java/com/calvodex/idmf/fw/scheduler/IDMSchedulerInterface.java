package com.calvodex.idmf.fw.scheduler;

import org.json.JSONObject;

/**
 * IDMSchedulerHandler delegates to this interface, and schedules are addressed by their scheduler
 * config ID. The handler casts DAYS_OF_WEEK, DATES_OF_MONTH and MONTHS_OF_YEAR from
 * getSchedulerConfiguration to int[], so implementations must return those keys as int arrays.
 */
public interface IDMSchedulerInterface {
    /**
     * Creates a schedule to trigger a task one time only at the given time
     * @param oneTimeTaskParams
     */
    public void createOneTimeScheduler(JSONObject oneTimeTaskParams);
    /**
     * Creates a schedule to to trigger a task periodically according to given time interval
     * @param schedulerValues
     */
    public void createCalendarScheduler(JSONObject schedulerValues);

    /**
     * Get's scheduler information
     * @param scheduleID
     * @return
     */
    public JSONObject getSchedulerConfiguration(Long scheduleID);

    /**
     * Modify's the schedule of a particular task
     * @param scheduleConfigID
     * @param schedulerValues
     */
    public void updateScheduler(Long scheduleConfigID, JSONObject schedulerValues);

    /**
     * Deletes the schedule of a particular task
     * @param scheduleConfigID
     * @return
     */
    public boolean deleteScheduler(Long scheduleConfigID);

    /**
     * Enables disables a scheduler
     * @param scheduleConfigID
     * @param status true to enable or false to disable
     * @return
     */
    public boolean enableDisableScheduler(Long scheduleConfigID, boolean status);

}
