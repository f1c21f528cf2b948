/*
 * Singleton that supplies the four standard frequency choices and turns a schedule's chosen
 * frequency into scheduler data. getSelectedFrequency reads a schedule's Calendar row, picks the
 * frequency type from REPEAT_FREQUENCY, and lets the matching FrequencyDataObject fill it in. As
 * an Observer, update hands every non-custom selected frequency, together with the shared
 * DataObject being saved, to a type-specific data object. A static map of localized weekday names,
 * built once at class load, backs getWeeksDaysString, which decodes a days-of-week mask into a
 * list of names.
 */
package com.calvodex.dsp.schedule.functions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.dsp.schedule.objects.Schedule;
import com.calvodex.dsp.schedule.objects.frequency.Daily;
import com.calvodex.dsp.schedule.objects.frequency.Frequency;
import com.calvodex.dsp.schedule.objects.frequency.Hourly;
import com.calvodex.dsp.schedule.objects.frequency.Monthly;
import com.calvodex.dsp.schedule.objects.frequency.Weekly;
import com.calvodex.dsp.schedule.objects.frequency.dataobjects.DailyDataObject;
import com.calvodex.dsp.schedule.objects.frequency.dataobjects.FrequencyDataObject;
import com.calvodex.dsp.schedule.objects.frequency.dataobjects.HourlyDataObject;
import com.calvodex.dsp.schedule.objects.frequency.dataobjects.MonthlyDataObject;
import com.calvodex.dsp.schedule.objects.frequency.dataobjects.WeeklyDataObject;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Generates 4 kind of frequency - Daily,Hourly,Monthly and Weekly as List<Frequency>.
 */
public class FrequencyHandler implements Handler, Observer {
    /**
     * Volatile so the double-checked locking in getInstance never sees a partly built instance.
     */
    private static volatile FrequencyHandler instance;
    /**
     * Keyed by the java.util.Calendar weekday constants, plus key 8 for the "all days" label.
     */
    private static Map<Integer, String> weekDaysMickeyMap=new HashMap<Integer, String>();
    static{
        // Runs when the class loads, so the resource bundle must already be available at that
        // point.
        loadMickeyI18nValues();
    }
    private FrequencyHandler() {}

    public static FrequencyHandler getInstance() {
        if (instance == null) {
            synchronized (FrequencyHandler.class) {
                if (instance == null) {
                    instance = new FrequencyHandler();
                }
            }
        }
        return instance;
    }

    /**
     * The schedule id is ignored; each call returns new objects in the fixed order Daily, Hourly,
     * Monthly, Weekly, so index 0 is always Daily.
     */
    private List<Frequency> getFrequencies(Object scheduleId) throws Exception {
        List<Frequency> frequencies = new ArrayList<Frequency>();
        frequencies.add(new Daily());
        frequencies.add(new Hourly());
        frequencies.add(new Monthly());
        frequencies.add(new Weekly());
        return frequencies;
    }

    private List<Frequency> getFrequencies() throws Exception {
        return getFrequencies(null);
    }

    /**
     * Chooses the data object by comparing names case-insensitively with freshly built Hourly,
     * Monthly and Weekly instances; any other name, Daily included, falls through to
     * DailyDataObject.
     */
    private void createScheduleMickeyTable(Frequency frequency, DataObject dataObject) throws Exception {
        FrequencyDataObject frequencyDataObj;
        if (frequency.getName().equalsIgnoreCase(new Hourly().getName())) {
            frequencyDataObj = new HourlyDataObject(frequency.getSchedule());
        } else if (frequency.getName().equalsIgnoreCase(new Monthly().getName())) {
            frequencyDataObj = new MonthlyDataObject(frequency.getSchedule());
        } else if(frequency.getName().equalsIgnoreCase(new Weekly().getName())){
            frequencyDataObj = new WeeklyDataObject(frequency.getSchedule());
        } else{
            frequencyDataObj = new DailyDataObject(frequency.getSchedule());
        }
        // The chosen data object gets both the frequency and the shared DataObject that the
        // schedule is being saved into.
        frequencyDataObj.generateTaskScheduler(frequency, dataObject);
    }

