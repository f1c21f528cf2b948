/*
 * Holds one selectable month entry as plain mutable state: two text labels, a name, two Boolean
 * flags and two int codes. Each is read and written through a getter and setter pair, with no
 * checks and no derived values.
 */
package com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Years;

public class MonthOfYear
{

    private String weekDayString;
    private String disdplayString;
    private String object_Name;
    /**
     * These are Boolean wrappers, so they can stay null; callers that unbox getCheckbox_Value must
     * set it first, as the Years list builder does.
     */
    private Boolean isSelected;
    private Boolean checkbox_Value;
    private int mickeyValue;
    private int OBJECT_ID;

    public String getWeekDayString()
    {
        return weekDayString;
    }

    public String getDisdplayString()
    {
        return disdplayString;
    }

    public String getObject_Name()
    {
        return object_Name;
    }

    public Boolean getIsSelected()
    {
        return isSelected;
    }

    public Boolean getCheckbox_Value()
    {
        return checkbox_Value;
    }

    public int getMickeyValue()
    {
        return mickeyValue;
    }

    public int getOBJECT_ID()
    {
        return OBJECT_ID;
    }

    public void setWeekDayString(String weekDayString)
    {
        this.weekDayString = weekDayString;
    }

    public void setDisdplayString(String disdplayString)
    {
        this.disdplayString = disdplayString;
    }

    public void setObject_Name(String object_Name)
    {
        this.object_Name = object_Name;
    }

    public void setIsSelected(Boolean isSelected)
    {
        this.isSelected = isSelected;
    }

    public void setCheckbox_Value(Boolean checkbox_Value)
    {
        this.checkbox_Value = checkbox_Value;
    }

    public void setMickeyValue(int mickeyValue)
    {
        this.mickeyValue = mickeyValue;
    }

    public void setOBJECT_ID(int OBJECT_ID)
    {
        this.OBJECT_ID = OBJECT_ID;
    }

    /**
     * Leaves strings and Booleans null and ints zero; Years fills in the name, checkbox value,
     * mickeyValue and OBJECT_ID afterwards.
     */
    public MonthOfYear()
    {
    }

    /**
     * Copies all seven arguments as given, in field order; nothing is validated, so nulls pass
     * straight through.
     */
    public MonthOfYear(String weekDayString,
            String disdplayString,
            String object_Name,
            Boolean isSelected,
            Boolean checkbox_Value,
            int mickeyValue,
            int OBJECT_ID)
    {
        this.weekDayString = weekDayString;
        this.disdplayString = disdplayString;
        this.object_Name = object_Name;
        this.isSelected = isSelected;
        this.checkbox_Value = checkbox_Value;
        this.mickeyValue = mickeyValue;
        this.OBJECT_ID = OBJECT_ID;
    }
}
