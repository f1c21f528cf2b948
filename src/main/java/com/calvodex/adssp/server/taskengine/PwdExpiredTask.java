/*
 * Runs report 3 for the schedule that fired this task and, for ordinary schedules, resets
 * passwords once per domain in the result. The schedule's settings are loaded into one props
 * object keyed by SCHEDULE_ID. The inputParams flag UpdateDashBoard then picks one of two paths:
 * ordinary schedules get their policy containers added before the report, and dashboard schedules
 * get their domain mapping deleted. Any exception inside the try is logged and not rethrown, and
 * the end message is logged either way.
 */
package com.calvodex.adssp.server.taskengine;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.adssp.server.reports.ReportHandler;
import com.calvodex.adssp.server.scheduler.SchedulerHandler;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class PwdExpiredTask implements Task{


    private static final Logger LOGGER;
    
    static {
        LOGGER = Logger.getLogger("ReportLogger"); //No I18N
    }

    /**
     * <p>This method is overridden from Task.executeTask() method</p>
     */
    public void executeTask(final TaskContext taskContext) throws TaskExecutionException{
        LOGGER.log(Level.INFO, "Scheduling the Password Expired Report Task Starting............"); //No I18N
        try{
            JSONObject props = new JSONObject();
            final Long scheduleId = taskContext.getScheduleID();
            props.put("SCHEDULE_ID", scheduleId);
            SchedulerHandler.getInstance();
            // The return value is ignored, so the next lines rely on this call adding inputParams
            // and the other schedule settings to props.
            SchedulerHandler.getSchedulerProps(scheduleId, props, true);

            final JSONObject inputs = props.getJSONObject("inputParams");
            // A missing UpdateDashBoard defaults to "false". So {"UpdateDashBoard":"true"} selects
            // the dashboard path, while {} or {"UpdateDashBoard":"no"} selects the ordinary path.
            final boolean dashBoardScheduler = inputs == null || "true".equals(inputs.optString("UpdateDashBoard", "false"));

            if (!dashBoardScheduler) {
				// Policy containers are added to props before executeReport so the report run can
				// see them.
				SchedulerHandler.fillPolicyContainers(scheduleId, props);
			} else {
                SchedulerHandler.getInstance();
                SchedulerHandler.deleteScheduleDomainMapping(scheduleId);
            }

            // The report is always run with the single id 3, and the list holds it as an Integer.
            final ArrayList repIds = new ArrayList();
            repIds.add(new Integer(3));
            props.put("SCHEDULED_REPORT_IDS", repIds);
            // The result is read as a table from domain name to Properties, and each Properties
            // holds that domain's GENERATION_ID.
            @SuppressWarnings("unchecked")
			final
            Hashtable result = ReportHandler.executeReport(props);
            // Only ordinary schedules reset passwords, with one call per domain generation paired
            // with this schedule id.
            if (!dashBoardScheduler) {
                for (Enumeration e = result.keys(); e.hasMoreElements();){
                    final String domainName = (String) e.nextElement();
                    final Properties schedulerProps = (Properties) result.get(domainName);
                    final Long generationId = (Long) schedulerProps.get("GENERATION_ID");
                    ReportHandler.resetPassword(generationId, scheduleId);
                }
            }
        } catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception in executeTask", e); //No I18N
        }

        LOGGER.log(Level.INFO, "Scheduling the Password Expired Report Task Ending............"); //No I18N
    }

    /**
     * Does nothing, so a run in progress cannot be stopped through this method.
     */
    public void stopTask()throws TaskExecutionException{}

    /**
     * toString() for PwdExpiredTask
     * <p>This method is overridden from Object.toString method</p>
     */
    public String toString(){
        return "PwdExpiredTask";
    }
    
}
