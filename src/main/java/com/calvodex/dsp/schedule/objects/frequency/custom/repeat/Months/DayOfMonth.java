/*
 * Wraps one day number of a month as an int in object_Name; Months fills its list with the values
 * 1 through 31 and prints the selected one.
 */
package com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months;

public class DayOfMonth
{
    private int object_Name;

    public DayOfMonth()
    {
    }

    public DayOfMonth(int object_Name)
    {
        this.object_Name = object_Name;
    }

    public int getObject_Name()
    {
        return object_Name;
    }

    public void setObject_Name(int object_Name)
    {
        this.object_Name = object_Name;
    }
}
