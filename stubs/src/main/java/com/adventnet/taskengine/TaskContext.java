/* Stand-in for the task engine's run context: what one run of a task knows about its schedule and inputs. */
package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TaskContext {

    private final Long instanceId;
    private final Long scheduleId;
    private final Long taskId;
    private final Long actualScheduleTime;
    private final String poolName;
    private final DataObject taskInputDO;
    private final List<Row> defaultTaskInputs;
    private final DataObject auditInfo;

    public TaskContext(Long instanceId, Long scheduleId, Long taskId, Long actualScheduleTime, String poolName,
            DataObject taskInputDO, List<Row> defaultTaskInputs, DataObject auditInfo) {
        this.instanceId = instanceId;
        this.scheduleId = scheduleId;
        this.taskId = taskId;
        this.actualScheduleTime = actualScheduleTime;
        this.poolName = poolName;
        this.taskInputDO = taskInputDO;
        this.defaultTaskInputs = defaultTaskInputs == null ? Collections.<Row>emptyList() : defaultTaskInputs;
        this.auditInfo = auditInfo;
    }

    /** INSTANCE_ID of the Task_Input row being run; null for an asynchronous run. */
    public Long getID() {
        return instanceId;
    }

    public Long getScheduleID() {
        return scheduleId;
    }

    public Long getTaskID() {
        return taskId;
    }

    /** The time the run was due, in milliseconds, which may be earlier than now. */
    public Long getActualScheduleTime() {
        return actualScheduleTime;
    }

    public String getPoolName() {
        return poolName;
    }

    /** The schedule's rows (Schedule, Periodic or Calendar, Scheduled_Task, Task_Input). */
    public DataObject getTaskInputDO() {
        return taskInputDO;
    }

    /** Default_Task_Input rows of this run (VARIABLE_NAME, VARIABLE_VALUE). */
    public Iterator<Row> getDefaultTaskInputs() {
        return defaultTaskInputs.iterator();
    }

    /** Holds this run's Schedule_Audit row. */
    public DataObject getAuditInfo() {
        return auditInfo;
    }

    @Override
    public String toString() {
        return "TaskContext[instance=" + instanceId + ", schedule=" + scheduleId + ", task=" + taskId + ", time=" + actualScheduleTime + "]";
    }
}
