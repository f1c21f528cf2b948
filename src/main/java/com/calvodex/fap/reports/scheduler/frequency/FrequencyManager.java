/*
 * Chooses which frequency handler serves a request and collects the defaults for the schedule
 * form. A single lazily built instance owns two lookup tables. frequencyClassMap is keyed by the
 * frequency name the form submits and is used by setObject. mickeyFreqMap is keyed by the
 * capitalized REPEAT_FREQUENCY of a stored calendar row and is used by getObject, while
 * getDefaultValues merges the defaults of four handler classes into one map.
 */
package com.calvodex.fap.reports.scheduler.frequency;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.fap.reports.scheduler.ScheduleConstants;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * Class to handle frequency related functionalities.
 */
public class FrequencyManager {

    private static volatile FrequencyManager instance = null;
    Map<String, Frequency> frequencyClassMap =  new HashMap<String, Frequency>();
    Map<String, Frequency> mickeyFreqMap = new HashMap<String, Frequency>();

    /**
     * Double-checked locking on the volatile field keeps concurrent first calls from building more
     * than one instance.
     */
    public static FrequencyManager getInstance() {
        if (instance == null) {
            synchronized (FrequencyManager.class) {
                if (instance == null) {
                    instance = new FrequencyManager();
                }
            }
        }
        return instance;
    }

    private FrequencyManager() {
        // In this table Daily is reached by Weekly and Monthly by Yearly, matching the WEEKLY and
        // YEARLY schedule types their setDetails writes.
        mickeyFreqMap.put(ScheduleConstants.Weekly.name(), new Daily());
        mickeyFreqMap.put(ScheduleConstants.Monthly.name(), new Weekly());
        mickeyFreqMap.put("Yearly", new Monthly());
        mickeyFreqMap.put(ScheduleConstants.Hourly.name(), new Hourly());
        mickeyFreqMap.put(ScheduleConstants.Onetime.name(), new OneTime());
        frequencyClassMap.put("Daily", new Daily());
        frequencyClassMap.put(ScheduleConstants.Weekly.name(), new Weekly());
        frequencyClassMap.put(ScheduleConstants.Monthly.name(), new Monthly());
        frequencyClassMap.put(ScheduleConstants.Hourly.name(), new Hourly());
        frequencyClassMap.put(ScheduleConstants.Onetime.name(), new OneTime());
    }

    private Map<String, Object> getDefaultStartDateTime() throws Exception {
        Map<String, Object> defaultValueMap = new HashMap<String, Object>();
        defaultValueMap.put(ScheduleConstants.StartTime.name(), Frequency.getTimeinMillis(new Date()));
        return defaultValueMap;
    }

    public Map<String, Object> getObject(final Row calendarRow, final Map<String, Object> defaultValueMap) throws Exception {
        Map<String, Object> frequencyMap = new HashMap<String, Object>();

        final String frequencyType = ((String) calendarRow.get("REPEAT_FREQUENCY")).toLowerCase();
        // "none" maps to Onetime; any other value is lowercased and its first letter capitalized,
        // so WEEKLY becomes Weekly and selects Daily, whose name gives defaultFrequency "daily". A
        // value with no table entry leaves frequency null, and the next line throws
        // NullPointerException.
        final String frequencyclassName = (frequencyType.equalsIgnoreCase("none"))?ScheduleConstants.Onetime.name():(frequencyType.substring(0, 1).toUpperCase() + frequencyType.substring(1));

        Frequency frequency = mickeyFreqMap.get(frequencyclassName);
        frequencyMap.putAll(frequency.getDetails(calendarRow, defaultValueMap));
        frequencyMap.put(ScheduleConstants.defaultFrequency.name(), frequency.getName().toLowerCase());
        return frequencyMap;
    }

    public void setObject(final JSONObject frequencyData, final DataObject dataObj) throws Exception{
        // The submitted selectedFrequency must match a frequencyClassMap key exactly, case
        // included.
        Frequency frequency =  frequencyClassMap.get(frequencyData.get(ScheduleConstants.selectedFrequency.name()).toString());
        frequency.setDetails(frequencyData, dataObj);
    }

    /**
     * Loading each class by name also runs its static initializer, which fills its label table
     * before getDefaultValues reads it. On any exception the trace is printed and the entries
     * gathered so far are returned.
     */
    public Map<String, Object> getDefaultValues() {
        Map<String, Object> frequencyDetails = new HashMap<String, Object>();
        try {
            String packageName = "com.calvodex.fap.reports.scheduler.frequency";
            String[] frequencyClassNames = { "Daily", "Hourly", "Monthly", "Weekly" };
            Frequency frequency = null;
            for (final String frequencyClass : frequencyClassNames) {
                Class cl = Class.forName(packageName+"."+frequencyClass);
                frequency = (Frequency) cl.newInstance();
                frequencyDetails.putAll(frequency.getDefaultValues());
            }
            frequencyDetails.putAll(getDefaultStartDateTime());
            frequencyDetails.put(ScheduleConstants.defaultFrequency.name(), "weekly");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return frequencyDetails;
    }
}
