/*
 * Offers a repeat choice list like Custom's but in the order years, days, weeks, months. It
 * preselects the Days instance that is the list's second entry, so the selection is the same
 * object as that entry. Both the name and the resource key passed to Frequency are the simple
 * class name.
 */
package com.calvodex.dsp.schedule.objects.frequency.custom.repeat;

import com.calvodex.dsp.schedule.objects.frequency.Frequency;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months.Months;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Years.Years;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.weeks.Weeks;

import java.util.ArrayList;
import java.util.List;

public class Repeat extends Frequency
{
    private List<Frequency> repeatFrequencies = new ArrayList<>();

    private Frequency customSelectedFrequency;

    public Repeat()
    {
        super(Repeat.class.getSimpleName(), Repeat.class.getSimpleName());
        Days days = new Days();
        customSelectedFrequency = days;
        this.getRepeatFrequencies().add(new Years());
        this.getRepeatFrequencies().add(days);
        this.getRepeatFrequencies().add(new Weeks());
        this.getRepeatFrequencies().add(new Months());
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
     * Takes both arguments as given, so the selection need not be in the list, and Frequency's
     * no-argument constructor runs implicitly.
     */
    public Repeat(List<Frequency> repeatFrequencies, Frequency customSelectedFrequency)
    {
        this.repeatFrequencies = repeatFrequencies;
        this.customSelectedFrequency = customSelectedFrequency;
    }
}
