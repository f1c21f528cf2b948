/*
 * Holds one weekday choice: a display name, a second string and an int mickeyValue. WeekOfMonth
 * builds seven of these with both strings set to the same localized day name, and mickeyValue runs
 * from 1 for Sunday to 7 for Saturday; Months.toString prints object_Name of the selected one.
 */
package com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months;

public class DayOfWeek
{
    private String object_Name;
    private String dayofWeek;
    private int mickeyValue;

    public String getObject_Name()
    {
        return object_Name;
    }

    public String getDayofWeek()
    {
        return dayofWeek;
    }

    public int getMickeyValue()
    {
        return mickeyValue;
    }

    public void setObject_Name(String object_Name)
    {
        this.object_Name = object_Name;
    }

    public void setDayofWeek(String dayofWeek)
    {
        this.dayofWeek = dayofWeek;
    }

    public void setMickeyValue(int mickeyValue)
    {
        this.mickeyValue = mickeyValue;
    }

    public DayOfWeek()
    {
    }

    public DayOfWeek(String object_Name, String dayofWeek, int mickeyValue)
    {
        this.object_Name = object_Name;
        this.dayofWeek = dayofWeek;
        this.mickeyValue = mickeyValue;
    }

}
