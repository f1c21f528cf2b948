/*
 * Saves, reads, deletes and enables or disables scheduled client-table exports. Each export has
 * one configuration row in ExportScheduleUtil's table, linked to a scheduler entry through
 * SCHEDULE_ID. addOrUpdateSchedule checks the request and builds the new schedule. It then
 * replaces any earlier scheduler entry, keeping its disabled state, and writes the row, which the
 * task reads back by SCHEDULE_ID when it runs. Every public method reports problems as a
 * BaseStatusCode, and unexpected exceptions are logged and mapped to STATUS_FAILURE.
 */
package com.calvodex.ads.fw.onpremise.export.schedule;

import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.response.ResponseBuilder;
import com.calvodex.ads.fw.onpremise.reports.schedule.task.ReportsScheduleTask;
import com.calvodex.ads.fw.onpremise.scheduler.config.BaseScheduleImpl;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;
import com.calvodex.ads.fw.util.CommonUtil;

/**
 * Scheduled exports of a client table. A request carries OPERATION (CREATE, else an update of
 * EXPORT_ID), SCHEDULE_DISPLAY_NAME, SCHEDULE_CLASS (a ClientTableExportScheduleTask), TABLE_NAME,
 * FREQUENCY and TIME (see ExportScheduleUtil), FORMAT, EMAIL_ADDRESS, EMAIL_SUBJECT and
 * REQ_UNIQUE_ID; the whole request is kept as ADDITIONAL_PARAMS and given back to the task.
 */
public class ClientTableExportScheduleHandler {

    private static final Logger LOGGER = Logger.getLogger(ClientTableExportScheduleHandler.class.getName());

    /**
     * This is the same table that ClientTableExportScheduleTask queries by SCHEDULE_ID at run
     * time.
     */
    static final String TABLE = ExportScheduleUtil.CONFIG_TABLE;

    /** Status codes: failure, schedule name taken, schedule time passed. */
    static final long STATUS_FAILURE = 7427L;
    static final long STATUS_NAME_EXISTS = 7938L;
    static final long STATUS_TIME_PASSED = 12290L;

