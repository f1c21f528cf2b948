package com.calvodex.ads.fw.onpremise.scheduler.config;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * A schedule that runs at a time of day (in the unit of time set) every day, week, month or
 * year.
 */
public class CalendarScheduleImpl extends BaseScheduleImpl {

    public enum RepeatFrequency {
        DAILY, WEEKLY, MONTHLY, YEARLY
    }

    private RepeatFrequency repeatFrequency = RepeatFrequency.DAILY;
    private long timeOfDay = 0L;
    private int dayOfWeek = -1;
    private int dateOfMonth = -1;

    public CalendarScheduleImpl(String scheduleName, String taskClass, String description) {
        super(scheduleName, taskClass, description);
    }

    public void setRepeatFrequency(RepeatFrequency repeatFrequency) {
        this.repeatFrequency = repeatFrequency;
    }

    public void setTimeOfDay(long timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    /**
     * The day a weekly schedule runs, 1 (Sunday) to 7 (Saturday).
     */
    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    /**
     * The date a monthly schedule runs; past the month's end it runs on the last day.
     */
    public void setDateOfMonth(int dateOfMonth) {
        this.dateOfMonth = dateOfMonth;
    }

    @Override
    protected void addScheduleRows(DataObject scheduleDO, Object scheduleId) throws Exception {
        Row calendarRow = new Row("Calendar");
        calendarRow.set("SCHEDULE_ID", scheduleId);
        calendarRow.set("REPEAT_FREQUENCY", repeatFrequency.name());
        calendarRow.set("TIME_OF_DAY", timeOfDay);
        calendarRow.set("UNIT_OF_TIME", unitOfTime.getUnit());
        calendarRow.set("DAY_OF_WEEK", dayOfWeek);
        calendarRow.set("DATE_OF_MONTH", dateOfMonth);
        scheduleDO.addRow(calendarRow);
    }
}
