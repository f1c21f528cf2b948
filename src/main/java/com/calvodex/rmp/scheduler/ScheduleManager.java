/*
 * Creates a calendar schedule with the given name and queues a named task class on it. One of the
 * setInfinite methods must run before scheduleTask, because scheduleTask looks the schedule up by
 * scheduleName. The task row is created on first use of its name, and taskInputs are stored as
 * default inputs of the new task instance. deleteSchedule is static and works by schedule id, such
 * as the one the setInfinite methods return.
 */
package com.calvodex.rmp.scheduler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.onpremise.scheduler.util.SchedulerUtil;

import java.util.Map;

/**
 * Creates the calendar schedule of one task class and queues the task with its inputs
 * (Schedule, Calendar, TaskEngine_Task, Scheduled_Task, Task_Input, Default_Task_Input).
 */
public class ScheduleManager {

    private final String scheduleName;
    private final String className;
    private final String taskName;
    /**
     * Set by createSchedule and returned to the caller; scheduleTask does not use it.
     */
    private Long scheduleId;

    public ScheduleManager(String scheduleName, String className, String taskName) {
        this.scheduleName = scheduleName;
        this.className = className;
        this.taskName = taskName;
    }

    /**
     * Each call adds another Schedule row and Calendar row; nothing here checks for an existing
     * schedule of the same name.
     */
    public Long setInfiniteDailySchedule(int hours, int minutes) throws Exception {
        CalendarRowConfig config = new CalendarRowConfig();
        config.setScheduleType(CalendarRowConfig.ScheduleType.DAILY);
        // Seconds are always 0, so runs start on the minute.
        config.setExecutionTime(hours, minutes, 0);
        return createSchedule(config);
    }

    /**
     * @param daysOfWeek days as java.util.Calendar numbers them, 1 (Sunday) to 7
     */
    public Long setInfiniteWeeklySchedule(int hours, int minutes, int[] daysOfWeek) throws Exception {
        CalendarRowConfig config = new CalendarRowConfig();
        config.setScheduleType(CalendarRowConfig.ScheduleType.WEEKLY);
        config.setExecutionTime(hours, minutes, 0);
        config.setDaysOfWeek(daysOfWeek);
        return createSchedule(config);
    }

    public Long setInfiniteMonthlySchedule(int hours, int minutes, int[] datesOfMonth) throws Exception {
        CalendarRowConfig config = new CalendarRowConfig();
        config.setScheduleType(CalendarRowConfig.ScheduleType.MONTHLY);
        config.setExecutionTime(hours, minutes, 0);
        config.setDates(datesOfMonth);
        return createSchedule(config);
    }

    /**
     * The schedule and its calendar are stored in two separate adds. If the calendar add throws,
     * the Schedule row stays without a calendar.
     */
    private Long createSchedule(CalendarRowConfig config) throws Exception {
        Persistence persistence = PersistenceUtil.getPersistence();
        DataObject scheduleDO = persistence.constructDataObject();
        Row scheduleRow = new Row("Schedule");
        scheduleRow.set("SCHEDULE_NAME", this.scheduleName);
        scheduleDO.addRow(scheduleRow);
        // add returns the stored data object, which holds the generated SCHEDULE_ID read on the
        // next line.
        scheduleDO = persistence.add(scheduleDO);
        this.scheduleId = (Long) scheduleDO.getFirstRow("Schedule").get("SCHEDULE_ID");
        DataObject calendarDO = persistence.constructDataObject();
        Row calendarRow = config.toCalendarRow();
        calendarRow.set("SCHEDULE_ID", this.scheduleId);
        calendarDO.addRow(calendarRow);
        persistence.add(calendarDO);
        return this.scheduleId;
    }

    /**
     * Queues the task on the schedule created before, with the given task inputs.
     */
    public void scheduleTask(Map<String, String> taskInputs) throws Exception {
        Persistence persistence = PersistenceUtil.getPersistence();
        // The task is registered only when no task has this name. An existing task keeps its
        // stored CLASS_NAME even if className differs.
        if (PersistenceUtil.getIDByNameForTask(this.taskName) == null) {
            DataObject taskDO = persistence.constructDataObject();
            Row taskRow = new Row("TaskEngine_Task");
            taskRow.set("TASK_NAME", this.taskName);
            taskRow.set("CLASS_NAME", this.className);
            taskDO.addRow(taskRow);
            persistence.add(taskDO);
        }
        // The scheduler finds the schedule and task by name and is given an empty data object as
        // input.
        DataObject stored = SchedulerUtil.getScheduler().scheduleTask(this.scheduleName, this.taskName, persistence.constructDataObject());
        // The instance id of the queued task is the key that links each default input row to this
        // instance.
        Object instanceId = stored.getFirstRow("Task_Input").get("INSTANCE_ID");
        // Null or empty inputs add no Default_Task_Input rows.
        if (taskInputs != null && !taskInputs.isEmpty()) {
            DataObject inputDO = persistence.constructDataObject();
            for (Map.Entry<String, String> input : taskInputs.entrySet()) {
                Row row = new Row("Default_Task_Input");
                row.set("INSTANCE_ID", instanceId);
                row.set("VARIABLE_NAME", input.getKey());
                row.set("VARIABLE_VALUE", input.getValue());
                inputDO.addRow(row);
            }
            persistence.add(inputDO);
        }
    }

    /**
     * Removes the schedule with its calendar, scheduled task and pending inputs.
     */
    public static void deleteSchedule(Long scheduleId) throws Exception {
        // The scheduler removes the schedule by id; this method adds no checks of its own.
        SchedulerUtil.getScheduler().removeSchedule(scheduleId);
    }
}
