/*
 * Models a yearly custom repeat. On construction it builds three option lists with labels looked
 * up through rb: days 1 to 31, five weeks of the month, and twelve months plus an all-months
 * entry. The first day and the first week become the default selections. toString renders the
 * current choice as a sentence, and dayOfMonthSelected switches that sentence between a
 * day-of-month form and a week-of-month form. Getters return the live lists, so edits that callers
 * make to entries show up in toString.
 */
package com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Years;

import com.calvodex.dsp.schedule.objects.frequency.Frequency;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months.DayOfMonth;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months.WeekOfMonth;

import java.util.ArrayList;
import java.util.List;

public class Years extends Frequency
{

    private String frequencyType = "Custom";
    private int dayOfMonth;
    private MonthOfYear selectedMonthOfYear;
    private List<DayOfMonth> dayOfMonthList = new ArrayList<DayOfMonth>();
    private List<MonthOfYear> monthOfYearList = new ArrayList<MonthOfYear>();
    private DayOfMonth selectedDayOfMonth;
    /**
     * The value 1 picks the "on <day>" wording in toString; any other value picks the
     * week-of-month wording.
     */
    private int dayOfMonthSelected = 1;
    private List<WeekOfMonth> weekOfMonthList = new ArrayList<WeekOfMonth>();
    private WeekOfMonth selectedWeekOfMonth;

    public Years()
    {
        // The three list builders run after this call and take every label from rb.
        super("Years","fap.common.Years");
        setDayofMonthList();
        setWeekofMonthList();
        setMonthofYearList();
    }

    private void setDayofMonthList(){
        // The bounds 1 to 31 inclusive give 31 entries, so index 0 holds day 1, which becomes the
        // default selection.
        for (int i = 1; i < 32; i++)
        {
            dayOfMonthList.add(new DayOfMonth(i));
        }
        setSelectedDayOfMonth(dayOfMonthList.get(0));
    }

    private void setWeekofMonthList(){
        // The array order sets both the list order and the mickeyValue at the same index, so the
        // first week gets 1 and the fifth gets 5; OBJECT_ID is not set here.
        String weeksList[] = {"dsp.schedule.config.Custom_FirstWeek", "dsp.schedule.config.Custom_SecondWeek", "dsp.schedule.config.Custom_ThirdWeek", "dsp.schedule.config.Custom_FourthWeek", "dsp.schedule.config.Custom_FifthWeek"};
        int[] mickeyValues = {1, 2, 3, 4, 5};
        
        for (int i = 0; i < weeksList.length; i++)
        {
            WeekOfMonth weekOfMonth = new WeekOfMonth();
            weekOfMonth.setObject_Name(rb.getString(weeksList[i]));
            weekOfMonth.setMickeyValue(mickeyValues[i]);
            weekOfMonthList.add(weekOfMonth);
           
        }
        // Defaults to the first week so that toString always finds a non-null selected week.
        setSelectedWeekOfMonth(weekOfMonthList.get(0));
    }

     private void setMonthofYearList(){
         String monthList[] = {"fap.audit.schedule.january", "fap.audit.schedule.febrauary", "fap.audit.schedule.march", "fap.audit.schedule.april", "fap.audit.schedule.may", "fap.audit.schedule.june", "fap.audit.schedule.july", "fap.audit.schedule.august", "fap.audit.schedule.september", "fap.audit.schedule.october", "fap.audit.schedule.november", "fap.audit.schedule.december", "fap.audit.schedule.allmonths"};
         // Index i gets mickeyValue and OBJECT_ID both equal to i, so January is 0, December 11
         // and the all-months entry 12; that is why get(12) below reaches the all-months entry.
         int[] mickeyValues= {0,1,2,3,4,5,6,7,8,9,10,11,12};
        for (int i = 0; i < monthList.length; i++)
        {

            MonthOfYear monthofyear = new MonthOfYear();
            monthofyear.setObject_Name(rb.getString(monthList[i]));
            // Every entry starts with a non-null FALSE, because toString unboxes each checkbox
            // value.
            monthofyear.setCheckbox_Value(Boolean.FALSE);
            monthofyear.setMickeyValue(mickeyValues[i]);
            monthofyear.setOBJECT_ID(mickeyValues[i]);
            monthOfYearList.add(monthofyear);
        }
        // the last entry stands for all months and is checked by default
        monthOfYearList.get(12).setCheckbox_Value(Boolean.TRUE);
    }

