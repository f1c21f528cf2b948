/*
 * Stores the scheduler's daily option as a weekly calendar schedule limited to chosen weekdays.
 * setDetails turns the submitted start time and space-separated weekday numbers into a
 * CalendarRowConfig and hands it to createCalendarScheduler. getDefaultValues builds the weekday
 * checkbox list, and getDetails later ticks that list from a stored DAY_OF_WEEK mask.
 * weekDaysMickeyMap, filled once in the static initializer, maps weekday numbers to
 * resource-bundle keys for both directions.
 */
package com.calvodex.fap.reports.scheduler.frequency;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.fap.reports.scheduler.ScheduleConstants;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * Class to provide functionality for handling daily frequency.
 */
public class Daily extends Frequency {

    private static String name = "daily";
    /**
     * Keys 1 to 7 follow java.util.Calendar's SUNDAY to SATURDAY constants, and key 8 is the extra
     * entry that stands for every day.
     */
    private static Map<Integer, String> weekDaysMickeyMap = new HashMap<Integer, String>();

    static {
        loadMickeyI18nValues();
    }

    public Daily() {
        super(name);
    }
    @Override
    public void loadDetails() {
    }

    private static void loadMickeyI18nValues() {
        if (weekDaysMickeyMap.size() == 0) {
            weekDaysMickeyMap.put(2, "fap.audit.schedule.Monday");
            weekDaysMickeyMap.put(3, "fap.audit.schedule.Tuesday");
            weekDaysMickeyMap.put(4, "fap.audit.schedule.Wednesday");
            weekDaysMickeyMap.put(5, "fap.audit.schedule.Thursday");
            weekDaysMickeyMap.put(6, "fap.audit.schedule.Friday");
            weekDaysMickeyMap.put(7, "fap.audit.schedule.Saturday");
            weekDaysMickeyMap.put(1, "fap.audit.schedule.Sunday");
            weekDaysMickeyMap.put(8, "fap.audit.schedule.allday");
        }
    }

