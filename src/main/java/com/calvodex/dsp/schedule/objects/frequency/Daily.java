/*
 * Daily frequency option; its name and display name both come from one bundle key.
 */
package com.calvodex.dsp.schedule.objects.frequency;

public class Daily extends Frequency {

    public Daily() {
        super("fap.ReportSchedulerHandler.Daily", "fap.ReportSchedulerHandler.Daily");
    }
}