    /**
     * Creates or updates the schedule; the response is {EXPORT_ID}.
     */
    public static void addOrUpdateSchedule(Long userId, JSONObject request, Locale locale, ResponseBuilder responseBuilder) throws BaseStatusCode {
        try {
            String displayName = request.optString("SCHEDULE_DISPLAY_NAME", "").trim();
            String taskClass = request.optString("SCHEDULE_CLASS", null);
            // The display name is trimmed before the check, so a blank name fails. SCHEDULE_CLASS
            // must name a loadable class that isScheduleTask accepts.
            if (displayName.isEmpty() || taskClass == null || !isScheduleTask(taskClass)) {
                throw BaseStatusCode.getBaseStatusCode(STATUS_FAILURE);
            }
            // Only the exact text CREATE creates a schedule. Any other or missing OPERATION is an
            // update, which needs EXPORT_ID; without it getLong throws and the request ends in
            // STATUS_FAILURE.
            boolean create = "CREATE".equals(request.optString("OPERATION", null));
            Persistence persistence = CommonUtil.getPersistence();
            Row row;
            DataObject configDO;
            if (create) {
                configDO = persistence.constructDataObject();
                row = new Row(TABLE);
                row.set("USER_ID", userId);
            } else {
                configDO = persistence.get(TABLE, new Criteria(Column.getColumn(TABLE, "EXPORT_ID"), request.getLong("EXPORT_ID"), QueryConstants.EQUAL));
                row = configDO.getFirstRow(TABLE);
                if (row == null) {
                    throw BaseStatusCode.getBaseStatusCode(STATUS_FAILURE);
                }
            }
            // On update the row's own id is excluded, so a schedule may keep its own name, but a
            // name held by any other row is rejected.
            if (isNameTaken(displayName, create ? null : (Long) row.get("EXPORT_ID"))) {
                throw BaseStatusCode.getBaseStatusCode(STATUS_NAME_EXISTS);
            }
            String scheduleName = "Export Schedule : " + request.optString("TABLE_NAME", "") + " : " + displayName;
            // Names over 250 characters are cut to their first 250.
            if (scheduleName.length() > 250) {
                scheduleName = scheduleName.substring(0, 250);
            }
            BaseScheduleImpl schedule;
            try {
                // The new schedule is built before the old entry is touched, so a rejected time or
                // any other build error leaves the existing schedule as it was.
                schedule = ExportScheduleUtil.buildSchedule(scheduleName, taskClass, request, System.currentTimeMillis());
            } catch (IllegalArgumentException e) {
                // Only the exact message "Schedule time has passed" maps to STATUS_TIME_PASSED;
                // every other build error gives STATUS_FAILURE.
                throw BaseStatusCode.getBaseStatusCode("Schedule time has passed".equals(e.getMessage()) ? STATUS_TIME_PASSED : STATUS_FAILURE);
            }
            boolean wasDisabled = false;
            Long oldScheduleId = (Long) row.get("SCHEDULE_ID");
            if (oldScheduleId != null) {
                // The old entry's disabled state is read before the entry is removed, so the
                // replacement can be disabled too; an update thus keeps a disabled schedule
                // disabled.
                wasDisabled = isDisabled(oldScheduleId);
                ExportScheduleUtil.removeSchedule(oldScheduleId);
            }
            schedule.createSchedule();
            Long scheduleId = (Long) schedule.getScheduleId();
            if (wasDisabled) {
                SchedulerUtil.enableDisableSchedule(new JSONArray().put(scheduleId), false);
            }
            JSONObject time = request.optJSONObject("TIME");
            row.set("SCHEDULE_ID", scheduleId);
            row.set("SCHEDULE_DISPLAY_NAME", displayName);
            // The frequency is stored as the enum's ordinal, so reordering that enum's constants
            // changes the meaning of rows already stored.
            row.set("EXPORT_FREQUENCY", ExportScheduleUtil.getFrequency(request).ordinal());
            // Each time field is -1 when TIME, or that key within it, is missing.
            row.set("EXPORT_TIME_TYPE", time == null ? -1 : time.optInt("TYPE", -1));
            row.set("HOURS", time == null ? -1 : time.optInt("HOURS", -1));
            row.set("MINUTES", time == null ? -1 : time.optInt("MINUTES", -1));
            row.set("EMAIL_ADDRESS", request.optString("EMAIL_ADDRESS", null));
            row.set("EMAIL_SUBJECT", request.optString("EMAIL_SUBJECT", null));
            row.set("TABLE_NAME", request.optString("TABLE_NAME", null));
            // REQ_UNIQUE_ID falls back to UNIQUE_ID when the request has no REQ_UNIQUE_ID.
            row.set("REQ_UNIQUE_ID", request.has("REQ_UNIQUE_ID") ? request.optString("REQ_UNIQUE_ID") : request.optString("UNIQUE_ID", null));
            row.set("EXPORT_FORMAT", request.optString("FORMAT", null));
            // The whole request is kept as text, and the task starts each run from it.
            row.set("ADDITIONAL_PARAMS", request.toString());
            Long exportId;
            if (create) {
                configDO.addRow(row);
                // The stored DataObject carries the EXPORT_ID generated for the new row.
                DataObject stored = persistence.add(configDO);
                exportId = (Long) stored.getFirstRow(TABLE).get("EXPORT_ID");
            } else {
                // An update marks the fetched row as changed and writes it back; its EXPORT_ID
                // stays the same.
                configDO.updateRow(row);
                persistence.update(configDO);
                exportId = (Long) row.get("EXPORT_ID");
            }
            responseBuilder.setResponse(new JSONObject().put("EXPORT_ID", exportId));
            LOGGER.log(Level.INFO, "Export schedule {0} saved as {1}", new Object[] { displayName, exportId });
        } catch (BaseStatusCode statusCode) {
            throw statusCode;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Export schedule could not be saved", e);
            throw BaseStatusCode.getBaseStatusCode(STATUS_FAILURE);
        }
    }

