/*
 * Monthly frequency option; after the base setup, its constructor fills monthDays with 1 to 31,
 * which gives 31 entries.
 */
package com.calvodex.dsp.schedule.objects.frequency;

import java.util.ArrayList;

public class Monthly extends Frequency {

    public Monthly() {
        super("fap.ReportSchedulerHandler.Monthly", "fap.ReportSchedulerHandler.Monthly");
        setMonthDays();

    }

    private void setMonthDays() {
        monthDays = new ArrayList<Integer>();
        for (int i = 1; i <= 31; i++) {
            monthDays.add(i);
        }

    }
}