    public Frequency getSelectedFrequency(Object scheduleId) throws Exception {
        Frequency freq= null;
        FrequencyDataObject frequencyDataObject= null;
        // Looks up the task-engine Calendar row for the schedule.
        Criteria paramCri = new Criteria(Column.getColumn("Calendar", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        DataObject fsObj = DataAccess.get("Calendar", paramCri);
        // A missing table means no Calendar row matched, so the schedule is shown as Hourly with a
        // data object built from that frequency's schedule.
        if (!fsObj.containsTable("Calendar")) {
            freq = new Hourly();
            frequencyDataObject = new HourlyDataObject(freq.getSchedule());
        } else {
            Row row = fsObj.getFirstRow("Calendar");
            String scheduletype = (String) row.get("REPEAT_FREQUENCY");
            // REPEAT_FREQUENCY is matched case-insensitively against monthly, daily and weekly.
            if (scheduletype.equalsIgnoreCase("monthly")) {
                frequencyDataObject=new MonthlyDataObject();
                freq = new Monthly();
            } else if (scheduletype.equalsIgnoreCase("daily")) {
                frequencyDataObject=new DailyDataObject();
                freq = new Daily();
            } else if (scheduletype.equalsIgnoreCase("weekly")) {
                frequencyDataObject=new WeeklyDataObject();
                freq = new Weekly();
            } 
        }
        // setFrequency fills freq from the stored data for this schedule id, and that same freq
        // object is returned.
        frequencyDataObject.setFrequency(freq, scheduleId);
        return freq;
    }

    @Override
    public Object createObject(Object schedule_id) throws Exception {
        // The argument is ignored; this always returns a new list of the four standard
        // frequencies.
        return getFrequencies();
    }

    @Override
    public Object getObject(Object schedule_id) throws Exception {
        return getSelectedFrequency(schedule_id);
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

    @Override
    public void update(DataObject dataObject, Object object) throws Exception {
        // The object must be a Schedule; custom frequencies are left out and produce no scheduler
        // data here.
        Frequency frequency = ((Schedule) object).getSelectedFrequency();
        if (!frequency.getName().equalsIgnoreCase("custom")) {
            // The schedule is attached first because createScheduleMickeyTable builds each data
            // object from frequency.getSchedule().
            frequency.setSchedule((Schedule) object);
            createScheduleMickeyTable(frequency, dataObject);
        }
    }
    private static void loadMickeyI18nValues(){
    	AdventNetResourceBundle rb=ResourceBundleMgr.getInstance().getBundle();
    	// The size check lets the map be filled only once, even if this method runs again.
    	if(weekDaysMickeyMap.size()==0){
    		weekDaysMickeyMap.put(Calendar.MONDAY, rb.getString("fap.audit.schedule.Monday"));
    		weekDaysMickeyMap.put(Calendar.TUESDAY, rb.getString("fap.audit.schedule.Tuesday"));
    		weekDaysMickeyMap.put(Calendar.WEDNESDAY, rb.getString("fap.audit.schedule.Wednesday"));
    		weekDaysMickeyMap.put(Calendar.THURSDAY, rb.getString("fap.audit.schedule.Thursday"));
    		weekDaysMickeyMap.put(Calendar.FRIDAY, rb.getString("fap.audit.schedule.Friday"));
    		weekDaysMickeyMap.put(Calendar.SATURDAY, rb.getString("fap.audit.schedule.Saturday"));
    		weekDaysMickeyMap.put(Calendar.SUNDAY, rb.getString("fap.audit.schedule.Sunday"));
    		weekDaysMickeyMap.put(8, rb.getString("fap.audit.schedule.allday"));//Added one extra constant to handle day for All days
    	}
    }
    /**
     * Reads SCHEDULE_TIME from the schedule's Task_Input row; when that column is null, the
     * current time is returned instead.
     */
    public Date getDate(Object scheduleId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
        DataObject dataObj = CommonUtil.getPersistence().get("Task_Input", criteria);
        Row row = dataObj.getFirstRow("Task_Input");
        Timestamp timestamp = (Timestamp) row.get("SCHEDULE_TIME");
        if(timestamp==null)
       	 return new Date();
        return new Date(timestamp.getTime());
    }
    /**
     * Joins the localized names of the decoded days with a comma after each one, so a mask that
     * decodes to Calendar.MONDAY and Calendar.FRIDAY gives "Monday,Friday," with a trailing comma.
     */
    public String getWeeksDaysString(int mickeyCalendarValue) throws Exception {
    	String weeks="";
		for(int weeksValue:getWeeksIntArrValue(mickeyCalendarValue)){
			weeks=weeks+weekDaysMickeyMap.get(weeksValue)+",";
		}
		return weeks;
	}
	/**
	 * Looks up a single localized name by Calendar weekday constant or 8; other keys give null.
	 */
	private String getWeekdayValue(int weekday) throws Exception {
		return weekDaysMickeyMap.get(weekday);
	}
    
    /**
     * Decoding of the bit mask into weekday values is left to the task engine's CalendarRowConfig.
     */
    private int[] getWeeksIntArrValue(int mickeyCalendarValue) throws Exception {
    	return CalendarRowConfig.decodeDaysOfWeekMask(mickeyCalendarValue);
    }
}