    @Override
    public String toString(){
        String monthsSelected="";
        String weekSelected="";
        int count=0;
        // Appends each checked entry's name plus a space and counts the checked entries.
        for (MonthOfYear monthOfYear : getMonthOfYearList())
        {
            if(monthOfYear.getCheckbox_Value()){
                count++;
                monthsSelected+=monthOfYear.getObject_Name()+" ";
            }
        }
        // With exactly twelve checked entries, the collected names are replaced by the all-months
        // label. By default only the all-months entry is checked, so count is 1 and its own name
        // is used.
        if(count==12){
                monthsSelected=rb.getString("fap.audit.schedule.allmonths")+" ";
            }
        // This is built whichever branch is taken below, so the selected week and its selected day
        // of week must be non-null even in day-of-month mode.
        weekSelected+=getSelectedWeekOfMonth().getObject_Name()+"  ";
        weekSelected+=getSelectedWeekOfMonth().getSelectedDayOfWeek().getObject_Name()+" ";
        
        // With the defaults, dayOfMonthSelected is 1, so timePeriod is the all-months name, a
        // space, another space, then " <on label> <day 1 name>".
        String timePeriod = monthsSelected+" "+(getDayOfMonthSelected()==1?" "+rb.getString("dsp.fileanalysis.on")+" "+getSelectedDayOfMonth().getObject_Name():weekSelected);
        return " "+rb.getString("fap.common.Years")+" "+timePeriod;
    }
    
    

    public String getFrequencyType() {
        return frequencyType;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public MonthOfYear getSelectedMonthOfYear() {
        return selectedMonthOfYear;
    }

    public List<DayOfMonth> getDayOfMonthList() {
        return dayOfMonthList;
    }

    /**
     * Returns the live list; toggling checkbox values on its entries changes toString.
     */
    public List<MonthOfYear> getMonthOfYearList() {
        return monthOfYearList;
    }

    public DayOfMonth getSelectedDayOfMonth() {
        return selectedDayOfMonth;
    }

    public int getDayOfMonthSelected() {
        return dayOfMonthSelected;
    }

    public List<WeekOfMonth> getWeekOfMonthList() {
        return weekOfMonthList;
    }

    public WeekOfMonth getSelectedWeekOfMonth() {
        return selectedWeekOfMonth;
    }

    public void setFrequencyType(String frequencyType) {
        this.frequencyType = frequencyType;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public void setSelectedMonthOfYear(MonthOfYear selectedMonthOfYear) {
        this.selectedMonthOfYear = selectedMonthOfYear;
    }

    public void setDayOfMonthList(List<DayOfMonth> dayOfMonthList) {
        this.dayOfMonthList = dayOfMonthList;
    }

    /**
     * A replacement list needs a non-null checkbox value on every entry, since toString unboxes
     * each one.
     */
    public void setMonthOfYearList(List<MonthOfYear> monthOfYearList) {
        this.monthOfYearList = monthOfYearList;
    }

    public void setSelectedDayOfMonth(DayOfMonth selectedDayOfMonth) {
        this.selectedDayOfMonth = selectedDayOfMonth;
    }

    public void setDayOfMonthSelected(int dayOfMonthSelected) {
        this.dayOfMonthSelected = dayOfMonthSelected;
    }

    public void setWeekOfMonthList(List<WeekOfMonth> weekOfMonthList) {
        this.weekOfMonthList = weekOfMonthList;
    }

    public void setSelectedWeekOfMonth(WeekOfMonth selectedWeekOfMonth) {
        this.selectedWeekOfMonth = selectedWeekOfMonth;
    }

    /**
     * Stores every argument as given. The implicit no-argument super() runs, so no list builder
     * runs, and the lists and selections are exactly those passed in.
     */
    public Years(String frequencyType, int dayOfMonth, MonthOfYear selectedMonthOfYear, List<DayOfMonth> dayOfMonthList, List<MonthOfYear> monthOfYearList, DayOfMonth selectedDayOfMonth, int dayOfMonthSelected, List<WeekOfMonth> weekOfMonthList, WeekOfMonth selectedWeekOfMonth) {
        this.frequencyType = frequencyType;
        this.dayOfMonth = dayOfMonth;
        this.selectedMonthOfYear = selectedMonthOfYear;
        this.dayOfMonthList = dayOfMonthList;
        this.monthOfYearList = monthOfYearList;
        this.selectedDayOfMonth = selectedDayOfMonth;
        this.dayOfMonthSelected = dayOfMonthSelected;
        this.weekOfMonthList = weekOfMonthList;
        this.selectedWeekOfMonth = selectedWeekOfMonth;
    }
    
    
}
