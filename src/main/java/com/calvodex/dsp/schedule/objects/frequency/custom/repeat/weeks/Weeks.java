/*
 * Models a weekly custom repeat. The no-argument constructor builds eight WeekDay entries: Sunday
 * to Saturday with OBJECT_ID 1 to 7, and an all-day entry with 8, all labelled through rb. The
 * all-day entry becomes both the selected weekday and the only checked entry. toString lists the
 * names of the checked entries, and because the list is returned live, callers tick days by
 * setting checkbox values on its entries.
 */
package com.calvodex.dsp.schedule.objects.frequency.custom.repeat.weeks;

import com.calvodex.dsp.schedule.objects.frequency.Frequency;

import java.util.ArrayList;
import java.util.List;

public class Weeks extends Frequency
{

    private  List<WeekDay> weekDaysList = new ArrayList<WeekDay>();
    private  Boolean isCustomCheckBox = Boolean.TRUE;
    private  WeekDay selectedWeekday = null;
    /**
     * Starts at 0; only the setter or the full constructor changes it.
     */
    private  int repeatCount;
    private String frequencyType = "Custom";

    public Weeks(){
        super("Weeks","fap.common.Weeks");
        // The same instance is the selected weekday and the last list entry, so a change made
        // through either reference shows in both.
        WeekDay allday = getAllday();
        selectedWeekday = allday;
        // Added in Sunday-first order, so list position i holds OBJECT_ID i+1; the all-day entry
        // goes last, at position 7.
        getWeekDaysList().add(getSunday());
        getWeekDaysList().add(getMonday());
        getWeekDaysList().add(getTuesday());
        getWeekDaysList().add(getWednesday());
        getWeekDaysList().add(getThursday());
        getWeekDaysList().add(getFriday());
        getWeekDaysList().add(getSaturday());
        getWeekDaysList().add(allday);

    }

    /**
     * This is the only entry created with a checkbox value (TRUE), which makes the default
     * toString show just its name.
     */
    private WeekDay getAllday() {
        WeekDay weekDay = new WeekDay();
        weekDay.setObject_Name(rb.getString("fap.audit.schedule.allday"));
        weekDay.setOBJECT_ID(8);
        weekDay.setCheckbox_Value(Boolean.TRUE);
        return weekDay;
    }

    /**
     * Single days set only the name and OBJECT_ID, so the checkbox value stays null and
     * mickeyValue stays 0.
     */
    private WeekDay getSunday() {
        WeekDay weekDay = new WeekDay();
        weekDay.setObject_Name(rb.getString("fap.audit.schedule.Sunday"));
        weekDay.setOBJECT_ID(1);
        return weekDay;
    }

    private WeekDay getMonday() {
        WeekDay weekDay = new WeekDay();
        weekDay.setObject_Name(rb.getString("fap.audit.schedule.Monday"));
        weekDay.setOBJECT_ID(2);
        return weekDay;
    }

    private WeekDay getTuesday() {
        WeekDay weekDay = new WeekDay();
         weekDay.setObject_Name(rb.getString("fap.audit.schedule.Tuesday"));
        weekDay.setOBJECT_ID(3);
        return weekDay;
    }

    private WeekDay getWednesday() {
        WeekDay weekDay = new WeekDay();
         weekDay.setObject_Name(rb.getString("fap.audit.schedule.Wednesday"));
        weekDay.setOBJECT_ID(4);
        return weekDay;
    }

    private WeekDay getThursday() {
        WeekDay weekDay = new WeekDay();
         weekDay.setObject_Name(rb.getString("fap.audit.schedule.Thursday"));
        weekDay.setOBJECT_ID(5);
        return weekDay;
    }

    private WeekDay getFriday() {
        WeekDay weekDay = new WeekDay();
         weekDay.setObject_Name(rb.getString("fap.audit.schedule.Friday"));
        weekDay.setOBJECT_ID(6);
        return weekDay;
    }

    private WeekDay getSaturday() {
        WeekDay weekDay = new WeekDay();
         weekDay.setObject_Name(rb.getString("fap.audit.schedule.Saturday"));
        weekDay.setOBJECT_ID(7);
        return weekDay;
    }
    
   

    @Override
    public String toString(){
        int count=0;
        String selectedDays="";
        for (WeekDay weekDay : getWeekDaysList())
        {
            // single days are created without a checkbox value, so null counts as unchecked
            if(Boolean.TRUE.equals(weekDay.getCheckbox_Value())){
                count++;
                selectedDays+=" "+weekDay.getObject_Name() ;
            }
        }
        // With exactly seven checked entries, for example Sunday through Saturday with the all-day
        // entry unticked, the collected names are replaced by the all-days label.
        if(count==7){
            selectedDays=" "+rb.getString("fap.risk_analysis.config.schedule.exclusion.all_days")+" ";
        }
        // Each collected name carries a leading space, so the default result is the Weeks label, a
        // space, then a space and the all-day name.
        return rb.getString("fap.common.Weeks")+" "+selectedDays;
    }

    public List<WeekDay> getWeekDaysList() {
        return weekDaysList;
    }

    public Boolean getIsCustomCheckBox() {
        return isCustomCheckBox;
    }

    public WeekDay getSelectedWeekday() {
        return selectedWeekday;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public String getFrequencyType() {
        return frequencyType;
    }

    /**
     * A replacement list may hold entries with null checkbox values, because toString tests them
     * with Boolean.TRUE.equals; the list itself must be non-null.
     */
    public void setWeekDaysList(List<WeekDay> weekDaysList) {
        this.weekDaysList = weekDaysList;
    }

    public void setIsCustomCheckBox(Boolean isCustomCheckBox) {
        this.isCustomCheckBox = isCustomCheckBox;
    }

    public void setSelectedWeekday(WeekDay selectedWeekday) {
        this.selectedWeekday = selectedWeekday;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setFrequencyType(String frequencyType) {
        this.frequencyType = frequencyType;
    }

    /**
     * Stores the arguments as given. The implicit no-argument super() runs instead, so no day
     * entries are built and the passed list is used exactly as it is.
     */
    public Weeks(List<WeekDay> weekDaysList, Boolean isCustomCheckBox, WeekDay selectedWeekday, int repeatCount, String frequencyType) {
        this.weekDaysList = weekDaysList;
        this.isCustomCheckBox = isCustomCheckBox;
        this.selectedWeekday = selectedWeekday;
        this.repeatCount = repeatCount;
        this.frequencyType = frequencyType;
    }

}
