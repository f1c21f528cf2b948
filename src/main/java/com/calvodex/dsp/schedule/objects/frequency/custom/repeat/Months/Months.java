/*
 * Describes a monthly repeat option in two modes: a fixed day of the month, or a week of the month
 * combined with a weekday. The constructor fills 31 day entries and five week entries, each week
 * carrying its own seven-day list, and selects the first entry of each. This lets toString render
 * either mode straight after construction, with dayOfMonthSelected choosing the mode.
 */
package com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months;

import com.calvodex.dsp.schedule.objects.frequency.Frequency;

import java.util.ArrayList;
import java.util.List;

public class Months extends Frequency
{

    private String frequencyType = "Custom";

    private List<DayOfMonth> dayOfMonthList = new ArrayList<>();
    private DayOfMonth selectedDayOfMonth;
    /**
     * Mode switch read by toString: 1 gives the fixed day-of-month form, and any other value gives
     * the week-and-weekday form.
     */
    private int dayOfMonthSelected = 1;

    private List<WeekOfMonth> weekOfMonthList = new ArrayList<>();
    private WeekOfMonth selectedWeekOfMonth;


    /**
     * Static because it is passed to the super constructor, where instance fields cannot yet be
     * referenced.
     */
    private static String name = "Months";

    public Months()
    {
        super(name, "fap.common.Months");
        setDayofMonthList();
        setWeekofMonthList();
    }

    private void setDayofMonthList()
    {
        // The bound of 32 gives days 1 through 31 for every month, regardless of month length.
        for (int lintI = 1; lintI < 32; lintI++)
        {
            DayOfMonth dayofMonth = new DayOfMonth(lintI);
            dayOfMonthList.add(dayofMonth);
        }
        // Selects day 1 so that day mode has a selection right after construction.
        setSelectedDayOfMonth(dayOfMonthList.get(0));
    }

    private void setWeekofMonthList()
    {
        String[] weeksList = {"dsp.schedule.config.Custom_FirstWeek", "dsp.schedule.config.Custom_SecondWeek", "dsp.schedule.config.Custom_ThirdWeek", "dsp.schedule.config.Custom_FourthWeek", "dsp.schedule.config.Custom_FifthWeek"};
        // Index-aligned with weeksList: the entry at index i gets i+1, so the first week is 1 and
        // the fifth is 5.
        int[] mickeyValues = {1, 2, 3, 4, 5};

        for (int lintI = 0; lintI < weeksList.length; lintI++)
        {
            WeekOfMonth weekOfMonth = new WeekOfMonth();
            weekOfMonth.setObject_Name(rb.getString(weeksList[lintI]));
            weekOfMonth.setMickeyValue(mickeyValues[lintI]);
            weekOfMonthList.add(weekOfMonth);
        }
        // Selects the first week; each WeekOfMonth has already selected its own first day, so week
        // mode has both selections in place.
        setSelectedWeekOfMonth(weekOfMonthList.get(0));

    }

    @Override
    public String toString()
    {
        String weekSelected = "";
        String dayOfWeekSelected = "";
        if (getDayOfMonthSelected() == 1)
        {
            // The "on" text is joined to the day number with no space between them. For example,
            // day 15 gives the months label, a space, the "on" text followed directly by 15, and
            // then a trailing space.
            return " " + rb.getString("fap.common.Months") + " " + rb.getString("dsp.fileanalysis.on") + "" + getSelectedDayOfMonth().getObject_Name() + " ";
        } else
        {
            weekSelected = getSelectedWeekOfMonth().getObject_Name() + " ";
            dayOfWeekSelected = getSelectedWeekOfMonth().getSelectedDayOfWeek().getObject_Name() + " ";
            return " " + rb.getString("fap.common.Months") + " " + weekSelected + " " + dayOfWeekSelected;

        }

    }

    public String getFrequencyType()
    {
        return frequencyType;
    }

    public List<DayOfMonth> getDayOfMonthList()
    {
        return dayOfMonthList;
    }

    public DayOfMonth getSelectedDayOfMonth()
    {
        return selectedDayOfMonth;
    }

    public int getDayOfMonthSelected()
    {
        return dayOfMonthSelected;
    }


    public List<WeekOfMonth> getWeekOfMonthList()
    {
        return weekOfMonthList;
    }

    public WeekOfMonth getSelectedWeekOfMonth()
    {
        return selectedWeekOfMonth;
    }

    public void setFrequencyType(String frequencyType)
    {
        this.frequencyType = frequencyType;
    }

    public void setDayOfMonthList(List<DayOfMonth> dayOfMonthList)
    {
        this.dayOfMonthList = dayOfMonthList;
    }

    public void setSelectedDayOfMonth(DayOfMonth selectedDayOfMonth)
    {
        this.selectedDayOfMonth = selectedDayOfMonth;
    }

    public void setDayOfMonthSelected(int dayOfMonthSelected)
    {
        this.dayOfMonthSelected = dayOfMonthSelected;
    }


    public void setWeekOfMonthList(List<WeekOfMonth> weekOfMonthList)
    {
        this.weekOfMonthList = weekOfMonthList;
    }

    public void setSelectedWeekOfMonth(WeekOfMonth selectedWeekOfMonth)
    {
        this.selectedWeekOfMonth = selectedWeekOfMonth;
    }

    /**
     * Takes every value as given and relies on Frequency's implicit no-argument constructor, so no
     * lists are rebuilt, nothing is preselected, and the super name and key are not set.
     */
    public Months(String frequencyType, List<DayOfMonth> dayOfMonthList, DayOfMonth selectedDayOfMonth, int dayOfMonthSelected, List<WeekOfMonth> weekOfMonthList, WeekOfMonth selectedWeekOfMonth)
    {
        this.frequencyType = frequencyType;
        this.dayOfMonthList = dayOfMonthList;
        this.selectedDayOfMonth = selectedDayOfMonth;
        this.dayOfMonthSelected = dayOfMonthSelected;
        this.weekOfMonthList = weekOfMonthList;
        this.selectedWeekOfMonth = selectedWeekOfMonth;
    }
}
