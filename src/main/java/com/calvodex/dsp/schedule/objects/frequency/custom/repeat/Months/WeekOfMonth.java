/*
 * Represents one week of the month together with its own list of seven weekday choices and the
 * weekday selected within it. The no-argument constructor builds that list from localized day
 * names, from Sunday with mickeyValue 1 to Saturday with 7, and selects Sunday. Months then sets
 * the week's name and its mickeyValue. Each instance built this way owns a separate day list and
 * selection.
 */
package com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months;

import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;

import java.util.ArrayList;
import java.util.List;

public class WeekOfMonth
{

    private DayOfWeek selectedDayOfWeek;
    private int mickeyValue;
    private String object_Name;
    /**
     * Field initializers run before the constructor body, so rb is already fetched when
     * setDayOfWeekList reads it. Moving this assignment into the constructor after that call would
     * leave rb null during the lookup.
     */
    private AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
    private List<DayOfWeek> dayOfWeekList = new ArrayList<>();

    public WeekOfMonth()
    {
        setDayOfWeekList();
    }

    private void setDayOfWeekList()
    {
        dayOfWeekList.add(new DayOfWeek(rb.getString("fap.audit.schedule.Sunday"), rb.getString("fap.audit.schedule.Sunday"), 1));
        dayOfWeekList.add(new DayOfWeek(rb.getString("fap.audit.schedule.Monday"), rb.getString("fap.audit.schedule.Monday"), 2));
        dayOfWeekList.add(new DayOfWeek(rb.getString("fap.audit.schedule.Tuesday"), rb.getString("fap.audit.schedule.Tuesday"), 3));
        dayOfWeekList.add(new DayOfWeek(rb.getString("fap.audit.schedule.Wednesday"), rb.getString("fap.audit.schedule.Wednesday"), 4));
        dayOfWeekList.add(new DayOfWeek(rb.getString("fap.audit.schedule.Thursday"), rb.getString("fap.audit.schedule.Thursday"), 5));
        dayOfWeekList.add(new DayOfWeek(rb.getString("fap.audit.schedule.Friday"), rb.getString("fap.audit.schedule.Friday"), 6));
        dayOfWeekList.add(new DayOfWeek(rb.getString("fap.audit.schedule.Saturday"), rb.getString("fap.audit.schedule.Saturday"), 7));
        // Sunday becomes the default selection.
        setSelectedDayOfWeek(dayOfWeekList.get(0));

    }

    public DayOfWeek getSelectedDayOfWeek()
    {
        return selectedDayOfWeek;
    }

    public int getMickeyValue()
    {
        return mickeyValue;
    }

    public String getObject_Name()
    {
        return object_Name;
    }

    public AdventNetResourceBundle getRb()
    {
        return rb;
    }

    public List<DayOfWeek> getDayOfWeekList()
    {
        return dayOfWeekList;
    }

    public void setSelectedDayOfWeek(DayOfWeek selectedDayOfWeek)
    {
        this.selectedDayOfWeek = selectedDayOfWeek;
    }

    public void setMickeyValue(int mickeyValue)
    {
        this.mickeyValue = mickeyValue;
    }

    public void setObject_Name(String object_Name)
    {
        this.object_Name = object_Name;
    }

    public void setRb(AdventNetResourceBundle rb)
    {
        this.rb = rb;
    }

    public void setDayOfWeekList(List<DayOfWeek> dayOfWeekList)
    {
        this.dayOfWeekList = dayOfWeekList;
    }

    /**
     * Uses the given list and selection as they are, and setDayOfWeekList is not called, so a null
     * list stays null. The rb initializer still runs first, and the argument then overwrites it.
     */
    public WeekOfMonth(DayOfWeek selectedDayOfWeek, int mickeyValue, String object_Name, AdventNetResourceBundle rb, List<DayOfWeek> dayOfWeekList)
    {
        this.selectedDayOfWeek = selectedDayOfWeek;
        this.mickeyValue = mickeyValue;
        this.object_Name = object_Name;
        this.rb = rb;
        this.dayOfWeekList = dayOfWeekList;
    }
}
