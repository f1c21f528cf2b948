/*
 * Stores the monthly option as a yearly calendar schedule that runs on one date of each chosen
 * month. setDetails converts the start time, the space-separated month numbers and the chosen day
 * into a CalendarRowConfig for createCalendarScheduler. getDefaultValues supplies the month
 * checkboxes and a 1 to 31 day list, which getDetails later sets from a stored MONTH_OF_YEAR mask
 * and DATE_OF_MONTH. yearMonthMickeyMap, filled once at class load, maps month numbers to
 * resource-bundle keys for both directions.
 */
package com.calvodex.fap.reports.scheduler.frequency;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.fap.reports.scheduler.ScheduleConstants;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * Class to provide functionalites for handling monthly frequency
 *
 */
public class Monthly extends Frequency {

    private static String name = "Monthly";
    /**
     * Keys 0 to 11 follow java.util.Calendar's zero-based JANUARY to DECEMBER constants; key 12 is
     * the all-months entry.
     */
    private static Map<Integer,String> yearMonthMickeyMap = new HashMap<Integer,String>();
    static {
        loadMickeyI18nValues();
    }
    
    public Monthly() {
        super(name);
    }
    @Override
    public void loadDetails() {
    }
    private static void loadMickeyI18nValues(){
        if(yearMonthMickeyMap.size()==0){
            yearMonthMickeyMap.put(0, "fap.audit.schedule.january");
            yearMonthMickeyMap.put(1, "fap.audit.schedule.febrauary");
            yearMonthMickeyMap.put(2, "fap.audit.schedule.march");
            yearMonthMickeyMap.put(3, "fap.audit.schedule.april");
            yearMonthMickeyMap.put(4, "fap.audit.schedule.may");
            yearMonthMickeyMap.put(5, "fap.audit.schedule.june");
            yearMonthMickeyMap.put(6, "fap.audit.schedule.july");
            yearMonthMickeyMap.put(7, "fap.audit.schedule.august");
            yearMonthMickeyMap.put(8, "fap.audit.schedule.september");
            yearMonthMickeyMap.put(9, "fap.audit.schedule.october");
            yearMonthMickeyMap.put(10, "fap.audit.schedule.november");
            yearMonthMickeyMap.put(11, "fap.audit.schedule.december");
            yearMonthMickeyMap.put(12, "fap.audit.schedule.allmonths");
        }
    }

    /**
     * Decodes the MONTH_OF_YEAR bit mask into month numbers and joins their localized names, each
     * followed by a comma, so getDetails can count and search them.
     */
    public static String getYearMonthsString(int mickeyCalendarValue) throws Exception{
        rb = ResourceBundleMgr.getInstance().getBundle();
        String weeks="";
        for(int weeksValue : getYearMonthIntArrValue(mickeyCalendarValue)) {
            weeks = weeks + rb.getString(yearMonthMickeyMap.get(weeksValue))+",";
        }
        return weeks;
    }

    public static int[] getYearMonthIntArrValue(int mickeyCalendarValue) throws Exception{
        return (CalendarRowConfig.decodeMonthsMask(mickeyCalendarValue));
    }

    /**
     * Returns three entries: yearMonthList, daysList and selectedDay. yearMonthList holds thirteen
     * month entries, and the first in map iteration order is pre-checked. daysList holds days 1 to
     * 31, using each number as both id and name, and selectedDay is preset to the day-1 entry.
     */
    @Override
    public Map<String, Object> getDefaultValues() {
        rb = ResourceBundleMgr.getInstance().getBundle();
        Map<String, Object> defaultValueMap = new HashMap<String, Object>();
        List<Map<String,Object>> yearMonthList = new ArrayList<Map<String,Object>>();
        List<Map<String,Object>> daylist = new ArrayList<Map<String,Object>>();
        for(Integer weekNumber : yearMonthMickeyMap.keySet()) {
            Map<String,Object> weekObject = new HashMap<String,Object>();
            weekObject.put(ScheduleConstants.OBJECT_ID.name(), weekNumber);
            weekObject.put(ScheduleConstants.OBJECT_NAME.name(), rb.getString(yearMonthMickeyMap.get(weekNumber)));
            yearMonthList.add(weekObject);
        }
          for(int i=1;i<32;i++){
              Map<String,Object> monthObject = new HashMap<String,Object>();
              monthObject.put(ScheduleConstants.OBJECT_ID.name(), i);
              monthObject.put(ScheduleConstants.OBJECT_NAME.name(), i);
              daylist.add(monthObject);
          }
          Map<String,Object> weekObject = yearMonthList.get(0);
          weekObject.put(ScheduleConstants.CHECKBOX_VALUE.name(), Boolean.TRUE);
          defaultValueMap.put(ScheduleConstants.yearMonthList.name(), yearMonthList);
          defaultValueMap.put(ScheduleConstants.daysList.name(), daylist);
          defaultValueMap.put(ScheduleConstants.selectedDay.name(), daylist.get(0));
        return defaultValueMap;
    }

