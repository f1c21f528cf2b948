package com.calvodex.dsp.schedule.objects.frequency;

/**
 * Every few hours: the selected hour is the interval, in hours, of a periodic schedule.
 */
public class Hourly extends Frequency {

    public Hourly() {
        super("fap.ReportSchedulerHandler.Hourly", "fap.ReportSchedulerHandler.Hourly");
    }
}