    /**
     * Decodes the DAY_OF_WEEK bit mask into weekday numbers and joins their localized names, each
     * followed by a comma. For example, decoded values 2 and 4 give the Monday name, a comma, the
     * Wednesday name and a trailing comma.
     */
    public static String getWeeksDaysString(int mickeyCalendarValue) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        String weeks = "";
        for (int weeksValue : getWeeksIntArrValue(mickeyCalendarValue)) {
            weeks = weeks + rb.getString(weekDaysMickeyMap.get(weeksValue)) + ",";
        }
        return weeks;
    }

    public static String getWeekdayValue(int weekday) throws Exception {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        return rb.getString(weekDaysMickeyMap.get(weekday));
    }

    public static int[] getWeeksIntArrValue(int mickeyCalendarValue) throws Exception {
        return (CalendarRowConfig.decodeDaysOfWeekMask(mickeyCalendarValue));
    }


    /**
     * Builds one id/name entry under weekDaysList for each of the eight keys, including the
     * every-day entry, and pre-checks whichever entry comes first in the map's iteration order.
     */
    @Override
    public Map<String, Object> getDefaultValues() {
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
        Map<String, Object> defaultValueMap = new HashMap<String, Object>();
        List<Map<String, Object>> weekDaysList = new ArrayList<Map<String, Object>>();
        for (Integer weekday : weekDaysMickeyMap.keySet()) {
            Map<String, Object> dayObject = new HashMap<String, Object>();
            dayObject.put(ScheduleConstants.OBJECT_ID.name(), weekday);
            dayObject.put(ScheduleConstants.OBJECT_NAME.name(), rb.getString(weekDaysMickeyMap.get(weekday)));
            weekDaysList.add(dayObject);
        }
        defaultValueMap.put(ScheduleConstants.weekDaysList.name(), weekDaysList);
        Map<String, Object> weekObject = weekDaysList.get(0);
        weekObject.put(ScheduleConstants.CHECKBOX_VALUE.name(), Boolean.TRUE);
        return defaultValueMap;
    }

    /**
     * Precondition: frequencyData carries StartTime in milliseconds, testNow and selectedWeekdays,
     * and dataObj holds Task_Input and Schedule rows.
     */
    @Override
    public void setDetails(JSONObject frequencyData, DataObject dataObj) throws Exception {
        rb = ResourceBundleMgr.getInstance().getBundle();
        Calendar cal = getDate(Long.valueOf(frequencyData.getLong(ScheduleConstants.StartTime.name())));
        CalendarRowConfig calRowConf = getCalendarConfigRow(cal);
        calRowConf.setStartDate(cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));
        calRowConf.setScheduleType(CalendarRowConfig.ScheduleType.WEEKLY);

        // A test run leaves the stored SCHEDULE_TIME as it is; otherwise the chosen start instant
        // is written so getDetails can read it back.
        if (!frequencyData.getBoolean("testNow")) {
            Row taskInputRow = dataObj.getFirstRow("Task_Input");
            taskInputRow.set("SCHEDULE_TIME", new Timestamp(cal.getTimeInMillis()));
        }

        String selectedWeekdays = frequencyData.get("selectedWeekdays").toString();
        if (selectedWeekdays.length() == 0) {
            throw new IOException(rb.getString("fap.audit.schedule.daily_recurr_Input_mandatory"));
        }
        // The every-day entry 8 anywhere in the string overrides the other tokens and selects all
        // seven Calendar weekdays.
        if(selectedWeekdays.contains("8")) {
            calRowConf.setDaysOfWeek(new int[] {1, 2, 3, 4, 5, 6, 7});    
        }  else {
            // Tokens must be integers separated by single spaces, so "2 4 6" becomes {2, 4, 6};
            // any other text makes Integer.parseInt throw.
            String[] selectedWeekdaysArray  = selectedWeekdays.split(" ");
            int[] selectedWeekdaysintArray = new int[selectedWeekdaysArray.length];
            for(int i=0 ; i<selectedWeekdaysArray.length ; i++) {
                selectedWeekdaysintArray[i] = Integer.parseInt(selectedWeekdaysArray[i]);
            }
            calRowConf.setDaysOfWeek(selectedWeekdaysintArray);    
        }
        createCalendarScheduler(dataObj, calRowConf, cal);
    }

    /**
     * Fills the caller's defaultValueMap in place and returns it, so the map must already hold
     * weekDaysList from getDefaultValues.
     */
    @Override
    public Map<String, Object> getDetails(Object calendarRowObj, Map<String, Object> defaultValueMap) throws Exception {
        Row calendarRow = (Row) calendarRowObj;
        List<Map<String, Object>> weekdaysNumbersList = (ArrayList) defaultValueMap.get(ScheduleConstants.weekDaysList.name());       
        Date date = getDate(calendarRow.get("SCHEDULE_ID"));
        defaultValueMap.put(ScheduleConstants.StartTime.name(), getTimeinMillis(date));
        String weeksDaysString = Daily.getWeeksDaysString((Integer)calendarRow.get("DAY_OF_WEEK"));
        // String.split drops the trailing empty piece, so exactly seven names means every weekday
        // is set; then every entry is ticked, the every-day entry included.
        final boolean allSelected = (weeksDaysString.split(",").length == 7);
        for(final Map<String,Object> weekdaysObject: weekdaysNumbersList){
            // An entry is otherwise ticked when its localized name occurs as a substring of the
            // joined names.
            if(weeksDaysString.contains((String)weekdaysObject.get(ScheduleConstants.OBJECT_NAME.name())) || allSelected){
                weekdaysObject.put(ScheduleConstants.CHECKBOX_VALUE.name(), Boolean.TRUE);
            }
            else{
                weekdaysObject.put(ScheduleConstants.CHECKBOX_VALUE.name(), Boolean.FALSE); 
            }
        }
        return defaultValueMap;
    }

}
