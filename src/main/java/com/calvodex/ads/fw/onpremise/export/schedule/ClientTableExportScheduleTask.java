package com.calvodex.ads.fw.onpremise.export.schedule;

import java.time.ZoneId;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

/**
 * The task of a client table export schedule (see ClientTableExportScheduleHandler). A run reads
 * the schedule's configuration, rebuilds the saved request with the run's export period and hands
 * it to the product's export.
 */
public abstract class ClientTableExportScheduleTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(ClientTableExportScheduleTask.class.getName());

    /**
     * Starts the export of the request for the user.
     */
    public abstract void export(Long userId, Long exportID, JSONObject request);

    /**
     * Lets the product change the request before the export, e.g. to add saved criteria.
     */
    protected void customizeRequest(Long exportID, JSONObject request) {
    }

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        Long scheduleId = taskContext.getScheduleID();
        try {
            JSONObject config = ExportScheduleUtil.getScheduleConfiguration(
                    new Criteria(Column.getColumn(ExportScheduleUtil.CONFIG_TABLE, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            if (config == null) {
                LOGGER.log(Level.WARNING, "No export configured for schedule {0}", scheduleId);
                return;
            }
            long runTime = taskContext.getActualScheduleTime() != null ? taskContext.getActualScheduleTime() : System.currentTimeMillis();
            JSONObject request = buildRequest(config, runTime);
            Long exportId = config.getLong("EXPORT_ID");
            customizeRequest(exportId, request);
            export(config.has("USER_ID") ? config.getLong("USER_ID") : null, exportId, request);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Scheduled export of schedule " + scheduleId + " failed", e);
            throw new TaskExecutionException(e.getMessage());
        }
    }

    /**
     * The saved request with EXPORT_ID, SCHEDULE_ID, mail, FORMAT, IS_SCHEDULED and DATE
     * {startTime, endTime} set for the run.
     */
    static JSONObject buildRequest(JSONObject config, long runTime) {
        JSONObject request = new JSONObject(config.getJSONObject("ADDITIONAL_PARAMS").toString());
        request.remove("OPERATION");
        request.put("EXPORT_ID", config.get("EXPORT_ID"));
        request.put("SCHEDULE_ID", config.opt("SCHEDULE_ID"));
        request.put("SCHEDULE_DISPLAY_NAME", config.opt("SCHEDULE_DISPLAY_NAME"));
        request.put("EMAIL_ADDRESS", config.opt("EMAIL_ADDRESS"));
        request.put("EMAIL_SUBJECT", config.opt("EMAIL_SUBJECT"));
        if (config.has("EXPORT_FORMAT")) {
            request.put("FORMAT", config.get("EXPORT_FORMAT"));
        }
        if (config.has("TABLE_NAME")) {
            request.put("TABLE_NAME", config.get("TABLE_NAME"));
        }
        request.put("IS_SCHEDULED", true);
        request.put("DATE", ExportScheduleUtil.getExportPeriod(config.optInt("EXPORT_TIME_TYPE", -1), runTime, ZoneId.systemDefault()));
        return request;
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
