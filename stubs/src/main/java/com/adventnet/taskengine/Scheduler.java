/* Stand-in for the task engine's scheduler API; the schedules live in the Schedule, Periodic, Calendar, Scheduled_Task and Task_Input tables. */
package com.adventnet.taskengine;

import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Properties;

public interface Scheduler {

    /**
     * Adds a Task_Input row (the first in taskInputDO, or a new one) for the named schedule and
     * task, with the other rows of taskInputDO, and returns the stored rows.
     */
    DataObject scheduleTask(String scheduleName, String taskName, DataObject taskInputDO) throws Exception;

    /**
     * Runs the task class once, delay seconds from now, with the properties as its default task
     * inputs and the audit row, if any, as its audit information.
     */
    void executeAsynchronously(String className, long delay, Properties taskInputs, Row auditRow, int transactionTime) throws Exception;

    /** Stores the schedule rows of the DataObject, new and changed. */
    void updateSchedule(DataObject scheduleDO) throws Exception;

    /** Deletes the schedule with its calendar, period, scheduled tasks and pending inputs. */
    void removeSchedule(Long scheduleId) throws Exception;

    /** Makes the Task_Input instance due now. */
    void preponeTask(Long instanceId) throws Exception;

    /** Applies an update of Task_Input rows, such as a new SCHEDULE_TIME. */
    void updateNextScheduleTime(UpdateQuery updateQuery) throws Exception;

    /** 3 enables and 4 disables the Task_Input instance. */
    void setTaskInputAdminStatus(Long instanceId, int adminStatus) throws Exception;

    void setScheduledTaskAdminStatus(Long scheduleId, Long taskId, int adminStatus) throws Exception;

    void setScheduledTaskAdminStatus(String scheduleName, String taskName, int adminStatus) throws Exception;

    /** ADMIN_STATUS of the Scheduled_Task row, or null when there is none. */
    Integer getScheduledTaskAdminStatus(String scheduleName, String taskName) throws Exception;
}
