/*
 * Serves as the static entry point for scheduler work. It reads and inserts IDMFSchedulerConfig
 * rows directly, and forwards create, update, delete, enable and read requests to one scheduler
 * adapter that IDMAPIFactory supplies when the class loads. The read path also copies
 * single-element day, date and month arrays into scalar keys. The nested enum maps numeric
 * scheduler type ids to i18n title keys.
 */
package com.calvodex.idmf.fw.scheduler;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.i18n.I18N;
import com.calvodex.ads.fw.common.util.CommonUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.idmf.fw.api.IDMAPIFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IDMSchedulerHandler {

    private static Logger logger = Logger.getLogger(IDMSchedulerHandler.class.getName());
    /**
     * These are key names for callers building scheduler JSON; no code in this class reads them.
     */
    public static final String CLASS_NAME = "CLASS_NAME";
    public static final String TRIGGER_TIME = "TRIGGER_TIME";
    public static final String HOURS = "HOURS";
    public static final String MINUTES = "MINUTES";
    public static final String SECONDS = "SECONDS";
    public static final String DAILY = "DAILY";
    public static final String WEEKLY = "WEEKLY";
    public static final String MONTHLY = "MONTHLY";

    /**
     * Assigned exactly once, in the static block below, and shared by every delegating method.
     */
    private static final IDMSchedulerInterface SCHEDULER_ADAPTER;

    static
    {
        IDMSchedulerInterface schedulerAdapter = null;

        try
        {
            schedulerAdapter = IDMAPIFactory.getSchedulerImpl();
        }
        catch (Exception e)
        {
            // After this failure the adapter is null, so each method that delegates to it throws
            // NullPointerException.
            logger.log(Level.SEVERE, "Error while static initialisation of SCHEDULE_ADAPTER :: ", e);
        }
        finally
        {
            // Placed in finally so the final field is definitely assigned on both the success and
            // the failure path.
            SCHEDULER_ADAPTER = schedulerAdapter;
        }
    }

    public static JSONObject getSchedulerConfigDetails(Long scheduleID) {
        JSONObject scheduleConfig = null;
        try {
            // Looks the row up by SCHEDULER_CONFIG_ID. A missing row, or any exception, yields
            // null.
            Row schedulerConfigRow = (Row) DBUtil.getRowFromTable("IDMFSchedulerConfig", "SCHEDULER_CONFIG_ID", scheduleID);
            if (schedulerConfigRow != null){
                // Converts the row to JSON using the fully qualified DBUtil from a different
                // package, not the imported one.
                scheduleConfig = com.calvodex.ads.fw.db.util.DBUtil.getRowAsJSON(schedulerConfigRow);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, " Exception :: ", e);
        }
        return scheduleConfig;
    }

    public static Row addSchedulerConfigEntry(JSONObject schedulerConfig) throws DataAccessException {
        Persistence persistence = CommonUtil.getPersistence();
        DataObject schedulerConfigDO = persistence.constructDataObject();
        Row schedulerConfigRow = JSONUtil.convertJSONToRow("IDMFSchedulerConfig", schedulerConfig);
        schedulerConfigDO.addRow(schedulerConfigRow);
        // Unlike the getter above, persistence errors reach the caller as DataAccessException.
        persistence.add(schedulerConfigDO);
        return schedulerConfigRow;
    }

    public static void createOneTimeScheduler(JSONObject oneTimeTaskParams) {

        // Forwards the call with no null check on the adapter or the parameters.
        SCHEDULER_ADAPTER.createOneTimeScheduler(oneTimeTaskParams);
    }

    public static void createCalendarScheduler(JSONObject schedulerValues) {

        SCHEDULER_ADAPTER.createCalendarScheduler(schedulerValues);
    }

    public static void updateScheduler(Long scheduleConfigID, JSONObject schedulerValues) {
        SCHEDULER_ADAPTER.updateScheduler(scheduleConfigID, schedulerValues);
    }

    public static boolean deleteScheduler(Long scheduleConfigID) {
        return SCHEDULER_ADAPTER.deleteScheduler(scheduleConfigID);
    }

    public static boolean enableDisableScheduler(Long scheduleConfigID, boolean status) {
        return SCHEDULER_ADAPTER.enableDisableScheduler(scheduleConfigID, status);
    }

    public static JSONObject getSchedulerConfiguration(Long scheduleID) {
        JSONObject scheduleConfig = null;
        try {
            // If the adapter returns null, the has call below throws, the exception is logged, and
            // null is returned.
            scheduleConfig = SCHEDULER_ADAPTER.getSchedulerConfiguration(scheduleID);

            if (scheduleConfig.has("DAYS_OF_WEEK")) {
                // The cast assumes the adapter stores a raw int array. Any other type throws, and
                // the config is returned with only the keys added before the failure.
                int[] days = (int[]) scheduleConfig.get("DAYS_OF_WEEK");
                if (days.length == 1) {
                    // For example, DAYS_OF_WEEK [3] adds DAY_OF_WEEK 3, while [1, 5] adds nothing.
                    // The plural array key is kept either way.
                    scheduleConfig.put("DAY_OF_WEEK", days[0]);
                }
            }
            if (scheduleConfig.has("DATES_OF_MONTH")) {
                int[] dates = (int[]) scheduleConfig.get("DATES_OF_MONTH");
                if (dates.length == 1) {
                    scheduleConfig.put("DATE_OF_MONTH", dates[0]);
                }
            }
            if (scheduleConfig.has("MONTHS_OF_YEAR")) {
                int[] months = (int[]) scheduleConfig.get("MONTHS_OF_YEAR");
                if (months.length == 1) {
                    scheduleConfig.put("MONTH_OF_YEAR", months[0]);
                }
            }

        }
        catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        return scheduleConfig;
    }

    public enum SCHEDULER_TYPE {
        ONE_TIME(1L, "idmf.common.schedule.interval.one_time.title"),
        DAILY(2L, "idmf.common.schedule.interval.daily.title"),
        WEEKLY(3L, "idmf.common.schedule.interval.weekly.title"),
        MONTHLY(4L, "idmf.common.schedule.interval.monthly.title"),
        YEARLY(5L, "idmf.common.schedule.interval.yearly.title"),
        CUSTOM(6L, "idmf.common.schedule.interval.custom.title");

        /**
         * Filled from the static block below. In an enum that block runs after every constant is
         * built, so values() is complete there.
         */
        private static final Map<Long, SCHEDULER_TYPE> LOOKUP = new HashMap<>();

        static {
            for (SCHEDULER_TYPE scheduler_type : SCHEDULER_TYPE.values()) {
                LOOKUP.put(scheduler_type.getSchedulerTypeId(), scheduler_type);
            }
        }

        private Long schedulerTypeId = null;
        private String i18nKey = null;

        SCHEDULER_TYPE(Long schedulerTypeId, String i18nKey) {
            this.schedulerTypeId = schedulerTypeId;
            this.i18nKey = i18nKey;
        }

        public Long getSchedulerTypeId() {
            return this.schedulerTypeId;
        }

        public String getI18nKey() {
            return i18nKey;
        }

        public String getI18nValue() throws Exception {
            return I18N.getInstance().getBundle().getString(i18nKey);
        }

        public static SCHEDULER_TYPE getSchedulerType(Long schedulerTypeId) {
            // For example, 3L returns WEEKLY. An unknown id or a null id returns null.
            return LOOKUP.get(schedulerTypeId);
        }
    }

}
