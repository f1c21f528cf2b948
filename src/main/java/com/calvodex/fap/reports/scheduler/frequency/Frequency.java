/*
 * Base type for the scheduler's frequency options, holding each option's display name and the
 * calendar helpers they share. A subclass's setDetails builds a CalendarRowConfig from
 * getCalendarConfigRow and fills in its days or months. It then passes the config to
 * createCalendarScheduler, which links the resulting row to the Schedule row. getDate(Object)
 * reads the saved start time back for getDetails, and the static rb bundle is shared by all
 * subclasses, which reassign it before use.
 */
package com.calvodex.fap.reports.scheduler.frequency;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.calvodex.dsp.framework.api.i18n.ResourceBundleMgr;
import com.calvodex.dsp.framework.component.i18n.AdventNetResourceBundle;
import com.calvodex.fap.common.server.util.CommonUtil;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * 
 * Abstract class for handling frequency functionalities
 */
public abstract class Frequency {

    private String name;

    public Frequency(String name) {
        this.name = name;
    }

    protected static volatile AdventNetResourceBundle rb = null;
    private static Logger logger = Logger.getLogger("ScheduleReportLogger");

    static {
        rb = ResourceBundleMgr.getInstance().getBundle();
    }

    public abstract void setDetails(JSONObject frequencyData, DataObject dataObj) throws Exception;
    public abstract void loadDetails();
    public abstract Map<String, Object> getDefaultValues();
    public abstract Map<String, Object> getDetails(Object calendarRowObj, Map<String, Object> defaultValueMap) throws Exception;

    public String getName() {
        return name;
    }

    public Map<String, Object> getStartDateTime() {
        return null;
    }

    /**
     * Looks up the Task_Input row for this schedule id and converts its SCHEDULE_TIME; a missing
     * time yields the current moment. A value typed as Object, such as a Row column, reaches this
     * overload, while a Long argument reaches getDate(Long).
     */
    protected Date getDate(Object scheduleId) throws Exception {
        // 0 is the equality comparator
        Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, 0);
        DataObject dataObj = CommonUtil.getPersistence().get("Task_Input", criteria);
        Row row = dataObj.getFirstRow("Task_Input");
        Timestamp timestamp = (Timestamp) row.get("SCHEDULE_TIME");
        if(timestamp == null) {
            return new Date();
        }
        return new Date(timestamp.getTime());
    }

    protected static Long getTimeinMillis(Date date) throws Exception {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.getTimeInMillis();
    }

    /**
     * Seconds are fixed at 0, so a start of 14:37:52 runs at 14:37:00.
     */
    protected CalendarRowConfig getCalendarConfigRow(Calendar cal) throws Exception {
        CalendarRowConfig calRowConf = new CalendarRowConfig();
        calRowConf.setExecutionTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), 0);
        return calRowConf;
    }

    protected Calendar getDate(Long dateinMillis) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateinMillis);
        return calendar;
    }

    /**
     * Requires schDo to contain a Schedule row, whose SCHEDULE_ID the new calendar row takes. Any
     * failure is printed and swallowed, so callers see no exception.
     */
    protected void createCalendarScheduler(DataObject schDo, CalendarRowConfig calRowConf,Calendar cal) {
        try {
            Row calendarRow = calRowConf.toCalendarRow();
            final Row schRow = schDo.getRow("Schedule");
            calendarRow.set("SCHEDULE_ID", schRow.get("SCHEDULE_ID"));
            schDo.addRow(calendarRow);
            logger.info("Calendar scheduler created  "+calendarRow);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
