/*
 * A daily repeat option whose toString joins two resource strings with leading and separating
 * spaces, so the label reads as part of a longer schedule phrase; frequencyType starts as Custom.
 */
package com.calvodex.dsp.schedule.objects.frequency.custom.repeat;

import com.calvodex.dsp.schedule.objects.frequency.Frequency;

public class Days extends Frequency
{
    private String frequencyType = "Custom";
    public Days()
    {
        super(Days.class.getSimpleName(), "fap.common.Days");
    }

    @Override
    public String toString()
    {
        return " "+rb.getString("fap.common.Days")+" "+rb.getString("dsp.fileanalysis.at");
    }

    public String getFrequencyType()
    {
        return frequencyType;
    }

    public void setFrequencyType(String frequencyType)
    {
        this.frequencyType = frequencyType;
    }
}
