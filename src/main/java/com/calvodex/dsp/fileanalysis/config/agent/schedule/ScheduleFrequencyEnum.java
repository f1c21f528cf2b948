/*
 * Schedule frequencies; names must match stored SCHEDULE_FREQUENCY text exactly.
 */
package com.calvodex.dsp.fileanalysis.config.agent.schedule;

public enum ScheduleFrequencyEnum {

    HourlyScheduler,
    DailyScheduler,
    WeeklyScheduler,
    MonthlyScheduler,
    Ondemand
}
