/*
 * Converts a chosen set of weeks of the month into a monthly calendar schedule, and back into
 * checkbox state. setDetails reads the start time and space-separated week numbers from the
 * submitted JSON, builds a MONTHLY CalendarRowConfig on the start date's weekday in those weeks,
 * then calls createCalendarScheduler. getDefaultValues builds the six week checkboxes, and
 * getDetails ticks them from a stored row's WEEK mask. All three use the static week-to-key map,
 * filled once at class load.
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

public class Weekly extends Frequency {

    private static String name = "Weekly";
    /**
     * Keys 1 to 6 map to resource-bundle keys, not display text; 6 is the all-weeks choice.
     */
    private static Map<Integer, String> monthWeekMickeyMap = new HashMap<>();

    static {
        loadMickeyI18nValues();
    }

    public Weekly() {
        super(name);
    }

    private static void loadMickeyI18nValues() {
        // Fills only while empty, so a repeated call adds no duplicate entries.
        if (monthWeekMickeyMap.size() == 0) {
            monthWeekMickeyMap.put(1, "fap.audit.schedule.1stweek");
            monthWeekMickeyMap.put(2, "fap.audit.schedule.2ndweek");
            monthWeekMickeyMap.put(3, "fap.audit.schedule.3rdweek");
            monthWeekMickeyMap.put(4, "fap.audit.schedule.4thweek");
            monthWeekMickeyMap.put(5, "fap.audit.schedule.lastweek");
            monthWeekMickeyMap.put(6, "fap.audit.schedule.allweeks");
        }
    }

    @Override
    public void loadDetails() {

    }

    /**
     * Joins the localized names of the weeks decoded from the mask, each followed by a comma;
     * decoded weeks {1, 3} give the first and third week names plus a trailing comma, which
     * getDetails splits and searches.
     */
    public static String getMonthWeeksString(int mickeyCalendarValue) throws Exception {

        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        String weeks = "";
        for(int weeksValue : getMonthWeeksIntArrValue(mickeyCalendarValue)){
            weeks += rb.getString(monthWeekMickeyMap.get(weeksValue)) + ",";
        }
        return weeks;
    }

    public static int[] getMonthWeeksIntArrValue(int mickeyCalendarValue) throws Exception{
        return (CalendarRowConfig.decodeWeeksOfMonthMask(mickeyCalendarValue));
    }

    @Override
    public Map<String, Object> getDefaultValues() {
        Map<String, Object> defaultValueMap = new HashMap<>();

        List<Map<String, Object>> weekdaysNumbersList = new ArrayList<>();
        // List order follows the map's key-set iteration; each entry holds the week number as id
        // and its localized name.
        for (Integer dayNumber : monthWeekMickeyMap.keySet()) {
            Map<String, Object> weekdaysObject = new HashMap<>();
            weekdaysObject.put(ScheduleConstants.OBJECT_ID.name(), dayNumber);
            weekdaysObject.put(ScheduleConstants.OBJECT_NAME.name(), rb.getString(monthWeekMickeyMap.get(dayNumber)));
            weekdaysNumbersList.add(weekdaysObject);
        }

        // Only the first entry in that order starts checked; the others carry no checkbox value.
        Map<String, Object> weekdaysObject = weekdaysNumbersList.get(0);
        weekdaysObject.put(ScheduleConstants.CHECKBOX_VALUE.name(), Boolean.TRUE);

        defaultValueMap.put(ScheduleConstants.weekNumbersList.name(), weekdaysNumbersList);
        return defaultValueMap;
    }

    /**
     * Results are written into defaultValueMap, which must already hold the list from
     * getDefaultValues; the row's WEEK value must be a Long.
     */
    @Override
    public Map<String, Object> getDetails(Object calendarRowObj, Map<String, Object> defaultValueMap) throws Exception {
        Row calendarRow = (Row) calendarRowObj;
        Map<String, Object> detailsMap = new HashMap<>();

        //Time
        Date date = getDate(calendarRow.get("SCHEDULE_ID"));
        defaultValueMap.put(ScheduleConstants.StartTime.name(), getTimeinMillis(date));

        // Weeks of month
        List<Map<String, Object>> weekNumbersList = (ArrayList<Map<String, Object>>)defaultValueMap.get(ScheduleConstants.weekNumbersList.name());
        String weekdaysString = getMonthWeeksString(((Long) calendarRow.get("WEEK")).intValue());

        // Five or more names means every box, including all weeks, is ticked; otherwise a box is
        // ticked when its name occurs anywhere in the joined string.
        boolean allSelected = weekdaysString.split(",").length >= 5;
        for(Map<String, Object> weekdaysObject : weekNumbersList) {
            if(!weekdaysString.contains((String) weekdaysObject.get(ScheduleConstants.OBJECT_NAME.name())) && !allSelected){
                weekdaysObject.put(ScheduleConstants.CHECKBOX_VALUE.name(), Boolean.FALSE);
            } else {
                weekdaysObject.put(ScheduleConstants.CHECKBOX_VALUE.name(), Boolean.TRUE);
            }
        }
        return detailsMap;
    }

    @Override
    public void setDetails(JSONObject frequencyData, DataObject dataObj) throws Exception {

        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();

        //Start Date
        Calendar cal = getDate(frequencyData.getLong(ScheduleConstants.StartTime.name()));

        //Calendar Row Config
        CalendarRowConfig calRowConf = getCalendarConfigRow(cal);

        //Schedule Time
        if (!frequencyData.getBoolean("testNow")) {
            // A test run skips this and leaves SCHEDULE_TIME on the first Task_Input row
            // unchanged.
            Row taskInputRow = dataObj.getFirstRow("Task_Input");
            taskInputRow.set("SCHEDULE_TIME", new Timestamp(cal.getTimeInMillis()));

        }

        /* Calendar Plan */
        // MONTHLY
        calRowConf.setScheduleType(CalendarRowConfig.ScheduleType.MONTHLY);

        // Weeks of month
        String selectedMonthWeeks = frequencyData.get("selectedMonthWeeks").toString();

        // An empty selection throws a localized IOException before weeks, month, day or scheduler
        // are set.
        if (selectedMonthWeeks.length() == 0) {
            throw new IOException(rb.getString("fap.audit.schedule.weekly_recurr_Input_mandatory"));
        }

        // All weeks
        if (selectedMonthWeeks.contains("6")) {
            // Any input containing "6" selects weeks 1 to 5, whatever else it lists.
            calRowConf.setWeeksOfMonth(new int[]{1, 2, 3, 4, 5});
        } else {
            // Other input must be numbers split by single spaces, so "1 3" gives {1, 3}; any other
            // token makes parseInt throw NumberFormatException.
            String[] selectedMonthWeeksArray = selectedMonthWeeks.split(" ");
            int[] selectedMonthWeeksintArray = new int[selectedMonthWeeksArray.length];
            for(int i = 0; i < selectedMonthWeeksArray.length; i++){
                selectedMonthWeeksintArray[i] = Integer.parseInt(selectedMonthWeeksArray[i]);
            }
            calRowConf.setWeeksOfMonth(selectedMonthWeeksintArray);
        }

        //Month
        calRowConf.setStartDateForMonthlySchedule(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR));

        //Day
        calRowConf.setDaysOfWeek(new int[]{cal.get(Calendar.DAY_OF_WEEK)});

        // Create Scheduler
        createCalendarScheduler(dataObj, calRowConf, cal);
    }
}