    @Override
    public void setDetails(JSONObject frequencyData, DataObject dataObj) throws Exception {
        rb = ResourceBundleMgr.getInstance().getBundle();
        Calendar cal = getDate(Long.valueOf(frequencyData.getLong(ScheduleConstants.StartTime.name())));
        CalendarRowConfig calRowConf = getCalendarConfigRow(cal);
        // Precondition: frequencyData carries StartTime, testNow, selectedYearMonths and a
        // selectedDay object with an OBJECT_ID, and dataObj holds Task_Input and Schedule rows.
        calRowConf.setScheduleType(CalendarRowConfig.ScheduleType.YEARLY);
        if(! frequencyData.getBoolean("testNow")) {
            Row taskInputRow = dataObj.getFirstRow("Task_Input");
            taskInputRow.set("SCHEDULE_TIME", new Timestamp(cal.getTimeInMillis()));
        }
        calRowConf.setStartDateForYearlySchedule(cal.get(Calendar.YEAR));
        calRowConf.setDaysOfWeek(new int[] {cal.get(Calendar.DAY_OF_WEEK)});
        String selectedYearMonths = frequencyData.get("selectedYearMonths").toString();
        if(selectedYearMonths.length() == 0) {
            throw new IOException(rb.getString("fap.audit.schedule.monthly_recurr_Input_mandatory"));
        }
        // minStartDate ends as the run date: the fewest days among the chosen months, lowered
        // further to the chosen day when that is smaller.
        int minStartDate = Integer.MAX_VALUE;
        // The all-months entry 12 selects every month and caps the date at 28, a day that occurs
        // in every month.
        if(selectedYearMonths.contains("12")) {
            calRowConf.setMonths(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});
            minStartDate = 28;
        }  else {
            String[] selectedYearMonthsArray  = selectedYearMonths.split(" ");
            int[] selectedYearMonthsintArray = new int[selectedYearMonthsArray.length];
            for(int i=0 ; i<selectedYearMonthsArray.length ; i++) {
                // Month lengths are measured in the start year, so in a leap year choosing
                // February and April (tokens 1 and 3) leaves minStartDate at 29.
                Calendar monthStart = new GregorianCalendar(cal.get(Calendar.YEAR), Integer.parseInt(selectedYearMonthsArray[i]), 1);
                selectedYearMonthsintArray[i] = Integer.parseInt(selectedYearMonthsArray[i]);
                if(monthStart.getActualMaximum(Calendar.DAY_OF_MONTH) < minStartDate) {
                    minStartDate = monthStart.getActualMaximum(Calendar.DAY_OF_MONTH);
                }
            }
            calRowConf.setMonths(selectedYearMonthsintArray);    
        }
        JSONObject selectedDayJsonObject = frequencyData.getJSONObject(ScheduleConstants.selectedDay.name());
        // Continuing that example, a chosen day of 31 runs on the 29th and a chosen day of 15 runs
        // on the 15th, so the date exists in each chosen month.
        if(minStartDate>selectedDayJsonObject.getInt(ScheduleConstants.OBJECT_ID.name())) {
            minStartDate = selectedDayJsonObject.getInt(ScheduleConstants.OBJECT_ID.name());
        }
        calRowConf.setDates(new int[] {minStartDate});
        createCalendarScheduler(dataObj, calRowConf, cal);
    }

    /**
     * Unlike Daily, returns a fresh map holding only StartTime and selectedDay. The month checkbox
     * flags are written onto the yearMonthList objects inside the caller's defaultValueMap, which
     * must come from getDefaultValues.
     */
    @Override
    public Map<String, Object> getDetails(Object calendarRowObj, Map<String, Object> defaultValueMap) throws Exception {
        Row calendarRow = (Row) calendarRowObj;
        Map<String, Object> detailsMap = new HashMap<String, Object>();
        final Date date = getDate(calendarRow.get("SCHEDULE_ID"));
        detailsMap.put(ScheduleConstants.StartTime.name(), getTimeinMillis(date));
        List<Map<String, Object>> yearMonthList = (ArrayList) defaultValueMap.get(ScheduleConstants.yearMonthList.name());
        final String weeksDaysString = Monthly.getYearMonthsString((Integer)calendarRow.get("MONTH_OF_YEAR"));
        // split drops the trailing empty piece, so allSelected holds only when thirteen names come
        // back. Otherwise a month is ticked when its localized name occurs as a substring of the
        // joined names.
        final boolean allSelected = (weeksDaysString.split(",").length == 13);
        for(final Map<String,Object> yearMonthObject: yearMonthList){
        if(weeksDaysString.contains((String)yearMonthObject.get(ScheduleConstants.OBJECT_NAME.name())) || allSelected){
            yearMonthObject.put(ScheduleConstants.CHECKBOX_VALUE.name(), Boolean.TRUE);
        }
        else{
            yearMonthObject.put(ScheduleConstants.CHECKBOX_VALUE.name(), Boolean.FALSE); 
        }
        }
        Map<String,Object> selectedDaysObject = new HashMap<String,Object>();
        // The stored DATE_OF_MONTH becomes the selected day, with its number as id and its decimal
        // string as name.
        selectedDaysObject.put(ScheduleConstants.OBJECT_ID.name(),calendarRow.get("DATE_OF_MONTH") );
        selectedDaysObject.put(ScheduleConstants.OBJECT_NAME.name(), Integer.toString((Integer)calendarRow.get("DATE_OF_MONTH")));
        detailsMap.put(ScheduleConstants.selectedDay.name(), selectedDaysObject);
        return detailsMap;
    }
}
