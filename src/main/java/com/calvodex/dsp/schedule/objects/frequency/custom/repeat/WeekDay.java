/*
 * Pairs a day name string with an int mickeyValue on top of Frequency. It declares no constructor,
 * so only the default one exists, and the fields start as null and 0.
 */
package com.calvodex.dsp.schedule.objects.frequency.custom.repeat;

import com.calvodex.dsp.schedule.objects.frequency.Frequency;

public class WeekDay extends Frequency
{
    private String day;
    private int mickeyValue;

    public String getDay()
    {
        return day;
    }

    public int getMickeyValue()
    {
        return mickeyValue;
    }

    public void setDay(String day)
    {
        this.day = day;
    }

    public void setMickeyValue(int mickeyValue)
    {
        this.mickeyValue = mickeyValue;
    }
}
