package com.calvodex.ads.fw.onpremise.scheduler.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;

/**
 * A task engine schedule to be created: a Schedule row, the rows of its kind (added by the
 * subclass), the TaskEngine_Task of the task class (named after the schedule) and its Task_Input.
 */
public abstract class BaseScheduleImpl {

    public enum UnitofTime {
        SECONDS("seconds"), MINUTES("minutes"), HOURS("hours"), DAYS("days");

        private final String unit;

        UnitofTime(String unit) {
            this.unit = unit;
        }

        public String getUnit() {
            return unit;
        }
    }

    protected final String scheduleName;
    protected final String taskClass;
    protected final String description;
    protected UnitofTime unitOfTime = UnitofTime.SECONDS;
    /** Whether a run missed while the server was down is skipped (Scheduled_Task). */
    protected boolean skipMissedSchedule = false;
    private Long scheduleId = null;

    protected BaseScheduleImpl(String scheduleName, String taskClass, String description) {
        this.scheduleName = scheduleName;
        this.taskClass = taskClass;
        this.description = description;
    }

    public void setUnitsOfTime(UnitofTime unitOfTime) {
        this.unitOfTime = unitOfTime;
    }

    public void setSkipMissedSchedule(boolean skipMissedSchedule) {
        this.skipMissedSchedule = skipMissedSchedule;
    }

    /**
     * The rows that say when the schedule runs, for the new schedule id.
     */
    protected abstract void addScheduleRows(DataObject scheduleDO, Object scheduleId) throws Exception;

    /**
     * Stores the schedule and queues its task. A schedule of that name that already exists is
     * reused.
     */
    public void createSchedule() throws Exception {
        Persistence persistence = PersistenceUtil.getPersistence();
        scheduleId = PersistenceUtil.getIDByNameForSchedule(scheduleName);
        if (scheduleId == null) {
            DataObject scheduleDO = persistence.constructDataObject();
            Row scheduleRow = new Row("Schedule");
            scheduleRow.set("SCHEDULE_NAME", scheduleName);
            scheduleRow.set("DESCRIPTION", description);
            scheduleDO.addRow(scheduleRow);
            scheduleDO = persistence.add(scheduleDO);
            scheduleId = (Long) scheduleDO.getFirstRow("Schedule").get("SCHEDULE_ID");
            DataObject kindDO = persistence.constructDataObject();
            addScheduleRows(kindDO, scheduleId);
            persistence.add(kindDO);
        }
        if (PersistenceUtil.getIDByNameForTask(scheduleName) == null) {
            DataObject taskDO = persistence.constructDataObject();
            Row taskRow = new Row("TaskEngine_Task");
            taskRow.set("TASK_NAME", scheduleName);
            taskRow.set("CLASS_NAME", taskClass);
            taskDO.addRow(taskRow);
            persistence.add(taskDO);
        }
        SchedulerUtil.getScheduler().scheduleTask(scheduleName, scheduleName, persistence.constructDataObject());
        if (skipMissedSchedule) {
            Long taskId = PersistenceUtil.getIDByNameForTask(scheduleName);
            DataObject scheduledDO = persistence.get("Scheduled_Task", new Criteria(Column.getColumn("Scheduled_Task", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("Scheduled_Task", "TASK_ID"), taskId, QueryConstants.EQUAL)));
            Row scheduled = scheduledDO.getFirstRow("Scheduled_Task");
            if (scheduled != null) {
                scheduled.set("SKIP_MISSED_SCHEDULE", Boolean.TRUE);
                scheduledDO.updateRow(scheduled);
                persistence.update(scheduledDO);
            }
        }
    }

    /**
     * The id of the created schedule, null before createSchedule.
     */
    public Object getScheduleId() {
        return scheduleId;
    }
}
