/*
 * Holds a custom schedule frequency. The no-argument constructor passes its simple class name and
 * a resource key to Frequency, then fills a list of four repeat options in the order days, weeks,
 * months, years. A caller picks one option and stores it as the selected frequency. Nothing here
 * sets that selection, so it stays null until setCustomSelectedFrequency or the two-argument
 * constructor supplies one.
 */
package com.calvodex.dsp.schedule.objects.frequency.custom;

import com.calvodex.dsp.schedule.objects.frequency.Frequency;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Days;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months.Months;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Years.Years;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.weeks.Weeks;

import java.util.ArrayList;
import java.util.List;

public class Custom extends Frequency
{
    private List<Frequency> repeatFrequencies = new ArrayList<>();
    private Frequency customSelectedFrequency;

    public Custom()
    {
        super(Custom.class.getSimpleName(), "dsp.File_Audit.server_config.level.Custom");
        this.getRepeatFrequencies().add(new Days());
        this.getRepeatFrequencies().add(new Weeks());
        this.getRepeatFrequencies().add(new Months());
        this.getRepeatFrequencies().add(new Years());
    }

    public List<Frequency> getRepeatFrequencies()
    {
        return repeatFrequencies;
    }

    public Frequency getCustomSelectedFrequency()
    {
        return customSelectedFrequency;
    }

    public void setRepeatFrequencies(List<Frequency> repeatFrequencies)
    {
        this.repeatFrequencies = repeatFrequencies;
    }

    public void setCustomSelectedFrequency(Frequency customSelectedFrequency)
    {
        this.customSelectedFrequency = customSelectedFrequency;
    }

    /**
     * Stores both references as given and relies on Frequency's implicit no-argument constructor,
     * so the name and resource key passed by the other constructor are not set here.
     */
    public Custom(List<Frequency> repeatFrequencies, Frequency customSelectedFrequency)
    {
        this.repeatFrequencies = repeatFrequencies;
        this.customSelectedFrequency = customSelectedFrequency;
    }
}
