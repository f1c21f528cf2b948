/*
 * Singleton that handles the "custom" schedule frequency. As an observer, it passes a schedule's
 * custom frequency to a unit-specific FrequencyDataObject that writes scheduler data into the
 * given DataObject. As a handler, it offers the available frequencies (a single Custom) and
 * rebuilds a schedule's stored frequency from its Calendar row. Instances are obtained only
 * through getInstance, which uses double-checked locking on a volatile field.
 */
package com.calvodex.dsp.schedule.functions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.dsp.schedule.objects.Schedule;
import com.calvodex.dsp.schedule.objects.frequency.Frequency;
import com.calvodex.dsp.schedule.objects.frequency.Hourly;
import com.calvodex.dsp.schedule.objects.frequency.custom.Custom;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Days;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months.Months;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Years.Years;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.weeks.WeekDay;
import com.calvodex.dsp.schedule.objects.frequency.custom.repeat.weeks.Weeks;
import com.calvodex.dsp.schedule.objects.frequency.dataobjects.CustomDailyDataObject;
import com.calvodex.dsp.schedule.objects.frequency.dataobjects.CustomMonthlyDataObject;
import com.calvodex.dsp.schedule.objects.frequency.dataobjects.CustomWeeklyDataObject;
import com.calvodex.dsp.schedule.objects.frequency.dataobjects.CustomYearlyDataObject;
import com.calvodex.dsp.schedule.objects.frequency.dataobjects.FrequencyDataObject;
import com.calvodex.dsp.schedule.objects.frequency.dataobjects.HourlyDataObject;

import java.util.ArrayList;
import java.util.List;

public class CustomFrequencyHandler implements Handler,Observer {
    private static volatile CustomFrequencyHandler instance;

    private CustomFrequencyHandler() {
    }

    public static CustomFrequencyHandler getInstance(){
        if(instance == null){
            synchronized (CustomFrequencyHandler.class){
                if(instance == null){
                    instance = new CustomFrequencyHandler();
                }
            }
        }
        return instance;
    }

    @Override
    public void update(DataObject dataObject, Object object) throws Exception {

        // object must be a Schedule whose selected frequency is not null.
        Frequency frequency = ((Schedule) object).getSelectedFrequency();

        // Frequencies not named "custom" (ignoring case) are skipped. The schedule is attached
        // first because createScheduleMickeyTable reads it back via frequency.getSchedule().
        if(frequency.getName().equalsIgnoreCase("custom")){
            frequency.setSchedule((Schedule) object);
            createScheduleMickeyTable(frequency,dataObject);
        }
    }

    private void createScheduleMickeyTable(Frequency frequency,DataObject dataObject)throws Exception{

        FrequencyDataObject frequencyDataObj = null;

        // The outer Custom holds the time and date; the actual unit (weeks, days, months, years)
        // is its inner selected frequency.
        Custom repeat = (Custom)frequency;
        int hout = repeat.getSelectedHour();
        int mins = repeat.getSelectedMinute();
        long date = repeat.getSelectedDate();

        // Hour, minute and date are copied onto the inner frequency so the data object, which
        // receives only the inner frequency, sees them.
        repeat.getCustomSelectedFrequency().setSelectedHour(hout);
        repeat.getCustomSelectedFrequency().setSelectedMinute(mins);
        repeat.getCustomSelectedFrequency().setSelectedDate(date);

        // The unit name, ignoring case, picks the data object. Any other name leaves
        // frequencyDataObj null, so the call at the end throws NullPointerException.
        if(repeat.getCustomSelectedFrequency().getName().equalsIgnoreCase("weeks")){
            frequencyDataObj = new CustomWeeklyDataObject(frequency.getSchedule());
        } else if(repeat.getCustomSelectedFrequency().getName().equalsIgnoreCase("days")){
            frequencyDataObj = new CustomDailyDataObject(frequency.getSchedule());
        } else if(repeat.getCustomSelectedFrequency().getName().equalsIgnoreCase("months")){
            frequencyDataObj = new CustomMonthlyDataObject(frequency.getSchedule());
        }else if(repeat.getCustomSelectedFrequency().getName().equalsIgnoreCase("years")){
            frequencyDataObj = new CustomYearlyDataObject(frequency.getSchedule());
        }

        // The schedule and skip frequency are also copied to the inner frequency before
        // generateTaskScheduler runs.
        repeat.getCustomSelectedFrequency().setSchedule(frequency.getSchedule());
        repeat.getCustomSelectedFrequency().setSkipFrequency(frequency.getSkipFrequency());

        frequencyDataObj.generateTaskScheduler(repeat.getCustomSelectedFrequency(),dataObject);

    }

    @Override
    public Object createObject(Object schedule_id) throws Exception {
        // The argument is ignored; the result is always the one-element list from getFrequencies.
        return getFrequencies(null);
    }

    @Override
    public Object getObject(Object schedule_id) throws Exception {
        return getSelectedFrequency(schedule_id);
    }

    /**
     * Only the first Calendar row for the schedule is read. With no Calendar row, a new Hourly is
     * returned, and its data object is built from that Hourly's own schedule. Otherwise
     * REPEAT_FREQUENCY monthly/daily/weekly/yearly selects the matching unit class and data
     * object. Any other stored value leaves both null, so setFrequency throws
     * NullPointerException.
     */
    public Frequency getSelectedFrequency(Object scheduleId) throws Exception {

        Frequency freq = null;
        FrequencyDataObject frequencyDataObject = null;

        Criteria paramCri = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, 0);
        DataObject fsObj = DataAccess.get("Calendar", paramCri);

        if (!fsObj.containsTable("Calendar")) {
            freq = new Hourly();
            frequencyDataObject = new HourlyDataObject(freq.getSchedule());
        } else {
            Row row = fsObj.getFirstRow("Calendar");

            String scheduletype = (String) row.get("REPEAT_FREQUENCY");

            // These stored words (monthly, daily, weekly, yearly) differ from the unit names
            // (months, days, weeks, years) matched in createScheduleMickeyTable.
            if (scheduletype.equalsIgnoreCase("monthly")) {
                frequencyDataObject = new CustomMonthlyDataObject();
                freq = new com.calvodex.dsp.schedule.objects.frequency.custom.repeat.Months.Months();
            } else if (scheduletype.equalsIgnoreCase("daily")) {
                frequencyDataObject = new  CustomDailyDataObject();
                freq = new Days();
            } else if (scheduletype.equalsIgnoreCase("weekly")) {
                frequencyDataObject = new  CustomWeeklyDataObject();
                freq = new Weeks();
            } else if (scheduletype.equalsIgnoreCase("yearly")) {
                frequencyDataObject = new  CustomYearlyDataObject();
                freq = new Years();
            }

        }

        // The data object fills the new frequency for this scheduleId before it is returned.
        frequencyDataObject.setFrequency(freq, scheduleId);

        return freq;
    }

    public WeekDay getSeletedWeekDay()throws Exception{
        return null;
    }


    @Override
    public Object deleteObject(Object schedule_id) throws Exception {
        return null;
    }

    @Override
    public Object saveObject(Object schedule_id) throws Exception {
        return null;
    }

    @Override
    public Object updateObject(Object schedule_id) throws Exception {
        return null;
    }

    /**
     * scheduleId is not used; every call returns a new list holding one new Custom.
     */
    private List<Frequency> getFrequencies(Object scheduleId) throws Exception{
        List<Frequency> frequencies = new ArrayList<>();

        frequencies.add(new Custom());
        return frequencies;
    }

}
