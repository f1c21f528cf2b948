package com.calvodex.fap.reports.scheduler;

/**
 * Names of the scheduled-report settings, as the keys of the maps and JSON the scheduler screens
 * exchange (by name()), the frequencies, and the task that runs the reports.
 */
public enum ScheduleConstants {
    ReportScheduler,
    FREQUENCY, selectedFrequency, defaultFrequency,
    Onetime, Hourly, Weekly, Monthly,
    StartTime, OBJECT_ID, OBJECT_NAME, CHECKBOX_VALUE,
    weekDaysList, weekNumbersList, yearMonthList, daysList, selectedDay,
    schedule_name, description, fileFormat, storagePath, isZipFile,
    mailSettingsEnabled, mailAddress, mailSubject, mailContent, sendingOptions
}
