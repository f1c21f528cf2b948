/*
 * Maps job names to scheduler actions. Dashboard jobs report their last-run time from one shared
 * schedule key. The daily, threat-poll and dashboard tasks are started through CasbOpCommonUtils,
 * and a request to configure a schedule is only logged. Unknown job names are ignored by
 * doScheduledTask and yield null from getTaskLastRunTime.
 */
package com.calvodex.dsp.framework.zcp.impl.op;

import com.adventnet.persistence.Row;
import com.calvodex.dsp.casb.utils.CasbQueryUtil;
import com.calvodex.dsp.framework.zcp.impl.base.AdapterScheduleBase;
import com.me.dsp.casb.op.task.CasbDailyTask;
import com.me.dsp.casb.op.task.CasbDashBoardTask;
import com.me.dsp.casb.op.task.CasbThreatPollTask;
import com.me.dsp.casb.op.utills.CasbOpCommonUtils;

import java.util.logging.Logger;

public class AdapterScheduleOp implements AdapterScheduleBase {

    private static final Logger LOGGER = Logger.getLogger(AdapterScheduleOp.class.getName());

    @Override
    public Long getTaskLastRunTime(String jobName) {

        // Switching on a null jobName throws NullPointerException in both this method and
        // doScheduledTask.
        switch (jobName) {

            // Both dashboard job names read the same schedule entry, so they report one shared
            // last-run time.
            case "CasbDashboardTaskDaily":
            case "CasbDashboardTaskOT": {
                return CasbOpCommonUtils.getScheduleLastRunTime("Schedule:schedule_id:casb_1");
            }
        }
        return null;
    }

    @Override
    public void doScheduledTask(String jobName) {

        switch (jobName) {

            case "CasbDailyTaskOT": {
                CasbOpCommonUtils.initiateSchedule(CasbDailyTask.class.getName());
                break;
            }

            case "CasbThreatPollTask": {
                CasbOpCommonUtils.initiateSchedule(CasbThreatPollTask.class.getName());
                break;
            }

            case "CasbDashboardTaskOT": {
                // Looks up the stored schedule, task and task-input ids under their casb_1 keys.
                // These go into a Schedule_Audit row that initiateSchedule receives along with the
                // dashboard task class.
                long scheduleId = CasbQueryUtil.getUVHValues("Schedule", "Schedule:schedule_id:casb_1");
                long taskId = CasbQueryUtil.getUVHValues("TaskEngine_Task", "TaskEngine_Task:task_id:casb_1");
                long taskInputId = CasbQueryUtil.getUVHValues("Task_Input", "Task_Input:instance_id:casb_1");

                Row scheduleAuditRow = new Row("Schedule_Audit");
                scheduleAuditRow.set("SCHEDULE_ID", scheduleId);
                scheduleAuditRow.set("TASK_ID", taskId);
                scheduleAuditRow.set("TASK_INPUT_ID", taskInputId);
                CasbOpCommonUtils.initiateSchedule(CasbDashBoardTask.class.getName(), scheduleAuditRow);
                break;
            }
        }

    }

    @Override
    public void configureSchedule(String jobName) {
        LOGGER.info("Casb_Op - configureSchedule - " + jobName);

    }

}
