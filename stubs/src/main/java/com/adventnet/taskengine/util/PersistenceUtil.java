/* Stand-in for the task engine's persistence helpers: reads schedules and tasks through the platform's Persistence bean. */
package com.adventnet.taskengine.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.Iterator;

public class PersistenceUtil {

    private static final String[] SCHEDULE_TABLES = {"Schedule", "Periodic", "Calendar"};

    private static final String[] TASK_TABLES = {"Scheduled_Task", "Task_Input"};

    private PersistenceUtil() {
    }

    public static Persistence getPersistence() {
        try {
            return (Persistence) BeanUtil.lookup("Persistence");
        } catch (Exception e) {
            throw new IllegalStateException("The persistence bean is not available", e);
        }
    }

    /** The Schedule row with its Periodic or Calendar row. */
    public static DataObject getSchedule(Long scheduleId) throws Exception {
        return getSchedule(scheduleId.longValue(), false);
    }

    /** As getSchedule(Long); withTasks adds the schedule's Scheduled_Task and Task_Input rows. */
    public static DataObject getSchedule(long scheduleId, boolean withTasks) throws Exception {
        Persistence persistence = getPersistence();
        DataObject schedule = persistence.get("Schedule", bySchedule("Schedule", scheduleId));
        for (int i = 1; i < SCHEDULE_TABLES.length; i++) {
            addRows(schedule, persistence.get(SCHEDULE_TABLES[i], bySchedule(SCHEDULE_TABLES[i], scheduleId)), SCHEDULE_TABLES[i]);
        }
        if (withTasks) {
            for (String table : TASK_TABLES) {
                addRows(schedule, persistence.get(table, bySchedule(table, scheduleId)), table);
            }
        }
        return schedule;
    }

    /** SCHEDULE_ID of the named schedule, or null when there is none. */
    public static Long getIDByNameForSchedule(String scheduleName) throws Exception {
        return firstId("Schedule", "SCHEDULE_NAME", scheduleName, "SCHEDULE_ID");
    }

    /** TASK_ID of the named TaskEngine_Task, or null when there is none. */
    public static Long getIDByNameForTask(String taskName) throws Exception {
        return firstId("TaskEngine_Task", "TASK_NAME", taskName, "TASK_ID");
    }

    private static Long firstId(String table, String nameColumn, String name, String idColumn) throws Exception {
        DataObject dataObject = getPersistence().get(table, new Criteria(Column.getColumn(table, nameColumn), name, QueryConstants.EQUAL));
        Row row = dataObject.getRow(table);
        return row == null ? null : (Long) row.get(idColumn);
    }

    private static Criteria bySchedule(String table, long scheduleId) {
        return new Criteria(Column.getColumn(table, "SCHEDULE_ID"), Long.valueOf(scheduleId), QueryConstants.EQUAL);
    }

    private static void addRows(DataObject target, DataObject source, String table) throws Exception {
        Iterator<?> rows = source.getRows(table);
        while (rows.hasNext()) {
            target.addRow((Row) rows.next());
        }
    }
}