    /**
     * Adds SCHEDULE_DETAILS: the stored configuration with FREQUENCY, FORMAT, SCHEDULE_AT (next run,
     * display format), DAY_OF_WEEK and DATE_OF_MONTH from the saved TIME, and ENABLED.
     */
    public static void getScheduleInfo(Long userId, Long exportId, ResponseBuilder responseBuilder) throws BaseStatusCode {
        try {
            JSONObject config = ExportScheduleUtil.getScheduleConfiguration(new Criteria(Column.getColumn(TABLE, "EXPORT_ID"), exportId, QueryConstants.EQUAL));
            if (config == null) {
                throw BaseStatusCode.getBaseStatusCode(STATUS_FAILURE);
            }
            // ADDITIONAL_PARAMS is read as a JSON object, so the configuration holds the saved
            // request already parsed.
            JSONObject params = config.getJSONObject("ADDITIONAL_PARAMS");
            // Copying through toString keeps the added keys out of config itself.
            JSONObject details = new JSONObject(config.toString());
            // FREQUENCY and FORMAT repeat the stored EXPORT_FREQUENCY and EXPORT_FORMAT under the
            // key names the request uses.
            details.put("FREQUENCY", config.opt("EXPORT_FREQUENCY"));
            details.put("FORMAT", config.opt("EXPORT_FORMAT"));
            JSONObject time = params.optJSONObject("TIME");
            // TIME and its day of week or date of month come from the saved request, not from the
            // scheduler.
            if (time != null) {
                details.put("TIME", time);
                if (time.has("DAY_OF_WEEK")) {
                    details.put("DAY_OF_WEEK", time.get("DAY_OF_WEEK"));
                }
                if (time.has("DATE_OF_MONTH")) {
                    details.put("DATE_OF_MONTH", time.get("DATE_OF_MONTH"));
                }
            }
            Long scheduleId = config.has("SCHEDULE_ID") ? config.getLong("SCHEDULE_ID") : null;
            if (scheduleId != null) {
                String at = ExportScheduleUtil.getDisplayScheduleTime(scheduleId);
                // SCHEDULE_AT is left out when no display time comes back.
                if (at != null) {
                    details.put("SCHEDULE_AT", at);
                }
                // ENABLED is true unless isDisabled finds the disable status, so a failed lookup
                // also reads as enabled.
                details.put("ENABLED", !isDisabled(scheduleId));
            }
            responseBuilder.addKeyPair("SCHEDULE_DETAILS", details);
        } catch (BaseStatusCode statusCode) {
            throw statusCode;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Export schedule " + exportId + " could not be read", e);
            throw BaseStatusCode.getBaseStatusCode(STATUS_FAILURE);
        }
    }

    /**
     * Deletes the schedules of EXPORT_IDS; the response is the deleted names.
     */
    public static void deleteSchedule(Long userId, JSONObject request, ResponseBuilder responseBuilder) throws BaseStatusCode {
        try {
            responseBuilder.setResponse(ExportScheduleUtil.deleteExportSchedule(request.getJSONArray("EXPORT_IDS")));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Export schedules could not be deleted", e);
            throw BaseStatusCode.getBaseStatusCode(STATUS_FAILURE);
        }
    }

    /**
     * Enables (STATUS "ENABLE") or disables (any other STATUS) the schedules of EXPORT_IDS.
     */
    public static void enableDisableSchedule(Long userId, JSONObject request, ResponseBuilder responseBuilder) throws BaseStatusCode {
        try {
            // Only the exact STATUS ENABLE enables; anything else, including a missing STATUS,
            // disables.
            boolean enable = "ENABLE".equals(request.optString("STATUS", null));
            DataObject configDO = CommonUtil.getPersistence().get(TABLE,
                    new Criteria(Column.getColumn(TABLE, "EXPORT_ID"), ExportScheduleUtil.toLongArray(request.getJSONArray("EXPORT_IDS")), QueryConstants.IN));
            JSONArray scheduleIds = new JSONArray();
            Iterator<?> rows = configDO.getRows(TABLE);
            while (rows.hasNext()) {
                Object scheduleId = ((Row) rows.next()).get("SCHEDULE_ID");
                // Rows without a scheduler entry, and ids with no row, are skipped. The response
                // therefore counts the schedule ids sent to the scheduler, not the ids asked for.
                if (scheduleId != null) {
                    scheduleIds.put(scheduleId);
                }
            }
            SchedulerUtil.enableDisableSchedule(scheduleIds, enable);
            responseBuilder.setResponse(scheduleIds.length());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Export schedules could not be enabled or disabled", e);
            throw BaseStatusCode.getBaseStatusCode(STATUS_FAILURE);
        }
    }

    static boolean isScheduleTask(String className) {
        try {
            // Class.forName loads and initializes the named class; an unknown name returns false.
            Class<?> task = Class.forName(className);
            return ClientTableExportScheduleTask.class.isAssignableFrom(task) || ReportsScheduleTask.class.isAssignableFrom(task);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    static boolean isNameTaken(String displayName, Long exceptExportId) throws Exception {
        // With exceptExportId null, as on create, every row with this display name counts as a
        // clash.
        Criteria criteria = new Criteria(Column.getColumn(TABLE, "SCHEDULE_DISPLAY_NAME"), displayName, QueryConstants.EQUAL, false);
        if (exceptExportId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(TABLE, "EXPORT_ID"), exceptExportId, QueryConstants.NOT_EQUAL));
        }
        return !CommonUtil.getPersistence().get(TABLE, criteria).isEmpty();
    }

    static boolean isDisabled(Long scheduleId) {
        try {
            // Only the schedule's first Task_Input row is consulted; no row, or any error, counts
            // as enabled.
            DataObject inputs = CommonUtil.getPersistence().get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            Row input = inputs.getFirstRow("Task_Input");
            return input != null && SchedulerUtil.ADMIN_STATUS_DISABLE.equals(input.get("ADMIN_STATUS"));
        } catch (Exception e) {
            return false;
        }
    }
}
